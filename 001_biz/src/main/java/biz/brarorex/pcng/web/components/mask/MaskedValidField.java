/*
 * Password-style field that shows a fixed token in place of any non-empty stored value and an
 * empty string for an empty one, and writes back only submitted values other than that token.
 */
package biz.brarorex.pcng.web.components.mask;

import org.apache.tapestry.valid.ValidField;

public abstract class MaskedValidField extends ValidField {

    @Override
    public String readValue() {
        return PasswordMask.getMask(super.readValue());
    }

    @Override
    public void updateValue(String value) {
        // An unchanged mask means the stored value is kept
        if (!PasswordMask.isMask(value)) {
            super.updateValue(value);
        }
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}

/*
 * Localized enum-style constants that describe whether a card PIN passes validation, each carrying
 * a validity flag; VALID is the only constant created as valid.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

public class CardPinValidity extends LocalizedEnum {

    public static final CardPinValidity VALID = new CardPinValidity("VALID", true);
    public static final CardPinValidity DIGITS_ONLY = new CardPinValidity("DIGITS_ONLY", false);
    public static final CardPinValidity TOO_SHORT = new CardPinValidity("TOO_SHORT", false);
    public static final int MINIMUM_PIN_LENGTH = 4;

    private static final long serialVersionUID = 7554663221258178457L;

    private boolean _valid;

    protected CardPinValidity(String cardPinValidity, boolean valid) {
        super(cardPinValidity);
        _valid = valid;
    }

    public boolean isValid() {
        return _valid;
    }

    /**
     * The flag is mutable and the constants are shared static instances, so calling this on one
     * changes it for every user of that constant.
     */
    public void setValid(boolean isValid) {
        _valid = isValid;
    }
}

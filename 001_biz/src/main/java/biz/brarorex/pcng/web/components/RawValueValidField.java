/*
 * Renders a validated text or password input and, when the form is rewound, reads the submitted
 * parameter back into the bound value. The value is HTML-attribute encoded with the OWASP encoder
 * and written raw. renderComponent checks for the form's validation delegate and the validator,
 * and adds the delegate's prefix and suffix only while rendering. renderComponentInternal either
 * reads the submitted value or writes the markup.
 */
package biz.brarorex.pcng.web.components;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.IValidator;
import org.apache.tapestry.valid.ValidField;
import org.owasp.encoder.Encode;

/**
 * A ValidField that HTML-attribute encodes its value itself and writes it to the input as a raw attribute.
 */
public abstract class RawValueValidField extends ValidField {

    @Override
    // ==============================================================================
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

        IForm form = getForm(cycle);

        IValidationDelegate delegate = form.getDelegate();

        // A missing delegate or validator fails at once with a Tapestry error rather than
        // rendering a field with no validation.
        if (delegate == null) {
            throw new ApplicationRuntimeException(
                    Tapestry.format("ValidField.no-delegate", getExtendedId(), form.getExtendedId()),
                    this, null, null);
        }

        IValidator validator = getValidator();

        if (validator == null) {
            throw Tapestry.createRequiredParameterException(this, "validator");
        }

        // Nothing is written during a rewind, so the prefix, the suffix and the error selection
        // happen only on a render pass.
        boolean rendering = (!cycle.isRewinding());

        if (rendering) {
            delegate.writePrefix(writer, cycle, this, validator);
        }

        renderComponentInternal(writer, cycle);

        if (rendering) {
            delegate.writeSuffix(writer, cycle, this, validator);
        }

        if (rendering && delegate.isInError()) {
            addSelect(cycle);
        }
    }

    // ==============================================================================
    private void renderComponentInternal(IMarkupWriter writer, IRequestCycle cycle) {

        IForm form = getForm(cycle);

        boolean rewinding = form.isRewinding();

        // The cycle is rewinding a different form, so this field neither reads nor writes.
        if (!rewinding && cycle.isRewinding()) {
            return;
        }

        String name = form.getElementId(this);

        if (rewinding) {

            // Browsers do not submit disabled inputs, so the bound value is left as it was.
            if (!isDisabled()) {
                String value = cycle.getRequestContext().getParameter(name);
                updateValue(value);
            }

        } else {

            writer.beginEmpty("input");

            // A hidden field renders as a password input so the value is masked.
            writer.attribute("type", isHidden() ? "password" : "text");

            if (isDisabled()) {
                writer.attribute("disabled", "disabled");
            }

            writer.attribute("name", name);

            String value = readValue();
            if (value != null) {
                // The value is encoded here and written with attributeRaw so the writer does not
                // encode it again. For example, an ampersand becomes &amp; once rather than
                // &amp;amp;.
                String escapedValue = Encode.forHtmlAttribute(value);
                writer.attributeRaw("value", escapedValue);
            }

            renderInformalParameters(writer, cycle);

            beforeCloseTag(writer, cycle);

            writer.closeTag();

        }
    }

}

/*
 * Extends Tapestry's string validation with two more checks on form input: it rejects straight and
 * curly double quotes, commas and backslashes, and it rejects input longer than a set maximum. The
 * class passed to the constructor selects the message bundle and the key prefix for the error
 * text.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.Messages;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.StringValidator;
import org.apache.tapestry.valid.ValidatorException;

public class FormInputValidator extends StringValidator {
    private volatile int _maximumLength;

    private final Class<?> clazz;

    private static final char[] ILLEGAL_CHARACTERS = "“”\",\\".toCharArray();

    public FormInputValidator(Class<?> clazz) {
        this.clazz = clazz;
    }

    public void setMaximumLength(int maximumLength)
    {
        _maximumLength = maximumLength;
    }

    @Override
    public Object toObject(IFormComponent field, String input) throws ValidatorException {
        // The base class checks run first, so their errors take precedence. The earliest illegal
        // character in the input is quoted back in the message.
        Object o = super.toObject(field, input);

        int illegalCharIndex = StringUtils.indexOfAny(input, ILLEGAL_CHARACTERS);
        if (illegalCharIndex > -1) {
            String msg = Messages.getString(clazz, "FormInputValidator.input-field-must-not-contain-illegal-character",
                    new String[]{ String.valueOf(field.getDisplayName()),
                            input.substring(illegalCharIndex, illegalCharIndex + 1)});
            throw new ValidatorException(msg);
        }

        // The limit defaults to zero, so unless setMaximumLength is called, any non-empty input is
        // rejected. The message key is prefixed with the simple name of the given class.
        if (input.length() > _maximumLength)
        {
            String msg = Messages.getString(clazz, clazz.getSimpleName() + ".name-too-long",
                    new String[]{ String.valueOf(_maximumLength) });
            throw new ValidatorException(msg);
        }

        return o;
    }
}

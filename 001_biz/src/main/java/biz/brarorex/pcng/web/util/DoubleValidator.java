/*
 * toObject first lets checkRequired handle blank input, then parses through the overridable
 * parseValue and checks the inclusive bounds. toString formats through the overridable
 * formatValue. Both use the page's locale. Messages come from the validator's patterns and name
 * the field.
 */
package biz.brarorex.pcng.web.util;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.BaseValidator;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidatorException;

/**
 * Validates a decimal number typed in the page's locale, optionally within a minimum and maximum.
 * Subclasses change how the number is parsed and formatted.
 */
public class DoubleValidator extends BaseValidator {

    @Nullable
    private Double _minimum;
    @Nullable
    private Double _maximum;

    @Nullable
    public Double getMinimum() {
        return _minimum;
    }

    public void setMinimum(@Nullable Double minimum) {
        _minimum = minimum;
    }

    @Nullable
    public Double getMaximum() {
        return _maximum;
    }

    public void setMaximum(@Nullable Double maximum) {
        _maximum = maximum;
    }

    @Override
    public Object toObject(IFormComponent field, String input) throws ValidatorException {
        // BaseValidator.checkRequired throws for a blank required field and returns true for a
        // blank optional one, which then gives null.
        if (checkRequired(field, input)) {
            return null;
        }
        // Trimmed first so that leading or trailing spaces don't fail the whole-input check in
        // parseValue.
        final double value = parseValue(input.trim(), field);
        final Locale locale = field.getPage().getLocale();
        // The bounds are inclusive: with a minimum of 0, the input 0 passes and -0.5 fails with
        // TOO_SMALL; a null bound isn't checked.
        if (_minimum != null && value < _minimum) {
            throw new ValidatorException(formatString(getPattern(null, "number-too-small", locale),
                    field.getDisplayName(), _minimum), ValidationConstraint.TOO_SMALL);
        }
        if (_maximum != null && value > _maximum) {
            throw new ValidatorException(formatString(getPattern(null, "number-too-large", locale),
                    field.getDisplayName(), _maximum), ValidationConstraint.TOO_LARGE);
        }
        return value;
    }

    @Override
    public String toString(IFormComponent field, Object value) {
        if (value == null) {
            return null;
        }
        // Any Number is accepted and converted to double; a null value gives null, leaving the
        // field empty.
        return formatValue(((Number) value).doubleValue(), field);
    }

    protected String formatValue(Double value, IFormComponent field) {
        return NumberFormat.getInstance(field.getPage().getLocale()).format(value);
    }

    protected double parseValue(String input, IFormComponent field) throws ValidatorException {
        final ParsePosition pos = new ParsePosition(0);
        // This parse doesn't throw: on failure it returns null, and otherwise it moves pos to
        // where it stopped.
        final Number n = NumberFormat.getInstance(field.getPage().getLocale()).parse(input, pos);
        // The whole input must be consumed: "12abc" parses 12 but stops at index 2 of 5, so it is
        // rejected as an invalid number.
        if (n == null || pos.getIndex() != input.length()) {
            throw new ValidatorException(getInvalidNumberMessage(field), ValidationConstraint.NUMBER_FORMAT);
        }
        return n.doubleValue();
    }

    protected String getInvalidNumberMessage(IFormComponent field) {
        return formatString(getPattern(null, "invalid-numeric-format", field.getPage().getLocale()),
                field.getDisplayName());
    }
}

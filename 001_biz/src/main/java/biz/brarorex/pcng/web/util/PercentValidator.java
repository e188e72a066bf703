package biz.brarorex.pcng.web.util;

/**
 * Validates a percentage: a decimal number from 0 to 100 unless other bounds are set.
 */
public class PercentValidator extends DoubleValidator {

    public PercentValidator() {
        setMinimum(0d);
        setMaximum(100d);
    }
}

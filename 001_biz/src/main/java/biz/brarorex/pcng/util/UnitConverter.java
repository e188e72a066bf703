package biz.brarorex.pcng.util;

/**
 * Converts between units of length used for paper and scan sizes.
 */
public final class UnitConverter {

    /**
     * Millimetres in one inch.
     */
    public static final double MM_PER_INCH = 25.4;

    private UnitConverter() {
    }

    public static double inchesToMM(final double inches) {
        return inches * MM_PER_INCH;
    }
}

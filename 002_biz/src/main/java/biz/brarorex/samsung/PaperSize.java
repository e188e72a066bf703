package biz.brarorex.samsung;

/**
 * The paper sizes the app asks copy prices for. The constant names are the price-line paper size
 * names sent to the server (see the copy sizes requested in {@link Activator}).
 * <p>
 * A sheet fits a size when it is no larger than that size in either orientation, allowing
 * {@link #TOLERANCE_MM} for rounding of the measured dimensions. Sizes are declared from small to
 * large, so the first one that fits is the smallest one that holds the sheet.
 */
public enum PaperSize {
    A4(210, 297),
    LETTER(216, 279),
    A3(297, 420),
    TABLOID(279, 432);

    /**
     * Millimetres a measured dimension may exceed the nominal one.
     */
    static final int TOLERANCE_MM = 2;

    private final int _widthMM;
    private final int _heightMM;

    PaperSize(int widthMM, int heightMM) {
        _widthMM = widthMM;
        _heightMM = heightMM;
    }

    public int getWidthMM() {
        return _widthMM;
    }

    public int getHeightMM() {
        return _heightMM;
    }

    /**
     * @return true when a sheet of the given size (in millimetres, either orientation) fits this
     *         size
     */
    public boolean fits(int widthMM, int heightMM) {
        int shortSide = Math.min(widthMM, heightMM);
        int longSide = Math.max(widthMM, heightMM);
        return shortSide <= _widthMM + TOLERANCE_MM && longSide <= _heightMM + TOLERANCE_MM;
    }
}

/*
 * Setting keys and option values shared by the scan classes. Keys such as COLOR_MODE are prefixes
 * that ScanAction joins with suffixes like ".label" and ".options" to read its settings map. The
 * value constants are compared with the selected option's "value" entry, not its label, by checks
 * such as isColor and isPdf.
 */
package biz.brarorex.extdevice.client.scan;

/**
 * Constants for working with scan actions.
 */
public class ScanSettingConstants {

    public static final String COLOR_MODE = "scan-color-mode";

    public static final String COLOR_MODE_AUTO = "AUTO";

    public static final String COLOR_MODE_BLACK_AND_WHITE = "BLACK_AND_WHITE";

    public static final String COLOR_MODE_COLOR = "COLOR";

    public static final String COLOR_MODE_GRAYSCALE = "GRAYSCALE";

    public static final String COLOR_MODE_MONOCHROME = "MONOCHROME";

    public static final String DPI = "scan-dpi";

    public static final String DUPLEX_MODE = "scan-duplex";

    /**
     * The duplex option values are DISABLED and ENABLED; isDuplexEnabled compares with
     * DUPLEX_MODE_DUPLEX.
     */
    public static final String DUPLEX_MODE_SIMPLEX = "DISABLED";

    public static final String DUPLEX_MODE_DUPLEX = "ENABLED";

    public static final String FILE_TYPE = "scan-file-type";

    public static final String FILE_TYPE_JPEG = "JPEG";

    public static final String FILE_TYPE_PDF = "PDF";

    public static final String FILE_TYPE_TIFF = "TIFF";

    public static final String ORIENTATION = "scan-orientation";

    public static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";

    public static final String ORIENTATION_PORTRAIT = "PORTRAIT";

    public static final String PAPER_SIZE = "scan-paper-size";

    public static final String PAPER_SIZE_A3 = "A3";

    public static final String PAPER_SIZE_A4 = "A4";

    public static final String PAPER_SIZE_A5 = "A5";

    public static final String PAPER_SIZE_LEDGER = "11X17";

    public static final String PAPER_SIZE_LEGAL = "LEGAL";

    public static final String PAPER_SIZE_LETTER = "LETTER";

    /**
     * The rotation values are what setClockwiseRotation searches for among the options' values.
     * isClockwiseRotationSupported only checks whether this key has an options entry.
     */
    public static final String CLOCKWISE_ROTATION = "scan-clockwise-rotation";

    public static final String ROTATION_NONE = "NONE";

    public static final String ROTATION_90 = "90";

    public static final String ROTATION_180 = "180";

    public static final String ROTATION_270 = "270";

    private ScanSettingConstants() {
        // Prevent any instances from being created.
    }
}

package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents general non-hold reasons for print events being denied.
 */
public class PrintDeniedReasonEnum extends LocalizedEnum {

    private static final long serialVersionUID = -2785339938473037593L;

    /**
     * Names also form notification codes, for example TOO_MANY_PAGES gives "print.too_many_pages".
     * Renaming a constant therefore moves its notification config keys. One-argument constants are
     * denials, and those passing true are cancellations.
     */
    public static final PrintDeniedReasonEnum NO_CREDIT = new PrintDeniedReasonEnum("NO_CREDIT");
    public static final PrintDeniedReasonEnum EXTERNAL_SYSTEM = new PrintDeniedReasonEnum("EXTERNAL_SYSTEM");
    public static final PrintDeniedReasonEnum USER_PRINTING_DISABLED = new PrintDeniedReasonEnum("USER_PRINTING_DISABLED");
    public static final PrintDeniedReasonEnum GROUP_NO_ACCESS = new PrintDeniedReasonEnum("GROUP_NO_ACCESS");
    public static final PrintDeniedReasonEnum GROUP_NO_COLOR_ACCESS = new PrintDeniedReasonEnum("GROUP_NO_COLOR_ACCESS");
    public static final PrintDeniedReasonEnum TOO_FEW_PAGES = new PrintDeniedReasonEnum("TOO_FEW_PAGES");
    public static final PrintDeniedReasonEnum TOO_MANY_PAGES = new PrintDeniedReasonEnum("TOO_MANY_PAGES");
    public static final PrintDeniedReasonEnum TOO_MANY_COPIES = new PrintDeniedReasonEnum("TOO_MANY_COPIES");
    public static final PrintDeniedReasonEnum TOO_EXPENSIVE = new PrintDeniedReasonEnum("TOO_EXPENSIVE");
    public static final PrintDeniedReasonEnum DISALLOWED_DOC_NAME = new PrintDeniedReasonEnum("DISALLOWED_DOC_NAME");
    public static final PrintDeniedReasonEnum DISALLOWED_PAPER_SIZE = new PrintDeniedReasonEnum("DISALLOWED_PAPER_SIZE");
    public static final PrintDeniedReasonEnum DISALLOWED_COLOR_MODE = new PrintDeniedReasonEnum("DISALLOWED_COLOR_MODE");
    public static final PrintDeniedReasonEnum DISALLOWED_DUPLEX_MODE = new PrintDeniedReasonEnum("DISALLOWED_DUPLEX_MODE");
    public static final PrintDeniedReasonEnum DOCUMENT_TOO_LARGE = new PrintDeniedReasonEnum("DOCUMENT_TOO_LARGE");
    public static final PrintDeniedReasonEnum DUPLICATE_DOCUMENT = new PrintDeniedReasonEnum("DUPLICATE_DOCUMENT");
    public static final PrintDeniedReasonEnum PRINTER_DISABLED = new PrintDeniedReasonEnum("PRINTER_DISABLED");
    public static final PrintDeniedReasonEnum ACCOUNT_NOT_PERMITTED = new PrintDeniedReasonEnum("ACCOUNT_NOT_PERMITTED");

    // Hold reasons that are denied at the release-station are entered as failed
    public static final PrintDeniedReasonEnum RELEASE_STATION_TIMEOUT = new PrintDeniedReasonEnum("RELEASE_STATION_TIMEOUT", true);
    public static final PrintDeniedReasonEnum RELEASE_STATION_CANCELLED = new PrintDeniedReasonEnum("RELEASE_STATION_CANCELLED", true);

    // Used only when an OS queue has cancelled/deleted the print job and
    // notified the spool manager.
    public static final PrintDeniedReasonEnum CANCELLED_FROM_OS_QUEUE = new PrintDeniedReasonEnum("CANCELLED_FROM_OS_QUEUE", true);

    // Used when the script on the PRINT event state is cancelled or allowed = false.
    public static final PrintDeniedReasonEnum SCRIPT_CANCELLED =  new PrintDeniedReasonEnum("SCRIPT_CANCELLED", true);

    // Used only at the release-station
    public static final PrintDeniedReasonEnum ALLOWED = new PrintDeniedReasonEnum("ALLOWED");

    /**
     * True for cancellation reasons. isDeniedType returns the opposite, except for ALLOWED, which
     * is neither.
     */
    private final boolean _cancellationType;

    protected PrintDeniedReasonEnum(String code) {
        this(code, false);
    }

    protected PrintDeniedReasonEnum(String code, boolean cancellationType) {
        super(code);
        _cancellationType = cancellationType;
    }

    /**
     * Is the reason a cancellation type, rather than denied type reason.
     *
     * @return <code>true</code> for cancellation
     */
    public boolean isCancellationType() {
        return _cancellationType;
    }

    /**
     * Is the reason a denied type, rather than a cancelation type reason.
     *
     * @return <code>true</code> for a type of denial
     */
    public boolean isDeniedType() {
        // Examples: NO_CREDIT is denied. SCRIPT_CANCELLED is a cancellation, not a denial. ALLOWED
        // is false for both checks.
        return !_cancellationType
                && this != ALLOWED;
    }

    public static PrintDeniedReasonEnum getEnum(String code) {
        return (PrintDeniedReasonEnum) getEnum(PrintDeniedReasonEnum.class, code);
    }

    public static Map<String, PrintDeniedReasonEnum> getEnumMap() {
        return getEnumMap(PrintDeniedReasonEnum.class);
    }

    public static List<PrintDeniedReasonEnum> getEnumList() {
        return getEnumList(PrintDeniedReasonEnum.class);
    }

    public static Iterator<PrintDeniedReasonEnum> iterator() {
        return iterator(PrintDeniedReasonEnum.class);
    }

}

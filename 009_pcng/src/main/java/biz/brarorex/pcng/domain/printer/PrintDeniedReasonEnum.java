/*
 * Names the fixed set of outcomes a print check can reach, each constant built once from its code
 * string and a flag that marks it as a cancellation. The two predicates sort the constants into
 * three kinds: cancellations (flag true), denials (flag false and not ALLOWED) and ALLOWED itself,
 * which is neither. The static helpers pass this class to the inherited lookup methods and cast or
 * type the results, so callers get PrintDeniedReasonEnum values without casting.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrintDeniedReasonEnum extends LocalizedEnum {

    /**
     * Constants built from a code alone go through the one-argument constructor, which sets the
     * cancellation flag to false, so each of these counts as a denial.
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
    /**
     * The four constants built with true are the only cancellation types here, and isDeniedType
     * returns false for each of them.
     */
    public static final PrintDeniedReasonEnum RELEASE_STATION_TIMEOUT = new PrintDeniedReasonEnum("RELEASE_STATION_TIMEOUT", true);
    public static final PrintDeniedReasonEnum RELEASE_STATION_CANCELLED = new PrintDeniedReasonEnum("RELEASE_STATION_CANCELLED", true);
    public static final PrintDeniedReasonEnum CANCELLED_FROM_OS_QUEUE = new PrintDeniedReasonEnum("CANCELLED_FROM_OS_QUEUE", true);
    public static final PrintDeniedReasonEnum SCRIPT_CANCELLED = new PrintDeniedReasonEnum("SCRIPT_CANCELLED", true);
    /**
     * ALLOWED has the flag false like the denials; isDeniedType leaves it out only by its
     * reference check.
     */
    public static final PrintDeniedReasonEnum ALLOWED = new PrintDeniedReasonEnum("ALLOWED");
    /**
     * Fixed at construction; it is the only state this subclass adds to the inherited code.
     */
    private final boolean _cancellationType;

    /**
     * Protected rather than private, so subclasses can add constants; those default to
     * non-cancellation unless they pass true to the other constructor.
     */
    protected PrintDeniedReasonEnum(String code) {
        this(code, false);
    }

    protected PrintDeniedReasonEnum(String code, boolean cancellationType) {
        super(code);
        _cancellationType = cancellationType;
    }

    public boolean isCancellationType() {
        return _cancellationType;
    }

    public boolean isDeniedType(){
        // Traced: NO_CREDIT gives !false && true, which is true; SCRIPT_CANCELLED gives false;
        // ALLOWED gives false. The comparison is by reference, so only this exact ALLOWED instance
        // is excluded.
        return !_cancellationType && this != ALLOWED;
    }

    public static PrintDeniedReasonEnum getEnum(String code) {
        // The inherited lookup is keyed by class and typed as the base type, hence the cast back
        // to this class.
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

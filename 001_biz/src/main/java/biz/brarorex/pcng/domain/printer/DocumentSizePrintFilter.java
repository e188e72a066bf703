/*
 * Denies a print or held job whose document size in KB exceeds a per-printer limit kept in the
 * printer's attributes. load reads the limit and the active flag, and save writes them back. Both
 * the print-event and held-event checks reduce to the same size comparison in filter.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

public class DocumentSizePrintFilter extends PrintEventFilter {

    private static final String ATTR_PREFIX = "filter.document-size.";
    private static final String ATTR_KB = ATTR_PREFIX + "kb";
    private static final int DEFAULT_SIZE = 0;
    /**
     * One shared result instance is returned for every rejection, carrying the too-large reason.
     */
    private static final PrintEventFilter.FilterResult DENIED =
            new PrintEventFilter.FilterResult(false, PrintDeniedReasonEnum.DOCUMENT_TOO_LARGE);

    private int _documentSizeKB;

    @Override
    public void load(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // DEFAULT_SIZE (0) is passed as the fallback when no limit is stored, and the check below
        // turns that into an inactive filter.
        setDocumentSizeKB(attribs.getInteger(ATTR_KB, DEFAULT_SIZE));

        loadActiveFlag(printer);

        // This runs after loadActiveFlag, so a limit of zero or less switches the filter off even
        // when the stored flag says active.
        if (getDocumentSizeKB() <= 0) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // The limit is written only while active, so an inactive filter leaves any previously
        // stored limit as it was.
        if (isActive()) {
            attribs.setInteger(ATTR_KB, getDocumentSizeKB());
        }

        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(printEvent.getDocumentSizeKB());
    }

    @Override
    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(heldEvent.getPrintEvent().getDocumentSizeKB());
    }

    private FilterResult filter(int documentSizeKB) {

        // The comparison is strictly greater: with a 500 KB limit, a 500 KB document passes and a
        // 501 KB one is denied.
        if (isActive() && documentSizeKB > getDocumentSizeKB()) {
            return DENIED;
        }
        return FilterResult.ALLOWED;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    public int getDocumentSizeKB() {
        return _documentSizeKB;
    }

    public void setDocumentSizeKB(int documentSizeKB) {
        _documentSizeKB = documentSizeKB;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("active", isActive())
                .append("docSizeKB", getDocumentSizeKB())
                .toString();
    }
}

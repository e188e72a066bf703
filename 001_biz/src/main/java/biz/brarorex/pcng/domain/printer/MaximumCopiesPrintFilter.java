/*
 * Denies print or held jobs whose copy count is above a per-printer limit stored under the
 * filter.maxcopies. prefix. load reads the limit and the active flag, and forces the filter
 * inactive when the limit is zero or less. save writes the limit only while the filter is active,
 * then writes the flag. Both filter entry points pass a printer name and a copy count to one
 * private check, which returns ALLOWED or a TOO_MANY_COPIES denial.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaximumCopiesPrintFilter extends PrintEventFilter {

    private final static Logger logger = LoggerFactory.getLogger(MaximumCopiesPrintFilter.class);

    private static final String ATTR_PREFIX = "filter.maxcopies.";
    private static final String ATTR_MAX_COPIES_VALUE = ATTR_PREFIX + "value";

    private int _maximumCopies;

    @Override
    public void load(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // A missing value reads as 0, which switches the filter off below.
        setMaximumCopies(attribs.getInteger(ATTR_MAX_COPIES_VALUE, 0));
        loadActiveFlag(printer);

        // Runs after loadActiveFlag, so a non-positive limit overrides a stored active flag.
        if (getMaximumCopies() <= 0) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // An inactive filter leaves any limit already stored on the printer as it was.
        if (isActive()) {
            attribs.setInteger(ATTR_MAX_COPIES_VALUE, getMaximumCopies());
        }

        saveActiveFlag(printer);
    }


    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer,
                                                RecentPrintEventHistoryStore printerHistoryStore, User associatedUser) {
        return filter(printer.getDisplayName(), printEvent.getCopies());
    }

    @Override
    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer, RecentPrintEventHistoryStore printerHistoryStore,
                                        User associatedUser) {
        return filter(heldEvent.getPrinterDisplayName(), heldEvent.getCopies());
    }

    private FilterResult filter(String printerDisplayName, int copies) {
        if (!isActive()) {
            return FilterResult.ALLOWED;
        }

        // Covers a non-positive limit set through the setter after load, which does not clear the
        // active flag.
        if (getMaximumCopies() <= 0) {
            logger.debug("Allowing document. Max copy count set to 0 or less on printer {}", printerDisplayName);
            return FilterResult.ALLOWED;
        }

        int userSpecifiedCopies = copies;

        // A zero or negative copy count counts as one copy, so with a limit of 1 a job reporting 0
        // copies passes.
        if (userSpecifiedCopies <= 0) {
            userSpecifiedCopies = 1;
        }

        // The limit itself is allowed: with a maximum of 5, five copies pass and six are denied.
        if (userSpecifiedCopies > getMaximumCopies()) {
            logger.debug("Document exceeded maximum copy count.");
            return new FilterResult(false, PrintDeniedReasonEnum.TOO_MANY_COPIES);
        }
        return FilterResult.ALLOWED;
    }

    public int getMaximumCopies() {
        return _maximumCopies;
    }

    public void setMaximumCopies(int maximumCopies) {
        _maximumCopies = maximumCopies;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("active", isActive())
                .append("maxCopies", getMaximumCopies())
                .toString();
    }

}

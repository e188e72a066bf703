/*
 * Page-count filter for print events, with settings kept in the printer's attribute store under
 * the filter.pages. prefix. A job is denied when its total pages fall outside the configured
 * minimum or maximum. load reads both limits and the active flag, then switches the filter off
 * when neither limit is positive. filterPrintEvent treats a limit of zero or less as no bound on
 * that side.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

/**
 * Allows setting of a minimum and maximum number of pages allowed in a print job.
 */
public class AllowedPagesPrintFilter extends PrintEventFilter {

    private static final String ATTR_PREFIX = "filter.pages.";
    private static final String ATTR_MAX_PAGES = ATTR_PREFIX + "maxpages";
    private static final String ATTR_MIN_PAGES = ATTR_PREFIX + "minpages";

    private int _maximumPages;
    private int _minimumPages;

    public AllowedPagesPrintFilter() {
    }

    @Override
    public void load(Printer printer) {
        Attributes attribs = printer.getAttributes();

        // Missing attributes default to 0, meaning no limit on that side.
        setMaximumPages(attribs.getInteger(ATTR_MAX_PAGES, 0));
        setMinimumPages(attribs.getInteger(ATTR_MIN_PAGES, 0));
        loadActiveFlag(printer);

        // A filter with no usable limit is deactivated even if it was stored as active.
        if (getMaximumPages() <= 0 && getMinimumPages() <= 0 && isActive()) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {
        Attributes attribs = printer.getAttributes();
        if (isActive()) {
            // Limits are written only while the filter is active; when inactive, any previously
            // stored values stay in place.
            attribs.setInteger(ATTR_MAX_PAGES, getMaximumPages());
            attribs.setInteger(ATTR_MIN_PAGES, getMinimumPages());
        }
        saveActiveFlag(printer);
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, final Printer printer,
                                         RecentPrintEventHistoryStore printHistoryStore, final User associatedUser) {
        if (!isActive() || (getMaximumPages() <= 0 && getMinimumPages() <= 0)) {
            // Filter is ignored
            return FilterResult.ALLOWED;
        }

        // Both bounds are inclusive: with maximum 50, a 50-page job passes and 51 pages gives
        // TOO_MANY_PAGES. The maximum is checked first, so it decides the reason when the minimum
        // exceeds the maximum.
        if (getMaximumPages() > 0 && printEvent.getTotalPages() > getMaximumPages()) {
            return new FilterResult(false, PrintDeniedReasonEnum.TOO_MANY_PAGES);
        }

        if (getMinimumPages() > 0 && printEvent.getTotalPages() < getMinimumPages()) {
            return new FilterResult(false, PrintDeniedReasonEnum.TOO_FEW_PAGES);
        }

        return FilterResult.ALLOWED;
    }

    public int getMaximumPages() {
        return _maximumPages;
    }

    public void setMaximumPages(int pMaxPages) {
        _maximumPages = pMaxPages;
    }

    public int getMinimumPages() {
        return _minimumPages;
    }

    public void setMinimumPages(int minimumPages) {
        _minimumPages = minimumPages;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("active", isActive()).append("maxPages", getMaximumPages()).append(
                "minPages", getMinimumPages()).toString();
    }
}

/*
 * Enforces optional per-printer page limits on print jobs and held jobs. load reads a maximum and
 * a minimum page count from the printer's attributes along with the active flag, and switches the
 * filter off when neither limit is positive; save writes them back. filterPrintEvent and
 * filterHeldEvent both pass the job's total page count to one shared check. That check denies the
 * job, with a reason, when the count falls outside a positive limit.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

public class AllowedPagesPrintFilter extends PrintEventFilter {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    private static final String ATTR_PREFIX = "filter.pages.";

    private static final String ATTR_MAX_PAGES = ATTR_PREFIX + "maxpages";

    private static final String ATTR_MIN_PAGES = ATTR_PREFIX + "minpages";

    // -----------------------------------------------------------------------
    // Instance Data
    // -----------------------------------------------------------------------

    private int _maximumPages;

    /**
     * As with the maximum, zero or less means no bound on this side; both fields start at 0.
     */
    private int _minimumPages;

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void load(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();
        setMaximumPages(attribs.getInteger(ATTR_MAX_PAGES, 0));
        setMinimumPages(attribs.getInteger(ATTR_MIN_PAGES, 0));
        // The flag is loaded before the limit check below, so a stored active flag cannot undo the
        // switch-off when both limits are zero or negative.
        loadActiveFlag(p);
        // if we have no limits set and have the filter active, then we will
        // clear active
        if (getMaximumPages() <= 0 && getMinimumPages() <= 0) {
            if (this.isActive()) {
                this.setActive(false);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public void save(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();
        // Limits are written only while active; an inactive filter saves just its flag.
        if (isActive()) {
            attribs.setInteger(ATTR_MAX_PAGES, getMaximumPages());
            attribs.setInteger(ATTR_MIN_PAGES, getMinimumPages());
        }
        saveActiveFlag(p);
    }

    /**
     * {@inheritDoc}
     */
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    /**
     * {@inheritDoc}
     */
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(printEvent.getTotalPages());
    }

    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(heldEvent.getTotalPages());
    }

    private FilterResult filter(int totalPages) {
        // Re-testing the limits here keeps a filter made active through setActive, with no
        // positive limit, from denying anything.
        if (isActive() && (getMaximumPages() > 0 || getMinimumPages() > 0)) {
            // The maximum is tested first. With max 10 and min 2, a 12-page job gets
            // TOO_MANY_PAGES, a 1-page job gets TOO_FEW_PAGES and a 5-page job is allowed. A limit
            // of 0 is skipped entirely, so max 0 with min 2 only rejects jobs under 2 pages.
            if (getMaximumPages() > 0 && totalPages > getMaximumPages()) {
                return new FilterResult(false, PrintDeniedReasonEnum.TOO_MANY_PAGES);
            } else if (getMinimumPages() > 0 && totalPages < getMinimumPages()) {
                return new FilterResult(false, PrintDeniedReasonEnum.TOO_FEW_PAGES);
            }
            return FilterResult.ALLOWED;
        }
        return FilterResult.ALLOWED;
    }

    public int getMaximumPages() {
        return _maximumPages;
    }

    public void setMaximumPages(int maxPages) {
        _maximumPages = maxPages;
    }

    public int getMinimumPages() {
        return _minimumPages;
    }

    public void setMinimumPages(int minimumPages) {
        _minimumPages = minimumPages;
    }

    /** {@inheritDoc} */
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("active", isActive())
                .append("maxPages", getMaximumPages()).append("minPages", getMinimumPages())
                .toString();
    }
}

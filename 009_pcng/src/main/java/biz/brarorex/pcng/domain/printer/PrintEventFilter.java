/*
 * Base for per-printer print checks. A subclass reads its settings from a Printer's attributes in
 * load, writes them back in save, and judges each print event in filterPrintEvent, which returns a
 * FilterResult. The shared active flag is stored under the subclass's own attribute prefix
 * followed by "active".
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;

public abstract class PrintEventFilter {
    @SuppressWarnings("UnusedDeclaration")
    public static class FilterResult {
        /**
         * Shared allowed result whose reason is null, so callers should check isAllowed before
         * reading getDeniedReason.
         */
        public static final FilterResult ALLOWED = new FilterResult(true, null);

        private boolean _allowed;
        private PrintDeniedReasonEnum _deniedReason;

        public FilterResult(boolean allowed, PrintDeniedReasonEnum deniedReason) {
            _allowed = allowed;
            _deniedReason = deniedReason;
        }
        public boolean isAllowed() {
            return _allowed;
        }

        public PrintDeniedReasonEnum getDeniedReason() {
            return _deniedReason;
        }
    }

    protected static final String ATTR_FILTER_PREFIX = "filter.";
    /**
     * Resolves to the key "filter.restricted-only".
     */
    public static final String ATTR_FILTER_RESTRICTED_ONLY = ATTR_FILTER_PREFIX + "restricted-only";

    public abstract void load(Printer printer);
    public abstract void save(Printer printer);
    public abstract FilterResult filterPrintEvent(
            PrintEvent printEvent,
            Printer printer,
            RecentPrintEventHistoryStore printEventHistoryStore,
            User user);
    public abstract String getAttributePrefix();

    @SuppressWarnings("UnusedDeclaration")
    public boolean isActive() {
        return _active;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setActive(boolean isActive) {
        _active = isActive;
    }

    private boolean _active;

    protected void saveActiveFlag(Printer printer) {
        // With a prefix of "filter.x." the key becomes "filter.x.active", so load and save only
        // match while getAttributePrefix returns the same value.
        printer.getAttributes().setBoolean(getAttributePrefix() + "active", isActive());
    }

    protected void loadActiveFlag(Printer printer) {
        // The default passed is false, so a filter counts as inactive unless its flag was saved as
        // active.
        setActive(printer.getAttributes().getBoolean(getAttributePrefix() + "active", false));
    }
}

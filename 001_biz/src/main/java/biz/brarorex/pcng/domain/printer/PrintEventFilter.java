package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Filters print events before they are allowed to participate in RulesExecutor.
 *
 */
public abstract class PrintEventFilter {

    /**
     * Every subclass prefix starts with this, for example "filter.papersize.".
     */
    static protected final String ATTR_FILTER_PREFIX = "filter.";
    static public final String ATTR_FILTER_RESTRICTED_ONLY = ATTR_FILTER_PREFIX + "restricted-only";

    /**
     * Each filter stores its state in printer attributes under getAttributePrefix(), with its
     * active flag at prefix + "active".
     */
    private boolean _active;

    /**
     * Load state from 'printer's attributes.
     */
    abstract public void load(Printer printer);

    /**
     * Save state in 'printer's attributes.
     */
    abstract public void save(Printer printer);

    /**
     * Should this filter deny the given print event from further participation in RulesExecutor?
     */
    abstract public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser);

    /**
     * Should this filter deny one of the releases, or an aggregated group of releases, from further participation in RulesExecutor?
     */
    abstract public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser);

    /**
     * Get the prefix for attributes used to store the state of this filter.
     */
    abstract public String getAttributePrefix();

    /**
     * If 'isActive' is false, this filter will have no impact.
     */
    public boolean isActive() {
        return _active;
    }

    public void setActive(boolean isActive) {
        this._active = isActive;
    }

    protected void saveActiveFlag(Printer printer) {
        // Example key: "filter.papersize.active".
        printer.getAttributes().setBoolean(getAttributePrefix() + "active", isActive());
    }

    protected void loadActiveFlag(Printer printer) {
        // A missing attribute means the filter is inactive.
        setActive(printer.getAttributes().getBoolean(getAttributePrefix() + "active", false));
    }

    /**
     * Only retain non-blank lines, removing leading and trailing whitespace, if any.
     *
     * @param value multi-line string, possibly with blank lines
     * @return lines
     */
    List<String> splitMultiLineValue(final String value) {
        // Example: " a \n\n b " gives ["a", "b"]. Only '\n' splits lines, and trimming removes a
        // trailing '\r' from CRLF input. The copy makes the returned list mutable.
        return new ArrayList<>(Splitter.on('\n').trimResults().omitEmptyStrings().splitToList(value));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FilterResult inner class

    /**
     * Return value for the filterPrintEvent and filterHeldEvent methods.
     */
    public static class FilterResult {
        private final boolean _allowed;
        private final PrintDeniedReasonEnum _deniedReason;

        /**
         * deniedReason may be null, as in ALLOWED.
         */
        public FilterResult(boolean allowed, @Nullable PrintDeniedReasonEnum deniedReason) {
            this._allowed = allowed;
            this._deniedReason = deniedReason;
        }

        public boolean isAllowed() {
            return _allowed;
        }

        /**
         * If !isAllowed(), this will be the reason why the event was denied.
         */
        @Nullable public PrintDeniedReasonEnum getDeniedReason() {
            return _deniedReason;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("allowed", _allowed)
                    .add("deniedReason", _deniedReason)
                    .toString();
        }

        /**
         * A shared allowed result that carries no reason.
         */
        public static final FilterResult ALLOWED = new FilterResult(true, null);
    }
}

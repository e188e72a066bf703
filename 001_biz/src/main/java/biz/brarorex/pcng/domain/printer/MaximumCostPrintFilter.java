/*
 * Denies print or held jobs whose cost is above a per-printer maximum stored under the
 * filter.maxcost. prefix. load reads the maximum and the active flag. save writes the maximum only
 * while the filter is active, then writes the flag. Both filter entry points hand a printer name
 * and a cost to one private check, which returns ALLOWED or a TOO_EXPENSIVE denial.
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

public class MaximumCostPrintFilter extends PrintEventFilter {

    private final static Logger logger = LoggerFactory.getLogger(MaximumCostPrintFilter.class);
    private static final String ATTR_PREFIX = "filter.maxcost.";
    private static final String ATTR_MAX_COST_VALUE = ATTR_PREFIX + "value";
    private double _maximumCost;

    @Override
    public void load(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        // A missing value reads as 0.
        setMaximumCost(attribs.getDouble(ATTR_MAX_COST_VALUE, 0));
        loadActiveFlag(printer);
        // Only a negative maximum deactivates the filter on load; a maximum of 0 keeps the stored
        // flag, and filter still lets every job through in that case.
        if (getMaximumCost() < 0) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        // An inactive filter leaves any maximum already stored on the printer unchanged.
        if (isActive()) {
            attribs.setDouble(ATTR_MAX_COST_VALUE, getMaximumCost());
        }
        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(printer.getDisplayName(), printEvent.getCost());
    }

    /**
     * A held job's cost recalculated after print-setting changes takes precedence over the
     * original cost. Because orElse evaluates its argument eagerly, the original print event's
     * cost is read even when a recalculated cost exists.
     */
    @Override
    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        // use the recalculated cost of the held job if available
        final double cost = heldEvent.getCostWithPrintSettingUpdates().orElse(heldEvent.getPrintEvent().getCost());
        return filter(heldEvent.getPrinterDisplayName(), cost);
    }


    private FilterResult filter(String printerDisplayName, double cost) {
        if (!isActive()) {
            return FilterResult.ALLOWED;
        }

        // A zero or negative maximum means no rule is set, so every job passes.
        if (getMaximumCost() <= 0) {
            logger.debug("Allowing document.  No maximum_cost filter rule defined on printer {}", printerDisplayName);
            return FilterResult.ALLOWED;
        }

        // The comparison is strict, so a job costing exactly the maximum is allowed: with a
        // maximum of 2.00, a 2.00 job passes and a 2.01 job is denied.
        if (cost > getMaximumCost()) {
            logger.debug("Document exceeded maximum allowed cost.");
            return new FilterResult(false, PrintDeniedReasonEnum.TOO_EXPENSIVE);
        }
        return FilterResult.ALLOWED;
    }


    public double getMaximumCost() {
        return _maximumCost;
    }

    public void setMaximumCost(double maximumCost) {
        _maximumCost = maximumCost;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("active", isActive())
                .append("maxCost", getMaximumCost())
                .toString();
    }
}

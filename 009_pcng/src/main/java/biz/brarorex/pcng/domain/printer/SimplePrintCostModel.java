/*
 * Charges one flat price per page. load reads the printer's default cost, save writes that cost
 * back and sets the printer's charge type to SIMPLE, and calculateCost multiplies the cost by the
 * event's total pages.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Locale;

public class SimplePrintCostModel extends PrintCostModel {
    private double _costPerPage;

    @Override
    public void load(Printer printer) {
        _costPerPage = printer.getDefaultCost();
    }

    @Override
    public void save(Printer printer) {
        printer.setDefaultCost(_costPerPage);
        // Setting the charge type here records on the printer that this model now prices its jobs.
        printer.setChargeType(PrinterChargeTypeEnum.SIMPLE);
    }

    @Override
    public double calculateCost(PrintEvent printEvent, ApplicationLogManager applicationLogManager) {
        // For example, 12 pages at 0.10 per page gives 1.20.
        double cost = printEvent.getTotalPages() * getCostPerPage();
        return cost;
    }

    public double getCostPerPage() {
        return _costPerPage;
    }

    public void setCostPerPage(double costPerPage) {
        _costPerPage = costPerPage;
    }

    @Override
    public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
        // The display shows the per-page rate as formatted by CreditUtilities for the given
        // locale.
        return creditUtils.formatCostSetting(getCostPerPage(), locale);
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("costPerPage", getCostPerPage()).toString();
    }
}

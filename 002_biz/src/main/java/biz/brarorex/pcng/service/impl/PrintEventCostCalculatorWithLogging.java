/*
 * Overrides the two-argument cost calculation so it always calls the inherited three-argument
 * overload with the log manager held here. That manager stays null until setApplicationLogManager
 * is called.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;

public class PrintEventCostCalculatorWithLogging extends PrintEventCostCalculator {

    private ApplicationLogManager applicationLogManager;

    @Override
    public double calculateCost(Printer printer, PrintEvent printEvent) {
        return this.calculateCost(printer, printEvent, applicationLogManager);
    }

    public void setApplicationLogManager(ApplicationLogManager manager) {
        this.applicationLogManager = manager;
    }
}

/*
 * Base for events that move statistics between a printer and one of its print queues without
 * changing global or user statistics. Subclasses supply applyStats, and updatePrinterAndQueueStats
 * loads both records by id, calls it, then saves the printer.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.UserDAO;

public abstract class PrintQueueEvent implements StatsUpdateEvent {

    private final long printerId;
    private final long printQueueId;

    PrintQueueEvent(long printerId, long printQueueId) {
        this.printQueueId = printQueueId;
        this.printerId = printerId;
    }

    /**
     * Every global contribution is zero, so these events leave system-wide totals unchanged.
     */
    @Override
    public int getGlobalPagesContribution() {
        return 0;
    }

    @Override
    public int getGlobalSheetsContribution() {
        return 0;
    }

    @Override
    public double getGlobalCostContribution() {
        return 0.0;
    }

    @Override
    public void updatePrinterAndQueueStats(PrinterDAO printerDAO) {
        Printer printer =  printerDAO.findById(printerId);
        Printer printQueue = printerDAO.findById(printQueueId);
        // If either id does not resolve, the event does nothing; only the printer is saved, so any
        // change applyStats makes to printQueue is not persisted here.
        if (printer != null && printQueue != null) {
            applyStats(printer, printQueue);
            printerDAO.save(printer);
        }
    }

    /**
     * Intentionally empty: these events carry no per-user statistics.
     */
    @Override
    public void updateUserStats(UserDAO userDAO) {
    }

    protected abstract void applyStats(Printer printer, Printer printQueue);
}

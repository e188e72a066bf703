/*
 * Event whose applyStats folds a print queue's accumulated statistics into its printer through
 * addStatsFrom.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.Printer;

public class PrintQueueLinkEvent extends PrintQueueEvent {

    public PrintQueueLinkEvent(long printerId, long printQueueId) {
        super(printerId, printQueueId);
    }

    @Override
    protected void applyStats(Printer printer, Printer printQueue) {
        printer.addStatsFrom(printQueue);
    }
}

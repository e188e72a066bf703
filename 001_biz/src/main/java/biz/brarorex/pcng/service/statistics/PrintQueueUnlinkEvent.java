/*
 * Event whose applyStats takes a print queue's statistics back out of its printer through
 * removeStatsOf.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.Printer;

public class PrintQueueUnlinkEvent extends PrintQueueEvent {

    public PrintQueueUnlinkEvent(long printerId, long printQueueId) {
        super(printerId, printQueueId);
    }

    @Override
    protected void applyStats(Printer printer, Printer printQueue) {
        printer.removeStatsOf(printQueue);
    }
}

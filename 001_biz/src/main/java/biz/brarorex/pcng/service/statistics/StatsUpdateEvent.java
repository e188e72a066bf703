/*
 * Contract for a print event that reports its page, sheet and cost contribution to global totals
 * and applies itself to printer, queue and user statistics.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.UserDAO;

public interface StatsUpdateEvent {
    public int getGlobalPagesContribution();
    public int getGlobalSheetsContribution();
    public double getGlobalCostContribution();
    public void updatePrinterAndQueueStats(PrinterDAO printer);
    public void updateUserStats(UserDAO user);
}

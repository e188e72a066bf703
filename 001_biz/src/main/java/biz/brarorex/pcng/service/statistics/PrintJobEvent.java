/*
 * Holds one immutable statistics update for a print job or a device activity, which is queued and
 * applied later in a batch. The global contribution getters report the page, sheet and cost totals
 * that the batch sums. The update methods add job counts to the printer, the queue and the user,
 * found by id or name. Any target that is empty or not found is skipped.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.UserDAO;

import java.util.Date;
import java.util.Optional;

public class PrintJobEvent implements StatsUpdateEvent {

  //----- Member variables -----------------------------------------------------------------------
  private final int pages;
  private final int sheets;
  private final double cost;
  private final int jobs;
  /**
   * An empty Optional leaves that attribute or target untouched when the update is applied.
   */
  private final Optional<String> printerLanguage;
  private final Optional<String> printServerRemoteAddress;
  private final Optional<String> username;
  private final Optional<Long> printerId;
  private final Optional<Long> printQueueId;

  PrintJobEvent(int pages, int sheets, double cost, int jobs,
                Optional<String> printerLanguage, Optional<String> printServerRemoteAddress, Optional<String> username, Optional<Long> printerId, Optional<Long> printQueueId) {
    this.pages = pages;
    this.sheets = sheets;
    this.cost = cost;
    this.jobs = jobs;
    this.printerLanguage = printerLanguage;
    this.printServerRemoteAddress = printServerRemoteAddress;
    this.username = username;
    this.printerId = printerId;
    this.printQueueId = printQueueId;
  }

  @Override
  public int getGlobalPagesContribution() {
    return pages;
  }

  @Override
  public int getGlobalSheetsContribution() {
    return sheets;
  }

  @Override
  public double getGlobalCostContribution() {
    return cost;
  }

  @Override
  public void updatePrinterAndQueueStats(PrinterDAO printerDAO) {
    //Update stats for printer
    updatePrinterStats(printerDAO, printerId);

    //Update stats for queue
    if (!printQueueId.equals(printerId)) {
      // The queue is skipped when its id equals the printer's id, including when both are empty,
      // so one record is not counted twice.
      updatePrinterStats(printerDAO, printQueueId);
    }
  }

  @Override
  public void updateUserStats(UserDAO userDAO) {
    //Update stats for user
    username.map(userDAO::getUser).ifPresent(user -> {
      // A user gets job counts plus rolling pages, sheets and cost, while a printer records
      // rolling pages only.
      user.getPrintStatistics().addJobStatistics(pages, sheets, jobs);
      user.recordRollingJobStatistics(pages, sheets, cost);
      // Activity is stamped with the time the update is applied, not the time of the job.
      user.setLastUserActivity(new Date());
    });
  }

  private void updatePrinterStats(PrinterDAO printerDAO, Optional<Long> printerId) {
    // Optional.map turns a null lookup result into an empty Optional, so a printer id that is not
    // found is skipped.
    printerId.map(printerDAO::findById).ifPresent(printer -> {
      printer.getPrintStatistics().addJobStatistics(pages, sheets, jobs);
      printer.recordRollingJobStatistics(pages);
      printer.updateStatusIfRequired();
      printer.setLastUsageDate(new Date());
      printServerRemoteAddress.ifPresent(val -> printer.getAttributes().setString("server.remote-address", val));
      printerLanguage.ifPresent(val -> printer.getAttributes().setString("lang.last-seen", val));
      // The save comes after all changes to counts, status, date and attributes are made on the
      // loaded printer.
      printerDAO.save(printer);
    });
  }
}

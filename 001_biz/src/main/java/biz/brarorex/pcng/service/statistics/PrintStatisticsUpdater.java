/*
 * Buffers print statistics updates in concurrent queues and applies them in scheduled batches.
 * Callers enqueue PrintJobEvent, PrintQueueLinkEvent or PrintQueueUnlinkEvent objects.
 * processPendingUpdates drains that queue, applies each event to printers, queues and users in its
 * own new transaction, and then adds the summed page, sheet and cost contributions to the global
 * stats. Printed-job events that produce paper are queued separately, and
 * processPendingPrintEvents sums them into duplex and grayscale conversion page counts.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.Events;

import com.google.common.math.DoubleMath;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job to enable persisting of statistics such as Device statuses.
 */
@Component
public class PrintStatisticsUpdater {

  //----- Instance variables ---------------------------------------------------------------------

  private static final Logger logger = LoggerFactory.getLogger(PrintStatisticsUpdater.class);
  private final TransactionHelper transactionHelper;
  private final PrinterDAO printerDAO;
  private final UserDAO userDAO;

  /**
   * ConcurrentLinkedQueue lets caller threads add events while the scheduled drain polls them
   * without locking.
   */
  private final Queue<StatsUpdateEvent> pendingStatsUpdates = new ConcurrentLinkedQueue<>();
  private final Queue<Events.PrintJobPrintedEvent> pendingPrintEventsForStats = new ConcurrentLinkedQueue<>();

  /**
   * With fixedDelay, the ten seconds are counted from the end of the previous run, so runs of the
   * same method never overlap.
   */
  private static final long UPDATE_PERIOD_MILLIS = 10_000;

  private final GlobalPrintStats globalPrintStats;

  //----- Constructors ---------------------------------------------------------------------------

  @Autowired
  public PrintStatisticsUpdater(TransactionHelper transactionHelper,
                                PrinterDAO printerDAO, UserDAO userDAO, GlobalPrintStats globalPrintStats) {
    this.transactionHelper = transactionHelper;
    this.printerDAO = printerDAO;
    this.userDAO = userDAO;
    this.globalPrintStats = globalPrintStats;
  }


  public void addPrintStatistics(Optional<String> username, Optional<Long> printerId, Optional<Long> printQueueId,
                                 Optional<String> printerLanguage, Optional<String> printServerRemoteAddress, int pages, int sheets, double cost, int jobs) {
    // The event is only queued here; nothing is written until the next scheduled run.
    pendingStatsUpdates.add(new PrintJobEvent(pages, sheets, cost, jobs, printerLanguage, printServerRemoteAddress, username, printerId, printQueueId));
  }

  /**
   * Used for devices without print support that are simply active (e.g. Scan-to-Xyz device).
   */
  public void addDeviceActivity(Optional<String> username, Optional<Long> printerId, Optional<Long> printQueueId) {
    // The zero counts leave the totals unchanged but still update usage dates, printer status and
    // user activity.
    pendingStatsUpdates.add(new PrintJobEvent(0, 0, 0, 0, Optional.empty(), Optional.empty(), username, printerId, printQueueId));
  }

  public void addQueueStatsToPrinter(final long printerId, final long queueId) {
    pendingStatsUpdates.add(new PrintQueueLinkEvent(printerId, queueId));
  }

  public void removeQueueStatsFromPrinter(final long printerId, final long queueId) {
    pendingStatsUpdates.add(new PrintQueueUnlinkEvent(printerId, queueId));
  }

  @Scheduled(fixedDelay = UPDATE_PERIOD_MILLIS)
  protected void processPendingUpdates() {
    //Move pending statistics updates away
    int pages = 0;
    int sheets = 0;
    double cost = 0;
    int processed = 0;
    StatsUpdateEvent e;
    List<StatsUpdateEvent> lockedEvents = new ArrayList<>();
    try {
    // Events added while the loop runs are processed in this same run, as long as the queue is not
    // empty when polled.
    while ((e = pendingStatsUpdates.poll()) != null) {
      logger.debug("Processing print stat update: {}", processed);
      final StatsUpdateEvent statsUpdateEvent = e;
      try {
        // Each event gets its own transaction, so a failure rolls back only that event's changes.
        transactionHelper.runInNewTransaction(() -> {
          statsUpdateEvent.updatePrinterAndQueueStats(printerDAO);
          statsUpdateEvent.updateUserStats(userDAO);
        });
      } catch (CannotAcquireLockException exception) {
        // The polled event is re-added after the run, so its pages, sheets and cost are counted
        // once it succeeds. Any other exception ends the run: totals gathered so far are still
        // applied, and events still queued wait for the next run.
        lockedEvents.add(statsUpdateEvent);
        logger.warn("Failed to acquire lock: {}. Retry on next scheduled event.", ExceptionUtils.getRootCauseMessage(exception));
        continue;
      }

      // Contributions are summed only after the transaction succeeds, so events that fail or are
      // re-queued add nothing in this run.
      pages += statsUpdateEvent.getGlobalPagesContribution();
      sheets += statsUpdateEvent.getGlobalSheetsContribution();
      cost += statsUpdateEvent.getGlobalCostContribution();
      processed++;
    }
    } finally {
      // Locked events are re-queued only after the loop ends; adding them inside the loop would
      // make poll hand them back straight away.
      pendingStatsUpdates.addAll(lockedEvents);

      if (processed > 0) {
        updateGlobalStats(pages, sheets, cost);

        logger.debug("Completed updating print statistics. Processed: {}", processed);
      }
    }
  }

  private void updateGlobalStats(int pages, int sheets, double cost) {
    // The write is skipped when all totals are zero, and cost counts as zero within 1e-05, so a
    // total of 0.000001 writes nothing.
    if (pages != 0 || sheets != 0 || !DoubleMath.fuzzyEquals(cost, 0.0, 1e-05)) {
      updateGlobalStats(pages, sheets, cost, new Date().getTime());
    }
  }

  @Transactional
  public void updateGlobalStats(int pages, int sheets, double cost, long timestamp) {
    globalPrintStats.updateStats(pages, sheets, cost, timestamp);
  }

  @EventListener
  public void addPrintStatistics(Events.PrintJobPrintedEvent event) {
    // Only paper-producing job types feed the conversion stats.
    if (event.printEvent.printJobType.isProducesPaper()) {
      pendingPrintEventsForStats.add(event);
    }
  }

  /**
   * Persists pending conversion statistics updates on a schedule.
   */
  @Scheduled(fixedDelay = UPDATE_PERIOD_MILLIS)
  protected void processPendingPrintEvents() {
    //Move pending statistics updates away
    int pagesConvertedToDuplex = 0;
    int pagesConvertedToGrayscale = 0;
    int processed = 0;
    Events.PrintJobPrintedEvent e;
    while ((e = pendingPrintEventsForStats.poll()) != null) {
      logger.debug("Processing printed events for conversion stats: {}", processed);
      int totalPages = e.printEvent.totalPages;
      // A converted job adds all of its pages; for example, a 10-page job converted to both duplex
      // and grayscale adds 10 to each total.
      pagesConvertedToDuplex += e.printEvent.convertedToDuplex ? totalPages : 0;
      pagesConvertedToGrayscale += e.printEvent.convertedToGrayscale ? totalPages : 0;
      processed++;
    }

    if (processed > 0) {
      // Global conversion stats are written only when a count is non-zero, even if events were
      // drained.
      if (pagesConvertedToDuplex > 0 || pagesConvertedToGrayscale > 0) {
        globalPrintStats.updateConversionStats(pagesConvertedToDuplex, pagesConvertedToGrayscale);
      }

      logger.debug("Completed updating conversion stats. Processed: {}", processed);
    }
  }
}

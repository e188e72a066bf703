/*
 * Keeps a capped history of print events for each print queue or printer id and serves it sorted
 * and truncated. Events are recorded and removed by queue id. Reads take a snapshot while holding
 * the store's monitor, which is the lock every store method synchronizes on. A printer with direct
 * print queues reports the merged histories of its child queues instead of its own entry.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.event.ChargeableEvent;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterStateCache;

import com.google.common.collect.EvictingQueue;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterStateCacheImpl implements PrinterStateCache {

  private static final Logger logger = LoggerFactory.getLogger(PrinterStateCacheImpl.class);

  private final PrinterManager printerManager;

  private final PrintEventHistoryStore history;
  
  private final Comparator<PrintEvent> printEventSortByEventTime;

  public PrinterStateCacheImpl(PrinterManager printerManager, int maxEventPerPrinter) {
    this.printerManager = printerManager;
    this.history = new PrintEventHistoryStore(maxEventPerPrinter);
    // Default ordering puts the newest event first by sorting event time in descending order.
    this.printEventSortByEventTime = Comparator.comparing(ChargeableEvent::getEventTime, Comparator.reverseOrder());
  }

  @Override
  public void recordPrintEvent(PrintQueue queue, PrintEvent printEvent) {
    history.add(queue.getId(), printEvent);
  }

  @Override
  public boolean removePrintEvent(PrintQueue queue, String jobId) {
    // Only the first event whose job id matches is dropped, and Objects.equals lets a null jobId
    // match an event with a null job id.
    Optional<PrintEvent> removed = history.remove(queue.getId(), jobId);
    removed.ifPresent(event -> logger.debug("Removing print event from state cache: {}", event));
    return removed.isPresent();
  }

  @Override
  public PrintEvent[] getPrintQueueEventHistory(PrintQueue printQueue, int maxEvents) {
    return getPrintQueueEventHistory(printQueue, maxEvents, printEventSortByEventTime);
  }

  @Override
  public PrintEvent[] getPrintQueueEventHistory(PrintQueue printQueue, int maxEvents, Comparator<PrintEvent> sorter) {
    // find returns the live queue after releasing its lock, so the stream is consumed under the
    // same monitor to keep add and remove from changing the queue mid-iteration.
    synchronized (history) {
      return history.find(printQueue.getId()).stream()
                  .sorted(sorter)
                  .limit(maxEvents)
                  .toArray(PrintEvent[]::new);
    }
  }

  @Override
  public PrintEvent[] getPrinterEventHistory(Printer printer, int maxEvents) {
    return getPrinterEventHistory(printer, maxEvents, printEventSortByEventTime);
  }

  @Override
  public PrintEvent[] getPrinterEventHistory(Printer printer, int maxEvents, Comparator<PrintEvent> sorter) {
    // The stream is lazy, so the per-queue lookups and iteration happen in the terminal operation
    // inside the synchronized block below.
    Stream<PrintEvent> events = printer.hasDirectPrintQueues()
                    ? joinEventsForLinkedPrintQueues(printer)
                    : history.find(printer.getId()).stream();

    synchronized (history) {
      return events
              .sorted(sorter)
              .limit(maxEvents)
              .toArray(PrintEvent[]::new);
    }
  }

  private Stream<PrintEvent> joinEventsForLinkedPrintQueues(Printer printer) {
    PrinterFilter pf = PrinterFilter.matchChildPrintQueues(printer.getId());
    return printerManager.findBasicPrinters(pf, null, false, 0, 0).stream()
                            .map(BasicPrinter::getId)
                            .map(history::find)
                            .flatMap(Collection::stream);
  }

  private static class PrintEventHistoryStore {

    /**
     * An entry is created on the first lookup of an id, so reading or removing for an unknown id
     * leaves an empty queue behind.
     */
    private final Map<Long, EvictingQueue<PrintEvent>> store;
    private final int maxEventsPerPrinter;

    PrintEventHistoryStore(int maxEventsPerPrinter) {
      this.maxEventsPerPrinter = maxEventsPerPrinter;
      this.store = new HashMap<>();
    }

    synchronized EvictingQueue<PrintEvent> find(long printerId) {
      // Once a queue holds maxEventsPerPrinter events, each add evicts the oldest, so with a cap
      // of 3 a fourth add drops the first.
      return store.computeIfAbsent(printerId, k -> EvictingQueue.create(maxEventsPerPrinter));
    }

    synchronized void add(long printerId, PrintEvent printEvent) {
      find(printerId).add(printEvent);
    }

    synchronized Optional<PrintEvent> remove(long printerId, String jobId) {
      EvictingQueue<PrintEvent> events = find(printerId);
      Optional<PrintEvent> removed = events.stream()
              .filter(event -> Objects.equals(event.getJobID(), jobId))
              .findFirst();
      removed.ifPresent(events::remove);
      return removed;
    }
  }
}

/*
 * Keeps a history of recent print events for each queue and each printer. Events are recorded per
 * queue and removed by queue and unique id. History reads return at most maxItems events, and some
 * overloads take a comparator to order them.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.RecentPrintEventHistoryStore;

import java.util.Comparator;

public interface PrinterStateCache extends RecentPrintEventHistoryStore {

  void recordPrintEvent(PrintQueue printQueue, PrintEvent printEvent);

  boolean removePrintEvent(PrintQueue printQueue, String uniqueId);

  @Override
  PrintEvent[] getPrintQueueEventHistory(PrintQueue printQueue, int maxItems);

  PrintEvent[] getPrintQueueEventHistory(PrintQueue printQueue, int maxItems, Comparator<PrintEvent> comparator);

  PrintEvent[] getPrinterEventHistory(Printer printer, int maxItems);

  PrintEvent[] getPrinterEventHistory(Printer printer, int maxItems, Comparator<PrintEvent> comparator);
}

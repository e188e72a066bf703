package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.event.PrintEvent;

/**
 * Access strategy for retrieving recent print event history.
 */
public interface RecentPrintEventHistoryStore
{

  /**
   * Get recent print event history for a queue.
   * @param printQueue  the queue to retrieve data for
   * @param maxEventsToRetrieve  the maximum number of events to get
   * @return array of events, possibly fewer than requested
   */
  public PrintEvent[] getPrintQueueEventHistory(final PrintQueue printQueue, int maxEventsToRetrieve);

}

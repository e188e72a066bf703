package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.RecentPrintEventHistoryStore;

/**
 * The print event history store is a caching system that keeps track of the
 * most recent print events on a per printer basis.
 */
public interface PrinterStateCache extends RecentPrintEventHistoryStore {

	/**
	 * Records a print event for the given printer.
	 *
	 * @param p The printer associated with the entry
	 * @param newEntry The print event to record
	 */
	void recordPrintEvent(Printer p, PrintEvent newEntry);

	/**
	 * Removes the print event with the matching job id from the store for the given printer.
	 * <p/>
	 * @param p The printer associated with the entry
	 * @param printerLocalJobId   The unique job id of a printer
	 * @return True if a job has been removed
	 */
	boolean removePrintEvent(Printer p, String printerLocalJobId);

	/**
	 * This reads the history recorded against p by recordPrintEvent. maxEvents is the largest
	 * number of events the caller asks for.
	 */
	PrintEvent[] getPrinterEventHistory(Printer p, int maxEvents);
}

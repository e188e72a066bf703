/*
 * Lets filters read a printer's recent print events for a requested history length.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;

public interface RecentPrintEventHistoryStore {
    public PrintEvent[] getPrinterEventHistory(Printer printer, int historyRequestLength);
}

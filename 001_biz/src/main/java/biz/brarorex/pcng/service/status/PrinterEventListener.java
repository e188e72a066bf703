/*
 * Callback contract for printer events: one call per printed job, one per printer status update.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.event.PrintJobPrinted;
import biz.brarorex.pcng.domain.event.PrinterStatusUpdated;

public interface PrinterEventListener {

	void handlePrintJobPrinted(PrintJobPrinted event);

	void handlePrinterStatusUpdate(PrinterStatusUpdated event);
}

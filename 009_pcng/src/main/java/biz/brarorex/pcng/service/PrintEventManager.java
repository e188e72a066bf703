/*
 * Adds print-specific entry points to the chargeable event contract: handling a cancelled job,
 * replaying a past print event, and a hardware page check given raw server, queue and job details.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PastPrintEvent;

public interface PrintEventManager extends ChargeableEventManager {

	public void processCancelledPrintJob(String serverName, String printer,
			String documentName, boolean isHeld, int pagesActual);

	public void processPastPrintEvent(PastPrintEvent event);

  public void processPrintJobHardwareCheck(String serverHostname,
      String printQueueName, String userName, int pages, int copies,
      Boolean isColour, String paperSize, String jobName,
      String printQueueDocumentId);
}

/*
 * Declares the entry points for incoming print events: cancelled jobs, past print events, two
 * hardware-check forms and a general chargeable-event call. It joins ChargeableEventManager with
 * the external service interface of the same simple name.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.ChargeableEvent;
import biz.brarorex.pcng.domain.event.ChargeableEventResponse;

import com.papercut.server.lang.PastPrintEvent;

import javax.annotation.Nullable;

public interface PrintEventManager extends ChargeableEventManager, com.papercut.server.lang.service.PrintEventManager {

	void processCancelledPrintJob(String jobId, String userId, String printerName, boolean sendToHold, int pages);


	void processPastPrintEvent(PastPrintEvent pastPrintEvent);

	void processPrintJobHardwareCheck(String serverName, String printerName, String jobId, int pages, int colorPages, @Nullable Boolean duplex, String checkMethod, String status, String statusMsg);

	/**
	 * Unlike the overload above, this form takes a server id plus follow-me and out-of-order job
	 * identifiers instead of printer and job names. In both forms duplex may be null.
	 */
	void processPrintJobHardwareCheck(String serverId, int copies, int pageCount, @Nullable Boolean duplex, String grayscale, String usersFollowMePrintJobId, String releaseOutOfOrderId);

	ChargeableEventResponse processEvent(ChargeableEvent chargeableEvent, boolean isOutOfOrderEventRequest);
}

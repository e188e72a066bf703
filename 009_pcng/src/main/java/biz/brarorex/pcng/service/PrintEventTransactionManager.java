/*
 * Orders the handling of one print event into stages: a held-job short-circuit check, initial
 * operations, an account sync with a credit check, save and complete, notifications, and a final
 * cleanup. The prefixes noTransaction, transaction1 to 4, otherTxn and hwCheckTxn label each
 * stage's transaction setting.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.tuple.Triple;

import java.util.Date;

public interface PrintEventTransactionManager {

	/**
	 * Only this stage and transaction1InitialOperations return PrintWorkflowReponse, so only they
	 * can report HasFinalResponse.
	 */
	PrintWorkflowReponse noTransaction0CheckForShortCircuitForHeldJob(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	PrintWorkflowReponse transaction1InitialOperations(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	void transaction2SyncAccountAndCheckAvailableCreditIfRequired(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	void transaction3SaveAndComplete(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	void transaction4SendNotifications(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	void noTransactionLastCallCleanup(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	Triple<Long, String, Long> otherTxnGetMostRecentLogInfoForPrinterWithId(String serverHostname,
	    String printQueueName, String printQueueDocumentId, Date mustBeSince);

	void hwCheckTxnProcessPrintJobHardwareCheck(long mostRecentPrinterUsageLogId, int pages, int copies,
	    Boolean isColour, String paperSize, String jobName, String jobId);

  void noTransactionProcessQueueCancelledJob(String serverName, String printerName, String jobId);
}

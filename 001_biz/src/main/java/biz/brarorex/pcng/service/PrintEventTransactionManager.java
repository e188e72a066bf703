/*
 * Declares print-event processing as a series of phases: a held-job check run without a
 * transaction, numbered transactions 1 to 4, then cleanup outside any transaction. Every phase
 * receives the same PrintWorkflowState and PrintEvent, so data gathered in earlier phases carries
 * into later ones. Separate methods cover hardware checks and queue-cancelled jobs, identified by
 * event id or by job reference.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventCost;

import javax.annotation.Nullable;

public interface PrintEventTransactionManager {

    // 0 ////////////////////////////////////////////////////////////////////////
    /* No Transaction - Check for short circuit for held job */

    PrintWorkflowResponse noTransaction0CheckForShortCircuitForHeldJob(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

    // 1 ////////////////////////////////////////////////////////////////////////
    /* Transaction 1 - Initial operations */
    PrintWorkflowResponse transaction1InitialOperations(PrintWorkflowState printWorkflowState, PrintEvent printEvent, ServerStateEnum currentServerState);

    // 2 ////////////////////////////////////////////////////////////////////////
    /* Transaction 2 - Update the account and check available credit if required */
    void transaction2SyncAccountAndCheckAvailableCreditIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

    // 3 ////////////////////////////////////////////////////////////////////////
    /* Transaction 3 - Save and complete */
    void transaction3SaveAndComplete(PrintWorkflowState printWorkflowState, PrintEvent event, ServerStateEnum currentServerState);

    // 4 ////////////////////////////////////////////////////////////////////////
    /* Transaction 4 - Send notifications */
    void transaction4SendNotifications(PrintWorkflowState workflowState, PrintEvent printEvent);

    // NO_TRANSACTION ////////////////////////////////////////////////////////////////////////
    /* Final Work */
    void noTransactionLastCallCleanup(PrintWorkflowState workflowState, PrintEvent printEvent);
    /**
     * Takes no arguments, so it acts on all print events rather than on the one passed to the
     * cleanup above.
     */
    void noTransactionRemoveAllPrintEvents();

    /// Transaction - Hardware Check
    void hwCheckTxnProcessPrintJobHardwareCheck(long eventId, int jobSize, int copies, @Nullable Boolean isDuplex, String paperSize, String isMonochrome, String pushNoteJobId);

    /// others
    void otherTxnProcessQueueCancelledJob(long eventId, String jobRef, String userId, String printerName, boolean sendToHold);
    /**
     * This variant needs no event id or sendToHold flag, unlike otherTxnProcessQueueCancelledJob
     * above.
     */
    void noTransactionProcessQueueCancelledJob(String jobRef, String userId, String printerName);

    void noTransactionProcessResponse(PrintWorkflowState workflowState, PrintEvent event);

	/**
	 * Has the same signature as calculateCost in PrintEventOperationsManager.
	 */
	PrintEventCost calculateCost(
		PrintWorkflowState workflowState,
		CostCalculator costCalculator,
		PrintEvent printEvent);
}

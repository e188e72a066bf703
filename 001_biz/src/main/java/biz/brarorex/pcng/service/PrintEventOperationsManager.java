/*
 * Declares the single steps of print-job processing. Each step takes the shared PrintWorkflowState
 * and the PrintEvent being processed, so data one step records is available to later steps. Steps
 * that return PrintWorkflowResponse report Continue or HasFinalResponse to their caller, while
 * void steps only change state. Methods prefixed noTransaction match the out-of-transaction phases
 * that PrintEventTransactionManager declares. The interface also extends SystemStateSerializable.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventCost;

import javax.annotation.Nullable;

public interface PrintEventOperationsManager extends SystemStateSerializable {

	/**
	 * The IfRequired suffix names conditional steps, and callers must still act on the response
	 * they return.
	 */
	PrintWorkflowResponse populateWebPrintDataIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse noTransactionPopulateSpooledJobDataIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse checkJobValidity(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void normalizeUserInformation(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void createPrinterIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	boolean isExistingPrinter(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void handleReleaseStationCleanup(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse handleAuthenticationPopup(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse handleOfflineAuthentication(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse createUserIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	/**
	 * printerResolved may be null, so implementations cannot rely on a resolved printer when they
	 * normalise colour or calculate cost.
	 */
	void normalizeColorInfoAndCalculateJobCost(PrintWorkflowState printWorkflowState, PrintEvent printEvent, @Nullable Printer printerResolved);

	PrintWorkflowResponse handleAccountSelectionPopup(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse handleOfflineAccountSelection(PrintWorkflowState printWorkflowState, PrintEvent event);

	PrintWorkflowResponse handleReleaseStationStage1(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void setupDefaultAccountAssociations(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void applyCostAdjustments(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	/**
	 * The external cost adjustment takes the same nullable printerResolved as
	 * normalizeColorInfoAndCalculateJobCost.
	 */
	void applyCostAdjustmentsExternal(PrintWorkflowState printWorkflowState, PrintEvent printEvent, @Nullable Printer printerResolved);

	void applyConversionFilters(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void applyNonCostRelatedFilters(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse handleReleaseStationStage2(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse performLoadBalancingIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void checkIfAccountCanBeUsed(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void syncAccountAndCheckAvailableCreditIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	/**
	 * The caller supplies the server state, so saving depends on the state at the time of the
	 * call.
	 */
	void saveAndComplete(PrintWorkflowState printWorkflowState, PrintEvent printEvent, ServerStateEnum serverState);

	void sendNotifications(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	/**
	 * accountId is nullable, so a replayed past event may arrive without a chosen account.
	 */
	void pastPrintEventHandleAccountSelection(PrintWorkflowState printWorkflowState, PrintEvent printEvent, @Nullable Long accountId);

	void pastPrintEventOverrideUserOnReplay(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void scriptingInitialize(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse scriptingRunBeforeAccountSelectionScript(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	PrintWorkflowResponse scriptingRunAfterAccountSelectionScript(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	/**
	 * Per-event cleanup that uses the full workflow state.
	 */
	void noTransactionLastCallCleanup(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	/**
	 * A cleanup overload keyed only by job reference, for callers that hold no workflow state.
	 */
	void noTransactionLastCallCleanup(String jobRef);

	void noTransactionRemoveAllPrintEvents();

    PrintWorkflowResponse checkForShortCircuitForHeldJob(PrintWorkflowState printWorkflowState, PrintEvent event);

    /**
     * The job is identified by event id rather than workflow state. isDuplex may be null, and
     * monochrome is passed as a String, not a boolean.
     */
    void processPrintJobHardwareCheck(long eventId, int jobSize, int copies, @Nullable Boolean isDuplex, String paperSize, String isMonochrome, String pushNoteJobId);

    /**
     * Takes only an event id, with no workflow state or event object.
     */
    void applyHardwareCheckAdjustment(long eventId);

	/**
	 * This cancel variant has no event id or sendToHold flag, unlike processQueueCancelledJob
	 * below.
	 */
	void noTransactionProcessQueueCancelledJob(String jobRef, String userId, String printerName);

    void processQueueCancelledJob(long eventId, String jobRef, String userId, String printerName, boolean sendToHold);

	// For External  account selection
	void applyExternalAccountFiltersIfRequired(PrintWorkflowState printWorkflowState, PrintEvent printEvent);

	void noTransactionProcessResponse(PrintWorkflowState workflowState, PrintEvent event);

	/**
	 * The cost calculator is passed in, so the caller decides which calculator prices the event.
	 * The result is a PrintEventCost.
	 */
	PrintEventCost calculateCost(
		PrintWorkflowState workflowState,
		CostCalculator costCalculator,
		PrintEvent printEvent);
}

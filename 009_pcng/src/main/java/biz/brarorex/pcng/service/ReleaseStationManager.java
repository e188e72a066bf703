/*
 * Contract for held print jobs: two-stage processing of incoming print events that share one
 * PrintWorkflowState, release, cancel and lookup of held jobs by job id, credit checks before
 * release, and release station authentication and session checks.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;

import java.util.List;

public interface ReleaseStationManager {

	/**
	 * Takes only the event and the workflow state; the state carries the cached printer, the user
	 * and any denial reason on to processPrintEventStage2.
	 */
	PrintEventResponse processPrintEventStage1(PrintEvent printEvent, PrintWorkflowState workflowState);

	/**
	 * Unlike stage 1, this also receives the resolved Printer.
	 */
	PrintEventResponse processPrintEventStage2(Printer p, PrintEvent printEvent, PrintWorkflowState workflowState);

	void processPreNotification(PrintEvent printEvent);

	void flagHeldPrintEventAsDeleted(String jobid);

	void removeHeldPrintEvent(String jobid);

	boolean hasEnoughCreditToRelease(String username, String jobid);

	/**
	 * The list overload takes job ids before the username, the reverse of the single-job form, so
	 * argument order matters when switching between them.
	 */
	boolean hasEnoughCreditToRelease(List<String> jobids, String username);

	ReleaseResponse releaseHeldPrintEvent(String username, String jobid, List<String> clientFeatures);

	/**
	 * The ignoreCredit flag lets a caller release several jobs without the credit check that
	 * hasEnoughCreditToRelease offers separately.
	 */
	ReleaseResponse releaseHeldPrintEvents(List<String> jobids, String username, List<String> clientFeatures, boolean ignoreCredit);

	void cancelHeldPrintEvent(String jobid);

	HeldPrintEvent getHeldPrintEvent(String jobid, boolean ignoreDeleted);

	List<HeldPrintEvent> getHeldPrintEvents(boolean searchDeleted, String username, String searchPrinterServer,
											String searchDocumentName, String[] jobStatusArray, String sortBy, boolean ascending);

	ReleaseStationAuthResponse authenticateReleaseStation(String workstationId, String username, String clientVersion);

	void checkReleaseStationSession(String sessionId, String serverName);

	int getRunningReleaseStationCountThatRequireLicenses();

	void associatePayAndReleaseTransactions(String username, Long heldPrintEventId, List<Long> jpaTxnIds);

	PrintEventResponse checkForShortCircuitForHeldJob(PrintWorkflowState workflowState, PrintEvent printEvent);
}

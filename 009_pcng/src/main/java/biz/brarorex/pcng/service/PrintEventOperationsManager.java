/*
 * Lists the individual steps of print job processing. Each workflow step takes the same
 * PrintWorkflowState and the PrintEvent being processed, and steps that return
 * PrintWorkflowReponse can report HasFinalResponse instead of Continue. Separate methods serve
 * past-event replay, hardware page checks against an earlier usage log, and jobs cancelled at the
 * queue.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.tuple.Triple;

import java.util.Date;

public interface PrintEventOperationsManager {

  /**
   * Only steps returning PrintWorkflowReponse can report HasFinalResponse; the void steps have no
   * return value for that.
   */
  PrintWorkflowReponse populateWebPrintDataIfRequired(PrintWorkflowState state, PrintEvent printEvent);

  PrintWorkflowReponse checkJobValidity(PrintWorkflowState state, PrintEvent printEvent);

  void normalizeUserInformation(PrintWorkflowState state, PrintEvent printEvent);

  public void createPrinterIfRequired(PrintWorkflowState state, PrintEvent printEvent);

  public void handleReleaseStationCleanup(PrintWorkflowState state, PrintEvent printEvent);
  
  public PrintWorkflowReponse handleAuthenticationPopup(PrintWorkflowState state, PrintEvent printEvent);

  PrintWorkflowReponse createUserIfRequired(PrintWorkflowState state, PrintEvent printEvent);

  void normaliseColorInfoAndCalculateJobCost(PrintWorkflowState state, PrintEvent printEvent);

  public PrintWorkflowReponse handleAccountSelectionPopup(PrintWorkflowState state, PrintEvent printEvent);
  
  PrintWorkflowReponse handleReleaseStationStage1(PrintWorkflowState state, PrintEvent printEvent);

  void setupDefaultAccountAssociations(PrintWorkflowState state, PrintEvent printEvent);

  void applyCostAdjustments(PrintWorkflowState state, PrintEvent printEvent);

  void applyCostAdjustmentsExternal(PrintWorkflowState state, PrintEvent printEvent);

  void applyConversionFilters(PrintWorkflowState state, PrintEvent printEvent);

  void applyNonCostRelatedFilters(PrintWorkflowState state, PrintEvent printEvent);
  
  PrintWorkflowReponse handleReleaseStationStage2(PrintWorkflowState state, PrintEvent printEvent);
  
  public PrintWorkflowReponse performLoadBalancingIfRequired(PrintWorkflowState state, PrintEvent printEvent);

  public void checkIfAccountCanBeUsed(PrintWorkflowState state, PrintEvent printEvent);

  void syncAccountAndCheckAvailableCreditIfRequired(PrintWorkflowState state, PrintEvent printEvent);

  void saveAndComplete(PrintWorkflowState state, PrintEvent printEvent);

  void sendNotifications(PrintWorkflowState state, PrintEvent printEvent);

  /**
   * accountId is a boxed Long, so callers may pass null.
   */
  void pastPrintEventHandleAccountSelection(PrintWorkflowState state, PrintEvent printEvent, Long accountId);

  void pastPrintEventOverrideUserOnReplay(PrintWorkflowState state, PrintEvent printEvent);

  void scriptingInitialize(PrintWorkflowState state, PrintEvent printEvent);

  PrintWorkflowReponse scriptingRunBeforeAccountSelectionScript(PrintWorkflowState state, PrintEvent printEvent);

  PrintWorkflowReponse scriptingRunAfterAccountSelectionScript(PrintWorkflowState state, PrintEvent printEvent);

  void noTransactionLastCallCleanup(PrintWorkflowState state, PrintEvent printEvent);

  PrintWorkflowReponse checkForShortCircuitForHeldJob(PrintWorkflowState state, PrintEvent printEvent);

  /**
   * The Triple holds two Longs and a String. The hardware check methods below take a primitive
   * long usage log id, so unboxing a null Long to pass one throws NullPointerException.
   */
  Triple<Long, String, Long> getMostRecentLogForPrinterWithId(String serverHostname,
      String printQueueName, String printQueueDocumentId, Date mustBeSince);

  /**
   * isColour is a boxed Boolean, so it may be null as well as true or false.
   */
  void processPrintJobHardwareCheck(long mostRecentPrinterUsageLogId, int pages, int copies,
      Boolean isColour, String paperSize, String jobName, String jobId);

  void applyHardwareCheckAdjustment(long mostRecentPrinterUsageLogId);

  void processQueueCancelledJob(String serverName, String printerName, String jobId);

  void applyExternalAccountFiltersIfRequired(
      PrintWorkflowState printWorkflowState, PrintEvent printEvent);

}

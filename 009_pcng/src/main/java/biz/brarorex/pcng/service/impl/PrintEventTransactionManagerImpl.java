package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintWorkflowReponse;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.util.tuple.Triple;

import java.util.Date;

public class PrintEventTransactionManagerImpl extends ServiceBase implements PrintEventTransactionManager {

    private PrintEventOperationsManager _printEventOperationsManager;

    /**
     * Pre-notification events always continue here and never reach the held-job short-circuit
     * check.
     */
    public PrintWorkflowReponse noTransaction0CheckForShortCircuitForHeldJob(PrintWorkflowState state,
            PrintEvent printEvent) {
        if (printEvent.isPreNotification()) {
            return PrintWorkflowReponse.Continue;
        }
        return getPrintEventOperationsManager().checkForShortCircuitForHeldJob(state, printEvent);
    }

    /**
     * Each step whose result is assigned to r can end the workflow by returning HasFinalResponse,
     * and the later steps then do not run. Steps whose result is ignored cannot stop the chain. A
     * completed run returns the load-balancing result, which is never HasFinalResponse at that
     * point.
     */
    public PrintWorkflowReponse transaction1InitialOperations(PrintWorkflowState state, PrintEvent printEvent) {
        PrintWorkflowReponse r = PrintWorkflowReponse.Continue;

        // Get web print data if required
        r = getPrintEventOperationsManager().populateWebPrintDataIfRequired(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Check to ensure all job data is valid and that there are no errors
        r = getPrintEventOperationsManager().checkJobValidity(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Try to normalize user information
        getPrintEventOperationsManager().normalizeUserInformation(state, printEvent);

        // Create the printer in the system if required
        getPrintEventOperationsManager().createPrinterIfRequired(state, printEvent);

        // Handle any release station cleanup requirements
        getPrintEventOperationsManager().handleReleaseStationCleanup(state, printEvent);

        // Handle authentication
        r = getPrintEventOperationsManager().handleAuthenticationPopup(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Create user if required
        r = getPrintEventOperationsManager().createUserIfRequired(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Perform first account setups
        getPrintEventOperationsManager().setupDefaultAccountAssociations(state, printEvent);

        // Normalise the color information and calculate the job cost
        getPrintEventOperationsManager().normaliseColorInfoAndCalculateJobCost(state, printEvent);

        // Initialize job scripts
        getPrintEventOperationsManager().scriptingInitialize(state, printEvent);

        // Run the before account selection script
        r = getPrintEventOperationsManager().scriptingRunBeforeAccountSelectionScript(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Handle the account selection popup if required
        r = getPrintEventOperationsManager().handleAccountSelectionPopup(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Run the after account selection script
        r = getPrintEventOperationsManager().scriptingRunAfterAccountSelectionScript(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Check if we're ok to bail at this stage
        if (printEvent.isPreNotification()) {
            return PrintWorkflowReponse.HasFinalResponse;
        }

        // Handle release station requirements
        r = getPrintEventOperationsManager().handleReleaseStationStage1(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Re-setup default account associations
        getPrintEventOperationsManager().setupDefaultAccountAssociations(state, printEvent);

        // Perform the filter for converting job data
        getPrintEventOperationsManager().applyConversionFilters(state, printEvent);

        // Perform the filter for cost adjustments
        getPrintEventOperationsManager().applyCostAdjustments(state, printEvent);

        // Perform the filter for External Cost adjustments
        getPrintEventOperationsManager().applyCostAdjustmentsExternal(state, printEvent);

        // Perform the filter for non-job cost related filters
        getPrintEventOperationsManager().applyNonCostRelatedFilters(state, printEvent);

        getPrintEventOperationsManager().applyExternalAccountFiltersIfRequired(state, printEvent);

        // Perform any final checks for release station related tasks
        r = getPrintEventOperationsManager().handleReleaseStationStage2(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Do load balancing if required
        r = getPrintEventOperationsManager().performLoadBalancingIfRequired(state, printEvent);
        if (r == PrintWorkflowReponse.HasFinalResponse) {
            return r;
        }

        // Check if the account can be used
        getPrintEventOperationsManager().checkIfAccountCanBeUsed(state, printEvent);

        return r;
    }

    public void transaction2SyncAccountAndCheckAvailableCreditIfRequired(PrintWorkflowState state,
            PrintEvent printEvent) {
        getPrintEventOperationsManager().syncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
    }

    public void transaction3SaveAndComplete(PrintWorkflowState state, PrintEvent printEvent) {
        getPrintEventOperationsManager().saveAndComplete(state, printEvent);
    }

    public void transaction4SendNotifications(PrintWorkflowState state, PrintEvent printEvent) {
        getPrintEventOperationsManager().sendNotifications(state, printEvent);
    }

    public void noTransactionLastCallCleanup(PrintWorkflowState state, PrintEvent printEvent) {
        getPrintEventOperationsManager().noTransactionLastCallCleanup(state, printEvent);
    }

    public void noTransactionProcessQueueCancelledJob(String jobId, String server, String printer) {
        getPrintEventOperationsManager().processQueueCancelledJob(jobId, server, printer);
    }

    public void hwCheckTxnProcessPrintJobHardwareCheck(long printerUsageLogId, int pages, int colorPages,
            Boolean duplex, String checkMethod, String status, String statusMsg) {
        // This calls the field directly, not the getter, unlike the transaction steps above.
        _printEventOperationsManager.processPrintJobHardwareCheck(printerUsageLogId, pages, colorPages, duplex,
                checkMethod, status, statusMsg);
    }

    public Triple<Long, String, Long> otherTxnGetMostRecentLogInfoForPrinterWithId(String serverName,
            String printerName, String jobId, Date newerThan) {
        return _printEventOperationsManager.getMostRecentLogForPrinterWithId(serverName, printerName, jobId, newerThan);
    }

    public PrintEventOperationsManager getPrintEventOperationsManager() {
        return _printEventOperationsManager;
    }

    public void setPrintEventOperationsManager(PrintEventOperationsManager printEventOperationsManager) {
        this._printEventOperationsManager = printEventOperationsManager;
    }
}

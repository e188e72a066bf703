/*
 * Runs a print event through its workflow stages by handing each stage to the injected operations
 * manager, with the workflow state object carrying results from call to call. The numbered methods
 * give the order a caller follows: the held-job short-circuit check, initial operations, credit
 * sync, save and complete, then notifications. Separate calls handle cleanup, queue cancellations,
 * hardware checks and cost. Within a stage, any step that returns HasFinalResponse ends the stage
 * at once, so no later step runs for that event. Primary and offline server states take different
 * branches for printer creation, authentication and account selection.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintWorkflowResponse;
import biz.brarorex.pcng.service.PrintWorkflowState;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintEventTransactionManagerImpl implements PrintEventTransactionManager {

    private static final Logger logger = LoggerFactory.getLogger(PrintEventTransactionManagerImpl.class);

    /**
     * Does all the real work for every method here; it must be set through the setter before any
     * workflow call, or each method fails with a NullPointerException.
     */
    private PrintEventOperationsManager _printEventOperationsManager;

    @Override
    public PrintWorkflowResponse noTransaction0CheckForShortCircuitForHeldJob(final PrintWorkflowState state, final PrintEvent printEvent) {
        // The timer is only read when debug logging is on, so the nanoTime calls are skipped
        // otherwise; it is reset after the first step so the second log covers only the held-job
        // check.
        long stepStartTime = 0;
        if (logger.isDebugEnabled()) {
            logger.debug("noTransaction0CheckForShortCircuitForHeldJob: Starting...");
            stepStartTime = System.nanoTime();
        }

        PrintWorkflowResponse r = _printEventOperationsManager.noTransactionPopulateSpooledJobDataIfRequired(state, printEvent);

        if (logger.isDebugEnabled()) {
            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
            logger.debug("noTransactionPopulateSpooledJobDataIfRequired completed in {}ms. Response: {}", duration, r);
            stepStartTime = System.nanoTime();
        }

        // A final response from populating spooled job data ends the stage here, so neither the
        // pre-notification test nor the held-job check runs.
        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // Pre-notifications return Continue rather than a final response, so the caller goes on to
        // the next stage without the held-job check.
        if (printEvent.isPreNotification()) {
            logger.debug("Pre-notification event, skipping further short-circuit checks.");
            return PrintWorkflowResponse.Continue;
        }

        final PrintWorkflowResponse finalResponse = _printEventOperationsManager.checkForShortCircuitForHeldJob(state, printEvent);

        if (logger.isDebugEnabled()) {
            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
            logger.debug("checkForShortCircuitForHeldJob completed in {}ms. Response: {}", duration, finalResponse);
        }

        return finalResponse;
    }

    @Override
    public PrintWorkflowResponse transaction1InitialOperations(final PrintWorkflowState state, final PrintEvent printEvent, final ServerStateEnum serverState) {
        PrintWorkflowResponse r = _printEventOperationsManager.populateWebPrintDataIfRequired(state, printEvent);
        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // This check runs only after web print data has been filled in, and a final response from
        // it stops the stage before any printer, user or account step runs.
        r = _printEventOperationsManager.checkJobValidity(state, printEvent);

        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // Runs on every path that gets this far, before the printer and user steps.
        _printEventOperationsManager.normalizeUserInformation(state, printEvent);

        // Offline servers never create printers here, so they can only go on if the printer
        // already exists.
        if (serverState.isPrimary()) {
            // don't create printers in offline mode
            _printEventOperationsManager.createPrinterIfRequired(state, printEvent);
        } else {
            if (!_printEventOperationsManager.isExistingPrinter(state, printEvent)) {
                // However, if there doesn't happen to be a printer, then we will have the problem of normalising the print
                // job object (which requires a printer). Can't keep the job if it doesn't have a printer object to reference.
                // So we'll just tell the driver to allow it to print through...
                logger.info("Received job {} to unknown printer '{}' when offline - allowing print but will not track job", printEvent.getJobID(), printEvent.getPrinterName());
                // The PRINT response is stored on the state before returning, so the caller sees
                // the job allowed even though no user, account or cost step ran.
                state.setResponse(PrintEventResponse.PRINT);
                return PrintWorkflowResponse.HasFinalResponse;
            }
        }

        // Runs in both modes, and only once the printer is known to exist or has just been
        // created.
        _printEventOperationsManager.handleReleaseStationCleanup(state, printEvent);

        // Primary servers may show an authentication popup, while offline servers rely only on
        // authentication data carried in the job.
        if (serverState.isPrimary()) {
            r = _printEventOperationsManager.handleAuthenticationPopup(state, printEvent);
            if (r == PrintWorkflowResponse.HasFinalResponse) {
                return r;
            }
        } else {
            // if there is user authentication information in the print job then use it to authenticate the print job
            r = _printEventOperationsManager.handleOfflineAuthentication(state, printEvent);

            if (r == PrintWorkflowResponse.HasFinalResponse) {
                return r;
            }
        }

        // Reached only when authentication gave no final response; a final response here skips
        // account setup and costing.
        r = _printEventOperationsManager.createUserIfRequired(state, printEvent);

        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // Set up the default account to be associated with the user.
        _printEventOperationsManager.setupDefaultAccountAssociations(state, printEvent);

        // The first cost is computed before any script or account selection step, with null as the
        // third argument; the cost adjustment steps further down change it again.
        _printEventOperationsManager.normalizeColorInfoAndCalculateJobCost(state, printEvent, null);

        // Only primary servers run scripts or show the account selection popup, and
        // scriptingInitialize always runs before either script.
        if (serverState.isPrimary()) {
            _printEventOperationsManager.scriptingInitialize(state, printEvent);
            r = _printEventOperationsManager.scriptingRunBeforeAccountSelectionScript(state, printEvent);
            if (r == PrintWorkflowResponse.HasFinalResponse) {
                return r;
            }

            r = _printEventOperationsManager.handleAccountSelectionPopup(state, printEvent);
            if (r == PrintWorkflowResponse.HasFinalResponse) {
                return r;
            }

            // The after-selection script runs only once an account is assigned, so a popup that
            // leaves the job without an account skips it.
            if (printEvent.isAccountAssigned()) {
                r = _printEventOperationsManager.scriptingRunAfterAccountSelectionScript(state, printEvent);
                if (r == PrintWorkflowResponse.HasFinalResponse) {
                    return r;
                }
            }
        } else {
            r = _printEventOperationsManager.handleOfflineAccountSelection(state, printEvent);
            if (r == PrintWorkflowResponse.HasFinalResponse) {
                return r;
            }
        }

        // Pre-notifications stop here, before release station handling, filters and cost adjustments.
        if (printEvent.isPreNotification()) {
            // Unlike the Continue returned by the held-job check stage, pre-notifications end this
            // stage with a final response.
            return PrintWorkflowResponse.HasFinalResponse;
        }

        r = _printEventOperationsManager.handleReleaseStationStage1(state, printEvent);

        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // Set up the default account association again in case none was set so far.
        _printEventOperationsManager.setupDefaultAccountAssociations(state, printEvent);
        // These steps run in a fixed order: conversion filters, internal then external cost
        // adjustments (external with null as its last argument), non-cost filters, then external
        // account filters. None of their results is checked, so none of them can end the stage.
        _printEventOperationsManager.applyConversionFilters(state, printEvent);
        _printEventOperationsManager.applyCostAdjustments(state, printEvent);
        _printEventOperationsManager.applyCostAdjustmentsExternal(state, printEvent, null);
        _printEventOperationsManager.applyNonCostRelatedFilters(state, printEvent);
        _printEventOperationsManager.applyExternalAccountFiltersIfRequired(state, printEvent);

        r = _printEventOperationsManager.handleReleaseStationStage2(state, printEvent);

        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // Load balancing is the last step that can end the stage early.
        r = _printEventOperationsManager.performLoadBalancingIfRequired(state, printEvent);

        if (r == PrintWorkflowResponse.HasFinalResponse) {
            return r;
        }

        // The outcome of this check is not inspected here; the stage returns what load balancing
        // returned, which at this point is not HasFinalResponse.
        _printEventOperationsManager.checkIfAccountCanBeUsed(state, printEvent);

        return r;
    }

    @Override
    public void transaction2SyncAccountAndCheckAvailableCreditIfRequired(final PrintWorkflowState state,
            final PrintEvent printEvent) {
        // This stage and the two after it are plain delegations with no short-circuit logic of
        // their own; only saveAndComplete is given the server state.
        _printEventOperationsManager.syncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
    }

    @Override
    public void transaction3SaveAndComplete(final PrintWorkflowState state, final PrintEvent printEvent, final ServerStateEnum serverState) {
        _printEventOperationsManager.saveAndComplete(state, printEvent, serverState);
    }

    @Override
    public void transaction4SendNotifications(final PrintWorkflowState state, final PrintEvent printEvent) {
        _printEventOperationsManager.sendNotifications(state, printEvent);
    }

    @Override
    public void noTransactionLastCallCleanup(final PrintWorkflowState state, final PrintEvent printEvent) {
        _printEventOperationsManager.noTransactionLastCallCleanup(state, printEvent);
    }

    @Override
    public void noTransactionRemoveAllPrintEvents() {
        _printEventOperationsManager.noTransactionRemoveAllPrintEvents();
    }

    @Override
    public void noTransactionProcessResponse(PrintWorkflowState state, PrintEvent printEvent) {
        _printEventOperationsManager.noTransactionProcessResponse(state, printEvent);
    }

    @Override
    public void noTransactionProcessQueueCancelledJob(final String jobId, final String server, final String printer) {
        _printEventOperationsManager.noTransactionProcessQueueCancelledJob(jobId, server, printer);
    }

    @Override
    public void otherTxnProcessQueueCancelledJob(final long printerUsageLogId, final String jobId, final String server,
            final String printer, final boolean wasPrinting) {
        // Unlike the noTransaction cancel call above, this path also takes the usage log id and
        // whether the job was printing.
        _printEventOperationsManager.processQueueCancelledJob(printerUsageLogId, jobId, server, printer, wasPrinting);
    }

    @Override
    public void hwCheckTxnProcessPrintJobHardwareCheck(final long printerUsageLogId, final int pages,
            final int colorPages, @Nullable final Boolean duplex, final String checkMethod, final String status,
            final String statusMsg) {
        // The nullable duplex flag is passed on unchanged, so a null reaches the operations
        // manager as it is.
        _printEventOperationsManager.processPrintJobHardwareCheck(printerUsageLogId, pages, colorPages, duplex,
                checkMethod, status, statusMsg);
    }

    @Override
    public PrintEventCost calculateCost(PrintWorkflowState state, CostCalculator costCalculator,
            PrintEvent printEvent) {
        return _printEventOperationsManager.calculateCost(state, costCalculator, printEvent);
    }

    /**
     * Set the {@link PrintEventOperationsManager}.
     *
     * @param printEventOperationsManager the Event Ops Manager.
     */
    public void setPrintEventOperationsManager(final PrintEventOperationsManager printEventOperationsManager) {
        // Must be called during setup before any workflow method, because no method checks for a
        // null manager.
        _printEventOperationsManager = printEventOperationsManager;
    }

}

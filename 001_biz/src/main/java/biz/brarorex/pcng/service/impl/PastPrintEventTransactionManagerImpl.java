/*
 * Replays an already completed print event through the shared print-event operations in three
 * numbered steps. transaction1InitialOperations builds a PrintEvent from the PastPrintEvent,
 * validates it, creates the user or printer where needed, sets its cost and assigns accounts; it
 * returns null when a check gives a final response. transaction2SyncAccount and
 * transaction3SaveAndComplete then take that event to sync the account and to save it. One
 * PrintWorkflowState is passed through every step so each operation can see what earlier ones
 * recorded.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PastPrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintWorkflowResponse;
import biz.brarorex.pcng.service.PrintWorkflowState;

import com.papercut.server.lang.PastPrintEvent;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Replay a past print event
 */
public class PastPrintEventTransactionManagerImpl implements PastPrintEventTransactionManager
{
    private static final Logger logger = LoggerFactory.getLogger(PastPrintEventTransactionManagerImpl.class);

    private final PrintEventOperationsManager printEventOperationsManager;
    private final ConfigManager configManager;

    @Autowired
    public PastPrintEventTransactionManagerImpl(final PrintEventOperationsManager printEventOperationsManager, ConfigManager configManager)
    {
        this.printEventOperationsManager = printEventOperationsManager;
        this.configManager = configManager;
    }

    /**
     * Returns null when the job is invalid or the user could not be created, so the caller has no
     * event to sync or save.
     */
    @Override
    @Nullable
    public PrintEvent transaction1InitialOperations(PrintWorkflowState state, PastPrintEvent pastPrintEvent)
    {
        // Conversion also reads the HPGL tolerance from config, so each replay picks up the
        // current setting.
        PrintEvent printEvent = convertToPrintEvent(pastPrintEvent);

        // ---- check if there is an initial reason to block/not do the job
        PrintWorkflowResponse r = printEventOperationsManager.checkJobValidity(state, printEvent);
        // A final response means a validity check already decided the outcome, so no further steps
        // run.
        if (r == PrintWorkflowResponse.HasFinalResponse)
        {
            return null;
        }

        printEventOperationsManager.normalizeUserInformation(state, printEvent);
        printEventOperationsManager.createPrinterIfRequired(state, printEvent);

        // Runs after normalization and printer creation and before createUserIfRequired, so user
        // creation works on the user as set for the replay.
        printEventOperationsManager.pastPrintEventOverrideUserOnReplay(state, printEvent);

        r = printEventOperationsManager.createUserIfRequired(state, printEvent);
        if (r == PrintWorkflowResponse.HasFinalResponse)
        {
            // Returning null here skips cost, account and save steps, so nothing is recorded for
            // this event.
            logger.debug("User not created, do not log");
            return null;
        }

        // Use the replayed event's own cost if it has one
        if (pastPrintEvent.getOverrideCost() != null)
        {
            // A fixed cost from the past event replaces the calculated cost, and the adjustment
            // block below is skipped for the same reason.
            printEvent.setCost(pastPrintEvent.getOverrideCost());
        }
        else
        {
            printEventOperationsManager.normalizeColorInfoAndCalculateJobCost(state, printEvent, null);
        }

        // The shared account override may be null; the account selection call receives it as is.
        printEventOperationsManager.pastPrintEventHandleAccountSelection(state, printEvent, pastPrintEvent.getOverrideSharedAccountId());
        printEventOperationsManager.setupDefaultAccountAssociations(state, printEvent);

        // Adjustments only apply to a calculated cost; an override cost of 2.5 stays 2.5.
        if (pastPrintEvent.getOverrideCost() == null)
        {
            // apply cost adjustments
            printEventOperationsManager.applyCostAdjustments(state, printEvent);
            printEventOperationsManager.applyCostAdjustmentsExternal(state, printEvent, null);
        }

        return printEvent;
    }

    private PrintEvent convertToPrintEvent(PastPrintEvent pastPrintEvent)
    {
        PrintEvent event = new PrintEvent();

        // set props of the print event
        event.setEventTime(pastPrintEvent.getEventTime());

        event.setAssociatedUser(pastPrintEvent.getAssociatedUser());
        // The past event carries a single user name, so the OS user is set to the same value.
        event.setOSUser(event.getAssociatedUser());

        event.setJobID(pastPrintEvent.getJobID());

        // server and printer names
        event.setPrinter(pastPrintEvent.getServerName(), pastPrintEvent.getPrinterName());

        // page counts
        event.setTotalPages(pastPrintEvent.getTotalPages());
        event.setTotalColorPages(pastPrintEvent.getTotalColorPages());
        event.setCopies(pastPrintEvent.getCopies());

        event.setGrayScale(pastPrintEvent.isGrayScale());
        event.setDuplex(pastPrintEvent.isDuplex());

        // paper size
        event.setPaperSizeName(pastPrintEvent.getPaperSizeName());
        event.setPaperHeightMM(pastPrintEvent.getPaperHeightMM());
        event.setPaperWidthMM(pastPrintEvent.getPaperWidthMM());

        // doc name
        event.setDocumentName(pastPrintEvent.getDocumentName());
        event.setInvoice(pastPrintEvent.isInvoice());
        event.setComment(pastPrintEvent.getComment());
        event.setDocumentSizeKB(pastPrintEvent.getDocumentSizeKB());

        event.setPrinterLanguage(pastPrintEvent.getPrinterLanguage());

        event.setStatusCode(pastPrintEvent.getStatusCode());
        event.setClientIP(pastPrintEvent.getClientIP());
        event.setClientMachine(pastPrintEvent.getClientMachine());

        event.setPrintJobType(pastPrintEvent.getJobType());

        // a past event has already completed
        event.setAlreadyCompleted(true);

        // Falls back to 4.0 percent when the config key is unset.
        Double hpglToleranceValue = configManager.getDoubleWithDefault("print.paper-size-tolerance-percent.hpgl", 4.0d);
        event.setHpglTolerance(hpglToleranceValue);

        // Runs last so it sees every paper field and the tolerance set above.
        event.normalizePaperSizeInformation();

        return event;
    }

    @Override
    public void transaction2SyncAccount(PrintWorkflowState state, PrintEvent printEvent)
    {
        // do the sync
        printEventOperationsManager.syncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
    }

    @Override
    public void transaction3SaveAndComplete(PrintWorkflowState state, PrintEvent printEvent, ServerStateEnum serverState)
    {
        // Cleanup runs only after the save call has returned.
        printEventOperationsManager.saveAndComplete(state, printEvent, serverState);
        printEventOperationsManager.noTransactionLastCallCleanup(state, printEvent);
    }
}

/*
 * Turns chargeable print events into print responses, and also handles past print events,
 * cancelled jobs and hardware checks. processEvent first picks a response from the server state:
 * hold in proxy mode, throw in online mode, and hold or cancel spooled jobs while the site is
 * offline. It then lets only one thread at a time work on a given non-prenotification event ID.
 * After that, processPrintEventInternal runs the workflow: it maps the alias, checks for a
 * held-job short circuit, runs the numbered transactions under an account lock, and then processes
 * the response. The other entry points find a recent printer usage log inside a transaction and
 * run their work under the same kind of account lock. Collaborators are injected through setters
 * and none are null-checked, so each must be set before the methods that use it are called.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.ChargeableEvent;
import biz.brarorex.pcng.domain.event.ChargeableEventResponse;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.util.SpooledJobUtils;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PastPrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintWorkflowResponse;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mchange.v2.resourcepool.TimeoutException;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class PrintEventManagerImpl implements PrintEventManager {

    private static final Logger logger = LoggerFactory.getLogger(PrintEventManagerImpl.class);

    // Extra minutes added to the release station job expiry when looking up the log for a
    // hardware check.
    private static final int HARDWARE_CHECK_TIMEOUT = 1440;

    private PrintEventTransactionManager _printEventTransactionManager;
    private PastPrintEventTransactionManager _pastPrintEventTransactionManager;
    private PrinterManager _printerManager;
    private UserManager _userManager;
    private ConfigManager _configManager;
    private ServerStateManager _serverStateManager;
    private PrinterUsageLogDAO _printerUsageLogDAO;

    private TransactionHelper transactionHelper;

    /**
     * Holds the name of the thread now processing each event ID. Entries are added only through
     * putIfAbsent and removed in processEvent's finally block, so any event ID has at most one
     * owner at a time. Prenotifications are never entered.
     */
    private final Map<String /*printEventID*/, String /*threadName*/> _jobEventIdsInProgress = Maps
        .newConcurrentMap();
    private ApplicationLogManager _applicationLogManager;

    /**
     * Runs proxy-mode cleanup off the caller's thread. With a single thread, successive state
     * changes are handled one after another in the order they were submitted.
     */
    private final ExecutorService serverStateMonitorExecutorService = Executors
        .newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("server-state-monitor:print-event-manager")
                .build());

    /**
     * Only a state whose isSiteProxy is true triggers anything here: all print events are removed
     * asynchronously. Any other state change is ignored.
     */
    @EventListener
    public void onServerStateChange(ServerStateEnum state) {
        if (state.isSiteProxy()) {
            serverStateMonitorExecutorService.execute(() -> {
                logger.debug("Handling state change {}", state);
                _printEventTransactionManager.noTransactionRemoveAllPrintEvents();
            });
        }
    }

    /**
     * Same as the two-argument form with systemUnderLoad false, so the random load delay is never
     * applied on this path.
     */
    @Override
    public ChargeableEventResponse processEvent(final ChargeableEvent chargeableEvent) {
        return processEvent(chargeableEvent, false);
    }

    @Override
    public ChargeableEventResponse processEvent(final ChargeableEvent chargeableEvent, boolean systemUnderLoad) {
        // Any other ChargeableEvent subtype fails here with IllegalArgumentException, before any
        // state is read.
        Preconditions.checkArgument(chargeableEvent instanceof PrintEvent,
            "Unexpected PrintEvent: %s", chargeableEvent);
        final PrintEvent pe = (PrintEvent) chargeableEvent;

        // The long-hold setting is read again on every event and written through
        // PrintEventResponse, so every later hold duration in this method follows the current
        // configuration.
        PrintEventResponse.MaxHoldTime
            .setSeconds(_configManager.getInteger("print.long-hold-time-secs"));

        ServerStateEnum serverState = _serverStateManager.getServerState();

        // Proxy mode always answers with a fixed 500 ms hold instead of the configured maximum.
        if (serverState.isSiteProxy()) {
            logger.warn("Server is in proxy mode - and is not processing print jobs. Job: {}", pe);
            // Hold response 500 msec.
            return PrintEventResponse.createHoldInstance(500);
        }

        // This check sits outside the try block, so the exception reaches the caller rather than
        // being turned into an ERROR response.
        if (serverState == ServerStateEnum.ONLINE) {
            throw new IllegalStateException(
                "Server is in online mode - which is not yet implemented. Job: " + pe);
        }

        // If the site server is offline and the print job is a spooled job (aka released job),
        // hold it while it is within its TTL, otherwise cancel it.
        if (serverState.isSiteOffline() && isSpooledJob(pe)) {
            // Inside the TTL the job is held for the configured maximum. For example, a long-hold
            // of 120 seconds gives a 120000 ms hold, logged as 120s. Once past the TTL the job is
            // cancelled.
            if (isWithinSpooledJobTTL(pe)) {
                int holdDurationMs = PrintEventResponse.MaxHoldTime.millis();
                logger.debug(
                    "Site server is offline. Keeping the spooled job on hold for {}s. Job: {}",
                    Math.round(1.0 * holdDurationMs / 1000.0), pe);
                return PrintEventResponse.createHoldInstance(holdDurationMs);
            } else {
                logger.warn(
                    "Site server is offline and the job's been on hold for too long. Cancelling the spooled job. Job: {}",
                    pe);
                return PrintEventResponse.CANCEL;
            }
        }

        PrintEventResponse r = null;

        final long startTime = System.currentTimeMillis();
        String processingPrintEventId = null;
        String initialThreadName = null;
        try {
            // Threads are renamed only when debug logging is on. A non-null initialThreadName is
            // the signal for the finally block to restore the original name.
            if (logger.isDebugEnabled()) {
                initialThreadName = Thread.currentThread().getName();
                Thread.currentThread().setName("job:" + pe.getEventID() + " " + initialThreadName);

                if (_serverStateManager.getServerState().isSite()) {
                    logger.debug("Processing print event on site server (reduced workflow): {}", pe);
                } else {
                    logger.debug("Processing print event: {}", pe);
                }
            }

            // Prenotifications bypass both the duplicate check and the load delay. They go
            // straight to processing without claiming the event ID.
            if (!pe.isPreNotification()) {
                final String printEventId = pe.getEventID();
                // A cheap early check so that a duplicate gets a hold before any load delay is
                // chosen. Another thread can still claim the ID after this read, which is why
                // putIfAbsent below makes the final decision.
                final String processingThread = _jobEventIdsInProgress.get(printEventId);
                if (processingThread != null) {
                    int maxHoldTime = PrintEventResponse.MaxHoldTime.millis();
                    logger.debug(
                        "Job is already being processed by thread: '{}'. Asking this job to hold for: {}",
                        processingThread, maxHoldTime);
                    r = PrintEventResponse.createHoldInstance(maxHoldTime);
                    return r;
                }

                // If the system is under load, delay processing of this event by a random
                // interval within the last 10 seconds of the max hold time.
                if (systemUnderLoad) {
                    // The delay falls between ten seconds before the maximum and the maximum
                    // itself. For example, a 60000 ms maximum gives minDelayMsec 50000 and a
                    // random hold in [50000, 60000). The event is not claimed, so the client
                    // resubmits later.
                    int maxHoldTime = PrintEventResponse.MaxHoldTime.millis();
                    long minDelayMsec = maxHoldTime - TimeUnit.SECONDS.toMillis(10);
                    int randomDelayInterval = (int) ThreadLocalRandom.current().nextLong(minDelayMsec,
                            maxHoldTime);
                    logger.warn("High DB connection load. Delaying job event: {} for {} mSec", pe,
                            randomDelayInterval);
                    return PrintEventResponse.createHoldInstance(randomDelayInterval);
                }

                // putIfAbsent is atomic, so if two threads pass the earlier get, only one stores
                // its name. The other gets back the winner's thread name and is told to hold.
                final String otherThread = _jobEventIdsInProgress.putIfAbsent(printEventId,
                    Thread.currentThread().getName());
                if (otherThread != null) {
                    int maxHoldTime = PrintEventResponse.MaxHoldTime.millis();
                    logger.debug(
                        "Job is already being processed by thread: '{}'. Asking this job to hold for: {}",
                        otherThread, maxHoldTime);
                    r = PrintEventResponse.createHoldInstance(maxHoldTime);
                    return r;
                }
                // Set only after this thread has claimed the ID, so the finally block never
                // removes an entry owned by another thread.
                processingPrintEventId = printEventId;
            }

            r = processPrintEventInternal(pe);
        } catch (Throwable e) {
            // Every Throwable, Errors included, becomes an ERROR response. The active servlet
            // thread count is added to the log line to help relate failures to load.
            final Integer activeThreads = (Integer) ThreadDetails
                .getValue("RPC_ACTIVE_THREAD_COUNT");
            logger.error("Failed to process print job: {}. Servlet Threads: {}, Job: {}",
                e.getMessage(),
                activeThreads,
                chargeableEvent, e);
            r = PrintEventResponse.ERROR;

            // Failures caused by a connection pool timeout anywhere in the cause chain stay out of
            // the application log. They are only written to the regular log.
            if (isDBConnectTimeoutError(e)) {
                logger.debug("DB connect timeout error, don't log error to DB.");
            } else {
                _applicationLogManager.logWarn(this.getClass(),
                    "PrintEventManager.FAILED_TO_PROCESS", new String[] { e.getMessage() });
            }
        } finally {
            // Releases the claim whether processing returned normally, threw, or returned early
            // with a hold.
            if (processingPrintEventId != null) {
                _jobEventIdsInProgress.remove(processingPrintEventId);
            }

            if (logger.isDebugEnabled()) {
                String result = r == null ? "null" : r.toFormattedString();
                logger.debug("Finished processing print event, instructed to: {}, duration: {} ms  {}",
                    result,
                    (System.currentTimeMillis() - startTime), chargeableEvent);
            }

            if (initialThreadName != null) {
                Thread.currentThread().setName(initialThreadName);
            }
        }

        return r;
    }

    /**
     * A job counts as spooled when its document name yields a spooled job ID. A null document
     * name, or a null result from the extractor, leaves the Optional empty, so the result is
     * false.
     */
    private boolean isSpooledJob(PrintEvent printEvent) {
        return Optional.of(printEvent)
            .map(PrintEvent::getDocumentName)
            .map(SpooledJobUtils::extractSpooledJobIdFromDocumentName)
            .isPresent();
    }

    /**
     * The minutes between now and the event time are compared with 10080, which is seven days.
     */
    private boolean isWithinSpooledJobTTL(PrintEvent printEvent) {
        final Date now = new Date();
        // If a spooled job doesn't have an event time, 'now' is used so the job doesn't expire.
        Date printEventTime = Optional.of(printEvent)
            .map(ChargeableEvent::getEventTime)
            .orElse(now);
        return DateTimeUtils.minutesBetween(now, printEventTime) <= 10080;
    }

    /**
     * Walks the whole cause chain, so a pool TimeoutException wrapped in other exceptions still
     * matches.
     */
    private boolean isDBConnectTimeoutError(Throwable e) {
        return Throwables
            .getCausalChain(e)
            .stream()
            .anyMatch(cause -> cause instanceof TimeoutException);
    }

    /**
     * Mutates the incoming event: when an alias maps to a username, both the associated user and
     * the OS user are replaced. When the mapping is null the event is left as it was.
     */
    private PrintEventResponse processPrintEventInternal(final PrintEvent printEvent) {

        // Convert Alias to UserName
        final String mappedUsername = _userManager.aliasToUsername(printEvent.getAssociatedUser());
        if (mappedUsername != null) {
            logger.debug("Print event associated user mapped to: {}", mappedUsername);
            printEvent.setAssociatedUser(mappedUsername);
            printEvent.setOSUser(mappedUsername);
        }

        PrintWorkflowState state = new PrintWorkflowState();

        // If a held job already has a final response, the transactions are skipped. The response
        // is still passed through processPrintEventResponse below.
        PrintWorkflowResponse wfResponse = _printEventTransactionManager
            .noTransaction0CheckForShortCircuitForHeldJob(state, printEvent);
        if (wfResponse == PrintWorkflowResponse.HasFinalResponse) {
            logger.debug("Held job, short-cutting further processing: {}", state.getResponse());
        } else {
            processPrintEventTransactions(state, printEvent);
            logger.debug("State after processing transactions: {}", state);
        }

        processPrintEventResponse(state, printEvent);

        logger.debug("State after processing response: {}", state);

        return state.getResponse();
    }

    private void processPrintEventTransactions(PrintWorkflowState state,
            final PrintEvent printEvent) {
        PrintWorkflowResponse wfResponse = _printEventTransactionManager
            .transaction1InitialOperations(state,
                printEvent, _serverStateManager.getServerState());

        logger.debug("Transaction initial operations response: {}, state: {}", wfResponse, state);

        // A final response after transaction 1 ends the workflow. Transaction 2 and notifications
        // are skipped, and transaction 3 runs only to record a denied or cancelled job that must
        // be logged.
        if (wfResponse == PrintWorkflowResponse.HasFinalResponse) {
            // If the final response is a cancel that needs to be logged, run transaction 3.
            //
            // We need to verify:
            // 1. This is not a PreNotification
            // 2. Printing has been denied or cancelled
            // 3. The disallowed final response is to be logged
            if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.CANCEL
                && !printEvent.isPreNotification()
                && state.hasPrintingBeenDeniedOrCancelled()
                && state.isLogDisallowedFinalResponse()) {
                logger.debug("Logging denied job after initial operations.");

                // Locks on the associated user and shared account, the same keys used by the main
                // path below, so saves for one account never overlap.
                ServiceLocks.runWithModifyAccountLock(printEvent.getAssociatedUser(),
                    printEvent.getSharedAccount(),
                    () -> _printEventTransactionManager.transaction3SaveAndComplete(state,
                        printEvent, _serverStateManager.getServerState()));

                // note: transaction 4 not run, we do not send notifications
            }

            return;
        }

        // Without a final response, transaction 1 must not have left a HOLD. A HOLD at this point
        // means the workflow is in an inconsistent state.
        if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
            throw new IllegalStateException("Unexpected response state: " + state.getResponse());
        }

        // The credit check in transaction 2 is skipped once printing is denied or cancelled, but
        // transaction 3 still saves the outcome. Both run under one lock, so the account is not
        // changed between the check and the save.
        ServiceLocks.runWithModifyAccountLock(printEvent.getAssociatedUser(),
            printEvent.getSharedAccount(), ()
                -> {
                if (!state.hasPrintingBeenDeniedOrCancelled()) {
                    _printEventTransactionManager
                        .transaction2SyncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
                }

                _printEventTransactionManager
                    .transaction3SaveAndComplete(state, printEvent, _serverStateManager.getServerState());
            });

        // Only the primary server sends notifications.
        if (_serverStateManager.getServerState().isPrimary()) {
            // Notifications are sent after the account lock has been released.
            _printEventTransactionManager.transaction4SendNotifications(state, printEvent);
        }
    }

    /**
     * Runs response processing and then last-call cleanup. A HOLD skips cleanup, presumably
     * because the same event ID will be submitted again.
     */
    private void processPrintEventResponse(PrintWorkflowState state,
            final PrintEvent printEvent) {

        // return early, client does not expect any response for prenotify
        if (printEvent.isPreNotification()) {
            return;
        }

        _printEventTransactionManager.noTransactionProcessResponse(state, printEvent);

        if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
            return;
        }

        try {
            // Cleanup failures are logged and swallowed, so the response already in state is still
            // returned to the client.
            _printEventTransactionManager.noTransactionLastCallCleanup(state, printEvent);
        } catch (Exception e) {
            logger.error("Error occurred during print event cleanup: " + e.getMessage(), e);
        }
    }

    @Override
    public void processPastPrintEvent(PastPrintEvent pastPrintEvent) {
        PrintWorkflowState state = new PrintWorkflowState();

        // A null result from transaction 1 is the signal that this past event is not to be logged.
        // In that case no lock is taken and nothing is saved.
        PrintEvent printEvent = _pastPrintEventTransactionManager
            .transaction1InitialOperations(state, pastPrintEvent);

        if (printEvent == null) {
            logger.debug("Past print event will not be logged: {}", pastPrintEvent);
            return;
        }

        // Account sync and save happen under one lock, in the same way as transactions 2 and 3 for
        // live events.
        ServiceLocks.runWithModifyAccountLock(printEvent.getAssociatedUser(),
            printEvent.getSharedAccount(),
            () -> {
                _pastPrintEventTransactionManager.transaction2SyncAccount(state, printEvent);

                _pastPrintEventTransactionManager.transaction3SaveAndComplete(
                    state, printEvent, _serverStateManager.getServerState());
            });
    }

    @Override
    public void processCancelledPrintJob(final String server,
        final String printer,
        final String jobId,
        final boolean wasPrinting,
        final int pagesPrinted) {
        logger.debug("Processing cancelled print job: {}\\\\{} jobID={} {} {}", server, printer,
            jobId, wasPrinting,
            pagesPrinted);

        // The refund window defaults to 1440 minutes (24 hours) when the setting is missing.
        final int timeoutMins = _configManager
            .getInteger("print.auto-refund-cancelled-jobs-timeout-mins", 1440);

        final LogInfo log = findRecentPrinterUsageLogInfo(server, printer, jobId, timeoutMins);

        // Without a matching usage log, the cancellation is handled at queue level, without an
        // account lock. With one, it is handled under the lock of the user and any shared account
        // that was charged.
        if (log == null) {
            _printEventTransactionManager
                .noTransactionProcessQueueCancelledJob(jobId, server, printer);
        } else {
            ServiceLocks.runWithModifyAccountLockWithId(log.userName,
                log.chargedToSharedAccountId,
                () -> _printEventTransactionManager.otherTxnProcessQueueCancelledJob(
                    log.printerUsageLogId,
                    jobId,
                    server, printer, wasPrinting));
        }

        logger.debug("Completed processing cancelled print job: {}\\\\{} jobID={}", server, printer,
            jobId);
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    /**
     * Copies the log's ID, username and shared-account ID out of the lookup transaction, so the
     * lock and the follow-up transaction work from plain values. The shared-account ID is null
     * when the job was charged to a non-shared account.
     */
    private static class LogInfo {

        final long printerUsageLogId;
        final String userName;
        final Long chargedToSharedAccountId;

        LogInfo(long printerUsageLogId, String userName, @Nullable Long chargedToSharedAccountId) {
            this.userName = userName;
            this.printerUsageLogId = printerUsageLogId;
            this.chargedToSharedAccountId = chargedToSharedAccountId;
        }
    }

    /**
     * Returns null when the queue is unknown or when the queue has no log for this job ID newer
     * than timeoutMins before now. Both lookups run in a single transaction.
     */
    @Nullable
    private LogInfo findRecentPrinterUsageLogInfo(final String server, final String printer,
            final String jobId, final int timeoutMins) {
        return transactionHelper.runInTransaction(() -> {
            final PrintQueue queue = _printerManager.findPrintQueue(server, printer);
            if (queue == null) {
                logger.debug("Cannot find queue: {}/{}, to find printer log", server, printer);
                return null;
            }

            final Date newerThan = ServiceUtils.getIntervalMinutesAsDate(timeoutMins);
            final PrinterUsageLog log = _printerUsageLogDAO
                .getMostRecentLogForPrinterWithId(queue, jobId, newerThan);
            if (log == null) {
                logger.debug("No print log found for this printer/jobID within {} mins (since {})",
                    timeoutMins, newerThan);
                return null;
            }

            return new LogInfo(log.getId(),
                log.getUsedByUser().getUserName(),
                log.getChargedToAccountType().isSharedAccount()
                    ? log.getAssociatedWithAccount().getId() : null);
        });
    }

    @Override
    public void processPrintJobHardwareCheck(final String serverName,
        final String printerName,
        final String jobId,
        final int pages,
        final int colorPages,
        @Nullable final Boolean duplex,
        final String checkMethod,
        final String status,
        final String statusMsg) {
        // The search window is the release station job expiry plus one day. For example, an expiry
        // of 30 minutes gives 30 + 1440 = 1470 minutes.
        final int timeoutMins = _configManager.getInteger("release-station.job-expiry-mins")
            + HARDWARE_CHECK_TIMEOUT;
        LogInfo logInfo = findRecentPrinterUsageLogInfo(serverName,
            printerName,
            jobId,
            timeoutMins);

        if (logInfo == null) {
            logger.debug("No print log found hardware check within {} mins", timeoutMins);
            return;
        }

        ServiceLocks.runWithModifyAccountLockWithId(logInfo.userName, logInfo.chargedToSharedAccountId,
            () -> _printEventTransactionManager.hwCheckTxnProcessPrintJobHardwareCheck(
                logInfo.printerUsageLogId,
                pages, colorPages, duplex, checkMethod, status, statusMsg));
    }

    @Override
    public void processPrintJobHardwareCheck(final String jobUID,
            final int pages,
            final int colorPages,
            @Nullable final Boolean duplex,
            final String checkMethod, final String status,
            final String statusMsg) {
        // Looks the log up by job UID directly. Unlike the server/printer form, there is no time
        // window and no lookup transaction in this method.
        final PrinterUsageLog log = _printerUsageLogDAO.getByJobUid(jobUID);

        if (log == null) {
            logger.debug("No print log found for the UID {}", jobUID);
            return;
        }

        // The lock keys are worked out exactly as in findRecentPrinterUsageLogInfo, so the shared
        // account is included only when the job was charged to a shared account.
        ServiceLocks.runWithModifyAccountLockWithId(log.getUsedByUser().getUserName(),
            log.getChargedToAccountType().isSharedAccount()
            ? log.getAssociatedWithAccount().getId() : null,
            () -> _printEventTransactionManager.hwCheckTxnProcessPrintJobHardwareCheck(
                log.getId(),
                pages, colorPages, duplex, checkMethod, status, statusMsg));
    }

    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
        _printerUsageLogDAO = printerUsageLogDAO;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    public void setUserManager(UserManager userManager) {
        this._userManager = userManager;
    }

    public void setPrintEventTransactionManager(PrintEventTransactionManager printEventTransactionManager) {
        this._printEventTransactionManager = printEventTransactionManager;
    }

    public void setPastPrintEventTransactionManager(
            PastPrintEventTransactionManager pastPrintEventTransactionManager) {
        this._pastPrintEventTransactionManager = pastPrintEventTransactionManager;
    }

    public void setServerStateManager(ServerStateManager serverStateManager) {
        this._serverStateManager = serverStateManager;
    }

    public void setTransactionHelper(TransactionHelper helper) {
        transactionHelper = helper;
    }
}

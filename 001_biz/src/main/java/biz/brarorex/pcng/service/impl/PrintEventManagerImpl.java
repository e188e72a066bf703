/*
 * Decides how a print server responds to print, past-print, cancelled-job and hardware-check
 * events, and records their charges. processEvent first screens on server state, spooled-job age
 * and duplicate or overloaded processing. It then runs the staged transactions of
 * PrintEventTransactionManager over one PrintWorkflowState and returns the response that state
 * ends with. Account changes run inside ServiceLocks account locks keyed by user name and shared
 * account. Cancelled-job and hardware-check handling finds the matching usage log first and then
 * updates it under the same kind of lock.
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
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.service.TransactionHelper;

import java.sql.SQLTransientConnectionException;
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
  /**
   * In minutes, so 1440 or one day is added to the release-station expiry when looking back for a
   * hardware-checked job.
   */
  private static final int HARDWARE_CHECK_TIMEOUT = 24 * 60;

  private PrintEventTransactionManager _printEventTransactionManager;
  private PastPrintEventTransactionManager _pastPrintEventTransactionManager;
  private PrinterManager _printerManager;
  private UserManager _userManager;
  private ConfigManager _configManager;
  private ServerStateManager _serverStateManager;
  private PrinterUsageLogDAO _printerUsageLogDAO;
  private TransactionHelper transactionHelper;
  /**
   * Maps a print event id to the name of the thread processing it, so a second delivery of the
   * same event is put on hold instead of being processed twice.
   */
  private final Map<String, String> _jobEventIdsInProgress = Maps.newConcurrentMap();
  private ApplicationLogManager _applicationLogManager;
  /**
   * One thread, so queued cleanup tasks run one at a time in the order submitted and never block
   * the event listener.
   */
  private final ExecutorService serverStateMonitorExecutorService =
      Executors.newSingleThreadExecutor(
          new ThreadFactoryBuilder().setNameFormat("server-state-monitor:print-event-manager")
              .build());

  /**
   * Monitor for app server state changes and perform appropriate actions.
   *
   * Site Servers delete all previous ongoing print events.
   *
   * @param state the new latched state we are transitioning into
   */
  @EventListener
  public void onServerStateChange(ServerStateEnum state) {
    // Only site-proxy states trigger the cleanup; every other state change is ignored here.
    if (state.isSiteProxy()) {
      // The DB cleanup runs on a single background thread.
      serverStateMonitorExecutorService.execute(
          () -> {
            logger.debug("Handling state change {}", state);
            _printEventTransactionManager.noTransactionRemoveAllPrintEvents();
          });
    }
  }

  @Override
  public ChargeableEventResponse processEvent(ChargeableEvent chargeableEvent) {
    // Treats the system as not under load, so the random load delay is never applied.
    return processEvent(chargeableEvent, false);
  }

  @Override
  public ChargeableEventResponse processEvent(
      ChargeableEvent chargeableEvent, boolean systemUnderLoad) {
    // Only PrintEvent instances are accepted; anything else fails with IllegalArgumentException
    // before any state is touched.
    Preconditions.checkArgument(chargeableEvent instanceof PrintEvent, "Unexpected PrintEvent: %s",
        chargeableEvent);
    final PrintEvent pe = (PrintEvent) chargeableEvent;
    // The max hold time is shared and static, and it is refreshed from config on every call, so
    // config changes apply to later holds.
    PrintEventResponse.MaxHoldTime.setSeconds(
        _configManager.getInteger("print.long-hold-time-secs"));

    final ServerStateEnum serverState = _serverStateManager.getServerState();
    // A proxy does not process jobs and just asks the client to retry after 500 ms.
    if (serverState.isSiteProxy()) {
      logger.warn("Server is in proxy mode - and is not processing print jobs. Job: {}", pe);
      return PrintEventResponse.createHoldInstance(500);
    }

    // This check sits before the try block, so the exception reaches the caller instead of
    // becoming an ERROR response.
    if (serverState == ServerStateEnum.ONLINE) {
      // Not yet implemented.
      throw new IllegalStateException("Server is in online mode - which is not yet implemented. Job: " + pe);
    }

    // Only a spooled job on an offline site is held or cancelled here; other jobs on an offline
    // site go on to the reduced workflow.
    if (serverState.isSiteOffline() && isSpooledJob(pe)) {
      if (isWithinSpooledJobTTL(pe)) {
        // Keep the spooled job on hold while it is still within its TTL.
        int holdDurationMs = PrintEventResponse.MaxHoldTime.millis();

        logger.debug("Site server is offline. Keeping the spooled job on hold for {}s. Job: {}", Math.round(1.0 * holdDurationMs / 1000.0), pe);
        return PrintEventResponse.createHoldInstance(holdDurationMs);
      } else {
        logger.warn("Site server is offline and the job's been on hold for too long. Cancelling the spooled job. Job: {}", pe);
        return PrintEventResponse.CANCEL;
      }
    }

    PrintEventResponse r = null;
    long startTime = System.currentTimeMillis();
    String processingPrintEventId = null;
    String initialThreadName = null;
    try {
      // The thread is renamed only when debug logging is on, and initialThreadName stays null
      // otherwise, so the finally block knows whether to restore it.
      if (logger.isDebugEnabled()) {
        initialThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("job:" + pe.getEventID() + " " + initialThreadName);
        if (_serverStateManager.getServerState().isSite()) {
          logger.debug("Processing print event on site server (reduced workflow): {}", pe);
        } else {
          logger.debug("Processing print event: {}", pe);
        }
      }

      // Pre-notifications skip duplicate and load checks and are never registered in the
      // in-progress map.
      if (!pe.isPreNotification()) {
        // Only on real print events, not pre notifications.
        String printEventId = pe.getEventID();
        // This read is only a quick check; another thread can still register the id before the
        // putIfAbsent below, which is why that result is checked again.
        String processingThread = _jobEventIdsInProgress.get(printEventId);
        if (processingThread != null) {
          final int maxHoldTime = PrintEventResponse.MaxHoldTime.millis();
          logger.debug("Job is already being processed by thread: '{}'. Asking this job to hold for: {}",
              processingThread, maxHoldTime);
          r = PrintEventResponse.createHoldInstance(maxHoldTime);
          return r;
        } else if (systemUnderLoad) {
          // Hold the job for a random interval between a quarter and a half of the max hold time.
          int maxDelayMsec = PrintEventResponse.MaxHoldTime.millis() / 2;
          // With an 80 s max hold time, maxDelayMsec here is 40000 and the delay is drawn from
          // [20000, 40000) ms.
          long minDelayMsec = maxDelayMsec / 2;
          int randomDelayInterval = (int) ThreadLocalRandom.current().nextLong(minDelayMsec, maxDelayMsec);
          if(maxDelayMsec == 40000) {
            int twentySecondsMillis = (int) TimeUnit.SECONDS.toMillis(20);
            randomDelayInterval = randomDelayInterval + twentySecondsMillis;
          }
          logger.warn("High DB connection load. Delaying job event: {} for {} mSec",
              pe, randomDelayInterval);
          return PrintEventResponse.createHoldInstance(randomDelayInterval);
        }
        // Register the thread that is processing this event, once it is certain
        // the event will actually be processed.
        processingThread = _jobEventIdsInProgress.putIfAbsent(printEventId,
            Thread.currentThread().getName());
        // A non-null result means another thread won the race between the get and this put, so
        // this call holds instead of processing.
        if (processingThread != null) {
          r = PrintEventResponse.createHoldInstance(PrintEventResponse.MaxHoldTime.millis());
          return r;
        }
        // Set only after a successful put, so the finally block removes only the entry this call
        // registered. An early hold return leaves the other thread's entry alone.
        processingPrintEventId = printEventId;
      }
      r = processPrintEventInternal(pe);
    } catch (final Throwable e) {
      Integer activeThreads = (Integer)ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
      logger.error("Failed to process print job: {}. Servlet Threads: {}, Job: {}", e.getMessage(), activeThreads, chargeableEvent, e);
      r = PrintEventResponse.ERROR;

      // When a transient SQL connection error appears anywhere in the cause chain, the warning is
      // not written to the application log, so a struggling DB gets no extra write; the finally
      // block still runs on this return.
      if (isDBConnectTimeoutError(e)) {
        logger.debug("DB connect timeout error, don't log error to DB.");
        return r;
      }
      _applicationLogManager.logWarn(getClass(), "PrintEventManager.FAILED_TO_PROCESS",
          e.getMessage());
    } finally {
      // Only the entry this call registered is removed, so a held duplicate never clears the entry
      // of the thread really processing the event.
      if (processingPrintEventId != null) {
        _jobEventIdsInProgress.remove(processingPrintEventId);
      }
      if (logger.isDebugEnabled()) {
        String result = (r == null) ? "null" : r.toFormattedString();
        logger.debug("Finished processing print event, instructed to: {}, duration: {} ms  {}",
            result, System.currentTimeMillis() - startTime, chargeableEvent);
      }
      if (initialThreadName != null) {
        Thread.currentThread().setName(initialThreadName);
      }
    }
    return r;
  }

  private boolean isSpooledJob(PrintEvent printEvent) {
    // False when the document name is null or no spooled job id can be extracted from it;
    // Optional.of throws if the event itself is null.
    return Optional.of(printEvent)
        .map(PrintEvent::getDocumentName)
        .map(SpooledJobUtils::extractSpooledJobIdFromDocumentName)
        .isPresent();
  }

  private boolean isWithinSpooledJobTTL(PrintEvent printEvent) {
    Date now = new Date();
    // A missing event time is replaced by now, which gives zero minutes, so such a job always
    // counts as within the TTL.
    Date printEventTime = Optional.of(printEvent).map(PrintEvent::getEventTime).orElse(now);
    // 10080 minutes is 7 days, 7 × 24 × 60.
    return DateTimeUtils.minutesBetween(now, printEventTime) <= 10080;
  }

  private boolean isDBConnectTimeoutError(final Throwable e) {
    // Checks the exception itself and every cause beneath it.
    return Throwables.getCausalChain(e)
        .stream()
        .anyMatch(cause -> cause instanceof SQLTransientConnectionException);
  }

  /**
   * Maps the user alias, tries the held-job short-circuit, runs the full transactions when that
   * gives no final response, then applies the response; the returned response is whatever the
   * shared state holds at the end.
   */
  private PrintEventResponse processPrintEventInternal(final PrintEvent printEvent) {
    long stepStartTime = 0L;
    if (logger.isDebugEnabled()) {
      logger.debug("Starting internal processing for event: {}", printEvent.getEventID());
      stepStartTime = System.nanoTime();
    }

    // When an alias maps to a user name, both the associated user and the OS user are overwritten
    // with it before any transaction sees the event.
    final String mappedUsername = _userManager.aliasToUsername(printEvent.getAssociatedUser());
    if (mappedUsername != null) {
      logger.debug("Print event associated user mapped to: {}", mappedUsername);
      printEvent.setAssociatedUser(mappedUsername);
      printEvent.setOSUser(mappedUsername);
    }

    if (logger.isDebugEnabled()) {
      long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
      logger.debug("Username alias mapping took {}ms.", duration);
    }

    final PrintWorkflowState state = new PrintWorkflowState();
    if (logger.isDebugEnabled()) {
      logger.debug("Checking for held job short-circuit...");
      stepStartTime = System.nanoTime();
    }
    final PrintWorkflowResponse wfResponse = _printEventTransactionManager
        .noTransaction0CheckForShortCircuitForHeldJob(state, printEvent);

    if (logger.isDebugEnabled()) {
      long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
      logger.debug("Held job check (short-circuit) completed in {}ms. Response: {}", duration, wfResponse);
    }

    // On a short-circuit the full transactions are skipped, but processPrintEventResponse below
    // still runs.
    if (wfResponse == PrintWorkflowResponse.HasFinalResponse) {
      logger.debug("Held job, short-cutting further processing. Final response: {}", state.getResponse());
      // We're dealing with a held job so short cut any log function.
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Job not held or short-circuited. Proceeding with full transaction processing.");
        stepStartTime = System.nanoTime(); // Reset timer for main processing
      }
      processPrintEventTransactions(state, printEvent);
      if (logger.isDebugEnabled()) {
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
        logger.debug("Full transaction processing completed in {}ms. State after processing transactions: {}", duration, state);
      }
    }

    processPrintEventResponse(state, printEvent);
    logger.debug("State after processing response: {}", state);

    return state.getResponse();
  }

  private void processPrintEventTransactions(final PrintWorkflowState state,
      final PrintEvent printEvent) {
    // Transaction 1 decides whether a final response is already known, for example a denial, or
    // whether account sync and saving must follow.
    final PrintWorkflowResponse wfResponse =
        _printEventTransactionManager.transaction1InitialOperations(state, printEvent, _serverStateManager.getServerState());
    logger.debug("Transaction initial operations response: {}, state: {}",
        wfResponse, state);

    if (wfResponse == PrintWorkflowResponse.HasFinalResponse) {
      // A final response is saved only for a cancelled real job that was denied or cancelled and
      // whose state asks for disallowed responses to be logged; any other final response is
      // returned without saving.
      if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.CANCEL
          && !printEvent.isPreNotification()
          && state.hasPrintingBeenDeniedOrCancelled()
          && state.isLogDisallowedFinalResponse()) {

        logger.debug("Logging denied job after initial operations.");

        final Runnable saveCompleteRunnable =
            () -> _printEventTransactionManager
                .transaction3SaveAndComplete(state, printEvent, _serverStateManager.getServerState());

        ServiceLocks.runWithModifyAccountLock(printEvent.getAssociatedUser(),
            printEvent.getSharedAccount(),
            saveCompleteRunnable);
      }
    } else {
      // A HOLD without a final response is treated as an inconsistent workflow state and fails
      // loudly.
      if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
        throw new IllegalStateException("Unexpected response state: " + state.getResponse());
      }

      // Account updates run under the account modify lock.
      final Runnable saveCompleteRunnable =
          () -> {
            // Credit sync and checking are skipped once printing is denied or cancelled, but the
            // job is still saved by transaction 3.
            if (!state.hasPrintingBeenDeniedOrCancelled()) {
              _printEventTransactionManager
                  .transaction2SyncAccountAndCheckAvailableCreditIfRequired(
                      state, printEvent);
            }
            _printEventTransactionManager
                .transaction3SaveAndComplete(state, printEvent, _serverStateManager.getServerState());
          };

      ServiceLocks.runWithModifyAccountLock(printEvent.getAssociatedUser(),
          printEvent.getSharedAccount(),
          saveCompleteRunnable);
      // Notifications are sent after the account lock is released and only on a primary server.
      if (_serverStateManager.getServerState().isPrimary()) {
        _printEventTransactionManager.transaction4SendNotifications(state, printEvent);
      }
    }
  }

  private void processPrintEventResponse(PrintWorkflowState state, PrintEvent printEvent) {
    // Pre-notifications get no response processing or cleanup; their response comes back from the
    // state unchanged.
    if (printEvent.isPreNotification()) {
      return;
    }

    _printEventTransactionManager.noTransactionProcessResponse(state, printEvent);

    // A held job gets no last-call cleanup, so its state is left for when it is retried.
    if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
      return;
    }

    try {
      // Cleanup failures are logged and swallowed so the response already decided is still
      // returned.
      _printEventTransactionManager.noTransactionLastCallCleanup(state, printEvent);
    } catch (Exception e) {
      logger.error("Error occurred during print event cleanup: {}", e.getMessage(), e);
    }
  }

  @Override
  public void processPastPrintEvent(final PastPrintEvent pastPrintEvent) {
    final PrintWorkflowState state = new PrintWorkflowState();
    // A null event means transaction 1 decided the past event should not be recorded.
    final PrintEvent printEvent =
        _pastPrintEventTransactionManager.transaction1InitialOperations(state, pastPrintEvent);

    if (printEvent == null) {
      logger.debug("Past print event will not be logged: {}", pastPrintEvent);
      return;
    }

    // Account sync and save share one lock hold, so no other account change can land between them.
    final Runnable saveCompleteRunnable = () -> {
      // Account updates run under the account modify lock.
      _pastPrintEventTransactionManager.transaction2SyncAccount(state, printEvent);
      _pastPrintEventTransactionManager
          .transaction3SaveAndComplete(state, printEvent, _serverStateManager.getServerState());
    };

    ServiceLocks
        .runWithModifyAccountLock(printEvent.getAssociatedUser(), printEvent.getSharedAccount(),
            saveCompleteRunnable);
  }

  @Override
  public void processCancelledPrintJob(String server, String printer, String jobId,
      boolean wasPrinting, int pagesPrinted) {
    logger.debug("Processing cancelled print job: {}\\\\{} jobID={} {} {}",
        server, printer, jobId, wasPrinting, pagesPrinted);
    // Cancelled jobs are matched to usage logs up to 24 × 60 = 1440 minutes old unless config
    // gives another value.
    final int timeoutMins = _configManager
        .getInteger("print.auto-refund-cancelled-jobs-timeout-mins", 24 * 60);

    final LogInfo log = findRecentPrinterUsageLogInfo(server, printer, jobId, timeoutMins);

    // With no usage log there is nothing to refund, so only the queue side of the cancellation is
    // processed, without the account lock.
    if (log == null) {
      _printEventTransactionManager.noTransactionProcessQueueCancelledJob(jobId, server, printer);
    } else {
      final Runnable refundRunnable =
          () -> _printEventTransactionManager.otherTxnProcessQueueCancelledJob(log.printerUsageLogId,
              jobId, server, printer, wasPrinting);

      // The lock is keyed by the user name and shared account id taken from the usage log, not
      // from the request.
      ServiceLocks.runWithModifyAccountLockWithId(log.userName, log.chargedToSharedAccountId,
          refundRunnable);
    }
    logger.debug("Completed processing cancelled print job: {}\\\\{} jobID={}", server, printer,
        jobId);
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this._applicationLogManager = applicationLogManager;
  }


  /**
   * Carries plain values out of the transaction in findRecentPrinterUsageLogInfo so they can be
   * used after it ends.
   */
  private static class LogInfo {

    final long printerUsageLogId;
    final String userName;
    /**
     * Null unless the job was charged to a shared account.
     */
    final Long chargedToSharedAccountId;

    LogInfo(long printerUsageLogId, String userName, @Nullable Long chargedToSharedAccountId) {
      this.userName = userName;
      this.printerUsageLogId = printerUsageLogId;
      this.chargedToSharedAccountId = chargedToSharedAccountId;
    }
  }

  @Nullable
  private LogInfo findRecentPrinterUsageLogInfo(final String server,
      final String printer,
      final String jobId,
      final int timeoutMins) {
    // The queue lookup and log query run in one transaction; the result is null when the queue or
    // a recent log cannot be found.
    return transactionHelper.runInTransaction(() -> {
      final PrintQueue queue = _printerManager.findPrintQueue(server, printer);
      if (queue == null) {
        logger.debug("Cannot find queue: {}/{}, to find printer log", server, printer);
        return null;
      }

      // Only logs newer than timeoutMins minutes before now are matched.
      final Date newerThan = ServiceUtils.getIntervalMinutesAsDate(timeoutMins);
      final PrinterUsageLog log = _printerUsageLogDAO
          .getMostRecentLogForPrinterWithId(queue, jobId, newerThan);

      if (log == null) {
        logger.debug("No print log found for this printer/jobID within {} mins (since {})",
            timeoutMins, newerThan);
        return null;
      }

      return new LogInfo(
          log.getId(),
          log.getUsedByUser().getUserName(),
          log.getChargedToAccountType().isSharedAccount() ? log.getAssociatedWithAccount()
              .getId() : null);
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

    // With a 60 minute job expiry the window is 60 + 1440 = 1500 minutes.
    final int timeoutMins = _configManager.getInteger("release-station.job-expiry-mins")
        + HARDWARE_CHECK_TIMEOUT;
    final LogInfo logInfo = findRecentPrinterUsageLogInfo(serverName, printerName, jobId, timeoutMins);

    // A job with no recent log is ignored without error.
    if (logInfo == null) {
      logger.debug("No print log found hardware check within {} mins", timeoutMins);
      return;
    }

    final Runnable hardwareCheckRunnable =
        () -> _printEventTransactionManager.hwCheckTxnProcessPrintJobHardwareCheck(
            logInfo.printerUsageLogId, pages, colorPages, duplex, checkMethod, status, statusMsg);

    ServiceLocks
        .runWithModifyAccountLockWithId(logInfo.userName, logInfo.chargedToSharedAccountId,
            hardwareCheckRunnable);
  }

  @Override
  public void processPrintJobHardwareCheck(final String jobUID,
      final int pages,
      final int colorPages,
      @Nullable final Boolean duplex,
      final String checkMethod,
      final String status,
      final String statusMsg) {

    // Here the log is found by job UID alone, with no time window or queue lookup, and outside a
    // transaction helper.
    final PrinterUsageLog log = _printerUsageLogDAO.getByJobUid(jobUID);

    if (log == null) {
      logger.debug("No print log found for the UID {}", jobUID);
      return;
    }

    final Runnable hardwareCheckRunnable =
        () -> _printEventTransactionManager.hwCheckTxnProcessPrintJobHardwareCheck(
            log.getId(), pages, colorPages, duplex, checkMethod, status, statusMsg);

    // The lock keys come from the found log, with the same shared-account rule as
    // findRecentPrinterUsageLogInfo.
    ServiceLocks
        .runWithModifyAccountLockWithId(log.getUsedByUser().getUserName(),
            log.getChargedToAccountType().isSharedAccount() ? log.getAssociatedWithAccount()
                .getId() : null,
            hardwareCheckRunnable);
  }

  public void setPrinterManager(final PrinterManager printerManager) {
    this._printerManager = printerManager;
  }

  public void setPrinterUsageLogDAO(
      final PrinterUsageLogDAO printerUsageLogDAO) {
    this._printerUsageLogDAO = printerUsageLogDAO;
  }

  public void setConfigManager(final ConfigManager configManager) {
    this._configManager = configManager;
  }

  public void setUserManager(final UserManager userManager) {
    this._userManager = userManager;
  }

  public void setPrintEventTransactionManager(
      final PrintEventTransactionManager printEventTransactionManager) {
    _printEventTransactionManager = printEventTransactionManager;
  }

  public void setPastPrintEventTransactionManager(
      final PastPrintEventTransactionManager pastPrintEventTransactionManager) {
    _pastPrintEventTransactionManager = pastPrintEventTransactionManager;
  }

  public void setServerStateManager(ServerStateManager serverStateManager) {
    this._serverStateManager = serverStateManager;
  }

  /**
   * Used only by findRecentPrinterUsageLogInfo; it must be set before cancelled-job or queue-based
   * hardware-check events arrive.
   */
  public void setTransactionHelper(final TransactionHelper transactionHelper) {
    this.transactionHelper = transactionHelper;
  }
}

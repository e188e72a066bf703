package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.HardwareCheck;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.PrintActionOnFailureEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.PrintReconnectChargeEnum;
import biz.brarorex.pcng.domain.PrintReconnectLogUserEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.event.RedirectData;
import biz.brarorex.pcng.domain.printer.HardwareCheckAdjustMode;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobStatus;
import biz.brarorex.pcng.domain.util.SpooledJobUtils;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.domain.util.WebPrintUtils;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.scripting.ScriptPropertiesService;
import biz.brarorex.pcng.scripting.ScriptTimeoutError;
import biz.brarorex.pcng.scripting.StandardRhinoContextFactory;
import biz.brarorex.pcng.scripting.print.PrintHookPoints;
import biz.brarorex.pcng.scripting.print.PrintScriptActions;
import biz.brarorex.pcng.scripting.print.PrintScriptCompiler;
import biz.brarorex.pcng.scripting.print.PrintScriptContinuation;
import biz.brarorex.pcng.scripting.print.PrintScriptInputs;
import biz.brarorex.pcng.scripting.print.ScriptJobState;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.HeldJobManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintWorkflowResponse;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterStateCache;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.WatermarkManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.service.directPrinting.DelegatingPrintQueueLinker;
import biz.brarorex.pcng.service.ironbark.IronbarkIntegration;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.feature.PaperCutFeatures;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Implementation of {@link PrintEventOperationsManager}.
 * <p>
 * Uses {@link RecentPrintEvents} to keep track of recently seen event IDs.
 */
public class PrintEventOperationsManagerImpl implements PrintEventOperationsManager,
  ApplicationContextAware, ApplicationEventPublisherAware
{
  private static final Logger logger = LoggerFactory.getLogger(PrintEventOperationsManagerImpl.class);
  private static final String STATE_NAME = "script-state";
  /**
   * Window in which a full CUPS event makes a later pre-notification with the same event ID count
   * as a duplicate. The same value is the cleanup age for the tracker.
   */
  private static final int REMEMBER_PRINT_EVENTS_TTL_MILLISECONDS = 180_000;
  private static final String TEXT_LOG_NAME = "printlog_yyyy_mm_dd.log";

  private AccountManager accountManager;
  private ArchiveManager archiveManager;
  private AuthenticationPrintEventManager authenticationPrintEventManager;
  private ClientManager clientManager;
  private ConfigManager configManager;
  private CostCalculator costCalculator;
  private CreditSourceManager creditSourceManager;
  private CreditUtilities creditUtilities;
  private JobRedirectionManager jobRedirectionManager;
  private NotificationManager notificationManager;
  private PrinterManager printerManager;
  private PrinterUsageLogDAO printerUsageLogDAO;
  private RecentActivityLogManager recentActivityLogManager;
  private HeldJobManager heldJobManager;
  private SpooledJobManager spooledJobManager;
  private UserAccountConfigManager userAccountConfigManager;
  private UserCoordinator userCoordinator;
  private UserManager userManager;
  private UserPrintEventManager userPrintEventManager;
  private WatermarkManager watermarkManager;
  private WebPrintManager webPrintManager;
  private DelegatingPrintQueueLinker delegatingPrintQueueLinker;
  private PrintStatisticsUpdater printStatisticsUpdater;
  private PrintEventFilterRunner printEventFilterRunner;
  private ApplicationLogManager applicationLogManager;
  private ApplicationContext applicationContext;
  private ApplicationEventPublisher applicationEventPublisher;
  @Nullable
  private JobEventManager jobEventManager;
  private IronbarkIntegration ironbarkIntegration;

  private PrintScriptCompiler scriptCompiler;
  private ScriptPropertiesService propertiesService;
  private DataExportEventHandler dataExportEventHandler;
  /** Concurrent helper to track recently completed CUPS print events. */
  private final RecentPrintEvents recentCUPSPrintEvents =
    new RecentPrintEvents(REMEMBER_PRINT_EVENTS_TTL_MILLISECONDS);
  /** Maximum run time for standard scripting actions e.g. before-account-select */
  private volatile long maxScriptRunTimeMillis = 5000;
  /** Rhino context factory that stops scripts running longer than the maximum run time. */
  private final StandardRhinoContextFactory rhinoScriptFactory = new StandardRhinoContextFactory((cx, instructionCount) -> {
    // The limit is read on every callback, so a change made by runPrintHooks applies to scripts
    // that are already running. A script can run past the limit by the work done between two
    // callbacks.
    long elapsed = System.currentTimeMillis() - cx.getStartTime();
    if (elapsed >= maxScriptRunTimeMillis) {
      throw new ScriptTimeoutError("Script timed out after " + elapsed + "ms. Max run time: " +
        maxScriptRunTimeMillis + "ms.");
    }
  }, 10_000);
  /** Cache of scripting state for pending jobs, expiring entries not accessed for 10 minutes. */
  private final ConcurrentMap<String, ScriptJobState> printEventScriptState = CacheBuilder.newBuilder()
    .expireAfterAccess(10, TimeUnit.MINUTES)
    .<String, ScriptJobState>build()
    .asMap();
  private PrinterStateCache printerStateCache;
  /** Track subsequent double counting warnings, to just log the first event, then suppress future messages. */
  private final Set<Long> hwCheckDoubleCountWarned = Collections.synchronizedSet(new HashSet<>());
  private TextBasedPrintJobLog textLog;

  @PostConstruct
  public void init() {
    execInit();
  }

  private void execInit() {
    var textLogFile = new File(ServerConfig.getInstance().getServerLogsDir(), "print-logs/" + TEXT_LOG_NAME);
    var textLogFilePath = textLogFile.getAbsolutePath();
    try {
      // A failure is only logged, so startup continues even if the text log cannot be written.
      Files.createDirectories(textLogFile.getParentFile().toPath());
    } catch (IOException e) {
      logger.warn("Unable to create required directories for text log file. Path: {}", textLogFilePath, e);
    }
    // A setting of 0 or below is raised to 1 day of archives.
    var archiveDays = Math.max(1, configManager.getInteger("logging.print-log.archive-days"));
    textLog = new TextBasedPrintJobLog(textLogFilePath, archiveDays);
    configManager.addConfigUpdateObserver("print.paper-size-tolerance-percent", (cm, key) -> {
      var tolerance = cm.getDouble("print.paper-size-tolerance-percent", 0.0);
      PaperSizeEnum.setTolerancePercent(tolerance);
    }, true);
  }

  @Override
  public String getStateName() {
    return STATE_NAME;
  }

  @Override
  public void saveState(ObjectOutputStream ostream) throws IOException {
    // Only the values are written. restoreState rebuilds the keys from each state's event ID, and
    // restored entries start a fresh 10-minute access window.
    ostream.writeObject(printEventScriptState.values().toArray(new ScriptJobState[0]));
  }

  @Override
  public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
    var temp = (ScriptJobState[]) istream.readObject();
    logger.debug("Restored {} {} items", temp.length, STATE_NAME);
    // A restored state replaces any entry already held for the same event ID.
    for (var sjs : temp) {
      printEventScriptState.put(sjs.getEventID(), sjs);
    }
  }

  @Nullable
  private WebPrintJobData getWebPrintJobData(final PrintEvent printEvent) {
    if (WebPrintUtils.isWebPrintDocumentName(printEvent.getDocumentName())) {
      logger.debug("Identified Web Print job, lookup web print job data.");
      var webPrintUID = WebPrintUtils.extractWebPrintUIDFromDocumentName(printEvent.getDocumentName());
      logger.debug("Extracted web print UID: {}", webPrintUID);
      var jobData = webPrintManager.getJobStatus(webPrintUID);
      // A missing record makes the caller treat the job as an ordinary print job, not a Web Print
      // job.
      if (jobData == null) {
        logger.error("Print job appears to be a Web Print job, but no data found for UID '{}'. {}", webPrintUID,
          printEvent);
      }
      return jobData;
    }
    return null;
  }


  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse populateWebPrintDataIfRequired(final PrintWorkflowState state, PrintEvent printEvent) {
    var jobData = getWebPrintJobData(printEvent);
    if (jobData == null) {
      return PrintWorkflowResponse.Continue;
    }
    logger.debug("Populating Web Print data. Before: {}", printEvent);
    // A processed UID is never populated again. This is what stops a finished Web Print job being
    // charged a second time under the same document name.
    if (jobData.isProcessed()) {
      // A CUPS pre-notification for a job whose full event was already seen is expected, so don't report it
      if (!(isCupsOrNotSpecifiedSpooler(printEvent) && printEvent.isPreNotification()
        && wasFullEventSeen(printEvent))) {
        logger.error(
          "Print job appears to be a Web Print job, but this UID is marked as printed: {}. {}",
          jobData.getWebPrintUID(), printEvent);
      }
      return PrintWorkflowResponse.Continue;
    }
    printEvent.setWebPrintUID(jobData.getWebPrintUID());
    // An errored render cancels the job before the Web Print data is marked Processing or applied
    // to the event.
    if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.Errored) {
      logger.error("Web Print job was marked as errored during rendering, e.g. due to timeout. Cancel job.");
      state.setResponse(PrintEventResponse.CANCEL);
      return PrintWorkflowResponse.HasFinalResponse;
    }
    jobData.updateStatus(WebPrintJobData.WebPrintJobStatus.Processing);
    printEvent.setProtocol(PrintJobProtocol.WEB_PRINT);
    printEvent.setDocumentName(jobData.getDocumentName());
    var accountToCharge = accountManager.getAccountById(jobData.getChargedAccountId());
    var associatedAccount = accountManager.getAccountById(jobData.getAssociatedAccountId());
    printEvent.setAssociatedUser(jobData.getAssociatedUserName());
    // A personal associated account means a personal charge. A shared associated account with a
    // personal charge account gives a shared association charged to personal. Otherwise the charge
    // account is charged as shared.
    if (associatedAccount.isAnyUserPersonalAccount()) {
      printEvent.chargeToPersonal();
    } else if (accountToCharge.isAnyUserPersonalAccount()) {
      printEvent.associateWithSharedChargeToPersonal(associatedAccount);
    } else {
      printEvent.chargeToSharedAccount(accountToCharge);
    }
    var invOpt = accountToCharge.getInvoicing();
    // Invoicing is on for ALWAYS_INVOICE and USER_CHOICE_ON and off for every other option.
    printEvent.setInvoice(invOpt == AccountInvoiceOption.ALWAYS_INVOICE
      || invOpt == AccountInvoiceOption.USER_CHOICE_ON);
    printEvent.setClientMachine(jobData.getClientMachine());
    printEvent.setClientIP(jobData.getClientIP());
    // Associates the Web Print job data with this print event, also for pre-notifications
    jobData.setEventId(printEvent.getEventID());
    jobData.setServerName(printEvent.getServerName());
    jobData.setPrinterName(printEvent.getPrinterName());
    // Pre-notifications do not overwrite the page count on the Web Print record.
    if (!printEvent.isPreNotification()) {
      jobData.setTotalPages(printEvent.getTotalPages());
    }
    logger.debug("Associated Web Print job data. After: {}", printEvent);
    return PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse noTransactionPopulateSpooledJobDataIfRequired(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    var spooledJobId = SpooledJobUtils.extractSpooledJobIdFromDocumentName(printEvent.getDocumentName());
    if (spooledJobId == null) {
      return PrintWorkflowResponse.Continue;
    }
    logger.debug("Identified spooled job from document name, looking up details. Before: {} [spooledJobId={}]",
      printEvent, spooledJobId);
    // Populate the print event fields from the spooled job
    var spooledJob = spooledJobManager.getJob(spooledJobId);
    // A document name that points to a deleted spooled job cancels the job instead of printing it
    // without an owner.
    if (spooledJob == null) {
      logger.warn("[Spooler] Spooled job no longer exists. Cancel job. [spooledJobId={}]", spooledJobId);
      state.setResponse(PrintEventResponse.CANCEL);
      return PrintWorkflowResponse.HasFinalResponse;
    }
    if (spooledJob.getUsername().isEmpty()) {
      logger.warn("[Spooler] Unable to process spooled job as it has no associated user. Cancel job. " +
        "[spooledJobId={}]", spooledJobId);
      state.setResponse(PrintEventResponse.CANCEL);
      return PrintWorkflowResponse.HasFinalResponse;
    }
    // Protocol, ID, title and user all come from the spooled job, replacing what the spooler
    // reported.
    printEvent.setProtocol(spooledJob.getOrigin().getProtocol());
    printEvent.setSpooledJobId(spooledJob.getId());
    printEvent.setDocumentName(spooledJob.getTitle());
    // We have already established that the username is not empty, but the API doesn't know about this
    // constraint, so we get() anyway:
    printEvent.setAssociatedUser(spooledJob.getUsername().get());
    // Client details are not known for spooled jobs
    printEvent.setClientIP("");
    printEvent.setClientMachine("");
    // Only a job still rendering needs its status moved on to RENDERED
    if (spooledJob.getStatus() == SpooledJobStatus.RENDERING) {
      // Jobs already past RENDERING keep their status, so a repeated event does not move a job
      // backwards.
      spooledJobManager.updateJobStatus(spooledJobId, SpooledJobStatus.RENDERED);
    }
    logger.debug("Finished populating spooled job details. After: {}", printEvent);
    return PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse checkJobValidity(final PrintWorkflowState state, final PrintEvent printEvent) {
    if (logger.isDebugEnabled() && printEvent.isPreNotification()) {
      logger.debug("Received pre-notification for print event: {}", printEvent);
    }
    if (!isJobValid(printEvent)) {
      applicationLogManager.logWarn(
        getClass(),
        "PrintEventManager.INVALID_PRINT_JOB",
        printEvent.toString());
      // An invalid job is let through with PRINT as the final response. The warning goes to the
      // application log with the event details.
      state.setResponse(PrintEventResponse.PRINT);
      return PrintWorkflowResponse.HasFinalResponse;
    }
    // Only CUPS, or a blank spooler type, takes part in duplicate pre-notification tracking.
    if (isCupsOrNotSpecifiedSpooler(printEvent)) {
      if (printEvent.isPreNotification()) {
        if (wasFullEventSeen(printEvent)) {
          logger.debug("Ignoring duplicate pre-notification as we've seen this job id ({}) recently.",
            printEvent.getEventID());
          state.setResponse(PrintEventResponse.PRINT);
          return PrintWorkflowResponse.HasFinalResponse;
        }
      } else {
        // Only full events are recorded. A pre-notification with the same ID arriving within the
        // window is then answered with PRINT without further processing.
        recentCUPSPrintEvents.storeEvent(printEvent.getEventID());
      }
    }
    return PrintWorkflowResponse.Continue;
  }

  private boolean isJobValid(final PrintEvent printEvent) {
    var valid = false;
    // Only the first failing check is logged. For example, a job with both a negative page count
    // and no user logs only the page count.
    if (printEvent.getTotalPages() < 0) {
      logger.warn("Job has negative page count: {} Details: {}",
        printEvent.getTotalPages(), printEvent);
    } else if (StringUtils.isBlank(printEvent.getAssociatedUser())) {
      logger.warn("Job has missing username. Details: {}", printEvent);
    } else if (StringUtils.isBlank(printEvent.getServerName())) {
      logger.warn("Job has missing server name. Details: {}", printEvent);
    } else if (StringUtils.isBlank(printEvent.getPrinterName())) {
      logger.warn("Job has missing printer name. Details: {}", printEvent);
    } else {
      valid = true;
    }
    return valid;
  }

  private boolean isCupsOrNotSpecifiedSpooler(PrintEvent printEvent) {
    return StringUtils.isBlank(printEvent.getSpoolerType()) || "CUPS".equals(printEvent.getSpoolerType());
  }

  private boolean wasFullEventSeen(PrintEvent printEvent) {
    return recentCUPSPrintEvents.hasSeenEventWithin(printEvent.getEventID(), REMEMBER_PRINT_EVENTS_TTL_MILLISECONDS);
  }

  /** {@inheritDoc} */
  @Override
  public void normalizeUserInformation(final PrintWorkflowState state, final PrintEvent printEvent) {
    // Normalise the associated user name and use it as the OS user as well
    printEvent.setAssociatedUser(userManager.normaliseNetworkUsername(printEvent.getAssociatedUser()));
    printEvent.setOSUser(printEvent.getAssociatedUser());
  }

  @Override
  public void pastPrintEventOverrideUserOnReplay(final PrintWorkflowState state, final PrintEvent printEvent) {
    if (!printEvent.isReplayedPrint()) {
      return;
    }
    var printer = state.fetchPrinter(printEvent, printerManager);
    var attrs = printer.getAttributes();
    if (printer.getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY
      && attrs.getEnum("fail.reconnect.log-user-mode", PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE) ==
      PrintReconnectLogUserEnum.USER_OVERRIDE)
    {
      var userName = StringUtils.trimToEmpty(attrs.getString("fail.reconnect.log-user-name").orElse(""));
      if (StringUtils.isNotBlank(userName)) {
        logger.debug("Replay overriding username: {}", userName);
        printEvent.setAssociatedUser(userName);
        printEvent.setOSUser(userName);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void handleReleaseStationCleanup(final PrintWorkflowState state, final PrintEvent printEvent) {
    if (printEvent.isPreNotification()) {
      heldJobManager.processPreNotification(printEvent);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void createPrinterIfRequired(final PrintWorkflowState state, final PrintEvent printEvent) {
    var printer = state.fetchPrinter(printEvent, printerManager);
    if (printer != null) {
      return;
    }
    // Create the printer using the secondary data source
    try {
      // The flag is removed in the finally block even if printer creation throws, so it never
      // stays set on this thread for later work.
      ThreadDetails.setValue("USE_SECONDARY_DATASOURCE", true);
      var result = ServiceUtils.createPrinterIfRequired(printerManager,
        printEvent.getServerName(), printEvent.getPrinterName(), "", printEvent.getServerRemoteAddress());
      var printerId = result.get0();
      var isNewPrinter = result.get1();
      // Only a printer created by this call is linked, and only for direct print events with the
      // feature active.
      if (isNewPrinter && printEvent.isDirectPrint() && PaperCutFeatures.DIRECT_PRINTING.isActive()) {
        delegatingPrintQueueLinker.link(printerManager.getPrinterById(printerId));
      }
      // Cache that this printer now exists
      state.cachePrinterInfo(printerId, printEvent.getServerName(), printEvent.getPrinterName());
    } finally {
      ThreadDetails.removeValue("USE_SECONDARY_DATASOURCE");
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean isExistingPrinter(final PrintWorkflowState state, final PrintEvent printEvent) {
    var p = state.fetchPrinter(printEvent, printerManager);
    return p != null;
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse handleAuthenticationPopup(final PrintWorkflowState state, final PrintEvent printEvent) {
    // Let the AuthenticationPrintEventManager handle the event
    return authenticationPrintEventManager.processPrintEvent(state, printEvent);
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse handleOfflineAuthentication(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    // Let the AuthenticationPrintEventManager handle the event
    return authenticationPrintEventManager.processOfflinePrintEvent(state, printEvent);
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse createUserIfRequired(final PrintWorkflowState state, final PrintEvent printEvent) {
    var user = state.fetchAssociatedUser(printEvent, userManager);
    if (user != null) {
      return PrintWorkflowResponse.Continue;
    }
    var userCreation = userCoordinator.createUserIfRequired(printEvent.getAssociatedUser());
    // When no user exists afterwards, the result is final. Either the job prints with PRINT, or it
    // is cancelled.
    if (!userCreation.isUserExists()) {
      if (userCreation.isAllowUsage()) {
        state.setResponse(PrintEventResponse.PRINT);
      } else {
        // The warning is written for full events only, so a job's pre-notification and full event
        // do not log it twice.
        if (!printEvent.isPreNotification()) {
          applicationLogManager.logWarn(
            PrintEventOperationsManager.class,
            "PrintWorkflowManager.user-creation-setting-denies-job",
            printEvent.getAssociatedUser(),
            printEvent.getJobSourceName());
        }
        state.setResponse(PrintEventResponse.CANCEL);
      }
      return PrintWorkflowResponse.HasFinalResponse;
    }
    return PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public void normalizeColorInfoAndCalculateJobCost(final PrintWorkflowState state, final PrintEvent printEvent,
    final @Nullable Printer calcCostsWithPrinter)
  {
    normalizeColorInfoAndCalculateJobCost(state, costCalculator, printEvent, calcCostsWithPrinter);
  }

  /**
   * Applies the color info on the event, and then calculates the job cost.
   *
   * @param state              The current print workflow state.
   * @param costCalculator     The cost calculator to use.
   * @param printEvent         The event that holds the print information.
   * @param calcCostsWithPrinter If not null, forces the use of this printer to calculate costs. Otherwise, the printer
   *                           that the user has printed to is used.
   */
  private void normalizeColorInfoAndCalculateJobCost(final PrintWorkflowState state,
    final CostCalculator costCalculator, final PrintEvent printEvent, final @Nullable Printer calcCostsWithPrinter)
  {
    var printer = state.fetchPrinter(printEvent, printerManager);
    if (printer == null) {
      logger.debug("Printer '{}/{}' does not exist, skip normalisation",
        printEvent.getServerName(), printEvent.getPrinterName());
      return;
    }
    // The override printer is used only for cost. The colour mode below still comes from the job's
    // own printer.
    Printer costPrinter = calcCostsWithPrinter;
    if (costPrinter != null) {
      logger.debug("Calculating costs with override printer: {}", costPrinter);
    } else {
      costPrinter = printer;
    }
    PrinterColorDetectionMode colorMode;
    // Here we check the number of total color pages based on the printer mode
    if (printer.isExternalDevice()) {
      // External devices always use page level color detection
      colorMode = PrinterColorDetectionMode.COLOR_PAGE_LEVEL;
    } else {
      colorMode = printer.getColorDetectionMode();
    }
    // Reset on every run because this method runs again after conversions and redirects. A stale
    // estimate flag must not carry over.
    printEvent.setColorPagesEstimated(false);
    if (colorMode == PrinterColorDetectionMode.GRAYSCALE) {
      // If the printer is configured to be grayscale all pages are grayscale
      printEvent.setTotalColorPages(0);
      printEvent.setGrayScale(true);
    } else if (colorMode == PrinterColorDetectionMode.COLOR_PAGE_LEVEL &&
      printEvent.getTotalColorPages() >= 0)
    {
      // Page level detection with a known color page count: derive the grayscale setting from it
      printEvent.setGrayScale(printEvent.getTotalColorPages() == 0);
    } else {
      // Reached for modes other than grayscale, and for page-level detection with an unknown
      // colour count (negative). Example: 10 pages not marked grayscale become 10 estimated colour
      // pages.
      if (printEvent.isGrayScale()) {
        // The whole document is grayscale, so don't charge for any color pages
        printEvent.setTotalColorPages(0);
      } else {
        // At least one page is color, but the color pages are not counted. Estimate the worst case - all color pages:
        printEvent.setTotalColorPages(printEvent.getTotalPages());
        printEvent.setColorPagesEstimated(true);
      }
    }
    // Never count more color pages than total pages
    if (printEvent.getTotalColorPages() > printEvent.getTotalPages()) {
      // Example: 12 colour pages reported on a 10-page job become 10.
      printEvent.setTotalColorPages(printEvent.getTotalPages());
    }
    if (!printEvent.isPreNotification()) {
      // Pre-notifications never get a cost, so later cost adjustments on them work from whatever
      // cost the event already holds.
      printEvent.setCost(costCalculator.calculateCost(costPrinter, printEvent));
      // Keep the Web Print job cost up to date
      if (printEvent.isWebPrintJob()) {
        var webPrintJobData = webPrintManager.getJobStatus(printEvent.getWebPrintUID());
        if (webPrintJobData != null) {
          webPrintJobData.setCost(printEvent.getCost());
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse handleAccountSelectionPopup(final PrintWorkflowState state, final PrintEvent printEvent)
  {
    // An existing hold or cancel is left in place. Continue is returned, not HasFinalResponse, so
    // the workflow carries on with that response.
    if (state.getResponse().getPrintEventAction().isHoldOrCancel()) {
      return PrintWorkflowResponse.Continue;
    }
    // Assure that external accounts are synced
    creditSourceManager.syncUserWithExtAccount(userManager, printEvent.getAssociatedUser(), null);
    var eventResponse = userPrintEventManager.processPrintEvent(state, printEvent);
    state.setResponse(eventResponse);
    return eventResponse.getPrintEventAction().isHoldOrCancel() ? PrintWorkflowResponse.HasFinalResponse :
      PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse handleOfflineAccountSelection(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    if (state.getResponse().getPrintEventAction().isHoldOrCancel()) {
      return PrintWorkflowResponse.Continue;
    }
    var eventResponse = userPrintEventManager.processOfflinePrintEvent(state, printEvent);
    state.setResponse(eventResponse);
    return eventResponse.getPrintEventAction().isHoldOrCancel() ? PrintWorkflowResponse.HasFinalResponse :
      PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse checkForShortCircuitForHeldJob(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    // Timings are taken only with debug logging on. Otherwise the start times stay 0 and are never
    // read.
    long overallStartTime = 0;
    if (logger.isDebugEnabled()) { // Using debug for this performance trace
      logger.debug("checkForShortCircuitForHeldJob: Starting for event {}", printEvent.getEventID());
      overallStartTime = System.nanoTime();
    }
    long stepStartTime = 0;
    if (logger.isDebugEnabled()) {
      stepStartTime = System.nanoTime();
    }
    // Update the web print job's last action time
    var webPrintJobData = getWebPrintJobData(printEvent);
    if (webPrintJobData != null) {
      webPrintJobData.updateLastActionTime();
    }
    if (logger.isDebugEnabled()) {
      long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
      logger.debug("checkForShortCircuitForHeldJob: getWebPrintJobData took {}ms.", duration);
      stepStartTime = System.nanoTime();
    }

    // Forced transaction processing skips all three held-job checks. The Web Print action time and
    // the script-state access above and below still happen. The checks run in order
    // (authentication, account selection, release station) and the first HOLD is returned.
    if (!state.isForcePrintEventTransactionProcessing()) // Skip unless actually needed
    {
      var eventResponse = authenticationPrintEventManager.checkForShortCircuitForHeldJob(printEvent);
      if(logger.isDebugEnabled()) {
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
        logger.debug("checkForShortCircuitForHeldJob: authenticationPrintEventManager.checkForShortCircuitForHeldJob took {}ms. Response: {}", duration, eventResponse.getPrintEventAction());
        stepStartTime = System.nanoTime();
      }
      if (eventResponse.getPrintEventAction() == PrintEventActionEnum.HOLD) {
        state.setResponse(eventResponse);
        return PrintWorkflowResponse.HasFinalResponse;
      }
    }

    // Access the script state so its cache entry does not expire while the job is held
    printEventScriptState.get(printEvent.getEventID());
    if(logger.isDebugEnabled()) {
      long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
      logger.debug("checkForShortCircuitForHeldJob: printEventScriptState.get took {}ms.", duration);
      stepStartTime = System.nanoTime();
    }
    if (!state.isForcePrintEventTransactionProcessing()) // Skip unless actually needed
    {
      var eventResponse = userPrintEventManager.checkForShortCircuitForHeldJob(state, printEvent);
      if(logger.isDebugEnabled()) {
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
        logger.debug("checkForShortCircuitForHeldJob: userPrintEventManager.checkForShortCircuitForHeldJob took {}ms. Response: {}", duration, eventResponse.getPrintEventAction());
        stepStartTime = System.nanoTime();
      }
      if (eventResponse.getPrintEventAction() == PrintEventActionEnum.HOLD) {
        state.setResponse(eventResponse);
        return PrintWorkflowResponse.HasFinalResponse;
      }
    }

    // Release station hold check
    if (!state.isForcePrintEventTransactionProcessing()) // Skip unless actually needed
    {
      var eventResponse = heldJobManager.checkForShortCircuitForHeldJob(state, printEvent);
      if(logger.isDebugEnabled()) {
        long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStartTime);
        logger.debug("checkForShortCircuitForHeldJob: heldJobManager.checkForShortCircuitForHeldJob took {}ms. Response: {}", duration, eventResponse.getPrintEventAction());
      }
      if (eventResponse.getPrintEventAction() == PrintEventActionEnum.HOLD) {
        state.setResponse(eventResponse);
        return PrintWorkflowResponse.HasFinalResponse;
      }
    }
    if(logger.isDebugEnabled()) {
      long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - overallStartTime);
      logger.debug("checkForShortCircuitForHeldJob: Finished in {}ms. Final response: Continue", duration);
    }
    return PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse handleReleaseStationStage1(final PrintWorkflowState state, final PrintEvent printEvent) {
    if (state.getResponse().getPrintEventAction().isHoldOrCancel()) {
      return PrintWorkflowResponse.Continue;
    }
    var eventResponse = heldJobManager.processPrintEventStage1(printEvent, state);
    state.setResponse(eventResponse);
    return eventResponse.getPrintEventAction().isHoldOrCancel() ? PrintWorkflowResponse.HasFinalResponse :
      PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public void setupDefaultAccountAssociations(final PrintWorkflowState state, final PrintEvent printEvent) {
    if (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL) {
      // defaulted to personal, so the print event is marked as invoice
      printEvent.setInvoice(true);
    }
    // set alternate personal account priority if present
    var sws = state.getScriptWorkflowState();
    if (sws != null) {
      var prio = sws.getActionPersonalAccountPriority();
      if (prio != null && !prio.isEmpty()) {
        logger.debug("Script setting alternate personal account priority");
        printEvent.setPersonalAccountPriority(prio);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void applyCostAdjustments(final PrintWorkflowState state, final PrintEvent printEvent) {
    // Adjustments apply in order and multiply: popup charge rate, then user rate, then
    // shared-account rate. Example: a cost of 2.00 with a user rate of 50 and an account rate of
    // 80 gives 2.00 × 0.5 × 0.8 = 0.80. Each step clamps a negative result to 0.
    var rates = printEvent.getChargeRates();
    if (rates != null && !rates.isEmpty()) {
      var adjustedCost = ChargeRate.adjustCost(printEvent.getCost(), rates,
        printEvent.getTotalPages(), printEvent.getCopies());
      if (adjustedCost < 0) {
        logger.error("Adjusted cost is less than zero!: {}", adjustedCost);
        adjustedCost = 0;
      }
      logger.debug("Applying popup selected charge rate: {}", rates);
      printEvent.setCost(adjustedCost);
    }
    // Check to see if the user has anything set for charge/cost rate
    var user = state.fetchAssociatedUser(printEvent, userManager);
    var userAttr = user.getAttributes();
    // do not apply if override-printer-level-settings is false, even if
    // apply-printer-cost-adjustment-rate is true.
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
      userAttr.getBoolean("apply-printer-cost-adjustment-rate", false))
    {
      // The user has a charge rate configured, so apply it
      var rate = userAttr.getDouble("printer-cost-adjustment-rate-percent", 100.0);
      // Example: a rate of 150 turns 2.00 into 3.00. The default of 100 leaves the cost unchanged.
      var adjustedCost = printEvent.getCost() * (rate / 100.0);
      if (adjustedCost < 0) {
        logger.error("Adjusted cost is less than zero!: {}", adjustedCost);
        adjustedCost = 0;
      }
      logger.debug("Applying user level charge rate to print job. Cost before: {}, Cost after: {}",
        printEvent.getCost(), adjustedCost);
      printEvent.setCost(adjustedCost);
    }
    // Account charge rate, if set
    if (printEvent.getSharedAccount() != null) {
      // The account rate is a percentage, like the user rate. A rate of 100 leaves the cost
      // unchanged.
      var rate = printEvent.getSharedAccount().getCostOverrideRate();
      var adjustedCost = printEvent.getCost() * (rate / 100.0);
      if (adjustedCost < 0) {
        logger.error("Adjusted cost is less than zero!: {}", adjustedCost);
        adjustedCost = 0;
      }
      logger.debug("Applying shared account level charge rate to print job. Cost before: {}, Cost after: {}",
        printEvent.getCost(), adjustedCost);
      printEvent.setCost(adjustedCost);
    }
    // Keeps the Web Print record's cost equal to the adjusted cost, not only the calculated cost.
    if (printEvent.isWebPrintJob()) {
      var webPrintJobData = webPrintManager.getJobStatus(printEvent.getWebPrintUID());
      if (webPrintJobData != null) {
        webPrintJobData.setCost(printEvent.getCost());
      }
    }
  }


  /**
   * {@inheritDoc}
   * <p>
   * The parameter calcCostsWithPrinter supports printer redirection: if not null, it is used instead of the job's
   * printer when building the usage log for the external cost calculation.
   */
  @Override
  public void applyCostAdjustmentsExternal(final PrintWorkflowState state, final PrintEvent printEvent,
    final @Nullable Printer calcCostsWithPrinter)
  {
    // if the user has not yet picked the account to charge in the popup we cannot
    // get the account information needed for this to work
    if (printEvent.isAccountAssigned()) {
      // With external accounts off, the cost is left exactly as the internal adjustments set it.
      if (!creditSourceManager.isExternalAccountsEnabled()) {
        return;
      }
      var user = state.fetchAssociatedUser(printEvent, userManager);
      var accountToCharge = printEvent.getLegacyAccountToCharge(user);
      var associatedAccount = printEvent.getLegacyAssociatedAccount(user);
      var printer = calcCostsWithPrinter != null ?
        calcCostsWithPrinter :
        state.fetchPrinter(printEvent, printerManager);
      var printQueue = findPrintQueue(printer, printEvent);
      var printerUsageLog = new PrinterUsageLog(printer, printQueue, user, printEvent, accountToCharge, associatedAccount, null);
      final double cost = creditSourceManager.calculateAdjustedUsageChargeUsingExternalAccount(printerUsageLog);
      printEvent.setCost(cost);
    } else {
      logger.debug("Print event has not yet been assigned an account. Skipping external cost adjustments");
    }
  }

  /**
   * Apply script conversions and filter restrictions to this print job
   *
   * @param state      The current workflow state
   * @param printEvent The print event containing the print job information
   */
  @Override
  public void applyConversionFilters(final PrintWorkflowState state, final PrintEvent printEvent) {
    // Don't do this if printing has been denied
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      return;
    }

    // Flag to track if job changed. If job changed and script didn't force cost, we'll recalculate
    // the cost against the new job details.
    boolean changesApplied = false;
    double scriptCost = -1; // stays negative unless the script sets a cost
    // Check script flags first
    if (state.getScriptWorkflowState() != null) {
      if (state.getScriptWorkflowState().isConvertToDuplex()) {
        printEvent.convertToDuplex();
        changesApplied = true;
      }

      if (state.getScriptWorkflowState().isConvertToGrayscale()) {
        boolean forcedConvertToGrayScale = printerManager.isForcedToGrayscale(printEvent.getServerName(),
          printEvent.getPrinterName());
        printEvent.convertToGrayscale(forcedConvertToGrayScale);
        changesApplied = true;
      }

      var changeCopies = state.getScriptWorkflowState().getChangeCopies();
      if (changeCopies != null) {
        printEvent.convertToNumberOfCopies(changeCopies);
        changesApplied = true;
      }
      // Read even when no conversion was requested. Any non-negative value then blocks the
      // recalculation below.
      scriptCost = state.getScriptWorkflowState().getActionNewCost();
    }

    // Get the user associated with this print event
    var user = state.fetchAssociatedUser(printEvent, userManager);
    if (user == null) {
      logger.debug("User '{}' does not exist, skip filters", printEvent.getAssociatedUser());
      return;
    }

    // Check filter override users
    var userAttr = user.getAttributes();
    // Both user attributes must be true to skip filters. The script conversions above are already
    // applied to the event either way.
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
      userAttr.getBoolean("dont-apply-printer-filter-rules", false))
    {
      // The user is configured to not have filters applied
      logger.debug("Skipping filter conversions due to user level override");
    } else {
      // No override? Go and grab the printer to see which filters need to be applied
      var printer = state.fetchPrinter(printEvent, printerManager);
      if (printer == null) {
        logger.debug("Printer '{}/{}' does not exist, skip filters", printEvent.getServerName(),
          printEvent.getPrinterName());
        return;
      }

      if (printEventFilterRunner.runConversionFilters(printEvent, printer, user)) {
        changesApplied = true;
      }
    }

    if (changesApplied) {
      // Recalculate cost of the event, unless the script has forced a new cost.
      if (scriptCost >= 0) {
        // A cost set by the script is kept, even though the job's pages or copies changed.
        logger.debug("Script cost has been set to {}, don't recalculate after conversion.", scriptCost);
      } else {
        normalizeColorInfoAndCalculateJobCost(state, printEvent, null);
      }
    }
  }

  /**
   * Validate the job does not violate restrictions placed on the printer
   *
   * @param state      The current workflow state
   * @param printEvent The print event containing the print job information
   */
  @Override
  public void applyNonCostRelatedFilters(final PrintWorkflowState state, final PrintEvent printEvent) {
    // Don't do this if printing has been denied
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      return;
    }

    // Get the printer details
    var printer = state.fetchPrinter(printEvent, printerManager);
    if (printer == null) {
      logger.debug("Printer '{}/{}' does not exist, skip filters", printEvent.getServerName(),
        printEvent.getPrinterName());
      return;
    }

    // Deny if the printer is disabled
    if (printer.isCurrentlyDisabled()) {
      // This check runs before the script bypass below, so a script cannot print to a disabled
      // printer.
      state.setDeniedReason(PrintDeniedReasonEnum.PRINTER_DISABLED);
      state.setResponse(PrintEventResponse.CANCEL);
      return;
    }

    // Has the script disabled filters?
    if (state.getScriptWorkflowState() != null && state.getScriptWorkflowState().isActionBypassPrintFilters()) {
      logger.debug("Script disabling print filters.");
      return;
    }

    // Get the user associated with this print event
    var user = state.fetchAssociatedUser(printEvent, userManager);
    if (user == null) {
      logger.debug("User '{}' does not exist, skip filters", printEvent.getAssociatedUser());
      return;
    }

    // Check filter override users
    var userAttr = user.getAttributes();
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
      userAttr.getBoolean("dont-apply-printer-filter-rules", false))
    {
      // The user is configured to not have filters applied
      logger.debug("Skipping filter restrictions due to user level override");
      return;
    }

    // No override, so run the printer's filters
    printEventFilterRunner.runNonCostRelatedFilters(printEvent, printer, user)
      .ifPresent(filterResult -> {
        if (!filterResult.isAllowed()) {
          state.setDeniedReason(filterResult.getDeniedReason());
          state.setResponse(PrintEventResponse.CANCEL);
        }
      });
  }

  @Override
  public PrintWorkflowResponse handleReleaseStationStage2(final PrintWorkflowState state, final PrintEvent printEvent) {
    if (!state.hasPrintingBeenDeniedOrCancelled()) {
      var printer = state.fetchPrinter(printEvent, printerManager);
      // Throws IllegalStateException when the queue cannot be found, instead of continuing without
      // a printer.
      Preconditions.checkState(printer != null, "Unable to find print queue for print event: %s", printEvent);
      var eventResponse = heldJobManager.processPrintEventStage2(printer, printEvent, state);
      state.setResponse(eventResponse);
      if (eventResponse.getPrintEventAction().isHoldOrCancel()) {
        return PrintWorkflowResponse.HasFinalResponse;
      }
      if (eventResponse.getPrintEventAction() == PrintEventActionEnum.REDIRECT) {
        performRedirectTasks(state, printEvent, eventResponse);
      }
    }
    return PrintWorkflowResponse.Continue;
  }

  private void performRedirectTasks(final PrintWorkflowState state, final PrintEvent printEvent,
    final PrintEventResponse eventReponse)
  {
    var originalPrinter = state.fetchOriginalPrinter(printEvent, printerManager);
    var override = originalPrinter.getAttributes().getBoolean("redirect.target-overrides-settings", false);
    // The single redirect.target-overrides-settings attribute on the original queue controls both
    // the cost override and the filter override.
    performRedirectTasks(state, printEvent, eventReponse, override, override);
  }

  /**
   * Given the selected redirect data, initiate redirection, recalculating the cost and reapplying filters against the
   * redirected queue as required.
   *
   * @param state                The current workflow state
   * @param printEvent           The print event containing the print job information
   * @param eventResponse        The redirect response
   * @param enableCostOverride   If true, use the settings from the target queue, rather than the source queue.
   * @param enableFilterOverride If true, redirect-targets override source queue filter settings.
   */
  private void performRedirectTasks(final PrintWorkflowState state, final PrintEvent printEvent,
    final PrintEventResponse eventResponse, boolean enableCostOverride, boolean enableFilterOverride)
  {
    var recalculate = false;
    @Nullable
    Printer calcCostsPrinter = null;
    if (eventResponse.getPrintEventAction() != PrintEventActionEnum.REDIRECT) {
      throw new IllegalArgumentException("PrintEventResponse not a REDIRECT");
    }
    if (eventResponse.getRedirectData() == null) {
      throw new IllegalArgumentException("PrintEventResponse REDIRECT has null redirect data");
    }
    logger.debug("Instructed to redirect print event.");
    var redirectData = eventResponse.getRedirectData()
      .redirectDataWithMergedOverrides(enableCostOverride, enableFilterOverride);
    printEvent.setRedirectData(redirectData);
    // Force print to black and white if the new destination is a black and white printer
    if (!printEvent.isGrayScale()) {
      var targetPrinter = state.fetchPrinter(printEvent, printerManager);
      if (targetPrinter != null && targetPrinter.getColorDetectionMode() == PrinterColorDetectionMode.GRAYSCALE) {
        logger.debug("Destination printer is grayscale, force job to grayscale.");
        printEvent.setTotalColorPages(0);
        printEvent.setGrayScale(true);
        printEvent.setColorPagesEstimated(false);
        recalculate = true;
        // Without the cost override, the job is repriced in grayscale at the original queue's
        // rates.
        if (!redirectData.getTargetOverrideCost()) {
          // Not applying target overrides, so calculate the cost with the original queue's settings
          calcCostsPrinter = state.fetchOriginalPrinter(printEvent, printerManager);
          logger.debug("Reapplying job cost in grayscale, based on original queue target");
        }
      }
    }
    logger.debug("New target print event: {}", printEvent);
    // Repricing always runs in this order: normalise and calculate, internal adjustments, then
    // external adjustments. Each step builds on the cost left by the one before.
    if (recalculate || redirectData.getTargetOverrideCost()) {
      if (calcCostsPrinter == null) {
        logger.debug("Reapplying job cost based on new target queue");
      }
      normalizeColorInfoAndCalculateJobCost(state, printEvent, calcCostsPrinter);
      applyCostAdjustments(state, printEvent);
      applyCostAdjustmentsExternal(state, printEvent, calcCostsPrinter);
    }
    if (redirectData.getTargetOverrideFilters()) {
      logger.debug("Reapplying filters based on new target queue");
      applyNonCostRelatedFilters(state, printEvent);
    }
  }

  @Override
  public PrintWorkflowResponse performLoadBalancingIfRequired(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      return PrintWorkflowResponse.Continue;
    }
    var printer = state.fetchPrinter(printEvent, printerManager);
    if (!printer.isVirtual()) {
      return PrintWorkflowResponse.Continue; // a no-op if not a virtual printer.
    }
    var response = jobRedirectionManager.chooseBestPrinter(printEvent, null);
    if (response.getTarget() == null) {
      // An invalid configuration ends the workflow with a cancel. If all queues are disabled, the
      // job is cancelled with a denied reason but the workflow continues, so later steps log the
      // denial.
      switch (response.getErrorReason()) {
        case InvalidConfiguration:
          state.setResponse(PrintEventResponse.CANCEL);
          applicationLogManager.logError(getClass(), "PrintEventOperationsManager.invalid-load-balance-configuration",
            printer.getDisplayName(), printEvent.getAssociatedUser());
          return PrintWorkflowResponse.HasFinalResponse;
        case AllDisabled:
          logger.debug("All compatible queues are disabled");
          // virtual printer is disabled
          state.setDeniedReason(PrintDeniedReasonEnum.PRINTER_DISABLED);
          state.setResponse(PrintEventResponse.CANCEL);
          return PrintWorkflowResponse.Continue;
        default:
          throw new ApplicationException(
            "Unexpected response from chooseBestPrinter call: " + response.getErrorReason());
      }
    }
    var target = response.getTarget();
    var redirectUID = jobRedirectionManager.generateRedirectUID(printEvent.getJobID(), target.getServerName(),
      target.getPrinterName());
    Optional<URI> printUrl = target.getPrintUrl();
    final RedirectData redirectData;
    // Only serverless events whose target has a print URL are sent straight to the printer. All
    // others go to the target's OS queue.
    if (printEvent.isServerlessMode() && printUrl.isPresent()) {
      redirectData = RedirectData.toPrinter(target.getServerNameUnnormalised(), target.getPrinterNameUnnormalised(),
        printUrl.get());
    } else {
      redirectData = RedirectData.toOsQueue(target.getServerNameUnnormalised(), target.getPrinterNameUnnormalised());
    }
    var eventResponse = PrintEventResponse.createRedirectInstance(redirectData, redirectUID);
    state.setResponse(eventResponse);
    performRedirectTasks(state, printEvent, eventResponse);
    return PrintWorkflowResponse.Continue;
  }

  /** {@inheritDoc} */
  @Override
  public void checkIfAccountCanBeUsed(final PrintWorkflowState state, final PrintEvent printEvent) {
    var user = state.fetchAssociatedUser(printEvent, userManager);
    if (user == null) {
      logger.debug("User '{}' does not exist, skip check", printEvent.getAssociatedUser());
      return;
    }
    // Each check runs only if nothing has denied the job yet, so the first denied reason is the
    // one recorded.
    if (!state.hasPrintingBeenDeniedOrCancelled() && user.isPrintingCurrentlyDisabled()) {
      state.setDeniedReason(PrintDeniedReasonEnum.USER_PRINTING_DISABLED);
    }
    if (!printEvent.isAccountAssigned()) {
      logger.debug("PrintEvent {} has not been assigned an account. Skip checking if account can be used",
        printEvent.getEventID());
      return;
    }
    if (!state.hasPrintingBeenDeniedOrCancelled() && printEvent.getSharedAccount() != null &&
      printEvent.getSharedAccount().isCurrentlyDisabled())
    {
      state.setDeniedReason(PrintDeniedReasonEnum.ACCOUNT_NOT_PERMITTED);
    }
    if (!state.hasPrintingBeenDeniedOrCancelled() && creditSourceManager.isExternalAccountsEnabled()) {
      var accountToCharge = printEvent.getLegacyAccountToCharge(user);
      var associatedAccount = printEvent.getLegacyAssociatedAccount(user);
      var printer = state.fetchPrinter(printEvent, printerManager);
      var originalQueue = findPrintQueue(printer, printEvent);
      var printerUsageLog = new PrinterUsageLog(printer, originalQueue, user, printEvent, accountToCharge, associatedAccount, null);
      if (!creditSourceManager.isAllowedToUseAccountsForUsageUsingExternalAccount(printerUsageLog)) {
        state.setDeniedReason(PrintDeniedReasonEnum.ACCOUNT_NOT_PERMITTED);
      }
    }
    // The CANCEL response is set once, here, for whichever reason was recorded above.
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      logger.debug("Denied reason is: {} {}", state.getDeniedReason(),
        printEvent.isPreNotification() ? "(pre-notification)" : "");
      state.setResponse(PrintEventResponse.CANCEL);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void syncAccountAndCheckAvailableCreditIfRequired(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      return;
    }
    if (!printEvent.isAccountAssigned()) {
      logger.debug("PrintEvent {} has not yet been assigned an account. Skipping sync account and credit check",
        printEvent.getEventID());
      return;
    }
    // If we have already taken the credit/transactions, don't go through this process again!
    if (printEvent.getUsageTransactionIds() != null) {
      // Existing usage transactions mean the job is already charged. saveAndComplete links them to
      // the log instead of charging again.
      return;
    }
    var user = state.fetchAssociatedUser(printEvent, userManager);
    if (user == null) {
      logger.debug("User '{}' does not exist, skip credit check", printEvent.getAssociatedUser());
      return;
    }
    var accountsToCharge = determineAccountsToCharge(printEvent, user);
    // Sync with external
    creditSourceManager.syncExternalUserAccountBalanceFromAccounts(accountsToCharge, null);
    // Do credit check (including topup)
    var usageDetails = CreditSourceManagerImpl.constructUsageDetailsForTopup(printEvent);
    // The top-up runs before the credit check, so a top-up can cover the job's cost.
    creditSourceManager.performAccountTopupIfRequired(printEvent.getAssociatedUser(), accountsToCharge,
      printEvent.getCost(), usageDetails);
    // No credit check for jobs that are already completed
    if (!printEvent.isAlreadyCompleted() && !accountManager.allowBalanceAdjustment(accountsToCharge,
      -printEvent.getCost()))
    {
      // Checks whether the accounts may go down by the job cost. Example: a cost of 1.50 is tested
      // as an adjustment of -1.50.
      state.setDeniedReason(PrintDeniedReasonEnum.NO_CREDIT);
      state.setResponse(PrintEventResponse.CANCEL);
    }
  }

  /**
   * Update user properties to persist properties created from calls to <code>setUserProperty()</code> in the script
   * engine.
   *
   * @param state the current print workflow state.
   * @param printEvent the print event containing the print job information.
   */
  private void saveScriptProperties(final PrintWorkflowState state, final PrintEvent printEvent) {
    final var scriptState = state.getScriptWorkflowState();
    if (scriptState == null) {
      return; // No custom scripts, so no properties to save.
    }
    final var user = state.fetchAssociatedUser(printEvent, userManager);
    final var printer = state.fetchOriginalPrinter(printEvent, printerManager);
    // Anything but CANCEL counts as printed, including HOLD and REDIRECT.
    final var isPrinted = state.getResponse().getPrintEventAction() != PrintEventActionEnum.CANCEL;
    logger.debug("Saving script user properties. Printed: {}", isPrinted);
    propertiesService.saveScriptProperties(scriptState, user, printer, isPrinted);
  }

  /** {@inheritDoc} */
  @Override
  public void saveAndComplete(final PrintWorkflowState state, final PrintEvent printEvent,
    final ServerStateEnum serverState)
  {
    var watermarked = false;
    var conversionsApplied = false;
    appLogJobStatusIfInError(printEvent);
    var user = state.fetchAssociatedUser(printEvent, userManager);
    var accountsToCharge = determineAccountsToCharge(printEvent, user);
    var associatedSharedAccount = printEvent.getSharedAccount() == null ? null : accountManager.getAccountById(
      printEvent.getSharedAccount().getId());
    // Without a shared account, the user's built-in account is the associated account.
    var associatedAccount = associatedSharedAccount != null ? associatedSharedAccount :
      user.getBuiltInUserAccount();
    // A personal charge logs the built-in account even when the charge is spread over several
    // personal accounts.
    var logAccountToCharge = printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL ?
      user.getBuiltInUserAccount() : associatedSharedAccount;
    // Log the print usage
    var printer = state.fetchPrinter(printEvent, printerManager);
    var originalQueue = findPrintQueue(printer, printEvent);
    var origPrinter = printEvent.isRedirected() ? state.fetchOriginalPrinter(printEvent, printerManager) : printer;
    var printLog = new PrinterUsageLog(printer, originalQueue, user, printEvent, logAccountToCharge,
      associatedAccount, printEvent.isRedirected() ? origPrinter : null);
    // Update the recent account
    userManager.saveRecentAccount(user, associatedAccount);

    if (!state.hasPrintingBeenDeniedOrCancelled()) {
      printLog.setProducedPaper(printEvent.getPrintJobType().isProducesPaper());
      printLog.setUsageAllowed(true);
    } else {
      printLog.setProducedPaper(false);
      printLog.setDeniedReason(state.getDeniedReason());
      printLog.setRefundStatus(RefundStatusEnum.NOT_CHARGED);
      // A cancellation is logged as allowed and cancelled. A denial is logged as not allowed.
      // Neither is charged.
      if (state.getDeniedReason().isCancellationType()) {
        // Explicitly cancelled and recorded for log purposes: Denied=false,Cancelled=true
        printLog.setUsageAllowed(true);
        printLog.setCancelled(true);
      } else {
        // Denied: Denied=true,Cancelled=false
        printLog.setUsageAllowed(false);
      }
      // If print jobs have been denied, and release station is enabled,
      // we create held print jobs that contain the denied print details
      var mode = printer.getReleaseStationMode();
      // With a release station, denied jobs are also kept as held jobs that show the denied
      // details.
      if (mode != ReleaseMode.DISABLED) {
        heldJobManager.createAndAddDeniedPrintEvent(printer, printEvent, state.getDeniedReason());
      }
    }

    var watermarkOverrideText = (String) null;
    if (state.getScriptWorkflowState() != null) {
      var ss = state.getScriptWorkflowState();
      // save script-added comment to the usage log
      if (StringUtils.isNotBlank(ss.getActionAddComment())) {
        // The script comment is appended after any existing comment, separated by a space.
        printLog.setComment(StringUtils.trimToEmpty(printLog.getComment()) + " " +
          StringUtils.trimToEmpty(ss.getActionAddComment()));
      }
      watermarkOverrideText = ss.getActionSetWatermarkText();
    }
    // apply watermark, duplex, grayscale and copies configuration
    if (printEvent.getPrintJobType() == PrintJobType.PRINT &&
      !state.hasPrintingBeenDeniedOrCancelled() &&
      !printEvent.isAlreadyCompleted())
    {
      logger.debug("Check for watermark, and forced attributes");
      var generateRedirectUID = false;
      var watermarkDetails = watermarkManager.getWatermarkDetails(state, printEvent,
        watermarkOverrideText);
      if (watermarkDetails.get0() != null) {
        logger.debug("Apply watermark");
        state.setResponse(PrintEventResponse.applyWatermarkParams(state.getResponse(), watermarkDetails.get0()));
        generateRedirectUID = true;
        watermarked = true;
      }
      if (watermarkDetails.get1() != null) {
        printLog.setSignature(watermarkDetails.get1());
      }
      if (printEvent.isConvertingToDuplex()) {
        logger.debug("Apply duplex conversion");
        state.setResponse(PrintEventResponse.applyConvertToDuplexParam(state.getResponse()));
        generateRedirectUID = true;
        conversionsApplied = true;
      }
      if (printEvent.isConvertingToGrayscale()) {
        logger.debug("Apply grayscale conversion");
        state.setResponse(PrintEventResponse.applyConvertToGrayscaleParam(state.getResponse()));
        generateRedirectUID = true;
        conversionsApplied = true;
      }
      if (printEvent.isChangingNumberOfCopies()) {
        logger.debug("Apply copy count conversion");
        state.setResponse(PrintEventResponse.applyChangeCopiesParam(state.getResponse(), printEvent.getCopies()));
        generateRedirectUID = true;
        conversionsApplied = true;
      }
      if (generateRedirectUID) {
        // An existing redirect already carries its own UID, which is kept.
        if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.REDIRECT) {
          logger.debug("Already redirecting, don't generate new UID");
        } else {
          var redirectUID = jobRedirectionManager.generateRedirectUID(printEvent.getJobID(),
            printEvent.getServerName(), printEvent.getPrinterName());
          state.setResponse(PrintEventResponse.applyRedirectUIDParam(state.getResponse(), redirectUID));
        }
      }
    }

    // Check configuration setting if we should store document name or not?
    if (!configManager.getBoolean("logging.print-log.store-document-name")) {
      // Only the stored log is affected. The event keeps its document name for the text log and
      // notifications below.
      printLog.setDocumentName("");
    }

    var archivePath = printEvent.getArchivePath();
    var jobUid = printEvent.getJobUid();
    final ArchiveManager.ArchiveInfo archiveInfo;
    var archiveStatus = archiveManager.shouldJobBeArchived(state, printEvent);
    // Archived jobs announce their metadata. Other jobs have any archive files deleted and their
    // archive path cleared, so no later step points to removed files.
    if (archiveStatus.isArchived()) {
      // Job is archived. Notify that the job's metadata is available.
      archiveManager.notifyPrintJobMetaDataAvailable(printEvent);
      archiveInfo = new ArchiveManager.ArchiveInfo(archiveStatus, archivePath);
    } else {
      // Job is not archived. Ensure all files are deleted
      if (StringUtils.isNotBlank(archivePath)) {
        logger.debug(
          "[Archiving] Job is marked as no-archive: {}, ensuring archive files are not present [jobUid={}]",
          archiveStatus,
          printEvent.getJobUid());
        archiveManager.deleteJob(archivePath, jobUid);
      }
      printEvent.setArchivePath(null);
      archiveInfo = new ArchiveManager.ArchiveInfo(archiveStatus, null);
    }
    printLog.setArchiveInfo(archiveInfo);
    // Save any properties the script has created
    saveScriptProperties(state, printEvent);

    // save the usage log
    if (serverState.isPrimary()) {
      // Only the primary server saves the log and links transactions to it.
      printerUsageLogDAO.save(printLog);
      // Transactions made earlier for this job become PRINT transactions tied to this log.
      // Charging below is skipped for them, which prevents a second charge.
      if (printEvent.getUsageTransactionIds() != null) {
        logger.debug("Associating existing usage transaction log {} with job {}",
          printEvent.getUsageTransactionIds(),
          printEvent.getEventID());
        for (var usageTransactionId : printEvent.getUsageTransactionIds()) {
          var atl = accountManager.getTransactionById(usageTransactionId);
          if (atl.isEmpty()) {
            logger.error(
              "Tried to associate existing usage transaction with usage log, but transaction did not exist. Transaction id: {}, print event: {}",
              usageTransactionId,
              printEvent);
          } else {
            var accountTransactionLog = atl.get();
            accountTransactionLog.setUsageLog(printLog);
            // Update Transaction type to be print
            accountTransactionLog.setTransactionType(AccountTransactionType.PRINT);
            // Updated transaction comment to be null
            accountTransactionLog.setComment(null);
          }
        }
      }
      // Is there an existing payment to link?
      if (printEvent.getPaymentTransactionId() != null) {
        // A payment transaction is only linked to the log. Its type and comment are not changed.
        logger.debug("Associating existing payment transaction log {} with job {}",
          printEvent.getPaymentTransactionId(),
          printEvent.getEventID());
        var atl = accountManager.getTransactionById(printEvent.getPaymentTransactionId());
        if (atl.isEmpty()) {
          logger.error(
            "Tried to associate existing payment transaction with usage log, but transaction did not exist. Transaction id: {}, print event: {}",
            printEvent.getPaymentTransactionId(),
            printEvent);
        } else {
          var accountTransactionLog = atl.get();
          accountTransactionLog.setUsageLog(printLog);
        }
      }
    }

    // If the print has been denied for some reason, record it with the appropriate message
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      // The balance shown in the denial notice is the unchanged balance, since nothing was
      // charged.
      state.setNotificationData(NotificationUtils.buildNotificationData(user, printer,
        accountManager.getTotalBalance(accountsToCharge), printEvent));
      if (printEvent.getPrintJobType() == PrintJobType.PRINT) {
        recentActivityLogManager.logInfo(
          Messages.getString(getClass(),
            "PrintEventOperationsManager.log-cancelled",
            printEvent.getAssociatedUser(),
            printer.getDisplayName(),
            printLog.getDeniedReason().getLocalizedName(null)),
          false);
      }
      // Denied and cancelled jobs go to the job event manager instead of being charged.
      getJobEventManager().recordDeniedOrCancelledJob(printLog);
    } else {
      // print job was successful.
      printEvent.setPrintedAt(new Date());
      // The balance is read before charging, so the low-balance check can see whether this job
      // crossed the threshold.
      var initialBalance = accountManager.getTotalBalance(accountsToCharge);
      // If we already have usage transaction logs, don't charge for usage
      if (printEvent.getUsageTransactionIds() == null) {
        // With existing usage transactions, no new charge is made, so the balance before and after
        // stay equal.
        getJobEventManager().chargeForUsage(accountsToCharge, printLog);
      }

      // Add it to the text file print logger
      textLog.logPrintEvent(printEvent, configManager);

      // Balance after charging
      var balanceAfter = accountManager.getTotalBalance(accountsToCharge);

      // Build the job-success notification message
      state.setNotificationData(NotificationUtils.buildNotificationData(user, printer, balanceAfter, printEvent));

      // Send a low balance notification for shared accounts, or for personal charges that include the user's
      // built-in account
      if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED ||
        (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL &&
          accountsToCharge.contains(user.getBuiltInUserAccount())))
      {
        //If the balance has dropped below the threshold, then we can send a low credit notification
        accountManager.sendLowBalanceNotificationIfRequired(initialBalance, balanceAfter, accountsToCharge, user,
          printEvent.getClientMachine(), printEvent.getClientIP(), state.getNotificationData());
      }
      // Statistics, user save and the toner event run on the primary only. The printer state cache
      // below is updated on every server.
      if (serverState.isPrimary()) {
        // Finally, update any ancillary statistics
        if (printLog.getJobType().isProducesPaper()) {
          printStatisticsUpdater.addPrintStatistics(
            Optional.ofNullable(printLog.getUsedByUser())
              .map(User::getUserName),
            Optional.ofNullable(printLog.getPrinter()).map(Printer::getId),
            Optional.ofNullable(printLog.getPrintQueue()).map(Printer::getId),
            Optional.ofNullable(printLog.getPrinterLanguage()),
            Optional.ofNullable(Strings.emptyToNull(printEvent.getServerRemoteAddress())),
            printLog.getTotalPages(),
            printLog.getTotalSheets(),
            printLog.getUsageCost(),
            1);
        } else {
          printStatisticsUpdater.addDeviceActivity(
            Optional.ofNullable(printLog.getUsedByUser())
              .map(User::getUserName),
            Optional.ofNullable(printLog.getPrinter()).map(Printer::getId),
            Optional.ofNullable(printLog.getPrintQueue()).map(Printer::getId));
        }
        userManager.saveUser(user);
        // update last toner update time
        applicationEventPublisher.publishEvent(Events.PrinterTonerUpdate.onPrinter(printer, false));
      }
      // A redirected job is recorded against both the target queue and the original queue.
      printerStateCache.recordPrintEvent(originalQueue, printEvent);
      if (printEvent.isRedirected()) {
        // this event was redirected, record one against the orig print queue as well
        printerStateCache.recordPrintEvent(new PrintQueue(origPrinter), printEvent);
      }
      // Add an 'INFO' event in the recent activity log
      if (printEvent.getPrintJobType() == PrintJobType.PRINT) {
        recentActivityLogManager.logInfo(
          Messages.getString(getClass(),
            "PrintEventOperationsManager.log-printed",
            printEvent.getAssociatedUser(),
            printer.getDisplayName(),
            String.valueOf(printEvent.getTotalPages())),
          false);
      }
    }
    // The final Web Print status is updated after the denied/cancelled state is known, whether or not the job
    // was denied.
    updateWebPrintStatus(printEvent, state);

    if (ironbarkIntegration.isEnabled()) {
      applicationEventPublisher.publishEvent(
        Events.IronbarkExporterPrintEvent.using(printLog, watermarked, conversionsApplied));
    }

    // Publish the usage log data export event, unless the job was redirected
    if (printLog.getOriginalPrinter() == null) {
      // neverThrow keeps an export failure from aborting job completion. Redirected jobs are not
      // exported here.
      DataExportEventHandler.neverThrow(() -> {
        logger.debug("Data export: called from PrintEventOperationsManagerImpl");
        applicationEventPublisher.publishEvent(DataExportEvents.PrinterUsageLogEvent.using(printLog));
      }, logger);
    }

    if (PrintEventActionEnum.PRINT.equals(state.getResponse().getPrintEventAction())) {
      // notify that the job was printed
      applicationEventPublisher.publishEvent(
        Events.PrintJobPrintedEvent.using(printEvent));
    }
    // Check if we need to anonymize the job
    if (serverState.isPrimary()) {
      // Anonymisation runs last, after every step that uses the log's user details.
      ServiceUtils.performJobAnonymizationIfRequired(configManager, userManager, userCoordinator, printLog);
    }
    logger.debug("save complete: {}", printLog);
  }

  /**
   * Log final Web Print jobdata status and message.
   *
   * @param printEvent the event object that is the source of the message
   * @param state the workflow state object containing the web print data
   */
  private void updateWebPrintStatus(PrintEvent printEvent, PrintWorkflowState state) {
    if (printEvent.isWebPrintJob()) {
      var jobData = webPrintManager.getJobStatus(printEvent.getWebPrintUID());
      if (jobData != null) {
        if (state.hasPrintingBeenDeniedOrCancelled()) {
          var msg = state.getDeniedReason().getLocalizedName(Locale.getDefault());
          var potentialStatus = state.getDeniedReason().isCancellationType() ?
            WebPrintJobData.WebPrintJobStatus.Cancelled :
            WebPrintJobData.WebPrintJobStatus.Denied;
          jobData.updateStatus(potentialStatus, Collections.singletonList(new WebPrintMessage(msg, true)));
        } else if (printEvent.isErrorStatus()) {
          jobData.updateStatus(WebPrintJobData.WebPrintJobStatus.Errored);
        } else {
          jobData.updateStatus(WebPrintJobData.WebPrintJobStatus.Queued);
        }
        // Marking the record processed makes any later event with the same UID skip Web Print
        // population.
        jobData.setProcessed(true);
      }
    }
  }

  private List<Account> determineAccountsToCharge(final PrintEvent printEvent, final User user) {
    List<Account> accountsToCharge = Lists.newArrayList();
    if (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL) {
      var prio = printEvent.getPersonalAccountPriority();
      if (prio != null && !prio.isEmpty()) {
        accountsToCharge.addAll(accountManager.getUserAccounts(user, prio));
      } else {
        accountsToCharge = accountManager.getUserAccounts(user);
      }
    } else {
      // The shared account is loaded again by ID, so the charge uses the current record, not the
      // copy held by the event.
      accountsToCharge.add(accountManager.getAccountById(printEvent.getSharedAccount().getId()));
    }
    return accountsToCharge;
  }

  /** {@inheritDoc} */
  @Override
  public void noTransactionLastCallCleanup(final PrintWorkflowState state, final PrintEvent printEvent) {
    // Pre-notifications and held jobs come back later, so their state must survive until the final
    // pass.
    if (printEvent.isPreNotification() || state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
      return;
    }

    logger.debug("Last call for this print job, perform cleanup.");
    if (StringUtils.isNotBlank(printEvent.getWebPrintUID())) {
      webPrintManager.removeFiles(printEvent.getWebPrintUID());
    }
    // Removes the script state, the popup and authentication state, and any held entry for this
    // event.
    noTransactionLastCallCleanup(printEvent.getEventID());
  }

  /** {@inheritDoc} */
  @Override
  public void noTransactionLastCallCleanup(final String eventID) {
    logger.debug("Last call for print job {}, perform cleanup.", eventID);
    cleanupPrintEventData(eventID);
    heldJobManager.removeHeldPrintEvent(eventID);
  }

  /** {@inheritDoc} */
  @Override
  public void noTransactionRemoveAllPrintEvents() {
    logger.debug("Removing all held print event state from this Site Server");
    authenticationPrintEventManager.removeAllPrintEvents();
    userPrintEventManager.removeAllPrintEvents();
    // The CUPS duplicate tracker is not cleared, so recent full events still suppress their
    // pre-notifications.
    printEventScriptState.clear();
    heldJobManager.removeAllHeldPrintEvents();
  }

  /** {@inheritDoc} */
  @Override
  public void noTransactionProcessResponse(final PrintWorkflowState state, final PrintEvent printEvent) {
    final var action = state.getResponse().getPrintEventAction();
    final var spooledJobId = printEvent.getSpooledJobId();
    // Update the spooled job status to match the response
    if (StringUtils.isNotBlank(spooledJobId)) {
      if (action == PrintEventActionEnum.HOLD) {
        spooledJobManager.updateJobStatus(spooledJobId, SpooledJobStatus.HELD);
      } else if (action == PrintEventActionEnum.CANCEL) {
        spooledJobManager.updateJobStatus(spooledJobId, SpooledJobStatus.CANCELED);
      } else {
        // Every action other than HOLD and CANCEL, redirects included, marks the spooled job
        // PRINTED.
        spooledJobManager.updateJobStatus(spooledJobId, SpooledJobStatus.PRINTED);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public PrintEventCost calculateCost(final PrintWorkflowState state, final CostCalculator costCalculator,
    final PrintEvent printEvent)
  {
    normalizeUserInformation(state, printEvent);
    normalizeColorInfoAndCalculateJobCost(state, costCalculator, printEvent, null);
    // Captured after normalisation and before any adjustment, so the caller receives both the base
    // cost and the adjusted cost.
    var costWithoutAdjustments = printEvent.getCost();
    // apply cost adjustments
    applyCostAdjustments(state, printEvent);
    applyCostAdjustmentsExternal(state, printEvent, null);
    var cost = printEvent.getCost();
    return new PrintEventCost(cost, costWithoutAdjustments);
  }

  private void cleanupPrintEventData(final String printEventID) {
    userPrintEventManager.removePrintEvent(printEventID);
    authenticationPrintEventManager.removePrintEvent(printEventID);
    printEventScriptState.remove(printEventID);
  }

  /** {@inheritDoc} */
  @Override
  public void processQueueCancelledJob(long printerUsageLogId, final String jobId, final String server,
    final String printer, final boolean wasPrinting)
  {
    logger.debug("Process queue cancelled job. Printer: {}/{}, JobID: {}, Was Printing: {}",
      server,
      printer,
      jobId,
      wasPrinting);
    // In-memory event state is cleaned up even if no usage log exists for the ID.
    noTransactionProcessQueueCancelledJob(jobId, server, printer);
    var log = printerUsageLogDAO.findById(printerUsageLogId);
    if (log == null) {
      return;
    }
    var queue = new PrintQueue(log.getPrintQueue());
    printerStateCache.removePrintEvent(queue, jobId);
    // Only process jobs that were allowed and not already cancelled
    if (log.isUsageAllowed() && !log.isCancelled()) {
      // Only allowed, not-yet-cancelled logs are processed, so repeated cancel notices change
      // nothing.
      logger.debug("Cancelling job");
      log.setCancelled(true);
      log.setDeniedReason(PrintDeniedReasonEnum.CANCELLED_FROM_OS_QUEUE);
      // Send a notification to inform the user that the job was cancelled
      var notifyUser = log.getUsedByUser();
      Map<String, Object> notificationData = Maps.newHashMap();
      notificationData.put("document", log.getDocumentName());
      notificationData.put("printer", log.getPrinter().getDisplayName());
      notificationManager.sendNotification(notifyUser,
        log.getClientMachine(),
        null,
        "cancel-job",
        notificationData);
      // A job that was already printing keeps its statistics and charge. Only jobs that had not
      // started are reversed.
      if (!wasPrinting) {
        // remove the job from stats since it wasn't really printed
        log.setProducedPaper(false);
        // Negated values undo the statistics added at save time. Example: 10 pages, 5 sheets and a
        // cost of 1.20 are added back as -10, -5, -1.20 and a job count of -1.
        printStatisticsUpdater.addPrintStatistics(
          Optional.ofNullable(log.getUsedByUser())
            .map(User::getUserName),
          Optional.of(queue)
            .map(PrintQueue::getParentPrinter)
            .map(Printer::getId),
          Optional.of(queue).map(PrintQueue::getId),
          Optional.empty(),
          Optional.empty(),
          -log.getTotalPages(),
          -log.getTotalSheets(),
          -log.getUsageCost(),
          -1);
        // The refund applies only to jobs with no refund yet, for the full usage cost.
        if (configManager.getBoolean("print.auto-refund-cancelled-jobs") && !log.getRefundStatus().isAnyAmountRefunded()) {
          var comment = "[" + Messages.getString(getClass(), "PrintEventManager.auto-refund") + "]";
          creditSourceManager.refundPrintUsage(log, log.getUsageCost(), comment, true);
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void noTransactionProcessQueueCancelledJob(final String jobId, final String server, final String printer) {
    var printEventID = PrintEvent.buildEventID(jobId, server, printer);
    // Cleanup now-cancelled print events
    cleanupPrintEventData(printEventID);
    heldJobManager.flagHeldPrintEventAsDeleted(printEventID);
  }

  /**
   * Check for any error conditions triggered by the provider and put information into the application
   * log to help the user.
   *
   * @param printEvent The print event that will be checked for any possible error messages
   */
  private void appLogJobStatusIfInError(final PrintEvent printEvent) {
    if (printEvent.isErrorStatus()) {
      logger.error("Provider had problem processing print event. Server: {} Printer: {} User: {} Status: {}",
        printEvent.getServerName(), printEvent.getPrinterName(),
        printEvent.getAssociatedUser(), printEvent.getStatusCode());
      switch (printEvent.getStatusCode()) {
        case -2:
          // Unknown printer language
          applicationLogManager.logWarn(
            getClass(),
            "PrintEventManager.print-event-unknown-lang",
            printEvent.getAssociatedUser(),
            printEvent.getPrinterName(),
            printEvent.getServerName());
          break;
        default:
          applicationLogManager.logWarn(
            getClass(),
            "PrintEventManager.print-event-error-general",
            printEvent.getAssociatedUser(),
            printEvent.getPrinterName(),
            printEvent.getServerName(),
            String.valueOf(printEvent.getStatusCode()));
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void sendNotifications(final PrintWorkflowState state, final PrintEvent printEvent) {
    var user = state.fetchAssociatedUser(printEvent, userManager);
    var userToNotify = user;
    // Override the notified user, if required
    if (!UserUtils.userNamesAreEqual(user.getUserName(), printEvent.getOSUser())) {
      userToNotify = userManager.getUser(printEvent.getOSUser());
      if (userToNotify == null) {
        userToNotify = user;
      }
    }
    PrintDeniedReasonEnum reason = state.getDeniedReason();
    notificationManager.sendNotification(userToNotify, printEvent.getClientMachine(), printEvent.getClientIP(), reason,
      state.getNotificationData());
  }

  /** {@inheritDoc} */
  @Override
  public void scriptingInitialize(final PrintWorkflowState state, final PrintEvent printEvent) {
    // initial parse of custom script (if present)
    final var printer = state.fetchPrinter(printEvent, printerManager);
    var scriptDef = scriptCompiler.initialiseScript(printer);
    if (scriptDef != null) {
      // Get or create the script state for this print job
      var eventID = printEvent.getEventID();
      // putIfAbsent returns null when the new state was inserted, so the stored entry is read
      // back. An existing entry is reused, which keeps script state across repeated events for the
      // same event ID.
      var jobState = printEventScriptState.putIfAbsent(eventID, new ScriptJobState(printEvent));
      if (jobState == null) {
        logger.debug("Created new job script state");
        jobState = printEventScriptState.get(eventID);
      }
      logger.debug("Job script state: {}", jobState);
      // Now setup the workflow state to be shared with all workflow steps
      state.setScriptWorkflowState(new ScriptWorkflowState(jobState,
        scriptDef.get0(), (Set) scriptDef.get1(), scriptDef.get2()));
    }
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse scriptingRunBeforeAccountSelectionScript(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    var scriptState = state.getScriptWorkflowState();
    if (scriptState == null)
    // no scripts; so nothing to do
    {
      return PrintWorkflowResponse.Continue;
    }

    return runPrintHooks(state, printEvent, PrintHookPoints.PrintJobHook,
      PrintHookPoints.PrintJobBeforeAccountSelectionHook);
  }

  /** {@inheritDoc} */
  @Override
  public PrintWorkflowResponse scriptingRunAfterAccountSelectionScript(final PrintWorkflowState state,
    final PrintEvent printEvent)
  {
    var scriptState = state.getScriptWorkflowState();
    if (scriptState == null)
    // no scripts; so nothing to do
    {
      return PrintWorkflowResponse.Continue;
    }

    return runPrintHooks(state, printEvent, PrintHookPoints.PrintJobAfterAccountSelectionHook);
  }

  /**
   * Run all the specified print event hooks inside the script
   *
   * @param hooks List of hooks to run
   */
  private PrintWorkflowResponse runPrintHooks(final PrintWorkflowState state, final PrintEvent printEvent,
    final PrintHookPoints... hooks)
  {
    var scriptState = state.getScriptWorkflowState();
    if (scriptState == null)
    // no scripts; so nothing to do
    {
      return PrintWorkflowResponse.Continue;
    }

    // Check do we actually have any hooks to run? (common case)
    var hooksToRun = new ArrayList<PrintHookPoints>(hooks.length);
    // Only hooks the script defines are kept, in the order they were passed. If none are defined,
    // no Rhino context is created.
    for (var h : hooks) {
      if (scriptState.getDefinedHooks().contains(h)) {
        hooksToRun.add(h);
      }
    }
    if (hooksToRun.isEmpty()) {
      return PrintWorkflowResponse.Continue;
    }

    // Don't run the hooks if printing has already been denied
    if (state.hasPrintingBeenDeniedOrCancelled()) {
      logger.debug("Printing has been denied. Do not run hook: {}", hooksToRun);
      return PrintWorkflowResponse.Continue;
    }

    // setup the Rhino scripting engine
    var ctx = rhinoScriptFactory.enterContext();
    // Every enterContext needs a matching Context.exit on the same thread. The finally block below
    // provides it, including for the early returns inside the hook loop.
    try {
      // allow unsafe standard objects only if the security setting permits it
      var scope = SecurityConfig.isPrintScriptAllowUnsafeCode() ? ctx.initStandardObjects() :
        ctx.initSafeStandardObjects();
      // If common script is present:
      var commonScript = scriptCompiler.compileCommonScript(ctx);
      // The common script runs first, in the same scope, so the printer's script can use or
      // replace what it defines.
      if (commonScript != null) {
        commonScript.exec(ctx, scope);
      }
      // Execute the global part of the script, defining the hook functions
      scriptState.getScript().exec(ctx, scope);

      var scriptInputs = new PrintScriptInputs(printEvent, state,
        clientManager, configManager, costCalculator, creditUtilities,
        userManager, accountManager, printerManager);
      var scriptActions = new PrintScriptActions(printEvent, state, scriptInputs,
        userManager, accountManager, userAccountConfigManager,
        clientManager, recentActivityLogManager, applicationLogManager, notificationManager,
        configManager, userCoordinator);

      // Get the max run time from the config and cap that at 20 seconds:
      var confMaxTimeSecs = configManager.getInteger("print.script.max-run-time-secs");
      if (confMaxTimeSecs >= 0) {
        confMaxTimeSecs = Math.min(confMaxTimeSecs, 20);
        // Example: a setting of 30 becomes 20, giving 20000 ms. A negative setting leaves the
        // previous limit in place. The field is shared by every thread using this instance, so the
        // last value written applies to all running scripts.
        maxScriptRunTimeMillis = confMaxTimeSecs * 1000L;
      }

      for (final var hook : hooksToRun) {
        // get the javascript hook function
        var hookMethod = hook.getMethodName();
        var funcObj = scope.get(hookMethod, scope);
        if (funcObj != Scriptable.NOT_FOUND && funcObj instanceof Function) {
          var func = (Function) funcObj;
          logger.debug("Running hook: {} for printer {}\\\\{}", hookMethod, printEvent.getServerName(),
            printEvent.getPrinterName());
          var startTime = System.currentTimeMillis();
          try {
            // Run the function. The return value is ignored; the script action flags indicate what to do.
            Object[] funcArgs = {Context.javaToJS(scriptInputs, scope), Context.javaToJS(scriptActions, scope)};
            func.call(ctx, scope, scope, funcArgs);
            long endTime = System.currentTimeMillis();
            logger.debug("Completed hook: {} (Took {} ms)", hookMethod, endTime - startTime);
          } catch (PrintScriptContinuation c) {
            logger.debug("Script execution stopped. Reason: {}", c.getMessage());
            // A continuation holds the job. With no positive hold time from the script, the hold
            // is 10000 ms.
            var holdTime = 10_000;
            if (c.getHoldMillis() > 0) {
              holdTime = c.getHoldMillis();
              logger.debug("Using custom hold time: {}", holdTime);
            }
            state.setResponse(PrintEventResponse.createHoldInstance(holdTime));
            return PrintWorkflowResponse.HasFinalResponse;
          } catch (Throwable e) {
            // Record the error in the printer attributes
            var printer = state.fetchPrinter(printEvent, printerManager);
            // A script error does not stop the job. The error count and message are stored on the
            // printer's attributes, then processing goes on to the action flags and to the next
            // hook.
            var attr = printer.getAttributes();
            var errorCount = attr.getInteger("script.error-count", 0) + 1;
            // Example: "Wrapped java.io.IOException: disk full" becomes "disk full" before it is
            // logged and stored.
            var cleanedMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            // Strip the "Wrapped <exception class>: " prefix from Rhino wrapped exceptions
            cleanedMsg = cleanedMsg.replaceFirst("Wrapped [^:]*: ", "");
            logger.error("Error occurred running print script: {} for printer: {}\\\\{}, Job details - " +
                "user: {}, document: {}. Error Count : {}. Error: {}. Source: {}", hookMethod,
              printEvent.getServerName(), printEvent.getPrinterName(), printEvent.getAssociatedUser(),
              printEvent.getDocumentName(), errorCount, cleanedMsg, scriptState.getScriptSource(), e);
            applicationLogManager.logError(this.getClass(), "PrintEventOperationsManager.script-failed-run-app-log",
              hookMethod, printEvent.getServerName() + "\\" + printEvent.getPrinterName(),
              printEvent.getAssociatedUser(), cleanedMsg);
            //Store values in attributes
            attr.setLong("script.error-time", System.currentTimeMillis());
            attr.setInteger("script.error-count", errorCount);
            var uiError = Messages.getString(this.getClass(), "PrintEventOperationsManager.script-failed-run-ui",
              hookMethod, cleanedMsg);
            attr.setString("script.error-desc", uiError);
          }
          // shortcut
          if (scriptState.getActionCancelled()) {
            // A plain cancel wins if both cancel flags are set. The Web Print status is updated
            // here because this path returns the final response before saveAndComplete. Script
            // properties are saved for full events only.
            logger.debug("Print job cancelled by hook: {}", hookMethod);
            state.setResponse(PrintEventResponse.CANCEL);
            state.setDeniedReason(PrintDeniedReasonEnum.SCRIPT_CANCELLED);
            updateWebPrintStatus(printEvent, state);
            if (!printEvent.isPreNotification()) {
              // Ensure that any user properties modified by the current script run are saved.
              saveScriptProperties(state, printEvent);
            }
            return PrintWorkflowResponse.HasFinalResponse;
          } else if (scriptState.getActionLogWhenCancelled()) {
            // This variant marks the final response for logging and does not update Web Print
            // status or save script properties here.
            logger.debug("Print job cancelled by hook: {}", hookMethod);
            state.setResponse(PrintEventResponse.CANCEL);
            state.setDeniedReason(PrintDeniedReasonEnum.SCRIPT_CANCELLED);
            state.setLogDisallowedFinalResponse(true);
            return PrintWorkflowResponse.HasFinalResponse;
          }
        } else {
          // The hook is not defined as a function in the script scope, so just log.
          logger.warn("Unexpected value for: {}: {}", hook.getMethodName(), funcObj);
        }
      }
    } finally {
      Context.exit();
    }
    return PrintWorkflowResponse.Continue;
  }

  @Override
  public void pastPrintEventHandleAccountSelection(final PrintWorkflowState state, final PrintEvent printEvent,
    @Nullable final Long overrideSharedAccountId)
  {
    @Nullable
    Long sharedAccountId = overrideSharedAccountId;
    var user = state.fetchAssociatedUser(printEvent, userManager);
    // The default account action is SHARED, unless the user is assigned an action
    var attrs = user.getAttributes();
    // A missing attribute means SHARED. Any value other than PERSONAL is also treated as SHARED.
    var actionStr = attrs.getString("select-account-charge-action").orElse("SHARED");
    var action = "PERSONAL".equals(actionStr) ? PersonalOrSharedEnum.PERSONAL : PersonalOrSharedEnum.SHARED;
    var printer = state.fetchPrinter(printEvent, printerManager);
    if (printEvent.isReplayedPrint()) {
      var pAttrs = printer.getAttributes();
      var failureAction = printer.getActionOnFailure();
      if (failureAction == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY) {
        var charge = pAttrs.getEnum("fail.reconnect.charge-to", PrintReconnectChargeEnum.DEFAULT);
        if (charge == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
          var sharedId = pAttrs.getLong("fail.reconnect.shared-acct-id", -1L);
          // The default of -1, like any value of 0 or less, means no replay account is set. A
          // positive ID replaces even the override passed in.
          if (sharedId > 0) {
            logger.debug("Replay override shared account. Account Id: {}", sharedId);
            sharedAccountId = sharedId;
            action = PersonalOrSharedEnum.SHARED;
          }
        }
      }
    }
    // Auto-charge applies only when neither the caller nor a replay rule picked an account.
    if (sharedAccountId == null) {
      var acctSelMode = accountManager.resolveAccountSelectionOptions(user, printer, false);
      if (acctSelMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
        sharedAccountId = acctSelMode.getAutoSharedAccountId();
        action = acctSelMode.getAccountChargeAction();
        logger.debug("Auto charge shared account. Account Id: {}", sharedAccountId);
      }
    }
    if (sharedAccountId != null) {
      // Check if shared account exists
      var selectedAccount = accountManager.getAccountById(sharedAccountId);
      // An ID that finds no account, or finds a non-shared account, leaves the event's account
      // unchanged.
      if (selectedAccount != null && selectedAccount.isSharedAccount()) {
        if (action == PersonalOrSharedEnum.PERSONAL) {
          logger.debug("Past print event associate with account {} and charge to personal", selectedAccount);
          printEvent.associateWithSharedChargeToPersonal(selectedAccount);
        } else {
          logger.debug("Past print event charge to account {}", selectedAccount);
          printEvent.chargeToSharedAccount(selectedAccount);
        }
      }
    }
  }

  @Override
  public void processPrintJobHardwareCheck(final long printerUsageLogId, int pages, int colorPages,
    @Nullable final Boolean duplex, final String checkMethod, final String status, final String statusMsg)
  {
    var log = printerUsageLogDAO.findById(printerUsageLogId);
    var printer = log.getPrinter();
    var attribs = printer.getAttributes();
    if (!attribs.getBoolean("hw-check.enabled", false)) {
      logger.debug("Hardware check disabled for this printer, do not record.");
      return;
    }
    // Check if we even got a total page count.
    if (pages < 0) {
      logger.debug("Total pages not provided.  Ignoring hardware check.");
      return;
    }
    // Check if the job is already denied.  If it is already denied, don't charge more, regardless of check.
    if (!log.isUsageAllowed()) {
      logger.debug("Job is already denied, don't apply hardware check.");
      return;
    }
    // Check if job is already cancelled, and didn't print/produce paper.  In this case it's already been handled
    // so don't charge them either.
    if (log.isCancelled() && !log.getProducedPaper()) {
      logger.debug("Job cancelled and didn't print/produce-paper, don't apply hardware check.");
      return;
    }
    // Check if the hardware check has already been flagged.  If it has, we don't accept a different one.  Just keep
    // the first we get.
    if (log.getHardwareCheckStatus() != HardwareCheckStatus.NOT_CHECKED) {
      var hwCheck = log.getHardwareCheck();
      logger.warn(
        "Hardware check already exists for jobID: {} on printer '{}'. Hardware check will be " +
          "ignored. Check details - pages: {}, colorPages: {}, status: {}{}, method: {}, existing check: {}",
        log.getJobID(),
        printer.getDisplayName(),
        pages,
        colorPages,
        status,
        StringUtils.isNotBlank(statusMsg) ? ", statusMsg: " + statusMsg : "",
        checkMethod,
        hwCheck);
      return;
    }
    // Only keep reported color pages if the printer is set to page-level color detection
    if (colorPages >= 0 && printer.getColorDetectionMode() != PrinterColorDetectionMode.COLOR_PAGE_LEVEL) {
      logger.debug(
        "Ignoring hardware page check color page count ({}), because page-level color detection is not enabled.",
        colorPages);
      colorPages = -1;
    }
    // Handle malformed color page and page counts, if both exist.
    if (pages >= 0 && colorPages > pages) {
      logger.debug("Color pages ({}) higher than total pages ({}). Setting color pages to: {}",
        colorPages, pages, pages);
      colorPages = pages;
    }
    // A duplex job with an odd number of pages per copy may be reported by the hardware with an extra blank page.
    // If this extra page is detected, adjust down to the logged page count.
    if (configManager.getBoolean("hardware-check.adjustments.remove-extra-duplex-page")) {
      // But only remove that extra page if all the conditions below apply:
      // (a) It is a DUPLEX job
      // (b) There are more pages reported by hardware than were logged.
      // (c) The reported pages per copy is exactly one more than the logged pages per copy.
      // (d) The log had an odd number of pages per copy
      var logPagesPerCopy =
        log.getCopies() <= 1 ? log.getTotalPages() : log.getTotalPages() / log.getCopies();
      // Example: a duplex log of 10 pages and 2 copies has 5 pages per copy, which is odd. A
      // hardware count of 12 gives 6 per copy, exactly one more, so the count is taken back to 10
      // and extraPages is 2.
      if (log.isDuplex() && pages > log.getTotalPages() && (logPagesPerCopy % 2 != 0)) {
        var hwCheckPagesPerCopy = log.getCopies() <= 1 ? pages : pages / log.getCopies();
        if (hwCheckPagesPerCopy == logPagesPerCopy + 1) {
          logger.debug("Detected duplex extra blank page from hardware.");
          // The colour count is reduced only when it grew by exactly the extra pages. Example:
          // logged colour 4, reported colour 6 and extraPages 2 give 4.
          var extraPages = pages - log.getTotalPages(); // Save the difference for color pages.
          pages = log.getTotalPages(); // Change total page count to equal what was on the PrinterUsageLog.
          // If the printer reported color pages then also try to adjust according to the same rules:
          if (colorPages > 0) {
            // If the extra pages were added to the color page count, remove them from it as well.
            if ((colorPages - log.getTotalColorPages()) == extraPages) {
              logger.debug("Adjusting color page count for duplex blank page.");
              colorPages = colorPages - extraPages;
            }
            // Handle malformed color page and page counts, if both exist.
            if (colorPages > pages) {
              colorPages = pages;
            }
          }
        }
      }
    } else {
      logger.debug("Hardware Page Count Heuristic for removal of extra duplex page is disabled");
    }
    // Large paper jobs may be reported by the hardware with twice the logged page count. If so, halve the counts.
    if (configManager.getBooleanWithDefault("hardware-check.adjustments.large-page-halving", true)) {
      // Applies only to paper of at least 0.12 square metres, when the hardware reports exactly
      // twice the logged pages. Example: 4 logged pages and 8 reported become 4; 6 reported colour
      // pages become 3.
      if (log.getPaperSize().getPageAreaM2() >= 0.12 && log.getTotalPages() * 2 == pages) {
        logger.debug("Large paper and check reported double logged page count.");
        // If color pages are reported, but an odd number, then don't adjust:
        if (colorPages > 0 && colorPages % 2 != 0) {
          // An odd colour count cannot have been doubled. In that case nothing is halved, and the
          // total page count also stays doubled.
          logger.debug("Color pages reported but not divisible by 2.");
        } else {
          logger.debug("Halving reported page counts.");
          pages = pages / 2;
          colorPages = colorPages <= 0 ? 0 : colorPages / 2;
          // Log the first occurrence for each printer to the application log
          if (!hwCheckDoubleCountWarned.contains(log.getPrinter().getId())) {
            applicationLogManager.logWarn(this.getClass(), "PrintEventOperationsManager.hw-check-double-count-warning",
              log.getPrinter().getDisplayName());
            hwCheckDoubleCountWarned.add(log.getPrinter().getId());
          }
        }
      }
    } else {
      logger.debug("Hardware Page Count Heuristic for large page size count halving is disabled");
    }
    // Create the new HW Check log entry
    var hwCheck = new HardwareCheck();
    hwCheck.setCheckDate(new Date());
    hwCheck.setCheckMethod(checkMethod);
    // -1 is stored when the hardware gave no figure. Cost calculation and applying the adjustment
    // both treat a negative value as "keep the logged count".
    hwCheck.setCheckTotalPages(pages >= 0 ? pages : -1);
    hwCheck.setCheckColorPages(colorPages >= 0 ? colorPages : -1);
    hwCheck.setOrigTotalPages(log.getTotalPages());
    hwCheck.setOrigColorPages(log.getTotalColorPages());
    hwCheck.setOrigColorPagesEstimated(log.isColorPagesEstimated());
    hwCheck.setOrigCost(log.getOriginalUsageCost());
    // Only an exact match on both page and colour counts is CHECKED. Any difference becomes
    // CHECKED_NOT_ADJUSTED, which is also the status a manual apply requires.
    if (hwCheck.getColorPagesDiff() == 0 && hwCheck.getTotalPagesDiff() == 0) {
      hwCheck.setStatus(HardwareCheckStatus.CHECKED);
    } else {
      hwCheck.setStatus(HardwareCheckStatus.CHECKED_NOT_ADJUSTED);
    }
    // Calculate the cost from scratch for both the original and the new page counts, so that the difference
    // can be applied to the original cost.
    double calcedOrigCost = calculateNewCostAfterHardwareAdjustment(log, log.getTotalPages(), log.getTotalColorPages());
    // Both figures come from the same calculation, so their ratio removes any difference between
    // how the logged cost was reached and how it is recalculated here.
    double calcedNewCost =
      calculateNewCostAfterHardwareAdjustment(log, hwCheck.getCheckTotalPages(), hwCheck.getCheckColorPages());
    logger.debug("Original cost: {} Calculated originial cost: {} Calculated new cost: {}", log.getOriginalUsageCost(),
      calcedOrigCost, calcedNewCost);
    double newCost;
    // The checks below run in a fixed order and the first match wins. Example: logged cost 1.00,
    // calculated original 0.80 and calculated new 0.60 reach the ratio branch, so 1.00 × 0.60 /
    // 0.80 = 0.75. If the calculated original had also been 1.00, the new cost would simply be
    // 0.60.
    if (creditUtilities.compareCredit(log.getOriginalUsageCost(), calcedNewCost) == 0) {
      // no change
      newCost = log.getOriginalUsageCost();
    } else if (creditUtilities.compareCredit(calcedNewCost, 0.0) <= 0) {
      newCost = 0;
    } else if (creditUtilities.compareCredit(log.getOriginalUsageCost(), 0.0) <= 0) {
      // The original cost is zero, so just apply the new calculated cost
      newCost = calcedNewCost;
    } else if (creditUtilities.compareCredit(log.getOriginalUsageCost(), calcedOrigCost) != 0) {
      // The original cost differs from the calculated original cost, so apply the ratio of the calculated
      // costs to the original cost
      var adjustFactor = calcedNewCost / calcedOrigCost;
      logger.debug("Original cost calculated differently. Using adjustment factor on original cost: {}", adjustFactor);
      newCost = log.getOriginalUsageCost() * adjustFactor;
    } else  {
      newCost = calcedNewCost;
    }
    hwCheck.setCheckCost(newCost);
    // Don't apply adjustments when printer configured to just record hardware page count.
    if (hwCheck.getStatus() != HardwareCheckStatus.CHECKED &&
      attribs.getEnum("hw-check.adjust-mode", HardwareCheckAdjustMode.ADJUST) == HardwareCheckAdjustMode.ADJUST)
    {
      //Check if we only want to apply adjustments when the cost is less.
      if (creditUtilities.compareCredit(hwCheck.getCheckCost(), log.getOriginalUsageCost()) > 0 &&
        attribs.getBoolean("hw-check.auto-adjust.only-if-less", true))
      {
        // The check stays CHECKED_NOT_ADJUSTED, so it can still be applied by hand through
        // applyHardwareCheckAdjustment(long).
        logger.debug("Increased cost, and 'only adjust if less' is set.  Do not auto adjust.");
      } else {
        // Perform the update
        applyHardwareCheckAdjustment(hwCheck, log, false/*automatic*/);
      }
    }
    // Save hw check details
    log.setHardwareCheckStatus(hwCheck.getStatus());
    log.setHardwareCheck(hwCheck);
    var attrs = log.getPrinter().getAttributes();
    // Marks on the printer that at least one hardware check has arrived. The log's status and
    // check are set above, before the check is saved.
    attrs.setBoolean("hw-check.received", true);
    printerUsageLogDAO.saveAny(hwCheck);
  }

  /**
   * Update a usage log with the updated information from the hardware check.
   *
   * @param hwCheck the details of the hardware check.
   * @param log     the log
   * @param logToAppLog if true, add a message to the application log. Set to false during auto
   * adjustments.
   */
  private void applyHardwareCheckAdjustment(HardwareCheck hwCheck, PrinterUsageLog log, boolean logToAppLog) {
    logger.debug("Applying hardware check adjustment: {} to log: {}", hwCheck, log);
    var newSheets = ServiceUtils.calculatePrintJobSheets(
      hwCheck.getCheckTotalPages(), log.getCopies(), log.isDuplex());
    // The sheet difference and the cost difference for the statistics are both taken before the
    // log and the charge are changed below. Moving the update after the charge would record a
    // difference of zero for cost.
    var sheetsDiff = newSheets - log.getTotalSheets();
    var newDuplexPages =
      ServiceUtils.calculateDuplexPages(hwCheck.getCheckTotalPages(), log.getCopies(), log.isDuplex());
    // A negative check count leaves the logged pages, sheets and duplex pages unchanged.
    if (hwCheck.getCheckTotalPages() >= 0) {
      log.setTotalPages(hwCheck.getCheckTotalPages());
      log.setTotalSheets(newSheets);
      log.setDuplexPages(newDuplexPages);
    }
    // A reported colour count replaces any estimate, so color-pages-estimated is cleared. The
    // grayscale flag follows whether that count is zero.
    if (hwCheck.getCheckColorPages() >= 0) {
      if (log.isColorPagesEstimated()) {
        logger.debug("Original log did not have page-level color detection. Set color-pages-estimated: false");
        log.setColorPagesEstimated(false);
      }
      log.setTotalColorPages(hwCheck.getCheckColorPages());
      log.setGrayScale(hwCheck.getCheckColorPages() == 0);
    } else if (log.getTotalColorPages() > log.getTotalPages()) {
      log.setTotalColorPages(log.getTotalPages()); // just in case
    }
    // update the statistics by the difference
    printStatisticsUpdater.addPrintStatistics(Optional.ofNullable(log.getUsedByUser())
        .map(User::getUserName),
      Optional.ofNullable(log.getPrinter())
        .map(Printer::getId),
      Optional.ofNullable(log.getPrintQueue())
        .map(Printer::getId),
      Optional.empty(),
      Optional.empty(),
      hwCheck.getTotalPagesDiff(),
      sheetsDiff,
      hwCheck.getCheckCost() - log.getUsageCost(),
      0);
    // Check if the charge needs to be modified.  Also check the status of the log, if it has already been refunded
    // or cancelled, then don't bother applying changes to the charge.
    if (creditUtilities.compareCredit(hwCheck.getCheckCost(), log.getUsageCost()) != 0) {
      // No charge change for logs that are refunded, or cancelled without producing paper. The
      // check is still marked CHECKED_ADJUSTED below.
      if (log.getRefundStatus().isAnyAmountRefunded()) {
        logger.debug("Not applying cost adjustments as job is already refunded.");
      } else if (log.isCancelled() && !log.getProducedPaper()) {
        logger.debug("Not applying cost adjustments as job is already cancelled and not printed.");
      } else {
        creditSourceManager
          .adjustPrintUsageCostAndAdjustAccount(log, hwCheck.getCheckCost(), AccountTransactionType.PRINT_HW_CHECK,
            null);
        // The original usage cost now holds the checked cost, so any later cost comparison starts
        // from the adjusted charge.
        log.setOriginalUsageCost(hwCheck.getCheckCost());
      }
    }
    // Update the hw check log to reflect that the information has been applied.
    hwCheck.setAdjustmentAppliedDate(hwCheck.getCheckDate());
    // The user name is read from ThreadDetails on the calling thread. For automatic checks this is
    // whatever that thread carries.
    hwCheck.setAdjustmentAppliedBy((String) ThreadDetails.getValue("USER"));
    hwCheck.setStatus(HardwareCheckStatus.CHECKED_ADJUSTED);
    log.setHardwareCheckStatus(hwCheck.getStatus());
    if (logToAppLog) {
      applicationLogManager.logInfo(this.getClass(), "PrintEventOperationsManager.hw-check-applied",
        (String) ThreadDetails.getValue("USER"),
        log.getUsedByUser().getUserName(),
        log.getPrinter().getDisplayName(),
        log.getDocumentName());
    }
  }

  /** {@inheritDoc} */
  @Override
  public void applyHardwareCheckAdjustment(final long printerUsageLogId) {
    // manual application from ui
    var log = printerUsageLogDAO.findById(printerUsageLogId);
    if (log == null) {
      logger
        .warn("Cannot apply hardware check adjustment.  No log found with ID: {}", printerUsageLogId);
      return;
    }
    var hwCheck = log.getHardwareCheck();
    if (hwCheck == null) {
      logger.warn(
        "Cannot apply hardware check adjustment.  No hardware check info for log with ID: {}",
        printerUsageLogId);
      return;
    }
    // Only a check that differs and has not been applied can be applied by hand. This stops a
    // second charge change for the same check.
    if (hwCheck.getStatus() != HardwareCheckStatus.CHECKED_NOT_ADJUSTED) {
      logger.warn(
        "Cannot apply hardware check adjustment, Nothing to Apply. Hardware check status: {} for " +
          "log ID: {}",
        hwCheck.getStatus().getName(),
        printerUsageLogId);
      return;
    }
    applyHardwareCheckAdjustment(log.getHardwareCheck(), log, true/*manual*/);
  }

  /**
   * Calculate what the new cost should be with the hardware reported page counts.
   *
   * @return The new calculated cost.
   */
  double calculateNewCostAfterHardwareAdjustment(PrinterUsageLog log, int newTotalPages, int newColorPages) {
    var event = new PrintEvent();
    event.setPrinter(log.getPrinter().getServerName(), log.getPrinter().getPrinterName());
    event.setAssociatedUser(log.getUsedByUser().getUserName());
    event.setJobID(log.getJobID());
    event.setDocumentName(log.getDocumentName());
    event.setDocumentSizeKB(log.getDocumentSizeKB());
    event.setPaperSizeName(log.getPaperSize().getName());
    event.setPaperHeightMM(log.getPaperHeightMM());
    event.setPaperWidthMM(log.getPaperWidthMM());
    var hpglToleranceValue = configManager.getDoubleWithDefault("print.paper-size-tolerance-percent.hpgl", 4d);
    event.setHpglTolerance(hpglToleranceValue);
    event.normalizePaperSizeInformation();
    event.setDuplex(log.isDuplex());
    // The copy count stays at 1 because the loop below splits the pages into per-copy slices.
    event.setCopies(1);
    // Calculate with the original queue, unless it has no original queue or the redirect target overrides its
    // settings.
    Printer costPrinter = log.getOriginalPrinter();
    if (costPrinter == null || costPrinter.getAttributes().getBoolean("redirect.target-overrides-settings", false)) {
      costPrinter = log.getPrinter();
    }

    // Calculate the cost one copy at a time
    int pagesPerCopy = Math.max(log.getTotalPages() / Math.max(log.getCopies(), 1), 1);
    // A negative argument means the hardware gave no figure, so the logged count stands in for it.
    int pagesRemaining = newTotalPages >= 0 ? newTotalPages : log.getTotalPages();
    int colorRemaining = newColorPages >= 0 ? newColorPages : log.getTotalColorPages();
    if (colorRemaining > pagesRemaining) {
      colorRemaining = pagesRemaining;
    }
    double cost = 0;
    while (pagesRemaining > 0) {
      var currentSlice = Math.min(pagesRemaining, pagesPerCopy);
      // Colour pages are assigned to the earliest slices first. Example: 3 colour pages over
      // slices of 5, 5 and 2 give 3, 0 and 0.
      var currentColorSlice = Math.min(colorRemaining, currentSlice);
      event.setTotalPages(currentSlice);
      event.setTotalColorPages(currentColorSlice);
      event.setGrayScale(currentColorSlice == 0);
      cost += costCalculator.calculateCost(costPrinter, event);
      pagesRemaining = pagesRemaining - currentSlice;
      colorRemaining = colorRemaining - currentColorSlice;
      if (colorRemaining < 0) {
        colorRemaining = 0;
      }
    }
    // Apply the user level cost adjustment, as in applyCostAdjustments
    var userAttr = log.getUsedByUser().getAttributes();
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
      userAttr.getBoolean("apply-printer-cost-adjustment-rate", false))
    {
      var rate = userAttr.getDouble("printer-cost-adjustment-rate-percent", 100.0);
      var adjustedCost = cost * (rate / 100);
      logger.debug(
        "Applying user level charge rate to print job. Cost before: {}, Cost after: {}",
        cost,
        adjustedCost);
      cost = adjustedCost;
    }
    return cost;
  }

  @Nullable
  private PrintQueue findPrintQueue(final Printer printer, PrintEvent printEvent) {
    // Direct print events look the queue up by name, and the result may be null. All other events
    // wrap the job's printer.
    if (printEvent.isDirectPrint()) {
      // For direct print events, look up the print queue by the event's server and printer name
      return printerManager.findPrintQueue(printEvent.getServerName(), printEvent.getPrinterName());
    } else {
      return new PrintQueue(printer);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void applyExternalAccountFiltersIfRequired(final PrintWorkflowState state, final PrintEvent printEvent) {
    logger.debug("Applying external account filters");
    if (!printEvent.isAccountAssigned()) {
      logger.debug("PrintEvent {} has not been assigned an account. Skipping external account filters", printEvent.getEventID());
      return;
    }
    var user = state.fetchAssociatedUser(printEvent, userManager);
    if (user == null) {
      logger.debug("User '{}' does not exist, skip filters", printEvent.getAssociatedUser());
      return;
    }
    var accountToCharge = printEvent.getLegacyAccountToCharge(user);
    var associatedAccount = printEvent.getLegacyAssociatedAccount(user);
    var printer = state.fetchPrinter(printEvent, printerManager);
    var originalQueue = findPrintQueue(printer, printEvent);
    var printLog = new PrinterUsageLog(printer, originalQueue, user, printEvent, accountToCharge, associatedAccount, null);
    var deniedReason = creditSourceManager
      .applyExternalAccountFiltersIfRequired(printLog);
    // If the filters apply, set the denied reason and existing logic will handle the rest.
    if (deniedReason != null) {
      // Only the denied reason is set here. A later step turns it into a cancel response.
      state.setDeniedReason(deniedReason);
    }
  }

  @Autowired
  public void setArchiveManager(final ArchiveManager archiveManager) {
    this.archiveManager = archiveManager;
  }

  @Autowired
  public void setPrinterManager(PrinterManager printerManager) {
    this.printerManager = printerManager;
  }

  @Autowired
  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  @Autowired
  public void setAuthenticationPrintEventManager(final AuthenticationPrintEventManager authenticationPrintEventManager)
  {
    this.authenticationPrintEventManager = authenticationPrintEventManager;
  }

  @Autowired
  public void setCostCalculator(CostCalculator costCalculator) {
    this.costCalculator = costCalculator;
  }

  @Autowired
  public void setUserPrintEventManager(final UserPrintEventManager userPrintEventManager) {
    this.userPrintEventManager = userPrintEventManager;
  }

  @Autowired
  public void setClientManager(ClientManager clientManager) {
    this.clientManager = clientManager;
  }

  @Autowired
  public void setCreditSourceManager(final CreditSourceManager creditSourceManager) {
    this.creditSourceManager = creditSourceManager;
  }

  @Autowired
  public void setCreditUtilities(final CreditUtilities creditUtilities) {
    this.creditUtilities = creditUtilities;
  }

  @Autowired
  public void setHeldJobManager(HeldJobManager heldJobManager) {
    this.heldJobManager = heldJobManager;
  }

  @Autowired
  public void setAccountManager(AccountManager accountManager) {
    this.accountManager = accountManager;
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setNotificationManager(NotificationManager notificationManager) {
    this.notificationManager = notificationManager;
  }

  @Autowired
  public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
    this.printerUsageLogDAO = printerUsageLogDAO;
  }

  @Autowired
  public void setPrinterStateCache(final PrinterStateCache printerStateCache) {
    this.printerStateCache = printerStateCache;
  }

  @Autowired
  public void setJobRedirectionManager(final JobRedirectionManager jobRedirectionManager) {
    this.jobRedirectionManager = jobRedirectionManager;
  }

  @Autowired
  public void setSpooledJobManager(final SpooledJobManager spooledJobManager) {
    this.spooledJobManager = spooledJobManager;
  }

  @Autowired
  public void setWatermarkManager(final WatermarkManager watermarkManager) {
    this.watermarkManager = watermarkManager;
  }

  @Autowired
  public void setWebPrintManager(WebPrintManager webPrintManager) {
    this.webPrintManager = webPrintManager;
  }

  @Autowired
  public void setUserAccountConfigManager(final UserAccountConfigManager userAccountConfigManager) {
    this.userAccountConfigManager = userAccountConfigManager;
  }

  @Autowired
  public void setRecentActivityLogManager(final RecentActivityLogManager recentActivityLogManager) {
    this.recentActivityLogManager = recentActivityLogManager;
  }

  @Autowired
  public void setUserCoordinator(final UserCoordinator userCoordinator) {
    this.userCoordinator = userCoordinator;
  }

  @Autowired
  public void setDelegatingPrintQueueLinker(final DelegatingPrintQueueLinker delegatingPrintQueueLinker) {
    this.delegatingPrintQueueLinker = delegatingPrintQueueLinker;
  }

  @Autowired
  public void setPrintEventFilterRunner(final PrintEventFilterRunner printEventFilterRunner) {
    this.printEventFilterRunner = printEventFilterRunner;
  }

  @Autowired
  public void setIronbarkIntegration(final IronbarkIntegration ironbarkIntegration) {
    this.ironbarkIntegration = ironbarkIntegration;
  }

  public void setPrintStatisticsUpdater(final PrintStatisticsUpdater printStatisticsUpdater) {
    this.printStatisticsUpdater = printStatisticsUpdater;
  }

  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
    this.applicationLogManager = applicationLogManager;
  }

  @Override
  public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher) {
    this.applicationEventPublisher = applicationEventPublisher;
  }

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Autowired
  public void setScriptCompiler(final PrintScriptCompiler scriptCompiler) {
    this.scriptCompiler = scriptCompiler;
  }

  @Autowired
  public void setScriptPropertiesService(final ScriptPropertiesService propertiesService) {
    this.propertiesService = propertiesService;
  }

  @Autowired
  public void setDataExportEventHandler(DataExportEventHandler dataExportEventHandler) {
    this.dataExportEventHandler = dataExportEventHandler;
  }

  public JobEventManager getJobEventManager() {
    // Resolved from the application context on first use and then kept.
    if (jobEventManager == null) {
      jobEventManager = applicationContext.getBean("jobEventManager", JobEventManager.class);
    }

    return jobEventManager;
  }

  /**
   * Tracks recently received print event IDs and the time they were last seen. Entries older than the maximum TTL
   * are removed periodically when new events are stored.
   */
  private static class RecentPrintEvents
  {
    /** Period to wait between cleanup runs of the map, to remove old events. */
    private static final long CLEANUP_PERIOD = 120_000;
    /** The time at which the map was last cleaned up. */
    private final AtomicLong lastCleanup = new AtomicLong(System.currentTimeMillis());
    /** Map of event IDs against the time at which we last saw that event ID. */
    private final ConcurrentMap<String, Long> recentPrintEvents = new ConcurrentHashMap<>();
    /** The time to keep entries in the map */
    private final long maxTTLMilliSeconds;

    /**
     * @param maxTTLMilliSeconds The time to keep event IDs. Older entries are discarded during cleanup.
     */
    RecentPrintEvents(long maxTTLMilliSeconds)
    {
      this.maxTTLMilliSeconds = maxTTLMilliSeconds;
    }

    /**
     * Store the details of the specified print event in the map.
     */
    void storeEvent(String eventID)
    {
      // Expired entries are removed only while storing. If no new events are stored, old entries
      // stay in the map but are still reported as unseen by hasSeenEventWithin.
      cleanupIfRequired();

      // Storing an ID that is already present refreshes its time, which restarts its window.
      recentPrintEvents.put(eventID, System.currentTimeMillis());
    }

    /**
     * Answer if this event ID has been seen recently i.e. within the given number of milliseconds.
     */
    boolean hasSeenEventWithin(String eventID, long withinMs)
    {
      Long lastSeen = recentPrintEvents.get(eventID);
      if (lastSeen == null)
      {
        return false;
      }

      // The age test here does not rely on cleanup. With a TTL of 180000 ms and a cleanup period
      // of 120000 ms, an entry can stay in the map for about 300000 ms, but it counts as seen only
      // within 180000 ms.
      return System.currentTimeMillis() - lastSeen < withinMs;
    }

    /**
     * Remove expired entries if the cleanup period has passed. Only the thread that updates the last cleanup time
     * performs the cleanup.
     */
    private void cleanupIfRequired()
    {
      final var now = System.currentTimeMillis();
      final var last = lastCleanup.get();
      // Only the thread whose compareAndSet succeeds runs the cleanup. Concurrent callers in the
      // same period skip it instead of sweeping the map together.
      if(now > (last + CLEANUP_PERIOD) && lastCleanup.compareAndSet(last, now))
      {
        recentPrintEvents.entrySet().removeIf(entry -> {
          Long lastSeen = entry.getValue();
          return now - lastSeen > maxTTLMilliSeconds;
        });
      }
    }
  }
}

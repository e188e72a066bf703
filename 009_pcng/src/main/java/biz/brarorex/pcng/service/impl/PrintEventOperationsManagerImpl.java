/*
 * Runs the per-job steps of print processing, each taking the shared PrintWorkflowState and the
 * PrintEvent. These steps validate the job and fill in Web Print details, create missing printers
 * and users, run popups and print scripts, cost the job and apply filters, redirect it, check
 * credit, and finally save, charge and clean up. Most steps first check whether the state already
 * holds a hold, cancel or denied reason, and many return HasFinalResponse to end processing or
 * Continue to go on. Some data outlives a single call: recent CUPS event IDs, per-event script
 * state, compiled scripts and the maximum script run time. Hardware page-count checks arrive later
 * for saved usage logs; they recompute the cost and may adjust the charge.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.HardwareCheck;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.PrintActionOnFailureEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrintReconnectChargeEnum;
import biz.brarorex.pcng.domain.PrintReconnectLogUserEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.HardwareCheckAdjustMode;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.domain.util.WebPrintUtils;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.scripting.ScriptTimeoutError;
import biz.brarorex.pcng.scripting.StandardRhinoContextFactory;
import biz.brarorex.pcng.scripting.print.PrintHookPoints;
import biz.brarorex.pcng.scripting.print.PrintScriptActions;
import biz.brarorex.pcng.scripting.print.PrintScriptContinuation;
import biz.brarorex.pcng.scripting.print.PrintScriptInputs;
import biz.brarorex.pcng.scripting.print.ScriptJobState;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintWorkflowReponse;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterStateCache;
import biz.brarorex.pcng.service.PrinterTonerManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.WatermarkManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.util.tuple.Triple;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Collaborators are injected through the setters at the end of the class. init() must run before
 * any job reaches saveAndComplete, because saveAndComplete writes to the text log that init()
 * creates.
 */
public class PrintEventOperationsManagerImpl extends ServiceBase implements PrintEventOperationsManager
{
  /**
   * File name of the shared script that runPrintHooks compiles and runs ahead of each printer's
   * own script. It is resolved under the server home's custom directory through
   * PRINT_SCRIPT_COMMON_PATH.
   */
  public static final String PRINT_SCRIPT_COMMON = "print-script-common.js";
  public static final String PRINT_SCRIPT_COMMON_PATH = "custom/" + PRINT_SCRIPT_COMMON;

  private static final Log logger = LogFactory.getLog(PrintEventOperationsManagerImpl.class);

  /**
   * 180000 ms is used twice: as the TTL that RecentPrintEvents uses when purging, and as the
   * look-back window that checkJobValidity passes to hasSeenEventWithin.
   */
  private static final int REMEMBER_PRINT_EVENTS_TTL_MILLISECONDS = 180000; // 3 minutes
  /**
   * Name pattern handed to TextBasedPrintJobLog together with the archive-day count. init() places
   * it in logs/print-logs under the server home.
   */
  private static final String TEXT_LOG_NAME = "printlog_yyyy_mm_dd.log";

  private ArchiveManager _archiveManager;
  private UserManager _userManager;
  private UserPrintEventManager _userPrintEventManager;
  private PrinterManager _printerManager;
  private AuthenticationPrintEventManager _authenticationPrintEventManager;
  private CostCalculator _costCalculator;
  private CreditUtilities _creditUtilities;
  private ReleaseStationManager _releaseStationManager;
  private ClientManager _clientManager;
  private AccountManager _accountManager;
  private UserAccountConfigManager _userAccountConfigManager;
  private ConfigManager _configManager;
  private NotificationManager _notificationManager;
  private PrinterUsageLogDAO _printerUsageLogDAO;
  private PrinterTonerManager _printerTonerManager;
  private JobRedirectionManager _jobRedirectionManager;
  private WatermarkManager _watermarkManager;
  private WebPrintManager _webPrintManager;
  private RecentActivityLogManager _recentActivityLogManager;
  private ExtAccountManager _extAccountManager;

  /**
   * Holds the IDs of final (non pre-notification) events from CUPS or unnamed spoolers. A
   * pre-notification that arrives for one of these IDs inside the TTL is answered with PRINT and
   * not processed again.
   */
  private final RecentPrintEvents _recentCUPSPrintEvents =
    new RecentPrintEvents(REMEMBER_PRINT_EVENTS_TTL_MILLISECONDS);
  private TextBasedPrintJobLog _textLog;

  /**
   * Volatile because runPrintHooks writes it from the job's thread while the instruction observer
   * reads it inside running scripts. It keeps 5000 ms until a config value of zero or more
   * replaces it.
   */
  private volatile long _maxScriptRunTimeMillis = 5000; // give the script at least some time to run

  /**
   * Context factory whose observer enforces the wall-clock limit. The observer compares the
   * elapsed time since the context started against _maxScriptRunTimeMillis, and it only does so
   * when the factory calls it, so a script can run somewhat past the limit before it is stopped.
   */
  private final StandardRhinoContextFactory _rhinoScriptFactory =
    new StandardRhinoContextFactory(
      new StandardRhinoContextFactory.ContextInstructionCountObserver() {
        public void observeInstructionCount(
            StandardRhinoContextFactory.ContextWithStartTime cx,
            int instructionCount)
        {
          // Example: a context started at t=1000 and observed at t=6200 has elapsed 5200 ms. With
          // the default limit of 5000 ms the condition holds and the script is aborted with
          // ScriptTimeoutError.
          long elapsed = System.currentTimeMillis() - cx.getStartTime();
          if (elapsed >= _maxScriptRunTimeMillis)
          {
            throw new ScriptTimeoutError(
                "Script timed out after " + elapsed
                + "ms. Max run time: " + _maxScriptRunTimeMillis
                + "ms.");
          }
        }
      },
      10000
    );

  /**
   * Per-event script state keyed by event ID. It sits in a Guava cache map whose entries expire 10
   * minutes after their last access, so state for a job that is never seen again is dropped even
   * if cleanup is not called. cleanupPrintEventData removes entries explicitly.
   */
  private final ConcurrentMap<String, ScriptJobState> _printEventScriptState =
		  CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).<String, ScriptJobState>build()
		  .asMap();

  private PrinterStateCache _printerStateCache;

  public void init()
  {
    // Days of print-log files to keep, read from config.
    int archiveDays = getConfigManager().getInteger(
      "logging.print-log.archive-days");
    // Values of zero or less are raised to one. For example, a configured 0 keeps one day of logs.
    if (archiveDays <= 1) { archiveDays = 1; }

    File f = new File(getConfigManager().getServerHome(), "logs/print-logs/" + TEXT_LOG_NAME);
    String logFileName = f.getAbsolutePath();
    File parentPath = f.getParentFile();
    // The print-logs directory is created up front so the text log can open its files.
    if (!parentPath.exists()) { parentPath.mkdirs(); }

    _textLog = new TextBasedPrintJobLog(logFileName, archiveDays);
  }

  /**
   * Returns null for jobs whose document name is not a Web Print name. For a Web Print name it
   * extracts the UID and looks it up, and that lookup can also give null, which is logged as an
   * error.
   */
  private WebPrintJobData getWebPrintJobData(PrintEvent printEvent)
  {
    if (WebPrintUtils.isWebPrintDocumentName(printEvent.getDocumentName()))
    {
      logger.debug("Identified Web Print job, lookup web print job data.");

      String webPrintUID = WebPrintUtils.extractWebPrintUIDFromDocumentName(printEvent.getDocumentName());
      if (logger.isDebugEnabled()) { logger.debug("Extracted web print UID: " + webPrintUID); }

      WebPrintJobData jobData = getWebPrintManager().getJobStatus(webPrintUID);

      if (jobData == null)
      {
        logger.error(
          "Print job appears to be a Web Print job, but no data found for UID '" + webPrintUID + "'. " + printEvent);
      }
      return jobData;
    }
    return null;
  }

  /**
   * Rewrites the event from stored Web Print data: protocol, real document name, charge and
   * association accounts, and client machine and IP. It also copies the event's ID, server,
   * printer and page count back onto the job data. Only an errored render ends the workflow, with
   * CANCEL.
   */
  public PrintWorkflowReponse populateWebPrintDataIfRequired(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    WebPrintJobData jobData = getWebPrintJobData(printEvent);
    if (jobData == null) { return PrintWorkflowReponse.Continue; }

    if (logger.isDebugEnabled()) { logger.debug("Populating Web Print data. Before: " + printEvent); }

    // A UID already marked processed is logged and the event is left as it was, so it is not
    // re-associated with the job data a second time.
    if (jobData.isProcessed())
    {
      logger.error(
          "Print job appears to be a Web Print job, but this UID is marked as printed: "
          + jobData.getWebPrintUID() + ". " + printEvent);
      return PrintWorkflowReponse.Continue;
    }

    // The UID is set before the errored check so that even a cancelled job carries it.
    // noTransactionLastCallCleanup later uses it to remove the Web Print files.
    printEvent.setWebPrintUID(jobData.getWebPrintUID());

    if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.Errored)
    {
      logger.error("Web Print job was marked as errored during rendering, e.g. due to timeout. Cancel job.");
      state.setResponse(PrintEventResponse.CANCEL);
      return PrintWorkflowReponse.HasFinalResponse;
    }
    else if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.New)
    {
      // Only New moves to Processing; a job already in another status keeps it.
      jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Processing);
    }

    printEvent.setProtocol(PrintJobProtocol.WEB_PRINT);
    printEvent.setDocumentName(jobData.getDocumentName());

    Account accountToCharge = getAccountManager().getAccountById(jobData.getChargedAccountId());
    Account associatedAccount = getAccountManager().getAccountById(jobData.getAssociatedAccountId());

    // The following style of assignment allows for associating to a
    // user, and selecting a shared account to own the job.
    printEvent.setAssociatedUser(jobData.getAssociatedUserName());
    // Choice of charge: a personal associated account charges personal, and the charged account is
    // then ignored. A shared associated account with a personal charged account associates with
    // the shared account and charges personal. Otherwise the charged shared account is charged.
    if (associatedAccount.isAnyUserPersonalAccount())
    {
      printEvent.chargeToPersonal();
    }
    else
    {
      if (accountToCharge.isAnyUserPersonalAccount())
      {
        printEvent.associateWithSharedChargeToPersonal(associatedAccount);
      }
      else
      {
        printEvent.chargeToSharedAccount(accountToCharge);
      }
    }

    printEvent.setClientMachine(jobData.getClientMachine());
    printEvent.setClientIP(jobData.getClientIP());

    jobData.setEventId(printEvent.getEventID());
    jobData.setServerName(printEvent.getServerName());
    jobData.setPrinterName(printEvent.getPrinterName());
    // Pre-notifications do not update the stored page total; only the final event's count is
    // copied.
    if (!printEvent.isPreNotification()) { jobData.setTotalPages(printEvent.getTotalPages()); }

    if (logger.isDebugEnabled()) { logger.debug("Associated Web Print job data. After: " + printEvent); }

    return PrintWorkflowReponse.Continue;
  }

  /**
   * An invalid job is let through with a final PRINT so that processing stops for it. Valid
   * CUPS-style jobs are then checked against recently seen event IDs.
   */
  public PrintWorkflowReponse checkJobValidity(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (logger.isDebugEnabled())
    {
      if (printEvent.isPreNotification())
      {
        logger.debug("Received pre-notification for print event: " + printEvent);
      }
    }

    boolean valid = true;
    // The checks are chained with else-if, so only the first problem is logged. A job with -1
    // pages and a blank user is reported only for its page count.
    if (printEvent.getTotalPages() < 0)
    {
      logger.warn("Job has negative page count: "
          + printEvent.getTotalPages() + " Details: " + printEvent);
      valid = false;
    }
    else if (StringUtils.isBlank(printEvent.getAssociatedUser()))
    {
      logger.warn("Job has missing username. Details: " + printEvent);
      valid = false;
    }
    else if (StringUtils.isBlank(printEvent.getServerName()))
    {
      logger.warn("Job has missing server name. Details: " + printEvent);
      valid = false;
    }
    else if (StringUtils.isBlank(printEvent.getPrinterName()))
    {
      logger.warn("Job has missing printer name. Details: " + printEvent);
      valid = false;
    }

    if (!valid)
    {
    	getApplicationLogManager().logWarn(
          getClass(), "PrintEventManager.INVALID_PRINT_JOB", printEvent.toString());

      // Invalid jobs are let through rather than cancelled.
      state.setResponse(PrintEventResponse.PRINT);
      return PrintWorkflowReponse.HasFinalResponse;
    }

    // A blank spooler type is handled the same as "CUPS".
    if ("CUPS".equals(printEvent.getSpoolerType()) ||
        StringUtils.isBlank(printEvent.getSpoolerType()))
    {
      if (printEvent.isPreNotification())
      {
        // Only final events are stored and only pre-notifications are looked up. So a
        // pre-notification is skipped when the final event for the same ID was seen less than
        // 180000 ms earlier.
        if (_recentCUPSPrintEvents.hasSeenEventWithin(
          printEvent.getEventID(), REMEMBER_PRINT_EVENTS_TTL_MILLISECONDS))
        {
          logger.debug("Ignoring duplicate pre-notification as we've seen this job id (" +
              printEvent.getEventID() + ") recently.");
          state.setResponse(PrintEventResponse.PRINT);
          return PrintWorkflowReponse.HasFinalResponse;
        }
      }
      else
      {
        _recentCUPSPrintEvents.storeEvent(printEvent.getEventID());
      }
    }

    return PrintWorkflowReponse.Continue;
  }

  /**
   * The OS user is overwritten with the normalised associated user. sendNotifications later
   * compares the two, and pastPrintEventOverrideUserOnReplay may change both.
   */
  public void normalizeUserInformation(PrintWorkflowState state, PrintEvent printEvent)
  {
    printEvent.setAssociatedUser(
      getUserManager().normaliseNetworkUsername(printEvent.getAssociatedUser()));
    printEvent.setOSUser(printEvent.getAssociatedUser());
  }

  public void pastPrintEventOverrideUserOnReplay(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // Non-replayed jobs are left alone.
    if (!printEvent.isReplayedPrint()) { return; }
    Printer p = getPrinterFromDB(state, printEvent);
    Attributes attrs = p.getAttributes();
    // The override applies only when the printer's failure action is PRINT_NEW_WITH_REPLAY and its
    // log-user mode is USER_OVERRIDE. A missing mode defaults to USER_FROM_PRINT_QUEUE, which
    // leaves the user unchanged.
    if (p.getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY &&
       attrs.getEnum("fail.reconnect.log-user-mode",
          PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE) ==
            PrintReconnectLogUserEnum.USER_OVERRIDE)
    {
      String userName = StringUtils.trimToEmpty(
          attrs.getString("fail.reconnect.log-user-name", ""));
      // A blank or whitespace-only configured name keeps the job's own user.
      if (StringUtils.isNotBlank(userName))
      {
        logger.debug("Replay overriding username: " + userName);
        printEvent.setAssociatedUser(userName);
        printEvent.setOSUser(userName);
      }
    }
  }

  public void handleReleaseStationCleanup(PrintWorkflowState state, PrintEvent printEvent)
  {
    // Only pre-notifications are passed to the release station manager; final events are handled
    // in the stage 1 and stage 2 steps.
    if (printEvent.isPreNotification())
    {
      getReleaseStationManager().processPreNotification(printEvent);
    }
  }

  public void createPrinterIfRequired(PrintWorkflowState state, PrintEvent printEvent)
  {
    // An existing printer needs no work. The lookup goes through the state so the result can be
    // reused by later steps.
    Printer p = state.getPrinterFromDB(printEvent, getPrinterManager());
    if (p != null) { return; }

    long printerId;
    try
    {
      // Create the printer through the secondary datasource.
      ThreadDetails.setValue("USE_SECONDARY_DATASOURCE", true);

      printerId = ServiceUtils.createPrinterIfRequired(
        getPrinterManager(), printEvent.getServerName(), printEvent.getPrinterName(), "");
    }
    finally
    {
      // Removed in finally so that a failed creation does not leave the secondary-datasource flag
      // set on this thread.
      ThreadDetails.removeValue("USE_SECONDARY_DATASOURCE");
    }
    // Caches the new printer ID in the state so that later lookups for this server and printer
    // name can find it.
    state.saveCachedPrinterId(printerId, printEvent.getServerName(), printEvent.getPrinterName());
  }

  public PrintWorkflowReponse handleAuthenticationPopup(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // A response that is already a hold or cancel is kept and the popup is not run.
    if (state.getResponse().getPrintEventAction().isHoldOrCancel()) { return PrintWorkflowReponse.Continue; }
    PrintEventResponse r = getAuthenticationPrintEventManager().processPrintEvent(state, printEvent);
    state.setResponse(r);
    // A hold or cancel from the authentication manager ends the workflow; any other response is
    // stored and processing goes on.
    if (r.getPrintEventAction().isHoldOrCancel()) { return PrintWorkflowReponse.HasFinalResponse; }
    return PrintWorkflowReponse.Continue;
  }

  public PrintWorkflowReponse createUserIfRequired(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // When the user already exists, creation is skipped.
    User u = state.getAssociatedUserFromDB(printEvent, getUserManager());
    if (u != null) { return PrintWorkflowReponse.Continue; }

    UserManagerImpl.UserCreationEnum userCreation = ServiceUtils.createUserIfRequired(
      getUserManager(), printEvent.getAssociatedUser());

    // A user that still does not exist after the creation attempt ends the workflow. The job is
    // printed if usage is still allowed, and cancelled otherwise.
    if (!userCreation.isUserExists())
    {
      if (userCreation.isAllowUsage())
      {
        state.setResponse(PrintEventResponse.PRINT);
        return PrintWorkflowReponse.HasFinalResponse;
      }
      else
      {
        // Pre-notifications do not write the warning; only the final event for a denied job does.
        if (!printEvent.isPreNotification()) {
        	getApplicationLogManager().logWarn(PrintEventOperationsManager.class,
              "PrintWorkflowManager.user-creation-setting-denies-job",
              printEvent.getAssociatedUser(), printEvent.getClientMachineOrIp());
        }
        state.setResponse(PrintEventResponse.CANCEL);
        return PrintWorkflowReponse.HasFinalResponse;
      }
    }
    return PrintWorkflowReponse.Continue;
  }

  /**
   * Sets the color page count and grayscale flag from the printer's detection mode, then costs
   * final events with CostCalculator. It runs again after conversions and redirects, so it has to
   * produce the same result when called repeatedly on one event.
   */
  public void normaliseColorInfoAndCalculateJobCost(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    Printer p = getPrinterFromDB(state, printEvent);

    PrinterColorDetectionMode colorMode;
    // External devices are treated as reporting page-level color counts, whatever detection mode
    // is configured.
    if (p.isExternalDevice()) { colorMode = PrinterColorDetectionMode.COLOR_PAGE_LEVEL; }
    else { colorMode = p.getColorDetectionMode(); }

    printEvent.setColorPagesEstimated(false);

    // Four cases. Grayscale queues zero the color count. Page-level mode with a known count (0 or
    // more) derives the grayscale flag from that count. A job flagged grayscale zeroes the count.
    // Otherwise every page is treated as color and the count is marked as estimated.
    if (colorMode == PrinterColorDetectionMode.GRAYSCALE)
    {
      printEvent.setTotalColorPages(0);
      printEvent.setGrayScale(true);
    }
    else if (colorMode == PrinterColorDetectionMode.COLOR_PAGE_LEVEL &&
        printEvent.getTotalColorPages() >= 0)
    {
      printEvent.setGrayScale(printEvent.getTotalColorPages() == 0);
    }
    else if (printEvent.isGrayScale())
    {
      // No page level color data, so trust the job's grayscale flag.
      printEvent.setTotalColorPages(0);
    }
    else
    {
      // Example: a 10-page job with no usable color count and no grayscale flag is costed as 10
      // color pages, with colorPagesEstimated set.
      printEvent.setTotalColorPages(printEvent.getTotalPages());
      printEvent.setColorPagesEstimated(true);
    }

    // Caps the color count at the page total; for example, 12 color pages on a 10-page job become
    // 10.
    if (printEvent.getTotalColorPages() > printEvent.getTotalPages())
    {
      printEvent.setTotalColorPages(printEvent.getTotalPages());
    }

    // Pre-notifications are never costed; only the final event gets a cost, and for Web Print jobs
    // it is mirrored onto the job data.
    if (!printEvent.isPreNotification())
    {
      printEvent.setCost(getCostCalculator().calculateCost(state, printEvent));

      if (printEvent.isWebPrintJob())
      {
        WebPrintJobData webPrintJobData =
          getWebPrintManager().getJobStatus(printEvent.getWebPrintUID());

        if (webPrintJobData != null) { webPrintJobData.setCost(printEvent.getCost()); }
      }
    }
  }

  public PrintWorkflowReponse handleAccountSelectionPopup(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // A hold or cancel set by an earlier step is kept and the popup is skipped.
    if (state.getResponse().getPrintEventAction().isHoldOrCancel())
    {
      return PrintWorkflowReponse.Continue;
    }
    // Syncs the user with the external account system before the account selection popup runs.
    getUserManager().syncUserWithExtAccount(printEvent.getAssociatedUser(), null);

    PrintEventResponse r =
      getUserPrintEventManager().processPrintEvent(state, printEvent);
    state.setResponse(r);
    if (r.getPrintEventAction().isHoldOrCancel())
    {
      return PrintWorkflowReponse.HasFinalResponse;
    }
    return PrintWorkflowReponse.Continue;
  }

  public PrintWorkflowReponse checkForShortCircuitForHeldJob(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // For Web Print jobs the last action time is updated on every poll of a held job.
    WebPrintJobData webPrintJobData = getWebPrintJobData(printEvent);
    if (webPrintJobData != null)
    {
      webPrintJobData.updateLastActionTime();
    }

  	// The three managers are asked in order: authentication, then user popup, then release
  	// station. The first one that answers HOLD supplies the final response, and the ones after it
  	// are not asked.
  	PrintEventResponse r =
  	  getAuthenticationPrintEventManager().checkForShortCircuitForHeldJob(printEvent);
  	if (r.getPrintEventAction() == PrintEventActionEnum.HOLD)
  	{
  	  state.setResponse(r);
  	  return PrintWorkflowReponse.HasFinalResponse;
  	}

  	// Access the job's script state so it does not expire while the job is held.
  	_printEventScriptState.get(printEvent.getEventID());

    r = getUserPrintEventManager().
      checkForShortCircuitForHeldJob(state, printEvent);
    if (r.getPrintEventAction() == PrintEventActionEnum.HOLD)
    {
      state.setResponse(r);
      return PrintWorkflowReponse.HasFinalResponse;
    }

    r = getReleaseStationManager().checkForShortCircuitForHeldJob(state, printEvent);
    if (r.getPrintEventAction() == PrintEventActionEnum.HOLD)
    {
      state.setResponse(r);
      return PrintWorkflowReponse.HasFinalResponse;
    }

    return PrintWorkflowReponse.Continue;
  }

  public PrintWorkflowReponse handleReleaseStationStage1(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (state.getResponse().getPrintEventAction().isHoldOrCancel())
    {
      return PrintWorkflowReponse.Continue;
    }
    PrintEventResponse r = getReleaseStationManager().processPrintEventStage1(printEvent, state);
    state.setResponse(r);
    if (r.getPrintEventAction().isHoldOrCancel())
    {
      return PrintWorkflowReponse.HasFinalResponse;
    }
    return PrintWorkflowReponse.Continue;
  }

  public void setupDefaultAccountAssociations(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // Jobs charged to a personal account are invoiced.
    if (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL)
    {
      // Shared-account charges leave the invoice flag as it was.
      printEvent.setInvoice(true);
    }

    // A non-empty personal account priority from a script replaces the event's default order.
    // determineAccountsToCharge reads that order when it picks accounts.
    ScriptWorkflowState ss = state.getScriptWorkflowState();
    if (ss != null)
    {
      List<AccountTypeEnum> prio = ss.getActionPersonalAccountPriority();
      if (prio != null && prio.size() > 0)
      {
        logger.debug("Script setting alternate personal account priority");
        printEvent.setPersonalAccountPriority(prio);
      }
    }
  }

  /**
   * Applies up to three adjustments to the current cost one after another, so they compound: popup
   * charge rates, the user's percentage rate, then the shared account's override rate. Example:
   * cost 2.00, user rate 50 gives 1.00, and shared rate 80 then gives 0.80. Each step clamps a
   * negative result to 0.
   */
  public void applyCostAdjustments(
      PrintWorkflowState state, PrintEvent printEvent)
  {
	// May be overridden by per charge adjustments from popup
	List<ChargeRate> rates = printEvent.getChargeRates();
	// ChargeRate.adjustCost receives the page total and copy count together with the rates picked
	// in the popup.
	if (rates != null && rates.size() > 0)
	{
      double adjustedCost =
        ChargeRate.adjustCost(printEvent.getCost(),
          rates, printEvent.getTotalPages(), printEvent.getCopies());

      if (adjustedCost < 0)
      {
        logger.error("Adjusted cost is less than zero!: " + adjustedCost);
        adjustedCost = 0;
      }

      if (logger.isDebugEnabled())
      {
        logger.debug("Applying popup selected charge rate: " + rates);
      }

	  printEvent.setCost(adjustedCost);
	}

	User user = getAssociatedUserFromDB(state, printEvent);
    Attributes userAttr = user.getAttributes();
    // The user's rate applies only when both the override-printer-settings flag and the apply-rate
    // flag are true.
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
        userAttr.getBoolean("apply-printer-cost-adjustment-rate", false))
    {
      // A missing rate defaults to 100 percent, which leaves the cost unchanged.
      double rate = userAttr.getDouble("printer-cost-adjustment-rate-percent", 100d);
      double adjustedCost = printEvent.getCost() * (rate/100d);

      if (adjustedCost < 0)
      {
        logger.error("Adjusted cost is less than zero!: " + adjustedCost);
        adjustedCost = 0;
      }

      if (logger.isDebugEnabled())
      {
        logger.debug(
            "Applying user level charge rate to print job. " +
            "Cost before: " + printEvent.getCost() +
            ", Cost after: " + adjustedCost);
      }

      printEvent.setCost(adjustedCost);
    }

    // Apply the shared account's cost override rate
    if (printEvent.getSharedAccount() != null)
    {
      // The rate is an integer percentage; dividing by 100d keeps the fraction, so 75 gives 0.75
      // and not the 0 that integer division would give.
      int rate = printEvent.getSharedAccount().getCostOverrideRate();
      double adjustedCost = printEvent.getCost() * (rate/100d);

      if (adjustedCost < 0)
      {
        logger.error("Adjusted cost is less than zero!: " + adjustedCost);
        adjustedCost = 0;
      }

      if (logger.isDebugEnabled())
      {
        logger.debug(
            "Applying shared account level charge rate to print job. " +
            "Cost before: " + printEvent.getCost() +
            ", Cost after: " + adjustedCost);
      }

      printEvent.setCost(adjustedCost);
    }
  }

  /**
   * When external accounts are enabled, the cost is replaced by whatever the account manager
   * calculates for an unsaved usage log built from the event and its accounts.
   */
  public void applyCostAdjustmentsExternal(
      PrintWorkflowState state, PrintEvent printEvent)
  {
	if (getAccountManager().isExternalAccountsEnabled())
	{
	  User user = getAssociatedUserFromDB(state, printEvent);
      Account accountToCharge = printEvent.getLegacyAccountToCharge(user);
      Account associatedAccount = printEvent.getLegacyAssociatedAccount(user);
	  Printer printer = getPrinterFromDB(state, printEvent);

	  // This log only carries the job's details to the account manager; this method does not save
	  // it.
	  PrinterUsageLog printLog =
	    new PrinterUsageLog(printer, user, printEvent, accountToCharge, associatedAccount);

	  getAccountManager().calculateAdjustedUsageChargeUsingExternalAccount(accountToCharge, printLog);
	  printEvent.setCost(printLog.getUsageCost());
	}
  }

  /**
   * Applies script-requested conversions (duplex, grayscale, copy count) and then the printer's
   * conversion filters. The job is re-costed afterwards unless the script fixed a new cost. Denied
   * or cancelled jobs are skipped.
   */
  public void applyConversionFilters(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (state.hasPrintingBeenDeniedOrCancelled()) { return; }

    boolean changesApplied = false;
    // -1 means that no script cost is set; a script state supplies its own value, and only values
    // of 0 or more stop the re-costing.
    double scriptCost = -1;

    if (state.getScriptWorkflowState() != null)
    {
      if (state.getScriptWorkflowState().isConvertToDuplex())
      {
        printEvent.convertToDuplex();
        changesApplied = true;
      }
      if (state.getScriptWorkflowState().isConvertToGrayscale())
      {
        printEvent.convertToGrayscale();
        changesApplied = true;
      }
      Integer changeCopies = state.getScriptWorkflowState().getChangeCopies();
      if (changeCopies != null)
      {
        printEvent.convertToNumberOfCopies(changeCopies);
        changesApplied = true;
      }
      scriptCost = state.getScriptWorkflowState().getActionNewCost();
    }

    Printer printer = getPrinterFromDB(state, printEvent);
    User user = getAssociatedUserFromDB(state, printEvent);

    // Every conversion filter in the list sets changesApplied, whether or not it altered the
    // event, so a printer with any conversion filters causes re-costing.
    for (PrintEventFilter filter : printer.getPrintEventConversions(true))
    {
      if (logger.isDebugEnabled()) { logger.debug("Applying conversion filter: " + filter); }
      filter.filterPrintEvent(printEvent, printer, getPrinterStateCache(), user);
      changesApplied = true;
    }

    if (changesApplied)
    {
      // A script cost of 0 or more stops normaliseColorInfoAndCalculateJobCost from overwriting
      // it.
      if (scriptCost >= 0)
      {
        logger.debug("Script cost has been set to " + scriptCost + ", don't recalculate after conversion.");
      }
      else
      {
        // Recalculate the cost of the converted job
        normaliseColorInfoAndCalculateJobCost(state, printEvent);
      }
    }
  }

  /**
   * Cancels the job when the printer is disabled or when a printer filter rejects it, and records
   * the denied reason. The disabled-printer check comes before the script bypass and the user
   * override, so neither of them can print to a disabled printer.
   */
  public void applyNonCostRelatedFilters(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (state.hasPrintingBeenDeniedOrCancelled()) { return; }

    Printer printer = getPrinterFromDB(state, printEvent);

    if (printer.isCurrentlyDisabled())
    {
      state.setDeniedReason(PrintDeniedReasonEnum.PRINTER_DISABLED);
      state.setResponse(PrintEventResponse.CANCEL);
      return;
    }

    if (state.getScriptWorkflowState() != null &&
        state.getScriptWorkflowState().isActionBypassPrintFilters())
    {
      logger.debug("Script disabling print filters.");
      return;
    }

    User user = getAssociatedUserFromDB(state, printEvent);
    Attributes userAttr = user.getAttributes();
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
        userAttr.getBoolean("dont-apply-printer-filter-rules", false))
    {
      logger.debug("Skipping filter restrictions due to user level override");
    }
    else
    {
      boolean applyFilters;
      // Unless the printer restricts filtering to restricted users, every user is filtered.
      // Otherwise only users whose built-in account is restricted are.
      if (!printer.isApplyFiltersToRestrictedOnly())
      {
        applyFilters = true;
      }
      else
      {
        applyFilters = user.getBuiltInUserAccount().isRestricted();
      }

      if (applyFilters)
      {
        // The first filter that does not allow the job sets the denied reason and CANCEL, and the
        // remaining filters are not run.
        for (PrintEventFilter filter : printer.getPrintEventFilters(true))
        {
          if (logger.isDebugEnabled()) { logger.debug("Applying print filter: " + filter); }
          PrintEventFilter.FilterResult filterResult = filter.filterPrintEvent(printEvent, printer, getPrinterStateCache(), user);
          if (!filterResult.isAllowed())
          {
            if (logger.isDebugEnabled()) { logger.debug("Print event denied by filter. Reason: " + filterResult.getDeniedReason()); }

            state.setDeniedReason(filterResult.getDeniedReason());
            state.setResponse(PrintEventResponse.CANCEL);
            return;
          }
        }
      }
    }
  }

  /**
   * Runs release station stage 2 for jobs not yet denied. A hold or cancel from it ends the
   * workflow. If it does not, a redirect set by the print script takes precedence over a REDIRECT
   * from the release station. A Web Print job that is held is marked HeldInHoldRelease.
   */
  public PrintWorkflowReponse handleReleaseStationStage2(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (!state.hasPrintingBeenDeniedOrCancelled())
    {
      Printer printer = getPrinterFromDB(state, printEvent);

      PrintEventResponse r =
        getReleaseStationManager().processPrintEventStage2(printer, printEvent, state);
      state.setResponse(r);

      if (r.getPrintEventAction() == PrintEventActionEnum.HOLD && printEvent.isWebPrintJob())
      {
        WebPrintJobData webPrintJobData =
          getWebPrintManager().getJobStatus(printEvent.getWebPrintUID());

        if (webPrintJobData != null)
        {
          webPrintJobData.setStatus(WebPrintJobData.WebPrintJobStatus.HeldInHoldRelease);
        }
      }

      ScriptWorkflowState sws = state.getScriptWorkflowState();

      if (r.getPrintEventAction().isHoldOrCancel())
      {
        return PrintWorkflowReponse.HasFinalResponse;
      }
      else if (sws != null && StringUtils.isNotBlank(sws.getActionRedirectServerName()))
      {
        logger.debug("Print script caused redirect");
        String targetServerName = sws.getActionRedirectServerName();
        String targetPrinterName = sws.getActionRedirectPrinterName();

        String redirectUID = getJobRedirectionManager()
          .generateRedirectUID(printEvent.getJobID(), targetServerName, targetPrinterName);
        // The script's redirect replaces the release station's response, with a new UID generated
        // for the script's target.
        r = PrintEventResponse.createRedirectInstance(targetServerName, targetPrinterName, redirectUID);
        state.setResponse(r);

        // Script redirects re-cost the job only if the script asked for it, and never re-run
        // filters.
        performRedirectTasks(state, printEvent, r, sws.isActionRedirectRecalcCost(), false);
      }
      else if (r.getPrintEventAction() == PrintEventActionEnum.REDIRECT)
      {
        // Release station redirects use the printer's own target-overrides-settings attribute,
        // through the three-argument overload.
        performRedirectTasks(state, printEvent, r);
      }
    }

    return PrintWorkflowReponse.Continue;
  }

  /**
   * A single printer attribute, off by default, controls whether both cost and filters are
   * re-applied for the redirect target.
   */
  private void performRedirectTasks(
      PrintWorkflowState state, PrintEvent printEvent,
      PrintEventResponse r)
  {
    // Re-apply cost or filters if the redirect target printer overrides these settings
    Printer originalPrinter = getPrinterFromDB(state, printEvent);
    boolean override = originalPrinter.getAttributes().getBoolean(
      "redirect.target-overrides-settings", false);

    performRedirectTasks(state, printEvent, r, override, override);
  }

  private void performRedirectTasks(
      PrintWorkflowState state, PrintEvent printEvent,
      PrintEventResponse r, boolean targetOverrideCost,
      boolean targetOverrideFilters)
  {
    // Callers must pass a REDIRECT response.
    if (r.getPrintEventAction() != PrintEventActionEnum.REDIRECT)
    {
      throw new IllegalArgumentException("PrintEventResponse not a REDIRECT");
    }

    logger.debug("Instructed to redirect print event.");

    // A color job sent to a grayscale queue is forced to grayscale and re-costed. This happens
    // before the event's printer and server names are switched to the target.
    if (!printEvent.isGrayScale())
    {
      Printer newPrinter = getPrinterManager().getPrinter(
          r.getRedirectServerName(), r.getRedirectPrinterName());

      if (newPrinter != null)
      {
        if (newPrinter.getColorDetectionMode() == PrinterColorDetectionMode.GRAYSCALE)
        {
          logger.debug("Destination printer is grayscale, force job to grayscale.");
          printEvent.setTotalColorPages(0);
          printEvent.setGrayScale(true);
          printEvent.setColorPagesEstimated(false);
          normaliseColorInfoAndCalculateJobCost(state, printEvent);
        }
      }
    }

    // The original names are kept so that saveAndComplete can load the original printer and record
    // the job against it as well.
    printEvent.setOriginalPrinterName(printEvent.getPrinterName());
    printEvent.setOriginalServerName(printEvent.getServerName());

    // From here on the event names the target queue, so the re-costing and filtering below run
    // with the target's names.
    printEvent.setPrinterName(r.getRedirectPrinterName());
    printEvent.setServerName(r.getRedirectServerName());

    if (logger.isDebugEnabled())
    {
      logger.debug("New target print event: " + printEvent.toString());
    }

    // Reapply costing if necessary
    if (targetOverrideCost)
    {
      logger.debug("Reapplying job cost based on new target queue");
      normaliseColorInfoAndCalculateJobCost(state, printEvent);
    }
    // Reapply filters if necessary
    if (targetOverrideFilters)
    {
      logger.debug("Reapplying filters based on new target queue");
      applyNonCostRelatedFilters(state, printEvent);
    }
  }

  /**
   * Only virtual queues are balanced. The chosen queue is sent back as a redirect, and the
   * redirect tasks then run on the event.
   */
  public PrintWorkflowReponse performLoadBalancingIfRequired(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (state.hasPrintingBeenDeniedOrCancelled()) { return PrintWorkflowReponse.Continue; }

    Printer p = getPrinterFromDB(state, printEvent);
    if (!p.isVirtualQueue()) { return PrintWorkflowReponse.Continue; }

    JobRedirectionManager.BestQueueResponse response =
      getJobRedirectionManager().chooseBestQueue(printEvent, null);

    if (response.getBestQueue() == null)
    {
      // InvalidConfiguration cancels with a final response and an application log error.
      // AllDisabled records PRINTER_DISABLED with CANCEL but returns Continue, so later steps
      // still run with the denied state. Any other reason throws.
      switch(response.getErrorReason())
      {
        case InvalidConfiguration:
          state.setResponse(PrintEventResponse.CANCEL);
          getApplicationLogManager().logError(
              getClass(), "PrintEventOperationsManager.invalid-load-balance-configuration",
              p.getDisplayName(), printEvent.getAssociatedUser());
          return PrintWorkflowReponse.HasFinalResponse;
        case AllDisabled:
          logger.debug("All compatable queues are disabled");
          state.setDeniedReason(PrintDeniedReasonEnum.PRINTER_DISABLED);
          state.setResponse(PrintEventResponse.CANCEL);
          return PrintWorkflowReponse.Continue;
        default:
          throw new ApplicationException("Unexpected reponse from chooseBestQueue call");
      }
    }

    Printer target = response.getBestQueue();

    // Instruct the client to redirect the print job to the target printer.
    String redirectUID = getJobRedirectionManager()
        .generateRedirectUID(printEvent.getJobID(), target.getServerName(), target.getPrinterName());
    PrintEventResponse r = PrintEventResponse.createRedirectInstance(
      target.getServerNameUnnormalised(), target.getPrinterNameUnnormalised(), redirectUID);
    state.setResponse(r);

    performRedirectTasks(state, printEvent, r);
    return PrintWorkflowReponse.Continue;
  }

  /**
   * Runs three checks in turn: user printing disabled, shared account disabled, and external
   * account permission. Each check is skipped once a denial is already in effect. The checks set
   * only the denied reason; the final block turns any denial into CANCEL.
   */
  public void checkIfAccountCanBeUsed(PrintWorkflowState state, PrintEvent printEvent)
  {
    if (!state.hasPrintingBeenDeniedOrCancelled())
    {
      User user = getAssociatedUserFromDB(state, printEvent);

      if (user.isPrintingCurrentlyDisabled())
      {
        state.setDeniedReason(PrintDeniedReasonEnum.USER_PRINTING_DISABLED);
      }
    }
    if (!state.hasPrintingBeenDeniedOrCancelled())
    {
      if (printEvent.getSharedAccount() != null)
      {
        if (printEvent.getSharedAccount().isCurrentlyDisabled())
        {
          state.setDeniedReason(PrintDeniedReasonEnum.ACCOUNT_NOT_PERMITTED);
        }
      }
    }
	if (!state.hasPrintingBeenDeniedOrCancelled())
    {
	  if (getAccountManager().isExternalAccountsEnabled())
	  {
	    User user = getAssociatedUserFromDB(state, printEvent);
	    Account accountToCharge = printEvent.getLegacyAccountToCharge(user);
	    Account associatedAccount = printEvent.getLegacyAssociatedAccount(user);
	    Printer printer = getPrinterFromDB(state, printEvent);

	    PrinterUsageLog printLog =
	      new PrinterUsageLog(printer, user, printEvent, accountToCharge, associatedAccount);

  	    // Permission comes from the external account system through an unsaved usage log built
  	    // from the job.
  	    if (!getAccountManager().isAllowedToUseAccountsForUsageUsingExternalAccount(
  	        user, accountToCharge, associatedAccount, printLog))
  	    {
          state.setDeniedReason(PrintDeniedReasonEnum.ACCOUNT_NOT_PERMITTED);
  	    }
	  }
	}

    if (state.hasPrintingBeenDeniedOrCancelled())
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Denied reason is: " + state.getDeniedReason() +
            (printEvent.isPreNotification() ? " (pre-notification)" : ""));
      }
      state.setResponse(PrintEventResponse.CANCEL);
    }
  }

  /**
   * Refuses jobs that the charged accounts cannot pay for. It first syncs external balances and
   * runs any automatic top-up. Jobs already denied, and jobs with existing usage transactions
   * (already charged), are skipped.
   */
  public void syncAccountAndCheckAvailableCreditIfRequired(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (state.hasPrintingBeenDeniedOrCancelled()) { return; }

    if (printEvent.getUsageTransactionIds() != null)
    {
      // If we have already charged for this usage, don't try charge again
      return;
    }

    User user = state.getAssociatedUserFromDB(printEvent, getUserManager());

    // Uses the same account choice as saveAndComplete, so the credit check covers the accounts
    // that will actually be charged.
    List<Account> accountsToCharge = determineAccountsToCharge(printEvent, user);

    if (getAccountManager().isExternalAccountsEnabled())
    {
      for (Account account : accountsToCharge)
      {
        getAccountManager().syncExternalAccountBalance(account, null);
      }
    }

    ServiceUtils.performAccountTopupIfRequired(
      printEvent.getAssociatedUser(), accountsToCharge, printEvent, getAccountManager());

    // Checks whether the balance can drop by the cost; for example, a 1.50 job asks whether -1.50
    // is allowed. Jobs already completed skip the check.
    if (!printEvent.isAlreadyCompleted() &&
        !getAccountManager().allowBalanceAdjustment(
          accountsToCharge, -printEvent.getCost()))
    {
      state.setDeniedReason(PrintDeniedReasonEnum.NO_CREDIT);
      state.setResponse(PrintEventResponse.CANCEL);
    }
  }

  /**
   * Writes the property changes a print script queued to user, printer and global config
   * attributes, then clears the queues. Clearing them means a later call for the same state does
   * not apply them again, which keeps increments from being applied twice.
   */
  private void saveScriptProperties(PrintWorkflowState state, PrintEvent printEvent)
  {
	ScriptWorkflowState scriptState = state.getScriptWorkflowState();
	if (scriptState == null) { return; }

	// Only CANCEL counts as not printed; HOLD and REDIRECT responses count as printed.
	final boolean isPrinted = state.getResponse().getPrintEventAction() != PrintEventActionEnum.CANCEL;
	if (logger.isDebugEnabled()) { logger.debug("Saving script user properties. Printed: " + isPrinted); }

	if (scriptState.getUserProps().hasOperations())
	{
      // The user is loaded only when there are user operations to apply.
      final User u = getAssociatedUserFromDB(state, printEvent);

      applyScriptProps(scriptState.getUserProps().getSetOpsMap(), isPrinted,
        new ApplyProp<Object>() {
          public void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<Object> op) {
          	if (logger.isDebugEnabled()) { logger.debug("setting user property, key= " + name +
              ", value= " + op.getValue()); }
            u.getAttributes().setString(name, op.getValue().toString());
          }
        });

      applyScriptProps(scriptState.getUserProps().getIncrOpsMap(), isPrinted,
        new ApplyProp<Double>() {
          public void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<Double> op) {
          	if (logger.isDebugEnabled()) { logger.debug("incrementing user property, key= " + name +
              ", value= " + op.getValue() + ", existing value= " + u.getAttributes().getDouble(name, 0d)); }
            // A missing property counts as 0; for example, an existing 3.0 incremented by 2.0
            // becomes 5.0.
            double incrValue = op.getValue() + u.getAttributes().getDouble(name, 0d);
            u.getAttributes().setDouble(name, incrValue);
          }
        });
	}

	if (scriptState.getPrinterProps().hasOperations())
	{
      // Printer properties go to the original printer, not to a redirect target.
      final Printer p = getOriginalPrinterFromDB(state, printEvent);

      applyScriptProps(scriptState.getPrinterProps().getSetOpsMap(), isPrinted,
        new ApplyProp<Object>() {
          public void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<Object> op) {
          	if (logger.isDebugEnabled()) { logger.debug("setting printer property, key= " + name +
              ", value= " + op.getValue()); }
            p.getAttributes().setString(name, op.getValue().toString());
          }
        });

      applyScriptProps(scriptState.getPrinterProps().getIncrOpsMap(), isPrinted,
        new ApplyProp<Double>() {
          public void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<Double> op) {
          	if (logger.isDebugEnabled()) { logger.debug("incrementing printer property, key= " + name +
              ", value= " + op.getValue() + ", existing value= " + p.getAttributes().getDouble(name, 0d)); }
            double incrValue = op.getValue() + p.getAttributes().getDouble(name, 0d);
            p.getAttributes().setDouble(name, incrValue);
          }
        });
	}

    // Global properties go to ConfigManager. There is no hasOperations guard, so empty maps simply
    // apply nothing.
    applyScriptProps(scriptState.getGlobalProps().getSetOpsMap(), isPrinted,
      new ApplyProp<Object>() {
        public void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<Object> op) {
        	if (logger.isDebugEnabled()) { logger.debug("setting global property, key= " + name +
            ", value= " + op.getValue()); }
          _configManager.setString(name, op.getValue().toString());
        }
      });

    applyScriptProps(scriptState.getGlobalProps().getIncrOpsMap(), isPrinted,
      new ApplyProp<Double>() {
        public void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<Double> op) {
          if (logger.isDebugEnabled()) { logger.debug("incrementing global property, key= " + name +
            ", value= " + op + ", existing value= " + _configManager.getDouble(name, 0d)); }
          Double incrValue = op.getValue() + _configManager.getDouble(name, 0d);
          _configManager.setDouble(name, incrValue);
        }
      });

	scriptState.getUserProps().clear();
	scriptState.getPrinterProps().clear();
	scriptState.getGlobalProps().clear();
  }

  /**
   * Applies each queued operation when the job printed, or when the operation is flagged to be
   * saved even if the job is cancelled.
   */
  private <T> void applyScriptProps(
      Map<String, ScriptWorkflowState.PropertyOperations.Operation<T>> operations, boolean isPrinted, ApplyProp<T> apply)
  {
	for (Map.Entry<String, ScriptWorkflowState.PropertyOperations.Operation<T>> entry : operations.entrySet())
	{
      String name = entry.getKey();
      ScriptWorkflowState.PropertyOperations.Operation<T> op = entry.getValue();

      if (isPrinted || op.isSaveWhenCancelled())
      {
        apply.apply(name, op);
      }
	}
  }

  /**
   * Final step for every job. It builds and saves the usage log, finishes watermarking and
   * conversion parameters on the response, archives or deletes the job files, and links earlier
   * transactions. It then charges and records statistics for allowed jobs, or logs the denial, and
   * updates Web Print status.
   */
  public void saveAndComplete(PrintWorkflowState state, PrintEvent printEvent)
  {
    appLogJobStatusIfInError(printEvent);

    User user = getAssociatedUserFromDB(state, printEvent);

    List<Account> accountsToCharge = determineAccountsToCharge(printEvent, user);

    // The shared account is reloaded by ID through the account manager, not taken from the event.
    Account associatedSharedAccount = printEvent.getSharedAccount() == null ? null
        : getAccountManager().getAccountById(printEvent.getSharedAccount().getId());

    // The associated account is the shared account when there is one, and the user's built-in
    // account otherwise.
    Account associatedAccount =
                  associatedSharedAccount != null ? associatedSharedAccount : user.getBuiltInUserAccount();

    // We now have the option to log the charged account in PrinterUsageLog
    // Same logic applies as in determineAccountsToCharge
    Account logAccountToCharge =
                     (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL) ?
                                            user.getBuiltInUserAccount() : associatedSharedAccount;
  
    // For logging action
    Printer printer = getPrinterFromDB(state, printEvent);
    // Only redirected jobs need the original printer; for other jobs it is the same printer.
    Printer origPrinter = printEvent.isRedirected() ?
      getOriginalPrinterFromDB(state, printEvent) : printer;

    PrinterUsageLog printLog =
      new PrinterUsageLog(printer, user, printEvent, logAccountToCharge, associatedAccount);

    // Allowed jobs record paper use according to job type. Denied jobs are logged as not charged;
    // cancellation-type reasons still count as allowed usage, flagged cancelled.
    if (!state.hasPrintingBeenDeniedOrCancelled())
    {
      printLog.setProducedPaper(printEvent.getPrintJobType().isProducesPaper());
      printLog.setUsageAllowed(true);
    }
    else
    {
      printLog.setProducedPaper(false);
      printLog.setDeniedReason(state.getDeniedReason());
      printLog.setRefundStatus(RefundStatusEnum.NOT_CHARGED);
      if (state.getDeniedReason().isCancellationType())
      {
        printLog.setUsageAllowed(true);
        printLog.setCancelled(true);
      }
      else
      {
        printLog.setUsageAllowed(false);
      }

      // When the printer's release mode is not DISABLED, the release station is also given the
      // denied job.
      ReleaseMode mode = printer.getReleaseStationMode();
      if (mode != ReleaseMode.DISABLED)
      {
        getReleaseStationManager().createAndAddDeniedPrintEvent(printEvent, state.getDeniedReason());
      }
    }

    // Scripting specific additions to log: comment and signature
    String watermarkOverrideText = null;
    if (state.getScriptWorkflowState() != null) {
      ScriptWorkflowState ss = state.getScriptWorkflowState();

      // The script comment is appended after a space; for example, an existing "Draft" and a
      // script comment " urgent " become "Draft urgent".
      if (StringUtils.isNotBlank(ss.getActionAddComment()))
      {
        printLog.setComment(
          StringUtils.trimToEmpty(printLog.getComment())
          + ' ' + StringUtils.trimToEmpty(ss.getActionAddComment()));
      }
      watermarkOverrideText = ss.getActionSetWatermarkText();
    }

    // Apply watermark if needed
    if (printEvent.getPrintJobType() == PrintJobType.PRINT &&
        !state.hasPrintingBeenDeniedOrCancelled() &&
        !printEvent.isAlreadyCompleted())
    {
      logger.debug("Check for watermark, and forced attributes");
      // Any watermark or conversion change to the response also needs a redirect UID. A response
      // that is already a redirect carries one from createRedirectInstance, so no new UID is made
      // for it.
      boolean generateRedirectUID = false;

      Pair<WatermarkParams, String> watermarkDetails =
        getWatermarkManager().getWatermarkDetails(
            state, printEvent, watermarkOverrideText);

      if (watermarkDetails.get0() != null)
      {
        logger.debug("Apply watermark");
        state.setResponse(PrintEventResponse.applyWatermarkParams(
            state.getResponse(), watermarkDetails.get0()));
        generateRedirectUID = true;
      }

      if (watermarkDetails.get1() != null)
      {
        // A signature from the watermark manager is stored on the usage log.
        printLog.setSignature(watermarkDetails.get1());
      }

      if (printEvent.isConvertingToDuplex())
      {
        logger.debug("Apply duplex conversion");
        state.setResponse(PrintEventResponse.applyConvertToDuplexParam(state.getResponse()));
        generateRedirectUID = true;
      }

      if (printEvent.isConvertingToGrayscale())
      {
        logger.debug("Apply grayscale conversion");
        state.setResponse(PrintEventResponse.applyConvertToGrayscaleParam(state.getResponse()));
        generateRedirectUID = true;
      }

      if (printEvent.isChangingNumberOfCopies())
      {
        logger.debug("Apply copy count conversion");
        state.setResponse(PrintEventResponse.applyChangeCopiesParam(
          state.getResponse(), printEvent.getCopies()));
        generateRedirectUID = true;
      }

      if (generateRedirectUID)
      {
        if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.REDIRECT)
        {
          logger.debug("Already redirecting, don't generate new UID");
        }
        else
        {
          String redirectUID = getJobRedirectionManager()
              .generateRedirectUID(printEvent.getJobID(),
                  printEvent.getServerName(), printEvent.getPrinterName());

          state.setResponse(PrintEventResponse.applyRedirectUIDParam(
              state.getResponse(), redirectUID));
        }
      }
    }

    // Remove the document name from the print log if the configuration
    // has been set to not store them.
    if (!getConfigManager().getBoolean(
      "logging.print-log.store-document-name"))
    {
      // Only the usage log loses the name; the event keeps it, and the text log below still
      // records it.
      printLog.setDocumentName("");
    }
    
    // Archive job if necessary.
    String archivePath = printEvent.getArchivePath();
    String jobUid = printEvent.getJobUid();

    // An archived job's metadata is passed on. For a job that is not archived, any files already
    // written under its archive path are deleted and the path on the event is cleared.
    ArchiveManager.ArchiveStatus archiveStatus = getArchiveManager().shouldJobBeArchived(state, printEvent);
    ArchiveManager.ArchiveInfo archiveInfo;

    if (archiveStatus.isArchived())
    {
      getArchiveManager().notifyPrintJobMetaDataAvailable(printEvent);

      archiveInfo = new ArchiveManager.ArchiveInfo(archiveStatus, archivePath);
    }
    else
    {
      if (StringUtils.isNotBlank(archivePath))
      {
    	logger.debug(
          "[Archiving] Job is marked as no-archive: " + archiveStatus + ", ensuring archive files are not present [jobUid=" + printEvent.getJobUid() + "]");
        getArchiveManager().deleteJob(archivePath, jobUid);
      }

      printEvent.setArchivePath(null);
      archiveInfo = new ArchiveManager.ArchiveInfo(archiveStatus, null);
    }
    printLog.setArchiveInfo(archiveInfo);

    // Script properties are applied before the usage log is saved.
    saveScriptProperties(state, printEvent);
    getPrinterUsageLogDAO().saveObject(printLog);
    user.setLastUserActivity(new Date());

    // Usage transactions made before this step are linked to the new log, retyped as PRINT and
    // have their comment cleared. Their presence also stops chargeForUsage from charging again
    // below.
    if (printEvent.getUsageTransactionIds() != null)
    {
      logger.debug("Associating existing usage transaction log " +
        printEvent.getUsageTransactionIds() + " with job " + printEvent.getEventID());

      for (Long usageTransactionId : printEvent.getUsageTransactionIds())
      {
        AccountTransactionLog atl =
          getAccountManager().getTransactionById(usageTransactionId);

        if (atl == null)
        {
          logger.error(
            "Tried to associate existing usage transaction with usage log, " +
            "but transaction did not exist. Transaction id: " + usageTransactionId
            + ", print event: " + printEvent);
        }
        else
        {
          atl.setUsageLog(printLog);
          atl.setTransactionType(AccountTransactionType.PRINT);
          atl.setComment(null);
        }
      }
    }

    // A payment transaction is only linked to the log; its type is not changed.
    if (printEvent.getPaymentTransactionId() != null)
    {
      logger.debug("Associating existing payment transaction log " +
        printEvent.getPaymentTransactionId() + " with job " + printEvent.getEventID());

      AccountTransactionLog atl =
        getAccountManager().getTransactionById(printEvent.getPaymentTransactionId());

      if (atl == null)
      {
        logger.error(
          "Tried to associate existing payment transaction with usage log, " +
          "but transaction did not exist. Transaction id: " + printEvent.getPaymentTransactionId()
          + ", print event: " + printEvent);
      }
      else
      {
        atl.setUsageLog(printLog);
      }
    }

    if (!state.hasPrintingBeenDeniedOrCancelled())
    {
      // Charge the account
      printEvent.setPrintedAt(new Date());

      // The balance before charging is kept so the low-balance check can compare before and after.
      double initialBalance = getAccountManager().getTotalBalance(accountsToCharge);

      if (printEvent.getUsageTransactionIds() == null)
      {
        getAccountManager().chargeForUsage(accountsToCharge, printLog);
      }

      // Calculate resulting balance
      double balanceAfter = getAccountManager().getTotalBalance(accountsToCharge);
      state.setNotificationData(
        getNotificationManager().buildNotificationData(user, printer, balanceAfter, printEvent));

      // Now determine if any low balance emails need to be sent
      if (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL &&
          accountsToCharge.contains(user.getBuiltInUserAccount()))
      {
        getAccountManager().sendLowBalanceNotificationIfRequired(
          initialBalance, balanceAfter, accountsToCharge,
          user, printEvent.getClientMachine(), printEvent.getClientIP(),
          state.getNotificationData());
      }

      // Only paper-producing jobs update statistics, save the printer and user, and request a
      // toner update.
      if (printEvent.getPrintJobType().isProducesPaper())
      {
        ServiceUtils.addPrintStatistics(
          getConfigManager(),
          user,
          printer,
          printEvent.getTotalPages(),
          printEvent.getTotalSheets(),
          printEvent.getCost(),
          1);

        printer.setLastUsageDate(new Date());

        printer.getStatus(); // this forces a load before we overwrite stuff.

        getPrinterManager().savePrinter(printer);

        getUserManager().saveUser(user);

       	getPrinterTonerManager().requestTonerUpdate(printer, false);
      }

      // The printer language attribute is written only when it differs from the last one seen.
      if (!printEvent.getPrinterLanguage().equals(printer.getAttributes().getString("lang.last-seen", "")))
      {
    	printer.getAttributes().setString("lang.last-seen", printEvent.getPrinterLanguage());
      }

      _textLog.logPrintEvent(printEvent);

      // A redirected job is recorded against both the target printer and the original printer.
      getPrinterStateCache().recordPrintEvent(printer, printEvent);
      if (printEvent.isRedirected())
      {
        getPrinterStateCache().recordPrintEvent(origPrinter, printEvent);
      }

      if (printEvent.getPrintJobType() == PrintJobType.PRINT)
      {
        getRecentActivityLogManager().logInfo(
          Messages.getString(
            getClass(), "PrintEventOperationsManager.log-printed",
            new String[] {
              printEvent.getAssociatedUser(),
              printer.getDisplayName(),
              String.valueOf(printEvent.getTotalPages())
            }));
      }
    }
    else
    {
      // Denied jobs are not charged; the notification shows the balance as it stands.
      state.setNotificationData(
        getNotificationManager().buildNotificationData(user, printer,
          getAccountManager().getTotalBalance(accountsToCharge), printEvent));

      if (printEvent.getPrintJobType() == PrintJobType.PRINT)
      {
        getRecentActivityLogManager().logInfo(
          Messages.getString(
            getClass(), "PrintEventOperationsManager.log-cancelled",
            new String[] {
              printEvent.getAssociatedUser(),
              printer.getDisplayName(),
              printLog.getDeniedReason().getLocalizedName(null)
            }));
      }
    }

    if (printEvent.isWebPrintJob())
    {
      WebPrintJobData jobData =
        getWebPrintManager().getJobStatus(printEvent.getWebPrintUID());

      if (jobData != null)
      {
        // Denied Web Print jobs show the localized denial reason. Jobs with an error status become
        // Errored, and the rest become Queued. Each of these is marked processed.
        if (state.hasPrintingBeenDeniedOrCancelled())
        {
          jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Denied);
          String msg = state.getDeniedReason().getLocalizedName(Locale.getDefault());
          jobData.setStatusMessages(Arrays.asList(new WebPrintMessage(msg, true)));
        }
        else if (printEvent.isErrorStatus())
        {
          jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Errored);
        }
        else
        {
          jobData.setStatus(WebPrintJobData.WebPrintJobStatus.Queued);
        }

        jobData.setProcessed(true);
      }
    }

    logger.debug("save complete");
  }

  /**
   * A personal charge uses the accounts in the event's priority order when one is set, and all of
   * the user's accounts otherwise. A shared charge uses only the shared account, reloaded by ID.
   */
  private List<Account> determineAccountsToCharge(PrintEvent printEvent, User user) {
      List<Account> accountsToCharge = Lists.newArrayList();

      if (printEvent.getChargedTo() == PersonalOrSharedEnum.PERSONAL)
      {
        List<AccountTypeEnum> prio = printEvent.getPersonalAccountPriority();
        if (prio != null && prio.size() > 0)
        {
          accountsToCharge.addAll(getAccountManager().getUserAccounts(user, prio));
        }
        else
        {
          accountsToCharge = getAccountManager().getUserAccounts(user);
        }
      }
      else {
        accountsToCharge.add(getAccountManager().getAccountById(
          printEvent.getSharedAccount().getId()));
      }

      return accountsToCharge;
  }

  /**
   * Cleans up once a job's final event has been handled. Pre-notifications and held jobs are
   * skipped, because the same event returns later and still needs its state.
   */
  public void noTransactionLastCallCleanup(PrintWorkflowState state, PrintEvent printEvent)
  {
    if (printEvent.isPreNotification() ||
        state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD)
    {
      return;
    }

    logger.debug("Last call for this print job, perform cleanup.");
    String eventID = printEvent.getEventID();
    // Popup state, authentication state and script state are removed together through
    // cleanupPrintEventData.
    cleanupPrintEventData(eventID);
    if (StringUtils.isNotBlank(printEvent.getWebPrintUID()))
    {
      getWebPrintManager().removeFiles(printEvent.getWebPrintUID());
    }

    getReleaseStationManager().removeHeldPrintEvent(eventID);
  }

  /**
   * Removes the event from the user popup manager, the authentication manager and the script state
   * cache.
   */
  private void cleanupPrintEventData(String printEventID)
  {
    getUserPrintEventManager().removePrintEvent(printEventID);
    getAuthenticationPrintEventManager().removePrintEvent(printEventID);
    _printEventScriptState.remove(printEventID);
  }

  /**
   * Builds the same event ID that print events use, so state kept for a job can be found from its
   * queue's job, server and printer. The held release-station entry is flagged as deleted, not
   * removed.
   */
  public void processQueueCancelledJob(String jobId, String server, String printer)
  {
    String printEventID = PrintEvent.buildEventID(jobId, server, printer);

    cleanupPrintEventData(printEventID);
    getReleaseStationManager().flagHeldPrintEventAsDeleted(printEventID);
  }

  private void appLogJobStatusIfInError(PrintEvent printEvent)
  {
    if (printEvent.isErrorStatus())
    {
      logger.error("Provider had problem processing print event. " +
        "Server: " + printEvent.getServerName() +
        " Printer: " + printEvent.getPrinterName() +
        " User: " + printEvent.getAssociatedUser() +
        " Status: " + printEvent.getStatusCode());

      // Status code -2 uses its own warning message key; every other error code uses the general
      // key, with the code included.
      switch (printEvent.getStatusCode())
      {
        case -2:
          getApplicationLogManager().logWarn(
            getClass(), "PrintEventManager.print-event-unknown-lang",
            printEvent.getAssociatedUser(), printEvent.getPrinterName(),
            printEvent.getServerName());
          break;
        default:
          getApplicationLogManager().logWarn(
            getClass(), "PrintEventManager.print-event-error-general",
            printEvent.getAssociatedUser(), printEvent.getPrinterName(),
            printEvent.getServerName(), String.valueOf(printEvent.getStatusCode()));
          break;
      }
    }
  }

  /**
   * The OS user is notified when that user differs from the associated user and exists. Otherwise
   * the associated user is notified.
   */
  public void sendNotifications(PrintWorkflowState state, PrintEvent printEvent)
  {
    User user = getAssociatedUserFromDB(state, printEvent);
    User userToNotify = user;
    if (!UserUtils.userNamesAreEqual(user.getUserName(), printEvent.getOSUser()))
    {
      userToNotify = getUserManager().getUser(printEvent.getOSUser());
      if (userToNotify == null) { userToNotify = user; }
    }
    PrintDeniedReasonEnum reason = state.getDeniedReason();
    getNotificationManager().sendNotification(
      userToNotify,
      printEvent.getClientMachine(),
      printEvent.getClientIP(),
      reason,
      state.getNotificationData());
  }

  /**
   * Compiled scripts keyed by the MD5 of their source, so printers with identical scripts share
   * one entry. Values are soft references and expire 86400 seconds after being written. Each entry
   * holds the script, the hooks it defines and its source.
   */
  private final Cache<String, Triple<Script, Set<PrintHookPoints>, String>> _cachedScripts =
  	  CacheBuilder.newBuilder()
        .softValues()
        .expireAfterWrite(86400, TimeUnit.SECONDS)
        .build();

  /**
   * The last compiled common script, paired with the file's modification time. It is read and
   * replaced only inside the synchronized compileCommonScript.
   */
  private Pair<Long, Script> _cachedScript;

  /**
   * Compiles the printer's script, if enabled, and sets up the script state for the job.
   */
  public void scriptingInitialize(PrintWorkflowState state, PrintEvent printEvent)
  {
    // The script is compiled from the printer's attributes, or taken from the cache, and stored
    // with this event's script state in the workflow state.
    Printer p = getPrinterFromDB(state, printEvent);
    Attributes attr = p.getAttributes();
    // A disabled or empty script leaves the script workflow state unset, so the later scripting
    // steps return at once.
    if (!attr.getBoolean("script.enabled", false)) { return; }
    final String source = attr.getLongString("script.body", null);
    if (source == null || source.length() == 0) { return; }

    // The context entered here is exited in finally, including on the early returns after a failed
    // compile.
    Context cx = _rhinoScriptFactory.enterContext();
    try
    {
      // Compile the source for repeated use
      String sourceMD5 = Checksum.getMD5Sum(source);
      Triple<Script, Set<PrintHookPoints>, String> scriptDef = _cachedScripts.getIfPresent(sourceMD5);
      if (scriptDef == null)
      {
        logger.info("Compiling script for printer: " + p.getDisplayableName(Locale.getDefault()));
        logger.debug("Compiling script (" + sourceMD5 + "): \n" + source);

        try {
          // The compiled script runs once in a throwaway scope, only to define its top-level
          // functions; no hook is called here.
          Script script = cx.compileString(source, "printer-script", 1, null);

          // Initialize the script to find hook methods
          ScriptableObject scope = cx.initStandardObjects();
          script.exec(cx, scope);

          // Find the valid hooks
          EnumSet<PrintHookPoints> validHooks = EnumSet.noneOf(PrintHookPoints.class);
          for (PrintHookPoints hookPoint : PrintHookPoints.values())
          {
            Object funcObj = scope.get(hookPoint.getMethodName(), scope);
            // A hook counts as defined only when its method name resolves to a Function in that
            // scope.
            if (funcObj != Scriptable.NOT_FOUND && funcObj instanceof Function)
            {
              validHooks.add(hookPoint);
            }
          }

          // A script with no hooks is disabled on the printer with a reason, so later jobs stop at
          // the script.enabled check.
          if (validHooks.size() == 0)
          {
            logger.error("No valid hooks found in script for printer: " +
              p.getDisplayableName(null) + ". Disabling hook for printer. Script: " + source);
            attr.setBoolean("script.enabled", false);
            attr.setString("script.disabled-reason", Messages.getString(getClass(),
              "PrintEventOperationsManager.script-failed-reason-no-hooks", new String[0]));
            getApplicationLogManager().logError(getClass(),
              "PrintEventOperationsManager.script-failed-no-hooks",
              p.getDisplayableName(null));
            return;
          }

          logger.debug("Found valid hooks: " + validHooks);

          // Compiled & init'd ok, lets cache the script:
          scriptDef = Triple.from(
            script,
            Collections.synchronizedSet(validHooks),
            source);
          _cachedScripts.put(sourceMD5, scriptDef);
          // A successful compile clears any reason left by an earlier failure.
          attr.remove("script.disabled-reason");
        }
        catch (Throwable e)
        {
          logger.error("Failed to compile script for printer: " +
              p.getDisplayableName(null) + ". Disabling hook " +
              "for printer. Error: " + e.getMessage() + " Script: " + source, e);
          attr.setBoolean("script.enabled", false);
          attr.setString("script.disabled-reason", Messages.getString(
            getClass(), "PrintEventOperationsManager.script-failed-reason-compile-error",
            new String[] {e.getMessage()}));
          getApplicationLogManager().logError(getClass(),
            "PrintEventOperationsManager.script-failed-to-compile",
            p.getDisplayableName(null), e.getMessage());
          return;
        }
      }
      else
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Found cached script with hash " + sourceMD5 +
            ". Total cached: " + _cachedScripts.size());
        }
      }

      String eventID = printEvent.getEventID();

      // putIfAbsent keeps existing state for an event seen before, such as a held job arriving
      // again, so script data carries across its calls. When nothing was present, the value just
      // inserted is read back.
      ScriptJobState jobState = _printEventScriptState.putIfAbsent(eventID, new ScriptJobState(printEvent));

      if (jobState == null)
      {
    	logger.debug("Created new job script state");
        jobState = _printEventScriptState.get(eventID);
      }

      if (logger.isDebugEnabled()) { logger.debug("Job script state: " + jobState); }

      state.setScriptWorkflowState(
        new ScriptWorkflowState(
          jobState,
          scriptDef.get0(),
          scriptDef.get1(),
          scriptDef.get2()));
    }
    finally
    {
      Context.exit();
    }
  }

  public PrintWorkflowReponse scriptingRunBeforeAccountSelectionScript(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    final ScriptWorkflowState scriptState = state.getScriptWorkflowState();
    if (scriptState == null) { return PrintWorkflowReponse.Continue; }

    // The general hook runs before the before-account-selection hook.
    return runPrintHooks(state, printEvent,
      PrintHookPoints.PrintJobHook,
      PrintHookPoints.PrintJobBeforeAccountSelectionHook);
  }

  public PrintWorkflowReponse scriptingRunAfterAccountSelectionScript(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    final ScriptWorkflowState scriptState = state.getScriptWorkflowState();
    if (scriptState == null) { return PrintWorkflowReponse.Continue; }

    return runPrintHooks(state, printEvent, PrintHookPoints.PrintJobAfterAccountSelectionHook);
  }

  /**
   * Runs the given hooks that the script defines, in the order given, for jobs not yet denied.
   * Each run uses a fresh scope: the common script, then the printer script, then each hook called
   * with script inputs and actions. A hook can hold or cancel the job.
   */
  private PrintWorkflowReponse runPrintHooks(
      PrintWorkflowState state, PrintEvent printEvent, PrintHookPoints... hooks)
  {
    final ScriptWorkflowState scriptState = state.getScriptWorkflowState();
    if (scriptState == null) { return PrintWorkflowReponse.Continue; }

    List<PrintHookPoints> hooksToRun = new ArrayList<>(hooks.length);
    for (PrintHookPoints hook : hooks)
    {
      if (scriptState.getDefinedHooks().contains(hook))
      {
        hooksToRun.add(hook);
      }
    }

    if (hooksToRun.isEmpty())
    {
      // No valid hooks defined, nothing to run.
      return PrintWorkflowReponse.Continue;
    }
    if (state.hasPrintingBeenDeniedOrCancelled())
    {
      logger.debug("Printing has been denied.  Do not run hook: " + hooksToRun);
      return PrintWorkflowReponse.Continue;
    }

    Context cx = _rhinoScriptFactory.enterContext();
    try
    {
      // Initialize the script to find hook methods
      ScriptableObject scope = cx.initStandardObjects();
      // The common script runs first, so its definitions exist in the scope before the printer
      // script runs.
      Script commonScript = compileCommonScript(cx, scope);
      if (commonScript != null) { commonScript.exec(cx, scope); }
      scriptState.getScript().exec(cx, scope);

      // Setup Input/Action context's and inject into script
      PrintScriptInputs scriptInputs = new PrintScriptInputs(printEvent,
              state,
              getClientManager(),
              getConfigManager(),
              getCostCalculator(),
              getCreditUtilities(),
              getUserManager(),
              getAccountManager(),
              getPrinterManager());

      PrintScriptActions scriptActions = new PrintScriptActions(printEvent,
              state,
              scriptInputs,
              getUserManager(),
              getAccountManager(),
              getUserAccountConfigManager(),
              getClientManager(),
              getRecentActivityLogManager(),
              getApplicationLogManager(),
              getNotificationManager());

      // A negative setting keeps the current limit. Other values are capped at 20 seconds; for
      // example, 30 becomes 20000 ms. The value is stored in a shared field, so it also applies to
      // scripts running for other jobs.
      int confMaxTimeSecs = getConfigManager().getInteger(
        "print.script.max-run-time-secs");
      if (confMaxTimeSecs >= 0)
      {
        // Never give the script more than 20 secs. (this is an absolute limit
        // that cant be changed from UI/config file)
        confMaxTimeSecs = Math.min(confMaxTimeSecs, 20);
        _maxScriptRunTimeMillis = confMaxTimeSecs * 1000;
      }

      for (PrintHookPoints hook : hooksToRun)
      {
        String hookMethod = hook.getMethodName();
        Object funcObj = scope.get(hookMethod, scope);
        // The hooks were found when the script was compiled; this only guards against a value that
        // is not a function at run time.
        if (funcObj == Scriptable.NOT_FOUND || !(funcObj instanceof Function))
        {
          logger.warn("Unexpected value for: " + hook.getMethodName() + ": " + funcObj);
          continue;
        }

        // Run hook function
        logger.debug("Running hook: " + hookMethod);
        long startTime = System.currentTimeMillis();
        try {
          final Function func = (Function) funcObj;

          final Object[] funcArgs = {
              Context.javaToJS(scriptInputs, scope),
              Context.javaToJS(scriptActions, scope)
          };

          func.call(cx, scope, scope, funcArgs);

          long endTime = System.currentTimeMillis();
          logger.debug("Completed hook: " + hookMethod +
              " (Took " + (endTime-startTime) + " ms)");
        }
        catch (PrintScriptContinuation c)
        {
          logger.debug("Script execution stopped. Reason: " + c.getMessage());

          // Hold the job, for a custom time if the script gave one.
          int holdTime = 10000;
          if (c.getHoldMillis() > 0)
          {
            holdTime = c.getHoldMillis();
            logger.debug("Using custom hold time: " + holdTime);
          }
          state.setResponse(PrintEventResponse.createHoldInstance(holdTime));
          return PrintWorkflowReponse.HasFinalResponse;
        }
        catch (Throwable e)
        {
          Printer p = state.getPrinterFromDB(printEvent, getPrinterManager());
          Attributes attr = p.getAttributes();
          int errorCount = attr.getInteger("script.error-count", 0) + 1;

          // Prefer the javascript error line number details:
          String cleanedMsg = e.getMessage();
          // Strips a leading "Wrapped <name>: " prefix; for example, "Wrapped
          // java.lang.NullPointerException: boom" becomes "boom".
          cleanedMsg = cleanedMsg.replaceFirst("Wrapped [^:]*: ", ""); // Java exception lead string, if any.
          logger.error("Error occurred running print script: " + hookMethod +
            " for printer: " + printEvent.getServerName() + "\\" + printEvent.getPrinterName() +
            ", Job details - user: " + printEvent.getAssociatedUser() +
            ", document: " + printEvent.getDocumentName() +
            ". Error Count : " + errorCount +
            ". Error: " + cleanedMsg +
            ". Source: " + scriptState.getScriptSource(), e);

          getApplicationLogManager().logError(getClass(), "PrintEventOperationsManager.script-failed-run-app-log",
            hookMethod, printEvent.getServerName() + "\\" + printEvent.getPrinterName(),
            printEvent.getAssociatedUser(), cleanedMsg);

          attr.setLong("script.error-time", System.currentTimeMillis());
          attr.setInteger("script.error-count", errorCount);
          String uiError = Messages.getString(getClass(), "PrintEventOperationsManager.script-failed-run-ui",
            new String[] {hookMethod, cleanedMsg});
          attr.setString("script.error-desc", uiError);

          // Unlike compile errors, run time errors do not disable the script.
        }

        // A plain cancel saves queued script properties straight away for final events. The
        // log-when-cancelled variant instead records SCRIPT_CANCELLED and flags the disallowed
        // final response for logging.
        if (scriptState.getActionCancelled())
        {
          logger.debug("Print job cancelled by hook: " + hookMethod);

          state.setResponse(PrintEventResponse.CANCEL);

          if (!printEvent.isPreNotification())
          {
            saveScriptProperties(state, printEvent);
          }
          return PrintWorkflowReponse.HasFinalResponse;
        }
        else if (scriptState.getActionLogWhenCancelled()) {
          logger.debug("Print job cancelled by hook: " + hookMethod);
          state.setResponse(PrintEventResponse.CANCEL);
          state.setDeniedReason(PrintDeniedReasonEnum.SCRIPT_CANCELLED);
          state.setLogDisallowedFinalResponse(true);
          return PrintWorkflowReponse.HasFinalResponse;
        }
      }
    }
    finally
    {
      Context.exit();
    }

    return PrintWorkflowReponse.Continue;
  }

  /**
   * Returns null when the common script file is missing or cannot be read. The file is recompiled
   * only when its modification time differs from the cached one, and synchronized keeps concurrent
   * hook runs from compiling it at the same time.
   */
  private synchronized Script compileCommonScript(Context cx, ScriptableObject scope)
  {
    File commonScriptFile = new File(ServerConfig.getInstance().getServerHome(), PRINT_SCRIPT_COMMON_PATH);
    if (commonScriptFile.exists())
    {
      if (_cachedScript == null ||
          commonScriptFile.lastModified() != _cachedScript.get0())
      {
        try
        {
          Script commonScript = cx.compileString(FileUtils.readFileToString(commonScriptFile), PRINT_SCRIPT_COMMON_PATH, 1, null);
          _cachedScript = Pair.from(commonScriptFile.lastModified(), commonScript);
        }
        catch (IOException e) { logger.info(e); return null; }
      }
      return _cachedScript.get1();
    }
    return null;
  }

  /**
   * Picks a shared account for a past print event. A replay override on the printer replaces the
   * passed ID, and the user's auto-charge shared account is used only if no ID is set by then. The
   * account is applied only if it exists and is shared.
   */
  public void pastPrintEventHandleAccountSelection(
      PrintWorkflowState state, PrintEvent printEvent,
      Long overrideSharedAccountId)
  {
    // Determine the shared account for a past print event: a replay override
    // on the printer first, then the user's auto charge shared account.
    User user = getAssociatedUserFromDB(state, printEvent);
    Attributes attrs = user.getAttributes();
    String selectAccountChargeAction =
      attrs.getString("select-account-charge-action", "SHARED");

    if (printEvent.isReplayedPrint())
    {
      Printer p = getPrinterFromDB(state, printEvent);
      Attributes pAttrs = p.getAttributes();
      PrintActionOnFailureEnum failureAction = p.getActionOnFailure();
      if (failureAction == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY)
      {
        PrintReconnectChargeEnum charge = pAttrs.getEnum(
          "fail.reconnect.charge-to", PrintReconnectChargeEnum.DEFAULT);
        if (charge == PrintReconnectChargeEnum.SHARED_ACCOUNT)
        {
          long sharedId = pAttrs.getLong(
            "fail.reconnect.shared-acct-id", -1);
          // The attribute defaults to -1, and only positive IDs override; a replay override also
          // forces the "SHARED" charge action.
          if (sharedId > 0)
          {
            logger.debug("Replay override shared account. Account Id: " + sharedId);
            overrideSharedAccountId = sharedId;
            selectAccountChargeAction = "SHARED";
          }
        }
      }
    }

    if (overrideSharedAccountId == null)
    {
      PrintAccountSelectionModeEnum mode =
        attrs.getEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.class,
          PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

      if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
      {
        long sharedId = attrs.getLong("auto-charge-shared-account-id", -1);
        if (sharedId > 0)
        {
          logger.debug("Auto charge shared account. Account Id: " + sharedId);
          overrideSharedAccountId = sharedId;
        }
      }
    }

    if (overrideSharedAccountId != null)
    {
      Account selectedAccount = getAccountManager().getAccountById(overrideSharedAccountId);
      if (selectedAccount != null && selectedAccount.isSharedAccount())
      {
        // "PERSONAL" associates the job with the shared account and charges it to the user; any
        // other value charges the shared account.
        if (StringUtils.equals(selectAccountChargeAction, "PERSONAL"))
        {
          printEvent.associateWithSharedChargeToPersonal(selectedAccount);
        }
        else
        {
          printEvent.chargeToSharedAccount(selectedAccount);
        }
      }
    }
  }

  /**
   * These helpers look up the printer and user through the workflow state, passing it the needed
   * manager.
   */
  private Printer getPrinterFromDB(PrintWorkflowState state, PrintEvent printEvent)
  {
    return state.getPrinterFromDB(printEvent, getPrinterManager());
  }

  private Printer getOriginalPrinterFromDB(PrintWorkflowState state, PrintEvent printEvent)
  {
    return state.getOriginalPrinterFromDB(printEvent, getPrinterManager());
  }

  private User getAssociatedUserFromDB(PrintWorkflowState state, PrintEvent printEvent)
  {
    return state.getAssociatedUserFromDB(printEvent, getUserManager());
  }

  /**
   * Returns the log ID, the user name and the charged shared account ID (null for personal
   * charges). It returns null when the printer or a matching log is not found.
   */
  public Triple<Long, String, Long> getMostRecentLogForPrinterWithId(
      String serverName, String printerName, String jobId, Date newerThan)
  {
    Printer p = getPrinterManager().getPrinter(serverName, printerName);
    if (p == null)
    {
      logger.debug("Unknown printer, cannot retrieve print job with job ID: " + jobId);
      return null;
    }

    PrinterUsageLog log = getPrinterUsageLogDAO().getMostRecentLogForPrinterWithId(p, jobId, newerThan);
    if (log == null) { return null; }

    Account chargedAcct = log.getChargedToAccount();
    Long chargedSharedAccountId = chargedAcct.isSharedAccount() ?
      chargedAcct.getId() : null;

    return Triple.<Long, String, Long> from(log.getId(), log.getUsedByUser().getUserName(), chargedSharedAccountId);
  }

  // IDs of printers for which the double count warning has already been
  // logged, so it is not repeated for each affected print job.
  final Set<Long> _hwCheckDoubleCountWarned = Collections.synchronizedSet(new HashSet<Long>());

  /**
   * Records a hardware page-count check against a saved usage log. It corrects known counting
   * patterns, recomputes the cost and stores the check. It also adjusts the charge when the
   * printer's mode and the only-if-less rule allow it.
   */
  public void processPrintJobHardwareCheck(long printerUsageLogId,
      int pages, int colorPages, Boolean duplex, String checkMethod,
      String status, String statusMsg)
  {
    PrinterUsageLog log = (PrinterUsageLog) getPrinterUsageLogDAO().getObjectById(printerUsageLogId);
    Printer p = log.getPrinter();

    Attributes attribs = p.getAttributes();

    // Printers without hardware checks enabled ignore the report.
    if (!attribs.getBoolean("hw-check.enabled", false))
    {
      logger.debug("Hardware check disabled for this printer, do not record.");
      return;
    }
    // A negative page count means the report carries no page total.
    if (pages < 0)
    {
      logger.debug("Total pages not provided.  Ignoring hardware check.");
      return;
    }
    if (!log.isUsageAllowed())
    {
      logger.debug("Job is already denied, don't apply hardware check.");
      return;
    }
    if (log.isCancelled() && !log.getProducedPaper())
    {
      logger.debug("Job cancelled and didn't print/produce-paper, don't apply hardware check.");
      return;
    }

    // Only the first check for a log is applied; later ones are logged with their details and
    // dropped.
    if (log.getHardwareCheckStatus() != HardwareCheckStatus.NOT_CHECKED)
    {
      // Hardware check should only be applied once per job. Ignore the duplicate.
      HardwareCheck hwCheck = log.getHardwareCheck();
      logger.warn(
        "Hardware check already exists for jobID: "
        + log.getJobID() + " on printer '" + p.getDisplayName() + "'.  "
        + "Hardware check will be ignored. Check details - "
        + "pages: "  + pages
        + ", colorPages: "  + colorPages
        + ", status: " + status
        + (StringUtils.isNotBlank(statusMsg) ?
        ", statusMsg: " + statusMsg : "")
        + ", method: " + checkMethod
        + ", existing check: " + hwCheck);
      return;
    }

    // Color counts are used only on page-level color printers; otherwise they are set to -1,
    // meaning not provided.
    if (colorPages >= 0 &&
        p.getColorDetectionMode() != PrinterColorDetectionMode.COLOR_PAGE_LEVEL)
    {
      logger.debug("Ignoring hardware page check color page count ("
          + colorPages
          + "), because" + " page-level color detection is not enabled.");

      colorPages = -1;
    }
    if (colorPages >= 0 && pages >= 0 && colorPages > pages)
    {
      logger.debug("Color pages (" + colorPages + ") higher than total pages ("
          + pages + "). Setting color pages to: " + pages);

      colorPages = pages;
    }

    // Example: a duplex log of 14 pages over 2 copies has 7 pages per copy, which is odd. A report
    // of 16 gives 8 per copy, which is 7 + 1, so pages go back to 14 with 2 extra. If the log had
    // 4 color pages and the report 6, the 2 extra come off to give 4.
    int logPagesPerCopy = log.getCopies() <= 1 ? log.getTotalPages() : log.getTotalPages() / log.getCopies();
    if (log.isDuplex() && pages > log.getTotalPages() && logPagesPerCopy % 2 == 1)
    {
      int hwCheckPagesPerCopy = log.getCopies() <= 1 ? pages : pages / log.getCopies();
      if (hwCheckPagesPerCopy == logPagesPerCopy + 1)
      {
        // Duplex job with an odd page count per copy, and the hardware counted
        // the blank back side of the last sheet.
        logger.debug("Detected duplex extra blank page from hardware.");

        int extraPages = pages - log.getTotalPages();
        pages = log.getTotalPages();

        if (colorPages > 0)
        {
          if (colorPages - log.getTotalColorPages() == extraPages)
          {
            logger.debug("Adjusting color page count for duplex blank page.");
            colorPages -= extraPages;
          }
          if (colorPages > pages)
          {
            colorPages = pages;
          }
        }
      }
    }

    // Example: a log of 5 pages on paper with an area of 0.120 or more and a report of 10 is
    // halved to 5. A color count of 0 or less becomes 0 here, so a missing count (-1) is recorded
    // as 0. An odd color count such as 3 leaves the numbers unhalved.
    if (log.getPaperSize().getPageAreaM2() >= 0.120 && log.getTotalPages() * 2 == pages)
    {
      // Large paper job where the hardware reported double the logged page count.
      logger.debug("Large paper and check reported double logged page count.");
      // Check for signs of numbers being off (i.e. divisible by 2):
      if (colorPages > 0 && colorPages % 2 == 1)
      {
        logger.debug("Color pages reported but not divisible by 2.");
      }
      else
      {
        logger.debug("Halving reported page counts.");
        pages = pages / 2;
        colorPages = colorPages <= 0 ? 0 : colorPages / 2;
        // The application log warning is written once per printer ID while the server runs,
        // because the set is held only in memory.
        if (!_hwCheckDoubleCountWarned.contains(log.getPrinter().getId()))
        {
          getApplicationLogManager().logWarn(
            getClass(), "PrintEventOperationsManager.hw-check-double-count-warning",
            log.getPrinter().getDisplayName());
          _hwCheckDoubleCountWarned.add(log.getPrinter().getId());
        }
      }
    }

    // The check status is not used.

    HardwareCheck hwCheck = new HardwareCheck();
    hwCheck.setCheckDate(new Date());
    hwCheck.setCheckMethod(checkMethod);
    hwCheck.setCheckTotalPages(pages >= 0 ? pages : -1);
    hwCheck.setCheckColorPages(colorPages >= 0 ? colorPages : -1);

    hwCheck.setOrigTotalPages(log.getTotalPages());
    hwCheck.setOrigColorPages(log.getTotalColorPages());
    hwCheck.setOrigColorPagesEstimated(log.isColorPagesEstimated());
    hwCheck.setOrigCost(log.getOriginalUsageCost());

    // With no difference in either count the check is CHECKED; any difference leaves it
    // CHECKED_NOT_ADJUSTED until an adjustment is applied.
    if (hwCheck.getColorPagesDiff() == 0 && hwCheck.getTotalPagesDiff() == 0)
    {
      hwCheck.setStatus(HardwareCheckStatus.CHECKED); // no difference
    }
    else
    {
      hwCheck.setStatus(HardwareCheckStatus.CHECKED_NOT_ADJUSTED); // there is a difference.
    }

    // Because we know the details about the copies, we can
    // calculate the final cost.
    double calcedOrigCost = calculateNewCostAfterHardwareAdjustment(
      log, log.getTotalPages(), log.getTotalColorPages());
    // The original and new counts are costed the same way, so a change in cost reflects the counts
    // alone.
    double calcedNewCost = calculateNewCostAfterHardwareAdjustment(
      log, hwCheck.getCheckTotalPages(), hwCheck.getCheckColorPages());

    logger.debug("Orig cost: " + log.getOriginalUsageCost() +
        " Calced orig cost: " + calcedOrigCost + " Calced new cost: " + calcedNewCost);

    double newCost;
    // Order of rules: unchanged cost keeps the original; a new cost of 0 or less gives 0; a job
    // that was free takes the new cost; otherwise the original is scaled by new/old calculated
    // cost. Example: original 1.00, calculated old 0.80, calculated new 1.20 gives a factor of 1.5
    // and a cost of 1.50.
    if (getCreditUtilities().compareCredit(log.getOriginalUsageCost(), calcedNewCost) == 0)
    {
      // Cost is unchanged, keep the original cost.
      newCost = log.getOriginalUsageCost();
    }
    else if (getCreditUtilities().compareCredit(calcedNewCost, 0) <= 0)
    {
      // The new calculated cost is nothing
      newCost = 0;
    }
    else if (getCreditUtilities().compareCredit(log.getOriginalUsageCost(), 0) <= 0)
    {
      // The job was originally free, so use the new calculated cost
      newCost = calcedNewCost;
    }
    else if (getCreditUtilities().compareCredit(log.getOriginalUsageCost(), calcedOrigCost) != 0)
    {
      double adjustFactor = calcedNewCost / calcedOrigCost;
      logger.debug("Original cost calculated differently. Using adjustment factor on original cost: " + adjustFactor);
      newCost = log.getOriginalUsageCost() * adjustFactor;
    }
    else
    {
      newCost = calcedNewCost;
    }

    hwCheck.setCheckCost(newCost);
    // Auto-adjustment needs a difference and the ADJUST mode, which is the default. A rise in cost
    // is skipped while only-if-less is true, which is also the default.
    if (hwCheck.getStatus() != HardwareCheckStatus.CHECKED &&
          attribs.getEnum("hw-check.adjust-mode", HardwareCheckAdjustMode.ADJUST) ==
                        HardwareCheckAdjustMode.ADJUST)
    {
      if (getCreditUtilities().compareCredit(hwCheck.getCheckCost(), log.getOriginalUsageCost()) > 0 &&
          attribs.getBoolean("hw-check.auto-adjust.only-if-less", true))
      {
        logger.debug("Increased cost, and 'only adjust if less' is set.  Do not auto adjust.");
      }
      else
      {
        applyHardwareCheckAdjustment(hwCheck, log, false);
      }
    }

    log.setHardwareCheckStatus(hwCheck.getStatus());
    log.setHardwareCheck(hwCheck);

    Attributes attrs = log.getPrinter().getAttributes();
    // Marks the printer as having received at least one hardware check.
    attrs.setBoolean("hw-check.received", true);

    getPrinterUsageLogDAO().saveObject(hwCheck);
  }

  /**
   * Applies the checked counts to the usage log and recomputes the sheets, then adds the
   * differences to statistics. The account is charged or refunded the cost difference unless the
   * job was refunded, or cancelled without paper. The check is marked CHECKED_ADJUSTED in every
   * case.
   */
  private void applyHardwareCheckAdjustment(
      HardwareCheck hwCheck, PrinterUsageLog log, boolean logToAppLog)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Applying hardware check adjustment: " + hwCheck + " to log: " + log);
    }
    int newSheets = ServiceUtils
        .calculatePrintJobSheets(hwCheck.getCheckTotalPages(),
            log.getCopies(), log.isDuplex());

    // The sheet difference is taken before the log's sheet total is overwritten.
    int sheetsDiff = newSheets - log.getTotalSheets();

    if (hwCheck.getCheckTotalPages() >= 0)
    {
      log.setTotalPages(hwCheck.getCheckTotalPages());
      log.setTotalSheets(newSheets);
    }

    if (hwCheck.getCheckColorPages() >= 0)
    {
      if (log.isColorPagesEstimated())
      {
        logger.debug("Original log did not have page-level color detection.  Set color-pages-estimated: false");
        log.setColorPagesEstimated(false);
      }
      log.setTotalColorPages(hwCheck.getCheckColorPages());
      log.setGrayScale(hwCheck.getCheckColorPages() == 0);
    }

    else if (log.getTotalColorPages() > log.getTotalPages())
    {
      log.setTotalColorPages(log.getTotalPages());
    }

    ServiceUtils.addPrintStatistics(
      getConfigManager(),
      log.getUsedByUser(),
      log.getPrinter(),
      hwCheck.getTotalPagesDiff(),
      sheetsDiff,
      hwCheck.getCheckCost() - log.getUsageCost(), 0);

    if (getCreditUtilities().compareCredit(hwCheck.getCheckCost(), log.getUsageCost()) != 0)
    {
      if (log.getRefundStatus().isAnyAmountRefunded())
      {
        logger.debug("Not applying cost adjustments as job is already refunded.");
      }
      else if (log.isCancelled() && !log.getProducedPaper())
      {
        logger.debug("Not applying cost adjustments as job is already cancelled and not printed.");
      }
      else
      {
        getAccountManager().adjustPrintUsageCostAndAdjustAccount(log, hwCheck.getCheckCost(),
          AccountTransactionType.PRINT_HW_CHECK, null);
        // The original cost is updated so later comparisons start from the adjusted cost.
        log.setOriginalUsageCost(hwCheck.getCheckCost());
      }
    }

    hwCheck.setAdjustmentAppliedDate(hwCheck.getCheckDate());
    // The adjuster is whatever user name the current thread has set under "USER".
    hwCheck.setAdjustmentAppliedBy((String) ThreadDetails.getValue("USER"));

    hwCheck.setStatus(HardwareCheckStatus.CHECKED_ADJUSTED);
    log.setHardwareCheckStatus(hwCheck.getStatus());

    if (logToAppLog) {
      getApplicationLogManager().logInfo(
        getClass(), "PrintEventOperationsManager.hw-check-applied",
        (String) ThreadDetails.getValue("USER"),
        log.getUsedByUser().getUserName(),
        log.getPrinter().getDisplayName(),
        log.getDocumentName());
    }
  }

  /**
   * Manual entry point. It applies only checks in CHECKED_NOT_ADJUSTED and writes an application
   * log entry, unlike the automatic path.
   */
  public void applyHardwareCheckAdjustment(long printerUsageLogId)
  {
    PrinterUsageLog log = (PrinterUsageLog) getPrinterUsageLogDAO().getObjectById(printerUsageLogId);
    if (log == null)
    {
      logger.warn("Cannot apply hardware check adjustment."
          + "  No log found with ID: " + printerUsageLogId);
      return;
    }

    HardwareCheck hwCheck = log.getHardwareCheck();
    if (hwCheck == null)
    {
      logger.warn("Cannot apply hardware check adjustment."
          + "  No hardware check info for log with ID: "
          + printerUsageLogId);
      return;
    }
    if (hwCheck.getStatus() != HardwareCheckStatus.CHECKED_NOT_ADJUSTED)
    {
      logger.warn("Cannot apply hardware check adjustment, " +
          "Nothing to Apply. Hardware check status: " +
          hwCheck.getStatus().getName() + "for log ID: " + printerUsageLogId);
      return;
    }

    applyHardwareCheckAdjustment(log.getHardwareCheck(), log, true);
  }

  /**
   * Costs the log's job again by building a bare PrintEvent with no workflow state. Page or color
   * counts below 0 fall back to the log's values. Only the user-level percentage rate is applied
   * on top of the calculated cost.
   */
  private double calculateNewCostAfterHardwareAdjustment(
      PrinterUsageLog log,
      int newTotalPages,
      int newColorPages)
  {
    PrintEvent event = new PrintEvent();
    event.setServerName(log.getPrinter().getServerName());
    event.setPrinterName(log.getPrinter().getPrinterName());
    event.setAssociatedUser(log.getUsedByUser().getUserName());
    event.setJobID(log.getJobID());
    event.setDocumentName(log.getDocumentName());
    event.setDocumentSizeKB(log.getDocumentSizeKB());
    event.setPaperSizeName(log.getPaperSize().getName());
    event.setPaperHeightMM(log.getPaperHeightMM());
    event.setPaperWidthMM(log.getPaperWidthMM());
    event.normalizePaperSizeInformation();
    event.setDuplex(log.isDuplex());
    event.setTotalPages(newTotalPages >= 0 ? newTotalPages : log.getTotalPages());
    event.setTotalColorPages(
      newColorPages >= 0 ? newColorPages : log.getTotalColorPages());
    if (event.getTotalColorPages() > event.getTotalPages())
    {
      event.setTotalColorPages(event.getTotalPages());
    }
    // Grayscale is derived from the final color count, so a check reporting 0 color pages is
    // costed as grayscale.
    event.setGrayScale(event.getTotalColorPages() == 0);
    double cost = getCostCalculator().calculateCost(null, event);

    Attributes userAttr = log.getUsedByUser().getAttributes();
    if (userAttr.getBoolean("override-printer-level-settings", false) &&
        userAttr.getBoolean("apply-printer-cost-adjustment-rate", false))
    {
      int rate = userAttr.getInteger("printer-cost-adjustment-rate-percent", 100);
      double adjustedCost = cost * (rate/100d);

      if (logger.isDebugEnabled())
      {
        logger.debug(
            "Applying user level charge rate to print job. " +
            "Cost before: " + cost +
            ", Cost after: " + adjustedCost);
      }

      cost = adjustedCost;
    }
    return cost;
  }

  /**
   * Time-stamped event IDs guarded by synchronized methods. Old entries are purged only when an
   * event is stored.
   */
  private static class RecentPrintEvents
  {
    /**
     * Purging runs at most once per 2 minutes, triggered from storeEvent.
     */
    private static long CLEANUP_PERIOD = 2 * 60 * 1000; // 2mins in ms...

    private long _maxTTLMilliSeconds;
    private Map<String, Long> _recentPrintEvents;
    private long _lastCleanup = System.currentTimeMillis();

    public RecentPrintEvents(long maxTTLMilliSeconds)
    {
      _recentPrintEvents = new HashMap<String, Long>();
      _maxTTLMilliSeconds = maxTTLMilliSeconds;
    }

    public synchronized void storeEvent(String eventID)
    {
      cleanupIfRequired();
      _recentPrintEvents.put(eventID, System.currentTimeMillis());
    }

    public synchronized boolean hasSeenEventWithin(String eventID, long withinMs)
    {
      Long l = _recentPrintEvents.get(eventID);
      boolean ret;
      // The age test covers entries that are past the TTL but not yet purged, so they still answer
      // false.
      if (l == null) { ret = false; }
      else { ret = (System.currentTimeMillis() - l) < withinMs; }
      return ret;
    }

    private void cleanupIfRequired()
    {
      if (System.currentTimeMillis() > _lastCleanup + CLEANUP_PERIOD)
      {
        Iterator<Map.Entry<String, Long>> iter = _recentPrintEvents.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry<String, Long> entry = iter.next();
          Long l = entry.getValue();
          // Entries older than the TTL are dropped; for example, one stored 200000 ms ago goes
          // when the TTL is 180000 ms.
          if ((System.currentTimeMillis() - l) > _maxTTLMilliSeconds) { iter.remove(); }
        }
        _lastCleanup = System.currentTimeMillis();
      }
    }
  }

  /**
   * Callback used by applyScriptProps to write one queued property operation to its target.
   */
  interface ApplyProp<T> {
   void apply(String name, ScriptWorkflowState.PropertyOperations.Operation<T> op);
  }

  public ArchiveManager getArchiveManager()
  {
      return _archiveManager;
  }

  public void setArchiveManager(ArchiveManager archiveManager)
  {
  this._archiveManager = archiveManager;
  }

  public PrinterManager getPrinterManager() {
    return _printerManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    this._printerManager = printerManager;
  }

  public UserManager getUserManager() {
    return _userManager;
  }

  public void setUserManager(UserManager userManager) {
    this._userManager = userManager;
  }

  public AuthenticationPrintEventManager getAuthenticationPrintEventManager()
  {
    return _authenticationPrintEventManager;
  }

  public void setAuthenticationPrintEventManager(AuthenticationPrintEventManager authenticationPrintEventManager)
  {
    this._authenticationPrintEventManager = authenticationPrintEventManager;
  }

  public CostCalculator getCostCalculator()
  {
    return _costCalculator;
  }

  public void setCostCalculator(CostCalculator costCalculator)
  {
    this._costCalculator = costCalculator;
  }

  public UserPrintEventManager getUserPrintEventManager()
  {
    return _userPrintEventManager;
  }

  public void setUserPrintEventManager(UserPrintEventManager userPrintEventManager)
  {
    this._userPrintEventManager = userPrintEventManager;
  }

  public final ClientManager getClientManager()
  {
    return _clientManager;
  }

  public final void setClientManager(ClientManager clientManager)
  {
    this._clientManager = clientManager;
  }

  public CreditUtilities getCreditUtilities()
  {
    return _creditUtilities;
  }

  public void setCreditUtilities(CreditUtilities creditUtilities)
  {
    this._creditUtilities = creditUtilities;
  }

  public ReleaseStationManager getReleaseStationManager()
  {
    return _releaseStationManager;
  }

  public void setReleaseStationManager(
      ReleaseStationManager releaseStationManager)
  {
    this._releaseStationManager = releaseStationManager;
  }

  public AccountManager getAccountManager()
  {
    return _accountManager;
  }

  public void setAccountManager(AccountManager accountManager)
  {
    this._accountManager = accountManager;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(ConfigManager configManager) {
    this._configManager = configManager;
  }

  public NotificationManager getNotificationManager()
  {
    return _notificationManager;
  }

  public void setNotificationManager(NotificationManager notificationManager)
  {
    this._notificationManager = notificationManager;
  }

  public PrinterUsageLogDAO getPrinterUsageLogDAO()
  {
    return _printerUsageLogDAO;
  }

  public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO)
  {
    this._printerUsageLogDAO = printerUsageLogDAO;
  }

  public PrinterTonerManager getPrinterTonerManager()
  {
    return _printerTonerManager;
  }

  public void setPrinterTonerManager(PrinterTonerManager printerTonerManager)
  {
    this._printerTonerManager = printerTonerManager;
  }

  public PrinterStateCache getPrinterStateCache()
  {
    return _printerStateCache;
  }

  public void setPrinterStateCache(PrinterStateCache printerStateCache)
  {
    this._printerStateCache = printerStateCache;
  }

  public JobRedirectionManager getJobRedirectionManager()
  {
    return _jobRedirectionManager;
  }

  public void setJobRedirectionManager(JobRedirectionManager jobRedirectionManager)
  {
    this._jobRedirectionManager = jobRedirectionManager;
  }

  public WatermarkManager getWatermarkManager()
  {
    return _watermarkManager;
  }

  public void setWatermarkManager(WatermarkManager watermarkManager)
  {
    _watermarkManager = watermarkManager;
  }

  public WebPrintManager getWebPrintManager()
  {
    return _webPrintManager;
  }

  public void setWebPrintManager(WebPrintManager webPrintManager)
  {
    _webPrintManager = webPrintManager;
  }

  public UserAccountConfigManager getUserAccountConfigManager()
  {
    return _userAccountConfigManager;
  }

  public void setUserAccountConfigManager(
      UserAccountConfigManager userAccountConfigManager)
  {
    _userAccountConfigManager = userAccountConfigManager;
  }

  public RecentActivityLogManager getRecentActivityLogManager()
  {
    return _recentActivityLogManager;
  }

  public void setRecentActivityLogManager(
      RecentActivityLogManager recentActivityLogManager)
  {
    _recentActivityLogManager = recentActivityLogManager;
  }

  /**
   * Asks the external account system to approve the job when it is enabled and supports denial. A
   * refusal sets only the EXTERNAL_SYSTEM denied reason and leaves the response unchanged.
   */
  public void applyExternalAccountFiltersIfRequired(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    if (getExtAccountManager().isEnabled() &&
        getExtAccountManager().supportsExternalDenial())
    {
      logger.debug("Applying external account filters");

      User user = state.getAssociatedUserFromDB(printEvent, getUserManager());
      Account accountToCharge = printEvent.getLegacyAccountToCharge(user);
      Account associatedAccount = printEvent.getLegacyAssociatedAccount(user);
      Printer printer = getPrinterFromDB(state, printEvent);

      // The usage log is built only to pass the job's details; this method does not save it.
      PrinterUsageLog printLog =
        new PrinterUsageLog(printer, user, printEvent, accountToCharge, associatedAccount);

      if (!getExtAccountManager().isAllowedForPrintUsage(
          accountToCharge, associatedAccount, printLog))
      {
        state.setDeniedReason(PrintDeniedReasonEnum.EXTERNAL_SYSTEM);
      }
    }
  }

  public ExtAccountManager getExtAccountManager()
  {
    return _extAccountManager;
  }

  public void setExtAccountManager(ExtAccountManager extAccountManager)
  {
    _extAccountManager = extAccountManager;
  }
}

/*
 * Receives SOAP event notifications pushed by the device and turns them into calls on the device
 * manager and extDeviceAPI. Each incoming event that carries a device serial first records the
 * caller's IP against that serial; the serial is then mapped to a local device id, where -1 stops
 * processing. Panel login, logout and card-reading events each run on a new named thread, while
 * credential events go to the executor created in init, which must therefore run first and which
 * destroy shuts down. Login pushes the user's available credit and page costs to the device as a
 * quota, and logout may end incomplete print workflows and zero the quota. Workflow events keep
 * the manager's workflow cache current, and the suspended-job deletion reads that cache.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.ext.device.toshiba.Workflow;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.WorkflowCompletedEvent;
import biz.brarorex.pcng.util.concurrent.Threads;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.papercut.device.web.event.LogoutCompletedEvent;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import jp.co.toshibatec.e_studio.common.AccessTypeNameType;
import jp.co.toshibatec.e_studio.eventservice.CredentialEventType;
import jp.co.toshibatec.e_studio.eventservice.DetailType;
import jp.co.toshibatec.e_studio.eventservice.DeviceEventType;
import jp.co.toshibatec.e_studio.eventservice.EventServicePortType;
import jp.co.toshibatec.e_studio.eventservice.EventType;
import jp.co.toshibatec.e_studio.eventservice.LogEventType;
import jp.co.toshibatec.e_studio.eventservice.UserEventNameType;
import jp.co.toshibatec.e_studio.eventservice.UserEventType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered both as a Spring bean and as the JAX-WS implementation of the event port, so the same
 * instance and its manager state serve every notification.
 */
@Service
@WebService(endpointInterface = "jp.co.toshibatec.e_studio.eventservice.EventServicePortType")
public class ToshibaEventService implements EventServicePortType {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaEventService.class);

  /**
   * Credential events whose session id starts with this prefix start a remote session with the
   * password; all other session ids start one without it.
   */
  private static final String TOPACCESS_SESSION_ID_PREFIX = "ContentWebServer";

  /**
   * Per-device state such as configuration, login sessions and the workflow cache is held by the
   * manager, not by this class, so concurrent event threads share it through this reference.
   */
  private final ToshibaDeviceManager manager;
  private final ExtDeviceAPI extDeviceAPI;
  private final TransactionHelper transactionHelper;
  private final EventBus eventBus;

  @Autowired
  public ToshibaEventService(ToshibaDeviceManager toshibaDeviceManager,
                             ExtDeviceAPI extDeviceAPI,
                             TransactionHelper transactionHelper,
                             EventBus eventBus) {
    this.manager = toshibaDeviceManager;
    this.extDeviceAPI = extDeviceAPI;
    this.transactionHelper = transactionHelper;
    this.eventBus = eventBus;
  }

  /**
   * Injected per endpoint by the container through setWsContext; getRemoteAddr reads the current
   * request from it.
   */
  private WebServiceContext wsContext;

  /**
   * Guards init so that a second call does not replace the executor with a new pool.
   */
  private boolean initialized;

  /**
   * Stays null until init runs; only credentialEventNotification submits work to it.
   */
  private ExecutorService executor;

  @Resource
  public final void setWsContext(WebServiceContext wsContext) {
    this.wsContext = wsContext;
  }

  @PostConstruct
  public void init() {
    if (!initialized) {
      // This is a JVM-wide system property, so the setting reaches every JAX-WS endpoint in the
      // process, not just this one.
      System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
      executor = Threads.pool("toshiba-event");
      logger.debug("Toshiba SOAP endpoint initialized: {}", this);
      initialized = true;
    }
  }

  /**
   * The null check lets shutdown run even when init never created the pool; shutdown lets already
   * submitted session starts finish.
   */
  @PreDestroy
  public void destroy() {
    if (executor != null) {
      executor.shutdown();
    }
  }

  /**
   * Device events only get logged and used to refresh the IP-to-serial registration; no other
   * action is taken.
   */
  @Override
  public void deviceEventNotification(DeviceEventType de) {
    logger.debug("Device event received from: {} - [deviceId={}, name={}, detail={}, powerStatus={}, statusDetail={}]",
        getRemoteAddr(),
        de.getDeviceID(),
        de.getName(),
        de.getDetail(),
        de.getPowerStatus(),
        de.getStatusDetail());

    registerDeviceIfIdPresent(de);
  }

  /**
   * Handles a login event: logs the user in and sets their quota from PaperCut.
   *
   * @param deviceId   the device id
   * @param soapUserId the user id as passed by SOAP
   * @param username   The username
   */
  protected void processLoginEvent(final long deviceId, final String soapUserId, final String username) {
    // The guard skips the time-interval lookup on the manager when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Panel login event received so log in and set quota - user: {} - time since login: {}",
          username, manager.getTimeIntervalSinceLogin(deviceId));
    }

    // The manager records the login before the quota is pushed; a failed quota push is only
    // logged, so the login stays in place.
    manager.processLoginEvent(deviceId, soapUserId, username);
    try {
      setQuotaFromPapercut(deviceId, soapUserId, username);
    } catch (EBridgeServiceException e) {
      logger.error("Unable to set quota on Toshiba device for user {} on login using SOAP: {}", username, e.getMessage(), e);
    }
  }


  /**
   * Handles a logout event: deletes suspended jobs if configured and zeroes the quota if needed.
   *
   * @param deviceId   the device id
   * @param soapUserId the soap user id
   * @param userName   The user name
   */
  protected void processLogoutEvent(final long deviceId, final String soapUserId, final String userName) {
    // Logout steps: announce completion, optionally end print workflows, then zero the quota
    // unless the user is a bypass user.
    logger.debug("Processing logout for username: {}", userName);
    // Posted first, so subscribers hear of the logout even when the bypass-user check below
    // returns early.
    eventBus.post(new LogoutCompletedEvent(deviceId));

    // Suspended-job cleanup runs for every user, bypass users included, because it comes before
    // the bypass check.
    if (configDeleteSuspend(deviceId)) {
      deleteOnSuspend(deviceId);
    }

    if (manager.isSpecialBypassUser(userName)) {
      logger.debug("Don't do quota setting for login/logout event for admin/guest user");
      return;
    }

    zeroQuotaIfNeeded(deviceId, soapUserId, userName);
  }

  /**
   * Zero the quota if the user must choose an account or if forced to by config.
   *
   * @param deviceId   the device id
   * @param soapUserId the soap user id
   * @param userName   the username
   */
  private void zeroQuotaIfNeeded(final long deviceId, final String soapUserId, final String userName) {
    // In MDS mode nothing is zeroed at logout.
    if (!manager.isMdsMode(deviceId)) {
      final boolean mustChoose = mustChooseAccountForZeroQuota(deviceId, userName);
      final boolean forceZero = manager.getZeroLogoutQuotaConf(deviceId);
      // For example, with the force-zero config on, a user who has a personal account still gets a
      // zero quota; with it off, only users who must choose an account do.
      if (mustChoose || forceZero) {
        try {
          logger.debug("Zero quota for user {}, Force zero config on logout: {}", userName, forceZero);
          // The client is closed by try-with-resources once the zeroing finishes or throws.
          try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, true)) {
            zeroQuotaToPreventUserOperations(deviceId, adminClient, soapUserId, userName);
          }
          logger.debug("Finished zeroing quota for user {}", userName);
        } catch (EBridgeServiceException | ToshibaConnectException e) {
          logger.debug("Unable to zero quota on Toshiba on logout using SOAP: {}", e.getMessage(), e);
        }
      } else {
        logger.debug("No longer zeroing quota for user {} on logout", userName);
      }
    }
  }

  /**
   * This will go through the suspended print jobs to determine which ones need
   * to be deleted.
   *
   * @param deviceId The device id
   */
  private void deleteOnSuspend(final long deviceId) {
    // The cleanup first fetches both the suspended workflows and the incomplete print workflows.
    logger.debug("Checking suspended jobs as configured to delete on suspend");
    final Map<String, Workflow> susWorkflows = manager.getSuspendedWorkflows(deviceId);
    final Map<String, Workflow> printWorkflows = manager.getIncompletePrintWorkflows(deviceId);

    // Any single suspended workflow triggers ending every incomplete print workflow, whoever owns
    // it. For example, one suspended and three incomplete print workflows give three
    // deleteWorkflow calls, and already completed ones return at once.
    if (!susWorkflows.isEmpty()) {
      logger.debug("Suspended jobs detected on logout. Delete any print workflows.");
      for (final Map.Entry<String, Workflow> workflowEntry : printWorkflows.entrySet()) {
        final String workflowId = workflowEntry.getKey();
        final Workflow workflow = workflowEntry.getValue();
        logger.debug("Delete potentially suspended job on logout");
        deleteWorkflow(workflowId, workflow, deviceId);
      }
    }
  }

  /**
   * gets the config on whether to delete the suspend jobs on logout.
   *
   * @param deviceId The device id
   * @return true if enabled
   */
  private boolean configDeleteSuspend(final long deviceId) {
    // The config is read fresh from the manager on each call, so a change takes effect on the next
    // event.
    final String suspendConfig = manager.getDeviceConfig(deviceId,
        ToshibaConfig.DELETE_SUSPENDED_JOBS_ON_LOGOUT);
    // Comparing from the literal makes a null setting give false; "y" and "Y" both enable it, and
    // any other value disables it.
    return "Y".equalsIgnoreCase(suspendConfig);
  }

  /**
   * processUserEvent , Called after a user performs some action that an event is generated (either for a workflow or a user at the panel)
   *
   * @param ue UserEventType representation of the type of user event received
   */
  @Override
  public void userEventNotification(UserEventType ue) {
    // The user event is logged with its card information before any processing.
    logger.debug(
        "User event received from: {} - [deptCode={}, deviceId={}, domain={}, name={}, userName={}, accessType={}, cardInformation={}]",
        getRemoteAddr(),
        ue.getDepartmentCode(),
        ue.getDeviceID(),
        ue.getDomain(),
        ue.getName(),
        ue.getUserName(),
        ue.getAccessType(),
        ue.getCardInformation());

    registerDeviceIfIdPresent(ue);

    // Events with other access types stop after the device registration above.
    if (ue.getAccessType() == AccessTypeNameType.PANEL) {
      processPanelLoginLogoutInternal(ue);
    }
  }

  /**
   * Processes the panel login and logout event asynchronously on a separate named thread.
   *
   * @param userEvent the user event
   */
  private void processPanelLoginLogoutInternal(UserEventType userEvent) {
    // trimToEmpty turns a null name into an empty string, and the name is lowercased with the
    // default locale before it goes into the thread name.
    final String eventName = StringUtils.trimToEmpty(userEvent.getName()).toLowerCase();
    String threadName = "toshiba-process-" + eventName;
    if (StringUtils.isNotBlank(userEvent.getUserName())) {
      threadName += "-" + userEvent.getUserName();
    }
    // For example, name " Login ", user "user1" and serial "S1" give the thread name
    // "toshiba-process-login-user1-S1"; blank parts are left out.
    if (StringUtils.isNotBlank(userEvent.getDeviceID())) {
      threadName += "-" + userEvent.getDeviceID();
    }
    // A new thread per event lets the SOAP call return at once; catching Throwable logs any
    // failure, including a RuntimeException from quota setting, rather than letting the thread end
    // silently.
    Threads.start(threadName, () -> {
      try {
        processPanelLoginLogout(userEvent);
      } catch (Throwable t) {
        logger.error("Error occurred processing panel login/logout event: {}", t.getMessage(), t);
      }
    });
  }

  protected void processPanelLoginLogout(UserEventType userEvent) {
    // -1 means the serial is not mapped to a local device, so the event is dropped.
    final long deviceId = manager.getDeviceIdFromSerialNumber(userEvent.getDeviceID());
    if (deviceId == -1) {
      logger.debug("Failed to get device id for serial# {} for user event", userEvent.getDeviceID());
      return;
    }

    final String eventName = userEvent.getName();

    // The username is resolved before the event name is checked; for card reading this does a card
    // lookup, which throws IllegalArgumentException on a blank card number.
    final String username = extractUsername(userEvent, deviceId);
    final String userId = extractSoapUserId(userEvent);
    // Names are matched exactly against the enum values; any other event name is ignored.
    if (UserEventNameType.LOG_IN.value().equals(eventName)) {
      processLoginEvent(deviceId, userId, username);
    } else if (UserEventNameType.LOG_OUT.value().equals(eventName)) {
      processLogoutEvent(deviceId, userId, username);
    } else if (UserEventNameType.CARD_READING.value().equals(eventName)) {
      final String cardNumber = userEvent.getCardInformation();
      processCardReadingEvent(username, userId, deviceId, cardNumber);
    }
  }

  void processCardReadingEvent(String username, String userId, long deviceId, String cardNumber) {
    // With no login session the card read counts as a login, and with one it counts as a logout.
    ToshibaLoginSession loginSession = manager.getToshibaLoginSession(deviceId);
    logger.debug(
        "Processing {} card reading event for username: {}, device ID: {}",
        (loginSession == null ? "login" : "logout"), username, deviceId);
    if (loginSession == null) {
      // Login
      try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
        // Login here only opens the device login page with the card number as a parameter; no
        // quota is set in this branch.
        adminClient.openLoginPage(ImmutableMap.of("cardnumber", cardNumber));
      } catch (EBridgeServiceException | ToshibaConnectException e) {
        logger.error("Unable to open card login page: {}", e.getMessage(), e);
      }
    } else {
      // Logout
      if (!manager.isAutoChangeLoginUser(deviceId)) {
        manager.logoutMds(deviceId);
      }
      processLogoutEvent(deviceId, userId, username);
    }
  }

  /**
   * Look up the user name based on the card number.
   *
   * @param cardNumber the card number
   * @param deviceId   the local device ID of the Toshiba device
   * @return the user name based on the card number or 'unknown_card' if not found
   * @throws IllegalArgumentException if the card number is blank
   */
  private String lookupUserForCard(String cardNumber, long deviceId) {

    // The "unknown_card" result is a sentinel that mustChooseAccountForZeroQuota and
    // setQuotaFromPapercut check for.
    if (StringUtils.isNotBlank(cardNumber)) {
      String userName = extDeviceAPI.getUserWithCardNo(deviceId, cardNumber);
      return (userName != null) ? userName : "unknown_card";
    } else {
      throw new IllegalArgumentException("Missing card number");
    }
  }

  protected boolean setQuotaWithDebug(long deviceId, ToshibaAdminClient adminClient, String soapUserId, String userName,
                                      double balance, String errorLogSuffix) throws EBridgeServiceException {
    // The manager adjusts the balance for overrun before it is sent, while the error log shows the
    // unadjusted balance.
    double adjustedQuotaBalance = manager.adjustCreditForOverrun(deviceId, balance);

    // MDS mode keys the quota by username and other modes key it by the SOAP user id, which may be
    // null when the event had no userId detail.
    boolean success = (manager.isMdsMode(deviceId)
        ? adminClient.setMdsQuota(userName, adjustedQuotaBalance)
        : adminClient.setQuota(soapUserId, adjustedQuotaBalance));

    if (success) {
      logger.debug("Completed toshiba setting of quota - time since login: {}", manager.getTimeIntervalSinceLogin(deviceId));
    } else {
      // errorLogSuffix is appended straight after the username, so callers pass it with a leading
      // space or as an empty string.
      logger.error("Unable to set quota to {} for user {}{}", balance, userName, errorLogSuffix);
    }
    return success;
  }

  protected boolean disableQuotaWithDebug(long deviceId, ToshibaAdminClient adminClient, String soapUserId, String userName)
      throws EBridgeServiceException {
    // Uses the same MDS split as setQuotaWithDebug: username in MDS mode, SOAP user id otherwise.
    boolean success = (manager.isMdsMode(deviceId)
        ? adminClient.disableMdsQuota(userName)
        : adminClient.disableQuota(soapUserId));

    if (success) {
      logger.debug("Completed toshiba disabling of quota - time since login: {}", manager.getTimeIntervalSinceLogin(deviceId));
    } else {
      logger.error("Unable to disable quota for user {}", userName);
    }
    return success;
  }

  protected boolean setQuotaSettingsWithDebug(long deviceId, ToshibaAdminClient adminClient,
                                              ToshibaCostSettings costs, String errorLogSuffix) throws EBridgeServiceException {
    // Cost settings have no per-user key and no MDS split; the same call is made in every mode.
    boolean success = adminClient.setQuotaSettings(costs);

    if (success) {
      logger.debug("Completed toshiba setting of quota settings (costs) - time since login: {}", manager.getTimeIntervalSinceLogin(deviceId));
    } else {
      logger.error("Unable to set quota settings costs{}", errorLogSuffix);
    }
    return success;
  }

  /**
   * Determine whether user needs to choose an account or print as guest when zero quota enabled.
   *
   * @param deviceId the device id
   * @param userName the user name
   * @return true if personal account is not allowed, no default user and forced selection enabled.
   */
  protected boolean mustChooseAccountForZeroQuota(long deviceId, String userName) {
    // Users found by an unmatched card never count as having to choose, so the other rules decide
    // whether they are zeroed.
    if (userName.equals("unknown_card")) {
      return false;
    }

    if (manager.configuredForceAcctSelByQuota(deviceId)) {
      final AccountSelectionOptions accSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
      final Long acctId = ToshibaUtils.getDefaultSelectedAccount(accSelOpts);
      // For example, forced selection with a default account gives false, and null options give
      // false even when there is no default account.
      return ((acctId == null) && (accSelOpts != null) && !accSelOpts.isPersonalAccountAllowed());
    }
    return false;
  }

  private void zeroQuotaToPreventUserOperations(long deviceId, ToshibaAdminClient adminClient, String soapUserId, String userName) throws EBridgeServiceException {
    // The costs, all five set to 1, are pushed only when the zero quota was accepted.
    if (setQuotaWithDebug(deviceId, adminClient, soapUserId, userName, 0D, " to prevent operations")) {
      ToshibaCostSettings costs = new ToshibaCostSettings(1D, 1D, 1D, 1D, 1D);
      setQuotaSettingsWithDebug(deviceId, adminClient, costs, " after zero'ed quota");
    }
  }

  /**
   * Will retrieve the available balance from the papercut side for the balance on the toshiba side.
   *
   * @param deviceId   Local device id
   * @param soapUserId MFD soap user id
   * @param userName   user name of the user
   * @throws EBridgeServiceException
   */
  protected void setQuotaFromPapercut(final long deviceId, final String soapUserId,
                                      final String userName) throws EBridgeServiceException {
    // The order of the checks decides the outcome: unmatched card outside MDS, then bypass user,
    // then unknown user, then the account-based quota.
    logger.debug("Setting quota from papercut for user {}", userName);
    // One admin client serves every branch and is closed when the block exits, including through
    // the early return below.
    try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, true)) {

      boolean mdsMode = manager.isMdsMode(deviceId);

      if (userName.equals("unknown_card") && !mdsMode) {
        logger.debug("Card self association, so no quota");
        zeroQuotaToPreventUserOperations(deviceId, adminClient, soapUserId, userName);
      } else if (manager.isSpecialBypassUser(userName)) {
        logger.debug("Guest or admin account so disable the quota for user {}", userName);
        disableQuotaWithDebug(deviceId, adminClient, soapUserId, userName);
      } else if (extDeviceAPI.getUserId(userName) == -1) {
        logger.debug("Soap userName {} does not exist in papercut for setting quota", userName);
      } else {
        final AccountSelectionOptions accSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
        final Long acctId = ToshibaUtils.getDefaultSelectedAccount(accSelOpts);

        // Only set the quota when an account can be charged
        if ((acctId != null) || ((accSelOpts != null) && accSelOpts.isPersonalAccountAllowed())) {
          double availableCredit = extDeviceAPI.getAvailableCredit(deviceId, userName, acctId);
          logger.debug("Available credit for user={} and acctId={} is {}", new Object[]{userName, acctId, availableCredit});
          // A negative available credit marks an unrestricted account, so the quota is disabled;
          // for example, a credit of 12.5 instead sets a quota of 12.5, adjusted for overrun, and
          // then the per-page costs.
          if (availableCredit < 0) {
            logger.debug("Unrestricted account so disable the quota for user {}", userName);
            disableQuotaWithDebug(deviceId, adminClient, soapUserId, userName);
            // No need to get the costs per page as unlimited.
          } else {
            setQuotaWithDebug(deviceId, adminClient, soapUserId, userName, availableCredit , "");
            final ToshibaCostSettings costs =
                new ToshibaCostSettings(extDeviceAPI, manager, deviceId, userName, acctId);
            setQuotaSettingsWithDebug(deviceId, adminClient, costs, "");
          }
        } else {
          if (manager.configuredForceAcctSelByQuota(deviceId) && !mdsMode) {
            logger.debug("Cannot charge personal, no quota on login of user {}", userName);
            zeroQuotaToPreventUserOperations(deviceId, adminClient, soapUserId, userName);
          }
          // The return skips the closing log line below; the admin client is still closed.
          return;
        }
      }
    } catch (ToshibaConnectException e) {
      // A connect failure caused by a service exception is rethrown as that checked type, so
      // callers that catch EBridgeServiceException handle it; any other cause becomes a
      // RuntimeException.
      if (e.getCause() instanceof EBridgeServiceException) {
        throw (EBridgeServiceException) e.getCause();
      } else {
        throw new RuntimeException(e);
      }
    }
    logger.debug("Finished setting quota for user {} if necessary", userName);

  }

  /**
   * Returns the username.  Performs username lookup using card reader if necessary
   */
  @Nullable
  protected String extractUsername(UserEventType ue, long deviceId) {
    // Non-card events return the event's username as sent, which may be null.
    boolean cardReading = UserEventNameType.CARD_READING.value().equals(ue.getName());
    if (cardReading) {
      return lookupUserForCard(ue.getCardInformation(), deviceId);
    }
    return ue.getUserName();
  }

  /**
   * Returns the SOAP user id from the first "userId" detail property if it exists.
   */
  @Nullable
  protected String extractSoapUserId(UserEventType ue) {
    // ue must not be null, since Optional.of throws on null. Only the first property is examined:
    // [userId=[42, 43]] gives "42", but a first property with another name gives null even if a
    // later one is userId. A null at any step also gives null.
    return Optional.of(ue)
        .map(EventType::getDetail)
        .map(DetailType::getProperty)
        .filter(list -> !list.isEmpty())
        .map(List::getFirst)
        .filter(nv -> "userId".equals(nv.getName()))
        .map(nv -> nv.getValues().getValue())
        .filter(values -> !values.isEmpty())
        .map(List::getFirst)
        .orElse(null);
  }

  /**
   * Called when a workflow event occurs on the device; marks completion or caches the workflow state.
   *
   * @param wfe the workflow
   */
  @Override
  public void workflowEventNotification(WorkflowEventType wfe) {
    // The workflow event is logged with its full status before registration and lookup.
    logger.debug(
        "Workflow event received from: {} - [deptCode={}, deviceId={}, domain={}, name={}, userName={}, workflowId={}, workflowName={}, workflowStatus={}, workflowStatusReason={}]",
        getRemoteAddr(),
        wfe.getDepartmentCode(),
        wfe.getDeviceID(),
        wfe.getDomain(),
        wfe.getName(),
        wfe.getUserName(),
        wfe.getWorkflowID(),
        wfe.getWorkflowName(),
        wfe.getWorkflowStatus(),
        wfe.getWorkflowStatusReason());

    registerDeviceIfIdPresent(wfe);

    // Registration above happens even when the serial has no local device id.
    final long deviceId = manager.getDeviceIdFromSerialNumber(wfe.getDeviceID());
    if (deviceId == -1) {
      logger.debug("Unable to process event {} because couldn't find device id for serial# {}", wfe.getName(),
          wfe.getDeviceID());
      return;
    }

    // "Complete" is matched case-sensitively, while the non-complete names are compared ignoring
    // case; other events are handled only when they carry a workflow id.
    if ("Complete".equals(wfe.getName())) {
      processCompleteWorkflow(wfe, deviceId);
    } else if (StringUtils.isNotBlank(wfe.getWorkflowID())) {
      processNonCompleteWorkflow(wfe, deviceId);
    }
  }

  /**
   * Registration is skipped for events with a null or empty serial.
   */
  private void registerDeviceIfIdPresent(EventType wfe) {
    if (!Strings.isNullOrEmpty(wfe.getDeviceID())) {
      manager.registerDeviceIPSerialNo(getRemoteAddr(), wfe.getDeviceID());
    }
  }

  private void processCompleteWorkflow(final WorkflowEventType wfe, final long deviceId) {
    // The completion event is posted only when the event names a user, but the cached workflow is
    // marked complete either way.
    if (wfe.getUserName() != null) {

      logger.debug("Received complete event for workflow {}", wfe.getWorkflowID());

      eventBus.post(new WorkflowCompletedEvent(deviceId));
    }

    final Workflow workflow = manager.getCachedWorkflow(deviceId, wfe.getWorkflowID());
    if (workflow == null) {
      logger.debug("Could not find cached workflow with workflow id {} in order to mark its completion",
          wfe.getWorkflowID());
    } else {
      // Marking it complete makes a later deleteWorkflow on it return without calling the device.
      workflow.setCompleted(true);
    }
  }

  private void processNonCompleteWorkflow(WorkflowEventType wfe, long deviceId) {
    // Events other than Ready and Running are handled only as a suspend, and only when
    // delete-on-suspend is configured and the workflow name is one that may be deleted on suspend.
    if (!"Ready".equalsIgnoreCase(wfe.getName()) && !"Running".equalsIgnoreCase(wfe.getName())) {
      // We need to process the job as suspended if the job is suspended.
      if (configDeleteSuspend(deviceId)
          && "Suspend".equalsIgnoreCase(wfe.getName())
          && Workflow.isWorkflowDeleteableOnSuspend(wfe.getWorkflowName())) {
        processSuspendedWorkflow(deviceId, wfe);
      } else {
        logger.debug("Not handling workflow event type: {}", wfe.getName());
      }
    } else {
      processReadyOrRunningWorkflow(wfe, deviceId);
    }
  }

  /**
   * This processes a suspended workflow. If the workflow's user is no longer the logged in user,
   * the user's incomplete print jobs are ended; otherwise the workflow is cached as suspended.
   *
   * @param deviceId The device id
   * @param wfe      The Workflow Event type
   */
  private void processSuspendedWorkflow(final long deviceId, final WorkflowEventType wfe) {
    // With no login session the username is null, which counts as a different user below.
    final ToshibaLoginSession session = manager.getToshibaLoginSession(deviceId);
    final String userName = (session == null) ? null : session.getUserName();

    final Workflow workflow = manager.getCachedWorkflow(deviceId, wfe.getWorkflowID());
    // If the cached workflow's owner is no longer the logged-in user, that owner's incomplete
    // print workflows are ended; an uncached workflow goes to the else branch and is cached as
    // suspended.
    if ((workflow != null)
        && ((userName == null) || !StringUtils.equals(userName, workflow.getUserName()))) {
      final Map<String, Workflow> printWorkflows = manager.getIncompletePrintWorkflows(deviceId);
      logger.debug("Ending any suspended related jobs for user: {}", workflow.getUserName());
      for (final Map.Entry<String, Workflow> entry : printWorkflows.entrySet()) {
        // If usernames match we remove the workflow.
        if (StringUtils.equals(workflow.getUserName(), entry.getValue().getUserName())) {
          deleteWorkflow(entry.getKey(), entry.getValue(), deviceId);
        }

      }
    } else {
      logger.debug("Session username = {}", userName);
      logger.debug("Workflow username = {}", workflow == null ? "null" : workflow.getUserName());
      logger.debug("Cache the suspended print workflow for {}", wfe.getWorkflowID());
      manager.cacheWorkflowSuspended(deviceId, wfe.getWorkflowID(), wfe.getWorkflowName(), true);
    }
  }

  /**
   * Caches a ready or running workflow and clears its suspended state if configured.
   *
   * @param wfe      The Workflow Event type
   * @param deviceId The device id
   */
  private void processReadyOrRunningWorkflow(WorkflowEventType wfe, final long deviceId) {
    // Each ready or running event refreshes the cached user and account for its workflow.
    logger.debug("Cache the ready/running workflow for {}", wfe.getWorkflowID());
    manager.cacheWorkflowUserAccount(deviceId, wfe);
    if (configDeleteSuspend(deviceId)) {
      logger.debug("Unsuspend the workflow status for workflow id {}", wfe.getWorkflowID());
      // Resetting the suspended flag makes a job that resumed stop counting as suspended in the
      // manager's cache.
      manager.cacheWorkflowSuspended(deviceId, wfe.getWorkflowID(), wfe.getWorkflowName(), false);
    }
  }

  /**
   * This will delete the workflow job.
   *
   * @param workflowId The workflow id to delete
   * @param workflow   The workflow info
   * @param deviceId   The device id of the local device
   */
  protected void deleteWorkflow(final String workflowId, final Workflow workflow, final long deviceId) {
    // The completed flag is set before the device call, so when logout cleanup and suspend
    // handling both reach the same workflow it is ended only once; the flag stays set even if
    // ending fails.
    if (workflow.isCompleted()) {
      return;
    }
    workflow.setCompleted(true);

    try (final ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
      // The application log entry is written before the workflow is ended, and neither happens if
      // the admin client cannot be created.
      appLogMessageDeletedJob(workflowId, workflow.getUserName(), deviceId);

      logger.error("Ending print job for user {} with workflow id {}", workflow.getUserName(),
          workflowId);
      adminClient.endWorkflow(workflowId);
    } catch (EBridgeServiceException | ToshibaConnectException e) {
      logger.debug("Unable to delete the print job: {}", e.getMessage(), e);
    }
  }

  /**
   * The cast fixes the lambda's target type as Runnable for runInTransaction, and the printer
   * lookup and log entry both run inside that transaction.
   */
  private void appLogMessageDeletedJob(final String workflowId, final String userName, final long deviceId) {
    transactionHelper.runInTransaction((Runnable) () -> {
      final PrinterInterface device = manager.getPrinterById(deviceId);
      final String printerName = getPrinterName(device, deviceId);
      String msg = getDeletedJobMessage(userName, workflowId, printerName);
      extDeviceAPI.appLogWarn(deviceId, msg);
    });
  }

  private String getDeletedJobMessage(final String userName, final String workflowId, final String printerName) {
    // A blank username selects the message key without the user; a null printer name becomes an
    // empty string in both messages.
    if (StringUtils.isNotBlank(userName)) {
      return biz.brarorex.pcng.util.Messages.getString(getClass(),
          "ToshibaV2ExtDevice.deleted-suspended-print-job",
          new String[]{workflowId, printerName == null ? "" : printerName, userName});
    } else {
      return biz.brarorex.pcng.util.Messages.getString(getClass(),
          "ToshibaV2ExtDevice.deleted-suspended-print-job-no-user",
          new String[]{workflowId, printerName == null ? "" : printerName});
    }
  }

  private String getPrinterName(final PrinterInterface device, final long deviceId) {
    String printerName;
    // An unknown device id is shown through a message that includes the numeric id instead of a
    // display name.
    if (device == null) {
      printerName = biz.brarorex.pcng.util.Messages.getString(getClass(),
          "Toshibav2ExtDevice.unknown-device-id",
          new String[]{Long.toString(deviceId)});
    } else {
      printerName = device.getDisplayName();
    }
    return printerName;
  }

  /**
   * The servlet request comes from the current JAX-WS message context, so it is read on the
   * request thread, as every caller here does.
   */
  private HttpServletRequest getServletRequest() {
    final MessageContext msgCtx = wsContext.getMessageContext();
    return (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
  }

  /**
   * The caller's address is the key used when registering a device serial.
   */
  protected String getRemoteAddr() {
    return getServletRequest().getRemoteAddr();
  }

  /**
   * Log events are accepted and ignored.
   */
  @Override
  public void logEventNotification(LogEventType event) {
  }

  /**
   * The session start runs on the executor, so the SOAP call returns before the remote session
   * exists.
   */
  @Override
  public void credentialEventNotification(CredentialEventType event) {
    final String username = event.getUserName();
    final String password = event.getPassword();
    final String sessionId = event.getSessionID();
    logger.debug("Credential received for user {} and session {}", username, sessionId);

    long deviceId = manager.getDeviceIdFromSerialNumber(event.getDeviceID());
    if (deviceId == -1) {
      logger.debug("Failed to get device id for serial# {} for credential event", event.getDeviceID());
      return;
    }

    // For example, session id "ContentWebServer1" starts a session with username and password,
    // while any other id passes only the username.
    if (sessionId.startsWith(TOPACCESS_SESSION_ID_PREFIX)) {
      executor.submit(() -> {
        manager.startRemoteMDSSessionWithCredentials(deviceId, username, password, sessionId);
      });
    } else {
      executor.submit(() -> {
        manager.startRemoteMDSSession(deviceId, username, sessionId);
      });
    }
  }

}

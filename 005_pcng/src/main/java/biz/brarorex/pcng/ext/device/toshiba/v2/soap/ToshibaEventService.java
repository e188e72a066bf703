/*
 * Receives SOAP event notifications from Toshiba devices and turns them into device-side actions
 * through the device manager and short-lived admin clients. Each device, user and workflow event
 * that carries a serial first records the caller's remote address against that serial; serials are
 * then mapped to internal device ids, and events whose serial maps to -1 are dropped. Panel user
 * events run on a new named thread: login pushes the user's credit and costs to the device as a
 * quota, logout may end suspended print jobs and zero the quota, and a card read acts as login or
 * logout depending on whether a login session exists. Workflow events keep the manager's workflow
 * cache current, credential events start remote MDS sessions on a pool that init creates and
 * destroy shuts down.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.ext.device.toshiba.Workflow;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.WorkflowCompletedEvent;
import biz.brarorex.pcng.util.Messages;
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
 * The SOAP service management implementation that serves up the SOAP event service endpoint. Sends
 * auth information back to the device based on what it receives from the SOAP calls. Keeps cache
 * up to date and provides notice of completed workflow jobs.
 */
@Service
@WebService(endpointInterface="jp.co.toshibatec.e_studio.eventservice.EventServicePortType")
public class ToshibaEventService implements EventServicePortType {
  private static final Logger logger = LoggerFactory
      .getLogger(ToshibaEventService.class);

  /**
   * Credential events whose session id starts with this prefix start a remote MDS session that
   * also receives the password; any other session id starts one with the username only.
   */
  private static final String TOPACCESS_SESSION_ID_PREFIX = "ContentWebServer";

  private final ToshibaDeviceManager manager;
  private final ExtDeviceAPI extDeviceAPI;
  private final TransactionHelper transactionHelper;
  private final EventBus eventBus;

  /**
   * Injected per request; getRemoteAddr reads the HTTP request from it, so it is only usable while
   * a SOAP call is being served.
   */
  private WebServiceContext wsContext;

  /**
   * Guards init so its setup runs only once even if it is invoked more than once.
   */
  private boolean initialized;

  /**
   * Created by init and shut down by destroy; credentialEventNotification submits its session work
   * here, so init must have run before credential events arrive.
   */
  private ExecutorService executor;

  /**
   * Constructor
   * 
   * @param toshibaDeviceManager the device manager
   * @param extDeviceAPI the external device API from PaperCut services 
   * @param transactionHelper the transaction helper
   * @param eventBus the event bus
   */
  @Autowired
  public ToshibaEventService(ToshibaDeviceManager toshibaDeviceManager,
      ExtDeviceAPI extDeviceAPI,
      TransactionHelper transactionHelper, EventBus eventBus) {
    this.manager = toshibaDeviceManager;
    this.extDeviceAPI = extDeviceAPI;
    this.transactionHelper = transactionHelper;
    this.eventBus = eventBus;
  }

  @Resource
  public final void setWsContext(WebServiceContext wsContext) {
    this.wsContext = wsContext;
  }

  @PostConstruct
  public void init() {
    if (!initialized) {
      // Keep stack trace capture enabled for SOAP faults
      System.setProperty(
          "com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace",
          "false");

      // Pool for the credential-event tasks; panel user events use their own threads instead.
      executor = Threads.pool("toshiba-event");
      logger.debug("Toshiba SOAP endpoint initialized: {}", this);
      initialized = true;
    }
  }
  
  @PreDestroy
  public void destroy() {
    if (executor != null) {
      // Shutting down lets tasks already submitted finish but rejects new submissions.
      executor.shutdown();
    }
  }

  @Override
  public void deviceEventNotification(DeviceEventType de) {
    logger.debug(
        "Device event received from: {} - [deviceId={}, name={}, detail={}, powerStatus={}, statusDetail={}]",
        getRemoteAddr(), de.getDeviceID(), de.getName(), de.getDetail(),
        de.getPowerStatus(), de.getStatusDetail());
    // Only records the sender's address against the serial; device events trigger no other
    // processing.
    registerDeviceIfIdPresent(de);
  }

  protected void processLoginEvent(long deviceId, String soapUserId,
      String username) {
    if (logger.isDebugEnabled()) {
      logger.debug(
          "Panel login event received so log in and set quota - user: {} - time since login: {}",
          username, manager.getTimeIntervalSinceLogin(deviceId));
    }

    // The manager records the login before any quota work, and a quota failure below is only
    // logged, so the login stands even when the device rejects the quota.
    manager.processLoginEvent(deviceId, soapUserId, username);

    try {
      setQuotaFromPapercut(deviceId, soapUserId, username);
    } catch (EBridgeServiceException e) {
      logger.error(
          "Unable to set quota on Toshiba device for user {} on login using SOAP: {}",
          username, e.getMessage(), e);
    }
  }

  protected void processLogoutEvent(long deviceId, String soapUserId,
      final String userName) {
    logger.debug("Processing logout for username: {}", userName);
    
    // Posted first, before any job deletion or quota change, and for every user including admin
    // and guest accounts.
    eventBus.post(new LogoutCompletedEvent(deviceId));

    // If the workflow is still suspended and it's a print job, then do the
    // deletion of workflow before trying to set the quota
    if (configDeleteSuspend(deviceId)) {
      // Suspended print jobs are ended before the quota is zeroed, as the comment above requires.
      deleteOnSuspend(deviceId);
    }

    // Special handling for admin or guest accounts
    if (manager.isSpecialBypassUser(userName)) {
      logger
          .debug("Don't do quota setting for login/logout event for admin/guest user");
      return;
    }

    // Only reached for ordinary users; bypass users keep whatever quota the device holds.
    zeroQuotaIfNeeded(deviceId, soapUserId, userName);
  }

  /**
   * Does nothing in MDS mode; otherwise zeroes the quota when the user would have to pick an
   * account or the device is configured to zero on logout, and only logs connection or SOAP
   * failures at debug level.
   */
  private void zeroQuotaIfNeeded(long deviceId, String soapUserId,
      final String userName) {
    // Check quota zeroing configuration and whether we must zero the quota for
    // the user
    if (!manager.isMdsMode(deviceId)) {
      boolean mustChoose = mustChooseAccountForZeroQuota(deviceId, userName);
      boolean forceZero = manager.getZeroLogoutQuotaConf(deviceId);

      if (mustChoose || forceZero) {

        try {
          logger
              .debug(
                  "Zero quota for user {}, Force zero config on logout: {}",
                  userName, forceZero);

          // The admin client is closed by try-with-resources whether zeroing succeeds or throws.
          try (ToshibaAdminClient adminClient = manager
              .createAdminClient(deviceId, true)) {
            zeroQuotaToPreventUserOperations(deviceId, adminClient, soapUserId,
                userName);
          }

          logger.debug("Finished zeroing quota for user {}", userName);

        } catch (EBridgeServiceException | ToshibaConnectException e) {
          logger.debug(
              "Unable to zero quota on Toshiba on logout using SOAP: {}",
              e.getMessage(), e);
        }

      } else {
        logger.debug(
            "No longer zeroing quota for user {} on logout", userName);
      }
    }
  }

  /**
   * Only acts when at least one workflow is cached as suspended, and then ends every incomplete
   * print workflow on the device, not only the suspended ones. Example: one suspended workflow and
   * two incomplete print workflows cached, so both print workflows are passed to deleteWorkflow.
   */
  private void deleteOnSuspend(long deviceId) {

    logger.debug("Checking suspended jobs as configured to delete on suspend");

    final Map<String, Workflow> susWorkflows = manager.getSuspendedWorkflows(deviceId);
    final Map<String, Workflow> printWorkflows = manager.getIncompletePrintWorkflows(deviceId);
    
    if (!susWorkflows.isEmpty()) {
      logger
          .debug("Suspended jobs detected on logout. Delete any print workflows.");

      for (final Map.Entry<String, Workflow> workflowEntry : printWorkflows.entrySet()) {

        final String workflowId = workflowEntry.getKey();
        final Workflow workflow = workflowEntry.getValue();

        logger.debug("Delete potentially suspended job on logout");
        deleteWorkflow(workflowId, workflow, deviceId);
      }
    }

  }

  /**
   * True only for the value "Y" in either case; any other value, including null, gives false
   * because equalsIgnoreCase on the constant handles null.
   */
  private boolean configDeleteSuspend(long deviceId) {
    // Set in the device config
    String deleteSuspendedJobsOnLogout = manager.getDeviceConfig(deviceId,
        ToshibaConfig.DELETE_SUSPENDED_JOBS_ON_LOGOUT);

    return "Y".equalsIgnoreCase(deleteSuspendedJobsOnLogout);
  }

  /**
   * Event fired on user events such as login, logout and card reading
   */
  @Override
  public void userEventNotification(final UserEventType ue) {
    logger
        .debug(
            "User event received from: {} - [deptCode={}, deviceId={}, domain={}, name={}, userName={}, accessType={}, cardInformation={}]",
            getRemoteAddr(), ue.getDepartmentCode(), ue.getDeviceID(),
            ue.getDomain(), ue.getName(), ue.getUserName(),
            ue.getAccessType(), ue.getCardInformation());

    // The address/serial mapping is recorded for every user event, even ones with a non-panel
    // access type that are then ignored.
    registerDeviceIfIdPresent(ue);

    // Only panel access events are processed
    if (ue.getAccessType() == AccessTypeNameType.PANEL) {
      processPanelLoginLogoutInternal(ue);
    }
  }

  /**
   * Runs the panel event on its own thread so the SOAP call returns at once. The thread name is
   * built from the trimmed lower-case event name plus the user name and serial when present, e.g.
   * name " Login ", user "user1", serial "SN1" gives "toshiba-process-login-user1-SN1". Any
   * Throwable, including the IllegalArgumentException for a card read with no card number, is
   * caught and logged so it does not escape the thread.
   */
  private void processPanelLoginLogoutInternal(
      final UserEventType userEvent) {
    
    String eventName = StringUtils.trimToEmpty(userEvent.getName()).toLowerCase();
    
    String threadName = "toshiba-process-" + eventName;
    if(StringUtils.isNotBlank(userEvent.getUserName())) {
      threadName += "-" + userEvent.getUserName();
    }
    if(StringUtils.isNotBlank(userEvent.getDeviceID())) {
      threadName += "-" + userEvent.getDeviceID();
    }
    Threads.start(threadName, () -> {
      try {
        processPanelLoginLogout(userEvent);
      } catch (Throwable t) {
        logger.error(
            "Error occurred processing panel login/logout event: {}",
            t.getMessage(), t);
      }
    });
  }

  /** 
   * Process the panel login, logout and card reading events
   * 
   * @param userEvent the user event
   */
  protected void processPanelLoginLogout(final UserEventType userEvent) {
    // A serial the manager does not know maps to -1 and the event is dropped with no other action.
    long deviceId = manager.getDeviceIdFromSerialNumber(userEvent.getDeviceID());
    if(deviceId == -1) {
      logger.debug("Failed to get device id for serial# {} for user event",
          userEvent.getDeviceID());
      return;
    }

    String eventName = userEvent.getName();
    
    // For card reads this looks up the card's owner and may throw for a blank card number; the
    // thread wrapper logs that.
    String username = extractUsername(userEvent, deviceId);
    
    String userId = extractSoapUserId(userEvent);
    
    // Event names are compared exactly against the enum values; any other name falls through and
    // nothing is done.
    if (UserEventNameType.LOG_IN.value().equals(eventName)) {
      processLoginEvent(deviceId, userId, username);
    } else if (UserEventNameType.LOG_OUT.value().equals(eventName)) {
      processLogoutEvent(deviceId, userId, username);
    } else if (UserEventNameType.CARD_READING.value().equals(eventName)) {
      String cardNumber = userEvent.getCardInformation();
      processCardReadingEvent(username, userId, deviceId, cardNumber);
    }

  }
  
  /**
   * A card read with no active login session is treated as a login and opens the device's login
   * page with the card number; with a session it is treated as a logout. Failures opening the
   * login page are logged, not rethrown.
   */
  void processCardReadingEvent(final String username, String userId, long deviceId, String cardNumber) {
    // If has session then this must be a logout
    ToshibaLoginSession loginSession = manager.getToshibaLoginSession(deviceId);

    logger.debug("Processing {} card reading event for username: {}, device ID: {}", (loginSession == null ? "login" : "logout"),  username, deviceId);

    if (loginSession == null) {
      try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
        adminClient.openLoginPage(ImmutableMap.of("cardnumber", cardNumber));
      } catch (EBridgeServiceException | ToshibaConnectException e) {
        logger.error("Unable to open card login page: {}", e.getMessage(), e);
      }
    } else {
      
      // Log out of MDS unless configured to automatically change the login user
      if(!manager.isAutoChangeLoginUser(deviceId)) {
        // When auto change of login user is on, the MDS session is left in place and only the
        // logout processing below runs.
        manager.logoutMds(deviceId);
      }
      
      processLogoutEvent(deviceId, userId, username);
    }
  }

  /**
   * A blank card number throws IllegalArgumentException; a card PaperCut cannot match gives
   * "unknown_card", which the quota code treats as card self association (zero quota or no account
   * choice). The initial empty string is never returned.
   */
  private String lookupUserForCard(final String cardNumber, long deviceId) {
    String actualUser = "";
    if(StringUtils.isNotBlank(cardNumber)) {
      actualUser = extDeviceAPI.getUserWithCardNo(deviceId, cardNumber);
      if(actualUser == null) {
        actualUser = "unknown_card";
      }
    } else {
      throw new IllegalArgumentException("Missing card number");
    }
    return actualUser;
  }

  /**
   * Set quota based on remaining apprpriate balance
   * 
   * @param deviceId            the device id
   * @param adminClient     the admin client
   * @param soapUserId   the soap user id
   * @param userName            the username
   * @param availableCredit     the available credit
   * @param errorLogSuffix      the error log suffix
   * @return true if it is successful
   * @throws EBridgeServiceException if something goes wrong calling the quota SOAP API
   */
  protected boolean setQuotaWithDebug(long deviceId,
      ToshibaAdminClient adminClient, final String soapUserId,
      final String userName, double availableCredit, String errorLogSuffix) throws EBridgeServiceException {
    
    // Adjust the quota to allow for overrun
    double adjustedQuotaBalance = manager.adjustCreditForOverrun(deviceId, availableCredit);
    
    // In MDS mode the quota is keyed by the PaperCut user name, otherwise by the device's SOAP
    // user id. The device receives the overrun-adjusted balance while the failure log shows the
    // unadjusted credit, and errorLogSuffix is appended as-is so it must carry its own leading
    // space.
    boolean success = manager.isMdsMode(deviceId) ?
        adminClient.setMdsQuota(userName, adjustedQuotaBalance) : adminClient.setQuota(soapUserId, adjustedQuotaBalance);
    if (success) {
      logger.debug(
          "Completed toshiba setting of quota - time since login: {}",
          manager.getTimeIntervalSinceLogin(deviceId));
    } else {
      logger.error("Unable to set quota to {} for user {}{}", availableCredit,
          userName, errorLogSuffix);
    }
    return success;
  }

  /**
   * Disable the quota on the device
   * 
   * @param deviceId        the device id
   * @param adminClient the admin client
   * @param soapUserId the soap user id
   * @param userName       the username
   * @return if it is successful
   * @throws EBridgeServiceException if something goes wrong with the UI webservice call
   */
  protected boolean disableQuotaWithDebug(long deviceId,
      ToshibaAdminClient adminClient, final String soapUserId, final String userName)
      throws EBridgeServiceException {
    
    // Uses the same MDS/non-MDS keying as setQuotaWithDebug: user name in MDS mode, SOAP user id
    // otherwise.
    boolean success = manager.isMdsMode(deviceId) ? adminClient.disableMdsQuota(userName) : adminClient.disableQuota(soapUserId);
    if (success) {
      logger.debug(
          "Completed toshiba disabling of quota - time since login: {}",
          manager.getTimeIntervalSinceLogin(deviceId));
    } else {
      logger.error("Unable to disable quota for user {}", userName);
    }
    return success;
  }

  protected boolean setQuotaSettingsWithDebug(long deviceId,
      ToshibaAdminClient adminClient,
      ToshibaCostSettings costs, String errorLogSuffix) throws EBridgeServiceException {
    // Costs are sent as one call; a false result is logged with the suffix appended directly to
    // the message.
    boolean success = adminClient.setQuotaSettings(costs); 
    if (success) {
      logger
          .debug(
              "Completed toshiba setting of quota settings (costs) - time since login: {}",
              manager.getTimeIntervalSinceLogin(deviceId));
    } else {
      logger.error("Unable to set quota settings costs{}", errorLogSuffix);
    }
    return success;
  }

  /**
   * True only when forced account selection by quota is configured, PaperCut returns options, no
   * default account is selected and personal charging is not allowed; null options or the
   * "unknown_card" user give false. userName must be non-null, as equals is called on it.
   */
  protected boolean mustChooseAccountForZeroQuota(long deviceId,
      final String userName) {
    
    // Card self association: there is no account to choose for an unknown card
    if(userName.equals("unknown_card")) {
      return false; 
    }
    
    if (manager.configuredForceAcctSelByQuota(deviceId)) {
      AccountSelectionOptions accSelOpts = extDeviceAPI
          .getUserAccountSelectionOptions(userName, deviceId);
      Long acctId = ToshibaUtils.getDefaultSelectedAccount(accSelOpts);
      

      return acctId == null && accSelOpts != null
          && !accSelOpts.isPersonalAccountAllowed();
    } 

    return false;
  }

  private void zeroQuotaToPreventUserOperations(long deviceId,
      ToshibaAdminClient adminClient, final String soapUserId,
      final String userName) throws EBridgeServiceException {
    
    // The zero balance still goes through the overrun adjustment inside setQuotaWithDebug. Costs
    // are only changed when setting the quota succeeded, so a failed quota call leaves the
    // device's costs untouched.
    boolean success = setQuotaWithDebug(deviceId, adminClient, soapUserId, userName, 0, " to prevent operations");
    if (success) {
      // Still no money though :) But set the costs to 1 so they can't do stuff
      ToshibaCostSettings costs = new ToshibaCostSettings(1, 1, 1, 1, 1);
      setQuotaSettingsWithDebug(deviceId, adminClient, costs,
          " after zero'ed quota");
    }
  }

  /**
   * Sets the quota on the device from the user's available credit in PaperCut.
   * 
   * @param deviceId the device id
   * @param soapUserId the soap user id
   * @param userName the username
   * @throws EBridgeServiceException if something goes wrong calling the quota SOAP API
   */
  protected void setQuotaFromPapercut(long deviceId, String soapUserId,
      String userName) throws EBridgeServiceException {

    logger.debug("Setting quota from papercut for user {}", userName);

    // Branches in order: an unknown card outside MDS mode gets a zeroed quota; admin/guest users
    // get the quota disabled; a user PaperCut does not know (id -1) is left alone; otherwise the
    // account options decide between credit-based quota and zeroing. In MDS mode an unknown card
    // falls through to the later branches.
    try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, true)) {

      boolean mdsMode = manager.isMdsMode(deviceId);
      if (userName.equals("unknown_card") && !mdsMode) {
        logger.debug("Card self association, so no quota");
        zeroQuotaToPreventUserOperations(deviceId, adminClient, soapUserId, userName);
        
      } else if (manager.isSpecialBypassUser(userName)) {
        logger.debug("Guest or admin account so disable the quota for user {}",
            userName);
        disableQuotaWithDebug(deviceId, adminClient, soapUserId, userName);
        
      } else {
        if (extDeviceAPI.getUserId(userName) == -1) {
          logger.debug(
              "Soap userName {} does not exist in papercut for setting quota",
              userName);
        } else {
          AccountSelectionOptions accSelOpts = extDeviceAPI
              .getUserAccountSelectionOptions(userName, deviceId);
          Long acctId = ToshibaUtils.getDefaultSelectedAccount(accSelOpts);

          // If we don't "have to" choose
          if (acctId != null || (accSelOpts != null && accSelOpts.isPersonalAccountAllowed())) {
            

            double availableCredit = extDeviceAPI.getAvailableCredit(
                deviceId, userName, acctId);
            logger.debug(
                "Available credit for user={} and acctId={} is {}", userName,
                acctId, availableCredit);

            // If credit is < 0 then it means unlimited
            if (availableCredit < 0) {
              logger.debug("Unrestricted account so disable the quota for user {}",
                  userName);
              disableQuotaWithDebug(deviceId, adminClient, soapUserId, userName);
            } else {
              setQuotaWithDebug(deviceId, adminClient, soapUserId, userName,
                  availableCredit, "");

              // Costs are pushed even when setting the quota balance returned false, since that
              // result is not checked here.
              ToshibaCostSettings costs = new ToshibaCostSettings(
                  extDeviceAPI, manager, deviceId, userName, acctId);
              setQuotaSettingsWithDebug(deviceId, adminClient, costs, "");
            }

          } else {
            // The user has to choose an account; zeroing only happens when forced selection by
            // quota is configured outside MDS mode, otherwise the device quota is left unchanged.
            if (manager.configuredForceAcctSelByQuota(deviceId) && !mdsMode) {
              logger.debug(
                  "Cannot charge personal, no quota on login of user {}", userName);
              zeroQuotaToPreventUserOperations(deviceId, adminClient, soapUserId, userName);
            }
            // Returning here skips the final "finished" debug log; the admin client is still
            // closed by the try-with-resources.
            return;
          }

        }

      }

    } catch (ToshibaConnectException e) {
      // Connection failures wrapping a SOAP fault are unwrapped so callers see
      // EBridgeServiceException; any other cause is rethrown unchecked.
      if (e.getCause() instanceof EBridgeServiceException) {
        throw (EBridgeServiceException) e.getCause();
      } else {
        throw new RuntimeException(e);
      }
    }
    logger.debug("Finished setting quota for user {} if necessary",
        userName);
  }

  
  /**
   * Returns the user name. For card reading events the user is looked up by
   * the card number.
   * 
   * @param ue the user event
   * @param deviceId the device id
   * @return the user name
   */
  @Nullable
  protected String extractUsername(final UserEventType ue, final long deviceId) {
    // Card reads have no user name on the event, so the card number is resolved through PaperCut;
    // all other events use the event's user name, which may be null.
    boolean cardReading = 
        UserEventNameType.CARD_READING.value().equals(ue.getName());
    
    if(cardReading) {
      return lookupUserForCard(ue.getCardInformation(), deviceId);
    } else {
      return ue.getUserName();
    }
    
  }

  @Nullable
  protected String extractSoapUserId(UserEventType ue) {
    // Reads only the first property of the event detail and only when its name is exactly
    // "userId", returning that property's first value; a null or empty step anywhere gives null,
    // and a userId in any later property is not found. The event itself must be non-null, as
    // Optional.of rejects null.
    return Optional.of(ue)
      .map(UserEventType::getDetail)
      .map(DetailType::getProperty)
      .filter(l -> !l.isEmpty())
      .map(List::getFirst)
      .filter(nv -> "userId".equals(nv.getName()))
      .map(nv -> nv.getValues().getValue())
      .filter(l -> !l.isEmpty())
      .map(List::getFirst)
      .orElse(null);
  }


  /**
   * Event fired on workflow (i.e print job) state changes
   */
  @Override
  public void workflowEventNotification(WorkflowEventType wfe) {
    logger
        .debug(
            "Workflow event received from: {} - [deptCode={}, deviceId={}, domain={}, name={}, userName={}, workflowId={}, workflowName={}, workflowStatus={}, workflowStatusReason={}]",
            getRemoteAddr(), wfe.getDepartmentCode(), wfe.getDeviceID(),
            wfe.getDomain(), wfe.getName(), wfe.getUserName(),
            wfe.getWorkflowID(), wfe.getWorkflowName(),
            wfe.getWorkflowStatus(), wfe.getWorkflowStatusReason());

    registerDeviceIfIdPresent(wfe);

    long deviceId = manager.getDeviceIdFromSerialNumber(wfe.getDeviceID());
    if (deviceId == -1) {
      logger.debug(
          "Unable to process event {} because couldn't find device id for serial# {}",
          wfe.getName(), wfe.getDeviceID());
      return;
    }

    // "Complete" is matched case-sensitively and handled even without a workflow id; other events
    // are only handled when they carry a workflow id and are matched case-insensitively further
    // on.
    if (wfe.getName().equals("Complete")) {
      processCompleteWorkflow(wfe, deviceId);
    } else if (StringUtils.isNotBlank(wfe.getWorkflowID())) {
      processNonCompleteWorkflow(wfe, deviceId);
    }
  }

  /**
   * Skips events with a null or empty serial, so no mapping is recorded for them.
   */
  private void registerDeviceIfIdPresent(EventType wfe) {
    if (!Strings.isNullOrEmpty(wfe.getDeviceID())) {
      manager.registerDeviceIPSerialNo(getRemoteAddr(),
        wfe.getDeviceID());
    }
  }

  private void processCompleteWorkflow(WorkflowEventType wfe, long deviceId) {

    // WorkflowCompletedEvent is only posted when the event names a user, but the cached workflow
    // is marked completed either way.
    if (wfe.getUserName() != null) {
      logger.debug("Received complete event for workflow {}",
          wfe.getWorkflowID());
      
      eventBus.post(new WorkflowCompletedEvent(deviceId));
    }

    Workflow workflow = manager.getCachedWorkflow(deviceId, wfe.getWorkflowID());
    if (workflow == null) {
      logger.debug("Could not find cached workflow with workflow id {} in order " +
          "to mark its completion", wfe.getWorkflowID());
    } else {
      // Marking it completed makes later deleteWorkflow calls skip this workflow.
      workflow.setCompleted(true);
    }
  }
  
  private void processNonCompleteWorkflow(WorkflowEventType wfe, long deviceId) {
    // Ready and Running events are always cached; Suspend is only acted on when delete-on-suspend
    // is configured and the workflow name is one that may be deleted on suspend.
    if (wfe.getName().equalsIgnoreCase("Ready")
        || wfe.getName().equalsIgnoreCase("Running")) {
      processReadyOrRunningWorkflow(wfe, deviceId);
    } else if (configDeleteSuspend(deviceId)
        && wfe.getName().equalsIgnoreCase("Suspend")
        && Workflow.isWorkflowDeleteableOnSuspend(wfe.getWorkflowName())) {
      processSuspendedWorkflow(deviceId, wfe);
    } else {
      logger.debug("Not handling workflow event type: {}", wfe.getName());
    }
  }

  /**
   * If the suspended workflow is cached and nobody is logged in, or a different user is, all
   * incomplete print workflows of that workflow's owner are ended at once. Otherwise, when the
   * workflow is not cached or its owner is the user logged in, it is only cached as suspended so
   * deleteOnSuspend can end it at logout. Example: user A's job suspends while B is logged in, so
   * A's print jobs are ended.
   */
  private void processSuspendedWorkflow(long deviceId, WorkflowEventType wfe) {
    ToshibaLoginSession session = manager.getToshibaLoginSession(deviceId);
    String userName = (session == null ? null : session.getUserName());

    Workflow workflow = manager.getCachedWorkflow(deviceId, wfe.getWorkflowID());
    if (workflow != null
        && (userName == null || !StringUtils.equals(userName, workflow.getUserName()))) {
      final Map<String, Workflow> printWorkflows = manager.getIncompletePrintWorkflows(deviceId);

      logger.debug("Ending any suspended related jobs for user: {}", workflow.getUserName());

      for (final Map.Entry<String, Workflow> entry : printWorkflows.entrySet()) {
        if (StringUtils.equals(workflow.getUserName(), entry.getValue().getUserName())) {
          deleteWorkflow(entry.getKey(), entry.getValue(), deviceId);
        }
      }
    } else {
      logger.debug("Session username = {}", userName);
      logger.debug("Workflow username = {}",
          (workflow == null ? "null" : workflow.getUserName()));

      logger
          .debug("Cache the suspended print workflow for {}", wfe.getWorkflowID());
      manager.cacheWorkflowSuspended(deviceId, wfe.getWorkflowID(),
          wfe.getWorkflowName(), true);
    }
  }

  private void processReadyOrRunningWorkflow(WorkflowEventType wfe, long deviceId) {
    
    logger.debug("Cache the ready/running workflow for {}", wfe.getWorkflowID());
    // Caches the workflow with its user and account so later suspend and complete events can find
    // it.
    manager.cacheWorkflowUserAccount(deviceId, wfe);

    if (configDeleteSuspend(deviceId)) {
      logger.debug("Unsuspend the workflow status for workflow id {}",
          wfe.getWorkflowID());
      // A workflow that resumes after suspending has its suspended flag cleared, so logout no
      // longer sees it as suspended.
      manager.cacheWorkflowSuspended(deviceId, wfe.getWorkflowID(),
          wfe.getWorkflowName(), false);
    }
  }

  /**
   * A workflow already marked completed, by a Complete event or an earlier deletion, is skipped.
   * The application log warning is written before endWorkflow, so it is recorded even when ending
   * the job then fails; SOAP and connection failures are only logged at debug level.
   */
  protected void deleteWorkflow(String workflowId, Workflow workflow, long deviceId) {

    if(workflow.isCompleted()) {
      return;
    }
    
    // set completed = true immediately to try and avoid sending multiple end workflow
    // calls to the device per session due to entering here on different event threads
    workflow.setCompleted(true);

    try(ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
      appLogMessageDeletedJob(workflowId, workflow.getUserName(), deviceId);
      logger.error("Ending print job for user {} with workflow id {}",
          workflow.getUserName(), workflowId);

      adminClient.endWorkflow(workflowId);
    } catch (EBridgeServiceException | ToshibaConnectException e) {
      logger.debug("Unable to delete the print job: {}", e.getMessage(), e);
    }

  }

  private void appLogMessageDeletedJob(final String workflowId,
      final String userName, long deviceId) {
    // The printer lookup and the application log write run together inside one transaction.
    transactionHelper.runInTransaction(() -> {
      PrinterInterface device = manager.getPrinterById(deviceId);
      String printerName = getPrinterName(device, deviceId);

      String msg = getDeletedJobMessage(userName, workflowId, printerName);
      extDeviceAPI.appLogWarn(deviceId, msg);
    });
  }

  private String getDeletedJobMessage(final String userName,
      final String workflowId, final String printerName) {
    // A blank user name selects the message without a user; a null printer name is passed as an
    // empty string.
    if (StringUtils.isNotBlank(userName)) {
      return Messages.getString(getClass(),
          "ToshibaV2ExtDevice.deleted-suspended-print-job", new String[] {
              workflowId, printerName == null ? "" : printerName, userName });
    } else {
      return Messages.getString(getClass(),
          "ToshibaV2ExtDevice.deleted-suspended-print-job-no-user",
          new String[] { workflowId, printerName == null ? "" : printerName });
    }
  }

  private String getPrinterName(PrinterInterface device, long deviceId) {
    String printerName;
    // A device id with no printer gives a message naming the id in place of a display name.
    if (device == null) {
      printerName = Messages.getString(getClass(),
          "Toshibav2ExtDevice.unknown-device-id",
          new String[] { Long.toString(deviceId) });
    } else {
      printerName = device.getDisplayName();
    }
    return printerName;
  }

  private HttpServletRequest getServletRequest() {
    // Fetches the HTTP request the SOAP call arrived on from the message context; outside a
    // request this context holds no request.
    MessageContext msgCtx = wsContext.getMessageContext();
    return (HttpServletRequest)msgCtx.get("jakarta.xml.ws.servlet.request");
  }

  protected String getRemoteAddr() {
    return getServletRequest().getRemoteAddr();
  }

  @Override
  public void logEventNotification(LogEventType le) {
    // Not interested from a logging perspective
  }
  
  @Override
  public void credentialEventNotification(final CredentialEventType event) {
    // sessionId must be non-null, as startsWith is called on it.
    String username = event.getUserName();
    String password = event.getPassword();
    String sessionId = event.getSessionID();
    logger.debug("Credential received for user {} and session {}",
        username, sessionId);

    long deviceId = manager.getDeviceIdFromSerialNumber(event.getDeviceID());
    if(deviceId == -1) {
      logger.debug("Failed to get device id for serial# {} for credential event",
          event.getDeviceID());
      return;
    }

    // Session start runs on the pool so the SOAP call returns without waiting; the password is
    // only handed on for sessions with the prefix above.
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

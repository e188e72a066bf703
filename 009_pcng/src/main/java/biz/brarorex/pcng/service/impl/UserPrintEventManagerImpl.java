package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserPrintEventManagerImpl extends ServiceBase implements
    UserPrintEventManager
{
  private static final Log logger = LogFactory.getLog(UserPrintEventManagerImpl.class);

  private UserManager _userManager;
  private PrinterManager _printerManager;
  private ClientManager _clientManager;
  private AccountManager _accountManager;
  private ConfigManager _configManager;
  private RecentActivityLogManager _recentActivityLogManager;
  
  private StoredPrintEventHolder<StoredPrintEvent> _storedEventHolder = new StoredPrintEventHolder<StoredPrintEvent>();

  @Override
  public PrintEventResponse checkForShortCircuitForHeldJob(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    StoredPrintEvent storedEvent =
        _storedEventHolder.getStoredEventByEventID(printEvent.getEventID());
    if (storedEvent == null)
    {
      return PrintEventResponse.PRINT;
    }

    synchronized (storedEvent)
    {
      storedEvent.updateAccessTime();

      // The user has already responded, so let the job continue processing.
      if (storedEvent.isRespondedToAccountPopup())
      {
        return PrintEventResponse.PRINT;
      }

      // The stored event is still the pre-notification but the incoming event
      // is the actual job.  In this situation, just print through.
      if (storedEvent.getPrintEvent().isPreNotification() &&
          !printEvent.isPreNotification())
      {
        return PrintEventResponse.PRINT;
      }

      if (System.currentTimeMillis() >
          storedEvent.getCreationTime() + this.getJobTimeoutMillis())
      {
        logger.debug("Job expired continue processing.");
        return PrintEventResponse.PRINT;
      }

      ClientIdentity id = printEvent.getClientIdentity();
      ClientSession session =
          this.getClientManager()
              .getClientSessionForPrintPopup(id, printEvent.getAssociatedUser());
      if (session == null)
      {
        logger.debug("Unable to find client session matching identity: " + id);
      }
      else
      {
        session.addJobRequiringAccountSelection(printEvent.getEventID());
      }
      
      if (logger.isDebugEnabled())
      {
        logger.debug("Waiting for account selection popup (short-circuit). Job count: " +
            _storedEventHolder.size());
      }
      int holdTime = this.calculateJobHoldMillis(storedEvent);
      return PrintEventResponse.createHoldInstance(holdTime);
    }
  }

  /**
   * Tries to complete an incoming print job action based on the user's account
   * selection mode setting.  This may be set to charge without user selection,
   * which will complete the request immediately.  It may be set to show a
   * selection popup dialog requiring the user to indicate how to charge the
   * print job.  In the case where a popup selection needs to be displayed,
   * stores the job and a popup request for the client that needs it, and
   * returns an action to hold this job.
   *
   * @param state The print workflow state.
   * @param printEvent The print event.
   * @return A print response that either immediately completes or requests
   * a holding-action.
   */
  @Override
  public PrintEventResponse processPrintEvent(PrintWorkflowState state,
      PrintEvent printEvent)
  {
    // Look up a stored event for this job.  If there is none and no popup is
    // required, print straight away.
    boolean isNew = false;
    StoredPrintEvent event =
        _storedEventHolder.getStoredEventByEventID(printEvent.getEventID());
    if (event == null)
    {
      if (!this.needToRequestAccountSelectionPopup(state, printEvent))
      {
        return PrintEventResponse.PRINT;
      }
      else
      {
        event = new StoredPrintEvent(printEvent);
        _storedEventHolder.storeEvent(event);
        isNew = true;
      }
    }

    synchronized (event)
    {
      event.updateAccessTime();

      // Replace a stored pre-notification event with the actual job event.
      if (event.getPrintEvent().isPreNotification() &&
          !printEvent.isPreNotification())
      {
        event.setPrintEvent(printEvent);
      }

      // Test if the user has responded to the account select popup.
      if (!event.isRespondedToAccountPopup())
      {
        // Check if event has timed out waiting for the user.  If so, cancel.
        if (System.currentTimeMillis() >
            event.getCreationTime() + this.getJobTimeoutMillis())
        {
          if (logger.isDebugEnabled())
          {
            logger.debug("Print event timed out - no popup response. " +
                "Cancelling job. " + printEvent);
          }

          this.getApplicationLogManager()
              .logWarn(
                  this.getClass(),
                  "UserPrintEventManager.cancelled-print-no-user-response2",
                  printEvent.getDocumentName(),
                  printEvent.getAssociatedUser(),
                  String.valueOf(this.getJobTimeoutMillis()/60000),
                  printEvent.getClientMachineOrIp(),
                  Printer.makeDisplayName(
                      printEvent.getServerName(),
                      printEvent.getPrinterName()));

          return PrintEventResponse.CANCEL;
        }

        ClientIdentity id = printEvent.getClientIdentity();
        ClientSession session =
            this.getClientManager()
                .getClientSessionForPrintPopup(id, printEvent.getAssociatedUser());
        if (session == null)
        {
          logger.debug("Unable to find client session matching identity: " + id);
          
          // Only log for new events, so repeated polls of the same job do not
          // flood the log.
          if (isNew)
          {
            getRecentActivityLogManager().logWarn(
              Messages.getString(
                  this.getClass(),
                  "UserPrintEventManager.log-hold-for-account-popup-no-client",
                  new String[]{
                      id.getUserName(),
                      printEvent.getClientMachineOrIp()}));
          }
        }
        else
        {
          session.addJobRequiringAccountSelection(printEvent.getEventID());
          
          if (isNew)
          {
            getRecentActivityLogManager().logInfo(
                Messages.getString(
                    this.getClass(),
                    "UserPrintEventManager.log-hold-for-account-popup",
                    new String[]{
                        id.getUserName(),
                        printEvent.getClientMachineOrIp()}));
          }
        }

        if (logger.isDebugEnabled())
        {
          logger.debug("Holding job waiting for account popup. JobID: " +
              printEvent.getJobID() + ".  Held jobs: " +
              _storedEventHolder.size());
        }
        int holdTime = this.calculateJobHoldMillis(event);
        return PrintEventResponse.createHoldInstance(holdTime);
      }

      // If we get here, then we have information about how to charge the print
      // job.

      if (event.getAction() == PrintEventActionEnum.CANCEL)
      {
        return PrintEventResponse.CANCEL;
      }
      else if (event.getAction() == PrintEventActionEnum.PRINT)
      {
        logger.debug("Updating event from client info: " + event);

        // User has responded.  Use the stored response to set the charging
        // information on the print event.
        printEvent.setComment(event.getComment());
        printEvent.setInvoice(event.isInvoice());
        printEvent.setChargeRates(event.getChargeRates());
        
        Account storedSelectedAccount = event.getSelectedAccount();
        if (storedSelectedAccount != null)
        {
          // Reload the selected account.
          Account selectedAccount =
              this.getAccountManager().getAccountById(storedSelectedAccount.getId());

          // There may have been a username override.  If so, apply.
          if (StringUtils.isNotBlank(event.getOverrideUsername()))
          {
            logger.debug("Overriding print username to: " +
                event.getOverrideUsername());
            printEvent.setAssociatedUser(event.getOverrideUsername());
          }

          User user = this.getUserManager().getUser(printEvent.getAssociatedUser());

          if (selectedAccount == null)
          {
            // The selected account no longer exists, so charge the personal
            // account.
            logger.debug("Selected account not found. Charging personal account.");
            printEvent.chargeToPersonal();
          }
          else if (selectedAccount.isSharedAccount())
          {
            // The user setting decides whether the shared account or the
            // personal account is charged.
            String selectAccountChargeAction =
                user.getAttributes()
                    .getString("select-account-charge-action",
                               "SHARED");
            if (StringUtils.equals(selectAccountChargeAction,
                                   "PERSONAL"))
            {
              printEvent.associateWithSharedChargeToPersonal(selectedAccount);
            }
            else
            {
              printEvent.chargeToSharedAccount(selectedAccount);
            }
          }
          else
          {
            // A personal account.  If it belongs to another user, assign the
            // job to that user.
            printEvent.chargeToPersonal();
            if (selectedAccount.getId() !=
                user.getBuiltInUserAccount().getId())
            {
              printEvent.setAssociatedUser(
                  selectedAccount.getUserAccountOwner().getUserName());
            }
          }
        }
        
        else if (StringUtils.isNotBlank(event.getOverrideUsername()))
        {
          if (StringUtils.isNotBlank(event.getOverrideUsername()))
          {
            logger.debug("Overriding print username to: " +
                event.getOverrideUsername());
            printEvent.setAssociatedUser(event.getOverrideUsername());
          }
          
          printEvent.chargeToPersonal();
        }

        return PrintEventResponse.PRINT;

      }
      else
      {
        throw new ServiceException("Print event action set to unexpected value: " +
                                   event.getAction());
      }
    }
  }
  
  /**
   * Calculates how long a job is held before the next poll, slowing polling
   * for older jobs and when the server is under high load.
   *
   * @param storedEvent The stored print event.
   * @return the job hold milliseconds.
   */
  private int calculateJobHoldMillis(StoredPrintEvent storedEvent)
  {
    // Allow the hold value to be fixed by administrator configuration.
    int fixedHoldTimeSecs =
        this.getConfigManager().getInteger(
            "print.fixed-hold-time-secs");
    if (fixedHoldTimeSecs > 0)
    {
      logger.debug("Using fixed hold time: " + fixedHoldTimeSecs + " secs");
      return Math.max(2, fixedHoldTimeSecs) * 1000;
    }

    int heldJobs = _storedEventHolder.size();
    int holdMillis = 10000;

    // Increase hold time for older jobs.
    long jobAgeInMillis = System.currentTimeMillis() - storedEvent.getCreationTime();
    if (jobAgeInMillis > 5 * 60 * 1000)
    {
      holdMillis = 20000;
    }
    if (holdMillis > 10000 &&
        logger.isDebugEnabled())
    {
      logger.debug("Slowing client popup job polling due to job age: " +
          jobAgeInMillis + " ms. Hold time: " + holdMillis +
          " Held Jobs: " + heldJobs);
    }

    // Slow down further if the RPC thread count is getting high.
    double loadSlowDownFactor = 1.0;
    int activeThreads =
        (Integer)ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
    int maxThreads = ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads();
    if (activeThreads <
        maxThreads * 0.5)
    {
      // Do nothing.  Load is low.
    }
    else if (activeThreads <
        maxThreads * 0.75)
    {
      loadSlowDownFactor = 1.5;
    }
    else if (activeThreads <
        maxThreads * 0.9)
    {
      loadSlowDownFactor = 2.0;
    }
    else
    {
      loadSlowDownFactor = 4.0;
    }

    if (loadSlowDownFactor > 1.0)
    {
      holdMillis *= loadSlowDownFactor;
      if (logger.isDebugEnabled())
      {
        logger.debug("Slowing client popup job polling due to high load. " +
                     "Held Jobs: " + heldJobs + " Hold time: " + holdMillis +
                     " Active Threads: " + activeThreads + " Max Threads: " + maxThreads);
      }
    }

    return holdMillis;
  }

  @Override
  public void removePrintEvent(String printEventID)
  {
    StoredPrintEvent storedEvent =
        _storedEventHolder.getStoredEventByEventID(printEventID);
    if (storedEvent == null)
    {
      return;
    }
    _storedEventHolder.removeEvent(storedEvent);
  }

  /**
   * Fetches a print event that is still waiting for an account popup response.
   *
   * @param eventId The eventId of the print event.
   * @return The print event if it exists and has not been responded to, null
   * otherwise.
   */
  public PrintEvent getPrintEventRequiringAccountPopupById(String eventId)
  {
    StoredPrintEvent storedEvent = _storedEventHolder.getStoredEventByEventID(eventId);
    if (storedEvent == null ||
        storedEvent.isRespondedToAccountPopup())
    {
      return null;
    }
    else
    {
      return storedEvent.getPrintEvent();
    }
  }

  public String getPrintedByUserName(String eventId)
  {
    StoredPrintEvent storedEvent = _storedEventHolder.getStoredEventByEventID(eventId);
    if (storedEvent == null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Unable to get printedByUserName. Can't find job matching eventId: " +
                     eventId);
      }
      return null;
    }
    return storedEvent.getPrintEvent().getAssociatedUser();
  }

  /**
   * Cancels the print event on behalf of the client.
   *
   * @param session The client session.
   * @param event The event id.
   * @return The update response.
   */
  public UpdatePrintJobResponse cancelPrintEventFromClient(ClientSession session,
                                             String event)
  {
    return updatePrintEventFromClient(session, event,
                                      PrintEventActionEnum.CANCEL,
                                      null, null, null, null, null);
  }

  /**
   * Applies the client's popup response to the stored print event.
   * 
   * @param session The client session of the user that responded.  The event
   * must be one of the session's jobs requiring account selection.  The event
   * is removed from that set once the response is stored.
   * @param eventId The event id specified by the client.
   * @param action One of PrintEventActionEnum.PRINT or CANCEL.
   * @param selectedAccount The account selected by the user.
   * @param overrideUsername The username to print as, if overridden.
   * @param comment The job comment.
   * @param invoiced Whether the job is invoiced, or null to leave unchanged.
   * @param chargeRates The charge rates, or null/empty to leave unchanged.
   * @return The update response.
   */
  public UpdatePrintJobResponse updatePrintEventFromClient(ClientSession session,
                                             String eventId,
                                             PrintEventActionEnum action,
                                             Account selectedAccount,
                                             String overrideUsername,
                                             String comment,
                                             Boolean invoiced,
                                             List<ChargeRate> chargeRates)
  {
    String eventNotExistsMsgKey = "UserPrintEventManager.client-print-event-not-exists";

    // The event may no longer exist, e.g. if it timed out and was removed from
    // the store.
    StoredPrintEvent event = _storedEventHolder.getStoredEventByEventID(eventId);
    if (event == null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Print event id '" + eventId +
                     "' does not exist for client " + session.getIdentity());
      }
      session.removeJobRequiringAccountSelection(eventId);
      
      return new UpdatePrintJobResponse(
          false,
          Messages.getString(
              this.getClass(),
              eventNotExistsMsgKey,
              new String[]{}));
    }

    // If the event ID does not belong to the session, report that the event
    // does not exist.
    List<String> eventIds = session.getJobsRequiringAccountSelection();
    if (!eventIds.contains(eventId))
    {
      if (logger.isDebugEnabled())
      {
        logger.warn("Event id '" + eventId +
                    "' does not belong to user: " + session.getIdentity());
      }
      return new UpdatePrintJobResponse(
          false,
          Messages.getString(
              this.getClass(),
              eventNotExistsMsgKey,
              new String[]{}));
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Updating print event from client. Action: " + action +
          (selectedAccount != null ? " Acct: " + selectedAccount : "") + " " +
          event.getPrintEvent() + " " + session.getIdentity());
    }

    synchronized (event)
    {
      event.setSelectedAccount(selectedAccount);
      event.setOverrideUsername(StringUtils.trimToNull(overrideUsername));
      event.setAction(action);
      event.setComment(StringUtils.trimToEmpty(comment));
      if (invoiced != null)
      {
        event.setInvoice(invoiced.booleanValue());
      }
      if (chargeRates != null && chargeRates.size() > 0)
      {
        event.setChargeRates(chargeRates);
      }

      event.setRespondedToAccountPopup(true);
      session.removeJobRequiringAccountSelection(eventId);
    }
    return UpdatePrintJobResponse.SUCCESS;
  }

  /**
   * Checks if the account selection mode requires a popup to be shown.  Note
   * that in the case where auto-charging applies, the job is auto-charged.
   *
   * @param state The print workflow state.
   * @param printEvent The print event.
   * @return True if a popup needs to be requested from the client.
   */
  private boolean needToRequestAccountSelectionPopup(
      PrintWorkflowState state, PrintEvent printEvent)
  {
    // Web print jobs never get a popup.
    if (printEvent.isWebPrintJob())
    {
      return false;
    }

    // Check for script-set charging actions.  If set, then no popup is shown.
    ScriptWorkflowState ss = state.getScriptWorkflowState();
    if (ss != null)
    {
      if (ss.isActionChargeToPersonalAccount())
      {
        logger.debug("Script set to auto charge to personal account.");
        return false;
      }

      long sharedAccountId = ss.getActionChargeToSharedAccountID();
      if (sharedAccountId > 0)
      {
        Account acct = this.getAccountManager().getAccountById(sharedAccountId);
        if (acct != null && acct.isSharedAccount() && !acct.isDeleted())
        {
          logger.debug("Script set to auto charge to shared account");
          printEvent.chargeToSharedAccount(acct);
          AccountInvoiceOption invOpt = acct.getInvoicing();
          printEvent.setInvoice(
              invOpt == AccountInvoiceOption.ALWAYS_INVOICE ||
              invOpt == AccountInvoiceOption.USER_CHOICE_ON);
          return false;
        }
      }
    }

    // Allow the printer to override the user level popup settings.
    Printer printer = state.getPrinterFromDB(printEvent, getPrinterManager());
    if (printer != null && printer.getAttributes().getBoolean(
        "override-user-level-settings", false))
    {
      Attributes pAttr = printer.getAttributes();
      
      if (pAttr.getBoolean("override-no-popup-charge-personal", false))
      {
        logger.debug("Override on printer says do not display popup and charge personal.");
        return false;
      }
      else if (pAttr.getBoolean("override-no-popup-charge-shared", false))
      {
        long acctId = pAttr.getLong("override-no-popup-charge-shared-id", -1);
        if (acctId > 0)
        {
          Account acct = this.getAccountManager().getAccountById(acctId);
          if (acct != null && acct.isSharedAccount() && !acct.isDeleted())
          {
            logger.debug("Override on printer says do not display popup and charge shared.");
            printEvent.chargeToSharedAccount(acct);
            AccountInvoiceOption invOpt = acct.getInvoicing();
            printEvent.setInvoice(
                invOpt == AccountInvoiceOption.ALWAYS_INVOICE ||
                invOpt == AccountInvoiceOption.USER_CHOICE_ON);
            return false;
          }
        }
      }
    }

    // Check the user's account selection mode.
    User user = state.getAssociatedUserFromDB(printEvent, getUserManager());
    if (user == null)
    {
      logger.debug("user is null");
      return false;
    }
    PrintAccountSelectionModeEnum mode =
        (PrintAccountSelectionModeEnum) user.getAttributes().getEnum("print-account-selection-mode",
                                     PrintAccountSelectionModeEnum.class,
                                     PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    boolean requestPopup = false;
    if (mode == PrintAccountSelectionModeEnum.
            CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION ||
        mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP ||
        mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP ||
        mode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP)
    {
      requestPopup = true;
    }
    else if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT &&
             !printEvent.isPreNotification())
    {
      long sharedId =
          user.getAttributes().getLong("auto-charge-shared-account-id", -1);
      Account sharedAccount = null;
      if (sharedId > 0)
      {
        Account tmpAcct = this.getAccountManager().getAccountById(sharedId);
        if (tmpAcct != null && tmpAcct.isSharedAccount() && !tmpAcct.isDeleted())
        {
          sharedAccount = tmpAcct;
          if (logger.isDebugEnabled())
          {
            logger.debug("Automatically assigning print event to shared account: " +
                         sharedAccount.getDisplayName() + ".  " + printEvent);
          }
          String selectAccountChargeAction =
              user.getAttributes()
                  .getString("select-account-charge-action",
                             "SHARED");
          if (StringUtils.equals(selectAccountChargeAction,
                                 "PERSONAL"))
          {
            printEvent.associateWithSharedChargeToPersonal(sharedAccount);
          }
          else
          {
            printEvent.chargeToSharedAccount(sharedAccount);
          }
          AccountInvoiceOption invOpt = sharedAccount.getInvoicing();
          printEvent.setInvoice(
              invOpt == AccountInvoiceOption.ALWAYS_INVOICE ||
              invOpt == AccountInvoiceOption.USER_CHOICE_ON);
        }
      }
      
      // The configured shared account is not usable, so fall back to
      // auto-charging the personal account.
      if (sharedAccount == null)
      {
        this.getApplicationLogManager()
            .logWarn(this.getClass(),
                     "UserPrintEventManager.auto-shared-not-exists",
                     user.getUserName());
        
        user.getAttributes().setEnum(
            "print-account-selection-mode",
            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        this.getUserManager().saveUser(user);
      }
    }

    if (requestPopup && logger.isDebugEnabled())
    {
      logger.debug("New print event requiring popup for id: " +
          printEvent.getClientIdentity() + " " + printEvent);
    }
    return requestPopup;
  }
  
  /**
   * Returns the configured job timeout in millis, at least two minutes.
   *
   * @return The job timeout time in millis.
   */
  private long getJobTimeoutMillis()
  {
    int timeoutMins =
        this.getConfigManager().getInteger("client.print-job-timeout-mins");
    if (timeoutMins < 2)
    {
      timeoutMins = 2;
    }
    return timeoutMins * 60L * 1000L;
  }
  
  /**
   * @return the User Manager.
   */
  public UserManager getUserManager()
  {
    return _userManager;
  }

  /**
   * @param userManager the User Manager to set.
   */
  public void setUserManager(UserManager userManager)
  {
    this._userManager = userManager;
  }
  
  /**
   * @return the Configuration Manager.
   */
  public ConfigManager getConfigManager()
  {
    return _configManager;
  }

  /**
   * @param configManager the Configuration Manager to set.
   */
  public void setConfigManager(ConfigManager configManager)
  {
    this._configManager = configManager;
  }
  
  /**
   * @return the Account Manager.
   */
  public AccountManager getAccountManager()
  {
    return _accountManager;
  }

  /**
   * @param acctManager the Account Manager to set.
   */
  public void setAccountManager(AccountManager acctManager)
  {
    this._accountManager = acctManager;
  }
  
  /**
   * @return the Client Manager.
   */
  public ClientManager getClientManager()
  {
    return _clientManager;
  }

  /**
   * @param clientManager the Client Manager to set.
   */
  public void setClientManager(ClientManager clientManager)
  {
    this._clientManager = clientManager;
  }
  
  public PrinterManager getPrinterManager()
  {
    return _printerManager;
  }

  public void setPrinterManager(PrinterManager printerManager)
  {
    this._printerManager = printerManager;
  }

  public RecentActivityLogManager getRecentActivityLogManager()
  {
    return _recentActivityLogManager;
  }

  public void setRecentActivityLogManager(
      RecentActivityLogManager recentActivityLogManager)
  {
    this._recentActivityLogManager = recentActivityLogManager;
  }
}

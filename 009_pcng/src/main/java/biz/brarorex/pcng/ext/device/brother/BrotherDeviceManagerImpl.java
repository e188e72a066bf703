/*
 * Drives the login, account-selection, job-release and logout dialogs of Brother devices as a
 * per-device state machine, turning each incoming Serio event into the next Serio command to send
 * back. processEvent resolves the device id, registering the device when the event carries a name.
 * Launch requests then start a login or logout; any other event is dispatched on the device's
 * stored state to a handle method, which calls a transition method that stores the new state and
 * builds the reply form or command. Per-device session data lives in the shared _devices map,
 * while the last user, the last account and whether logs were received are kept as device config
 * values, so a later session can charge logs left over from an earlier one. A login runs a
 * database read, authentication, the action menu, account choice, pre-session logs, lock
 * activation, page limits and a summary; a logout deactivates the lock, fetches post-session logs
 * when copy, scan or fax tracking is on, and ends in NEW.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.RegisterDeviceResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ScanJobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.UserPasswordAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manage Brother-specific devices
 */
public class BrotherDeviceManagerImpl implements BrotherDeviceManager {

  /**
   * Integration API for authentication, device config, held jobs, accounts and costing; it must be
   * injected before processEvent runs, since almost every path calls it.
   */
  private ExtDeviceIntegrationAPI _extDevIntAPI;
  private static final Log logger = LogFactory.getLog(BrotherDeviceManagerImpl.class);
  /**
   * Session objects keyed by device id; entries are added only by registerDevice, and this class
   * never removes them. The map itself is synchronized, but the BrotherDevice objects it returns
   * are read and changed without further locking here.
   */
  private final Map<Long, BrotherDevice> _devices =
    Collections.synchronizedMap(new HashMap<Long, BrotherDevice>());
  private PrintEventManager _printEventManager;
  /**
   * Used to look up printer records by name when storing the device address and by id when
   * charging job logs.
   */
  private PrinterManager _printerManager;
  /**
   * Used only by setDeviceIp to wrap the printer attribute change in a transaction.
   */
  private TransactionHelper _transactionHelper;

  /**
   * Returns null for an id that registerDevice has not added.
   */
  private BrotherDevice getDevice(Long deviceId) {
    return _devices.get(deviceId);
  }

  /**
   * Single entry point: every Serio event from a device comes here and exactly one SerioCommand
   * goes back. Any exception is caught and returned as a fatal error form rather than propagated,
   * including one thrown for a null device or a non-numeric deviceid.
   */
  public SerioCommand processEvent(SerioEvent event) {
    try {
      Long deviceId;
      // A null event is raised as an exception so it passes through the same catch block and still
      // yields a fatal error form.
      if (event == null) {
        String msg = "Failed to get valid event";
        throw new BrotherException(msg);
      }

      // A "name" parameter means the device identifies itself by name; registerDevice maps that
      // name to an id and creates the session the first time. Without it, the event must carry the
      // numeric id from an earlier exchange.
      String deviceName = event.getParam("name");
      if (deviceName != null) {
        deviceId = registerDevice(deviceName, event.getDeviceIP());
      }
      else {
        String devIdStr = event.getParam("deviceid");
        if (devIdStr == null) {
          String msg = "Serio event is missing device or deviceid parameter";
          throw new BrotherException(msg);
        }

        // A non-numeric deviceid throws NumberFormatException, which the catch below turns into a
        // fatal error form.
        deviceId = Long.parseLong(devIdStr);
        logger.debug("Using deviceid = " + deviceId);
      }

      // An id that was never registered gives null here, and the getState call below then throws
      // into the catch.
      BrotherDevice device = getDevice(deviceId);
      logger.debug("Current state is " + device.getState());

      // Launch requests are checked before the state switch because a card swipe or a logout can
      // arrive in any state, including NEW and ONDEVICE, which have no case below.
      SerioCommand cmd = handleLaunchReq(deviceId, device, event);
      if (cmd != null) {
        return cmd; // launch request (login or logout) handled
      }

      // Each case hands the event to the handler for the screen or command last sent to the
      // device, and that handler picks the next state. States without a case, such as NEW and
      // ONDEVICE, reach default and produce a fatal error form unless the event was a launch
      // request.
      switch (device.getState()) {
        case WELCOME:
          return handleWelcomeState(deviceId, device, event);

        case READDB:
          return handleDBReadDone(deviceId, device, event);

        case AUTORELEASEMESSAGE:
          return handleAutoReleaseMessage(deviceId, device, event);

        case CARDSELFASSOCIATION:
          return handleCardSelfAssociation(deviceId, device, event);

        case CARDSELFASSOCUSERNAME:
          return handleCardSelfAssocUsername(deviceId, device, event);

        case CARDSELFASSOCPASSWORD:
          return handleCardSelfAssocPassword(deviceId, device, event);

        case CARDSELFASSOCCONFIRMATION:
          return handleCardSelfAssocConfirmation(deviceId, device, event);

        case CARDSELFASSOCFAIL:
          return handleCardSelfAssocFail(deviceId, device, event);

        case NEWPIN:
          return handleNewPin(deviceId, device, event);

        case NEWPINENTER:
          return handleNewPinEnter(deviceId, device, event);

        case NEWPINCONFIRM:
          return handleNewPinConfirm(deviceId, device, event);

        case NEWPINMISMATCH:
          return handleNewPinMismatch(deviceId, device, event);

        case NEWPINFAIL:
          return handleNewPinFail(deviceId, device, event);

        case NEWPINFAILSHORT:
          return handleNewPinFailShort(deviceId, device, event);

        case NEWPINSUCCESS:
          return handleNewPinSuccess(deviceId, device, event);

        case CARDSWIPE:
          return handleCardSwipe(deviceId, device, event);

        case CARDPIN:
          return handleCardPin(deviceId, device, event);

        case IDNUMBERPIN:
          return handleIDNumberPin(deviceId, device, event);

        case USERNAME:
          return handleUsernameEvent(deviceId, device, event);

        case PASSWORD:
          return handlePasswordState(deviceId, device, event);

        case IDNUMBER:
          return handleIDNumberEvent(deviceId, device, event);

        case PASSWORDAUTHFAIL:
          return handlePasswordAuthfailState(deviceId, device, event);

        case CARDAUTHFAIL:
          return handleCardAuthfailState(deviceId, device, event);

        case IDNUMBERAUTHFAIL:
          return handleIDNumberAuthFail(deviceId, device, event);

        case EXPRESSRELEASEFAIL:
          return handleExpressReleasefailState(deviceId, device, event);

        case DOCRELEASEFAIL:
          return handleDocReleasefailState(deviceId, device, event);

        case SELECTACTION:
          return handleSelectActionState(deviceId, device, event);

        case SELECTACCOUNT:
          return handleSelectAccountState(deviceId, device, event);

        case EXPRESSRELEASE:
          return handleExpressReleaseState(deviceId, device, event);

        case DEVICEFUNCS:
          return handleDeviceFuncsState(deviceId, device, event);

        case LOCKFAIL:
          return handleLockfailState(deviceId, device, event);

        case USERDISABLED:
          return handleUserDisabled(deviceId, device, event);

        case ACCESSDENIED:
          return handleAccessDenied(deviceId, device, event);

        case LOGOUT:
          return handleLogoutState(deviceId, device, event);

        case MANAGEJOBS:
          return handleManageJobsState(deviceId, device, event);

        case MANAGEDOC:
          return handleManageDocState(deviceId, device, event);

        case NOJOBS:
          return handleNoJobsState(deviceId, device, event);

        case GETPOSTLOGS:
          return handleGetPostLogsState(deviceId, device, event);

        case GETPRELOGS:
          return handleGetPreLogsState(deviceId, device, event);

        case PAGELIMIT:
          return handlePageLimit(deviceId, device, event);

        case SEARCHACCOUNTS:
          return handleSearchAccounts(deviceId, device, event);

        case NOACCOUNTS:
          return handleNoAccounts(deviceId, device, event);

        case SELECTACCOUNTBYPIN:
          return handleSelectAccountByPin(deviceId, device, event);

        case NOACCOUNTFORPIN:
          return handleNoAccountForPin(deviceId, device, event);

        case ACCOUNTSBYPINLIST:
          return handleAccountsByPinList(deviceId, device, event);

        case ACCOUNTSBYPERSONALPIN:
          return handleAccountsByPersonalPin(deviceId, device, event);

        case ACCOUNTRESULTS:
          return handleAccountResults(deviceId, device, event);

        case EXPRESSRELEASESUCCESS:
          return handleExpressReleaseSuccess(deviceId, device, event);

        case JOBDETAILS:
          return handleJobDetails(deviceId, device, event);

        default:
          String msg = "Internal error with invalid state: " + device.getState();
          throw new BrotherException(msg);
      }
    }
    catch (Exception e) {
      // The form is built from the exception message, so the BrotherException texts thrown in this
      // class are what the user sees on the panel.
      SerioCommand c = BrotherUI.createFatalErrorForm(e.getMessage(), null);
      logger.error("Fatal error: " + e.getMessage(), e);
      return c;
    }
  }

  /**
   * Stores the device address as the "ext-device.hostname" attribute of its printer record, found
   * by the pair ("device", deviceName). A null address is skipped with a debug message; otherwise
   * the lookup and the write run inside one transaction.
   */
  private void setDeviceIp(final String deviceIP,
                           final String deviceName) {

    if (deviceIP == null) {
      logger.debug("Can not set device ip as it is null");
      return;
    }

    logger.debug("Set device ip: "+ deviceIP + " for device: " + deviceName);

    _transactionHelper.runInTransaction(new Runnable() {
      public void run() {
        Printer p = getPrinterManager().getPrinter("device", deviceName);
        p.getAttributes().setString("ext-device.hostname",deviceIP);
      }
    });
  }

  /**
   * Drops the current session and picks the first screen from the device's authentication options.
   * Enabled auto-login bypasses all screens and goes straight to the action menu; otherwise
   * exactly one allowed method opens its own entry form, and any other mix opens the welcome form.
   * Example: card only gives the card swipe form, card plus username gives the welcome form, and
   * no method at all also gives the welcome form.
   */
  private SerioCommand transitionStartForm(long deviceId) throws BrotherException {
    BrotherDevice device = _devices.get(deviceId);
    AuthenticationOptions authOptions = _extDevIntAPI.getAuthenticationOptions(deviceId);
    boolean card = authOptions.isAllowLoginByCard();
    boolean user = authOptions.isAllowLoginByUsernamePassword();
    boolean id = authOptions.isAllowLoginById();

    // Logout runs before any choice, so every return to the start ends the current session through
    // device.logout() and reports the device as awaiting login.
    logout(deviceId, device);

    if (authOptions.isEnableAutoLogin()) {
      UserPasswordAuthResponse resp = _extDevIntAPI.authenticateAsAutoLogin(deviceId);
      // Only GeneralAuthStatus.SUCCESS logs in; any other general status and any non-general
      // status both throw, told apart by the trailing number in the message.
      if (resp.getStatus() instanceof GeneralAuthStatus) {
        switch ((GeneralAuthStatus) resp.getStatus()) {
          case SUCCESS:
            login(deviceId, device, resp);
            return transitionActionForm(deviceId);

          default:
            throw new BrotherException("Auto login failure due to internal error 1");
        }
      }
      throw new BrotherException("Auto-login failure due to internal error 2");
    }

    if (card && !user && !id) {
      return transitionCardSwipe(deviceId);
    }
    else if (!card && user && !id) {
      return transitionUsername(deviceId);
    }
    else if (!card && !user && id) {
      return transitionIDNumberForm(deviceId);
    }

    return transitionWelcomeForm(deviceId);
  }

  /**
   * Records a successful authentication. The previous user and account are read from device config
   * before the new user is written, so they still describe the prior session;
   * createPastPrintEvents uses them to charge pre-session logs. The count of jobs released during
   * authentication is kept for transitionActionForm.
   */
  private void login(long deviceId, BrotherDevice device, AuthResponse resp) {
    logger.debug("Successfully authenticated user: " + resp.getUserName());
    device.setPreviousUsername(
      getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.last-user"));
    device.setPreviousSharedAccountId(getConfSharedAccountId(deviceId));
    device.setUsername(resp.getUserName());

    // Writing the user here makes it the previous user read by the next login.
    getExtDeviceIntegrationAPI().setDeviceConfig(deviceId, "ext-device.brother.last-user", resp.getUserName());
    device.setNumberAutoReleasedJobs(resp.getAutoReleasedJobs());

    // The status is updated after the username is set because updateDeviceStatus reads the
    // username for the logged-in message.
    updateDeviceStatus(deviceId, BrotherStatus.LOGGED_IN);
  }

  private void logout(long deviceId, BrotherDevice device) {
    updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
    device.logout();
  }

  /**
   * Each transition method like this one stores the new state before returning the form, so
   * processEvent routes the device's next event to the handler that matches the screen just sent.
   */
  private SerioCommand transitionCardSelfAssocUsername(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDSELFASSOCUSERNAME);
    return BrotherUI.createCardSelfAssocUsernameForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPinEnter(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPINENTER);
    return BrotherUI.createNewPinEnterForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionCardSelfAssocConfirmation(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDSELFASSOCCONFIRMATION);
    return BrotherUI.createCardSelfAssocConfirmationForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPinSuccess(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPINSUCCESS);
    return BrotherUI.createNewPinSuccessForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionPassword(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.PASSWORD);
    return BrotherUI.createPasswordForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionUsername(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.USERNAME);
    return BrotherUI.createUsernameForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionSelectAccountByPin(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.SELECTACCOUNTBYPIN);
    return BrotherUI.createSelectAccountByPinForm(deviceId, device.getScreenType());
  }

  /**
   * The ID form masks the typed number when the authentication options ask for it.
   */
  private SerioCommand transitionIDNumberForm(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);
    AuthenticationOptions authOptions = _extDevIntAPI.getAuthenticationOptions(deviceId);

    device.setState(BrotherDevice.State.IDNUMBER);
    return BrotherUI.createIDNumberForm(deviceId, authOptions.isMaskIdNumber(), device.getScreenType());
  }

  private SerioCommand transitionCardSwipe(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDSWIPE);
    return BrotherUI.createCardSwipeForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionCardSelfAssocPassword(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDSELFASSOCPASSWORD);
    return BrotherUI.createCardSelfAssocPasswordForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPinConfirm(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPINCONFIRM);
    return BrotherUI.createNewPinConfirmForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionPasswordAuthFail(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.PASSWORDAUTHFAIL);
    return BrotherUI.createPasswordAuthFailForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionCardAuthFail(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDAUTHFAIL);
    return BrotherUI.createCardAuthFailForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNoAccounts(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NOACCOUNTS);
    return BrotherUI.createNoAccountsForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNoAccountForPin(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NOACCOUNTFORPIN);
    return BrotherUI.createNoAccountForPinForm(deviceId, device.getScreenType());
  }

  /**
   * The failure form receives whether ID login requires a PIN, read fresh from the authentication
   * options.
   */
  private SerioCommand transitionIDNumberAuthFail(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.IDNUMBERAUTHFAIL);
    AuthenticationOptions authOptions = _extDevIntAPI.getAuthenticationOptions(deviceId);
    boolean requirePin = authOptions.isPinRequiredForId();
    return BrotherUI.createIDNumberAuthFailForm(deviceId, device.getScreenType(), requirePin);
  }

  /**
   * Express release and single-document release share one failure form but set different states,
   * so its acknowledgement leads back to the action menu here and to the job list from
   * transitionDocReleaseFail.
   */
  private SerioCommand transitionExpressReleaseFail(long deviceId, String message) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.EXPRESSRELEASEFAIL);
    return BrotherUI.createReleaseFailForm(deviceId, message, device.getScreenType());
  }

  /**
   * numReleased is the count shown on the success form.
   */
  private SerioCommand transitionExpressReleaseSuccess(long deviceId, int numReleased) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.EXPRESSRELEASESUCCESS);
    return BrotherUI.createExpressReleaseSuccessForm(deviceId, numReleased, device.getScreenType());
  }

  private SerioCommand transitionJobDetails(long deviceId, HeldPrintJob job) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.JOBDETAILS);
    return BrotherUI.createJobDetailsForm(deviceId, job, device.getScreenType());
  }

  private SerioCommand transitionDocReleaseFail(long deviceId, String message) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.DOCRELEASEFAIL);
    return BrotherUI.createReleaseFailForm(deviceId, message, device.getScreenType());
  }

  /**
   * Chooses what follows authentication. Only a device with the RELEASE function gets the action
   * menu; any other device goes straight to account selection. With release-all-on-login enabled
   * and at least one job released at authentication, a message with that count comes first.
   * Example: RELEASE on, release-all on and 3 jobs auto-released give the auto-release form
   * showing 3.
   */
  private SerioCommand transitionActionForm(long deviceId) throws BrotherException {
    BrotherDevice device = _devices.get(deviceId);
    if (_extDevIntAPI.getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE)) {
      if (_extDevIntAPI.isReleaseAllOnLoginEnabled(deviceId)) {
        int numReleasedJobs = device.getNumberAutoReleasedJobs();
        if (numReleasedJobs > 0) {
          return transitionAutoReleaseMessage(deviceId, numReleasedJobs);
        }
      }
      device.setState(BrotherDevice.State.SELECTACTION);
      List<HeldPrintJob> jobs = getHeldJobs(deviceId);
      // The menu shows the held-job count, fetched anew each time the menu is built.
      return BrotherUI.createActionForm(deviceId, jobs.size(), device.getScreenType());
    }
    else {
      return processSharedAccountsCreateCommand(deviceId);
    }
  }

  private SerioCommand transitionAutoReleaseMessage(long deviceId, int numReleasedJobs) throws BrotherException {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.AUTORELEASEMESSAGE);
    return BrotherUI.createAutoReleaseForm(deviceId, numReleasedJobs, device.getScreenType());
  }

  /**
   * Returns the configured welcome text, or null when it is blank or equals "DEFAULT" in any
   * letter case, so the welcome form receives no custom text.
   */
  private String getWelcomeText(long deviceId) {
    String s = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.welcome-text");
    if (StringUtils.isBlank(s) || s.equalsIgnoreCase("DEFAULT")) {
      return null;
    }
    return s;
  }

  private SerioCommand transitionWelcomeForm(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);
    AuthenticationOptions authOptions = _extDevIntAPI.getAuthenticationOptions(deviceId);

    device.setState(BrotherDevice.State.WELCOME);
    return BrotherUI.createWelcomeForm(deviceId, authOptions, getWelcomeText(deviceId), device.getScreenType());
  }

  private SerioCommand transitionCardSelfAssociation(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDSELFASSOCIATION);
    return BrotherUI.createCardSelfAssociationForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPin(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPIN);
    return BrotherUI.createNewPinForm(deviceId, device.getScreenType());
  }


  /**
   * The search form's submission is handled by handleSearchAccounts.
   */
  private SerioCommand transitionSearchAccounts(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.SEARCHACCOUNTS);
    return BrotherUI.createSearchAccounts(deviceId, device.getScreenType());
  }

  private SerioCommand transitionCardPin(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDPIN);
    return BrotherUI.createCardPinForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionIDNumberPin(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.IDNUMBERPIN);
    return BrotherUI.createIDNumberPinForm(deviceId, device.getScreenType());
  }

  /**
   * isChargePersonal and searchOn are passed to the form as given; the only caller passes a list
   * already capped by getCappedAccounts.
   */
  private SerioCommand transitionSelectAccountByList(long deviceId,
                                                     boolean isChargePersonal,
                                                     boolean searchOn,
                                                     List<SharedAccount> accounts) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.SELECTACCOUNT);
    return BrotherUI.createSelectAccountForm(deviceId, isChargePersonal, searchOn, accounts, device.getScreenType());
  }

  private SerioCommand transitionAccountResults(long deviceId,
                                                List<SharedAccount> accounts) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.ACCOUNTRESULTS);
    return BrotherUI.createAccountResultsForm(deviceId, accounts, device.getScreenType());
  }

  /**
   * isPersonal is passed to the form; handleAccountsByPinList accepts the choices Personal, Pin
   * and List back from it.
   */
  private SerioCommand transitionSelectAccountsByPinList(long deviceId, boolean isPersonal) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.ACCOUNTSBYPINLIST);
    return BrotherUI.createSelectAccountsByPinListForm(deviceId, isPersonal, device.getScreenType());
  }

  private SerioCommand transitionSelectAccountsByPersonalPin(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.ACCOUNTSBYPERSONALPIN);
    return BrotherUI.createSelectAccountsByPersonalPinForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionExpressRelease(long deviceId, List<HeldPrintJob> jobs) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.EXPRESSRELEASE);
    return BrotherUI.createExpressReleaseForm(deviceId, jobs, device.getScreenType());
  }

  /**
   * Decides whether scanning may be enabled. A negative available credit means unrestricted, so
   * scanning is allowed without costing. Otherwise a one-page scan job is costed for the session
   * user and selected shared account, null meaning personal, and compared with the credit.
   */
  private boolean checkIfUserHasCreditToScan(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);
    String userName = device.getUsername();
    Long sharedAccountId = device.getSelectedSharedAccountId();

    double availableCredit = getExtDeviceIntegrationAPI().getAvailableCredit(deviceId, userName, sharedAccountId);
    if (availableCredit < 0) {
      logger.debug("Unlimited credit, allow scan access.");
      return true;  // allow scanning - no credit limit: users has unrestricted credit.
    }
    ScanJobDetails scanJob = new ScanJobDetails("", 1);
    List<JobDetails> jobList = new ArrayList<JobDetails>();
    jobList.add(scanJob);
    double cost = getExtDeviceIntegrationAPI().calculateJobCost(deviceId, userName, sharedAccountId, jobList);

    // The 0.0001 tolerance absorbs floating-point error: credit 0.09995 against cost 0.10 gives
    // 0.10005 >= 0.10 and passes, while credit 0.09 fails.
    if (availableCredit + 0.0001 >= cost) {
      return true;
    }
    logger.debug("Not enough available credit for scanning, disallow scanning. Credit: " + availableCredit + ", cost: " + cost);
    return false;
  }

  /**
   * Sets DEVICEFUNCS and returns the command that activates the device lock for the user with
   * colour and scan permissions; the device answers with EventLockDone, handled by
   * handleDeviceFuncsState.
   */
  private SerioCommand transitionDeviceFuncs(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.DEVICEFUNCS);
    boolean allowColorPrints = getExtDeviceIntegrationAPI().allowColorCopying(deviceId, device.getUsername());
    Set<ExtDeviceFunction> functions = _extDevIntAPI.getDeviceFunctions(deviceId);
    boolean scannerTracking = functions.contains(ExtDeviceFunction.SCANNER);
    // Scanning is allowed whenever scanner tracking is off; only a tracked scanner requires credit
    // for one scanned page.
    boolean allowScan = (!scannerTracking) || ((scannerTracking) && checkIfUserHasCreditToScan(deviceId));

    return BrotherUI.createActivateLockCommand(deviceId, device.getUsername(), allowColorPrints, allowScan);
  }

  private SerioCommand transitionLockFail(long deviceId, int errorCode) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.LOCKFAIL);
    return BrotherUI.createLockFailForm(deviceId, errorCode, device.getScreenType());
  }

  private SerioCommand transitionUserDisabled(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.USERDISABLED);
    return BrotherUI.createUserDisabledForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionAccessDenied(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.ACCESSDENIED);
    return BrotherUI.createAccessDeniedForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionLogout(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.LOGOUT);
    // Deactivating the lock ends the session on the device; its EventLockDone reply is processed
    // by handleLogoutState.
    return BrotherUI.createDeactivateLockCommand(deviceId);
  }

  private SerioCommand transitionManageJobs(long deviceId, List<ExtDeviceIntegrationAPI.HeldPrintJob> jobs) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.MANAGEJOBS);
    return BrotherUI.createManageJobs(deviceId, getHeldJobs(deviceId), device.getScreenType());
  }

  private SerioCommand transitionManageDoc(long deviceId, String jobEventId, HeldPrintJob job) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.MANAGEDOC);
    return BrotherUI.createManageDoc(deviceId, jobEventId, job, device.getScreenType());
  }

  private SerioCommand transitionNoJobs(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NOJOBS);
    return BrotherUI.createNoJobsForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionGetPostLogs(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.GETPOSTLOGS);
    return BrotherUI.createGetLogsCommand(deviceId);
  }

  /**
   * Per-device flag: "Y" in any case means the previous session's logs were already collected
   * after its logout; any other value, including null, counts as not received.
   */
  private boolean hasReceivedLogs(long deviceId) {
    String v = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.received-logs");
    return "Y".equalsIgnoreCase(v);
  }

  /**
   * Set true by handleGetPostLogsState after post-session logs, and false by completeLogin at the
   * end of every login.
   */
  private void setReceivedLogs(long deviceId, boolean receivedLogs) {
    getExtDeviceIntegrationAPI().setDeviceConfig(deviceId, "ext-device.brother.received-logs", receivedLogs ? "Y" : "N");
  }

  /**
   * Before the lock is activated, requests the logs the device holds from the previous session,
   * unless they were already received at that session's logout. Example: a logout with copier
   * tracking stores "Y", so the next login goes straight to transitionDeviceFuncs.
   */
  private SerioCommand transitionGetPreLogs(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);
    // logs already received - just activate lock, no need for getting logs
    if (hasReceivedLogs(deviceId)) {
      return transitionDeviceFuncs(deviceId);
    }

    device.setState(BrotherDevice.State.GETPRELOGS);
    return BrotherUI.createGetLogsCommand(deviceId);
  }

  /**
   * NEW has no handler case, so from here only a launch request is accepted.
   */
  private SerioCommand transitionNew(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEW);
    return new SerioCommand();
  }

  /**
   * ONDEVICE shows the login summary: the formatted balance, the shared account name or null for
   * personal, and whether credit is unrestricted.
   */
  private SerioCommand transitionOnDevice(long deviceId,
                                          String balanceStr,
                                          String accountName,
                                          boolean isUnrestricted) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.ONDEVICE);
    return BrotherUI.createLoginSummaryForm(deviceId, balanceStr, accountName, isUnrestricted, device.getScreenType());
  }

  /**
   * A value of zero or more is sent as the device page limit, including zero when the credit
   * covers no page; a negative value disables the limit. The device replies with DbUpdateDone,
   * handled by handlePageLimit.
   */
  private SerioCommand transitionPageLimit(long deviceId, long maxPages) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.PAGELIMIT);
    if (maxPages >= 0) {
      return BrotherUI.createPageLimitCommand(deviceId, maxPages);
    }
    return BrotherUI.disablePageLimitCommand(deviceId);
  }

  /**
   * Requests a device database read; the DbReadDone reply goes to handleDBReadDone, which records
   * the model and then authenticates a saved card or shows the start form.
   */
  private SerioCommand transitionReadDb(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.READDB);
    return BrotherUI.createReadDbCommand(deviceId);
  }

  private SerioCommand transitionCardSelfAssocFail(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.CARDSELFASSOCFAIL);
    return BrotherUI.createCardSelfAssocFailForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPinMismatch(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPINMISMATCH);
    return BrotherUI.createNewPinMismatchForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPinFail(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPINFAIL);
    return BrotherUI.createNewPinFailForm(deviceId, device.getScreenType());
  }

  private SerioCommand transitionNewPinFailShort(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setState(BrotherDevice.State.NEWPINFAILSHORT);
    return BrotherUI.createNewPinFailShortForm(deviceId, device.getScreenType());
  }

  /**
   * Used for the menu count, manage jobs and express release; every call queries the API anew for
   * the session user.
   */
  private List<HeldPrintJob> getHeldJobs(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);
    return _extDevIntAPI.getHeldPrintJobs(deviceId, device.getUsername(), -1, -1);
  }

  /**
   * Authenticates a card; pin is null on the first swipe and set when the PIN form submits.
   * General statuses end the attempt with a login or a failure screen, while card statuses
   * continue the dialog with self-association, PIN entry or new-PIN setup. Any other status type
   * or value throws, numbered 1 to 3 in the message so the branches can be told apart.
   */
  private SerioCommand processCard(long deviceId,
                                   BrotherDevice device,
                                   String cardId,
                                   String pin) throws BrotherException {
    CardIDAuthResponse resp =
      _extDevIntAPI.authenticateUserWithCard(deviceId, cardId, pin);

    if (resp.getStatus() instanceof GeneralAuthStatus) {
      switch ((GeneralAuthStatus) resp.getStatus()) {
        case SUCCESS:
          login(deviceId, device, resp);
          return transitionActionForm(deviceId);

        case FAILED:
          logger.debug("Failed card swipe authentication with general failure");
          return transitionCardAuthFail(deviceId);

        case USER_DISABLED:
          logger.debug("Card auth failed because of user disabled");
          return transitionUserDisabled(deviceId);

        case ACCESS_DENIED:
          logger.debug("Card auth failed because of access denied");
          return transitionAccessDenied(deviceId);

        default:
          logger.debug("Card auth failed because of invalid status");
          throw new BrotherException("Card auth failed because of invalid status 1");
      }
    }

    if (resp.getStatus() instanceof CardIDAuthStatus) {
      switch ((CardIDAuthStatus) resp.getStatus()) {
        case UNKNOWN_CARD_REQUEST_ASSOCIATION:
          logger.debug("swipe card authentication: unknown card id - associate with an account");
          return transitionCardSelfAssociation(deviceId);

        case PIN_REQUIRED:
          logger.debug("swipe card authentication: pin required");
          return transitionCardPin(deviceId);

        case NEW_PIN_REQUIRED:
          logger.debug("swipe card authentication: new pin");
          return transitionNewPin(deviceId);

        default:
          logger.debug("Failed card swipe authentication with unknown card auth status");
          throw new BrotherException("Card auth failed because of invalid status 2");
      }
    }

    logger.debug("Card auth failed because of invalid status 3");
    throw new BrotherException("Card auth failed because of invalid status 3");
  }

  /**
   * Authenticates an ID number the same way as a card, except that an unknown ID has no
   * self-association branch and a general failure shows the ID failure form.
   */
  private SerioCommand processIDNumber(long deviceId,
                                       BrotherDevice device,
                                       String idNumber,
                                       String pin) throws BrotherException {
    CardIDAuthResponse resp =
      _extDevIntAPI.authenticateUserWithID(deviceId, idNumber, pin);

    if (resp.getStatus() instanceof GeneralAuthStatus) {
      switch ((GeneralAuthStatus) resp.getStatus()) {
        case SUCCESS:
          login(deviceId, device, resp);
          return transitionActionForm(deviceId);

        case FAILED:
          logger.debug("Failed ID number authentication with general failure");
          return transitionIDNumberAuthFail(deviceId);

        case USER_DISABLED:
          logger.debug("ID number auth failed because of user disabled");
          return transitionUserDisabled(deviceId);

        case ACCESS_DENIED:
          logger.debug("ID number auth failed because of access denied");
          return transitionAccessDenied(deviceId);

        default:
          logger.debug("ID number auth failed because of invalid status 1");
          throw new BrotherException("ID number auth failed because of invalid status 1");
      }
    }

    if (resp.getStatus() instanceof CardIDAuthStatus) {
      switch ((CardIDAuthStatus) resp.getStatus()) {
        case PIN_REQUIRED:
          logger.debug("ID number authentication: pin required");
          return transitionIDNumberPin(deviceId);

        case NEW_PIN_REQUIRED:
          logger.debug("ID number authentication: new pin");
          return transitionNewPin(deviceId);

        default:
          logger.debug("ID number auth failed because of invalid status 2");
          throw new BrotherException("ID number auth failed because of invalid status 2");
      }
    }

    logger.debug("ID number auth failed because of invalid status 3");
    throw new BrotherException("ID number auth failed because of invalid status 3");
  }

  /**
   * A launch request carrying a user id is treated as a logout of the current session. A user
   * mismatch is logged, but the logout still proceeds.
   */
  private SerioCommand handleLogoutRequest(long deviceId, BrotherDevice device, EventLaunchReq launch) {
    String launchUser = launch.getUserId();
    if (!device.getUsername().equals(launchUser)) {
      logger.error("Launch request (on logout) user mismatch: " + device.getUsername() + " vs " + launchUser);
    }

    /**
     * Reset the card id here in the logout request. This will clear the state
     * information and will not allow the device to use the card if it is not
     * present.
     */
    device.setCardId(null);
    // this signals a logout (user already is logged in) and deviceid will need to deactivate lock
    updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
    return transitionLogout(deviceId);
  }

  /**
   * A launch request with an empty user id starts a login. The card value, which may be null, is
   * saved and a database read is issued first; the card is authenticated only when DbReadDone
   * arrives.
   */
  private SerioCommand handleLoginRequest(long deviceId, BrotherDevice device, EventLaunchReq launch) {
    // this represents a launch request by swiping the card so we should process
    String cardId = launch.getCardValue();
    device.setCardId(cardId);
    return transitionReadDb(deviceId);
  }

  /**
   * Accepts any event, but only a DbReadDone supplies a model. A model text starting with "Brother
   * " has that prefix removed, so "Brother ABC-1" becomes "ABC-1", and any other text is only
   * logged. Then a saved card id goes straight to card authentication, and without one the start
   * form is shown.
   */
  private SerioCommand handleDBReadDone(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (event instanceof DbReadDone) {
      DbReadDone readDone = (DbReadDone) event;
      // The model is read from the reply under this fixed key; a missing value is only logged.
      String model = readDone.getValue("1.3.6.1.2.1.25.3.2.1.3.1");
      if (model != null) {
        if (model.startsWith("Brother ")) {
          final String modelOnly = model.substring("Brother ".length());
          logger.debug("Set device (deviceId " + deviceId + ") model: " + modelOnly);
          device.setModel(modelOnly);
        }
        else {
          logger.debug("Model " + model + " is not starting with Brother");
        }
      }
      else {
        logger.debug("Unable to retrieve device desc for model");
      }
    }
    String cardId = device.getCardId();
    if (cardId != null) {
      return processCard(deviceId, device, cardId, null);
    }
    else {
      return transitionStartForm(deviceId);
    }
  }

  /**
   * Returns null when the event is not a launch request, which tells processEvent to go on to the
   * state switch.
   */
  private SerioCommand handleLaunchReq(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (event instanceof EventLaunchReq) {
      EventLaunchReq launch = (EventLaunchReq) event;
      String launchUser = launch.getUserId();
      // A null or empty user id marks a login request; any user id marks a logout.
      if (StringUtils.isEmpty(launchUser)) {
        return handleLoginRequest(deviceId, device, launch);
      }
      else {
        return handleLogoutRequest(deviceId, device, launch);
      }
    }
    return null;
  }

  /**
   * Logs must be received from the device pre/post login when copier, scanner or fax
   * tracking is enabled.
   *
   * @param deviceId
   *         - device id of the device
   *
   * @return true if logs must be received pre/post
   */
  private boolean requireLogs(long deviceId) {
    // Example: a device with only RELEASE and COPIER functions requires logs, while one with only
    // RELEASE does not.
    Set<ExtDeviceFunction> functions = getExtDeviceIntegrationAPI().getDeviceFunctions(deviceId);
    return functions.contains(ExtDeviceFunction.COPIER) || functions.contains(ExtDeviceFunction.SCANNER) || functions.contains(ExtDeviceFunction.FAX);
  }

  /**
   * Expects the reply to the deactivate-lock command; any error code other than 1 shows the lock
   * failure form. With tracking on, the session is left in place so handleGetPostLogsState can
   * charge the logs to the user and account still set; without tracking, the session is cleared at
   * once.
   */
  private SerioCommand handleLogoutState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (event instanceof EventLockDone) {
      logger.debug("Received the lock done event for deactivate lock");
      EventLockDone lock = (EventLockDone) event;
      int errorCode = lock.getErrorCode();
      if (errorCode != 1) {
        return transitionLockFail(deviceId, errorCode);
      }
      if (requireLogs(deviceId)) {
        return transitionGetPostLogs(deviceId);
      }
      logout(deviceId, device);
      return transitionNew(deviceId);
    }
    else {
      throw new BrotherException("Invalid event - expecting lockdone event");
    }
  }

  /**
   * Expects the reply to the activate-lock command; code 1 moves on to page limits, and any other
   * code shows the lock failure form.
   */
  private SerioCommand handleDeviceFuncsState(long deviceId,
                                              BrotherDevice device,
                                              SerioEvent event) throws BrotherException {
    if (event instanceof EventLockDone) {
      logger.debug("Received the lock done event for activate lock");
      EventLockDone lock = (EventLockDone) event;
      int errorCode = lock.getErrorCode();
      if (errorCode != 1) {
        return transitionLockFail(deviceId, errorCode);
      }
      else {
        return setupPageLimits(deviceId, device, event);
      }
    }
    else {
      throw new BrotherException("Invalid event - expecting lock done event");
    }
  }

  /**
   * @param deviceId
   *         - deviceId
   * @param key
   *         - device config key
   *
   * @return true if the value starts with Y/y, otherwise false
   */
  private boolean getDeviceConfigBoolean(long deviceId, String key) {
    String v = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, key);
    // Example: "yes" and "Y" give true, while "N" and "" give false.
    return v.toUpperCase().startsWith("Y");
  }

  /**
   * Parses an integer config value; any failure, including a null value, yields -1, which
   * getMaxNumAccounts and getAccountsSearchAt treat as invalid and replace with their defaults.
   */
  private int getDeviceConfigInt(long deviceId, String key) {
    String v = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, key);
    try {
      return Integer.parseInt(v);
    }
    catch (Exception e) {
      logger.debug("Problem extracting integer for config: " + key + "  value: " + v);
      return -1;
    }
  }

  /**
   * Computes how many reference pages the session's credit buys and sends that as the device page
   * limit. The reference page's paper size, duplex and grayscale settings come from device config
   * and are costed for the session user and selected account.
   */
  private SerioCommand setupPageLimits(long deviceId, BrotherDevice device, SerioEvent event) {
    String userName = device.getUsername();
    Long acctId = device.getSelectedSharedAccountId();
    double availableCredit = _extDevIntAPI.getAvailableCredit(deviceId, userName, acctId);
    logger.debug("Available credit for user=" + userName + " and acctId=" + acctId + " is " + availableCredit);
    // Negative credit means unrestricted, so the limit is disabled without costing a page.
    if (availableCredit < 0) {
      return transitionPageLimit(deviceId, -1); // -1 = no page limit -> unlimited
    }

    String limitReferencePaperSize = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.paper-size");
    PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum.findMatchingSize(limitReferencePaperSize);
    boolean limitReferenceDuplex = getDeviceConfigBoolean(deviceId, "ext-device.brother.limit-reference.quota.duplex");
    boolean limitReferenceGrayscale = getDeviceConfigBoolean(deviceId, "ext-device.brother.limit-reference.quota.grayscale");

    double costPerPage = _extDevIntAPI.calculatePageCost(deviceId,
                                                         userName,
                                                         acctId,
                                                         limitReferencePaperSizeEnum,
                                                         limitReferenceGrayscale,
                                                         limitReferenceDuplex);
    // Equals Integer.MAX_VALUE; a very large credit relative to the page cost can produce a
    // quotient above it.
    final long MAX_PAGE_LIMIT = 2147483647;
    long maxPages;
    if (costPerPage <= 0.0) {
      // any positive credit is ok using free cost per page
      logger.debug("Cost per page is free and so disable limit");

      maxPages = -1; // -1 = no page limit -> unlimited
    }
    else {
      // The small epsilon keeps a quotient that should be whole from rounding down: with credit
      // 5.00 and cost 0.10, floating-point division can land just under 50, while adding 0.000001
      // first gives 50.00001, which truncates to 50.
      maxPages = (long) ((availableCredit + 0.000001) / costPerPage);
      maxPages = Math.min(maxPages, MAX_PAGE_LIMIT); // cap at the maximum page limit
    }
    logger.debug("Calculated cost per reference page: " + costPerPage + " page limit: " + maxPages);

    return transitionPageLimit(deviceId, maxPages);
  }

  /**
   * Last login step, reached after the page limit is acknowledged: clears the received-logs flag
   * so the next login collects pre-session logs unless a logout stores them first, then shows the
   * summary. getAvailableCreditAndBalance returns credit at index 0 and balance at index 1, and
   * negative credit means unrestricted.
   */
  private SerioCommand completeLogin(long deviceId,
                                     BrotherDevice device,
                                     SerioEvent event) {
    setReceivedLogs(deviceId, false);  // reset back to false for next time
    String accountName;
    if (device.getSelectedSharedAccountId() == null) {
      accountName = null; // personal
    }
    else {
      accountName = device.getSelectedSharedAccountName();
    }

    // Determine available credit and get the resource balance string
    double[] v = _extDevIntAPI.getAvailableCreditAndBalance(deviceId,
                                                            device.getUsername(),
                                                            device.getSelectedSharedAccountId());
    double credit = v[0];
    double balance = v[1];
    final String balanceStr = _extDevIntAPI.formatBalance(balance);
    final boolean isUnrestricted = credit < 0.0;

    return transitionOnDevice(deviceId, balanceStr, accountName, isUnrestricted);
  }

  /**
   * Maps a release status to panel text: Success gives an empty string, the two known failures
   * give their own messages, and any other status gives a generic error followed by the enum name.
   */
  private String getReleaseFailureMessage(ReleaseEventStatus status, DevScreenType screenType) {
    switch (status) {
      case Success:
        return "";

      case NotEnoughCredit:
        return BrotherUI.getMessage("Release.NoCredit", screenType);

      case NoPotentialRedirectQueues:
        return BrotherUI.getMessage("Release.NoRedirectQueues", screenType);

      default:
        return BrotherUI.getMessage("Error", screenType) + ": " + status.name();
    }
  }

  /**
   * Express release list: cancel, or a submission with no values, returns to the action menu.
   * Every submitted value is taken as a held-job event id, all of them are released in one call,
   * and on success the form reports the number of ids submitted.
   */
  private SerioCommand handleExpressReleaseState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionActionForm(deviceId);
    }
    if (event instanceof EventUserInput) {
      EventUserInput input = (EventUserInput) event;
      List<EventKeyValue> values = input.getUserInput();

      if (values.isEmpty()) {
        return transitionActionForm(deviceId);
      }

      List<String> eventIds = new ArrayList<String>();
      for (EventKeyValue val : values) {
        String selection = val.getValue();
        eventIds.add(selection);
      }

      logger.debug("Releasing print jobs: " + eventIds);
      Pair<ReleaseEventStatus, Integer> status =
        _extDevIntAPI.releaseHeldPrintEvents(deviceId, device.getUsername(), eventIds);

      if (status.get0() != ReleaseEventStatus.Success) {
        String errorMsg = getReleaseFailureMessage(status.get0(), device.getScreenType());
        return transitionExpressReleaseFail(deviceId, errorMsg);
      }

      return transitionExpressReleaseSuccess(deviceId, eventIds.size());
    }

    throw new BrotherException("Unexpected event " + "for state RELEASE");
  }

  /**
   * Fetches up to the larger of the list cap and the search threshold, so the caller can tell
   * whether the threshold is reached even when it exceeds the cap. Example: cap 5 and threshold 10
   * fetch up to 10 accounts, so 10 accounts switch search on while only 5 are listed.
   */
  private List<SharedAccount> getAccounts(long deviceId) {
    BrotherDevice device = _devices.get(deviceId);

    int maxRetrieve = Math.max(getMaxNumAccounts(deviceId), getAccountsSearchAt(deviceId));
    List<SharedAccount> accounts = _extDevIntAPI.getUserSharedAccounts(device.getUsername(),
                                                                       false,
                                                                       0,
                                                                       maxRetrieve);
    return accounts;
  }

  /**
   * Example: with a cap of 100, a list of 150 gives a view of its first 100, and a list of 100 or
   * fewer is returned as is.
   */
  private List<SharedAccount> getCappedAccounts(long deviceId, List<SharedAccount> accounts) {
    if (accounts.size() > getMaxNumAccounts(deviceId)) {
      return accounts.subList(0, getMaxNumAccounts(deviceId));
    }

    return accounts;
  }

  /**
   * Uses the given accounts, or fetches them when null. Search is offered when the uncapped count
   * reaches the threshold: with threshold 10, twelve accounts show the search option.
   */
  private SerioCommand transitionSelectAccountByListAll(long deviceId,
                                                        boolean isPersonal,
                                                        List<SharedAccount> givenAccounts) {
    List<SharedAccount> accounts;
    if (givenAccounts == null) {
      accounts = getAccounts(deviceId);
    }
    else {
      accounts = givenAccounts;
    }
    boolean showSearch = accounts.size() >= getAccountsSearchAt(deviceId);
    return transitionSelectAccountByList(deviceId, isPersonal,
                                         showSearch,
                                         getCappedAccounts(deviceId, accounts));
  }

  /**
   * Chooses the account-selection path from the user's options and records whether cancel on the
   * next screen returns to the action menu (direct true) or reruns this method to reach the choice
   * screen again (direct false). An auto-charge account wins outright, and list charging with an
   * empty list falls back to personal. Otherwise the options lead to a pin/list choice, the
   * account list, a personal/pin choice, personal charging or code entry; options allowing none of
   * these end in an exception.
   */
  private SerioCommand processSharedAccountsCreateCommand(long deviceId) throws BrotherException {
    BrotherDevice device = _devices.get(deviceId);

    _extDevIntAPI.getUserAccountSelectionOptions(device.getUsername());
    AccountSelectionOptions accountSelectionOptions = _extDevIntAPI.getUserAccountSelectionOptions(device.getUsername());
    // With an auto-charge account the user is never asked; its id and name are stored and
    // pre-session logs are requested.
    if (accountSelectionOptions.getAutoChargeToSharedAccount() != null) {
      // Set the shared account id
      setSelectedSharedAccountId(deviceId, accountSelectionOptions.getAutoChargeToSharedAccount().getAccountId());
      device.setSelectedSharedAccountName(accountSelectionOptions.getAutoChargeToSharedAccount().getAccountFullName());
      return transitionGetPreLogs(deviceId);
    }

    if (accountSelectionOptions.isChargeSharedAccountFromList()) {
      List<SharedAccount> accounts = getAccounts(deviceId);
      // An empty account list means personal charging with no prompt.
      if (accounts.isEmpty()) {
        setSelectedSharedAccountId(deviceId, null);
        return transitionGetPreLogs(deviceId);
      }

      if (accountSelectionOptions.isChargeSharedAccountWithCode()) {
        device.setTransitionAccountDirect(false);
        return transitionSelectAccountsByPinList(deviceId, accountSelectionOptions.isChargePersonal());
      }
      device.setTransitionAccountDirect(true);
      return transitionSelectAccountByListAll(deviceId, accountSelectionOptions.isChargePersonal(), accounts);
    }
    else {
      if (accountSelectionOptions.isChargePersonal()) {
        if (accountSelectionOptions.isChargeSharedAccountWithCode()) {
          device.setTransitionAccountDirect(false);
          return transitionSelectAccountsByPersonalPin(deviceId);
        }
        setSelectedSharedAccountId(deviceId, null);
        return transitionGetPreLogs(deviceId);
      }
      else {
        if (accountSelectionOptions.isChargeSharedAccountWithCode()) {
          device.setTransitionAccountDirect(true);
          return transitionSelectAccountByPin(deviceId);
        }

        device.setSelectedSharedAccountId(null);
      }
    }

    throw new BrotherException("Unexpected account selection options");
  }

  /**
   * Action menu: cancel restarts the login, express release and manage jobs open the job screens,
   * and device functions starts account selection, which leads on to lock activation.
   */
  private SerioCommand handleSelectActionState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionStartForm(deviceId);
    }

    if (BrotherUI.isExpressReleaseEvent(event)) {
      return transitionExpressReleaseOrNot(deviceId);
    }

    if (BrotherUI.isDeviceFuncsEvent(event)) {
      return processSharedAccountsCreateCommand(deviceId);
    }

    if (BrotherUI.isManageJobs(event)) {
      return transitionManageJobsOrNot(deviceId, false);
    }

    throw new BrotherException("Unexpected event " + "for state SELECTACTION");
  }

  /**
   * Welcome form: each button opens the entry form for its login method, and cancel rebuilds the
   * start form, which also ends the session.
   */
  private SerioCommand handleWelcomeState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionStartForm(deviceId);
    }

    if (BrotherUI.isUsernamePasswordEvent(event)) {
      return transitionUsername(deviceId);
    }

    if (BrotherUI.isIDNumberActionEvent(event)) {
      return transitionIDNumberForm(deviceId);
    }

    if (BrotherUI.isCardSwipeEvent(event)) {
      return transitionCardSwipe(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state WELCOME");
  }

  /**
   * goBack is true when returning from a document action, so a job list emptied by that action
   * leads to the action menu instead of the no-jobs screen.
   */
  private SerioCommand transitionManageJobsOrNot(long deviceId, boolean goBack) throws BrotherException {
    List<HeldPrintJob> jobs = getHeldJobs(deviceId);
    if (jobs.isEmpty()) {
      if (goBack) {
        return transitionActionForm(deviceId);
      }

      return transitionNoJobs(deviceId);
    }

    return transitionManageJobs(deviceId, jobs);
  }

  /**
   * Example: with zero held jobs the no-jobs form is shown, and its acknowledgement returns to the
   * action menu.
   */
  private SerioCommand transitionExpressReleaseOrNot(long deviceId) {
    List<HeldPrintJob> jobs = getHeldJobs(deviceId);
    if (jobs.isEmpty()) {
      return transitionNoJobs(deviceId);
    }

    return transitionExpressRelease(deviceId, jobs);
  }

  /**
   * A manage-doc event must carry jobeventid; the job is fetched for the session user before the
   * document screen is built.
   */
  private SerioCommand handleManageJobsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionActionForm(deviceId);
    }

    if (BrotherUI.isManageDoc(event)) {
      String jobEventId = event.getParam("jobeventid");
      if (jobEventId == null) {
        throw new BrotherException("No job event id for manage doc");
      }

      HeldPrintJob job = _extDevIntAPI.getHeldPrintJob(deviceId, device.getUsername(), jobEventId);
      return transitionManageDoc(deviceId, jobEventId, job);
    }

    throw new BrotherException("Unexpected event " + "for state Manage Jobs");
  }

  /**
   * Pin/list choice screen; the choice parameter is compared ignoring case. Personal clears the
   * shared account, Pin opens code entry, and List fetches the accounts again with personal
   * charging left off the list form.
   */
  private SerioCommand handleAccountsByPinList(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionActionForm(deviceId);
    }

    if (BrotherUI.isSelectAccountByPinListEvent(event)) {

      String choice = event.getParam("choice");
      if (choice == null) {
        throw new BrotherException("Choice param missing for account pin/list");
      }
      if ("Personal".equalsIgnoreCase(choice)) {
        setSelectedSharedAccountId(deviceId, null);
        return transitionGetPreLogs(deviceId);
      }
      else if ("Pin".equalsIgnoreCase(choice)) {
        return transitionSelectAccountByPin(deviceId);
      }
      else if ("List".equalsIgnoreCase(choice)) {
        return transitionSelectAccountByListAll(deviceId, false, null);
      }
      else {
        throw new BrotherException("Invalid choice for account pin/list");
      }
    }

    throw new BrotherException("Invalid event for account selection by pin/list");
  }

  /**
   * Personal/pin choice screen; it works like the pin/list screen but accepts only Pin and
   * Personal.
   */
  private SerioCommand handleAccountsByPersonalPin(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionActionForm(deviceId);
    }

    if (BrotherUI.isSelectAccountByPersonalPinEvent(event)) {

      String choice = event.getParam("choice");
      if (choice == null) {
        throw new BrotherException("Choice param missing for account pin/personal");
      }
      if ("Pin".equalsIgnoreCase(choice)) {
        return transitionSelectAccountByPin(deviceId);
      }
      else if ("Personal".equalsIgnoreCase(choice)) {
        setSelectedSharedAccountId(deviceId, null);
        return transitionGetPreLogs(deviceId);
      }
      else {
        throw new BrotherException("Invalid choice for account pin/personal");
      }
    }

    throw new BrotherException("Invalid event for account selection by pin/personal");
  }

  /**
   * Cancel goes where transitionAccountDirect points. "personal" clears the shared account,
   * "search" opens account search, and any other value must parse as a numeric account id. Every
   * selection except search goes on to pre-session logs.
   */
  private SerioCommand handleSelectAccountState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      if (device.isTransitionAccountDirect()) {
        return transitionActionForm(deviceId);
      }
      else {
        return processSharedAccountsCreateCommand(deviceId);
      }
    }

    if (BrotherUI.isSelectAccount(event)) {
      String acctIdStr = event.getParam("acctid");
      if (acctIdStr == null) {
        throw new BrotherException("No account id for account selection");
      }

      if (acctIdStr.equals("personal")) {
        setSelectedSharedAccountId(deviceId, null);
      }
      else if (acctIdStr.equals("search")) {
        return transitionSearchAccounts(deviceId);
      }
      else {
        setAccount(deviceId, acctIdStr);
      }

      return transitionGetPreLogs(deviceId);
    }

    throw new BrotherException("Invalid event for account selection");
  }

  /**
   * Cancel from the search results returns to the search form; a selection must carry acctid and
   * then continues as one from the list.
   */
  private SerioCommand handleAccountResults(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionSearchAccounts(deviceId);
    }

    if (BrotherUI.isAccountResults(event)) {
      String acctIdStr = event.getParam("acctid");
      if (acctIdStr == null) {
        throw new BrotherException("No account id for account results");
      }
      setAccount(deviceId, acctIdStr);
      return transitionGetPreLogs(deviceId);
    }

    throw new BrotherException("Invalid event for account results");
  }

  /**
   * Stores the chosen id on the session and in device config, then looks up the account to store
   * its full name for the login summary. A non-numeric id throws NumberFormatException and an
   * unknown id throws BrotherException; both reach the fatal error form.
   */
  private void setAccount(long deviceId, String acctIdStr) throws BrotherException {
    BrotherDevice device = _devices.get(deviceId);

    long acctId = Long.parseLong(acctIdStr);
    setSelectedSharedAccountId(deviceId, acctId);

    // Find the account and set its name.
    SharedAccount account = _extDevIntAPI.getSharedAccountById(acctId);
    if (account == null) {
      throw new BrotherException("Couldn't find account for id " + acctId);
    }

    device.setSelectedSharedAccountName(account.getAccountFullName());
  }

  /**
   * Document screen: print releases the one job, delete cancels it and details shows it. After a
   * print or delete, the job list is rebuilt, or the action menu is shown when no jobs remain.
   */
  private SerioCommand handleManageDocState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionManageJobsOrNot(deviceId, true);
    }

    if (BrotherUI.isPrintDocEvent(event)) {
      String jobEventId = event.getParam("jobeventid");
      ReleaseEventStatus status = _extDevIntAPI.releaseHeldPrintEvent(deviceId, device.getUsername(), jobEventId);
      if (status != ReleaseEventStatus.Success) {
        String errorMsg = getReleaseFailureMessage(status, device.getScreenType());
        return transitionDocReleaseFail(deviceId, errorMsg);
      }

      return transitionManageJobsOrNot(deviceId, true);
    }

    if (BrotherUI.isDeleteDocEvent(event)) {
      String jobEventId = event.getParam("jobeventid");
      // The job is looked up for the session user first, so only a job returned for that user is
      // cancelled; when none is found the list is just refreshed.
      HeldPrintJob job = _extDevIntAPI.getHeldPrintJob(deviceId, device.getUsername(), jobEventId);
      if (job == null) {
        logger.debug("No held job " + jobEventId + " for user " + device.getUsername() + " to delete");
        return transitionManageJobsOrNot(deviceId, true);
      }
      _extDevIntAPI.cancelHeldPrintEvent(jobEventId);
      return transitionManageJobsOrNot(deviceId, true);
    }

    if (BrotherUI.isDetailsEvent(event)) {
      String jobEventId = event.getParam("jobeventid");
      HeldPrintJob job = _extDevIntAPI.getHeldPrintJob(deviceId, device.getUsername(), jobEventId);
      return transitionJobDetails(deviceId, job);
    }

    throw new BrotherException("Unexpected event " + "for state Manage Doc");
  }

  /**
   * Acknowledging an express release failure returns to the action menu.
   */
  private SerioCommand handleExpressReleasefailState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isReleaseFailEvent(event)) {
      return transitionActionForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state EXPRESSRELEASEFAIL");
  }

  private SerioCommand handleExpressReleaseSuccess(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isExpressReleaseSuccessEvent(event)) {
      return transitionActionForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state EXPRESSRELEASESUCCESS");
  }

  private SerioCommand handleJobDetails(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isJobDetailsEvent(event)) {
      String jobEventId = event.getParam("jobeventid");
      if (jobEventId == null) {
        throw new BrotherException("No job event id for handle job details");
      }
      HeldPrintJob job = _extDevIntAPI.getHeldPrintJob(deviceId, device.getUsername(), jobEventId);
      return transitionManageDoc(deviceId, jobEventId, job);
    }

    throw new BrotherException("Unexpected event " + "for state JOBDETAILS");
  }

  /**
   * After a single-document release failure, the acknowledgement returns to the job list, or to
   * the action menu when it is empty.
   */
  private SerioCommand handleDocReleasefailState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isReleaseFailEvent(event)) {
      return transitionManageJobsOrNot(deviceId, true);
    }
    throw new BrotherException("Unexpected event " + "for state RELEASEFAIL");
  }
  
  /**
   * Each failure screen like this one accepts only its acknowledgement and then restarts through
   * the start form, which ends the session.
   */
  private SerioCommand handlePasswordAuthfailState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isPasswordAuthFailEvent(event)) {
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state PASSWORDAUTHFAIL");
  }
  
  private SerioCommand handleCardAuthfailState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardAuthFailEvent(event)) {
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state CARDAUTHFAIL");
  }

  /**
   * After no accounts are found, the acknowledgement returns to the search form for another query.
   */
  private SerioCommand handleNoAccounts(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNoAccountsEvent(event)) {
      return transitionSearchAccounts(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state NOACCOUNTS");
  }

  /**
   * After an unknown account code, the code entry form is shown again.
   */
  private SerioCommand handleNoAccountForPin(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNoAccountForPinEvent(event)) {
      return transitionSelectAccountByPin(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state NOACCOUNTFORPIN");
  }

  private SerioCommand handleUserDisabled(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isUserDisabledEvent(event)) {
      return transitionStartForm(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state USERDISABLED");
  }

  private SerioCommand handleAccessDenied(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isAccessDeniedEvent(event)) {
      return transitionStartForm(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state ACCESSDENIED");
  }

  private SerioCommand handleIDNumberAuthFail(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isIDNumberAuthFailEvent(event)) {
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state IDNUMBERAUTHFAIL");
  }

  /**
   * After a successful card association the dialog restarts from the start form; the association
   * itself does not log the user in.
   */
  private SerioCommand handleCardSelfAssocConfirmation(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardSelfAssocConfirmationEvent(event)) {
      logger.debug("Transition from card self association back to the start");
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state CARDSELFASSOCCONFIRM");
  }

  private SerioCommand handleNewPinSuccess(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinSuccessEvent(event)) {
      logger.debug("Transition from new pin back to the start");
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NEWPINSUCCESS");
  }

  private SerioCommand handleCardSelfAssocFail(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardSelfAssocFailEvent(event)) {
      logger.debug("Transition from card self association failure back to the start");
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state CARDSELFASSOCFAIL");
  }

  /**
   * A PIN mismatch returns to entering the new PIN, not to the confirmation, so both entries are
   * repeated.
   */
  private SerioCommand handleNewPinMismatch(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinMismatchEvent(event)) {
      logger.debug("Transition from new pin mismatch back to the new pin");
      return transitionNewPinEnter(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NEWPINMISMATCH");
  }

  private SerioCommand handleNewPinFail(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinFailEvent(event)) {
      logger.debug("Transition from new pin fail back to the start");
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NEWPINFAIL");
  }

  /**
   * A PIN that is too short returns to entry, while other invalid PINs end at the new-PIN failure
   * screen, which restarts the login.
   */
  private SerioCommand handleNewPinFailShort(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinFailShortEvent(event)) {
      logger.debug("Transition from new pin fail too short back to enter new pin");
      return transitionNewPinEnter(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NEWPINFAILSHORT");
  }

  /**
   * Acknowledging the no-jobs screen returns to the action menu.
   */
  private SerioCommand handleNoJobsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNoJobsEvent(event)) {
      return transitionActionForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NOJOBS");
  }

  /**
   * Acknowledging the auto-release message skips the action menu and goes on to account selection.
   */
  private SerioCommand handleAutoReleaseMessage(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isAutoReleaseEvent(event)) {
      return processSharedAccountsCreateCommand(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state AUTORELEASE");
  }

  /**
   * A lock failure ends the attempt; the start form also ends the session.
   */
  private SerioCommand handleLockfailState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isLockFailEvent(event)) {
      return transitionStartForm(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state LOCKFAIL");
  }

  /**
   * Accepting the self-association prompt opens username entry.
   */
  private SerioCommand handleCardSelfAssociation(Long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardSelfAssociationEvent(event)) {
      return transitionCardSelfAssocUsername(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state CARDSELFASSOCIATION");
  }

  private SerioCommand handleNewPin(Long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinEvent(event)) {
      return transitionNewPinEnter(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state NEWPIN");
  }

  /**
   * Password form: a null password is treated as cancel and a blank one shows the form again.
   * Authentication uses the username stored by handleUsernameEvent, and its status is mapped the
   * same way as for cards.
   */
  private SerioCommand handlePasswordState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isPasswordEvent(event)) {
      String password = BrotherUI.getPasswordFromEvent(event);
      if (password == null) {
        logger.debug("Cancelling and going back from password to username");
        return transitionStartForm(deviceId);
      }
      if (StringUtils.isBlank(password)) {
        logger.debug("Empty password value - try again");
        return transitionPassword(deviceId);
      }

      UserPasswordAuthResponse uar =
        _extDevIntAPI.authenticateUserWithPassword(deviceId,
                                                   device.getUsername(),
                                                   password);
      switch ((GeneralAuthStatus) uar.getStatus()) {
        case SUCCESS:
          login(deviceId, device, uar);
          return transitionActionForm(deviceId);

        case FAILED:
          String error = uar.getError();
          logger.debug("Failed authentication for user: " + device.getUsername() + " error: " + error);
          return transitionPasswordAuthFail(deviceId);

        case USER_DISABLED:
          logger.debug("User/pass auth failed because of user disabled");
          return transitionUserDisabled(deviceId);

        case ACCESS_DENIED:
          logger.debug("User/pass auth failed because of access denied");
          return transitionAccessDenied(deviceId);

        default:
          logger.debug("User/password auth failed because of invalid status 1");
          throw new BrotherException("User/password auth failed because of invalid status 1");
      }
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from password to username");
      return transitionStartForm(deviceId);
    }

    logger.debug("User/password auth failed because of invalid status 2");
    throw new BrotherException("User/password auth failed because of invalid status 2");
  }

  /**
   * Account code entry: a null code reruns account selection and an unknown code shows the
   * not-found form; a found account's name and id are stored. Cancel returns where
   * transitionAccountDirect points.
   */
  private SerioCommand handleSelectAccountByPin(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isSelectAccountByPinEvent(event)) {
      String code = BrotherUI.getAccountPinFromEvent(event);
      if (code == null) {
        logger.debug("No account pin received");
        return processSharedAccountsCreateCommand(deviceId);
      }

      SharedAccount acct = _extDevIntAPI.getSharedAccountByFullCode(device.getUsername(), code);
      if (acct == null) {
        logger.debug("Unable to find account by the code: " + code);
        return transitionNoAccountForPin(deviceId);
      }

      device.setSelectedSharedAccountName(acct.getAccountFullName());
      setSelectedSharedAccountId(deviceId, acct.getAccountId());
      return transitionGetPreLogs(deviceId);
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from acct/pin to username");
      if (device.isTransitionAccountDirect()) {
        return transitionActionForm(deviceId);
      }
      else {
        return processSharedAccountsCreateCommand(deviceId);
      }
    }

    logger.debug("Account selection PIN failed because of invalid status");
    throw new BrotherException("Account selection PIN failed because of invalid status");
  }

  /**
   * Account search: null search text is treated as cancel. The query is limited to
   * getMaxNumAccounts results, and an empty result shows the no-accounts form.
   */
  private SerioCommand handleSearchAccounts(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isSearchAccountsEvent(event)) {
      String searchAccount = BrotherUI.getSearchAccountStringFromEvent(event);
      if (searchAccount == null) {
        logger.debug("Cancelling and going back from search accounts to select account");
        return processSharedAccountsCreateCommand(deviceId);
      }

      List<SharedAccount> accounts =
        _extDevIntAPI.searchUserSharedAccountsByName(device.getUsername(),
                                                     false,
                                                     searchAccount,
                                                     true,
                                                     0,
                                                     getMaxNumAccounts(deviceId));
      if (accounts.isEmpty()) {
        return transitionNoAccounts(deviceId);
      }

      List<SharedAccount> cappedAccounts = getCappedAccounts(deviceId, accounts);
      return transitionAccountResults(deviceId, cappedAccounts);
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from account search to account selection");
      return processSharedAccountsCreateCommand(deviceId);
    }

    logger.debug("Search account failed because of invalid status");
    throw new BrotherException("Search account failed because of invalid status");
  }

  /**
   * Example: a config value of "25" gives 25, while "0", "-3", "abc" or a missing value all give
   * 100.
   */
  private int getMaxNumAccounts(long deviceId) {
    int limit = getDeviceConfigInt(deviceId, "ext-device.brother.maximum-accounts-list");
    if (limit <= 0) {
      logger.debug("Bad config value for max account size so using default max account list size");
      return 100;
    }

    return limit;
  }

  /**
   * Example: "15" gives 15, while "abc" or "0" gives 10.
   */
  private int getAccountsSearchAt(long deviceId) {
    int searchAt = getDeviceConfigInt(deviceId, "ext-device.brother.accounts-search-at");
    if (searchAt <= 0) {
      logger.debug("Bad config value for index to turn search on at, so using default value");
      return 10;
    }

    return searchAt;
  }

  /**
   * Keeps the selection in "ext-device.brother.last-account-id" so the next login reads it as the
   * previous account. No account is stored as the text "null", which getConfSharedAccountId maps
   * back to null.
   */
  private void setSelectedSharedAccountId(long deviceId, Long selectedSharedAccountId) {
    BrotherDevice device = _devices.get(deviceId);

    device.setSelectedSharedAccountId(selectedSharedAccountId);
    getExtDeviceIntegrationAPI().setDeviceConfig(deviceId,
                                                 "ext-device.brother.last-account-id",
                                                 selectedSharedAccountId == null ? "null" : selectedSharedAccountId.toString());
  }

  /**
   * Card PIN form: a null PIN returns to card swipe and a blank one shows the form again;
   * otherwise the card saved at the swipe is authenticated with the PIN.
   */
  private SerioCommand handleCardPin(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardPinEvent(event)) {
      String pin = BrotherUI.getCardPinFromEvent(event);
      if (pin == null) {
        logger.debug("Cancelling and going back from card pin to card swipe");
        return transitionCardSwipe(deviceId);
      }
      if (StringUtils.isBlank(pin)) {
        logger.debug("Empty pin value - try again");
        return transitionCardPin(deviceId);
      }
      return processCard(deviceId, device, device.getCardId(), pin);
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from card pin to card swipe");
      return transitionCardSwipe(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state PASSWORD");
  }

  /**
   * ID PIN form: works like the card PIN form but authenticates the ID number saved by
   * handleIDNumberEvent.
   */
  private SerioCommand handleIDNumberPin(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isIDNumberPinEvent(event)) {
      String pin = BrotherUI.getIDNumberPinFromEvent(event);
      if (pin == null) {
        logger.debug("Cancelling and going back from id number pin to id number");
        return transitionIDNumberForm(deviceId);
      }
      if (StringUtils.isBlank(pin)) {
        logger.debug("Empty pin value - try again");
        return transitionIDNumberPin(deviceId);
      }
      return processIDNumber(deviceId, device, device.getIDNumber(), pin);
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from id number pin to id number");
      return transitionIDNumberForm(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state PASSWORD");
  }

  /**
   * Self-association password: links the saved card to the tentative username and this password.
   * SUCCESS shows the confirmation, and any other status shows the failure form.
   */
  private SerioCommand handleCardSelfAssocPassword(long deviceId,
                                                   BrotherDevice device,
                                                   SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardSelfAssocPasswordEvent(event)) {
      String password = BrotherUI.getPasswordFromEvent(event);
      if (password == null) {
        logger.debug("Cancelling and going back from password to username");
        return transitionCardSelfAssocUsername(deviceId);
      }
      if (StringUtils.isBlank(password)) {
        logger.debug("Empty password value for card self association - try again");
        return transitionCardSelfAssocPassword(deviceId);
      }

      ExtDeviceIntegrationAPI.GeneralAuthStatus result =
        _extDevIntAPI.associateCardNoWithUserWithUsernamePassword(device.getDeviceId(), device.getTentativeUsername(),
                                                                  password, device.getCardId());
      if (result == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
        logger.debug("Card association successful");
        return transitionCardSelfAssocConfirmation(deviceId);
      }
      else {
        logger.debug("Card association failure");
        return transitionCardSelfAssocFail(deviceId);
      }
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from password to username");
      return transitionCardSelfAssocUsername(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state CARDSELFASSOCPASSWORD");
  }

  /**
   * New PIN confirmation: the entry must equal the tentative PIN from the previous form. The reset
   * goes to the card PIN when a card id is set and to the ID PIN otherwise.
   */
  private SerioCommand handleNewPinConfirm(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinConfirmEvent(event)) {
      String pin = BrotherUI.getNewPinConfirmFromEvent(event);
      if (pin == null) {
        logger.debug("Cancelling and going back from newpin confirm to newpin enter");
        return transitionNewPinEnter(deviceId);
      }
      if (StringUtils.isBlank(pin)) {
        logger.debug("Empty pin value for pin confirmation - try again");
        return transitionNewPinConfirm(deviceId);
      }
      if (!pin.equals(device.getTentativePin())) {
        logger.debug("PINs do not match");
        return transitionNewPinMismatch(deviceId);
      }

      ExtDeviceIntegrationAPI.SetPINResponse spr;
      if (StringUtils.isNotBlank(device.getCardId())) {
        spr = _extDevIntAPI.resetUserCardPin(deviceId, device.getCardId(), pin);
      }
      else {
        spr = _extDevIntAPI.resetUserIDPin(device.getIDNumber(), pin);
      }
      if (spr.isSuccess()) {
        logger.debug("New PIN reset successful");
        return transitionNewPinSuccess(deviceId);
      }
      else {
        logger.debug("New PIN reset failure");
        return transitionNewPinFail(deviceId);
      }
    }
    else if (BrotherUI.isCancelEvent(event)) {
      logger.debug("Cancelling and going back from newpin confirm to newpin enter");
      return transitionNewPinEnter(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NEWPINCONFIRM");
  }

  /**
   * Username form: a null or blank username returns to the start form; otherwise it becomes the
   * session username before the password is asked.
   */
  private SerioCommand handleUsernameEvent(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isUsernameEvent(event)) {
      String username = BrotherUI.getUsernameFromEvent(event);
      if (username == null) {
        return transitionStartForm(deviceId);
      }
      if (StringUtils.isBlank(username)) {
        logger.debug("Empty username value - try again");
        return transitionStartForm(deviceId);
      }
      device.setUsername(username);
      return transitionPassword(deviceId);
    }
    else if (BrotherUI.isCancelEvent(event)) {
      return transitionStartForm(deviceId);
    }

    throw new BrotherException("Unexpected event " + "for state USERNAME");
  }

  /**
   * Card swipe form: a swipe without a card id restarts; otherwise the card is saved, because the
   * PIN and new-PIN forms need it later, and authenticated without a PIN.
   */
  private SerioCommand handleCardSwipe(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionStartForm(deviceId);
    }

    if (BrotherUI.isCardSwipeEvent(event)) {
      String cardId = BrotherUI.getCardIdFromEvent(event);
      if (cardId == null) {
        return transitionStartForm(deviceId);
      }
      device.setCardId(cardId);
      return processCard(deviceId, device, cardId, null);
    }

    throw new BrotherException("Unexpected event " + "for state CARDSWIPE");
  }

  private SerioCommand handleIDNumberEvent(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCancelEvent(event)) {
      return transitionStartForm(deviceId);
    }

    if (BrotherUI.isIDNumberEvent(event)) {
      String idNumber = BrotherUI.getIDNumberFromEvent(event);
      if (idNumber == null) {
        return transitionStartForm(deviceId);
      }
      if (StringUtils.isBlank(idNumber)) {
        logger.debug("Empty id number - try again");
        return transitionIDNumberForm(deviceId);
      }
      device.setIDNumber(idNumber);
      // The card id is cleared so handleNewPinConfirm resets the ID PIN and not the PIN of a card
      // saved by an earlier swipe.
      device.setCardId(null);
      return processIDNumber(deviceId, device, idNumber, null);
    }

    throw new BrotherException("Unexpected event " + "for state IDNUMBER");
  }


  /**
   * Self-association username: the name is stored as the tentative username, leaving the session
   * username untouched, and then the password is asked.
   */
  private SerioCommand handleCardSelfAssocUsername(long deviceId,
                                                   BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isCardSelfAssocUsernameEvent(event)) {
      String username = BrotherUI.getUsernameFromEvent(event);
      if (username == null) {
        return transitionCardSelfAssociation(deviceId);
      }
      if (StringUtils.isBlank(username)) {
        logger.debug("Empty username value for card association - try again");
        return transitionCardSelfAssocUsername(deviceId);
      }
      device.setTentativeUsername(username);
      return transitionCardSelfAssocPassword(deviceId);
    }
    else if (BrotherUI.isCancelEvent(event)) {
      return transitionCardSelfAssociation(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state CARDSELFASSOCUSERNAME");
  }

  /**
   * New PIN entry: a null PIN counts as a failure. ExtDeviceUtils.checkPinValidity decides the
   * rest; a valid PIN is kept as tentative until it is confirmed.
   */
  private SerioCommand handleNewPinEnter(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (BrotherUI.isNewPinEnterEvent(event)) {
      String pin = BrotherUI.getNewPinEnterFromEvent(event);
      if (pin == null) {
        return transitionNewPinFail(deviceId);
      }

      CardPinValidity validity = ExtDeviceUtils.checkPinValidity(pin);
      if (validity.isValid()) {
        device.setTentativePin(pin);
        return transitionNewPinConfirm(deviceId);
      }
      else {
        if (validity == CardPinValidity.TOO_SHORT) {
          return transitionNewPinFailShort(deviceId);
        }
        else {
          return transitionNewPinFail(deviceId);
        }
      }
    }
    else if (BrotherUI.isCancelEvent(event)) {
      return transitionNewPin(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state NEWPINENTER");
  }

  /**
   * Post-session logs are charged to the session user and account still set, and the flag is
   * stored so the next login skips its pre-session request.
   */
  private SerioCommand handleGetPostLogsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (event instanceof EventLastUserLog) {
      logger.debug("Processing user post log with event: " + event);
      createPastPrintEvents(deviceId, device, (EventLastUserLog) event, false);
      setReceivedLogs(deviceId, true);
      return transitionNew(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state GetPostLogs");
  }

  /**
   * Pre-session logs are charged to the previous session's user and account, and then the lock is
   * activated.
   */
  private SerioCommand handleGetPreLogsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (event instanceof EventLastUserLog) {
      logger.debug("Processing user pre log with event: " + event);
      createPastPrintEvents(deviceId, device, (EventLastUserLog) event, true);

      return transitionDeviceFuncs(deviceId);
    }
    throw new BrotherException("Unexpected event " + "for state GetPreLogs");
  }

  /**
   * A failed page-limit update is only logged; the login completes either way.
   */
  private SerioCommand handlePageLimit(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
    if (event instanceof DbUpdateDone) {
      DbUpdateDone update = (DbUpdateDone) event;
      if (update.getErrorCode() != 1) {
        logger.error("Failed to set page limits for user" + device.getUsername());
      }
      return completeLogin(deviceId, device, event);
    }
    throw new BrotherException("Unexepected event" + " for state PageLimit");
  }

  /**
   * Turns a device log into past print events. Pre-session logs are charged to the previous
   * session's user and account, and post-session logs to the current ones. Entries with a
   * non-positive page count or a result other than 1 or 20 are skipped. Invoicing follows the
   * shared account when there is one and is true otherwise.
   */
  private void createPastPrintEvents(long deviceId,
                                     BrotherDevice device,
                                     EventLastUserLog lastUserLog,
                                     boolean isPreLogs) {
    if (lastUserLog.getJobLogs() == null) {
      logger.debug("User didn't do anything in session at copier so no logs to process");
      return;
    }

    Long sharedAcctId = device.getSelectedSharedAccountId();
    String userForLog = device.getUsername();
    Printer printer = getPrinterManager().getPrinterById(deviceId);
    String serverName = printer.getServerName();
    String printerName = printer.getPrinterName();
    boolean isInvoiced = true;
    Date logTime = lastUserLog.getLogoutTime();
    String logUser = lastUserLog.getUserId();
    // For pre-session logs, the account comes from the previous account that login() read from
    // device config.
    if (isPreLogs) {
      sharedAcctId = device.getPreviousSharedAccountId();
      // check the log's user against the user saved for the previous session
      String lastUserName = device.getPreviousUsername();
      // Example: a saved name "abcdef" and a log user "abc" match, so the full saved name is used;
      // a log user "xyz" logs a warning and the log's own name is used.
      if (lastUserName.startsWith(logUser)) {
        userForLog = lastUserName;
      }
      else {
        logger.warn("Detected mismatch between log's username: " + logUser +
                      " and what we saved for the last log-in session: " + lastUserName);
        userForLog = logUser;
      }
    }

    if (sharedAcctId != null) {
      // use the account's invoice setting
      isInvoiced = getExtDeviceIntegrationAPI().isSharedAccountInvoiced(null, sharedAcctId);
      logger.debug("Using account settings to set invoice to " + isInvoiced);
    }

    for (JobLog jobLog : lastUserLog.getJobLogs()) {
      if (jobLog.getTotalPages() <= 0) {
        logger.debug("Ignoring non-positive pages, log entry: " + jobLog);
        continue;
      }

      // only result codes 1 and 20 are accepted
      final int resultCode = jobLog.getResult();
      if (resultCode != 1 && resultCode != 20) {
        logger.debug("Ignoring error'ed (" + resultCode + ") log entry: " + jobLog);
        continue;
      }

      createPastPrintEventFromJobLog(deviceId, jobLog, serverName, printerName,
                                     sharedAcctId, isInvoiced, logTime, userForLog);
    }
  }

  /**
   * Reads the last stored account id; "null", a missing value or any non-numeric text gives null,
   * meaning personal, and "42" gives 42.
   */
  private Long getConfSharedAccountId(long deviceId) {
    final Long sharedAcctId;
    try {
      final String acctIdStr =
        getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.last-account-id");
      sharedAcctId = Long.parseLong(acctIdStr);
    }
    catch (NumberFormatException e) {
      return null;
    }
    return sharedAcctId;
  }


  /**
   * COPY and PRINT events are tracked only with COPIER, FAX only with FAX, and SCAN only with
   * SCANNER; any other type is always tracked. Example: a COPY event on a device without COPIER
   * returns false.
   */
  private boolean trackingEventType(PastPrintEvent pastPrintEvent,
                                    long deviceId) {
    /**
     * For MFPs tracking might be turned off for copies, fax, and scan.
     */
    Set<ExtDeviceFunction> functions = _extDevIntAPI.getDeviceFunctions(deviceId);
    PrintJobType type = pastPrintEvent.getJobType();
    if (!((type == PrintJobType.COPY || type == PrintJobType.PRINT) && !functions.contains(ExtDeviceFunction.COPIER))) {
      if (type == PrintJobType.FAX && !functions.contains(ExtDeviceFunction.FAX)) {
        logger.debug("Ignore fax job - device not configured to track faxes");
        return false;
      }
      else {
        if (type == PrintJobType.SCAN && !functions.contains(ExtDeviceFunction.SCANNER)) {
          logger.debug("Ignore scan job - device not configured to track scans");
          return false;
        }
      }
      return true;
    }
    logger.debug("Ignore copy job - device not configured to track copies");
    return false;
  }


  /**
   * Builds one event from a log entry: the entry fills in the job data, an untracked type is
   * dropped, and then time, user, printer, invoice flag and account are set. A processing error is
   * logged for that entry alone, so the remaining entries are still processed.
   */
  private void createPastPrintEventFromJobLog(long deviceId,
                                              JobLog jobLog,
                                              String serverName,
                                              String printerName,
                                              Long sharedAcctId,
                                              boolean isInvoiced,
                                              Date logTime,
                                              String logUser) {
    PastPrintEvent pastPrintEvent = new PastPrintEvent();
    jobLog.updatePastPrintEvent(pastPrintEvent);
    if (!trackingEventType(pastPrintEvent, deviceId)) {
      return;
    }
    pastPrintEvent.setEventTimeWithCorrection(logTime);
    pastPrintEvent.setAssociatedUser(logUser);
    pastPrintEvent.setServerName(serverName);
    pastPrintEvent.setPrinterName(printerName);
    pastPrintEvent.setInvoice(isInvoiced);
    pastPrintEvent.setOverrideSharedAccountId(sharedAcctId);

    try {
      getPrintEventManager().processPastPrintEvent(pastPrintEvent);
    }
    catch (Exception e) {
      logger.error("Error processing past Brother print event: " + pastPrintEvent + ". " + e.getMessage(), e);
    }
  }

  /**
   * Registers the device with the server if necessary to get a device id for it.
   *
   * @param deviceName
   *         unique name for a device
   * @param deviceIP
   *         ip address of the device
   *
   * @return device id for the device
   *
   * @throws BrotherException
   *         indicates device registration failure
   */
  public Long registerDevice(String deviceName, String deviceIP) throws BrotherException {
    ThreadDetails.setValue("RPC_REMOTE_ADDRESS", deviceIP);

    RegisterDeviceResponse rdr = _extDevIntAPI.registerDevice(deviceName, "BROTHER", "COPIER");
    // The thrown message joins a generic registration failure text with a specific one for
    // NOT_LICENSED or DUPLICATE_NAME; other codes add an empty string.
    if (!rdr.isSuccess()) {
      String errorMsg = "Failed to register device: " + deviceName + " Error: " + rdr.getErrorMessage();
      logger.error(errorMsg);

      String code = rdr.getErrorCode();
      String msg = BrotherUI.getMessage("RegisterDeviceFailure", DevScreenType.BASELINE, deviceName);
      String specMsg = "";
      if (code.equals("NOT_LICENSED")) {
        specMsg = BrotherUI.getMessage("RegisterDeviceFailure.NotLicensed", DevScreenType.BASELINE);
      }
      else {
        if (code.equals("DUPLICATE_NAME")) {
          specMsg = BrotherUI.getMessage("RegisterDeviceFailure.DuplicateName", DevScreenType.BASELINE);
        }
      }

      throw new BrotherException(msg + " " + specMsg);
    }
    long deviceId = rdr.getDeviceId();
    // A session object is created only the first time an id is seen; re-registering a known device
    // keeps its state and does not write its address again.
    BrotherDevice device = _devices.get(deviceId);
    if (device == null) {
      device = new BrotherDevice(deviceId);
      _devices.put(deviceId, device);
      updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
      setDeviceIp(deviceIP, deviceName);
    }
    return deviceId;
  }

  public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
    return _extDevIntAPI;
  }

  public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDevIntAPI) {
    _extDevIntAPI = extDevIntAPI;
  }

  public PrintEventManager getPrintEventManager() {
    return _printEventManager;
  }

  public PrinterManager getPrinterManager() {
    return _printerManager;
  }

  public void setPrintEventManager(PrintEventManager printEventManager) {
    _printEventManager = printEventManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  public void setTransactionHelper(TransactionHelper transactionHelper) {
    _transactionHelper = transactionHelper;
  }

  /**
   * Probes reachability with a TCP connect to port 80, timing out after 10 seconds. isOnline is
   * the caller's previous view: a reachable device that was offline is reset to awaiting login,
   * every reachable probe refreshes the activity time, and an unreachable one is marked offline.
   * Returns the new online flag; a blank address returns false without changing the status.
   */
  public boolean checkDeviceStatus(long deviceId,
                                   String deviceIP,
                                   boolean isOnline) {
    final int CONNECT_TIMEOUT = 10000;
    final int DEVICE_TCP_PORT = 80;
    if (StringUtils.isBlank(deviceIP)) {
      logger.debug("Device ip not set for device");
      return false;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Checking status of device: " + deviceId);
    }
    boolean successful = false;
    try {
      InetSocketAddress endpoint = new InetSocketAddress(deviceIP, DEVICE_TCP_PORT);
      Socket socket = new Socket();
      socket.connect(endpoint, CONNECT_TIMEOUT);

      socket.close();
      successful = true;
    }
    catch (Exception e) {
      //ignore as device is not available
      successful = false;
    }

    if (successful) {
      // device was offline and is reachable again - reset to awaiting login
      if (!isOnline) {
        updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
      }
      getExtDeviceIntegrationAPI().updateDeviceStatusActivityTime(deviceId);
      isOnline = true;
    }
    else {
      updateDeviceStatus(deviceId, BrotherStatus.OFFLINE);
      isOnline = false;
    }

    if (logger.isDebugEnabled()) {
      String status = isOnline ? "Online" : "Offline";
      logger.debug("Status of device at IP: " + deviceIP + " is " + status);
    }

    return isOnline;
  }

  /**
   * Statuses reported through the integration API; only LOGGED_IN marks the device as in use.
   */
  public enum BrotherStatus {
    LOGGED_IN, AWAIT_LOGIN, OFFLINE
  }

  /**
   * Turns a status into an in-use flag and a localized message. Only the logged-in message
   * includes the username, which is "unknown" when no session exists.
   */
  private void updateDeviceStatus(long deviceId, BrotherStatus status) {
    final String key;
    final String msg;
    BrotherDevice device = _devices.get(deviceId);
    String userName = "unknown";
    if (device != null) {
      userName = device.getUsername();
    }
    boolean inUse = false;

    switch (status) {
      case LOGGED_IN:
        inUse = true;
        key = "BrotherManagerImpl.status-user-has-logged-in";
        msg = Messages.getString(getClass(), key, new String[]{userName});
        break;
      case AWAIT_LOGIN:
        inUse = false;
        key = "BrotherManagerImpl.status-awaiting-login";
        msg = Messages.getString(getClass(), key, new String[]{});
        break;
      case OFFLINE:
        inUse = false;
        key = "BrotherManagerImpl.status-offline";
        msg = Messages.getString(getClass(), key, new String[]{});
        break;
      default:
        key = "BrotherManagerImpl.status-awaiting-login";
        msg = Messages.getString(getClass(), key, new String[]{});
        break;
    }
    getExtDeviceIntegrationAPI().updateDeviceStatus(deviceId, inUse, msg);
  }
}

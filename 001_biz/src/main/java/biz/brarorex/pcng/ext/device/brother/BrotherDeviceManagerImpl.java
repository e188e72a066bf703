/*
 * Runs a login session on each networked multifunction device as a state machine. processEvent
 * resolves or registers the device id and dispatches on the BrotherDevice's current State to a
 * handle method. That method reads the event and calls a transition method, which sets the next
 * State and builds the SerioCommand sent back. A session runs from a launch request through a
 * database read, authentication, optional job release, account selection, collection of earlier
 * usage logs, unlocking device functions and a page limit. A logout launch request locks the
 * device again and books that session's logs as past print events. Device config keys such as
 * last-user, last-account-id and received-logs carry data from one session to the next.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.service.TransactionHelper;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Serio events from Brother devices as a per-device state machine.
 */
public class BrotherDeviceManagerImpl implements BrotherDeviceManager {

    private static final Logger logger =
            LoggerFactory.getLogger(BrotherDeviceManagerImpl.class);
    /**
     * Gateway for authentication, accounts, credit, costs, held jobs and per-device config
     * strings. Handlers depend on it being injected through setExtDeviceIntegrationAPI before the
     * first event arrives.
     */
    private ExtDeviceIntegrationAPI _extDevIntAPI;

    /**
     * Live session objects keyed by the device id returned from registration. Entries are added
     * only in registerDevice and none are removed in this class, so a deviceid that was never
     * registered here yields null from getDevice. The synchronized wrapper guards single map
     * calls, not changes to the BrotherDevice objects themselves.
     */
    private final Map<Long, BrotherDevice> _devices =
            Collections.synchronizedMap(new HashMap<Long, BrotherDevice>());

    private PrintEventManager _printEventManager;
    private PrinterManager _printerManager;
    /**
     * Used only by setDeviceIp, to run the printer attribute update in a transaction.
     */
    private TransactionHelper _transactionHelper;

    private BrotherDevice getDevice(Long deviceId) {
        return _devices.get(deviceId);
    }

    /**
     * Identifies the device, lets a launch request preempt the state switch, then dispatches on
     * the stored State. An event with a name param registers the device through registerDevice,
     * which also returns an already known id. Otherwise the deviceid param must parse as a long.
     * Handlers both interpret the event and move the device to its next State, so the State read
     * here is the one set when the previous command was built. Any exception, whether a bad
     * deviceid or an event a state does not expect, becomes a fatal-error form instead of
     * propagating.
     */
    @Override
    @SuppressWarnings("checkstyle:methodlength")
    public SerioCommand processEvent(SerioEvent event) {
        try {
            if (event == null) {
                String msg = "Failed to get valid event";
                throw new BrotherException(msg);
            }
            String deviceName = event.getParam("name");
            Long deviceId = null;
            if (deviceName != null) {
                deviceId = registerDevice(deviceName, event.getDeviceIP());
            } else {
                String devIdStr = event.getParam("deviceid");
                if (devIdStr == null) {
                    String msg = "Serio event is missing device or deviceid parameter";
                    throw new BrotherException(msg);
                }
                deviceId = Long.parseLong(devIdStr);
                logger.debug("Using deviceid = {}", deviceId);
            }
            BrotherDevice device = getDevice(deviceId);
            logger.debug("Current state is {}", device.getState());
            // Checked before the switch so that a login or logout launch request is acted on
            // whatever state the device is in. A non-null command ends processing and the state
            // switch is not consulted.
            SerioCommand cmd = handleLaunchReq(deviceId, device, event);
            if (cmd != null) {
                return cmd;
            }
            switch (device.getState()) {
                case WELCOME:
                    cmd = handleWelcomeState(deviceId, device, event);
                    break;
                case READDB:
                    cmd = handleDBReadDone(deviceId, device, event);
                    break;
                case AUTORELEASEMESSAGE:
                    cmd = handleAutoReleaseMessage(deviceId, device, event);
                    break;
                case CARDSELFASSOCIATION:
                    cmd = handleCardSelfAssociation(deviceId, device, event);
                    break;
                case CARDSELFASSOCUSERNAME:
                    cmd = handleCardSelfAssocUsername(deviceId, device, event);
                    break;
                case CARDSELFASSOCPASSWORD:
                    cmd = handleCardSelfAssocPassword(deviceId, device, event);
                    break;
                case CARDSELFASSOCCONFIRMATION:
                    cmd = handleCardSelfAssocConfirmation(deviceId, device, event);
                    break;
                case CARDSELFASSOCFAIL:
                    cmd = handleCardSelfAssocFail(deviceId, device, event);
                    break;
                case NEWPIN:
                    cmd = handleNewPin(deviceId, device, event);
                    break;
                case NEWPINENTER:
                    cmd = handleNewPinEnter(deviceId, device, event);
                    break;
                case NEWPINCONFIRM:
                    cmd = handleNewPinConfirm(deviceId, device, event);
                    break;
                case NEWPINMISMATCH:
                    cmd = handleNewPinMismatch(deviceId, device, event);
                    break;
                case NEWPINFAIL:
                    cmd = handleNewPinFail(deviceId, device, event);
                    break;
                case NEWPINFAILSHORT:
                    cmd = handleNewPinFailShort(deviceId, device, event);
                    break;
                case NEWPINSUCCESS:
                    cmd = handleNewPinSuccess(deviceId, device, event);
                    break;
                case CARDSWIPE:
                    cmd = handleCardSwipe(deviceId, device, event);
                    break;
                case CARDPIN:
                    cmd = handleCardPin(deviceId, device, event);
                    break;
                case IDNUMBERPIN:
                    cmd = handleIDNumberPin(deviceId, device, event);
                    break;
                case USERNAME:
                    cmd = handleUsernameEvent(deviceId, device, event);
                    break;
                case PASSWORD:
                    cmd = handlePasswordState(deviceId, device, event);
                    break;
                case IDNUMBER:
                    cmd = handleIDNumberEvent(deviceId, device, event);
                    break;
                case PASSWORDAUTHFAIL:
                    cmd = handlePasswordAuthfailState(deviceId, device, event);
                    break;
                case CARDAUTHFAIL:
                    cmd = handleCardAuthfailState(deviceId, device, event);
                    break;
                case IDNUMBERAUTHFAIL:
                    cmd = handleIDNumberAuthFail(deviceId, device, event);
                    break;
                case EXPRESSRELEASEFAIL:
                    cmd = handleExpressReleasefailState(deviceId, device, event);
                    break;
                case DOCRELEASEFAIL:
                    cmd = handleDocReleasefailState(deviceId, device, event);
                    break;
                case SELECTACTION:
                    cmd = handleSelectActionState(deviceId, device, event);
                    break;
                case SELECTACCOUNT:
                    cmd = handleSelectAccountState(deviceId, device, event);
                    break;
                case EXPRESSRELEASE:
                    cmd = handleExpressReleaseState(deviceId, device, event);
                    break;
                case DEVICEFUNCS:
                    cmd = handleDeviceFuncsState(deviceId, device, event);
                    break;
                case LOCKFAIL:
                    cmd = handleLockfailState(deviceId, device, event);
                    break;
                case USERDISABLED:
                    cmd = handleUserDisabled(deviceId, device, event);
                    break;
                case ACCESSDENIED:
                    cmd = handleAccessDenied(deviceId, device, event);
                    break;
                case LOGOUT:
                    cmd = handleLogoutState(deviceId, device, event);
                    break;
                case MANAGEJOBS:
                    cmd = handleManageJobsState(deviceId, device, event);
                    break;
                case MANAGEDOC:
                    cmd = handleManageDocState(deviceId, device, event);
                    break;
                case NOJOBS:
                    cmd = handleNoJobsState(deviceId, device, event);
                    break;
                case GETPOSTLOGS:
                    cmd = handleGetPostLogsState(deviceId, device, event);
                    break;
                case GETPRELOGS:
                    cmd = handleGetPreLogsState(deviceId, device, event);
                    break;
                case PAGELIMIT:
                    cmd = handlePageLimit(deviceId, device, event);
                    break;
                case SEARCHACCOUNTS:
                    cmd = handleSearchAccounts(deviceId, device, event);
                    break;
                case NOACCOUNTS:
                    cmd = handleNoAccounts(deviceId, device, event);
                    break;
                case SELECTACCOUNTBYPIN:
                    cmd = handleSelectAccountByPin(deviceId, device, event);
                    break;
                case NOACCOUNTFORPIN:
                    cmd = handleNoAccountForPin(deviceId, device, event);
                    break;
                case ACCOUNTSBYPINLIST:
                    cmd = handleAccountsByPinList(deviceId, device, event);
                    break;
                case ACCOUNTSBYPERSONALPIN:
                    cmd = handleAccountsByPersonalPin(deviceId, device, event);
                    break;
                case ACCOUNTRESULTS:
                    cmd = handleAccountResults(deviceId, device, event);
                    break;
                case EXPRESSRELEASESUCCESS:
                    cmd = handleExpressReleaseSuccess(deviceId, device, event);
                    break;
                case JOBDETAILS:
                    cmd = handleJobDetails(deviceId, device, event);
                    break;
                // Only launch requests are accepted in states with no case here, such as NEW and
                // ONDEVICE, set by transitionNew and transitionOnDevice. Any other event in those
                // states reaches this default and turns into the fatal-error form.
                default:
                    String msg = "Internal error with invalid state: " + device.getState();
                    throw new BrotherException(msg);
            }
            return cmd;
        } catch (Exception e) {
            // The State is not reset here, so the next event is dispatched on whatever State was
            // last set before the exception. The exception message is shown on the device and the
            // stack trace is logged.
            SerioCommand command = BrotherUI.createFatalErrorForm(e.getMessage(), null, 60);
            logger.error("Fatal error: {}", e.getMessage(), e);
            return command;
        }
    }

    /**
     * Stores the device address as the ext-device.hostname attribute of the printer record found
     * by the device name, inside a transaction. A null IP leaves the attribute untouched.
     * registerDevice calls this only when the device id is new to the session map, so later
     * address changes are not written from here.
     */
    private void setDeviceIp(final String deviceIP, final String deviceName) {
        if (deviceIP == null) {
            logger.debug("Can not set device ip as it is null");
            return;
        }
        logger.debug("Set device ip: {} for device: {}", deviceIP, deviceName);
        _transactionHelper.runInTransaction(new Runnable() {
            public void run() {
                Printer p = getPrinterManager().findDevice(deviceName);
                p.getAttributes().setString("ext-device.hostname", deviceIP);
            }
        });
    }

    /**
     * Resets the session and picks the first screen. logout runs first, so the status returns to
     * AWAIT_LOGIN and the session fields are cleared even when auto-login then logs straight back
     * in. Auto-login takes precedence over every manual method. Otherwise a single enabled method
     * skips the welcome menu: card only goes to CARDSWIPE, username only to USERNAME and ID only
     * to IDNUMBER. Two or more methods, or none at all, show the welcome form.
     */
    private SerioCommand transitionStartForm(long deviceId) throws BrotherException {
        BrotherDevice device = _devices.get(deviceId);
        AuthenticationOptions authOptions =
                _extDevIntAPI.getAuthenticationOptions(deviceId);
        boolean card = authOptions.isAllowLoginByCard();
        boolean user = authOptions.isAllowLoginByUsernamePassword();
        boolean id = authOptions.isAllowLoginById();
        logout(deviceId, device);
        if (authOptions.isEnableAutoLogin()) {
            UserPasswordAuthResponse resp = _extDevIntAPI.authenticateAsAutoLogin(deviceId);
            // An auto-login response whose status is outside GeneralAuthStatus, or any status
            // other than SUCCESS, is fatal; there is no fallback to a manual login screen.
            if (resp.getStatus() instanceof GeneralAuthStatus) {
                if (resp.getStatus() == GeneralAuthStatus.SUCCESS) {
                    login(deviceId, device, resp);
                    return transitionActionForm(deviceId);
                }
                throw new BrotherException("Auto login failure: " + resp.getError());
            }
            throw new BrotherException("Auto-login failure due to internal error 2");
        }
        if (card && !user && !id) {
            return transitionCardSwipe(deviceId);
        }
        if (!card && user && !id) {
            return transitionUsername(deviceId);
        }
        if (!card && !user && id) {
            return transitionIDNumberForm(deviceId);
        }
        return transitionWelcomeForm(deviceId);
    }

    /**
     * Records a successful authentication. The previous session's username and shared account are
     * read from device config before last-user is overwritten, because pre-logs collected later in
     * this session belong to that previous session. Swapping these steps would book the old usage
     * to the new user. The auto-released job count from the response drives the auto-release
     * notice in transitionActionForm.
     */
    private void login(long deviceId, BrotherDevice device, AuthResponse resp) {
        logger.debug("Successfully authenticated user: {}", resp.getUserName());
        device.setPreviousUsername(
                getExtDeviceIntegrationAPI().getDeviceConfig(deviceId,
                        "ext-device.brother.last-user"));
        device.setPreviousSharedAccountId(getConfSharedAccountId(deviceId));
        device.setUsername(resp.getUserName());
        getExtDeviceIntegrationAPI().setDeviceConfig(deviceId,
                "ext-device.brother.last-user",
                resp.getUserName());
        device.setNumberAutoReleasedJobs(resp.getAutoReleasedJobs());
        updateDeviceStatus(deviceId, BrotherStatus.LOGGED_IN);
    }

    /**
     * Marks the device as awaiting login and clears the BrotherDevice session through its own
     * logout method.
     */
    private void logout(long deviceId, BrotherDevice device) {
        updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
        device.logout();
    }

    /**
     * Each transition method sets the next State on the session and returns the form for it. The
     * screen type and the timeout read from config travel with every form, and the handler for the
     * new State interprets the device's reply.
     */
    private SerioCommand transitionCardSelfAssocUsername(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDSELFASSOCUSERNAME);
        return BrotherUI.createCardSelfAssocUsernameForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPinEnter(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPINENTER);
        return BrotherUI.createNewPinEnterForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionCardSelfAssocConfirmation(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDSELFASSOCCONFIRMATION);
        return BrotherUI.createCardSelfAssocConfirmationForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPinSuccess(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPINSUCCESS);
        return BrotherUI.createNewPinSuccessForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionPassword(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.PASSWORD);
        return BrotherUI.createPasswordForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionUsername(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.USERNAME);
        return BrotherUI.createUsernameForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionSelectAccountByPin(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.SELECTACCOUNTBYPIN);
        return BrotherUI.createSelectAccountByPinForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Masking of the typed ID comes from the authentication options. The numeric keypad choice
     * comes from the use-numeric-input-for-id device config.
     */
    private SerioCommand transitionIDNumberForm(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        AuthenticationOptions authOptions =
                _extDevIntAPI.getAuthenticationOptions(deviceId);
        device.setState(BrotherDevice.State.IDNUMBER);
        return BrotherUI.createIDNumberForm(deviceId, authOptions.isMaskIdNumber(),
                device.getScreenType(), getScreenTimeoutSecs(deviceId), getUseNumericInputForIDConfig(deviceId));
    }

    private SerioCommand transitionCardSwipe(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDSWIPE);
        return BrotherUI.createCardSwipeForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionCardSelfAssocPassword(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDSELFASSOCPASSWORD);
        return BrotherUI.createCardSelfAssocPasswordForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPinConfirm(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPINCONFIRM);
        return BrotherUI.createNewPinConfirmForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionPasswordAuthFail(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.PASSWORDAUTHFAIL);
        return BrotherUI.createPasswordAuthFailForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionCardAuthFail(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDAUTHFAIL);
        return BrotherUI.createCardAuthFailForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNoAccounts(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NOACCOUNTS);
        return BrotherUI.createNoAccountsForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNoAccountForPin(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NOACCOUNTFORPIN);
        return BrotherUI.createNoAccountForPinForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Whether ID login also requires a PIN is passed to the failure form, so the form can match
     * the login method in force.
     */
    private SerioCommand transitionIDNumberAuthFail(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.IDNUMBERAUTHFAIL);
        AuthenticationOptions authOptions = _extDevIntAPI.getAuthenticationOptions(deviceId);
        boolean requirePin = authOptions.isPinRequiredForId();
        return BrotherUI.createIDNumberAuthFailForm(deviceId, device.getScreenType(), requirePin, getScreenTimeoutSecs(deviceId));
    }

    /**
     * Express release and single-document release failures share one form builder but use
     * different States. handleExpressReleasefailState therefore returns to the action form, and
     * handleDocReleasefailState returns to the job list.
     */
    private SerioCommand transitionExpressReleaseFail(long deviceId, String message) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.EXPRESSRELEASEFAIL);
        return BrotherUI.createReleaseFailForm(deviceId, message, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionExpressReleaseSuccess(long deviceId, int numReleased) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.EXPRESSRELEASESUCCESS);
        return BrotherUI.createExpressReleaseSuccessForm(deviceId, numReleased, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionJobDetails(long deviceId, HeldPrintJob job) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.JOBDETAILS);
        return BrotherUI.createJobDetailsForm(deviceId, job, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionDocReleaseFail(long deviceId, String message) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.DOCRELEASEFAIL);
        return BrotherUI.createReleaseFailForm(deviceId, message, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Chooses the first screen after authentication. With print release enabled, a user configured
     * for release-all-on-login who had jobs auto-released sees the count first. For example, 3
     * released jobs give the auto-release form, and its acknowledgment continues to account
     * selection. Otherwise the action menu is shown with the number of jobs still held. Without
     * print release the menu is skipped and account selection begins at once.
     */
    private SerioCommand transitionActionForm(long deviceId) throws BrotherException {
        BrotherDevice device = _devices.get(deviceId);
        if (_extDevIntAPI.isPrintReleaseEnabled(deviceId)) {
            if (_extDevIntAPI.isReleaseAllOnLoginEnabled(deviceId, _devices.get(deviceId).getUsername())) {
                int numReleasedJobs = device.getNumberAutoReleasedJobs();
                if (numReleasedJobs > 0) {
                    return transitionAutoReleaseMessage(deviceId, numReleasedJobs);
                }
            }
            device.setState(BrotherDevice.State.SELECTACTION);
            List<HeldPrintJob> jobs = getHeldJobs(deviceId);
            return BrotherUI.createActionForm(deviceId, jobs.size(), device.getScreenType(), getScreenTimeoutSecs(deviceId));
        }
        return processSharedAccountsCreateCommand(deviceId);
    }

    private SerioCommand transitionAutoReleaseMessage(long deviceId, int numReleasedJobs) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.AUTORELEASEMESSAGE);
        return BrotherUI.createAutoReleaseForm(deviceId, numReleasedJobs, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Returns null when the welcome-text config is blank or equals DEFAULT in any case; otherwise
     * it returns the configured text unchanged.
     */
    private String getWelcomeText(long deviceId) {
        String s = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.welcome-text");
        if (StringUtils.isBlank(s) || s.equalsIgnoreCase("DEFAULT")) {
            return null;
        }
        return s;
    }

    /**
     * Returns null when the config is blank, DEFAULT in any case, or not a plain integer. For
     * example, "30" gives 30 and "30s" gives null, and the null is passed on to the form builders.
     * The value is read again for every form, so a config change takes effect on the next screen
     * shown.
     */
    private Integer getScreenTimeoutSecs(long deviceId) {
        String s = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.brother.screen-timeout-secs");
        if (StringUtils.isBlank(s) || s.equalsIgnoreCase("DEFAULT")) {
            return null;
        }

        int timeout;
        try {
            timeout = Integer.parseInt(s);
        } catch (Exception e) {
            logger.debug("Invalid screen timeout");
            return null;
        }
        return timeout;
    }

    /**
     * True only for Y or y; blank, DEFAULT and any other value give false.
     */
    private boolean getUseNumericInputForIDConfig(long deviceId) {
        String s = getExtDeviceIntegrationAPI()
                .getDeviceConfig(deviceId, "ext-device.brother.use-numeric-input-for-id");
        return !StringUtils.isBlank(s)
                && !s.equalsIgnoreCase("DEFAULT")
                && ("Y".equalsIgnoreCase(s));
    }

    private SerioCommand transitionWelcomeForm(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        AuthenticationOptions authOptions = _extDevIntAPI.getAuthenticationOptions(deviceId);
        device.setState(BrotherDevice.State.WELCOME);
        return BrotherUI.createWelcomeForm(deviceId, authOptions, getWelcomeText(deviceId), device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionCardSelfAssociation(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDSELFASSOCIATION);
        return BrotherUI.createCardSelfAssociationForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPin(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPIN);
        return BrotherUI.createNewPinForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionSearchAccounts(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.SEARCHACCOUNTS);
        return BrotherUI.createSearchAccounts(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionCardPin(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDPIN);
        return BrotherUI.createCardPinForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionIDNumberPin(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.IDNUMBERPIN);
        return BrotherUI.createIDNumberPinForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionSelectAccountByList(long deviceId,
            boolean isChargePersonal,
            boolean searchOn,
            List<SharedAccount> accounts) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.SELECTACCOUNT);
        return BrotherUI.createSelectAccountForm(deviceId,
                isChargePersonal,
                searchOn,
                accounts,
                device.getScreenType(),
                getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionAccountResults(long deviceId,
            List<SharedAccount> accounts) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.ACCOUNTRESULTS);
        return BrotherUI.createAccountResultsForm(deviceId,
                accounts,
                device.getScreenType(),
                getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionSelectAccountsByPinList(long deviceId,
            boolean isPersonal) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.ACCOUNTSBYPINLIST);
        return BrotherUI.createSelectAccountsByPinListForm(deviceId,
                isPersonal,
                device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionSelectAccountsByPersonalPin(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.ACCOUNTSBYPERSONALPIN);
        return BrotherUI.createSelectAccountsByPersonalPinForm(deviceId,
                device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionExpressRelease(long deviceId, List<HeldPrintJob> jobs) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.EXPRESSRELEASE);
        return BrotherUI.createExpressReleaseForm(deviceId, jobs, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Decides whether scanning is unlocked by pricing one ScanJobDetails, built with an empty name
     * and 1, for the session user and the selected account. A negative available credit is read as
     * unlimited and allows scanning without pricing. The 0.0001 tolerance lets a credit that falls
     * short of the cost by less than that amount still pass. For example, credit 0.10 against cost
     * 0.10 passes, and credit 0.05 against cost 0.10 fails.
     */
    private boolean checkIfUserHasCreditToScan(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        String userName = device.getUsername();
        Long sharedAccountId = device.getSelectedSharedAccountId();
        double availableCredit = getExtDeviceIntegrationAPI().getAvailableCredit(deviceId, userName, sharedAccountId);
        if (availableCredit < 0.0D) {
            logger.debug("Unlimited credit, allow scan access.");
            return true;
        }
        ScanJobDetails scanJob = new ScanJobDetails("", 1);
        List<JobDetails> jobList = new ArrayList<JobDetails>();
        jobList.add(scanJob);
        double cost = getExtDeviceIntegrationAPI().calculateJobCost(deviceId,
                userName,
                sharedAccountId,
                jobList);
        if (availableCredit + 0.0001 >= cost) {
            return true;
        }
        logger.debug("Not enough available credit for scanning, disallow scanning. " + "Credit: {}, cost: {}", availableCredit, cost);

        return false;
    }

    /**
     * Enters DEVICEFUNCS and sends the activate-lock command with the user's permissions. Colour
     * copying is decided by the API. Scanning is allowed when scanner tracking is off or the user
     * can afford a scan. Web apps are allowed when allow-webapp-access starts with an uppercase Y,
     * a case-sensitive check unlike getDeviceConfigBoolean. The device answers with a lock-done
     * event handled by handleDeviceFuncsState.
     */
    private SerioCommand transitionDeviceFuncs(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.DEVICEFUNCS);
        boolean allowColorPrints = getExtDeviceIntegrationAPI().allowColorCopying(deviceId, device.getUsername());
        Set<ExtDeviceFunction> functions = _extDevIntAPI.getDeviceFunctions(deviceId);
        boolean scannerTracking = functions.contains(ExtDeviceFunction.SCANNER);
        boolean allowScan = !scannerTracking || scannerTracking && checkIfUserHasCreditToScan(deviceId);
        boolean allowWebApps = getExtDeviceIntegrationAPI()
                .getDeviceConfig(deviceId, "ext-device.brother.allow-webapp-access").startsWith("Y");
        return BrotherUI.createActivateLockCommand(deviceId, device.getUsername(),
                allowColorPrints, allowScan, allowWebApps);
    }

    private SerioCommand transitionLockFail(long deviceId, int errorCode) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.LOCKFAIL);
        return BrotherUI.createLockFailForm(deviceId, errorCode, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionUserDisabled(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.USERDISABLED);
        return BrotherUI.createUserDisabledForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionAccessDenied(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.ACCESSDENIED);
        return BrotherUI.createAccessDeniedForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Sends the deactivate-lock command; handleLogoutState expects the lock-done event that
     * answers it.
     */
    private SerioCommand transitionLogout(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.LOGOUT);
        return BrotherUI.createDeactivateLockCommand(deviceId);
    }

    private SerioCommand transitionManageJobs(long deviceId, List<HeldPrintJob> jobs) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.MANAGEJOBS);
        return BrotherUI.createManageJobs(deviceId, getHeldJobs(deviceId), device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionManageDoc(long deviceId, String jobEventId, HeldPrintJob job) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.MANAGEDOC);
        return BrotherUI.createManageDoc(deviceId, jobEventId, job, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNoJobs(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NOJOBS);
        return BrotherUI.createNoJobsForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Requests the device's usage logs after logout. handleGetPostLogsState books them against the
     * session that just ended.
     */
    private SerioCommand transitionGetPostLogs(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.GETPOSTLOGS);
        return BrotherUI.createGetLogsCommand(deviceId);
    }

    /**
     * True only when the last post-logout log collection finished. completeLogin clears the flag
     * at each login and handleGetPostLogsState sets it.
     */
    private boolean hasReceivedLogs(long deviceId) {
        String v = getExtDeviceIntegrationAPI()
                .getDeviceConfig(deviceId, "ext-device.brother.received-logs");
        return "Y".equalsIgnoreCase(v);
    }

    private void setReceivedLogs(long deviceId, boolean receivedLogs) {
        getExtDeviceIntegrationAPI().setDeviceConfig(deviceId,
                "ext-device.brother.received-logs",
                receivedLogs ? "Y" : "N");
    }

    /**
     * Before unlocking, asks the device for logs left by the previous session. If that session's
     * post-logout logs were already collected, the device goes straight to DEVICEFUNCS and
     * GETPRELOGS is never entered. Usage from a session whose post-logout collection did not
     * finish is therefore booked at the next login instead.
     */
    private SerioCommand transitionGetPreLogs(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        if (hasReceivedLogs(deviceId)) {
            return transitionDeviceFuncs(deviceId);
        }
        device.setState(BrotherDevice.State.GETPRELOGS);
        return BrotherUI.createGetLogsCommand(deviceId);
    }

    /**
     * Parks the device in NEW with an empty command; only a launch request moves the device on
     * from here.
     */
    private SerioCommand transitionNew(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEW);
        // Don't do anything
        return new SerioCommand();
    }

    private boolean isShowSummaryPage(long deviceId) {
        return getExtDeviceIntegrationAPI().isAccountConfirmationEnabled(deviceId);
    }

    /**
     * Final login step, reached after the device is unlocked and the page limit is set. A summary
     * form with balance and account name is shown only when account confirmation is enabled;
     * otherwise an empty command is returned. Only a launch request is processed in ONDEVICE.
     */
    private SerioCommand transitionOnDevice(long deviceId, String balanceStr, String accountName, boolean isUnrestricted) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.ONDEVICE);
        if (isShowSummaryPage(deviceId)) {
            return BrotherUI.createLoginSummaryForm(deviceId, balanceStr,
                    accountName, isUnrestricted, device.getScreenType(), getScreenTimeoutSecs(deviceId));
        }
        // Don't do anything here
        return new SerioCommand();
    }

    /**
     * A negative maxPages, as for unlimited credit or free pages, disables the page limit instead
     * of setting one; zero is sent as a real limit. The device replies with DbUpdateDone, which
     * handlePageLimit handles.
     */
    private SerioCommand transitionPageLimit(long deviceId, long maxPages) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.PAGELIMIT);
        if (maxPages >= 0L) {
            return BrotherUI.createPageLimitCommand(deviceId, maxPages);
        }
        return BrotherUI.disablePageLimitCommand(deviceId);
    }

    /**
     * Each login begins with this database read. handleDBReadDone takes the model from the reply
     * and then continues the login.
     */
    private SerioCommand transitionReadDb(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.READDB);
        return BrotherUI.createReadDbCommand(deviceId);
    }

    private SerioCommand transitionCardSelfAssocFail(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.CARDSELFASSOCFAIL);
        return BrotherUI.createCardSelfAssocFailForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPinMismatch(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPINMISMATCH);
        return BrotherUI.createNewPinMismatchForm(deviceId,
                device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPinFail(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPINFAIL);
        return BrotherUI.createNewPinFailForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    private SerioCommand transitionNewPinFailShort(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setState(BrotherDevice.State.NEWPINFAILSHORT);
        return BrotherUI.createNewPinFailShortForm(deviceId, device.getScreenType(), getScreenTimeoutSecs(deviceId));
    }

    /**
     * Held jobs for the current session username. The two -1 arguments are passed unchanged to the
     * API, and the result feeds both the action menu count and the choice between the empty and
     * non-empty job screens.
     */
    private List<HeldPrintJob> getHeldJobs(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        return _extDevIntAPI.getHeldPrintJobs(deviceId,
                device.getUsername(), -1, -1);
    }

    /**
     * Authenticates a card id, with a PIN on the second pass, and maps the response to the next
     * screen. General statuses cover success, plain failure, disabled users and denied access.
     * Card-specific statuses ask for self-association of an unknown card, a PIN, or a new PIN.
     * Callers store the card id on the device first, because the PIN, new-PIN and self-association
     * steps read it back from there. Any unlisted status is fatal.
     */
    private SerioCommand processCard(long deviceId, BrotherDevice device, String cardId, String pin) throws BrotherException {
        CardIDAuthResponse resp = _extDevIntAPI.authenticateUserWithCard(deviceId, cardId, pin);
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
                    logger.debug("Card auth failed: {}", resp.getStatus());
                    throw new BrotherException("Card auth failed: " + resp.getStatus());
            }
        }
        if (resp.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
            switch ((CardIDAuthResponse.CardIDAuthStatus) resp.getStatus()) {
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
                    logger.debug("Failed card swipe authentication: {}", resp.getStatus());
                    throw new BrotherException("Card auth failed: " + resp.getStatus());
            }
        }
        logger.debug("Card auth failed because of invalid status 3");
        throw new BrotherException("Card auth failed because of invalid status 3");
    }

    /**
     * Mirrors processCard for ID numbers, except that it has no self-association branch. An
     * unknown-card status, like any other unlisted one, ends in the fatal-error form.
     * handleIDNumberEvent stores the ID number on the device before calling, so the PIN and
     * new-PIN steps can read it back.
     */
    private SerioCommand processIDNumber(long deviceId, BrotherDevice device, String idNumber, String pin) throws BrotherException {
        // The response status is either a GeneralAuthStatus or a CardIDAuthStatus, so the two
        // instanceof checks split the handling. A status of neither type falls through to the
        // final exception.
        CardIDAuthResponse resp = _extDevIntAPI.authenticateUserWithID(deviceId, idNumber, pin);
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
                    logger.debug("ID number auth failed: {}", resp.getStatus());
                    throw new BrotherException("ID number auth failed: " + resp.getStatus());
            }
        }
        if (resp.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
            switch ((CardIDAuthResponse.CardIDAuthStatus) resp.getStatus()) {
                case PIN_REQUIRED:
                    logger.debug("ID number authentication: pin required");
                    return transitionIDNumberPin(deviceId);
                case NEW_PIN_REQUIRED:
                    logger.debug("ID number authentication: new pin");
                    return transitionNewPin(deviceId);
                default:
                    logger.debug("ID number auth failed: {}", resp.getStatus());
                    throw new BrotherException("ID number auth failed: " + resp.getStatus());
            }
        }
        logger.debug("ID number auth failed because of invalid status 3");
        throw new BrotherException("ID number auth failed because of invalid status 3");
    }

    // Any state can be logged out at any time; so we will assume a logout request
    // has ALWAYS precedence.
    private SerioCommand handleLogoutRequest(long deviceId, BrotherDevice device, EventLaunchReq launch) {
        // A launch request naming a different user than the session is only logged; the logout
        // proceeds regardless.
        String launchUser = launch.getUserId();
        if (!device.getUsername().equals(launchUser)) {
            logger.error("Launch request (on logout) user mismatch: {} vs {}",
                    device.getUsername(), launchUser);
        }
        // Just make sure the cardID is cleaned up:
        device.setCardId(null);
        // Only the status changes here. The session username and selected account stay on the
        // device because the post-logout logs are booked against them; handleLogoutState or the
        // next start form clears them.
        updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
        return transitionLogout(deviceId);
    }

    /**
     * A launch request with an empty user id starts a login. Its card value, possibly null, is
     * kept so that handleDBReadDone can authenticate that card without showing any start form.
     */
    private SerioCommand handleLoginRequest(long deviceId, BrotherDevice device, EventLaunchReq launch) {
        String cardId = launch.getCardValue();
        device.setCardId(cardId);
        return transitionReadDb(deviceId);
    }

    /**
     * Any event received in READDB continues the login; only a DbReadDone contributes the model.
     * With a card id stored from the launch request, the card is authenticated at once; otherwise
     * the start form is chosen.
     */
    private SerioCommand handleDBReadDone(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (event instanceof DbReadDone) {
            DbReadDone readDone = (DbReadDone) event;
            // The value under this key is taken as the model description. A value that begins with
            // the fixed prefix checked below is stored with that prefix removed; any other value
            // leaves the stored model unchanged.
            String model = readDone.getValue("1.3.6.1.2.1.25.3.2.1.3.1");
            if (model != null) {
                if (model.startsWith("Brother ")) {
                    String modelOnly = model.substring("Brother ".length());
                    logger.debug("Set device (deviceId {}) model: {}", deviceId, modelOnly);
                    device.setModel(modelOnly);
                } else {
                    logger.debug("Model {} is not starting with Brother", model);
                }
            } else {
                logger.debug("Unable to retrieve device desc for model");
            }
        }
        String cardId = device.getCardId();
        if (cardId != null) {
            return processCard(deviceId, device, cardId, null);
        }
        return transitionStartForm(deviceId);
    }

    /**
     * Returns null for any non-launch event, so processEvent falls through to the state switch. A
     * null or empty user id means login, and any other user id means logout of the current
     * session.
     */
    private SerioCommand handleLaunchReq(long deviceId, BrotherDevice device, SerioEvent event) {
        if (event instanceof EventLaunchReq) {
            EventLaunchReq launch = (EventLaunchReq) event;
            String launchUser = launch.getUserId();
            if (StringUtils.isEmpty(launchUser)) {
                return handleLoginRequest(deviceId, device, launch);
            }
            return handleLogoutRequest(deviceId, device, launch);
        }
        return null;
    }

    /**
     * Post-logout logs are fetched only when the device tracks copying, scanning or faxing;
     * printing alone does not trigger a log request.
     */
    private boolean requireLogs(long deviceId) {
        Set<ExtDeviceFunction> functions =
                getExtDeviceIntegrationAPI().getDeviceFunctions(deviceId);
        return functions.contains(ExtDeviceFunction.COPIER)
                || functions.contains(ExtDeviceFunction.SCANNER)
                || functions.contains(ExtDeviceFunction.FAX);
    }

    /**
     * Expects the lock-done answer to the deactivate-lock command, where an error code other than
     * 1 shows the lock failure form. When logs are needed, the session is kept until
     * handleGetPostLogsState books them. Otherwise the session is cleared here and the device
     * parks in NEW.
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
        throw new BrotherException("Invalid event - expecting lockdone event");
    }

    /**
     * Answer to the activate-lock command. An error code of 1 continues with the page limit; any
     * other code shows the lock failure form with that code.
     */
    private SerioCommand handleDeviceFuncsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (event instanceof EventLockDone) {
            logger.debug("Received the lock done event for activate lock");
            EventLockDone lock = (EventLockDone) event;
            int errorCode = lock.getErrorCode();
            if (errorCode != 1) {
                return transitionLockFail(deviceId, errorCode);
            }
            return setupPageLimits(deviceId, device, event);
        }
        throw new BrotherException("Invalid event - expecting lock done event");
    }

    /**
     * True for any value starting with Y in either case, such as yes or Y. The config value is
     * expected to be non-null.
     */
    private boolean getDeviceConfigBoolean(long deviceId, String key) {
        String v = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, key);
        return v.toUpperCase().startsWith("Y");
    }

    /**
     * Returns -1 for a missing or non-integer value. getMaxNumAccounts and getAccountsSearchAt
     * treat -1 as a signal to use their defaults.
     */
    private int getDeviceConfigInt(long deviceId, String key) {
        String v = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, key);
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            logger.debug("Problem extracting integer for config: {} "
                    + " value: {}", key, v);
            return -1;
        }
    }

    /**
     * Turns available credit into a page count enforced by the device. Negative credit means
     * unlimited, and a reference page cost of zero or less means free; both give -1, which
     * disables the limit. Otherwise the count is credit divided by the cost of one reference page,
     * whose paper size, duplex and grayscale settings come from device config. For example, credit
     * 10.00 at 0.25 a page gives 40 pages.
     */
    private SerioCommand setupPageLimits(long deviceId, BrotherDevice device, SerioEvent event) {
        String userName = device.getUsername();
        Long acctId = device.getSelectedSharedAccountId();
        double availableCredit = _extDevIntAPI.getAvailableCredit(deviceId, userName, acctId);
        logger.debug("Available credit for user={} and acctId={} is {}", new Object[] {
                userName, acctId, Double.valueOf(availableCredit)
        });

        if (availableCredit < 0.0) {
            return transitionPageLimit(deviceId, -1);
        }
        String limitReferencePaperSize = getExtDeviceIntegrationAPI()
                .getDeviceConfig(deviceId, "ext-device.brother.limit-reference.quota.paper-size");

        PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum.findMatchingSize(limitReferencePaperSize);
        boolean limitReferenceDuplex = getDeviceConfigBoolean(deviceId, "ext-device.brother.limit-reference.quota.duplex");
        boolean limitReferenceGrayscale = getDeviceConfigBoolean(deviceId, "ext-device.brother.limit-reference.quota.grayscale");

        double costPerPage = _extDevIntAPI.calculatePageCost(deviceId, userName,
                acctId, limitReferencePaperSizeEnum, limitReferenceGrayscale, limitReferenceDuplex);

        long maxPages;
        if (costPerPage <= 0) {
            logger.debug("Cost per page is free and so disable limit");
            maxPages = -1L;
        } else {
            long MAX_PAGE_LIMIT = Integer.MAX_VALUE;
            // The 1e-06 added to the credit stops a quotient that should be whole from flooring to
            // one less. In double arithmetic 0.3 / 0.1 is 2.9999999999999996, which the cast would
            // turn into 2. With the nudge, 0.300001 / 0.1 gives 3.00001, which casts to 3.
            maxPages = (long) ((availableCredit + 1e-06)
                    / costPerPage);
            // Capped at Integer.MAX_VALUE, so a large credit at a tiny page price still yields a
            // limit within int range.
            maxPages = Math.min(maxPages, MAX_PAGE_LIMIT);
        }
        logger.debug("Calculated cost per reference page: {} page limit: {}", Double.valueOf(costPerPage),
                Long.valueOf(maxPages));
        return transitionPageLimit(deviceId, maxPages);
    }

    /**
     * Clears received-logs, so that if this session's post-logout logs are never collected, the
     * next login fetches them as pre-logs. The account name is passed only when a shared account
     * is selected; otherwise null is passed. The balance is formatted by the API.
     */
    private SerioCommand completeLogin(long deviceId, BrotherDevice device, SerioEvent event) {
        setReceivedLogs(deviceId, false);
        String accountName;

        if (device.getSelectedSharedAccountId() == null) {
            accountName = null;
        } else {
            accountName = device.getSelectedSharedAccountName();
        }

        AvailableCreditAndBalance v = _extDevIntAPI
                .getAvailableCreditAndBalance(deviceId,
                        device.getUsername(), device.getSelectedSharedAccountId());
        String balanceStr = _extDevIntAPI.formatBalance(v.getBalance());
        return transitionOnDevice(deviceId, balanceStr, accountName, v.isUnrestricted());
    }

    /**
     * Maps a release status to screen text. SUCCESS gives an empty string, NO_CREDIT and
     * NO_POTENTIAL_REDIRECT_QUEUES have their own messages, and any other status shows the generic
     * error text, a colon and the status name.
     */
    private String getReleaseFailureMessage(JobReleaseStatus status, DevScreenType screenType) {
        String s;

        switch (status) {
            case SUCCESS:
                s = "";
                break;

            case NO_CREDIT:
                s = BrotherUI.getMessage("Release.NoCredit", screenType);
                break;

            case NO_POTENTIAL_REDIRECT_QUEUES:
                s = BrotherUI.getMessage("Release.NoRedirectQueues", screenType);
                break;

            default:
                s = BrotherUI.getMessage("Error", screenType)
                        + ": "
                        + status.name();
        }
        return s;
    }

    /**
     * Each user-input value is taken as one held job event id, and all selected ids are released
     * in a single call. An empty selection returns to the action form. On success the form reports
     * how many ids were requested, not a count returned by the API.
     */
    private SerioCommand handleExpressReleaseState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionActionForm(deviceId);
        }
        if (!(event instanceof EventUserInput)) {
            throw new BrotherException("Unexpected event for state RELEASE");
        }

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

        logger.debug("Releasing print jobs: {}", eventIds);
        JobReleaseResponse response = _extDevIntAPI.releaseHeldPrintEvents(deviceId,
                device.getUsername(), eventIds);
        if (response.status != JobReleaseStatus.SUCCESS) {
            String errorMsg = getReleaseFailureMessage(response.status, device.getScreenType());
            return transitionExpressReleaseFail(deviceId, errorMsg);
        }

        return transitionExpressReleaseSuccess(deviceId, eventIds.size());
    }

    /**
     * Fetches enough accounts to decide both the list and the search threshold, taking the larger
     * of the list cap and search-at. For example, a cap of 10 with search-at 25 fetches 25, so 25
     * or more accounts can turn search on while only 10 are listed.
     */
    private List<SharedAccount> getAccounts(long deviceId) {
        BrotherDevice device = _devices.get(deviceId);
        int maxRetrieve = Math.max(getMaxNumAccounts(deviceId),
                getAccountsSearchAt(deviceId));
        return _extDevIntAPI.getUserSharedAccounts(deviceId,
                device.getUsername(), false, 0, maxRetrieve);
    }

    // Returns the passed in accounts if they don't exceed the configured maximum,
    // otherwise a sublist capped to that maximum.
    private List<SharedAccount> getCappedAccounts(long deviceId,
            List<SharedAccount> accounts) {
        // subList returns a view of the given list holding its first getMaxNumAccounts entries.
        // For example, 30 accounts with a cap of 20 keep entries 0 to 19.
        if (accounts.size() > getMaxNumAccounts(deviceId)) {
            return accounts.subList(0, getMaxNumAccounts(deviceId));
        }
        return accounts;
    }

    /**
     * Uses the given accounts when not null and fetches them otherwise. Search is offered once the
     * uncapped count reaches accounts-search-at, and only the capped list is displayed.
     */
    private SerioCommand transitionSelectAccountByListAll(long deviceId,
            boolean isPersonal,
            List<SharedAccount> givenAccounts) {
        List<SharedAccount> accounts;
        if (givenAccounts == null) {
            accounts = getAccounts(deviceId);
        } else {
            accounts = givenAccounts;
        }
        boolean showSearch = accounts.size() >= getAccountsSearchAt(deviceId);
        return transitionSelectAccountByList(deviceId, isPersonal, showSearch,
                getCappedAccounts(deviceId, accounts));
    }

    /**
     * Chooses how the session's charge account is picked. An auto-charged shared account is used
     * at once. If list selection is allowed, an empty list means no shared account, a code option
     * adds a pin-or-list menu, and otherwise the list is shown. If only personal is allowed, a
     * code option gives a pin-or-personal menu and otherwise personal is used. A code alone goes
     * straight to code entry, and no option at all is an error. Every path that settles an account
     * continues to pre-log collection.
     */
    private SerioCommand processSharedAccountsCreateCommand(long deviceId) throws BrotherException {
        BrotherDevice device = _devices.get(deviceId);

        _extDevIntAPI.getUserAccountSelectionOptions(device.getUsername(), deviceId);

        AccountSelectionOptions accountSelectionOptions =
                _extDevIntAPI.getUserAccountSelectionOptions(device.getUsername(), deviceId);

        SharedAccount autoChargedSharedAccount = accountSelectionOptions.getAutoChargedSharedAccount();
        if (autoChargedSharedAccount != null) {
            // The auto-charged account id is persisted and its full name kept for the login
            // summary, skipping every selection screen.
            setSelectedSharedAccountId(deviceId, accountSelectionOptions.getAutoChargedSharedAccount().getAccountId());
            device.setSelectedSharedAccountName(accountSelectionOptions
                    .getAutoChargedSharedAccount().getAccountFullName());
            return transitionGetPreLogs(deviceId);
        }

        if (accountSelectionOptions.isSharedAccountFromListAllowed()) {
            List<SharedAccount> accounts = getAccounts(deviceId);
            // With list selection allowed but no accounts to list, the session charges no shared
            // account.
            if (accounts.isEmpty()) {
                setSelectedSharedAccountId(deviceId, null);
                return transitionGetPreLogs(deviceId);
            }

            if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
                // The transitionAccountDirect flag records whether the account screen was reached
                // without a menu in front of it. On cancel, true returns to the action form and
                // false returns here to rebuild the menu.
                device.setTransitionAccountDirect(false);
                return transitionSelectAccountsByPinList(deviceId,
                        accountSelectionOptions.isPersonalAccountAllowed());
            }

            device.setTransitionAccountDirect(true);
            return transitionSelectAccountByListAll(deviceId,
                    accountSelectionOptions.isPersonalAccountAllowed(), accounts);
        }

        if (accountSelectionOptions.isPersonalAccountAllowed()) {
            if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
                device.setTransitionAccountDirect(false);
                return transitionSelectAccountsByPersonalPin(deviceId);
            }

            setSelectedSharedAccountId(deviceId, null);
            return transitionGetPreLogs(deviceId);
        }

        if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
            device.setTransitionAccountDirect(true);
            return transitionSelectAccountByPin(deviceId);
        }

        device.setSelectedSharedAccountId(null);
        throw new BrotherException("Unexpected account selection options");
    }

    /**
     * Cancel at the action menu restarts from the start form, which logs the session out.
     */
    private SerioCommand handleSelectActionState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionStartForm(deviceId);
        } else if (BrotherUI.isExpressReleaseEvent(event)) {
            return transitionExpressReleaseOrNot(deviceId);
        } else if (BrotherUI.isDeviceFuncsEvent(event)) {
            return processSharedAccountsCreateCommand(deviceId);
        } else if (BrotherUI.isManageJobs(event)) {
            return transitionManageJobsOrNot(deviceId, false);
        } else {
            throw new BrotherException("Unexpected event for state SELECTACTION");
        }
    }

    private SerioCommand handleWelcomeState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        // Each login-method choice on the welcome menu opens that method's entry screen; cancel
        // rebuilds the start form.
        if (BrotherUI.isCancelEvent(event)) {
            return transitionStartForm(deviceId);
        } else if (BrotherUI.isUsernamePasswordEvent(event)) {
            return transitionUsername(deviceId);
        } else if (BrotherUI.isIDNumberActionEvent(event)) {
            return transitionIDNumberForm(deviceId);
        } else if (BrotherUI.isCardSwipeEvent(event)) {
            return transitionCardSwipe(deviceId);
        } else {
            throw new BrotherException("Unexpected event for state WELCOME");
        }
    }

    /**
     * goBack is true when returning from an action on a job. In that case an emptied job list
     * leads to the action form instead of the no-jobs screen. Entering from the menu with no jobs
     * shows the no-jobs screen.
     */
    private SerioCommand transitionManageJobsOrNot(long deviceId, boolean goBack)
            throws BrotherException {
        List<HeldPrintJob> jobs = getHeldJobs(deviceId);
        if (jobs.isEmpty()) {
            if (goBack) {
                return transitionActionForm(deviceId);
            }
            return transitionNoJobs(deviceId);
        }
        return transitionManageJobs(deviceId, jobs);
    }

    private SerioCommand transitionExpressReleaseOrNot(long deviceId) {
        List<HeldPrintJob> jobs = getHeldJobs(deviceId);
        if (jobs.isEmpty()) {
            return transitionNoJobs(deviceId);
        }
        return transitionExpressRelease(deviceId, jobs);
    }

    private SerioCommand handleManageJobsState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionActionForm(deviceId);
        } else if (BrotherUI.isManageDoc(event)) {
            // A manage-doc request must carry jobeventid; the job is then looked up for the
            // session user before the document screen is built.
            String jobEventId = event.getParam("jobeventid");
            if (jobEventId == null) {
                throw new BrotherException("No job event id for manage doc");
            }
            HeldPrintJob job = _extDevIntAPI
                    .getHeldPrintJob(deviceId,
                            device.getUsername(), jobEventId);
            return transitionManageDoc(deviceId, jobEventId, job);
        } else {
            throw new BrotherException("Unexpected event for state Manage Jobs");
        }
    }

    /**
     * Choice values Personal, Pin and List are matched ignoring case. The list reached from here
     * is built with isChargePersonal false and fetches its own accounts.
     */
    private SerioCommand handleAccountsByPinList(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionActionForm(deviceId);
        } else if (BrotherUI
                .isSelectAccountByPinListEvent(event)) {
            String choice = event.getParam("choice");
            if (choice == null) {
                throw new BrotherException(
                        "Choice param missing for account pin/list");
            }
            if ("Personal".equalsIgnoreCase(choice)) {
                setSelectedSharedAccountId(deviceId, null);
                return transitionGetPreLogs(deviceId);
            }

            if ("Pin".equalsIgnoreCase(choice)) {
                return transitionSelectAccountByPin(deviceId);
            }

            if ("List".equalsIgnoreCase(choice)) {
                return transitionSelectAccountByListAll(deviceId, false, null);
            }

            throw new BrotherException("Invalid choice for account pin/list");
        } else {
            throw new BrotherException(
                    "Invalid event for account selection by pin/list");
        }
    }

    private SerioCommand handleAccountsByPersonalPin(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionActionForm(deviceId);
        } else if (BrotherUI
                .isSelectAccountByPersonalPinEvent(event)) {
            String choice = event.getParam("choice");
            if (choice == null) {
                throw new BrotherException(
                        "Choice param missing for account pin/personal");
            }
            if ("Pin".equalsIgnoreCase(choice)) {
                return transitionSelectAccountByPin(deviceId);
            }

            if ("Personal".equalsIgnoreCase(choice)) {
                setSelectedSharedAccountId(deviceId, null);
                return transitionGetPreLogs(deviceId);
            }

            throw new BrotherException("Invalid choice for account pin/personal");
        } else {
            throw new BrotherException(
                    "Invalid event for account selection by pin/personal");
        }
    }

    /**
     * acctid is personal for no shared account, search for the search screen, or a numeric account
     * id. A non-numeric value fails in Long.parseLong and becomes the fatal-error form. Cancel
     * returns according to isTransitionAccountDirect.
     */
    private SerioCommand handleSelectAccountState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            if (device.isTransitionAccountDirect()) {
                return transitionActionForm(deviceId);
            }
            return processSharedAccountsCreateCommand(deviceId);
        } else if (BrotherUI.isSelectAccount(event)) {
            String acctIdStr = event.getParam("acctid");
            if (acctIdStr == null) {
                throw new BrotherException("No account id for account selection");
            }
            if (acctIdStr.equals("personal")) {
                setSelectedSharedAccountId(deviceId, null);
            } else if (acctIdStr.equals("search")) {
                return transitionSearchAccounts(deviceId);
            } else {
                setAccount(deviceId, acctIdStr);
            }

            return transitionGetPreLogs(deviceId);
        } else {
            throw new BrotherException("Invalid event for account selection");
        }
    }

    /**
     * Cancel on the result list returns to the search form; a chosen id is resolved by setAccount
     * and login continues with pre-logs.
     */
    private SerioCommand handleAccountResults(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionSearchAccounts(deviceId);
        } else if (BrotherUI.isAccountResults(event)) {
            String acctIdStr = event.getParam("acctid");
            if (acctIdStr == null) {
                throw new BrotherException("No account id for account results");
            }
            setAccount(deviceId, acctIdStr);

            return transitionGetPreLogs(deviceId);
        } else {
            throw new BrotherException("Invalid event for account results");
        }
    }

    /**
     * Selects and persists the account id, then fetches the account so its full name can be kept
     * for the login summary. An id with no matching account raises BrotherException.
     */
    private void setAccount(long deviceId, String acctIdStr) throws BrotherException {
        BrotherDevice device = _devices.get(deviceId);
        long acctId = Long.parseLong(acctIdStr);
        setSelectedSharedAccountId(deviceId, acctId);
        SharedAccount account = _extDevIntAPI.getSharedAccountById(acctId);
        if (account == null) {
            throw new BrotherException("Couldn't find account for id " + acctId);
        }
        device.setSelectedSharedAccountName(account.getAccountFullName());
    }

    /**
     * Print releases one job and, on success, returns to the job list or to the action form if no
     * jobs remain. Delete cancels only a job that getHeldPrintJob finds for this user; a missing
     * or unmatched id is logged and nothing is cancelled. Details shows the job details form.
     */
    private SerioCommand handleManageDocState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isCancelEvent(event)) {
            return transitionManageJobsOrNot(deviceId, true);
        } else if (BrotherUI.isPrintDocEvent(event)) {
            String jobEventId = event.getParam("jobeventid");
            JobReleaseResponse response = _extDevIntAPI
                    .releaseHeldPrintEvent(deviceId, device.getUsername(),
                            jobEventId);

            // A failed single release shows DOCRELEASEFAIL, whose acknowledgment comes back to the
            // job list.
            if (response.status != JobReleaseStatus.SUCCESS) {
                String errorMsg = getReleaseFailureMessage(response.status, device.getScreenType());
                return transitionDocReleaseFail(deviceId, errorMsg);
            }
            return transitionManageJobsOrNot(deviceId, true);
        } else if (BrotherUI.isDeleteDocEvent(event)) {
            String jobEventId = event.getParam("jobeventid");
            HeldPrintJob job = jobEventId == null ? null : _extDevIntAPI
                    .getHeldPrintJob(deviceId, device.getUsername(), jobEventId);
            if (job != null) {
                _extDevIntAPI.cancelHeldPrintEvent(jobEventId);
            } else {
                logger.debug("No held job {} for user {} to delete", jobEventId, device.getUsername());
            }
            return transitionManageJobsOrNot(deviceId, true);
        } else if (BrotherUI.isDetailsEvent(event)) {
            String jobEventId = event.getParam("jobeventid");
            HeldPrintJob job = _extDevIntAPI
                    .getHeldPrintJob(deviceId, device.getUsername(), jobEventId);
            return transitionJobDetails(deviceId, job);
        } else {
            throw new BrotherException("Unexpected event for state Manage Doc");
        }
    }

    private SerioCommand handleExpressReleasefailState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isReleaseFailEvent(event)) {
            return transitionActionForm(deviceId);
        } else {
            throw new BrotherException("Unexpected event for state EXPRESSRELEASEFAIL");
        }
    }

    private SerioCommand handleExpressReleaseSuccess(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isExpressReleaseSuccessEvent(event)) {
            return transitionActionForm(deviceId);
        } else {
            throw new BrotherException("Unexpected event for state EXPRESSRELEASESUCCESS");
        }
    }

    private SerioCommand handleJobDetails(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isJobDetailsEvent(event)) {
            String jobEventId = event.getParam("jobeventid");
            if (jobEventId == null) {
                throw new BrotherException("No job event id for handle job details");
            }
            HeldPrintJob job = _extDevIntAPI
                    .getHeldPrintJob(deviceId,
                            device.getUsername(), jobEventId);
            return transitionManageDoc(deviceId, jobEventId, job);
        } else {
            throw new BrotherException("Unexpected event for state JOBDETAILS");
        }
    }

    private SerioCommand handleDocReleasefailState(
            long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (BrotherUI.isReleaseFailEvent(event)) {
            return transitionManageJobsOrNot(deviceId, true);
        } else {
            throw new BrotherException("Unexpected event for state RELEASEFAIL");
        }
    }

    /**
     * Each acknowledged login failure returns to the start form, which also resets the session.
     */
    private SerioCommand handlePasswordAuthfailState(
            long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isPasswordAuthFailEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state PASSWORDAUTHFAIL");
    }

    private SerioCommand handleCardAuthfailState(
            long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isCardAuthFailEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state CARDAUTHFAIL");
    }

    /**
     * No search matches returns to the search form so another term can be tried.
     */
    private SerioCommand handleNoAccounts(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNoAccountsEvent(event)) {
            return transitionSearchAccounts(deviceId);
        }
        throw new BrotherException("Unexpected event for state NOACCOUNTS");
    }

    /**
     * An account code that matched nothing returns to code entry.
     */
    private SerioCommand handleNoAccountForPin(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNoAccountForPinEvent(event)) {
            return transitionSelectAccountByPin(deviceId);
        }
        throw new BrotherException("Unexpected event for state NOACCOUNTFORPIN");
    }

    private SerioCommand handleUserDisabled(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isUserDisabledEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state USERDISABLED");
    }

    private SerioCommand handleAccessDenied(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isAccessDeniedEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state ACCESSDENIED");
    }

    private SerioCommand handleIDNumberAuthFail(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isIDNumberAuthFailEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state IDNUMBERAUTHFAIL");
    }

    private SerioCommand handleCardSelfAssocConfirmation(
            long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isCardSelfAssocConfirmationEvent(event)) {
            logger.debug("Transition from card self association back to the start");
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state CARDSELFASSOCCONFIRM");
    }

    private SerioCommand handleNewPinSuccess(
            long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNewPinSuccessEvent(event)) {
            logger.debug("Transition from new pin back to the start");
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPINSUCCESS");
    }

    private SerioCommand handleCardSelfAssocFail(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isCardSelfAssocFailEvent(event)) {
            logger.debug("Transition from card self association failure back to the start");
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state CARDSELFASSOCFAIL");
    }

    /**
     * A PIN mismatch or a too-short PIN returns to PIN entry, while a general PIN failure in
     * handleNewPinFail restarts the login.
     */
    private SerioCommand handleNewPinMismatch(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNewPinMismatchEvent(event)) {
            logger.debug("Transition from new pin mismatch back to the new pin");
            return transitionNewPinEnter(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPINMISMATCH");
    }

    private SerioCommand handleNewPinFail(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNewPinFailEvent(event)) {
            logger.debug("Transition from new pin fail back to the start");
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPINFAIL");
    }

    private SerioCommand handleNewPinFailShort(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNewPinFailShortEvent(event)) {
            logger.debug("Transition from new pin fail too short back to enter new pin");
            return transitionNewPinEnter(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPINFAILSHORT");
    }

    private SerioCommand handleNoJobsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNoJobsEvent(event)) {
            return transitionActionForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state NOJOBS");
    }

    /**
     * After the auto-release notice, login continues with account selection and skips the action
     * menu.
     */
    private SerioCommand handleAutoReleaseMessage(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isAutoReleaseEvent(event)) {
            return processSharedAccountsCreateCommand(deviceId);
        }
        throw new BrotherException("Unexpected event for state AUTORELEASE");
    }

    private SerioCommand handleLockfailState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isLockFailEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state LOCKFAIL");
    }

    /**
     * Acknowledging the unknown-card screen starts self-association with a username prompt. The
     * swiped card id stays on the device for the association call.
     */
    private SerioCommand handleCardSelfAssociation(Long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isCardSelfAssociationEvent(event)) {
            return transitionCardSelfAssocUsername(deviceId);
        }
        throw new BrotherException("Unexpected event for state CARDSELFASSOCIATION");
    }

    private SerioCommand handleNewPin(Long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isNewPinEvent(event)) {
            return transitionNewPinEnter(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPIN");
    }

    /**
     * Authenticates the username stored by handleUsernameEvent with the entered password. A null
     * password acts as cancel and restarts from the start form; a blank one shows the password
     * form again. Statuses map as in processCard, and any unlisted status is fatal.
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
                    _extDevIntAPI.authenticateUserWithPassword(deviceId, device.getUsername(), password);
            switch (uar.getStatus()) {
                case SUCCESS:
                    login(deviceId, device, uar);
                    return transitionActionForm(deviceId);
                case FAILED:
                    String error = uar.getError();
                    logger.debug("Failed authentication for user: {} error: {}", device.getUsername(), error);
                    return transitionPasswordAuthFail(deviceId);
                case USER_DISABLED:
                    logger.debug("User/pass auth failed because of user disabled");
                    return transitionUserDisabled(deviceId);
                case ACCESS_DENIED:
                    logger.debug("User/pass auth failed because of access denied");
                    return transitionAccessDenied(deviceId);
                default:
                    logger.debug("User/password auth failed: {}", uar.getError());
                    throw new BrotherException("User/password auth failed: " + uar.getError());
            }
        }
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from password to username");
            return transitionStartForm(deviceId);
        }
        logger.debug("User/password auth failed because of invalid status 2");
        throw new BrotherException("User/password auth failed because of invalid status 2");
    }

    /**
     * Resolves a typed account code for this user. A null code returns to the account selection
     * menu, and an unknown code shows NOACCOUNTFORPIN. On a match the name and id are stored, with
     * the id persisted, and pre-log collection follows.
     */
    private SerioCommand handleSelectAccountByPin(
            long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isSelectAccountByPinEvent(event)) {
            String code = BrotherUI.getAccountPinFromEvent(event);
            if (code == null) {
                logger.debug("No account pin received");
                return processSharedAccountsCreateCommand(deviceId);
            }
            SharedAccount acct = _extDevIntAPI.getSharedAccountByFullCode(deviceId, device.getUsername(), code);
            if (acct == null) {
                logger.debug("Unable to find account by the code: {}", code);
                return transitionNoAccountForPin(deviceId);
            }
            device.setSelectedSharedAccountName(acct.getAccountFullName());
            setSelectedSharedAccountId(deviceId, acct.getAccountId());
            return transitionGetPreLogs(deviceId);
        }
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from acct/pin to username");
            if (device.isTransitionAccountDirect()) {
                return transitionActionForm(deviceId);
            }
            return processSharedAccountsCreateCommand(deviceId);
        }
        logger.debug("Account selection PIN failed because of invalid status");
        throw new BrotherException("Account selection PIN failed because of invalid status");
    }

    /**
     * Searches shared accounts by name for this user, asking for at most getMaxNumAccounts results
     * and capping again before display. A null search string returns to account selection, and no
     * matches shows NOACCOUNTS.
     */
    private SerioCommand handleSearchAccounts(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (BrotherUI.isSearchAccountsEvent(event)) {
            String searchAccount = BrotherUI.getSearchAccountStringFromEvent(event);
            if (searchAccount == null) {
                logger.debug("Cancelling and going back from search accounts to select account");
                return processSharedAccountsCreateCommand(deviceId);
            }
            List<SharedAccount> accounts = _extDevIntAPI
                    .searchUserSharedAccountsByName(deviceId, device.getUsername(),
                            false, searchAccount, true, 0, getMaxNumAccounts(deviceId));
            if (accounts.isEmpty()) {
                return transitionNoAccounts(deviceId);
            }
            List<SharedAccount> cappedAccounts = getCappedAccounts(deviceId, accounts);

            return transitionAccountResults(deviceId, cappedAccounts);
        }
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from account search to account selection");
            return processSharedAccountsCreateCommand(deviceId);
        }

        logger.debug("Search account failed because of invalid status");
        throw new BrotherException("Search account failed because of invalid status");
    }

    /**
     * A missing, non-numeric, zero or negative config value falls back to
     * MAX_ACCOUNTS_LIST_DEFAULT.
     */
    private int getMaxNumAccounts(long deviceId) {
        int limit = getDeviceConfigInt(deviceId, "ext-device.brother.maximum-accounts-list");
        if (limit <= 0) {
            logger.debug("Bad config value for max account size " + "so using default max account list size");
            return MAX_ACCOUNTS_LIST_DEFAULT;
        }
        return limit;
    }

    /**
     * A missing, non-numeric, zero or negative config value falls back to
     * ACCOUNTS_SEARCH_AT_DEFAULT.
     */
    private int getAccountsSearchAt(long deviceId) {
        int searchAt = getDeviceConfigInt(deviceId, "ext-device.brother.accounts-search-at");
        if (searchAt <= 0) {
            logger.debug("Bad config value for index to turn search on at, so using default value");
            return ACCOUNTS_SEARCH_AT_DEFAULT;
        }
        return searchAt;
    }

    /**
     * Keeps the selection on the session and persists it as last-account-id, writing the text null
     * when no shared account is chosen. getConfSharedAccountId reads that text back as null
     * because Long.parseLong rejects it.
     */
    private void setSelectedSharedAccountId(long deviceId, Long selectedSharedAccountId) {
        BrotherDevice device = _devices.get(deviceId);
        device.setSelectedSharedAccountId(selectedSharedAccountId);
        getExtDeviceIntegrationAPI().setDeviceConfig(deviceId,
                "ext-device.brother.last-account-id",
                (selectedSharedAccountId == null) ? "null" : selectedSharedAccountId.toString());
    }

    /**
     * Runs card authentication again with the card id stored at swipe and the entered PIN. A null
     * PIN returns to the swipe screen, and a blank one asks again.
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
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from card pin to card swipe");
            return transitionCardSwipe(deviceId);
        }
        throw new BrotherException("Unexpected event for state PASSWORD");
    }

    /**
     * Runs ID authentication again with the ID number stored by handleIDNumberEvent and the
     * entered PIN. A null PIN returns to ID entry, and a blank one asks again.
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
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from id number pin to id number");
            return transitionIDNumberForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state PASSWORD");
    }

    /**
     * Associates the stored card id with the tentative username once the password checks out. Only
     * GeneralAuthStatus.SUCCESS counts; any other result shows the association failure form. Both
     * outcomes lead back to the start form, so the user swipes again to log in.
     */
    private SerioCommand handleCardSelfAssocPassword(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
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
            GeneralAuthStatus result = (GeneralAuthStatus)_extDevIntAPI
                    .associateCardNoWithUserWithUsernamePassword(device.getDeviceId(), device.getTentativeUsername(), password, device.getCardId()).getStatus();
            if (result == GeneralAuthStatus.SUCCESS) {
                logger.debug("Card association successful");
                return transitionCardSelfAssocConfirmation(deviceId);
            }

            logger.debug("Card association failure");
            return transitionCardSelfAssocFail(deviceId);
        }
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from password to username");
            return transitionCardSelfAssocUsername(deviceId);
        }

        throw new BrotherException("Unexpected event for state CARDSELFASSOCPASSWORD");
    }

    /**
     * The confirmation must equal the PIN kept by handleNewPinEnter. A stored non-blank card id
     * selects the card PIN reset, and otherwise the ID number PIN reset is used.
     * handleIDNumberEvent clears the card id so that ID logins take the second path.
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
            SetPINResponse spr;
            if (StringUtils.isNotBlank(device.getCardId())) {
                spr = _extDevIntAPI.resetUserCardPin(deviceId, device.getCardId(), pin);
            } else {
                spr = _extDevIntAPI.resetUserIDPin(device.getIDNumber(), pin);
            }
            if (spr.isSuccess()) {
                logger.debug("New PIN reset successful");
                return transitionNewPinSuccess(deviceId);
            }

            logger.debug("New PIN reset failure");
            return transitionNewPinFail(deviceId);
        }
        if (BrotherUI.isCancelEvent(event)) {
            logger.debug("Cancelling and going back from newpin confirm to newpin enter");
            return transitionNewPinEnter(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPINCONFIRM");
    }

    /**
     * Only stores the username, and authentication waits for the password step. A null or blank
     * entry restarts from the start form.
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
        if (BrotherUI.isCancelEvent(event)) {
            return transitionStartForm(deviceId);
        }
        throw new BrotherException("Unexpected event for state USERNAME");
    }

    /**
     * The swiped card id is stored before authentication so the PIN, new-PIN and self-association
     * steps can reuse it. A null id restarts from the start form.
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
            return processCard(deviceId, device, cardId, (String) null);
        }
        throw new BrotherException("Unexpected event for state CARDSWIPE");
    }

    /**
     * Stores the ID number and clears any card id, so handleNewPinConfirm resets the ID PIN rather
     * than a leftover card PIN.
     */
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
            device.setCardId(null);
            return processIDNumber(deviceId, device, idNumber, null);
        }
        throw new BrotherException("Unexpected event for state IDNUMBER");
    }

    /**
     * The username is kept as tentative, apart from the session username, until the card
     * association succeeds.
     */
    private SerioCommand handleCardSelfAssocUsername(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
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
        if (BrotherUI.isCancelEvent(event)) {
            return transitionCardSelfAssociation(deviceId);
        }
        throw new BrotherException("Unexpected event for state CARDSELFASSOCUSERNAME");
    }

    /**
     * Checks the PIN with ExtDeviceUtils.checkPinValidity. A valid PIN is kept as tentative for
     * confirmation, and TOO_SHORT allows a retry through NEWPINFAILSHORT. Any other invalid
     * result, or a null entry, goes to NEWPINFAIL, which restarts the login. Cancel goes back to
     * the new-PIN notice.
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
            if (validity == CardPinValidity.TOO_SHORT) {
                return transitionNewPinFailShort(deviceId);
            }
            return transitionNewPinFail(deviceId);
        }
        if (BrotherUI.isCancelEvent(event)) {
            return transitionNewPin(deviceId);
        }
        throw new BrotherException("Unexpected event for state NEWPINENTER");
    }

    /**
     * Books the logs of the session that just ended against its username and account. It then
     * marks received-logs, so the next login skips pre-logs, and parks the device in NEW.
     */
    private SerioCommand handleGetPostLogsState(long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (event instanceof EventLastUserLog) {
            logger.debug("Processing user post log with event: {}", event);
            createPastPrintEvents(deviceId, device, (EventLastUserLog) event, false);
            setReceivedLogs(deviceId, true);
            return transitionNew(deviceId);
        }
        throw new BrotherException("Unexpected event for state GetPostLogs");
    }

    /**
     * Books logs left by the previous session using the previous username and account recorded in
     * login, then unlocks the device. received-logs is left unchanged here.
     */
    private SerioCommand handleGetPreLogsState(long deviceId, BrotherDevice device, SerioEvent event)
            throws BrotherException {
        if (event instanceof EventLastUserLog) {
            logger.debug("Processing user pre log with event: {}", event);
            createPastPrintEvents(deviceId, device, (EventLastUserLog) event, true);
            return transitionDeviceFuncs(deviceId);
        }
        throw new BrotherException("Unexpected event for state GetPreLogs");
    }

    /**
     * The login continues even when the device reports a page limit error code other than 1; that
     * failure is only logged.
     */
    private SerioCommand handlePageLimit(
            long deviceId, BrotherDevice device, SerioEvent event) throws BrotherException {
        if (event instanceof DbUpdateDone) {
            DbUpdateDone update = (DbUpdateDone) event;
            if (update.getErrorCode() != 1) {
                logger.error("Failed to set page limits for user{}", device.getUsername());
            }
            return completeLogin(deviceId, device, event); // no matter what
        }
        throw new BrotherException("Unexepected event for state PageLimit");
    }

    /**
     * Turns a device log into past print events. Post-logs use the current session's username and
     * selected account. Pre-logs use the previous session's username and account saved in login.
     * With a non-null account the API decides invoicing; otherwise events are invoiced. Entries
     * with zero or fewer pages, or with a result code other than 1 or 20, are skipped. A log with
     * no job list books nothing.
     */
    @SuppressWarnings("checkstyle:parametername")
    private void createPastPrintEvents(
            long deviceId, BrotherDevice device,
            EventLastUserLog lastUserLog,
            boolean isPreLogs) {
        if (lastUserLog.getJobLogs() == null) {
            logger.debug("User didn't do anything in session at copier "
                    + "so no logs to process");
            return;
        }
        Long sharedAcctId = device.getSelectedSharedAccountId();
        String userForLog = device.getUsername();
        // The printer record found by device id supplies the server and printer names stamped on
        // each event.
        Printer printer = getPrinterManager().getPrinterById(deviceId);
        String serverName = printer.getServerName();
        String printerName = printer.getPrinterName();
        boolean isInvoiced = true;
        // Every event built from one log gets that log's logout time.
        Date logTime = lastUserLog.getLogoutTime();
        String logUser = lastUserLog.getUserId();

        if (isPreLogs) {
            sharedAcctId = device.getPreviousSharedAccountId();
            String lastUserName = device.getPreviousUsername();
            // Pre-logs belong to the previous session, so its saved username should match
            if (lastUserName.startsWith(logUser)) {
                // A saved name that begins with the log's user id is used in full; for example,
                // log id ab and saved name abc give abc. Otherwise the log's id is used and a
                // warning is logged.
                userForLog = lastUserName;
            } else {
                logger.warn("Detected mismatch between log's username: {} and " + "what we saved for the last log-in session: {}", logUser, lastUserName);

                userForLog = lastUserLog.getUserId();
            }
        }

        if (sharedAcctId != null) {
            isInvoiced = getExtDeviceIntegrationAPI()
                    .isSharedAccountInvoiced(null, sharedAcctId);
            logger.debug("Using account settings to set invoice to {}", Boolean.valueOf(isInvoiced));
        }

        for (JobLog jobLog : lastUserLog.getJobLogs()) {
            if (jobLog.getTotalPages() <= 0) {
                logger.debug("Ignoring non-positive pages, log entry: {}", jobLog);
                continue;
            }
            int resultCode = jobLog.getResult();
            if (resultCode != 1 && resultCode != 20) {
                logger.debug("Ignoring error'ed ({}) log entry: {}", resultCode, jobLog);
                continue;
            }
            createPastPrintEventFromJobLog(deviceId, jobLog,
                    serverName, printerName, sharedAcctId,
                    isInvoiced, logTime, userForLog);
        }
    }

    /**
     * Reads last-account-id and returns null for the stored text null, an unset value or anything
     * non-numeric, since Long.parseLong throws NumberFormatException for each of these.
     */
    private Long getConfSharedAccountId(long deviceId) {
        Long sharedAcctId;
        try {
            String acctIdStr = getExtDeviceIntegrationAPI()
                    .getDeviceConfig(deviceId,
                            "ext-device.brother.last-account-id");
            sharedAcctId = Long.parseLong(acctIdStr);
        } catch (NumberFormatException e) {
            sharedAcctId = null;
        }
        return sharedAcctId;
    }

    /**
     * Decides by job type whether the device tracks it. Copy and print jobs need the COPIER
     * function, fax jobs need FAX, scan jobs need SCANNER, and any other type is accepted. For
     * example, a scan on a device tracking only COPIER passes the first test, then fails the
     * scanner check and returns false.
     */
    private boolean trackingEventType(PastPrintEvent pastPrintEvent,
            long deviceId) {
        Set<ExtDeviceFunction> functions = _extDevIntAPI.getDeviceFunctions(deviceId);
        PrintJobType type = pastPrintEvent.getJobType();
        if ((type != PrintJobType.COPY && type != PrintJobType.PRINT)
                || functions.contains(ExtDeviceFunction.COPIER)) {
            if (type == PrintJobType.FAX
                    && !functions.contains(ExtDeviceFunction.FAX)) {
                logger.debug("Ignore fax job - device not configured to " + "track faxes");
                return false;
            }
            if (type == PrintJobType.SCAN
                    && !functions.contains(ExtDeviceFunction.SCANNER)) {
                logger.debug("Ignore scan job - device not configured to "
                        + "track scans");
            } else {
                return true;
            }
        } else {
            logger.debug("Ignore copy job - device not configured to " + "track copies");
        }
        return false;
    }

    /**
     * The job log fills the event first so its job type can be checked, and untracked types are
     * dropped. Time, user, printer names, invoicing and account come from the caller. Processing
     * errors are logged and not rethrown, so one failing entry does not stop the remaining entries
     * in createPastPrintEvents.
     */
    private void createPastPrintEventFromJobLog(
            @SuppressWarnings("checkstyle:hiddenfield") final long deviceId,
            @SuppressWarnings("checkstyle:hiddenfield") final JobLog jobLog,
            final String serverName, final String printerName,
            final Long sharedAcctId, final boolean isInvoiced,
            final Date logTime, final String logUser) {
        final PastPrintEvent pastPrintEvent = new PastPrintEvent();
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
        } catch (Exception e) {
            logger.error("Error processing past Brother print event: {}. {}",
                    new Object[] {
                            pastPrintEvent,
                            e.getMessage(),
                            e
                    });
        }
    }

    /**
     * Registration runs on every event that carries a device name. The device IP is set as the
     * RPC_REMOTE_ADDRESS thread value before the API call. A failed registration builds a
     * localized message, adds specific text for the NOT_LICENSED and DUPLICATE_NAME codes, and
     * throws. A session object, AWAIT_LOGIN status and the stored IP are set up only the first
     * time an id appears in the map. Later calls return the id and leave the existing session
     * untouched.
     */
    public Long registerDevice(String deviceName, String deviceIP) throws BrotherException {
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", deviceIP);
        ExtDeviceAPI.RegisterDeviceResponse rdr =
                _extDevIntAPI.registerDevice(deviceName,
                        "BROTHER", Collections.<ExtDeviceFunction>emptySet());
        if (!rdr.isSuccess()) {
            String errorMsg = "Failed to register device: "
                    + deviceName
                    + " Error: "
                    + rdr.getErrorMessage();
            logger.error(errorMsg);
            String code = rdr.getErrorCode();
            String msg = BrotherUI.getMessage("RegisterDeviceFailure",
                    DevScreenType.BASELINE, deviceName);
            String specMsg = "";
            // Any other error code adds no specific text, leaving only the general failure message
            // followed by a space.
            if (code.equals("NOT_LICENSED")) {
                specMsg = BrotherUI.getMessage("RegisterDeviceFailure.NotLicensed",
                        DevScreenType.BASELINE);
            } else if (code.equals("DUPLICATE_NAME")) {
                specMsg = BrotherUI.getMessage("RegisterDeviceFailure.DuplicateName",
                        DevScreenType.BASELINE);
            }
            throw new BrotherException(msg + " " + specMsg);
        }
        long deviceId = rdr.getDeviceId();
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

    @Override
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
     * Probes reachability by opening a TCP connection to port 80 with a 10-second timeout and
     * closing it at once. A blank IP returns false without touching the status. On success, a
     * device previously offline is set to AWAIT_LOGIN, a device already online keeps its status
     * such as LOGGED_IN, and the activity time is refreshed. On failure the status becomes
     * OFFLINE. Returns the new online flag.
     */
    @Override
    public boolean checkDeviceStatus(long deviceId, String deviceIP, boolean isOnline) {
        int CONNECT_TIMEOUT = 10000; //10 sec
        int DEVICE_TCP_PORT = 80; //use port 80 to check

        if (StringUtils.isBlank(deviceIP)) {
            logger.debug("Device ip not set for device");
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Checking status of device: {}", Long.valueOf(deviceId));
        }

        boolean successful;
        try {
            InetSocketAddress endpoint = new InetSocketAddress(deviceIP, DEVICE_TCP_PORT);
            // try-with-resources closes the socket whether or not the connect succeeds. Any
            // exception, including a timeout or an unresolvable host, counts as offline.
            try (Socket socket = new Socket()) {
                socket.connect(endpoint,
                        CONNECT_TIMEOUT);
            }

            successful = true;
        } catch (Exception e) {
            successful = false;
        }

        if (successful) {
            if (!isOnline) {
                updateDeviceStatus(deviceId, BrotherStatus.AWAIT_LOGIN);
            }
            getExtDeviceIntegrationAPI().updateDeviceStatusActivityTime(deviceId);
            isOnline = true;
        } else {
            updateDeviceStatus(deviceId, BrotherStatus.OFFLINE);
            isOnline = false;
        }

        if (logger.isDebugEnabled()) {
            String status = isOnline ? "Online" : "Offline";
            logger.debug("Status of device at IP: {} is {}", deviceIP, status);
        }

        return isOnline;
    }

    /**
     * Coarse device status reported to the integration API, kept separate from the per-session
     * State used by the state machine.
     */
    public static enum BrotherStatus {
        LOGGED_IN,
        AWAIT_LOGIN,
        OFFLINE;

    }

    /*
     * Called when a device status changes.
     * Sets the status text displayed in the UI for the device
     * and the in-use flag passed to the device integration API.
     */
    private void updateDeviceStatus(long deviceId, BrotherStatus status) {
        // The username comes from the session, or is unknown when no session exists yet. Only
        // LOGGED_IN marks the device in use and puts the username in the status message.
        BrotherDevice device = _devices.get(deviceId);
        String userName = "unknown";
        if (device != null) {
            userName = device.getUsername();
        }

        String msg;
        boolean inUse;
        switch (status) {
            case LOGGED_IN:
                inUse = true;

                String key = "BrotherManagerImpl.status-user-has-logged-in";
                msg = Messages.getString(getClass(), key,
                        new String[] { userName });
                break;

            case AWAIT_LOGIN:
                inUse = false;

                key = "BrotherManagerImpl.status-awaiting-login";
                msg = Messages.getString(getClass(), key, new String[0]);
                break;

            case OFFLINE:
                inUse = false;

                key = "BrotherManagerImpl.status-offline";
                msg = Messages.getString(getClass(), key, new String[0]);
                break;

            default:
                key = "BrotherManagerImpl.status-awaiting-login";
                msg = Messages.getString(getClass(), key, new String[0]);
                inUse = false;
        }

        getExtDeviceIntegrationAPI().updateDeviceStatus(deviceId, inUse, msg);
    }

}

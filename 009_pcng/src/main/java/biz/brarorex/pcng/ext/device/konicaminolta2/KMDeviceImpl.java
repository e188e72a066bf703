/*
 * Serves one multifunction device in an external device integration. It supplies account and user
 * lists to the panel, authenticates logins by card, ID number, username and password, or
 * auto-login, and decides which account each login is charged to. Each successful authenticate
 * call creates a UserSessionImpl, stores it in _activeUserSessions and makes it the current panel
 * session. A later notifyCounter call on that session removes it and books its usage counters as
 * an escrow transaction. Sessions turn credit and page cost into copy limits through counter
 * tickets, and can open a pull print session that maps per-session job numbers to held print job
 * event ids so jobs can be listed, released and deleted.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CopyDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.EscrowTransactionDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.FaxJobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ScanJobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.konicaminolta.KMCardDecoder;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance serves one device id. Its synchronized methods, and the session code that locks on
 * KMDeviceImpl.this, share _activeUserSessions and _currentPanelUserSession, so any new code
 * touching either field must hold the device lock.
 */
public class KMDeviceImpl implements KMServiceManager.DeviceService,
        OpenAPIConstants, CustomizationConstants {
    private static final Log logger = LogFactory.getLog(KMDeviceImpl.class);

    /**
     * Every panel text in this class is looked up by key against this class's message resources,
     * often with the device's configured locale.
     */
    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;
    /**
     * Medium date and time in English whatever the device locale; it is used for the status line
     * and the job details time. FastDateFormat is thread safe, so one shared instance serves all
     * sessions.
     */
    private static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat
            .getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM,
                    null, Locale.ENGLISH);

    /**
     * Root of the per-device config keys read through getDeviceConfig. Some lookups below spell
     * out the same key text inline instead of using these constants, so renaming a key means
     * changing both places.
     */
    private static final String CONFIG_PREFIX = "ext-device.";
    private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX
            + "konica-minolta.";
    /**
     * Paper size names reported in notifyCounter for the regular and the large counter groups.
     */
    private static final String CONFIG_LIMIT_PAPER_SIZE_REGULAR = KM_CONFIG_PREFIX
            + "paper-size.regular";
    private static final String CONFIG_LIMIT_PAPER_SIZE_LARGE = KM_CONFIG_PREFIX
            + "paper-size.large";
    /**
     * Reference paper size and duplex setting used to price one page when internalGetCounterTicket
     * turns credit into a page limit.
     */
    private static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = KM_CONFIG_PREFIX
            + "limit-reference.paper-size";
    private static final String CONFIG_LIMIT_REFERENCE_DUPLEX = KM_CONFIG_PREFIX
            + "limit-reference.duplex";
    /**
     * Read in authenticate to decide which message an empty account selection gets, or whether it
     * is rejected at all.
     */
    private static final String CONFIG_SHOW_ACCOUNT_LIST = KM_CONFIG_PREFIX
            + "login.show-account-list";
    private static final String CONFIG_SHOW_ACCOUNT = KM_CONFIG_PREFIX
            + "login.show-account";
    /**
     * When "Y", notifyCounter infers duplex from the device counters.
     */
    private static final String CONFIG_DUPLEX_DETECTION = KM_CONFIG_PREFIX
            + "duplex.detection";
    /**
     * Multiple-login restriction and the per-login page cap used by the counter ticket code.
     */
    private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX
            + "restricted.allow-multiple-login";
    private static final String CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN = KM_CONFIG_PREFIX
            + "restricted.max-pages-per-login";
    /**
     * Either "default", a bare language such as "fr", or language and country joined by an
     * underscore, as parsed in getDeviceConfigLocale.
     */
    private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
    /**
     * Passed as the type key to KMCardDecoder in the second reader branch of decodeCard.
     */
    private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX
            + "card-decoder-hid";

    /**
     * Page cap used when the max-pages config is blank, "default" or not a number.
     */
    private static final int MAX_PAGES_DEFAULT = 999999;
    private final KMDeviceManagerImpl _deviceManager;
    private final long _deviceID;
    private final String _debugName;
    private final KMServiceManager.StatusCallback _statusCallback;

    /**
     * Live sessions keyed by session id. Entries are added only at the end of a successful
     * authenticate and removed only in notifyCounter.
     */
    private final Map<Long, UserSessionImpl> _activeUserSessions = new HashMap<Long, UserSessionImpl>();

    /**
     * Session created by the latest successful authenticate. It is cleared at the start of every
     * authenticate call, and by that session's own notifyCounter.
     */
    private UserSessionImpl _currentPanelUserSession;

    /**
     * Source of session ids, starting at 1. It is incremented when the session object is built,
     * before the multiple-login check, so a login rejected by that check still uses up an id.
     */
    private int userSessionIdSerial = 1;

    KMDeviceImpl(KMDeviceManagerImpl deviceManager, long deviceID,
            String debugName, KMServiceManager.StatusCallback statusCallback) {
        _deviceManager = deviceManager;
        _deviceID = deviceID;
        _debugName = debugName;
        _statusCallback = statusCallback;
    }

    /**
     * Builds one status text: the time of this call, then the panel user's real name or a "none"
     * text, then the active session count. The second argument is true only while a panel user
     * exists.
     */
    synchronized void updateStatus() {
        Date now = new Date();
        _statusCallback
                .updateExternalStatus(
                        Messages.getString(MESSAGES_CLASS, "last-inbound")
                                + " "
                                + MEDIUM_DATE_TIME_FORMAT.format(now)
                                + ", "
                                + (_currentPanelUserSession == null ? Messages
                                        .getString(MESSAGES_CLASS,
                                                "no-panel-user")
                                        : " "
                                                + Messages
                                                        .getString(
                                                                MESSAGES_CLASS,
                                                                "panel-user")
                                                + ": "
                                                + _currentPanelUserSession
                                                        .getRealUsername())
                                + ", "
                                + Messages.getString(MESSAGES_CLASS,
                                        "active-sessions")
                                + ": " + _activeUserSessions.size(),
                        _currentPanelUserSession != null);
    }

    @Override
    public synchronized void confirmConnect() {
        // Only logs; no state changes on connect.
        debug("confirmConnect");
    }

    @Override
    public synchronized int getAccountCount() {

        debug("getAccountCount");

        // One more than the shared account count, because getAccountNames always lists the
        // personal-account entry first.
        return _deviceManager.getExtDevIntAPI().getSharedAccountCount() + 1;
    }

    @Override
    public synchronized List<String> getAccountNames(int offset, int count) {

        // The combined list has the personal label at index 0, so combined index i maps to shared
        // account i - 1. Example: offset 0, count 10 gives the label plus shared accounts 0 to 8;
        // offset 10, count 10 gives shared accounts 9 to 18.
        debug("getAccounts: start=" + offset + ",length=" + count);

        Locale locale = getDeviceConfigLocale();
        List<String> accountNames = new LinkedList<String>();

        if (offset == 0) {
            accountNames.add(Messages.getString(MESSAGES_CLASS, locale,
                    "my-personal-account"));

            // One slot of the requested page is taken by the label, so one fewer shared account is
            // fetched.
            List<SharedAccount> accounts = _deviceManager.getExtDevIntAPI()
                    .getSharedAccounts(offset, count - 1);

            for (SharedAccount account : accounts) {
                accountNames.add(account.getAccountFullName());
            }
        } else {
            // Past the first page, the offset is shifted back by one to skip the label's slot.
            List<SharedAccount> accounts = _deviceManager.getExtDevIntAPI()
                    .getSharedAccounts(offset - 1, count);

            for (SharedAccount account : accounts) {
                accountNames.add(account.getAccountFullName());
            }
        }

        return accountNames;
    }

    @Override
    public int getUserCount() {
        debug("getUserCount");
        return _deviceManager.getExtDevIntAPI().getUserCount();
    }

    @Override
    public List<String> getUserNames(int offset, int count) {
        debug("getAccounts: start=" + offset + ",length=" + count);
        return _deviceManager.getExtDevIntAPI().getUserNames(offset, count);
    }

    @Override
    public synchronized KMServiceManager.UserSession authenticate(
            String enteredUsername, String password, String idNumber,
            String pin, String accountName, String cardNumber)
            throws ServiceException {
        // Password and PIN are never written to the log; the other credentials are.
        debug("authenticate: username=" + enteredUsername + ","
                + "password=<not logged>" + ",idNumber=" + idNumber
                + ",pin=<not logged>" + ",accountName=" + accountName + ",cardNumber="
                + cardNumber);

        String realUsername;
        long userId;

        Locale locale = getDeviceConfigLocale();

        // Any new login attempt, even one that fails below, drops the panel session. The old
        // session itself stays in _activeUserSessions until its notifyCounter.
        if (_currentPanelUserSession != null) {
            debug("authentication invalidates current panel user session");
            _currentPanelUserSession = null;
        }

        // Integration-wide and device-level switches are checked before any credential. Each
        // ServiceException here carries a log text and a localized panel message.
        if (!_deviceManager.getExtDevIntAPI().isDeviceIntegrationEnabled()) {
            throw new ServiceException("-- device integration disabled",
                    Messages.getString(MESSAGES_CLASS, locale,
                            "device-integration-disabled"));
        }

        if (!_deviceManager.getExtDevIntAPI().isDeviceEnabled(_deviceID)) {
            throw new ServiceException("-- device disabled", Messages
                    .getString(MESSAGES_CLASS, locale, "device-disabled"));
        }

        // Credentials are tried in a fixed order: card number, then auto-login, then username and
        // password, then ID number. A swiped card wins even when a username was also sent.
        if (cardNumber != null) {

            /*
             * User swiped their card.
             */

            if (!_deviceManager.getExtDevIntAPI()
                    .getAuthenticationOptions(_deviceID).isAllowLoginByCard()) {
                throw new ServiceException("card auth: not enabled", Messages
                        .getString(MESSAGES_CLASS, locale, "card-auth-disabled"));
            }

            ExtDeviceIntegrationAPI.CardIDAuthResponse authResponse = _deviceManager
                    .getExtDevIntAPI().authenticateUserWithCard(_deviceID,
                            cardNumber, pin);
            // The response status may come from either of two enums, so the code dispatches on its
            // runtime type before switching.
            if (authResponse.getStatus() instanceof ExtDeviceIntegrationAPI.GeneralAuthStatus) {
                switch ((ExtDeviceIntegrationAPI.GeneralAuthStatus) authResponse
                        .getStatus()) {
                case SUCCESS:
                    realUsername = authResponse.getUserName();
                    // The user id is looked up from the name the backend returned, not from
                    // anything the panel sent.
                    userId = _deviceManager.getExtDevIntAPI().getUserId(
                            realUsername);
                    break;
                case FAILED:
                    // The failure text depends on whether a PIN is required with the card, so the
                    // user is told whether the PIN may be the problem.
                    throw new ServiceException(
                            "card auth: failed",
                            _deviceManager
                                    .getExtDevIntAPI()
                                    .getAuthenticationOptions(_deviceID)
                                    .isPinRequiredForCard()
                                    ? Messages
                                            .getString(MESSAGES_CLASS, locale,
                                                    "card-auth-failed")
                                    : Messages
                                            .getString(MESSAGES_CLASS, locale,
                                                    "card-failed"));
                case USER_DISABLED:
                    throw new ServiceException("card auth: user disabled, username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "printing-disabled"));
                case ACCESS_DENIED:
                    throw new ServiceException("card auth: access denied, username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "access-denied"));
                default:
                    throw new ServiceException("card auth: invalid status");
                }
            } else if (authResponse.getStatus() instanceof ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus) {
                switch ((ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus) authResponse
                        .getStatus()) {
                // These statuses mean the card matched but a PIN step is outstanding; each is
                // turned into a panel prompt instead of a login.
                case NEW_PIN_REQUIRED:
                    throw new ServiceException("card auth: new pin required: username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "new-pin-required"));
                case PIN_REQUIRED:
                    throw new ServiceException("card auth: pin required: username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "pin-required"));
                default:
                    throw new ServiceException("card auth: invalid status");
                }
            } else {
                throw new ServiceException("card auth: invalid status");
            }
        } else if (_deviceManager.getExtDevIntAPI()
                .getAuthenticationOptions(_deviceID).isEnableAutoLogin()) {
            // Auto-login ignores whatever the panel sent and logs in the configured user.
            String autoLoginUsername = _deviceManager.getExtDevIntAPI()
                    .getAuthenticationOptions(_deviceID).getAutoLoginUserName();
            userId = _deviceManager.getExtDevIntAPI().getUserId(
                    autoLoginUsername);
            // A negative id is treated as an unknown user. This exception carries only a log text,
            // no panel message.
            if (userId < 0) {
                throw new ServiceException(
                        "auto-login: user does not exist: "
                                + autoLoginUsername);
            }
            realUsername = autoLoginUsername;
        } else if (!StringUtils.isEmpty(enteredUsername)) {
            // OK, we have a enteredUsername "conventionally" entered

            if (StringUtils.isEmpty(password)) {
                throw new ServiceException(
                        "user/pw auth: no password entered", Messages
                                .getString(MESSAGES_CLASS, locale,
                                        "password-required"));
            }

            ExtDeviceIntegrationAPI.UserPasswordAuthResponse authResponse = _deviceManager
                    .getExtDevIntAPI().authenticateUserWithPassword(_deviceID,
                            enteredUsername, password);
            // This path casts the status directly, so it only handles GeneralAuthStatus values,
            // unlike the card and ID paths.
            switch ((ExtDeviceIntegrationAPI.GeneralAuthStatus) authResponse
                    .getStatus()) {
            case SUCCESS:
                // All later steps use the real name returned by the backend rather than the text
                // the user typed.
                realUsername = authResponse.getRealUserName();
                userId = _deviceManager.getExtDevIntAPI().getUserId(
                        realUsername);
                break;
            case FAILED:
                throw new ServiceException("user/pw auth: failed (error: "
                        + authResponse.getError() + ")", Messages.getString(
                        MESSAGES_CLASS, locale, "password-auth-failed"));
            case USER_DISABLED:
                throw new ServiceException(
                        "user/pw auth: user disabled: real username="
                                + authResponse.getRealUserName(), Messages
                                .getString(MESSAGES_CLASS, locale,
                                        "printing-disabled"));
            case ACCESS_DENIED:
                throw new ServiceException(
                        "user/pw auth: access denied: real username="
                                + authResponse.getRealUserName(), Messages
                                .getString(MESSAGES_CLASS, locale,
                                        "access-denied"));
            default:
                throw new ServiceException("user/pw auth: invalid status");
            }
        } else if (!StringUtils.isEmpty(idNumber)) {

            // ID number login mirrors the card path, with its own PIN-required option deciding the
            // failure text.
            ExtDeviceIntegrationAPI.CardIDAuthResponse authResponse = _deviceManager
                    .getExtDevIntAPI().authenticateUserWithID(_deviceID,
                            idNumber, pin);

            if (authResponse.getStatus() instanceof ExtDeviceIntegrationAPI.GeneralAuthStatus) {
                switch ((ExtDeviceIntegrationAPI.GeneralAuthStatus) authResponse
                        .getStatus()) {
                case SUCCESS:
                    realUsername = authResponse.getUserName();
                    userId = _deviceManager.getExtDevIntAPI().getUserId(
                            realUsername);
                    break;
                case FAILED:
                    throw new ServiceException(
                            "id auth: failed",
                            _deviceManager
                                    .getExtDevIntAPI()
                                    .getAuthenticationOptions(_deviceID)
                                    .isPinRequiredForId()
                                    ? Messages
                                            .getString(MESSAGES_CLASS, locale,
                                                    "id-pin-auth-failed")
                                    : Messages
                                            .getString(MESSAGES_CLASS, locale,
                                                    "id-auth-failed"));
                case USER_DISABLED:
                    throw new ServiceException("id auth: user disabled: username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "printing-disabled"));
                case ACCESS_DENIED:
                    throw new ServiceException("id auth: access denied, username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "access-denied"));
                default:
                    throw new ServiceException("id auth: invalid status");
                }
            } else if (authResponse.getStatus() instanceof ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus) {
                switch ((ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus) authResponse
                        .getStatus()) {
                case NEW_PIN_REQUIRED:
                    throw new ServiceException("id auth: new pin required: username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "new-pin-required"));
                case PIN_REQUIRED:
                    throw new ServiceException("id auth: pin required: username="
                            + authResponse.getUserName(), Messages.getString(
                            MESSAGES_CLASS, locale, "pin-required"));
                default:
                    throw new ServiceException("id auth: invalid status");
                }
            } else {
                throw new ServiceException("id auth: invalid status");
            }
        } else if (_deviceManager.getExtDevIntAPI()
                .getAuthenticationOptions(_deviceID).isAllowLoginByCard()) {
            throw new ServiceException("authentication failed/no data", Messages
                    .getString(MESSAGES_CLASS, locale, "swipe-card-reminder"));
        } else {
            throw new ServiceException("authentication failed/no data", Messages
                    .getString(MESSAGES_CLASS, locale, "empty-login"));
        }

        debug("--> user=" + userId + "/" + realUsername);
        // By this stage, we know the username of the user, so we can
        // see if they need to select an account or not.

        AccountSelectionOptions accountSelectionOptions = _deviceManager
                .getExtDevIntAPI().getUserAccountSelectionOptions(realUsername);

        SharedAccount chargeAccount;

        // With no account entered, the result depends only on the user's selection options.
        // Auto-charge wins. Personal plus shared selection depends on the show-account setting.
        // Personal only charges personal. Shared only is an error. Anything else is a
        // configuration error.
        if (StringUtils.isEmpty(accountName)) {
            if (accountSelectionOptions.getAutoChargeToSharedAccount() != null) {
                chargeAccount = accountSelectionOptions
                        .getAutoChargeToSharedAccount();
            } else if (accountSelectionOptions.isChargePersonal()
                    && (accountSelectionOptions
                            .isChargeSharedAccountFromList() || accountSelectionOptions
                            .isChargeSharedAccountWithCode())) {

                /*
                 * When account selection is shown, an empty selection is
                 * rejected; otherwise the personal account is charged.
                 */
                if (_deviceManager
                        .getExtDevIntAPI()
                        .getDeviceConfig(_deviceID,
                                CONFIG_PREFIX + "konica-minolta.login."
                                        + "show-account")
                        .equalsIgnoreCase("Y")) {
                    if (_deviceManager
                            .getExtDevIntAPI()
                            .getDeviceConfig(_deviceID,
                                    CONFIG_PREFIX + "konica-minolta.login."
                                            + "show-account-list")
                            .equalsIgnoreCase("Y")) {
                        // No account, and this is not allowed
                        throw new ServiceException("no account provided", //
                                Messages.getString(MESSAGES_CLASS, locale,
                                        "invalid-account-selection"));
                    }
                    // No account, and only showing a dummy list entry
                    // is allowed
                    throw new ServiceException("no account provided",//
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "invalid-account-selection-0", "0"));
                }
                // A null charge account stands for the user's personal account everywhere after
                // this point.
                chargeAccount = null; // indicates personal account
            } else if (accountSelectionOptions.isChargePersonal()
                    && !accountSelectionOptions.isChargeSharedAccountFromList()
                    && !accountSelectionOptions
                            .isChargeSharedAccountWithCode()) {
                chargeAccount = null;
            } else if (!accountSelectionOptions.isChargePersonal()
                    && (accountSelectionOptions.isChargeSharedAccountFromList() || accountSelectionOptions
                            .isChargeSharedAccountWithCode())) {

                /*
                 * A shared account is required but none was given.
                 */
                if (_deviceManager
                        .getExtDevIntAPI()
                        .getDeviceConfig(_deviceID,
                                CONFIG_PREFIX + "konica-minolta.login."
                                        + "show-account")
                        .equalsIgnoreCase("Y")) {

                    throw new ServiceException(
                            "no account provided",//
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "no-shared-account"));
                }

                throw new ServiceException("account login missing",//
                        Messages.getString(MESSAGES_CLASS, locale,
                                "shared-accounts-disabled"));
            } else {
                // Neither personal nor shared charging is allowed, so no login is possible.
                throw new ServiceException(
                        "invalid account choice configuration");
            }
        } else {
            // Auto-charge still overrides an account the user typed or picked.
            if (accountSelectionOptions.getAutoChargeToSharedAccount() != null) {
                logger.debug("auto-charge overrides account selection");

                chargeAccount = accountSelectionOptions
                        .getAutoChargeToSharedAccount();
            } else if (Messages.getString(MESSAGES_CLASS, locale,
                    "my-personal-account").equals(accountName)
                    || "0".equals(accountName)) {
                if (accountSelectionOptions.isChargePersonal()) {
                    chargeAccount = null; // indicates personal
                    // account
                } else {
                    throw new ServiceException("no account provided",//
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "no-personal-account"));
                }
            } else {
                // Search for a shared account by code

                SharedAccount matchingAccount = null;

                // The entered text is tried first as a full account code. A match found this way
                // is refused unless the user may charge shared accounts by code.
                matchingAccount = _deviceManager.getExtDevIntAPI()
                        .getSharedAccountByFullCode(realUsername, accountName);

                if (matchingAccount != null) {
                    if (!accountSelectionOptions
                            .isChargeSharedAccountWithCode()) {
                        throw new ServiceException(
                                "account code entered/not enabled for user",
                                Messages.getString(MESSAGES_CLASS, locale,
                                        "account-access-denied", matchingAccount
                                        .getAccountFullName()));
                    }
                } else {

                    // Try to find a shared account by name
                    // Need to pull out the first account matching the
                    // top-level name. Then we stop.

                    search: {
                        if (accountName.contains("\\")) {
                            String parentName = accountName.substring(0,
                                    accountName.indexOf('\\'));
                            String subName = accountName.substring(accountName
                                    .indexOf('\\') + 1);

                            List<SharedAccount> userAccounts = _deviceManager
                                    .getExtDevIntAPI()
                                    .getUserSharedAccounts(realUsername, false,
                                            -1, -1);

                            for (SharedAccount userAccount : userAccounts) {
                                if (userAccount.getParentAccountName().equals(
                                        parentName)
                                        && userAccount
                                                .getSubAccountName()
                                                .equals(
                                                        subName)) {
                                    matchingAccount = userAccount;
                                    break search;
                                }
                            }
                        } else {
                            List<SharedAccount> userAccounts = _deviceManager
                                    .getExtDevIntAPI()
                                    .searchUserSharedAccountsByName(
                                            realUsername, true, accountName,
                                            true, -1, -1);

                            for (SharedAccount userAccount : userAccounts) {
                                if (userAccount.getParentAccountName().equals(
                                        accountName)) {
                                    matchingAccount = userAccount;
                                    break search;
                                }
                            }
                        }
                    }
                    // A match found by name is refused unless the user may pick shared accounts
                    // from the list.
                    if (matchingAccount != null) {
                        if (!accountSelectionOptions
                                .isChargeSharedAccountFromList()) {
                            throw new ServiceException(
                                    "account name entered/not enabled for user",
                                    Messages.getString(MESSAGES_CLASS, locale,
                                            "account-access-denied",
                                            matchingAccount
                                                    .getAccountFullName()));
                        }
                    }
                }

                // Neither code nor name matched, so the entered text is shown back in the
                // access-denied message.
                if (matchingAccount != null) {
                    chargeAccount = matchingAccount;
                } else {
                    throw new ServiceException("invalid account: "
                            + accountName, Messages.getString(MESSAGES_CLASS,
                            locale, "account-access-denied", accountName));
                }

            }
        }

        // If we have got this far without throwing an exception, we know
        // who the user is, and which account they wish to charge to.

        debug("--> charge account: "
                + (chargeAccount == null ? "personal account" : chargeAccount
                        .getAccountId()
                        + "/" + chargeAccount.getAccountFullName()));

        // A disabled account is refused however it was chosen, auto-charge included.
        if (chargeAccount != null && !chargeAccount.isEnabled()) {
            throw new ServiceException("charge account disabled: "
                    + chargeAccount.getAccountFullName(), Messages.getString(
                    MESSAGES_CLASS, locale, "account-access-denied",
                    chargeAccount.getAccountFullName()));
        }

        // The external username must be unique among the active user
        // sessions, so a suffix is added if the same user logs in
        // multiple times.

        boolean ok = false;
        // External names are made unique among active sessions. With "alice" active, the next
        // login gets "alice (2)", the one after "alice (3)". If "alice (2)" then ends while the
        // others stay, the next login reuses "alice (2)", because the search restarts at 1 each
        // time.
        int userNameSuffixSerial = 0;
        String externalUsername = null;
        while (!ok) {
            // If two or more logins use the same username, the second
            // should be called xxxx (2), and the third should be
            // called xxxx (3).
            userNameSuffixSerial++;
            externalUsername = realUsername
                    + (userNameSuffixSerial == 1 ? "" : " (" + userNameSuffixSerial + ")");

            // Check that we do not have a user session with this
            // external username
            ok = true;
            for (UserSessionImpl userSession : _activeUserSessions.values()) {
                if (userSession.getExternalUsername().equals(
                        externalUsername)) {
                    ok = false;
                    break;
                }
            }
        }

        debug("--> external username=" + externalUsername);

        // The session object is built before the multiple-login check so its limits can be
        // computed, but it is registered only if that check passes.
        UserSessionImpl newUserSession = new UserSessionImpl(userSessionIdSerial++, realUsername, externalUsername,
                chargeAccount);

        // Work out the multiple logins here.

        KMServiceManager.UserSession.CounterTicket counterTicket = newUserSession
                .internalGetCounterTicket(1, 1, 1);
        // Multiple logins are only refused when the new session is limited, meaning either limit
        // is zero or more, and the device config sets the switch to "N".
        boolean denyMultipleLogin = (counterTicket.getColorLimit() >= 0 || counterTicket
                .getMonochromeLimit() >= 0)
                && _deviceManager
                        .getExtDevIntAPI()
                        .getDeviceConfig(
                                _deviceID,
                                CONFIG_PREFIX + "konica-minolta."
                                        + "restricted.allow-multiple-login")
                        .equalsIgnoreCase("N");
        if (denyMultipleLogin) {

            // An existing session counts as the same login when both charge personal accounts of
            // the same real user, or when its shared account has the same full name as the new
            // charge account. The login is refused only if that other session is also limited.
            for (UserSessionImpl userSession : _activeUserSessions.values()) {
                if (StringUtils.isBlank(userSession.getAccountName()) ? userSession
                        .getRealUsername().equals(realUsername)
                        : chargeAccount != null && userSession.getAccountName().equals(
                                chargeAccount
                                        .getAccountFullName())) {
                    KMServiceManager.UserSession.CounterTicket otherCounterTicket = userSession
                            .internalGetCounterTicket(1, 1, 1);

                    if (otherCounterTicket.getColorLimit() >= 0
                            || otherCounterTicket.getMonochromeLimit() >= 0) {
                        throw new ServiceException(
                                "multiple login disabled",
                                Messages.getString(
                                        MESSAGES_CLASS,
                                        locale,
                                        "multiple-login-denied"));
                    }
                }
            }
        }

        // Reached only after every check passes. The new session is registered and becomes the
        // panel session that getCurrentPanelUserSession returns.
        _activeUserSessions.put(newUserSession.getId(), newUserSession);
        debug("-- " + _activeUserSessions.size() + " user sessions active");
        _currentPanelUserSession = newUserSession;
        debug("-- current panel user"
                + ((_currentPanelUserSession == null) ? "none"
                        : _currentPanelUserSession.getRealUsername()));

        return newUserSession;
    }

    @Override
    public synchronized String decodeCard(String manufacturer, String product,
            int cardType, byte[] data) throws ServiceException {

        // The raw card bytes are logged as hex before any validation.
        if (logger.isDebugEnabled())
            logger.debug("Card authentication details:  Manufacturer: "
                    + manufacturer + " Product: " + product + " Card Type: "
                    + cardType + " Data Raw (Hex): "
                    + new String(Hex.encodeHex(data)));

        String cardNumber = null;

        // First known reader. It needs its expected product, card type 1 and at least 16 bytes.
        // The number is the first four bytes read least significant first, as an unsigned value.
        // Example: bytes 01 02 00 00 give 0x201, that is 513; bytes 00 00 00 80 give 2147483648,
        // not a negative number, thanks to the 0xffffffffL mask.
        if (manufacturer.equals("SAXA,Inc.")) {
            if (!product.equals("HR330CS")) {
                throw new ServiceException("card authentication: invalid product: "
                        + product);
            }
            if (cardType != 1) {
                throw new ServiceException("card authentication: invalid card type: "
                        + cardType);
            }
            if (data == null || data.length < 16) {
                throw new ServiceException("card authentication: invalid card bytes: "
                        + data);
            }
            // The first four bytes hold the card number, least significant
            // byte first.
            long cardNo = ((int) ((0xff & data[3]) << 24
                    | (0xff & data[2]) << 16 | (0xff & data[1]) << 8 | (0xff & data[0]) << 0))
                    & 0xffffffffL;

            cardNumber = Long.toString(cardNo);
        } else if (manufacturer.equals("OMNIKEY")) {
            // Second known reader. It needs a product name with the expected prefix, card type 8
            // and at least 16 bytes, and decoding is handed to KMCardDecoder with the configured
            // type key.
            if (!product.startsWith("CardMan")) {
                throw new ServiceException("card authentication: invalid product: "
                        + product);
            }

            if (cardType != 8) {
                throw new ServiceException("card authentication: invalid card type: "
                        + cardType);
            }
            if (data == null || data.length < 16) {
                throw new ServiceException("card authentication: invalid card bytes: "
                        + data);
            }

            String cardDecoderTypeKey = _deviceManager.getExtDevIntAPI().getDeviceConfig(
                    _deviceID,
                    CONFIG_CARD_DECODER_HID);
            KMCardDecoder cardDecoder = new KMCardDecoder(cardDecoderTypeKey);
            cardNumber = cardDecoder.decode(data);

        }

        else {

            // Strip trailing 0xFF padding
            int padPos;
            // Any other reader: trailing 0xFF bytes are skipped, and padPos ends as the length of
            // the data without them.
            for (padPos = data.length; padPos > 0
                    && data[padPos - 1] == (byte) 0xFF; padPos--)
                ;

            boolean asciiOnly = true;
            for (int i = 0; i < padPos; i++) {
                // Java bytes are signed, so any value of 0x80 or more reads as negative and fails
                // the < 32 test; the > 127 test can never be true on its own.
                if ((data[i] < 32) || (data[i] > 127)) {
                    asciiOnly = false;
                    break;
                }
            }

            // Printable data is used as is, anything else as hex
            if (asciiOnly)
                cardNumber = new String(data).substring(0, padPos);
            else
                cardNumber = new String(Hex.encodeHex(data));

            if (logger.isDebugEnabled()) {
                String message = "Card authentication: Generic card reader:  Manufacturer: '"
                        + manufacturer
                        + "'"
                        + " Product: '"
                        + product
                        + "'"
                        + " Card Type: '"
                        + cardType
                        + "'"
                        + " Card number: '" + cardNumber + "'";
                logger.debug(message);
            }

            return cardNumber;
        }

        return cardNumber;
    }

    /**
     * One login on the device. It holds the real and external names, the charge account and the
     * session's current pull print session. Being an inner class, it reaches the device's config,
     * API and session map directly.
     */
    class UserSessionImpl implements KMServiceManager.UserSession {
        private final long _id;

        private final String _realUsername;
        private final String _externalUsername;
        /**
         * Null means charges go to the user's personal account.
         */
        private final SharedAccount _sharedAccount; // or null for the
        // personal account

        private boolean _gotCounterTicket;
        /**
         * At most one pull print session per user session; starting a new one replaces the old.
         */
        private PullPrintSessionImpl _currentPullPrintSession;

        private UserSessionImpl(long id, String realUsername,
                String externalUsername, SharedAccount account) {
            _id = id;
            _realUsername = realUsername;
            _externalUsername = externalUsername;
            _sharedAccount = account;
        }

        @Override
        public String getRealUsername() {
            return _realUsername;
        }

        @Override
        public String getExternalUsername() {
            return _externalUsername;
        }

        @Override
        public long getId() {
            return _id;
        }

        @Override
        public List<String> getLoginMessage() {
            // Will show user credit and jobs pending release

            Locale locale = getDeviceConfigLocale();

            // Credit of the charge account, or of the personal account when there is none.
            double credit = _deviceManager.getExtDevIntAPI().getAvailableCredit(
                    _deviceID, _realUsername, _sharedAccount != null ? _sharedAccount.getAccountId()
                            : null);

            boolean limitCopies = _deviceManager.getExtDevIntAPI()
                    .getDeviceFunctions(_deviceID)
                    .contains(ExtDeviceFunction.COPIER);

            List<String> lines = new LinkedList<String>();

            // The credit line is shown only on devices with the copier function and only for zero
            // or positive credit, which matches when internalGetCounterTicket imposes limits.
            if (limitCopies && credit >= 0) {
                lines.add(Messages.getString(MESSAGES_CLASS, locale,
                        "your-credit")
                        + ": "
                        + _deviceManager.getExtDevIntAPI().formatBalance(credit));
            }

            // The held job count is shown only on devices with the release function, and release
            // instructions only when at least one job is waiting.
            if (_deviceManager.getExtDevIntAPI()
                    .getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.RELEASE)) {
                int pendingJobCount = _deviceManager.getExtDevIntAPI()
                        .getHeldPrintJobs(_deviceID, _realUsername, -1, -1).size();
                lines.add(Messages.getString(MESSAGES_CLASS, locale,
                        "jobs-pending-release", String
                                .valueOf(pendingJobCount)));
                if (pendingJobCount > 0) {
                    lines
                            .add(Messages
                                    .getString(MESSAGES_CLASS, locale,
                                            "release-instructions"));
                }
            }

            // A blank line separates the session lines from the general instructions.
            lines.add("");
            lines.add(Messages.getString(MESSAGES_CLASS, locale,
                    "general-operating-instructions"));

            return lines;
        }

        @Override
        public String getAccountName() {
            return _sharedAccount != null ? _sharedAccount
                    .getAccountFullName() : "";
        }

        @Override
        public void notifyCounter(int copyTotal, int copyTotalLarge,
                int numberOfPrints, int copyBlackRegular,
                int copyBlackLarge, int copySingleColorRegular,
                int copySingleColorLarge, int copy2ColorRegular,
                int copy2ColorLarge, int copyFullColorRegular,
                int copyFullColorLarge, int printBlackRegular,
                int printBlackLarge, int print2ColorRegular,
                int print2ColorLarge, int printFullColorRegular,
                int printFullColorLarge, int scannedBlackRegular,
                int scannedBlackLarge, int scannedColorRegular,
                int scannedColorLarge, int scansRegular, int scansLarge,
                int faxSent) throws ServiceException {

            // When this notification comes in, the user is done with the
            // device, so the user session is removed.

            debug("notifyCounter: copyTotal="
                    + copyTotal
                    + ",copyTotalLarge="
                    + copyTotalLarge
                    + ","
                    + "numberOfPrints="
                    + numberOfPrints
                    + ","
                    + "copyBlackRegular="
                    + copyBlackRegular
                    + ",copyBlackLarge="
                    + copyBlackLarge
                    + ","
                    + "copySingleColorRegular="
                    + copySingleColorRegular
                    + ",copySingleColorLarge="
                    + copySingleColorLarge
                    + ","
                    + "copy2ColorRegular="
                    + copy2ColorRegular
                    + ",copy2ColorLarge="
                    + copy2ColorLarge
                    + ","
                    + "copyFullColorRegular="
                    + copyFullColorRegular
                    + ",copyFullColorLarge="
                    + copyFullColorLarge
                    + ","
                    + "printBlackRegular="
                    + printBlackRegular
                    + ",printBlackLarge="
                    + printBlackLarge
                    + ","
                    + "print2ColorRegular="
                    + print2ColorRegular
                    + ",print2ColorLarge="
                    + print2ColorLarge
                    + ","
                    + "printFullColorRegular="
                    + printFullColorRegular
                    + ",printFullColorLarge="
                    + printFullColorLarge
                    + ","
                    + "scannedBlackRegular="
                    + scannedBlackRegular
                    + ",scannedBlackLarge="
                    + scannedBlackLarge
                    + ","
                    + "scannedColorRegular="
                    + scannedColorRegular
                    + ",scannedColorLarge="
                    + scannedColorLarge
                    + ","
                    + "scansRegular="
                    + scansRegular
                    + ",scansLarge="
                    + scansLarge + ",faxSent=" + faxSent);

            // The session is removed from the map and the panel, under the device lock, before any
            // charging, so a charging failure below still ends the session.
            synchronized (KMDeviceImpl.this) {
                _activeUserSessions.remove(_id);
                debug("-- " + _activeUserSessions.size() + " user sessions active");
                if (_currentPanelUserSession == this)
                    _currentPanelUserSession = null;
                debug("-- current panel user"
                        + ((_currentPanelUserSession == null) ? "none"
                                : _currentPanelUserSession.getRealUsername()));
            }

            // Append job cost on here

            EscrowTransactionDetails transaction = _deviceManager
                    .getExtDevIntAPI().beginEscrowTransaction(_deviceID,
                            _realUsername,
                            _sharedAccount != null ? _sharedAccount.getAccountId() : null);

            // Duplex is inferred when fewer prints were reported than sides printed. Example:
            // copyTotal 10, copyTotalLarge 0 and numberOfPrints 5 give 5 < 10, so all job details
            // below are marked duplex. The single flag applies to every entry.
            int sidesPrinted = copyTotal - copyTotalLarge;

            boolean detectDuplex = _deviceManager
                    .getExtDevIntAPI()
                    .getDeviceConfig(_deviceID, CONFIG_DUPLEX_DETECTION)
                    .equalsIgnoreCase("Y");
            boolean isDuplex = detectDuplex && (numberOfPrints < sidesPrinted);

            debug("notifyCounter: detectDuplex=" + detectDuplex
                    + ",isDuplex=" + isDuplex);

            String paperSizeRegular = _deviceManager
                    .getExtDevIntAPI()
                    .getDeviceConfig(_deviceID,
                            CONFIG_LIMIT_PAPER_SIZE_REGULAR);
            String paperSizeLarge = _deviceManager.getExtDevIntAPI()
                    .getDeviceConfig(_deviceID, CONFIG_LIMIT_PAPER_SIZE_LARGE);
            _deviceManager.getExtDevIntAPI()
                    .getDeviceConfig(_deviceID, CONFIG_LIMIT_PAPER_SIZE_LARGE);

            _deviceManager
                    .getExtDevIntAPI()
                    .completeEscrowTransaction(
                            transaction.getEscrowTransactionId(),
                            -1,
                            "",
                            true,
                            Arrays
                                    .asList(new JobDetails[] {
                                            new CopyDetails(paperSizeRegular, true, isDuplex, Math.max(
                                                    0,
                                                    copyBlackRegular + printBlackRegular + scannedBlackRegular
                                                            - 2
                                                            * (copyBlackLarge + printBlackLarge + scannedBlackLarge))),
                                            // Note: taking off "large" items
                                            // off this list, as that would only
                                            // leave those "regular" items.
                                            new CopyDetails(
                                                    paperSizeRegular,
                                                    false,
                                                    isDuplex,
                                                    Math.max(
                                                            0,
                                                            copySingleColorRegular
                                                                    + copy2ColorRegular
                                                                    + copyFullColorRegular
                                                                    + print2ColorRegular
                                                                    + printFullColorRegular
                                                                    + scannedColorRegular
                                                                    - 2
                                                                    * (copySingleColorLarge
                                                                            + copy2ColorLarge
                                                                            + copyFullColorLarge
                                                                            + print2ColorLarge
                                                                            + printFullColorLarge + scannedColorLarge))),
                                            new CopyDetails(paperSizeLarge,
                                                    true, isDuplex,
                                                    (copyBlackLarge + printBlackLarge + scannedBlackLarge)),
                                            new CopyDetails(
                                                    paperSizeLarge,
                                                    false,
                                                    isDuplex,
                                                    (copySingleColorLarge
                                                            + copy2ColorLarge
                                                            + copyFullColorLarge
                                                            + print2ColorLarge
                                                            + printFullColorLarge + scannedColorLarge)),
                                            new ScanJobDetails(
                                                    "[scanning]",
                                                    Math.max(
                                                            0,
                                                            scansRegular
                                                                    - 2
                                                                    * scansLarge
                                                                    - faxSent)
                                                            + scansLarge),
                                            new FaxJobDetails(
                                                    "[fax]", faxSent) }));
        }

        @Override
        public void getFunctionLimitation() {
            // Only logs; no limitation is computed here.
            debug("getFunctionLimitation");
        }

        @Override
        public CounterTicket getCounterTicket(int monochromeLimit,
                int colorLimit, int totalLimit) {
            debug("getCounterTicket: monochromeLimit=" + monochromeLimit + ",colorLimit="
                    + colorLimit + ",totalLimit=" + totalLimit);

            CounterTicket counterTicket;
            // Later calls in the same session get zero for both limits, while -1 elsewhere in this
            // class means no limit.
            if (_gotCounterTicket) {
                logger.debug("--> already got counter ticket");
                counterTicket = new CounterTicket() {

                    @Override
                    public int getColorLimit() {
                        return 0;
                    }

                    @Override
                    public int getMonochromeLimit() {
                        return 0;
                    }
                };
            } else {
                // The requested limits are passed on but have no effect inside
                // internalGetCounterTicket.
                counterTicket = internalGetCounterTicket(monochromeLimit,
                        colorLimit, totalLimit);
                _gotCounterTicket = true;
            }
            logger.debug("--> monochromeLimit="
                    + counterTicket.getMonochromeLimit() + ",colorLimit="
                    + counterTicket.getColorLimit());
            return counterTicket;
        }

        private CounterTicket internalGetCounterTicket(
                int monochromeLimit, int colorLimit, int totalLimit) {

            boolean limitCopies = _deviceManager.getExtDevIntAPI()
                    .getDeviceFunctions(_deviceID)
                    .contains(ExtDeviceFunction.COPIER);
            // Without the copier function nothing is limited, and -1 is returned for both limits.
            if (!limitCopies) {
                debug("not limiting copies");
                return new CounterTicket() {
                    @Override
                    public int getColorLimit() {
                        return -1;
                    }

                    @Override
                    public int getMonochromeLimit() {
                        return -1;
                    }
                };
            }

            String limitReferencePaperSize = _deviceManager
                    .getExtDevIntAPI().getDeviceConfig(_deviceID,
                            CONFIG_LIMIT_REFERENCE_PAPER_SIZE);
            // Both reference settings price one page at a fixed size and duplex, whatever the user
            // actually copies.
            boolean limitReferenceDuplex = getDeviceConfigBoolean(CONFIG_LIMIT_REFERENCE_DUPLEX);
            // Caps each limit. A blank, "default" or unparsable setting gives 999999.
            int maxPagesPerLogin = getDeviceConfigInt(
                    CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN, MAX_PAGES_DEFAULT);

            debug("limit reference size: "
                    + limitReferencePaperSize + " duplex: " + limitReferenceDuplex);

            PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum
                    .findMatchingSize(limitReferencePaperSize);

            Long sharedAccountId = _sharedAccount == null ? null
                    : _sharedAccount.getAccountId();

            double grayscaleCostPerPage = _deviceManager.getExtDevIntAPI()
                    .calculatePageCost(_deviceID, _realUsername,
                            sharedAccountId, limitReferencePaperSizeEnum,
                            true /* true gets monochrome price */,
                            limitReferenceDuplex);
            double colorCostPerPage = _deviceManager.getExtDevIntAPI()
                    .calculatePageCost(_deviceID, _realUsername,
                            sharedAccountId, limitReferencePaperSizeEnum,
                            false /* false gets colour price */,
                            limitReferenceDuplex);

            double credit = _deviceManager.getExtDevIntAPI().getAvailableCredit(
                    _deviceID, _realUsername, _sharedAccount != null ? _sharedAccount.getAccountId()
                            : null);

            debug("credit: " + credit);

            int tempGrayscalePages;
            int tempColorPages;

            // Negative credit is treated as no limit on either kind of page.
            if (credit < 0.0) {
                tempGrayscalePages = -1;
                tempColorPages = -1;
            } else {
                // Pages are credit divided by page cost, rounded down, after adding 0.001 to
                // offset floating point error. Example: 0.30 / 0.10 is 2.9999999999999996 in
                // double and would give 2; 0.301 / 0.10 gives 3. A cost of zero or less gives -1,
                // and the result never exceeds maxPagesPerLogin.
                double ROUND_UP_HACK = 0.001;
                tempGrayscalePages = grayscaleCostPerPage > 0 ? Math
                        .min((int) ((credit + ROUND_UP_HACK) / grayscaleCostPerPage),
                                maxPagesPerLogin) : -1;
                tempColorPages = colorCostPerPage > 0 ? Math
                        .min((int) ((credit + ROUND_UP_HACK) / colorCostPerPage),
                                maxPagesPerLogin) : -1;
            }

            // Users not allowed colour copying get a colour limit of zero, overriding even the
            // unlimited -1.
            if (!_deviceManager.getExtDevIntAPI().allowColorCopying(
                    _deviceID, _realUsername)) {
                tempColorPages = 0;
            }

            // Final copies so the anonymous ticket below can capture them.
            final int maxGrayscalePages = tempGrayscalePages;
            final int maxColorPages = tempColorPages;

            return new CounterTicket() {
                @Override
                public int getColorLimit() {
                    return maxColorPages;
                }

                @Override
                public int getMonochromeLimit() {
                    return maxGrayscalePages;
                }
            };
        }

        @Override
        public void returnCounterTicket(int monochromeLimit,
                int colorLimit, int totalLimit, boolean isTotal) {
            // Only logs the returned ticket; no balance or session state changes.
            debug("returnCounterTicket: monochromeLimit=" + monochromeLimit + ",colorLimit="
                    + colorLimit + ",totalLimit=" + totalLimit + ",isTotal=" + isTotal);
        }

        private void debug(String message) {
            KMDeviceImpl.this.debug("(user/" + _realUsername + "/"
                    + _id + "): " + message);
        }

        /**
         * Replaces any current pull print session. The old session's ID is no longer accepted by
         * getPullPrintSession.
         */
        @Override
        public synchronized KMServiceManager.PullPrintSession startPullPrintSession() {
            _currentPullPrintSession = null;
            _currentPullPrintSession = new PullPrintSessionImpl();
            return _currentPullPrintSession;
        }

        synchronized PullPrintSessionImpl getPullPrintSession(String sessionID)
                throws ServiceException {
            // The caller's session ID must match the current pull print session; a replaced or
            // disconnected session is refused.
            if (_currentPullPrintSession == null
                    || !_currentPullPrintSession.getSessionID().equals(sessionID)) {
                throw new ServiceException(
                        "no current pull print session with ID=" + sessionID);
            }

            return _currentPullPrintSession;
        }

        /**
         * Lists and acts on the user's held print jobs. Jobs are addressed by small per-session
         * numbers that updateJobList maps to the backend's job event ids.
         */
        class PullPrintSessionImpl implements KMServiceManager.PullPrintSession {

            private final String _sessionID;

            /*
             * External job ids are a per-session counter, mapped to the
             * internal job event ids.
             */
            private List<Integer> _externalIdList = Collections.emptyList();
            private Map<Integer, String> _mapExternalToInternalId = Collections
                    .emptyMap();

            /**
             * Never reset, so each updateJobList gives fresh numbers and numbers from an earlier
             * listing stop resolving. Example: three jobs listed as 0, 1, 2 become 3, 4, 5 after a
             * refresh.
             */
            private int externalJobIdSerial = 0;

            private PullPrintSessionImpl() {
                // The session ID is 16 decimal digits drawn from SecureRandom.
                Random random = new SecureRandom();

                String sessionID = "";
                while (sessionID.length() < 16) {
                    sessionID += String.valueOf(random.nextInt(10));
                }
                _sessionID = sessionID;
            }

            @Override
            public String getSessionID() {
                return _sessionID;
            }

            @Override
            public void disconnect() {
                // Locks the owning user session, as startPullPrintSession and getPullPrintSession
                // do. The field is cleared whether or not this object is still the current
                // session.
                synchronized (UserSessionImpl.this) {
                    _currentPullPrintSession = null;
                }
            }

            @Override
            public void setPrintLimitation(short bwPrint, short colorPrint) {
                // Only logs; print limits sent by the device are not applied.
                debug("setPrintLimitation: bwPrint="
                        + bwPrint + ",colorPrint=" + colorPrint);
            }

            @Override
            public void getApplicationConfiguration() {
                debug("getApplicationConfiguration");
            }

            @Override
            public synchronized void updateJobList() {
                debug("updateJobList");

                // The new list and map are built in locals and then swapped in as unmodifiable
                // views, so synchronized readers never see a half-built listing.
                List<Integer> tempExternalIdList = new LinkedList<Integer>();
                Map<Integer, String> tempMapExternalToInternalId = new HashMap<Integer, String>();

                List<HeldPrintJob> heldJobs = _deviceManager
                        .getExtDevIntAPI().getHeldPrintJobs(_deviceID,
                                _realUsername, -1, -1);
                for (HeldPrintJob job : heldJobs) {
                    int externalJobId = externalJobIdSerial++;
                    tempExternalIdList.add(externalJobId);
                    tempMapExternalToInternalId.put(externalJobId, job
                            .getJobEventId());
                }

                _externalIdList = Collections.unmodifiableList(tempExternalIdList);
                _mapExternalToInternalId = Collections
                        .unmodifiableMap(tempMapExternalToInternalId);
            }

            @Override
            public synchronized int getJobCount() {
                debug("getJobCount ->" + _externalIdList.size());
                return _externalIdList.size();
            }

            @Override
            public synchronized List<Integer> getJobIDs(int offset, int count) {
                debug("getJobIDs: offset=" + offset + ", count=" + count);
                return ListUtils.applyOffsetAndLimit(_externalIdList, offset,
                        count);
            }

            @Override
            public String getJobDisplaySummary(int id) throws ServiceException {
                Locale locale = getDeviceConfigLocale();

                HeldPrintJob job = _deviceManager
                        .getExtDevIntAPI().getHeldPrintJob(_deviceID,
                                _realUsername, getInternalId(id));
                // When the system release-any setting is "Y", the summary starts with the user who
                // printed the job, since the list may hold jobs of more than one user.
                boolean isReleaseAny = "Y"
                        .equalsIgnoreCase(_deviceManager
                                .getExtDevIntAPI()
                                .getDeviceConfig(
                                        _deviceID,
                                        "system.is-release-any"));

                // An id that is mapped, but whose job the backend no longer returns, shows the
                // bracketed job-expired text. An unmapped id has already thrown in getInternalId.
                // Document names are cut to 35 characters.
                return job == null ? "["
                        + Messages.getString(MESSAGES_CLASS, locale,
                                "job-expired") + "]"
                        : ((isReleaseAny ? job.getPrintedByUser() + " " : "")//
                         + job.getFormattedJobCost() + " " + job.getDocumentName().substring(
                        0, Math.min(35, job.getDocumentName().length())));

            }

            @Override
            public List<String> getJobDisplayDetails(int id)
                    throws ServiceException {

                // getInternalId is called here for the log line too, so an unlisted id throws
                // before any lookup.
                debug("getJobDisplayDetails: id=" + id + "/" + getInternalId(id));

                Locale locale = getDeviceConfigLocale();
                List<String> jobDisplayDetails;

                HeldPrintJob job = _deviceManager
                        .getExtDevIntAPI().getHeldPrintJob(_deviceID,
                                _realUsername, getInternalId(id));

                if (job == null) {
                    jobDisplayDetails = Arrays.asList("["
                            + Messages.getString(MESSAGES_CLASS, locale,
                                    "job-expired") + "]");
                } else {
                    String time = MEDIUM_DATE_TIME_FORMAT.format(job.getTime());
                    // Details allow up to 100 characters of the document name, against 35 in the
                    // summary.
                    String docName = job.getDocumentName().substring(0,
                            Math.min(100, job.getDocumentName().length()));
                    String grayscaleValue = Messages
                            .getString(MESSAGES_CLASS, locale, job
                                    .isGrayscale() ? "grayscale-yes"
                                    : "grayscale-no");

                    jobDisplayDetails = Arrays.asList(
                            Messages.getString(MESSAGES_CLASS, locale, "time")
                                    + ": " + time,
                            Messages.getString(MESSAGES_CLASS, locale, "user")
                                    + ": " + job.getPrintedByUser(),
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "document")
                                    + ": " + docName,
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "pages")
                                    + ": " + job.getTotalPages(),
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "cost")
                                    + ": " + job.getFormattedJobCost(),
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "grayscale")
                                    + ": " + grayscaleValue,
                            Messages.getString(MESSAGES_CLASS, locale,
                                    "paper-size")
                                    + ": " + job.getPaperSizeName()

                    );
                }

                return jobDisplayDetails;
            }

            @Override
            public List<String> printJobs(List<Integer> jobIDs)
                    throws ServiceException {
                Locale locale = getDeviceConfigLocale();

                String s = "printJobs: ";
                // Every id is mapped before anything is released, so a single unlisted id throws
                // and no job is released.
                for (Integer jobID : jobIDs) {
                    s += jobID + "/" + getInternalId(jobID) + " ";
                }
                debug(s);

                List<String> screenMessage = new LinkedList<String>();

                screenMessage.add(Messages.getString(MESSAGES_CLASS, locale,
                        "job-status")
                        + ":");
                screenMessage.add("");

                List<String> eventIdsToRelease = new ArrayList<String>();
                for (Integer jobID : jobIDs) {
                    eventIdsToRelease.add(getInternalId(jobID));
                }

                // All selected jobs go to the backend in one release call. Only the status part of
                // the result is used.
                Pair<ReleaseEventStatus, Integer> releaseResult = _deviceManager
                        .getExtDevIntAPI().releaseHeldPrintEvents(_deviceID,
                                _realUsername, eventIdsToRelease);

                // The panel gets a header, a blank line and one status line. Statuses not listed
                // show a fixed English text with the status name.
                switch (releaseResult.get0()) {
                case Success:
                    screenMessage.add(Messages.getString(MESSAGES_CLASS,
                            locale, "queueing2"));
                    break;
                case NotEnoughCredit:
                    screenMessage.add(Messages.getString(MESSAGES_CLASS,
                            locale, "release-insufficient-balance2"));
                    break;
                case NoPotentialRedirectQueues:
                    screenMessage.add(Messages.getString(MESSAGES_CLASS,
                            locale, "no-redirect-queues"));
                    break;
                default:
                    screenMessage.add("Unable to release print jobs. Error: "
                            + releaseResult.get0().name());
                    break;
                }

                return screenMessage;
            }

            @Override
            public synchronized List<String> printAllJobs()
                    throws ServiceException {
                debug("printAllJobs");
                // Releases whatever the last updateJobList listed, not a fresh listing.
                return printJobs(_externalIdList);
            }

            @Override
            public void deleteJobs(List<Integer> jobIDs)
                    throws ServiceException {
                String s = "deleteJobs: ";
                for (Integer jobID : jobIDs) {
                    s += jobID + "/" + getInternalId(jobID) + " ";
                }
                debug(s);

                // Each job is cancelled one by one by its event id, and the list is then
                // refreshed, which renumbers every remaining job.
                for (Integer id : jobIDs) {
                    _deviceManager.getExtDevIntAPI()
                            .cancelHeldPrintEvent(getInternalId(id));
                }

                updateJobList();
            }

            @Override
            public synchronized void deleteAllJobs() throws ServiceException {
                debug("deleteAllJobs");
                // Deletes whatever the last updateJobList listed.
                deleteJobs(_externalIdList);
            }

            private synchronized String getInternalId(int id)
                    throws ServiceException {
                // Resolves a number against the latest listing only; an unknown number throws
                // rather than returning null.
                String internalID = _mapExternalToInternalId.get(id);

                if (internalID == null) {
                    throw new ServiceException("job id not listed: " + id);
                }

                return internalID;
            }

            private void debug(String message) {
                // Log lines nest as device, then user and session id, then pull print session ID,
                // so one device's log can be followed per session.
                UserSessionImpl.this.debug("(pullprint/"
                        + _sessionID + "): " + message);

            }

            @Override
            public String getJobDetailsTitle() {
                return Messages.getString(MESSAGES_CLASS,
                        getDeviceConfigLocale(), "job-details-title");
            }

            @Override
            public String getJobListTitle() {
                return Messages.getString(MESSAGES_CLASS,
                        getDeviceConfigLocale(), "job-list-title");
            }
        }

    }

    synchronized UserSessionImpl getCurrentPanelUserSession()
            throws ServiceException {
        // Throws when no login is current, which includes right after any authenticate attempt
        // that failed.
        if (_currentPanelUserSession == null) {
            throw new ServiceException("no current user session");
        }
        return _currentPanelUserSession;
    }

    synchronized UserSessionImpl getUserSession(long sessionId)
            throws ServiceException {
        // Looks up a live session; once notifyCounter has run for a session, its id is no longer
        // found.
        UserSessionImpl userSession = _activeUserSessions.get(sessionId);
        if (userSession == null) {
            throw new ServiceException("no such user session: " + sessionId);
        }
        return userSession;
    }

    private boolean getDeviceConfigBoolean(String key) {
        String value = _deviceManager.getExtDevIntAPI().getDeviceConfig(
                _deviceID, key);
        // Only values starting with "Y" in any case count as true, so "yes" is true and a missing
        // value is false.
        return value != null && value.toUpperCase().startsWith("Y");
    }

    private int getDeviceConfigInt(String key, int defaultValue) {
        String textValue = _deviceManager.getExtDevIntAPI().getDeviceConfig(
                _deviceID, key);
        try {
            // Blank text, "default" or anything Integer cannot parse falls back to defaultValue.
            // Example: "abc" for the max-pages key gives 999999.
            return StringUtils.isBlank(textValue)
                    || textValue.equalsIgnoreCase("default") ? defaultValue
                    : Integer.valueOf(textValue);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    private Locale getDeviceConfigLocale() {
        String localeText = _deviceManager.getExtDevIntAPI().getDeviceConfig(
                _deviceID, CONFIG_LOCALE);

        Locale locale;
        // Example: "default" uses the JVM default locale, "pt_BR" gives language pt with country
        // BR, and "fr" gives the language alone. Text starting with "_" has its underscore at
        // index 0 and goes to the single-argument branch.
        if (localeText.equalsIgnoreCase("default")) {
            locale = Locale.getDefault();
        } else if (localeText.indexOf("_") > 0) {
            locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
        } else {
            locale = new Locale(localeText);
        }
        return locale;
    }

    private void debug(String message) {
        // Every log line is prefixed with the device's debug name and id.
        logger.debug("(" + _debugName + "/" + _deviceID + "):" + message);
    }
}

/*
 * Runs one device's panel login and charging flow against ExtDeviceIntegrationAPI. A login passes
 * through preAuthenticate, then checkPin and setAccount when they are asked for, and these fill
 * the tentative fields; authenticate then turns them into a UserSessionImpl, stores it in a map
 * under a serial id and makes it the current panel user. Each session opens an escrow transaction
 * and schedules tasks on a shared Timer that complete the escrow, commit late job details and end
 * the session, while copy, scan and fax details collect on it. A pull-print session inside a user
 * session maps short numeric job ids to held-job event ids for listing, releasing and deleting.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CopyDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.EscrowTransactionDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobType;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.UserPasswordAuthResponse;
import biz.brarorex.pcng.ext.device.konicaminolta.KMCardDecoder;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.DeviceService;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.PreAuthResult;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.PullPrintSession;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.StatusCallback;
import biz.brarorex.pcng.ext.device.konicaminolta3.KMServiceManager.UserSession;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Methods marked synchronized lock this instance, which guards the session map and the panel user.
 * Each UserSessionImpl locks itself for its own escrow, job and timer state.
 */
public class KMDeviceImpl implements DeviceService, OpenAPIConstants, CustomizationConstants {

    private static final Log logger = LogFactory.getLog(KMDeviceImpl.class);

    /**
     * Every Messages lookup in this class passes this class along with the message key and, where
     * one is given, a locale.
     */
    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;
    /**
     * Formats the last-inbound time and held-job times in medium date and time style with English
     * month names; the null time zone argument selects the default zone. FastDateFormat instances
     * can be shared across threads, so one static instance serves every caller.
     */
    private static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM, null, Locale.ENGLISH);

    private static final String CONFIG_PREFIX = "ext-device.";
    private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";

    /**
     * Per-device setting keys, each read through getDeviceConfig for this device. The email-sender
     * and compatibility-mode flags count as true when their value starts with Y, the three timeout
     * values are minutes parsed by getDeviceConfigInt, and allow-multiple-login is compared with
     * N.
     */
    private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX + "restricted.allow-multiple-login";
    private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
    private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";
    private static final String CONFIG_EMAIL_PERSONALIZED_SENDER = KM_CONFIG_PREFIX + "email.personalized-sender";
    private static final String CONFIG_TIMEOUT_ESCROW = KM_CONFIG_PREFIX + "timeout.escrow.mins";
    private static final String CONFIG_TIMEOUT_LATE_JOB = KM_CONFIG_PREFIX + "timeout.late-job.mins";
    private static final String CONFIG_TIMEOUT_SESSION = KM_CONFIG_PREFIX + "timeout.session.mins";
    private static final String CONFIG_COMPATIBILITY_MODE = KM_CONFIG_PREFIX + "compatibility-mode";

    /**
     * Fallback timeouts in minutes, used when the matching setting is blank, "default" or not a
     * number. The eager escrow value replaces the 60-minute one for instances built with
     * eagerTimeout, and the session default of 24 * 60 is one day.
     */
    private static final int DEFAULT_TIMEOUT_ESCROW_MINS = 60;
    private static final int DEFAULT_EAGER_TIMEOUT_ESCROW_MINS = 10;
    private static final int DEFAULT_TIMEOUT_LATE_JOB_MINS = 10;
    private static final int DEFAULT_TIMEOUT_SESSION_MINS = 24 * 60;

    /**
     * One Timer shared by every device instance and every session. java.util.Timer runs all its
     * tasks one after another on a single background thread, so a slow task delays the others, and
     * each task is wrapped in SafeTimerTask so that a thrown error cannot stop that thread.
     */
    private static final Timer TIMER = new Timer();

    private final ExtDeviceIntegrationAPI _extDevIntApi;
    private final long _deviceID;
    private final String _debugName;
    private final StatusCallback _statusCallback;
    /**
     * Chooses the shorter default escrow timeout; it has no effect when CONFIG_TIMEOUT_ESCROW
     * holds a number.
     */
    private final boolean _eagerTimeout;

    /**
     * Sessions that have authenticated and not yet ended, keyed by their serial id. Entries are
     * added in authenticate and removed only by endSession, in both cases under this instance's
     * lock.
     */
    private final Map<Long, UserSessionImpl> _activeUserSessions = new HashMap<Long, UserSessionImpl>();

    /**
     * Session the panel currently acts for; getCurrentPanelUserSession throws while it is null.
     * preAuthenticate clears it without ending the session, and endSession clears it only when it
     * points to the session being ended.
     */
    private UserSessionImpl _currentPanelUserSession;
    /**
     * Source of session ids, starting at 1 and post-incremented for each new session, so ids are
     * never reused within one instance.
     */
    private int _userSessionIdSerial = 1;
    /**
     * Login state carried between the separate calls of one login. preAuthenticate resets all
     * four, the card and ID fields keep the number for checkPin, setAccount sets the account, and
     * authenticate reads the username and the account. A null _tentativeAccount means the personal
     * account.
     */
    private String _tentativeUsername;
    private String _tentativeCardNumber;
    private String _tentativeIDNumber;
    private SharedAccount _tentativeAccount;

    /**
     * Package-private, so instances are created from within this package. The callback receives
     * the status text that updateStatus builds.
     */
    KMDeviceImpl(ExtDeviceIntegrationAPI extDevIntApi, long deviceID, String debugName, StatusCallback statusCallback,
            boolean eagerTimeout) {
		_extDevIntApi = extDevIntApi;
		_deviceID = deviceID;
		_debugName = debugName;
		_statusCallback = statusCallback;
        _eagerTimeout = eagerTimeout;
	}

    /**
     * Sends one status line: the time of this call, then the panel user's real username or the
     * no-panel-user text, then the number of active sessions. The boolean tells the callback
     * whether a panel user is logged in. It is synchronized because it reads the session map and
     * the panel user.
     */
    synchronized void updateStatus() {
        Date now = new Date();
        _statusCallback.updateExternalStatus(Messages.getString(MESSAGES_CLASS, "last-inbound") + " "
            + MEDIUM_DATE_TIME_FORMAT.format(now) + ", "
            + (_currentPanelUserSession == null ? Messages.getString(MESSAGES_CLASS, "no-panel-user") : " "
                + Messages.getString(MESSAGES_CLASS, "panel-user") + ": " + _currentPanelUserSession.getRealUsername())
            + ", " + Messages.getString(MESSAGES_CLASS, "active-sessions") + ": "
            + (_activeUserSessions.size()), _currentPanelUserSession != null);
    }

    // *****************************************************************************************************************
    // Interface methods
    // *****************************************************************************************************************

    public synchronized void confirmConnect() {
        debug("confirmConnect");
    }

    /**
     * Returns the size of the list that getAccountNames pages through. That is the user's shared
     * accounts, filtered by searchText when it is not blank and fetched from offset 0 with a limit
     * of 500, plus one when the user may charge the personal account. It needs _tentativeUsername
     * from a successful preAuthenticate or checkPin and throws ServiceException otherwise.
     */
    public synchronized int getAccountCount(String searchText) throws ServiceException {
        debug("getAccountCount");
        if (StringUtils.isBlank(_tentativeUsername)) {
            throw new ServiceException("uh oh");
        }
        return (StringUtils.isNotBlank(searchText) ? _extDevIntApi.searchUserSharedAccountsByName(_tentativeUsername,
            false, searchText, false, 0, 500).size() : _extDevIntApi.getUserSharedAccounts(_tentativeUsername, false, 0,
            500).size())
            + (_extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargePersonal() ? 1 : 0);
    }

    /**
     * Pages through a virtual list. Position 0 holds the localized personal-account label when the
     * user may charge personally, and the shared accounts follow it. setAccount recognizes that
     * same label.
     */
    public synchronized List<String> getAccountNames(String searchText, int offset, int count)
        throws ServiceException {
        debug("getAccounts: searchText= " + searchText + ",start=" + offset + ",length=" + count);
        if (StringUtils.isBlank(_tentativeUsername)) {
            throw new ServiceException("uh oh");
        }
        Locale locale = getDeviceConfigLocale();
        boolean hasPersonal = _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername).isChargePersonal();
        List<String> accountNames = new LinkedList<String>();
        if (hasPersonal && offset == 0) {
            accountNames.add(Messages.getString(MESSAGES_CLASS, locale, "my-personal-account"));
        }
        // Shifts the window past the virtual entry. Example with a personal account: offset 0 and
        // count 10 give the label plus shared accounts 0 to 8 (adjusted count 9). Offset 10 and
        // count 10 ask for shared accounts from index 9 with count 10, which are list positions 10
        // to 19.
        int adjustedOffset = offset - (hasPersonal && offset > 0 ? 1 : 0);
        int adjustedCount = count - (hasPersonal && offset == 0 ? 1 : 0);
        List<SharedAccount> accounts = StringUtils.isNotBlank(searchText) ? _extDevIntApi
            .searchUserSharedAccountsByName(_tentativeUsername, false, searchText, false, adjustedOffset, adjustedCount)
            : _extDevIntApi.getUserSharedAccounts(_tentativeUsername, false, adjustedOffset, adjustedCount);
        for (SharedAccount account : accounts) {
            accountNames.add(account.getAccountFullName());
        }
        return accountNames;
    }

    /**
     * Pass-through to the integration API; it is not synchronized because it touches no state of
     * this instance.
     */
    public int getUserCount() {
        debug("getUserCount");
        return _extDevIntApi.getUserCount();
    }

    /**
     * Returns the API's page of user names unchanged.
     */
    public List<String> getUserNames(int offset, int count) {
        debug("getAccounts: start=" + offset + ",length=" + count);
        return _extDevIntApi.getUserNames(offset, count);
    }

    /**
     * First login step. It clears the tentative fields, detaches the current panel session (which
     * stays active) and checks that integration and the device are enabled. It then takes exactly
     * one path, in this priority: a non-null card number, auto-login, an entered username, an ID
     * number, or else an error. Failures surface as ServiceException with a localized panel
     * message. Success returns pinRequired, or ok or accountRequired from the account check at the
     * end.
     */
    public PreAuthResult preAuthenticate(String enteredUsername, String password, String idNumber, String cardNumber)
        throws ServiceException {
        debug("preAuthenticate: username=" + enteredUsername + ",password=<not logged>" + ",idNumber=" + idNumber
            + ",cardNumber=" + cardNumber);
        Locale locale = getDeviceConfigLocale();
        PreAuthResult preAuthResult;
        _tentativeUsername = null;
        _tentativeCardNumber = null;
        _tentativeIDNumber = null;
        _tentativeAccount = null;
        // A new login attempt ends the panel's link to the previous user. The old session keeps
        // its escrow and timers until they run out or returnCounterTicket ends it.
        if (_currentPanelUserSession != null) {
            debug("authentication invalidates current panel user session");
            _currentPanelUserSession = null;
        }

        // Both checks run before any credentials are looked at, so a disabled device refuses every
        // login path.
        if (!_extDevIntApi.isDeviceIntegrationEnabled()) {
            throw new ServiceException("-- device integration disabled", Messages.getString(MESSAGES_CLASS, locale,
                "device-integration-disabled"));
        }
        if (!_extDevIntApi.isDeviceEnabled(_deviceID)) {
            throw new ServiceException("-- device disabled", Messages.getString(MESSAGES_CLASS, locale,
                "device-disabled"));
        }

        // The card path wins even when a username and password were also sent; those are then used
        // only to associate an unknown card.
        if (cardNumber != null) {
            if (!_extDevIntApi.getAuthenticationOptions(_deviceID).isAllowLoginByCard()) {
                throw new ServiceException("card auth: not enabled", Messages
                    .getString(MESSAGES_CLASS, locale, "card-auth-disabled"));
            }
            // The first attempt uses an empty PIN. A PIN_REQUIRED answer sends the user to
            // checkPin, which retries with the stored card number.
            CardIDAuthResponse authResponse = _extDevIntApi.authenticateUserWithCard(_deviceID, cardNumber, "");
            // The status arrives as one of two enum types, GeneralAuthStatus or CardIDAuthStatus,
            // so each type is tested and switched on separately.
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                switch ((GeneralAuthStatus)authResponse.getStatus()) {
                case SUCCESS:
                    _tentativeUsername = authResponse.getUserName();
                    preAuthResult = PreAuthResult.ok;
                    break;
                case FAILED:
                    throw new ServiceException("card auth: failed", Messages.getString(MESSAGES_CLASS, locale,
                        "card-failed"));
                case USER_DISABLED:
                    throw new ServiceException("card auth: user disabled, username=" + authResponse.getUserName(),
                        Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                case ACCESS_DENIED:
                    throw new ServiceException("card auth: access denied, username=" + authResponse.getUserName(),
                        Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                default:
                    throw new ServiceException("card auth: invalid status");
                }
            } else if (authResponse.getStatus() instanceof CardIDAuthStatus) {
                switch ((CardIDAuthStatus)authResponse.getStatus()) {
                case PIN_REQUIRED:
                    _tentativeCardNumber = cardNumber;
                    preAuthResult = PreAuthResult.pinRequired;
                    break;
                case NEW_PIN_REQUIRED:
                    throw new ServiceException("card auth: new pin required: username=" + authResponse.getUserName(),
                        Messages.getString(MESSAGES_CLASS, locale, "new-pin-required"));
                case UNKNOWN_CARD_INVALID_TYPE:
                    throw new ServiceException("card auth: invalid card type", Messages.getString(MESSAGES_CLASS,
                        locale, "invalid-card-type"));
                // Unknown card. When username/password login is allowed and both values were
                // entered, the card is linked to that user. Every outcome still throws, and the
                // success case carries the association-success message, so this call never
                // produces a tentative user. Without credentials, the message asks for them.
                case UNKNOWN_CARD_REQUEST_ASSOCIATION:
                    if (!_extDevIntApi.getAuthenticationOptions(_deviceID).isAllowLoginByUsernamePassword()) {
                        throw new ServiceException("card association: no username/password", Messages.getString(
                            MESSAGES_CLASS, locale, "card-association-not-supported"));
                    } else if (StringUtils.isNotBlank(enteredUsername) && StringUtils.isNotBlank(password)) {
                        GeneralAuthStatus authResponse2 = _extDevIntApi.associateCardNoWithUserWithUsernamePassword(
                            _deviceID, enteredUsername, password, cardNumber);
                        switch (authResponse2) {
                        case SUCCESS:
                            throw new ServiceException("card associated", Messages.getString(MESSAGES_CLASS, locale,
                                "card-association-success"));
                        case FAILED:
                            throw new ServiceException("card association failed", Messages.getString(MESSAGES_CLASS,
                                locale, "password-auth-failed"));
                        default:
                            throw new ServiceException("card assocation: invalid status");
                        }
                    } else {
                        throw new ServiceException("card auth: card request association", Messages.getString(
                            MESSAGES_CLASS, locale, "card-request-association"));
                    }
                default:
                    throw new ServiceException("card auth: invalid status");
                }
            } else {
                throw new ServiceException("card auth: invalid status");
            }
        } else if (_extDevIntApi.getAuthenticationOptions(_deviceID).isEnableAutoLogin()) {
            // With auto-login on and no card, every call logs in as the configured user regardless
            // of any entered username. A getUserId result below zero means that user is not known.
            _tentativeUsername = _extDevIntApi.getAuthenticationOptions(_deviceID).getAutoLoginUserName();
            if (_extDevIntApi.getUserId(_tentativeUsername) < 0) {
                throw new ServiceException("auto-login: user does not exist: " + _tentativeUsername);
            }
            preAuthResult = PreAuthResult.ok;
        } else if (StringUtils.isNotBlank(enteredUsername)) {
            // This uses isEmpty rather than isBlank, so a password made only of spaces is still
            // sent for checking. On success the tentative user is taken from the response's real
            // username, not from the typed text.
            if (StringUtils.isEmpty(password)) {
                throw new ServiceException("user/pw auth: no password entered", Messages.getString(MESSAGES_CLASS,
                    locale, "password-required"));
            }
            UserPasswordAuthResponse authResponse = _extDevIntApi.authenticateUserWithPassword(_deviceID,
                enteredUsername, password);
            switch ((GeneralAuthStatus)authResponse.getStatus()) {
            case SUCCESS:
                _tentativeUsername = authResponse.getRealUserName();
                preAuthResult = PreAuthResult.ok;
                break;
            case FAILED:
                throw new ServiceException("user/pw auth: failed (error: " + authResponse.getError() + ")",
                    Messages.getString(MESSAGES_CLASS, locale, "password-auth-failed"));
            case USER_DISABLED:
                throw new ServiceException("user/pw auth: user disabled: real username="
                    + authResponse.getRealUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
            case ACCESS_DENIED:
                throw new ServiceException("user/pw auth: access denied: real username="
                    + authResponse.getRealUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
            default:
                throw new ServiceException("user/pw auth: invalid status");
            }
        }
        else if (StringUtils.isNotBlank(idNumber)) {
            // ID numbers follow the card path, including the PIN step, but they have no
            // association branch.
            CardIDAuthResponse authResponse = _extDevIntApi.authenticateUserWithID(_deviceID, idNumber, "");
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                switch ((GeneralAuthStatus)authResponse.getStatus()) {
                case SUCCESS:
                    _tentativeUsername = authResponse.getUserName();
                    preAuthResult = PreAuthResult.ok;
                    break;
                case FAILED:
                    throw new ServiceException("id auth: failed", Messages.getString(MESSAGES_CLASS, locale,
                        "id-auth-failed"));
                case USER_DISABLED:
                    throw new ServiceException("id auth: user disabled: username=" + authResponse.getUserName(),
                        Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                case ACCESS_DENIED:
                    throw new ServiceException("id auth: access denied, username=" + authResponse.getUserName(),
                        Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                default:
                    throw new ServiceException("id auth: invalid status");
                }
            } else if (authResponse.getStatus() instanceof CardIDAuthStatus) {
                switch ((CardIDAuthStatus)authResponse.getStatus()) {
                case PIN_REQUIRED:
                    _tentativeIDNumber = idNumber;
                    preAuthResult = PreAuthResult.pinRequired;
                    break;
                case NEW_PIN_REQUIRED:
                    throw new ServiceException("id auth: new pin required: username=" + authResponse.getUserName(),
                        Messages.getString(MESSAGES_CLASS, locale, "new-pin-required"));
                default:
                    throw new ServiceException("id auth: invalid status");
                }
            } else {
                throw new ServiceException("id auth: invalid status");
            }
        }
        else {
            // No usable input was given. The reminder asks for a card swipe when card login is
            // allowed and otherwise reports an empty login.
            throw new ServiceException("authentication failed/no data", Messages.getString(MESSAGES_CLASS, locale,
                _extDevIntApi.getAuthenticationOptions(_deviceID).isAllowLoginByCard() ? "swipe-card-reminder"
                    : "empty-login"));
        }

        // A user who may pick a shared account from the list or by code must go through setAccount
        // next. Example: list charging allowed and code charging off gives accountRequired; both
        // off gives ok.
        if (preAuthResult == PreAuthResult.ok) {
            preAuthResult = (!_extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername)
                .isChargeSharedAccountFromList() && !_extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername)
                .isChargeSharedAccountWithCode()) ? PreAuthResult.ok : PreAuthResult.accountRequired;
        }

        debug("--> preAuthResult=" + preAuthResult);
        return preAuthResult;
    }

    /**
     * Second login step, used after pinRequired. It repeats the card or ID authentication with the
     * stored number and the entered PIN, with the card taking precedence. On success it sets the
     * tentative username and applies the same account rule as preAuthenticate. A blank PIN raises
     * ServiceException, and so does a missing stored number, which happens when preAuthenticate
     * did not ask for a PIN.
     */
    public PreAuthResult checkPin(String pinNumber) throws ServiceException {
        debug("checkPin: pin=<not logged>");
        Locale locale = getDeviceConfigLocale();
        if (StringUtils.isBlank(pinNumber)) {
            throw new ServiceException("user/pw auth: no pin entered", Messages.getString(MESSAGES_CLASS, locale,
                "pin-required"));
        }

        final AuthResponse authResponse;

        if (StringUtils.isNotBlank(_tentativeCardNumber)) {
            authResponse = _extDevIntApi.authenticateUserWithCard(_deviceID, _tentativeCardNumber, pinNumber);
        } else if (StringUtils.isNotBlank(_tentativeIDNumber)) {
            authResponse = _extDevIntApi.authenticateUserWithID(_deviceID, _tentativeIDNumber, pinNumber);
        } else {
            throw new ServiceException("pin auth: invalid state");
        }

        // Only a GeneralAuthStatus is accepted here. Any CardIDAuthStatus answer, including
        // another PIN request, ends in the invalid-status exception.
        if (authResponse.getStatus() instanceof GeneralAuthStatus) {
            switch ((GeneralAuthStatus)authResponse.getStatus()) {
            case SUCCESS:
                _tentativeUsername = authResponse.getUserName();
                PreAuthResult preAuthResult;
                preAuthResult = (!_extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername)
                    .isChargeSharedAccountFromList() && !_extDevIntApi.getUserAccountSelectionOptions(
                    _tentativeUsername).isChargeSharedAccountWithCode()) ? PreAuthResult.ok
                    : PreAuthResult.accountRequired;
                return preAuthResult;
            case FAILED:
                throw new ServiceException("pin auth: failed", Messages.getString(MESSAGES_CLASS, locale,
                    "id-pin-auth-failed"));
            case USER_DISABLED:
                throw new ServiceException("pin auth: user disabled: username=" + authResponse.getUserName(), Messages
                    .getString(MESSAGES_CLASS, locale, "printing-disabled"));
            case ACCESS_DENIED:
                throw new ServiceException("pin auth: access denied, username=" + authResponse.getUserName(), Messages
                    .getString(MESSAGES_CLASS, locale, "access-denied"));
            default:
                throw new ServiceException("pin auth: invalid status");
            }
        } else {
            throw new ServiceException("pin auth: invalid status");
        }
    }

    /**
     * Third login step. Exactly one of accountName and accountCode must be non-blank. The
     * localized personal label or "0" selects the personal account, stored as null. Other names
     * are matched against the user's shared accounts, and a code is resolved through
     * getSharedAccountByFullCode. The user's selection options must allow each choice, and a
     * disabled shared account is refused. The method reads _tentativeUsername, so it must follow
     * preAuthenticate or checkPin.
     */
    public PreAuthResult setAccount(String accountName, String accountCode) throws ServiceException {
        debug("setAccount: accountName=" + accountName + ", accountCode=" + accountCode);
        Locale locale = getDeviceConfigLocale();
        final AccountSelectionOptions accountSelectionOptions = _extDevIntApi
            .getUserAccountSelectionOptions(_tentativeUsername);
        final SharedAccount chargeAccount;
        if (StringUtils.isNotBlank(accountName) && StringUtils.isNotBlank(accountCode)) {
            throw new ServiceException("account name and code provided", Messages.getString(MESSAGES_CLASS, locale,
                "one-account-only"));
        } else if (StringUtils.isNotBlank(accountName) && StringUtils.isBlank(accountCode)) {
            if (Messages.getString(MESSAGES_CLASS, locale, "my-personal-account").equals(accountName)
                || "0".equals(accountName)) {
                if (!accountSelectionOptions.isChargePersonal()) {
                    throw new ServiceException("no personal account", Messages.getString(MESSAGES_CLASS, locale,
                        "no-personal-account"));
                }
                chargeAccount = null;
            } else if (!accountSelectionOptions.isChargeSharedAccountFromList()) {
                throw new ServiceException("account name entered/not enabled for user", Messages.getString(
                    MESSAGES_CLASS, locale, "account-access-denied"));
            } else {
                SharedAccount matchingAccount = null;
                // A name containing a backslash is split at the first backslash into parent and
                // sub-account. Example: Sales\East gives parent Sales and sub East. Both parts are
                // matched exactly against all of the user's accounts, which are requested with -1
                // for offset and count.
                if (accountName.contains("\\")) {
                    String parentName = accountName.substring(0, accountName.indexOf('\\'));
                    String subName = accountName.substring(accountName.indexOf('\\') + 1);
                    List<SharedAccount> userAccounts = _extDevIntApi.getUserSharedAccounts(_tentativeUsername, false,
                        -1, -1);
                    for (SharedAccount userAccount : userAccounts) {
                        if (userAccount.getParentAccountName().equals(parentName)
                            && userAccount.getSubAccountName().equals(subName)) {
                            matchingAccount = userAccount;
                            break;
                        }
                    }
                } else {
                    // A plain name is searched for, and the first returned account whose parent
                    // name equals it exactly is taken.
                    List<SharedAccount> userAccounts = _extDevIntApi.searchUserSharedAccountsByName(_tentativeUsername,
                        true, accountName, true, -1, -1);
                    for (SharedAccount userAccount : userAccounts) {
                        if (userAccount.getParentAccountName().equals(accountName)) {
                            matchingAccount = userAccount;
                            break;
                        }
                    }
                }
                if (matchingAccount == null) {
                    throw new ServiceException("invalid account: " + accountName, Messages.getString(MESSAGES_CLASS,
                        locale, "account-access-denied", new String[] { accountName }));
                }
                chargeAccount = matchingAccount;
            }
        } else if (StringUtils.isBlank(accountName) && StringUtils.isNotBlank(accountCode)) {
            if (!accountSelectionOptions.isChargeSharedAccountWithCode()) {
                throw new ServiceException("account code entered/not enabled for user", Messages.getString(
                    MESSAGES_CLASS, locale, "account-access-denied"));
            } else {
                chargeAccount = _extDevIntApi.getSharedAccountByFullCode(_tentativeUsername, accountCode);
                if (chargeAccount == null) {
                    throw new ServiceException("invalid account code: " + accountCode, Messages.getString(
                        MESSAGES_CLASS, locale, "account-access-denied", new String[] { accountCode }));
                }
            }
        } else {
            throw new ServiceException("no account provided", Messages.getString(MESSAGES_CLASS, locale,
                "no-shared-account"));
        }

        debug("--> charge account: "
            + (chargeAccount == null ? "personal account" : chargeAccount.getAccountId() + "/"
                + chargeAccount.getAccountFullName()));
        // This check covers every way of choosing a shared account; the personal account (null)
        // skips it.
        if (chargeAccount != null && !chargeAccount.isEnabled()) {
            throw new ServiceException("charge account disabled: " + chargeAccount.getAccountFullName(),
                Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", new String[] { chargeAccount
                    .getAccountFullName() }));
        }
        _tentativeAccount = chargeAccount;
        return PreAuthResult.ok;
    }

    /**
     * Last login step: it turns the tentative state into a session and makes that session the
     * panel user. In compatibility mode, an active session with the same external username is
     * reused with its timers restarted and no new escrow. Otherwise a new session gets a fresh
     * escrow transaction and an external username that no active session uses.
     */
    public synchronized void authenticate() throws ServiceException {
        debug("authenticate");
        Locale locale = getDeviceConfigLocale();
        UserSessionImpl panelUserSession = null;
        String externalUsername;
        // Compatibility mode uses the real username unchanged, so a second login by the same user
        // finds and reuses the first session.
        if (getDeviceConfigBoolean(CONFIG_COMPATIBILITY_MODE)) {
            externalUsername = _tentativeUsername;
            for (UserSessionImpl userSession : _activeUserSessions.values()) {
                if (userSession.getExternalUsername().equals(externalUsername)) {
                    panelUserSession = userSession;
                    panelUserSession.relogin();
                    break;
                }
            }
        } else {
            // Appends a counter until the name is free, and the first try has no suffix. Example:
            // with alice and alice (2) active, the loop tries alice, then alice (2), and settles
            // on alice (3).
            int userNameSuffixSerial = 0;
            boolean ok = false;
            do {
                ++userNameSuffixSerial;
                externalUsername = _tentativeUsername
                    + (userNameSuffixSerial == 1 ? "" : " (" + userNameSuffixSerial + ")");
                ok = true;
                for (UserSessionImpl userSession : _activeUserSessions.values()) {
                    if (userSession.getExternalUsername().equals(externalUsername)) {
                        ok = false;
                        break;
                    }
                }
            } while (!ok);
        }

        debug("--> external username=" + externalUsername);

        final UserSessionImpl newUserSession;
        if (panelUserSession == null) {
            // A configured auto-charge account overrides whatever setAccount chose.
            SharedAccount autoChargeAccount = _extDevIntApi.getUserAccountSelectionOptions(_tentativeUsername)
                .getAutoChargeToSharedAccount();
            SharedAccount sharedAccount = (autoChargeAccount == null ? _tentativeAccount : autoChargeAccount);

            // The email address stays empty unless the personalized-sender setting starts with Y.
            String emailAddress = getDeviceConfigBoolean(CONFIG_EMAIL_PERSONALIZED_SENDER) ? _extDevIntApi
                .getBasicUserDetails(_tentativeUsername).getEmailAddress() : "";
            boolean canColorCopy = _extDevIntApi.allowColorCopying(_deviceID, _tentativeUsername);
            EscrowTransactionDetails transaction = _extDevIntApi.beginEscrowTransaction(_deviceID,
                _tentativeUsername, sharedAccount != null ? sharedAccount.getAccountId() : null);
            debug("available credit: " + transaction.getEscrowAmount());
            // Multiple-login check. It runs only when the escrow amount is not negative and the
            // setting is N in either case. An active session conflicts when both it and the
            // tentative choice are personal and the real usernames match, or when both are shared
            // with equal account ids; a personal and a shared choice never conflict. Only
            // conflicting sessions that are still under escrow block the login.
            if (transaction.getEscrowAmount() >= 0
                && _extDevIntApi.getDeviceConfig(_deviceID, CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN).equalsIgnoreCase(
                    "N")) {
                for (UserSessionImpl userSession : _activeUserSessions.values()) {
                    debug("active session: " + userSession);
                    if (userSession._sharedAccount == null
                        && _tentativeAccount == null ? userSession.getRealUsername().equals(_tentativeUsername)
                        : userSession._sharedAccount != null
                            && _tentativeAccount != null
                            && userSession._sharedAccount.getAccountId() == _tentativeAccount.getAccountId()) {
                        // The escrow just begun is cancelled before throwing, so it does not stay
                        // open without a session.
                        if (userSession.isUnderEscrow()) {
                            _extDevIntApi.cancelEscrowTransaction(transaction.getEscrowTransactionId());
                            throw new ServiceException("multiple login disabled", Messages.getString(MESSAGES_CLASS,
                                locale, "multiple-login-denied"));
                        }
                    }
                }
            }
            // The session constructor schedules its escrow and session timeouts immediately.
            newUserSession = new UserSessionImpl(_userSessionIdSerial++, transaction, _tentativeUsername,
                externalUsername, emailAddress, canColorCopy, sharedAccount);
            debug("new session: " + newUserSession);
            _activeUserSessions.put(newUserSession.getId(), newUserSession);
            debug("-- " + _activeUserSessions.size() + " user sessions active");
        } else {
            newUserSession = panelUserSession;
        }
        _currentPanelUserSession = newUserSession;
        debug("-- current panel user" + (_currentPanelUserSession == null ? "none"
            : _currentPanelUserSession.getRealUsername()));
    }

    /**
     * Turns raw card-reader data into the card-number string that preAuthenticate sends. For the
     * two named readers, product and card type must match exactly and at least 16 bytes are
     * required; a wrong product, card type or length raises ServiceException. Any other
     * manufacturer goes through the generic rule at the end.
     */
    public synchronized String decodeCard(String manufacturer, String product, int cardType, byte[] data)
        throws ServiceException {
        // The hex dump is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            debug("Card authentication details:" + "  " + "Manufacturer: " + manufacturer + " " + "Product: "
                + product + " " + "Card Type: " + cardType + " " + "Data Raw (Hex): "
                + new String(Hex.encodeHex(data)));
        }
        final String cardNumber;
        if (manufacturer.equals("SAXA,Inc.")) {
            if (!product.equals("HR330CS")) {
                throw new ServiceException("card authentication: invalid product: " + product);
            }
            if (cardType != 1) {
                throw new ServiceException("card authentication: invalid card type: " + cardType);
            }
            if (data == null || (data.length < 16)) {
                throw new ServiceException("card authentication: invalid card bytes: " + data);
            }
            // The card number is the first four bytes read little-endian as an unsigned 32-bit
            // value; the 0xffffffffL mask turns a negative int into its positive long. Example:
            // bytes 01 02 00 00 give 0x00000201, which is 513, and bytes FF FF FF FF give
            // 4294967295.
            long cardNo = ((0xff & data[3]) << 24 | (0xff & data[2]) << 16 | (0xff & data[1]) << 8 | (0xff & data[0]) << 0) & 0xffffffffL;
            cardNumber = Long.toString(cardNo);
        } else if (manufacturer.equals("OMNIKEY")) {
            if (!product.startsWith("CardMan")) {
                throw new ServiceException("card authentication: invalid product: " + product);
            }
            if (cardType != 8) {
                throw new ServiceException("card authentication: invalid card type: " + cardType);
            }
            if (data == null || (data.length < 16)) {
                throw new ServiceException("card authentication: invalid card bytes: " + data);
            }
            // The decoder is created on each call from this device's card-decoder setting and is
            // given the whole byte array.
            String cardDecoderTypeKey = _extDevIntApi.getDeviceConfig(_deviceID, CONFIG_CARD_DECODER_HID);
            final KMCardDecoder cardDecoder = new KMCardDecoder(cardDecoderTypeKey);
            cardNumber = cardDecoder.decode(data);
        } else {
            // Generic reader: trailing 0xFF bytes count as padding. If every byte before them lies
            // in the range 32 to 127, the card number is that text; otherwise it is the hex form
            // of all the bytes, padding included. Example: 31 32 33 FF FF gives "123". Bytes of
            // 128 and up are negative as Java bytes, so they fail the check.
            int padPos = data.length;
            while (padPos > 0 && data[padPos - 1] == (byte)0xff) {
                --padPos;
            }
            boolean asciiOnly = true;
            for (int i = 0; i < padPos; ++i) {
                if (data[i] < 32 || data[i] > 127) {
                    asciiOnly = false;
                    break;
                }
            }
            cardNumber = asciiOnly ? new String(data).substring(0, padPos) : new String(Hex.encodeHex(data));

            String message = "Card authentication: Generic card reader: " + " Manufacturer: '" + manufacturer + "'"
                + " Product: '" + product + "'" + " Card Type: '" + cardType + "'" + " Card number: '" + cardNumber
                + "'";
            debug(message);
        }
        return cardNumber;
    }

    // *****************************************************************************************************************
    // User session implementation
    // *****************************************************************************************************************

    class UserSessionImpl implements UserSession {
        /**
         * Identity and charging choices fixed at login: the real username, the external (possibly
         * suffixed) username, the sender email, the color-copy permission and the shared account,
         * which is null for personal charging.
         */
        private final long _id;
        private final String _realUsername;
        private final String _externalUsername;
        private final String _emailAddress;
        private final boolean _canColorCopy;
        private final SharedAccount _sharedAccount;

        /**
         * Open escrow transaction, null once completeEscrow has run; isUnderEscrow reports on it.
         */
        private EscrowTransactionDetails _escrowTxn;
        private SafeTimerTask _escrowTimeout;

        /**
         * Job details collected since the last commit. completeEscrow sends them with the escrow.
         * Details added after the escrow has closed are sent by commitLateJobs when the late-job
         * timer runs.
         */
        private Vector<JobDetails> _jobDetails;
        private SafeTimerTask _lateJobTimeout;

        /**
         * Set by the first getCounterTicket call; after that, later calls return a different
         * value.
         */
        private boolean _gotCounterTicket;
        /**
         * Only the most recent pull-print session is reachable. startPullPrintSession replaces it
         * and disconnect clears it.
         */
        private PullPrintSessionImpl _currentPullPrintSession;
        private SafeTimerTask _sessionTimeout;

        /**
         * Base for every task put on TIMER. java.util.Timer stops its thread and cancels the timer
         * when a task throws, so run catches any Throwable and logs it. Because TIMER is shared,
         * one failing task would otherwise stop the timeouts of every session on every device.
         */
        abstract class SafeTimerTask extends TimerTask {
            abstract void safeRun();

            @Override
            public final void run() {
                try {
                    safeRun();
                } catch (Throwable ex) {
                    logger.error(ex, ex);
                }
            }
        }

        /**
         * Starts the escrow timeout and the session timeout. Example: an escrow setting of 30
         * gives 30 * 60 * 1000 = 1,800,000 ms. A blank setting gives 10 or 60 minutes depending on
         * _eagerTimeout, and the session default is 1440 minutes.
         */
        private UserSessionImpl(long id, EscrowTransactionDetails transaction, String realUsername,
            String externalUsername, String emailAddress, boolean canColorCopy, SharedAccount account) {
            _id = id;
            _realUsername = realUsername;
            _externalUsername = externalUsername;
            _emailAddress = emailAddress;
            _canColorCopy = canColorCopy;
            _sharedAccount = account;

            _escrowTxn = transaction;
            _escrowTimeout = new SafeTimerTask() {
                @Override
                public void safeRun() {
                    completeEscrow();
                }
            };
            TIMER.schedule(_escrowTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_ESCROW,
                _eagerTimeout ? DEFAULT_EAGER_TIMEOUT_ESCROW_MINS : DEFAULT_TIMEOUT_ESCROW_MINS) * 60 * 1000);

            _sessionTimeout = new SafeTimerTask() {
                @Override
                public void safeRun() {
                    endSession();
                }
            };
            TIMER.schedule(_sessionTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_SESSION, DEFAULT_TIMEOUT_SESSION_MINS)
                * 60 * 1000);
        }

        /**
         * Used when compatibility mode reuses this session for a new login; it restarts the timers
         * so the session lives on from this moment.
         */
        private synchronized void relogin() {
            debug("relogin");
            resetTimers();
        }

        /**
         * Completes the escrow once, with the collected details or an empty list, then clears both
         * fields. Later calls do nothing, and details added afterwards become late jobs.
         */
        private synchronized void completeEscrow() {
            if (_escrowTxn != null) {
                _extDevIntApi.completeEscrowTransaction(_escrowTxn.getEscrowTransactionId(), -1, "", true,
                    _jobDetails == null ? new Vector<JobDetails>() : _jobDetails);
                _escrowTxn = null;
                _jobDetails = null;
            }
        }

        /**
         * Restarts every running timeout from now; it is called on relogin and after each added
         * job detail. When the escrow has already closed, it also (re)starts the late-job timer,
         * so late details are committed only after a quiet period. A cancelled TimerTask cannot be
         * scheduled again, so a new task is created each time. The escrow task is restarted even
         * after the escrow closed, and its run then finds no escrow and does nothing. An ended
         * session has a null session task, which is left alone.
         */
        private synchronized void resetTimers() {
            if (_escrowTxn == null) {
                if (_lateJobTimeout != null) {
                    _lateJobTimeout.cancel();
                }
                _lateJobTimeout = new SafeTimerTask() {
                    @Override
                    public void safeRun() {
                        commitLateJobs();
                    }
                };
                TIMER.schedule(_lateJobTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_LATE_JOB, DEFAULT_TIMEOUT_LATE_JOB_MINS)
                    * 60 * 1000);
            }
            if (_escrowTimeout != null) {
                _escrowTimeout.cancel();
                _escrowTimeout = new SafeTimerTask() {
                    @Override
                    public void safeRun() {
                        completeEscrow();
                    }
                };
                TIMER.schedule(_escrowTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_ESCROW,
                    _eagerTimeout ? DEFAULT_EAGER_TIMEOUT_ESCROW_MINS : DEFAULT_TIMEOUT_ESCROW_MINS) * 60 * 1000);
            }
            if (_sessionTimeout != null) {
                _sessionTimeout.cancel();
                _sessionTimeout = new SafeTimerTask() {
                    @Override
                    public void safeRun() {
                        endSession();
                    }
                };
                TIMER.schedule(_sessionTimeout, getDeviceConfigInt(CONFIG_TIMEOUT_SESSION, DEFAULT_TIMEOUT_SESSION_MINS)
                    * 60 * 1000);
            }
        }

        /**
         * Sends details collected after the escrow closed. A new escrow transaction is begun for
         * the same user and account and is completed at once with those details. Pending details
         * are cleared whether or not they were sent.
         */
        private synchronized void commitLateJobs() {
            if (_jobDetails != null) {
                if (_escrowTxn == null) {
                    EscrowTransactionDetails lateJobTxn = _extDevIntApi.beginEscrowTransaction(_deviceID,
                        _realUsername, _sharedAccount != null ? _sharedAccount.getAccountId() : null);
                    _extDevIntApi.completeEscrowTransaction(lateJobTxn.getEscrowTransactionId(), -1, "", true,
                        _jobDetails);
                }
                _jobDetails = null;
            }
        }

        /**
         * Ends the session; it is reached from the session timeout or from returnCounterTicket. A
         * second call changes nothing: the escrow and details are already cleared, the task is
         * null, and removing a missing id from the map has no effect.
         */
        private void endSession() {
            synchronized (this) {
                // completeEscrow runs first, so pending details go into the open escrow.
                // commitLateJobs then finds details only if the escrow had already closed.
                completeEscrow();
                commitLateJobs();
                if (_sessionTimeout != null) {
                    try {
                        _sessionTimeout.cancel();
                    } catch (IllegalStateException ex) {
                        logger.debug(ex);
                    }
                    // With the task reference null, a later resetTimers does not restart the
                    // session timeout.
                    _sessionTimeout = null;
                }
            }
            // The device map and the panel user are guarded by the outer instance's lock. That
            // lock is taken here only after this session's lock has been released.
            synchronized (KMDeviceImpl.this) {
                debug("removing session: " + _activeUserSessions.get(_id));
                _activeUserSessions.remove(_id);
                debug("-- " + _activeUserSessions.size() + " user sessions active");
                if (_currentPanelUserSession == this) {
                    _currentPanelUserSession = null;
                }
                debug("-- current panel user"
                    + (_currentPanelUserSession == null ? "none" : _currentPanelUserSession.getRealUsername()));
            }
        }

        // **********************************************************************************************************
        // Interface methods
        // **********************************************************************************************************

        public String getRealUsername() {
            return _realUsername;
        }

        public String getEmailAddress() {
            return _emailAddress;
        }

        public String getExternalUsername() {
            return _externalUsername;
        }

        public long getId() {
            return _id;
        }

        public boolean isUnderEscrow() {
            return _escrowTxn != null;
        }

        /**
         * Builds the lines shown at login. First comes the available credit, unless it is
         * negative. On devices with the release function, the number of held jobs follows, plus
         * release instructions when any jobs are held. A blank line and the general instructions
         * close the list.
         */
        public List<String> getLoginMessage() {
            Locale locale = getDeviceConfigLocale();
            double credit = _extDevIntApi.getAvailableCredit(_deviceID, _realUsername, _sharedAccount != null ? _sharedAccount
                .getAccountId() : null);
            List<String> lines = new LinkedList<String>();
            if (credit >= 0) {
                lines.add(Messages.getString(MESSAGES_CLASS, locale, "your-credit") + ": "
                    + _extDevIntApi.formatBalance(credit));
            }
            if (_extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.RELEASE)) {
                int pendingJobCount = _extDevIntApi.getHeldPrintJobs(_deviceID, _realUsername, -1, -1).size();
                lines.add(Messages.getString(MESSAGES_CLASS, locale, "jobs-pending-release", new String[] { String
                    .valueOf(pendingJobCount) }));
                if (pendingJobCount > 0) {
                    lines.add(Messages.getString(MESSAGES_CLASS, locale, "release-instructions"));
                }
            }
            lines.add("");
            lines.add(Messages.getString(MESSAGES_CLASS, locale, "general-operating-instructions"));
            return lines;
        }

        /**
         * Returns an empty string for the personal account.
         */
        public String getAccountName() {
            return _sharedAccount == null ? "" : _sharedAccount.getAccountFullName();
        }

        /**
         * Each added detail restarts the timeouts, so the escrow, session and late-job periods
         * count from the latest job.
         */
        public synchronized void addJobDetails(JobDetails jobDetails) {
            debug("addJobDetails: details=" + jobDetails);
            if (_jobDetails == null) {
                _jobDetails = new Vector<JobDetails>();
            }
            _jobDetails.add(jobDetails);
            resetTimers();
        }

        /**
         * Reconciles the device's preliminary copy list with its page counters. The counters give
         * grayscale and color totals, and subtracting the listed simplex pages leaves derived
         * duplex grayscale and color pages. If those two sum to the listed duplex total, a duplex
         * entry listed with 0 pages and its same-size partner in the other color mode are replaced
         * by entries carrying the derived split. Otherwise the list is charged as given. Every
         * result is recorded through addJobDetails.
         */
        public synchronized void addCopyJobDetails(List<CopyDetails> preliminaryJobDetails, int counterTotal,
            int counterGrayscale) {
            debug("addCopyJobDetails: details=" + preliminaryJobDetails + ", total=" + counterTotal + ", grayscale="
                + counterGrayscale);
            int chargeListDuplex = 0;
            int chargeListSimplexGrayscale = 0;
            int chargeListSimplexColor = 0;
            for (CopyDetails details : preliminaryJobDetails) {
                if (details.isDuplex()) {
                    chargeListDuplex += details.getPages();
                } else if (details.isGrayScale()) {
                    chargeListSimplexGrayscale += details.getPages();
                } else {
                    chargeListSimplexColor += details.getPages();
                }
            }
            int chargeListTotal = (chargeListDuplex + chargeListSimplexGrayscale + chargeListSimplexColor);
            debug("charge list: duplex pages=" + chargeListDuplex + ", simplex pages grayscale="
                + chargeListSimplexGrayscale + ", simplex pages color=" + chargeListSimplexColor + ", total="
                + chargeListTotal);
            // Example: listed entries are A4 duplex grayscale 10, A4 duplex color 0 and A4 simplex
            // grayscale 4; the counters give total 14 and grayscale 11. Color is 3, derived duplex
            // grayscale is 11 - 4 = 7, derived duplex color is 3 - 0 = 3, and the ratio is 0.3.
            int counterColor = counterTotal - counterGrayscale;
            debug("counter: total=" + counterTotal + ", grayscale=" + counterGrayscale + ", color=" + counterColor);
            int derivedDuplexGrayscale = counterGrayscale - chargeListSimplexGrayscale;
            int derivedDuplexColor = counterColor - chargeListSimplexColor;
            // If both derived counts are zero, the float division gives NaN. The consistency check
            // then passes only with a zero duplex total, so no duplex entry has pages and the
            // ratio is never used.
            float derivedDuplexColorRatio = (float)derivedDuplexColor / (derivedDuplexGrayscale + derivedDuplexColor);
            debug("derived duplex: grayscale=" + derivedDuplexGrayscale + ", color=" + derivedDuplexColor + ", ratio="
                + derivedDuplexColorRatio);

            // In the example, 7 + 3 equals the listed duplex total of 10, so adjustment proceeds;
            // any mismatch charges the preliminary list unchanged.
            if (((derivedDuplexGrayscale + derivedDuplexColor) != chargeListDuplex)) {
                warn("duplex consistency check failed");
                for (CopyDetails details : preliminaryJobDetails) {
                    addJobDetails(details);
                }
            } else {
                for (CopyDetails details : preliminaryJobDetails) {
                    // Zero-page duplex entry: look for a duplex entry with the same paper size,
                    // the opposite color mode and some pages.
                    if (details.isDuplex() && details.getPages() == 0) {
                        debug("found 0 page duplex charge: paper size=" + details.getPaperSize() + ", grayscale="
                            + details.isGrayScale());
                        boolean adjusted = false;
                        boolean exactMatchFound = false;
                        for (CopyDetails match : preliminaryJobDetails) {
                            if (match.isDuplex() && match.getPages() > 0
                                && details.getPaperSize().equals(match.getPaperSize())
                                && details.isGrayScale() != match.isGrayScale()) {
                                // When that partner holds the whole listed duplex total, the
                                // derived split is used as is, and only once. In the example this
                                // adds 7 grayscale and 3 color duplex pages for A4.
                                if (match.getPages() == chargeListDuplex) {
                                    if (!exactMatchFound) {
                                        debug("-- exact match, adjusting");
                                        addJobDetails(new CopyDetails(details.getPaperSize(), true, true,
                                            derivedDuplexGrayscale));
                                        addJobDetails(new CopyDetails(details.getPaperSize(), false, true,
                                            derivedDuplexColor));
                                        exactMatchFound = true;
                                    } else {
                                        debug("-- 2nd exact match, ignoring");
                                    }
                                } else {
                                    // Otherwise the partner's pages are split by the ratio.
                                    // Example: 6 pages at ratio 0.3 gives round(1.8) = 2 color
                                    // pages and 4 grayscale pages.
                                    int colorPages = Math.round(match.getPages() * derivedDuplexColorRatio);
                                    debug("-- match found, adjusting by ratio: grayscale="
                                        + (match.getPages() - colorPages) + ", color=" + colorPages);
                                    addJobDetails(new CopyDetails(details.getPaperSize(), true, true, match.getPages()
                                        - colorPages));
                                    addJobDetails(new CopyDetails(details.getPaperSize(), false, true, colorPages));
                                }
                                adjusted = true;
                            }
                        }
                        if (!adjusted) {
                            debug("-- no adjustments!!");
                        }
                    } else if (details.isDuplex() && details.getPages() > 0) {
                        // A duplex entry with pages is skipped when a zero-page partner exists,
                        // because that partner's branch has already charged its pages. The A4
                        // grayscale 10 entry in the example is skipped this way.
                        boolean matchFound = false;
                        for (CopyDetails match : preliminaryJobDetails) {
                            if (match.isDuplex() && match.getPages() == 0
                                && details.getPaperSize().equals(match.getPaperSize())
                                && details.isGrayScale() != match.isGrayScale()) {
                                matchFound = true;
                                break;
                            }
                        }
                        if (!matchFound) {
                            addJobDetails(details);
                        }
                    } else {
                        addJobDetails(details);
                    }
                }
            }
        }

        public void getFunctionLimitation() {
            debug("getFunctionLimitation");
        }

        public boolean canColorCopy() {
            debug("canColorCopy");
            return _canColorCopy;
        }

        /**
         * A job type is tracked only when the device's function set includes the matching
         * function; other job types are not tracked.
         */
        public boolean isTracking(JobType jobType) {
            switch (jobType) {
            case COPY:
                return _extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.COPIER);
            case SCAN:
                return _extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.SCANNER);
            case FAX:
                return _extDevIntApi.getDeviceFunctions(_deviceID).contains(ExtDeviceFunction.FAX);
            default:
                return false;
            }
        }

        /**
         * Quotes the highest page cost among the given paper sizes for this user and account,
         * rounded half-up to the currency's cost decimals. Example: costs 0.1 and 0.125 with 2
         * decimals give "0.13"; an empty array gives "0.00".
         */
        public String calculateCopyPageCost(PaperSizeEnum[] paperSizes, boolean grayscale, boolean duplex) {
            int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
            double largestCost = 0;
            for (int i = 0; i < paperSizes.length; ++i) {
                Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
                largestCost = Math.max(largestCost, _extDevIntApi.calculatePageCost(_deviceID, _realUsername,
                    sharedAccountId, paperSizes[i], grayscale, duplex));
            }
            return new BigDecimal(largestCost).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        }

        /**
         * Quotes the larger of the normal and volume per-page scan costs, rounded in the same way
         * as calculateCopyPageCost; the cost model is cast to ScanCostModel.
         */
        public String calculateScanPageCost() {
            int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
            Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
            ScanCostModel scanCostModel = (ScanCostModel) _extDevIntApi.getJobCostModel(
                    _deviceID, _realUsername, sharedAccountId, JobType.SCAN);
            double cost = Math.max(scanCostModel.getCostPerPage(), scanCostModel.getVolumeCostPerPage());
            return new BigDecimal(cost).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        }

        /**
         * Works like the scan quote but uses the fax cost model.
         */
        public String calculateFaxPageCost() {
            int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
            Long sharedAccountId = _sharedAccount == null ? null : _sharedAccount.getAccountId();
            FaxCostModel faxCostModel = (FaxCostModel) _extDevIntApi.getJobCostModel(
                _deviceID, _realUsername, sharedAccountId, JobType.FAX);
            double cost = Math.max(faxCostModel.getCostPerPage(), faxCostModel.getVolumeCostPerPage());
            return new BigDecimal(cost).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        }

        /**
         * Gives the device the spending limit for this session. The first call returns the escrow
         * amount rounded half-up to the cost decimals, or null when the amount is negative. It
         * reads _escrowTxn, so it expects the escrow to be still open. Later calls return "0", or
         * null in compatibility mode.
         */
        public synchronized String getCounterTicket() {
            debug("getCounterTicket");
            final String escrowAmount;
            if (_gotCounterTicket) {
                logger.debug("--> already got counter ticket");
                if (getDeviceConfigBoolean(CONFIG_COMPATIBILITY_MODE)) {
                    logger.debug("--> compatibility mode override");
                    escrowAmount = null;
                } else {
                    escrowAmount = "0";
                }
            } else {
                _gotCounterTicket = true;
                if (_escrowTxn.getEscrowAmount() < 0) {
                    escrowAmount = null;
                } else {
                    // Rounding examples with 2 decimals: 12.5 gives "12.50", while 0.004 rounds to
                    // 0.00, so "0.000001" is returned instead.
                    int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
                    BigDecimal escrowAmountDecimal = new BigDecimal(_escrowTxn.getEscrowAmount());
                    BigDecimal scaledAmount = escrowAmountDecimal.setScale(decimals, RoundingMode.HALF_UP);
                    // a zero limit is passed on as a tiny positive amount
                    escrowAmount = (scaledAmount.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ONE.scaleByPowerOfTen(-6)
                        .toPlainString() : scaledAmount.toPlainString();
                }
            }
            logger.debug("--> limit=" + escrowAmount);
            return escrowAmount;
        }

        /**
         * Ends the whole session, which completes the escrow and removes the session from the
         * device. It is not synchronized because endSession takes both locks itself, in its own
         * order.
         */
        public void returnCounterTicket() {
            debug("returnCounterTicket");
            endSession();
        }

        private void debug(String message) {
            KMDeviceImpl.this.debug("(user/" + _realUsername + "/" + _id + "): " + message);
        }

        private void warn(String message) {
            KMDeviceImpl.this.warn("(user/" + _realUsername + "/" + _id + "): " + message);
        }

        @Override
        public String toString() {
            return "UserSessionImpl" + ":realUsername=" + _realUsername + ",externalUsername=" + _externalUsername
                + ",emailAddress=" + _emailAddress + ",canColorCopy=" + _canColorCopy + ",sharedAccount="
                + _sharedAccount + ",id=" + _id + "";
        }

        // **********************************************************************************************************
        // Pull-print sessions
        // **********************************************************************************************************

        public synchronized PullPrintSession startPullPrintSession() {
            // Replaces any earlier pull-print session, so the ids of the old one no longer resolve
            // in getPullPrintSession.
            _currentPullPrintSession = null;
            _currentPullPrintSession = new PullPrintSessionImpl();
            return _currentPullPrintSession;
        }

        synchronized PullPrintSessionImpl getPullPrintSession(String sessionID) throws ServiceException {
            // Only the current pull-print session is found, and only by its exact id.
            if (_currentPullPrintSession == null || !_currentPullPrintSession.getSessionID().equals(sessionID)) {
                throw new ServiceException("no current pull print session with ID=" + sessionID);
            }
            return _currentPullPrintSession;
        }

        class PullPrintSessionImpl implements PullPrintSession {

            /**
             * _externalIdList is the order shown to the panel, and the map resolves each shown id
             * to a held-job event id. Both start empty, so every job lookup fails until
             * updateJobList runs. The serial keeps rising across refreshes, so an id from an older
             * list never names a different job.
             */
            private final String _sessionID;
            private List<Integer> _externalIdList = Collections.emptyList();
            private Map<Integer, String> _mapExternalToInternalId = Collections.emptyMap();
            private int externalJobIdSerial = 0;

            /**
             * The session id is 16 decimal digits drawn from SecureRandom.
             */
            private PullPrintSessionImpl() {
                String sessionID = "";
                Random random = new SecureRandom();
                while (sessionID.length() < 16) {
                    sessionID += String.valueOf(random.nextInt(10));
                }
                _sessionID = sessionID;
            }

            public String getSessionID() {
                return _sessionID;
            }

            public void disconnect() {
                // Takes the enclosing user session's lock, the same lock that
                // startPullPrintSession and getPullPrintSession take, and clears the current
                // pull-print session under it.
                synchronized (UserSessionImpl.this) {
                    _currentPullPrintSession = null;
                }
            }

            /**
             * Only logs the limits.
             */
            public void setPrintLimitation(short bwPrint, short colorPrint) {
                debug("setPrintLimitation: bwPrint=" + bwPrint + ",colorPrint=" + colorPrint);
            }

            public void getApplicationConfiguration() {
                debug("getApplicationConfiguration");
            }

            public synchronized void updateJobList() {
                debug("updateJobList");
                List<Integer> tempExternalIdList = new LinkedList<Integer>();
                Map<Integer, String> tempMapExternalToInternalId = new HashMap<Integer, String>();
                // Ids follow the order returned by getHeldPrintJobs. Example: three held jobs on
                // the first refresh get 0, 1 and 2; after one is deleted, the refresh gives the
                // remaining two the ids 3 and 4.
                List<HeldPrintJob> heldJobs = _extDevIntApi.getHeldPrintJobs(_deviceID, _realUsername, -1, -1);
                for (HeldPrintJob job : heldJobs) {
                    int externalJobId = externalJobIdSerial++;
                    tempExternalIdList.add(externalJobId);
                    tempMapExternalToInternalId.put(externalJobId, job.getJobEventId());
                }
                // swap in the new lists only once they are fully built
                _externalIdList = Collections.unmodifiableList(tempExternalIdList);
                _mapExternalToInternalId = Collections.unmodifiableMap(tempMapExternalToInternalId);
            }

            /**
             * Counts the list built by the last updateJobList, not the jobs currently held on the
             * server.
             */
            public synchronized int getJobCount() {
                debug("getJobCount ->" + _externalIdList.size());
                return _externalIdList.size();
            }

            /**
             * Pages over that same list through ListUtils.
             */
            public synchronized List<Integer> getJobIDs(int offset, int count) {
                debug("getJobIDs: offset=" + offset + ", count=" + count);
                return ListUtils.applyOffsetAndLimit(_externalIdList, offset, count);
            }

            /**
             * One-line summary for the job list: the formatted cost and the first 35 characters of
             * the document name, prefixed with the printing user when the release-any setting is
             * Y. A job that can no longer be fetched shows the expired text. An id that is not in
             * the current list throws from getInternalId.
             */
            public String getJobDisplaySummary(int id) throws ServiceException {
                Locale locale = getDeviceConfigLocale();
                HeldPrintJob job = _extDevIntApi.getHeldPrintJob(_deviceID, _realUsername, getInternalId(id));
                boolean isReleaseAny = "Y".equalsIgnoreCase(
                        _extDevIntApi.getDeviceConfig(_deviceID, "system.is-release-any"));
                return job == null ? "[" + Messages.getString(MESSAGES_CLASS, locale, "job-expired") + "]" : (isReleaseAny ? job.getPrintedByUser() + " " : "") + job
                    .getFormattedJobCost()
                    + " "
                    + job.getDocumentName().substring(0, Math.min(35, job.getDocumentName().length()));
            }

            /**
             * Returns detail lines in a fixed order: time, user, document (first 100 characters),
             * pages, cost, grayscale yes or no, and paper size. A job that can no longer be
             * fetched gives only the expired line.
             */
            public List<String> getJobDisplayDetails(int id) throws ServiceException {
                debug("getJobDisplayDetails: id=" + id + "/" + getInternalId(id));
                Locale locale = getDeviceConfigLocale();
                HeldPrintJob job = _extDevIntApi.getHeldPrintJob(_deviceID, _realUsername, getInternalId(id));
                List<String> jobDisplayDetails;
                if (job == null) {
                    jobDisplayDetails = Arrays.asList("[" + Messages.getString(MESSAGES_CLASS, locale, "job-expired")
                        + "]");
                } else {
                    String time = MEDIUM_DATE_TIME_FORMAT.format(job.getTime());
                    String docName = job.getDocumentName().substring(0, Math.min(100, job.getDocumentName().length()));
                    String grayscaleValue = Messages.getString(MESSAGES_CLASS, locale, job.isGrayscale() ? "grayscale-yes"
                        : "grayscale-no");
                    jobDisplayDetails = Arrays.asList(Messages.getString(MESSAGES_CLASS, locale, "time") + ": " + time,
                        Messages.getString(MESSAGES_CLASS, locale, "user") + ": " + job.getPrintedByUser(), Messages
                            .getString(MESSAGES_CLASS, locale, "document") + ": " + docName, Messages.getString(
                            MESSAGES_CLASS, locale, "pages")
                            + ": " + job.getTotalPages(), Messages.getString(MESSAGES_CLASS, locale, "cost") + ": "
                            + job.getFormattedJobCost(), Messages.getString(MESSAGES_CLASS, locale, "grayscale") + ": "
                            + grayscaleValue, Messages.getString(MESSAGES_CLASS, locale, "paper-size") + ": "
                            + job.getPaperSizeName());
                }
                return jobDisplayDetails;
            }

            /**
             * Releases the listed jobs in one API call and returns panel lines: a heading, a blank
             * line, then one line for the release status. Every id is resolved in the logging loop
             * first, so an unknown id throws before anything is released.
             */
            public List<String> printJobs(List<Integer> jobIDs) throws ServiceException {
                Locale locale = getDeviceConfigLocale();
                String debugMessage = "printJobs: ";
                for (Integer jobID : jobIDs) {
                    debugMessage += jobID + "/" + getInternalId(jobID) + " ";
                }
                debug(debugMessage);
                List<String> screenMessage = new LinkedList<String>();
                screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "job-status") + ":");
                screenMessage.add("");
                List<String> eventIdsToRelease = new ArrayList<String>();
                for (Integer jobID : jobIDs) {
                    eventIdsToRelease.add(getInternalId(jobID));
                }

                // Status values other than the three handled ones appear in the message by their
                // enum name.
                Pair<ReleaseEventStatus, Integer> releaseResult = _extDevIntApi.releaseHeldPrintEvents(_deviceID, _realUsername, eventIdsToRelease);
                switch (releaseResult.get0()) {
                    case Success:
                        screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "queueing2"));
                        break;
                    case NotEnoughCredit:
                        screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "release-insufficient-balance2"));
                        break;
                    case NoPotentialRedirectQueues:
                        screenMessage.add(Messages.getString(MESSAGES_CLASS, locale, "no-redirect-queues"));
                        break;
                    default:
                        screenMessage.add("Unable to release print jobs. Error: " + releaseResult.get0().name());
                        break;
                }

                return screenMessage;
            }

            /**
             * Releases every job in the current list, reading the list reference under the
             * pull-print session's lock.
             */
            public synchronized List<String> printAllJobs() throws ServiceException {
                debug("printAllJobs");
                return printJobs(_externalIdList);
            }

            /**
             * Cancels each listed held job, then refreshes the list, which hands out new ids;
             * after this the panel must use ids from the refreshed list. Unknown ids throw in the
             * logging loop before any job is cancelled.
             */
            public void deleteJobs(List<Integer> jobIDs) throws ServiceException {
                String debugMessage = "deleteJobs: ";
                for (Integer jobID : jobIDs) {
                    debugMessage += jobID + "/" + getInternalId(jobID) + " ";
                }
                debug(debugMessage);
                for (Integer jobID : jobIDs) {
                    _extDevIntApi.cancelHeldPrintEvent(getInternalId(jobID));
                }
                updateJobList();
            }

            /**
             * Deletes every job in the current list; deleteJobs rebuilds the list afterwards.
             */
            public synchronized void deleteAllJobs() throws ServiceException {
                debug("deleteAllJobs");
                deleteJobs(_externalIdList);
            }

            private synchronized String getInternalId(int id) throws ServiceException {
                // Ids from an older list, or ids never issued, are not in the map and raise
                // ServiceException.
                String internalID = _mapExternalToInternalId.get(id);
                if (internalID == null) {
                    throw new ServiceException("job id not listed: " + id);
                }
                return internalID;
            }

            private void debug(String message) {
                UserSessionImpl.this.debug("(pullprint/" + _sessionID + "): " + message);
            }

            /**
             * Panel titles and link text, localized according to the device's locale setting.
             */
            public String getJobDetailsTitle() {
                return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-details-title");
            }

            public String getJobListTitle() {
                return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-list-title");
            }

            public String getJobDetailsLink() {
                return Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "job-details-link");
            }
        }
    }

    // *****************************************************************************************************************
    // Utility
    // *****************************************************************************************************************

    synchronized UserSessionImpl getCurrentPanelUserSession() throws ServiceException {
        // Throws instead of returning null when no user is at the panel.
        if (_currentPanelUserSession == null) {
            throw new ServiceException("no current user session");
        }
        return _currentPanelUserSession;
    }

    synchronized UserSessionImpl getUserSession(long sessionId, boolean mustExist) throws ServiceException {
        // With mustExist false, a missing id returns null after every active session is logged;
        // with mustExist true it throws ServiceException.
        UserSessionImpl userSession = _activeUserSessions.get(sessionId);
        if (userSession == null) {
            for (UserSessionImpl activeSession : _activeUserSessions.values()) {
                debug("active session: " + activeSession);
            }
            if (mustExist) {
                throw new ServiceException("no such user session: " + sessionId);
            } else {
                debug("no such user session: " + sessionId);
            }
        }
        return userSession;
    }

    private boolean getDeviceConfigBoolean(String key) {
        // Null counts as false, and any value starting with Y in either case counts as true, for
        // example "yes" or "Y".
        String v = _extDevIntApi.getDeviceConfig(_deviceID, key);
        return v != null && v.toUpperCase().startsWith("Y");
    }

    private Locale getDeviceConfigLocale() {
        // The locale setting is "default" for the JVM default, language_country such as de_CH, or
        // a bare language such as fr. With more than two parts, as in en_US_x, only the language
        // and country are used.
        String localeText = _extDevIntApi.getDeviceConfig(_deviceID, CONFIG_LOCALE);
        Locale locale;
        if (localeText.equalsIgnoreCase("default")) {
            locale = Locale.getDefault();
        } else if (localeText.indexOf("_") > 0) {
            locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
        } else {
            locale = new Locale(localeText);
        }
        return locale;
    }

    private int getDeviceConfigInt(String key, int defaultValue) {
        // Blank, "default" or non-numeric values fall back to defaultValue. Example: "15" gives
        // 15, and "abc" gives the default.
        String textValue = _extDevIntApi.getDeviceConfig(_deviceID, key);
        try {
            return StringUtils.isBlank(textValue) || textValue.equalsIgnoreCase("default") ? defaultValue : Integer.valueOf(textValue);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    private void debug(String message) {
        // Prefixes each message with the debug name and device id, so the logs of several devices
        // can be told apart.
        logger.debug("(" + _debugName + "/" + _deviceID + "):" + message);
    }

    private void warn(String message) {
        logger.warn("(" + _debugName + "/" + _deviceID + "):" + message);
    }
}

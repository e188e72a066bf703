/*
 * States the contract between Sharp OSA device handling and the server: the configuration keys and
 * their defaults, and the operations on a device session. These operations cover device
 * registration, enabling a user session, login sessions, copy and print jobs, status updates,
 * logout, device settings and scan jobs. Every operation takes a SharpDeviceSession, except the
 * lookup by serial number, persistDeviceSession and getUserDetails. The three nested classes are
 * small immutable results: begin-job outcome and limits, action outcome with a message key and
 * arguments, and user details. SharpPrintJobMode names the source of a print job passed to
 * endPrintJob.
 */
package biz.brarorex.pcng.ext.device.sharp;

import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

public interface SharpManager {

    /* ====== configuration keys ====== */

    public static final String CONFIG_PREFIX = "ext-device.sharp_osa.";

    /**
     * Each device key is CONFIG_PREFIX plus a suffix; for example this one is
     * "ext-device.sharp_osa.max-expected-job-time-secs", and the session timeout key is
     * "ext-device.sharp_osa.timeout.session.secs".
     */
    public static final String CONFIG_MAX_JOB_TIM_SECS = CONFIG_PREFIX + "max-expected-job-time-secs";
    public static final String CONFIG_SESSION_TIMEOUT_SECS = CONFIG_PREFIX + "timeout.session.secs";
    public static final String CONFIG_FORCE_COMMIT_TIMEOUT_SECS = CONFIG_PREFIX + "timeout.force-commit.secs";

    public static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = CONFIG_PREFIX + "limit-reference.paper-size";
    public static final String CONFIG_LIMIT_REFERENCE_DUPLEX = CONFIG_PREFIX + "limit-reference.duplex";

    public static final String CONFIG_DENY_MULTIPLE_JOBS = CONFIG_PREFIX + "deny-multiple-jobs";
    public static final String CONFIG_ACL_DENY_ACCESS = CONFIG_PREFIX + "acl-deny-access";
    public static final String CONFIG_PAGE_COUNT_MULTIPLIER = CONFIG_PREFIX + "page-count-multiplier";

    public static final String CONFIG_SHOW_WELCOME = CONFIG_PREFIX + "show-welcome";
    public static final String CONFIG_HEADER_COLOR = CONFIG_PREFIX + "header.color";
    public static final String CONFIG_HEADER_TEXTCOLOR = CONFIG_PREFIX + "header.textcolor";
    public static final String CONFIG_START_WITH_CARD = CONFIG_PREFIX + "start-with-card";
    /**
     * The key is split over two lines but is one string:
     * "ext-device.sharp_osa.allow-usb-print-for-restricted-users".
     */
    public static final String CONFIG_ALLOW_USB_PRINT_LEGACY_KEY = CONFIG_PREFIX
          + "allow-usb-print-for-restricted-users";
    public static final String CONFIG_ALLOW_ON_DEVICE_PRINT = CONFIG_PREFIX
          + "allow-on-device-print-for-restricted-users";
    public static final String CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS = CONFIG_PREFIX
          + "skip-release-screen-when-no-jobs";
    public static final String CONFIG_CREATE_LIMIT_JOBS = CONFIG_PREFIX + "create-limit-jobs";
    public static final String CONFIG_ACCOUNTS_INITIAL_TAB = CONFIG_PREFIX + "accounts-initial-tab";
    public static final String CONFIG_1BYTE_KEYBOARD = CONFIG_PREFIX + "1byte-keyboard";
    public static final String CONFIG_ID_NUMBER_PAD = CONFIG_PREFIX + "id.number-pad";
    public static final String CONFIG_PIN_NUMBER_PAD = CONFIG_PREFIX + "pin.number-pad";
    public static final String CONFIG_OFFLINE_AWAKE_INTERVAL_MINUTES = CONFIG_PREFIX
          + "offline-awake-interval-minutes";
    public static final String CONFIG_DUPLICATE_AUTHORIZE_SECS = CONFIG_PREFIX + "duplicate-authorize-secs";
    public static final String CONFIG_TIMEOUT_SCAN_PROMPT_SEND_SECS = CONFIG_PREFIX
          + "timeout.scan-prompt-send.secs";
    public static final String CONFIG_DEVICE_FUNCTIONS_ON_LOGIN = CONFIG_PREFIX + "device-functions-on-login";
    public static final String CONFIG_SCAN_APP_NO = CONFIG_PREFIX + "scan.app-no";
    public static final String CONFIG_CARD_NUMBER_NOT_ENDING_WITH_NEWLINE = CONFIG_PREFIX
          + "card-number-not-ending-with-newline";
    /**
     * Only the prefix is fixed here; the rest of the key is whatever
     * CommonConfigOption.GUEST_ACCESS_LABEL.getKey() returns, and the accounts code search key
     * below is built the same way.
     */
    public static final String CONFIG_GUEST_ACCESS_LABEL = CONFIG_PREFIX
          + CommonConfigOption.GUEST_ACCESS_LABEL.getKey();
    public static final String CONFIG_ACCOUNTS_CODE_SEARCH_LABEL = CONFIG_PREFIX
          + CommonConfigOption.ACCOUNTS_CODE_SEARCH_LABEL.getKey();
    public static final String CONFIG_LOGIN_TIMEOUT = CONFIG_PREFIX + "timeout.login.secs";
    public static final String CONFIG_LOGIN_SELECT_FUNCTION = CONFIG_PREFIX + "login.select-function";
    public static final String CONFIG_APP_TO_HOME = CONFIG_PREFIX + "app-to-home";
    public static final String CONFIG_SECURITY_NATIVE_USER_AUTHENTICATION = CONFIG_PREFIX
          + "security.native-user-authentication";
    public static final String CONFIG_WORKAROUND_MAC_3763 = CONFIG_PREFIX + "workaround.mac-3763";

    /**
     * Unlike the keys above, this key carries no CONFIG_PREFIX, so it is read outside the
     * "ext-device.sharp_osa." namespace.
     */
    public static final String CONFIG_SYSTEM_ALLOW_RELEASE_ALL = "system.allow-release-all";
    /**
     * Fields of an interface are implicitly public, static and final, so these two constants are
     * public despite having no modifier.
     */
    static final String SWIPE_CARD_TEXT_KEY = "swipe_card_text";
    static final String LOGIN_TEXT_KEY = "login-text";
    public static final String DEFAULT_VALUE_MARKER = "DEFAULT";
    public static final String NO_VALUE_MARKER = "NONE";
    /**
     * Kept as the string "5" rather than a number, matching getOfflineAwakeIntervalMinutes, which
     * also returns a String.
     */
    public static final String DEFAULT_OFFLINE_AWAKE_INTERVAL_MINUTES = "5";
    public static final int DEFAULT_TIMEOUT_SCAN_PROMPT_SEND_SECS = 30;
    /**
     * Boxed, unlike the int scan-prompt default, so it can be used where an Integer object is
     * expected.
     */
    public static final Integer DEFAULT_LOGIN_TIMEOUT_SECS = 30;

    /////////////////////////////////// Request parameters ////////////////////////

    public static final String REQUEST_PARAM_SKIPPED_ACCOUNT_CONFIRMATION = "pc.skipped-account-confirmation";

    /*====== methods ====== */

    public void handleDeviceRegistration(SharpDeviceSession sd, boolean reinitSocket);

    public SharpDeviceSession getSharpDeviceSession(String serialNumber);

    public ActionResponse enableUserSession(SharpDeviceSession sd);

    public ActionResponse enableDevice(SharpDeviceSession sd);

    /**
     * The BeginJobResponse result carries both whether the job may start and the limits that apply
     * to it.
     */
    public BeginJobResponse beginJob(SharpDeviceSession sd, String jobId, EMFPJOBTYPE jobType, String jobAppName,
          String userName);

    public boolean updateJob(SharpDeviceSession sd, String jobId, int pagesColorOut, int pagesGrayscaleOut);

    /**
     * The list has the same element type that SharpJobDetails stores through setAllJobDetails.
     */
    public boolean endJob(SharpDeviceSession sd, String jobId, List<JobDetails> allJobDetails,
          boolean allowUpdateDeviceStatus);

    public void beginPrintJob(SharpDeviceSession sd, String jobId, String jobName);

    public void endPrintJob(SharpDeviceSession sd, String jobId, List<JobDetails> jobDetails,
          SharpPrintJobMode mode, String jobName);

    public void updateDeviceStatus(SharpDeviceSession sd, String msg);

    public void handleLogout(SharpDeviceSession sd);

    public void persistDeviceSession(String serialNumber, SharpDeviceSession sd);

    public LoggedInUserDetails getUserDetails(SharpLoginSession loginSession);

    public LoggedInUserDetails getLoggedInUserDetails(SharpDeviceSession sd);

    public void createLoginSession(SharpDeviceSession sd, String userName, boolean obtainCredentials);

    public void createLoginSession(SharpDeviceSession sd, String userName);

    public boolean isSkipPrintReleaseWhenNoJobsEnabled(SharpDeviceSession sd);

    public boolean isAllowLimitJobs(SharpDeviceSession sd);

    public boolean isDefault1ByteKeyboard(SharpDeviceSession sd);

    public boolean isLoginIdNumberPad(SharpDeviceSession sd);

    public boolean isLoginPinNumberPad(SharpDeviceSession sd);

    public boolean isDeviceFunctionsOnLogin(SharpDeviceSession sd);

    public boolean isHomeScreenMandatory(SharpDeviceSession sd);

    public boolean hasDeviceCapabilities(SharpDeviceSession sd);

    public boolean isAllowReleaseAll(SharpDeviceSession sd);

    public boolean isCardNumberNotEndingWithNewLine(SharpDeviceSession sd);

    /**
     * The final modifiers on interface parameters bind nothing; implementations may declare theirs
     * without final.
     */
    public boolean isDisplayHomeButton(final SharpDeviceSession sd, final boolean overridable);

    public String getOfflineAwakeIntervalMinutes(SharpDeviceSession sd);

    public String getDeviceConfig(SharpDeviceSession sd, String configKey);

    public void setDeviceConfig(SharpDeviceSession sd, String configKey, String configValue);

    public String getScanOSAApp(SharpDeviceSession sd, HttpServletRequest request);

    public boolean hasSessionCreditToScan(SharpDeviceSession sd);

    /**
     * May return null, so callers must check the result before using it as a scan job ID.
     */
    @Nullable
    public String startScanJob(SharpDeviceSession sd, String serialNumber, Properties httpHeaders,
          long captureLength, Set<ScanJobField> fields, ScanJobSettings<String> priorScanJobSettings,
          Locale locale);

    public boolean cancelScanJob(SharpDeviceSession sd);

    /**
     * Declares plain Exception, so every caller must catch or rethrow a checked exception of any
     * type.
     */
    public boolean addScanToScanJob(SharpDeviceSession sd, String scanJobId) throws Exception;

    public EJOBSTATUSTYPE finishScanJob(SharpDeviceSession sd, String jobId);

    /**
     * Six sources of a print job, passed to endPrintJob as its mode argument.
     */
    public enum SharpPrintJobMode {
        REGULAR_PRINT, USB, FTP, SMB, RETRIEVED, WEB
    }

    /**
     * A nested class in an interface is implicitly public and static, so it can be created without
     * any manager instance. All three values are fixed at construction, and any of them may be
     * null, since the constructor does not check them.
     */
    static class LoggedInUserDetails {

        private final String _username;
        private final String _fullName;
        private final String _emailAddress;

        public LoggedInUserDetails(final String username, final String fullName, final String emailAddress) {
            _username = username;
            _fullName = fullName;
            _emailAddress = emailAddress;

        }

        public String getUsername() {
            return _username;
        }

        public String getFullName() {
            return _fullName;
        }

        public String getEmailAddress() {
            return _emailAddress;
        }
    }

    /**
     * The array is stored and returned as given, so the caller that built it and every reader
     * share one array. The key and arguments are set by whoever constructs the response; nothing
     * here ties them to the success flag.
     */
    static class ActionResponse {

        private final boolean _success;
        private final String _errorMsgKey;
        private final String[] _errorMsgArgs;

        public ActionResponse(final boolean success, final String errorMsgKey, final String[] errorMsgArgs) {
            _success = success;
            _errorMsgKey = errorMsgKey;
            _errorMsgArgs = errorMsgArgs;
        }

        public boolean isSuccess() {
            return _success;
        }

        public String getErrorMsgKey() {
            return _errorMsgKey;
        }

        public String[] getErrorMsgArgs() {
            return _errorMsgArgs;
        }
    }

    /**
     * Pairs the success flag with limits; the constructor accepts null limits, so readers of
     * getLimits cannot assume a value.
     */
    static class BeginJobResponse {

        private final boolean _success;
        private final LIMITSDOCTYPE _limits;

        public BeginJobResponse(final boolean success, final LIMITSDOCTYPE limits) {
            _success = success;
            _limits = limits;
        }

        public boolean isSuccess() {
            return _success;
        }

        public LIMITSDOCTYPE getLimits() {
            return _limits;
        }
    }

}

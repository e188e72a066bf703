/*
 * Configures a Xerox device over SNMP and SOAP. During configuration it switches on the device's
 * service settings with SNMP service-management writes, then adjusts the accounting and job-limit
 * settings, reads browser capabilities, registers or removes the UI applications on the services
 * pathway and picks which app opens at login. readAndVerifyConfiguration fills in config defaults
 * and loads the device functions and SNMPv3 settings that later steps read, and initializeDevice
 * first migrates older SNMPv3 keys into those settings. configureConvAuthWithSNMP runs the SNMP
 * enabling after the superclass step, and configureConvAuthExtra then runs access config,
 * capabilities and app registration in that order. When jobs are collected, preprocessJobs can
 * correct each job's start time from device clock readings before account details are attached,
 * and stopping a deleted device clears its account cache and unregisters the apps.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanCapabilities;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.papercut.device.web.MessagesPackage;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.papercut.server.lang.feature.PaperCutFeatures;
import com.papercut.server.lang.service.PrinterManager;
import com.papercut.server.lang.service.ServerConfig;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring prototype scope gives each lookup its own instance, so the volatile per-device state
 * below (functions, checksums, SNMPv3 settings) belongs to one device only.
 */
@Component
@Scope("prototype")
public class XeroxEip2SingleFunctionExtDevice extends XeroxConvAuthExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(XeroxEip2SingleFunctionExtDevice.class);

    /**
     * Query parameter name that getJobLimitsAppServerURL appends, with the device id as its value,
     * to the job limits SOAP path.
     */
    public static final String DEVICE_ID_PARAM = "deviceId";
    /**
     * Server path joined to the server's standard port in getJobLimitsAppServerURL; the resulting
     * URL is handed to the device's job limits settings in setAccessConfig.
     */
    public static final String JOB_LIMITS_SOAP_PATH = "/device/xerox/eip2/job-limits/soap/";

    /**
     * Each of these OIDs is read as an integer by enableConfigWithSNMP; a read value equal to
     * SNMP_VALUE_DISABLED is what triggers an enabling write for that setting.
     */
    protected static final String OID_SECURE_ACCESS_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.9";
    protected static final String OID_JOB_LIMITS_SERVICE_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.21";
    protected static final String OID_ACCESS_CONFIG_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.4";
    protected static final String OID_REGISTRATION_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.1";
    protected static final String OID_EIP_BROWSER_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.27.101.143.4";
    protected static final String OID_LOCAL_LOGON_ENABLE_GET = "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.5";
    protected static final String OID_UI_CONFIG = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.10";
    protected static final String OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET = "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.6";

    /**
     * Ends with a dot because getDmpJobMonIndex builds a dotted index that is appended directly to
     * form the per-job OID.
     */
    private static final String OID_JOB_DMP_JOB_START_PROCESSING_TIME = "1.3.6.1.4.1.253.8.59.16.1.1.4.151.8.";
    /**
     * Read by updateXeroxJobLogWithStartTime as the device's current clock, in the colon separated
     * hex form that getDateFromHexadecimalDigits parses.
     */
    private static final String OID_HR_SYSTEM_DATE = "1.3.6.1.2.1.25.1.2.0";

    /**
     * Component ids are appended after a dot to each of the three service-management OIDs in
     * updateServiceManagementPDU, so one write targets one component; new-style settings use this
     * id.
     */
    protected static final String OID_COMPONENT_WEB_SERVICES = "31";
    /**
     * Component id used only for the old-style local logon and accounting-code writes that
     * enableConfigWithSNMP falls back to.
     */
    protected static final String OID_COMPONENT_CONVENIENCE_AUTH = "6";
    private static final String OID_SERVICE_MANAGEMENT_OPERATION = "1.3.6.1.4.1.253.8.74.7.2.1.1";
    private static final String OID_SERVICE_MANAGEMENT_DATA = "1.3.6.1.4.1.253.8.74.7.2.1.2";
    private static final String OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD = "1.3.6.1.4.1.253.8.74.7.2.1.8";
    /**
     * Integer sent in the operation binding of every service-management write built by
     * updateServiceManagementPDU.
     */
    private static final int SERVICE_MANAGEMENT_OPCODE = 2225;

    /**
     * New-style data strings for local logon and accounting codes; enableConfigWithSNMP tries
     * these first and switches to the OID-based old form if the write is rejected.
     */
    private static final String SERVICE_MANAGEMENT_LOCAL_LOGON =
            "SA=LocalLogon:VL=true:";
    private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER =
            "SA=GetAccountingCodesFromServer:VL=true:";
    /**
     * OID and ENABLE bracket an OID to make a data string, e.g. OID + OID_UI_CONFIG + ENABLE gives
     * "OI=" then the UI config OID then ":OV=1:".
     */
    protected static final String ENABLE = ":OV=1:";
    protected static final String OID = "OI=";

    /**
     * Data strings sent by enableSetting for each service; each one embeds the same OID that
     * enableConfigWithSNMP reads first to decide whether a write is needed.
     */
    private static final String SERVICE_MANAGEMENT_SECURE_ACCESS = OID + OID_SECURE_ACCESS_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_JOB_LIMITS_ON = OID + OID_JOB_LIMITS_SERVICE_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_ACCESS_CONFIG = OID + OID_ACCESS_CONFIG_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_REGISTRATION = OID + OID_REGISTRATION_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_EIP_BROWSER = OID + OID_EIP_BROWSER_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_UI_CONFIG = OID + OID_UI_CONFIG + ENABLE;

    /**
     * Old-style strings for local logon and accounting codes, sent with the convenience-auth
     * component id when the new syntax cannot be read or is rejected.
     */
    protected static final String SERVICE_MANAGEMENT_LOCAL_LOGON_OLD = OID + OID_LOCAL_LOGON_ENABLE_GET + ENABLE;
    protected static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD =
            OID + OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET + ENABLE;

    /**
     * Only a read value of SNMP_VALUE_DISABLED (2) leads to an enabling write;
     * SNMP_VALUE_OLD_STYLE (-1) marks settings that must use the old syntax; 0 is the starting
     * value when a read fails or is skipped, so nothing is written.
     */
    protected static final int SNMP_VALUE_DISABLED = 2;
    protected static final int SNMP_VALUE_ENABLED = 1;
    protected static final int SNMP_VALUE_OLD_STYLE = -1;
    protected static final int SNMP_VALUE_DONT_ENABLE = 0;

    /**
     * Every device config key below starts with this prefix, e.g. CONFIG_LOCK_DEVICE is
     * "ext-device.xerox.lock-device".
     */
    public static final String CONFIG_KEY_PREFIX = "ext-device.xerox.";
    public static final String CONFIG_LOCALE_OVERRIDE = CONFIG_KEY_PREFIX + "locale-override";
    public static final String LOCALE_OVERRIDE_DEFAULT_VALUE = "";

    public static final String CONFIG_ACCOUNT_TRUNCATE_LENGTH = CONFIG_KEY_PREFIX + "shared-account-truncate-length";
    public static final String CONFIG_ACCOUNT_INITIAL_TAB = CONFIG_KEY_PREFIX + "initial-account-tab";
    public static final String CONFIG_SUPPORT_SWITCH_MODE = CONFIG_KEY_PREFIX + "support-switch-mode";
    public static final String CONFIG_USE_SESSION_API = CONFIG_KEY_PREFIX + "use-session-api";
    public static final boolean CONFIG_USE_SESSION_API_DEFAULT_VALUE = false;
    public static final String CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP = CONFIG_KEY_PREFIX + "register-papercut-as-default-app";
    public static final String CONFIG_RELEASE_SHOW_ON_LOGIN = CONFIG_KEY_PREFIX + "show-release-on-login";
    public static final String CONFIG_RELEASE_SHOW_COST = CONFIG_KEY_PREFIX + "release-show-cost";
    public static final String CONFIG_ACCOUNT_SELECT_ON_LOGIN = CONFIG_KEY_PREFIX + "select-account-on-login";
    public static final String CONFIG_ACCOUNT_SELECT_APP_ENABLED = CONFIG_KEY_PREFIX + "select-account";
    public static final String CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS = CONFIG_KEY_PREFIX + "configure-preauth-and-prompts";
    public static final String CONFIG_REQUIRE_ACCOUNT_SELECTION = CONFIG_KEY_PREFIX + "require-account-selection";
    public static final String CONFIG_PREAUTH_ENABLE = CONFIG_KEY_PREFIX + "enable-preauth";
    public static final String CONFIG_HOME_APP_LABEL = CONFIG_KEY_PREFIX + "home-app-label";
    public static final String CONFIG_RELEASE_APP_LABEL = CONFIG_KEY_PREFIX + "release-app-label";
    public static final String CONFIG_USE_OLD_UI_CONFIG_API = CONFIG_KEY_PREFIX + "use-old-ui-config-api";
    public static final String CONFIG_SUPPORTS_UI_REGISTRATION = CONFIG_KEY_PREFIX + "supports-ui-registration";
    public static final String CONFIG_ACCOUNT_CACHE_TIMEOUT = CONFIG_KEY_PREFIX + "account-cache-timeout-mins";
    public static final String CONFIG_USE_SSL_FOR_APPS = CONFIG_KEY_PREFIX + "use-ssl-for-apps";

    public static final String CONFIG_WELCOME_TEXT = CONFIG_KEY_PREFIX + "welcome-text";
    public static final String WELCOME_TEXT_DEFAULT_VALUE = "DEFAULT";

    public static final String CONFIG_LOCK_DEVICE = CONFIG_KEY_PREFIX + "lock-device";
    public static final String CONFIG_FORCE_WIDGET_KEYBOARD = CONFIG_KEY_PREFIX + "force-widget-keyboard";

    public static final String CONFIG_HEADER_BACKGROUND_COLOR = CONFIG_KEY_PREFIX + "header.color";
    public static final String HEADER_BACKGROUND_COLOR_DEFAULT = "DEFAULT";

    public static final String CONFIG_HEADER_TEXT_COLOR = CONFIG_KEY_PREFIX + "header.textcolor";
    public static final String HEADER_TEXT_COLOR_DEFAULT = "DEFAULT";

    public static final String CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS = CONFIG_KEY_PREFIX + "skip-release-screen-when-no-jobs";
    public static final boolean SKIP_RELEASE_SCREEN_WHEN_NO_JOBS_DEFAULT = true;

    public static final String CONFIG_GUEST_ACCESS = CONFIG_KEY_PREFIX + "guest-access.label";

    /**
     * Builds the device-specific key by putting this class's prefix in front of the shared common
     * option key.
     */
    public static final String ACCESS_DEVICE_BUTTON_LABEL = CONFIG_KEY_PREFIX + CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL.getKey();

    /**
     * Read in preprocessJobs; when "Y" jobs get start-time correction, and
     * updateXeroxJobLogWithStartTime writes "N" here once a device proves it cannot supply the
     * needed SNMP values.
     */
    public static final String CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME = CONFIG_KEY_PREFIX + "dmp-device-charge-account-by-start-time";

    public static final String CONFIG_ID_NUMBER_PAD = CONFIG_KEY_PREFIX + "id.number-pad";
    public static final String CONFIG_PIN_NUMBER_PAD = CONFIG_KEY_PREFIX + "pin.number-pad";


    // SNMP v3 configs from previous versions
    public static final String CONFIG_SNMP_V3_AUTH_USERNAME = CONFIG_KEY_PREFIX + "snmp-v3-auth-username";
    public static final String CONFIG_SNMP_V3_AUTH_PASSWORD = CONFIG_KEY_PREFIX + "snmp-v3-auth-password";

    private static final String INSTALL_EIP1_MSG = "If your device does not support EIP 1.5+, please try using an \"Xerox (Secure Access EIP 1.0+)\" device in PaperCut";
    private static final String STATUS_REGISTRATION_FAILED_KEY = "ext-device.status.registration-failed";
    private static final String MESSAGE_INVALID_DEVICE_TYPE_KEY = "ext-device.validation.registration.invalid-device-type";

    private static final String PRINT_RELEASE_NAME = "PaperCut Print Release";
    private static final String PRINT_RELEASE_DESC = "PaperCut Print Release";
    /**
     * The %d is filled with the device id, e.g. device 42 gives
     * "/device-web/xerox/42/print-release", used only for first-generation registration.
     */
    private static final String PRINT_RELEASE_PATH_TEMPLATE = "/device-web/xerox/%d/print-release";

    private static final String ACCOUNT_SELECT_NAME = "PaperCut Account Selection";
    private static final String ACCOUNT_SELECT_DESC = "PaperCut Account Selection";
    private static final String ACCOUNT_SELECT_PATH_TEMPLATE = "/device-web/xerox/%d/account-select";

    private static final String HOME_NAME = "PaperCut Home";

    /**
     * Prefix for the ExtDeviceException and ServiceException messages raised when SNMP enabling or
     * UI authentication fails.
     */
    private static final String CONFIG_ERROR_PREFIX = "Failed to configure Xerox EIP 1.5+ ";

    //Pathway name used when locking / opening the device
    private static final String SERVICES_NAME = "Services";

    /**
     * Device functions loaded in readAndVerifyConfiguration; setAccessConfig reads it, so that
     * method must run after this is set or it fails on null.
     */
    private volatile Set<ExtDeviceFunction> _functions;

    /**
     * Checksums returned by the last UI registration of the PaperCut app and the account selection
     * app; each is passed back to the next register call for the same app.
     */
    private volatile int papercutAppChecksum;

    private volatile int accountSelectAppChecksum;

    /**
     * SNMPv3 settings filled either by convertSnmpv3Configs or by readAndVerifyConfiguration and
     * read through the overridden SNMPv3 getters; volatile so values written on one thread are
     * seen by another.
     */
    private volatile boolean snmpv3Enabled;

    private volatile String snmpv3AuthUsername;

    private volatile String snmpv3AuthPassword;

    private volatile String snmpv3AuthProtocol;

    private volatile String snmpv3PrivacyPassword;

    private volatile String snmpv3PrivacyProtocol;

    /**
     * Used by registerSecondGenerationUIApplications to build the per-device base URL of the home
     * and account select apps.
     */
    private final DeviceResources resources;

    /**
     * Used only by convertSnmpv3Configs to load and save the printer record whose old SNMPv3
     * attributes are removed.
     */
    private final PrinterManager<PrinterInterface> printerManager;

    @Autowired
    public XeroxEip2SingleFunctionExtDevice(PrinterManager<PrinterInterface> printerManager,
                                            XeroxManager xeroxManager,
                                            XeroxConvAuthManager xeroxConvAuthManager,
                                            ServerConfig serverConfig,
                                            @Xerox DeviceResources resources) {
        super(xeroxManager, xeroxConvAuthManager, serverConfig);
        this.resources = resources;
        this.printerManager = printerManager;
    }

    @Override
    protected void initializeDevice() {
        // Creates the account cache for this device before anything else runs; requestStop removes
        // it again when the device is deleted.
        _convAuthManager.addAccountCacheForDevice(getDeviceId());
        // Migrates older SNMPv3 keys before configuration is read, so the newer keys it writes are
        // present when readAndVerifyConfiguration loads them.
        convertSnmpv3Configs();
    }

    /**
     * A plain stop leaves the device's apps and cache in place; only a delete clears them, and a
     * staged device is never touched.
     */
    @Override
    public void requestStop(boolean isBeingDeleted) {
        if (isDeviceStaged()) {
            logger.debug("Device {} is staged, skipping un-registration.", getDeviceId());
            return;
        }
        if (isBeingDeleted) {
            //explicitly clear the cache for this device
            _convAuthManager.removeAccountCacheForDevice(getDeviceId());
            //ensure the UI application is removed
            unregisterUIApplications();
        }
    }

    /**
     * Reads the current state of every service setting first, then writes only settings reported
     * as disabled, collecting the names of failed writes and throwing one ExtDeviceException
     * listing them after the subclass hook has run.
     */
    @SuppressWarnings("boxing")
    protected void enableConfigWithSNMP() throws IOException, ServiceException {
        // First step is to enable/disable Job Limits depending on configuration
        boolean enablingJobLimits = getConvAuthManager()
                .getDeviceConfigBoolean(getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS)
                && getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_PREAUTH_ENABLE);

        // Job limits are queried only when both preauth options are on; a failed query turns
        // enablingJobLimits off so no later write is tried for them.
        int jobLimitsEnabled = 0;
        if (enablingJobLimits) {
            try {
                jobLimitsEnabled = getSNMPOIDInteger(OID_JOB_LIMITS_SERVICE_ENABLE);
            } catch (ServiceException e) {
                logger.debug("Could not query Job Limits for Zero Stop. Assuming not supported");
                // even if they are enabled, we won't try anything with them since they appear to not exist
                enablingJobLimits = false;
            }
        } else {
            logger.debug("Not modifying job limits setting");
        }

        // Records the job limits decision now; it is cleared again below if the enabling write
        // fails.
        getConvAuthManager().registerJobLimitsSupport(getDeviceId(), enablingJobLimits);

        // Get secure access service
        int secureAccessServiceEnabled = 0;
        // Secure access is read only when enabledSecureAccessConfig allows it; otherwise the value
        // stays 0 and no write is made.
        if (enabledSecureAccessConfig()) {
            try {
                secureAccessServiceEnabled = getSNMPOIDInteger(OID_SECURE_ACCESS_ENABLE);
            } catch (Exception e) {
                logger.debug("Unable to get Secure Access SNMP data: {}", e.getMessage());
            }
        }

        // Get access config
        int accessConfigEnabled = 0;
        // Failed reads here keep the value 0, which is never equal to SNMP_VALUE_DISABLED, so that
        // setting is left alone without an error.
        try {
            accessConfigEnabled = getSNMPOIDInteger(OID_ACCESS_CONFIG_ENABLE);
        } catch (Exception e) {
            logger.debug("Unable to get Access Configuration SNMP data: {}", e.getMessage());
        }

        // Get local logon
        int localLogonEnabled = 0;
        // A failed read here is treated as a device that needs the old syntax, so the old-style
        // write is attempted instead of being skipped.
        try {
            localLogonEnabled = getSNMPOIDInteger(OID_LOCAL_LOGON_ENABLE_GET);
        } catch (Exception e) {
            logger.debug("Unable to get logon-enable SNMP data: {}. Will use old style syntax.", e.getMessage());
            localLogonEnabled = SNMP_VALUE_OLD_STYLE; // use old syntax
        }

        // Get accounting codes from server
        int accountingCodesFromServerEnabled;
        try {
            accountingCodesFromServerEnabled = getSNMPOIDInteger(OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET);
        } catch (Exception e) {
            logger.debug("Unable to get accounting-codes-from-server SNMP data: {}. Will use old style syntax.", e.getMessage());
            accountingCodesFromServerEnabled = SNMP_VALUE_OLD_STYLE; // use old syntax
        }

        // Get Extensible (EIP) registration service
        int registrationEnabled = getSNMPOIDInteger(OID_REGISTRATION_ENABLE);

        // Get EIP browser service
        int eipBrowserEnabled = 0;
        // Unlike the surrounding reads, the registration read just above has no catch, so its
        // IOException or ServiceException ends the whole method before any write is made.
        try {
            eipBrowserEnabled = getSNMPOIDInteger(OID_EIP_BROWSER_ENABLE);
        } catch (Exception e) {
            logger.debug("Unable to get EIP Browser Enable SNMP data: {}", e.getMessage());
        }

        // Get UI Configuration service
        int uiConfigEnabled = 0;
        try {
            uiConfigEnabled = getSNMPOIDInteger(OID_UI_CONFIG);
        } catch (Exception e) {
            logger.debug("Unable to get UI Configuration SNMP data: {}", e.getMessage());
        }

        // Names of settings whose enabling write was rejected; if this is non-empty after the
        // subclass hook, its entries are joined with ", " into the thrown message.
        List<String> errorList = new ArrayList<>();

        // Start with registration first
        if ((registrationEnabled == SNMP_VALUE_DISABLED) && !enableSetting(SERVICE_MANAGEMENT_REGISTRATION, OID_COMPONENT_WEB_SERVICES)) {
            // Registration is enabled first, before the other web service settings.
            errorList.add("Extensible Service Registration");
        }

        // enable EIP browser
        if ((eipBrowserEnabled == SNMP_VALUE_DISABLED)
                && !enableSetting(SERVICE_MANAGEMENT_EIP_BROWSER, OID_COMPONENT_WEB_SERVICES)) {
            errorList.add("Extensible Services Browser");
        }

        // enable UI Configuration
        if ((uiConfigEnabled == SNMP_VALUE_DISABLED) && !enableSetting(SERVICE_MANAGEMENT_UI_CONFIG, OID_COMPONENT_WEB_SERVICES)) {
            errorList.add("UI Configuration");
        }

        // enable job limits
        if (enablingJobLimits && (jobLimitsEnabled == SNMP_VALUE_DISABLED)) {
            // A rejected write both reports the failure and withdraws job limits support
            // registered earlier.
            if (!enableSetting(SERVICE_MANAGEMENT_JOB_LIMITS_ON, OID_COMPONENT_WEB_SERVICES)) {
                getConvAuthManager().registerJobLimitsSupport(getDeviceId(), false);
                errorList.add("Job Limits On");
            }
        }

        // enable secure access web services service
        if ((secureAccessServiceEnabled == SNMP_VALUE_DISABLED)
                && !enableSetting(SERVICE_MANAGEMENT_SECURE_ACCESS, OID_COMPONENT_WEB_SERVICES)) {
            errorList.add("Secure Access Web Services");
        }

        // enable access config
        if ((accessConfigEnabled == SNMP_VALUE_DISABLED) && !enableSetting(SERVICE_MANAGEMENT_ACCESS_CONFIG, OID_COMPONENT_WEB_SERVICES)) {
            errorList.add("Access Config (Authentication and Accounting Config)");
        }

        // enable local logon, falling back to the old syntax if that fails
        if (localLogonEnabled == SNMP_VALUE_DISABLED) {
            // If the new-style write is rejected, the value is switched to SNMP_VALUE_OLD_STYLE so
            // the block below retries with the old syntax.
            boolean enabled = enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON, OID_COMPONENT_WEB_SERVICES);
            if (!enabled) {
                localLogonEnabled = SNMP_VALUE_OLD_STYLE;
            }
        }
        // Reached either when the read failed or when the new-style write was rejected; a failure
        // here is only logged as a warning and is not added to errorList.
        if (localLogonEnabled == SNMP_VALUE_OLD_STYLE) {
            logger.debug("Using old style syntax for setting local logon");
            boolean enabled = enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON_OLD, OID_COMPONENT_CONVENIENCE_AUTH);
            if (!enabled) {
                logger.warn("Failed to set Local Logon, need to manually set on device: {}(id={})", getFullDeviceName(), getDeviceId());
            }
        }

        // enable accounting codes, falling back to the old syntax if that fails
        if (accountingCodesFromServerEnabled == SNMP_VALUE_DISABLED) {
            // Same fallback as local logon: a rejected new-style write moves on to the old-style
            // write below.
            boolean enabled = enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER, OID_COMPONENT_WEB_SERVICES);
            if (!enabled) {
                accountingCodesFromServerEnabled = SNMP_VALUE_OLD_STYLE;
            }
        }
        // A failed old-style write only logs a warning, so accounting codes never cause the thrown
        // exception.
        if (accountingCodesFromServerEnabled == SNMP_VALUE_OLD_STYLE) {
            logger.debug("Using old style syntax for setting accounting codes from server");
            boolean enabled = enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD, OID_COMPONENT_CONVENIENCE_AUTH);
            if (!enabled) {
                logger.warn("Failed to set Accounting codes from server, need to manually set on device: {}(id={})",
                        getFullDeviceName(), getDeviceId());
            }
        }

        // do anything extra in an overridden method
        configureExtraConfigsWithSNMP(errorList);

        // Example: failed registration and UI writes give "(The following settings failed to be
        // enabled: Extensible Service Registration, UI Configuration)".
        if (!errorList.isEmpty()) {
            String errorMsg = StringUtils.join(errorList, ", ");
            throw new ExtDeviceException(CONFIG_ERROR_PREFIX + "(The following settings failed to be enabled: " + errorMsg + ")");
        }
    }

    /**
     * Allows sub-classes to make their own config settings and report any errors that occur
     * @param errorList may be filled by callees
     * @throws ServiceException, IOException
     */
    protected void configureExtraConfigsWithSNMP(List<String> errorList) throws IOException, ServiceException{
        //no-op by default
     }

    /**
     * The superclass SNMP configuration runs first, then the service settings are enabled; an
     * ExtDeviceException from the enabling step propagates to the caller.
     */
    @Override
    protected void configureConvAuthWithSNMP(String serverNetAddress, int sslPort) throws IOException, ServiceException {
        super.configureConvAuthWithSNMP(serverNetAddress, sslPort);
        enableConfigWithSNMP();
    }

    /**
     * Start-time correction runs before account info is attached, and only when the start-time
     * config is "Y"; account info is added for every job either way.
     */
    @Override
    protected void preprocessJobs(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {
        logger.debug("Updating xerox job logs with account information on device: {}", deviceId);
        if (isXeroxJobStartTimeRequired()) {
            updateXeroxJobLogWithStartTime(jobs);
        }
        getConvAuthManager().updateXeroxJobLogWithAccountInfo(deviceId, jobs);
    }

    /**
     * Only an exact "Y" (any case) counts as on; null or any other value means off.
     */
    private boolean isXeroxJobStartTimeRequired() {
        String startTime = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME);
        return "Y".equalsIgnoreCase(startTime);
    }

    /**
     * Turning the config to "N" makes later preprocessJobs calls skip start-time correction for
     * this device.
     */
    private void disableDmpChargeAccountByStartTimeConfig() {
        logger.debug("Device {} does not support SNMP call for JobMon Index - not a DMP device", getDeviceId());
        getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME, "N");
    }

    /**
     * Reads the device clock once, then for each job reads its start time by SNMP and shifts it by
     * the server-minus-device difference; any missing SNMP value ends processing and turns the
     * feature off, while an IOException only logs and leaves earlier jobs updated.
     */
    private void updateXeroxJobLogWithStartTime(List<XeroxDeviceConnection.XeroxJob> jobs) {
        logger.debug("Updating Xerox Job logs with job processing start time");
        //The device system time may differ from the PaperCut server time,
        //so job start times are corrected by the difference between the two
        try {
            // The server time is taken right after the device read so the two readings are as
            // close together as possible.
            String deviceHexSystemTime = getSNMPOIDString(OID_HR_SYSTEM_DATE);
            Date papercutServerTime = new Date();
            if (deviceHexSystemTime == null) {
                logger.error(
                        "SNMP call to retrieve system date not supported for device {}. Unable to apply start time to Xerox jobs",
                        getDeviceId());
                disableDmpChargeAccountByStartTimeConfig();
                return;
            }
            // An unparseable device clock leaves the config on and just skips correction for this
            // batch.
            Optional<Date> deviceSystemTime = getDateFromHexadecimalDigits(deviceHexSystemTime);
            if (!deviceSystemTime.isPresent()) {
                logger.error(
                        "Unable to get system date from Xerox device with deviceid {}. Not applying start time to Xerox jobs",
                        getDeviceId());
               return;
            }
            // Example: server 10:00:05 and device 10:00:00 give +5000 ms, so a device start time
            // of 09:58:00 becomes 09:58:05.
            long timeDiffMillis = papercutServerTime.getTime() - deviceSystemTime.get().getTime();
            // Jobs processed before an abort keep their corrected start times; those after it are
            // left unchanged.
            for (XeroxDeviceConnection.XeroxJob job : jobs) {
                String jobId = job.getJobId();
                // A null index means the job id has no numeric suffix, which is taken as a non-DMP
                // device.
                String jobMonIndex = getDmpJobMonIndex(jobId);
                if (jobMonIndex == null) {
                    //if job mon index (Jobid) can't be retrieved, then this isn't a DMP device and we need to abort further processing
                    disableDmpChargeAccountByStartTimeConfig();
                    return;
                }
                // The per-job OID is the base OID followed by the dotted index from
                // getDmpJobMonIndex.
                String jobHexStartTime = getSNMPOIDString(OID_JOB_DMP_JOB_START_PROCESSING_TIME + jobMonIndex);
                if (jobHexStartTime != null) {
                    Optional<Date> jobStartTime = getDateFromHexadecimalDigits(jobHexStartTime);
                    if (jobStartTime.isPresent()) {
                        logger.debug("Performing correction on jobid {} with start time {} (adjusting by {} millis)",
                                jobId, jobStartTime.get(), timeDiffMillis);
                        // Applies the same clock offset to every job in the batch.
                        Date correctedJobTime = new Date(jobStartTime.get().getTime() + timeDiffMillis);
                        job.setJobStartTime(correctedJobTime);
                        logger.debug("Updated jobid {} with corrected start time {} on device {}", jobId,
                                correctedJobTime, getDeviceId());
                    } else {
                        logger.error("Unable to set start time for jobid {} on device {}", jobId, getDeviceId());
                    }
                } else {
                    //if the job start processing time can't be retrieved, abort further processing
                    disableDmpChargeAccountByStartTimeConfig();
                    return;
                }
            }
        } catch (IOException e) {
            // The job list is left partly updated and the config is not changed, so the next call
            // tries again.
            logger.debug("Error retrieving SNMP value for JobMon Index on device {}", getDeviceId());
            return;
        }

    }

    // Builds the JobMon OID index from the numeric suffix of the job id:
    // the zero padded hex digits of the number, each as its character code, joined by dots
    private String getDmpJobMonIndex(String jobId) {
        // The greedy .+ makes the digits after the last colon the job number, and at least one
        // character must precede that colon.
        Pattern pattern = Pattern.compile("^.+:(\\d+)$");
        Matcher matcher = pattern.matcher(jobId);
        if (matcher.find()) {
            // Example: "abc:255" gives 255, hex "FF"; a digit run beyond int range makes parseInt
            // throw NumberFormatException, which is not caught here.
            String jobIdHex = Integer.toHexString(Integer.parseInt(matcher.group(1))).toUpperCase();
            // "FF" pads to "000000FF"; hex values longer than eight digits cannot occur because
            // the input is an int.
            String jobIdHexPadded = String.format("%8s", jobIdHex).replace(" ", "0"); // zero padding on left
            // Each character becomes its character code, so "000000FF" gives
            // "48.48.48.48.48.48.70.70".
            String jobMonIndex = jobIdHexPadded.chars().mapToObj(c -> String.valueOf(c)).collect(Collectors.joining("."));
            return jobMonIndex;
        } else {
            logger.debug("Could not retrieve JobMon index for jobId {} on device {}", jobId, getDeviceId());
            return null;
        }
    }

    /**
     * Parse colon separated hexadecimal digits into a date
     * @param value the OID value string
     * @return Date parsed from the OID value string
     */
    private Optional<Date> getDateFromHexadecimalDigits(String value) {
        // Returns empty rather than null when the string does not match or does not parse.
        Date startDate = null;
        //The first eight colon separated hex pairs hold the date; anything after them is ignored
        Pattern pattern = Pattern.compile("^(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):*.*$");
        // The regex needs eight pairs of word characters, but only the first seven feed the date.
        Matcher matcher = pattern.matcher(value);
        try {
            if (matcher.find()) {
                // The first two pairs join into a four-digit hex year, e.g. "07" and "D0" give
                // 0x07D0, which is 2000; each later pair is one field, e.g. "0C" gives 12.
                int year = Integer.parseInt(matcher.group(1) + matcher.group(2), 16);
                int month = Integer.parseInt(matcher.group(3), 16);
                int day = Integer.parseInt(matcher.group(4), 16);
                int hour = Integer.parseInt(matcher.group(5), 16);
                int minutes = Integer.parseInt(matcher.group(6), 16);
                int seconds = Integer.parseInt(matcher.group(7), 16);
                // Fields are written without zero padding; SimpleDateFormat still parses them
                // because each numeric field ends at the following separator.
                String dateStr = String.format("%s-%s-%s %s:%s:%s", year, month, day, hour, minutes, seconds);
                // Parsed in the server's default time zone; the same happens to both the device
                // clock and job times, so their difference is unaffected.
                startDate = new SimpleDateFormat("yyyyy-MM-dd HH:mm:ss").parse(dateStr);
            }
        } catch (ParseException | NumberFormatException e) {
            logger.debug("Error parsing date for SNMP value: {} on device {}", value, getDeviceId());
        }
        // A non-hex pair causes NumberFormatException and an invalid layout causes ParseException;
        // both end up as an empty result.
        return Optional.ofNullable(startDate);
    }

    /**
     * Sends one service-management SET and reports whether the device accepted it; callers use
     * false to record an error or switch to the old syntax.
     */
    protected boolean enableSetting(String dataValue, String componentId) throws IOException {
        PDU pdu;
        // snmp4j needs a ScopedPDU for SNMPv3, so the PDU type follows the configured SNMP
        // version.
        if (isSNMPv3Enabled()) {
            pdu = new ScopedPDU();
        } else {
            pdu = new PDU();
        }
        // All three bindings go in the same PDU so the operation, its data and the admin password
        // reach the device in a single SET.
        updateServiceManagementPDU(pdu, componentId, dataValue);
        logger.debug("Updating EIP 1.5+ device config using SNMP: {}", pdu);

        ResponseEvent re = snmpSet(pdu);
        checkSNMPResponse(re);
        PDU resp = (PDU) re.getResponse();
        // Only error status 0 counts as success; any other status returns false rather than
        // throwing.
        return (resp.getErrorStatus() == 0);
    }

    /**
     * Each OID is suffixed with the component id, so the web services and convenience auth
     * components are written through the same three OIDs.
     */
    private void updateServiceManagementPDU(PDU pdu, String componentId, String dataString) {
        logger.debug("Update ServiceManagement for: {}", dataString);
        // Example: with component "31" the operation binding goes to
        // OID_SERVICE_MANAGEMENT_OPERATION + ".31" with value SERVICE_MANAGEMENT_OPCODE.
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_OPERATION + "." + componentId), new Integer32(SERVICE_MANAGEMENT_OPCODE)));
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_DATA + "." + componentId), new OctetString(dataString)));
        // The End node has the admin password at a unique OID
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD + "." + componentId), new OctetString(getAdminPassword())));
    }

    /**
     * A null reply becomes a ServiceException, which the callers in enableConfigWithSNMP turn into
     * their default values.
     */
    protected int getSNMPOIDInteger(String oidStr) throws IOException, ServiceException {
        Variable value = getSNMPOIDValue(oidStr);
        if (value == null) {
            throw new ServiceException("SNMP oid " + oidStr + " failed to be retrieved");
        }
        return value.toInt();
    }

    /**
     * Sets the access config and device capabilities, then registers the UI applications
     */
    @Override
    protected void configureConvAuthExtra(String serverNetAddress, int stdPort, int sslPort) throws Exception {
        // Failures of access config and capability reading are logged and do not stop app
        // registration, which runs last and may throw on an authentication failure.
        super.configureConvAuthExtra(serverNetAddress, stdPort, sslPort);
        try {
            setAccessConfig();
        } catch (Exception e) {
            logger.debug("Unable to set the access config (perhaps EIP1.5): {}", e.getMessage());
        }

        // Get the latest supported browser on the device
        try{
            updateDeviceCapabilities();
        } catch(Exception e){
            logger.error("Unable to read the supported browsers by device id: " + getDeviceId() + ", host: " + getHostName(), e.getMessage());
        }
        registerUIApplications(serverNetAddress, stdPort, sslPort);
    }

    /**
     * Reads the device's accounting configuration over SOAP, asks the JBA and job limits sections
     * to require the enabled functions, and writes the configuration back only if one of them
     * reports a change.
     */
    private void setAccessConfig() throws Exception {

        boolean needToSet = false;
        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
        AccountingMethodConfigPayload config = soap.getAccountingMethodConfiguration();
        AccountingMethodConfigPayload.AccountingMethodsConfig acctMethod = config.getAcctMethods();
        // A missing section stops the method with a ServiceException, which configureConvAuthExtra
        // catches and logs.
        if (acctMethod == null) {
            throw new ServiceException("Failed to configure Xerox EIP 1.5+ (Accounting methods empty when configuration retrieved)");
        }

        AccountingMethodConfigPayload.JobLimitsSettingsConfig jobLimits = config.getJobLimits();
        if (jobLimits == null) {
            throw new ServiceException("Failed to configure Xerox EIP 1.5+ (Job Limits empty when configuration retrieved)");
        }

        AccountingMethodConfigPayload.JBAAccountingMethodConfig jba = acctMethod.getJba();
        if (jba == null) {
            throw new ServiceException("Failed to configure Xerox EIP 1.5+ (JBA empty when configuration retrieved)");
        }

        boolean enablePreauthAndPromptConfig =
                getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);
        // Copy, scan and fax are each required only if the device has that function in _functions.
        if (jba.setToRequired(enablePreauthAndPromptConfig, _functions.contains(ExtDeviceFunction.COPIER),
                _functions.contains(ExtDeviceFunction.SCANNER), _functions.contains(ExtDeviceFunction.FAX))) {
            needToSet = true;
        }

        boolean enablePreAuth = getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_PREAUTH_ENABLE);
        // Job limits also need preauth enabled per function and get the server URL from
        // getJobLimitsAppServerURL.
        if (jobLimits.setToRequired(enablePreauthAndPromptConfig, _functions.contains(ExtDeviceFunction.COPIER) && enablePreAuth,
                _functions.contains(ExtDeviceFunction.SCANNER) && enablePreAuth,
                _functions.contains(ExtDeviceFunction.FAX) && enablePreAuth, getJobLimitsAppServerURL())) {
            needToSet = true;
        }

        // The write-back carries only the accounting methods and job limits; the other two payload
        // parts are passed as null.
        if (needToSet) {
            AccountingMethodConfigPayload setConfig =
                    new AccountingMethodConfigPayload(null, acctMethod, jobLimits, null);
            logger.debug("Setting the Access Config: {}", setConfig);
            // The JBA read-only markings are cleared before sending, since the payload being
            // written is the one read from the device.
            setConfig.clearJBAReadOnly();
            soap.setAccountingMethodConfiguration(setConfig, getAdminUser(), getAdminPassword());
        }
    }

    /** update any relevant device capabilities such as eip browser support **/
    private void updateDeviceCapabilities(){
         // Browser support is read first; its failure is logged so the capability map is still
         // built and registered.
         DeviceConfigurationSoapOutbound soapOutbound = new DeviceConfigurationSoapOutbound(getHostName());
         //eip browser support
         try{
            setBrowserCapabilities(soapOutbound);
         }catch (Exception e){
             logger.error("Unable to set the latest supported browser for device: " + getDeviceId() + ", host: " + getHostName(), e);
         }

         //additional capabilities can be registered by sub-classes
         Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities
                 = new HashMap<>();

         //print release account selection support
         capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
                 Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));

         // Subclasses can add entries before the map is registered; the print release account
         // selection entry is always present.
         configureAdditionalCapabilities(capabilities, soapOutbound);
         _convAuthManager.registerDeviceCapabilities(getDeviceId(), capabilities);
    }

    /** sub-classes can override to configure additional capabilities if required
     * default is a no-op.
     * @param soapOutbound **/
    protected void configureAdditionalCapabilities(
            Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities,
            final DeviceConfigurationSoapOutbound soapOutbound) {
        //no-op
    }

    /**
     * Registers the newest browser the device reports, and whether it has an embedded keyboard for
     * that browser; if no browser is parsed nothing is registered, and later code falls back to
     * EIPBrowser.defaultBrowser().
     */
    void setBrowserCapabilities(DeviceConfigurationSoapOutbound soapOutbound) throws Exception {
        XeroxDeviceInformation information = soapOutbound.getDeviceInformation();
        logger.debug(information.toString());

        // parse turns the device's supported-browser value into a set and latest picks the highest
        // one from it.
        Set<EIPBrowser> parsedEipBrowsers = EIPBrowser.parse(information.getSupportedBrowsers());
        Optional<EIPBrowser> eipBrowser = EIPBrowser.latest(parsedEipBrowsers);
        eipBrowser.ifPresent( browser -> {
            long deviceId = getDeviceId();
            _convAuthManager.registerLatestSupportedBrowser(deviceId, browser);
            _convAuthManager.registerNativeKeyboardSupport(deviceId, information.isEmbeddedKeyboardSupported(browser.name()));
        });
    }

    /**
     * Opens the services pathway only when the lock-device config is "Y"; errors are only logged,
     * so callers continue either way.
     */
    private void openServicesPathway() {
        if (!allowedToLockDevice()) {
            logger.debug("Not configured to open services pathway");
            return;
        }

        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
        try {
            AccessConfigPayload config = soap.getAccessConfiguration();
            // Read-modify-write: the full access configuration is fetched, the one pathway is
            // changed and the whole configuration is sent back, and nothing is sent if it is
            // already open.
            if (!config.getPathways().isNamedPathOpen(SERVICES_NAME)) {
                config.getPathways().openNamedPath(SERVICES_NAME, true);
                logger.debug("Opening services pathway");
                soap.setAccessConfiguration(config, getAdminUser(), getAdminPassword());
                logger.debug("Successfully opened services pathway");
            } else {
                logger.debug("Not opening {} pathway as already unlocked", SERVICES_NAME);
            }
        } catch (Exception e) {
            logger.debug("Unable to open Services pathway: {}", e.getMessage());
        }
    }

    /**
     * Mirror of openServicesPathway: only when locking is allowed, and only sends a write if the
     * pathway is currently open.
     */
    private void lockServicesPathway() {
        if (!allowedToLockDevice()) {
            logger.debug("Not configured to lock services pathway");
            return;
        }

        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
        try {
            AccessConfigPayload config = soap.getAccessConfiguration();
            if (config.getPathways().isNamedPathOpen(SERVICES_NAME)) {
                config.getPathways().openNamedPath(SERVICES_NAME, false);
                logger.debug("Locking services pathway");
                soap.setAccessConfiguration(config, getAdminUser(), getAdminPassword());
                logger.debug("Successfully locked services pathway");
            } else {
                logger.debug("Not locking {} pathway as already locked", SERVICES_NAME);
            }
        } catch (Exception e) {
            logger.debug("Unable to lock Services pathway: {}", e.getMessage());
        }
    }

    private static String getVendorName() {
        // this value has to be no more than 30 characters else error
        return StringUtils.left(ApplicationInfo.getInstance().getCopyrightOwner(), 30);
    }

    /**
     * Changes the pathway default only when it differs, compared ignoring case, with the pathway
     * opened around the change.
     */
    private void setPathwayDefaultApplication(UIConfigurationSoapOutbound uiConf, String servicesPathway, String appName) throws Exception {
        if (!uiConf.getPathwayDefaultApplication(servicesPathway).equalsIgnoreCase(appName)) {
            openServicesPathway();
            try {
                uiConf.setPathwayDefaultApplication(servicesPathway, appName);
                logger.debug("Successfully set {} as default application for device {}", appName, getDeviceId());
            } finally {
                // Runs in finally so the pathway is locked again even when setting the default
                // throws.
                lockServicesPathway();
            }
        } else {
            logger.debug("{} has already been set as the default application for device {}", appName, getDeviceId());
        }
    }

    /**
     * Gates both pathway opening and locking; any value other than "Y" in any case leaves the
     * pathway as it is.
     */
    private boolean allowedToLockDevice() {
        String allowLocking = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_LOCK_DEVICE);
        return "Y".equalsIgnoreCase(allowLocking);
    }

    /**
     * Looks up the services pathway, chooses the app base URL and browser generation, runs the
     * matching registration, then locks the pathway and records UI registration support;
     * registration errors are logged and not rethrown.
     */
    private void registerUIApplications(String serverNetAddress, int stdPort, int sslPort) throws ServiceException {
        long deviceId = getDeviceId();
        String user = getAdminUser();
        String password = getAdminPassword();

        // create a SoapOutbound for UI registration
        UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(getHostName());

        // create a SoapOutbound for UI configuration
        UIConfigurationSoapOutbound uiconfob = createUIConfig();

        // get the name for services pathway
        String servicesPathway = null;
        // Errors from this lookup decide the outcome: an authentication error marks UI
        // registration unsupported and throws, while any other error returns quietly without
        // registering.
        try {
            servicesPathway = uiconfob.getServicesPathway();
        } catch (Exception e) {
            logger.debug("Unable to get Services pathway: {}", e.getMessage());
            // Matching is on the exception text and ignores case; a null message does not match
            // and leads to the quiet return.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "Unable to authenticate user")) {
                logger.error("Looks like the authentication settings are incorrect. Using settings of: User: " + user);
                _convAuthManager.registerUIRegisterSupport(deviceId, false);
                throw new ServiceException(
                        CONFIG_ERROR_PREFIX + "(Authentication failure: probably incorrect username or password)");
            }
            // Returns without touching the UI support flag or the apps.
            return;
        }
        // only do registration if the services pathway is found and no error
        if (servicesPathway == null) {
            logger.debug("Services pathway not found");
            return;
        }

        // use HTTP unless SSL for apps is explicitly enabled
        String baseUrlSsl = "https://" + serverNetAddress + ":" + String.valueOf(sslPort);
        String baseUrlStd = "http://" + serverNetAddress + ":" + String.valueOf(stdPort);
        String appBaseUrl;
        String configUseSSL = getDeviceAPI().getDeviceConfig(deviceId, CONFIG_USE_SSL_FOR_APPS);
        // "N" and "DEFAULT" select plain HTTP; any other value, including "Y", selects the SSL
        // URL.
        if (("N".equalsIgnoreCase(configUseSSL)) || ("DEFAULT".equalsIgnoreCase(configUseSSL))) {
            appBaseUrl = baseUrlStd;
        } else {
            appBaseUrl = baseUrlSsl;
        }

        // Uses the browser registered by setBrowserCapabilities, or the default browser when none
        // was found.
        EIPBrowser browser = _convAuthManager.getLatestSupportedBrowser(getDeviceId()).orElse(EIPBrowser.defaultBrowser());

        try {
            // The second-generation path is taken only for browsers at least as new as
            // secondGenEIPBrowser and only while the mimic-first-generation feature is off.
            if (browser.atLeast(EIPBrowser.secondGenEIPBrowser) && ! PaperCutFeatures.XEROX_MIMIC_FIRST_GEN.isActive()) {
                registerSecondGenerationUIApplications(deviceId, user, password, uiregob, uiconfob, servicesPathway, appBaseUrl, browser);
            } else {
                registerFirstGenerationUIApplications(deviceId, user, password, uiregob, uiconfob, servicesPathway, appBaseUrl, browser);
            }

            // Locks the pathway again in case a step left it open; registration support is
            // recorded only after both registration and this step complete.
            logger.debug("Performing final check to see if services pathway needs to be locked");
            lockServicesPathway();
            _convAuthManager.registerUIRegisterSupport(deviceId, true);
        } catch (Throwable e) {
            // Catching Throwable keeps registration problems from failing configureConvAuthExtra,
            // and the support flag keeps its previous value.
            logger.error("Unable to register UI application for device " + getDeviceId() + ", on host " + getHostName(), e);
        }

    }

    /**
     * Registers the home app and the account select app under the per-device resource URL, always
     * removes the print release app, then sets or removes the login default app; exceptions from
     * registration or the default-app step propagate.
     */
    void registerSecondGenerationUIApplications(long deviceId,
                                                String user,
                                                String password,
                                                UIRegistrationSoapOutbound uiregob,
                                                UIConfigurationSoapOutbound uiconfob,
                                                String servicesPathway,
                                                String appBaseUrl, EIPBrowser browser) throws Exception {

        final ExtDeviceAPI extDeviceApi = getDeviceAPI();
        final XeroxConvAuthManager convAuthManager = getConvAuthManager();

        // Both flags come from the device API and decide whether the home app is kept.
        boolean printReleaseEnabled = extDeviceApi.isPrintReleaseEnabled(deviceId);
        boolean scanningEnabled = extDeviceApi.isIntegratedScanningEnabled(deviceId);

        // The home and account select URLs hang off this base, e.g. base + "/home/description" for
        // the description.
        String deviceBaseUrl = appBaseUrl + resources.uriOfDevice(deviceId);

        try {
            // With neither print release nor scanning enabled the home app is deleted instead of
            // registered.
            if (printReleaseEnabled || scanningEnabled) {
                String homeAppUrl = deviceBaseUrl + "/home";
                String homeAppDescUrl = homeAppUrl + "/description";
                String homeAppIconUrl = homeAppUrl + "/icon";

                logger.debug("Registering release application for device {}", deviceId);
                // The checksum returned by registration is stored for the next run.
                papercutAppChecksum = registerApplication(papercutAppChecksum, user, password,
                        uiregob, uiconfob, homeAppUrl,
                        HOME_NAME, HOME_NAME,
                        homeAppDescUrl, homeAppIconUrl, servicesPathway, browser);
            } else {
                deleteApp(HOME_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
            }
        } catch (Exception e) {
            // A "Registration exists" error is ignored and registration continues; any other error
            // is rethrown and ends the method.
            propagateRegistrationExceptionIfRequired(HOME_NAME, e);
        }

        // When the account select app is off it is deleted, and failures of that delete are only
        // logged.
        boolean acctSelectionAppEnabled = convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);
        if (acctSelectionAppEnabled) {
            try {
                String acctSelectAppUrl = deviceBaseUrl + "/account-select";
                String acctSelectAppDescUrl = acctSelectAppUrl + "/description";
                String acctSelectAppIconUrl = acctSelectAppUrl + "/icon";

                logger.debug("Registering account select application for device {}", deviceId);
                accountSelectAppChecksum = registerApplication(accountSelectAppChecksum, user, password,
                        uiregob, uiconfob, acctSelectAppUrl,
                        ACCOUNT_SELECT_NAME, ACCOUNT_SELECT_DESC,
                        acctSelectAppDescUrl, acctSelectAppIconUrl,
                        servicesPathway, browser);
            } catch (Exception e) {
                propagateRegistrationExceptionIfRequired(ACCOUNT_SELECT_NAME, e);
            }
        } else {
            try {
                deleteApp(ACCOUNT_SELECT_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
            } catch (Exception e) {
                logger.debug("Failed to deleted account selection app - ignore", e);
            }
        }

        // always remove the print release app, which the home app replaces here
        try { deleteApp(PRINT_RELEASE_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway); } catch (Exception e) { logger.warn("Unable to delete {} application", PRINT_RELEASE_NAME, e); }

        // Account selection at login needs both the app and its login option.
        boolean selectAccountOnLogin = acctSelectionAppEnabled && convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN);
        // Release at login is shown only when jobs are not all released at login anyway.
        boolean showPrintReleaseOnLogin = printReleaseEnabled && ! extDeviceApi.isReleaseAllOnLoginEnabled(deviceId);
        // Home becomes the login app only when it has something to show and registering as default
        // is on.
        boolean showHomeOnLogin = (showPrintReleaseOnLogin || scanningEnabled) && convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP);

        try {
            String defaultPathway = uiconfob.getDefaultPathway();
            // With neither login app needed, a PaperCut default is replaced by a non-PaperCut app
            // and a third-party default is left alone.
            if ( ! showHomeOnLogin && ! selectAccountOnLogin) {
                logger.debug("Removing default app for device {} if not a PaperCut App", deviceId);
                removeCurrentDefaultAppIfOurs(servicesPathway);
            } else {
                // The DADH default is cleared before the services pathway and its default app are
                // set.
                resetDadhDefaultApplication(uiconfob);
                // The services pathway is made the device's default pathway only if it is not
                // already.
                if (!servicesPathway.equals(defaultPathway)) {
                    logger.debug("Setting default pathway to {} was {} on device: {}", servicesPathway, defaultPathway, deviceId);
                    uiconfob.setDefaultPathway(servicesPathway);
                }
                // When both the home app and account selection qualify, home wins.
                if (showHomeOnLogin) {
                    logger.debug("Setting {} as default application for device {}", HOME_NAME, deviceId);
                    setPathwayDefaultApplication(uiconfob, servicesPathway, HOME_NAME);
                } else {
                    logger.debug("Setting {} as default application for device {}", ACCOUNT_SELECT_NAME, deviceId);
                    setPathwayDefaultApplication(uiconfob, servicesPathway, ACCOUNT_SELECT_NAME);
                }
            }
        } catch (Exception e) {
            logger.debug("Error setting default application", e);
            throw e;
        }
    }

    /**
     * Registers the print release app on release stations and the account select app when enabled,
     * deleting each otherwise, then applies the same login-default rules using the
     * release-on-login option; exceptions propagate as in the second-generation path.
     */
    void registerFirstGenerationUIApplications(long deviceId,
                                               String user,
                                               String password,
                                               UIRegistrationSoapOutbound uiregob,
                                               UIConfigurationSoapOutbound uiconfob,
                                               String servicesPathway,
                                               String appBaseUrl,
                                               EIPBrowser browser
    ) throws Throwable {
        // Release station status comes from the device's function set, not from the print release
        // setting used by the second-generation path.
        boolean isReleaseStation = getDeviceAPI().getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE);

        try {
            if (isReleaseStation) {
                // Example: device 42 gives appBaseUrl + "/device-web/xerox/42/print-release", with
                // "/description" and "/icon" added for the other URLs.
                String devicePath = String.format(PRINT_RELEASE_PATH_TEMPLATE, deviceId);
                String printReleaseBaseUrl = appBaseUrl + devicePath;
                String descUrl = printReleaseBaseUrl + "/description";
                String iconUrl = printReleaseBaseUrl + "/icon";

                logger.debug("Registering release application for device {}", deviceId);
                papercutAppChecksum = registerApplication(papercutAppChecksum, user, password,
                        uiregob, uiconfob, printReleaseBaseUrl,
                        PRINT_RELEASE_NAME, PRINT_RELEASE_DESC,
                        descUrl, iconUrl, servicesPathway, browser);
            } else {
                deleteApp(PRINT_RELEASE_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
            }
        } catch (Exception e) {
            propagateRegistrationExceptionIfRequired(PRINT_RELEASE_NAME, e);
        }

        // A failed delete of a disabled account select app is only logged.
        boolean acctSelectionAppEnabled = getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);
        if (acctSelectionAppEnabled) {
            try {
                String devicePath = String.format(ACCOUNT_SELECT_PATH_TEMPLATE, deviceId);
                String accountSelectBaseUrl = appBaseUrl + devicePath;
                String descUrl = accountSelectBaseUrl + "/description";
                String iconUrl = accountSelectBaseUrl + "/icon";

                logger.debug("Registering account select application for device {}", deviceId);
                accountSelectAppChecksum = registerApplication(accountSelectAppChecksum, user, password,
                        uiregob, uiconfob, accountSelectBaseUrl,
                        ACCOUNT_SELECT_NAME, ACCOUNT_SELECT_DESC,
                        descUrl, iconUrl, servicesPathway, browser);
            } catch (Exception e) {
                propagateRegistrationExceptionIfRequired(ACCOUNT_SELECT_NAME, e);
            }
        } else {
            try {
                deleteApp(ACCOUNT_SELECT_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
            } catch (Exception e) {
                logger.debug("Failed to deleted account selection app - ignore: " + e.getMessage());
            }
        }

        // EIP default app for release
        boolean showReleaseOnLogin = isReleaseStation
                && ! getDeviceAPI().isReleaseAllOnLoginEnabled(deviceId)
                && getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN);

        // EIP default app for account selection
        boolean selectAccountOnLogin = getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN)
                && acctSelectionAppEnabled;

        // EIP default app control
        try {
            // Print release is shown at login only on a release station, without
            // release-all-on-login, and with the release-on-login option on.
            String defaultPathway = uiconfob.getDefaultPathway();
            // With no login app needed, only a PaperCut default is replaced.
            if (!showReleaseOnLogin && !selectAccountOnLogin) {
                logger.debug("Removing default app for device {} if not a PaperCut App", deviceId);
                removeCurrentDefaultAppIfOurs(servicesPathway);
            } else {
                resetDadhDefaultApplication(uiconfob);
                if (!servicesPathway.equals(defaultPathway)) {
                    logger.debug("Setting default pathway to {} was {} on device: {}", servicesPathway, defaultPathway, deviceId);
                    uiconfob.setDefaultPathway(servicesPathway);
                }

                // When both apps qualify, print release wins over account selection.
                if (showReleaseOnLogin) {
                    logger.debug("Setting Print Release as default application for device {}", deviceId);
                    setPathwayDefaultApplication(uiconfob, servicesPathway, PRINT_RELEASE_NAME);
                } else {
                    logger.debug("Setting Account Select as default application for device {}", deviceId);
                    setPathwayDefaultApplication(uiconfob, servicesPathway, ACCOUNT_SELECT_NAME);
                }
            }
        } catch (Exception e) {
            logger.debug("Error setting default application: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Clears the DADH default only when one is set; any read or write error is treated as an
     * unsupported feature and ignored.
     */
    private void resetDadhDefaultApplication(UIConfigurationSoapOutbound uiconfob) {
        logger.debug("Verifying that DADH is cleared for device {}", getDeviceId());
        try {
            String defaultDADHApp = uiconfob.getDADHDefaultApplication();
            if (!StringUtils.isBlank(defaultDADHApp)) {
                logger.debug("Clearing default DADH app from: " + defaultDADHApp);
                uiconfob.setDADHDefaultApplication(null);
            }
        } catch (Exception e) {
            logger.debug("Failed reading / writing DADH for device {}. Operation is not supported.", getDeviceId());
        }
    }

    /**
     * Rethrows every registration error except one whose message contains "Registration exists" in
     * any case; a null message does not match, so it is rethrown.
     */
    private void propagateRegistrationExceptionIfRequired(String applicationName, Exception e) throws Exception {
        logger.debug("Error configuring " + applicationName + " application: " + e.getMessage());
        if (!StringUtils.containsIgnoreCase(e.getMessage(), "Registration exists")) {
            logger.debug("Aborting UI registration due to exception: " + e.getMessage());
            throw e;
        }
    }

    /**
     * If the app is the pathway's current default, a non-PaperCut app is made default first so the
     * pathway is not left pointing at the removed app.
     */
    private void deleteApp(String appName,
                           long deviceId,
                           String user,
                           String password,
                           UIRegistrationSoapOutbound uiregob,
                           UIConfigurationSoapOutbound uiconfob,
                           String servicesPathway) throws Exception {
        String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
        if (appName.equals(currentApp)) {
            setNonPaperCutDefaultApp(servicesPathway);
        }
        logger.debug("Removing application: {} on device: {}", appName, deviceId);
        // The delete runs even if no replacement default was found.
        uiregob.deleteRegistration(appName, user, password);
    }

    /**
     * Tries registration once; if it fails while the app is the pathway default, another app is
     * made default and registration is tried one more time, and any other failure is rethrown
     * unchanged.
     */
    private int registerApplication(int currentChecksum, String user, String password, UIRegistrationSoapOutbound uiregob, UIConfigurationSoapOutbound uiconfob, String appURL,
            String appName, String appDesc, String descURL, String iconURL, String servicesPathway, EIPBrowser eipBrowser) throws Exception {
        try {
            return uiregob.register(currentChecksum, appName, appDesc, descURL, iconURL, appURL, user, password, eipBrowser);
        } catch (Exception e) {
            String currentDefApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
            if (appName.equals(currentDefApp)) {
                logger.debug(
                        "Unable to update or put the application {}  which is set as the default app so try again without it set as the default app.",
                        appName);
                setNonPaperCutDefaultApp(servicesPathway);
                // A failure on this second attempt propagates to the caller.
                return uiregob.register(currentChecksum, appName, appDesc, descURL, iconURL, appURL, user, password, eipBrowser);
            }
            throw e;
        }
    }

    /**
     * Uses a fresh UI configuration client and only acts when the current default is one of the
     * three PaperCut app names.
     */
    private void removeCurrentDefaultAppIfOurs(String servicesPathway) throws Exception {
        UIConfigurationSoapOutbound uiconfob = createUIConfig();
        String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
        // Example: a default of "PaperCut Home" is replaced, while any other name is left as it
        // is.
        if (!PRINT_RELEASE_NAME.equals(currentApp) && !HOME_NAME.equals(currentApp) && !ACCOUNT_SELECT_NAME.equals(currentApp)) {
            logger.debug("Not removing default app on device {} as {} is a non-PaperCut app", getDeviceId(), currentApp);
        } else {
            setNonPaperCutDefaultApp(servicesPathway);
        }
    }

    /**
     * "Y" selects the original UI configuration client; any other value selects the compat
     * variant; both are built with the same host, admin credentials and vendor name.
     */
    private UIConfigurationSoapOutbound createUIConfig() {
        boolean useOldUIConfig = "Y"
                .equalsIgnoreCase(getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_OLD_UI_CONFIG_API));
        if (useOldUIConfig) {
            return new UIConfigurationSoapOutbound(getHostName(), getAdminUser(), getAdminPassword(), getVendorName());
        } else {
            return new UIConfigurationSoapOutboundCompat(getHostName(), getAdminUser(), getAdminPassword(), getVendorName());
        }
    }

    /**
     * Picks an app on the pathway that is not from this vendor and makes it the default through
     * setPathwayDefaultApplication, which opens and relocks the pathway as needed.
     */
    private void setNonPaperCutDefaultApp(String servicesPathway) throws Exception {
        UIConfigurationSoapOutbound uiconfob = createUIConfig();
        String nonPaperCutDefaultApp = uiconfob.findPathWayApplicationNotFromVendor(servicesPathway, getVendorName());
        if (nonPaperCutDefaultApp != null) {
            logger.debug("Replacing current default pathway application with {} on device: {}", nonPaperCutDefaultApp, getDeviceId());
            setPathwayDefaultApplication(uiconfob, servicesPathway, nonPaperCutDefaultApp);
        } else {
            // When no such app exists the current default stays in place and only an error is
            // logged.
            logger.error("Could not find default service application on device: {}", getDeviceId());
        }
    }

    /**
     * Called from requestStop when a device is deleted; failures never propagate out of it.
     */
    private void unregisterUIApplications() {
        // don't care about exceptions.
        String host = getHostName();

        UIConfigurationSoapOutbound uiconfob = createUIConfig();

        // get the name for services pathway
        String servicesPathway;
        // If the pathway or default app cannot be handled, the method returns before any app is
        // deleted.
        try {
            servicesPathway = uiconfob.getServicesPathway();
            logger.debug("Removing default app for device {} if not a PaperCut App", getDeviceId());
            removeCurrentDefaultAppIfOurs(servicesPathway);
        } catch (Throwable e) {
            logger.error("Error removing default services application for device: {}: {}", getDeviceId(), e.getMessage());
            return;
        }

        // The three deletes are independent, so a failure deleting one app does not stop the
        // others.
        UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(host);
        try {
            logger.debug("Removing {} application from device: {}", XeroxEip2SingleFunctionExtDevice.PRINT_RELEASE_NAME, host);
            uiregob.deleteRegistration(XeroxEip2SingleFunctionExtDevice.PRINT_RELEASE_NAME, getAdminUser(), getAdminPassword());
        } catch (Throwable e) {
            logger.error("Unable to remove {} from device: {}: {}", XeroxEip2SingleFunctionExtDevice.PRINT_RELEASE_NAME, host, e.getMessage());
        }

        try {
            logger.debug("Removing {} application from device: {}", XeroxEip2SingleFunctionExtDevice.ACCOUNT_SELECT_NAME, host);
            uiregob.deleteRegistration(XeroxEip2SingleFunctionExtDevice.ACCOUNT_SELECT_NAME, getAdminUser(), getAdminPassword());
        } catch (Throwable e) {
            logger.error("Unable to remove {} from device: {}: {}", XeroxEip2SingleFunctionExtDevice.ACCOUNT_SELECT_NAME, host, e.getMessage());
        }

        try {
            logger.debug("Removing {} application from device: {}", XeroxEip2SingleFunctionExtDevice.HOME_NAME, host);
            uiregob.deleteRegistration(XeroxEip2SingleFunctionExtDevice.HOME_NAME, getAdminUser(), getAdminPassword());
        } catch (Throwable e) {
            logger.error("Unable to remove {} from device: {}: {}", XeroxEip2SingleFunctionExtDevice.HOME_NAME, host, e.getMessage());
        }
    }

    private String getJobLimitsAppServerURL() {
        // note: used by job limits setup
        String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
        String appServerURL = "http://" + serverNetAddress + ":" + serverConfig.getServerPort()
                + XeroxEip2SingleFunctionExtDevice.JOB_LIMITS_SOAP_PATH + "?" + XeroxEip2SingleFunctionExtDevice.DEVICE_ID_PARAM + "="
                + getDeviceId();
        return appServerURL;
    }

    /**
     * The SNMPv3 getters return whatever readAndVerifyConfiguration or convertSnmpv3Configs last
     * stored.
     */
    @Override
    protected boolean isSNMPv3Enabled() {
        return this.snmpv3Enabled;
    }

    @Override
    protected String getSNMPv3AuthUsername() {
        return this.snmpv3AuthUsername;
    }

    @Override
    protected String getSNMPv3AuthPassword() {
        return this.snmpv3AuthPassword;
    }

    @Override
    protected String getSNMPv3PrivacyPassword() {
        return this.snmpv3PrivacyPassword;
    }

    @Override
    protected OID getSNMPv3AuthProtocol() {
        // Only the exact name SHA selects SHA; null or any other value falls back to MD5.
        if(SNMPConfiguration.Snmpv3AuthProtocol.SHA.name().equals(this.snmpv3AuthProtocol)) {
            return AuthSHA.ID;
        }
        return AuthMD5.ID;
    }

    @Override
    protected OID getSNMPv3PrivacyProtocol() {
        // Only the exact name AES selects AES-128; null or any other value falls back to DES.
        if(SNMPConfiguration.Snmpv3PrivacyProtocol.AES.name().equals(this.snmpv3PrivacyProtocol)) {
            return PrivAES128.ID;
        }
        return PrivDES.ID;
    }

    /**
     * Fills in defaults for every config key this class reads, loads the device functions used by
     * setAccessConfig, and loads SNMPv3 settings.
     */
    @Override
    public void readAndVerifyConfiguration() {
        // call the superclass verify (gets ssl, network address, admin password, etc).
        readAndVerifyCommonConfiguration();

        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();

        // get all required functions for this device
        _functions = api.getDeviceFunctions(deviceId);

        // The verify calls only write when a value is blank or, for booleans, not Y or N, so
        // values an administrator set are kept.
        verifyProperty(CONFIG_ACCOUNT_INITIAL_TAB, "list");
        verifyBooleanProperty(CONFIG_SUPPORT_SWITCH_MODE, false);
        verifyProperty(CONFIG_USE_SESSION_API, "DEFAULT");

        verifyBooleanProperty(CONFIG_RELEASE_SHOW_ON_LOGIN, true);
        // The default for registering as default app copies the release-on-login value, which the
        // line before has already set to Y or N.
        verifyBooleanProperty(CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP,
                "Y".equalsIgnoreCase(api.getDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN)));
        verifyBooleanProperty(CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP, true);
        verifyBooleanProperty(CONFIG_RELEASE_SHOW_COST, true);
        verifyBooleanProperty(CONFIG_ACCOUNT_SELECT_ON_LOGIN, true);
        verifyBooleanProperty(CONFIG_ACCOUNT_SELECT_APP_ENABLED, true);
        verifyBooleanProperty(CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS, true);
        verifyBooleanProperty(CONFIG_PREAUTH_ENABLE, true);
        verifyBooleanProperty(CONFIG_REQUIRE_ACCOUNT_SELECTION, false);
        verifyProperty("ext-device.xerox.snmpv2.set-community-name", "private");

        verifyProperty(CONFIG_HOME_APP_LABEL, "DEFAULT");
        verifyProperty(CONFIG_RELEASE_APP_LABEL, "DEFAULT");

        verifyProperty(CONFIG_ACCOUNT_CACHE_TIMEOUT, "DEFAULT");

        verifyBooleanProperty(CONFIG_USE_OLD_UI_CONFIG_API, false);
        verifyBooleanProperty(CONFIG_SUPPORTS_UI_REGISTRATION, false);
        // The verify call just before guarantees this value is Y or N, so it is never null here.
        String value = api.getDeviceConfig(deviceId, CONFIG_SUPPORTS_UI_REGISTRATION);
        _convAuthManager.registerUIRegisterSupport(deviceId, value.equalsIgnoreCase("Y"));

        verifyProperty(CONFIG_USE_SSL_FOR_APPS, "DEFAULT");

        verifyProperty(CONFIG_WELCOME_TEXT, WELCOME_TEXT_DEFAULT_VALUE);

        verifyProperty(CONFIG_LOCALE_OVERRIDE, LOCALE_OVERRIDE_DEFAULT_VALUE);

        verifyBooleanProperty(CONFIG_LOCK_DEVICE, true);
        verifyBooleanProperty(CONFIG_FORCE_WIDGET_KEYBOARD, false);

        verifyProperty(CONFIG_HEADER_BACKGROUND_COLOR, HEADER_BACKGROUND_COLOR_DEFAULT);
        verifyProperty(CONFIG_HEADER_TEXT_COLOR, HEADER_TEXT_COLOR_DEFAULT);

        verifyBooleanProperty(CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS, SKIP_RELEASE_SCREEN_WHEN_NO_JOBS_DEFAULT);
        verifyProperty(CONFIG_GUEST_ACCESS, "DEFAULT");
        verifyProperty(ACCESS_DEVICE_BUTTON_LABEL, "DEFAULT");
        verifyBooleanProperty(CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME, false);

        verifyBooleanProperty("snmpv3.enabled", false);

        verifyBooleanProperty(CONFIG_ID_NUMBER_PAD, false);
        verifyBooleanProperty(CONFIG_PIN_NUMBER_PAD, false);

        // Settings are loaded only when enabled; otherwise the fields keep whatever was stored
        // before, such as values from convertSnmpv3Configs.
        snmpv3Enabled = "Y".equals(getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.enabled"));
        if (snmpv3Enabled) {
            snmpv3AuthUsername = getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.username");
            snmpv3AuthPassword = getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.auth-password");
            snmpv3AuthProtocol = getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.auth-protocol");
            snmpv3PrivacyPassword = getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.privacy-password");
            snmpv3PrivacyProtocol = getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.privacy-protocol");
        }
    }

    /**
     * check if the device type is Print Only but the device supports scanning,
     * then forceRequestStop the device.
     *
     * @param deviceId the device to verify the registration of
     */
    @Override
    protected void validateDeviceType(long deviceId) {
        // Only the print-only registration type is checked; other device types return without any
        // device query.
        String registeredDeviceTypeName = getDeviceAPI().getRegisteredDeviceType(deviceId).getType();
        boolean isPrintOnlyDeviceType = registeredDeviceTypeName.equals("EXT_XEROX_EIP2_PO");
        // The short-circuit avoids the scan-capability SOAP call unless the device is registered
        // as print-only.
        if (isPrintOnlyDeviceType && isMultiFunctionDevice()) {
            String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY);
            String errorMessage = Messages.getString(MessagesPackage.class, MESSAGE_INVALID_DEVICE_TYPE_KEY);
            forceRequestStop(statusMessage, errorMessage);
        }
    }

    /**
     * Treats a device that reports scanning support as multi-function; if the capability query
     * fails the result is false, so validateDeviceType does not stop the device.
     */
    protected boolean isMultiFunctionDevice() {
        DeviceConfigurationSoapOutbound soapOutbound = new DeviceConfigurationSoapOutbound(getHostName());
        try {
            XeroxScanCapabilities scanCapabilities = soapOutbound.getScanCapabilities(false);
            return scanCapabilities.isScanningSupported();
        } catch (Exception e) {
            logger.error("Unable to determine if device {} is an MFD or SFD from scan capabilities.", getDeviceId(), e);
        }
        return false;
    }

    /**
     * Stops the device, records status and error, marks stop as requested, then always throws
     * ExtDeviceStopRequestedException so the caller does not continue.
     */
    private void forceRequestStop(final String statusMessage, final String errorMessage) {
        final long deviceId = getDeviceId();
        final ExtDeviceAPI api = getDeviceAPI();
        api.stopDevice(deviceId);
        api.updateDeviceStatus(deviceId, false, statusMessage);
        api.setDeviceErrorState(deviceId, errorMessage);
        setStopRequested(true);
        throw new ExtDeviceStopRequestedException(errorMessage);
    }

    /**
     * If the old snmpv3 configs exist, then use them to create new snmpv3 configs; then remove the old configs
     */
    private void convertSnmpv3Configs() {
        // Runs from initializeDevice; when both old passwords are blank nothing is read or
        // written.
        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();
        String oldSnmpv3AuthPassword = api.getDeviceConfig(deviceId, CONFIG_SNMP_V3_AUTH_PASSWORD);
        String oldSnmpv3PrivacyPassword = api.getDeviceConfig(deviceId, "ext-device.xerox.snmp-v3-privacy-password");
        // Either old password triggers migration, but SNMPv3 is enabled only when both are
        // present.
        if (StringUtils.isNotBlank(oldSnmpv3AuthPassword) || StringUtils.isNotBlank(oldSnmpv3PrivacyPassword)) {
            logger.debug("Deleting old SNMP v3 device configs and updating to new SNMP v3 printer attributes");
            // SNMP v3 is enabled only if both old passwords are set
            snmpv3Enabled = StringUtils.isNotBlank(oldSnmpv3AuthPassword) && StringUtils.isNotBlank(oldSnmpv3PrivacyPassword);
            // The enabled flag is always written; the other new keys are written only when
            // enabled.
            api.setDeviceConfig(deviceId, "snmpv3.enabled", snmpv3Enabled ? "Y" : "N");
            if (snmpv3Enabled) {
                snmpv3AuthUsername = api.getDeviceConfig(deviceId, CONFIG_SNMP_V3_AUTH_USERNAME);
                snmpv3AuthPassword = oldSnmpv3AuthPassword;
                // Migrated settings always get MD5 and DES, which the protocol getters also use as
                // their fallbacks.
                snmpv3AuthProtocol = SNMPConfiguration.Snmpv3AuthProtocol.MD5.name();
                snmpv3PrivacyPassword = oldSnmpv3PrivacyPassword;
                snmpv3PrivacyProtocol =  SNMPConfiguration.Snmpv3PrivacyProtocol.DES.name();

                api.setDeviceConfig(deviceId, "snmpv3.username", snmpv3AuthUsername);
                api.setDeviceConfig(deviceId, "snmpv3.auth-password", snmpv3AuthPassword);
                api.setDeviceConfig(deviceId, "snmpv3.privacy-password", snmpv3PrivacyPassword);
                api.setDeviceConfig(deviceId, "snmpv3.auth-protocol", snmpv3AuthProtocol);
                api.setDeviceConfig(deviceId, "snmpv3.privacy-protocol", snmpv3PrivacyProtocol);
            }

            PrinterInterface p = printerManager.getPrinterById(deviceId);
            // A missing printer record raises IllegalStateException before any old attribute is
            // removed.
            Preconditions.checkState(p != null, "Printer %s does not exist", deviceId);

            // just delete the old props
            p.getAttributes().remove(CONFIG_SNMP_V3_AUTH_USERNAME);
            p.getAttributes().remove(CONFIG_SNMP_V3_AUTH_PASSWORD);
            p.getAttributes().remove("ext-device.xerox.snmp-v3-privacy-password");

            // now save with new attributes
            printerManager.savePrinter(p);
        }
    }

    /**
     * Sets the default only when the current value is null, empty or whitespace.
     */
    protected void verifyProperty(String config, String defaultValue) {
        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();

        final String v = api.getDeviceConfig(getDeviceId(), config);
        if (StringUtils.isBlank(v)) {
            api.setDeviceConfig(deviceId, config, defaultValue);
        }
    }

    protected void verifyBooleanProperty(String config, boolean defaultValue) {
        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();

        final String v = api.getDeviceConfig(getDeviceId(), config);
        // Any value other than Y or N in any case, including null or "yes", is replaced by the
        // default as "Y" or "N".
        if (! ("N".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v))) {
            api.setDeviceConfig(deviceId, config, defaultValue ? "Y" : "N");
        }
    }
}

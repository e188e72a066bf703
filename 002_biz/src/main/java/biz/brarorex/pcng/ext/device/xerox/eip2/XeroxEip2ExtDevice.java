/*
 * Configures a networked multifunction device so it can authenticate and account users through the
 * server, and registers the device-side apps that users see. readAndVerifyConfiguration fills in
 * per-device config defaults and caches the device's function set in _functions.
 * configureConvAuthWithSNMP reads SNMP flags and switches any disabled ones on, one
 * service-management SET per setting, then raises a single exception that lists every failure.
 * configureConvAuthExtra pushes the accounting and job-limit config over SOAP, records the browser
 * and scan capabilities, and then registers either the second- or first-generation apps, depending
 * on that browser. When the device is deleted, requestStop drops its account cache and removes
 * those registrations.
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

import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.scan.SinglePdfEnum;
import com.papercut.server.lang.service.ServerConfig;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each Spring lookup a new instance, so the per-device state below
 * (_functions and the two checksums) is never shared between devices.
 */
@Component
@Scope("prototype")
public class XeroxEip2ExtDevice extends XeroxConvAuthExtDevice {

    /**
     * Most failures in this class are logged here rather than thrown, so the log is often the only
     * trace of a step that was skipped.
     */
    private static final Logger logger = LoggerFactory.getLogger(XeroxEip2ExtDevice.class);

    /**
     * Query parameter name used by getJobLimitsAppServerURL to tell the job-limits SOAP endpoint
     * which device is calling.
     */
    public static final String DEVICE_ID_PARAM = "deviceId";

    /**
     * Server path of the job-limits SOAP endpoint; it is sent to the device inside the job-limits
     * config, so the device calls back to this path.
     */
    public static final String JOB_LIMITS_SOAP_PATH = "/device/xerox/eip2/job-limits/soap/";

    /**
     * Each OID_*_ENABLE constant below is read with getSNMPOIDInteger and compared against
     * SNMP_VALUE_DISABLED; the same OID string is also embedded in the matching
     * SERVICE_MANAGEMENT_* data string to switch that setting on.
     */
    private static final String OID_SECURE_ACCESS_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.9";
    private static final String OID_JOB_LIMITS_SERVICE_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.21";
    private static final String OID_ACCESS_CONFIG_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.4";
    private static final String OID_REGISTRATION_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.1";
    private static final String OID_EIP_BROWSER_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.27.101.143.4";
    /**
     * Read to detect whether the device accepts the newer LocalLogon syntax; if the read fails,
     * the old-style OI= form built from this same OID is used instead.
     */
    private static final String OID_LOCAL_LOGON_ENABLE_GET = "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.5";

    private static final String OID_UI_CONFIG = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.10";
    private static final String OID_WORKFLOW_SCANNING_REMOTE_START = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.22";
    private static final String OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET =
            "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.6";

    /**
     * Appended as the last sub-identifier of each service-management OID to choose the target
     * component; the newer syntax uses "31", and the old-style fallbacks use "6".
     */
    private static final String OID_COMPONENT_WEB_SERVICES = "31";
    private static final String OID_COMPONENT_CONVENIENCE_AUTH = "6";

    /**
     * These three OIDs are set together in one PDU by updateServiceManagementPDU: operation code,
     * data string and admin password, each suffixed with the component id.
     */
    private static final String OID_SERVICE_MANAGEMENT_OPERATION = "1.3.6.1.4.1.253.8.74.7.2.1.1";
    private static final String OID_SERVICE_MANAGEMENT_DATA = "1.3.6.1.4.1.253.8.74.7.2.1.2";
    private static final String OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD = "1.3.6.1.4.1.253.8.74.7.2.1.8";

    /**
     * Sent as an Integer32 in the operation binding of every service-management SET this class
     * makes.
     */
    private static final int SERVICE_MANAGEMENT_OPCODE = 2225;
    /**
     * Newer named-attribute syntax, used when the LocalLogon read succeeds and returns
     * SNMP_VALUE_DISABLED.
     */
    private static final String SERVICE_MANAGEMENT_LOCAL_LOGON = "SA=LocalLogon:VL=true:";
    private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER =
            "SA=GetAccountingCodesFromServer" + ":VL=true:";
    private static final String ENABLE = ":OV=1:";
    private static final String OID = "OI=";

    /**
     * Composed as OID + oid + ENABLE, for example "OI=" followed by OID_SECURE_ACCESS_ENABLE and
     * then ":OV=1:"; each such string becomes the data binding of one SET.
     */
    private static final String SERVICE_MANAGEMENT_SECURE_ACCESS = OID + OID_SECURE_ACCESS_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_JOB_LIMITS_ON = OID + OID_JOB_LIMITS_SERVICE_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_ACCESS_CONFIG = OID + OID_ACCESS_CONFIG_ENABLE + ENABLE;
    private static final String SERVICE_MANAGEMENT_REGISTRATION = OID + OID_REGISTRATION_ENABLE + ENABLE;

    private static final String SERVICE_MANAGEMENT_EIP_BROWSER = OID + OID_EIP_BROWSER_ENABLE + ENABLE;

    private static final String SERVICE_MANAGEMENT_UI_CONFIG = OID + OID_UI_CONFIG + ENABLE;
    /**
     * The _OLD variants use the OI= form with the GET OIDs and are only sent to component "6" when
     * the matching read failed.
     */
    private static final String SERVICE_MANAGEMENT_LOCAL_LOGON_OLD = OID + OID_LOCAL_LOGON_ENABLE_GET + ENABLE;
    private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD =
            OID + OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET + ENABLE;

    private static final String SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START =
            OID + OID_WORKFLOW_SCANNING_REMOTE_START + ENABLE;

    /**
     * Config keys below are per-device settings read through the device API;
     * readAndVerifyConfiguration gives each one a default when it is blank.
     */
    public static final String CONFIG_LOCALE_OVERRIDE = "ext-device.xerox.locale-override";
    public static final String LOCALE_OVERRIDE_DEFAULT_VALUE = "";

    public static final String CONFIG_ACCOUNT_TRUNCATE_LENGTH = "ext-device.xerox.shared-account-truncate-length";

    public static final String CONFIG_ACCOUNT_INITIAL_TAB = "ext-device.xerox.initial-account-tab";

    public static final String CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP = "ext-device.xerox.register-papercut-as-default-app";
    public static final String CONFIG_RELEASE_SHOW_ON_LOGIN = "ext-device.xerox.show-release-on-login";
    public static final String CONFIG_RELEASE_SHOW_COST = "ext-device.xerox.release-show-cost";

    public static final String CONFIG_ACCOUNT_SELECT_ON_LOGIN = "ext-device.xerox.select-account-on-login";
    public static final String CONFIG_ACCOUNT_SELECT_APP_ENABLED = "ext-device.xerox.select-account";

    public static final String CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS = "ext-device.xerox.configure-preauth-and-prompts";
    public static final String CONFIG_REQUIRE_ACCOUNT_SELECTION = "ext-device.xerox.require-account-selection";
    public static final String CONFIG_PREAUTH_ENABLE = "ext-device.xerox.enable-preauth";

    public static final String CONFIG_RELEASE_APP_LABEL = "ext-device.xerox.release-app-label";
    public static final String CONFIG_USE_OLD_UI_CONFIG_API = "ext-device.xerox.use-old-ui-config-api";

    public static final String CONFIG_SUPPORTS_UI_REGISTRATION = "ext-device.xerox.supports-ui-registration";

    public static final String CONFIG_ACCOUNT_CACHE_TIMEOUT = "ext-device.xerox.account-cache-timeout-mins";

    public static final String CONFIG_USE_SSL_FOR_APPS = "ext-device.xerox.use-ssl-for-apps";

    public static final String CONFIG_WELCOME_TEXT = "ext-device.xerox.welcome-text";
    public static final String WELCOME_TEXT_DEFAULT_VALUE = "DEFAULT";

    public static final String CONFIG_TIMEOUT_SCAN_PROMPT_SECS = "ext-device.xerox.timeout.scan-prompt-send.secs";
    public static final String TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE = "30";

    public static final String CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS =
            "ext-device.xerox.timeout.complete-scan-job.secs";
    public static final String TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE = "5";

    public static final String CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED =
            "ext-device.xerox.scan.prompt.checkbox.checked";

    public static final String CONFIG_LOCK_DEVICE = "ext-device.xerox.lock-device";

    public static final String CONFIG_FORCE_WIDGET_KEYBOARD = "ext-device.xerox.force-widget-keyboard";

    public static final String CONFIG_HEADER_BACKGROUND_COLOR = "ext-device.xerox.header.color";
    public static final String HEADER_BACKGROUND_COLOR_DEFAULT = "DEFAULT";

    public static final String CONFIG_HEADER_TEXT_COLOR = "ext-device.xerox.header.textcolor";
    public static final String HEADER_TEXT_COLOR_DEFAULT = "DEFAULT";

    public static final String CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS =
            "ext-device.xerox.skip-release-screen-when-no-jobs";
    /**
     * Default for CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS; verifyBooleanProperty stores it as "Y".
     */
    public static final boolean SKIP_RELEASE_SCREEN_WHEN_NO_JOBS_DEFAULT = true;

    private static final String INSTALL_EIP1_MSG = "If your device does not support EIP 1.5+, please try"
            + " using an \"Xerox (Secure Access EIP 1.0+)\" device in PaperCut";

    /**
     * The app names also identify this vendor's own registrations: removeCurrentDefaultAppIfOurs
     * only moves the default away when the current default matches PRINT_RELEASE_NAME, HOME_NAME
     * or ACCOUNT_SELECT_NAME.
     */
    private static final String PRINT_RELEASE_NAME = "PaperCut Print Release";
    private static final String PRINT_RELEASE_DESC = "PaperCut Print Release";
    /**
     * %d is filled with the device id, so device 42 gives a path ending in "/42/print-release",
     * which is appended to the http or https base URL.
     */
    private static final String PRINT_RELEASE_PATH_TEMPLATE = "/device-web/xerox/%d/print-release";

    private static final String ACCOUNT_SELECT_NAME = "PaperCut Account Selection";
    private static final String ACCOUNT_SELECT_DESC = "PaperCut Account Selection";
    private static final String ACCOUNT_SELECT_PATH_TEMPLATE = "/device-web/xerox/%d/account-select";

    /**
     * Used as both the name and the description of the second-generation home app.
     */
    private static final String HOME_NAME = "PaperCut Home";


    /**
     * Prefix of every configuration exception message thrown here, so callers see one consistent
     * lead-in.
     */
    private static final String CONFIG_ERROR_PREFIX = "Failed to configure Xerox EIP 1.5+ ";

    /**
     * Named pathway that openServicesPathway and lockServicesPathway toggle in the device's access
     * configuration.
     */
    private static final String SERVICES_NAME = "Services";

    /**
     * Only a read value equal to 2 triggers an enabling SET; any other value, including the 0 left
     * by a skipped read, leaves the setting alone.
     */
    private static final int SNMP_VALUE_DISABLED = 2;
    /**
     * Sentinel meaning the GET failed; it selects the old-style syntax branch for local logon and
     * for accounting codes.
     */
    private static final int SNMP_VALUE_OLD_STYLE = -1;

    /**
     * Set in readAndVerifyConfiguration and read in setAccessConfig; if setAccessConfig runs
     * first, the null dereference is caught and logged by configureConvAuthExtra.
     */
    private volatile Set<ExtDeviceFunction> _functions;

    /**
     * Each value returned by UIRegistrationSoapOutbound.register is kept here and passed back on
     * the next registration of the same app; the home app and the first-generation print release
     * app share papercutAppChecksum.
     */
    private volatile int papercutAppChecksum;
    private volatile int accountSelectAppChecksum;

    /**
     * Supplies uriOfDevice, which builds the device-specific part of the second-generation app
     * URLs.
     */
    private final DeviceResources resources;

    @Autowired
    public XeroxEip2ExtDevice(
            XeroxManager xeroxManager,
            XeroxConvAuthManager xeroxConvAuthManager,
            ServerConfig serverConfig,
            @Xerox DeviceResources resources) {

        super(xeroxManager, xeroxConvAuthManager, serverConfig);

        // Overrides the inherited SNMP version field at construction, before any SNMP call that
        // this instance makes.
        _snmpVersion = 1;

        this.resources = resources;
    }

    @Override
    protected void initializeDevice() {
        // Paired with the removal in requestStop; the per-device account cache exists from
        // initialisation until the device is deleted.
        _convAuthManager.addAccountCacheForDevice(getDeviceId());
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {

        // A plain stop keeps the cache and the device registrations; only deletion tears them
        // down, so a restart does not need to re-register.
        if (isBeingDeleted) {
            _convAuthManager.removeAccountCacheForDevice(getDeviceId());

            unregisterUIApplications();
        }
    }

    @Override
    protected void configureConvAuthWithSNMP(String serverNetAddress, int sslPort) throws IOException, ServiceException {
        // The parent's SNMP configuration runs first; everything below adds the web-services
        // settings on top of it.
        super.configureConvAuthWithSNMP(serverNetAddress, sslPort);

        // Job limits are only touched when both the preauth-and-prompts flag and the preauth flag
        // are "Y".
        boolean enablingJobLimits = getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS) &&
                getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_PREAUTH_ENABLE);

        // 0 is not SNMP_VALUE_DISABLED, so if the read is skipped, no job-limits SET is attempted
        // later.
        int jobLimitsEnabled = 0;

        if (enablingJobLimits) {
            try {
                // Only a ServiceException, such as a null SNMP value, is treated as "not
                // supported"; an IOException from the read propagates out of the method.
                jobLimitsEnabled = getSNMPOIDInteger(OID_JOB_LIMITS_SERVICE_ENABLE);
            } catch (ServiceException e) {
                logger.debug("Could not query Job Limits for Zero Stop. Assuming not supported");
                enablingJobLimits = false;
            }
        } else {
            logger.debug("Not modifying job limits setting");
        }
        // Support is registered before any SET is attempted; if the enabling SET later fails, the
        // flag is registered again as false.
        getConvAuthManager().registerJobLimitsSupport(getDeviceId(), enablingJobLimits);

        int secureAccessServiceEnabled = 0; // left unchanged unless queried successfully
        if (enabledSecureAccessConfig()) {
            // only enable if this is enabled
            try {
                secureAccessServiceEnabled = getSNMPOIDInteger(OID_SECURE_ACCESS_ENABLE);
            } catch (Exception e) {
                logger.debug("Unable to get Secure Access SNMP data: {}", e.getMessage());
            }
        }

        // Every value is read before any value is written, so the SETs below act on the state seen
        // at the start rather than on partial changes.
        int accessConfigEnabled = 0; // left unchanged unless queried successfully
        try {
            accessConfigEnabled = getSNMPOIDInteger(OID_ACCESS_CONFIG_ENABLE);
        } catch (Exception e) {
            logger.debug("Unable to get Access Configuration SNMP data: {}", e.getMessage());
        }

        // A failed read here means older firmware, not "leave alone": SNMP_VALUE_OLD_STYLE routes
        // to the old-style SET further down.
        int localLogonEnabled = 0;
        try {
            localLogonEnabled = getSNMPOIDInteger(OID_LOCAL_LOGON_ENABLE_GET);
        } catch (Exception e) {
            logger.debug("Unable to get logon-enable SNMP data: {}. Will use old style syntax.",
                    e.getMessage());
            localLogonEnabled = SNMP_VALUE_OLD_STYLE;
        }

        int accountingCodesFromServerEnabled = 0;
        try {
            accountingCodesFromServerEnabled = getSNMPOIDInteger(OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET);
        } catch (Exception e) {
            logger.debug("Unable to get accounting-codes-from-server SNMP data: {}. Will use old style syntax.",
                    e.getMessage());
            accountingCodesFromServerEnabled = SNMP_VALUE_OLD_STYLE;
        }

        // These three reads have no try/catch, so a missing value throws ServiceException and
        // aborts configuration before any SET is sent.
        int registrationEnabled = getSNMPOIDInteger(OID_REGISTRATION_ENABLE);

        int eipBrowserEnabled = getSNMPOIDInteger(OID_EIP_BROWSER_ENABLE);
        int uiConfigEnabled = getSNMPOIDInteger(OID_UI_CONFIG);

        // Collects the label of every setting whose SET returned an error, so one exception can
        // report all of them together.
        List<String> errorList = new ArrayList<>();

        if (registrationEnabled == SNMP_VALUE_DISABLED) {
            if (!enableSetting(SERVICE_MANAGEMENT_REGISTRATION, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("Extensible Service Registration");
            }
        }

        if (eipBrowserEnabled == SNMP_VALUE_DISABLED) {
            if (!enableSetting(SERVICE_MANAGEMENT_EIP_BROWSER, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("Extensible Services Browser");
            }
        }

        if (uiConfigEnabled == SNMP_VALUE_DISABLED) {
            if (!enableSetting(SERVICE_MANAGEMENT_UI_CONFIG, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("UI Configuration");
            }
        }

        // The workflow-scanning flag is read and enabled only when integrated scanning is on for
        // this device.
        if (getDeviceAPI().isIntegratedScanningEnabled(getDeviceId())) {
            int workflowScanningRemoteStart = getSNMPOIDInteger(OID_WORKFLOW_SCANNING_REMOTE_START);

            if (workflowScanningRemoteStart == SNMP_VALUE_DISABLED) {
                if (!enableSetting(SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START, OID_COMPONENT_WEB_SERVICES)) {
                    errorList.add("Workflow scanning remote start");
                }
            }
        }

        // jobLimitsEnabled was only read when enablingJobLimits was true, so this guard keeps the
        // default 0 from being compared.
        if (enablingJobLimits) {
            // Configure the device job limits if needed
            if (jobLimitsEnabled == SNMP_VALUE_DISABLED) {
                if (!enableSetting(SERVICE_MANAGEMENT_JOB_LIMITS_ON, OID_COMPONENT_WEB_SERVICES)) {
                    getConvAuthManager().registerJobLimitsSupport(getDeviceId(), false);
                    errorList.add("Job Limits On");
                }
            }
        }

        // secureAccessServiceEnabled stays 0 unless enabledSecureAccessConfig() allowed the read,
        // so this SET only happens in that case.
        if (secureAccessServiceEnabled == SNMP_VALUE_DISABLED) {
            if (!enableSetting(SERVICE_MANAGEMENT_SECURE_ACCESS, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("Secure Access Web Services");
            }
        }

        if (accessConfigEnabled == SNMP_VALUE_DISABLED) {
            if (!enableSetting(SERVICE_MANAGEMENT_ACCESS_CONFIG, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("Access Config (Authentication and Accounting Config)");
            }
        }

        // Value 2 uses the newer syntax on component "31" and counts as an error on failure; -1
        // uses the old syntax on component "6", where failure is only logged; any other value
        // sends nothing.
        if (localLogonEnabled == SNMP_VALUE_DISABLED) {
            // Newer Firmware
            if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("Local Logon");
            }
        } else if (localLogonEnabled == SNMP_VALUE_OLD_STYLE) {
            logger.debug("Using old style sytnax for setting local logon");
            // some older firmware uses this syntax instead
            if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON_OLD, OID_COMPONENT_CONVENIENCE_AUTH)) {
                logger.debug("Failed to set Local Logon using old style of syntax");
            }
        }

        if (accountingCodesFromServerEnabled == SNMP_VALUE_DISABLED) {
            // Newer Firmware
            if (!enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER, OID_COMPONENT_WEB_SERVICES)) {
                errorList.add("Accounting codes from server");
            }
        } else if (accountingCodesFromServerEnabled == SNMP_VALUE_OLD_STYLE) {
            logger.debug("Using old style sytnax for setting accounting codes from server");
            // some older firmware uses this syntax instead
            if (!enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD, OID_COMPONENT_CONVENIENCE_AUTH)) {
                logger.debug("Failed to set Accounting codes from server using old style of syntax");
            }
        }

        // With two failures, for example registration and UI config, the message is
        // CONFIG_ERROR_PREFIX followed by "(The following settings failed to be enabled:
        // Extensible Service Registration, UI Configuration)".
        if (!errorList.isEmpty()) {
            String errorMsg = StringUtils.join(errorList, ", ");
            throw new ExtDeviceException(CONFIG_ERROR_PREFIX + "(The following settings failed to be enabled: "
                    + errorMsg + ")");
        }
    }

    @Override
    protected void preprocessJobs(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {
        logger.debug("Updating xerox job logs with account information on device: {}", deviceId);
        // Hands the job list to the conv-auth manager, which adds account information to the
        // device job log before the parent processes the jobs.
        getConvAuthManager().updateXeroxJobLogWithAccountInfo(deviceId, jobs);
    }

    /**
     * Sends one service-management SET and returns true only when the response error status is 0;
     * an I/O failure in the SET is thrown instead of returning false.
     */
    private boolean enableSetting(String dataValue, String componentId) throws IOException {
        PDU pdu = null;

        // SNMPv3 needs a ScopedPDU; earlier versions use a plain PDU with the same three bindings.
        if (isSNMPVersion3()) {
            pdu = new ScopedPDU();
        } else {
            pdu = new PDU();
        }

        updateServiceManagementPDU(pdu, componentId, dataValue);
        logger.debug("Updating EIP 1.5+ device config using SNMP: {}", pdu);

        ResponseEvent re = snmpSet(pdu);

        // checkSNMPResponse inspects the event before re-reading the response here for its error
        // status.
        checkSNMPResponse(re);

        PDU resp = re.getResponse();
        return (resp.getErrorStatus() == 0);
    }

    /**
     * Builds the three bindings in a fixed order (operation, data, admin password) inside one PDU,
     * so the device receives them in a single SET; for component "31" the operation OID is
     * OID_SERVICE_MANAGEMENT_OPERATION + ".31".
     */
    private void updateServiceManagementPDU(PDU pdu, String componentId, String dataString) {
        logger.debug("Update ServiceManagement for: {}", dataString);

        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_OPERATION + "." + componentId),
                new Integer32(SERVICE_MANAGEMENT_OPCODE)));
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_DATA + "." + componentId),
                new OctetString(dataString)));
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD + "." + componentId),
                new OctetString(getAdminPassword())));
    }

    /**
     * A null variable from getSNMPOIDValue becomes a ServiceException, which lets callers tell a
     * missing value from 0; otherwise the variable's toInt() is returned.
     */
    private int getSNMPOIDInteger(String oidStr) throws IOException, ServiceException {
        Variable value = getSNMPOIDValue(oidStr);
        if (value == null) {
            throw new ServiceException("SNMP oid " + oidStr + " failed to be retrieved");
        }

        return value.toInt();
    }

    @Override
    protected void configureConvAuthExtra(String serverNetAddress, int stdPort, int sslPort)
            throws Exception {
        // The parent's extra configuration runs first; the three steps below follow in a fixed
        // order because registerUIApplications reads the browser that updateDeviceCapabilities
        // records.
        super.configureConvAuthExtra(serverNetAddress, stdPort, sslPort);

        try {
            // Access-config failures, including devices that lack this SOAP call, are only logged
            // so that capability detection and app registration still run.
            setAccessConfig();
        } catch (Exception e) {
            logger.debug("Unable to set the access config (perhaps EIP1.5): {}", e.getMessage());
        }

        try {
            updateDeviceCapabilities();
        } catch (Exception e) {
            logger.error("Unable to read the supported browsers by device id: " + getDeviceId()
                    + ", host: " + getHostName(), e.getMessage());
        }

        // Not wrapped in try/catch: an authentication failure in registration propagates out as a
        // ServiceException.
        registerUIApplications(serverNetAddress, stdPort, sslPort);
    }

    /**
     * Reads the accounting-method config, lets the JBA and job-limits parts decide whether they
     * must change, and writes it back only when at least one of them reports a change.
     */
    private void setAccessConfig()
            throws Exception {
        boolean needToSet = false;

        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());

        // GET current settings
        AccountingMethodConfigPayload config = soap.getAccountingMethodConfiguration();

        AccountingMethodConfigPayload.AccountingMethodsConfig acctMethod = config.getAcctMethods();

        // A missing accounting-methods, job-limits or JBA section aborts with a ServiceException
        // before anything is written.
        if (acctMethod == null) {
            throw new ServiceException(
                    CONFIG_ERROR_PREFIX + "(Accounting methods empty when configuration retrieved)");
        }

        AccountingMethodConfigPayload.JobLimitsSettingsConfig jobLimits = config.getJobLimits();

        if (jobLimits == null) {
            throw new ServiceException(
                    CONFIG_ERROR_PREFIX + "(Job Limits empty when configuration retrieved)");
        }

        AccountingMethodConfigPayload.JBAAccountingMethodConfig jba = acctMethod.getJba();

        if (jba == null) {
            throw new ServiceException(
                    CONFIG_ERROR_PREFIX + "(JBA empty when configuration retrieved)");
        }

        // Based on settings determine if need to push setting
        boolean enablePreauthAndPromptConfig = getConvAuthManager().getDeviceConfigBoolean(
                getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);
        // setToRequired returns true when it changed the JBA section, given whether copy, scan and
        // fax are in the cached device functions.
        if (jba.setToRequired(
                enablePreauthAndPromptConfig,
                _functions.contains(ExtDeviceFunction.COPIER),
                _functions.contains(ExtDeviceFunction.SCANNER),
                _functions.contains(ExtDeviceFunction.FAX))) {
            needToSet = true;
        }

        final boolean enablePreAuth = getConvAuthManager().getDeviceConfigBoolean(
                getDeviceId(), CONFIG_PREAUTH_ENABLE);

        // The copy, scan and fax flags passed here are true only when the function exists and
        // preauth is enabled, so with preauth off all three are false whatever the device
        // supports.
        if (jobLimits.setToRequired(
                enablePreauthAndPromptConfig,
                _functions.contains(ExtDeviceFunction.COPIER) && enablePreAuth,
                _functions.contains(ExtDeviceFunction.SCANNER) && enablePreAuth,
                _functions.contains(ExtDeviceFunction.FAX) && enablePreAuth,
                getJobLimitsAppServerURL())) {
            needToSet = true;
        }

        if (needToSet) {
            /*
             * Bit of a hack: clear the JBA read-only flags retrieved with the config
             * before sending it back.
             */
            AccountingMethodConfigPayload setConfig = new
                    AccountingMethodConfigPayload(null, acctMethod, jobLimits, null);
            logger.debug("Setting the Access Config: {}", setConfig);
            setConfig.clearJBAReadOnly();
            soap.setAccountingMethodConfiguration(setConfig, getAdminUser(), getAdminPassword());
        }
    }

    /**
     * Browser capabilities must be recorded first, because setScanCapabilities reads the browser
     * stored by that step; each step catches its own failure so one cannot block the other.
     */
    private void updateDeviceCapabilities() throws Exception {
        DeviceConfigurationSoapOutbound soapOutbound =
                new DeviceConfigurationSoapOutbound(getHostName());

        try {
            setBrowserCapabilities(soapOutbound);
        } catch (Exception e) {
            logger.error("Unable to set the latest supported browser for device: " + getDeviceId()
                    + ", host: " + getHostName(), e);
        }
        try {
            setScanCapabilities(soapOutbound);
        } catch (Exception e) {
            logger.error("Unable to set the scan capabilities for device: " + getDeviceId()
                    + ", host: " + getHostName(), e);
        }
    }

    /* package */ void  setBrowserCapabilities(DeviceConfigurationSoapOutbound soapOutbound) throws Exception {
        XeroxDeviceInformation information = soapOutbound.getDeviceInformation();
        logger.debug(information.toString());
        Set<EIPBrowser> parsedEipBrowsers = EIPBrowser.parse(information.getSupportedBrowsers());
        Optional<EIPBrowser> eipBrowser = EIPBrowser.latest(parsedEipBrowsers);

        eipBrowser.ifPresent(browser -> {
            final long deviceId = getDeviceId();
            _convAuthManager.registerLatestSupportedBrowser(deviceId, browser);
            _convAuthManager.registerNativeKeyboardSupport(deviceId,
                    information.isEmbeddedKeyboardSupported(browser.name()));
        });
    }

    /* package */ void setScanCapabilities(final DeviceConfigurationSoapOutbound soapOutbound) {
        final long deviceId = getDeviceId();
        String scanningSupportedKey = IntegratedScanSupportedEnum.getMappingKey();
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();
        capabilities.put(scanningSupportedKey, Collections.singletonList(IntegratedScanSupportedEnum.FALSE));

        _convAuthManager.getLatestSupportedBrowser(deviceId)
                .filter(browser -> browser.atLeast(EIPBrowser.secondGenEIPBrowser))
                .ifPresent(browser -> {
                    try {
                        XeroxScanCapabilities scanCapabilities = soapOutbound.getScanCapabilities();
                        // Media sizes are registered as soon as the query succeeds, before the
                        // scanning-supported check.
                        _convAuthManager.registerScannerMediaSize(deviceId, scanCapabilities.getScannerMaxMediaSizes());

                        if (scanCapabilities.isScanningSupported()) {
                            capabilities.put(scanningSupportedKey, Collections.singletonList(IntegratedScanSupportedEnum.TRUE));
                        }

                        // The device's own scan capability map is merged in, and single-PDF output
                        // is then marked as supported.
                        capabilities.putAll(scanCapabilities.asMap());
                        capabilities.put(SinglePdfEnum.getMappingKey(), Collections.singletonList(SinglePdfEnum.TRUE));
                    } catch (Exception e) {
                        logger.error("Unable to retrieve scanner capabilities", e);
                    }
                });

        _convAuthManager.registerDeviceCapabilities(deviceId, capabilities);
    }


    /**
     * Opens the Services pathway through the access-config SOAP API, but only when
     * CONFIG_LOCK_DEVICE is "Y"; failures are logged so that the default-app change it wraps still
     * runs.
     */
    private void openServicesPathway() {
        if (!allowedToLockDevice()) {
            logger.debug("Not configured to open services pathway");
            return;
        }

        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());

        try {
            // GET current settings
            AccessConfigPayload config = soap.getAccessConfiguration();

            // A read-modify-write: the whole access config is fetched, the one pathway flag is
            // changed, and the config is sent back only when the flag actually changes.
            if (!config.getPathways().isNamedPathOpen(SERVICES_NAME)) {
                config.getPathways().openNamedPath(SERVICES_NAME, true);
                logger.debug("Opening services pathway");
                soap.setAccessConfiguration(config, getAdminUser(), getAdminPassword());
                logger.debug("Successfully opened services pathway");
            } else {
                logger.debug("Not opening {} pathway as already unlocked", SERVICES_NAME);
            }
        } catch (Exception e) {
            // In order to not stop the process we will log this exception.
            logger.debug("Unable to open Services pathway: {}", e.getMessage());
        }
    }

    /**
     * Mirror of openServicesPathway; it re-locks the Services pathway after a default-app change
     * when locking is allowed, and only logs its failures.
     */
    private void lockServicesPathway() {
        if (!allowedToLockDevice()) {
            logger.debug("Not configured to lock services pathway");
            return;
        }

        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());

        try {
            //GET current settings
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
            // In order to not stop the process we will log this exception.
            logger.debug("Unable to lock Services pathway: {}", e.getMessage());
        }
    }

    private static String getVendorName() {
        return StringUtils.left(ApplicationInfo.getInstance().getCopyrightOwner(), 30);
    }


    /**
     * The name comparison ignores case, so an existing default that differs only in case counts as
     * already set and does not cause an open/lock cycle.
     */
    private void setPathwayDefaultApplication(
            UIConfigurationSoapOutbound uiConf,
            String servicesPathway, String appName) throws Exception {
        if (!uiConf.getPathwayDefaultApplication(servicesPathway).equalsIgnoreCase(appName)) {
            // Opening the pathway before the set and locking it after keeps the pathway locked
            // outside the change; both calls do nothing unless CONFIG_LOCK_DEVICE is "Y".
            openServicesPathway();
            uiConf.setPathwayDefaultApplication(
                servicesPathway,
                appName);

            logger.debug("Successfully set {} as default application for device {}",
                    appName,
                    getDeviceId());

            lockServicesPathway();
        } else {
            logger.debug("{} has already been set as the default application for device {}",
                    appName,
                    getDeviceId());
        }
    }

    /**
     * Only a stored "Y", in any case, allows locking; a null or any other value returns false.
     */
    private boolean allowedToLockDevice() {
        final String allowLocking = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_LOCK_DEVICE);
        return "Y".equalsIgnoreCase(allowLocking);
    }

    /**
     * Looks up the Services pathway, picks the app base URL, and registers the app generation that
     * matches the recorded browser; non-authentication lookup failures and a missing pathway end
     * the method quietly.
     */
    private void registerUIApplications(String serverNetAddress, int stdPort, int sslPort)
            throws ServiceException {
        final long deviceId = getDeviceId();
        final String user = getAdminUser();
        final String password = getAdminPassword();

        UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(getHostName());
        UIConfigurationSoapOutbound uiconfob = createUIConfig();

        String servicesPathway = null;

        try {
            servicesPathway = uiconfob.getServicesPathway();
        } catch (Exception e) {
            logger.debug("Unable to get Services pathway: {}", e.getMessage());
            // Only this message text is treated as a credentials problem: UI registration support
            // is marked false and configuration fails; any other lookup error just skips
            // registration.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "Unable to authenticate user")) {
                /*
                 * If the authentication failed then we have incorrect usernamr and password
                 * details to talk to the device so no chance of even proceeding.
                 */
                logger.error("Looks like the authentication settings are incorrect. Using settings of: User: "
                        + user);
                _convAuthManager.registerUIRegisterSupport(deviceId, false);
                throw new ServiceException(
                        CONFIG_ERROR_PREFIX + "(Authentication failure: probably incorrect username or password)");
            }
            return;
        }

        if (servicesPathway == null) {
            logger.debug("Services pathway not found");
            return;
        }

        final String baseUrlSsl = "https://" + serverNetAddress + ":" + String.valueOf(sslPort);
        final String baseUrlStd = "http://" + serverNetAddress + ":" + String.valueOf(stdPort);

        final String appBaseUrl;
        final String configUseSSL = getDeviceAPI().getDeviceConfig(deviceId, CONFIG_USE_SSL_FOR_APPS);
        if ("N".equalsIgnoreCase(configUseSSL) || "DEFAULT".equalsIgnoreCase(configUseSSL)) {
            appBaseUrl = baseUrlStd;
        } else {
            appBaseUrl = baseUrlSsl;
        }

        /*
         * And now register and configure, using the second generation apps where the
         * browser supports them.
         */
        EIPBrowser browser = (EIPBrowser) _convAuthManager.getLatestSupportedBrowser(getDeviceId())
                .orElse(EIPBrowser.defaultBrowser());
        try {
            if (browser.atLeast(EIPBrowser.secondGenEIPBrowser)) {
                registerSecondGenerationUIApplications(
                        deviceId,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        servicesPathway,
                        appBaseUrl,
                        browser);
            } else {
                registerFirstGenerationUIApplications(
                        deviceId,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        servicesPathway,
                        appBaseUrl,
                        browser);
            }

            logger.debug("Performing final check to see if services pathway needs to be locked");
            // Locks the pathway again in case an earlier step left it open; it runs only when
            // registration did not throw.
            lockServicesPathway();

            // UI registration support is recorded as true only after the whole sequence succeeds;
            // any Throwable is logged here and the flag is left as it was.
            _convAuthManager.registerUIRegisterSupport(deviceId, true);
        } catch (Throwable t) {
            logger.error("Unable to register UI application for device "
                    + getDeviceId() + ", on host " + getHostName(), t);
        }
    }

    /* package */ void registerSecondGenerationUIApplications(final long deviceId, final String user,
            final String password,
            final UIRegistrationSoapOutbound uiregob,
            final UIConfigurationSoapOutbound uiconfob, final String servicesPathway, final String appBaseUrl,
            final EIPBrowser browser)
            throws Exception {
        final ExtDeviceAPI extDeviceApi = getDeviceAPI();
        final XeroxConvAuthManager convAuthManager = getConvAuthManager();

        final boolean printReleaseEnabled = extDeviceApi.isPrintReleaseEnabled(deviceId);
        final boolean scanningEnabled = extDeviceApi.isIntegratedScanningEnabled(deviceId);

        // SECOND GENERATION printing + scanning on secondgen

        final String deviceBaseUrl = appBaseUrl + resources.uriOfDevice(deviceId);

        try {
            // The home app serves both print release and scanning, so it is registered when either
            // is enabled and deleted when both are off.
            if (printReleaseEnabled || scanningEnabled) {

                // deviceBaseUrl is appBaseUrl followed by resources.uriOfDevice(deviceId); the
                // app, description and icon URLs add "/home", "/home/description" and
                // "/home/icon".
                final String homeAppUrl = deviceBaseUrl + "/home";
                final String homeAppDescUrl = homeAppUrl + "/description";
                final String homeAppIconUrl = homeAppUrl + "/icon";

                logger.debug("Registering release application for device {}", deviceId);

                papercutAppChecksum = registerApplication(
                        papercutAppChecksum,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        homeAppUrl,
                        HOME_NAME,
                        HOME_NAME,
                        homeAppDescUrl,
                        homeAppIconUrl,
                        servicesPathway,
                        browser);
            } else {
                deleteApp(HOME_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
            }
        } catch (Exception e) {
            // A "Registration exists" error is ignored and the method carries on; any other error
            // stops it here.
            propagateRegistrationExceptionIfRequired(HOME_NAME, e);
        }
        final boolean acctSelectionAppEnabled =
                convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);
        // When the account-select app is disabled, its old registration is deleted and any failure
        // is only logged, because the app may never have been registered.
        if (acctSelectionAppEnabled) {
            try {
                final String acctSelectAppUrl = deviceBaseUrl + "/account-select";
                final String acctSelectAppDescUrl = acctSelectAppUrl + "/description";
                final String acctSelectAppIconUrl = acctSelectAppUrl + "/icon";

                logger.debug("Registering account select application for device {}", deviceId);

                accountSelectAppChecksum = registerApplication(accountSelectAppChecksum, user, password, uiregob,
                        uiconfob, acctSelectAppUrl, ACCOUNT_SELECT_NAME, ACCOUNT_SELECT_DESC, acctSelectAppDescUrl,
                        acctSelectAppIconUrl, servicesPathway, browser);
            } catch (Exception e) {
                propagateRegistrationExceptionIfRequired(ACCOUNT_SELECT_NAME, e);
            }
        } else {
            // try and delete it if it has been registered previously
            try {
                deleteApp(
                        ACCOUNT_SELECT_NAME,
                        deviceId,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        servicesPathway);
            } catch (Exception e) {
                logger.debug("Failed to deleted account selection app - ignore", e);
            }
        }

        // For backwards compatibility
        try {
            // The first-generation print release app is removed on every run, so a device that
            // moves to a second-generation browser does not keep both apps.
            deleteApp(
                    PRINT_RELEASE_NAME,
                    deviceId,
                    user,
                    password,
                    uiregob,
                    uiconfob,
                    servicesPathway);
        } catch (Exception e) {
            logger.warn("Unable to delete {} application", PRINT_RELEASE_NAME, e);
        }

        // Account select can only be the login default when its app is enabled and
        // CONFIG_ACCOUNT_SELECT_ON_LOGIN is "Y".
        final boolean selectAccountOnLogin = acctSelectionAppEnabled &&
                convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN);
        // Release is not shown at login when release-all-on-login is enabled, since jobs are then
        // released without the screen.
        final boolean showPrintReleaseOnLogin = printReleaseEnabled &&
                !extDeviceApi.isReleaseAllOnLoginEnabled(deviceId, null);
        // For example, with print release on, release-all off, scanning off and
        // register-as-default "Y", showHomeOnLogin is true and HOME_NAME becomes the pathway
        // default.
        final boolean showHomeOnLogin = (showPrintReleaseOnLogin || scanningEnabled) &&
                convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP);

        try {
            String defaultPathway = uiconfob.getDefaultPathway();

            if (!showHomeOnLogin && !selectAccountOnLogin) {
                logger.debug("Removing default app for device {} if not a PaperCut App", deviceId);
                removeCurrentDefaultAppIfOurs(servicesPathway);
            } else {
                // Any DADH default is cleared before the Services pathway is made the default
                // pathway, and only then is the app default set.
                resetDadhDefaultApplication(uiconfob);

                if (!servicesPathway.equals(defaultPathway)) {
                    logger.debug("Setting default pathway to {} was {} on device: {}", servicesPathway, defaultPathway,
                            deviceId);
                    uiconfob.setDefaultPathway(servicesPathway);
                }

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
            // Rethrown after logging so that registerUIApplications skips the final lock and does
            // not record UI registration support.
            throw e;
        }
    }

    /* package */ void registerFirstGenerationUIApplications(final long deviceId, final String user,
            final String password,
            final UIRegistrationSoapOutbound uiregob, final UIConfigurationSoapOutbound uiconfob,
            final String servicesPathway, final String appBaseUrl, final EIPBrowser browser) throws Throwable {
        final boolean isReleaseStation = getDeviceAPI().getDeviceFunctions(deviceId)
                .contains(ExtDeviceFunction.RELEASE);

        // BACKWARDS COMPAT for first generation printing only

        try {
            if (isReleaseStation) {

                // For device 42 the template gives a path ending in "/42/print-release"; the
                // description and icon URLs add "/description" and "/icon" to that base.
                final String devicePath =
                        String.format(PRINT_RELEASE_PATH_TEMPLATE, deviceId);
                final String printReleaseBaseUrl = appBaseUrl + devicePath;
                final String descUrl = printReleaseBaseUrl + "/description";
                final String iconUrl = printReleaseBaseUrl + "/icon";

                logger.debug("Registering release application for device {}", deviceId);

                papercutAppChecksum = registerApplication(
                        papercutAppChecksum,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        printReleaseBaseUrl,
                        PRINT_RELEASE_NAME,
                        PRINT_RELEASE_DESC,
                        descUrl,
                        iconUrl,
                        servicesPathway,
                        browser);
            } else {
                // A device without the RELEASE function has any earlier print release registration
                // removed, moving the default away first if needed.
                deleteApp(
                        PRINT_RELEASE_NAME,
                        deviceId,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        servicesPathway);
            }
        } catch (Exception e) {
            propagateRegistrationExceptionIfRequired(PRINT_RELEASE_NAME, e);
        }

        final boolean acctSelectionAppEnabled =
                getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);

        if (acctSelectionAppEnabled) {
            try {

                final String devicePath =
                        String.format(ACCOUNT_SELECT_PATH_TEMPLATE, deviceId);
                final String accountSelectBaseUrl = appBaseUrl + devicePath;
                final String descUrl = accountSelectBaseUrl + "/description";
                final String iconUrl = accountSelectBaseUrl + "/icon";

                logger.debug("Registering account select application for device {}", deviceId);

                accountSelectAppChecksum = registerApplication(
                        accountSelectAppChecksum,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        accountSelectBaseUrl,
                        ACCOUNT_SELECT_NAME,
                        ACCOUNT_SELECT_DESC,
                        descUrl,
                        iconUrl,
                        servicesPathway,
                        browser);
            } catch (Exception e) {
                propagateRegistrationExceptionIfRequired(ACCOUNT_SELECT_NAME, e);
            }
        } else {
            try {
                deleteApp(
                        ACCOUNT_SELECT_NAME,
                        deviceId,
                        user,
                        password,
                        uiregob,
                        uiconfob,
                        servicesPathway);
            } catch (Exception e) {
                logger.debug("Failed to deleted account selection app - ignore: " + e.getMessage());
            }
        }

        // Release becomes the login default only if the device is a release station,
        // release-all-on-login is off and CONFIG_RELEASE_SHOW_ON_LOGIN is "Y".
        final boolean showReleaseOnLogin = isReleaseStation &&
                !getDeviceAPI().isReleaseAllOnLoginEnabled(deviceId, null) &&
                getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN);

        final boolean selectAccountOnLogin =
                getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN) &&
                        acctSelectionAppEnabled;

        try {
            String defaultPathway = uiconfob.getDefaultPathway();

            // If neither app should show at login, only a default that belongs to this vendor is
            // replaced, and a third-party default is left alone.
            if (!showReleaseOnLogin && !selectAccountOnLogin) {
                logger.debug("Removing default app for device {} if not a PaperCut App", deviceId);
                removeCurrentDefaultAppIfOurs(servicesPathway);
            } else {
                resetDadhDefaultApplication(uiconfob);

                if (!servicesPathway.equals(defaultPathway)) {
                    logger.debug("Setting default pathway to {} was {} on device: {}", servicesPathway, defaultPathway,
                            deviceId);
                    uiconfob.setDefaultPathway(servicesPathway);
                }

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
     * Reads the DADH default and sets it to null only when it is non-blank; a read or write
     * failure is taken to mean the device does not support DADH and is ignored.
     */
    private void resetDadhDefaultApplication(final UIConfigurationSoapOutbound uiconfob) {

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
     * Swallows only errors whose message contains "Registration exists" in any case; a null
     * message does not match, so that exception is rethrown.
     */
    private void propagateRegistrationExceptionIfRequired(final String applicationName,
            final Exception exception) throws Exception {

        // Ignore "Registration exists" messages.

        logger.debug("Error configuring " + applicationName + " application: " + exception.getMessage());

        if (!StringUtils.containsIgnoreCase(exception.getMessage(), "Registration exists")) {
            logger.debug("Aborting UI registration due to exception: " + exception.getMessage());
            throw exception;
        }
    }

    /**
     * The device default must not point at the app being deleted, so when it does, a third-party
     * app is made the default before the registration is deleted.
     */
    private void deleteApp(
            final String appName,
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

        logger.debug("Removing application: {} on device: ", appName, deviceId);
        uiregob.deleteRegistration(
                appName,
                user,
                password);
    }

    /**
     * Tries the registration once; if it fails while this app is the pathway default, the default
     * is moved to a third-party app and registration is retried once, with the retry's failure
     * propagating.
     */
    private int registerApplication(
            int currentChecksum,
            String user,
            String password,
            UIRegistrationSoapOutbound uiregob,
            UIConfigurationSoapOutbound uiconfob,
            String appURL,
            String appName,
            String appDesc,
            String descURL,
            String iconURL,
            String servicesPathway,
            EIPBrowser eipBrowser) throws Exception {

        try {

            return uiregob.register(
                    currentChecksum,
                    appName,
                    appDesc,
                    descURL,
                    iconURL,
                    appURL,
                    user,
                    password,
                    eipBrowser);
        } catch (Exception e) {
            // If the application being updated is the current default application,
            // switch the default to a non-PaperCut application and try again
            String currentDefApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
            // Only the default-app case is retried; any other failure rethrows the original
            // exception unchanged.
            if (appName.equals(currentDefApp)) {
                logger.debug(
                        "Unable to update or put the application {}  which is set as the default app so try again without it set as the default app.",
                        appName);

                setNonPaperCutDefaultApp(servicesPathway);

                return uiregob.register(
                        currentChecksum,
                        appName,
                        appDesc,
                        descURL,
                        iconURL,
                        appURL,
                        user,
                        password,
                        eipBrowser);

            }

            throw e;
        }
    }

    /**
     * Creates its own UI configuration client and replaces the pathway default only when it is one
     * of this vendor's three app names.
     */
    private void removeCurrentDefaultAppIfOurs(String servicesPathway)
            throws Exception {
        UIConfigurationSoapOutbound uiconfob = createUIConfig();

        String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);

        if (!PRINT_RELEASE_NAME.equals(currentApp) &&
                !HOME_NAME.equals(currentApp) &&
                !ACCOUNT_SELECT_NAME.equals(currentApp)) {

            logger.debug("Not removing default app on device {} as {} is a non-PaperCut app",
                    getDeviceId(), currentApp);

            return;
        }

        setNonPaperCutDefaultApp(servicesPathway);
    }

    /**
     * Picks the UI configuration client per device: "Y" in CONFIG_USE_OLD_UI_CONFIG_API selects
     * the original class, and anything else, including null, selects the compat subclass.
     */
    private UIConfigurationSoapOutbound createUIConfig() {
        // Allow the old UI configuration API to be selected by config
        final boolean useOldUIConfig = "Y".equalsIgnoreCase(getDeviceAPI()
                .getDeviceConfig(getDeviceId(), CONFIG_USE_OLD_UI_CONFIG_API));
        if (useOldUIConfig) {
            return new UIConfigurationSoapOutbound(getHostName(), getAdminUser(),
                    getAdminPassword(), getVendorName());
        }

        // Alternative implementation used by default
        return new UIConfigurationSoapOutboundCompat(getHostName(), getAdminUser(),
                getAdminPassword(), getVendorName());
    }

    /**
     * Finds an app on the pathway whose vendor differs from getVendorName() and makes it the
     * default; if none exists, only an error is logged and the current default stays.
     */
    private void setNonPaperCutDefaultApp(String servicesPathway)
            throws Exception {
        UIConfigurationSoapOutbound uiconfob = createUIConfig();

        String nonPaperCutDefaultApp = uiconfob.findPathWayApplicationNotFromVendor(
                servicesPathway,
                getVendorName());

        if (nonPaperCutDefaultApp != null) {
            logger.debug("Replacing current default pathway application with {} on device: {}",
                    nonPaperCutDefaultApp, getDeviceId());
            setPathwayDefaultApplication(uiconfob, servicesPathway, nonPaperCutDefaultApp);
        } else {
            logger.error(
                    "Could not find default service application on device: {}",
                    getDeviceId());
        }
    }

    /**
     * Runs on device deletion: the default is moved off this vendor's apps first, and then each of
     * the three registrations is deleted with the admin credentials.
     */
    private void unregisterUIApplications() {
        String host = getHostName();

        UIConfigurationSoapOutbound uiconfob = createUIConfig();
        try {
            String servicesPathway = uiconfob.getServicesPathway();

            logger.debug("Removing default app for device {} if not a PaperCut App", getDeviceId());
            // If the default cannot be moved away, the registrations below are left in place and
            // the method returns.
            removeCurrentDefaultAppIfOurs(servicesPathway);
        } catch (Throwable t) {
            logger.error("Error removing default services application for device: {}: {}", getDeviceId(),
                    t.getMessage());
            return;
        }

        UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(host);

        // Each deletion is attempted on its own, so one failure does not block the others.
        try {
            logger.debug("Removing {} application from device: {}", PRINT_RELEASE_NAME, host);
            uiregob.deleteRegistration(
                    PRINT_RELEASE_NAME,
                    getAdminUser(),
                    getAdminPassword());
        } catch (Throwable t) {
            logger.error("Unable to remove {} from device: {}: {}", PRINT_RELEASE_NAME, host, t.getMessage());
        }

        try {
            logger.debug("Removing {} application from device: {}", ACCOUNT_SELECT_NAME, host);
            uiregob.deleteRegistration(
                    ACCOUNT_SELECT_NAME,
                    getAdminUser(),
                    getAdminPassword());
        } catch (Throwable t) {
            logger.error("Unable to remove {} from device: {}: {}", ACCOUNT_SELECT_NAME, host, t.getMessage());
        }

        try {
            logger.debug("Removing {} application from device: {}", HOME_NAME, host);
            uiregob.deleteRegistration(
                    HOME_NAME,
                    getAdminUser(),
                    getAdminPassword());
        } catch (Throwable t) {
            logger.error("Unable to remove {} from device: {}: {}", HOME_NAME, host, t.getMessage());
        }

    }


    private String getJobLimitsAppServerURL() {
        // Try and get a URL to the current server
        String serverNetAddress = getDeviceAPI().getServerNetworkAddress();

        String appServerURL = new StringBuilder("http://")
            .append(serverNetAddress)
            .append(":")
            .append(serverConfig.getServerPort())
            .append(JOB_LIMITS_SOAP_PATH)
            .append("?")
            .append(DEVICE_ID_PARAM)
            .append("=")
            .append(getDeviceId())
            .toString();

        return appServerURL;
    }

    /**
     * Must run before configureConvAuthExtra, because it caches _functions, which setAccessConfig
     * reads; it also normalises every config key that later code reads.
     */
    @Override
    public void readAndVerifyConfiguration() {

        readAndVerifyCommonConfiguration();

        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();

        _functions = getDeviceAPI().getDeviceFunctions(deviceId);

        // Set up defaults
        verifyProperty(CONFIG_ACCOUNT_INITIAL_TAB, "list");
        // Normalised before the next line reads it, so the register-as-default value comes from a
        // "Y" or "N" rather than from a blank.
        verifyBooleanProperty(CONFIG_RELEASE_SHOW_ON_LOGIN, true);
        // Backwards compatibility - configure based on the show-release-on-login setting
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
        verifyProperty(CONFIG_RELEASE_APP_LABEL, "DEFAULT");

        verifyProperty(CONFIG_ACCOUNT_CACHE_TIMEOUT, "DEFAULT");
        verifyBooleanProperty(CONFIG_USE_OLD_UI_CONFIG_API, false);
        verifyBooleanProperty(CONFIG_SUPPORTS_UI_REGISTRATION, false);

        // Holds the value that verifyBooleanProperty normalised just above, and is copied into the
        // manager's UI registration support flag.
        String value = api.getDeviceConfig(getDeviceId(), CONFIG_SUPPORTS_UI_REGISTRATION);
        _convAuthManager.registerUIRegisterSupport(deviceId, value.equalsIgnoreCase("Y"));

        verifyProperty(CONFIG_USE_SSL_FOR_APPS, "DEFAULT");

        verifyProperty(CONFIG_WELCOME_TEXT, WELCOME_TEXT_DEFAULT_VALUE);

        verifyProperty(CONFIG_TIMEOUT_SCAN_PROMPT_SECS, TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE);
        verifyProperty(CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS, TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE);
        verifyProperty(CONFIG_LOCALE_OVERRIDE, LOCALE_OVERRIDE_DEFAULT_VALUE);

        verifyBooleanProperty(CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED, true);
        verifyBooleanProperty(CONFIG_LOCK_DEVICE, true);
        verifyBooleanProperty(CONFIG_FORCE_WIDGET_KEYBOARD, false);
        verifyProperty(CONFIG_HEADER_BACKGROUND_COLOR, HEADER_BACKGROUND_COLOR_DEFAULT);
        verifyProperty(CONFIG_HEADER_TEXT_COLOR, HEADER_TEXT_COLOR_DEFAULT);
        verifyBooleanProperty(CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS, SKIP_RELEASE_SCREEN_WHEN_NO_JOBS_DEFAULT);
    }

    /**
     * Writes the default only when the stored value is null, empty or whitespace; any non-blank
     * value, even an invalid one, is kept.
     */
    protected void verifyProperty(String config, String defaultValue) {
        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();
        final String v = api.getDeviceConfig(getDeviceId(), config);
        if (StringUtils.isBlank(v)) {
            api.setDeviceConfig(deviceId, config, defaultValue);
        }
    }

    /**
     * Normalises a stored flag to "Y" or "N": with default true, anything other than "N" in any
     * case becomes "Y" (so "yes" becomes "Y" and "n" stays), and with default false, anything
     * other than "Y" becomes "N".
     */
    protected void verifyBooleanProperty(String config, boolean defaultValue) {
        final ExtDeviceAPI api = getDeviceAPI();
        final long deviceId = getDeviceId();
        final String v = api.getDeviceConfig(getDeviceId(), config);
        if (StringUtils.isBlank(v) || !v.equalsIgnoreCase(defaultValue ? "N" : "Y")) {
            api.setDeviceConfig(deviceId, config, defaultValue ? "Y" : "N");
        }
    }

}

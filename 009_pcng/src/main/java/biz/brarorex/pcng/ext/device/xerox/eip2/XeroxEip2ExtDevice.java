/*
 * Sets up a multifunction device so the server can handle its authentication, job limits and panel
 * applications, building on the parent conversational-authentication device class. During SNMP
 * configuration, four integer settings are read, and each one not equal to 1 is enabled with a
 * service-management SET made of an opcode, a data string and the admin password. Failures are
 * collected into one exception. configureConvAuthExtra then writes accounting and job-limit
 * settings over SOAP, and registers or removes the release and account-selection applications and
 * picks the default one. readAndVerifyConfiguration fills _functions and normalizes the Y/N flags
 * read by those steps, and the two checksum fields carry registration state from one configuration
 * run to the next. Deleting the device drops its account cache and unregisters both applications.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.ExtDeviceException;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class XeroxEip2ExtDevice extends XeroxConvAuthExtDevice {

    private static final Log logger = LogFactory.getLog(XeroxEip2ExtDevice.class);

    /**
     * Query parameter name that getJobLimitsAppServerURL uses to put this device's id into the
     * job-limits callback URL.
     */
    public static final String DEVICE_ID_PARAM = "deviceId";
    /**
     * Server path of the job-limits SOAP endpoint, placed between the host:port and the query
     * string in getJobLimitsAppServerURL.
     */
    public static final String JOB_LIMITS_SOAP_PATH = "/device/xerox/eip2/job-limits/soap/";

    // OIDs queried to check whether the required EIP settings are enabled
    private static final String OID_JOB_LIMITS_SERVICE_ENABLE =
            "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.21";
    private static final String OID_ACCESS_CONFIG_ENABLE =
            "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.4";
    private static final String OID_LOCAL_LOGON_ENABLE_GET =
            "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.5";
    private static final String OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET =
            "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.6";

    // OID for the Service Management operation code
    private static final String OID_SERVICE_MANAGEMENT_OPERATION =
            "1.3.6.1.4.1.253.8.74.7.2.1.1.31";
    // OID for the Service Management operation data
    private static final String OID_SERVICE_MANAGEMENT_DATA = "1.3.6.1.4.1.253.8.74.7.2.1.2.31";
    // OID for the device admin password sent with the operation
    private static final String OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD =
            "1.3.6.1.4.1.253.8.74.7.2.1.8.31";

    /**
     * Written to the operation OID in every service-management SET, next to the data string and
     * admin password, by updateServiceManagementPDU.
     */
    private static final int SERVICE_MANAGEMENT_OPCODE = 2225;

    /**
     * Data strings that enableSetting writes to the data OID; each is sent only when the matching
     * SNMP query returned a value other than 1.
     */
    private static final String SERVICE_MANAGEMENT_LOCAL_LOGON = "SA=LocalLogon:VL=true:";
    private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER =
            "SA=GetAccountingCodesFromServer:VL=true:";
    /**
     * These two embed the same OIDs that are queried as OID_JOB_LIMITS_SERVICE_ENABLE and
     * OID_ACCESS_CONFIG_ENABLE, with value 1, so a change to either OID must be made in both
     * places.
     */
    private static final String SERVICE_MANAGEMENT_JOB_LIMITS_ON =
            "OI=1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.21:OV=1:";
    private static final String SERVICE_MANAGEMENT_ACCESS_CONFIG =
            "OI=1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.4:OV=1:";

    public static final String CONFIG_LOCALE_OVERRIDE = "ext-device.xerox.locale-override";
    public static final String CONFIG_ACCOUNT_TRUNCATE_LENGTH =
            "ext-device.xerox.shared-account-truncate-length";
    public static final String CONFIG_ACCOUNT_INITIAL_TAB =
            "ext-device.xerox.initial-account-tab";

    /**
     * readAndVerifyConfiguration normalizes both flags to Y unless they hold N, and
     * registerUIApplications combines them to choose the default application.
     */
    public static final String CONFIG_RELEASE_SHOW_ON_LOGIN =
            "ext-device.xerox.show-release-on-login";
    public static final String CONFIG_ACCOUNT_SELECT_ON_LOGIN =
            "ext-device.xerox.select-account-on-login";

    /**
     * One flag drives two things: the first argument to both setToRequired calls in
     * setAccessConfig, and whether the account-selection application is registered at all.
     */
    public static final String CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS =
            "ext-device.xerox.configure-preauth-and-prompts";

    /**
     * The names serve both to register the applications and to recognize them later as the current
     * default, through equals checks in registerUIApplications and removeCurrentDefaultAppIfOurs.
     */
    private static final String PRINT_RELEASE_NAME =
            "PaperCut Print Release";
    private static final String PRINT_RELEASE_DESC =
            "PaperCut Print Release";

    private static final String PRINT_RELEASE_PATH =
            "/device/xerox/eip2/ui/release/";

    private static final String ACCOUNT_SELECT_NAME =
            "PaperCut Account Selection";
    private static final String ACCOUNT_SELECT_DESC =
            "PaperCut Account Selection";

    private static final String ACCOUNT_SELECT_PATH =
            "/device/xerox/eip2/ui/account/";

    /**
     * Prefix of every configuration error message raised here, so callers see one consistent
     * lead-in.
     */
    private static final String CONFIG_ERROR_PREFIX = "Failed to configure Xerox EIP 2.0+ ";

    /**
     * Filled by readAndVerifyConfiguration from the integration API and read by setAccessConfig;
     * volatile so a value set on one thread is visible to another.
     */
    private volatile Set<ExtDeviceFunction> _functions;
    /**
     * Each checksum is passed into uiregob.register and replaced by the value it returns, so state
     * carries over between registrations; both start at 0.
     */
    private volatile int _printReleaseChecksum;
    private volatile int _accountSelectChecksum;

    public XeroxEip2ExtDevice() {
        super();
        // Default SNMP version for this device type; isSNMPVersion3 decides the PDU class in
        // enableSetting.
        _snmpVersion = SnmpConstants.version1;
    }

    @Override
    protected void initializeDevice() {
        // Creates the per-device account cache that requestStop removes when the device is
        // deleted.
        getXeroxConvAuthManager().addAccountCacheForDevice(getDeviceId());
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
        // A plain stop leaves the cache and the applications in place; only deletion clears them.
        if (isBeingDeleted) {
            getXeroxConvAuthManager().removeAccountCacheForDevice(getDeviceId());
            unregisterUIApplications();
        }
    }

    @Override
    protected void configureConvAuthWithSNMP(String serverNetAddress, int sslPort)
            throws IOException, ServiceException {
        // Parent configuration runs first; the queries below run only if it succeeds.
        super.configureConvAuthWithSNMP(serverNetAddress, sslPort);

        int jobLimitsEnabled = 0;
        // Only this first query is wrapped, so its failure becomes a message suggesting a
        // different device type; the other three queries pass their own exceptions through
        // unchanged.
        try {
            jobLimitsEnabled = getSNMPOIDInteger(OID_JOB_LIMITS_SERVICE_ENABLE);
        } catch (ServiceException e) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(Could not query Job Limits for Zero Stop. If your device does not support "
                    + "EIP 2.0+, please try using an \"Xerox (Secure Access EIP 1.0+)\" device in "
                    + "PaperCut)");
        }
        int accessConfigEnabled = getSNMPOIDInteger(OID_ACCESS_CONFIG_ENABLE);
        int localLogonEnabled = getSNMPOIDInteger(OID_LOCAL_LOGON_ENABLE_GET);
        int accountingCodesFromServerEnabled =
                getSNMPOIDInteger(OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET);

        // Failures are gathered rather than thrown at once, so all four settings are tried; e.g.
        // if Local Logon and accounting codes fail, the message ends "failed to be enabled: Local
        // Logon, Accounting codes from server)".
        List<String> errorList = new ArrayList<String>();
        // try to set Job Limits: we need this to be enabled
        if (jobLimitsEnabled != 1) {
            if (!enableSetting(SERVICE_MANAGEMENT_JOB_LIMITS_ON)) {
                errorList.add("Job Limits On");
            }
        }

        // try to set Access Config: we need that ON
        if (accessConfigEnabled != 1) {
            if (!enableSetting(SERVICE_MANAGEMENT_ACCESS_CONFIG)) {
                errorList.add("Access Config (Authentication and Accounting Config)");
            }
        }

        // try to set Local Logon
        if (localLogonEnabled != 1) {
            if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON)) {
                errorList.add("Local Logon");
            }
        }

        // try to enable accounting codes from server
        if (accountingCodesFromServerEnabled != 1) {
            if (!enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER)) {
                errorList.add("Accounting codes from server");
            }
        }

        if (!errorList.isEmpty()) {
            String errorMsg = StringUtils.join(errorList, ", ");
            throw new ExtDeviceException(CONFIG_ERROR_PREFIX + "(The following settings failed to "
                    + "be enabled: " + errorMsg + ")");
        }
    }

    @Override
    protected void preprocessJobs(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {
        logger.debug("Updating xerox job logs with account information on device: " + deviceId);
        getConvAuthManager().updateXeroxJobLogWithAccountInfo(deviceId, jobs);
    }

    /**
     * A new PDU is built for each setting, and a ScopedPDU is used under SNMPv3. Returns true only
     * when the response's error status is noError. IOException from the send passes through.
     */
    private boolean enableSetting(String dataValue) throws IOException {
        PDU updatePDU;
        if (isSNMPVersion3()) {
            updatePDU = new ScopedPDU();
        } else {
            updatePDU = new PDU();
        }

        updateServiceManagementPDU(updatePDU, dataValue);

        logger.debug("Updating EIP 2.0+ device config using SNMP: " + updatePDU);
        // s_snmp and _snmpTarget come from the parent; checkSNMPResponse runs before the response
        // is read below.
        ResponseEvent re = s_snmp.set(updatePDU, _snmpTarget);
        checkSNMPResponse(re);

        PDU resp = re.getResponse();
        return resp.getErrorStatus() == PDU.noError;
    }

    private void updateServiceManagementPDU(PDU pdu, String dataString) {
        logger.debug("Update ServiceManagement for: " + dataString);

        // All three bindings go in one PDU, so the opcode, the data and the admin password reach
        // the device in a single SET.
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_OPERATION),
                new Integer32(SERVICE_MANAGEMENT_OPCODE)));
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_DATA),
                new OctetString(dataString)));
        pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD),
                new OctetString(getAdminPassword())));
    }

    private int getSNMPOIDInteger(String oidStr) throws IOException, ServiceException {
        Variable value = getSNMPOIDValue(oidStr);
        // A null value becomes a ServiceException naming the OID; otherwise the variable is
        // converted with toInt.
        if (value == null) {
            throw new ServiceException("SNMP oid " + oidStr + " failed to be retrieved");
        }
        return value.toInt();
    }

    @Override
    protected void configureConvAuthExtra(String serverNetAddress, int sslPort) throws Exception {
        // Parent first, then the SOAP accounting settings, then the UI applications; an exception
        // from setAccessConfig means the applications are not touched.
        super.configureConvAuthExtra(serverNetAddress, sslPort);
        setAccessConfig();
        registerUIApplications(serverNetAddress, sslPort);
    }

    private void setAccessConfig() throws Exception {
        // Reads the current accounting configuration and requires its accounting methods, job
        // limits and JBA parts, throwing ServiceException if any is missing. Writes the
        // configuration back only when a setToRequired call reports a change.
        boolean needToSet = false;
        AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
        AccountingMethodConfigPayload config = soap.getAccountingMethodConfiguration();

        AccountingMethodConfigPayload.AccountingMethodsConfig acctMethod = config.getAcctMethods();
        if (acctMethod == null) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(Accounting methods empty when configuration retrieved)");
        }

        AccountingMethodConfigPayload.JobLimitsSettingsConfig jobLimits = config.getJobLimits();
        if (jobLimits == null) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(Job Limits empty when configuration retrieved)");
        }

        AccountingMethodConfigPayload.JBAAccountingMethodConfig jba = acctMethod.getJba();
        if (jba == null) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(JBA empty when configuration retrieved)");
        }

        boolean enablePreauthAndPromptConfig =
                getConvAuthManager().getDeviceConfigBoolean(
                        getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);

        // Both setToRequired calls sit in separate ifs, so each is always run and both objects are
        // adjusted before the single write below.
        if (jba.setToRequired(enablePreauthAndPromptConfig,
                _functions.contains(ExtDeviceFunction.COPIER),
                _functions.contains(ExtDeviceFunction.SCANNER),
                _functions.contains(ExtDeviceFunction.FAX))) {
            needToSet = true;
        }

        if (jobLimits.setToRequired(enablePreauthAndPromptConfig,
                _functions.contains(ExtDeviceFunction.COPIER),
                _functions.contains(ExtDeviceFunction.SCANNER),
                _functions.contains(ExtDeviceFunction.FAX),
                getJobLimitsAppServerURL())) {
            needToSet = true;
        }

        if (needToSet) {
            // The outgoing payload carries only the accounting methods and job limits that were
            // adjusted above; its first and last arguments are null.
            AccountingMethodConfigPayload setConfig =
                    new AccountingMethodConfigPayload(null, acctMethod, jobLimits, null);

            logger.debug("Setting the Access Config: " + setConfig);
            // Clear the JBA read-only flags before sending the configuration
            setConfig.clearJBAReadOnly();
            soap.setAccountingMethodConfiguration(setConfig, getAdminUser(), getAdminPassword());
        }
    }

    /**
     * Three phases, each in its own try, wrap any Throwable into a ServiceException with the
     * prefix; a failing phase stops the ones after it. The release and account-select blocks each
     * either register their application or make sure it is not the default and then delete it.
     */
    private void registerUIApplications(String serverNetAddress, int sslPort) {
        long deviceId = getDeviceId();
        String user = getAdminUser();
        String password = getAdminPassword();

        UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(getHostName());
        UIConfigurationSoapOutbound uiconfob = new UIConfigurationSoapOutbound(getHostName());

        // All three phases need the services pathway, so a lookup error or a null result ends
        // configuration here.
        String servicesPathway = null;
        try {
            servicesPathway = uiconfob.getServicesPathway(user, password);
        } catch (Throwable e) {
            throw new ServiceException(CONFIG_ERROR_PREFIX + "(Error getting Services pathway: "
                    + e.getMessage() + ")");
        }
        if (servicesPathway == null) {
            throw new ServiceException(CONFIG_ERROR_PREFIX + "(Services pathway not found)");
        }
        String baseUrl = "https://" + serverNetAddress + ":" + String.valueOf(sslPort);

        /*
         * Register or deregister release application.
         */
        boolean isReleaseStation =
                getDeviceIntegrationAPI().getDeviceFunctions(deviceId).contains(
                                ExtDeviceFunction.RELEASE);

        try {
            if (isReleaseStation) {
                String printReleaseBaseUrl =
                        baseUrl + PRINT_RELEASE_PATH + String.valueOf(deviceId);
                logger.debug("Registering release application for device " + deviceId);
                // The stored checksum is passed in and the returned value kept for the next run.
                _printReleaseChecksum = uiregob.register(
                        _printReleaseChecksum,
                        PRINT_RELEASE_NAME,
                        PRINT_RELEASE_DESC,
                        printReleaseBaseUrl + "/description",
                        baseUrl + PRINT_RELEASE_PATH + "icon",
                        printReleaseBaseUrl,
                        user,
                        password);
            } else {
                // not a release device
                // need to make sure that we aren't using the release application as default app
                String currentApp = uiconfob.getPathwayDefaultApplication(
                        servicesPathway, user, password);
                // The default is moved before deletion so the pathway never points at a removed
                // application.
                if (PRINT_RELEASE_NAME.equals(currentApp)) {
                    // our release application is at present the default app: in this case we want
                    // to change the default app to something else
                    setNonPaperCutDefaultApp(servicesPathway);
                }

                logger.debug("Removing application: " + PRINT_RELEASE_NAME + " on device: "
                        + deviceId);
                uiregob.deleteRegistration(PRINT_RELEASE_NAME, user, password);
            }
        } catch (Throwable e) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(Error configuring release application: " + e.getMessage() + ")");
        }

        /*
         * Register or deregister account selection application.
         */
        boolean registerAccountSelection = getConvAuthManager().getDeviceConfigBoolean(deviceId,
                CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);

        try {
            if (registerAccountSelection) {
                String accountSelectBaseUrl =
                        baseUrl + ACCOUNT_SELECT_PATH + String.valueOf(deviceId);
                logger.debug("Registering account select application for device " + deviceId);
                _accountSelectChecksum = uiregob.register(
                        _accountSelectChecksum,
                        ACCOUNT_SELECT_NAME,
                        ACCOUNT_SELECT_DESC,
                        accountSelectBaseUrl + "/description",
                        baseUrl + ACCOUNT_SELECT_PATH + "icon",
                        accountSelectBaseUrl,
                        user,
                        password);
            } else {
                // need to make sure that we aren't using our account selection
                // application as default app
                String currentApp = uiconfob.getPathwayDefaultApplication(
                        servicesPathway, user, password);
                if (ACCOUNT_SELECT_NAME.equals(currentApp)) {
                    // our account selection app is at present the default app
                    // in this case we want to change the default
                    // app to something else
                    setNonPaperCutDefaultApp(servicesPathway);
                }
                logger.debug("Removing application: " + ACCOUNT_SELECT_NAME
                        + " on device: " + deviceId);
                uiregob.deleteRegistration(ACCOUNT_SELECT_NAME, user, password);
            }
        } catch (Throwable e) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(Error configuring account select application: " + e.getMessage() + ")");
        }

        /*
         * Set default application
         */
        boolean showReleaseOnLogin = isReleaseStation
                && !getDeviceIntegrationAPI().isReleaseAllOnLoginEnabled(deviceId)
                && getConvAuthManager().getDeviceConfigBoolean(deviceId,
                        CONFIG_RELEASE_SHOW_ON_LOGIN);

        // Requires the application to have been registered above as well as the select-on-login
        // flag.
        boolean selectAccountOnLogin = registerAccountSelection
                && getConvAuthManager().getDeviceConfigBoolean(
                                deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN);

        try {

            // First check if we are set as default pathway => if not we change the default pathway
            String defaultPathway = uiconfob.getDefaultPathway(user, password);

            // With neither on-login option active, the default changes only if it is currently one
            // of the two applications registered here.
            if (!showReleaseOnLogin && !selectAccountOnLogin) {
                // not showing release on login or not selecting acct on login
                // -> if we're the default app, change it
                removeCurrentDefaultAppIfOurs(servicesPathway);
            } else {

                // Ensure that the default pathway is set to 'Services'
                // Either release on login or account select on login is enabled
                if (!servicesPathway.equals(defaultPathway)) {
                    logger.debug("Setting default pathway to " + servicesPathway
                            + ", was " + defaultPathway + " on device: " + deviceId);
                    uiconfob.setDefaultPathway(servicesPathway, user, password);
                }

                // release application has higher priority than account selection
                if (showReleaseOnLogin) {
                    logger.debug("Setting Print Release as default application for device "
                            + deviceId);
                    uiconfob.setPathwayDefaultApplication(
                            servicesPathway, PRINT_RELEASE_NAME, user, password);
                } else {
                    // in case show-release-on-login is not active:
                    logger.debug("Setting Account Select as default application for device "
                            + deviceId);
                    uiconfob.setPathwayDefaultApplication(
                            servicesPathway, ACCOUNT_SELECT_NAME, user, password);
                }
            }

        } catch (Throwable e) {
            throw new ServiceException(CONFIG_ERROR_PREFIX
                    + "(Error setting default application: " + e.getMessage() + ")");
        }
    }

    /**
     * Change the default services application if it is currently one of our
     * applications (print release, or account select)
     */
    private void removeCurrentDefaultAppIfOurs(String servicesPathway) throws Exception {
        // Opens its own SOAP client with the admin credentials instead of reusing the caller's.
        UIConfigurationSoapOutbound uiconfob = new UIConfigurationSoapOutbound(getHostName());
        String currentApp = uiconfob.getPathwayDefaultApplication(
                servicesPathway, getAdminUser(), getAdminPassword());
        if (PRINT_RELEASE_NAME.equals(currentApp)
                || ACCOUNT_SELECT_NAME.equals(currentApp)) {
            setNonPaperCutDefaultApp(servicesPathway);
        }
    }

    /**
     * Asks the device for a pathway application whose vendor differs from the one these
     * applications register under, and makes it the default. If none is found, it only logs an
     * error and the default stays as it was.
     */
    private void setNonPaperCutDefaultApp(String servicesPathway) throws Exception {
        UIConfigurationSoapOutbound uiconfob = new UIConfigurationSoapOutbound(getHostName());
        String nonPaperCutDefaultApp = uiconfob.findPathWayApplicationNotFromVendor(
                servicesPathway,
                UIRegistrationSoapOutbound.getVendorName(),
                getAdminUser(),
                getAdminPassword());
        if (nonPaperCutDefaultApp != null) {
            logger.debug("Replacing current default pathway application with "
                    + nonPaperCutDefaultApp
                    + " on device: " + getDeviceId());
            uiconfob.setPathwayDefaultApplication(
                    servicesPathway,
                    nonPaperCutDefaultApp,
                    getAdminUser(),
                    getAdminPassword());
        } else {
            logger.error("Could not find default service application on device: "
                    + getDeviceId());
        }
    }

    /**
     * Errors are logged, not thrown. If the default cannot be moved off these applications,
     * nothing is deleted. Each deletion has its own try, so a failure on one does not stop the
     * other.
     */
    private void unregisterUIApplications() {
        String host = getHostName();

        // Ensure that we are not the default app anywhere...
        UIConfigurationSoapOutbound uiconfob = new UIConfigurationSoapOutbound(host);
        try {
            String servicesPathway = uiconfob.getServicesPathway(getAdminUser(), getAdminPassword());
            removeCurrentDefaultAppIfOurs(servicesPathway);
        } catch (Throwable e) {
            logger.error("Error removing default services application for device: "
                    + getDeviceId() + ": " + e.getMessage());
            // in the case that we were the default app: we can't change the default, so we
            // stop here without removing our apps
            return;
        }

        // Remove both our apps...
        UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(host);

        try {
            logger.debug("Removing " + PRINT_RELEASE_NAME
                    + " application from device " + host);
            uiregob.deleteRegistration(
                    PRINT_RELEASE_NAME, getAdminUser(), getAdminPassword());
        } catch (Throwable e) {
            logger.error("Unable to remove " + PRINT_RELEASE_NAME
                    + " from device " + host + ": " + e.getMessage());
        }

        try {
            logger.debug("Removing " + ACCOUNT_SELECT_NAME
                    + " application for device " + host);
            uiregob.deleteRegistration(
                    ACCOUNT_SELECT_NAME, getAdminUser(), getAdminPassword());
        } catch (Throwable e) {
            logger.error("Unable to remove " + ACCOUNT_SELECT_NAME
                    + " from device " + host + ": " + e.getMessage());
        }
    }

    private String getJobLimitsAppServerURL() {
        // A blank configured address falls back to auto-detection.
        String serverNetAddress = getDeviceIntegrationAPI().getServerConfig(
                "system.network-address", "");
        if (StringUtils.isBlank(serverNetAddress)) {
            serverNetAddress = NetworkUtils.getIpAddress();
            logger.debug("Using auto-detected system network address: " + serverNetAddress);
        } else {
            logger.debug("Using admin configured system network address: " + serverNetAddress);
        }

        String appServerURL =
                "http://" + serverNetAddress + ":"
                        + ServerConfig.getInstance().getServerPort()
                        + JOB_LIMITS_SOAP_PATH + "?"
                        + DEVICE_ID_PARAM + "=" + getDeviceId();
        return appServerURL;
    }

    @Override
    protected boolean supportsZeroStop() {
        // Reports zero-stop support for every device of this type.
        return true;
    }

    @Override
    protected void readAndVerifyConfiguration() {
        // Shared settings are read first, then the defaults below are applied for settings
        // specific to this device.
        readAndVerifyCommonConfiguration();
        /*
         * Initialize default configuration values for specific device settings
         * and apply validation
         */
        ExtDeviceIntegrationAPI api = getDeviceIntegrationAPI();
        long deviceId = getDeviceId();

        // Cached for setAccessConfig, which reads it through the contains checks.
        this._functions = getDeviceIntegrationAPI().getDeviceFunctions(deviceId);

        String v = api.getDeviceConfig(deviceId, CONFIG_ACCOUNT_INITIAL_TAB);
        if (StringUtils.isBlank(v)) {
            // No default configured so set to the initial tab to list
            api.setDeviceConfig(deviceId, CONFIG_ACCOUNT_INITIAL_TAB, "list");
        }

        v = api.getDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN);
        // e.g. blank, "yes" or "x" become "Y", while "n" or "N" stay as stored.
        if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
            // Anything other than N is set to Y
            api.setDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN, "Y");
        }

        v = api.getDeviceConfig(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN);
        if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
            // Anything other than N is set to Y
            api.setDeviceConfig(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN, "Y");
        }

        v = api.getDeviceConfig(deviceId, CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);
        if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
            // Anything other than N is set to Y
            api.setDeviceConfig(deviceId, CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS, "Y");
        }

        // A blank set community name defaults to "private".
        v = api.getDeviceConfig(deviceId, "ext-device.xerox.snmpv2.set-community-name");
        if (StringUtils.isBlank(v)) {
            api.setDeviceConfig(deviceId, "ext-device.xerox.snmpv2.set-community-name", "private");
        }
    }
}

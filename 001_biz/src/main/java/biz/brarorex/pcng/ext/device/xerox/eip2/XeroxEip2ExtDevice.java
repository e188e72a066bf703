package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This is the external device module for Extensible Interface Platform for Xerox devices.
 */
@Component
@Scope("prototype")
public class XeroxEip2ExtDevice extends XeroxConvAuthExtDevice {
	private static final Logger logger = LoggerFactory.getLogger(XeroxEip2ExtDevice.class);

	public static final String DEVICE_ID_PARAM = "deviceId";
	public static final String JOB_LIMITS_SOAP_PATH = "/device/xerox/eip2/job-limits/soap/";

	// SNMP OID Strings
	private static final String OID_JOB_LIMITS_SERVICE_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.21";
	private static final String OID_ACCESS_CONFIG_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.4";
	private static final String OID_REGISTRATION_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.1";
	private static final String OID_EIP_BROWSER_ENABLE = "1.3.6.1.4.1.253.8.74.6.2.1.7.27.101.143.4";
	private static final String OID_LOCAL_LOGON_ENABLE_GET = "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.5";
	private static final String OID_UI_CONFIG = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.10";
	private static final String OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET = "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.6";

	// OID components
	private static final String OID_COMPONENT_WEB_SERVICES = "31"; // Web Services
	/**
	 * Component ids are appended as the last OID arc of each service-management binding.
	 */
	private static final String OID_COMPONENT_CONVENIENCE_AUTH = "6"; // Convenience authentication

	// SnmpPdu values for EIP2
	private static final String OID_SERVICE_MANAGEMENT_OPERATION = "1.3.6.1.4.1.253.8.74.7.2.1.1";
	private static final String OID_SERVICE_MANAGEMENT_DATA = "1.3.6.1.4.1.253.8.74.7.2.1.2";
	private static final String OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD = "1.3.6.1.4.1.253.8.74.7.2.1.8";

	private static final int SERVICE_MANAGEMENT_OPCODE = 2225;
	private static final String SERVICE_MANAGEMENT_LOCAL_LOGON = "SA=LocalLogon:VL=true:";
	private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER = "SA=GetAccountingCodesFromServer:VL=true:";

	/**
	 * An MBX entry is "OI=" + setting OID + ":OV=1:". For example, the registration entry is
	 * "OI=1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.1:OV=1:".
	 */
	private static final String ENABLE = ":OV=1:";
	private static final String OID = "OI=";

	// Use the above to build MBXs for turning on the various services
	// (i.e. SNMP operative mailboxes/data)
	private static final String SERVICE_MANAGEMENT_JOB_LIMITS_ON = OID + OID_JOB_LIMITS_SERVICE_ENABLE + ENABLE;
	private static final String SERVICE_MANAGEMENT_ACCESS_CONFIG = OID + OID_ACCESS_CONFIG_ENABLE + ENABLE;
	private static final String SERVICE_MANAGEMENT_REGISTRATION = OID + OID_REGISTRATION_ENABLE + ENABLE;
	private static final String SERVICE_MANAGEMENT_EIP_BROWSER = OID + OID_EIP_BROWSER_ENABLE + ENABLE;
	private static final String SERVICE_MANAGEMENT_UI_CONFIG = OID + OID_UI_CONFIG + ENABLE;

	// required for older versions of the Xerox devices (pre eip1.5)
	private static final String SERVICE_MANAGEMENT_LOCAL_LOGON_OLD = OID + OID_LOCAL_LOGON_ENABLE_GET + ENABLE;
	private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD = OID
			+ OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET + ENABLE;

	// various settings
	public static final String CONFIG_LOCALE_OVERRIDE = "ext-device.xerox.locale-override";
	public static final String CONFIG_ACCOUNT_TRUNCATE_LENGTH = "ext-device.xerox.shared-account-truncate-length";
	public static final String CONFIG_ACCOUNT_INITIAL_TAB = "ext-device.xerox.initial-account-tab";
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
	public static final String CONFIG_LOCK_DEVICE = "ext-device.xerox.lock-device";

	private static final String INSTALL_EIP1_MSG = "If your device does not support EIP 1.5+, please try using an \"Xerox (Secure Access EIP 1.0+)\" device in PaperCut";

	/**
	 * This name is the key for register, delete and default-app matching on the device. Changing
	 * it would leave existing registrations unmatched.
	 */
	private static final String PRINT_RELEASE_NAME = "PaperCut Print Release"; // never change!!!
	private static final String PRINT_RELEASE_DESC = "PaperCut Print Release"; // can be changed
	private static final String PRINT_RELEASE_PATH = "/device/xerox/eip2/ui/release/";

	private static final String ACCOUNT_SELECT_NAME = "PaperCut Account Selection"; // never change!!!
	private static final String ACCOUNT_SELECT_DESC = "PaperCut Account Selection"; // can be changed
	private static final String ACCOUNT_SELECT_PATH = "/device/xerox/eip2/ui/account/";

	private static final String CONFIG_ERROR_PREFIX = "Failed to configure Xerox EIP 1.5+ ";
	private static final String SERVICES_NAME = "Services";

	/**
	 * Only this value triggers an enable. A read that failed leaves its variable at 0 ("unknown")
	 * or at SNMP_VALUE_OLD_STYLE, so an unreadable setting is never forced on with the new syntax.
	 */
	private static final int SNMP_VALUE_DISABLED = 2; // (0=unknown, 1=enabled, 2=disabled)
	/**
	 * Sentinel outside the device's 0..2 range, so it cannot be confused with a real reading.
	 */
	private static final int SNMP_VALUE_OLD_STYLE = -1; // value could not be read, use the pre-EIP 1.5 syntax

	private volatile Set<ExtDeviceFunction> _functions;
	private volatile int _printReleaseChecksum;
	private volatile int _accountSelectChecksum;

	public XeroxEip2ExtDevice() {
		// enableSetting builds a ScopedPDU only under SNMPv3; this constructor starts the device
		// at version 1.
		_snmpVersion = 1;
	}

	@Override
	protected void initializeDevice() {
		getXeroxConvAuthManager().addAccountCacheForDevice(getDeviceId());
	}

	@Override
	public void requestStop(boolean isBeingDeleted) {
		// A stop without deletion keeps the account cache and the device's UI registrations.
		if (isBeingDeleted) {
			getXeroxConvAuthManager().removeAccountCacheForDevice(getDeviceId());

			// attempt to unregister our UI applications from the device
			unregisterUIApplications();
		}
	}

	@Override
	protected void configureConvAuthWithSNMP(String serverNetAddress, int sslPort) throws IOException, ServiceException {
		super.configureConvAuthWithSNMP(serverNetAddress, sslPort);

		// check to see if we want job limits
		boolean enablingJobLimits = getConvAuthManager()
				.getDeviceConfigBoolean(getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS)
				&& getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_PREAUTH_ENABLE);

		// secondly, if we do, query the job limits SNMP value to see if we can check it...
		int jobLimitsEnabled = 0;
		// A failed query clears enablingJobLimits before support is registered below, so an
		// unqueryable device is recorded as having no job limits.
		if (enablingJobLimits) {
			try {
			jobLimitsEnabled = getSNMPOIDInteger(OID_JOB_LIMITS_SERVICE_ENABLE);
	
			} catch (ServiceException e) {
				logger.debug("Could not query Job Limits for Zero Stop. Assuming not supported");
				enablingJobLimits = false;
			}
		}
		else {
			logger.debug("Not modifying job limits setting");
		}

		// register job limits support appropriately
		getConvAuthManager().registerJobLimitsSupport(getDeviceId(), enablingJobLimits);

		// A failed read leaves 0, which never matches SNMP_VALUE_DISABLED, so access config is
		// then not enabled.
		int accessConfigEnabled = 0;
		try {
			accessConfigEnabled = getSNMPOIDInteger(OID_ACCESS_CONFIG_ENABLE);

		} catch (Exception e) {
			logger.debug("Unable to get Access Configuration SNMP data: {}", e.getMessage());
		}

		int localLogonEnabled = 0;
		try {
			localLogonEnabled = getSNMPOIDInteger(OID_LOCAL_LOGON_ENABLE_GET);

		} catch (Exception e) {
			// Failed to get the value for Local Logon. This presumably is a pre-eip1.5 device so use old-style syntax
			logger.debug("Unable to get logon-enable SNMP data: {}. Will use old style syntax.", e.getMessage());
			localLogonEnabled = SNMP_VALUE_OLD_STYLE;
		}

		int accountingCodesFromServerEnabled = 0;
		try {
			accountingCodesFromServerEnabled = getSNMPOIDInteger(OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET);

		} catch (Exception e) {
			logger.debug("Unable to get accounting-codes-from-server SNMP data: {}. Will use old style syntax.", e.getMessage());
			accountingCodesFromServerEnabled = SNMP_VALUE_OLD_STYLE;
		}

		// These three reads are not wrapped, so a failure or null value here aborts the whole
		// method before any setting is enabled. The earlier reads fall back instead.
		int registrationEnabled = getSNMPOIDInteger(OID_REGISTRATION_ENABLE);
		int eipBrowserEnabled = getSNMPOIDInteger(OID_EIP_BROWSER_ENABLE);
		int uiConfigEnabled = getSNMPOIDInteger(OID_UI_CONFIG);

		List <String> errorList = new ArrayList<String>();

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

		// If this enable fails, job limits support is registered again as false, overriding the
		// earlier registration made with enablingJobLimits still true.
		if (enablingJobLimits && jobLimitsEnabled == SNMP_VALUE_DISABLED) {
			if (!enableSetting(SERVICE_MANAGEMENT_JOB_LIMITS_ON, OID_COMPONENT_WEB_SERVICES)) {
				// the device does not support job limits
				getConvAuthManager().registerJobLimitsSupport(getDeviceId(), false);
				errorList.add("Job Limits On");
			}
		}
		if (accessConfigEnabled == SNMP_VALUE_DISABLED) {
			if (!enableSetting(SERVICE_MANAGEMENT_ACCESS_CONFIG, OID_COMPONENT_WEB_SERVICES)) {
				errorList.add("Access Config (Authentication and Accounting Config)");
			}
		}

		// enable the local logon
		if (localLogonEnabled == SNMP_VALUE_DISABLED) {
			if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON, OID_COMPONENT_WEB_SERVICES)) {
				errorList.add("Local Logon");
			}
		} else if(localLogonEnabled == SNMP_VALUE_OLD_STYLE) {

			// Pre-EIP1.5 Xerox Devices use the below syntax. It will only apply for
			// devices which were not able to give a result for the SNMP get for OID_LOCAL_LOGON_ENABLE_GET
			logger.debug("Using old style sytnax for setting local logon");
			// Old-syntax entries go to the convenience-auth component ("6"), not web services
			// ("31"). Their failures are only logged and never reach errorList, so they cannot
			// fail configuration.
			if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON_OLD, OID_COMPONENT_CONVENIENCE_AUTH)) {
				logger.debug("Failed to set Local Logon using old style of syntax");
			}
		}

		// enable the allow account from the network setting
		if (accountingCodesFromServerEnabled == SNMP_VALUE_DISABLED) {
			if (!enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER, OID_COMPONENT_WEB_SERVICES)) {
				errorList.add("Accounting codes from server");
			}
		} else if(accountingCodesFromServerEnabled == SNMP_VALUE_OLD_STYLE) {
			logger.debug("Using old style sytnax for setting accounting codes from server");
			if (!enableSetting(SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD, OID_COMPONENT_CONVENIENCE_AUTH)) {
				logger.debug("Failed to set Accounting codes from server using old style of syntax");
			}
		}

		// if some stuff just didn't work as it was not yet enabled on the device
		if (!errorList.isEmpty()) {

			// make this pretty
			String errorMsg = StringUtils.join(errorList, ", ");

			String msg = CONFIG_ERROR_PREFIX + "(The following settings failed to be enabled: "+ errorMsg + ")";

			// Thrown only after every enable has been attempted, so one failed setting does not
			// stop the others. The message lists all failures, for example "(The following
			// settings failed to be enabled: UI Configuration, Local Logon)".
			throw new ExtDeviceException(msg);
		}
	}

	@Override
	protected void preprocessJobs(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {
		logger.debug("Updating xerox job logs with account information on device: {}", deviceId);
		getConvAuthManager().updateXeroxJobLogWithAccountInfo(deviceId, jobs);
	}

	/**
	 * Uses a ScopedPDU for SNMPv3 and a plain PDU otherwise. Returns true only when the device's
	 * response reports noError.
	 */
	private boolean enableSetting(String dataValue, String componentId) throws IOException {
		PDU updatePDU;
		if (isSNMPVersion3()) {
			updatePDU = new ScopedPDU();
		} else {
			updatePDU = new PDU();
		}

		updateServiceManagementPDU(updatePDU, componentId, dataValue);

		logger.debug("Updating EIP 1.5+ device config using SNMP: {}", updatePDU);

		ResponseEvent re = snmpSet(updatePDU);
		checkSNMPResponse(re);

		PDU resp = re.getResponse();
		return resp.getErrorStatus() == PDU.noError;
	}

	private void updateServiceManagementPDU(PDU pdu, String componentId, String dataString) {

		logger.debug("Update ServiceManagement for: {}", dataString);
		// Opcode, data and admin password go together in one PDU, and each OID is suffixed with
		// the component id. For example, component "31" targets "1.3.6.1.4.1.253.8.74.7.2.1.1.31"
		// for the opcode.
		pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_OPERATION+"."+componentId), new Integer32(SERVICE_MANAGEMENT_OPCODE)));
		pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_DATA+"."+componentId), new OctetString(dataString)));
		pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD+"."+componentId), new OctetString(getAdminPassword())));
	}

	private int getSNMPOIDInteger(String oidStr) throws IOException, ServiceException {
		Variable value = getSNMPOIDValue(oidStr);
		if (value == null) {
			throw new ServiceException("SNMP oid " + oidStr + " failed to be retrieved");
		}

		return value.toInt();
	}

	@Override
	protected void configureConvAuthExtra(String serverNetAddress, int stdPort, int sslPort) throws Exception {
		super.configureConvAuthExtra(serverNetAddress, stdPort, sslPort);

		// Access config failures are swallowed, so UI application registration below still runs.
		try {
			// configure the accounting methods and job limits on the device
			setAccessConfig();
		} catch (Exception e) {
			// this is not fatal so we keep this as a debug message
			logger.debug("Unable to set the access config (perhaps EIP1.5): {}", e.getMessage());
		}

		// handle the installing of PaperCut applications
		registerUIApplications(serverNetAddress, stdPort, sslPort);
	}

	/**
	 * Relies on _functions having been set by readAndVerifyConfiguration; it is dereferenced with
	 * no null check. The configuration is written back only when a setToRequired call returned
	 * true.
	 */
	private void setAccessConfig() throws Exception {
		// now configure the solution service part
		boolean needToSet = false;
		AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());

		AccountingMethodConfigPayload config = soap.getAccountingMethodConfiguration();

		AccountingMethodConfigPayload.AccountingMethodsConfig acctMethod = config.getAcctMethods();
		if (acctMethod == null) {
			throw new ServiceException(CONFIG_ERROR_PREFIX + "(Accounting methods empty when configuration retrieved)");
		}

		AccountingMethodConfigPayload.JobLimitsSettingsConfig jobLimits = config.getJobLimits();
		if (jobLimits == null) {
			throw new ServiceException(CONFIG_ERROR_PREFIX + "(Job Limits empty when configuration retrieved)");
		}

		AccountingMethodConfigPayload.JBAAccountingMethodConfig jba = acctMethod.getJba();
		if (jba == null) {
			throw new ServiceException(CONFIG_ERROR_PREFIX + "(JBA empty when configuration retrieved)");
		}

		boolean enablePreauthAndPromptConfig = getConvAuthManager().getDeviceConfigBoolean(getDeviceId(),
				CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);

		// does this jba config need updating
		if (jba.setToRequired(enablePreauthAndPromptConfig, _functions.contains(ExtDeviceFunction.COPIER),
				_functions.contains(ExtDeviceFunction.SCANNER), _functions.contains(ExtDeviceFunction.FAX))) {
			needToSet = true;
		}

		boolean enablePreAuth = getConvAuthManager().getDeviceConfigBoolean(getDeviceId(),
				CONFIG_PREAUTH_ENABLE);

		// does this jobLimits config need updating
		if (jobLimits.setToRequired(enablePreauthAndPromptConfig, _functions.contains(ExtDeviceFunction.COPIER) && enablePreAuth,
				_functions.contains(ExtDeviceFunction.SCANNER) && enablePreAuth,
				_functions.contains(ExtDeviceFunction.FAX) && enablePreAuth, getJobLimitsAppServerURL())) {
			needToSet = true;
		}

		if (needToSet) {
			// only need these two elements for settings
			AccountingMethodConfigPayload setConfig = new AccountingMethodConfigPayload(null, acctMethod, jobLimits, null);

			logger.debug("Setting the Access Config: {}", setConfig);

			// clear any read only fields in the JBA config before setting it
			setConfig.clearJBAReadOnly();

			soap.setAccountingMethodConfiguration(setConfig, getAdminUser(), getAdminPassword());
		}
	}

	private void openServicesPathway() {
		// only open the pathway if we are allowed to lock the device
		if (!allowedToLockDevice()) {
			logger.debug("Not configured to open services pathway");
			return;
		}

		logger.debug("Opening services pathway");
		AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());

		try {
			AccessConfigPayload config = soap.getAccessConfiguration();
			config.getPathways().openNamedPath(SERVICES_NAME, true);
			soap.setAccessConfiguration(config, getAdminUser(), getAdminPassword());
			logger.debug("Successfully opened services pathway");
		} catch (Exception e) {
			logger.debug("Unable to open {} pathway: {}", SERVICES_NAME, e.getMessage());
		}
	}

	private void lockServicesPathway() {
		if (!allowedToLockDevice()) {
			logger.debug("Not configured to lock services pathway");
			return;
		}

		logger.debug("Locking services pathway");
		AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());

		try {
			AccessConfigPayload config = soap.getAccessConfiguration();
			config.getPathways().openNamedPath(SERVICES_NAME, false);
			soap.setAccessConfiguration(config, getAdminUser(), getAdminPassword());
			logger.debug("Successfully locked services pathway");
		} catch (Exception e) {
			logger.debug("Unable to lock {} pathway: {}", SERVICES_NAME, e.getMessage());
		}
	}

	/**
	 * The same truncated name is passed to the UI config client and used to find non-vendor apps,
	 * so both must see identical text.
	 */
	private static String getVendorName() {
		// must be 30 chars or less.
		return StringUtils.left(ApplicationInfo.getInstance().getCopyrightOwner(), 30);
	}

	/**
	 * The pathway is opened only for the duration of the set call. The lock step runs whether or
	 * not the set succeeds. Open and lock each swallow their own errors and do nothing unless
	 * device locking is allowed.
	 */
	private void setPathwayDefaultApplication(UIConfigurationSoapOutbound uiConf, String servicesPathway, String appName) throws Exception {
		openServicesPathway();
		try {
			uiConf.setPathwayDefaultApplication(servicesPathway, appName);
		} finally {
			lockServicesPathway();
		}
	}

	/**
	 * Only "Y" (any case) permits locking. readAndVerifyConfiguration turns anything but "N" into
	 * "Y", so locking is on by default.
	 */
	private boolean allowedToLockDevice() {
		String allowLocking = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_LOCK_DEVICE);
		return "Y".equalsIgnoreCase(allowLocking);
	}

	/**
	 * UI registration support is marked true only when every step succeeds. Early returns leave
	 * the flag as it was. An authentication failure sets it false and throws.
	 */
	private void registerUIApplications(String serverNetAddress, int stdPort, int sslPort) throws ServiceException {
		long deviceId = getDeviceId();
		String user = getAdminUser();
		String password = getAdminPassword();

		UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(getHostName());
		UIConfigurationSoapOutbound uiconfob = createUIConfig();

		String servicesPathway = null;

		// Get the services path to use for the UI applications
		try {
			servicesPathway = uiconfob.getServicesPathway();
		} catch (Exception e) {
			logger.debug("Unable to get {} pathway: {}", SERVICES_NAME, e.getMessage());

			// Detection relies on the device's error text; any other pathway error just abandons
			// registration quietly.
			if (StringUtils.containsIgnoreCase(e.getMessage(), "Unable to authenticate user")) {
				logger.error("Looks like the authentication settings are incorrect. Using settings of: User: {}", user);

				// disallow UI registration support to allow the user to rectify this issue.
				getXeroxConvAuthManager().registerUIRegisterSupport(deviceId, false);

				throw new ServiceException(CONFIG_ERROR_PREFIX + "(Authenticataion failure: probably incorrect username or password)");
			}

			// None of the remaining steps for UI registration need to be attempted where the getServicesPathway operation fails
			return;
		}

		// just to be sure it's not null and blow up if it is
		if (servicesPathway == null) {
			logger.debug("{} pathway not found", SERVICES_NAME);

			return;
		}

		String baseUrlSsl = "https://" + serverNetAddress + ":" + String.valueOf(sslPort);
		String baseUrlStd = "http://" + serverNetAddress + ":" + String.valueOf(stdPort);

		String appBaseUrl;
		String configUseSSL = getDeviceAPI().getDeviceConfig(deviceId, CONFIG_USE_SSL_FOR_APPS);
		// "N" or "DEFAULT" selects plain HTTP; any other value, including "Y", uses HTTPS. Since
		// blank is stored as "DEFAULT", apps default to HTTP.
		if ("N".equalsIgnoreCase(configUseSSL) || "DEFAULT".equalsIgnoreCase(configUseSSL)) {
			appBaseUrl = baseUrlStd;
		} else {
			appBaseUrl = baseUrlSsl;
		}

		boolean isReleaseStation = getDeviceAPI().getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE);

		try {
			// we either remove or add the print and account selection applications
			// if we are a web-print release station, add and configure the print release application
			if (isReleaseStation) {
				// For device 42 the app URL is <base>/device/xerox/eip2/ui/release/42 and its
				// description is <base>/device/xerox/eip2/ui/release/42/description. The icon URL
				// is shared by all devices.
				String devicePath = PRINT_RELEASE_PATH + String.valueOf(deviceId);
				String printReleaseBaseUrl = appBaseUrl + devicePath;
				String descUrl = appBaseUrl + devicePath + "/description";
				String iconUrl = appBaseUrl + PRINT_RELEASE_PATH + "icon";

				logger.debug("Registering release application for device {}", deviceId);

				registerApplication(user, password, uiregob, uiconfob, printReleaseBaseUrl, PRINT_RELEASE_NAME, PRINT_RELEASE_DESC, descUrl, iconUrl, servicesPathway);
			} else {
				deleteApp(PRINT_RELEASE_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
			}
		} catch (Throwable e) {

			logger.debug("Error configuring release application: {}", e.getMessage());

			// "Registration exists" counts as success and processing continues. Any other error
			// stops before the account app, the default app and the support flag are handled.
			if (!StringUtils.containsIgnoreCase(e.getMessage(), "Registration exists")) {
				// we have some uncaught exception so don't continue - but don't throw exception as it's not fatal.
				logger.debug("Aborting UI registration due to exception: {}", e.getMessage());
				return;
			}
		}

		// if the acct select app is enabled
		boolean acctSelectionAppEnabled = getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);
		if (acctSelectionAppEnabled) {
			try {
				String devicePath = ACCOUNT_SELECT_PATH + String.valueOf(deviceId);
				String accountSelectBaseUrl = appBaseUrl + devicePath;
				String descUrl = appBaseUrl + devicePath + "/description";
				String iconUrl = appBaseUrl + ACCOUNT_SELECT_PATH + "icon";

				logger.debug("Registering account select application for device {}", deviceId);

				registerApplication(user, password, uiregob, uiconfob, accountSelectBaseUrl, ACCOUNT_SELECT_NAME, ACCOUNT_SELECT_DESC, descUrl, iconUrl, servicesPathway);

			} catch (Throwable e) {
				// Same rule as the release app: an existing registration is accepted, and any
				// other error abandons the remaining steps.
				if (!StringUtils.containsIgnoreCase(e.getMessage(), "Registration exists")) {
					logger.debug("Error configuring account select application: {}", e.getMessage());
					return;
				}

			}
		} else {
			// Removal failure is tolerated and does not block default-app handling.
			try {
				deleteApp(ACCOUNT_SELECT_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
			} catch (Throwable e) {
				// failing to remove the account selection app is not fatal, so ignore it
				logger.debug("Failed to deleted account selection app - ignore: {}", e.getMessage());
			}
		}

		// work out if we need to set the print release or account selection as the default appplication

		// This application should be set if we are a web-print release station and are not already using the inbuilt print release
		boolean showReleaseOnLogin = isReleaseStation
				&& !getDeviceAPI().isReleaseAllOnLoginEnabled(deviceId, null) // Don't enable the application if release-all-on-login is enabled
				&& getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN);

		// only select the account on login if the account selection app is enabled
		boolean selectAccountOnLogin = getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN) && acctSelectionAppEnabled;

		// if we are setting any of these defaults, clear the DADH (document import) default application first
		if (showReleaseOnLogin || selectAccountOnLogin) {
			// A non-blank DADH default is cleared only when one of our apps is about to become the
			// pathway default. Failures here are ignored.
			logger.debug("Verifying that DADH is cleared for device {}", deviceId);
			try {
				String defaultDADHApp = uiconfob.getDADHDefaultApplication();
				if (!StringUtils.isBlank(defaultDADHApp)) {

					logger.debug("Clearing default DADH app from: {}", defaultDADHApp);
					uiconfob.setDADHDefaultApplication(null);
				}
			} catch (Throwable e) {
				// it's no big deal if we can't set DADH default application
				logger.debug("Can't set DADH default application but it's not critical: {}", e.getMessage());
			}

		}

		try {
			// now set as appropriate
			String defaultPathway = uiconfob.getDefaultPathway();

			// With neither option on, our app is removed as the pathway default, but a third-party
			// default is left alone.
			if (!showReleaseOnLogin && !selectAccountOnLogin) {
				// we need to remove the default application from the current service pathway if it is ours
				removeCurrentDefaultAppIfOurs(servicesPathway);
			} else {
				// set the default pathway if it is not already set to what we want
				if (!servicesPathway.equals(defaultPathway)) {

					logger.debug("Setting default pathway to {} was {} on device: {}", servicesPathway, defaultPathway, deviceId);
					uiconfob.setDefaultPathway(servicesPathway);

				}

				// When both options are on, Print Release wins; Account Select is used only when
				// release-on-login is off.
				if (showReleaseOnLogin) {
					logger.debug("Setting Print Release as default application for device {}", deviceId);
					setPathwayDefaultApplication(uiconfob, servicesPathway, PRINT_RELEASE_NAME);
					logger.debug("Successfully set Print Release as default application for device {}", deviceId);

				} else {
					logger.debug("Setting Account Select as default application for device {}", deviceId);
					setPathwayDefaultApplication(uiconfob, servicesPathway, ACCOUNT_SELECT_NAME);
					logger.debug("Successfully set Account Select as default application for device {}", deviceId);
				}
			}

		} catch (Throwable e) {
			logger.debug("Error setting default application: {}", e.getMessage());
			return;
		}

		// We've made it thru everything, so enable the UI registration support
		getXeroxConvAuthManager().registerUIRegisterSupport(deviceId, true);
	}

	/**
	 * The default is moved off the app before its registration is deleted, so the pathway is not
	 * left pointing at a removed application.
	 */
	private void deleteApp(String appName, long deviceId, String user, String password, UIRegistrationSoapOutbound uiregob, UIConfigurationSoapOutbound uiconfob,
			String servicesPathway) throws Exception {
		String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);

		// If the current default app is the app to remove, then replace it with a non-PaperCut default
		if (appName.equals(currentApp)) {
			setNonPaperCutDefaultApp(servicesPathway);
		}

		logger.debug("Removing application: {} on device: ", appName, deviceId);
		uiregob.deleteRegistration(appName, user, password);
	}

	private void registerApplication(String user, String password, UIRegistrationSoapOutbound uiregob, UIConfigurationSoapOutbound uiconfob, String appURL, String appName, String appDesc,
			String descURL, String iconURL, String servicesPathway) throws Exception {

		try {
			// One retry only: if the register call fails and this app is currently the pathway
			// default, the default is moved to a non-vendor app and the register is repeated once.
			// A second failure propagates. A failure while the app is not the default is rethrown
			// unchanged.
			setChecksum(appName, uiregob.register(getChecksum(appName), appName, appDesc, descURL, iconURL, appURL, user, password));
		} catch (Exception e) {

			String currentDefApp = uiconfob.getPathwayDefaultApplication(servicesPathway);

			if (!appName.equals(currentDefApp)) {
				// The current default pathway app is not us so we really do have a problem with the update call
				throw e;
			}

			// we need to set a non-papercut app as the default pathway app and then try again
			logger.debug("Unable to update or put the application {}  which is set as the default app" + " so try again without it set as the default app.", appName);

			setNonPaperCutDefaultApp(servicesPathway);
			setChecksum(appName, uiregob.register(getChecksum(appName), appName, appDesc, descURL, iconURL, appURL, user, password));
		}
	}

	private int getChecksum(String appName) {
		return ACCOUNT_SELECT_NAME.equals(appName) ? _accountSelectChecksum : _printReleaseChecksum;
	}

	private void setChecksum(String appName, int checksum) {
		if (ACCOUNT_SELECT_NAME.equals(appName)) {
			_accountSelectChecksum = checksum;
		} else {
			_printReleaseChecksum = checksum;
		}
	}

	private void removeCurrentDefaultAppIfOurs(String servicesPathway) throws Exception {
		UIConfigurationSoapOutbound uiconfob = createUIConfig();
		String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);

		// If the current default app is PaperCut's, replace it with a non-PaperCut application
		if (PRINT_RELEASE_NAME.equals(currentApp) || ACCOUNT_SELECT_NAME.equals(currentApp)) {
			setNonPaperCutDefaultApp(servicesPathway);
		}
	}

	private UIConfigurationSoapOutbound createUIConfig() {
		boolean useOldUIConfig = "Y".equalsIgnoreCase(getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_OLD_UI_CONFIG_API));
		if (useOldUIConfig) {
			return new UIConfigurationSoapOutbound(getHostName(), getAdminUser(), getAdminPassword(), getVendorName());
		} else {
			return new UIConfigurationSoapOutboundCompat(getHostName(), getAdminUser(), getAdminPassword(), getVendorName());
		}
	}
	
	/**
	 * If the pathway has no app from another vendor, an error is logged and the current default is
	 * left unchanged.
	 */
	private void setNonPaperCutDefaultApp(String servicesPathway) throws Exception {
		UIConfigurationSoapOutbound uiconfob = createUIConfig();

		// set the default application to a non-printrelease application
		String nonPaperCutDefaultApp = uiconfob.findPathWayApplicationNotFromVendor(servicesPathway, getVendorName());

		if (nonPaperCutDefaultApp != null) {
			logger.debug("Replacing current default pathway application with {} on device: {}", nonPaperCutDefaultApp, getDeviceId());
			setPathwayDefaultApplication(uiconfob, servicesPathway, nonPaperCutDefaultApp);
			logger.debug("Successfully replaced current default pathway application with {} on device: {}", nonPaperCutDefaultApp, getDeviceId());

		} else {// This should not happen for a properly setup device
			logger.error("Could not find default service application on device: {}", getDeviceId());
		}
	}

	/**
	 * If the default cannot be moved off our apps, both registrations are left in place. Otherwise
	 * each deletion is attempted independently of the other.
	 */
	private void unregisterUIApplications() {
		String host = getHostName();
		UIConfigurationSoapOutbound uiconfob = createUIConfig();

		try {
			// set it to whatever to prevent breaking the machine
			final String servicesPathway = uiconfob.getServicesPathway();
			removeCurrentDefaultAppIfOurs(servicesPathway);
		} catch (Throwable e) {
			logger.error("Error removing default services application for device: {}: {}", getDeviceId(), e.getMessage());
			return;
		}

		UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(host);

		try {
			logger.debug("Removing {} application from device: {}", PRINT_RELEASE_NAME, host);
			uiregob.deleteRegistration(PRINT_RELEASE_NAME, getAdminUser(), getAdminPassword());
		} catch (Throwable e) {
			logger.error("Unable to remove {} from device: {}: {}", PRINT_RELEASE_NAME, host, e.getMessage());
		}

		try {
			logger.debug("Removing {} application from device: {}", ACCOUNT_SELECT_NAME, host);
			uiregob.deleteRegistration(ACCOUNT_SELECT_NAME, getAdminUser(), getAdminPassword());
		} catch (Throwable e) {
			logger.error("Unable to remove {} from device: {}: {}", ACCOUNT_SELECT_NAME, host, e.getMessage());
		}
	}

	private String getJobLimitsAppServerURL() {
		String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
		String appServerURL = "https://" + serverNetAddress + ":" + ServerConfig.getInstance().getServerSslPort() + JOB_LIMITS_SOAP_PATH + "?" + DEVICE_ID_PARAM + "=" + getDeviceId();
		return appServerURL;
	}

	/**
	 * Normalises stored settings. Yes-by-default options become "Y" unless set to "N" (any case),
	 * and no-by-default options become "N" unless set to "Y". For example, "yes" is rewritten as
	 * "Y". Also loads _functions, which setAccessConfig requires.
	 */
	@Override
	public void readAndVerifyConfiguration() {
		readAndVerifyCommonConfiguration();

		ExtDeviceAPI api = getDeviceAPI();
		long deviceId = getDeviceId();

		_functions = getDeviceAPI().getDeviceFunctions(deviceId);

		String v = api.getDeviceConfig(deviceId, CONFIG_ACCOUNT_INITIAL_TAB);
		if (StringUtils.isBlank(v)) {
			api.setDeviceConfig(deviceId, CONFIG_ACCOUNT_INITIAL_TAB, "list");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN);
		// A non-blank value other than "N" is overwritten with "Y". An existing "n" is kept as it
		// is.
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN, "Y");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_COST);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_RELEASE_SHOW_COST, "Y");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN, "Y");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED, "Y");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS, "Y");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_PREAUTH_ENABLE);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_PREAUTH_ENABLE, "Y");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_REQUIRE_ACCOUNT_SELECTION);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("Y")) {
			api.setDeviceConfig(deviceId, CONFIG_REQUIRE_ACCOUNT_SELECTION, "N");
		}

		// if the set community is blank set it to private
		v = api.getDeviceConfig(deviceId, "ext-device.xerox.snmpv2.set-community-name");
		if (StringUtils.isBlank(v)) {
			api.setDeviceConfig(deviceId, "ext-device.xerox.snmpv2.set-community-name", "private");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_RELEASE_APP_LABEL);
		if (StringUtils.isBlank(v)) {
			api.setDeviceConfig(deviceId, CONFIG_RELEASE_APP_LABEL, "DEFAULT");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_ACCOUNT_CACHE_TIMEOUT);
		if (StringUtils.isBlank(v)) {
			api.setDeviceConfig(deviceId, CONFIG_ACCOUNT_CACHE_TIMEOUT, "DEFAULT");
		}

		// default to N unless explicitly set to Y
		v = api.getDeviceConfig(deviceId, CONFIG_USE_OLD_UI_CONFIG_API);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("Y")) {
			api.setDeviceConfig(deviceId, CONFIG_USE_OLD_UI_CONFIG_API, "N");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_SUPPORTS_UI_REGISTRATION);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("Y")) {
			// v is reassigned so the support flag below uses the stored, normalised value rather
			// than the raw one.
			v = "N";
			api.setDeviceConfig(deviceId, CONFIG_SUPPORTS_UI_REGISTRATION, v);
		}
		getXeroxConvAuthManager().registerUIRegisterSupport(deviceId, v.equalsIgnoreCase("Y"));

		v = api.getDeviceConfig(deviceId, CONFIG_USE_SSL_FOR_APPS);
		if (StringUtils.isBlank(v)) {
			api.setDeviceConfig(deviceId, CONFIG_USE_SSL_FOR_APPS, "DEFAULT");
		}

		v = api.getDeviceConfig(deviceId, CONFIG_LOCK_DEVICE);
		if (StringUtils.isBlank(v) || !v.equalsIgnoreCase("N")) {
			api.setDeviceConfig(deviceId, CONFIG_LOCK_DEVICE, "Y");
		}
	}
}

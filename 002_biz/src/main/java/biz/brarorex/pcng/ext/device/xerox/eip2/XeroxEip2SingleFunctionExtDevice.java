/*
 * Turns on the device services an EIP 1.5+ single-function integration needs, pushes accounting
 * and job-limit settings, and registers the web apps shown on the device panel. It first writes
 * SNMP service-management requests and then makes SOAP calls, and it removes those apps again when
 * the device is deleted. readAndVerifyConfiguration must run first: it fills missing config
 * defaults, caches the device functions and loads the SNMPv3 settings into volatile fields, which
 * the SNMP overrides below return. Setup runs in two steps. configureConvAuthWithSNMP calls the
 * superclass and then enableConfigWithSNMP. configureConvAuthExtra calls setAccessConfig, then
 * updateDeviceCapabilities, then registerUIApplications, which picks first- or second-generation
 * registration from the cached browser. Before the usual account matching, preprocessJobs can
 * rewrite job start times from the device clock. validateDeviceType stops a device that was
 * registered as print-only but reports scanning.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanCapabilities;
import biz.brarorex.pcng.service.ConfigManager;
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
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring prototype scope gives each lookup its own instance, so the volatile per-device fields
 * below (functions, checksums, SNMPv3 settings) belong to one device and are never shared with
 * another device's object.
 */
@Component
@Scope("prototype")
public class XeroxEip2SingleFunctionExtDevice extends XeroxConvAuthExtDevice {

  private static final Logger logger =
      LoggerFactory.getLogger(XeroxEip2SingleFunctionExtDevice.class);
  /**
   * getJobLimitsAppServerURL joins these two constants into the job-limits callback: app base URL
   * + JOB_LIMITS_SOAP_PATH + "?deviceId=" + id. For device 42 that gives
   * "<base>/device/xerox/eip2/job-limits/soap/?deviceId=42".
   */
  public static final String DEVICE_ID_PARAM = "deviceId";
  public static final String JOB_LIMITS_SOAP_PATH =
      "/device/xerox/eip2/job-limits/soap/";

  /**
   * Each of these OIDs is read once by enableConfigWithSNMP through getSNMPOIDInteger and compared
   * with SNMP_VALUE_DISABLED. The same OID text is also embedded in the matching "OI=...:OV=1:"
   * data string below, which is what gets written when a service must be switched on.
   */
  protected static final String OID_SECURE_ACCESS_ENABLE =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.9";
  protected static final String OID_JOB_LIMITS_SERVICE_ENABLE =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.21";
  protected static final String OID_ACCESS_CONFIG_ENABLE =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.4";
  protected static final String OID_REGISTRATION_ENABLE =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.1";
  protected static final String OID_EIP_BROWSER_ENABLE =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.27.101.143.4";

  /**
   * The two *_GET OIDs are only read. When one of them is disabled, the first write uses the
   * "SA=...:VL=true:" form. The OI= form built from these OIDs is used only when the read fails or
   * the first write is rejected.
   */
  protected static final String OID_LOCAL_LOGON_ENABLE_GET =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.5";
  protected static final String OID_UI_CONFIG = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.10";
  protected static final String OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET =
      "1.3.6.1.4.1.253.8.74.6.2.1.7.6.157.143.6";

  // Job start processing time, indexed by the JobMon index
  private static final String OID_JOB_DMP_JOB_START_PROCESSING_TIME =
      "1.3.6.1.4.1.253.8.59.16.1.1.4.151.8.";

  // Device system date, used to calculate the job start time
  private static final String OID_HR_SYSTEM_DATE = "1.3.6.1.2.1.25.1.2.0";

  /**
   * Component ids are appended as the last arc of the three service-management OIDs in
   * updateServiceManagementPDU. New-style data strings go under OID_COMPONENT_WEB_SERVICES and the
   * old-style local-logon and accounting strings go under OID_COMPONENT_CONVENIENCE_AUTH.
   */
  protected static final String OID_COMPONENT_WEB_SERVICES = "31";
  protected static final String OID_COMPONENT_CONVENIENCE_AUTH = "6";
  private static final String OID_SERVICE_MANAGEMENT_OPERATION =
      "1.3.6.1.4.1.253.8.74.7.2.1.1";
  private static final String OID_SERVICE_MANAGEMENT_DATA =
      "1.3.6.1.4.1.253.8.74.7.2.1.2";
  private static final String OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD =
      "1.3.6.1.4.1.253.8.74.7.2.1.8";

  /**
   * Operation code sent as an Integer32 in the first variable binding of every service-management
   * set built by updateServiceManagementPDU.
   */
  private static final int SERVICE_MANAGEMENT_OPCODE = 2225;
  /**
   * New-style service-management data strings. They are sent under the web-services component when
   * the read value of the matching *_GET OID equals SNMP_VALUE_DISABLED.
   */
  private static final String SERVICE_MANAGEMENT_LOCAL_LOGON = "SA=LocalLogon:VL=true:";
  private static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER =
      "SA=GetAccountingCodesFromServer:VL=true:";

  /**
   * ENABLE and OID frame an OID into a data string. For example, SERVICE_MANAGEMENT_UI_CONFIG
   * becomes "OI=" + OID_UI_CONFIG + ":OV=1:", and every OI= constant below follows that same
   * pattern.
   */
  protected static final String ENABLE = ":OV=1:";
  protected static final String OID = "OI=";

  private static final String SERVICE_MANAGEMENT_SECURE_ACCESS =
      OID + OID_SECURE_ACCESS_ENABLE + ENABLE;
  private static final String SERVICE_MANAGEMENT_JOB_LIMITS_ON =
      OID + OID_JOB_LIMITS_SERVICE_ENABLE + ENABLE;
  private static final String SERVICE_MANAGEMENT_ACCESS_CONFIG =
      OID + OID_ACCESS_CONFIG_ENABLE + ENABLE;
  private static final String SERVICE_MANAGEMENT_REGISTRATION =
      OID + OID_REGISTRATION_ENABLE + ENABLE;
  private static final String SERVICE_MANAGEMENT_EIP_BROWSER =
      OID + OID_EIP_BROWSER_ENABLE + ENABLE;
  private static final String SERVICE_MANAGEMENT_UI_CONFIG = OID + OID_UI_CONFIG + ENABLE;
  // Old style syntax for older devices
  protected static final String SERVICE_MANAGEMENT_LOCAL_LOGON_OLD =
      OID + OID_LOCAL_LOGON_ENABLE_GET + ENABLE;
  protected static final String SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD =
      OID + OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET + ENABLE;

  /**
   * Every per-device config key below starts with this prefix. Values are read and written as
   * strings through the device API, and boolean keys are normalised to "Y" or "N" by
   * verifyBooleanProperty.
   */
  public static final String CONFIG_KEY_PREFIX = "ext-device.xerox.";
  public static final String CONFIG_LOCALE_OVERRIDE = CONFIG_KEY_PREFIX + "locale-override";
  public static final String LOCALE_OVERRIDE_DEFAULT_VALUE = "";
  public static final String CONFIG_ACCOUNT_TRUNCATE_LENGTH =
      CONFIG_KEY_PREFIX + "shared-account-truncate-length";
  public static final String CONFIG_ACCOUNT_INITIAL_TAB = CONFIG_KEY_PREFIX + "initial-account-tab";
  public static final String CONFIG_SUPPORT_SWITCH_MODE = CONFIG_KEY_PREFIX + "support-switch-mode";
  public static final String CONFIG_USE_SESSION_API = CONFIG_KEY_PREFIX + "use-session-api";
  public static final boolean CONFIG_USE_SESSION_API_DEFAULT_VALUE = false;
  public static final String CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP =
      CONFIG_KEY_PREFIX + "register-papercut-as-default-app";
  public static final String CONFIG_RELEASE_SHOW_ON_LOGIN =
      CONFIG_KEY_PREFIX + "show-release-on-login";
  public static final String CONFIG_RELEASE_SHOW_COST = CONFIG_KEY_PREFIX + "release-show-cost";
  public static final String CONFIG_ACCOUNT_SELECT_ON_LOGIN =
      CONFIG_KEY_PREFIX + "select-account-on-login";
  public static final String CONFIG_ACCOUNT_SELECT_APP_ENABLED =
      CONFIG_KEY_PREFIX + "select-account";
  public static final String CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS =
      CONFIG_KEY_PREFIX + "configure-preauth-and-prompts";
  public static final String CONFIG_REQUIRE_ACCOUNT_SELECTION =
      CONFIG_KEY_PREFIX + "require-account-selection";
  public static final String CONFIG_PREAUTH_ENABLE = CONFIG_KEY_PREFIX + "enable-preauth";
  public static final String CONFIG_HOME_APP_LABEL = CONFIG_KEY_PREFIX + "home-app-label";
  public static final String CONFIG_RELEASE_APP_LABEL = CONFIG_KEY_PREFIX + "release-app-label";
  public static final String CONFIG_USE_OLD_UI_CONFIG_API =
      CONFIG_KEY_PREFIX + "use-old-ui-config-api";
  public static final String CONFIG_SUPPORTS_UI_REGISTRATION =
      CONFIG_KEY_PREFIX + "supports-ui-registration";
  public static final String CONFIG_ACCOUNT_CACHE_TIMEOUT =
      CONFIG_KEY_PREFIX + "account-cache-timeout-mins";
  public static final String CONFIG_USE_SSL_FOR_APPS = CONFIG_KEY_PREFIX + "use-ssl-for-apps";
  public static final String CONFIG_WELCOME_TEXT = CONFIG_KEY_PREFIX + "welcome-text";
  public static final String WELCOME_TEXT_DEFAULT_VALUE = "DEFAULT";
  public static final String CONFIG_LOCK_DEVICE = CONFIG_KEY_PREFIX + "lock-device";
  public static final String CONFIG_FORCE_WIDGET_KEYBOARD =
      CONFIG_KEY_PREFIX + "force-widget-keyboard";
  public static final String CONFIG_HEADER_BACKGROUND_COLOR = CONFIG_KEY_PREFIX + "header.color";
  public static final String HEADER_BACKGROUND_COLOR_DEFAULT = "DEFAULT";
  public static final String CONFIG_HEADER_TEXT_COLOR = CONFIG_KEY_PREFIX + "header.textcolor";
  public static final String HEADER_TEXT_COLOR_DEFAULT = "DEFAULT";
  public static final String CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS =
      CONFIG_KEY_PREFIX + "skip-release-screen-when-no-jobs";
  public static final boolean SKIP_RELEASE_SCREEN_WHEN_NO_JOBS_DEFAULT = true;
  public static final String CONFIG_GUEST_ACCESS = CONFIG_KEY_PREFIX + "guest-access.label";
  public static final String ACCESS_DEVICE_BUTTON_LABEL =
      CONFIG_KEY_PREFIX + CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL.getKey();
  public static final String CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME =
      CONFIG_KEY_PREFIX + "dmp-device-charge-account-by-start-time";

  public static final String CONFIG_ID_NUMBER_PAD = CONFIG_KEY_PREFIX + "id.number-pad";
  public static final String CONFIG_PIN_NUMBER_PAD = CONFIG_KEY_PREFIX + "pin.number-pad";

  public static final String CONFIG_USE_HTTPS_DEVICE_CONNECTION =
      CONFIG_KEY_PREFIX + "use-https-device-connection";

  public static final String CONFIG_ENABLE_ENHANCED_CLICK_HANDLING =
      CONFIG_KEY_PREFIX + "enable-enhanced-click-handling";

  public static final String CONFIG_SNMP_V3_AUTH_USERNAME =
      CONFIG_KEY_PREFIX + "snmp-v3-auth-username";
  public static final String CONFIG_SNMP_V3_AUTH_PASSWORD =
      CONFIG_KEY_PREFIX + "snmp-v3-auth-password";

  private static final String INSTALL_EIP1_MSG =
      "If your device does not support EIP 1.5+, please try using an \"Xerox (Secure Access EIP 1.0+)\" device in PaperCut";

  /**
   * Message keys resolved through Messages in validateDeviceType. They become the status text and
   * error text passed to forceRequestStop.
   */
  private static final String STATUS_REGISTRATION_FAILED_KEY =
      "ext-device.status.registration-failed";
  private static final String MESSAGE_INVALID_DEVICE_TYPE_KEY =
      "ext-device.validation.registration.invalid-device-type";

  /**
   * These names are what gets registered on the device, and they are also how
   * removeCurrentDefaultAppIfOurs and deleteApp recognise an app as one of this integration's own.
   * The match is exact and case-sensitive, so changing a name leaves apps registered under the old
   * name unrecognised.
   */
  private static final String PRINT_RELEASE_NAME = "PaperCut Print Release";
  private static final String PRINT_RELEASE_DESC = "PaperCut Print Release";
  /**
   * The %d in each template is filled with the numeric device id, giving
   * "/device-web/xerox/7/print-release" for device 7. The template is used only by
   * first-generation registration.
   */
  private static final String PRINT_RELEASE_PATH_TEMPLATE = "/device-web/xerox/%d/print-release";
  private static final String ACCOUNT_SELECT_NAME = "PaperCut Account Selection";
  private static final String ACCOUNT_SELECT_DESC = "PaperCut Account Selection";
  private static final String ACCOUNT_SELECT_PATH_TEMPLATE = "/device-web/xerox/%d/account-select";
  private static final String HOME_NAME = "PaperCut Home";

  /**
   * Prefix for every configuration failure message thrown from this class, by both the SNMP path
   * and the SOAP path.
   */
  private static final String CONFIG_ERROR_PREFIX = "Failed to configure Xerox EIP 1.5+ ";

  /**
   * Name of the access-config pathway that openServicesPathway and lockServicesPathway toggle
   * around default-app changes.
   */
  private static final String SERVICES_NAME = "Services";

  /**
   * Only a read value of SNMP_VALUE_DISABLED triggers a set in enableConfigWithSNMP.
   * SNMP_VALUE_OLD_STYLE and SNMP_VALUE_DONT_ENABLE are assigned locally when a read fails or is
   * skipped, so those settings bypass the new-style set.
   */
  protected static final int SNMP_VALUE_DISABLED = 2;
  protected static final int SNMP_VALUE_ENABLED = 1;
  protected static final int SNMP_VALUE_OLD_STYLE = -1; // old style syntax
  protected static final int SNMP_VALUE_DONT_ENABLE = 0; // don't enable

  /**
   * Filled by readAndVerifyConfiguration and dereferenced in setAccessConfig. It must therefore be
   * loaded before configureConvAuthExtra runs, or contains() is called on null.
   */
  private volatile Set<ExtDeviceFunction> _functions;
  /**
   * Each checksum is passed to uiregob.register and replaced by the value it returns. The last
   * value is kept on this instance across registration runs and starts at 0.
   */
  private volatile int papercutAppChecksum;
  private volatile int accountSelectAppChecksum;

  /**
   * Set by readAndVerifyConfiguration and convertSnmpv3Configs and returned by the SNMPv3
   * overrides. They are volatile so that a value written by one thread is visible to the thread
   * that builds SNMP requests.
   */
  private volatile boolean snmpv3Enabled;
  private volatile String snmpv3AuthUsername;
  private volatile String snmpv3AuthPassword;
  private volatile String snmpv3AuthProtocol;
  private volatile String snmpv3PrivacyPassword;
  private volatile String snmpv3PrivacyProtocol;

  /**
   * resources supplies uriOfDevice for second-generation app URLs. printerManager is used only by
   * convertSnmpv3Configs to delete legacy printer attributes.
   */
  private final DeviceResources resources;
  private final PrinterManager<PrinterInterface> printerManager;

  @Autowired
  public XeroxEip2SingleFunctionExtDevice(
      PrinterManager printerManager,
      XeroxManager xeroxManager,
      XeroxConvAuthManager xeroxConvAuthManager,
      ServerConfig serverConfig,
      @Xerox DeviceResources resources,
      ConfigManager configManager) {
    // The parent receives the managers and config, while the two collaborators only this subclass
    // uses are kept here.
    super(xeroxManager, xeroxConvAuthManager, serverConfig, configManager);
    this.resources = resources;
    this.printerManager = printerManager;
  }

  /**
   * The account cache is created before the SNMPv3 migration, so it exists even if the migration
   * throws from its Preconditions check.
   */
  @Override
  protected void initializeDevice() {
    // Setup account code caching for the device.
    _convAuthManager.addAccountCacheForDevice(getDeviceId());
    // The migration may set snmpv3Enabled and the credential fields directly. A later
    // readAndVerifyConfiguration reloads them from the new keys that the migration wrote.
    convertSnmpv3Configs();
  }

  /**
   * A staged device is never touched. A plain stop leaves the registered apps and the account
   * cache in place, and only deletion drops the cache and unregisters the apps from the device.
   */
  @Override
  public void requestStop(boolean isBeingDeleted) {
    boolean isStaged = isDeviceStaged();
    if (isStaged) {
      logger.debug("Device {} is staged, skipping un-registration.", getDeviceId());
    } else if (isBeingDeleted) {
      _convAuthManager.removeAccountCacheForDevice(getDeviceId());
      unregisterUIApplications();
    }
  }

  /**
   * Configure the device to enable the device features required for the integration to operate
   * using SNMP
   */
  protected void enableConfigWithSNMP() throws IOException, ServiceException {
    // check if we're enabling job limits
    // if so, make sure the service is there
    boolean enablingJobLimits = getConvAuthManager()
        .getDeviceConfigBoolean(getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS)
        && getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_PREAUTH_ENABLE);
    int jobLimitsEnabled = SNMP_VALUE_DONT_ENABLE; // init to don't enable (in
                                                    // case the oid is not
                                                    // supported and can't even
                                                    // be queried)
    if (enablingJobLimits) {
      // If the job-limits OID cannot be read, the device is treated as lacking the feature:
      // support is registered false just below and the later job-limits set is skipped.
      try {
        jobLimitsEnabled = getSNMPOIDInteger(OID_JOB_LIMITS_SERVICE_ENABLE);
      } catch (ServiceException e) {
        logger.debug("Could not query Job Limits for Zero Stop. Assuming not supported");

        // set the cache key to false
        enablingJobLimits = false;
      }
    } else {
      logger.debug("Not modifying job limits setting");
    }

    // register job limit support
    getConvAuthManager().registerJobLimitsSupport(getDeviceId(), enablingJobLimits);

    // Check for the required services
    int secureAccessServiceEnabled = SNMP_VALUE_DONT_ENABLE;
    // When enabledSecureAccessConfig() is false the value stays SNMP_VALUE_DONT_ENABLE, so the
    // secure-access set below is never attempted.
    if (enabledSecureAccessConfig()) {
      try {
        secureAccessServiceEnabled = getSNMPOIDInteger(OID_SECURE_ACCESS_ENABLE);
      } catch (Exception e) {
        logger.debug("Unable to get Secure Access SNMP data: {}", e.getMessage());
      }
    }

    // always check for this - not all devices support the Access Config API
    int accessConfigEnabled = SNMP_VALUE_DONT_ENABLE;
    try {
      accessConfigEnabled = getSNMPOIDInteger(OID_ACCESS_CONFIG_ENABLE);
    } catch (Exception e) {
      logger.debug("Unable to get Access Configuration SNMP data: {}", e.getMessage());
    }

    // if the oid can't be queried, fall back to the old style syntax.
    int localLogonEnabled = SNMP_VALUE_DONT_ENABLE;
    try {
      localLogonEnabled = getSNMPOIDInteger(OID_LOCAL_LOGON_ENABLE_GET);
    } catch (Exception e) {
      logger.debug("Unable to get logon-enable SNMP data: {}. Will use old style syntax.",
          e.getMessage());
      localLogonEnabled = SNMP_VALUE_OLD_STYLE;
    }

    int accountingCodesFromServerEnabled = SNMP_VALUE_DONT_ENABLE;
    try {
      accountingCodesFromServerEnabled =
          getSNMPOIDInteger(OID_ACCOUNTING_CODES_FROM_SERVER_ENABLE_GET);
    } catch (Exception e) {
      logger.debug("Unable to get accounting-codes-from-server SNMP data: {}. Will use old style syntax.",
          e.getMessage());
      accountingCodesFromServerEnabled = SNMP_VALUE_OLD_STYLE;
    }

    // Unlike the other reads, this one is not guarded. If the OID cannot be read,
    // getSNMPOIDInteger throws ServiceException out of this method before any setting is written.
    int registrationEnabled = getSNMPOIDInteger(OID_REGISTRATION_ENABLE);

    // Check for the EIP browser as well when querying SNMP.
    int eipBrowserEnabled = SNMP_VALUE_DONT_ENABLE;
    try {
      eipBrowserEnabled = getSNMPOIDInteger(OID_EIP_BROWSER_ENABLE);
    } catch (Exception e) {
      logger.debug("Unable to get EIP Browser Enable SNMP data: {}", e.getMessage());
    }

    // not all devices support this setting.
    int uiConfigEnabled = SNMP_VALUE_DONT_ENABLE;
    try {
      uiConfigEnabled = getSNMPOIDInteger(OID_UI_CONFIG);
    } catch (Exception e) {
      logger.debug("Unable to get UI Configuration SNMP data: {}", e.getMessage());
    }

    // Enable the required services over SNMP
    List<String> errorList = new ArrayList<>();
    if (registrationEnabled == SNMP_VALUE_DISABLED) {
      if (!enableSetting(SERVICE_MANAGEMENT_REGISTRATION, OID_COMPONENT_WEB_SERVICES)) {
        errorList.add("Extensible Service Registration");
      }
    }

    // Enable the EIP Web Browser via SNMP if necessary
    if (eipBrowserEnabled == SNMP_VALUE_DISABLED) {
      if (!enableSetting(SERVICE_MANAGEMENT_EIP_BROWSER, OID_COMPONENT_WEB_SERVICES)) {
        errorList.add("Extensible Services Browser");
      }
    }

    // enable the UI Configuration if it is not currently (but only
    // if it already exists)
    if (uiConfigEnabled == SNMP_VALUE_DISABLED) {
      if (!enableSetting(SERVICE_MANAGEMENT_UI_CONFIG, OID_COMPONENT_WEB_SERVICES)) {
        errorList.add("UI Configuration");
      }
    }

    // Job limits are written only when enabling was requested and readable. If the write is
    // rejected, support registered earlier as true is reset to false so the device is not treated
    // as supporting preauth.
    if (enablingJobLimits && jobLimitsEnabled == SNMP_VALUE_DISABLED) {
      if (!enableSetting(SERVICE_MANAGEMENT_JOB_LIMITS_ON, OID_COMPONENT_WEB_SERVICES)) {
        getConvAuthManager().registerJobLimitsSupport(getDeviceId(), false);
        errorList.add("Job Limits On");
      }
    }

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

    // Trace for local logon. A read of 2 tries the new-style set, and a rejection turns the value
    // into SNMP_VALUE_OLD_STYLE. A failed read already gave SNMP_VALUE_OLD_STYLE. Either way the
    // next block writes the OI= form under the convenience-auth component, and failure there is
    // only logged, never added to errorList.
    if (localLogonEnabled == SNMP_VALUE_DISABLED) {
      if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON, OID_COMPONENT_WEB_SERVICES)) {
        // failed to enable with the API - fall back to the old style syntax
        localLogonEnabled = SNMP_VALUE_OLD_STYLE;
      }
    }

    // on old platforms this may actually be contained in an older style
    // syntax.. so
    if (localLogonEnabled == SNMP_VALUE_OLD_STYLE) {
      logger.debug("Using old style syntax for setting local logon");
      if (!enableSetting(SERVICE_MANAGEMENT_LOCAL_LOGON_OLD, OID_COMPONENT_CONVENIENCE_AUTH)) {
        logger.warn("Failed to set Local Logon, need to manually set on device: {}(id={})",
            getFullDeviceName(), getDeviceId());
      }
    }

    // Same two-stage fallback as local logon. An old-style failure here is only logged, so it
    // never causes the exception below.
    if (accountingCodesFromServerEnabled == SNMP_VALUE_DISABLED) {
      if (!enableSetting(
              SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER, OID_COMPONENT_WEB_SERVICES)) {
        // failed to enable with the API - fall back to the old style syntax
        accountingCodesFromServerEnabled = SNMP_VALUE_OLD_STYLE;
      }
    }

    // if setting using old syntax, do this
    if (accountingCodesFromServerEnabled == SNMP_VALUE_OLD_STYLE) {
      logger.debug("Using old style syntax for setting accounting codes from server");
      if (!enableSetting(
              SERVICE_MANAGEMENT_ACCOUNTING_CODES_FROM_SERVER_OLD, OID_COMPONENT_CONVENIENCE_AUTH)) {
        logger.warn("Failed to set Accounting codes from server, need to manually set on device: {}(id={})",
            getFullDeviceName(), getDeviceId());
      }
    }

    // Set any extra config if necessary
    configureExtraConfigsWithSNMP(errorList);

    // With failed "UI Configuration" and "Job Limits On" the message ends "(The following settings
    // failed to be enabled: UI Configuration, Job Limits On)". The exception is thrown only after
    // every set, including the subclass extras, has been tried.
    if (errorList.isEmpty() == false) {
      String errorMsg = StringUtils.join(errorList, ", ");
      throw new ExtDeviceException(CONFIG_ERROR_PREFIX
          + "(The following settings failed to be enabled: " + errorMsg + ")");
    }
  }

  /** Hook for setting additional configs via SNMP. Default is no extras. */
  protected void configureExtraConfigsWithSNMP(List<String> errorList)
      throws IOException, ServiceException {}

  /**
   * The superclass configuration runs first and the service enabling second, so an exception from
   * the superclass skips enableConfigWithSNMP entirely.
   */
  @Override
  protected void configureConvAuthWithSNMP(String serverNetAddress, int sslPort)
      throws IOException, ServiceException {
    super.configureConvAuthWithSNMP(serverNetAddress, sslPort);
    enableConfigWithSNMP();
  }

  /**
   * Start times are corrected first so that the job list handed to
   * updateXeroxJobLogWithAccountInfo already carries the adjusted times.
   */
  @Override
  protected void preprocessJobs(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobs) {
    logger.debug("Updating xerox job logs with account information on device: {}", deviceId);
    if (isXeroxJobStartTimeRequired()) {
      updateXeroxJobLogWithStartTime(jobs);
    }
    // Call common Convenience Authentication manager method here
    getConvAuthManager().updateXeroxJobLogWithAccountInfo(deviceId, jobs);
  }

  /**
   * Only "Y", in any case, turns the feature on. A missing value or "N" skips the start-time
   * correction.
   */
  private boolean isXeroxJobStartTimeRequired() {
    String startTime =
        getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME);
    return "Y".equalsIgnoreCase(startTime);
  }

  /**
   * Writing "N" makes isXeroxJobStartTimeRequired false, so later job batches skip the start-time
   * path until the config is set back to "Y".
   */
  private void disableDmpChargeAccountByStartTimeConfig() {
    logger.debug("Device {} does not support SNMP call for JobMon Index - not a DMP device",
        getDeviceId());
    // Disable accounting by start time if device does not support SNMP call to
    // query JobMon Index
    getDeviceAPI()
        .setDeviceConfig(getDeviceId(), CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME, "N");
  }

  /**
   * Reads the device clock once per batch, computes its offset from this server's clock, then
   * looks up each job's start time over SNMP and shifts it by that offset. If the device cannot
   * answer a required query, the feature is switched off. If it only returns an unparsable value,
   * nothing is changed for that batch.
   */
  private void updateXeroxJobLogWithStartTime(List<XeroxDeviceConnection.XeroxJob> jobs) {
    logger.debug("Updating Xerox Job logs with job processing start time");

    try {
      // Check if this device supports the system date SNMP call. If not,
      // disable DMP accounting by start time
      final String deviceHexSystemTime = getSNMPOIDString(OID_HR_SYSTEM_DATE);
      // Server time is taken right after the device time is read, so the difference between the
      // two mostly reflects clock skew rather than request delay.
      Date papercutServerTime = new Date();

      // If the device doesn't support the OID used to get the system time,
      // disable the DMP charge by start time feature
      if (deviceHexSystemTime == null) {
        logger.error("SNMP call to retrieve system date not supported for device {}. Unable to apply start time to Xerox jobs",
            getDeviceId());
        // Disable accounting by start time if device does not support SNMP
        // call to query system date
        disableDmpChargeAccountByStartTimeConfig();
        return;
      }

      // An unparsable device date returns without disabling the feature, so the next batch tries
      // again. Only a null reply counts as unsupported.
      Optional<Date> deviceSystemTime = getDateFromHexadecimalDigits(deviceHexSystemTime);
      if (deviceSystemTime.isEmpty()) {
        logger.error("Unable to get system date from Xerox device with deviceid {}. Not applying start time to Xerox jobs",
            getDeviceId());
        return;
      }

      // Calculate the time difference between the Xerox device and
      // PaperCut-NG server
      long timeDiffMillis = papercutServerTime.getTime() - deviceSystemTime.get().getTime();

      // Example: server clock 10:00:05 and device clock 10:00:00 give timeDiffMillis = 5000. A job
      // the device reports as starting at 09:59:00 is then stored as 09:59:05. A negative
      // difference moves times earlier.
      for (XeroxDeviceConnection.XeroxJob job : jobs) {
        String jobId = job.getJobId();
        String jobMonIndex = getDmpJobMonIndex(jobId);
        // An unparsable job id disables the feature and stops the loop. Jobs earlier in the list
        // keep their corrected times, and later ones keep whatever start time they already had.
        if (jobMonIndex == null) {
          disableDmpChargeAccountByStartTimeConfig();
          return;
        }
        String jobHexStartTime = getSNMPOIDString(OID_JOB_DMP_JOB_START_PROCESSING_TIME + jobMonIndex);
        // A null start time disables the feature, but a value that fails to parse only logs an
        // error and moves on to the next job.
        if (jobHexStartTime != null) {
          Optional<Date> jobStartTime = getDateFromHexadecimalDigits(jobHexStartTime);
          if (jobStartTime.isPresent()) {
            logger.debug("Performing correction on jobid {} with start time {} (adjusting by {} millis)",
                jobId, jobStartTime.get(), timeDiffMillis);
            // Now we correct the job time with the device system time
            // difference
            Date correctedJobTime = new Date(jobStartTime.get().getTime() + timeDiffMillis);
            job.setJobStartTime(correctedJobTime);
            logger.debug("Updated jobid {} with corrected start time {} on device {}",
                jobId, correctedJobTime, getDeviceId());
          } else {
            logger.error("Unable to set start time for jobid {} on device {}", jobId, getDeviceId());
          }
        } else {
          // Disable accounting by start time if device does not support
          // SNMP call to query the job start time
          disableDmpChargeAccountByStartTimeConfig();
          return;
        }
      }
    } catch (IOException e) {
      // An SNMP I/O error ends the loop without disabling the feature. Jobs already handled keep
      // their corrections.
      logger.debug("Error retrieving SNMP value for JobMon Index on device {}", getDeviceId());
    }
  }

  /**
   * Create JobMonIndex by converting the job id to an 8 digit zero padded hexadecimal string and
   * returning the character codes of its digits separated by periods (.).
   */
  private String getDmpJobMonIndex(String jobId) {
    // The greedy ".+" makes group 1 the digits after the last colon. Trace: jobId "q:255" gives
    // 255, hex "FF", "%8s" gives six spaces then "FF", padding gives "000000FF", and char codes
    // give "48.48.48.48.48.48.70.70". Digits past int range make parseInt throw
    // NumberFormatException, which is not caught here.
    Pattern pattern = Pattern.compile("^.+:(\\d+)$");
    Matcher matcher = pattern.matcher(jobId);
    if (matcher.find()) {
      String jobIdHex = Integer.toHexString(Integer.parseInt(matcher.group(1))).toUpperCase();
      // Pad the string with "0" before splitting
      String jobIdHexPadded = String.format("%8s", jobIdHex).replace(" ", "0");
      // Join the character codes with "." and return jobMonIndex
      return jobIdHexPadded.chars().mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
    logger.debug("Could not retrieve JobMon index for jobId {} on device {}", jobId, getDeviceId());
    return null;
  }

  /**
   * Given a hexadecimal date/time string in the format YY:YY:MM:DD:HH:MM:SS:..., return a Date
   * object containing the date and time components.
   */
  private Optional<Date> getDateFromHexadecimalDigits(String value) {
    // The pattern needs at least eight two-character groups. The first two are joined for the year
    // and groups 3 to 7 give month, day, hour, minute and second. The eighth group and any
    // remainder are matched but unused, and a value with fewer than eight groups yields an empty
    // Optional.
    Date startDate = null;
    Pattern pattern = Pattern
        .compile("^(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):(\\w{2}):*.*$");
    Matcher matcher = pattern.matcher(value);

    try {
      if (matcher.find()) {
        // SNMP values are not padded if there is a single digit so we have
        // to convert to int
        final int year = Integer.parseInt(matcher.group(1) + matcher.group(2), 16);
        final int month = Integer.parseInt(matcher.group(3), 16);
        final int day = Integer.parseInt(matcher.group(4), 16);
        final int hour = Integer.parseInt(matcher.group(5), 16);
        final int minutes = Integer.parseInt(matcher.group(6), 16);
        final int seconds = Integer.parseInt(matcher.group(7), 16);
        // Numbers are formatted without zero padding, such as "256-12-5 9:7:3". The parse pattern
        // below reads each numeric field up to the next separator, and a ParseException leaves
        // startDate null.
        String dateStr = String.format("%s-%s-%s %s:%s:%s", year, month, day, hour, minutes,
            seconds);
        startDate = new SimpleDateFormat("yyyyy-MM-dd HH:mm:ss").parse(dateStr);
      }
    } catch (ParseException | NumberFormatException e) {
      logger.debug("Error parsing date for SNMP value: {} on device {}", value, getDeviceId());
    }
    return Optional.ofNullable(startDate);
  }

  /**
   * Enables a device setting over SNMP using the service management OIDs.
   *
   * @param dataValue the service management data string
   * @param componentId the component the setting belongs to
   * @return boolean - true if the device reported no error, false if not.
   * @throws IOException
   */
  protected boolean enableSetting(String dataValue, String componentId) throws IOException {
    // SNMPv3 requests must be ScopedPDUs in SNMP4J, so the PDU type follows the same
    // isSNMPv3Enabled switch that the credential overrides use.
    PDU pdu = null;
    if (isSNMPv3Enabled()) {
      pdu = new ScopedPDU();
    } else {
      pdu = new PDU();
    }

    updateServiceManagementPDU(pdu, componentId, dataValue);

    logger.debug("Updating EIP 1.5+ device config using SNMP: component={}, data={}",
        componentId, dataValue);
    @SuppressWarnings("unchecked")
    ResponseEvent<UdpAddress> responseEvent = snmpSet(pdu);

    checkSNMPResponse(responseEvent);
    // A device-reported error comes back as false rather than an exception. Callers use that
    // boolean to pick a fallback or add the setting to errorList.
    PDU response = responseEvent.getResponse();
    // success!
    return (response.getErrorStatus() == PDU.noError);
  }

  /**
   * All three bindings go in one set and share the component suffix. For the web-services
   * component the data OID becomes OID_SERVICE_MANAGEMENT_DATA + ".31". The admin password is
   * included in the same request.
   */
  private void updateServiceManagementPDU(PDU pdu, String componentId, String dataString) {
    logger.debug("Update ServiceManagement for: {}", dataString);

    // opcode
    pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_OPERATION + "." + componentId),
        new Integer32(SERVICE_MANAGEMENT_OPCODE)));

    // data
    pdu.add(new VariableBinding(new OID(OID_SERVICE_MANAGEMENT_DATA + "." + componentId),
        new OctetString(dataString)));

    // admin password
    pdu.add(new VariableBinding(
        new OID(OID_SERVICE_MANAGEMENT_ADMIN_PASSWORD + "." + componentId),
        new OctetString(getAdminPassword())));
  }

  /**
   * A null variable becomes ServiceException. enableConfigWithSNMP relies on that to detect OIDs
   * the device does not support.
   */
  protected int getSNMPOIDInteger(String oidStr) throws IOException, ServiceException {
    Variable value = getSNMPOIDValue(oidStr);
    if (value == null) {
      throw new ServiceException("SNMP oid " + oidStr + " failed to be retrieved");
    }
    return value.toInt();
  }

  /**
   * Runs after the superclass configuration. Failures in the access-config and capability steps
   * are only logged, so app registration always runs next. Only an authentication failure inside
   * registerUIApplications makes this method throw.
   */
  @Override
  protected void configureConvAuthExtra(String serverNetAddress, int stdPort, int sslPort)
      throws Exception {
    super.configureConvAuthExtra(serverNetAddress, stdPort, sslPort);
    // Set the Authentication & Accounting Config over SOAP Interface like 1.5
    // and above.
    try {
      setAccessConfig();
    } catch (Exception e) {
      // perhaps an older device, so just carry on
      logger.debug("Unable to set the access config (perhaps EIP1.5): {}", e.getMessage());
    }

    // get and set the latest supported browser for use
    try {
      updateDeviceCapabilities();
    } catch (Exception e) {
      logger.error("Unable to read the supported browsers by device id: {}, host: {} - {}",
          getDeviceId(), getHostName(), e.getMessage());
    }

    registerUIApplications(serverNetAddress, stdPort, sslPort);
  }

  // Set the JBA and job limits config to required where needed.
  private void setAccessConfig() throws Exception {
    // Each missing section of the fetched configuration throws, with a message naming that
    // section. needToSet becomes true when either setToRequired call returns true, and the
    // configuration is written back only in that case. The JBA call gets the raw copier, scanner
    // and fax functions, and the job-limits call gets each one ANDed with the preauth flag.
    boolean needToSet = false;
    AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
    AccountingMethodConfigPayload config = soap.getAccountingMethodConfiguration();
    AccountingMethodConfigPayload.AccountingMethodsConfig acctMethod = config.getAcctMethods();
    if (acctMethod != null) {
      AccountingMethodConfigPayload.JobLimitsSettingsConfig jobLimits = config.getJobLimits();
      if (jobLimits != null) {
        AccountingMethodConfigPayload.JBAAccountingMethodConfig jba = acctMethod.getJba();
        if (jba != null) {
          boolean enablePreauthAndPromptConfig = getConvAuthManager()
              .getDeviceConfigBoolean(getDeviceId(), CONFIG_CONFIGURE_PREAUTH_AND_PROMPTS);
          if (jba.setToRequired(enablePreauthAndPromptConfig,
                  _functions.contains(ExtDeviceFunction.COPIER),
                  _functions.contains(ExtDeviceFunction.SCANNER),
                  _functions.contains(ExtDeviceFunction.FAX))) {
            needToSet = true;
          }
          boolean enablePreAuth =
              getConvAuthManager().getDeviceConfigBoolean(getDeviceId(), CONFIG_PREAUTH_ENABLE);
          if (jobLimits.setToRequired(enablePreauthAndPromptConfig,
                  _functions.contains(ExtDeviceFunction.COPIER) && enablePreAuth,
                  _functions.contains(ExtDeviceFunction.SCANNER) && enablePreAuth,
                  _functions.contains(ExtDeviceFunction.FAX) && enablePreAuth,
                  getJobLimitsAppServerURL())) {
            needToSet = true;
          }
          if (needToSet) {
            AccountingMethodConfigPayload setConfig =
                new AccountingMethodConfigPayload(null, acctMethod, jobLimits, null);
            logger.debug("Setting the Access Config: {}", setConfig);
            setConfig.clearJBAReadOnly();
            soap.setAccountingMethodConfiguration(setConfig, getAdminUser(), getAdminPassword());
            return;
          }
        } else {
          throw new ServiceException(CONFIG_ERROR_PREFIX + "(JBA empty when configuration retrieved)");
        }
      } else {
        throw new ServiceException(CONFIG_ERROR_PREFIX + "(Job Limits empty when configuration retrieved)");
      }
    } else {
      throw new ServiceException(CONFIG_ERROR_PREFIX + "(Accounting methods empty when configuration retrieved)");
    }
  }

  /**
   * Updates the device capabilities using the device configuration SOAP service and registers
   * them in the local cache for later usage.
   */
  private void updateDeviceCapabilities() {
    // A failure to read browser capabilities is logged and skipped. The capabilities map is still
    // registered every time, holding print-release account selection as TRUE plus whatever
    // configureAdditionalCapabilities adds.
    long deviceId = getDeviceId();
    DeviceConfigurationSoapOutbound soapOutbound =
        new DeviceConfigurationSoapOutbound(getHostName());
    try {
      // Set the latest supported browser and keyboard settings
      setBrowserCapabilities(soapOutbound);
    } catch (Exception e) {
      // some devices don't support this API, so just carry on here.
      logger.error("Unable to set the latest supported browser for device: {}, host: {}",
          deviceId, getHostName(), e);
    }

    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();

    capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
        Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));

    // Subclasses add entries here using the same SOAP client. Anything they put under an existing
    // key replaces the value set above.
    configureAdditionalCapabilities(capabilities, soapOutbound);

    _convAuthManager.registerDeviceCapabilities(getDeviceId(), capabilities);
  }

  /**
   * Hook for additional capabilities. Default nothing at this level
   */
  protected void configureAdditionalCapabilities(
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities,
      DeviceConfigurationSoapOutbound soapOutbound) {
    // do nothing
  }

  /**
   * Get the device information and capabilities, then store based on determined results
   *
   * @param soapOutbound the SOAP client to use
   * @throws Exception
   */
  void setBrowserCapabilities(DeviceConfigurationSoapOutbound soapOutbound) throws Exception {

    // If no browser parses, nothing is registered. registerUIApplications then falls back to
    // EIPBrowser.defaultBrowser(). Keyboard support is looked up by the chosen browser's enum
    // name.
    XeroxDeviceInformation information = soapOutbound.getDeviceInformation();

    logger.debug(information.toString());

    // Parse the supported browsers, choose the latest one and set it up in the
    // cache for calling apps to use.
    Set<EIPBrowser> parsedEipBrowsers = EIPBrowser.parse(information.getSupportedBrowsers());
    Optional<EIPBrowser> eipBrowser = EIPBrowser.latest(parsedEipBrowsers);
    eipBrowser.ifPresent(browser -> {
      // register the choice with the cache
      long deviceId = getDeviceId();
      _convAuthManager.registerLatestSupportedBrowser(deviceId, browser);
      // determine keyboard support, and register that in their cache
      _convAuthManager.registerNativeKeyboardSupport(deviceId,
          information.isEmbeddedKeyboardSupported(browser.name()));
    });
  }

  /** Open services pathway on the device so the default application can be set */
  private void openServicesPathway() {
    // This method and lockServicesPathway change the device only when CONFIG_LOCK_DEVICE is "Y".
    // Every SOAP failure is logged and swallowed, so callers continue as if the pathway state were
    // correct.
    if (!allowedToLockDevice()) {
      logger.debug("Not configured to open services pathway");
      return;
    }
    AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
    try {
      // check if open
      AccessConfigPayload config = soap.getAccessConfiguration();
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
   * Writes back only when the pathway is currently open, which avoids a needless SOAP set on every
   * registration run.
   */
  private void lockServicesPathway() {
    if (!allowedToLockDevice()) {
      logger.debug("Not configured to lock services pathway");
      return;
    }
    AccessConfigSoapOutbound soap = new AccessConfigSoapOutbound(getHostName());
    try {
      // check if open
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
    // The vendor name is limited to a max length of 30
    return StringUtils.left(ApplicationInfo.getInstance().getCopyrightOwner(), 30);
  }

  /**
   * Sets the default application for the pathway if not already set.
   *
   * @throws Exception
   */
  private void setPathwayDefaultApplication(UIConfigurationSoapOutbound uiconfob,
      String servicesPathway, String appName) throws Exception {
    // The comparison ignores case, so "paperCut home" matches HOME_NAME and nothing is written.
    // When a change is needed, the pathway is opened first and relocked in finally even if the set
    // throws.
    logger.debug("set pathway default application: servicesPathway={}, appName={}", servicesPathway,
        appName);
    // pre-check - only do set if not already set (this avoids having to
    // re-open and close the pathway)
    if (!StringUtils.equalsIgnoreCase(uiconfob.getPathwayDefaultApplication(servicesPathway), appName)) {
      // temporarily open the pathway before setting the default app
      openServicesPathway();
      try {
        uiconfob.setPathwayDefaultApplication(servicesPathway, appName);
        logger.debug("Successfully set {} as default application for device {}", appName, getDeviceId());
      } finally {
        // close the pathway again, also when the set throws
        lockServicesPathway();
      }
    } else {
      logger.debug("{} has already been set as the default application for device {}", appName, getDeviceId());
    }
  }

  /**
   * A missing value counts as not allowed. verifyBooleanProperty defaults this key to "Y", so
   * after readAndVerifyConfiguration locking is on unless someone set "N".
   */
  private boolean allowedToLockDevice() {
    // Only "Y" allows the device pathways to be opened and locked.
    String allowLocking = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_LOCK_DEVICE);
    return "Y".equalsIgnoreCase(allowLocking);
  }

  private String getAppBaseUrl(
      String serverNetAddress, int sslPort, int stdPort, long deviceId) {
    String configUseSSL = getDeviceAPI().getDeviceConfig(deviceId, CONFIG_USE_SSL_FOR_APPS);

    if (!"N".equalsIgnoreCase(configUseSSL) && !"DEFAULT".equalsIgnoreCase(configUseSSL)) {
      // config is either "Y", "CHECKED" or missing, so go with "true"
      return "https://" + serverNetAddress + ":" + sslPort;
    }
    return "http://" + serverNetAddress + ":" + stdPort;
  }

  /**
   * Looks up the services pathway, registers or deletes the apps for the browser generation in
   * use, relocks the pathway and records UI registration support as true. Errors from the
   * registration step are caught as Throwable and logged, so this method throws only on an
   * authentication failure while reading the pathway.
   */
  private void registerUIApplications(
      String serverNetAddress, int stdPort, int sslPort) throws ServiceException {

    long deviceId = getDeviceId();
    String user = getAdminUser();
    String password = getAdminPassword();

    UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(getHostName());
    UIConfigurationSoapOutbound uiconfob = createUIConfig();

    // gets the Services pathway id which will be used when attempting to
    // register UI applications.
    String servicesPathway;
    try {
      logger.debug("registerUIApplications Attempting getServicesPathway");
      servicesPathway = uiconfob.getServicesPathway();
      logger.debug("registerUIApplications Success getServicesPathway: servicesPathway={}",
          servicesPathway);
    } catch (Exception e) {
      logger.debug("Unable to get Services pathway: {}", e.getMessage());
      // Only an authentication failure is fatal. It records that UI registration is unsupported
      // and throws. Any other lookup error returns quietly and leaves the earlier support flag as
      // it was.
      if (StringUtils.containsIgnoreCase(e.getMessage(), "Unable to authenticate user")) {
        logger.error("Looks like the authentication settings are incorrect. Using settings of: "
            + "User: {}", user);
        _convAuthManager.registerUIRegisterSupport(deviceId, false);
        throw new ServiceException(CONFIG_ERROR_PREFIX + "(Authentication failure: probably incorrect username or password)");
      }
      return;
    }

    if (servicesPathway == null) {
      logger.debug("Services pathway not found");
      return;
    }

    String appBaseUrl = getAppBaseUrl(serverNetAddress, sslPort, stdPort, deviceId);

    // A device whose browser was never discovered is treated as having the default browser.
    EIPBrowser browser = _convAuthManager.getLatestSupportedBrowser(getDeviceId())
        .orElse(EIPBrowser.defaultBrowser());
    try {
      // Second-generation registration needs both a second-gen-capable browser and the
      // XEROX_MIMIC_FIRST_GEN feature to be off. With the feature active, every device gets
      // first-generation apps.
      if (browser.atLeast(EIPBrowser.secondGenEIPBrowser)
          && !PaperCutFeatures.XEROX_MIMIC_FIRST_GEN.isActive()) {
        registerSecondGenerationUIApplications(
            deviceId, user, password, uiregob, uiconfob, servicesPathway, appBaseUrl, browser);
      } else {
        registerFirstGenerationUIApplications(
            deviceId, user, password, uiregob, uiconfob, servicesPathway, appBaseUrl, browser);
      }

      logger.debug("Performing final check to see if services pathway needs to be locked");
      // The pathway is relocked after registration because setPathwayDefaultApplication, or an
      // earlier failed run, may have left it open. This happens only when registration did not
      // throw.
      lockServicesPathway();

      // Indicate that this device is capable and conditions were correct for
      // performing UI registration
      _convAuthManager.registerUIRegisterSupport(deviceId, true);

    } catch (Throwable e) {
      logger.error("Unable to register UI application for device {}, on host {}",
          getDeviceId(), getHostName(), e);
    }
  }

  /**
   * Registers a single home app that covers both print release and scanning, plus an optional
   * account-selection app, then always deletes the first-generation print-release app and finally
   * picks the default app. Errors other than "Registration exists" and default-app failures are
   * rethrown to registerUIApplications.
   */
  void registerSecondGenerationUIApplications(
      long deviceId, String user, String password, UIRegistrationSoapOutbound uiregob,
      UIConfigurationSoapOutbound uiconfob, String servicesPathway, String appBaseUrl,
      EIPBrowser browser) throws Exception {

    logger.debug("Starting ui applications registration on 2nd Generation {}", deviceId);

    ExtDeviceAPI extDeviceApi = getDeviceAPI();
    XeroxConvAuthManager convAuthManager = getConvAuthManager();

    boolean printReleaseEnabled = extDeviceApi.isPrintReleaseEnabled(deviceId);
    boolean scanningEnabled = extDeviceApi.isIntegratedScanningEnabled(deviceId);

    // App URLs derive from the device resource URI. homeAppUrl = appBaseUrl + uriOfDevice(id) +
    // "/home", with "/description" and "/icon" appended for the other two URLs.
    String deviceBaseUrl = appBaseUrl + resources.uriOfDevice(deviceId);

    try {
      // With neither print release nor scanning enabled, the home app would have no function, so
      // it is removed instead of registered.
      if (!printReleaseEnabled && !scanningEnabled) {
        deleteApp(HOME_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
      } else {
        String homeAppUrl = deviceBaseUrl + "/home";
        String homeAppDescUrl = homeAppUrl + "/description";
        String homeAppIconUrl = homeAppUrl + "/icon";

        logger.debug("2nd Generation - Registering release application for device {}", deviceId);

        papercutAppChecksum = registerApplication(papercutAppChecksum, user, password,
            uiregob, uiconfob, homeAppUrl, HOME_NAME, HOME_NAME, homeAppDescUrl, homeAppIconUrl,
            servicesPathway, browser);
      }
    } catch (Exception e) {
      propagateRegistrationExceptionIfRequired(HOME_NAME, e);
    }

    boolean acctSelectionAppEnabled = convAuthManager
        .getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);

    if (acctSelectionAppEnabled) {
      try {

        String acctSelectAppUrl = deviceBaseUrl + "/account-select";
        String acctSelectAppDescUrl = acctSelectAppUrl + "/description";
        String acctSelectAppIconUrl = acctSelectAppUrl + "/icon";

        logger.debug("Registering account select application for device {}", deviceId);
        accountSelectAppChecksum =
            registerApplication(accountSelectAppChecksum, user, password, uiregob,
                uiconfob, acctSelectAppUrl, ACCOUNT_SELECT_NAME, ACCOUNT_SELECT_DESC,
                acctSelectAppDescUrl, acctSelectAppIconUrl, servicesPathway, browser);
      } catch (Exception e) {
        propagateRegistrationExceptionIfRequired(ACCOUNT_SELECT_NAME, e);
      }
    } else {
      // A failed delete is ignored. The app may simply never have been registered.
      try {
        deleteApp(ACCOUNT_SELECT_NAME, deviceId, user, password, uiregob, uiconfob,
            servicesPathway);
      } catch (Exception e) {
        logger.debug("Failed to deleted account selection app - ignore", e);
      }
    }

    // Remove the print release application if it is registered
    try {
      deleteApp(PRINT_RELEASE_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
    } catch (Exception e) {
      logger.warn("Unable to delete {} application", PRINT_RELEASE_NAME, e);
    }

    // Calculate what the default app should be on device home screen
    // (if any)
    boolean selectAccountOnLogin = acctSelectionAppEnabled
        && convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN);
    boolean showPrintReleaseOnLogin = printReleaseEnabled
        && !extDeviceApi.isReleaseAllOnLoginEnabled(deviceId);
    boolean showHomeOnLogin = (showPrintReleaseOnLogin || scanningEnabled)
        && convAuthManager.getDeviceConfigBoolean(deviceId, CONFIG_REGISTER_PAPERCUT_AS_DEFAULT_APP);

    try {
      // Always get the current default pathway here.
      String defaultPathway = uiconfob.getDefaultPathway();

      // When home and account selection both qualify, home wins, and account selection is the
      // default only when home is not. Otherwise any of the three own apps is replaced as default
      // and a foreign default is left alone.
      if (showHomeOnLogin || selectAccountOnLogin) {
        resetDadhDefaultApplication(uiconfob);

        // servicesPathway is non-null here because registerUIApplications returns early on null.
        if (!servicesPathway.equals(defaultPathway)) {
          logger.debug("Setting default pathway to {} was {} on device: {}",
              servicesPathway, defaultPathway, deviceId);
          uiconfob.setDefaultPathway(servicesPathway);
        }

        if (showHomeOnLogin) {
          logger.debug("Setting {} as default application for device {}", HOME_NAME, deviceId);
          // setPathwayDefaultApplication checks whether it is already set
          setPathwayDefaultApplication(uiconfob, servicesPathway, HOME_NAME);
        } else {
          logger.debug("Setting {} as default application for device {}", ACCOUNT_SELECT_NAME, deviceId);
          setPathwayDefaultApplication(uiconfob, servicesPathway, ACCOUNT_SELECT_NAME);
        }

      } else {
        logger.debug("Removing default app for device {} if not a PaperCut App", deviceId);
        removeCurrentDefaultAppIfOurs(servicesPathway);
      }
    } catch (Exception e) {
      // log and rethrow
      logger.debug("Error setting default application", e);
      throw e;
    }
  }

  /**
   * The first generation registers a separate print-release app, only when the device has the
   * RELEASE function, plus the optional account-selection app. It deletes whichever is disabled,
   * then chooses the default app with the same rules as the second generation but gated by
   * CONFIG_RELEASE_SHOW_ON_LOGIN.
   */
  void registerFirstGenerationUIApplications(
      long deviceId, String user, String password, UIRegistrationSoapOutbound uiregob,
      UIConfigurationSoapOutbound uiconfob, String servicesPathway, String appBaseUrl,
      EIPBrowser browser) throws Throwable {

    logger.debug("Starting ui applications registration on 1st Generation {}", deviceId);

    // check to see if this device has the release function enabled
    boolean isReleaseStation =
        getDeviceAPI().getDeviceFunctions(deviceId).contains(ExtDeviceFunction.RELEASE);
    try {
      if (isReleaseStation) {
        String devicePath = String.format(PRINT_RELEASE_PATH_TEMPLATE, deviceId);
        String printReleaseBaseUrl = appBaseUrl + devicePath;
        String descUrl = printReleaseBaseUrl + "/description";
        String iconUrl = printReleaseBaseUrl + "/icon";

        logger.debug("1st Generation - Registering release application for device {}", deviceId);

        papercutAppChecksum = registerApplication(papercutAppChecksum, user, password,
            uiregob, uiconfob, printReleaseBaseUrl, PRINT_RELEASE_NAME, PRINT_RELEASE_DESC, descUrl,
            iconUrl, servicesPathway, browser);
      } else {
        // Delete the app in case the release function is no longer enabled.
        deleteApp(
            PRINT_RELEASE_NAME, deviceId, user, password, uiregob, uiconfob, servicesPathway);
      }
    } catch (Exception e) {
      propagateRegistrationExceptionIfRequired(PRINT_RELEASE_NAME, e);
    }

    boolean acctSelectionAppEnabled = getConvAuthManager()
        .getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_APP_ENABLED);
    if (acctSelectionAppEnabled) {
      try {
        String devicePath = String.format(ACCOUNT_SELECT_PATH_TEMPLATE, deviceId);
        String accountSelectBaseUrl = appBaseUrl + devicePath;
        String descUrl = accountSelectBaseUrl + "/description";
        String iconUrl = accountSelectBaseUrl + "/icon";
        logger.debug("Registering account select application for device {}", deviceId);
        accountSelectAppChecksum =
            registerApplication(accountSelectAppChecksum, user, password, uiregob, uiconfob,
                accountSelectBaseUrl, ACCOUNT_SELECT_NAME, ACCOUNT_SELECT_DESC,
                descUrl, iconUrl, servicesPathway, browser);
      } catch (Exception e) {
        propagateRegistrationExceptionIfRequired(ACCOUNT_SELECT_NAME, e);
      }
    } else {
      try {
        deleteApp(
            ACCOUNT_SELECT_NAME, deviceId, user, password, uiregob, uiconfob,
            servicesPathway);
      } catch (Exception e) {
        logger.debug("Failed to deleted account selection app - ignore: {}", e.getMessage());
      }
    }

    // now determine the default app on device home screen:

    // release-all on login will show jobs immediately.
    boolean showReleaseOnLogin = isReleaseStation
        && !getDeviceAPI().isReleaseAllOnLoginEnabled(deviceId)
        && getConvAuthManager().getDeviceConfigBoolean(deviceId, CONFIG_RELEASE_SHOW_ON_LOGIN);
    boolean selectAccountOnLogin = getConvAuthManager()
        .getDeviceConfigBoolean(deviceId, CONFIG_ACCOUNT_SELECT_ON_LOGIN)
        && acctSelectionAppEnabled;

    try {
      // Always get the current default pathway here.
      String defaultPathway = uiconfob.getDefaultPathway();

      if (showReleaseOnLogin || selectAccountOnLogin) {
        resetDadhDefaultApplication(uiconfob);

        if (!servicesPathway.equals(defaultPathway)) {
          logger.debug("Setting default pathway to {} was {} on device: {}",
              servicesPathway, defaultPathway, deviceId);
          uiconfob.setDefaultPathway(servicesPathway);
        }

        if (showReleaseOnLogin) {
          logger.debug("Setting Print Release as default application for device {}", deviceId);
          // setPathwayDefaultApplication checks whether it is already set
          setPathwayDefaultApplication(uiconfob, servicesPathway, PRINT_RELEASE_NAME);
        } else {
          logger.debug("Setting Account Select as default application for device {}", deviceId);
          setPathwayDefaultApplication(uiconfob, servicesPathway, ACCOUNT_SELECT_NAME);
        }

      } else {
        logger.debug("Removing default app for device {} if not a PaperCut App", deviceId);
        removeCurrentDefaultAppIfOurs(servicesPathway);
      }
    } catch (Exception e) {
      // log and rethrow
      logger.debug("Error setting default application: {}", e.getMessage());
      throw e;
    }
  }

  /**
   * Any non-blank DADH default is cleared before a pathway default is set. A device that does not
   * support the call only gets a debug log.
   */
  private void resetDadhDefaultApplication(UIConfigurationSoapOutbound uiconfob) {
    // clear the DADH default application
    logger.debug("Verifying that DADH is cleared for device {}", getDeviceId());
    try {
      String defaultDADHApp = uiconfob.getDADHDefaultApplication();
      if (!StringUtils.isBlank(defaultDADHApp)) {
        logger.debug("Clearing default DADH app from: {}", defaultDADHApp);
        uiconfob.setDADHDefaultApplication(null);
      }
    } catch (Exception e) {
      logger.debug("Failed reading / writing DADH for device {}. Operation is not supported.", getDeviceId(), e);
    }
  }

  /**
   * Only a message containing "Registration exists", in any case, is tolerated. A null message
   * does not match, so that exception is rethrown.
   */
  private void propagateRegistrationExceptionIfRequired(String applicationName, Exception e)
      throws Exception {
    logger.debug("Error configuring {} application: {}", applicationName, e.getMessage());

    if (!StringUtils.containsIgnoreCase(e.getMessage(), "Registration exists")) {
      logger.debug("Aborting UI registration due to exception: {}", e.getMessage());
      throw e;
    }
  }

  /**
   * The case-sensitive default-app check runs first so that the app is swapped for another
   * vendor's app before its registration is deleted.
   */
  private void deleteApp(
      String appName, long deviceId, String user, String password,
      UIRegistrationSoapOutbound uiregob, UIConfigurationSoapOutbound uiconfob,
      String servicesPathway) throws Exception {
    logger.debug("deleting app: servicesPathway={}, appName={}", servicesPathway, appName);
    // before deleting, ensure the app is not set as the default app
    String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
    logger.debug("current pathway default application: appName={}", currentApp);
    if (appName.equals(currentApp)) {
      // replace with a non-PaperCut app.
      setNonPaperCutDefaultApp(servicesPathway);
    }
    logger.debug("Removing application: {} on device: {}", appName, deviceId);
    uiregob.deleteRegistration(appName, user, password);
  }

  /**
   * Makes one retry. If the first register fails and the app is the pathway default, the default
   * is moved to another vendor's app and registration is tried again, and a second failure
   * propagates. The returned checksum replaces the caller's stored one.
   */
  private int registerApplication(
      int currentChecksum, String user, String password, UIRegistrationSoapOutbound uiregob,
      UIConfigurationSoapOutbound uiconfob, String appURL, String appName, String appDesc,
      String descURL, String iconURL, String servicesPathway, EIPBrowser eipBrowser)
      throws Exception {
    try {
      return uiregob.register(currentChecksum, appName, appDesc, descURL, iconURL, appURL, user,
          password, eipBrowser);
    } catch (Exception e) {
      logger.debug("failed first register attempt: servicesPathway={}, appName={}", servicesPathway,
          appName, e);
      String currentDefApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
      if (appName.equals(currentDefApp)) {
        // the app is the default service application so the update may
        // fail. So replace it by a non PaperCut app and try again.
        logger.debug(
            "Unable to update or put the application {}  which is set as the "
                + "default app so try again without it set as the default app.",
            appName);
        setNonPaperCutDefaultApp(servicesPathway);
        return uiregob.register(currentChecksum, appName, appDesc, descURL, iconURL, appURL, user,
            password, eipBrowser);
      } else {
        // otherwise it's probably something else: just throw the exception
        throw e;
      }
    }
  }

  /**
   * Builds its own UI config client instead of reusing the caller's. A null or foreign current
   * default takes the else branch and is left unchanged.
   */
  private void removeCurrentDefaultAppIfOurs(String servicesPathway) throws Exception {
    UIConfigurationSoapOutbound uiconfob = createUIConfig();
    String currentApp = uiconfob.getPathwayDefaultApplication(servicesPathway);
    if (PRINT_RELEASE_NAME.equals(currentApp) || HOME_NAME.equals(currentApp)
        || ACCOUNT_SELECT_NAME.equals(currentApp)) {
      // replace our app with a non-PaperCut app as the default app.
      setNonPaperCutDefaultApp(servicesPathway);
    } else {
      logger.debug("Not removing default app on device {} as {} is a non-PaperCut app",
          getDeviceId(), currentApp);
    }
  }

  /**
   * Only "Y" selects the legacy client. Otherwise the compat client is used, with HTTPS taken from
   * CONFIG_USE_HTTPS_DEVICE_CONNECTION defaulting to false. Each call builds a new client from the
   * current config.
   */
  private UIConfigurationSoapOutbound createUIConfig() {
    boolean useOldUIConfig = "Y".equalsIgnoreCase(
        getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_OLD_UI_CONFIG_API));
    if (useOldUIConfig) {
      // use the old way of doing it.
      return new UIConfigurationSoapOutbound(getHostName(), getAdminUser(), getAdminPassword(),
          getVendorName());
    }
    boolean useHTTPS = ExtDeviceUtils.getDeviceConfigBoolean(getDeviceAPI(), getDeviceId(),
        CONFIG_USE_HTTPS_DEVICE_CONNECTION, false);

    return new UIConfigurationSoapOutboundCompat(getHostName(), getAdminUser(),
        getAdminPassword(), getVendorName(), useHTTPS);
  }

  /**
   * When no app from another vendor exists on the pathway, the current default stays unchanged and
   * only an error is logged.
   */
  private void setNonPaperCutDefaultApp(String servicesPathway) throws Exception {
    // for this method. just create what's needed. Saves passing as params.
    UIConfigurationSoapOutbound uiconfob = createUIConfig();
    String nonPaperCutDefaultApp =
        uiconfob.findPathWayApplicationNotFromVendor(servicesPathway, getVendorName());
    if (nonPaperCutDefaultApp != null) {
      logger.debug("Replacing current default pathway application with {} on device: {}",
          nonPaperCutDefaultApp, getDeviceId());

      setPathwayDefaultApplication(uiconfob, servicesPathway, nonPaperCutDefaultApp);
    } else {
      logger.error("Could not find default service application on device: {}", getDeviceId());
    }
  }

  /**
   * If the default app cannot be moved off one of this integration's own apps, nothing is deleted.
   * The three deletions are independent after that, and errors are logged but never thrown.
   */
  private void unregisterUIApplications() {

    String host = getHostName();

    // first step, reset default service application
    UIConfigurationSoapOutbound uiconfob = createUIConfig();
    String servicesPathway;
    try {
      servicesPathway = uiconfob.getServicesPathway();

      logger.debug("Removing default app for device {} if not a PaperCut App", getDeviceId());
      removeCurrentDefaultAppIfOurs(servicesPathway);
    } catch (Throwable e) {
      logger.error("Error removing default services application for device: {}: {}", getDeviceId(),
          e.getMessage());
      // can't do the next step if this failed, so return here.
      return;
    }

    UIRegistrationSoapOutbound uiregob = new UIRegistrationSoapOutbound(host);
    // Each delete is tried independently, so one failure does not stop the others.
    try {
      logger.debug("Removing {} application from device: {}", PRINT_RELEASE_NAME, host);
      uiregob.deleteRegistration(PRINT_RELEASE_NAME, getAdminUser(), getAdminPassword());
    } catch (Throwable e) {
      logger.error("Unable to remove {} from device: {}: {}",
          PRINT_RELEASE_NAME, host, e.getMessage());
    }
    try {
      logger.debug("Removing {} application from device: {}", ACCOUNT_SELECT_NAME, host);
      uiregob.deleteRegistration(ACCOUNT_SELECT_NAME, getAdminUser(), getAdminPassword());
    } catch (Throwable e) {
      logger.error("Unable to remove {} from device: {}: {}",
          ACCOUNT_SELECT_NAME, host, e.getMessage());
    }
    try {
      logger.debug("Removing {} application from device: {}", HOME_NAME, host);
      uiregob.deleteRegistration(HOME_NAME, getAdminUser(), getAdminPassword());
    } catch (Throwable e) {
      logger.error("Unable to remove {} from device: {}: {}",
          HOME_NAME, host, e.getMessage());
    }
  }

  /**
   * Builds the job limits URL that the device calls back for the JBA.
   *
   * @return job limits URL for this device
   */
  private String getJobLimitsAppServerURL() {
    // Uses the server's configured SSL and standard ports together with the same SSL-for-apps rule
    // as the UI apps, so both callbacks share one scheme.
    String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
    long deviceId = getDeviceId();
    String appBaseUrl =
        getAppBaseUrl(serverNetAddress, serverConfig.getServerSslPort(),
            serverConfig.getServerPort(), deviceId);
    return appBaseUrl + JOB_LIMITS_SOAP_PATH + "?" + DEVICE_ID_PARAM + "=" + deviceId;
  }

  // SNMPv3 overrides
  @Override
  protected boolean isSNMPv3Enabled() {
    return snmpv3Enabled;
  }

  @Override
  protected String getSNMPv3AuthUsername() {
    return snmpv3AuthUsername;
  }

  @Override
  protected String getSNMPv3AuthPassword() {
    return snmpv3AuthPassword;
  }

  @Override
  protected String getSNMPv3PrivacyPassword() {
    return snmpv3PrivacyPassword;
  }

  /**
   * Matching is exact and case-sensitive against the enum name. Any other value, including null,
   * falls back to MD5, and privacy protocol likewise falls back to DES.
   */
  @Override
  protected OID getSNMPv3AuthProtocol() {
    if (SNMPConfiguration.Snmpv3AuthProtocol.SHA.name().equals(snmpv3AuthProtocol)) {
      return AuthSHA.ID;
    } else {
      return AuthMD5.ID; // default to MD5 if missing this value
    }
  }

  @Override
  protected OID getSNMPv3PrivacyProtocol() {
    if (SNMPConfiguration.Snmpv3PrivacyProtocol.AES.name().equals(snmpv3PrivacyProtocol)) {
      return PrivAES128.ID;
    } else {
      return PrivDES.ID; // default to DES if missing this value
    }
  }

  /**
   * Fills every missing or non-Y/N config with its default, refreshes the cached device functions
   * and reloads SNMPv3 settings. It must run before setup so that _functions and the SNMPv3 state
   * are set.
   */
  @Override
  public void readAndVerifyConfiguration() {

    readAndVerifyCommonConfiguration();

    ExtDeviceAPI api = getDeviceAPI();
    long deviceId = getDeviceId();
    _functions = api.getDeviceFunctions(deviceId);

    verifyProperty(CONFIG_ACCOUNT_INITIAL_TAB, "list");
    verifyBooleanProperty(CONFIG_SUPPORT_SWITCH_MODE, false);
    verifyProperty(CONFIG_USE_SESSION_API, "DEFAULT");

    // migrate the show release on login value where necessary.
    verifyBooleanProperty(CONFIG_RELEASE_SHOW_ON_LOGIN, true);
    // Applies only when the register-as-default key is not yet Y or N. It then copies the
    // release-show-on-login value defaulted just above, so "N" there gives "N" here.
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
    verifyBooleanProperty(CONFIG_USE_OLD_UI_CONFIG_API, false); // default to the new way.
    verifyBooleanProperty(CONFIG_SUPPORTS_UI_REGISTRATION, false);
    String value = api.getDeviceConfig(deviceId, CONFIG_SUPPORTS_UI_REGISTRATION);
    // Seeds UI registration support from the stored flag. A later registerUIApplications run may
    // overwrite it with true or false.
    _convAuthManager.registerUIRegisterSupport(deviceId, value.equalsIgnoreCase("Y"));

    verifyProperty(CONFIG_USE_SSL_FOR_APPS, "DEFAULT");
    verifyProperty(CONFIG_WELCOME_TEXT, WELCOME_TEXT_DEFAULT_VALUE);
    verifyProperty(CONFIG_LOCALE_OVERRIDE, LOCALE_OVERRIDE_DEFAULT_VALUE);
    verifyBooleanProperty(CONFIG_LOCK_DEVICE, true);
    verifyBooleanProperty(CONFIG_FORCE_WIDGET_KEYBOARD, false);
    verifyProperty(CONFIG_HEADER_BACKGROUND_COLOR, HEADER_BACKGROUND_COLOR_DEFAULT);
    verifyProperty(CONFIG_HEADER_TEXT_COLOR, HEADER_TEXT_COLOR_DEFAULT);
    verifyBooleanProperty(
        CONFIG_SKIP_RELEASE_SCREEN_WHEN_NO_JOBS, SKIP_RELEASE_SCREEN_WHEN_NO_JOBS_DEFAULT);
    verifyProperty(CONFIG_GUEST_ACCESS, "DEFAULT");
    verifyProperty(ACCESS_DEVICE_BUTTON_LABEL, "DEFAULT");

    verifyBooleanProperty(CONFIG_DMP_CHARGE_ACCOUNT_BY_START_TIME, false);
    // Disable SNMPv3 as default
    verifyBooleanProperty("snmpv3.enabled", false);
    // Disable number pad as default
    verifyBooleanProperty(CONFIG_ID_NUMBER_PAD, false);
    verifyBooleanProperty(CONFIG_PIN_NUMBER_PAD, false);

    verifyBooleanProperty(CONFIG_USE_HTTPS_DEVICE_CONNECTION, false);

    // snmpv3 settings
    snmpv3Enabled = "Y".equals(getDeviceAPI().getDeviceConfig(getDeviceId(),
        "snmpv3.enabled"));

    // The enable check uses a case-sensitive "Y", unlike the equalsIgnoreCase checks elsewhere.
    // When it is off, the credential fields keep any earlier values, but isSNMPv3Enabled returns
    // false so those values go unused.
    if (snmpv3Enabled) {
      snmpv3AuthUsername = getDeviceAPI().getDeviceConfig(getDeviceId(),
          "snmpv3.username");
      snmpv3AuthPassword = getDeviceAPI().getDeviceConfig(getDeviceId(),
          "snmpv3.auth-password");
      snmpv3AuthProtocol = getDeviceAPI().getDeviceConfig(getDeviceId(),
          "snmpv3.auth-protocol");
      snmpv3PrivacyPassword = getDeviceAPI().getDeviceConfig(getDeviceId(),
          "snmpv3.privacy-password");
      snmpv3PrivacyProtocol =
          getDeviceAPI().getDeviceConfig(getDeviceId(), "snmpv3.privacy-protocol");
    }
  }

  /**
   * A device registered as the print-only type that reports scanning support is stopped through
   * forceRequestStop, which throws. A failed scan query counts as single-function, so the device
   * keeps running.
   */
  @Override
  protected void validateDeviceType(long deviceId) {
    String registeredDeviceTypeName = getDeviceAPI().getRegisteredDeviceType(deviceId).getType();
    boolean isPrintOnlyDeviceType =
        registeredDeviceTypeName.equals("EXT_XEROX_EIP2_PO");
    if (isPrintOnlyDeviceType && isMultiFunctionDevice()) {
      String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY,
          new String[0]);
      String errorMessage = Messages.getString(MessagesPackage.class, MESSAGE_INVALID_DEVICE_TYPE_KEY,
          new String[0]);
      forceRequestStop(statusMessage, errorMessage);
    }
  }

  protected boolean isMultiFunctionDevice() {
    DeviceConfigurationSoapOutbound soapOutbound =
        new DeviceConfigurationSoapOutbound(getHostName());
    try {
      XeroxScanCapabilities scanCapabilities = soapOutbound.getScanCapabilities(false);
      return scanCapabilities.isScanningSupported();
    } catch (Exception e) {
      logger.error("Unable to determine if device {} is an MFD or SFD from scan capabilities.",
          getDeviceId(), e);
      return false;
    }
  }

  /**
   * Stops the device, marks the status failed and records the error before setting the stop flag.
   * It always ends by throwing ExtDeviceStopRequestedException, so the caller never continues.
   */
  private void forceRequestStop(String statusMessage, String errorMessage) {
    long deviceId = getDeviceId();
    ExtDeviceAPI api = getDeviceAPI();

    api.stopDevice(deviceId);
    api.updateDeviceStatus(deviceId, false, statusMessage);
    api.setDeviceErrorState(deviceId, errorMessage);
    this.setStopRequested(true);
    throw new ExtDeviceStopRequestedException(errorMessage);
  }

  /**
   * Migrates the legacy password keys. If either is non-blank, snmpv3.enabled becomes "Y" only
   * when both are set, and in that case the username and passwords are copied with MD5/DES
   * protocols. The legacy attributes are then removed and the printer saved, so the block runs
   * once. With both blank, nothing changes.
   */
  private void convertSnmpv3Configs() {
    ExtDeviceAPI api = getDeviceAPI();
    long deviceId = getDeviceId();
    String oldSnmpv3AuthPassword = api.getDeviceConfig(deviceId, CONFIG_SNMP_V3_AUTH_PASSWORD);
    String oldSnmpv3PrivacyPassword =
        api.getDeviceConfig(deviceId, "ext-device.xerox.snmp-v3-privacy-password");

    // if any of the old SNMPv3 configs (password-based) are non-blank, migrate them to the new
    // settings and remove the old ones. SNMPv3 is only enabled if both passwords are set.
    if (StringUtils.isNotBlank(oldSnmpv3AuthPassword)
        || StringUtils.isNotBlank(oldSnmpv3PrivacyPassword)) {
      logger.debug("Deleting old SNMP v3 device configs and updating to new SNMP v3 printer attributes");

      snmpv3Enabled = StringUtils.isNotBlank(oldSnmpv3AuthPassword)
          && StringUtils.isNotBlank(oldSnmpv3PrivacyPassword);

      api.setDeviceConfig(deviceId, "snmpv3.enabled",
          snmpv3Enabled ? "Y" : "N");

      if (snmpv3Enabled) {
        // copy the old values over to the new settings
        snmpv3AuthUsername = api.getDeviceConfig(deviceId, CONFIG_SNMP_V3_AUTH_USERNAME);
        snmpv3AuthPassword = oldSnmpv3AuthPassword;
        snmpv3AuthProtocol = SNMPConfiguration.Snmpv3AuthProtocol.MD5.name();
        snmpv3PrivacyPassword = oldSnmpv3PrivacyPassword;
        snmpv3PrivacyProtocol = SNMPConfiguration.Snmpv3PrivacyProtocol.DES.name();

        api.setDeviceConfig(deviceId, "snmpv3.username",
            snmpv3AuthUsername);

        api.setDeviceConfig(deviceId, "snmpv3.auth-password",
            snmpv3AuthPassword);

        api.setDeviceConfig(deviceId, "snmpv3.privacy-password",
            snmpv3PrivacyPassword);

        api.setDeviceConfig(deviceId, "snmpv3.auth-protocol",
            snmpv3AuthProtocol);

        api.setDeviceConfig(deviceId, "snmpv3.privacy-protocol",
            snmpv3PrivacyProtocol);
      }

      // now remove the old values.
      PrinterInterface p = printerManager.getPrinterById(deviceId);
      // A missing printer raises IllegalStateException after the new keys were already written, so
      // the legacy attributes then stay and the migration repeats on the next initialisation.
      Preconditions.checkState(p != null, "Printer %s does not exist", deviceId);

      p.getAttributes().remove(CONFIG_SNMP_V3_AUTH_USERNAME);
      p.getAttributes().remove(CONFIG_SNMP_V3_AUTH_PASSWORD);
      p.getAttributes().remove("ext-device.xerox.snmp-v3-privacy-password");

      printerManager.savePrinter(p);
    }
  }

  /**
   * A blank value, meaning null, empty or whitespace, is replaced by defaultValue, and any
   * non-blank value is kept as is.
   */
  protected void verifyProperty(String config, String defaultValue) {
    ExtDeviceAPI api = getDeviceAPI();
    long deviceId = getDeviceId();
    String v = api.getDeviceConfig(getDeviceId(), config);
    if (StringUtils.isBlank(v)) {
      // set defaults if non present
      api.setDeviceConfig(deviceId, config, defaultValue);
    }
  }

  /**
   * Anything other than Y or N, in any case, is overwritten. An old "CHECKED" value or a missing
   * key becomes "Y" when defaultValue is true, while an existing "n" is kept.
   */
  protected void verifyBooleanProperty(String config, boolean defaultValue) {
    ExtDeviceAPI api = getDeviceAPI();
    long deviceId = getDeviceId();
    String v = api.getDeviceConfig(getDeviceId(), config);
    if (!"N".equalsIgnoreCase(v) && !"Y".equalsIgnoreCase(v)) {
      // if "old" style config (CHECKED), or no config at all:
      // this means use the current (more appropriate) default value for consistency
      api.setDeviceConfig(deviceId, config, defaultValue ? "Y" : "N");
    }
  }
}

package biz.brarorex.ricohmfd;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;
import biz.brarorex.ricohmfd.utils.IOUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.PanelMode;
import jp.co.velralio.dsdk.system.SystemInfo;
import jp.co.velralio.dsdk.xlet.XletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientConfig {
    private static final Logger logger = Logger.getLogger(ClientConfig.class);

    public static final String FINGERPRINT_ALGORITHM = "SHA1";

    private static final String GLOBAL_CONFIG_FILE = "global.config";
    private static final String DEVICE_CONFIG_FILE = "device.config";
    private static final String MESSAGE_CONFIG_FILE = "message.config";
    private static final String DEVICE_SPECIFIC_PREFIX = "ext-device.ricoh.";

    private static final String CONFIG_NONE = "NONE";
    private static final String CONFIG_NOT_DEFINED = "NOT-DEFINED";
    private static final String CONFIG_DISABLED = "DISABLED";
    private static final String CONFIG_DEFAULT = "DEFAULT";

    private static final String ADMIN_USERNAME_KEY = "admin-username";
    private static final String ADMIN_PASSWORD_KEY = "admin-password";

    private static final String CONFIG_VERSION_KEY = "config-version";
    private static final String SERVER_NAME_KEY = "server-name";
    private static final String SERVER_PORT_KEY = "server-port";
    private static final String SSL_PROTOCOL_KEY = "ssl-protocol";
    private static final String TRUSTED_SERVER_FINGERPRINT_KEY = "trusted-server-fingerprint";
    private static final String UNIQUE_NAME_KEY = "unique-name";

    private static final int DEFAULT_ADDRESS_BOOK_OPEN_TIMEOUT_SECS = 5;
    private static final long DEFAULT_ADDRESS_BOOK_CLOSE_WAIT_MILLIS = 0;

    private static final long DEFAULT_INACTIVITY_TIMEOUT_MS = 60 * 1000;
    private static final long MIN_INACTIVITY_TIMEOUT_MS = 10 * 1000;

    private static final int DEFAULT_ACCOUNT_CONFIRMATION_AUTO_SWITCH_MS = 8 * 1000;
    private static final int MAX_ACCOUNT_CONFIRMATION_AUTO_SWITCH_MS = 60 * 1000;

    private static final long DEFAULT_OFFLINE_DELAY_MS = 120L * 1000;

    private static final int DEFAULT_SCAN_PROMPT_TIMEOUT_MS = 30 * 1000;

    private static final String DEFAULT_SNMP_COMMUNITY = "public";

    private XletContext _xletContext;

    private String _serverHostname = "";
    private int _serverPort = 9192;
    private String _appServerDisplayName = "";
    private String _appServerVersion = "";
    private int _appServerHttpPort;

    private String _appVersion = "";

    private Color _headerFontColor = Color.WHITE;

    private boolean _deviceFunctionCopier;
    private boolean _deviceFunctionScanner;
    private boolean _deviceFunctionFax;
    private boolean _deviceFunctionReleaseStation;
    private boolean _releaseAnyMode = false;

    private Set _allowedAuthModes;
    private String _autoLoginUsername;
    private boolean _authMaskID = false;
    private boolean _authIDPinRequired = false;
    private boolean _authCardPinRequired = false;

    private String _adminUsername = "";
    private String _adminPassword = "";

    private String _sslProtocol = "TLS";

    // Fingerprint of the trusted server SSL certificate
    private String _trustedServerFingerprint = "";

    private boolean _disabledByAdmin = false;

    // Device-specific custom messages
    private String _customWelcomeText = "";
    private String _customOfflineWelcomeText = "";
    private String _copierEnabledText = "";

    private String _configLastUpdatedStr = "";

    private String _deviceIP = "127.0.0.1";

    private String _deviceMaxPaperSize = "";
    private String _deviceModelCode = "";
    private String _deviceSerialNo = "";

    // Panel size from the system property or PanelMode.getPanelMode(), e.g.
    // WVGA or uWVGA
    private String _devicePanelSize = "";

    private boolean _devicePanelColor = true;

    private String _xletProductID = "";

    // Paper size and duplex limit reference pages are based on
    private String _limitReferencePaperSize = "A4";
    private boolean _limitReferenceDuplex = false;

    // NO limit
    private int _sessionPageLimit = Integer.MAX_VALUE;
    private String _sessionPageLimitText = "";

    // Default small/large paper sizes
    private String _paperSizeSmall = "A4";
    private String _paperSizeLarge = "A3";

    // Enable global scan SSO
    private boolean _enableGlobalScanSSO = true;

    // Global scan SSO domain and home directory template
    private String _globalScanSSODomain = "";
    private String _globalScanSSOHomeDirTemplate = "";

    private String _shortcutButton1Label = "";
    private String _shortcutButton1Target = "";
    private String _shortcutButton2Label = "";
    private String _shortcutButton2Target = "";

    private final ArrayList _permissionProductIds = new ArrayList();

    private boolean _scanToMe = false;
    private long _scanToMeAddressBookCloseWaitMillis = DEFAULT_ADDRESS_BOOK_CLOSE_WAIT_MILLIS;
    private int _scanToMeAddressBookOpenTimeoutSecs = DEFAULT_ADDRESS_BOOK_OPEN_TIMEOUT_SECS;
    private String _scanToMeButtonLabel = "";

    private boolean _showCost = true;
    private boolean _showDeviceFunctions = true;
    private boolean _showPrinterErrors = true;
    private boolean _cardReaderAllowSleep = false;
    private boolean _swipeLogoutEnabled = true;
    private String _initialScreen = "COPY";
    private boolean _forceQwertySoftKeyboard = false;
    private boolean _showAccountConfirmation = true;
    private int _accountConfirmationAutoSwitchMillis = DEFAULT_ACCOUNT_CONFIRMATION_AUTO_SWITCH_MS;
    private boolean _snmpJobDetectionEnabled = true;
    private String _snmpCommunity = DEFAULT_SNMP_COMMUNITY;

    private DecimalFormat _balanceFormat = new DecimalFormat();

    // Configuration information for specifics models of device
    private RicohSNMPReader.RicohMIBConfig _mibConfig = new RicohSNMPReader.RicohMIBConfig();
    private boolean _mibConfiguredDynamically = false;

    private String _homeDirectory = "";
    private String _installDirectory = "";

    private long _inactivityTimeMillis = DEFAULT_INACTIVITY_TIMEOUT_MS;

    private boolean _releaseAllAllowed = true;

    private boolean _offlineEnabled = false;
    private long _offlineDelayMs = DEFAULT_OFFLINE_DELAY_MS;
    private boolean _offlineUnlockRequired = false;
    private String _offlineUnlockCode = "";

    private boolean integratedScanningEnabled;
    private long scanPromptTimeoutMillis = DEFAULT_SCAN_PROMPT_TIMEOUT_MS;
    private boolean highCompressionPdfEnabled = false;
    private boolean homeScreenMandatory = false;

    private static final String RUNTIME_CONFIG_FILE = "runtime-config.properties";

    private final int CURRENT_RUNTIME_CONFIG_VERSION = 1;
    private String _deviceUniqueName = "";

    private Locale _localeOverride;
    private boolean remoteLoggingEnabled = false;

    private static ClientConfig _instance;

    private ClientConfig() {
    }

    public static synchronized ClientConfig getInstance() {
        if (_instance == null) {
            _instance = new ClientConfig();
        }
        return _instance;
    }

    public synchronized void loadConfigFromXletContext(XletContext ctx) {
        _homeDirectory = (String) ctx.getXletProperty("jp.co.velralio.dsdk.xlet.home");
        _xletProductID = (String) ctx.getXletProperty("jp.co.velralio.dsdk.xlet.productID");

        // Required at start-up for config file names/paths
        _installDirectory = (String) ctx.getXletProperty("jp.co.velralio.dsdk.xlet.installedPath");
        try {
            _installDirectory = new File(_installDirectory).getCanonicalPath();
        } catch (IOException e) {
            logger.error("Unable to canonicalize install directory. " + e.getMessage(), e);
        }

        // Grab deviceSerialNo if possible
        SystemInfo info = new SystemInfo();
        _deviceSerialNo = StringUtils.trimToEmpty(info.getProperty("dsdk.machine.serialcode"));

        String args[] = (String[]) ctx.getXletProperty("jp.co.velralio.dsdk.xlet.args");
        if ((args != null) && (args.length > 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Application arguments: " + StringUtils.join(args, ", "));
            }

            for (int i = 0; i < args.length; i++) {
                String arg = StringUtils.trimToEmpty(args[i]);
                int equalsIndex = arg.indexOf('=');
                if (equalsIndex >= 0) {
                    String name = StringUtils.trimToEmpty(arg.substring(0, equalsIndex)).toLowerCase();
                    String value = StringUtils.trimToEmpty(arg.substring(equalsIndex + 1));

                    if (name.equals("version")) {
                        _appVersion = value;

                    } else if (name.equals(SERVER_NAME_KEY)) {
                        if (value.length() > 0) {
                            // Only override the server name if the argument
                            // is not empty.
                            _serverHostname = value;
                            logger.info("Using server name DALP argument: " + value);
                        }
                    }
                }
            }
        }
    }

    public synchronized void loadConfigFromSystemProperties() {
        _devicePanelSize = StringUtils.trimToEmpty(System.getProperty("dsdk.panel.size"));
        if (StringUtils.isBlank(_devicePanelSize)) {
            _devicePanelSize = PanelMode.getPanelMode();
            if (StringUtils.isBlank(_devicePanelSize)) {
                // Default to WVGA
                _devicePanelSize = "WVGA";
            }
        }

        String s = StringUtils.trimToEmpty(System.getProperty("dsdk.panel.colormode")).toUpperCase();
        _devicePanelColor = (s.indexOf("COLOR") >= 0);

        _deviceMaxPaperSize = System.getProperty("dsdk.function.print.maxsize");
        _deviceModelCode = System.getProperty("dsdk.machine.model.name");
    }

    public synchronized void loadConfigFromFiles() {
        loadConfigFromFile();
        loadRuntimeConfigFromFile();
        loadCachedServerConfig();
    }

    private void loadConfigFromFile() {
        File connectionFile = new File(_installDirectory, "config.properties");
        Properties p = loadConfigFile(connectionFile);

        String s = p.getProperty(SERVER_NAME_KEY);
        if (StringUtils.isNotBlank(s)) {
            setServerHostname(s);
        }
        s = p.getProperty(SERVER_PORT_KEY);
        if (StringUtils.isNotBlank(s)) {
            try {
                int port = Integer.parseInt(s);
                setServerPort(port);
            } catch (NumberFormatException nfe) {
                logger.error("Server port invalid format (" + s + ") - using port: " + _serverPort);
            }
        }
        // If running in the emulator, and no settings saved then default to
        // loopback.
        if (RicohUtils.runningInEmulator() && StringUtils.isBlank(_serverHostname)) {
            logger.debug("Running in emulator and no connection details provided, connecting to localhost.");
            _serverHostname = "127.0.0.1";
        }

        Color c = parseColorProperty(p, "header-font-color");
        if (c != null) {
            _headerFontColor = c;
        }

        s = StringUtils.trimToNull(p.getProperty("device-name"));
        if (StringUtils.isNotBlank(s)) {
            setDeviceUniqueName(s);
        }

        s = StringUtils.trimToNull(p.getProperty(ADMIN_USERNAME_KEY));
        if (StringUtils.isNotBlank(s)) {
            setAdminUsername(s);
        }

        s = StringUtils.trimToNull(p.getProperty(ADMIN_PASSWORD_KEY));
        if (StringUtils.isNotBlank(s)) {
            setAdminPassword(s);
        }

        s = StringUtils.trimToNull(p.getProperty(SSL_PROTOCOL_KEY));
        if (StringUtils.isNotBlank(s)) {
            setSslProtocol(s);
        }

        s = StringUtils.trimToNull(p.getProperty(TRUSTED_SERVER_FINGERPRINT_KEY));
        if (StringUtils.isNotBlank(s)) {
            setTrustedServerFingerprint(s);
        }
    }

    private Color parseColorProperty(Properties p, String propName) {
        String propVal = StringUtils.trimToEmpty(p.getProperty(propName));
        Color c = null;
        if (StringUtils.isNotBlank(propVal)) {
            try {
                c = Color.decode(propVal);
            } catch (Exception e) {
                logger.error("Unable to parse '" + propName + "' color: " + propVal);
            }
        }
        return c;
    }

    private void loadRuntimeConfigFromFile() {
        File confFile = new File(_homeDirectory, RUNTIME_CONFIG_FILE);
        Properties p = loadConfigFile(confFile);

        String v = p.getProperty(CONFIG_VERSION_KEY);
        if (StringUtils.isBlank(v)) {
            if (logger.isDebugEnabled()) {
                logger.debug("No valid runtime config file. Requires configuration.");
            }
            return;
        }
        int runtimeConfigVersion;
        try {
            runtimeConfigVersion = Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Loading runtime config version: " + runtimeConfigVersion);
        }

        String s = p.getProperty(SERVER_NAME_KEY);
        if (StringUtils.isNotBlank(s)) {
            setServerHostname(s);
        }

        s = p.getProperty(SERVER_PORT_KEY);
        if (StringUtils.isNotBlank(s)) {
            try {
                int port = Integer.parseInt(s);
                setServerPort(port);
            } catch (NumberFormatException nfe) {
                logger.error("Server port invalid format (" + s + ") - using port: " + _serverPort);
            }
        }

        _deviceUniqueName = StringUtils.trimToEmpty(p.getProperty(UNIQUE_NAME_KEY));
        if (StringUtils.isBlank(_deviceUniqueName)) {
            logger.error("Runtime config file doesn't contain a valid unique name.");
        }

        // Runtime values for admin credentials, SSL protocol and server
        // fingerprint override previously loaded values when present.
        s = StringUtils.trimToNull(p.getProperty(ADMIN_USERNAME_KEY));
        if (StringUtils.isNotBlank(s)) {
            setAdminUsername(s);
        }

        s = StringUtils.trimToNull(p.getProperty(ADMIN_PASSWORD_KEY));
        if (StringUtils.isNotBlank(s)) {
            setAdminPassword(s);
        }

        s = StringUtils.trimToNull(p.getProperty(SSL_PROTOCOL_KEY));
        if (StringUtils.isNotBlank(s)) {
            setSslProtocol(s);
        }

        s = StringUtils.trimToNull(p.getProperty(TRUSTED_SERVER_FINGERPRINT_KEY));
        if (StringUtils.isNotBlank(s)) {
            setTrustedServerFingerprint(s);
        }
    }

    public void saveRuntimeConfigFile() throws IOException {
        File confFile = new File(_homeDirectory, RUNTIME_CONFIG_FILE);

        Properties p = new Properties();
        p.setProperty(CONFIG_VERSION_KEY, String.valueOf(CURRENT_RUNTIME_CONFIG_VERSION));
        p.setProperty(UNIQUE_NAME_KEY, StringUtils.trimToEmpty(_deviceUniqueName));
        p.setProperty(SERVER_NAME_KEY, StringUtils.trimToEmpty(_serverHostname));
        p.setProperty(SERVER_PORT_KEY, String.valueOf(_serverPort));

        // Admin user name, password and fingerprint are saved only if set
        if (StringUtils.isNotBlank(_adminUsername)) {
            p.setProperty(ADMIN_USERNAME_KEY, StringUtils.trimToEmpty(_adminUsername));
        }
        if (StringUtils.isNotBlank(_adminPassword)) {
            p.setProperty(ADMIN_PASSWORD_KEY, StringUtils.trimToEmpty(_adminPassword));
        }
        p.setProperty(SSL_PROTOCOL_KEY, StringUtils.trimToEmpty(_sslProtocol));
        if (StringUtils.isNotBlank(_trustedServerFingerprint)) {
            p.setProperty(TRUSTED_SERVER_FINGERPRINT_KEY, StringUtils.trimToEmpty(_trustedServerFingerprint));
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(confFile);
            p.store(fos, "Device configuration.  Do not edit.");
        } catch (IOException e) {
            logger.error("Error saving runtime configuration file. " + e.getMessage(), e);
            throw e;
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    public synchronized void loadCachedServerConfig() {
        File file = new File(_homeDirectory, GLOBAL_CONFIG_FILE);
        if (file.exists()) {
            try {
                Hashtable global = (Hashtable) IOUtils.deserializeObjectFromFile(file);
                loadGlobalConfig(global);
            } catch (Exception e) {
                logger.error("Error loading cached global.config", e);
            }
        }

        file = new File(_homeDirectory, DEVICE_CONFIG_FILE);
        if (file.exists()) {
            try {
                Hashtable device = (Hashtable) IOUtils.deserializeObjectFromFile(file);
                loadDeviceConfig(device, new Hashtable());
            } catch (Exception e) {
                logger.error("Error loading cached device.config", e);
            }
        }

        file = new File(_homeDirectory, MESSAGE_CONFIG_FILE);
        if (file.exists()) {
            try {
                Hashtable messages = (Hashtable) IOUtils.deserializeObjectFromFile(file);
                loadMessageConfig(messages, new Hashtable());
            } catch (Exception e) {
                logger.error("Error loading cached message.config", e);
            }
        }
    }

    public synchronized void loadGlobalConfigFromServer(Hashtable configs) {
        loadGlobalConfig(configs);
        saveConfigCache(configs, GLOBAL_CONFIG_FILE);
    }

    private void loadGlobalConfig(Hashtable configs) {
        logger.debug("Loading global configuration");

        String currencySymbol = StringUtils.trimToEmpty((String) configs.get("currency-symbol"));
        boolean currencySymbolPositionAtStart = !Boolean.FALSE.equals(configs.get("currency-symbol-position-start"));

        char decimalSymbol = '.';
        String v = StringUtils.trimToEmpty((String) configs.get("decimal-symbol"));
        if (v.startsWith(".") || v.startsWith(",")) {
            decimalSymbol = v.charAt(0);
        }

        int numBalanceDecimals = 2;
        Integer i = (Integer) configs.get("balance-decimals");
        if (i != null) {
            numBalanceDecimals = i.intValue();
        }

        setCreditFormattingSettings(currencySymbol, currencySymbolPositionAtStart, decimalSymbol, numBalanceDecimals);

        v = StringUtils.trimToEmpty((String) configs.get("app-server-name"));
        if (StringUtils.isNotBlank(v)) {
            setAppServerDisplayName(v);
        }
        v = StringUtils.trimToEmpty((String) configs.get("app-server-version"));
        if (StringUtils.isNotBlank(v)) {
            setAppServerVersion(v);
        }
        Integer httpPort = (Integer) configs.get("app-server-http-port");
        if (httpPort != null) {
            setAppServerHttpPort(httpPort.intValue());
        }

        v = (String) configs.get("server-locale");

        // Get standard paper sizes for locale
        setPaperSizeSmall(DeviceUtils.getDefaultSmallPaperSize(v));
        setPaperSizeLarge(DeviceUtils.getDefaultLargePaperSize(v));
    }

    public synchronized void loadDeviceConfigFromServer(Hashtable configs, Hashtable newConfigs) {
        loadDeviceConfig(configs, newConfigs);
        saveConfigCache(configs, DEVICE_CONFIG_FILE);
    }

    private void loadDeviceConfig(Hashtable configs, Hashtable newConfigs) {
        logger.debug("Loading device configuration");

        loadDeviceSystemConfig(configs);
        loadDeviceSpecificConfig(configs, newConfigs);
    }

    /**
     * system.* properties, applicable to all devices
     */
    private void loadDeviceSystemConfig(Hashtable configs) {
        String v = (String) configs.get("system.device-function");
        if (StringUtils.isNotBlank(v)) {
            setDeviceFunctionCopier(v.indexOf("COPIER") >= 0);
            setDeviceFunctionScanner(v.indexOf("SCANNER") >= 0);
            setDeviceFunctionFax(v.indexOf("FAX") >= 0);
            setDeviceFunctionReleaseStation(v.indexOf("RELEASE_STATION") >= 0);
        }

        if (!isDeviceFunctionCopier() && !isDeviceFunctionScanner() && !isDeviceFunctionFax()
                && !isDeviceFunctionReleaseStation()) {
            // No device functions defined. Set to handle at least copier jobs.
            logger.warn("No functions defined, assuming copier. " + v);
            setDeviceFunctionCopier(true);
            setDeviceFunctionScanner(false);
            setDeviceFunctionFax(false);
            setDeviceFunctionReleaseStation(false);
        }

        setAuthenticationModes((String) configs.get("system.allowed-auth-modes"),
                (String) configs.get("system.auto-login-user-name"));

        v = (String) configs.get("system.auth-mask-id-number");
        setAuthMaskID(parseStringYesNo(v, false));

        v = (String) configs.get("system.disabled-by-admin");
        setDisabledByAdmin(parseStringYesNo(v, false));

        v = (String) configs.get("system.config-last-updated");
        setConfigLastUpdatedStr(StringUtils.trimToEmpty(v));

        v = (String) configs.get("system.auth-id-login-requires-pin");
        setAuthIDPinRequired(parseStringYesNo(v, false));

        v = (String) configs.get("system.auth-card-login-requires-pin");
        setAuthCardPinRequired(parseStringYesNo(v, false));

        v = (String) configs.get("system.is-release-any");
        setReleaseAnyMode(parseStringYesNo(v, false));

        v = (String) configs.get("system.account-confirmation");
        setShowAccountConfirmation(parseStringYesNo(v, true));

        v = (String) configs.get("system.allow-release-all");
        setReleaseAllAllowed(parseStringYesNo(v, true));

        v = (String) configs.get("system.swipe-logout-enabled");
        setSwipeLogoutEnabled(parseStringYesNo(v, true));

        v = (String) configs.get("system.offline-mode-enabled");
        setOfflineEnabled(parseStringYesNo(v, false));

        long offlineDelayMs = DEFAULT_OFFLINE_DELAY_MS;
        v = (String) configs.get("system.offline-delay-seconds");
        if (StringUtils.isNotBlank(v)) {
            try {
                long offlineDelaySeconds = Long.parseLong(v);
                offlineDelayMs = offlineDelaySeconds * 1000;
            } catch (NumberFormatException e) {
                logger.warn("Problem parsing offline delay: " + v);
            }
        }
        setOfflineDelay(offlineDelayMs);

        v = (String) configs.get("system.offline-unlock-required");
        setOfflineUnlockRequired(parseStringYesNo(v, false));

        v = (String) configs.get("system.offline-unlock-code");
        setOfflineUnlockCode(StringUtils.trimToEmpty(v));

        long inactivityTimeout = DEFAULT_INACTIVITY_TIMEOUT_MS;
        v = (String) configs.get("system.inactivity-timeout-secs");
        if (StringUtils.isNotBlank(v)) {
            try {
                inactivityTimeout = (Long.parseLong(v) * 1000);
                inactivityTimeout = Math.max(inactivityTimeout, MIN_INACTIVITY_TIMEOUT_MS);
            } catch (NumberFormatException e) {
                logger.warn("Problem parsing inactivity timeout secs: " + v);
            }
        }

        v = (String) configs.get("system.integrated-scanning.enabled");
        setIntegratedScanningEnabled(parseStringYesNo(v, false));

        v = (String) configs.get("system.home-screen.mandatory");
        setHomeScreenMandatory(parseStringYesNo(v, false));

        setInactivityTimeMillis(inactivityTimeout);

        v = (String) configs.get("system.remote-logging.enabled");
        setRemoteLoggingEnabled(parseStringYesNo(v, false));
    }

    /**
     * ext-device.ricoh.* properties, applicable only to Ricoh devices
     */
    private void loadDeviceSpecificConfig(Hashtable configs, Hashtable newConfigs) {
        setLimitReferencePaperSize(getConfig("limit-reference.paper-size", getPaperSizeSmall(), configs, newConfigs));
        setLimitReferenceDuplex(getConfig("limit-reference.duplex", false, configs, newConfigs));

        String v = getConfig("session-page-limit", CONFIG_NONE, configs, newConfigs);
        int pageLimit = Integer.MAX_VALUE; // No limit
        if (!CONFIG_NONE.equalsIgnoreCase(v)) {
            try {
                pageLimit = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                logger.warn("Problem parsing session page limit: " + v);
            }
        }
        setSessionPageLimit(pageLimit);

        setEnableGlobalScanSSO(getConfig("global-scan-nx-sso.enabled", false, configs, newConfigs));
        v = getConfig("global-scan-nx-sso.domain", CONFIG_NOT_DEFINED, configs, newConfigs);
        if (CONFIG_NOT_DEFINED.equalsIgnoreCase(v)) {
            v = "";
        }
        setGlobalScanSSODomain(v);
        v = getConfig("global-scan-nx-sso.home-dir-template", CONFIG_NOT_DEFINED, configs, newConfigs);
        if (CONFIG_NOT_DEFINED.equalsIgnoreCase(v)) {
            v = "";
        }
        setGlobalScanSSOHomeDirTemplate(v);

        setShortcutButton1Label(getConfig("app-button1.label", "Application 1", configs, newConfigs));
        setShortcutButton1Target(getConfig("app-button1.product-id", CONFIG_DISABLED, configs, newConfigs));
        setShortcutButton2Label(getConfig("app-button2.label", "Application 2", configs, newConfigs));
        setShortcutButton2Target(getConfig("app-button2.product-id", CONFIG_DISABLED, configs, newConfigs));

        // Reset permission IDs from config
        ArrayList permProdIds = getPermissionProductIds();
        permProdIds.clear();
        // Always allow this xlet's product ID
        permProdIds.add(getXletProductID());
        v = getConfig("permission-product-ids", CONFIG_DEFAULT, configs, newConfigs);
        if (!CONFIG_DEFAULT.equalsIgnoreCase(v)) {
            // Add the custom product ids
            String[] vs = StringUtils.split(v, ",");
            for (int index = 0; index < vs.length; index++) {
                String pid = vs[index];
                if (StringUtils.isNotBlank(pid)) {
                    permProdIds.add(pid.trim());
                }
            }
        }

        loadScanToMeConfig(configs, newConfigs);

        setShowCost(getConfig("release-show-cost", true, configs, newConfigs));
        setShowDeviceFunctions(getConfig("release-show-device-functions", true, configs, newConfigs));
        setShowPrinterErrors(getConfig("release-show-printer-errors", true, configs, newConfigs));
        setCardReaderAllowSleep(getConfig("card-reader.allow-sleep", false, configs, newConfigs));
        setInitialScreen(getConfig("initial-screen", "COPY", configs, newConfigs).toUpperCase());

        v = getConfig("locale", CONFIG_DEFAULT, configs, newConfigs);
        Locale locale = null;
        if (!CONFIG_DEFAULT.equalsIgnoreCase(v)) {
            locale = Messages.getLocaleFromString(v);
        }
        setLocaleOverride(locale);

        setForceQwertySoftKeyboard(getConfig("force-qwerty-soft-keyboard", false, configs, newConfigs));

        int autoSwitchMs = DEFAULT_ACCOUNT_CONFIRMATION_AUTO_SWITCH_MS;
        v = getConfig("account-confirm.auto-switch.seconds", CONFIG_DEFAULT, configs, newConfigs);
        if (!CONFIG_DEFAULT.equalsIgnoreCase(v)) {
            // If the user has set a custom value then make sure it's a valid
            // number otherwise use default.
            try {
                int autoSwitchSecs = Integer.parseInt(v);
                autoSwitchMs = autoSwitchSecs * 1000;

                // Cap at the maximum
                autoSwitchMs = Math.min(autoSwitchMs, MAX_ACCOUNT_CONFIRMATION_AUTO_SWITCH_MS);

            } catch (NumberFormatException e) {
                logger.warn("Problem parsing auto-switch secs: " + v);
            }
        }
        setAccountConfirmationAutoSwitchMillis(autoSwitchMs);

        setSnmpCommunity(getConfig("snmp-community", DEFAULT_SNMP_COMMUNITY, configs, newConfigs));
        setSnmpJobDetectionEnabled(getConfig("snmp-job-detection", true, configs, newConfigs));

        int scanPromptTimeoutMillis = DEFAULT_SCAN_PROMPT_TIMEOUT_MS;
        v = getConfig("timeout.scan-prompt-send.secs", CONFIG_DEFAULT, configs, newConfigs);
        if (!CONFIG_DEFAULT.equalsIgnoreCase(v)) {
            try {
                scanPromptTimeoutMillis = Integer.parseInt(v) * 1000;
            } catch (NumberFormatException e) {
                logger.warn("Problem parsing scan prompt timeout: " + v);
            }
        }
        setScanPromptTimeoutMillis(scanPromptTimeoutMillis);
        setHighCompressionPdfEnabled(getConfig("scan.high-compression-pdf.enabled", false, configs, newConfigs));
    }

    private void loadScanToMeConfig(Hashtable configs, Hashtable newConfigs) {
        long closeWaitMillis = DEFAULT_ADDRESS_BOOK_CLOSE_WAIT_MILLIS;
        String closeValue = getConfig("scan-to-me.address-book.close-wait-millis", CONFIG_DEFAULT, configs,
                newConfigs);
        if (!CONFIG_DEFAULT.equalsIgnoreCase(closeValue)) {
            try {
                closeWaitMillis = Math.max(0, Long.parseLong(closeValue));
            } catch (NumberFormatException e) {
                logger.warn("Problem parsing address book close wait millis: " + closeValue);
            }
        }
        setScanToMeAddressBookCloseWaitMillis(closeWaitMillis);

        int openTimeoutSecs = DEFAULT_ADDRESS_BOOK_OPEN_TIMEOUT_SECS;
        String openValue = getConfig("scan-to-me.address-book.open-timeout-secs", CONFIG_DEFAULT, configs,
                newConfigs);
        if (!CONFIG_DEFAULT.equalsIgnoreCase(openValue)) {
            try {
                openTimeoutSecs = Math.max(0, Integer.parseInt(openValue));
            } catch (NumberFormatException e) {
                logger.warn("Problem parsing address book open timeout secs: " + openValue);
            }
        }
        setScanToMeAddressBookOpenTimeoutSecs(openTimeoutSecs);

        setScanToMe(getConfig("scan-to-me.enabled", false, configs, newConfigs));
        String label = getConfig("scan-to-me.label", CONFIG_DEFAULT, configs, newConfigs);
        if (CONFIG_DEFAULT.equalsIgnoreCase(label)) {
            label = ClientConfig.getString("StartupDialog.scan-to-me");
        }
        setScanToMeButtonLabel(label);
    }

    private void setAuthenticationModes(String allowedAuthModes, String autoLoginUsername) {
        Set authModes = new HashSet();
        // Parse the list of auth modes setting
        String modesString = StringUtils.trimToEmpty(allowedAuthModes);
        String[] authModesArray = StringUtils.split(modesString, ",");
        for (int index = 0; index < authModesArray.length; index++) {
            String mode = StringUtils.trimToEmpty(authModesArray[index]);
            if ((mode.length() > 0) && (mode.equals(AuthMode.AUTO) || mode.equals(AuthMode.ID)
                    || mode.equals(AuthMode.CARD) || mode.equals(AuthMode.USERNAME))) {
                authModes.add(mode);
            }
        }
        if (authModes.isEmpty()) {
            logger.warn("No auth methods enabled, assume username/password");
            authModes.add(AuthMode.USERNAME);
        }

        if (authModes.contains(AuthMode.AUTO)) {
            setAutoLoginUsername(StringUtils.trimToEmpty(autoLoginUsername));

            if (authModes.size() > 1) {
                // Several auth modes specified, so can't do auto-login
                logger.warn("Auto login is enabled with other options.  Remove auto login.");
                authModes.remove(AuthMode.AUTO);
            }
        }

        setAllowedAuthModes(authModes);
    }

    private static boolean parseStringYesNo(String s, boolean defaultIfEmpty) {
        if (StringUtils.isBlank(s)) {
            return defaultIfEmpty;
        }
        return (s.toUpperCase().charAt(0) == 'Y');
    }

    private static boolean getConfig(String name, boolean defaultIfEmpty, Hashtable configs, Hashtable newConfigs) {
        boolean value = defaultIfEmpty;

        String fullName = DEVICE_SPECIFIC_PREFIX + name;
        String valueString = (String) configs.get(fullName);
        if (StringUtils.isBlank(valueString)) {
            newConfigs.put(fullName, value ? "Y" : "N");
        } else {
            value = valueString.trim().toUpperCase().startsWith("Y");
        }
        return value;
    }

    private static String getConfig(String name, String defaultIfEmpty, Hashtable configs, Hashtable newConfigs) {
        String value = defaultIfEmpty;

        String fullName = DEVICE_SPECIFIC_PREFIX + name;
        String valueString = (String) configs.get(fullName);
        if (StringUtils.isBlank(valueString)) {
            newConfigs.put(fullName, value);
        } else {
            value = valueString.trim();
        }
        return value;
    }

    public synchronized void loadMessageConfigFromServer(Hashtable messages, Hashtable newMessages) {
        loadMessageConfig(messages, newMessages);
        saveConfigCache(messages, MESSAGE_CONFIG_FILE);
    }

    private void loadMessageConfig(Hashtable messages, Hashtable newMessages) {
        setCustomOfflineWelcomeText(getCustomText(messages, newMessages, "offline-welcome-text", null));
        setCustomWelcomeText(getCustomText(messages, newMessages, "welcome-text", null));

        String defaultEnabledText = getString("StartupDialog.enabled-1")
                + (RicohUtils.isAtLeastSdkVersion10() ? "" : (isDevicePanelSmall() ? "\n" : "\n\n")
                        + getString("StartupDialog.enabled-2"));
        setCopierEnabledText(getCustomText(messages, newMessages, "copier-enabled-text", defaultEnabledText));

        setCustomSessionPageLimitText(
                getCustomText(messages, newMessages, "session-page-limit", getString("EnableMFPDialog.page-limit-reached")));
    }

    private String getCustomText(Hashtable messages, Hashtable newMessages, String key, String defaultMessage) {
        String txt = StringUtils.trimToEmpty((String) messages.get(key));
        if ((txt.length() == 0) || txt.equalsIgnoreCase(CONFIG_DEFAULT)) {
            if (txt.length() == 0) {
                newMessages.put(key, CONFIG_DEFAULT);
            }
            txt = defaultMessage;
        }
        return txt;
    }

    private void saveConfigCache(Hashtable config, String filename) {
        try {
            File file = new File(_homeDirectory, filename);
            IOUtils.serializeObjectToFile(file, config);
        } catch (Exception e) {
            logger.error("Error saving " + filename + " cache", e);
        }
    }

    public void adjustForOffline() {
        // Must enable card reader for offline authentication
        Set authModes = new HashSet();
        authModes.add(AuthMode.CARD);
        setAllowedAuthModes(authModes);
        setAuthCardPinRequired(false);

        // Offline is not a release station
        setDeviceFunctionReleaseStation(false);

        // Disable the scan features while offline
        setIntegratedScanningEnabled(false);
        setEnableGlobalScanSSO(false);
        setScanToMe(false);
    }

    public boolean requiresFirstRunConfiguration() {
        // Make sure server host and device name are configured - not empty
        return ((StringUtils.isBlank(_serverHostname)) || StringUtils.isBlank(_deviceUniqueName));
    }

    public synchronized void determineDeviceIP() {
        // Use a hostname in the emulator
        if (RicohUtils.runningInEmulator()) {
            setDeviceIP("ricoh");
        } else {
            String oldIP = getDeviceIP();
            try {
                String ip = InetAddress.getLocalHost().getHostAddress();
                if (!StringUtils.equals(ip, oldIP)) {
                    setDeviceIP(ip);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Device IP address: " + ip);
                    }
                }
            } catch (UnknownHostException e) {
                if (StringUtils.isNotBlank(oldIP)) {
                    logger.error("Unable to retrieve device IP address. Using previous IP. " + e.getMessage(), e);
                } else {
                    logger.error("Unable to retrieve device IP address, using 127.0.0.1: " + e.getMessage(), e);
                    setDeviceIP("127.0.0.1");
                }
            }
        }
    }

    public void determineSNMPConfigurationIfRequired() {
        RicohSNMPReader snmpReader = null;

        synchronized (this) {
            if (_mibConfiguredDynamically) {
                logger.debug("MIB config already configured, no need to reconfigure.");
                return;
            }
        }

        try {
            snmpReader = new RicohSNMPReader(getDeviceIP(), getSnmpCommunity());

            RicohSNMPReader.RicohMIBConfig mibConfig = snmpReader.determineMIBConfig();

            synchronized (this) {
                _mibConfig = mibConfig;
                _mibConfiguredDynamically = true;
            }
        } catch (Throwable e) {
            logger.error("Error determinine MIB config info dynamically. " + e.getMessage(), e);
        } finally {
            if (snmpReader != null) {
                snmpReader.close();
            }
        }
    }

    private Properties loadConfigFile(File f) {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading config file: " + f);
        }

        Properties p = new Properties();
        if (f.exists() && f.isFile()) {
            // Parse the config file
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(f);
                p.load(fin);
            } catch (IOException ioe) {
                logger.error("Error opening config file: " + f + " " + ioe.getMessage(), ioe);
            } finally {
                IOUtils.closeQuietly(fin);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Config file " + f + " does not exist.");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Config from file: " + dumpWithoutPasswords(p));
        }

        return p;
    }

    private static String dumpWithoutPasswords(Properties properties) {
        ToStringBuilder builder = new ToStringBuilder("Properties");
        for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String value = properties.getProperty(key);
            if (key.indexOf("password") != -1) {
                value = "(masked)";
            }
            builder.append(key, value);
        }
        return builder.toString();
    }

    public synchronized String formatBalance(double d) {
        try {
            return _balanceFormat.format(d);
        } catch (Exception e) {
            return String.valueOf(d);
        }
    }

    private static DecimalFormat buildDecimalFormat(String currencySymbol, boolean currencySymbolPositionAtStart,
            char decimalSymbol, int decimals) {
        String decimalFormat = decimals <= 0 ? "" : new StringBuffer().append(".")
                .append(StringUtils.rightPad("", decimals, '0')).toString();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        String currencyFormat = "";
        if (StringUtils.isNotBlank(currencySymbol)) {
            currencyFormat = "\u00A4";
            symbols.setCurrencySymbol(currencySymbol);
            symbols.setMonetaryDecimalSeparator(decimalSymbol);
        }

        String formatStr = "#,##0" + decimalFormat;
        if (currencySymbolPositionAtStart) {
            formatStr = currencyFormat + formatStr;
        } else {
            formatStr += currencyFormat;
        }
        symbols.setCurrencySymbol(currencySymbol);
        symbols.setGroupingSeparator((decimalSymbol == ',') ? '.' : ',');
        symbols.setDecimalSeparator(decimalSymbol);
        symbols.setMonetaryDecimalSeparator(decimalSymbol);

        return new DecimalFormat(formatStr, symbols);
    }

    public XletContext getXletContext() {
        return _xletContext;
    }

    public void setXletContext(XletContext ctx) {
        _xletContext = ctx;
    }

    public final synchronized String getServerHostname() {
        return _serverHostname;
    }

    public final synchronized void setServerHostname(String serverName) {
        _serverHostname = StringUtils.trimToEmpty(serverName);
    }

    public final synchronized int getServerPort() {
        return _serverPort;
    }

    public final synchronized void setServerPort(int serverPort) {
        _serverPort = serverPort;
    }

    public final synchronized boolean isDeviceFunctionCopier() {
        return _deviceFunctionCopier;
    }

    public final synchronized void setDeviceFunctionCopier(boolean deviceFunctionCopier) {
        this._deviceFunctionCopier = deviceFunctionCopier;
    }

    public final synchronized boolean isDeviceFunctionScanner() {
        return _deviceFunctionScanner;
    }

    public synchronized void setDeviceFunctionScanner(boolean deviceFunctionScanner) {
        this._deviceFunctionScanner = deviceFunctionScanner;
    }

    public final synchronized boolean isDeviceFunctionFax() {
        return _deviceFunctionFax;
    }

    public synchronized void setDeviceFunctionFax(boolean deviceFunctionFax) {
        this._deviceFunctionFax = deviceFunctionFax;
    }

    public synchronized boolean isTrackingAtLeastOneDeviceFunction() {
        return (isDeviceFunctionCopier() || isDeviceFunctionFax() || isDeviceFunctionScanner());
    }

    public final synchronized boolean isDeviceFunctionReleaseStation() {
        return _deviceFunctionReleaseStation;
    }

    public final synchronized void setDeviceFunctionReleaseStation(boolean deviceFunctionReleaseStation) {
        this._deviceFunctionReleaseStation = deviceFunctionReleaseStation;
    }

    public synchronized boolean isAuthCardEnabled() {
        return _allowedAuthModes != null && _allowedAuthModes.contains(AuthMode.CARD);
    }

    public final synchronized Set getAllowedAuthModes() {
        return _allowedAuthModes;
    }

    public final synchronized void setAllowedAuthModes(Set allowedAuthModes) {
        this._allowedAuthModes = allowedAuthModes;
    }

    public synchronized boolean isAuthMaskID() {
        return _authMaskID;
    }

    public synchronized void setAuthMaskID(boolean authMaskID) {
        this._authMaskID = authMaskID;
    }

    public final synchronized String getAdminUsername() {
        return _adminUsername;
    }

    public final synchronized void setAdminUsername(String adminUsername) {
        this._adminUsername = StringUtils.trimToEmpty(adminUsername);
    }

    public final synchronized String getAdminPassword() {
        return _adminPassword;
    }

    public final synchronized void setAdminPassword(String adminPassword) {
        this._adminPassword = adminPassword;
    }

    public String getSslProtocol() {
        return _sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this._sslProtocol = sslProtocol;
    }

    public final synchronized String getTrustedServerFingerprint() {
        return _trustedServerFingerprint;
    }

    public final synchronized void setTrustedServerFingerprint(String fingerprint) {
        _trustedServerFingerprint = fingerprint;
    }

    public final synchronized String getAutoLoginUsername() {
        return _autoLoginUsername;
    }

    public final synchronized void setAutoLoginUsername(String autoLoginUsername) {
        this._autoLoginUsername = autoLoginUsername;
    }

    public final synchronized boolean isDisabledByAdmin() {
        return _disabledByAdmin;
    }

    public final synchronized void setDisabledByAdmin(boolean disabledByAdmin) {
        this._disabledByAdmin = disabledByAdmin;
    }

    public final synchronized String getConfigLastUpdatedStr() {
        return _configLastUpdatedStr;
    }

    public final synchronized void setConfigLastUpdatedStr(String configLastUpdatedStr) {
        if ("0".equals(configLastUpdatedStr)) {
            // A value of "0" does not update the time stamp
            return;
        }

        this._configLastUpdatedStr = configLastUpdatedStr;
    }

    public final synchronized String getDeviceIP() {
        return _deviceIP;
    }

    public final synchronized void setDeviceIP(String deviceIP) {
        this._deviceIP = deviceIP;
    }

    public final synchronized String getHomeDirectory() {
        return _homeDirectory;
    }

    public final synchronized String getDeviceSerialNo() {
        return _deviceSerialNo;
    }

    public final synchronized String getInstallDirectory() {
        return _installDirectory;
    }

    public final synchronized String getDevicePanelSize() {
        return _devicePanelSize;
    }

    public final synchronized boolean isDevicePanelSmall() {
        return _devicePanelSize.equals("uWVGA");
    }

    public final synchronized boolean isDevicePanelColor() {
        return _devicePanelColor;
    }

    public synchronized String toString() {
        return new ToStringBuilder("ClientConfig")
                .append("account-confirmation-auto-switch-millis", _accountConfirmationAutoSwitchMillis)
                .append("admin-password", "(masked)").append("admin-username", _adminUsername)
                .append("allow-release-all", _releaseAllAllowed).append("app-server-http-port", _appServerHttpPort)
                .append("app-server-name", _appServerDisplayName).append("app-server-version", _appServerVersion)
                .append("auth-mask-id", _authMaskID).append("auth-modes", _allowedAuthModes)
                .append("auto-login-name", _autoLoginUsername).append("card-pin-required", _authCardPinRequired)
                .append("card-reader-allow-sleep", _cardReaderAllowSleep)
                .append("conf-last-updated", _configLastUpdatedStr).append("copier-enabled-text", _copierEnabledText)
                .append("custom-offline-welcome-text", _customOfflineWelcomeText)
                .append("custom-welcome-text", _customWelcomeText).append("device-ip", _deviceIP)
                .append("device-max-paper-size", _deviceMaxPaperSize).append("device-model-code", _deviceModelCode)
                .append("device-name", _deviceUniqueName)
                .append("device-panel-color", _devicePanelColor).append("device-panel-size", _devicePanelSize)
                .append("device-serial-no", _deviceSerialNo).append("disabled-by-admin", _disabledByAdmin)
                .append("force-qwerty-soft-keyboard", _forceQwertySoftKeyboard)
                .append("function-copier", _deviceFunctionCopier).append("function-fax", _deviceFunctionFax)
                .append("function-release", _deviceFunctionReleaseStation)
                .append("function-scanner", _deviceFunctionScanner)
                .append("global-scan-nx-sso-domain", _globalScanSSODomain)
                .append("global-scan-nx-sso-enable", _enableGlobalScanSSO)
                .append("global-scan-nx-sso-home-dir-template", _globalScanSSOHomeDirTemplate)
                .append("high-compression-pdf-enabled", highCompressionPdfEnabled).append("home-dir", _homeDirectory)
                .append("home-screen-mandatory", homeScreenMandatory).append("id-pin-required", _authIDPinRequired)
                .append("inactivity-timeout", _inactivityTimeMillis).append("initial-screen", _initialScreen)
                .append("inst-dir", _installDirectory).append("integrated-scanning-enabled", integratedScanningEnabled)
                .append("limit-reference-duplex", _limitReferenceDuplex)
                .append("limit-reference-paper-size", _limitReferencePaperSize)
                .append("locale-override", _localeOverride).append("mib-config", _mibConfig)
                .append("offline-delay", _offlineDelayMs).append("offline-enabled", _offlineEnabled)
                .append("offline-unlock-code", _offlineUnlockCode)
                .append("offline-unlock-required", _offlineUnlockRequired).append("release-any-mode", _releaseAnyMode)
                .append("paper-size-large", _paperSizeLarge).append("paper-size-small", _paperSizeSmall)
                .append("permission-product-ids", _permissionProductIds)
                .append("remote-logging-enabled", remoteLoggingEnabled)
                .append("scan-prompt-timeout-millis", scanPromptTimeoutMillis)
                .append("scan-to-me-address-book-close-wait-millis", _scanToMeAddressBookCloseWaitMillis)
                .append("scan-to-me-address-book-open-timeout-secs", _scanToMeAddressBookOpenTimeoutSecs)
                .append("scan-to-me-enabled", _scanToMe).append("scan-to-me-label", _scanToMeButtonLabel)
                .append("server-name", _serverHostname).append("server-port", _serverPort)
                .append("session-page-limit", _sessionPageLimit)
                .append("session-page-limit-message", _sessionPageLimitText)
                .append("shortcut-btn1-label", _shortcutButton1Label)
                .append("shortcut-btn1-target", _shortcutButton1Target)
                .append("shortcut-btn2-label", _shortcutButton2Label)
                .append("shortcut-btn2-target", _shortcutButton2Target)
                .append("show-account-confirmation", _showAccountConfirmation).append("show-cost", _showCost)
                .append("show-device-functions", _showDeviceFunctions).append("show-printer-errors", _showPrinterErrors)
                .append("snmp-community", _snmpCommunity).append("snmp-job-detection", _snmpJobDetectionEnabled)
                .append("ssl-protocol", _sslProtocol).append("swipe-logout-enabled", _swipeLogoutEnabled)
                .append("trusted-server-fingerprint", _trustedServerFingerprint)
                .append("xlet-product-id", _xletProductID).toString();
    }

    public final synchronized boolean isAuthIDPinRequired() {
        return _authIDPinRequired;
    }

    public final synchronized void setAuthIDPinRequired(boolean authIDPinRequired) {
        this._authIDPinRequired = authIDPinRequired;
    }

    public boolean isAuthCardPinRequired() {
        return _authCardPinRequired;
    }

    public void setAuthCardPinRequired(boolean authCardPinRequired) {
        this._authCardPinRequired = authCardPinRequired;
    }

    public final synchronized long getInactivityTimeMillis() {
        return _inactivityTimeMillis;
    }

    public final synchronized void setInactivityTimeMillis(long inactivityTimeMillis) {
        this._inactivityTimeMillis = inactivityTimeMillis;
    }

    public final synchronized RicohSNMPReader.RicohMIBConfig getMibConfig() {
        return _mibConfig;
    }

    public final synchronized void setMibConfig(RicohSNMPReader.RicohMIBConfig mibConfig) {
        this._mibConfig = mibConfig;
    }

    public final synchronized void setLocaleOverride(Locale localeOverride) {
        this._localeOverride = localeOverride;
        logger.debug("Trans locale: " + _localeOverride);
    }

    public final synchronized void setCreditFormattingSettings(String currencySymbol,
            boolean currencySymbolPositionAtStart, char decimalSymbol, int balanceDecimals) {

        try {
            this._balanceFormat = buildDecimalFormat(currencySymbol, currencySymbolPositionAtStart, decimalSymbol,
                    balanceDecimals);
        } catch (Exception e) {
            logger.error("Error setting up number formatting. " + e.getMessage(), e);
        }
    }

    public final synchronized String getAppServerDisplayName() {
        return _appServerDisplayName;
    }

    public final synchronized void setAppServerDisplayName(String appServerName) {
        this._appServerDisplayName = appServerName;
    }

    public final synchronized String getAppServerVersion() {
        return _appServerVersion;
    }

    public final synchronized void setAppServerVersion(String appServerVersion) {
        this._appServerVersion = appServerVersion;
    }

    public final synchronized void setAppServerHttpPort(int appServerHttpPort) {
        _appServerHttpPort = appServerHttpPort;
    }

    public final synchronized int getAppServerHttpPort() {
        return _appServerHttpPort;
    }

    public final synchronized String getAppVersion() {
        return _appVersion;
    }

    public final synchronized String getDeviceUniqueName() {
        return _deviceUniqueName;
    }

    public final synchronized void setDeviceUniqueName(String deviceUniqueName) {
        _deviceUniqueName = StringUtils.trimToEmpty(deviceUniqueName);
    }

    public final synchronized String getCustomWelcomeText() {
        return _customWelcomeText;
    }

    public final synchronized void setCustomWelcomeText(String messageWelcome) {
        this._customWelcomeText = messageWelcome;
    }

    public final synchronized String getCustomOfflineWelcomeText() {
        return _customOfflineWelcomeText;
    }

    public synchronized void setCustomOfflineWelcomeText(String text) {
        _customOfflineWelcomeText = text;
    }

    public final synchronized String getCopierEnabledText() {
        return _copierEnabledText;
    }

    public final synchronized void setCopierEnabledText(String messageEnableCopier) {
        this._copierEnabledText = messageEnableCopier;
    }

    public String getLimitReferencePaperSize() {
        return _limitReferencePaperSize;
    }

    public void setLimitReferencePaperSize(String limitReferencePaperSize) {
        this._limitReferencePaperSize = limitReferencePaperSize;
    }

    public boolean isLimitReferenceDuplex() {
        return _limitReferenceDuplex;
    }

    public void setLimitReferenceDuplex(boolean limitReferenceDuplex) {
        this._limitReferenceDuplex = limitReferenceDuplex;
    }

    public int getSessionPageLimit() {
        return _sessionPageLimit;
    }

    public void setSessionPageLimit(int limit) {
        this._sessionPageLimit = limit;
    }

    public String getCustomSessionPageLimitText() {
        return _sessionPageLimitText;
    }

    public void setCustomSessionPageLimitText(String text) {
        this._sessionPageLimitText = text;
    }

    public Color getHeaderFontColor() {
        return _headerFontColor;
    }

    public String getPaperSizeSmall() {
        return _paperSizeSmall;
    }

    public void setPaperSizeSmall(String paperSizeSmall) {
        this._paperSizeSmall = paperSizeSmall;
    }

    public String getPaperSizeLarge() {
        return _paperSizeLarge;
    }

    public void setPaperSizeLarge(String paperSizeLarge) {
        this._paperSizeLarge = paperSizeLarge;
    }

    public Collection getSupportedPaperSizes() {
        Set l = new HashSet();
        l.add(getPaperSizeLarge());
        l.add(getPaperSizeSmall());
        l.add(getLimitReferencePaperSize());
        return l;
    }

    public synchronized String getXletProductID() {
        return _xletProductID;
    }

    public synchronized void setXletProductID(String xletProductID) {
        this._xletProductID = xletProductID;
    }

    public synchronized boolean isReleaseAnyMode() {
        return _releaseAnyMode;
    }

    public synchronized void setReleaseAnyMode(boolean releaseAnyMode) {
        this._releaseAnyMode = releaseAnyMode;
    }

    public synchronized boolean isEnableGlobalScanSSO() {
        return _enableGlobalScanSSO;
    }

    public synchronized void setEnableGlobalScanSSO(boolean enableGlobalScanSSO) {
        this._enableGlobalScanSSO = enableGlobalScanSSO;
    }

    public synchronized String getGlobalScanSSODomain() {
        return _globalScanSSODomain;
    }

    public synchronized void setGlobalScanSSODomain(String globalScanSSODomain) {
        this._globalScanSSODomain = globalScanSSODomain;
    }

    public synchronized String getGlobalScanSSOHomeDirTemplate() {
        return _globalScanSSOHomeDirTemplate;
    }

    public synchronized void setGlobalScanSSOHomeDirTemplate(String globalScanSSOHomeDirTemplate) {
        this._globalScanSSOHomeDirTemplate = globalScanSSOHomeDirTemplate;
    }

    public synchronized String getShortcutButton1Label() {
        return _shortcutButton1Label;
    }

    public synchronized void setShortcutButton1Label(String label) {
        _shortcutButton1Label = label;
    }

    public synchronized String getShortcutButton1Target() {
        return _shortcutButton1Target;
    }

    public synchronized void setShortcutButton1Target(String target) {
        _shortcutButton1Target = target;
    }

    public synchronized boolean isShortcutButton1Enabled() {
        return isShortcutEnabled(_shortcutButton1Target);
    }

    public synchronized String getShortcutButton2Label() {
        return _shortcutButton2Label;
    }

    public synchronized void setShortcutButton2Label(String label) {
        _shortcutButton2Label = label;
    }

    public synchronized String getShortcutButton2Target() {
        return _shortcutButton2Target;
    }

    public synchronized void setShortcutButton2Target(String target) {
        _shortcutButton2Target = target;
    }

    public synchronized boolean isShortcutButton2Enabled() {
        return isShortcutEnabled(_shortcutButton2Target);
    }

    private static boolean isShortcutEnabled(String target) {
        return (StringUtils.isNotBlank(target) && !CONFIG_DISABLED.equalsIgnoreCase(target));
    }

    public ArrayList getPermissionProductIds() {
        return _permissionProductIds;
    }

    public synchronized boolean isScanToMe() {
        return _scanToMe;
    }

    public synchronized void setScanToMe(boolean scanToMe) {
        this._scanToMe = scanToMe;
    }

    public synchronized long getScanToMeAddressBookCloseWaitMillis() {
        return _scanToMeAddressBookCloseWaitMillis;
    }

    public synchronized void setScanToMeAddressBookCloseWaitMillis(long scanToMeAddressBookCloseWaitMillis) {
        this._scanToMeAddressBookCloseWaitMillis = scanToMeAddressBookCloseWaitMillis;
    }

    public synchronized int getScanToMeAddressBookOpenTimeoutSecs() {
        return _scanToMeAddressBookOpenTimeoutSecs;
    }

    public synchronized void setScanToMeAddressBookOpenTimeoutSecs(int scanToMeAddressBookOpenTimeoutSecs) {
        this._scanToMeAddressBookOpenTimeoutSecs = scanToMeAddressBookOpenTimeoutSecs;
    }

    public synchronized String getScanToMeButtonLabel() {
        return _scanToMeButtonLabel;
    }

    public synchronized void setScanToMeButtonLabel(String scanToMeButtonLabel) {
        this._scanToMeButtonLabel = scanToMeButtonLabel;
    }

    public void setShowCost(boolean showCost) {
        this._showCost = showCost;
    }

    public boolean isShowCost() {
        return _showCost;
    }

    public void setShowDeviceFunctions(boolean show) {
        this._showDeviceFunctions = show;
    }

    public boolean isShowingDeviceFunctions() {
        return _showDeviceFunctions;
    }

    public void setShowPrinterErrors(boolean show) {
        this._showPrinterErrors = show;
    }

    public boolean isShowingPrinterErrors() {
        return _showPrinterErrors;
    }

    public void setCardReaderAllowSleep(boolean cardReaderAllowSleep) {
        this._cardReaderAllowSleep = cardReaderAllowSleep;
    }

    public boolean isCardReaderAllowSleep() {
        return _cardReaderAllowSleep;
    }

    public void setSwipeLogoutEnabled(boolean swipeLogoutEnabled) {
        this._swipeLogoutEnabled = swipeLogoutEnabled;
    }

    public boolean isSwipeLogoutEnabled() {
        return _swipeLogoutEnabled;
    }

    public void setInitialScreen(String screen) {
        if (!"BROWSER".equals(screen) && !"DOCUMENT".equals(screen) && !"FAX".equals(screen)
                && !"PRINT".equals(screen) && !"SCAN".equals(screen)) {
            screen = "COPY";
        }
        _initialScreen = screen;
    }

    public String getInitialScreen() {
        return _initialScreen;
    }

    public boolean isForceQwertySoftKeyboard() {
        return _forceQwertySoftKeyboard;
    }

    public void setForceQwertySoftKeyboard(boolean forceQwertySoftKeyboard) {
        this._forceQwertySoftKeyboard = forceQwertySoftKeyboard;
    }

    public void setShowAccountConfirmation(boolean show) {
        this._showAccountConfirmation = show;
    }

    public boolean isShowAccountConfirmation() {
        return _showAccountConfirmation;
    }

    public synchronized int getAccountConfirmationAutoSwitchMillis() {
        return _accountConfirmationAutoSwitchMillis;
    }

    public synchronized void setAccountConfirmationAutoSwitchMillis(int accountConfirmationAutoSwitchMillis) {
        this._accountConfirmationAutoSwitchMillis = accountConfirmationAutoSwitchMillis;
    }

    public boolean isSnmpJobDetectionEnabled() {
        return _snmpJobDetectionEnabled;
    }

    public void setSnmpJobDetectionEnabled(boolean enabled) {
        this._snmpJobDetectionEnabled = enabled;
    }

    public String getSnmpCommunity() {
        return _snmpCommunity;
    }

    public void setSnmpCommunity(String snmpCommunity) {
        this._snmpCommunity = snmpCommunity;
    }

    public synchronized boolean isReleaseAllAllowed() {
        return _releaseAllAllowed;
    }

    public synchronized void setReleaseAllAllowed(boolean allowed) {
        _releaseAllAllowed = allowed;
    }

    public synchronized boolean isOfflineEnabled() {
        return _offlineEnabled;
    }

    public synchronized void setOfflineEnabled(boolean enabled) {
        _offlineEnabled = enabled;
    }

    public synchronized long getOfflineDelay() {
        return _offlineDelayMs;
    }

    public synchronized void setOfflineDelay(long delay) {
        _offlineDelayMs = delay;
    }

    public synchronized boolean isOfflineUnlockRequired() {
        return _offlineUnlockRequired;
    }

    public synchronized void setOfflineUnlockRequired(boolean required) {
        _offlineUnlockRequired = required;
    }

    public synchronized String getOfflineUnlockCode() {
        return _offlineUnlockCode;
    }

    public synchronized void setOfflineUnlockCode(String code) {
        _offlineUnlockCode = code;
    }

    public synchronized void setIntegratedScanningEnabled(boolean integratedScanningEnabled) {
        this.integratedScanningEnabled = integratedScanningEnabled;
    }

    public synchronized boolean isIntegratedScanningEnabled() {
        return integratedScanningEnabled;
    }

    public synchronized long getScanPromptTimeoutMillis() {
        return scanPromptTimeoutMillis;
    }

    public synchronized void setScanPromptTimeoutMillis(long scanPromptTimeoutMillis) {
        this.scanPromptTimeoutMillis = scanPromptTimeoutMillis;
    }

    public synchronized boolean isHighCompressionPdfEnabled() {
        return highCompressionPdfEnabled;
    }

    public synchronized void setHighCompressionPdfEnabled(boolean highCompressionPdfEnabled) {
        this.highCompressionPdfEnabled = highCompressionPdfEnabled;
    }

    public synchronized boolean isHomeScreenMandatory() {
        return homeScreenMandatory;
    }

    public synchronized void setHomeScreenMandatory(boolean homeScreenMandatory) {
        this.homeScreenMandatory = homeScreenMandatory;
    }

    public synchronized boolean isRemoteLoggingEnabled() {
        return remoteLoggingEnabled;
    }

    public synchronized void setRemoteLoggingEnabled(boolean remoteLoggingEnabled) {
        this.remoteLoggingEnabled = remoteLoggingEnabled;
    }

    public Locale getLocale() {
        return (_localeOverride != null ? _localeOverride : Locale.getDefault());
    }

    private String getLocalizedString(String key, Object[] args) {
        return Messages.getStringBase(getLocale(), key, args);
    }

    public static String getString(String key) {
        return ClientConfig.getInstance().getLocalizedString(key, null);
    }

    public static String getString(String key, Object arg1) {
        Object[] args = { arg1 };
        return ClientConfig.getInstance().getLocalizedString(key, args);
    }

    public static String getString(String key, Object arg1, Object arg2) {
        Object[] args = { arg1, arg2 };
        return ClientConfig.getInstance().getLocalizedString(key, args);
    }

    public static class AuthMode {

        public static final String AUTO = "AUTO_LOGIN";

        public static final String CARD = "CARD";

        public static final String ID = "ID";

        public static final String USERNAME = "USERNAME_PASSWORD";
    }
}

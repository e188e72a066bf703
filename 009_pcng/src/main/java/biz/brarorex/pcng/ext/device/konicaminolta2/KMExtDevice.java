/*
 * Runs a long-lived integration loop for one networked multifunction device. It resolves this
 * server's address, registers the device with a device-manager service, then on each pass loads
 * the cached configuration, installs or refreshes the authentication and optional pull-print
 * applications over a SOAP setup session, and pings the device until its configuration changes or
 * a stop is requested. Other threads signal configuration changes and stop requests through
 * volatile flags plus interruptSleep, which wake the loop so it reloads or exits.
 * readAndVerifyConfiguration writes defaults and checks ranges, and loadConfiguration then reads
 * those values into fields inside a transaction.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.sun.xml.ws.client.ClientTransportException;

import java.net.ConnectException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMExtDevice extends ExtDevice {

    private static final String CONFIG_PREFIX = "ext-device.";
    /**
     * Keys specific to this device type nest under the generic prefix, so the ping period key
     * becomes "ext-device.konica-minolta.period.ping".
     */
    private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";

    // Configuration options
    private static final String CONFIG_ADMIN_PASSWORD = CONFIG_PREFIX + "admin.password";
    private static final String CONFIG_ADMIN_USERNAME = CONFIG_PREFIX + "admin.username";
    private static final String CONFIG_INTEGRATION_ENABLED = CONFIG_PREFIX + "integration.enabled";
    private static final String CONFIG_PAPER_SIZE_LARGE = KM_CONFIG_PREFIX + "paper-size.large";
    private static final String CONFIG_PAPER_SIZE_REGULAR = KM_CONFIG_PREFIX + "paper-size.regular";
    private static final String CONFIG_DUPLEX_DETECTION = KM_CONFIG_PREFIX + "duplex.detection";
    private static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = KM_CONFIG_PREFIX + "limit-reference.paper-size";
    private static final String CONFIG_LIMIT_REFERENCE_DUPLEX = KM_CONFIG_PREFIX + "limit-reference.duplex";
    private static final String CONFIG_SHOW_USER_LIST = KM_CONFIG_PREFIX + "login.show-user-list";
    private static final String CONFIG_SHOW_ACCOUNT_LIST = KM_CONFIG_PREFIX + "login.show-account-list";
    private static final String CONFIG_SHOW_ACCOUNT = KM_CONFIG_PREFIX + "login.show-account";
    private static final String CONFIG_LOGIN_CONFIRMATION = KM_CONFIG_PREFIX + "login.confirmation.enabled";
    private static final String CONFIG_APPNO_PULLPRINT = KM_CONFIG_PREFIX + "appno.pullprint";
    private static final String CONFIG_APPNO_AUTH = KM_CONFIG_PREFIX + "appno.auth";
    private static final String CONFIG_OPENAPI_SSLPORT = KM_CONFIG_PREFIX + "openapi.sslport";
    private static final String CONFIG_PING_PERIOD = KM_CONFIG_PREFIX + "period.ping";
    private static final String CONFIG_ERROR_PERIOD = KM_CONFIG_PREFIX + "period.error";
    private static final String CONFIG_WELCOME_MESSAGE_1 = KM_CONFIG_PREFIX + "message.welcome.line1";
    private static final String CONFIG_WELCOME_MESSAGE_2 = KM_CONFIG_PREFIX + "message.welcome.line2";
    private static final String CONFIG_AUTH_SCREEN_TITLE = KM_CONFIG_PREFIX + "auth.screen.title";
    private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX + "restricted.allow-multiple-login";
    private static final String CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN = KM_CONFIG_PREFIX + "restricted.max-pages-per-login";
    /** config uses special value "DEFAULT" for locale, which selects English */
    private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
    private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";
    private static final String CONFIG_SKIP_SETUP = KM_CONFIG_PREFIX + "skip-setup";
    private static final String CONFIG_APP_BUTTON_TITLE = KM_CONFIG_PREFIX + "app-button.title";
    private static final String CONFIG_USERNAME_BUTTON_LABEL = KM_CONFIG_PREFIX + "username-button.label";
    private static final String CONFIG_PASSWORD_BUTTON_LABEL = KM_CONFIG_PREFIX + "password-button.label";
    private static final String CONFIG_ID_NUMBER_BUTTON_LABEL = KM_CONFIG_PREFIX + "id-number-button.label";

    private static final Log logger = LogFactory.getLog(KMExtDevice.class);

    /**
     * Anchor class for every localized status and error string looked up through Messages in this
     * class.
     */
    @SuppressWarnings("unchecked")
    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

    /**
     * Written by requestStop on another thread, hence volatile; read only after the integration
     * loop ends, to decide whether the applications are torn down.
     */
    private volatile boolean _isBeingDeleted;
    /**
     * Set by deviceConfigurationChanged from another thread and cleared at the start of each setup
     * pass; every wait loop in execute checks it so a change cuts the wait short and forces a
     * reload.
     */
    private volatile boolean _deviceConfigurationChanged;

    // Configuration cache. These are loaded using loadConfiguration().
    private String _hostname;
    private int _port;
    private String _adminName;
    private String _adminPassword;
    private Locale _locale;
    private boolean _integrationEnabled;
    private boolean _hasPullPrint;
    private String _welcomeOverride1;
    private String _welcomeOverride2;
    private String _authScreenTitle;
    private AuthenticationOptions _options;
    private boolean _showUserList;
    private boolean _showAccount;
    private boolean _showAccountList;
    private boolean _loginConfirmation;
    /**
     * Application slot numbers, verified to lie in 1..9; they are used as device slots and, minus
     * one, as indexes into the device's application name list.
     */
    private short _authAppNo;
    private short _pullPrintAppNo;
    /**
     * Milliseconds: the configured seconds times 1000, so the default 300 gives 300000.
     */
    private int _pingPeriod;
    private int _errorPeriod;
    /**
     * When true, execute never logs in to install or remove applications; it only confirms
     * registration and pings.
     */
    private boolean _skipSetup;

    @Override
    protected void execute() {

        // Ensure HTTPS accepts certificates from the devices despite hostname mismatches and trust errors
        try {
            // Applied once, before any connection to the device; a failure ends execute before the
            // device is registered.
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(KMExtDevice.class.getPackage().getName());
        } catch (Exception ex) {
            throw new ApplicationException(ex);
        }

        // Merges two status sources into the single text sent to the integration API: the phase
        // this loop reports and the status the device manager reports through the callback.
        final class DeviceStatus implements KMServiceManager.StatusCallback {
            private String _internalStatus = "";
            private String _externalStatus = "";
            private boolean _inUse;

            /**
             * Synchronized with updateExternalStatus so the loop thread and the manager cannot
             * interleave writes to the two status fields.
             */
            private synchronized void updateInternal(String status) {
                _internalStatus = StringUtils.trimToEmpty(status);
                update();
            }

            @Override
            public synchronized void updateExternalStatus(String status, boolean inUse) {
                _externalStatus = StringUtils.trimToEmpty(status);
                _inUse = inUse;
                update();
            }

            /**
             * Called only from the two synchronized methods, so it reads a consistent pair;
             * internal "A" with external "B" sends "A (B)", and an empty external sends just "A".
             * Failures are logged and swallowed so status reporting never breaks the loop.
             */
            private void update() {
                try {
                    getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), _inUse,
                            _internalStatus + (StringUtils.isEmpty(_externalStatus) ? "" : " (" + _externalStatus + ")"));
                } catch (Exception ex) {
                    logger.error("error updating device status: " + ex.getMessage(), ex);
                }
            }
        }
        final DeviceStatus deviceStatus = new DeviceStatus();

        String serverNetAddress = null;
        // Retries every 15 seconds until any value, even a blank one, comes back; if a stop is
        // requested first, the address stays null and the blank check below falls back to the
        // local IP.
        while (serverNetAddress == null && !isStopRequested()) {
            try {
                serverNetAddress = getDeviceIntegrationAPI().getServerConfig("system.network-address", "");
            } catch (RuntimeException re) {
                logger.error("Unable to retrieve config, waiting before retrying. Error: " + re.getMessage(), re);
                sleep(15000);
            }
        }

        if (StringUtils.isBlank(serverNetAddress)) {
            // Fall back to the server's own IP address
            serverNetAddress = NetworkUtils.getIpAddress();
            logger.debug("Using system network address: " + serverNetAddress);
        }

        // Built once and reused on every pass; it carries the device identity plus this server's
        // address, port and SSL port.
        final SoapOutbound device = new SoapOutbound(getDeviceId(), getDeviceName(), serverNetAddress,
                ServerConfig.getInstance().getServerPort(),
                ServerConfig.getInstance().getServerSslPort());

        /* Register device with the system */

        try {
            logger.debug("Registering device " + getDeviceName() + "/" + getDeviceId());
            // The status callback is handed over here so the manager can report external status
            // for this device.
            KMServiceManager deviceManager = (KMServiceManager) getDeviceIntegrationAPI().getService("konicaMinoltaDeviceManager");
            deviceManager.newDevice(getDeviceId(), getDeviceName(), deviceStatus);
        } catch (SetupException ex) {
            // Registration failure leaves execute before the try below, so the de-registration in
            // its finally is not attempted.
            throw new ApplicationException("Failed to register device " + getDeviceName() + "/" + getDeviceId(), ex);
        }

        // Once registration has succeeded, this finally attempts removeDevice however the loop
        // ends.
        try {

            /* Keep running until flagged for stop */

            while (!isStopRequested()) {
                try {
                    logger.debug("Setup");
                    // Cleared before loading, so a change that arrives during loading or setup
                    // sets it again and ends the following wait loops at once.
                    _deviceConfigurationChanged = false;

                    loadConfiguration();

                    try {

                        if (!_skipSetup) {

                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-setting-up") + " ...");

                            // The finally below logs the session out even when an install step
                            // throws.
                            SoapOutbound.SetupSession session = device.loginSetup(_hostname, _port, _adminName, _adminPassword);
                            try {

                                // Install the authentication application. If that fails, clear the app and try again.

                                if (!session.setAuthApplication(_authAppNo, true)) {
                                    if (!session.deleteApplication(_authAppNo, true)) {
                                        session.changeAuthenticationSetting(false);
                                        session.deleteApplication(_authAppNo, true);
                                    }
                                    session.setAuthApplication(_authAppNo, false);
                                }

                                // "DEFAULT" in any case selects the localized text for the loaded
                                // locale; any other value is used verbatim.
                                String usernameButtonLabel = "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL))
                                        ? Messages.getString(MESSAGES_CLASS, _locale, "username") : getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL);

                                String passwordButtonLabel = "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL))
                                        ? Messages.getString(MESSAGES_CLASS, _locale, "password") : getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL);

                                // The default label key depends on the login mode: "id2" when
                                // username/password login is also allowed, otherwise "id".
                                String idNumberButtonLabel = "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL))
                                        ? Messages.getString(MESSAGES_CLASS, _locale, (_options.isAllowLoginByUsernamePassword()) ? "id2" : "id")
                                        : getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL);

                                // Set authentication options
                                session.setAuthApplicationDetails(_locale,
                                        _authAppNo,
                                        _options.isAllowLoginByUsernamePassword(), _showUserList,
                                        _options.isAllowLoginById(), _options.isMaskIdNumber(), (_options.isAllowLoginById() && _options.isPinRequiredForId()),
                                        _showAccount, _showAccountList, true,
                                        _options.isAllowLoginByCard(), (_options.isAllowLoginByCard() && _options.isPinRequiredForCard()),
                                        _loginConfirmation,
                                        _authScreenTitle,
                                        _welcomeOverride1, _welcomeOverride2,
                                        usernameButtonLabel, passwordButtonLabel, idNumberButtonLabel);

                                // Authentication is switched on only after the application, its
                                // details and icon are in place. The PIN flags passed just above
                                // are ANDed with their login method, so no PIN requirement is sent
                                // for a disabled method.
                                session.setIcon(_authAppNo);
                                session.changeAuthenticationSetting(true);

                                // Update pull print application and associated details
                                if (_hasPullPrint) {
                                    // Same install-then-recover pattern as the auth application,
                                    // without touching the authentication setting.
                                    if (!session.setPullPrintApplication(_pullPrintAppNo, true)) {
                                        session.deleteApplication(_pullPrintAppNo, true);
                                        session.setPullPrintApplication(_pullPrintAppNo, false);
                                    }
                                    session.setPullPrintApplicationDetails(_pullPrintAppNo);
                                    // The release button label follows the same "DEFAULT" rule,
                                    // using the "release-button-label" message.
                                    String buttonLabel = "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_APP_BUTTON_TITLE))
                                            ? Messages.getString(MESSAGES_CLASS, _locale, "release-button-label") : getDeviceConfig(CONFIG_APP_BUTTON_TITLE);
                                    session.setCustomApplicationSetting(buttonLabel);
                                } else {
                                    // Without the release function, the pull-print slot is cleared
                                    // so no application is left in it.
                                    session.deleteApplication(_pullPrintAppNo, true);
                                }
                            } finally {
                                session.logout();
                            }
                        }
                        // Reached after a successful setup or when setup is skipped; clears any
                        // error state left by an earlier failed pass.
                        getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
                        deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-set-up-ok"));

                        if (_integrationEnabled) {
                            // _integrationEnabled changes only in loadConfiguration on this
                            // thread, so in practice this loop ends on a configuration change or a
                            // stop request.
                            while (!_deviceConfigurationChanged && !isStopRequested() && _integrationEnabled) {

                                logger.debug("Confirm registration");
                                try {

                                    deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-confirming-registration") + " ...");
                                    List<String> names;
                                    try {
                                        // A listing failure becomes a ConnectionException, so it
                                        // is retried after the ping period instead of going
                                        // through the error handling and a full setup.
                                        names = device.getApplicationList(_hostname, _port);
                                    } catch (SetupException ex) {
                                        throw new ConnectionException(ex);
                                    }
                                    // Slot numbers index the name list from one, so slot 1 is
                                    // index 0; a missing or differently named application throws
                                    // SetupException, which escapes to the outer handler, sets the
                                    // error state and redoes the full setup after the error
                                    // period.
                                    if (names.get(_authAppNo - 1) == null || !names.get(_authAppNo - 1).startsWith("PaperCut")) {
                                        throw new SetupException("auth app not found in app no " + _authAppNo);
                                    }
                                    if (_hasPullPrint && (names.get(_pullPrintAppNo - 1) == null || !names.get(_pullPrintAppNo - 1).startsWith("PaperCut"))) {
                                        throw new SetupException("pull print app not found in app no " + _pullPrintAppNo);
                                    }

                                    // Ping loop: repeats the connection check every ping period
                                    // until a configuration change or a stop request.
                                    while (!_deviceConfigurationChanged && !isStopRequested()) {

                                        logger.debug("Pinging");
                                        deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-confirming-connection") + " ...");
                                        try {
                                            // A failed check becomes a ConnectionException, which
                                            // drops back to the registration check after a wait.
                                            device.confirm(_hostname, _port);
                                        } catch (SetupException ex) {
                                            throw new ConnectionException(ex);
                                        }

                                        deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-connection-confirmed"));
                                        // Skips the sleep when already flagged; interruptSleep
                                        // wakes it early, and a stop exception is swallowed so the
                                        // loop conditions decide the exit.
                                        if (!_deviceConfigurationChanged && !isStopRequested()) {
                                            try {
                                                sleep(_pingPeriod);
                                            } catch (ExtDeviceStopRequestedException ex) {
                                                // continue
                                            }
                                        }
                                    }

                                } catch (ConnectionException ex) {
                                    // Waits one ping period after a connection failure, then the
                                    // outer loop checks registration again.
                                    deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-error-waiting"));
                                    logger.debug("waiting after connection error", ex);
                                    try {
                                        sleep(_pingPeriod);
                                    } catch (ExtDeviceStopRequestedException ex2) {
                                        // continue
                                    }
                                }
                            }
                        }

                        // Teardown runs only when the device is being deleted or integration is
                        // disabled, and setup is not skipped; a plain stop leaves the applications
                        // installed. Because the install block runs whatever the integration flag,
                        // a pass with integration disabled installs the applications and then
                        // removes them here.
                        if ((_isBeingDeleted || !_integrationEnabled) && !_skipSetup) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-tearing-down") + " ...");

                            SoapOutbound.SetupSession session = device.loginSetup(_hostname, _port, _adminName, _adminPassword);
                            try {

                                // Remove pull print application
                                if (_hasPullPrint) {
                                    session.deleteApplication(_pullPrintAppNo, false);
                                }

                                // Disable and remove authentication application
                                session.changeAuthenticationSetting(false);
                                // Authentication is switched off before its application is
                                // deleted, the reverse of the install order.
                                session.deleteApplication(_authAppNo, false);
                            } finally {
                                session.logout();
                            }

                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-tear-down-ok"));
                        }
                    } catch (SetupException ex) {
                        // A transport failure caused by ConnectException means the device could
                        // not be reached and is logged as a warning without a stack trace; other
                        // transport failures keep the trace. Both show the host and port in the
                        // status.
                        if (ex.getCause() instanceof ClientTransportException) {
                            if (ex.getCause().getCause() instanceof ConnectException) {
                                logger.warn(ex.getMessage());
                            } else {
                                logger.error(ex.getMessage(), ex);
                            }
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-connection-error", new String[]{_hostname, String.valueOf(_port)}));
                        } else if (ex.getMessage().contains("DeviceLock") || ex.getMessage().contains("Device Lock")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-access-refused"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("fail login")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-fail-login"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("no permission")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-no-permission"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("HDD not installed")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-hdd-not-installed"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("MiddleAuthServer")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-consider-reset", new String[]{ex.getMessage()}));
                            logger.error(ex.getMessage());
                        } else {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-device-error") + ": "
                                    + ex.getMessage());
                            logger.error(ex.getMessage(), ex);
                        }
                        // Every SetupException marks the device as in error, then waits the error
                        // period, 20000 ms at the default 20 seconds, before the next pass.
                        getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), ex);
                        logger.debug("waiting after error");
                        try {
                            sleep(_errorPeriod);
                        } catch (ExtDeviceStopRequestedException ex2) {
                            // continue
                        }
                    }

                    // With integration disabled, idles in one-second steps until a configuration
                    // change or a stop request starts the next pass.
                    if (!_integrationEnabled) {
                        logger.debug("integration not enabled, sleeping ...");
                        while (!_deviceConfigurationChanged && !isStopRequested()) {
                            try {
                                sleep(1000);
                            } catch (ExtDeviceStopRequestedException ex) {
                                // continue
                            }
                        }
                    }
                } catch (RuntimeException re) {
                    // Any RuntimeException from a pass, including configuration loading, is logged
                    // and followed by a 15 second wait before retrying.
                    logger.error(re.getMessage() + ", waiting before retrying.", re);
                    try {
                        sleep(15000);
                    } catch (ExtDeviceStopRequestedException edsre) {
                        // continue
                    }
                }
            }
        } finally {
            try {
                logger.debug("KMExtDevice#execute ending, de-registering device " + getDeviceName() + "/" + getDeviceId());
                // De-registers with the same manager service used for registration.
                KMServiceManager deviceManager = (KMServiceManager) getDeviceIntegrationAPI().getService("konicaMinoltaDeviceManager");
                deviceManager.removeDevice(getDeviceId());
            } catch (SetupException ex) {
                throw new ApplicationException(ex);
            }
        }
    }

    /**
     * Reads every cached setting in one transaction, so the values come from one consistent view.
     * It relies on readAndVerifyConfiguration having written defaults and checked numbers, since
     * the integer reads throw on non-numeric text.
     */
    private void loadConfiguration() {
        TransactionHelper txnHelper = (TransactionHelper) getDeviceIntegrationAPI().getService("transactionHelper");
        txnHelper.runInTransaction(new Runnable() {
            @Override
            public void run() {

                _hostname = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.hostname");
                _port = getIntegerDeviceConfig(CONFIG_OPENAPI_SSLPORT);
                _adminName = getDeviceConfig(CONFIG_ADMIN_USERNAME);
                _adminPassword = getDeviceConfig(CONFIG_ADMIN_PASSWORD);
                String localeText = getDeviceConfig(CONFIG_LOCALE);
                // Locale parsing: "default" in any case gives English, "fr_CA" gives language "fr"
                // with country "CA", and "de" gives language "de"; a value starting with "_" has
                // its underscore at index 0 and takes the single-argument branch.
                if (localeText.equalsIgnoreCase("default")) {
                    _locale = Locale.ENGLISH; // default to English
                } else if (localeText.indexOf("_") > 0) {
                    _locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
                } else {
                    _locale = new Locale(localeText);
                }
                _integrationEnabled = getBooleanDeviceConfig(CONFIG_INTEGRATION_ENABLED);
                // Pull print depends on whether the device has the release function, not on a
                // configuration key.
                _hasPullPrint = getDeviceIntegrationAPI().getDeviceFunctions(getDeviceId()).contains(ExtDeviceFunction.RELEASE);
                // "DEFAULT" becomes null for the welcome lines, while the screen title below gets
                // a localized default; _locale must already be set for that lookup.
                _welcomeOverride1 = getDeviceConfig(CONFIG_WELCOME_MESSAGE_1).equalsIgnoreCase("DEFAULT") ? null : getDeviceConfig(CONFIG_WELCOME_MESSAGE_1);
                _welcomeOverride2 = getDeviceConfig(CONFIG_WELCOME_MESSAGE_2).equalsIgnoreCase("DEFAULT") ? null : getDeviceConfig(CONFIG_WELCOME_MESSAGE_2);
                _authScreenTitle = getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE).equalsIgnoreCase("DEFAULT")
                        ? Messages.getString(MESSAGES_CLASS, _locale, "auth-screen-title") : getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE);
                _options = getDeviceIntegrationAPI().getAuthenticationOptions(getDeviceId());
                _showUserList = getBooleanDeviceConfig(CONFIG_SHOW_USER_LIST);
                _showAccount = getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT);
                _showAccountList = getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT_LIST);
                _loginConfirmation = getBooleanDeviceConfig(CONFIG_LOGIN_CONFIRMATION);
                // Cast is lossless because the slot range was verified as 1..9.
                _authAppNo = (short) getIntegerDeviceConfig(CONFIG_APPNO_AUTH);
                _pullPrintAppNo = (short) getIntegerDeviceConfig(CONFIG_APPNO_PULLPRINT);
                // Seconds from configuration become milliseconds for sleep, so the default error
                // period of 20 gives 20000.
                _pingPeriod = getIntegerDeviceConfig(CONFIG_PING_PERIOD) * 1000;
                _errorPeriod = getIntegerDeviceConfig(CONFIG_ERROR_PERIOD) * 1000;
                _skipSetup = getBooleanDeviceConfig(CONFIG_SKIP_SETUP);
            }
        });
    }

    @Override
    protected void readAndVerifyConfiguration() {

        verifyConfig("system.hostname", Messages.getString(MESSAGES_CLASS, "error-device-hostname", new String[]{getFullDeviceName()}));
        verifyConfig(CONFIG_ADMIN_USERNAME, Messages.getString(MESSAGES_CLASS, "error-no-admin-user", new String[]{getFullDeviceName()}));
        verifyConfig(CONFIG_ADMIN_PASSWORD, Messages.getString(MESSAGES_CLASS, "error-no-admin-password", new String[]{getFullDeviceName()}));

        verifyConfigWithDefault(CONFIG_INTEGRATION_ENABLED, "Y");
        verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_1, "DEFAULT");
        verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_2, "DEFAULT");
        verifyConfigWithDefault(CONFIG_AUTH_SCREEN_TITLE, "DEFAULT");
        // Ranges: port 1..65535, default 50003; application slots 1..9, defaults 1 and 2; ping and
        // error periods 1..3600 seconds, defaults 300 and 20.
        verifyConfigWithDefault(CONFIG_OPENAPI_SSLPORT, 1, 65535, 50003);
        verifyConfigWithDefault(CONFIG_APPNO_AUTH, 1, 9, 1);
        verifyConfigWithDefault(CONFIG_APPNO_PULLPRINT, 1, 9, 2);
        verifyConfigWithDefault(CONFIG_PING_PERIOD, 1, 3600, 300);
        verifyConfigWithDefault(CONFIG_ERROR_PERIOD, 1, 3600, 20);
        verifyConfigWithDefault(CONFIG_SHOW_USER_LIST, "N");
        verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT, "Y");
        verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT_LIST, "Y");
        verifyConfigWithDefault(CONFIG_LOGIN_CONFIRMATION, "Y");

        verifyConfigWithDefault(CONFIG_LIMIT_REFERENCE_DUPLEX, "N");
        // Paper-size defaults depend on the server's locale; see the three-argument overload.
        verifyConfigWithDefault(CONFIG_LIMIT_REFERENCE_PAPER_SIZE, "Letter", "A4");
        verifyConfigWithDefault(CONFIG_PAPER_SIZE_REGULAR, "Letter", "A4");
        verifyConfigWithDefault(CONFIG_PAPER_SIZE_LARGE, "Ledger", "A3");
        verifyConfigWithDefault(CONFIG_DUPLEX_DETECTION, "Y");

        verifyConfigWithDefault(CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN, "N");
        verifyConfigWithDefault(CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN, "DEFAULT");
        verifyConfigWithDefault(CONFIG_LOCALE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_CARD_DECODER_HID, Integer.toString(0));
        verifyConfigWithDefault(CONFIG_SKIP_SETUP, "N");
        verifyConfigWithDefault(CONFIG_APP_BUTTON_TITLE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_USERNAME_BUTTON_LABEL, "DEFAULT");
        verifyConfigWithDefault(CONFIG_PASSWORD_BUTTON_LABEL, "DEFAULT");
        verifyConfigWithDefault(CONFIG_ID_NUMBER_BUTTON_LABEL, "DEFAULT");
    }

    /**
     * Reads the key directly, with no default; a missing or blank value throws with the given
     * message.
     */
    private void verifyConfig(String keyName, String message) {
        String value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), keyName);
        if (StringUtils.isBlank(value)) {
            throw new ApplicationException(message);
        }
    }

    /**
     * Writes the default only when the value is blank, so an existing value is never overwritten.
     */
    private void verifyConfigWithDefault(String keyName, String defaultValue) {
        String value = getDeviceConfig(keyName);
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(keyName, defaultValue);
        }
    }

    /**
     * A blank value is first replaced by the default and stored; the value is then parsed and
     * range-checked. Text such as "abc" gives the number-format error, and "0" for the ping period
     * gives the range error for 1..3600. An out-of-range stored value is reported, not corrected.
     */
    private void verifyConfigWithDefault(String keyName, int minimum, int maximum, int defaultValue) {
        String valueText = getDeviceConfig(keyName);
        if (StringUtils.isBlank(valueText)) {
            valueText = String.valueOf(defaultValue);
            setDeviceConfig(keyName, valueText);
        }
        int value;
        try {
            value = Integer.valueOf(valueText).intValue();
        } catch (NumberFormatException ex) {
            throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-format",
                    new String[]{keyName}));
        }
        if (value < minimum || value > maximum) {
            throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-range",
                    new String[]{keyName, String.valueOf(minimum), String.valueOf(maximum)}));
        }
    }

    /**
     * Chooses the default by the server's locale: "en_US" lowercases to "en_us" and "fr_CA" to
     * "fr_ca", both getting the US default, while "en_GB" gets the other. A locale with a variant,
     * such as "en_US_POSIX", ends with neither suffix and gets the other default.
     */
    private void verifyConfigWithDefault(String keyName, String usDefaultValue, String otherDefaultValue) {
        String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
        String value = getDeviceConfig(keyName);
        if (StringUtils.isBlank(value)) {
            value = otherDefaultValue;
            if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
                value = usDefaultValue;
            }
            setDeviceConfig(keyName, value);
        }
    }

    private String getDeviceConfig(String key) {
        return getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), key);
    }

    private void setDeviceConfig(String key, String value) {
        getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), key, value);
    }

    /**
     * Only "Y" in either case is true; "N", any other text, or a missing value is false.
     */
    private boolean getBooleanDeviceConfig(String key) {
        return "Y".equalsIgnoreCase(getDeviceConfig(key));
    }

    /**
     * Throws NumberFormatException on text that is not a whole number, so callers depend on the
     * earlier verification.
     */
    private int getIntegerDeviceConfig(String key) {
        return Integer.valueOf(getDeviceConfig(key));
    }

    @Override
    public void deviceConfigurationChanged() {
        readAndVerifyConfiguration();
        _deviceConfigurationChanged = true;
        interruptSleep();
    }

    @Override
    public void requestStop(boolean isBeingDeleted) {
        _isBeingDeleted = isBeingDeleted;
        interruptSleep();
    }
}

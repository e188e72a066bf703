/*
 * Runs the integration for one networked multifunction device on a dedicated thread, repeating
 * setup passes until a stop is requested. Each pass loads the device configuration and scans the
 * device's application slots. When setup is enabled, it logs in as administrator to install the
 * authentication application and, optionally, the print-release application. It then registers
 * with a shared device-manager service and polls the slot list every ping period, tearing the
 * applications down afterwards only if the device is being deleted or integration is disabled.
 * Other threads signal the loop through volatile flags and interruptSleep, and every phase reports
 * progress through a local status callback.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.server.ServerConfig;
import com.papercut.server.lang.service.TransactionHelper;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.base.Objects;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.sun.xml.ws.client.ClientTransportException;

import java.net.ConnectException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Operates in three phases:
 * <ol>
 * <li>setup: ensure configuration is correct,
 * <li>working: periodically poll device to ensure the registration is still
 * active,
 * <li>teardown: removing the applications and terminating.
 * </ol>
 * <p/>
 * There are two special places where some external stimuli and related actions
 * can be performed:
 * <ol>
 * <li>networkCardRead(): called if we detect a card swipe,
 * <li>deviceConfigurationChanged(): if the configuration is updated, the
 * setup is run again with the new configuration.
 * </ol>
 * Interruptions in a sleep are detected and converted to
 * {@link biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException}.
 */
public class KMExtDevice extends ExtDevice {
  /**
   * Every Messages lookup in this class is keyed on KMDispatcher's class, so status texts, button
   * labels and error messages all come from that class's message set.
   */
  private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

  private static final String CONFIG_PREFIX = "ext-device.";
  /**
   * Device-specific keys nest under the generic prefix, so each of them also starts with
   * "ext-device.".
   */
  private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";

  /**
   * Both admin credentials open every setup and teardown session, and readAndVerifyConfiguration
   * throws when either is blank.
   */
  private static final String CONFIG_ADMIN_PASSWORD = CONFIG_PREFIX + "admin.password";
  private static final String CONFIG_ADMIN_USERNAME = CONFIG_PREFIX + "admin.username";
  /**
   * Y keeps the poll loop running; N makes a pass tear the applications down and then idle until
   * the configuration changes.
   */
  private static final String CONFIG_INTEGRATION_ENABLED = CONFIG_PREFIX + "integration.enabled";
  private static final String CONFIG_SHOW_USER_LIST = KM_CONFIG_PREFIX + "login.show-user-list";
  private static final String CONFIG_SHOW_ACCOUNT_CODE = KM_CONFIG_PREFIX + "login.show-account-code";
  private static final String CONFIG_SHOW_ACCOUNT_SEARCH = KM_CONFIG_PREFIX + "login.show-account-search";
  private static final String CONFIG_LOGIN_CONFIRMATION = KM_CONFIG_PREFIX + "login.confirmation.enabled";
  private static final String CONFIG_HOST_BASED_LOGIN = KM_CONFIG_PREFIX + "login.host-based.enabled";
  /**
   * Slot numbers are validated to 1..9 (defaults 2 and 1), but scanDeviceApplications may replace
   * them with the slots actually found or free on the device.
   */
  private static final String CONFIG_APPNO_PULLPRINT = KM_CONFIG_PREFIX + "appno.pullprint";
  private static final String CONFIG_APPNO_AUTH = KM_CONFIG_PREFIX + "appno.auth";
  /**
   * Validated to 1..65535 with default 50003; becomes _port, the port the SOAP binding is created
   * with.
   */
  private static final String CONFIG_OPENAPI_SSLPORT = KM_CONFIG_PREFIX + "openapi.sslport";
  /**
   * Both periods are stored in seconds (1..3600, defaults 300 and 20) and converted to
   * milliseconds by loadConfiguration.
   */
  private static final String CONFIG_PING_PERIOD = KM_CONFIG_PREFIX + "period.ping";
  private static final String CONFIG_ERROR_PERIOD = KM_CONFIG_PREFIX + "period.error";
  private static final String CONFIG_WELCOME_MESSAGE_1 = KM_CONFIG_PREFIX + "message.welcome.line1";
  private static final String CONFIG_WELCOME_MESSAGE_2 = KM_CONFIG_PREFIX + "message.welcome.line2";
  private static final String CONFIG_AUTH_SCREEN_TITLE = KM_CONFIG_PREFIX + "auth.screen.title";
  /**
   * This key and the decoder, sender, timeout and compatibility keys below are only given defaults
   * in readAndVerifyConfiguration and are read nowhere else in this class.
   */
  private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX + "restricted.allow-multiple-login";
  private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
  private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";
  private static final String CONFIG_EMAIL_PERSONALIZED_SENDER = KM_CONFIG_PREFIX + "email.personalized-sender";
  private static final String CONFIG_DISPLAY_BALANCE = KM_CONFIG_PREFIX + "display-balance";
  /**
   * When Y, applications are neither installed nor removed, but registration and polling still run
   * against the configured or scanned slots.
   */
  private static final String CONFIG_SKIP_SETUP = KM_CONFIG_PREFIX + "skip-setup";
  private static final String CONFIG_TIMEOUT_ESCROW = KM_CONFIG_PREFIX + "timeout.escrow.mins";
  private static final String CONFIG_TIMEOUT_LATE_JOB = KM_CONFIG_PREFIX + "timeout.late-job.mins";
  private static final String CONFIG_TIMEOUT_SESSION = KM_CONFIG_PREFIX + "timeout.session.mins";
  private static final String CONFIG_COMPATIBILITY_MODE = KM_CONFIG_PREFIX + "compatibility-mode";
  private static final String CONFIG_APP_BUTTON_TITLE = KM_CONFIG_PREFIX + "app-button.title";
  private static final String CONFIG_USERNAME_BUTTON_LABEL = KM_CONFIG_PREFIX + "username-button.label";
  private static final String CONFIG_PASSWORD_BUTTON_LABEL = KM_CONFIG_PREFIX + "password-button.label";
  private static final String CONFIG_ID_NUMBER_BUTTON_LABEL = KM_CONFIG_PREFIX + "id-number-button.label";
  private static final String CONFIG_LOGIN_CONFIRMATION_MESSAGE = KM_CONFIG_PREFIX + "login-confirmation-message";

  /**
   * Shared by every instance; debug output traces each phase of the loop.
   */
  private static final Log logger = LogFactory.getLog(KMExtDevice.class);

  /**
   * Written by requestStop on another thread, hence volatile; after the poll loop ends it decides,
   * together with _integrationEnabled, whether the applications are removed.
   */
  private volatile boolean _isBeingDeleted;
  /**
   * Written by deviceConfigurationChanged on another thread and cleared at the start of each setup
   * pass; true ends both the poll loop and the disabled idle loop.
   */
  private volatile boolean _deviceConfigurationChanged;
  /**
   * Registration handle from the device manager, non-null only between a successful newDevice and
   * removeDevice; networkCardRead reads it from another thread.
   */
  private volatile KMServiceManager.DeviceService _deviceService;

  // Configuration
  private String _hostname;
  /**
   * SSL port of the device's SOAP service, used both for the binding and in the connection-error
   * status text.
   */
  private int _port;
  private String _adminName;
  private String _adminPassword;
  /**
   * Drives localized labels and titles sent to the device; falls back to English when configured
   * as DEFAULT.
   */
  private Locale _locale;
  private boolean _integrationEnabled;
  /**
   * True only when the device's configured functions include RELEASE; decides whether the
   * print-release application is installed, checked and removed.
   */
  private boolean _hasPullPrint;
  /**
   * Null means the device keeps its own welcome wording; any other value is sent as typed.
   */
  private String _welcomeOverride1;
  private String _welcomeOverride2;
  private String _authScreenTitle;
  private AuthenticationOptions _options;
  private boolean _showUserList;
  private boolean _showAccountCode;
  private boolean _showAccountSearch;
  private boolean _loginConfirmation;
  private boolean _allowHostBasedLogin;
  /**
   * Slot numbers are 1-based, so slot n is element n - 1 of the device's application list.
   */
  private short _authAppNo;
  private short _pullPrintAppNo;
  /**
   * Set by the scan when an application is found and by setup once installed; teardown removes
   * only what these flags mark.
   */
  private boolean _authAppInstalled;
  private boolean _pullPrintAppInstalled;
  /**
   * Milliseconds, as passed to sleep.
   */
  private int _pingPeriod;
  private int _errorPeriod;
  /**
   * Only "Y" counts as true, so the DEFAULT value written by readAndVerifyConfiguration reads as
   * false.
   */
  private boolean _displayBalance;
  private boolean _skipSetup;

  /**
   * The main outer loop.
   */
  @Override
  protected void execute() {
    // Runs once before the retry loop; a failure here aborts execute with an ApplicationException
    // instead of being retried.
    try {
      NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(KMExtDevice.class.getPackage().getName());
    } catch (Exception ex) {
      throw new ApplicationException(ex);
    }

    /* callback for status updates */
    class DeviceStatus implements KMServiceManager.StatusCallback {
      /**
       * Joins this loop's phase text with the device manager's external text, e.g. internal "Set
       * up OK" and external "busy" give "Set up OK (busy)"; both halves start empty and are
       * trimmed, and an empty external part adds nothing.
       */
      private String _internalStatus = "";
      private String _externalStatus = "";
      private boolean _inUse;

      /**
       * Called from the execute thread; synchronized with updateExternalStatus so the two halves
       * and the in-use flag are always sent as a consistent set.
       */
      private synchronized void updateInternal(String status) {
        _internalStatus = StringUtils.trimToEmpty(status);
        update();
      }

      /**
       * Invoked by the device manager through the StatusCallback interface, on a thread other than
       * the main loop's.
       */
      @Override
      public synchronized void updateExternalStatus(String status, boolean inUse) {
        _externalStatus = StringUtils.trimToEmpty(status);
        _inUse = inUse;
        update();
      }

      /**
       * Only reached from the two synchronized methods, so it sees a consistent state; failures
       * are logged, not thrown, so a status error never interrupts setup or polling.
       */
      private void update() {
        try {
          getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), _inUse, _internalStatus
              + (StringUtils.isEmpty(_externalStatus) ? "" : " (" + _externalStatus + ")"));
        } catch (Exception ex) {
          logger.error("error updating device status: " + ex.getMessage(), ex);
        }
      }
    }

    // One callback serves every setup pass and is also handed to the device manager at
    // registration.
    DeviceStatus deviceStatus = new DeviceStatus();

    // Blocks until an address is obtained; it is computed once, so a later change to the network
    // address needs a thread restart.
    String serverNetAddress = waitForServerNetAddress();

    // Starts as {ok} and keeps the last value reported by the device; when setup is skipped or
    // disabled, the previous or default set is what gets registered.
    Set<KMServiceManager.PreAuthResult> authScreens = EnumSet.of(KMServiceManager.PreAuthResult.ok);

    /*
     * Setup can fail at any point. Catch any failure and retry after a
     * delay.
     */
    while (!isStopRequested()) {
      try {
        logger.debug("Setup");
        // Cleared before loading, so a change arriving while setup runs still ends the following
        // poll loop and forces another pass.
        _deviceConfigurationChanged = false;
        // Reloads every field, including the configured slot numbers, which the scan below may
        // then override.
        loadConfiguration();
        /*
         * Here device is a binding to the device-side SOAP service.
         */
        SoapOutbound device = new SoapOutbound(getDeviceId(), _hostname, _port, getDeviceName(), serverNetAddress,
            ServerConfig.getInstance().getServerPort(), ServerConfig.getInstance().getServerSslPort());
        try {

          // Must run before installation so existing applications are reused in place; it throws a
          // SetupException when the print-release application has no free slot.
          scanDeviceApplications(device);

          if (!_skipSetup && _integrationEnabled) {
            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-setting-up") + " ...");
            // Every installation step runs inside this admin session, and the finally block logs
            // out even when a step throws.
            SoapOutbound.SetupSession session = device.loginSetup(_adminName, _adminPassword);
            try {
              logger.debug("Setup authentication application");

              // Tries installing in place first; if the device refuses, the slot is cleared and
              // installation is retried with the last argument false.
              if (!session.setAuthApplication(_authAppNo, true)) {
                logger.debug("Cannot set auth app, try deleting first");
                // When the delete is also refused, device authentication is switched off so the
                // delete can go through; it is switched back on after the application is
                // configured.
                if (!session.deleteApplication(_authAppNo, true)) {
                  /*
                   * retry the delete with authentication turned off.
                   */
                  session.changeAuthenticationSetting(false);
                  session.deleteApplication(_authAppNo, true);
                }
                session.setAuthApplication(_authAppNo, false);
              }
              _authAppInstalled = true;

              // A value of DEFAULT, in any case, selects the localized text for _locale; any other
              // value is used exactly as configured.
              String usernameButtonLabel =
                      "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL)) ?
                              Messages.getString(MESSAGES_CLASS, _locale, "username") :
                              getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL);

              String passwordButtonLabel =
                      "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL)) ?
                              Messages.getString(MESSAGES_CLASS, _locale, "password") :
                              getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL);

              // The default ID label uses the "id2" text when username/password login is also
              // allowed, and "id" otherwise.
              String idNumberButtonLabel =
                      "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL)) ?
                              Messages.getString(MESSAGES_CLASS, _locale, _options.isAllowLoginByUsernamePassword() ? "id2" : "id") :
                              getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL);

              // The returned set of pre-auth results is later handed to the device manager when
              // the device registers.
              try {
                authScreens = session.setAuthApplicationDetails(_locale, _authAppNo, _options, _showUserList,
                    _showAccountCode, _showAccountSearch, _loginConfirmation, _allowHostBasedLogin, _authScreenTitle,
                    _welcomeOverride1, _welcomeOverride2, usernameButtonLabel,
                    passwordButtonLabel, idNumberButtonLabel, _displayBalance, true);
              } catch (SetupException ex) {
                /*
                 * the device rejected the details, retry with the last
                 * flag turned off.
                 */
                authScreens = session.setAuthApplicationDetails(_locale, _authAppNo, _options, _showUserList,
                    _showAccountCode, _showAccountSearch, _loginConfirmation, _allowHostBasedLogin, _authScreenTitle,
                    _welcomeOverride1, _welcomeOverride2, usernameButtonLabel,
                    passwordButtonLabel, idNumberButtonLabel, _displayBalance, false);
              }

              // Account mapping and the icon are applied before authentication is switched on, so
              // the application is complete when the device starts using it.
              session.setAccountMapConfiguration(_authAppNo);

              session.setIcon(_authAppNo);

              session.changeAuthenticationSetting(true);

              if (_hasPullPrint) {
                logger.debug("Setup print release application");

                // Null tells the device to use its own default name; the localized release label
                // below replaces it only for the custom application setting.
                String pullPrintName = "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_APP_BUTTON_TITLE))
                    ? null : getDeviceConfig(CONFIG_APP_BUTTON_TITLE);

                // Same in-place-then-delete strategy as for the authentication application,
                // without the authentication fallback.
                if (!session.setPullPrintApplication(_pullPrintAppNo, pullPrintName, _locale, true)) {
                  logger.debug("Cannot set print release app, try deleting first");
                  session.deleteApplication(_pullPrintAppNo, true);
                  session.setPullPrintApplication(_pullPrintAppNo, pullPrintName, _locale, false);
                }
                _pullPrintAppInstalled = true;

                session.setPullPrintApplicationDetails(_pullPrintAppNo);

                String buttonLabel = (String) Objects.firstNonNull(pullPrintName,
                    Messages.getString(MESSAGES_CLASS, _locale, "release-button-label"));
                session.setCustomApplicationSetting(buttonLabel);
              } else {
                // Without the release function, the slot is cleared so no stale print-release
                // application stays on the device; the result is not checked.
                session.deleteApplication(_pullPrintAppNo, true);
              }
            } finally {
              session.logout();
            }

            logger.debug("Setup complete");
          }

          // Runs whenever the steps above succeed, including when setup is skipped or integration
          // is disabled, so a recovered device leaves the error state.
          getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
          deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-set-up-ok"));

          /*
           * initial setup is complete, now start an ongoing registration.
           */

          KMServiceManager deviceManager = getDeviceManagerService();

          // Fetched only for the debug log; a failure here still aborts the pass as a
          // SetupException.
          String productName = device.getProductName();
          logger.debug("productName=" + productName);

          try {
            logger.debug("Registering device " + getDeviceName() + "/" + getDeviceId());
            // Wrapped as ApplicationException, a registration failure skips the device error
            // handling and is retried by the outer RuntimeException handler after 15 seconds.
            _deviceService = deviceManager.newDevice(getDeviceId(), getDeviceName(), deviceStatus, _authAppNo,
                authScreens, _allowHostBasedLogin, device);
          } catch (SetupException ex) {
            throw new ApplicationException("Failed to register device " + getDeviceName() + "/" + getDeviceId(), ex);
          }
          try {

            /*
             * device is registered, now poll in a loop to see if it's
             * still registered.
             */
            while (_integrationEnabled && !_deviceConfigurationChanged && !isStopRequested()) {

              logger.debug("Confirm registration");

              try {

                deviceStatus.updateInternal(
                    Messages.getString(MESSAGES_CLASS, "status-confirming-connection") + " ...");
                /*
                 * Check that the installed applications (pullprint and
                 * auth) are still present.
                 */
                List<String> names;
                // A listing failure is treated as a connection problem: the loop waits one ping
                // period and checks again instead of redoing setup.
                try {
                  names = device.getApplicationList();
                } catch (SetupException ex) {
                  throw new ConnectionException(ex);
                }
                // A slot that is empty or does not carry the expected name prefix means the
                // application was removed, e.g. auth slot 1 is checked at index 0; the
                // SetupException triggers deregistration, the error wait and a full setup pass.
                if (names.get(_authAppNo - 1) == null
                    || !names.get(_authAppNo - 1).startsWith("PaperCut")) {
                  throw new SetupException("auth app not found in app no " + _authAppNo);
                }

                // The name check can miss a print-release application, so the slot's details are
                // consulted before it is declared missing.
                if (_hasPullPrint
                    && (names.get(_pullPrintAppNo - 1) == null
                    || !names.get(_pullPrintAppNo - 1).startsWith("PaperCut"))) {
                  /*
                   * fall back to checking the application details of the
                   * pull print slot.
                   */
                  CmTypeDetailSetting details = null;
                  try {
                    details = device.getApplicationDetails(_pullPrintAppNo);
                  } catch (SetupException e) {
                    logger.warn("pull print app: " + _pullPrintAppNo + " details cannot be retrieved: "
                        + e.getLocalizedMessage());
                  }
                  if (details == null || details.getPullPrint() == null) {
                    throw new SetupException("pull print app not found in app no " + _pullPrintAppNo);
                  }
                }
                deviceStatus
                    .updateInternal(Messages.getString(MESSAGES_CLASS, "status-connection-confirmed"));
                // A stop or configuration change interrupts the sleep; the exception is swallowed
                // and the loop condition then sees the flag.
                try {
                  sleep(_pingPeriod);
                } catch (ExtDeviceStopRequestedException ex) {
                  /* ignore */
                }
              } catch (ConnectionException ex) {
                // The registration stays in place during connection errors; only the status text
                // changes until the device answers again.
                deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-error-waiting"));
                logger.debug("waiting after connection error", ex);
                try {
                  sleep(_pingPeriod);
                } catch (ExtDeviceStopRequestedException ex2) {
                  /* stop requested, loop will terminate */
                }
              }
            }
          } finally {
            // Runs however the poll loop ends, so the device is never left registered after
            // execute leaves this pass; clearing the handle makes later card reads a no-op.
            try {
              logger.debug(
                  "KMExtDevice#execute ending, de-registering device " + getDeviceName() + "/" + getDeviceId());
              deviceManager.removeDevice(getDeviceId());
              _deviceService = null;
            } catch (SetupException ex) {
              throw new ApplicationException(ex);
            }
          }
          /*
           * Try to tear down the applications and authentication
           */
          if (_isBeingDeleted || !_integrationEnabled) {
            if (!_skipSetup) {
              deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-tearing-down") + " ...");
              // Skips the admin login entirely when neither application was found or installed.
              if (_authAppInstalled || _pullPrintAppInstalled) {
                SoapOutbound.SetupSession session = device.loginSetup(_adminName, _adminPassword);
                try {
                  /* order is important */
                  try {
                    // Print release is removed first; the nested finally blocks make the
                    // authentication steps run even if that fails, and delete the authentication
                    // application even if switching authentication off throws.
                    if (_hasPullPrint && _pullPrintAppInstalled) {
                      session.deleteApplication(_pullPrintAppNo, false);
                    }
                  } finally {
                    if (_authAppInstalled) {
                      try {
                        session.changeAuthenticationSetting(false);
                      } finally {
                        session.deleteApplication(_authAppNo, false);
                      }
                    }
                  }
                } finally {
                  session.logout();
                }
              }
              // Not reached if any teardown step throws; the SetupException handler below reports
              // the failure instead.
              deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-tear-down-ok"));
            }
          }
        } catch (SetupException ex) {
          // Problem with the device...
          if (ex.getCause() instanceof ClientTransportException) {
            // A refused connection is expected while a device is off, so it is logged without a
            // stack trace; other transport failures keep the trace, and both show host and port in
            // the status.
            if (ex.getCause().getCause() instanceof ConnectException) {
              logger.warn(ex.getMessage());
            } else {
              logger.error(ex.getMessage(), ex);
            }
            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-connection-error", _hostname,
                String.valueOf(_port)));
          } else if (ex.getMessage().contains("DeviceLock") || ex.getMessage().contains("Device Lock")) {
            // Device messages are matched by substring in this order and the first match wins,
            // e.g. a message containing both "fail login" and "no permission" is reported as a
            // failed login.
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
            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-consider-reset", ex.getMessage()));
            logger.error(ex.getMessage());
          } else {
            deviceStatus.updateInternal(
                Messages.getString(MESSAGES_CLASS, "status-device-error") + ": " + ex.getMessage());
            logger.error(ex.getMessage(), ex);
          }
          // The error state stays set until a later pass succeeds and clears it; the wait uses the
          // configured error period, 20 seconds by default.
          getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), ex);
          logger.debug("waiting after error");
          try {
            sleep(_errorPeriod);
          } catch (ExtDeviceStopRequestedException ex2) {
            /* stop requested, loop will terminate */
          }
        }

        // Also reached after a successful teardown; the device thread stays alive, checking once a
        // second, until the configuration changes or a stop is requested, and the next pass
        // reloads everything.
        if (!_integrationEnabled) {
          logger.debug("integration not enabled, sleeping ...");
          /* keep thread and device status running while paused */
          while (!_deviceConfigurationChanged && !isStopRequested()) {
            try {
              sleep(1000);
            } catch (ExtDeviceStopRequestedException ex2) {
              /* stop requested, loop will terminate */
            }
          }
        }
      } catch (RuntimeException re) {
        /*
         * Generic failure outside the device error handling. The device
         * status may not show it, so report it using the logger.
         */
        logger.error(re.getMessage() + ", waiting before retrying.", re);
        // Fixed 15-second back-off for failures the device handler does not cover, such as a
        // failed registration or deregistration.
        try {
          sleep(15 * 1000);
        } catch (ExtDeviceStopRequestedException edsre) {
          // Intentionally blank
        }
      }
    }
  }

  /**
   * Loops until the server config call returns a value or a stop is requested; a blank or missing
   * result falls back to this host's own IP address.
   */
  String waitForServerNetAddress() {
    String serverNetAddress = null;
    while ((serverNetAddress == null) && !isStopRequested()) {
      try {
        serverNetAddress = getDeviceIntegrationAPI().getServerConfig("system.network-address", "");

      } catch (RuntimeException re) {
        // Reset so the loop condition retries after the 15-second wait.
        serverNetAddress = null;
        logger.error("Unable to retrieve config, waiting before retrying. Error: " + re.getMessage(), re);
        sleep(15 * 1000);
      }
    }

    if (StringUtils.isBlank(serverNetAddress)) {
      serverNetAddress = NetworkUtils.getIpAddress();
      logger.debug("Using system network address: " + serverNetAddress);
    } else {
      logger.debug("Using configured network address: " + serverNetAddress);
    }
    return serverNetAddress;

  }

  /*
   * Try to find installed applications. Look through all installed
   * applications to see if they already have been set, and use their slots
   * instead of the configured ones.
   */
  private void scanDeviceApplications(SoapOutbound device) throws SetupException {
    // Scans occupied slots for this integration's applications so reinstalls reuse their slots,
    // and moves configured slots that a third-party application already holds.
    logger.debug("Configured auth app no: " + _authAppNo);
    logger.debug("Configured pullprint no: " + _pullPrintAppNo);

    boolean authAppInstalled = false;
    boolean pullPrintAppInstalled = false;
    // One entry per slot, with null marking an empty slot; the scan assumes the list covers the
    // configured slot numbers.
    List<String> applicationList = device.getApplicationList();
    // An application whose details report authentication wins over print release in the same slot;
    // if several slots match, the last one found wins.
    for (short appNo = 1; appNo <= applicationList.size(); appNo++) {
      if (applicationList.get(appNo - 1) != null) {
        try {
          // Details that cannot be read mark the slot as belonging to another application, which
          // is only logged.
          CmTypeDetailSetting detail = device.getApplicationDetails(appNo);
          if (detail != null && detail.getAuthentication() != null) {
            _authAppNo = appNo;
            authAppInstalled = true;
            logger.debug("Found authentication app in position: " + appNo);
          } else if (detail != null && detail.getPullPrint() != null) {
            _pullPrintAppNo = appNo;
            pullPrintAppInstalled = true;
            logger.debug("Found pullprint app in position: " + appNo);
          }
        } catch (SetupException e) {
          /* 3rd party app */
          logger.debug("Found third-party app in position: " + appNo);
        }
      }
    }

    // Example: entries [X, null, Y, ...] with configured auth slot 1 and no authentication app
    // found moves it to the first empty slot, index 1, i.e. slot 2.
    if (!authAppInstalled && (applicationList.get(_authAppNo - 1) != null)) {
      logger.debug("Override configured auth app no - this slot is already taken: " + _authAppNo);
      /* this slot is taken, overriding config */
      _authAppNo = (short) (applicationList.indexOf(null) + 1);
    }
    _authAppInstalled = authAppInstalled;

    // Relocates print release when its slot is taken or collides with the authentication slot,
    // preferring the first free slot after the authentication slot, then any before it.
    if (!pullPrintAppInstalled && ((applicationList.get(_pullPrintAppNo - 1) != null) || (_authAppNo == _pullPrintAppNo))) {
      logger.debug("Override configured pullprint app no - this slot is already taken: " + _pullPrintAppNo);
      /*
       * this slot is taken, overriding config, find an empty slot after
       * _authAppNo
       */
      int freeSlot = applicationList.subList(_authAppNo, applicationList.size()).indexOf(null);
      if (freeSlot >= 0) {
        _pullPrintAppNo = (short) (freeSlot + _authAppNo + 1);
      } else {
        freeSlot = applicationList.subList(0, _authAppNo - 1).indexOf(null);
        if (freeSlot < 0) {
          throw new SetupException("no free slot for pull print app");
        }
        _pullPrintAppNo = (short) (freeSlot + 1);
      }
    }
    _pullPrintAppInstalled = pullPrintAppInstalled;

    logger.debug("Set auth app no: " + _authAppNo);
    logger.debug("Set pullprint app no: " + _pullPrintAppNo);
  }

  /**
   * All configuration reads run inside one transaction from the transaction helper, so every field
   * in a pass comes from a single, consistent read.
   */
  void loadConfiguration() {
    TransactionHelper txnHelper = (TransactionHelper) getDeviceIntegrationAPI()
        .getService("transactionHelper");
    txnHelper.runInTransaction(new Runnable() {
      @Override
      public void run() {
        _hostname = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        _port = getIntegerDeviceConfig(CONFIG_OPENAPI_SSLPORT);
        _adminName = getDeviceConfig(CONFIG_ADMIN_USERNAME);
        _adminPassword = getDeviceConfig(CONFIG_ADMIN_PASSWORD);
        String localeText = getDeviceConfig(CONFIG_LOCALE);
        // "DEFAULT" in any case gives English; "fr_CA" gives language fr and country CA; a plain
        // "de" gives language de only.
        if (localeText.equalsIgnoreCase("default")) {
          _locale = Locale.ENGLISH;
        } else if (localeText.indexOf("_") > 0) {
          _locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
        } else {
          _locale = new Locale(localeText);
        }

        _integrationEnabled = getBooleanDeviceConfig(CONFIG_INTEGRATION_ENABLED);
        // Read from the device's function list rather than a config key, so enabling release on
        // the device changes it on the next pass.
        _hasPullPrint = getDeviceIntegrationAPI().getDeviceFunctions(getDeviceId())
            .contains(ExtDeviceFunction.RELEASE);
        _welcomeOverride1 = getDeviceConfig(CONFIG_WELCOME_MESSAGE_1).equalsIgnoreCase("DEFAULT") ? null
            : getDeviceConfig(CONFIG_WELCOME_MESSAGE_1);
        _welcomeOverride2 = getDeviceConfig(CONFIG_WELCOME_MESSAGE_2).equalsIgnoreCase("DEFAULT") ? null
            : getDeviceConfig(CONFIG_WELCOME_MESSAGE_2);
        _authScreenTitle = getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE).equalsIgnoreCase("DEFAULT")
            ? Messages.getString(MESSAGES_CLASS, _locale, "auth-screen-title") : getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE);
        _options = getDeviceIntegrationAPI().getAuthenticationOptions(getDeviceId());
        _showUserList = getBooleanDeviceConfig(CONFIG_SHOW_USER_LIST);
        _showAccountCode = getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT_CODE);
        _showAccountSearch = getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT_SEARCH);
        _loginConfirmation = getBooleanDeviceConfig(CONFIG_LOGIN_CONFIRMATION);
        _allowHostBasedLogin = getBooleanDeviceConfig(CONFIG_HOST_BASED_LOGIN);
        // The narrowing cast is within range because readAndVerifyConfiguration limits both values
        // to 1..9.
        _authAppNo = (short) getIntegerDeviceConfig(CONFIG_APPNO_AUTH);
        _pullPrintAppNo = (short) getIntegerDeviceConfig(CONFIG_APPNO_PULLPRINT);
        /* convert to ms: */
        _pingPeriod = getIntegerDeviceConfig(CONFIG_PING_PERIOD) * 1000;
        _errorPeriod = getIntegerDeviceConfig(CONFIG_ERROR_PERIOD) * 1000;
        _displayBalance = getBooleanDeviceConfig(CONFIG_DISPLAY_BALANCE);
        _skipSetup = getBooleanDeviceConfig(CONFIG_SKIP_SETUP);
      }
    });
  }

  /**
   * Runs before loading and on every configuration change; hostname and admin credentials must be
   * present, other keys get defaults written back when blank, and numeric keys are also
   * range-checked.
   */
  @Override
  protected void readAndVerifyConfiguration() {
    verifyConfig("system.hostname", Messages.getString(MESSAGES_CLASS, "error-device-hostname", getFullDeviceName()));
    verifyConfig(CONFIG_ADMIN_USERNAME, Messages.getString(MESSAGES_CLASS, "error-no-admin-user", getFullDeviceName()));
    verifyConfig(CONFIG_ADMIN_PASSWORD,
        Messages.getString(MESSAGES_CLASS, "error-no-admin-password", getFullDeviceName()));
    verifyConfigWithDefault(CONFIG_INTEGRATION_ENABLED, "Y");
    verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_1, "DEFAULT");
    verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_2, "DEFAULT");
    verifyConfigWithDefault(CONFIG_AUTH_SCREEN_TITLE, "DEFAULT");
    // Numeric keys are stored as text and parsed again by getIntegerDeviceConfig, which relies on
    // these checks having passed.
    verifyConfigWithDefault(CONFIG_OPENAPI_SSLPORT, 1, 65535, 50003);
    verifyConfigWithDefault(CONFIG_APPNO_AUTH, 1, 9, 1);
    verifyConfigWithDefault(CONFIG_APPNO_PULLPRINT, 1, 9, 2);
    verifyConfigWithDefault(CONFIG_PING_PERIOD, 1, 3600, 300);
    verifyConfigWithDefault(CONFIG_ERROR_PERIOD, 1, 3600, 20);
    verifyConfigWithDefault(CONFIG_SHOW_USER_LIST, "N");
    verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT_CODE, "Y");
    verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT_SEARCH, "N");
    verifyConfigWithDefault(CONFIG_LOGIN_CONFIRMATION, "Y");
    verifyConfigWithDefault(CONFIG_HOST_BASED_LOGIN, "N");
    verifyConfigWithDefault(CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN, "N");
    verifyConfigWithDefault(CONFIG_EMAIL_PERSONALIZED_SENDER, "Y");
    verifyConfigWithDefault(CONFIG_LOCALE, "DEFAULT");
    verifyConfigWithDefault(CONFIG_CARD_DECODER_HID, Integer.toString(0));
    verifyConfigWithDefault(CONFIG_DISPLAY_BALANCE, "DEFAULT");
    verifyConfigWithDefault(CONFIG_SKIP_SETUP, "N");
    verifyConfigWithDefault(CONFIG_TIMEOUT_ESCROW, "DEFAULT");
    verifyConfigWithDefault(CONFIG_TIMEOUT_SESSION, "DEFAULT");
    verifyConfigWithDefault(CONFIG_TIMEOUT_LATE_JOB, "DEFAULT");
    verifyConfigWithDefault(CONFIG_COMPATIBILITY_MODE, "N");
    verifyConfigWithDefault(CONFIG_APP_BUTTON_TITLE, "DEFAULT");
    verifyConfigWithDefault(CONFIG_USERNAME_BUTTON_LABEL, "DEFAULT");
    verifyConfigWithDefault(CONFIG_PASSWORD_BUTTON_LABEL, "DEFAULT");
    verifyConfigWithDefault(CONFIG_ID_NUMBER_BUTTON_LABEL, "DEFAULT");
    verifyConfigWithDefault(CONFIG_LOGIN_CONFIRMATION_MESSAGE, "DEFAULT");
  }

  /**
   * Blank means null, empty or only whitespace; the message argument is already localized by the
   * caller.
   */
  private void verifyConfig(String keyName, String message) {
    String value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), keyName);
    if (StringUtils.isBlank(value)) {
      throw new ApplicationException(message);
    }
  }

  /**
   * Writes the default back into the device configuration, so later reads see it and the value
   * becomes visible to administrators.
   */
  private void verifyConfigWithDefault(String keyName, String defaultValue) {
    String value = getDeviceConfig(keyName);
    if (StringUtils.isBlank(value)) {
      setDeviceConfig(keyName, defaultValue);
    }
  }

  /**
   * A blank value is stored as the default before parsing; "abc" fails the number-format check
   * and, e.g., a ping period of 0 fails the 1..3600 range check.
   */
  private void verifyConfigWithDefault(String keyName, int minimum, int maximum, int defaultValue) {
    int value;
    String valueText = getDeviceConfig(keyName);
    if (StringUtils.isBlank(valueText)) {
      valueText = String.valueOf(defaultValue);
      setDeviceConfig(keyName, valueText);
    }
    try {
      value = Integer.valueOf(valueText);
    } catch (NumberFormatException ex) {
      throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-format", keyName));
    }
    if ((value < minimum) || (value > maximum)) {
      throw new ApplicationException(
          Messages.getString(MESSAGES_CLASS, "config-number-range", keyName, String.valueOf(minimum), String.valueOf(maximum)));
    }
  }

  private String getDeviceConfig(String key) {
    return getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), key);
  }

  private void setDeviceConfig(String key, String value) {
    getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), key, value);
  }

  /**
   * Only "Y" or "y" is true; anything else, including null, is false.
   */
  private boolean getBooleanDeviceConfig(String key) {
    return "Y".equalsIgnoreCase(getDeviceConfig(key));
  }

  /**
   * Throws NumberFormatException for non-numeric text, so keys read here must have passed the
   * range check above.
   */
  private int getIntegerDeviceConfig(String key) {
    return Integer.valueOf(getDeviceConfig(key));
  }

  /**
   * Note, this is a callback from another thread. The configuration is
   * verified, then the main loop runs the setup again.
   */
  @Override
  public void deviceConfigurationChanged() {
    readAndVerifyConfiguration();
    _deviceConfigurationChanged = true;
    interruptSleep();
  }

  /**
   * This is a request to stop the external device. A flag is set. Any sleep
   * is then interrupted, so that execute() can then complete its loop
   * fairly quickly.
   */
  @Override
  public void requestStop(boolean isBeingDeleted) {
    // The deletion flag is stored before the interrupt, so the loop can read it when it wakes and
    // decide whether to tear down.
    _isBeingDeleted = isBeingDeleted;
    interruptSleep();
  }

  /**
   * This is a callback from another thread, invoked when a card is read.
   * Passes it on to the deviceService.
   */
  @Override
  protected void networkCardRead(String cardNo) {
    logger.debug("Perform network card authentication for: " + cardNo);
    try {
      // Copies the volatile field once so the null check and the call use the same registration;
      // cards read while unregistered are ignored.
      KMServiceManager.DeviceService deviceService = _deviceService;
      if (deviceService != null) {
        deviceService.networkCardRead(cardNo);
      }
    } catch (ServiceException ex) {
      // A failure in the device service reaches the calling thread as an ApplicationException.
      throw new ApplicationException(ex);
    }
  }

  /**
   * Looked up by name on every call and cast to KMServiceManager.
   */
  private KMServiceManager getDeviceManagerService() {
    return (KMServiceManager) getDeviceIntegrationAPI().getService("konicaMinoltaDeviceManager3");
  }
}

package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Maps;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * HP Futuresmart external device implementation
 * 
 */
@Component
@Scope("prototype")
public class HPExtDevice extends ExtDevice
{

  private static final Logger logger = LoggerFactory.getLogger(HPExtDevice.class);

  private final static String HP_CONFIG_PREFIX = "ext-device.hp.";

  // standard config properties
  protected final static String CONFIG_ADMIN_PASSWORD = "ext-device.admin.password";

  protected final static String CONFIG_ADMIN_USERNAME = "ext-device.admin.username";

  protected final static String CONFIG_RESTRICTED_MULTIPLE_TXN = "ext-device.hp.restricted.multiple-txns";

  protected final static String CONFIG_PING_PERIOD_SECS = "ext-device.hp.period.ping";

  protected static final String CONFIG_ERROR_PERIOD_SECS = "ext-device.hp.period.error";

  protected final static String CONFIG_ACKS_TIMEOUT_MINS = "ext-device.hp.acks.timeout-mins";

  protected static final String CONFIG_INITIAL_SETUP_COMPLETE = "ext-device.hp.initial-setup.complete";

  protected final static String CONFIG_SOAP_INBOUND_USE_SSL = "ext-device.hp.soap.inbound.use-ssl";

  protected static final String CONFIG_ACKS_PENDING = "ext-device.hp.acks.pending";

  protected static final String CONFIG_STRICT_ZERO_STOP = "ext-device.hp.strict-zero-stop";

  protected static final String CONFIG_DETAILED_JOB_INFO = "ext-device.hp.detailed-job-info";

  protected static final String CONFIG_REINITIALIZATION_HOUR = "ext-device.hp.reinitialization.hour";

  protected static final String CONFIG_PROBLEMATIC_JOB_AGE_MINS = "ext-device.hp.problematic-job-age-mins";

  protected static final String CONFIG_CARD_READ_TIMEOUT_MILLIS = "ext-device.hp.card-read-timeout-millis";

  protected final static String CONFIG_QUOTA_AGENT_SERVICE_CHECK = "ext-device.hp.service.quota-agent.check";

  // network settings
  protected final static String CONFIG_NETWORK_TIMEOUT_RETRIES = "ext-device.hp.network.timeout-retries";

  protected final static String CONFIG_NETWORK_TIMEOUT_MILLIS = "ext-device.hp.network.timeout-millis";

  // advanced config properties
  protected final static String CONFIG_WINDOWS_DOMAIN = HP_CONFIG_PREFIX + "windows-domain";

  /**
   * Written on every setup from the device's authentication options, so manual edits are
   * overwritten.
   */
  public final static String CONFIG_CCR_X3D03A_ENABLED_CARD_TYPES = HP_CONFIG_PREFIX
      + "ccr-x3d03a-enabled-card-types";

  protected final static String CONFIG_PRINT_RELEASE_DISPLAY_LIMIT = "ext-device.hp.print-release.display.limit";

  protected final static String CONFIG_REGISTER_ACCOUNT_SELECTION = "ext-device.hp.register.account-selection";

  // time in hours at which HP 'special-to-do' re-initialization for the device
  // (if any) can be run - to ensure device registrations do not expire
  protected static final int DEFAULT_REINITIALIZATION_HOUR = 3;

  protected static final int DEFAULT_PROBLEMATIC_JOB_AGE_MINS = 60;

  // periods of time
  protected static final int DEFAULT_ACKS_TIMEOUT_MINS = 24 * 60; // 1 day -
                                                                  // 1440 mins

  private static final String SERVER_UI_PATH = "/device/hp/futuresmart/ui";

  private static final String ACCOUNT_SELECTION_PATH = SERVER_UI_PATH + "/select-account";

  private static final String PRINT_RELEASE_PATH = SERVER_UI_PATH + "/print-release";

  // UUIDs for buttons
  protected static final UUID ACCOUNT_SELECTION_UUID = UUID
      .fromString("1cd1b160-aa22-11e1-afa6-0800200c9a66");

  /**
   * Button registration and removal are keyed by these UUIDs. Changing a value would stop
   * unregisterButton from matching a button that was registered earlier.
   */
  protected static final UUID PRINT_RELEASE_UUID = UUID
      .fromString("30f5ca50-aa22-11e1-afa6-0800200c9a66");

  // status possibly managed by multiple threads
  protected volatile boolean _deviceConfigurationChanged;

  protected volatile boolean _isBeingDeleted;

  @CheckForNull
  private volatile String _ipAddress;

  @CheckForNull
  private volatile String _serverNetAddress;

  @CheckForNull
  private volatile String _deviceAdminUsername;

  @CheckForNull
  private volatile String _deviceAdminPassword;

  // these values only managed by execute() and called methods on the HPExtDevice
  // managed-thread so no synchronization protection
  private long _lastInitializationTime;

  // reference to manager of HP device threads
  private final HPServiceManager hpServiceManager;

  private final TransactionHelper transactionHelper;

  @Autowired
  public HPExtDevice(final ExtDeviceAPI extDeviceAPI, final HPServiceManager hpServiceManager,
      final TransactionHelper transactionHelper)
  {
    this.hpServiceManager = hpServiceManager;
    this.transactionHelper = transactionHelper;
    super.setDeviceAPI(extDeviceAPI);
  }

  private void setDeviceConfig(String key, String value)
  {
    getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
  }

  /**
   * Null, empty and whitespace-only values all fail.
   */
  private void verifyConfig(String keyName, String message)
  {
    String value = getDeviceAPI().getDeviceConfig(getDeviceId(), keyName);
    if (StringUtils.isBlank(value))
    {
      throw new ApplicationException(message);
    }
  }

  /**
   * Only a blank value is replaced. Any existing non-blank value is kept unchecked.
   */
  private void verifyConfigWithDefault(String keyName, String defaultValue)
  {
    String value = getDeviceConfig(keyName);
    if (StringUtils.isBlank(value))
    {
      setDeviceConfig(keyName, defaultValue);
    }
  }

  /**
   * Ranges are inclusive. A blank value is stored as the default before parsing, so the default
   * must lie within the range. Example: ping period "0" fails with range 1 to 3600, while "abc"
   * fails with a format error. The invalid value stays stored in both cases.
   */
  private void verifyConfigWithDefault(String keyName, int minimum, int maximum, int defaultValue)
  {
    String valueText = getDeviceConfig(keyName);
    if (StringUtils.isBlank(valueText))
    {
      valueText = String.valueOf(defaultValue);
      setDeviceConfig(keyName, valueText);
    }
    int value;
    try
    {
      value = Integer.parseInt(valueText);
    }
    catch (NumberFormatException ex)
    {
      throw new ApplicationException(format("config-number-format", keyName));
    }
    if (value < minimum || value > maximum)
    {
      throw new ApplicationException(format("config-number-range", keyName,
          String.valueOf(minimum), String.valueOf(maximum)));
    }
  }

  private String getDeviceConfig(String key)
  {
    return getDeviceAPI().getDeviceConfig(getDeviceId(), key);
  }

  /**
   * Throws NumberFormatException on a null or non-numeric value. readAndVerifyConfiguration
   * validates these keys first.
   */
  private int getIntegerDeviceConfig(String key)
  {
    return Integer.parseInt(getDeviceConfig(key));
  }

  // a config value is considered true only when it is exactly "Y"
  private boolean getBooleanDeviceConfig(String key)
  {
    return StringUtils.equals(getDeviceConfig(key), "Y");
  }

  /*
   * This method manages the initializing, running and deleting of the device.
   * There is one instance of this class per device. See the superclass for
   * additional comments.
   */
  @Override
  public void execute()
  {
    // fetch useful values...
    _serverNetAddress = readServerNetAddress();

    do
    {
      // cache the last init time to determine when a periodic (nightly) init
      // is required
      _lastInitializationTime = System.currentTimeMillis();
      // In this loop, the following steps are performed:
      // 1. Clear the status error on the device.
      // 2. Add an HP service to handle messages from the device.
      // 3. Confirm the HP service is properly registered on the device.
      // 4. Wait and send confirmations until one of these conditions are met:
      // * indication that configuration has changed
      // * stop has been requested (ie. device needs to be deleted)

      if (isStopRequested())
      {
        // this circuit-break is required in the first iteration in case the
        // StopRequested flag had been set before 'this' thread was started so
        // this thread 'missed' the condition, or when the stop completes very
        // fast...
        break;
      }

      // Catching every RuntimeException keeps the device thread alive. This includes a
      // NumberFormatException from the integer config reads, which is followed by a fixed 15
      // second wait.
      try
      {
        // leave the update flag 'alone' until 'confirmed' through to completion
        // - otherwise it might be possible to enter a confirmation loop when
        // the configuration has not been properly consumed...e.g. device or
        // network errors
        _deviceConfigurationChanged = false;

        // Read the volatile address once so the whole iteration uses one value. A later change
        // goes through deviceRegistered, which sets the change flag and ends this iteration.
        final String ipAddress = _ipAddress;

        // AtomicLong only carries values out of the lambda, which cannot assign local variables.
        final AtomicLong pingPeriod = new AtomicLong();
        final AtomicLong errorPeriod = new AtomicLong();
        transactionHelper.runInTransaction((Runnable) () -> {
          _deviceAdminUsername = getDeviceConfig(CONFIG_ADMIN_USERNAME);
          _deviceAdminPassword = getDeviceConfig(CONFIG_ADMIN_PASSWORD);
          // consumed only to check existence/read critical properties...
          pingPeriod.set(getIntegerDeviceConfig(CONFIG_PING_PERIOD_SECS) * 1000L);
          // Seconds to milliseconds, e.g. the default of 10 becomes 10000. The long multiplier
          // keeps the product from overflowing int.
          errorPeriod.set(getIntegerDeviceConfig(CONFIG_ERROR_PERIOD_SECS) * 1000L);
        });

        try
        {
          if (StringUtils.isBlank(ipAddress))
          {
            // be explicit here that the device IP address has not been
            // registered - it could also be result
            // of a missed registration during the server start process...
            throw new SetupException("device-ip-not-registered");
          }
          final SoapOutbound device = new SoapOutbound(ipAddress, _deviceAdminUsername,
              _deviceAdminPassword, _serverNetAddress, String.valueOf(getDeviceId()));

          final DeviceStatus deviceStatus = new DeviceStatus();
          logger.debug("[HP FutureSmart] registering device {}/{}", getDeviceName(),
              getDeviceId());
          // register the correct service handler for this device
          // this method supports multiple-registration of the device
          // (subsequent calls simply update the device's configuration data)...
          hpServiceManager.newService(device, getDeviceId(), getDeviceName(), deviceStatus);

          // check for quota agent service
          boolean registerQuotaAgentService = true;
          // Unless this setting is exactly "Y", the quota agent service is registered without
          // asking the device whether it exists.
          if (getBooleanDeviceConfig(CONFIG_QUOTA_AGENT_SERVICE_CHECK))
          {
            registerQuotaAgentService = device.isExistQuotaAgentService();
          }

          // register accounting and account service buttons...
          registerServices(deviceStatus, device, registerQuotaAgentService);
          // Runs on every iteration, so the stored card types always follow the current
          // authentication options.
          performHpCcrConfig();

          // now wait until configuration is changed or device service thread
          // shutting down (device deleted)
          while (!isDeviceThreadReinitRequired(deviceStatus))
          {
            // confirmRegistrationAndSleep returns on configuration change, on stop, or after one
            // ping period following a connection error. The reinit check then runs again each
            // time.
            confirmRegistrationAndSleep(deviceStatus, device, pingPeriod);
          }

          // Teardown runs only on deletion. A plain stop or a configuration change leaves the
          // services and buttons on the device, and the next iteration re-registers over them.
          if (_isBeingDeleted)
          {
            clearDeviceSettings(deviceStatus, device, registerQuotaAgentService, hpServiceManager);
          }
        }
        catch (final SetupException e)
        {
          handleSetupException(e, errorPeriod.get());
        }
        // capture all runtime exceptions here to avoid thread death
      }
      catch (final RuntimeException re)
      {
        logger.error("[HP FutureSmart] {}, waiting before retrying.", re.getMessage(), re);
        try
        {
          // Fixed 15 second back-off. A stop ends the wait early, and the outer loop condition
          // then exits.
          sleep(15000L);
        }
        catch (final ExtDeviceStopRequestedException e)
        {
        }
      }
    }
    while (!isStopRequested());

    // finished!
  }

  void performHpCcrConfig()
  {
    AuthenticationOptions authOptions = getDeviceAPI().getAuthenticationOptions(getDeviceId());
    String supportedCardTypes = authOptions.getHpCommonCardReaderConfigAsString();

    setDeviceConfig(CONFIG_CCR_X3D03A_ENABLED_CARD_TYPES, supportedCardTypes);
  }

  @Nullable
  private String readServerNetAddress()
  {
    String serverNetAddress = null;
    // Retries every 15 seconds until an address is obtained. Returns null only when a stop was
    // requested first.
    while (serverNetAddress == null && !isStopRequested())
    {
      try
      {
        serverNetAddress = getDeviceAPI().getServerNetworkAddress();
      }
      catch (final RuntimeException re)
      {
        logger.error("[HP FutureSmart] "
            + "Unable to retrieve config, waiting before retrying. Error: {}", re.getMessage(), re);
        sleep(15000L);
      }
    }

    return serverNetAddress;
  }

  /**
   * Quota and job accounting are cleared before they are registered, so a repeated setup replaces
   * the earlier registration. The error state is cleared only after every device call has returned
   * without throwing.
   */
  private void registerServices(final DeviceStatus deviceStatus, final SoapOutbound device,
      final boolean registerQuotaAgentService) throws SetupException
  {
    // there is no check at this point whether the quota
    // service is/was previously registered, as success/failure to check
    // then reregister is likely to have similar
    // effect...

    deviceStatus.updateInternal(getMessage("status-setting-up") + " ...");
    if (registerQuotaAgentService)
    {
      device.registerQuotaService(true, getBooleanDeviceConfig(CONFIG_SOAP_INBOUND_USE_SSL));
      device.clearQuotaAgent();
      device.registerQuotaAgentService();
    }
    device.clearJobAccounting();
    // Strict zero stop defaults to on, and detailed job info defaults to off.
    device.registerJobAccounting(ExtDeviceUtils.getDeviceConfigBoolean(getDeviceAPI(),
        getDeviceId(), CONFIG_STRICT_ZERO_STOP, true));
    // adjust job accounting (finisherStaplesPresent) level - true is required
    // for supporting stapling/punching
    device.setJobAccountingLevel(ExtDeviceUtils.getDeviceConfigBoolean(getDeviceAPI(),
        getDeviceId(), CONFIG_DETAILED_JOB_INFO, false));

    getDeviceAPI().clearDeviceErrorState(getDeviceId());

    deviceStatus.updateInternal(getMessage("status-set-up-ok"));
  }

  private void confirmRegistrationAndSleep(final DeviceStatus deviceStatus,
      final SoapOutbound device, final AtomicLong pingPeriod) throws SetupException
  {
    logger.debug("[HP FutureSmart] Confirming registration...");
    try
    {
      confirmRegistration(deviceStatus, device);
      // Pings every pingPeriod, e.g. every 30 seconds with the default, until configuration
      // changes or a stop is requested.
      while (!_deviceConfigurationChanged && !isStopRequested())
      {
        device.confirm();
        try
        {
          // The stop exception is swallowed here; the loop condition checks isStopRequested.
          sleep(pingPeriod.get());
        }
        catch (final ExtDeviceStopRequestedException e)
        {
        }
      }
    }
    catch (final ConnectionException ex)
    {
      // if a connection exception then wait and hope we get better
      // comms...
      // log the error message only... not a full stack trace
      getDeviceAPI().setDeviceErrorState(getDeviceId(), "Device is Offline");
      deviceStatus.updateInternal(getMessage("status-offline"));
      logger.debug("[HP FutureSmart] Waiting after connection error on device {} / {}: {}",
          getDeviceId(), getDeviceName(), ex.getMessage());
      try
      {
        // After a connection failure wait one ping period, then return so the reinit check runs
        // before the next attempt.
        sleep(pingPeriod.get());
      }
      catch (final ExtDeviceStopRequestedException e)
      {
      }
    }
  }

  /**
   * A SetupException from button registration or the job accounting check is rethrown as
   * ConnectionException. The caller then treats it as offline and retries within the ping loop,
   * instead of going back through full service registration.
   */
  private void confirmRegistration(final DeviceStatus deviceStatus, final SoapOutbound device)
      throws SetupException, ConnectionException
  {
    deviceStatus.updateInternal(getMessage("status-confirming-registration") + " ...");

    boolean setupConfirmed;
    try
    {
      // button registration requires the device to be 'online' and
      // therefore may indicate which device is blocked by a
      // password-protected intrusion interface control panel...
      registerButtons(device);
      setupConfirmed = device.hasJobAccounting();
    }
    catch (final SetupException ex)
    {
      // auth failure here is recoverable and we should eventually
      // update the password
      throw new ConnectionException(ex);
    }

    // This SetupException is not converted, so it leaves the ping loop and reaches
    // handleSetupException. The next outer iteration then re-registers all services.
    if (!setupConfirmed)
    {
      // TODO: handle this condition more nicely - rare case where
      // button registration (just executed) succeeds but
      // job accounting registration fails (may/may not still be
      // running)
      throw new SetupException("not-set-up");
    }
    try
    {
      // The lambda cannot throw the checked SetupException, so it is tunnelled out as
      // ServiceException and turned back into SetupException("pending-ack-fail"). That makes
      // execute() wait errorPeriod and re-register.
      hpServiceManager.withDevice(getDeviceId(), d -> {
        try
        {
          d.handlePendingAcks();
        }
        catch (final SetupException e)
        {
          throw new ServiceException("Failed to ACK a pending message");
        }
      });
    }
    catch (final ServiceException ex)
    {
      // TODO: clean device delete operation...
      throw new SetupException("pending-ack-fail");
    }

    // update the initialisation status of the device on database
    setDeviceConfig(CONFIG_INITIAL_SETUP_COMPLETE, "Y");
  }

  /**
   * Register client side buttons (server URLs) on the device
   * 
   * @param device
   * @throws SetupException
   */
  private void registerButtons(final SoapOutbound device) throws SetupException
  {
    // Omni UI devices get the "_big" icons, e.g. "account_icon_big.gif".
    final boolean omniDevice = device.isOmniUi();
    final String iconSuffix = omniDevice ? "_big" : "";
    final String accountIcon = "account_icon" + iconSuffix + ".gif";
    final String releaseIcon = "release_icon" + iconSuffix + ".gif";

    final boolean registerAccountSelection = getBooleanDeviceConfig(CONFIG_REGISTER_ACCOUNT_SELECTION);
    // The print release button follows the device's RELEASE function, not a config key.
    final boolean registerPrintRelease = getDeviceAPI().getDeviceFunctions(getDeviceId()).contains(
        ExtDeviceFunction.RELEASE);

    logger.debug("[HP FutureSmart] Omni={} so using icons {} and {}", omniDevice, accountIcon,
        releaseIcon);
    logger.debug(
        "[HP FutureSmart] Registering buttons on device {} / {}. Account Selection:{}, PrintRelease:{}",
        getDeviceName(), getDeviceId(), registerAccountSelection, registerPrintRelease);

    final Map<String, String> buttonParams = Maps.newLinkedHashMap();
    buttonParams.put("deviceId", String.valueOf(getDeviceId()));

    int httpPort = ServerConfig.getInstance().getServerPort();

    if (registerAccountSelection)
    {
      device.registerButton(ACCOUNT_SELECTION_UUID, getMessage("account-selection-title"),
          getMessage("account-selection-description"),
          HPExtDevice.class.getResource(accountIcon), "http://" + _serverNetAddress + ":"
              + httpPort + ACCOUNT_SELECTION_PATH, buttonParams);
    }
    else
    {
      // Unregistering when the feature is off means that disabling a setting removes a button left
      // from an earlier registration.
      device.unregisterButton(ACCOUNT_SELECTION_UUID.toString());
    }

    if (registerPrintRelease)
    {
      device.registerButton(PRINT_RELEASE_UUID, getMessage("print-release-title"),
          getMessage("print-release-description"), HPExtDevice.class.getResource(releaseIcon),
          "http://" + _serverNetAddress + ":" + httpPort + PRINT_RELEASE_PATH, buttonParams);
    }
    else
    {
      device.unregisterButton(PRINT_RELEASE_UUID.toString());
    }

  }

  /**
   * Un-configures services and buttons on the device.
   * 
   * @throws SetupException and ApplicationException
   */
  private void clearDeviceSettings(final DeviceStatus deviceStatus, final SoapOutbound device,
      final boolean registerQuotaAgentService, final HPServiceManager deviceManager)
      throws ApplicationException, SetupException
  {
    // Device-side removal happens before the in-memory service is dropped. If a device call
    // throws, removeService is not reached.
    deviceStatus.updateInternal(getMessage("status-tearing-down") + " ...");
    // for quota "accounting", remove the quota agent and de-register it
    if (registerQuotaAgentService)
    {
      // TODO attempt to check whether the service exists before trying to
      // unregister...
      device.registerQuotaService(false, getBooleanDeviceConfig(CONFIG_SOAP_INBOUND_USE_SSL));
      device.clearQuotaAgent();
    }

    // clear and remove job accounting service
    device.clearJobAccounting();
    // clear and remove all buttons and extra services...
    device.clearButtons();
    deviceStatus.updateInternal(getMessage("status-tear-down-ok"));

    // remove the in-memory service
    try
    {
      deviceManager.removeService(getDeviceId());
    }
    catch (final SetupException ex)
    {
      // Rethrown as ApplicationException because the failure is in the in-memory service, not on
      // the device.
      throw new ApplicationException(ex);
    }
  }

  private void handleSetupException(SetupException e, final long errorPeriod)
  {
    // A null message is handled like an unknown key: it is logged with its stack trace and stored
    // as the error state.
    boolean defaultError = e.getMessage() == null;
    if (e.getMessage() != null)
    {
      switch (e.getMessage())
      {
        case ("device-ip-not-registered"):
        case ("device-booting"):
        case ("not-set-up"):
          // Only these three also set the device status to offline. The other known keys only set
          // an error text.
          getDeviceAPI().updateDeviceStatus(getDeviceId(), false, getMessage("status-offline"));
          getDeviceAPI().setDeviceErrorState(getDeviceId(), "Device is Offline");
          break;
        case ("admin-credentials-wrong"):
          getDeviceAPI().setDeviceErrorState(getDeviceId(),
              "Could not authenticate to device. Check the admin username and password.");
          break;
        case ("pending-ack-fail"):
          getDeviceAPI()
              .setDeviceErrorState(
                  getDeviceId(),
                  "Device communication error during initialization (pending ACK failed), restarting...");
          break;
        default:
          defaultError = true;
      }
    }

    if (defaultError)
    {
      logger.error("[HP FutureSmart] {}", e.getMessage(), e);
      getDeviceAPI().setDeviceErrorState(getDeviceId(), e);
    }

    try
    {
      logger.debug("[HP FutureSmart] Sleeping for {}ms after error: {}", errorPeriod, e);
      // The wait always follows, whatever the error; a stop ends it early and the outer loop
      // condition then exits.
      sleep(errorPeriod);
    }
    catch (final ExtDeviceStopRequestedException e1)
    {
    }
  }

  /*
   * This method is called when this external device class needs to shutdown -
   * e.g. the device is being deleted.
   */
  public void requestStop(boolean isBeingDeleted)
  {
    // set this flag before - indicates to device manager thread that this
    // thread is deleting the device
    _isBeingDeleted = isBeingDeleted;
    // The deletion flag is set before the wake-up, so the woken thread sees it when it reaches the
    // teardown check.
    interruptSleep();
  }

  /*
   * This method is called when the device is first registered to the system or
   * configuration is changed via the UI or server-command.
   */
  @Override
  public void readAndVerifyConfiguration()
  {
    // Both credentials must be set, or the configuration is rejected.
    verifyConfig(CONFIG_ADMIN_USERNAME, format("error-no-admin-credentials", getFullDeviceName()));
    verifyConfig(CONFIG_ADMIN_PASSWORD, format("error-no-admin-credentials", getFullDeviceName()));

    verifyConfigWithDefault(CONFIG_RESTRICTED_MULTIPLE_TXN, "N");
    // Periods are in seconds, 1 to 3600; defaults are 30 for ping and 10 for error.
    verifyConfigWithDefault(CONFIG_PING_PERIOD_SECS, 1, 60 * 60, 30);
    verifyConfigWithDefault(CONFIG_ERROR_PERIOD_SECS, 1, 60 * 60, 10);

    verifyConfigWithDefault(CONFIG_INITIAL_SETUP_COMPLETE, "N");

    verifyConfigWithDefault(CONFIG_SOAP_INBOUND_USE_SSL, "N");
    verifyConfigWithDefault(CONFIG_DETAILED_JOB_INFO, "DEFAULT");

    // Milliseconds, 1 to 60000, default 1000.
    verifyConfigWithDefault(CONFIG_CARD_READ_TIMEOUT_MILLIS, 1, 60000, 1000);
    verifyConfigWithDefault(CONFIG_PRINT_RELEASE_DISPLAY_LIMIT, 1, 1000, 100);

    // is the quota agent service accessible in this application context?
    verifyConfigWithDefault(CONFIG_QUOTA_AGENT_SERVICE_CHECK, "Y");

    verifyConfigWithDefault(CONFIG_WINDOWS_DOMAIN, "");

    // Retries 0 to 50, default 0; timeout 500 to 60000 ms, default 5000.
    verifyConfigWithDefault(CONFIG_NETWORK_TIMEOUT_RETRIES, 0, 50, 0);
    verifyConfigWithDefault(CONFIG_NETWORK_TIMEOUT_MILLIS, 500, 60000, 5000);
    verifyConfigWithDefault(CONFIG_REGISTER_ACCOUNT_SELECTION, "Y");

    verifyConfigWithDefault(CONFIG_ACKS_TIMEOUT_MINS, "DEFAULT");

  }

  /*
   * This method is called when the device's configuration has been changed from
   * the PC-NG Admin UI.
   */
  @Override
  public void deviceConfigurationChanged()
  {
    // override the superclass and force reconfiguration on the thread
    // this call will interrupt the current 'sleeping' external device thread
    // to advise the change to the device
    readAndVerifyConfiguration();
    // This runs only if verification passed, because a thrown ApplicationException skips both the
    // flag and the wake-up. The flag is set before the interrupt so the woken loop sees it.
    _deviceConfigurationChanged = true;

    interruptSleep();
  }

  /*
   * This method is called when the device UI registers the login of a user to
   * this external device implementation.
   */
  @Override
  public void userLoggedIn(final String userName)
  {
    try
    {
      // Failures are only logged, so a login notification never fails the caller.
      hpServiceManager.withDevice(getDeviceId(), (device) -> device.userLoggedIn(userName));
    }
    catch (final ServiceException ex)
    {
      logger.warn("[HP FutureSmart] device login notification failed", ex);
    }
  }

  /*
   * This method is called when the device UI registers the logout of a user from
   * this external device implementation.
   */
  @Override
  public void userLoggedOut()
  {
    try
    {
      hpServiceManager.withDevice(getDeviceId(), HPServiceManager.DeviceService::userLoggedOut);
    }
    catch (final ServiceException ex)
    {
      logger.warn("[HP FutureSmart] device logout notification failed", ex);
    }
  }

  /**
   * Determines whether the device manager thread should be shutdown or
   * reinitialized. This includes: checking whether a stop has been requested;
   * determining whether new configuration available or a time-based
   * reinitialisation is required.
   * 
   */
  protected boolean isDeviceThreadReinitRequired(final DeviceStatus deviceStatus)
  {
    if (isStopRequested())
    {
      logger.warn("[HP FutureSmart] device stop requested, shutting down.");
      return true;
    }

    if (_deviceConfigurationChanged)
    {
      logger.warn("[HP FutureSmart] performing device re-initialization due to configuration "
          + "change.");
      return true;
    }

    // Being in use blocks both the timed re-init and the missed-ACK check below. Only a stop or a
    // configuration change can interrupt a device that is serving a job.
    if (deviceStatus.isInUse())
    {
      // don't initiate time-based re-inits while device is in use (serving
      // jobs)
      // don't reset _lastInitializationTime in case this status changes before
      // device thread gets a chance to re-inspect it
      return false;
    }

    // Elapsed time must exceed 23 hours and the current hour must equal the configured hour.
    // Example: init at 03:10, then at 02:10 next day 23 hours have passed but the hour is 2, so
    // the re-init waits until 03:00. That gives at most one timed re-init a day. 23 * 60 * 60 *
    // 1000 = 82,800,000 fits in an int.
    final long timeSinceLastReinit = System.currentTimeMillis() - _lastInitializationTime;

    // a (very) long time has passed since the previous re-init (>23 hours) ->
    // wait until the late night/early morning 'quiet period'...
    if (timeSinceLastReinit > 23 * 60 * 60 * 1000)
    {
      final Calendar c = Calendar.getInstance();
      final int reinitializationHour = ExtDeviceUtils.getDeviceConfigInt(getDeviceAPI(),
          getDeviceId(), CONFIG_REINITIALIZATION_HOUR, DEFAULT_REINITIALIZATION_HOUR);
      if (c.get(Calendar.HOUR_OF_DAY) == reinitializationHour)
      {
        logger.warn("[HP FutureSmart] performing nightly device re-initialization.");
        // normal, scheduled periodic (nightly) maintenance restart
        return true;
      }
    }

    // check whether any non-job accounting messages have not been
    // acknowledged - a possible indicator that the device has become
    // unregistered from PaperCut

    try
    {
      // AtomicBoolean carries the result out of the lambda. If the service lookup fails, no
      // re-init is forced.
      final AtomicBoolean reinitRequired = new AtomicBoolean(false);
      hpServiceManager.withDevice(getDeviceId(), device -> {
        if (device.itLooksLikeWeMissedAnAck())
        {
          // serialize the reinitialization requirement back to this thread
          logger.warn("[HP FutureSmart] re-initializing device due to suspicion of "
              + "missed messages.");
          reinitRequired.set(true);
        }
      });
      if (!reinitRequired.get())
      {
        return false;
      }
      return true;
    }
    catch (final ServiceException ex)
    {
      logger.error("[HP FutureSmart] error checking state of un-ACKed messages.");
    }
    return false;
  }

  protected String getMessage(final String key)
  {
    return Messages.getString(getClass(), key);
  }

  protected String format(final String key, final String... args)
  {
    return Messages.getString(getClass(), key, args);
  }

  /**
   * Notification to the class that the device has been registered with the
   * given network address, which is kept as a member variable of this class.
   */
  @Override
  public synchronized void deviceRegistered(final String ipAddress)
  {
    // Only an actual address change forces re-initialization. The wake-up always happens, so a
    // re-registration with the same address still ends the current sleep.
    final boolean ipAddressChanged = !StringUtils.equals(_ipAddress, ipAddress);
    _ipAddress = ipAddress;
    if (ipAddressChanged)
    {
      _deviceConfigurationChanged = true;
    }
    interruptSleep();
  }

  /*
   * status handling is encapsulated in this object... it can be potentially
   * managed/accessed by multiple threads so mutability kept to a low level
   * (synchronized methods)
   */
  protected class DeviceStatus implements HPServiceManager.StatusCallback
  {
    // managed status
    @GuardedBy("this")
    private String _internalStatus = "";

    @GuardedBy("this")
    private String _externalStatus = "";

    // whether there is a job being 'processed' under the control of this device
    // in/out socket...
    @GuardedBy("this")
    private boolean _inUse;

    private synchronized void updateInternal(final String status)
    {
      _internalStatus = StringUtils.trimToEmpty(status);
      update();
    }

    /**
     * Update the status that is displayed in the device list on the UI
     * 
     * @param status
     * @param inUse
     */
    @Override
    public synchronized void updateExternalStatus(final String status, final boolean inUse)
    {
      _externalStatus = StringUtils.trimToEmpty(status);
      // The in-use flag also holds off timed re-initialization.
      _inUse = inUse;
      update();
    }

    /**
     * Whether the device is currently serving a printing or copying job
     * 
     * @return true if the device is in use
     */
    public synchronized boolean isInUse()
    {
      return _inUse;
    }

    /**
     * Callers hold the DeviceStatus lock, so both fields are read consistently. Exceptions are
     * logged and never reach the device thread or the service callback.
     */
    private void update()
    {
      // should (hopefully) never block the thread...
      try
      {
        getDeviceAPI().updateDeviceStatus(
            getDeviceId(),
            _inUse,
            _internalStatus
                + (StringUtils.isEmpty(_externalStatus) ? "" : " (" + _externalStatus + ")"));
      }
      catch (final Exception ex)
      {
        logger.error("[HP FutureSmart] error updating device status: {}", ex.getMessage(), ex);
      }
    }
  }

}

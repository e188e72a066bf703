/*
 * Drives a Toshiba device over its SOAP admin interface, in a loop that runs until a stop is
 * requested. Each pass runs whichever periodic tasks are due: registering the device, setting up
 * roles, refreshing event subscriptions and downloading job logs. All of them share one admin
 * client per pass, and each is timed by its own "last run" timestamp. Failures are caught in
 * execute, which flags the error, zeroes every timestamp so all tasks run again on the next
 * attempt, and sleeps before reconnecting. Connection errors shorten the poll and reconnect
 * periods, which then double back toward their defaults. Downloaded logs become past print events,
 * with the user and shared account resolved from cached workflows or login sessions.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.ext.device.toshiba.Workflow;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaAdminClient;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaJobLogResponse;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaLogReader;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaPastPrintEvent;
import biz.brarorex.pcng.util.Messages;

import com.google.common.eventbus.Subscribe;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.ext.device.DeviceStatus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceCommon;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusManager;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatusManager;
import com.papercut.server.lang.service.ServerConfig;

import jakarta.xml.ws.WebServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each device its own instance, so the timers, error flags and period fields
 * below hold the state of a single device.
 */
@Component
@Scope("prototype")
public class ToshibaV2ExtDevice extends ToshibaExtDevice {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaV2ExtDevice.class);

  public static final String SOAP_PATH = "/device/toshiba/soap/";

  /**
   * Upper bound on the sleep between passes (4 minutes); sleepUntilNextPollPeriod uses the smaller
   * of this and registerPeriodMillis.
   */
  private static final long DEFAULT_POLL_PERIOD_MILLIS = 240000;
  private static final long DEFAULT_REGISTER_PERIOD_MILLIS = 3600000; // 1 hour

  /**
   * Job logs are pulled at least every 15 minutes, or sooner when downloadNow is set by a
   * workflow-completed event.
   */
  private static final long JOB_LOG_DOWNLOAD_PERIOD_MILLIS = 15 * 60000;
  private static final long SUBSCRIPTION_PERIOD_MILLIS = 60 * 60000;

  private static final long RBAC_PERIOD_MILLIS = 12 * 60 * 60 * 1000; // 12 hours

  private static final long STATUS_UPDATE_PERIOD_MILLIS = 240000;

  /**
   * On the first connection error the register period is divided by 2^6 = 64, then doubled on each
   * later error until it reaches its default again.
   */
  private static final int POLL_PERIOD_BACKOFF_BASE = 2;
  private static final int POLL_PERIOD_BACKOFF_EXPONENT = 6;

  private static final String POLL_LOG_MESSAGE = "POLL";

  /**
   * Reconnect backoff uses a divisor of 2^4 = 16 on the first error, then doubles the period back
   * toward DEFAULT_RECONNECT_PERIOD_MILLIS.
   */
  private static final int RECONNECT_PERIOD_BACKOFF_BASE = 2;
  private static final int RECONNECT_PERIOD_BACKOFF_EXPONENT = 4;

  private static final String RECONNECT_LOG_MESSAGE = "RECONNECT";

  /**
   * Set when a pass of execute ends in an exception and cleared after a successful registration;
   * hasRegistrationError reports it.
   */
  private boolean inError = false;

  /**
   * False until markConnectionError runs; adjustPeriod reads it to tell the first connection error
   * from later ones.
   */
  protected boolean lostConnection = false;
  /**
   * Serves as both the re-registration interval and a cap on the poll sleep, so shrinking it after
   * a connection error also makes polling more frequent.
   */
  protected long registerPeriodMillis = DEFAULT_REGISTER_PERIOD_MILLIS;

  private final EventBus eventBus;
  private final ServerConfig serverConfig;

  private final Clock clock;

  /**
   * Volatile because the event bus thread sets it while the polling thread reads and clears it.
   */
  private volatile boolean downloadNow;

  /**
   * Milliseconds from the clock; a value of 0 makes the matching isTimeTo check true on the next
   * pass.
   */
  protected long lastSubscriptionTime;
  protected long lastJobDownloadTime;
  protected long lastRegisterDeviceTime;
  protected long lastRbacTime;

  private boolean roleImportFailureHappened; // the first role import failure is rethrown, later ones are only logged

  /**
   * Guards requestStop so that device-side unsubscription happens at most once after it succeeds.
   */
  private volatile boolean unsubscribed;

  private final DeviceDeploymentStatusManager deviceDeploymentStatusManager = new DeviceDeploymentStatusManager();

  @Override
  protected ToshibaDeviceVersion getDeviceVersion() {
    return ToshibaDeviceVersion.V2;
  }

  @Autowired
  public ToshibaV2ExtDevice(
      final ToshibaDeviceManager toshibaManager,
      final ExtDeviceAPI extDeviceAPI,
      final EventBus eventBus,
      final ServerConfig serverConfig,
      final Clock clock) {

    super(toshibaManager);

    this.setDeviceAPI(extDeviceAPI);

    this.eventBus = eventBus;
    this.serverConfig = serverConfig;
    this.clock = clock;
  }

  /*-------------------------------------
     SETTINGS
  -------------------------------------*/

  @Override
  public void readAndVerifyConfiguration() {

    // The base settings are read first, then the V2-and-later defaults, then the V2-only ones;
    // resetting the timers makes every periodic task due on the next pass.
    super.readAndVerifyConfiguration();
    this.readAndVerifyConfigurationV2Plus();
    this.readAndVerifyConfigurationV2Only();
    this.resetTimers();
  }

  private void readAndVerifyConfigurationV2Plus() {

    // verifyProperty supplies the given default for each key; the paper-size defaults are computed
    // lazily from the locale, e.g. Letter/Ledger for US or Canada and A4/A3 otherwise.
    this.verifyProperty(ToshibaConfig.DEVICE_PORT, "DEFAULT");

    this.verifyProperty(
        ToshibaConfig.LIMIT_REF_QUOTA_SMALL_PAPER_SIZE, () -> isLocaleUsOrCanada() ? "Letter" : "A4");
    this.verifyProperty(
        ToshibaConfig.LIMIT_REF_QUOTA_LARGE_PAPER_SIZE, () -> isLocaleUsOrCanada() ? "Ledger" : "A3");
    this.verifyProperty(ToshibaConfig.LIMIT_REF_QUOTA_DUPLEX, "Y");

    this.verifyProperty(ToshibaConfig.ODCA_SECURE, "N");
    this.verifyProperty(ToshibaConfig.OVERRUN_OFFSET, "0");
    this.verifyProperty(ToshibaConfig.LOGIN_CREDIT_CHECK, "N");

    this.verifyProperty(ToshibaConfig.DELETE_SUSPENDED_JOBS_ON_LOGOUT, "N");

    this.verifyProperty(ToshibaConfig.SECURE_APP_SERVER_URL, "DEFAULT");
  }

  protected void readAndVerifyConfigurationV2Only() {

    this.verifyProperty(ToshibaConfig.FORCE_ACCOUNT_MODE, "DEFAULT");
    this.verifyProperty(ToshibaConfig.SET_RBAC, "Y");
    this.verifyProperty(ToshibaConfig.ZERO_QUOTA_LOGOUT, "N");
  }

  /*-------------------------------------
     EXECUTION
  -------------------------------------*/

  @Override
  public void execute() {

    // Runs once before the loop, so any V1 setting left over is converted before the first poll.
    this.upgradeConfigFromV1ToV2();

    while (!isStopRequested()) {

      // A staged device that is not being deployed waits here, reporting its deployment status
      // every 5 minutes, until it is unstaged, deployment starts or a stop is requested.
      if (shouldEnterStagingWait()) {
        logger.debug("Device is staged, sleeping ...");
        while (shouldRemainStaged()) {

          this.notifyDeploymentStatus();
          sleep((int) Duration.of(5, ChronoUnit.MINUTES).toMillis());
        }

        // The wait may have ended because of a stop request, in which case no connection is
        // attempted.
        if (isStopRequested()) {
          return;
        }
      }

      try {
        // The inner loop ends only through an exception or a stop request; each kind of exception
        // is turned into an error flag in the catch blocks below.
        while (!isStopRequested()) {
          executeInner();
          sleepUntilNextPollPeriodIfNeeded();
        }
      } catch (ExtDeviceStopRequestedException sre) {
        // Not considered an error, it's an event thrown at times where the
        // device execution needs to be
        // restarted or stopped.
        logger.trace("Ignore ExtDeviceStopRequestedException, we've been asked to stop/restart", sre);
        // A stop or restart is not an error, so inError is cleared and any running deployment is
        // closed with the message "Stop requested."
        this.flagErrorDuringRegistration(false, "Stop requested.");
      } catch (EBridgeServiceException | ToshibaConnectException e) {
        ToshibaUtils.handleEBridgeServiceException(e, getDeviceId(), getDeviceAPI());
        this.flagErrorDuringRegistration(true, null);
      } catch (WebServiceException jaxwsException) {
        this.handleJaxwsException(jaxwsException);
        this.flagErrorDuringRegistration(true, null);
      } catch (Throwable e) {
        ToshibaUtils.handleThrowable(e, getDeviceId(), getDeviceAPI());
        this.flagErrorDuringRegistration(true, null);
      } finally {
        // Zeroing every timestamp makes registration, RBAC, subscription and download all run
        // again after the reconnect.
        this.resetTimers();
      }
      if (!isStopRequested()) {
        // sleepBeforeReconnect is inherited; its length follows reconnectPeriodMillis, which
        // markConnectionError may have shortened.
        sleepBeforeReconnect();
      }
    }
  }

  private boolean isDeploying() {

    return this.deviceDeploymentStatusManager.isDeploying();
  }

  private boolean shouldEnterStagingWait() {

    return this.isDeviceStaged() && !this.isDeploying();
  }

  private boolean shouldRemainStaged() {

    return !this.isStopRequested() && this.isDeviceStaged() && !this.isDeploying();
  }

  /**
   * Only acts on deployment status while a deployment is in progress; the error text shown is the
   * given message if any, else the device status error description, else an empty string.
   */
  private void flagErrorDuringRegistration(boolean flagError, String errorMessage) {

    this.inError = flagError;
    if (this.isDeploying()) {
      final String deviceStatusErrorMsg = this.getDeviceAPI().getDeviceStatus(this.getDeviceId()).getErrorDescription();
      this.deviceDeploymentStatusManager.setError(
          errorMessage != null ? errorMessage : deviceStatusErrorMsg != null ? deviceStatusErrorMsg : "");
      this.deviceDeploymentStatusManager.setDeploying(false);
      this.notifyDeploymentStatus();
    }
  }

  /**
   * Called after registration succeeds: it ends any deployment with no error and unstages the
   * device, so execute no longer enters the staging wait.
   */
  private void completeSuccessfulSetup() {

    logger.debug("Setup complete: {}", this);
    this.deviceDeploymentStatusManager.setDeploying(false);
    this.deviceDeploymentStatusManager.setError(null);
    this.setDeviceStaged(false);
    this.notifyDeploymentStatus();
  }

  private void handleJaxwsException(WebServiceException jaxwsException) {

    // Only connection errors shorten the periods through markConnectionError; any other web
    // service failure is reported as a general throwable.
    boolean connectionError = ToshibaUtils.isConnectionError(jaxwsException);

    final long deviceId = this.getDeviceId();
    if (connectionError) {
      logger.warn("Got {}. Connection is lost.", jaxwsException.toString());
      this.markConnectionError();
      ToshibaUtils.handleConnectionException(jaxwsException, deviceId, this.getDeviceAPI());
    } else {
      ToshibaUtils.handleThrowable(jaxwsException, deviceId, this.getDeviceAPI());
    }
  }

  /**
   * Each isTimeTo check is taken once, before any work, so a task that updates its timestamp
   * during this pass does not change which other tasks run.
   */
  protected void executeInner() throws ToshibaConnectException, EBridgeServiceException, IOException {

    logger.debug("executeInner");

    this.updateCurrentStatusIfNeeded();

    boolean timeToRegisterDevice = isTimeToRegisterDevice();
    boolean timeToSetRbac = isTimeToSetRbac();
    boolean timeToSubscribe = isTimeToSubscribe();
    boolean timeToDownloadJobs = isTimeToDownloadJobs();

    if (timeToRegisterDevice || timeToSetRbac || timeToSubscribe || timeToDownloadJobs) {

      final long deviceId = this.getDeviceId();

      // One admin client serves every due task in this pass and is closed by try-with-resources
      // even when a task throws.
      try (final ToshibaAdminClient adminClient = toshibaManager.createAdminClient(deviceId, false)) {

        if (timeToRegisterDevice) {
          logger.info("Time to register device {} / {}", deviceId, this.hostName);
          String serialNo = this.retrieveSerialNumber(adminClient, deviceId);
          this.registerThisDevice(serialNo);
          this.updateDeviceConfiguration(adminClient);
          // Passes the previous error state so status can be cleaned up, then clears both the
          // error flag and the connection-lost state, which restores the default periods.
          this.updateStatusAndCleanErrorState(inError);
          this.inError = false;
          this.clearConnectionError();
          this.lastRegisterDeviceTime = clock.millis();
          this.completeSuccessfulSetup();
          logger.info(
              "Device {} / {} registered successfully at {}", deviceId, this.hostName, this.lastRegisterDeviceTime);
        }

        if (timeToSetRbac) {
          // Runs after registration in the same pass, so a newly registered device also gets
          // roles, subscriptions and logs before sleeping.
          this.setupRbac(adminClient);
        }
        if (timeToSubscribe) {
          logger.info("Time to subscribe to events for device {} / {}", deviceId, this.hostName);
          this.subscribeToEvents(adminClient);
        }

        if (timeToDownloadJobs) {
          logger.debug("Time to download job logs on device {} / {}", deviceId, this.hostName);
          this.downloadJobs(adminClient);
        }
      }
    }
  }

  private void sleepUntilNextPollPeriodIfNeeded() {

    // If a workflow-completed event set downloadNow during this pass, the next pass starts at once
    // instead of sleeping.
    if (this.isTimeToDownloadJobs()) {
      logger.debug("We triggered the logs download while doing the previous download so don't sleep");
    } else {
      this.sleepUntilNextPollPeriod();
    }
  }

  protected void sleepUntilNextPollPeriod() {

    // With the defaults this is min(240000, 3600000) = 240000 ms; after a first connection error
    // the register period becomes 3600000 / 64 = 56250 ms, so polling happens about every 56
    // seconds.
    long nextPollPeriod = Math.min(DEFAULT_POLL_PERIOD_MILLIS, this.registerPeriodMillis);
    logger.debug("Waiting {} ms until next poll period on device {}", nextPollPeriod, this.getDeviceId());
    sleep(nextPollPeriod);
  }

  protected void sleepBeforeRbacSetup() {

    sleep(2000);
  }

  protected void sleepBetweenBatchesOnJobFind() {

    sleep(100);
  }

  protected void sleepBetweenBatchesOnLogDownload() {

    sleep(250);
  }

  protected void setupRbac(final ToshibaAdminClient adminClient) throws EBridgeServiceException, IOException {

    // Roles are created first, then the pause gives the device time before the role info file is
    // imported.
    adminClient.createRoles();
    this.sleepBeforeRbacSetup();
    try {
      adminClient.importRoleInfoFile();
      this.lastRbacTime = clock.millis();
    } catch (EBridgeServiceException | IOException e) {
      // The first import failure propagates to execute and marks the device in error; later
      // failures are only logged. lastRbacTime stays unchanged on failure, so the import is
      // retried on every pass.
      if (!this.roleImportFailureHappened) {
        this.roleImportFailureHappened = true;
        throw e;
      } else {
        logger.error("Role import mapping failure: {}", e.getMessage(), e);
      }
    }
  }

  protected void subscribeToEvents(final ToshibaAdminClient adminClient) throws EBridgeServiceException {

    long deviceId = this.getDeviceId();
    // Events are sent to the app server URL with SOAP_PATH appended; the cleanup calls below
    // compare existing subscriptions against this URL.
    String appServerURL = this.getAppServerEventURL();

    PrinterInterface device = this.toshibaManager.getPrinterById(deviceId);
    String printerName = null;
    String deviceTypeName = null;
    // An unknown device still gets a printer name for the warning message, built from its id; the
    // device type name stays null.
    if (device == null) {
      printerName = Messages.getString(
          this.getClass(), "Toshibav2ExtDevice.unknown-device-id", new String[]{Long.toString(deviceId)});
    } else {
      printerName = device.getDisplayName();
      deviceTypeName = device.getDeviceType().getName();
    }

    logger.debug("Subscribing to Toshiba v2 SOAP inbound events");

    // Each "before" cleanup returns the address of another server subscribed to the device, or
    // null; a warning is written to the app log for each distinct address.
    final String otherServerAddr1 = adminClient.dumpAndCleanupUserEventSubscriptions("before", appServerURL);
    if (otherServerAddr1 != null) {
      appLogOtherServerSubscription(printerName, otherServerAddr1, deviceTypeName);
    }
    adminClient.subscribeUserEvent(appServerURL, this.getDeviceVersion());
    adminClient.dumpAndCleanupUserEventSubscriptions("after", null);

    boolean handleSuspend = this.getConfigBoolean(ToshibaConfig.DELETE_SUSPENDED_JOBS_ON_LOGOUT);
    final String otherServerAddr2 =
        adminClient.dumpAndCleanupWorkflowEventSubscriptions("before", appServerURL, true, handleSuspend);
    // Comparing with the earlier address stops the same other server from being reported twice;
    // the credential check below skips both earlier addresses.
    if (otherServerAddr2 != null && !StringUtils.equals(otherServerAddr1, otherServerAddr2)) {
      appLogOtherServerSubscription(printerName, otherServerAddr2, deviceTypeName);
    }

    adminClient.subscribeWorkflowEvent(appServerURL, handleSuspend);
    adminClient.dumpAndCleanupWorkflowEventSubscriptions("after", appServerURL, false, handleSuspend);

    // Credential event subscriptions are only handled when this device version supports external
    // app authentication.
    if (this.getDeviceVersion().isExternalAppAuthSupported()) {
      final String otherServerAddress3 = adminClient.dumpAndCleanupCredentialEventSubscriptions("before", appServerURL);
      if (otherServerAddress3 != null
          && !StringUtils.equals(otherServerAddr1, otherServerAddress3)
          && !StringUtils.equals(otherServerAddr2, otherServerAddress3)) {
        appLogOtherServerSubscription(printerName, otherServerAddress3, deviceTypeName);
      }
      adminClient.subscribeToUserCredentialEvents(appServerURL);
      adminClient.dumpAndCleanupCredentialEventSubscriptions("after", null);
    }

    // Registering on the event bus lets interruptSleepForLogDownload receive workflow-completed
    // events for this device.
    eventBus.register(this);
    this.lastSubscriptionTime = clock.millis();
  }

  protected void downloadJobs(final ToshibaAdminClient adminClient) throws EBridgeServiceException {

    // The flag is cleared before downloading, so an event that arrives during the download sets it
    // again and triggers another pass straight away.
    this.resetDownloadLogsNow();
    this.downloadJobLogAndUpdateDB(adminClient);
    this.lastJobDownloadTime = clock.millis();
  }

  @Override
  public void requestStop(final boolean isBeingDeleted) {

    // A staged device was never subscribed, so there is nothing to undo on the device.
    if (isDeviceStaged()) {
      logger.debug("Device {} is staged, skipping Toshiba V2 unsubscription.", this.getDeviceId());
      return;
    }

    // Send unsubscribe requests to the device
    if (this.unsubscribed) {
      return;
    }

    super.toshibaManager.unregisterDevice(this.getDeviceId());

    // Device-side unsubscription only happens when the device is being deleted; a plain stop or
    // restart only unregisters it from the manager. If the call fails, unsubscribed stays false
    // and a later call tries again.
    if (isBeingDeleted) {
      try (final ToshibaAdminClient adminClient = this.toshibaManager.createAdminClient(this.getDeviceId(), false)) {
        String serverURL = this.getAppServerEventURL();
        adminClient.unsubscribeWorkflowEvent(serverURL);
        adminClient.unsubscribeUserEvent(serverURL, this.getDeviceVersion());
        eventBus.unregister(this);
        this.unsubscribed = true;
      } catch (ToshibaConnectException | EBridgeServiceException e) {
        logger.debug("Failed to unsubscribe from Toshiba events: {}", e.getMessage(), e);
      }
    }
  }

  protected void upgradeConfigFromV1ToV2() {

    // The old V1 key hid the release-all button, so its value is inverted into the new allow key:
    // "Y" becomes "N", and any other non-blank value becomes "Y".
    String hidePrintAllStr = this.getDeviceConfig(ToshibaConfig.HIDE_PRINTALL_BUTTON);
    if (StringUtils.isNotBlank(hidePrintAllStr)) {
      logger.debug(
          "Deleting outdated config variable: {} and updating current config variable: {}",
          ToshibaConfig.HIDE_PRINTALL_BUTTON,
          "ext-device.allow-release-all");
      toshibaManager.removeDeviceConfig(this.getDeviceId(), ToshibaConfig.HIDE_PRINTALL_BUTTON);

      String releaseAllStr = "Y".equalsIgnoreCase(hidePrintAllStr) ? "N" : "Y";

      toshibaManager.setDeviceConfigFullname(
          this.getDeviceId(),
          "ext-device.allow-release-all",
          releaseAllStr);
    }
  }

  protected String retrieveSerialNumber(final ToshibaAdminClient adminClient, long deviceId) throws EBridgeServiceException {

    String serialNo;
    logger.debug("Initially try fetching serial# from SOAP for device: {}", this.hostName);
    // SOAP is tried first; only a blank result falls back to the manager's serial number lookup by
    // host name.
    serialNo = adminClient.getSerialNumber();
    if (StringUtils.isBlank(serialNo)) {
      logger.debug("Serial# retrieved via SOAP failed to retrieve a non-blank string for serial# - try SNMP");
      serialNo = this.toshibaManager.getDeviceSerialNumber(this.hostName, deviceId);
    }
    return serialNo;
  }

  private void appLogOtherServerSubscription(String printerName, String otherServerAddr, String deviceType) {

    String hostFromURL;
    try {
      // Only the host part of the other server's URL appears in the warning; an unparsable URL is
      // shown through a localized "unknown host" text instead.
      hostFromURL = new URL(otherServerAddr).getHost();
    } catch (MalformedURLException mue) {
      hostFromURL = Messages.getString(
          this.getClass(), "ToshibaV2ExtDevice.unknown-host-from-url", new String[]{otherServerAddr});
      logger.trace("Malformed URL: {} / {}", otherServerAddr, mue.getMessage());
    }
    String msg = Messages.getString(
        this.getClass(),
        "ToshibaV2ExtDevice.detected-other-server-event-subscription",
        new String[]{hostFromURL, printerName == null ? "" : printerName,
            this.toshibaManager.deviceTypeToLogString(deviceType)});
    this.getDeviceAPI().appLogWarn(this.getDeviceId(), msg);
  }

  private String getAppServerEventURL() {

    return toshibaManager.getAppServerURL(this.getDeviceId()) + SOAP_PATH;
  }

  /**
   * Serial and firmware numbers are kept in the persistent device config, where
   * readLogsOneOffIfNecessary compares them against the values the device reports.
   */
  public synchronized String getSerialNumber() {

    return this.getDeviceConfig(ToshibaConfig.SERIAL_NUMBER);
  }

  public synchronized void setSerialNumber(String serialNumber) {

    logger.debug("Set persistent config serial number to {}", serialNumber);
    this.setDeviceConfig(ToshibaConfig.SERIAL_NUMBER, serialNumber);
  }

  public synchronized String getFirmwareNumber() {

    return this.getDeviceConfig(ToshibaConfig.FIRMWARE_NUMBER);
  }

  public synchronized void setFirmwareNumber(String firmwareNumber) {

    logger.debug("Set persistent config firmware number to {}", firmwareNumber);
    this.setDeviceConfig(ToshibaConfig.FIRMWARE_NUMBER, firmwareNumber);
  }

  private boolean isDownloadLogsNow() {

    return downloadNow;
  }

  private void resetDownloadLogsNow() {

    downloadNow = false;
  }

  /**
   * Called by the event bus on its own thread; events for other devices are ignored, and for this
   * device the flag is set before the sleep is interrupted so the woken loop sees it.
   */
  @Subscribe
  public void interruptSleepForLogDownload(WorkflowCompletedEvent event) {

    long deviceId = this.getDeviceId();
    if (deviceId == event.getDeviceId()) {
      logger.debug("Initiate log download and interrupt sleep for device {} / {}", deviceId, this.hostName);
      this.downloadNow = true;
      this.interruptSleep();
    }
  }

  private void resetTimers() {

    this.lastSubscriptionTime = 0;
    this.lastJobDownloadTime = 0;
    this.lastRegisterDeviceTime = 0;
    this.lastRbacTime = 0;
  }

  protected boolean isTimeToSubscribe() {

    // With SUBSCRIPTION_PERIOD_MILLIS at 3600000, a subscription made at time T is refreshed on
    // the first pass after T + 3600000.
    return this.lastSubscriptionTime + SUBSCRIPTION_PERIOD_MILLIS < clock.millis();
  }

  protected boolean isTimeToDownloadJobs() {

    // The check uses strict "less than", so with lastJobDownloadTime reset to 0 it is true on any
    // clock reading above 900000.
    return this.isDownloadLogsNow() || this.lastJobDownloadTime + JOB_LOG_DOWNLOAD_PERIOD_MILLIS < clock.millis();
  }

  protected boolean isTimeToRegisterDevice() {

    return this.lastRegisterDeviceTime + this.registerPeriodMillis < clock.millis();
  }

  protected void updateCurrentStatusIfNeeded() {

    long deviceId = this.getDeviceId();
    ExtDeviceAPI deviceAPI = this.getDeviceAPI();
    DeviceStatus status = deviceAPI.getDeviceStatus(deviceId);
    // Only refreshes the activity time when the stored status update is more than 4 minutes old,
    // which saves a write on every pass.
    boolean needsUpdate = (status.getStatusUpdateTime() + STATUS_UPDATE_PERIOD_MILLIS) < clock.millis();

    if (needsUpdate) {
      deviceAPI.updateDeviceStatusActivityTime(deviceId);
    }
  }

  protected boolean isTimeToSetRbac() {

    // With SET_RBAC not "Y" (case-insensitive), RBAC setup never runs, however long ago it last
    // ran.
    if (!getConfigBoolean(ToshibaConfig.SET_RBAC)) {
      logger.debug("Config preventing the setting of RBAC");
      return false;
    }

    return this.lastRbacTime + RBAC_PERIOD_MILLIS < clock.millis();
  }

  protected void savePastPrintEvent(
      final ToshibaPastPrintEvent pastPrintEvent, final String serverName, final String printerName) {

    // Jobs with zero total pages are dropped before any lookup or save.
    if (pastPrintEvent.getTotalPages() == 0) {
      logger.debug("Detected zero page job and ignoring it");
      return;
    }

    pastPrintEvent.setServerName(serverName);
    pastPrintEvent.setPrinterName(printerName);

    // Invoice defaults to true and is only recalculated below when a shared account is found.
    pastPrintEvent.setInvoice(true);

    Long sharedAcctId = null;
    String workflowId = pastPrintEvent.getWorkflowId();
    // A shared account from the cached workflow wins; the login session is only consulted when the
    // workflow gives none.
    Workflow workflow = workflowId == null ? null : toshibaManager.getCachedWorkflow(this.getDeviceId(), workflowId);
    if (workflowId == null) {
      logger.debug("Null workflow id for pastPrintEvent: {}", pastPrintEvent);
    }
    if (workflow != null) {
      logger.debug("Using workflow {} for workflow id: {}", workflow, pastPrintEvent.getWorkflowId());

      // Workflow may be running under guest for WebServices scans
      if ("Guest".equalsIgnoreCase(pastPrintEvent.getAssociatedUser()) && pastPrintEvent.isWSScan()) {
        logger.debug("Overriding guest and WSScan username with workflow username: {}", workflow.getUserName());
        pastPrintEvent.setAssociatedUser(workflow.getUserName());
      }
      sharedAcctId = workflow.getSelectedSharedAccountId();
      logger.debug("Using shared acct id with workflow acct id: {}", sharedAcctId);
    }

    ToshibaLoginSession session = toshibaManager.getToshibaLoginSessionForUser(
        this.getDeviceId(), pastPrintEvent.getAssociatedUser());
    // The session is looked up by the event's user, which the guest override above may already
    // have changed.
    if (sharedAcctId == null && session != null) {
      sharedAcctId = session.getSelectedSharedAccountId();
      logger.debug("Using shared acct id from the session history: {}", sharedAcctId);
    }
    pastPrintEvent.setOverrideSharedAccountId(sharedAcctId);
    if (sharedAcctId != null) {
      // Set the invoice on the pastPrintEvent based on the setting for the
      // shared acct it was printed under if
      // present
      Boolean userInvoiceOption = null;
      // Apply any custom comment and user invoice option to logged print
      // events when association
      // is via current user
      if (session != null) {
        pastPrintEvent.setComment(session.getComment());
        userInvoiceOption = session.isInvoiced();
      }
      // The session's invoice option, or null when there is no session, is passed with the account
      // id; the result replaces the default of true.
      boolean isInvoiced = getDeviceAPI().isSharedAccountInvoiced(userInvoiceOption, sharedAcctId);
      logger.debug("Using account settings to set invoice to {}", isInvoiced);
      pastPrintEvent.setInvoice(isInvoiced);
    }

    // Failures while processing one event are logged and swallowed so the rest of the batch still
    // gets saved.
    try {
      toshibaManager.processPastPrintEvent(pastPrintEvent);
    } catch (Exception e) {
      logger.error("Error processing past Toshiba print event: {}. {}", pastPrintEvent, e.getMessage(), e);
    }
  }

  protected int getConfigInt(final ToshibaConfig config, final int defaultVal) {

    String s = this.getDeviceConfig(config);
    int val = defaultVal;

    // Blank or "DEFAULT" values keep the given default, as does a value that fails to parse, e.g.
    // "abc" returns defaultVal and logs an error.
    if (ExtDeviceCommon.isNotBlankOrDefault(s)) {
      try {
        val = Integer.parseInt(s);
      } catch (NumberFormatException e) {
        logger.error("{} has invalid value '{}' ,error={}", config, s, e.getMessage(), e);
      }
    }
    return val;
  }

  private boolean getConfigBoolean(final ToshibaConfig config) {

    String s = this.getDeviceConfig(config);
    // Anything other than "Y" (case-insensitive), including null, counts as false.
    return "Y".equalsIgnoreCase(s);
  }

  protected int readLogsOneOffIfNecessary(final ToshibaAdminClient adminClient) throws EBridgeServiceException {

    // 0 here means no change was detected; -1 forces a search of the device log for its most
    // recent job id.
    int highestId = 0;

    // Test for a change of firmware#
    String newFirmwareNo = adminClient.getFirmwareNumber();
    String oldFirmwareNo = this.getFirmwareNumber();
    // A null firmware number from the device is ignored; a blank stored value counts as a change,
    // so the first run always stores it and re-finds the log start.
    if (newFirmwareNo != null && (StringUtils.isBlank(oldFirmwareNo) || !oldFirmwareNo.equals(newFirmwareNo))) {
      logger.info(
          "Device firmware# changed from {} to {} and therefore refinding start of log on device: {}",
          StringUtils.isBlank(oldFirmwareNo) ? "unset" : oldFirmwareNo,
          newFirmwareNo,
          this.getDeviceName());
      this.setFirmwareNumber(newFirmwareNo);
      highestId = -1; // Force re-find of start of log
    }

    // Test for a change in device serial#
    String newSerialNo = this.retrieveSerialNumber(adminClient, this.getDeviceId());
    String oldSerialNo = this.getSerialNumber();
    if (StringUtils.isBlank(oldSerialNo) || !oldSerialNo.equals(newSerialNo)) {
      logger.info(
          "Device serial# changed from {} to {} and therefore re-finding start of log on new device: {}",
          StringUtils.isBlank(oldSerialNo) ? "unset" : oldSerialNo,
          newSerialNo,
          this.getDeviceName());
      this.setSerialNumber(newSerialNo);
      highestId = -1;
    }

    // With no change detected the stored highest id is used, and an unset or unparsable value
    // gives -1, which triggers the search below.
    if (highestId == 0) {
      highestId = getConfigInt(ToshibaConfig.JOBLOG_HIGHEST_ID, -1);
    }
    if (highestId < 0) {
      ToshibaLogReader logReader = new ToshibaLogReader(adminClient, this.getDeviceAPI());
      highestId = logReader.findMostRecentToshibaJobId(this::sleepBetweenBatchesOnJobFind);
    }
    // The result is stored so later downloads carry on from this id; a search result is saved
    // before any entries are read.
    this.setDeviceConfig(ToshibaConfig.JOBLOG_HIGHEST_ID, String.valueOf(highestId));
    return highestId;
  }

  private void downloadJobLogAndUpdateDB(final ToshibaAdminClient adminClient) throws EBridgeServiceException {

    ToshibaLogReader logReader = new ToshibaLogReader(adminClient, this.getDeviceAPI());
    int highestPreviousId = this.readLogsOneOffIfNecessary(adminClient);

    logger.debug("Start job log download for: {}, highestPreviousId={}", this.getFullDeviceName(), highestPreviousId);

    // The outer loop repeats the whole batch scan while the last scan processed any events,
    // catching entries logged while it was running.
    while (true) {
      int jobsProcessed = 0;
      int batchNo = 0;
      while (true) {
        logger.debug("Downloading job log: batchNo={}, highestPreviousId={}", batchNo, highestPreviousId);

        // A null response means there are no more entries after highestPreviousId for this batch
        // number.
        ToshibaJobLogResponse r = logReader.getJobLogForBatch(highestPreviousId, batchNo);
        if (r == null) {
          logger.debug("No more log entries found");
          break;
        }

        // Process the downloaded logs
        List<ToshibaPastPrintEvent> pastPrintEvents = r.getPastPrintEvents();
        jobsProcessed += this.processPastPrintEvents(pastPrintEvents);

        // When the highest id advances it is persisted at once and batchNo returns to 0, so
        // reading restarts from the new point; otherwise the next batch is requested.
        if (r.getHighestId() > highestPreviousId) {
          // Update the config with the new highest job id.
          logger.debug("New highest log id - previous: {}, new: {}", highestPreviousId, r.getHighestId());
          highestPreviousId = r.getHighestId();
          this.setDeviceConfig(ToshibaConfig.JOBLOG_HIGHEST_ID, String.valueOf(highestPreviousId));
          batchNo = 0; // Start reading from update point
        } else {
          batchNo++;
        }

        logger.debug("Downloaded and processed {} relevant jobs for: {}", jobsProcessed, this.getFullDeviceName());
        // Updated after every batch, so a long download keeps the 15-minute download timer from
        // expiring.
        this.lastJobDownloadTime = clock.millis();
        sleepBetweenBatchesOnLogDownload();
      }

      if (jobsProcessed > 0) {
        // We've done some useful work, make sure there isn't a second batch
        continue;
      }
      break;
    }
  }

  /**
   * Returns the size of the list, counting events skipped by trackingEventType or that failed to
   * save, so the caller's continue test sees any non-empty batch as work done.
   */
  protected int processPastPrintEvents(List<ToshibaPastPrintEvent> pastPrintEvents) {
    if (pastPrintEvents == null || pastPrintEvents.isEmpty()) {
      logger.debug("This batch of logs was not interesting. Keep going. (no past print events)");
      return 0;
    }

    logger.debug("Processing {} downloaded jobs.", pastPrintEvents.size());
    // The printer is fetched once per batch and supplies the server and printer names given to
    // every saved event.
    PrinterInterface printer = this.toshibaManager.getPrinterById(this.getDeviceId());

    for (ToshibaPastPrintEvent pastPrintEvent : pastPrintEvents) {

      if (!this.trackingEventType(pastPrintEvent)) {
        continue;
      }
      try {
        this.savePastPrintEvent(pastPrintEvent, printer.getServerName(), printer.getPrinterName());
      } catch (Exception e) {
        logger.error(
            "Encountered error on saving logged job to DB - past print event = {} error = {}",
            pastPrintEvent,
            e.getMessage(),
            e);
      }
    }
    return pastPrintEvents.size();
  }

  protected boolean trackingEventType(final PastPrintEvent pastPrintEvent) {

    PrintJobType type = pastPrintEvent.getJobType();
    // Both copy and print jobs are skipped unless the device tracks the COPIER function; fax and
    // scan jobs each depend on their own function.
    if ((type == PrintJobType.COPY || type == PrintJobType.PRINT) && !functions.contains(ExtDeviceFunction.COPIER)) {
      logger.debug("Ignore copy job - device not configured to track copies");
      return false;
    }
    if (type == PrintJobType.FAX && !functions.contains(ExtDeviceFunction.FAX)) {
      logger.debug("Ignore fax job - device not configured to track faxes");
      return false;
    }
    if (type == PrintJobType.SCAN && !functions.contains(ExtDeviceFunction.SCANNER)) {
      logger.debug("Ignore scan job - device not configured to track scans");
      return false;
    }
    return true;
  }

  protected void updateDeviceConfiguration(final ToshibaAdminClient adminClient) throws EBridgeServiceException {

    // Hook for subclasses to apply one-off device configuration on registration.
  }

  protected ServerConfig getServerConfig() {

    return serverConfig;
  }

  @Override
  public boolean hasRegistrationError() {
    return this.inError;
  }

  protected void markConnectionError() {

    // Both periods are adjusted before lostConnection is set, so the first call to adjustPeriod
    // sees false and takes the first-error branch.
    this.adjustPollPeriod();
    this.adjustReconnectPeriod();

    logger.info("Setting connection lost flag.");
    this.lostConnection = true;
  }

  private void adjustPollPeriod() {

    this.adjustPeriod(
        this::getRegisterPeriodMillis,
        this::setRegisterPeriodMillis,
        POLL_LOG_MESSAGE,
        DEFAULT_REGISTER_PERIOD_MILLIS,
        POLL_PERIOD_BACKOFF_BASE,
        POLL_PERIOD_BACKOFF_EXPONENT);
  }

  private void adjustReconnectPeriod() {

    this.adjustPeriod(
        this::getReconnectPeriodMillis,
        this::setReconnectPeriodMillis,
        RECONNECT_LOG_MESSAGE,
        DEFAULT_RECONNECT_PERIOD_MILLIS,
        RECONNECT_PERIOD_BACKOFF_BASE,
        RECONNECT_PERIOD_BACKOFF_EXPONENT);
  }

  /**
   * The getter and setter let one routine back off either the register or the reconnect period,
   * each with its own default, base and exponent.
   */
  private void adjustPeriod(
      final Supplier<Long> periodGetter,
      final Consumer<Long> periodSetter,
      final String periodName,
      final long defaultPeriod,
      final int backoffBase,
      final int backoffExponent) {

    // Flip device offline and back off re-poll period
    long prevPeriod = periodGetter.get();
    // Later errors double the period while it is below the default. Register example: 56250,
    // 112500, 225000, 450000, 900000, 1800000, then 3600000, after which it no longer changes.
    if (this.lostConnection) {
      if (periodGetter.get() < defaultPeriod) {
        periodSetter.accept(periodGetter.get() * backoffBase);
        logger.info(
            "Backing off {} period from {} to {} ms",
            periodName,
            prevPeriod,
            periodGetter.get());
      } else {
        logger.debug(
            "Not changing {} period as old is {} and new is {} ms",
            periodName,
            prevPeriod,
            periodGetter.get());
      }
    } else {
      // First non-fatal connection error seen
      int periodDivisor = (int) Math.pow(backoffBase, backoffExponent);
      periodSetter.accept(defaultPeriod / periodDivisor);
      logger.info(
          "This is the first connection error since registration. {} period reduced from {} to {} ms.",
          periodName,
          prevPeriod,
          periodGetter.get());
    }
  }

  /**
   * Called after a successful registration, so the next connection error counts as a first error
   * again and divides both periods.
   */
  protected void clearConnectionError() {

    this.lostConnection = false;
    this.registerPeriodMillis = DEFAULT_REGISTER_PERIOD_MILLIS;
    this.reconnectPeriodMillis = DEFAULT_RECONNECT_PERIOD_MILLIS;

    logger.info(
        "Resetting connection lost flag and poll periods (poll from {} to {}, reconnect from {} to {})",
        registerPeriodMillis,
        DEFAULT_REGISTER_PERIOD_MILLIS,
        reconnectPeriodMillis,
        DEFAULT_RECONNECT_PERIOD_MILLIS);
  }

  private long getReconnectPeriodMillis() {

    return reconnectPeriodMillis;
  }

  private void setReconnectPeriodMillis(long reconnectPeriodMillis) {

    this.reconnectPeriodMillis = reconnectPeriodMillis;
  }

  private long getRegisterPeriodMillis() {

    return registerPeriodMillis;
  }

  private void setRegisterPeriodMillis(long pollPeriodMillis) {

    this.registerPeriodMillis = pollPeriodMillis;
  }

  @Override
  public DeploymentStatusManager getDeploymentStatusManager() {

    return this.deviceDeploymentStatusManager;
  }

  @Override
  public boolean isDeployable() {

    return true;
  }

  @Override
  public void deploy() {

    // Setting deploying to true makes shouldEnterStagingWait false, so the staged loop in execute
    // exits; the configuration-changed call then triggers the device setup that
    // completeSuccessfulSetup or flagErrorDuringRegistration will end.
    this.deviceDeploymentStatusManager.setDeploying(true);
    notifyDeploymentStatus();
    this.deviceConfigurationChanged();
  }
}

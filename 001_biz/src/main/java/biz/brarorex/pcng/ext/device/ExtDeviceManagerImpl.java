/*
 * Starts, stops, restarts and upgrades external devices, and decides for each one whether a
 * license covers it. On a primary server, initialiseAll walks every device in printerId order and
 * checks it against per-key license counts. It records the result in deviceLicenses, the
 * unlicensed set and the state manager, then starts the device, or posts an event-bus message when
 * a site server hosts it. A site server only posts a start request listing its own devices. Bulk
 * start and stop hold _stopStartAllLock, and re-initialise requests that arrive during a pass are
 * queued in _repeatInitialiseAll and replayed. It also writes and validates authentication options
 * as printer attributes, manages password caching config, and builds definitions and handler
 * beans.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.copicode.CopiCodeFirmwareServer;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.DeviceEndOfLifeService;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.device.upgrade.DeviceUpgradeRequestParams;
import biz.brarorex.pcng.service.subscriptions.DeviceEntitlementRegistry;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.cardreader.HpCommonCardReaderConfig;
import com.papercut.server.lang.cardreader.HpCommonCardType;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.DeviceDefinition;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeException;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeHooks;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeRollbackException;
import com.papercut.server.lang.ext.device.NetworkCardReaderConfig;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusEnum;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.service.ServiceException;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring service registered as extDeviceManager; as ApplicationContextAware it receives the
 * context it later uses to look up device handler beans by class.
 */
@Service("extDeviceManager")
public class ExtDeviceManagerImpl implements ExtDeviceManager, ApplicationContextAware {

  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceManagerImpl.class);
  private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
  private ConfigManager _configManager;
  private UserManager _userManager;
  private LicenseManager _licenseManager;
  private ExtDeviceStateManager _extDeviceStateManager;
  private BackgroundTaskManager _backgroundTaskManager;
  private ServerManager _serverManager;
  private BeanDefinitionRegistry beanDefRegistry;
  private PrinterManager _printerManager;
  private ApplicationLogManager _applicationLogManager;
  private ApplicationContext applicationContext;
  private DeviceLicenses deviceLicenses;
  private DeviceEndOfLifeService deviceEndOfLifeService;
  private ExtDeviceTypeUpgradeRegistry _extDeviceTypeUpgradeRegistry;
  // devices that are not properly licensed
  // The external device infrastructure should avoid handling these devices and should consult this set to avoid
  // doing this
  private final Set<Long> unlicensedDevices = Collections.synchronizedSet(new HashSet<>());
  /**
   * Replaced by a new instance on every startCopiCodeServer call and null until the first one;
   * stopAll and each new start stop the old instance first.
   */
  @Nullable private CopiCodeFirmwareServer _copicodeFirmwareServer;
  /**
   * Monitor for bulk work: initialiseAllInternal, stopAll and the restart and re-initialise daemon
   * threads all take it. Java monitors are reentrant, so the restart thread can call stopAll and
   * initialiseAll while already holding it.
   */
  private final Object _stopStartAllLock = new Object();
  /**
   * True only while initialiseAllInternal holds the lock. reinitialiseAll reads it without the
   * lock to queue a repeat instead of starting another thread, which is why it is volatile.
   */
  private volatile boolean _isInitializingDevices;
  /**
   * Pending repeat of a pass: empty means none, otherwise the value is the refreshLicense flag for
   * the repeat. reinitialiseAll ORs each new request into it, so several requests collapse into
   * one run.
   */
  private volatile Optional<Boolean> _repeatInitialiseAll = Optional.empty();
  /**
   * Id of the running clear-cached-passwords task. clearCachedPasswords sets it and the task
   * thread's finally block resets it to null, so non-null means the task has not ended yet.
   */
  @Nullable private volatile String _passwordCachingSetupTaskID;

  @Override
  public void initialiseAll() {
    // Same as initialiseAll(false): devices that are already started keep the license state they
    // have in the state manager.
    initialiseAll(false);
  }

  /**
   * Runs one pass, then keeps running passes while a request was queued during the previous one.
   * The queue is emptied before each rerun, so a request made during the rerun triggers yet
   * another. Example: a pass runs with false and two requests, false then true, arrive; the queue
   * ends as true and one extra pass runs with true.
   */
  @Override
  public void initialiseAll(final boolean refreshLicense) {
    initialiseAllInternal(refreshLicense);
    while (_repeatInitialiseAll.isPresent()) {
      final boolean refreshLicenseAgain = _repeatInitialiseAll.get();
      _repeatInitialiseAll = Optional.empty();
      logger.debug("Initialising all devices again: refreshLicense={}", refreshLicenseAgain);
      initialiseAllInternal(refreshLicenseAgain);
    }
  }

  /** Here we start every device managed by this server instance */
  private void initialiseAllInternal(final boolean refreshLicense) {
    // With integration disabled nothing is started, the firmware server included, and the lock is
    // never taken.
    if (!isExtDeviceIntegrationEnabled()) {
      logger.debug("Device integration is not enabled, don't initialise.");
      return;
    }
    logger.debug("Initialising devices: refreshLicense={}", refreshLicense);

    synchronized (_stopStartAllLock) {
      try {
        // Set only inside the lock; the finally block clears it even when a step throws, so queued
        // requests are not blocked forever.
        _isInitializingDevices = true;
        // Password caching config is reconciled with the current server config on every pass
        // before any device starts.
        setupPasswordCaching();
        // The firmware server is restarted on every pass; its failures are logged inside and do
        // not stop device initialisation.
        startCopiCodeServer();
        if (isThisServerInstancePrimary()) {
          initialiseDevices(refreshLicense);
        } else {
          // we are a site, thus only initialise our own devices
          final String siteServerUuid = ServerConfig.getInstance().getServerUuid();
          // A site server does no license checks of its own; it only posts its uuid together with
          // the ids of the devices assigned to it.
          final List<Long> deviceIds = getDevicesForServer(siteServerUuid);
          EventBusImpl.getInstance().post(new ExtDeviceManager.SiteDevicesStartRequestedEvent(siteServerUuid, deviceIds));
        }
      } finally {
        _isInitializingDevices = false;
      }
    }
  }

  void startCopiCodeServer() {
    try {
      if (_copicodeFirmwareServer != null) {
        _copicodeFirmwareServer.stop();
      }
      _copicodeFirmwareServer = new CopiCodeFirmwareServer();
      _copicodeFirmwareServer.start();
    } catch (final Throwable t) {
      logger.error("Failed to start the copicode firmware server. Error: {}", t.getMessage(), t);
    }
  }

  /**
   * Gets all device IDs for devices associated with the given serverUUID
   *
   * @param serverUuid the site server uuid to look for devices for
   * @return a list with device IDs for devices that are associated with this server
   */
  @Override
  public List<Long> getDevicesForServer(String serverUuid) {
    // quick and dirty for now, can be optimised
    PrinterFilter filter = new PrinterFilter();
    // Only the site server uuid is set, so every device assigned to that server matches, whatever
    // its type or state.
    filter.setSiteServerUuid(serverUuid);
    final List<BasicPrinter> devices = _printerManager.findBasicDevices(filter, "printerId", false, 0, 0);
    // Only the ids are kept, in the order the query returns them.
    return devices
        .stream()
        .map(BasicPrinter::getId)
        .collect(Collectors.toList());
  }

  /**
   * Primary-side pass: builds the allowed count per license key, clears deviceLicenses, then for
   * each device checks its license, records the state and starts it. runningDevices grows as
   * devices start, so the check for each device sees the devices handled before it. A failure for
   * one device is logged and the loop moves on to the next.
   */
  void initialiseDevices(final boolean refreshLicense) {
    logger.debug("Get device licensing refreshLicense={}", refreshLicense);
    final LicenseManager.License license = _licenseManager.getLicenceWithoutChecks();

    // Start by getting the licensing state for all of the devices by type
    final Map<String, Integer> licensedDevices = getLicensedDevicesAsMap(license);

    // Note that the license check mutates the maps passed to it, this builds up the running devices
    final Map<String, Integer> runningDevices = new HashMap<>();

    logger.debug("Ext device licensing counts: {}", licensedDevices);

    // Cleared before the loop so each pass rebuilds from scratch which device holds which key;
    // counts read from it mid-pass are partial.
    deviceLicenses.reset();

    // Ordering by printerId gives the same device order on every pass, so the same devices claim
    // the license slots each time.
    final List<ExtDeviceDefinition> devices = getExtDeviceDefinitions("printerId");
    for (final ExtDeviceDefinition deviceDef : devices) {
      try {
        // Work out what the actual device type is and check licensing for this type.
        final String licenseKey = resolveLicenseKey(license, deviceDef.getDeviceType());
        // check receives the key, whether this device needs a license, both count maps, a callback
        // that calls initLicenseGracePeriodDevices, and the entitlement-consumption flag.
        LicenseManager.LicenseState licenseState = license.check(
            licenseKey,
            isDeviceRequiresLicense(deviceDef),
            runningDevices,
            licensedDevices,
            () -> _licenseManager.initLicenseGracePeriodDevices(),
            isSfpEntitlementConsumptionEnabled());

        logger.debug("Device license check '{}' [{}] license: {}", deviceDef.getDisplayName(), deviceDef.getDeviceTypeDisplayName(), licenseState);
        // Recorded before startDevice, so the license state is kept even if starting the device
        // throws.
        deviceLicenses.updateLicenseState(deviceDef, licenseState);
        startDevice(deviceDef, runningDevices, licenseState, refreshLicense);
      } catch (final Exception e) {
        logger.error("Failed to initialise device: {}. Error: {}", deviceDef.getDisplayName(), e.getMessage(), e);
      }
    }
    logger.debug("Completed device initialisation. Running devices: {}, Unlicensed devices: {}", runningDevices, unlicensedDevices);
    // One application-log error is written for the whole pass, however many devices went over
    // their license.
    final int exceededCount = deviceLicenses.totalExceededDevices();
    if (exceededCount > 0) {
      _applicationLogManager.logError(getClass(), "ExtDeviceManager.ext-device-license-exceeded");
      logger.error("Did not start all external devices, because the license does not cover all devices. See previous logs for details.");
    }
    // After the pass, the grace period is started or cleared from the counts just rebuilt.
    refreshLicenseOfDevicesInUse();
  }

  /**
   * Updates the unlicensed set, the state manager's license record and the running count for one
   * device, and starts it only if it is not yet started. For a device that needs a license and is
   * already started or starts now, the entry for its key becomes licenseState.getRunning() + 1.
   * Example: getRunning() 2 and a started device sets the entry to 3.
   */
  @VisibleForTesting
  public void startDevice(
      final ExtDeviceDefinition deviceDef,
      final Map<String, Integer> runningDevices,
      LicenseManager.LicenseState licenseState,
      final boolean refreshLicense) {
    // now, if we have a licence, we can add this device to our set of running devices
    if (licenseState.isLicensed()) {
      // Only the set changes here: an unlicensed device is still started below, and
      // isLicensedDevice is what reports it as unlicensed.
      unlicensedDevices.remove(deviceDef.getDeviceId());
    } else {
      unlicensedDevices.add(deviceDef.getDeviceId());
    }
    // The started state comes from the state manager, not from the printer record.
    boolean started = _extDeviceStateManager
        .getDeviceStatus(deviceDef.getDeviceId())
        .isStarted();
    // Already-started devices still take a slot, so later devices in the pass are checked against
    // the full running count.
    if (started) {
      // we already got started
      logger.debug("Device '{}' already started.", deviceDef.getDisplayName());
      if (isDeviceRequiresLicense(deviceDef)) {
        // count this running device against its license
        runningDevices.put(licenseState.getKey(), licenseState.getRunning() + 1);
      }
    }

    // A started device gets its license record rewritten only when refreshLicense is set. The key
    // is passed only when licensed, otherwise null, and !started is passed as the last argument.
    if (!started || refreshLicense) {
      _extDeviceStateManager.setDeviceLicensed(
          deviceDef.getDeviceId(),
          isDeviceRequiresLicense(deviceDef),
          licenseState.isLicensed() ? licenseState.getKey() : null,
          !started);
    }

    if (!started) {
      logger.debug("Starting device '{}'", deviceDef.getDisplayName());
      // Only attempt to start the device if it wasn't already running. We don't reset running devices
      if (initialiseDevice(deviceDef)) {
        // initialiseDevice returns false in demo mode or with integration off, and then no slot is
        // counted for this device.
        if (isDeviceRequiresLicense(deviceDef)) {
          // we only record this device against the (virtual) licence if it started properly
          runningDevices.put(licenseState.getKey(), licenseState.getRunning() + 1);
        }
      }
      // This ensures that we do not bombard the printer with multiple HTTP requests which
      // otherwise bogs down the printer and leads to failed device interactions.
      if (deviceDef.getDeviceType().hasHandler()) {
        // The 250 ms pause is per started handler device. Example: 40 such devices spend at least
        // 10 seconds sleeping, holding the bulk lock when reached through initialiseAll.
        Uninterruptibles.sleepUninterruptibly(250, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Loads the printer to read its staged attribute; a missing printer counts as needing no
   * license, so it takes no slot.
   */
  private boolean isDeviceRequiresLicense(@NotNull ExtDeviceDefinition deviceDef) {
    long deviceId = deviceDef.getDeviceId();
    Printer p = _printerManager.getPrinterById(deviceId);
    if (p == null) {
      logger.error("Cannot find printer {}, assuming no license required.", deviceId);
      return false;
    }
    return isDeviceRequiresLicense(p, deviceDef);
  }

  @Override
  public boolean isDeviceRequiresLicense(@NotNull Printer device) {
    try {
      final ExtDeviceDefinition deviceDef = constructExtDeviceDefnForPrinter(device);
      return isDeviceRequiresLicense(device, deviceDef);
    } catch (Exception e) {
      logger.error("Cannot check license requirement for printer {}, assuming no license required. Error {}", device.getId(), e.getMessage(), e);
      return false;
    }
  }

  @Override
  public boolean isScanArchivingDisabled(long deviceId) {
    // Missing ids and printers that are not external devices both give false here, meaning
    // archiving stays on.
    final Printer printer = getPrinterForDeviceId(deviceId);
    if (printer == null) {
      logger.error("Cannot find device {}, assuming scan archiving is enabled.", deviceId);
      return false;
    }

    return printer.getAttribDontArchiveScan();
  }

  @Override
  public boolean hasEndOfLifeDevices() {
    // Passes a null filter; devices whose definition cannot be built are left out by
    // findExtDeviceDefinitions and so never count.
    return findExtDeviceDefinitions((PrinterFilter) null, -1, -1).stream()
        .anyMatch(deviceDef -> deviceDef.getDeviceType().isEndOfLife());
  }
  /**
   * A device needs a license only if it is not staged, not indefinitely disabled, and its type
   * requires one. Example: an enabled, unstaged device of a licensed type gives true; the same
   * device staged gives false.
   */
  private boolean isDeviceRequiresLicense(@NotNull ExtDeviceDefinition deviceDef, boolean isStaged) {
    return !(isStaged || deviceDef.isIndefinitelyDisabled() || !deviceDef.getDeviceType().isRequiresLicense());
  }

  private boolean isDeviceRequiresLicense(@NotNull Printer device, @NotNull ExtDeviceDefinition deviceDef) {
    // The staged flag defaults to false when the attribute is absent.
    return isDeviceRequiresLicense(
        deviceDef,
        device.getAttributes().getBoolean("ext-device.staged-device.staged", false));
  }

  /**
   * A device whose definition cannot be found needs no license. initialiseDevice uses this to skip
   * devices that need no license when the type is at its limit.
   */
  private boolean isDeviceRequiresLicense(long deviceId) {
    ExtDeviceDefinition deviceDef = getExtDeviceDefinition(deviceId);
    if (deviceDef == null) {
      logger.error("Cannot find ExtDeviceDefinition for {}.", deviceId);
      return false;
    }
    return isDeviceRequiresLicense(deviceDef);
  }

  /*
   * This calculates the list of all licensed (ext device) licensed keys and the corresponding number of devices allowed for this key
   */
  private Map<String, Integer> getLicensedDevicesAsMap(final LicenseManager.License license) {
    final Map<String, Integer> licensedDevices = new HashMap<>();
    // Only types that require a license contribute. The value depends only on the key, so
    // putIfAbsent just keeps one entry when several types resolve to the same key.
    ExtDeviceTypes.getTypes()
        .stream()
        .filter(ExtDeviceType::isRequiresLicense)
        .map(deviceType -> resolveLicenseKey(license, deviceType))
        .forEach(key -> licensedDevices.putIfAbsent(key, getAvailableLicenseValue(license, key)));
    return licensedDevices;
  }

  /**
   * With classic licensing the type's extra key is used as is. In subscription or
   * pseudo-subscription mode that key is mapped to an entitlement id through
   * DeviceEntitlementRegistry, and that id becomes the counting key.
   */
  private String resolveLicenseKey(LicenseManager.License license, ExtDeviceType device) {
    return !license.isSubscriptionMode() && !license.isPseudoSubscription()
        ? device.getLicenseExtraKey()
        : DeviceEntitlementRegistry.getEntitlement(device.getLicenseExtraKey())
            .id();
  }

  /**
   * With a usage restriction the allowance is the smaller of the usage and the available extra
   * value, each defaulting to 0. Example: usage 5 and available 8 gives 5; an unrestricted key
   * with available 8 gives 8.
   */
  private int getAvailableLicenseValue(LicenseManager.License license, String key) {
    return license.hasUsageRestriction(key)
        ? Math.min(license.getUsage(key, 0), license.getAvailableExtraValue(key, 0))
        : getUnrestrictedAvailableLicenseValue(license, key);
  }

  private int getUnrestrictedAvailableLicenseValue(LicenseManager.License license, String key) {
    return license.getAvailableExtraValue(key, 0);
  }

  /**
   * Add a single device. If the device is the first of that type, a new device handler will be created.
   *
   * @param deviceIn The newly added device
   */
  @Override
  public synchronized void initialiseDevice(final Printer deviceIn) {
    // Passes every configured device so the license-limit check counts the current set.
    initialiseDevice(deviceIn, getAllDevices());
  }

  /**
   * @param deviceIn The newly added device
   * @param devices All configured devices
   */
  @Override
  public synchronized void initialiseDevice(final Printer deviceIn, final List<Printer> devices) {
    logger.debug("initialiseDevice: {}", deviceIn);
    if (!isExtDeviceIntegrationEnabled()) {
      // only initialise if the device integration is enabled
      return;
    }

    // An unknown device type makes this throw ApplicationException before any limit check.
    final ExtDeviceDefinition def = getExtDeviceDefinition(deviceIn);
    boolean isPrimary = isThisServerInstancePrimary();

    // At the limit, a device that needs no license returns without being started. One that needs a
    // license starts the grace period and then goes on to be initialised like any other.
    if (isPrimary && isAtLicenseLimitForDeviceType(def.getDeviceType(), devices)) {
      if (!isDeviceRequiresLicense(deviceIn.getId())) {
        logger.debug("Device {} is staged, not requiring a license.", deviceIn.getId());
        // do not initialise the device
        return;
      }
      logger.debug("At license limit for device type: {}", def.getDeviceType());
      _licenseManager.initLicenseGracePeriodDevices();
    }

    if (isPrimary) {
      // Returns once a daemon thread is started or a repeat is queued; the device starts during
      // that pass.
      reinitialiseAll();
    } else {
      // A site server starts the device directly; the boolean result is not used here.
      initialiseDevice(def);
    }
  }

  /**
   * Starts one device and returns false in demo mode or with integration off, true otherwise. A
   * device hosted here goes to the state manager with a new handler when its type has one, else
   * null. A site-hosted device gets a DeviceStartedEvent only from the primary. An unlicensed
   * device only logs a warning.
   */
  private boolean initialiseDevice(final ExtDeviceDefinition deviceDef) {
    if (_configManager.getBoolean("demo.enabled", false)) {
      logger.debug("Device initialisation is disabled in Demo Mode");
      return false;
    }
    if (!isExtDeviceIntegrationEnabled()) {
      return false;
    }
    if (!_extDeviceStateManager.isDeviceLicensed(deviceDef.getDeviceId())) {
      logger.warn("Initialising unlicensed device: {}", deviceDef);
    }

    final String siteServerUuid = deviceDef.getSiteServerUuid();
    if (Printer.isDeviceServerUuidThisServer(siteServerUuid)) {
      _extDeviceStateManager.startDevice(
          deviceDef, deviceDef.getDeviceType().hasHandler() ? constructExtDevice(deviceDef) : null);
    } else {
      if (isThisServerInstancePrimary()) {
        EventBusImpl.getInstance().post(new ExtDeviceManager.DeviceStartedEvent(siteServerUuid, deviceDef.getDeviceId()));
      }
    }
    return true;
  }

  /** Stops or disables all devices */
  @Override
  public void stopAll() {
    synchronized (_stopStartAllLock) {
      _extDeviceStateManager.stopAll();
      if (isThisServerInstancePrimary()) {
        findAllDevices()
            .forEach(
                device ->
                    device.getServerUuid().ifPresent(uuid -> EventBusImpl.getInstance().post(
                            new ExtDeviceManager.DeviceStoppedEvent(uuid, device.getId(), false))));
      }
      stopCopiCodeServer();
    }
  }

  /**
   * Any Throwable from stopping is swallowed, so it does not propagate out of stopAll.
   */
  private void stopCopiCodeServer() {
    try {
      if (_copicodeFirmwareServer != null) {
        _copicodeFirmwareServer.stop();
      }
    } catch (Throwable ignored) {
    }
  }

  @Override
  public void restartAll() {
    if (!isExtDeviceIntegrationEnabled()) {
      return;
    }
    logger.debug("Restarting all devices.");
    Runnables.startInDaemonThread(
        "device-restart",
        () -> {
          synchronized (_stopStartAllLock) {
            try {
              stopAll();
              initialiseAll();
              logger.debug("Restarting all devices - completed.");
            } catch (Exception e) {
              logger.error("Error occurred restarting all devices: {}", e.getMessage(), e);
            }
          }
        });
  }

  /**
   * When the device config changes it should be stopped, and restarted (if running). This will
   * buffer or stop any work requests for this device.
   *
   * @param deviceIn the device we're stopping
   * @param isBeingDeleted true if this device is being deleted.
   */
  @Override
  public void stopDevice(final Printer deviceIn, boolean isBeingDeleted) {
    // The device's site server uuid decides between a local stop and a stop event.
    stopDevice(deviceIn.getSiteServerUuid(), deviceIn.getId(), isBeingDeleted);
  }

  /**
   * Loads the device status of a given device
   *
   * @param deviceId id of the device to query status for
   * @return the device status
   */
  @Override
  public ExtDeviceStatus getDeviceStatus(final long deviceId) {
    // Only a primary loads the printer record; elsewhere null is passed, so the site-offline and
    // staging adjustments are skipped.
    return getDeviceStatus(
        deviceId,
        ServerConfig.getInstance().getServerType().isPrimary()
            ? _printerManager.getBasicPrinterById(deviceId)
            : null);
  }

  @Override
  public ExtDeviceStatus getDeviceStatus(long deviceId, @Nullable BasicPrinter device) {
    String siteUuid = null;
    ExtDeviceType deviceType = null;
    if (ServerConfig.getInstance().getServerType().isPrimary() && (device != null)) {
      siteUuid = device.getServerUuid().orElse(null);
      final DeviceType devType = device.getDeviceType();
      deviceType = devType == null ? null : getDeviceType(devType.getName());
    }
    return getDeviceStatus(deviceId, true, siteUuid, deviceType);
  }

  @Override
  public ExtDeviceStatus getDeviceStatus(
      final long deviceId,
      boolean setOfflineStatus,
      @Nullable final String siteUuid,
      @Nullable final ExtDeviceType deviceType) {
    final ExtDeviceStatus status = _extDeviceStateManager.getDeviceStatus(deviceId);
    if (ServerConfig.getInstance().getServerType().isPrimary() && siteUuid != null) {
      if (setOfflineStatus) {
        final Server server = _serverManager.getServerByUuid(siteUuid);
        if (server != null && server.getServerState().isSiteOffline()) {
          status.setErrorDescription(
              Messages.getString(getClass(), "ExtDeviceManager.site-server-offline", server.getServerName()));
        }
      }

      if (status.getDeploymentStatus() == null && deviceType != null && deviceType.supportsStaging()) {
        status.setDeploymentStatus(new DeviceDeploymentStatus(DeploymentStatusEnum.WAITING_FOR_STATUS));
      }
    }
    return status;
  }

  /** When the device config changes it should be stopped, and restarted (if running). */
  @Override
  public void deviceConfigurationChanged(final Printer deviceIn) {
    if (!isExtDeviceIntegrationEnabled()) {
      return;
    }
    final long deviceId = deviceIn.getId();
    final String siteServerUuid = deviceIn.getSiteServerUuid();
    if (deviceIn.isDeviceHostedOnThisServer()) {
      _extDeviceStateManager.deviceConfigurationChanged(deviceId);
    } else {
      if (isThisServerInstancePrimary()) {
        EventBusImpl.getInstance().post(
                new ExtDeviceManager.DeviceConfigChangedEvent(siteServerUuid, deviceId));
      }
    }
  }

  /**
   * Upgrades a device to another device type. The primary sends the request for a device hosted on
   * a site server to that server. The hosting server runs the upgrade hooks around stopping the
   * device and changing its type, and leaves the outcome in the device's upgrade status before this
   * returns.
   */
  @Override
  public void upgradeDevice(final long deviceId, final ExtDeviceType upgradeDeviceType, final boolean restartDevice) {
    final Printer device = getPrinterForDeviceId(deviceId);
    // A missing or non-external device id fails here with IllegalArgumentException.
    Preconditions.checkArgument(device != null, "Cannot find device %s to upgrade.", deviceId);
    final String siteServerUuid = device.getSiteServerUuid();
    if (Printer.isDeviceServerUuidThisServer(siteServerUuid)) {
      upgradeDeviceLocally(device, upgradeDeviceType, restartDevice);
      return;
    }
    // A site server asked to upgrade a device hosted on another server fails with
    // IllegalStateException.
    Preconditions.checkState(isThisServerInstancePrimary(),
        "Device %s is hosted on server %s, not on this site server.", deviceId, siteServerUuid);
    // A new status without a result, so the result read later is the one the site server reports.
    _extDeviceStateManager.setDeviceUpgradeStatus(deviceId, new ExtDeviceUpgradeStatus());
    logger.debug("Sending upgrade request of device {} to site server {}.", deviceId, siteServerUuid);
    // The event carries the device id, the hosting server uuid and the target type name.
    EventBusImpl.getInstance().post(new ExtDeviceManager.DeviceUpgradeEvent(siteServerUuid,
        new DeviceUpgradeRequestParams(deviceId, siteServerUuid, upgradeDeviceType.getType())));
  }

  /**
   * Runs preStop, stop, postStopPreUpgrade, the type change and postUpgradePreStart, tracking
   * progress in stopped and typeChanged. The status is saved as running before the hooks and saved
   * again with the result afterwards. A rollback exception after the type change restores the old
   * type; other failures leave the device where it stopped. The device is restarted if it was
   * stopped and restartDevice is true, whatever the result.
   */
  private void upgradeDeviceLocally(final Printer device, final ExtDeviceType upgradeDeviceType, final boolean restartDevice) {
    final long deviceId = device.getId();
    final String fromType = device.getDeviceType().getName();
    final ExtDeviceUpgradeHooks hooks =
        _extDeviceTypeUpgradeRegistry.getExtDeviceTypeUpgradeHooks(fromType, upgradeDeviceType.getType());
    // Captured before the type change, so the first two hooks see the old type.
    final ExtDeviceDefinition beforeUpgrade = getExtDeviceDefinition(device);

    final ExtDeviceUpgradeStatus upgradeStatus = new ExtDeviceUpgradeStatus();
    upgradeStatus.setRunning(true);
    _extDeviceStateManager.setDeviceUpgradeStatus(deviceId, upgradeStatus);
    logger.debug("Upgrading device '{}' from {} to {}", device.getPrinterName(), fromType, upgradeDeviceType.getType());

    boolean stopped = false;
    boolean typeChanged = false;
    ExtDeviceUpgradeResult result;
    try {
      hooks.preStop(beforeUpgrade);
      stopDevice(device, false);
      stopped = true;
      hooks.postStopPreUpgrade(beforeUpgrade);
      changeDeviceType(device, upgradeDeviceType.getType());
      typeChanged = true;
      // A fresh definition is built so this hook sees the new type.
      hooks.postUpgradePreStart(getExtDeviceDefinition(device));
      result = ExtDeviceUpgradeResult.successful();
    } catch (final ExtDeviceUpgradeRollbackException e) {
      // The device goes back to the type it had before the upgrade.
      if (typeChanged) {
        changeDeviceType(device, fromType);
      }
      result = upgradeFailed(device, upgradeDeviceType, e);
    } catch (final ExtDeviceUpgradeException | RuntimeException e) {
      result = upgradeFailed(device, upgradeDeviceType, e);
    }
    // The same status object is saved again, now with running false and the result.
    upgradeStatus.setUpgradeResult(result);
    upgradeStatus.setRunning(false);
    _extDeviceStateManager.setDeviceUpgradeStatus(deviceId, upgradeStatus);

    // If preStop or stopDevice threw, stopped is false and the device is not restarted here.
    if (stopped && restartDevice) {
      // initialiseDevice(Printer) reloads all devices and, on a primary, runs a full background
      // re-initialisation.
      initialiseDevice(device);
    }
  }

  /**
   * Saves at once, so reverting after a rollback takes a second save.
   */
  private void changeDeviceType(final Printer device, final String deviceTypeName) {
    device.setDeviceType(DeviceType.fromString(deviceTypeName));
    _printerManager.savePrinter(device);
  }

  /**
   * Logs the failure and returns a failed result holding both the raw message and an HTML-escaped
   * copy of it.
   */
  private static ExtDeviceUpgradeResult upgradeFailed(final Printer device, final ExtDeviceType upgradeDeviceType, final Exception e) {
    logger.error("Failed to upgrade device '{}' to {}. Error: {}", device.getPrinterName(), upgradeDeviceType.getType(), e.getMessage(), e);
    return ExtDeviceUpgradeResult.failed(e.getMessage(), StringEscapeUtils.escapeHtml(e.getMessage()));
  }

  /**
   * Get the ext device type instance for the given type. If none is found, null is returned. The type string
   * should be one of those listed as the Type for each {@link ExtDeviceType}.
   *
   * @param type a string describing the device type
   *
   * @return the matching device type, or null if none found
   */
  @Nullable
  @Override
  public ExtDeviceType getDeviceType(final String type) {
    return ExtDeviceTypes.getType(type);
  }

  /**
   * Checks if the current configuration exceeds the license limit for the given ExtDeviceType. This
   * will return true if the org is currently at the license limit, and returns false if the org is
   * below the license limit.
   *
   * @param type the ExtDeviceType to test
   * @return true if the org is at the license limit, false otherwise
   */
  @Override
  public boolean isAtLicenseLimitForDeviceType(ExtDeviceType type) {
    return isAtLicenseLimitForDeviceType(type, getAllDevices());
  }

  /**
   * Checks if the supplied configuration exceeds the license limit for the given ExtDeviceType. This will return true if the supplied devices put the org at the license limit, and returns false if the supplied devices put org below the license limit.
   *
   * @param type the ExtDeviceType to test
   * @param devices the devices in the org to test against
   * @return true if the org is at the license limit, false otherwise
   */
  @Override
  public boolean isAtLicenseLimitForDeviceType(ExtDeviceType type, List<Printer> devices) {
    if (!type.isRequiresLicense()) {
      // device types that don't require a license never reach a limit
      return false;
    }

    LicenseManager.License license = _licenseManager.getLicenceWithoutChecks();
    if (license.isTrialLicense() || license.hasUnrestrictedExtras()) {
      return false;
    }

    String licenseKeyName = resolveLicenseKey(license, type);
    // Devices count in the loop below when their recorded key is anywhere in this hierarchy, not
    // only when it equals licenseKeyName.
    LicenseManager.License.Hierarchy ancestorLicenses = license.ancestorsOf(licenseKeyName);
    if (ancestorLicenses.totalAllowed() == 0) {
      return true;
    }

    if (license.isAtLicenseLimit(
        licenseKeyName,
        getDeviceLicenseInUse(licenseKeyName, devices),
        isSfpEntitlementConsumptionEnabled())) {
      return true;
    }

    int deviceCount = 0;
    Set<String> types = new HashSet<>();
    for (Printer device : devices) {
      // Devices with no key recorded in deviceLicenses by the last pass are skipped.
      Optional<String> usedLicenseKey = deviceLicenses.licenseKeyForDevice(device.getId());
      if (usedLicenseKey.isEmpty()) {
        continue;
      }
      if (!ancestorLicenses.contains(usedLicenseKey.get())) {
        continue;
      }
      if (!isDeviceRequiresLicense(device) || !_extDeviceStateManager.getDeviceStatus(device.getId()).isStarted()) {
        continue;
      }
      // types only feeds the debug message below.
      types.add(device.getDeviceType().getName());
      deviceCount ++;
      // Returns as soon as the count reaches the allowed total, without looking at the remaining
      // devices.
      if (deviceCount >= ancestorLicenses.totalAllowed()) {
        logger.debug("At license limit for ext device type: {}", String.join(", ", types));
        return true;
      }
    }

    return false;
  }

  private boolean isSfpEntitlementConsumptionEnabled() {
    // Read on every call, so a config change applies to the next license check.
    return _configManager.getBoolean("subscriptions.sfp-entitlement-consumption.enabled");
  }

  @Override
  public boolean isDeviceLicenseUseCountInitialising() {
    // True while a pass is rebuilding deviceLicenses, so in-use counts taken now may be partial.
    return _isInitializingDevices;
  }

  @Override
  public List<Printer> getAllDevices() {
    return getAllDevices(null);
  }

  private List<Printer> getAllDevices(@Nullable String orderOn) {
    // A null orderOn leaves the order to the printer manager; the filter is null, so every device
    // is returned.
    return _printerManager.findDevices((PrinterFilter) null, orderOn, false, -1, -1);
  }

  @Override
  public int getDeviceLicenseInUse(final String licenseKey) {
    return getDeviceLicenseInUse(licenseKey, getAllDevices());
  }

  @Override
  public int getDeviceLicenseInUse(final String licenseKey, final List<Printer> devices) {
    if (StringUtils.isBlank(licenseKey)) {
      // Blank licence is not configured
      return 0;
    }

    // deviceLicenses is rebuilt by initialiseDevices, so this reflects the last pass.
    List<Long> licensedForKey =
        deviceLicenses.licensedDevices(licenseKey).stream()
            .map(DeviceDefinition::getDeviceId)
            .toList();

    return (int)
        devices.stream()
            .filter(p -> licensedForKey.contains(p.getId()))
            .filter(
                p ->
                    isDeviceRequiresLicense(p)
                        && _extDeviceStateManager.getDeviceStatus(p.getId()).isStarted())
            .count();
  }

  @Override
  public boolean refreshLicenseOfDevicesInUse() {
    LicenseManager.License license = _licenseManager.getLicenceWithoutChecks();
    if (license.isTrialLicense() || license.hasUnrestrictedExtras()) {
      return false;
    }

    List<Printer> devices = getAllDevices();
    // Computed once before the loop; when true, the first type in the loop takes the grace branch
    // whatever its own count.
    boolean exceedsTotalLicenseDeviceUsageLimit = deviceLicenses.totalExceededDevices() > 0;
    for (ExtDeviceType extDeviceType : ExtDeviceTypes.getTypes()) {
      String resolvedLicenseKey = resolveLicenseKey(license, extDeviceType);
      int inUse = getDeviceLicenseInUse(resolvedLicenseKey, devices);
      boolean isOverLicenseLimit = license.isOverLicenseLimit(resolvedLicenseKey, inUse);
      if (isOverLicenseLimit || exceedsTotalLicenseDeviceUsageLimit) {
        // In subscription mode the grace expiry is set to the current time instead of going
        // through the license manager.
        if (license.isSubscriptionMode()) {
          license.setGracePeriodDevicesExpiry(new Date());
        } else {
          _licenseManager.initLicenseGracePeriodDevices();
        }
        // Status is updated from the grace state in both modes, and the loop stops at the first
        // type that triggered it.
        license.updateStatusFromGracePeriod();
        return true;
      }
    }

    license.setGracePeriodDevicesExpiry(null);
    _licenseManager.resetLastDevicesWarnDate();
    return false;
  }

  @Override
  public void reinitialiseAll() {
    reinitialiseAll(false);
  }

  @Override
  public void reinitialiseAll(final boolean refreshLicense) {
    if (!isExtDeviceIntegrationEnabled()) {
      logger.debug("Device integration is not enabled, not re-initialising all devices.");
      return;
    }
    // The flag is read without the lock, so a request made just after a pass clears it starts a
    // new thread that waits for the lock.
    if (_isInitializingDevices) {
      logger.error("Already performing initialization of all devices, scheduling a repetition");
      // Queued flags OR together. Example: pending false plus a new true gives true; nothing
      // pending plus false gives false.
      final boolean repeat = _repeatInitialiseAll.map(param -> param || refreshLicense)
          .orElse(refreshLicense);

      _repeatInitialiseAll = Optional.of(repeat);
      return;
    }
    // Each request outside a pass gets its own daemon thread; the threads run one at a time
    // because each takes the bulk lock.
    Runnables.startInDaemonThread(
        "device-reinit",
        () -> {
          logger.debug("Re-initialising all devices, refreshLicense={}.", refreshLicense);
          synchronized (_stopStartAllLock) {
            try {
              initialiseAll(refreshLicense);
              logger.debug("Re-initialising all devices - completed.");
            } catch (Exception e) {
              logger.error("Re-initialising all devices, failed: {}", e.getMessage(), e);
            }
          }
        });
  }

  /**
   * Returns true if the device integration is enabled by configuration, otherwise false. This is
   * critical so that when the devices are set to disabled that not any devices can be started.
   *
   * @return true if device integration is enabled.
   */
  @Override
  public boolean isExtDeviceIntegrationEnabled() {
    // Both the config flag and the print module license must be on, and both are read on every
    // call.
    return _configManager.getBoolean("ext-device.integration-enabled")
        && _licenseManager.isModuleEnabled(ApplicationModuleEnum.PRINT);
  }

  /**
   * @return The list of external devices that are currently configured for this server.
   * @param orderOn the property to order the devices on, or null
   */
  @Override
  public List<ExtDeviceDefinition> getExtDeviceDefinitions(@Nullable String orderOn) {
    // Devices with an unknown type or a failed build map to null and are dropped, so the result
    // can be shorter than the device list. Stream.toList gives an unmodifiable list.
    return getAllDevices(orderOn)
      .stream()
      .map(this::constructExtDeviceDefinition)
      .filter(Objects::nonNull)
      .toList();
  }

  /**
   * Returns null instead of throwing. For an unknown type outside a development environment, it
   * marks the in-memory printer as deleted with the current date.
   */
  private ExtDeviceDefinition constructExtDeviceDefinition(Printer device) {
    if (getDeviceType(device.getDeviceType().getName()) == null) {
      if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
        logger.info("Device: {} with unknown type: {}.", device.getPrinterName(), device.getDeviceType());
      } else {
        // For that one type name, an application-log warning naming the device is written as well.
        if ("EXT_FUJI_XEROX".equals(device.getDeviceType().getName())) {
          _applicationLogManager.logWarn(getClass(), "ExtDeviceManager.ext-device-deleted", device.getPrinterName());
        }
        logger.info("Deleting device: {} with unknown type: {}", device.getPrinterName(), device.getDeviceType());
        device.setDeleted(true);
        device.setDeletedDate(new Date());
      }
      return null;
    } else {
      try {
        return constructExtDeviceDefnForPrinter(device);
      } catch (Exception e) {
        logger.error("Failed to construct device: {}\\\\{}. Error: {}",
            device.getServerName(), device.getPrinterName(), e.getMessage(), e);
        return null;
      }
    }
  }

  /**
   * @return The list of external devices that match the given criteria
   */
  @Override
  public List<ExtDeviceDefinition> findExtDeviceDefinitions(final PrinterFilter f, final int start, final int maxResults) {
    // Loads basic records with only the hostname attribute, which the definition needs. f, start
    // and maxResults are passed through to the printer manager unchanged.
    final List<BasicPrinterWithAttributes> devices =
      _printerManager.findBasicDevicesOfTypeWithAttributes(
        DeviceType.anyExternalDevice(),
        f,
        null,
        false,
        start,
        maxResults,
        "ext-device.hostname");
    final List<ExtDeviceDefinition> extDevices = new ArrayList<>(devices.size());
    for (BasicPrinterWithAttributes device : devices) {
      try {
        // A device whose type is unknown throws here and is logged and skipped, so the list can be
        // shorter than the query result.
        extDevices.add(constructExtDeviceDefnForBasicPrinterWithAttrs(device));
      } catch (Exception e) {
        logger.error(
            "Failed to construct device: {}\\\\{}. Error: {}",
            device.getServerName(),
            device.getPrinterName(),
            e.getMessage(),
            e);
      }
    }
    return extDevices;
  }

  @Override
  public int findNumberOfDocProcDevices() {
    final PrinterFilter filter = new PrinterFilter();
    filter.setWithAttribute("ext-device.doc-proc.enabled", "Y");
    return findLicensedDevicesWithAttributes(filter, "ext-device.integrated-scanning.enabled",
        "ext-device.doc-proc.enabled").size();
  }

  @Override
  public int findNumberOfAdvancedFaxDevices() {
    final PrinterFilter filter = new PrinterFilter();
    filter.setWithAttribute("ext-device.scan-to-fax.advanced.enabled", "Y");
    List<BasicPrinterWithAttributes> devices = findLicensedDevicesWithAttributes(filter,
        "ext-device.integrated-scanning.enabled", "ext-device.scan-to-fax.advanced.enabled");
    return (int)devices.stream()
        .map(device -> getDeviceType(device.getDeviceType().getName()))
        .filter(Objects::nonNull)
        .filter(deviceType -> deviceType.supportAdvancedScanning(_configManager))
        .count();
  }

  /**
   * Find devices matching the filter with all given attributes set to true. returns only those devices that require a valid license for
   * the attributes.
   *
   * @param filter printer filter for devices, or null for all devices
   * @param attribNames attribute names that must have a non-null value and "true" value
   * @return list of devices matching the filter
   */
  private List<BasicPrinterWithAttributes> findLicensedDevicesWithAttributes(@Nullable PrinterFilter filter, String... attribNames) {
    // The staged attribute is loaded too, because the license rule below needs it, but it is not
    // among the attributes that must be true.
    final String[] attribNamesAndAlsoStaged = Stream.concat(
            Arrays.stream(attribNames),
            Arrays.stream(new String[]{"ext-device.staged-device.staged"})
    ).toArray(String[]::new);
    final List<BasicPrinterWithAttributes> devices =
        _printerManager.findBasicDevicesOfTypeWithAttributes(
            DeviceType.anyExternalDevice(), filter, null, false, -1, -1, attribNamesAndAlsoStaged);
    return devices.stream()
        .filter(p -> {
          for (String attrib : attribNames) {
            // A missing value counts as false and drops the device; false is also the default
            // passed to stringToBoolean.
            Boolean attribValue = p.attributeValue(attrib, v -> StringDataUtils.stringToBoolean(v, false)).orElse(false);
            if (!attribValue) {
              return false;
            }
          }
          // For a device in the unlicensed set, the definition is never built; otherwise an
          // unknown type throws ApplicationException out of this method.
          return isLicensedDevice(p.getId())
              && isDeviceRequiresLicense(
                  constructExtDeviceDefnForBasicPrinterWithAttrs(p),
                  p.attributeValue("ext-device.staged-device.staged", v -> StringDataUtils.stringToBoolean(v, false)).orElse(false));

        })
        .collect(Collectors.toList());
  }

  /**
   * Return the full ExtDeviceDefinition for a given device Id.
   *
   * @param deviceId the ID of the external device to find the ExtDeviceDefinition for.
   * @return the matching ExtDeviceDefinition, or null if none found.
   */
  @Override
  public ExtDeviceDefinition getExtDeviceDefinition(final long deviceId) {
    // A missing or non-external id gives a null printer, and so a null definition.
    return getExtDeviceDefinition(getPrinterForDeviceId(deviceId));
  }

  @Override
  public ExtDeviceDefinition getExtDeviceDefinition(final String name) {
    // A missing device gives null; a found device with an unknown type throws ApplicationException
    // from the build.
    return getExtDeviceDefinition(_printerManager.findDevice(name));
  }

  /**
   * @param deviceId the device ID to find the pricing lines for
   * @return The list of Price lines in order
   */
  @Override
  public List<DevicePriceLine> getExtDevicePriceLines(final long deviceId) {
    // Reads ext-device.price-line.N for N from 0 to count minus 1, giving a blank line when a
    // value is missing.
    final Printer p = getPrinterForDeviceId(deviceId);
    if (p == null) {
      return Collections.emptyList();
    }
    // A type without price lines returns an empty list even though the printer exists.
    ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
    if (def == null || !def.getDeviceType().isUsesPriceLine()) {
      return Collections.emptyList();
    }

    int lines = p.getAttributes().getInteger("ext-device.price-line.count", -1);
    if (lines < 1) {
      lines = def.getDeviceType().getDefaultPriceLines();
      p.getAttributes().setInteger("ext-device.price-line.count", lines);
    }

    final List<DevicePriceLine> r = new ArrayList<>(lines);
    for (int i = 0; i < lines; i++) {
      final String val = p.getAttributes().getString("ext-device.price-line." + i).orElse("");
      if (StringUtils.isBlank(val)) {
        r.add(new DevicePriceLine(i, Locale.getDefault()));
      } else {
        r.add(new DevicePriceLine(i, val, Locale.getDefault()));
      }
    }
    return r;
  }

  /** Return the device auth options in the device cache. */
  @Override
  public AuthenticationOptions getAuthenticationOptions(final long deviceId) {
    return _extDeviceStateManager.getAuthenticationOptions(deviceId);
  }

  private String cardTypeBytesOf(@Nullable final HpCommonCardType hpCardType) {
    // An unset card slot is stored as the NOT_CONFIGURED type's bytes.
    return hpCardType == null ? HpCommonCardType.NOT_CONFIGURED.cardTypeBytes : hpCardType.cardTypeBytes;
  }

  @Override
  public void saveAuthenticationOptions(final Printer dev, final AuthenticationOptions authOptions) {
    final Attributes<PrinterAttribute> attr = dev.getAttributes();
    final ExtDeviceType type = getDeviceType(dev.getDeviceType().getName());
    final boolean supportSelfRegistration = type != null && type.isAllowSelfRegistrationWithCard();
    final boolean supportMaskIdNumber = type != null && type.isSupportsMaskIdNumber();

    if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
      attr.setString(
          "ext-device.auth.auto-login-username",
          authOptions
              .getAutoLoginUserName()); // we store this in case it becomes valid again later
    }
    // Guest-access support is asked of the state manager per device id, not per type.
    if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())
        && type != null && !_extDeviceStateManager.isSupportsAuthGuestAccess(dev.getId())) {
      attr.setBoolean("ext-device.auth-mode.username-password", false);
      attr.setBoolean("ext-device.auth-mode.identity-no", false);
      attr.setBoolean("ext-device.auth-mode.card", false);
      if (supportSelfRegistration) {
        attr.setBoolean("ext-device.self-registration-enabled", false);
      }
      attr.setBoolean("ext-device.self-association-with-card-enabled", false);
      attr.setBoolean("ext-device.net-card-reader.enabled", false);
    } else {
      attr.setBoolean("ext-device.auth-mode.username-password", authOptions.isAllowLoginByUsernamePassword());
      attr.setBoolean("ext-device.auth-mode.identity-no", authOptions.isAllowLoginById());
      if (authOptions.isAllowLoginById()) {
        attr.setBoolean("ext-device.auth.pin-required-for-id", authOptions.isPinRequiredForId());
      }
      if (supportMaskIdNumber) {
        attr.setBoolean("ext-device.auth.mask-id-number", authOptions.isMaskIdNumber());
      }

      attr.setBoolean("ext-device.auth-mode.card", authOptions.isAllowLoginByCard());
      // With card login off, the network reader and card-slot attributes keep their previous
      // values.
      if (authOptions.isAllowLoginByCard()) {
        attr.setBoolean("ext-device.auth.pin-required-for-card", authOptions.isPinRequiredForCard());

        final NetworkCardReaderConfig netCardReaderConfig =
            authOptions.getNetworkCardReaderConfig();
        if (type != null && type.isSupportsNetworkCardReader()) {
          // A type that requires a network card reader keeps it enabled even when the options turn
          // it off.
          attr.setBoolean(
              "ext-device.net-card-reader.enabled",
              netCardReaderConfig.isNetworkCardReaderEnabled() || type.isRequiresNetworkCardReader());
          attr.setString("ext-device.net-card-reader.host", netCardReaderConfig.getNetworkCardReaderHost());
          attr.setInteger("ext-device.net-card-reader.port", netCardReaderConfig.getNetworkCardReaderPort());
          attr.setString(
              "ext-device.net-card-reader.connection-mode",
              netCardReaderConfig.getConnectionMode().getName());
        } else {
          // Card login on a type without network reader support forces the reader flag off.
          attr.setBoolean("ext-device.net-card-reader.enabled", false);
        }

        if (type != null && type.supportsHpCommonCardReader()) {
          final HpCommonCardReaderConfig hpCardConfig = authOptions.getHpCommonCardReaderConfig();
          attr.setBoolean("ext-device.hp-x3d03a-config-enabled", hpCardConfig.isEnabled());
          attr.setString("ext-device.hp-x3d03a-config-card-1", cardTypeBytesOf(hpCardConfig.getCard1()));
          attr.setString("ext-device.hp-x3d03a-config-card-2", cardTypeBytesOf(hpCardConfig.getCard2()));
          attr.setString("ext-device.hp-x3d03a-config-card-3", cardTypeBytesOf(hpCardConfig.getCard3()));
          attr.setString("ext-device.hp-x3d03a-config-card-4", cardTypeBytesOf(hpCardConfig.getCard4()));
        }
      }

      // Clears the stored auto-login name when none was given, or when the type cannot mix guest
      // access with user login and the device lacks guest access. Example: a non-blank name on a
      // type that supports mixing is kept.
      if (StringUtils.isBlank(authOptions.getAutoLoginUserName())
          || (type != null
              && !type.supportsGuestAccessAndUserAuthMix()
              && !_extDeviceStateManager.isSupportsAuthGuestAccess(dev.getId()))) {
        attr.setString("ext-device.auth.auto-login-username", "");
      }

      if (supportSelfRegistration) {
        attr.setBoolean("ext-device.self-registration-enabled", authOptions.isAllowSelfRegistrationWithCard());
      }

      attr.setBoolean(
          "ext-device.self-association-with-card-enabled", authOptions.isAllowSelfAssociationWithCard());
    }

    if (type != null) {
      if (type.supportsSwipeLogout()) {
        attr.setBoolean("ext-device.swipe-logout-allowed", authOptions.isAllowSwipeLogout());
      }
      if (type.supportsOfflineMode()) {
        attr.setBoolean("ext-device.offline-allowed", authOptions.isEnableOfflineMode());
        attr.setLong("ext-device.offline-delay-seconds", authOptions.getOfflineDelay());
        boolean codeRequired = authOptions.isRequireOfflineUnlock();
        String code = authOptions.getOfflineUnlockCode();
        // The unlock code is kept only when it is both required and non-blank; otherwise the
        // stored values become not required and an empty code.
        if (!codeRequired || StringUtils.isBlank(code)) {
          codeRequired = false;
          code = "";
        }
        attr.setBoolean("ext-device.offline-unlock-required", codeRequired);
        attr.setString("ext-device.offline-unlock-code", code);
      }
    }
  }

  /** Evaluate the authentication options as edited and ensure that they are sane. */
  @Nullable
  @Override
  public String validateAuthenticationOptions(
      final Printer device,
      final AuthenticationOptions authOptions,
      @Nullable final Locale locale) {
    // Returns null when valid, otherwise the first localized error message found.
    final ExtDeviceType deviceType = getDeviceType(device.getDeviceType().getName());
    // Number of interactive login modes selected, from 0 to 3.
    int optCount = 0;
    if (authOptions.isAllowLoginByCard()) {
      optCount++;
    }
    if (authOptions.isAllowLoginById()) {
      optCount++;
    }
    if (authOptions.isAllowLoginByUsernamePassword()) {
      optCount++;
    }
    // Without auto-login, at least one mode is needed if the type supports any, and card login
    // through a network reader needs a host and a positive port. With auto-login, other modes are
    // rejected unless the device supports guest access, and the name must be non-blank and belong
    // to an existing user.
    if (!(authOptions.isAllowAutoLogin()
        || StringUtils.isNotBlank(authOptions.getAutoLoginUserName()))) {
      if (optCount == 0 && !deviceType.getSupportedAuthModes().isEmpty()) {
        return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-none-selected");
      }
      // for card login we need some further info
      final NetworkCardReaderConfig netCardReaderConfig = authOptions.getNetworkCardReaderConfig();
      if (authOptions.isAllowLoginByCard()
          && (netCardReaderConfig.isNetworkCardReaderEnabled()
              || deviceType.isRequiresNetworkCardReader())) {
        if (StringUtils.isBlank(netCardReaderConfig.getNetworkCardReaderHost())) {
          return Messages.getString(
              getClass(), locale, "ExtDeviceManager.auth-net-card-no-host");
        }
        // A port of 0 or below is rejected; only the lower bound is checked here.
        if (netCardReaderConfig.getNetworkCardReaderPort() <= 0) {
          return Messages.getString(
              getClass(), locale, "ExtDeviceManager.auth-net-card-no-port");
        }
      }
    } else {
      if (optCount > 0 && !_extDeviceStateManager.isSupportsAuthGuestAccess(device.getId())) {
        return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-anonymous-and-other");
      }
      if (StringUtils.isBlank(authOptions.getAutoLoginUserName())) {
        return Messages.getString(
            getClass(), locale, "ExtDeviceManager.auth-anonymous-user-required", authOptions.getAutoLoginUserName());
      }
      // Gives the stored user name, or an empty string when no such user exists.
      String name = checkAutoLoginUsername(authOptions.getAutoLoginUserName());
      if (StringUtils.isBlank(name)) {
        return Messages.getString(
            getClass(),
            locale,
            "ExtDeviceManager.auth-anonymous-user-not-exists",
            authOptions.getAutoLoginUserName());
      }
    }
    return null; // no error message means pass at this point
  }

  @Override
  public boolean isPasswordCachingEnabled() {
    // Enabled means at least one config id is stored.
    return !_configManager.getStringList("password-caching.configs.enabled").isEmpty();
  }

  /** Checks the currently enabled password caching config id list and ensure that they are still sane. */
  @Override
  public void setupPasswordCaching() {
    // Snapshot taken before the refresh. Example: stored a and b, refreshed list a and c, so only
    // a stays enabled.
    final Set<String> oldConfigIDs = new HashSet<>(
        _configManager.getStringList("password-caching.configs.enabled"));
    ServerConfig.getInstance().refreshPasswordCachingConfigs();    // reset the valid caching configs to the configured ones in config properties
    final Set<String> newConfigIDs =
        ServerConfig.getInstance()
            .getPasswordCachingConfigs().stream()
            .map(PasswordCachingConfig::getId)
            .filter(oldConfigIDs::contains)
            .collect(Collectors.toSet());   // find the previously enabled configIDs in the refreshed config id list
    saveAndSetupPasswordCaching(newConfigIDs, "system");   // persist and setup password caching by the previous enabled list
  }

  /** Setup password caching and clear cached passwords. */
  @Override
  public void saveAndSetupPasswordCaching(final Set<String> newConfigIds, final String user) {
    final Set<String> previousConfigIds =
        new HashSet<>(
            _configManager.getStringList("password-caching.configs.enabled"));
    if (!newConfigIds.isEmpty()) {
      logger.debug("Setup password caching: newConfigIds={}, user={}", newConfigIds, user);
      ServerConfig.getInstance().refreshPasswordCachingProperties();
      if (!previousConfigIds.isEmpty()) {
        if (!previousConfigIds.equals(newConfigIds)) {
          _applicationLogManager.logInfo(
              getClass(), "ExtDeviceManager.password-caching-modified", user);
        }
      } else {
        _applicationLogManager.logInfo(
            getClass(), "ExtDeviceManager.password-caching-enabled", user);
      }
    } else {
      logger.debug("Disable password caching: newConfigIds={}, user={}", newConfigIds, user);
      ServerConfig.getInstance().clearPasswordCachingProperties();
      if (!previousConfigIds.isEmpty()) {
        _applicationLogManager.logInfo(
            getClass(), "ExtDeviceManager.password-caching-disabled", user);

        clearCachedPasswords();
      }
    }
    _configManager.setString(
        "password-caching.configs.enabled", StringUtils.join(newConfigIds, ","));
  }

  /** Return the currently running password caching setup background task id. null if none */
  @Nullable
  @Override
  public synchronized String getPasswordCachingSetupTaskID() {
    return _passwordCachingSetupTaskID;
  }

  /** Returns if password caching setup is in progress */
  @Override
  public boolean isPasswordCachingSetupInProgress() {
    // Reads the same volatile field that the task's finally block clears.
    return _passwordCachingSetupTaskID != null;
  }

  /** Change device's site server. If the device is running it is stopped, and all devices are
   * re-initialised after the change. */
  @Override
  public void setDeviceServer(final Printer device, @Nullable final String siteServerUuid) {
    if (!device.isExternalDevice()) {
      logger.error("Unable to set device server for printer {}", device);
      return;
    }
    if (!isThisServerInstancePrimary()) {
      logger.error("Must be primary server to set device server for device {}", device);
      return;
    }
    // An unchanged uuid, null included, is a no-op.
    if (StringUtils.equals(siteServerUuid, device.getSiteServerUuid())) {
      logger.debug("Device server already set for device {}", device);
      return;
    }
    boolean started = getDeviceStatus(device.getId()).isStarted();
    logger.debug(
        "Changing server (stop/start {}) for device {}", started ? "needed" : "not needed", device);
    if (started) {
      // Stopped before the uuid changes, so the stop goes to the old server.
      stopDevice(device, false);
      _extDeviceStateManager.getDeviceStatus(device.getId())
          .setStarted(false); // we set it to false so we can re-start the device
    }
    logger.debug("Setting site server to {} for device {}", siteServerUuid, device);
    device.setSiteServerUuid(siteServerUuid);
    _printerManager.savePrinter(device);
    // Only a device that was running triggers the full re-initialisation that starts it again.
    if (started) {
      reinitialiseAll();
    }
  }

  /**
   * Clear all cached passwords in the system in a background task.
   */
  private void clearCachedPasswords() {
    // Published before the thread starts, so isPasswordCachingSetupInProgress is true from here
    // until the finally block runs.
    _passwordCachingSetupTaskID = TaskStatus.getUniqueTaskID();
    final TaskStatus status = new TaskStatus("Password caching setup", _passwordCachingSetupTaskID);
    // Registered with the background task manager under that id before the work begins.
    _backgroundTaskManager.addTaskStatusToHolder(status);
    final Thread t =
        new Thread(
            () -> {
              try {
                _userManager.clearCachedPasswords(status);
              } catch (Throwable th) {
                logger.error("Error occurred setting up multiple personal accounts: {}", th.getMessage());
                status.appendStatusMessage("Error occurred: " + th.getMessage());
                return;
              } finally {
                // finally also runs after the catch's return, so the task is marked complete and
                // the id cleared on failure too.
                status.setComplete(true);
                _passwordCachingSetupTaskID = null;
              }
            },
            "password-caching-setup");
    t.setDaemon(true);
    t.start();
  }

  private String checkAutoLoginUsername(final String userName) {
    // Blank or unknown names give an empty string, which the validator treats as no such user.
    if (StringUtils.isNotBlank(userName)) {
      User u = _userManager.getUser(userName);
      if (u != null) {
        return u.getUserName();
      }
    }
    return "";
  }

  @Nullable
  private ExtDeviceDefinition getExtDeviceDefinition(@Nullable final Printer device) {
    if (device != null) {
      return constructExtDeviceDefnForPrinter(device);
    }
    return null;
  }

  /**
   * Builds a definition from a basic record without touching end-of-life state, and an unknown
   * type throws with no fallback. Indefinitely disabled means disabled with no disabled-until
   * value.
   */
  private ExtDeviceDefinition constructExtDeviceDefnForBasicPrinterWithAttrs(final BasicPrinterWithAttributes printer) {
    final ExtDeviceType type = getDeviceType(printer.getDeviceType().getName());
    if (type == null) {
      throw new ApplicationException("Unknown external device type: " + printer.getDeviceType());
    }
    final Optional<String> hostname = printer.attributeValue("ext-device.hostname");
    return new ExtDeviceDefinitionImpl(
        printer.getId(),
        printer.getPrinterName(),
        type,
        hostname.orElse(""),
        printer.getExtDeviceFunctions(),
        printer.getLocalizedDisplayName(Locale.getDefault()),
        printer.isCurrentlyDisabled(),
        printer.isDisabled() && printer.getDisabledUntil().isEmpty(),
        printer.isDeleted(),
        printer.getServerUuid().orElse(null));
  }

  /**
   * An unknown type throws, except EXT_MOCK, which falls back to EXT_GENERIC. For end-of-life
   * types it also changes the printer, disabling it indefinitely through the end-of-life service
   * or re-enabling it, and the flags read afterwards reflect that. Indefinitely disabled means
   * disabled with a null disabled-until.
   */
  private ExtDeviceDefinition constructExtDeviceDefnForPrinter(final Printer printer) {
    ExtDeviceType type = getDeviceType(printer.getDeviceType().getName());
    if (type == null) {
      if (printer.getDeviceType().getName().equals("EXT_MOCK")) {
        logger.error(
            "Attempting to construct mock device in a non-mock environment; defaulting to generic device type. Device: {}:{}",
            printer.getPrinterName(),
            printer.getId());
        // If EXT_GENERIC is also unknown, type stays null and the check below throws.
        type = getDeviceType("EXT_GENERIC");
      }
      if (type == null) {
        throw new ApplicationException("Unknown external device type: " + printer.getDeviceType());
      }
    }

    long deviceId = printer.getId();
    String displayName = printer.getLocalizedDisplayName(Locale.getDefault());
    String uniqueName = printer.getPrinterName();
    Set<ExtDeviceFunction> functions = printer.getExtDeviceFunctions();
    final String siteServerUuid = printer.getSiteServerUuid();
    String hostname = printer.getAttributes().getString("ext-device.hostname").orElse("");

    boolean deleted = printer.isDeleted();

    if (type.isEndOfLife()) {
      if (!deviceEndOfLifeService.isEndOfLifeDevicesAllowed()) {
        deviceEndOfLifeService.disableIndefinitely(printer);
      } else {
        printer.setDisabled(false);
      }
    }

    return new ExtDeviceDefinitionImpl(
        deviceId,
        uniqueName,
        type,
        hostname,
        functions,
        displayName,
        printer.isCurrentlyDisabled(),
        printer.isDisabled() && printer.getDisabledUntil() == null,
        deleted,
        siteServerUuid);
  }

  @Nullable
  private Printer getPrinterForDeviceId(long deviceId) {
    Printer p = _printerManager.getPrinterById(deviceId);
    if (p != null && p.isExternalDevice()) {
      return p;
    }
    return null;
  }

  /**
   * Given an ExtDeviceType, create an instance of the handler for this device. The handler class of the
   * device type is looked up as a Spring bean whose bean class exactly matches it. If there is no such bean,
   * or more than one, an exception is thrown.
   *
   * @return An instance of the handler class for the given device type
   */
  ExtDevice createExtDeviceForType(final ExtDeviceType deviceType) {
    Class<? extends ExtDevice> handlerClass = deviceType.getExtDeviceClass();
    Preconditions.checkState(handlerClass != null, "No handler class specified for device type: %s", deviceType);
    logger.debug("createExtDeviceForType: {}, {}", deviceType.getType(), handlerClass);
    // getBeanNamesForType also returns beans of subclasses; comparing each bean definition's class
    // name keeps only beans of exactly the handler class. Example: a handler and its subclass both
    // registered give one exact match.
    final List<String> exactMatchingBeanNames =
        Arrays.stream(applicationContext.getBeanNamesForType(handlerClass))
            .filter((beanName) ->
                    beanDefRegistry.getBeanDefinition(beanName).getBeanClassName()
                        .equals(handlerClass.getName()))
            .collect(Collectors.toList());
    switch (exactMatchingBeanNames.size()) {
      case 0:
        logger.error("{} is not a Spring bean, unable to create ext device", handlerClass);
        throw handlerCreationException(deviceType, "not a Spring bean", null);
      case 1:
        String beanName = exactMatchingBeanNames.getFirst();
        logger.debug("Found exact Spring bean match '{}' for {}", beanName, handlerClass);
        try {
          // Spring decides by the bean's scope whether this is a new handler or a shared one.
          return applicationContext.getBean(beanName, handlerClass);
        } catch (BeansException e) {
          throw handlerCreationException(deviceType, e.getMessage(), e);
        }
      default:
        logger.error("{} is not a unique Spring bean, unable to create ext device. All matching beans: {}", handlerClass, exactMatchingBeanNames);
        throw handlerCreationException(deviceType, "not a unique Spring bean", null);
    }
  }

  private static ServiceException handlerCreationException(
      @Nullable final ExtDeviceType deviceType,
      @Nullable final String errorMsg,
      @Nullable final Exception rootCause) {
    // The type and message are concatenated as they are, so null values appear as the text null.
    return new ServiceException("Unable to create handler for device of type: " + deviceType + " Error: " + errorMsg, rootCause);
  }

  /**
   * Resolves the handler bean, then sets id, integration API, name and server name on it. The
   * printer is looked up after the handler is obtained; a missing or non-external printer fails
   * with IllegalStateException.
   */
  private ExtDevice constructExtDevice(final ExtDeviceDefinition defn) {
    final ExtDevice device = createExtDeviceForType(defn.getDeviceType());
    device.setDeviceId(defn.getDeviceId());
    device.setDeviceAPI(_extDeviceIntegrationAPI);
    final Printer p = getPrinterForDeviceId(defn.getDeviceId());
    Preconditions.checkState(
        p != null, "Cannot construct device as definition refers to unknown device id: %s", defn);
    device.setDeviceName(p.getPrinterName());
    device.setDeviceServerName(p.getServerName());
    return device;
  }

  private List<BasicPrinter> findAllDevices() {
    // Basic records only, with null filter and order, so every device is returned.
    return _printerManager.findBasicDevices(null, null, false, -1, -1);
  }

  private static boolean isThisServerInstancePrimary() {
    // Read from the server config singleton on every call.
    return ServerConfig.getInstance().getServerType().isPrimary();
  }

  /**
   * A primary posts a stop event for devices hosted elsewhere. Otherwise the local state manager
   * stops the device, including on a site server asked about any device.
   */
  private void stopDevice(@Nullable final String siteServerUuid, long deviceId, boolean isBeingDeleted) {
    if (isThisServerInstancePrimary() && !Printer.isDeviceServerUuidThisServer(siteServerUuid)) {
      EventBusImpl.getInstance().post(
              new ExtDeviceManager.DeviceStoppedEvent(siteServerUuid, deviceId, isBeingDeleted));
    } else {
      _extDeviceStateManager.stopDevice(deviceId, isBeingDeleted);
    }
  }


  /**
   * Snapshot of one device built from its printer record. Fields are final, and equals and
   * hashCode compare all ten of them, so two snapshots of the same device differ if any flag, name
   * or function changed.
   */
  static class ExtDeviceDefinitionImpl implements ExtDeviceDefinition {

    private final long _deviceId;
    private final Set<ExtDeviceFunction> _functions;
    private final ExtDeviceType _deviceType;
    private final boolean _currentlyDisabled;
    private final boolean _indefinitelyDisabled;
    private final boolean _deleted;
    private final String _displayName;
    private final String _uniqueName;
    @Nullable private final String _siteServerUuid;
    private final String _hostName;

    ExtDeviceDefinitionImpl(
        long deviceId,
        String uniqueName,
        ExtDeviceType deviceType,
        String hostName,
        Set<ExtDeviceFunction> functions,
        String displayName,
        boolean currentlyDisabled,
        boolean indefinitelyDisabled,
        boolean deleted,
        @Nullable String siteServerUuid) {
      _deviceId = deviceId;
      _functions = functions;
      _deviceType = deviceType;
      _currentlyDisabled = currentlyDisabled;
      _indefinitelyDisabled = indefinitelyDisabled;
      _deleted = deleted;
      _displayName = displayName;
      _uniqueName = uniqueName;
      _siteServerUuid = siteServerUuid;
      _hostName = hostName;
    }

    @Override
    public final long getDeviceId() {
      return _deviceId;
    }

    @Override
    public final boolean isCurrentlyDisabled() {
      return _currentlyDisabled;
    }

    @Override
    public final boolean isIndefinitelyDisabled() {
      return _indefinitelyDisabled;
    }

    @Override
    public final Set<ExtDeviceFunction> getFunctions() {
      return _functions;
    }

    @Override
    public final ExtDeviceType getDeviceType() {
      return _deviceType;
    }

    @Override
    public final String getDisplayName() {
      return _displayName;
    }

    @Override
    public final String getUniqueName() {
      return _uniqueName;
    }

    @Override
    @Nullable
    public final String getSiteServerUuid() {
      return _siteServerUuid;
    }

    @Override
    public final String getHostName() {
      return _hostName;
    }

    @Override
    public String getDeviceTypeDisplayName() {
      return getDeviceType().getDisplayName();
    }

    @Override
    public String getDeviceTypeType() {
      return getDeviceType().getType();
    }

    @Override
    public final synchronized boolean isDeleted() {
      return _deleted;
    }

    @Override
    public String toString() {
      // Lists every field by reflection in the shared ObjectUtils style.
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof ExtDeviceDefinitionImpl)) return false;
      final ExtDeviceDefinitionImpl that = (ExtDeviceDefinitionImpl) o;
      return _deviceId == that._deviceId
          && _currentlyDisabled == that._currentlyDisabled
          && _indefinitelyDisabled == that._indefinitelyDisabled
          && _deleted == that._deleted
          && Objects.equals(_functions, that._functions)
          && Objects.equals(_deviceType, that._deviceType)
          && Objects.equals(_displayName, that._displayName)
          && Objects.equals(_uniqueName, that._uniqueName)
          && Objects.equals(_siteServerUuid, that._siteServerUuid)
          && Objects.equals(_hostName, that._hostName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(
          _deviceId,
          _functions,
          _deviceType,
          _currentlyDisabled,
          _indefinitelyDisabled,
          _deleted,
          _displayName,
          _uniqueName,
          _siteServerUuid,
          _hostName);
    }
  }

  @Autowired
  public void setExtDeviceIntegrationAPI(@Lazy ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
    _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  @Autowired
  public void setLicenseManager(LicenseManager licenseManager) {
    _licenseManager = licenseManager;
  }

  @Autowired
  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  @Autowired
  public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager) {
    _extDeviceStateManager = extDeviceStateManager;
  }

  @Autowired
  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }

  @Autowired
  public synchronized void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
    _backgroundTaskManager = backgroundTaskManager;
  }

  @Autowired
  public void setServerManager(ServerManager serverManager) {
    _serverManager = serverManager;
  }

  @Autowired
  public void setBeanDefRegistry(final BeanDefinitionRegistry beanDefRegistry) {
    this.beanDefRegistry = beanDefRegistry;
  }

  @Autowired
  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this._applicationLogManager = applicationLogManager;
  }

  @Override
  public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  @Autowired
  public void setDeviceLicenses(final DeviceLicenses deviceLicenses) {
    this.deviceLicenses = deviceLicenses;
  }

  @Autowired
  public void setDeviceEndOfLifeService(DeviceEndOfLifeService deviceEndOfLifeService) {
    this.deviceEndOfLifeService = deviceEndOfLifeService;
  }

  @Autowired
  public void setExtDeviceTypeUpgradeRegistry(ExtDeviceTypeUpgradeRegistry extDeviceTypeUpgradeRegistry) {
    _extDeviceTypeUpgradeRegistry = extDeviceTypeUpgradeRegistry;
  }

  @Override
  public void notifyPreSync() {
    // this is a no - op
  }

  @Override
  public void notifyPostSync(final Map<String, Integer> updatedTables) {
    if (!updatedTables.containsKey("tbl_printer")) {
      return;
    }
    reinitialiseAll();
  }

  @Override
  public boolean isLicensedDevice(long deviceId) {
    return !unlicensedDevices.contains(deviceId);
  }

}

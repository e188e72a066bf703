/*
 * Listens, on a site server, for device events relayed from the primary server and applies them to
 * local devices, mostly with one transaction per event batch: it downloads device config, starts,
 * stops, restarts, deletes, deploys, upgrades and auto-sets-up devices. Spring server-state events
 * run one at a time on a single-thread executor. When the site comes online, it uploads locally
 * changed propagate attributes, re-fetches each site device's config and acts on devices whose
 * config changed, then starts a 10-second timer that uploads changed non-propagate attributes.
 * When the site leaves the online state, the timer task is cancelled. _deviceConfigCache holds the
 * last fetched config per device, so unchanged devices are skipped on later online passes.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AttributeType;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTaskRequest;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentRequest;
import biz.brarorex.pcng.service.device.upgrade.DeviceUpgradeRequest;
import biz.brarorex.pcng.util.EventBusImpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Enable the Site Server to listen for device events from the Primary Server.
 */
@Service
public class SiteDeviceEventHandler implements InitializingBean, DisposableBean {

  private static final Logger logger = LoggerFactory.getLogger(SiteDeviceEventHandler.class);

  private ConfigManager configManager;
  private DeviceCoordinator deviceCoordinator;
  private ExtDeviceManager extDeviceManager;
  private PrinterManager printerManager;
  private LicenseManager licenseManager;

  private TransactionHelper transactionHelper;

  private ServerStateManager serverStateManager;

  private DeviceDeploymentManager deviceDeploymentManager;

  private DeviceAutoSetupManager deviceAutoSetupManager;

  /**
   * Null when no upload task is scheduled. It is read and written only inside the two synchronized
   * start and stop methods, so at most one upload task is scheduled at a time.
   */
  @Nullable
  private TimerTask _nonPropagateConfigUploader;

  /**
   * A single timer thread runs every upload task this handler schedules. It is cancelled in
   * destroy, and after that it accepts no further tasks.
   */
  private final Timer _nonPropagateConfigUploadTimer = new Timer("site-server-non-propagate-upload");

  /**
   * Maps a device id to the config string last returned by the primary. It starts empty, so on the
   * first online pass every device with a non-null config counts as changed.
   */
  private final Map<Long, String> _deviceConfigCache = new ConcurrentHashMap<>();

  /**
   * A single worker thread, so state changes are handled strictly in arrival order. An offline
   * event queued behind an online one only stops the uploader after the online sync has finished.
   */
  private final ExecutorService serverStateMonitorExecutorService = Executors
      .newSingleThreadExecutor(new ThreadFactoryBuilder()
          .setNameFormat("server-state-monitor:site-device-event-handler").build());

  @Override
  public void afterPropertiesSet() {
    // Only site servers subscribe to the event bus. handleServerStateChange is a Spring listener
    // and is not gated by this check; it filters on the state itself.
    if (ServerConfig.getInstance().getServerType().isSite()) {
      EventBusImpl.getInstance().register(this);
    }
  }

  @Override
  public void destroy() {
    if (ServerConfig.getInstance().getServerType().isSite()) {
      EventBusImpl.getInstance().unregister(this);
    }

    // The timer and the executor are created by field initializers on every instance, so both are
    // released whatever the server type.
    _nonPropagateConfigUploadTimer.cancel();
    serverStateMonitorExecutorService.shutdown();
  }

  @Subscribe
  public void handleDeviceStatusChange(final ExtDeviceStateManager.DeviceStatusChangedEvent event) {

    logger.debug("Handling device status change {} of device {}", event.getStatus(), event.getDeviceId());
    // Forwards the status straight to the coordinator, with no transaction and no local lookup of
    // the device.
    deviceCoordinator.notifyDeviceStatusChanged(event.getDeviceId(), event.getStatus());
  }

  /**
   * Device configuration changed on primary server - download the latest config.
   */
  @Subscribe
  public void handlePrimaryConfigChange(final ServerManager.PrimaryConfigChangedEvent event) {

    // The site's uuid is passed with each download so the primary can export the device for this
    // particular site.
    final String siteServerUuid = ServerConfig.getInstance().getServerUuid();
    logger.debug("Handling {} device(s) configuration changes on the application server", event.getDevices().size());
    if (event.getDevices().isEmpty()) {
      logger.debug("Device event does not specify any devices: {}", event);
      return;
    }

    // All listed devices are downloaded inside one shared transaction.
    transactionHelper.runInTransaction((Runnable) () -> {
      for (final long deviceId : event.getDevices()) {
        // Download the latest data from the Primary Server
        updateDeviceConfigFromPrimary(deviceId, siteServerUuid);
      }
    });
  }

  /**
   * devices deleted on primary server
   */
  @Subscribe
  public void handlePrimaryDevicesDelete(final ServerManager.PrimaryDevicesDeletedEvent event) {

    logger.debug("Handling {} device(s) deleted on the application server", event.getDevices().size());
    // Passing true makes stopDevices also delete each printer locally. Ids with no local printer
    // are dropped by getDevices, and an empty list does nothing.
    transactionHelper.runInTransaction((Runnable) () -> stopDevices(getDevices(event), true));
  }

  /**
   * Device start on Primary Server - start on Site Server if local.
   */
  @Subscribe
  public void handlePrimaryDevicesStart(final ServerManager.PrimaryDevicesStartedEvent event) {

    logger.debug("Handling {} device(s) started on the application server", event.getDevices().size());

    final String siteServerUuid = ServerConfig.getInstance().getServerUuid();

    if (event.getDevices().isEmpty()) {
      logger.debug("Device event does not specify any devices: {}", event);
      return;
    }

    transactionHelper.runInTransaction((Runnable) () -> {
      // The full device list is read at most once, when the first locally known printer is found,
      // and then reused for the later devices in this event.
      List<Printer> allDevices = null;
      for (final long deviceId : event.getDevices()) {
        // Download the latest data from the Primary Server
        updateDeviceConfigFromPrimary(deviceId, siteServerUuid);

        // The lookup runs after the download, so a device the primary has just exported is found
        // here. Ids still unknown locally are skipped.
        final Printer printer = printerManager.getPrinterById(deviceId);
        if (printer != null) {

          if (allDevices == null) {
            allDevices = extDeviceManager.getAllDevices();
          }

          extDeviceManager.initialiseDevice(printer, allDevices);
        }
      }
    });
  }

  @Subscribe
  public void handlePrimaryDevicesRestart(final ServerManager.PrimaryDevicesRestartedEvent event) {

    // Resolved before the emptiness check, so an event whose ids are all unknown locally returns
    // early, even when its raw id list is not empty.
    final List<Printer> devices = getDevices(event);

    logger.debug("Handling {} devices(s) restarted on the application server", event.getDevices().size());
    if (devices.isEmpty()) {
      logger.debug("Device event does not specify any devices: {}", event);
      return;
    }

    transactionHelper.runInTransaction((Runnable) () -> {
      final List<Printer> allDevices = extDeviceManager.getAllDevices();
      for (final Printer printer : devices) {
        // Stopping with false keeps the printer record, and initialising it again afterwards
        // completes the restart.
        extDeviceManager.stopDevice(printer, false);
        extDeviceManager.initialiseDevice(printer, allDevices);
      }
    });
  }

  /**
   * Device stopped on primary - stop on site server if local.
   */
  @Subscribe
  public void handlePrimaryDevicesStop(final ServerManager.PrimaryDevicesStoppedEvent event) {

    logger.debug("Handling {} device(s) stopped on the application server", event.getDevices().size());
    // Passing false stops each device but keeps its printer record.
    transactionHelper.runInTransaction((Runnable) () -> stopDevices(getDevices(event), false));
  }

  @Subscribe
  public void handleSiteDevicesStartRequest(final ExtDeviceManager.SiteDevicesStartRequestedEvent event) {

    logger.debug("Handling {} device(s) started on the site server", event.getDevices().size());

    logger.debug("Init site server devices: {}", event);

    // Unlike the primary-start handler, no config is downloaded here; only printers already known
    // locally are initialised.
    transactionHelper.runInTransaction((Runnable) () -> {
      List<Printer> devices = null;
      for (final Long deviceId : event.getDevices()) {
        final Printer device = printerManager.getPrinterById(deviceId);
        if (device != null) {
          if (devices == null) {
            devices = extDeviceManager.getAllDevices();
          }
          extDeviceManager.initialiseDevice(device, devices);
        }
      }
    });
  }

  @Subscribe
  public void handleSiteDeviceAutoSetupRequestEvent(final ServerManager.PrimaryDevicesAutoSetupEvent event) {

    logger.debug("Handling {} device auto setup request(s) from the site server", event.getTaskRequests().size());

    final Set<DeviceAutoSetupTaskRequest> requests = event.getTaskRequests();

    // No transaction is opened here. Each request starts its own task, and the onComplete consumer
    // reports that task's id and status to serverStateManager.
    for (final DeviceAutoSetupTaskRequest request : requests) {
      final Consumer<DeviceAutoSetupTask> onComplete = task -> serverStateManager.setAutoSetupTaskStatus(task.getId(),
          task.getStatus());
      deviceAutoSetupManager.beginAutoSetupTask(request.getParams(), request.getTaskId(), onComplete);
    }
  }

  @Subscribe
  public void handlePrimaryDeviceDeploymentEvent(final ServerManager.PrimaryDevicesDeploymentEvent event) {

    logger.debug("Handling {} device deployment request(s) from the application server", event.getRequests().size());

    // All deployment requests in the event share one transaction.
    transactionHelper.runInTransaction((Runnable) () -> {
      for (final DeviceDeploymentRequest request : event.getRequests()) {
        logger.debug("deploying device: {}", request.getDeviceId());
        deviceDeploymentManager.deploySiteServerDevice(request);
      }
    });
  }

  @Subscribe
  public void handlePrimaryDeviceUpgradeEvent(final ServerManager.PrimaryDevicesUpgradeEvent event) {

    logger.debug("Handling {} device upgrade request(s) from the application server", event.getRequests().size());

    // One transaction per device, so a failed upgrade does not roll back the type change of another.
    for (final DeviceUpgradeRequest request : event.getRequests()) {
      logger.debug("upgrading device: {}", request.getDeviceId());
      transactionHelper.runInTransaction((Runnable) () -> extDeviceManager.upgradeDevice(request.getDeviceId(),
          ExtDeviceTypes.getType(request.getParams().getUpgradeDeviceType()), true));
    }
  }

  @EventListener
  public void handleServerStateChange(final ServerStateEnum state) {

    // Primary states return at once. Site states are handed to the executor rather than handled on
    // the thread that published the event.
    if (state.isPrimary()) {
      // only care about site server states
      return;
    }

    serverStateMonitorExecutorService.execute(() -> {
      logger.debug("Handling state change {}", state);

      // Any site state other than online, not only offline, stops the uploader. The sync finishes
      // before the uploader is scheduled, and its first run comes 10 s later.
      if (state.isSiteOnline()) {
        // Site server is online.
        updateSiteDevices();
        startNonPropagateConfigUploader();
      } else {
        // Site server is offline.
        stopNonPropagateConfigUploader();
      }
    });
  }

  /**
   * Keeps the event's order and silently drops ids that have no local printer.
   */
  private List<Printer> getDevices(final ServerManager.RegisterResponseDevicesEvent event) {

    final List<Printer> devices = Lists.newArrayList();
    for (final long deviceId : event.getDevices()) {
      final Printer printer = printerManager.getPrinterById(deviceId);
      if (printer != null) {
        devices.add(printer);
      }
    }

    return devices;
  }

  private List<Long> getSiteDevices(final String siteUuid) {
    return extDeviceManager.getDevicesForServer(siteUuid);
  }

  /**
   * Each device is stopped before its printer record is deleted, and deletion happens only when
   * isBeingDeleted is true.
   */
  private void stopDevices(final List<Printer> devices, final boolean isBeingDeleted) {
    for (final Printer printer : devices) {
      extDeviceManager.stopDevice(printer, isBeingDeleted);

      if (isBeingDeleted) {
        // if the device is being deleted remove it from the DB
        printerManager.deletePrinter(printer);
      }
    }
  }

  /**
   * Start a background task to periodically upload changed device config to primary server.
   */
  private synchronized void startNonPropagateConfigUploader() {

    // Does nothing if a task already exists, so repeated online events don't stack extra upload
    // tasks.
    if (_nonPropagateConfigUploader == null) {
      _nonPropagateConfigUploader = new TimerTask() {
        @Override
        public void run() {
          transactionHelper.runInTransaction((Runnable) () -> uploadChangedNonPropagateDeviceConfig());
        }
      };

      // The first run comes 10 s after scheduling, then one every 10 s with fixed delay, so a slow
      // run pushes the later ones back. Each run opens its own transaction.
      final long UPLOAD_PERIOD_MILLIS = 10 * 1000; // every 10s
      _nonPropagateConfigUploadTimer.schedule(_nonPropagateConfigUploader, UPLOAD_PERIOD_MILLIS, UPLOAD_PERIOD_MILLIS);
    }
  }

  /**
   * Stop the background task that periodically uploads changed device config to primary server.
   */
  private synchronized void stopNonPropagateConfigUploader() {

    if (_nonPropagateConfigUploader != null) {
      // Cancelling stops future runs, though a run already in progress completes. A cancelled
      // TimerTask cannot be scheduled again, so the field is cleared and the next start builds a
      // new one.
      _nonPropagateConfigUploader.cancel();
      _nonPropagateConfigUploader = null;
    }
  }

  private void updateDeviceConfigFromPrimary(final long deviceId, final String siteUuid) {
    // Passes null as the previous config and ignores the returned string, so _deviceConfigCache is
    // not updated here.
    deviceCoordinator.getExportedDevice(deviceId, siteUuid, null);
  }

  private boolean updateDeviceConfigFromPrimaryAndReintegrateIfChanged(final long deviceId, final String siteUuid) {
    // For example, if the cache holds "A" and the primary returns "A", the method returns false
    // and the device is skipped. If it returns "B", the cache becomes "B" and the method returns
    // true. With no cached entry, any non-null result counts as changed.
    final String prevConfig = _deviceConfigCache.get(deviceId);
    final String newConfig = deviceCoordinator.getExportedDevice(deviceId, siteUuid, prevConfig);
    if (!Objects.equals(prevConfig, newConfig)) {
      // When a new site server connects to the primary, it's cache will be empty, meaning that ALL devices will
      // be updated from the primary (i.e. we read all the config from the primary and copy it into the device).
      _deviceConfigCache.put(deviceId, newConfig);
      return true;
    }
    return false;
  }

  private void updateSiteDevices() {

    // Read once, outside the transaction, and used both for the device lookup and for the
    // ownership check below.
    final String siteServerUuid = ServerConfig.getInstance().getServerUuid();
    transactionHelper.runInTransaction((Runnable) () -> {
      final List<Long> devices = getSiteDevices(siteServerUuid);
      if (devices.isEmpty()) {
        logger.debug("No devices to update config on, site has no devices: {}", siteServerUuid);
        return;
      }

      // Re-sync the site server device propagate attributes to the primary server.
      uploadChangedPropagateDeviceConfig(devices, siteServerUuid);

      // Update each device config from the primary server and re-integrate the device if its config has changed
      for (final long deviceId : devices) {
        if (updateDeviceConfigFromPrimaryAndReintegrateIfChanged(deviceId, siteServerUuid)) {
          logger.debug(
              "Device {} was re-integrated because its config at the primary server has changed since the last re-integration",
              Long.valueOf(deviceId));

          // A changed device with no local printer is skipped without any further action.
          final Printer printer = printerManager.getPrinterById(deviceId);
          if (printer == null) {
            continue;
          }

          // The checks run in order: a deleted printer is stopped and removed, a printer now owned
          // by another site is stopped but kept, and otherwise the device's current local status
          // is reported to the coordinator.
          if (printer.isDeleted()) {
            // Device was deleted on the primary server
            logger.debug("Device {} deleted on primary server", deviceId);
            extDeviceManager.stopDevice(printer, true);
          } else if (!siteServerUuid.equals(printer.getSiteServerUuid())) {
            // Device was moved to another site while the current site was offline.
            logger.debug("Device {} moved while offline", deviceId);
            extDeviceManager.stopDevice(printer, false);
          } else {
            deviceCoordinator.notifyDeviceStatusChanged(deviceId, extDeviceManager.getDeviceStatus(deviceId));
          }
        } else {
          logger.debug("Re-integration of device {} was skipped because nothing has changed since the last re-integration",
              Long.valueOf(deviceId));
        }
      }
    });
  }

  /**
   * Upload the changed device config (i.e. non-propagate attributes) to the primary server.
   */
  private void uploadChangedNonPropagateDeviceConfig() {
    try {
      // The start time is captured before reading and uploading. Attributes modified while the
      // upload runs therefore fall at or after the stored value and are sent again on the next
      // run.
      final long start = System.currentTimeMillis();
      // The lower bound for this upload. Since the filter uses >=, an attribute with modifiedTicks
      // 1000 is sent when ticks is 1000, but one with 999 is not.
      final long ticks = configManager.getLong("system.site.last-non-propagate-upload-ticks");
      logger.debug("Last non-propagate upload ticks is {}", ticks);

      final String siteUuid = ServerConfig.getInstance().getServerUuid();
      uploadChangedDeviceConfig(getSiteDevices(siteUuid), ticks, false, siteUuid);

      // Only set once the upload above has succeeded.
      configManager.setLong("system.site.last-non-propagate-upload-ticks", start);
      logger.debug("Last non-propagate upload ticks set to {}", start);
    } catch (final Throwable t) {
      logger.error("Failed to upload changed non-propagate device config", t);
    }
  }

  /**
   * Upload the changed device config (i.e. propagate attributes) to the primary server.
   */
  private void uploadChangedPropagateDeviceConfig(List<Long> devices, String siteUuid) {
    // Propagate attributes modified at or after this stored value are uploaded.
    final long ticks = configManager.getLong("system.site.last-online-ticks");
    logger.debug("Last online ticks is {}", ticks);
    uploadChangedDeviceConfig(devices, ticks, true, siteUuid);
  }

  /**
   * Builds a map from device id to attribute name and value, keeping only attributes whose
   * propagate flag equals isPropagate and whose modifiedTicks is at least ticks. Devices with no
   * matching attribute are left out, and nothing is sent when the map ends up empty.
   */
  private void uploadChangedDeviceConfig(
                                         final List<Long> devices, final long ticks,
                                         final boolean isPropagate,
                                         final String siteUuid) {

    final Map<Long, Map<String, String>> config = Maps.newHashMap();
    for (final long deviceId : devices) {
      final Printer printer = printerManager.getPrinterById(deviceId);
      if (printer == null) {
        continue;
      }

      final Map<String, String> deviceConfig = Maps.newHashMap();
      final Attributes<PrinterAttribute> attributes = printer.getAttributes();
      for (final String attrName : attributes.getNames()) {
        // Upload all matching device config that has been modified since the given ticks
        final AttributeType attribute = attributes.getAttributeType(attrName);
        if (attribute.isPropagate() == isPropagate && attribute.getModifiedTicks() >= ticks) {
          // An attribute with no string value is sent as an empty string rather than being
          // omitted.
          deviceConfig.put(attrName, attributes.getString(attrName).orElse(""));
        }
      }

      if (!deviceConfig.isEmpty()) {
        config.put(deviceId, deviceConfig);
      }
    }

    // Skips the remote call entirely when no device had a matching attribute.
    if (!config.isEmpty()) {
      // Has something to upload
      deviceCoordinator.setDeviceConfig(config, siteUuid);
    }
  }

  /**
   * Setters (for Spring)
   */
  @Autowired
  public void setConfigManager(final ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setDeviceCoordinator(final DeviceCoordinator deviceCoordinator) {
    this.deviceCoordinator = deviceCoordinator;
  }

  @Autowired
  public void setExtDeviceManager(final ExtDeviceManager extDeviceManager) {
    this.extDeviceManager = extDeviceManager;
  }

  @Autowired
  public void setPrinterManager(final PrinterManager printerManager) {
    this.printerManager = printerManager;
  }

  @Autowired
  public void setLicenseManager(final LicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  @Autowired
  public void setTransactionHelper(final TransactionHelper transactionHelper) {
    this.transactionHelper = transactionHelper;
  }

  @Autowired
  public void setDeviceAutoSetupManager(final DeviceAutoSetupManager deviceAutoSetupManager) {
    this.deviceAutoSetupManager = deviceAutoSetupManager;
  }

  @Autowired
  public void setServerStateManager(ServerStateManager serverStateManager) {
    this.serverStateManager = serverStateManager;
  }

  @Autowired
  public void setDeviceDeploymentManager(final DeviceDeploymentManager deviceDeploymentManager) {
    this.deviceDeploymentManager = deviceDeploymentManager;
  }
}

package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AttributeType;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupTaskRequest;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentRequest;
import biz.brarorex.pcng.util.EventBusImpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Listens on the event bus only on site (slave) servers and applies device changes sent by the
 * application server. While the server is online, a timer also uploads changed non-propagate
 * device attributes every 10 seconds.
 */
@Service
public class SlaveDeviceEventHandler implements InitializingBean, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(SlaveDeviceEventHandler.class);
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
     * Null while no upload is scheduled. It is only read and written inside the synchronized start
     * and stop methods, so at most one task is scheduled at a time.
     */
    @Nullable private TimerTask _nonPropagateConfigUploader;
    /**
     * The timer is created even when this is not a slave server, and it is cancelled in destroy().
     * A cancelled Timer rejects any further schedule call.
     */
    private final java.util.Timer _nonPropagateConfigUploadTimer = new java.util.Timer("site-server-non-propagate-upload");
    /**
     * Holds the last config string fetched per device id. ConcurrentHashMap rejects null values,
     * so a null config is stored by removing the entry.
     */
    private final Map<Long, String> _deviceConfigCache = new ConcurrentHashMap<>();

    /**
     * A single thread runs state changes one at a time and in arrival order. This keeps an online
     * update and a later offline stop from overlapping.
     */
    private final ExecutorService serverStateMonitorExecutorService = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("server-state-monitor:slave-device-event-handler").build()
    );

    @Override
    public void afterPropertiesSet() {
        // Bus registration is for slave servers only. handleServerStateChange is a Spring listener
        // and does not depend on this registration.
        if (ServerConfig.getInstance().getServerType().isSlave()) {
            EventBusImpl.getInstance().register(this);
        }
    }

    @Override
    public void destroy() {
        if (ServerConfig.getInstance().getServerType().isSlave()) {
            EventBusImpl.getInstance().unregister(this);
        }
        serverStateMonitorExecutorService.shutdown();
        // The timer is cancelled whatever the server type, because it was created unconditionally.
        _nonPropagateConfigUploadTimer.cancel();
    }

    /**
     * Notifies the device coordinator of a device status change.
     *
     * @param event The device status changed event
     */
    @Subscribe
    public void handleDeviceStatusChange(ExtDeviceStateManager.DeviceStatusChangedEvent event) {
        logger.debug("Handling device status change {} of device {}", event.getStatus(), event.getDeviceId());
        deviceCoordinator.notifyDeviceStatusChanged(event.getDeviceId(), event.getStatus());
    }

    /**
     * Fetch the device configuration from the application server for the given devices.
     *
     * @param event event containing the devices whose configuration changed
     */
    @Subscribe
    public void handleMasterConfigChange(ServerManager.MasterConfigChangedEvent event) {
        final String slaveServerUuid = ServerConfig.getInstance().getServerUuid();
        logger.debug("Handling {} device(s) configuration changes on the application server", event.getDevices().size());
        // Returns before opening a transaction when there is nothing to fetch.
        if (event.getDevices().isEmpty()) {
            logger.debug("Device event does not specify any devices: {}", event);
            return;
        }
        // All devices are updated in one transaction.
        transactionHelper.runInTransaction(() -> {
            for (long deviceId : event.getDevices()) {
                updateDeviceConfigFromMaster(deviceId, slaveServerUuid);
            }
        });
    }

    /**
     * Delete previously managed Slave Devices from the site server.
     *
     * @param event mass-deletion event containing all devices that need to be removed from the site server.
     */
    @Subscribe
    public void handleMasterDevicesDelete(ServerManager.MasterDevicesDeletedEvent event) {
        logger.debug("Handling {} device(s) deleted on the application server", event.getDevices().size());
        transactionHelper.runInTransaction(() -> {
            // Ids with no local printer are dropped. Each remaining printer is stopped and then
            // deleted.
            stopDevices(getDevices(event), true);
        });
    }

    /**
     * Start Slave Devices on the site server, fetching their configuration from the application server first.
     *
     * @param event mass-start event containing all devices that need to be started on the site server.
     */
    @Subscribe
    public void handleMasterDevicesStart(ServerManager.MasterDevicesStartedEvent event) {
        logger.debug("Handling {} device(s) started on the application server", event.getDevices().size());
        String slaveServerUuid = ServerConfig.getInstance().getServerUuid();
        if (event.getDevices().isEmpty()) {
            logger.debug("Device event does not specify any devices: {}", event);
            return;
        }
        transactionHelper.runInTransaction(() -> {
            for (long deviceId : event.getDevices()) {
                updateDeviceConfigFromMaster(deviceId, slaveServerUuid);
                Printer printer = printerManager.getPrinterById(deviceId);
                if (printer != null) {
                    extDeviceManager.initialiseDevice(printer);
                }
            }
        });
    }

    /**
     * Restart devices running on the site server.
     *
     * @param event event containing devices that need to be restarted on the site server.
     */
    @Subscribe
    public void handleMasterDevicesRestart(ServerManager.MasterDevicesRestartedEvent event) {
        // Ids are resolved before the emptiness check. An event whose ids are all unknown locally
        // therefore returns early, even though the logged count is non-zero.
        List<Printer> devices = getDevices(event);
        logger.debug("Handling {} devices(s) restarted on the application server", event.getDevices().size());
        if (devices.isEmpty()) {
            logger.debug("Device event does not specify any devices: {}", event);
            return;
        }
        transactionHelper.runInTransaction(() -> {
            for (Printer printer : devices) {
                // Stop without deleting, then initialise again. This is the restart.
                extDeviceManager.stopDevice(printer, false);
                extDeviceManager.initialiseDevice(printer);
            }
        });
    }

    /**
     * Stop all Slave Devices on the site server.
     *
     * @param event event containing devices to stop.
     */
    @Subscribe
    public void handleMasterDevicesStop(ServerManager.MasterDevicesStoppedEvent event) {
        logger.debug("Handling {} device(s) stopped on the application server", event.getDevices().size());
        transactionHelper.runInTransaction(() -> {
            stopDevices(getDevices(event), false);
        });
    }

    /**
     * Start the licensed slave devices on the site server.
     *
     * @param event event containing devices that need to be started on the site server.
     */
    @Subscribe
    public void handleSlaveDevicesStartRequest(ExtDeviceManager.SlaveDevicesStartRequestedEvent event) {
        logger.debug("Handling {} device(s) started on the site server", event.getDevices().size());
        logger.debug("Init site server devices: {}", event);
        transactionHelper.runInTransaction(() -> {
            // Unlicensed ids are skipped without a log entry. forEachOrdered keeps the event's
            // device order.
            event.getDevices().stream()
                .filter(deviceId -> licenseManager.isDeviceLicensed(deviceId))
                .forEachOrdered(deviceId -> {
                    Printer device = printerManager.getPrinterById(deviceId);
                    if (device != null) {
                        extDeviceManager.initialiseDevice(device);
                    }
                });
        });
    }

    /**
     * Begins an auto setup task for each request, reporting the task status to the server state manager on completion.
     *
     * @param event - Event that carries the auto setup task requests.
     */
    @Subscribe
    public void handleSlaveDeviceAutoSetupRequestEvent(ServerManager.MasterDevicesAutoSetupEvent event) {
        logger.debug("Handling {} device auto setup request(s) from the site server", event.getTaskRequests().size());

        Set<DeviceAutoSetupTaskRequest> requests = event.getTaskRequests();
        for (DeviceAutoSetupTaskRequest request : requests) {
            // Runs when the task completes and reports its final status. No transaction is opened
            // here.
            Consumer<DeviceAutoSetupTask> onComplete = task -> serverStateManager.setAutoSetupTaskStatus(task.getId(), task.getStatus());
            deviceAutoSetupManager.beginAutoSetupTask(request.getParams(), request.getTaskId(), onComplete);
        }
    }

    /**
     * Deploys the requested devices one at a time.
     *
     * @param event - Deployment event.
     */
    @Subscribe
    public void handleMasterDeviceDeploymentEvent(ServerManager.MasterDevicesDeploymentEvent event) {
        logger.debug("Handling {} device deployment request(s) from the application server", event.getRequests().size());

        transactionHelper.runInTransaction(() -> {
            for (DeviceDeploymentRequest request : event.getRequests()) {
                logger.debug("deploying device: {}", request.getDeviceId());
                deviceDeploymentManager.deploySiteServerDevice(request);
            }
        });
    }

    /**
     * @param state State, which has just changed.
     */
    @EventListener
    public void handleServerStateChange(ServerStateEnum state) {
        // Master servers ignore state changes.
        if (state.isMaster()) {
            return;
        }
        // The work is handed to the monitor thread so the publisher of the state change is not
        // blocked.
        serverStateMonitorExecutorService.execute(() -> {
            logger.debug("Handling state change {}", state);
            // Going online refreshes devices first and then starts the uploader. Every other
            // non-master state stops the uploader.
            if (state.isSlaveOnline()) {
                updateSlaveDevices();
                startNonPropagateConfigUploader();
            } else {
                stopNonPropagateConfigUploader();
            }
        });
    }

    /**
     * Ids with no local printer are dropped. The result may be empty, never null.
     */
    private List<Printer> getDevices(ServerManager.RegisterResponseDevicesEvent event) {
        List<Printer> devices = Lists.newArrayList();
        for (long deviceId : event.getDevices()) {
            Printer printer = printerManager.getPrinterById(deviceId);
            if (printer != null) {
                devices.add(printer);
            }
        }
        return devices;
    }

    private List<Long> getSlaveDevices(String slaveUuid) {
        return extDeviceManager.getDevicesForServer(slaveUuid);
    }

    private void stopDevices(List<Printer> devices, boolean isBeingDeleted) {
        for (Printer printer : devices) {
            extDeviceManager.stopDevice(printer, isBeingDeleted);
            if (isBeingDeleted) {
                printerManager.deletePrinter(printer);
            }
        }
    }

    /**
     * A second call while a task is scheduled does nothing.
     */
    private synchronized void startNonPropagateConfigUploader() {
        // periodically upload changes in the non-propagate device config
        if (_nonPropagateConfigUploader == null) {
            // A cancelled TimerTask cannot be scheduled again, so each start builds a new one.
            _nonPropagateConfigUploader = new TimerTask() {
                @Override
                public void run() {
                    transactionHelper.runInTransaction(() -> uploadChangedNonPropagateDeviceConfig());
                }
            };
            // The first run comes after 10 s, then runs every 10 s with a fixed delay from the
            // previous run.
            long uploadPeriodMillis = 10000L;
            _nonPropagateConfigUploadTimer.schedule(_nonPropagateConfigUploader, uploadPeriodMillis, uploadPeriodMillis);
        }
    }

    private synchronized void stopNonPropagateConfigUploader() {
        if (_nonPropagateConfigUploader != null) {
            _nonPropagateConfigUploader.cancel();
            _nonPropagateConfigUploader = null;
        }
    }

    /**
     * Fetches the configuration of a single device from the master.
     *
     * @param deviceId
     *            The id of the device
     * @param slaveUuid
     *            The slave server UUID
     */
    private void updateDeviceConfigFromMaster(long deviceId, String slaveUuid) {
        // Passes no previous config and discards the result. The config cache is left untouched.
        deviceCoordinator.getExportedDevice(deviceId, slaveUuid, null);
    }

    /**
     * Fetches the configuration of a single device from the master and caches it if it has changed since the
     * last call.
     *
     * @param deviceId    The id of the device
     * @param slaveUuid   The slave server UUID
     * @return true if the config has changed since the last call
     */
    private boolean updateDeviceConfigFromMasterAndReintegrateIfChanged(long deviceId, String slaveUuid) {
        // Change rules: null to value is a change, value to null is a change, and null to null is
        // not. The cache starts empty, so after a restart every device with a config counts as
        // changed.
        String prevConfig = _deviceConfigCache.get(deviceId);
        String newConfig = deviceCoordinator.getExportedDevice(deviceId, slaveUuid, prevConfig);
        // if the config has changed
        if (prevConfig == null ? newConfig != null : (!prevConfig.equals(newConfig))) {
            // the cache map does not accept null values
            if (newConfig == null) {
                _deviceConfigCache.remove(deviceId);
            } else {
                _deviceConfigCache.put(deviceId, newConfig);
            }
            return true;
        } else {
            return false;
        }
    }

    // called asynchronously by the events:
    // - site server online state
    private void updateSlaveDevices() {
        final String slaveServerUuid = ServerConfig.getInstance().getServerUuid();
        transactionHelper.runInTransaction(() -> {
            // list the devices managed by or at least associated with this site server
            List<Long> devices = getSlaveDevices(slaveServerUuid);
            if (devices.isEmpty()) {
                logger.debug("No devices to update config on, site has no devices: {}", slaveServerUuid);
                return;
            }
            // Local propagate changes are uploaded before the master config is fetched below.
            uploadChangedPropagateDeviceConfig(devices, slaveServerUuid);
            // get the master config for each device, and re-integrate the device if it has changed
            for (long deviceId : devices) {
                if (updateDeviceConfigFromMasterAndReintegrateIfChanged(deviceId, slaveServerUuid)) {
                    logger.debug("Device {} was re-integrated because its config at Master has changed since the last re-integration", deviceId);
                    // re-initialise the device at the site server
                    Printer printer = printerManager.getPrinterById(deviceId);
                    // The cache was already updated above, so a device with no local printer is
                    // not retried until its master config changes again.
                    if (printer == null) {
                        continue;
                    }
                    if (printer.isDeleted()) {
                        logger.debug("Device {} deleted on master server", deviceId);
                        extDeviceManager.stopDevice(printer, true);
                    } else if (!slaveServerUuid.equals(printer.getSlaveServerUuid())) {
                        logger.debug("Device {} moved while offline", deviceId);
                        extDeviceManager.stopDevice(printer, false);
                    } else {
                        deviceCoordinator.notifyDeviceStatusChanged(deviceId, extDeviceManager.getDeviceStatus(deviceId));
                    }
                } else {
                    logger.debug("Re-integration of device {} was skipped because nothing has changed since the last re-integration", deviceId);
                }
            }
        });
    }

    // This is called periodically from the _nonPropagateConfigUploader timer task
    private void uploadChangedNonPropagateDeviceConfig() {
        try {
            // The start time is taken before the upload. Attributes modified during the upload
            // then have ticks >= start and are sent again on the next run.
            long start = System.currentTimeMillis();
            long ticks = configManager.getLong("system.site.last-non-propagate-upload-ticks");
            logger.debug("Last non-propagate upload ticks is {}", ticks);
            final String slaveUuid = ServerConfig.getInstance().getServerUuid();
            uploadChangedDeviceConfig(getSlaveDevices(slaveUuid), ticks, false, slaveUuid);
            // The marker advances only after a successful upload. After a failure the old ticks
            // are reused, so the same changes are resent.
            configManager.setLong("system.site.last-non-propagate-upload-ticks", start);
            logger.debug("Last non-propagate upload ticks set to {}", start);
        } catch (Throwable t) {
            logger.error("Failed to upload changed non-propagate device config", t);
        }
    }

    // This is called when the site server comes online. It uploads the device attributes marked as 'propagate'
    // which have changed since the site server was last online.
    private void uploadChangedPropagateDeviceConfig(List<Long> devices, String slaveUuid) {
        // This class reads this marker but never writes it.
        long ticks = configManager.getLong("system.site.last-online-ticks");
        logger.debug("Last online ticks is {}", ticks);
        uploadChangedDeviceConfig(devices, ticks, true, slaveUuid);
    }

    // The isPropagate argument is true for changed device attributes which are marked as 'propagate'; false for changed device
    // attributes which are not marked as 'propagate'.
    private void uploadChangedDeviceConfig(List<Long> devices, long ticks, boolean isPropagate, String slaveUuid) {
        Map<Long, Map<String, String>> config = Maps.newHashMap();
        for (Long deviceId : devices) {
            Printer printer = printerManager.getPrinterById(deviceId);
            if (printer == null) {
                continue;
            }
            Map<String, String> deviceConfig = Maps.newHashMap();
            Attributes<PrinterAttribute> attributes = printer.getAttributes();
            for (String attrName : attributes.getNames()) {
                AttributeType attribute = attributes.getAttributeType(attrName);
                // Uses >=, so an attribute modified exactly at the marker is included. With ticks
                // = 1000, an attribute modified at 1000 is sent.
                if (attribute.isPropagate() == isPropagate && attribute.getModifiedTicks() >= ticks) {
                    // An absent value is sent as an empty string.
                    deviceConfig.put(attrName, attributes.getString(attrName).orElse(""));
                }
            }
            if (!deviceConfig.isEmpty()) {
                config.put(deviceId, deviceConfig);
            }
        }
        // The coordinator is called only when at least one device has a changed attribute.
        if (!config.isEmpty()) {
            deviceCoordinator.setDeviceConfig(config, slaveUuid);
        }
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setDeviceCoordinator(DeviceCoordinator deviceCoordinator) {
        this.deviceCoordinator = deviceCoordinator;
    }

    @Autowired
    public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
        this.extDeviceManager = extDeviceManager;
    }

    @Autowired
    public void setPrinterManager(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Autowired
    public void setTransactionHelper(TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setDeviceAutoSetupManager(DeviceAutoSetupManager deviceAutoSetupManager) {
        this.deviceAutoSetupManager = deviceAutoSetupManager;
    }

    @Autowired
    public void setServerStateManager(ServerStateManager serverStateManager) {
        this.serverStateManager = serverStateManager;
    }

    @Autowired
    public void setDeviceDeploymentManager(DeviceDeploymentManager deviceDeploymentManager) {
        this.deviceDeploymentManager = deviceDeploymentManager;
    }
}

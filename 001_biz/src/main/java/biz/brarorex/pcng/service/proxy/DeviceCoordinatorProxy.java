/*
 * Acts as the site-server side of the device coordinator, turning calls into posts to the primary
 * through the ProxyBase post helpers while keeping local printer state in step. Registration posts
 * to the primary, then imports the device entity XML and initialises the device locally when the
 * device is new, its type differs or its ID changed. Status changes are buffered per device in a
 * concurrent map and drained by one fixed-delay task per device, so only the latest status reaches
 * the primary on each run. The three managers are injected through setters and must be set before
 * the service methods run.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.util.PrinterAttributeHelper;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.persistence.tools.DBSyncImport;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * Spring only creates this bean when the siteServer profile is active.
 */
@Profile({ "siteServer" })
public class DeviceCoordinatorProxy extends ProxyBase implements DeviceCoordinator {

  private final static Logger logger = LoggerFactory.getLogger(DeviceCoordinatorProxy.class);

  private ExtDeviceManager _extDeviceManager;
  private ExtDeviceStateManager _extDeviceStateManager;
  private PrinterManager _printerManager;

  public DeviceCoordinatorProxy() {
    super("/primary/device");
  }

  // Latest unsent status per device ID; a newer status overwrites an older one not yet sent, and
  // sendDeviceStatus removes the entry when it takes it.
  private final ConcurrentHashMap<Long, ExtDeviceStatus> _extDeviceStatusMap = new ConcurrentHashMap<>();
  // Device IDs that already have a periodic sender task, guarded by synchronizing on the set
  // itself because HashSet is not thread-safe. Entries are never removed, so each device gets at
  // most one task for the life of this object.
  private final HashSet<Long> _extDeviceStatusTaskCreated = new HashSet<>();
  // Zero delay makes the first run happen as soon as the task is scheduled, so the status that
  // caused the scheduling is sent at once.
  private static final long STATUS_TASK_DELAY_SECS = 0;
  private static final long STATUS_TASK_INTERVAL_SECS = 5; // Send status updates every 5 seconds, including task that runs immediately after initial status received
  // All per-device status tasks share these four named threads, so with more than four devices the
  // tasks take turns on them.
  private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(4,
          new ThreadFactoryBuilder().setNameFormat("site-device-status-notifier-%d").build());

  // Checks before registering whether the device already exists locally with the same
  // EXT_-prefixed type, then registers on the primary. A known device re-registering with the same
  // type and the same returned ID skips the import, while a new device, a type change or a
  // different ID triggers importDeviceAndStart. On success the state manager is notified in every
  // case; on failure the response is returned with no local effect.
  @Override
  public ExtDeviceAPI.RegisterDeviceResponse registerDevice(String uniqueName, String deviceType, Set<ExtDeviceFunction> defaultFunctions,
                                               String hostname, @Nullable String siteUuid) {
    boolean alreadyRegistered = false;
    ExtDeviceDefinition definition = _extDeviceManager.getExtDeviceDefinition(uniqueName);
    if (definition != null) {
      // Local types are looked up under the EXT_ prefix, so a deviceType of ABC is compared with
      // the type named EXT_ABC.
      alreadyRegistered = definition.getDeviceType().equals(_extDeviceManager.getDeviceType("EXT_" + deviceType));
    }
    ExtDeviceAPI.RegisterDeviceResponse response = register(uniqueName, deviceType, defaultFunctions, hostname);
    if (response.isSuccess()) {
      long deviceId = response.getDeviceId();
      logger.debug("Registered device {}, name {}, type {}", deviceId, uniqueName, deviceType);
      // definition is non-null whenever alreadyRegistered is true, so the short-circuit keeps
      // getDeviceId from being called on null.
      if (!alreadyRegistered || deviceId != definition.getDeviceId()) {
        importDeviceAndStart(deviceId, siteUuid);
      }
      _extDeviceStateManager.notifyDeviceRegistered(deviceId, hostname);
    }

    return response;
  }

  @Override
  public void vendorIntegrationAvailable(String vendorId) {
    // The vendor ID is posted with no result read back.
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("vendorId", vendorId);
    post("vendorIntegration", params);
  }

  @Override
  public void initialiseDevices(List<Long> devices, String siteUuid) {
    // Calling this on the proxy always throws UnsupportedOperationException.
    throw new UnsupportedOperationException("initialiseDevices in not supported on proxy");
  }

  // Returns false without contacting the primary if the printer is not known locally. Attributes
  // flagged as non-propagating for the device type skip the primary and are written locally only;
  // others are written locally only when the primary returns true, so a refused change leaves the
  // site value as it was.
  @Override
  public boolean setDeviceConfig(long deviceId, String configName, @Nullable String value, @Nullable String siteUuid) {
    Printer printer = _printerManager.getPrinterById(deviceId);
    if (printer == null) { return false; }

    boolean result = true;
    if (!PrinterAttributeHelper.isNonPropagateDeviceAttribute(printer.getDeviceType().getName(), configName)) {
      // Synchronously send to primary, report result back to client
      MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
      params.putSingle("deviceId", Long.toString(deviceId));
      params.putSingle("configName", configName);
      params.putSingle("value", value);
      result = post("config", params, Boolean.class);
    }

    // Calls the private overload taking a Printer, which stores the value under the lowercased
    // name.
    if (result) { setDeviceConfig(printer, configName, value); }

    return result;
  }

  @Override
  public void setDeviceConfig(Map<Long, Map<String, String>> config, @Nullable String siteUuid) {
    logger.debug("Setting config for devices {}", config);
    // Asynchronously send to primary
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    // Copy into a plain HashMap before marshalling
    params.putSingle("config", DomainMarshaller.marshalSerializable(new HashMap<>(config)));
    post("configs", params);
  }

  // The put happens before the task check, so the first run of a newly scheduled task finds this
  // status; between runs, several changes collapse into the last one.
  @Override
  public void notifyDeviceStatusChanged(long deviceId, ExtDeviceStatus status) {
    // Asynchronously send to primary
    _extDeviceStatusMap.put(deviceId, status);

    // Ensure we provide the primary with status updates as they change
    synchronized (_extDeviceStatusTaskCreated) {
      // The check and the add sit under one lock, otherwise two threads reporting the same new
      // device could each schedule a task.
      if (!_extDeviceStatusTaskCreated.contains(deviceId)) {
        // Register a periodic task to periodically notify the primary of latest device status changes when they occur
        scheduledExecutorService.scheduleWithFixedDelay(() -> sendDeviceStatus(deviceId), STATUS_TASK_DELAY_SECS,
                                                        STATUS_TASK_INTERVAL_SECS, TimeUnit.SECONDS);
        _extDeviceStatusTaskCreated.add(deviceId);
      }
    }
  }

  // Runs every five seconds per device. remove takes and clears the pending status in one step, so
  // a status put after the remove waits for the next run instead of being lost, and a run with
  // nothing pending posts nothing.
  private void sendDeviceStatus(final long deviceId) {
    try { // wrap with try/catch to ensure it never fails to schedule subsequent tasks
      Optional<ExtDeviceStatus> deviceStatus = Optional.ofNullable(_extDeviceStatusMap.remove(deviceId));
      deviceStatus.ifPresent(status -> {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("deviceId", Long.toString(deviceId));
        params.putSingle("status", DomainMarshaller.marshalSerializable(status));
        post("status", params);
      });
    } catch (Throwable t) {
      logger.error("Failure while sending status update for device ID {}: {} ", deviceId, String.valueOf(t));
    }
  }

  // Fetches the device entity XML from the primary and imports it only when it differs from
  // sitePrevConfig. If sitePrevConfig holds the text returned last time and the primary returns
  // identical text, nothing is imported and that text is returned. A null or blank response is
  // returned without importing. The returned text can be passed back as sitePrevConfig so the next
  // call detects changes.
  @Override
  @Nullable
  public String getExportedDevice(long deviceId, @Nullable String siteUuid, @Nullable String sitePrevConfig) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("deviceId", Long.toString(deviceId));
    String entityXml = post("entity", params, String.class);

    // Objects.equals treats two nulls as equal, so a null response with a null previous config
    // returns null here.
    if (Objects.equals(sitePrevConfig, entityXml)) {
      // Configuration of device unchanged => skip import and re-integration (no-op)
      logger.debug("Configuration of device '{}' is unchanged, skipping import and re-integration",deviceId);
      return sitePrevConfig;
    }

    // Configuration of device has changed => import and re-integrate to update all configs
    logger.debug("Configuration of device '{}' has changed on Primary since the previous re-integration",deviceId);

    if (StringUtils.isNotBlank(entityXml)) {
      logger.debug("Importing device '{}' from the primary server: {}", deviceId, entityXml);
      // A false result is logged as the device already being up to date, and the state manager is
      // not notified.
      if (DBSyncImport.importPrinter(ServerConfig.getInstance(), entityXml)) {
        // If the import has actually altered the printer config then notify the device state ...
        _extDeviceStateManager.deviceConfigurationChanged(deviceId);
      } else {
        logger.debug("Device {} is already up to date", deviceId);
      }
    }
    return entityXml;
  }

  // Collaborators are injected through these setters and must be set before registerDevice or the
  // device config methods run.
  public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
    _extDeviceManager = extDeviceManager;
  }

  public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager) {
    _extDeviceStateManager = extDeviceStateManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  // Flattens the arguments into form parameters, with the function set joined into one string,
  // posts them and rebuilds the response from the returned multivalued map. deviceType is sent
  // without the EXT_ prefix that registerDevice adds for its local lookup.
  private ExtDeviceAPI.RegisterDeviceResponse register(String uniqueName, String deviceType, Set<ExtDeviceFunction> defaultFunctions, String hostname) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("uniqueName", uniqueName);
    params.putSingle("deviceType", deviceType);
    params.putSingle("defaultFunctions", ExtDeviceFunction.getDeviceFunctionString(defaultFunctions));
    params.putSingle("hostname", hostname);
    MultivaluedMap<String,String> result = post("register",params, MultivaluedHashMap.class);
    return DomainMarshaller.unmarshalRegisterDeviceResponse(result);
  }

  // Passing null as the previous config means the comparison in getExportedDevice only skips
  // import when the primary also returns null, so any non-blank XML is imported. Nothing is
  // started if the primary returns blank, and a printer still missing after import is logged and
  // skipped.
  private void importDeviceAndStart(long deviceId, @Nullable String siteUuid) {
    // Request the remote device entity XML from the primary server
    if (StringUtils.isNotBlank(getExportedDevice(deviceId, siteUuid, null))) {
      Printer printer = _printerManager.getPrinterById(deviceId);
      logger.debug("Starting device after import: {}", printer);
      if (printer == null) {
        logger.error("Device {} could not be found after import", deviceId);
        return;
      }
      // A blank physical printer ID is only warned about; initialisation still goes ahead.
      if (StringUtils.isBlank(printer.getPhysicalPrinterId())) {
        logger.warn("Device {} was imported from primary but its missing physical address...", printer);
      }
      _extDeviceManager.initialiseDevice(printer); // Ensure device is started after it has been imported
    }
  }

  // Names are lowercased before storing, so Foo and foo address the same attribute.
  private void setDeviceConfig(Printer printer, String name, @Nullable String value) {
    printer.getAttributes().setLongString(name.toLowerCase(), value, 1000);
  }

  private void setDeviceLicensed(long deviceId, boolean licensed) {
    LicenseUtils.setDeviceLicensed(_printerManager, deviceId, licensed);
  }
}

/*
 * Registers external devices and keeps their site server, configuration and export in step, using
 * the printer, device, device-state and config managers. registerDevice checks that integration is
 * enabled and that the type exists, then runs the private overload under a CreatePrinter lock
 * keyed on the device's display name. That overload reuses, rejects or creates the device record,
 * setting its hostname and server inside transactions. The public method then notifies the state
 * manager if the device counts as staged. The initialise and config methods act only on devices
 * whose site server UUID matches the caller's; getExportedDevice instead restarts a mismatched
 * device before exporting it.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.persistence.tools.DBExport;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.util.ReentrantLockHelper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collaborators are injected through the setters below and are used without null checks, so all
 * must be set before any method runs; the event publisher arrives through
 * ApplicationEventPublisherAware.
 */
public class DeviceCoordinatorImpl implements DeviceCoordinator, ApplicationEventPublisherAware
{
  private static final Logger logger = LoggerFactory.getLogger(DeviceCoordinatorImpl.class);

  private ConfigManager _configManager;
  private ExtDeviceManager _extDeviceManager;
  private ExtDeviceStateManager _extDeviceStateManager;
  private PrinterManager _printerManager;
  private ApplicationLogManager _applicationLogManager;
  private ApplicationEventPublisher applicationEventPublisher;
  /**
   * Declared as the concrete class; it is used both with a plain Runnable and with an
   * InTxnRunnable that returns a value.
   */
  private TransactionHelperImpl transactionHelper;

  /**
   * Error codes placed in the RegisterDeviceResponse by the registration paths.
   */
  public final static String ERROR_CODE_DUPLICATE = "DUPLICATE_NAME";
  public final static String ERROR_CODE_INVALID = "INVALID_TYPE";
  public final static String ERROR_CODE_NONE = "";
  public final static String ERROR_CODE_OTHER = "OTHER";

  @Override
  public ExtDeviceAPI.RegisterDeviceResponse registerDevice(final String uniqueName, final String deviceTypeIn,
      final Set<ExtDeviceFunction> defaultFunctions, final String hostname, @Nullable final String siteUuid)
  {
    // A disabled integration throws ServiceException, while every other failure below comes back
    // as an unsuccessful response.
    if (!_configManager.getBoolean("ext-device.integration-enabled")) {
      throw new ServiceException("Cannot register device if device integration is not enabled on the server.");
    }

    //check this is a valid device type
    ExtDeviceType type = _extDeviceManager.getDeviceType("EXT_" + deviceTypeIn);
    if (type == null) {
      _applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR,
          "Unable to register device: " + uniqueName + ". Device type is invalid.");
      logger.error("Unable to register device: {}. Device type is invalid. Type: {}", uniqueName, deviceTypeIn);
      // This returns before any lock is taken, with device id -1, and the failure is logged both
      // to the application log and to the server log.
      return new ExtDeviceAPI.RegisterDeviceResponse(false, -1, ERROR_CODE_INVALID, "Invalid device type.");
    }

    logger.debug("Registering device name: {}, Type: {}, Hostname: {}", uniqueName, deviceTypeIn, hostname);

    // Create the device under a lock keyed on its display name
    ExtDeviceAPI.RegisterDeviceResponse response = ServiceLocks
        .runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName("device", uniqueName),
            (ReentrantLockHelper.RunnableWithResult<ExtDeviceAPI.RegisterDeviceResponse>) () -> registerDevice(
                uniqueName, deviceTypeIn, defaultFunctions, hostname, siteUuid, type));

    // Notification happens after the lock has been released, using the id carried in the response.
    if (response.isSuccess()) {
      // When registering a device on a site server, check whether that device is staged
      // and if so notify that it has been registered.
      if (siteUuid == null) {
        // No site so this request is from primary to check primary staged.
        _extDeviceStateManager.notifyDeviceRegistered(response.getDeviceId(), hostname);
      } else {
        // With a site, the device is looked up again by name, and registration is notified only
        // when the state manager reports it as staged.
        Printer p = _printerManager.findDevice(uniqueName);
        if (p != null) {
          boolean isStaged = _extDeviceStateManager.isDeviceStaged(p.getId());
          if (isStaged) {
            logger.debug("Staged device {} on site server, notifying device registered.", p.getId());
            _extDeviceStateManager.notifyDeviceRegistered(response.getDeviceId(), hostname);
          }
        }
      }
    } else {
      // Failures are not thrown; their message goes to the application log and the response is
      // still returned.
      _applicationLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, response.getErrorMessage());
    }

    logger.debug("Register device response: {}", response);
    return response;
  }

  /**
   * Runs under the name lock. An existing definition of the same type is reused and its details
   * updated; an existing definition of another type gives DUPLICATE_NAME with id -1; no definition
   * creates the device. For example, re-registering "lobby" with its stored type returns that
   * definition's id and success true.
   */
  private ExtDeviceAPI.RegisterDeviceResponse registerDevice(final String uniqueName, final String deviceTypeIn,
      final Set<ExtDeviceFunction> defaultFunctions, final String hostname, @Nullable final String siteUuid,
      final ExtDeviceType type)
  {
    long deviceId = -1;

    String errorCode = ERROR_CODE_NONE;
    String errorMessage = "";

    // Caller-supplied functions matter only for EXT_GENERIC; for other types they are ignored
    // after this warning. The set must not be null.
    if (!defaultFunctions.isEmpty() && !type.getType().equals("EXT_GENERIC")) {
      logger.warn("Registering a non-generic device with provided defaultFunctions : {} will be ignored!",
          defaultFunctions);
    }

    ExtDeviceDefinition def = _extDeviceManager.getExtDeviceDefinition(uniqueName);
    if (def != null) {
      // An existing EXT_LEXMARK definition re-registered as EXT_LEXMARK_TS_PRN under a name
      // containing "-SN:" is accepted as the same device instead of being reported as a duplicate.
      if (uniqueName.contains("-SN:") && type.getType().equals("EXT_LEXMARK_TS_PRN") &&
          def.getDeviceTypeType().equals("EXT_LEXMARK")) {
        deviceId = def.getDeviceId();
        // getPrinterForDeviceId throws ServiceException for a deleted or non-external printer
        // rather than setting an error code.
        transactionHelper.runInTransaction((Runnable) () -> {
          Printer p = getPrinterForDeviceId(def.getDeviceId());
          updateDeviceDetails(p, type, hostname, siteUuid);
        });

      } else if (!((Object) def.getDeviceType()).equals(type)) {
        errorCode = ERROR_CODE_DUPLICATE;
        errorMessage = "Another device with the name '" + uniqueName
            + "' already exists. Please delete the other device or choose an alternate device name.";
      } else {
        deviceId = def.getDeviceId();
        transactionHelper.runInTransaction((Runnable) () -> {
          Printer p = getPrinterForDeviceId(def.getDeviceId());
          updateDeviceDetails(p, type, hostname, siteUuid);
        });
      }
    } else {
      logger.debug("Create device as it doesn't exist: {} - {}", deviceTypeIn, uniqueName);
      // Only types managed externally can be created through this call; the others get OTHER.
      if (!type.isManagedExternally()) {
        errorCode = ERROR_CODE_OTHER;
        errorMessage = "Cannot register device of this type through XML-RPC: " + deviceTypeIn;
      } else {
        Set<ExtDeviceFunction> deviceFunctions = selectDefaultFunctionsForDevice(defaultFunctions, type);
        // An empty set can only come from a non-generic type with no supported functions, because
        // generic types fall back to COPIER.
        if (!deviceFunctions.isEmpty()) {
          // Creation runs outside the transaction. The transaction that follows finds the device
          // again by name, and a null result is reported as an internal error.
          _printerManager.createExtDeviceIfRequired("device", uniqueName, "", type.getType(),
              deviceFunctions);
          Printer p = transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Printer>) () -> {
            Printer printer = _printerManager.findDevice(uniqueName);
            if (printer != null) {
              updateDeviceDetails(printer, type, hostname, siteUuid);
              // Only newly created devices are initialised here; the update paths above leave
              // initialisation alone.
              _extDeviceManager.initialiseDevice(printer);
            }
            return printer;
          });

          if (p != null) {
            deviceId = p.getId();
          } else {
            errorCode = ERROR_CODE_OTHER;
            errorMessage = "Failed to register new '" + type.getDisplayName() + "' device with name '" + uniqueName
                + "'. Internal error.";
          }
        } else {
          errorCode = ERROR_CODE_OTHER;
          errorMessage = "Device doesn't have any supported function";
        }
      }
    }

    // Success is derived purely from a positive id, so any path that leaves it at -1 reports
    // failure.
    return new ExtDeviceAPI.RegisterDeviceResponse(deviceId > 0, deviceId, errorCode, errorMessage);
  }

  /**
   * For EXT_GENERIC, the caller's set is narrowed in place to the type's supported functions and
   * returned; if nothing is left it becomes {COPIER}. For other types, the result is {COPIER} if
   * supported, otherwise one supported function, otherwise empty.
   */
  @VisibleForTesting
  Set<ExtDeviceFunction> selectDefaultFunctionsForDevice(final Set<ExtDeviceFunction> functions,
      final ExtDeviceType type)
  {
    Set<ExtDeviceFunction> defaultFunctions = Sets.newHashSet();

    if (type.getType().equals("EXT_GENERIC")) {
      defaultFunctions = functions;
      // retainAll changes the set passed in, so the caller's own set is altered as well.
      defaultFunctions.retainAll(type.getSupportedFunctions());

      //Keep only the functions supported by the device type - fall back to COPIER if none remain
      if (defaultFunctions.isEmpty()) {
        defaultFunctions = Sets.newHashSet(ExtDeviceFunction.COPIER);
      }
    } else {
      //Default to COPIER if the device type supports it, otherwise to its first supported function.
      //If the device type has no supported functions, leave it at None.
      Set<ExtDeviceFunction> sf = type.getSupportedFunctions();
      if (!sf.isEmpty()) {
        if (sf.contains(ExtDeviceFunction.COPIER)) {
          defaultFunctions = Sets.newHashSet(ExtDeviceFunction.COPIER);
        } else {
          // The chosen function depends on the iteration order of the supported-function set.
          defaultFunctions = Sets.newHashSet(sf.iterator().next());
        }
      }
    }
    return defaultFunctions;
  }

  /**
   * The hostname and physical id are set only for types representing a printer or MFP, but every
   * type gets its server assigned, with a null siteUuid passed through.
   */
  private void updateDeviceDetails(final Printer p, final ExtDeviceType type, final String hostname,
      @Nullable final String siteUuid)
  {
    if (type.isRepresentsPrinterOrMFP()) {
      updatePrinter(p, hostname);
    }
    _extDeviceManager.setDeviceServer(p, siteUuid);
  }

  /**
   * Enables device creation for each type of the vendor; a vendor with no types does nothing.
   */
  @Override
  public void vendorIntegrationAvailable(final String vendorId)
  {
    logger.debug("Vendor integration available: {}", vendorId);
    ExtDeviceTypes.getTypesForVendor(vendorId)
        .forEach(devType -> devType.getDeviceCreationOptions().enableDeviceCreationForVendor());
  }

  /**
   * Ids with no printer, or whose site server differs from siteUuid, are skipped without any
   * error.
   */
  @Override
  public void initialiseDevices(final List<Long> devices, final String siteUuid)
  {
    logger.debug("Initialise devices for site: {} - {}", siteUuid, devices);
    transactionHelper.runInTransaction((Runnable) () -> {
      List<Printer> allDevices = null; // lazy initialisation

      for (Long deviceId : devices) {
        Printer printer = _printerManager.getPrinterById(deviceId);
        if (printer != null) {
          // Check this server really is the site server
          if (StringUtils.equals(siteUuid, printer.getSiteServerUuid())) {
            if (allDevices == null) {
              // Fetched once, inside the transaction, only when needed
              allDevices = _extDeviceManager.getAllDevices();
            }
            // Passing the shared list means the full device list is fetched at most once per call.
            _extDeviceManager.initialiseDevice(printer, allDevices);
          }
        }
      }
    });
  }

  /**
   * Returns true only when the printer exists and its site server UUID equals siteUuid.
   * StringUtils.equals treats two nulls as equal, so a null siteUuid matches only printers with no
   * site server UUID.
   */
  @Override
  @org.springframework.transaction.annotation.Transactional
  public boolean setDeviceConfig(long deviceId, String configName, @Nullable String value,
      @Nullable String siteUuid)
  {
    Printer printer = _printerManager.getPrinterById(deviceId);
    if (printer != null) {
      // Check this server really is the site server
      if (StringUtils.equals(siteUuid, printer.getSiteServerUuid())) {
        setDeviceConfig(printer, configName, value);
        _printerManager.savePrinter(printer);
        return true;
      }
    }
    return false;
  }

  /**
   * Unknown or mismatched device ids are skipped silently, and each matching printer is saved once
   * after all of its keys are set.
   */
  @Override
  @org.springframework.transaction.annotation.Transactional
  public void setDeviceConfig(Map<Long, Map<String, String>> config, @Nullable String siteUuid)
  {
    for (final Map.Entry<Long, Map<String, String>> deviceEntry : config.entrySet()) {
      Printer printer = _printerManager.getPrinterById(deviceEntry.getKey());
      if (printer != null) {
        // Check this server really is the site server
        if (StringUtils.equals(siteUuid, printer.getSiteServerUuid())) {
          Map<String, String> deviceConfig = deviceEntry.getValue();
          for (final Map.Entry<String, String> deviceConfigEntry : deviceConfig.entrySet()) {
            setDeviceConfig(printer, deviceConfigEntry.getKey(), deviceConfigEntry.getValue());
          }
          _printerManager.savePrinter(printer);
        }
      }
    }
  }

  /**
   * The status is recorded only for an existing printer whose server UUID is present; otherwise
   * the call is ignored.
   */
  @Override
  @org.springframework.transaction.annotation.Transactional
  public void notifyDeviceStatusChanged(long deviceId, ExtDeviceStatus status)
  {
    BasicPrinter printer = _printerManager.getBasicPrinterById(deviceId);
    if (printer != null && printer.getServerUuid().isPresent()) {
      _extDeviceStateManager.setDeviceStatus(deviceId, status);
    }
  }

  @Override
  @org.springframework.transaction.annotation.Transactional
  @Nullable
  public String getExportedDevice(long deviceId, String siteUuid, @Nullable String sitePrevConfig)
  {
    logger.debug("Export device '{}' for site: {}", deviceId, siteUuid);
    Printer printer = _printerManager.getPrinterById(deviceId);
    // If tied to the wrong site then stop and init to clear out all site config
    //         Don't bother checking if previous site config differs, because stop/init would fetch it again
    if (printer != null && !StringUtils.equals(siteUuid, printer.getSiteServerUuid())) {
      logger.debug("Restarting device {} because site server {} is still using it", deviceId, siteUuid);
      _extDeviceManager.stopDevice(printer, false); // Stop WITHOUT removing from DB
      _extDeviceManager.initialiseDevice(printer); // Init sets new transient config from DB
    }

    // The export runs by id whether or not the printer was found or restarted.
    return DBExport.exportPrinter(deviceId);
  }

  public void setConfigManager(final ConfigManager configManager)
  {
    _configManager = configManager;
  }

  public void setExtDeviceManager(final ExtDeviceManager extDeviceManager)
  {
    _extDeviceManager = extDeviceManager;
  }

  public void setExtDeviceStateManager(final ExtDeviceStateManager extDeviceStateManager)
  {
    _extDeviceStateManager = extDeviceStateManager;
  }

  public void setPrinterManager(final PrinterManager printerManager)
  {
    _printerManager = printerManager;
  }

  public void setApplicationLogManager(final ApplicationLogManager applicationLogManager)
  {
    _applicationLogManager = applicationLogManager;
  }

  public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher)
  {
    this.applicationEventPublisher = applicationEventPublisher;
  }

  /**
   * Throws ServiceException for a missing, deleted or non-external device, so callers only ever
   * receive a live external device.
   */
  private Printer getPrinterForDeviceId(long deviceId)
  {
    Printer device = _printerManager.getPrinterById(deviceId);
    if (device == null || device.isDeleted()) {
      throw new ServiceException("Unknown device with ID " + deviceId);
    }

    if (device.isExternalDevice()) {
      return device;
    } else {
      throw new ServiceException("Device with ID " + deviceId + " is not an external device: "
          + device.getDisplayName());
    }
  }

  /**
   * Changes only the printer's in-memory attributes; both public callers save the printer
   * afterwards.
   */
  private void setDeviceConfig(Printer printer, String name, @Nullable String value)
  {
    // Config keys are stored lowercased
    printer.getAttributes().setLongString(name.toLowerCase(), value, 1000);
  }

  private void updatePrinter(Printer printer, String hostname)
  {
    String id = "";

    if (StringUtils.isNotBlank(hostname)) {
      id = "net://" + hostname;
    }

    logger.debug("Setting physical identifier: {}", id);
    printer.setPhysicalPrinterId(id);
    printer.getAttributes().setString("ext-device.hostname", hostname);
    applicationEventPublisher.publishEvent(Events.PrinterRegistration.of(printer));
  }

  public void setTransactionHelper(TransactionHelperImpl transactionHelper)
  {
    this.transactionHelper = transactionHelper;
  }
}

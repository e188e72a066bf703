package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles the application of the End of Life logic to devices.
 */
@Service
public class DeviceEndOfLifeService {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  private final ConfigManager configManager;
  private final ApplicationLogManager applicationLogManager;

  @Autowired
  public DeviceEndOfLifeService(ConfigManager configManager, ApplicationLogManager applicationLogManager) {
    this.configManager = configManager;
    this.applicationLogManager = applicationLogManager;
  }

  /** Disable the device indefinitely. */
  public void disableIndefinitely(Printer printer) {
    logger.debug("Applying End of Life policy. Disabling indefinitely device {}:{}", printer.getId(),
        printer.getDisplayName());
    printer.setDisabled(true);
    // Clearing any end time is what makes this indefinite rather than a timed disable. The printer
    // is only changed here, not saved.
    printer.setDisabledUntil(null);
  }

  /** Whether unsupported legacy devices are allowed / enabled. */
  public boolean isEndOfLifeDevicesAllowed() {
    // A missing key reads as false, so legacy devices stay off unless explicitly enabled. The same
    // key is written by the two methods below.
    boolean eolDeviceAllowed = configManager.getBoolean("ext-device.unsupported-legacy.enabled", false);
    logger.debug("Current configuration re: EOL devices: {}", eolDeviceAllowed ? "allowed" : "disabled (default)");
    return eolDeviceAllowed;
  }

  /** Allow the use on unsupported-legacy devices. */
  public void allowSupportForEndOfLifeDevices() {
    logger.debug("Allowing support for End of Life devices");
    configManager.setBoolean("ext-device.unsupported-legacy.enabled", true);
  }

  /** Disallow the use on unsupported-legacy devices. */
  public void disableSupportForEndOfLifeDevices() {
    logger.debug("Disabling support for End of Life devices");
    configManager.setBoolean("ext-device.unsupported-legacy.enabled", false);
  }

  /** Log a warning on the opt-in action. */
  public void logOptInAction(String userName, String initiatorIpAddress) {
    // Only writes the warning and does not change the setting. The arguments are the user name
    // first, then the IP address.
    applicationLogManager.logWarn(
        DeviceEndOfLifeService.class,
        "DeviceEndOfLifeService.unsupported-legacy-devices-enabled-warning",
        new String[]{userName, initiatorIpAddress});
  }
}

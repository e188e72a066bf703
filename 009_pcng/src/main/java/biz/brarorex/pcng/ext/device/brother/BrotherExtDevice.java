package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.impl.ServiceException;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This ExtDevice wakes periodically. When it wakes, it checks whether the
 * associated device is online or not, using the hostname configured on the
 * printer for the device, and then sleeps for a minute before performing
 * another status check.
 * <p>
 * When the device configuration changes, the configuration is re-read and this
 * device is woken up (if it is sleeping) so that a status check is performed
 * immediately.
 */
public class BrotherExtDevice extends ExtDevice {

  private static final Log logger = LogFactory.getLog(BrotherExtDevice.class);

  private volatile BrotherDeviceManager _brotherManager; // Note - volatile, set
                                                         // from config code and
                                                         // read by run code

  private static final long ERROR_RETRY_DELAY_SECS = 60;

  private static final long DEVICE_STATUS_CHECK_TIME_SECS = 60;

  @Override
  protected void execute() {
    logger.debug("Executing device status loop");
    while (!isStopRequested()) {
      // Main loop for when no exception has occurred
      try {
        // Declared inside the outer try, so after an error the hostname is re-read and the status
        // restarts as offline.
        String deviceIP = null;
        boolean isOnline = false;
        while (true) {
          // Inner loop for when device is being monitored for online/offline
          // status

          if (isStopRequested()) {
            break;
          }

          // Re-read only while blank. Once found, the hostname is kept until the outer loop
          // restarts.
          if (StringUtils.isBlank(deviceIP)) {
            deviceIP = getDeviceAttribFromPrinter(getDeviceId(), "ext-device.hostname");
          }

          // The previous status goes in and the result replaces it, so each check sees the prior
          // one.
          isOnline = _brotherManager.checkDeviceStatus(getDeviceId(), deviceIP, isOnline);

          // Interval is in seconds and sleep takes milliseconds: 60 * 1000 = 60000.
          sleep(DEVICE_STATUS_CHECK_TIME_SECS * 1000);
        }
      } catch (ExtDeviceStopRequestedException sre) {
        // When sleep() raises a stop request, we should just break out of the
        // execute loop
        // so that shutdown can proceed.
      } catch (Throwable e) {
        // Any other failure, including ServiceException for an unknown device, is logged. The
        // outer loop then waits ERROR_RETRY_DELAY_SECS before starting over.
        logger.error("Error updating Brother device status. " + e.getMessage(), e);
      }

      // If we reach here, then we are being stopped or an exception must have
      // occured so we must sleep
      // for a suitable delay before retrying or until we are awoken out of
      // sleep.
      if (!isStopRequested()) {
        sleep(ERROR_RETRY_DELAY_SECS * 1000);
      }
    }
  }

  @Override
  public void deviceConfigurationChanged() {
    // Config is re-read before waking the loop, so the immediate check uses the refreshed manager.
    readAndVerifyConfiguration();
    interruptSleep();
  }

  @Override
  protected void readAndVerifyConfiguration() {
    logger.debug("Reading and verifying config for device");
    long deviceId = getDeviceId();

    // Written here and read by execute without locking, which is why the field is volatile.
    _brotherManager =
        (BrotherDeviceManager) getDeviceIntegrationAPI().getService("brotherDeviceManager");

    String value = getDeviceIntegrationAPI().getDeviceConfig(deviceId,
        BrotherDeviceManager.CONF_LIMIT_REFERENCE_QUOTA_PAPER_SIZE);
    // Each default is written only when the stored value is blank, so values already set are kept.
    if (StringUtils.isBlank(value)) {
      // Paper size follows the server locale. For example, en_US or fr_CA gives Letter, and en_GB
      // gives A4.
      String serverLocale =
          StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();
      String limitPaperSize = "A4";
      if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
        limitPaperSize = "Letter";
      }

      getDeviceIntegrationAPI().setDeviceConfig(deviceId,
          BrotherDeviceManager.CONF_LIMIT_REFERENCE_QUOTA_PAPER_SIZE, limitPaperSize);
    }

    value = getDeviceIntegrationAPI().getDeviceConfig(deviceId,
        BrotherDeviceManager.CONF_LIMIT_REFERENCE_QUOTA_DUPLEX);
    if (StringUtils.isBlank(value)) {
      getDeviceIntegrationAPI().setDeviceConfig(deviceId,
          BrotherDeviceManager.CONF_LIMIT_REFERENCE_QUOTA_DUPLEX, "Y");
    }

    value = getDeviceIntegrationAPI().getDeviceConfig(deviceId,
        BrotherDeviceManager.CONF_LIMIT_REFERENCE_QUOTA_GRAYSCALE);
    if (StringUtils.isBlank(value)) {
      getDeviceIntegrationAPI().setDeviceConfig(deviceId,
          BrotherDeviceManager.CONF_LIMIT_REFERENCE_QUOTA_GRAYSCALE, "Y");
    }

    value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
        BrotherDeviceManager.CONF_WELCOME_TEXT);
    if (StringUtils.isBlank(value)) {
      getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(),
          BrotherDeviceManager.CONF_WELCOME_TEXT, "DEFAULT");
    }

    value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
        BrotherDeviceManager.CONF_MAX_ACCOUNTS_LIST);
    if (StringUtils.isBlank(value)) {
      getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(),
          BrotherDeviceManager.CONF_MAX_ACCOUNTS_LIST,
          Integer.toString(BrotherDeviceManager.MAX_ACCOUNTS_LIST_DEFAULT));
    }

    value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
        BrotherDeviceManager.CONF_ACCOUNTS_SEARCH_AT);
    if (StringUtils.isBlank(value)) {
      getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(),
          BrotherDeviceManager.CONF_ACCOUNTS_SEARCH_AT,
          Integer.toString(BrotherDeviceManager.ACCOUNTS_SEARCH_AT_DEFAULT));
    }

    value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(),
        BrotherDeviceManager.CONF_RECEIVED_LOGS);
    if (StringUtils.isBlank(value)) {
      getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(),
          BrotherDeviceManager.CONF_RECEIVED_LOGS,
          "N");
    }
  }

  @Override
  public void requestStop(boolean isBeingDeleted) {
  }


  private String getDeviceAttribFromPrinter(long deviceId, String configName) {
    Printer p = getPrinterForDeviceId(deviceId);
    // The attribute name is lowercased before lookup. A missing attribute yields "", which makes
    // execute try again next cycle.
    return p.getAttributes().getString(configName.toLowerCase(), "");
  }

  private Printer getPrinterForDeviceId(long deviceId) {
    PrinterManager printerManager = _brotherManager.getPrinterManager();
    Printer device = printerManager.getPrinterById(deviceId);

    // A deleted, missing or non-external printer throws, which ends the inner loop and triggers
    // the error retry.
    if (device == null || device.isDeleted()) {
      throw new ServiceException("Unknown device with id: " + deviceId);
    }

    if (!device.isExternalDevice()) {
      throw new ServiceException(
          "Device with id: " + deviceId + " is not an external device: " + device.getDisplayName());
    }
    return device;
  }
}

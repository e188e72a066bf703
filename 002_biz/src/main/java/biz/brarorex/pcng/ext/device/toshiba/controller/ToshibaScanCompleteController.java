/*
 * Adapts the shared scan complete controller and overrides only the timeout of the scan complete
 * page. That timeout is read per device as text from TIMEOUT_COMPLETE_SCAN_JOB_SECS through the
 * manager and parsed to seconds. A value that fails to parse falls back to the base class timeout
 * and logs an error, so a bad setting still yields a usable timeout.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanCompleteController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanCompleteController extends ScanCompleteController {

  private static final Logger logger =
      LoggerFactory.getLogger(ToshibaScanCompleteController.class);

  /**
   * Source of the per-device timeout setting.
   */
  private final ToshibaDeviceManager manager;

  @Autowired
  protected ToshibaScanCompleteController(
      ExtDeviceAPI extDeviceAPI,
      @Toshiba DeviceResources resources,
      @Toshiba DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      ScanSettings scanSettings,
      ToshibaDeviceManager manager) {
    super(
        extDeviceAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        resourceConfig,
        scanSettings);
    this.manager = manager;
  }

  @Override
  public int getScanCompleteTimeoutSeconds(long deviceId) {
    String value = manager.getDeviceConfig(deviceId, ToshibaConfig.TIMEOUT_COMPLETE_SCAN_JOB_SECS);
    try {
      // parseInt takes only an optional sign and digits: "30" gives 30, while " 30", "30s" or null
      // throw and take the fallback; "-5" parses and is returned unchanged.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      // The default is computed only on failure; the log line carries the key, the bad value and
      // the default that replaces it.
      int defaultCompleteTimeoutSeconds = super.getScanCompleteTimeoutSeconds(deviceId);
      logger.error(
          "Wrong config value for {}: {}, using default: {}",
          ToshibaConfig.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
          value,
          defaultCompleteTimeoutSeconds);
      return defaultCompleteTimeoutSeconds;
    }
  }
}

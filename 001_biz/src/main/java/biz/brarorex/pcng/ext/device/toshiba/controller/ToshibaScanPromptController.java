/*
 * Sets how long the scan prompt screen stays up for each device, using the
 * TIMEOUT_SCAN_PROMPT_SECS config value read through the device manager. Text that does not parse
 * as an int is replaced by the shared scan prompt controller's default, and an error is logged
 * with the key, the rejected value and the default.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanPromptController;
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
public class ToshibaScanPromptController extends ScanPromptController {

  private final static Logger logger = LoggerFactory.getLogger(ToshibaScanPromptController.class);

  private final ToshibaDeviceManager manager;

  @Autowired
  protected ToshibaScanPromptController(
      final ExtDeviceAPI extDeviceAPI, @Toshiba final DeviceResources resources,
      @Toshiba final DeviceStyle style, final MessageSource messageSource,
      final UserSession userSession, final EventBus eventBus,
      final ResourceConfig resourceConfig, ScanSettings scanSettings,
      final ToshibaDeviceManager manager) {
    super(extDeviceAPI, resources, style, messageSource, userSession,
          eventBus, resourceConfig, scanSettings
    );
    this.manager = manager;
  }

  @Override
  public int getScanPromptTimeoutSeconds(final long deviceId) {
    // The manager returns the config value as text, so it is parsed here on every call.
    String value = manager.getDeviceConfig(deviceId, ToshibaConfig.TIMEOUT_SCAN_PROMPT_SECS);
    try {
      // For example "60" gives 60 seconds, while "sixty", " 60" or a null value make parseInt
      // throw NumberFormatException.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      // The base default is looked up only after parsing fails.
      int defaultPromptTimeoutSeconds = super.getScanPromptTimeoutSeconds(deviceId);
      logger.error("Wrong config value for {}: {}, using default: {}",
          ToshibaConfig.TIMEOUT_SCAN_PROMPT_SECS, value, defaultPromptTimeoutSeconds
      );
      return defaultPromptTimeoutSeconds;
    }
  }
}

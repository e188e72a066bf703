/*
 * Serves the scan list screen for this device model on top of the shared scan list controller,
 * overriding only whether the scan prompt checkbox starts ticked. That starting state comes from a
 * per-device config value read through the device manager.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanListController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanListController extends ScanListController {

  private final ToshibaDeviceManager manager;

  @Autowired
  public ToshibaScanListController(
      final ToshibaDeviceManager manager, final ExtDeviceAPI extDeviceAPI,
      @Toshiba final DeviceResources resources, @Toshiba final DeviceStyle style,
      final MessageSource messageSource, final UserSession userSession,
      final EventBus eventBus, ScanSettings scanSettings,
      final ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings,
          resourceConfig
    );
    this.manager = manager;
  }

  @Override
  protected boolean isPromptForScanEnabledByDefault(final long deviceId) {
    // SCAN_PROMPT_CHECKBOX_CHECKED sets the starting tick for each device id, and true is passed
    // as the default for this lookup. The action controller always shows the checkbox that this
    // setting pre-ticks.
    return manager.getDeviceConfigBooleanWithDefault(deviceId,
        ToshibaConfig.SCAN_PROMPT_CHECKBOX_CHECKED, true
    );
  }
}

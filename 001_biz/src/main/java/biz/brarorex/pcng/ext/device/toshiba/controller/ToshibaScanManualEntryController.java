/*
 * Serves the manual recipient entry screen for this device model by reusing the shared manual
 * entry controller as is. It adds no fields or overrides. The constructor forwards the
 * qualifier-marked resources and style, the scan settings, the resource config and the config
 * manager to the base class in the same order it receives them.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanManualEntryController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanManualEntryController extends ScanManualEntryController {

  @Autowired
  public ToshibaScanManualEntryController(
      final ExtDeviceAPI extDeviceAPI, @Toshiba final DeviceResources resources,
      @Toshiba final DeviceStyle style, final MessageSource messageSource,
      final UserSession userSession, final EventBus eventBus, ScanSettings scanSettings,
      final ResourceConfig resourceConfig,
      final ConfigManager configManager) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus,
          scanSettings, resourceConfig, configManager
    );
  }
}

/*
 * Serves the scan phonebook screen for this device model through the shared phonebook controller
 * and adds no fields or overrides. Its constructor injects the qualifier-marked resources and
 * style, along with the user manager, config manager and other shared services, and passes them on
 * to the base class.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanPhonebookController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanPhonebookController extends ScanPhonebookController {

  @Autowired
  public ToshibaScanPhonebookController(
      final ExtDeviceAPI extDeviceAPI, @Toshiba final DeviceResources resources,
      @Toshiba final DeviceStyle style, final MessageSource messageSource,
      final UserSession userSession, final EventBus eventBus, ScanSettings scanSettings,
      final UserManager userManager,
      final ConfigManager configManager, final ResourceConfig resourceConfig) {
    // Here the user manager and config manager come before resource config, whereas several of the
    // other scan controllers take resource config earlier.
    super(extDeviceAPI, resources, style, messageSource, userSession,
          eventBus, scanSettings, userManager, configManager, resourceConfig
    );
  }
}

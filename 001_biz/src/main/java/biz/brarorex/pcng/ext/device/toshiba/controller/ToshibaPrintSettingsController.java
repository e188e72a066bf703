/*
 * Serves the print settings page for this device model on top of the shared print settings
 * controller, changing only whether job cost is shown. The constructor forwards the shared
 * services, with the qualifier-marked resources and style, to the base class and keeps the device
 * manager for config lookups.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.PrintSettingsController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaPrintSettingsController extends PrintSettingsController {

  private final ToshibaDeviceManager manager;

  @Autowired
  public ToshibaPrintSettingsController(
      final ToshibaDeviceManager manager, final ExtDeviceAPI extDeviceApi,
      final ExtDeviceReleaseAPI extDeviceReleaseApi, @Toshiba final DeviceResources resources,
      @Toshiba final DeviceStyle style, final MessageSource messageSource,
      final UserSession userSession, final EventBus eventBus, ResourceConfig resourceConfig) {
    super(extDeviceApi, extDeviceReleaseApi, resources, style,
          messageSource, userSession, eventBus, resourceConfig
    );
    this.manager = manager;
  }

  @Override
  protected boolean isShowCost(final long deviceId) {
    return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.RELEASE_SHOW_COST);
  }
}

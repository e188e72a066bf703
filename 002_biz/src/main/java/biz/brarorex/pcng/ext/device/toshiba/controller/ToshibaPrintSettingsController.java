/*
 * Adapts the shared print settings controller to devices handled by ToshibaDeviceManager. The
 * constructor passes the injected services to the base class unchanged, with resources and style
 * chosen by the @Toshiba qualifier. The only override decides whether cost is shown, read per
 * device from the RELEASE_SHOW_COST setting.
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

  /**
   * Used only for the per-device config lookup in isShowCost.
   */
  private final ToshibaDeviceManager manager;

  @Autowired
  public ToshibaPrintSettingsController(
      ToshibaDeviceManager manager,
      ExtDeviceAPI extDeviceApi,
      ExtDeviceReleaseAPI extDeviceReleaseApi,
      @Toshiba DeviceResources resources,
      @Toshiba DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig) {
    super(
        extDeviceApi,
        extDeviceReleaseApi,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        resourceConfig);
    this.manager = manager;
  }

  /**
   * Same setting as ToshibaPrintReleaseController, so changing it for one device affects its
   * settings and release pages together.
   */
  protected boolean isShowCost(long deviceId) {
    return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.RELEASE_SHOW_COST);
  }
}

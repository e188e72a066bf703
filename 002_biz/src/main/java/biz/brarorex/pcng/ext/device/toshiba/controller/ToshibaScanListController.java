/*
 * Adapts the shared scan list controller to this device family. Its only change is whether the
 * scan prompt checkbox starts ticked, read per device through the manager from
 * SCAN_PROMPT_CHECKBOX_CHECKED. All other behaviour and the injected services go to
 * ScanListController unchanged.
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

  /**
   * Used only for the checkbox default lookup.
   */
  private final ToshibaDeviceManager manager;

  @Autowired
  public ToshibaScanListController(
      ToshibaDeviceManager manager,
      ExtDeviceAPI extDeviceAPI,
      @Toshiba DeviceResources resources,
      @Toshiba DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ScanSettings scanSettings,
      ResourceConfig resourceConfig) {
    super(
        extDeviceAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        scanSettings,
        resourceConfig);
    this.manager = manager;
  }

  /**
   * true is passed as the default value, so the checkbox starts ticked unless the device config
   * supplies false.
   */
  protected boolean isPromptForScanEnabledByDefault(long deviceId) {
    return manager.getDeviceConfigBooleanWithDefault(
        deviceId, ToshibaConfig.SCAN_PROMPT_CHECKBOX_CHECKED, true);
  }
}

/*
 * Binds the shared scan in-progress controller to this device family's resources and style, chosen
 * by the @Toshiba qualifier, and passes every other injected service on unchanged. Nothing is
 * overridden, so page flow and timing are those of ScanInProgressController.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanInProgressController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanInProgressController extends ScanInProgressController {

  @Autowired
  protected ToshibaScanInProgressController(
      ExtDeviceAPI extDeviceAPI,
      @Toshiba DeviceResources resources,
      @Toshiba DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      ScanSettings scanSettings) {
    // resourceConfig comes before scanSettings here, unlike the scan action and settings
    // controllers, so the order must follow this base constructor's signature.
    super(
        extDeviceAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        resourceConfig,
        scanSettings);
  }
}

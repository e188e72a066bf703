/*
 * Serves the scan in progress screen for this device model by reusing the shared scan in progress
 * controller unchanged. The class adds no fields or overrides. Its constructor injects the
 * qualifier-marked resources and style, the scan settings and the other shared services, and
 * passes them into the base class, so this model gets its own resource set while keeping the
 * common behaviour.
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
      final ExtDeviceAPI extDeviceAPI, @Toshiba final DeviceResources resources,
      @Toshiba final DeviceStyle style, final MessageSource messageSource,
      final UserSession userSession, final EventBus eventBus, final ResourceConfig resourceConfig,
      final ScanSettings scanSettings) {
    super(extDeviceAPI, resources, style, messageSource, userSession,
          eventBus, resourceConfig, scanSettings
    );
  }
}

/*
 * Configures the shared scan action controller for this device model. It adds no state; the
 * constructor only passes the shared services, scan settings and qualifier-marked resources and
 * style to the base class. Two hook methods switch features on for every device of this model.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanActionController;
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
public class ToshibaScanActionController extends ScanActionController {

  private final static Logger logger = LoggerFactory.getLogger(ToshibaScanActionController.class);

  @Autowired
  public ToshibaScanActionController(final ExtDeviceAPI extDeviceAPI,
      @Toshiba final DeviceResources resources, @Toshiba final DeviceStyle style,
      final MessageSource messageSource, final UserSession userSession,
      final EventBus eventBus, ScanSettings scanSettings, final ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings,
          resourceConfig
    );
  }

  @Override
  protected boolean isShowScanPromptCheckbox() {
    return true;
  }

  @Override
  protected boolean isSupportsMultipleRecipientManualEntry() {
    return true;
  }
}

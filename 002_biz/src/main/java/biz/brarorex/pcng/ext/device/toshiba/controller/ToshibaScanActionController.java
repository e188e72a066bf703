/*
 * Adapts the shared scan action controller to this device family, passing every injected service
 * to the base class. It turns on two features through fixed overrides: the scan prompt checkbox
 * and manual entry of more than one recipient. Neither override reads the device id or config, so
 * every device gets both.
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

  private static final Logger logger = LoggerFactory.getLogger(ToshibaScanActionController.class);

  @Autowired
  public ToshibaScanActionController(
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
  }

  /**
   * Fixed true with no config lookup; ToshibaScanSettingsController returns the same, so the
   * checkbox appears on both pages.
   */
  protected boolean isShowScanPromptCheckbox() {
    return true;
  }

  /**
   * Fixed true, so manual entry accepts more than one recipient on every device.
   */
  protected boolean isSupportsMultipleRecipientManualEntry() {
    return true;
  }
}

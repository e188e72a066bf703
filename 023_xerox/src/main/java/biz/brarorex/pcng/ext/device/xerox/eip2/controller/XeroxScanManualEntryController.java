/*
 * Serves the manual-entry scan page for Xerox devices by reusing the generic manual-entry scan
 * controller, changing only the view template it names. Spring builds it with the Xerox-qualified
 * resources and style, and the constructor passes every dependency straight to the base class.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;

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

@XeroxController
public class XeroxScanManualEntryController extends ScanManualEntryController {

  /**
   * View path of the Xerox variant of the manual-entry scan page, returned by getPageTemplate.
   */
  private static final String SCAN_MANUAL_ENTRY_PAGE_TEMPLATE = "xerox/scan/scan-manual-entry";

  @Autowired
  public XeroxScanManualEntryController(ExtDeviceAPI extDeviceAPI,
                                        @Xerox DeviceResources resources,
                                        @Xerox DeviceStyle style,
                                        MessageSource messageSource,
                                        UserSession userSession,
                                        EventBus eventBus,
                                        ScanSettings scanSettings,
                                        ResourceConfig resourceConfig,
                                        ConfigManager configManager) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig, configManager);
  }

  /**
   * This is the only behavior the class adds to its base.
   */
  protected String getPageTemplate() {
    return SCAN_MANUAL_ENTRY_PAGE_TEMPLATE;
  }
}

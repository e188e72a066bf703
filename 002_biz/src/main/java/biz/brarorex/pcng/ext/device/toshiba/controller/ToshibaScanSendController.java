/*
 * Adapts the shared scan send controller to this device family and fixes the page it renders. The
 * constructor passes the injected services to the base class unchanged, with resources and style
 * chosen by the @Toshiba qualifier.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanSendController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@ToshibaController
public class ToshibaScanSendController extends ScanSendController {

  @Autowired
  protected ToshibaScanSendController(
      ExtDeviceAPI extDeviceAPI,
      @Toshiba DeviceResources resources,
      @Toshiba DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
  }

  /**
   * All three arguments are ignored, so the SCAN_SEND page is returned whether or not the page has
   * already timed out or a new document is being scanned.
   */
  protected String getPageTemplate(
      RedirectAttributes redirectAttributes, boolean alreadyTimedOut, boolean scanNewDocument) {
    return DeviceTemplatePage.SCAN_SEND.page;
  }
}

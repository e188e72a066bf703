/*
 * Plugs the shared scan-and-send screen into the Toshiba web UI: the constructor passes every
 * dependency, with resources and style picked by the @Toshiba qualifier, straight to the
 * superclass, and the single override fixes which page is rendered.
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
			final ExtDeviceAPI extDeviceAPI,
			@Toshiba final DeviceResources resources,
			@Toshiba final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus, 
			final ResourceConfig resourceConfig
			) {
		super(
				extDeviceAPI,
				resources,
				style,
				messageSource,
				userSession,
				eventBus,
				resourceConfig
				);
	}
	
	@Override
	protected String getPageTemplate(RedirectAttributes redirectAttributes, boolean alreadyTimedOut, boolean scanNewDocument) {
		// The same scan-send page is returned on every call, so the redirect attributes, the
		// timeout flag and the new-document flag have no effect on the view chosen here.
		return DeviceTemplatePage.SCAN_SEND.page;
	}
}

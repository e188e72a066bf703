/*
 * Xerox version of the scan send controller that adds no behaviour of its own. It only passes the
 * Xerox-qualified resources and style, together with the shared services, to the base constructor.
 * That way Spring builds this bean with the Xerox look and texts.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanSendController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Xerox variant of the base scan send controller, wired with the Xerox
 * resources and style.
 */
@XeroxController
public class XeroxScanSendController extends ScanSendController {

	@Autowired
	public XeroxScanSendController(final ExtDeviceAPI extDeviceAPI, @Xerox final DeviceResources resources,
			@Xerox final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
			final EventBus eventBus, final ResourceConfig resourceConfig) {

		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
	}

}

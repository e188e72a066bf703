/*
 * Xerox version of the scan table option controller. It overrides no behaviour; all logic stays in
 * the base class. Its only job is to pass the Xerox-qualified resources and style, plus the shared
 * scan settings and services, to the base constructor.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanTableOptionController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Overrides base scan table controller
 */
@XeroxController
public class XeroxScanTableOptionController extends ScanTableOptionController {

	/**
	 * Note that scanSettings comes before resourceConfig here, matching the base constructor's
	 * parameter order.
	 */
	@Autowired
	public XeroxScanTableOptionController(final ExtDeviceAPI extDeviceAPI, @Xerox final DeviceResources resources,
			@Xerox final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
			final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {

		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
	}

}

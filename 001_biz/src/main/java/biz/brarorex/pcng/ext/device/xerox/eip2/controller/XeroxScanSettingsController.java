/*
 * Xerox version of the scan settings controller. It forwards its dependencies, including the
 * Xerox-qualified resources and style, to the base class unchanged. It then overrides one hook so
 * the scan prompt checkbox is offered on every device, with no check of device configuration or
 * session state.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanSettingsController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Overrides base scan settings controller to always show the scan prompt
 * checkbox.
 */
@XeroxController
public class XeroxScanSettingsController extends ScanSettingsController {

	/**
	 * Constructor injection only, with arguments in the order the base constructor expects them.
	 */
	@Autowired
	public XeroxScanSettingsController(final ExtDeviceAPI extDeviceAPI, @Xerox final DeviceResources resources,
			@Xerox final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
			final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {

		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
	}

	/**
	 * A constant true, so the checkbox appears no matter how the device is set up.
	 */
	@Override
	protected boolean isShowScanPromptCheckbox() {
		return true;
	}

}

/*
 * Registers the shared scan table option controller for Toshiba devices without changing its
 * behaviour. Its constructor supplies the @Toshiba-qualified resources and style, along with the
 * other services, to the superclass.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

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

@ToshibaController
public class ToshibaScanTableOptionController extends ScanTableOptionController {

	/**
	 * Dependencies are forwarded unchanged and in the superclass's order. This includes the same
	 * ScanSettings type that the settings controller receives.
	 */
	@Autowired
	public ToshibaScanTableOptionController(
			final ExtDeviceAPI extDeviceAPI,
			@Toshiba final DeviceResources resources,
			@Toshiba final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus,
			final ScanSettings scanSettings,
			final ResourceConfig resourceConfig) {
		super(
				extDeviceAPI,
				resources,
				style,
				messageSource,
				userSession,
				eventBus,
				scanSettings,
				resourceConfig
				);
	}
}

/*
 * Adapts the shared scan settings screen for Toshiba devices by passing the @Toshiba resources and
 * style, plus the common scan settings, to the superclass. The only behaviour it changes is that
 * the scan prompt checkbox is shown.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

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

@ToshibaController
public class ToshibaScanSettingsController extends ScanSettingsController {

	@Autowired
	public ToshibaScanSettingsController(final ExtDeviceAPI extDeviceAPI, @Toshiba final DeviceResources resources,
			@Toshiba final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
			final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
	}

	@Override
	protected boolean isShowScanPromptCheckbox() {
		// A constant true, so the settings page on these devices always offers the scan prompt
		// option.
		return true;
	}
}

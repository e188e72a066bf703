/*
 * Binds the generic account details screen to this device's controller set. The constructor
 * supplies @Toshiba-qualified resources and style plus the shared services, and all request
 * handling and model building are inherited from AccountDetailsController unchanged.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.AccountDetailsController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Local MFD account details controller
 */
@ToshibaController
public class ToshibaAccountDetailsController extends AccountDetailsController {

    @SuppressWarnings("JavaDoc")
    @Autowired
    public ToshibaAccountDetailsController(
        final ExtDeviceAPI extDeviceAPI,
        @Toshiba final DeviceResources resources,
        @Toshiba final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }
}

/*
 * Adapts the shared account selection screen so that automatic choice of the default shared
 * account depends on a per-device setting. Everything else is inherited from
 * AccountSelectionController, and this class only answers autoSelectDefaultSharedAccount for a
 * device id by reading configuration through the injected ToshibaDeviceManager.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.AccountSelectionController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Controller for the account selection screen
 */
@ToshibaController
public class ToshibaAccountSelectionController extends AccountSelectionController {

    private final ToshibaDeviceManager manager;

    @SuppressWarnings("JavaDoc")
    @Autowired
    public ToshibaAccountSelectionController(
        ToshibaDeviceManager manager,
        final ExtDeviceAPI extDeviceAPI,
        @Toshiba final DeviceResources resources,
        @Toshiba final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.manager = manager;
    }

    /**
     * Returns the device's BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT flag, passing false as the
     * default. The answer is therefore false unless that setting is turned on for this device.
     */
    protected boolean autoSelectDefaultSharedAccount(final long deviceId) {
        return manager
            .getDeviceConfigBooleanWithDefault(deviceId, ToshibaConfig.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,
                false);
    }
}

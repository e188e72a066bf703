/*
 * Xerox print-settings page built on the shared PrintSettingsController. It only swaps in the
 * Xerox template and takes the cost display from the same device config key the Xerox release
 * screen uses, so cost is shown or hidden consistently on both pages.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.PrintSettingsController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@XeroxController
public class XeroxPrintSettingsController extends PrintSettingsController {

    private static final String PRINT_SETTINGS_PAGE_TEMPLATE = "xerox/print-settings";

    @Autowired
    public XeroxPrintSettingsController(ExtDeviceAPI extDeviceApi,
                                        ExtDeviceReleaseAPI extDeviceReleaseApi,
                                        @Xerox DeviceResources resources,
                                        @Xerox DeviceStyle style,
                                        MessageSource messageSource,
                                        UserSession userSession,
                                        EventBus eventBus,
                                        ResourceConfig resourceConfig) {

        super(extDeviceApi, extDeviceReleaseApi, resources, style, messageSource, userSession, eventBus,
                resourceConfig);
    }

    @Override
    protected boolean isShowCost(long deviceId) {
        // Reads ext-device.xerox.release-show-cost, the same key as
        // XeroxPrintReleaseController.isShowCost.
        return getDeviceConfigBoolean(deviceId, "ext-device.xerox.release-show-cost");
    }

    @Override
    protected String getPageTemplate() {
        // Supplies the Xerox print-settings template in place of the parent's page.
        return PRINT_SETTINGS_PAGE_TEMPLATE;
    }
}

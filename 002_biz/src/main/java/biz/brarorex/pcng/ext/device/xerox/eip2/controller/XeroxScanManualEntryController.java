/*
 * Xerox manual account entry page for scanning. It inherits all of its request handling and only
 * points rendering at a Xerox-specific template, and every constructor dependency is passed
 * unchanged to the base controller.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanManualEntryController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Xerox implementation of manual account entry controller.
 */
@XeroxController
public class XeroxScanManualEntryController extends ScanManualEntryController {

    /**
     * This is a view name resolved under the template folder. If the path changes here, the
     * template file must move with it.
     */
    private static final String SCAN_MANUAL_ENTRY_PAGE_TEMPLATE = "xerox/scan/scan-manual-entry";

    @Autowired
    public XeroxScanManualEntryController(ExtDeviceAPI extDeviceAPI,
                                          @Xerox DeviceResources resources,
                                          @Xerox DeviceStyle style,
                                          MessageSource messageSource,
                                          UserSession userSession,
                                          EventBus eventBus,
                                          ScanSettings scanSettings,
                                          ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * Always returns the same Xerox template, whatever the device or session state.
     */
    protected String getPageTemplate() {
        return SCAN_MANUAL_ENTRY_PAGE_TEMPLATE;
    }
}

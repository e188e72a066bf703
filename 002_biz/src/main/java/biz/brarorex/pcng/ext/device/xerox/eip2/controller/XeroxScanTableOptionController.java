/*
 * Gives the shared scan table option controller a Xerox variant by handing all of its
 * collaborators straight to the parent class, with no behaviour added here. The only difference
 * from the parent is which device resources and style are passed in.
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

@XeroxController
public class XeroxScanTableOptionController extends ScanTableOptionController {

    @Autowired
    public XeroxScanTableOptionController(
            ExtDeviceAPI extDeviceAPI,
            @Xerox DeviceResources resources,
            @Xerox DeviceStyle style,
            MessageSource messageSource,
            UserSession userSession,
            EventBus eventBus,
            ScanSettings scanSettings,
            ResourceConfig resourceConfig) {

        // The arguments go to the parent unchanged, in the order they arrive.
        super(
                extDeviceAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                scanSettings,
                resourceConfig);
    }
}

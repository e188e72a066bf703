/*
 * Serves the scan list page for a device. The one GET handler asks the device API for the scan
 * actions open to the session's user and shared account. It puts them on the model along with the
 * starting state of the ask-after-each-page checkbox, then names the list template. Subclasses
 * change that starting state by overriding the hook, which runs once per page load with the device
 * id.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The list of the user's integrated scan actions.
 */
public abstract class ScanListController extends ScanController {

    protected ScanListController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @GetMapping("/{deviceId}/scan-list")
    public String showScanList(@PathVariable("deviceId") @DeviceId final long deviceId, final Model model) {
        // The username and shared account id are read from the session when the request arrives,
        // so the list follows whatever account the session holds at that moment.
        model.addAttribute("scanActions", extDeviceAPI.getIntegratedScanActions(deviceId, userSession.getUsername(),
                userSession.getSharedAccountId()));
        model.addAttribute("promptForScanChecked", isPromptForScanEnabledByDefault(deviceId));
        return DeviceTemplatePage.SCAN_LIST.page;
    }

    /**
     * Whether the "ask after each page" checkbox starts checked.
     */
    protected boolean isPromptForScanEnabledByDefault(final long deviceId) {
        // Unchecked unless a subclass overrides this for its device.
        return false;
    }
}

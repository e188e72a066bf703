/*
 * Serves a searchable phonebook from which the user picks scan recipients. The GET handler echoes
 * the search text back to the model. It then asks the device API for the user's phonebook entries
 * that match that text, scoped to the scan action id held in the scan settings. The user and
 * config managers are stored for subclasses; nothing here reads them.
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
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.UserManager;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Lets the user pick the recipients of a scan (e.g. a fax) from the phonebook.
 */
public abstract class ScanPhonebookController extends ScanController {

    /**
     * Held for subclasses only; not read by this class.
     */
    protected final UserManager userManager;
    protected final ConfigManager configManager;

    protected ScanPhonebookController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final UserManager userManager,
            final ConfigManager configManager, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.userManager = userManager;
        this.configManager = configManager;
    }

    @GetMapping("/{deviceId}/scan-phonebook")
    public String showPhonebook(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "search", defaultValue = "") final String search, final Model model) {
        // An absent search parameter becomes the empty string, which is echoed back so the search
        // box keeps its text and is passed to the lookup unchanged.
        model.addAttribute("search", search);
        // The lookup is keyed by the session's username and the current scan action id; the device
        // id from the path plays no part in it.
        model.addAttribute("contacts", extDeviceAPI.getFaxPhonebook(userSession.getUsername(),
                scanSettings.getScanActionId(), search));
        return DeviceTemplatePage.SCAN_PHONEBOOK.page;
    }
}

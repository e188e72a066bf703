/*
 * Serves the page where the user types in the recipients of a scan. The GET handler puts the
 * inherited scan settings on the model and returns the template chosen by an overridable hook, so
 * a subclass can swap the page and keep the route. The second constructor takes an optional config
 * manager. The shorter constructor passes null for it, so any subclass that reads the field must
 * check it first.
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

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Lets the user type in the recipients of a scan.
 */
public abstract class ScanManualEntryController extends ScanController {

    /**
     * Null whenever the eight-argument constructor was used; nothing in this class reads it, it is
     * held only for subclasses.
     */
    @Nullable
    protected final ConfigManager configManager;

    protected ScanManualEntryController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        this(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig, null);
    }

    protected ScanManualEntryController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig,
            @Nullable final ConfigManager configManager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.configManager = configManager;
    }

    @GetMapping("/{deviceId}/scan-manual-entry")
    public String showManualEntry(@PathVariable("deviceId") @DeviceId final long deviceId, final Model model) {
        // The settings object goes on the model unchanged, so the template shows the values it
        // holds right now.
        model.addAttribute("scanSettings", scanSettings);
        return getPageTemplate();
    }

    /**
     * Override to render a different template on the same route.
     */
    protected String getPageTemplate() {
        return DeviceTemplatePage.SCAN_MANUAL_ENTRY.page;
    }
}

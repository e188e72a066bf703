/*
 * Shows the settings of one held print job. A GET with a job-id parameter loads that job from
 * ExtDeviceReleaseAPI under the session's username and puts it in the model with a flag for
 * showing its cost. Subclasses can override the cost flag and the template.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.model.PrintReleaseEnabled;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Shows the settings of one held print job.
 */
public abstract class PrintSettingsController extends DeviceController {

    /**
     * Used by showPrintSettings to look up the held job.
     */
    protected final ExtDeviceReleaseAPI extDeviceReleaseAPI;

    protected PrintSettingsController(final ExtDeviceAPI extDeviceAPI, final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final DeviceResources resources, final DeviceStyle style, final MessageSource messageSource,
            final UserSession userSession, final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
    }

    /**
     * Spring maps this route only when job-id is present.
     */
    @GetMapping(path = "/{deviceId}/print-settings", params = "job-id")
    public String showPrintSettings(@DeviceId @PrintReleaseEnabled @PathVariable("deviceId") final long deviceId,
            @RequestParam("job-id") final String jobId, final Model model) {
        // The job is looked up under the username stored in userSession, not a user named in the
        // request.
        model.addAttribute("job", extDeviceReleaseAPI.getHeldPrintJob(deviceId, userSession.getUsername(), jobId));
        model.addAttribute("showCost", isShowCost(deviceId));
        return getPageTemplate();
    }

    protected boolean isShowCost(final long deviceId) {
        // With the default false, the page hides the job's cost.
        return false;
    }

    protected String getPageTemplate() {
        // Subclasses can return their own template name here.
        return DeviceTemplatePage.PRINT_SETTINGS.page;
    }
}

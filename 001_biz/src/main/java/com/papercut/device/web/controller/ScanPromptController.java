/*
 * Serves the page asked between scanned pages, where the user chooses to scan more or finish the
 * job. The GET handler delegates to populateModel, which adds three things: whether page counts
 * are shown, the pages completed taken from the request, and a timeout in seconds. The timeout
 * comes from the device's config and falls back to 30. Each piece is an overridable hook, so a
 * subclass can change page-count support or the config lookup without touching the route.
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

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Asks the user, after a page, whether to scan more pages or finish the job.
 */
public abstract class ScanPromptController extends ScanController {

    protected ScanPromptController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig, final ScanSettings scanSettings) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * Device config key whose value, in seconds, replaces the default timeout.
     */
    private static final String SCAN_PROMPT_TIMEOUT_CONFIG = "timeout.scan-prompt-send.secs";
    private static final int DEFAULT_SCAN_PROMPT_TIMEOUT_SECS = 30;

    @GetMapping("/{deviceId}/scan-prompt")
    public String showScanPrompt(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "scans-completed", defaultValue = "0") final int pagesCompleted, final Model model) {
        // A missing scans-completed parameter counts as zero pages.
        populateModel(deviceId, pagesCompleted, model);
        return DeviceTemplatePage.SCAN_PROMPT.page;
    }

    /**
     * Fills the prompt page model: the pages scanned so far and the page's timeout.
     */
    protected void populateModel(final long deviceId, final int pagesCompleted, final Model model) {
        model.addAttribute("pageCountSupported", isPageCountSupported(deviceId));
        model.addAttribute("pagesCompleted", pagesCompleted);
        model.addAttribute("timeoutSeconds", getScanPromptTimeoutSeconds(deviceId));
    }

    /**
     * Seconds after which the prompt page finishes the job by itself.
     */
    public int getScanPromptTimeoutSeconds(final long deviceId) {
        // Example: a config value of "45" gives 45, while an absent, empty or non-numeric value
        // such as "abc" gives 30.
        return configSeconds(deviceId, SCAN_PROMPT_TIMEOUT_CONFIG, DEFAULT_SCAN_PROMPT_TIMEOUT_SECS);
    }

    /**
     * Whether the device reports how many pages were scanned.
     */
    protected boolean isPageCountSupported(final long deviceId) {
        return true;
    }

    protected int pagesCompleted() {
        // Takes the count from the session's scan job instead of the request; with no job in the
        // session the result is 0.
        return userSession.getScanJob().map(job -> job.getPagesCompleted()).orElse(0);
    }

    protected int configSeconds(final long deviceId, final String configName, final int defaultSeconds) {
        // NumberUtils.toInt returns the default for null or unparseable text, so a bad config
        // value falls back instead of throwing.
        return NumberUtils.toInt(extDeviceAPI.getDeviceConfig(deviceId, configName), defaultSeconds);
    }
}

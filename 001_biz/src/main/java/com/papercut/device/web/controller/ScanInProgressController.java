/*
 * Shows the page the device displays while it scans. It puts the scanned page count from the
 * session's scan job into the model. If the session holds no scan job, it redirects to
 * scan-complete with reason ERROR instead of showing the page.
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
import com.papercut.server.lang.scan.CompleteReason;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The page shown while the device scans.
 */
public abstract class ScanInProgressController extends ScanController {

    protected ScanInProgressController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig, final ScanSettings scanSettings) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @GetMapping("/{deviceId}/scan-in-progress")
    public String showScanInProgress(@PathVariable("deviceId") @DeviceId final long deviceId, final Model model,
            final RedirectAttributes redirectAttributes) {
        // The count is added before the job check, and it is 0 when there is no job.
        model.addAttribute("pagesCompleted", pagesCompleted());
        return getPageTemplate(redirectAttributes);
    }

    /**
     * The page to show: the in-progress page while a scan job runs, otherwise the complete page.
     */
    protected String getPageTemplate(final RedirectAttributes redirectAttributes) {
        // startScan in ScanLifecycleController stores the job, and showScanComplete clears it, so
        // an empty value means no job is running in this session.
        if (userSession.getScanJob().isEmpty()) {
            // addAttribute, unlike a flash attribute, becomes a query parameter, giving
            // scan-complete?reason= with the name of CompleteReason.ERROR.
            redirectAttributes.addAttribute("reason", CompleteReason.ERROR.getName());
            return "redirect:scan-complete";
        }
        return DeviceTemplatePage.SCAN_IN_PROGRESS.page;
    }

    /**
     * Whether the device reports how many pages were scanned.
     */
    protected boolean isPageCountSupported(final long deviceId) {
        return true;
    }

    protected int pagesCompleted() {
        // Returns 0 when the session has no scan job.
        return userSession.getScanJob().map(job -> job.getPagesCompleted()).orElse(0);
    }

    protected int configSeconds(final long deviceId, final String configName, final int defaultSeconds) {
        // NumberUtils.toInt falls back to defaultSeconds when the config is null or not an
        // integer.
        return NumberUtils.toInt(extDeviceAPI.getDeviceConfig(deviceId, configName), defaultSeconds);
    }
}

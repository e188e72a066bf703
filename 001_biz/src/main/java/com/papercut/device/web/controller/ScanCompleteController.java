/*
 * Shows the page at the end of a scan job. The reason, which defaults to "SUCCESS", and the
 * scan-new-document flag come in as query parameters from the redirects in ScanLifecycleController
 * and ScanInProgressController. The page count is read from the session's scan job, and then the
 * job is cleared from the session. Subclasses can override the reason shown, the timeout and the
 * page-count flag.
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
 * The page shown when a scan job has ended.
 */
public abstract class ScanCompleteController extends ScanController {

    protected ScanCompleteController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig, final ScanSettings scanSettings) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * This is the default for getScanCompleteTimeoutSeconds.
     */
    private static final int DEFAULT_SCAN_COMPLETE_TIMEOUT_SECS = 10;

    @GetMapping("/{deviceId}/scan-complete")
    public String showScanComplete(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "reason", defaultValue = "SUCCESS") final String reason,
            @RequestParam(value = "scan-new-document", defaultValue = "false") final boolean scanNewDocument,
            final Model model) {
        // Subclasses can map the raw reason parameter to their own value through
        // getCompleteReason.
        model.addAttribute("reason", getCompleteReason(reason));
        model.addAttribute("scanNewDocument", scanNewDocument);
        model.addAttribute("pageCountSupported", isPageCountSupported(deviceId));
        // This must run before the scan job is cleared two lines below; otherwise the count would
        // always be 0.
        model.addAttribute("pagesCompleted", pagesCompleted());
        model.addAttribute("timeoutSeconds", getScanCompleteTimeoutSeconds(deviceId));
        // With no job in the session, a later visit to scan-in-progress redirects back here with
        // reason ERROR.
        userSession.setScanJob(null);
        return DeviceTemplatePage.SCAN_COMPLETE.page;
    }

    /**
     * The reason shown for the end of the job.
     */
    protected String getCompleteReason(final String originalReason) {
        return originalReason;
    }

    /**
     * Seconds after which the complete page goes back by itself.
     */
    public int getScanCompleteTimeoutSeconds(final long deviceId) {
        // The base class ignores deviceId and always returns 10.
        return DEFAULT_SCAN_COMPLETE_TIMEOUT_SECS;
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
        // integer. For example, "30" gives 30, while "abc" gives defaultSeconds.
        return NumberUtils.toInt(extDeviceAPI.getDeviceConfig(deviceId, configName), defaultSeconds);
    }
}

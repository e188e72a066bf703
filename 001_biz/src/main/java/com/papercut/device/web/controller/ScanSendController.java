/*
 * Serves the page shown while a scanned document is being sent. The GET handler passes its two
 * flags to getPageTemplate. If the page has already timed out, that method redirects to the
 * complete page and carries the scan-new-document flag along as a query parameter; otherwise it
 * renders the send template. Subclasses can override the choice.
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The page shown while the scanned document is being sent.
 */
public abstract class ScanSendController extends DeviceController {

    protected ScanSendController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @GetMapping("/{deviceId}/scan-send")
    public String showScanSend(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "alreadyTimedOut", defaultValue = "false") final boolean alreadyTimedOut,
            @RequestParam(value = "scan-new-document", defaultValue = "false") final boolean scanNewDocument,
            final RedirectAttributes redirectAttributes) {
        // Both flags default to false, so a bare request renders the send page.
        return getPageTemplate(redirectAttributes, alreadyTimedOut, scanNewDocument);
    }

    /**
     * The page to show: after a timeout the user goes straight to the complete page.
     */
    protected String getPageTemplate(final RedirectAttributes redirectAttributes, final boolean alreadyTimedOut,
            final boolean scanNewDocument) {
        if (alreadyTimedOut) {
            // Redirect attributes become query parameters of the redirect, so the complete page
            // receives the same scan-new-document value this request had.
            redirectAttributes.addAttribute("scan-new-document", scanNewDocument);
            // Relative redirect, resolved against the current path, e.g. from
            // /{deviceId}/scan-send to /{deviceId}/scan-complete.
            return "redirect:scan-complete";
        }
        return DeviceTemplatePage.SCAN_SEND.page;
    }
}

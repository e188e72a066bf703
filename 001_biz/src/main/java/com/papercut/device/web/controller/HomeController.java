/*
 * Builds the home page shown after login, or redirects past it. The page is shown only when the
 * device's "system.home-screen.mandatory" setting is on or the user has integrated scan actions;
 * otherwise the user goes to print release or "unlock". The model holds the auto-released job
 * count, the scanning and release flags, an optional release response, held jobs when release is
 * enabled, and any printer error. Hooks for the count, the error, the redirect and the template
 * default to 0, null, the release check and the common page.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.JobReleaseResponse;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * The home page after login, with the device functions (print release, scanning, device access).
 */
public abstract class HomeController extends DeviceController {

    /**
     * Source of the held-jobs summary shown when print release is enabled.
     */
    protected final ExtDeviceReleaseAPI extDeviceReleaseAPI;

    protected HomeController(final ExtDeviceAPI extDeviceAPI, final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final DeviceResources resources, final DeviceStyle style, final MessageSource messageSource,
            final UserSession userSession, final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
    }

    @GetMapping("/{deviceId}/home")
    public String showHomeScreen(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            final Model model) {
        // On only for "Y" or "true", in any case; unset, blank or "DEFAULT" counts as off.
        boolean forceHomeScreen = getDeviceConfigBoolean(deviceId, "system.home-screen.mandatory");
        boolean scanningEnabled = extDeviceAPI.hasIntegratedScanActions(deviceId, userSession.getUsername(), true);
        // Scanning or the mandatory setting is enough to keep the page; print release alone does
        // not keep it.
        if (!forceHomeScreen && !scanningEnabled) {
            return "redirect:" + getHomeDisabledRedirect(deviceId);
        }
        boolean releaseEnabled = extDeviceAPI.isPrintReleaseEnabled(deviceId);
        // A plain GET has no release result, so null is passed; callers that have just released
        // jobs can pass a JobReleaseResponse instead.
        calculateModel(deviceId, model, locale, getAutoReleaseJobCount(deviceId), scanningEnabled, releaseEnabled,
                null);
        return getPageTemplate();
    }

    /**
     * Fills the home page model.
     */
    protected void calculateModel(final long deviceId, final Model model, final Locale locale,
            final int autoReleasedJobs, final boolean scanningEnabled, final boolean releaseEnabled,
            @Nullable final JobReleaseResponse releaseResponse) {
        model.addAttribute("autoReleasedJobs", autoReleasedJobs);
        model.addAttribute("scanningEnabled", scanningEnabled);
        model.addAttribute("releaseEnabled", releaseEnabled);
        model.addAttribute("releaseResponse", releaseResponse);
        // "heldJobs" is missing from the model when release is off, so the template must cope
        // without it.
        if (releaseEnabled) {
            model.addAttribute("heldJobs",
                    extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, userSession.getUsername()));
        }
        model.addAttribute("printerErrorMessage", getPrinterErrorMessage(deviceId, locale));
    }

    /**
     * The page shown instead of the home page when the home page is not used: print release when
     * it is enabled, otherwise the device's own screens.
     */
    protected String getHomeDisabledRedirect(final long deviceId) {
        // Used only when the home page is skipped: a device with release enabled goes to
        // "print-release", any other device to "unlock".
        return extDeviceAPI.isPrintReleaseEnabled(deviceId) ? "print-release" : "unlock";
    }

    /**
     * How many held jobs were released automatically at login.
     */
    protected int getAutoReleaseJobCount(final long deviceId) {
        // Base version reports no auto-released jobs; device families that release at login
        // override it.
        return 0;
    }

    protected String getPageTemplate() {
        return DeviceTemplatePage.HOME.page;
    }

    /**
     * The device's printer error to show, if any.
     */
    @Nullable
    public String getPrinterErrorMessage(final long deviceId, final Locale locale) {
        // Null means no printer error is shown.
        return null;
    }
}

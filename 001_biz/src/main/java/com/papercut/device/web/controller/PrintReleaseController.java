/*
 * Serves the device screen that lists the session user's held print jobs, along with its release,
 * release-all and cancel actions. The GET handler fills the page model from ExtDeviceReleaseAPI
 * and from protected hooks, which return empty, false or null by default and can be overridden per
 * device by subclasses. Each POST action calls ExtDeviceReleaseAPI and redirects back to the list
 * screen. A release error is passed as a flash attribute, so it is still there after the redirect.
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
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The list of the user's held print jobs, to release or cancel.
 */
public abstract class PrintReleaseController extends DeviceController {

    /**
     * Held-job lookups and actions use this, and subclasses can use it too.
     */
    protected final ExtDeviceReleaseAPI extDeviceReleaseAPI;

    protected PrintReleaseController(final ExtDeviceAPI extDeviceAPI, final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final DeviceResources resources, final DeviceStyle style, final MessageSource messageSource,
            final UserSession userSession, final EventBus eventBus, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
    }

    @GetMapping("/{deviceId}/print-release")
    public String showPrintReleaseScreen(final Locale locale, final Model model,
            @DeviceId @PrintReleaseEnabled @PathVariable("deviceId") final long deviceId,
            @RequestParam(name = "print-settings-updated", defaultValue = "false") final boolean printSettingsUpdated) {
        String username = userSession.getUsername();
        // The summary's job count is used as the page size from offset 0, so the list call asks
        // for every job the summary counted.
        int jobCount = extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, username).getJobCount();
        model.addAttribute("jobs", extDeviceReleaseAPI.getHeldPrintJobs(deviceId, username, 0, jobCount));
        model.addAttribute("showCost", isShowCost(deviceId));
        model.addAttribute("releaseAllEnabled", userSession.isReleaseAllEnabled());
        model.addAttribute("printSettingsUpdated", printSettingsUpdated);
        // The Optional hooks are unwrapped to null, so the template sees a missing value as null.
        model.addAttribute("accountInvoiceComment", getAccountInvoiceComment(deviceId).orElse(null));
        model.addAttribute("accountInvoiced", getAccountInvoiced(deviceId).orElse(null));
        model.addAttribute("showPrinterError", isShowPrinterError(deviceId));
        model.addAttribute("printerErrorMessage", getPrinterErrorMessage(deviceId, locale));
        return getPageTemplate();
    }

    @PostMapping(path = "/{deviceId}/print-release/release", params = "job-id")
    public String release(final Locale locale, @DeviceId @PrintReleaseEnabled @PathVariable("deviceId") final long deviceId,
            @RequestParam("job-id") final String jobId, final RedirectAttributes redirectAttrs) {
        JobReleaseResponse response = extDeviceReleaseAPI.releaseHeldPrintJob(deviceId, userSession.getUsername(), jobId);
        // On SUCCESS nothing is added, so the redirected page shows no error.
        getReleaseErrorMessage(locale, response.status)
                .ifPresent(message -> redirectAttrs.addFlashAttribute("errorMessage", message));
        // The redirect is relative: from /{deviceId}/print-release/release it resolves to
        // /{deviceId}/print-release.
        return "redirect:../print-release";
    }

    @PostMapping("/{deviceId}/print-release/release-all-jobs")
    public String releaseAllJobs(final Locale locale,
            @DeviceId @PrintReleaseEnabled @PathVariable("deviceId") final long deviceId,
            final RedirectAttributes redirectAttrs) {
        JobReleaseResponse response = extDeviceReleaseAPI.releaseAllHeldPrintJobs(deviceId, userSession.getUsername());
        getReleaseErrorMessage(locale, response.status)
                .ifPresent(message -> redirectAttrs.addFlashAttribute("errorMessage", message));
        return "redirect:../print-release";
    }

    @PostMapping(path = "/{deviceId}/print-release/cancel", params = "job-id")
    public String cancel(@DeviceId @PrintReleaseEnabled @PathVariable("deviceId") final long deviceId,
            @RequestParam("job-id") final String jobId) {
        // only a job of the user's held list at this device
        if (extDeviceReleaseAPI.getHeldPrintJobs(deviceId, userSession.getUsername(), 0, -1).stream()
                .anyMatch(job -> job.getJobEventId().equals(jobId))) {
            // cancelHeldPrintJob takes only the job id, so the membership check above is what
            // limits the cancel to this user and device. An id that is not in the list is ignored
            // without any message, and the redirect still happens.
            extDeviceReleaseAPI.cancelHeldPrintJob(jobId);
        }
        return "redirect:../print-release";
    }

    /**
     * The message explaining why a release failed; empty when it succeeded.
     */
    protected Optional<String> getReleaseErrorMessage(final Locale locale, final JobReleaseStatus status) {
        if (status == JobReleaseStatus.SUCCESS) {
            return Optional.empty();
        }
        // The constant name is lower-cased and its underscores become hyphens, so a constant
        // FOO_BAR gives the key device.web.print-release.error.foo-bar. Locale.ROOT keeps the
        // lower-casing the same in every default locale, so the keys always match.
        String key = "device.web.print-release.error." + status.name().toLowerCase(Locale.ROOT).replace('_', '-');
        return Optional.of(getMessage(key, locale));
    }

    /**
     * Subclasses can override this to render their own template with the same model.
     */
    protected String getPageTemplate() {
        return DeviceTemplatePage.PRINT_RELEASE.page;
    }

    /**
     * The comment of the selected account's charges, if the device keeps one.
     */
    protected Optional<String> getAccountInvoiceComment(final long deviceId) {
        // This and the hooks below are the per-device extension points. Their defaults hide the
        // invoice, cost and printer-error parts of the page.
        return Optional.empty();
    }

    /**
     * Whether the selected account's charges are invoiced, if the device knows.
     */
    protected Optional<Boolean> getAccountInvoiced(final long deviceId) {
        return Optional.empty();
    }

    protected boolean isShowCost(final long deviceId) {
        return false;
    }

    public boolean isShowPrinterError(final long deviceId) {
        return false;
    }

    @Nullable
    public String getPrinterErrorMessage(final long deviceId, final Locale locale) {
        // Null is returned when no error message is shown, and it goes into the model unchanged.
        return null;
    }
}

/*
 * Drives an integrated scan job through its life: start, next page, finish, cancel and a running
 * cost. A start validates the settings, registers the job with the server and starts it on the
 * device through the subclass's DeviceScanSession, then stores the job in the UserSession. The
 * later steps read that job from the session, post events on the EventBus for the device-specific
 * code and report completion to the server. Every outcome redirects to scan-complete with a reason
 * query parameter, except a successful start or next page, which go to scan-in-progress.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.DeviceScanSession;
import com.papercut.device.web.scan.IntegratedScanningEnabled;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobCompletedEvent;
import com.papercut.device.web.scan.ScanJobNextPageRequestedEvent;
import com.papercut.device.web.scan.ScanJobStartFailedException;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanJobSettings;

import jakarta.validation.ConstraintViolationException;

import java.util.Collections;

import org.apache.commons.lang.enums.Enum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Starts, continues, finishes and cancels the integrated scan job of the user session. The device
 * family provides the {@link DeviceScanSession} that drives its device.
 *
 * @param <J> the device's scan job type
 * @param <S> the device's scan session type
 */
public abstract class ScanLifecycleController<J extends CommonScanJob<?>, S extends DeviceScanSession<J>>
        extends ScanController {

    private static final Logger logger = LoggerFactory.getLogger(ScanLifecycleController.class);

    protected ScanLifecycleController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @PostMapping("/{deviceId}/scan-start")
    public String startScan(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
            final RedirectAttributes redirectAttributes) {
        try {
            // When validation fails, nothing is sent to the server. The user returns to the action
            // page, for example redirect:scan-action?action-id=12, with the message as a flash
            // error.
            preScanStartValidation();
        } catch (ConstraintViolationException e) {
            redirectAttributes.addFlashAttribute("errorMessage", e.getMessage());
            return "redirect:scan-action?action-id=" + scanSettings.getScanActionId();
        }
        // The server receives a SettingsOf built from settings.copy(), not the session object
        // itself, together with an empty set and the session's shared account.
        IntegratedScanResponse response = extDeviceAPI.integratedScanJobStarted(deviceId, userSession.getUsername(),
                scanSettings.getScanActionId(), Collections.emptySet(), new SettingsOf(scanSettings),
                userSession.getSharedAccountId());
        // When the server refuses, the device is never started and no job goes into the session.
        if (response.getStatus() == IntegratedScanResponse.Status.ERROR) {
            logger.info("Scan job not started on device {}: {}", deviceId, response.getStatusMessage());
            redirectAttributes.addFlashAttribute("errorMessage", response.getStatusMessage());
            return completeRedirect(redirectAttributes, CompleteReason.ERROR);
        }
        String serverJobId = response.getScanJobId();
        try {
            // A failure here comes after the server has opened the job, so the catch below reports
            // it to the server as ended with ERROR. String.valueOf turns a null exception message
            // into "null".
            J job = createDeviceScanSession(serverJobId).start(scanSettings);
            // The job is stored only after the device start succeeds; the in-progress and finish
            // steps depend on it.
            userSession.setScanJob(job);
            return "redirect:scan-in-progress";
        } catch (ConstraintViolationException | ScanJobStartFailedException e) {
            logger.debug("Failed to start scan job {} on device {}", serverJobId, deviceId, e);
            extDeviceAPI.integratedScanJobCompleted(serverJobId,
                    new JobCompleteRequest(CompleteReason.ERROR, String.valueOf(e.getMessage())));
            return completeRedirect(redirectAttributes, CompleteReason.ERROR);
        }
    }

    @PostMapping("/{deviceId}/scan-next-page")
    public String nextPage(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
            final RedirectAttributes redirectAttributes) {
        CommonScanJob<?> job = userSession.getScanJob().orElse(null);
        if (job == null) {
            return completeRedirect(redirectAttributes, CompleteReason.ERROR);
        }
        // Listeners record a failure on the event rather than throwing it, so the code checks
        // getException after posting.
        ScanJobNextPageRequestedEvent<CommonScanJob<?>> event = new ScanJobNextPageRequestedEvent<>(job, false);
        eventBus.post(event);
        if (event.getException().isPresent()) {
            // On a failure, the server job is closed with ERROR, but the job stays in the session
            // until showScanComplete clears it.
            finishServerJob(job, CompleteReason.ERROR, event.getException().get().getMessage());
            return completeRedirect(redirectAttributes, CompleteReason.ERROR);
        }
        return "redirect:scan-in-progress";
    }

    @PostMapping("/{deviceId}/scan-finish")
    public String finishScan(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
            @RequestParam(value = "alreadyTimedOut", defaultValue = "false") final boolean alreadyTimedOut,
            @RequestParam(value = "scan-new-document", defaultValue = "false") final boolean scanNewDocument,
            final RedirectAttributes redirectAttributes) {
        // With no job in the session, no event is posted and the server is not called, but the
        // redirect still reports SUCCESS. With a job, the completed event is posted before the
        // server is told the job ended.
        userSession.getScanJob().ifPresent(job -> {
            eventBus.post(new ScanJobCompletedEvent<>(job, alreadyTimedOut, scanNewDocument));
            finishServerJob(job, CompleteReason.SUCCESS, "");
        });
        // This becomes a query parameter that showScanComplete reads as scan-new-document.
        redirectAttributes.addAttribute("scan-new-document", scanNewDocument);
        return completeRedirect(redirectAttributes, CompleteReason.SUCCESS);
    }

    @PostMapping("/{deviceId}/scan-cancel")
    public String cancelScan(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId,
            final RedirectAttributes redirectAttributes) {
        // With no job, nothing is posted or reported, but the redirect still reports CANCELLED.
        userSession.getScanJob().ifPresent(job -> {
            eventBus.post(new ScanJobCanceledEvent<>(job, true));
            finishServerJob(job, CompleteReason.CANCELLED, "");
        });
        return completeRedirect(redirectAttributes, CompleteReason.CANCELLED);
    }

    /**
     * The cost of the pages scanned so far, formatted, for the scan pages.
     */
    @GetMapping(value = "/{deviceId}/scan-cost", produces = "text/plain")
    @ResponseBody
    public String scanCost(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId) {
        // With no job, the page count is 0. With the base defaults, both cost parts are 0, so the
        // server formats 0.0.
        int pages = userSession.getScanJob().map(CommonScanJob::getPagesCompleted).orElse(0);
        return extDeviceAPI.formatCost(getScanCost(pages) + getAdditionalCostForCurrentJobs());
    }

    /**
     * The server job is found through the id the job holds, which came from the
     * integratedScanJobStarted response.
     */
    private void finishServerJob(final CommonScanJob<?> job, final CompleteReason reason, final String message) {
        extDeviceAPI.integratedScanJobCompleted(job.getServerJobId(), new JobCompleteRequest(reason, message));
    }

    private static String completeRedirect(final RedirectAttributes redirectAttributes, final CompleteReason reason) {
        // This becomes a query parameter, for example scan-complete?reason= followed by the
        // reason's name, which showScanComplete reads.
        redirectAttributes.addAttribute("reason", reason.getName());
        return "redirect:scan-complete";
    }

    /**
     * A new device scan session for the server's scan job.
     */
    protected abstract S createDeviceScanSession(String serverJobId) throws ConstraintViolationException;

    /**
     * Checks the scan settings before the job starts; the default accepts them.
     */
    protected void preScanStartValidation() throws ConstraintViolationException {
    }

    /**
     * The cost of scanning the pages; the default charges nothing on the device side.
     */
    protected double getScanCost(final int pages) {
        // The base class ignores the page count.
        return 0;
    }

    /**
     * The cost of the user's other jobs still running on the device.
     */
    protected double getAdditionalCostForCurrentJobs() {
        return 0;
    }

    /**
     * Whether the device reports the scanned pages for charging before images are retrieved.
     */
    protected boolean isScanTrackingEnabled() {
        return false;
    }

    /**
     * The session's scan settings in the form the server's scan job takes.
     */
    private static final class SettingsOf extends ScanJobSettings<String> {

        /**
         * The object goes to the server, which sets the serialization version.
         */
        private static final long serialVersionUID = 1L;

        private final ScanSettings settings;

        private SettingsOf(final ScanSettings settings) {
            // The result of settings.copy() is kept rather than the session's object.
            this.settings = settings.copy();
        }

        @Override
        protected String get(final Class<? extends Enum> type) {
            // The requested enum class chooses which setting is read. A class not listed here, or
            // an unset setting, gives null.
            Enum value = null;
            if (type == FileTypeEnum.class) {
                value = settings.getFileType();
            } else if (type == DPIEnum.class) {
                value = settings.getDpi();
            } else if (type == ColorModeEnum.class) {
                value = settings.getColorMode();
            } else if (type == OrientationEnum.class) {
                value = settings.getOrientation();
            } else if (type == PaperSizeEnum.class) {
                value = settings.getPaperSize();
            }
            // For example, asking for DPIEnum.class returns the name of settings.getDpi(), or null
            // if no DPI is set.
            return value == null ? null : value.getName();
        }
    }
}

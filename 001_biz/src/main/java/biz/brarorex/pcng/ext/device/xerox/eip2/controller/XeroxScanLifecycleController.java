package biz.brarorex.pcng.ext.device.xerox.eip2.controller;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.ScanJobTicketFactory;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanJob;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanSession;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.ScanJobDownloadedEvent;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.TokenizedScanJobInitialisedEvent;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanLifecycleController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.IntegratedScanningEnabled;
import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobEvent;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@XeroxController
public class XeroxScanLifecycleController
        extends ScanLifecycleController<XeroxScanJob, XeroxScanSession> {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanLifecycleController.class);

    private final XeroxConvAuthManager manager;
    private final ScanJobTicketFactory scanJobTicketFactory;
    private final Cache<String, Boolean> scanJobDownloadedCache;

    @Autowired
    public XeroxScanLifecycleController(
            final ExtDeviceAPI extDeviceAPI,
            @Xerox final DeviceResources resources,
            @Xerox final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final ResourceConfig resourceConfig,
            final XeroxConvAuthManager manager,
            final ScanJobTicketFactory scanJobTicketFactory) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.manager = manager;
        this.scanJobTicketFactory = scanJobTicketFactory;
        this.scanJobDownloadedCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(60, TimeUnit.MINUTES)
                .build();
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Registers a scan job with the server, which 'links' a device-specific scan job ID with a server-specific
     * scan job ID.
     *
     * @return A HTTP 200 response if successfully registered; otherwise a HTTP 412 response.
     */
    @PostMapping(value = "/{deviceId}/register-scan-job", produces = "text/plain")
    @ResponseBody
    public ResponseEntity<String> registerScanJob(
            @PathVariable("deviceId")
            @DeviceId
            @IntegratedScanningEnabled
            final long deviceId,
            @RequestParam("jobId")
            final String deviceJobId,
            @RequestParam(value = "token", required = false)
            final String token) {
        try {
            // Fails if the current user session's scan job is not set
            final CommonScanJob<?> scanJob = userSession.getScanJob()
                    .orElseThrow(() -> new IllegalStateException("Cannot update scan job, no job started"));
            logger.debug("Registering device scan job ID '{}' for server scan job '{}' on device '{}'",
                    deviceJobId, scanJob.getServerJobId(), deviceId);
            eventBus.post(new TokenizedScanJobInitialisedEvent<>(scanJob, deviceJobId, token));
            return ResponseEntity.ok().build();
        } catch (final Exception e) {
            logger.error("Failed to register Xerox scan job", e);
            return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).body(e.getMessage());
        }
    }

    private String downloadedString(final Boolean downloaded) {
        if (downloaded == null) {
            return "wait";
        } else {
            return downloaded ? "success" : "fail";
        }
    }

    /**
     * Returns the downloaded status of a scan job:
     *
     * <ul>
     *     <li>A scan job may not have started yet, which will trigger a HTTP 412 (precondition failed) status code
     *     to the device; or</li>
     *     <li>A scan job may still be downloading, which will result in a "wait" string to be returned
     *     as the content, the device must call this method again; or</li>
     *     <li>A scan job may have been downloaded, which will result in a "success" string to be returned
     *     as the content; or</li>
     *     <li>A scan job may have been cancelled or aborted, which will result in a "fail" string to be returned
     *     as the content.</li>
     * </ul>
     *
     * @param deviceId The server device ID.
     * @return 'success', 'fail', 'wait' or a 412 error code, as described above.
     */
    @PostMapping(value = "/{deviceId}/downloaded-scan-job", produces = "text/plain")
    @ResponseBody
    public ResponseEntity<String> downloadedScanJob(
            @PathVariable("deviceId")
            @DeviceId
            @IntegratedScanningEnabled
            final long deviceId) {
        try {
            final CommonScanJob<?> scanJob = userSession
                    .getScanJob()
                    .orElseThrow(() -> new IllegalStateException("Cannot check if scan job downloaded from MFP, " +
                            "no job started"));

            if (userSession.getDeviceId() != deviceId) {
                throw new IllegalStateException("Incorrect device id " + deviceId +
                        " in request compared to session device id " + userSession.getDeviceId());
            }

            final Boolean downloaded = scanJobDownloadedCache.getIfPresent(scanJob.getServerJobId());
            logger.debug("Checking if job downloaded from MFP for server scan job '{}' on device '{}' downloaded={}",
                    scanJob.getServerJobId(), deviceId, downloaded == null ? "not yet" : downloaded);
            if (downloaded != null) {
                // Remove the key from cache once the result has been reported
                scanJobDownloadedCache.invalidate(scanJob.getServerJobId());
            }
            return ResponseEntity.ok(downloadedString(downloaded));
        } catch (Exception e) {
            logger.error("Failed to check if Xerox scan job downloaded from MFP", e);
            return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).body(e.getMessage());
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public synchronized void downloadedScanJob(final ScanJobDownloadedEvent<XeroxScanJob> event) {
        if (isForeignScanEvent(event)) {
            return;
        }
        logger.debug("Downloaded scan job {}", event.getJob());
        scanJobDownloadedCache.put(event.getJob().getServerJobId(), true);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public synchronized void canceledScanJob(final ScanJobCanceledEvent<XeroxScanJob> event) {
        if (isForeignScanEvent(event)) {
            return;
        }
        logger.debug("Scan job {} cancelled for downloading", event.getJob());
        scanJobDownloadedCache.put(event.getJob().getServerJobId(), false);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public synchronized void abortedScanJob(final ScanJobAbortedEvent<XeroxScanJob> event) {
        if (isForeignScanEvent(event)) {
            return;
        }
        logger.debug("Scan job {} aborted for downloading", event.getJob());
        scanJobDownloadedCache.put(event.getJob().getServerJobId(), false);
    }

    @Override
    protected XeroxScanSession createDeviceScanSession(final String serverJobId) {
        final boolean preAuthEnabled = manager.getDeviceConfigBoolean(
                userSession.getDeviceId(),
                "ext-device.xerox.enable-preauth");
        return new XeroxScanSession(
                extDeviceAPI,
                scanJobTicketFactory,
                userSession,
                eventBus,
                serverJobId,
                isScanTrackingEnabled() && preAuthEnabled);
    }

    protected double getAdditionalCostForCurrentJobs() {
        return manager.getCostForAllCurrentJobs(userSession.getDeviceId(), userSession.getUsername(),
                userSession.getSharedAccountId());
    }

    private static boolean isForeignScanEvent(final ScanJobEvent<XeroxScanJob> event) {
        try {
            // The assignment casts the job, which fails for scan jobs of other device types
            XeroxScanJob job = event.getJob();
            return false;
        } catch (final ClassCastException e) {
            return true;
        }
    }
}

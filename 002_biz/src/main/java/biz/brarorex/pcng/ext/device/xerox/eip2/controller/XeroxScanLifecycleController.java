/*
 * Tracks the life of a Xerox scan job between the device's browser page and the server. The device
 * registers its own job id through one endpoint, which posts an event on the shared event bus. It
 * then polls a second endpoint to learn whether the scanned file was downloaded. Event subscribers
 * record each job's download outcome in a cache keyed by server job id, and the poll endpoint
 * reads and clears that entry. The class also builds the Xerox scan session, with
 * pre-authorisation turned on only when both scan tracking and the device setting allow it.
 */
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

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@XeroxController
public class XeroxScanLifecycleController extends ScanLifecycleController<XeroxScanJob, XeroxScanSession> {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanLifecycleController.class);

    /**
     * Supplies the pre-auth setting and the cost of the user's current jobs.
     */
    private final XeroxConvAuthManager manager;

    private final ScanJobTicketFactory scanJobTicketFactory;

    /**
     * Maps server job id to an outcome: true means downloaded, false means cancelled or aborted,
     * and absent means no result yet. Entries expire 60 minutes after being written, so results
     * that are never polled do not stay forever.
     */
    private final Cache<String, Boolean> scanJobDownloadedCache;

    @Autowired
    public XeroxScanLifecycleController(ExtDeviceAPI extDeviceAPI,
                                        @Xerox DeviceResources resources,
                                        @Xerox DeviceStyle style,
                                        MessageSource messageSource,
                                        UserSession userSession,
                                        EventBus eventBus,
                                        ScanSettings scanSettings,
                                        ResourceConfig resourceConfig,
                                        XeroxConvAuthManager manager,
                                        ScanJobTicketFactory scanJobTicketFactory) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.manager = manager;
        this.scanJobTicketFactory = scanJobTicketFactory;
        this.scanJobDownloadedCache = CacheBuilder.newBuilder()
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
     * A scan job must already be in the user session. The device job id and the optional token
     * (null when not sent) are passed on through an event, and the path device id is used only for
     * logging. Any exception becomes a 412 response whose body is the exception message.
     */
    @PostMapping(value = "/{deviceId}/register-scan-job", produces = MediaType.TEXT_PLAIN_VALUE)
    public @ResponseBody ResponseEntity<String> registerScanJob(
            @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId,
            @RequestParam("jobId") String deviceJobId,
            @RequestParam(value = "token", required = false) String token) {

        try {
            CommonScanJob<?> scanJob = userSession.getScanJob()
                    .orElseThrow(() -> new IllegalStateException("Cannot update scan job, no job started"));

            logger.debug("Registering device scan job ID '{}' for server scan job '{}' on device '{}'",
                    deviceJobId, scanJob.getServerJobId(), deviceId);
            eventBus.post(new TokenizedScanJobInitialisedEvent<>(scanJob, deviceJobId, token));
            return ResponseEntity.ok().build();
        }
        catch (Exception e) {
            logger.error("Failed to register Xerox scan job", e);
            return ResponseEntity
                    .status(HttpStatus.PRECONDITION_FAILED)
                    .body(e.getMessage());
        }
    }

    /**
     * Turns a cache value into the plain-text poll answer: null gives wait, true gives success and
     * false gives fail.
     */
    private String downloadedString(Boolean success) {
        if (success == null) {
            return "wait";
        }
        return success ? "success" : "fail";
    }

    /**
     * Polled by the device page. The path device id must match the session's device. Once a result
     * is found it is removed from the cache, so it is reported only once. For example, after a
     * download event the first poll answers success and the next one answers wait.
     */
    @PostMapping(value = "/{deviceId}/downloaded-scan-job", produces = MediaType.TEXT_PLAIN_VALUE)
    public @ResponseBody ResponseEntity<String> downloadedScanJob(
            @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled long deviceId) {

        try {
            CommonScanJob<?> scanJob = userSession.getScanJob()
                    .orElseThrow(() -> new IllegalStateException("Cannot check if scan job downloaded from MFP, no job started"));

            if (userSession.getDeviceId() != deviceId) {
                throw new IllegalStateException("Incorrect device id " + deviceId + " in request compared to session device id " + userSession.getDeviceId());
            }

            Boolean success = scanJobDownloadedCache.getIfPresent(scanJob.getServerJobId());

            logger.debug("Checking if job downloaded from MFP for server scan job '{}' on device '{}' downloaded={}",
                    scanJob.getServerJobId(), deviceId, success == null ? "not yet" : success);

            if (success != null) {
                scanJobDownloadedCache.invalidate(scanJob.getServerJobId());
            }
            return ResponseEntity.ok(downloadedString(success));
        }
        catch (Exception e) {
            logger.error("Failed to check if Xerox scan job downloaded from MFP", e);
            return ResponseEntity
                    .status(HttpStatus.PRECONDITION_FAILED)
                    .body(e.getMessage());
        }
    }

    /**
     * Subscribers are synchronized so that cache writes from the event bus do not interleave.
     * Events whose job is not a XeroxScanJob are skipped.
     */
    @Subscribe
    public synchronized void downloadedScanJob(ScanJobDownloadedEvent<XeroxScanJob> event) {

        if (isForeignScanEvent(event)) {
            return;
        }

        logger.debug("Downloaded scan job {}", event.getJob());
        scanJobDownloadedCache.put(event.getJob().getServerJobId(), true);
    }

    /**
     * A cancelled job is stored as false so that the poll answers fail instead of waiting until
     * the entry expires.
     */
    @Subscribe
    public synchronized void canceledScanJob(ScanJobCanceledEvent<XeroxScanJob> event) {

        if (isForeignScanEvent(event)) {
            return;
        }

        logger.debug("Scan job {} cancelled for downloading", event.getJob());
        scanJobDownloadedCache.put(event.getJob().getServerJobId(), false);
    }

    /**
     * Aborts are treated the same as cancels.
     */
    @Subscribe
    public synchronized void abortedScanJob(ScanJobAbortedEvent<XeroxScanJob> event) {

        if (isForeignScanEvent(event)) {
            return;
        }

        logger.debug("Scan job {} aborted for downloading", event.getJob());
        scanJobDownloadedCache.put(event.getJob().getServerJobId(), false);
    }

    /**
     * Pre-auth tracking is true only when scan tracking is enabled and the device's enable-preauth
     * setting is also true. If either is false, the session is created without it.
     */
    @Override
    protected XeroxScanSession createDeviceScanSession(String serverJobId) {
        boolean preAuthEnabled = manager.getDeviceConfigBoolean(
                userSession.getDeviceId(), "ext-device.xerox.enable-preauth");
        return new XeroxScanSession(extDeviceAPI, scanJobTicketFactory,
                userSession, eventBus, serverJobId, isScanTrackingEnabled() && preAuthEnabled);
    }

    /**
     * The total comes from the manager for this device, user and shared account in the session.
     */
    protected double getAdditionalCostForCurrentJobs() {
        return manager.getCostForAllCurrentJobs(
                userSession.getDeviceId(),
                userSession.getUsername(),
                userSession.getSharedAccountId());
    }

    /**
     * Generic type arguments are erased at runtime, so the parameter type of a subscriber does not
     * filter events by job type. A true result makes all three subscribers return without touching
     * the cache.
     */
    private static boolean isForeignScanEvent(ScanJobEvent<XeroxScanJob> event) {
        try {
            // the assignment forces the cast, which fails for jobs of other devices
            XeroxScanJob job = event.getJob();
            return false;
        } catch (ClassCastException e) {
            return true;
        }
    }
}

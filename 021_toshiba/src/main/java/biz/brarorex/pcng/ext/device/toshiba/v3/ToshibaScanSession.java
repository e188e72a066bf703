/*
 * Runs one user's scan session on a device. start subscribes to the device's scan events, reads
 * the scanner's capabilities and validates the settings. It then creates a device scan job and
 * hands image retrieval to a single-thread executor, which attaches each image to the server job.
 * Results are posted on the shared EventBus, and this object, registered as a subscriber, reacts
 * to next-page, prompt, completion, cancel, abort and logout events that match its current job.
 * The scanJob field is shared between event-handler threads and the executor thread, and is read
 * and replaced under the object's monitor. end() follows every failed start and every terminal
 * event, shutting down the executor, unsubscribing from the device and unregistering from the bus.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaAdminClient;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.Subscription;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaEventClient;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanClient;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanCompressionQuality;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanConfig;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJob;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJobRegistry;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.WsdDocumentFormat;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType;
import com.papercut.device.web.scan.DeviceScanSession;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobChangeEvent;
import com.papercut.device.web.scan.ScanJobCompletedEvent;
import com.papercut.device.web.scan.ScanJobEvent;
import com.papercut.device.web.scan.ScanJobNextPageRequestedEvent;
import com.papercut.device.web.scan.ScanJobProgressEvent;
import com.papercut.device.web.scan.ScanJobPromptEvent;
import com.papercut.device.web.scan.ScanJobStartFailedException;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserLogoutEvent;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintViolationException;
import javax.validation.Validator;
import javax.xml.ws.soap.SOAPFaultException;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToshibaScanSession implements DeviceScanSession<ToshibaScanJob> {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaScanSession.class);

    /**
     * Delay before the single retry of job creation after a ScannerNotReadyException.
     */
    private static final long CREATE_SCAN_JOB_RETRY_DELAY_SEC = 1L;
    /**
     * Pause taken in abortRetrieveImage before the abort event is posted and the device job is
     * cancelled.
     */
    private static final int ATTACH_ERROR_DELAY_SEC = 1;

    /**
     * Lower-case fragments searched for in lower-cased retrieval error messages; either one ends
     * the retrieval loop with a prompt instead of an abort.
     */
    private static final String JOB_ID_NOT_FOUND = "specified jobid not found";
    private static final String NO_IMAGES_AVAILABLE = "the server has no images available to aquire.";

    private final ToshibaDeviceManager manager;
    private final ExtDeviceAPI extDeviceAPI;
    private final Validator validator;

    private final EventBus eventBus;
    private final ToshibaScanJobRegistry jobRegistry;
    private final String username;
    private final long deviceId;
    private final String serverJobId;
    private final UUID uuid;

    /**
     * Set true only in the constructor and cleared by userLoggedOut; isLoggedIn also checks the
     * device's own login session.
     */
    private boolean loggedIn;
    /**
     * True while the device shows the scan prompt page, so that a logout at that point completes
     * the job.
     */
    private boolean promptPageRequested;

    // scan config from the device config, applied to all scans
    private ToshibaScanConfig scanConfigs;
    /**
     * Private copy of the caller's settings, reused for every device job created in this session.
     */
    private ScanSettings settings;
    /**
     * Scanner capabilities read once in start and passed to validation and to each job creation.
     */
    private ScannerConfigurationType config;
    /**
     * Event subscription created in start; it is passed to every new device job and released in
     * end.
     */
    private Subscription subscription;
    /**
     * Current device job; replaced on each next page and nulled on cancel, which makes match
     * reject later events.
     */
    private ToshibaScanJob scanJob;
    /**
     * Stays null until settings pass validation, which is why shutdownExecutor checks for null.
     */
    private ExecutorService executor;

    /**
     * Captures user and device from the session and a random UUID used only to tell sessions apart
     * in logs.
     */
    public ToshibaScanSession(
            ToshibaDeviceManager manager, ExtDeviceAPI extDeviceAPI, ToshibaScanJobRegistry jobRegistry,
            Validator validator, UserSession userSession, EventBus eventBus, String serverJobId) {
        this.manager = manager;
        this.extDeviceAPI = extDeviceAPI;
        this.validator = validator;
        this.eventBus = eventBus;
        this.jobRegistry = jobRegistry;
        this.serverJobId = serverJobId;
        this.username = userSession.getUsername();
        this.deviceId = userSession.getDeviceId();
        this.uuid = UUID.randomUUID();
        // Must follow the deviceId assignment, because the config lookups are keyed by deviceId.
        this.scanConfigs = setupToshibaScanConfigs();
        this.loggedIn = true;

        logger.debug("ToshibaScanSession created on device {} for user {}, UUID is {}, scanConfigs {}",
            deviceId, username, uuid, scanConfigs);
    }

    /**
     * A blank value or "DEFAULT" (any case) leaves the format unset. A value that is not valid for
     * the file type is logged and ignored rather than failing the session.
     */
    private void setPreferredScanFormatFromConfig(
            ToshibaScanConfig scanConfig, FileTypeEnum fileType, ToshibaConfig toshConfig) {
        String preferredFormat = manager.getDeviceConfig(this.deviceId, toshConfig);
        if (StringUtils.isNotBlank(preferredFormat) && !"DEFAULT".equalsIgnoreCase(preferredFormat)) {
            if (WsdDocumentFormat.validXmlValue(fileType, preferredFormat)) {
                scanConfig.setPreferredXmlValue(fileType, preferredFormat);
            } else {
                logger.error("Ignoring invalid scanned format of {} used for config {}", preferredFormat,
                    toshConfig.option(ToshibaDeviceVersion.V3).getKey());
            }
        }
    }

    /**
     * Same rules as the preferred format: blank or "DEFAULT" means no change, and invalid strings
     * are logged and skipped. Valid strings are converted to a numeric quality factor per file
     * type.
     */
    private void setCompressionFromConfig(
            ToshibaScanConfig scanConfig, FileTypeEnum fileType, ToshibaConfig toshConfig) {
        String compression = manager.getDeviceConfig(this.deviceId, toshConfig);
        if (StringUtils.isNotBlank(compression) && !"DEFAULT".equalsIgnoreCase(compression)) {
            if (ToshibaScanCompressionQuality.validCompressionStr(compression)) {
                scanConfig.setCompressionQualityFactor(fileType,
                    ToshibaScanCompressionQuality.compressionStrToQualityFactor(compression));
            } else {
                logger.error("Ignoring invalid compression of {} used for config {}", compression,
                    toshConfig.option(ToshibaDeviceVersion.V3).getKey());
            }
        }
    }

    /**
     * Built once per session from device config. OCR stays enabled unless DISABLE_OCR is set,
     * because the default is false.
     */
    private ToshibaScanConfig setupToshibaScanConfigs() {
        ToshibaScanConfig scanConfig = new ToshibaScanConfig();
        scanConfig.setDisableOCR(this.manager.getDeviceConfigBooleanWithDefault(this.deviceId, ToshibaConfig.DISABLE_OCR, false));
        // configure the preferred format for all types of scan
        setPreferredScanFormatFromConfig(scanConfig, FileTypeEnum.PDF, ToshibaConfig.SCAN_PDF_PREFERRED_FORMAT);
        setPreferredScanFormatFromConfig(scanConfig, FileTypeEnum.TIFF, ToshibaConfig.SCAN_TIFF_PREFERRED_FORMAT);
        setPreferredScanFormatFromConfig(scanConfig, FileTypeEnum.JPEG, ToshibaConfig.SCAN_JPEG_PREFERRED_FORMAT);
        // configure the compression quality factor
        setCompressionFromConfig(scanConfig, FileTypeEnum.PDF, ToshibaConfig.SCAN_PDF_COMPRESSION);
        setCompressionFromConfig(scanConfig, FileTypeEnum.TIFF, ToshibaConfig.SCAN_TIFF_COMPRESSION);
        setCompressionFromConfig(scanConfig, FileTypeEnum.JPEG, ToshibaConfig.SCAN_JPEG_COMPRESSION);
        return scanConfig;
    }

    /**
     * Steps run in a fixed order: subscribe, read capabilities, validate, then create the first
     * job. Failures at or after the capability read call end before the exception is rethrown or
     * wrapped.
     */
    @Override
    public ToshibaScanJob start(ScanSettings settings) throws ConstraintViolationException, ScanJobStartFailedException {
        logger.debug("Starting scan job on device {} for user {} with settings {} on session {}",
            deviceId, username, settings, uuid);
        // Registers before any job exists, so end must unregister on every failure path.
        eventBus.register(this);

        // Copied so later changes by the caller do not affect jobs created for later pages.
        this.settings = settings.copy();

        String notificationAddress = this.manager.scanEventAddressOfThisServer(this.deviceId);
        // The subscription must exist before job creation, because createScanJobSync passes it to
        // the device.
        try (ToshibaEventClient eventClient = this.manager.createEventClient(this.deviceId)) {
            subscription = eventClient.subscribeToScanEvents(notificationAddress);
        }

        logger.info("Starting scan job on device {}", deviceId, username);

        try (ToshibaScanClient scanClient = this.manager.createScanClient(this.deviceId)) {
            // An empty configuration becomes an IllegalStateException, which ends the session and
            // is rethrown.
            config = scanClient.getScannerConfiguration().orElseThrow(
                () -> new IllegalStateException("Unable to read device scanning capabilities"));
        } catch (RuntimeException ex) {
            end();
            throw ex;
        }

        // A constraint violation is held rather than rethrown at once, so the client is closed and
        // end runs before it reaches the caller unchanged.
        ConstraintViolationException violationException = null;
        try (ToshibaScanClient scanClient = this.manager.createScanClient(this.deviceId)) {
            scanClient.validateSettings(this.settings, this.config, this.username, this.scanConfigs, this.validator);
        } catch (ConstraintViolationException cve) {
            violationException = cve;
        } catch (RuntimeException ex) {
            end();
            throw ex;
        }

        if (violationException == null) {
            logger.debug("Starting async scan operations on device {}", deviceId);
            // The executor is created only after validation passes.
            executor = createExecutor();

            try {
                // Creates the first device job on this thread, so scanJob is set when it is
                // returned; any failure ends the session and is wrapped in
                // ScanJobStartFailedException.
                nextPageInternal();
                logger.debug("Async scan operations started on device {}", deviceId);
                return this.scanJob;
            } catch (Exception ex) {
                end();
                logger.debug("Failed to start scan job, due to {}", ex.getMessage(), ex);
                throw new ScanJobStartFailedException(ex);
            }
        } else {
            end();
            throw violationException;
        }
    }

    /**
     * A single thread means queued retrieval tasks run one at a time in submission order.
     */
    protected ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("toshiba-scan-%d").build());
    }

    /**
     * Several handlers call this method. shutdown lets a running retrieval task finish rather than
     * interrupting it.
     */
    public void end() {
        logger.info("Ending device scan session on device {}", deviceId);
        shutdownExecutor();

        try {
            try (ToshibaEventClient eventClient = this.manager.createEventClient(deviceId)) {
                eventClient.unsubscribeFromScanEvents(subscription);
            }
        } catch (Exception e) {
            // An unknown subscription means the device already dropped it, so this only warns; any
            // other failure is logged as an error.
            if (e.getMessage() != null && e.getMessage().contains("subscription is not known")) {
                // the subscription is already gone from the device, so only warn
                logger.warn("Subscription {} is no longer on Toshiba device {}", subscription.toString(), deviceId, e);
            } else {
                logger.error("Failed to unsubscribe scan subscription: {} on device {}.", subscription.toString(),
                    deviceId, e);
            }
        } finally {
            // In finally so that unregistering and the credential event, posted with null values
            // for this device, happen even when unsubscribing fails.
            eventBus.unregister(this);
            eventBus.post(new CredentialUpdatedEvent(deviceId, null, null));
        }
    }

    /**
     * Synchronized with the other handlers so a new job cannot replace scanJob while another event
     * is being handled. On failure, isAbortOnExceptions chooses between posting an abort and
     * storing the exception on the event for the requester.
     */
    @Subscribe
    public synchronized void nextPage(ScanJobNextPageRequestedEvent<ToshibaScanJob> event) {
        if (match(event)) {
            try {
                nextPageInternal();
                // Cleared only after the new job was created, so a failed request leaves the
                // prompt state as it was.
                promptPageRequested = false;
            } catch (Exception ex) {
                if (event.isAbortOnExceptions()) {
                    eventBus.post(new ScanJobAbortedEvent<>(scanJob, ex));
                } else {
                    event.setException(ex);
                }
            }
        }
    }

    /**
     * Job creation runs on the calling thread and may throw to the caller. Retrieval runs on the
     * executor, where SOAP and IO errors post an abort and any other error goes through
     * abortRetrieveImage, which also cancels the device job.
     */
    private void nextPageInternal() throws ScanJobStartFailedException {
        createScanJobOnDevice();

        executor.execute(() -> {
            logger.info("Scanning one more page(s) for {} on session {}", scanJob, uuid);
            try (ToshibaScanClient scanClient = this.manager.createScanClient(this.deviceId)) {
                try {
                    retrieveAllImages(scanClient);
                } catch (SOAPFaultException | IOException retrieveImageException) {
                    eventBus.post(new ScanJobAbortedEvent<>(scanJob, retrieveImageException));
                } catch (Exception e) {
                    logger.error("Error retrieving image. Possibly socket timeout? Maybe due to too big scan job? Exception was: {}",
                            e.getMessage());
                    abortRetrieveImage(scanJob, scanClient, e);
                }
            }
        });
    }

    /**
     * With the feeder, images are pulled until the device reports none left. Otherwise one image
     * is pulled per call and a prompt follows it. For a flatbed job, one pass attaches one page
     * and posts a prompt; the next page arrives through nextPage.
     */
    private void retrieveAllImages(ToshibaScanClient scanClient) throws IOException {
        logger.trace("Retrieve image loop started for {} on session {}", scanJob, uuid);

        boolean feeding;
        // Read under the lock because cancel may null scanJob from an event thread.
        synchronized (this) {
            if (scanJob == null) {
                logger.debug("Scan job is null (already cancelled), aborting scan image retrieval");
                return;
            }
            feeding = scanJob.getInputSource() == ScanInputSource.FEEDER;
        }

        do {
            ToshibaScanJob updatedScanJob;
            synchronized (this) {
                // Re-read on each pass because cancel or a next-page request can replace or clear
                // the job between images.
                updatedScanJob = scanJob; // Ensures correct scan job is used since local variable cannot be changed.
                if (updatedScanJob == null) {
                    logger.debug("Scan job is null (already cancelled), aborting scan image retrieval");
                    break;
                }
            }

            try {
                InputStream image = scanClient.retrieveImage(updatedScanJob);
                // A null stream is treated as the end of available images, and the user is
                // prompted.
                if (image == null) {
                    logger.debug("Retrieved null image data, aborting scan image retrieval");
                    eventBus.post(new ScanJobPromptEvent<>(scanJob));
                    break;
                }

                // Each image is attached to the server-side job identified by the job's server job
                // id.
                IntegratedScanResponse attaching =
                    extDeviceAPI.integratedScanJobAttachFile(updatedScanJob.getServerJobId(), image);

                logger.debug("Attaching {} with {}", attaching.getStatus(), attaching.getStatusMessage());

                // An attach error stops retrieval, posts an abort and cancels the device job.
                if (attaching.getStatus() == IntegratedScanResponse.Status.ERROR) {
                    logger.info("Error attaching file. Possibly ran out of allowed size?");
                    abortRetrieveImage(updatedScanJob, scanClient, null);

                    break;
                } else if (!feeding) {
                    eventBus.post(new ScanJobPromptEvent<>(scanJob));
                }
            } catch (SOAPFaultException | IOException retrieveImageException) {
                // Only the two known messages count as normal completion; any other error is
                // rethrown to the executor task, which posts an abort.
                String message = retrieveImageException.getMessage();
                if (message != null && (message.toLowerCase().contains(JOB_ID_NOT_FOUND)
                        || message.toLowerCase().contains(NO_IMAGES_AVAILABLE))) {
                    logger.debug("Stopping retrieveImage loop as no more images available due to: {}", message);
                    eventBus.post(new ScanJobPromptEvent<>(scanJob));
                    break;
                } else {
                    // not a known exception so throw it up the stack to be handled there
                    throw retrieveImageException;
                }
            }
        } while (feeding);
        logger.trace("Retrieve image loop finished for {} on session {}", scanJob, uuid);
    }

    /**
     * exception is null when attaching failed rather than retrieval. The finally block removes the
     * subscription from the registry and cancels the device job even if posting the abort throws.
     */
    private void abortRetrieveImage(ToshibaScanJob updatedScanJob, ToshibaScanClient scanClient, Exception exception) {
        logger.debug("Possibly ran out of allowed size, aborting scan image retrieval");
        Uninterruptibles.sleepUninterruptibly(ATTACH_ERROR_DELAY_SEC, TimeUnit.SECONDS);

        try {
            eventBus.post(new ScanJobAbortedEvent<>(updatedScanJob, exception));
        } finally {
            jobRegistry.removeSubscription(subscription);
            cancelScanJobSafely(updatedScanJob, scanClient);
        }
    }

    /**
     * Remembers the previous job so checkJobChange can carry its page count forward. Only one
     * retry is made, and a second ScannerNotReadyException propagates.
     */
    private void createScanJobOnDevice() throws ScanJobStartFailedException {
        try (ToshibaScanClient scanClient = this.manager.createScanClient(this.deviceId)) {
            ToshibaScanJob oldScanJob = scanJob;
            try {
                createScanJobSync(scanClient);
            } catch (ScannerNotReadyException e) {
                logger.warn("ScannerNotReadyException when creating a scan job, retrying once 1 sec later");
                Uninterruptibles.sleepUninterruptibly(CREATE_SCAN_JOB_RETRY_DELAY_SEC, TimeUnit.SECONDS);
                createScanJobSync(scanClient);
            }
            checkJobChange(oldScanJob);
        }
    }

    /**
     * Errors are logged and swallowed so the abort path runs to completion.
     */
    private void cancelScanJobSafely(ToshibaScanJob scanJob, ToshibaScanClient scanClient) {
        try {
            logger.trace("Cancelling scan job {} on device", scanJob.getId());
            scanClient.cancelScanJob(scanJob.getId());
        } catch (Exception ex) {
            logger.error("Cancelling scan job {} on device failed due to {}",
                scanJob.getId(), ex.toString(), ex);
        }
    }

    /**
     * Synchronized so the new scanJob is published under the same lock its readers use.
     */
    private synchronized void createScanJobSync(
            ToshibaScanClient scanClient) throws ScanJobStartFailedException {
        this.scanJob = scanClient.createScanJob(
            settings, config, subscription, deviceId, username, serverJobId, this.scanConfigs);
    }

    /**
     * Does nothing for the first job. Example: if the old job completed 3 pages, the new job
     * records 3 pages from previous jobs and a ScanJobChangeEvent(old, new) is posted.
     */
    private synchronized void checkJobChange(ToshibaScanJob oldScanJob) {
        if (oldScanJob != null) {
            synchronized (this) {
                scanJob.setPagesCompletedInPreviousJobs(oldScanJob.getPagesCompleted());
                eventBus.post(new ScanJobChangeEvent<>(oldScanJob, scanJob));
            }
        }
    }

    /**
     * Progress events are only logged.
     */
    @Subscribe
    public void updateProgress(ScanJobProgressEvent<ToshibaScanJob> event) {
        if (match(event)) {
            logger.debug("Updating progress for {} on session {}", event.getJob(), uuid);
        }
    }

    /**
     * Passes the event's timeout and scan-new-document flags through to the complete page, then
     * ends the session.
     */
    @Subscribe
    public synchronized void completed(ScanJobCompletedEvent<ToshibaScanJob> event) {
        if (match(event)) {
            logger.debug("Scan completed progress for {} on session {}", event.getJob(), uuid);
            openScanCompletePageAndEnd(
                event,
                CompleteReason.SUCCESS,
                event.isFromTimeout(),
                event.isScanNewDocument());
        }
    }

    /**
     * Admin client failures are logged at debug level and leave the session open.
     */
    @Subscribe
    public synchronized void prompted(ScanJobPromptEvent<ToshibaScanJob> event) {
        if (match(event)) {
            logger.debug("Scan completion prompt for {} on session {}", event.getJob(), uuid);
            try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
                promptedInternal(event, adminClient);
            } catch (EBridgeServiceException | ToshibaConnectException e) {
                logger.debug("Unable to go to scan progress page: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * If the user is gone, a completed event is posted so the session ends. If a prompt is forced,
     * the prompt page shows the pages completed so far. Otherwise the send page is opened and the
     * prompt flag cleared.
     */
    private void promptedInternal(ScanJobPromptEvent<ToshibaScanJob> event, ToshibaAdminClient adminClient)
            throws EBridgeServiceException {
        if (!isLoggedIn(event)) {
            logger.debug("User logged out, completing scan job {}", event.getJob().getId());
            eventBus.post(new ScanJobCompletedEvent<>(event.getJob()));
        } else if (settings.isForceScanPrompt()) {
            promptPageRequested = true;
            adminClient.openScanPromptPage(ImmutableMap.of(
                "scans-completed",
                String.valueOf(event.getJob().getPagesCompleted())));
        } else {
            promptPageRequested = false;
            adminClient.openScanSendPage(null);
        }
    }

    /**
     * Matches on device and username rather than on the job. If the prompt page is showing, nobody
     * remains to answer it, so the job is completed.
     */
    @Subscribe
    public synchronized void userLoggedOut(UserLogoutEvent event) {
        if (event.getDeviceId() == deviceId && event.getUsername().equals(username)) {
            logger.debug("Setting logged-in state to false");
            loggedIn = false;
            if (scanJob != null && promptPageRequested) {
                logger.debug("User '{}' logged out after scan prompt page requested. Completing scan job '{}'", username,
                        scanJob.getId());
                eventBus.post(new ScanJobCompletedEvent<>(scanJob));
            }
        }
    }

    /**
     * Both the local flag and the device's current login session must agree; no login session for
     * the job's device counts as logged out.
     */
    private boolean isLoggedIn(ScanJobEvent<ToshibaScanJob> event) {
        return loggedIn && Optional.ofNullable(
            manager.getToshibaLoginSession(event.getJob().getDeviceId()))
                .map(loginSession -> loginSession.getUserName().equals(event.getJob().getUsername()))
                .orElse(false);
    }

    /**
     * scanJob is cleared first so the retrieval loop stops at its next check and match rejects
     * later events. An interactive cancel cancels the device job and ends the session even if
     * cancelling throws; otherwise the complete page opens with CANCELLED.
     */
    @Subscribe
    public synchronized void cancel(ScanJobCanceledEvent<ToshibaScanJob> event) {
        if (match(event)) {
            logger.debug("Scan cancelled for {} on session {}", event.getJob(), uuid);
            scanJob = null;

            if (event.isInteractive()) {
                try (ToshibaScanClient scanClient = manager.createScanClient(deviceId)) {
                    scanClient.cancelScanJob(event.getJob().getId());
                } finally {
                    end();
                }
            } else {
                openScanCompletePageAndEnd(event, CompleteReason.CANCELLED);
            }
        }
    }

    /**
     * Aborts from retrieval or attach errors open the complete page with ERROR and end the
     * session.
     */
    @Subscribe
    public synchronized void aborted(ScanJobAbortedEvent<ToshibaScanJob> event) {
        if (match(event)) {
            logger.debug("Scan aborted for {} on session {}", event.getJob(), uuid);
            openScanCompletePageAndEnd(event, CompleteReason.ERROR);
        }
    }

    /**
     * Used for cancel and abort, where the timeout and new-document flags are both false.
     */
    private void openScanCompletePageAndEnd(
            ScanJobEvent<ToshibaScanJob> event, CompleteReason reason) {
        openScanCompletePageAndEnd(event, reason, false, false);
    }

    /**
     * end runs in finally, so a failure to open the page never leaves the session running.
     */
    private void openScanCompletePageAndEnd(
            ScanJobEvent<ToshibaScanJob> event,
            CompleteReason reason,
            boolean isPageAlreadyTimedOut,
            boolean scanNewDocument) {
        try {
            openScanCompletePage(event, reason, isPageAlreadyTimedOut, scanNewDocument);
        } finally {
            end();
        }
    }

    /**
     * Skipped when the user has logged out. Admin client failures are logged and do not stop end
     * from running in the caller.
     */
    private void openScanCompletePage(
            ScanJobEvent<ToshibaScanJob> event,
            CompleteReason reason,
            boolean isPageAlreadyTimedOut,
            boolean scanNewDocument) {
        if (isLoggedIn(event)) {
            try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
                adminClient.openScanCompletePage(ImmutableMap.of(
                        "reason", reason.getName(),
                        "alreadyTimedOut", Boolean.toString(isPageAlreadyTimedOut),
                        "scan-new-document", Boolean.toString(scanNewDocument)));
            } catch (EBridgeServiceException | ToshibaConnectException e) {
                logger.debug("Unable to go to scan complete page: {}", e.getMessage(), e);
            }
        } else {
            logger.trace("Not opening scan complete page as the user is not logged in anymore.");
        }
    }

    /**
     * Does not wait for termination; a task already running finishes on its own.
     */
    private void shutdownExecutor() {
        if (executor != null) {
            logger.debug("Shutting down executor for device {} on session {}", deviceId, uuid);
            executor.shutdown(); // could use shutdownNow() to interrupt running tasks
        }
    }

    /**
     * Requires a current job, so after cancel clears scanJob every job event is ignored. Device
     * id, server job id and device job id must all equal the event's.
     */
    private boolean match(ScanJobEvent<ToshibaScanJob> event) {
        return deviceId == event.getDeviceId()
               && scanJob != null
               && scanJob.getServerJobId().equals(event.getJob().getServerJobId())
               && scanJob.getId().equals(event.getJob().getId())
               && scanJob.getDeviceId() == event.getJob().getDeviceId();
    }
}

/*
 * Ties one user's scan on one device to a single scan job and follows that job through events on
 * the shared event bus. start() registers the session on the bus, makes a single-thread executor
 * and creates the job. The subscriber methods then record the device's job id and token, update
 * the page count, and hand image retrieval to the executor, either at once or after a
 * pre-authorised job is approved. Completion, abort, cancellation, or a completed event posted on
 * user logout leads to end(), which clears the job, stops the executor and unregisters. The
 * subscriber methods and job creation share the instance lock, so event handling for one session
 * runs one handler at a time.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.TokenizedScanJobInitialisedEvent;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.device.web.scan.DeviceScanSession;
import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobCompletedEvent;
import com.papercut.device.web.scan.ScanJobEvent;
import com.papercut.device.web.scan.ScanJobProgressEvent;
import com.papercut.device.web.scan.ScanJobStartFailedException;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserLogoutEvent;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.ServiceException;

import jakarta.validation.ConstraintViolationException;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XeroxScanSession implements DeviceScanSession<XeroxScanJob> {

    private static final Logger logger = LoggerFactory.getLogger(XeroxScanSession.class);

    private final ExtDeviceAPI extDeviceAPI;
    private final ScanJobTicketFactory scanJobTicketFactory;
    /**
     * Taken from the user session; every handler compares event device ids against it first.
     */
    private final long deviceId;
    /**
     * Passed to each image retrieval, so a blank value is rejected in the constructor before any
     * session exists.
     */
    private final String hostname;
    private final EventBus eventBus;
    /**
     * When true, images are fetched only after a progress event reports the job approved; when
     * false, as soon as the job is initialised.
     */
    private final boolean delayImageRetrievalForPreAuth;
    private final String serverJobId;
    private final String username;

    private ScanSettings settings;
    private ScheduledExecutorService executor;
    /**
     * Null before start() and after end(), and the handlers treat null as no active job; volatile
     * because start() reads it outside the lock.
     */
    private volatile XeroxScanJob scanJob;

    public XeroxScanSession(final ExtDeviceAPI extDeviceAPI,
                            final ScanJobTicketFactory scanJobTicketFactory,
                            final UserSession userSession,
                            final EventBus eventBus,
                            final String serverJobId,
                            final boolean delayImageRetrievalForPreAuth) {
        this.extDeviceAPI = extDeviceAPI;
        this.scanJobTicketFactory = scanJobTicketFactory;
        this.deviceId = userSession.getDeviceId();
        // The hostname is looked up before the blank check below, and a failing check throws from
        // the constructor, so no session is returned.
        this.hostname = extDeviceAPI.getDeviceConfig(this.deviceId, "system.hostname");
        this.eventBus = eventBus;
        this.delayImageRetrievalForPreAuth = delayImageRetrievalForPreAuth;
        if (StringUtils.isBlank(hostname)) {
            throw new ServiceException("Device network hostname not defined for device id: " + this.deviceId);
        }
        this.serverJobId = serverJobId;
        this.username = userSession.getUsername();
    }

    @Override
    public XeroxScanJob start(final ScanSettings scanSettings) throws ScanJobStartFailedException {
        // start listening for events
        eventBus.register(this);
        settings = scanSettings.copy();
        // start executor
        executor = createExecutor();

        // create scan job
        try {
            createScanJob();
        } catch (Exception ex) {
            // stop
            end();
            logger.debug("Failed to start scan job, due to {}", ex, ex);
            // Validation errors propagate unchanged. Any other failure becomes
            // ScanJobStartFailedException carrying the original cause.
            if (ex instanceof ConstraintViolationException) {
                throw (ConstraintViolationException) ex;
            }
            throw new ScanJobStartFailedException(ex);
        }
        return scanJob;
    }

    public void end() {
        // Clearing the job first makes match() and the other null checks reject any further events
        // for this session.
        scanJob = null;
        // shutdown() lets image retrievals already submitted finish while refusing new ones.
        shutdownExecutor();
        eventBus.unregister(this);
    }

    // update scan job when events are fired
    @Subscribe
    public synchronized void initialiseScanJob(final TokenizedScanJobInitialisedEvent<XeroxScanJob> event) {
        if (match(event)) {
            scanJob.setJobId(event.getJobId());
            // A missing token leaves any earlier token on the job unchanged.
            event.getToken().ifPresent(scanJob::setToken);
            if (!delayImageRetrievalForPreAuth) {
                retrieveScannedImages();
            }
        }
    }

    @Subscribe
    public synchronized void updateScanJob(final ScanJobProgressEvent<XeroxScanJobInfo> event) {
        // Matching here uses the device id, the flexible job-id comparison and the username, but
        // not the server job id that match() also checks.
        if (scanJob != null
                && deviceId == event.getDeviceId()
                && compareJobId(scanJob.getId(), event.getJob().getId())
                && Objects.equals(scanJob.getUsername(), event.getJob().getUsername())) {
            // Each matching progress event that reports approval submits a retrieval to the
            // executor.
            if (delayImageRetrievalForPreAuth && event.getJob().isApproved()) {
                retrieveScannedImages();
            }
            // Each event reports the job's current page count, which replaces the previous value.
            scanJob.setPagesCompleted(event.getJob().getPagesCompleted());
        }
    }

    /**
     * Compares job IDs directly, and also with the event's ID read as decimal and the job's ID read as hex.
     *
     * @param jobId      the scan job's job ID
     * @param eventJobId the Job ID from the event being compared
     **/
    private boolean compareJobId(final String jobId, final String eventJobId) {
        if (Objects.equals(jobId, eventJobId)) {
            return true;
        }
        // Example: job id "1A" and event id "26" both give 26 and match. A null or non-numeric id
        // on either side throws NumberFormatException and yields false, unless the two were equal
        // above.
        try {
            // try decimal -> hex
            int parsedEventId = Integer.parseInt(eventJobId, 10);
            int parsedJobId = Integer.parseInt(jobId, 16);
            return (parsedEventId == parsedJobId);
        } catch (final NumberFormatException e) {
            logger.debug("Could not convert {} and {} to decimal job IDs", eventJobId, jobId);
        }
        return false;
    }

    @Subscribe
    public synchronized void completed(final ScanJobCompletedEvent<XeroxScanJob> event) {
        if (match(event)) {
            end();
        }
    }

    @Subscribe
    public synchronized void aborted(final ScanJobAbortedEvent<XeroxScanJob> event) {
        if (match(event)) {
            // This local is the event's job, not the field, and it is used only for the log
            // message.
            XeroxScanJob scanJob = event.getJob();
            logger.debug("Scan job aborted for job id '{}', server job id '{}': {}",
                    scanJob.getId(), scanJob.getServerJobId(), event.getException().map(Throwable::getMessage).orElse(null));
            end();
        }
    }

    @Subscribe
    public synchronized void cancelled(final ScanJobCanceledEvent<XeroxScanJob> event) {
        if (match(event)) {
            end();
        }
    }

    @Subscribe
    public synchronized void userLoggedOut(final UserLogoutEvent event) {
        // Only a logout by the same user on the same device counts.
        if (event.getDeviceId() == this.deviceId && event.getUsername().equals(this.username)) {
            logger.debug("Setting scan session logged-in state to false for device {}", this.deviceId);
            if (this.scanJob != null) {
                logger.debug("User '{}' logged out. Completing scan job '{}'", this.username, this.scanJob.getId());
                // The session is ended by posting a completed event for its own job; completed()
                // then calls end() if match() accepts it.
                eventBus.post(new ScanJobCompletedEvent<>(this.scanJob));
            }
        }
    }

    /**
     * Protected, so it can be overridden; the single thread runs retrievals one at a time in
     * submission order, on threads named from the format with a counter.
     */
    protected ScheduledExecutorService createExecutor() {
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("xerox-scan-%d").build());
    }

    private void shutdownExecutor() {
        // Null when end() runs before start() has created an executor.
        if (executor != null) {
            logger.debug("Shutting down executor for device {}", this.deviceId);
            executor.shutdown();
        }
    }

    private synchronized void createScanJob() {
        // Calling start() again without end() in between finds the job still set and fails here;
        // start() then reports it as ScanJobStartFailedException after calling end().
        if (scanJob == null) {
            scanJob = new XeroxScanJob(this.deviceId, this.username, this.serverJobId, this.settings, this.scanJobTicketFactory);
        } else {
            // lots of things wrong if you're here...
            throw new IllegalStateException("Scan job already in progress for this session");
        }
    }

    private void retrieveScannedImages() {
        // The execution gets the job object current at call time and is submitted to the session
        // executor.
        GetScannedImagesExecution execution = new GetScannedImagesExecution(this.extDeviceAPI, this.eventBus, this.hostname, this.scanJob);
        execution.submit(this.executor);
    }

    private boolean match(final ScanJobEvent<XeroxScanJob> event) {
        // Every listed field must agree, and the server job id comparison is exact, unlike the
        // compareJobId check used for progress events.
        return deviceId == event.getDeviceId() && scanJob != null
                && scanJob.getServerJobId().equals(event.getJob().getServerJobId())
                && Objects.equals(scanJob.getId(), event.getJob().getId())
                && Objects.equals(scanJob.getUsername(), event.getJob().getUsername())
                && scanJob.getDeviceId() == event.getJob().getDeviceId();
    }
}

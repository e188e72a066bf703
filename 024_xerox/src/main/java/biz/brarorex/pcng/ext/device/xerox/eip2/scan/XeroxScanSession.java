package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.TokenizedScanJobInitialisedEvent;
import biz.brarorex.pcng.util.concurrent.Threads;

import com.google.common.eventbus.Subscribe;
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
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XeroxScanSession implements DeviceScanSession<XeroxScanJob> {

	private static final Logger logger = LoggerFactory.getLogger(XeroxScanSession.class);

	private final ExtDeviceAPI extDeviceAPI;
	private final ScanJobTicketFactory scanJobTicketFactory;
	private final long deviceId;
	private final String hostname;
	private final EventBus eventBus;
	private final boolean delayImageRetrievalForPreAuth;
	private final String serverJobId;
	private final String username;

	private ScanSettings settings;
	private ScheduledExecutorService executor;
	private volatile XeroxScanJob scanJob;

	public XeroxScanSession(
			final ExtDeviceAPI extDeviceAPI,
			final ScanJobTicketFactory scanJobTicketFactory,
			final UserSession userSession,
			final EventBus eventBus,
			final String serverJobId,
			final boolean delayImageRetrievalForPreAuth) {

		this.extDeviceAPI = extDeviceAPI;
		this.scanJobTicketFactory = scanJobTicketFactory;

		this.deviceId = userSession.getDeviceId();
		this.hostname = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
		this.eventBus = eventBus;
		this.delayImageRetrievalForPreAuth = delayImageRetrievalForPreAuth;

		// A device without a network hostname cannot have its images fetched, so the session is
		// refused at construction.
		if (StringUtils.isBlank(hostname)) {
			throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
		}

		this.serverJobId = serverJobId;
		this.username = userSession.getUsername();
	}

	/**
	 * Start a scan job within this scan session on the configured device for the
	 * supplied user. A scan session may only run one scan job at a time.
	 * 
	 * @param scanSettings
	 *            the settings to be used for this scan job
	 * @return The scan job that was started
	 * @throws ScanJobStartFailedException
	 *             if an error encountered while attempting to the job
	 */
	@Override
	public XeroxScanJob start(final ScanSettings scanSettings) throws ScanJobStartFailedException {

		// Registration comes before the job is created so that no initialise or progress events
		// for it are missed. end() unregisters on every exit path.
		eventBus.register(this);

		// The settings are copied so that later changes to the caller's object do not affect this
		// job.
		this.settings = scanSettings.copy();
		if (executor == null || executor.isShutdown()) {
			this.executor = createExecutor();
		}

		try {
			createScanJob();

		} catch (Exception ex) {
			end();  // Ensure cleanup
			logger.debug("Failed to start scan job, due to {}", ex, ex);
			// Constraint violations reach the caller unchanged. Every other failure becomes a
			// ScanJobStartFailedException carrying the original cause.
			if (ex instanceof ConstraintViolationException) {
				throw (ConstraintViolationException)ex;
			} else {
				throw new ScanJobStartFailedException(ex);
			}
		}

		return scanJob;
	}

	/**
	 * End this scan session, whether it has an active scan job running or not.
	 */
	public void end() {
		// Clearing the job first makes match() and updateScanJob() ignore any later event for this
		// session. shutdown() still lets already-submitted image retrieval tasks run to
		// completion.
		this.scanJob = null;
		shutdownExecutor();
		eventBus.unregister(this);
	}

	/**
	 * Initialise the scan job to continue with the specified job ID.
	 * 
	 * @param event
	 *            the event signalling that the scan job has been started
	 */
	@Subscribe
	public synchronized void initialiseScanJob(final TokenizedScanJobInitialisedEvent<XeroxScanJob> event) {
		if (match(event)) {
			scanJob.setJobId(event.getJobId());
			// The token is optional, and the job keeps its previous token when the event carries
			// none.
			event.getToken().ifPresent(scanJob::setToken);

			if (!delayImageRetrievalForPreAuth) {
				retrieveScannedImages();
			}
		}
	}

	/**
	 * Update the current scan job with the details of the event.
	 * 
	 * @param event
	 *            the event containing the scan job progress information
	 */
	@Subscribe
	public synchronized void updateScanJob(final ScanJobProgressEvent<XeroxScanJobInfo> event) {
		if (scanJob == null || deviceId != event.getDeviceId()
				|| !compareJobId(scanJob.getId(), event.getJob().getId())
				|| !Objects.equals(scanJob.getUsername(), event.getJob().getUsername())) {
			return;
		}

		// With delayed retrieval, images are fetched only once a progress event reports the job
		// approved. Otherwise they are fetched as soon as the job is initialised.
		if (delayImageRetrievalForPreAuth && event.getJob().isApproved()) {
			// Need to retrieve the scanned images AFTER the job
			// has been pre-authenticated
			retrieveScannedImages();
		}

		// Each progress event reports the job's current page count, which replaces the previous
		// value.
		scanJob.setPagesCompleted(event.getJob().getPagesCompleted());
	}

	private boolean compareJobId(final String jobId, final String eventJobId) {

		if (Objects.equals(jobId, eventJobId)) {
			return true;
		}

		// Job ID numbers can be in decimal or hex apparently 
		try {
			// The event ID is read as decimal and the session's ID as hex, so "1A" here matches
			// "26" in the event (both 26). Any non-numeric ID makes the result false.
			int parsedEventId = Integer.parseInt(eventJobId, 10);
			int parsedJobId = Integer.parseInt(jobId, 16);
			return parsedEventId == parsedJobId;
		} catch (NumberFormatException e) {
			logger.debug("Could not convert {} and {} to decimal job IDs", eventJobId, jobId);
		}

		return false;
	}

	/**
	 * Complete the current scan job (if any).
	 * 
	 * @param event
	 *            the event containing information about the completed job.
	 */
	@Subscribe
	public synchronized void completed(final ScanJobCompletedEvent<XeroxScanJob> event) {
		if (match(event)) {
			end();
		}
	}

	/**
	 * Abort the current scan job (if any).
	 * 
	 * @param event
	 *            the event containing information about the abort job.
	 */
	@Subscribe
	public synchronized void aborted(final ScanJobAbortedEvent<XeroxScanJob> event) {
		if (match(event)) {
			XeroxScanJob scanJob = event.getJob();
			logger.debug("Scan job aborted for job id '{}', server job id '{}': {}", scanJob.getId(),
					scanJob.getServerJobId(), event.getException().map(Throwable::getMessage).orElse(null));
			end();
		}
	}

	/**
	 * Cancels the current scan job (if any).
	 * 
	 * @param event
	 *            the event containing information about the cancelled job.
	 */
	@Subscribe
	public synchronized void cancelled(final ScanJobCanceledEvent<XeroxScanJob> event) {
		if (match(event)) {
			end();
		}
	}

	@Subscribe
	public synchronized void userLoggedOut(final UserLogoutEvent event) {
		if (event.getDeviceId() == deviceId && event.getUsername().equals(username)) {
			logger.debug("Setting scan session logged-in state to false for device {}", deviceId);
			if (scanJob != null) {
				logger.debug("User '{}' logged out. Completing scan job '{}'", username, scanJob.getId());
				// Posting the completion event, rather than calling end(), sends logout through
				// the same path as a device completion. Other subscribers see it, and completed()
				// ends this session.
				eventBus.post(new ScanJobCompletedEvent<>(scanJob));
			}
		}
	}

	protected ScheduledExecutorService createExecutor() {
		return Threads.scheduledSingle("xerox-scan");
	}

	private void shutdownExecutor() {
		if (executor != null) {
			logger.debug("Shutting down executor for device {}", deviceId);
			executor.shutdown();
		}
	}

	/**
	 * Creates the scan job ticket using the scan settings and permissions
	 * retrieved for the device.
	 */
	private synchronized void createScanJob() {

		if (scanJob == null) {
			scanJob = new XeroxScanJob(deviceId, username, serverJobId, settings, scanJobTicketFactory);
		} else {
			// A second start while a job exists fails here. start() then calls end(), which also
			// clears the job already in progress.
			throw new IllegalStateException("Scan job already in progress for this session");
		}
	}

	/**
	 * Start the execution to retrieve the scanned images
	 */
	private void retrieveScannedImages() {
		// Retrieval runs on the session's single-thread executor, not on the thread delivering the
		// event.
		GetScannedImagesExecution execution = new GetScannedImagesExecution(extDeviceAPI, eventBus, hostname, scanJob);
		execution.submit(executor);
	}

	/**
	 * Test if event applies to this scan session
	 *
	 * @param event
	 *            the event to test
	 * @return true if this event was a result of the job we started
	 */
	private boolean match(final ScanJobEvent<XeroxScanJob> event) {
		// An event applies only if device, server job ID, job ID and username all agree with the
		// current job. With no current job, nothing matches.
		return deviceId == event.getDeviceId()
				&& scanJob != null
				&& scanJob.getServerJobId().equals(event.getJob().getServerJobId())
				&& Objects.equals(scanJob.getId(), event.getJob().getId())
				&& Objects.equals(scanJob.getUsername(), event.getJob().getUsername())
				&& scanJob.getDeviceId() == event.getJob().getDeviceId();
	}
}

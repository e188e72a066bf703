/*
 * Ties one user's scan on one device to the event bus and runs image retrieval on a private
 * single-thread executor. start registers for events, copies the settings, creates the executor
 * and then builds the job; end clears the job, shuts the executor down and unregisters. Bus events
 * are matched against the current job by device, ids and user. An initialisation event stores the
 * device job id and token and may start retrieval. Progress events update the page count and, in
 * pre-auth mode, start retrieval once approved. Completed, aborted and cancelled events end the
 * session, and the handlers synchronise on the session.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.TokenizedScanJobInitialisedEvent;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.device.web.scan.DeviceScanSession;
import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobCanceledException;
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

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.validation.ConstraintViolationException;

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
	/**
	 * When true, images are fetched only after a progress event reports approval; when false, they
	 * are fetched as soon as the job is initialised.
	 */
	private final boolean delayImageRetrievalForPreAuth;
	private final String serverJobId;
	private final String username;

	private ScanSettings settings;
	private ScheduledExecutorService executor;

	/**
	 * Volatile so that the value written in start or end is seen by handlers running on other
	 * threads.
	 */
	private volatile XeroxScanJob scanJob;

	public XeroxScanSession(
			ExtDeviceAPI extDeviceAPI,
			ScanJobTicketFactory scanJobTicketFactory,
			UserSession userSession,
			EventBus eventBus,
			String serverJobId,
			boolean delayImageRetrievalForPreAuth) {
		this.extDeviceAPI = extDeviceAPI;
		this.scanJobTicketFactory = scanJobTicketFactory;
		this.deviceId = userSession.getDeviceId();
		// The hostname is read from device config before the check, so a blank value fails
		// construction before the server job id and username are assigned.
		this.hostname = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
		this.eventBus = eventBus;
		this.delayImageRetrievalForPreAuth = delayImageRetrievalForPreAuth;

		if (StringUtils.isBlank(hostname)) {
			throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
		}

		this.serverJobId = serverJobId;
		this.username = userSession.getUsername();
	}

	@Override
	public XeroxScanJob start(ScanSettings scanSettings)
			throws ScanJobStartFailedException, ScanJobCanceledException {

		// If a later step fails, end in the catch block unregisters this session again.
		eventBus.register(this);

		this.settings = scanSettings.copy();
		this.executor = createExecutor();

		try {
			createScanJob();
		} catch (Exception ex) {
			// end clears the job, stops the executor and unregisters. ConstraintViolationException
			// is rethrown unchanged, while every other failure is wrapped in
			// ScanJobStartFailedException.
			end();
			logger.debug("Failed to start scan job, due to {}",
					ex.toString(),
					ex);
			if (ex instanceof ConstraintViolationException) {
				throw (ConstraintViolationException) ex;
			} else {
				throw new ScanJobStartFailedException(ex);
			}
		}
		return scanJob;
	}

	/**
	 * ExecutorService.shutdown lets retrieval tasks already submitted run on; it only refuses new
	 * ones.
	 */
	public void end() {
		scanJob = null;

		shutdownExecutor();

		eventBus.unregister(this);
	}

	@Subscribe
	public synchronized void initialiseScanJob(
			TokenizedScanJobInitialisedEvent<XeroxScanJob> event) {
		if (match(event)) {
			scanJob.setJobId(event.getJobId());
			event.getToken().ifPresent(scanJob::setToken);
			if (!delayImageRetrievalForPreAuth) {
				// Retrieval reads the scanJob and executor fields, so the job id and token must be
				// set just above before it runs.
				retrieveScannedImages();
			}
		}
	}

	@Subscribe
	public synchronized void updateScanJob(
			ScanJobProgressEvent<XeroxScanJobInfo> event) {
		// match cannot be used here because the event carries a job info whose server job id is
		// null. Job ids are compared through compareJobId instead.
		if (scanJob != null
				&& deviceId == event.getDeviceId()
				&& compareJobId(scanJob.getId(), event.getJob().getId())
				&& Objects.equals(scanJob.getUsername(), event.getJob().getUsername())) {
			if (delayImageRetrievalForPreAuth && event.getJob().isApproved()) {
				retrieveScannedImages();
			}

			// Each event reports the job's current page count, which replaces the previous value.
			scanJob.setPagesCompleted(event.getJob().getPagesCompleted());
		}
	}

	//Job IDs from Xerox can appear in both hexadecimal and decimal. If they differ, parse the event job ID as
	//decimal and our job ID as hexadecimal, then compare the numeric values.
	private boolean compareJobId(String jobId, String eventJobId) {
		if (Objects.equals(jobId, eventJobId)) {
			return true;
		}

		try {
			// For example, event id "26" and our id "1a" both parse to 26 and match. A null or
			// non-numeric id throws NumberFormatException, which gives false.
			int parsedEventId = Integer.parseInt(eventJobId, 10);
			int parsedJobId = Integer.parseInt(jobId, 16);

			return parsedEventId == parsedJobId;
		} catch (NumberFormatException e) {
			logger.debug("Could not convert {} and {} to decimal job IDs", eventJobId, jobId);
			return false;
		}
	}

	@Subscribe
	public synchronized void completed(ScanJobCompletedEvent<XeroxScanJob> event) {
		if (match(event)) {
			end();
		}
	}

	@Subscribe
	public synchronized void aborted(ScanJobAbortedEvent<XeroxScanJob> event) {
		if (match(event)) {
			// This local shadows the field with the event's own job, which match has just shown
			// carries the same ids.
			XeroxScanJob scanJob = event.getJob();
			logger.debug("Scan job aborted for job id '{}', server job id '{}': {}",
					scanJob.getId(),
					scanJob.getServerJobId(),
					event.getException()
							.map(Throwable::getMessage)
							.orElse(null));
			end();
		}
	}

	@Subscribe
	public synchronized void cancelled(ScanJobCanceledEvent<XeroxScanJob> event) {
		if (match(event)) {
			end();
		}
	}

	@Subscribe
	public synchronized void userLoggedOut(UserLogoutEvent event) {
		if (event.getDeviceId() == deviceId
				&& event.getUsername()
						.equals(username)) {
			logger.debug("Setting scan session logged-in state to false for device {}",
					deviceId);
			if (scanJob != null) {
				logger.debug("User '{}' logged out. Completing scan job '{}'", username, scanJob.getId());
				// The completion goes through the bus so this session's completed handler and any
				// other subscribers see it.
				eventBus.post(new ScanJobCompletedEvent(scanJob));
			}
		}
	}

	/**
	 * One worker thread means retrieval tasks run one at a time in submission order.
	 */
	protected ScheduledExecutorService createExecutor() {
		return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
				.setNameFormat("xerox-scan-%d")
				.build());
	}

	private void shutdownExecutor() {
		if (executor != null) {
			logger.debug("Shutting down executor for device {}", deviceId);
			executor.shutdown();
		}
	}

	/**
	 * A second start without an intervening end fails here because the previous job is still set.
	 */
	private synchronized void createScanJob() throws Exception {
		if (scanJob != null) {
			throw new IllegalStateException("Scan job already in progress for this session");
		}

		scanJob = new XeroxScanJob(deviceId, username, serverJobId, settings, scanJobTicketFactory);
	}

	/**
	 * Uses the current job and executor fields, so this must run only after start has created
	 * both.
	 */
	private void retrieveScannedImages() {
		GetScannedImagesExecution execution = new GetScannedImagesExecution(extDeviceAPI,
				eventBus,
				hostname,
				scanJob);
		execution.submit(executor);
	}

	/**
	 * Job id and username use Objects.equals so two nulls match, which lets events match before a
	 * job id is assigned; the server job id is compared with equals on this session's value.
	 */
	private boolean match(ScanJobEvent<XeroxScanJob> event) {
		return this.deviceId == event.getDeviceId()
				&& this.scanJob != null
				&& this.scanJob.getServerJobId()
						.equals(event.getJob()
								.getServerJobId())
				&& Objects.equals(this.scanJob.getId(),
						event.getJob()
								.getId())
				&& Objects.equals(this.scanJob.getUsername(),
						event.getJob()
								.getUsername())
				&& this.scanJob.getDeviceId() == event.getJob()
						.getDeviceId();
	}

}

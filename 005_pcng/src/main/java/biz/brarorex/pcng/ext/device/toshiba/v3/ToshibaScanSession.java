/*
 * Runs one user's scan session on a Toshiba device: start subscribes to device scan events, reads
 * the scanner's capabilities, validates the settings, creates a device scan job and hands image
 * retrieval to a background executor. Each retrieved image is attached to the server job, and the
 * outcome is reported as scan job events on the shared event bus. This object's @Subscribe
 * handlers react to those events and to user logout by opening prompt, send or completion pages on
 * the device. The handlers and the retrieval thread share scanJob, which is guarded by this
 * object's lock. end releases the executor, the device subscription and the bus registration, so
 * start must run before any handler can receive events.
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
import biz.brarorex.pcng.util.concurrent.Threads;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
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

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a scan session with Toshiba multi-functional devices.
 */
public class ToshibaScanSession implements DeviceScanSession<ToshibaScanJob> {
	private static final Logger logger = LoggerFactory.getLogger(ToshibaScanSession.class);

	/**
	 * Wait before the single retry of job creation after the scanner reports it is not ready.
	 */
	private static final long CREATE_SCAN_JOB_RETRY_DELAY_SEC = 1;
	/**
	 * Pause in abortRetrieveImage before the abort event is posted and the device job is
	 * cancelled.
	 */
	private static final int ATTACH_ERROR_DELAY_SEC = 1;
	/**
	 * Fault subcodes that hasNoMoreImages treats as the end of the image stream rather than a
	 * failure.
	 */
	private static final String SOAP_FAULT_SUBCODE_JOB_ID_NOT_FOUND = "ClientErrorJobIdNotFound";
	private static final String SOAP_FAULT_SUBCODE_NO_IMAGE_AVAILABLE = "ClientErrorNoImagesAvailable";
	/**
	 * Lower-case fragment matched case-insensitively against exception messages when no recognised
	 * subcode is present.
	 */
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
	 * Starts true and goes false only through userLoggedOut; isLoggedIn also requires the device's
	 * login session to agree.
	 */
	private boolean loggedIn;
	/**
	 * Set when the forced scan prompt page is opened and cleared after the next page starts, so a
	 * logout in between completes the job.
	 */
	private boolean promptPageRequested;

	private final ToshibaScanConfig scanConfigs;
	private ScanSettings settings;
	/**
	 * Device capabilities read in start and passed to validation and to every job creation.
	 */
	private ScannerConfigurationType config;
	private Subscription subscription;
	/**
	 * Current device job; cancel sets it to null, and match and the retrieval loop both treat null
	 * as "stop".
	 */
	private ToshibaScanJob scanJob;
	private ExecutorService executor;

	public ToshibaScanSession(final ToshibaDeviceManager manager, final ExtDeviceAPI extDeviceAPI,
			final ToshibaScanJobRegistry jobRegistry, final Validator validator, final UserSession userSession,
			final EventBus eventBus, final String serverJobId) {

		this.manager = manager;
		this.extDeviceAPI = extDeviceAPI;
		this.validator = validator;
		this.eventBus = eventBus;
		this.jobRegistry = jobRegistry;
		this.serverJobId = serverJobId;

		this.username = userSession.getUsername();
		this.deviceId = userSession.getDeviceId();
		// Random per-session id used only to tell sessions apart in log lines.
		this.uuid = UUID.randomUUID();

		// Device configuration is read once, at construction, so later configuration changes do
		// not reach this session.
		this.scanConfigs = setupToshibaScanConfigs();
		this.loggedIn = true;

		logger.debug("ToshibaScanSession created on device {} for user {}, UUID is {}, scanConfigs {}", deviceId,
				username, uuid, scanConfigs);
	}

	private void setPreferredScanFormatFromConfig(ToshibaScanConfig scanConfig, FileTypeEnum fileType,
			final ToshibaConfig toshConfig) {
		// A blank value or "DEFAULT" in any letter case leaves the ToshibaScanConfig default for
		// this file type unchanged. A value is applied only when WsdDocumentFormat accepts it for
		// that type; otherwise it is logged and ignored.
		String preferredFormat = manager.getDeviceConfig(deviceId, toshConfig);

		if (StringUtils.isNotBlank(preferredFormat) && !"DEFAULT".equalsIgnoreCase(preferredFormat)) {
			if (WsdDocumentFormat.validXmlValue(fileType, preferredFormat)) {
				scanConfig.setPreferredXmlValue(fileType, preferredFormat);
			} else {
				logger.error("Ignoring invalid scanned format of {} used for config {}", preferredFormat,
						toshConfig.option(ToshibaDeviceVersion.V3).getKey());
			}
		}
	}

	private void setCompressionFromConfig(ToshibaScanConfig scanConfig, FileTypeEnum fileType,
			final ToshibaConfig toshConfig) {
		// Same rule as the preferred format: blank or "DEFAULT" keeps the default. A valid
		// compression string is converted to a quality factor before it is stored for the file
		// type.
		String compression = manager.getDeviceConfig(deviceId, toshConfig);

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

	private ToshibaScanConfig setupToshibaScanConfigs() {
		ToshibaScanConfig scanConfig = new ToshibaScanConfig();

		// OCR is disabled unless the device config sets DISABLE_OCR to false.
		scanConfig.setDisableOCR(
				manager.getDeviceConfigBooleanWithDefault(deviceId, ToshibaConfig.DISABLE_OCR, true));

		setPreferredScanFormatFromConfig(scanConfig, FileTypeEnum.PDF, ToshibaConfig.SCAN_PDF_PREFERRED_FORMAT);
		setPreferredScanFormatFromConfig(scanConfig, FileTypeEnum.TIFF, ToshibaConfig.SCAN_TIFF_PREFERRED_FORMAT);
		setPreferredScanFormatFromConfig(scanConfig, FileTypeEnum.JPEG, ToshibaConfig.SCAN_JPEG_PREFERRED_FORMAT);

		setCompressionFromConfig(scanConfig, FileTypeEnum.PDF, ToshibaConfig.SCAN_PDF_COMPRESSION);
		setCompressionFromConfig(scanConfig, FileTypeEnum.TIFF, ToshibaConfig.SCAN_TIFF_COMPRESSION);
		setCompressionFromConfig(scanConfig, FileTypeEnum.JPEG, ToshibaConfig.SCAN_JPEG_COMPRESSION);

		return scanConfig;
	}

	@Override
	public ToshibaScanJob start(final ScanSettings settings)
			throws ConstraintViolationException, ScanJobStartFailedException {
		logger.debug("Starting scan job on device {} for user {} with settings {} on session {}", deviceId, username,
				settings, uuid);

		// Registering first means the @Subscribe handlers are live before the device can send
		// events; each failure path below calls end, which unregisters again.
		this.eventBus.register(this);
		// Stores a copy, so later changes to the caller's settings object do not affect this job.
		this.settings = settings.copy();

		String notificationAddress = manager.scanEventAddressOfThisServer(deviceId);

		// Subscribing must come before job creation because createScanJobSync passes this
		// subscription to the device.
		try (ToshibaEventClient eventClient = manager.createEventClient(deviceId)) {
			this.subscription = eventClient.subscribeToScanEvents(notificationAddress);
		}

		logger.info("Starting scan job on device {} by user {}", deviceId, username);
		try (ToshibaScanClient scanClient = manager.createScanClient(deviceId)) {
			// An empty configuration becomes an IllegalStateException, which the catch below turns
			// into end plus rethrow.
			this.config = scanClient.getScannerConfiguration()
					.orElseThrow(() -> new IllegalStateException("Unable to read device scanning capabilities"));
		} catch (RuntimeException ex) {
			end();
			throw ex;
		}

		// A constraint violation is held rather than thrown at once so that the scan client is
		// closed before end runs and the violation is rethrown unchanged.
		ConstraintViolationException violationException = null;

		try (ToshibaScanClient scanClient = manager.createScanClient(deviceId)) {
			scanClient.validateSettings(this.settings, this.config, username, scanConfigs, validator);
		} catch (ConstraintViolationException cve) {
			violationException = cve;
		} catch (RuntimeException ex) {
			end();
			throw ex;
		}

		if (violationException == null) {
			logger.debug("Starting async scan operations on device {}", deviceId);
			// A session that was ended has a shut-down executor, so a fresh one is created instead
			// of reusing it.
			if (this.executor == null || this.executor.isShutdown()) {
				this.executor = createExecutor();
			}

			try {
				// Creates the first device job synchronously and queues image retrieval; any
				// exception ends the session and is wrapped in ScanJobStartFailedException.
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
	 * Called only when the session has no running executor.
	 */
	protected ExecutorService createExecutor() {
		return Threads.single("toshiba-scan");
	}

	/**
	 * Called from every terminal path (start failures, cancel, abort, completion), so it can run
	 * more than once.
	 */
	public void end() {
		logger.info("Ending device scan session on device {}", deviceId);

		// shutdown lets an already queued retrieval task finish; that task stops on its own once
		// scanJob is null.
		shutdownExecutor();
		try {
			try (ToshibaEventClient eventClient = manager.createEventClient(deviceId)) {
				eventClient.unsubscribeFromScanEvents(subscription);
			}
		} catch (Exception e) {
			// A device that no longer knows the subscription is only a warning; any other
			// unsubscribe failure is logged as an error.
			if (StringUtils.contains(e.getMessage(), "subscription is not known")) {
				logger.warn("Subscription {} is no longer on Toshiba device {}", subscription.toString(), deviceId, e);
			} else {
				logger.error("Failed to unsubscribe scan subscription: {} on device {}.", subscription.toString(),
						deviceId, e);
			}
		} finally {
			// Runs whatever happens with the unsubscribe, so the session stops receiving bus
			// events and posts a CredentialUpdatedEvent with null values for this device.
			this.eventBus.unregister(this);
			this.eventBus.post(new CredentialUpdatedEvent(deviceId, null, null));
		}
	}

	/**
	 * Synchronized with the other handlers, so a cancel cannot null scanJob while a follow-up job
	 * is being created.
	 */
	@Subscribe
	public synchronized void nextPage(final ScanJobNextPageRequestedEvent<ToshibaScanJob> event) {
		if (match(event)) {
			try {
				nextPageInternal();
				promptPageRequested = false;
			} catch (Exception ex) {
				// The event decides whether a failure aborts the job through the bus or is handed
				// back to the requester on the event itself.
				if (event.isAbortOnExceptions()) {
					this.eventBus.post(new ScanJobAbortedEvent(scanJob, ex));
				} else {
					event.setException(ex);
				}
			}
		}
	}

	/**
	 * Job creation happens on the caller's thread so its failures reach the caller; only image
	 * retrieval runs on the executor.
	 */
	private void nextPageInternal() throws ScanJobStartFailedException {
		createScanJobOnDevice();

		executor.execute(() -> {
			logger.info("Scanning one more page(s) for {} on session {}", scanJob, uuid);

			try (ToshibaScanClient scanClient = manager.createScanClient(deviceId)) {
				try {
					retrieveAllImages(scanClient);
				} catch (SOAPFaultException | IOException retrieveImageException) {
					this.eventBus.post(new ScanJobAbortedEvent(scanJob, retrieveImageException));
				} catch (Exception e) {
					logger.error(
							"Error retrieving image. Possibly socket timeout? Maybe due to too big scan job? Exception was: {}",
							e.getMessage());
					abortRetrieveImage(scanJob, scanClient, e);
				}

			}
		});
	}

	/**
	 * For the flatbed the loop runs once: one image is attached and a prompt event follows. For
	 * the feeder it keeps pulling images until the device returns null, reports no more images,
	 * attaching fails, or the job is cancelled.
	 */
	private void retrieveAllImages(final ToshibaScanClient scanClient) throws IOException {
		logger.trace("Retrieve image loop started for {} on session {}", scanJob, uuid);

		boolean feeding;

		// The lock is held only to read scanJob, so handlers such as cancel are not blocked during
		// the slow retrieveImage call.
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
				// Re-read on each pass so that a cancel between pages (scanJob set to null) ends
				// the loop.
				updatedScanJob = scanJob;

				if (updatedScanJob == null) {
					logger.debug("Scan job is null (already cancelled), aborting scan image retrieval");
					break;
				}
			}

			try {
				InputStream image = scanClient.retrieveImage(updatedScanJob);

				// A null stream is treated as the end of the stream and leads to the prompt page.
				if (image == null) {
					logger.debug("Retrieved null image data, aborting scan image retrieval");
					this.eventBus.post(new ScanJobPromptEvent(scanJob));
					break;
				}

				IntegratedScanResponse attaching = extDeviceAPI
						.integratedScanJobAttachFile(updatedScanJob.getServerJobId(), image);
				logger.debug("Attaching {} with {}", attaching.getStatus(), attaching.getStatusMessage());

				// An ERROR status from the server stops retrieval and cancels the device job; the
				// log suggests the size limit as one possible cause.
				if (attaching.getStatus() == IntegratedScanResponse.Status.ERROR) {
					logger.info("Error attaching file. Possibly ran out of allowed size?");
					abortRetrieveImage(updatedScanJob, scanClient, null);
					break;
				}

				if (!feeding) {
					this.eventBus.post(new ScanJobPromptEvent(scanJob));
				}
			} catch (SOAPFaultException | IOException retrieveImageException) {
				// Running out of images is the normal end of a feeder batch, so it becomes a
				// prompt instead of a failure; other faults propagate to nextPageInternal.
				if (hasNoMoreImages(retrieveImageException)) {
					logger.debug("Stopping retrieveImage loop as no more images available due to: {}",
							retrieveImageException.getMessage());
					this.eventBus.post(new ScanJobPromptEvent(scanJob));
					break;
				}

				throw retrieveImageException;
			}
		} while (feeding);

		logger.trace("Retrieve image loop finished for {} on session {}", scanJob, uuid);
	}

	/**
	 * Job-id-not-found is treated the same as no images available. If neither subcode matches, the
	 * decision falls back to the exception message containing NO_IMAGES_AVAILABLE.
	 */
	private boolean hasNoMoreImages(Exception exception) {
		if (exception instanceof SOAPFaultException soapFaultException) {

			String faultSubcode = extractSoapFaultSubcode(soapFaultException);
			logger.debug("Extracted SOAP fault subcode: {}", faultSubcode);

			if (faultSubcode.equalsIgnoreCase(SOAP_FAULT_SUBCODE_JOB_ID_NOT_FOUND)) {
				return true;
			} else if (faultSubcode.equalsIgnoreCase(SOAP_FAULT_SUBCODE_NO_IMAGE_AVAILABLE)) {
				return true;
			}
		}

		logger.debug("SOAP subcode check inconclusive. Falling back to exception message: {}", exception.getMessage());

		return StringUtils.containsIgnoreCase(exception.getMessage(), NO_IMAGES_AVAILABLE);
	}

	private String extractSoapFaultSubcode(SOAPFaultException exception) {
		// Takes the first fault subcode's local part when the fault, a subcode and a non-blank
		// local part all exist; otherwise returns the exception message.
		return Optional.ofNullable(exception.getFault()).map(SOAPFault::getFaultSubcodes).filter(Iterator::hasNext)
				.map(iterator -> iterator.next().getLocalPart()).filter(StringUtils::isNotBlank)
				.orElse(exception.getMessage());
	}

	/**
	 * Exception may be null, as when attaching fails without an exception.
	 */
	private void abortRetrieveImage(final ToshibaScanJob updatedScanJob, final ToshibaScanClient scanClient,
			final Exception exception) {
		logger.debug("Possibly ran out of allowed size, aborting scan image retrieval");
		Uninterruptibles.sleepUninterruptibly(ATTACH_ERROR_DELAY_SEC, TimeUnit.SECONDS);
		// The finally ensures the registry drops the subscription and the device job is cancelled
		// even if posting the abort event throws.
		try {
			this.eventBus.post(new ScanJobAbortedEvent(updatedScanJob, exception));
		} finally {
			// Remove subscription and cancel the scan job on the device.
			jobRegistry.removeSubscription(subscription);
			cancelScanJobSafely(updatedScanJob, scanClient);
		}
	}

	private void createScanJobOnDevice() throws ScanJobStartFailedException {
		try (ToshibaScanClient scanClient = manager.createScanClient(deviceId)) {
			// The previous job is captured before creation replaces it, so checkJobChange can
			// carry its page count forward.
			ToshibaScanJob oldScanJob = this.scanJob;

			try {
				createScanJobSync(scanClient);
			} catch (ScannerNotReadyException e) {
				logger.warn("ScannerNotReadyException when creating a scan job, retrying once {} sec later",
						CREATE_SCAN_JOB_RETRY_DELAY_SEC);
				Uninterruptibles.sleepUninterruptibly(CREATE_SCAN_JOB_RETRY_DELAY_SEC, TimeUnit.SECONDS);
				createScanJobSync(scanClient);
			}

			checkJobChange(oldScanJob);
		}
	}

	/**
	 * Cancellation failures are logged and swallowed so they cannot hide the abort that triggered
	 * them.
	 */
	private void cancelScanJobSafely(final ToshibaScanJob scanJob, final ToshibaScanClient scanClient) {
		try {
			logger.trace("Cancelling scan job {} on device", scanJob.getId());
			scanClient.cancelScanJob(scanJob.getId());
		} catch (Exception ex) {
			logger.error("Cancelling scan job {} on device failed due to {}", scanJob.getId(), ex, ex);
		}
	}

	private synchronized void createScanJobSync(final ToshibaScanClient scanClient) throws ScanJobStartFailedException {
		this.scanJob = scanClient.createScanJob(this.settings, this.config, this.subscription, deviceId, username,
				serverJobId, scanConfigs);
	}

	/**
	 * Runs only for follow-up pages. For example, if the old job completed 3 pages, the new job
	 * records 3 previous pages, and listeners receive a ScanJobChangeEvent from old to new.
	 */
	private synchronized void checkJobChange(final ToshibaScanJob oldScanJob) {
		if (oldScanJob != null) {
			synchronized (this) {
				this.scanJob.setPagesCompletedInPreviousJobs(oldScanJob.getPagesCompleted());
				this.eventBus.post(new ScanJobChangeEvent(oldScanJob, this.scanJob));
			}
		}
	}

	@Subscribe
	public void updateProgress(final ScanJobProgressEvent<ToshibaScanJob> event) {
		if (match(event)) {
			logger.debug("Updating progress for {} on session {}", event.getJob(), uuid);
		}
	}

	@Subscribe
	public synchronized void completed(final ScanJobCompletedEvent<ToshibaScanJob> event) {
		if (match(event)) {
			logger.debug("Scan completed progress for {} on session {}", event.getJob(), uuid);
			// Completion passes on whether the page already timed out and whether the user asked
			// to scan a new document.
			openScanCompletePageAndEnd(event, CompleteReason.SUCCESS, event.isFromTimeout(), event.isScanNewDocument());
		}
	}

	@Subscribe
	public synchronized void prompted(final ScanJobPromptEvent<ToshibaScanJob> event) {
		if (match(event)) {
			logger.debug("Scan completion prompt for {} on session {}", event.getJob(), uuid);
			// Admin-client connection or service errors are only logged, so a failed page switch
			// leaves the session running.
			try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
				promptedInternal(event, adminClient);
			} catch (EBridgeServiceException | ToshibaConnectException e) {
				logger.debug("Unable to go to scan progress page: {}", e.getMessage(), e);
			}
		}
	}

	private void promptedInternal(final ScanJobPromptEvent<ToshibaScanJob> event, final ToshibaAdminClient adminClient)
			throws EBridgeServiceException {
		// If the user has left the device, the job is completed at once instead of showing a page
		// nobody will see.
		if (!isLoggedIn(event)) {
			logger.debug("User logged out, completing scan job {}", event.getJob().getId());
			this.eventBus.post(new ScanJobCompletedEvent(event.getJob()));
		} else if (settings.isForceScanPrompt()) {
			promptPageRequested = true;
			adminClient.openScanPromptPage(
					ImmutableMap.of("scans-completed", String.valueOf(event.getJob().getPagesCompleted())));
		} else {
			promptPageRequested = false;
			adminClient.openScanSendPage(null);
		}
	}

	@Subscribe
	public synchronized void userLoggedOut(final UserLogoutEvent event) {
		// Matched by device and username, not by job, because logout events carry no scan job.
		if (event.getDeviceId() == this.deviceId && event.getUsername().equals(username)) {
			logger.debug("Setting logged-in state to false");
			loggedIn = false;
			// Logout after a prompt page with nobody left to answer it would leave the job
			// waiting, so it is completed here.
			if (scanJob != null && promptPageRequested) {
				logger.debug("User '{}' logged out after scan prompt page requested. Completing scan job '{}'",
						username, scanJob.getId());
				this.eventBus.post(new ScanJobCompletedEvent(this.scanJob));
			}
		}
	}

	private boolean isLoggedIn(final ScanJobEvent<ToshibaScanJob> event) {
		// Both the session flag and the device's current login session must agree. No login
		// session, or a session for another user, counts as logged out.
		return loggedIn && Optional.ofNullable(manager.getToshibaLoginSession(event.getJob().getDeviceId()))
				.map(loginSession -> loginSession.getUserName().equals(event.getJob().getUsername()))
				.orElse(Boolean.FALSE);
	}

	@Subscribe
	public synchronized void cancel(final ScanJobCanceledEvent<ToshibaScanJob> event) {
		if (match(event)) {
			logger.debug("Scan cancelled for {} on session {}", event.getJob(), uuid);
			// Cleared before anything else so the retrieval loop and match stop treating this job
			// as live.
			scanJob = null;
			// An interactive cancel cancels the job on the device and ends the session without a
			// completion page. A non-interactive cancel shows the completion page with the
			// CANCELLED reason.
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

	@Subscribe
	public synchronized void aborted(final ScanJobAbortedEvent<ToshibaScanJob> event) {
		if (match(event)) {
			logger.debug("Scan aborted for {} on session {}", event.getJob(), uuid);
			openScanCompletePageAndEnd(event, CompleteReason.ERROR);
		}
	}

	/**
	 * Cancel and abort are never reported as timed out or as requests to scan a new document.
	 */
	private void openScanCompletePageAndEnd(final ScanJobEvent<ToshibaScanJob> event, final CompleteReason reason) {
		openScanCompletePageAndEnd(event, reason, false, false);
	}

	private void openScanCompletePageAndEnd(final ScanJobEvent<ToshibaScanJob> event, final CompleteReason reason,
			final boolean isPageAlreadyTimedOut, final boolean scanNewDocument) {
		// end runs even if opening the page throws, so the subscription and bus registration are
		// always released.
		try {
			openScanCompletePage(event, reason, isPageAlreadyTimedOut, scanNewDocument);
		} finally {
			end();
		}
	}

	private void openScanCompletePage(final ScanJobEvent<ToshibaScanJob> event, final CompleteReason reason,
			final boolean isPageAlreadyTimedOut, final boolean scanNewDocument) {
		if (isLoggedIn(event)) {
			try (ToshibaAdminClient adminClient = manager.createAdminClient(deviceId, false)) {
				// The device page receives the reason name and both flags as strings.
				adminClient.openScanCompletePage(ImmutableMap.of("reason", reason.getName(), "alreadyTimedOut",
						Boolean.toString(isPageAlreadyTimedOut), "scan-new-document", Boolean.toString(scanNewDocument)));
			} catch (EBridgeServiceException | ToshibaConnectException e) {
				logger.debug("Unable to go to scan complete page: {}", e.getMessage(), e);
			}
		} else {
			logger.trace("Not opening scan complete page as the user is not logged in anymore.");
		}
	}

	private void shutdownExecutor() {
		if (executor != null) {
			logger.debug("Shutting down executor for device {} on session {}", deviceId, uuid);
			executor.shutdown();
		}
	}

	/**
	 * An event applies only when this session still has a job and the event's device, server job
	 * id, device job id and job device all match it. After cancel or before the first job exists,
	 * nothing matches.
	 */
	private boolean match(final ScanJobEvent<ToshibaScanJob> event) {
		return (deviceId == event.getDeviceId() && scanJob != null
				&& scanJob.getServerJobId().equals(event.getJob().getServerJobId())
				&& scanJob.getId().equals(event.getJob().getId())
				&& scanJob.getDeviceId() == event.getJob().getDeviceId());
	}
}

/*
 * Polls a device's scan service for one scan job's images and attaches each image to the server
 * job. submit schedules run every 500 ms after a first delay of 500 ms. Each run fetches the next
 * image and acts on its file status. Every ending path posts its own EventBus event and cancels
 * the shared control future: all images downloaded, a cancel on the device, or an abort on error.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.eip2.scan.event.ScanJobDownloadedEvent;

import com.papercut.device.web.scan.ScanJobAbortedEvent;
import com.papercut.device.web.scan.ScanJobCanceledEvent;
import com.papercut.device.web.scan.ScanJobCanceledException;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.xerox.webservices.scanservice._2.GetImageFileResponse;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetScannedImagesExecution
		implements Runnable
{

	private static final Logger logger = LoggerFactory.getLogger(GetScannedImagesExecution.class);
	private static final String JOB_CANCELLED_FAULT_CODE = "JobCancelled";
	private static final String SCANNER_JAMMED_FAULT_CODE = "ScannerJammed";
	private static final long INITIAL_DELAY = 500;
	private static final long PERIOD = 500;

	private final ExtDeviceAPI extDeviceAPI;
	private final EventBus eventBus;
	private final XeroxScanJob scanJob;
	private final ScanSoapOutbound scanSoapOutbound;
	/**
	 * Written by submit and read by run on executor threads, and volatile so those threads see it.
	 * Every ending path cancels it, so submit must set it before any run can end the job.
	 */
	private volatile ScheduledFuture<?> control;

	public GetScannedImagesExecution(
			ExtDeviceAPI extDeviceAPI,
			EventBus eventBus,
			String hostname,
			XeroxScanJob scanJob) {
		this.extDeviceAPI = extDeviceAPI;
		this.eventBus = eventBus;
		this.scanJob = scanJob;

		// parseInt throws NumberFormatException if the setting is missing or not a whole number,
		// so construction fails before anything is scheduled.
		int timeout = Integer.parseInt(extDeviceAPI.getDeviceConfig(scanJob.getDeviceId(), "ext-device.xerox.timeout.get-scan-image-secs"));
		scanSoapOutbound = new ScanSoapOutbound(scanJob.getDeviceId(), hostname, timeout);
	}

	public void submit(ScheduledExecutorService executorService) {
		// At a fixed rate, a run that takes longer than 500 ms delays the next run instead of
		// overlapping it, so two polls for one job never run at the same time.
		this.control = executorService.scheduleAtFixedRate(this,INITIAL_DELAY,PERIOD, TimeUnit.MILLISECONDS);
	}

	@Override
	public void run() {
		try {
			try {
				logger.debug("Polling GetImageFile SOAP operation for job ID {}", scanJob.getId());
				// The start time only feeds the debug timing. An empty result from getNextImage is
				// treated as a cancel and lands in the ScanJobCanceledException handler.
				long startTime = System.currentTimeMillis();

				// Read the next available scanned image
				GetImageFileResponse imageResponse = scanSoapOutbound.
						getNextImage(scanJob).orElseThrow(() -> new ScanJobCanceledException("Scan job cancelled on device"));
				logger.debug("Completed GetImageFile operation in {}s", ((float) (System.currentTimeMillis() - startTime) / 1000F));
				// valueOf throws IllegalArgumentException for a status string that names no
				// constant, and the generic catch below turns that into an abort.
				ImageFileStatusType fileStatus = ImageFileStatusType.valueOf(imageResponse.getImageFileStatus());
				logger.debug("getNextImage returned with file status: {}", fileStatus);

				// Determine the state after reading the next image
				switch (fileStatus) {
					case FileReturned:
						// Attach scanned image to the server job
						IntegratedScanResponse scanResponse;
						// try-with-resources closes the image stream even when attaching throws.
						try (InputStream is = imageResponse.getImage().getBytes().getInputStream()) {
							scanResponse = extDeviceAPI.integratedScanJobAttachFile(scanJob.getServerJobId(), is);
						}
						logger.debug("Added file status: {} message: {}", scanResponse.getStatus(), scanResponse.getStatusMessage());
						// This abort carries no exception, so the posted aborted event has a null
						// cause.
						if (scanResponse.getStatus() == IntegratedScanResponse.Status.ERROR) {
							logger.info("Error attaching file. Possibly ran out of allowed size?");
							abort(null);
						}
						break;
					case NoReadyImages:
						// If there are no scanned images yet, we'll try to retrieve again at the next interval
						logger.debug("No ready images, waiting till next poll");
						break;
					case NoMoreImagesForJob:
						// All images are downloaded, stop polling
						logger.debug("No more images for scan job id '{}'", scanJob.getId());
						eventBus.post(new ScanJobDownloadedEvent<>(scanJob));
						// Stops all later scheduled polls once the downloaded event has been
						// posted.
						control.cancel(true);
						break;
					default:
						// Fail fast on an unknown status, the job is aborted below
						logger.error("Unknown ImageFileStatusType: {}. Aborting", imageResponse.getImageFileStatus());
						throw new IllegalStateException(fileStatus.name());
				}
			} catch (SOAPFaultException soapFault) {
				logger.error("Soap fault exception", soapFault);

				// A fault with no fault object gets an empty code, which falls through to the
				// default branch and is rethrown.
				String faultCode = Optional.ofNullable(soapFault.getFault()).map(SOAPFault::getFaultCode).orElse("");
				switch (faultCode) {
					case SCANNER_JAMMED_FAULT_CODE:
						// Keep polling to allow user to rectify the jammed scanner or cancel the job
						logger.debug("Received 'scanner jammed fault'. " +
								"Continuing execution to allow user to rectify or cancel");
						// Returning normally keeps the schedule alive, so the next poll tries
						// again while the scanner stays jammed.
						break;
					case JOB_CANCELLED_FAULT_CODE:
						// Cancelled job fault
						throw new ScanJobCanceledException(soapFault);
					default:
						// A rethrown fault reaches the generic catch below and aborts the job with
						// the fault as the cause.
						throw soapFault;
				}
			}
		} catch (ScanJobCanceledException canceledException) {
			// Reached for an empty getNextImage result or a JobCancelled fault. It posts a
			// canceled event and stops polling, without posting an aborted event.
			logger.debug("Scan job canceled", canceledException);
			eventBus.post(new ScanJobCanceledEvent(scanJob, false));
			control.cancel(true);
		} catch (Exception e) {
			// Any other failure aborts the job, including bad statuses, attach errors and
			// unhandled SOAP faults.
			logger.error("Failed getting next image file, aborting scan job, device-id={}, server-id={}",
					scanJob.getId(), scanJob.getServerJobId(), e);
			abort(e);
		}
	}

	/**
	 * Shared ending for failures: logs, posts ScanJobAbortedEvent with the cause (which may be
	 * null), then cancels the schedule.
	 */
	private void abort(@Nullable Exception exception) {
		logger.error("Image retrieval abort", exception);
		eventBus.post(new ScanJobAbortedEvent(scanJob, exception));
		control.cancel(true);
	}
}

/*
 * Turns the device SDK's scan job events into calls on the ScannerController: progress counts, the
 * end of scanning, completion, failure, cancellation and stopped-job prompts. Progress arrives as
 * attribute updates carrying a running impressions total, which is kept in a field and reported to
 * the controller as a per-event increment plus a total. Two flags record whether the failure and
 * scan-end events have arrived, so each handler can pick its reaction from the events already
 * seen. Nearly every handler first asks the controller whether a cancel is under way and then
 * stays silent or finishes the cancel instead.
 */
package biz.brarorex.ricohmfd.device.scan.listener;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.scan.ScannerController;
import biz.brarorex.ricohmfd.device.scan.ScannerStatus;
import biz.brarorex.ricohmfd.device.scan.attribute.RicohScanAttributes;

import java.io.File;

import jp.co.velralio.dsdk.function.scan.DocScanJob;
import jp.co.velralio.dsdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.dsdk.function.scan.attribute.standard.ScanJobImpressionsCompleted;
import jp.co.velralio.dsdk.function.scan.event.ScanJobAdapter;
import jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeEvent;
import jp.co.velralio.dsdk.function.scan.event.ScanJobAttributeListener;
import jp.co.velralio.dsdk.function.scan.event.ScanJobEvent;

import org.apache.log4j.Logger;

/**
 * Scan job listener class. Receives events from the MFD relating to progress
 * and completion of the scan job. Class keeps track of the scanned pages and
 * initiates the upload of the scanned files once the scan job completes.
 * 
 */
public class ProgressListener extends ScanJobAdapter implements
		ScanJobAttributeListener {

	private static final Logger logger = Logger.getLogger(ProgressListener.class);

	private final RicohScanAttributes scanAttributes;
	private final ScannerStatus scannerStatus;
	private final ScannerController scannerController;

	/**
	 * Last impressions total reported by the device, starting at zero; it is the base for each
	 * increment and the count shown when a stopped job needs the user.
	 */
	private int numCompletedImpressions;

	/**
	 * Set on failure so a later scan-end event does not start file creation for a failed job.
	 */
	private boolean failEventReceived = false;
	/**
	 * Set on scan-end so a later failure is reported as a save problem rather than an unknown
	 * error.
	 */
	private boolean jobEndEventReceived = false;

	public ProgressListener(RicohScanAttributes scanAttributes,
			ScannerStatus scannerStatus, ScannerController scannerController) {
		this.scanAttributes = scanAttributes;
		this.scannerStatus = scannerStatus;
		this.scannerController = scannerController;
	}

	public void attributeUpdate(ScanJobAttributeEvent event) {
		logger.debug("Received tracking event");

		if (!scannerController.isCancelInProgress()) {
			final ScanJobAttributeSet jobAttribs = event.getAttributes();
			ScanJobImpressionsCompleted impressionsCompleted = (ScanJobImpressionsCompleted) jobAttribs
					.get(ScanJobImpressionsCompleted.class);
			if (impressionsCompleted != null) {
				// The attribute holds a cumulative total, so the increment is the difference from
				// the stored total: for example, a stored 3 and a new value of 5 report 2 new
				// impressions.
				int numImpressionsSinceLastEvent = (impressionsCompleted
						.getValue() - numCompletedImpressions);
				numCompletedImpressions = impressionsCompleted.getValue();
				logger.debug("Scan impressions completed since last event = "
						+ numImpressionsSinceLastEvent + " Total completed = "
						+ numCompletedImpressions);

				scannerController.handlePageScannedEvent(
						numImpressionsSinceLastEvent, numCompletedImpressions);
			}

		}

		logger.debug("Completed processing tracking event");
	}

	@Override
	public void scanJobCanceled(ScanJobEvent event) {
		logger.debug("Scan job canceled");
		if (!scannerController.isCancelInProgress()) {
			logger.debug("Scan job cancel has been triggered outside of this application");
			scannerController.displayCancelInProgress();
		}
	}

	@Override
	public void scanJobCompleted(ScanJobEvent event) {
		logger.debug("Scan job completed");

		if (!scannerController.isCancelInProgress()) {
			// A completed job that produced no files is treated as a failure and shown to the user
			// instead of uploading.
			final File[] files = scanAttributes.getScannedFiles();

			if (files != null && files.length != 0) {
				// Only logging file details if we're actually going to output.
				if (logger.isDebugEnabled()) {
					logFileDetails(files);
				}
				final Thread t = new Thread(new Runnable() {
					public void run() {
						scannerController.uploadFiles(files);
					}
				}, "upload-scan-" + System.currentTimeMillis());

				// New thread so we can return immediately to MFD API
				t.start();
			} else {
				scannerController.displayJobFailedError(ClientConfig
						.getString("Scan.job-failed-no-files-found"));
			}
		}

		logger.debug("Completed processing scan job completed event");
	}

	@Override
	public void scanJobFailed(ScanJobEvent event) {
		logger.debug("Scan job failed");
		failEventReceived = true;

		if (!scannerController.isCancelInProgress()) {
			// If scanning had already ended, the pages were captured and the failure came while
			// saving them.
			final String errorMessageKey = jobEndEventReceived ? "Scan.job-failed-unable-to-save"
					: "Scan.job-failed-error-unknown";
			scannerController.displayJobFailedError(ClientConfig
					.getString(errorMessageKey));
		}

		logger.debug("Completed processing scan job failed event");
	}

	@Override
	public void scanJobNoMoreEvents(ScanJobEvent event) {
		logger.debug("No more events to receive for this scan job");
		// A cancel is only reported as finished once the SDK says no further events will arrive
		// for the job.
		if (scannerController.isCancelInProgress()) {
			scannerController.handleCancelCompleted();
		}
	}

	@Override
	public void scanJobRequiresAttention(ScanJobEvent event) {
		logger.debug("Scan job requires attention - " + scannerStatus);

		// During a cancel the stopped job is cancelled directly through the SDK rather than
		// prompting the user.
		if (scannerController.isCancelInProgress()) {
			final DocScanJob scanJob = event.getScanJob();
			scanJob.cancelScanJob();
		} else if (scannerStatus.isJobUnrecoverable()) {
			// Although the reason for stopping is unrecoverable, the scan is
			// left in a stopped state and so must be requested to be canceled
			scannerController.cancelScan(scannerStatus
					.getDisplayableUnrecoverableReason());

		} else {
			// A stop that can be recovered from is handed to the user, along with whether it was
			// an interruption and how many impressions were already done.
			scannerController.promptUserToAddressStoppedJob(
					scannerStatus.isJobInterrupted(),
					numCompletedImpressions);
		}

		logger.debug("Completed processing scan job requires attention event");
	}

	@Override
	public void scanJobScanEnd(ScanJobEvent event) {
		logger.debug("Scan job end");
		jobEndEventReceived = true;

		if (!scannerController.isCancelInProgress() && !failEventReceived) {
			// Scanning that ended without a single impression is reported as having no pages
			// scanned.
			if (numCompletedImpressions > 0) {
				scannerController.handleFileCreationStarted();
			} else {
				scannerController.displayJobFailedError(ClientConfig
						.getString("Scan.job-failed-no-pages-scanned"));
			}
		}

		logger.debug("Completed processing scan job end");
	}

	/**
	 * Log out file details
	 * 
	 * @param files
	 *            the scanned files
	 */
	private void logFileDetails(final File[] files) {
		logger.debug(files.length + " file(s) have been produced");
		// Each file's path and whether it exists on disk are logged before the upload starts.
		for (int i = 0; i < files.length; i++) {
			final File currentFile = files[i];
			logger.debug("File: " + currentFile.getPath() + ". Exists: "
					+ currentFile.exists());
		}
	}
}

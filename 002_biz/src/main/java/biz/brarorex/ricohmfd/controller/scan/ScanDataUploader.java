/*
 * Uploads a scan job's files to the server one at a time while the panel and power are kept from
 * switching off. upload shows the in-progress state on the current progress dialog, locks panel
 * and power, and streams each file through the controller's server connection. Between files it
 * checks the scanner controller for a cancel request. It shows completion only if no cancel was
 * seen, and the finally block always releases the locks. A non-success server status throws, which
 * ends the loop and propagates after unlocking.
 */
package biz.brarorex.ricohmfd.controller.scan;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.scan.ScanProgressDialog;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.velralio.dsdk.panel.Dialog;

import org.apache.log4j.Logger;

public class ScanDataUploader {

	private final static Logger logger = Logger
			.getLogger(ScanDataUploader.class);

	private final ScannerController scannerController;

	public ScanDataUploader(ScannerController scannerController) {
		this.scannerController = scannerController;
	}

	public void upload(String jobId, final File[] files) throws Exception {
		logger.debug("Starting upload");

		displayUploadInProgress();

		boolean uploadAborted = false;

		try {
			lockPowerOff();

			// Cancel is checked only before each file starts, so a file that is already streaming
			// finishes first.
			for (int i = 0; i < files.length; i++) {
				if (scannerController.isCancelInProgress()) {
					uploadAborted = true;
					logger
							.debug("Aborting upload as cancel has been requested");
					break;
				}

				File file = files[i];
				uploadFile(jobId, file);
			}

			// Cancel is checked again because a request can arrive after the last file has been
			// sent.
			if (!uploadAborted && !scannerController.isCancelInProgress()) {
				logger.debug("Upload complete");
				displayUploadComplete();
			}

		} finally {
			// This runs even when locking or an upload throws, so the device is never left locked.
			unlockPowerOff();
		}

	}

	private void unlockPowerOff() {
		RicohUtils.unlockPanelOff();
		RicohUtils.unlockPowerOff();
	}

	private void lockPowerOff() {
		RicohUtils.lockPanelOff();
		RicohUtils.lockPowerOff();
	}

	private void uploadFile(String jobId, File file) throws IOException,
			InterruptedException {
		final long length = file.length();

		ServerConnection connection = Controller.getInstance().getConnection();
		// The stream is closed in the finally block, whether the server reports failure or the
		// call throws.
		InputStream in = new FileInputStream(file);
		try {
			logger.debug("Streaming " + length
					+ " bytes of data for integrated scan job " + jobId);
			ServerConnection.IntegratedScanResponse response = connection
					.streamIntegratedScanData(jobId, in, length);

			logger.debug("response: " + response);

			// Any status other than exactly SUCCESS, including null, counts as failure.
			if (!ScanServerStatus.isSuccess(response.getStatus())) {

				String errorMessage = response.getStatus() + " - "
						+ response.getMessage();

				logger.error("Upload fail. " + errorMessage);

				throw new RuntimeException("Upload failed. Response: "
						+ errorMessage);

			}
		} finally {
			in.close();
		}

	}

	private void displayUploadComplete() {
		Dialog dialog = Controller.getInstance().getCurrentDialog();

		// If the current dialog is not a progress dialog, nothing is shown.
		if (dialog instanceof ScanProgressDialog) {
			ScanProgressDialog progressDlg = (ScanProgressDialog) dialog;

			progressDlg.displayUploadComplete();
		}

	}

	private void displayUploadInProgress() {
		Dialog dialog = Controller.getInstance().getCurrentDialog();

		if (dialog instanceof ScanProgressDialog) {
			ScanProgressDialog progressDlg = (ScanProgressDialog) dialog;

			progressDlg.displayUploadInProgress();
		}
	}

}

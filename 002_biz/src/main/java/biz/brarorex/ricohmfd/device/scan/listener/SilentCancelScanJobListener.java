package biz.brarorex.ricohmfd.device.scan.listener;

import jp.co.velralio.dsdk.function.scan.DocScanJob;
import jp.co.velralio.dsdk.function.scan.event.ScanJobAdapter;
import jp.co.velralio.dsdk.function.scan.event.ScanJobEvent;

import org.apache.log4j.Logger;

/**
 * Listens for the stopped event and cancels the stopped job.
 * 
 */
public class SilentCancelScanJobListener extends ScanJobAdapter {

	private static final Logger logger = Logger.getLogger(SilentCancelScanJobListener.class);

	/**
	 * Every stop event cancels the job, whatever caused the stop, so the user is never prompted
	 * about this job.
	 */
	@Override
	public void scanJobRequiresAttention(ScanJobEvent event) {
		logger.debug("Cancelling scan job that has moved into stopped state");
		// Immediately cancel this job so as not to require user interaction
		// with the MFD
		final DocScanJob scanJob = event.getScanJob();
		scanJob.cancelScanJob();
	}
}

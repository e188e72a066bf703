package biz.brarorex.ricohmfd.device.scan.listener;

/**
 * Receives job tracking notifications for a scan.
 * 
 */
public interface TrackingListener {

	/**
	 * Called when the next page of the scan has completed.
	 * 
	 * @param totalCompletedSides
	 */
	public void scanSideCompleted(int totalCompletedSides);

	/**
	 * Called when the tracking for the job needs to be reverted.
	 */
	public void revertTrackingForJob();
}

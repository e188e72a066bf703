/*
 * Holds a fixed snapshot of a job as carried in progress events: job id, device, user, page count
 * and an approval flag. All values are set once in the constructor. The scan session compares the
 * id and user of this snapshot with its own job, then reads the page count and approval flag. The
 * server job id it reports is null, which is why the session matches these events without
 * comparing server job ids.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

public class XeroxScanJobInfo implements CommonScanJob<String>, Serializable {

	private final String jobId;
	private final long deviceId;
	private final String username;
	private final int pagesCompleted;
	private final boolean approved;

	public XeroxScanJobInfo(String jobId, long deviceId, String username, int pagesCompleted, boolean approved) {
		this.jobId = jobId;
		this.deviceId = deviceId;
		this.username = username;
		this.pagesCompleted = pagesCompleted;
		this.approved = approved;
	}

	@Override
	public String getId() {
		return jobId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String getServerJobId() {
		return null;
	}

	@Override
	public int getPagesCompleted() {
		return this.pagesCompleted;
	}

	public void setPagesCompleted(int pagesCompleted) {
	}

	public ScanInputSource getInputSource() {
		return null;
	}

	public FileTypeEnum getFileType() {
		return null;
	}

	public boolean isApproved() {
		return this.approved;
	}
}

/*
 * Read-only snapshot of a scan job, with its id, device, user, page count and an approval flag all
 * fixed at construction. It fulfils the common scan job contract but has no server job id and
 * ignores page count updates.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.device.web.scan.CommonScanJob;
import com.papercut.device.web.scan.ScanInputSource;
import com.papercut.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

public class XeroxScanJobInfo implements CommonScanJob<String>, Serializable {

    private static final long serialVersionUID = 2454799997727023168L;

    private final String jobId;

    private final long deviceId;

    private final String username;

    private final int pagesCompleted;

    /**
     * Stored only so isApproved can return it; nothing else in the class acts on it.
     */
    private final boolean approved;

    public XeroxScanJobInfo(final String jobId, final long deviceId, final String username, final int pagesCompleted,
            final boolean approved) {
        super();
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
        return pagesCompleted;
    }

    public boolean isApproved() {
        return approved;
    }

    /**
     * Ignores its argument, so getPagesCompleted keeps returning the count given to the
     * constructor.
     */
    public void setPagesCompleted(final int pagesCompleted) {
        // STUB: No-Op
    }

    public ScanInputSource getInputSource() {
        return null;
    }

    public FileTypeEnum getFileType() {
        return null;
    }
}

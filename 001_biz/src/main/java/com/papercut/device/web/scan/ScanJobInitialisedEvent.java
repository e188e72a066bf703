package com.papercut.device.web.scan;

/**
 * The device has told the server its own id of the scan job.
 */
public class ScanJobInitialisedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    private final String jobId;

    public ScanJobInitialisedEvent(final T job, final String jobId) {
        super(job);
        this.jobId = jobId;
    }

    /**
     * The device's id of the job.
     */
    public String getJobId() {
        return jobId;
    }
}

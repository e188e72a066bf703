package com.papercut.device.web.scan;

/**
 * The device job of a scan was replaced by a new one (e.g. for the next page); {@link #getJob()}
 * is the old job.
 */
public class ScanJobChangeEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    private final T newJob;

    public ScanJobChangeEvent(final T oldJob, final T newJob) {
        super(oldJob);
        this.newJob = newJob;
    }

    public T getNewJob() {
        return newJob;
    }
}

package com.papercut.device.web.scan;

/**
 * The device reported progress of the scan job.
 */
public class ScanJobProgressEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    public ScanJobProgressEvent(final T job) {
        super(job);
    }
}

package com.papercut.device.web.scan;

/**
 * The user is asked whether to scan more pages or finish the job.
 */
public class ScanJobPromptEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    public ScanJobPromptEvent(final T job) {
        super(job);
    }
}

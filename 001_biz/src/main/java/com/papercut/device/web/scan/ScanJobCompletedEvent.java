package com.papercut.device.web.scan;

/**
 * The scan job has finished.
 */
public class ScanJobCompletedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    private final boolean fromTimeout;
    private final boolean scanNewDocument;

    public ScanJobCompletedEvent(final T job) {
        this(job, false, false);
    }

    /**
     * @param fromTimeout     the prompt page timed out before the user finished the job
     * @param scanNewDocument the user asked to start scanning another document
     */
    public ScanJobCompletedEvent(final T job, final boolean fromTimeout, final boolean scanNewDocument) {
        super(job);
        this.fromTimeout = fromTimeout;
        this.scanNewDocument = scanNewDocument;
    }

    public boolean isFromTimeout() {
        return fromTimeout;
    }

    public boolean isScanNewDocument() {
        return scanNewDocument;
    }
}

package com.papercut.device.web.scan;

/**
 * The scan job was created on the device.
 */
public class ScanJobCreatedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    public ScanJobCreatedEvent(final T job) {
        super(job);
    }
}

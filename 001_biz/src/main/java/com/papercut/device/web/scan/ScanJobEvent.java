package com.papercut.device.web.scan;

import com.papercut.device.web.event.CommonDeviceEvent;

/**
 * An event on the event bus about a scan job; the device is the job's device.
 *
 * @param <T> the scan job type
 */
public abstract class ScanJobEvent<T extends CommonScanJob<?>> extends CommonDeviceEvent {

    private static final long serialVersionUID = 1L;

    private final T job;

    protected ScanJobEvent(final T job) {
        super(job.getDeviceId());
        this.job = job;
    }

    public T getJob() {
        return job;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{job=" + job + "}";
    }
}

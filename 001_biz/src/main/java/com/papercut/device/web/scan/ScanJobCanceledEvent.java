package com.papercut.device.web.scan;

/**
 * The scan job was cancelled.
 */
public class ScanJobCanceledEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    private final boolean interactive;

    /**
     * @param interactive the user cancelled on the device web pages, so the job must still be
     *                    cancelled on the device; {@code false} when the device reported it
     */
    public ScanJobCanceledEvent(final T job, final boolean interactive) {
        super(job);
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }
}

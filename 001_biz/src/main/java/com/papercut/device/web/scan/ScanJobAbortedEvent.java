/*
 * Reports a failed scan job, with the exception that caused it when one is known.
 */
package com.papercut.device.web.scan;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The scan job failed.
 */
public class ScanJobAbortedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final Exception exception;

    /**
     * For failures without an exception; getException then returns an empty Optional.
     */
    public ScanJobAbortedEvent(final T job) {
        this(job, null);
    }

    public ScanJobAbortedEvent(final T job, @Nullable final Exception exception) {
        super(job);
        this.exception = exception;
    }

    public Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }
}

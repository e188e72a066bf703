package com.papercut.device.web.scan;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The user asked to scan the next page of the job. A failure to start it either aborts the job or
 * is handed back to the sender through {@link #getException()}.
 */
public class ScanJobNextPageRequestedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 1L;

    private final boolean abortOnExceptions;
    @Nullable
    private volatile Exception exception;

    public ScanJobNextPageRequestedEvent(final T job, final boolean abortOnExceptions) {
        super(job);
        this.abortOnExceptions = abortOnExceptions;
    }

    public boolean isAbortOnExceptions() {
        return abortOnExceptions;
    }

    public Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }

    public void setException(@Nullable final Exception exception) {
        this.exception = exception;
    }
}

package com.papercut.device.web.scan;

import javax.annotation.Nullable;

/**
 * A scan job could not be started on the device.
 */
public class ScanJobStartFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScanJobStartFailedException(final String message) {
        super(message);
    }

    public ScanJobStartFailedException(@Nullable final Exception cause) {
        super("Failed to start scan job", cause);
    }
}

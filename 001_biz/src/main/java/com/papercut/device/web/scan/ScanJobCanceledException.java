package com.papercut.device.web.scan;

/**
 * A scan job was cancelled on the device.
 */
public class ScanJobCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScanJobCanceledException(final String message) {
        super(message);
    }

    public ScanJobCanceledException(final Exception cause) {
        super(cause);
    }
}

/*
 * Unchecked exception for device integration failures, so methods can throw it without declaring
 * it.
 */
package com.papercut.server.lang.ext.device;

/**
 * An error in a device integration.
 */
public class ExtDeviceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExtDeviceException(String message) {
        super(message);
    }

    public ExtDeviceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public ExtDeviceException(Throwable cause) {
        super(cause);
    }
}

package com.papercut.server.lang.ext.device;

/**
 * Thrown by an {@link ExtDeviceUpgradeHooks} hook when a device cannot be upgraded to another device type.
 */
public class ExtDeviceUpgradeException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExtDeviceUpgradeException(String message) {
        super(message);
    }

    public ExtDeviceUpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.papercut.server.lang.ext.device;

/**
 * Thrown by an {@link ExtDeviceUpgradeHooks} hook when the upgrade of a device failed and the device is to be rolled
 * back to its type before the upgrade.
 */
public class ExtDeviceUpgradeRollbackException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExtDeviceUpgradeRollbackException(String message) {
        super(message);
    }

    public ExtDeviceUpgradeRollbackException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.papercut.server.lang.ext.device;

/**
 * Signals that a stop of the device was requested; thrown out of {@link ExtDevice#sleep} to unwind the device
 * thread. Catch blocks for {@link ExtDeviceException} also catch it.
 */
public class ExtDeviceStopRequestedException extends ExtDeviceException {
    private static final long serialVersionUID = 1L;

    public ExtDeviceStopRequestedException(String message) {
        super(message);
    }

    public ExtDeviceStopRequestedException(String message, Throwable cause) {
        super(message, cause);
    }
}

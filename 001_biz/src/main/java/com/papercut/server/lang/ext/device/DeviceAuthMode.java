package com.papercut.server.lang.ext.device;

/**
 * The ways a user can log in at a device. {@link ExtDeviceType} lists the modes a device type supports and the ones
 * enabled by default.
 */
public enum DeviceAuthMode {
    UsernameAndPassword,
    IdentityNoAndPIN,
    CardNoAndPIN,
    /**
     * May be listed as supported, but is never a default mode.
     */
    AutoLogin
}

package com.papercut.server.lang.license;

import javax.annotation.Nullable;

/**
 * Names of the extra keys a licence carries.
 */
public final class LicenseKeys {

    /** Device licence keys name the device type after this prefix, e.g. "ext-devices-generic". */
    private static final String DEVICE_KEY_PREFIX = "ext-devices-";

    private LicenseKeys() {
    }

    public static boolean isDeviceKey(@Nullable final String key) {
        return key != null && key.startsWith(DEVICE_KEY_PREFIX);
    }
}

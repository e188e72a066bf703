package com.papercut.server.lang.ext.device;

/**
 * A device the server runs a handler for (see {@link ExtDevice}).
 */
public interface Device {

    long getDeviceId();

    /**
     * @return true if the id can be the id of a device; ids of zero or less are not
     */
    static boolean isValidDeviceId(long deviceId) {
        return deviceId > 0;
    }
}

package com.papercut.server.lang.ext.device;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * The definition of a device as configured on the server, independent of its integration type.
 */
public interface DeviceDefinition {

    long getDeviceId();

    /**
     * @return the functions enabled on the device; each at most once
     */
    Set<ExtDeviceFunction> getFunctions();

    /**
     * @return true if the device is disabled now (e.g. for a time period)
     */
    boolean isCurrentlyDisabled();

    /**
     * @return true if the device is disabled until it is enabled again
     */
    boolean isIndefinitelyDisabled();

    boolean isDeleted();

    /**
     * @return similar to the unique name but a user friendly display name
     */
    String getDisplayName();

    /**
     * @return a unique name of the device based on the physical device, typically PRINTER_NAME@SERVER
     */
    String getUniqueName();

    /**
     * @return the name of the remote server/host
     */
    String getHostName();

    /**
     * @return the site server the device is assigned to, or null for the application server
     */
    @Nullable
    String getSiteServerUuid();

    String getDeviceTypeDisplayName();

    /**
     * @return the key of the device type, e.g. "EXT_SHARP_OSA"
     */
    String getDeviceTypeType();
}

package com.papercut.server.lang.service;

import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;

import javax.annotation.Nullable;

/**
 * Device lookups shared with device integrations.
 */
public interface DeviceUtilities {

    /**
     * @return the definition of the external device, or null if there is none or it is deleted
     */
    @Nullable
    ExtDeviceDefinition getExtDeviceDefinition(long deviceId);
}

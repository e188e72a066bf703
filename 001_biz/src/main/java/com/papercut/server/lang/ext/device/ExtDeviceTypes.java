package com.papercut.server.lang.ext.device;

/**
 * Base of the registry of external device types. The registry itself (biz.brarorex.pcng.ext.device.ExtDeviceTypes)
 * holds the types in static members only.
 */
public abstract class ExtDeviceTypes {

    protected ExtDeviceTypes() {
    }
}

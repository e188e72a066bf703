package com.papercut.server.lang;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.Set;

/**
 * A printer or device as seen by device integrations.
 */
public interface PrinterInterface {

    /**
     * Whether jobs may be released on a device that reports an error. Stored by name in the
     * "ext-device.allow-release-on-error" printer attribute.
     */
    enum ReleaseOnErrorMode {
        ALLOW,
        DISALLOW
    }

    String getServerName();

    String getPrinterName();

    String getDisplayName();

    DeviceType getDeviceType();

    Attributes getAttributes();

    /**
     * The functions (copier, scanner, fax, release, ...) enabled for a device.
     */
    Set<ExtDeviceFunction> getExtDeviceFunctions();
}

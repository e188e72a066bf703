package com.papercut.server.lang;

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
}

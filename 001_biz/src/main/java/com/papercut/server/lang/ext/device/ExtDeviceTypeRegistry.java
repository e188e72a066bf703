package com.papercut.server.lang.ext.device;

import java.util.Collection;

/**
 * Lets device integrations register their device types at start-up.
 */
public interface ExtDeviceTypeRegistry {

    /**
     * Registers the config options of the type and then the type itself. A type with the key of a registered type
     * replaces it.
     */
    void addExtDeviceType(ExtDeviceType extDeviceType, Collection<ExtDeviceConfigOption> configOptions);
}

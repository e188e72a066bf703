package com.papercut.server.lang.ext.device;

import java.util.Set;

/**
 * A device configuration option: its key (below the device type's config namespace) and how it is copied and
 * propagated between devices. Implemented by the per-vendor option enums and {@link CommonConfigOption}.
 */
public interface ExtDeviceConfigOption {

    /**
     * @return the config key, without the "ext-device.&lt;namespace&gt;." prefix.
     */
    String getKey();

    /**
     * @return true if the option may be copied from one device to another.
     */
    boolean isSafeToCopy();

    /**
     * @return true if the option's value must not propagate to slave devices.
     */
    boolean isNonPropagate();

    /**
     * @return the live, initially empty set of device type names kept with the option.
     */
    Set<String> getDeviceTypes();
}

/*
 * Declares this integration's device config options as enum constants. Each has a key, a flag for
 * whether its value may be copied between devices, and a set of device types, with nonPropagate
 * always the inverse of safeToCopy.
 */
package biz.brarorex.pcng.ext.device.hp;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum HpChaiConfigOption implements ExtDeviceConfigOption {

    // @formatter:off
    SCREEN_SMALL("screen.small", false);
    // @formatter:on

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    private HpChaiConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToCopy;
        // Starts empty and is returned directly by getDeviceTypes, so callers share and can change
        // this one set.
        this.deviceTypes = new HashSet<String>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {
        return nonPropagate;
    }

    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

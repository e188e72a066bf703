/*
 * Lists configuration options for one device family. Each constant pairs the string key it is
 * stored under with a copy flag, and the constructor always sets the non-propagate flag to the
 * inverse of that copy flag. Every constant starts with its own empty device-type set.
 */
package biz.brarorex.pcng.ext.device.config;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum CanonConfigOption implements ExtDeviceConfigOption {

    CARD_READER_IDS("card-reader-ids", true),
    MESSAGE_TIMEOUT_SECS("message-timeout.secs", true),
    ;
    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    private CanonConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToCopy;
        this.deviceTypes = new HashSet<>();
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

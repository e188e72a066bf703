/*
 * Lists configuration options for a fourth device family. Two settings control deleting blocked
 * jobs, either by age in minutes or at logout, and one locks the email sender. All three constants
 * are created with the copy flag on, so isNonPropagate returns false for each.
 */
package biz.brarorex.pcng.ext.device.config;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum SamsungConfigOption implements ExtDeviceConfigOption {

    DELETE_BLOCKED_JOBS_AFTER_MINS(             "delete-blocked-jobs-after-mins", true),
    DELETE_BLOCKED_JOBS_ON_LOGOUT(              "delete-blocked-jobs-on-logout", true),
    EMAIL_LOCKED_SENDER(                        "email.locked-sender", true),
    ;

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    private SamsungConfigOption(final String key, final boolean safeToCopy) {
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

    /**
     * The same set instance is returned on every call, and it starts empty.
     */
    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

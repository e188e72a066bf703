package biz.brarorex.pcng.ext.device.ricoh;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Each key is per-device configuration. The ICE job-state keys are not copied and are marked
 * non-propagate, because they hold one device's own download progress.
 */
public enum RicohConfigOption implements ExtDeviceConfigOption {
    CARD_READER_ALLOW_SLEEP("card-reader.allow-sleep", true),
    ICE_JOBS_INCOMPLETE_LIST("ice.jobs.incomplete-list", false, false),
    ICE_JOBS_TIMESTAMP("ice.jobs.timestamp", false, false),
    ICE_LOG_JOBS("ice.log-jobs", true),
    ICE_UNKNOWN_USERNAME("ice.unknown-username", true),
    PERMISSION_PRODUCT_IDS("permission-product-ids", true),
    SNMP_COMMUNITY("snmp-community", true),
    DEVICE_FUNCTIONS_LABEL("device-functions.label", true);


    private final String key;
    private final boolean safeToCopy;

    /**
     * True iff the config is non-propagate directional, it should be configured differently on each device.
     */
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    /**
     * The copy flag also serves as the propagation flag, so an option that is copyable is never
     * non-propagate.
     */
    RicohConfigOption(String key, boolean safeToCopy) {
        this(key, safeToCopy, safeToCopy);
    }

    RicohConfigOption(String key, boolean safeToCopy, boolean safeToPropagate) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // Stored inverted, so isNonPropagate() is true exactly when safeToPropagate was false.
        this.nonPropagate = !safeToPropagate;
        deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Indicates if the setting can be safely copied from one device to another.
     *
     * @return if it is "safe" to copy this option.
     */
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

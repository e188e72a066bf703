package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

/**
 * Allowed configuration entries that can be set for the proxy.
 */
public enum ToshibaV2ConfigOption implements ExtDeviceConfigOption {

    /**
     * The DS's service port number.
     */
    PORT_NUM("v2.port-num", true),

    /**
     * True for OpenDCA to use TLS to communicate with the copier.
     */
    SECURE_ODCA("v2.secure-odca", true),

    /**
     * Reference quota limit for small paper size.
     */
    LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE("v2.limit-reference.quota.small-paper-size", true),

    /**
     * Reference quota limit for large paper size.
     */
    LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE("v2.limit-reference.quota.large-paper-size", true),

    /**
     * Reference quota limit for duplex.
     */
    LIMIT_REFERENCE_QUOTA_DUPLEX("v2.limit-reference.quota.duplex", true),

    /**
     * The 'highest log number' value that was obtained from the proxy at initialization time.
     */
    LOG_HIGHEST_ID("v2.log-highest-id", false),

    /**
     * The device serial number.
     */
    SERIAL_NUMBER("v2.serial-number", false),

    /**
     * If true, the user is logged out when they reach zero quota.
     */
    ZERO_QUOTA_LOGOUT("v2.zero-quota-logout", true),

    /**
     * The page offset for overrun.
     */
    OVERRUN_OFFSET("v2.overrun-offset", true),

    /**
     * If true there is a check to see that no released job can made the user go negative when logging in.
     */
    LOGIN_CREDIT_CHECK("v2.login-credit-check", true),

    /**
     * If true, then if the user logs out, any suspended jobs will be auto deleted.
     */
    DELETE_SUSPENDED_JOBS_ON_LOGOUT("v2.delete-suspended-jobs-on-logout", true),

    /**
     * Set the user's Roles.
     */
    SET_ROLES("v2.set-roles", true),

    /**
     * Causes user account mode to be enabled forcibly.
     */
    FORCE_ACCOUNT_MODE("v2.force-account-mode", true),

    /**
     * The firmware version number.
     */
    FIRMWARE_NUMBER("v2.firmware-number", false),

    /**
     * URL of secure application server that handles store to PaperCut.
     */
    SECURE_APP_SERVER_URL("v2.secure-app-server-url", true);

    /**
     * The unique key for this configuration entry.
     */
    private final String key;

    /**
     * Whether this configuration item is safe to copy.
     */
    private final boolean safeToCopy;

    /**
     * Whether this configuration item should not be propagated.
     */
    private final boolean nonPropagate;

    /**
     * The device types that this configuration item applies to.
     */
    private final Set<String> deviceTypes;

    ToshibaV2ConfigOption(final String key, final boolean safeToCopy) {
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

/*
 * Lists device configuration options, each pairing a setting key with a flag for whether the
 * setting may be copied and a flag for whether it may be propagated. Every constant uses the
 * two-argument constructor with true, so all of them are copyable and none is marked
 * non-propagating.
 */
package biz.brarorex.pcng.ext.device.ricoh;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum RicohSdkjConfigOption implements ExtDeviceConfigOption {
    SUPPRESS_WELCOME_SCREEN("suppress-welcome-screen", true),
    APP_BUTTON1_PRODUCT_ID("app-button1.product-id", true),
    APP_BUTTON2_PRODUCT_ID("app-button2.product-id", true),
    FORCE_QWERTY_SOFT_KEYBOARD("force-qwerty-soft-keyboard", true),
    SESSION_PAGE_LIMIT("session-page-limit", true),
    GLOBAL_SCAN_NX_SSO_ENABLED("global-scan-nx-sso.enabled", true),
    GLOBAL_SCAN_NX_SSO_DOMAIN("global-scan-nx-sso.domain", true),
    GLOBAL_SCAN_NX_SSO_HOME_DIR_TEMPLATE("global-scan-nx-sso.home-dir-template", true),
    SCAN_COLOR_COMPRESSION_ENABLED("scan.color.compression.enabled", true),
    SCAN_TO_ME_ADDRESS_BOOK_CLOSE_WAIT_MILLIS("scan-to-me.address-book.close-wait-millis", true),
    SCAN_TO_ME_ADDRESS_BOOK_OPEN_TIMEOUT_SECS("scan-to-me.address-book.open-timeout-secs", true),
    SCAN_TO_ME_ENABLED("scan-to-me.enabled", true),
    SCAN_TO_ME_LABEL("scan-to-me.label", true),
    INITIAL_SCREEN("initial-screen", true),
    RELEASE_SHOW_DEVICE_FUNCTIONS("release-show-device-functions", true),
    RELEASE_SHOW_PRINTER_ERRORS("release-show-printer-errors", true),
    SNMP_JOB_DETECTION("snmp-job-detection", true)
    ;

    private final String key;
    private final boolean safeToCopy;
    /**
     * Stored inverted: true means the setting must not be propagated.
     */
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    /**
     * Reuses the copy flag for propagation, so a constant given one flag is either both copyable
     * and propagatable or neither. The three-argument form lets the two differ.
     */
    RicohSdkjConfigOption(final String key, final boolean safeToCopy) {
        this(key, safeToCopy, safeToCopy);
    }

    RicohSdkjConfigOption(final String key, final boolean safeToCopy, final boolean safeToPropagate) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToPropagate;
        // Each constant gets its own empty mutable set. Because an enum constant is a single
        // instance and getDeviceTypes returns this set itself, anything added to it is visible to
        // every caller for the life of the process.
        this.deviceTypes = new HashSet<>();
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public boolean isNonPropagate() {return nonPropagate;}

    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

/*
 * Defines Toshiba-specific device config options, each pairing a config key with a flag that says
 * whether its value may be copied. The non-propagate flag is always the inverse of that flag.
 * Every constant here passes true, so all of them are copyable and none is non-propagate.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum ToshibaConfigOption implements ExtDeviceConfigOption {
    LDAPS_PORT("ldaps-port", true),
    RELEASE_COLUMNS("release-columns", true),
    HEADER_BACKGROUND_COLOR("header-background-color", true),
    HEADER_FONT_COLOR("header-font-color", true),
    HIDE_PRINTALL_BUTTON("hide-printall-button", true),
    SHOW_PRINTER_ERRORS("show-printer-errors", true),
    SHOW_JOB_STATUS_BUTTON("show-job-status-button", true),
    NO_ACCESS_ON_PRINTER_ERRORS("no-access-on-printer-errors", true),
    NO_ACCESS_ON_PRINTER_ERRORS_TEXT("no-access-on-printer-errors-text", true),
    CALCULATE_PRINTER_ERRORS_USING_TRAY_DATA("calculate-printer-errors-using-tray-data", true),
    HIDE_CANCEL_JOB_BUTTON("hide-cancel-job-button", true),
    APP_BUTTONS_ENABLED("app-buttons.enabled", true),
    APP_BUTTONS_HEADING("app-buttons.heading", true),
    APP_BUTTON1_URL("app-button1.url", true),
    APP_BUTTON2_URL("app-button2.url", true);    

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    /**
     * Created empty for each constant and never filled here; the getter returns the live set, so
     * anything added through it is seen by every later caller of that constant.
     */
    private final Set<String> deviceTypes;

    ToshibaConfigOption(String key, boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // Derived from safeToCopy rather than passed in, so the two flags can never disagree.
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

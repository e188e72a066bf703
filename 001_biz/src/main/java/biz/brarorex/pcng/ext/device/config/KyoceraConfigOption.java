/*
 * Lists configuration options for a second device family, covering logo, extra app button, limits,
 * login, logging, scanning, time zone and UI settings. Each constant pairs its stored key with a
 * copy flag, using the same constructor and accessors as the sibling option enums. Constant names
 * and keys don't always match; EXTRA_SUPPRESS_STACK_DUMP, for example, maps to a debug key.
 * Lookups by stored key therefore go through getKey.
 */
package biz.brarorex.pcng.ext.device.config;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum KyoceraConfigOption implements ExtDeviceConfigOption {

    CUSTOM_LOGO_FILENAME(                   "custom-logo-filename", true),

    EXTRA_APP_BUTTON_LABEL(                   "extra-app-button.label", true),
    EXTRA_APP_BUTTON_TARGET(                 "extra-app-button.target", true),

    EXTRA_SUPPRESS_STACK_DUMP(              "debug.suppress-stack-dump", true),

    LIMIT_EXTRA_APP_BUTTON_LABEL(           "limit.extra-app-button.label", true),
    LIMIT_EXTRA_APP_BUTTON_TARGET(          "limit.extra-app-button.target", true),
    LIMIT_STRICT(                           "limit.strict", true),
    LOGIN_DEVICE_ADMIN_USERS(               "login.device-admin-users", true),
    LOG_MAX_SIZE(                           "log.max-size", true),
    PERSISTENCE_SECS(                       "persistence.secs", true),
    RESTRICTED_ALLOW_BUSY_LOGIN(            "restricted.allow-busy-login", true),

    SCAN_DEFAULT_DEVICE_FUNCTION_ENABLED(   "scan.default-device-function.enabled", true),
    SCAN_DEFAULT_DEVICE_FUNCTION_SCREEN(    "scan.default-device-function.screen", true),
    SCAN_DELAY_CLEANUP(                     "scan.delay-cleanup", true),
    /**
     * This is the only constant here that is created with the copy flag off, so it alone reports
     * isNonPropagate as true.
     */
    SCAN_MIXED_ROTATE_ALL(                  "scan.mixed-rotate-all", false),
    SCAN_FAX_CONTACT_MAX_LIMIT(             "scan.fax.contact.max-limit", true),
    SCAN_PDF_HIGH_COMPRESSION(              "scan.pdf.high-compression", true),
    SCAN_PDF_SEARCHABLE(                    "scan.pdf.searchable", true),
    SCAN_USE_FILE_DEFAULT_SETTINGS(         "scan.use-file-default-settings", true),

    TIMEZONE_USE_SERVER(                    "timezone.use-server", true),
    UI_USE_LEGACY(                          "ui.use-legacy", true),
    SHOW_ACCOUNT_COLUMNS(                   "show-account-columns", true),
    ;
    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    private KyoceraConfigOption(final String key, final boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // This flag is derived rather than passed in, so the two flags never agree for any
        // constant.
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
     * This hands out the live set. Each constant exists once per class loader, so anything one
     * caller adds is seen by every later caller.
     */
    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

/*
 * Lists configuration options for a third device family, covering account prompts, held copies,
 * email, login, paper size, job release and scanning. Each constant pairs its stored key with a
 * copy flag, and the constructor derives the non-propagate flag as its inverse. Constant names and
 * keys differ in several places, so code that reads settings goes by getKey.
 */
package biz.brarorex.pcng.ext.device.config;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum LexmarkConfigOption implements ExtDeviceConfigOption {

    SHOW_ACCOUNT_CONFIRMATION(              "show-account-confirmation", true),
    /**
     * This is one of two constants created with the copy flag off; the other is
     * JOB_START_EVENT_TIMEOUT_SEC. Both report isNonPropagate as true.
     */
    HOLD_COPIES(                            "hold-copies", false),
    EMAIL_LOCKED_DESTINATION(               "email.locked-destination", true),
    LOGIN_APP_ONLY(                         "login.app-only", true),
    PAPER_SIZE_DEFAULT(                     "paper-size.default", true),
    APP_SIGN_ON(                            "app-sign-on", true),
    LOGIN_ACCOUNT_SELECTION(                "login.account-selection", true),
    SHOW_START_PROMPT(                      "show-start-prompt", true),
    RELEASE_DOCUMENT_NAME_MAX(              "release.document-name.max", true),

    WORKAROUND_MAC1386(                     "workaround.MAC-1386", true),

    JOB_START_EVENT_TIMEOUT_SEC(            "job.start-event-timeout-sec", false),

    /**
     * The prefix on these constant names isn't part of the stored key; getKey returns
     * "approved-actions" for this one.
     */
    LESF5_APPROVED_ACTIONS(                 "approved-actions", true),
    LESF5_DISABLED_BASIC_ACTIONS(           "disabled-basic-actions", true),
    PRE_LESF5_AUTH_ON_LOGIN(                "login.perform-auth", true),
    HOLD_COPIES_WAIT_FOR_PRINTHELD_EVENT(   "hold-copies.wait-for-print-held-event", true),
    LESF5_DISPLAY_LOGOUT_ICON(              "logout.display-icon", true),
    COPY_CUSTOM_JOB_UNRESTRICTED(           "copy.custom-job.unrestricted", true),
    ID_NUMBERPAD(                           "id.number-pad", true),
    SCAN_FAX_CONTACT_MAX_LIMIT(             "scan.fax.contact.max-limit", true),
    SCAN_USE_DEVICE_SETTINGS_FOR_SCAN(      "scan.use-device-settings-for-scan", true),
    ;
    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;

    private LexmarkConfigOption(final String key, final boolean safeToCopy) {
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
     * This returns the constant's own mutable set, which stays empty until some caller adds to it.
     */
    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

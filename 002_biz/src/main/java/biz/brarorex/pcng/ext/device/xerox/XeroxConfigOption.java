/*
 * Lists the configuration keys of the Xerox device integration as an ExtDeviceConfigOption enum,
 * each constant pairing its stored string key with a safe-to-copy flag. The constructor derives
 * the non-propagate flag as the exact opposite of safe-to-copy, so the two never disagree. It also
 * gives each constant its own device-type set, which starts empty. The getters expose these values
 * to code that reads or copies device settings.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

import java.util.HashSet;
import java.util.Set;

public enum XeroxConfigOption implements ExtDeviceConfigOption  {
    /**
     * A false flag, as here and for the SNMPv3 credentials, marks an option as not safe to copy,
     * which also makes it non-propagating.
     */
    CARD_MAGSTRIPE_TRACK_NO("card.magstripe-track-no", false),
    /**
     * Units are carried only in the key and constant names, such as seconds, minutes or millis. No
     * conversion happens here.
     */
    JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS("job-download-after-login-period-secs", true),
    JOB_DOWNLOAD_PERIOD_MINS("job-download-period-mins", true),
    USE_HTTPS_FOR_OFFBOX_VALIDATION("use-https-for-offbox-validation", true),
    SEND_USERS_EMAIL_ADDRESS_TO_DEVICE("send-users-email-address-to-device", true),
    TRACK_USB_PRINT_JOBS("track-usb-print-jobs", true),
    SNMP_RETRIES("snmp.retries", true),
    SNMP_TIMEOUT_MILLIS("snmp.timeout-millis", true),
    SNMP_V3_PRIVACY_PASSWORD("snmp-v3-privacy-password", false),
    USE_JOB_OWNER("use-job-owner", true),
    FAX_TO_EMAIL_USER_OVERRIDE("fax-to-email-user-override", true),
    ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS("always-use-ip-address-for-secure-access", true),
    ENABLE_SECURE_ACCESS("enable-secure-access", true),
    TRACK_SCAN_TO_IFAX_AS_FAX_JOBS("track-scan-to-ifax-as-fax-jobs", true),
    ENABLE_USB_PRINT("enable-usb-print", true),
    SNMP_V3_AUTH_USERNAME("snmp-v3-auth-username", false),
    SNMP_V3_AUTH_PASSWORD("snmp-v3-auth-password", false),
    CONFIGURE_PREAUTH_AND_PROMPTS("configure-preauth-and-prompts", true),
    INITIAL_ACCOUNT_TAB("initial-account-tab", true),
    REQUIRE_ACCOUNT_SELECTION("require-account-selection", true),
    SELECT_ACCOUNT_ON_LOGIN("select-account-on-login", true),
    SHOW_RELEASE_ON_LOGIN("show-release-on-login", true),
    REGISTER_PAPERCUT_AS_DEFAULT_APP("register-papercut-as-default-app", true),
    SET_COMMUNITY_NAME("snmpv2.set-community-name", true),
    ENABLE_PREAUTH("enable-preauth", true),
    SELECT_ACCOUNT("select-account", true),
    HOME_APP_LABEL("home-app-label", true),
    RELEASE_APP_LABEL("release-app-label", true),
    SHARED_ACCOUNT_TRUNCATE_LENGTH("shared-account-truncate-length", true),
    USE_OLD_UI_CONFIG_API("use-old-ui-config-api", true),
    ACCOUNT_CACHE_TIMEOUT_MINS("account-cache-timeout-mins", true),
    SUPPORTS_UI_REGISTRATION("supports-ui-registration", false),
    USE_SSL_FOR_APPS("use-ssl-for-apps", true),
    SCAN_PROMPT_CHECKBOX_CHECKED("scan.prompt.checkbox.checked", true),
    INTEGRATED_SCAN_JOB_COMPRESSION("integrated-scan-job-compression", true),
    LOCK_DEVICE("lock-device", true),
    FORCE_WIDGET_KEYBOARD("force-widget-keyboard", true),
    SUPPORT_SWITCH_MODE("support-switch-mode", true),
    ID_NUMBER_PAD("id.number-pad", true),
    PIN_NUMBER_PAD("pin.number-pad", true),
    GET_SCAN_IMAGE_TIMEOUT_SECS("timeout.get-scan-image-secs", true),
    /**
     * Both key and copy flag are taken from the common option, so this constant stays in step with
     * CommonConfigOption.
     */
    GUEST_ACCESS_LABEL(CommonConfigOption.GUEST_ACCESS_LABEL.getKey(), CommonConfigOption.GUEST_ACCESS_LABEL.isSafeToCopy()),
    AUTH_MODE("auth-mode", true),
    DMP_CHARGE_ACCOUNT_BY_START_TIME("dmp-device-charge-account-by-start-time", true),
    USE_SESSION_API("use-session-api", true),
    FAKE_SCAN_CAPABILITY("fake-scan-capability", true),
    USE_HTTPS_DEVICE_CONNECTION("use-https-device-connection", false),
    EDGE_ERASE_MILLIMETERS("edge-erase-millimeters", true);

    XeroxConfigOption(String key, boolean safeToCopy) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        this.nonPropagate = !safeToCopy;
        // Each constant gets a separate set, and nothing in this enum adds to it.
        this.deviceTypes = new HashSet<>();
    }

    private final String key;
    private final boolean safeToCopy;
    private final boolean nonPropagate;
    private final Set<String> deviceTypes;
    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    @Override
    public boolean isNonPropagate() {
        return nonPropagate;
    }

    /**
     * Returns the constructor's set itself, so anything added through it is seen by every later
     * caller for that constant.
     */
    @Override
    public Set<String> getDeviceTypes() {
        return deviceTypes;
    }
}

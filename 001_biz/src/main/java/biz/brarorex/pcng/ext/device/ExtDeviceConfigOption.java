/*
 * Defines a fixed list of configuration keys for external devices: each constant carries a string
 * key, a safeToCopy flag and the device type names it applies to. When the enum class initializes,
 * a static block walks every constant in declaration order and, for each one whose flag is true,
 * files it under every one of its device types in one shared static map. getSafeToCopyOptions
 * reads that map by device type name, and getKey exposes a constant's string key. The map is
 * filled only during class initialization, so every lookup sees the complete index built from all
 * constants.
 */
package biz.brarorex.pcng.ext.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Enum of all known configuration keys.
 */
public enum ExtDeviceConfigOption {
    /**
     * Each constant passes its string key, then the safeToCopy flag, then any number of device
     * type names. WELCOME_TEXT is true here, so the static block adds it to the lists for all four
     * types named.
     */
    WELCOME_TEXT("welcome-text", true, "EXT_BROTHER", "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    PERIOD_PING("period.ping", true, "EXT_HP_JEDI", "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    PERIOD_ERROR("period.error", true, "EXT_HP_JEDI", "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    /**
     * With ten device types and a true flag, this constant ends up in ten separate lists in the
     * index, one per type name below.
     */
    LIMIT_REFERENCE_PAPER_SIZE("limit-reference.paper-size", true, "EXT_KONICA_MINOLTA", "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2", "EXT_XEROX_CAA", "EXT_XEROX", "EXT_HP", "EXT_KYOCERA_MITA", "EXT_RICOH", "EXT_RICOH_V4"),
    LIMIT_REFERENCE_DUPLEX("limit-reference.duplex", true, "EXT_KONICA_MINOLTA", "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2", "EXT_XEROX_CAA", "EXT_XEROX", "EXT_HP", "EXT_KYOCERA_MITA", "EXT_RICOH", "EXT_RICOH_V4"),
    RESTRICTED_ALLOW_MULTIPLE_LOGIN("restricted.allow-multiple-login", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3", "EXT_SAMSUNG"),
    LOCALE("locale", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3", "EXT_RICOH", "EXT_RICOH_V4"),
    EMAIL_PERSONALIZED_SENDER("email.personalized-sender", true, "EXT_KONICA_MINOLTA_3", "EXT_HP", "EXT_KYOCERA_MITA", "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH", "EXT_SAMSUNG"),
    RELEASE_SHOW_COST("release-show-cost", true, "EXT_XEROX_EIP2", "EXT_FUJI_XEROX", "EXT_KYOCERA_MITA", "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH", "EXT_RICOH_V4"),
    LOGIN_SHOW_RELEASE("login.show-release", true, "EXT_FUJI_XEROX", "EXT_KYOCERA_MITA", "EXT_SAMSUNG"),

    /**
     * A false flag keeps this constant out of the index entirely, so
     * getSafeToCopyOptions("EXT_HP") and getSafeToCopyOptions("EXT_KYOCERA_MITA") never return it.
     * It still has a key and device types for other uses.
     */
    RESTRICTED_ALLOW_MULTIPLE_TXN("restricted.allow-multiple-txn", false, "EXT_HP", "EXT_KYOCERA_MITA"),

    LIMIT_REFERENCE_GRAYSCALE("limit-reference.grayscale", false, "EXT_HP", "EXT_KYOCERA_MITA"),
    RELEASE_SHOW_BUSY("release.show-busy", false, "EXT_HP", "EXT_KYOCERA_MITA", "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    /**
     * This true entry sits among false neighbours sharing the same device types, so for "EXT_HP"
     * the index holds RELEASE_LIST_FORMAT but not RELEASE_SHOW_BUSY or
     * RELEASE_SHOW_BUSY_JOB_TIMEOUT.
     */
    RELEASE_LIST_FORMAT("release.list-format", true, "EXT_HP", "EXT_KYOCERA_MITA"),
    RELEASE_SHOW_BUSY_JOB_TIMEOUT("release.show-busy.job-timeout", false, "EXT_HP", "EXT_KYOCERA_MITA", "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),

    HEADER_COLOR("header.color", true, "EXT_KYOCERA_MITA", "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    HEADER_TEXTCOLOR("header.textcolor", true, "EXT_KYOCERA_MITA", "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),

    EMAIL_PERSONALIZED_DESTINATION("email.personalized-destination", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH", "EXT_SAMSUNG"),

    // VCC Specific configs
    USE_ENCRYPTION("use-encryption", true, "EXT_VCC_ACCEPTOR", "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    LOGIN_KEYPAD_MODE("login-keypad-mode", true, "EXT_VCC_ACCEPTOR", "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    VEND_PARAMS("vend-params", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    VEND_TIMING_1("vend-timing.1", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    VEND_TIMING_2("vend-timing.2", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    COPIER_WARMUP_SECS("copier-warmup-secs", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    COPIER_TIMEOUT_SECS("copier-timeout-secs", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    RELEASE_JOB_DESC_FORMAT("release-job-desc-format", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    ACCOUNT_CODE_KEYPAD_MODE("account-code-keypad-mode", true, "EXT_VCC_CONT", "EXT_VCC_TS_CONT"),
    /**
     * False and tied to a single device type, so no list in the index contains it.
     */
    MACHINE_NO("machine-no", false, "EXT_VCC_ACCEPTOR"),
    ADD_VALUE_TIMEOUT_SECS("add-value-timeout-secs", true, "EXT_VCC_ACCEPTOR"),
    PRINTE_RECEIPTS("print-receipts", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_01("receipt-line.01", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_02("receipt-line.02", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_03("receipt-line.03", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_04("receipt-line.04", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_05("receipt-line.05", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_06("receipt-line.06", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_07("receipt-line.07", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_08("receipt-line.08", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_09("receipt-line.09", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_10("receipt-line.10", true, "EXT_VCC_ACCEPTOR"),
    RECEIPT_LINE_11("receipt-line.11", true, "EXT_VCC_ACCEPTOR"),
    MULTI_ACCOUNT_LOCAL_DESC("multi-account.local.desc", false, "EXT_VCC_ACCEPTOR"),
    MULTI_ACCOUNT_REMOTE_DESC("multi-account.remote.desc", false, "EXT_VCC_ACCEPTOR"),
    MULTI_ACCOUNT_REMOTE_HOSTNAME("multi-account.remote.hostname", false, "EXT_VCC_ACCEPTOR"),
    MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN("multi-account.remote.access-token", false, "EXT_VCC_ACCEPTOR"),
    CARD_DISPENSER_ENABLED("card-dispenser.enabled", true, "EXT_VCC_ACCEPTOR"),
    CARD_DISPENSER_CARD_COST("card-dispenser.card-cost", true, "EXT_VCC_ACCEPTOR"),
    CARD_DISPENSER_MAX_ESCROW("card-dispenser.max-escrow", true, "EXT_VCC_ACCEPTOR"),

    // Brother config
    LIMIT_REFERENCE_QUOTA_DUPLEX("limit-reference.quota.duplex", true, "EXT_BROTHER"),
    LIMIT_REFERENCE_QUOTA_PAPER_SIZE("limit-reference.quota.paper-size", true, "EXT_BROTHER"),
    LIMIT_REFERENCE_QUOTA_GRAYSCALE("limit-reference.quota.grayscale", true, "EXT_BROTHER"),
    RECEIVED_LOGS("received-logs", false, "EXT_BROTHER"),
    MAXIMUM_ACCOUNTS_LIST("maximum-accounts-list", false, "EXT_BROTHER"),
    ACCOUNTS_SEARCH_AT("accounts-search-at", false, "EXT_BROTHER"),
    LAST_USER("last-user", false, "EXT_BROTHER"),
    LAST_ACCOUNT_ID("last-account-id", false, "EXT_BROTHER"),

    // EXT_HP_JEDI specific config.
    RESTRICTED_MULTIPLE_TXNS("restricted.multiple-txns", true, "EXT_HP_JEDI"),
    /**
     * False, so getSafeToCopyOptions("EXT_HP_JEDI") leaves this key out while still returning the
     * true entries around it, such as RESTRICTED_MULTIPLE_TXNS and SOAP_INBOUND_USE_SSL.
     */
    INITIAL_SETUP_COMPLETE("initial-setup.complete", false, "EXT_HP_JEDI"),
    SOAP_INBOUND_USE_SSL("soap.inbound.use-ssl", true, "EXT_HP_JEDI"),
    ACKS_PENDING("acks.pending", false, "EXT_HP_JEDI"),
    SCTRICT_ZERO_STOP("strict-zero-stop", true, "EXT_HP_JEDI"),
    DETAILED_JOB_INFO("detailed-job-info", true, "EXT_HP_JEDI"),
    REINITIALIZATION_HOUR("reinitialization.hour", false, "EXT_HP_JEDI"),
    PROBLEMATIC_JOB_AGE_MINS("problematic-job-age-mins", false, "EXT_HP_JEDI"),

    // EXT_KONICA_MINOLTA specific config.
    LOGIN_SHOW_USER_LIST("login.show-user-list", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    LOGIN_CONFIRMATION_ENABLED("login.confirmation.enabled", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    APPNO_PULLPRINT("appno.pullprint", false, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    APPNO_AUTH("appno.auth", false, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    OPENAPI_SSLPORT("openapi.sslport", false, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    MESSAGE_WELCOME_LINE1("message.welcome.line1", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    MESSAGE_WELCOME_LINE2("message.welcome.line2", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    AUTH_SCREEN_TITLE("auth.screen.title", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    CARD_DECODER_HID("card-decoder-hid", false, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    SKIP_SETUP("skip-setup", false, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    APP_BUTTON_TITLE("app-button.title", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    USERNAME_BUTTON_LABEL("username-button.label", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    PASSWORD_BUTTON_LABEL("password-button.label", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    ID_NUMBER_BUTTON_LABEL("id-number-button.label", true, "EXT_KONICA_MINOLTA", "EXT_KONICA_MINOLTA_3"),
    /**
     * Only "EXT_KONICA_MINOLTA" is named, unlike the entries above that also name
     * "EXT_KONICA_MINOLTA_3", so this key appears in the first type's list and not the second's.
     */
    PAPER_SIZE_LARGE("paper-size.large", true, "EXT_KONICA_MINOLTA"),
    PAPER_SIZE_REGULAR("paper-size.regular", true, "EXT_KONICA_MINOLTA"),
    DUPLEX_DETECTION("duplex.detection", true, "EXT_KONICA_MINOLTA"),
    LOGIN_SHOW_ACCOUNT_LIST("login.show-account-list", true, "EXT_KONICA_MINOLTA"),
    LOGIN_SHOW_ACCOUNT("login.show-account", true, "EXT_KONICA_MINOLTA"),
    RESTRICTED_MAX_PAGES_PER_LOGIN("restricted.max-pages-per-login", true, "EXT_KONICA_MINOLTA"),
    LOGIN_SHOW_ACCOUNT_CODE("login.show-account-code", true, "EXT_KONICA_MINOLTA_3"),
    LOGIN_SHOW_ACCOUNT_SEARCH("login.show-account-search", true, "EXT_KONICA_MINOLTA_3"),
    LOGIN_HOST_BASED_ENABLED("login.host-based.enabled", false, "EXT_KONICA_MINOLTA_3"),
    DISPLAY_BALANCE("display-balance", true, "EXT_KONICA_MINOLTA_3"),
    TIMEOUT_ESCROW_MINS("timeout.escrow.mins", true, "EXT_KONICA_MINOLTA_3"),
    TIMEOUT_LATE_JOB_MINS("timeout.late-job.mins", true, "EXT_KONICA_MINOLTA_3"),
    TIMEOUT_SESSION_MINS("timeout.session.mins", true, "EXT_KONICA_MINOLTA_3"),
    COMPATIBILITY_MODE("compatibility-mode", true, "EXT_KONICA_MINOLTA_3"),
    LOGIN_CONFIRMATION_MESSAGE("login-confirmation-message", true, "EXT_KONICA_MINOLTA_3"),

    // EXT_TOSHIBA-common configs.
    LDAPS_PORT("ldaps-port", true, "EXT_TOSHIBA"),
    RELEASE_COLUMNS("release-columns", true, "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    LOCALE_OVERRIDE("locale-override", true, "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    HEADER_BACKGROUND_COLOR("header-background-color", true, "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    HEADER_FONT_COLOR("header-font-color", true, "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    HIDE_PRINTALL_BUTTON("hide-printall-button", true, "EXT_TOSHIBA", "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),

    // EXT_TOSHIBA_OKI-common configs
    V2_PORT_NUM("v2.port-num", false, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    V2_LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE("v2.limit-reference.quota.small-paper-size", true, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    V2_LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE("v2.limit-reference.quota.large-paper-size", true, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    V2_LIMIT_REFERENCE_QUOTA_DUPLEX("v2.limit-reference.quota.duplex", true, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    V2_LOG_HIGHEST_ID("v2.log-highest-id", false, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    V2_SERIAL_NUMBER("v2.serial-number", false, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),
    V2_ZERO_QUOTA_LOGOUT("v2.zero-quota-logout", true, "EXT_TOSHIBA_OKI", "EXT_TOSHIBA_V2"),

    // EXT_XEROX-common configs.
    CARD_MAGSTRIPE_TRACK_NO("card.magstripe-track-no", false, "EXT_XEROX_CAA", "EXT_XEROX_EIP2"),
    JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS("job-download-after-login-period-secs", true, "EXT_XEROX_CAA", "EXT_XEROX_EIP2"),
    /**
     * Also names "EXT_XEROX", unlike the entry above, so the "EXT_XEROX" list gains this key but
     * not JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS.
     */
    JOB_DOWNLOAD_PERIOD_MINS("job-download-period-mins", true, "EXT_XEROX_CAA", "EXT_XEROX_EIP2", "EXT_XEROX"),
    LOGIN_INSTRUCTION("login-instruction", true, "EXT_XEROX_CAA", "EXT_XEROX_EIP2"),
    USE_HTTPS_FOR_OFFBOX_VALIDATION("use-https-for-offbox-validation", true, "EXT_XEROX_CAA", "EXT_XEROX_EIP2", "EXT_XEROX"),

    // EXT_XEROX_CAA-specific configs.
    SNMP_V3_PRIVACY_PASSWORD("snmp-v3-privacy-password", false, "EXT_XEROX_CAA"),

    // EXT_XEROX_EIP2-Specific Configs
    CONFIGURE_PREAUTH_AND_PROMPTS("configure-preauth-and-prompts", true, "EXT_XEROX_EIP2"),
    INITIAL_ACCOUNT_TAB("initial-account-tab", true, "EXT_XEROX_EIP2"),
    REQUIRE_ACCOUNT_SELECTION("require-account-selection", true, "EXT_XEROX_EIP2"),
    SELECT_ACCOUNT_ON_LOGIN("select-account-on-login", true, "EXT_XEROX_EIP2"),
    SHOW_RELEASE_ON_LOGIN("show-release-on-login", true, "EXT_XEROX_EIP2"),
    SET_COMMUNITY_NAME("set-community-name", true, "EXT_XEROX_EIP2"),

    // EXT_XEROX-specific configs
    AUTH_MODE("auth-mode", true, "EXT_XEROX"),

    // EXT_FUJI_XEROX-specific configs.
    LOGS_ACTIVE_JOB_IDS("logs.active-job-ids", false, "EXT_FUJI_XEROX"),
    LOGS_LAST_JOB_ID("logs.last-job-id", false, "EXT_FUJI_XEROX"),
    LOGS_LAST_LOG_NO("logs.last-log-no", false, "EXT_FUJI_XEROX"),
    LOGS_DEVICE_IDENTIFIER("logs.device-identifier", false, "EXT_FUJI_XEROX"),
    INSTALLED_PLUGIN_ID("installed-plugin-id", false, "EXT_FUJI_XEROX"),
    FORCE_PLUGIN_INSTALL("force-plugin-install", false, "EXT_FUJI_XEROX"),

    // EXT_HP-specific configs.
    SCREEN_SMALL("screen.small", false, "EXT_HP"),

    // EXT_KYOCERA_MITA-specific configs.
    RESTRICTED_ALLOW_BUSY_LOGIN("restricted.allow-busy-login", true, "EXT_KYOCERA_MITA"),
    LOGIN_DEVICE_ADMIN_USERS("login.device-admin-users", false, "EXT_KYOCERA_MITA"),
    LIMIT_STRICT("limit.strict", true, "EXT_KYOCERA_MITA"),
    LIMIT_EXTRA_APP_BUTTON_TARGET("limit.extra-app-button.target", false, "EXT_KYOCERA_MITA"),
    LIMIT_EXTRA_APP_BUTTON_LABEL("limit.extra-app-button.label", false, "EXT_KYOCERA_MITA"),
    LOG_MAX_SIZE("log.max-size", true, "EXT_KYOCERA_MITA"),

    // EXT_LEXMARK-series-specific configs.
    SHOW_ACCOUNT_CONFIRMATION("show-account-confirmation", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    HOLD_COPIES("hold-copies", false, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    EMAIL_LOCKED_DESTINATION("email.locked-destination", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    LOGIN_APP_ONLY("login.app-only", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    PAPER_SIZE_DEFAULT("paper-size.default", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    APP_SIGN_ON("app-sign-on", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),
    LOGIN_ACCOUNT_SELECTION("login.account-selection", true, "EXT_LEXMARK", "EXT_LEXMARK_DELL", "EXT_LEXMARK_OKI", "EXT_LEXMARK_TOSH"),

    // EXT_SAMSUNG-specific configs.
    EMAIL_LOCKED_SENDER("email.locked-sender", true, "EXT_SAMSUNG"),
    LOGIN_SELECT_FUNCTION("login.select-function", true, "EXT_SAMSUNG"),

    // EXT_RICOH-series-specific configs.
    SUPRESS_WELCOME_SCREEN("suppress-welcome-screen", true, "EXT_RICOH"),
    APP_BUTTON1_LABEL("app-button1.label", false, "EXT_RICOH", "EXT_RICOH_V4"),
    APP_BUTTON1_PRODUCT_ID("app-button1.product-id", false, "EXT_RICOH", "EXT_RICOH_V4"),
    APP_BUTTON2_LABEL("app-button2.label", false, "EXT_RICOH", "EXT_RICOH_V4"),
    APP_BUTTON2_PRODUCT_ID("app-button2.product-id", false, "EXT_RICOH", "EXT_RICOH_V4"),

    // RICOH_V4 specific
    SESSION_PAGE_LIMIT("session-page-limit", true, "EXT_RICOH_V4"),
    GLOBAL_SCAN_NX_SSO_ENABLED("global-scan-nx-sso.enabled", true, "EXT_RICOH_V4"),
    GLOBAL_SCAN_NX_SSO_DOMAIN("global-scan-nx-sso.domain", true, "EXT_RICOH_V4"),
    GLOBAL_SCAN_NX_SSO_HOME_DIR_TEMPLATE("global-scan-nx-sso.home-dir-template", true, "EXT_RICOH_V4"),
    PERMISSION_PRODUCT_IDS("permission-product-ids", false, "EXT_RICOH_V4"),
    SCAN_TO_ME_ENABLED("scan-to-me.enabled", true, "EXT_RICOH_V4"),
    SCAN_TO_ME_LABEL("scan-to-me.label", true, "EXT_RICOH_V4"),
    CARD_READER_ALLOW_SLEEP("card-reader.allow-sleep", true, "EXT_RICOH_V4"),
    /**
     * The semicolon ends the constant list; new constants go before it, and their position sets
     * their place in each indexed list because the static block follows declaration order.
     */
    ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS("account-confirm.auto-switch.seconds", true, "EXT_RICOH_V4");

    /**
     * String key returned by getKey; constants do not check one another for duplicate keys.
     */
    private String key;
    /**
     * Decides whether the static block indexes this constant at all; it is read nowhere else in
     * the enum.
     */
    private boolean safeToCopy;
    /**
     * Built once in the constructor from the varargs names and read only by the static block.
     */
    private Set<String> deviceTypes;
    /**
     * Maps a device type name to the true-flagged constants naming it. It must be declared before
     * the static block, which writes into it; an enum constructor cannot refer to this
     * non-constant static field, which is why the indexing is done in a static block rather than
     * per constant.
     */
    private static Map<String, Collection<ExtDeviceConfigOption>> deviceType2SafeCopy = new HashMap<>();

    // Index the options that are safe to copy by device type.
    static {
        // values() returns constants in declaration order, so each list built here keeps that
        // order.
        for (ExtDeviceConfigOption val : values()) {
            if (val.safeToCopy) {
                // The iteration order of the HashSet does not matter, because each device type
                // gets its own list and the constant is appended once to each.
                for (String deviceType : val.deviceTypes) {
                    Collection<ExtDeviceConfigOption> safeCopyConfigs = deviceType2SafeCopy.get(deviceType);
                    // A type's list is created on the first true constant naming it, so types
                    // named only by false constants never get a map entry.
                    if (safeCopyConfigs == null) {
                        safeCopyConfigs = new ArrayList<>();
                        deviceType2SafeCopy.put(deviceType, safeCopyConfigs);
                    }
                    // Because deviceTypes is a set, a constant is added at most once to any one
                    // type's list.
                    safeCopyConfigs.add(val);
                }
            }
        }
    }

    /**
     * Enum constructors run once per constant while the class initializes, before the static
     * block.
     */
    private ExtDeviceConfigOption(String key, boolean safeToCopy, String... deviceTypes) {
        this.key = key;
        this.safeToCopy = safeToCopy;
        // Copying the names into a HashSet drops repeats, so a constant listing a type twice is
        // still indexed once for it; an empty varargs list gives an empty set and the constant is
        // never indexed.
        this.deviceTypes = new HashSet<>(Arrays.asList(deviceTypes));
    }

    /**
     * Returns the dotted or hyphenated string passed first to the constructor, for example
     * "period.ping" for PERIOD_PING.
     */
    public String getKey() {
        return key;
    }

    /**
     * Looks up the list built in the static block and returns it as stored, not as a new
     * collection, so changes made by a caller would be seen by later callers for the same type. An
     * unknown name, a name used only by false constants, or null (which HashMap.get accepts)
     * returns null rather than an empty collection. For example, "EXT_SAMSUNG" yields
     * RESTRICTED_ALLOW_MULTIPLE_LOGIN, EMAIL_PERSONALIZED_SENDER, LOGIN_SHOW_RELEASE,
     * EMAIL_PERSONALIZED_DESTINATION, EMAIL_LOCKED_SENDER and LOGIN_SELECT_FUNCTION, in that
     * order.
     */
    public static Collection<ExtDeviceConfigOption> getSafeToCopyOptions(String deviceType) {
        return deviceType2SafeCopy.get(deviceType);
    }
}

/*
 * Each constant pairs a key string with one flag saying whether the option may be copied to
 * another device. isSafeToCopy returns that flag and isNonPropagate returns its inverse, so one
 * constructor argument decides both. Each constant also keeps its own set of device type names,
 * which getDeviceTypes hands out directly for callers to read or fill.
 */
package com.papercut.server.lang.ext.device;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration options shared by several device types. Each device type registers the ones it uses with
 * {@link ExtDeviceConfigOptionRegistry}. Options that are not safe to copy do not propagate to slave devices.
 */
public enum CommonConfigOption implements ExtDeviceConfigOption {
    /**
     * The second argument is the copy flag. Seven of the 44 constants pass false:
     * LIMIT_REFERENCE_GRAYSCALE, RESTRICTED_ALLOW_MULTIPLE_TXN, the two RELEASE_SHOW_BUSY options,
     * both app button labels and DEVICE_CONFIG_STATE.
     */
    WELCOME_TEXT("welcome-text", true),
    PERIOD_PING("period.ping", true),
    PERIOD_ERROR("period.error", true),
    PORT_NUM("port-num", true),
    NETWORK_MAX_BACKOFF_MILLIS("network.max-backoff-millis", true),
    LIMIT_REFERENCE_PAPER_SIZE("limit-reference.paper-size", true),
    LIMIT_REFERENCE_DUPLEX("limit-reference.duplex", true),
    LIMIT_REFERENCE_GRAYSCALE("limit-reference.grayscale", false),
    LOCALE("locale", true),
    LOCALE_OVERRIDE("locale-override", true),
    HEADER_COLOR("header.color", true),
    HEADER_TEXTCOLOR("header.textcolor", true),
    EMAIL_PERSONALIZED_SENDER("email.personalized-sender", true),
    EMAIL_PERSONALIZED_DESTINATION("email.personalized-destination", true),
    RESTRICTED_ALLOW_MULTIPLE_LOGIN("restricted.allow-multiple-login", true),
    RESTRICTED_ALLOW_MULTIPLE_TXN("restricted.allow-multiple-txn", false),
    RESTRICTED_MULTIPLE_TXNS("restricted.multiple-txns", true),
    RELEASE_SHOW_COST("release-show-cost", true),
    RELEASE_SHOW_BUSY("release.show-busy", false),
    RELEASE_SHOW_BUSY_JOB_TIMEOUT("release.show-busy.job-timeout", false),
    RELEASE_LIST_FORMAT("release.list-format", true),
    SKIP_RELEASE_WITH_NO_JOBS("skip-release-screen-when-no-jobs", true),
    DIRECT_TO_RELEASE_PAGE("direct-to-release-page", true),
    LOGIN_SHOW_RELEASE("login.show-release", true),
    LOGIN_RELEASE_SHOW_COST("login.release.show-cost", true),
    LOGIN_INSTRUCTION("login-instruction", true),
    LOGIN_SELECT_FUNCTION("login.select-function", true),
    DEVICE_FUNCTIONS_ON_LOGIN("device-functions-on-login", true),
    USE_NUMERIC_INPUT_FOR_ID("use-numeric-input-for-id", true),
    SWIPE_TO_LOGOUT("swipe-to-logout", true),
    GUEST_ACCESS_LABEL("guest-access.label", true),
    ACCESS_DEVICE_BUTTON_LABEL("access-device-button.label", true),
    INTEGRATED_SCANNING_BUTTON_LABEL("integrated-scanning-button.label", true),
    APP_BUTTON1_LABEL("app-button1.label", false),
    APP_BUTTON2_LABEL("app-button2.label", false),
    ACCOUNTS_INITIAL_TAB("accounts.initial-tab", true),
    ACCOUNTS_CODE_SEARCH_LABEL("accounts.code-search.label", true),
    ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS("account-confirm.auto-switch.seconds", true),
    BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT("bypass-selection-for-default-shared-account", true),
    TIMEOUT_SCAN_PROMPT_SECS("timeout.scan-prompt-send.secs", true),
    TIMEOUT_COMPLETE_SCAN_JOB_SECS("timeout.complete-scan-job.secs", true),
    SCAN_PROMPT_CHECKBOX_CHECKED("scan-prompt.checkbox-checked", true),
    SCAN_HIGH_COMPRESSION_PDF_ENABLED("scan.high-compression-pdf.enabled", true),
    DEVICE_CONFIG_STATE("device-config-state", false);

    private final String _key;
    private final boolean _safeToCopy;
    /**
     * Starts empty for every constant. Enum constants are single instances, so each set is shared
     * by all code in the JVM for the life of the program.
     */
    private final Set<String> _deviceTypes = new HashSet<>();

    CommonConfigOption(String key, boolean safeToCopy) {
        _key = key;
        _safeToCopy = safeToCopy;
    }

    @Override
    public String getKey() {
        return _key;
    }

    @Override
    public boolean isSafeToCopy() {
        return _safeToCopy;
    }

    @Override
    public boolean isNonPropagate() {
        // Derived from the same flag, so the two answers always disagree. For example,
        // DEVICE_CONFIG_STATE gives false from isSafeToCopy and true here, while WELCOME_TEXT
        // gives the reverse.
        return !_safeToCopy;
    }

    @Override
    public Set<String> getDeviceTypes() {
        // Returns the live set itself, not a copy. Anything a caller adds is seen by every later
        // caller of this constant.
        return _deviceTypes;
    }
}

/*
 * Defines the string keys used to look up device configuration values. Each key is a fixed prefix
 * joined to a suffix, which gives three groups: ext-device, system and settings. For example,
 * EXT_DEVICE_HEADER_COLOR resolves to "ext-device.samsung.header.color". SettingsWrapper uses the
 * settings keys both to seed its defaults and to read and write values.
 */
package biz.brarorex.samsung.util;

/**
 * Holds only static constants. Because each one is a compile-time constant string, the compiler
 * copies its value into the classes that use it, so changing a key means recompiling those
 * classes.
 */
public final class ConfigKey {

    /**
     * Prefix for the ext-device group. It ends with a dot, so the suffixes below are appended
     * without one.
     */
    private final static String EXT_DEVICE_PREFIX = "ext-device.samsung.";
    /**
     * Prefix for the system group. Its keys use lower-case, hyphenated suffixes, like the
     * ext-device group.
     */
    private final static String SYSTEM_PREFIX = "system.";
    /**
     * Prefix for the settings group. Unlike the other groups, its suffixes are camelCase, so for
     * example SETTINGS_SERVER_PORT_HTTP is "settings.serverPortHttp".
     */
    private final static String SETTINGS_PREFIX = "settings.";

    // ext-device.xxx
	
    public final static String EXT_DEVICE_DELETE_BLOCKED_JOBS_AFTER_MINS = EXT_DEVICE_PREFIX + "delete-blocked-jobs-after-mins";
    /**
     * Keys are matched exactly as map keys, so a suffix must match the stored name character for
     * character, including its hyphens and dots.
     */
    public final static String EXT_DEVICE_DELETE_BLOCKED_JOBS_ON_LOGOUT = EXT_DEVICE_PREFIX + "delete-blocked-jobs-on-logout";
    public final static String EXT_DEVICE_EMAIL_LOCKED_SENDER = EXT_DEVICE_PREFIX + "email.locked-sender"; 
    public final static String EXT_DEVICE_EMAIL_PERSONALIZED_SENDER = EXT_DEVICE_PREFIX + "email.personalized-sender"; 
    public final static String EXT_DEVICE_EMAIL_PERSONALIZED_DESTINATION = EXT_DEVICE_PREFIX + "email.personalized-destination"; 
    public final static String EXT_DEVICE_HEADER_COLOR = EXT_DEVICE_PREFIX + "header.color";
    public final static String EXT_DEVICE_HEADER_TEXTCOLOR = EXT_DEVICE_PREFIX + "header.textcolor";
    public final static String EXT_DEVICE_LOGIN_SHOW_RELEASE = EXT_DEVICE_PREFIX + "login.show-release";
    public final static String EXT_DEVICE_LOGIN_SELECT_FUNCTION = EXT_DEVICE_PREFIX + "login.select-function";
    public final static String EXT_DEVICE_RELEASE_SHOW_BUSY_JOB_TIMEOUT = EXT_DEVICE_PREFIX + "release.show-busy.job-timeout";
    public final static String EXT_DEVICE_RESTRICTED_ALLOW_MULTIPLE_LOGIN = EXT_DEVICE_PREFIX + "restricted.allow-multiple-login";

    
    // system.xxx
    
    public final static String SYSTEM_AUTH_ID_LOGIN_REQUIRES_PIN = SYSTEM_PREFIX + "auth-id-login-requires-pin";
    /**
     * For example, this key resolves to "system.account-confirmation".
     */
    public final static String SYSTEM_ACCOUNT_CONFIRMATION = SYSTEM_PREFIX + "account-confirmation";
    public final static String SYSTEM_ALLOWED_AUTH_MODES = SYSTEM_PREFIX + "allowed-auth-modes";
    public final static String SYSTEM_AUTH_MASK_ID_NUMBER = SYSTEM_PREFIX + "auth-mask-id-number";
    public final static String SYSTEM_AUTO_LOGIN_USER_NAME = SYSTEM_PREFIX + "auto-login-user-name";
    public final static String SYSTEM_CONFIG_LAST_UPDATED = SYSTEM_PREFIX + "config-last-updated";
    public final static String SYSTEM_INACTIVITY_TIMEOUT_SECS = SYSTEM_PREFIX + "inactivity-timeout-secs"; 
    public final static String SYSTEM_DEVICE_FUNCTION = SYSTEM_PREFIX + "device-function";
    public final static String SYSTEM_DISABLED_BY_ADMIN = SYSTEM_PREFIX + "disabled-by-admin";

    // settings.xxx

    public final static String SETTINGS_DEVICE_NAME = SETTINGS_PREFIX + "deviceName";
    /**
     * Every settings key in this group gets a default value in both SettingsWrapper constructors,
     * so a lookup finds an entry even when the device stores none.
     */
    public final static String SETTINGS_LOCALE_OVERRIDE = SETTINGS_PREFIX + "localeOverride";
    public final static String SETTINGS_SERVER_HOSTNAME = SETTINGS_PREFIX + "serverHostname";
    /**
     * The binary and HTTP ports have separate keys. SettingsWrapper defaults them to "9192" and
     * "9191" respectively.
     */
    public final static String SETTINGS_SERVER_PORT_BINARY = SETTINGS_PREFIX + "serverPort";
    public final static String SETTINGS_SERVER_PORT_HTTP = SETTINGS_PREFIX + "serverPortHttp";
    public final static String SETTINGS_DEBUG_MODE = SETTINGS_PREFIX + "debugMode";
    public final static String SETTINGS_SYSLOG_SERVER = SETTINGS_PREFIX + "syslogServer";
    public final static String SETTINGS_SERVER_CONNECTION = SETTINGS_PREFIX + "serverConnection";
    public final static String SETTINGS_SERVER_ACCEPT = SETTINGS_PREFIX + "serverAccept";
    /**
     * The fingerprint and the certificate keys that follow all default to an empty string in
     * SettingsWrapper.
     */
    public final static String SETTINGS_SERVER_FINGERPRINT = SETTINGS_PREFIX + "serverFingerprint";
    public final static String SETTINGS_CERTIFICATE_SUBJECT = SETTINGS_PREFIX + "certificateSubject";
    public final static String SETTINGS_CERTIFICATE_ISSUER = SETTINGS_PREFIX + "certificateIssuer";
    public final static String SETTINGS_CERTIFICATE_VALID_FROM = SETTINGS_PREFIX + "certificateValidFrom";
    public final static String SETTINGS_CERTIFICATE_VALID_TO = SETTINGS_PREFIX + "certificateValidTo";

}

/*
 * Maps each device setting that the Toshiba integration reads or writes to the config option that
 * stores it, so callers name one enum constant whatever the device generation. Each constant holds
 * a main option and, when declared with two arguments, a second option for devices older than V3.
 * Callers pass the device's ToshibaDeviceVersion to option(). It returns the pre-V3 option when
 * one exists and the version is before V3, and the main option in every other case. The enum also
 * carries string constants for config key prefixes, force-account-mode values and a scan-prompt
 * timeout default.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;

public enum ToshibaConfig {
    /**
     * A constant given one option uses it for every device version, even when that option comes
     * from the V2 or V3 option set, because its pre-V3 slot stays null.
     */
    LIMIT_REF_PAPER_SIZE(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE),
    LIMIT_REF_DUPLEX(CommonConfigOption.LIMIT_REFERENCE_DUPLEX),
    LIMIT_REF_GRAYSCALE(CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE),
    SKIP_RELEASE_WITH_NO_JOBS(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS),
    RELEASE_SHOW_COST(CommonConfigOption.RELEASE_SHOW_COST),
    LOGIN_INSTRUCTION(CommonConfigOption.LOGIN_INSTRUCTION),
    INITIAL_NATIVE_SCREEN(ToshibaV3ConfigOption.INITIAL_NATIVE_SCREEN),
    DEVICE_FUNCTIONS_ON_LOGIN(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN),
    /**
     * Two-argument constants list the V3 option first and the pre-V3 option second; swapping the
     * order would send older devices to the newer key and newer devices to the legacy one.
     */
    LIMIT_REF_QUOTA_DUPLEX(ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX,
            ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX),
    LIMIT_REF_QUOTA_LARGE_PAPER_SIZE(ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE,
            ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE),
    LIMIT_REF_QUOTA_SMALL_PAPER_SIZE(ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE,
            ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE),
    RELEASE_COLUMNS(ToshibaConfigOption.RELEASE_COLUMNS),
    WELCOME_TEXT(CommonConfigOption.WELCOME_TEXT),
    LOCALE_OVERRIDE(CommonConfigOption.LOCALE_OVERRIDE),
    HEADER_FONT_COLOR(ToshibaConfigOption.HEADER_FONT_COLOR),
    HEADER_BACKGROUND_COLOR(ToshibaConfigOption.HEADER_BACKGROUND_COLOR),
    HIDE_PRINTALL_BUTTON(ToshibaConfigOption.HIDE_PRINTALL_BUTTON),
    HIDE_CANCEL_JOB_BUTTON(ToshibaConfigOption.HIDE_CANCEL_JOB_BUTTON),
    DIRECT_TO_RELEASE_PAGE(CommonConfigOption.DIRECT_TO_RELEASE_PAGE),
    SHOW_PRINTER_ERRORS(ToshibaConfigOption.SHOW_PRINTER_ERRORS),
    SHOW_JOB_STATUS_BUTTON(ToshibaConfigOption.SHOW_JOB_STATUS_BUTTON),
    NO_ACCESS_ON_PRINTER_ERRORS(ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS),
    NO_ACCESS_ON_PRINTER_ERRORS_TEXT(ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS_TEXT),
    CALC_PRINTER_ERRORS_USING_TRAY_DATA(ToshibaConfigOption.CALCULATE_PRINTER_ERRORS_USING_TRAY_DATA),
    JOBLOG_HIGHEST_ID(ToshibaV3ConfigOption.LOG_HIGHEST_ID, ToshibaV2ConfigOption.LOG_HIGHEST_ID),
    /**
     * For example, a device whose version is before V3 resolves DEVICE_PORT to
     * ToshibaV2ConfigOption.PORT_NUM, while V3 and later resolve it to
     * CommonConfigOption.PORT_NUM.
     */
    DEVICE_PORT(CommonConfigOption.PORT_NUM, ToshibaV2ConfigOption.PORT_NUM),
    DEVICE_SCANNING_PORT(ToshibaV3ConfigOption.SCAN_PORT_NUM),
    SERIAL_NUMBER(ToshibaV3ConfigOption.SERIAL_NUMBER, ToshibaV2ConfigOption.SERIAL_NUMBER),
    FIRMWARE_NUMBER(ToshibaV3ConfigOption.FIRMWARE_NUMBER, ToshibaV2ConfigOption.FIRMWARE_NUMBER),
    ZERO_QUOTA_LOGOUT(ToshibaV2ConfigOption.ZERO_QUOTA_LOGOUT),
    SET_RBAC(ToshibaV2ConfigOption.SET_ROLES),
    ODCA_SECURE(ToshibaV3ConfigOption.SECURE_ODCA, ToshibaV2ConfigOption.SECURE_ODCA),
    SECURE_APP_SERVER_URL(ToshibaV3ConfigOption.SECURE_APP_SERVER_URL, ToshibaV2ConfigOption.SECURE_APP_SERVER_URL),
    SECURE_SCANNING(ToshibaV3ConfigOption.SECURE_SCANNING),
    OVERRUN_OFFSET(ToshibaV3ConfigOption.OVERRUN_OFFSET, ToshibaV2ConfigOption.OVERRUN_OFFSET),
    LOGIN_CREDIT_CHECK(ToshibaV3ConfigOption.LOGIN_CREDIT_CHECK, ToshibaV2ConfigOption.LOGIN_CREDIT_CHECK),
    DELETE_SUSPENDED_JOBS_ON_LOGOUT(ToshibaV3ConfigOption.DELETE_SUSPENDED_JOBS_ON_LOGOUT,
            ToshibaV2ConfigOption.DELETE_SUSPENDED_JOBS_ON_LOGOUT),
    FORCE_ACCOUNT_MODE(ToshibaV2ConfigOption.FORCE_ACCOUNT_MODE),
    APP_BUTTONS_HEADING(ToshibaConfigOption.APP_BUTTONS_HEADING),
    APP_BUTTONS_ENABLED(ToshibaConfigOption.APP_BUTTONS_ENABLED),
    APP_BUTTON1_LABEL(CommonConfigOption.APP_BUTTON1_LABEL),
    APP_BUTTON2_LABEL(CommonConfigOption.APP_BUTTON2_LABEL),
    APP_BUTTON1_URL(ToshibaConfigOption.APP_BUTTON1_URL),
    APP_BUTTON2_URL(ToshibaConfigOption.APP_BUTTON2_URL),
    TIMEOUT_SCAN_PROMPT_SECS(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS),
    TIMEOUT_COMPLETE_SCAN_JOB_SECS(CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS),
    GUEST_ACCESS_LABEL(CommonConfigOption.GUEST_ACCESS_LABEL),
    ACCESS_DEVICE_BUTTON_LABEL(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL),
    INTEGRATED_SCANNING_BUTTON_LABEL(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL),
    DISABLE_OCR(ToshibaV3ConfigOption.DISABLE_OCR),
    SCAN_PROMPT_CHECKBOX_CHECKED(ToshibaV3ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED),
    SCAN_PDF_PREFERRED_FORMAT(ToshibaV3ConfigOption.SCAN_PDF_PREFERRED_FORMAT),
    SCAN_TIFF_PREFERRED_FORMAT(ToshibaV3ConfigOption.SCAN_TIFF_PREFERRED_FORMAT),
    SCAN_JPEG_PREFERRED_FORMAT(ToshibaV3ConfigOption.SCAN_JPEG_PREFERRED_FORMAT),
    SCAN_PDF_COMPRESSION(ToshibaV3ConfigOption.SCAN_PDF_COMPRESSION),
    SCAN_TIFF_COMPRESSION(ToshibaV3ConfigOption.SCAN_TIFF_COMPRESSION),
    SCAN_JPEG_COMPRESSION(ToshibaV3ConfigOption.SCAN_JPEG_COMPRESSION),
    BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT(CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT);

    private final ExtDeviceConfigOption option;
    /**
     * Null when the constant was built with one argument, which makes option() ignore the version
     * it is given.
     */
    private final ExtDeviceConfigOption optionBeforeV3;

    /**
     * Both prefixes end in a dot, so a key can be appended straight after them.
     */
    public static final String TOSHIBA_PREFIX = "ext-device.toshiba.";
    public static final String OKI_PREFIX = "ext-device.oki.";

    public static final String FORCE_ACCOUNT_MODE_QUOTA = "quota";
    public static final String FORCE_ACCOUNT_MODE_LOCK_SCREEN = "lockscreen";

    public static final String TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE = "30";

    /**
     * Delegates with a null pre-V3 option, so constants built this way resolve to the same option
     * for every version.
     */
    ToshibaConfig(ExtDeviceConfigOption configOption) {
        this(configOption, null);
    }

    ToshibaConfig(ExtDeviceConfigOption configOption, ExtDeviceConfigOption configOptionBeforeV3) {
        this.option = configOption;
        this.optionBeforeV3 = configOptionBeforeV3;
    }

    /**
     * Get the config option for a given device version
     * 
     * This supports a config which is legacy but replaced with something else
     * newer. It's a very simple mechanism - if you don't specify the
     * "beforeV3" path for a unified config enum, it will be the default no
     * matter what - i.e. the version set would be ignored.
     *
     * @return The appropriate config option to use to read/write config for
     *         the device
     */
    public ExtDeviceConfigOption option(ToshibaDeviceVersion version) {
        // version must not be null, since before() is called on it first; the null check on
        // optionBeforeV3 is only reached for versions before V3.
        if (version.before(ToshibaDeviceVersion.V3) && (optionBeforeV3 != null)) {
            return optionBeforeV3;
        } else {
            return option;
        }
    }
}

/*
 * Registers five external device types (Toshiba v1, Toshiba Eraser, Toshiba v2, OKI and Toshiba
 * v3+) with the injected ExtDeviceTypeRegistry when the Spring bean starts. Each type is built
 * with ExtDeviceTypeBuilder and added together with one of the static configuration option lists.
 * The v2, OKI and v3+ types all start from one shared template builder. The constructor stores the
 * registry, and init() then uses it to do all of the registering.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.eraser.ToshibaEraserExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaV2ExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaV3ExtDevice;

import com.github.zafarkhaja.semver.Version;
import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.papercut.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.papercut.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component this class is created by the container, which supplies the registry and
 * then calls init().
 */
@Component
public class ToshibaDeviceTypeRegistration {

    /**
     * The lists below are made with List.of, so they cannot be changed. Building them throws a
     * NullPointerException during class initialisation if any option constant is null.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ToshibaDeviceTypeRegistration.class);
    // v1&2, used in the device type not v3
    static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V1_V2_COMMON = List.of(
            CommonConfigOption.WELCOME_TEXT, CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX, CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
            CommonConfigOption.LOCALE_OVERRIDE, ToshibaConfigOption.LDAPS_PORT, ToshibaConfigOption.RELEASE_COLUMNS,
            ToshibaConfigOption.HEADER_BACKGROUND_COLOR, ToshibaConfigOption.HEADER_FONT_COLOR,
            ToshibaConfigOption.HIDE_PRINTALL_BUTTON, ToshibaConfigOption.SHOW_PRINTER_ERRORS,
            ToshibaConfigOption.SHOW_JOB_STATUS_BUTTON, ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS,
            ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS_TEXT,
            ToshibaConfigOption.CALCULATE_PRINTER_ERRORS_USING_TRAY_DATA,
            ToshibaConfigOption.HIDE_CANCEL_JOB_BUTTON, CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
            ToshibaV2ConfigOption.SET_ROLES, ToshibaConfigOption.APP_BUTTONS_ENABLED,
            ToshibaConfigOption.APP_BUTTONS_HEADING, CommonConfigOption.APP_BUTTON1_LABEL,
            CommonConfigOption.APP_BUTTON2_LABEL, ToshibaConfigOption.APP_BUTTON1_URL,
            ToshibaConfigOption.APP_BUTTON2_URL, ToshibaV2ConfigOption.FORCE_ACCOUNT_MODE,
            ToshibaV2ConfigOption.FIRMWARE_NUMBER
    );
    // v2 only
    static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V2_ONLY = List.of(
            ToshibaV2ConfigOption.PORT_NUM, ToshibaV2ConfigOption.SECURE_ODCA,
            ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE,
            ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE,
            ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX, ToshibaV2ConfigOption.LOG_HIGHEST_ID,
            ToshibaV2ConfigOption.SERIAL_NUMBER, ToshibaV2ConfigOption.ZERO_QUOTA_LOGOUT,
            ToshibaV2ConfigOption.OVERRUN_OFFSET, ToshibaV2ConfigOption.LOGIN_CREDIT_CHECK,
            ToshibaV2ConfigOption.DELETE_SUSPENDED_JOBS_ON_LOGOUT, ToshibaV2ConfigOption.SECURE_APP_SERVER_URL
       );

    // V2 is the sum of those, in the same order
    static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V2 = Collections.unmodifiableList(
            Stream.concat(CONFIG_OPTIONS_V1_V2_COMMON.stream(), CONFIG_OPTIONS_V2_ONLY.stream())
                    .collect(Collectors.toList()));

    // v3+
    static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V3 = List.of(
            // Common
            CommonConfigOption.WELCOME_TEXT, CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX, CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
            CommonConfigOption.LOCALE_OVERRIDE,

            // To Toshiba v3
            ToshibaConfigOption.LDAPS_PORT, ToshibaConfigOption.SHOW_PRINTER_ERRORS,
            ToshibaConfigOption.SHOW_JOB_STATUS_BUTTON, ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS,
            ToshibaConfigOption.CALCULATE_PRINTER_ERRORS_USING_TRAY_DATA, ToshibaConfigOption.HIDE_CANCEL_JOB_BUTTON,
            CommonConfigOption.DIRECT_TO_RELEASE_PAGE, ToshibaV3ConfigOption.FIRMWARE_NUMBER,
            ToshibaConfigOption.APP_BUTTONS_ENABLED, CommonConfigOption.APP_BUTTON1_LABEL,
            CommonConfigOption.APP_BUTTON2_LABEL, ToshibaConfigOption.APP_BUTTON1_URL,
            ToshibaConfigOption.APP_BUTTON2_URL,

            // To Toshiba v2+
            CommonConfigOption.PORT_NUM, ToshibaV3ConfigOption.SECURE_ODCA,
            ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE,
            ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE,
            ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX, ToshibaV3ConfigOption.LOG_HIGHEST_ID,
            ToshibaV3ConfigOption.SERIAL_NUMBER, ToshibaV3ConfigOption.OVERRUN_OFFSET,
            ToshibaV3ConfigOption.LOGIN_CREDIT_CHECK, ToshibaV3ConfigOption.DELETE_SUSPENDED_JOBS_ON_LOGOUT,

            ToshibaConfigOption.HEADER_BACKGROUND_COLOR, ToshibaConfigOption.HEADER_FONT_COLOR,

            // Common
            ToshibaV3ConfigOption.SECURE_APP_SERVER_URL, CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
            CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS, CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
            CommonConfigOption.RELEASE_SHOW_COST, CommonConfigOption.LOGIN_INSTRUCTION,
            CommonConfigOption.GUEST_ACCESS_LABEL, CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
            CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL, ToshibaV3ConfigOption.SCAN_PORT_NUM,
            ToshibaV3ConfigOption.INITIAL_NATIVE_SCREEN,
            CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN, ToshibaV3ConfigOption.SECURE_SCANNING,
            ToshibaV3ConfigOption.DISABLE_OCR, CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,
            ToshibaV3ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED, ToshibaV3ConfigOption.SCAN_PDF_PREFERRED_FORMAT,
            ToshibaV3ConfigOption.SCAN_TIFF_PREFERRED_FORMAT, ToshibaV3ConfigOption.SCAN_JPEG_PREFERRED_FORMAT,
            ToshibaV3ConfigOption.SCAN_PDF_COMPRESSION, ToshibaV3ConfigOption.SCAN_TIFF_COMPRESSION,
            ToshibaV3ConfigOption.SCAN_JPEG_COMPRESSION
    );

    // eraser(+):
    static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_ERASER = List.of(
            ToshibaEraserConfigOption.ERASER_SECURE_ODCA, ToshibaEraserConfigOption.ERASER_PORT_NUM,
            ToshibaEraserConfigOption.ERASER_ERASED, ToshibaEraserConfigOption.ERASER_REJECTED,
            ToshibaEraserConfigOption.ERASER_REUSED, ToshibaEraserConfigOption.ERASER_POLLING_PERIOD_SECONDS
    );

    // Device type constants
    public static final String EXT_DEVICE_TYPE_TOSHIBA = "EXT_TOSHIBA";
    /**
     * Each type key is passed to setType for exactly one registered type. For example, OKI uses
     * EXT_DEVICE_TYPE_TOSHIBA_OKI even though it runs the same device class as v2.
     */
    public static final String EXT_DEVICE_TYPE_TOSHIBA_V2 = "EXT_TOSHIBA_V2";
    public static final String EXT_DEVICE_TYPE_TOSHIBA_V3 = "EXT_TOSHIBA_V3";
    public static final String EXT_DEVICE_TYPE_TOSHIBA_ERASER = "EXT_TOSHIBA_ERASER";
    public static final String EXT_DEVICE_TYPE_TOSHIBA_OKI = "EXT_TOSHIBA_OKI";

    /**
     * This is the only state the class keeps. It is set once in the constructor and used only by
     * init().
     */
    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public ToshibaDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * The container runs this once, after construction. Each type is fully built with create()
     * before it is passed to addExtDeviceType. The five types are added in this order: v1, eraser,
     * v2, OKI, v3+.
     */
    @PostConstruct
    public void init() {
        LOGGER.info("Adding Toshiba device types dynamically");

        // The v1 type allows only username-and-card login, with both the supported and default
        // modes set to it, and card PINs turned off. It uses the default creation options, unlike
        // the web-service option in the v2+ template, and sets no config namespace.
        ExtDeviceType toshibaDevType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_TOSHIBA)
                .setDisplayName("Toshiba")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setSupportsCardPIN(false)
                .setAllowSelfAssociationWithCard(true)
                .setAllowReleaseAll(true)
                .setLimitColorCopies(true)
                .setLicenseExtraKey("ext-devices-toshiba")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setExtDeviceClass(ToshibaV1ExtDevice.class)
                .setAllowOnReleaseErrorSupport(true)
                .setSupportsJobLogHook(false)
                .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
                .create();
        // v1 gets only the 26 shared options. It does not get the 12 v2-only extras, so options
        // such as PORT_NUM and SERIAL_NUMBER are not offered for it.
        registry.addExtDeviceType(toshibaDevType, CONFIG_OPTIONS_V1_V2_COMMON);

        // The eraser is not a printer or MFP. Its functions are replaced outright with ERASER_FUNC
        // instead of being added one by one, no authentication is used, and no licence is
        // required. It still needs an admin login and shares the "toshiba" config namespace.
        ExtDeviceType toshibaEraserDevType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_TOSHIBA_ERASER)
                .setDisplayName("Toshiba Eraser")
                .setSupportedFunctions(ExtDeviceTypeBuilder.ERASER_FUNC)
                .setRepresentsPrinterOrMFP(false)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
                .setSupportsCardPIN(false)
                .setAllowSelfAssociationWithCard(false)
                .setAllowReleaseAll(false)
                .setLimitColorCopies(false)
                .setRequiresLicense(false)
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setExtDeviceClass(ToshibaEraserExtDevice.class)
                .setConfigNameSpace("toshiba")
                .setNeedsAdminLogin(true)
                .setSupportsJobLogHook(false)
                .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
                .create();
        // The eraser is registered with only its six eraser-specific options and none of the
        // shared printer options.
        registry.addExtDeviceType(toshibaEraserDevType, CONFIG_OPTIONS_ERASER);

        // Shared template for v2 and later types
        ExtDeviceTypeBuilder toshibaV2PlusTemplateBuilder = new ExtDeviceTypeBuilder()
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setAllowSelfAssociationWithCard(true)
                .setAllowReleaseAll(true)
                .setLimitColorCopies(true)
                .setNeedsAdminLogin(true)
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setSupportsJobLogHook(false);

        // Like OKI and v3+, this type starts from a clone of the template. It then adds username,
        // ID and card login, with username and card as the default, turns off ID PINs and enables
        // staging.
        ExtDeviceType toshibaV2DevType = toshibaV2PlusTemplateBuilder.clone()
                .setType(EXT_DEVICE_TYPE_TOSHIBA_V2)
                .setDisplayName("Toshiba v2")
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setSupportsIDPIN(false)
                .setLicenseExtraKey("ext-devices-toshiba")
                .setConfigNameSpace("toshiba")
                .setExtDeviceClass(ToshibaV2ExtDevice.class)
                .setAllowOnReleaseErrorSupport(true)
                .setSupportsStaging(true)
                .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
                .create();
        // CONFIG_OPTIONS_V2 is the 26 shared options followed by the 12 v2-only ones, giving 38 in
        // that order. The result is wrapped as unmodifiable. OKI reuses the same list.
        registry.addExtDeviceType(toshibaV2DevType, CONFIG_OPTIONS_V2);

        // OKI uses the same device class, auth modes and option list as v2. It differs in its
        // licence key ("ext-devices-oki") and config namespace ("oki"). It also sets the creation
        // options back to DEFAULT, overriding the template's WEB_SERVICE_MFP, and unlike v2 it
        // never calls setSupportsStaging.
        ExtDeviceType toshibaOkiDevType = toshibaV2PlusTemplateBuilder.clone()
                .setType(EXT_DEVICE_TYPE_TOSHIBA_OKI)
                .setDisplayName("OKI (Open Platform)")
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setSupportsIDPIN(false)
                .setLicenseExtraKey("ext-devices-oki")
                .setConfigNameSpace("oki")
                .setExtDeviceClass(ToshibaV2ExtDevice.class)
                .setAllowOnReleaseErrorSupport(true)
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
                .create();
        // The OKI type is added after v2 but before v3+. Apart from its own type key, its
        // registration is identical in shape to v2's.
        registry.addExtDeviceType(toshibaOkiDevType, CONFIG_OPTIONS_V2);

        // v3+ is the only type that supports every auth mode (AUTH_ALL). It alone enables
        // integrated scanning, advanced fax, the inactivity timeout, account confirmation, mixing
        // guest access with user login, and language selection. It turns off swipe logout. Unlike
        // the other four types, it sets no end-of-life version here and never calls
        // setSupportsIDPIN.
        ExtDeviceType toshibaV3DevType = toshibaV2PlusTemplateBuilder.clone()
                .setType(EXT_DEVICE_TYPE_TOSHIBA_V3)
                .setDisplayName("Toshiba v3+")
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setLicenseExtraKey("ext-devices-toshiba")
                .setConfigNameSpace("toshiba")
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setSwipeLogoutSupport(false)
                .setExtDeviceClass(ToshibaV3ExtDevice.class)
                .setSupportsInactivityTimeout(true)
                .setAccountConfirmation(true)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setSupportsStaging(true)
                .setLanguageSelectionSupport(true)
                .create();
        // CONFIG_OPTIONS_V3 is a separate list, not built from the v2 lists. It uses
        // ToshibaV3ConfigOption versions and CommonConfigOption.PORT_NUM, drops options such as
        // RELEASE_COLUMNS, SET_ROLES and ZERO_QUOTA_LOGOUT, and adds the scan, timeout and
        // login-label options.
        registry.addExtDeviceType(toshibaV3DevType, CONFIG_OPTIONS_V3);

        // This message is logged only if all five addExtDeviceType calls return without throwing.
        LOGGER.info("Toshiba device types added. (including v3+)");
    }
}

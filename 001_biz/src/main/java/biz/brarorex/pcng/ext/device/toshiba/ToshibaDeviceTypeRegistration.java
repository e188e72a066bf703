/*
 * Registers five external device types with the injected ExtDeviceTypeRegistry, each paired with
 * the list of configuration options it exposes. Spring builds the component with the registry,
 * then calls init after construction. init builds each ExtDeviceType through ExtDeviceTypeBuilder
 * and registers it in a fixed order: legacy, eraser, v2, the OKI variant, then v3. The v2, OKI and
 * v3 types each start from a clone of one shared template builder and then apply their own
 * settings. The option lists are static constants built when the class loads, so they exist before
 * init reads them.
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

@Component
public class ToshibaDeviceTypeRegistration {

  private static final Logger LOGGER = LoggerFactory.getLogger(ToshibaDeviceTypeRegistration.class);
  /**
   * Options shared by the legacy type and the v2 types. The legacy type registers this list on its
   * own, and CONFIG_OPTIONS_V2 appends CONFIG_OPTIONS_V2_ONLY to it, so an option added here
   * reaches both. CONFIG_OPTIONS_V3 is written out separately and does not pick up changes made
   * here.
   */
  static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V1_V2_COMMON = List.of(
      CommonConfigOption.WELCOME_TEXT,
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
      CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
      CommonConfigOption.LOCALE_OVERRIDE,
      ToshibaConfigOption.LDAPS_PORT,
      ToshibaConfigOption.RELEASE_COLUMNS,
      ToshibaConfigOption.HEADER_BACKGROUND_COLOR,
      ToshibaConfigOption.HEADER_FONT_COLOR,
      ToshibaConfigOption.HIDE_PRINTALL_BUTTON,
      ToshibaConfigOption.SHOW_PRINTER_ERRORS,
      ToshibaConfigOption.SHOW_JOB_STATUS_BUTTON,
      ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS,
      ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS_TEXT,
      ToshibaConfigOption.CALCULATE_PRINTER_ERRORS_USING_TRAY_DATA,
      ToshibaConfigOption.HIDE_CANCEL_JOB_BUTTON,
      CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
      ToshibaV2ConfigOption.SET_ROLES,
      ToshibaConfigOption.APP_BUTTONS_ENABLED,
      ToshibaConfigOption.APP_BUTTONS_HEADING,
      CommonConfigOption.APP_BUTTON1_LABEL,
      CommonConfigOption.APP_BUTTON2_LABEL,
      ToshibaConfigOption.APP_BUTTON1_URL,
      ToshibaConfigOption.APP_BUTTON2_URL,
      ToshibaV2ConfigOption.FORCE_ACCOUNT_MODE,
      ToshibaV2ConfigOption.FIRMWARE_NUMBER
  );
  /**
   * Options appended after the common ones for the v2 and OKI types only. Nothing registers this
   * list directly.
   */
  static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V2_ONLY = List.of(
      ToshibaV2ConfigOption.PORT_NUM,
      ToshibaV2ConfigOption.SECURE_ODCA,
      ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE,
      ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE,
      ToshibaV2ConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX,
      ToshibaV2ConfigOption.LOG_HIGHEST_ID,
      ToshibaV2ConfigOption.SERIAL_NUMBER,
      ToshibaV2ConfigOption.ZERO_QUOTA_LOGOUT,
      ToshibaV2ConfigOption.OVERRUN_OFFSET,
      ToshibaV2ConfigOption.LOGIN_CREDIT_CHECK,
      ToshibaV2ConfigOption.DELETE_SUSPENDED_JOBS_ON_LOGOUT,
      ToshibaV2ConfigOption.SECURE_APP_SERVER_URL
  );
  /**
   * Standalone list for the v3 type. It repeats most of the common options but leaves out
   * RELEASE_COLUMNS, HIDE_PRINTALL_BUTTON, NO_ACCESS_ON_PRINTER_ERRORS_TEXT, APP_BUTTONS_HEADING,
   * SET_ROLES and FORCE_ACCOUNT_MODE. It takes its port from CommonConfigOption.PORT_NUM rather
   * than the v2 option and adds the scanning, timeout and login-screen options.
   */
  static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V3 = List.of(
      CommonConfigOption.WELCOME_TEXT,
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
      CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
      CommonConfigOption.LOCALE_OVERRIDE,
      ToshibaConfigOption.LDAPS_PORT,
      ToshibaConfigOption.SHOW_PRINTER_ERRORS,
      ToshibaConfigOption.SHOW_JOB_STATUS_BUTTON,
      ToshibaConfigOption.NO_ACCESS_ON_PRINTER_ERRORS,
      ToshibaConfigOption.CALCULATE_PRINTER_ERRORS_USING_TRAY_DATA,
      ToshibaConfigOption.HIDE_CANCEL_JOB_BUTTON,
      CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
      ToshibaV3ConfigOption.FIRMWARE_NUMBER,
      ToshibaConfigOption.APP_BUTTONS_ENABLED,
      CommonConfigOption.APP_BUTTON1_LABEL,
      CommonConfigOption.APP_BUTTON2_LABEL,
      ToshibaConfigOption.APP_BUTTON1_URL,
      ToshibaConfigOption.APP_BUTTON2_URL,
      CommonConfigOption.PORT_NUM,
      ToshibaV3ConfigOption.SECURE_ODCA,
      ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE,
      ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE,
      ToshibaV3ConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX,
      ToshibaV3ConfigOption.LOG_HIGHEST_ID,
      ToshibaV3ConfigOption.SERIAL_NUMBER,
      ToshibaV3ConfigOption.OVERRUN_OFFSET,
      ToshibaV3ConfigOption.LOGIN_CREDIT_CHECK,
      ToshibaV3ConfigOption.DELETE_SUSPENDED_JOBS_ON_LOGOUT,
      ToshibaConfigOption.HEADER_BACKGROUND_COLOR,
      ToshibaConfigOption.HEADER_FONT_COLOR,
      ToshibaV3ConfigOption.SECURE_APP_SERVER_URL,
      CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
      CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
      CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
      CommonConfigOption.RELEASE_SHOW_COST,
      CommonConfigOption.LOGIN_INSTRUCTION,
      CommonConfigOption.GUEST_ACCESS_LABEL,
      CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
      CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
      ToshibaV3ConfigOption.SCAN_PORT_NUM,
      ToshibaV3ConfigOption.INITIAL_NATIVE_SCREEN,
      CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
      ToshibaV3ConfigOption.SECURE_SCANNING,
      ToshibaV3ConfigOption.DISABLE_OCR,
      CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,
      ToshibaV3ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
      ToshibaV3ConfigOption.SCAN_PDF_PREFERRED_FORMAT,
      ToshibaV3ConfigOption.SCAN_TIFF_PREFERRED_FORMAT,
      ToshibaV3ConfigOption.SCAN_JPEG_PREFERRED_FORMAT,
      ToshibaV3ConfigOption.SCAN_PDF_COMPRESSION,
      ToshibaV3ConfigOption.SCAN_TIFF_COMPRESSION,
      ToshibaV3ConfigOption.SCAN_JPEG_COMPRESSION
  );
  /**
   * The common list followed by the v2-only list, 26 + 12 = 38 entries in that order, wrapped
   * read-only. Static fields initialize in textual order, so this must stay below both source
   * lists. If it were moved above them, the streams would be taken from null fields and class
   * initialization would fail with a NullPointerException.
   */
  static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_V2 =
      Collections.unmodifiableList(
          Stream.concat(
              CONFIG_OPTIONS_V1_V2_COMMON.stream(), CONFIG_OPTIONS_V2_ONLY.stream()
          ).collect(Collectors.toList()));
  /**
   * Options for the eraser type only; none of them appear in the printer option lists.
   */
  static final List<ExtDeviceConfigOption> CONFIG_OPTIONS_ERASER = List.of(
      ToshibaEraserConfigOption.ERASER_SECURE_ODCA,
      ToshibaEraserConfigOption.ERASER_PORT_NUM,
      ToshibaEraserConfigOption.ERASER_ERASED,
      ToshibaEraserConfigOption.ERASER_REJECTED,
      ToshibaEraserConfigOption.ERASER_REUSED,
      ToshibaEraserConfigOption.ERASER_POLLING_PERIOD_SECONDS
  );
  /**
   * Public type identifiers. Each one is passed to setType for exactly one of the five types
   * registered in init.
   */
  public static final String EXT_DEVICE_TYPE_TOSHIBA = "EXT_TOSHIBA";
  public static final String EXT_DEVICE_TYPE_TOSHIBA_V2 = "EXT_TOSHIBA_V2";
  public static final String EXT_DEVICE_TYPE_TOSHIBA_V3 = "EXT_TOSHIBA_V3";
  public static final String EXT_DEVICE_TYPE_TOSHIBA_ERASER = "EXT_TOSHIBA_ERASER";
  public static final String EXT_DEVICE_TYPE_TOSHIBA_OKI = "EXT_TOSHIBA_OKI";
  /**
   * Target of every addExtDeviceType call in init. The constructor sets it once, and the
   * constructor does no registration itself.
   */
  private final ExtDeviceTypeRegistry registry;

  @Autowired
  public ToshibaDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Runs once, after Spring has injected the registry, so the device types are registered as part
   * of bean startup.
   */
  @PostConstruct
  public void init() {
    LOGGER.info("Adding Toshiba device types dynamically");

    //-----------------------------------------------------------------------------------
    // "Legacy" Classic Toshiba Printer (ToshibaV1ExtDevice)
    ExtDeviceType toshibaDevType =
        new ExtDeviceTypeBuilder()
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
    // The legacy type registers CONFIG_OPTIONS_V1_V2_COMMON without the v2-only options. It is
    // also the only one of the five types that sets no config namespace.
    registry.addExtDeviceType(toshibaDevType, CONFIG_OPTIONS_V1_V2_COMMON);
    //-----------------------------------------------------------------------------------
    // "Eraser" model of Toshiba Printer (ToshibaEraserExtDevice)
    ExtDeviceType toshibaEraserDevType =
        new ExtDeviceTypeBuilder()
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
    // The eraser type is not a printer or MFP, uses no authentication, needs no license and takes
    // its functions from ERASER_FUNC. It shares the "toshiba" config namespace with the v2 and v3
    // types but gets only the six eraser options.
    registry.addExtDeviceType(toshibaEraserDevType, CONFIG_OPTIONS_ERASER);
    //-----------------------------------------------------------------------------------
    // Shared template for the MFP Toshiba WebService types (Toshiba v2, OKI and v3+)
    ExtDeviceTypeBuilder toshibaV2PlusTemplateBuilder =
        new ExtDeviceTypeBuilder()
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setAllowSelfAssociationWithCard(true)
            .setAllowReleaseAll(true)
            .setLimitColorCopies(true)
            .setNeedsAdminLogin(true)
            .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
            .setSupportsJobLogHook(false);
    //-----------------------------------------------------------------------------------
    // MFP Toshiba WebService (Toshiba v2)
    ExtDeviceType toshibaV2DevType =
        toshibaV2PlusTemplateBuilder.clone()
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
    // The v2 setters are called on a clone, not on toshibaV2PlusTemplateBuilder itself. The type
    // accepts username, ID and card login but defaults to username and card, turns off ID PIN and
    // enables staging. It keeps the template's WEB_SERVICE_MFP creation options.
    registry.addExtDeviceType(toshibaV2DevType, CONFIG_OPTIONS_V2);
    //-----------------------------------------------------------------------------------
    // Currently OKI uses the same device as Toshiba -- just a different type to use.
    ExtDeviceType toshibaOkiDevType =
        toshibaV2PlusTemplateBuilder.clone()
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
    // The OKI variant reuses ToshibaV2ExtDevice and CONFIG_OPTIONS_V2 under its own license key
    // and the "oki" namespace. Its setDeviceCreationOptions(DEFAULT) is applied after cloning, so
    // it replaces the template's WEB_SERVICE_MFP. Unlike v2, it does not call setSupportsStaging.
    registry.addExtDeviceType(toshibaOkiDevType, CONFIG_OPTIONS_V2);
    //-----------------------------------------------------------------------------------
    // MFP Toshiba WebService (Toshiba v3 and later)
    ExtDeviceType toshibaV3DevType =
        toshibaV2PlusTemplateBuilder.clone()
            .setType(EXT_DEVICE_TYPE_TOSHIBA_V3)
            .setDisplayName("Toshiba v3+")
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .setLicenseExtraKey("ext-devices-toshiba")
            .setConfigNameSpace("toshiba")
            .setIntegratedScanningSupport(true)
            .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)

            // Toshiba does not have swipe logout support
            .setSwipeLogoutSupport(false)
            .setExtDeviceClass(ToshibaV3ExtDevice.class)
            .setSupportsInactivityTimeout(true)
            .setAccountConfirmation(true)
            .setAllowOnReleaseErrorSupport(true)
            .setGuestAccessAndUserAuthMix(true)
            .setSupportsStaging(true)
            .setLanguageSelectionSupport(true)
            .setSupportsUiTheme(true)
            .create();
    // The v3 type supports AUTH_ALL and enables integrated scanning, advanced scan-to-fax,
    // inactivity timeout, account confirmation, mixed guest and user access, language selection
    // and UI themes. It is the only type here that sets no end-of-life version. Its options come
    // from CONFIG_OPTIONS_V3, which is not derived from the common list.
    registry.addExtDeviceType(toshibaV3DevType, CONFIG_OPTIONS_V3);

    // Logged only after the last addExtDeviceType returns. If an earlier builder or registry call
    // throws, this message is not reached, which shows that registration stopped partway.
    LOGGER.info("Toshiba device types added. (including v3+)");
  }
}

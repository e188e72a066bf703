/*
 * Registers four Xerox external device types with the shared device-type registry, each paired
 * with the list of configuration options it exposes. The constructor only stores the injected
 * registry, and init, which runs after injection, builds each type with ExtDeviceTypeBuilder and
 * passes it to addExtDeviceType along with one of the static option lists. The two EIP 1.5+ types
 * both start from one template builder that is cloned for each. Settings on the template are
 * shared by both types, while calls made after each clone differ between the multifunction and
 * print-only variants. The print-only type receives only the common EIP 1.5+ options, while the
 * multifunction type receives those plus the scan and iFax extras.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2MultiFunctionExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2SingleFunctionExtDevice;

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
 * A Spring component, so the registry is supplied through the constructor and init is invoked by
 * the container after injection rather than by callers.
 */
@Component
public class XeroxDeviceTypeRegistration {

    private static final Logger LOGGER = LoggerFactory.getLogger(XeroxDeviceTypeRegistration.class);

    /**
     * Type keys passed to setType in init; the network accounting type uses the inline literal
     * EXT_XEROX instead of a constant here.
     */
    public static final String EXT_DEVICE_TYPE_XEROX_CONV_AUTH = "EXT_XEROX_CAA";

    public static final String EXT_DEVICE_TYPE_XEROX_EIP2_MFD = "EXT_XEROX_EIP2";

    public static final String EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY = "EXT_XEROX_EIP2_PO";

    /**
     * Labels passed to setDisplayName; the JBA label belongs to the type keyed EXT_XEROX.
     */
    public static final String XEROX_JBA_DISPLAY_NAME = "Xerox (Network accounting / JBA)";

    public static final String XEROX_CONV_AUTH_DISPLAY_NAME = "Xerox (Secure Access EIP 1.0+)";

    public static final String XEROX_EIP2_MFD_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+)";

    public static final String XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+) Print Only";

    /**
     * Options for the EXT_XEROX type: the smallest set, with no locale override, SNMP or USB print
     * settings.
     */
    static final List<ExtDeviceConfigOption> XEROX_CONFIG_OPTIONS = List.of(
        CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
        CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
        CommonConfigOption.SWIPE_TO_LOGOUT,

        XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
        XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
        XeroxConfigOption.AUTH_MODE
    );

    /**
     * Options for the EIP 1.0+ type; of the SNMP v3 settings it includes only the privacy
     * password, which is also declared as a custom field on that type in init.
     */
    static final List<ExtDeviceConfigOption> XEROX_CONV_AUTH_CONFIG_OPTIONS = List.of(
        CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
        CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
        CommonConfigOption.SWIPE_TO_LOGOUT,
        CommonConfigOption.LOCALE_OVERRIDE,
        XeroxConfigOption.CARD_MAGSTRIPE_TRACK_NO,
       XeroxConfigOption.JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS,
        XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
        CommonConfigOption.LOGIN_INSTRUCTION,
        XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
        XeroxConfigOption.SEND_USERS_EMAIL_ADDRESS_TO_DEVICE,
        XeroxConfigOption.ENABLE_SECURE_ACCESS,
        XeroxConfigOption.SNMP_RETRIES,
        XeroxConfigOption.SNMP_TIMEOUT_MILLIS,
        XeroxConfigOption.SNMP_V3_PRIVACY_PASSWORD,

       XeroxConfigOption.USE_JOB_OWNER,
       XeroxConfigOption.FAX_TO_EMAIL_USER_OVERRIDE,
        XeroxConfigOption.ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS,
        XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS,
       XeroxConfigOption.TRACK_USB_PRINT_JOBS,
       XeroxConfigOption.ENABLE_USB_PRINT
    );

    /**
     * Options shared by both EIP 1.5+ types; the print-only type is registered with exactly this
     * list, and the multifunction type with this list followed by the MFD-only options.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_COMMON_CONFIG_OPTIONS = List.of(
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
      CommonConfigOption.RELEASE_SHOW_COST,
      CommonConfigOption.SWIPE_TO_LOGOUT,
      CommonConfigOption.LOCALE_OVERRIDE,
      CommonConfigOption.GUEST_ACCESS_LABEL,
      CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
      XeroxConfigOption.CARD_MAGSTRIPE_TRACK_NO,
      XeroxConfigOption.JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS,
      XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
      CommonConfigOption.LOGIN_INSTRUCTION,
      XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
      XeroxConfigOption.SEND_USERS_EMAIL_ADDRESS_TO_DEVICE,
      XeroxConfigOption.USE_JOB_OWNER,
      XeroxConfigOption.FAX_TO_EMAIL_USER_OVERRIDE,
      XeroxConfigOption.ENABLE_SECURE_ACCESS,
      XeroxConfigOption.TRACK_USB_PRINT_JOBS,
      XeroxConfigOption.ENABLE_USB_PRINT,
      XeroxConfigOption.SNMP_RETRIES,
      XeroxConfigOption.SNMP_TIMEOUT_MILLIS,
      XeroxConfigOption.SNMP_V3_PRIVACY_PASSWORD,
        XeroxConfigOption.SNMP_V3_AUTH_USERNAME,
        XeroxConfigOption.SNMP_V3_AUTH_PASSWORD,
        XeroxConfigOption.CONFIGURE_PREAUTH_AND_PROMPTS,

        XeroxConfigOption.INITIAL_ACCOUNT_TAB,
       XeroxConfigOption.SUPPORT_SWITCH_MODE,
       XeroxConfigOption.REQUIRE_ACCOUNT_SELECTION,
       XeroxConfigOption.SELECT_ACCOUNT_ON_LOGIN,
       XeroxConfigOption.REGISTER_PAPERCUT_AS_DEFAULT_APP,
       XeroxConfigOption.SHOW_RELEASE_ON_LOGIN,
       XeroxConfigOption.SET_COMMUNITY_NAME,
       XeroxConfigOption.ENABLE_PREAUTH,
       XeroxConfigOption.SELECT_ACCOUNT,
       XeroxConfigOption.HOME_APP_LABEL,
        XeroxConfigOption.RELEASE_APP_LABEL,
        XeroxConfigOption.SHARED_ACCOUNT_TRUNCATE_LENGTH,
        XeroxConfigOption.USE_OLD_UI_CONFIG_API,
       XeroxConfigOption.ACCOUNT_CACHE_TIMEOUT_MINS,
       XeroxConfigOption.SUPPORTS_UI_REGISTRATION,
       XeroxConfigOption.ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS,
       XeroxConfigOption.USE_SSL_FOR_APPS,
       CommonConfigOption.WELCOME_TEXT,
       XeroxConfigOption.LOCK_DEVICE,
       XeroxConfigOption.FORCE_WIDGET_KEYBOARD,
       CommonConfigOption.HEADER_COLOR,
                CommonConfigOption.HEADER_TEXTCOLOR,
        CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
        XeroxConfigOption.DMP_CHARGE_ACCOUNT_BY_START_TIME,
        XeroxConfigOption.ID_NUMBER_PAD,
        XeroxConfigOption.PIN_NUMBER_PAD,
        XeroxConfigOption.USE_SESSION_API
    );

    /**
     * Scan, copy and iFax options added only for the multifunction EIP 1.5+ type, since the
     * print-only type has integrated scanning off and no fax support.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS = List.of(
        // auth config options:
        XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS,

        // scan / copy options:
        CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
        CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
        XeroxConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
        XeroxConfigOption.INTEGRATED_SCAN_JOB_COMPRESSION,
        XeroxConfigOption.GET_SCAN_IMAGE_TIMEOUT_SECS,
        XeroxConfigOption.FAKE_SCAN_CAPABILITY,
        XeroxConfigOption.USE_HTTPS_DEVICE_CONNECTION,
		XeroxConfigOption.EDGE_ERASE_MILLIMETERS,
		CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL
    );

   /**
    * Must stay below the two lists it reads, because static fields initialize in declaration order
    * and an earlier position would see them as null and fail class initialization. The result
    * keeps order, common options first and then MFD-only ones, and is wrapped unmodifiable because
    * Collectors.toList makes no promise of immutability, unlike the List.of lists.
    */
   static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ALL_OPTIONS = Collections.unmodifiableList(Stream.concat(
        XEROX_EIP2_COMMON_CONFIG_OPTIONS.stream(),
        XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS.stream()
    ).collect(Collectors.toList()));

    /**
     * Set once in the constructor and used only by init to register each type.
     */
    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public XeroxDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Registers the types in the order JBA, EIP 1.0+, EIP 1.5+ multifunction, then EIP 1.5+
     * print-only, each with its own option list.
     */
    @PostConstruct
    public void init() {
        LOGGER.info("Adding Xerox device types dynamically");
        // Supports username and ID authentication, explicitly disables card PIN, and uses
        // web-service MFP creation. It shares the end-of-life version 25.0.10 with the EIP 1.0+
        // type, while neither EIP 1.5+ type sets one.
        ExtDeviceType xeroxDevType = new ExtDeviceTypeBuilder()
            .setType("EXT_XEROX")
            .setDisplayName(XEROX_JBA_DISPLAY_NAME)
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID)
            .addSupportsAutoLogin()
            .setNetworkCardReaderOptions(true, true, true)
            .setSupportsCardPIN(false)
            .setLicenseExtraKey("ext-devices-xerox")
            .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
            .setExtDeviceClass(XeroxExtDevice.class)
            .setSupportsInactivityTimeout(true)
            .setSupportsStaging(true)
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create();

        // Paired with the smallest option list, XEROX_CONFIG_OPTIONS.
        registry.addExtDeviceType(xeroxDevType, XEROX_CONFIG_OPTIONS);

        // Shares the xerox config namespace and license key with the EIP 1.5+ types, but uses
        // DEFAULT creation options and does not require SNMP support, whereas the EIP 1.5+
        // template does. The custom field exposes the SNMP v3 privacy password setting on this
        // type.
        ExtDeviceType xeroxConvAuthDevType = new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_XEROX_CONV_AUTH)
            .setDisplayName(XEROX_CONV_AUTH_DISPLAY_NAME)
            .setConfigNameSpace("xerox")
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setSupportsMaskIdNumber(true)
            .setSupportsCardPINExemptGroups(true)
            .setSupportsIdPINExemptGroups(true)
            .setNetworkCardReaderOptions(true, false, true)
            .setNeedsAdminLogin(true)
            .setCustomField(
                new ExtDeviceType.CustomField(
                    "ext-device.xerox.snmp-v3-privacy-password",
                    "ExtDeviceType.custom-field-xerox-privacy-password",
                    true,
                    false)
            )
            .setAccountConfirmation(true)
            .setLicenseExtraKey("ext-devices-xerox")
            .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
            .setExtDeviceClass(XeroxConvAuthExtDevice.class)
            .setRequiresSNMPSupport(false)
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create();

        // Paired with XEROX_CONV_AUTH_CONFIG_OPTIONS, which contains the same privacy password
        // option declared in the custom field.
        registry.addExtDeviceType(xeroxConvAuthDevType, XEROX_CONV_AUTH_CONFIG_OPTIONS);


        // Shared settings for the EIP 1.5+ device types
        final ExtDeviceTypeBuilder xeroxEip2TemplateBuilder = new ExtDeviceTypeBuilder()
            .setConfigNameSpace("xerox")
            .setRepresentsPrinterOrMFP(true)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setSupportsMaskIdNumber(true)
            .setSupportsCardPINExemptGroups(true)
            .setSupportsIdPINExemptGroups(true)
            .setNetworkCardReaderOptions(true, false, true)
            .setNeedsAdminLogin(true)
            .setAccountConfirmation(true)

            .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setRequiresSNMPSupport(true)
            .setSupportsInactivityTimeout(true)
            .setGuestAccessAndUserAuthMix(true)
            .setSupportsUiTheme(true)
            ;


        // Chains its own settings onto a clone() of the template rather than onto the template
        // itself, so the scanner and fax functions, license key and advanced fax support added
        // here are set only for the multifunction type. Integrated scanning and color copy limits
        // are also enabled only here.
        final ExtDeviceType xeroxEip2DevType = xeroxEip2TemplateBuilder.clone()
            .setType(EXT_DEVICE_TYPE_XEROX_EIP2_MFD)
            .setDisplayName(XEROX_EIP2_MFD_DISPLAY_NAME)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setLicenseExtraKey("ext-devices-xerox")
            .setExtDeviceClass(XeroxEip2MultiFunctionExtDevice.class)
            .setIntegratedScanningSupport(true)
            .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
            .setLimitColorCopies(true)
            .setSupportsStaging(true)
            .create();

        // Receives the concatenated list, so its settings include everything the print-only type
        // has plus the scan and iFax options.
        registry.addExtDeviceType(xeroxEip2DevType, XEROX_EIP2_MFD_ALL_OPTIONS);

        // Uses a separate license key ending in -prn. It replaces the function set with
        // COPY_AND_RELEASE_FUNCS instead of adding scanner or fax, and explicitly turns off
        // integrated scanning and sets NO_FAX rather than inheriting those values from the
        // template.
        final ExtDeviceType xeroxEip2SfpType = xeroxEip2TemplateBuilder.clone()
            .setType(EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY)
            .setDisplayName(XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME)
            .setLicenseExtraKey("ext-devices-xerox-prn")
            .setExtDeviceClass(XeroxEip2SingleFunctionExtDevice.class)
            .setIntegratedScanningSupport(false)
            .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
            .setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS)
            .setSupportsStaging(true)
            .create();

        // Registered with only the common EIP 1.5+ options, so the scan prompt, scan timeout and
        // iFax tracking settings are not offered for this type.
        registry.addExtDeviceType(xeroxEip2SfpType, XEROX_EIP2_COMMON_CONFIG_OPTIONS);
    }

}

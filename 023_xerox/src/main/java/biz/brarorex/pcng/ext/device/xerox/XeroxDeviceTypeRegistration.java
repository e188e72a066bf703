/*
 * Registers four external device types with the ExtDeviceTypeRegistry once, at startup: network
 * accounting (JBA), conventional Secure Access, EIP2 multifunction and EIP2 print-only. Each type
 * is built with ExtDeviceTypeBuilder and registered together with the list of config options it
 * exposes. The two EIP2 types start from one shared template builder, which is cloned per type,
 * and they share a common option list. The multifunction type adds the MFD-only options on top of
 * that list.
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

@Component
public class XeroxDeviceTypeRegistration {

    private static final Logger LOGGER = LoggerFactory.getLogger(XeroxDeviceTypeRegistration.class);

    /**
     * Type identifiers for the conventional and EIP2 types, public so other code can match on
     * them; the JBA type's identifier "EXT_XEROX" is written inline in init instead.
     */
    public static final String EXT_DEVICE_TYPE_XEROX_CONV_AUTH = "EXT_XEROX_CAA";
    public static final String EXT_DEVICE_TYPE_XEROX_EIP2_MFD = "EXT_XEROX_EIP2";
    public static final String EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY = "EXT_XEROX_EIP2_PO";

    /**
     * Display names shown for each registered type, one per type built in init.
     */
    public static final String XEROX_JBA_DISPLAY_NAME = "Xerox (Network accounting / JBA)";
    public static final String XEROX_CONV_AUTH_DISPLAY_NAME = "Xerox (Secure Access EIP 1.0+)";
    public static final String XEROX_EIP2_MFD_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+)";
    public static final String XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+) Print Only";

    /**
     * Options for the JBA type: the shared paper size, duplex and swipe-to-logout settings plus
     * three Xerox-specific ones.
     */
    static final List<ExtDeviceConfigOption> XEROX_CONFIG_OPTIONS = List.of(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX, CommonConfigOption.SWIPE_TO_LOGOUT,
            XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS, XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
            XeroxConfigOption.AUTH_MODE);

    /**
     * Options for the conventional Secure Access type, which include card track, SNMP and USB
     * print settings but none of the EIP2 UI or scanning options.
     */
    static final List<ExtDeviceConfigOption> XEROX_CONV_AUTH_CONFIG_OPTIONS = List.of(
            // Common - MFD
            CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE, CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
            CommonConfigOption.SWIPE_TO_LOGOUT, CommonConfigOption.LOCALE_OVERRIDE,

            // Specific
            XeroxConfigOption.CARD_MAGSTRIPE_TRACK_NO, XeroxConfigOption.JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS,
            XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS, CommonConfigOption.LOGIN_INSTRUCTION,
            XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION, XeroxConfigOption.SEND_USERS_EMAIL_ADDRESS_TO_DEVICE,
            XeroxConfigOption.ENABLE_SECURE_ACCESS, XeroxConfigOption.SNMP_RETRIES,
            XeroxConfigOption.SNMP_TIMEOUT_MILLIS, XeroxConfigOption.SNMP_V3_PRIVACY_PASSWORD,
            XeroxConfigOption.USE_JOB_OWNER,

            XeroxConfigOption.FAX_TO_EMAIL_USER_OVERRIDE, XeroxConfigOption.ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS,
            XeroxConfigOption.ENABLE_SECURE_ACCESS, XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS,

            // USB device attached print
            XeroxConfigOption.TRACK_USB_PRINT_JOBS, XeroxConfigOption.ENABLE_USB_PRINT);

    /**
     * Shared by both EIP2 types; the print-only type is registered with exactly this list, so an
     * option added here appears on both EIP2 types.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_COMMON_CONFIG_OPTIONS = List.of(
            CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE, CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
            CommonConfigOption.RELEASE_SHOW_COST, CommonConfigOption.SWIPE_TO_LOGOUT,
            CommonConfigOption.LOCALE_OVERRIDE, CommonConfigOption.GUEST_ACCESS_LABEL,
            CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,

            // Specific
            XeroxConfigOption.CARD_MAGSTRIPE_TRACK_NO, XeroxConfigOption.JOB_DOWNLOAD_AFTER_LOGIN_PERIOD_SECS,
            XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS, CommonConfigOption.LOGIN_INSTRUCTION,
            XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION, XeroxConfigOption.SEND_USERS_EMAIL_ADDRESS_TO_DEVICE,
            XeroxConfigOption.USE_JOB_OWNER,

            XeroxConfigOption.FAX_TO_EMAIL_USER_OVERRIDE, XeroxConfigOption.ENABLE_SECURE_ACCESS,

            // USB device attached print
            XeroxConfigOption.TRACK_USB_PRINT_JOBS, XeroxConfigOption.ENABLE_USB_PRINT,

            // SNMP
            XeroxConfigOption.SNMP_RETRIES, XeroxConfigOption.SNMP_TIMEOUT_MILLIS,
            XeroxConfigOption.SNMP_V3_PRIVACY_PASSWORD, XeroxConfigOption.SNMP_V3_AUTH_USERNAME,
            XeroxConfigOption.SNMP_V3_AUTH_PASSWORD,

            // EIP2-specific
            XeroxConfigOption.CONFIGURE_PREAUTH_AND_PROMPTS, XeroxConfigOption.INITIAL_ACCOUNT_TAB,
            XeroxConfigOption.SUPPORT_SWITCH_MODE, XeroxConfigOption.REQUIRE_ACCOUNT_SELECTION,
            XeroxConfigOption.SELECT_ACCOUNT_ON_LOGIN, XeroxConfigOption.REGISTER_PAPERCUT_AS_DEFAULT_APP,
            XeroxConfigOption.SHOW_RELEASE_ON_LOGIN, XeroxConfigOption.SET_COMMUNITY_NAME,
            XeroxConfigOption.ENABLE_PREAUTH, XeroxConfigOption.SELECT_ACCOUNT, XeroxConfigOption.HOME_APP_LABEL,
            XeroxConfigOption.RELEASE_APP_LABEL, XeroxConfigOption.SHARED_ACCOUNT_TRUNCATE_LENGTH,
            XeroxConfigOption.USE_OLD_UI_CONFIG_API, XeroxConfigOption.ACCOUNT_CACHE_TIMEOUT_MINS,
            XeroxConfigOption.SUPPORTS_UI_REGISTRATION, XeroxConfigOption.ALWAYS_USE_IP_ADDRESS_FOR_SECURE_ACCESS,
            XeroxConfigOption.USE_SSL_FOR_APPS,

            CommonConfigOption.WELCOME_TEXT, XeroxConfigOption.LOCK_DEVICE, XeroxConfigOption.FORCE_WIDGET_KEYBOARD,
            CommonConfigOption.HEADER_COLOR, CommonConfigOption.HEADER_TEXTCOLOR,
            CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS, XeroxConfigOption.DMP_CHARGE_ACCOUNT_BY_START_TIME,
            XeroxConfigOption.ID_NUMBER_PAD, XeroxConfigOption.PIN_NUMBER_PAD, XeroxConfigOption.USE_SESSION_API);

    /**
     * Scanning, scan-to-fax, edge-erase and HTTPS device connection options that only the
     * multifunction EIP2 type offers.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS = List.of(

            XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS, CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
            CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS, XeroxConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
            XeroxConfigOption.INTEGRATED_SCAN_JOB_COMPRESSION, XeroxConfigOption.GET_SCAN_IMAGE_TIMEOUT_SECS,
            XeroxConfigOption.FAKE_SCAN_CAPABILITY, XeroxConfigOption.USE_HTTPS_DEVICE_CONNECTION,
            XeroxConfigOption.EDGE_ERASE_MILLIMETERS, CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL);

    /**
     * Common options first, then MFD-only, kept in that order by Stream.concat; wrapped
     * unmodifiable so it cannot be changed after class load, like the List.of lists.
     */
    static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ALL_OPTIONS = Collections
            .unmodifiableList(Stream
                    .concat(XEROX_EIP2_COMMON_CONFIG_OPTIONS.stream(), XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS.stream())
                    .collect(Collectors.toList()));

    /**
     * Receives every type this class builds, with its option list, in init.
     */
    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public XeroxDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs once, after the registry has been injected, so all four types are added while the
     * Spring context is starting.
     */
    @PostConstruct
    public void init() {
        LOGGER.info("Adding Xerox device types dynamically");

        // JBA type: supports scanner and fax, authenticates by username or ID, supports no card
        // PIN, uses WEB_SERVICE_MFP creation options, supports staging and is marked end-of-life
        // at 25.0.10.
        ExtDeviceType xeroxDevType = new ExtDeviceTypeBuilder().setType("EXT_XEROX")
                .setDisplayName(XEROX_JBA_DISPLAY_NAME).setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER).addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID).addSupportsAutoLogin()
                .setNetworkCardReaderOptions(true, true, true).setSupportsCardPIN(false).setLicenseExtraKey("ext-devices-xerox")
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setExtDeviceClass(XeroxExtDevice.class).setSupportsInactivityTimeout(true).setSupportsStaging(true)
                .setEndOfLifeVersion(Version.of(25, 0, 10))
                .create();
        // Registering the built type together with its options is what makes these settings appear
        // for this type.
        registry.addExtDeviceType(xeroxDevType, XEROX_CONFIG_OPTIONS);

        // Conventional Secure Access type: it shares the "xerox" config namespace with the EIP2
        // types and adds a custom field for the SNMPv3 privacy password. Unlike the EIP2 types it
        // requires no SNMP support and uses DEFAULT creation options; it carries the same
        // end-of-life version as the JBA type.
        ExtDeviceType xeroxConvAuthDevType = new ExtDeviceTypeBuilder().setType(EXT_DEVICE_TYPE_XEROX_CONV_AUTH)
                .setDisplayName(XEROX_CONV_AUTH_DISPLAY_NAME).setConfigNameSpace("xerox")
                .setRepresentsPrinterOrMFP(true).addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX).addSupportsAutoLogin().setAllowSelfAssociationWithCard(true)
                .setSupportsMaskIdNumber(true).setSupportsCardPINExemptGroups(true).setSupportsIdPINExemptGroups(true)
                .setNetworkCardReaderOptions(true, false, true).setNeedsAdminLogin(true).setCustomField(
                        new ExtDeviceType.CustomField("ext-device.xerox.snmp-v3-privacy-password", "ExtDeviceType.custom-field-xerox-privacy-password", true, false))
                .setAccountConfirmation(true).setLicenseExtraKey("ext-devices-xerox")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setExtDeviceClass(XeroxConvAuthExtDevice.class).setRequiresSNMPSupport(false)
                .setEndOfLifeVersion(Version.of(25, 0, 10))
                .create();
        // Registered with the conventional list, which differs from both EIP2 lists.
        registry.addExtDeviceType(xeroxConvAuthDevType, XEROX_CONV_AUTH_CONFIG_OPTIONS);

        // Template holding only the settings both EIP2 types share; it sets no type, display name,
        // license key, device class or functions, so it is never registered itself and only serves
        // as a starting point for clone().
        ExtDeviceTypeBuilder xeroxEip2TemplateBuilder = new ExtDeviceTypeBuilder()
                .setConfigNameSpace("xerox").setRepresentsPrinterOrMFP(true).addSupportsAutoLogin()
                .setAllowSelfAssociationWithCard(true).setSupportsMaskIdNumber(true).setSupportsCardPINExemptGroups(true)
                .setSupportsIdPINExemptGroups(true).setNetworkCardReaderOptions(true, false, true).setNeedsAdminLogin(true)
                .setAccountConfirmation(true).setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setAllowOnReleaseErrorSupport(true).setRequiresSNMPSupport(true).setSupportsInactivityTimeout(true)
                .setGuestAccessAndUserAuthMix(true);

        // Working on a clone keeps the MFD-only settings off the template (scanner and fax
        // functions, integrated scanning, advanced fax, colour copy limits), so the print-only
        // type built from it next does not inherit them.
        ExtDeviceType xeroxEip2DevType = xeroxEip2TemplateBuilder.clone().setType(EXT_DEVICE_TYPE_XEROX_EIP2_MFD)
                .setDisplayName(XEROX_EIP2_MFD_DISPLAY_NAME).addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX).setLicenseExtraKey("ext-devices-xerox")
                .setExtDeviceClass(XeroxEip2MultiFunctionExtDevice.class).setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX).setLimitColorCopies(true).setSupportsStaging(true)
                .create();
        // The multifunction type gets the combined list: every common EIP2 option plus the
        // MFD-only ones.
        registry.addExtDeviceType(xeroxEip2DevType, XEROX_EIP2_MFD_ALL_OPTIONS);

        // The print-only type has its own license key, "ext-devices-xerox-prn", and turns off
        // integrated scanning and fax. setSupportedFunctions replaces the function set with
        // COPY_AND_RELEASE_FUNCS rather than adding to it.
        ExtDeviceType xeroxEip2SfpType = xeroxEip2TemplateBuilder.clone().setType(EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY)
                .setDisplayName(XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME).setLicenseExtraKey("ext-devices-xerox-prn")
                .setExtDeviceClass(XeroxEip2SingleFunctionExtDevice.class).setIntegratedScanningSupport(false)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                .setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS).setSupportsStaging(true).create();
        // Only the common EIP2 options apply, so none of the scanning or fax options are offered
        // for a print-only device.
        registry.addExtDeviceType(xeroxEip2SfpType, XEROX_EIP2_COMMON_CONFIG_OPTIONS);
    }
}

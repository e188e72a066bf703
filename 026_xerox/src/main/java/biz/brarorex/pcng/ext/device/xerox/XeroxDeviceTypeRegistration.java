/*
 * Registers four Xerox external device types with an injected ExtDeviceTypeRegistry: network
 * accounting (JBA), Secure Access EIP 1.0+, EIP 1.5+ multifunction and EIP 1.5+ print-only. Spring
 * passes the registry to the constructor, and init() runs after injection under @PostConstruct.
 * init() builds each ExtDeviceType with ExtDeviceTypeBuilder and passes it to addExtDeviceType
 * together with an unmodifiable static list of config options. The two EIP 1.5+ types start from
 * clone() of one shared template builder, and the template is not changed after its setup chain.
 * Their option lists are layered: the multifunction type gets the common list plus scan options,
 * while the print-only type gets the common list alone.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2MultiFunctionExtDevice;
import biz.brarorex.pcng.ext.device.xerox.eip2.XeroxEip2SingleFunctionExtDevice;

import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.papercut.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.papercut.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Registers the Xerox device types with the autowired registry from its init() method.
@Component
public class XeroxDeviceTypeRegistration {

  private static final Logger LOGGER = LoggerFactory.getLogger(XeroxDeviceTypeRegistration.class);

  /**
   * Type keys passed to setType in init(). The JBA type does not use a constant here; it uses the
   * literal "EXT_XEROX" inline.
   */
  public static final String EXT_DEVICE_TYPE_XEROX_CONV_AUTH = "EXT_XEROX_CAA";
  public static final String EXT_DEVICE_TYPE_XEROX_EIP2_MFD = "EXT_XEROX_EIP2";
  public static final String EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY = "EXT_XEROX_EIP2_PO";

  /**
   * Names passed to setDisplayName, one per registered type, in the same order as the
   * registrations in init().
   */
  public static final String XEROX_JBA_DISPLAY_NAME = "Xerox (Network accounting / JBA)";
  public static final String XEROX_CONV_AUTH_DISPLAY_NAME = "Xerox (Secure Access EIP 1.0+)";
  public static final String XEROX_EIP2_MFD_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+)";
  public static final String XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME = "Xerox (Secure Access EIP 1.5+) Print Only";

  /**
   * Six options registered with the JBA type only. It is the smallest list and has none of the
   * SNMP, card track or locale options that the Secure Access types get.
   */
  static final List<ExtDeviceConfigOption> XEROX_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(
          CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
          CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
          CommonConfigOption.SWIPE_TO_LOGOUT,
          XeroxConfigOption.JOB_DOWNLOAD_PERIOD_MINS,
          XeroxConfigOption.USE_HTTPS_FOR_OFFBOX_VALIDATION,
          XeroxConfigOption.AUTH_MODE));

  /**
   * Options for the EIP 1.0+ type. Its only SNMP v3 credential is the privacy password, which
   * matches the single custom field declared on that type's builder. The EIP 1.5+ list below adds
   * the v3 auth username and password.
   */
  static final List<ExtDeviceConfigOption> XEROX_CONV_AUTH_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(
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
  ));

  /**
   * Fifty-one options shared by both EIP 1.5+ types. The print-only type is registered with
   * exactly this list, so any option added here appears on both types.
   */
  static final List<ExtDeviceConfigOption> XEROX_EIP2_COMMON_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(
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
  ));

  // SCAN options only make sense for MFPs and not print-only devices
  static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(
          XeroxConfigOption.TRACK_SCAN_TO_IFAX_AS_FAX_JOBS,
          CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
          CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
          XeroxConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
          XeroxConfigOption.INTEGRATED_SCAN_JOB_COMPRESSION,
          XeroxConfigOption.GET_SCAN_IMAGE_TIMEOUT_SECS
  ));

  /**
   * Built by concatenating the common list (51 entries) with the scan-only list (6 entries), which
   * gives 57 options with the common ones first. Java initializes static fields in textual order.
   * This declaration must therefore stay below the two lists it streams; moved above them, class
   * initialization would read null fields and fail.
   */
  static final List<ExtDeviceConfigOption> XEROX_EIP2_MFD_ALL_OPTIONS = Collections.unmodifiableList(
          Stream.concat(XEROX_EIP2_COMMON_CONFIG_OPTIONS.stream(), XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS.stream())
                  .collect(Collectors.toList()));

  /**
   * Set once by the constructor and used only by init() to add the four types.
   */
  private final ExtDeviceTypeRegistry registry;

  @Autowired
  public XeroxDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Spring invokes this once per bean instance, after the constructor has stored the registry. The
   * four addExtDeviceType calls run in sequence, so if one throws, the types after it are not
   * registered.
   */
  @PostConstruct
  public void init() {
    LOGGER.info("Adding Xerox device types dynamically");

    // register the Xerox network accounting (JBA) device type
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
            .create();

    // JBA registration. Unlike the other three types, it sets an explicit auth mode (username and
    // ID), turns card PIN off and sets no config namespace.
    registry.addExtDeviceType(xeroxDevType, XEROX_CONFIG_OPTIONS);

    // register the Xerox Secure Access device type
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
            .setCustomField(new ExtDeviceType.CustomField("ext-device.xerox.snmp-v3-privacy-password", "ExtDeviceType.custom-field-xerox-privacy-password", true, false))
            .setAccountConfirmation(true)
            .setLicenseExtraKey("ext-devices-xerox")
            .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
            .setExtDeviceClass(XeroxConvAuthExtDevice.class)
            .setRequiresSNMPSupport(false)
            .create();

    // EIP 1.0+ registration. Compared with the EIP 1.5+ template, it uses DEFAULT creation options
    // instead of WEB_SERVICE_MFP and sets SNMP support to not required. It also does not set
    // inactivity timeout, on-release error support or the guest-access mix.
    registry.addExtDeviceType(xeroxConvAuthDevType, XEROX_CONV_AUTH_CONFIG_OPTIONS);

    // common template for the Xerox EIP2 device types
    ExtDeviceTypeBuilder xeroxEip2TemplateBuilder = new ExtDeviceTypeBuilder()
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
            .setGuestAccessAndUserAuthMix(true);

    // register Xerox EIP2 MFD device type....
    ExtDeviceType xeroxEip2DevType = xeroxEip2TemplateBuilder.clone()
            .setType(EXT_DEVICE_TYPE_XEROX_EIP2_MFD)
            .setDisplayName(XEROX_EIP2_MFD_DISPLAY_NAME)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setLicenseExtraKey("ext-devices-xerox")
            .setExtDeviceClass(XeroxEip2MultiFunctionExtDevice.class)
            .setIntegratedScanningSupport(true)
            .setLimitColorCopies(true)
            .setSupportsStaging(true)
            .create();

    // Registered with the combined list, so this type also gets the six scan options. That fits
    // the builder settings above, which add scanner and fax functions and enable integrated
    // scanning.
    registry.addExtDeviceType(xeroxEip2DevType, XEROX_EIP2_MFD_ALL_OPTIONS);

    // ...and print-only version
    ExtDeviceType xeroxEip2SfpType = xeroxEip2TemplateBuilder.clone()
            .setType(EXT_DEVICE_TYPE_XEROX_EIP2_PRINT_ONLY)
            .setDisplayName(XEROX_EIP2_PRINT_ONLY_DISPLAY_NAME)
            .setLicenseExtraKey("ext-devices-xerox-prn")
            .setExtDeviceClass(XeroxEip2SingleFunctionExtDevice.class)
            .setIntegratedScanningSupport(false)
            .setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS)
            .setSupportsStaging(true)
            .create();

    // Only the common list is passed here, so the scan options in
    // XEROX_EIP2_MFD_ONLY_CONFIG_OPTIONS are never attached to the print-only type.
    registry.addExtDeviceType(xeroxEip2SfpType, XEROX_EIP2_COMMON_CONFIG_OPTIONS);
  }
}

/*
 * Builds and holds the server's catalogue of external device type descriptors. At class load,
 * field initializers first assemble the shared config option collections. The static block then
 * handles each type in turn: it may register an option collection with
 * ExtDeviceConfigOptionRegistry, builds an ExtDeviceType with ExtDeviceTypeBuilder, and passes it
 * to addDeviceType, which checks the code length and license key before appending it. Descriptors
 * sit in a synchronized list in registration order. A code-to-descriptor map is filled lazily from
 * that list on the first lookup and cleared when addExtDeviceType adds a type later. Callers read
 * through getType, getTypes and getTypesForVendor.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.ext.device.brother.BrotherConfigOption;
import biz.brarorex.pcng.ext.device.brother.BrotherExtDevice;
import biz.brarorex.pcng.ext.device.config.KyoceraConfigOption;
import biz.brarorex.pcng.ext.device.config.LexmarkConfigOption;
import biz.brarorex.pcng.ext.device.config.SamsungConfigOption;
import biz.brarorex.pcng.ext.device.dell.DellExtDevice;
import biz.brarorex.pcng.ext.device.fx.aip.FujiXeroxExtDevice;
import biz.brarorex.pcng.ext.device.hp.HPExtDevice;
import biz.brarorex.pcng.ext.device.hp.HpChaiConfigOption;
import biz.brarorex.pcng.ext.device.kyocera.KyoceraExtDevice;
import biz.brarorex.pcng.ext.device.netcardreader.NetworkCardReaderExtDevice;
import biz.brarorex.pcng.ext.device.ricoh.RicohConfigOption;
import biz.brarorex.pcng.ext.device.ricoh.RicohExtDevice;
import biz.brarorex.pcng.ext.device.ricoh.RicohSdkjConfigOption;
import biz.brarorex.pcng.ext.device.ricoh.RicohSmartSdkConfigOption;
import biz.brarorex.pcng.ext.device.sharp.SharpConfigOption;
import biz.brarorex.pcng.ext.device.sharp.SharpExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VCAAcceptorExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VCCControllerExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VCCTouchscreenControllerExtDevice;
import biz.brarorex.pcng.ext.device.vcc.VccConfigOption;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.papercut.server.lang.ext.device.CommonConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOptionRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.papercut.server.lang.ext.device.deploy.DeviceCreationOptions;
import com.papercut.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.papercut.server.lang.ext.device.hp.HpFutureSmartConfigOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Provides the external device type descriptors available
 */
public final class ExtDeviceTypes extends com.papercut.server.lang.ext.device.ExtDeviceTypes {

	// BEGIN definition of external device type constants
	private static final String EXT_DEVICE_TYPE_BIOSTORE = "EXT_BIOSTORE";
	/**
	 * Type codes are the keys that getType resolves and that ExtDeviceConfigOptionRegistry files
	 * option sets under. The static block passes the same constant to both calls, so a descriptor
	 * and its options stay paired. addDeviceType rejects any code longer than 20 characters; this
	 * one has 12, so it passes.
	 */
	private static final String EXT_DEVICE_TYPE_VCC_CONTROLLER = "EXT_VCC_CONT";
	/**
	 * Shares VCC_CONTROLLER_CONFIG_OPTIONS and the config namespace string with
	 * EXT_DEVICE_TYPE_VCC_CONTROLLER. It is still registered as its own descriptor with its own
	 * ext-device class, so getTypes lists the two separately and getType resolves each code to its
	 * own entry.
	 */
	private static final String EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER = "EXT_VCC_TS_CONT";
	/**
	 * Registered with an inline option list rather than a shared collection. That list has twelve
	 * receipt line options, RECEIPT_LINE_00 through RECEIPT_LINE_11, plus card dispenser and
	 * multi-account options that no other code in this class registers.
	 */
	private static final String EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR = "EXT_VCC_ACCEPTOR";
	/**
	 * At exactly 20 characters, this code sits on the limit in addDeviceType. The check is
	 * type.length() > 20, so 20 passes; a 21st character would make the static initializer throw
	 * and the class fail to load.
	 */
	private static final String EXT_DEVICE_TYPE_INTERCARD_LOADUP = "EXT_INTERCARD_LOADUP";
	/**
	 * The descriptor supports username, ID and card authentication but defaults to
	 * AUTH_CARD_AND_ID. It explicitly turns off both self association and self registration with a
	 * card, where many other descriptors here turn them on.
	 */
	private static final String EXT_DEVICE_TYPE_PAYTEC_EFTPOS = "EXT_PAYTEC_EFTPOS";
	/**
	 * Card-only authentication is both the supported and the default mode for this code. ID
	 * masking and swipe logout are set to false explicitly instead of being left to builder
	 * defaults.
	 */
	private static final String EXT_DEVICE_TYPE_UNICARD_RELOAD = "EXT_UNICARD_RELOAD";
    /**
     * Public so other code can name the generic descriptor. Its registration enables every
     * ExtDeviceFunction through getEnumSet and defaults to AUTH_ALL. It also sets vendor id beta,
     * so getTypesForVendor with beta in any letter case includes it.
     */
    public static final String  EXT_DEVICE_TYPE_GENERIC = "EXT_GENERIC";
	/**
	 * Also exactly 20 characters, the most addDeviceType accepts. Registered like
	 * EXT_DEVICE_TYPE_GENERIC under the same vendor id and license extra key, but its creation
	 * options come from DEFAULT_BUILDER with setDisplayOnDeviceCreateScreen(false). It sets no
	 * price lines and no scan-to-fax support.
	 */
	private static final String EXT_DEVICE_TYPE_GENERIC_USER_ADD = "EXT_GENERIC_USER_ADD";

    /**
     * EXT_ITC_COPIER_TERM and EXT_ITC_NETZTOUCH are registered with the same builder calls apart
     * from the display name. That includes one shared license extra key, so the two pass or fail
     * the license check in addDeviceType together.
     */
    private static final String EXT_DEVICE_TYPE_ITC_COPIER_TERM = "EXT_ITC_COPIER_TERM";
	private static final String EXT_DEVICE_TYPE_ITC_NETZTOUCH = "EXT_ITC_NETZTOUCH";
	/**
	 * Registered with price lines and card association. Its value-loading counterpart is the
	 * separate code EXT_JAMEX_NETPAD_PAY, which is a distinct descriptor with its own license
	 * extra key and only VALUE_LOADER_FUNC.
	 */
	private static final String EXT_DEVICE_TYPE_JAMEX_NETPAD = "EXT_JAMEX_NETPAD";
	/**
	 * Its value-loading counterpart, EXT_CARTADIS_CPAD_VL, is registered separately. This
	 * descriptor adds SCANNER and FAX to the builder's function set. It sets a default inactivity
	 * timeout of 180 seconds, the only setDefaultInactivityTimeoutSecs call in this class.
	 */
	private static final String EXT_DEVICE_TYPE_CARTADIS_CPAD = "EXT_CARTADIS_CPAD";
	/**
	 * Registered with setUsesPriceLines(true, 4), while every other setUsesPriceLines call in this
	 * class passes 8. Its cash acceptor counterpart is EXT_COPICODE_IP_VL.
	 */
	private static final String EXT_DEVICE_TYPE_COPICODE_IP = "EXT_COPICODE_IP";
	/**
	 * Public code for a descriptor that sets FaxSupport.NO_FAX for scan-to-fax while still adding
	 * FAX to its supported functions. The builder takes these as two separate settings.
	 */
	public static final String EXT_DEVICE_TYPE_EPSON = "EXT_EPSON";
	/**
	 * Marked as representing a printer or MFP. Integrated scanning, color copy limits and swipe
	 * logout are each set to false explicitly rather than left to builder defaults, even though
	 * SCANNER and FAX are added.
	 */
	private static final String EXT_DEVICE_TYPE_SINDOH_API1 = "EXT_SINDOH_API1";
	/**
	 * Carries its own vendor id, the only setVendorId call in this class besides the beta id of
	 * the two generic codes, so getTypesForVendor can select it. It builds creation options from
	 * DEFAULT_BUILDER with setDisplayOnDeviceCreateScreen(false), like
	 * EXT_DEVICE_TYPE_GENERIC_USER_ADD.
	 */
	private static final String EXT_DEVICE_TYPE_OKI_SXP2 = "EXT_OKI_SXP2";
	/**
	 * Adds SCANNER and FAX with auto login and inactivity timeout support, and leaves
	 * authentication modes to the builder. Its value-loading counterpart is EXT_SELECTEC_PAY.
	 */
	private static final String EXT_DEVICE_TYPE_SELECTEC = "EXT_SELECTEC";
	/**
	 * Public code whose registration uses SHARP_OSA_CONFIG_OPTIONS, SharpExtDevice as its class
	 * and the display name constant on the next line.
	 */
	public static final String EXT_DEVICE_TYPE_SHARP_OSA = "EXT_SHARP_OSA";
	/**
	 * Passed to setDisplayName in the registration. Because it is public, the label can be read by
	 * constant instead of repeating the literal.
	 */
	public static final String EXT_DEVICE_TYPE_SHARP_OSA_DISPLAY_NAME = "Sharp OSA";
	/**
	 * Registered with RICOH_SMARTSDK_MFD_OPTIONS: 33 options that listUnion builds from the 24
	 * common options plus nine scan options.
	 */
	public static final String EXT_DEVICE_TYPE_RICOH_SMARTSDK = "EXT_RICOH_SMARTSDK";
	/**
	 * Printer-only variant of EXT_DEVICE_TYPE_RICOH_SMARTSDK. It registers only the 24 common
	 * options, and at 18 characters it is within the 20-character limit.
	 */
	public static final String EXT_DEVICE_TYPE_RICOH_SMARTSDK_PRINTER_ONLY = "EXT_RICOH_SSDK_PRN";
	/**
	 * Public code for the descriptor whose supported authentication is limited to
	 * AUTH_USERNAME_AND_ID, narrower than the AUTH_ALL used by the other codes that share its
	 * license extra key.
	 */
	public static final String EXT_DEVICE_TYPE_RICOH = "EXT_RICOH";
	/**
	 * Registered with an inline option list that repeats several RicohConfigOption entries also
	 * found in RICOH_SMARTSDK_COMMON_OPTIONS. The two are separate collections, so a change to one
	 * does not reach the other.
	 */
	private static final String EXT_DEVICE_TYPE_RICOH_V4 = "EXT_RICOH_V4";
	/**
	 * EXT_RISO and EXT_RISOFWGD share one license extra key and one config namespace string. Only
	 * the latter supports card PIN, SCANNER with integrated scanning, ID masking and card
	 * association.
	 */
	private static final String EXT_DEVICE_TYPE_RISO = "EXT_RISO";
	private static final String EXT_DEVICE_TYPE_RISOFWGD = "EXT_RISOFWGD";
    /**
     * Public code for the first descriptor built from the shared lexmarkBuilder.
     * EXT_DEVICE_TYPE_LEXMARK_PRINTER is built from a fresh builder instead and registers no
     * config options in this class.
     */
    public static final String EXT_DEVICE_TYPE_LEXMARK_MFD = "EXT_LEXMARK";
    /**
     * The descriptor for this code is limited to RELEASE_FUNCS with auto release only. It supports
     * card and ID but defaults to card only with no PIN requirement, and it uses neither
     * lexmarkBuilder nor lexmarkTsPrinterBuilder.
     */
    public static final String EXT_DEVICE_TYPE_LEXMARK_PRINTER = "EXT_LEXMARK_PRINTER";
	/**
	 * Each brand below appears as a pair. The _MFD code is built from lexmarkBuilder with
	 * LEXMARK_MFD_CONFIG_OPTIONS, and the _TS_ printer code from lexmarkTsPrinterBuilder with
	 * LEXMARK_TS_PRN_CONFIG_OPTIONS. Every pair except the KM one has both option sets registered.
	 */
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN = "EXT_LEXMARK_TS_PRN";
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA = "EXT_LEXMARK_TOSH";
	/**
	 * As written this code is 19 characters. Spelled out in full, EXT_LEXMARK_TS_TOSHIBA would be
	 * 22 characters and fail the length check in addDeviceType.
	 */
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA = "EXT_LEXMARK_TS_TOSH";
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_DELL = "EXT_LEXMARK_DELL";
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL = "EXT_LEXMARK_TS_DELL";
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_FUJIFILM = "EXT_LEXMARK_FF";
	/**
	 * This code is 17 characters. With the suffix spelled out, EXT_LEXMARK_TS_FUJIFILM would be 23
	 * characters and be rejected by addDeviceType.
	 */
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_FUJIFILM = "EXT_LEXMARK_TS_FF";
	/**
	 * Neither KM code gets an option set in the static block, and neither chain calls
	 * setAllowOnReleaseErrorSupport. Both share their license extra key with
	 * EXT_DEVICE_TYPE_MURATEC_KM.
	 */
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_KM = "EXT_LEXMARK_KM";
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_KM = "EXT_LEXMARK_TS_KM";
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_OKI = "EXT_LEXMARK_OKI";
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI = "EXT_LEXMARK_TS_OKI";
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_SHARP = "EXT_LEXMARK_SHARP";
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_SHARP = "EXT_LEXMARK_TS_SHARP";
	private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_XEROX = "EXT_LEXMARK_XEROX";
	/**
	 * EXT_LEXMARK_TS_XEROX and EXT_LEXMARK_TS_SHARP are both exactly 20 characters. Any longer
	 * suffix on these two would trip the check in addDeviceType.
	 */
	private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_XEROX = "EXT_LEXMARK_TS_XEROX";
	/**
	 * This string uses a hyphen where other codes use underscores. addDeviceType checks only the
	 * length, so any characters are accepted; this code has 14.
	 */
	private static final String EXT_DEVICE_TYPE_MURATEC_KM = "EXT_KONICA-MSP";
	/**
	 * Registered with AUTH_ALL, card PIN, card association and SCANNER plus FAX, but no creation
	 * options, ID masking or ext-device class. EXT_DEVICE_TYPE_MURATEC_KM mirrors it with a
	 * different display name, license extra key and config namespace.
	 */
	private static final String EXT_DEVICE_TYPE_MURATEC = "EXT_MURATEC";
	/**
	 * Public code whose registration has an inline option list of ten entries, three of them from
	 * SamsungConfigOption and the rest from CommonConfigOption.
	 */
	public static final String EXT_DEVICE_TYPE_SAMSUNG = "EXT_SAMSUNG";
	/**
	 * Registers the SHARP_OSA_CONFIG_OPTIONS collection object under its own code. It is the third
	 * code to do so, after EXT_DEVICE_TYPE_SHARP_OSA and EXT_DEVICE_TYPE_HP_OSA.
	 */
	private static final String EXT_DEVICE_TYPE_TOSHIBA_ECONNECT = "EXT_TOSHIBA_ECONNECT";
	/**
	 * Its option list mixes one CommonConfigOption entry at each end with ten BrotherConfigOption
	 * entries, twelve in all.
	 */
	private static final String EXT_DEVICE_TYPE_BROTHER = "EXT_BROTHER";
	/**
	 * The constant name says CHAI but the stored code is EXT_HP. Lookups and the option registry
	 * go by the string, so renaming the constant changes nothing, while editing the string changes
	 * the key callers must pass to getType.
	 */
	private static final String EXT_DEVICE_TYPE_HP_CHAI = "EXT_HP";
	/**
	 * Code for the descriptor that needs admin login and uses HPExtDevice as its class. Its
	 * 21-entry inline option list mixes CommonConfigOption and HpFutureSmartConfigOption entries.
	 */
	private static final String EXT_DEVICE_TYPE_HP_JEDI = "EXT_HP_JEDI";
	/**
	 * Shares its license extra key with EXT_DEVICE_TYPE_HP_CHAI and EXT_DEVICE_TYPE_HP_JEDI, so
	 * all three pass or fail the license check in addDeviceType together.
	 */
	private static final String EXT_DEVICE_TYPE_HP_OSA = "EXT_HP_OSA";

	static final String EXT_DEVICE_TYPE_FUJI_XEROX_MYPRINTS = "EXT_FUJI_XEROX";
	/**
	 * Public code registered with FUJI_XEROX_CONFIG_OPTIONS and WEB_SERVICE_MFP creation options,
	 * the same pair EXT_DEVICE_TYPE_FUJI_XEROX uses. The two differ in license extra key,
	 * ext-device class, inactivity timeout and job log hook settings.
	 */
	public static final String EXT_DEVICE_TYPE_DELL = "EXT_DELL";
	/**
	 * The stored string ends in _AIP. EXT_DEVICE_TYPE_FUJI_XEROX_MYPRINTS holds the shorter
	 * string, so confusing the two constants would point at a different key.
	 */
	public static final String EXT_DEVICE_TYPE_FUJI_XEROX = "EXT_FUJI_XEROX_AIP";

	/**
	 * Public code, 16 characters long. Its registration carries a 38-entry inline option list, the
	 * longest written inline in the static block.
	 */
	public static final String EXT_DEVICE_TYPE_KYOCERA = "EXT_KYOCERA_MITA";
	/**
	 * Passed to setDisplayName for the EXT_DEVICE_TYPE_KYOCERA registration, so the label can be
	 * read by constant rather than repeating the literal.
	 */
	public static final String EXT_DEVICE_TYPE_KYOCERA_DISPLAY_NAME = "Kyocera (HyPAS)";

	// END definition of external device type constants

	// BEGIN Value loader definition constants
    private static final String EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER = "EXT_CARTADIS_CPAD_VL";
    /**
     * The codes from EXT_CARTADIS_CPAD_VL through EXT_10_SQUARED_GTS belong to descriptors limited
     * to VALUE_LOADER_FUNC. They are registered at the end of the static block, each with a
     * license extra key from the payment gateway group rather than the device group.
     */
    private static final String EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER = "EXT_COPICODE_IP_VL";
    /**
     * Exactly 20 characters, so it passes the length check in addDeviceType with nothing to spare.
     */
    private static final String EXT_DEVICE_TYPE_ITC_VALUE_LOADER = "EXT_ITC_VALUE_LOADER";
    /**
     * Also exactly 20 characters. Adding anything to this code would make class initialization
     * fail.
     */
    private static final String EXT_DEVICE_TYPE_JAMEX_NETPAD_PAY = "EXT_JAMEX_NETPAD_PAY";
    /**
     * The descriptor's display name is built at class load by appending Pay Station to
     * ApplicationInfo.getInstance().getApplicationName(), so it reflects whatever that call
     * returns when ExtDeviceTypes is first initialized. Supported and default authentication are
     * both AUTH_NONE.
     */
    private static final String EXT_DEVICE_TYPE_PC_PAY = "EXT_PC_PAY";
    private static final String EXT_DEVICE_TYPE_TOUCHMATE_PAY = "EXT_TOUCHMATE_PAY";
    /**
     * Defaults to card-only authentication with no PIN requirement and allows self registration
     * with a card. It is the only value loader here that calls setDefaultAuthRequirePIN.
     */
    private static final String EXT_DEVICE_TYPE_MONWA_PAY = "EXT_MONWA_PAY";
    /**
     * The registration for this code sets only type, display name, function set and license extra
     * key. Every other setting comes from the ExtDeviceTypeBuilder defaults.
     */
    private static final String EXT_DEVICE_TYPE_SELECTEC_PAY = "EXT_SELECTEC_PAY";
    /**
     * EXT_ITS_GTS_02_PAY and EXT_10_SQUARED_GTS, both 18 characters, are registered with the same
     * builder calls apart from display name and license extra key.
     */
    private static final String EXT_DEVICE_TYPE_ITS_GTS_02_PAY = "EXT_ITS_GTS_02_PAY";
    private static final String EXT_DEVICE_TYPE_10_SQUARED_GTS = "EXT_10_SQUARED_GTS";
    // END Value loader definition constants

    public static final String EXT_DEVICE_TYPE_PRINT_REL_CARD = "EXT_PRINT_REL_CARD";

	// Ext Device descriptors static pool
	private static final Map<String, ExtDeviceType> extDeviceTypesMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Master list in registration order; getTypes copies it and getTypesForVendor streams it, so
	 * this order is the order callers see. The map declared above is only a cache derived from it.
	 * Both must be declared before the static block, because static initialization runs in textual
	 * order and addDeviceType would otherwise append to a null field.
	 */
	private static final List<ExtDeviceType> extDeviceTypes = Collections.synchronizedList(new ArrayList<>());

	// Config option sets shared between several device types
	private static final Collection<ExtDeviceConfigOption> SHARP_OSA_CONFIG_OPTIONS = Arrays.asList(
		CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
		CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
		CommonConfigOption.HEADER_COLOR,
		CommonConfigOption.HEADER_TEXTCOLOR,
		CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
		SharpConfigOption.MAX_JOB_SECONDS,
		SharpConfigOption.SESSION_TIMEOUT_SECS,
		SharpConfigOption.FORCE_COMMIT_SECS,
		SharpConfigOption.DENY_MULTIPLE_JOBS,
		SharpConfigOption.ACL_DENY_ACCESS,
		SharpConfigOption.PAGE_COUNT_MULTIPLIER,
		SharpConfigOption.SHOW_WELCOME,
		SharpConfigOption.START_WITH_CARD,
		SharpConfigOption.ALLOW_USB_PRINT_FOR_RESTRICTED,
		SharpConfigOption.ALLOW_ON_DEVICE_PRINT_FOR_RESTRICTED,
		CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
		SharpConfigOption.CREATE_LIMIT_JOBS,
		SharpConfigOption.ACCOUNTS_INITIAL_TAB2,
		SharpConfigOption.ONE_BYTE_KEYBOARD,
		SharpConfigOption.ID_NUMBER_PAD,
		SharpConfigOption.PIN_NUMBER_PAD,
		SharpConfigOption.OFFLINE_AWAKE_INTERVAL_MINS,
		SharpConfigOption.DUPLICATE_AUTHORIZE_SECS,
		SharpConfigOption.SCAN_APP_NO,
		SharpConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
		SharpConfigOption.CARD_NUMBER_NOT_ENDING_WITH_NEWLINE,
		CommonConfigOption.GUEST_ACCESS_LABEL,
		CommonConfigOption.ACCOUNTS_CODE_SEARCH_LABEL,
		SharpConfigOption.LOGIN_TIMEOUT,
		SharpConfigOption.APP_TO_HOME,
		SharpConfigOption.SECURITY_NATIVE_USER_AUTHENTICATION,
		CommonConfigOption.LOGIN_SELECT_FUNCTION
	);

	/**
	 * Registered under EXT_DEVICE_TYPE_DELL and EXT_DEVICE_TYPE_FUJI_XEROX; it holds 45 options,
	 * nine common and 36 vendor-specific. Arrays.asList returns a fixed-size list, so entries
	 * cannot be added or removed at run time. The same object is handed to the registry for both
	 * codes.
	 */
	private static final Collection<ExtDeviceConfigOption> FUJI_XEROX_CONFIG_OPTIONS = Arrays.asList(
		CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
		CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
		CommonConfigOption.LOCALE,
		CommonConfigOption.LOGIN_SHOW_RELEASE,
		CommonConfigOption.RELEASE_LIST_FORMAT,
		CommonConfigOption.ACCOUNTS_INITIAL_TAB,
		CommonConfigOption.LOGIN_RELEASE_SHOW_COST,
		CommonConfigOption.DEVICE_CONFIG_STATE,
		FujiXeroxConfigOption.FX_UI_CONNECTION_CHECK_TIMEOUT_MILLIS,
		FujiXeroxConfigOption.FX_UI_HEADER_COLOR,
		FujiXeroxConfigOption.FX_UI_HEADER_TEXT_COLOR,
		FujiXeroxConfigOption.FX_UI_INITIAL_SCREEN,
		FujiXeroxConfigOption.FX_LOGS_ACTIVE_JOB_IDS,
		FujiXeroxConfigOption.FX_LOGS_LAST_JOB_ID,
		FujiXeroxConfigOption.FX_LOGS_LAST_LOG_NO,
		FujiXeroxConfigOption.FX_LOGS_DEVICE_IDENTIFIER,
		FujiXeroxConfigOption.FX_INSTALLED_PLUGIN_ID,
		FujiXeroxConfigOption.FX_FORCE_CONFIGURE_AUTHENTICATION,
		FujiXeroxConfigOption.FX_FORCE_INSTALL_PLUGINS,
		FujiXeroxConfigOption.FX_FORCE_INSTALL_REBOOT,
		FujiXeroxConfigOption.FX_FORCE_INSTALL_SERVICES,
		FujiXeroxConfigOption.FX_FORCE_UNINSTALL_PLUGINS,
		FujiXeroxConfigOption.FX_INTEGRATION_ENABLED,
		FujiXeroxConfigOption.FX_SET_AUTHENTICATION_MODE_ENABLED,
		FujiXeroxConfigOption.FX_UI_CONSOLE_ENABLED,
		FujiXeroxConfigOption.FX_UI_DEBUG_ENABLED,
		FujiXeroxConfigOption.FX_UI_FORCE_DEVICE_URL,
		FujiXeroxConfigOption.FX_UI_LOCK_INPUT,
		FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES,
		FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS,
		CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
		FujiXeroxConfigOption.FX_HOME_DIRECTORY_PERSONALIZED,
		FujiXeroxConfigOption.FX_PLUGIN_LOG_SYSLOG_SERVER,
		FujiXeroxConfigOption.FX_PLUGIN_INBOUND_CONNECTIONS,
		FujiXeroxConfigOption.FX_PLUGIN_LOG_APP_SERVER_FREQUENCY,
		FujiXeroxConfigOption.FX_PLUGIN_LOG_FILE_ENABLED,
		FujiXeroxConfigOption.FX_PLUGIN_LOG_FILE_MAX_NUMBER,
		FujiXeroxConfigOption.FX_PLUGIN_CARD_HOLD_TIME_MILLIS,
		FujiXeroxConfigOption.FX_PLUGIN_CARD_POLL_TIME_MILLIS,
		FujiXeroxConfigOption.FX_LOGIN_IN_PROGRESS_TIME_MILLIS,
		FujiXeroxConfigOption.FX_LOGIN_CARD_HOLD_TIME_MILLIS,
		FujiXeroxConfigOption.FX_LOGIN_JOB_LIMITS,
		FujiXeroxConfigOption.FX_UI_STATUSBAR_ENABLED,
		FujiXeroxConfigOption.FX_UI_TOOLBAR_ENABLED,
		FujiXeroxConfigOption.FX_DEVICE_PLATFORM_GENERATION
	);

	/**
	 * Registered under seven MFD codes: EXT_DEVICE_TYPE_LEXMARK_MFD and its DELL, FUJIFILM, OKI,
	 * SHARP, TOSHIBA and XEROX variants. The KM variant gets no option set. It holds 29 options.
	 */
	private static final Collection<ExtDeviceConfigOption> LEXMARK_MFD_CONFIG_OPTIONS = Arrays.asList(
		CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
		CommonConfigOption.RELEASE_SHOW_BUSY,
		CommonConfigOption.RELEASE_SHOW_BUSY_JOB_TIMEOUT,
		CommonConfigOption.HEADER_COLOR,
		CommonConfigOption.HEADER_TEXTCOLOR,
		CommonConfigOption.EMAIL_PERSONALIZED_DESTINATION,
		CommonConfigOption.LOGIN_RELEASE_SHOW_COST,
		CommonConfigOption.GUEST_ACCESS_LABEL,
		CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED,
		CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
		CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
		CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
		LexmarkConfigOption.SHOW_ACCOUNT_CONFIRMATION,
		LexmarkConfigOption.HOLD_COPIES,
		LexmarkConfigOption.EMAIL_LOCKED_DESTINATION,
		LexmarkConfigOption.LOGIN_APP_ONLY,
		LexmarkConfigOption.PAPER_SIZE_DEFAULT,
		LexmarkConfigOption.APP_SIGN_ON,
		LexmarkConfigOption.LOGIN_ACCOUNT_SELECTION,
		LexmarkConfigOption.SHOW_START_PROMPT,
		LexmarkConfigOption.RELEASE_DOCUMENT_NAME_MAX,
		LexmarkConfigOption.WORKAROUND_MAC1386,
		LexmarkConfigOption.LESF5_APPROVED_ACTIONS,
		LexmarkConfigOption.LESF5_DISABLED_BASIC_ACTIONS,
		LexmarkConfigOption.PRE_LESF5_AUTH_ON_LOGIN,
		LexmarkConfigOption.JOB_START_EVENT_TIMEOUT_SEC,
		LexmarkConfigOption.HOLD_COPIES_WAIT_FOR_PRINTHELD_EVENT,
		LexmarkConfigOption.LESF5_DISPLAY_LOGOUT_ICON,
		LexmarkConfigOption.COPY_CUSTOM_JOB_UNRESTRICTED
	);

	/**
	 * Nine options registered for both EXT_DEVICE_TYPE_VCC_CONTROLLER and
	 * EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER. The cash acceptor code gets its own list, which
	 * repeats USE_ENCRYPTION and LOGIN_KEYPAD_MODE but none of the vend or copier options.
	 */
	private static final Collection<ExtDeviceConfigOption> VCC_CONTROLLER_CONFIG_OPTIONS = Arrays.asList(
		VccConfigOption.USE_ENCRYPTION,
		VccConfigOption.LOGIN_KEYPAD_MODE,
		VccConfigOption.VEND_PARAMS,
		VccConfigOption.VEND_TIMING_1,
		VccConfigOption.VEND_TIMING_2,
		VccConfigOption.COPIER_WARMUP_SECS,
		VccConfigOption.COPIER_TIMEOUT_SECS,
		VccConfigOption.RELEASE_JOB_DESC_FORMAT,
		VccConfigOption.ACCOUNT_CODE_KEYPAD_MODE
	);

	/**
	 * Registered under the touchscreen printer codes other than KM. It is the MFD set minus six
	 * entries, leaving 23: SCAN_HIGH_COMPRESSION_PDF_ENABLED, SCAN_PROMPT_CHECKBOX_CHECKED,
	 * TIMEOUT_COMPLETE_SCAN_JOB_SECS, TIMEOUT_SCAN_PROMPT_SECS, PAPER_SIZE_DEFAULT and
	 * COPY_CUSTOM_JOB_UNRESTRICTED. The remaining entries keep the same relative order.
	 */
	private static final Collection<ExtDeviceConfigOption> LEXMARK_TS_PRN_CONFIG_OPTIONS = Arrays.asList(
		CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
		CommonConfigOption.RELEASE_SHOW_BUSY,
		CommonConfigOption.RELEASE_SHOW_BUSY_JOB_TIMEOUT,
		CommonConfigOption.HEADER_COLOR,
		CommonConfigOption.HEADER_TEXTCOLOR,
		CommonConfigOption.EMAIL_PERSONALIZED_DESTINATION,
		CommonConfigOption.LOGIN_RELEASE_SHOW_COST,
		CommonConfigOption.GUEST_ACCESS_LABEL,
		LexmarkConfigOption.SHOW_ACCOUNT_CONFIRMATION,
		LexmarkConfigOption.HOLD_COPIES,
		LexmarkConfigOption.EMAIL_LOCKED_DESTINATION,
		LexmarkConfigOption.LOGIN_APP_ONLY,
		LexmarkConfigOption.APP_SIGN_ON,
		LexmarkConfigOption.LOGIN_ACCOUNT_SELECTION,
		LexmarkConfigOption.SHOW_START_PROMPT,
		LexmarkConfigOption.RELEASE_DOCUMENT_NAME_MAX,
		LexmarkConfigOption.WORKAROUND_MAC1386,
		LexmarkConfigOption.LESF5_APPROVED_ACTIONS,
		LexmarkConfigOption.LESF5_DISABLED_BASIC_ACTIONS,
		LexmarkConfigOption.PRE_LESF5_AUTH_ON_LOGIN,
		LexmarkConfigOption.JOB_START_EVENT_TIMEOUT_SEC,
		LexmarkConfigOption.HOLD_COPIES_WAIT_FOR_PRINTHELD_EVENT,
		LexmarkConfigOption.LESF5_DISPLAY_LOGOUT_ICON
	);

	/**
	 * Used directly for the printer-only SmartSDK code and as the first part of
	 * RICOH_SMARTSDK_MFD_OPTIONS. Static fields initialize in textual order, and the later field
	 * reads this one through the qualified name, which the compiler accepts even as a forward
	 * reference. Moving this declaration below that field would hand null to listUnion.
	 */
	private static final Collection<ExtDeviceConfigOption> RICOH_SMARTSDK_COMMON_OPTIONS = Arrays.asList(
		RicohSmartSdkConfigOption.AAA_ENABLED,
		RicohSmartSdkConfigOption.ACCENT_COLOR,
		CommonConfigOption.ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS,
		RicohConfigOption.CARD_READER_ALLOW_SLEEP,
		RicohConfigOption.DEVICE_FUNCTIONS_LABEL,
		RicohSmartSdkConfigOption.FUNCTION_PRIORITY_COMPATIBILITY_ENABLED,
		CommonConfigOption.GUEST_ACCESS_LABEL,
		RicohConfigOption.ICE_JOBS_TIMESTAMP,
		RicohConfigOption.ICE_JOBS_INCOMPLETE_LIST,
		RicohConfigOption.ICE_LOG_JOBS,
		RicohConfigOption.ICE_UNKNOWN_USERNAME,
		CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
		CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
		CommonConfigOption.LOCALE,
		CommonConfigOption.NETWORK_MAX_BACKOFF_MILLIS,
		RicohConfigOption.PERMISSION_PRODUCT_IDS,
		RicohSmartSdkConfigOption.PRIMARY_COLOR,
		CommonConfigOption.RELEASE_SHOW_COST,
		RicohConfigOption.SNMP_COMMUNITY,
		RicohSmartSdkConfigOption.SOFT_KEYBOARD_USERNAME_OPTIMIZE_FOR_EMAIL_ADDRESS,
		RicohSmartSdkConfigOption.USE_DEVICE_FUNCTIONS_TIMEOUT_SECS,
		RicohSmartSdkConfigOption.USE_NUMERIC_INPUT_FOR_ACCOUNT_CODE,
		CommonConfigOption.USE_NUMERIC_INPUT_FOR_ID,
		RicohSmartSdkConfigOption.COPY_OVERRUN_OFFSET_PAGES
	);

	// The MFD options are the common options plus the scanning related ones
	private static final Collection<ExtDeviceConfigOption> RICOH_SMARTSDK_MFD_OPTIONS = listUnion(
		ExtDeviceTypes.RICOH_SMARTSDK_COMMON_OPTIONS,
		Arrays.asList(
			RicohSmartSdkConfigOption.SCAN_COLOR_COMPRESSION_LEVEL,
			RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL,
			RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_METHOD,
			CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED,
			RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY,
			CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
			RicohSmartSdkConfigOption.SCAN_UPLOAD_ASYNC_DISABLED,
			RicohSmartSdkConfigOption.SCAN_UPLOAD_CONCURRENT_LIMIT,
			CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS
		));


	// Static initialization of all external devices that are known to the
	// server.
	static {

		// Utility for fetching an application name.
		ApplicationInfo info = ApplicationInfo.getInstance();

        /* -BIOSTORE Ext. Device --------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_BIOSTORE)
                .setDisplayName("BioStore IDPoint")
                .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setHideAuthOptionsIfOnlyOne(true)
                .setSupportsCardPIN(true)
                .setLicenseExtraKey("ext-devices-biostore")
                .create());

        /* (EXT_DEVICE_TYPE_VCC_CONTROLLER) -------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_VCC_CONTROLLER, VCC_CONTROLLER_CONFIG_OPTIONS);
        // The option set is filed under the same constant the descriptor uses.
        // VCC_CONTROLLER_CONFIG_OPTIONS is the same collection object registered again below for
        // the touchscreen code. Of the two controller registrations, only this one calls
        // setProhibitUsernameWithID(true).
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_VCC_CONTROLLER)
                .setDisplayName("VCC Controller (Standard)")
                .setConfigNameSpace("vcc")
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setLicenseExtraKey("ext-devices-vcc")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setAllowSelfAssociationWithCard(true)
                .setProhibitUsernameWithID(true)
				.setUsesPriceLines(true, 8)
                .setExtDeviceClass(VCCControllerExtDevice.class)
                .create());

        /* (EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER) -------------------------------------------------- */
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER, VCC_CONTROLLER_CONFIG_OPTIONS);
        // Same builder calls as the controller registration apart from setProhibitUsernameWithID,
        // the display name and VCCTouchscreenControllerExtDevice as the class. Both use eight
        // price lines and allow self association with a card.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER)
                .setDisplayName("VCC Controller (Touchscreen)")
                .setConfigNameSpace("vcc")
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setLicenseExtraKey("ext-devices-vcc")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setUsesPriceLines(true, 8)
                .setAllowSelfAssociationWithCard(true)
                .setExtDeviceClass(VCCTouchscreenControllerExtDevice.class)
                .create());

        // Card-only release descriptor: supported and default auth are both AUTH_CARD_ONLY with
        // setHideAuthOptionsIfOnlyOne(true), and card PIN is off. setAutoReleaseOnly(true)
        // restricts it to automatic release. The builder also receives 7778 as the default network
        // port and support for network card reader connection modes.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_PRINT_REL_CARD)
                .setDisplayName("Fast Release (Network Card Reader)")
                .setDefaultNetworkPort(7778)
                .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
                .setHideAuthOptionsIfOnlyOne(true)
                .setSupportsCardPIN(false)
                .setSupportsNetworkCardReaderConnectionModes(true)
                .setLicenseExtraKey("ext-devices-print-release-card")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setAutoReleaseOnly(true)
                .setExtDeviceClass(NetworkCardReaderExtDevice.class)
                .create());

        /* (EXT_DEVICE_TYPE_VCC_ACCEPTOR) -------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR,
            Arrays.asList(VccConfigOption.USE_ENCRYPTION,
                    VccConfigOption.LOGIN_KEYPAD_MODE, VccConfigOption.MACHINE_NO,
                    VccConfigOption.ADD_VALUE_TIMEOUT_SECS,
                    VccConfigOption.PRINTE_RECEIPTS, VccConfigOption.RECEIPT_LINE_00,
                    VccConfigOption.RECEIPT_LINE_01, VccConfigOption.RECEIPT_LINE_02,
                    VccConfigOption.RECEIPT_LINE_03, VccConfigOption.RECEIPT_LINE_04,
                    VccConfigOption.RECEIPT_LINE_05, VccConfigOption.RECEIPT_LINE_06,
                    VccConfigOption.RECEIPT_LINE_07, VccConfigOption.RECEIPT_LINE_08,
                    VccConfigOption.RECEIPT_LINE_09, VccConfigOption.RECEIPT_LINE_10,
                    VccConfigOption.RECEIPT_LINE_11, VccConfigOption.MULTI_ACCOUNT_LOCAL_DESC,
                    VccConfigOption.MULTI_ACCOUNT_REMOTE_DESC,
                    VccConfigOption.MULTI_ACCOUNT_REMOTE_HOSTNAME,
                    VccConfigOption.MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN,
                    VccConfigOption.CARD_DISPENSER_ENABLED,
                    VccConfigOption.CARD_DISPENSER_CARD_COST,
                    VccConfigOption.CARD_DISPENSER_MAX_ESCROW
            ));
        // Value loader descriptor for the cash acceptor. It allows self registration with a card
        // rather than the self association the two controller codes use. Its license extra key
        // comes from the payment gateway group, not the controllers' shared key.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR)
                .setDisplayName("VCC Cash Acceptor")
                .setConfigNameSpace("vcc")
                .setSupportsMaskIdNumber(true)
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setLicenseExtraKey("payment-gateways-vcc")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setAllowSelfRegistrationWithCard(true)
                .setExtDeviceClass(VCAAcceptorExtDevice.class)
                .create());

        /* (EXT_DEVICE_TYPE_INTERCARD_LOADUP) -------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_INTERCARD_LOADUP)
                .setDisplayName("Intercard load.UP account loader")
                .setConfigNameSpace("loadup")
                .setSupportsMaskIdNumber(true)
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setSwipeLogoutSupport(true)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setLicenseExtraKey("payment-gateways-intercard")
                .setAllowSelfRegistrationWithCard(true)
                .create());


        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_INTERCARD_LOADUP)
                .setDisplayName("Intercard load.UP account loader")
                .setConfigNameSpace("loadup")
                .setSupportsMaskIdNumber(true)
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setSwipeLogoutSupport(true)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setLicenseExtraKey("payment-gateways-intercard")
                .setAllowSelfRegistrationWithCard(true)
                .create());

        /* (EXT_DEVICE_TYPE_PAYTEC_EFTPOS) -------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_PAYTEC_EFTPOS)
                .setDisplayName("Paytec EFTPOS terminal")
                .setConfigNameSpace("paytec_eftpos")
                .setSupportsInactivityTimeout(true)
                .setSupportsMaskIdNumber(true)
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setSwipeLogoutSupport(true)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
                .setLicenseExtraKey("payment-gateways-paytec-eftpos")
                .setAllowSelfAssociationWithCard(false)
                .setAllowSelfRegistrationWithCard(false)
                .create());

        /* (EXT_DEVICE_TYPE_UNICARD_RELOAD) ----------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_UNICARD_RELOAD)
                .setDisplayName("Unicard Reloader (Cash + EFTPOS Kiosk)")
                .setConfigNameSpace("unicard_reload")
                .setSupportsInactivityTimeout(true)
                .setSupportsMaskIdNumber(false)
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
                .setSwipeLogoutSupport(false)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
                .setLicenseExtraKey("payment-gateways-unicard-reload")
                .setAllowSelfAssociationWithCard(false)
                .setAllowSelfRegistrationWithCard(false)
                .create());

		/* GENERIC DEVICE (TEST) ---------------------------------------------- */
		addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_GENERIC)
			.setDisplayName("Development/Beta Generic Device")
			.setVendorId("beta")
			.setSupportedFunctions(ExtDeviceFunction.getEnumSet())
			.addSupportsAutoLogin()
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
			.setLicenseExtraKey("ext-devices-generic")
			.setLimitColorCopies(true)
			.setAccountConfirmation(true)
			.setUsesPriceLines(true, 8)
			.setAllowSelfAssociationWithCard(true)
			.setAllowSelfRegistrationWithCard(true)
			.setSupportsMaskIdNumber(true)
			.setSupportsInactivityTimeout(true)
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setIntegratedScanningSupport(true)
			.setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
			.create());

		// Uses DeviceCreationOptions.DEFAULT_BUILDER with setDisplayOnDeviceCreateScreen(false)
		// and then build(). EXT_DEVICE_TYPE_OKI_SXP2 uses the same chain.
		addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_GENERIC_USER_ADD)
			.setDisplayName("Development/Beta Generic Device - User Add")
			.setVendorId("beta")
			.setSupportedFunctions(ExtDeviceFunction.getEnumSet())
			.addSupportsAutoLogin()
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
			.setLicenseExtraKey("ext-devices-generic")
			.setLimitColorCopies(true)
			.setAccountConfirmation(true)
			.setAllowSelfAssociationWithCard(true)
			.setAllowSelfRegistrationWithCard(true)
			.setSupportsMaskIdNumber(true)
			.setSupportsInactivityTimeout(true)
			.setDeviceCreationOptions(
				DeviceCreationOptions.DEFAULT_BUILDER
					.setDisplayOnDeviceCreateScreen(false)
					.build())
			.setIntegratedScanningSupport(true)
			.create());

		/* ITC COPIER TERMINAL FUNCTION --------------------------------------- */
		addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_ITC_COPIER_TERM)
			.setDisplayName("ITC Systems Copier Terminal")
			.setLicenseExtraKey("ext-devices-itc")
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
			.setAllowSelfAssociationWithCard(true)
			.setAllowSelfRegistrationWithCard(true)
			.setUsesPriceLines(true, 8)
			.create());


		/* ITC NET ZTOUCH QBX TERMINAL FUNCTION ------------------------------- */
		addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_ITC_NETZTOUCH)
			.setDisplayName("ITC Systems netZtouch QBX Terminal")
			.setLicenseExtraKey("ext-devices-itc")
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
			.setAllowSelfAssociationWithCard(true)
			.setAllowSelfRegistrationWithCard(true)
			.setUsesPriceLines(true, 8)
			.create());


		/* JAMEX NETPAD FUNCTION ---------------------------------------------- */
		addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_JAMEX_NETPAD)
			.setDisplayName("Jamex NetPad")
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
			.setAllowSelfAssociationWithCard(true)
			.setLicenseExtraKey("ext-devices-jamex-netpad")
			.setUsesPriceLines(true, 8)
			.create());


		/* CARTADIS CPAD FUNCTION --------------------------------------------- */
		addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_CARTADIS_CPAD)
			.setDisplayName("Cartadis cPad")
			.setLicenseExtraKey("ext-devices-cartadis-cpad")
			.addSupportedFunction(ExtDeviceFunction.SCANNER)
			.addSupportedFunction(ExtDeviceFunction.FAX)
			.addSupportsAutoLogin()
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
			.setAllowSelfAssociationWithCard(true)
			.setLimitColorCopies(true)
			.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
			.setSupportsMaskIdNumber(true)
			.setDefaultInactivityTimeoutSecs(180)
			.create());


        /* BROTHER ------------------------------------------------------------ */
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
                EXT_DEVICE_TYPE_BROTHER,
                Arrays.asList(
                        CommonConfigOption.WELCOME_TEXT,
                        BrotherConfigOption.LIMIT_REFERENCE_QUOTA_DUPLEX,
                        BrotherConfigOption.LIMIT_REFERENCE_QUOTA_PAPER_SIZE,
                        BrotherConfigOption.LIMIT_REFERENCE_QUOTA_GRAYSCALE,
                        BrotherConfigOption.RECEIVED_LOGS,
                        BrotherConfigOption.MAXIMUM_ACCOUNTS_LIST,
                        BrotherConfigOption.ACCOUNTS_SEARCH_AT,
                        BrotherConfigOption.LAST_USER,
                        BrotherConfigOption.LAST_ACCOUNT_ID,
                        BrotherConfigOption.SCREEN_TIMEOUT_SECS,
                        BrotherConfigOption.ALLOW_WEBAPP_ACCESS,
                        CommonConfigOption.USE_NUMERIC_INPUT_FOR_ID
                ));
        // Represents a printer or MFP with SCANNER and all auth modes. Card PIN is supported but
        // not required by default. Like EXT_DEVICE_TYPE_TOSHIBA_ECONNECT and
        // EXT_DEVICE_TYPE_FUJI_XEROX, it calls setSupportsJobLogHook(false).
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_BROTHER)
                .setDisplayName("Brother")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setSupportsCardPIN(true)
                .setDefaultAuthRequirePIN(false)
                .setSupportsMaskIdNumber(true)
                .setAllowSelfAssociationWithCard(true)
                .setLimitColorCopies(true)
                .setLicenseExtraKey("ext-devices-brother")
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .setExtDeviceClass(BrotherExtDevice.class)
                .setAccountConfirmation(true)
                .setSupportsJobLogHook(false)
                .create());

        /* COPICODE IP -------------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
               .setType(EXT_DEVICE_TYPE_COPICODE_IP)
               .setDisplayName("Copicode-IP")
               .setLicenseExtraKey("ext-devices-copicode-ip")
               .addSupportsAutoLogin()
               .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
               .setAllowSelfAssociationWithCard(true)
               .setLimitColorCopies(true)
               .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
               .setUsesPriceLines(true, 4)
               .create());

        /* EXT_EPSON Ext. Device ---------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_EPSON)
                .setDisplayName("Epson (EOP)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .addSupportsAutoLogin()
                .setSupportsCardPIN(true)
                .setSupportsMaskIdNumber(true)
                .setSwipeLogoutSupport(true)
                .setAllowSelfAssociationWithCard(true)
				.setLimitColorCopies(true)
                .setLicenseExtraKey("ext-devices-epson")
				.setConfigNameSpace("epson")
				.setAccountConfirmation(true)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                .create());

        /* EXT_SINDOH_API1 Ext. Device --------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_SINDOH_API1)
                .setDisplayName("Sindoh (API 1)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setSupportsMaskIdNumber(true)
                .setSupportsCardPIN(true)
                .setAllowSelfAssociationWithCard(true)
                .setLicenseExtraKey("ext-devices-sindoh")
                .setLimitColorCopies(false)
                .setConfigNameSpace("sindohapi1")
                .setSwipeLogoutSupport(false)
                .setAccountConfirmation(true)
                .setIntegratedScanningSupport(false)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .create());


        /* EXT_OKI_SXP2 Ext. Device --------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_OKI_SXP2)
			.setDisplayName("OKI (sXP2)")
			.setVendorId("oki")
			.addSupportedFunction(ExtDeviceFunction.SCANNER)
			.addSupportedFunction(ExtDeviceFunction.FAX)
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
			.addSupportsAutoLogin()
			.setSupportsCardPIN(true)
			.setSupportsMaskIdNumber(true)
			.setSwipeLogoutSupport(true)
			.setAllowSelfAssociationWithCard(true)
			.setLimitColorCopies(true)
			.setLicenseExtraKey("ext-devices-oki")
			.setConfigNameSpace("oki_sxp2")
			.setAccountConfirmation(true)
			.setDeviceCreationOptions(
				DeviceCreationOptions.DEFAULT_BUILDER
					.setDisplayOnDeviceCreateScreen(false)
					.build())
			.create());

        /* EXT_MURATEC Ext. Device --------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_MURATEC)
                .setDisplayName("Muratec (MSP)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setSupportsCardPIN(true)
                .setAllowSelfAssociationWithCard(true)
                .setLicenseExtraKey("ext-devices-muratec")
                .setConfigNameSpace("muratec")
                .setAccountConfirmation(true)
                .create());

        /* EXT_KONICA_MINOLTA Ext. Device --------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_MURATEC_KM)
                .setDisplayName("Konica Minolta MFD (MSP)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setSupportsCardPIN(true)
                .setAllowSelfAssociationWithCard(true)
                .setLicenseExtraKey("ext-devices-konica-minolta")
                .setConfigNameSpace("konica-minolta-msp")
                .setAccountConfirmation(true)
                .create());

        /* EXT_SELECTEC */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_SELECTEC)
                .setDisplayName("Selectec m3i")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setAllowSelfAssociationWithCard(true)
                .setSupportsInactivityTimeout(true)
                .setLicenseExtraKey("ext-devices-selectec")
                .create());

        /* SHARP OSA ---------------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_SHARP_OSA, SHARP_OSA_CONFIG_OPTIONS);
        // Uses EMBEDDED_MFP_WITH_AUTO_SETUP.build(), which only this descriptor and
        // EXT_DEVICE_TYPE_KYOCERA use. Both also pair setNeedsAdminLogin(false) with
        // setSupportsAdminLogin(true) and turn on staging.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_SHARP_OSA)
                .setDisplayName(EXT_DEVICE_TYPE_SHARP_OSA_DISPLAY_NAME)
                .setExtDeviceClass(SharpExtDevice.class)
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-sharp-osa")
                .setNeedsAdminLogin(false)
                .setSupportsAdminLogin(true)
                .setLimitColorCopies(true)
				.setAccountConfirmation(true)
                .setAllowSelfAssociationWithCard(true)
                .setSupportsInactivityTimeout(true)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setAllowReleaseAll(true)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build())
				.setSupportsStaging(true)
                .create());

        /* HP OSA ------------------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_HP_OSA, SHARP_OSA_CONFIG_OPTIONS);
        // Mirrors the EXT_DEVICE_TYPE_SHARP_OSA settings for scanning, fax, release errors, guest
        // access mix and release all. It differs in using plain EMBEDDED_MFP creation options and
        // setting no ext-device class, admin login options or staging support.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_HP_OSA)
                .setDisplayName("HP (OSA)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-hp")
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.setLimitColorCopies(true)
				.setAccountConfirmation(true)
                .setAllowSelfAssociationWithCard(true)
                .setSupportsInactivityTimeout(true)
                .setIntegratedScanningSupport(true)
				.setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setAllowReleaseAll(true)
                .create());

        /* Toshiba OSA --------------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_TOSHIBA_ECONNECT, SHARP_OSA_CONFIG_OPTIONS);
        // Same builder calls as EXT_DEVICE_TYPE_HP_OSA, plus setSupportsJobLogHook(false).
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_TOSHIBA_ECONNECT)
                .setDisplayName("Toshiba (eConnect)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-toshiba")
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.setLimitColorCopies(true)
				.setAccountConfirmation(true)
                .setAllowSelfAssociationWithCard(true)
                .setSupportsInactivityTimeout(true)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setAllowReleaseAll(true)
                .setSupportsJobLogHook(false)
                .create());

        /* RICOH ----------------------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_RICOH,
			Arrays.asList(
				CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
				CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
				CommonConfigOption.LOCALE,
				RicohSdkjConfigOption.SUPPRESS_WELCOME_SCREEN,
				CommonConfigOption.APP_BUTTON1_LABEL,
				RicohSdkjConfigOption.APP_BUTTON1_PRODUCT_ID,
				CommonConfigOption.APP_BUTTON2_LABEL,
				RicohSdkjConfigOption.APP_BUTTON2_PRODUCT_ID
			));
        // Registered with an eight-entry inline option list, HIDDEN_EMBEDDED_MFP creation options,
        // and no ext-device class or config namespace. It shares its license extra key with
        // EXT_DEVICE_TYPE_RICOH_V4 and EXT_DEVICE_TYPE_RICOH_SMARTSDK.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_RICOH)
                .setDisplayName("Ricoh (SDK/J) v2")
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setClearLoginOnTxnCompletion(true)
                .setLicenseExtraKey("ext-devices-ricoh")
                .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
                .setSupportsInactivityTimeout(true)
                .create());

		/* RICOH (SDK/J) Ext. Device ---------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_RICOH_V4,
			Arrays.asList(
				CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
				CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
				CommonConfigOption.LOCALE,
				CommonConfigOption.RELEASE_SHOW_COST,
				CommonConfigOption.ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS,
				CommonConfigOption.APP_BUTTON1_LABEL,
				RicohSdkjConfigOption.APP_BUTTON1_PRODUCT_ID,
				CommonConfigOption.APP_BUTTON2_LABEL,
				RicohSdkjConfigOption.APP_BUTTON2_PRODUCT_ID,
				CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED,
				RicohConfigOption.DEVICE_FUNCTIONS_LABEL,
				RicohSdkjConfigOption.FORCE_QWERTY_SOFT_KEYBOARD,
				RicohSdkjConfigOption.SESSION_PAGE_LIMIT,
				RicohSdkjConfigOption.GLOBAL_SCAN_NX_SSO_ENABLED,
				RicohSdkjConfigOption.GLOBAL_SCAN_NX_SSO_DOMAIN,
				RicohSdkjConfigOption.GLOBAL_SCAN_NX_SSO_HOME_DIR_TEMPLATE,
				RicohConfigOption.PERMISSION_PRODUCT_IDS,
				RicohSdkjConfigOption.SCAN_TO_ME_ADDRESS_BOOK_CLOSE_WAIT_MILLIS,
				RicohSdkjConfigOption.SCAN_TO_ME_ADDRESS_BOOK_OPEN_TIMEOUT_SECS,
				RicohSdkjConfigOption.SCAN_TO_ME_ENABLED,
				RicohSdkjConfigOption.SCAN_TO_ME_LABEL,
				RicohSdkjConfigOption.SCAN_COLOR_COMPRESSION_ENABLED,
				RicohConfigOption.CARD_READER_ALLOW_SLEEP,
				RicohSdkjConfigOption.INITIAL_SCREEN,
				RicohSdkjConfigOption.RELEASE_SHOW_DEVICE_FUNCTIONS,
				RicohSdkjConfigOption.RELEASE_SHOW_PRINTER_ERRORS,
				RicohConfigOption.SNMP_COMMUNITY,
				RicohSdkjConfigOption.SNMP_JOB_DETECTION,
				RicohConfigOption.ICE_JOBS_TIMESTAMP,
				RicohConfigOption.ICE_JOBS_INCOMPLETE_LIST,
				RicohConfigOption.ICE_LOG_JOBS,
				RicohConfigOption.ICE_UNKNOWN_USERNAME,
				CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS
			));
		// FAX is passed to both addSupportedFunction and addExperimentalFunction, so the type
		// supports FAX while also marking it experimental. This is one of two descriptors here
		// with setOfflineModeSupport(true); the other is EXT_DEVICE_TYPE_KYOCERA.
		addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_RICOH_V4)
                .setDisplayName("Ricoh (SDK/J)")
                .setExtDeviceClass(RicohExtDevice.class)
				.setRepresentsPrinterOrMFP(true)
				.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
				.setSupportsMaskIdNumber(true)
				.addSupportsAutoLogin()
				.setClearLoginOnTxnCompletion(true)
				.setLicenseExtraKey("ext-devices-ricoh")
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.setLimitColorCopies(true)
				.setConfigNameSpace("ricoh")
				.setAccountConfirmation(true)
				.setAllowSelfAssociationWithCard(true)
				.setAllowReleaseAll(true)
				.setSwipeLogoutSupport(true)
                .setOfflineModeSupport(true)
				.addSupportedFunction(ExtDeviceFunction.SCANNER)
				.addSupportedFunction(ExtDeviceFunction.FAX)
                .addExperimentalFunction(ExtDeviceFunction.FAX)
				.setSupportsInactivityTimeout(true)
				.setAllowOnReleaseErrorSupport(true)
				.setIntegratedScanningSupport(true)
				.setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .create());

		/* RICOH (SmartSDK) MFD -------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_RICOH_SMARTSDK, RICOH_SMARTSDK_MFD_OPTIONS);
		// Config namespace, license extra key and RicohExtDevice class match
		// EXT_DEVICE_TYPE_RICOH_V4. This one adds language selection, guest access mixed with user
		// auth, staging, and fleet creation through
		// EMBEDDED_MFP_BUILDER.setAllowFleetCreation(true).
		addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_RICOH_SMARTSDK)
				.setDisplayName("Ricoh (SmartSDK)")
				.setConfigNameSpace("ricoh")
				.setRepresentsPrinterOrMFP(true)
				.addSupportedFunction(ExtDeviceFunction.SCANNER)
				.addSupportedFunction(ExtDeviceFunction.FAX)
				.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
				.addSupportsAutoLogin()
				.setSupportsMaskIdNumber(true)
				.setAccountConfirmation(true)
				.setSwipeLogoutSupport(true)
				.setAllowSelfAssociationWithCard(true)
				.setAllowReleaseAll(true)
				.setClearLoginOnTxnCompletion(true)
				.setLicenseExtraKey("ext-devices-ricoh")
				.setLimitColorCopies(true)
				.setAllowOnReleaseErrorSupport(true)
				.setIntegratedScanningSupport(true)
				.setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
				.setExtDeviceClass(RicohExtDevice.class)
				.setLanguageSelectionSupport(true)
				.setDeviceCreationOptions(
					DeviceCreationOptions.EMBEDDED_MFP_BUILDER
						.setAllowFleetCreation(true)
						.build())
				.setGuestAccessAndUserAuthMix(true)
				.setSupportsStaging(true)
				.create());

		/* RICOH (SmartSDK) PRINTER ONLY ----------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_RICOH_SMARTSDK_PRINTER_ONLY, RICOH_SMARTSDK_COMMON_OPTIONS);
		// Same chain as EXT_DEVICE_TYPE_RICOH_SMARTSDK minus SCANNER, FAX, integrated scanning and
		// scan-to-fax. It uses a different license extra key, so addDeviceType checks it against a
		// separate entry in ALLOWED_EXTRAS.
		addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_RICOH_SMARTSDK_PRINTER_ONLY)
				.setDisplayName("Ricoh (SmartSDK) Printer Only")
				.setConfigNameSpace("ricoh")
				.setRepresentsPrinterOrMFP(true)
				.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
				.addSupportsAutoLogin()
				.setSupportsMaskIdNumber(true)
				.setAccountConfirmation(true)
				.setSwipeLogoutSupport(true)
				.setAllowSelfAssociationWithCard(true)
				.setAllowReleaseAll(true)
				.setClearLoginOnTxnCompletion(true)
				.setLicenseExtraKey("ext-devices-ricoh-prn")
				.setLimitColorCopies(true)
				.setAllowOnReleaseErrorSupport(true)
				.setExtDeviceClass(RicohExtDevice.class)
				.setLanguageSelectionSupport(true)
				.setDeviceCreationOptions(
					DeviceCreationOptions.EMBEDDED_MFP_BUILDER
						.setAllowFleetCreation(true)
						.build())
				.setGuestAccessAndUserAuthMix(true)
				.setSupportsStaging(true)
				.create());

		/* RISO Ext. Device ---------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_RISO)
                .setDisplayName("Riso Embedded")
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setSupportsCardPIN(false)
                .setLicenseExtraKey("ext-devices-riso")
                .setLimitColorCopies(false)
                .setSwipeLogoutSupport(false)
                .setConfigNameSpace("riso")
                .setAccountConfirmation(true)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .create());

        /* RISO Ext. Device V2 ------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_RISOFWGD)
                .setDisplayName("Riso Embedded V2")
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setSupportsCardPIN(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                .setSwipeLogoutSupport(false)
                .setSupportsMaskIdNumber(true)
                .setLicenseExtraKey("ext-devices-riso")
                .setLimitColorCopies(true)
                .setAllowSelfAssociationWithCard(true)
                .setGuestAccessAndUserAuthMix(false)
                .setConfigNameSpace("riso")
                .setAccountConfirmation(true)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .create());

		/* FAKE GESTETNER SDK/J (TEST) Ext. Device ---------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType("FAKE_GESTETNER")
				.setDisplayName("Gestetner (SDK/J)")
				.addSupportsAutoLogin()
				.setLicenseExtraKey("fake")
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.create());

		/* FAKE LANIER SDK/J (TEST) Ext. Device ------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType("FAKE_LANIER")
				.setDisplayName("Lanier (SDK/J)")
				.addSupportsAutoLogin()
				.setLicenseExtraKey("fake")
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.create());

		/* FAKE Nashuatec SDK/J (TEST) Ext. Device ---------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType("FAKE_NASHUATEC")
				.setDisplayName("Nashuatec (SDK/J)")
				.addSupportsAutoLogin()
				.setLicenseExtraKey("fake")
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.create());

		/* FAKE SAVIN SDK/J (TEST) Ext. Device -------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType("FAKE_SAVIN")
				.setDisplayName("Savin (SDK/J)")
				.addSupportsAutoLogin()
				.setLicenseExtraKey("fake")
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.create());

		/* LEXMARK Ext. Device /  ---------------------------- */
		ExtDeviceTypeBuilder lexmarkBuilder = new ExtDeviceTypeBuilder()
			.setRepresentsPrinterOrMFP(true)
			.addSupportedFunction(ExtDeviceFunction.SCANNER)
			.addSupportedFunction(ExtDeviceFunction.FAX)
			.setIntegratedScanningSupport(true)
			.setScanToFaxSupport(ExtDeviceType.FaxSupport.BASIC_FAX)
			.setSupportsMaskIdNumber(true)
			.addSupportsAutoLogin()
			.setAllowSelfAssociationWithCard(true)
			.setLimitColorCopies(true)
			.setSupportsInactivityTimeout(true);

		// lexmarkBuilder is created once with settings shared by every MFD code that follows:
		// printer flag, SCANNER and FAX, BASIC_FAX, ID masking, auto login, card association,
		// color limits and inactivity timeout. Each chain below sets type, name, license key,
		// creation options and namespace on that same variable before create(). Each code's option
		// set is registered first under the same constant.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD, LEXMARK_MFD_CONFIG_OPTIONS);
		// The only lexmarkBuilder code given EMBEDDED_MFP; the brand variants that follow pass
		// HIDDEN_EMBEDDED_MFP.
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD)
			.setDisplayName("Lexmark MFD (LeS)")
			.setLicenseExtraKey("ext-devices-lexmark")
			.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("lexmark")
			.create());

		// Uses the same license extra key as EXT_DEVICE_TYPE_DELL, so both descriptors pass or
		// fail the license check in addDeviceType together.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD_DELL, LEXMARK_MFD_CONFIG_OPTIONS);
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_DELL)
			.setDisplayName("Dell MFD (LeS)")
			.setLicenseExtraKey("ext-devices-dell")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("dell")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD_FUJIFILM, LEXMARK_MFD_CONFIG_OPTIONS);
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_FUJIFILM)
			.setDisplayName("Fujifilm BI MFD (LeS)")
			.setLicenseExtraKey("ext-devices-fujifilm")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("fujifilm")
			.create());

		// Shares its license extra key with EXT_DEVICE_TYPE_OKI_SXP2, and its config namespace
		// string with the matching touchscreen printer code.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD_OKI, LEXMARK_MFD_CONFIG_OPTIONS);
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_OKI)
			.setDisplayName("Oki MFD (LeS)")
			.setLicenseExtraKey("ext-devices-oki")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("oki")
			.create());

		// No option set is registered for this code, and the chain does not call
		// setAllowOnReleaseErrorSupport. Its license extra key matches EXT_DEVICE_TYPE_MURATEC_KM
		// and EXT_DEVICE_TYPE_LEXMARK_TS_PRN_KM.
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_KM)
			.setDisplayName("Konica Minolta MFD (LeS)")
			.setLicenseExtraKey("ext-devices-konica-minolta")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setConfigNameSpace("konica-minolta")
			.create());

		// Shares its license extra key with EXT_DEVICE_TYPE_SHARP_OSA, unlike its touchscreen
		// printer counterpart, which has its own key.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD_SHARP, LEXMARK_MFD_CONFIG_OPTIONS);
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_SHARP)
			.setDisplayName("Sharp MFD (LeS)")
			.setLicenseExtraKey("ext-devices-sharp-osa")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("sharp")
			.create());

		// Shares its license extra key with EXT_DEVICE_TYPE_TOSHIBA_ECONNECT.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA, LEXMARK_MFD_CONFIG_OPTIONS);
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA)
			.setDisplayName("Toshiba MFD (LeS)")
			.setLicenseExtraKey("ext-devices-toshiba")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("toshiba")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_MFD_XEROX, LEXMARK_MFD_CONFIG_OPTIONS);
		addDeviceType(lexmarkBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_MFD_XEROX)
			.setDisplayName("Xerox MFD (LeS)")
			.setLicenseExtraKey("ext-devices-xerox")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("xerox")
			.create());

        /* EXT_LEXMARK_PRINTER -------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_LEXMARK_PRINTER)
				.setDisplayName("Lexmark Printer (LeS)")
				.setRepresentsPrinterOrMFP(true)
				.setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
				.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
				.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
				.setDefaultAuthRequirePIN(false)
				.setAutoReleaseOnly(true)
				.setLicenseExtraKey("ext-devices-lexmark-prn")
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .setConfigNameSpace("lexmark-printer")
				.create());

		/* LEXMARK TOUCHSCREEN PRINTERS ---------------------------------------- */
		ExtDeviceTypeBuilder lexmarkTsPrinterBuilder = new ExtDeviceTypeBuilder()
			.setRepresentsPrinterOrMFP(true)
			.addSupportsAutoLogin()
			.setSupportsMaskIdNumber(true)
			.setAllowSelfAssociationWithCard(true)
			.setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS)
			.setSupportsInactivityTimeout(true);

		// lexmarkTsPrinterBuilder, created just above, holds COPY_AND_RELEASE_FUNCS with no
		// SCANNER or FAX. The touchscreen printer codes register LEXMARK_TS_PRN_CONFIG_OPTIONS,
		// the set without the scan, paper size default and custom copy options.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN)
			.setDisplayName("Lexmark Touchscreen Printer (LeS)")
			.setLicenseExtraKey("ext-devices-lexmark-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("lexmark")
			.create());

		// Touchscreen printer codes use license extra keys distinct from their MFD counterparts,
		// except the KM pair. Each brand's printer and MFD descriptors are therefore checked
		// against separate entries in LicenseManager.License.ALLOWED_EXTRAS.
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL)
			.setDisplayName("Dell Printer (LeS)")
			.setLicenseExtraKey("ext-devices-dell-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("dell")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_FUJIFILM, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_FUJIFILM)
			.setDisplayName("Fujifilm BI Printer (LeS)")
			.setLicenseExtraKey("ext-devices-fujifilm-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("fujifilm")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI)
			.setDisplayName("OKI Printer (LeS)")
			.setLicenseExtraKey("ext-devices-oki-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("oki")
			.create());

		// Like the KM MFD code, no option set is registered here and setAllowOnReleaseErrorSupport
		// is not called.
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_KM)
			.setDisplayName("Konica Minolta Printer (LeS)")
			.setLicenseExtraKey("ext-devices-konica-minolta")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setConfigNameSpace("konica-minolta")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_SHARP, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_SHARP)
			.setDisplayName("Sharp Printer (LeS)")
			.setLicenseExtraKey("ext-devices-sharp-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("sharp")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA)
			.setDisplayName("Toshiba Printer (LeS)")
			.setLicenseExtraKey("ext-devices-toshiba-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("toshiba")
			.create());

		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_XEROX, LEXMARK_TS_PRN_CONFIG_OPTIONS);
		addDeviceType(lexmarkTsPrinterBuilder
			.setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_XEROX)
			.setDisplayName("Xerox Printer (LeS)")
			.setLicenseExtraKey("ext-devices-xerox-prn")
			.setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
			.setAllowOnReleaseErrorSupport(true)
			.setConfigNameSpace("xerox")
			.create());

        /* HP ----------------------------------------- */
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_HP_CHAI,
		Arrays.asList(
			CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
			CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
			CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
			CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_TXN,
			CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
			CommonConfigOption.RELEASE_SHOW_BUSY,
			CommonConfigOption.RELEASE_LIST_FORMAT,
			CommonConfigOption.RELEASE_SHOW_BUSY_JOB_TIMEOUT,
			HpChaiConfigOption.SCREEN_SMALL
		));
        // Adds only SCANNER and registers a nine-entry inline option list. It shares its config
        // namespace string and license extra key with EXT_DEVICE_TYPE_HP_JEDI.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_HP_CHAI)
                .setDisplayName("HP (Chai SOE DSE)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setAllowSelfAssociationWithCard(true)
                .setLicenseExtraKey("ext-devices-hp")
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .setLimitColorCopies(true)
                .setConfigNameSpace("hp")
                .create());

        /* HP FutureSmart --------------------------------------- */
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        	EXT_DEVICE_TYPE_HP_JEDI,
			Arrays.asList(
				CommonConfigOption.NETWORK_MAX_BACKOFF_MILLIS,
				CommonConfigOption.PERIOD_PING,
				CommonConfigOption.PERIOD_ERROR,
				CommonConfigOption.RESTRICTED_MULTIPLE_TXNS,
				HpFutureSmartConfigOption.INITIAL_SETUP_COMPLETE,
				HpFutureSmartConfigOption.SOAP_INBOUND_USE_SSL,
				HpFutureSmartConfigOption.ACKS_PENDING,
				HpFutureSmartConfigOption.STRICT_ZERO_STOP,
				HpFutureSmartConfigOption.DETAILED_JOB_INFO,
				HpFutureSmartConfigOption.REINITIALIZATION_HOUR,
				HpFutureSmartConfigOption.PROBLEMATIC_JOB_AGE_MINS,
				HpFutureSmartConfigOption.CARD_READ_TIMEOUT_MILLIS,
				HpFutureSmartConfigOption.CCR_X3D03A_ENABLED_CARD_TYPES,
				HpFutureSmartConfigOption.PRINT_RELEASE_DISPLAY_LIMIT,
				HpFutureSmartConfigOption.SERVICE_QUOTA_AGENT_CHECK,
				HpFutureSmartConfigOption.WINDOWS_DOMAIN,
				HpFutureSmartConfigOption.NETWORK_TIMEOUT_MILLIS,
				HpFutureSmartConfigOption.NETWORK_TIMEOUT_RETRIES,
				HpFutureSmartConfigOption.REGISTER_ACCOUNT_SELECTION,
				HpFutureSmartConfigOption.ACKS_TIMEOUT_MINS,
				HpFutureSmartConfigOption.FORCE_AUTH_UNREGISTER
			));
        // Only this descriptor calls setSupportsConfiguringHpCommonCardReader(true). Besides it,
        // only EXT_DEVICE_TYPE_VCC_CONTROLLER calls setProhibitUsernameWithID(true). It also sets
        // setNeedsAdminLogin(true) and uses HPExtDevice as its class.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_HP_JEDI)
                .setDisplayName("HP FutureSmart (Legacy)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setAllowSelfAssociationWithCard(true)
                .setLicenseExtraKey("ext-devices-hp")
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .setLimitColorCopies(true)
                .setLimitColorCopies(true)
                .setProhibitUsernameWithID(true)
                .setSupportsMaskIdNumber(true)
                .setAccountConfirmation(true)
                .setSupportsConfiguringHpCommonCardReader(true)
                .setConfigNameSpace("hp")
                .setNeedsAdminLogin(true)
                .setExtDeviceClass(HPExtDevice.class)
                .setSupportsInactivityTimeout(true)
                .create());

        /* Samsung (XOA) --------------------------------------------------- */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_SAMSUNG,
			Arrays.asList(
				CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_LOGIN,
				CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
				CommonConfigOption.LOGIN_SHOW_RELEASE,
				CommonConfigOption.EMAIL_PERSONALIZED_DESTINATION,
				CommonConfigOption.LOGIN_SELECT_FUNCTION,
				CommonConfigOption.HEADER_COLOR,
				CommonConfigOption.HEADER_TEXTCOLOR,
				SamsungConfigOption.DELETE_BLOCKED_JOBS_AFTER_MINS,
				SamsungConfigOption.DELETE_BLOCKED_JOBS_ON_LOGOUT,
				SamsungConfigOption.EMAIL_LOCKED_SENDER
			));
		// Supports SCANNER and FAX without setting integrated scanning or scan-to-fax support. It
		// has its own license extra key and config namespace.
		addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_SAMSUNG)
				.setDisplayName("Samsung (XOA)")
				.setRepresentsPrinterOrMFP(true)
				.addSupportedFunction(ExtDeviceFunction.SCANNER)
				.addSupportedFunction(ExtDeviceFunction.FAX)
				.setSupportsMaskIdNumber(true)
				.addSupportsAutoLogin()
				.setAccountConfirmation(true)
				.setAllowSelfAssociationWithCard(true)
				.setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
				.setLicenseExtraKey("ext-devices-samsung")
				.setLimitColorCopies(true)
				.setConfigNameSpace("samsung")
				.setSupportsInactivityTimeout(true)
				.setAllowOnReleaseErrorSupport(true)
				.create());

        /* Dell (AIP) ----------------------------------------- */
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_DELL, FUJI_XEROX_CONFIG_OPTIONS);
        // Creation uses WEB_SERVICE_MFP with a custom creation message key, both shared with
        // EXT_DEVICE_TYPE_FUJI_XEROX. Unlike that type, it neither calls
        // setSupportsInactivityTimeout nor turns off the job log hook.
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_DELL)
                .setDisplayName("Dell (AIP)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setAllowSelfAssociationWithCard(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-dell")
				.setAccountConfirmation(true)
				.setAllowReleaseAll(true)
                .setSwipeLogoutSupport(true)
                .setLimitColorCopies(true)
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setNeedsAdminLogin(true)
                .setSupportsMaskIdNumber(true)
                .setAllowOnReleaseErrorSupport(true)
                .setExtDeviceClass(DellExtDevice.class)
                .setSupportsStaging(true)
                .create());

        /* Fuji Xerox (AIP) ------------------------------------------------ */
		ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(EXT_DEVICE_TYPE_FUJI_XEROX, FUJI_XEROX_CONFIG_OPTIONS);
		// Registers the same FUJI_XEROX_CONFIG_OPTIONS object as EXT_DEVICE_TYPE_DELL. It adds
		// inactivity timeout support and turns the job log hook off, with FujiXeroxExtDevice as
		// the class.
		addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_FUJI_XEROX)
                .setDisplayName("Fuji Xerox (AIP)")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setAllowSelfAssociationWithCard(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-fuji-xerox-aip")
				.setAccountConfirmation(true)
				.setAllowReleaseAll(true)
                .setSupportsInactivityTimeout(true)
                .setSwipeLogoutSupport(true)
                .setLimitColorCopies(true)
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setNeedsAdminLogin(true)
                .setSupportsMaskIdNumber(true)
                .setAllowOnReleaseErrorSupport(true)
                .setExtDeviceClass(FujiXeroxExtDevice.class)
				.setSupportsJobLogHook(false)
                .setSupportsStaging(true)
				.create());

        /* Kyocera MITA ----------------------------------------------------- */
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
			EXT_DEVICE_TYPE_KYOCERA,
			Arrays.asList(
				CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
				CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
				CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
				CommonConfigOption.RELEASE_SHOW_COST,
				CommonConfigOption.LOGIN_SHOW_RELEASE,
				CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_TXN,
				CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
				CommonConfigOption.RELEASE_SHOW_BUSY,
				CommonConfigOption.RELEASE_LIST_FORMAT,
				CommonConfigOption.RELEASE_SHOW_BUSY_JOB_TIMEOUT,
				CommonConfigOption.HEADER_COLOR,
				CommonConfigOption.HEADER_TEXTCOLOR,
				CommonConfigOption.LOGIN_RELEASE_SHOW_COST,
				CommonConfigOption.SWIPE_TO_LOGOUT,
				CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
				KyoceraConfigOption.CUSTOM_LOGO_FILENAME,
				KyoceraConfigOption.EXTRA_APP_BUTTON_LABEL,
				KyoceraConfigOption.EXTRA_APP_BUTTON_TARGET,
				KyoceraConfigOption.EXTRA_SUPPRESS_STACK_DUMP,
				KyoceraConfigOption.LIMIT_EXTRA_APP_BUTTON_LABEL,
				KyoceraConfigOption.LIMIT_EXTRA_APP_BUTTON_TARGET,
				KyoceraConfigOption.LIMIT_STRICT,
				KyoceraConfigOption.LOGIN_DEVICE_ADMIN_USERS,
				KyoceraConfigOption.LOG_MAX_SIZE,
				KyoceraConfigOption.PERSISTENCE_SECS,
				KyoceraConfigOption.RESTRICTED_ALLOW_BUSY_LOGIN,
				KyoceraConfigOption.SCAN_DEFAULT_DEVICE_FUNCTION_ENABLED,
				KyoceraConfigOption.SCAN_DEFAULT_DEVICE_FUNCTION_SCREEN,
				KyoceraConfigOption.SCAN_DELAY_CLEANUP,
				KyoceraConfigOption.SCAN_PDF_HIGH_COMPRESSION,
				KyoceraConfigOption.SCAN_PDF_SEARCHABLE,
				KyoceraConfigOption.SCAN_USE_FILE_DEFAULT_SETTINGS,
				KyoceraConfigOption.TIMEZONE_USE_SERVER,
				KyoceraConfigOption.UI_USE_LEGACY,
				KyoceraConfigOption.SCAN_MIXED_ROTATE_ALL,
				KyoceraConfigOption.SCAN_FAX_CONTACT_MAX_LIMIT,
				CommonConfigOption.GUEST_ACCESS_LABEL,
				CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED
			));

		// Only this descriptor calls setFullNameLengthLimit, here 32. It also combines offline
		// mode, language selection, advanced scan-to-fax and staging with
		// EMBEDDED_MFP_WITH_AUTO_SETUP creation options.
		addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_KYOCERA)
				.setRepresentsPrinterOrMFP(true)
				.setDisplayName(EXT_DEVICE_TYPE_KYOCERA_DISPLAY_NAME)
				.setConfigNameSpace("kyocera-mita")
				.setExtDeviceClass(KyoceraExtDevice.class)
				.setNeedsAdminLogin(false)
				.setSupportsAdminLogin(true)
				.addSupportedFunction(ExtDeviceFunction.SCANNER)
				.addSupportedFunction(ExtDeviceFunction.FAX)
				.setSupportsMaskIdNumber(true)
				.addSupportsAutoLogin()
                .setOfflineModeSupport(true)
				.setAllowSelfAssociationWithCard(true)
				.setAccountConfirmation(true)
				.setAllowReleaseAll(true)
                .setLanguageSelectionSupport(true)
				.setLicenseExtraKey("ext-devices-kyocera-mita")
				.setLimitColorCopies(true)
                .setFullNameLengthLimit(32)
				.setSupportsInactivityTimeout(true)
				.setIntegratedScanningSupport(true)
				.setAllowOnReleaseErrorSupport(true)
				.setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build())
                .setSupportsStaging(true)
				.create());

        /* VALUE LOADERS ========================================================= */

        /* CARTADIS CPAD VALUE LOADER ------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER)
                .setDisplayName("Cartadis cPad Value Loader")
                .setLicenseExtraKey("payment-gateways-cartadis-cpad")
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .create());

        /* COPICODE IP CASH ACCEPTOR -------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER)
                .setDisplayName("Copicode-IP Cash Acceptor")
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setLicenseExtraKey("payment-gateways-copicode-ip")
                .create());

        /* ITC VALUE LOADER / CASH ACCEPTOR ------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_ITC_VALUE_LOADER)
			.setDisplayName("ITC Systems Value Loader")
			.setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
			.setAllowSelfAssociationWithCard(true)
			.setAllowSelfRegistrationWithCard(true)
			.setLicenseExtraKey("payment-gateways-itc")
			.create());

        /* JAMEX NETPAD VALUE LOADER --------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_JAMEX_NETPAD_PAY)
			.setDisplayName("Jamex NetPad Value Loader")
			.setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
			.setLicenseExtraKey("payment-gateways-jamex-netpad")
			.create());

        /* PC PAY STATION -------------------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
			.setType(EXT_DEVICE_TYPE_PC_PAY)
			.setDisplayName(info.getApplicationName() + " Pay Station")
			.setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
			.setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
			.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
			.setLicenseExtraKey("payment-gateways-pc-pay")
			.create());

        /* TOUCHMATE KIOSK PAY STATION ------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_TOUCHMATE_PAY)
				.setDisplayName("Touchmate Kiosk Pay Station")
				.setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
				.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
				.setLicenseExtraKey("payment-gateways-touchmate")
				.create());

        /* MONWA KIOSK PAY STATION ----------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
				.setType(EXT_DEVICE_TYPE_MONWA_PAY)
				.setDisplayName("MonWA Kiosk Pay Station")
				.setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
				.setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
				.setDefaultAuthRequirePIN(false)
				.setAllowSelfRegistrationWithCard(true)
				.setLicenseExtraKey("payment-gateways-monwa")
				.create());

        /* SELECTEC M3I VALUE LOADER ---------------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_SELECTEC_PAY)
                .setDisplayName("Selectec m3i Value Loader")
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setLicenseExtraKey("payment-gateways-selectec")
                .create());

        /* ITS/GTS-02 KIOSK PAY STATION ------------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_ITS_GTS_02_PAY)
                .setDisplayName("ITS/GTS-02 Kiosk Pay Station")
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setLicenseExtraKey("payment-gateways-its-gts-02")
                .setAllowSelfAssociationWithCard(true)
                .create());

        /* 10 SQUARED GTS KIOSK PAY STATION -------------------------------- */
        addDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_10_SQUARED_GTS)
                .setDisplayName("10 Squared GTS Kiosk Pay Station")
                .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
                .setLicenseExtraKey("payment-gateways-10-squared-gts")
                .setAllowSelfAssociationWithCard(true)
                .create());
    }

	/**
	 * Private and empty so the class cannot be instantiated. Every member is static, and the
	 * static block fills the catalogue when the class is initialized.
	 */
	private ExtDeviceTypes() {
	}

	/**
	 * Public entry for adding a type after class load. It holds the class lock, the same lock
	 * addDeviceType and getExtDeviceTypesMap use, so a lookup never sees the list and map halfway
	 * through this update.
	 */
	public static synchronized void addExtDeviceType(final ExtDeviceType extDeviceType) {
		// Validation and appending come first; if addDeviceType throws, the map is left as it was.
		addDeviceType(extDeviceType);
		// Without this clear, a map already built by an earlier getType would lack the new code.
		// getType would then return null for it while getTypes listed it.
		invalidateExtDeviceTypesMap();
	}

	/**
	 * Shared by the static block and addExtDeviceType. It reads the code and license extra key
	 * from the finished descriptor and appends to the list only when both checks pass. It does not
	 * reject a code already present, and it leaves the lookup map alone; that works at class load
	 * because the map is still empty and gets built on the first lookup.
	 */
	private static synchronized void addDeviceType(final ExtDeviceType extDeviceType) {
		String type = extDeviceType.getType();
		String licenseExtraKey = extDeviceType.getLicenseExtraKey();

		// For example, EXT_LEXMARK_TS_XEROX has 20 characters and passes, since only lengths of 21
		// or more throw. A failure during the static block surfaces as
		// ExceptionInInitializerError, after which the class cannot be used. A null code fails
		// here with NullPointerException instead.
		if (type.length() > 20)
			throw new IllegalArgumentException("device type cannot be longer than 20 characters: " + type);
		// Descriptors that report no license requirement skip the key check, whatever key they
		// carry.
		if (extDeviceType.isRequiresLicense()) {
			// A key passes if ALLOWED_EXTRAS contains it or it equals fake; the four FAKE_ test
			// descriptors in the static block use fake. Calling equals on the literal keeps a null
			// key from throwing at that comparison.
			if (!LicenseManager.License.ALLOWED_EXTRAS.contains(licenseExtraKey) && !"fake".equals(licenseExtraKey))
				throw new IllegalArgumentException("Invalid license extra key: " + licenseExtraKey);
		}

		// Appends in call order, which is the order getTypes and getTypesForVendor later report. A
		// repeated code gets a second list entry.
		getExtDeviceTypes().add(extDeviceType);
	}

	// Cleared so the map is rebuilt from the type list on the next lookup
	private static synchronized void invalidateExtDeviceTypesMap() {
		// Emptying the map is enough to force a rebuild, because getExtDeviceTypesMap treats an
		// empty map as not yet built.
		ExtDeviceTypes.extDeviceTypesMap.clear();
	}


	/**
	 * Builds the code-to-descriptor map lazily from the list. Because put overwrites, when two
	 * descriptors share a code, getType returns the one added later, while getTypes still lists
	 * both.
	 */
	private static synchronized Map<String, ExtDeviceType> getExtDeviceTypesMap() {
		// Emptiness is the only built-or-not marker. With an empty list the loop runs on every
		// call and the map stays empty.
		if (ExtDeviceTypes.extDeviceTypesMap.isEmpty()) {
			for (ExtDeviceType type : ExtDeviceTypes.extDeviceTypes) {
				ExtDeviceTypes.extDeviceTypesMap.put(type.getType(), type);
			}
		}
		// Returns the live map, not a copy; getType, its only caller here, just reads from it.
		return ExtDeviceTypes.extDeviceTypesMap;
	}

	/**
	 * Returns the live list itself. In this class it is either copied by getTypes, streamed by
	 * getTypesForVendor, or appended to by addDeviceType.
	 */
	private static List<ExtDeviceType> getExtDeviceTypes() {
		return extDeviceTypes;
	}

	/**
	 * Returns null when no descriptor has that code. A null argument also yields null, since
	 * addDeviceType fails on any null code before it could become a key.
	 */
	@Nullable
	public static ExtDeviceType getType(String type) {
		// The first call after class load, or after addExtDeviceType, rebuilds the map from the
		// list before the lookup.
		return getExtDeviceTypesMap().get(type);
	}

	/**
	 * @return a copy of the list of all the available external devices.
	 */
	public static List<ExtDeviceType> getTypes() {
		// Returns a new ArrayList, so callers may reorder or modify it without affecting the
		// catalogue. The ExtDeviceType objects inside are the same instances held here.
		return new ArrayList<ExtDeviceType>(getExtDeviceTypes());
	}

	/**
	 * Filters the list in registration order by case-insensitive vendor id match. Descriptors
	 * whose getVendorId is null never match, since equalsIgnoreCase(null) is false. A null
	 * vendorId throws NullPointerException once the list has an entry. For example, BETA matches
	 * the two generic codes registered with beta, in that order.
	 */
	public static List<ExtDeviceType> getTypesForVendor(final String vendorId) {
		return getExtDeviceTypes().stream()
			.filter((final ExtDeviceType devType) ->
				vendorId.equalsIgnoreCase(devType.getVendorId()))
			.collect(Collectors.toList());
	}

	/**
	 * Concatenates two collections into a new ArrayList, list1 first, without removing duplicates.
	 * For RICOH_SMARTSDK_MFD_OPTIONS that gives 24 common entries followed by 9 scan entries, 33
	 * in all. Unlike the Arrays.asList sets, the result is a growable list.
	 */
	private static <T> Collection<T> listUnion(Collection<T> list1, Collection<T> list2) {
		List<T> out = new ArrayList<>();
		// A null argument makes addAll throw NullPointerException, which is why
		// RICOH_SMARTSDK_COMMON_OPTIONS must be initialized above the field that passes it here.
		out.addAll(list1);
		out.addAll(list2);
		return out;
    }



}

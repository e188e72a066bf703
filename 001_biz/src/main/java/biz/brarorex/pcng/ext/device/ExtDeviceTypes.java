/*
 * Builds the process-wide catalog of external device types once, when the class is initialized.
 * Each type string is paired with an ExtDeviceType made by ExtDeviceTypeBuilder. Many types also
 * get a list of configuration options filed in ExtDeviceConfigOptionRegistry under the same
 * string. Static fields and the static block run in textual order, so the option lists and the map
 * exist before the block registers anything through addDeviceType, which checks each type's length
 * and license key before storing it. Lookups go through getType, getTypes and getTypesForVendor,
 * which all read one shared ConcurrentHashMap, and addExtDeviceType lets other code add types
 * later through the same checks.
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
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.github.zafarkhaja.semver.Version;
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
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members. The superclass has the same simple name, so it is written with its
 * package in full: inside this class the bare name ExtDeviceTypes means this class itself. Being
 * final with a private constructor, it is never subclassed or instantiated, and callers reach it
 * only through its static methods.
 */
public final class ExtDeviceTypes extends com.papercut.server.lang.ext.device.ExtDeviceTypes {

  // Device types must be 20 characters max.

  private static final String EXT_DEVICE_TYPE_BIOSTORE = "EXT_BIOSTORE";
  /**
   * Each type string is a key in extDeviceTypesMap and, where options exist, in
   * ExtDeviceConfigOptionRegistry, so the same string ties a registered type to its option list.
   * EXT_VCC_CONT and EXT_VCC_TS_CONT are separate keys that receive one shared option list,
   * VCC_CONTROLLER_CONFIG_OPTIONS, but are bound to different ext device classes.
   */
  private static final String EXT_DEVICE_TYPE_VCC_CONTROLLER = "EXT_VCC_CONT";
  private static final String EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER = "EXT_VCC_TS_CONT";
  private static final String EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR = "EXT_VCC_ACCEPTOR";
  /**
   * EXT_INTERCARD_LOADUP is exactly 20 characters: 4 for EXT_, 9 for INTERCARD, 1 separator and 6
   * for LOADUP. It passes addDeviceType's length test, which rejects only lengths above 20, so one
   * more character would make class initialization fail.
   */
  private static final String EXT_DEVICE_TYPE_INTERCARD_LOADUP = "EXT_INTERCARD_LOADUP";
  private static final String EXT_DEVICE_TYPE_PAYTEC_EFTPOS = "EXT_PAYTEC_EFTPOS";
  private static final String EXT_DEVICE_TYPE_UNICARD_RELOAD = "EXT_UNICARD_RELOAD";
  /**
   * Public and also used by getType as its fallback key. In a development environment any unknown
   * type string resolves to the type registered under this value, so renaming it or dropping its
   * registration changes what unknown strings map to there.
   */
  public static final String EXT_DEVICE_TYPE_GENERIC = "EXT_GENERIC";
  private static final String EXT_DEVICE_TYPE_GENERIC_USER_ADD
      = "EXT_GENERIC_USER_ADD";
  private static final String EXT_DEVICE_TYPE_ITC_COPIER_TERM = "EXT_ITC_COPIER_TERM";
  private static final String EXT_DEVICE_TYPE_ITC_NETZTOUCH = "EXT_ITC_NETZTOUCH";
  private static final String EXT_DEVICE_TYPE_JAMEX_NETPAD = "EXT_JAMEX_NETPAD";
  private static final String EXT_DEVICE_TYPE_CARTADIS_CPAD = "EXT_CARTADIS_CPAD";
  private static final String EXT_DEVICE_TYPE_COPICODE_IP = "EXT_COPICODE_IP";
  public static final String EXT_DEVICE_TYPE_EPSON = "EXT_EPSON";
  private static final String EXT_DEVICE_TYPE_SINDOH_API1 = "EXT_SINDOH_API1";
  private static final String EXT_DEVICE_TYPE_OKI_SXP2 = "EXT_OKI_SXP2";
  private static final String EXT_DEVICE_TYPE_SELECTEC = "EXT_SELECTEC";
  /**
   * The display-name constant after it is what the registration passes to setDisplayName, so any
   * other class reading that public constant gets the same text the type was built with. This key
   * also files SHARP_OSA_CONFIG_OPTIONS in the option registry.
   */
  public static final String EXT_DEVICE_TYPE_SHARP_OSA = "EXT_SHARP_OSA";
  public static final String EXT_DEVICE_TYPE_SHARP_OSA_DISPLAY_NAME = "Sharp OSA";
  public static final String EXT_DEVICE_TYPE_RICOH_SMARTSDK = "EXT_RICOH_SMARTSDK";
  /**
   * Printer-only variant of EXT_RICOH_SMARTSDK. The two are separate map keys with separate option
   * lists: the common list only for this key, and common plus scan options for the full type. The
   * string is 18 characters, 2 under the limit.
   */
  public static final String EXT_DEVICE_TYPE_RICOH_SMARTSDK_PRINTER_ONLY = "EXT_RICOH_SSDK_PRN";
  public static final String EXT_DEVICE_TYPE_RICOH = "EXT_RICOH";
  /**
   * EXT_RICOH_V4 and EXT_RICOH are distinct keys with distinct option lists. The V4 key is the one
   * bound to RicohExtDevice and to the wider 33-entry option list.
   */
  private static final String EXT_DEVICE_TYPE_RICOH_V4 = "EXT_RICOH_V4";
  private static final String EXT_DEVICE_TYPE_RISO = "EXT_RISO";
  private static final String EXT_DEVICE_TYPE_RISOFWGD = "EXT_RISOFWGD";
  public static final String EXT_DEVICE_TYPE_LEXMARK_MFD = "EXT_LEXMARK";
  public static final String EXT_DEVICE_TYPE_LEXMARK_PRINTER = "EXT_LEXMARK_PRINTER";
  /**
   * The TS_PRN strings are touchscreen-printer variants built from lexmarkTsPrinterBuilder, while
   * the MFD strings are built from lexmarkBuilder. Each MFD and TS_PRN pair for the same brand
   * suffix is registered with the same config namespace but under its own key.
   */
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN = "EXT_LEXMARK_TS_PRN";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA = "EXT_LEXMARK_TOSH";
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA = "EXT_LEXMARK_TS_TOSH";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_DELL = "EXT_LEXMARK_DELL";
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL = "EXT_LEXMARK_TS_DELL";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_FUJIFILM = "EXT_LEXMARK_FF";
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_FUJIFILM = "EXT_LEXMARK_TS_FF";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_KM = "EXT_LEXMARK_KM";
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_KM = "EXT_LEXMARK_TS_KM";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_OKI = "EXT_LEXMARK_OKI";
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI = "EXT_LEXMARK_TS_OKI";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_SHARP = "EXT_LEXMARK_SHARP";
  /**
   * EXT_LEXMARK_TS_SHARP and EXT_LEXMARK_TS_XEROX are both exactly 20 characters, the most
   * addDeviceType accepts, so neither suffix can grow.
   */
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_SHARP = "EXT_LEXMARK_TS_SHARP";
  private static final String EXT_DEVICE_TYPE_LEXMARK_MFD_XEROX = "EXT_LEXMARK_XEROX";
  private static final String EXT_DEVICE_TYPE_LEXMARK_TS_PRN_XEROX = "EXT_LEXMARK_TS_XEROX";
  /**
   * The Konica MSP registration passes the string literal "EXT_KONICA-MSP" rather than this
   * constant. The two match only while both texts are kept identical.
   */
  private static final String EXT_DEVICE_TYPE_MURATEC_KM = "EXT_KONICA-MSP";
  private static final String EXT_DEVICE_TYPE_MURATEC = "EXT_MURATEC";
  public static final String EXT_DEVICE_TYPE_SAMSUNG = "EXT_SAMSUNG";
  /**
   * EXT_TOSHIBA_ECONNECT is exactly 20 characters. Its key receives the same
   * SHARP_OSA_CONFIG_OPTIONS instance as EXT_SHARP_OSA and EXT_HP_OSA.
   */
  private static final String EXT_DEVICE_TYPE_TOSHIBA_ECONNECT = "EXT_TOSHIBA_ECONNECT";
  private static final String EXT_DEVICE_TYPE_BROTHER = "EXT_BROTHER";
  private static final String EXT_DEVICE_TYPE_HP_CHAI = "EXT_HP";
  private static final String EXT_DEVICE_TYPE_HP_JEDI = "EXT_HP_JEDI";
  private static final String EXT_DEVICE_TYPE_HP_OSA = "EXT_HP_OSA";
  static final String EXT_DEVICE_TYPE_FUJI_XEROX_MYPRINTS = "EXT_FUJI_XEROX";
  public static final String EXT_DEVICE_TYPE_DELL = "EXT_DELL";
  /**
   * EXT_FUJI_XEROX_AIP and EXT_DELL both receive FUJI_XEROX_CONFIG_OPTIONS and are built almost
   * alike. They differ in ext device class, license key, inactivity timeout and job log hook.
   */
  public static final String EXT_DEVICE_TYPE_FUJI_XEROX = "EXT_FUJI_XEROX_AIP";
  /**
   * The type string and the config namespace differ in form: the key uses underscores, while the
   * registration sets the namespace "kyocera-mita" with a hyphen and lower case.
   */
  public static final String EXT_DEVICE_TYPE_KYOCERA = "EXT_KYOCERA_MITA";
  public static final String EXT_DEVICE_TYPE_KYOCERA_DISPLAY_NAME = "Kyocera (HyPAS)";

  /**
   * This private type and display-name pair is read only by the registration in the static block,
   * unlike the public Kyocera and Sharp display-name constants.
   */
  private static final String EXT_DEVICE_TYPE_CANON_ALP = "EXT_CANON_ALP";
  private static final String EXT_DEVICE_TYPE_CANON_ALP_DISPLAY_NAME = "Canon (ALP)";

  /**
   * Value-loader keys. EXT_CARTADIS_CPAD_VL, EXT_ITC_VALUE_LOADER and EXT_JAMEX_NETPAD_PAY are
   * each exactly 20 characters, so the shortened suffixes keep them within the limit that
   * addDeviceType enforces.
   */
  private static final String EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER = "EXT_CARTADIS_CPAD_VL";
  private static final String EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER = "EXT_COPICODE_IP_VL";
  private static final String EXT_DEVICE_TYPE_ITC_VALUE_LOADER = "EXT_ITC_VALUE_LOADER";
  private static final String EXT_DEVICE_TYPE_JAMEX_NETPAD_PAY = "EXT_JAMEX_NETPAD_PAY";
  private static final String EXT_DEVICE_TYPE_PC_PAY = "EXT_PC_PAY";
  private static final String EXT_DEVICE_TYPE_TOUCHMATE_PAY = "EXT_TOUCHMATE_PAY";
  private static final String EXT_DEVICE_TYPE_MONWA_PAY = "EXT_MONWA_PAY";
  private static final String EXT_DEVICE_TYPE_SELECTEC_PAY = "EXT_SELECTEC_PAY";
  private static final String EXT_DEVICE_TYPE_ITS_GTS_02_PAY = "EXT_ITS_GTS_02_PAY";
  private static final String EXT_DEVICE_TYPE_10_SQUARED_GTS = "EXT_10_SQUARED_GTS";
  /**
   * Public key of the network card reader type, the one registration that sets a default network
   * port (7778) and binds NetworkCardReaderExtDevice.
   */
  public static final String EXT_DEVICE_TYPE_PRINT_REL_CARD = "EXT_PRINT_REL_CARD";

  /**
   * Registry of every known type, keyed by its type string. ConcurrentHashMap lets the lookup
   * methods read while addExtDeviceType writes, with no lock on readers. put replaces any earlier
   * entry with the same key, so the last registration for a string wins. The declaration must stay
   * above the static block: static initializers run in textual order, and the block's first
   * addDeviceType call would otherwise find this field still null and throw NullPointerException.
   */
  private static final ConcurrentMap<String, ExtDeviceType> extDeviceTypesMap = new ConcurrentHashMap<>();

  /**
   * One list instance is handed to the registry three times, for EXT_SHARP_OSA, EXT_HP_OSA and
   * EXT_TOSHIBA_ECONNECT, so adding an option here adds it for all three types. It mixes
   * CommonConfigOption and SharpConfigOption entries, 32 in all. Arrays.asList gives a fixed-size
   * list: set works, but add or remove throws UnsupportedOperationException.
   */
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
      CommonConfigOption.LOGIN_SELECT_FUNCTION);

  /**
   * Shared by EXT_DELL and EXT_FUJI_XEROX_AIP. It holds 45 entries: nine CommonConfigOption
   * settings and 36 FujiXeroxConfigOption settings, where EMAIL_PERSONALIZED_SENDER sits among the
   * vendor entries rather than with the first eight common ones.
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
      FujiXeroxConfigOption.FX_DEVICE_PLATFORM_GENERATION);

  /**
   * Registered for seven LeS-based MFD keys: the base EXT_LEXMARK and the DELL, FUJIFILM, OKI,
   * SHARP, TOSHIBA and XEROX variants. EXT_LEXMARK_KM is built from the same builder but gets no
   * option list. The list has 32 entries.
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
      LexmarkConfigOption.COPY_CUSTOM_JOB_UNRESTRICTED,
      LexmarkConfigOption.ID_NUMBERPAD,
      LexmarkConfigOption.SCAN_FAX_CONTACT_MAX_LIMIT,
      LexmarkConfigOption.SCAN_USE_DEVICE_SETTINGS_FOR_SCAN);

  /**
   * Nine VCC settings shared by both controller types. The cash acceptor gets its own inline list,
   * which repeats only USE_ENCRYPTION and LOGIN_KEYPAD_MODE from this one.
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
      VccConfigOption.ACCOUNT_CODE_KEYPAD_MODE);

  /**
   * The touchscreen-printer list is the 32-entry MFD list minus eight entries, leaving 24. The
   * dropped entries are the four scan settings, PAPER_SIZE_DEFAULT, COPY_CUSTOM_JOB_UNRESTRICTED,
   * SCAN_FAX_CONTACT_MAX_LIMIT and SCAN_USE_DEVICE_SETTINGS_FOR_SCAN. Seven TS_PRN keys receive
   * it, and EXT_LEXMARK_TS_KM gets none.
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
      LexmarkConfigOption.LESF5_DISPLAY_LOGOUT_ICON,
      LexmarkConfigOption.ID_NUMBERPAD);

  /**
   * The 24 options common to both SmartSDK types. The printer-only key receives this list
   * directly, and it forms the first half of RICOH_SMARTSDK_MFD_OPTIONS. It must be declared
   * before that field, because listUnion reads it while the static fields initialize in textual
   * order, and a null here would throw in addAll.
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
      RicohSmartSdkConfigOption.COPY_OVERRUN_OFFSET_PAGES);

  /**
   * listUnion concatenates 24 common entries and 9 scan entries into a new 33-entry list, common
   * ones first. None of the nine repeats a common entry, so no duplicates arise even though
   * listUnion does not remove any.
   */
  private static final Collection<ExtDeviceConfigOption> RICOH_SMARTSDK_MFD_OPTIONS = listUnion(
      RICOH_SMARTSDK_COMMON_OPTIONS,
      Arrays.asList(
          RicohSmartSdkConfigOption.SCAN_COLOR_COMPRESSION_LEVEL,
          RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL,
          RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_METHOD,
          CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED,
          RicohSmartSdkConfigOption.SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY,
          CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
          RicohSmartSdkConfigOption.SCAN_UPLOAD_ASYNC_DISABLED,
          RicohSmartSdkConfigOption.SCAN_UPLOAD_CONCURRENT_LIMIT,
          CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS));

  static {
    // Fetched once and used only to build the display name of the EXT_PC_PAY type, so that name is
    // computed a single time during class initialization.
    final ApplicationInfo info = ApplicationInfo.getInstance();

    // Release-only type: RELEASE_FUNCS is its whole function set, and AUTH_CARD_AND_ID is both its
    // supported and its default auth mode, with card PIN support on. No option list or ext device
    // class is set for it.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_BIOSTORE)
            .setDisplayName("BioStore IDPoint")
            .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setHideAuthOptionsIfOnlyOne(true)
            .setSupportsCardPIN(true)
            .setLicenseExtraKey("ext-devices-biostore")
            .create());

    // addDeviceType never consults the option registry, so the link between these options and the
    // type rests only on passing the same constant to both calls.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_VCC_CONTROLLER,
        VCC_CONTROLLER_CONFIG_OPTIONS);
    // Standard controller: auto-login, ID masking, card-and-ID default auth, self-association with
    // a card, price lines and VCCControllerExtDevice. It alone of the two controller types sets
    // setProhibitUsernameWithID(true). The touchscreen type below otherwise matches it apart from
    // its own ext device class, sharing the vcc namespace and license key.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_VCC_CONTROLLER)
            .setDisplayName("VCC Controller (Standard)")
            .setConfigNameSpace("vcc")
            .addSupportsAutoLogin()
            .setSupportsMaskIdNumber(true)
            .setDefaultAuthModes(
                ExtDeviceTypeBuilder
                    .AUTH_CARD_AND_ID)
            .setLicenseExtraKey(
                "ext-devices-vcc")
            .setDeviceCreationOptions(
                DeviceCreationOptions.DEFAULT)
            .setAllowSelfAssociationWithCard(
                true)
            .setProhibitUsernameWithID(true)
            .setUsesPriceLines(true, 8)
            .setExtDeviceClass(VCCControllerExtDevice.class)
            .create());

    // The same VCC_CONTROLLER_CONFIG_OPTIONS instance given to EXT_VCC_CONT, so an edit to that
    // list reaches both controller types.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER,
        VCC_CONTROLLER_CONFIG_OPTIONS);
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_VCC_TOUCHSCREEN_CONTROLLER)
            .setDisplayName("VCC Controller (Touchscreen)")
            .setConfigNameSpace("vcc")
            .addSupportsAutoLogin()
            .setSupportsMaskIdNumber(true)
            .setDefaultAuthModes(
                ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey(
                "ext-devices-vcc")
            .setDeviceCreationOptions(
                DeviceCreationOptions.DEFAULT)
            .setUsesPriceLines(true, 8)
            .setAllowSelfAssociationWithCard(
                true)
            .setExtDeviceClass(VCCTouchscreenControllerExtDevice.class)
            .create());

    // Listens on default network port 7778 and allows card-only auth with no card PIN. It releases
    // automatically only and enables network card reader connection modes. RELEASE_FUNCS limits it
    // to release, and NetworkCardReaderExtDevice carries its device behaviour.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Built inline, so no other type shares it. Twelve receipt lines numbered 00 to 11 follow the
    // receipt toggle, and four multi-account settings and three card dispenser settings come after
    // them, 24 entries in all.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR,
        Arrays.asList(
            VccConfigOption.USE_ENCRYPTION,
            VccConfigOption.LOGIN_KEYPAD_MODE,
            VccConfigOption.MACHINE_NO,
            VccConfigOption.ADD_VALUE_TIMEOUT_SECS,
            VccConfigOption.PRINTE_RECEIPTS,
            VccConfigOption.RECEIPT_LINE_00,
            VccConfigOption.RECEIPT_LINE_01,
            VccConfigOption.RECEIPT_LINE_02,
            VccConfigOption.RECEIPT_LINE_03,
            VccConfigOption.RECEIPT_LINE_04,
            VccConfigOption.RECEIPT_LINE_05,
            VccConfigOption.RECEIPT_LINE_06,
            VccConfigOption.RECEIPT_LINE_07,
            VccConfigOption.RECEIPT_LINE_08,
            VccConfigOption.RECEIPT_LINE_09,
            VccConfigOption.RECEIPT_LINE_10,
            VccConfigOption.RECEIPT_LINE_11,
            VccConfigOption.MULTI_ACCOUNT_LOCAL_DESC,
            VccConfigOption.MULTI_ACCOUNT_REMOTE_DESC,
            VccConfigOption.MULTI_ACCOUNT_REMOTE_HOSTNAME,
            VccConfigOption.MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN,
            VccConfigOption.CARD_DISPENSER_ENABLED,
            VccConfigOption.CARD_DISPENSER_CARD_COST,
            VccConfigOption.CARD_DISPENSER_MAX_ESCROW));

    // A value loader rather than a controller. Its function set is VALUE_LOADER_FUNC and its
    // license key is a payment-gateways key, while it keeps the vcc namespace. It allows
    // self-registration with a card, where the controllers allow self-association.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_VCC_CASH_ACCEPTOR)
            .setDisplayName("VCC Cash Acceptor")
            .setConfigNameSpace("vcc")
            .setSupportsMaskIdNumber(true)
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey("payment-gateways-vcc")
            .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
            .setAllowSelfRegistrationWithCard(
                true)
            .setExtDeviceClass(VCAAcceptorExtDevice.class)
            .create());

    // Account loader under the loadup namespace. It supports and defaults to username, ID and
    // card, and allows swipe logout and self-registration with a card. It has no ext device class
    // and no option list in this class.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_INTERCARD_LOADUP)
            .setDisplayName("Intercard load.UP account loader")
            .setConfigNameSpace("loadup")
            .setSupportsMaskIdNumber(true)
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setSwipeLogoutSupport(true)
            .setDefaultAuthModes(
                ExtDeviceTypeBuilder
                    .AUTH_USERNAME_AND_ID_AND_CARD)
            .setLicenseExtraKey("payment-gateways-intercard")
            .setAllowSelfRegistrationWithCard(true)
            .create());

    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Supports username, ID and card but defaults to AUTH_CARD_AND_ID, so a new device starts with
    // fewer modes than it allows. Self-association and self-registration are set false explicitly,
    // and inactivity timeout and swipe logout are on.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_PAYTEC_EFTPOS)
            .setDisplayName("Paytec EFTPOS terminal")
            .setConfigNameSpace("paytec_eftpos")
            .setSupportsInactivityTimeout(true)
            .setSupportsMaskIdNumber(true)
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setSwipeLogoutSupport(true)
            .setDefaultAuthModes(
                ExtDeviceTypeBuilder
                    .AUTH_CARD_AND_ID)
            .setLicenseExtraKey("payment-gateways-paytec-eftpos")
            .setAllowSelfAssociationWithCard(
                false)
            .setAllowSelfRegistrationWithCard(
                false)
            .create());
    // UniCard Reload
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Catch-all development type. ExtDeviceFunction.getEnumSet() gives it every function, and
    // AUTH_ALL is its default. It enables price lines, integrated scanning and advanced
    // scan-to-fax. getType falls back to it in development, and its vendor id "beta" makes
    // getTypesForVendor("BETA") return it together with EXT_GENERIC_USER_ADD.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Same as EXT_GENERIC except that it sets no price lines and no scan-to-fax mode. Its creation
    // options come from DEFAULT_BUILDER with setDisplayOnDeviceCreateScreen(false) instead of
    // HIDDEN_EMBEDDED_MFP.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
                DeviceCreationOptions.DEFAULT_BUILDER.setDisplayOnDeviceCreateScreen(false).build())
            .setIntegratedScanningSupport(true)
            .create());

    // The two ITC terminal types are built identically apart from type string and display name.
    // They share one license key, support username, ID and card but default to username and card,
    // allow self-association and self-registration with a card, and use price lines.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_ITC_COPIER_TERM)
            .setDisplayName("ITC Systems Copier Terminal")
            .setLicenseExtraKey("ext-devices-itc")
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .setAllowSelfAssociationWithCard(true)
            .setAllowSelfRegistrationWithCard(true)
            .setUsesPriceLines(true, 8)
            .create());

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_ITC_NETZTOUCH)
            .setDisplayName("ITC Systems netZtouch QBX Terminal")
            .setLicenseExtraKey("ext-devices-itc")
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .setAllowSelfAssociationWithCard(true)
            .setAllowSelfRegistrationWithCard(true)
            .setUsesPriceLines(true, 8)
            .create());

    // Supports username, ID and card but defaults to card and ID. Self-association is allowed, and
    // price lines are on, with 8 as the second argument.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_JAMEX_NETPAD)
            .setDisplayName("Jamex NetPad")
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setAllowSelfAssociationWithCard(true)
            .setLicenseExtraKey("ext-devices-jamex-netpad")
            .setUsesPriceLines(true, 8)
            .create());

    // Adds SCANNER and FAX to the builder's starting function set and uses EMBEDDED_MFP creation.
    // Instead of only enabling inactivity timeout support, it sets a default inactivity timeout of
    // 180 seconds, three minutes.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_CARTADIS_CPAD)
            .setDisplayName("Cartadis cPad")
            .setLicenseExtraKey("ext-devices-cartadis-cpad")
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setDefaultAuthModes(
                ExtDeviceTypeBuilder
                    .AUTH_USERNAME_AND_CARD)
            .setAllowSelfAssociationWithCard(
                true)
            .setLimitColorCopies(true)
            .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
            .setSupportsMaskIdNumber(true)
            .setDefaultInactivityTimeoutSecs(180)
            .create());

    // Twelve options: WELCOME_TEXT first and USE_NUMERIC_INPUT_FOR_ID last from
    // CommonConfigOption, with ten BrotherConfigOption entries between them.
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
            CommonConfigOption.USE_NUMERIC_INPUT_FOR_ID));

    // Bound to BrotherExtDevice. SCANNER is added but FAX is not. Card PIN is supported but not
    // required by default, and setSupportsJobLogHook(false) matches EXT_TOSHIBA_ECONNECT and
    // EXT_FUJI_XEROX_AIP.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Passes 4 as the second price-lines argument, where every other price-line type here passes
    // 8. It also has auto-login, card-and-ID default auth, self-association and colour copy
    // limits, and is created as an embedded MFP.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // FAX is added as a supported function, yet scan-to-fax support is NO_FAX. The two settings
    // are made independently, so listing FAX does not by itself turn on scan-to-fax.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setDeviceCreationOptions(
                DeviceCreationOptions.EMBEDDED_MFP)
            .setIntegratedScanningSupport(true)
            .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
            .create());

    // Sets colour copy limits, swipe logout and integrated scanning to false explicitly while
    // still listing SCANNER and FAX. Like many older types here, it passes Version.of(25, 0, 10)
    // to setEndOfLifeVersion.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // "oki" and "beta" are the only vendor ids set by types built in this class.
    // getTypesForVendor("OKI") therefore returns this type, not the LeS-based OKI types, which set
    // no vendor id. It is kept off the create screen through DEFAULT_BUILDER with display turned
    // off.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT_BUILDER.setDisplayOnDeviceCreateScreen(false).build())
            .create());

    // The Muratec and Konica MSP types differ only in type, display name, license key and
    // namespace. Both list SCANNER and FAX with AUTH_ALL, card PIN, self-association and account
    // confirmation, and neither sets creation options.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType("EXT_KONICA-MSP")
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

    // The leanest MFD-style entry here. It sets SCANNER and FAX, auto-login, self-association and
    // inactivity timeout, and leaves auth modes, creation options and namespace to the builder
    // defaults.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_SELECTEC)
            .setDisplayName("Selectec m3i")
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .addSupportsAutoLogin()
            .setAllowSelfAssociationWithCard(true)
            .setSupportsInactivityTimeout(true)
            .setLicenseExtraKey("ext-devices-selectec")
            .create());

    // First of three registrations of SHARP_OSA_CONFIG_OPTIONS. EXT_HP_OSA and
    // EXT_TOSHIBA_ECONNECT receive the same list instance further down.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_SHARP_OSA,
        SHARP_OSA_CONFIG_OPTIONS);

    // Bound to SharpExtDevice. Admin login is supported but not needed, creation uses
    // EMBEDDED_MFP_WITH_AUTO_SETUP, and staging, release-all, on-release-error handling and mixed
    // guest and user auth are on. Of the three types sharing SHARP_OSA_CONFIG_OPTIONS, it is the
    // only one with an ext device class or staging.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_HP_OSA,
        SHARP_OSA_CONFIG_OPTIONS);

    // Same settings as EXT_SHARP_OSA minus the ext device class, the admin-login settings,
    // auto-setup creation and staging. It uses plain EMBEDDED_MFP and shares its license key with
    // EXT_HP and EXT_HP_JEDI.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_TOSHIBA_ECONNECT,
        SHARP_OSA_CONFIG_OPTIONS);

    // Matches EXT_HP_OSA setting for setting apart from type, display name and license key, and
    // additionally sets job log hook support to false.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // Eight options for the EXT_RICOH type: paper, duplex and locale references,
    // SUPPRESS_WELCOME_SCREEN, and two app buttons, each a label paired with a product id.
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
            RicohSdkjConfigOption.APP_BUTTON2_PRODUCT_ID));

    // Limits auth to AUTH_USERNAME_AND_ID, hides the type through HIDDEN_EMBEDDED_MFP and clears
    // the login when a transaction completes. It sets no namespace or ext device class, unlike
    // EXT_RICOH_V4, which uses the ricoh namespace and RicohExtDevice.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Keeps seven of the eight EXT_RICOH options, dropping SUPPRESS_WELCOME_SCREEN, and adds scan,
    // SNMP, ICE job and screen settings, 33 entries in all. It is separate from the SmartSDK lists
    // even though several options recur there.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_RICOH_V4,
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
            CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS));

    // FAX is passed to both addSupportedFunction and addExperimentalFunction, so fax is supported
    // while also being marked experimental. Offline mode, swipe logout, release-all and advanced
    // scan-to-fax are on, and RicohExtDevice is the bound class.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_RICOH_V4)
            .setDisplayName("Ricoh (SDK/J)")
            .setExtDeviceClass(RicohExtDevice.class)
            .setRepresentsPrinterOrMFP(true)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setSupportsMaskIdNumber(true)
            .addSupportsAutoLogin()
            .setClearLoginOnTxnCompletion(true)
            .setLicenseExtraKey("ext-devices-ricoh")
            .setDeviceCreationOptions(
                DeviceCreationOptions
                    .EMBEDDED_MFP)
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // The full SmartSDK type receives the 33-entry union. Its printer-only sibling receives just
    // the 24 common entries.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_RICOH_SMARTSDK,
        RICOH_SMARTSDK_MFD_OPTIONS);

    // Creation options come from EMBEDDED_MFP_BUILDER with fleet creation allowed; this and the
    // printer-only type are the only ones here that allow it. Language selection, staging and
    // mixed guest and user auth are on. It shares RicohExtDevice and the ricoh namespace with
    // EXT_RICOH_V4 but has its own option list.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP_BUILDER.setAllowFleetCreation(true).build())
            .setGuestAccessAndUserAuthMix(true)
            .setSupportsStaging(true)
            .create());

    // Printer only model (no scan or fax functions)
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_RICOH_SMARTSDK_PRINTER_ONLY,
        RICOH_SMARTSDK_COMMON_OPTIONS);

    // Same as EXT_RICOH_SMARTSDK without SCANNER, FAX, integrated scanning and scan-to-fax. Its
    // license key ends in -prn rather than matching the full type's key.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP_BUILDER.setAllowFleetCreation(true).build())
            .setGuestAccessAndUserAuthMix(true)
            .setSupportsStaging(true)
            .create());

    // EXT_RISO and EXT_RISOFWGD share one namespace and one license key. This first one allows
    // username and card only, with no card PIN and no colour copy limits.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // Widens auth to username, ID and card and adds card PIN, SCANNER with integrated scanning but
    // NO_FAX, ID masking and self-association. It passes false to setGuestAccessAndUserAuthMix,
    // while every other type that calls it passes true.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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

    // fake MFD type
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType("FAKE_GESTETNER")
            .setDisplayName("Gestetner (SDK/J)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDeviceCreationOptions(
                DeviceCreationOptions
                    .EMBEDDED_MFP)
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // fake MFD type
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType("FAKE_LANIER")
            .setDisplayName("Lanier (SDK/J)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDeviceCreationOptions(
                DeviceCreationOptions
                    .EMBEDDED_MFP)
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // fake MFD type
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType("FAKE_NASHUATEC")
            .setDisplayName("Nashuatec (SDK/J)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDeviceCreationOptions(
                DeviceCreationOptions
                    .EMBEDDED_MFP)
            .create());

    // fake MFD type
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType("FAKE_SAVIN")
            .setDisplayName("Savin (SDK/J)")
            .addSupportsAutoLogin()
            .setLicenseExtraKey("fake")
            .setDeviceCreationOptions(
                DeviceCreationOptions
                    .EMBEDDED_MFP)
            .create());

    // Shared builder: settings made for one type carry over to the types built after it
    ExtDeviceTypeBuilder lexmarkBuilder = new ExtDeviceTypeBuilder()
        .setRepresentsPrinterOrMFP(true)
        .addSupportedFunction(ExtDeviceFunction.SCANNER)
        .addSupportedFunction(ExtDeviceFunction.FAX)
        .setIntegratedScanningSupport(true)
        .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
        .setSupportsMaskIdNumber(true)
        .addSupportsAutoLogin()
        .setAllowSelfAssociationWithCard(true)
        .setLimitColorCopies(true)
        .setSupportsInactivityTimeout(true);

    // First of seven registrations of LEXMARK_MFD_CONFIG_OPTIONS, one before each lexmarkBuilder
    // entry except EXT_LEXMARK_KM.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD,
        LEXMARK_MFD_CONFIG_OPTIONS);
    // Each lexmarkBuilder entry sets type, display name, license key, creation options and
    // namespace before create. Only this base entry uses EMBEDDED_MFP; the brand variants after it
    // use HIDDEN_EMBEDDED_MFP.
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD)
            .setDisplayName("Lexmark MFD (LeS)")
            .setLicenseExtraKey("ext-devices-lexmark")
            .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("lexmark")
            .create());

    // Uses the same license key as the EXT_DELL web-service type registered further down, so one
    // license extra covers both.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD_DELL,
        LEXMARK_MFD_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_DELL)
            .setDisplayName("Dell MFD (LeS)")
            .setLicenseExtraKey("ext-devices-dell")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("dell")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD_FUJIFILM,
        LEXMARK_MFD_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_FUJIFILM)
            .setDisplayName("Fujifilm BI MFD (LeS)")
            .setLicenseExtraKey("ext-devices-fujifilm")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("fujifilm")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD_OKI,
        LEXMARK_MFD_CONFIG_OPTIONS);
    // Uses the same license key as EXT_OKI_SXP2. That type is the one getTypesForVendor finds for
    // "oki", since this entry sets no vendor id.
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_OKI)
            .setDisplayName("Oki MFD (LeS)")
            .setLicenseExtraKey("ext-devices-oki")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("oki")
            .create());

    // Unlike the other lexmarkBuilder entries, this one neither calls
    // setAllowOnReleaseErrorSupport nor has an option list. That setting is whatever the shared
    // builder still holds from the earlier entries. It shares its license key with the Konica MSP
    // type.
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_KM)
            .setDisplayName("Konica Minolta MFD (LeS)")
            .setLicenseExtraKey("ext-devices-konica-minolta")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setConfigNameSpace("konica-minolta")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD_SHARP,
        LEXMARK_MFD_CONFIG_OPTIONS);
    // Uses the same license key as EXT_SHARP_OSA, while the touchscreen Sharp variant further down
    // has its own -prn key.
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_SHARP)
            .setDisplayName("Sharp MFD (LeS)")
            .setLicenseExtraKey("ext-devices-sharp-osa")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("sharp")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA,
        LEXMARK_MFD_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_TOSHIBA)
            .setDisplayName("Toshiba MFD (LeS)")
            .setLicenseExtraKey("ext-devices-toshiba")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("toshiba")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_MFD_XEROX,
        LEXMARK_MFD_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_MFD_XEROX)
            .setDisplayName("Xerox MFD (LeS)")
            .setLicenseExtraKey("ext-devices-xerox")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("xerox")
            .create());

    // Printer types

    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // Second shared builder, for the touchscreen printers. It uses COPY_AND_RELEASE_FUNCS in place
    // of scanner and fax and sets no integrated scanning, scan-to-fax or colour copy limits. It is
    // reused for every TS_PRN entry below in the same way lexmarkBuilder is for the MFDs.
    ExtDeviceTypeBuilder lexmarkTsPrinterBuilder = new ExtDeviceTypeBuilder()
        .setRepresentsPrinterOrMFP(true)
        .addSupportsAutoLogin()
        .setSupportsMaskIdNumber(true)
        .setAllowSelfAssociationWithCard(true)
        .setSupportedFunctions(ExtDeviceTypeBuilder.COPY_AND_RELEASE_FUNCS)
        .setSupportsInactivityTimeout(true);

    // Same pattern as the MFD list: seven TS_PRN keys receive LEXMARK_TS_PRN_CONFIG_OPTIONS, and
    // EXT_LEXMARK_TS_KM is left without options.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    // The base touchscreen entry uses EMBEDDED_MFP and the same namespace as EXT_LEXMARK, while
    // its brand variants use HIDDEN_EMBEDDED_MFP.
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN)
            .setDisplayName("Lexmark Touchscreen Printer (LeS)")
            .setLicenseExtraKey("ext-devices-lexmark-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("lexmark")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    // The brand variants here use license keys with a -prn suffix, distinct from the matching MFD
    // keys. This one's key is the EXT_LEXMARK_DELL key plus -prn.
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_DELL)
            .setDisplayName("Dell Printer (LeS)")
            .setLicenseExtraKey("ext-devices-dell-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("dell")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN_FUJIFILM,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_FUJIFILM)
            .setDisplayName("Fujifilm BI Printer (LeS)")
            .setLicenseExtraKey("ext-devices-fujifilm-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("fujifilm")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_OKI)
            .setDisplayName("OKI Printer (LeS)")
            .setLicenseExtraKey("ext-devices-oki-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("oki")
            .create());

    // The one touchscreen variant whose license key lacks the -prn suffix; it reuses the Konica
    // MFD key. Like EXT_LEXMARK_KM, it skips setAllowOnReleaseErrorSupport and has no option list.
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_KM)
            .setDisplayName("Konica Minolta Printer (LeS)")
            .setLicenseExtraKey("ext-devices-konica-minolta")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setConfigNameSpace("konica-minolta")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN_SHARP,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_SHARP)
            .setDisplayName("Sharp Printer (LeS)")
            .setLicenseExtraKey("ext-devices-sharp-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("sharp")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_TOSHIBA)
            .setDisplayName("Toshiba Printer (LeS)")
            .setLicenseExtraKey("ext-devices-toshiba-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("toshiba")
            .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_LEXMARK_TS_PRN_XEROX,
        LEXMARK_TS_PRN_CONFIG_OPTIONS);
    addDeviceType(
        lexmarkTsPrinterBuilder
            .setType(EXT_DEVICE_TYPE_LEXMARK_TS_PRN_XEROX)
            .setDisplayName("Xerox Printer (LeS)")
            .setLicenseExtraKey("ext-devices-xerox-prn")
            .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
            .setAllowOnReleaseErrorSupport(true)
            .setConfigNameSpace("xerox")
            .create());

    // Nine entries: eight CommonConfigOption settings, then HpChaiConfigOption.SCREEN_SMALL under
    // the UI heading.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_HP_CHAI,
        Arrays.asList(
            CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
            CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
            CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_TXN,
            CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
            CommonConfigOption.RELEASE_SHOW_BUSY,
            CommonConfigOption.RELEASE_LIST_FORMAT,
            CommonConfigOption.RELEASE_SHOW_BUSY_JOB_TIMEOUT,

            // UI
            HpChaiConfigOption.SCREEN_SMALL));

    // Adds SCANNER only, with no FAX and no auth modes set. It shares its namespace and license
    // key with EXT_HP_JEDI.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // Four common network and transaction settings followed by seventeen HpFutureSmartConfigOption
    // entries, 21 in all.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_HP_JEDI,
        Arrays.asList(
            CommonConfigOption.NETWORK_MAX_BACKOFF_MILLIS,
            CommonConfigOption.PERIOD_PING,
            CommonConfigOption.PERIOD_ERROR,
            CommonConfigOption.RESTRICTED_MULTIPLE_TXNS,

            // HP Status/Management items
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
            HpFutureSmartConfigOption.FORCE_AUTH_UNREGISTER));

    // Needs admin login and is the only type here that calls
    // setSupportsConfiguringHpCommonCardReader. Like the standard VCC controller, it prohibits a
    // username with an ID, and it is bound to HPExtDevice.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setSupportsConfiguringHpCommonCardReader(
                true)
            .setConfigNameSpace("hp")
            .setNeedsAdminLogin(true)
            .setExtDeviceClass(HPExtDevice.class)
            .setSupportsInactivityTimeout(true)
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // Seven CommonConfigOption entries followed by three SamsungConfigOption entries, ten in all.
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
            SamsungConfigOption.EMAIL_LOCKED_SENDER));

    // Embedded-MFP feature set with scanner, fax, auto-login, account confirmation and colour copy
    // limits under its own namespace. It sets no ext device class.
    addDeviceType(
        new ExtDeviceTypeBuilder()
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
            .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
            .create());

    // EXT_DELL and EXT_FUJI_XEROX_AIP both receive the 45-entry FUJI_XEROX_CONFIG_OPTIONS as one
    // shared instance.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_DELL,
        FUJI_XEROX_CONFIG_OPTIONS);

    // Created as a web-service MFP with the custom creation message key
    // ExtDeviceType.create-success. It needs admin login, is bound to DellExtDevice and supports
    // staging. Unlike its twin below, it does not enable inactivity timeout support.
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
        .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
        .create());

    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_FUJI_XEROX,
        FUJI_XEROX_CONFIG_OPTIONS);

    // Matches EXT_DELL apart from the class FujiXeroxExtDevice, its license key, inactivity
    // timeout support being on and job log hook support being off.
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
        .setEndOfLifeVersion(Version.of(25L, 0L, 10L))
        .create());

    // Seventeen CommonConfigOption entries under the Common heading, then twenty-two
    // KyoceraConfigOption entries, 39 in all.
    ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(
        EXT_DEVICE_TYPE_KYOCERA,
        Arrays.asList(

            // Common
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
            CommonConfigOption.GUEST_ACCESS_LABEL,
            CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,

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
            KyoceraConfigOption.SHOW_ACCOUNT_COLUMNS));

    // Caps full names at 32 characters through setFullNameLengthLimit, the only type here with
    // such a cap. Like EXT_SHARP_OSA, it supports but does not need admin login and uses
    // EMBEDDED_MFP_WITH_AUTO_SETUP. It adds offline mode and language selection.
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
        .setDeviceCreationOptions(DeviceCreationOptions
            .EMBEDDED_MFP_WITH_AUTO_SETUP
            .build())
        .setSupportsStaging(true)
        .create());

    // Supports card and ID but defaults to ID only. Card PIN, ID PIN and ID masking are all off,
    // and it has release functions only. It is the only type that calls setSupportsIDPIN.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_CANON_ALP)
            .setDisplayName(EXT_DEVICE_TYPE_CANON_ALP_DISPLAY_NAME)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setSupportsCardPIN(false)
            .setSupportsIDPIN(false)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ID_ONLY)
            .setSupportsMaskIdNumber(false)
            .setRepresentsPrinterOrMFP(true)
            .setConfigNameSpace("canon-alp")
            .setLicenseExtraKey("ext-devices-canon-alp")
            .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
            .setSupportsInactivityTimeout(true)
            .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
            .create());

    // VALUE LOADERS

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_CARTADIS_CPAD_VALUE_LOADER)
            .setDisplayName("Cartadis cPad Value Loader")
            .setLicenseExtraKey("payment-gateways-cartadis-cpad")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
            .create());

    // Each value loader from here on uses VALUE_LOADER_FUNC and a payment-gateways license key.
    // Beyond type, name and license, they differ only in auth modes and card self-association or
    // self-registration.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_COPICODE_IP_VALUE_LOADER)
            .setDisplayName("Copicode-IP Cash Acceptor")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setLicenseExtraKey("payment-gateways-copicode-ip")
            .create());

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_ITC_VALUE_LOADER)
            .setDisplayName("ITC Systems Value Loader")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setAllowSelfAssociationWithCard(true)
            .setAllowSelfRegistrationWithCard(true)
            .setLicenseExtraKey("payment-gateways-itc")
            .create());

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_JAMEX_NETPAD_PAY)
            .setDisplayName("Jamex NetPad Value Loader")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_AND_ID)
            .setLicenseExtraKey("payment-gateways-jamex-netpad")
            .create());

    // The display name is the application name from ApplicationInfo plus " Pay Station", evaluated
    // once during class initialization and stored in the type. Both supported and default auth are
    // AUTH_NONE.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_PC_PAY)
            .setDisplayName(info.getApplicationName() + " Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
            .setLicenseExtraKey("payment-gateways-pc-pay")
            .create());

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_TOUCHMATE_PAY)
            .setDisplayName("Touchmate Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
            .setLicenseExtraKey("payment-gateways-touchmate")
            .create());

    // Defaults to card-only auth with no PIN required by default, and allows self-registration
    // with a card.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_MONWA_PAY)
            .setDisplayName("MonWA Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
            .setDefaultAuthRequirePIN(false)
            .setAllowSelfRegistrationWithCard(true)
            .setLicenseExtraKey("payment-gateways-monwa")
            .create());

    // Sets only type, name, functions and license, leaving every auth and card setting to the
    // builder defaults.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_SELECTEC_PAY)
            .setDisplayName("Selectec m3i Value Loader")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setLicenseExtraKey("payment-gateways-selectec")
            .create());

    // EXT_ITS_GTS_02_PAY and EXT_10_SQUARED_GTS are configured alike: username, ID and card are
    // supported, no default auth is set, and self-association with a card is allowed.
    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_ITS_GTS_02_PAY)
            .setDisplayName("ITS/GTS-02 Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setLicenseExtraKey("payment-gateways-its-gts-02")
            .setAllowSelfAssociationWithCard(true)
            .create());

    addDeviceType(
        new ExtDeviceTypeBuilder()
            .setType(EXT_DEVICE_TYPE_10_SQUARED_GTS)
            .setDisplayName("10 Squared GTS Kiosk Pay Station")
            .setSupportedFunctions(ExtDeviceTypeBuilder.VALUE_LOADER_FUNC)
            .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_ID_AND_CARD)
            .setLicenseExtraKey("payment-gateways-10-squared-gts")
            .setAllowSelfAssociationWithCard(true)
            .create());
  }

  /**
   * Empty and private so no instances exist; together with final, the class is reachable only
   * through its static members.
   */
  private ExtDeviceTypes() {}

  /**
   * Add an ext device type.
   *
   * @param extDeviceType the device type to register
   */
  public static synchronized void addExtDeviceType(final ExtDeviceType extDeviceType) {
    // Calling this static method first triggers class initialization, so the built-in types are
    // already registered. An external type using a built-in string then replaces it. The
    // synchronized modifier locks the ExtDeviceTypes class object, so external registrations never
    // interleave, while readers take no lock and see a type once put completes.
    addDeviceType(extDeviceType);
  }

  /**
   * Shared by the static block and addExtDeviceType. Both checks run before put, so a rejected
   * type never reaches the map.
   */
  private static void addDeviceType(final ExtDeviceType extDeviceType) {
    // A null type string throws NullPointerException at the length check below, before anything is
    // stored.
    final String type = extDeviceType.getType();
    final String licenseExtraKey = extDeviceType.getLicenseExtraKey();
    // Length counts the string's chars. EXT_LEXMARK_TS_SHARP (20) passes, while a 21-character
    // string would throw. Thrown during the static block, this escapes class initialization as
    // ExceptionInInitializerError, and later uses of the class then fail with
    // NoClassDefFoundError.
    if (type.length() > 20) {
      throw new IllegalArgumentException("device type cannot be longer than 20 characters: " + type);
    }
    // Only types reporting isRequiresLicense are checked. Their key must appear in
    // LicenseManager.License.ALLOWED_EXTRAS or be the literal "fake" used by the FAKE_ types
    // above. Writing the literal first keeps that comparison from throwing on a null key.
    if (extDeviceType.isRequiresLicense()
        && !(LicenseManager.License.ALLOWED_EXTRAS.contains(licenseExtraKey)
            || "fake".equals(licenseExtraKey))) {
      throw new IllegalArgumentException("Invalid license extra key: " + licenseExtraKey);
    }
    // ConcurrentHashMap.put overwrites silently, so registering a second type under an existing
    // string replaces the first without any error.
    extDeviceTypesMap.put(extDeviceType.getType(), extDeviceType);
  }


  /**
   * Matches the exact, case-sensitive string, so "ext_epson" does not find EXT_EPSON.
   * StringUtils.isBlank covers null, empty and whitespace-only input and returns null before the
   * map is touched. This matters because ConcurrentHashMap.get throws on a null key.
   */
  @Nullable
  public static ExtDeviceType getType(final String type) {
    if (StringUtils.isBlank(type)) {
      return null;
    }

    // In development, unknown types fall back to the generic device type
    if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
      // ServerConfig is consulted on every call. Example: getType("EXT_UNKNOWN") returns the
      // EXT_GENERIC type in development but null elsewhere, while getType("EXT_EPSON") returns its
      // own type in both.
      ExtDeviceType extDeviceType = extDeviceTypesMap.get(type);
      if (extDeviceType == null) {
        extDeviceType = extDeviceTypesMap.get(EXT_DEVICE_TYPE_GENERIC);
      }
      return extDeviceType;
    }
    // Outside development an unknown string yields null, so callers must handle that case.
    return extDeviceTypesMap.get(type);
  }


  /**
   * @return list of the ext device types defined
   */
  public static List<ExtDeviceType> getTypes() {
    // Returns a fresh ArrayList, so callers may sort or change it without affecting the registry.
    // The ExtDeviceType objects inside are the same instances the map holds. Order follows
    // ConcurrentHashMap iteration, which is not registration order.
    return new ArrayList<>(extDeviceTypesMap.values());
  }

  /**
   * Iterates over all ext device types to find those that match a particular vendor ID
   *
   * @param vendorId the vendor name to query devices types for. Not case-sensitive.
   * @return a List containing the ext device types from specific vendor ID
   */
  public static List<ExtDeviceType> getTypesForVendor(final String vendorId) {
    // Compares with equalsIgnoreCase, so "OKI" and "oki" match alike. A type whose vendor id is
    // null is skipped, because equalsIgnoreCase(null) is false. vendorId itself must not be null:
    // with any type registered, the filter would throw NullPointerException. Among types built
    // here only the two generic types ("beta") and EXT_OKI_SXP2 ("oki") carry a vendor id.
    return extDeviceTypesMap
        .values()
        .stream()
        .filter(devType -> vendorId.equalsIgnoreCase(devType.getVendorId()))
        .collect(Collectors.toList());
  }

  /**
   * A concatenation, not a set union. Order is list1 then list2, duplicates are kept, and the
   * result is a new mutable ArrayList whose size is the sum of both sizes, for example 24 + 9 = 33
   * for the SmartSDK MFD list.
   */
  private static <T> Collection<T> listUnion(final Collection<T> list1, final Collection<T> list2) {
    List<T> out = new ArrayList<>();
    out.addAll(list1);
    out.addAll(list2);
    return out;
  }
}

package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.printer.AllowedPagesPrintFilter;
import biz.brarorex.pcng.domain.printer.ColorModePrintFilter;
import biz.brarorex.pcng.domain.printer.ColorPrintingGroupFilter;
import biz.brarorex.pcng.domain.printer.ConvertToDuplexPrintFilter;
import biz.brarorex.pcng.domain.printer.ConvertToGrayscalePrintFilter;
import biz.brarorex.pcng.domain.printer.DocumentNamePrintFilter;
import biz.brarorex.pcng.domain.printer.DocumentSizePrintFilter;
import biz.brarorex.pcng.domain.printer.DuplexModePrintFilter;
import biz.brarorex.pcng.domain.printer.DuplicateDocumentPrintFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceColorCopyFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceEventFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceLoginFilter;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.HardwareCheckAdjustMode;
import biz.brarorex.pcng.domain.printer.LinearPrintCostModel;
import biz.brarorex.pcng.domain.printer.MaximumCopiesPrintFilter;
import biz.brarorex.pcng.domain.printer.MaximumCostPrintFilter;
import biz.brarorex.pcng.domain.printer.PaperAreaPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizePrintFilter;
import biz.brarorex.pcng.domain.printer.PaperSizeTablePrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.printer.SimplePrintCostModel;
import biz.brarorex.pcng.domain.printer.WatermarkGrayLevelEnum;
import biz.brarorex.pcng.domain.printer.WatermarkPositionEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.ext.device.DevicePriceLine;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A print queue, virtual queue or external device, told apart by the device type. It is identified
 * by its lowercased server and printer names, shown as "server\printer" in the original case. Most
 * settings live as strings in the attribute map under the ATTRIB_ keys below.
 */
public class Printer extends AuditableBase {

  private static final Log logger = LogFactory.getLog(Printer.class);

  /**
   * A regex metacharacter, so it must be escaped whenever names are split on it.
   */
  public static final char SERVER_PRINTER_SEPARATOR      = '\\';

  public static final int  MAX_SERVER_NAME_LENGTH        = 250;

  public static final int  MAX_PRINTER_NAME_LENGTH       = 250;

  private static final int MAX_PRINTER_LOCATION_NAME_LENGTH = 255;

  private static final int MAX_NOTE_LENGTH               = 2000;

  private static final int MAX_PRINTER_TYPE_LENGTH       = 200;

  private static final int MAX_CUSTOM_FIELD_LENGTH       = 50;

  public static final int  MAX_DEVICE_TYPE_FIELD_LENGTH  = 20;  

  // the fields we can fill from the print log/control systems
  private String                          _printerName;

  private String                          _serverName;

  private String                          _displayName;

  private String                          _location               = "";

  private String                          _notes                  = "";

  private PrinterChargeTypeEnum           _chargeType;

  private double                          _defaultCost;

  /**
   * Every printer starts with its own empty, mutable attribute map.
   */
  private Attributes                      _attributes             = new Attributes(new HashMap<String, String>());

  private PrintStatistics                 _printStatistics        = new PrintStatistics();

  private boolean                         _deleted;

  private Date                            _deletedDate;

  private boolean                         _disabled;

  private Date                            _disabledUntil;

  private PrinterColorDetectionMode       _colorDetectionMode     = PrinterColorDetectionMode.COLOR_STANDARD;

  private String                          _deviceType;

  private String                          _extDeviceFunction;

  private boolean                         _webPrintEnabled;

  private String                          _physicalPrinterId      = "";

  private String                          _printerType            = "";

  private String                          _serialNumber           = "";

  private String                          _customField1           = "";

  private String                          _customField2           = "";

  private String                          _customField3           = "";

  private String                          _customField4           = "";

  private String                          _customField5           = "";

  private String                          _customField6           = "";

  /**
   * Defaults to the time the object is created.
   */
  private Date                            _lastUsageDate          = new Date();

  // Group membership will be set when it is needed - this must be set manually
  private Set<PrinterGroup>               _printerGroups          = new HashSet<PrinterGroup>();

  // ============ User Attribute Documentation and Alias' =============
  
  public static final int    ATTRIB_MAX_LENGTH                    = 1000;

  /**
   * Release Station operation mode. Possible values:
   * disabled, auto-release, 
   * usernamePIN,cardPIN,identityPIN,usernameAndPrinterList,identityAndPrinterList 
   */
  public static final String ATTRIB_RELEASE_STATION_MODE          = "release-station.mode";
  
  /**
   * If true, even when 'normal' user-specific settings such as default cost are 
   * configured, these printer settings, when defined, will override them.
   */
  public static final String ATTRIB_OVERRIDE_USER_LEVEL_SETTINGS  = "override-user-level-settings"; //TODO Document
  
  public static final String ATTRIB_OVERRIDE_NO_POPUP_CHARGE_PERSONAL = "override-no-popup-charge-personal";
  public static final String ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED = "override-no-popup-charge-shared";
  public static final String ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED_ID = "override-no-popup-charge-shared-id";
  public static final String ATTRIB_UNAUTHENTICATED               = "unauthenticated";
  
  /**
   * A comma separated list of charge rate IDs representing the standard charge rates that can be 
   * selected by a user at print time on this printer.
   */
  public static final String ATTRIB_CHARGE_RATES                  = "charge-rates";

  /**
   * If true, the user must manually select the standard charge rates when printing, even if only
   * one option is available.
   */
  public static final String ATTRIB_CHARGE_RATES_USER_MUST_SELECT = "charge-rates.user-must-select";

  /**
   * Hostname of an external device
   */
  public static final String ATTRIB_DEVICE_HOSTNAME               = "ext-device.hostname";  //TODO Document
  
  /**
   * Port of the external device
   */
  public static final String ATTRIB_DEVICE_PORT                   = "ext-device.port"; //TODO Document
  
  /**
   * Username for an admin account on an external device
   */
  public static final String ATTRIB_DEVICE_ADMIN_USERNAME         = "ext-device.admin.username"; //TODO Document
  
  /**
   * Password for an admin account on an external device
   */
  public static final String ATTRIB_DEVICE_ADMIN_PASSWORD         = "ext-device.admin.password"; //TODO Document
  
  public static final String ATTRIB_DEVICE_PRICE_LINE_DEBUG       = "ext-device.price-line-debug"; //TODO Document
  
  public static final String ATTRIB_DEVICE_INACTIVITY_TIMEOUT_SECS   = "ext-device.inactivity-timeout-secs"; //TODO Document

  public static final String ATTRIB_DEVICE_AUTH_MODE_USERNAME_PASSWORD = "ext-device.auth-mode.username-password"; //TODO Document
  public static final String ATTRIB_DEVICE_AUTH_MODE_CARD = "ext-device.auth-mode.card"; //TODO Document
  public static final String ATTRIB_DEVICE_AUTH_MODE_ID = "ext-device.auth-mode.identity-no"; //TODO Document
  public static final String ATTRIB_DEVICE_MASK_ID_NUMBER = "ext-device.auth.mask-id-number";
  public static final String ATTRIB_DEVICE_AUTH_AUTO_LOGIN_USERNAME = "ext-device.auth.auto-login-username";
  public static final String ATTRIB_DEVICE_AUTH_PIN_REQUIRED_FOR_CARD = "ext-device.auth.pin-required-for-card";
  public static final String ATTRIB_DEVICE_AUTH_PIN_REQUIRED_FOR_ID = "ext-device.auth.pin-required-for-id";
  
  /**
   * TRUE: Allows users to self-register when using an external device through a 
   * RegistrationApplicationView.  This will automatically create a user if the username 
   * does not exist.  The rest of the data for the user will be "flowed" from the authentication
   * source (which must implement self-registration for this to work).
   * DEFAULT: FALSE - means self-registration is disabled.
   */
  public static final String ATTRIB_DEVICE_SELF_REGISTRATION_ENABLED = "ext-device.self-registration-enabled";
  
  /**
   * TRUE: Allows users to self-associate their current user details with a card through a 
   * RegistrationApplicationView.  This will automatically associate the needed ID to the currently logged in
   * user, based on the authentication source of that user (which must have self-associations enabled).
   * DEFAULT: FALSE - means self-association is disabled.
   */
  public static final String ATTRIB_DEVICE_SELF_ASSOCIATION_ENABLED = "ext-device.self-association-with-card-enabled";

  /**
   * TRUE: If possible (e.g. a username has been scanned from a card rather than manually typed) use the
   * card number as the username for the user in the application server.  This means that typing the 
   * entire card number for subsequent logins will be unnecessary as the same user will be automatically
   * found.
   * FALSE: Use whatever account was typed by the console (but still associate the card number with that
   * account)
   * DEFAULT: FALSE
   */
  public static final String ATTRIB_DEVICE_SELF_REGISTRATION_USE_CARD_AS_USERNAME = "ext-device.self-registration-use-card-as-username";
  
  public static final String ATTRIB_DEVICE_SELF_REGISTRATION_REQUEST_PIN = "ext-device.self-registration-request-pin";
  
  public static final String ATTRIB_DEVICE_SELF_REGISTRATION_ALLOWED_CARD_REGEX = "ext-device.self-registration-allowed-card-regex";
  
  public static final String ATTRIB_DEVICE_SELF_ASSOCIATION_ALLOWED_CARD_REGEX = "ext-device.self-association-allowed-card-regex";
  
  public static final String ATTRIB_DEVICE_ACCOUNT_CONFIRMATION   = "ext-device.show-account-confirmation"; //TODO Document

  /**
   * TODO Document, possibly no longer needed?
   */
  public static final String ATTRIB_DEVICE_ASSOC_PRINTERS         = "ext-device.assoc-printers";

  /**
   * Possible values: holding, direct.
   */
  public static final String ATTRIB_DEVICE_RELEASE_MODE           = "ext-device.release-mode";
  
  /**
   * If true, auto-release/step through all held jobs as soon as the user logs in. Otherwise, the 
   * user must elect to release each job.
   */
  public static final String ATTRIB_DEVICE_RELEASE_ALL_ON_LOGIN   = "ext-device.release-all-on-login";
  
  public static final String ATTRIB_DEVICE_RELEASES_ON = "ext-device.releases-on";
    
  public static final String ATTRIB_DEVICE_PRICE_LINE_PREFIX      = "ext-device.price-line.";

  public static final String ATTRIB_DEVICE_PRICE_LINE_COUNT       = "ext-device.price-line.count"; 

  public static final String ATTRIB_DEVICE_USER_ACCOUNT_CHARGE_PRIORITY = "ext-device.personal-account-charge-priority";

  public static final String ATTRIB_DEVICE_NET_CARD_READER_ENABLED = "ext-device.net-card-reader.enabled";

  public static final String ATTRIB_DEVICE_NET_CARD_READER_HOST = "ext-device.net-card-reader.host";

  public static final String ATTRIB_DEVICE_NET_CARD_READER_PORT = "ext-device.net-card-reader.port";
   
  /**
   * Stores a serialised form of RollingStats.  This stores info about the number of pages that
   * the printer has printed daily.
   */
  public static final String ATTRIB_STAT_ROLLING_DAY_PAGES        = "stats.rolling-day.pages";

  /**
   * TRUE if watermarking should be enabled for the printer.
   */
  public static final String ATTRIB_WATERMARK_ENABLED             = "watermark.enabled";
  
  /**
   * Text to be rendered on watermarked pages
   */
  public static final String ATTRIB_WATERMARK_TEXT                = "watermark.text";

  /**
   * The point size to use for the watermark text
   */
  public static final String ATTRIB_WATERMARK_FONT_SIZE           = "watermark.font-size";

  /**
   * WatermarkGrayLevel, e.g. darkest, lightest etc
   */
  public static final String ATTRIB_WATERMARK_GRAY_LEVEL          = "watermark.gray-level";

  /**
   * WatermarkPosition, e.g. top-left, centered
   */
  public static final String ATTRIB_WATERMARK_POSITION            = "watermark.position";
  
  /**
   * These only apply when position == custom.
   * A value between 0 and 100, in percentage units. Optional, default to 0.
   * The codes used in other attributes are not really appropriate as they are
   * added, allowing negative values meaning the direction depends on
   * another attribute, which doesn't give enough flexibility - e.g. start at
   * middle of the page in the left right direction. We will instead allow
   * the user to define a once-off absolute position, and we will define 4
   * corners in which the percentage position is based on.
   * 
   * Example:
   * pos-x = 10 means text is placed 10% across starting from the left edge
   * pos-x = 10 AND direction = left2right means that the text will finish 10% from the left edge
   * 
   * X direction:
   *   right2left means text goes towards bottom left
   *   left2right means text goes towards bottom right
   * Y direction:
   *   bottom2top means text goes towards top right
   *   top2bottom mean text goes towards bottom left 
   */
  public static final String ATTRIB_WATERMARK_POSITION_OVERRIDE_X = "watermark.position-overrride-x";
  public static final String ATTRIB_WATERMARK_POSITION_OVERRIDE_Y = "watermark.position-overrride-y";
  public static final String ATTRIB_WATERMARK_DIRECTION_OVERRIDE_X = "watermark.position-direction-x";
  public static final String ATTRIB_WATERMARK_DIRECTION_OVERRIDE_Y = "watermark.position-direction-y";
  
  /**
   * Stores the date and time that the toner was last mapped in System.currentTimeMillis format.
   */
  public static final String ATTRIB_TONER_LAST_UPDATED            = "toner.last-updated";

  /**
   * The percentage of toner remaining for the cyan toning unit.  Unset if the printer can't do colour
   * or it is unknown.
   */
  public static final String ATTRIB_TONER_CYAN_PERCENT            = "toner.cyan";

  /**
   * The percentage of toner remaining for the magenta toning unit.  Unset if the printer can't do colour
   * or it is unknown.
   */
  public static final String ATTRIB_TONER_MAGENTA_PERCENT         = "toner.magenta";

  /**
   * The percentage of toner remaining for the yellow toning unit.  Unset if the printer can't do colour
   * or it is unknown.
   */
  public static final String ATTRIB_TONER_YELLOW_PERCENT          = "toner.yellow";

  /**
   * The percentage of toner remaining for the black toning unit.  If a black toning unit isn't
   * discovered, a single unit (i.e. not CMYK) toning unit's levels will be stored here.
   * Unset if the printer can't do colour (uses 0% for black); or if the level is unknown.
   */
  public static final String ATTRIB_TONER_BLACK_PERCENT           = "toner.black";

  /**
   * The percentage of toner remaining for the red toning unit.  Only populated if this printer typically
   * has a mono-unit and additional colour-based cartridges installed (and the % remains unknown).
   */
  public static final String ATTRIB_TONER_RED_PERCENT             = "toner.red";

  /**
   * The percentage of toner remaining for the green toning unit.  Only populated if this printer typically
   * has a mono-unit and additional colour-based cartridges installed (and the % remains unknown).
   */
  public static final String ATTRIB_TONER_GREEN_PERCENT           = "toner.green";

  /**
   * The percentage of toner remaining for the blue toning unit.  Only populated if this printer typically
   * has a mono-unit and additional colour-based cartridges installed (and the % remains unknown).
   */
  public static final String ATTRIB_TONER_BLUE_PERCENT            = "toner.blue";

  /**
   * Stores the date and time last low-toner notification was sent by the system
   */
  public static final String ATTRIB_TONER_LOW_NOTIFY_SENT_TIME    = "toner.low-notify-sent-time";
  
  
  /**
   * Stores the date when a user was last reported to be in this printing queue.
   * Only applies when langmon is active and is only updated whe jobs are accounted,
   * so users who only use popups will never be reported here.
   */
  public static final String ATTRIB_LANG_LAST_SEEN                = "lang.last-seen";

  
  /**
   * Whether to enable job archiving for this printer.
   */  
  public static final String ATTRIB_ARCHIVING_ENABLED             = "archiving.enabled";

  /**
   * The status of this printer, e.g. WARNING_OUT_OF_PAPER_NOT_WHITE.
   */
  public static final String ATTRIB_STATUS                        = "status";

  /**
   * The time that the current status was entered.
   */
  public static final String ATTRIB_STATUS_LAST_CHANGED           = "status.last-changed";

  /**
   * The date (time) that any error status reported by langmon/popups is considered valid to. 
   * After this date, it reverts back to OK_ unless another error code is received.
   */
  public static final String ATTRIB_ERROR_STATUS_VALID_UNTIL      = "status.error-valid-until";
  
  /**
   * Grace period added after the error valid-until time before an error status is reset to OK.
   */
  private static final int STATUS_UPDATE_TIME_THRESHOLD_MINS      = 5;

  /**
   * When a warning notification is sent to the admin users that a problem with this printer has occurred, 
   * this is set to TRUE to ensure that the notification is only sent once.
   */
  public static final String ATTRIB_NOTIFICATION_SENT_FOR_CURRENT_STATUS = "status.notif-sent";
  
  /**
   * A comma separated list of printer group IDs that are allowed to use QUEUE REDIRECT in redirect 
   * source queues towards a redirect target queue that enforces the group ACL restrictions.
   */
  public static final String ATTRIB_LIMIT_GROUPS                  = "limit-groups"; //TODO Document

  /**
   * A comma separated list of printer IDs representing the virtual queues that may be used as 
   * redirect targets for this queue.
   */
  public static final String ATTRIB_REDIRECT_COMPATIBLE_QUEUES    = "redirect.compatible-queues";

  /**
   * If we have a virtual-queue redirect configured, should the target override settings of
   * the source
   */
  public static final String ATTRIB_REDIRECT_TARGET_OVERRIDES_SETTINGS = "redirect.target-overrides-settings";

  /**
   * If scripting is enabled for the printer
   */
  public static final String ATTRIB_SCRIPT_ENABLED                = "script.enabled";

  /**
   * If script is disabled, it will be turned on when the user opens the script in the 
   * printer UI. This is a reason to show to the user when this happens.
   */
  public static final String ATTRIB_SCRIPT_DISABLED_REASON        = "script.disabled-reason";

  /**
   * How many times a script has (consecutively) failed to execute completely.
   */
  public static final String ATTRIB_SCRIPT_ERROR_COUNT            = "script.error-count";
  /**
   * The description of the last error script error, if it has failed consecutively
   */
  public static final String ATTRIB_SCRIPT_ERROR_DESC             = "script.error-desc";
  
  /**
   * The time of the script last error.
   */
  public static final String ATTRIB_SCRIPT_ERROR_TIME             = "script.error-time";

  /**
   * The number of the code version on the scripting engine which this script
   * expects to use. 
   */
  public static final String ATTRIB_SCRIPT_COMPAT_VERSION         = "script.compat-version";
  
  /**
   * The main body of the script.
   */
  public static final String ATTRIB_SCRIPT_BODY                   = "script.body";
  
  /**
   * How a print failure is handled, and the related reconnect settings.
   */
  public static final String ATTRIB_FAIL_ACTION                   = "fail.action";
  public static final String ATTRIB_FAIL_RECONNECT_CHARGE_TO      = "fail.reconnect.charge-to";
  public static final String ATTRIB_FAIL_RECONNECT_SHARED_ACCT_ID = "fail.reconnect.shared-acct-id";
  public static final String ATTRIB_FAIL_RECONNECT_LOG_USER_MODE  = "fail.reconnect.log-user-mode";  
  public static final String ATTRIB_FAIL_RECONNECT_LOG_USER_NAME  = "fail.reconnect.log-user-name";    
  public static final String ATTRIB_FAIL_VIRTUAL_QUEUE_OVERRIDE   = "fail.virtual-queue.override";
  
  /**
   * If hardware-check is enabled for a printer, it means that a status check job will be 
   * sent to the printer when it comes online, so that impressions, serial No etc can be 
   * verified as valid and useful.
   */
  public static final String ATTRIB_HARDWARE_CHECK_ENABLED        = "hw-check.enabled";

  public static final String ATTRIB_HARDWARE_CHECK_ADJUST_MODE    = "hw-check.adjust-mode";

  /**
   * If auto-adjust of hardware checked is enabled, this governs if the data is only adjusted 
   * if the data is less than the current values.
   */
  public static final String ATTRIB_HARDWARE_CHECK_AUTO_ADJUST_ONLY_IF_LESS  = "hw-check.auto-adjust.only-if-less";
  
  public static final String ATTRIB_HARDWARE_CHECK_RECEIVED       = "hw-check.received";

  /**
   * Attribute key for an additional, non-unique identifier.
   */
  public static final String ATTRIB_ALTERNATE_ID                  = "alternate-id";
  
  /**
   * Used as the compat version when a copied script has none stored.
   */
  public static final int CURRENT_SCRIPT_COMPAT_VERSION           = 1;
  
  /**
   * Identifies a special printer that acts as a template for when new printers are
   * registered in the system.
   */
  public static final String TEMPLATE_PRINTER_NAME                = "!!template printer!!";

  /**
   * Server name used for devices.
   */
  public static final String DEVICE_SERVER_NAME                   = "device";
  
  /** A physical printer */
  public static final String DEVICE_TYPE_PRINTER                  = "PRINTER";
  
  /** A virtual queue */
  public static final String DEVICE_TYPE_VIRTUAL_QUEUE            = "VIRTUAL_QUEUE";
  
  /**
  * All external device types begin with this string. 
  */
  public static final String EXT_DEVICE_TYPE_PREFIX               = "EXT_";

  public Printer() {
  }

  public Printer(String serverName, String printerName) {
    this(serverName, printerName, DEVICE_TYPE_PRINTER);
  }

  public Printer(String serverName, String printerName, String deviceType) {
    // Checked before any field is set, so a blank device type never yields a half-built object.
    if (StringUtils.isBlank(deviceType)) {
      throw new IllegalArgumentException("A device type must be specified.");
    }

    setServerName(serverName);
    setPrinterName(printerName);
    // Built from the raw arguments before lowercasing, so the display name keeps the caller's case
    // while the server and printer names are stored lowercased.
    setDisplayName(makeDisplayName(serverName, printerName));
    setDeviceType(deviceType);
    setChargeType(PrinterChargeTypeEnum.SIMPLE);
    setDeleted(false);
  }

  public long getId() {
    return super.getId();
  }

  public String getServerName() {
    return _serverName;
  }

  public void setServerName(String serverName) {
    // Server and printer names are stored lowercase so that names differing only in case match.
    // StringUtils keeps null as null.
    this._serverName = StringUtils.lowerCase(serverName);
  }

  public String getPrinterName() {
    return _printerName;
  }

  public void setPrinterName(String printerName) {
    this._printerName = StringUtils.lowerCase(printerName);
  }

  /**
   * Returns the printer name from the display name,
   * making no assumptions about normalisation.
   * @return
   */
  public String getPrinterNameUnnormalised() {
    // Reads the display name because it keeps the caller's original case, while the stored server
    // and printer names are lowercased. A separator at index 0 is not treated as a split, so "\x"
    // is returned whole.
    int slashIndex = getDisplayName().indexOf(SERVER_PRINTER_SEPARATOR);
    if (slashIndex > 0) {
      return getDisplayName().substring(slashIndex + 1);
    }
    return getDisplayName();
  }
  
  /**
   * 
   * Returns the server name from the display name, making no assumptions about
   * normalisation.
   * 
   * @return
   */
  public String getServerNameUnnormalised() {
    // With no separator after index 0, e.g. the template printer, there is no server part and the
    // result is "".
    int slashIndex = getDisplayName().indexOf(SERVER_PRINTER_SEPARATOR);
    if (slashIndex > 0) {
      return getDisplayName().substring(0, slashIndex);
    }
    return "";
  }
  
  public String getDisplayName() {
    return _displayName;
  }

  public void setDisplayName(String displayName) {
    this._displayName = displayName;
  }

  // = Printer Properties =======================================================
  /**
   * Get the shorten display name for the printer. For example:
   * If the server name is com.google, then display name is c.g\printername.
   *  
   */
  public String getShortenedDisplayName() {
    String serverName = getServerName();
    if (StringUtils.isEmpty(serverName)) {
      return getPrinterName();
    }
    StringBuffer shortendName = new StringBuffer();
    // Each dot-separated part of the server name is shortened to its first character, e.g.
    // "print.campus.local" with printer "lab1" gives "p.c.l\lab1". Every part must be non-empty,
    // since charAt(0) throws on an empty part. Trailing dots are dropped by split.
    String[] temp = serverName.split("\\.");
    for (int i = 0; i < temp.length; i++) {
      char x = temp[i].charAt(0);
      if (i < temp.length - 1) {
        shortendName.append(x + ".");
      }
      else {
        shortendName.append(x);
      }
    }
    shortendName.append(SERVER_PRINTER_SEPARATOR);
    shortendName.append(getPrinterName());

    return shortendName.toString();
  }

  public String getLocation() {
    return _location;
  }

  public void setLocation(String location) {
    this._location = StringUtils.left(location, MAX_PRINTER_LOCATION_NAME_LENGTH);
  }

  public String getNotes() {
    return _notes;
  }

  public void setNotes(String notes) {
    this._notes = StringUtils.left(notes, MAX_NOTE_LENGTH);
  }

  /**
   * Determines what form of cost model to use.
   */
  public PrinterChargeTypeEnum getChargeType() {
    return _chargeType;
  }

  public void setChargeType(PrinterChargeTypeEnum chargeType) {
    this._chargeType = chargeType;
  }

  /**
   * This is the default cost value entered before detailed paper size pricing
   * was enabled. The value has some use still as a quick way to report the cost
   * of a printer.
   */
  public double getDefaultCost() {
    return _defaultCost;
  }

  public void setDefaultCost(double defaultCost) {
    this._defaultCost = defaultCost;
  }

  // = Housekeeping Properties "Generic" ========================================

  public boolean isDeleted() {
    return _deleted;
  }

  public void setDeleted(boolean deleted) {
    this._deleted = deleted;
  }

  public Date getDeletedDate() {
    return _deletedDate;
  }

  public void setDeletedDate(Date deletedDate) {
    this._deletedDate = deletedDate;
  }

  public boolean isDisabled() {
    return _disabled;
  }

  public void setDisabled(boolean disabled) {
    this._disabled = disabled;
  }
  
  /**
   * How long this printer is disabled for. If this date has passed, when isCurrentlyDisabled
   * is checked, the printer will be re-enabled.
   */
  public Date getDisabledUntil() {
    return _disabledUntil;
  }

  public void setDisabledUntil(Date disabledUntil) {
    this._disabledUntil = disabledUntil;
  }
  
  public void disablePrinter(int disableMins) {
    // Zero minutes is a no-op and does not even set the disabled flag. A negative value disables
    // until enablePrinter is called. A positive value disables until now plus that many minutes,
    // e.g. 30 disables for half an hour from the call.
    if (disableMins == 0) {
      return;
    }
    
    setDisabled(true);
    
    if (disableMins < 0) {
      // disable indefinitely
      setDisabledUntil(null);
    }
    else {
      // disable for the time period specified
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      cal.add(Calendar.MINUTE, disableMins);
      setDisabledUntil(cal.getTime());
    }
  }
  
  public void enablePrinter() {
    setDisabled(false);
    setDisabledUntil(null);
  }

  public PrintStatistics getPrintStatistics() {
    return _printStatistics;
  }

  public void setPrintStatistics(PrintStatistics printStatistics) {
    this._printStatistics = printStatistics;
  }

  /**
   * For some attributes, Strings are not sufficient as we actually need to
   * store different types. Classes will be utilised to serialise and 
   * deserialise these - @link biz.brarorex.pcng.domain.printer.PrintCostModel
   * @see getCostModel().
   * Important - this will implicitly modify the underlying map - it is immediate.
   */
  public Map<String, String> getPrinterAttributeMap() {
    // The live backing map: writes to it change this printer's attributes immediately.
    return _attributes.getMap();
  }

  public void setPrinterAttributeMap(Map<String, String> printerAttributeMap) {
    _attributes.setMap(printerAttributeMap);
  }

  public Attributes getAttributes() {
    return _attributes;
  }

  public void setAttributes(Attributes printerAttributes) {
    this._attributes = printerAttributes;
  }

  /** Set of PrinterGroups which this printer is a member of **/
  public Set<PrinterGroup> getPrinterGroups() {
    return _printerGroups;
  }

  public void setPrinterGroups(Set<PrinterGroup> printerGroups) {
    _printerGroups = printerGroups;
  }

  public Date getCreatedDate() {
    return super.getCreatedDate();
  }

  public String getCreatedBy() {
    return super.getCreatedBy();
  }

  public Date getModifiedDate() {
    return super.getModifiedDate();
  }

  public String getModifiedBy() {
    return super.getModifiedBy();
  }

  /**
   * Returns how this printer determines the color-detection strategy.  This is
   * set at creation, but the admin can fine-tune it over time.  
   */
  public PrinterColorDetectionMode getColorDetectionMode() {
    return _colorDetectionMode;
  }

  public void setColorDetectionMode(PrinterColorDetectionMode colorDetectionMode) {
    _colorDetectionMode = colorDetectionMode;
  }

  /**
   * Returns if the printer supports colour printing.  This isn't a direct
   * mapping to the color-detection mode: local color-detection/grayscale 
   * printers may actually be colour at heart (and still have that 
   * functionality) - but PaperCut will convert the job to grayscale for 
   * performance and ink-saving reasons.  This also allows the
   * admin to 'simulate' colour laser printer scenarios even if the printer
   * doesn't actually support colour.
   * TODO: This method is a bit of a hack at the moment - if the ColorDetectionMode is
   * set to GRAYSCALE, then this printer is defined as GRAYSCALE only. 
   */
  public boolean isSupportsColor() {
    // External devices always report colour support, whatever their color-detection mode. Only the
    // GRAYSCALE mode makes a printer mono.
    return isExternalDevice() || getColorDetectionMode() != PrinterColorDetectionMode.GRAYSCALE;
  }

  public String getDeviceType() {
    return _deviceType;
  }

  public void setDeviceType(String deviceType) {
    this._deviceType = deviceType;
  }

  public String getExtDeviceFunction() {
    return _extDeviceFunction;
  }

  public void setExtDeviceFunction(String stringValue) {
    _extDeviceFunction = stringValue;
  }

  private HashSet<ExtDeviceFunction> loadDevFunctionsFromString(String stringValue) {
    if (stringValue == null) {
      return new HashSet<ExtDeviceFunction>();
    }

    HashSet<ExtDeviceFunction> extDeviceFunctions = new HashSet<ExtDeviceFunction>();

    String[] splitStrings = stringValue.split(",");

    for (String functionString : splitStrings) {
      if (!StringUtils.isBlank(functionString)) {
        // The legacy combined and release-station names are mapped to the current RELEASE
        // function, so old stored values still load.
        if (functionString.equals("COPIER_AND_RELEASE_STATION")) {
          extDeviceFunctions.add(ExtDeviceFunction.COPIER);
          extDeviceFunctions.add(ExtDeviceFunction.RELEASE);
        }
        else if (functionString.equals("RELEASE_STATION")) {
          // convert legacy to new Release function
          extDeviceFunctions.add(ExtDeviceFunction.RELEASE);
        }
        else {
          extDeviceFunctions.add(ExtDeviceFunction.getEnum(functionString));
        }
      }
    }

    return extDeviceFunctions;
  }

  public void addExtDeviceFunction(ExtDeviceFunction function) {
    // The string is only rewritten when the set really changed, so a duplicate add or an absent
    // remove leaves it untouched. A rewrite stores any legacy names in their current form. Since
    // the set is a HashSet, the joined order is not fixed.
    HashSet<ExtDeviceFunction> functions = loadDevFunctionsFromString(getExtDeviceFunction());
    if (functions.add(function)) {
      setExtDeviceFunctions(functions);
    }
  }

  public void removeExtDeviceFunction(ExtDeviceFunction function) {
    HashSet<ExtDeviceFunction> functions = loadDevFunctionsFromString(getExtDeviceFunction());
    if (functions.remove(function)) {
      setExtDeviceFunctions(functions);
    }
  }

  public Set<ExtDeviceFunction> getExtDeviceFunctions() {
    if (_extDeviceFunction == null) {
      return null;
    }

    // A fresh parse wrapped read-only, so changes must go through setExtDeviceFunctions or the add
    // and remove methods.
    return Collections.unmodifiableSet(loadDevFunctionsFromString(_extDeviceFunction));
  }

  public void setExtDeviceFunctions(Set<ExtDeviceFunction> extDeviceFunctions) {
    // A null set clears the stored string to null rather than to an empty list.
    _extDeviceFunction = (extDeviceFunctions == null ? null : StringUtils.join(extDeviceFunctions, ','));
  }

  public String getPhysicalPrinterId() {
    return _physicalPrinterId;
  }

  public void setPhysicalPrinterId(String physicalPrinterId) {
    // Physical printer id and serial number are capped at 100 characters; StringUtils.left keeps
    // null as null.
    this._physicalPrinterId = StringUtils.left(physicalPrinterId, 100);
  }

  public String getPrinterType() {
    return _printerType;
  }

  public void setPrinterType(String printerType) {
    this._printerType = StringUtils.left(printerType, MAX_PRINTER_TYPE_LENGTH);
  }

  public String getSerialNumber() {
    return _serialNumber;
  }

  public void setSerialNumber(String serialNo) {
    this._serialNumber = StringUtils.left(serialNo, 100);
  }

  public boolean isWebPrintEnabled() {
    return _webPrintEnabled;
  }

  public void setWebPrintEnabled(boolean webPrintEnabled) {
    this._webPrintEnabled = webPrintEnabled;
  }

  public void setCustomField1(String customField1) {
    _customField1 = StringUtils.left(customField1, MAX_CUSTOM_FIELD_LENGTH);
  }

  public String getCustomField1() {
    return _customField1;
  }

  public String getCustomField2() {
    return _customField2;
  }

  public void setCustomField2(String customField2) {
    this._customField2 = StringUtils.left(customField2, MAX_CUSTOM_FIELD_LENGTH);
  }

  public String getCustomField3() {
    return _customField3;
  }

  public void setCustomField3(String customField3) {
    this._customField3 = StringUtils.left(customField3, MAX_CUSTOM_FIELD_LENGTH);
  }

  public String getCustomField4() {
    return _customField4;
  }

  public void setCustomField4(String customField4) {
    this._customField4 = StringUtils.left(customField4, MAX_CUSTOM_FIELD_LENGTH);
  }

  public String getCustomField5() {
    return _customField5;
  }

  public void setCustomField5(String customField5) {
    this._customField5 = StringUtils.left(customField5, MAX_CUSTOM_FIELD_LENGTH);
  }

  public String getCustomField6() {
    return _customField6;
  }

  public void setCustomField6(String customField6) {
    this._customField6 = StringUtils.left(customField6, MAX_CUSTOM_FIELD_LENGTH);
  }

  public Date getLastUsageDate() {
    return _lastUsageDate;
  }

  public void setLastUsageDate(Date lastUsageDate) {
    this._lastUsageDate = lastUsageDate;
  }

  // == Utilities =============================================================

  public static String makeDisplayName(String serverName, String printerName) {
    // The template printer has no server, so its display name is the bare printer name with no
    // separator.
    if (isTemplatePrinter(serverName, printerName)) {
      return printerName;
    }
    return serverName + SERVER_PRINTER_SEPARATOR + printerName;
  }

  /**
   * Splits a display name into server and printer components. This will always be a
   * 2 element array with the server name in the FIRST element. 
   * @throws IllegalArgumentException if the displayName isn't in the server\printer format. 
   * @param displayName
   * @return 2 element string array - server name/printer name.
   */
  public static String[] getServerAndPrinterNameFromDisplayName(String displayName) {
    // The separator is escaped because split takes a regex and a lone backslash is not a valid
    // pattern. Null or blank input becomes "" and fails the length check. So do "srv\a\b" (three
    // parts) and "srv\" (split drops the trailing empty part). "\prn" passes with an empty server
    // name. The parts are not lowercased.
    String[] serverAndPrinterName = StringUtils.trimToEmpty(displayName)
        .split("\\" + SERVER_PRINTER_SEPARATOR);
    if (serverAndPrinterName.length != 2) {
      throw new IllegalArgumentException("displayName not in expected server" +
          SERVER_PRINTER_SEPARATOR + "printer format");
    }
    return serverAndPrinterName;
  }

  public String getDisplayableName(Locale locale) {
    if (isTemplatePrinter()) {
      return Messages.getString(this.getClass(), locale, "Printer.template-printer");
    }
    return getDisplayName();
  }

  public boolean isTemplatePrinter() {
    return isTemplatePrinter(getServerName(), getPrinterName());
  }

  public boolean isExternalDevice() {
    if (_deviceType == null) {
      return false;
    }
    return isDeviceTypeAnExternalDevice(_deviceType);
  }

  public static boolean isDeviceTypeAnExternalDevice(String type) {
    if (type == null) {
      return false;
    }
    // Case-sensitive prefix test, so "ext_..." is not an external device.
    return type.startsWith(EXT_DEVICE_TYPE_PREFIX);
  }

  public static boolean isDeviceTypeAPrinter(String type) {
    if (type == null) {
      return false;
    }
    // Exact match only: a virtual queue or an external device is not a printer by this test.
    return StringUtils.equals(DEVICE_TYPE_PRINTER, type);
  }

  public boolean isVirtualQueue() {
    return StringUtils.equals(_deviceType, DEVICE_TYPE_VIRTUAL_QUEUE);
  }

  
  public void setReleaseStationMode(ReleaseMode mode) {
    getAttributes().setEnum(ATTRIB_RELEASE_STATION_MODE, mode);
  }
  
  public ReleaseMode getReleaseStationMode() {
    // With no stored mode, release station is DISABLED.
    return (ReleaseMode)
        getAttributes().getEnum(ATTRIB_RELEASE_STATION_MODE, ReleaseMode.class, ReleaseMode.DISABLED);
  }

  public static boolean isTemplatePrinter(String serverName, String printerName) {
    // The template name is already all lowercase, so it still matches after setPrinterName
    // lowercases it. A null or whitespace-only server counts as blank.
    return StringUtils.isBlank(serverName) && TEMPLATE_PRINTER_NAME.equals(printerName);
  }
  
  /**
   * Returns if this printer is disabled, taking into account whether other factors (i.e. a time
   * expiration) have caused the printer to actually enable).
   * @return TRUE if the printer is disabled.
   */
  public boolean isCurrentlyDisabled() {
    if (!isDisabled()) {
      return false;
    }
    if (getDisabledUntil() == null) {
      return true; /* Disabled until manually enabled */
    }
    // A getter with a side effect: once the disabled-until time has passed, this clears both the
    // disabled flag and the date on the object itself, so the re-enable only lasts if the caller
    // persists the printer afterwards. Because before() is strict, a printer is still disabled at
    // the exact expiry instant.
    if (getDisabledUntil().before(new Date())) {
      // the current date as exceeded the disabled until date
      setDisabled(false);
      setDisabledUntil(null);
      return false;
    }
    return true;
  }

  /**
   * Copies settings from the source printer to the current. Used for functionality in printer
   * listing to allow users to copy settings de-novo from one printer to the next (or existing
   * printers) for ease-of-use configuration.
   * @param source 
   */
  public void copySettingsFrom(Printer source) {
    // Copies every settings group. Sections that apply only to printers still run only when both
    // sides are printers.
    copySettingsFrom(source, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
  }

  /**
   * Copies settings from the source printer to the current. Used for functionality in printer
   * listing to allow users to copy settings de-novo from one printer to the next (or existing
   * printers) for ease-of-use configuration.
   * 
   * @param source
   * @param copyCostSettings if all cost-related options should be copied (card rates, default
   * costs, formulas)
   * @param copyFilterSettings if all printer filtering options should be copied (group ACL, paper
   * size etc)
   * @param copyReleaseStationSettings if the release-station configuration should be copied
   * @param copyUserOverrides copy user-level override settings
   * @param copyAuthenticationSettings if auth (i.e. anonymous code) should be copied
   * @param copyColorDetectionSettings if the color detection settings should be copied
   * @param copyChargeRateSettings if the charge rates should be copied
   * @param copyWebPrintSettings if web-print settings (queue enabled, redirect settings) should be
   * copied
   * @param copyArchivingSettings if the job archiving settings should be copied
   * @param copyPrinterGroupSettings if the links between this printer and the printer groups should
   * be copied
   * @param copyScripts copy scripting options
   * @param copyFailureModeSettings copy settings for how to handle print failures (e.g. connection
   * drops)
   * @param copyWatermarkSettings copy configuration options for the watermark plugin
   * @param copyHardwareCheckSettings copy hardware check options
   */
  public void copySettingsFrom(Printer source,
      boolean copyCostSettings, boolean copyFilterSettings, boolean copyReleaseStationSettings,
      boolean copyUserOverrides, boolean copyAuthenticationSettings,
      boolean copyColorDetectionSettings, boolean copyChargeRateSettings,
      boolean copyWebPrintSettings, boolean copyArchivingSettings,
      boolean copyPrinterGroupSettings, boolean copyScripts, 
      boolean copyFailureModeSettings, boolean copyWatermarkSettings,
      boolean copyHardwareCheckSettings) {
    
    Attributes destAttr = getAttributes();
    Attributes sourceAttr = source.getAttributes();
    // Virtual queues are not external devices, so they count as printers here. Most sections below
    // only run when both sides are printers. Cost, filter, user-override and printer-group
    // settings are copied between any mix of printers and devices.
    boolean sourceAndDestIsPrinter = (!source.isExternalDevice() && !this.isExternalDevice());
    boolean sourceAndDestIsDevice = (source.isExternalDevice() && this.isExternalDevice());
    
    if (copyCostSettings) {
      logger.debug("Copying printer cost settings from printer " + source.getDisplayName());
      setDefaultCost(source.getDefaultCost());
      // The charge type is copied before the model is saved, so that this printer's getCostModel
      // later picks the same model class that the source's attributes were written for.
      setChargeType(source.getChargeType());
      
      // Copy the cost model (this works for devices as well as printers because 
      // the cost model is dependent on the charge type)
      PrintCostModel cm = source.getCostModel();
      // The source model was loaded from the source's attributes, and saving it writes those
      // values into this printer's attributes.
      cm.save(this);
      
      // If it's a device and it's the same type, also copy over the config lines....
      if (sourceAndDestIsDevice && source.getDeviceType().equals(getDeviceType())) {
        boolean doneCopy = false;
        for (Map.Entry<String, String> entry : sourceAttr.getMap().entrySet()) {
          // The count key also begins with this prefix, so the loop already copies it along with
          // the numbered lines.
          if (entry.getKey().startsWith(ATTRIB_DEVICE_PRICE_LINE_PREFIX)) {
            destAttr.setString(entry.getKey(), entry.getValue());
            doneCopy = true;
          }
        }
        // The count is only written when at least one price-line key was copied and the source has
        // a non-blank count.
        if (doneCopy) {
          // Copy the "count" field over too
          String val = sourceAttr.getString(ATTRIB_DEVICE_PRICE_LINE_COUNT, "");
          if (StringUtils.isNotBlank(val)) {
            destAttr.setString(ATTRIB_DEVICE_PRICE_LINE_COUNT, val);
          }
        }
      }
    }
    if (copyFilterSettings) {
      logger.debug("Copying printer filter settings from printer " + source.getDisplayName());
      // Passing false copies inactive filters too. A filter that is off on the source is therefore
      // saved as off here, rather than leaving this printer's own setting in place.
      for (PrintEventFilter filter : source.getPrintEventConversions(false)) {
        filter.save(this);
      }
      setApplyFiltersToRestrictedOnly(source.isApplyFiltersToRestrictedOnly());
      for (PrintEventFilter filter : source.getPrintEventFilters(false)) {
        filter.save(this);
      }
      for (GroupACLDeviceEventFilter filter : source.getDeviceEventFilters(false)) {
        filter.save(this);
      }
    }
    if (copyReleaseStationSettings && sourceAndDestIsPrinter) {
      ReleaseMode mode =
          (ReleaseMode) sourceAttr.getEnum(ATTRIB_RELEASE_STATION_MODE, ReleaseMode.class,
              ReleaseMode.DISABLED);
      getAttributes().setEnum(ATTRIB_RELEASE_STATION_MODE, mode);
    }
    if (copyUserOverrides) {
      boolean val = sourceAttr.getBoolean(ATTRIB_OVERRIDE_USER_LEVEL_SETTINGS, false);
      destAttr.setBoolean(ATTRIB_OVERRIDE_USER_LEVEL_SETTINGS, val);
      val = sourceAttr.getBoolean(ATTRIB_OVERRIDE_NO_POPUP_CHARGE_PERSONAL, false);
      destAttr.setBoolean(ATTRIB_OVERRIDE_NO_POPUP_CHARGE_PERSONAL, val);
      val = sourceAttr.getBoolean(ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED, false);
      destAttr.setBoolean(ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED, val);
      
      long lVal = sourceAttr.getLong(ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED_ID, -1L);
      // The shared account id is only copied when the source has a positive one. Otherwise this
      // printer keeps whatever id it already had.
      if (lVal > 0) {
        destAttr.setLong(ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED_ID, lVal);
      }
    }
    if (copyAuthenticationSettings && sourceAndDestIsPrinter) {
      boolean isUnauthenticated = sourceAttr.getBoolean(ATTRIB_UNAUTHENTICATED, false);
      destAttr.setBoolean(ATTRIB_UNAUTHENTICATED, isUnauthenticated);
    }
    if (copyColorDetectionSettings && sourceAndDestIsPrinter) {
      PrinterColorDetectionMode mode = source.getColorDetectionMode();
      setColorDetectionMode(mode);
    }
    if (copyChargeRateSettings && sourceAndDestIsPrinter) {
      String chargeRates = sourceAttr.getLongString(ATTRIB_CHARGE_RATES, "");
      boolean userMustSelectChargeRates =
          sourceAttr.getBoolean(ATTRIB_CHARGE_RATES_USER_MUST_SELECT, false);
      // Stored with the ATTRIB_MAX_LENGTH cap of 1000 characters.
      destAttr.setLongString(ATTRIB_CHARGE_RATES, chargeRates, ATTRIB_MAX_LENGTH);
      destAttr.setBoolean(ATTRIB_CHARGE_RATES_USER_MUST_SELECT, userMustSelectChargeRates);
    }
    if (copyWebPrintSettings && sourceAndDestIsPrinter) {
      setWebPrintEnabled(source.isWebPrintEnabled());
      // Note - the redirection settings will be copied to the new queue also because they are
      // printer-attributes!
      // This might be what the user wants (in a roundabout way!), if they're daisy-chaining the
      // copy action across multiple printers.
    }
    if (copyArchivingSettings && sourceAndDestIsPrinter) {
      // An archiving flag that was never set on the source counts as enabled, so it is written as
      // true.
      destAttr.setBoolean(ATTRIB_ARCHIVING_ENABLED, sourceAttr.getBoolean(ATTRIB_ARCHIVING_ENABLED, true));
    }
    if (copyPrinterGroupSettings) {
      // Copy the list of printer groups for this printer

      Set<PrinterGroup> sourcePrinterGroups = source.getPrinterGroups(); 
      // The source set is read after this printer's set is cleared. The source must therefore be a
      // different printer, or its groups would be cleared before they are read.
      getPrinterGroups().clear();
      for (PrinterGroup pg : sourcePrinterGroups) {
        _printerGroups.add(pg);
      }
    }
    if (copyScripts && sourceAndDestIsPrinter) {
      boolean enabled = sourceAttr.getBoolean(ATTRIB_SCRIPT_ENABLED, false);
      destAttr.setBoolean(ATTRIB_SCRIPT_ENABLED, enabled);
      // The compat version and body are only copied when scripting is enabled on the source. With
      // it disabled, this printer keeps its previous script body.
      if (enabled) {
        destAttr.setInteger(ATTRIB_SCRIPT_COMPAT_VERSION,
          sourceAttr.getInteger(ATTRIB_SCRIPT_COMPAT_VERSION, CURRENT_SCRIPT_COMPAT_VERSION));
        destAttr.setLongString(ATTRIB_SCRIPT_BODY, sourceAttr.getLongString(ATTRIB_SCRIPT_BODY, ""),
          ATTRIB_MAX_LENGTH);
      }
    }
    if (copyFailureModeSettings && sourceAndDestIsPrinter) {
      // This reads through getActionOnFailure. A virtual-queue source without the override yields
      // HOLD, and HOLD is then stored as an explicit fail action here. The virtual-queue override
      // flag itself is not copied.
      PrintActionOnFailureEnum action = source.getActionOnFailure();
      destAttr.setEnum(ATTRIB_FAIL_ACTION, action);
      // The reconnect settings only matter for replay, so for any other action they are left as
      // they were on this printer.
      if (action == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY) {
        PrintReconnectChargeEnum charge =
            (PrintReconnectChargeEnum) sourceAttr.getEnum(ATTRIB_FAIL_RECONNECT_CHARGE_TO,
              PrintReconnectChargeEnum.DEFAULT);
        destAttr.setEnum(ATTRIB_FAIL_RECONNECT_CHARGE_TO, charge);
        if (charge == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
          destAttr.setLong(ATTRIB_FAIL_RECONNECT_SHARED_ACCT_ID,
            sourceAttr.getLong(ATTRIB_FAIL_RECONNECT_SHARED_ACCT_ID, 0L));
        }
        PrintReconnectLogUserEnum userType =
            (PrintReconnectLogUserEnum) sourceAttr.getEnum(ATTRIB_FAIL_RECONNECT_LOG_USER_MODE,
              PrintReconnectLogUserEnum.USER_OVERRIDE);
        destAttr.setEnum(ATTRIB_FAIL_RECONNECT_LOG_USER_MODE, userType);
        if (userType == PrintReconnectLogUserEnum.USER_OVERRIDE) {
          destAttr.setString(ATTRIB_FAIL_RECONNECT_LOG_USER_NAME,
            sourceAttr.getString(ATTRIB_FAIL_RECONNECT_LOG_USER_NAME, ""));
        }
      }
    }
    if (copyWatermarkSettings && sourceAndDestIsPrinter) {
      boolean enabled = sourceAttr.getBoolean(ATTRIB_WATERMARK_ENABLED, false);
      destAttr.setBoolean(ATTRIB_WATERMARK_ENABLED, enabled);
      // Text, size, gray level and position are only copied when the source watermark is on. When
      // it is off, only the enabled flag is overwritten.
      if(enabled) {
        destAttr.setString(ATTRIB_WATERMARK_TEXT, sourceAttr.getString(ATTRIB_WATERMARK_TEXT, ""));
        destAttr.setInteger(ATTRIB_WATERMARK_FONT_SIZE, sourceAttr.getInteger(ATTRIB_WATERMARK_FONT_SIZE, 10));
        destAttr.setEnum(ATTRIB_WATERMARK_GRAY_LEVEL, 
          sourceAttr.getEnum(ATTRIB_WATERMARK_GRAY_LEVEL, WatermarkGrayLevelEnum.MEDIUM));
        WatermarkPositionEnum pos = (WatermarkPositionEnum) sourceAttr.getEnum(
          ATTRIB_WATERMARK_POSITION, WatermarkPositionEnum.BOTTOM);
        destAttr.setEnum(ATTRIB_WATERMARK_POSITION, pos);
        // The X/Y position and direction overrides only apply to the CUSTOM position, so they are
        // copied only in that case.
        if(pos == WatermarkPositionEnum.CUSTOM) {
          destAttr.setBoolean(ATTRIB_WATERMARK_DIRECTION_OVERRIDE_X, sourceAttr.getBoolean(ATTRIB_WATERMARK_DIRECTION_OVERRIDE_X, false));
          destAttr.setBoolean(ATTRIB_WATERMARK_DIRECTION_OVERRIDE_Y, sourceAttr.getBoolean(ATTRIB_WATERMARK_DIRECTION_OVERRIDE_Y, false));
          destAttr.setInteger(ATTRIB_WATERMARK_POSITION_OVERRIDE_X, sourceAttr.getInteger(ATTRIB_WATERMARK_POSITION_OVERRIDE_X, 0));
          destAttr.setInteger(ATTRIB_WATERMARK_POSITION_OVERRIDE_Y, sourceAttr.getInteger(ATTRIB_WATERMARK_POSITION_OVERRIDE_Y, 0));
        }
      }
    }
    if (copyHardwareCheckSettings && sourceAndDestIsPrinter) {
      boolean enabled = sourceAttr.getBoolean(ATTRIB_HARDWARE_CHECK_ENABLED, false);
      destAttr.setBoolean(ATTRIB_HARDWARE_CHECK_ENABLED, enabled);
      // The adjust mode is only copied when hardware check is enabled on the source, and the
      // only-if-less flag only for ADJUST mode. Its unset default is true.
      if(enabled) {
        HardwareCheckAdjustMode mode =
            (HardwareCheckAdjustMode) sourceAttr.getEnum(ATTRIB_HARDWARE_CHECK_ADJUST_MODE, 
                HardwareCheckAdjustMode.DONT_ADJUST);
        destAttr.setEnum(ATTRIB_HARDWARE_CHECK_ADJUST_MODE, mode);
        
        if(mode == HardwareCheckAdjustMode.ADJUST) {
          destAttr.setBoolean(ATTRIB_HARDWARE_CHECK_AUTO_ADJUST_ONLY_IF_LESS, 
              sourceAttr.getBoolean(ATTRIB_HARDWARE_CHECK_AUTO_ADJUST_ONLY_IF_LESS, true));      
        }
      }
    }
  }

  /**
   * Returns the action configured for action on failure, or PRINT_NEW_NO_REPLAY
   * if none has been stored.
   * @return
   */
  public PrintActionOnFailureEnum getActionOnFailure() {
    // Virtual queues hold jobs on failure unless the virtual queue override is set
    if (isVirtualQueue() && !getAttributes().getBoolean(ATTRIB_FAIL_VIRTUAL_QUEUE_OVERRIDE, false)) {
      // Virtual queues always report HOLD unless the override attribute is true, whatever
      // fail.action holds.
      return PrintActionOnFailureEnum.HOLD;
    }
    
    // With no stored action this is PRINT_NEW_NO_REPLAY.
    return (PrintActionOnFailureEnum) getAttributes().getEnum(
        ATTRIB_FAIL_ACTION, PrintActionOnFailureEnum.PRINT_NEW_NO_REPLAY);
    
  }

  /**
   * Returns the costing settings for this printer as stored by the currently set charge type
   * option. This will allow the service to calculate the cost for print jobs submitted to this
   * printer.
   * 
   * @return the model fitting the charge type option selected.
   */
  public PrintCostModel getCostModel() {
    // A null or unrecognised charge type falls through to the simple model, with a warning.
    PrinterChargeTypeEnum chargeType = getChargeType();

    PrintCostModel costModel = null;
    if (chargeType == PrinterChargeTypeEnum.SIMPLE) {
      costModel = new SimplePrintCostModel();
    }
    else if (chargeType == PrinterChargeTypeEnum.SIZE_TABLE) {
      costModel = new PaperSizeTablePrintCostModel();
    }
    else if (chargeType == PrinterChargeTypeEnum.SIZE_CATEGORY) {
      costModel = new PaperSizeCategoryPrintCostModel();
    }
    else if (chargeType == PrinterChargeTypeEnum.SIZE_DETAILED) {
      costModel = new PaperSizeIndividualPrintCostModel();
    }
    else if (chargeType == PrinterChargeTypeEnum.SIZE_LENGTH) {
      costModel = new LinearPrintCostModel();
    }
    else if (chargeType == PrinterChargeTypeEnum.AREA) {
      costModel = new PaperAreaPrintCostModel();
    }
    else {
      logger.warn("No valid cost model for printer: " + getDisplayName() + ". Using simple model.");
      costModel = new SimplePrintCostModel();
    }

    // Read the values for the attributes into the valued objects.
    costModel.load(this);

    return costModel;
  }

  public void saveDevicePriceLines(List<DevicePriceLine> lines) {
    if (lines == null) {
      return;
    }

    for (DevicePriceLine line : lines) {
      // Each line is stored under the prefix plus its line number, e.g. line 3 becomes
      // "ext-device.price-line.3". The count attribute is not updated here, and a null list is a
      // no-op.
      getAttributes().setString(ATTRIB_DEVICE_PRICE_LINE_PREFIX + line.getLineNumber(),
          line.saveToConfigLine());
    }
  }

  public ScanCostModel getScanCostModel() {
    ScanCostModel costModel = new ScanCostModel();
    costModel.load(this);

    return costModel;
  }

  public FaxCostModel getFaxCostModel() {
    FaxCostModel costModel = new FaxCostModel();
    costModel.load(this);

    return costModel;
  }

  /**
   * Returns the list of filters that convert a print job to
   * another form (i.e. page/duplexMode conversions) 
   * @param activeOnly If TRUE, only filters that are actually active will be 
   * returned. If FALSE, the inactive filters will be returned also (with
   * active = false)
   */
  public List<PrintEventFilter> getPrintEventConversions(boolean activeOnly) {
    List<PrintEventFilter> filterList = new ArrayList<PrintEventFilter>();

    // New filter instances are built on every call. Their settings come only from this printer's
    // attributes through load().
    filterList.add(new ConvertToDuplexPrintFilter());
    filterList.add(new ConvertToGrayscalePrintFilter());

    // Remove inactive filters, and read the values for the ones that are active  
    Iterator<PrintEventFilter> i = filterList.iterator();
    while (i.hasNext()) {
      PrintEventFilter filter = i.next();
      // load() runs before isActive() because the active state is itself read from the attributes.
      filter.load(this);
      if (activeOnly && !filter.isActive()) {
        i.remove();
      }
    }
    return filterList;
  }

  /**
   * Returns the list of filters used by this queue to restrict access
   * @param activeOnly If TRUE, only filters that are actually active will be 
   * returned. If FALSE, the inactive filters will be returned also (with
   * active = false)
   */
  public List<PrintEventFilter> getPrintEventFilters(boolean activeOnly) {
    List<PrintEventFilter> filterList = new ArrayList<PrintEventFilter>();

    filterList.add(new GroupACLPrintFilter());
    filterList.add(new AllowedPagesPrintFilter());
    filterList.add(new MaximumCostPrintFilter());
    filterList.add(new MaximumCopiesPrintFilter());
    filterList.add(new DuplexModePrintFilter());
    filterList.add(new ColorModePrintFilter());
    filterList.add(new DocumentNamePrintFilter());
    filterList.add(new DocumentSizePrintFilter());
    filterList.add(new PaperSizePrintFilter());
    filterList.add(new DuplicateDocumentPrintFilter());
    filterList.add(new ColorPrintingGroupFilter());
    
    // Remove inactive filters, and read the values for the ones that are active    
    Iterator<PrintEventFilter> iter = filterList.iterator();
    while (iter.hasNext()) {
      PrintEventFilter filter = iter.next();
      filter.load(this);
      if (activeOnly && !filter.isActive()) {
        iter.remove();
      }
    }
    return filterList;
  }

  /**
   * Returns the list of filters used by this queue to restrict device actions
   */
  public List<GroupACLDeviceEventFilter> getDeviceEventFilters(boolean activeOnly) {
    List<GroupACLDeviceEventFilter> filterList = new ArrayList<GroupACLDeviceEventFilter>();

    filterList.add(new GroupACLDeviceLoginFilter());
    filterList.add(new GroupACLDeviceColorCopyFilter());

    Iterator<GroupACLDeviceEventFilter> iter = filterList.iterator();
    while (iter.hasNext()) {
      GroupACLDeviceEventFilter filter = iter.next();
      filter.load(this);
      if (activeOnly && !filter.isActive()) {
        iter.remove();
      }
    }
    return filterList;
  }

  /**
   * Returns whether or not we should filter/enforce policy on jobs that the
   * filter/enforcer wouldn't apply if it was able to see the job. If FALSE, the
   * filter/enformer behaves in a test mode where it will only apply to jobs it
   * knows it can see. If a job comes in that it can't see properties about,
   * that is unknown (i.e. due to no bidirectional support), it will be let
   * through untouched under the assumption that it will appear to a user 
   * with a more permissive set of rules
   * @return
   */
  public boolean isApplyFiltersToRestrictedOnly() {
    // When the attribute is unset this defaults to true. The key is a literal shared with the
    // setter below.
    return getAttributes().getBoolean("filter.restricted-only", true);  
  }
  
  public void setApplyFiltersToRestrictedOnly(boolean value) {
    getAttributes().setBoolean("filter.restricted-only", value);
  }
  
  /**
   * Returns information about the level of toner in a printer (factoring in 
   * toner whose percent remaining is unknown)
   */
  public TonerInformation getTonerInfo() {
    return TonerInformation.loadFromPrinterAttribs(getAttributes());
  }
  
  public PrinterStatusEnum getStatus() {
    // Unlike getStatusWithoutUpdate, this may change the stored status first: an error status that
    // expired more than five minutes ago is reset to OK before it is read.
    updateStatusIfRequired();
    return PrinterStatusEnum.getEnum(getAttributes().getString(ATTRIB_STATUS, PrinterStatusEnum.OK.getName()));
  }
  
  /**
   * DO NOT USE UNLESS PRIVILEGED CODE - prefer {@link #getStatus()} !!!
   * 
   * Returns the status stored without doing an update. This would normally be used by
   * administrators when checking the report to see what the langmon published about
   * the state of the printer.
   */
  public PrinterStatusEnum getStatusWithoutUpdate() {
    return PrinterStatusEnum.getEnum(getAttributes().getString(ATTRIB_STATUS, PrinterStatusEnum.OK.getName()));
  }
  
  /**
   * If this printer stores an error-status, this method will reset to OK.
   * It will only do it once 5 minutes have passed beyond the time the
   * error status is valid until.
   */
  private void updateStatusIfRequired() {
    // A missing valid-until attribute reads as 0, so an error status stored without one is treated
    // as long expired and is reset on the next getStatus call.
    PrinterStatusEnum status = getStatusWithoutUpdate(); 
    // Only error statuses expire; other statuses stay until set again.
    if (status.isErrorCode()) {
      // We have an error code, so we work out when it was last reported
      long statusValidUntilMillis = getStatusValidUntilTime();
      // Grace period on top of the valid-until time: 5 minutes is 300000 ms. So an error valid
      // until 12:00:00 is only reset by a read after 12:05:00.
      statusValidUntilMillis += (STATUS_UPDATE_TIME_THRESHOLD_MINS * 60000);
      if (System.currentTimeMillis() > statusValidUntilMillis) {
        if (logger.isDebugEnabled()) {
          logger.debug("The error status on printer '" + getDisplayName() + "' is outdated." 
              + " Last changed: " + new Date(getStatusLastChangedTime())
              + ", valid to: " + new Date(statusValidUntilMillis)
              + ". Resetting to OK.");
        }
        // Going from an error to OK counts as a status change, so this also stamps a new
        // last-changed time and clears the notification-sent flag. The -1 valid-until time has no
        // effect while the status is OK.
        setStatus(PrinterStatusEnum.OK, -1);   
      }
    }
  }
  
  /**
   * Sets the status represented by the code as valid for the time passed in,
   * which must be in System.currentTimeMillis().
   * @param status The status to set
   * @param errorValidUntilTime The time (in current millis) to set the status as valid until.
   */
  public void setStatus(PrinterStatusEnum status, long errorValidUntilTime) {
    PrinterStatusEnum oldStatus = getStatusWithoutUpdate();
    
    if (logger.isDebugEnabled()) {
      logger.debug("Setting status of printer " + getDisplayName() + " to: " 
          + status + ", was: " + oldStatus + ".");
    }
    
    // The last-changed time and the notification flag only reset on a real change. Setting the
    // same error again only moves the valid-until time forward, so no second notification is
    // triggered.
    if (status != oldStatus) {
      setStatusLastChangedTime(System.currentTimeMillis());
      setNotificationSentForCurrentStatus(false);
    }
    
    getAttributes().setString(ATTRIB_STATUS, status.getName());
    // Always overwritten, even when the status is unchanged.
    setStatusValidUntilTime(errorValidUntilTime);
  }

  /**
   * Gets the time until which this printer status is valid (or some time afterwards
   * upon to when it will be updated).
   * @return The time in current millis.
   */
  public long getStatusValidUntilTime() {
    return getAttributes().getLong(ATTRIB_ERROR_STATUS_VALID_UNTIL, 0);
  }

  public void setStatusValidUntilTime(long statusValidUntilTime) {
    getAttributes().setLong(ATTRIB_ERROR_STATUS_VALID_UNTIL, statusValidUntilTime);
  }
  
  public long getStatusLastChangedTime() {
    // With no stored value this returns the current time, so an unset change time always looks
    // like "just now".
    return getAttributes().getLong(ATTRIB_STATUS_LAST_CHANGED, System.currentTimeMillis());
  }

  private void setStatusLastChangedTime(long statusLastChangedTime) {
    getAttributes().setLong(ATTRIB_STATUS_LAST_CHANGED, statusLastChangedTime);
  }
  
  public boolean isNotificationSentForCurrentStatus() {
    return getAttributes().getBoolean(ATTRIB_NOTIFICATION_SENT_FOR_CURRENT_STATUS, false);
  }

  public void setNotificationSentForCurrentStatus(boolean notificationSent) {
    getAttributes().setBoolean(ATTRIB_NOTIFICATION_SENT_FOR_CURRENT_STATUS, notificationSent);
  }
  
  /**
   * If this printer is a redirect source, a list of compatible
   * queue IDs is returned. If the queue is not a redirect source 
   * (i.e. the user hasn't configured it)
   * @return A list od Long IDs of queues, or an empty list if not configured. 
   */
  public List<Long> getCompatibleRedirectQueueIds() {
    // Stored as a long string capped at ATTRIB_MAX_LENGTH, so only as many ids as fit in 1000
    // characters can be kept. An unset attribute gives an empty list.
    String s = getAttributes().getLongString(ATTRIB_REDIRECT_COMPATIBLE_QUEUES, "");
    return StringDataUtils.stringToListOfLongs(s);
  }

  /**
   * Sets the destination (i.e. target) redirect queues.
   * @param printerIds A List of Long printerIds of target queues. 
   */
  public void setCompatibleRedirectQueueIds(List<Long> printerIds) {
    String value = StringDataUtils.listOfLongsToString(printerIds);
    getAttributes().setLongString(ATTRIB_REDIRECT_COMPATIBLE_QUEUES, value, ATTRIB_MAX_LENGTH);
  }
  
  /**
   * Returns the set of printers associated with this ext-device. The return
   * value is the set of printer IDs.
   * @return A list od Long IDs of printers, or an empty list if not configured. 
   */
  public List<Long> getExtDeviceAssociatedPrinterIds() {
    String s = getAttributes().getLongString(ATTRIB_DEVICE_ASSOC_PRINTERS, "");
    return StringDataUtils.stringToListOfLongs(s);
  }
  
  /**
   * Sets the list of associated printers.
   * @param printerIds A List of Long printerIds of target queues. 
   */
  public void setExtDeviceAssociatedPrinterIds(List<Long> printerIds) {
    String value = StringDataUtils.listOfLongsToString(printerIds);
    getAttributes().setLongString(ATTRIB_DEVICE_ASSOC_PRINTERS, value, ATTRIB_MAX_LENGTH);
  }
  
  /**
   * Returns the printer or device IDs which this device will release jobs for.
   * If set, this list serves as a whitelist/filter - otherwise, all of the queues
   * will be available to users to release.
   */
  public List<Long> getExtDeviceReleasesOnIds() {
    // An empty list means no restriction, not "releases on nothing".
    String s = getAttributes().getLongString(ATTRIB_DEVICE_RELEASES_ON, "");
    return StringDataUtils.stringToListOfLongs(s);
  }

  public void setExtDeviceReleasesOnIds(List<Long> printerIds) {
    String value = StringDataUtils.listOfLongsToString(printerIds);
    getAttributes().setLongString(ATTRIB_DEVICE_RELEASES_ON, value, ATTRIB_MAX_LENGTH);    
  }
  
  /**
   * Returns if the printer is available to the user - i.e. if their
   * groups have access to the printer and it's not disabled
   * TODO: Needs a test
   */
  public boolean isAvailableToGroups(Collection<Group> groups) {
    // isCurrentlyDisabled is called first and may re-enable an expired printer as a side effect
    // before the deleted check.
    if (isCurrentlyDisabled()) {
      return false;
    }
    if (isDeleted()) {
      return false;
    }
    
    // Delegate to the group filter for our results
    GroupACLPrintFilter groupFilter = new GroupACLPrintFilter();
    // Group access comes only from the group ACL filter's stored settings on this printer.
    groupFilter.load(this);
    return groupFilter.isUserBelongingToGroupsAllowedToPrint(groups);
  }

  public static List<String> getDisplayNames(List<Printer> printers) {
    // Keeps the input order, one name per printer.
    List<String> printerDisplayNames = new ArrayList<String>(printers.size());
    for (Printer p : printers) {
      printerDisplayNames.add(p.getDisplayName());
    }
    return printerDisplayNames;
  }
  
  @Override
  public String toString() {
    return createToStringBuilder().append("id", getId()).append("name", getDisplayName())
        .append("disabled", isDisabled()).append("created", getCreatedDate())
        .toString();
  }

  /**
   * Updates the daily pages printed value for the rolling statistics for the 
   * printer. 
   */
  public void recordRollingJobStatistics (int totalPages) {
    // The rolling history keeps 40 daily buckets. An empty stored string means no history yet.
    final int DAYS_TO_KEEP_DAILY_PAGES_STATS = 40;
    
    Attributes attributes = getAttributes();
    RollingStatsUtils.RollingIntStats dailyPages = 
        RollingStatsUtils.parseIntStats(
            attributes.getString(ATTRIB_STAT_ROLLING_DAY_PAGES, ""), 
            RollingStatsUtils.Period.Daily, 
            DAYS_TO_KEEP_DAILY_PAGES_STATS);
    dailyPages.add(totalPages);
    // The whole serialised history is written back on every call.
    attributes.setString(ATTRIB_STAT_ROLLING_DAY_PAGES, dailyPages.serialiseToString());
  }
}

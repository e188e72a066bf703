/*
 * Models one printer, print queue or external device as a JPA entity mapped to tbl_printer. Core
 * columns sit in fields, while most settings live in a string-keyed attribute map that typed
 * getters and setters read and write with defaults. Server and printer names are stored
 * lowercased, and the display name keeps the original casing. Cost models, print filters and SNMP
 * settings are built fresh on each call from the columns and attributes. Direct-printing mode
 * comes from the device type or the direct-print-queue attribute; changing either re-runs a check
 * that turns off web print, archiving and both email addresses. A few getters, such as getStatus
 * and isCurrentlyDisabled, also write back when a stored state has expired.
 */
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
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.util.PrinterAttributeHelper;
import biz.brarorex.pcng.domain.util.PrinterCopyHelper;
import biz.brarorex.pcng.domain.util.PrinterDisplayNames;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.persistence.hibernate.types.PrinterChargeTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrinterColorDetectionModeUserType;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.attributes.NonModificationAuditable;
import biz.brarorex.pcng.service.attributes.NonPropagateHelper;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.web.pages.PrinterCopySettings;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.NonPropagate;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;
import com.papercut.server.snmp.PrinterSNMPStatusUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table indexes support lookups by server and printer name, by physical id and by modified
 * ticks, the last both alone and paired with the propagate column.
 */
@NonModificationAuditable(fields = { "printStatistics", "lastUsageDate" })
@Entity
@Table(name = "tbl_printer", indexes = {
        @Index(name = "ix_printer_server_printer", columnList = "server_name,printer_name"),
        @Index(name = "ix_printer_attribute_modified", columnList = "modified_ticks,propagate"),
        @Index(name = "ix_printer_physical_id", columnList = "physical_printer_id"),
        @Index(name = "ix_printer_modified", columnList = "modified_ticks") })
public class Printer extends AuditableBase implements PrinterInterface,
AttributeBase.AttributeFactory<PrinterAttribute>
{
    private static final Logger logger = LoggerFactory.getLogger(Printer.class);

    // Joins server and printer names in display names, e.g. server "ps1" and printer "hp4" give
    // "ps1\hp4". getServerAndPrinterNameFromDisplayName splits on it again.
    public static final char SERVER_PRINTER_SEPARATOR = '\\';
    // Server and printer names are each capped at 250, and the display-name column is sized to
    // both plus 10, i.e. 510 characters.
    public static final int MAX_SERVER_NAME_LENGTH = 250;
    public static final int MAX_PRINTER_NAME_LENGTH = 250;
    public static final int MAX_PRINTER_LOCATION_NAME_LENGTH = 255;
    public static final int MAX_NOTE_LENGTH = 2000;

    private static final int MAX_PRINTER_TYPE_LENGTH = 200;
    private static final int MAX_CUSTOM_FIELD_LENGTH = 50;
    // Also sizes the physical printer id column at five times this value, i.e. 100 characters,
    // which matches the truncation in setPhysicalPrinterId.
    public static final int MAX_DEVICE_TYPE_FIELD_LENGTH = 20;

    // Extensions of the per-printer files written under the printers base path and named by id,
    // e.g. 1005.capabilities and 1005.defaults.
    private static final String CAPABILITIES_FILE_EXTENSION = "capabilities";
    private static final String DEFAULTS_FILE_EXTENSION = "defaults";

    // Physical ids starting with this prefix count as network port addresses in
    // isNetworkPortAddress.
    public static final String PHYSICAL_ID_NET_PREFIX = "net://";

    // Attribute keys that NonPropagateHelper derives for this class, computed once when the class
    // loads; create() marks attributes with these keys as not propagating.
    private static final Set<String> NONPROPAGATE_KEYS = NonPropagateHelper.getNonPropagateKeys(Printer.class);

    private static final long serialVersionUID = 8101263131387205586L;

    // Stored lowercased by its setter; the original casing survives only inside _displayName.
    private String _printerName;
    private String _serverName;
    private String _displayName;
    // Location and notes default to empty text rather than null, and their setters truncate to the
    // column limits.
    private String _location = "";
    private String _notes = "";
    // Selects which PrintCostModel getCostModel builds; the three-argument constructor sets
    // SIZE_TABLE.
    private PrinterChargeTypeEnum _chargeType;
    private double _defaultCost;

    // Passing this makes the printer the factory for new attributes, so every attribute created
    // through the wrapper gets its propagate flag from create().
    private Attributes<PrinterAttribute> _attributes = new Attributes<>(this);

    private PrintStatistics _printStatistics = new PrintStatistics();
    private boolean _deleted;
    private Date _deletedDate;
    private boolean _disabled;
    private Date _disabledUntil;

    // Starts as standard color detection; setColorDetectionModeFromCapabilities can only lower it
    // to GRAYSCALE.
    private PrinterColorDetectionMode _colorDetectionMode = PrinterColorDetectionMode.COLOR_STANDARD;
    // Raw device type name. getDeviceType parses it on every call, and its setter re-checks the
    // direct-printing rules.
    private String deviceType;

    // Comma-separated ExtDeviceFunction names, or null when no functions were ever set; an empty
    // string stands for an empty set.
    private String _extDeviceFunction;
    // Mapped by field access, unlike the getter-mapped columns, so loading from the database fills
    // it without going through setWebPrintEnabled and its precondition.
    @Access(AccessType.FIELD)
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    private boolean webPrintEnabled;

    private String _physicalPrinterId = "";
    private String _printerType = "";
    private String _serialNumber = "";

    private String _customField1 = "";
    private String _customField2 = "";
    private String _customField3 = "";
    private String _customField4 = "";
    private String _customField5 = "";
    private String _customField6 = "";

    // Starts at the construction time rather than null.
    private Date _lastUsageDate = new Date();

    private Set<PrinterGroup> printerGroups = new HashSet<>();

    private Printer parentPrinter;

    // Identifier of the hosting site server; on the primary server a blank value counts as local,
    // see isDeviceServerUuidThisServer.
    @Nullable
    private String _siteServerUuid;

    public static final String ATTRIB_RELEASE_STATION_MODE = "release-station.mode";

    public static final String ATTRIB_DEFAULT_GRAYSCALE_COST = "default-grayscale-cost";

    public static final String ATTRIB_OVERRIDE_USER_LEVEL_SETTINGS = "override-user-level-settings";
    public static final String ATTRIB_OVERRIDE_NO_POPUP_CHARGE_PERSONAL = "override-no-popup-charge-personal";
    public static final String ATTRIB_OVERRIDE_NO_POPUP_CHARGE_SHARED = "override-no-popup-charge-shared";
    public static final String ATTRIB_OVERRIDE_NO_POPUP_USE_SHARED_ID = "override-no-popup-charge-shared-id";
    public static final String ATTRIB_OVERRIDE_NO_POPUP_SHARED_ACCOUNT_ACTION =
            "override-no-popup-shared-account-action";

    public static final String ATTRIB_STAGED = "ext-device.staged-device.staged";

    /** Used to indicate that the device has been used without a user having logged in */
    public static final String ATTRIB_UNAUTHENTICATED = "unauthenticated";

    public static final String ATTRIB_CHARGE_RATES = "charge-rates";
    public static final String ATTRIB_CHARGE_RATES_USER_MUST_SELECT = "charge-rates.user-must-select";

    public static final String ATTRIB_DEVICE_HOSTNAME = "ext-device.hostname";
    public static final String ATTRIB_DEVICE_PORT = "ext-device.port";
    public static final String ATTRIB_DEVICE_LICENSED = "site-offline-start-allowed";
    public static final String ATTRIB_DEVICE_PRICE_LINE_DEBUG = "ext-device.price-line-debug";
    public static final String ATTRIB_DEVICE_INACTIVITY_TIMEOUT_SECS = "ext-device.inactivity-timeout-secs";

    public static final String ATTRIB_DEVICE_AUTH_MODE_USERNAME_PASSWORD = "ext-device.auth-mode.username-password";
    public static final String ATTRIB_DEVICE_AUTH_MODE_CARD = "ext-device.auth-mode.card";
    public static final String ATTRIB_DEVICE_AUTH_MODE_ID = "ext-device.auth-mode.identity-no";
    public static final String ATTRIB_DEVICE_MASK_ID_NUMBER = "ext-device.auth.mask-id-number";
    public static final String ATTRIB_DEVICE_AUTH_AUTO_LOGIN_USERNAME =
            "ext-device.auth.auto-login-username";
    public static final String ATTRIB_DEVICE_AUTH_PIN_REQUIRED_FOR_CARD =
            "ext-device.auth.pin-required-for-card";
    public static final String ATTRIB_DEVICE_AUTH_PIN_REQUIRED_FOR_ID =
            "ext-device.auth.pin-required-for-id";
    public static final String ATTRIB_DEVICE_SELF_REGISTRATION_ENABLED = "ext-device.self-registration-enabled";
    public static final String ATTRIB_DEVICE_SELF_ASSOCIATION_ENABLED =
            "ext-device.self-association-with-card-enabled";
    public static final String ATTRIB_DEVICE_SELF_REGISTRATION_USE_CARD_AS_USERNAME =
            "ext-device.self-registration-use-card-as-username";
    public static final String ATTRIB_DEVICE_SELF_REGISTRATION_REQUEST_PIN =
            "ext-device.self-registration-request-pin";
    public static final String ATTRIB_DEVICE_SELF_REGISTRATION_ALLOWED_CARD_REGEX =
            "ext-device.self-registration-allowed-card-regex";
    public static final String ATTRIB_DEVICE_SELF_ASSOCIATION_ALLOWED_CARD_REGEX =
            "ext-device.self-association-allowed-card-regex";
    public static final String ATTRIB_DEVICE_SWIPE_LOGOUT_ALLOWED = "ext-device.swipe-logout-allowed";
    public static final String ATTRIB_DEVICE_OFFLINE_MODE_ALLOWED = "ext-device.offline-allowed";
    public static final String ATTRIB_DEVICE_OFFLINE_DELAY = "ext-device.offline-delay-seconds";
    public static final String ATTRIB_DEVICE_OFFLINE_UNLOCK_REQUIRED = "ext-device.offline-unlock-required";
    public static final String ATTRIB_DEVICE_OFFLINE_UNLOCK_CODE = "ext-device.offline-unlock-code";

    // LONG_STRING
    public static final String ATTRIB_DEVICE_ASSOC_PRINTERS = "ext-device.assoc-printers";
    public static final String ATTRIB_DEVICE_RELEASE_MODE = "ext-device.release-mode";
    public static final String ATTRIB_DEVICE_FIND_ME_RELEASE_MODE = "ext-device.find-me-release-mode";
    public static final String ATTRIB_DEVICE_RELEASE_ALL_ON_LOGIN = "ext-device.release-all-on-login";

    public static final String ATTRIB_DEVICE_RELEASES_ON = "ext-device.releases-on";
    public static final String ATTRIB_DEVICE_PRICE_LINE_PREFIX = "ext-device.price-line.";

    // Resolves to ext-device.price-line.count, so it shares the key space of the numbered price
    // lines.
    public static final String ATTRIB_DEVICE_PRICE_LINE_COUNT = ATTRIB_DEVICE_PRICE_LINE_PREFIX + "count";

    public static final String ATTRIB_DEVICE_USER_ACCOUNT_CHARGE_PRIORITY =
            "ext-device.personal-account-charge-priority";

    public static final String ATTRIB_DEVICE_NET_CARD_READER_ENABLED = "ext-device.net-card-reader.enabled";
    public static final String ATTRIB_DEVICE_NET_CARD_READER_HOST = "ext-device.net-card-reader.host";
    public static final String ATTRIB_DEVICE_NET_CARD_READER_PORT = "ext-device.net-card-reader.port";
    public static final String ATTRIB_DEVICE_NET_CARD_READER_CONNECTION_MODE =
            "ext-device.net-card-reader.connection-mode";

    public static final String ATTRIB_DEVICE_HP_X3D03A_CONFIG_ENABLED = "ext-device.hp-x3d03a-config-enabled";
    public static final String ATTRIB_DEVICE_HP_X3D03A_CONFIG_CARD_1 = "ext-device.hp-x3d03a-config-card-1";
    public static final String ATTRIB_DEVICE_HP_X3D03A_CONFIG_CARD_2 = "ext-device.hp-x3d03a-config-card-2";
    public static final String ATTRIB_DEVICE_HP_X3D03A_CONFIG_CARD_3 = "ext-device.hp-x3d03a-config-card-3";
    public static final String ATTRIB_DEVICE_HP_X3D03A_CONFIG_CARD_4 = "ext-device.hp-x3d03a-config-card-4";

    public static final String ATTRIB_DEVICE_INTEGRATED_SCANNING_ENABLED =
            "ext-device.integrated-scanning.enabled";

    public static final String ATTRIB_DEVICE_DOC_PROC_ENABLED = "ext-device.doc-proc.enabled";
    public static final String ATTRIB_DEVICE_SCAN_TO_FAX_BASIC_DISABLED =
            "ext-device.scan-to-fax.basic.disabled";

    public static final String ATTRIB_DEVICE_SCAN_TO_FAX_ADVANCED_ENABLED =
            "ext-device.scan-to-fax.advanced.enabled";

    public static final String ATTRIB_DEVICE_LANGUAGE_SELECTION_OPTION =
            "ext-device.language-selection.option";
    public static final String ATTRIB_DEVICE_LANGUAGE_SELECTION_LOCALES =
            "ext-device.language-selection.locales";
    public static final String ATTRIB_DEVICE_REMOTE_LOGGING_ENABLED = "ext-device.remote-logging.enabled";
    public static final String ATTRIB_DEVICE_DONT_ARCHIVE_SCAN = "ext-device.dont-archive-scan.enabled";

    // Marked @NonPropagate, so this key is in NONPROPAGATE_KEYS. It holds the serialised rolling
    // daily page counts.
    @NonPropagate
    public static final String ATTRIB_STAT_ROLLING_DAY_PAGES = "stats.rolling-day.pages";

    public static final String ATTRIB_WATERMARK_ENABLED = "watermark.enabled";
    public static final String ATTRIB_WATERMARK_TEXT = "watermark.text";
    public static final String ATTRIB_WATERMARK_FONT_SIZE = "watermark.font-size";
    public static final String ATTRIB_WATERMARK_GRAY_LEVEL = "watermark.gray-level";
    public static final String ATTRIB_WATERMARK_POSITION = "watermark.position";
    public static final String ATTRIB_WATERMARK_POSITION_OVERRIDE_X = "watermark.position-overrride-x";
    public static final String ATTRIB_WATERMARK_POSITION_OVERRIDE_Y = "watermark.position-overrride-y";
    public static final String ATTRIB_WATERMARK_DIRECTION_OVERRIDE_X =
            "watermark.position-direction-x";
    public static final String ATTRIB_WATERMARK_DIRECTION_OVERRIDE_Y =
            "watermark.position-direction-y";

    public static final String ATTRIB_QUEUE_CONFIDENTIALITY_MODE = "queue-confidentiality-mode";

    @NonPropagate
    public static final String ATTRIB_LANG_LAST_SEEN = "lang.last-seen";

    /** Whether print job archiving is enabled */
    public static final String ATTRIB_ARCHIVING_ENABLED = "archiving.enabled";

    @NonPropagate
    public static final String ATTRIB_SERVER_REMOTE_ADDRESS = "server.remote-address";

    @NonPropagate
    public static final String ATTRIB_SERVER_SPOOLER_TYPE = "server.spooler-type";

    @NonPropagate
    public static final String ATTRIB_SERVER_ENV_VERSION = "server.env-version";

    // The status keys stay private and are reached only through getStatus, setStatus and the
    // status time accessors below.
    private static final String ATTRIB_STATUS = "status";
    private static final String ATTRIB_STATUS_LAST_CHANGED = "status.last-changed";
    private static final String ATTRIB_ERROR_STATUS_VALID_UNTIL = "status.error-valid-until";
    // Added to any non-negative error expiry in setStatus: 5 minutes, i.e. 300,000 milliseconds.
    public static final int STATUS_UPDATE_TIME_THRESHOLD_MINS = 5;

    private static final String ATTRIB_NOTIFICATION_SENT_FOR_CURRENT_STATUS =
            "status.notif-sent";

    public static final String ATTRIB_REDIRECT_COMPATIBLE_QUEUES = "redirect.compatible-queues";

    /**
     * Holds boolean value of whether a redirect target printers settings override user's preferences.
     */
    public static final String ATTRIB_REDIRECT_TARGET_OVERRIDES_SETTINGS =
            "redirect.target-overrides-settings";

    public static final String ATTRIB_SCRIPT_ENABLED = "script.enabled";
    public static final String ATTRIB_SCRIPT_DISABLED_REASON = "script.disabled-reason";
    public static final String ATTRIB_SCRIPT_ERROR_COUNT = "script.error-count";
    public static final String ATTRIB_SCRIPT_ERROR_DESC = "script.error-desc";
    public static final String ATTRIB_SCRIPT_ERROR_TIME = "script.error-time";
    public static final String ATTRIB_SCRIPT_BODY = "script.body";
    public static final String ATTRIB_SCRIPT_DATA = "script.data";

    public static final String ATTRIB_SCRIPT_COMPAT_VERSION = "script.compat-version";

    public static final String ATTRIB_FAIL_ACTION = "fail.action";
    public static final String ATTRIB_FAIL_RECONNECT_CHARGE_TO = "fail.reconnect.charge-to";
    public static final String ATTRIB_FAIL_RECONNECT_SHARED_ACCT_ID =
            "fail.reconnect.shared-acct-id";
    public static final String ATTRIB_FAIL_RECONNECT_LOG_USER_MODE = "fail.reconnect.log-user-mode";
    public static final String ATTRIB_FAIL_RECONNECT_LOG_USER_NAME = "fail.reconnect.log-user-name";

    /**
     * Use {@linkplain #ATTRIB_FAIL_ACTION} to determine the action on failure for this printer instead
     * of defaulting to {@link PrintActionOnFailureEnum#HOLD} if it is a virtual queue
     */
    public static final String ATTRIB_FAIL_VIRTUAL_QUEUE_OVERRIDE =
            "fail.virtual-queue.override";

    public static final String ATTRIB_HARDWARE_CHECK_ENABLED = "hw-check.enabled";
    public static final String ATTRIB_HARDWARE_CHECK_ADJUST_MODE = "hw-check.adjust-mode";
    public static final String ATTRIB_HARDWARE_CHECK_AUTO_ADJUST_ONLY_IF_LESS =
            "hw-check.auto-adjust.only-if-less";
    public static final String ATTRIB_HARDWARE_CHECK_RECEIVED = "hw-check.received";

    public static final String ATTRIB_EMAIL = "email-printing.email";

    public static final String ATTRIB_GUEST_EMAIL = "email-printing.guest-email";

    public static final String ATTRIB_ALTERNATE_ID = "alternate-id";

    public static final String ATTRIB_CONFIG_HASH_VERSION = "system.protocol-version";

    public static final String ATTRIB_DIRECT_PRINT_QUEUE = "direct-print-queue";

    private static final String ATTRIB_PRINT_URL = "print-url";

    /**
     * Which mode for allowing printing when there is an error. See
     * {@link PrinterInterface.ReleaseOnErrorMode} for the allowed values
     */
    public static final String ATTRIB_DEVICE_RELEASE_ON_ERROR_MODE =
            "ext-device.allow-release-on-error";

    /** Which SNMP status errors prevent release. */
    public static final String ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_LIST =
            "ext-device.block-release-on-error.snmp-error-list";
    /** Set this for printers which report using the Paper Present status on trays */
    public static final String ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_PAPER_OUT_USING_TRAYS =
            "ext-device.block-release-on-error.paper-out-using-trays";
    /** Set this for printers which report with a weird byte order with status check */
    public static final String ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_SNMP_BYTE_ORDER_MODE =
            "ext-device.block-release-on-error.snmp-byte-order-mode";
    /**
     * Whether release is blocked when the printer reports an error (defaults to false).
     */
    public static final String ATTRIB_DEVICE_BLOCK_RELEASE_ON_PRINTER_ERROR =
            "ext-device.block-release-on-printer-error";

    /**
     * Indicates whether the printer will print, by default, as grayscale.
     */
    public static final String ATTRIB_DEVICE_PRINT_AS_GRAYSCALE_BY_DEFAULT =
            "ext-device.print-as-grayscale-by-default";

    /**
     * Indicates whether the printer will print, by default, as duplex.
     */
    public static final String ATTRIB_DEVICE_PRINT_AS_DUPLEX_BY_DEFAULT =
            "ext-device.print-as-duplex-by-default";

    public static final int CURRENT_SCRIPT_COMPAT_VERSION = 1;

    // Reserved printer name. Together with a blank server name it marks the template printer,
    // whose display name is the bare printer name.
    public static final String TEMPLATE_PRINTER_NAME = "!!template printer!!";

    // Compared with the server.spooler-type attribute; only WIN makes a non-external queue
    // confidentiality capable.
    public static final String SPOOLER_WIN = "WIN";
    public static final String SPOOLER_CUPS = "CUPS";
    public static final String SPOOLER_UNKNOWN = "";

    // Number of daily buckets the rolling page statistics keep when they are parsed.
    private static final int DAYS_TO_KEEP_DAILY_PAGES_STATS = 40;

    // Builds a new printer with the given names and this printer's device type, then copies
    // settings and per-printer details across. The id is not copied, so the result is a separate
    // entity.
    public Printer clone(final String serverName, final String printerName)
    {
        final Printer printer = new Printer(serverName, printerName, getDeviceType());

        printer.copySettingsAndMoreFrom(this);

        return printer;
    }

    // Copies the COMMON and PRINTER setting groups first, then the custom fields, disabled state
    // and end time, location, notes, serial number and site server. Any copy warnings are
    // discarded here.
    public void copySettingsAndMoreFrom(Printer other)
    {
        copySettingsFrom(other);

        setCustomField1(other.getCustomField1());
        setCustomField2(other.getCustomField2());
        setCustomField3(other.getCustomField3());
        setCustomField4(other.getCustomField4());
        setCustomField5(other.getCustomField5());
        setCustomField6(other.getCustomField6());
        setDisabled(other.isDisabled());
        setDisabledUntil(other.getDisabledUntil());
        setLocation(other.getLocation());
        setNotes(other.getNotes());
        setSerialNumber(other.getSerialNumber());
        setSiteServerUuid(other.getSiteServerUuid());

    }

    // No-argument constructor for JPA; names and device type stay unset.
    public Printer()
    {
    }

    public Printer(final String serverName, final String printerName)
    {
        this(serverName, printerName, DeviceType.PRINTER);
    }

    // Order matters: the names and display name are set before the device type, because
    // setDeviceTypeString runs ensureDirectPrintingInvariant, which logs the display name and may
    // switch settings off.
    public Printer(final String serverName, final String printerName, DeviceType deviceType)
    {
        super();
        setServerName(serverName);
        setPrinterName(printerName);
        // Built from the arguments before they are lowercased, so the display name keeps the
        // caller's casing. For example, "PS1" and "Hp4" give "PS1\Hp4", while the name columns
        // hold "ps1" and "hp4".
        setDisplayName(makeDisplayName(serverName,printerName));
        setDeviceTypeString(deviceType.getName());
        setChargeType(PrinterChargeTypeEnum.SIZE_TABLE);
        setDeleted(false);
    }

    /** Implement AttributeFactory interface. */
    @Override
    public PrinterAttribute create(String key, String value) {
        // default value of propagate
        boolean propagate = !NONPROPAGATE_KEYS.contains(key);

        // there are some printer attributes on external devices which do NOT propagate
        if (isExternalDevice() &&
                PrinterAttributeHelper.isNonPropagateDeviceAttribute(getDeviceTypeString(), key)) {
            // Device-type specific keys can only turn propagation off; they never turn on a key
            // that NONPROPAGATE_KEYS excludes.
            propagate = false;
        }

        return new PrinterAttribute(key, value, propagate);
    }

    // Ids come from the tbl_printer row of tbl_sequences, starting at 1000 and reserved in blocks
    // of 1000.
    @Override
    @Id
    @Column(name = "printer_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName = "sequence_name", pkColumnValue = "tbl_printer", valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    /**
     * @return the _serverName
     */
    public String getServerName()
    {
        return _serverName;
    }

    /**
     * @param _serverName
     *            the _serverName to set
     */
    public void setServerName(String _serverName)
    {
        // Lowercased so that lookups by server and printer name match regardless of case;
        // StringUtils.lowerCase keeps null as null.
        this._serverName = StringUtils.lowerCase(_serverName);
    }

    /**
     * @return the _printerName
     */
    @Column(nullable = false)
    public String getPrinterName()
    {
        return _printerName;
    }

    /**
     * @param _printerName
     *            the _printerName to set
     */
    public void setPrinterName(String _printerName)
    {
        this._printerName = StringUtils.lowerCase(_printerName);
    }

    @Transient
    public String getPrinterNameUnnormalised()
    {
        // Recovered from the display name, which keeps the original casing lost in _printerName.
        return getPrinterDisplayNames().getPrinterName();
    }

    @Transient
    private PrinterDisplayNames getPrinterDisplayNames()
    {
        // Built anew on each call from the current display name and device type.
        return new PrinterDisplayNames(getDisplayName(), getDeviceType());
    }

    @Transient
    public String getServerNameUnnormalised()
    {
        return getPrinterDisplayNames().getServerName();
    }

    // Sized for the server name, the separator and the printer name: 250 + 250 + 10 = 510
    // characters.
    @Column(nullable = false, length = MAX_PRINTER_NAME_LENGTH + MAX_SERVER_NAME_LENGTH + 10)
    public String getDisplayName()
    {
        return _displayName;
    }

    public void setDisplayName(String _displayName)
    {
        this._displayName = _displayName;
    }

    @Transient
    public String getShortenedDisplayName()
    {
        return getPrinterDisplayNames().getShortenedFullName();
    }

    public String getLocation()
    {
        return _location;
    }

    public void setLocation(String _location)
    {
        // Truncates to 255 characters; StringUtils.left keeps null as null.
        this._location = StringUtils.left(_location, MAX_PRINTER_LOCATION_NAME_LENGTH);
    }

    @Column(length = MAX_NOTE_LENGTH)
    public String getNotes()
    {
        return _notes;
    }

    public void setNotes(String _notes)
    {
        // Truncates to the 2000-character column; null stays null.
        this._notes = StringUtils.left(_notes, MAX_NOTE_LENGTH);
    }

    /**
     * @return the _chargeType
     */
    @Column(length = 20, nullable = false)
    @Type(PrinterChargeTypeUserType.class)
    public PrinterChargeTypeEnum getChargeType()
    {
        return _chargeType;
    }

    /**
     * @param _chargeType
     *            the _chargeType to set
     */
    public void setChargeType(PrinterChargeTypeEnum _chargeType)
    {
        this._chargeType = _chargeType;
    }

    /**
     * @return the _defaultCost.
     */
    @Column(nullable = false)
    public double getDefaultCost()
    {
        return _defaultCost;
    }

    /**
     * @param defaultCost
     *            the _defaultCost to set
     */
    public void setDefaultCost(double defaultCost)
    {
        this._defaultCost = defaultCost;
    }

    /**
     * @return the deleted
     */
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isDeleted()
    {
        return _deleted;
    }

    /**
     * @param deleted
     *            the deleted to set
     */
    public void setDeleted(boolean deleted)
    {
        this._deleted = deleted;
    }

    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDeletedDate()
    {
        return _deletedDate;
    }

    public void setDeletedDate(Date _deletedDate)
    {
        this._deletedDate = _deletedDate;
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isDisabled() {
        return _disabled;
    }

    public void setDisabled(boolean disabled) {
        this._disabled = disabled;
    }

    /**
     * @return the moment in time until which this printer is disabled; null if indefinite;
     *         <code>null</code> if not disabled at all
     */
    @Nullable
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDisabledUntil() {
        return _disabledUntil;
    }

    public void setDisabledUntil(@Nullable Date disabledUntil) {
        this._disabledUntil = disabledUntil;
    }

    /**
     * Enables the printer, clearing any time it was disabled until.
     */
    public void enablePrinter() {
        setDisabled(false);
        setDisabledUntil(null);
    }

    /**
     * Disables the printer for the given number of minutes; a negative value disables it until it
     * is enabled again, and 0 changes nothing.
     */
    public void disablePrinter(int disableMins) {
        // Zero returns before either field is touched, so an enabled printer stays enabled and a
        // disabled one keeps its end time.
        if (disableMins == 0) {
            return;
        }
        setDisabled(true);
        // Multiplies in long arithmetic, e.g. 30 minutes gives now + 1,800,000 ms. A negative
        // value leaves the end null, which means disabled until enabled again.
        setDisabledUntil(disableMins < 0 ? null : new Date(System.currentTimeMillis() + disableMins * 60_000L));
    }

    /**
     * Set the disabled settings, detecting changes requiring re-init.
     *
     * @param c
     *            config manager object
     * @param disabled
     *            whether the printer is disabled
     * @param disabledUntil
     *            If {@code disabled} is {@code true}, the date until when the printer will be disabled. May
     *            be {@code null} for indefinitely disabled printers.
     * @param reinitialiseDevices
     *            determines if re-init of devices is required after setting the settings
     */
    public void setDisabledSettings(final ConfigManager c, final boolean disabled,
            final @Nullable Date disabledUntil, @Nonnull final AtomicBoolean reinitialiseDevices) {
        // Re-initialisation is flagged only for external devices whose indefinitely-disabled state
        // flips. Going from enabled to disabled with a null end sets the flag; going from enabled
        // to disabled until a set time does not. The flag is only ever set, never cleared, so one
        // AtomicBoolean can collect results across many printers.
        if (isExternalDevice() && (isDisabled() && getDisabledUntil() == null) != (disabled && disabledUntil == null)) {
            reinitialiseDevices.set(true);
        }

        // The new values are stored after the comparison, because the check needs the old state.
        setDisabled(disabled);
        setDisabledUntil(disabledUntil);
    }

    @Column(nullable = false)
    @Embedded
    public PrintStatistics getPrintStatistics()
    {
        return _printStatistics;
    }

    public void setPrintStatistics(PrintStatistics printStatistics)
    {
        this._printStatistics = printStatistics;
    }

    // Eagerly joined element collection keyed by attrib_name. It returns the map held by
    // _attributes, so edits made through getAttributes() are what this mapping persists.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(
            name = "tbl_printer_attribute", joinColumns = @JoinColumn(name = "printer_id",
                    foreignKey = @ForeignKey(name = "fk_printer_attribute")), indexes = @Index(
                            columnList = "attrib_name"))
    @MapKeyColumn(name = "attrib_name")
    @Column(name = "attrib_value")
    @Fetch(value = FetchMode.JOIN)
    @Deprecated
    public Map<String, PrinterAttribute> getPrinterAttributeMap()
    {
        return _attributes.getMap();
    }

    // Private setter for JPA property access. It hands the loaded map to the existing Attributes
    // wrapper instead of replacing the wrapper.
    @SuppressWarnings("unused")
    private void setPrinterAttributeMap(Map<String, PrinterAttribute> printerAttributeMap)
    {
        _attributes.setMap(printerAttributeMap);
    }

    @Override
    @Transient
    public Attributes<PrinterAttribute> getAttributes()
    {
        return _attributes;
    }

    public void setAttributes(Attributes<PrinterAttribute> printerAttributes)
    {
        this._attributes = printerAttributes;
    }

    // Many-to-many with PrinterGroup through tbl_printer_printer_group, loaded lazily; persist and
    // merge cascade to the groups, but removal does not.
    @ManyToMany(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinTable(
            name = "tbl_printer_printer_group",
            joinColumns = @JoinColumn(
                    name = "printer_id",
                    foreignKey = @ForeignKey(
                            name = "fk_printer_printer_group_prnt")),
            inverseJoinColumns = @JoinColumn(
                    name = "printer_group_id",
                    foreignKey = @ForeignKey(
                            name = "fk_printer_printer_group_grp")))
    public Set<PrinterGroup> getPrinterGroups()
    {
        return printerGroups;
    }

    public void setPrinterGroups(Set<PrinterGroup> printerGroups)
    {
        this.printerGroups = printerGroups;
    }

    @Override
    @Column(nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    @Override
    @Column(nullable = false)
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    @Override
    @Column(nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    @Override
    @Column(nullable = false)
    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    @Column(length = 20, nullable = false)
    @Type(PrinterColorDetectionModeUserType.class)
    public PrinterColorDetectionMode getColorDetectionMode() {
        return _colorDetectionMode;
    }

    public void setColorDetectionMode(final PrinterColorDetectionMode colorDetectionMode) {
        this._colorDetectionMode = colorDetectionMode;
    }

    /** External devices always count as color capable; otherwise based on the color detection mode */
    @Transient
    public boolean isSupportsColor() {
        return isExternalDevice() || getColorDetectionMode() != PrinterColorDetectionMode.GRAYSCALE;
    }

    @Column(name = "device_type", length = MAX_DEVICE_TYPE_FIELD_LENGTH, nullable = false)
    private String getDeviceTypeString() {
        return deviceType;
    }

    private void setDeviceTypeString(String deviceType) {
        // Re-checked after every device type change, since switching to a type with queues turns
        // on direct-printing mode.
        this.deviceType = deviceType;
        ensureDirectPrintingInvariant();
    }

    /**
     * Enforces the following rules for direct print queues and printers with queues:
     *
     * <ol>
     * <li>Web print is not enabled
     * <li>Archiving is not enabled
     * <li>The printer has neither an email address, nor a guest email address
     * </ol>
     */
    private void ensureDirectPrintingInvariant()
    {
        // Each setting is switched off only if it is currently on, and each change is logged.
        // isArchivingEnabled defaults to true, so a printer that enters this mode without the
        // attribute gets archiving.enabled stored as false.
        if (isInDirectPrintingMode())
        {
            if (isWebPrintEnabled())
            {
                webPrintEnabled = false;
                logger.info("Disabled web print for direct print queue or printer with queues: {}",
                        getDisplayName());
            }

            if (isArchivingEnabled())
            {
                setArchivingEnabled(false);
                logger.info("Disabled archiving for direct print queue or printer with queues: {}",
                        getDisplayName());
            }

            if (getEmail().isPresent())
            {
                // An empty Optional passes setEmail's precondition even in direct-printing mode;
                // the same holds for the guest email below.
                setEmail(Optional.empty());
                logger.info("Disabled email for direct print queue or printer with queues: {}",
                        getDisplayName());
            }

            if (getGuestEmail().isPresent())
            {
                setGuestEmail(Optional.empty());
                logger.info("Disabled guest email for direct print queue or printer with queues: {}",
                        getDisplayName());
            }
        }
    }

    public void saveCapabilitiesAndDefaults(
            @Nullable final String printerCapabilities,
            @Nullable final String printerDefaults, final ConfigManager cm)
    {
        // File names use getId(), so the files follow the printer's persisted id.
        final File printersBase = getPrintersBasePath(cm);
        File capabilitiesFile = getCapabilitiesFile(cm);
        File defaultsFile = getDefaultsFile(cm);

        // Blank capabilities text deletes the existing file. A failed delete, for instance of a
        // file that was never written, is only logged at debug level.
        if (StringUtils.isBlank(printerCapabilities))
        {
            if (!capabilitiesFile.delete())
            {
                logger.debug("Failed to delete file: {}", capabilitiesFile);
            }
        }
        else
        {
            // The base directory is created only on this branch. A failure to create it is logged,
            // the write is still attempted, and its IOException is caught and logged.
            if (!printersBase.exists() && !printersBase.mkdirs())
            {
                logger.error("Failed to create printer data base path: {}", printersBase);
            }

            try
            {
                logger.debug("Writing printer capabilities file to {}",
                        capabilitiesFile.getAbsolutePath());
                Files.asCharSink(capabilitiesFile, Charsets.UTF_8).write(printerCapabilities);
            }
            catch (final IOException ioe)
            {
                logger.error("Error writing printer capabilities file for printer: {}", this, ioe);
            }
        }

        // Defaults follow the same pattern: non-blank text overwrites the file in UTF-8, and blank
        // text deletes it.
        if (StringUtils.isNotBlank(printerDefaults))
        {
            try
            {
                logger.debug("Writing printer defaults file to {}",
                        defaultsFile.getAbsolutePath());
                Files.asCharSink(defaultsFile, Charsets.UTF_8).write(printerDefaults);
            }
            catch (final IOException ioe)
            {
                logger.error("Error writing printer defaults file for printer: {}", this, ioe);
            }
        }
        else
        {
            if (!defaultsFile.delete())
            {
                logger.debug("Failed to delete file: {}", defaultsFile);
            }
        }
    }

    // Decides from driver data whether the printer is grayscale only. When defaults are present,
    // the capabilities are read as Windows XPS print capabilities; otherwise they are read as a
    // CUPS PPD. Every missing or unclear marker yields false, so the printer stays treated as
    // color.
    private boolean isGrayscalePrinter(@Nullable final String printerCapabilities,
            @Nullable final String printerDefaults)
    {
        final boolean hasCapabilities = StringUtils.isNotBlank(printerCapabilities);
        final boolean hasDefaults = StringUtils.isNotBlank(printerDefaults);
        logger.debug("isGrayscalePrinter: hasCapabilities={},hasDefaults={}", hasCapabilities,
                hasDefaults);

        // With no capabilities there is no evidence of grayscale.
        if (!hasCapabilities)
        {
            logger.debug("No printerCapabilities");
            return false;
        }

        if (hasDefaults)
        {
            // Windows branch: text without the psf:PrintCapabilities tag is not treated as XPS
            // data.
            if (!printerCapabilities.contains("psf:PrintCapabilities"))
            {
                logger.debug("No psf:PrintCapabilities tag in XPS capabilities");
                return false;
            }

            // Explicit monochrome and color output options mean the device supports color
            if (printerCapabilities.contains("psk:PageOutputColor")
                    && printerCapabilities.contains("psk:Monochrome")
                    && printerCapabilities.contains("psk:Color"))
            {
                return false;
            }

            // Only treated as grayscale when is_color_confident=1
            final Pattern colorConfidentPattern = Pattern.compile("is_color_confident\\s*=\\s*(\\d+)");
            // Only the first is_color_confident match counts. For example, is_color_confident = 1
            // gives grayscale, while 0 or a missing entry gives false.
            final Matcher matchColorConfident = colorConfidentPattern.matcher(printerCapabilities);
            if (matchColorConfident.find())
            {
                final String colorConfidence = matchColorConfident.group(1);
                if (!"1".equals(colorConfidence))
                {
                    logger.debug("Not confident in color");
                    return false;
                }
            }
            else
            {
                logger.debug("No color confidence section in XPS capabilities");
                return false;
            }

            logger.debug("Windows capabilities is grayscale only");
            return true;
        }
        else
        {
            // CUPS

            try
            {
                // If the printer in PPD file has *ColorDevice designator, then use it
                final Pattern colorDevicePattern = Pattern.compile("\\*ColorDevice\\s*:\\s*(\\w+)");
                // CUPS branch: a *ColorDevice line decides directly. "*ColorDevice: False" gives
                // true and "True" gives false; any other word falls through to the ColorModel
                // section.
                final Matcher matchColorDevice = colorDevicePattern.matcher(printerCapabilities);
                if (matchColorDevice.find())
                {
                    final String colorStr = matchColorDevice.group(1);
                    logger.debug("PPD: *ColorDevice: {}", matchColorDevice);
                    if ("True".equalsIgnoreCase(colorStr))
                    {
                        return false;
                    }

                    if ("False".equalsIgnoreCase(colorStr))
                    {
                        return true;
                    }
                }

                // There is no ColorDevice designator and we will try to infer information from the ColorModel
                // section
                final Pattern colorModelSectionPattern =
                        Pattern.compile(
                                "\\*OpenUI\\s+\\*ColorModel/.*:\\s+PickOne\\s*"
                                        + "(.*)"
                                        + "\\s*\\*CloseUI\\s*:\\s*\\*ColorModel",
                                Pattern.DOTALL | Pattern.MULTILINE);

                // e.g. *ColorModelCMYK/Cyan/Magenta/Yellow/Black: "(CMYK) nil SetInkName"
                final Pattern colorModelSectionItem =
                        Pattern.compile("\\*ColorModel\\s*(\\w+)\\s*/\\s*([^:]+)\\s*:");
                // DOTALL lets the section span lines; group 1 is the text between the PickOne
                // header and the closing *CloseUI: *ColorModel line.
                final Matcher matchSection = colorModelSectionPattern.matcher(printerCapabilities);
                if (matchSection.find())
                {
                    final String contents = matchSection.group(1);
                    final Matcher matchItem = colorModelSectionItem.matcher(contents);
                    final List<String> colorModels = new ArrayList<>();
                    // Collects the option keyword of each entry, e.g. Gray from "*ColorModel
                    // Gray/Grayscale:" and CMYK from "*ColorModelCMYK/Cyan/...:".
                    while (matchItem.find())
                    {
                        colorModels.add(matchItem.group(1));
                    }

                    // A section with no recognised entries gives no evidence, so the printer is
                    // not treated as grayscale.
                    if (colorModels.isEmpty())
                    {
                        logger.debug(
                                "No recognized ColorModel items in ColorModel section in PPD");
                        return false;
                    }

                    boolean hasGray = false;
                    boolean hasColor = false;
                    for (final String cm : colorModels)
                    {
                        if (cm.contains("Gray"))
                        {
                            hasGray = true;
                        }
                        if (cm.contains("Color") || cm.contains("CMYK"))
                        {
                            hasColor = true;
                        }
                    }

                    // Grayscale only when some option mentions Gray and none mentions Color or
                    // CMYK. [Gray] gives true; [Gray, CMYK] or [RGBColor] give false.
                    return hasGray && !hasColor;
                }
                else
                {
                    logger.debug("No ColorModel section in PPD");
                    return false;
                }
            }
            catch (final Exception e)
            {
                // Any exception during parsing is logged and answered with false, which keeps the
                // color default.
                logger.debug("Unable to parse PPD: error = {}", e.getMessage(), e);
                return false;
            }

        }
    }

    // Only ever lowers the mode to GRAYSCALE. A printer found not to be grayscale keeps whatever
    // mode it had, including an earlier GRAYSCALE.
    public void setColorDetectionModeFromCapabilities(@Nullable final String printerCapabilities,
            @Nullable final String printerDefaults)
    {
        if (isGrayscalePrinter(printerCapabilities, printerDefaults))
        {
            logger.debug("Setting _colorDetectionMode=GRAYSCALE based on capabilities analysis");
            this._colorDetectionMode = PrinterColorDetectionMode.GRAYSCALE;
        }
    }

    @Transient
    public File getCapabilitiesFile(final ConfigManager configManager) {
        // Named by id, e.g. printer 1005 uses 1005.capabilities under the printers base path.
        String fileName = getId() + "." + CAPABILITIES_FILE_EXTENSION;
        return new File(getPrintersBasePath(configManager), fileName);
    }

    @Transient
    public String getCapabilitiesAndDefaultsFileHash(File capabilitiesFile, File defaultsFile)
            throws IOException {
        // A missing or unreadable capabilities file throws IOException to the caller. The defaults
        // file is optional: when absent or unreadable it counts as empty text.
        String capabilitiesFileAsString = com.google.common.io.Files.asCharSource(capabilitiesFile,
                Charsets.UTF_8).read();
        String defaultsFileAsString = "";
        try {
            if (defaultsFile.exists()) {
                defaultsFileAsString = com.google.common.io.Files.asCharSource(defaultsFile,
                        Charsets.UTF_8).read();
            }
        }
        catch (IOException ioe) {
            // ignore
        }

        // Hashes the capabilities text, a | separator and the defaults text as UTF-16 chars with
        // MD5 and returns lowercase hex, so a change to either file changes the hash.
        return Hashing.md5().hashUnencodedChars(capabilitiesFileAsString + "|" + defaultsFileAsString)
                .toString();
    }

    @Transient
    public File getDefaultsFile(final ConfigManager configManager)
    {
        final String fileName = getId() + "." + DEFAULTS_FILE_EXTENSION;
        return new File(getPrintersBasePath(configManager), fileName);
    }

    private static File getPrintersBasePath(final ConfigManager configManager)
    {
        // A blank printers.path setting falls back to a printers folder under the server data
        // path.
        final String basePathConfig = configManager.getString("printers.path");
        return StringUtils.isBlank(basePathConfig) ? getDefaultPrintersBasePath()
                : new File(basePathConfig);
    }

    private static File getDefaultPrintersBasePath()
    {
        return new File(ServerConfig.getInstance().getDataPath(), "printers");
    }

    @Column(nullable = false, length = 30)
    public String getExtDeviceFunction()
    {
        return _extDeviceFunction;
    }

    // Private setter for JPA property access. Other code changes the functions through
    // setExtDeviceFunctions and the add and remove methods.
    private void setExtDeviceFunction(String stringValue)
    {
        _extDeviceFunction = stringValue;
    }

    /**
     * Return a list of device functions for the stored string value _extDeviceFunction.
     *
     * @param stringValue
     *            encoded _extDeviceFunction value (comma separated)
     * @return a list of ExtDeviceFunctions, or null if _extDeviceFunction not set
     */
    static HashSet<ExtDeviceFunction> deviceFunctionsFromString(
            @Nullable String stringValue)
    {
        // If there are no defined device functions, return null (clearly different to returning an empty
        // list of functions)
        if (stringValue == null)
        {
            return null;
        }

        final HashSet<ExtDeviceFunction> extDeviceFunctions = new HashSet<>();
        // Splits on commas without trimming. Empty pieces, e.g. from "COPIER,,RELEASE", are
        // skipped, so "" yields an empty set rather than null.
        for (String functionString : stringValue.split(","))
        {
            if (StringUtils.isBlank(functionString))
            {
                // Ignore blank strings.
                continue;
            }

            // Duplicates collapse in the set, so "RELEASE_STATION,RELEASE" gives just RELEASE.
            switch (functionString)
            {
            case "COPIER_AND_RELEASE_STATION":
                // Legacy value: maps to both COPIER and RELEASE
                extDeviceFunctions.add(ExtDeviceFunction.COPIER);
                extDeviceFunctions.add(ExtDeviceFunction.RELEASE);
                break;
            case "RELEASE_STATION":
                // Legacy value: maps to RELEASE
                extDeviceFunctions.add(ExtDeviceFunction.RELEASE);
                break;
            default:
                // Every other piece is resolved as it stands by ExtDeviceFunction.getEnum.
                extDeviceFunctions.add(ExtDeviceFunction.getEnum(functionString));
                break;
            }
        }

        return extDeviceFunctions;
    }

    /**
     * Add a function to be performed by the device associated with the printer. Takes care of all
     * external-device-specific functionality. Note: Changes to { ATTRIB_DEVICE_RELEASE_ALL_ON_LOGIN,
     * ATTRIB_DEVICE_RELEASE_ON_ERROR_MODE } handled here if necessary in addition to
     * _extDeviceFunction.
     *
     * @param function
     *            {@linkplain ExtDeviceFunction} to be performed
     */
    public void addExtDeviceFunction(ExtDeviceFunction function)
    {
        // RELEASE is routed through setDeviceReleaseAttribs with the current error mode and
        // release-on-login flag, so the release rules are checked. The call throws
        // IllegalArgumentException when the stored mode is DISALLOW and release on login is on.
        if (function.equals(ExtDeviceFunction.RELEASE))
        {
            setDeviceReleaseAttribs(true, getReleaseOnErrorMode(), getAttribDeviceReleaseAllOnLogin());
            return;
        }

        // A null stored value starts from an empty set. The string is rewritten only when the
        // function is new, so adding a function that is already present changes nothing.
        final HashSet<ExtDeviceFunction> functions =
                Optional.ofNullable(deviceFunctionsFromString(getExtDeviceFunction())).orElseGet(HashSet::new);
        if (functions.add(function))
        {
            // Rewrites the whole set. Join order follows HashSet iteration, so the order in the
            // stored string is not fixed.
            setExtDeviceFunctions(functions);
        }
    }

    /**
     * Do the real work of adding a function to the device. Bypasses checks in {@link #addExtDeviceFunction} and
     * adds the device function directly; must be careful in ensuring this won't break invariants (used from
     * {@link #setDeviceReleaseAttribs}).
     */
    private void addExtDeviceFunctionInternal(ExtDeviceFunction function)
    {
        // Same steps as addExtDeviceFunction but without the RELEASE branch, which
        // setDeviceReleaseAttribs needs because going through addExtDeviceFunction would call it
        // again.
        final HashSet<ExtDeviceFunction> functions =
                Optional.ofNullable(deviceFunctionsFromString(getExtDeviceFunction())).orElseGet(HashSet::new);
        if (functions.add(function))
        {
            setExtDeviceFunctions(functions);
        }
    }

    /**
     * Remove a function currently performed by the device associated with the printer.
     *
     * @param function
     *            {@linkplain ExtDeviceFunction} to be removed
     */
    public void removeExtDeviceFunction(ExtDeviceFunction function) {
        // With nothing stored there is nothing to remove. Removing the last function stores an
        // empty string, not null, so getExtDeviceFunctions then returns an empty set.
        final HashSet<ExtDeviceFunction> functions = deviceFunctionsFromString(getExtDeviceFunction());
        if (functions != null && functions.remove(function)) {
            setExtDeviceFunctions(functions);
        }
    }

    /**
     * Return the list of functions performed by external device.
     *
     * @return List of functions performed by external device or null if none ExtDeviceFunction values are
     *         set
     */
    @Transient
    public Set<ExtDeviceFunction> getExtDeviceFunctions() {
        // Null here differs from an empty set: it means no functions were ever stored.
        if (_extDeviceFunction == null) {
            return null;
        }

        // Parsed afresh on each call and wrapped read-only, so changes must go through the
        // setters.
        return Collections.unmodifiableSet(deviceFunctionsFromString(_extDeviceFunction));
    }

    /**
     * Set the function or functions to be performed by the device associated with the printer. Takes care
     * of translation ExtDeviceFunction values to a comma separated string format.
     *
     * @param extDeviceFunctions
     *            list of ExtDeviceFunctions
     */
    public void setExtDeviceFunctions(@Nullable Set<ExtDeviceFunction> extDeviceFunctions) {
        // Null clears the column to null; an empty set joins to an empty string.
        this._extDeviceFunction =
                extDeviceFunctions == null ? null : StringUtils.join(extDeviceFunctions, ',');
    }

    @Column(length = MAX_DEVICE_TYPE_FIELD_LENGTH * 5)
    public String getPhysicalPrinterId()
    {
        return _physicalPrinterId;
    }

    public void setPhysicalPrinterId(String physicalPrinterId)
    {
        // Truncated to 100 characters, the column length given by MAX_DEVICE_TYPE_FIELD_LENGTH *
        // 5.
        this._physicalPrinterId = StringUtils.left(physicalPrinterId, 100);
    }

    @Column(length = MAX_PRINTER_TYPE_LENGTH)
    public String getPrinterType()
    {
        return _printerType;
    }

    public void setPrinterType(String printerType)
    {
        this._printerType = StringUtils.left(printerType, MAX_PRINTER_TYPE_LENGTH);
    }

    @Column(length = 100)
    public String getSerialNumber() {
        return _serialNumber;
    }

    public void setSerialNumber(String serialNo) {
        // Truncated to the 100-character column length.
        this._serialNumber = StringUtils.left(serialNo, 100);
    }

    public boolean isWebPrintEnabled()
    {
        return webPrintEnabled;
    }

    public void setWebPrintEnabled(boolean webPrintEnabled)
    {
        // Disabling is always allowed; enabling in direct-printing mode throws
        // IllegalArgumentException from Preconditions.
        Preconditions.checkArgument(!webPrintEnabled || canEnableWebPrint(),
                "Cannot enable web print on direct printing queue or printer with queues");

        this.webPrintEnabled = webPrintEnabled;
    }

    public boolean canEnableWebPrint()
    {
        return !isInDirectPrintingMode();
    }

    public void setCustomField1(String customField)
    {
        // Every custom field setter truncates to 50 characters, matching the custom1 to custom6
        // columns.
        this._customField1 = StringUtils.left(customField, MAX_CUSTOM_FIELD_LENGTH);
    }

    @Column(name = "custom1", length = MAX_CUSTOM_FIELD_LENGTH)
    public String getCustomField1()
    {
        return _customField1;
    }

    @Column(name = "custom2", length = MAX_CUSTOM_FIELD_LENGTH)
    public String getCustomField2()
    {
        return _customField2;
    }

    public void setCustomField2(String customField)
    {
        this._customField2 = StringUtils.left(customField, MAX_CUSTOM_FIELD_LENGTH);
    }

    @Column(name = "custom3", length = MAX_CUSTOM_FIELD_LENGTH)
    public String getCustomField3() {
        return _customField3;
    }

    public void setCustomField3(String customField)
    {
        this._customField3 = StringUtils.left(customField, MAX_CUSTOM_FIELD_LENGTH);
    }

    @Column(name = "custom4", length = MAX_CUSTOM_FIELD_LENGTH)
    public String getCustomField4() {
        return _customField4;
    }

    public void setCustomField4(String customField)
    {
        this._customField4 = StringUtils.left(customField, MAX_CUSTOM_FIELD_LENGTH);
    }

    @Column(name = "custom5", length = MAX_CUSTOM_FIELD_LENGTH)
    public String getCustomField5()
    {
        return _customField5;
    }

    public void setCustomField5(String customField)
    {
        this._customField5 = StringUtils.left(customField, MAX_CUSTOM_FIELD_LENGTH);
    }

    @Column(name = "custom6", length = MAX_CUSTOM_FIELD_LENGTH)
    public String getCustomField6() {
        return _customField6;
    }

    public void setCustomField6(String customField)
    {
        this._customField6 = StringUtils.left(customField, MAX_CUSTOM_FIELD_LENGTH);
    }

    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getLastUsageDate()
    {
        return _lastUsageDate;
    }

    public void setLastUsageDate(Date lastUsageDate)
    {
        this._lastUsageDate = lastUsageDate;
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isGcpEnabled() {
        return false;
    }

    public String getGcpPrinterId() {
        return null;
    }

    public void setGcpPrinterId(String gcpPrinterId) {
    }

    public void setGcpEnabled(boolean gcpEnabled) {
    }

    @Column(name="server_uuid")
    @Nullable
    public String getSiteServerUuid() {
        return _siteServerUuid;
    }

    public void setSiteServerUuid(@Nullable String siteServerUuid) {
        this._siteServerUuid = siteServerUuid;
    }

    // Self-reference through parent_id. With CascadeType.ALL, persist, merge, refresh and remove
    // on this printer also reach its parent.
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "parent_id")
    @Nullable
    public Printer getParentPrinter()
    {
        return parentPrinter;
    }

    public void setParentPrinter(final Printer parentPrinter)
    {
        this.parentPrinter = parentPrinter;
    }

    @Transient
    public boolean isDeviceHostedOnThisServer()
    {
        return isDeviceServerUuidThisServer(getSiteServerUuid());
    }

    public static boolean isDeviceServerUuidThisServer(@Nullable final String deviceServerUuid) {
        final ServerConfig sc = ServerConfig.getInstance();

        // On the primary server a device belongs here when it has no site server uuid. On any
        // other server it must carry that server's own uuid, so null never matches there.
        if(sc.getServerType().isPrimary())
        {
            return StringUtils.isBlank(deviceServerUuid);
        }
        else
        {
            return sc.getServerUuid().equals(deviceServerUuid);
        }
    }

    public static String makeDisplayName(final String serverName, final String printerName)
    {
        // Template printers and blank server names both yield the bare printer name, e.g. a blank
        // server with "!!template printer!!" gives the template name itself.
        if (isTemplatePrinter(serverName, printerName))
        {
            return printerName;
        }
        else if (StringUtils.isBlank(serverName))
        {
            return printerName;
        }
        else
        {
            return serverName + Printer.SERVER_PRINTER_SEPARATOR + printerName;
        }
    }

    public static String[] getServerAndPrinterNameFromDisplayName(String displayName)
    {
        // Splits at the first separator only, so "ps1\hp\4" gives [ps1, hp\4]. Null trims to empty
        // text, which has no separator and throws IllegalArgumentException, as does any name
        // without a separator.
        final String[] serverAndPrinterName =
                StringUtils.trimToEmpty(displayName).split("\\" + SERVER_PRINTER_SEPARATOR, 2);
        if (serverAndPrinterName.length != 2)
        {
            throw new IllegalArgumentException("displayName not in expected server\\printer format");
        }
        return serverAndPrinterName;
    }

    @Transient
    public String getLocalizedDisplayName(final Locale locale)
    {
        return getPrinterDisplayNames().getLocalizedFullName(locale, isTemplatePrinter());
    }

    @Transient
    public boolean isTemplatePrinter() {
        // Uses the lowercased stored names; TEMPLATE_PRINTER_NAME is already lowercase, so the
        // comparison still matches.
        return isTemplatePrinter(getServerName(), getPrinterName());
    }

    @Transient
    public boolean isExternalDevice() {
        return getDeviceType().isExternalDevice();
    }

    @Transient
    public boolean isSNMPViablePrinter()
    {
        // Exclude physical devices that do not represent Printer or MFPs
        if (isExternalDevice())
        {
            // External devices are excluded before the address check when ExtDeviceTypes returns
            // null for the type or the type does not represent a printer or MFP.
            ExtDeviceType type = ExtDeviceTypes.getType(getDeviceType().getName());
            if (type == null || !type.isRepresentsPrinterOrMFP())
                return false;
        }

        // Viability then rests on a host being parsed from the physical printer id.
        final String networkAddress = getNetworkAddress();
        return networkAddress != null;
    }

    public boolean requiresDeviceSNMPSettings() {
        ExtDeviceType devType = ExtDeviceTypes.getType(getDeviceType().getName());
        // A device type that ExtDeviceTypes does not know needs no SNMP settings.
        return devType != null && devType.requiresSNMPSettings();
    }

    @Transient
    public boolean isPhysical() {
        return getDeviceType().isPrinter() || getDeviceType().isPrinterWithQueues();
    }

    @Transient
    public boolean isVirtual() {
        return getDeviceType().isVirtualQueue() || getDeviceType().isVirtualPrinterWithQueues();
    }

    public void setReleaseStationMode(ReleaseMode mode)
    {
        getAttributes().setEnum(ATTRIB_RELEASE_STATION_MODE, mode);
    }

    @Transient
    public ReleaseMode getReleaseStationMode()
    {
        return getAttributes().getEnum(ATTRIB_RELEASE_STATION_MODE, ReleaseMode.class,
                ReleaseMode.DISABLED);
    }

    @Transient
    public boolean isDirectPrintQueue()
    {
        return getAttributes().getBoolean(ATTRIB_DIRECT_PRINT_QUEUE, false);
    }

    public void setDirectPrintQueue(final boolean directPrintQueue)
    {
        // The flag is stored first so that ensureDirectPrintingInvariant sees the new value.
        getAttributes().setBoolean(ATTRIB_DIRECT_PRINT_QUEUE, directPrintQueue);
        ensureDirectPrintingInvariant();
    }

    @Transient
    public Optional<URI> getPrintUrl() {
        // An unparseable URL is logged and mapped to null, which Optional.map turns into an empty
        // result.
        return getAttributes().getString(ATTRIB_PRINT_URL).map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                logger.warn("Invalid print URL. [ url={}, server={}, printer={} ]", s, _serverName, _printerName);
                return null;
            }
        });
    }

    public void setPrintUrl(Optional<URI> url) {
        getAttributes().setString(ATTRIB_PRINT_URL, url.map(URI::toString).orElse(null));
    }

    @Transient
    public boolean isQueueConfidentialityCapable() {
        // A missing spooler type reads as empty text, which never equals WIN.
        final String printServerOS = getAttributes().getString(ATTRIB_SERVER_SPOOLER_TYPE).orElse("");

        return !isExternalDevice() && SPOOLER_WIN.equals(printServerOS);
    }

    public static boolean isTemplatePrinter(final String serverName, final String printerName)
    {
        // Both parts must match: a blank server name and exactly the reserved printer name.
        return StringUtils.isBlank(serverName) && TEMPLATE_PRINTER_NAME.equals(printerName);
    }

    @Transient
    public boolean isCurrentlyDisabled()
    {
        // Has a side effect: a timed disable whose end has passed is cleared on the entity, so
        // callers that save the printer afterwards store it as enabled.
        if (!isDisabled())
        {
            return false;
        }

        if (getDisabledUntil() == null)
        {
            return true;
        }

        // Compared with Date.before against now, so an end exactly equal to now still counts as
        // disabled.
        if (getDisabledUntil().before(new Date()))
        {
            // We already ran past the "disabled until" time,
            // so the printer is no longer disabled
            // (we set that back to null)
            setDisabled(false);
            setDisabledUntil(null);
            return false;
        }

        return true;
    }

    public Set<PrinterCopyHelper.SettingCopier.CopyWarning> copySettingsFrom(final Printer source) {
        final Collection<PrinterCopySettings.CopySettings> commonAndPrinterSettings = new ArrayList<>();

        // Collects every CopySettings value in the COMMON or PRINTER group, then passes both
        // managers as null.
        for (PrinterCopySettings.CopySettings setting : PrinterCopySettings.CopySettings.values()) {
            final PrinterCopySettings.SettingsGroup group = setting.getGroup();

            if (group == PrinterCopySettings.SettingsGroup.COMMON
                    || group == PrinterCopySettings.SettingsGroup.PRINTER) {
                commonAndPrinterSettings.add(setting);
            }
        }

        return copySettingsFrom(source, null, null,
                commonAndPrinterSettings.toArray(new PrinterCopySettings.CopySettings[0]));
    }

    /**
     * Copy printer settings.
     * @return any warnings from the copy operation. may not be <code>null</code>
     */
    public Set<PrinterCopyHelper.SettingCopier.CopyWarning> copySettingsFrom(final Printer source,
            final ExtDeviceManager extDeviceManager, final ConfigManager configManager,
            final PrinterCopySettings.CopySettings... settings) {
        // The EnumSet removes duplicate warnings across copiers; with no settings the result is an
        // empty set, never null.
        final Set<PrinterCopyHelper.SettingCopier.CopyWarning> allWarnings =
                EnumSet.noneOf(PrinterCopyHelper.SettingCopier.CopyWarning.class);

        for (final PrinterCopySettings.CopySettings setting : settings)
        {
            // Copiers run in the order given, each copying from source into this printer.
            allWarnings.addAll(setting.getCopier().copy(source, this, extDeviceManager, configManager));
        }

        return allWarnings;
    }

    @Transient
    public PrintActionOnFailureEnum getActionOnFailure() {
        // Virtual queues hold failed jobs unless the override attribute is set; otherwise the
        // stored fail.action applies, with PRINT_NEW_NO_REPLAY as the default.
        if (isVirtual() && !getAttributes().getBoolean(ATTRIB_FAIL_VIRTUAL_QUEUE_OVERRIDE, false)) {
            return PrintActionOnFailureEnum.HOLD;
        }
        else {
            return getAttributes().getEnum(ATTRIB_FAIL_ACTION, PrintActionOnFailureEnum.PRINT_NEW_NO_REPLAY);
        }
    }

    @Transient
    public PrintCostModel getCostModel()
    {
        // A new model is built on each call from the charge type. A null or unlisted charge type
        // logs a warning and falls back to the simple model.
        final PrinterChargeTypeEnum chargeType = getChargeType();
        final PrintCostModel costModel;
        if (chargeType == PrinterChargeTypeEnum.SIMPLE)
        {
            costModel = new SimplePrintCostModel();
        }
        else if (chargeType == PrinterChargeTypeEnum.SIZE_TABLE)
        {
            costModel = new PaperSizeTablePrintCostModel();
        }
        else if (chargeType == PrinterChargeTypeEnum.SIZE_CATEGORY)
        {
            costModel = new PaperSizeCategoryPrintCostModel();
        }
        else if (chargeType == PrinterChargeTypeEnum.SIZE_DETAILED)
        {
            costModel = new PaperSizeIndividualPrintCostModel();
        }
        else if (chargeType == PrinterChargeTypeEnum.SIZE_LENGTH)
        {
            costModel = new LinearPrintCostModel();
        }
        else if (chargeType == PrinterChargeTypeEnum.AREA)
        {
            costModel = new PaperAreaPrintCostModel();
        }
        else
        {
            logger
            .warn("No valid cost model for printer: {}. Using simple model.", getDisplayName());
            costModel = new SimplePrintCostModel();
        }
        // load(this) is called on the chosen model before it is returned.
        costModel.load(this);
        return costModel;
    }

    public void saveDevicePriceLines(List<DevicePriceLine> lines) {
        // Null is ignored. Only the lines given are written, each to its own numbered key, and
        // other line keys and the count key are left as they are.
        if (lines == null) {
            return;
        }

        for (final DevicePriceLine line : lines) {
            getAttributes().setString(ATTRIB_DEVICE_PRICE_LINE_PREFIX + line.getLineNumber(),
                    line.saveToConfigLine());
        }
    }

    @Transient
    public ScanCostModel getScanCostModel() {
        // Like the fax model below, a new scan model is created and loaded from this printer on
        // each call.
        ScanCostModel costModel = new ScanCostModel();
        costModel.load(this);
        return costModel;
    }

    @Transient
    public FaxCostModel getFaxCostModel() {
        FaxCostModel costModel = new FaxCostModel();
        costModel.load(this);
        return costModel;
    }

    @Transient
    public List<PrintEventFilter> getPrintEventConversions(boolean activeOnly, boolean forcedToGrayscale)
    {
        final List<PrintEventFilter> filterList = new ArrayList<>();

        // Conversions are kept in list order, duplex before grayscale; the grayscale filter gets
        // the forced flag before it is loaded.
        filterList.add(new ConvertToDuplexPrintFilter());
        final ConvertToGrayscalePrintFilter convertToGrayscalePrintFilter =
                new ConvertToGrayscalePrintFilter();
        convertToGrayscalePrintFilter.setForcedToGrayscale(forcedToGrayscale);
        filterList.add(convertToGrayscalePrintFilter);

        return getPrintEventFilters(filterList, activeOnly);
    }

    @Transient
    private List<PrintEventFilter> getPrintEventFilters(final List<PrintEventFilter> filterList,
            final boolean activeOnly)
    {
        // Loads each filter from this printer. When activeOnly is set, inactive filters are
        // dropped through the iterator, which lets the list shrink during the loop.
        final Iterator<PrintEventFilter> i = filterList.iterator();
        while (i.hasNext())
        {
            final PrintEventFilter filter = i.next();
            filter.load(this);
            if (activeOnly)
            {
                if (!filter.isActive())
                {
                    i.remove();
                }
            }
        }

        return filterList;
    }

    @Transient
    public List<PrintEventFilter> getPrintEventFilters(boolean activeOnly)
    {
        final List<PrintEventFilter> filterList = new ArrayList<>();

        // Callers receive the filters in the order they are added here.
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

        return getPrintEventFilters(filterList, activeOnly);
    }

    @Transient
    public List<GroupACLDeviceEventFilter> getDeviceEventFilters(boolean activeOnly)
    {
        final List<GroupACLDeviceEventFilter> filterList = new ArrayList<>();

        filterList.add(new GroupACLDeviceLoginFilter());
        filterList.add(new GroupACLDeviceColorCopyFilter());

        // Same load-then-prune pass as getPrintEventFilters, repeated for the device filter type.
        final Iterator<GroupACLDeviceEventFilter> iter = filterList.iterator();
        while(iter.hasNext())
        {
            final GroupACLDeviceEventFilter filter = iter.next();
            filter.load(this);
            if (activeOnly)
            {
                if (!filter.isActive())
                {
                    iter.remove();
                }
            }
        }

        return filterList;
    }

    @Transient
    public boolean isApplyFiltersToRestrictedOnly()
    {
        // Defaults to true when the filter.restricted-only attribute is absent.
        return getAttributes().getBoolean("filter.restricted-only", true);
    }

    public void setApplyFiltersToRestrictedOnly(boolean value)
    {
        getAttributes().setBoolean("filter.restricted-only", value);
    }

    @Transient
    public TonerInformation getTonerInfo() {
        return TonerInformation.loadFromPrinterAttribs(getAttributes());
    }

    @Transient
    public PrinterStatusEnum getStatus() {
        // Not a pure read: an expired error status is reset to OK and stored before it is
        // returned.
        updateStatusIfRequired();
        // A missing status attribute reads as OK.
        return PrinterStatusEnum.getEnum(getAttributes().getString(ATTRIB_STATUS).orElse(PrinterStatusEnum.OK.getName()));
    }

    @Transient
    public PrinterStatusEnum getStatusWithoutUpdate() {
        return PrinterStatusEnum.getEnum(getAttributes().getString(ATTRIB_STATUS).orElse(PrinterStatusEnum.OK.getName()));
    }

    public void updateStatusIfRequired() {
        // Only error codes expire. An expiry of 0, the default when none is stored, or any
        // negative value makes an error outdated at the first check.
        if (getStatusWithoutUpdate().isErrorCode()) {
            long statusValidUntilMillis = getStatusValidUntilTime();
            if (System.currentTimeMillis() > statusValidUntilMillis) {
                logger.debug(
                        "The error status on printer '{}' is outdated. Last changed: {}, valid to: {}. Resetting to OK.",
                        getDisplayName(), new Date(getStatusLastChangedTime()),
                        new Date(statusValidUntilMillis));
                // Reset with -1, which setStatus stores unchanged because it adds the threshold
                // only to non-negative times.
                setStatus(PrinterStatusEnum.OK, System.currentTimeMillis(), -1);
            }
        }
    }

    public void setStatus(PrinterStatusEnum status, long statusUpdateTime, long errorValidUntilTime) {
        PrinterStatusEnum oldStatus = getStatusWithoutUpdate();

        // Extends a real expiry by the 5-minute threshold, e.g. 1,000,000 becomes 1,300,000; a
        // negative value is stored as it is.
        if (errorValidUntilTime >= 0)
        {
            errorValidUntilTime += STATUS_UPDATE_TIME_THRESHOLD_MINS * 60 * 1000; // threshold in milliseconds
        }
        logger.debug("Setting status of printer {} to: {}, was: {}. Valid until: {}", getDisplayName(),
                (Object)status, (Object)oldStatus, errorValidUntilTime >= 0 ? new Date(errorValidUntilTime).toString() : "n/a");

        // Only an actual change moves the last-changed time and clears the notification flag, so
        // repeated reports of the same status keep both.
        if (status != oldStatus) {
            // If we have changed state then update the last changed time
            setStatusLastChangedTime(statusUpdateTime);
            // and reset the notification (if one was sent)
            setNotificationSentForCurrentStatus(false);
        }
        // Status and expiry are written on every call, whether or not the status changed.
        getAttributes().setString(ATTRIB_STATUS, status.getName());
        setStatusValidUntilTime(errorValidUntilTime);
    }

    @Transient
    public long getStatusValidUntilTime() {
        return getAttributes().getLong(ATTRIB_ERROR_STATUS_VALID_UNTIL, 0L);
    }

    private void setStatusValidUntilTime(long statusValidUntilTime) {
        getAttributes().setLong(ATTRIB_ERROR_STATUS_VALID_UNTIL, statusValidUntilTime);
    }

    @Transient
    public long getStatusLastChangedTime() {
        // Without a stored time this returns the current time, so an unknown change time reads as
        // just changed.
        return getAttributes().getLong(ATTRIB_STATUS_LAST_CHANGED, System.currentTimeMillis());
    }

    private void setStatusLastChangedTime(long statusLastChangedTime) {
        getAttributes().setLong(ATTRIB_STATUS_LAST_CHANGED, statusLastChangedTime);
    }

    @Transient
    public boolean isNotificationSentForCurrentStatus() {
        return getAttributes().getBoolean(ATTRIB_NOTIFICATION_SENT_FOR_CURRENT_STATUS, false);
    }

    public void setNotificationSentForCurrentStatus(boolean notificationSent) {
        getAttributes().setBoolean(ATTRIB_NOTIFICATION_SENT_FOR_CURRENT_STATUS, notificationSent);
    }

    @Transient
    public List<Long> getCompatibleRedirectQueueIds() {
        // Stored as a long string that StringDataUtils converts to a list of ids; a missing value
        // reads as empty text. The associated-printer and releases-on lists below work the same
        // way.
        final String s = getAttributes().getLongString(ATTRIB_REDIRECT_COMPATIBLE_QUEUES, "");
        return StringDataUtils.stringToListOfLongs(s);
    }

    public void setCompatibleRedirectQueueIds(final List<Long> printerIds) {
        final String value = StringDataUtils.listOfLongsToString(printerIds);

        getAttributes().setLongString(ATTRIB_REDIRECT_COMPATIBLE_QUEUES, value, 1000);
    }

    /**
     * @return List of associated printer IDs
     */
    @Transient
    public List<Long> getExtDeviceAssociatedPrinterIds() {
        final String s = getAttributes().getLongString(ATTRIB_DEVICE_ASSOC_PRINTERS, "");
        return StringDataUtils.stringToListOfLongs(s);
    }

    /**
     * Set associated printer IDs to report to the printer.
     *
     * @param printerIds
     *            Ids of printers to associate with the device
     */
    public void setExtDeviceAssociatedPrinterIds(final List<Long> printerIds) {
        final String value = StringDataUtils.listOfLongsToString(printerIds);

        getAttributes().setLongString(ATTRIB_DEVICE_ASSOC_PRINTERS, value, 1000);
    }

    @Transient
    public List<Long> getExtDeviceReleasesOnIds()
    {
        final String s = getAttributes().getLongString(ATTRIB_DEVICE_RELEASES_ON, "");
        return StringDataUtils.stringToListOfLongs(s);
    }

    /**
     * Set printer IDs to report to the device for displaying Release Station jobs for.
     *
     * @param printerIds
     *            Ids of printers to associate with the device
     */
    public void setExtDeviceReleasesOnIds(final List<Long> printerIds)
    {
        final String value = StringDataUtils.listOfLongsToString(printerIds);

        getAttributes().setLongString(ATTRIB_DEVICE_RELEASES_ON, value, 1000);
    }

    @Transient
    public boolean isAvailableToGroups(final Collection<Group> groups) {
        // isCurrentlyDisabled may clear an expired disable as a side effect before the group check
        // runs.
        if (isCurrentlyDisabled() || isDeleted()) {
            return false;
        }

        final GroupACLPrintFilter groupFilter = new GroupACLPrintFilter();

        groupFilter.load(this);

        // Otherwise availability depends only on the group ACL filter loaded from this printer's
        // attributes.
        return groupFilter.isUserBelongingToGroupsAllowedToPrint(groups);
    }

    @Transient
    @Nullable
    public String getNetworkAddress() {
        return NetworkUtils.getHostFromUri(getPhysicalPrinterId());
    }

    @Transient
    public boolean isNetworkPortAddress() {
        return StringUtils.startsWith(getPhysicalPrinterId(), PHYSICAL_ID_NET_PREFIX);
    }

    @Transient
    public DeviceType getDeviceType() {
        // Parsed from the stored name on every call; nothing is cached.
        return DeviceType.fromString(deviceType);
    }

    public void setDeviceType(final DeviceType deviceType) {
        setDeviceTypeString(deviceType.getName());
    }

    public void recordRollingJobStatistics(int totalPages) {
        // Reads the serialised rolling stats, adds the job's pages and writes the result back as a
        // string.
        final RollingStatsUtils.RollingIntStats dailyPages = getRollingIntStats();

        dailyPages.add(totalPages);

        setRollingStats(dailyPages);
    }

    @Transient
    private RollingStatsUtils.RollingIntStats getRollingIntStats()
    {
        // Absent statistics are parsed from empty text.
        return RollingStatsUtils.parseIntStats(
                getAttributes().getString(ATTRIB_STAT_ROLLING_DAY_PAGES).orElse(""),
                RollingStatsUtils.Period.Daily, DAYS_TO_KEEP_DAILY_PAGES_STATS);
    }

    private void setRollingStats(RollingStatsUtils.RollingIntStats rollingStats) {
        getAttributes().setString(ATTRIB_STAT_ROLLING_DAY_PAGES, rollingStats.serialiseToString());
    }

    @Transient
    public Optional<String> getAlternateId() {
        return getAttributes().getString(ATTRIB_ALTERNATE_ID);
    }

    public void setAlternateId(Optional<String> alternateId) {
        // Truncates to 1000 characters; an empty Optional is written as null.
        getAttributes().setString(ATTRIB_ALTERNATE_ID, alternateId.map(s -> StringUtils.left(s, 1000)).orElse(null));
    }

    @Transient
    public Optional<String> getEmail() {
        return getAttributes().getString(ATTRIB_EMAIL);
    }

    public void setEmail(final Optional<String> email) {
        // Clearing is always allowed; setting an address in direct-printing mode throws
        // IllegalArgumentException.
        Preconditions.checkArgument(email.isEmpty() || !isInDirectPrintingMode(),
                "Cannot set email on direct printing queue or printer with queues");

        getAttributes().setString(ATTRIB_EMAIL, email.orElse(null));
    }

    @Transient
    public Optional<String> getGuestEmail() {
        return getAttributes().getString(ATTRIB_GUEST_EMAIL);
    }

    public void setGuestEmail(final Optional<String> guestEmail)
    {
        Preconditions.checkArgument(guestEmail.isEmpty() || !isInDirectPrintingMode(),
                "Cannot set guest email on direct printing queue or printer with queues");

        getAttributes().setString(ATTRIB_GUEST_EMAIL, guestEmail.orElse(null));
    }

    @Transient
    public boolean hasDirectPrintQueues() {
        // Device types with queues count as direct printing regardless of the direct-print-queue
        // attribute.
        return getDeviceType().isPrinterWithQueues() || getDeviceType().isVirtualPrinterWithQueues();
    }

    @Transient
    public boolean isArchivingEnabled() {
        // Defaults to true, so archiving counts as on until the attribute is written.
        return getAttributes().getBoolean(ATTRIB_ARCHIVING_ENABLED, true);
    }

    @Transient
    public boolean isAdvancedScanningEnabled() {
        // Requires both the advanced scan-to-fax attribute and the integrated scanning attribute.
        return getAttribDeviceScanToFaxAdvancedEnabled() && getAttribIntegratedScanningEnabled();
    }

    public void setArchivingEnabled(boolean archivingEnabled) {
        Preconditions.checkArgument(!archivingEnabled || canEnableArchiving(),
                "Cannot enable archiving on direct printing queue or printer with queues");

        getAttributes().setBoolean(ATTRIB_ARCHIVING_ENABLED, archivingEnabled);
    }

    public boolean canEnableArchiving() {
        return !isInDirectPrintingMode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Equality uses the id plus the lowercased server and printer names, matching hashCode.
        // Two printers whose names differ only in case compare equal once the setters have
        // normalised them.
        if (obj instanceof Printer)
        {
            final Printer p = (Printer) obj;

            if (this == obj)
            {
                return true;
            }
            else
            {
                return new EqualsBuilder().append(getId(), p.getId()).append(getServerName(),
                        p.getServerName()).append(getPrinterName(), p.getPrinterName()).isEquals();
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(getId()).append(getServerName()).append(getPrinterName())
                .toHashCode();
    }

    @Override
    public String toString()
    {
        final ToStringBuilder builder =
                createToStringBuilder().append("id", getId()).append("name", getDisplayName())
                .append("deviceType", getDeviceType()).append("physicalId", getPhysicalPrinterId())
                .append("disabled", isDisabled()).append("created", getCreatedDate());

        // The deletion date is appended only for deleted printers.
        if (_deleted)
        {
            builder.append("deleted", getDeletedDate());
        }

        return builder.toString();
    }

    public void addStatsFrom(final Printer printer)
    {
        // Both the totals and the rolling daily pages are merged; removeStatsOf below applies the
        // opposite operations, removeAll and removeAllOf.
        getPrintStatistics().addAll(printer.getPrintStatistics());

        setRollingStats(getRollingIntStats().combineWith(printer.getRollingIntStats()));
    }

    public void removeStatsOf(final Printer printer) {
        getPrintStatistics().removeAll(printer.getPrintStatistics());

        setRollingStats(getRollingIntStats().removeAllOf(printer.getRollingIntStats()));
    }

    public SNMPConfiguration createSnmpConfig(final ConfigManager c) {
        // Retries default to 4 and the community to public when not configured; the timeout is
        // read directly from printer.snmp.timeout-millis.
        int retries = c.getIntegerWithDefault("printer.snmp.retries", 4); // good default
        final long timeoutMillis = c.getLong("printer.snmp.timeout-millis");
        final String community = c.getString("printer.snmp.community", "public"); // good default

        // SNMPv3 settings come from this printer's attributes, each absent one as empty text.
        final boolean snmpv3Enabled = getAttributes().getBoolean("snmpv3.enabled", false);
        final String contextName = getAttributes().getString("snmpv3.context-name").orElse("");
        final String authUsername = getAttributes().getString("snmpv3.username").orElse("");
        final String authPassword = getAttributes().getString("snmpv3.auth-password").orElse("");
        final String privacyPassword = getAttributes().getString("snmpv3.privacy-password").orElse("");
        final String authProtocolStr = getAttributes().getString("snmpv3.auth-protocol").orElse("");
        final String privacyProtocolStr =
                getAttributes().getString("snmpv3.privacy-protocol").orElse("");

        // Version 3 is passed only when snmpv3.enabled is set; otherwise 0 is passed.
        final int version = snmpv3Enabled ? 3 : 0;

        return new SNMPConfiguration(retries, timeoutMillis, version, community, contextName,
                authUsername, authPassword, authProtocolStr, privacyPassword,
                privacyProtocolStr);
    }

    @Transient
    public boolean getAttribDeviceReleaseAllOnLogin() {
        return getAttributes().getBoolean(ATTRIB_DEVICE_RELEASE_ALL_ON_LOGIN, false);
    }

    @Transient
    public boolean getAttribDeviceDocProcEnabled() {
        return getAttributes().getBoolean(ATTRIB_DEVICE_DOC_PROC_ENABLED, false);
    }

    public void setAttribDeviceDocProcEnabled(boolean enabled) {
        getAttributes().setBoolean(ATTRIB_DEVICE_DOC_PROC_ENABLED, enabled);
    }

    @Transient
    public boolean getAttribDeviceScanToFaxBasicDisabled() {
        return getAttributes().getBoolean(ATTRIB_DEVICE_SCAN_TO_FAX_BASIC_DISABLED, false);
    }

    public void setAttribDeviceScanToFaxBasicDisabled(boolean enabled) {
        getAttributes().setBoolean(ATTRIB_DEVICE_SCAN_TO_FAX_BASIC_DISABLED, enabled);
    }

    @Transient
    public boolean getAttribDeviceScanToFaxAdvancedEnabled() {
        return getAttributes().getBoolean(ATTRIB_DEVICE_SCAN_TO_FAX_ADVANCED_ENABLED, false);
    }

    @Transient
    public boolean getAttribIntegratedScanningEnabled() {
        return getAttributes().getBoolean(ATTRIB_DEVICE_INTEGRATED_SCANNING_ENABLED, false);
    }

    public void setAttribDeviceScanToFaxAdvancedEnabled(boolean enabled) {
        getAttributes().setBoolean(ATTRIB_DEVICE_SCAN_TO_FAX_ADVANCED_ENABLED, enabled);
    }

    @Transient
    public boolean getAttribDontArchiveScan() {
        return getAttributes().getBoolean(ATTRIB_DEVICE_DONT_ARCHIVE_SCAN, false);
    }

    public void setAttribDontArchiveScan(boolean value) {
        getAttributes().setBoolean(ATTRIB_DEVICE_DONT_ARCHIVE_SCAN, value);
    }

    @Transient
    public ReleaseOnErrorMode getReleaseOnErrorMode() {
        final String releaseOnErrorModeStr =
                getAttributes().getString(ATTRIB_DEVICE_RELEASE_ON_ERROR_MODE).orElse("");

        // Matches the enum name without regard to case, so "disallow" reads as DISALLOW; missing
        // or unknown text gives ALLOW.
        return Arrays.stream(ReleaseOnErrorMode.values()).filter(
                e -> e.name().equalsIgnoreCase(releaseOnErrorModeStr)).findFirst()
                .orElse(ReleaseOnErrorMode.ALLOW);
    }

    /**
     * Set all external-device-specific functionality to do with release related to release options are set
     * for the device.
     *
     * @param extDevReleaseStationEnabled
     *            Whether the printer has the release function set
     * @param releaseOnErrorMode
     *            Whether submitting a job should be allowed when there is an error state reported from
     *            the device
     * @param deviceReleaseAllOnLogin
     *            Whether to release all jobs to the user on login to the device
     */
    public void setDeviceReleaseAttribs(boolean extDevReleaseStationEnabled,
            ReleaseOnErrorMode releaseOnErrorMode, boolean deviceReleaseAllOnLogin) {
        // Rejects release enabled together with DISALLOW and release on login before anything is
        // written, so a failed call leaves the printer unchanged.
        if (!canSetDeviceReleaseAttribs(extDevReleaseStationEnabled, releaseOnErrorMode,
                deviceReleaseAllOnLogin)) {
            throw new IllegalArgumentException(
                    "Disallowing release on error cannot be turned on alongside release on login");
        }

        // If disabling printing when the device is in an error state.
        if (releaseOnErrorMode == ReleaseOnErrorMode.DISALLOW) {
            // Each block-release setting is seeded with its DEFAULT value only when absent, so
            // earlier custom lists and modes survive a repeated call.
            if (!getAttributes().exists(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_LIST)) {
                logger.debug("Setting default list of errors to block release on for printer: {}",
                        getDisplayName());
                setBlockReleaseOnErrorList(null);
            }

            if (!getAttributes().exists(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_SNMP_BYTE_ORDER_MODE)) {
                logger.debug("Setting default SNMP byte order mode to block release on for printer: {}",
                        getDisplayName());
                setBlockReleaseOnErrorSnmpByteOrderMode(null);
            }

            if (!getAttributes().exists(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_PAPER_OUT_USING_TRAYS)) {
                logger.debug("Setting default paper out tray mode to block release on for printer: {}",
                        getDisplayName());
                setBlockReleaseOnErrorPaperOutUsingTrays(null);
            }
        }

        if (extDevReleaseStationEnabled) {
            // Uses the internal add because addExtDeviceFunction would route RELEASE back into
            // this method.
            addExtDeviceFunctionInternal(ExtDeviceFunction.RELEASE);
        }
        else {
            removeExtDeviceFunction(ExtDeviceFunction.RELEASE);
        }

        // Mode and login flag are written on every call, after the function set has been updated.
        getAttributes().setString(ATTRIB_DEVICE_RELEASE_ON_ERROR_MODE, releaseOnErrorMode.name());
        getAttributes().setBoolean(ATTRIB_DEVICE_RELEASE_ALL_ON_LOGIN, deviceReleaseAllOnLogin);
    }

    /**
     * Check there are no errors in setting the device release function: disallowing release on device
     * error cannot be set alongside releasing on login.
     */
    public boolean canSetDeviceReleaseAttribs(boolean extDevReleaseStationEnabled,
            ReleaseOnErrorMode releaseOnErrorMode, boolean deviceReleaseAllOnLogin) {
        // False only when all three hold: (true, DISALLOW, true) is rejected, while (false,
        // DISALLOW, true) and (true, ALLOW, true) pass.
        return !(extDevReleaseStationEnabled && releaseOnErrorMode == ReleaseOnErrorMode.DISALLOW
                && deviceReleaseAllOnLogin);
    }

    /**
     * Get the list of possible SNMP error messages to block release on. This could be a special value of
     * DEFAULT, in which case the function returns the value of Arrays.asList(DEFAULT).
     *
     * @return List of SNMP error messages (or special value DEFAULT)
     */
    @Transient
    public List<String> getBlockReleaseOnErrorList() {
        final String errorList =
                StringUtils.trimToEmpty(getAttributes().getLongString(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_LIST, ""));
        // Splits on commas, trims and drops empty pieces, e.g. "a, b,,c" gives [a, b, c]. An
        // absent attribute gives an empty list, and the DEFAULT marker gives [DEFAULT].
        return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().trimResults().split(errorList));
    }

    public void setBlockReleaseOnErrorList(@Nullable List<String> errorList) {
        // StringUtils.join returns null for a null list, which becomes DEFAULT; an empty list
        // joins to empty text and is stored that way.
        final String configValue = Optional.ofNullable(StringUtils.join(errorList, ", ")).orElse("DEFAULT");

        getAttributes().setLongString(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_LIST, configValue, 1000);
    }

    @Transient
    public PrinterSNMPStatusUtils.SnmpStatusByteOrder getBlockReleaseOnErrorSnmpByteOrderMode() {
        final String configValue = getAttributes()
                .getString(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_SNMP_BYTE_ORDER_MODE).orElse("");

        // Same case-insensitive lookup as getReleaseOnErrorMode, falling back to the DEFAULT
        // constant; the tray mode getter below works the same way.
        return Arrays.stream(PrinterSNMPStatusUtils.SnmpStatusByteOrder.values())
                .filter(e -> e.name().equalsIgnoreCase(configValue)).findFirst()
                .orElse(PrinterSNMPStatusUtils.SnmpStatusByteOrder.DEFAULT);
    }

    public void setBlockReleaseOnErrorSnmpByteOrderMode(
            @Nullable PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder) {
        // Null is stored as DEFAULT, which the getter maps back to the DEFAULT constant.
        getAttributes().setString(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_SNMP_BYTE_ORDER_MODE,
                Optional.ofNullable(snmpStatusByteOrder).map(Enum::name).orElse("DEFAULT"));
    }

    @Transient
    public PrinterSNMPStatusUtils.PrinterNoPaperTrays getBlockReleaseOnErrorPaperOutUsingTrays() {
        final String configValue = getAttributes()
                .getString(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_PAPER_OUT_USING_TRAYS).orElse("");

        return Arrays.stream(PrinterSNMPStatusUtils.PrinterNoPaperTrays.values())
                .filter(e -> e.name().equalsIgnoreCase(configValue)).findFirst()
                .orElse(PrinterSNMPStatusUtils.PrinterNoPaperTrays.DEFAULT);
    }

    public void setBlockReleaseOnErrorPaperOutUsingTrays(
            @Nullable PrinterSNMPStatusUtils.PrinterNoPaperTrays trayMode) {
        getAttributes().setString(ATTRIB_DEVICE_BLOCK_RELEASE_ON_ERROR_PAPER_OUT_USING_TRAYS,
                Optional.ofNullable(trayMode).map(Enum::name).orElse("DEFAULT"));
    }

    /**
     * Only applies to EXT_PRINT_REL_CARD devices.
     */
    @Transient
    public boolean isBlockReleaseOnPrinterError() {
        // Requires the exact EXT_PRINT_REL_CARD type name; for any other type the attribute is
        // ignored.
        return ("EXT_PRINT_REL_CARD".equals(getDeviceType().getName())
                && getAttributes().getBoolean(ATTRIB_DEVICE_BLOCK_RELEASE_ON_PRINTER_ERROR, false));
    }

    @Transient
    public boolean isInDirectPrintingMode() {
        // True for device types with queues or when the direct-print-queue attribute is set; this
        // drives the web print, archiving and email rules.
        return hasDirectPrintQueues() || isDirectPrintQueue();
    }

    public BasicPrinterWithAttributes toBasicPrinter() {
        // Copies the core columns into a BasicPrinter value.
        BasicPrinter printer = new BasicPrinter(
                new BasicPrinter.BasicPrinterNameId(getId(), getServerName(), getPrinterName()),
                getDisplayName(), getDeviceType(), getExtDeviceFunction(), getLocation(),
                getLastUsageDate(), getSiteServerUuid(), getPhysicalPrinterId(), getPrinterType(),
                this.isDeleted(), this.isDisabled(), getDisabledUntil());

        Map<String, String> attributes = new HashMap<>();
        // Copies each attribute's string value into a new HashMap, so the snapshot holds no
        // attribute objects from this entity.
        _attributes.getMap().forEach((key, value) -> attributes.put(key, value.getValue()));

        return new BasicPrinterWithAttributes(printer, attributes);

    }

    @Transient
    public NetworkCardReaderConnectionMode getConnectionMode() {
        // An absent connection mode reads as the enum's default name.
        String connTypeStr =
                getAttributes().getString(ATTRIB_DEVICE_NET_CARD_READER_CONNECTION_MODE).
                    orElse(NetworkCardReaderConnectionMode.getDefault().getName());
        return NetworkCardReaderConnectionMode.getEnum(connTypeStr);
    }

    public void setConnectionMode(NetworkCardReaderConnectionMode connectionMode) {
        getAttributes().setString(ATTRIB_DEVICE_NET_CARD_READER_CONNECTION_MODE,
                connectionMode.getName());
    }
}

/*
 * Holds every setting of the release station and fills them from a Properties object whose keys
 * share an optional prefix, starting from the defaults in the field initializers.
 * loadFromProperties reads each key in a fixed order and changes a field only when its value is
 * non-blank and parses. Most bad values are logged and skipped, but a malformed queue entry, and
 * any failure the code does not catch, throw out of the method and skip every key after it. The
 * nested enums turn text into modes, and machine aliases come from their own properties file
 * through loadMachineAliases. Most accessors synchronize on the instance, so a load and the
 * readers do not interleave on those fields.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.release.authentication.AuthenticationProvider;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReleaseStationConfig represents the current configuration parameters for the ReleaseStation program.
 */
public class ReleaseStationConfig {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseStationConfig.class);

    /**
     * Compared case-insensitively with the background-color and font-color values; a match keeps
     * the colour the field already holds instead of decoding this one.
     */
    private static final String LEGACY_BACKGROUND_COLOR = "#076735"; // Legacy default colour
    private static final String LEGACY_FONT_COLOR       = "#FFFFFF"; // Legacy default colour

    /**
     * Splits a comma list and drops the whitespace around each comma, so "date , user" gives
     * "date" and "user"; whitespace at the very start or end of the whole value is not removed.
     */
    private static final Pattern CSV_WHITE_SPACED = Pattern.compile("\\s*,\\s*");
    //**********************************************************************************************************************************************
    //*
    // Release Station Mode enum. Each mode has:
    //  * The name that can be used in release-station.properties file
    //  * If a password is required
    //  * If the UI defaults to full screen
    //**********************************************************************************************************************************************

    public enum ReleaseStationMode {
        //            password   full screen
        //             required   active
        Manager(true, false),
        /**
         * Each constant passes (password required, full screen by default); only Manager starts
         * windowed and only NoPassword needs no password.
         */
        Secure(true, true),
        ReleaseAny(true, true),
        ReleaseAll(true, true),
        NoPassword(false, true),
        PayStation(true, true),
        ;

        /**
         * Both flags are fixed per constant when the enum is created and never change.
         */
        private final boolean _defaultToFullScreen;
        private final boolean _requiresPassword;

        /**
         * The arguments come in the order password, then full screen, which is the reverse of the
         * field declarations above.
         */
        ReleaseStationMode(boolean requiresPassword, boolean fullScreen) {
            _requiresPassword = requiresPassword;
            _defaultToFullScreen = fullScreen;
        }

        public boolean getRequiresPassword() {
            return _requiresPassword;
        }

        public boolean isDefaultToFullScreen() {
            return _defaultToFullScreen;
        }

        /**
         * Matches without regard to case or surrounding whitespace, and returns null instead of
         * throwing so the caller can log the list of valid modes.
         */
        @Nullable
        public static ReleaseStationMode parseMode(String modeString) {
            // trimToEmpty turns a null argument into "", which matches no constant, so null input
            // also ends in null.
            modeString = StringUtils.trimToEmpty(modeString);
            // Both sides are lowercased with the US locale, so the match does not depend on the
            // JVM default locale: " ReleaseALL " becomes "releaseall" and matches ReleaseAll.
            modeString = LocaleUtils.lowerCaseUSLocale(modeString);
            ReleaseStationMode[] modes = ReleaseStationMode.values();
            for (ReleaseStationMode mode : modes) {
                String modeName = LocaleUtils.lowerCaseUSLocale(mode.name());
                if (modeString.equals(modeName)) {
                    return mode;
                }
            }

            // Reached for text such as "release any", where the inner space stops any name from
            // matching.
            return null;
        }
    }


    //**********************************************************************************************************************************************
    //*
    // Card authentication mode enum
    //**********************************************************************************************************************************************
    public enum CardAuthenticationMode {
        None,
        CardNumber,
        Username,
        UsernameNoPassword;

        /**
         * Accepts a yes/no value or one of two keywords. Any value whose first letter is N gives
         * None and any whose first letter is Y gives CardNumber, so "no", "No thanks", "yes" and
         * "Y" all work. Blank, null and unknown text fall through to None after a debug log.
         */
        public static CardAuthenticationMode fromString(String mode) {
            if (StringUtils.isNotBlank(mode)) {
                // Uppercasing uses the default locale and happens before the trim; the blank check
                // above guarantees at least one character for charAt.
                mode = mode.toUpperCase().trim();
                // The first-letter tests run before the keyword tests; neither keyword starts with
                // N or Y, so they never shadow each other.
                if (mode.charAt(0) == 'N') {
                    return None;
                }
                if (mode.charAt(0) == 'Y') {
                    return CardNumber;
                }
                // Keywords must match exactly after uppercasing, so "username" works but "user
                // name" falls through to None.
                if ("USERNAME".equals(mode)) {
                    return Username;
                }
                if ("USERNAME_NOPASSWORD".equals(mode)) {
                    return UsernameNoPassword;
                }
            }
            // The logged value is the uppercased, trimmed form when the input was non-blank, and
            // the raw null or blank text otherwise.
            logger.debug("Invalid use-card-authentication value \"{}\": defaulting to N", mode);
            return None;
        }

        /**
         * True for both username variants, meaning the value read from the card is handled as a
         * username rather than a card number.
         */
        public boolean cardValueIsUsername() {
            return this == Username || this == UsernameNoPassword;
        }
    }

    //**********************************************************************************************************************************************
    //*
    // Auto logout mode enum
    //**********************************************************************************************************************************************
    public enum AutoLogoutMode {
        Disabled(false),
        WhenNoRemainingJobs(true),
        AfterJobRelease(true);

        /**
         * Only Disabled carries false, so isEnabled is true for both the no-remaining-jobs and the
         * after-each-release modes.
         */
        private final boolean _enabled;

        AutoLogoutMode(boolean enabled) {
            _enabled = enabled;
        }

        public boolean isEnabled() {
            return _enabled;
        }
    }

    //**********************************************************************************************************************************************
    //*
    // Defaulting
    //**********************************************************************************************************************************************
    private static final ReleaseStationMode DEFAULT_MODE = ReleaseStationMode.ReleaseAny;


    static final String EXTENSIONS_DIRECTORY = "/extensions";


    /**
     * Authentication settings, each set from its own key in loadFromProperties; the card mode
     * starts at None, so card login stays off unless configured.
     */
    private boolean _useUserNameAuthentication;
    private CardAuthenticationMode _cardAuthenticationMode = CardAuthenticationMode.None;
    private boolean _pinRequired;
    private boolean _enableManualCardEntry;
    private boolean _useAnonymousAuthentication;
    private String _anonymousUsername;
    private String _anonymousLoginButtonText;
    private String _anonymousLoginLabel;

    /**
     * Stays null unless a plugin class loaded in loadFromProperties implements
     * AuthenticationProvider or setAuthenticationProvider is called.
     */
    private AuthenticationProvider _authenticationProvider;

    private String _serverName;
    private String _serverIP;
    /**
     * Both ports start at -1 when nothing is configured; server-port can change the first, while
     * the SSL port is changed only through its setter.
     */
    private int _serverPort = -1;
    private int _serverSSLPort = -1;

    /**
     * Three states: TRUE or FALSE from the full-screen key, or null when the key was never set or
     * held neither a Y nor an N value.
     */
    private Boolean _fullScreen;

    private int _loginInputResetTime = 8000;  // 8 seconds
    /**
     * Changed by the card-input-reset-time key; any int parses, including zero and negative
     * values.
     */
    private int _cardInputResetTime = 1000;

    /**
     * Header and trailer are stored trimmed and start empty, not null; the converter also starts
     * empty.
     */
    private String _cardNumberHeader = "";
    private String _cardNumberTrailer = "";
    /**
     * Null until card-number-regex holds a valid pattern, which is compiled case-insensitive.
     */
    private Pattern _cardNumberRegex;
    private String _cardNumberConverter = "";

    private boolean _cardSelfAssociationEnabled;
    private boolean _cardSelfRegistrationEnabled;
    /**
     * Stays null when the setting is blank or exactly ".*", so a null here stands for no
     * restriction on which cards may register.
     */
    private Pattern _cardSelfRegistrationAllowedCardRegex;
    /**
     * These three flags default to true and each turns off when its key holds any non-blank value
     * not starting with Y.
     */
    private boolean _cardSelfRegistrationConfirm = true;
    private boolean _cardSelfRegistrationRequestPin = true;
    private boolean _cardSelfRegistrationDisplayUsername = true;

    private String _title;
    private String _instructions;
    private String _cardAndUsernameInstructions;

    private String _usernameLabel;
    private String _passwordLabel;

    private String _logoFileName;
    /**
     * Current default colours; loading a legacy colour value leaves these in place.
     */
    private Color _backgroundColor = Color.decode("#F6F6F6");
    private Color _fontColor = Color.decode("#57585B");

    private Color _warningFontColor = Color.decode("#F2ED48");
    private Color _errorFontColor = Color.decode("#F2484D");

    private boolean _obscureCardInputField;

    /**
     * Entries are lowercase "server\printer" strings; both vectors start empty and are replaced as
     * a whole, never appended, by loadFromProperties.
     */
    private Vector<String> _printersToDisplay = new Vector<>();
    private Vector<String> _releaseToQueues = new Vector<>();
    private List<String> _displayColumns = new ArrayList<>();
    /**
     * When filled by loadFromProperties, one weight per display column, each a fraction of their
     * total, so they add up to 1.
     */
    private List<Double> _displayColumnWidthWeights = new ArrayList<>();

    /**
     * Changed by max-idle-secs; a value that fails to parse keeps 30.
     */
    private int _maxIdleSecs = 30;
    private boolean _showPrintAll = true;
    private boolean _showCancelAll = true;
    private boolean _showUserBalance = true;

    /**
     * Starts Disabled; the auto-logout key can switch it to either of the other two modes.
     */
    private AutoLogoutMode _autoLogout = AutoLogoutMode.Disabled;
    private boolean _blockReleaseOnPrinterError;
    private int _autoReleaseTimeout;
    private boolean _hidePrinterServerNames;

    /**
     * Keys are trimmed, lowercased machine names and values are trimmed aliases, as written by
     * loadMachineAliases.
     */
    private Map<String, String> _machineAliases = new HashMap<>();
    /**
     * Never null: setMode replaces a null argument with this default.
     */
    private ReleaseStationMode _mode = DEFAULT_MODE;
    /**
     * Null until scale-factor parses, so readers can tell no factor from an explicit one.
     */
    private Double _scaleFactor;
    /**
     * Null unless release-cancel-gui-style names a known style.
     */
    private ReleaseCancelGuiStyleEnum _releaseCancelGuiStyle;
    private boolean _autoDetectTheme = true;
    private String _lockDirectory;

    private boolean _onScreenKeyboardEnabled;
    private boolean _displayOnScreenKeyboardAlways;
    private String _onScreenKeyboardPath;

    /**
     * Reads each key as prefix plus name, in the order below, and changes a field only when the
     * value is non-blank and valid. A null prefix reads the bare names; a null props changes
     * nothing. Later keys can override earlier ones that write the same field, and
     * display-column-widths depends on display-columns being read first. An exception thrown part
     * way leaves the fields set so far in place and the later keys unread.
     */
    synchronized void loadFromProperties(@Nullable final Properties props, @Nullable final String propertyPrefix) throws Exception {

        // Nothing to do if there are no properties to load
        if (props == null) {
            return;
        }

        // Handle the possibility of a missing propertyPrefix
        final String prefix = StringUtils.trimToEmpty(propertyPrefix);

        String value;
        // Text values such as the server name and IP are stored as given, without trimming.
        value = props.getProperty(prefix + "server-name");
        if (StringUtils.isNotBlank(value)) {
            setServerName(value);
        }

        value = props.getProperty(prefix + "server-ip");
        if (StringUtils.isNotBlank(value)) {
            setServerIP(value);
        }

        // Integer.parseInt fails on surrounding spaces, so " 9191" is logged and the port stays as
        // it was.
        value = props.getProperty(prefix + "server-port");
        if (StringUtils.isNotBlank(value)) {
            try {
                setServerPort(Integer.parseInt(value));
            } catch (Exception e) {
                logger.warn("Invalid server-port value: {}, Reason: it is not a valid 32bit integer", value, e);
            }
        }

        // This key and show-print-all write the same flag; show-print-all is read second, so when
        // both are set its value wins.
        value = props.getProperty(prefix + "show-release-all");
        if (StringUtils.isNotBlank(value)) {
            // Any first letter other than Y means false, so "N", "false" and "1" all turn the
            // option off.
            value = value.toUpperCase().trim();
            // The non-blank check guarantees at least one character, so charAt(0) does not throw
            // here; the catch only logs.
            try {
                setShowPrintAll(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid show-release-all value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        value = props.getProperty(prefix + "show-print-all");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setShowPrintAll(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid show-print-all value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        value = props.getProperty(prefix + "show-cancel-all");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setShowCancelAll(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid show-cancel-all value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        value = props.getProperty(prefix + "show-user-balance");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setShowUserBalance(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid show-user-balance value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        value = props.getProperty(prefix + "block-release-on-printer-error");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setBlockReleaseOnPrinterError(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid block-release-on-printer-error value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        // Any int is stored, including zero and negative values; what they mean is decided by the
        // code that reads the timeout.
        value = props.getProperty(prefix + "auto-release-timeout");
        if (StringUtils.isNotBlank(value)) {
            try {
                setAutoReleaseTimeout(Integer.parseInt(value));
            } catch (Exception e) {
                logger.warn("Invalid auto-release-timeout value: {}, Reason: must be non-empty string containing only integers", value);
            }
        }

        // Y gives WhenNoRemainingJobs, N gives Disabled and the exact text EVERY_JOB (in any case)
        // gives AfterJobRelease. Any other value is ignored silently and the mode stays as it was.
        value = props.getProperty(prefix + "auto-logout");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            if (value.charAt(0) == 'Y') {
                setAutoLogout(AutoLogoutMode.WhenNoRemainingJobs);
            } else {
                if (value.charAt(0) == 'N') {
                    setAutoLogout(AutoLogoutMode.Disabled);
                } else {
                    if ("EVERY_JOB".equals(value)) {
                        setAutoLogout(AutoLogoutMode.AfterJobRelease);
                    }
                }
            }
        }

        value = props.getProperty(prefix + "hide-printer-server-names");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setHidePrinterServerNames(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid hide-printer-server-names value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        // Only these seven names are accepted. Names are lowercased, unknown ones are logged and
        // dropped, and the order and any duplicates of the input are kept: "Printer, bogus, date"
        // gives printer then date.
        value = props.getProperty(prefix + "display-columns");
        if (StringUtils.isNotBlank(value)) {
            List<String> allowedCols = new ArrayList<>();
            allowedCols.add("date");
            allowedCols.add("user");
            allowedCols.add("printer");
            allowedCols.add("document");
            allowedCols.add("machine");
            allowedCols.add("pages");
            allowedCols.add("cost");

            String[] cols = CSV_WHITE_SPACED.split(value);
            List<String> dispCols = new ArrayList<>(allowedCols.size());
            for (String colName : cols) {
                if (allowedCols.contains(colName.toLowerCase())) {
                    dispCols.add(colName.toLowerCase());
                } else {
                    logger.error("Invalid display column: {} ignoring. Valid values are: {}", colName, allowedCols);
                }
            }
            // When no name is valid the previous list is kept rather than replaced by an empty
            // one.
            if (!dispCols.isEmpty()) {
                setDisplayColumns(dispCols);
            }
        }

        // Reads widths only after display-columns has left a non-empty list; otherwise it logs and
        // keeps the default sizes.
        value = props.getProperty(prefix + "display-column-widths");
        if (StringUtils.isNotBlank(value)) {
            if (getDisplayColumns() == null || getDisplayColumns().isEmpty()) {
                logger.error("Need to specify 'display-columns' to use the 'display-column-widths' setting. Using default sizes.");
            } else {
                String[] widthStrs = CSV_WHITE_SPACED.split(value);
                // Note this must contain a 1 to 1 relationship between the display columns and the width specifies
                if (widthStrs.length == getDisplayColumns().size()) {
                    List<Double> widths = new ArrayList<>(widthStrs.length);

                    // One unparsable entry stops the loop and discards every width parsed so far,
                    // so no partial list is stored.
                    boolean errored = false;
                    double totalWidths = 0;
                    for (String widthStr : widthStrs) {
                        try {
                            final double d = Double.parseDouble(widthStr);
                            widths.add(d);
                            totalWidths += d;
                        } catch (NumberFormatException nfe) {
                            logger.error("Invalid 'display-column-widths' value: {}. Must be a number. Using the default sizes.", widthStr, nfe);
                            errored = true;
                            break;
                        }
                    }

                    // Each weight is divided by the total, so any scale works: "2,1,1" totals 4
                    // and becomes 0.5, 0.25 and 0.25.
                    if (!errored) {
                        // Translate the weights into percentages instead of just setting them from what the users specifies
                        // This is so that they can use numbers of any size they like. Doesn't have to add up to 100 for example
                        for (int i = 0; i < widths.size(); i++) {
                            widths.set(i, widths.get(i) / totalWidths);
                        }

                        setDisplayColumnWidthWeights(widths);
                    }
                } else {
                    logger.error("Need to specify the same number of values in 'display-column-widths' as 'display-columns'. Using the default sizes.");
                }
            }
        }

        value = props.getProperty(prefix + "use-username-authentication");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setUseUserNameAuthentication(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid use-username-authentication value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        // Any non-blank value goes to fromString, which never throws and falls back to None, so
        // this key needs no try block.
        value = props.getProperty(prefix + "use-card-authentication");
        if( StringUtils.isNotBlank(value) ) {
            setCardAuthenticationMode(CardAuthenticationMode.fromString(value));
        }

        // An int that does not parse is logged and the default of 8000 stays.
        value = props.getProperty(prefix + "login-input-reset-time");
        if (StringUtils.isNotBlank(value)) {
            try {
                setLoginInputResetTime(Integer.parseInt(value));
            } catch (Exception e) {
                logger.warn("Invalid login-input-reset-time value: {}, Reason: it is not a valid 32bit integer", value, e);
            }
        }

        value = props.getProperty(prefix + "card-input-reset-time");
        if (StringUtils.isNotBlank(value)) {
            try {
                setCardInputResetTime(Integer.parseInt(value));
            } catch (Exception e) {
                logger.warn("Invalid card-input-reset-time value: {}, Reason: it is not a valid 32bit integer", value, e);
            }
        }

        // Same first-letter Y rule as the other flags: "yes" sets true and anything else non-blank
        // sets false.
        value = props.getProperty(prefix + "pin-required");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setPINRequired(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid pin-required value: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        value = props.getProperty(prefix + "enable-manual-card-entry");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setEnableManualCardEntry(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid enable-manual-card-entry: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        value = props.getProperty(prefix + "enable-anonymous-login");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            try {
                setUseAnonymousAuthentication(value.charAt(0) == 'Y');
            } catch (Exception e) {
                logger.warn("Invalid enable-anonymous-login: {}, Reason: must be either 'Y' or a non-empty string", value, e);
            }
        }

        // The anonymous user, button text and instructions label are stored as given, without
        // trimming.
        value = props.getProperty(prefix + "anonymous-user");
        if (StringUtils.isNotBlank(value)) {
            setAnonymousUsername(value);
        }

        value = props.getProperty(prefix + "anonymous-login-button-text");
        if (StringUtils.isNotBlank(value)) {
            setAnonymousLoginButtonText(value);
        }

        value = props.getProperty(prefix + "anonymous-login-instructions");
        if (StringUtils.isNotBlank(value)) {
            setAnonymousLoginLabel(value);
        }

        // Header and trailer are trimmed before storing, so spaces around them in the file have no
        // effect.
        value = props.getProperty(prefix + "card-number-header");
        if (StringUtils.isNotBlank(value)) {
            setCardNumberHeader(value.trim());
        }

        value = props.getProperty(prefix + "card-number-trailer");
        if (StringUtils.isNotBlank(value)) {
            setCardNumberTrailer(value.trim());
        }

        // A syntax error in the pattern is logged and the previous regex, null by default, is
        // kept.
        value = props.getProperty(prefix + "card-number-regex");
        if (StringUtils.isNotBlank(value)) {
            try {
                final Pattern regex = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
                setCardNumberRegex(regex);
            } catch (Exception e) {
                logger.error("Invalid regular expression defined in setting 'card-number-regex'. {}", e.getMessage(), e);
            }

        }
        value = props.getProperty(prefix + "card-number-converter");
        if (StringUtils.isNotBlank(value)) {
            setCardNumberConverter(value.trim());
        }

        // startsWith on the trimmed, uppercased value gives the same Y rule as charAt(0) and
        // cannot throw on a non-blank value.
        value = props.getProperty(prefix + "enable-card-self-association");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            setCardSelfAssociationEnabled(value.startsWith("Y"));
        }

        value = props.getProperty(prefix + "enable-card-self-registration");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            setCardSelfRegistrationEnabled(value.startsWith("Y"));
        }

        // This key and card-self-registration.display-username use a dot where most keys use a
        // hyphen.
        value = props.getProperty(prefix + "card-self-registration.confirm");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            setCardSelfRegistrationConfirm(value.startsWith("Y"));
        }

        value = props.getProperty(prefix + "card-self-registration-request-pin");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            setCardSelfRegistrationRequestPin(value.startsWith("Y"));
        }

        // trimToEmpty means the blank and missing cases need no separate null check; ".*" is
        // skipped because it would accept every card, the same as leaving the field null.
        value = StringUtils.trimToEmpty(props.getProperty(prefix + "card-self-registration-allowed-card-regex"));
        if (!value.isEmpty() && !".*".equals(value)) {
            try {
                final Pattern regex = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
                setCardSelfRegistrationAllowedCardRegex(regex);
            } catch (Exception e) {
                logger.error("Invalid regular expression defined in setting 'card-self-registration-allowed-card-regex'. {}", e.getMessage(), e);
            }
        }

        value = props.getProperty(prefix + "card-self-registration.display-username");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();
            setCardSelfRegistrationDisplayUsername(value.startsWith("Y"));
        }

        // A legacy value keeps the current background colour. Any other value goes to
        // Color.decode, and a NumberFormatException from a value it cannot decode is not caught
        // here, so it leaves the method.
        value = props.getProperty(prefix + "background-color");
        if (StringUtils.isNotBlank(value)) {
            if (value.equalsIgnoreCase(LEGACY_BACKGROUND_COLOR)) {
                // The legacy background color is replaced with the current default.
                logger.info("Replacing the legacy green color with the new grey color as background");
                setBackgroundColor(_backgroundColor);
            } else {
                setBackgroundColor(Color.decode(value));
            }
        }

        // The value is neither trimmed nor uppercased, so only a value starting with a capital Y
        // counts, and the key can only turn the option on, never off.
        value = props.getProperty(prefix + "obscure-card-input-field");
        if (StringUtils.isNotBlank(value) && value.charAt(0) == 'Y') {
            setObscureCardInputField(true);
        }

        // Same handling as background-color: a legacy value keeps the current font colour, and a
        // value Color.decode rejects throws out of the method.
        value = props.getProperty(prefix + "font-color");
        if (StringUtils.isNotBlank(value)) {
            if (value.equalsIgnoreCase(LEGACY_FONT_COLOR)) {
                // The legacy white font color is replaced with the current default.
                logger.info("Replacing the legacy white font color with the new darker color instead");
                setFontColor(_fontColor);
            } else {
                setFontColor(Color.decode(value));
            }
        }

        value = props.getProperty(prefix + "title");
        if (StringUtils.isNotBlank(value)) {
            setTitle(value);
        }

        value = props.getProperty(prefix + "instructions");
        if (StringUtils.isNotBlank(value)) {
            setInstructions(value);
        }

        value = props.getProperty(prefix + "card-and-username-instructions");
        if (StringUtils.isNotBlank(value)) {
            setCardAndUsernameInstructions(value);
        }

        value = props.getProperty(prefix + "username-label");
        if (StringUtils.isNotBlank(value)) {
            setUsernameLabel(value);
        }

        value = props.getProperty(prefix + "password-label");
        if (StringUtils.isNotBlank(value)) {
            setPasswordLabel(value);
        }

        // Stored as an absolute path only when it names an existing regular file; a missing file
        // or a directory is logged and ignored.
        value = props.getProperty(prefix + "logo-image");
        if (StringUtils.isNotBlank(value)) {
            File f = new File(value);
            if (f.exists() && f.isFile()) {
                setLogoFileName(f.getAbsolutePath());
            } else {
                logger.warn("Logo image file does not exist. {}", f.getAbsolutePath());
            }
        }

        value = props.getProperty(prefix + "max-idle-secs");
        if (StringUtils.isNotBlank(value)) {
            try {
                setMaxIdleSecs(Integer.parseInt(value));
            } catch (Exception e) {
                logger.warn("Invalid max-idle-secs, using the default. {}", value, e);
            }
        }

        // N or Y set an explicit choice; any other value resets the field to null, the same state
        // as never setting the key.
        value = props.getProperty(prefix + "full-screen");
        if (StringUtils.isNotBlank(value)) {
            value = value.toUpperCase().trim();

            if (value.charAt(0) == 'N') {
                setFullScreen(Boolean.FALSE);
            } else if (value.charAt(0) == 'Y') {
                setFullScreen(Boolean.TRUE);
            } else {
                // best thing to do is to put it back to its default
                setFullScreen(null);
            }
        }

        // Like obscure-card-input-field, this key and the two below need a capital Y as the first
        // character and can only turn their option on.
        value = props.getProperty(prefix + "enable-on-screen-keyboard");
        if (StringUtils.isNotBlank(value) && value.charAt(0) == 'Y') {
            setOnScreenKeyboardEnabled(true);
        }

        // Both this key and display-on-screen-keyboard-always set the same flag, so either one
        // turns it on.
        value = props.getProperty(prefix + "display-osk-always");
        if (StringUtils.isNotBlank(value) && value.charAt(0) == 'Y') {
            setDisplayOnScreenKeyboardAlways(true);
        }

        value = props.getProperty(prefix + "display-on-screen-keyboard-always");
        if (StringUtils.isNotBlank(value) && value.charAt(0) == 'Y') {
            setDisplayOnScreenKeyboardAlways(true);
        }

        value = props.getProperty(prefix + "on-screen-keyboard-path");
        if (StringUtils.isNotBlank(value)) {
            setOnScreenKeyboardPath(value);
        }

        // An unknown name logs every mode joined by ", " and leaves the current mode unchanged.
        value = props.getProperty(prefix + "mode");
        if (StringUtils.isNotBlank(value)) {
            ReleaseStationMode mode = ReleaseStationMode.parseMode(value);
            if( mode == null) {
                StringBuilder modesString = new StringBuilder();
                ReleaseStationMode[] modes = ReleaseStationMode.values();
                for (int i = 0; i < modes.length; i++) {
                    if (i > 0) {
                        modesString.append(", ");
                    }
                    modesString.append(modes[i]);
                }
                logger.warn("Invalid release station mode: {}. Must be one of: {}", value, modesString);
            } else {
                logger.debug("Setting release station mode: {}", mode);
                setMode(mode);
            }
        }

        // The newer key wins; printers is read only when show-jobs-from-queues is missing or
        // blank.
        value = props.getProperty(prefix + "show-jobs-from-queues");
        // Fall back to the older 'printers' setting
        if (StringUtils.isBlank(value)) {
            value = props.getProperty(prefix + "printers");
        }
        // Exactly "ALL" (case-sensitive) keeps the current list, which is empty unless set before.
        if (StringUtils.isNotBlank(value) && !"ALL".equals(value)) {
            final String[] printers = CSV_WHITE_SPACED.split(value);
            _printersToDisplay = new Vector<>(printers.length);
            for (String prn : printers) {
                // Entries are trimmed and lowercased, so "SRV\Laser" is stored as "srv\laser".
                final String printer = StringUtils.trimToEmpty(prn).toLowerCase();
                // An entry without a backslash aborts the whole load with an exception, unlike
                // most keys, which only log.
                if (!printer.contains("\\")) {
                    final String error = "Printer in \"show-jobs-from-queues\" option not in expected format of 'server\\printer': " + printer;
                    logger.error(error);
                    throw new Exception(error);
                }
                _printersToDisplay.add(printer);
            }
        }

        // Same format and rules as show-jobs-from-queues: lowercased "server\printer" entries,
        // with an exception for any entry lacking a backslash.
        value = props.getProperty(prefix + "releases-on");
        if (StringUtils.isNotBlank(value)) {
            final String[] printers = CSV_WHITE_SPACED.split(value);
            _releaseToQueues = new Vector<>(printers.length);
            for (String prn : printers) {
                final String printer = StringUtils.trimToEmpty(prn).toLowerCase();
                if (!printer.contains("\\")) {
                    final String error = "Printer in \"releases-on\" option not in expected format of 'server\\printer': " + printer;
                    logger.error(error);
                    throw new Exception(error);
                }
                _releaseToQueues.add(printer);
            }
        }

        // Double.valueOf accepts values such as "1.5"; a value it rejects is logged and the factor
        // stays as it was.
        value = props.getProperty(prefix + "scale-factor");
        if (StringUtils.isNotBlank(value)) {
            try {
                setScaleFactor(Double.valueOf(value));
            } catch (Exception e) {
                logger.warn("Invalid scale-factor, using the default. {}", value, e);
            }
        }

        // This changes the JVM-wide default locale rather than a field of this object, so it
        // affects every later locale-sensitive call in the process.
        value = props.getProperty(prefix + "locale");
        if (StringUtils.isNotBlank(value)) {
            try {
                final String[] localeInfo = value.split("_");
                if (localeInfo.length >= 2) {
                    // Only the first two parts are used: "en_US" gives language en and country US,
                    // and "en_US_POSIX" also gives en, US. "fr" has one part and becomes the
                    // language alone.
                    Locale.setDefault(new Locale(localeInfo[0], localeInfo[1]));
                } else {
                    Locale.setDefault(new Locale(value));
                }
            } catch (Exception e) {
                logger.warn("Invalid locale value: {}", value, e);
            }
        }

        // Matched by parseGuiStyle; an unknown value logs the valid style names and leaves the
        // style unchanged.
        value = props.getProperty(prefix + "release-cancel-gui-style");
        if (StringUtils.isNotBlank(value)) {
            ReleaseCancelGuiStyleEnum guiStyle = parseGuiStyle(value);
            if (guiStyle == null) {
                StringBuilder guiStyleString = new StringBuilder();
                List<ReleaseCancelGuiStyleEnum> styles = ReleaseCancelGuiStyleEnum.getEnumList();
                for (ReleaseCancelGuiStyleEnum style : styles) {
                    // StringBuilder.isEmpty is true only for the first style, so the names come
                    // out separated by ", " with no leading separator.
                    if( guiStyleString.isEmpty()) {
                        guiStyleString.append(style.getName());
                    } else {
                        guiStyleString.append(", ").append(style.getName());
                    }
                }
                logger.warn("Invalid release cancel gui style: {}. Must be one of: {}", value, guiStyleString);
            } else {
                setReleaseCancelGuiStyle(guiStyle);
            }
        }

        // The property is read a second time and stored untrimmed; the trimmed form is used only
        // for the blank check.
        value = props.getProperty(prefix + "lockdir");
        if (StringUtils.isNotBlank(value)) {
            setLockDirectory(props.getProperty(prefix + "lockdir"));
        }

        // Both keys feed one comma list. StringUtils.split drops empty pieces, so when either key
        // is missing the extra comma adds no entry, and "," alone gives no plugins.
        value = StringUtils.trimToEmpty(props.getProperty(prefix + "plugins"));
        value = value + "," + StringUtils.trimToEmpty(props.getProperty(prefix + "authentication-provider"));
        String[] plugins = StringUtils.split(value, ",");
        for(String plugin : plugins) {
            try {
                // Each entry is taken as a class name and loaded by Class.forName; loading or
                // instantiation failures are logged per entry and the loop moves on.
                Class<?> pluginClass = Class.forName(plugin);

                if (AuthenticationProvider.class.isAssignableFrom(pluginClass)) {
                    // Each matching class is instantiated through its no-argument constructor and
                    // replaces any provider set before it, so with several only the last one
                    // listed is kept.
                    _authenticationProvider = (AuthenticationProvider)pluginClass.newInstance();
                } else {
                    logger.error("Unknown plugin: {}.  Plugin will not be enabled.", plugin);
                }
            } catch (Exception e) {
                logger.error("Unable to find the plugin: {}.  Plugin will not be enabled.", plugin, e);
            }
        }

        // Stricter than the other flags: only the exact text Y, in either case after trimming,
        // gives true, so "yes" turns auto detection off.
        value = props.getProperty(prefix + "auto-detect-theme");
        if (StringUtils.isNotBlank(value)) {
            setAutoDetectTheme("Y".equalsIgnoreCase(StringUtils.trimToEmpty(value)));
        }
    }

    /**
     * Trims and lowercases both sides with the US locale before comparing names; returns null for
     * an unknown or blank value.
     */
    @Nullable
    private ReleaseCancelGuiStyleEnum parseGuiStyle(String guiStyle) {
        guiStyle = StringUtils.trimToEmpty(guiStyle);
        guiStyle = LocaleUtils.lowerCaseUSLocale(guiStyle);
        List<ReleaseCancelGuiStyleEnum> styles = ReleaseCancelGuiStyleEnum.getEnumList();
        for(ReleaseCancelGuiStyleEnum style : styles) {
            if( LocaleUtils.lowerCaseUSLocale(style.getName()).equals(guiStyle)) {
                return style;
            }
        }
        return null;
    }


    /**
     * Loads client-machine-aliases.properties and adds its entries to the alias map without
     * clearing it first, so a second load merges and repeated keys take the newer alias.
     */
    synchronized void loadMachineAliases() {
        final Properties p = ReleaseStationUtils.loadPropertiesFile("client-machine-aliases.properties",
                false,
                true,
                false);
        // A null result means there is nothing to load; the map keeps whatever it already holds.
        if (p == null) {
            logger.debug("No machine aliases to load");
            return;
        }

        for (Map.Entry<Object, Object> entry : p.entrySet()) {
            // Keys are trimmed and lowercased, so "PC-01 " and "pc-01" end up as the same entry.
            String machine = StringUtils.lowerCase(StringUtils.trimToEmpty((String) entry.getKey()));
            String alias = StringUtils.trimToEmpty((String) entry.getValue());

            // Entries with a blank machine name or a blank alias are skipped.
            if (StringUtils.isNotBlank(machine) && StringUtils.isNotBlank(alias)) {
                logger.debug("Adding alias for machine: {}, alias: {}", machine, alias);
                _machineAliases.put(machine, alias);
            }
        }
    }

    synchronized String getServerName() {
        return _serverName;
    }

    private synchronized void setServerName(String serverName) {
        _serverName = serverName;
    }

    synchronized int getServerSSLPort() {
        return _serverSSLPort;
    }

    synchronized void setServerSSLPort(int sslPort) {
        _serverSSLPort = sslPort;
    }

    synchronized String getServerIP() {
        return _serverIP;
    }

    private synchronized void setServerIP(String serverIP) {
        _serverIP = serverIP;
    }

    /**
     * Returns the tri-state value: null when no explicit full-screen choice was configured.
     */
    @Nullable
    synchronized Boolean isFullScreen() {
        return _fullScreen;
    }

    private synchronized void setFullScreen(@Nullable Boolean fullScreen) {
        _fullScreen = fullScreen;
    }

    synchronized boolean isOnScreenKeyboardEnabled() {
        return _onScreenKeyboardEnabled;
    }

    private synchronized void setOnScreenKeyboardEnabled(boolean enabled) {
        _onScreenKeyboardEnabled = enabled;
    }

    boolean isDisplayOnScreenKeyboardAlways() {
        return _displayOnScreenKeyboardAlways;
    }

    private void setDisplayOnScreenKeyboardAlways(boolean displayOnScreenKeyboardAlways) {
        _displayOnScreenKeyboardAlways = displayOnScreenKeyboardAlways;
    }

    @Nullable
    String getOnScreenKeyboardPath() {
        return _onScreenKeyboardPath;
    }

    private void setOnScreenKeyboardPath(String onScreenKeyboardPath) {
        _onScreenKeyboardPath = onScreenKeyboardPath;
    }

    synchronized Color getBackgroundColor() {
        return _backgroundColor;
    }

    private synchronized void setBackgroundColor(Color backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    synchronized String getLogoFileName() {
        return _logoFileName;
    }

    private synchronized void setLogoFileName(String logoFileName) {
        _logoFileName = logoFileName;
    }

    public synchronized String getTitle() {
        return _title;
    }

    public synchronized void setTitle(String title) {
        _title = title;
    }

    public synchronized String getInstructions() {
        return _instructions;
    }

    public synchronized void setInstructions(String instructions) {
        _instructions = instructions;
    }

    synchronized String getCardAndUsernameInstructions() {
        return _cardAndUsernameInstructions;
    }

    private synchronized void setCardAndUsernameInstructions(String cardAndUsernameInstructions) {
        _cardAndUsernameInstructions = cardAndUsernameInstructions;
    }

    synchronized String getUsernameLabel() {
        return _usernameLabel;
    }

    private synchronized void setUsernameLabel(String label) {
        _usernameLabel = label;
    }

    synchronized String getPasswordLabel() {
        return _passwordLabel;
    }

    private synchronized void setPasswordLabel(String label) {
        _passwordLabel = label;
    }

    synchronized boolean isObscureCardInputField() {
        return _obscureCardInputField;
    }

    private synchronized void setObscureCardInputField(boolean obscure) {
        _obscureCardInputField = obscure;
    }

    synchronized Color getFontColor() {
        return _fontColor;
    }

    private synchronized void setFontColor(Color fontColor) {
        _fontColor = fontColor;
    }

    synchronized Color getWarningFontColor() {
        return _warningFontColor;
    }

    public synchronized void setWarningFontColor(Color warningFontColor) {
        _warningFontColor = warningFontColor;
    }

    synchronized Color getErrorFontColor() {
        return _errorFontColor;
    }

    public synchronized void setErrorFontColor(Color errorFontColor) {
        _errorFontColor = errorFontColor;
    }

    synchronized Vector<String> getPrintersToDisplay() {
        return _printersToDisplay;
    }

    public synchronized void setPrintersToDisplay(Vector<String> printersToDisplay) {
        _printersToDisplay = printersToDisplay;
    }

    synchronized Vector<String> getReleaseToQueues() {
        return _releaseToQueues;
    }

    public synchronized void setReleaseToQueues(Vector<String> releaseToQueues) {
        _releaseToQueues = releaseToQueues;
    }

    synchronized int getMaxIdleSecs() {
        return _maxIdleSecs;
    }

    private synchronized void setMaxIdleSecs(int idleSecs) {
        _maxIdleSecs = idleSecs;
    }

    public synchronized ReleaseStationMode getMode() {
        return _mode;
    }

    /**
     * Passing null restores ReleaseAny, so getMode never returns null.
     */
    public synchronized void setMode(@Nullable ReleaseStationMode mode) {
        _mode = Objects.requireNonNullElse(mode, DEFAULT_MODE);
    }

    synchronized boolean isShowCancelAll() {
        return _showCancelAll;
    }

    private synchronized void setShowCancelAll(boolean showCancelAll) {
        _showCancelAll = showCancelAll;
    }


    synchronized boolean isShowPrintAll() {
        return _showPrintAll;
    }

    private synchronized void setShowPrintAll(boolean showPrintAll) {
        _showPrintAll = showPrintAll;
    }


    boolean isShowUserBalance() {
        return _showUserBalance;
    }

    private void setShowUserBalance(boolean showUserBalance) {
        _showUserBalance = showUserBalance;
    }


    synchronized boolean isBlockReleaseOnPrinterError() {
        return _blockReleaseOnPrinterError;
    }

    private synchronized void setBlockReleaseOnPrinterError(boolean blockReleaseOnPrinterError) {
        _blockReleaseOnPrinterError = blockReleaseOnPrinterError;
    }


    public int getAutoReleaseTimeout() {
        return _autoReleaseTimeout;
    }

    private void setAutoReleaseTimeout(int autoReleaseTimeout) {
        _autoReleaseTimeout = autoReleaseTimeout;
    }


    synchronized AutoLogoutMode getAutoLogout() {
        return _autoLogout;
    }

    private synchronized void setAutoLogout(AutoLogoutMode autoLogout) {
        _autoLogout = autoLogout;
    }

    synchronized int getServerPort() {
        return _serverPort;
    }

    private synchronized void setServerPort(int serverPort) {
        _serverPort = serverPort;
    }

    synchronized boolean isUseUserNameAuthentication() {
        return _useUserNameAuthentication;
    }

    synchronized void setUseUserNameAuthentication(boolean useUserNameAuthentication) {
        _useUserNameAuthentication = useUserNameAuthentication;
    }

    /**
     * Derived from the card mode instead of being stored: true for every mode except None.
     */
    synchronized boolean isUseCardAuthentication() {
        return _cardAuthenticationMode != CardAuthenticationMode.None;
    }

    synchronized CardAuthenticationMode getCardAuthenticationMode() {
        return _cardAuthenticationMode;
    }

    private synchronized void setCardAuthenticationMode(CardAuthenticationMode mode) {
        _cardAuthenticationMode = mode;
    }

    synchronized boolean isPINRequired() {
        return _pinRequired;
    }

    private synchronized void setPINRequired(boolean pinRequired) {
        _pinRequired = pinRequired;
    }

    synchronized boolean isEnableManualCardEntry() {
        return _enableManualCardEntry;
    }

    private synchronized void setEnableManualCardEntry(boolean manualCardEntry) {
        _enableManualCardEntry = manualCardEntry;
    }

    synchronized boolean isUseAnonymousAuthentication() {
        return _useAnonymousAuthentication;
    }

    private synchronized void setUseAnonymousAuthentication(boolean useAnonymousAuthentication) {
        _useAnonymousAuthentication = useAnonymousAuthentication;
    }

    synchronized String getAnonymousUsername() {
        return _anonymousUsername;
    }

    private synchronized void setAnonymousUsername(String anonymousUsername) {
        _anonymousUsername = anonymousUsername;
    }

    synchronized String getAnonymousLoginButtonText() {
        return _anonymousLoginButtonText;
    }

    private synchronized void setAnonymousLoginButtonText(String anonymousLoginButtonText) {
        _anonymousLoginButtonText = anonymousLoginButtonText;
    }

    String getAnonymousLoginLabel() {
        return _anonymousLoginLabel;
    }

    private void setAnonymousLoginLabel(String anonymousLoginLabel) {
        _anonymousLoginLabel = anonymousLoginLabel;
    }


    @Nullable
    AuthenticationProvider getAuthenticationProvider() {
        return _authenticationProvider;
    }

    /**
     * Replaces any provider created by the plugin loading in loadFromProperties.
     */
    public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    synchronized String getCardNumberHeader() {
        return _cardNumberHeader;
    }

    private synchronized void setCardNumberHeader(String cardNumberHeader) {
        _cardNumberHeader = cardNumberHeader;
    }

    synchronized String getCardNumberTrailer() {
        return _cardNumberTrailer;
    }

    private synchronized void setCardNumberTrailer(String cardNumberTrailer) {
        _cardNumberTrailer = cardNumberTrailer;
    }

    @Nullable
    synchronized Pattern getCardNumberRegex() {
        return _cardNumberRegex;
    }

    private synchronized void setCardNumberRegex(Pattern cardNumberRegex) {
        _cardNumberRegex = cardNumberRegex;
    }

    private synchronized void setCardNumberConverter(String converter) {
        _cardNumberConverter = converter;
    }

    synchronized String getCardNumberConverter() {
        return _cardNumberConverter;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up here; the loader always
     * leaves it non-null.
     */
    @Nullable
    synchronized List<String> getDisplayColumns() {
        return _displayColumns;
    }

    private synchronized void setDisplayColumns(@Nullable List<String> displayColumns) {
        _displayColumns = displayColumns;
    }

    /**
     * Empty unless loadFromProperties accepted display-column-widths; otherwise it holds one
     * fraction per display column.
     */
    synchronized List<Double> getDisplayColumnWidthWeights() {
        return _displayColumnWidthWeights;
    }

    private synchronized void setDisplayColumnWidthWeights(List<Double> displayColumnWidthWeights) {
        _displayColumnWidthWeights = displayColumnWidthWeights;
    }

    synchronized boolean isHidePrinterServerNames() {
        return _hidePrinterServerNames;
    }

    private synchronized void setHidePrinterServerNames(boolean hidePrinterServerName) {
        _hidePrinterServerNames = hidePrinterServerName;
    }

    /**
     * Returns the stored map itself; lookups should use trimmed, lowercased machine names to match
     * the keys loadMachineAliases writes.
     */
    Map<String, String> getMachineAliases() {
        return _machineAliases;
    }

    void setMachineAliases(Map<String, String> machineAliases) {
        _machineAliases = machineAliases;
    }

    @Nullable
    synchronized Double getScaleFactor() {
        return _scaleFactor;
    }

    private synchronized void setScaleFactor(Double scaleFactor) {
        _scaleFactor = scaleFactor;
    }

    synchronized ReleaseCancelGuiStyleEnum getReleaseCancelGuiStyle() {
        return _releaseCancelGuiStyle;
    }

    private synchronized void setReleaseCancelGuiStyle(ReleaseCancelGuiStyleEnum releaseCancelGuiStyle) {
        _releaseCancelGuiStyle = releaseCancelGuiStyle;
    }

    synchronized boolean isCardSelfRegistrationEnabled() {
        return _cardSelfRegistrationEnabled;
    }

    private synchronized void setCardSelfRegistrationEnabled(boolean cardSelfRegistrationEnabled) {
        _cardSelfRegistrationEnabled = cardSelfRegistrationEnabled;
    }

    synchronized boolean isCardSelfRegistrationConfirm() {
        return _cardSelfRegistrationConfirm;
    }

    private synchronized void setCardSelfRegistrationConfirm(boolean cardSelfRegistrationConfirm) {
        _cardSelfRegistrationConfirm = cardSelfRegistrationConfirm;
    }

    synchronized boolean isCardSelfAssociationEnabled() {
        return _cardSelfAssociationEnabled;
    }

    private synchronized void setCardSelfAssociationEnabled(boolean cardSelfAssociationEnabled) {
        _cardSelfAssociationEnabled = cardSelfAssociationEnabled;
    }

    synchronized boolean isCardSelfRegistrationRequestPin() {
        return _cardSelfRegistrationRequestPin;
    }

    private synchronized void setCardSelfRegistrationRequestPin(boolean cardSelfRegistrationRequestPin) {
        _cardSelfRegistrationRequestPin = cardSelfRegistrationRequestPin;
    }

    synchronized Pattern getCardSelfRegistrationAllowedCardRegex() {
        return _cardSelfRegistrationAllowedCardRegex;
    }

    private synchronized void setCardSelfRegistrationAllowedCardRegex(Pattern cardSelfRegistrationAllowedCardRegex) {
        _cardSelfRegistrationAllowedCardRegex = cardSelfRegistrationAllowedCardRegex;
    }

    boolean isCardSelfRegistrationDisplayUsername() {
        return _cardSelfRegistrationDisplayUsername;
    }

    private void setCardSelfRegistrationDisplayUsername(boolean cardSelfRegistrationDisplayUsername) {
        _cardSelfRegistrationDisplayUsername = cardSelfRegistrationDisplayUsername;
    }

    synchronized String getLockDirectory() {
        return _lockDirectory;
    }

    private synchronized void setLockDirectory(String lockDirectory) {
        _lockDirectory = lockDirectory;
    }

    synchronized boolean isAutoDetectTheme() {
        return _autoDetectTheme;
    }

    private synchronized void setAutoDetectTheme(boolean autoDetectTheme) {
        this._autoDetectTheme = autoDetectTheme;
    }

    synchronized int getLoginInputResetTime() {
        return _loginInputResetTime;
    }

    private synchronized void setLoginInputResetTime(int loginInputResetTime) {
        _loginInputResetTime = loginInputResetTime;
    }

    private synchronized void setCardInputResetTime(int cardInputResetTime) {
        _cardInputResetTime = cardInputResetTime;
    }

    synchronized int getCardInputResetTime() {
        return _cardInputResetTime;
    }

    /**
     * Lists every field through reflection, so fields added later appear automatically.
     */
    @Override
    public synchronized String toString() {
        // Use reflection to build a string version of the object
        return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
}

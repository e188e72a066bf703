/*
 * Declares the licensing service contract and the value types it works with. License holds the
 * parsed attributes of an installed license, ModuleLicenseStatus holds the licensed, enabled and
 * expiry state of one module, LicenseStatusEnum names the outcomes of license checks, and
 * LicenseUpdateExpiryPolicy says what updates allow once their window closes. A License builds one
 * ModuleLicenseStatus for each module of ApplicationModuleEnum.getEnumList when it is constructed
 * and keeps those same objects for its lifetime; setLicensedModules only flips flags on them.
 * Extras are name/value pairs whose names need one of three prefixes and whose values must parse
 * as integers. Many License accessors synchronize on the instance, and its collections are
 * synchronized wrappers.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates API to manage access to content of license file
 */
public interface LicenseManager {

    // ------------------------------------------------------------------------
    // Local constants

    /**
     * The license file name
     */
    String LICENSE_FILE_NAME = "application.license";

    // ------------------------------------------------------------------------
    // Public methods

    /**
     * Return the License encapsulating the various state parts of the user's license.
     * 
     * @return - the encapsulation of the license.
     */
    License getLicence();

    /**
     * Return the License encapsulating the various state parts of the user's license, without performing a
     * user-count check.
     * 
     * @return - the encapsulation of the license.
     */
    License getLicenceWithoutUserCountCheck();

    /**
     * Install a new license (this is likely a file upload).
     * 
     * @param newLicence - the new license. This must be in the expected license format
     * @return - the resulting license status together with an informational message
     */
    Pair<LicenseStatusEnum, String> installLicense(File newLicence);

    /**
     * Enforces the licensed limit of Advanced Client connections.
     * 
     * @return the previous number of allowed Advanced Client connections
     */
    int enforceAdvancedClientLicenseLimit();

    // ------------------------------------------------------------------------
    // Module licensing
    // ------------------------------------------------------------------------

    /**
     * Sets whether a module is enabled or disabled (e.g. not used by the application).
     * 
     * @param module -
     * @param enabled -
     * @return - whether the module was updated.
     */
    boolean setModuleEnabled(ApplicationModuleEnum module, boolean enabled);

    /**
     * @param module
     * @return - true when the module is enabled.
     */
    boolean isModuleEnabled(ApplicationModuleEnum module);

    /**
     * Query the status of the specified module.
     * 
     * @param module - the module of interest
     * @return -
     */
    ModuleLicenseStatus getModuleStatus(ApplicationModuleEnum module);

    /**
     * Should be called when the server is starting up to initialise the licensing state.
     */
    public void initialiseLicensing();

    /**
     * @return The count of the licensed users.
     */
    public int getCurrentUserCount();

    // ------------------------------------------------------------------------
    // Nested Types

    /**
     * Encapsulate all current licensing info and presented here for easy access.
     */
    public static class License {

        // ------------------------------------------------------------------------------
        // Extra feature names. Each one also needs a display name in EXTRAS_DISPLAY_NAME
        // (see the static initializer below).

        // Payment gateway modules
        public static final String EXTRA_PAYMENT_GATEWAYS_AUTHORIZE_NET = "payment-gateways-authorize-net";
        /**
         * Each extra name is a key in the parsed extras map and in EXTRAS_DISPLAY_NAME, and it
         * must begin with a prefix that isValidExtraName accepts, or loading this class fails in
         * the static initializer.
         */
        public static final String EXTRA_PAYMENT_GATEWAYS_BARCLAYCARD = "payment-gateways-barclaycard";
        public static final String EXTRA_PAYMENT_GATEWAYS_BLACKBOARD = "payment-gateways-blackboard";
        public static final String EXTRA_PAYMENT_GATEWAYS_CARDSMITH = "payment-gateways-cardsmith";
        public static final String EXTRA_PAYMENT_GATEWAYS_CASHNET = "payment-gateways-cashnet";
        public static final String EXTRA_PAYMENT_GATEWAYS_CBORD = "payment-gateways-cbord";
        public static final String EXTRA_PAYMENT_GATEWAYS_COMMWEB = "payment-gateways-commweb";
        public static final String EXTRA_PAYMENT_GATEWAYS_CARTADIS_CPAD = "payment-gateways-cartadis-cpad";
        public static final String EXTRA_PAYMENT_GATEWAYS_COPICODE_IP = "payment-gateways-copicode-ip";
        public static final String EXTRA_PAYMENT_GATEWAYS_CYBER_SOURCE = "payment-gateways-cybersource";
        public static final String EXTRA_PAYMENT_GATEWAYS_HEARTLAND = "payment-gateways-heartland";
        public static final String EXTRA_PAYMENT_GATEWAYS_ITC_VALUE_LOADER = "payment-gateways-itc";
        public static final String EXTRA_PAYMENT_GATEWAYS_ITS_GTS_02 = "payment-gateways-its-gts-02";
        public static final String EXTRA_PAYMENT_GATEWAYS_JAMEX_NETPAD = "payment-gateways-jamex-netpad";
        public static final String EXTRA_PAYMENT_GATEWAYS_MY_STUDENT_ACCOUNT = "payment-gateways-my-student-account";
        public static final String EXTRA_PAYMENT_GATEWAYS_MONERIS = "payment-gateways-moneris";
        public static final String EXTRA_PAYMENT_GATEWAYS_NELNET = "payment-gateways-nelnet";
        public static final String EXTRA_PAYMENT_GATEWAYS_NUVISION = "payment-gateways-nuvision";
        public static final String EXTRA_PAYMENT_GATEWAYS_PAYEX = "payment-gateways-payex";
        public static final String EXTRA_PAYMENT_GATEWAYS_PAYPAL_PAYFLOW = "payment-gateways-paypal-payflow";
        public static final String EXTRA_PAYMENT_GATEWAYS_PAYPAL_WPS = "payment-gateways-paypal-wps";
        public static final String EXTRA_PAYMENT_GATEWAYS_PC_PAY = "payment-gateways-pc-pay";
        public static final String EXTRA_PAYMENT_GATEWAYS_RBS_WORLDPAY = "payment-gateways-rbs-worldpay";
        public static final String EXTRA_PAYMENT_GATEWAYS_REALEX_RR = "payment-gateways-realex-rr";
        public static final String EXTRA_PAYMENT_GATEWAYS_SELECTEC = "payment-gateways-selectec";
        public static final String EXTRA_PAYMENT_GATEWAYS_TOUCHMATE = "payment-gateways-touchmate";
        public static final String EXTRA_PAYMENT_GATEWAYS_TOUCHNET = "payment-gateways-touchnet";
        public static final String EXTRA_PAYMENT_GATEWAYS_TXN_FILE = "payment-gateways-txn-file";
        public static final String EXTRA_PAYMENT_GATEWAYS_MONWA = "payment-gateways-monwa";
        public static final String EXTRA_PAYMENT_GATEWAYS_VCC = "payment-gateways-vcc";

        // External device modules
        public static final String EXTRA_EXT_DEVICES_BIOSTORE = "ext-devices-biostore";
        /**
         * Device extras use the ext-devices- prefix; some devices also have a payment-gateways-
         * constant under a different name, so the two are distinct keys in the extras map.
         */
        public static final String EXTRA_EXT_DEVICES_CARTADIS_CPAD = "ext-devices-cartadis-cpad";
        public static final String EXTRA_EXT_DEVICES_COPICODE_IP = "ext-devices-copicode-ip";
        public static final String EXTRA_EXT_DEVICES_ITC_COPIER_TERM = "ext-devices-itc";
        public static final String EXTRA_EXT_DEVICES_GENERIC = "ext-devices-generic";
        public static final String EXTRA_EXT_DEVICES_JAMEX_NETPAD = "ext-devices-jamex-netpad";
        public static final String EXTRA_EXT_DEVICES_RICOH = "ext-devices-ricoh";
        public static final String EXTRA_EXT_DEVICES_LEXMARK_MFD = "ext-devices-lexmark";
        public static final String EXTRA_EXT_DEVICES_LEXMARK_PRINTER = "ext-devices-lexmark-prn";
        public static final String EXTRA_EXT_DEVICES_TOSHIBA_PRINTER = "ext-devices-toshiba-prn";
        public static final String EXTRA_EXT_DEVICES_DELL_MFD = "ext-devices-dell";
        public static final String EXTRA_EXT_DEVICES_DELL_PRINTER = "ext-devices-dell-prn";
        public static final String EXTRA_EXT_DEVICES_OKI_MFD = "ext-devices-oki";
        public static final String EXTRA_EXT_DEVICES_OKI_PRINTER = "ext-devices-oki-prn";
        public static final String EXTRA_EXT_DEVICES_SAMSUNG = "ext-devices-samsung";
        public static final String EXTRA_EXT_DEVICES_PRINT_RELEASE_CARD = "ext-devices-print-release-card";
        public static final String EXTRA_EXT_DEVICES_HP = "ext-devices-hp";
        public static final String EXTRA_EXT_DEVICES_TOSHIBA = "ext-devices-toshiba";
        public static final String EXTRA_EXT_DEVICES_BROTHER = "ext-devices-brother";
        public static final String EXTRA_EXT_DEVICES_XEROX = "ext-devices-xerox";
        public static final String EXTRA_EXT_DEVICES_FUJI_XEROX = "ext-devices-fuji-xerox";
        public static final String EXTRA_EXT_DEVICES_KONICA_MINOLTA = "ext-devices-konica-minolta";
        public static final String EXTRA_EXT_DEVICES_KYOCERA_MITA = "ext-devices-kyocera-mita";
        public static final String EXTRA_EXT_DEVICES_SELECTEC = "ext-devices-selectec";
        public static final String EXTRA_EXT_DEVICES_SHARP_OSA = "ext-devices-sharp-osa";
        public static final String EXTRA_EXT_DEVICES_VCC = "ext-devices-vcc";

        // Other modules
        public static final String EXTRA_EXT_PAPERLESS_WIDGET = "extra-paper-less-widget";

        /**
         * Built once in the static initializer as an unmodifiable copy of the display-name map's
         * keys; setExtraValue checks only the prefix, so a stored extra need not be in this set.
         */
        public static final Set<String> ALLOWED_EXTRAS;
        /**
         * An unmodifiable wrapper around the initializer's local map, which nothing else holds
         * once the initializer finishes, so its contents cannot change after class load.
         */
        public static final Map<String, String> EXTRAS_DISPLAY_NAME;

        /**
         * The logger is keyed to the outer LicenseManager interface, not to License; within this
         * class only getOrganizationType uses it.
         */
        private static final Log logger = LogFactory.getLog(LicenseManager.class);

        /**
         * The value is stored as passed to setOrganizationType, except that getOrganizationType
         * reports Professional for the ChargeBack edition whatever was stored.
         */
        public enum OrganizationType {
            Commercial,
            Educational,
            Professional
        }

        // ------------------------------------------------------------------------
        // Data

        private boolean _trialLicense = false;
        private ApplicationEdition _edition;
        private String _brand;
        private String _organizationName;
        private String _uniqueID;
        /**
         * These three user counts are set independently and none is derived from another here;
         * toString prints the database count only when it is above zero.
         */
        private int _numberOfLicensedUsers;
        private int _numberOfPurchasedUsers;
        private int _numberOfUsersInDatabase;
        private OrganizationType _organizationType;
        /**
         * Final and synchronized; setAllowedServerHosts only adds to it, and getAllowedServerHosts
         * hands out this same set, so all callers share one mutable instance.
         */
        private final Set<String> _allowedServerHosts;

        /**
         * Both setters store the last second of the given day; a null _expiryDate means the
         * license never expires, and a null grace expiry makes the grace day count
         * Integer.MAX_VALUE.
         */
        private Date _expiryDate;
        private Date _gracePeriodExpiry;
        /**
         * The current and original licensed versions are separate plain fields; neither setter
         * changes the other.
         */
        private int _licensedVersion;
        private int _originalLicensedVersion;
        private String _issuedBy;
        private Date _issuedDate;
        /**
         * Filled in the constructor with one entry per module and never re-keyed afterwards; the
         * ModuleLicenseStatus values are shared with callers of both getModuleStatus methods.
         */
        private final Map<ApplicationModuleEnum, ModuleLicenseStatus> _moduleStatus;
        /**
         * Starts as VALID, and only setStatus changes it, so a new License reports VALID until the
         * code checking it sets another status.
         */
        private LicenseStatusEnum _status = LicenseStatusEnum.VALID;

        // Registers the number of release stations licensed for this installation
        private int _licensedReleaseStations;

        // Registers the number of Advanced clients allowed to connect
        private int _licensedAdvancedClients;

        // Order reference
        private String _orderReference = "";

        // Support coverage expires on specified date
        private Date _supportExpiryDate;

        // Date after which updates expire
        private Date _updatesExpiryDate;

        // What is allowed once the updates have expired
        private LicenseUpdateExpiryPolicy _updatesExpiryPolicy;

        // Reference to additional support information
        private int _supportInformationId = -1;

        // Unrestricted extras flag
        private boolean _unrestrictedExtras;

        // Other user-defined extras
        private final Map<String, String> _extras = Collections.synchronizedMap(new HashMap<String, String>());

        // ------------------------------------------------------------------------

        static {

            // Local map from extra name to display name; after the prefix check it becomes
            // EXTRAS_DISPLAY_NAME, and a copy of its keys becomes ALLOWED_EXTRAS.
            Map<String, String> m = new HashMap<String, String>();
            m.put(EXTRA_EXT_DEVICES_BIOSTORE, "BioStore IDPoint");
            m.put(EXTRA_EXT_DEVICES_CARTADIS_CPAD, "Cartadis cPad Connection");
            m.put(EXTRA_EXT_DEVICES_COPICODE_IP, "CopiCode IP Connection");
            m.put(EXTRA_EXT_DEVICES_GENERIC, "Generic device");
            m.put(EXTRA_EXT_DEVICES_ITC_COPIER_TERM, "ITC Systems Copier Terminal");
            m.put(EXTRA_EXT_DEVICES_JAMEX_NETPAD, "Jamex Netpad");
            m.put(EXTRA_EXT_DEVICES_RICOH, "Ricoh Embedded");
            m.put(EXTRA_EXT_DEVICES_LEXMARK_MFD, "Lexmark MFP Embedded");
            m.put(EXTRA_EXT_DEVICES_LEXMARK_PRINTER, "Lexmark Printer Embedded");
            m.put(EXTRA_EXT_DEVICES_TOSHIBA_PRINTER, "Toshiba Printer Embedded");
            m.put(EXTRA_EXT_DEVICES_DELL_MFD, "Dell MFP Embedded");
            m.put(EXTRA_EXT_DEVICES_DELL_PRINTER, "Dell Printer Embedded");
            m.put(EXTRA_EXT_DEVICES_OKI_MFD, "Oki MFP Embedded");
            m.put(EXTRA_EXT_DEVICES_OKI_PRINTER, "Oki Printer Embedded");
            m.put(EXTRA_EXT_DEVICES_SAMSUNG, "Samsung Embedded");
            m.put(EXTRA_EXT_DEVICES_PRINT_RELEASE_CARD, "Fast Release Connection");
            m.put(EXTRA_EXT_DEVICES_HP, "HP Embedded");
            m.put(EXTRA_EXT_DEVICES_SHARP_OSA, "Sharp OSA Embedded");
            m.put(EXTRA_EXT_DEVICES_SELECTEC, "m3i Maestro");
            m.put(EXTRA_EXT_DEVICES_VCC, "Boscop VCC Connection");

            m.put(EXTRA_EXT_DEVICES_TOSHIBA, "Toshiba Embedded");
            m.put(EXTRA_EXT_DEVICES_BROTHER, "Brother Embedded");
            m.put(EXTRA_EXT_DEVICES_XEROX, "Xerox Embedded");
            m.put(EXTRA_EXT_DEVICES_FUJI_XEROX, "Fuji Xerox (MyPrints) Embedded");
            m.put(EXTRA_EXT_DEVICES_KONICA_MINOLTA, "Konica Minolta Embedded");
            m.put(EXTRA_EXT_DEVICES_KYOCERA_MITA, "Kyocera Mita Embedded");

            m.put(EXTRA_PAYMENT_GATEWAYS_AUTHORIZE_NET, "Authorized.Net Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_BARCLAYCARD, "Barclaycard ePDQ CPI Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_BLACKBOARD, "Blackboard Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_CARDSMITH, "Cardsmith Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_CASHNET, "CASHNet Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_CBORD, "CBORD Odyssey/CSGOLD Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_COMMWEB, "CommWeb Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_CARTADIS_CPAD, "Cartadis cPad Value Loader");
            m.put(EXTRA_PAYMENT_GATEWAYS_COPICODE_IP, "CopiCode IP Cash Loader");
            m.put(EXTRA_PAYMENT_GATEWAYS_CYBER_SOURCE, "CyberSource Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_HEARTLAND, "Heartland Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_ITC_VALUE_LOADER, "ITC Systems Value Loader");
            m.put(EXTRA_PAYMENT_GATEWAYS_ITS_GTS_02, "ITS GTS Kiosk");
            m.put(EXTRA_PAYMENT_GATEWAYS_JAMEX_NETPAD, "Jamex Netpad Pay Station");
            m.put(EXTRA_PAYMENT_GATEWAYS_MY_STUDENT_ACCOUNT, "My Student Account Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_MONERIS, "Moneris Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_NELNET, "Nelnet Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_NUVISION, "NuVision Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_PAYEX, "Payex Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_PAYPAL_PAYFLOW, "PayPal Payflow Link Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_PAYPAL_WPS, "PayPal Standard Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_PC_PAY, "PC Paystation");
            m.put(EXTRA_PAYMENT_GATEWAYS_RBS_WORLDPAY, "RBS WorldPay Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_REALEX_RR, "Realex Realauth Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_SELECTEC, "m3i Maestro Value Loader");
            m.put(EXTRA_PAYMENT_GATEWAYS_TOUCHMATE, "Touchmate Kiosk");
            m.put(EXTRA_PAYMENT_GATEWAYS_TOUCHNET, "TouchNet uPay Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_TXN_FILE, "Transaction File Payment Gateway");
            m.put(EXTRA_PAYMENT_GATEWAYS_MONWA, "Monitor WA Kiosk");
            m.put(EXTRA_PAYMENT_GATEWAYS_VCC, "Boscop VCA Cash Loader");

            m.put(EXTRA_EXT_PAPERLESS_WIDGET, "Paper-Less Widget");

            // --------------------------------------------------------------------------

            for (String extraName : m.keySet()) {
                // A constant with a bad prefix makes the static initializer throw, which the JVM
                // reports as ExceptionInInitializerError on first use of License, so a mistyped
                // new extra fails as soon as the class loads.
                if (!isValidExtraName(extraName)) {
                    throw new IllegalArgumentException("Invalid extra name: " + extraName);
                }
            }
            // A HashSet copy is taken rather than the keySet view, so ALLOWED_EXTRAS does not
            // depend on the map object.
            ALLOWED_EXTRAS = Collections.unmodifiableSet(new HashSet<String>(m.keySet()));
            EXTRAS_DISPLAY_NAME = Collections.unmodifiableMap(m);
        }

        // ------------------------------------------------------------------------
        // Constructor

        public License() {

            // Both collections are synchronized wrappers, so each single call on them is atomic
            // even from the accessors that do not synchronize on the License.
            _moduleStatus = Collections.synchronizedMap(new HashMap<ApplicationModuleEnum, ModuleLicenseStatus>());
            _allowedServerHosts = Collections.synchronizedSet(new HashSet<String>());
            // Every listed module gets a status object that starts unlicensed, disabled and
            // without an expiry date, so a lookup for a listed module never returns null.
            for (ApplicationModuleEnum module : ApplicationModuleEnum.getEnumList()) {
                _moduleStatus.put(module, new ModuleLicenseStatus(module));
            }
        }

        // ------------------------------------------------------------------------
        // Methods

        public synchronized boolean isExpired() {

            // No expiry date means an indefinite license, and an indefinite license is never
            // expired.
            if (getExpiryDate() == null) {
                return false;
            }

            // Because setExpiryDate stores the last second of the day, a license still counts as
            // current for the whole of its expiry day.
            return getExpiryDate().before(new Date());
        }

        /**
         * Returns Integer.MAX_VALUE for an indefinite license; otherwise it returns
         * DateTimeUtils.daysBetween from the expiry date to now, clamped so the result is never
         * negative.
         */
        public synchronized int getDaysRemaining() {

            Date expDate = getExpiryDate();

            if (expDate == null) {
                return Integer.MAX_VALUE;
            }
            return Math.max(DateTimeUtils.daysBetween(expDate, new Date()), 0);
        }

        /**
         * This is the same null-expiry test that isExpired and getDaysRemaining use for the
         * never-expiring case.
         */
        public synchronized boolean isIndefinite() {

            return (getExpiryDate() == null);
        }

        /**
         * Joins the names of the licensed modules with bare commas, so licensed modules A and B
         * give A,B and no licensed modules give an empty string; the order follows the HashMap
         * iteration of _moduleStatus and is not fixed.
         */
        public synchronized String getLicensedModulesString() {

            StringBuilder mods = new StringBuilder();
            int licensedCount = 0;
            for (ApplicationModuleEnum module : getLicensedModules()) {
                // The counter only decides whether a comma goes before a name, which happens for
                // each name after the first.
                if (licensedCount == 0) {
                    mods.append(module.getName());
                } else {
                    mods.append(',').append(module.getName());
                }
                licensedCount++;
            }
            return mods.toString();
        }

        /**
         * Works like getDaysRemaining but for the grace period: with no grace expiry it returns
         * Integer.MAX_VALUE, otherwise whole days clamped at zero.
         */
        public synchronized int getGracePeriodDaysRemaining() {

            Date expDate = getGracePeriodExpiry();
            if (expDate == null) {
                return Integer.MAX_VALUE;
            }

            return Math.max(DateTimeUtils.daysBetween(expDate, new Date()), 0);
        }

        public synchronized LicenseStatusEnum getStatus() {

            return _status;
        }

        public synchronized void setStatus(LicenseStatusEnum status) {

            _status = status;
        }

        public synchronized ApplicationEdition getEdition() {

            return _edition;
        }

        public synchronized void setEdition(ApplicationEdition edition) {

            _edition = edition;
        }

        /**
         * The brand accessors do not synchronize on the instance, unlike the edition accessors
         * beside them.
         */
        public String getBrand() {
            return _brand;
        }

        public void setBrand(String brand) {
            this._brand = brand;
        }

        /**
         * Each call returns a new list, but the ModuleLicenseStatus objects in it are the live
         * ones, so changing them changes this license.
         */
        public synchronized List<ModuleLicenseStatus> getModuleStatus() {

            return new ArrayList<ModuleLicenseStatus>(_moduleStatus.values());
        }

        /**
         * Collects the modules whose status is flagged licensed into a new list, ordered by the
         * map's iteration.
         */
        public synchronized List<ApplicationModuleEnum> getLicensedModules() {

            List<ApplicationModuleEnum> licensed = new ArrayList<ApplicationModuleEnum>();

            for (ModuleLicenseStatus status : _moduleStatus.values()) {
                if (status.isLicensed()) {
                    licensed.add(status.getModule());
                }
            }
            return licensed;
        }

        /**
         * Replaces rather than adds: each tracked module becomes licensed exactly when the
         * collection contains it, so modules left out of the argument become unlicensed, and
         * entries for untracked modules are ignored.
         */
        public synchronized void setLicensedModules(Collection<ApplicationModuleEnum> licensedModules) {

            for (ModuleLicenseStatus status : _moduleStatus.values()) {
                status.setLicensed(licensedModules.contains(status.getModule()));
            }
        }

        public synchronized String getOrganizationName() {

            return _organizationName;
        }

        public synchronized void setOrganizationName(String organizationName) {

            // trimToEmpty turns null into an empty string and strips surrounding whitespace, so
            // after this call the organization name is never null.
            _organizationName = StringUtils.trimToEmpty(organizationName);
        }

        public synchronized String getUniqueID() {

            return _uniqueID;
        }

        public synchronized void setUniqueID(String uniqueID) {

            _uniqueID = uniqueID;
        }

        // ---------------------------------------------------------------------------

        public static boolean isValidExtraName(String name) {
            // A name is valid by prefix alone (extra-, payment-gateways- or ext-devices-).
            // StringUtils.startsWith returns false for a null name, so null is rejected.
            return StringUtils.startsWith(name, "extra-") ||
                    StringUtils.startsWith(name, "payment-gateways-") ||
                    StringUtils.startsWith(name, "ext-devices-");
        }

        public synchronized Set<String> getExtraKeys() {
            // Returns the live key view of the synchronized map, not a copy, so it changes as
            // extras are added; getExtras returns a snapshot instead.
            return _extras.keySet();
        }

        public synchronized String getExtraValue(String name, String defaultValue) {
            // Blank values count as missing, so a null, empty or whitespace-only value yields
            // defaultValue.
            String value = _extras.get(name);
            if (StringUtils.isBlank(value)) {
                value = defaultValue;
            }
            return value;
        }

        /**
         * Parses the stored string as an int. A missing or blank value, or one that
         * Integer.parseInt rejects, yields defaultValue; for example, a stored 12 with a default
         * of 0 returns 12.
         */
        public synchronized int getExtraValue(String name, int defaultValue) {
            int value = defaultValue;
            String s = _extras.get(name);
            if (StringUtils.isNotBlank(s)) {
                try {
                    value = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            return value;
        }

        public synchronized Map<String, String> getExtras() {
            // Returns a snapshot copy, so callers can change it without affecting the license.
            return new HashMap<String, String>(_extras);
        }

        /**
         * Parses text such as name1=1, name2=2 into extras, dropping whitespace around each comma
         * and the first equals sign. Pairs already stored stay stored if a later pair throws, and
         * existing extras not named in the text are kept.
         */
        public synchronized void setExtrasFromString(String value) {
            value = StringUtils.trimToEmpty(value);
            if (value == null) {
                return;
            }
            String[] pairs = value.split("\\s*,\\s*");
            for (int i = 0; i < pairs.length; i++) {
                String pair = pairs[i];
                // Empty pieces, such as those from empty input or a leading comma, are skipped; a
                // non-empty piece with no equals sign is rejected.
                if (pair.length() == 0) {
                    continue;
                } else if (pair.indexOf('=') < 0) {
                    throw new IllegalArgumentException("Invalid extras format: " + pair + ". " +
                        "Format: <name1>=<value1>,<name2>=<value2>");
                }
                // With a limit of 2 the split happens only at the first equals sign. A pair such
                // as name= yields an empty second part and is skipped without an error instead of
                // being rejected.
                String[] s = pair.split("\\s*=\\s*", 2);
                if (s.length != 2 || StringUtils.isBlank(s[1])) {
                    continue;
                }
                // Validation happens in setExtraValue, so a bad prefix or a non-integer value
                // throws IllegalArgumentException from here.
                setExtraValue(s[0], s[1]);
            }
        }

        /**
         * Accepts any name with a valid prefix, not only names in ALLOWED_EXTRAS. The value is
         * checked with Integer.parseInt but stored as the original string, so 007 is kept as 007
         * and the int getter reads it as 7. A null value fails the parse and is rejected, and an
         * existing name is overwritten.
         */
        public synchronized void setExtraValue(String name, String value) {
            if (!isValidExtraName(name)) {
                throw new IllegalArgumentException("Extra value name '" + name + "' is not valid.");
            }
            // Ensure that value is of integer type
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Extra '" + name + "' has invalid " +
                    "value: " + value + ". Must be a number.");
            }
            _extras.put(name, value);
        }

        // ---------------------------------------------------------------------------

        public synchronized Date getExpiryDate() {

            return _expiryDate;
        }

        /**
         * @param expiryDate
         */
        public synchronized void setExpiryDate(Date expiryDate) {

            // Stores the last second of the given day, which lets isExpired treat the whole expiry
            // day as still valid.
            _expiryDate = DateTimeUtils.getLastSecondOfDay(expiryDate);
        }

        /**
         * Get the number of user licenses.
         */
        public synchronized int getNumberOfLicensedUsers() {

            return _numberOfLicensedUsers;
        }

        /**
         * Set the number of user licenses.
         */
        public synchronized void setNumberOfLicensedUsers(int numberOfLicensedUsers) {

            _numberOfLicensedUsers = numberOfLicensedUsers;
        }

        /**
         * Get the license version.
         */
        public synchronized int getLicensedVersion() {

            return _licensedVersion;
        }

        /**
         * Set the license version.
         */
        public synchronized void setLicensedVersion(int licensedVersion) {

            _licensedVersion = licensedVersion;
        }

        /**
         * Get the date the license was issued.
         */
        public synchronized Date getIssuedDate() {

            return _issuedDate;
        }

        /**
         * Set the date the license was issued.
         */
        public synchronized void setIssuedDate(Date createdDate) {

            _issuedDate = createdDate;
        }

        /**
         * Get the user who issued the license.
         */
        public synchronized String getIssuedBy() {

            return _issuedBy;
        }

        /**
         * Set the user who issued the license.
         */
        public synchronized void setIssuedBy(String issuedBy) {

            _issuedBy = StringUtils.trimToEmpty(issuedBy);
        }

        public synchronized Date getGracePeriodExpiry() {

            return _gracePeriodExpiry;
        }

        /**
         * Compares now with the stored grace expiry without the null check that
         * getGracePeriodDaysRemaining makes, so a grace expiry has to be set before this is
         * called.
         */
        public synchronized boolean hasGracePeriodExpired() {

            return (new Date()).after(getGracePeriodExpiry());
        }

        /**
         * @param userLimitGracePeriodExpiry
         */
        public synchronized void setGracePeriodExpiry(Date userLimitGracePeriodExpiry) {

            // Stored as the last second of the day, so the grace period covers the whole of its
            // final day.
            _gracePeriodExpiry = DateTimeUtils.getLastSecondOfDay(userLimitGracePeriodExpiry);
        }

        /**
         * @return the licensedReleaseStations
         */
        public synchronized int getLicensedReleaseStations() {

            return _licensedReleaseStations;
        }

        /**
         * @param pLicensedReleaseStations the licensedReleaseStations to set
         */
        public synchronized void setLicensedReleaseStations(int pLicensedReleaseStations) {

            _licensedReleaseStations = pLicensedReleaseStations;
        }

        /**
         * @return the licensedAdvancedClients
         */
        public synchronized int getLicensedAdvancedClients() {

            return _licensedAdvancedClients;
        }

        /**
         * @param pLicensedAdvancedClients the licensedAdvancedClients to set
         */
        public synchronized void setLicensedAdvancedClients(int pLicensedAdvancedClients) {

            _licensedAdvancedClients = pLicensedAdvancedClients;
        }

        /**
         * @return the orderReference
         */
        public synchronized String getOrderReference() {

            return _orderReference;
        }

        /**
         * @param pOrderReference - the order reference
         */
        public synchronized void setOrderReference(String pOrderReference) {

            _orderReference = pOrderReference;
        }

        /**
         * Always prints the core counts, limits, dates and module status. It adds the database
         * user count only when positive and the comma-joined allowed hosts only when there are
         * any. The status is printed through getName, so _status must not be null.
         */
        @Override
        public synchronized String toString() {

            ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
            tsb.append("org", _organizationName)
                    .append("users", _numberOfLicensedUsers)
                    .append("purchasedUsers", _numberOfPurchasedUsers);
            if (_numberOfUsersInDatabase > 0) {
                tsb.append("numberOfUsersInDB", _numberOfUsersInDatabase);
            }
            if (_allowedServerHosts.size() > 0) {
                tsb.append("allowedHosts", Joiner.on(",").join(_allowedServerHosts));
            }
            tsb.append("modules", getLicensedModulesString())
                    .append("version", _licensedVersion)
                    .append("releaseStations", _licensedReleaseStations)
                    .append("advancedClients", _licensedAdvancedClients)
                    .append("extras", _extras)
                    .append("expDate", _expiryDate)
                    .append("status", _status.getName())
                    .append("moduleStatus", _moduleStatus)
                    .append("supportExpiry", _supportExpiryDate);
            return tsb.toString();
        }

        /**
         * Does not synchronize on the License; it relies on the synchronized map and returns the
         * live status object, or null for a module that is not tracked.
         */
        public ModuleLicenseStatus getModuleStatus(ApplicationModuleEnum module) {
            return _moduleStatus.get(module);
        }

        public boolean isTrialLicense() {
            return _trialLicense;
        }

        public void setTrialLicense(boolean trialLicense) {
            this._trialLicense = trialLicense;
        }

        /**
         * @return the originally licensed version
         */
        public int getOriginalLicensedVersion() {

            return _originalLicensedVersion;
        }

        /**
         * @param pOriginalLicensedVersion - the originally licensed version
         */
        public void setOriginalLicensedVersion(int pOriginalLicensedVersion) {

            _originalLicensedVersion = pOriginalLicensedVersion;
        }

        /**
         * @return the supportExpiryDate, or <code>null</code> if no premium support included
         */
        public Date getSupportExpiryDate() {

            return _supportExpiryDate;
        }

        /**
         * @param pSupportExpiryDate the supportExpiryDate to set
         */
        public void setSupportExpiryDate(Date pSupportExpiryDate) {

            // A null date clears support, which hasSupportExpired reads as not expired and
            // hasCurrentPremiumSupport reads as no premium support; any other date is moved to the
            // last second of its day.
            if (pSupportExpiryDate == null) {
                _supportExpiryDate = null;
            } else {
                _supportExpiryDate = DateTimeUtils.getLastSecondOfDay(pSupportExpiryDate);
            }
        }

        /**
         * @return the support expiry validity
         */
        public boolean hasSupportExpired() {

            // A missing support date reads as not expired, the opposite default to
            // haveUpdatesExpired.
            if (_supportExpiryDate == null) {
                return false;
            }
            return (new Date()).after(_supportExpiryDate);
        }

        /**
         * @return the updatesExpiryDate, or <code>null</code> if none is set
         */
        public Date getUpdatesExpiryDate() {

            return _updatesExpiryDate;
        }

        /**
         * @param pUpdatesExpiryDate the updatesExpiryDate to set
         */
        public void setUpdatesExpiryDate(Date pUpdatesExpiryDate) {

            // Same null handling as setSupportExpiryDate: null clears the date, and any other date
            // is stored as the last second of its day.
            if (pUpdatesExpiryDate == null) {
                _updatesExpiryDate = null;
            } else {
                _updatesExpiryDate = DateTimeUtils.getLastSecondOfDay(pUpdatesExpiryDate);
            }
        }

        /**
         * Otherwise updates expire once now is past the last second of the stored day.
         */
        public boolean haveUpdatesExpired() {

            if (_updatesExpiryDate == null) {
                return true; // without an updates expiry date, updates are treated as expired
            }
            return (new Date()).after(_updatesExpiryDate);
        }

        /**
         * @return the updatesExpiryPolicy
         */
        public LicenseUpdateExpiryPolicy getUpdatesExpiryPolicy() {

            return _updatesExpiryPolicy;
        }

        /**
         * @param pUpdatesExpiryPolicy the updatesExpiryPolicy to set
         */
        public void setUpdatesExpiryPolicy(LicenseUpdateExpiryPolicy pUpdatesExpiryPolicy) {

            _updatesExpiryPolicy = pUpdatesExpiryPolicy;
        }

        /**
         * @return the number of users purchased in the order represented by this license
         */
        public final int getNumberOfPurchasedUsers() {

            return _numberOfPurchasedUsers;
        }

        /**
         * @param pNumberOfPurchasedUsers the numberOfPurchasedUsers to set
         */
        public final void setNumberOfPurchasedUsers(int pNumberOfPurchasedUsers) {

            _numberOfPurchasedUsers = pNumberOfPurchasedUsers;
        }

        /**
         * Organisation type of the license or null if unspecified. ChargeBack editions are always Professional.
         * 
         * @return the organisationType
         */
        public final OrganizationType getOrganizationType() {
            // The ChargeBack edition overrides the stored type and always reports Professional.
            // The stored value is left unchanged and is logged at debug level on each such call.
            if (this.getEdition() == ApplicationEdition.ChargeBack) {
                logger.debug("Chargeback license, setting org type to professional. Current: " + _organizationType);
                return OrganizationType.Professional;
            }
            return _organizationType;
        }

        /**
         * @param pOrganizationType the organisationType to set
         * @see #getOrganizationType()
         */
        public final void setOrganizationType(OrganizationType pOrganizationType) {

            _organizationType = pOrganizationType;
        }

        /**
         * Hostnames allowed to run the application.
         * 
         * @return the allowedServerHosts
         */
        public Set<String> getAllowedServerHosts() {
            // NOTE: This collection is synchronized set
            return _allowedServerHosts;
        }

        /**
         * Add the hosts included in the license file to the allowed hosts.
         * 
         * @param pAllowedServerHosts
         */
        public synchronized void setAllowedServerHosts(Collection<String> pAllowedServerHosts) {

            // Adds to the existing set rather than replacing it, so hosts from earlier calls
            // remain and duplicates collapse.
            for (String s : pAllowedServerHosts) {
                _allowedServerHosts.add(s);
            }
        }

        /**
         * @return the numberOfUsersInDatabase
         */
        public final int getNumberOfUsersInDatabase() {
            return _numberOfUsersInDatabase;
        }

        /**
         * @param pNumberOfUsersInDatabase the numberOfUsersInDatabase to set
         */
        public final void setNumberOfUsersInDatabase(int pNumberOfUsersInDatabase) {
            _numberOfUsersInDatabase = pNumberOfUsersInDatabase;
        }

        /**
         * @return - the supportInformationId
         */
        public int getSupportInformationId() {

            return _supportInformationId;
        }

        /**
         * @param pSupportInformationId - the supportInformationId to set
         */
        public void setSupportInformationId(int pSupportInformationId) {

            _supportInformationId = pSupportInformationId;
        }

        /**
         * @return - the support ID of the license
         * @param pTimeBombInstallationDate - the installation date.
         */
        public String getSupportId(Date pTimeBombInstallationDate) {

            // Chooses the support reference in priority order. A non-blank order reference comes
            // first, prefixed PS while premium support is current and S otherwise; for example,
            // reference 1234 with support ending tomorrow gives PS1234. isNotBlank also passes
            // over a null or whitespace reference.
            if (StringUtils.isNotBlank(getOrderReference())) {
                if (hasCurrentPremiumSupport()) {
                    return "PS" + getOrderReference();
                } else {
                    return "S" + getOrderReference();
                }
            }

            // With no order reference, a trial license or any license with an expiry date is
            // identified by T followed by the installation date as formatted by
            // Formatter.formatISODate.
            if (isTrialLicense() || getExpiryDate() != null) {
                return "T" + Formatter.formatISODate(pTimeBombInstallationDate);
            }

            // non-trial licenses without expiry or order reference use the organization name as the support reference
            return getOrganizationName();
        }

        public String getFormattedInstallDate(Date pTimeBombInstallationDate) {

            return Formatter.formatISODate(pTimeBombInstallationDate);
        }

        public boolean hasCurrentPremiumSupport() {

            // Current means a support date is set and now is not past its last second. A null date
            // yields false here, even though hasSupportExpired also returns false for it.
            return getSupportExpiryDate() != null && !hasSupportExpired();
        }

        /**
         * @return The unrestricted extras flag.
         */
        public boolean hasUnrestrictedExtras() {
            return _unrestrictedExtras;
        }

        /**
         * @param unrestrictedExtras The unrestricted extras flag.
         */
        public void setUnrestrictedExtras(boolean unrestrictedExtras) {
            this._unrestrictedExtras = unrestrictedExtras;
        }

    }

    /**
     * Every accessor synchronizes on the status instance, which is needed because a License hands
     * these same objects to its callers.
     */
    public class ModuleLicenseStatus {

        // ---------------------------------------------------------------------------
        // Data

        private ApplicationModuleEnum _module;
        private boolean _licensed;
        private boolean _enabled;
        private Date _expiryDate;

        // ---------------------------------------------------------------------------
        // Constructor

        public ModuleLicenseStatus(ApplicationModuleEnum module) {

            // A new module starts unlicensed, disabled and with no expiry date, so isExpired is
            // false and getDaysRemaining is Integer.MAX_VALUE until these fields change.
            _module = module;
            _licensed = false;
            _enabled = false;
            _expiryDate = null;
        }

        // ---------------------------------------------------------------------------
        // Methods

        public synchronized boolean isEnabled() {
            return _enabled;
        }

        public synchronized void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public synchronized Date getExpiryDate() {
            return _expiryDate;
        }

        public synchronized void setExpiryDate(Date expiryDate) {
            // Stored as the last second of the day, the same as License.setExpiryDate.
            _expiryDate = DateTimeUtils.getLastSecondOfDay(expiryDate);
        }

        public synchronized boolean isLicensed() {
            return _licensed;
        }

        public synchronized void setLicensed(boolean licensed) {
            _licensed = licensed;
        }

        public synchronized ApplicationModuleEnum getModule() {
            return _module;
        }

        public synchronized void setModule(ApplicationModuleEnum module) {
            _module = module;
        }

        /**
         * A licensed module never expires; the date only matters while the module is unlicensed.
         * For example, an unlicensed module with yesterday's expiry is expired, and setting it
         * licensed makes it not expired without changing the date.
         */
        public synchronized boolean isExpired() {
            return !_licensed && _expiryDate != null && _expiryDate.before(new Date());
        }

        public synchronized int getDaysRemaining() {

            // A licensed or undated module reports Integer.MAX_VALUE; otherwise the result is
            // DateTimeUtils.daysBetween from the expiry date to now, clamped at zero.
            if (_licensed || _expiryDate == null) {
                return Integer.MAX_VALUE;
            } else {
                return Math.max(DateTimeUtils.daysBetween(_expiryDate, new Date()), 0);
            }
        }

        @Override
        public synchronized String toString() {

            // Calls _module.getName(), so the module must not be null; neither the constructor nor
            // setModule checks this.
            return ObjectUtils.createToStringBuilder(this)
                    .append("module", _module.getName()).append("licensed", _licensed).append("enabled", _enabled)
                    .append("expiryDate", _expiryDate)
                    .toString();
        }
    }

    /**
     * A commons-lang Enum: each constant is built once in a static field, and getName returns the
     * string it was given, which is how License.toString prints the status.
     */
    public class LicenseStatusEnum extends org.apache.commons.lang.enums.Enum {

        // ---------------------------------------------------------------------------
        // Constants

        // A license exists and has not expired and is valid
        public static final LicenseStatusEnum VALID = new LicenseStatusEnum("VALID");

        // A license exists, but is not a valid license
        public static final LicenseStatusEnum INVALID = new LicenseStatusEnum("INVALID");

        // A license exists, the user quota has exceeded the grace period
        public static final LicenseStatusEnum USERS_EXCEEDED_GRACE_PERIOD =
            new LicenseStatusEnum("USERS_EXCEEDED_GRACE_PERIOD");

        // A license exists, the user quota has exceeded but within the grace period
        public static final LicenseStatusEnum USERS_EXCEEDED = new LicenseStatusEnum("USERS_EXCEEDED");

        // A license exists, but has expired.
        public static final LicenseStatusEnum EXPIRED = new LicenseStatusEnum("EXPIRED");

        // Wrong major version (applications's version vs license's version)
        public static final LicenseStatusEnum WRONG_VERSION = new LicenseStatusEnum("WRONG_VERSION");

        // Wrong major version but within the grace period
        public static final LicenseStatusEnum WRONG_VERSION_GRACE_PERIOD =
            new LicenseStatusEnum("WRONG_VERSION_GRACE_PERIOD");

        // Wrong edition
        public static final LicenseStatusEnum WRONG_EDITION = new LicenseStatusEnum("WRONG_EDITION");

        // ---------------------------------------------------------------------------
        // Methods

        protected LicenseStatusEnum(String type) {

            // The name passed here is what getName later returns for the constant.
            super(type);
        }

    }

    /**
     * Nested in an interface, so the enum is implicitly public and static.
     */
    enum LicenseUpdateExpiryPolicy {

        DENY_UPDATES, ALLOW_UPDATES_WITHIN_SAME_VERSION;

        /**
         * Maps an exact constant name to its value. Null, or any other string including a
         * different case such as deny_updates, yields null instead of an exception, so callers
         * must handle a null policy.
         */
        public static LicenseUpdateExpiryPolicy parse(String pValue) {

            if (pValue == null) {
                return null;
            }
            try {
                return LicenseUpdateExpiryPolicy.valueOf(pValue);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

}

/*
 * Models a product license and checks device, user and entitlement limits against it. License
 * holds the values read from a license file: the numeric "extras" map, module flags, counts and
 * expiry dates. SubscriptionLicense builds the same object from an entitlements summary and
 * overrides the lookups so that they read its entitlement map instead of those fields. check()
 * chains LicenseState steps to decide whether one more device of a given key may run, using the
 * static PARENT_LICENSE links to fall back to a parent key. Most License accessors synchronize on
 * the instance, and the status enums classify the outcome.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.subscriptions.AvailableEntitlement;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the license-manager operations with the value types they exchange; every nested type
 * below is a public static member, so callers reach them as LicenseManager.License,
 * LicenseManager.LicenseState and so on.
 */
public interface LicenseManager {

    public static final String PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCobEkviCWE3J2NFo5E2UQGlJCkUnoylStfmEitbXaMrpOhm0QRYlXMz42i0/WslnY6qV3rb4Q9sJP5Qxg49Zy4HGoFCv6UGnWJtt5k34hd10+jsbjCw3NEMnW/NCu2dAUNLTs9yh1WwXnU5551KgR9FQ9Gp3hZN/AF/9vYewmWoQIDAQAB";

    public static final int GRACE_PERIOD_DEVICES_DAYS = 7;

    public static final String LICENSE_FILE_NAME = "application.license";

    License getLicence();

    License getLicenceWithoutChecks();

    Optional<File> getLicenseFile();

    License getLicenceWithoutUserCountCheck();

    Pair<LicenseStatusEnum, String> installLicense(File fileToInstall);

    Pair<LicenseStatusEnum, String> validateLicense(File fileToInstall);

    int enforceAdvancedClientLicenseLimit();

    boolean setModuleEnabled(ApplicationModuleEnum module, boolean enabled);

    boolean isModuleEnabled(ApplicationModuleEnum module);

    ModuleLicenseStatus getModuleStatus(ApplicationModuleEnum module);

    void initialiseLicensing();

    int getCurrentUserCount();

    void initLicenseGracePeriodDevices();

    void resetLastDevicesWarnDate();

    String getSupportId();

    boolean isDeviceLicensed(long applicationID);

    void setDeviceLicensed(long applicationID, boolean value);

    /**
     * Mutable license record. Counts, dates and extras are filled through setters by whoever
     * parses a license; the query methods then read them against the current clock on each call,
     * so results such as isExpired() change over time without any setter being called.
     */
    public static class License {

        private static final Logger logger = LoggerFactory.getLogger(License.class);

        /**
         * Every key that setExtraValue accepts as an extra name, fixed once the static block has
         * run; it equals the key set of EXTRAS_DISPLAY_NAME.
         */
        public static final Set<String> ALLOWED_EXTRAS;
        public static final Map<String, String> EXTRAS_DISPLAY_NAME;
        /**
         * Maps a child extra key to the key whose allowance it may fall back on, for example
         * "lite_release_app" to "full_embedded_app"; read by ancestorsOf, isAtLicenseLimit and
         * LicenseState.checkParent.
         */
        public static final Map<String, String> PARENT_LICENSE;
        public static final int UNLICENSED_CUSTOM_REPORTS_LIMIT = 3;
        static final int DAYS_BEFORE_SUPPORT_EXPIRY = 30;

        /**
         * 86,400,000 ms; declared long so that products with it, as in isSupportExpiring, are
         * computed in long arithmetic.
         */
        static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

        /**
         * Returns the human-readable label for an extra key, or the key itself when the map has no
         * entry, so unknown keys still display as something readable instead of null.
         */
        public String getExtraLicenseDisplayName(final String extraKey) {
            logger.debug("Passed in key for extras name: {}", extraKey);
            final String s = EXTRAS_DISPLAY_NAME.get(extraKey);
            if (s == null) {
                return extraKey;
            }
            return s;
        }

        public enum OrganizationType {
            Commercial,
            Educational,
            Professional;

            /**
             * Case-insensitive match on the three constant names; any other text yields null
             * rather than an exception. The value must not be null, since toLowerCase is called on
             * it directly.
             */
            @Nullable
            public static OrganizationType parse(String value) {
                OrganizationType type;
                switch (value.toLowerCase()) {
                    case "commercial":
                        type = Commercial;
                        break;
                    case "educational":
                        type = Educational;
                        break;
                    case "professional":
                        type = Professional;
                        break;
                    default:
                        type = null;
                        break;
                }
                return type;
            }
        }

        static {
            // Builds the display-name table; its keys double as the set of allowed extras, so
            // adding a key here both names it and permits it in licenses.
            final Map<String, String> names = new HashMap<>();
            names.put("payment-gateways-authorize-net", "Authorized.Net Payment Gateway");
            names.put("payment-gateways-barclaycard", "Barclaycard ePDQ CPI Payment Gateway");
            names.put("payment-gateways-blackboard", "Blackboard Payment Gateway");
            names.put("payment-gateways-cardsmith", "Cardsmith Payment Gateway");
            names.put("payment-gateways-cashnet", "CASHNet Payment Gateway");
            names.put("payment-gateways-cbord", "CBORD Odyssey/CSGOLD Payment Gateway");
            names.put("payment-gateways-commweb", "CommWeb Payment Gateway");
            names.put("payment-gateways-cartadis-cpad", "Cartadis cPad Value Loader");
            names.put("payment-gateways-copicode-ip", "CopiCode IP Cash Loader");
            names.put("payment-gateways-cybersource", "CyberSource Payment Gateway");
            names.put("payment-gateways-cybersource-sa", "CyberSource Secure Acceptance Payment Gateway");
            names.put("payment-gateways-heartland", "Heartland Payment Gateway");
            names.put("payment-gateways-itc", "ITC Systems Value Loader");
            names.put("payment-gateways-its-gts-02", "ITS GTS Kiosk");
            names.put("payment-gateways-10-squared-gts", "10 Squared GTS Kiosk Pay Station");
            names.put("payment-gateways-jamex-netpad", "Jamex Netpad Pay Station");
            names.put("payment-gateways-my-student-account", "My Student Account Payment Gateway");
            names.put("payment-gateways-moneris", "Moneris Payment Gateway");
            names.put("payment-gateways-nelnet", "Nelnet Payment Gateway");
            names.put("payment-gateways-nuvision", "NuVision Payment Gateway");
            names.put("payment-gateways-official-payments", "Official Payments (OPC) Payment Gateway");
            names.put("payment-gateways-touchnet-onecard", "Touchnet Onecard Payment Gateway");
            names.put("payment-gateways-payex", "Payex Payment Gateway");
            names.put("payment-gateways-paypal-payflow", "PayPal Payflow Link Payment Gateway");
            names.put("payment-gateways-paypal-wps", "PayPal Standard Payment Gateway");
            names.put("payment-gateways-pc-pay", "PC Paystation");
            names.put("payment-gateways-rbs-worldpay", "RBS WorldPay Payment Gateway");
            names.put("payment-gateways-realex-rr", "Realex Realauth Payment Gateway");
            names.put("payment-gateways-selectec", "m3i Maestro Value Loader");
            names.put("payment-gateways-touchmate", "Touchmate Kiosk");
            names.put("payment-gateways-touchnet", "TouchNet uPay Payment Gateway");
            names.put("payment-gateways-txn-file", "Transaction File Payment Gateway");
            names.put("payment-gateways-monwa", "Monitor WA Kiosk");
            names.put("payment-gateways-vcc", "Boscop VCA Cash Loader");
            names.put("payment-gateways-intercard", "Intercard Account Loader");
            names.put("payment-gateways-paytec-eftpos", "Paytec EFTPOS terminal");
            names.put("payment-gateways-unicard-reload", "Unicard Reloader (Cash + EFTPOS Kiosk)");

            names.put("ext-devices-biostore", "BioStore IDPoint");
            names.put("ext-devices-cartadis-cpad", "Cartadis cPad Connection");
            names.put("ext-devices-copicode-ip", "Copicode-IP Connection");
            names.put("ext-devices-generic", "Generic device");
            names.put("ext-devices-itc", "ITC Systems Copier Terminal");
            names.put("ext-devices-epson", "Epson EOP Embedded");
            names.put("ext-devices-jamex-netpad", "Jamex Netpad");
            names.put("ext-devices-ricoh", "Ricoh Embedded");
            names.put("ext-devices-ricoh-prn", "Ricoh Printer Embedded");
            names.put("ext-devices-lexmark", "Lexmark MFP Embedded");
            names.put("ext-devices-lexmark-prn", "Lexmark Printer Embedded");
            names.put("ext-devices-toshiba-prn", "Toshiba Printer Embedded");
            names.put("ext-devices-riso", "Riso Embedded");
            names.put("ext-devices-dell", "Dell MFP Embedded");
            names.put("ext-devices-dell-prn", "Dell Printer Embedded");
            names.put("ext-devices-oki", "Oki MFP Embedded");
            names.put("ext-devices-oki-prn", "Oki Printer Embedded");
            names.put("ext-devices-muratec", "Muratec Embedded");
            names.put("ext-devices-samsung", "Samsung Embedded");
            names.put("ext-devices-canon", "Canon Embedded");
            names.put("ext-devices-canon-alp", "Canon ALP Embedded");
            names.put("ext-devices-print-release-card", "Fast Release Connection");
            names.put("ext-devices-hp", "HP Embedded");
            names.put("ext-devices-hp-prn", "HP Printer Embedded");
            names.put("ext-devices-sharp-osa", "Sharp Embedded");
            names.put("ext-devices-sharp-prn", "Sharp Printer Embedded");
            names.put("ext-devices-selectec", "m3i Maestro");
            names.put("ext-devices-vcc", "Boscop VCC Connection");
            names.put("ext-devices-toshiba", "Toshiba Embedded");
            names.put("ext-devices-brother", "Brother Embedded");
            names.put("ext-devices-xerox", "Xerox Embedded");
            names.put("ext-devices-xerox-prn", "Xerox Printer Embedded");
            names.put("ext-devices-fuji-xerox-aip", "Fuji Xerox (AIP) Embedded");
            names.put("ext-devices-fujifilm", "Fujifilm BI AIP7");
            names.put("ext-devices-fujifilm-prn", "Fujifilm BI AIP7 Printer");
            names.put("ext-devices-dell", "Dell Embedded");
            names.put("ext-devices-katun", "Katun");
            names.put("ext-devices-konica-minolta", "Konica Minolta Embedded");
            names.put("ext-devices-sindoh", "Sindoh Embedded");
            names.put("ext-devices-kyocera-mita", "Kyocera Mita Embedded");
            names.put("ext-devices-hp-pro-fr", "HP Pro Embedded Fast Release");

            names.put("extra-job-ticketing-rooms", "Job Ticketing - Print Rooms");
            names.put("extra-job-ticketing-mini-rooms", "Job Ticketing - Mini Print Rooms");
            names.put("extra-job-ticketing-fablabs", "Job ticketing - Fab Labs");
            names.put("extra-paper-less-widget", "Paper-Less Widget");
            names.put("extra-fax-connector", "Advanced Scanning Experience Devices");
            names.put("pack-print-enablement", "Print Deploy");
            names.put("pack-print-enablement-vdi", "Print Deploy - VDI Support");
            names.put("pack-ocr-processing", "On-Prem OCR and Document Processing Pack");
            names.put("extra-grows-trees-planted", "Trees Planted");
            names.put("extra-cloud-doc-proc", "Cloud Document Processing Devices");
            names.put("full_embedded_app", "MFD/Full Embedded");
            names.put("lite_release_app", "SFP/Lite Embedded");

            // Only one level of parent exists today, but ancestorsOf in the base class follows the
            // chain recursively, so a longer chain would be walked in full.
            final Map<String, String> parents = new HashMap<>();
            parents.put("ext-devices-hp-prn", "ext-devices-hp");
            parents.put("ext-devices-ricoh-prn", "ext-devices-ricoh");
            parents.put("ext-devices-sharp-prn", "ext-devices-sharp-osa");
            parents.put("ext-devices-xerox-prn", "ext-devices-xerox");
            parents.put("ext-devices-fujifilm-prn", "ext-devices-fujifilm");
            parents.put("ext-devices-lexmark-prn", "ext-devices-lexmark");
            parents.put("ext-devices-canon-alp", "ext-devices-canon");

            parents.put("lite_release_app", "full_embedded_app");

            // Checks every key against the prefix rules in isValidExtraName during class
            // initialisation; a bad key throws here, which makes the License class itself fail to
            // load.
            for (final String extraName : names.keySet()) {
                if (!isValidExtraName(extraName)) {
                    throw new IllegalArgumentException("Invalid extra name: " + extraName);
                }
            }

            // Both maps are frozen after filling: the allowed set is an immutable copy and the two
            // maps are unmodifiable wrappers over maps no other code holds.
            ALLOWED_EXTRAS = Set.copyOf(names.keySet());
            EXTRAS_DISPLAY_NAME = Collections.unmodifiableMap(names);
            PARENT_LICENSE = Collections.unmodifiableMap(parents);
        }

        private String organizationName = "";
        private String customerReferenceNo = "";
        private String uniqueID;
        private int numberOfLicensedUsers;
        private int numberOfPurchasedUsers;
        /**
         * Volatile because its getter and setter are not synchronized, unlike most fields here.
         */
        private volatile int currentNumberOfUsers;
        @Nullable
        private OrganizationType organizationType;
        /**
         * Final and synchronized; setAllowedServerHosts only adds to it, so hosts accumulate
         * across calls.
         */
        private final Set<String> allowedServerHosts;
        @Nullable
        private Date expiryDate;
        @Nullable
        private Date gracePeriodExpiry;
        @Nullable
        private Date gracePeriodDevicesExpiry;
        private int licensedVersion;
        private int originalLicensedVersion;
        @Nullable
        private String issuedBy;
        private Date issuedDate = new Date();
        private String createdBy = "";
        private final Map<ApplicationModuleEnum, ModuleLicenseStatus> moduleStatus;
        private ApplicationEdition edition;
        private String brand;
        private LicenseStatusEnum status = LicenseStatusEnum.VALID;
        private int licensedReleaseStations;
        private int licensedAdvancedClients;
        private int licensedSiteServers;
        private String orderReference = "";
        @Nullable
        private Date supportExpiryDate;
        @Nullable
        private Date updatesExpiryDate;
        @Nullable
        private LicenseUpdateExpiryPolicy updatesExpiryPolicy;
        private boolean unrestrictedExtras;
        private boolean trialLicense;
        private boolean isFromOfflinePacket;
        @Nullable
        private Map<String, Integer> deviceBrandExtras;
        /**
         * Extra name to numeric text. setExtraValue only stores values that parse as int, so the
         * int getter normally succeeds.
         */
        private final Map<String, String> extras = Collections.synchronizedMap(new HashMap<>());

        /**
         * Creates one unlicensed, disabled ModuleLicenseStatus per known module, so
         * getModuleStatus(module) and setLicensedModules find an entry for every module listed by
         * getEnumList.
         */
        public License() {
            moduleStatus = Collections.synchronizedMap(new HashMap<>());
            allowedServerHosts = Collections.synchronizedSet(new HashSet<>());
            for (final ApplicationModuleEnum module : ApplicationModuleEnum.getEnumList()) {
                moduleStatus.put(module, new ModuleLicenseStatus(module));
            }
        }

        /**
         * A license with no expiry date never expires; otherwise it is expired once the stored
         * last second of the expiry day is in the past.
         */
        public synchronized boolean isExpired() {
            return getExpiryDate() != null && getExpiryDate().before(new Date());
        }

        /**
         * && binds tighter than ||, so this is true for the trial flag alone, or for a non-blank
         * organisation name that is exactly "Trial License" or contains " - Trial Extension - ".
         */
        public synchronized boolean isTrialLicenseOrExtension() {
            return isTrialLicense()
                    || StringUtils.isNotBlank(getOrganizationName())
                    && ("Trial License".equals(getOrganizationName())
                        || getOrganizationName().contains(" - Trial Extension - "));
        }

        /**
         * The base license never reports revocation; SubscriptionLicense derives it from its
         * subscription status.
         */
        public synchronized boolean isRevoked() {
            return false;
        }

        /**
         * No expiry date means unlimited time, reported as Integer.MAX_VALUE; otherwise the day
         * count from DateTimeUtils is clamped so a negative result becomes 0.
         */
        public synchronized int getDaysRemaining() {
            final Date expDate = getExpiryDate();
            if (expDate == null) {
                return Integer.MAX_VALUE;
            }
            return Math.max(DateTimeUtils.daysBetween(expDate, new Date()), 0);
        }

        public synchronized boolean isIndefinite() {
            return getExpiryDate() == null;
        }

        /**
         * Joins licensed module names with commas and no spaces, for example "A,B"; returns an
         * empty string when no module is licensed.
         */
        public synchronized String getLicensedModulesString() {
            final StringBuilder mods = new StringBuilder();
            int licensedCount = 0;
            for (final ApplicationModuleEnum module : getLicensedModules()) {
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
         * Same rule as getDaysRemaining, applied to the device grace-period date.
         */
        public synchronized int getGracePeriodDevicesDaysRemaining() {
            final Date expDate = getGracePeriodDevicesExpiry();
            if (expDate == null) {
                return Integer.MAX_VALUE;
            }
            return Math.max(DateTimeUtils.daysBetween(expDate, new Date()), 0);
        }

        public synchronized int getGracePeriodDaysRemaining() {
            final Date expDate = getGracePeriodExpiry();
            if (expDate == null) {
                return Integer.MAX_VALUE;
            }
            return Math.max(DateTimeUtils.daysBetween(expDate, new Date()), 0);
        }

        public synchronized LicenseStatusEnum getStatus() {
            return status;
        }

        public synchronized void setStatus(final LicenseStatusEnum status) {
            this.status = status;
        }

        @Nullable
        public synchronized ApplicationEdition getEdition() {
            return edition;
        }

        public synchronized void setEdition(ApplicationEdition edition) {
            this.edition = edition;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        /**
         * Returns a fresh list, so callers can iterate it without holding the map lock, although
         * the ModuleLicenseStatus objects in it are the live ones.
         */
        public synchronized List<ModuleLicenseStatus> getModuleStatus() {
            return new ArrayList<>(moduleStatus.values());
        }

        public synchronized List<ApplicationModuleEnum> getLicensedModules() {
            return moduleStatus.values().stream()
                    .filter(ModuleLicenseStatus::isLicensed)
                    .map(ModuleLicenseStatus::getModule)
                    .collect(Collectors.toList());
        }

        /**
         * Sets each existing module entry to licensed exactly when it appears in the collection;
         * modules absent from the collection become unlicensed, so this replaces rather than adds.
         */
        public synchronized void setLicensedModules(final Collection<ApplicationModuleEnum> licensedModules) {
            for (final ModuleLicenseStatus status : moduleStatus.values()) {
                status.setLicensed(licensedModules.contains(status.getModule()));
            }
        }

        /** Name of the licenced user / organization. */
        public synchronized String getOrganizationName() {
            return organizationName;
        }

        /**
         * Null or padded input is stored trimmed, with null becoming "", so getOrganizationName
         * never returns null.
         */
        public synchronized void setOrganizationName(@Nullable final String organizationName) {
            this.organizationName = StringUtils.trimToEmpty(organizationName);
        }

        public synchronized String getCustomerReferenceNo() {
            return customerReferenceNo;
        }

        public synchronized void setCustomerReferenceNo(final String crn) {
            customerReferenceNo = StringUtils.trimToEmpty(crn);
        }

        @Nullable
        public synchronized String getUniqueID() {
            return uniqueID;
        }

        public synchronized void setUniqueID(@Nullable final String uniqueID) {
            this.uniqueID = uniqueID;
        }

        /**
         * A name is valid if it has one of the four known prefixes or names a device entitlement;
         * the static block relies on this to check every built-in key.
         */
        public static boolean isValidExtraName(final String name) {
            return StringUtils.startsWith(name, "extra-")
                    || StringUtils.startsWith(name, "payment-gateways-")
                    || StringUtils.startsWith(name, "ext-devices-")
                    || StringUtils.startsWith(name, "pack-")
                    || Entitlement.fromId(name).isDeviceEntitlement();
        }

        /**
         * Returns the synchronized map's live key view, so later extras show up in it and
         * iteration should be done while holding the extras map's lock.
         */
        public synchronized Set<String> getExtraKeys() {
            return extras.keySet();
        }

        /**
         * Keeps only "pack-" keys whose stored value is not blank; getExtraValue with "" as the
         * default turns blank values into "", which the second filter drops.
         */
        public synchronized Set<String> getLicensedPackKeys() {
            return extras.keySet().stream()
                    .filter(key -> key.startsWith("pack-"))
                    .filter(key -> !getExtraValue(key, "").isEmpty())
                    .collect(Collectors.toSet());
        }

        /**
         * Blank stored values, as well as missing ones, fall back to the default.
         */
        public synchronized String getExtraValue(final String name, final String defaultValue) {
            String value = extras.get(name);
            if (StringUtils.isBlank(value)) {
                value = defaultValue;
            }
            return value;
        }

        /**
         * In this class the "available" value is simply the licensed number; SubscriptionLicense
         * overrides it to subtract usage, and base-class callers such as
         * traverseAncestorsAllowedLicenseCount go through this method so they pick up that
         * override.
         */
        public int getAvailableExtraValue(final String name, final int defaultValue) {
            return getExtraValue(name, defaultValue);
        }

        /**
         * Returns whether the requested extra devices fit and how many slots remain. With an
         * allowance of 5, 3 existing devices and additionalUsage 1 the result is (true, 1); with
         * additionalUsage 3 it is (false, -1). The remaining count may therefore be negative.
         */
        public Pair<Boolean, Integer> getAvailableAdvancedScanning(final ExtDeviceManager deviceManager, final int additionalUsage) {
            if (isUnlimited(Entitlement.EXTRA_FAX_CONNECTOR)) {
                return Pair.from(true, Integer.MAX_VALUE);
            }
            final int availableAdvancedScanning = getAvailableExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), 0);
            final int numAdvancedFaxDevices = deviceManager.findNumberOfAdvancedFaxDevices();
            return Pair.from(
                    numAdvancedFaxDevices + additionalUsage <= availableAdvancedScanning,
                    availableAdvancedScanning - numAdvancedFaxDevices - additionalUsage);
        }

        /**
         * A missing, blank or non-numeric value yields the default; the parse failure is swallowed
         * on purpose so a bad value behaves like an absent one.
         */
        public synchronized int getExtraValue(final String name, final int defaultValue) {
            int value = defaultValue;
            final String s = extras.get(name);
            if (StringUtils.isNotBlank(s)) {
                try {
                    value = Integer.parseInt(s);
                } catch (final NumberFormatException ex) {
                    // do nothing
                }
            }
            return value;
        }

        /**
         * Snapshot of allowed counts for a license key and its parents, copied on construction so
         * later changes to the caller's map do not affect it.
         */
        public static class Hierarchy {
            private final Map<String, Integer> allowedCountPerLicenseKey;

            @VisibleForTesting
            public Hierarchy(final Map<String, Integer> allowedCountPerLicenseKey) {
                this.allowedCountPerLicenseKey = new HashMap<>(allowedCountPerLicenseKey);
            }

            /**
             * Sums all entries, so a child with 2 and its parent with 5 give 7. A -1 "unlimited"
             * entry would reduce the sum, so callers must handle unlimited keys first.
             */
            public int totalAllowed() {
                return allowedCountPerLicenseKey.values().stream()
                        .mapToInt(Integer::intValue)
                        .sum();
            }

            public boolean contains(final String licenseKey) {
                return allowedCountPerLicenseKey.containsKey(licenseKey);
            }
        }

        /**
         * Collects the allowance of the key and of each parent reachable through PARENT_LICENSE;
         * for "ext-devices-hp-prn" the result holds both it and "ext-devices-hp".
         */
        public Hierarchy ancestorsOf(final String licenseKey) {
            final Map<String, Integer> allowedCountPerLicenseKey = new HashMap<>();
            traverseAncestorsAllowedLicenseCount(licenseKey, allowedCountPerLicenseKey);
            return new Hierarchy(allowedCountPerLicenseKey);
        }

        /**
         * Records the key even when its allowance is 0, so contains() reports every key visited,
         * not only licensed ones.
         */
        private void traverseAncestorsAllowedLicenseCount(final String licenseKey, final Map<String, Integer> allowedCountPerLicenseKey) {
            final int allowedCount = getAvailableExtraValue(licenseKey, 0);
            allowedCountPerLicenseKey.put(licenseKey, allowedCount);
            if (PARENT_LICENSE.containsKey(licenseKey)) {
                traverseAncestorsAllowedLicenseCount(PARENT_LICENSE.get(licenseKey), allowedCountPerLicenseKey);
            }
        }

        /**
         * @return copy of extras
         */
        public synchronized Map<String, String> getExtras() {
            // Copying inside the synchronized method gives callers a consistent snapshot they may
            // modify freely.
            return new HashMap<>(extras);
        }

        /**
         * Parses text such as "extra-a = 3 , pack-b=1": it splits on commas with surrounding
         * spaces, then on the first '=' with surrounding spaces, so "extra-a" maps to "3". Entries
         * with a blank value, such as "extra-a=", are skipped, and empty input does nothing. A
         * pair with no '=' throws, as do invalid names and non-numeric values via setExtraValue.
         * Existing extras are kept and only overwritten key by key.
         */
        public synchronized void setExtrasFromString(@Nullable String value) {
            value = StringUtils.trimToEmpty(value);
            final String[] pairs = value.split("\\s*,\\s*");
            for (final String pair : pairs) {
                if (!pair.isEmpty()) {
                    if (pair.indexOf('=') < 0) {
                        throw new IllegalArgumentException("Invalid extras format: " + pair
                                + ". Format: <name1>=<value1>,<name2>=<value2>");
                    }
                    final String[] s = pair.split("\\s*=\\s*", 2);
                    if ((s.length == 2) && !StringUtils.isBlank(s[1])) {
                        setExtraValue(s[0], s[1]);
                    }
                }
            }
        }

        /**
         * Rejects unknown names and values that do not parse as int, so the extras map only ever
         * holds numeric text under allowed keys.
         */
        public synchronized void setExtraValue(final String name, final String value) {
            if (!isValidExtraName(name)) {
                throw new IllegalArgumentException("Extra value name '" + name + "' is not valid.");
            }
            if (Ints.tryParse(value) == null) {
                throw new IllegalArgumentException("Extra '" + name + "' has invalid value: " + value + ". Must be a number.");
            }
            extras.put(name, value);
        }

        @Nullable
        public synchronized Date getExpiryDate() {
            return expiryDate;
        }

        public synchronized void setExpiryDate(@Nullable final Date expiryDate) {
            // Stored as the last second of the given day, so a license expiring on a date stays
            // valid for that whole day.
            this.expiryDate = DateTimeUtils.getLastSecondOfDay(expiryDate);
        }

        public synchronized int getNumberOfLicensedUsers() {
            return numberOfLicensedUsers;
        }

        public synchronized void setNumberOfLicensedUsers(final int numberOfLicensedUsers) {
            this.numberOfLicensedUsers = numberOfLicensedUsers;
        }

        public synchronized int getLicensedVersion() {
            return licensedVersion;
        }

        public synchronized void setLicensedVersion(final int licensedVersion) {
            this.licensedVersion = licensedVersion;
        }

        public synchronized Date getIssuedDate() {
            return issuedDate;
        }

        public synchronized void setIssuedDate(final Date createdDate) {
            this.issuedDate = createdDate;
        }

        @Nullable
        public synchronized Map<String, Integer> getDeviceBrandExtras() {
            return deviceBrandExtras;
        }

        public synchronized void setDeviceBrandExtras(final Map<String, Integer> deviceBrandExtrasMap) {
            this.deviceBrandExtras = deviceBrandExtrasMap;
        }

        @Nullable
        public synchronized String getIssuedBy() {
            return issuedBy;
        }

        public synchronized void setIssuedBy(final String issuedBy) {
            this.issuedBy = StringUtils.trimToEmpty(issuedBy);
        }

        public synchronized void setCreatedBy(final String createdBy) {
            this.createdBy = StringUtils.trimToEmpty(createdBy);
        }

        public synchronized String getCreatedBy() {
            return createdBy;
        }

        @Nullable
        public synchronized Date getGracePeriodExpiry() {
            return gracePeriodExpiry;
        }

        @Nullable
        public synchronized Date getGracePeriodDevicesExpiry() {
            return gracePeriodDevicesExpiry;
        }

        /**
         * False when no grace period is set; true only once the current time is after the stored
         * end of the grace day.
         */
        public synchronized boolean hasGracePeriodExpired() {
            return (getGracePeriodExpiry() != null) && new Date().after(getGracePeriodExpiry());
        }

        public synchronized boolean hasGracePeriodDevicesExpired() {
            return (getGracePeriodDevicesExpiry() != null) && new Date().after(getGracePeriodDevicesExpiry());
        }

        public synchronized void setGracePeriodExpiry(final Date userLimitGracePeriodExpiry) {
            this.gracePeriodExpiry = DateTimeUtils.getLastSecondOfDay(userLimitGracePeriodExpiry);
        }

        public synchronized void setGracePeriodDevicesExpiry(@Nullable final Date expiry) {
            this.gracePeriodDevicesExpiry = DateTimeUtils.getLastSecondOfDay(expiry);
        }

        public synchronized int getLicensedReleaseStations() {
            return licensedReleaseStations;
        }

        public int getAvailableReleaseStations() {
            return licensedReleaseStations;
        }

        public synchronized void setLicensedReleaseStations(final int licensedReleaseStations) {
            this.licensedReleaseStations = licensedReleaseStations;
        }

        public synchronized int getLicensedAdvancedClients() {
            return licensedAdvancedClients;
        }

        public synchronized void setLicensedAdvancedClients(final int licensedAdvancedClients) {
            this.licensedAdvancedClients = licensedAdvancedClients;
        }

        /**
         * A stored 0 is reported as 1, so every license allows at least one site server; -1
         * (unlimited) passes through unchanged.
         */
        public synchronized int getLicensedSiteServers() {
            if (licensedSiteServers == 0) {
                return 1;
            } else {
                return licensedSiteServers;
            }
        }

        public int getAvailableSiteServers() {
            return getLicensedSiteServers();
        }

        public synchronized void setLicensedSiteServers(final int licensedSiteServers) {
            this.licensedSiteServers = licensedSiteServers;
        }

        public synchronized String getOrderReference() {
            return orderReference;
        }

        public synchronized void setOrderReference(@Nullable final String orderReference) {
            this.orderReference = orderReference;
        }

        /**
         * The base license places no usage restrictions and never reports a limit;
         * SubscriptionLicense replaces these four methods with entitlement-based checks.
         */
        public boolean hasUsageRestriction(final String licenseKey) {
            return false;
        }

        public boolean isAtLicenseLimit(final String licenseKey, final int currentUsage, boolean isSfpEntitlementConsumptionEnabled) {
            return false;
        }

        public boolean isOverLicenseLimit(final String licenseKey, final int currentUsage) {
            return false;
        }

        /**
         * Without entitlements the caller's own usage figure is the answer.
         */
        public int getUsage(final String licenseKey, final int currentSystemUsage) {
            return currentSystemUsage;
        }

        @Override
        public synchronized String toString() {
            // Current users and allowed hosts are appended only when present, so a freshly loaded
            // license prints without them.
            final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
            tsb.append("org", organizationName).append("order ID", orderReference)
                    .append("customerReferenceNo", customerReferenceNo)
                    .append("users", numberOfLicensedUsers)
                    .append("purchasedUsers", numberOfPurchasedUsers);
            if (currentNumberOfUsers > 0) {
                tsb.append("currentNumberOfUsers", currentNumberOfUsers);
            }
            if (!allowedServerHosts.isEmpty()) {
                tsb.append("allowedHosts", Joiner.on(",").join(allowedServerHosts));
            }
            tsb.append("modules", getLicensedModulesString()).append("version", licensedVersion)
                    .append("releaseStations", licensedReleaseStations)
                    .append("advancedClients", licensedAdvancedClients)
                    .append("siteServers", licensedSiteServers)
                    .append("extras", extras).append("expDate", expiryDate)
                    .append("status", status.getName()).append("moduleStatus", moduleStatus)
                    .append("supportExpiry", supportExpiryDate);
            return tsb.toString();
        }

        /**
         * Looks up the live entry; returns null for a module that was not in getEnumList when the
         * license was constructed.
         */
        public ModuleLicenseStatus getModuleStatus(final ApplicationModuleEnum module) {
            return moduleStatus.get(module);
        }

        public boolean isTrialLicense() {
            return trialLicense;
        }

        public void setTrialLicense(final boolean trialLicense) {
            this.trialLicense = trialLicense;
        }

        public int getOriginalLicensedVersion() {
            return originalLicensedVersion;
        }

        public void setOriginalLicensedVersion(final int originalLicensedVersion) {
            this.originalLicensedVersion = originalLicensedVersion;
        }

        @Nullable
        public Date getSupportExpiryDate() {
            return supportExpiryDate;
        }

        /**
         * A null date clears support; otherwise it is stored as the last second of that day.
         */
        public void setSupportExpiryDate(@Nullable final Date supportExpiryDate) {
            if (supportExpiryDate == null) {
                this.supportExpiryDate = null;
            } else {
                this.supportExpiryDate = DateTimeUtils.getLastSecondOfDay(supportExpiryDate);
            }
        }

        public boolean hasSupportExpired() {
            return supportExpiryDate != null && new Date().after(supportExpiryDate);
        }

        public boolean isSupportActive() {
            return supportExpiryDate != null && new Date().before(supportExpiryDate);
        }

        /**
         * True from 30 days before support ends, and still true after it has ended. The window is
         * 30 × 86,400,000 = 2,592,000,000 ms, beyond int range, so the product is computed in
         * long. With support ending in 10 days this is true; in 40 days it is false.
         */
        public boolean isSupportExpiring() {
            long now = new Date().getTime();
            return supportExpiryDate != null && now >= supportExpiryDate.getTime() - (long) DAYS_BEFORE_SUPPORT_EXPIRY
                    * MILLISECONDS_IN_DAY;
        }

        @Nullable
        public Date getUpdatesExpiryDate() {
            return updatesExpiryDate;
        }

        public void setUpdatesExpiryDate(@Nullable final Date updatesExpiryDate) {
            if (updatesExpiryDate == null) {
                this.updatesExpiryDate = null;
            } else {
                this.updatesExpiryDate = DateTimeUtils.getLastSecondOfDay(updatesExpiryDate);
            }
        }

        /**
         * Unlike support expiry, a missing updates date counts as expired, so updates are denied
         * unless a date is set and still ahead.
         */
        public boolean haveUpdatesExpired() {
            return updatesExpiryDate == null || new Date().after(updatesExpiryDate);
        }

        @Nullable
        public LicenseUpdateExpiryPolicy getUpdatesExpiryPolicy() {
            return updatesExpiryPolicy;
        }

        public void setUpdatesExpiryPolicy(@Nullable final LicenseUpdateExpiryPolicy updatesExpiryPolicy) {
            this.updatesExpiryPolicy = updatesExpiryPolicy;
        }

        public final int getNumberOfPurchasedUsers() {
            return numberOfPurchasedUsers;
        }

        public final void setNumberOfPurchasedUsers(final int numberOfPurchasedUsers) {
            this.numberOfPurchasedUsers = numberOfPurchasedUsers;
        }

        /**
         * The ChargeBack edition always reports Professional, whatever type was stored; other
         * editions return the stored value, which may be null.
         */
        @Nullable
        public final OrganizationType getOrganizationType() {
            final ApplicationEdition edition = getEdition();
            if (edition == ApplicationEdition.ChargeBack) {
                logger.debug("Chargeback license, setting org type to professional. Current: {}", organizationType);
                return OrganizationType.Professional;
            } else {
                return organizationType;
            }
        }

        public final void setOrganizationType(@Nullable final OrganizationType organizationType) {
            this.organizationType = organizationType;
        }

        /**
         * Returns the live synchronized set, not a copy, so callers see later additions and can
         * change it.
         */
        public Set<String> getAllowedServerHosts() {
            return allowedServerHosts;
        }

        /**
         * Adds the given hosts to those already held; it never removes any.
         */
        public synchronized void setAllowedServerHosts(final Collection<String> allowedServerHosts) {
            this.allowedServerHosts.addAll(new ArrayList<>(allowedServerHosts));
        }

        public int getCurrentNumberOfUsers() {
            return currentNumberOfUsers;
        }

        /**
         * In this class the available figure is just the licensed count; SubscriptionLicense
         * computes it from entitlement usage.
         */
        public int getAvailableUsers() {
            return numberOfLicensedUsers;
        }

        public void setCurrentNumberOfUsers(final int currentNumberOfUsers) {
            this.currentNumberOfUsers = currentNumberOfUsers;
        }

        public int getTotalUsers() {
            return currentNumberOfUsers;
        }

        /**
         * With an order reference the id is "PS" (premium support current) or "S", then the
         * reference, then "-" and the last four characters of the unique id if one exists; for
         * reference "1234", unique id "abcdef12" and current support this gives "PS1234-ef12".
         * Otherwise trials and licenses with an expiry date get "T" plus the ISO install date, and
         * any other license gets its trimmed organisation name.
         */
        public String getSupportId(final Date installDate) {
            if (StringUtils.isNotBlank(getOrderReference())) {
                String idPrefix = hasCurrentPremiumSupport() ? "PS" : "S";
                String idSuffix = StringUtils.isNotBlank(getUniqueID()) ? "-" + StringUtils.right(getUniqueID(), 4) : "";
                return idPrefix + getOrderReference() + idSuffix;
            } else if (isTrialLicense() || (getExpiryDate() != null)) {
                final String formattedDate = Formatter.formatISODate(installDate);
                return "T" + formattedDate;
            } else {
                return StringUtils.trimToEmpty(getOrganizationName());
            }
        }

        public String getFormattedInstallDate(final Date installDate) {
            return Formatter.formatISODate(installDate);
        }

        /**
         * Current means a support date is set and has not yet passed.
         */
        public boolean hasCurrentPremiumSupport() {
            return getSupportExpiryDate() != null && !hasSupportExpired();
        }

        public boolean hasUnrestrictedExtras() {
            return unrestrictedExtras;
        }

        public boolean isFromOfflinePacket() {
            return isFromOfflinePacket;
        }

        public void setIsFromOfflinePacket(final boolean isFromOfflinePacket) {
            this.isFromOfflinePacket = isFromOfflinePacket;
        }

        public void setUnrestrictedExtras(final boolean unrestrictedExtras) {
            this.unrestrictedExtras = unrestrictedExtras;
        }

        /**
         * Decides whether a device with this license key may run. The returned state carries the
         * running and allowed counts, whether it is licensed, and the key that was finally
         * checked. When no license is required, or the license is a trial or has unrestricted
         * extras, the initial state is returned with allowed 0 and licensed true, so callers must
         * read isLicensed() rather than limitReached().
         */
        public LicenseState check(
                final String deviceLicenseKey,
                final boolean requiresLicense,
                final Map<String, Integer> runningDevices,
                final Map<String, Integer> licensedDevices,
                final Runnable onLimitReached,
                final boolean isSfpEntitlementConsumptionEnabled) {

            logger.debug("Checking license for {}", deviceLicenseKey);
            LicenseState licenseState = LicenseState.initial(runningDevices, deviceLicenseKey);
            if (requiresLicense
                    && !isTrialLicense()
                    && !hasUnrestrictedExtras()) {
                // Replaces the allowed count with the licensed number for this key, missing keys
                // counting as 0.
                licenseState = licenseState.enforce(licensedDevices);

                // When the key's own allowance is used up, the parent's counts are checked
                // instead. For "ext-devices-hp-prn" with 2 running of 2 allowed, a parent with 3
                // running of 5 allowed is under its limit, so the result is licensed and carries
                // the parent key.
                if (licenseState.limitReached() && isSfpEntitlementConsumptionEnabled) {
                    licenseState = licenseState.checkParent(runningDevices, licensedDevices);
                }
               // onLimitReached runs before the grace check, so the callback fires even while the
               // grace period still keeps the device licensed; the returned state goes back to the
               // original device key.
               if (licenseState.limitReached()) {
                   onLimitReached.run();
                   licenseState = licenseState.of(!hasGracePeriodDevicesExpired(), deviceLicenseKey);
               }
            }
            return licenseState;
        }

        public boolean isSubscriptionMode() {
            return false;
        }

        public boolean isPseudoSubscription() {
            return false;
        }

        /**
         * An entitlement counts as unlimited when its stored number is the -1 marker. The print
         * enablement pack instead treats a value of exactly 1 as unlimited, and entitlements not
         * listed here are never unlimited in a file-based license.
         */
        public boolean isUnlimited( final Entitlement entitlement) {
            boolean z;
            switch (entitlement) {
                case USERS_LICENSED:
                    z = getNumberOfLicensedUsers() == SubscriptionLicense.UNLIMITED_FILE_LICENSE;
                    break;
                case ADVANCED_CLIENTS_LICENSED:
                    z = getLicensedAdvancedClients() == SubscriptionLicense.UNLIMITED_FILE_LICENSE;
                    break;
                case RELEASE_STATIONS_LICENSED:
                    z = getLicensedReleaseStations() == SubscriptionLicense.UNLIMITED_FILE_LICENSE;
                    break;
                case SITE_SERVERS_LICENSED:
                    z = getLicensedSiteServers() == SubscriptionLicense.UNLIMITED_FILE_LICENSE;
                    break;
                case PRINT_ENABLEMENT_PACK:
                    z = getAvailableExtraValue(Entitlement.PRINT_ENABLEMENT_PACK.id(), 0) == 1;
                    break;
                case EXTRA_FAX_CONNECTOR:
                    z = getAvailableExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), 0) == SubscriptionLicense.UNLIMITED_FILE_LICENSE;
                    break;
                default:
                    z = false;
                    break;
            }
            return z;
        }

        /**
         * Only moves a VALID license into a device-exceeded state, and only when a device grace
         * date has been set: DEVICES_EXCEEDED once it has passed, DEVICES_EXCEEDED_GRACE_PERIOD
         * before that. Any other status is left unchanged.
         */
        public synchronized void updateStatusFromGracePeriod() {
            if (status == LicenseStatusEnum.VALID && gracePeriodDevicesExpiry != null) {
                if (hasGracePeriodDevicesExpired()) {
                    status = LicenseStatusEnum.DEVICES_EXCEEDED;
                } else {
                    status = LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD;
                }
            }
        }

        /**
         * Needs both unrestricted extras and one of three markers in the organisation name; a
         * blank name is never treated as not-for-resale.
         */
        public synchronized boolean isNfr() {
            final String orgName = StringUtils.trimToEmpty(getOrganizationName());
            if (StringUtils.isBlank(orgName)) {
                return false;
            } else {
                return hasUnrestrictedExtras() &&
                        (orgName.contains("-NFR-")
                            || orgName.contains("NOT FOR RESALE")
                            || orgName.contains("NOT-FOR-RESALE"));
            }
        }
    }

    /**
     * License built from an entitlements summary. Entitlements are stored by id, and most limit
     * queries are answered from them; the inherited fields are still filled during construction so
     * base-class methods that read them keep working.
     */
    class SubscriptionLicense extends License {
        /**
         * Marker stored as a count to mean "no limit", shared with the base class's isUnlimited
         * comparisons.
         */
        static final Integer UNLIMITED_FILE_LICENSE = -1;
        private static final Logger logger = LoggerFactory.getLogger(SubscriptionLicense.class);

        /**
         * Keyed by entitlement id. If the summary repeats an id, the last one wins, as
         * addEntitlementInfo shows.
         */
        private final HashMap<String, EntitlementInfo> entitlements = new HashMap<>();
        private final boolean isPseudoSubscription;
        /**
         * Subscription state such as Active, Expired or Revoked; separate from the inherited
         * LicenseStatusEnum status.
         */
        private final SubscriptionStatusEnum status;

        /**
         * The pseudo-subscription flag and status are taken even from an empty summary; only the
         * dates, customer data and entitlements are skipped in that case, leaving the defaults
         * from License.
         */
        public SubscriptionLicense(final EntitlementsSummary entitlementsSummary) {
            isPseudoSubscription = entitlementsSummary.containsPseudoSubscription();
            status = entitlementsSummary.getCurrentStatus();
            if (!entitlementsSummary.isEmpty()) {
                initialise(entitlementsSummary);
            }
        }

        /**
         * Applies the summary's expiry, edition, customer data, order id and entitlements in turn;
         * issue date, device-brand extras and unique id are set only when license info is present.
         */
        private
        void initialise(final EntitlementsSummary entitlementsSummary) {
            setExpiryDate(entitlementsSummary.getExpiryDate());
            setEdition(entitlementsSummary.getEdition());
            setCustomerInfo(entitlementsSummary);
            setOrderReference(entitlementsSummary.getCurrentOrderID());
            setEntitlements(entitlementsSummary);
            if (entitlementsSummary.getLicenseInfo() != null) {
                setIssuedDate(entitlementsSummary.getLicenseInfo().getIssuedDate());
                setDeviceBrandExtras(entitlementsSummary.getLicenseDeviceBrandInfo());
                setUniqueID(entitlementsSummary.getLicenseInfo().getUniqueId());
            }
        }

        /**
         * Reads the unlimited flag of the stored entitlement; an entitlement missing from the
         * summary is never unlimited.
         */
        @Override
        public boolean isUnlimited(final Entitlement entitlement) {
            final EntitlementInfo entitlementInfo = entitlements.get(entitlement.id());
            if (entitlementInfo == null) {
                return false;
            }
            return entitlementInfo.getIsUnlimited();
        }

        private void setCustomerInfo(final EntitlementsSummary entitlementsSummary) {
            setCustomerReferenceNo(entitlementsSummary.getCustomerReferenceNumber());
            setOrganizationName(entitlementsSummary.getOrganizationName());
        }

        /**
         * Turns each available entitlement into stored EntitlementInfo and, through the inherited
         * setters, into extras, counts, dates and flags. In real subscription mode with an
         * inactive subscription, device entitlements are first swapped for an unlicensed copy, so
         * they grant nothing while other entitlements still apply.
         */
        private void setEntitlements(final EntitlementsSummary entitlementsSummary) {
            final boolean isNotActive = entitlementsSummary.getCurrentStatus() != SubscriptionStatusEnum.Active;
            final boolean isSubscriptionMode = !entitlementsSummary.containsPseudoSubscription();

            final List<AvailableEntitlement> availableEntitlementList = entitlementsSummary.getAvailableEntitlementList();

            availableEntitlementList.forEach(e -> {
                try {
                    AvailableEntitlement entitlement = e;
                    if (isSubscriptionMode
                            && isNotActive
                            && Entitlement.fromId(entitlement.getId()).isDeviceEntitlement()) {
                        entitlement = AvailableEntitlement.initUnlicensedEntitlement(e);
                    }
                    final EntitlementInfo entitlementInfo = new EntitlementInfo(entitlement);
                    // Stored before any setter runs, so an entitlement whose later setter throws
                    // is still answered by the lookup methods.
                    addEntitlementInfo(entitlementInfo);
                    // Several of the branches below may write the same extra key; each write
                    // replaces the earlier one, so the last matching branch decides the stored
                    // value.
                    if (isValidExtraName(entitlementInfo.getId())) {
                        setExtraValue(entitlementInfo.getId(), entitlementInfo.getStringValue());
                    }
                    if (entitlementInfo.isUnrestrictedExtrasEntitlement()) {
                        setUnrestrictedExtras(true);
                    }
                    if (entitlement.isPresent(Entitlement.PRINT_ENABLEMENT_PACK)
                            || entitlement.isPresent(Entitlement.VDI_PRINT_ENABLEMENT_PACK)) {
                        setExtraValue(entitlementInfo.getId(), entitlementInfo.getStringValue());
                    }
                    // An unlimited OCR pack is recorded as "1", which is how pack extras mark
                    // presence elsewhere in this class.
                    if (entitlement.isPresent(Entitlement.OCR_PROCESSING_PACK)) {
                        setExtraValue(
                                entitlementInfo.getId(),
                                entitlementInfo.getIsUnlimited() ? "1" : entitlementInfo.getStringValue());
                    }
                    if (entitlementInfo.isPaymentGatewayEntitlementUsage()) {
                        setExtraValue(entitlementInfo.getId(), String.valueOf(entitlementInfo.getUsageEntitlementValue()));
                    }
                    if (entitlementInfo.isReleaseStationEntitlement()) {
                        setLicensedReleaseStations(entitlementInfo.getIsUnlimited() ? UNLIMITED_FILE_LICENSE : entitlementInfo.getUsageEntitlementValue());
                    }
                    if (entitlementInfo.isJobTicketingEntitlementUsage()) {
                        setExtraValue(entitlementInfo.getId(), String
                                .valueOf(entitlementInfo.getUsageEntitlementValue()));
                    }
                    if (entitlementInfo.isAdvancedClientsEntitlement()) {
                        setLicensedAdvancedClients(entitlementInfo.getIsUnlimited() ? UNLIMITED_FILE_LICENSE : entitlementInfo.getUsageEntitlementValue());
                    }
                    if (entitlementInfo.isUsersEntitlement()) {
                        final int licensedUsers = entitlementInfo.getIsUnlimited() ? UNLIMITED_FILE_LICENSE : entitlementInfo.getUsageEntitlementValue();
                        setNumberOfLicensedUsers(licensedUsers);
                    }
                    if (entitlementInfo.isSupportExpiryDate()) {
                        setSupportExpiryDate(entitlementInfo.getDateEntitlementValue());
                    }
                    if (entitlementInfo.isUpdatesExpiryDate()) {
                        setUpdatesExpiryDate(entitlementInfo.getDateEntitlementValue());
                    }
                    if (entitlementInfo.isUpdatesExpiryPolicy()) {
                        setUpdatesExpiryPolicy(LicenseUpdateExpiryPolicy.parse(entitlementInfo.getStringValue()));
                    }
                    if (entitlementInfo.isLicensedVersion() && entitlementInfo.getLimitEntitlementValue() != null) {
                        setLicensedVersion(entitlementInfo.getLimitEntitlementValue());
                    }
                    // Any module entitlement licenses exactly the PRINT module, and every other
                    // module is switched off by setLicensedModules.
                    if (entitlementInfo.isModuleEntitlement()) {
                        setLicensedModules(List.of(ApplicationModuleEnum.PRINT));
                    }
                    if (entitlementInfo.isSiteServerEntitlement()) {
                        setLicensedSiteServers(entitlementInfo.getIsUnlimited() ? UNLIMITED_FILE_LICENSE : entitlementInfo.getUsageEntitlementValue());
                    }
                    if (entitlementInfo.isFaxConnectorEntitlement()) {
                        setExtraValue(entitlementInfo.getId(), String
                                .valueOf(entitlementInfo.getUsageEntitlementValue()));
                    }
                    if (entitlementInfo.isGrowsEntitlement()) {
                        setExtraValue(entitlementInfo.getId(), String
                                .valueOf(entitlementInfo.getLimitEntitlementValue()));
                    }
                    if (entitlementInfo.isCloudDocProcEntitlement()) {
                        setExtraValue(entitlementInfo.getId(), String
                                .valueOf(entitlementInfo.getUsageEntitlementValue()));
                    }
                    if (entitlementInfo.isOrganizationType()) {
                        setOrganizationType(OrganizationType.parse(entitlementInfo.getStringValue()));
                    }
                } catch (final Exception ex) {
                    // Each entitlement is applied inside its own try, so one that fails, for
                    // example a non-numeric value rejected by setExtraValue, is logged and the
                    // remaining ones are still applied.
                    logger.error("Unable to apply entitlement, {}, error: {}", e.getId(), ex);
                }
            });
        }

        /**
         * Keeps the newer entitlement for a repeated id and only logs a warning.
         */
        private void addEntitlementInfo(final EntitlementInfo entitlementInfo) {
            final EntitlementInfo duplicatedValue = entitlements.put(entitlementInfo.getId(), entitlementInfo);
            if (duplicatedValue != null) {
                logger.warn("duplicated entitlement: {}", entitlementInfo.getId());
            }
        }

        @Override
        public int getNumberOfLicensedUsers() {
            final EntitlementInfo info = entitlements.get(Entitlement.USERS_LICENSED.id());
            if (info == null) {
                return 0;
            }

            return info.getIsUnlimited() ? UNLIMITED_FILE_LICENSE : info.getUsageEntitlementValue();
        }

        @Override
        public boolean isSubscriptionMode() {
            return !isPseudoSubscription;
        }

        @Override
        public Hierarchy ancestorsOf(final String subscriptionsLicenseKey) {
            final Entitlement entitlement = Entitlement.fromId(subscriptionsLicenseKey);
            final Map<String, Integer> entitlementMap = new HashMap<>();
            if (entitlement.isKnown()) {
                final EntitlementInfo entitlementInfo = getEntitlementInfo(entitlement);
                entitlementMap.put(entitlementInfo.getId(), entitlementInfo.calculateAvailableUsage());
                if(PARENT_LICENSE.containsKey(subscriptionsLicenseKey)) {
                    final String parentLicenseKey = PARENT_LICENSE.get(subscriptionsLicenseKey);
                    final EntitlementInfo parentEntitlementInfo = getEntitlementInfo(Entitlement.fromId(parentLicenseKey));
                    entitlementMap.put(parentEntitlementInfo.getId(), parentEntitlementInfo.calculateAvailableUsage());
                }
            }
            return new Hierarchy(entitlementMap);
        }

        @Override
        public synchronized boolean isExpired() {
            return super.isExpired() || (status == SubscriptionStatusEnum.Expired) || isRevoked();
        }

        @Override
        public synchronized boolean isRevoked() {
            return (status == SubscriptionStatusEnum.Revoked);
        }

        @Override
        public synchronized int getDaysRemaining() {
            if (isExpired()) {
                return 0;
            }
            final Date expDate = getExpiryDate();
            if (expDate == null) {
                return Integer.MAX_VALUE;
            }
            return Math.max(DateTimeUtils.daysBetween(expDate, new Date()), 0);
        }

        @Override
        public synchronized boolean isIndefinite() {
            return !isExpired() && getExpiryDate() == null;
        }

        @Override
        public int getAvailableExtraValue(final String subscriptionsLicenseKey, final int defaultValue) {
            if (!isKeyForPack(subscriptionsLicenseKey)) {
                final Entitlement entitlement = Entitlement.fromId(subscriptionsLicenseKey);
                return entitlement.isKnown() ?
                        getEntitlementInfo(entitlement).calculateAvailableUsage() :
                        defaultValue;
            } else {
                return defaultValue;
            }
        }

        @Override
        public int getExtraValue(final String subscriptionsLicenseKey, final int defaultValue) {
            if (isKeyForPack(subscriptionsLicenseKey)) {
                return super.getExtraValue(subscriptionsLicenseKey, defaultValue);
            } else {
                final Entitlement entitlement = Entitlement.fromId(subscriptionsLicenseKey);
                if (!entitlement.isKnown()) {
                    return defaultValue;
                }

                final EntitlementInfo entitlementInfo = getEntitlementInfo(entitlement);
                if (entitlementInfo.getUsage() != null) {
                    return entitlementInfo.getUsageEntitlementValue();
                }
                if (entitlementInfo.getLimitEntitlementValue() != null) {
                    return entitlementInfo.getLimitEntitlementValue();
                }
                return defaultValue;
            }
        }

        private boolean isKeyForPack(final String key) {
            return StringUtils.startsWith(key, "pack-");
        }

        @VisibleForTesting
        public EntitlementInfo getEntitlementInfo(final Entitlement entitlement) {
            return entitlements.getOrDefault(entitlement.id(), EntitlementInfo.empty());
        }

        @Override
        public boolean hasGracePeriodDevicesExpired() {
            return isSubscriptionMode() || super.hasGracePeriodDevicesExpired();
        }

        @Override
        public boolean isPseudoSubscription() {
            return isPseudoSubscription;
        }

        @Override
        public int getAvailableUsers() {
            final EntitlementInfo info = entitlements.get(Entitlement.USERS_LICENSED.id());
            if (info == null) {
                return 0;
            }

            return Math.max(info.getAvailableUsageEntitlement() + info.getCurrentUsage(), 0);
        }

        @Override
        public int getTotalUsers() {
            final EntitlementInfo info = entitlements.get(Entitlement.USERS_LICENSED.id());
            return (info == null || info.hasUsageRestriction()) ? super.getTotalUsers() : info.getTotalUsage();
        }

        @Override
        public int getAvailableReleaseStations() {
            final EntitlementInfo info = entitlements.get(Entitlement.RELEASE_STATIONS_LICENSED.id());
            if (info == null) {
                return super.getLicensedReleaseStations();
            }
            return info.getAvailableUsageEntitlement() + info.getCurrentUsage();
        }

        @Override
        public int getAvailableSiteServers() {
            final EntitlementInfo info = entitlements.get(Entitlement.SITE_SERVERS_LICENSED.id());
            if (info == null) {
                return super.getLicensedSiteServers();
            }
            return info.getAvailableUsageEntitlement() + info.getCurrentUsage();
        }

        @Override
        public String getSupportId(final Date installDate) {
            if (isSubscriptionMode()) {
                return getCustomerReferenceNo();
            }
            return super.getSupportId(installDate);
        }

        @Override
        public boolean hasUsageRestriction(final String subscriptionsLicenseKey) {
            final Entitlement entitlement = Entitlement.fromId(subscriptionsLicenseKey);
            return entitlement.isKnown() ? getEntitlementInfo(entitlement).hasUsageRestriction() : super.hasUsageRestriction(subscriptionsLicenseKey);
        }

        @Override
        public boolean isAtLicenseLimit(final String subscriptionsLicenseKey, final int currentUsage, final boolean isSfpEntitlementConsumptionEnabled) {
            final Entitlement entitlement = Entitlement.fromId(subscriptionsLicenseKey);
            if (!entitlement.isKnown()) {
                return super.isAtLicenseLimit(subscriptionsLicenseKey, currentUsage, isSfpEntitlementConsumptionEnabled);
            }

            final EntitlementInfo entitlementInfo = getEntitlementInfo(entitlement);

            if (entitlementInfo.getIsUnlimited()) {
                return false;
            }

            boolean isConsumingParentEntitlement = false;
            String key = subscriptionsLicenseKey;
           // With shared consumption enabled, a child key that has a parent measures against the
           // parent's allowance instead of its own.
           if (isSfpEntitlementConsumptionEnabled && PARENT_LICENSE.containsKey(key)) {
               isConsumingParentEntitlement = true;
               key = PARENT_LICENSE.get(key);
           }
            int currentLimit = getAvailableExtraValue(key, 0);

            // For a restricted key, parent consumption uses the child's own remaining allowance,
            // while direct use caps the limit at the entitlement's current usage.
            if (hasUsageRestriction(key)) {
                if (isConsumingParentEntitlement) {
                    currentLimit = getAvailableExtraValue(subscriptionsLicenseKey, 0);
                } else {
                    currentLimit = Math.min(currentLimit, entitlementInfo.getCurrentUsage());
                }
            }
            // When consuming the parent only the remaining limit matters and currentUsage is
            // ignored; otherwise, with limit 5, a usage of 5 gives 0 and is at the limit, while a
            // usage of 4 is not.
            return  isConsumingParentEntitlement ? currentLimit <= 0 : ((currentLimit - currentUsage) <= 0);
        }

        @Override
        public boolean isOverLicenseLimit(final String subscriptionsLicenseKey, final int currentUsage) {
            return this.isAtLicenseLimit(subscriptionsLicenseKey, currentUsage - 1, false);
        }

        @Override
        public int getUsage(final String subscriptionsLicenseKey, final int currentSystemUsage) {
            final Entitlement entitlement = Entitlement.fromId(subscriptionsLicenseKey);
            return entitlement.isKnown() ? getEntitlementInfo(entitlement).getCurrentUsage() :
                    super.getUsage(subscriptionsLicenseKey, currentSystemUsage);
        }
    }

    /**
     * Immutable snapshot of one limit check. Each step in check() returns a new instance instead
     * of changing this one, which is why the debug logs can print the state before and after.
     */
    class LicenseState {
        private static final Logger logger = LoggerFactory.getLogger(LicenseState.class);

        final int running;
        final int allowed;
        final boolean licensed;
        final String key;

        @VisibleForTesting
        public LicenseState(final int running, final int allowed, final boolean licensed, final String key) {
            this.running = running;
            this.allowed = allowed;
            this.licensed = licensed;
            this.key = key;
        }

        /**
         * Starts with the running count for the key, a missing key counting as 0, allowed 0 and
         * licensed true.
         */
        static LicenseState initial(final Map<String, Integer> runningDevices, final String key) {
            final int running = runningDevices.getOrDefault(key, 0);
            final LicenseState state = new LicenseState(running, 0, true, key);
            logger.debug("Initialized license state: {}", state);
            return state;
        }

        /**
         * Keeps the running count and key and only sets the allowed number from the licensed map.
         */
        LicenseState enforce(final Map<String, Integer> licensedDevices) {
            final int allowedAsPerLicense = licensedDevices.getOrDefault(key, 0);
            final LicenseState enforced = new LicenseState(running, allowedAsPerLicense, licensed, key);
            logger.debug("Enforcing license. State before: {}, after: {}", this, enforced);
            return enforced;
        }

        /**
         * At or over the allowance counts as reached; with 2 running and 2 allowed this is true,
         * and with the initial allowed of 0 it is always true.
         */
        boolean limitReached() {
            return running >= allowed;
        }

        /**
         * Replaces both counts and the key with the parent's; with no parent the same instance is
         * returned, so limitReached() keeps its previous answer.
         */
        LicenseState checkParent(final Map<String, Integer> runningDevices, final Map<String, Integer> licensedDevices) {
            final String parentKey = License.PARENT_LICENSE.get(key);
            final LicenseState afterParentCheck;
            if (parentKey == null) {
                afterParentCheck = this;
            } else {
                final int runningParents = runningDevices.getOrDefault(parentKey, 0);
                final int allowedParents = licensedDevices.getOrDefault(parentKey, 0);
                afterParentCheck = new LicenseState(runningParents, allowedParents, licensed, parentKey);
            }
            logger.debug("Checked parent license. State before: {}, after: {}", this, afterParentCheck);
            return afterParentCheck;
        }

        /**
         * Keeps the counts but replaces the licensed flag and the key; check() uses it to report
         * the original device key after a parent check.
         */
        LicenseState of(final boolean licensed, final String forcedKey) {
            final LicenseState state = new LicenseState(running, allowed, licensed, forcedKey);
            logger.debug("Checked license validity. State before: {}, after: {}", this, state);
            return state;
        }

        public boolean isLicensed() {
            return licensed;
        }

        public int getRunning() {
            return running;
        }

        public int getAllowed() {
            return allowed;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "LicenseState{" +
                    "running=" + running +
                    ", allowed=" + allowed +
                    ", licensed=" + licensed +
                    ", key=" + key +
                    '}';
        }
    }

    /**
     * Per-module flags plus an optional expiry date, all guarded by the instance lock.
     */
    class ModuleLicenseStatus {
        private ApplicationModuleEnum module;
        private boolean licensed;
        private boolean enabled;
        @Nullable
        private Date expiryDate;

        public ModuleLicenseStatus(final ApplicationModuleEnum module) {
            this.module = module;
            this.licensed = false;
            this.enabled = false;
            this.expiryDate = null;
        }

        public synchronized boolean isEnabled() {
            return enabled;
        }

        public synchronized void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        @Nullable
        public synchronized Date getExpiryDate() {
            return expiryDate;
        }

        public synchronized void setExpiryDate(@Nullable final Date expiryDate) {
            this.expiryDate = DateTimeUtils.getLastSecondOfDay(expiryDate);
        }

        public synchronized boolean isLicensed() {
            return licensed;
        }

        public synchronized void setLicensed(final boolean licensed) {
            this.licensed = licensed;
        }

        public synchronized ApplicationModuleEnum getModule() {
            return module;
        }

        public synchronized void setModule(final ApplicationModuleEnum module) {
            this.module = module;
        }

        /**
         * A licensed module never expires; an unlicensed one expires only once a set expiry date
         * has passed.
         */
        public synchronized boolean isExpired() {
            return !licensed && (expiryDate != null) && expiryDate.before(new Date());
        }

        /**
         * Licensed modules, or ones without a date, report Integer.MAX_VALUE; otherwise negative
         * day counts are clamped to 0.
         */
        public synchronized int getDaysRemaining() {
            if (licensed || (expiryDate == null)) {
                return Integer.MAX_VALUE;
            }
            return Math.max(DateTimeUtils.daysBetween(expiryDate, new Date()), 0);
        }

        @Override
        public synchronized String toString() {
            return ObjectUtils.createToStringBuilder(this).append("module", module.getName())
                    .append("licensed", licensed).append("enabled", enabled)
                    .append("expiryDate", expiryDate).toString();
        }

    }

    enum LicenseUpdateExpiryPolicy {
        DENY_UPDATES,
        ALLOW_UPDATES_WITHIN_SAME_VERSION;

        /**
         * Needs an exact, case-sensitive constant name; null or any other text gives null instead
         * of an exception.
         */
        @Nullable
        public static LicenseUpdateExpiryPolicy parse(@Nullable final String value) {
            if (value == null) {
                return null;
            }
            try {
                return valueOf(value);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * String-named constants built on the commons-lang Enum base class, which identifies each
     * constant by the name passed to its constructor.
     */
    class LicenseStatusEnum extends org.apache.commons.lang.enums.Enum {

        public static final LicenseStatusEnum VALID = new LicenseStatusEnum("VALID");
        public static final LicenseStatusEnum INVALID = new LicenseStatusEnum(
                "INVALID");
        public static final LicenseStatusEnum DEVICES_EXCEEDED_GRACE_PERIOD =
                new LicenseStatusEnum("DEVICES_EXCEEDED_GRACE_PERIOD");
        public static final LicenseStatusEnum DEVICES_EXCEEDED = new LicenseStatusEnum(
                "DEVICES_EXCEEDED");
        public static final LicenseStatusEnum USERS_EXCEEDED_GRACE_PERIOD =
                new LicenseStatusEnum("USERS_EXCEEDED_GRACE_PERIOD");
        public static final LicenseStatusEnum USERS_EXCEEDED = new LicenseStatusEnum(
                "USERS_EXCEEDED");
        public static final LicenseStatusEnum EXPIRED = new LicenseStatusEnum(
                "EXPIRED");
        public static final LicenseStatusEnum WRONG_VERSION = new LicenseStatusEnum(
                "WRONG_VERSION");
        public static final LicenseStatusEnum WRONG_VERSION_GRACE_PERIOD =
                new LicenseStatusEnum("WRONG_VERSION_GRACE_PERIOD");
        public static final LicenseStatusEnum WRONG_EDITION = new LicenseStatusEnum(
                "WRONG_EDITION");
        /**
         * Its name string, "OFFLINE_PACKET_INVALID", differs from the field name, so lookups or
         * output by name must use the string.
         */
        public static final LicenseStatusEnum INVALID_OFFLINE_PACKET = new LicenseStatusEnum(
                "OFFLINE_PACKET_INVALID");

        private static final long serialVersionUID = 4582098273104549098L;

        /**
         * @param type the status name.
         */
        protected LicenseStatusEnum(final String type) {
            super(type);
        }

        /**
         * Licensed covers VALID and the three grace-period states; the exceeded, expired,
         * wrong-version, wrong-edition, invalid and offline-packet states are not licensed.
         */
        public final boolean isLicensed() {
            return VALID.equals(this) || WRONG_VERSION_GRACE_PERIOD.equals(this)
                    || DEVICES_EXCEEDED_GRACE_PERIOD.equals(this) || USERS_EXCEEDED_GRACE_PERIOD.equals(this);
        }

        /**
         * Only the final exceeded states count; their grace-period forms do not.
         */
        public final boolean hasExceededEntitlements() {
            return DEVICES_EXCEEDED.equals(this) || USERS_EXCEEDED.equals(this);
        }

        public final boolean isExpired() {
            return EXPIRED.equals(this);
        }

    }

    /**
     * Wraps a copy of an available entitlement so it can be stored and queried through the
     * subscription license.
     */
    class EntitlementInfo extends AvailableEntitlement{
        public EntitlementInfo(final AvailableEntitlement entitlement) {
            super(entitlement);
        }

        /**
         * Placeholder returned by getEntitlementInfo for missing entitlements; it carries the
         * UNKNOWN id, so it never matches a real key.
         */
        public static EntitlementInfo empty() {
            return new EntitlementInfo(AvailableEntitlement.NewUnknownEntitlement(Entitlement.UNKNOWN.id(), false, false));
        }
    }
}

/*
 * Reads and writes signed license files whose body is Java properties text keyed by the constants
 * below. Loading accepts either a zip holding a license.txt entry or the plain signed text. It
 * checks the signature with TextFileSigner against a public key, then parses each field into a
 * LicenseManager.License, returning null as soon as a required field is missing or a field it
 * treats as fatal is malformed. Saving first runs validateLicenseToSave, which can also rewrite
 * the license's advanced client count. It then turns the license into properties, signs them with
 * a private key and writes them as the license.txt entry of a new zip, the form the loader tries
 * first. The class holds no mutable state and cannot be instantiated.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.TextFileSigner;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LicenseFileUtils {

    private static final Log logger = LogFactory.getLog(LicenseFileUtils.class);

    // The field labels used in the license file
    public static final String LICENSE_KEY_ORG_NAME = "organization-name";
    public static final String LICENSE_KEY_VERSION = "licensed-version";
    public static final String LICENSE_KEY_EDITION = "edition";
    public static final String LICENSE_KEY_BRAND = "make";
    public static final String LICENSE_KEY_USERS_LICENSED = "users-licensed";
    public static final String LICENSE_KEY_USERS_PURCHASED = "users-purchased";
    public static final String LICENSE_KEY_ORG_TYPE = "organization-type";
    public static final String LICENSE_KEY_RELEASE_STATIONS_LICENSED = "release-stations-licensed";
    public static final String LICENSE_KEY_ADVANCED_CLIENTS_LICENSED = "advanced-clients-licensed";
    public static final String LICENSE_KEY_MODULES = "modules-licensed";
    public static final String LICENSE_KEY_ALLOWED_SERVER_HOSTS = "allowed-server-hosts";
    public static final String LICENSE_KEY_EXPIRY_DATE = "expiry-date";
    public static final String LICENSE_KEY_ISSUED_DATE = "issued-date";
    public static final String LICENSE_KEY_ORDER_REFERENCE = "order-reference";
    public static final String LICENSE_KEY_ISSUED_BY = "issued-by";
    /**
     * The loader never reads this key by name; the saver writes it on every save to record the OS
     * account and computer that made the file.
     */
    public static final String LICENSE_KEY_CREATED_BY = "created-by";
    public static final String LICENSE_KEY_SUPPORT_EXPIRY_DATE = "support-expiry-date";
    /**
     * The keys from here down to the unique and support ids are private, so only this class reads
     * or writes them.
     */
    private static final String LICENSE_KEY_UPDATES_EXPIRY_DATE = "updates-expiry-date";
    private static final String LICENSE_KEY_UPDATES_EXPIRY_POLICY = "updates-expiry-policy";
    private static final String LICENSE_KEY_UNIQUE_ID = "unique-id";
    private static final String LICENSE_KEY_UNRESTRICTED_EXTRAS = "unrestricted-extras";
    private static final String LICENSE_SUPPORT_INFORMATION_ID = "support-information-id";
    /**
     * These two are value words rather than keys: "unlimited" stands for a count stored as -1 and
     * "indefinite" for a null expiry date, and both are matched ignoring case when loading.
     */
    public static final String LICENSE_UNLIMITED = "unlimited";
    public static final String LICENSE_INDEFINITE = "indefinite";

    // Maximum size for a valid license file.
    private static final long MAX_LICENSE_FILE_SIZE = 100000;

    // Date format for the license file.
    private static final String LICENSE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The single zip entry that saveLicenseToZipFile writes and loadLicenseFromFile looks up.
     */
    private static final String LICENSE_ZIP_ENTRY = "license.txt";

    /**
     * Loads a signed license file using the provided public key.
     *
     * @param file file to be read
     * @param publicKey public key for signature verification
     * @return a parsed and verified License object or null
     */
    public static LicenseManager.License loadLicenseFromFile(File file, String publicKey) {
        // A missing file yields null with only a debug message. The size cap compares the file's
        // length as stored on disk, so for a zip it is the compressed size.
        if (!file.exists()) {
            logger.debug("license file does not exist");
            return null;
        }
        // Files over 100000 bytes are refused before anything is opened.
        if (file.length() > MAX_LICENSE_FILE_SIZE) {
            logger.error("license file exceeds maximum size");
            return null;
        }

        // Assume that the license file might be a zip file
        ZipFile zipFile = null;
        InputStream licenseStream = null;
        try {

            // Try open the file as ZIP.
            try {
                // new ZipFile throws ZipException for content that is not a zip, and the inner
                // catch turns that into the plain-text read below.
                zipFile = new ZipFile(file);

                // Try get the license entry. If there is none, we likely have loaded the wrong zip file.
                licenseStream = zipFile.getInputStream(zipFile.getEntry(LICENSE_ZIP_ENTRY));
                if (licenseStream == null) {
                    throw new ApplicationException("License zip file does not contain the entry: " + LICENSE_ZIP_ENTRY);
                }
            } catch (ZipException ze) {
                // This is fine - we can still try read it as standard file.
                logger.debug("License file is not in ZIP format. " + ze.getMessage());
                // Clearing the stream makes the plain-file branch below run.
                licenseStream = null;
            }

            // If we do not have a stream at this point, try read as standard file.
            if (licenseStream == null) {
                // Reached for a non-zip file, which is expected to hold the same signed text
                // directly.
                licenseStream = new FileInputStream(file);
            }

            // Any exception from parsing, including the IOException that loadLicenseFromStream
            // declares, is logged and mapped to null, so callers only ever get a License or null.
            return loadLicenseFromStream(licenseStream, publicKey);
        } catch (Exception e) {
            logger.error("Exception raised when loading license file.", e);
            return null;
        } finally {
            // Both handles are closed here because loadLicenseFromStream leaves its input stream
            // open.
            IOUtils.closeQuietly(licenseStream);
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Loads a signed license from an input stream using the provided public key.
     * Note: this method does not close the inputstream.
     *
     * @param inStream input stream to be read
     * @param publicKey public key for signature verification
     * @return a parsed and verified License object or null
     */
    public static LicenseManager.License loadLicenseFromStream(InputStream inStream, String publicKey) throws IOException {
        // Every early return below gives null, and the status is set to VALID only on the final
        // step, so a half-filled License is never handed out.
        LicenseManager.License lic = new LicenseManager.License();
        lic.setTrialLicense(false);

        // Build a TextFileSigner SignedFile containing Properties.
        TextFileSigner.SignedFile signedFile = TextFileSigner.loadSignedStream(inStream);
        // The signature is checked before any property is read, so only content that passed
        // verifySignedFile is parsed.
        if (!TextFileSigner.verifySignedFile(publicKey, signedFile)) {
            logger.error("license file signature did not validate");
            return null;
        }
        Properties prop = new Properties();
        // Properties come from the verified body of the signed file, not from inStream directly.
        prop.load(signedFile.getBody());

        // sort and print the properties in the license
        if (logger.isDebugEnabled()) {
            // Properties iterates in hash order, so the keys are sorted to give a stable, readable
            // listing.
            List<String> keys = new ArrayList<>();
            for (Object key : prop.keySet()) {
                keys.add((String) key);
            }

            Collections.sort(keys);
            for (String key : keys) {
                logger.debug("License file attribute: " + key + "=" + prop.getProperty(key));
            }
        }

        // Validates we have an organization name
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ORG_NAME))) {
            logger.error("license file is missing organization name");
            return null;
        } else {
            lic.setOrganizationName(prop.getProperty(LICENSE_KEY_ORG_NAME));
        }

        // Validate we have the major version.
        // A missing version fails; an unparsable one is only logged.
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_VERSION))) {
            logger.error("license file is missing version");
            return null;
        } else {
            try {
                // An unparsable number leaves both version fields at whatever the License defaults
                // them to.
                final int version = Integer.parseInt(prop.getProperty(LICENSE_KEY_VERSION));
                lic.setLicensedVersion(version);
                lic.setOriginalLicensedVersion(version);
            } catch (Exception e) {
                logger.error("license file contains an invalid version number");
            }
        }

        // Set the unique ID (if specified).
        lic.setUniqueID(StringUtils.trimToEmpty(prop.getProperty(LICENSE_KEY_UNIQUE_ID)));


        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_EDITION))) {
            // Assume that if blank then this is a Next-Gen license.
            logger.debug("license file is missing edition so assuming NG");
            lic.setEdition(ApplicationEdition.NG);
        } else {
            try {
                // valueOf needs the exact, case-sensitive constant name, and anything else rejects
                // the license.
                ApplicationEdition edition = ApplicationEdition.valueOf(prop.getProperty(LICENSE_KEY_EDITION));
                lic.setEdition(edition);
            } catch (Exception e) {
                logger.error("license file contained an invalid edition: " + prop.getProperty(LICENSE_KEY_EDITION));
                return null;
            }
        }

        // Validates we have the no of users licensed. If there is no value,
        // the license file is invalid
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_USERS_LICENSED))) {
            // Unlike the purchased count below, a blank licensed-users value is fatal.
            logger.error("license file is missing number of users licensed");
            return null;
        } else {
            String usersLicensed = prop.getProperty(LICENSE_KEY_USERS_LICENSED);
            // For example, "Unlimited" becomes -1 and "25" becomes 25. Zero or a negative number
            // is accepted as written.
            if (usersLicensed.equalsIgnoreCase(LICENSE_UNLIMITED)) {
                // assume that no user license is unlimited (and save it as -1)
                lic.setNumberOfLicensedUsers(-1);
            } else {
                try {
                    lic.setNumberOfLicensedUsers(Integer.parseInt(usersLicensed));
                } catch (NumberFormatException e) {
                    logger.error("license file contained an invalid user number");
                    return null;
                }
            }
        }

        // A bad purchased count is not fatal: blank and unparsable both end as 0. The saver writes
        // this key only for counts above 0, so a saved 0 reads back as 0.
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_USERS_PURCHASED))) {
            lic.setNumberOfPurchasedUsers(0);
        } else {
            String purchasedUsers = prop.getProperty(LICENSE_KEY_USERS_PURCHASED);
            try {
                lic.setNumberOfPurchasedUsers(Integer.parseInt(purchasedUsers));
            } catch (NumberFormatException e) {
                logger.error("license file contained an invalid purchased user user number: " + purchasedUsers);
                lic.setNumberOfPurchasedUsers(0);
            }
        }

        // Organization type is optional
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ORG_TYPE))) {
            lic.setOrganizationType(null);
        } else {
            String organizationType = prop.getProperty(LICENSE_KEY_ORG_TYPE);
            // Matching ignores case, which lets the upper-case names written by
            // saveLicenseToZipFile, such as COMMERCIAL, read back. Any other word leaves the type
            // null.
            if (organizationType.equalsIgnoreCase("commercial")) {
                lic.setOrganizationType(LicenseManager.License.OrganizationType.Commercial);
            } else if (organizationType.equalsIgnoreCase("educational")) {
                lic.setOrganizationType(LicenseManager.License.OrganizationType.Educational);
            } else if (organizationType.equalsIgnoreCase("professional")) {
                lic.setOrganizationType(LicenseManager.License.OrganizationType.Professional);
            } else {
                lic.setOrganizationType(null);
            }
        }

        // Brand stuff is optional
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_BRAND))) {
            lic.setBrand(prop.getProperty(LICENSE_KEY_BRAND));
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_ALLOWED_SERVER_HOSTS))) {
            String allowedServerHosts = StringUtils.trimToEmpty(prop.getProperty(LICENSE_KEY_ALLOWED_SERVER_HOSTS));

            // Pieces are trimmed and duplicates collapse, so "hostA, hostB , hostA" becomes the
            // set {hostA, hostB}.
            Set<String> allowedHosts = Sets.newHashSet(Splitter.on(",").trimResults().split(allowedServerHosts));
            lic.setAllowedServerHosts(allowedHosts);
        }

        // Defaults differ by field: a blank release-station count means 1, while a blank
        // advanced-client count means 0. In both, "unlimited" maps to -1 and a non-number rejects
        // the license.
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED))) {
            // Assume that if blank then this is default release release station licensing.
            lic.setLicensedReleaseStations(1);
        } else {
            String releaseStations = prop.getProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED);
            if (releaseStations.equalsIgnoreCase(LICENSE_UNLIMITED)) {
                lic.setLicensedReleaseStations(-1);
            } else {
                try {
                    lic.setLicensedReleaseStations(Integer.parseInt(releaseStations));
                } catch (NumberFormatException e) {
                    logger.error("license file contained an invalid release station number");
                    return null;
                }
            }
        }

        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED))) {
            // Assume that if blank then this is default advanced client licensing.
            lic.setLicensedAdvancedClients(0);
        } else {
            String advancedClients = prop.getProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED);
            if (advancedClients.equalsIgnoreCase(LICENSE_UNLIMITED)) {
                lic.setLicensedAdvancedClients(-1);
            } else {
                try {
                    lic.setLicensedAdvancedClients(Integer.parseInt(advancedClients));
                } catch (NumberFormatException e) {
                    logger.error("license file contained an invalid advanced client number");
                    return null;
                }
            }
        }

        // Validates we have a modules string. If is is blank, the license file is invalid
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_MODULES))) {
            logger.error("license file is missing modules list");
            return null;
        } else {
            String modules = prop.getProperty(LICENSE_KEY_MODULES);

            // Parse the modules list
            lic.setLicensedModules(ApplicationModuleEnum.getModuleSetFromString(modules));
        }

        // Validates we have a expiry date. If is is not a valid date, the
        // license file is invalid
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_EXPIRY_DATE))) {
            logger.error("license file does not contain an expiry date");
            return null;
        } else {
            final String expiryDateValue = prop.getProperty(LICENSE_KEY_EXPIRY_DATE);
            // "indefinite" becomes a null expiry date, the same null the saver writes back as
            // "indefinite".
            if (expiryDateValue.equalsIgnoreCase(LICENSE_INDEFINITE)) {
                lic.setExpiryDate(null);
            } else {
                try {
                    // A new formatter is made for each parse because SimpleDateFormat holds
                    // mutable state. Locale.US keeps parsing independent of the machine's default
                    // locale.
                    DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                    lic.setExpiryDate(formatter.parse(expiryDateValue));
                } catch (ParseException e) {
                    logger.debug("license file contains unparsable expiry date: " + expiryDateValue);
                    return null;
                }
            }
        }

        // Validates we have an issued date. If is is not a valid date, the
        // license file is invalid
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ISSUED_DATE))) {
            logger.error("license file does not contain an expiry date");
            return null;
        } else {
            final String issuedDateValue = prop.getProperty(LICENSE_KEY_ISSUED_DATE);
            // Unlike the expiry date, the issued date has no indefinite form and must parse as
            // yyyy-MM-dd.
            try {
                DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                lic.setIssuedDate(formatter.parse(issuedDateValue));
            } catch (ParseException e) {
                logger.debug("license file contains unparsable created date: " + issuedDateValue);
                return null;
            }
        }

        // Validates we have an issued by. If it is blank, the
        // license file is invalid
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ISSUED_BY))) {
            logger.error("license file does not contain an issued by field");
            return null;
        } else {
            lic.setIssuedBy(prop.getProperty(LICENSE_KEY_ISSUED_BY));
        }

        // Order reference is optional
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_ORDER_REFERENCE))) {
            lic.setOrderReference(prop.getProperty(LICENSE_KEY_ORDER_REFERENCE));
        }

        // Support expiry date is optional
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_SUPPORT_EXPIRY_DATE))) {
            // An unparsable support expiry date is only logged, and the license still loads
            // without that date set. The updates expiry date below is fatal instead.
            String supportExpiryValue = prop.getProperty(LICENSE_KEY_SUPPORT_EXPIRY_DATE);
            try {
                DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                lic.setSupportExpiryDate(formatter.parse(supportExpiryValue));
            } catch (ParseException e) {
                logger.debug("license file contains unparsable support expiry date: " + supportExpiryValue);
            }
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_DATE))) {
            String updatesExpiryValue = prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_DATE);
            try {
                DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                lic.setUpdatesExpiryDate(formatter.parse(updatesExpiryValue));
            } catch (ParseException e) {
                logger.debug("license file contains unparsable updates expiry date: " + updatesExpiryValue);
                return null;
            }
        }

        // The policy is read independently of the updates expiry date, so a file may carry either
        // one alone. A null from LicenseUpdateExpiryPolicy.parse rejects the license.
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_POLICY))) {
            String policyValue = prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_POLICY);
            lic.setUpdatesExpiryPolicy(LicenseManager.LicenseUpdateExpiryPolicy.parse(policyValue));
            if (lic.getUpdatesExpiryPolicy() == null) {
                logger.debug("license file contains unparsable updates expiry policy: " + policyValue);
                return null;
            }
        }

        // Unrestricted extras
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_UNRESTRICTED_EXTRAS))) {
            // Any non-blank value turns the flag on; the saver writes "1".
            lic.setUnrestrictedExtras(true);
        }

        // Load any extra fields from license file.
        try {
            // Every key that License.isValidExtraName accepts is copied across as an extra, and
            // any exception while copying rejects the license.
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                if (LicenseManager.License.isValidExtraName((String) entry.getKey())) {
                    lic.setExtraValue((String) entry.getKey(), (String) entry.getValue());
                }
            }
        } catch (Exception e) {
            logger.debug("error loading extra value: " + e.getMessage());
            return null;
        }

        // Gather the support information id if specified.
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_SUPPORT_INFORMATION_ID))) {
            String supportInformationIdStr = prop.getProperty(LICENSE_SUPPORT_INFORMATION_ID);
            try {
                lic.setSupportInformationId(Integer.parseInt(supportInformationIdStr));
            } catch (NumberFormatException e) {
                logger.debug("license file contains unparsable support information id");
                return null;
            }
        }

        // Set the status to valid only if we get here
        lic.setStatus(LicenseManager.LicenseStatusEnum.VALID);

        return lic;
    }


    /**
     * Validates and adjusts the license, builds the properties the loader expects, signs them with
     * privateKey and writes them as the only entry of a new zip at file, overwriting any existing
     * file. Validation runs first, so nothing is written when it throws ApplicationException. An
     * IOException while writing is logged and rethrown.
     */
    public static void saveLicenseToZipFile(File file, LicenseManager.License license, String privateKey) throws IOException {

        // Validate all the properties that go into the license.
        validateLicenseToSave(license);

        // Build a Properties for the Signer to save.
        Properties props = new Properties();
        // One formatter serves every date written, using the same pattern and locale the loader
        // parses with.
        SimpleDateFormat dateFormat = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
        props.setProperty(LICENSE_KEY_ORG_NAME, license.getOrganizationName());
        props.setProperty(LICENSE_KEY_VERSION, String.valueOf(license.getLicensedVersion()));
        props.setProperty(LICENSE_KEY_EDITION, String.valueOf(license.getEdition()));
        props.setProperty(LICENSE_KEY_MODULES, license.getLicensedModulesString());
        if (StringUtils.isNotBlank(license.getBrand())) {
            props.setProperty(LICENSE_KEY_BRAND, license.getBrand());
        }

        // Add any extras to license file
        for (String extraName : license.getExtraKeys()) {
            // Blank extras are skipped, so the loader sees them as absent rather than empty.
            String value = license.getExtraValue(extraName, "");
            if (StringUtils.isNotBlank(value)) {
                props.setProperty(extraName, value);
            }
        }
        // For example, 0 users is written as "unlimited" and reads back as -1, so both 0 and -1
        // come back as -1.
        if (license.getNumberOfLicensedUsers() <= 0) {
            // Assume 0 or less means unlimited.
            props.setProperty(LICENSE_KEY_USERS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_USERS_LICENSED, String.valueOf(license.getNumberOfLicensedUsers()));
        }
        if (license.getNumberOfPurchasedUsers() > 0) {
            props.setProperty(LICENSE_KEY_USERS_PURCHASED, String.valueOf(license.getNumberOfPurchasedUsers()));
        }
        if (license.getOrganizationType() != null) {
            // Written upper case, such as PROFESSIONAL; the loader's case-insensitive match brings
            // it back.
            props.setProperty(LICENSE_KEY_ORG_TYPE, license.getOrganizationType().name().toUpperCase());
        }

        // Here only negative counts mean unlimited, so 0 release stations is written as 0, unlike
        // the users count above, where 0 also becomes "unlimited".
        if (license.getLicensedReleaseStations() < 0) {
            // Assume negative means unlimited.
            props.setProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED, String.valueOf(license.getLicensedReleaseStations()));
        }

        // validateLicenseToSave has already rewritten this count. Outside ChargeBack and
        // Professional, only -1 can reach the unlimited branch, and the smallest other value is 2.
        if (license.getLicensedAdvancedClients() < 0) {
            // Assume negative means unlimited.
            props.setProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED, String.valueOf(license.getLicensedAdvancedClients()));
        }

        if (license.getAllowedServerHosts().size() > 0) {
            // WARNING: This does not handle the use of comma ',' in the host name which is valid, but
            // such use is rare. If this ever becomes a problem, then the separator will need to be
            // changed and the value parsed properly if the popular use of ',' in host names occurs.
            props.setProperty(LICENSE_KEY_ALLOWED_SERVER_HOSTS, Joiner.on(",").join(license.getAllowedServerHosts()));
        }

        // A null expiry date is written as "indefinite", which the loader turns back into null.
        if (license.getExpiryDate() == null) {
            props.setProperty(LICENSE_KEY_EXPIRY_DATE, LICENSE_INDEFINITE);
        } else {
            props.setProperty(LICENSE_KEY_EXPIRY_DATE, dateFormat.format(license.getExpiryDate()));
        }

        if (StringUtils.isNotBlank(license.getOrderReference())) {
            props.setProperty(LICENSE_KEY_ORDER_REFERENCE, license.getOrderReference());
        }
        // Properties refuses null values, and validateLicenseToSave has already rejected a null
        // issued-by or issued date.
        props.setProperty(LICENSE_KEY_ISSUED_BY, license.getIssuedBy());
        props.setProperty(LICENSE_KEY_ISSUED_DATE, dateFormat.format(license.getIssuedDate()));
        props.setProperty(LICENSE_KEY_CREATED_BY,
                System.getProperty("user.name") + " (" + NetworkUtils.getComputerName() + ")");
        if (license.getSupportExpiryDate() != null) {
            props.setProperty(LICENSE_KEY_SUPPORT_EXPIRY_DATE,
                    dateFormat.format(license.getSupportExpiryDate()));
        }
        if (license.getUpdatesExpiryDate() != null) {
            props.setProperty(LICENSE_KEY_UPDATES_EXPIRY_DATE,
                    dateFormat.format(license.getUpdatesExpiryDate()));
            // The policy is written only together with its date. Validation requires a policy
            // whenever that date is set, so name() is not called on null.
            props.setProperty(LICENSE_KEY_UPDATES_EXPIRY_POLICY, license.getUpdatesExpiryPolicy().name());
        }
        if (license.hasUnrestrictedExtras()) {
            props.setProperty(LICENSE_KEY_UNRESTRICTED_EXTRAS, "1");
        }

        // A fresh timestamp on every save makes two saves of the same license produce different
        // unique IDs and different signed content.
        props.setProperty(LICENSE_KEY_UNIQUE_ID, String.valueOf(System.currentTimeMillis()));

        ZipOutputStream zipOS = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The properties are serialized to memory so signStream can read them as a stream; the
            // header comment is part of the bytes handed to the signer.
            props.store(baos, "NOTE: Changing any part of this file will invalidate the license.");
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            zipOS = new ZipOutputStream(new FileOutputStream(file));
            // signStream writes into the open entry, so the signed text becomes license.txt, the
            // entry loadLicenseFromFile looks up.
            zipOS.putNextEntry(new ZipEntry(LICENSE_ZIP_ENTRY));
            TextFileSigner.signStream(privateKey, bais, zipOS);
        } catch (IOException e) {
            logger.error("Error occurred writing the license file: " + e.getMessage(), e);
            throw e;
        } finally {
            // Closing the ZipOutputStream completes the entry and writes the zip directory, so the
            // file is not a readable zip until this runs.
            IOUtils.closeQuietly(zipOS);
        }
    }

    /*
     * Throws an exception if any values are off in the license to be saved.
     */
    private static void validateLicenseToSave(final LicenseManager.License license) {

        // OrgName
        if (license.getOrganizationName() == null) {
            throw new ApplicationException("Org name is not set");
        }
        // Names shorter than 5 characters, such as "ABCD", are refused. So are names containing
        // any of / \ : ? < > * or a double quote.
        final int minOrgNameLength = 5;
        if (license.getOrganizationName().length() < minOrgNameLength) {
            throw new ApplicationException("Org name is too short");
        }
        if (license.getOrganizationName().indexOf('/') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (/)");
        }
        if (license.getOrganizationName().indexOf('\\') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (\\)");
        }
        if (license.getOrganizationName().indexOf(':') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (:)");
        }
        if (license.getOrganizationName().indexOf('?') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (?)");
        }
        if (license.getOrganizationName().indexOf('<') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (<)");
        }
        if (license.getOrganizationName().indexOf('>') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (>)");
        }
        if (license.getOrganizationName().indexOf('*') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (*)");
        }
        if (license.getOrganizationName().indexOf('"') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (\")");
        }

        // IssuedBy
        if (license.getIssuedBy() == null) {
            throw new ApplicationException("Issued by is not set");
        }

        // Edition
        if (license.getEdition() == null) {
            throw new ApplicationException("No edition specified.");
        }

        // Advanced clients
        if (license.getEdition() == ApplicationEdition.ChargeBack
                || license.getOrganizationType() == LicenseManager.License.OrganizationType.Professional) {
            // Always one advanced client per user in these cases (regardless of what the input specifies)
            license.setLicensedAdvancedClients(license.getNumberOfLicensedUsers());
        } else {
            // This step changes the caller's License. For ChargeBack or Professional the count
            // above is copied from the licensed users, so an unlimited -1 stays -1. Otherwise a
            // negative count becomes -1 and anything else is raised to at least 2: 0 becomes 2 and
            // 7 stays 7.
            if (license.getLicensedAdvancedClients() < 0) {
                // Negative means unlimited.
                license.setLicensedAdvancedClients(-1);
            } else {
                // At least 2 advanced clients.
                license.setLicensedAdvancedClients(Math.max(2, license.getLicensedAdvancedClients()));
            }
        }

        // IssuedBy
        final int minIssuedByLength = 5;
        // The earlier null check on issued-by keeps this length test from failing on null.
        if (license.getIssuedBy().length() < minIssuedByLength) {
            throw new ApplicationException("Issued by is too short (less than 5 chars)");
        }

        // Issued date
        if (license.getIssuedDate() == null) {
            throw new ApplicationException("Issued date is not set");
        }

        // Modules
        if (license.getLicensedModules() == null) {
            throw new ApplicationException("Licensed modules is not set");
        }
        // An empty module set is refused, matching the loader, which rejects a blank
        // modules-licensed value.
        if (license.getLicensedModules().size() == 0) {
            throw new ApplicationException("No modules are set to be licensed");
        }

        // Selected expiry date not in past.
        if (license.getExpiryDate() != null && DateTimeUtils.truncateTime(license.getExpiryDate()).before(new Date())) {
            // Both expiry checks compare the date returned by DateTimeUtils.truncateTime with the
            // current moment, so a date already behind now fails. A null, indefinite expiry
            // passes.
            throw new ApplicationException("Expiration date has already passed: " + DateTimeUtils.truncateTime(license.getExpiryDate()));
        }

        if (license.getUpdatesExpiryDate() != null && DateTimeUtils.truncateTime(license.getUpdatesExpiryDate()).before(new Date())) {
            throw new ApplicationException("Updates expiration date has already passed: " + DateTimeUtils.truncateTime(license.getUpdatesExpiryDate()));
        }

        // The saver calls name() on the policy whenever an updates expiry date is set, so such a
        // license must also have a policy.
        if (license.getUpdatesExpiryDate() != null && license.getUpdatesExpiryPolicy() == null) {
            throw new ApplicationException("Update expiration set, but no expiry policy specified.");
        }

    }

    /**
     * The constructor is private because every member is static, so the class is never
     * instantiated.
     */
    private LicenseFileUtils() {
    }
}

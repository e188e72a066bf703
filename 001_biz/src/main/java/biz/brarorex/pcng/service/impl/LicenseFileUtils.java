/*
 * Reads, writes, installs and archives license files. Loading takes either a ZIP holding a
 * license.txt entry or the raw file, buffers its bytes, and treats them as an offline subscription
 * packet when they parse as a JSON object; otherwise they are a signed properties file whose
 * signature is checked with the public key before each field is validated into a License. Saving
 * validates and adjusts a License, writes it back under the same property keys and date format,
 * and signs it into a license.txt ZIP entry with the private key, so reader and writer must agree
 * on every key and text form. Installing copies an upload into the temp directory and wraps plain
 * text in a ZIP with that same entry name, while archiving renames the current application.license
 * with a timestamp suffix.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.TextFileSigner;
import biz.brarorex.pcng.util.io.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for reading and writing the signed license files.
 */

public final class LicenseFileUtils {

    private static final Logger logger = LoggerFactory.getLogger(LicenseFileUtils.class);

    /**
     * Property keys shared by the reader and the writer; changing one value means files written
     * before the change no longer load that field.
     */
    private static final String LICENSE_KEY_ORG_NAME = "organization-name";
    private static final String LICENSE_CUSTOMER_REFERENCE_NO = "customer-reference-no";
    private static final String LICENSE_KEY_VERSION = "licensed-version";
    private static final String LICENSE_KEY_EDITION = "edition";
    private static final String LICENSE_KEY_BRAND = "make";
    private static final String LICENSE_KEY_USERS_LICENSED = "users-licensed";
    private static final String LICENSE_KEY_USERS_PURCHASED = "users-purchased";
    private static final String LICENSE_KEY_ORG_TYPE = "organization-type";
    private static final String LICENSE_KEY_RELEASE_STATIONS_LICENSED = "release-stations-licensed";
    private static final String LICENSE_KEY_ADVANCED_CLIENTS_LICENSED = "advanced-clients-licensed";
    private static final String LICENSE_KEY_SITE_SERVERS_LICENSED = "site-servers-licensed";
    private static final String LICENSE_KEY_MODULES = "modules-licensed";
    private static final String LICENSE_KEY_ALLOWED_SERVER_HOSTS = "allowed-server-hosts";
    private static final String LICENSE_KEY_EXPIRY_DATE = "expiry-date";
    private static final String LICENSE_KEY_ISSUED_DATE = "issued-date";
    private static final String LICENSE_KEY_ORDER_REFERENCE = "order-reference";
    private static final String LICENSE_KEY_ISSUED_BY = "issued-by";
    private static final String LICENSE_KEY_CREATED_BY = "created-by";
    private static final String LICENSE_KEY_SUPPORT_EXPIRY_DATE = "support-expiry-date";
    private static final String LICENSE_KEY_UPDATES_EXPIRY_DATE = "updates-expiry-date";
    private static final String LICENSE_KEY_UPDATES_EXPIRY_POLICY = "updates-expiry-policy";
    private static final String LICENSE_KEY_UNIQUE_ID = "unique-id";
    private static final String LICENSE_KEY_UNRESTRICTED_EXTRAS = "unrestricted-extras";

    /**
     * Text used in count fields for "no limit"; the reader turns it, in any letter case, into -1
     * and the writer emits it for negative counts.
     */
    private static final String LICENSE_UNLIMITED = "unlimited";
    /**
     * Expiry text meaning "never expires", stored in the License as a null expiry date.
     */
    private static final String LICENSE_INDEFINITE = "indefinite";

    /**
     * Size cap of 100,000 bytes, checked before the file is opened so an oversized upload is never
     * read into memory.
     */
    private static final long MAX_LICENSE_FILE_SIZE = 1000_00L;
    /**
     * Date-only pattern used with Locale.US for every date the reader parses and the writer
     * formats, so stored dates carry no time of day.
     */
    private static final String LICENSE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Entry name that the loader looks up inside a ZIP and that both the signed writer and the
     * text packager produce.
     */
    private static final String LICENSE_ZIP_ENTRY = "license.txt";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LicenseFileUtils() {
    }

    /**
     * Returns null rather than throwing when the file is missing, too large, unreadable, fails its
     * signature or misses a required field; every failure is logged, so callers only need a null
     * check.
     */
    @Nullable
    public static LicenseManager.License loadLicenseFromFile(File f, String publicKey) {
        if (!f.exists()) {
            logger.debug("license file does not exist");
            return null;
        }
        if (f.length() > MAX_LICENSE_FILE_SIZE) {
            logger.error("license file exceeds maximum size");
            return null;
        }

        ZipFile zipFile = null;
        InputStream licenseStream = null;

        try {
            try {
                zipFile = new ZipFile(f);
                // A file that opens as a ZIP must carry the license.txt entry; the raw-file
                // fallback below is reached only when the file is not a ZIP at all.
                licenseStream = zipFile.getInputStream(zipFile.getEntry(LICENSE_ZIP_ENTRY));
                if (licenseStream == null) {
                    throw new ApplicationException("License zip file does not contain the entry: " + LICENSE_ZIP_ENTRY);
                }
            } catch (ZipException ze) {
                logger.debug("License file is not in ZIP format. {}", ze.getMessage());
                licenseStream = null;
            }

            if (licenseStream == null) {
                licenseStream = new FileInputStream(f);
            }

            // read whole file content into a memory array, so it can be parsed either as json or as a signed file
            var licenseBytes = licenseStream.readAllBytes();

            // determine whether the file is an offline packet data
            // by trying to convert the json object from the file content
            Map<String, String> jsonMap = null;
            try {
                // A signed properties file is not valid JSON, and JSON that is not an object
                // cannot map to Map, so either case lands in the catch and leaves jsonMap null.
                jsonMap = (Map) new ObjectMapper().readValue(licenseBytes, Map.class);
                logger.debug("License file is in the format of an offline subscription packet.");
            } catch (Exception e) {
                logger.debug("File is not in the format of a valid JSON data packet. Treating it as traditional license file. {}", e.getMessage());
            }

            // The original stream is spent by readAllBytes, so the signed-file path gets a fresh
            // stream over the buffered bytes; the JSON path gets its state and log managers from
            // the application context.
            return jsonMap != null ?
                    new OfflineDataPacketReader(getSubscriptionStateManager(), getApplicationLogManager()).readOfflinePacketFromJSON(jsonMap, publicKey) :
                    loadLicenseFromStream(new ByteArrayInputStream(licenseBytes), publicKey);
        } catch (Exception e) {
            // Any exception from opening, reading, JSON handling or signature loading ends here
            // and turns into a null result.
            logger.error("Exception raised when loading license file.", e);
        } finally {
            // The entry stream is closed before the ZipFile it was opened from; zipFile stays null
            // when the file was not a ZIP.
            IOUtils.closeQuietly(licenseStream);
            IOUtils.closeQuietly(zipFile);
        }

        return null;
    }

    /**
     * Builds a License from a signed properties stream, checking the signature before reading any
     * field. Missing or invalid org name, version, edition, users, station and client counts,
     * modules, expiry, issued date, issued-by, updates expiry or policy, or extras each return
     * null. A bad version number, bad purchased count, unknown org type or bad support date is
     * only logged. Status becomes VALID only after every check passes.
     */
    @Nullable
    private static LicenseManager.License loadLicenseFromStream(InputStream inStream, String publicKey) throws IOException {

        LicenseManager.License lic = new LicenseManager.License();
        // Default license is not a trial license
        lic.setTrialLicense(false);

        // Splits the stream into body and signature; properties are read from the body only after
        // the signature matches, so no field of an altered file is ever used.
        TextFileSigner.SignedFile signedFile = TextFileSigner.loadSignedStream(inStream);

        //verify the license matches the key
        if (!TextFileSigner.verifySignedFile(publicKey, signedFile)) {
            logger.error("license file signature did not validate");
            return null;
        }

        Properties prop = new Properties();
        prop.load(signedFile.getBody());

        // Sorted dump of every attribute, built only at debug level so the sort is skipped in
        // normal runs.
        if (logger.isDebugEnabled()) {
            var keys = prop.keySet().stream()
                    .map(o -> (String) o)
                    .sorted()
                    .toList();
            for (String key : keys) {
                logger.debug("License file attribute: {}={}", key, prop.getProperty(key));
            }
        }

        String orgNameText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ORG_NAME))) {
            logger.error("license file is missing organization name");
            return null;
        }
        orgNameText = prop.getProperty(LICENSE_KEY_ORG_NAME);
        lic.setOrganizationName(orgNameText);

        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_VERSION))) {
            logger.error("license file is missing version");
            return null;
        }

        // A non-numeric version is logged but does not reject the file; both version setters are
        // then skipped and loading continues.
        try {
            int version = Integer.parseInt(prop.getProperty(LICENSE_KEY_VERSION));
            lic.setLicensedVersion(version);
            lic.setOriginalLicensedVersion(version);
        } catch (Exception e) {
            logger.error("license file contains an invalid version number");
        }

        // An absent unique-id becomes an empty string rather than null.
        String uniqueIdText = StringUtils.trimToEmpty(prop.getProperty(LICENSE_KEY_UNIQUE_ID));

        lic.setUniqueID(uniqueIdText);

        String editionText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_EDITION))) {
            // Default to NG when no edition is given
            logger.debug("license file is missing edition so assuming NG");
            lic.setEdition(ApplicationEdition.NG);
        } else {
            editionText = prop.getProperty(LICENSE_KEY_EDITION);

            try {
                // valueOf needs the exact constant name, so a text whose case differs from the
                // constant, for example "ng" for NG, throws and the license is rejected.
                ApplicationEdition edition = ApplicationEdition.valueOf(editionText);
                lic.setEdition(edition);
            } catch (Exception e) {
                logger.error("license file contained an invalid edition: {}", editionText);
                return null;
            }
        }

        String usersLicensedText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_USERS_LICENSED))) {
            logger.error("license file is missing number of users licensed");
            return null;
        }
        usersLicensedText = prop.getProperty(LICENSE_KEY_USERS_LICENSED);
        // "unlimited" in any case maps to -1; otherwise the text must be a plain integer, and
        // trailing spaces make parseInt fail and reject the file.
        if (usersLicensedText.equalsIgnoreCase(LICENSE_UNLIMITED)) {
            lic.setNumberOfLicensedUsers(-1);
        } else {
            try {
                lic.setNumberOfLicensedUsers(Integer.parseInt(usersLicensedText));
            } catch (NumberFormatException e) {
                logger.error("license file contained an invalid user number");
                return null;
            }
        }

        // Purchased users is optional: absent or non-numeric text both leave the count at 0
        // without rejecting the license.
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_USERS_PURCHASED))) {
            lic.setNumberOfPurchasedUsers(0);
        } else {
            String usersPurchasedText = prop.getProperty(LICENSE_KEY_USERS_PURCHASED);
            try {
                lic.setNumberOfPurchasedUsers(Integer.parseInt(usersPurchasedText));
            } catch (NumberFormatException e) {
                logger.error("license file contained an invalid purchased user user number: {}", usersPurchasedText);
                lic.setNumberOfPurchasedUsers(0);
            }
        }

        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ORG_TYPE))) {
            lic.setOrganizationType(null);
        } else {
            String orgTypeText = prop.getProperty(LICENSE_KEY_ORG_TYPE);
            // Matching ignores case, so the upper-case names the writer emits, such as
            // "COMMERCIAL", map back to the same type.
            if (orgTypeText.equalsIgnoreCase("commercial")) {
                lic.setOrganizationType(LicenseManager.License.OrganizationType.Commercial);
            } else if (orgTypeText.equalsIgnoreCase("educational")) {
                lic.setOrganizationType(LicenseManager.License.OrganizationType.Educational);
            } else if (orgTypeText.equalsIgnoreCase("professional")) {
                lic.setOrganizationType(LicenseManager.License.OrganizationType.Professional);
            } else {
                // unrecognised type is treated as not set
                lic.setOrganizationType(null);
            }
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_BRAND))) {
            lic.setBrand(prop.getProperty(LICENSE_KEY_BRAND));
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_ALLOWED_SERVER_HOSTS))) {
            String allowedHostsText = StringUtils.trimToEmpty(prop.getProperty(LICENSE_KEY_ALLOWED_SERVER_HOSTS));
            // Hosts are split on commas and trimmed, so "a, b, a" becomes {"a","b"}; empty
            // segments between two commas are kept as empty entries.
            Set<String> allowedHosts = Sets.newHashSet(Splitter.on(",").trimResults().split(allowedHostsText));
            lic.setAllowedServerHosts(allowedHosts);
        }

        String releaseStationsLicensedText;
        // Release stations default to 1 when absent, unlike advanced clients and site servers,
        // which default to 0; all three read "unlimited" as -1.
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED))) {
            // Default to one release station when not given
            lic.setLicensedReleaseStations(1);
        } else {
            releaseStationsLicensedText = prop.getProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED);
            if (releaseStationsLicensedText.equalsIgnoreCase(LICENSE_UNLIMITED)) {
                lic.setLicensedReleaseStations(-1);
            } else {
                try {
                    lic.setLicensedReleaseStations(Integer.parseInt(releaseStationsLicensedText));
                } catch (NumberFormatException e) {
                    logger.error("license file contained an invalid release station number");
                    return null;
                }
            }
        }

        String advancedClientsLicensedText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED))) {
            // Default to zero clients when not given
            lic.setLicensedAdvancedClients(0);
        } else {
            advancedClientsLicensedText = prop.getProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED);
            if (advancedClientsLicensedText.equalsIgnoreCase(LICENSE_UNLIMITED)) {
                lic.setLicensedAdvancedClients(-1);
            } else {
                try {
                    lic.setLicensedAdvancedClients(Integer.parseInt(advancedClientsLicensedText));
                } catch (NumberFormatException e) {
                    logger.error("license file contained an invalid advanced client number");
                    return null;
                }
            }
        }

        String siteServersLicensedText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_SITE_SERVERS_LICENSED))) {
            // Default to zero site servers when not given
            lic.setLicensedSiteServers(0);
        } else {
            siteServersLicensedText = prop.getProperty(LICENSE_KEY_SITE_SERVERS_LICENSED);
            if (siteServersLicensedText.equalsIgnoreCase(LICENSE_UNLIMITED)) {
                lic.setLicensedSiteServers(-1);
            } else {
                try {
                    lic.setLicensedSiteServers(Integer.parseInt(siteServersLicensedText));

                } catch (NumberFormatException e) {
                    logger.error("license file contained an invalid site server number");
                    return null;
                }
            }
        }

        String modulesText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_MODULES))) {
            logger.error("license file is missing modules list");
            return null;
        }
        modulesText = prop.getProperty(LICENSE_KEY_MODULES);
        // Modules are required; the string is converted to a module set by the enum helper.
        lic.setLicensedModules(ApplicationModuleEnum.getModuleSetFromString(modulesText));

        String expiryDateText;
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_EXPIRY_DATE))) {
            logger.error("license file does not contain an expiry date");
            return null;
        }
        expiryDateText = prop.getProperty(LICENSE_KEY_EXPIRY_DATE);
        // "indefinite" in any case gives a null expiry date, meaning the license does not expire.
        if (expiryDateText.equalsIgnoreCase(LICENSE_INDEFINITE)) {
            lic.setExpiryDate(null);
        } else {
            try {
                // SimpleDateFormat is lenient and stops at the end of the pattern, so out-of-range
                // months or days roll over and trailing text after the date is ignored.
                DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                lic.setExpiryDate(formatter.parse(expiryDateText));
            } catch (ParseException e) {
                logger.debug("license file contains unparsable expiry date: {}", expiryDateText);
                return null;
            }
        }

        String issuedDateText;
        // The issued date is required and, unlike the expiry date, has no "indefinite" form.
        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ISSUED_DATE))) {
            logger.error("license file does not contain an expiry date");
            return null;
        }
        issuedDateText = prop.getProperty(LICENSE_KEY_ISSUED_DATE);
        try {
            DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
            lic.setIssuedDate(formatter.parse(issuedDateText));
        } catch (ParseException e) {
            logger.debug("license file contains unparsable created date: {}", issuedDateText);
            return null;
        }

        if (StringUtils.isBlank(prop.getProperty(LICENSE_KEY_ISSUED_BY))) {
            logger.error("license file does not contain an issued by field");
            return null;
        }
        lic.setIssuedBy(prop.getProperty(LICENSE_KEY_ISSUED_BY));

        // created-by is optional and stored as an empty string when absent.
        lic.setCreatedBy(StringUtils.trimToEmpty(prop.getProperty(LICENSE_KEY_CREATED_BY)));

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_ORDER_REFERENCE))) {
            String orderRef = prop.getProperty(LICENSE_KEY_ORDER_REFERENCE);
            lic.setOrderReference(orderRef);
        }

        // An unparsable support expiry date is only logged and leaves the date unset, while an
        // unparsable updates expiry date below rejects the file.
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_SUPPORT_EXPIRY_DATE))) {
            String supportExpiryText = prop.getProperty(LICENSE_KEY_SUPPORT_EXPIRY_DATE);
            try {
                DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                lic.setSupportExpiryDate(formatter.parse(supportExpiryText));
            } catch (ParseException e) {
                logger.debug("license file contains unparsable support expiry date: {}", supportExpiryText);
            }
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_DATE))) {
            String updatesExpiryText = prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_DATE);
            try {
                DateFormat formatter = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);
                lic.setUpdatesExpiryDate(formatter.parse(updatesExpiryText));
            } catch (ParseException e) {
                logger.debug("license file contains unparsable updates expiry date: {}", updatesExpiryText);
                return null;
            }
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_POLICY))) {
            String policy = prop.getProperty(LICENSE_KEY_UPDATES_EXPIRY_POLICY);
            // parse returns null for text it does not recognise, which the check below uses to
            // reject the file.
            lic.setUpdatesExpiryPolicy(LicenseManager.LicenseUpdateExpiryPolicy.parse(policy));

            if (lic.getUpdatesExpiryPolicy() == null) {
                logger.debug("license file contains unparsable updates expiry policy: {}", policy);
                return null;
            }
        }

        // Any non-blank value turns the flag on; the writer uses "1".
        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_KEY_UNRESTRICTED_EXTRAS))) {
            lic.setUnrestrictedExtras(true);
        }

        // Every property whose key passes isValidExtraName is copied as an extra in the stream's
        // order; an exception from setExtraValue rejects the whole license.
        try {
            prop.entrySet().stream()
                    .filter(entry -> LicenseManager.License.isValidExtraName((String) entry.getKey()))
                    .forEachOrdered(entry -> lic.setExtraValue((String) entry.getKey(), (String) entry.getValue()));
        } catch (Exception e) {
            logger.debug("error loading extra value: {}", e.getMessage());
            return null;
        }

        if (StringUtils.isNotBlank(prop.getProperty(LICENSE_CUSTOMER_REFERENCE_NO))) {
            String customerRef = prop.getProperty(LICENSE_CUSTOMER_REFERENCE_NO);
            lic.setCustomerReferenceNo(customerRef);
        }

        // Reached only when every required field was present and parsed.
        lic.setStatus(LicenseManager.LicenseStatusEnum.VALID);

        return lic;
    }


    /**
     * Validates, and may adjust, the License, then writes each field under the reader's keys with
     * the matching text forms for unlimited and indefinite values. A fresh unique-id from the
     * current time is set on every save, so two saves of one License differ. The properties are
     * signed with the private key into a license.txt entry of a new ZIP that replaces the file.
     * Validation errors throw before the file is opened; IO errors are logged and rethrown.
     */
    public static void saveLicenseToZipFile(File file, LicenseManager.License license, String privateKey) throws IOException {
        // Must run before the properties are built, since it can rewrite the advanced-client count
        // that is saved below.
        validateLicenseToSave(license);

        Properties props = new Properties();
        SimpleDateFormat dateFormat = new SimpleDateFormat(LICENSE_DATE_FORMAT, Locale.US);

        props.setProperty(LICENSE_KEY_ORG_NAME, license.getOrganizationName());
        props.setProperty(LICENSE_KEY_VERSION, String.valueOf(license.getLicensedVersion()));
        // The reader parses this with valueOf, so the text written here must match the enum
        // constant name.
        props.setProperty(LICENSE_KEY_EDITION, String.valueOf(license.getEdition()));
        props.setProperty(LICENSE_KEY_MODULES, license.getLicensedModulesString());
        if (StringUtils.isNotBlank(license.getBrand())) {
            props.setProperty(LICENSE_KEY_BRAND, license.getBrand());
        }

        // Extras with blank values are not written, so they are absent when the file is read back.
        for (String extraName : license.getExtraKeys()) {
            String value = license.getExtraValue(extraName, "");
            if (StringUtils.isNotBlank(value)) {
                props.setProperty(extraName, value);
            }
        }


        // Zero or negative users are written as "unlimited"; a License saved with 0 users
        // therefore reloads with -1.
        if (license.getNumberOfLicensedUsers() <= 0) {
            props.setProperty(LICENSE_KEY_USERS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_USERS_LICENSED, String.valueOf(license.getNumberOfLicensedUsers()));
        }

        // Written only when positive, since the reader defaults a missing count to 0.
        if (license.getNumberOfPurchasedUsers() > 0) {
            props.setProperty(LICENSE_KEY_USERS_PURCHASED, String.valueOf(license.getNumberOfPurchasedUsers()));
        }

        if (license.getOrganizationType() != null) {
            props.setProperty(LICENSE_KEY_ORG_TYPE, license.getOrganizationType().name().toUpperCase());
        }

        // Negative counts become "unlimited"; 0 is written as "0" and reloads as 0 rather than
        // taking the reader's default.
        if (license.getLicensedReleaseStations() < 0) {
            props.setProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_RELEASE_STATIONS_LICENSED, String.valueOf(license.getLicensedReleaseStations()));
        }

        if (license.getLicensedAdvancedClients() < 0) {
            props.setProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_ADVANCED_CLIENTS_LICENSED, String.valueOf(license.getLicensedAdvancedClients()));
        }

        if (license.getLicensedSiteServers() < 0) {
            props.setProperty(LICENSE_KEY_SITE_SERVERS_LICENSED, LICENSE_UNLIMITED);
        } else {
            props.setProperty(LICENSE_KEY_SITE_SERVERS_LICENSED, String.valueOf(license.getLicensedSiteServers()));
        }

        Set<String> allowedServerHosts = license.getAllowedServerHosts();

        if (!allowedServerHosts.isEmpty()) {
            // Joined with commas to match the reader's comma splitter.
            String allHostsString = Joiner.on(",").join(allowedServerHosts);
            props.setProperty(LICENSE_KEY_ALLOWED_SERVER_HOSTS, allHostsString);
        }

        // A null expiry date is written as "indefinite", which the reader turns back into null.
        if (license.getExpiryDate() == null) {
            props.setProperty(LICENSE_KEY_EXPIRY_DATE, LICENSE_INDEFINITE);
        } else {
            props.setProperty(LICENSE_KEY_EXPIRY_DATE, dateFormat.format(license.getExpiryDate()));
        }

        if (StringUtils.isNotBlank(license.getOrderReference())) {
            props.setProperty(LICENSE_KEY_ORDER_REFERENCE, license.getOrderReference());
        }

        if (StringUtils.isNotBlank(license.getCustomerReferenceNo())) {
            props.setProperty(LICENSE_CUSTOMER_REFERENCE_NO, license.getCustomerReferenceNo());
        }

        props.setProperty(LICENSE_KEY_ISSUED_BY, license.getIssuedBy());
        props.setProperty(LICENSE_KEY_ISSUED_DATE, dateFormat.format(license.getIssuedDate()));

        if (StringUtils.isBlank(license.getCreatedBy())) {
            // Without an explicit creator, records the OS user name followed by the computer name
            // in parentheses.
            props.setProperty(LICENSE_KEY_CREATED_BY, System.getProperty("user.name") + " (" + NetworkUtils.getComputerName() + ")");
        } else {
            props.setProperty(LICENSE_KEY_CREATED_BY, license.getCreatedBy());
        }

        if (license.getSupportExpiryDate() != null) {
            props.setProperty(LICENSE_KEY_SUPPORT_EXPIRY_DATE, dateFormat.format(license.getSupportExpiryDate()));
        }

        if (license.getUpdatesExpiryDate() != null) {
            props.setProperty(LICENSE_KEY_UPDATES_EXPIRY_DATE, dateFormat.format(license.getUpdatesExpiryDate()));

            // The reader accepts an updates expiry date without a policy, but the writer always
            // pairs them; validation has already required a policy here.
            Preconditions.checkNotNull(license.getUpdatesExpiryPolicy(), "No updates expiry set");
            props.setProperty(LICENSE_KEY_UPDATES_EXPIRY_POLICY, license.getUpdatesExpiryPolicy().name());
        }

        if (license.hasUnrestrictedExtras()) {
            props.setProperty(LICENSE_KEY_UNRESTRICTED_EXTRAS, "1");
        }

        // Current epoch milliseconds, so each saved file carries a different id.
        props.setProperty(LICENSE_KEY_UNIQUE_ID, String.valueOf(System.currentTimeMillis()));

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The header comment is part of the signed body, so it is covered by the signature
            // like every property.
            props.store(baos, "NOTE: Changing any part of this file will invalidate the license.");
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

            // try-with-resources closes the ZIP, which finishes the entry and writes the archive
            // directory before the method returns.
            try (ZipOutputStream zipOS = new ZipOutputStream(new FileOutputStream(file))) {
                ZipEntry entry = new ZipEntry(LICENSE_ZIP_ENTRY);
                zipOS.putNextEntry(entry);
                TextFileSigner.signStream(privateKey, bais, zipOS);
            }
        } catch (IOException e) {
            logger.error("Error occurred writing the license file: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Throws ApplicationException at the first broken rule: an org name of at least five
     * characters with none of / \ : ? < > * ", an issued-by of at least five characters, an
     * edition, at least one module, expiry and updates expiry not before today, and a policy
     * whenever an updates expiry is set. It also rewrites the advanced-client count on the passed
     * License.
     */
    private static void validateLicenseToSave(LicenseManager.License license) {
        if (license.getOrganizationName().isEmpty()) {
            throw new ApplicationException("Org name is not set");
        }
        int minOrgNameLength = 5;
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
        if (license.getOrganizationName().indexOf('\"') >= 0) {
            throw new ApplicationException("Org name contains an invalid character (\")");
        }
        if (license.getIssuedBy() == null) {
            throw new ApplicationException("Issued by is not set");
        }

        if (license.getEdition() == null) {
            throw new ApplicationException("No edition specified.");

            // ChargeBack and Professional licenses get one advanced client per user, others at least 2.
        } else if ((license.getEdition() == ApplicationEdition.ChargeBack)
                || (license.getOrganizationType() == LicenseManager.License.OrganizationType.Professional)) {
            // Sets the client count to the licensed users, so an unlimited user count of -1 also
            // makes clients unlimited.
            license.setLicensedAdvancedClients(license.getNumberOfLicensedUsers());
        } else if (license.getLicensedAdvancedClients() < 0) {
            // A negative count means unlimited and is normalised to exactly -1.
            license.setLicensedAdvancedClients(-1);
        } else {
            // Raises the count to at least 2: 0 becomes 2, while 5 stays 5.
            license.setLicensedAdvancedClients(Math.max(2, license.getLicensedAdvancedClients()));
        }
        int minIssuedByLength = 5;
        if (license.getIssuedBy().length() < minIssuedByLength) {
            throw new ApplicationException("Issued by is too short (less than " + minIssuedByLength + " chars)");
        }
        if (license.getLicensedModules().isEmpty()) {
            throw new ApplicationException("Licensed modules is not set");
        }
        if (license.getLicensedModules().isEmpty()) {
            throw new ApplicationException("No modules are set to be licensed");
        }
        // The expiry date with its time removed is compared with the current moment, and a date
        // before it is refused.
        if ((license.getExpiryDate() != null)
                && DateTimeUtils.truncateTime(license.getExpiryDate()).before(new Date())) {
            throw new ApplicationException("Expiration date has already passed: " + DateTimeUtils.truncateTime(license.getExpiryDate()));
        }
        if ((license.getUpdatesExpiryDate() != null)
                && DateTimeUtils.truncateTime(license.getUpdatesExpiryDate()).before(new Date())) {
            throw new ApplicationException("Updates expiration date has already passed: " + DateTimeUtils.truncateTime(license.getUpdatesExpiryDate()));
        }
        if ((license.getUpdatesExpiryDate() != null)
                && (license.getUpdatesExpiryPolicy() == null)) {
            throw new ApplicationException("Update expiration set, but no expiry policy specified.");
        }
    }

    /**
     * Renames application.license in the server config home to a timestamped sibling; when no
     * license file exists nothing happens, and a failed move is only logged.
     */
    public static void archiveLicense(LocalDateTime localDateTime) {
        File licenseFile = new File(ServerConfig.getInstance().getServerConfigHome(), "application.license");
        if (licenseFile.exists()) {
            Path source = Paths.get(licenseFile.getPath());
            try {
                // Files.move without REPLACE_EXISTING fails when the target exists, as with two
                // archives in the same second, and that failure is logged.
                Files.move(source, source.resolveSibling(generateArchiveFilename(localDateTime)));
            } catch (IOException e) {
                logger.warn("Unable to archive license file", e);
            }
        }
    }

    public static String generateArchiveFilename(LocalDateTime localDateTime) {
        // Time fields use hyphens instead of colons, so 13:05:09 becomes "T13-05-09" and the name
        // stays valid as a file name.
        return "application.license" + "-" + DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss").format(localDateTime);
    }

    /**
     * Saves an uploaded license under the given name in the temp directory and returns a ZIP for
     * it: a ZIP upload is returned as saved, while plain text is repackaged as "<base>.license"
     * holding a license.txt entry, which is the form the loader reads first.
     */
    public static File prepareLicenseFileToInstall(InputStream contentAsStream, String filename) throws IOException {
        // An empty temp file is created only to locate the temp directory.
        File tmpFile = File.createTempFile("tmp-", "");
        File tmpDir = tmpFile.getParentFile().getCanonicalFile();
        File fileToInstall = new File(tmpFile.getParentFile(), filename);
        Path installPath = fileToInstall.getCanonicalFile().toPath();
        // Both paths are canonical and Path.startsWith compares whole name elements, so names such
        // as "../x" or ".", which resolve outside or onto the temp directory, are refused before
        // anything is written.
        if (!installPath.startsWith(tmpDir.toPath()) || installPath.equals(tmpDir.toPath())) {
            throw new IOException("Invalid license file name: " + filename);
        }

        org.apache.commons.io.FileUtils.copyInputStreamToFile(contentAsStream, fileToInstall);
        return isZipFile(fileToInstall) ?
                fileToInstall :
                packageTextLicenseFileAsZip(fileToInstall);
    }

    /**
     * True when ZipFile can open the file; a ZipException means it is not a ZIP, while any other
     * IOException is passed to the caller.
     */
    private static boolean isZipFile(File file) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException e) {
            logger.info("File {} is not a zip file", file.getName());
        } finally {
            IOUtils.closeQuietly(zipFile);
        }

        return zipFile != null;
    }

    /* package */ static File packageTextLicenseFileAsZip(File textFileToPackage) throws IOException {
        // The text is moved to license.txt first because the ZIP entry takes its name from that
        // file, so it matches what the loader looks up; the output keeps the upload's base name
        // with a .license extension.
        File licenseEntryFile = initialiseLicenseEntryFile(textFileToPackage);
        File outputFile = initialiseOutputLicenseFile(textFileToPackage);

        logger.debug("Packaging {} as {}", textFileToPackage.getName(), outputFile.getName());

        FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        FileInputStream fis = null;

        try {
            // The move runs before the output is opened, so an upload already named "x.license" is
            // moved away before the new x.license ZIP is created at the same path; an existing
            // license.txt is replaced.
            Files.move(textFileToPackage.toPath(), licenseEntryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            fos = new FileOutputStream(outputFile);
            zipOut = new ZipOutputStream(fos);
            fis = new FileInputStream(licenseEntryFile);
            ZipEntry zipEntry = new ZipEntry(licenseEntryFile.getName());

            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the copy; each pass writes only the bytes
            // actually read.
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }

            return outputFile;
        } finally {
            // The ZIP stream is closed first so the entry and the archive directory are written
            // before the file stream closes; the temporary license.txt is deleted whether
            // packaging succeeded or failed.
            IOUtils.closeQuietly(zipOut);
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(licenseEntryFile);
        }
    }

    private static File initialiseLicenseEntryFile(File textFileToPackage) {
        return new File(textFileToPackage.getParentFile(), LICENSE_ZIP_ENTRY);
    }

    private static File initialiseOutputLicenseFile(File textFileToPackage) {
        // The base name drops the directory and last extension, so "upload.txt" gives
        // "upload.license".
        return new File(textFileToPackage.getParentFile(), FilenameUtils.getBaseName(textFileToPackage.getName()) + ".license");
    }

    @Nullable
    private static SubscriptionsStateManager getSubscriptionStateManager() {
        return ApplicationContextBeanProvider.getBean(SubscriptionsStateManager.class);
    }

    @Nullable
    private static ApplicationLogManager getApplicationLogManager() {
        return ApplicationContextBeanProvider.getBean(ApplicationLogManager.class);
    }
}

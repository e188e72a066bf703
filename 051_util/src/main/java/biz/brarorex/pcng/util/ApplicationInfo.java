/*
 * Loads the bundled application properties resource once, through a lazily created singleton, and
 * offers typed getters over it for name, edition, version, build, support links and translations.
 * The private constructor detects the application mode first, because loading reads the
 * development flag and, in development, replaces @token@ values from the mode's brand properties
 * and fakes the build number and date. Most support and link getters go through
 * findResellerSpecificProperty, which prefers a reseller-specific key, then locale-specific keys,
 * then the plain key, and returns "" rather than null. Version strings are built from the major,
 * minor and patch integers, an optional pre-release suffix and the build ID. The reseller ID is
 * the only field that changes after construction.
 */
package biz.brarorex.pcng.util;

import com.github.zafarkhaja.semver.Version;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Instance variables might be initialised within a static method below, we
// don't want a DCL warning for this.
@SuppressWarnings("squid:S2444")
public final class ApplicationInfo {
    /////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////
    private static final Logger logger = LoggerFactory.getLogger(ApplicationInfo.class);

    /**
     * Keys of the application properties resource; the ones passed to findResellerSpecificProperty
     * may also exist with a ".resellerId", ".lang_COUNTRY" or ".lang" suffix appended.
     */
    private static final String KEY_APP_EDITION = "application.edition"; //$NON-NLS-1$
    private static final String KEY_APP_NAME = "application.name"; //$NON-NLS-1$
    private static final String KEY_APP_URL = "application.url"; //$NON-NLS-1$
    private static final String KEY_APP_UPDATE_URL = "application.update-check-url"; //$NON-NLS-1$
    private static final String KEY_APP_UPDATE_CHECK_DAYS = "application.update-check-days"; //$NON-NLS-1$
    private static final String KEY_APP_DASHBOARD_NEWS_URL = "application.dashboard-news-url"; //$NON-NLS-1$
    private static final String KEY_APP_LICENSING_URL = "application.licensing-url"; //$NON-NLS-1$
    private static final String KEY_KNOWLEDGE_BASE_URL = "application.knowledge-base-url"; //$NON-NLS-1$
    private static final String KEY_PRIVACY_STATEMENT_URL = "application.privacy-statement-url"; //$NON-NLS-1$
    private static final String KEY_APP_TOPUP_CARD_NAME = "application.topup-card-name"; //$NON-NLS-1$

    private static final String KEY_VERSION_MAJOR = "version.major"; //$NON-NLS-1$
    private static final String KEY_VERSION_MINOR = "version.minor"; //$NON-NLS-1$
    private static final String KEY_VERSION_PATCH = "version.patch"; //$NON-NLS-1$
    private static final String KEY_VERSION_SUFFIX = "version.suffix"; //$NON-NLS-1$
    private static final String KEY_VERSION_RELEASE_DATES = "version.release-dates"; //$NON-NLS-1$
    private static final String KEY_VERSION_GRACE_PERIOD_START_DATES = "version.grace-period-start-dates"; //$NON-NLS-1$

    private static final String KEY_BUILD_ID = "version.build"; //$NON-NLS-1$
    private static final String KEY_BUILD_DATE = "build.date"; //$NON-NLS-1$
    private static final String KEY_SUPPORT_URL = "support.url"; //$NON-NLS-1$
    private static final String KEY_SUPPORT_EMAIL = "support.email"; //$NON-NLS-1$
    private static final String KEY_PREMIUM_SUPPORT_EMAIL = "premium-support.email"; //$NON-NLS-1$
    private static final String KEY_SUPPORT_VENDOR = "support.vendor"; //$NON-NLS-1$
    private static final String KEY_SUPPORT_NEWS_URL = "support.news-url"; //$NON-NLS-1$
    private static final String KEY_SUPPORT_MANUAL_URL = "support.manual-url"; //$NON-NLS-1$
    private static final String KEY_SUPPORT_INFORMATION_HOST = "support.information-host"; //$NON-NLS-1$
    private static final String KEY_ERROR_REPORT_URL = "error.report.url"; //$NON-NLS-1$
    private static final String KEY_COPYRIGHT_OWNER = "copyright.owner"; //$NON-NLS-1$
    private static final String KEY_TRANSLATIONS_PARTIAL = "translations.partial"; //$NON-NLS-1$
    private static final String KEY_TRANSLATIONS_COMPLETE = "translations.complete"; //$NON-NLS-1$
    private static final String KEY_MODULES = "modules"; //$NON-NLS-1$
    private static final String KEY_LICENSE_VERSION_GRACE_MONTHS = "license.version.grace-months"; //$NON-NLS-1$
    private static final String KEY_BRAND = "brand"; //$NON-NLS-1$

    /**
     * Classpath location read by the constructor; if it is absent, construction fails and
     * getInstance throws.
     */
    private static final String INFO_RESOURCE = "/biz/brarorex/application.properties"; //$NON-NLS-1$
    private static final String UNRESOLVED_TAG = "@"; //$NON-NLS-1$

    private static final String NEW_LEGAL_NAME = "Sample Vendor Corp";

    /////////////////////////////////////////////////////////////////////////
    // Instance variables
    /////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("squid:S3077")
    @Nullable
    private static volatile ApplicationInfo _instance;

    /**
     * Filled and adjusted only inside the constructor, so the getters read it without locking.
     */
    private final Properties _props;
    /**
     * Null until setResellerId is called; volatile so a value set on one thread is seen by
     * reseller lookups on other threads.
     */
    @Nullable
    private volatile String _resellerId;

    private final boolean _developmentMode;
    /**
     * Value returned by getCacheSerial; it changes on every start in development and otherwise
     * only when the build ID or brand changes.
     */
    private final String _cacheParam;
    private final ApplicationMode applicationMode;

    /////////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////////

    private ApplicationInfo() {
        // Must run before the properties are loaded, because loadApplicationProperties reads the
        // development flag and the placeholder step reads the brand properties from this mode.
        applicationMode = ApplicationMode.detect();
        _developmentMode = applicationMode.isDevelopment();

        // The URL is only logged; the stream below is what is actually read.
        URL appInfoUrl = getClass().getResource(INFO_RESOURCE);
        logger.debug("Loading application resources from: {}", appInfoUrl);

        // Try-with-resources closes the stream whether or not loading succeeds; an IOException
        // while reading is rethrown unchecked.
        try (InputStream in = getClass().getResourceAsStream(INFO_RESOURCE)) {
            if (in == null) {
                throw new ApplicationException("Cannot find application.properties. Run \"gradlew processResources\" and refresh project.");
            } else {
                _props = loadApplicationProperties(in);
                // The match ignores case, and a missing owner key is simply left unchanged.
                if (org.apache.commons.lang.StringUtils.containsIgnoreCase(_props.getProperty(KEY_COPYRIGHT_OWNER),
                        "old sample vendor")) {
                    _props.put(KEY_COPYRIGHT_OWNER, NEW_LEGAL_NAME);
                }

                String applicationName = org.apache.commons.lang.StringUtils.trimToEmpty(getApplicationName());

                logger.debug("Loaded {} application properties for: {}", _props.size(), applicationName);
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to load application.properties", e);
        }

        // In development the current time makes the serial differ on every start; otherwise build
        // ID plus brand stays fixed for a release, e.g. "1234" followed by the brand text.
        if (_developmentMode) {
            _cacheParam = String.valueOf(System.currentTimeMillis());
        } else {
            _cacheParam = getBuildID() + getApplicationBrand();
        }
    }

    /**
     * Reads the raw key/value pairs, then in development mode resolves placeholders before the
     * result is stored in _props.
     */
    private Properties loadApplicationProperties(InputStream in) throws IOException {
        Properties props = new Properties();
        props.load(in);

        if (_developmentMode) {
            resolveDevelopmentVersionInfo(props);
        }
        return props;
    }

    /**
     * The first call builds the instance and reads the resource; if that fails, the exception
     * reaches the caller and a later call tries again.
     */
    public static ApplicationInfo getInstance() {
        // Double-checked locking on the volatile instance
        if (_instance == null) {
            synchronized (ApplicationInfo.class) {
                if (_instance == null) {
                    _instance = new ApplicationInfo();
                }
            }
        }

        return _instance;
    }

    /////////////////////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////////////////////

    private void resolveDevelopmentVersionInfo(Properties inProperties) throws IOException {
        // Placeholders are resolved first, so a build ID token with a brand value keeps that
        // value; only one still starting with "@" is then replaced by "0".
        resolveApplicationProperties(inProperties);

        // fake build number
        inProperties.compute(KEY_BUILD_ID, (k, v) -> org.apache.commons.lang.StringUtils.startsWith(String.valueOf(v), UNRESOLVED_TAG) ? "0" : v);

        // fake build date
        inProperties.setProperty(KEY_BUILD_DATE, Formatter.formatCurrentDateTimeOfPattern("MMM dd, yyyy")); //$NON-NLS-1$
    }

    private void resolveApplicationProperties(Properties applicationProperties) throws IOException {
        Properties brandProperties = applicationMode.getBrandProperties();
        applicationProperties.stringPropertyNames().forEach(propName -> {
            String propValue = applicationProperties.getProperty(propName);
            if (propValue != null) {
                // Takes the text between the first and second "@", so "x@abc@y" gives "abc"; a
                // value with fewer than two "@" gives null and is skipped.
                String token = org.apache.commons.lang.StringUtils.substringBetween(propValue, UNRESOLVED_TAG);
                if (token != null) {
                    String tokenValue = brandProperties.getProperty(token);
                    // A token the brand properties lack stays as written, and later lookups treat
                    // it as blank.
                    if (tokenValue != null) {
                        applicationProperties.setProperty(propName, tokenValue);
                    }
                }
            }
        });
    }

    @Nullable
    public String getResellerId() {
        return _resellerId;
    }

    public void setResellerId(String resellerId) {
        _resellerId = resellerId;
    }

    /**
     * A missing key gives "", which valueOf rejects like any unknown name, so both cases log an
     * error and fall back to NG.
     */
    public ApplicationEdition getApplicationEdition() {
        ApplicationEdition edition = null;
        String editionValue = _props.getProperty(KEY_APP_EDITION, "");
        try {
            edition = ApplicationEdition.valueOf(editionValue);
        } catch (IllegalArgumentException e) {
            // unknown edition, falls back to NG below
        }

        if (edition == null) {
            logger.error("Unable to determine application edition, assuming NG. Value: {}", editionValue);
            edition = ApplicationEdition.NG;
        }
        return edition;
    }

    /**
     * Returns a constant true, so the edition is always included by
     * getDisplayVersionWithPlatformInfo.
     */
    public boolean isPaperCutBrand() {
        return true;
    }

    public String getApplicationBrand() {
        return _props.getProperty(KEY_BRAND);
    }

    public String getApplicationName() {
        return _props.getProperty(KEY_APP_NAME);
    }

    public String getApplicationURL() {
        return _props.getProperty(KEY_APP_URL);
    }

    public String getUpdateCheckURL() {
        return _props.getProperty(KEY_APP_UPDATE_URL);
    }

    public String getPrivacyStatementURL() {
        return _props.getProperty(KEY_PRIVACY_STATEMENT_URL);
    }

    /**
     * Resolved per reseller and locale; returns "" rather than null when nothing matches.
     */
    public String getLicensingURL() {
        return findResellerSpecificProperty(KEY_APP_LICENSING_URL);
    }

    public String getTopupCardName() {
        return _props.getProperty(KEY_APP_TOPUP_CARD_NAME);
    }

    /**
     * Returns -1 when the key is missing or not an integer, as do the minor and patch getters.
     */
    public int getMajorVersion() {
        return getIntProperty(KEY_VERSION_MAJOR);
    }

    public int getMinorVersion() {
        return getIntProperty(KEY_VERSION_MINOR);
    }

    public int getPatchVersion() {
        return getIntProperty(KEY_VERSION_PATCH);
    }

    /**
     * A leading hyphen is dropped, so a suffix of "-beta" gives "beta"; a missing suffix gives "".
     */
    public String getPreReleaseVersion() {
        String prerelease = _props.getProperty(KEY_VERSION_SUFFIX, "");
        return org.apache.commons.lang.StringUtils.removeStart(prerelease, "-");
    }

    private String getReleaseDatesString() {
        return _props.getProperty(KEY_VERSION_RELEASE_DATES, "");
    }

    private String getReleaseUpgradeGracePeriodStartDatesString() {
        return _props.getProperty(KEY_VERSION_GRACE_PERIOD_START_DATES, "");
    }

    public Map<Integer, Date> getReleaseDates() {
        String s = getReleaseDatesString();
        return parseVersionDates(s);
    }

    public Map<Integer, Date> getReleaseUpgradeGracePeriodStartDates() {
        String s = getReleaseUpgradeGracePeriodStartDatesString();
        return parseVersionDates(s);
    }

    /**
     * Parses a comma-separated list of "version:yyyy-MM-dd" pairs, with spaces allowed around the
     * separators; e.g. "20:2020-05-01, 21 : 2021-06-15" gives two entries keyed 20 and 21. Blank
     * input gives an empty map.
     */
    private Map<Integer, Date> parseVersionDates(String verDatesStr) {
        Map<Integer, Date> m = new HashMap<>();
        if (org.apache.commons.lang.StringUtils.isBlank(verDatesStr)) {
            return m;
        }

        // Created per call, since a SimpleDateFormat instance is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String[] releases = verDatesStr.split("\\s*,\\s*");
        for (String release : releases) {
            String[] parts = release.split("\\s*:\\s*");
            // Entries without exactly one colon are logged and skipped; the remaining entries are
            // still parsed.
            if (parts.length != 2) {
                logger.error("Unexpected version release date format.");
                continue;
            }

            int version;
            try {
                version = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                logger.error("Invalid version number in version release dates: {}", parts[0]);
                continue;
            }
            Date releaseDate;
            try {
                releaseDate = dateFormat.parse(parts[1]);
            } catch (ParseException e) {
                logger.error("Invalid date in version release dates: {}", parts[1]);
                continue;
            }
            // A version listed twice keeps the date of its last entry.
            m.put(version, releaseDate);
        }
        return m;
    }

    /**
     * Falls back to 0 months when the key is missing or not an integer.
     */
    public int getLicenseVersionGraceMonths() {
        int months = 0;
        try {
            months = Integer.parseInt(_props.getProperty(KEY_LICENSE_VERSION_GRACE_MONTHS, ""));
        } catch (NumberFormatException e) {
            // ignore
        }
        return months;
    }

    /**
     * Falls back to 14 days when the key is missing or not an integer.
     */
    public int getUpdateCheckDays() {
        int days;
        try {
            days = Integer.parseInt(_props.getProperty(KEY_APP_UPDATE_CHECK_DAYS, ""));
        } catch (NumberFormatException e) {
            days = 14;
        }
        return days;
    }

    /**
     * A missing or blank build ID becomes "unknown", so version strings never contain "null" here.
     */
    public String getBuildID() {
        String v = _props.getProperty(KEY_BUILD_ID);
        if (org.apache.commons.lang.StringUtils.isBlank(v)) {
            v = "unknown"; //$NON-NLS-1$
        }
        return v;
    }

    public String getCacheSerial() {
        return _cacheParam;
    }

    /**
     * Returns "?" when no build date was set; in development mode the constructor sets it to the
     * current date.
     */
    public String getBuildDateString() {
        String v = _props.getProperty(KEY_BUILD_DATE);
        if (org.apache.commons.lang.StringUtils.isBlank(v)) {
            v = "?"; //$NON-NLS-1$
        }
        return v;
    }

    /**
     * Returns the build date at 12 midnight of the date from {@link #getBuildDateString()}. If the date can't be parsed
     * from the string, returns now.
     */
    public Date getBuildDate() {
        String dateStr = getBuildDateString();
        // Only a leading yyyy-MM-dd form parses; any other text, including "?", yields the current
        // time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public String getErrorReportURL() {
        return _props.getProperty(KEY_ERROR_REPORT_URL);
    }

    public String getSupportURL() {
        return findResellerSpecificProperty(KEY_SUPPORT_URL);
    }

    public String getKnowledgeBaseURL() {
        return findResellerSpecificProperty(KEY_KNOWLEDGE_BASE_URL);
    }

    public String getSupportEmail() {
        return findResellerSpecificProperty(KEY_SUPPORT_EMAIL);
    }

    public String getSupportInformationHost() {
        return findResellerSpecificProperty(KEY_SUPPORT_INFORMATION_HOST);
    }

    public String getPremiumSupportEmail() {
        return findResellerSpecificProperty(KEY_PREMIUM_SUPPORT_EMAIL);
    }

    public String getSupportVendor() {
        return findResellerSpecificProperty(KEY_SUPPORT_VENDOR);
    }

    public String getSupportNewsURL() {
        return findResellerSpecificProperty(KEY_SUPPORT_NEWS_URL);
    }

    public String getDashboardNewsURL() {
        return findResellerSpecificProperty(KEY_APP_DASHBOARD_NEWS_URL);
    }

    public String getSupportManualURL() {
        return _props.getProperty(KEY_SUPPORT_MANUAL_URL);
    }

    public String getCopyrightOwner() {
        return _props.getProperty(KEY_COPYRIGHT_OWNER);
    }

    public String getModulesAvailableString() {
        return _props.getProperty(KEY_MODULES);
    }

    /**
     * Uses the JVM default locale at call time, so changing it changes which localised key is
     * found.
     */
    private String findResellerSpecificProperty(String key) {
        return findResellerSpecificProperty(key, Locale.getDefault());
    }

    /**
     * Given property key {@code "support.url"}, look for properties in the following order:
     * <ol>
     * <li>{@code "support.url.resellerId"} if a reseller ID exists and the property exists</li>
     * <li>{@code "support.url.lang_COUNTRY"} if the property exists</li>
     * <li>{@code "support.url.lang"} if the property exists</li>
     * <li>{@code "support.url"} if the property exists</li>
     * <li>{@code ""}</li>
     * </ol>
     * E.g. given a key of {@code support.url} and the {@code pl_PL} locale, this method may return the value of the
     * {@code support.url} property.
     *
     * @param key    the key to use to try to resolve the localised value
     * @param locale the preferred locale, also can use the default locale
     * @return the property of {@code key} most suited to the {@code localeCode}, or {@code ""} if none exists
     */
    private String findResellerSpecificProperty(String key, Locale locale) {
        // The reseller-specific key wins only when a reseller ID is set and the value is neither
        // blank nor an unresolved placeholder.
        if (org.apache.commons.lang.StringUtils.isNotBlank(getResellerId())) {
            String value = _props.getProperty(key + "." + getResellerId());
            if (!isBlankPropertyValue(value)) {
                return value;
            }
        }

        String langCode = locale.getLanguage();
        String countryCode = locale.getCountry();

        // For reseller "abc", key "support.url" and locale pl_PL the keys tried are
        // "support.url.abc", "support.url.pl_PL", "support.url.pl", then "support.url"; a locale
        // with no country yields a key ending in "_".
        String value = _props.getProperty(key + "." + langCode + "_" + countryCode);
        if (!isBlankPropertyValue(value)) {
            return value;
        }

        value = _props.getProperty(key + "." + langCode);
        if (!isBlankPropertyValue(value)) {
            return value;
        }

        value = _props.getProperty(key);
        // A blank or still-tokenised plain value gives "", so callers never receive null or a raw
        // placeholder.
        if (isBlankPropertyValue(value)) {
            return "";
        }
        return value;
    }

    private boolean isBlankPropertyValue(String value) {
        if (org.apache.commons.lang.StringUtils.isBlank(value)) {
            return true;
        }
        return value.startsWith("@") && value.endsWith("@");
    }

    /**
     * @return for example "2.5.0013": major version, minor version and build ID separated by dots.
     */
    public String getShortVersion() {
        // The third part is the build ID, not the patch number, e.g. major 2, minor 5, build
        // "0013" gives "2.5.0013".
        return getMajorVersion() + "." + getMinorVersion() + "." + getBuildID();
    }

    public String getVersion() {
        return getVersionObject(false).toString();
    }

    public String getVersionWithBuildMetadata() {
        return getVersionObject(true).toString();
    }

    /**
     * Builds a semantic version such as 22.1.3, adds "-beta" when a pre-release suffix exists, and
     * "+1234" build metadata when requested, e.g. "22.1.3-beta+1234".
     */
    public Version getVersionObject(boolean includeBuildMetadata) {
        String preReleaseVersion = getPreReleaseVersion();
        Version version = Version.forIntegers(getMajorVersion(), getMinorVersion(), getPatchVersion());

        if (org.apache.commons.lang.StringUtils.isNotBlank(preReleaseVersion)) {
            version = version.setPreReleaseVersion(preReleaseVersion);
        }

        if (includeBuildMetadata) {
            version = version.setBuildMetadata(getBuildID());
        }

        return version;
    }

    public String getDisplayVersion() {
        return buildDisplayVersion(false);
    }

    public String getDisplayVersionWithBuildDate() {
        return buildDisplayVersion(true);
    }

    /**
     * Appends edition, platform and user name to the display version; this string starts the log
     * file header written by the log lookup.
     */
    public String getDisplayVersionWithPlatformInfo() {
        String fullVersion = buildDisplayVersion(false);
        StringBuilder sb = new StringBuilder(100);
        sb.append(fullVersion);

        if (isPaperCutBrand()) {
            sb.append(", Edition: ").append(getApplicationEdition());
        }

        PlatformInfo pi = PlatformInfo.getPlatformInfo();
        sb.append(", Platform: ").append(pi);
        sb.append(", User: ").append(getUsername());

        return sb.toString();
    }

    /**
     * Produces e.g. "22.1.3 (Build 1234)", with the build date string added after a space before
     * the closing parenthesis when requested.
     */
    private String buildDisplayVersion(boolean includeBuildDate) {
        StringBuilder sb = new StringBuilder();
        sb.append(getVersion());
        sb.append(" (Build ").append(getBuildID()); //$NON-NLS-1$
        if (includeBuildDate) {
            sb.append(' ').append(getBuildDateString());
        }
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * English is always first, followed by the locales parsed from the complete-translations
     * property.
     */
    public List<Locale> getCompleteTranslations() {
        List<Locale> l = new ArrayList<>();
        l.add(Locale.ENGLISH);

        String s = _props.getProperty(KEY_TRANSLATIONS_COMPLETE);
        l.addAll(LocaleUtils.getLocaleListFromString(s));
        return l;
    }

    public List<Locale> getPartialTranslations() {
        String s = _props.getProperty(KEY_TRANSLATIONS_PARTIAL);
        return LocaleUtils.getLocaleListFromString(s);
    }

    /**
     * On Windows platform this returns the logon user name reported by the native API.
     *
     * If we weren't able to detect the system username for any reason, will return the "user.name" system property.
     */
    private String getUsername() {
        // The native call is made through reflection, so no compile-time dependency on the JNA
        // classes is needed; any failure, including those classes being absent, falls through to
        // the "user.name" system property.
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                Class<?> advapi32Class = Class.forName("com.sun.jna.platform.win32.Advapi32");
                Class<?> intByRefClass = Class.forName("com.sun.jna.ptr.IntByReference");
                Field instanceField = advapi32Class.getField("INSTANCE");
                Method getUserNameW = advapi32Class.getMethod("GetUserNameW", char[].class, intByRefClass);
                Constructor<?> intConstructor = intByRefClass.getConstructor(int.class);
                Method getValue = intByRefClass.getMethod("getValue");
                // Buffer of 255 characters; the IntByReference passes that size in and receives
                // the written length, including the terminating NUL, back out.
                char[] userName = new char[255];
                Object userNameLen = intConstructor.newInstance(userName.length);
                Object advapi32Instance = instanceField.get(null);
                if ((Boolean) getUserNameW.invoke(advapi32Instance, userName, userNameLen)) {
                    int length = (Integer) getValue.invoke(userNameLen);
                    return new String(userName, 0, length - 1); // -1 to remove trailing NUL
                }
            } catch (Throwable ignored) {
                // Can ignore an error here as it's not critical
            }
        }
        return System.getProperty("user.name");
    }

    /**
     * Any parse failure, including a missing key passed as null, yields -1 instead of an
     * exception.
     */
    private int getIntProperty(String keyName) {
        try {
            return Integer.parseInt(_props.getProperty(keyName));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return true if we are using a development-only version.
     */
    public boolean isDevelopmentMode() {
        return _developmentMode;
    }

    /**
     * Scans the current thread's stack for any class whose name contains "org.junit"; it is
     * recomputed on every call.
     */
    public static boolean isTestRuntime() {
        return Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(i -> org.apache.commons.lang.StringUtils.contains(i.getClassName(), "org.junit"));
    }
}

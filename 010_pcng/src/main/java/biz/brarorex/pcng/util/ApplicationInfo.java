package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Provides details from the application.properties resource, plus the
 * optional ng-build.properties resource.</p>
 *
 * <p>Provides single point of resource access and convenience methods
 * to access and format information from the application.properties
 * files.</p>
 */
public final class ApplicationInfo {

    private static final Log logger = LogFactory.getLog(ApplicationInfo.class);

    private static final String KEY_APP_EDITION = "application.edition";
    private static final String KEY_APP_NAME = "application.name";
    private static final String KEY_APP_URL = "application.url";
    private static final String KEY_APP_UPDATE_URL = "application.update-check-url";
    private static final String KEY_APP_UPDATE_CHECK_DAYS = "application.update-check-days";
    private static final String KEY_APP_LICENSING_URL = "application.licensing-url";
    private static final String KEY_KNOWLEDGE_BASE_URL = "application.knowledge-base-url";
    private static final String KEY_APP_TOPUP_CARD_NAME = "application.topup-card-name";
    private static final String KEY_VERSION_MAJOR = "version.major";
    private static final String KEY_VERSION_MINOR = "version.minor";
    private static final String KEY_VERSION_SUFFIX = "version.suffix";
    private static final String KEY_VERSION_RELEASE_DATES = "version.release-dates";
    private static final String KEY_VERSION_GRACE_PERIOD_START_DATES = "version.grace-period-start-dates";
    private static final String KEY_BUILD_ID = "build.id";
    private static final String KEY_BUILD_DATE = "build.date";
    private static final String KEY_SUPPORT_URL = "support.url";
    private static final String KEY_SUPPORT_EMAIL = "support.email";
    private static final String KEY_PREMIUM_SUPPORT_EMAIL = "premium-support.email";
    private static final String KEY_SUPPORT_VENDOR = "support.vendor";
    private static final String KEY_SUPPORT_NEWS_URL = "support.news-url";
    private static final String KEY_SUPPORT_INFORMATION_HOST = "support.information-host";
    private static final String KEY_SUPPORT_MANUAL_URL = "support.manual-url";
    private static final String KEY_ERROR_REPORT_URL = "error.report.url";
    private static final String KEY_COPYRIGHT_OWNER = "copyright.owner";
    private static final String KEY_TRANSLATIONS_PARTIAL = "translations.partial";
    private static final String KEY_TRANSLATIONS_COMPLETE = "translations.complete";
    private static final String KEY_MODULES = "modules";
    private static final String KEY_LICENSE_VERSION_GRACE_MONTHS = "license.version.grace-months";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_GOOGLE_APIS_CLIENT_ID = "google-apis.client-id";
    private static final String KEY_GOOGLE_APIS_CLIENT_SECRET = "google-apis.client-secret";

    /**
     * Both paths are absolute, so getResourceAsStream resolves them from the classpath root, not
     * this class's package.
     */
    private static final String INFO_RESOURCE = "/biz/brarorex/application.properties";
    private static final String BUILD_RESOURCE = "/ng-build.properties";

    @Nullable
    private static ApplicationInfo _instance;

    private final Properties _props;

    @CheckForNull
    private String _resellerId;

    private final boolean _developmentMode;

    private ApplicationInfo() {
        // Development mode check must precede any potential exceptions thrown during load.
        // This is a simple "hack" -- should think of a better way to do this. Could rename
        // the class files to indicate the build mode perhaps?
        _developmentMode = StringUtils.endsWith(System.getProperty("server.home"), "working");

        _props = new Properties();
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(INFO_RESOURCE);
            // getResourceAsStream returns null for a missing resource, so fail here with setup
            // guidance instead of a NullPointerException inside load.
            if (in == null) {
                throw new ApplicationException("Cannot find application.properties. Run the common create-application-properties" + " ant task and refresh project.");
            }
            _props.load(in);

        } catch (IOException e) {
            // Rethrown unchecked so getInstance needs no throws clause; the instance stays unset
            // and the next call tries again.
            throw new RuntimeException("Unable to load application.properties");
        } finally {
            IOUtils.closeQuietly(in);
        }

        // Only some builds will have the added information in the BUILD_RESOURCE
        // so we load it if we find it, but no problem if not there.
        try {
            in = getClass().getResourceAsStream(BUILD_RESOURCE);
            // Loaded second, so any key here overrides the same key from application.properties. A
            // missing resource gives a null stream, load then throws, and the catch below ignores
            // it.
            _props.load(in);
        } catch (Exception e) {
            // do nothing, its ok
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls build only one instance. If
     * construction throws, _instance stays null and later calls retry.
     */
    public static synchronized ApplicationInfo getInstance() {
        if (_instance == null) {
            _instance = new ApplicationInfo();
        }
        return _instance;
    }

    @CheckForNull
    public synchronized String getResellerId() {
        return _resellerId;
    }

    /**
     * Read by the reseller-specific lookups below, so changing it affects every later call to the
     * support and licensing getters.
     */
    public synchronized void setResellerId(String resellerId) {
        _resellerId = resellerId;
    }

    public ApplicationEdition getApplicationEdition() {
        ApplicationEdition edition = null;
        try {
            // The property value must match an enum constant name exactly, case included.
            edition = ApplicationEdition.valueOf(_props.getProperty(KEY_APP_EDITION, ""));
        } catch (IllegalArgumentException e) {
            // unable to determine.
        }
        // Any unrecognised value falls back to NG rather than failing.
        if (edition == null) {
            logger.error("Unable to determine application edition, assuming NG. " + "Value: " + _props.getProperty(KEY_APP_EDITION));
            edition = ApplicationEdition.NG;
        }
        return edition;
    }

    public boolean isPaperCutBrand() {
        // "exgen" counts both here and in isFirstGenOEMBrand.
        return getApplicationBrand().equals("papercut") || getApplicationBrand().equals("papercut-mf") || getApplicationBrand().equals("chargeback") || getApplicationBrand().equals("exgen");
    }

    public boolean isFirstGenOEMBrand() {
        // Prefix match: any brand beginning with "print-trac" qualifies, unlike the exact matches.
        return getApplicationBrand().equals("paper-less-pro") || getApplicationBrand().startsWith("print-trac") || getApplicationBrand().equals("exgen");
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

    public String getLicensingURL() {
        return findResellerSpecificProperty(KEY_APP_LICENSING_URL);
    }

    public String getTopupCardName() {
        return _props.getProperty(KEY_APP_TOPUP_CARD_NAME);
    }

    public int getMinorVersion() {
        return getIntProperty(KEY_VERSION_MINOR);
    }

    public int getMajorVersion() {
        return getIntProperty(KEY_VERSION_MAJOR);
    }

    public String getVersionSuffix() {
        // The empty default keeps the suffix out of version strings when it is unset.
        return _props.getProperty(KEY_VERSION_SUFFIX, "");
    }

    public String getReleaseDatesString() {
        return _props.getProperty(KEY_VERSION_RELEASE_DATES, "");
    }

    public String getReleaseUpgradeGracePeriodStartDatesString() {
        return _props.getProperty(KEY_VERSION_GRACE_PERIOD_START_DATES, "");
    }

    // format is `<version#>:yyyy-MM-dd, ...`, e.g. `15:2018-11-20, 17:2020-06-22, ...`
    public Map<Integer, Date> getReleaseDates() {
        String s = getReleaseDatesString();
        return parseVersionDates(s);
    }

    // format is the same as getReleaseDates
    public Map<Integer, Date> getReleaseUpgradeGracePeriodStartDates() {
        String s = getReleaseUpgradeGracePeriodStartDatesString();
        return parseVersionDates(s);
    }

    /**
     * Parses "<version>:yyyy-MM-dd" entries separated by commas, with whitespace allowed around
     * both separators. Blank input gives an empty map. Malformed entries are logged and skipped,
     * and a repeated version keeps the last date. Example: "15:2018-11-20, 17 : 2020-06-22" gives
     * {15 -> 2018-11-20, 17 -> 2020-06-22}, each at midnight in the default time zone.
     */
    private Map<Integer, Date> parseVersionDates(String verDatesStr) {
        Map<Integer, Date> m = new HashMap<Integer, Date>();
        if (StringUtils.isBlank(verDatesStr)) {
            return m;
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String[] releases = verDatesStr.split("\\s*,\\s*");
        for (int i = 0; i < releases.length; i++) {
            String[] parts = releases[i].split("\\s*:\\s*");
            // Rejects entries with no colon or with more than one.
            if (parts.length != 2) {
                logger.error("Unexpected version release date format.");
                continue;
            }
            int version = 0;
            Date releaseDate = null;
            try {
                version = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                logger.error("Invalid version number in version release dates: " + parts[0]);
                continue;
            }

            try {
                releaseDate = dateFormat.parse(parts[1]);
            } catch (ParseException e) {
                logger.error("Invalid date in version release dates: " + parts[1]);
                continue;
            }

            m.put(version, releaseDate);
        }
        return m;
    }

    public int getLicenseVersionGraceMonths() {
        // A missing or non-numeric value means no grace months.
        int months = 0;
        try {
            months = Integer.parseInt(_props.getProperty(KEY_LICENSE_VERSION_GRACE_MONTHS, ""));
        } catch (NumberFormatException e) {
            months = 0;
        }
        return months;
    }

    /**
     * A missing or non-numeric value gives the 90-day default; an explicit "0" is returned as 0.
     */
    public int getUpdateCheckDays() {
        int days = 0;
        try {
            days = Integer.parseInt(_props.getProperty(KEY_APP_UPDATE_CHECK_DAYS, ""));
        } catch (NumberFormatException e) {
            // use default
            days = 90;
        }
        return days;
    }

    /**
     * @return the build ID, or "?" if not set.
     */
    public String getBuildID() {
        String v = _props.getProperty(KEY_BUILD_ID);
        // Blank covers both missing and whitespace-only values.
        if (StringUtils.isBlank(v)) {
            v = "?";
        }
        return v;
    }

    public String getCacheSerial() {
        // Include build and brand in cacheserial such that any cached resources are unique
        // to build and brand.
        // In a development build, simply return the time in milliseconds so that we always
        // get new resources.
        if (_developmentMode) {
            return String.valueOf(System.currentTimeMillis());
        }
        // Example: build "0013" with brand "papercut" gives "0013papercut", so changing either one
        // yields a new serial.
        return getBuildID() + getApplicationBrand();
    }

    /**
     * @return the build date as a YYYY-MM-DD string, e.g., 2015-05-26
     */
    public String getBuildDateString() {
        String v = _props.getProperty(KEY_BUILD_DATE);
        if (StringUtils.isBlank(v)) {
            v = "?";
        }
        return v;
    }

    /**
     * @return Date object of the build date, e.g. 2015-05-26 would be return the date
     *         May 26, 2015 00:00:00.000
     */
    public Date getBuildDate() {
        // The "?" returned for a missing build date fails parsing, so that case returns the
        // current time.
        String dateStr = getBuildDateString();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            return new Date(); // return current date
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

    public String getPremiumSupportEmail() {
        return findResellerSpecificProperty(KEY_PREMIUM_SUPPORT_EMAIL);
    }

    public String getSupportVendor() {
        return findResellerSpecificProperty(KEY_SUPPORT_VENDOR);
    }

    public String getSupportNewsURL() {
        return findResellerSpecificProperty(KEY_SUPPORT_NEWS_URL);
    }

    public String getSupportInformationHost() {
        return findResellerSpecificProperty(KEY_SUPPORT_INFORMATION_HOST);
    }

    public String getSupportManualURL(java.util.Locale l) {
        return findResellerSpecificProperty(KEY_SUPPORT_MANUAL_URL, l);
    }

    public String getCopyrightOwner() {
        return _props.getProperty(KEY_COPYRIGHT_OWNER);
    }

    public String getModulesAvailableString() {
        return _props.getProperty(KEY_MODULES);
    }

    @CheckForNull
    public String getGoogleApisClientId() {
        return _props.getProperty(KEY_GOOGLE_APIS_CLIENT_ID);
    }

    @CheckForNull
    public String getGoogleApisClientSecret() {
        return _props.getProperty(KEY_GOOGLE_APIS_CLIENT_SECRET);
    }

    private String findResellerSpecificProperty(String key) {
        return findResellerSpecificProperty(key, Locale.getDefault());
    }

    /*
     * Look for the key with progressively less specific suffixes: first
     * key.<resellerId> (if a reseller is set), then key.<lang>_<country>,
     * then key.<lang>, then the plain key, and return "" if none has a value.
     */

    private String findResellerSpecificProperty(String key, Locale locale) {
        // A reseller value wins over any locale-specific one. Example for key support.url,
        // reseller "r1", locale en_AU: tries support.url.r1, then support.url.en_AU, then
        // support.url.en, then support.url.
        if (StringUtils.isNotBlank(getResellerId())) {
            String value = _props.getProperty(key + "." + getResellerId());
            if (!isBlankPropertyValue(value)) {
                return value;
            }
        }

        String langCode = locale.getLanguage();
        // A locale without a country yields "" here, so the first locale lookup uses a key ending
        // in "_".
        String countryCode = locale.getCountry();

        String value = _props.getProperty(key + "." + langCode + "_" + countryCode);
        if (!isBlankPropertyValue(value)) {
            return value;
        }

        value = _props.getProperty(key + "." + langCode);
        if (!isBlankPropertyValue(value)) {
            return value;
        }

        value = _props.getProperty(key);
        if (isBlankPropertyValue(value)) {
            // Never returns null; callers get "" when nothing usable is configured.
            return "";
        }
        return value;
    }

    private boolean isBlankPropertyValue(String value) {
        // Null, empty and whitespace-only values all count as blank. A lone "@" is also treated as
        // blank below, since it both starts and ends with "@".
        if (StringUtils.isBlank(value)) {
            return true;
        }
        // If it starts and ends with an @ then being non-blank, we will
        // consider it of no value, since we receive this value when
        // properties have not been filtered and we would prefer to not
        // rely on strange default values.
        return value.startsWith("@") && value.endsWith("@");
    }

    /**
     * @return for example "2.5.0013": major version, minor version and build ID
     *         separated by dots.
     */
    public String getShortVersion() {
        StringBuilder sb = new StringBuilder();
        // A missing or unparsable major or minor shows as -1, e.g. "-1.-1.?" when nothing is set.
        sb.append(getMajorVersion()).append('.');
        sb.append(getMinorVersion()).append('.');
        sb.append(getBuildID());
        return sb.toString();
    }

    /**
     * @return for example "2.7" formatted as exactly two decimal digits separated
     *         with dot.
     */
    public String getMajorMinorVersion() {
        StringBuilder sb = new StringBuilder();
        // Plain integer concatenation with no padding: major 10, minor 3 gives "10.3".
        sb.append(getMajorVersion()).append('.').append(getMinorVersion());
        return sb.toString();
    }

    /**
     * @return For example "2.2 (Build 0013)"
     */
    public String getFullVersion() {
        return buildFullVersion(false);
    }

    /**
     * @return List of complete translations as specified in application.properties. A
     *         complete translation means that it is deemed to be 100% translated so
     *         that no English text should be seen on any pages.
     */
    public List<Locale> getCompleteTranslations() {
        List<Locale> l = new ArrayList<Locale>();
        // English is always present and always first; a complete list that also names English
        // yields it twice.
        l.add(Locale.ENGLISH);
        String s = _props.getProperty(KEY_TRANSLATIONS_COMPLETE);
        l.addAll(LocaleUtils.getLocaleListFromString(s));
        return l;
    }

    public List<Locale> getPartialTranslations() {
        String s = _props.getProperty(KEY_TRANSLATIONS_PARTIAL);
        // Unlike the complete list, English is not added here.
        return LocaleUtils.getLocaleListFromString(s);
    }

    /**
     * Example: major 2, minor 2, empty suffix, build "0013" gives "2.2 (Build 0013)"; with the
     * build date it gives "2.2 (Build 0013 2015-05-26)".
     */
    private String buildFullVersion(boolean includeBuildDate) {
        StringBuilder sb = new StringBuilder();
        sb.append(getMajorVersion()).append('.');
        sb.append(getMinorVersion());
        sb.append(getVersionSuffix());
        sb.append(" (Build ").append(getBuildID());
        if (includeBuildDate) {
            sb.append(' ').append(getBuildDateString());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * @return the version information plus information about the platform this is
     *         running on.
     */
    public String getFullVersionWithPlatformInfo() {
        String fullVersion = buildFullVersion(false);

        StringBuilder sb = new StringBuilder(100);
        sb.append(fullVersion);
        // The edition is reported only for the brands isPaperCutBrand accepts.
        if (isPaperCutBrand()) {
            sb.append(", Edition: ").append(getApplicationEdition());
        }

        PlatformInfo pi = PlatformInfo.getPlatformInfo();
        sb.append(", Platform: ").append(pi);

        sb.append(", User: ").append(getUsername());
        return sb.toString();
    }

    /**
     * On Windows, tries to read the current user name via JNA using reflection;
     * otherwise, or if that fails, falls back to the user.name system property.
     */
    private String getUsername() {
        // Reflection keeps JNA optional: if it is not on the classpath, the Throwable catch falls
        // back to user.name.
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                Class<?> advapi32Class = Class.forName("com.sun.jna.platform.win32.Advapi32");
                Class<?> intByRefClass = Class.forName("com.sun.jna.ptr.IntByReference");

                Field instanceField = advapi32Class.getField("INSTANCE");
                Method getUserNameW = advapi32Class.getMethod("GetUserNameW", char[].class, intByRefClass);
                Constructor<?> intConstructor = intByRefClass.getConstructor(int.class);
                Method getValue = intByRefClass.getMethod("getValue");

                // The buffer's length is passed in as the capacity available for the name.
                char[] userName = new char[255];
                Object userNameLen = intConstructor.newInstance(userName.length);
                Object advapi32Instance = instanceField.get(null);

                // A false result, for example when the name is longer than the buffer, falls
                // through to user.name.
                Boolean invoke = (Boolean) getUserNameW.invoke(advapi32Instance, userName, userNameLen);
                if (invoke) {
                    int length = (Integer) getValue.invoke(userNameLen);
                    // The returned length counts the terminating null character, hence length - 1.
                    String r = new String(userName, 0, (length - 1));
                    return r;
                }
            } catch (Throwable e) {
                // do nothing - return generic username if possible.
            }
        }
        return System.getProperty("user.name");
    }

    /**
     * A missing key makes parseInt receive null, which throws just as bad text does, so both cases
     * yield -1.
     */
    private int getIntProperty(String keyName) {
        try {
            return Integer.parseInt(_props.getProperty(keyName));
        } catch (Exception e) {
            // if error, just return -1
            return -1;
        }
    }

    /**
     * @return For example "2.2 (Build 0013 2015-05-26)"
     */
    public String getFullVersionWithBuildDate() {
        return buildFullVersion(true);
    }

    public boolean isDevelopmentMode() {
        return _developmentMode;
    }
}

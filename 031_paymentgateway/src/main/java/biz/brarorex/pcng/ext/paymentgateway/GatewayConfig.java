package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton holding the merged properties of the primary config file and every additional file in
 * the extension directory matching ADDITIONAL_CONFIG_FILES_REGEX.
 */
public final class GatewayConfig {

    private static final Log logger = LogFactory.getLog(GatewayConfig.class);

    private static GatewayConfig _instance;

    public static final String PRIMARY_CONFIG_FILE = "ext-payment-gateway.properties";

    /**
     * The ".+" needs at least one character before ".properties", so the primary file itself never
     * matches and is not read twice.
     */
    public static final String ADDITIONAL_CONFIG_FILES_REGEX = "^ext-payment-gateway.+\\.properties$";

    // plugin
    public static final String FIELD_USER_ERROR_MESSAGE = "user-error-message";
    public static final String FIELD_NO_ACCESS_MESSAGE = "no-access-message";

    // plugins
    public static final String FIELD_TRANSACTION_COMMENT = "transaction-comment";

    public static final String CONFIG_PAGE_MESSAGE = "page-message";

    private final Map<String, Long> _modifiedDates = new HashMap<>();

    private String _userErrorMessage = StringUtils.EMPTY;
    private String _noAccessMessage = StringUtils.EMPTY;
    private String _transactionComment = StringUtils.EMPTY;

    private Properties _allProperties;

    private GatewayConfig() {
        loadIfRequired(true);
    }

    private void loadIfRequired(boolean force) {
        // Starts from the current properties, so keys from earlier loads stay unless a re-read
        // file overwrites them. Removing a key from a file does not remove it here.
        Properties p = new Properties();
        if (getAllProperties() != null) {
            p.putAll(getAllProperties());
        }

        File extensionHome = new File(ServerConfig.getInstance().getExtensionHome());
        if (!extensionHome.isDirectory()) {
            throw new ApplicationException("Unable to find extension directory: " + extensionHome.getAbsolutePath());
        }

        // Always load the primary config file
        File primaryConfFile = new File(extensionHome, PRIMARY_CONFIG_FILE);
        if (!primaryConfFile.isFile()) {
            throw new ApplicationException("Unable to find the extensions config file: " +
                    primaryConfFile.getAbsolutePath());
        }

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (StringUtils.isNotBlank(name) && name.matches(ADDITIONAL_CONFIG_FILES_REGEX)) {
                    return true;
                }
                return false;
            }
        };

        File[] configFiles = extensionHome.listFiles(filter);
        // The primary file is added last, so on a full load its values win over the same keys in
        // additional files. On a later reload only changed files are read, so a changed additional
        // file can override the primary.
        configFiles = (File[]) ArrayUtils.add(configFiles, primaryConfFile);

        List<String> configFileNamesRead = new ArrayList<>();
        Map<String, Long> readDates = new HashMap<>();

        FileInputStream fin = null;
        for (File f : configFiles) {
            if (!f.isFile()) {
                throw new ApplicationException("Unable to find the extension config file: " + f.getAbsolutePath());
            }

            String filePath;
            try {
                filePath = f.getCanonicalPath();
            } catch (Exception e) {
                logger.error("Unable to get file path for extension config file: " + f);
                continue;
            }

            // A file never seen before has a stored date of 0 and is read.
            if (force || getModifiedDate(filePath) != f.lastModified()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Loading extension configuration from file: " + filePath);
                }
                try {
                    // The date of a file that fails to load is still recorded, so it is not
                    // retried by a non-forced reload until it changes again.
                    readDates.put(filePath, f.lastModified());
                    fin = new FileInputStream(f);
                    p.load(fin);
                    configFileNamesRead.add(f.getName());

                } catch (IOException e) {
                    setModifiedDate(filePath, f.lastModified());
                    throw new ApplicationException("Unable to read the extension config file. " + e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(fin);
                }
            }
        }
        if (configFileNamesRead.size() > 0) {
            logger.info("Read " + configFileNamesRead.size() +
                    " extension config files from " + extensionHome + ": " + configFileNamesRead);
        }

        _userErrorMessage = StringUtils.trimToEmpty(p.getProperty(FIELD_USER_ERROR_MESSAGE));
        _noAccessMessage = StringUtils.trimToEmpty(p.getProperty(FIELD_NO_ACCESS_MESSAGE));

        // plugins
        _transactionComment = StringUtils.trimToEmpty(p.getProperty(FIELD_TRANSACTION_COMMENT));

        _modifiedDates.putAll(readDates);
        _allProperties = p;
    }

    public static synchronized GatewayConfig getInstance() {
        if (_instance == null) {
            // Errors on first creation propagate to the caller. Errors on later reloads are logged
            // and the previous values kept.
            _instance = new GatewayConfig();
        } else {
            try {
                _instance.loadIfRequired(false);
            } catch (Exception e) {
                logger.error("Problem trying to reload extension config file. Leaving configuration as is.");
            }
        }

        return _instance;
    }

    public Properties getAllProperties() {
        return _allProperties;
    }

    public String getProperty(String key) {
        // _allProperties is set by the constructor, which throws rather than leave it null.
        return _allProperties.getProperty(key);
    }

    public String getString(String key) {
        return getProperty(key);
    }

    /**
     * Get a config property as a double
     *
     * @param key
     *            the config properties key
     * @return the double value or null if the config property is blank
     * @throws NumberFormatException
     */
    @CheckForNull
    public Double getDouble(String key) throws NumberFormatException {
        String v = this.getProperty(key);
        if (StringUtils.isBlank(v)) {
            return null;
        }
        return GatewayUtils.parseDoubleExtended(v);
    }

    /**
     * Get a config property as a int
     *
     * @param key
     *            the config properties key
     * @return the int value or null if the config property is blank
     * @throws NumberFormatException
     */
    @CheckForNull
    public Integer getInteger(String key) throws NumberFormatException {
        String v = this.getProperty(key);
        if (StringUtils.isBlank(v)) {
            return null;
        }
        // The value is not trimmed, so trailing spaces make parseInt throw.
        return Integer.parseInt(v);
    }

    /**
     * Get a boolean config property.
     *
     * @param key
     *            the config properties key
     * @return null if the property is missing, true if the config value starts
     *         with 'y' or '1', or equals "on" (case-insensitive), otherwise false
     */
    public Boolean getBoolean(String key) {
        String v = this.getProperty(key);

        if (v == null) {
            return null;
        }

        v = v.trim().toLowerCase();

        // Only values starting with "y" or "1", or exactly "on", are true. Values such as "true"
        // and "enabled" give false.
        if (v.startsWith("y") || v.startsWith("1") || v.equals("on")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Get a comma delimited list of strings from the properties
     *
     * @param key
     *            the property key
     * @return a list of strings
     */
    public List<String> getStringList(String key) {
        String v = StringUtils.trimToEmpty(this.getString(key));
        // For example, "a, b ,,c" gives [a, b, c], and a missing or blank value gives an empty
        // list.
        String[] arr = v.split("\\s*,\\s*");
        List<String> ret = new ArrayList<>(arr.length);
        for (String string : arr) {
            if (StringUtils.isNotBlank(string)) {
                ret.add(string);
            }
        }
        return ret;
    }

    /**
     * Gets a list of doubles from a comma delimited config property
     * (semicolon supported as an alternative delimiter)
     *
     * @param key
     *            the properties key
     * @return a list of doubles
     */
    public List<Double> getDoubleList(String key) {
        String v = StringUtils.trimToEmpty(this.getString(key));

        String[] arr;
        // A ';' after the first character switches to semicolon splitting, so commas stay inside
        // items. Items that fail to parse are logged and skipped.
        if (v.indexOf(';') > 0) {
            // split by semicolons
            arr = v.split("\\s*;\\s*");
        } else {
            // split by commas
            arr = v.split("\\s*,\\s*");
        }

        List<Double> ret = new ArrayList<>(arr.length);
        for (String string : arr) {
            try {
                if (StringUtils.isNotBlank(string)) {
                    double d = GatewayUtils.parseDoubleExtended(string);
                    ret.add(Double.valueOf(d));
                }
            } catch (Exception e) {
                logger.error("Invalid value '" + string + "' in list: " + key);
            }
        }
        return ret;
    }

    public URL getURL(String key) throws MalformedURLException {
        String v = StringUtils.trimToEmpty(this.getString(key));
        // A missing or blank value gives null. Anything else must be a well-formed URL or this
        // throws.
        return StringUtils.isBlank(v) ? null : new URL(v);
    }

    private void setModifiedDate(String filePath, long modifiedDate) {
        _modifiedDates.put(filePath, modifiedDate);
    }

    public long getModifiedDate(String filePath) {
        Long modDate = _modifiedDates.get(filePath);
        return modDate == null ? 0 : modDate.longValue();
    }

    public String getNoAccessMessage() {
        return _noAccessMessage;
    }

    public String getUserErrorMessage() {
        return _userErrorMessage;
    }

    // Plugin methods
    public String getTransactionComment() {
        return _transactionComment;
    }

    public boolean getPageMessageAvailable() {
        return StringUtils.isNotBlank(getString(CONFIG_PAGE_MESSAGE));
    }

    public String getPageMessage() {
        return getString(CONFIG_PAGE_MESSAGE);
    }

    /**
     * If the specified configuration item exists and is false return a masked
     * value, otherwise return the id unchanged.
     *
     * @param id
     *            the value to return when not masked
     * @param configKey
     *            the config properties key
     */
    public String maskIfConfigExistsAndFalse(String id, String configKey) {
        Boolean b = getBoolean(configKey);
        // A missing key leaves the id as is. Only a value that reads as false, such as "no", masks
        // it.
        if (b != null && !b) {
            return "*****";
        } else {
            return id;
        }
    }

    /**
     * Makes a value safe to write to a log line (no line breaks or control characters, length
     * limited).
     */
    public static String sanitizeForLog(@CheckForNull String value) {
        return biz.brarorex.pcng.util.StringUtils.sanitiseForLog(value);
    }

    /**
     * Strips scripts and event handlers from HTML that is rendered on a gateway page.
     */
    public static String sanitizeHtmlContent(@CheckForNull String html) {
        return WebUtils.sanitizeHtmlContent(html);
    }
}

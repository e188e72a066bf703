/*
 * Holds the settings for reading a proxy's access logs and for reaching the server, and fills them
 * from Properties in loadFromProperties. Values that are blank or fail to parse leave the current
 * field value in place, so the field initializers act as defaults. The save methods write the
 * settings back as two separate Properties sets: one for setup and one for the connection.
 * verifyConfig is called once loading is done and throws on the first missing required setting.
 * findCurrentLogFile then uses the directory and mask to pick the newest matching log file.
 */
package biz.brarorex.pcng.net;

import biz.brarorex.pcng.net.util.FastIgnoredHostMatcher;
import biz.brarorex.pcng.net.util.IgnoredHostMatcher;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.GlobConverter;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetProviderConfig {
    private static final Log logger = LogFactory.getLog(NetProviderConfig.class);

    public static final String PROP_SERVER_NAME = "server-name";
    public static final String PROP_SERVER_IP = "server-ip";
    public static final String PROP_SERVER_PORT = "server-port";
    public static final String PROP_ENABLED = "enabled";
    public static final String PROP_HOSTED_IN_APP_SERVER = "hosted-in-app-server";
    public static final String PROP_LOG_FILE_DIR = "log-file.directory";
    public static final String PROP_LOG_FILE_MASK = "log-file.mask";
    public static final String PROP_LOG_FILE_FORMAT = "log-file.format";
    public static final String PROP_LOGS_SAVE_TO_SERVER_PERIOD_SECS = "save-to-server-period-secs";
    public static final String PROP_SECURITY_GROUP = "security-group";
    public static final String PROP_SECURITY_GROUP_IS_DENY_GROUP = "security-group-is-deny-group";
    public static final String PROP_TIME_PERIOD_SECS = "time-period-secs";
    public static final String PROP_SWAP_SENT_RECEIVED_BYTES = "swap-sent-received-bytes";

    private boolean _enabled;
    private boolean _hostedInAppServer;
    private String _serverName;
    private String _serverIP;
    /**
     * -1 means "not set". verifyConfig rejects any port at or below zero, and
     * saveConnectionSettingsToProperties writes 9191 in its place.
     */
    private int _serverPort = -1;
    private String _logFileDirectory = "";
    private String _logFileMask = "";
    /**
     * The default is 60 seconds. setSendToServerPeriodMillis never stores less than 20 seconds.
     */
    private int _sendToServerPeriodMillis = 60 * 1000;
    private ProxyFileFormat _proxyFileFormat;
    private int _timePeriodSecs = 60;
    private String _securityGroup;
    private boolean _securityGroupContainsDeniedUsers = false;
    private IgnoredHostMatcher _ignoredRemoteHosts = new FastIgnoredHostMatcher();

    // Used to determine if the ignored hosts need reloading from disk.
    private long _ignoredRemoteHostsLastModified = -1;
    private boolean _swapSentReceivedBytes = false;

    /**
     * Reads the stored properties from a loaded properties file. Sets the struct
     * to whatever is in the properties file.
     *
     * @param props
     *            the netprovider's stored properties
     */
    public void loadFromProperties(final Properties props) {
        // Only the first letter of the trimmed, upper-cased value counts. "yes" and "Y" give true,
        // while "no" and "true" give false, because 'T' is not 'Y'.
        String value = props.getProperty(PROP_ENABLED);
        if (StringUtils.isNotBlank(value)) {
            try {
                value = value.trim().toUpperCase();
                setEnabled(value.charAt(0) == 'Y');
            } catch (Exception ex) {
                // Takes the default value.
            }
        }

        value = props.getProperty(PROP_HOSTED_IN_APP_SERVER);
        if (StringUtils.isNotBlank(value)) {
            try {
                value = value.trim().toUpperCase();
                setHostedInAppServer(value.charAt(0) == 'Y');
            } catch (Exception ex) {
                // Takes the default value.
            }
        }

        // The server name and IP are stored untrimmed, unlike the log directory, mask and security
        // group, which are trimmed.
        value = props.getProperty(PROP_SERVER_NAME);
        if (StringUtils.isNotBlank(value)) {
            setServerName(value);
        }

        value = props.getProperty(PROP_SERVER_IP);
        if (StringUtils.isNotBlank(value)) {
            setServerIP(value);
        }

        value = props.getProperty(PROP_SERVER_PORT);
        if (StringUtils.isNotBlank(value)) {
            try {
                // The value is trimmed first. Anything Integer.parseInt rejects leaves the port
                // as it was, which is -1 if it was never set.
                setServerPort(Integer.parseInt(value.trim()));
            } catch (Exception ex) {
                // Takes the default value.
            }
        }

        value = props.getProperty(PROP_LOG_FILE_DIR);
        if (StringUtils.isNotBlank(value)) {
            _logFileDirectory = value.trim();
        }

        value = props.getProperty(PROP_LOG_FILE_MASK);
        if (StringUtils.isNotBlank(value)) {
            _logFileMask = value.trim();
        }

        value = props.getProperty(PROP_LOGS_SAVE_TO_SERVER_PERIOD_SECS);
        if (StringUtils.isNotBlank(value)) {
            try {
                // The value is in seconds and is converted here to milliseconds. For example, "90"
                // becomes 90000. "10" becomes 10000, which the setter raises to 20000.
                setSendToServerPeriodMillis(Integer.valueOf(value.trim()) * 1000);
            } catch (NumberFormatException nfe) {
                logger.warn("Invalid number in config file for '" + PROP_LOGS_SAVE_TO_SERVER_PERIOD_SECS + "': " + value + " Using the default value.");
            }
        }

        value = props.getProperty(PROP_LOG_FILE_FORMAT);
        if (StringUtils.isNotBlank(value)) {
            try {
                // Enum valueOf matches case-sensitively, so "w3c" is rejected and leaves the
                // format unchanged, while "W3C" is accepted.
                _proxyFileFormat = ProxyFileFormat.valueOf(value.trim());
            } catch (IllegalArgumentException iae) {
                // Tried to set the proxy file format to an invalid one.
                // The current format is left unchanged.
            }
        }

        value = props.getProperty(PROP_SECURITY_GROUP);
        if (StringUtils.isNotBlank(value)) {
            _securityGroup = value.trim();
        }

        value = props.getProperty(PROP_SECURITY_GROUP_IS_DENY_GROUP);
        if (StringUtils.isNotBlank(value)) {
            // There is no try here; this uses the same first-letter rule as the enabled flag, so
            // only a value starting with Y or y marks the group as a deny group.
            char ch = value.trim().toUpperCase().charAt(0);
            _securityGroupContainsDeniedUsers = ch == 'Y';
        }

        value = props.getProperty(PROP_TIME_PERIOD_SECS);
        if (StringUtils.isNotBlank(value)) {
            try {
                // Stored as given, with no minimum. This differs from the send period.
                _timePeriodSecs = Integer.valueOf(value.trim());
            } catch (NumberFormatException nfe) {
                logger.warn("Invalid number in config file for '" + PROP_TIME_PERIOD_SECS + "': " + value + " Using the default value.");
            }
        }

        value = props.getProperty(PROP_SWAP_SENT_RECEIVED_BYTES);
        if (StringUtils.isNotBlank(value)) {
            char ch = value.trim().toUpperCase().charAt(0);
            _swapSentReceivedBytes = ch == 'Y';
        }
    }

    /**
     * Get a Properties object filled with this objects <b>configuration-only</b>
     * stored properties.
     *
     * @return this objects stored properties
     */
    public Properties saveToPropertiesForSetup() {
        // Only the enabled and hosted flags, the log directory, the mask, the security group and
        // the format are written. The format key is left out entirely while no format is set. Null
        // strings are written as empty strings by trimToEmpty.
        Properties p = new Properties();
        p.setProperty(PROP_ENABLED, _enabled ? "Y" : "N");
        p.setProperty(PROP_HOSTED_IN_APP_SERVER, _hostedInAppServer ? "Y" : "N");
        p.setProperty(PROP_LOG_FILE_DIR, StringUtils.trimToEmpty(_logFileDirectory));
        p.setProperty(PROP_LOG_FILE_MASK, StringUtils.trimToEmpty(_logFileMask));
        p.setProperty(PROP_SECURITY_GROUP, StringUtils.trimToEmpty(_securityGroup));

        if (_proxyFileFormat != null) {
            p.setProperty(PROP_LOG_FILE_FORMAT, _proxyFileFormat.name());
        }
        return p;
    }

    /**
     * Get a Properties object filled with this objects <b>Connection-Only</b>
     * stored properties.
     *
     * @return this objects stored properties
     */
    public Properties saveConnectionSettingsToProperties() {
        // The port falls back to "9191" when it was never set or is not positive, so a saved file
        // always carries a usable port.
        Properties p = new Properties();
        p.setProperty(PROP_SERVER_NAME, _serverName);
        p.setProperty(PROP_SERVER_IP, _serverIP);
        p.setProperty(PROP_SERVER_PORT, _serverPort <= 0 ? "9191" : String.valueOf(_serverPort));
        return p;
    }

    /**
     * Verifies the config, throwing an ApplicationException if a setting is
     * missing or invalid.
     */
    public void verifyConfig() {
        // Checks run in a fixed order and the first failure throws, so only one problem is
        // reported per call. The log settings are checked before the server settings.
        NetProviderConfig config = this;
        if (StringUtils.isBlank(config.getLogFileDirectory())) {
            throwConfError("Missing '" + PROP_LOG_FILE_DIR + "' setting in config.properties.");
        }

        if (StringUtils.isBlank(config.getLogFileMask())) {
            throwConfError("Missing '" + PROP_LOG_FILE_MASK + "' setting in config.properties.");
        }

        if (config.getProxyFileFormat() == null) {
            throwConfError("Proxy format not set correctly in config.properties." + "  Must be one of: "
                    + StringUtils.join(ProxyFileFormat.values(), ", "));
        }

        if (StringUtils.isBlank(config.getServerIP())) {
            throwConfError("Missing '" + PROP_SERVER_IP + "' setting in connection.properties.");
        }

        if (StringUtils.isBlank(config.getServerName())) {
            throwConfError("Missing '" + PROP_SERVER_NAME + "' setting in connection.properties.");
        }

        // This check catches the default of -1 left when no port, or an unparsable one, was
        // loaded.
        if (config.getServerPort() <= 0) {
            throwConfError("Missing '" + PROP_SERVER_PORT + "' setting in connection.properties.");
        }
    }

    /**
     * Throw a config error exception.
     */
    private void throwConfError(String error) {
        throw new ApplicationException("Configuration error: " + error);
    }

    /**
     * Returns the newest log file that matches the configured mask. If no match
     * is found, returns null.
     */
    public String findCurrentLogFile() {
        // List of files to ignore.
        final String[] ignoredFiles = new String[] { "store.log", "cache.log" };

        // A blank directory setting resolves to the current working directory, as shown in
        // getLogFileDirectoryFile.
        final File dir = getLogFileDirectoryFile();

        if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            throw new ApplicationException("Log directory does not exist. "
                    + "Please check configuration and log directory permissions: " + _logFileDirectory);
        }

        final File[] matches = dir.listFiles(new FilenameFilter() {

            // The glob mask is compiled once per call, when the filter is created, and is matched
            // case-insensitively against the whole file name.
            Pattern _maskPattern = GlobConverter.globToCompiledRegex(_logFileMask, Pattern.CASE_INSENSITIVE);

            public boolean accept(File dir, String name) {
                return _maskPattern.matcher(name).matches();
            }
        });

        // File.listFiles returns null when the directory cannot be listed, even after the checks
        // above passed.
        if (matches == null) {
            throw new ApplicationException("Unable to read log directory. " + "Please check directory permissions: "
                    + _logFileDirectory);
        }

        long newestDate = 0;
        File newestFile = null;

        for (int i = 0; i < matches.length; i++) {
            File file = matches[i];
            boolean ignored = false;
            for (String ignoredFile : ignoredFiles) {
                // The comparison ignores case, so "Store.LOG" is skipped even when it matches the
                // mask.
                if (file.getName().equalsIgnoreCase(ignoredFile)) {
                    ignored = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Ignored file, don't use: " + file.getAbsolutePath());
                    }
                }
            }
            if (ignored) {
                continue;
            }

            // Directories whose names match the mask are passed over.
            if (file.isFile()) {
                long modDate = file.lastModified();
                if (logger.isDebugEnabled()) {
                    logger.debug("File that matches mask: " + file.getAbsolutePath() + " ModTime: " + new Date(modDate));
                }

                // newestDate starts at 0 and the comparison is >=, so a file whose lastModified is
                // 0 can still be chosen. Among files with equal timestamps, the last one in the
                // listing order wins.
                if (modDate >= newestDate) {
                    newestDate = modDate;
                    newestFile = file;
                }
            }
        }

        // When nothing usable matches, an error is logged and null is returned instead of
        // throwing, so callers must check for null.
        if (newestFile == null) {
            logger.error("Unable to find log file to process matching mask: " + _logFileMask
                    + " in directory: " + _logFileDirectory);
            return null;
        }

        String currentFile = newestFile.getAbsolutePath();

        if (logger.isDebugEnabled()) {
            logger.debug("Best matching file: " + currentFile);
        }

        return currentFile;
    }

    /**
     * Checks if group updates are enabled. Only supported on Windows. Returns
     * <code>true</code> if running on Windows and a security group is set.
     *
     * @return <code>true</code> is "enabled"
     */
    public boolean isGroupUpdatesEnabled() {
        // Both conditions must hold. A blank group disables updates even on Windows.
        return SystemUtils.IS_OS_WINDOWS && StringUtils.isNotBlank(_securityGroup);
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public String getLogFileDirectory() {
        return _logFileDirectory;
    }

    public void setLogFileDirectory(String logFileDirectory) {
        _logFileDirectory = logFileDirectory;
    }

    public File getLogFileDirectoryFile() {
        // The directory string is returned as it is stored, but the File falls back to "." when it
        // is blank.
        return new File(StringUtils.isBlank(_logFileDirectory) ? "." : _logFileDirectory);
    }

    public String getLogFileMask() {
        return _logFileMask;
    }

    public void setLogFileMask(String logFileMask) {
        _logFileMask = logFileMask;
    }

    public int getSendToServerPeriodMillis() {
        return _sendToServerPeriodMillis;
    }

    public void setSendToServerPeriodMillis(int sendToServerPeriodMillis) {
        // The value is clamped to at least 20000 ms. For example, 5000 is stored as 20000, while
        // 30000 is stored unchanged.
        _sendToServerPeriodMillis = Math.max(20 * 1000, sendToServerPeriodMillis);
    }

    public String getServerIP() {
        return _serverIP;
    }

    public void setServerIP(String serverIP) {
        _serverIP = serverIP;
    }

    public String getServerName() {
        return _serverName;
    }

    public void setServerName(String serverName) {
        _serverName = serverName;
    }

    public int getServerPort() {
        return _serverPort;
    }

    public void setServerPort(int serverPort) {
        _serverPort = serverPort;
    }

    public ProxyFileFormat getProxyFileFormat() {
        return _proxyFileFormat;
    }

    public void setProxyFileFormat(ProxyFileFormat proxyFileFormat) {
        _proxyFileFormat = proxyFileFormat;
    }

    public int getTimePeriodSecs() {
        return _timePeriodSecs;
    }

    public void setTimePeriodSecs(int timePeriodSecs) {
        _timePeriodSecs = timePeriodSecs;
    }

    public IgnoredHostMatcher getIgnoredRemoteHosts() {
        return _ignoredRemoteHosts;
    }

    public void setIgnoredRemoteHosts(IgnoredHostMatcher ignoredDomains) {
        // Replaces the default FastIgnoredHostMatcher created with the object. The last-modified
        // time is tracked separately through the setter below.
        _ignoredRemoteHosts = ignoredDomains;
    }

    public long getIgnoredRemoteHostsLastModified() {
        return _ignoredRemoteHostsLastModified;
    }

    public void setIgnoredRemoteHostsLastModified(long ignoredDomainsLastModified) {
        _ignoredRemoteHostsLastModified = ignoredDomainsLastModified;
    }

    public boolean isHostedInAppServer() {
        return _hostedInAppServer;
    }

    public void setHostedInAppServer(boolean hostedInAppServer) {
        _hostedInAppServer = hostedInAppServer;
    }

    public String getSecurityGroup() {
        return _securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        _securityGroup = securityGroup;
    }

    public final boolean isSecurityGroupContainsDeniedUsers() {
        return _securityGroupContainsDeniedUsers;
    }

    public final void setSecurityGroupContainsDeniedUsers(boolean securityGroupContainsDeniedUsers) {
        _securityGroupContainsDeniedUsers = securityGroupContainsDeniedUsers;
    }

    public boolean isSwapSentReceivedBytes() {
        return _swapSentReceivedBytes;
    }

    public String toString() {
        // The string is built by reflection over every field, including the ignored-host matcher.
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
}

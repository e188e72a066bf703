package biz.brarorex.pcng.boot;

import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ConfigFile;
import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PaperCut NG boot configuration class, used to access the application
 * settings stored in server.properties file and other internal and
 * infrastructure settings.
 */
public class BootConfig extends JreCompatibleLocaleApplication {

    private static final Logger logger = LoggerFactory.getLogger(BootConfig.class);

    static final String CONF_FILE_NAME = "server.properties";
    static final String SITE_CONF_FILE_NAME = "site-server.properties";

    private static final List<String> DEFAULT_REQUEST_METHODS = Arrays.asList("GET", "POST", "HEAD", "PUT", "PATCH", "DELETE", "OPTIONS", "COPY", "LOCK", "MKCOL", "MOVE", "PROPFIND", "PROPPATCH", "UNLOCK");

    private static BootConfig instance;

    private final String serverHome;
    private final String serverConfigHome;
    private final boolean isRunningInDevelopmentEnvironment;

    /**
     * Null until loadConfig succeeds. It stays null for instances built with loadConfigFiles set
     * to false.
     */
    @GuardedBy("this")
    private String loadedConfigFile;

    @GuardedBy("this")
    private long configLastModifiedTime;

    /**
     * The start state uses its own monitor, separate from the one used by the synchronized config
     * methods.
     */
    private final Object serverStartedLock = new Object();
    private boolean serverStarted;
    private long serverStartedTime;

    // JDBC URL protocol prefixes
    public static final String DB_PROTOCOL_SQL_SERVER_JTDS = "jdbc:jtds:sqlserver:";
    public static final String DB_PROTOCOL_SQL_SERVER_NATIVE = "jdbc:sqlserver:";
    public static final String DB_PROTOCOL_POSTGRESQL = "jdbc:postgresql:";
    public static final String DB_PROTOCOL_MYSQL = "jdbc:mysql:";
    public static final String DB_PROTOCOL_ORACLE = "jdbc:oracle:thin:";

    /**
     * Used to return {@link BootConfig} instance based on normal environment,
     * given the proper System property settings.
     */
    public static synchronized BootConfig getInstance() {
        if (instance == null) {
            String serverHome = System.getProperty("server.home");
            String serverConfigHome = System.getProperty("server.config-home");
            // When the server.home system property is unset or empty, config home comes only from
            // the environment variable. Any server.config-home system property is then ignored.
            if (Strings.isNullOrEmpty(serverHome)) {
                // Environment based property
                serverConfigHome = System.getenv("server.config-home");
                if (serverConfigHome != null) {
                    logger.info("Server config home loaded from environment: {}", serverConfigHome);
                }
            }
            // If the constructor throws while loading config, instance stays null, and the next
            // call tries again.
            instance = new BootConfig(serverHome, serverConfigHome, true);
            // The file watcher is registered only when a new instance is created here, never for
            // instances set through the test setters.
            BootConfigWatcher.configureFileChangeMonitor(instance);
        }
        return instance;
    }

    /**
     * Used by test code to set the instance directly. Otherwise getInstance()
     * will create the instance from OS settings.
     */
    public static synchronized void setTestInstance(BootConfig testInstance) {
        instance = testInstance;
    }

    /**
     * This method returns the {@link BootConfig} instance as setup by
     * the provided directory and properties.
     *
     * This is used primarily in upstream plugins of {@link BootConfig}, mainly
     * to setup {@link BootConfig} for testing with custom configuration
     * and custom properties.
     *
     * @param homeDir a valid directory to assume as the 'server home'
     * @param serverProperties a {@link Properties} instance that mimics what
     * {@link ConfigFile#load(String)} would return (at runtime this is the
     * contents of server.properties).
     *
     * @return an instance of {@link BootConfig} that matches the given
     * parameters
     */
    public static BootConfig setTestInstance(String homeDir, Properties serverProperties) {
        // This only checks that the path exists. A path that is not a directory falls back to the
        // working directory in the constructor.
        Preconditions.checkArgument(homeDir != null && new File(homeDir).exists(),
                "Invalid custom home directory: %s", homeDir);

        logger.error("BootConfig.setTestInstance(homeDir={}, serverProperties={}) was used",
                homeDir, maskPasswords(serverProperties));

        // Passing false means no files are read, so loadedConfigFile and the modification time
        // keep their initial values.
        instance = new BootConfig(homeDir, null, false);
        NormalizedProperties normalized = NormalizedProperties.of(serverProperties);
        // This uses the same default-then-copy order as loadConfig, but copies extras before
        // adjusting the database settings. That does not change which keys become extras, because
        // the adjusted keys all have defaults.
        instance.loadDefaultValues();
        instance.copyKnownProperties(normalized);
        instance.copyExtraProperties(normalized);
        instance.adjustDatabaseProperties();

        return instance;
    }

    /**
     * Clears the instance "forcing" {@link #getInstance()} to create a new one.
     */
    public static synchronized void clearInstanceForTesting() {
        instance = null;
    }

    BootConfig(String serverHome, String serverConfigHome, boolean loadConfigFiles) {
        if (serverHome != null) {
            File homeDirFile = new File(serverHome);
            if (homeDirFile.exists() && homeDirFile.isDirectory()) {
                // Canonicalising resolves relative segments and links, so every path derived from
                // server home is absolute.
                serverHome = safeGetCanonicalPath(homeDirFile);
            } else {
                logger.warn("Specified server.home does not exist, using current dir.");
                serverHome = null;
            }
        }

        // new File("") resolves to the process working directory.
        if (serverHome == null) {
            // server.home is not set (probably running inside IDE), note, relative path "" is assumed to be the current dir
            serverHome = safeGetCanonicalPath(new File(""));
        }

        this.serverHome = serverHome;
        logger.debug("Using home directory: {}", this.serverHome);

        if (Strings.isNullOrEmpty(serverConfigHome)) {
            this.serverConfigHome = this.serverHome;
        } else {
            File configHomeDirFile = new File(serverConfigHome);
            // Unlike server home, the config home is not checked for existence or type.
            this.serverConfigHome = safeGetCanonicalPath(configHomeDirFile);
            logger.info("Overriding server config home: {}. Server home: {}", this.serverConfigHome, this.serverHome);
        }

        // Read once at construction. Reloading the config does not change it.
        this.isRunningInDevelopmentEnvironment = ApplicationInfo.getInstance().isDevelopmentMode();

        if (loadConfigFiles) {
            loadConfig();
        }
    }

    /**
     * Reload the server.properties config file for this instance.
     *
     * Note: This only reloads if the file has been modified since the last load.
     */
    public synchronized void reloadConfig() {
        File confFile = new File(getServerConfigHome(), CONF_FILE_NAME);
        File slaveConfFile = new File(getServerConfigHome(), SITE_CONF_FILE_NAME);

        long lastModified = confFile.lastModified();
        long slaveLastModified = slaveConfFile.exists() ? slaveConfFile.lastModified() : lastModified;

        // A missing site file is compared using the main file's time, so only server.properties
        // decides. File.lastModified returns 0 for a missing file. If both files are missing after
        // a load, nothing reloads. A change that keeps the same modification time is not detected.
        if (lastModified <= configLastModifiedTime && slaveLastModified <= configLastModifiedTime) {
            logger.debug("Config file not modified, no need to reload from: {}", getServerConfigHome());
            return;
        }

        loadConfig();
    }

    /**
     * Load the server.properties config file for this instance.
     */
    private synchronized void loadConfig() {
        File confFile = new File(getServerConfigHome(), CONF_FILE_NAME);
        File slaveConfFile = new File(getServerConfigHome(), SITE_CONF_FILE_NAME);

        String confFilePath = confFile.getAbsolutePath();
        try {
            NormalizedProperties allProperties = new NormalizedProperties();
            // This log copy holds only masked values, while allProperties keeps the real
            // passwords.
            Properties mergedForLog = new Properties();

            // The site file is read first and server.properties second, so for a key present in
            // both files the server.properties value wins.
            if (slaveConfFile.exists()) {
                Properties siteServerProperties = loadConfigFile(slaveConfFile.getAbsolutePath());
                logger.debug("Site server properties: {}", maskPasswords(siteServerProperties));
                allProperties.putAll(siteServerProperties);
                mergedForLog.putAll(maskPasswords(siteServerProperties));
            }

            Properties serverProperties = loadConfigFile(confFilePath);
            logger.debug("Server properties: {}", maskPasswords(serverProperties));
            allProperties.putAll(serverProperties);
            mergedForLog.putAll(maskPasswords(serverProperties));
            logger.debug("Merged properties: {}", mergedForLog);

            // Defaults are reapplied on every load, so a known key removed from the files falls
            // back to its default value. The values are built in a separate instance and then
            // published at once, so readers never see a partly loaded configuration.
            BootConfig staged = new BootConfig(getServerHome(), getServerConfigHome(), false);
            staged.loadDefaultValues();
            staged.copyKnownProperties(allProperties);
            // adjustDatabaseProperties must run after copyKnownProperties, because it reads the
            // normalised database.type and may rewrite database.url.
            staged.adjustDatabaseProperties();
            staged.copyExtraProperties(allProperties);
            loadedConfigFile = confFilePath;

            // Force server.home to be set (if not already set in property file)
            staged.knownProperties.setProperty("server.home", getServerHome());
            knownProperties = staged.knownProperties;
            extraProperties = staged.extraProperties;
            System.setProperty("server.home", getServerHome());
            // The timestamp is recorded only after a successful load. A failed load leaves it
            // unchanged, so the next reloadConfig tries again.
            configLastModifiedTime = slaveConfFile.exists() ? Math.max(confFile.lastModified(), slaveConfFile.lastModified()) : confFile.lastModified();
        } catch (IOException e) {
            logger.error("Unable to load config file: {}.", confFilePath);
            // The checked IOException is wrapped in the unchecked ConfigException. On the first
            // load this escapes from the constructor.
            throw new ConfigException("Unable to load application config file. " + e.getMessage(), e);
        }
    }

    /**
     * Get server home directory
     */
    public synchronized String getServerHome() {
        return serverHome;
    }

    /**
     * Get server config home directory
     */
    public synchronized String getServerConfigHome() {
        return serverConfigHome;
    }

    /**
     * @return true if the application runs in development mode.
     */
    public boolean isRunningInDevelopmentEnvironment() {
        return isRunningInDevelopmentEnvironment;
    }

    /**
     * Get the path of the config file this instance is using
     */
    public synchronized String getLoadedConfigFile() {
        return loadedConfigFile;
    }

    public synchronized long getConfigLastModifiedTime() {
        return configLastModifiedTime;
    }

    public boolean isServerStarted() {
        synchronized (serverStartedLock) {
            return serverStarted;
        }
    }

    public long getServerStartedTime() {
        synchronized (serverStartedLock) {
            return serverStartedTime;
        }
    }

    /**
     * Sets that the server has started and is ready to service requests.
     *
     * This sets the "server started time" to System.currentTimeMillis() and the
     * "server started" state to true.
     */
    public void setServerStarted() {
        synchronized (serverStartedLock) {
            serverStarted = true;
            serverStartedTime = System.currentTimeMillis();
            // notifyAll wakes every thread blocked in waitForServerToStart, not just one.
            serverStartedLock.notifyAll();
        }
    }

    /**
     * Wait for the server start to be called
     */
    public void waitForServerToStart() {
        synchronized (serverStartedLock) {
            // If the server has already started, this returns at once without waiting.
            if (!serverStarted) {
                try {
                    logger.debug("waiting for server start");
                    while (!serverStarted) {
                        serverStartedLock.wait();
                    }
                    logger.debug("server started, finished wait");
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Waits until "time" milliseconds after server start time.
     */
    public void waitForServerToStartPlusDelay(int time) {
        waitForServerToStart();

        // This stays -1 when the server has not started, so no sleep follows.
        long waitTime = -1;
        synchronized (serverStartedLock) {
            if (serverStarted) {
                // The value is widened to long before adding. Example: started at T with time 5000
                // and now T+2000, this sleeps 3000 ms. If the delay has already passed, waitTime
                // is zero or less and there is no sleep.
                long waitUntil = serverStartedTime + (long) time;
                waitTime = waitUntil - System.currentTimeMillis();
            }
        }

        if (waitTime > 0) {
            logger.debug("Waiting for " + time + " after start time. Time remaining: " + waitTime);
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException ignore) {
            }
        }
    }

    public Properties getKnownProperties() {
        // This returns a copy, so changes made by callers do not affect this configuration.
        Properties copy = new Properties();
        copy.putAll(knownProperties);
        return copy;
    }

    public Properties getExtraProperties() {
        Properties copy = new Properties();
        copy.putAll(extraProperties);
        return copy;
    }

    /**
     * @param updated updated values to store in the properties file
     */
    public synchronized void saveExtraProperties(Properties updated) throws IOException {
        PropertiesUtils.saveUpdatedProperties(getLoadedConfigFile(), updated);
        // The in-memory copy is updated as well, so the new values are visible even if
        // reloadConfig finds the modification time unchanged and skips the reload.
        extraProperties.putAll(updated);
        reloadConfig();
    }

    public synchronized void saveSSLServerSettings(boolean sslCertificateChecks) throws IOException {
        Properties updated = new Properties();
        updated.setProperty("server.ssl.certificate-checks", StringDataUtils.booleanToString(sslCertificateChecks));

        PropertiesUtils.saveUpdatedProperties(getLoadedConfigFile(), updated);
        // The in-memory value is updated directly for the same reason as in saveExtraProperties.
        knownProperties.putAll(updated);
        reloadConfig();
    }

    public synchronized void saveHSTSServerSettings(boolean enabled, int maxAge, boolean includeSubDomains) throws IOException {
        Properties updated = new Properties();
        updated.setProperty("server.ssl.hsts-enabled", StringDataUtils.booleanToString(enabled));
        updated.setProperty("server.ssl.hsts-max-age-secs", String.valueOf(maxAge));
        updated.setProperty("server.ssl.hsts-include-sub-domains", StringDataUtils.booleanToString(includeSubDomains));

        PropertiesUtils.saveUpdatedProperties(getLoadedConfigFile(), updated,
                Arrays.asList("### Configure HSTS ###",
                        "See server.properties template for additional information"));

        knownProperties.putAll(updated);
        reloadConfig();
    }

    /**
     * @param address the address of the master server to set.
     * @param port the port of the master server to set.
     * @param sslPort the SSL port of the master server to set, or null if SSL is off.
     */
    public synchronized void saveMasterServerSettings(String address, Integer port, Integer sslPort) throws IOException {
        Properties updated = new Properties();
        updated.setProperty("server.master.address", address);
        // A null port is stored as the text "null". getMasterServerPort then logs an error and
        // returns 0.
        updated.setProperty("server.master.port", String.valueOf(port));
        // A null SSL port is stored as empty, which getMasterServerSslPort reads back as 0.
        updated.setProperty("server.master.ssl.port", sslPort == null ? "" : String.valueOf(sslPort));

        // This always writes to site-server.properties. Because server.properties is merged last
        // on reload, a server.master.* entry there would override these values.
        String siteServerCongFilePath = FilenameUtils.concat(getServerConfigHome(), "site-server.properties");

        PropertiesUtils.saveUpdatedProperties(siteServerCongFilePath, updated);
        knownProperties.putAll(updated);
        reloadConfig();
    }

    //===========================
    // --> Accessor Section
    //===========================

    public ServerType getServerType() {
        try {
            String type = knownProperties.getProperty("server.type");
            // A blank or unrecognised type makes valueOf throw, so the result falls back to
            // PRIMARY. server.type has no default.
            return ServerType.valueOf(StringUtils.trimToEmpty(type).toUpperCase());
        } catch (IllegalArgumentException e) {
            return ServerType.PRIMARY;
        }
    }

    public int getServerPort() {
        // Parsing is safe here because a default always exists and copyIntProperty stores only
        // valid integers.
        return Integer.parseInt(knownProperties.getProperty("server.port"));
    }

    public int getServerSslPort() {
        return Integer.parseInt(knownProperties.getProperty("server.ssl.port"));
    }

    public void setServerSslPort(int port) {
        knownProperties.setProperty("server.ssl.port", String.valueOf(port));
    }

    public int getServerHighSecuritySslPort() {
        return Integer.parseInt(knownProperties.getProperty("server.ssl.high-security-port"));
    }

    public void setServerHighSecuritySslPort(int port) {
        knownProperties.setProperty("server.ssl.high-security-port", String.valueOf(port));
    }

    public String getServerSslKeystore() {
        return knownProperties.getProperty("server.ssl.keystore");
    }

    public String getServerSslKeystorePassword() {
        return knownProperties.getProperty("server.ssl.keystore-password");
    }

    public String getServerSslKeyPassword() {
        return knownProperties.getProperty("server.ssl.key-password");
    }

    public String[] getServerSslCipherSuites() {
        // deleteWhitespace turns "a, b" into "a,b", giving {"a","b"}. Adjacent commas yield no
        // empty entries, and the empty default yields an empty array.
        String value = StringUtils.defaultIfEmpty(knownProperties.getProperty("server.ssl.cipher-suites"), "");
        return StringUtils.split(StringUtils.deleteWhitespace(value), ',');
    }

    public String[] getServerSslDisabledProtocols() {
        String s = StringUtils.defaultIfEmpty(knownProperties.getProperty("server.ssl.disabled-protocols"), "");
        return StringUtils.split(StringUtils.deleteWhitespace(s), ',');
    }

    public String[] getServerSslProtocols() {
        String value = StringUtils.defaultIfEmpty(knownProperties.getProperty("server.ssl.protocols"), "");
        return StringUtils.split(StringUtils.deleteWhitespace(value), ',');
    }

    public String[] getServerSslDisabledCipherSuites() {
        String s = StringUtils.defaultIfEmpty(knownProperties.getProperty("server.ssl.disabled-cipher-suites"), "");
        return StringUtils.split(StringUtils.deleteWhitespace(s), ',');
    }

    public boolean getServerSslCertificateChecks() {
        // copyBooleanProperty normalises stored flags to Y or N, so comparing with "Y" is enough.
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.certificate-checks")).equals("Y");
    }

    public boolean isServerSslFollowClientCipherOrder() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.follow-client-cipher-order")).equals("Y");
    }

    public boolean isServerSslSniHostCheckEnabled() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.sni-host-check-enabled")).equals("Y");
    }

    public boolean isServerSslDebugOutput() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.debug-output")).equals("Y");
    }

    public boolean isServerSslUsingStrongDefaults() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.using-strong-defaults")).equals("Y");
    }

    public boolean isServerUseBouncyCastleCryptoProvider() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.use-bouncy-castle-crypto-provider")).equals("Y");
    }

    /**
     * Whether Strict-Transport-Security is configured.
     */
    public void setServerSslHstsEnabled(boolean enabled) {
        knownProperties.setProperty("server.ssl.hsts-enabled", enabled ? "Y" : "N");
    }

    /**
     * Whether Strict-Transport-Security is configured.
     */
    public boolean isServerSslHstsEnabled() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.hsts-enabled")).equals("Y");
    }

    /**
     * Quote from HTTP Strict Transport Security (HSTS) - RFC 6797. The
     * max-age directive indicates the number of seconds after the reception of
     * the STS header field during which the UA regards the host (from whom the
     * message was received) as a Known HSTS Host.
     */
    public int isServerSslHstsMaxAge() {
        return Integer.parseInt(knownProperties.getProperty("server.ssl.hsts-max-age-secs"));
    }

    /**
     * If this value is present, then the UA MUST also regard all of the
     * domain's subdomains as Known HSTS Hosts.
     */
    public boolean isServerSslHstsIncludeSubDomains() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.hsts-include-sub-domains")).equals("Y");
    }

    /**
     * Require cookies to be enabled for user login (default: true)
     */
    public boolean requireCookiesForLogin() {
        boolean requiresCookiesForLogin = StringUtils.trimToEmpty(knownProperties.getProperty("require-cookies-for-login")).equals("Y");
        if (!requiresCookiesForLogin) {
            logger.info("Cookies are not required for login in the configuration, session IDs may be visible in URLs...");
        }
        return requiresCookiesForLogin;
    }

    public Optional<Boolean> isServerCookieForceHttpOnly() {
        // The result is empty while the value is blank, which is the default. Otherwise "Y" maps
        // to true and "N" to false.
        return Optional.ofNullable(StringUtils.trimToNull(knownProperties.getProperty("server.cookies.force-http-only"))).map(value -> "Y".equals(value));
    }

    /**
     * If present, the secure flag will be added to all cookies.
     */
    public Optional<Boolean> isServerCookieForceSecure() {
        return Optional.ofNullable(StringUtils.trimToNull(knownProperties.getProperty("server.cookies.force-secure"))).map(value -> "Y".equals(value));
    }

    /**
     * Enable the CSRF check for POST requests
     */
    public boolean isServerCsrfValidateRequestOrigin() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.csrf-check.validate-request-origin")).equals("Y");
    }

    /**
     * Decide whether to deny, or allow, requests when the request origin matches no allowed origins.
     */
    public boolean isServerCsrfDenyUnknownOrigin() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.csrf-check.deny-unknown-origin")).equals("Y");
    }

    public int getServerMinThreads() {
        return Integer.parseInt(knownProperties.getProperty("server.min-threads"));
    }

    public int getServerMaxThreads() {
        return Integer.parseInt(knownProperties.getProperty("server.max-threads"));
    }

    public int getServerMaxIdleTime() {
        return Integer.parseInt(knownProperties.getProperty("server.max-idle-time"));
    }

    public int getServerMaxThreadIdleTime() {
        return Integer.parseInt(knownProperties.getProperty("server.max-thread-idle-time"));
    }

    public boolean getServerEnableAsyncRequests() {
        // The value was copied raw, so it is upper-cased here. "y" counts as true, while "yes" or
        // "true" do not.
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.enable-async-requests")).toUpperCase().equals("Y");
    }

    public String getServerForceHostHeader() {
        return StringUtils.trimToNull(knownProperties.getProperty("server.force-host-header"));
    }

    public boolean getServerLogWebRequests() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.log-web-requests")).toUpperCase().equals("Y");
    }

    @Nullable
    public String getListenInterface() {
        return StringUtils.trimToNull(knownProperties.getProperty("server.listen-interface"));
    }

    public int getRequestHeaderSize() {
        String value = StringUtils.trimToNull(knownProperties.getProperty("server.request-header-size"));
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                // This returns 0 when the value is unset or not a number.
                logger.error("Invalid number for config '{}', using default. Value: {}", "server.request-header-size", value);
                // falls through to the default of 0
            }
        }
        return 0;
    }

    public List<String> getHttpRequestAllowedMethods() {
        String value = StringUtils.trimToNull(knownProperties.getProperty("server.request-methods-allowed"));
        if (value != null) {
            // A configured list replaces the defaults entirely. A whitespace-only value was copied
            // as-is and trims to null, so the defaults are returned.
            return Arrays.asList(StringUtils.split(StringUtils.deleteWhitespace(value), ","));
        }
        return DEFAULT_REQUEST_METHODS;
    }

    public String getInternalStatePath() {
        String path = StringUtils.trimToNull(knownProperties.getProperty("server.internal-state-path"));
        if (path == null) {
            // The default is data/internal/state under server home. A configured relative path
            // resolves against the working directory, not server home.
            return new File(getInternalDataPath(), "state").getAbsolutePath();
        }
        return new File(path).getAbsolutePath();
    }

    public boolean getOfferHTTPOnPort80() {
        // The value is copied raw and compared exactly, so only an upper-case "Y" enables this.
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.enable-http-on-port-80")).equals("Y");
    }

    public void setOfferHTTPOnPort80(boolean value) {
        knownProperties.setProperty("server.enable-http-on-port-80", value ? "Y" : "N");
    }

    public boolean getOfferHTTPSOnPort443() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("server.enable-https-on-port-443")).equals("Y");
    }

    public void setOfferHTTPOnPort443(boolean value) {
        knownProperties.setProperty("server.enable-https-on-port-443", value ? "Y" : "N");
    }

    public String getMasterServerAddress() {
        return knownProperties.getProperty("server.master.address");
    }

    public int getMasterServerPort() {
        return parsePortNumber("server.master.port");
    }

    public int getMasterServerSslPort() {
        return parsePortNumber("server.master.ssl.port");
    }

    public boolean isSlaveServerDebug() {
        return StringDataUtils.stringToBoolean(knownProperties.getProperty("server.site.debug"), false);
    }

    public int getSlaveServerDebugLogKeepSize() {
        return StringDataUtils.stringToInt(knownProperties.getProperty("server.site.log.keep-mb"), 2048);
    }

    public int getSlaveServerLogKeepSize() {
        return StringDataUtils.stringToInt(knownProperties.getProperty("server.site.log.default.keep-mb"), 100);
    }

    public boolean isUsingInternalDatabase() {
        // adjustDatabaseProperties replaces the type "Internal" with "Derby", so this is the check
        // for the internal database.
        return getDatabaseType().equals("Derby");
    }

    /**
     * @return database type as set in server.properties
     * @see SupportedDatabases
     */
    public String getDatabaseType() {
        return knownProperties.getProperty("database.type");
    }

    /**
     * @return the configured database driver class name
     */
    public String getDatabaseDriver() {
        return knownProperties.getProperty("database.driver");
    }

    /**
     * @return the configured database URL
     */
    public String getDatabaseURL() {
        return knownProperties.getProperty("database.url");
    }

    public String getDatabaseMaintenanceURL() {
        return knownProperties.getProperty("database.maintenance-url");
    }

    public String getDatabaseUsername() {
        return knownProperties.getProperty("database.username");
    }

    public String getDatabasePassword() {
        return knownProperties.getProperty("database.password");
    }

    public boolean isDatabaseDebugConnectionChecks() {
        return StringDataUtils.stringToBoolean(knownProperties.getProperty("database.debug-connection-checks"), true);
    }

    public boolean isPerformBackupBeforeUpgrade() {
        String value = knownProperties.getProperty("database.backup-before-upgrade");
        // No default exists for this key, so it is blank when not configured. Once copied, the
        // value is Y or N.
        if (StringUtils.isBlank(value)) {
            // default to "Y" if not specified
            return true;
        } else {
            return value.charAt(0) != 'N'; // return false only when the value starts with "N"
        }
    }

    public boolean getAllowDeviceScriptingRemoteConfiguration() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("ext-device.scripting.allow-remote-configuration")).toUpperCase().equals("Y");
    }

    /**
     * Get the data path (original '/server/data').
     */
    public String getDataPath() {
        return new File(getServerHome(), "data").getAbsolutePath();
    }

    /**
     * Get the slave sync data path.
     */
    public String getSyncDataPath() {
        return new File(getInternalDataPath(), "sync").getAbsolutePath();
    }

    /**
     * Get the backup data path.
     */
    public String getBackupDir() {
        // This is canonical, unlike the other data paths, which are only absolute.
        return safeGetCanonicalPath(new File(getDataPath(), "backups"));
    }

    /**
     * Get the internal data path (original '/server/data/internal').
     */
    public String getInternalDataPath() {
        return new File(getDataPath(), "internal").getAbsolutePath();
    }

    public int getRedirectPort(boolean useSSL) {
        if (useSSL) {
            // should the SSL request be served on port 443?
            return getOfferHTTPSOnPort443() ? 443 : getServerSslPort();
        } else {
            // should the PLAIN HTTP request be served on port 80?
            return getOfferHTTPOnPort80() ? 80 : getServerPort();
        }
    }

    /**
     * @param jdbcUrl
     * @return Protocol in the given JDBC URL or null if the given string doesn't
     *         represent a JDBC URL, e.g. "jdbc:postgresql" (it doesn't include the '//' at the end)
     * @see #getDatabaseUrlProtocol()
     */
    @Nullable
    public String getDatabaseUrlProtocol(String jdbcUrl) {
        String protocol = null;
        if (StringUtils.contains(jdbcUrl, "//")) {
            protocol = StringUtils.substringBefore(jdbcUrl, "//");
        } else if (StringUtils.contains(jdbcUrl, "@")) {
            protocol = StringUtils.substringBefore(jdbcUrl, "@");
        }
        return protocol;
    }

    /**
     * Returns the protocol segment of the configured JDBC URL or null if no
     * URL is set.
     *
     * @return Protocol in the given JDBC URL or null if the given string doesn't
     *         represent a JDBC URL, e.g. "jdbc:postgresql" (it doesn't include the '//' at the end)
     * @see #getDatabaseUrlProtocol(String)
     */
    @Nullable
    public String getDatabaseUrlProtocol() {
        return getDatabaseUrlProtocol(getDatabaseURL());
    }

    /**
     * @return true if the combination of database and its JDBC driver is known
     *         to have issues with PMD
     */
    public boolean isPmdKnownBroken() {
        String protocol = getDatabaseUrlProtocol();
        boolean pmdKnownBroken = false;
        // This is an exact, case-sensitive match, so only the native SQL Server protocol is
        // flagged.
        if (DB_PROTOCOL_SQL_SERVER_NATIVE.equals(protocol)) {
            pmdKnownBroken = true;
        }
        return pmdKnownBroken;
    }

    public boolean isHighAvailabilityGuardEnabled() {
        return StringUtils.trimToEmpty(knownProperties.getProperty("high-availability-guard.enabled")).equals("Y");
    }

    public int getHighAvailabilityGuardFailOverIntervalSecs() {
        // We limit the minimum interval at 30 seconds
        int intervalSecs = Integer.parseInt(knownProperties.getProperty("high-availability-guard.fail-over-interval-secs"));
        // Values below 30 are raised to 30. For example, 12 becomes 30, and 120 stays 120.
        return Math.max(30, intervalSecs);
    }

    public int getHighAvailabilityGuardHeartbeatIntervalSecs() {
        // a sixth of the fail over interval
        return getHighAvailabilityGuardFailOverIntervalSecs() / 6;
    }

    public int getHighAvailabilityGuardPingIntervalSecs() {
        // half the fail over interval, minus one second
        return getHighAvailabilityGuardFailOverIntervalSecs() / 2 - 1;
    }

    public int getHighAvailabilityGuardStartupTimeoutSecs() {
        return Integer.parseInt(knownProperties.getProperty("high-availability-guard.startup-timeout-secs"));
    }

    public int getTempFolderCleanupFontFilesMinAgeInDays() {
        return Integer.parseInt(knownProperties.getProperty("temp-folder-cleanup.font-files.min-age-in-days"));
    }

    //===========================
    // --> Private Section
    //===========================

    private @GuardedBy("this") Properties loadConfigFile(String configFilePath) throws IOException {
        //
        // Load config file
        //
        Properties properties = ConfigFile.load(configFilePath);

        return properties;
    }

    /**
     * Returns a copy of the given properties with the values of password
     * settings masked, suitable for logging.
     */
    private static Properties maskPasswords(Properties properties) {
        if (properties == null) {
            return null;
        }
        Properties masked = new Properties();
        for (String key : properties.stringPropertyNames()) {
            // Matching is a case-insensitive substring test, so keys such as "database.password"
            // and "server.ssl.keystore-password" are masked.
            masked.setProperty(key, key.toLowerCase().contains("password") ? "****" : properties.getProperty(key));
        }
        return masked;
    }

    private volatile Properties knownProperties = new Properties();
    private volatile Properties extraProperties = new Properties();

    private void loadDefaultValues() {
        //
        // When setting base values, note that a value will always exist
        // in the knownProperties Properties instance.
        //

        knownProperties.setProperty("server.port", "9191");
        knownProperties.setProperty("server.ssl.port", "9192");
        knownProperties.setProperty("server.ssl.high-security-port", "9195");
        knownProperties.setProperty("server.ssl.keystore", defaultKeyStore());
        knownProperties.setProperty("server.ssl.keystore-password", "default");
        knownProperties.setProperty("server.ssl.key-password", "default");
        knownProperties.setProperty("server.ssl.protocols", "");
        knownProperties.setProperty("server.ssl.disabled-protocols", "");
        knownProperties.setProperty("server.ssl.cipher-suites", "");
        knownProperties.setProperty("server.ssl.disabled-cipher-suites", "");
        knownProperties.setProperty("server.ssl.certificate-checks", "Y");
        knownProperties.setProperty("server.ssl.follow-client-cipher-order", "Y");
        knownProperties.setProperty("server.ssl.sni-host-check-enabled", "N");
        knownProperties.setProperty("server.ssl.debug-output", "N");
        knownProperties.setProperty("server.ssl.using-strong-defaults", "N");
        knownProperties.setProperty("server.use-bouncy-castle-crypto-provider", "N");
        knownProperties.setProperty("server.request-methods-allowed", StringUtils.join(DEFAULT_REQUEST_METHODS, ","));
        knownProperties.setProperty("server.ssl.hsts-enabled", "N");
        // 365 days × 86400 seconds = 31536000.
        knownProperties.setProperty("server.ssl.hsts-max-age-secs", "31536000");
        knownProperties.setProperty("server.ssl.hsts-include-sub-domains", "Y");
        knownProperties.setProperty("require-cookies-for-login", "Y"); // should cookies be required for login?
        // The "force-http-only" and "force-secure" settings are empty by default, so no value is forced.
        knownProperties.setProperty("server.cookies.force-http-only", "");
        knownProperties.setProperty("server.cookies.force-secure", "");
        knownProperties.setProperty("server.csrf-check.validate-request-origin", "Y"); // should requests be denied when the cross origin post resource sharing validation fails?
        knownProperties.setProperty("server.csrf-check.deny-unknown-origin", "Y"); // should requests be denied when the request origin doesn't match any allowed values?
        knownProperties.setProperty("server.max-threads", String.valueOf(serverMaxThreads()));
        knownProperties.setProperty("server.min-threads", "20");
        // 30 × 1000 = 30000.
        knownProperties.setProperty("server.max-idle-time", String.valueOf(30 * 1000));
        knownProperties.setProperty("server.max-thread-idle-time", "10000");
        knownProperties.setProperty("server.use-non-blocking-io", "N"); // currently unsupported
        knownProperties.setProperty("server.enable-async-requests", "N");
        knownProperties.setProperty("server.force-host-header", "");
        knownProperties.setProperty("server.log-web-requests", "N");

        knownProperties.setProperty("database.driver", "");
        // "Internal" is replaced with the Derby settings in overrideInternalDatabaseProperties.
        knownProperties.setProperty("database.type", "Internal");
        knownProperties.setProperty("database.url", "");
        knownProperties.setProperty("database.maintenance-url", "");
        knownProperties.setProperty("database.username", "");
        knownProperties.setProperty("database.password", "");
        knownProperties.setProperty("database.debug-connection-checks", ""); // if true then connection objects verify their state when they are used

        knownProperties.setProperty("metrics.enabled", ""); // if true then metrics are enabled

        knownProperties.setProperty("high-availability-guard.enabled", "N");
        knownProperties.setProperty("high-availability-guard.fail-over-interval-secs", "30");
        knownProperties.setProperty("high-availability-guard.startup-timeout-secs", "300");

        knownProperties.setProperty("temp-folder-cleanup.font-files.min-age-in-days", "60");

        knownProperties.setProperty("user.card.pin.hash-encode", "Y");
        knownProperties.setProperty("ext-device.scripting.allow-remote-configuration", "N");
    }

    /**
     * Copies the known properties from server.properties into an internal
     * {@link Properties} instance.
     *
     * This will override the property only if it is non-null and non-empty.
     */
    private @GuardedBy("this") void copyKnownProperties(NormalizedProperties source) {
        copyProperty(source, "server.type");

        copyIntProperty(source, "server.port");
        copyIntProperty(source, "server.ssl.port");
        copyIntProperty(source, "server.ssl.high-security-port");

        copyProperty(source, "server.ssl.keystore");
        copyProperty(source, "server.ssl.keystore-password");
        copyProperty(source, "server.ssl.key-password");
        copyProperty(source, "server.ssl.protocols");
        copyProperty(source, "server.ssl.disabled-protocols");
        copyProperty(source, "server.ssl.cipher-suites");
        copyProperty(source, "server.ssl.disabled-cipher-suites");
        copyBooleanProperty(source, "server.ssl.certificate-checks");
        copyBooleanProperty(source, "server.ssl.follow-client-cipher-order");
        copyBooleanProperty(source, "server.ssl.sni-host-check-enabled");
        copyBooleanProperty(source, "server.ssl.debug-output");
        copyBooleanProperty(source, "server.ssl.using-strong-defaults");
        copyBooleanProperty(source, "server.use-bouncy-castle-crypto-provider");
        copyProperty(source, "server.request-methods-allowed");
        copyBooleanProperty(source, "server.ssl.hsts-enabled");
        copyIntProperty(source, "server.ssl.hsts-max-age-secs");
        copyBooleanProperty(source, "server.ssl.hsts-include-sub-domains");

        copyBooleanProperty(source, "require-cookies-for-login");
        copyBooleanProperty(source, "server.cookies.force-http-only");
        copyBooleanProperty(source, "server.cookies.force-secure");
        copyBooleanProperty(source, "server.csrf-check.validate-request-origin");
        copyBooleanProperty(source, "server.csrf-check.deny-unknown-origin");

        // The thread and idle-time settings are checked as integers. Several other settings below
        // are copied raw, without Y/N checks, so flags compared with "Y" are case-sensitive.
        copyIntProperty(source, "server.max-threads");
        copyIntProperty(source, "server.min-threads");
        copyIntProperty(source, "server.max-idle-time");
        copyIntProperty(source, "server.max-thread-idle-time");
        copyProperty(source, "server.use-non-blocking-io");
        copyProperty(source, "server.enable-async-requests");
        copyProperty(source, "server.force-host-header");
        copyProperty(source, "server.log-web-requests");
        copyProperty(source, "server.listen-interface");
        copyProperty(source, "server.request-header-size");
        copyProperty(source, "server.internal-state-path");

        copyProperty(source, "server.enable-http-on-port-80");
        copyProperty(source, "server.enable-https-on-port-443");

        copyProperty(source, "server.master.address");
        copyProperty(source, "server.master.port");
        copyProperty(source, "server.master.ssl.port");

        copyProperty(source, "server.site.debug");
        copyProperty(source, "server.site.log.keep-mb");
        copyProperty(source, "server.site.log.default.keep-mb");

        // Unlike the copy helpers, this always overwrites database.type, even when the source has
        // no such key.
        knownProperties.setProperty("database.type", SupportedDatabases.normalize(source.getProperty("database.type")));
        copyProperty(source, "database.driver");
        copyProperty(source, "database.url");
        copyProperty(source, "database.maintenance-url");
        copyProperty(source, "database.username");
        copyProperty(source, "database.password");
        copyBooleanProperty(source, "database.debug-connection-checks");
        copyBooleanProperty(source, "database.backup-before-upgrade");

        copyBooleanProperty(source, "metrics.enabled");

        copyBooleanProperty(source, "high-availability-guard.enabled");
        copyIntProperty(source, "high-availability-guard.fail-over-interval-secs");
        copyIntProperty(source, "high-availability-guard.startup-timeout-secs");

        copyIntProperty(source, "temp-folder-cleanup.font-files.min-age-in-days");

        copyBooleanProperty(source, "user.card.pin.hash-encode");
        copyBooleanProperty(source, "ext-device.scripting.allow-remote-configuration");
    }

    /**
     * Copies all values from given {@link NormalizedProperties} instance whose
     * keys are not already found in the {@link #knownProperties} instance to
     * {@link #extraProperties}.
     */
    private @GuardedBy("this") void copyExtraProperties(NormalizedProperties source) {
        // Only keys absent from knownProperties are treated as extra. This must therefore run
        // after loadDefaultValues and copyKnownProperties. A known key whose file value was blank
        // is not copied here either.
        extraProperties.clear();
        source.keys().forEach(key -> {
            if (!knownProperties.containsKey(key)) {
                extraProperties.put(key, source.getProperty(key));
            }
        });
    }

    private String defaultKeyStore() {
        // This depends on serverHome, so it must only run after the constructor has assigned it.
        return safeGetCanonicalPath(new File(getDataPath(), "default-ssl-keystore"));
    }

    private int serverMaxThreads() {
        PlatformInfo pi = PlatformInfo.getPlatformInfo();
        int maxThreads;
        // A 64-bit JVM gets 16000. A 32-bit JVM on 64-bit Windows gets 2000. Every other case gets
        // 4000.
        if (pi.isJVM64Bit()) {
            maxThreads = 16000;
        } else if (SystemUtils.IS_OS_WINDOWS && pi.isOS64Bit() && !pi.isJVM64Bit()) {
            maxThreads = 2000;
        } else {
            maxThreads = 4000;
        }
        return maxThreads;
    }

    /**
     * Applies some rules to adjust and validate database settings including JDBC URL
     * further settings; such things as socket timeout for SQL Server JTDS driver.
     */
    private void adjustDatabaseProperties() {

        String databaseType = getDatabaseType();
        // Choosing the internal database discards any configured driver, URL, username and
        // password.
        if (databaseType.equalsIgnoreCase("Internal")) {
            overrideInternalDatabaseProperties();
        } else {
            validateExternalDatabaseProperties();

            if (databaseType.equalsIgnoreCase("SQLServer")) {
                tweakConnectionOptionsForSqlServer();
            }
        }

        // Migrate the use of database.url to database.maintenance-url, if the latter
        // is not specified.
        if (StringUtils.isBlank(knownProperties.getProperty("database.maintenance-url"))) {
            knownProperties.setProperty("database.maintenance-url", knownProperties.getProperty("database.url"));
        }
    }

    private void overrideInternalDatabaseProperties() {
        logger.debug("Using internal database");
        knownProperties.setProperty("database.type", "Derby");
        knownProperties.setProperty("database.driver", "org.apache.derby.jdbc.EmbeddedDriver");
        knownProperties.setProperty("database.url", "jdbc:derby:derby");
        knownProperties.setProperty("database.username", "");
        knownProperties.setProperty("database.password", "");
        // Derby resolves the relative database name "derby" against derby.system.home, placing it
        // under data/internal.
        System.setProperty("derby.system.home", getInternalDataPath());
    }

    private void validateExternalDatabaseProperties() {
        String dbURL = StringUtils.trimToEmpty(knownProperties.getProperty("database.url"));
        String dbDriver = StringUtils.trimToEmpty(knownProperties.getProperty("database.driver"));

        // check that important DB settings are non-blank, if the user uses an external DB
        if (StringUtils.isBlank(dbURL)) {
            // A ConfigException is not caught by loadConfig's IOException handler. It propagates,
            // and the load timestamp stays unchanged.
            throw new ConfigException("Missing required 'database.url' setting in server.properties file.");
        }
        if (StringUtils.isBlank(dbDriver)) {
            throw new ConfigException("Missing required 'database.driver' setting in server.properties file.");
        }
    }

    private void tweakConnectionOptionsForSqlServer() {
        String dbURL;
        String sqlServerURL = StringUtils.trimToEmpty(knownProperties.getProperty("database.url"));

        // add "sendStringParametersAsUnicode=true" to the database url, if not already there
        if (!sqlServerURL.toLowerCase().contains("sendstringparametersasunicode=")) {
            dbURL = sqlServerURL.endsWith(";") ? sqlServerURL : sqlServerURL + ";";
            dbURL = dbURL + "sendStringParametersAsUnicode=true";
            knownProperties.setProperty("database.url", dbURL);

            // and also sync the changes with sqlServerURL variable
            sqlServerURL = dbURL;
        }

        // save the database URL with NO timeout
        String noTimeOutURL = sqlServerURL;

        // adjust socket timeout settings for SQL Server
        if (!sqlServerURL.toLowerCase().contains("sockettimeout=")) {

            dbURL = sqlServerURL.endsWith(";") ? sqlServerURL : sqlServerURL + ";";

            // The protocol is read back from database.url, which at this point may already carry
            // the Unicode parameter but no timeout yet. The comparison below ignores case.
            String protocol = getDatabaseUrlProtocol();

            if (DB_PROTOCOL_SQL_SERVER_JTDS.equalsIgnoreCase(protocol)) {
                dbURL += "socketTimeout=600"; // 10 minutes (timeout is in seconds for JTDS)
            } else if (DB_PROTOCOL_SQL_SERVER_NATIVE.equalsIgnoreCase(protocol)) {
                dbURL += "socketTimeout=600000"; // 10 minutes (timeout is in milliseconds)
            } else {
                // With an unrecognised protocol the URL still gains a trailing ";" and the
                // maintenance URL is still overwritten below.
                logger.warn("JDBC driver: `{}` is not officially supported. " +
                        "Socket timeout won't be adjusted.", getDatabaseDriver());
            }

            knownProperties.setProperty("database.url", dbURL);
            knownProperties.setProperty("database.maintenance-url", noTimeOutURL);
        }
    }

    private int parsePortNumber(String key) {
        // Unset, blank or non-numeric values give 0. server.master.port and server.master.ssl.port
        // have no defaults.
        String port = StringUtils.trimToNull(knownProperties.getProperty(key));
        if (port != null) {
            try {
                return Integer.parseInt(port);
            } catch (NumberFormatException nfe) {
                logger.error("Invalid port number for '{}': '{}'.", key, port);
                // falls through to the default of 0
            }
        }
        return 0;
    }

    private void copyProperty(NormalizedProperties source, String key) {
        String value = source.getProperty(key);
        // An empty or missing value keeps the current value, which is usually the default.
        if (!Strings.isNullOrEmpty(value)) {
            knownProperties.setProperty(key, value);
        }
    }

    private void copyIntProperty(NormalizedProperties source, String key) {
        String temp = source.getProperty(key);
        if (!Strings.isNullOrEmpty(temp)) {
            try {
                // Values are stored re-serialised, e.g. "+42" or "042" becomes "42". A value with
                // surrounding spaces such as " 42" fails to parse and leaves the default in place.
                int value = Integer.parseInt(temp);
                knownProperties.setProperty(key, String.valueOf(value));
                return;
            } catch (NumberFormatException e) {
                logger.warn("Invalid config value '{}', '{}' is not a valid integer. Using default.", key, temp);
            }
        }
    }

    private void copyBooleanProperty(NormalizedProperties source, String key) {
        String value = source.getProperty(key);
        if (!Strings.isNullOrEmpty(value)) {
            // Only the first character counts. "yes", "true" and "1" become Y, and "no", "false"
            // and "0" become N. "10" also becomes Y. Anything else logs a warning and keeps the
            // default.
            char ch = value.toUpperCase().charAt(0);
            if (ch == 'Y' || ch == 'T' || ch == '1') {
                knownProperties.setProperty(key, "Y");
            } else if (ch == 'N' || ch == 'F' || ch == '0') {
                knownProperties.setProperty(key, "N");
            } else {
                logger.warn("Invalid config value '{}', '{}' is not a valid boolean (expecting Y/N). Using default.", key, value);
            }
        }
    }

    private String safeGetCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (Exception e) {
            // If canonicalisation fails for any reason, the absolute path is used instead.
            return f.getAbsolutePath();
        }
    }
}

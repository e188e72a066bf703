/*
 * Holds server-level configuration as a singleton layered over a boot configuration. Most getters
 * delegate to BootConfig. A private Properties map holds values parsed from the boot config's
 * extra properties: defaults, normalised numbers and booleans, and derived database pool sizes.
 * Parsing happens in loadProperties, reached from the constructor, the test setup and
 * reloadConfig, which the admin-credential and Central Reports getters call first so that edits to
 * the file are seen. It also loads signed password-caching licence files and a password-caching
 * key file, creates or repairs the server UUID file on demand, and queries database and driver
 * versions over one JDBC connection.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.boot.BootConfigProperties;
import biz.brarorex.pcng.boot.ConfigException;
import biz.brarorex.pcng.boot.ServerType;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.ext.device.PasswordCachingConfig;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.service.attributes.AnnotationHelper;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TextFileSigner;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.AESProperty;
import com.papercut.server.lang.SensitiveProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.jetty.http.HttpCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PaperCut NG server specific config.
 * <p/>
 * Reads config values overriding the boot config defaults.
 */
public class ServerConfig implements com.papercut.server.lang.service.ServerConfig {
    private static final Logger logger = LoggerFactory.getLogger(ServerConfig.class);
    /**
     * Key sets built by AnnotationHelper from the SensitiveProperty and AESProperty annotations on
     * BootConfigProperties and on this class. isNonSensitiveProperty and isAESProperty check them
     * alongside name-based rules.
     */
    private static final Set<String> BOOT_SENSITIVE_KEYS = AnnotationHelper
            .getFieldAnnotationKeys(BootConfigProperties.class, SensitiveProperty.class);
    private static final Set<String> BOOT_AES_KEYS = AnnotationHelper
            .getFieldAnnotationKeys(BootConfigProperties.class, AESProperty.class);
    private static final Set<String> SERVER_SENSITIVE_KEYS = AnnotationHelper
            .getFieldAnnotationKeys(ServerConfig.class, SensitiveProperty.class);
    private static final Set<String> SERVER_AES_KEYS = AnnotationHelper
            .getFieldAnnotationKeys(ServerConfig.class, AESProperty.class);

    // Database data sources for local database server
    public static final String LOCAL_DB_DATA_SOURCE_MAIN_KEY = "main";
    public static final String LOCAL_DB_DATA_SOURCE_SECONDARY_KEY = "secondary";

    public static final String CENTRAL_REPORTS_DATA_SOURCE_KEY_PREFIX = "central-reports.";

    public static final String CENTRAL_REPORTS_LOCAL_DB_ID = "local";

    private final static String PASSWORD_CACHING_CONF_FILE_NAME = "password-caching.properties";

    public static final String PROP_SERVER_HOME = "server.home";

    private static final String PROP_DB_LABEL_SUFFIX = "label";
    private static final String PROP_DB_URL_SUFFIX = "url";
    private static final String PROP_DB_USERNAME_SUFFIX = "username";
    private static final String PROP_DB_PASSWORD_SUFFIX = "password";

    private static final String PROP_CR_PREFIX = "central-reports.";
    private static final String PROP_CR_ENABLED = "central-reports.enabled";
    private static final String PROP_CR_REQUIRES_ALL_SERVERS =
            "central-reports.require-all-databases-online";
    /**
     * Keys under central-reports.database.<id>. are grouped by <id> in loadProperties. For the id
     * local, only the include flag and label are read from this section.
     */
    private static final String PROP_CR_DATABASE_PREFIX = "central-reports.database.";
    private static final String PROP_CR_DATABASE_LOCAL_PREFIX = PROP_CR_DATABASE_PREFIX +
            "local.";
    private static final String PROP_CR_DATABASE_LOCAL_INCLUDE = PROP_CR_DATABASE_LOCAL_PREFIX +
            "include";

    private static final String PROP_DB_POOL_MAX_SIZE = "database.pool.max-pool-size";
    private static final String PROP_DB_POOL_MIN_SIZE = "database.pool.min-pool-size";
    private static final String PROP_DB_POOL_MAX_IDLE_SECS = "database.pool.max-idle-secs";
    private static final String PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS =
            "database.pool.max-idle-secs-excess-connections";
    private static final String PROP_DB_POOL_MAX_IDLE_MS = "database.pool.max-idle-ms";

    private static final String PROP_DB_POOL_TEST_PERIOD_SECS = "database.pool.test-period-secs";
    private static final String PROP_DB_POOL_DEBUG_UNRETURNED_CONNECTION_STACK_TRACES =
            "database.pool.debug-unreturned-connection-stack-traces";
    /**
     * loadProperties puts 0 here when the input gives no valid integer and no earlier parse stored
     * a value.
     */
    private static final String PROP_DN_POOL_UNRETURNED_CONNECTION_TIMEOUT =
            "database.pool.unreturned-connection-timeout";
    /**
     * The secondary pool sizes are never read from the input; loadProperties derives them from the
     * main pool sizes.
     */
    private static final String PROP_DB_POOL_SECONDARY_MAX_SIZE =
            "database.pool-secondary.max-pool-size";
    private static final String PROP_DB_POOL_SECONDARY_MIN_SIZE =
            "database.pool-secondary.min-pool-size";

    private static final String PROP_SERVER_BINARY_RPC_PORT = "server.binrpc.port";
    private static final String PROP_ADMIN_USERNAME = "admin.username";

    /**
     * The annotation puts this key in the sensitive set, so getNonSensitiveProperties drops it.
     * The name rule in isAESProperty skips it explicitly, even though it contains "password".
     */
    @SensitiveProperty
    private static final String PROP_ADMIN_PASSWORD = "admin.password";
    private static final String PROP_PASSWORD_CACHE_KEY = "password.cache.key";

    private static final String PROP_CLIENT_RPC_MAX_THREADS = "client.rpc.max-threads";
    private static final String PROP_PRINT_PROVIDER_RPC_MAX_THREADS =
            "print-provider.rpc.max-threads";
    private static final String PROP_EXT_DEVICE_RPC_MAX_THREADS = "ext-device.rpc.max-threads";

    /**
     * Defaults are kept as text because they are written straight into the Properties map; the
     * numeric getters parse them again when a stored value is unusable.
     */
    private static final String DEFAULT_DB_MIN_POOL_SIZE = "20";
    private static final String DEFAULT_DB_MAX_IDLE_SECS = "600";
    private static final String DEFAULT_DB_MAX_IDLE_SECS_EXCESS_CONNECTIONS = "60";
    private static final String DEFAULT_DB_MAX_IDLE_MS = "60000";
    private static final String DEFAULT_DB_TEST_PERIOD_SECS = "120";

    /**
     * Set under the class lock by getInstance, or replaced by the test setters. It is volatile so
     * the unlocked first check in getInstance sees a fully built object.
     */
    @Nullable
    private static volatile ServerConfig _instance;

    private final BootConfig bootConfig;

    /**
     * Values parsed from the boot config's extra properties, with defaults and derived pool sizes;
     * getProperties layers this map over the boot config's known properties.
     */
    private final Properties properties = new Properties();

    /**
     * Filled on demand by getServerUuid from server.uuid, or set directly by the test setup;
     * volatile for the double-checked read.
     */
    private volatile String _serverUuid;

    /**
     * Cached by getServerType after the first successful mapping and never reset, so a later
     * change of type in the boot config is not seen here.
     */
    @Nullable
    private ServerTypeEnum _serverType;

    // Server locale
    private Locale _initialSystemLocale = Locale.getDefault();

    /** -- password caching section --- */
    private final Properties _passwordCachingProperties = new Properties();
    /**
     * Absolute path recorded after a successful load of the password-caching file and reset to
     * null by clearPasswordCachingProperties; refreshPasswordCachingProperties saves the key to
     * this path.
     */
    @Nullable
    @GuardedBy("this")
    private String _loadedPasswordCachingConfigFile;

    // valid licenses for password caching for ext device client
    private final Set<PasswordCachingConfig> _passwordCachingConfigs = new TreeSet<PasswordCachingConfig>();

    // Central Reports
    private final Map<String, CentralReportsDatabaseConfig> _centralReportsDatabaseConfigById =
            Maps.newLinkedHashMap();

    /**
     * Null means not yet queried. setDatabaseVersionAndDriverVersion fills this and the driver
     * reference from one connection, so later calls reuse the stored result.
     */
    private final AtomicReference<String> databaseVersion = new AtomicReference<String>(null);

    private final AtomicReference<String> databaseDriverVersion = new AtomicReference<String>(null);

    /**
     * Double-checked creation: the unlocked check skips locking once the instance exists, and the
     * second check under the class lock stops two threads from both building one. The first build
     * parses the boot config's extra properties.
     */
    public static ServerConfig getInstance() {
        if (_instance == null) {
            synchronized (ServerConfig.class) {
                if (_instance == null) {
                    _instance = new ServerConfig(BootConfig.getInstance(), true);
                }
            }
        }

        return _instance;
    }

    @VisibleForTesting
    public static synchronized ServerConfig getTestInstance() {
        return _instance;
    }

    @VisibleForTesting
    public static synchronized void setTestInstance(ServerConfig instance) {
        _instance = instance;
    }

    @VisibleForTesting
    public static synchronized ServerConfig setTestInstance(
            String homeDir, String serverUuid, Properties serverProperties
    ) {
        logger.error(
                "ServerConfig.setTestInstance(homeDir={}, serverUuid={}, serverProperties={}) was used",
                homeDir, serverUuid, serverProperties
        );
        // The boot configuration singleton is replaced first because the new instance is built
        // from BootConfig.getInstance().
        BootConfig.setTestInstance(homeDir, serverProperties);
        // Don't load config files for a test instance
        _instance = new ServerConfig(BootConfig.getInstance(), false);
        // With the UUID set here, getServerUuid neither reads nor writes a server.uuid file for
        // this instance.
        _instance._serverUuid = serverUuid;
        _instance.loadProperties(serverProperties);
        return _instance;
    }

    /**
     * Only the extra properties are parsed here; the password-caching key file and licence files
     * are loaded later by the refresh methods.
     */
    private ServerConfig(BootConfig bootConfig, boolean loadConfigFiles) {
        this.bootConfig = bootConfig;

        if (loadConfigFiles) {
            reloadExtraProperties();
        }
    }

    /**
     * Scans the PaperCut server properties file and encrypts any AES properties.
     */
    public void ScanAndEncryptAESPProperties() {
        // Passes the AES subset of all properties to the boot config. An IOException is logged and
        // swallowed, so callers get no signal that encryption did not happen.
        synchronized (this) {
            try {
                bootConfig.ScanAndEncryptAESPProperties(getAESProperties());
            } catch (IOException e) {
                logger.error("Error encrypting config properties", e);
            }
        }
    }

    /**
     * Scans the PaperCut server config home for password-caching config files.
     */
    public synchronized void refreshPasswordCachingConfigs() {
        // Cleared first, so a licence file that was removed or no longer verifies drops out on
        // each refresh.
        _passwordCachingConfigs.clear();

        // listFiles returns null when the directory cannot be listed, for example when it does not
        // exist; that case becomes an empty array and leaves the set empty.
        File[] signedFiles =
                Optional.ofNullable(new File(getServerConfigHome()).listFiles(
                        file -> file.getName().endsWith(".key"))).orElse(new File[0]);

        for (File signedFile : signedFiles) {
            String signedFilePath = signedFile.getAbsolutePath();

            try {
                boolean signatureOk;
                // Each file is read twice: this stream only checks the signature against the
                // embedded public key, and loadConfigFile reopens the file to parse properties.
                try (InputStream checkSig = new FileInputStream(signedFile)) {
                    TextFileSigner.SignedFile signedData =
                            TextFileSigner.loadSignedStream(checkSig);
                    signatureOk = TextFileSigner.verifySignedFile(
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCobEkviCWE3J2NFo5E2UQGlJCkUnoylStfmEitbXaMrpOhm0QRYlXMz42i0/WslnY6qV3rb4Q9sJP5Qxg49Zy4HGoFCv6UGnWJtt5k34hd10+jsbjCw3NEMnW/NCu2dAUNLTs9yh1WwXnU5551KgR9FQ9Gp3hZN/AF/9vYewmWoQIDAQAB",
                            signedData);
                }

                if (signatureOk) {
                    try {
                        Properties props = loadConfigFile(signedFilePath);
                        // device-types is split on commas without trimming, so "a,b" yields a and
                        // b, while "a, b" yields a and " b".
                        Set<String> deviceTypes = new HashSet<String>(
                                Arrays.asList(
                                        props.getProperty("device-types").split(",")
                                )
                        );
                        // Entries go into a TreeSet, so ordering and duplicate handling follow
                        // PasswordCachingConfig's natural ordering.
                        _passwordCachingConfigs
                                .add(new PasswordCachingConfig(props.getProperty("unique-id"),
                                        props.getProperty("vendor"), deviceTypes,
                                        props.getProperty("reason")
                                ));
                    } catch (IOException ioe) {
                        logger.error("Unable to load config file: {}.", signedFilePath);
                    }
                } else {
                    logger.error("license file signature did not validate");
                }
            } catch (IOException ioe) {
                logger.error("Unable to load config file: {}.", signedFilePath);
            }
        }

        if (!_passwordCachingConfigs.isEmpty()) {
            logger.debug("Loaded password caching configs: {}", _passwordCachingConfigs);
        }
    }

    public BootConfig getBootConfig() {
        return bootConfig;
    }

    /**
     * Builds a new object on each call: the boot config's known properties first, then this
     * class's parsed values, so a key present in both takes the value parsed here. Changing the
     * result does not change this configuration.
     */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(bootConfig.getKnownProperties());
        copy.putAll(properties);
        return copy;
    }

    /**
     * The boot config's extra properties are added last, so for any shared key they overwrite both
     * earlier layers. A raw database.pool.max-pool-size entry, for example, replaces the
     * normalised one.
     */
    public Properties getAllProperties() {
        Properties properties = getProperties();
        properties.putAll(bootConfig.getExtraProperties());
        return properties;
    }

    /**
     * Keeps a key only when isNonSensitiveProperty accepts it; the result is a new object built
     * from getAllProperties.
     */
    public Properties getNonSensitiveProperties() {
        Properties nonSensitiveProperties = new Properties();
        final Properties properties = getAllProperties();

        properties.stringPropertyNames().stream()
                .filter(this::isNonSensitiveProperty)
                .forEach(key -> nonSensitiveProperties.setProperty(key, properties.getProperty(key)));

        return nonSensitiveProperties;
    }

    public Properties getAESProperties() {
        Properties AESProperties = new Properties();
        final Properties properties = getAllProperties();

        properties.stringPropertyNames().stream()
                .filter(this::isAESProperty)
                .forEach(key -> AESProperties.setProperty(key, properties.getProperty(key)));

        return AESProperties;
    }

    /**
     * A key counts as sensitive if either annotation set lists it or its name ends with
     * "password". For example, database.password is dropped, while password.cache.key is kept
     * unless an annotation set lists it, because it only starts with that word.
     */
    private boolean isNonSensitiveProperty(String key) {
        return !SERVER_SENSITIVE_KEYS.contains(key)
                && !BOOT_SENSITIVE_KEYS.contains(key)
                && !key.endsWith("password");
    }

    /**
     * The name rule uses contains rather than endsWith, so database.password and
     * password.cache.key both match. admin.password qualifies only if an annotation set lists it.
     */
    private boolean isAESProperty(String key) {
        return SERVER_AES_KEYS.contains(key)
                || BOOT_AES_KEYS.contains(key)
                || (key.contains("password") && !key.equals(PROP_ADMIN_PASSWORD));
    }

    /**
     * The in-memory values change first and are written to the boot config's extra properties
     * second. If the write fails, the error is only logged. The next reloadConfig, which
     * getAdminUserName and getAdminPasswordRaw run first, replaces the in-memory values with
     * whatever the file holds.
     */
    public synchronized void saveAdminUserAndPassword(String username, String encodedPassword) {
        properties.setProperty(PROP_ADMIN_USERNAME, username);
        properties.setProperty(PROP_ADMIN_PASSWORD, encodedPassword);

        try {
            Properties updated = new Properties();
            updated.setProperty(PROP_ADMIN_USERNAME, username);
            updated.setProperty(PROP_ADMIN_PASSWORD, encodedPassword);
            bootConfig.saveExtraProperties(updated);
        } catch (IOException e) {
            logger.error("Unable to save admin user and password.", e);
        }
    }

    /**
     * Writes the database connection settings to the loaded config file (server.properties).
     */
    public synchronized void saveDatabaseSettings(String type, String driver, String url, String username, String password)
            throws IOException {
        // Unlike saveAdminUserAndPassword, this leaves this class's own map unchanged and lets an
        // IOException reach the caller.
        Properties updated = new Properties();
        updated.setProperty("database.type", type);
        updated.setProperty("database.driver", driver);
        updated.setProperty("database.url", url);
        updated.setProperty("database.username", username);
        updated.setProperty("database.password", password);
        bootConfig.saveExtraProperties(updated);
    }

    public synchronized void saveSSLServerSettings(boolean sslCertificateChecks)
            throws IOException {
        bootConfig.saveSSLServerSettings(sslCertificateChecks);
    }

    public synchronized void savePrimaryServerSettings(
            String address, Integer port, @Nullable Integer sslPort
    ) throws IOException {
        bootConfig.savePrimaryServerSettings(address, port, sslPort);
    }

    /**
     * Not synchronized, unlike the other save methods. The values come from the HstsConfig view,
     * which reads them from the boot config, and are written back through it.
     */
    public void saveServerSslHstsSettings(final HstsConfig hstsConfig)
            throws IOException {
        bootConfig.saveHSTSServerSettings(
                hstsConfig.isServerSslHstsEnabled(),
                hstsConfig.isServerSslHstsMaxAge(),
                hstsConfig.isServerSslHstsIncludeSubDomains()
        );
    }

    public synchronized void refreshPasswordCachingProperties() {
        File confFile = new File(getServerConfigHome(), PASSWORD_CACHING_CONF_FILE_NAME);
        String confFilePath = confFile.getAbsolutePath();

        // Cleared before loading, so after a failed load the key check below finds no key and
        // generates a new one.
        _passwordCachingProperties.clear();

        try {
            // createNewFile makes an empty file when none exists, so loadConfigFile does not fail
            // on first use. A false result only means the file was already there, hence the debug
            // level.
            if (!new File(confFilePath).createNewFile()) {
                logger.debug("Failed to create file: {}", confFilePath);
            }

            _passwordCachingProperties.putAll(loadConfigFile(confFilePath));
            // Recorded only after a successful load; if loading throws, the path from any earlier
            // load stays, or null if there was none.
            _loadedPasswordCachingConfigFile = confFilePath;
        } catch (IOException ioe) {
            logger.debug("Unable to load config file: {}.", confFilePath);
        }

        // ensure the key is base 64
        String keyBase64 = _passwordCachingProperties.getProperty(PROP_PASSWORD_CACHE_KEY);
        // A new key is made when the stored one is missing or has characters outside the Base64
        // alphabet. The 16 random bytes encode to a 24-character Base64 string.
        if (keyBase64 == null || !Base64.isArrayByteBase64(keyBase64.getBytes(Charsets.UTF_8))) {
            logger.debug("Generating new password caching key");
            // if not, generate a new one
            byte[] key = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            keyBase64 = new String(Base64.encodeBase64(key));
        }

        // Written back even when unchanged, so the file always holds the key currently in memory.
        _passwordCachingProperties.setProperty(PROP_PASSWORD_CACHE_KEY, keyBase64);

        Properties updated = new Properties();
        updated.setProperty(PROP_PASSWORD_CACHE_KEY, keyBase64);
        try {
            // The save needs a recorded path. With none, checkState throws IllegalStateException,
            // which the IOException handler below does not catch.
            Preconditions.checkState(_loadedPasswordCachingConfigFile != null,
                    "Config file not loaded: %s", confFilePath
            );
            PropertiesUtils.saveUpdatedProperties(_loadedPasswordCachingConfigFile, updated);
        } catch (IOException e) {
            logger.error("Unable to save password cache key.", e);
        }
    }


    /**
     * Deletes the key file and forgets its path. A failed delete is logged and the path is still
     * cleared, so the next refresh loads or recreates the file at the standard location.
     */
    public synchronized void clearPasswordCachingProperties() {
        _passwordCachingProperties.clear();

        if (_loadedPasswordCachingConfigFile != null) {
            logger.debug("Clear password caching properties.");

            if (!new File(_loadedPasswordCachingConfigFile).delete()) {
                logger.error("password caching config file {} could not be deleted.",
                        _loadedPasswordCachingConfigFile
                );
            }
            _loadedPasswordCachingConfigFile = null;
        }
    }


    /**
     * After loadProperties the map holds the default of 20 or a value that parsed as an integer.
     * The fallback covers a map that never went through that parse.
     */
    public int getDatabasePoolMinSize() {
        try {
            return Integer.parseInt(properties.getProperty(PROP_DB_POOL_MIN_SIZE));
        } catch (NumberFormatException e) {
            return Integer.parseInt(DEFAULT_DB_MIN_POOL_SIZE);
        }
    }

    /**
     * Double-checked lazy load: the volatile field lets the unlocked check skip the lock once set,
     * and the second check under the instance lock lets one thread at a time read or write
     * server.uuid.
     */
    public String getServerUuid() {
        if (StringUtils.isBlank(_serverUuid)) {
            synchronized (this) {
                if (StringUtils.isBlank(_serverUuid)) {
                    _serverUuid = loadOrGenerateServerUuidFile();
                }
            }
        }

        return _serverUuid;
    }

    public String getAdminUserName() {
        reloadConfig(); // Ensure we reload this property - it can be changed by editing the config file.
        return properties.getProperty(PROP_ADMIN_USERNAME);
    }

    public String getAdminPasswordRaw() {
        reloadConfig(); // Ensure we reload this property - it can be changed by editing the config file.
        return properties.getProperty(PROP_ADMIN_PASSWORD);
    }

    /**
     * Backed by the 9193 default from loadDefaultValues, which loadProperties only replaces with a
     * parsed integer.
     */
    public int getServerBinaryRpcPort() {
        return Integer.parseInt(properties.getProperty(PROP_SERVER_BINARY_RPC_PORT));
    }

    /**
     * Decodes the key kept by refreshPasswordCachingProperties. Returns null before that has run,
     * after clearPasswordCachingProperties, or when the stored text is not Base64.
     */
    @Nullable
    public byte[] getPasswordCacheKey() {
        String passwordBase64 = _passwordCachingProperties.getProperty(PROP_PASSWORD_CACHE_KEY);
        return passwordBase64 != null && Base64
                .isArrayByteBase64(passwordBase64.getBytes(Charsets.UTF_8)) ?
                Base64.decodeBase64(passwordBase64.getBytes(Charsets.UTF_8)) :
                null;
    }

    /**
     * Returns the live set that refreshPasswordCachingConfigs clears and refills, not a copy.
     */
    public Set<PasswordCachingConfig> getPasswordCachingConfigs() {
        return _passwordCachingConfigs;
    }

    public Locale getInitialSystemLocale() {
        return _initialSystemLocale;
    }

    public void setInitialSystemLocale(Locale initialSystemLocale) {
        Preconditions.checkNotNull(initialSystemLocale, "Initial system locale cannot be set to null.");

        _initialSystemLocale = initialSystemLocale;
    }

    /**
     * When the key was never provided, true is passed to stringToBoolean as the default.
     */
    public boolean isCentralReportsEnabled() {
        return StringDataUtils.stringToBoolean(properties.getProperty(PROP_CR_ENABLED), true);
    }

    public boolean isCentralReportsRequireAllServers() {
        return StringDataUtils.stringToBoolean(properties.getProperty(PROP_CR_REQUIRES_ALL_SERVERS),
                true
        );
    }

    /**
     * Reloads the config files first, so each call rebuilds the Central Reports map. The result is
     * a new list in map order, with the local database first when it is present.
     */
    public List<CentralReportsDatabaseConfig> getAllCentralReportsDatabaseConfig() {
        reloadConfig();

        return Lists.newArrayList(_centralReportsDatabaseConfigById.values());
    }

    /**
     * Parent of the server home, canonicalised: a server home of /opt/app/server gives /opt/app.
     */
    public String getInstallHome() {
        return safeGetCanonicalPath(new File(getServerHome(), ".."));
    }

    public String getParentInstallHome() {
        return safeGetCanonicalPath(new File(getInstallHome(), ".."));
    }

    /**
     * These data-path helpers return absolute, not canonical, paths, so any dot segments in the
     * data path stay in the result.
     */
    public String getDataConfigPath() {
        return new File(getDataPath(), "conf").getAbsolutePath();
    }

    public String getInternalDataPath() {
        return new File(getDataPath(), "internal").getAbsolutePath();
    }

    public String getEventStorePath() {
        return new File(getServerHome(), "event-store").getAbsolutePath();
    }

    public String getCustomPath() {
        return new File(getServerHome(), "custom").getAbsolutePath();
    }

    public String getInternalStatePath() {
        return bootConfig.getInternalStatePath();
    }

    public String getSyncDataPath() {
        return new File(getInternalDataPath(), "sync").getAbsolutePath();
    }

    public String getExtensionHome() {
        return new File(getServerHome(), "lib-ext").getAbsolutePath();
    }

    public String getCustomReportsPath() {
        return new File(getServerHome(), "reports/custom/jasper").getAbsolutePath();
    }

    public String getDataIntegrationsHome() {
        return new File(getServerHome(), "lib-ext/data-integrations").getAbsolutePath();
    }

    /**
     * Leaves 40 server threads for internal work, with a floor of 10: 200 server threads give 160,
     * while 45 give 5, which is raised to 10. A configured client.rpc.max-threads replaces the
     * result outright, even below 10.
     */
    public int getClientRPCHandlerMaxThreads() {
        int threadsToLeaveFree = 40; // How many threads to leave free on the server for important internal tasks

        int clientMaxThreads = getServerMaxThreads() - threadsToLeaveFree;

        if (clientMaxThreads < 10) {
            clientMaxThreads = 10; // absolute minimum
        }

        if (properties.getProperty(PROP_CLIENT_RPC_MAX_THREADS) != null) {
            clientMaxThreads = Integer.parseInt(properties.getProperty(PROP_CLIENT_RPC_MAX_THREADS));
        }

        return clientMaxThreads;
    }

    /**
     * A quarter of the server threads (200 give 50) unless print-provider.rpc.max-threads is set.
     * loadProperties also calls this to size the database pool.
     */
    public int getPrintProviderRPCHandlerMaxThreads() {
        int threads = getServerMaxThreads() / 4;

        if (properties.getProperty(PROP_PRINT_PROVIDER_RPC_MAX_THREADS) != null) {
            threads = Integer.parseInt(properties.getProperty(PROP_PRINT_PROVIDER_RPC_MAX_THREADS));
        }

        return threads;
    }

    /**
     * Fixed at 100 unless ext-device.rpc.max-threads is set; loadIntPropertyIfProvided stores only
     * values that parse as integers.
     */
    public int getExtDeviceRPCHandlerMaxThreads() {
        int extDeviceMaxThreads = 100;

        if (properties.getProperty(PROP_EXT_DEVICE_RPC_MAX_THREADS) != null) {
            extDeviceMaxThreads = Integer.parseInt(properties.getProperty(
                    PROP_EXT_DEVICE_RPC_MAX_THREADS));
        }

        return extDeviceMaxThreads;
    }

    public String getServerLogsDir() {
        return safeGetCanonicalPath(new File(getServerHome(), "logs"));
    }

    public String getScheduledReportDir() {
        return safeGetCanonicalPath(new File(getDataPath(), "scheduled-reports"));
    }

    public String getContentDir() {
        return safeGetCanonicalPath(new File(getDataPath(), "content"));
    }

    /**
     * A site server counts as configured only with a non-blank primary address and either the
     * plain or the SSL port above zero. A primary server always reports true.
     */
    public boolean isPrimaryServerConfigured() {
        if (getServerType().isSite()) {
            return StringUtils.isNotBlank(getPrimaryServerAddress()) && (
                    getPrimaryServerPort() > 0 || getPrimaryServerSslPort() > 0
            );
        }

        return true;
    }

    public String getServerBinDirForPlatform() {
        String serverHome = getServerHome();
        String binPathRel;
        if (SystemUtils.IS_OS_WINDOWS) {
            binPathRel = "bin/win";
        } else if (SystemUtils.IS_OS_MAC) {
            binPathRel = "bin/mac";
        } else if (SystemUtils.IS_OS_LINUX) {
            // Any architecture string containing 64, such as amd64, selects the 64-bit folder;
            // others, such as i386, select linux-i686.
            if (StringUtils.contains(SystemUtils.OS_ARCH, "64")) {
                binPathRel = "bin/linux-x64";
            } else {
                binPathRel = "bin/linux-i686";
            }
        } else {
            // Unknown platforms fall back to the plain bin folder, so a path is still returned.
            logger.error("Unknown platform, cannot determine server bin dir!");
            binPathRel = "bin";
        }

        File binPath = new File(serverHome, binPathRel);

        // The canonical path resolves links and dot segments; if that fails, the absolute path is
        // returned instead.
        try {
            return binPath.getCanonicalPath();
        } catch (IOException ioe) {
            return binPath.getAbsolutePath();
        }
    }

    /**
     * On Windows the tool lives in bin/win directly under the server home. On macOS and Linux it
     * is under the sharpHome prefix. Unknown platforms get the bin folder.
     */
    public String getSharpConfigToolBinDirForPlatform() {
        String serverHome = getServerHome();
        String sharpHome = "deployment/sharp/";

        String binPathRel;
        if (SystemUtils.IS_OS_WINDOWS) {
            binPathRel = "bin/win/sharp-configuration-tool.exe";
        } else if (SystemUtils.IS_OS_MAC) {
            binPathRel = sharpHome + "bin/mac/sharp-configuration-tool";
        } else if (SystemUtils.IS_OS_LINUX) {
            binPathRel = sharpHome + "bin/linux/sharp-configuration-tool";
        } else {
            logger.error("Unknown platform, cannot determine server bin dir!");
            binPathRel = "bin";
        }

        File binPath = new File(serverHome, binPathRel);

        try {
            return binPath.getCanonicalPath();
        } catch (IOException ioe) {
            return binPath.getAbsolutePath();
        }
    }

    /**
     * [OS] is a placeholder replaced by the platform folder name, giving for example
     * bin/linux/connectors/scan/cloud. An unknown platform uses cloud directly under the server
     * home.
     */
    public String getScanToBinaryHomeDir() {
        String binPathRel = "bin/[OS]/connectors/scan/cloud";

        if (SystemUtils.IS_OS_WINDOWS) {
            binPathRel = binPathRel.replace("[OS]", "win");
        } else if (SystemUtils.IS_OS_MAC) {
            binPathRel = binPathRel.replace("[OS]", "mac");
        } else if (SystemUtils.IS_OS_LINUX) {
            binPathRel = binPathRel.replace("[OS]", "linux");
        } else {
            logger.error("Unknown platform, cannot determine server bin dir!");
            binPathRel = "cloud";
        }

        return new File(getServerHome(), binPathRel).getAbsolutePath();
    }

    public String getServerConfigHome() {
        return bootConfig.getServerConfigHome();
    }

    public String getServerHome() {
        return bootConfig.getServerHome();
    }

    public synchronized long getConfigLastModifiedTime() {
        return bootConfig.getConfigLastModifiedTime();
    }

    public String getDataPath() {
        return bootConfig.getDataPath();
    }

    /**
     * Maps the boot config's type once and caches it. Any type other than PRIMARY or SITE throws
     * ConfigException and leaves the cache empty, so the next call maps again.
     */
    public ServerTypeEnum getServerType() {
        if (_serverType != null) {
            return _serverType;
        }

        ServerType type = bootConfig.getServerType();

        switch (type) {
            case PRIMARY:
                _serverType = ServerTypeEnum.PRIMARY;
                break;
            case SITE:
                _serverType = ServerTypeEnum.SITE;
                break;
            default:
                throw new ConfigException("Unexpected server type: '" + type + "'.");
        }

        return _serverType;
    }

    public String getPrimaryServerAddress() {
        return bootConfig.getPrimaryServerAddress();
    }

    public int getPrimaryServerPort() {
        return bootConfig.getPrimaryServerPort();
    }

    public int getPrimaryServerSslPort() {
        return bootConfig.getPrimaryServerSslPort();
    }

    public SupportedDatabases getDatabaseType() {
        return bootConfig.getDatabaseType();
    }

    /**
     * Opens a connection with the boot config's database settings, and try-with-resources closes
     * it. Any failure stores empty strings in both references, which are non-null, so later calls
     * return them without reconnecting.
     */
    private void setDatabaseVersionAndDriverVersion() {
        try (Connection connection = SchemaUtils.openConnection(bootConfig)) {
            databaseVersion.set(connection.getMetaData().getDatabaseProductVersion());
            databaseDriverVersion.set(connection.getMetaData().getDriverVersion());
        } catch (Exception e) {
            logger.error("Unable to establish database connection. {}", e.getMessage(), e);
            databaseVersion.set("");
            databaseDriverVersion.set("");
        }
    }

    /**
     * Queries only while the reference is still null; getDatabaseDriverVersion shares the same
     * query helper.
     */
    public String getDatabaseVersion() {
        if (databaseVersion.get() == null) {
            setDatabaseVersionAndDriverVersion();
        }
        return databaseVersion.get();
    }

    public synchronized String getDatabaseDriverVersion() {
        if (databaseDriverVersion.get() == null) {
            setDatabaseVersionAndDriverVersion();
        }

        return databaseDriverVersion.get();
    }

    public String getDatabaseDriver() {
        return bootConfig.getDatabaseDriver();
    }

    public String getDatabaseURL() {
        return bootConfig.getDatabaseURL();
    }

    @Nullable
    public String getDatabaseUsername() {
        return bootConfig.getDatabaseUsername();
    }

    @Nullable
    public String getDatabasePassword() {
        return bootConfig.getDatabasePassword();
    }

    public boolean isUsingInternalDatabase() {
        return bootConfig.isUsingInternalDatabase();
    }

    public int getServerPort() {
        return bootConfig.getServerPort();
    }

    public int getServerSslPort() {
        return bootConfig.getServerSslPort();
    }

    public void setServerSslPort(int port) {
        bootConfig.setServerSslPort(port);
    }

    public int getServerHighSecuritySslPort() {
        return bootConfig.getServerHighSecuritySslPort();
    }

    public void setServerHighSecuritySslPort(int port) {
        bootConfig.setServerHighSecuritySslPort(port);
    }

    /**
     * A new view on each call; values are read from the boot config when its getters run, not
     * copied here.
     */
    public CookieConfig cookieConfig() {
        return new CookieConfig(bootConfig);
    }

    public static class CookieConfig {
        private final BootConfig bootConfig;

        public CookieConfig(final BootConfig bootConfig) {
            this.bootConfig = bootConfig;
        }

        public Optional<Boolean> getForceSecure() {
            return bootConfig.isServerCookieForceSecure();
        }

        public Optional<Boolean> getForceHttpOnly() {
            return bootConfig.isServerCookieForceHttpOnly();
        }

        public boolean requireCookiesForLogin() {
            return bootConfig.requireCookiesForLogin();
        }

        /**
         * Only the text NONE, in any case, maps to SameSite.NONE. Any other value, such as Lax, or
         * no value at all, gives an empty Optional.
         */
        public Optional<HttpCookie.SameSite> getSessionSameSite() {
            HttpCookie.SameSite sameSite = null; //Default case is NO value set

            final Optional<String> sameSiteConfig = bootConfig.getServerCookieSessionSameSite();
            if (sameSiteConfig.isPresent() && sameSiteConfig.get().equalsIgnoreCase("NONE")) {
                sameSite = HttpCookie.SameSite.NONE;
            }
            return Optional.ofNullable(sameSite);
        }
    }

    /**
     * Read-only view over the boot config's TLS settings; each getter reads the current value.
     */
    public static class SSLConfig {
        private final BootConfig bootConfig;

        SSLConfig(final BootConfig bootConfig) {
            this.bootConfig = bootConfig;
        }

        public String[] getServerSslProtocols() {
            return bootConfig.getServerSslProtocols();
        }

        public String[] getServerSslDisabledProtocols() {
            return bootConfig.getServerSslDisabledProtocols();
        }

        /**
         * True only for a one-element array holding exactly auto: {"auto", "TLSv1.2"} and {"AUTO"}
         * are both false.
         */
        public boolean isServerSslCipherSuiteAutoSelected() {
            return Arrays.equals(getServerSslCipherSuites(), new String[]{"auto"});
        }

        public boolean isServerSslProtocolAutoSelected() {
            return Arrays.equals(getServerSslProtocols(), new String[]{"auto"});
        }

        public String[] getServerSslCipherSuites() {
            return bootConfig.getServerSslCipherSuites();
        }

        public String[] getServerSslDisabledCipherSuites() {
            return bootConfig.getServerSslDisabledCipherSuites();
        }

        public boolean getServerSslCertificateChecks() {
            return bootConfig.getServerSslCertificateChecks();
        }

        public boolean isServerSslFollowClientCipherOrder() {
            return bootConfig.isServerSslFollowClientCipherOrder();
        }

        public boolean isServerSslSniHostCheckEnabled() {
            return bootConfig.isServerSslSniHostCheckEnabled();
        }

        public boolean isDebugOutputEnabled() {
            return bootConfig.isServerSslDebugOutput();
        }

        /**
         * Whether to send and receive session ticket TLS extensions.
         */
        public boolean isSessionTicketExtensionEnabled() {
            return bootConfig.isSessionTicketExtensionEnabled();
        }

        /**
         * Whether to use strong defaults for protocols and cipher suites.
         */
        public boolean isUsingStrongDefaults() {
            return bootConfig.isServerSslUsingStrongDefaults();
        }

    }

    public SSLConfig getSSLConfig() {
        return new SSLConfig(bootConfig);
    }


    /**
     * View over the boot config's HSTS settings; unlike SSLConfig, it can also switch HSTS on or
     * off.
     */
    public static class HstsConfig {
        private final BootConfig bootConfig;

        HstsConfig(final BootConfig bootConfig) {
            this.bootConfig = bootConfig;
        }

        public void setServerSslHstsEnabled(boolean enabled) {
            bootConfig.setServerSslHstsEnabled(enabled);
        }

        public boolean isServerSslHstsEnabled() {
            return bootConfig.isServerSslHstsEnabled();
        }

        public int isServerSslHstsMaxAge() {
            return bootConfig.isServerSslHstsMaxAge();
        }

        public boolean isServerSslHstsIncludeSubDomains() {
            return bootConfig.isServerSslHstsIncludeSubDomains();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("hsts.enabled", isServerSslHstsEnabled())
                    .add("hsts.max-age", isServerSslHstsMaxAge())
                    .add("hsts.include-sub-domains", isServerSslHstsIncludeSubDomains())
                    .toString();
        }
    }

    public HstsConfig getServerSslHstsConfig() {
        return new HstsConfig(bootConfig);
    }

    public boolean isServerUseBouncyCastleCryptoProvider() {
        return bootConfig.isServerUseBouncyCastleCryptoProvider();
    }

    public boolean getOfferHTTPOnPort80() {
        return bootConfig.getOfferHTTPOnPort80();
    }

    public void setOfferHTTPOnPort80(boolean value) {
        bootConfig.setOfferHTTPOnPort80(value);
    }

    public boolean getOfferHTTPSOnPort443() {
        return bootConfig.getOfferHTTPSOnPort443();
    }

    public void setOfferHTTPOnPort443(boolean value) {
        bootConfig.setOfferHTTPOnPort443(value);
    }

    public int getRedirectPort(boolean isSSL) {
        return bootConfig.getRedirectPort(isSSL);
    }

    public String getServerSslKeystore() {
        return bootConfig.getServerSslKeystore();
    }

    public String getServerSslKeystorePassword() {
        return bootConfig.getServerSslKeystorePassword();
    }

    public String getServerSslKeyPassword() {
        return bootConfig.getServerSslKeyPassword();
    }

    @Nullable
    public String getServerHighSecurityCertAlias() {
        return ServerKeyStore.getHighSecurityCertAlias();
    }

    @Nullable
    public String getServerCertAlias() {
        return ServerKeyStore.getCertAlias();
    }

    public int getServerMaxThreads() {
        return bootConfig.getServerMaxThreads();
    }

    public int getServerMinThreads() {
        return bootConfig.getServerMinThreads();
    }

    public int getServerIdleTime() {
        return bootConfig.getServerMaxIdleTime();
    }

    public int getServerThreadIdleTime() {
        return bootConfig.getServerMaxThreadIdleTime();
    }

    @Nullable
    public String getListenInterface() {
        return bootConfig.getListenInterface();
    }

    public int getRequestHeaderSize() {
        return bootConfig.getRequestHeaderSize();
    }

    public List<String> getHttpRequestAllowedMethods() {
        return bootConfig.getHttpRequestAllowedMethods();
    }

    public Optional<String> getForceHostHeader(boolean isSSL) {
        return Optional.ofNullable(bootConfig.getServerForceHostHeader());
    }

    public boolean getServerLogWebRequests() {
        return bootConfig.getServerLogWebRequests();
    }

    public boolean isServerUsingAsyncRequests() {
        return bootConfig.getServerEnableAsyncRequests();
    }

    /**
     * Directory for backup data.
     */
    public String getBackupDir() {
        return bootConfig.getBackupDir();
    }

    public boolean isRunningInDevelopmentEnvironment() {
        return bootConfig.isRunningInDevelopmentEnvironment();
    }

    public boolean isServerStarted() {
        return bootConfig.isServerStarted();
    }

    public long getServerStartedTime() {
        return bootConfig.getServerStartedTime();
    }

    public void setServerStarted() {
        bootConfig.setServerStarted();
    }

    public void waitForServerToStart() {
        bootConfig.waitForServerToStart();
    }

    public void waitForServerToStartPlusDelay(int millis) {
        bootConfig.waitForServerToStartPlusDelay(millis);
    }

    public Certificate[] getCertificates() {
        return ServerKeyStore.getCertificates();
    }

    public boolean usingSelfSignedCertificate() {
        return ServerKeyStore.usingSelfSignedCertificate();
    }

    public synchronized String getLoadedConfigFile() {
        return bootConfig.getLoadedConfigFile();
    }

    public boolean isSiteServerDebug() {
        return bootConfig.isSiteServerDebug();
    }

    public int getSiteServerDebugLogKeepSize() {
        return bootConfig.getSiteServerDebugLogKeepSize();
    }

    public int getSiteServerLogKeepSize() {
        return bootConfig.getSiteServerLogKeepSize();
    }

    public boolean isHighAvailabilityGuardEnabled() {
        return bootConfig.isHighAvailabilityGuardEnabled();
    }

    public int getHighAvailabilityGuardFailOverIntervalSecs() {
        return bootConfig.getHighAvailabilityGuardFailOverIntervalSecs();
    }

    public int getHighAvailabilityGuardHeartbeatIntervalSecs() {
        return bootConfig.getHighAvailabilityGuardHeartbeatIntervalSecs();
    }

    public int getHighAvailabilityGuardPingIntervalSecs() {
        return bootConfig.getHighAvailabilityGuardPingIntervalSecs();
    }

    public int getHighAvailabilityGuardStartupTimeoutSecs() {
        return bootConfig.getHighAvailabilityGuardStartupTimeoutSecs();
    }

    public int getTempFolderCleanupFontFilesMinAgeInDays() {
        return bootConfig.getTempFolderCleanupFontFilesMinAgeInDays();
    }

    public boolean isUserCardPinHashEncode() {
        return bootConfig.isUserCardPinHashEncode();
    }

    public int getUserCardPinHashEncodeStrength() {
        return bootConfig.getUserCardPinHashEncodeStrength();
    }

    public int getInternalUserPasswordHashEncodeStrength() {
        return bootConfig.getInternalUserPasswordHashEncodeStrength();
    }

    /**
     * Reload config state from file.
     */
    private synchronized void reloadConfig() {
        bootConfig.reloadConfig();
        reloadExtraProperties();
    }

    /**
     * Synchronized so that two parses of the shared map cannot interleave.
     */
    private synchronized void reloadExtraProperties() {
        loadProperties(bootConfig.getExtraProperties());
    }

    /**
     * These keys are reset on every parse, so a key removed from the file falls back to its
     * default. The properties map itself is never cleared, so keys outside this list, such as the
     * computed database.pool.max-pool-size, keep their value from the previous parse unless
     * overwritten.
     */
    private void loadDefaultValues() {
        properties.setProperty(PROP_ADMIN_USERNAME, "admin");
        properties.setProperty(PROP_ADMIN_PASSWORD, "");
        properties.setProperty(PROP_DB_POOL_MIN_SIZE, DEFAULT_DB_MIN_POOL_SIZE);
        properties.setProperty(PROP_DB_POOL_MAX_IDLE_SECS, DEFAULT_DB_MAX_IDLE_SECS);
        properties.setProperty(PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS,
                DEFAULT_DB_MAX_IDLE_SECS_EXCESS_CONNECTIONS
        );

        properties.setProperty(PROP_DB_POOL_MAX_IDLE_MS,
                DEFAULT_DB_MAX_IDLE_MS
        );
        properties.setProperty(PROP_DB_POOL_TEST_PERIOD_SECS, DEFAULT_DB_TEST_PERIOD_SECS);
        properties.setProperty(PROP_SERVER_BINARY_RPC_PORT, "9193");
    }

    /**
     * Not synchronized - only called by constructor or already synchronized method
     */
    @GuardedBy("this")
    private void loadProperties(Properties propsIn) {
        loadDefaultValues();

        // Rebuilt from nothing on each parse, so databases removed from the file disappear.
        _centralReportsDatabaseConfigById.clear();

        Properties props = new Properties(); // Convert keys to lower case so not case sensitive in props files
        for (Map.Entry<Object, Object> entry : propsIn.entrySet()) {
            // Keys are trimmed and lower-cased, so " Admin.Username" matches admin.username;
            // values are kept as given.
            String key = ((String) entry.getKey()).trim().toLowerCase();
            props.setProperty(key, (String) entry.getValue());
        }

        loadPropertyIfProvided(props, PROP_ADMIN_USERNAME);
        loadPropertyIfProvided(props, PROP_ADMIN_PASSWORD);
        loadPropertyIfProvided(props, PROP_PASSWORD_CACHE_KEY);

        // A valid port replaces the 9193 default; text such as 91a3 is logged and the default
        // stays.
        if (props.containsKey(PROP_SERVER_BINARY_RPC_PORT)) {
            String portText = StringUtils.trimToEmpty(props.getProperty(PROP_SERVER_BINARY_RPC_PORT));
            try {
                int port = Integer.parseInt(portText);
                properties.setProperty(PROP_SERVER_BINARY_RPC_PORT, String.valueOf(port));
            } catch (NumberFormatException e) {
                logger.warn("Invalid binary RPC port number '{}' in config file, using default.",
                        portText
                );
            }
        }

        loadIntPropertyIfProvided(props, PROP_CLIENT_RPC_MAX_THREADS);
        loadIntPropertyIfProvided(props, PROP_PRINT_PROVIDER_RPC_MAX_THREADS);
        loadIntPropertyIfProvided(props, PROP_EXT_DEVICE_RPC_MAX_THREADS);

        loadIntPropertyIfProvided(props, PROP_DB_POOL_MIN_SIZE);
        loadIntPropertyIfProvided(props, PROP_DB_POOL_MAX_SIZE);
        loadIntPropertyIfProvided(props, PROP_DB_POOL_MAX_IDLE_SECS);
        loadIntPropertyIfProvided(props, PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS);
        loadIntPropertyIfProvided(props, PROP_DB_POOL_TEST_PERIOD_SECS);

        // The idle timeout for excess connections is configured in seconds, store it in milliseconds
        long timeoutSecs = Long.parseLong(DEFAULT_DB_MAX_IDLE_SECS_EXCESS_CONNECTIONS);
        try {
            // Reads the untrimmed value from the lower-cased copy. A missing or non-numeric value
            // leaves 60 seconds, and 30 becomes 30000 ms. A database.pool.max-idle-ms given in the
            // input is never used, since it is always derived here.
            timeoutSecs = Long.parseLong(
                    props.getProperty(PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS));
        } catch (NumberFormatException ignored) {

        }

        properties.setProperty(PROP_DB_POOL_MAX_IDLE_MS,
                String.valueOf(timeoutSecs * 1000L)
        );

        // Stored as Y or N when given; otherwise false is put in only if no earlier parse stored a
        // value.
        loadBoolPropertyIfProvided(props, PROP_DB_POOL_DEBUG_UNRETURNED_CONNECTION_STACK_TRACES);
        properties.putIfAbsent(PROP_DB_POOL_DEBUG_UNRETURNED_CONNECTION_STACK_TRACES, "false");

        loadIntPropertyIfProvided(props, PROP_DN_POOL_UNRETURNED_CONNECTION_TIMEOUT);
        properties.putIfAbsent(PROP_DN_POOL_UNRETURNED_CONNECTION_TIMEOUT, "0");

        String maxPoolStr = properties.getProperty(PROP_DB_POOL_MAX_SIZE);
        int maxPoolSize = -1;
        if (StringUtils.isNotBlank(maxPoolStr)) {
            try {
                maxPoolSize = Integer.parseInt(maxPoolStr);
            } catch (NumberFormatException ignored) {
            }
        }
        // A missing, blank, unparsable or non-positive max pool size is derived from the
        // print-provider thread count, which has already taken its configured override. For
        // example, 200 server threads give 50 print threads; 50 × 1.1 gives 55, within the cap of
        // 500; 55 / 1.25 gives 44 connections.
        if (maxPoolSize <= 0) {
            int printProvMaxThreads = this.getPrintProviderRPCHandlerMaxThreads();

            // For large thread counts the cap applies: 1000 print threads give 1100, capped to
            // 500, which gives a pool of 400.
            int targetTotalSize = Math.min(500, (int) (printProvMaxThreads * 1.1));
            maxPoolSize = (int) (targetTotalSize / 1.25);

            properties.setProperty(PROP_DB_POOL_MAX_SIZE, String.valueOf(maxPoolSize));
        }

        // The secondary minimum is a twentieth of the main minimum, with a floor of 1: 20 gives 1
        // and 100 gives 5.
        try {
            int secPoolMinSize =
                    Integer.parseInt(properties.getProperty(PROP_DB_POOL_MIN_SIZE)) / 20;
            secPoolMinSize = Math.max(1, secPoolMinSize);
            properties.setProperty(PROP_DB_POOL_SECONDARY_MIN_SIZE, String.valueOf(secPoolMinSize));
        } catch (NumberFormatException nfe) {
            logger.warn("Invalid setting for {} in server.properties, ignoring.", PROP_DB_POOL_MIN_SIZE);
        }

        // The secondary maximum is a twentieth of the main maximum, with a floor of 10: 44 gives
        // 2, raised to 10, while 400 gives 20.
        try {
            int secPoolMaxSize =
                    Integer.parseInt(properties.getProperty(PROP_DB_POOL_MAX_SIZE)) / 20;
            secPoolMaxSize = Math.max(10, secPoolMaxSize);
            properties.setProperty(PROP_DB_POOL_SECONDARY_MAX_SIZE, String.valueOf(secPoolMaxSize));
        } catch (NumberFormatException nfe) {
            logger.warn("Invalid setting for {} in server.properties, ignoring.", PROP_DB_POOL_MAX_SIZE);
        }

        // Central-Reports - parse config
        loadPropertyIfProvided(props, PROP_CR_ENABLED);
        // Central Reports parsing runs unless stringToBoolean, with true as its default, reads the
        // enabled value as false.
        if (StringDataUtils.stringToBoolean(props.getProperty(PROP_CR_ENABLED), true)) {
            loadBoolPropertyIfProvided(props, PROP_CR_REQUIRES_ALL_SERVERS);

            // Group all other Central Reports properties by id (next token)
            Map<String, Map<String, String>> configByDatabaseId = Maps.newTreeMap();
            // Iterates the original propsIn, not the lower-cased copy, so these keys match only
            // when written in lower case. Ids come out in TreeMap order; for
            // central-reports.database.hq.url the id is hq.
            for (Map.Entry<Object, Object> entry : propsIn.entrySet()) {
                String key = (String) entry.getKey();
                if (key.startsWith(PROP_CR_DATABASE_PREFIX)) {
                    String databaseId =
                            StringUtils.substringBetween(key, PROP_CR_DATABASE_PREFIX, ".");
                    Map<String, String> configForDatabaseId = configByDatabaseId.computeIfAbsent(
                            databaseId, (k) -> Maps.newHashMap());

                    // Blank values become null, so a setting that is present but empty counts as
                    // absent.
                    String value = StringUtils.trimToNull((String) entry.getValue());
                    configForDatabaseId.put(key, value);
                }
            }

            // First option is always the local database (if enabled)
            CentralReportsDatabaseConfig localDbConfig = null;

            // Remote databases are all other database configured
            Map<String, CentralReportsDatabaseConfig> remoteConfigById = Maps.newLinkedHashMap();

            // Populate all other database properties
            for (Map.Entry<String, Map<String, String>> e : configByDatabaseId.entrySet()) {
                String databaseId = e.getKey();
                Map<String, String> config = e.getValue();
                String prefix = PROP_CR_DATABASE_PREFIX + databaseId + ".";

                // Every entry, local or remote, takes the type and driver of this server's own
                // database.
                String type = getDatabaseType().name();
                String driver = getDatabaseDriver();

                String label = config.get(prefix + PROP_DB_LABEL_SUFFIX);

                // For the local id, only the include flag and label come from this section;
                // connection details come from the server's own database settings. include=false
                // drops the entry.
                if (databaseId.equals(CENTRAL_REPORTS_LOCAL_DB_ID)) {
                    // Local database - properties come from normal DB connect location.
                    boolean enabled = StringDataUtils.stringToBoolean(
                            config.get(PROP_CR_DATABASE_LOCAL_INCLUDE), true);
                    if (!enabled) {
                        continue;  // Skip this database - exclude from Central Reports
                    }

                    // Local DB config
                    String jdbcUrl = getDatabaseURL();
                    String username = getDatabaseUsername();
                    String password = getDatabasePassword();
                    localDbConfig = new CentralReportsDatabaseConfig(
                            databaseId, type, driver, label, jdbcUrl, username, password
                    );
                } else {
                    // Remote DB - properties come from this section of config
                    String jdbcUrl = e.getValue().get(prefix + PROP_DB_URL_SUFFIX);
                    String username = e.getValue().get(prefix + PROP_DB_USERNAME_SUFFIX);
                    String password = e.getValue().get(prefix + PROP_DB_PASSWORD_SUFFIX);

                    CentralReportsDatabaseConfig dc = new CentralReportsDatabaseConfig(
                            databaseId, type, driver, label, jdbcUrl, username, password
                    );
                    remoteConfigById.put(databaseId, dc);
                }
            }

            // The local database is only included when remote databases are configured.
            if (localDbConfig != null && !remoteConfigById.isEmpty()) {
                // Added first, so the local database always comes first in the map
                _centralReportsDatabaseConfigById.put("local", localDbConfig);
            }

            // Add all discovered remote database data sources
            _centralReportsDatabaseConfigById.putAll(remoteConfigById);
        }

        // Only logged: a site server without a primary server address keeps running.
        if (getServerType().isSite() && StringUtils.isBlank(getPrimaryServerAddress())) {
            logger.info("Configured in site server mode, but no primary server address configured.");
        }
    }

    /**
     * Not synchronized - only called by already synchronized methods
     */
    @GuardedBy("this")
    private Properties loadConfigFile(String configFilePath) throws IOException {
        // Existence and readability are checked first, so each case gets its own
        // FileNotFoundException message. The stream is closed quietly even when parsing throws.
        File f = new File(configFilePath);
        if (!f.exists() || !f.isFile()) {
            throw new FileNotFoundException(
                    "PaperCut config file '" + configFilePath + "' does not exist."
            );
        }

        if (!f.canRead()) {
            throw new FileNotFoundException(
                    "No permissions to read the config file '" + configFilePath +
                            "'. Check the file permissions."
            );
        }

        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            PropertiesUtils.loadProperties(fis, props);
        } finally {
            IOUtils.closeQuietly(fis);
        }


        return props;
    }

    /**
     * Trims the value and ignores blank ones, so a key set to spaces keeps its default.
     */
    private void loadPropertyIfProvided(Properties from, String key) {
        String value = StringUtils.trimToNull(from.getProperty(key));
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * Stores the canonical text of the parsed number, so " 007 " becomes 7. A non-number is
     * logged, and whatever the map already holds stays.
     */
    private void loadIntPropertyIfProvided(Properties from, String key) {
        String value = StringUtils.trimToNull(from.getProperty(key));
        if (value == null) {
            return; // not specified - use default
        }

        try {
            int intValue = Integer.parseInt(value);
            properties.setProperty(key, String.valueOf(intValue));
        } catch (NumberFormatException e) {
            logger.warn(
                    "Invalid config value '{}'. The value '{}' is not a valid number. The default will be used.",
                    key,
                    value
            );
        }
    }

    /**
     * Only the first character counts, case-insensitively. yes, True and 1 (also 10) store Y; no,
     * false and 0 store N; anything else, such as maybe, is logged and ignored.
     */
    private void loadBoolPropertyIfProvided(Properties from, String key) {
        String value = StringUtils.trimToNull(from.getProperty(key));
        if (value == null) {
            return; // not specified - use default
        }

        try {
            char ch = value.toUpperCase().charAt(0);
            if ((ch == 'Y') || (ch == 'T') || (ch == '1')) {
                properties.setProperty(key, "Y");
            } else if ((ch == 'N') || (ch == 'F') || (ch == '0')) {
                properties.setProperty(key, "N");
            } else {
                logger.warn(
                        "Invalid config value '{}'. The value '{}' is not a valid boolean. Expecting Y/N.  The default will be used.",
                        key,
                        value
                );
            }
        } catch (NumberFormatException e) {
            logger.warn(
                    "Invalid config value '{}'. The value '{}' is not a value number. The default will be used.",
                    key,
                    value
            );
        }
    }

    private String loadOrGenerateServerUuidFile() {
        final String PROP_NAME = "server-uuid";

        File uuidFile = new File(getServerConfigHome(), "server.uuid");

        // An existing file that cannot be read throws ApplicationException instead of being backed
        // up and replaced.
        if (uuidFile.exists() && !uuidFile.canRead()) {
            throw new ApplicationException(
                    "Cannot read server.uuid file. Please check file permissions. File: " +
                            uuidFile.getAbsolutePath()
            );
        }

        InputStream fis = null;

        try {
            Properties p = new Properties();

            // A missing file surfaces here as FileNotFoundException and goes straight to
            // generation, with no backup.
            fis = new FileInputStream(uuidFile);
            p.load(fis);

            String uuidStr = StringUtils.trimToNull(p.getProperty(PROP_NAME));

            if (uuidStr == null) {
                logger.warn("Server UUID file did not contain a UUID.  Regenerating");
            } else {
                try {
                    // A valid UUID is returned in normalised form; for example, upper-case hex
                    // comes back in lower case.
                    return UUID.fromString(uuidStr).toString();
                } catch (IllegalArgumentException iae) {
                    logger.error("Invalid server UUID ({}), regenerating.", uuidStr);
                }
            }

            // Blank or invalid content reaches this point. The old file is renamed with a
            // timestamp suffix before the new UUID is written; if the rename fails, the file is
            // simply overwritten.
            File backupFile = new File(
                    uuidFile.getAbsolutePath() + "." + Formatter.formatISO8601BasicDateTime(new Date())
            );

            logger.error("Regenerating Server UUID. Backing up UUID file to: {}", backupFile);

            if (!uuidFile.renameTo(backupFile)) {
                logger.error("Failed to create backup UUID, overwriting");
            }
        } catch (FileNotFoundException fnf) {
            logger.debug("No server UUID file found, generating.");
        } catch (IOException ioe) {
            throw new ApplicationException(
                    "Unable to read server UUID file: " + uuidFile + ". Error: " + ioe.getMessage()
            );
        } finally {
            IOUtils.closeQuietly(fis);
        }

        // Reached for a missing file or after the backup step.
        UUID serverUuid = UUID.randomUUID();

        logger.debug("Generated UUID: {}", serverUuid);

        OutputStream fos = null;

        try {
            fos = new FileOutputStream(uuidFile);

            Properties p = new Properties();
            p.setProperty(PROP_NAME, serverUuid.toString());
            p.store(fos, "DO NOT MODIFY THIS FILE");
        } catch (IOException ioe) {
            // A write failure throws ApplicationException instead of returning a UUID that was
            // never saved.
            throw new ApplicationException(
                    "Failed to save server UUID file: " + uuidFile + ". " + ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(fos);
        }

        return serverUuid.toString();
    }

    private String safeGetCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (Exception e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Maps the URL's protocol to a SupportedDatabases name. Returns null when no protocol is found
     * or the protocol is not a supported one.
     */
    @Nullable
    public String getDatabaseNameFromUrl(String jdbcUrl) {
        String databaseName = null;

        String protocol = bootConfig.getDatabaseUrlProtocol(jdbcUrl);
        if (protocol != null) {
            SupportedDatabases dbType = SupportedDatabases.byProtocol(protocol);
            databaseName = dbType == null ? null : dbType.name();
        }

        return databaseName;
    }

    public Optional<String> getDatabaseProtocol() {
        return Optional.ofNullable(bootConfig.getDatabaseUrlProtocol());
    }

    @Nullable
    public CentralReportsDatabaseConfig getCentralReportsDatabaseConfig(String id) {
        // Reloads first, so the lookup reflects the current file. Returns null for an unknown id,
        // and for local when it is excluded or no remote database is configured.
        reloadConfig();


        return _centralReportsDatabaseConfigById.get(id);
    }

    // Central Reports

    public static class CentralReportsDatabaseConfig {
        /**
         * Connection settings for one Central Reports database, keyed by its config id; every
         * field is final.
         */
        private final String _id;
        private final String _type;
        private final String _driver;
        @Nullable
        private final String _label;
        @Nullable
        private final String _jdbcUrl;
        @Nullable
        private final String _username;
        @Nullable
        private final String _password;

        /**
         * Optional text is trimmed to null, so a blank label, URL or credential is stored as null.
         */
        public CentralReportsDatabaseConfig(
                String id, String type, String driver, @Nullable String label,
                @Nullable String jdbcUrl, @Nullable String username, @Nullable String password
        ) {
            _id = id;
            _type = type;
            _driver = driver;
            _label = StringUtils.trimToNull(label);
            _jdbcUrl = StringUtils.trimToNull(jdbcUrl);
            _username = StringUtils.trimToNull(username);
            _password = StringUtils.trimToNull(password);
        }

        /**
         * The id alone decides locality; the entry built from this server's own database settings
         * uses the id local.
         */
        public boolean isLocalServer() {
            return _id.equals(CENTRAL_REPORTS_LOCAL_DB_ID);
        }

        public String getId() {
            return _id;
        }

        public String getType() {
            return _type;
        }

        public String getDriver() {
            return _driver;
        }

        @Nullable
        public String getLabel() {
            return _label;
        }

        @Nullable
        public String getJdbcUrl() {
            return _jdbcUrl;
        }

        @Nullable
        public String getUsername() {
            return _username;
        }

        @Nullable
        public String getPassword() {
            return _password;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("id", _id)
                    .append("type", _type)
                    .append("driver", _driver)
                    .append("label", _label)
                    .append("url", _jdbcUrl)
                    .append("user", _username)
                    .append("pass", _password)
                    .toString();
        }
    }
}

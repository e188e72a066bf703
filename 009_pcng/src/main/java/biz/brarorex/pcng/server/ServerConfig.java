/*
 * Reads server settings from server.properties in the server home directory and serves them to the
 * rest of the server through typed getters. A single instance, created lazily by getInstance,
 * first settles the home directory from the server.home system property or the working directory,
 * then loads the file. Each load resets the defaults and copies in recognised file values,
 * checking ports, integers and yes/no flags. It then derives the database pool sizes, substitutes
 * embedded settings for the internal database type and rebuilds the central reports database list.
 * The admin and central reports getters reload the file when its modified time has moved on, so
 * edits take effect without a restart. A separate lock lets threads wait until startup is marked
 * complete.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.domain.util.CryptoUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ServerConfig {

  private static final Log logger = LogFactory.getLog(ServerConfig.class);

  /**
   * Canonical spellings of the database types. normaliseDBType maps a configured type onto one of
   * these, ignoring case.
   */
  public static final String DB_TYPE_DERBY = "Derby";
  public static final String DB_TYPE_SQL_SERVER = "SQLServer";
  public static final String DB_TYPE_POSTGRESQL = "PostgreSQL";
  public static final String DB_TYPE_MYSQL = "MySQL";
  public static final String DB_TYPE_ORACLE = "Oracle";

  // Datasource keys for the local db.
  public static final String LOCAL_DB_DATA_SOURCE_MAIN_KEY = "main";
  public static final String LOCAL_DB_DATA_SOURCE_SECONDARY_KEY = "secondary";

  public static final String CENTRAL_REPORTS_DATA_SOURCE_KEY_PREFIX = "central-reports.";
  /**
   * Database id that marks the local database in central reports settings. loadProperties handles
   * the block with this id specially, and CentralReportsDatabaseConfig.isLocalServer compares
   * against it.
   */
  public static final String CENTRAL_REPORTS_LOCAL_DB_ID = "local";

  /**
   * Read as a system property at startup, and written back into both _properties and the system
   * properties after each successful load.
   */
  private static final String PROP_SERVER_HOME = "server.home";

  private static final String CONF_FILE_NAME = "server.properties";

  /**
   * The suffixes are joined to a prefix to form keys. For the local database the prefix is
   * 'database.', giving for example 'database.url'. For a central reports database the key is
   * 'central-reports.database.<id>.' followed by the same suffix.
   */
  private static final String PROP_DB_PREFIX = "database.";
  private static final String PROP_DB_LABEL_SUFFIX = "label";
  private static final String PROP_DB_TYPE_SUFFIX = "type";
  private static final String PROP_DB_URL_SUFFIX = "url";
  private static final String PROP_DB_USERNAME_SUFFIX = "username";
  private static final String PROP_DB_PASSWORD_SUFFIX = "password";

  private static final String PROP_DB_LOCAL_TYPE = PROP_DB_PREFIX + PROP_DB_TYPE_SUFFIX;
  private static final String PROP_DB_LOCAL_DRIVER = PROP_DB_PREFIX + "driver";
  private static final String PROP_DB_LOCAL_URL = PROP_DB_PREFIX + PROP_DB_URL_SUFFIX;
  /**
   * Not copied from the file. loadProperties fills it from the main URL when it is blank, and for
   * SQLServer sets it to the URL without the added socket timeout.
   */
  private static final String PROP_DB_MAINTENANCE_URL = PROP_DB_PREFIX + "maintenance-url";
  private static final String PROP_DB_LOCAL_USERNAME = PROP_DB_PREFIX + PROP_DB_USERNAME_SUFFIX;
  private static final String PROP_DB_LOCAL_PASSWORD = PROP_DB_PREFIX + PROP_DB_PASSWORD_SUFFIX;

  private static final String PROP_CR_PREFIX = "central-reports.";
  private static final String PROP_CR_ENABLED = PROP_CR_PREFIX + "enabled";
  private static final String PROP_CR_DATABASE_PREFIX = PROP_CR_PREFIX + "database.";
  private static final String PROP_CR_DATABASE_LOCAL_PREFIX = PROP_CR_DATABASE_PREFIX + "local.";
  /**
   * Full key 'central-reports.database.local.include', looked up in the local id's own map while
   * central reports entries are built.
   */
  private static final String PROP_CR_DATABASE_LOCAL_INCLUDE = PROP_CR_DATABASE_LOCAL_PREFIX + "include";

  /**
   * Integer pool settings. Every one except the max size gets a default in loadDefaultValues, and
   * a missing or non-positive max size is derived in loadProperties.
   */
  private static final String PROP_DB_POOL_MAX_SIZE = PROP_DB_PREFIX + "pool.max-pool-size";
  private static final String PROP_DB_POOL_MIN_SIZE = PROP_DB_PREFIX + "pool.min-pool-size";
  private static final String PROP_DB_POOL_MAX_IDLE_SECS = PROP_DB_PREFIX + "pool.max-idle-secs";
  private static final String PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS = PROP_DB_PREFIX + "pool.max-idle-secs-excess-connections";
  private static final String PROP_DB_POOL_TEST_PERIOD_SECS = PROP_DB_PREFIX + "pool.test-period-secs";

  /**
   * Not read from the file. loadProperties computes both from the main pool sizes after each load.
   */
  private static final String PROP_DB_POOL_SECONDARY_MAX_SIZE = PROP_DB_PREFIX + "pool-secondary.max-pool-size";
  private static final String PROP_DB_POOL_SECONDARY_MIN_SIZE = PROP_DB_PREFIX + "pool-secondary.min-pool-size";

  /**
   * Held as Y or N once loadBoolPropertyIfProvided has accepted a value.
   * isPerformBackupBeforeUpgrade treats an absent value as true.
   */
  private static final String PROP_DB_BACKUP_BEFORE_UPGRADE = PROP_DB_PREFIX + "backup-before-upgrade";

  private static final String PROP_SERVER_PORT = "server.port";
  private static final String PROP_SERVER_SSL_PORT = "server.ssl.port";
  private static final String PROP_SERVER_SSL_KEYSTORE = "server.ssl.keystore";
  private static final String PROP_SERVER_SSL_KEYSTORE_PWD = "server.ssl.keystore-password";
  private static final String PROP_SERVER_SSL_KEY_PWD = "server.ssl.key-password";

  private static final String PROP_ADMIN_USERNAME = "admin.username";
  private static final String PROP_ADMIN_PASSWORD = "admin.password";
  private static final String PROP_SERVER_MIN_THREADS = "server.min-threads";
  private static final String PROP_SERVER_MAX_THREADS = "server.max-threads";
  private static final String PROP_SERVER_MAX_IDLE_TIME = "server.max-idle-time";
  public static final int DEFAULT_SERVER_MAX_IDLE_TIME = 30 * 1000; // 30 secs
  private static final String PROP_SERVER_USE_NON_BLOCKING_IO = "server.use-non-blocking-io";
  private static final String PROP_SERVER_FORCE_HOST_HEADER = "server.force-host-header";
  private static final String PROP_SERVER_LOG_WEB_REQUESTS = "server.log-web-requests";
  private static final String PROP_SERVER_LISTEN_INTERFACE = "server.listen-interface";
  /**
   * Optional thread limits with no default. When they are absent, their getters compute a value
   * from server.max-threads.
   */
  private static final String PROP_CLIENT_RPC_MAX_THREADS = "client.rpc.max-threads";
  private static final String PROP_PRINT_PROVIDER_RPC_MAX_THREADS = "print-provider.rpc.max-threads";

  /**
   * Relative to the server home. getDefaultKeyStore turns it into a canonical path.
   */
  private static final String DEFAULT_KEYSTORE = "data/default-ssl-keystore";
  /**
   * Kept as strings because all settings live in a Properties object. The int getters parse them
   * on each call.
   */
  private static final String DEFAULT_DB_MIN_POOL_SIZE = "5";
  private static final String DEFAULT_DB_MAX_IDLE_SECS = "600";
  private static final String DEFAULT_DB_MAX_IDLE_SECS_EXCESS_CONNECTIONS = "60";
  private static final String DEFAULT_DB_TEST_PERIOD_SECS = "120";

  /**
   * No defaults are set for these. The getters read an absent value as false.
   */
  private static final String PROP_ENABLE_HTTP_ON_PORT_80 = "server.enable-http-on-port-80";
  private static final String PROP_ENABLE_HTTPS_ON_PORT_443 = "server.enable-https-on-port-443";

  // Used for "internal" db
  private static final String INTERNAL_TYPE = "Derby";
  /**
   * Written over the local database settings whenever the configured type is Internal. The empty
   * username and password are written too, replacing any values from the file.
   */
  private static final String INTERNAL_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
  private static final String INTERNAL_URL = "jdbc:derby:derby";
  private static final String INTERNAL_USERNAME = "";
  private static final String INTERNAL_PASSWORD = "";

  /**
   * Unchecked error for a config file that cannot be read, or for required database settings that
   * are missing or invalid. Because the constructor loads the file, getInstance passes it on to
   * its caller.
   */
  public static class ConfigException extends RuntimeException {
    public ConfigException(String message) {
      super(message);
    }

    public ConfigException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  // JDBC URL protocols
  private static final String DB_PROTOCOL_SQL_SERVER = "jdbc:jtds:sqlserver:";
  /**
   * The JDBC URL prefixes recognised by getDatabaseNameFromUrl. Each ends with a colon, so it
   * equals the text before '//' or '@' in a matching URL.
   */
  private static final String DB_PROTOCOL_POSTGRESQL = "jdbc:postgresql:";
  private static final String DB_PROTOCOL_MYSQL = "jdbc:mysql:";
  private static final String DB_PROTOCOL_ORACLE = "jdbc:oracle:thin:";

  /**
   * Accepted in the file and used as the default type. loadProperties then replaces it with Derby
   * and the embedded settings, so getDatabaseType returns Derby instead after a successful load.
   */
  private static final String DB_TYPE_INTERNAL = "Internal";
  /**
   * The types are distinct when case is ignored, so this order only affects how they are listed in
   * the invalid-type error message.
   */
  private static final String[] ALLOWED_DB_TYPES = new String[] {
      DB_TYPE_INTERNAL,
      DB_TYPE_DERBY,
      DB_TYPE_SQL_SERVER,
      DB_TYPE_POSTGRESQL,
      DB_TYPE_ORACLE,
      DB_TYPE_MYSQL };

  // Map JDBC protocol => DATASOURCE db name/type
  private static final Map<String, String> DB_NAMES_BY_PROTOCOL = Maps.newHashMap();
  static {
    // Filled once when the class loads and only read after that.
    DB_NAMES_BY_PROTOCOL.put(DB_PROTOCOL_SQL_SERVER, DB_TYPE_SQL_SERVER);
    DB_NAMES_BY_PROTOCOL.put(DB_PROTOCOL_POSTGRESQL, DB_TYPE_POSTGRESQL);
    DB_NAMES_BY_PROTOCOL.put(DB_PROTOCOL_MYSQL, DB_TYPE_MYSQL);
    DB_NAMES_BY_PROTOCOL.put(DB_PROTOCOL_ORACLE, DB_TYPE_ORACLE);
  }

  /**
   * Set by getInstance while holding the class lock.
   */
  @Nullable
  private static ServerConfig _instance;

  /**
   * Canonical or absolute path of the server home. It is set once in init and is not null
   * afterwards.
   */
  @Nullable
  private String _homeDir;

  /**
   * Absolute path of the last file that loaded successfully. Both save methods write their updates
   * into this file.
   */
  @Nullable
  @GuardedBy("this")
  private String _loadedConfigFile;

  /**
   * The settings in effect: defaults, with file values laid over them, plus derived entries. Every
   * key constant is lowercase, which matches the lowercased keys loadProperties builds from the
   * file.
   */
  private final Properties _properties = new Properties();

  // Used for waiting for server to complete startup.
  // Guards _serverStarted and _serverStartedTime.
  private final Object _serverStartedLock = new Object();
  /**
   * Read and written only inside blocks synchronized on _serverStartedLock.
   */
  private boolean _serverStarted; // false until server completes startup

  // When the server completed startup or 0 if the server has not started yet.
  private long _serverStartedTime;

  // The default locale at the time this config was created.
  private Locale _initialSystemLocale = Locale.getDefault();

  // Last modified time of the loaded config file, used to detect changes.
  @GuardedBy("this")
  private long _configLastModified;


  /**
   * Central reports databases by id, in insertion order: the local entry first when present, then
   * the remote ids in sorted order. It is cleared and rebuilt on every load.
   */
  private final Map<String, CentralReportsDatabaseConfig> _centralReportsDatabaseConfigById = Maps.newLinkedHashMap();

  /**
   * A ConfigException from init escapes this constructor. getInstance then leaves _instance null
   * and tries again on its next call.
   */
  private ServerConfig() {
    // Private to prevent instantiation.
    // see getInstance().
    init();
  }

  /**
   * Settles the home directory before anything else, because loading the file and computing the
   * default keystore path both resolve paths against _homeDir.
   */
  private void init() {
    // server.home is passed as a java system property via -Dserver.home=<dir>
    String home = System.getProperty(PROP_SERVER_HOME);
    // If the property names a missing path or a plain file, _homeDir stays null and the check
    // below falls back to the working directory.
    if (home != null) {
      File homeDir = new File(home);
      if (homeDir.exists() && homeDir.isDirectory()) {
        _homeDir = safeGetCanonicalPath(homeDir);
      }
      else {
        logger.warn("Specified " + PROP_SERVER_HOME + " does not exist, using current dir.");
      }
    }

    // new File("") resolves to the current working directory once it is made canonical or
    // absolute.
    if (_homeDir == null) {
      // So used current working dir.
      _homeDir = safeGetCanonicalPath(new File(""));
    }

    logger.debug("Using home directory: " + _homeDir);

    // Forced so the modified-time check is skipped. _configLastModified is still 0 at this point.
    loadConfigFileFromHomeDir(true); // Force loading of conf file on startup.

  }

  /**
   * Falls back to the absolute path when canonical resolution throws, so callers get a path
   * without handling IOException.
   */
  private String safeGetCanonicalPath(File f) {
    try {
      return f.getCanonicalPath();
    }
    catch (Exception e) {
      return f.getAbsolutePath();
    }
  }


  /**
   * Reloads the file from the home dir. Without force, it reloads only when the file's modified
   * time is later than the one recorded at the last successful load. For example, if the last load
   * recorded 1000 and the file now reports 2000, it reloads; if it still reports 1000, it returns
   * at once. File.lastModified gives 0 for a missing file, so deleting the file skips the reload.
   */
  private synchronized void loadConfigFileFromHomeDir(boolean force) {
    File confFile = new File(_homeDir, CONF_FILE_NAME);

    if (!force) {
      long lastModified = confFile.lastModified();
      // Detect if file changed before loading.
      if (lastModified <= _configLastModified) {
        logger.debug("Config file not modified, no need to reload.");
        return;
      }
    }

    String confFilePath = confFile.getAbsolutePath();

    try {
      loadConfigFile(confFilePath);
      // Recorded only after loadConfigFile returns normally, so a failed load keeps the previous
      // path.
      _loadedConfigFile = confFilePath;

      // Having loaded the main properties file, also update the home location.
      _properties.setProperty(PROP_SERVER_HOME, _homeDir);
      // The canonical home is also stored under server.home, which loadProperties never copies
      // from the file. Updating the system property makes isRunningInDevelopmentEnvironment read
      // this same path.
      System.setProperty(PROP_SERVER_HOME, _homeDir);

      // Load succeeded, update time.
      _configLastModified = confFile.lastModified();
    }
    catch (IOException ioe) {
      // Only IOException is wrapped here. A ConfigException from loadProperties passes through as
      // it is. In both cases _configLastModified does not advance, so the next unforced call tries
      // the load again.
      logger.error("Unable to load config file: " + confFilePath + ".");
      throw new ConfigException("Unable to load application config file. " + ioe.getMessage(), ioe);
    }
  }

  /**
   * Creates the instance lazily while holding the class lock, so concurrent first calls share one
   * instance.
   */
  public static synchronized ServerConfig getInstance() {
    if (_instance == null) {
      _instance = new ServerConfig();
    }
    return _instance;
  }

  /**
   * The file's modified time at the last successful load.
   */
  public synchronized long getConfigLastModifiedTime() {
    return _configLastModified;
  }

  /**
   * Runs at the start of every load, so a defaulted key that is removed from the file goes back to
   * its default.
   */
  private void loadDefaultValues() {
    _properties.setProperty(PROP_ADMIN_USERNAME, "admin");
    _properties.setProperty(PROP_ADMIN_PASSWORD, "");

    _properties.setProperty(PROP_DB_LOCAL_DRIVER, "");
    _properties.setProperty(PROP_DB_LOCAL_TYPE, DB_TYPE_INTERNAL);
    _properties.setProperty(PROP_DB_LOCAL_URL, "");
    _properties.setProperty(PROP_DB_MAINTENANCE_URL, "");

    _properties.setProperty(PROP_DB_LOCAL_USERNAME, "");
    _properties.setProperty(PROP_DB_LOCAL_PASSWORD, "");

    _properties.setProperty(PROP_DB_POOL_MIN_SIZE, DEFAULT_DB_MIN_POOL_SIZE);
    _properties.setProperty(PROP_DB_POOL_MAX_IDLE_SECS, DEFAULT_DB_MAX_IDLE_SECS);
    _properties.setProperty(PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS, DEFAULT_DB_MAX_IDLE_SECS_EXCESS_CONNECTIONS);
    _properties.setProperty(PROP_DB_POOL_TEST_PERIOD_SECS, DEFAULT_DB_TEST_PERIOD_SECS);

    _properties.setProperty(PROP_SERVER_PORT, "9191");
    _properties.setProperty(PROP_SERVER_SSL_PORT, "9192");
    _properties.setProperty(PROP_SERVER_SSL_KEYSTORE, getDefaultKeyStore());

    _properties.setProperty(PROP_SERVER_SSL_KEYSTORE_PWD, "default");
    _properties.setProperty(PROP_SERVER_SSL_KEY_PWD, "default");

    int maxThreads;

    // Examples: a 64-bit JVM gets 8000 threads, a 32-bit JVM on 64-bit Windows gets 2000, and any
    // other 32-bit JVM gets 4000.
    PlatformInfo pi = PlatformInfo.getPlatformInfo();

    // Choose the default thread limit based on the JVM and OS bitness.
    if (pi.isJVM64Bit()) {
      maxThreads = 8000;
    }
    else if (SystemUtils.IS_OS_WINDOWS && pi.isOS64Bit() && !pi.isJVM64Bit()) {
      // 32 bit JVM on 64 bit Windows
      maxThreads = 2000;
    }
    else {
      // Other 32 bit JVMs
      maxThreads = 4000;
    }

    // Stored as text like every other setting. getServerMaxThreads parses it back.
    _properties.setProperty(PROP_SERVER_MAX_THREADS, String.valueOf(maxThreads));
    _properties.setProperty(PROP_SERVER_MIN_THREADS, "20");
    _properties.setProperty(PROP_SERVER_MAX_IDLE_TIME, String.valueOf(DEFAULT_SERVER_MAX_IDLE_TIME));
    _properties.setProperty(PROP_SERVER_USE_NON_BLOCKING_IO, "N");
    _properties.setProperty(PROP_SERVER_FORCE_HOST_HEADER, "");
    _properties.setProperty(PROP_SERVER_LOG_WEB_REQUESTS, "N");
  }

  /**
   * Needs _homeDir to be set. init guarantees this before the first load calls loadDefaultValues.
   */
  private String getDefaultKeyStore() {
    return safeGetCanonicalPath(new File(getServerHome(), DEFAULT_KEYSTORE));
  }

  /**
   * Absolute, not canonical, path of the data folder under the server home. getConfPath and
   * getInternalStatePath build on it.
   */
  public String getDataPath() {
    return new File(getServerHome(), "data").getAbsolutePath();
  }

  public synchronized String getServerHome() {
    return _homeDir;
  }

  /**
   * Get the parent folder of the server home.
   */
  public String getInstallHome() {
    // Making the path canonical resolves the '..', so the result names the parent folder itself.
    // If only the absolute fallback is used, the '..' stays in the path.
    return safeGetCanonicalPath(new File(getServerHome(), ".."));
  }

  public String getConfPath() {
    return new File(getDataPath(), "conf").getAbsolutePath();
  }

  /**
   * This is the private data/internal area, for use by the server only.
   */
  public String getInternalStatePath() {
    return new File(getDataPath(), "internal/state").getAbsolutePath();
  }

  public String getExtensionHome() {
    return new File(getServerHome(), "lib-ext").getAbsolutePath();
  }

  /**
   * The database getters read the in-memory values without checking the file for changes, unlike
   * the admin getters.
   */
  public String getDatabaseDriver() {
    return _properties.getProperty(PROP_DB_LOCAL_DRIVER);
  }

  public String getDatabaseType() {
    return _properties.getProperty(PROP_DB_LOCAL_TYPE);
  }

  /**
   * Exact match against Derby. It is true for the Internal type, which loadProperties rewrites to
   * Derby, and for a file that names Derby directly.
   */
  public boolean isUsingInternalDatabase() {
    boolean internal = getDatabaseType().equals(DB_TYPE_DERBY);
    return internal;
  }

  public String getDatabaseURL() {
    return _properties.getProperty(PROP_DB_LOCAL_URL);
  }

  @CheckForNull
  public String getDatabaseNameFromUrl(String jdbcUrl) {
    String databaseName = null;
    String protocol = getDatabaseUrlProtocol(jdbcUrl);
    if (protocol != null) {
      databaseName = DB_NAMES_BY_PROTOCOL.get(protocol);
    }
    return databaseName;
  }

  @CheckForNull
  private static String getDatabaseUrlProtocol(String jdbcUrl) {
    String protocol = null;
    if (StringUtils.contains(jdbcUrl, "//")) {
      protocol = StringUtils.substringBefore(jdbcUrl, "//");
    }
    else if (StringUtils.contains(jdbcUrl, "@")) {
      protocol = StringUtils.substringBefore(jdbcUrl, "@");
    }
    return protocol;
  }

  public String getDatabaseMaintenanceURL() {
    return _properties.getProperty(PROP_DB_MAINTENANCE_URL);
  }

  public String getDatabaseUsername() {
    return _properties.getProperty(PROP_DB_LOCAL_USERNAME);
  }

  public String getDatabasePassword() {
    return _properties.getProperty(PROP_DB_LOCAL_PASSWORD);
  }

  /**
   * Reloads first, so changes to the admin settings in the file apply without a restart. The value
   * may be a stored hash rather than a plain password.
   */
  public String getAdminUserName() {
    loadConfigFileFromHomeDir(false); // Load config file if changed
    return _properties.getProperty(PROP_ADMIN_USERNAME);
  }

  public String getAdminPasswordRaw() {
    loadConfigFileFromHomeDir(false); // Load config file if changed
    return _properties.getProperty(PROP_ADMIN_PASSWORD);
  }

  /**
   * Ports from the file are stored only after they parse, so after a load this value is either the
   * default or a valid integer.
   */
  public int getServerPort() {
    return Integer.parseInt(_properties.getProperty(PROP_SERVER_PORT));
  }

  public int getServerSslPort() {
    return Integer.parseInt(_properties.getProperty(PROP_SERVER_SSL_PORT));
  }

  /**
   * Changes only the in-memory value. It is not saved, and the next reload replaces it with the
   * file or default value.
   */
  public void setServerSslPort(int port) {
    _properties.setProperty(PROP_SERVER_SSL_PORT, String.valueOf(port));
  }

  /**
   * Exact, case-sensitive match on 'Y' after trimming. An absent value, 'y' or 'true' all give
   * false.
   */
  public boolean getOfferHTTPOnPort80() {
    String v = StringUtils.trimToEmpty(_properties.getProperty(PROP_ENABLE_HTTP_ON_PORT_80));
    return v.equals("Y");
  }

  public boolean getOfferHTTPSOnPort443() {
    String v = StringUtils.trimToEmpty(_properties.getProperty(PROP_ENABLE_HTTPS_ON_PORT_443));
    return v.equals("Y");
  }

  public String getServerSslKeystore() {
    return _properties.getProperty(PROP_SERVER_SSL_KEYSTORE);
  }

  public String getServerSslKeystorePassword() {
    return _properties.getProperty(PROP_SERVER_SSL_KEYSTORE_PWD);
  }

  public String getServerSslKeyPassword() {
    return _properties.getProperty(PROP_SERVER_SSL_KEY_PWD);
  }

  public int getServerMaxThreads() {
    return Integer.parseInt(_properties.getProperty(PROP_SERVER_MAX_THREADS));
  }

  /**
   * Example: the default 8000 max threads gives 7960, while a max of 45 gives 5, which is raised
   * to the floor of 10. An explicit client.rpc.max-threads replaces the result entirely, bypassing
   * the floor.
   */
  public int getClientRPCHandlerMaxThreads() {
    // We keep some threads free for non client operations for better overall responsiveness.
    int threadsToLeaveFree = 40;
    int clientMaxThreads = getServerMaxThreads() - threadsToLeaveFree;

    if (clientMaxThreads < 10) {
      clientMaxThreads = 10;
    }

    if (_properties.getProperty(PROP_CLIENT_RPC_MAX_THREADS) != null) {
      clientMaxThreads = Integer.parseInt(_properties.getProperty(PROP_CLIENT_RPC_MAX_THREADS));
    }

    return clientMaxThreads;
  }

  /**
   * Example: 8000 gives 2000, and integer division rounds down, so 10 gives 2. An explicit setting
   * replaces the result, with no floor applied.
   */
  public int getPrintProviderRPCHandlerMaxThreads() {
    // Defaults to a quarter of the server max threads.
    int threads = getServerMaxThreads() / 4;

    if (_properties.getProperty(PROP_PRINT_PROVIDER_RPC_MAX_THREADS) != null) {
      threads = Integer.parseInt(_properties.getProperty(PROP_PRINT_PROVIDER_RPC_MAX_THREADS));
    }

    return threads;
  }

  public int getServerMinThreads() {
    return Integer.parseInt(_properties.getProperty(PROP_SERVER_MIN_THREADS));
  }

  public int getServerIdleTime() {
    return Integer.parseInt(_properties.getProperty(PROP_SERVER_MAX_IDLE_TIME));
  }

  /**
   * A blank or absent value comes back as null.
   */
  public String getListenInterface() {
    return StringUtils.trimToNull(_properties.getProperty(PROP_SERVER_LISTEN_INTERFACE));
  }

  public String getForceHostHeader() {
    return StringUtils.trimToNull(_properties.getProperty(PROP_SERVER_FORCE_HOST_HEADER));
  }

  /**
   * Upper-cases the value before comparing, so 'y' counts as true here, unlike the port 80 and 443
   * flags.
   */
  public boolean getServerLogWebRequests() {
    String v = StringUtils.trimToEmpty(_properties.getProperty(PROP_SERVER_LOG_WEB_REQUESTS)).toUpperCase();
    return v.equals("Y");
  }
  public boolean getServerUseNonBlockingIO() {
    String v = StringUtils.trimToEmpty(_properties.getProperty(PROP_SERVER_USE_NON_BLOCKING_IO)).toUpperCase();
    return v.equals("Y");
  }

  /**
   * Only a first character of 'N' means false. Values the loader recognised, such as 'false' or
   * '0', have already been rewritten to 'N'. A blank or missing value means true.
   */
  public boolean isPerformBackupBeforeUpgrade() {
    String val = _properties.getProperty(PROP_DB_BACKUP_BEFORE_UPGRADE);
    if (StringUtils.isBlank(val)) {
      return true; // default is to perform backup.
    }

    if (val.charAt(0) == 'N') {
      return false;
    }

    return true;
  }

  /**
   * Canonical paths of fixed folders under the server home. Nothing here checks that they exist.
   */
  public String getBackupDir() {
    return safeGetCanonicalPath(new File(getServerHome(), "data/backups"));
  }

  public String getServerLogsDir() {
    return safeGetCanonicalPath(new File(getServerHome(), "logs"));
  }

  public String getScheduledReportDir() {
    return safeGetCanonicalPath(new File(getServerHome(), "data/scheduled-reports"));
  }

  /**
   * Loads the config file. Invalid settings are ignored and the defaults used instead.
   */
  @GuardedBy("this")
  private void loadConfigFile(String configFilePath) throws IOException {
    // A missing path, a non-file or an unreadable file raises FileNotFoundException, which
    // loadConfigFileFromHomeDir wraps in ConfigException.
    File f = new File(configFilePath);
    if (!f.exists() || !f.isFile()) {
      throw new FileNotFoundException("PaperCut config file '" + configFilePath + "' does not exist.");
    }

    if (!f.canRead()) {
      throw new FileNotFoundException("No permissions to read the config file '" + configFilePath + "'. Check the file permissions.");
    }

    Properties props = new Properties();
    FileInputStream fis = null;
    try {
      // The stream is closed in finally. If parsing fails, loadProperties is never reached and
      // _properties stays as it was.
      fis = new FileInputStream(f);
      props.load(fis);
    }
    finally {
      IOUtils.closeQuietly(fis);
    }

    loadProperties(props);
  }

  /**
   * Rebuilds the settings in a fixed order: defaults, copied values, checked numbers, derived pool
   * sizes, database-type rules, then central reports. The pool derivation reads thread counts that
   * must be copied first. The internal-database branch runs after the file values so its embedded
   * settings take precedence.
   */
  @GuardedBy("this")
  private void loadProperties(Properties propsIn) {
    loadDefaultValues();
    // Cleared up front so that removed ids, or a disabled central reports feature, leave no old
    // entries behind.
    _centralReportsDatabaseConfigById.clear();

    // Keys are trimmed and lowercased so that ' Database.URL' still matches 'database.url'. Values
    // are copied unchanged and trimmed later by the load helpers. The central reports scan below
    // reads propsIn instead, where keys keep their original case.
    Properties props = new Properties();
    for (Map.Entry<Object, Object> entry : propsIn.entrySet()) {
      String key = ((String)entry.getKey()).trim().toLowerCase();
      props.setProperty(key, (String)entry.getValue());
    }

    loadPropertyIfProvided(props, PROP_DB_LOCAL_DRIVER);
    loadPropertyIfProvided(props, PROP_DB_LOCAL_URL);
    loadPropertyIfProvided(props, PROP_DB_LOCAL_USERNAME);
    loadPropertyIfProvided(props, PROP_DB_LOCAL_PASSWORD);

    loadBoolPropertyIfProvided(props, PROP_DB_BACKUP_BEFORE_UPGRADE);
    loadPropertyIfProvided(props, PROP_ADMIN_USERNAME);
    loadPropertyIfProvided(props, PROP_ADMIN_PASSWORD);

    // Falls back to the default Internal when the key is absent. A present but blank or unknown
    // value makes normaliseDBType throw ConfigException, which ends the load.
    _properties.setProperty(PROP_DB_LOCAL_TYPE, normaliseDBType(props.getProperty(PROP_DB_LOCAL_TYPE, _properties.getProperty(PROP_DB_LOCAL_TYPE))));

    // Some special types.
    if (props.containsKey(PROP_SERVER_PORT)) {
      // Parsed rather than copied. An invalid value logs a warning and keeps the default, and a
      // valid one is stored in canonical form, so ' 08080' becomes '8080'.
      String temp = StringUtils.trimToEmpty(props.getProperty(PROP_SERVER_PORT));
      try {
        int port = Integer.parseInt(temp);
        _properties.setProperty(PROP_SERVER_PORT, String.valueOf(port));
      }
      catch (NumberFormatException e) {
        logger.warn("Invalid port number '" + temp + "' in config file, using default.");
      }
    }

    // Same handling as the main port.
    if (props.containsKey(PROP_SERVER_SSL_PORT)) {
      String temp = StringUtils.trimToEmpty(props.getProperty(PROP_SERVER_SSL_PORT));
      try {
        int port = Integer.parseInt(temp);
        _properties.setProperty(PROP_SERVER_SSL_PORT, String.valueOf(port));
      }
      catch (NumberFormatException e) {
        logger.warn("Invalid ssl port number '" + temp + "' in config file, using default.");
      }
    }

    loadPropertyIfProvided(props, PROP_SERVER_SSL_KEYSTORE);
    loadPropertyIfProvided(props, PROP_SERVER_SSL_KEYSTORE_PWD);
    loadPropertyIfProvided(props, PROP_SERVER_SSL_KEY_PWD);

    // Copied as trimmed text without a number check. The int getters parse these values.
    loadPropertyIfProvided(props, PROP_SERVER_MAX_THREADS);
    loadPropertyIfProvided(props, PROP_SERVER_MIN_THREADS);
    loadPropertyIfProvided(props, PROP_SERVER_MAX_IDLE_TIME);
    loadPropertyIfProvided(props, PROP_SERVER_USE_NON_BLOCKING_IO);
    loadPropertyIfProvided(props, PROP_SERVER_FORCE_HOST_HEADER);
    loadPropertyIfProvided(props, PROP_SERVER_LOG_WEB_REQUESTS);
    loadPropertyIfProvided(props, PROP_SERVER_LISTEN_INTERFACE);

    // These are parsed here, unlike the thread settings above, so a bad number is logged and
    // skipped.
    loadIntPropertyIfProvided(props, PROP_CLIENT_RPC_MAX_THREADS);
    loadIntPropertyIfProvided(props, PROP_PRINT_PROVIDER_RPC_MAX_THREADS);

    loadIntPropertyIfProvided(props, PROP_DB_POOL_MIN_SIZE);
    loadIntPropertyIfProvided(props, PROP_DB_POOL_MAX_SIZE);
    loadIntPropertyIfProvided(props, PROP_DB_POOL_MAX_IDLE_SECS);
    loadIntPropertyIfProvided(props, PROP_DB_POOL_MAX_IDLE_SECS_EXCESS_CONNECTIONS);
    loadIntPropertyIfProvided(props, PROP_DB_POOL_TEST_PERIOD_SECS);

    loadPropertyIfProvided(props, PROP_ENABLE_HTTP_ON_PORT_80);
    loadPropertyIfProvided(props, PROP_ENABLE_HTTPS_ON_PORT_443);

    String maxPoolStr = _properties.getProperty(PROP_DB_POOL_MAX_SIZE);
    int maxPoolSize = -1;
    if (StringUtils.isNotBlank(maxPoolStr)) {
      try {
        maxPoolSize = Integer.parseInt(maxPoolStr);
      }
      catch (NumberFormatException nfe) {
        // Safe to ignore
      }
    }

    // Worked example with 8000 server threads and no overrides: print provider threads are 2000,
    // 2000 * 1.1 = 2200, capped at 500, and 500 / 1.25 = 400. With 800 server threads: 200, then
    // 220, then 220 / 1.25 = 176.
    if (maxPoolSize <= 0) {
      // No valid max pool size set - derive it from the print provider thread count plus 10%,
      // capped at 500, then divided by 1.25.
      int printProvMaxThreads = getPrintProviderRPCHandlerMaxThreads();
      final int BUFFER = 500;
      int targetTotalSize = Math.min(BUFFER, (int)(printProvMaxThreads * 1.1));
      maxPoolSize = (int)(targetTotalSize / 1.25);
      _properties.setProperty(PROP_DB_POOL_MAX_SIZE, String.valueOf(maxPoolSize));
    }

    // The secondary pool min and max sizes are a quarter of the main pool min and max sizes.
    try {
      // Example: a minimum of 5 gives 5 / 4 = 1, and a maximum of 400 gives 100. Integer division
      // gives 0 for values below 4, so each result is raised to at least 1. A failed parse logs a
      // warning and leaves the secondary size unset.
      String minPoolSizeStr = _properties.getProperty(PROP_DB_POOL_MIN_SIZE);
      int secPoolMinSize = Integer.parseInt(minPoolSizeStr) / 4;
      secPoolMinSize = Math.max(1, secPoolMinSize); // Make sure it is at least 1
      _properties.setProperty(PROP_DB_POOL_SECONDARY_MIN_SIZE, String.valueOf(secPoolMinSize));
    }
    catch (NumberFormatException nfe) {
      logger.warn("Invalid setting for " + PROP_DB_POOL_MIN_SIZE + " in server.properties, ignoring.");
    }

    try {
      String maxPoolSizeStr = _properties.getProperty(PROP_DB_POOL_MAX_SIZE);
      int secPoolMaxSize = Integer.parseInt(maxPoolSizeStr) / 4;
      secPoolMaxSize = Math.max(1, secPoolMaxSize); // Make sure it is at least 1
      _properties.setProperty(PROP_DB_POOL_SECONDARY_MAX_SIZE, String.valueOf(secPoolMaxSize));
    }
    catch (NumberFormatException nfe) {
      logger.warn("Invalid setting for " + PROP_DB_POOL_MAX_SIZE + " in server.properties, ignoring.");
    }

    // For Internal, the driver, URL, credentials and type from the file are replaced by the
    // embedded Derby values, so later reads never see Internal.
    if (getDatabaseType().equalsIgnoreCase(DB_TYPE_INTERNAL)) {
      logger.debug("Using internal database");
      _properties.setProperty(PROP_DB_LOCAL_TYPE, INTERNAL_TYPE);
      _properties.setProperty(PROP_DB_LOCAL_DRIVER, INTERNAL_DRIVER);
      _properties.setProperty(PROP_DB_LOCAL_URL, INTERNAL_URL);
      _properties.setProperty(PROP_DB_LOCAL_USERNAME, INTERNAL_USERNAME);
      _properties.setProperty(PROP_DB_LOCAL_PASSWORD, INTERNAL_PASSWORD);

      // Turn connection testing off for the internal database.
      _properties.setProperty(PROP_DB_POOL_TEST_PERIOD_SECS, "0");

      // Derby's home is data/internal under the server home.
      String derbyHome = new File(getServerHome(), "data/internal").getAbsolutePath();
      // Sets the JVM-wide derby.system.home to the absolute data/internal path under the server
      // home.
      System.setProperty("derby.system.home", derbyHome);
    }
    else {
      // An external database needs both a URL and a driver class. A blank value ends the load with
      // ConfigException.
      String dbURL = StringUtils.trimToEmpty(_properties.getProperty(PROP_DB_LOCAL_URL));
      String dbDriver = StringUtils.trimToEmpty(_properties.getProperty(PROP_DB_LOCAL_DRIVER));

      if (StringUtils.isBlank(dbURL)) {
        throw new ConfigException("Missing required '" + PROP_DB_LOCAL_URL + "' setting in server.properties file.");
      }
      if (StringUtils.isBlank(dbDriver)) {
        throw new ConfigException("Missing required '" + PROP_DB_LOCAL_DRIVER + "' setting in server.properties file.");
      }

      if (getDatabaseType().equalsIgnoreCase(DB_TYPE_SQL_SERVER)) {
        // sendStringParametersAsUnicode=[true|false] tells the jTDS driver whether String
        // parameters are sent as Unicode or as 8-bit data.

        String sqlServerURL = StringUtils.trimToEmpty(_properties.getProperty(PROP_DB_LOCAL_URL));

        // Only set to false if the user has not set this explicitly in the config file.
        if (!sqlServerURL.toLowerCase().contains("sendstringparametersasunicode=")) {
          if (!sqlServerURL.endsWith(";")) {
            sqlServerURL += ';';
          }
          sqlServerURL += "sendStringParametersAsUnicode=false";

          _properties.setProperty(PROP_DB_LOCAL_URL, sqlServerURL);
        }

        // Add a default socketTimeout unless the user has set one.
        String noTimeOutURL = sqlServerURL;
        // The snapshot is taken after the unicode option may have been added, so the maintenance
        // URL keeps that option but not the timeout. If the user already set socketTimeout, the
        // maintenance URL is filled from the main URL below.
        if (!sqlServerURL.toLowerCase().contains("sockettimeout=")) {
          if (!sqlServerURL.endsWith(";")) {
            sqlServerURL += ';';
          }
          sqlServerURL += "socketTimeout=600";

          _properties.setProperty(PROP_DB_LOCAL_URL, sqlServerURL);

          // The maintenance URL keeps the version without the socket timeout.
          _properties.setProperty(PROP_DB_MAINTENANCE_URL, noTimeOutURL);
        }
      }
    }

    // If the maintenance URL is blank just default to what the current URL is
    if (StringUtils.isBlank(_properties.getProperty(PROP_DB_MAINTENANCE_URL))) {
      // Runs for every database type. For the internal database this makes the maintenance URL the
      // embedded URL.
      _properties.setProperty(PROP_DB_MAINTENANCE_URL, _properties.getProperty(PROP_DB_LOCAL_URL));
    }

    // Now load central reports configuration for all dbs
    loadPropertyIfProvided(props, PROP_CR_ENABLED);
    // Reads the raw file value, not _properties, to decide whether to build the list. If nothing
    // is built, the map stays empty after the clear above.
    if (StringDataUtils.stringToBoolean(props.getProperty(PROP_CR_ENABLED), true)) {

      // The TreeMap keeps database ids sorted, which fixes the order of the remote entries. For
      // example, 'central-reports.database.site2.url' is filed under id 'site2' with its full key.
      Map<String, Map<String, String>> configByDatabaseId = Maps.newTreeMap();
      // Now build central reports config
      for (Map.Entry<Object, Object> entry : propsIn.entrySet()) {
        String key = (String)entry.getKey();
        if (key.startsWith(PROP_CR_DATABASE_PREFIX)) {
          String databaseId = StringUtils.substringBetween(key, PROP_CR_DATABASE_PREFIX, ".");
          Map<String, String> configForDatabaseId = configByDatabaseId.get(databaseId);
          if (configForDatabaseId == null) {
            configForDatabaseId = Maps.newHashMap();
            configByDatabaseId.put(databaseId, configForDatabaseId);
          }

          // Blank values are stored as null, so missing and empty settings look the same later.
          String value = StringUtils.trimToNull((String)entry.getValue());
          configForDatabaseId.put(key, value);
        }
      }

      CentralReportsDatabaseConfig localDbConfig = null;
      Map<String, CentralReportsDatabaseConfig> remoteConfigById = Maps.newLinkedHashMap();

      // Detect if local database configured. 
      for (Map.Entry<String, Map<String, String>> e : configByDatabaseId.entrySet()) {
        // Every entry takes its type and driver from the main local database. Only the label, URL
        // and credentials come from the id's own keys.
        String databaseId = e.getKey();
        Map<String, String> config = e.getValue();
        String prefix = PROP_CR_DATABASE_PREFIX + databaseId + ".";

        String type = getDatabaseType();
        String driver = getDatabaseDriver();
        String label = config.get(prefix + PROP_DB_LABEL_SUFFIX);

        if (databaseId.equals(CENTRAL_REPORTS_LOCAL_DB_ID)) {
          // The include flag is read from the local id's own map, under its full key.
          boolean enabled = StringDataUtils.stringToBoolean(config.get(PROP_CR_DATABASE_LOCAL_INCLUDE), true);
          if (!enabled) {
            // User has excluded the local db from the reports.
            continue;
          }

          // The local entry reuses the main database URL and credentials and ignores any url,
          // username or password keys under the local id.
          String jdbcUrl = getDatabaseURL();
          String username = getDatabaseUsername();
          String password = getDatabasePassword();

          // Just use the same user name and password used for the local db, don't look at config settings.
          localDbConfig = new CentralReportsDatabaseConfig(databaseId, type, driver, label, jdbcUrl, username, password);

        }
        else {
          // Remote entries take the URL and credentials from their own keys. A missing key becomes
          // null in the config object.
          String jdbcUrl = e.getValue().get(prefix + PROP_DB_URL_SUFFIX);
          String username = e.getValue().get(prefix + PROP_DB_USERNAME_SUFFIX);
          String password = e.getValue().get(prefix + PROP_DB_PASSWORD_SUFFIX);

          CentralReportsDatabaseConfig dc = new CentralReportsDatabaseConfig(
              databaseId,
              type,
              driver,
              label,
              jdbcUrl,
              username,
              password);

          // Each id appears once as a key of the sorted map, so each remote id gives exactly one
          // entry.
          remoteConfigById.put(databaseId, dc);
        }
      }

      // Keep the order 
      if (localDbConfig != null && remoteConfigById.size() > 0) {
        // Local db configured and others. Therefore add the local db. 
        _centralReportsDatabaseConfigById.put(CENTRAL_REPORTS_LOCAL_DB_ID, localDbConfig);
      }

      // The local entry is added only when at least one remote database exists, so a local block
      // on its own leaves the map empty. Adding it before putAll keeps it ahead of the remote ids
      // in iteration order.
      _centralReportsDatabaseConfigById.putAll(remoteConfigById);
    }

  }

  /**
   * Example: ' postgresql ' trims to 'postgresql' and matches PostgreSQL, and 'oracle' matches
   * Oracle and is then stored as 'Oracle9'. An unknown, blank or null value throws ConfigException
   * listing the allowed types.
   */
  private String normaliseDBType(String dbType) {
    // Match the configured type case-insensitively against the allowed types.
    String result = null;
    if (StringUtils.isNotBlank(dbType)) {
      dbType = dbType.trim();
      for (int i = 0; i < ALLOWED_DB_TYPES.length; i++) {
        String allowedType = ALLOWED_DB_TYPES[i];
        if (allowedType.equalsIgnoreCase(dbType)) {
          result = allowedType;
          break;
        }
      }
    }

    if (result == null) {
      throw new ConfigException(
          "Invalid database type property (" + PROP_DB_LOCAL_TYPE + "=" + dbType + "). Expecting " + StringUtils.join(ALLOWED_DB_TYPES, ", ")
          + ".");
    }
    else if (result.equals(DB_TYPE_ORACLE)) {
      // Oracle is stored as "Oracle9".
      result = "Oracle9";
    }

    return result;
  }

  /**
   * Copies the trimmed value when it is not blank. A blank or absent file value leaves the current
   * value in place rather than clearing it.
   */
  private void loadPropertyIfProvided(Properties from, String key) {
    String value = StringUtils.trimToNull(from.getProperty(key));
    if (value != null) {
      _properties.setProperty(key, value);
    }
  }

  /**
   * Stores the parsed form, so ' 007' becomes '7'. Text that is not a number, or is outside the
   * int range, is logged and skipped.
   */
  private void loadIntPropertyIfProvided(Properties from, String key) {
    String value = StringUtils.trimToNull(from.getProperty(key));
    if (value != null) {
      try {
        int intValue = Integer.parseInt(value);
        _properties.setProperty(key, String.valueOf(intValue));
      }
      catch (NumberFormatException e) {
        logger.warn("Invalid config value '" + key + "'. The value '" + value + "' is not a valid number. " + "The default will be used.");
      }
    }
  }

  /**
   * Only the first character, upper-cased, decides. 'yes', 'true' and '1' become Y, 'no', 'false'
   * and '0' become N, and anything else logs a warning and keeps the current value.
   */
  private void loadBoolPropertyIfProvided(Properties from, String key) {
    String value = StringUtils.trimToNull(from.getProperty(key));
    if (value != null) {
      try {
        char ch = value.toUpperCase().charAt(0);
        if (ch == 'Y' || ch == 'T' || ch == '1') {
          _properties.setProperty(key, "Y");
        }
        else if (ch == 'N' || ch == 'F' || ch == '0') {
          _properties.setProperty(key, "N");
        }
        else {
          logger.warn(
              "Invalid config value '" + key + "'. The value '" + value + "' is not a valid boolean. " + "Expecting Y/N.  The default will be used.");
        }
      }
      catch (NumberFormatException e) {
        logger.warn("Invalid config value '" + key + "'. The value '" + value + "' is not a value number. " + "The default will be used.");
      }
    }
  }

  /**
   * Returns a clone, so callers can change their copy without affecting the live settings.
   */
  public Properties getProperties() {
    return (Properties)_properties.clone();
  }

  /**
   * Stores the hash, not the plain password, both in memory and in the loaded file. A write
   * failure is only logged, and the in-memory values stay updated. A successful write changes the
   * file's modified time, so the next unforced load rereads it.
   */
  public synchronized void saveAdminUserAndPassword(String adminUser, String adminPassword) {
    _properties.setProperty(PROP_ADMIN_USERNAME, adminUser);
    String passwordHash = CryptoUtils.getHashedAdminPassword(adminUser, adminPassword);
    _properties.setProperty(PROP_ADMIN_PASSWORD, passwordHash);

    Properties updated = new Properties();
    updated.setProperty(PROP_ADMIN_USERNAME, adminUser);
    updated.setProperty(PROP_ADMIN_PASSWORD, passwordHash);

    try {
      PropertiesUtils.saveUpdatedProperties(_loadedConfigFile, updated);
    }
    catch (IOException e) {
      // Just log the error
      logger.error("Unable to save admin user and password.", e);
    }
  }

  /**
   * Writes the file first. An IOException propagates before _properties changes. The values go
   * into memory exactly as given, without the type normalisation and internal-database rules that
   * a reload would apply.
   */
  public synchronized void saveDatabaseSettings(String type, String driver, String url, String username, String password) throws IOException {
    Properties updated = new Properties();

    updated.setProperty(PROP_DB_LOCAL_TYPE, type);
    updated.setProperty(PROP_DB_LOCAL_DRIVER, driver);
    updated.setProperty(PROP_DB_LOCAL_URL, url);
    updated.setProperty(PROP_DB_LOCAL_USERNAME, username);
    updated.setProperty(PROP_DB_LOCAL_PASSWORD, password);

    PropertiesUtils.saveUpdatedProperties(_loadedConfigFile, updated);

    _properties.putAll(updated);
  }

  /**
   * Same check, but the stored value itself is not accepted as the password.
   */
  public boolean isValidAdminPassword(String adminUserIn, String adminPasswordIn) {
    return isValidAdminPassword(adminUserIn, adminPasswordIn, false);
  }

  /**
   * Reloads the file, refuses when either stored value is blank, and compares user names ignoring
   * case. If the stored password starts with 'HASH:', the input is hashed and compared; otherwise
   * the comparison is exact. The hash uses the stored user name, so an input name in different
   * case still hashes the same.
   */
  public boolean isValidAdminPassword(String adminUserIn, String adminPasswordIn, boolean allowExactMatchToHash) {

    // Refresh.. in case they have changed the file on the fly
    loadConfigFileFromHomeDir(false);

    String adminUser = _properties.getProperty(PROP_ADMIN_USERNAME);
    String adminPasswordRaw = _properties.getProperty(PROP_ADMIN_PASSWORD);

    if (StringUtils.isBlank(adminUser) || StringUtils.isBlank(adminPasswordRaw)) {
      logger.warn("Admin user/password not configured. To use default admin user set values '" + PROP_ADMIN_USERNAME + "' and '" + PROP_ADMIN_PASSWORD
          + "' in property file.");
      return false;
    }

    // Check user matches (case insensitive).
    if (!StringUtils.equalsIgnoreCase(adminUserIn, adminUser)) {
      return false;
    }

    // Optionally accept the stored value exactly as given, before hashing.
    if (allowExactMatchToHash && StringUtils.equals(adminPasswordIn, adminPasswordRaw)) {
      // With allowExactMatchToHash set, giving the stored value itself, including any hash prefix,
      // counts as a match.
      return true;
    }

    boolean success;

    if (adminPasswordRaw.startsWith("HASH:")) {
      String adminPasswordHashed = CryptoUtils.getHashedAdminPassword(adminUser, adminPasswordIn);
      success = StringUtils.equals(adminPasswordRaw, adminPasswordHashed);
    }
    else {
      success = StringUtils.equals(adminPasswordIn, adminPasswordRaw);
    }

    if (!success) {
      logger.debug("Failed to authenticate as built-in admin user.");
    }

    return success;
  }

  /**
   * True when the server.home system property ends with 'working'. After a load, this is the
   * canonical home written by loadConfigFileFromHomeDir.
   */
  public boolean isRunningInDevelopmentEnvironment() {
    return StringUtils.endsWith(System.getProperty(PROP_SERVER_HOME), "working");
  }

  /**
   * Reads the flag under the same lock that setServerStarted writes it with.
   */
  public boolean isServerStarted() {
    synchronized (_serverStartedLock) {
      return _serverStarted;
    }
  }

  /**
   * @return 0 or the time the service was started.
   */
  public long getServerStartedTime() {
    synchronized (_serverStartedLock) {
      return _serverStartedTime;
    }
  }

  /**
   * Records the time and wakes every thread blocked in waitForServerToStart. Calling it again
   * moves the start time forward.
   */
  public void setServerStarted() {
    synchronized (_serverStartedLock) {
      _serverStarted = true;
      _serverStartedTime = System.currentTimeMillis();
      _serverStartedLock.notifyAll();
    }
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(
      value = "WA_NOT_IN_LOOP",
      justification = "Intended to wait just once at application server startup")

  public void waitForServerToStart() {
    // Returns at once if startup is already marked. On interrupt, it restores the thread's
    // interrupt flag and returns without startup having happened.
    synchronized (_serverStartedLock) {
      if (!_serverStarted) {
        try {
          logger.debug("waiting for server start");
          _serverStartedLock.wait();
          logger.debug("server started, finished wait");
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Example: started at 1000 ms, millis 5000 and now 3000 gives a 3000 ms sleep. If startup has
   * not been marked when the wait returns, waitTime stays -1 and there is no sleep.
   */
  public void waitForServerToStartPlusDelay(int millis) {
    waitForServerToStart();
    long waitTime = -1;
    synchronized (_serverStartedLock) {
      if (_serverStarted) {
        long waitUntil = _serverStartedTime + millis;
        waitTime = waitUntil - System.currentTimeMillis();
      }
    }

    if (waitTime > 0) {
      logger.debug("Waiting for " + millis + " after start time. Time remaining: " + waitTime);
      try {
        Thread.sleep(waitTime);
      }
      catch (InterruptedException e) {}
    }
  }

  /**
   * Captured from Locale.getDefault when the instance is created, unless replaced later.
   */
  public synchronized Locale getInitialSystemLocale() {
    return _initialSystemLocale;
  }

  /**
   * Rejecting null keeps getInitialSystemLocale from ever returning null.
   */
  public synchronized void setInitialSystemLocale(Locale initialSystemLocale) {
    if (initialSystemLocale == null) {
      throw new NullPointerException("Initial system locale cannot be set to null.");
    }

    _initialSystemLocale = initialSystemLocale;
  }

  public synchronized String getLoadedConfigFile() {
    return _loadedConfigFile;
  }

  /**
   * Locates the server bin dir for the current platform.
   * The caller must check whether the bin dir exists.
   */
  public synchronized String getServerBinDirForPlatform() {
    // Example: on Linux where os.arch contains '64', such as 'amd64', the result is
    // <home>/bin/linux-x64. Any other Linux arch gets bin/linux-i686.
    String serverHome = getServerHome();

    String binPathRel;

    if (SystemUtils.IS_OS_WINDOWS) {
      binPathRel = "bin/win";
    }
    else if (SystemUtils.IS_OS_MAC) {
      binPathRel = "bin/mac";
    }
    else if (SystemUtils.IS_OS_LINUX) {
      if (StringUtils.contains(SystemUtils.OS_ARCH, "64")) {
        binPathRel = "bin/linux-x64";
      }
      else {
        binPathRel = "bin/linux-i686";
      }
    }
    else {
      // Unknown platform, fall back to the plain bin dir
      logger.error("Unknown platform, cannot determine server bin dir!");
      binPathRel = "bin";
    }

    File binPath = new File(serverHome, binPathRel);
    try {
      return binPath.getCanonicalPath();
    }
    catch (IOException ioe) {
      // Fall back to the absolute path.
      return binPath.getAbsolutePath();
    }
  }

  /**
   * Reads the copy held in _properties, which loadProperties fills from the file when the key is
   * set.
   */
  public boolean isCentralReportsEnabled() {
    boolean enabled = StringDataUtils.stringToBoolean(_properties.getProperty(PROP_CR_ENABLED), true);
    return enabled;
  }

  /**
   * Reloads if the file changed, then returns a new list in map order: the local entry first when
   * present, then the remote ids sorted. Changing the list does not affect the stored map.
   */
  public List<CentralReportsDatabaseConfig> getAllCentralReportsDatabaseConfig() {
    loadConfigFileFromHomeDir(false);
    // Just to take account of changes made to file on the fly at runtime. 
    List<CentralReportsDatabaseConfig> configs = Lists.newArrayList(_centralReportsDatabaseConfigById.values());
    return configs;
  }

  /**
   * Returns null for an unknown id. It also returns null for 'local' when the local database was
   * excluded or has no remote companions.
   */
  @CheckForNull
  public CentralReportsDatabaseConfig getCentralReportsDatabaseConfig(String id) {
    loadConfigFileFromHomeDir(false);
    CentralReportsDatabaseConfig config = _centralReportsDatabaseConfigById.get(id);
    return config;
  }

  /**
   * Fixed record of one central reports database. Optional strings are trimmed, and blank ones are
   * stored as null.
   */
  public static class CentralReportsDatabaseConfig {
    private final String _id;
    private final String _type;
    private final String _driver;
    @CheckForNull
    private final String _label;
    @CheckForNull
    private final String _jdbcUrl;
    @CheckForNull
    private final String _username;
    @CheckForNull
    private final String _password;

    public CentralReportsDatabaseConfig(
        String id, String type, String driver, @Nullable String label, @Nullable String jdbcUrl, @Nullable String username, @Nullable String password) {

      _id = id;
      _type = type;
      _driver = driver;
      _label = StringUtils.trimToNull(label);
      _jdbcUrl = StringUtils.trimToNull(jdbcUrl);
      _username = StringUtils.trimToNull(username);
      _password = StringUtils.trimToNull(password);
    }

    /**
     * True only for the id 'local', which loadProperties uses for the entry built from the main
     * database settings.
     */
    public boolean isLocalServer() {
      boolean local = _id.equals(CENTRAL_REPORTS_LOCAL_DB_ID);
      return local;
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

    @CheckForNull
    public String getLabel() {
      return _label;
    }

    @CheckForNull
    public String getJdbcUrl() {
      return _jdbcUrl;
    }

    @CheckForNull
    public String getUsername() {
      return _username;
    }

    @CheckForNull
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

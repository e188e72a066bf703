/*
 * Loads the server's start-up settings from server.properties and an optional
 * site-server.properties in the config home, decrypts values marked ENCRYPTED:, and serves them
 * through typed getters. Each load builds a staging instance: defaults go in first, then values
 * from the merged files override them, then database settings are adjusted, and finally keys with
 * no default or known slot are split off into a separate extras set. The staged sets are then
 * swapped into this instance. The save methods write keys to a file, patch the in-memory sets and
 * call reloadConfig, which reloads only when a file's modification time has moved past the time
 * recorded at the last load. One lazily created instance is shared process-wide, and a separate
 * monitor lets threads block until setServerStarted is called.
 */
package biz.brarorex.pcng.boot;

import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.util.AESEncrp;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ConfigFile;
import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootConfig extends JreCompatibleLocaleApplication {

  private static final Logger logger = LoggerFactory.getLogger(BootConfig.class);
  /**
   * Both files are resolved in the config home. The site file is optional; server.properties is
   * read on every load.
   */
  static final String CONF_FILE_NAME = "server.properties";
  static final String SITE_CONF_FILE_NAME = "site-server.properties";

  /**
   * Returned by getHttpRequestAllowedMethods when no value is configured, and joined with commas
   * as the default for server.request-methods-allowed.
   */
  private static final List<String> DEFAULT_REQUEST_METHODS = Arrays.asList("GET", "POST", "HEAD",
      "PUT", "PATCH", "DELETE", "OPTIONS", "COPY", "LOCK", "MKCOL", "MOVE", "PROPFIND",
      "PROPPATCH", "UNLOCK");

  /**
   * Volatile so the double-checked read in getInstance, made without the lock, sees a fully
   * constructed object once another thread has assigned it inside the synchronized block.
   */
  private static volatile BootConfig instance;

  /**
   * Canonical path, or the working directory when the given home is missing or not a directory;
   * the config home falls back to this value.
   */
  private final String serverHome;
  private final String serverConfigHome;
  private final boolean isRunningInDevelopmentEnvironment;
  /**
   * Path of the server.properties that was last loaded. The save methods write to it. It stays
   * null on instances built with loadConfigFiles false, such as the ones made by the test factory.
   */
  private String loadedConfigFile;

  /**
   * Newer of the two files' modification times at the last successful load. It starts at zero and
   * is compared against the files' times in reloadConfig.
   */
  @GuardedBy("this")
  private long configLastModifiedTime;

  /**
   * Dedicated monitor for the start-up flag, so waiting and signalling never contend with the
   * synchronized configuration methods on this.
   */
  private final Object serverStartedLock = new Object();
  private boolean serverStarted;
  private long serverStartedTime;

  /**
   * Also the fallback when a configured strength lies outside 4..31; see
   * getUserCardPinHashEncodeStrength.
   */
  public static final int DEFAULT_CARD_PIN_HASH_ENCODE_STRENGTH = 12;
  public static final int DEFAULT_INTERNAL_USER_PASSWORD_HASH_ENCODE_STRENGTH = 12;

  /**
   * Both references are replaced whole by loadConfig. The copy getters read the current reference
   * once, while the setters and save methods mutate the current object in place.
   */
  private volatile Properties knownProperties = new Properties();
  private volatile Properties extraProperties = new Properties();

  /**
   * Passed to AESEncrp for both decrypting at load and encrypting in encryptAndSaveStringProperty.
   */
  private static final String ENCRYPT_KEY= "REPLACE_WITH_KEY";

  /**
   * Marks a stored value as encrypted. It is added in front of the cipher text when saving and
   * stripped before decrypting.
   */
  private static final String PREFIX_ENCRYPTED = "ENCRYPTED:";

  // -------------------------------------
  // Singleton factory
  // -------------------------------------

  public static BootConfig getInstance() {
    // The first check skips locking once the instance exists. The second check, made under the
    // class lock, stops two racing threads from both constructing and loading.
    if (instance == null) {
      synchronized (BootConfig.class) {
        if (instance == null) {
          // server.home may be null here; the constructor then falls back to the current
          // directory.
          String serverHome = System.getProperty("server.home");
          String serverConfigHome = System.getProperty("server.config-home");
          // The config home is taken from the environment variable of the same name only when the
          // system property is missing or empty.
          if (Strings.isNullOrEmpty(serverConfigHome)) {
            serverConfigHome = System.getenv("server.config-home");
            if (serverConfigHome != null)
              logger.info("Server config home loaded from environment: {}", serverConfigHome);
          }
          // Passing true loads the files in the constructor. If loading throws ConfigException,
          // the field stays null and the next call tries again.
          instance = new BootConfig(serverHome, serverConfigHome, true);
          // Runs once, inside the lock, right after the instance is published.
          BootConfigWatcher.configureFileChangeMonitor(instance);
        }
      }
    }
    return instance;
  }

  /**
   * Returns whatever is installed, possibly null, and never creates an instance.
   */
  @VisibleForTesting
  public static synchronized BootConfig getTestInstance() {
    return instance;
  }

  @VisibleForTesting
  public static synchronized void setTestInstance(BootConfig testInstance) {
    instance = testInstance;
  }

  /**
   * Builds an instance from the given properties without reading any file, decrypting values,
   * setting server.home or registering a watcher. Its sets are filled in place rather than staged,
   * and it replaces the shared singleton.
   */
  @VisibleForTesting
  public static synchronized BootConfig setTestInstance(String homeDir,
      Properties serverProperties) {
    // Throws IllegalArgumentException when homeDir is null or does not exist.
    Preconditions.checkArgument(homeDir != null && (new File(homeDir).exists()),
        "Invalid custom home directory: %s", homeDir);
    logger.error("BootConfig.setTestInstance(homeDir={}, serverProperties={}) was used", homeDir,
        serverProperties);
    instance = new BootConfig(homeDir, null, false);
    NormalizedProperties normalized = NormalizedProperties.of(serverProperties);
    instance.loadDefaultValues();
    instance.copyKnownProperties(normalized);
    instance.copyExtraProperties(normalized);
    instance.adjustDatabaseProperties();
    return instance;
  }

  // -------------------------------------
  // Implementation
  // -------------------------------------

  BootConfig(String serverHome, String serverConfigHome, boolean loadConfigFiles) {
    // A server home that does not exist or is not a directory is discarded with a warning, so the
    // working directory is used instead.
    if (serverHome != null) {
      File homeDirFile = new File(serverHome);
      if (homeDirFile.exists() == false || homeDirFile.isDirectory() == false) {
        logger.warn("Specified server.home does not exist, using current dir.");
        serverHome = null;
      } else {
        // The canonical form resolves ".." and links; if that fails, safeGetCanonicalPath returns
        // the absolute path.
        serverHome = safeGetCanonicalPath(homeDirFile);
      }
    }
    if (serverHome == null) {
      // new File("") resolves to the process working directory.
      serverHome = safeGetCanonicalPath(new File(""));
    }
    this.serverHome = serverHome;
    logger.debug("Using home directory: {}", this.serverHome);

    // An empty or null override means the config files live directly in the server home. A
    // non-empty override is not checked for existence here.
    if (Strings.isNullOrEmpty(serverConfigHome)) {
      this.serverConfigHome = this.serverHome;
    } else {
      File configHomeDirFile = new File(serverConfigHome);
      this.serverConfigHome = safeGetCanonicalPath(configHomeDirFile);
      logger.info("Overriding server config home: {}. Server home: {}", this.serverConfigHome,
          this.serverHome);
    }

    // Read once at construction; later reloads create new staging instances but do not change this
    // field on the live instance.
    isRunningInDevelopmentEnvironment = ApplicationInfo.getInstance().isDevelopmentMode();

    // Staging and test instances pass false. Without it, loadConfig's own staging constructor
    // would call loadConfig again without end.
    if (loadConfigFiles) {
      loadConfig();
    }
  }

  /**
   * Reloads only when either file has a time strictly newer than the last load. Example: last load
   * at 1000, server.properties at 1000 and the site file at 1500, so it reloads. A missing site
   * file borrows the main file's time, so only server.properties decides in that case.
   */
  public synchronized void reloadConfig() {
    File confFile = new File(getServerConfigHome(), CONF_FILE_NAME);
    File siteConfFile = new File(getServerConfigHome(), SITE_CONF_FILE_NAME);

    long lastModified = confFile.lastModified();
    long siteLastModified = siteConfFile.exists() ? siteConfFile.lastModified() : lastModified;
    if (lastModified <= configLastModifiedTime && siteLastModified <= configLastModifiedTime) {
      logger.debug("Config file not modified, no need to reload from: {}", getServerConfigHome());
      return;
    }

    loadConfig();
  }

  /**
   * Rewrites values in the merged set in place. Each String value carrying the prefix is replaced
   * by its decrypted text. A crypto failure becomes a RuntimeException, which is not caught by
   * loadConfig's IOException handler and so aborts the load with the old settings still live.
   */
  private void ScanAndDecryptAESProps(NormalizedProperties props) {
    props.getProperties().replaceAll((key, value) -> {
      if (value instanceof String && isEncryptedValue((String)value)) {
        try {
          value = AESEncrp.decrypt(((String)value).replace(PREFIX_ENCRYPTED, ""), ENCRYPT_KEY);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
      }

      return value;
    });
  }

  @VisibleForTesting
  public static boolean isEncryptedValue(String value) {
      // Case-sensitive prefix test. A null argument throws NullPointerException; the callers here
      // pass only values that passed an instanceof String check.
      return value.startsWith(BootConfig.PREFIX_ENCRYPTED);
  }

  /**
   * Writes only this one key, with the prefix, through PropertiesUtils.saveUpdatedProperties. The
   * in-memory configuration is not touched until a later reload.
   */
  private void encryptAndSaveStringProperty(String key, String value, String confFileAbsolutePath) throws Exception {
    String encrypt = AESEncrp.encrypt(value, ENCRYPT_KEY);
    Properties updated = new Properties();
    updated.setProperty(key, PREFIX_ENCRYPTED + encrypt);
    PropertiesUtils.saveUpdatedProperties(confFileAbsolutePath, updated);
  }

  /**
   * Only the keys of aesProperties matter; their values are ignored. For each key, a plaintext
   * String value found in either file is encrypted and written back to that same file. Both files
   * are read once before the loop. A missing site file yields an empty set, so nothing is written
   * to it.
   */
  public void ScanAndEncryptAESPProperties(@NotNull Properties aesProperties) throws IOException {
    File confFile = new File(getServerConfigHome(), CONF_FILE_NAME);
    File siteConfFile = new File(getServerConfigHome(), SITE_CONF_FILE_NAME);
    Properties siteServerProperties = siteConfFile.exists() ? loadConfigFile(siteConfFile.getAbsolutePath()) : new Properties();
    Properties serverProperties = loadConfigFile(confFile.getAbsolutePath());
    // A failure on one key or one file is logged and the loop goes on with the next key.
    aesProperties.forEach((key, value) -> {
      try {
        Object siteValue = siteServerProperties.get(key);
        if (siteValue instanceof String && !isEncryptedValue((String)siteValue)) {
            encryptAndSaveStringProperty((String)key, (String)siteValue, siteConfFile.getAbsolutePath());
        }
        Object serverValue = serverProperties.get(key);
        if (serverValue instanceof String && !isEncryptedValue((String)serverValue)) {
          encryptAndSaveStringProperty((String)key, (String)serverValue, confFile.getAbsolutePath());
        }
      } catch (Exception e) {
        logger.error("Failed to scan and encrypt {} property", key, e);
      }
    });
  }

  /**
   * Synchronized with reloadConfig and the save methods, so only one load builds and swaps sets at
   * a time.
   */
  private synchronized void loadConfig() {
    File confFile = new File(getServerConfigHome(), CONF_FILE_NAME);
    File siteConfFile = new File(getServerConfigHome(), SITE_CONF_FILE_NAME);

    String confFilePath = confFile.getAbsolutePath();
    try {
      NormalizedProperties allProperties = new NormalizedProperties();
      // The site file is merged first and server.properties second; only server.properties is
      // required to load.
      if (siteConfFile.exists()) {
        Properties siteServerProperties = loadConfigFile(siteConfFile.getAbsolutePath());
        if (logger.isDebugEnabled()) {
          logProperties("Site server properties", siteServerProperties);
        }
        allProperties.putAll(siteServerProperties);
      }
      Properties serverProperties = loadConfigFile(confFilePath);
      if (logger.isDebugEnabled()) {
        logProperties("Server properties", serverProperties);
      }
      allProperties.putAll(serverProperties);
      // Decryption runs after both files are merged, so encrypted values from either file are
      // covered, and before copying, so getters and the extras see plaintext.
      ScanAndDecryptAESProps(allProperties);
      if (logger.isDebugEnabled()) {
        // Debug output goes through logProperties, which masks only keys ending in "password";
        // other decrypted values are logged as they are.
        logProperties("Merged properties", allProperties.getProperties());
      }

      // Built in a separate instance and then published at once, so readers never see a partly
      // loaded configuration.
      BootConfig staged = new BootConfig(getServerHome(), getServerConfigHome(), false);
      // The order matters: defaults first, file values over them, then database adjustment, which
      // can throw ConfigException before anything is published. Extras are copied last so they are
      // checked against the final set of known keys.
      staged.loadDefaultValues();
      staged.copyKnownProperties(allProperties);
      staged.adjustDatabaseProperties();
      staged.copyExtraProperties(allProperties);

      // Set only after staging succeeded, so a failed load keeps the previous path for the save
      // methods.
      loadedConfigFile = confFilePath;
      // Recorded as a known key on the staged set, after copyExtraProperties has run, so it never
      // appears among the extras.
      staged.knownProperties.setProperty("server.home", getServerHome());
      knownProperties = staged.knownProperties;
      extraProperties = staged.extraProperties;
      System.setProperty("server.home", getServerHome()); // Refresh the java property to update
                                                          // the home
      configLastModifiedTime = siteConfFile.exists() ? //
          Math.max(confFile.lastModified(), siteConfFile.lastModified())
          : confFile.lastModified();

    } catch (IOException e) {
      // The staged sets were never swapped in and the recorded modification time was not updated,
      // so the old configuration stays live and the next reloadConfig tries again.
      logger.error("Unable to load config file: {}.", confFilePath);
      throw new ConfigException("Unable to load application config file. " + e.getMessage(), e);
    }
  }

  /**
   * Builds a masked copy for debug logging. Any String key ending in "password" (any case) with a
   * non-empty value shows as ***, for example database.password and server.ssl.keystore-password.
   * Empty passwords print as empty, and entries whose key or value is not a String are left out.
   */
  private void logProperties(String title, Properties properties) {
    // Mask passwords.
    Properties maskedProperties = new Properties();
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
        if (entry.getKey().toString().toLowerCase().endsWith("password") && !entry.getValue()
            .toString().isEmpty()) {
          maskedProperties.put(entry.getKey(), "***");
        } else
          maskedProperties.put(entry.getKey(), entry.getValue());
      }
    }
    logger.debug("{}: {}", title, maskedProperties);
  }

  public String getServerHome() {
    return serverHome;
  }

  public String getServerConfigHome() {
    return serverConfigHome;
  }

  public boolean isRunningInDevelopmentEnvironment() {
    return isRunningInDevelopmentEnvironment;
  }

  public String getLoadedConfigFile() {
    return loadedConfigFile;
  }

  /**
   * Synchronized because the field is guarded by this and written during loadConfig.
   */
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
   * The flag and the time are set under the monitor, then notifyAll wakes every thread blocked in
   * waitForServerToStart. A second call moves the start time forward.
   */
  public void setServerStarted() {
    synchronized (serverStartedLock) {
      serverStarted = true;
      serverStartedTime = System.currentTimeMillis();
      serverStartedLock.notifyAll();
    }
  }

  /**
   * The while loop re-checks the flag after each wakeup. On interrupt, the method restores the
   * interrupt status and returns, possibly before the server has started.
   */
  public void waitForServerToStart() {
    synchronized (serverStartedLock) {
      if (serverStarted == false) {
        try {
          logger.debug("waiting for server start");
          while (serverStarted == false) {
            serverStartedLock.wait();
          }
          logger.debug("server started, finished wait");
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * The delay is measured from the start time, not from this call. Example: start at 10000, millis
   * 5000 and now 12000 gives a sleep of 3000; at now 16000 the result is negative and no sleep
   * happens. If the wait was interrupted before the start, waitTime stays -1.
   */
  public void waitForServerToStartPlusDelay(int millis) {
    waitForServerToStart();

    // Work out delay time
    long waitTime = -1;
    synchronized (serverStartedLock) {
      if (serverStarted) {
        long waitUntil = serverStartedTime + millis;
        waitTime = waitUntil - System.currentTimeMillis();
      }
    }
    if (waitTime > 0) {
      logger.debug("Waiting for {} after start time. Time remaining: {}", millis, waitTime);
      try {
        Thread.sleep(waitTime);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Returns a copy, so callers cannot change the live set; the volatile field is read once.
   */
  public Properties getKnownProperties() {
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
   * Writes to the loaded server.properties, patches the live extras, then calls reloadConfig. The
   * reload rebuilds from disk only when the write moved the file's modification time past the
   * recorded one.
   */
  public synchronized void saveExtraProperties(Properties updated) throws IOException {
    PropertiesUtils.saveUpdatedProperties(getLoadedConfigFile(), updated);
    extraProperties.putAll(updated);
    reloadConfig();
  }

  /**
   * Patches the live known set directly, so getServerSslCertificateChecks reflects the change even
   * if reloadConfig skips the reload.
   */
  public synchronized void saveSSLServerSettings(boolean sslCertificateChecks) throws IOException {
    Properties updated = new Properties();
    updated.setProperty("server.ssl.certificate-checks",
        StringDataUtils.booleanToString(sslCertificateChecks));
    PropertiesUtils.saveUpdatedProperties(getLoadedConfigFile(), updated);
    knownProperties.putAll(updated);
    reloadConfig();
  }

  /**
   * Passes two comment lines to saveUpdatedProperties along with the three HSTS keys, then patches
   * the live set and reloads.
   */
  public synchronized void saveHSTSServerSettings(boolean enabled, int maxAge,
      boolean includeSubDomains) throws IOException {
    Properties updated = new Properties();
    updated.setProperty("server.ssl.hsts-enabled", StringDataUtils.booleanToString(enabled));
    updated.setProperty("server.ssl.hsts-max-age-secs", String.valueOf(maxAge));
    updated.setProperty("server.ssl.hsts-include-sub-domains",
        StringDataUtils.booleanToString(includeSubDomains));
    PropertiesUtils.saveUpdatedProperties(getLoadedConfigFile(), updated, //
        Arrays.asList("### Configure HSTS ###", "See server.properties template for additional information"));
    knownProperties.putAll(updated);
    reloadConfig();
  }

  /**
   * Written to site-server.properties, not to the loaded file. A null sslPort is stored as an
   * empty string, which parsePortNumber treats as unset, so getPrimaryServerSslPort falls back to
   * server.master.ssl.port.
   */
  public synchronized void savePrimaryServerSettings(String address, Integer port, Integer sslPort)
      throws IOException {
    Properties updated = new Properties();
    updated.setProperty("server.primary.address", address);
    updated.setProperty("server.primary.port", String.valueOf(port));
    updated.setProperty("server.primary.ssl.port", sslPort == null ? "" : String.valueOf(sslPort));

    String siteServerCongFilePath =
        FilenameUtils.concat(getServerConfigHome(), SITE_CONF_FILE_NAME);
    PropertiesUtils.saveUpdatedProperties(siteServerCongFilePath, updated);
    knownProperties.putAll(updated);
    reloadConfig();
  }

  /**
   * Trimmed and upper-cased before the lookup. A missing, blank or unknown value makes valueOf
   * throw IllegalArgumentException, which maps to PRIMARY.
   */
  public ServerType getServerType() {
    try {
      String type = knownProperties.getProperty("server.type");
      return ServerType.valueOf(StringUtils.trimToEmpty(type).toUpperCase());
    } catch (IllegalArgumentException e) {
      return ServerType.PRIMARY;
    }
  }

  /**
   * After a load this parse cannot fail on a missing value: loadDefaultValues sets every key read
   * by Integer.parseInt, and copyIntProperty only stores strings that parsed as integers.
   */
  public int getServerPort() {
    return Integer.parseInt(knownProperties.getProperty("server.port"));
  }

  public int getServerSslPort() {
    return Integer.parseInt(knownProperties.getProperty("server.ssl.port"));
  }

  /**
   * Changes only the live set; the next load rebuilds it from defaults and files.
   */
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

  /**
   * Whitespace is removed, then the value is split on commas. Split drops empty tokens, so "A,
   * B,,C" gives [A, B, C] and the empty default gives an empty array.
   */
  public String[] getServerSslCipherSuites() {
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

  /**
   * Exact "Y" match. This works because copyBooleanProperty has already normalized any Y/T/1 or
   * N/F/0 value from the files to "Y" or "N".
   */
  public boolean getServerSslCertificateChecks() {
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.certificate-checks")));
  }

  public boolean isServerSslFollowClientCipherOrder() {
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.follow-client-cipher-order")));
  }

  public boolean isServerSslSniHostCheckEnabled() {
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.sni-host-check-enabled")));
  }

  public boolean isServerSslDebugOutput() {
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.debug-output")));
  }

  /**
   * @return Whether to enable the TLS session-ticket extension to support Session Resumption.
   */
  public boolean isSessionTicketExtensionEnabled() {
    return "Y"
        .equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.session-ticket-enabled")));
  }

  /**
   * @return Whether to use secure default values for the security-listener.
   */
  public boolean isServerSslUsingStrongDefaults() {
    return "Y"
        .equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.using-strong-defaults")));
  }

  /**
   * @return Whether the Bouncy Castle Crypto Provider should be used by default.
   */
  public boolean isServerUseBouncyCastleCryptoProvider() {
    return "Y"
        .equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.use-bouncy-castle-crypto-provider")));
  }

  public void setServerSslHstsEnabled(boolean enabled) {
    knownProperties.setProperty("server.ssl.hsts-enabled", enabled ? "Y" : "N");
  }

  public boolean isServerSslHstsEnabled() {
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.hsts-enabled")));
  }

  /**
   * Despite the "is" prefix, returns the max-age in seconds; the default is 31536000, which is 365
   * days.
   */
  public int isServerSslHstsMaxAge() {
    return Integer.parseInt(knownProperties.getProperty("server.ssl.hsts-max-age-secs"));
  }

  public boolean isServerSslHstsIncludeSubDomains() {
    return "Y"
        .equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.ssl.hsts-include-sub-domains")));
  }

  /**
   * Logs at info level on every call that returns false.
   */
  public boolean requireCookiesForLogin() {
    boolean requiresCookiesForLogin = "Y"
        .equals(StringUtils.trimToEmpty(knownProperties.getProperty("require-cookies-for-login")));
    if (!requiresCookiesForLogin)
      logger.info("Cookies are not required for login in the configuration,"
          + " session IDs may be visible in URLs...");

    return requiresCookiesForLogin;
  }

  /** @return empty if not configured, otherwise the config value */
  public Optional<Boolean> isServerCookieForceHttpOnly() {
    // Blank means not configured. The default is an empty string, and copyBooleanProperty skips
    // empty or invalid file values, so in those cases this returns an empty Optional; otherwise
    // the value is the normalized "Y" or "N".
    return Optional.ofNullable(StringUtils.trimToNull(knownProperties.getProperty("server.cookies.force-http-only")))
            .map(value -> "Y".equals(value));
  }

  /** @return empty if not configured, otherwise the config value */
  public Optional<Boolean> isServerCookieForceSecure() {
    return Optional.ofNullable(StringUtils.trimToNull(knownProperties.getProperty("server.cookies.force-secure")))
            .map(value -> "Y".equals(value));
  }

  /** @return empty if not configured, otherwise the config value */
  public Optional<String> getServerCookieSessionSameSite() {
    return Optional.ofNullable(
         StringUtils.trimToNull(knownProperties.getProperty("server.cookies.session.same-site")));
  }

  public int getServerMinThreads() {
    return Integer.parseInt(knownProperties.getProperty("server.min-threads"));
  }

  public int getServerMaxThreads() {
    return Integer.parseInt(knownProperties.getProperty("server.max-threads"));
  }

  /**
   * @return Maximum idle time for a connection.
   */
  public int getServerMaxIdleTime() {
    return Integer.parseInt(knownProperties.getProperty("server.max-idle-time"));
  }

  /**
   * @return Maximum thread idle time is the maximum time the extra threads (not the MinThreads
   *         number) can stick around for.
   */
  public int getServerMaxThreadIdleTime() {
    return Integer.parseInt(knownProperties.getProperty("server.max-thread-idle-time"));
  }

  /**
   * @return True if we want to support asynchronous servlet request processing.
   */
  public boolean getServerEnableAsyncRequests() {
    // Compared ignoring case because this key is copied raw by copyProperty, so "y" enables it but
    // "true" does not.
    return "Y".equalsIgnoreCase(
        StringUtils.trimToEmpty(knownProperties.getProperty("server.enable-async-requests")));
  }

  /**
   * @return Host header to force, or null if not set.
   */
  public String getServerForceHostHeader() {
    // Copied raw; the empty default trims to null, meaning no forced header.
    return StringUtils.trimToNull(knownProperties.getProperty("server.force-host-header"));
  }

  /**
   * @return True if we want all web requests to be logged.
   */
  public boolean getServerLogWebRequests() {
    return "Y".equalsIgnoreCase(
        StringUtils.trimToEmpty(knownProperties.getProperty("server.log-web-requests")));
  }

  /**
   * @return the interface which we want the web server to listen to or null if any interface should
   *         be used.
   */
  @Nullable
  public String getListenInterface() {
    return StringUtils.trimToNull(knownProperties.getProperty("server.listen-interface"));
  }

  /**
   * @return non-standard request header size; 0 if not set (normal behaviour).
   */
  public int getRequestHeaderSize() {
    // Copied raw, so it is parsed here. A value that is not a number is logged and 0 is returned,
    // the same as when the key is unset.
    String value = StringUtils.trimToNull(knownProperties.getProperty("server.request-header-size"));
    if (value != null) {
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
        logger.error("Invalid number for config '{}', using default. Value: {}",
            "server.request-header-size", value);
        return 0;
      }
    }
    return 0;
  }

  /**
   * @return List of allowed HTTP request methods.
   */
  public List<String> getHttpRequestAllowedMethods() {
    // Split on commas after removing all whitespace; the fixed default is used only when the
    // trimmed value is blank.
    String value =
        StringUtils.trimToNull(knownProperties.getProperty("server.request-methods-allowed"));
    if (value != null) {
      return Arrays.asList(StringUtils.split(StringUtils.deleteWhitespace(value), ","));
    }

    return DEFAULT_REQUEST_METHODS;
  }

  /**
   * @return the internal state path. This path is defined by the server.internal-state-path
   *         property in the configuration file. If this property is not set, it defaults to
   *         <tt>&lt;internal_path&gt;/state</tt>.
   */
  public String getInternalStatePath() {
    // A relative configured path resolves against the working directory, not the server home.
    String path = StringUtils.trimToNull(knownProperties.getProperty("server.internal-state-path"));
    if (path == null) {
      return new File(getInternalDataPath(), "state").getAbsolutePath();
    }

    return new File(path).getAbsolutePath();
  }

  /**
   * @return <code>true</code> if the default http port 80 is allowed/offered by the server
   */
  public boolean getOfferHTTPOnPort80() {
    // This key has no default and is copied raw, so only an exact "Y" after trimming enables it;
    // "true" or "y" do not.
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.enable-http-on-port-80")));
  }

  /**
   * Sets whether the default http port 80 is offered.
   */
  public void setOfferHTTPOnPort80(boolean value) {
    knownProperties.setProperty("server.enable-http-on-port-80", value ? "Y" : "N");
  }

  /**
   * @return <code>true</code> if the default https port 443 is allowed/offered by the server
   */
  public boolean getOfferHTTPSOnPort443() {
    return "Y".equals(StringUtils.trimToEmpty(knownProperties.getProperty("server.enable-https-on-port-443")));
  }

  /**
   * Sets whether the default https port 443 is offered.
   */
  public void setOfferHTTPOnPort443(boolean value) {
    knownProperties.setProperty("server.enable-https-on-port-443", value ? "Y" : "N");
  }

  /**
   * The primary key is tried first, then the legacy master key. Empty file values are never
   * copied, so an unset key reads as null.
   */
  public String getPrimaryServerAddress() {
    String address = knownProperties.getProperty("server.primary.address");
    if (address == null) {
      address = knownProperties.getProperty("server.master.address");
    }
    return address;
  }

  /**
   * A port of 0 means unset or unparseable, which triggers the fallback to the master key; 0 is
   * returned if both fail.
   */
  public int getPrimaryServerPort() {
    int port = parsePortNumber("server.primary.port");
    if (port == 0) {
      port = parsePortNumber("server.master.port");
    }
    return port;
  }

  public int getPrimaryServerSslPort() {
    int port = parsePortNumber("server.primary.ssl.port");
    if (port == 0) {
      port = parsePortNumber("server.master.ssl.port");
    }
    return port;
  }

  public boolean isSiteServerDebug() {
    return StringDataUtils.stringToBoolean(knownProperties.getProperty("server.site.debug"), false);
  }

  /**
   * The second argument is the fallback passed to StringDataUtils: 2048 here and 100 below.
   */
  public int getSiteServerDebugLogKeepSize() {
    return StringDataUtils
        .stringToInt(knownProperties.getProperty("server.site.log.keep-mb"), 2048);
  }

  public int getSiteServerLogKeepSize() {
    return StringDataUtils
        .stringToInt(knownProperties.getProperty("server.site.log.default.keep-mb"), 100);
  }

  public boolean isUsingInternalDatabase() {
    return getDatabaseType().isInternal();
  }

  public SupportedDatabases getDatabaseType() {
    return SupportedDatabases.get(knownProperties.getProperty("database.type"));

  }

  public String getDatabaseDriver() {
    return knownProperties.getProperty("database.driver");
  }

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
    return StringDataUtils
        .stringToBoolean(knownProperties.getProperty("database.debug-connection-checks"), true);
  }

  /**
   * This key has no default, so an absent or blank value means true. copyBooleanProperty stores
   * "Y" or "N", so only a false-like setting disables the backup.
   */
  public boolean isPerformBackupBeforeUpgrade() {
    String value = knownProperties.getProperty("database.backup-before-upgrade");
    if (StringUtils.isBlank(value)) {
      return true;
    }

    return value.charAt(0) != 'N';
  }

  /**
   * True unless the value is "N" in any case; the default is "Y".
   */
  public boolean isUserCardPinHashEncode() {
    return !"N"
        .equalsIgnoreCase(StringUtils.trimToEmpty(knownProperties.getProperty("user.card.pin.hash-encode")));
  }

  /**
   * Out-of-range values are replaced: 3 becomes 12, while 4 and 31 are kept.
   */
  public int getUserCardPinHashEncodeStrength() {
    int strength = Integer.parseInt(knownProperties.getProperty("user.card.pin.hash-encode.strength"));
    if (strength < 4 || strength > 31)
      strength = DEFAULT_CARD_PIN_HASH_ENCODE_STRENGTH;
    return strength;
  }

  public int getInternalUserPasswordHashEncodeStrength() {
    int strength = Integer.parseInt(knownProperties.getProperty("user.internal.hash-encode.strength"));
    if (strength < 4 || strength > 31)
      strength = DEFAULT_INTERNAL_USER_PASSWORD_HASH_ENCODE_STRENGTH;
    return strength;
  }

  public boolean getAllowDeviceScriptingRemoteConfiguration() {
    return "Y".equalsIgnoreCase(
        StringUtils.trimToEmpty(knownProperties.getProperty("ext-device.scripting.allow-remote-configuration")));
  }

  /**
   * Everything below sits under the server home: data, data/internal, data/internal/sync,
   * data/internal/state by default, and data/backups.
   */
  public String getDataPath() {
    return new File(getServerHome(), "data").getAbsolutePath();
  }

  /**
   * @return the path where data files used by the sync module are kept. This path is defined as
   *         <tt>&lt;internal_path&gt;/sync</tt>.
   */
  public String getSyncDataPath() {
    return new File(getInternalDataPath(), "sync").getAbsolutePath();
  }

  public String getBackupDir() {
    return safeGetCanonicalPath(new File(getDataPath(), "backups"));
  }

  public String getInternalDataPath() {
    return new File(getDataPath(), "internal").getAbsolutePath();
  }

  /**
   * Example: useSSL with 443 not offered returns server.ssl.port, 9192 by default; with it
   * offered, 443 is returned.
   */
  public int getRedirectPort(boolean useSSL) {
    if (useSSL) {
      return getOfferHTTPSOnPort443() ? 443 : getServerSslPort();
    } else {
      return getOfferHTTPOnPort80() ? 80 : getServerPort();
    }
  }

  /**
   * Gets the protocol as declared in the specified JDBC connection URL. For example, the given URL
   * 'jdbc:whatever://host:port' will return 'jdbc:whatever:' as the protocol.
   *
   * @return null if the protocol can't be determined.
   */
  @Nullable
  public String getDatabaseUrlProtocol(String jdbcUrl) {
    // "//" is checked before "@", so a URL containing both is cut at "//". Example:
    // "jdbc:x:thin:@svc" gives "jdbc:x:thin:". A null or unmatched URL gives null.
    String protocol = null;
    if (StringUtils.contains(jdbcUrl, "//")) {
      protocol = StringUtils.substringBefore(jdbcUrl, "//");
    } else if (StringUtils.contains(jdbcUrl, "@")) {
      // For URLs which use '@' instead, extract the protocol up to the '@' symbol.
      // eg. - jdbc:odbc<protocolParts>@<serviceName>
      protocol = StringUtils.substringBefore(jdbcUrl, "@");
    }

    return protocol;
  }

  /**
   * @return The protocol as declared in the configured JDBC connection URL.
   * @see #getDatabaseUrlProtocol(String)
   */
  @Nullable
  public String getDatabaseUrlProtocol() {
    return getDatabaseUrlProtocol(getDatabaseURL());
  }

  /**
   * True only when the configured URL's protocol maps to the SQLSERVER type.
   */
  public boolean isPmdKnownBroken() {
    String protocol = getDatabaseUrlProtocol();
    return SupportedDatabases.byProtocol(protocol) == SupportedDatabases.SQLSERVER;
  }

  public boolean isHighAvailabilityGuardEnabled() {
    return "Y"
        .equals(StringUtils.trimToEmpty(knownProperties.getProperty("high-availability-guard.enabled")));
  }

  /**
   * Never below 30 seconds. The heartbeat and ping intervals derive from it: 30 gives a heartbeat
   * of 5 and a ping of 14, while 90 gives 15 and 44.
   */
  public int getHighAvailabilityGuardFailOverIntervalSecs() {
    int intervalSecs =
        Integer.parseInt(knownProperties.getProperty("high-availability-guard.fail-over-interval-secs"));
    return Math.max(30, intervalSecs);
  }

  public int getHighAvailabilityGuardHeartbeatIntervalSecs() {
    return getHighAvailabilityGuardFailOverIntervalSecs() / 6;
  }

  public int getHighAvailabilityGuardPingIntervalSecs() {
    return getHighAvailabilityGuardFailOverIntervalSecs() / 2 - 1;
  }

  public int getHighAvailabilityGuardStartupTimeoutSecs() {
    return Integer
        .parseInt(knownProperties.getProperty("high-availability-guard.startup-timeout-secs"));
  }

  public int getTempFolderCleanupFontFilesMinAgeInDays() {
    return Integer
        .parseInt(knownProperties.getProperty("temp-folder-cleanup.font-files.min-age-in-days"));
  }

  /**
   * Delegates to ConfigFile.load; loadConfig propagates any IOException and turns it into a
   * ConfigException.
   */
  @GuardedBy("this")
  private Properties loadConfigFile(String configFilePath) throws IOException {
    return ConfigFile.load(configFilePath);
  }

  /**
   * Every key read with Integer.parseInt gets a default here. A default, even an empty string,
   * also keeps its key in the known set, so it never lands in the extras. A known key without a
   * default that is blank in a file ends up in extraProperties instead.
   */
  private void loadDefaultValues() {
    knownProperties.setProperty("server.port", "9191");
    knownProperties.setProperty("server.ssl.port", "9192");
    knownProperties.setProperty("server.ssl.high-security-port", "9195");
    knownProperties.setProperty("server.ssl.keystore", defaultKeyStore());
    knownProperties.setProperty("server.ssl.keystore-password", "default");
    knownProperties.setProperty("server.ssl.key-password", "default");

    // Web-Server TLS protocol/cipher values.
    knownProperties.setProperty("server.ssl.protocols", "");
    knownProperties.setProperty("server.ssl.disabled-protocols", "");
    knownProperties.setProperty("server.ssl.cipher-suites", "");
    knownProperties.setProperty("server.ssl.disabled-cipher-suites", "");

    knownProperties.setProperty("server.ssl.certificate-checks", "Y");
    knownProperties.setProperty("server.ssl.follow-client-cipher-order", "Y");
    knownProperties.setProperty("server.ssl.sni-host-check-enabled", "N");

    knownProperties.setProperty("server.ssl.debug-output", "N");
    knownProperties.setProperty("server.ssl.session-ticket-enabled", "N");
    knownProperties.setProperty("server.ssl.using-strong-defaults", "N");
    knownProperties.setProperty("server.use-bouncy-castle-crypto-provider", "N");
    knownProperties.setProperty("server.request-methods-allowed",
        StringUtils.join(DEFAULT_REQUEST_METHODS, ","));

    // HTTP Strict Transport Security (HSTS)
    knownProperties.setProperty("server.ssl.hsts-enabled", "N");
    knownProperties.setProperty("server.ssl.hsts-max-age-secs", "31536000");
    knownProperties.setProperty("server.ssl.hsts-include-sub-domains", "Y");

    // Cookie behaviour configuration handling
    knownProperties.setProperty("require-cookies-for-login", "Y");
    knownProperties.setProperty("server.cookies.force-http-only", "");
    knownProperties.setProperty("server.cookies.force-secure", "");
    knownProperties.setProperty("server.cookies.session.same-site", "");

    // Thread handling configuration
    knownProperties.setProperty("server.max-threads", String.valueOf(serverMaxThreads()));
    knownProperties.setProperty("server.min-threads", "20");

    // Max idle time for a connection (30 seconds) and the maximum time the extra threads
    // (not the MinThreads number) can stick around for.
    knownProperties.setProperty("server.max-idle-time", String.valueOf(30000));
    knownProperties.setProperty("server.max-thread-idle-time", "10000");

    knownProperties.setProperty("server.use-non-blocking-io", "N");
    knownProperties.setProperty("server.enable-async-requests", "Y");

    knownProperties.setProperty("server.force-host-header", "");
    knownProperties.setProperty("server.log-web-requests", "N");

    knownProperties.setProperty("database.driver", "");
    knownProperties.put("database.type", InternalDatabaseConfiguration.DEFAULT.toString());
    knownProperties.setProperty("database.url", "");
    knownProperties.setProperty("database.maintenance-url", "");
    knownProperties.setProperty("database.username", "");
    knownProperties.setProperty("database.password", "");
    knownProperties.setProperty("database.debug-connection-checks", "");

    knownProperties.setProperty("metrics.enabled", "");

    knownProperties.setProperty("high-availability-guard.enabled", "N");
    knownProperties.setProperty("high-availability-guard.fail-over-interval-secs", "30");
    knownProperties.setProperty("high-availability-guard.startup-timeout-secs", "300");

    knownProperties.setProperty("temp-folder-cleanup.font-files.min-age-in-days", "60");

    knownProperties.setProperty("user.card.pin.hash-encode", "Y");
    knownProperties.setProperty("user.card.pin.hash-encode.strength",
        String.valueOf(DEFAULT_CARD_PIN_HASH_ENCODE_STRENGTH));
    knownProperties.setProperty("user.internal.hash-encode.strength",
        String.valueOf(DEFAULT_INTERNAL_USER_PASSWORD_HASH_ENCODE_STRENGTH));

    // Extension Behaviour Configuration
    knownProperties.setProperty("ext-device.scripting.allow-remote-configuration", "N");
  }

  /**
   * Three copy flavors are used: raw strings, integers checked by parsing, and booleans normalized
   * to "Y"/"N". Missing, empty or invalid file values leave the default from loadDefaultValues in
   * place.
   */
  @GuardedBy("this")
  private void copyKnownProperties(NormalizedProperties source) {
    // Server configuration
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
    copyBooleanProperty(source, "server.ssl.session-ticket-enabled");
    copyBooleanProperty(source, "server.ssl.using-strong-defaults");
    copyBooleanProperty(source, "server.use-bouncy-castle-crypto-provider");
    copyProperty(source, "server.request-methods-allowed");

    // HSTS Configuration
    copyBooleanProperty(source, "server.ssl.hsts-enabled");
    copyIntProperty(source, "server.ssl.hsts-max-age-secs");
    copyBooleanProperty(source, "server.ssl.hsts-include-sub-domains");

    // Cookie behaviour configuration handling
    copyBooleanProperty(source, "require-cookies-for-login");
    copyBooleanProperty(source, "server.cookies.force-http-only");
    copyBooleanProperty(source, "server.cookies.force-secure");
    copyProperty(source, "server.cookies.session.same-site");

    // Thread handling configuration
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

    // Enable port 80 & 443
    copyProperty(source, "server.enable-http-on-port-80");
    copyProperty(source, "server.enable-https-on-port-443");

    // Both the primary and the legacy master keys are kept, so the primary-server getters can fall
    // back from one to the other.
    copyProperty(source, "server.primary.address");
    copyProperty(source, "server.master.address");
    copyProperty(source, "server.primary.port");
    copyProperty(source, "server.master.port");
    copyProperty(source, "server.primary.ssl.port");
    copyProperty(source, "server.master.ssl.port");

    // Site-Server configuration
    copyProperty(source, "server.site.debug");
    copyProperty(source, "server.site.log.keep-mb");
    copyProperty(source, "server.site.log.default.keep-mb");

    // Database configuration
    copyProperty(source, "database.type");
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
    copyIntProperty(source, "user.card.pin.hash-encode.strength");
    copyIntProperty(source, "user.internal.hash-encode.strength");

    // Extension Behaviour Configuration
    copyBooleanProperty(source, "ext-device.scripting.allow-remote-configuration");
  }

  @GuardedBy("this")
  private void copyExtraProperties(NormalizedProperties source) {
    // Cleared first, so keys dropped from the files disappear on reload; loadConfig calls this on
    // a fresh staging instance.
    extraProperties.clear();
    source.keys().forEach(key -> {
      // Must run after loadDefaultValues and copyKnownProperties, because membership in the known
      // set decides what counts as extra.
      if (knownProperties.containsKey(key) == false) {
        extraProperties.put(key, source.getProperty(key));
      }
    });
  }

  /**
   * data/default-ssl-keystore under the server home, in canonical form when that can be resolved.
   */
  private String defaultKeyStore() {
    return safeGetCanonicalPath(new File(getDataPath(), "default-ssl-keystore"));
  }

  /**
   * A 64-bit JVM gets 16000 threads, a 32-bit JVM on 64-bit Windows gets 2000, and every other
   * case gets 4000.
   */
  private int serverMaxThreads() {
    // Give a super large number in a 64bit environment.
    int maxThreads;
    PlatformInfo pi = PlatformInfo.getPlatformInfo();
    if (pi.isJVM64Bit()) {
      maxThreads = 16000;
    } else if (SystemUtils.IS_OS_WINDOWS && pi.isOS64Bit() && !pi.isJVM64Bit()) {
      // 32-bit JVM on 64-bit Windows: keep the thread count low.
      maxThreads = 2000;
    } else {
      maxThreads = 4000;
    }

    return maxThreads;
  }

  private void adjustDatabaseProperties() {
    // Set on every load, whatever the database type, pointing at the internal data path.
    System.setProperty("derby.system.home", getInternalDataPath());

    InternalDatabaseConfiguration internalDb =
        InternalDatabaseConfiguration.getConfiguration(knownProperties.getProperty("database.type"));
    // A type with an internal configuration has its connection settings overwritten; any other
    // type must supply a url and driver.
    if (internalDb != null) {
      overrideInternalDatabaseProperties(internalDb);
    } else {
      validateExternalDatabaseProperties();

      // there are some "special" settings we need when using sql server
      if (getDatabaseType() == SupportedDatabases.SQLSERVER) {
        tweakConnectionOptionsForSqlServer();
      }
    }
    
    // Runs after the branches above, so an internal database or an unchanged external URL gives
    // the maintenance URL the same value as database.url.
    if(StringUtils.isBlank(knownProperties.getProperty("database.maintenance-url"))){
      knownProperties.setProperty("database.maintenance-url", knownProperties.getProperty("database.url"));
    }
  }

  /**
   * Overrides whatever the files said for these five keys. The maintenance URL is not set here and
   * is filled from database.url afterwards.
   */
  private void overrideInternalDatabaseProperties(InternalDatabaseConfiguration internalDb) {
    logger.debug("Using internal database");
    knownProperties.setProperty("database.type", internalDb.getType().toString());
    knownProperties.setProperty("database.driver", internalDb.getDriver());
    knownProperties.setProperty("database.url", internalDb.getTypedUrl(getInternalDataPath()));
    knownProperties.setProperty("database.username", internalDb.getUsername());
    knownProperties.setProperty("database.password", internalDb.getPassword());
  }

  /**
   * Throws ConfigException when the trimmed url or driver is blank, which aborts loadConfig before
   * anything is published.
   */
  private void validateExternalDatabaseProperties() {
    getDatabaseType();

    String dbURL = StringUtils.trimToEmpty(knownProperties.getProperty("database.url"));
    String dbDriver = StringUtils.trimToEmpty(knownProperties.getProperty("database.driver"));

    if (StringUtils.isBlank(dbURL)) {
      throw new ConfigException(
          "Missing required 'database.url' setting in " + CONF_FILE_NAME + " file.");
    }
    if (StringUtils.isBlank(dbDriver)) {
      throw new ConfigException(
          "Missing required 'database.driver' setting in " + CONF_FILE_NAME + " file.");
    }
  }

  private void tweakConnectionOptionsForSqlServer() {
    // Make sure string parameters are sent as unicode.
    String sqlServerURL = StringUtils.trimToEmpty(knownProperties.getProperty("database.url"));
    if (!sqlServerURL.toLowerCase().contains("sendstringparametersasunicode=")) {
      if (!sqlServerURL.endsWith(";"))
        sqlServerURL += ";";
      sqlServerURL += "sendStringParametersAsUnicode=true";
      knownProperties.setProperty("database.url", sqlServerURL);
    }

    // Snapshot taken before the timeout is appended, so maintenance connections use a URL without
    // socketTimeout.
    String noTimeOutURL = sqlServerURL;
    // set socketTimeout to 10 minutes
    if (!sqlServerURL.toLowerCase().contains("sockettimeout=")) {
      if (!sqlServerURL.endsWith(";")) {
        sqlServerURL += ";";
      }
      // Read from the stored URL, which has just been updated but keeps its original protocol
      // prefix.
      String protocol = getDatabaseUrlProtocol();
      if ("jdbc:jtds:sqlserver:".equalsIgnoreCase(protocol)) {
        // jTDS property is in seconds.
        sqlServerURL += "socketTimeout=600";
      } else if (SupportedDatabases.byProtocol(protocol) == SupportedDatabases.SQLSERVER) {
        // update socketTimeout in the URL connection string.
        // 600000 ms -> 600 sec -> 10 mins
        sqlServerURL += "socketTimeout=600000";
      } else {
        // For an unrecognized protocol, only the trailing ";" is added, and the maintenance URL is
        // still set to the snapshot.
        logger.warn("JDBC driver: `{}` is not officially supported. Socket timeout won't be adjusted.",
            getDatabaseDriver());
      }

      // Runs only when the URL had no socketTimeout. Otherwise a blank maintenance URL is later
      // copied from database.url, timeout included.
      knownProperties.setProperty("database.url", sqlServerURL);
      knownProperties.setProperty("database.maintenance-url", noTimeOutURL);
    }
  }

  /**
   * Both a missing or blank value and an unparseable one return 0; only the unparseable case is
   * logged.
   */
  private int parsePortNumber(String key) {
    String port = StringUtils.trimToNull(knownProperties.getProperty(key));
    if (port != null) {
      try {
        return Integer.parseInt(port);
      } catch (NumberFormatException nfe) {
        logger.error("Invalid port number for '{}': '{}'.", key, port);
        return 0;
      }
    }
    return 0;
  }

  /**
   * Null or empty values keep the default; a value of only spaces is not empty and is copied.
   */
  private void copyProperty(NormalizedProperties source, String key) {
    String value = source.getProperty(key);
    if (Strings.isNullOrEmpty(value) == false) {
      knownProperties.setProperty(key, value);
    }
  }

  /**
   * The parsed value is stored back in normal form, so "007" is stored as "7". A value that does
   * not parse is logged and the default kept.
   */
  private void copyIntProperty(NormalizedProperties source, String key) {
    String temp = source.getProperty(key);
    if (Strings.isNullOrEmpty(temp) == false) {
      try {
        int value = Integer.parseInt(temp);
        knownProperties.setProperty(key, String.valueOf(value));
      } catch (NumberFormatException e) {
        logger.warn("Invalid config value '{}', '{}' is not a valid integer. Using default.", key,
            temp);
      }
    }
  }

  /**
   * Only the first character counts, in any case: "yes", "True" and "1" become "Y"; "no", "false"
   * and "0" become "N"; "maybe" is logged and the default kept.
   */
  private void copyBooleanProperty(NormalizedProperties source, String key) {
    String value = source.getProperty(key);
    if (Strings.isNullOrEmpty(value) == false) {
      char ch = value.toUpperCase().charAt(0);
      if (ch == 'Y' || ch == 'T' || ch == '1') {
        knownProperties.setProperty(key, "Y");
      } else if (ch == 'N' || ch == 'F' || ch == '0') {
        knownProperties.setProperty(key, "N");
      } else {
        logger.warn(
            "Invalid config value '{}', '{}' is not a valid boolean (expecting Y/N). Using default.",
            key, value);
      }
    }
  }

  /**
   * Any exception from the canonical lookup falls back to the absolute path, so this method never
   * throws.
   */
  private String safeGetCanonicalPath(File f) {
    try {
      return f.getCanonicalPath();
    } catch (Exception e) {
      return f.getAbsolutePath();
    }
  }
}

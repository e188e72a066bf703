/*
 * Reads security settings once, during class initialisation, from security.properties in the
 * server home directory and exposes them as constants and static getters. Every setting field is a
 * static initialiser that reads the one shared Properties object, so a missing or unreadable file
 * leaves each setting at its coded default. List settings are semicolon-separated, with entries
 * trimmed and empty ones dropped. Several methods go further and check caller-supplied file names
 * or paths against these lists, resolving them on the file system under the server home or the
 * listed directories.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.base.Splitter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static fields initialise in declaration order, so serverConfig, props and SEMICOLON_SPLITTER
 * must stay above every setting field that reads them, or those fields would see null during class
 * initialisation.
 */
public final class SecurityConfig {

  private static final Logger logger = LoggerFactory.getLogger(SecurityConfig.class);

  public static final String SECURITY_PROPERTIES = "security.properties";
  private static final ServerConfig serverConfig = ServerConfig.getInstance();
  /**
   * Loaded exactly once; values edited in the file after class initialisation are not picked up.
   */
  private static final Properties props = loadSecurityProps();
  /**
   * For example, " a ; ;b " splits to ["a", "b"], and a blank string splits to an empty list.
   */
  private static final Splitter SEMICOLON_SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();
  private static final String WILDCARD = "*";

  public static final String KEY_PRINT_AND_DEVICE_SCRIPT_ENABLED = "security.print-and-device.script.enabled";
  private static final boolean PRINT_AND_DEVICE_SCRIPT_ENABLED =
      getConfigBool(KEY_PRINT_AND_DEVICE_SCRIPT_ENABLED, false);

  /**
   * Hands out the live shared instance, so changes made through it affect later reads by every
   * getter that is not yet cached in a constant.
   */
  static Properties getLoadedProperties() {
    return props;
  }

  private SecurityConfig() {

  }

  public static boolean isPrintAndDeviceScriptEnabled() {
    return PRINT_AND_DEVICE_SCRIPT_ENABLED;
  }

  public static final String KEY_API_RESTRICT_ACCESS_ENABLED = "security.api.restrict-access.enabled";
  public static final boolean API_RESTRICT_ACCESS_ENABLED =
      getConfigBool(KEY_API_RESTRICT_ACCESS_ENABLED, true);

  /**
   * Passes the raw property value, null when the key is absent, together with the default to
   * StringDataUtils for conversion.
   */
  private static boolean getConfigBool(String key, boolean def) {
    return StringDataUtils.stringToBoolean(props.getProperty(key), def);
  }

  /**
   * Surrounding whitespace is trimmed, and a missing, empty or whitespace-only value yields def,
   * so "  " behaves as if the key were absent.
   */
  private static String getConfigStr(String key, String def) {
    String conf = StringUtils.trimToNull(props.getProperty(key));
    if (conf == null) {
      return def;
    }
    return conf;
  }

  private static int getConfigInt(String key, int def) {
    return StringDataUtils.stringToInt(props.getProperty(key), def);
  }

  /**
   * Any IOException (absent file, unreadable file or read failure) is logged, and an empty
   * Properties is returned so every getter falls back to its default instead of failing class
   * initialisation.
   */
  private static Properties loadSecurityProps() {
    try {
      return SecurityConfig.loadConfigFile(Paths.get(serverConfig.getServerHome(), SECURITY_PROPERTIES));
    } catch (IOException e) {
      logger.error("Failed to load {}, it may have been tampered with, will fall back to defaults: {}",
          SECURITY_PROPERTIES,
          String.valueOf(e));
      return new Properties();
    }
  }

  /**
   * Accepts only an existing regular file; a directory or a missing path raises
   * FileNotFoundException, as does a file the process cannot read.
   */
  private static Properties loadConfigFile(Path configFilePath) throws IOException {
    File f = configFilePath.toFile();
    if (f.exists() && f.isFile()) {
      if (!f.canRead()) {
        throw new FileNotFoundException("No permissions to read the config file '" + configFilePath
                + "'. Check the file permissions.");
      }

      // if the config file is editable by the service account the file may have been tampered with
      if (f.canWrite() && !serverConfig.isRunningInDevelopmentEnvironment()) {
        // Opening in append mode and writing an empty string leaves the content unchanged, but
        // succeeding proves the account really has write access, which canWrite alone only
        // suggests; a failure to open is silently ignored.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(f.getPath(), true))) {
          writer.write("");
          logger.warn(
              "Tampered with read-only file, the following file should not be writable by the service account '{}': {}",
              System.getProperty("user.name"), f.getAbsolutePath());
        } catch (IOException exception) {
          // do nothing
        }
      }

      // Reading happens through PropertiesUtils rather than Properties.load directly, and the
      // stream is closed by try-with-resources even when loading throws.
      Properties props = new Properties();
      try (FileInputStream fis = new FileInputStream(f)) {
        PropertiesUtils.loadProperties(fis, props);
      }

      return props;
    } else {
      throw new FileNotFoundException("PaperCut config file '" + configFilePath + "' does not exist.");
    }
  }

  private static final boolean PRINT_SCRIPT_ALLOW_UNSAFE_CODE =
      getConfigBool("security.print-script.allow-unsafe-code", false);

  public static boolean isPrintScriptAllowUnsafeCode() {
    return PRINT_SCRIPT_ALLOW_UNSAFE_CODE;
  }

  private static final boolean DEVICE_SCRIPT_ALLOW_UNSAFE_CODE =
      getConfigBool("security.device-script.allow-unsafe-code", false);

  public static boolean isDeviceScriptAllowUnsafeCode() {
    return DEVICE_SCRIPT_ALLOW_UNSAFE_CODE;
  }

  public static final String KEY_CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST =
      "security.card-no-converter-script.path-allow-list";
  private static final String CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST =
      getConfigStr(KEY_CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST, "");
  private static final boolean CARD_NO_CONVERTER_SCRIPT_ALLOW_UNSAFE_CODE =
      getConfigBool("security.card-no-converter-script.allow-unsafe-code", false);

  public static boolean allowUnsafeCardNumberConverter() {
    return CARD_NO_CONVERTER_SCRIPT_ALLOW_UNSAFE_CODE;
  }

  /**
   * A list of exactly "*" allows any script. Otherwise each entry and scriptPath are both resolved
   * under the server home and normalised, so "scripts/../scripts/a.js" matches the entry
   * "scripts/a.js". An empty list allows nothing, because anyMatch on an empty stream is false.
   */
  public static boolean isCardNumberConverterAllowed(final String scriptPath) {
    if (CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST.equals(WILDCARD)) {
      return true;
    }

    return StreamSupport
        .stream(SEMICOLON_SPLITTER.split(CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST).spliterator(), false)
        .map(allowPath -> Paths.get(serverConfig.getServerHome(), allowPath).normalize())
        .anyMatch(allowPathFullPath -> {
          // Recomputed for each list entry; the result is identical every time.
          final Path scriptFullPath = Paths.get(serverConfig.getServerHome(), scriptPath).normalize();
          try {
            // isSameFile also matches when two different path strings reach the same file, for
            // example through a link.
            return Files.isSameFile(allowPathFullPath, scriptFullPath);
          }
          catch (NoSuchFileException e) {
            // fallback to path comparison
            return StringUtils.equals(allowPathFullPath.toString(), scriptFullPath.toString());
          }
          catch (IOException e) {
            // Any other I/O failure is rethrown unchecked, so it reaches the caller instead of
            // returning false.
            throw new RuntimeException(e);
          }
        });
  }

  public static final String KEY_CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST =
      "security.custom-executable.allowed-directory-list";
  /**
   * An unset or blank key gives an empty list, which makes every custom-executable lookup return
   * empty.
   */
  private static final List<String> CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST =
      SEMICOLON_SPLITTER.splitToList(getConfigStr(KEY_CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST, ""));

  /**
   * Uses only the file name part of filePath and looks for it in the configured directories in
   * list order, skipping entries that are not directories. For "../bin/run.sh" with the list
   * "/opt/a;/opt/b", it returns /opt/a/run.sh if that regular file exists, otherwise
   * /opt/b/run.sh, otherwise empty. Any exception, such as an invalid path, is logged and also
   * gives empty.
   */
  public static Optional<Path> resolvePathForCustomExecutable(final String filePath) {
    if (StringUtils.isBlank(filePath) || CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST.isEmpty()) {
      return Optional.empty();
    }
    try {
      final Path fileName = getCustomExecutableFileName(filePath);

      return CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST.stream()
          .map(Paths::get)
          .filter(Files::isDirectory)
          .map(dir -> dir.resolve(fileName))
          .filter(Files::isRegularFile)
          .findFirst();
    }
    catch (Exception e) {
      logger.error("Exception occurred resolving custom executable file", e);
      return Optional.empty();
    }
  }

  public static boolean canResolvePathForCustomExecutable(final String filePath) {
    return resolvePathForCustomExecutable(filePath).isPresent();
  }

  /**
   * Throws InvalidPathException for strings the platform cannot parse as a path, and yields null
   * for a path with no name element, such as a root.
   */
  private static Path getCustomExecutableFileName(final String filePath) throws InvalidPathException {
    return Paths.get(StringUtils.trimToEmpty(filePath)).getFileName();
  }

  /**
   * Used where a name is wanted for display or logging; any failure, including a null name,
   * returns the input unchanged.
   */
  public static String safeGetCustomExecutableFileName(final String filePath) {
    try {
      return getCustomExecutableFileName(filePath).toString();
    }
    catch (Exception e) {
      // in worst case, just return the original filePath
      return filePath;
    }
  }

  public static boolean isCustomExecutableAllowedDirectoryListConfigured() {
    return !CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST.isEmpty();
  }

  private static final boolean ALLOW_POST_FORM_SUBMITS_ONLY = getConfigBool(
      "security.allow-post-form-submits-only",
      false
  );

  public static boolean allowPostFormSubmitsOnly() {
    return ALLOW_POST_FORM_SUBMITS_ONLY;
  }

  /**
   * A setting that is missing (or left at its default) gives 3 retries, a 3600-second reset window
   * and a 63-character password length; these are public constants fixed at class initialisation.
   */
  public static final int WEBDAV_MAX_AUTH_RETRIES = getConfigInt(
      "security.webdav.max-auth-retries",
      3
  );
  public static final int WEBDAV_AUTH_RETRIES_RESET_SECS = getConfigInt(
      "security.webdav.auth-retries-reset-secs",
      3600
  );
  public static final int WEBDAV_MAX_PASS_LENGTH = getConfigInt(
      "security.webdav.password-length",
      63
  );

  private static final boolean CSRF_CHECK_VALIDATE_REQUEST_ORIGIN =
      getConfigBool("security.csrf-check.validate-request-origin", true);

  public static boolean isCsrfCheckValidateRequestOrigin() {
    return CSRF_CHECK_VALIDATE_REQUEST_ORIGIN;
  }

  private static final boolean CSRF_CHECK_DENY_UNKNOWN_ORIGIN =
      getConfigBool("security.csrf-check.deny-unknown-origin", true);

  public static boolean isCsrfCheckDenyUnknownOrigin() {
    return CSRF_CHECK_DENY_UNKNOWN_ORIGIN;
  }

  /**
   * Empty unless configured; Guava's splitToList returns an unmodifiable list, which
   * getAllowedDomains hands out directly.
   */
  private static final List<String> CSRF_CHECK_ALLOWED_DOMAIN_LIST =
      SEMICOLON_SPLITTER.splitToList(getConfigStr("security.csrf-check.allowed-domain-list",
          ""));

  public static List<String> getAllowedDomains() {
    return CSRF_CHECK_ALLOWED_DOMAIN_LIST;
  }

  /*
   * CSV files a Site Admin can access directly through advanced scan actions must be in one of these directories.
   */
  private static final List<String> ADVANCED_SCAN_ALLOWED_DIRECTORY_LIST =
      SEMICOLON_SPLITTER.splitToList(getConfigStr("security.advanced-scan.allowed-directory-list",
          "DEFAULT"));

  /**
   * Each "DEFAULT" entry, compared without regard to case, is replaced by the server's
   * data/csv-datasources directory. For example, "default;/srv/csv" becomes
   * [<home>/data/csv-datasources, /srv/csv]. The list is empty only when the value holds nothing
   * but separators.
   */
  public static List<String> getAdvancedScanAllowedDirectoryList() {
    return ADVANCED_SCAN_ALLOWED_DIRECTORY_LIST.stream()
        .map(p -> "DEFAULT".equalsIgnoreCase(p) ? getAdvancedScanDefaultAllowedPath() : p)
        .collect(Collectors.toList());
  }

  private static String getAdvancedScanDefaultAllowedPath() {
    Path serverHome = Paths.get(ServerConfig.getInstance().getServerHome());
    return serverHome.resolve("data").resolve("csv-datasources").toString();
  }

  /**
   * Tries to resolve the given file string to a valid CSV file path in one of the allowed directories.
   *
   * <p>
   * Only the file name part of the given string is used; this checks if any of the server's allowed directories
   * contain a valid/allowed file with the given file name.
   * </p>
   *
   * @param fileName name of the file that should be looked for in the server's allowed directories.
   * @return the fully resolved path to the CSV file, or an empty string if none was found.
   */
  public static String getValidPathForCsv(String fileName) {
    if (getAdvancedScanAllowedDirectoryList().isEmpty() || StringUtils.isBlank(fileName)) {
      logger.debug(
          "The admin must properly set up allowed CSV directories for advanced scan actions, and the file name {} passed must not be blank",
          fileName);
      return "";
    }

    // Keeps only the last name element, so "../../x.csv" becomes "x.csv" before any directory is
    // joined.
    final String sanitisedFileName = new File(fileName).getName();

    // The extension check ignores case, so "DATA.CSV" is accepted.
    if (!sanitisedFileName.toLowerCase().endsWith(".csv")) {
      logger.debug("Expected the provided file name {} to end with \".csv\" but it doesn't.", fileName);
      return "";
    }

    final String firstPath = getAdvancedScanAllowedDirectoryList().stream()
        .filter(p -> Files.isDirectory(Paths.get(p)))
        .map(p -> {
          try {
            // toRealPath follows links and throws when the file does not exist, so a missing file
            // in this directory is filtered out through the catch below.
            Path resolvedPath = Paths.get(p, sanitisedFileName).toRealPath();
            // Comparing the real paths of both the file and the directory rejects a file whose
            // link points outside the allowed directory.
            Path allowedDir = Paths.get(p).toRealPath();
            // Prevents path traversal attempts such as passing in '../something'
            return resolvedPath.startsWith(allowedDir) ? resolvedPath.toString() : "";
          }
          catch (IOException e) {
            // If a single dir doesn't resolve then log and filter it out
            logger.debug("Failed to parse the real paths of allowed directories", e);
            return "";
          }
        })
        .filter(StringUtils::isNotBlank)
        .findFirst()
        .orElse("");

    if (StringUtils.isNotBlank(firstPath)) {
      logger.debug("Found valid file path for provided file name {} at {}", fileName, firstPath);
    } else {
      logger.debug("Could not find valid path for advanced scan CSV file: {}", fileName);
    }

    return firstPath;
  }

  public static final String KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST =
      "security.shared-account-sync.allowed-directory-list";
  /**
   * A key present with exactly an empty value gives an empty list, so sync is unavailable. An
   * absent key, or a whitespace-only value that getConfigStr trims away, defaults to ["*"], which
   * means unrestricted. Any other value is split into the directory list.
   */
  private static final List<String> SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST =
      props.getProperty(KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST) != null &&
              !StringUtils.isNotEmpty(props.getProperty(KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST)) ?
              Collections.emptyList() :
              SEMICOLON_SPLITTER.splitToList(getConfigStr(KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST, WILDCARD));

  public static boolean isSharedAccountSyncAvailable() {
    return !SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.isEmpty();
  }

  /**
   * True only when the list is exactly ["*"]; in "a;*" the wildcard is just an ordinary entry.
   */
  public static boolean isSharedAccountSyncUnrestricted() {
    return SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.size() == 1 &&
        SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.contains(WILDCARD);
  }

  /**
   * Membership is an exact string comparison, with no trimming of dir and no path normalisation.
   */
  public static boolean isSharedAccountSyncDirectoryAllowed(final String dir) {
    return SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.contains(dir) || isSharedAccountSyncUnrestricted();
  }
}

package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.ObjectUtils;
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
import java.util.Spliterator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized access to all security-related config from {@link #SECURITY_PROPERTIES}.
 */
public final class SecurityConfig {

  private static final Logger logger = LoggerFactory.getLogger(SecurityConfig.class);

  //Begin public constants
  public static final String SECURITY_PROPERTIES = "security.properties";

  //Begin private constants

  private static final ServerConfig serverConfig = ServerConfig.getInstance();
  /**
   * Field order matters: every config field below reads props while the class initializes. So
   * props must come after serverConfig and before any getConfig* call. Moving it lower would leave
   * it null during those reads.
   */
  private static final Properties props = loadSecurityProps();

  private static final Splitter SEMICOLON_SPLITTER = Splitter.on(";").trimResults().omitEmptyStrings();

  private static final String WILDCARD = "*";

  // Begin security flags
  public static final String KEY_PRINT_AND_DEVICE_SCRIPT_ENABLED = "security.print-and-device.script.enabled";
  /**
   * Defaults to false, so print and device scripts stay off unless the key turns them on.
   */
  private static final boolean PRINT_AND_DEVICE_SCRIPT_ENABLED = getConfigBool(KEY_PRINT_AND_DEVICE_SCRIPT_ENABLED, false);
  public static boolean isPrintAndDeviceScriptEnabled() { return PRINT_AND_DEVICE_SCRIPT_ENABLED; }

  public static final String KEY_API_RESTRICT_ACCESS_ENABLED = "security.api.restrict-access.enabled";
  /**
   * Defaults to true, so API access stays restricted unless the key turns it off.
   */
  public static final boolean API_RESTRICT_ACCESS_ENABLED = getConfigBool(KEY_API_RESTRICT_ACCESS_ENABLED, true);

  /**
   * The unsafe-code switches default to false when the key is absent or the file fails to load.
   */
  private static final boolean PRINT_SCRIPT_ALLOW_UNSAFE_CODE = getConfigBool("security.print-script.allow-unsafe-code", false);
  public static boolean isPrintScriptAllowUnsafeCode() { return PRINT_SCRIPT_ALLOW_UNSAFE_CODE; }

  private static final boolean DEVICE_SCRIPT_ALLOW_UNSAFE_CODE = getConfigBool("security.device-script.allow-unsafe-code", false);
  public static boolean isDeviceScriptAllowUnsafeCode() {
    return DEVICE_SCRIPT_ALLOW_UNSAFE_CODE;
  }

  public static final String KEY_CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST = "security.card-no-converter-script.path-allow-list";
  private static final String CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST = getConfigStr(KEY_CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST, "");
  private static final boolean CARD_NO_CONVERTER_SCRIPT_ALLOW_UNSAFE_CODE = getConfigBool("security.card-no-converter-script.allow-unsafe-code", false);

  public static final String KEY_CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST = "security.custom-executable.allowed-directory-list";
  /**
   * An unset value splits to an empty list, which makes custom executable resolution return empty
   * for every input.
   */
  private static final List<String> CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST = SEMICOLON_SPLITTER.splitToList(getConfigStr(KEY_CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST, ""));

  private static final boolean ALLOW_POST_FORM_SUBMITS_ONLY = getConfigBool("security.allow-post-form-submits-only", false);

  public static final int WEBDAV_MAX_AUTH_RETRIES = getConfigInt("security.webdav.max-auth-retries", 3);
  public static final int WEBDAV_AUTH_RETRIES_RESET_SECS = getConfigInt("security.webdav.auth-retries-reset-secs", 3600);
  public static final int WEBDAV_MAX_PASS_LENGTH = getConfigInt("security.webdav.password-length", 63);

  private static final boolean CSRF_CHECK_VALIDATE_REQUEST_ORIGIN = getConfigBool("security.csrf-check.validate-request-origin", true);
  private static final boolean CSRF_CHECK_DENY_UNKNOWN_ORIGIN = getConfigBool("security.csrf-check.deny-unknown-origin", true);
  private static final List<String> CSRF_CHECK_ALLOWED_DOMAIN_LIST = SEMICOLON_SPLITTER.splitToList(getConfigStr("security.csrf-check.allowed-domain-list", ""));

  /**
   * When unset, the list holds the single token "DEFAULT". It is swapped for the server's
   * data/csv-datasources directory when read, matched case-insensitively.
   */
  private static final List<String> ADVANCED_SCAN_ALLOWED_DIRECTORY_LIST = SEMICOLON_SPLITTER.splitToList(getConfigStr("security.advanced-scan.allowed-directory-list", "DEFAULT"));

  public static final String KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST = "security.shared-account-sync.allowed-directory-list";
  /**
   * A key that is present with an empty value gives an empty list, which turns shared account sync
   * off. An absent key falls back to the wildcard, which leaves it unrestricted.
   */
  private static final List<String> SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST = (
          (props.getProperty(KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST) != null)
                  && !StringUtils.isNotEmpty(props.getProperty(KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST)))
          ? Collections.emptyList()
          : SEMICOLON_SPLITTER.splitToList(getConfigStr(KEY_SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST, WILDCARD));

  private static final boolean CARD_NUMBER_LOOKUP_DB_ENABLED = getConfigBool("security.card-number-lookup.enabled", false);
  private static final String CARD_NUMBER_LOOKUP_DB_DRIVER = getConfigStr("security.card-number-lookup.db-driver", "");
  private static final String CARD_NUMBER_LOOKUP_DB_URL = getConfigStr("security.card-number-lookup.db-url", "");
  private static final String CARD_NUMBER_LOOKUP_DB_USERNAME = getConfigStr("security.card-number-lookup.db-username", "");
  private static final String CARD_NUMBER_LOOKUP_DB_PASSWORD = getConfigStr("security.card-number-lookup.db-password", "");
  private static final String CARD_NUMBER_LOOKUP_ID_TO_USERNAME_SQL = getConfigStr("security.card-number-lookup.id-to-username-sql", "");
  /**
   * Defaults to "USERNAME" when the key is unset or blank.
   */
  private static final String CARD_NUMBER_LOOKUP_ID_TO_USERNAME_SQL_USER_MAPPING = getConfigStr("security.card-number-lookup.id-to-username-sql.user-mapping", "USERNAME");

  private SecurityConfig() {
  }

  /**
   * Returns the live Properties object that all fields were read from.
   */
  static Properties getLoadedProperties() {
    return props;
  }

  /**
   * Return the loaded properties as a string, with secret values redacted.
   */
  static String getLoadedPropertiesForLogging() {
    // Keys that ObjectUtils flags as secret are masked, so values such as the lookup database
    // password never reach the log.
    return getLoadedProperties()
        .entrySet()
        .stream()
        .map(entry -> entry.getKey() + "=" + (ObjectUtils.isSecretFieldName(String.valueOf(entry.getKey())) ? "********" : entry.getValue()))
        .collect(Collectors.joining(", ", "{", "}"));
  }

  private static boolean getConfigBool(String key, boolean def) {
    return StringDataUtils.stringToBoolean(props.getProperty(key), def);
  }

  private static String getConfigStr(String key, String def) {
    // Values are trimmed, and a blank value counts as unset and returns the default.
    String conf = StringUtils.trimToNull(props.getProperty(key));
    if (conf == null) {
      return def;
    }
    return conf;
  }

  private static int getConfigInt(String key, int def) {
    return StringDataUtils.stringToInt(props.getProperty(key), def);
  }

  private static Properties loadSecurityProps() {
    try {
      return loadConfigFile(Paths.get(serverConfig.getServerHome(), SECURITY_PROPERTIES));
    } catch (IOException e) {
      // Any load failure, including a missing or unreadable file, leaves an empty Properties, so
      // every setting below takes its coded default.
      logger.error("Failed to load {}, it may have been tampered with, will fall back to defaults: {}",
                   SECURITY_PROPERTIES, String.valueOf(e));
      return new Properties();
    }
  }

  private static Properties loadConfigFile(Path configFilePath) throws IOException {
    File f = configFilePath.toFile();
    // FileNotFoundException is an IOException, so these cases also end in the defaults fallback
    // above.
    if (!f.exists() || !f.isFile()) {
      throw new FileNotFoundException("PaperCut config file '" + configFilePath + "' does not exist.");
    }
    if (!f.canRead()) {
      throw new FileNotFoundException("No permissions to read the config file '" + configFilePath +
                                      "'. Check the file permissions.");
    }
    // Outside development, warn if the file is writable by the service account
    if (f.canWrite() && !serverConfig.isRunningInDevelopmentEnvironment()) {
      // Opening in append mode and writing an empty string leaves the contents unchanged but
      // proves the file really is writable. If the open fails, the exception is swallowed and no
      // warning is logged.
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(f.getPath(), true))) {
        writer.write("");
        logger.warn("Tampered with read-only file, the following file should not be writable by the service account '{}': {}",
                     System.getProperty("user.name"), f.getAbsolutePath());
      } catch (IOException ignored) { }
    }

    Properties props = new Properties();
    try (FileInputStream fis = new FileInputStream(f)) {
      PropertiesUtils.loadProperties(fis, props);
    }

    return props;
  }

  public static boolean allowUnsafeCardNumberConverter() {
    return CARD_NO_CONVERTER_SCRIPT_ALLOW_UNSAFE_CODE;
  }

  public static boolean isCardNumberConverterAllowed(final String scriptPath) {
    // Wildcard just allows any and all scripts
    if (CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST.equals(WILDCARD)) {
      return true;
    }

    // Not a wildcard, so read out the allow-list
    final Spliterator<String> allowedScriptPaths = SEMICOLON_SPLITTER.split(CARD_NO_CONVERTER_SCRIPT_PATH_ALLOW_LIST).spliterator();
    // Both the allowed entries and the script path are joined to the server home and normalized,
    // so "." and ".." segments are collapsed before comparing.
    return StreamSupport.stream(allowedScriptPaths, false).map(allowPath -> Paths.get(serverConfig.getServerHome(), allowPath).normalize())
        .anyMatch(allowPathFullPath -> {
          Path scriptFullPath = Paths.get(serverConfig.getServerHome(), scriptPath).normalize();
          try {
            // isSameFile compares the actual files, so two different spellings of one script
            // match. If either path does not exist it throws NoSuchFileException, and the
            // normalized path strings are compared instead. Any other I/O error is rethrown
            // unchecked.
            return Files.isSameFile(allowPathFullPath, scriptFullPath);
          } catch (NoSuchFileException e) {
            return StringUtils.equals(allowPathFullPath.toString(), scriptFullPath.toString());
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * Check that the {@link #CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST} should be consulted, and if so if we can resolve
   * a path to the executable from the file path. If a directory is in the list that is not a valid directory then it
   * will be ignored.
   */
  public static Optional<Path> resolvePathForCustomExecutable(final String filePath) {
    if (StringUtils.isBlank(filePath) || CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST.isEmpty()) {
      return Optional.empty();
    }
    try {
      // Only the file name of the input is looked up. Each allowed directory is tried in list
      // order, and the first one holding a regular file with that name wins.
      final Path fileName = getCustomExecutableFileName(filePath);
      return CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST.stream()
        .map(Paths::get)
          .filter(Files::isDirectory)
        .map(dir -> dir.resolve(fileName))
          .filter(Files::isRegularFile)
        .findFirst();
    } catch (Exception e) {
      logger.error("Exception occurred resolving custom executable file", e);
      return Optional.empty();
    }
  }

  public static boolean canResolvePathForCustomExecutable(final String filePath) {
    return resolvePathForCustomExecutable(filePath).isPresent();
  }

  /**
   * Extracts the file name from the supplied (presumed to be a path specification) string.
   */
  private static Path getCustomExecutableFileName(final String filePath) throws InvalidPathException {
    return Paths.get(StringUtils.trimToEmpty(filePath)).getFileName();
  }

  /**
   * Returns a normalised file name representation of the input string.
   * <br/><br/>
   * This has a constraint on the return value:
   * <ul>
   *   <li>The value returned is not necessarily a valid file name (eg is might not be a valid path).
   *   The result of this function should not be used for validity checks.
   *   </li>
   * </ul>
   * @param filePath the location of a potential filename
   * @return the file name at the end of the location. If any error occurs then the input string is returned.
   */
  public static String safeGetCustomExecutableFileName(final String filePath) {
    try {
      // A root path such as "/" has no file name. The resulting exception makes this return the
      // input unchanged.
      return getCustomExecutableFileName(filePath).toString();
    } catch (Exception e) {
      return filePath;
    }
  }

  public static boolean isCustomExecutableAllowedDirectoryListConfigured() {
    return !CUSTOM_EXECUTABLE_ALLOWED_DIRECTORY_LIST.isEmpty();
  }

  public static boolean allowPostFormSubmitsOnly() {
    return ALLOW_POST_FORM_SUBMITS_ONLY;
  }

  public static boolean isCsrfCheckValidateRequestOrigin() {
    return CSRF_CHECK_VALIDATE_REQUEST_ORIGIN;
  }

  public static boolean isCsrfCheckDenyUnknownOrigin() {
    return CSRF_CHECK_DENY_UNKNOWN_ORIGIN;
  }

  public static List<String> getAllowedDomains() {
    return CSRF_CHECK_ALLOWED_DOMAIN_LIST;
  }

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
   * When the preconditions are met (no path traversal, file name ending in .csv)
   * this function finds and returns valid filepaths.
   * @param fileName The filename of a desired advanced scan CSV file
   * @return A real path such as {@literal /server/data/csv-datasources/users.csv}
   *          An empty string is returned if none of the allowed directories are valid,
   *          or if the fileName cannot be found from within the allowed directories
   */
  public static String getValidPathForCsv(String fileName) {
    // Builds a fresh list on every call, with DEFAULT already replaced by the real path.
    if (getAdvancedScanAllowedDirectoryList().isEmpty() || StringUtils.isBlank(fileName)) {
      logger.debug("The admin must properly set up allowed CSV directories for advanced scan actions, and the file name {} passed must not be blank", fileName);
      return "";
    }

    // Only the last name element is kept, so "../x/users.csv" becomes "users.csv" and any
    // directory part in the input is dropped.
    String sanitisedFileName = new File(fileName).getName();
    if (!sanitisedFileName.toLowerCase().endsWith(".csv")) {
      logger.debug("Expected the provided file name {} to end with \".csv\" but it doesn't.", fileName);
      return "";
    }

    // Return the first match, and empty string otherwise
    String firstPath = getAdvancedScanAllowedDirectoryList().stream()
            .filter(p -> Files.isDirectory(Paths.get(p)))
            .map(p -> {
              try {
                // toRealPath needs the file to exist and follows symlinks. A missing file throws,
                // the entry yields "" and is skipped. The startsWith check on real paths rejects a
                // link that points outside the allowed directory.
                Path resolvedPath = Paths.get(p, sanitisedFileName).toRealPath();
                Path allowedDir = Paths.get(p).toRealPath();
                // check if the resolved path is inside the allowed path to prevent path traversal risks
                return resolvedPath.startsWith(allowedDir) ? resolvedPath.toString() : "";
              } catch (IOException e) {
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

  /**
   * Whether the server should make the restricted APIs available for shared account synchronization functions.
   */
  public static boolean isSharedAccountSyncAvailable() {
    return !SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.isEmpty();
  }

  /**
   * Whether there are no restrictions on the files that can be processed for shared account synchronization activities.
   */
  public static boolean isSharedAccountSyncUnrestricted() {
    // Unrestricted only when the list is exactly ["*"]. In "*;/data" the "*" matches only a
    // directory literally named "*".
    return SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.size() == 1
        && SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.contains(WILDCARD);
  }

  /**
   * Whether the supplied directory is allowed to be specified for the shared account synchronization activities.
   * <p/>
   * Directories are compared in a case sensitive manner. The supplied directory must be expressed using the same syntax, directory separator, etc to match to any allowed directory.
   *
   * @param dir the directory to test for access.
   * @return {@code true} if the supplied {@code dir} is allowed, otherwise {@code false}
   */
  public static boolean isSharedAccountSyncDirectoryAllowed(final String dir) {
    // A plain string match, so "/data" and "/data/" are different directories.
    return SHARED_ACCOUNT_SYNC_ALLOWED_DIRECTORY_LIST.contains(dir) || isSharedAccountSyncUnrestricted();
  }

  public static boolean isCardNumberLookupDbEnabled() {
    return CARD_NUMBER_LOOKUP_DB_ENABLED;
  }

  public static String getCardNumberLookupDbDriver() {
    return CARD_NUMBER_LOOKUP_DB_DRIVER;
  }

  public static String getCardNumberLookupDbUrl() {
    return CARD_NUMBER_LOOKUP_DB_URL;
  }

  public static String getCardNumberLookupDbUsername() {
    return CARD_NUMBER_LOOKUP_DB_USERNAME;
  }

  public static String getCardNumberLookupDbPassword() {
    return CARD_NUMBER_LOOKUP_DB_PASSWORD;
  }

  public static String getCardNumberLookupIdToUsernameSql() {
    return CARD_NUMBER_LOOKUP_ID_TO_USERNAME_SQL;
  }

  public static String getCardNumberLookupIdToUsernameSqlUserMapping() {
    return CARD_NUMBER_LOOKUP_ID_TO_USERNAME_SQL_USER_MAPPING;
  }

}

/*
 * Finds external fax connector executables in the platform bin directory at startup and runs them
 * as child processes to test a server connection, send fax jobs and fetch contact lists. Each
 * operation writes its JSON inputs to temporary files and builds an argument array from a
 * configured template by replacing macros such as %settings% and %job%. It then runs the connector
 * through runCommandBuffers, which puts the resolved binary path first. Connector names are
 * checked and resolved to a real path inside the connector directory or a custom executable
 * location before anything runs. Temporary files are deleted in finally blocks unless the
 * configured test options contain the keep-temp flag.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ProcessUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ObjectArrays;
import com.papercut.server.lang.scan.fax.FaxContact;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import jakarta.annotation.PostConstruct;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("faxProviderManager")
public class FaxProviderManagerImpl implements FaxProviderManager {
  private static final Logger logger = LoggerFactory.getLogger(FaxProviderManagerImpl.class);

  /**
   * Built with File.separator so the same constant works on Windows and Linux; fax connectors sit
   * one level deeper, under FAX_SUB_DIR.
   */
  private static final String CONNECTOR_SUB_DIR = "connectors" + File.separator + "scan";
  private static final String FAX_SUB_DIR = "fax";
  /**
   * Seconds; used for any command whose timeout key is missing from the configuration.
   */
  private static final int DEFAULT_CMD_TIMEOUT = 30;
  /**
   * Macros are replaced inside each whitespace-split token of a command template, so a macro must
   * appear within a single token to be substituted.
   */
  private static final String CMD_MACRO_JOB = "%job%";
  private static final String CMD_MACRO_SETTINGS = "%settings%";
  private static final String CMD_MACRO_CONTACT_SETTINGS = "%contact_settings%";
  private static final String CMD_MACRO_TEST_OPTIONS = "%test-options%";
  /**
   * When system.scan.fax.test.options contains this exact text, the temporary JSON files are left
   * on disk after each command.
   */
  private static final String KEEP_TEST_OPTION = "-o keeptmp=Y";

  private final ConfigManager configManager;
  private final SystemDefaultLocaleManager systemDefaultLocaleManager;
  /**
   * Replaced as a whole by loadFaxProviders; getProviders hands out this list object itself, so
   * callers see later name and settings updates made to its elements.
   */
  private List<FaxProvider> providers;
  /**
   * Keyed by user email and connector; holds the full, unfiltered contact list filled by
   * getContactList.
   */
  private final FaxContactCache cache;
  private final ScanJobManager scanJobManager;

  @Autowired
  public FaxProviderManagerImpl(ConfigManager configManager,
      SystemDefaultLocaleManager systemDefaultLocaleManager,
      FaxContactCache cache,
      ScanJobManager scanJobManager) {
    this.configManager = configManager;
    this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    this.cache = cache;
    this.scanJobManager = scanJobManager;
  }

  /**
   * Runs once after construction, so providers is filled before it is served; nothing in this
   * class reloads it later.
   */
  @PostConstruct
  void init() {
    loadFaxProviders();
  }

  @Override
  public List<FaxProvider> getProviders() {
    return providers;
  }

  /**
   * Returns the connector's exit code and logs a non-zero code instead of throwing; IO and timeout
   * failures are wrapped in RuntimeException, and InterruptedException passes through to the
   * caller.
   */
  private int runCommandBuffers(String connector, String[] cmdArray, final int timeOutSecs,
      StringBuffer stdout, StringBuffer stderr) throws InterruptedException, RuntimeException {

    // A null buffer is replaced by a local one so callers that don't need the output can pass
    // null; that output is then discarded.
    if (stdout == null) {
      stdout = new StringBuffer();
    }

    if (stderr == null) {
      stderr = new StringBuffer();
    }

    // Resolving the binary may throw IllegalArgumentException before any process starts; concat
    // builds a new array with the path first, e.g. {"ping", "-v"} becomes {"/…/fax/conn", "ping",
    // "-v"}.
    cmdArray = ObjectArrays.concat(getAbsoluteBinaryPath(connector), cmdArray);
    String cmdLine = String.join(System.lineSeparator(), cmdArray);
    logger.debug("Using the fax connector with an adjusted path \"{}\"", cmdLine);

    try {
      int exitCode = ProcessUtils.execAndGetOutput(cmdArray, null, stdout, stderr, timeOutSecs);
      if (exitCode != 0) {
        logger.error(
            "Fax connector returned bad exit code: {}\nCommand: '{}'\nStdOut: {}\nStdErr: {}",
            exitCode, String.join(" ", cmdArray),
            stdout, stderr);
        return exitCode;
      }
      // Stderr text from a successful run is only logged at debug level, as a zero exit code is
      // what marks success.
      if (logger.isDebugEnabled()) {
        logger.debug("Successfully ran fax connector: {}", cmdLine);
        String errOut = stderr.toString();
        if (StringUtils.isNotBlank(errOut)) {
          logger.debug("Command debug output: {}", errOut);
        }
      }
      return exitCode;
    } catch (IOException e) {
      logger.error("Could not execute fax connector: {}", cmdLine);
      throw new RuntimeException(e);
    } catch (TimeoutException e) {
      logger.error("Fax connector: {} timed out", cmdLine);
      throw new RuntimeException(e);
    }
  }

  /**
   * Used where the connector's stdout is the result; any non-zero exit is turned into a
   * RuntimeException, so callers never get partial output from a failed run.
   */
  private String runCommand(String connector, String[] cmdArray, final int timeOutSecs)
      throws RuntimeException, InterruptedException {

    StringBuffer stdout = new StringBuffer();
    StringBuffer stderr = new StringBuffer();
    int exitCode = runCommandBuffers(connector, cmdArray, timeOutSecs, stdout, stderr);

    if (exitCode != 0) {
      throw new RuntimeException("Fax connector failed: " + cmdArray[0]);
    }

    return stdout.toString();
  }

  /**
   * For callers that only need the exit status; passing null buffers makes runCommandBuffers
   * discard the output.
   */
  private int runCommandReturnExit(String connector, String[] cmdArray, int timeOutSecs)
      throws InterruptedException {
    return runCommandBuffers(connector, cmdArray, timeOutSecs, null, null);
  }

  @Override
  public boolean isServerConnected(String connector, String settingsJson) {
    // Settings that are an empty object, even with whitespace such as "{ \n }", give false without
    // running the connector; a null settingsJson would throw here.
    if (settingsJson.replaceAll("\\s", "").equals("{}")) {
      return false;
    }

    Path settingsFile = createStringJsonFile(settingsJson, "papercut-scan-fax-settings");
    // A settings file that could not be written is reported as not connected.
    if (settingsFile == null) {
      return false;
    }

    String template = configManager.getString("system.scan.fax.ping.command-args");
    String testOptions = configManager.getString("system.scan.fax.test.options");
    logger.debug("Using the following fax connector template: '{}'", template);
    // Each template token is processed on its own; the test options string is put into a single
    // array element, so "-o keeptmp=Y" stays one argument with its space.
    String[] cmdArray =
        Arrays.stream(template.split("\\s+"))
            .map(str -> str.replace(CMD_MACRO_SETTINGS,
                quote(settingsFile.toAbsolutePath().toString()))
                .replace(CMD_MACRO_TEST_OPTIONS, testOptions))
            .toArray(String[]::new);

    try {
      // Connected means exit code zero; exceptions from path resolution, IO or timeout are caught
      // below and also reported as not connected.
      boolean connected =
          runCommandReturnExit(connector, cmdArray,
              configManager.getIntegerWithDefault("system.scan.fax.ping.timeout-secs",
                  DEFAULT_CMD_TIMEOUT)) == 0;
      logger.debug(
          "Test Fax server connection for provider {} for settings {} has connection = {}",
          connector, FaxProviderManager.filterPasswordJson(settingsJson), connected);
      return connected;
    } catch (Exception e) {
      logger.debug(
          "Test Fax server connection for provider {} for settings {} has failed connection",
          connector, FaxProviderManager.filterPasswordJson(settingsJson));
      return false;
    } finally {
      // Deleting in finally covers success and failure alike.
      if (!testOptions.contains(KEEP_TEST_OPTION)) {
        deleteTmpFile(settingsFile);
      }
    }
  }

  /**
   * Accepts null so callers can clean up partly created files without checking; a failed delete is
   * only logged.
   */
  private void deleteTmpFile(@Nullable Path file) {
    if (file != null) {
      try {
        Files.deleteIfExists(file);
      } catch (IOException e) {
        logger.error("Unable to delete temp file: {}", file);
      }
    }
  }

  /* Writes out a string to a temp file - use this for JSON string files. To delete it use deleteTmpFile(filePath) */
  @Nullable
  private Path createStringJsonFile(String jsonStr, String prefix) {
    // Starts as null so the catch can remove a file that was created but could not be written.
    Path jobFile = null;
    try {
      jobFile = Files.createTempFile(prefix, ".json");
      // The writer is closed before the path is returned, so the connector reads the complete
      // content.
      try (BufferedWriter bw = new BufferedWriter(new FileWriter(jobFile.toFile()))) {
        bw.write(jsonStr);
      }
      return jobFile;
    } catch (Exception e) {
      deleteTmpFile(jobFile);
      logger.error("Unable to write to fax temp file with prefix {}", prefix);
      return null;
    }
  }

  /**
   * Wraps the text in double quotes, e.g. /tmp/a.json becomes "/tmp/a.json" with the quotes inside
   * the argument.
   */
  private String quote(String str) {
    return "\"" + str + "\"";
  }

  @Override
  public void sendFaxJob(ScanFaxJob job) throws RuntimeException, InterruptedException {
    // Serialises the job, writes job and settings files, then runs the send command; a file
    // problem throws IllegalArgumentException and a failed connector run throws RuntimeException.
    logger.debug("Sending fax job {} to provider {}", job.getFaxJob(), job.getProviderConnector());

    FaxJob faxJob = job.getFaxJob();
    String jobStr;
    try {
      jobStr = convertFaxJobToJSON(faxJob);
    } catch (IOException e) {
      logger.error("Unable to convert fax job {} to JSON file", job.getFaxJob());
      throw new IllegalArgumentException("Unable to convert fax job to JSON file");
    }
    Path jobFile = createStringJsonFile(jobStr, "papercut-scan-fax-job");
    if (jobFile == null) {
      throw new IllegalArgumentException("Unable to create fax job file");
    }

    Path settingsFile =
        createStringJsonFile(job.getProviderSettingsJson(), "papercut-scan-fax-settings");
    if (settingsFile == null) {
      // The job file already exists here and no later finally covers it, so it is removed before
      // throwing.
      deleteTmpFile(jobFile);
      throw new IllegalArgumentException("Unable to create fax settings file");
    }

    String template = configManager.getString("system.scan.fax.send.command-args");
    String testOptions = configManager.getString("system.scan.fax.test.options");
    logger.debug("Using the following fax connector template: '{}'", template);
    logger.debug("Using job contents of: {}", jobStr);
    String[] cmdArray =
        Arrays.stream(template.split("\\s+"))
            .map(str -> str.replace(CMD_MACRO_JOB, quote(jobFile.toAbsolutePath().toString()))
                .replace(CMD_MACRO_SETTINGS, quote(settingsFile.toAbsolutePath().toString()))
                .replace(CMD_MACRO_TEST_OPTIONS, testOptions))
            .toArray(String[]::new);

    // No catch: connector failures reach the caller, while finally still removes both files.
    try {
      runCommand(job.getProviderConnector(), cmdArray,
          configManager.getIntegerWithDefault("system.scan.fax.send.timeout-secs",
              DEFAULT_CMD_TIMEOUT));
    } finally {
      if (!testOptions.contains(KEEP_TEST_OPTION)) {
        deleteTmpFile(jobFile);
        deleteTmpFile(settingsFile);
      }
    }

  }

  @Override
  public boolean isPhonebookSupported(String connector) {
    // Runs the info command on every call; no info or no capability list means no phonebook.
    FaxConnectorInfoJson info = getConnectorInfo(connector);
    if (info == null || info.getCapabilities() == null) {
      return false;
    }
    // The first entry with key "contacts" decides, and its value must be exactly "yes"; e.g.
    // [{key=contacts, value=no}, {key=contacts, value=yes}] gives false.
    for (Map<String, String> capability : info.getCapabilities()) {
      if ("contacts".equals(capability.getOrDefault("key", ""))) {
        return "yes".equals(capability.getOrDefault("value", ""));
      }
    }
    return false;
  }

  @Override
  public List<FaxContact> getContactList(String connector, String userEmail, String searchFilter,
      String settingsJSON) throws Exception {
    // Cache-aside: on a miss the full list is fetched and stored, so later searches are filtered
    // in memory; if fetching throws, nothing is cached.
    List<FaxContact> contacts = cache.get(userEmail, connector);
    if (contacts == null) {
      contacts = fetchContactList(connector, userEmail, settingsJSON);
      cache.put(userEmail, connector, contacts);
    }
    return filterContacts(contacts, searchFilter);
  }

  private List<FaxContact> filterContacts(List<FaxContact> contacts, String searchFilter) {
    // Matches name, company or fax number without regard to case, and null entries are dropped;
    // e.g. filter "sales" matches company "Sales Dept", and a null filter matches nothing.
    Predicate<FaxContact> predicate =
        c -> c != null && (StringUtils.containsIgnoreCase(c.getName(), searchFilter)
            || StringUtils.containsIgnoreCase(c.getCompany(), searchFilter)
            || StringUtils.containsIgnoreCase(c.getFaxNumber(), searchFilter));
    return contacts.stream().filter(predicate).collect(Collectors.toList());
  }

  @NotNull
  private List<FaxContact> fetchContactList(String connector, String userEmail, String settingsJSON)
      throws Exception {
    FaxContactQuery query = new FaxContactQuery(userEmail);
    // The same mapper writes the query and later reads the connector's contact output with
    // case-insensitive property names.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
    String jsonQuery;
    try {
      jsonQuery = mapper.writeValueAsString(query);
    } catch (JsonProcessingException e) {
      throw new Exception(
          "error creating .contact file for connector " + connector + ", email " + userEmail, e);
    }

    Path queryFilePath = createStringJsonFile(jsonQuery, "papercut-contact-settings");

    logger.debug("JSON settings for provider {}: {}", connector,
        FaxProviderManager.filterPasswordJson(settingsJSON));
    Path settingsFile = createStringJsonFile(settingsJSON, "papercut-scan-fax-settings");
    // Either file may be null here; both go through deleteTmpFile, which ignores null, before
    // throwing.
    if (queryFilePath == null || settingsFile == null) {
      deleteTmpFile(queryFilePath);
      deleteTmpFile(settingsFile);
      throw new IllegalArgumentException("Unable to create fax contact files");
    }

    String template = configManager.getString("system.scan.fax.contact.command-args");
    String testOptions = configManager.getString("system.scan.fax.test.options");
    // Unlike the ping and send commands, the file paths here are put into the arguments without
    // added quotes.
    String[] cmdArray = Arrays.stream(template.split("\\s+"))
        .map(str -> str
            .replace(CMD_MACRO_SETTINGS, settingsFile.toAbsolutePath().toString())
            .replace(CMD_MACRO_CONTACT_SETTINGS,
                Objects.requireNonNull(queryFilePath).toAbsolutePath().toString())
            .replace(CMD_MACRO_TEST_OPTIONS, testOptions))
        .toArray(String[]::new);
    try {
      String contacts =
          runCommand(connector, cmdArray,
              configManager.getIntegerWithDefault("system.scan.fax.contact.timeout-secs",
                  DEFAULT_CMD_TIMEOUT));
      logger.debug("Output from 'contacts' command: {}", contacts);
      // The connector's stdout must be a JSON array; any run or parse failure is rethrown as an
      // Exception naming the connector and email.
      List<FaxContactJson> faxContacts = mapper.readValue(contacts,
          new TypeReference<List<FaxContactJson>>() {});
      return faxContacts.stream()
          .map(c -> new FaxContact(c.getName(), c.getCompany(), c.getFaxNumber(),
              c.isShared(), c.isGroup()))
          .collect(Collectors.toList());

    } catch (Exception e) {
      throw new Exception("error reading contact list from connector " + connector + ", email "
          + userEmail, e);
    } finally {
      if (!testOptions.contains(KEEP_TEST_OPTION)) {
        deleteTmpFile(settingsFile);
        deleteTmpFile(queryFilePath);
      }
    }
  }

  private void loadFaxProviders() {
    // Starts empty so getProviders returns an empty list, not null, on unsupported platforms or
    // when listing fails; development mode skips the OS check.
    providers = new ArrayList<>();

    boolean developmentMode = ApplicationInfo.getInstance().isDevelopmentMode();

    if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX && !developmentMode) {
      logger.debug("Fax Providers are not supported on platforms other than Windows or Linux");
      return;
    }
    String connectorDir = getFaxConnectorDirPath();
    logger.debug("Loading fax providers from Fax connector directory: {}", connectorDir);

    boolean error = false;
    // The try-with-resources closes the directory stream once the connectors are collected.
    try (Stream<Path> files = Files.list(Paths.get(connectorDir))) {
      providers = extractConnectors(files);
      logger.debug("Loaded up the fax providers: {}", providers);
    } catch (Exception e) {
      error = true;
      logger.error("Unable to list the fax connectors at directory \"{}\": {}", connectorDir,
          e.getMessage());
    }

    // Warns only when listing worked but found nothing; a listing error has already been logged.
    if (providers.isEmpty() && !error) {
      logger.warn("Unable to find any fax connectors at directory \"{}\"", connectorDir);
    }

    // Names and settings each need more connector runs, so they are fetched only when at least one
    // connector was found.
    if (!providers.isEmpty()) {
      loadFaxProviderNames();
      loadFaxGlobalSettings();
    }

  }

  @NotNull
  private List<FaxProvider> extractConnectors(Stream<Path> files) {
    return files
        .filter(Files::isExecutable)
        .filter(file -> Files.isRegularFile(file))
        .map(path -> path.getFileName().toString())
        .filter(filename -> FilenameUtils.isExtension(filename, "exe") ||
            StringUtils.isEmpty(FilenameUtils.getExtension(filename)))
        .map(filename -> new FaxProvider(
            FilenameUtils.removeExtension(filename),
            FilenameUtils.removeExtension(filename))) // Not ideal? -- only works so long as
        // there's no version in the filename
        .collect(Collectors.toList());
  }

  private void loadFaxProviderNames() {
    // The filename-based name stays unless the info command returns a non-empty name.
    for (FaxProvider provider : providers) {
      String name = getProviderName(provider);
      if (StringUtils.isNotEmpty(name)) {
        provider.setName(name);
      }
    }

  }

  private void loadFaxGlobalSettings() {
    // A connector whose settings cannot be read keeps an empty settings list instead of being
    // dropped.
    for (FaxProvider provider : providers) {
      provider.setGlobalSettings(getGlobalSettings(provider));
    }

  }

  private String getProviderName(FaxProvider provider) {
    String connector = provider.getConnector();
    logger.debug("Getting fax provider name from connector {}", connector);
    FaxConnectorInfoJson info = getConnectorInfo(connector);
    return (info != null ? info.getName() : null);
  }

  private FaxConnectorInfoJson getConnectorInfo(String connector) {
    // The info template is split on whitespace with no macro substitution; every failure,
    // including resolution, exit code or parse errors, is logged and gives null.
    String template = configManager.getString("system.scan.fax.info.command-args");
    logger.debug("Using the following fax connector template: '{}'", template);
    String[] cmdArray = template.split("\\s+");
    String jsonDataStr = "";
    try {
      jsonDataStr =
          runCommand(connector, cmdArray, configManager.getIntegerWithDefault(
              "system.scan.fax.info.timeout-secs", DEFAULT_CMD_TIMEOUT));
      logger.debug("Info output for connector '{}':\n{}", connector, jsonDataStr);
      return convertFaxInfoTextToJsonObject(jsonDataStr);
    } catch (Exception e) {
      logger.error("Unable to parse the info \"{}\" for the connector \"{}\"", jsonDataStr,
          connector);
      return null;
    }
  }

  private List<FaxProviderGlobalSetting> getGlobalSettings(FaxProvider provider) {
    String connector = provider.getConnector();
    logger.debug("Getting fax settings from connector {}", connector);
    String template = configManager.getString("system.scan.fax.settings.command-args");
    logger.debug("Using the following fax connector template: '{}'", template);
    String[] cmdArray = template.split("\\s+");
    String jsonDataStr;
    // Running and parsing are in separate try blocks so the log shows which step failed; both fall
    // back to an empty list.
    try {
      jsonDataStr =
          runCommand(connector, cmdArray, configManager.getIntegerWithDefault(
              "system.scan.fax.settings.timeout-secs", DEFAULT_CMD_TIMEOUT));
    } catch (Exception e) {
      logger.error("Unable to run the connector command: {}", template);
      return Collections.emptyList();
    }
    try {
      List<FaxProviderGlobalSettingJson> jsonData = convertFaxSettingsTextToJsonObject(jsonDataStr);
      logger.debug("JSON global settings for connector {}: {}", connector, jsonData);
      List<FaxProviderGlobalSetting> settings =
          convertFaxSettingsJsonToInternal(provider.getConnector(), jsonData);
      settings
          .forEach(setting -> logger.debug("Setting for connector {}: {}", connector, setting));
      return settings;
    } catch (Exception e) {
      logger.error("Unable to parse the settings {} for the connector {}", jsonDataStr, connector);
      return Collections.emptyList();
    }
  }

  /**
   * Expects the connector's settings output to be a JSON array of setting objects.
   */
  public List<FaxProviderGlobalSettingJson> convertFaxSettingsTextToJsonObject(String jsonStr)
      throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(jsonStr, new TypeReference<List<FaxProviderGlobalSettingJson>>() {});
  }

  public FaxConnectorInfoJson convertFaxInfoTextToJsonObject(String jsonStr) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(jsonStr, FaxConnectorInfoJson.class);
  }

  /**
   * Only these five types are accepted; any other type, including null, filters the setting out.
   */
  private boolean supportedDataTypes(FaxProviderGlobalSettingJson settingsJson) {
    return ((settingsJson.getType() == FaxProviderDataType.TEXT) ||
        (settingsJson.getType() == FaxProviderDataType.PASSWORD) ||
        (settingsJson.getType() == FaxProviderDataType.INT) ||
        (settingsJson.getType() == FaxProviderDataType.BOOL) ||
        (settingsJson.getType() == FaxProviderDataType.ENUM));
  }

  /**
   * Drops unsupported settings and puts ScanAction.getFaxProviderIdPrefix(connector) before each
   * connector-supplied id.
   */
  public List<FaxProviderGlobalSetting> convertFaxSettingsJsonToInternal(
      String connector, List<FaxProviderGlobalSettingJson> jsonData) {
    return jsonData.stream()
        .filter(
            this::supportedDataTypes)
        .map(settingsJson -> new FaxProviderGlobalSetting(
            ScanAction.getFaxProviderIdPrefix(connector) + settingsJson.getId(),
            settingsJson.getLabel(),
            settingsJson.getDefaultValue(), settingsJson.getValues(), settingsJson.getType()
        ))
        .collect(Collectors.toList());
  }

  @Override
  public String getLocalLabel(String id, String label, @Nullable Locale locale) {
    // The bundle is probed first because getString throws when the key is missing, which selects
    // the fallback label; a found key is then read again through Messages.getString.
    String key = "FaxProviderManagerImpl.label-" + id;
    try {
      ResourceBundle bundle = Messages.loadBundle(getClass(), locale);
      bundle.getString(key);
    } catch (Exception e) {
      logger
          .warn("Using label \"{}\" as could not find label key \"{}\": {}", label, key,
              e.getMessage());
      return label;
    }
    String keyLabel = Messages.getString(
        getClass(), locale, key);
    logger.debug("Using label \"{}\" from key \"{}\"", keyLabel, key);
    return keyLabel;
  }

  private String convertFaxJobToJSON(FaxJob job) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    // Pretty-prints the JSON written to the connector's job file, which is also what the debug log
    // shows.
    objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

    StringWriter faxJobStr = new StringWriter();
    objectMapper.writeValue(faxJobStr, job);
    return faxJobStr.toString();
  }

  private String getConnectorDirPath() {
    // Platform bin directory plus connectors/scan; getFaxConnectorDirPath adds the fax
    // subdirectory.
    String basicPath = ServerConfig.getInstance().getServerBinDirForPlatform() + File.separator +
        CONNECTOR_SUB_DIR;
    logger.debug("Getting basic path for Scanning: {}", basicPath);
    return basicPath;
  }

  // Visible for tests
  @VisibleForTesting
  String getFaxConnectorDirPath() {
    return this.getConnectorDirPath() + File.separator + FAX_SUB_DIR;
  }

  private String getAbsoluteBinaryPath(String commandName) {
    // Order: check the name, prefer a bundled file in the fax directory, then try the custom
    // executable location; a name that is rejected or not found throws IllegalArgumentException.
    String commandFileName = SecurityConfig.safeGetCustomExecutableFileName(commandName);
    if (!isResolvableConnectorName(commandName, commandFileName)) {
      throw reject("Invalid fax connector name", commandName);
    }

    String executableName = getPlatformExecutableName(commandFileName);
    Path bundledDir = Paths.get(getFaxConnectorDirPath()).toAbsolutePath().normalize();
    // normalize collapses "." segments; names containing ".." were already rejected above.
    Path bundled = bundledDir.resolve(executableName).normalize();

    // The custom lookup runs only when the bundled candidate is not an executable file, and its
    // base directory is the candidate's own parent.
    return resolveExecutableWithin(bundled, bundledDir, commandName)
        .or(() -> SecurityConfig.resolvePathForCustomExecutable(executableName)
            .map(path -> path.toAbsolutePath().normalize())
            .flatMap(candidate -> resolveExecutableWithin(candidate, candidate.getParent(),
                commandName)))
        .orElseThrow(() -> reject("Could not resolve executable fax connector", commandName));
  }

  /**
   * Returns the path of an executable fax connector, resolved to its real (symlink-following)
   * location and verified to lie within {@code baseDir}. Returns empty when the candidate is not an
   * executable file.
   */
  private Optional<String> resolveExecutableWithin(Path candidate, Path baseDir,
      String commandName) {
    // A missing or non-executable candidate gives empty so the next location is tried, whereas an
    // executable one whose real path leaves baseDir throws instead of falling through.
    if (!isExecutableFile(candidate)) {
      return Optional.empty();
    }
    Path resolved = realPathWithin(candidate, baseDir).orElseThrow(
        () -> reject("Fax connector resolves outside its allowed directory", commandName));
    return Optional.of(resolved.toString());
  }

  private boolean isResolvableConnectorName(@Nullable String commandName, String fileName) {
    // Rejects blank or dot-prefixed file names, control characters and any "..", e.g. "a/../conn";
    // the rest passes only when it equals fileName after trimming or is an absolute path.
    if (StringUtils.isBlank(fileName) || fileName.startsWith(".")) {
      return false;
    }
    String trimmed = StringUtils.trimToEmpty(commandName);
    if (trimmed.chars().anyMatch(Character::isISOControl)) {
      return false;
    }
    if (trimmed.contains("..")) {
      return false;
    }
    return fileName.equals(trimmed) || isAbsolutePath(trimmed);
  }

  /**
   * A string the platform cannot parse as a path counts as not absolute.
   */
  private boolean isAbsolutePath(String path) {
    try {
      return Paths.get(path).isAbsolute();
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /**
   * A null base, e.g. the parent of a root path, gives empty.
   */
  private Optional<Path> realPathWithin(Path path, @Nullable Path baseDir) {
    if (baseDir == null) {
      return Optional.empty();
    }
    try {
      // toRealPath follows symlinks on both sides, and Path.startsWith compares whole name
      // components, so /opt/fax2/conn is not inside /opt/fax.
      Path realPath = path.toRealPath();
      Path realBase = baseDir.toRealPath();
      return realPath.startsWith(realBase) ? Optional.of(realPath) : Optional.empty();
    } catch (IOException e) {
      logger
          .warn("Failed to resolve the real path of fax connector candidate {}",
              biz.brarorex.pcng.util.StringUtils.sanitiseForLog(path.toString()), e);
      return Optional.empty();
    }
  }

  /**
   * Returns rather than throws so it can serve as an orElseThrow supplier; the name is sanitised
   * before it reaches the log and the message.
   */
  private IllegalArgumentException reject(String reason, String commandName) {
    String msg = reason + ": " + biz.brarorex.pcng.util.StringUtils.sanitiseForLog(commandName);
    logger.warn(msg);
    return new IllegalArgumentException(msg);
  }

  @VisibleForTesting
  String getPlatformExecutableName(String name) {
    // Adds .exe on Windows unless it is already there in any case, e.g. "conn" becomes "conn.exe"
    // and "CONN.EXE" is unchanged; other platforms return the name as is.
    if (SystemUtils.IS_OS_WINDOWS) {
      return name.toLowerCase(Locale.ROOT).endsWith(".exe") ? name : name + ".exe";
    }
    return name;
  }

  private boolean isExecutableFile(Path path) {
    // Both checks are needed: a directory can be executable, and a plain file may lack execute
    // permission.
    return Files.isRegularFile(path) && Files.isExecutable(path);
  }

}

/*
 * Finds executable fax connectors in a directory under the server's bin directory when the bean is
 * initialised, and asks each one for its display name and global settings. It then runs those
 * connectors as external processes to test a server connection, send a fax job or fetch a contact
 * list. Input reaches a connector as temporary JSON files, whose paths are substituted into
 * configured argument templates, and the connector's stdout is parsed back as JSON. Each external
 * call goes through getAbsoluteBinaryPath and runCommandBuffers, and contact lists are cached per
 * user email and connector.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.domain.ScanAction;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
    private static final String CONNECTOR_SUB_DIR = "connectors" + File.separator + "scan";
    private static final String FAX_SUB_DIR = "fax";
    /**
     * Timeout in seconds, used when the matching "...timeout-secs" configuration key gives no
     * value.
     */
    private static final int DEFAULT_CMD_TIMEOUT = 30;

    /**
     * Template tokens are replaced inside each whitespace-split token, so a token such as
     * "--job=%job%" keeps its prefix around the substituted path.
     */
    private static final String CMD_MACRO_JOB = "%job%";
    private static final String CMD_MACRO_SETTINGS = "%settings%";
    private static final String CMD_MACRO_CONTACT_SETTINGS = "%contact_settings%";
    private static final String CMD_MACRO_TEST_OPTIONS = "%test-options%";
    /**
     * When the configured test options contain this exact text, every temp JSON file written for a
     * connector call is left on disk instead of being deleted in the finally blocks.
     */
    private static final String KEEP_TEST_OPTION = "-o keeptmp=Y";

    private final ConfigManager configManager;
    private final SystemDefaultLocaleManager systemDefaultLocaleManager;
    /**
     * Starts unset and is replaced with a new list by loadFaxProviders during initialisation; the
     * name and settings loaders then change the entries in place.
     */
    private List<FaxProvider> providers;
    private final FaxContactCache cache;
    private final ScanJobManager scanJobManager;

    @Autowired
    public FaxProviderManagerImpl(ConfigManager configManager, SystemDefaultLocaleManager systemDefaultLocaleManager,
                                  FaxContactCache cache, ScanJobManager scanJobManager) {
        this.configManager = configManager;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
        this.cache = cache;
        this.scanJobManager = scanJobManager;
    }

    /**
     * Runs once after construction, so the provider list is filled before any other method of the
     * bean is used.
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
     * Prepends the resolved connector binary to the argument array and runs it. The exit code is
     * returned rather than thrown, so callers decide what a non-zero exit means. Null buffers are
     * swapped for local ones so output can still be collected and logged, but the caller then
     * cannot read it. IOException and TimeoutException are wrapped in RuntimeException, and
     * InterruptedException is passed on unchanged. A binary that is not executable throws
     * RuntimeException before anything runs.
     */
    private int runCommandBuffers(String connector, String[] cmdArray, final int timeOutSecs, StringBuffer stdout, StringBuffer stderr) throws InterruptedException, RuntimeException {
        if (stdout == null) {
            stdout = new StringBuffer();
        }
        if (stderr == null) {
            stderr = new StringBuffer();
        }

        cmdArray = ObjectArrays.concat(getAbsoluteBinaryPath(connector), cmdArray);
        // Joined with line separators only for logging, so each argument shows on its own line;
        // the process gets the array itself.
        var cmdLine = String.join(System.lineSeparator(), cmdArray);

        logger.debug("Using the fax connector with an adjusted path \"{}\"", cmdLine);

        try {
            int exitCode = ProcessUtils.execAndGetOutput(cmdArray, null, stdout, stderr, timeOutSecs);

            if (exitCode == 0) {
                // On success, stderr is logged only at debug level and only if it holds more than
                // whitespace; on failure both streams go into the error log.
                if (logger.isDebugEnabled()) {
                    logger.debug("Successfully ran fax connector: {}", cmdLine);
                    var errOut = stderr.toString();

                    if (StringUtils.isNotBlank(errOut)) {
                        logger.debug("Command debug output: {}", errOut);
                    }
                }
            } else {
                logger.error("Fax connector returned bad exit code: {}\nCommand: '{}'\nStdOut: {}\nStdErr: {}",
                        exitCode, String.join(" ", cmdArray), stdout, stderr);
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
     * Run external commands.
     * Throws an exception if the command fails to run (exit value is not 0).
     *
     * @param connector  type of connector to run
     * @param cmdArray   the command to run.
     * @param timeOutSecs length of time to wait for the command to execute.
     * @return The command output (only stdout, throws away stderr).
     */
    private String runCommand(String connector, String[] cmdArray, final int timeOutSecs) throws RuntimeException, InterruptedException {
        StringBuffer stdout = new StringBuffer();
        StringBuffer stderr = new StringBuffer();
        int exitCode = runCommandBuffers(connector, cmdArray, timeOutSecs, stdout, stderr);
        if (exitCode != 0) {
            // cmdArray here is the caller's array, not the concatenated one, so its first element
            // is the first template argument rather than the binary path.
            throw new RuntimeException("Fax connector failed: " + cmdArray[0]);
        }
        return stdout.toString();
    }

    /**
     * Used where only success matters: both output streams are collected internally and discarded.
     */
    private int runCommandReturnExit(String connector, String[] cmdArray, int timeOutSecs) throws InterruptedException {
        return runCommandBuffers(connector, cmdArray, timeOutSecs, null, null);
    }

    @Override
    public boolean isServerConnected(String connector, final String settingsJson) {
        // Settings that reduce to "{}" once all whitespace is removed, such as "{ \n }", count as
        // not connected without running the connector.
        if (settingsJson.replaceAll("\\s", "").equals("{}")) return false;

        Path settingsFile = createStringJsonFile(settingsJson, "papercut-scan-fax-settings");
        if (settingsFile == null) return false;
        final String template = configManager.getString("system.scan.fax.ping.command-args");
        final String testOptions = configManager.getString("system.scan.fax.test.options");

        logger.debug("Using the following fax connector template: '{}'", template);

        String[] cmdArray = Arrays.stream(template.split("\\s+"))
                .map(
                        str -> str.replace(CMD_MACRO_SETTINGS, quote(settingsFile.toAbsolutePath().toString()))
                                .replace(CMD_MACRO_TEST_OPTIONS, testOptions)
                ).toArray(String[]::new);

        try {
            // Any exception, including a missing binary or a timeout, is caught below and reported
            // as not connected, so this method returns false rather than throwing.
            boolean connected = runCommandReturnExit(connector, cmdArray, configManager.getIntegerWithDefault("system.scan.fax.ping.timeout-secs", DEFAULT_CMD_TIMEOUT)) == 0;
            logger.debug("Test Fax server connection for provider {} for settings {} has connection = {}", connector, FaxProviderManager.filterPasswordJson(settingsJson), connected);
            return connected;
        } catch (Exception e) {
            logger.debug("Test Fax server connection for provider {} for settings {} has failed connection", connector, FaxProviderManager.filterPasswordJson(settingsJson));
            return false;
        } finally {
            // Cleanup runs on both the success and the failure path, unless the keep option is
            // set.
            if (!testOptions.contains(KEEP_TEST_OPTION)) {
                deleteTmpFile(settingsFile);
            }
        }
    }

    /**
     * Accepts null so callers can clean up files whose creation may have failed; a failed delete
     * is only logged.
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

    /**
     * Creates a temp file with a string JSON string, good for settings file
     */
    @Nullable
    private Path createStringJsonFile(String jsonStr, String prefix) {
        // Declared outside the try so the catch can remove a file that was created but could not
        // be fully written.
        Path jobFile = null;
        try {
            // The file goes in the default temp directory, named from the prefix, a generated part
            // and ".json".
            jobFile = Files.createTempFile(prefix, ".json");
            try (BufferedWriter bw = Files.newBufferedWriter(jobFile, StandardCharsets.UTF_8)) {
                bw.write(jsonStr);
            }

            return jobFile;
        } catch (Exception e) {
            deleteTmpFile(jobFile);
            logger.error("Unable to write to fax temp file with prefix {}", prefix);
            // Callers must check for null, because failure is reported by the return value rather
            // than an exception.
            return null;
        }
    }

    /**
     * The quotes become part of the argument string itself, because the array goes to the process
     * without a shell.
     */
    private String quote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * Writes the fax job to a temporary file, runs the connector passing the file as a command argument
     */
    @Override
    public void sendFaxJob(ScanFaxJob job) throws RuntimeException, InterruptedException {
        // Steps run in order: serialise the job, write the job file, write the settings file,
        // substitute the paths into the send template, run the connector. A non-zero exit throws
        // from runCommand.
        logger.debug("Sending fax job {} to provider {}", job.getFaxJob(), job.getProviderConnector());

        var faxJob = job.getFaxJob();
        String jobStr;
        try {
            jobStr = convertFaxJobToJSON(faxJob);
        } catch (IOException e) {
            logger.error("Unable to convert fax job {} to JSON file", job.getFaxJob());
            // The IOException is not attached, so only the log line records which job failed.
            throw new IllegalArgumentException("Unable to convert fax job to JSON file");
        }

        Path jobFile = createStringJsonFile(jobStr, "papercut-scan-fax-job");
        if (jobFile == null) throw new IllegalArgumentException("Unable to create fax job file");
        Path settingsFile = createStringJsonFile(job.getProviderSettingsJson(), "papercut-scan-fax-settings");
        if (settingsFile == null) {
            deleteTmpFile(jobFile); // Need to clean up, since it won't get cleaned up next
            throw new IllegalArgumentException("Unable to create fax settings file");
        }

        final String template = configManager.getString("system.scan.fax.send.command-args");
        final String testOptions = configManager.getString("system.scan.fax.test.options");

        logger.debug("Using the following fax connector template: '{}'", template);
        logger.debug("Using job contents of: {}", jobStr);

        // Substitution happens after splitting, so test options such as "-o keeptmp=Y" reach the
        // connector as a single argument, and empty test options leave an empty-string argument in
        // place.
        String[] cmdArray = Arrays.stream(template.split("\\s+"))
                .map(
                        str -> str.replace(CMD_MACRO_JOB, quote(jobFile.toAbsolutePath().toString()))
                                .replace(CMD_MACRO_SETTINGS, quote(settingsFile.toAbsolutePath().toString()))
                                .replace(CMD_MACRO_TEST_OPTIONS, testOptions)
                ).toArray(String[]::new);

        try {
            runCommand(job.getProviderConnector(), cmdArray, configManager.getIntegerWithDefault("system.scan.fax.send.timeout-secs", DEFAULT_CMD_TIMEOUT));
        } finally {
            if (!testOptions.contains(KEEP_TEST_OPTION)) {
                deleteTmpFile(jobFile);
                deleteTmpFile(settingsFile);
            }
        }
    }

    @Override
    public boolean isPhonebookSupported(String connector) {
        var info = getConnectorInfo(connector);
        if (info == null || info.getCapabilities() == null) return false;

        for (Map<String, String> capability : info.getCapabilities()) {
            if ("contacts".equals(capability.getOrDefault("key", ""))) {
                return "yes".equals(capability.getOrDefault("value", ""));
            }
        }
        return false;
    }

    @Override
    public List<FaxContact> getContactList(String connector, String userEmail, String searchFilter, String settingsJSON) throws Exception {
        // The cache is keyed only by email and connector, so settingsJSON is used only when
        // nothing is cached, and later calls get the cached list.
        var contacts = cache.get(userEmail, connector);
        if (contacts == null) {
            contacts = fetchContactList(connector, userEmail, settingsJSON);
            cache.put(userEmail, connector, contacts); // Put the fetched contacts into the cache
        }
        // The cache holds the unfiltered list, so each search filters it again without running the
        // connector.
        return filterContacts(contacts, searchFilter);
    }

    /**
     * Case-insensitive substring match on name, company or fax number, with null contacts dropped.
     * For example, "acme" matches company "ACME Ltd". In commons-lang a null filter matches
     * nothing and an empty filter matches every contact with a non-null field.
     */
    private List<FaxContact> filterContacts(List<FaxContact> contacts, String searchFilter) {
        Predicate<FaxContact> predicate = c ->
                c != null &&
                (
                    StringUtils.containsIgnoreCase(c.getName(), searchFilter) ||
                    StringUtils.containsIgnoreCase(c.getCompany(), searchFilter) ||
                    StringUtils.containsIgnoreCase(c.getFaxNumber(), searchFilter)
                );
        return contacts.stream().filter(predicate).collect(Collectors.toList());
    }

    @NotNull
    private List<FaxContact> fetchContactList(String connector, String userEmail, String settingsJSON) throws Exception {
        FaxContactQuery query = new FaxContactQuery(userEmail);

        ObjectMapper mapper = new ObjectMapper();
        // Case-insensitive property matching applies both to writing the query and to reading the
        // connector's contact JSON with this same mapper.
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        String jsonQuery;
        try {
            jsonQuery = mapper.writeValueAsString(query);
        } catch (JsonProcessingException e) {
            throw new Exception("error creating .contact file for connector " + connector + ", email " + userEmail, e);
        }

        Path queryFilePath = createStringJsonFile(jsonQuery, "papercut-contact-settings");
        logger.debug("JSON settings for provider {}: {}", connector, FaxProviderManager.filterPasswordJson(settingsJSON));
        Path settingsFile = createStringJsonFile(settingsJSON, "papercut-scan-fax-settings");
        // If either file fails, both are removed, since the finally block below is not reached
        // from here.
        if (queryFilePath == null || settingsFile == null) {
            deleteTmpFile(queryFilePath);
            deleteTmpFile(settingsFile);
            throw new IllegalArgumentException("Unable to create fax contact files");
        }
        final String template = configManager.getString("system.scan.fax.contact.command-args");
        final String testOptions = configManager.getString("system.scan.fax.test.options");

        // Unlike the ping and send paths, these paths are substituted without surrounding quotes.
        String[] cmdArray = Arrays.stream(template.split("\\s+"))
                .map(
                        str -> str.replace(CMD_MACRO_SETTINGS, settingsFile.toAbsolutePath().toString())
                                .replace(CMD_MACRO_CONTACT_SETTINGS, Objects.requireNonNull(queryFilePath).toAbsolutePath().toString())
                                .replace(CMD_MACRO_TEST_OPTIONS, testOptions)
                ).toArray(String[]::new);

        try {
            String contacts = runCommand(connector, cmdArray, configManager.getIntegerWithDefault("system.scan.fax.contact.timeout-secs", DEFAULT_CMD_TIMEOUT));
            logger.debug("Output from 'contacts' command: {}", contacts);
            List<FaxContactJson> faxContacts = mapper.readValue(contacts, new TypeReference<List<FaxContactJson>>() {});
                return faxContacts.stream()
                        .map(c -> new FaxContact(c.getName(), c.getCompany(), c.getFaxNumber(), c.isShared(), c.isGroup()))
                        .collect(Collectors.toList());
        } catch (Exception e) {
            throw new Exception("error reading contact list from connector " + connector + ", email " + userEmail, e);
        } finally {
            if (!testOptions.contains(KEEP_TEST_OPTION)) {
                deleteTmpFile(settingsFile);
                deleteTmpFile(queryFilePath);
            }
        }
    }

    private void loadFaxProviders() {
        // Reset to an empty list first, so getProviders returns an empty list rather than null
        // when the platform is skipped or the directory cannot be listed.
        providers = new ArrayList<>();
        boolean developmentMode = ApplicationInfo.getInstance().isDevelopmentMode();
        // Development mode lets providers load on any operating system.
        if (!SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX && !developmentMode) {
            logger.debug("Fax Providers are not supported on platforms other than Windows or Linux");
            return;
        }

        var connectorDir = getFaxConnectorDirPath();
        logger.debug("Loading fax providers from Fax connector directory: {}", connectorDir);

        // Tells an unreadable directory, which is already logged as an error, apart from a
        // readable but empty one, which is logged as a warning below.
        boolean error = false;

        try (Stream<Path> files = Files.list(Paths.get(connectorDir))) {
            providers = extractConnectors(files);
            logger.debug("Loaded up the fax providers: {}", providers);
        } catch (Exception e) {
            error = true;
            logger.error("Unable to list the fax connectors at directory \"{}\": {}", connectorDir, e.getMessage());
        }

        if (providers.isEmpty() && !error) {
            logger.warn("Unable to find any fax connectors at directory \"{}\"", connectorDir);
        }

        // Each of these loaders runs a connector process per provider, so both are skipped when
        // nothing was found.
        if (!providers.isEmpty()) {
            loadFaxProviderNames();
            loadFaxGlobalSettings();
        }
    }

    @NotNull
    private List<FaxProvider> extractConnectors(Stream<Path> files) {
        return files
                .filter(Files::isExecutable)
                .filter(candidate -> Files.isRegularFile(candidate))
                .map(path -> path.getFileName().toString())
                .filter(
                        filename -> FilenameUtils.isExtension(filename, "exe")
                                || StringUtils.isEmpty(FilenameUtils.getExtension(filename))
                ) // Match extension-less, and files that have .exe (so it works for Windows)
                .map(filename -> new FaxProvider(
                        FilenameUtils.removeExtension(filename),
                        FilenameUtils.removeExtension(filename) // Default name, replaced by the connector's info name
                )).collect(Collectors.toList());
    }

    /**
     * A provider keeps the file-derived default name when the info command fails or gives an empty
     * name.
     */
    private void loadFaxProviderNames() {
        for (var provider : providers) {
            var name = getProviderName(provider);
            if (StringUtils.isNotEmpty(name)) {
                provider.setName(name);
            }
        }
    }

    private void loadFaxGlobalSettings() {
        for (var provider : providers) {
            provider.setGlobalSettings(getGlobalSettings(provider));
        }
    }

    private String getProviderName(FaxProvider provider) {
        var connector = provider.getConnector();
        logger.debug("Getting fax provider name from connector {}", connector);

        var info = getConnectorInfo(connector);
        return info != null ? info.getName() : null;
    }

    /**
     * Returns null on any failure, such as a missing binary, a non-zero exit, a timeout or bad
     * JSON. The info template is split into arguments with no macro substitution.
     */
    private FaxConnectorInfoJson getConnectorInfo(String connector) {
        final String template = configManager.getString("system.scan.fax.info.command-args");

        logger.debug("Using the following fax connector template: '{}'", template);

        String jsonDataStr = "";

        try {
            jsonDataStr = runCommand(connector, template.split("\\s+"), configManager.getIntegerWithDefault("system.scan.fax.info.timeout-secs", DEFAULT_CMD_TIMEOUT));
            logger.debug("Info output for connector '{}':\n{}", connector, jsonDataStr);
            return convertFaxInfoTextToJsonObject(jsonDataStr);
        } catch (Exception e) {
            logger.error("Unable to parse the info \"{}\" for the connector \"{}\"", jsonDataStr, connector);
        }
        return null;
    }

    /**
     * Failures to run the connector and failures to parse its output are caught separately, so
     * each gets its own log message; both return an empty list, leaving the provider with no
     * global settings.
     */
    private List<FaxProviderGlobalSetting> getGlobalSettings(FaxProvider provider) {
        var connector = provider.getConnector();
        logger.debug("Getting fax settings from connector {}", connector);

        final String template = configManager.getString("system.scan.fax.settings.command-args");

        logger.debug("Using the following fax connector template: '{}'", template);

        String jsonDataStr;
        try {
            jsonDataStr = runCommand(connector, template.split("\\s+"), configManager.getIntegerWithDefault("system.scan.fax.settings.timeout-secs", DEFAULT_CMD_TIMEOUT));
        } catch (Exception e) {
            logger.error("Unable to run the connector command: {}", template);
            return Collections.emptyList();
        }

        try {
            var jsonData = convertFaxSettingsTextToJsonObject(jsonDataStr);
            logger.debug("JSON global settings for connector {}: {}", connector, jsonData);
            var settings = convertFaxSettingsJsonToInternal(provider.getConnector(), jsonData);
            settings.forEach(setting -> logger.debug("Setting for connector {}: {}", connector, setting));
            return settings;
        } catch (Exception e) {
            logger.error("Unable to parse the settings {} for the connector {}", jsonDataStr, connector);
            return Collections.emptyList();
        }
    }

    /**
     * Expects the connector output to be a JSON array of setting objects.
     */
    public List<FaxProviderGlobalSettingJson> convertFaxSettingsTextToJsonObject(String jsonStr) throws IOException {
        var mapper = new ObjectMapper();
        return mapper.readValue(jsonStr, new TypeReference<List<FaxProviderGlobalSettingJson>>() {
        });
    }

    public FaxConnectorInfoJson convertFaxInfoTextToJsonObject(String jsonStr) throws IOException {
        var mapper = new ObjectMapper();
        return mapper.readValue(jsonStr, FaxConnectorInfoJson.class);
    }

    /**
     * Filter for any data types we don't support
     */
    private boolean supportedDataTypes(FaxProviderGlobalSettingJson settingsJson) {
        // Types outside these five are filtered out before settings are converted.
        return settingsJson.getType() == FaxProviderDataType.TEXT ||
                settingsJson.getType() == FaxProviderDataType.PASSWORD ||
                settingsJson.getType() == FaxProviderDataType.INT ||
                settingsJson.getType() == FaxProviderDataType.BOOL ||
                settingsJson.getType() == FaxProviderDataType.ENUM;
    }

    /**
     * Each setting id gets the connector-specific prefix from ScanAction, so settings with the
     * same raw id from different connectors stay distinct.
     */
    public List<FaxProviderGlobalSetting> convertFaxSettingsJsonToInternal(String connector, List<FaxProviderGlobalSettingJson> jsonData) {
        return jsonData.stream()
                .filter(this::supportedDataTypes)
                .map(settingsJson ->
                        new FaxProviderGlobalSetting(
                                ScanAction.getFaxProviderIdPrefix(connector) + settingsJson.getId(),
                                settingsJson.getLabel(),
                                settingsJson.getDefaultValue(),
                                settingsJson.getValues(),
                                settingsJson.getType()
                        )
                ).collect(Collectors.toList());
    }

    /**
     * @return the label from a label key name
     */
    @Override
    public String getLocalLabel(String id, String label, @Nullable Locale locale) {
        // For example, id "port" looks up key "FaxProviderManagerImpl.label-port" in the bundle
        // for the given locale.
        String key = "FaxProviderManagerImpl.label-" + id;
        try {
            var bundle = Messages.loadBundle(getClass(), locale);
            // This lookup only tests that the key exists; a missing bundle or key throws and sends
            // control to the fallback label.
            bundle.getString(key);
        } catch (Exception e) {
            logger.warn("Using label \"{}\" as could not find label key \"{}\": {}", label, key, e.getMessage());
            return label;
        }

        // Read a second time through Messages, which supplies the text returned.
        String keyLabel = Messages.getString(getClass(), locale, key, new String[0]);
        logger.debug("Using label \"{}\" from key \"{}\"", keyLabel, key);
        return keyLabel;
    }

    private String convertFaxJobToJSON(FaxJob job) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Pretty-printed, so the job file and the debug log of its contents are readable.
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        StringWriter faxJobStr = new StringWriter();
        objectMapper.writeValue(faxJobStr, job);
        return faxJobStr.toString();
    }

    private String getConnectorDirPath() {
        // For example, with bin directory B the connector directory is B/connectors/scan, and fax
        // connectors are looked for in B/connectors/scan/fax.
        var basicPath = ServerConfig.getInstance().getServerBinDirForPlatform() + File.separator + CONNECTOR_SUB_DIR;
        logger.debug("Getting basic path for Scanning: {}", basicPath);
        return basicPath;
    }

    private String getFaxConnectorDirPath() {
        return getConnectorDirPath() + File.separator + FAX_SUB_DIR;
    }

    /**
     * Tries the bare connector name first and then the same name with ".exe". For example,
     * connector "acme" resolves to ".../fax/acme" or ".../fax/acme.exe", whichever is executable
     * first. If neither is executable it throws, and the exception message names the ".exe" path.
     */
    private String getAbsoluteBinaryPath(final String commandName) {
        var path = getFaxConnectorDirPath() + File.separator + commandName;
        logger.debug("Getting absolute path: {}", path);
        if (Files.isExecutable(Paths.get(path))) {
            return path;
        } else {
            path += ".exe";
            if (Files.isExecutable(Paths.get(path))) {
                return path;
            } else {
                logger.error("Could fax connector not be executable: {}", commandName);
                throw new RuntimeException(path + " is not executable");
            }
        }
    }
}

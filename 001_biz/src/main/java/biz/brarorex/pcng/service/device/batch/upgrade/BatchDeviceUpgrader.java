/*
 * Checks and carries out bulk changes of existing external devices to a new device type, read from
 * a CSV file or from JSON text plus a JSON list of headers. parseAndValidateUpgradeJob builds the
 * tasks, checks each against field rules and the stored device, and splits them into an error list
 * and a status map seeded with PENDING. runUpgradeJob passes the tasks to executeBulkUpgrade,
 * which runs upgradeSingleDevice on a thread pool and writes progress into that map through a
 * callback. It then reinitialises all devices and appends a summary. Status values are
 * BulkUpgradeState names or text starting with "ERROR: ".
 */
package biz.brarorex.pcng.service.device.batch.upgrade;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.ext.device.ExtDeviceUpgradeResult;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationJob;
import biz.brarorex.pcng.service.device.batch.create.BatchDeviceCreationTaskStatus;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry;
import com.papercut.server.lang.service.UserLocaleManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.supercsv.comment.CommentStartsWith;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Service for performing bulk external device type upgrades.
 */
@Service("batchDeviceUpgrader")
public class BatchDeviceUpgrader {
    private static final Logger logger = LoggerFactory.getLogger(BatchDeviceUpgrader.class);

    /**
     * Collaborators are set once in the constructor and never reassigned; the pool threads started
     * by executeBulkUpgrade use them concurrently.
     */
    private final PrinterManager printerManager;
    private final ExtDeviceManager extDeviceManager;
    private final ExtDeviceTypeUpgradeRegistry extDeviceTypeUpgradeRegistry;
    private final UserLocaleManager userLocaleManager;

    public BatchDeviceUpgrader(
            PrinterManager printerManager,
            ExtDeviceManager extDeviceManager,
            ExtDeviceTypeUpgradeRegistry extDeviceTypeUpgradeRegistry,
            UserLocaleManager userLocaleManager) {
        this.printerManager = printerManager;
        this.extDeviceManager = extDeviceManager;
        this.extDeviceTypeUpgradeRegistry = extDeviceTypeUpgradeRegistry;
        this.userLocaleManager = userLocaleManager;
    }

    /**
     * Parses the bulk upgrade job input and performs initial validation.
     *
     * @param csvPath           Path to uploaded CSV file (if any).
     * @param csvHeadersString  Optional JSON string of headers.
     * @param fileJsonString    Optional raw JSON string of tasks.
     * @param outUpgradeTasks   List to populate with parsed tasks.
     * @param outInvalidUpgradeDevices List to populate with validation errors.
     * @param outUpgradeTaskStatus Map to populate with initial upgrade states.
     */
    public void parseAndValidateUpgradeJob(
            String csvPath,
            String csvHeadersString,
            String fileJsonString,
            List<DeviceUpgradeTaskBuilder> outUpgradeTasks,
            List<DeviceUpgradeTaskBuilderError> outInvalidUpgradeDevices,
            Map<String, String> outUpgradeTaskStatus) {

        List<DeviceUpgradeTaskBuilder> parsedTasks;

        // 1. Parse tasks based on input source
        if (fileJsonString == null) {
            // The input source is chosen by fileJsonString alone: when it is null a CSV path is
            // required, and a null path fails here with a NullPointerException carrying the
            // localized message before any file is opened.
            Preconditions.checkNotNull(
                    csvPath,
                    getMessage("csv-path-null"));
            parsedTasks = parseUpgradeTasksFromCsvPath(csvPath);
        } else {
            Preconditions.checkNotNull(
                    fileJsonString,
                    getMessage("file-json-string-null"));
            // When JSON text is given, csvPath is ignored even if set, and the header list comes
            // from csvHeadersString.
            parsedTasks = parseUpgradeTasksFromJson(csvHeadersString, fileJsonString);
        }

        // Every parsed task is added here, invalid ones included; only tasks that pass validation
        // get an entry in outUpgradeTaskStatus.
        outUpgradeTasks.addAll(parsedTasks);

        // 2. Perform field-level formatting and data consistency validation
        for (DeviceUpgradeTaskBuilder ut : parsedTasks) {
            // Each task gets a fresh error holder that validateUpgradeTask fills, and isInvalid
            // decides which output receives the task. Status entries are keyed by device name, so
            // two tasks naming the same device share one entry.
            final DeviceUpgradeTaskBuilderError err = new DeviceUpgradeTaskBuilderError(ut);
            validateUpgradeTask(ut, err);
            if (err.isInvalid()) {
                outInvalidUpgradeDevices.add(err);
            } else {
                // Initialize status for validated devices
                outUpgradeTaskStatus.put(ut.getDeviceName(), BulkUpgradeState.PENDING.name());
            }
        }
    }

    /**
     * Executes the bulk upgrade process.
     *
     * @param upgradeTasks   List of valid upgrade tasks.
     * @param throughput     Concurrency level for parallel processing.
     * @param upgradeTaskStatus Map to record deviceName -> status.
     * @param taskStatus     Reference to track the final status message.
     */
    public void runUpgradeJob(
            List<DeviceUpgradeTaskBuilder> upgradeTasks,
            int throughput,
            Map<String, String> upgradeTaskStatus,
            BatchDeviceCreationTaskStatus taskStatus) {

        // Run the concurrent upgrade execution
        executeBulkUpgrade(upgradeTasks, throughput, upgradeTaskStatus::put);

        // Wait for license use count initialization before reinitialising devices
        while (extDeviceManager.isDeviceLicenseUseCountInitialising()) {
            // Polls once a second with no upper limit until license counting is ready; an
            // interrupt restores the thread's flag and aborts the job with a RuntimeException, so
            // devices are not reinitialised and no summary is written.
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("License use count initialization waiting was interrupted", e);
            }
        }

        // Reinitialise all devices to apply upgraded settings
        extDeviceManager.reinitialiseAll();

        // Counts every value in the map that resolves to SUCCESS or SUCCESS_SKIPPED; values still
        // PENDING, UPGRADING or in a site-server wait state, and any starting with "ERROR", are
        // not counted.
        long successCount = upgradeTaskStatus.values().stream()
                .map(BulkUpgradeState::resolve)
                .filter(BulkUpgradeState::isSuccess)
                .count();
        // Failures are derived rather than counted, so tasks cut off before reaching a final state
        // also count as failed. Example: 10 tasks with 7 SUCCESS, 1 SUCCESS_SKIPPED and 2 ERROR
        // give successCount 8 and failCount 2.
        long failCount = upgradeTasks.size() - successCount;

        // The message takes the success count first and the failure count second.
        taskStatus.appendStatusMessage(getMessage(
                "bulk-device-upgrade-finished",
                String.valueOf(successCount),
                String.valueOf(failCount)));
    }

    /**
     * Runs the device upgrades concurrently, reporting progress through the callback.
     *
     * @param taskBuilders    List of upgrade tasks to execute.
     * @param concurrencyLimit Concurrency level.
     * @param progressCallback Callback to record completion values (deviceName -> status).
     */
    public void executeBulkUpgrade(
            List<DeviceUpgradeTaskBuilder> taskBuilders,
            int concurrencyLimit,
            BiConsumer<String, String> progressCallback) {
        logger.debug("Starting bulk device upgrade process. Concurrency limit: {}", concurrencyLimit);

        // Executors.newFixedThreadPool throws IllegalArgumentException for a limit below 1, so
        // throughput must be positive; a new pool is built for each call and shut down before the
        // method returns.
        ExecutorService executor = Executors.newFixedThreadPool(concurrencyLimit);

        for (DeviceUpgradeTaskBuilder task : taskBuilders) {
            // Captured outside the lambda so the error log and the status entry still name the
            // device when the task throws.
            final String deviceName = task.getDeviceName();
            final String targetTypeName = task.getDeviceType();

            // Set initial status to upgrading
            progressCallback.accept(deviceName, BulkUpgradeState.UPGRADING.name());

            // UPGRADING is written on the calling thread before each submit, so devices still
            // queued for a free thread already show it. After that the callback is called from
            // several pool threads at once, so its target must accept concurrent writes. The catch
            // writes "ERROR: " plus the exception message. For the checks in upgradeSingleDevice
            // this repeats the text already written. For exceptions thrown elsewhere, such as by
            // the upgrade call itself, it is the only error record.
            executor.submit(() -> {
                try {
                    upgradeSingleDevice(task, progressCallback);
                } catch (Exception e) {
                    logger.error("Failed bulk upgrade for device '{}' to type '{}'", deviceName, targetTypeName, e);
                    progressCallback.accept(deviceName, "ERROR: " + e.getMessage());
                }
            });
        }

        // Queues no further tasks; the ones already submitted keep running until the time limit below.
        executor.shutdown();

        // After 30 minutes, queued upgrades are cancelled and running ones are interrupted, and
        // the method waits up to one more minute for them to stop before returning.
        try {
            // Give a maximum duration of 30 minutes for all to complete
            if (!executor.awaitTermination(30, TimeUnit.MINUTES)) {
                logger.error("Bulk device upgrades did not complete in time; cancelling remaining upgrades");
                executor.shutdownNow();
                executor.awaitTermination(1, TimeUnit.MINUTES);
            }
        } catch (InterruptedException e) {
            // On interrupt the pool is not forced down, so submitted upgrades go on after this
            // method returns; the restored flag makes runUpgradeJob's next one-second sleep, if it
            // reaches one, throw at once.
            logger.error("Bulk device upgrades execution was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Executes a single device upgrade task.
     */
    private void upgradeSingleDevice(DeviceUpgradeTaskBuilder task, BiConsumer<String, String> progressCallback) {
        final String deviceName = task.getDeviceName();
        final String targetTypeName = task.getDeviceType();
        final String deviceHostnameOrIp = task.getDeviceHostnameOrIp();

        // Each check below writes "ERROR: " plus its reason through the callback and then throws,
        // which stops this device and leaves the executor to log it. The lookup must come first
        // because the later checks read from the found device.
        final Printer device = printerManager.findDevice(deviceName);
        if (device == null) {
            String error = "Unable to find existing device in database.";
            logger.warn("Skip Upgrade: {} Name: '{}'", error, deviceName);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        // An absent hostname attribute becomes an empty string, so one blank test covers both a
        // missing and a blank stored value.
        String existingIp = device.getAttributes().getString("ext-device.hostname").orElse("");
        if (StringUtils.isBlank(existingIp)) {
            String error = "Device does not have a registered IP/hostname in the database.";
            logger.error("Skip Upgrade: {} Device: '{}'", error, deviceName);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        if (StringUtils.isBlank(deviceHostnameOrIp)) {
            String error = "IP/hostname was not provided in the CSV.";
            logger.error("Skip Upgrade: {} Device: '{}'", error, deviceName);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        // Both sides are trimmed and compared ignoring case, so a stored 'Host-A ' matches a CSV
        // value 'host-a'.
        if (!existingIp.trim().equalsIgnoreCase(deviceHostnameOrIp.trim())) {
            String error = "IP/hostname mismatch with database record. DB has '" + existingIp + "', CSV has '" + deviceHostnameOrIp + "'.";
            logger.error("Skip Upgrade: Device '{}' -> {}", deviceName, error);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        // A device without a type yields an empty name and is rejected by the blank test below.
        String currentType = (device.getDeviceType() != null) ? device.getDeviceType().getName() : "";
        if (StringUtils.isBlank(currentType)) {
            String error = "Unable to identify existing device type.";
            logger.error("Skip Upgrade: {} Device: '{}'", error, deviceName);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        // Resolved again at run time with the same EXT_ prefixing as validation, so the input may
        // give the type with or without that prefix.
        ExtDeviceType targetType = resolveTargetDeviceType(targetTypeName);
        if (targetType == null) {
            String error = "Unknown or unsupported target device type '" + targetTypeName + "'.";
            logger.error("Skip Upgrade: Device '{}' -> {}", deviceName, error);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        // Case: Already upgraded! (Skip repeat physical copier install)
        if (currentType.equalsIgnoreCase(targetType.getType())) {
            // Reached when the stored type name equals the target's type string ignoring case:
            // nothing is sent to the device, and SUCCESS_SKIPPED is recorded, which runUpgradeJob
            // counts as a success.
            logger.debug("Device '{}' is already running target type '{}'. Bypassing physical copier installation.", deviceName, targetTypeName);

            // Update admin credentials permanently if provided
            if (StringUtils.isNotBlank(task.getDeviceAdminUser()) && StringUtils.isNotBlank(task.getDeviceAdminPass())) {
                // Credentials are stored only when both user and password are non-blank; a user or
                // password given alone is ignored.
                device.getAttributes().setString("ext-device.admin.username", task.getDeviceAdminUser());
                device.getAttributes().setString("ext-device.admin.password", task.getDeviceAdminPass());
                printerManager.savePrinter(device);
                logger.debug("Saved updated administrator credentials for already upgraded device '{}'.", deviceName);
            }

            progressCallback.accept(deviceName, BulkUpgradeState.SUCCESS_SKIPPED.name());
            return;
        }

        // Check if target type is actually a legal upgrade path from current type
        boolean hasUpgradePath = extDeviceTypeUpgradeRegistry.hasExtDeviceTypeUpgradePath(currentType, targetType.getType());
        // Uses the same pair of stored type name and target type string as validateUpgradeTask.
        if (!hasUpgradePath) {
            String error = "Incompatible upgrade path. Existing is '" + currentType + "', Target is '" + targetTypeName + "'.";
            logger.error("Skip Upgrade: Device '{}' -> {}", deviceName, error);
            progressCallback.accept(deviceName, "ERROR: " + error);
            throw new RuntimeException(error);
        }

        // Update administrator credentials permanently
        if (StringUtils.isNotBlank(task.getDeviceAdminUser()) && StringUtils.isNotBlank(task.getDeviceAdminPass())) {
            // Saved before the upgrade is started, so the new credentials stay in the database
            // even when the upgrade later fails.
            device.getAttributes().setString("ext-device.admin.username", task.getDeviceAdminUser());
            device.getAttributes().setString("ext-device.admin.password", task.getDeviceAdminPass());
            printerManager.savePrinter(device);
            logger.debug("Permanently updated administrator credentials in the database for upgraded device '{}'.", deviceName);
        }

        logger.debug("Initiating transactional upgrade for device '{}' (ID: {}) to type '{}' on IP '{}'...",
                deviceName, device.getId(), targetType.getDisplayName(), existingIp);

        // Launch the actual upgrade
        extDeviceManager.upgradeDevice(device.getId(), targetType, false);

        // Verify site server execution if it is hosted elsewhere
        String siteServerUuid = device.getSiteServerUuid();
        // A device owned by another server is upgraded there, so its outcome is polled below. A
        // device owned by this server has its result read once, right after upgradeDevice returns.
        if (!Printer.isDeviceServerUuidThisServer(siteServerUuid)) {
            logger.debug("Device '{}' is hosted on Site Server '{}'. Polling for Site Server execution outcome...", deviceName, siteServerUuid);
            progressCallback.accept(deviceName, BulkUpgradeState.WAITING_SITE_SERVER.name());

            // Polls every 5 seconds for at most 10 minutes, which is 600000 ms / 5000 ms = 120
            // polls; each round sleeps before checking, so the first check comes 5 seconds in.
            int maxWaitTimeMinutes = 10;
            int pollIntervalSeconds = 5;
            long start = System.currentTimeMillis();
            long timeoutMs = TimeUnit.MINUTES.toMillis(maxWaitTimeMinutes);
            boolean upgradeCompleted = false;

            while (System.currentTimeMillis() - start < timeoutMs) {
                try {
                    TimeUnit.SECONDS.sleep(pollIntervalSeconds);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Site Server upgrade polling was interrupted", e);
                }

                // A null status, a null upgrade status, or a finished run with no result yet all
                // mean keep polling; only a non-null result ends the loop.
                ExtDeviceStatus status = extDeviceManager.getDeviceStatus(device.getId());
                if (status != null && status.getUpgradeStatus() != null) {
                    if (status.getUpgradeStatus().isRunning()) {
                        progressCallback.accept(deviceName, BulkUpgradeState.RUNNING_SITE_SERVER.name());
                    } else {
                        ExtDeviceUpgradeResult result = status.getUpgradeStatus().getUpgradeResult();
                        if (result != null) {
                            if (result.isSuccessful()) {
                                logger.debug("Site Server successfully completed upgrade for device '{}'.", deviceName);
                                progressCallback.accept(deviceName, BulkUpgradeState.SUCCESS.name());
                            } else {
                                String errorMsg = result.getError();
                                logger.error("Site Server reported upgrade failure for device '{}': {}", deviceName, errorMsg);
                                progressCallback.accept(deviceName, "ERROR: Site Server: " + errorMsg);
                            }
                            // A reported failure records "ERROR: Site Server: " plus the reason
                            // and returns without throwing, so the executor's catch does not
                            // replace it.
                            upgradeCompleted = true;
                            break;
                        }
                    }
                }
            }

            // Without a result after 10 minutes the device fails; one remote device can hold a
            // pool thread that long, which counts against the 30-minute limit in
            // executeBulkUpgrade.
            if (!upgradeCompleted) {
                String error = "Timeout waiting for Site Server to execute the upgrade.";
                logger.error("Bulk Upgrade failed for device '{}': {}", deviceName, error);
                progressCallback.accept(deviceName, "ERROR: " + error);
                throw new RuntimeException(error);
            }
        } else {
            // Device hosted on this server: check its upgrade result immediately
            ExtDeviceStatus status = extDeviceManager.getDeviceStatus(device.getId());
            // A missing status or result is taken as success here; only a result that reports
            // failure throws.
            if (status != null && status.getUpgradeStatus() != null) {
                ExtDeviceUpgradeResult result = status.getUpgradeStatus().getUpgradeResult();
                if (result != null && !result.isSuccessful()) {
                    String errorMsg = result.getError();
                    logger.error("Bulk Upgrade failed for device '{}' (ID: {}). Reason: {}", deviceName, device.getId(), errorMsg);
                    progressCallback.accept(deviceName, "ERROR: " + errorMsg);
                    throw new RuntimeException(errorMsg);
                }
            }

            logger.debug("Successfully completed bulk upgrade for device '{}' to type '{}'", deviceName, targetTypeName);
            progressCallback.accept(deviceName, BulkUpgradeState.SUCCESS.name());
        }
    }

    /**
     * Validates the format and existence of an upgrade task.
     */
    public void validateUpgradeTask(
            DeviceUpgradeTaskBuilder task,
            DeviceUpgradeTaskBuilderError error) {

        // Field checks run first and set separate error fields, so one task can report a missing
        // name, an unknown type and a missing hostname together.
        if (StringUtils.isBlank(task.getDeviceName())) {
            error.setDeviceNameError(
                    getMessage(
                            "empty-argument",
                            "deviceName"));
        }

        // Validate type name format
        if (StringUtils.isBlank(task.getDeviceType())) {
            error.setDeviceTypeError(
                    getMessage(
                            "empty-argument",
                            "deviceType"));
        } else {
            // A non-blank type that resolveTargetDeviceType cannot match is rejected here, before
            // any database lookup.
            ExtDeviceType type = resolveTargetDeviceType(task.getDeviceType());
            if (type == null) {
                error.setDeviceTypeError(getMessage("unknown-device-type", task.getDeviceType()));
            }
        }

        if (StringUtils.isBlank(task.getDeviceHostnameOrIp())) {
            error.setDeviceHostnameOrIpError(
                    getMessage(
                            "empty-argument",
                            "deviceHostnameOrIp"));
        }

        // Validate existence and compatibility in database
        if (!error.isInvalid()) {
            // These database checks mirror those in upgradeSingleDevice but record literal
            // messages instead of localized ones, and they do not throw. They run only when no
            // field error was set, so the name and hostname used here are non-blank. The hostname
            // and the type are checked independently, so both can fail together.
            Printer device = printerManager.findDevice(task.getDeviceName());
            if (device == null) {
                error.setDeviceNameError("Unable to find existing device in database.");
            } else {
                // Verify IP Matches!
                String existingIp = device.getAttributes().getString("ext-device.hostname").orElse("");
                if (StringUtils.isBlank(existingIp)) {
                    error.setDeviceHostnameOrIpError("Device does not have a registered IP/hostname in the database.");
                } else if (!existingIp.trim().equalsIgnoreCase(task.getDeviceHostnameOrIp().trim())) {
                    error.setDeviceHostnameOrIpError("IP/hostname mismatch. DB has '" + existingIp + "'.");
                }

                // Verify target compatibility
                if (device.getDeviceType() == null) {
                    error.setDeviceTypeError("Unable to identify existing device type.");
                } else {
                    ExtDeviceType targetType = resolveTargetDeviceType(task.getDeviceType());
                    if (targetType == null) {
                        return; // Already reported above
                    }

                    String currentTypeName = device.getDeviceType().getName();
                    String targetTypeName = targetType.getType();

                    // Check if already up-to-date (if this is a dry run validation)
                    if (currentTypeName.equalsIgnoreCase(targetTypeName)) {
                        // A device already of the target type is only logged, not flagged,
                        // matching the SUCCESS_SKIPPED outcome of a real run.
                        logger.debug("Dry-run: Device '{}' is already of the target type '{}'. Will bypass upgrade.",
                                task.getDeviceName(), targetTypeName);
                    } else {
                        boolean hasUpgradePath = extDeviceTypeUpgradeRegistry.hasExtDeviceTypeUpgradePath(currentTypeName, targetTypeName);
                        if (!hasUpgradePath) {
                            error.setDeviceTypeError("Incompatible upgrade path. Existing is '" + currentTypeName + "'.");
                        }
                    }
                }
            }
        }
    }

    private List<DeviceUpgradeTaskBuilder> parseUpgradeTasksFromCsvPath(
            final String csvPath) {
        final ArrayList<DeviceUpgradeTaskBuilder> upgradeTasks = new ArrayList<>();
        // Blank lines and lines starting with '#' are skipped by the reader, spaces around an
        // unquoted value are dropped, and a row may not span more than one line.
        final CsvPreference csvPreference = new CsvPreference.Builder(CsvPreference.STANDARD_PREFERENCE)
                .ignoreEmptyLines(true)
                .skipComments(new CommentStartsWith("#"))
                .surroundingSpacesNeedQuotes(true)
                .maxLinesPerRow(1)
                .build();

        // BOMInputStream drops a leading UTF-8 byte order mark, so the first header still reads
        // exactly as deviceName.
        try (CsvListReader csvReader = new CsvListReader(
                new InputStreamReader(
                        new BOMInputStream(
                                new FileInputStream(csvPath),
                                false,
                                ByteOrderMark.UTF_8),
                        StandardCharsets.UTF_8),
                csvPreference)) {
            // The first line is read as the header. All five COLUMN_HEADERS must appear, in any
            // order and with extra columns allowed; otherwise an IllegalArgumentException with the
            // localized column message escapes this method uncaught.
            final List<String> csvHeaders = Arrays.asList(csvReader.getHeader(true));
            for (String header : DeviceUpgradeTaskBuilder.COLUMN_HEADERS) {
                Preconditions.checkArgument(
                        csvHeaders.contains(header),
                        getMessage("column-is-missing", header));
            }
            // Starts at 1 for the header and is bumped before each row is handled, so the first
            // data row is 2. Lines the reader skips itself, blank or '#', are not counted, so
            // after them the number no longer matches the file line.
            int lineCount = 1;
            try {
                List<String> row = csvReader.read();
                while (row != null) {
                    lineCount++;
                    // Rows whose cells are all empty, such as ',,,,', are skipped but still
                    // counted.
                    if (row.stream()
                            .allMatch(StringUtils::isEmpty)) {
                        row = csvReader.read();
                        continue;
                    }
                    final Map<String, String> objectMap = new HashMap<>();
                    // Cells are matched to headers by position: a short row is padded with empty
                    // strings, a null cell becomes empty, and columns with an empty header name
                    // are dropped. Example: five headers with the admin columns last and a row of
                    // three cells give empty deviceAdminUser and deviceAdminPass.
                    for (int i = 0; i < csvHeaders.size(); i++) {
                        if (StringUtils.isNotEmpty(csvHeaders.get(i))) {
                            objectMap.put(
                                    csvHeaders.get(i),
                                    i >= row.size()
                                            ? ""
                                            : Objects.toString(row.get(i), ""));
                        }
                    }
                    // The row goes through JSON text so Jackson binds it the same way as JSON
                    // input; columns that match no property are ignored.
                    JSONObject jsonObject = new JSONObject(objectMap);
                    DeviceUpgradeTaskBuilder task =
                            new ObjectMapper()
                                    .readValue(
                                            jsonObject.toJSONString(),
                                            DeviceUpgradeTaskBuilder.class);
                    task.setRow(lineCount);
                    upgradeTasks.add(task);
                    row = csvReader.read();
                }
            } catch (Exception e) {
                // Any failure while reading or binding a row, IOException included, is rethrown
                // with the line number and message but without the cause. The outer catch
                // therefore only sees failures in opening the file or reading the header.
                throw new RuntimeException(
                        getMessage("error-on-line", String.valueOf(lineCount), e.getMessage()));
            }
        } catch (IOException e) {
            logger.error("Error reading CSV file for upgrade tasks", e);
            throw new RuntimeException(
                    getMessage("error-reading-file", e.getMessage()),
                    e);
        }

        return upgradeTasks;
    }

    private List<DeviceUpgradeTaskBuilder> parseUpgradeTasksFromJson(
            final String csvHeadersString, final String fileJsonString) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            // The header list is parsed and checked like CSV headers, but only for completeness;
            // the tasks are bound from fileJsonString by property name regardless of it.
            final List<String> csvHeaders =
                    mapper.readValue(
                            csvHeadersString,
                            new TypeReference<List<String>>() {});
            for (String header : DeviceUpgradeTaskBuilder.COLUMN_HEADERS) {
                Preconditions.checkArgument(
                        csvHeaders.contains(header),
                        getMessage("column-is-missing", header));
            }
            List<DeviceUpgradeTaskBuilder> tasks =
                    mapper.readValue(
                            fileJsonString,
                            new TypeReference<List<DeviceUpgradeTaskBuilder>>() {});
            for (int i = 0; i < tasks.size(); i++) {
                tasks.get(i).setRow(i + 2);
            }
            return tasks;
        } catch (IOException e) {
            logger.error("Error parsing upgrade tasks from json", e);
            // Jackson failures become a RuntimeException whose text is the localized prefix
            // followed by the parser message; IllegalArgumentExceptions for missing headers are
            // not caught here.
            throw new RuntimeException(
                    getMessage("error-parsing-json") + e.getMessage());
        }
    }

    /**
     * Resolves raw input type, adding EXT_ prefix if missing, returning null if unknown.
     */
    private ExtDeviceType resolveTargetDeviceType(String rawDeviceType) {
        if (StringUtils.isBlank(rawDeviceType)) {
            return null;
        }
        // Trims, upper-cases and adds EXT_ when it is missing, so ' ext_abc ' and 'abc' both look
        // up EXT_ABC; callers treat a null lookup result as an unknown type.
        String typeName = rawDeviceType.trim().toUpperCase();
        if (!typeName.startsWith("EXT_")) {
            typeName = "EXT_" + typeName;
        }
        return ExtDeviceTypes.getType(typeName);
    }

    private String getMessage(final String key, final String... args) {
        // Keys are looked up against BatchDeviceCreationJob's messages in the current user's
        // locale.
        return Messages.getString(
                BatchDeviceCreationJob.class,
                userLocaleManager.getUserLocale(),
                key,
                args);
    }
}

/*
 * Builds and runs a batch of device-creation tasks from either a CSV file path or JSON rows with a
 * separate JSON header list. The constructor parses rows into task builders, checks the required
 * headers, autowires each builder and built task from the Spring context, and sorts rows into
 * valid and invalid lists with row numbers. Invalid rows abort construction only on the CSV-path
 * route. run() adds a progress line per task, runs the tasks in list order while limiting how many
 * report running, waits for all to complete and for the license use count to settle, reinitialises
 * all devices and posts a summary.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.service.ConfigManager;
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.supercsv.comment.CommentStartsWith;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class BatchDeviceCreationJob {

    private static final Logger logger = LoggerFactory.getLogger(BatchDeviceCreationJob.class);
    /**
     * Used when the parameters give no throughput; the run loop waits while this many tasks report
     * running.
     */
    public static final int DEFAULT_THROUGH_PUT = 25;

    private final ExtDeviceManager extDeviceManager;

    private final UserLocaleManager userLocaleManager;

    private final BatchDeviceCreationTaskStatus taskStatus;

    private final ConfigManager configManager;

    private final List<SingleDeviceCreationTask> tasks;

    private final List<DeviceCreationTaskBuilder> validDevices;

    private final List<DeviceCreationTaskBuilderError> invalidDevices;

    /**
     * Source row number of each parsed CSV row, in the same order as the builder list; it stays
     * empty on the JSON route, where positions are used instead.
     */
    private final List<Integer> csvRowNumbers = new ArrayList<>();

    private final int throughPut;

    /**
     * Set only at the end of run, after the summary counts are taken.
     */
    private boolean isFinished;

    BatchDeviceCreationJob(
            final BatchDeviceCreationTaskStatus taskStatus,
            final ApplicationContext applicationContext,
            final BatchDeviceCreationJobParameters parameters,
            final ExtDeviceManager extDeviceManager,
            final ConfigManager configManager,
            final UserLocaleManager userLocaleManager) {
        this.extDeviceManager = extDeviceManager;
        this.configManager = configManager;
        this.userLocaleManager = userLocaleManager;
        this.throughPut = parameters.getThroughPut().orElse(DEFAULT_THROUGH_PUT);
        this.taskStatus = taskStatus;
        this.tasks = new ArrayList<>();
        this.validDevices = new ArrayList<>();
        this.invalidDevices = new ArrayList<>();

        // These checks come after the fields are set because getMessage needs userLocaleManager.
        Preconditions.checkNotNull(this.taskStatus, getMessage("task-status-null"));
        Preconditions.checkArgument(this.throughPut > 0, getMessage("throughput-must-be-greater-than-0"));

        // The JSON string picks the route: without it a CSV path is required and invalid rows are
        // fatal, and with it the headers and rows come as JSON and invalid rows are only
        // collected.
        if (parameters.getFileJsonString() == null) {
            Preconditions.checkNotNull(parameters.getCsvPath(), getMessage("csv-path-null"));
            final List<DeviceCreationTaskBuilder> taskBuilders = parseTaskBuildersFromCsvPath(parameters.getCsvPath());
            createTasks(applicationContext, taskBuilders, true);
        } else {
            Preconditions.checkNotNull(parameters.getFileJsonString(), getMessage("file-json-string-null"));
            final List<DeviceCreationTaskBuilder> taskBuilders =
                    parseTaskBuildersFromJson(parameters.getCsvHeadersString(), parameters.getFileJsonString());
            createTasks(applicationContext, taskBuilders, false);
        }

        // Counts only tasks that were built, e.g. five JSON rows with one invalid give a message
        // for 4.
        taskStatus.appendStatusMessage(getMessage(tasks.size() == 1
                        ? "batch-device-creation-job-one"
                        : "batch-device-creation-job-multiple",
                String.valueOf(tasks.size())
        ));
    }

    private List<DeviceCreationTaskBuilder> parseTaskBuildersFromCsvPath(final String csvPath) {
        Preconditions.checkNotNull(csvPath, getMessage("csv-path-null"));

        final var taskBuilders = new ArrayList<DeviceCreationTaskBuilder>();

        // Skips blank lines and lines starting with '#', drops spaces around unquoted cells, and
        // does not let a row span more than one line.
        final CsvPreference csvPreference = new CsvPreference.Builder(CsvPreference.STANDARD_PREFERENCE)
                .ignoreEmptyLines(true)
                .skipComments(new CommentStartsWith("#"))
                .surroundingSpacesNeedQuotes(true)
                .maxLinesPerRow(1)
                .build();

        // BOMInputStream drops a leading UTF-8 byte-order mark so the first header name matches
        // exactly.
        try (final CsvListReader csvReader = new CsvListReader(
                new InputStreamReader(
                        new BOMInputStream(new FileInputStream(csvPath), false, ByteOrderMark.UTF_8),
                        StandardCharsets.UTF_8),
                csvPreference)) {

            final List<String> csvHeaders = Arrays.asList(csvReader.getHeader(true));
            validateCsvHeaders(csvHeaders);

            int lineCount = 1;   // the header (before this) is the 1st 'line'
            try {
                for (List<String> row = csvReader.read(); row != null; row = csvReader.read()) {
                    // lineCount goes up once per row the reader returns, and the reader has
                    // already skipped blank and comment lines, so it counts data rows plus the
                    // header and not physical lines.
                    lineCount++;
                    // Rows whose cells are all empty are dropped without getting a row number.
                    if (row.stream().allMatch(StringUtils::isEmpty)) {
                        logger.debug("Row is empty, skipping to the next row.");
                        continue;
                    }

                    final Map<String, String> objectMap = new HashMap<>();
                    // Each named header maps to its cell: short rows give empty strings, columns
                    // with an empty header are ignored, and cells past the last header are
                    // dropped.
                    for (int i = 0; i < csvHeaders.size(); i++) {
                        if (StringUtils.isNotEmpty(csvHeaders.get(i))) {
                            objectMap.put(csvHeaders.get(i), i >= row.size() ? "" : Objects.toString(row.get(i), ""));
                        }
                    }
                    // The builder and its row number are added together, so index i in both lists
                    // refers to the same row, which createTasks relies on.
                    taskBuilders.add(parseTaskBuilder(objectMap));
                    csvRowNumbers.add(lineCount);
                }
            } catch (Exception e) {
                throw new RuntimeException(getMessage("error-on-line", String.valueOf(lineCount), e.getMessage()));
            }

        } catch (IOException e) {
            logger.error("Error reading CSV file for task builders", e);
            throw new RuntimeException(getMessage("error-reading-file", e.getMessage()), e);
        }

        return taskBuilders;
    }

    /**
     * Headers and rows arrive as two separate JSON documents; rows map straight onto builders and
     * get no line numbers.
     */
    private List<DeviceCreationTaskBuilder> parseTaskBuildersFromJson(final String csvHeadersString, final String fileJsonString) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            final List<String> csvHeaders = mapper.readValue(csvHeadersString, new TypeReference<>() {
            });
            validateCsvHeaders(csvHeaders);

            return mapper.readValue(fileJsonString, new TypeReference<>() {
            });
        } catch (IOException e) {
            logger.error("Error parsing task builders from json", e);
            throw new RuntimeException(getMessage("error-parsing-json") + e.getMessage());
        }
    }

    /**
     * Every column in COLUMN_HEADERS must appear; extra or reordered columns are allowed. A
     * missing one throws IllegalArgumentException naming it.
     */
    private void validateCsvHeaders(final List<String> csvHeaders) {
        for (final String header : DeviceCreationTaskBuilder.COLUMN_HEADERS)
            Preconditions.checkArgument(csvHeaders.contains(header), getMessage("column-is-missing", header));
    }

    /**
     * Turns the row map into a JSON string so Jackson's bean mapping does the conversion to a
     * builder.
     */
    private DeviceCreationTaskBuilder parseTaskBuilder(final Map<String, String> objectMap) throws IOException {
        return new ObjectMapper().readValue(new JSONObject(objectMap).toJSONString(), DeviceCreationTaskBuilder.class);
    }

    private void createTasks(
            final ApplicationContext applicationContext,
            final List<DeviceCreationTaskBuilder> taskBuilders,
            final boolean isFromCli) {
        // An empty batch is rejected with IllegalArgumentException.
        Preconditions.checkArgument(!taskBuilders.isEmpty(), getMessage("no-device-found"));
        for (int idx = 0; idx < taskBuilders.size(); idx++) {
            final var taskBuilder = taskBuilders.get(idx);

            // The builder is wired before build, and the built task is wired again below.
            populateDependencies(applicationContext, taskBuilder);
            SingleDeviceCreationTask task = null;
            try {
                // build and the duplicate check both mark a bad row with IllegalArgumentException,
                // and the builder's error object then gets the row number.
                task = taskBuilder.build();
                checkDuplicateFields(task, taskBuilder);
                validDevices.add(taskBuilder);
            } catch (IllegalArgumentException e) {
                final DeviceCreationTaskBuilderError invalidDevice = taskBuilder.getCsvError();
                // CSV rows use the row count recorded while parsing. Otherwise builder index + 2,
                // e.g. the first builder (index 0) is row 2, because the header is row 1.
                invalidDevice.setRow(isFromCli ? csvRowNumbers.get(idx) : idx + 2);  // we skipped over the header (1st 'line')...
                invalidDevices.add(invalidDevice);
            }
            // No task means the row was invalid; it was recorded above and is skipped.
            if (task == null) {
                continue;
            }
            try {
                // A wiring failure on a valid task is fatal for the whole batch, unlike a
                // validation error.
                populateDependencies(applicationContext, task);

                tasks.add(task);
            } catch (Exception e) {
                throw new RuntimeException(
                        getMessage("error-on-device", task.getDeviceName(), e.getMessage()),
                        e
                );
            }
        }
        // On the CSV route every row is checked first, then all invalid rows are reported together
        // in one exception, one message per line.
        if (isFromCli && !invalidDevices.isEmpty()) {
            final String cliErrMsg = invalidDevices.stream()
                    .map(DeviceCreationTaskBuilderError::generateCliErrorMessage)
                    .collect(Collectors.joining("\n"));
            throw new RuntimeException(cliErrMsg);
        }
    }

    /**
     * Wires by bean name with dependency checking on, so an object property with no matching bean
     * raises an exception.
     */
    private void populateDependencies(final ApplicationContext applicationContext, final Object obj) {
        applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(
                obj,
                AutowireCapableBeanFactory.AUTOWIRE_BY_NAME,
                true
        );
    }

    void run() {
        // Status lines are passed as lambdas so the text can come from the task's current status,
        // e.g. "[2/5] printer-a => RUNNING".
        for (int i = 0; i < tasks.size(); i++) {
            final SingleDeviceCreationTask task = tasks.get(i);
            final int taskNum = i + 1;
            this.taskStatus.appendStatusMessage(() -> "[" + taskNum + "/" + tasks.size() + "] " + task.getDeviceName() + " => " + task.getStatus());
        }

        for (SingleDeviceCreationTask task : tasks) {
            // Sleeps one second at a time while the number of tasks reporting running is
            // throughPut or more.
            while (tasks.stream().filter(SingleDeviceCreationTask::isRunning).count() >= throughPut) {
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }

            logger.debug("Running device creation task: {}", task);
            task.run();
        }

        // Waits until every task reports complete; complete is set after failures too, so failed
        // tasks do not block this loop.
        while (!tasks.stream().allMatch(SingleDeviceCreationTask::isComplete)) {
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
        }

        logger.debug("All device creation tasks are finished for job: {}", this);

        // Reinitialisation waits until the device license use count has finished initialising.
        while (extDeviceManager.isDeviceLicenseUseCountInitialising()) {
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
        }

        logger.debug("Performing final device re-initialization for job: {}", this);
        extDeviceManager.reinitialiseAll();

        final int successfullyCreatedDevices = getNumSuccessCreatedDevices();
        isFinished = true;
        // Key choice: a single task uses one-of-one; otherwise exactly one success gives
        // one-of-multiple, e.g. 1 of 3, and any other count, including 0 of 3, gives
        // multiple-of-multiple.
        this.taskStatus.appendStatusMessage(getMessage(
                tasks.size() == 1
                        ? "batch-device-creation-finished-one-of-one"
                        : successfullyCreatedDevices == 1
                        ? "batch-device-creation-finished-one-of-multiple"
                        : "batch-device-creation-finished-multiple-of-multiple",
                String.valueOf(successfullyCreatedDevices),
                String.valueOf(tasks.size())
        ));
    }

    /**
     * Compares only with tasks already accepted earlier in this batch, so the first occurrence is
     * kept and later ones are marked. Both errors are set before throwing so one row can report a
     * duplicate name and a duplicate address together.
     */
    private void checkDuplicateFields(final SingleDeviceCreationTask newTask, final DeviceCreationTaskBuilder taskBuilder) throws IllegalArgumentException {
        boolean rowInvalid = false;
        if (tasks.stream().map(SingleDeviceCreationTask::getDeviceName).anyMatch(newTask.getDeviceName()::equals)) {
            rowInvalid = true;
            taskBuilder.getCsvError().setDeviceNameError(getMessage("device-name-already-specified", newTask.getDeviceName()));
        }
        // A config flag can turn off the duplicate address check; duplicate names are always
        // rejected.
        if (!configManager.getBoolean("fleet-deploy.security.skip-duplicate-host-check")
                && tasks.stream().map(SingleDeviceCreationTask::getDeviceHostnameOrIp).anyMatch(newTask.getDeviceHostnameOrIp()::equals)) {
            rowInvalid = true;
            taskBuilder.getCsvError().setDeviceHostnameOrIpError(getMessage("address-already-specified", newTask.getDeviceHostnameOrIp()));
        }
        if (rowInvalid) {
            throw new IllegalArgumentException();
        }
    }

    public String getJobId() {
        return this.taskStatus.getTaskID();
    }

    public List<DeviceCreationTaskBuilder> getValidDevices() {
        return validDevices;
    }

    public List<DeviceCreationTaskBuilderError> getInvalidDevices() {
        return invalidDevices;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Keyed by device name; duplicate names are rejected when tasks are built, so no entry
     * overwrites another.
     */
    public Map<String, String> getTaskStatus() {
        final Map<String, String> result = new HashMap<>();
        tasks.forEach(task -> result.put(task.getDeviceName(), task.getStatus()));
        return result;
    }

    /**
     * Counts tasks that are complete with no error; tasks still running or waiting are not
     * counted.
     */
    public int getNumSuccessCreatedDevices() {
        return (int) tasks.stream().filter(SingleDeviceCreationTask::isCompletedSuccessfully).count();
    }

    @Override
    public String toString() {
        return "batchDeviceCreationJob[id=" + this.taskStatus.getTaskID() + "]";
    }

    /**
     * Looks up messages stored under this class's key space in the current user's locale, filling
     * in the given arguments.
     */
    private String getMessage(final String key, final String... args) {
        return Messages.getString(BatchDeviceCreationJob.class, userLocaleManager.getUserLocale(), key, args);
    }
}

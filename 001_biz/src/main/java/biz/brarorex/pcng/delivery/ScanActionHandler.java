package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.IntegratedScanningFilenameSanitiser;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Base class that represents an operation sending scan job results to a destination.
 */
public abstract class ScanActionHandler {
    private static final Logger logger = LoggerFactory.getLogger(ScanActionHandler.class);

    private final String handlerName;

    private boolean started = false;

    /**
     * These arrays run in parallel: each search string is replaced by the entry at the same index,
     * so both slash kinds are removed.
     */
    private static final String[] REPLACE_SEARCH_CHARS = new String[]{"\\", "/"};
    private static final String[] REPLACE_WITH_CHARS = new String[]{"", ""};
	/**
	 * Truncation happens after separators are stripped, so the limit applies to the final name.
	 */
	private static final int MAX_FILENAME_LENGTH = 200;

    final ApplicationContext ctx;
    protected final boolean includeMetaDataXml;
    protected final boolean includeMetaDataJson;
    protected final Long taskId;
    protected JobDefinition jobDefinition;
    protected Long scanActionId;
    protected Set<String> userGroups;
    protected final Map<String, String> configuration;
    protected final boolean isArchivingEnabled;
    List<String> filenamesInDestination = new ArrayList<>();
    Set<String> archivedFileNames = new HashSet<>();

    private int runs;


    public final static String HANDLER_CLASS_KEY = "handlerClass";
    public final static String TASK_ID_KEY = "taskId";
    public final static String FROM_EMAIL_KEY = "fromEmail";
    public final static String FROM_PERSON_NAME_KEY = "fromPersonName";
    public final static String EMAIL_KEY = "email";
    public final static String USER_EMAIL_KEY = "userEmail";
    public final static String USER_FULL_NAME = "userFullName";
    public final static String BODY_KEY = "body";
    public final static String META_DATA_XML_KEY = "metaData";
    public final static String META_DATA_JSON_KEY = "metaDataJson";
    public static final String USER_GROUPS = "userGroups";
    public static final String CONFIGURATION = "configuration";
    public final static String JOB_DEFINITION_KEY = "jobDefinition";
    public final static String SCAN_ACTION_KEY = "scanAction";

    static final String META_DATA_XML_EXTENSION = ".xml";
    static final String META_DATA_JSON_EXTENSION = ".json";

    public static final String CONFIG_FILENAME = "filename";
    public static final String CONFIG_ENABLED_ARCHIVING = "enabledArchiving";

    /**
     * Construct an instance of the handler.
     *
     * @param ctx    The reference to the application context
     * @param name   The name of the handler
     * @param params Parameters needed for any handler - currently a configuration Map
     */
    ScanActionHandler(final ApplicationContext ctx, final String name, final Map<String, Object> params) {

        Preconditions.checkNotNull(ctx, "No context specified");
        Preconditions.checkNotNull(params, "No parameters specified");

        this.ctx = ctx;
        this.handlerName = name;

        this.jobDefinition = (JobDefinition) params.get(JOB_DEFINITION_KEY);
        Preconditions.checkArgument(jobDefinition != null, JOB_DEFINITION_KEY + " key is not set, can't resolve the scan job");

        // Job definition is checked first because this message reads its job id. A value of the
        // wrong type fails here with a ClassCastException rather than the precondition message.
        scanActionId = (Long) params.get(SCAN_ACTION_KEY);
        Preconditions.checkArgument(scanActionId != null, SCAN_ACTION_KEY + " key is not set, can't resolve job scan action: " + jobDefinition.getJobId());
        this.taskId = (Long) params.get(TASK_ID_KEY);
        Preconditions.checkArgument(this.taskId != null, TASK_ID_KEY + " key is not set, can't resolve the task id");
        // Only a Boolean TRUE value enables these flags. A missing key, null or the string "true"
        // leaves them off.
        this.includeMetaDataXml = Boolean.TRUE.equals(params.get(META_DATA_XML_KEY));
        this.includeMetaDataJson = Boolean.TRUE.equals(params.get(META_DATA_JSON_KEY));
        this.isArchivingEnabled = Boolean.TRUE.equals(params.get(CONFIG_ENABLED_ARCHIVING));
        // Unchecked cast; this may be null when the key is absent.
        this.userGroups = (Set<String>) params.get(USER_GROUPS);
        // A missing or non-Map value gives an immutable empty map. Code must never write into
        // configuration.
        this.configuration = Optional.ofNullable(params.get(CONFIGURATION))
                .filter(obj -> obj instanceof Map)
                .map(value -> (Map<String, String>) value)
                .orElse(Collections.emptyMap());
        this.runs = 0;
    }

    protected void populateFieldsFromConfiguration() {
        // The filename field is replaced only if the job already has one. updateScanJobFieldValue
        // never adds a new field.
        Optional.ofNullable(configuration.get(CONFIG_FILENAME))
                .ifPresent(filename -> updateScanJobFieldValue("type-field.filename", filename));
    }

    /**
     * Run a single invocation of the handler.
     *
     * @param message {@link HandlerMessages#RUN_ONCE} indicates a single run of the handler, any other
     *                message marks the delivery as failed.
     * @throws Exception If something goes wrong
     */
    public void execute(final HandlerMessages message) throws Exception {
        logger.debug("Handling message {} for handler id {}, type: {}",
                new Object[]{message, handlerName, this.getClass().getSimpleName()});

        // The first execute only marks the handler started. Every later execute calls
        // postRestart() before handling the message.
        if (started) {
            postRestart();
        } else {
            started = true;
        }

        if (HandlerMessages.RUN_ONCE == message) {
            handleRunOnce();
        } else {
            // Every message other than RUN_ONCE fails the delivery, including null. Only messages
            // that are neither RUN_ONCE nor FAIL are logged as errors.
            if (HandlerMessages.FAIL != message) {
                logger.error("Unknown message {} sent to handler. Failing: {}.", message, handlerName);
            }
            handleFail();
        }

        // This is reached only when handling returns normally. An exception from call() propagates
        // before stop() runs.
        logger.debug("Completed handling of message {} successfully from handler: {}.", message, handlerName);

        // Ensure the stop hook is still called
        stop();
    }

    private void handleFail() {

        // Every source is reported as undelivered, under destination names derived from the source
        // keys and the destination filename.
        List<String> failedToDeliverDocuments = DeliveryUtils.toDestinationFileNames(jobDefinition.getPathAndContentTypeSources().keySet(),
                getDestinationFileName());

        try {
            getScanJobManager().updateJobDeliveryResults(jobDefinition.getJobId(), taskId, failedResults(), failedToDeliverDocuments);

        } catch (Exception e) {
            // We're just logging here since we don't have anywhere else to put it.
            logger.error("Unable to update scan job id: {}", jobDefinition.getJobId(), e);

        }
    }

    private void handleRunOnce() throws Exception {
        Map<String, Boolean> results = null;
        
        // Names are cleared only before the first attempt. Later attempts add to the names already
        // gathered, so partial deliveries are reported together.
        if (runs == 0) { // Clear filenames from earlier runs
            filenamesInDestination.clear();
            clearArchivedFileNames();
        }

        try {
            logger.debug("Start delivery attempt {} for job: {}", runs + 1, jobDefinition);
            results = call();
            logger.debug("Finish delivery attempt {} for job: {}, results: {} ", runs + 1, jobDefinition, results);
        } finally {
            // This runs in the finally block, so archive names and delivery results are still
            // saved when call() throws. Errors from saving are only logged, and the exception from
            // call() still propagates after this block.
            if (!getArchivedFileNames().isEmpty() && isArchivingEnabled) {

                try {
                    getScanJobManager().setFileNamesForArchiving(jobDefinition.getJobId(), getArchivedFileNames());

                } catch (Exception e) {
                    logger.error("Unable to update scan job for tracking generated files: Job: {}, Error: {}", jobDefinition, e);
                }
            }

            final int expBackoff = getConfigManager().getInteger("system.scan.delivery.exp-backoff");
            // Results are recorded only while the attempt count is below the exp-backoff setting.
            // For example, a setting of 3 records attempts 1 to 3 (runs 0, 1, 2). A setting of 0
            // records any attempt whose call() returned a non-empty map. In the first case results
            // can be null, when call() threw.
            if (runs < expBackoff || (expBackoff == 0 && nonEmptyDeliveryResults(results))) {

                try {
                    getScanJobManager().updateJobDeliveryResults(jobDefinition.getJobId(), taskId, results, filenamesInDestination);

                } catch (Exception e) {
                    // We're just logging here since we don't have anywhere else to put it.
                    logger.error("Unable to update scan job id: {}, {}", jobDefinition.getJobId(), e);
                }
            }

            // The counter also advances on attempts that threw, so failed attempts count toward
            // the exp-backoff limit.
            runs++;
        }
    }

    private boolean nonEmptyDeliveryResults(@Nullable final Map<String, Boolean> deliveryResults) {
        return deliveryResults != null && !deliveryResults.isEmpty();
    }


    /**
     * Runs the action. This is called for each delivery attempt.
     * If the action was successful then the callable should return a map of pairs - the first in the pair
     * is the source URI, and the second is a boolean indicating the success or failure of the individual file delivery.
     *
     * @return A map containing each of the file names in the destination and the according success/failure status of the delivery
     * @see #emptyResults()
     * @see #failedResults()
     * @see #immutableResults(Map)
     * @see #getDestinationFileName()
     */
    protected abstract Map<String, Boolean> call() throws Exception;

    /**
     * @return The filename given to the scan job in the client, not necessarily with extension
     */
    String getDestinationFileName() {
        // Returns an empty string, never null, when the job has no filename field.
        return getScanJobFieldValue("type-field.filename").orElse("");
    }

    /**
     * Convenience method that returns an empty delivery results map.
     *
     * @return an empty, immutable map of delivery statuses
     */
    static Map<String, Boolean> emptyResults() {
        return ImmutableMap.<String, Boolean>of();
    }

    /**
     * Convenience method that returns a map representing delivery results that have all failed.
     * It will contain identical keys {@link JobDefinition#getPathAndContentTypeSources()} and values set to
     * {@link Boolean#FALSE}.
     * <p>
     * Example: Given the path and content type sources is
     * <p>
     * <code>
     * ImmutableMap.put("file1","image/jpeg").put("file2", "image/png").build()
     * <code>
     * <p>
     * this will return
     * <p>
     * <code>
     * ImmutableMap.put("file1", false).put("file2",false).build()
     * <code>
     *
     * @return a map of {@link Boolean#FALSE} delivery statuses
     */
    Map<String, Boolean> failedResults() {
        // Unlike emptyResults(), this map is mutable. Its keys are unique because they come from a
        // key set.
        final Map<String, Boolean> results = new HashMap<>(jobDefinition.getPathAndContentTypeSources().size());
        for (String source : jobDefinition.getPathAndContentTypeSources().keySet()) {
            results.put(source, Boolean.FALSE);
        }
        return results;
    }

    /**
     * Convenience method for creating an immutable map of delivery results.
     * <p>
     * Typically used by implementers of {@link #call()} for safely ensuring the returned delivery results are immutable.
     *
     * @return An immutable map for the given delivery result
     */
    static Map<String, Boolean> immutableResults(final Map<String, Boolean> results) {
        // Guava's ImmutableMap rejects null keys and values, so call() implementations must not
        // report nulls through this method.
        return ImmutableMap.<String, Boolean>builder().putAll(results).build();
    }

    /**
     * @return The number of times the handler has executed
     */
    protected int getRuns() {
        return runs;
    }

    /**
     * Convenience method for finding the value for the {@link ScanJobField} id given.
     *
     * @param id The id to search for
     * @return An optional with the value if found, or {@link Optional#empty()}
     */
    Optional<String> getScanJobFieldValue(final String id) {
        // When ids repeat, the first matching field wins.
        return jobDefinition.getJobFields().stream()
                .filter(field -> Objects.equals(id, field.getId()))
                .map(ScanJobField::getValue)
                .findFirst();
    }

    /**
     * Only the first field with this id is replaced. The replacement goes at the end of the
     * collection, so field order changes. The field collection must support remove and add.
     */
    protected void updateScanJobFieldValue(final String id, final String newValue) {
        final Iterator<ScanJobField> scanJobFieldIterator = jobDefinition.getJobFields().iterator();
        ScanJobField field = null;
        while (scanJobFieldIterator.hasNext()) {
            final ScanJobField candidate = scanJobFieldIterator.next();
            if (id.equals(candidate.getId())) {
                scanJobFieldIterator.remove();
                field = candidate;
                break;
            }
        }
        if (field != null) {
            final ScanJobField newScanJobField = new ScanJobField(field.getId(), newValue);
            jobDefinition.getJobFields().add(newScanJobField);
        }
    }

    private ScanJobManager getScanJobManager() {
        return ctx.getBean("scanJobManager", ScanJobManager.class);
    }

    protected ConfigManager getConfigManager(){
        return ctx.getBean("configManager", ConfigManager.class);
    }
    
    private UserManager getUserManager(){
        return ctx.getBean("userManager", UserManager.class);
    }

    private ScanActionManager getScanActionManager() {
        return ctx.getBean("scanActionManager",
                ScanActionManager.class);
    }

    protected TransactionHelper getTransactionHelper() {
        return ctx.getBean("transactionHelper",
                TransactionHelper.class);
    }

    /**
     * The metadata reads filenamesInDestination at the time of the call. Generate it after the
     * delivered names have been added.
     */
    ScanJobDefinitionXML generateMetaData() {
        return getTransactionHelper().runInTransaction(
                (TransactionHelper.InTxnRunnable<ScanJobDefinitionXML>) () ->
                        new ScanJobDefinitionXML(jobDefinition, loadScanAction(),
                                getUserManager().getUser(jobDefinition.getUserName()), userGroups, getConfigManager(),
                                filenamesInDestination, getScanActionManager(),
                                configuration));
    }

    ScanAction loadScanAction() {
        ScanAction scanAction = getScanActionManager().getScanActionById(
                scanActionId);
        // Fails with a NullPointerException when the stored scan action id no longer resolves.
        Preconditions.checkNotNull(scanAction);
        return scanAction;
    }

    /**
     * The order is: sanitise, replace with a Windows-valid fallback if needed, strip separators,
     * then truncate. For example, "a/b\\c" becomes "abc". A 250-character name keeps its first 200
     * characters.
     */
    String sanitizeDestinationFilename() {
        String originalFilename = getDestinationFileName(),
                normalizedFilename = originalFilename;
        normalizedFilename = IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(normalizedFilename);
        if (SystemUtils.IS_OS_WINDOWS && !NetworkUtils.isValidFileNameWin(normalizedFilename)) {
            // If the configured default name is also invalid on Windows, the fixed name below is
            // used instead.
            normalizedFilename = ScanJobUtils.getDefaultFileName((ConfigManager) ctx.getBean("configManager"));

            if (!NetworkUtils.isValidFileNameWin(normalizedFilename)) {
                normalizedFilename = "scannedImage";
            }

            logger.warn("Filename was renamed to {} , original is not supported by Windows: {}", normalizedFilename, originalFilename);
        }

        normalizedFilename = StringUtils.substring(StringUtils.replaceEach(normalizedFilename, REPLACE_SEARCH_CHARS, REPLACE_WITH_CHARS), 0, MAX_FILENAME_LENGTH);
        // The stored field is rewritten whenever any step changed the name, so later reads of
        // getDestinationFileName() see the sanitised value.
        if (!StringUtils.equals(normalizedFilename, originalFilename)) {
            updateScanJobFieldValue("type-field.filename", normalizedFilename);
        }
        return normalizedFilename;
    }

    /**
     * Allows subclasses to perform any clean-up activites.
     */
    public void stop() {
        postStop();
    }


    /**
     * Subclasses can implement this method if a custom cleanup activity needs to take place
     * after the handler task completes. It doesn't have to be implemented
     * if such activity isn't needed. It is invoked through {@link #stop()} at the end of
     * {@link #execute(HandlerMessages)}.
     */
    protected void postStop() {
    }

    /**
     * Triggers the defined logic after a session restart. Typically this is to restart something that has previously
     * been stopped.
     */
    protected void postRestart() {
    }

    /**
     * Return the name of the handler.
     *
     * @return The name of the handler.
     */
    public String getName() {
        return handlerName;
    }

    /**
     * Adds an archived file name to {@link ScanActionHandler#archivedFileNames}
     *
     * @param fileName fileName to insert
     */
    void addArchivedFileName(String fileName) {
        this.archivedFileNames.add(fileName);
    }

    /**
     * Adds list of archivedFileNames to {@link ScanActionHandler#archivedFileNames}
     *
     * @param fileNames list of fileNames to insert
     */
    void addArchivedFileNames(List<String> fileNames) {
        this.archivedFileNames.addAll(fileNames);
    }

    /**
     * Clears the {@link ScanActionHandler#archivedFileNames} set.
     */
    void clearArchivedFileNames() {
        this.archivedFileNames.clear();
    }

    /**
     * Gets a List of archivedFileNames from {@link ScanActionHandler#archivedFileNames} set.
     *
     * @return List of archviedFileNames
     */
    List<String> getArchivedFileNames() {
        // Returns a copy in no set order. Changes to the list do not reach the set.
        return new ArrayList<>(this.archivedFileNames);
    }

    /**
     * Rename the {@code file} to the new {@code newName}
     *
     * @param file    original file
     * @param newName new file name, base name only (no directory information)
     * @return the new renamed {@link File}, or the original {@code file} if the name is unchanged
     * @throws IOException If an I/O error occurs
     */
    protected File renameFile(File file, String newName) throws IOException {
        File newFile = new File(file.getParent(), newName);
        // When the target path equals the source path, nothing is moved and the original File is
        // returned.
        if (newFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            logger.debug("File {} and new file {} are the same.", file.getAbsoluteFile(), newFile.getAbsoluteFile());
            return file;
        }
        // An existing file with the new name is overwritten.
        Files.move(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.debug("Renamed file from {} to {}", file.getAbsolutePath(), newFile.getAbsolutePath());
        return newFile;
    }

    @Override
    public String toString() {
        final ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .append("name", handlerName)
                .append("sources", jobDefinition.getPathAndContentTypeSources().keySet())
                .append("destinationFileName", getDestinationFileName())
                .append("metaDataXml", includeMetaDataXml)
                .append("metaDataJson", includeMetaDataJson);

        return tsb.toString();
    }
}

/*
 * Manages print jobs that external web print servers process through a shared hot folder. Each
 * upload is copied into that folder as a data file with a key=value metadata file, and the job's
 * state is kept in an in-memory map keyed by a random six-character UID. Server health is read
 * from status and activity files in the same folder, and is used to reject jobs, to check MIME
 * support and to decide whether copies share one job. Job status is refreshed lazily from per-job
 * status files on each query, while conversion requests poll that status on a worker pool. A
 * periodic cleanup, started when jobs are created, drops idle jobs with their files and counts
 * runs of errored jobs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.util.WebPrintUtils;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.impl.webprint.WebPrintMIMETypeAliasHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerActivityFile;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerActivityFileHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerJobStatusFileHelper;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerStatusFile;
import biz.brarorex.pcng.service.impl.webprint.WebPrintServerStatusFileHelper;
import biz.brarorex.pcng.util.VersionUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("webPrintManager")
public class WebPrintManagerImpl implements WebPrintManager
{

    protected static final Logger logger = LoggerFactory.getLogger(WebPrintManagerImpl.class);


    /**
     * Key returned by getStateName, under which saveState and restoreState persist the job map.
     */
    private static final String STATE_NAME = "web-print";
    /**
     * Resolved once, when the class loads, from the server data path. getHotFolder uses it
     * whenever the configured folder setting is blank. The constructor creates this default folder
     * even when a different one is configured.
     */
    private static final String DEFAULT_HOT_FOLDER = new File(ServerConfig.getInstance().getDataPath(), "web-print-hot-folder").getAbsolutePath();
    /**
     * Length of the UIDs built by RandomStringUtils.randomAlphanumeric. With 62 possible
     * characters that gives 62^6, about 5.7e10, values, so collisions in createJob are rare but
     * still retried.
     */
    private static final int WEB_PRINT_UID_LENGTH = 6;
    /**
     * 10 * 60 * 1000 = 600000 ms between expired-job cleanups. The scheduler also runs
     * updateQueuePositions every tenth of this, that is every 60000 ms.
     */
    private static final long WEB_PRINT_JOB_CLEANUP_INTERVAL_MS = 10 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1800000 ms must pass after a consecutive-error warning before
     * checkWebPrintJobsForErrors scans again.
     */
    private static final long WEB_PRINT_MIN_TIME_BETWEEN_ERROR_REPORTS_MS = 30 * 60 * 1000;
    /**
     * Hot-folder files are named UID plus "." plus one of these extensions, for example
     * "aB3xYz.data", "aB3xYz.metadata", "aB3xYz.status" and "aB3xYz.lock".
     */
    private static final String DATA_FILE_EXTENSION = "data";
    private static final String METADATA_FILE_EXTENSION = "metadata";
    private static final String STATUS_FILE_EXTENSION = "status";
    private static final String LOCK_FILE_EXTENSION = "lock";

    /**
     * Overall cap on polling a conversion job: 720 minutes, or 43200000 ms, checked only at
     * progress-lap boundaries.
     */
    private static final long CONVERSION_JOB_TIMEOUT_MINS = 720;

    /**
     * The converted output is looked up as UID plus this suffix in the hot folder, for example
     * "aB3xYz-converted.pdf".
     */
    private static final String CONVERSION_FILE_SUFFIX = "-converted.pdf";
    private static final int JOB_QUEUE_POSITION_UPDATE_DELAY = 1000; // Update queue positions max once every second

    /**
     * Servers reporting a version below this are treated as legacy by isLegacyServer. In a
     * multi-server setup they are kept only while RunningOK.
     */
    private static final VersionUtils.Version WEB_PRINT_CLUSTER_FIRST_VERSION = VersionUtils.fromString("16.2.0");

    /**
     * Default for web-print.create-new-job-per-copy. With false, copies may be combined into one
     * job when every server supports it.
     */
    private static final boolean DEFAULT_CREATE_NEW_JOB_PER_COPY = false;

    /**
     * Default for web-print.disable-macros, whose value is written into each metadata file.
     */
    private static final boolean DEFAULT_DISABLE_MACROS = false;

    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;
    private final Clock clock;
    private final WebPrintServerActivityFileHelper activityFileHelper;
    private final WebPrintServerStatusFileHelper statusFileHelper;
    /**
     * Synchronized LinkedHashMap keeping jobs in insertion order. Compound operations, namely UID
     * generation with insertion and iteration with removal, lock the map itself. Readers copy the
     * values into a list before streaming.
     */
    private final Map<String, WebPrintJobData> webPrintJobs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final WebPrintServerJobStatusFileHelper _webPrintServerJobStatusFileHelper = new WebPrintServerJobStatusFileHelper();
    /**
     * Zero until the first cleanup finishes, so the first call to performCleanUpIfRequired always
     * starts a cleanup.
     */
    private volatile long _webPrintJobsLastCleanupTime;
    /**
     * Core and maximum pool sizes are equal, giving a fixed pool of 100 threads on an unbounded
     * queue. Each conversion holds a thread for its whole polling loop, so at most 100 conversions
     * poll at once and later ones wait in the queue.
     */
    private static final int _documentConversionMaxPoolSize = 100;
    private final ListeningExecutorService _documentConversionExecutorService = MoreExecutors.listeningDecorator(
            new ThreadPoolExecutor(_documentConversionMaxPoolSize, _documentConversionMaxPoolSize, 10, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactoryBuilder().setNameFormat("web-print-doc-conversion-%d").build()
            )
    );

    /**
     * Next sequence number handed to a new job. It is incremented inside the map lock in
     * createJob, so each job receives a distinct, increasing value.
     */
    private volatile long _sequenceNumberCurrent;
    /**
     * Marker for checkWebPrintJobsForErrors. Processed jobs with sequence numbers below it have
     * already been counted and are not counted again.
     */
    private volatile long _sequenceNumberFirstUnchecked;
    /**
     * Length of the current run of errored jobs, together with whether that run has already been
     * reported and when the last report was made.
     */
    private volatile long _numConsecutiveErrors;
    private volatile boolean _inConsecutiveErrorRun;
    private volatile long _consecutiveErrorsLastReportTime;

    /**
     * Time of the last queue-position recalculation, empty until the first run. It is read and
     * written only inside the synchronized updateQueuePositions.
     */
    private Optional<Long> lastQueueUpdateTime = Optional.empty();
    /**
     * Orders ".metadata" files before every other file and treats all other pairs as equal. For
     * example, ["x.data", "x.metadata"] sorts to ["x.metadata", "x.data"], so removeOrphanFiles
     * deletes a job's metadata before its other files.
     */
    private final Comparator<File> metadataFirstComparator = (f1, f2) -> {
        String extension1 = StringUtils.substringAfterLast(f1.getName(), ".");
        String extension2 = StringUtils.substringAfterLast(f2.getName(), ".");

        if (METADATA_FILE_EXTENSION.equals(extension1)) {
            return METADATA_FILE_EXTENSION.equals(extension2) ? 0 : -1;
        }
        if (METADATA_FILE_EXTENSION.equals(extension2)) {
            return 1;
        }

        return 0;
    };
    /**
     * Last seen status per server name. logWebPrintServerErrorsOnce compares against it so that
     * only status transitions are logged.
     */
    private Map<String, WebPrintServerStatus.Status> webPrintStatusCache = new HashMap<>();

    @Autowired
    public WebPrintManagerImpl(ApplicationLogManager applicationLogManager,
                               ConfigManager configManager,
                               Clock clock,
                               WebPrintServerStatusFileHelper statusFileHelper,
                               WebPrintServerActivityFileHelper activityFileHelper) {
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
        this.clock = clock;
        this.activityFileHelper = activityFileHelper;
        this.statusFileHelper = statusFileHelper;

        // Only the default folder is created here, and only when it is missing. A failure is
        // logged rather than thrown, so the bean still starts without a usable folder.
        File hotFolder = new File(DEFAULT_HOT_FOLDER);
        if (!hotFolder.exists()) {
            boolean hotFolderCreated = false;
            try {
                hotFolderCreated = hotFolder.mkdir();
            } catch (Exception e) {
                logger.error("Unable to create Web Print hot folder at: {}", DEFAULT_HOT_FOLDER, e);
            }

            if (!hotFolderCreated) {
                logger.error("Unable to create Web Print hot folder at: {}", DEFAULT_HOT_FOLDER);
            }
        }
    }

    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    @Override
    public void saveState(ObjectOutputStream ostream) throws IOException {
        // Only the Web Print job data map is saved.
        ostream.writeObject(webPrintJobs);
    }

    @Override
    public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        // The restored entries are merged into the current map with putAll, so jobs already
        // present survive and same-UID entries are overwritten by the saved ones.
        @SuppressWarnings("unchecked")
        Map<String, WebPrintJobData> savedJobs = (Map<String, WebPrintJobData>)istream.readObject();

        logger.debug("Restored state data for {} {} jobs", savedJobs.size(), STATE_NAME);
        webPrintJobs.putAll(savedJobs);
    }

    /**
     * Returns null, after logging, when the file cannot be opened, which isPDF treats as "not a
     * PDF".
     */
    @Nullable
    private static InputStream openInputStream(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException fnfe) {
            logger.error(fnfe.getMessage(), fnfe);
            return null;
        }
    }

    /**
     * Detects a PDF by content: the first four bytes must be the ASCII text "%PDF". A single read
     * returning fewer than four bytes, an empty file, or an I/O error all yield false. The
     * try-with-resources accepts the possible null stream because Java skips closing a null
     * resource.
     */
    private static boolean isPDF( File document ) {
        boolean isStreamPDF = false;
        try( InputStream is = openInputStream(document) ) {

            if (is == null) {
                return false;
            }

            byte[] startBytes = new byte[4];
            if( is.read(startBytes) == startBytes.length ) {
                String start = new String(startBytes, StandardCharsets.US_ASCII);
                if ("%PDF".equals(start)) {
                    isStreamPDF = true;
                }
            }
        }
        catch( IOException ioe ) {
            logger.error(ioe.getMessage(), ioe);
        }

        return isStreamPDF;
    }


    /**
     * Returns the UID of the last job created. With 3 copies and combining allowed, one job is
     * created with copies=3. Otherwise three jobs are created with copies=1 each, and the third
     * UID is returned. With 0 copies the loop never runs and null is returned.
     */
    @Nullable
    private String createJobImpl(File document, String documentName, String mimeType, @Nullable String associatedUserName, @Nullable String clientMachine, @Nullable String clientIP, @Nullable String serverName, @Nullable String printerName, long chargedAccountId, long associatedAccountId, int numCopies, boolean convertToPdf) {
        String lastWebPrintUID = null;
        logger.debug("Checking if multiple copies to 1 job is configured and supported for {} mimeType", mimeType);
        if (numCopies > 1 && supportsMultipleCopiesPerJob() && isSupportingMultipleCopiesInOneJobForMimeType(mimeType)) {
            lastWebPrintUID = createPrintAndMetaDataFiles(document, documentName, mimeType, associatedUserName, clientMachine, clientIP, serverName, printerName, chargedAccountId, associatedAccountId, numCopies, convertToPdf);
        } else {
            for (int i = 0; i < numCopies; i++) {
                lastWebPrintUID = createPrintAndMetaDataFiles(document, documentName, mimeType, associatedUserName, clientMachine, clientIP, serverName, printerName, chargedAccountId, associatedAccountId, 1, convertToPdf);
            }
        }

        // Conversion jobs leave the source file in place. Print jobs delete the upload once every
        // copy has been placed in the hot folder.
        if (!convertToPdf){
            deleteUploadFile(document);
        }
        return lastWebPrintUID;
    }

    /**
     * Registers the job before copying the file, because setDocument and createNewMetadataFile
     * both look the entry up by UID. The data file is copied before the metadata file is written.
     * If the copy fails, the job entry remains without a document or metadata, and its UID is
     * still returned.
     */
    private String createPrintAndMetaDataFiles(File document, String documentName, String mimeType, @Nullable String associatedUserName, @Nullable String clientMachine, @Nullable String clientIP, @Nullable String serverName, @Nullable String printerName, long chargedAccountId, long associatedAccountId, int numCopies, boolean convertToPdf) {
        String webPrintUID = createJob(associatedUserName, clientMachine, clientIP, serverName, printerName, chargedAccountId, associatedAccountId, documentName, convertToPdf);

        try {
            String destFileName = webPrintUID + "." + DATA_FILE_EXTENSION;
            File destFile = copyUploadFileToHotFolder(document, destFileName);

            if (destFile != null) {
                // Minutes to seconds written as the metadata timeout, with a default of 1: a
                // setting of 5 gives 300 seconds.
                int timeoutSecs = configManager.getInteger("web-print.job-rendering-timeout-mins", 1) * 60;
                webPrintJobs.get(webPrintUID).setDocument(destFile);
                createNewMetadataFile(webPrintUID, associatedUserName, mimeType, serverName, printerName, documentName, numCopies, convertToPdf, timeoutSecs);
            } else {
                logger.error("Skipping invalid document: {}", document.getName());
            }
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
        }

        logger.debug("New Web Print job. UID: {} mimeType: {} convertToPdf: {}", webPrintUID, mimeType, convertToPdf);
        return webPrintUID;
    }

    /**
     * allMatch is true on an empty set, so when no servers are reported the servers count as
     * supporting combined copies. The result also requires web-print.create-new-job-per-copy to be
     * false.
     */
    boolean supportsMultipleCopiesPerJob() {
        boolean supported = getWebPrintServerStatus().stream()
                .allMatch(WebPrintServerStatus::isSupportingMultipleCopiesInOneJob);
        logger.debug("All web-print servers supports multi copies in 1 job: {}", supported);
        return supported && !isMultipleCopiesPerJobConfigured();
    }

    /**
     * XPS documents are never combined. PDFs are combined only when no server uses Acrobat, and
     * noneMatch is true when there are no servers. Every other type is combined.
     */
    boolean isSupportingMultipleCopiesInOneJobForMimeType(String mime) {
        String mimeType = getMimeType(mime);
        if (StringUtils.equals(mimeType, "application/vnd.ms-xpsdocument")) {
            return false;
        }
        if (StringUtils.equals(mimeType, "application/pdf")) {
            return getWebPrintServerStatus().stream().noneMatch(WebPrintServerStatus::isUsingAcrobatForPDFProcessing); // no server is using Acrobat for pdf printing
        }
        return true;
    }

    /**
     * The argument is first treated as a file extension. When that yields no type, it is treated
     * as an alias and the first MIME type registered for it is used. The alias path is needed
     * because createJob may already have replaced the MIME type with its alias.
     */
    private String getMimeType(String mime) {
        return Optional.ofNullable(MimeTypeUtils.getMimeTypeFromFileExtension(mime))
                .map(MimeType::getMimeType)
                .orElseGet(() -> WebPrintMIMETypeAliasHelper.getAllMIMETypesForAlias(mime).iterator().next());
    }

    /**
     * Returns the create-new-job-per-copy setting. A true value stops copies from being combined
     * into one job.
     */
    private boolean isMultipleCopiesPerJobConfigured() {
        boolean retval = configManager.getBooleanWithDefault("web-print.create-new-job-per-copy", DEFAULT_CREATE_NEW_JOB_PER_COPY);
        logger.debug("Config to create new job per copy is {}", retval);
        return retval;
    }

    /**
     * Returns null on success or an error code otherwise. Checks run in this order: server health,
     * MIME detection, server support, then alias substitution. The support check uses the detected
     * MIME type, while the alias, when one exists, is what reaches the metadata file. Problems
     * while copying or writing files are only logged, so they still return null.
     */
    @Override
    public CreateWebPrintJobError createJob(File document, String documentName, String associatedUserName, String clientMachine, String clientIP, String serverName, String printerName, long chargedAccountId, long associatedAccountId, int numCopies)
    {
        if( allServersInError())
        {
            logger.error("Could not create Web Print job as all Web Print servers are in error");
            // Logs each server's status message in the JVM default locale to explain the
            // rejection.
            getWebPrintServerStatus().forEach(e -> {
                WebPrintMessage statusMessage = e.getStatusMessage();
                String errorMsg = statusMessage.getMessage(Locale.getDefault());
                logger.error("Web Print Server {} is in error: {}", e.getMachine(), errorMsg);
            });
            return CreateWebPrintJobError.WebPrintServerInError;
        }

        String mimeType = getDocumentMimeType(document, documentName);

        if (mimeType == null) {
            logger.warn("Unknown MIME type from document name: {}", documentName);
            return CreateWebPrintJobError.UnknownMIMEType;
        }

        if (!mimeTypeIsSupported(mimeType)) {
            logger.warn("MIME type not available for Web Print: {}, documentName: {}", mimeType, documentName);
            return CreateWebPrintJobError.UnknownMIMEType;
        }

        String alias = WebPrintMIMETypeAliasHelper.getMIMEAliasFromMIMEType(mimeType);

        if (null != alias) {
            mimeType = alias;
        }

        createJobImpl(document, documentName, mimeType, associatedUserName, clientMachine, clientIP,
                serverName, printerName, chargedAccountId, associatedAccountId, numCopies, false);

        return null;
    }

    /**
     * allMatch is true on an empty set, so when no server status files exist every job is rejected
     * as WebPrintServerInError.
     */
    private boolean allServersInError() {
        return getWebPrintServerStatus().stream()
                .allMatch(WebPrintServerStatus::isInError);
    }

    /**
     * True when at least one server lists exactly this type string among its supported types.
     */
    private boolean mimeTypeIsSupported(String mimeType) {
        return getWebPrintServerStatus().stream()
                .map(WebPrintServerStatus::getSupportedTypes)
                .flatMap(Collection::stream)
                .anyMatch(mimeType::equals);
    }

    /**
     * The extension-based type is overridden by content. "report.pdf" without the %PDF header
     * yields null, which createJob reports as UnknownMIMEType. "scan.bin" that starts with %PDF
     * becomes application/pdf.
     */
    @Nullable
    private String getDocumentMimeType(File document, String documentName) {
        String mimeType = MimeTypeUtils.getMimeTypeStringFromFileName(documentName);

        boolean isPdf = isPDF( document );

        if( StringUtils.equals(mimeType, "application/pdf") )
        {
            if( !isPdf ) {
                logger.debug("File with PDF extension is not PDF. Setting mimeType to null");
                mimeType = null;
            }
        }
        else if( isPdf )
        {
            logger.debug("File without PDF extension is PDF. Setting mimeType to {}", "application/pdf");
            mimeType = "application/pdf";
        }
        return mimeType;
    }

    @Override
    public ListenableFuture<File> submitDocumentConversionJob(String jobUid, File document, String mimeType)
    {
        // Runs on the conversion pool. The returned future fails with the thrown Exception on any
        // error, timeout or interrupted sleep, and otherwise completes with the converted PDF in
        // the hot folder.
        return _documentConversionExecutorService.submit(() -> {
                // Conversion jobs carry no user, client, server or printer, and use -1 for both
                // account ids and a single copy.
                long chargedAccountId = -1L;
                long associatedAccountId = -1L;
                int numCopies = 1;
                long startTime = clock.millis();
                long lapTime = startTime;
                String alias = WebPrintMIMETypeAliasHelper.getMIMEAliasFromMIMEType(mimeType);
                String webPrintMimeType = (alias == null ? mimeType : alias);
                logger.debug("Document conversion job ID: {} using web-print mimeType: {} for document mimeType: {}", jobUid, webPrintMimeType, mimeType);
                // numCopies is 1, so createJobImpl takes its per-copy loop once. convertToPdf is
                // true, so the source document is not deleted.
                String webPrintUid =  createJobImpl(document, document.getName(),
                        webPrintMimeType, /*associatedUserName*/null, /*clientMachine*/null, /*clientIP*/null, /*serverName*/null,
                        /*printerName*/null, chargedAccountId, associatedAccountId, numCopies, true);

                if (webPrintUid == null) {
                    logger.error("Failed to create web print job for jobID: {}", jobUid);
                    throw new Exception("Web print job creation failed for jobID: " + jobUid);
                }
                WebPrintJobData jobData;

                // Setting in minutes, default 5 here, giving 300000 ms. It is used as the interval
                // between progress checks, not as the total limit.
                long timeoutMs = 60000L * configManager.getInteger("web-print.job-rendering-timeout-mins", 5);
                while (true) {
                    // getJobStatus also reads the job's status file and may mark a stalled job as
                    // Errored, which the next check turns into a failure.
                    jobData = getJobStatus(webPrintUid);

                    // The entry can disappear if the periodic cleanup removes it as idle while the
                    // conversion is still waiting.
                    if (jobData == null) {
                        String err = "Document conversion job ID: " + jobUid + ": webprint ID: " + webPrintUid + " has gone missing";
                        logger.error(err);
                        throw new Exception(err);
                    }

                    if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.Errored) {
                        String err = "Document conversion job ID: " + jobUid + ": webprint ID: " + webPrintUid + " failed with error: " + Joiner.on(", ").join(jobData.getStatusMessages());
                        logger.debug(err);
                        throw new Exception(err);
                    }

                    if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.Converted) {
                        // Job completed
                        // locate the PDF file and return it
                        File pdfFile = new File(getHotFolder(), jobData.getWebPrintUID() + CONVERSION_FILE_SUFFIX);

                        if (pdfFile.exists()) {
                            logger.debug("Document conversion job ID: {} webprint ID: {} completed after {}ms", jobUid, webPrintUid, (clock.millis() - startTime));
                            return pdfFile;
                        } else {
                            String err = "ERROR Document conversion job ID: " + jobUid + ": webprint ID: " + webPrintUid + " reported as finished, but converted file: " + pdfFile.getAbsolutePath() + " is missing";
                            logger.error(err);
                            throw new Exception(err);
                        }
                    }

                    // A lap completes when more than timeoutMs has passed since the previous lap.
                    // At each lap the total elapsed time is compared with 720 minutes. The abort
                    // therefore happens at the first lap check after 43200000 ms, and earlier laps
                    // only log a debug line.
                    if (clock.millis() > (lapTime + timeoutMs)) {
                        lapTime = clock.millis();
                        long totalMs = lapTime - startTime;
                        Set<WebPrintServerStatus> serverStatus = getWebPrintServerStatus();

                        if (totalMs > (CONVERSION_JOB_TIMEOUT_MINS * 60000)) {
                            // Timeout
                            String err = "Document conversion job ID: " + jobUid + ": webprint ID: " + webPrintUid + " aborted after " + (totalMs / 60000) + " minutes with WebPrint server status: " + serverStatus;
                            logger.warn(err);
                            throw new Exception(err);
                        } else {
                            logger.debug("Document conversion job ID: {} webprint ID: {} still waiting after {}ms", jobUid, webPrintUid, totalMs);
                        }
                    }

                    // Polls every 5 seconds. An interrupt ends the loop with InterruptedException,
                    // which fails the future.
                    Thread.sleep(5000);
                }

        });


    }

    @Override
    public WebPrintJobData getJobStatus(String webPrintUID)
    {
        // Recalculates queue positions first, subject to the one-second rate limit, so the
        // returned job reflects its current place in the queue. Returns null for an unknown UID.
        updateQueuePositions();

        return performJobStatusUpdateIfRequired(webPrintUID);
    }

    @Override
    public List<WebPrintJobData> getJobStatusesForUser(String userName) {
        updateQueuePositions();

        return new ArrayList<>(webPrintJobs.values()).stream()
                .filter(job -> !job.isConvertToPdf())
                .filter(job -> job.getAssociatedUserName().equalsIgnoreCase(userName))
                .map(WebPrintJobData::getWebPrintUID)
                .map(this::performJobStatusUpdateIfRequired)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public int pendingJobCount() {
        // Counts jobs whose stored status is New or Rendering. Each one is refreshed from its
        // status file as part of the lookup.
        return getJobsByStatus(WebPrintJobData.WebPrintJobStatus.New, WebPrintJobData.WebPrintJobStatus.Rendering).size();
    }

    /**
     * Filters a snapshot of the jobs by status, refreshes each match from its status file, and
     * sorts by the natural ordering of WebPrintJobData.
     */
    private List<WebPrintJobData> getJobsByStatus(WebPrintJobData.WebPrintJobStatus... statuses)
    {
        updateQueuePositions();

        return new ArrayList<>(webPrintJobs.values()).stream()
                .filter(job -> Arrays.asList(statuses).contains(job.getStatus()))
                .map(WebPrintJobData::getWebPrintUID)
                .map(this::performJobStatusUpdateIfRequired)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     *  Updates each queued job to contain an updated queue position
     */
    @Override
    @Scheduled(fixedDelay = WEB_PRINT_JOB_CLEANUP_INTERVAL_MS / 10)
    public synchronized void updateQueuePositions()
    {
        final long now = clock.millis();

        // Rate limit: with the last run at 10000 ms, a call at 10999 is skipped while a call at
        // 11000 runs. The first call always runs because the time starts empty.
        if (lastQueueUpdateTime.map(t -> now < t + JOB_QUEUE_POSITION_UPDATE_DELAY).orElse(false)) {
            return;
        }

        // UIDs that have a ".lock" file in the hot folder. A null listing, for example when the
        // folder is missing, is treated as no locks.
        Set<String> lockedJobs = Optional.ofNullable(getHotFolder().listFiles((dir, name) -> name.endsWith(LOCK_FILE_EXTENSION)))
                .map(Arrays::stream)
                .orElse(Stream.empty())
                .map(File::getName)
                .map(s -> s.replace(".lock", ""))
                .collect(Collectors.toSet());

        // Only New jobs without a lock file are queued, ordered by creation time. Jobs created at
        // 100, 50 and 200 ms, with the 50 ms one locked, get positions 1 and 2 for the 100 and 200
        // ms jobs. Other jobs keep whatever position they last had.
        final List<WebPrintJobData> sortedNewJobs = new ArrayList<>(webPrintJobs.values())
                .stream()
                .filter(j -> WebPrintJobData.WebPrintJobStatus.New.equals(j.getStatus()))
                .filter(j -> !lockedJobs.contains(j.getWebPrintUID()))
                .sorted(Comparator.comparing(WebPrintJobData::getCreationTime))
                .collect(Collectors.toList());

        for (int i = 0; i < sortedNewJobs.size(); i++) {

            // Ensure queue positions all start at 1
            sortedNewJobs.get(i).updatePositionInQueue(i + 1);
        }

        lastQueueUpdateTime = Optional.of(now);
    }

    @Nullable
    private WebPrintJobData performJobStatusUpdateIfRequired(String webPrintUID)
    {
        // Returns null for unknown UIDs. Finished jobs are returned as stored, without reading
        // their files.
        WebPrintJobData webPrintJob = webPrintJobs.get(webPrintUID);
        if (webPrintJob != null) {
            // Only check for status/cancel data if the Web Print job is still in-progress.
            switch (webPrintJob.getStatus()) {
                case New:
                case Rendering:
                    _webPrintServerJobStatusFileHelper.updateStatusFromFile(getHotFolder(), webPrintJob);
                    // A job stalls once the time since the last server action exceeds 1.2 times
                    // the rendering timeout. With a 5 minute setting that is 300000 * 1.2 = 360000
                    // ms. The job is then marked Errored with "job-timed-out", and an application
                    // warning names its user and UID.
                    if (webPrintJob.getTimeSinceLastWebPrintServerAction() > (getJobRenderingTimeout() * 1.2)) {
                        WebPrintMessage msg = new WebPrintMessage("job-timed-out", null, true);
                        webPrintJob.updateStatus(WebPrintJobData.WebPrintJobStatus.Errored, Collections.singletonList(msg));
                        logger.debug("Cancelling job due to render/status timeout, UID: {}", webPrintUID);
                        applicationLogManager.logWarn(getClass(), "WebPrintManager.job-rendering-timeout", webPrintJob.getAssociatedUserName(), webPrintUID);
                    }
                    break;
                default:
                    break;
            }
        }

        return webPrintJob;
    }

    @Override
    public void performCleanUpIfRequired()
    {
        // The error-run check runs on every call. The expired-job cleanup runs at most once per
        // interval after the previous cleanup finished.
        checkWebPrintJobsForErrors();

        // _webPrintJobsLastCleanupTime is set by the cleanup thread when it finishes, not when it
        // is started here.
        long nextCleanupTime = _webPrintJobsLastCleanupTime + WEB_PRINT_JOB_CLEANUP_INTERVAL_MS;
        if (clock.millis() < nextCleanupTime) {
            return;
        }

        logger.debug("Performing periodic cleanup of expired Web Print jobs.");

        // Cleanup deletes files and may hold the job map lock for a while, so it runs on a daemon
        // thread instead of the thread creating a job.
        Thread t = new Thread(this::removeExpiredWebPrintJobs, "web-print-clean-up");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void removeFiles(String webPrintUID) {
        logger.debug("Starting file cleanup of Web Print job {}", webPrintUID);

        WebPrintJobData jobData = webPrintJobs.get(webPrintUID);
        if (jobData == null) {
            logger.debug("Asked to remove files for a Web Print job with no data: {}", webPrintUID);
            return;
        }

        Arrays.asList(new WebPrintFile(jobData.getMetadata(), "metadata file"),
                new WebPrintFile(jobData.getDocument(), "document file"),
                new WebPrintFile(new File(getHotFolder(), webPrintUID + "." + STATUS_FILE_EXTENSION), "status file"),
                new WebPrintFile(new File(getHotFolder(), webPrintUID + "." + LOCK_FILE_EXTENSION), "lock file"))
                        .forEach(this::deleteWebPrintJob);

        logger.debug("Finished file cleanup of Web Print job {}", webPrintUID);
    }

    /**
     * Deletes one job file. A missing file is logged at debug level, while a failed deletion is
     * logged as an error with the file's read and write permissions.
     */
    private void deleteWebPrintJob(WebPrintFile f) {
        if (f.file != null) {
            if (f.file.exists()) {
                try {
                    if (FileUtils.deleteQuietly(f.file)) {
                        logger.debug("Deleted Web Print job {}: {}", f.description, f.file.getAbsolutePath());
                    } else {
                        logger.error("Unable to delete Web Print job {}: {}. Readable? {}, writable? {}",
                                f.description,
                                f.file.getAbsolutePath(),
                                f.file.canRead(),
                                f.file.canWrite()
                        );
                    }
                } catch (Exception e) {
                    logger.error("Unable to delete Web Print job {}: {}", f.description, f.file.getAbsolutePath(), e);
                }
            } else {
                logger.debug("Web Print job {} {} doesn't exist / already deleted.", f.description, f.file.getAbsolutePath());
            }
        }
    }

    @Override
    public Set<WebPrintServerStatus> getWebPrintServerStatus()
    {
        Map<String, WebPrintServerStatusFile> allStatuses = statusFileHelper.getStatus(getHotFolder());
        Map<String, WebPrintServerActivityFile> allActivities = activityFileHelper.getStatus(getHotFolder());

        logger.debug("Web print status data from files: {}", allStatuses);
        logger.debug("Web print activity data from files: {}", allActivities);

        Map<String, WebPrintServerStatus> statusMap = createServerStatus(allStatuses, allActivities);

        // Status files existed but every server was dropped by the cluster filter, for example two
        // legacy servers that are not RunningOK.
        if (statusMap.isEmpty() && !allStatuses.isEmpty()) {
            logger.warn("None of the {} web-print servers servers are running", allStatuses.size());
        }

        logWebPrintServerErrorsOnce(statusMap);

        return new HashSet<>(statusMap.values());
    }

    /**
     * One entry per status file, keyed by its server name. A server without an activity file gets
     * a null activity passed to WebPrintServerStatus.
     */
    private Map<String, WebPrintServerStatus> createServerStatus(Map<String, WebPrintServerStatusFile> allStatuses,
                                                                 Map<String, WebPrintServerActivityFile> allActivities) {
        boolean isOpenOfficeSupportEnabled = configManager.getBoolean("web-print.enable-openoffice-support");

        return allStatuses.keySet().stream()
                .map(serverName -> Maps.immutableEntry(
                        serverName,
                        new WebPrintServerStatus(
                                allStatuses.get(serverName),
                                allActivities.get(serverName),
                                isOpenOfficeSupportEnabled)))
                .filter(isClusterCapableOrRunning(allStatuses.values()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * The cluster filter applies only with more than one status file. A single server is always
     * kept, even when NotConfigured or legacy.
     */
    private Predicate<Map.Entry<String, WebPrintServerStatus>> isClusterCapableOrRunning(Collection<WebPrintServerStatusFile> allStatuses) {
        return allStatuses.size() > 1 ? statusEntry -> isClusterCapableOrRunning(statusEntry.getValue()) : (w) -> true;
    }

    private boolean isConfiguredServer(WebPrintServerStatus webPrintServerStatus) {
        return !WebPrintServerStatus.Status.NotConfigured.equals(webPrintServerStatus.getStatus());

    }

    /**
     * Kept when configured and either at version 16.2.0 or later, or currently RunningOK.
     */
    private boolean isClusterCapableOrRunning(WebPrintServerStatus webPrintServerStatus) {
        return isConfiguredServer(webPrintServerStatus) && (!isLegacyServer(webPrintServerStatus.getVersion()) || WebPrintServerStatus.Status.RunningOK.equals(webPrintServerStatus.getStatus()));
    }

    /**
     * Logs each server's transition from its cached status, then replaces the cache with the
     * current statuses. A server missing from the previous cache, including one that dropped out
     * and came back, is compared as if it had been NotConfigured.
     */
    private synchronized void logWebPrintServerErrorsOnce(Map<String, WebPrintServerStatus> serverStatuses)  {
        serverStatuses.entrySet().stream()
                .map(e -> getStatusChangeLogger(e.getKey(), e.getValue(), webPrintStatusCache))
                .forEach(WebPrintStatusChangeLogger::log);

        webPrintStatusCache = serverStatuses.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getStatus()));
    }

    private WebPrintStatusChangeLogger getStatusChangeLogger(String filePrefix, WebPrintServerStatus currentStatus, Map<String, WebPrintServerStatus.Status> webPrintStatusCache) {
        WebPrintServerStatus.Status previousStatus = webPrintStatusCache.getOrDefault(filePrefix, WebPrintServerStatus.Status.NotConfigured);

        return WebPrintStatusChangeLogger.newLogger(previousStatus, currentStatus, applicationLogManager, getHotFolder().getAbsolutePath());
    }

    /**
     * A blank or unparseable version counts as legacy. "16.1.9" is legacy and "16.2.0" is not.
     */
    private boolean isLegacyServer(String version) {

        if (StringUtils.isEmpty(version)) {
            return true;
        }

        VersionUtils.Version ver = VersionUtils.fromString(version);
        if (ver == null) {
            return true;
        }

        // Guards against the class-level constant having failed to parse, which would make the
        // comparison below fail.
        Preconditions.checkState(WEB_PRINT_CLUSTER_FIRST_VERSION != null);

        return ver.compareTo(WEB_PRINT_CLUSTER_FIRST_VERSION) < 0;
    }

    @Override
    public Long getMicrosoftSupportingServerCount() {
        return getWebPrintServerStatus().stream()
                .map(WebPrintServerStatus::getSupportedTypes)
                .map(Collection::stream)
                .map(s -> s.anyMatch(supportedType -> "application/msword".equals(supportedType)))
                .filter(b -> b)
                .count();
    }

    private File getHotFolder() {
        // Read from configuration on every call. A changed or cleared setting moves all later
        // reads and writes to the new folder or back to the default.
        String hotFolder = configManager.getString("web-print.hot-folder", "");

        if ( StringUtils.isBlank(hotFolder)) {
            hotFolder = DEFAULT_HOT_FOLDER;
        }

        return new File(hotFolder);
    }


    protected String createJob(@Nullable String associatedUserName, @Nullable String clientMachine, @Nullable String clientIP, @Nullable String serverName, @Nullable String printerName, long chargedAccountId, long associatedAccountId, String documentName, boolean convertToPdf) {
        // Every job creation gives the cleanup a chance to run first.
        performCleanUpIfRequired();

        String webPrintUID = null;

        // UID generation and insertion share one map lock, so a UID checked as free cannot be
        // taken by another thread before it is stored. Up to 20 random UIDs are tried.
        synchronized (webPrintJobs) {
            for (int i = 0; webPrintUID == null && i < 20; ++i) {
                webPrintUID = RandomStringUtils.randomAlphanumeric(WEB_PRINT_UID_LENGTH);
                if (webPrintJobs.containsKey(webPrintUID))
                    webPrintUID = null;
            }

            WebPrintJobData data = new WebPrintJobData(
                    webPrintUID,
                    associatedUserName,
                    clientMachine,
                    clientIP,
                    serverName,
                    printerName,
                    chargedAccountId,
                    associatedAccountId,
                    documentName, convertToPdf, _sequenceNumberCurrent++);

            webPrintJobs.put(webPrintUID, data);
        }

        return webPrintUID;
    }

    /**
     * Scans processed jobs in natural order from the unchecked sequence marker. Each errored job
     * extends the run, and any other processed job resets it. With a threshold of 3, if jobs 10 to
     * 13 end OK, Errored, Errored, Errored, the run reaches 3 and one warning is logged. Further
     * warnings then wait for 30 minutes and for a non-errored job to end the run.
     */
    private void checkWebPrintJobsForErrors()
    {
        // Do nothing if we're not checking for consecutive errors
        if (getConsecutiveErrorThreshold() == 0)
            return;

        // Do nothing if we are checking, but it hasn't been long enough
        // since the last report was sent to the log.
        if (clock.millis() < (_consecutiveErrorsLastReportTime + WEB_PRINT_MIN_TIME_BETWEEN_ERROR_REPORTS_MS))
            return;

        long longestErrorRun = 0;

        logger.debug("Check web print jobs for errors. Jobs: {}, First seq no to check: {}", webPrintJobs.size(), _sequenceNumberFirstUnchecked);
        WebPrintJobData[] jobs = webPrintJobs.values().toArray(new WebPrintJobData[] {});
        Arrays.sort(jobs);

        for (WebPrintJobData jobData : jobs) {
            // Moving the marker past each processed job's sequence number ensures no job is
            // counted twice across calls.
            if (jobData.isProcessed() && jobData.getSequenceNumber() >= _sequenceNumberFirstUnchecked) {
                _sequenceNumberFirstUnchecked = jobData.getSequenceNumber() + 1;

                if (jobData.getStatus() == WebPrintJobData.WebPrintJobStatus.Errored) {
                    synchronized (this) {
                        _numConsecutiveErrors++;
                    }
                    longestErrorRun = Math.max(longestErrorRun, _numConsecutiveErrors);
                } else {
                    if (logger.isDebugEnabled() && _numConsecutiveErrors > 0) {
                        logger.debug("Found {} consecutive web print errors.", _numConsecutiveErrors);
                    }
                    _numConsecutiveErrors = 0;
                    _inConsecutiveErrorRun = false;
                }
            }
        }

        logger.debug("Longest error run: {}, In Consecutive Error Run: {}", longestErrorRun, _inConsecutiveErrorRun);
        // _inConsecutiveErrorRun suppresses repeat warnings for the same run until a non-errored
        // job clears it.
        if (longestErrorRun >= getConsecutiveErrorThreshold() && !_inConsecutiveErrorRun)
        {
            applicationLogManager.logWarn(getClass(), "WebPrintManager.consecutive-errors", String.valueOf(longestErrorRun));

            _numConsecutiveErrors = 0;
            _inConsecutiveErrorRun = true;
            _consecutiveErrorsLastReportTime = clock.millis();
        }
    }

    private void removeExpiredWebPrintJobs()
    {
        int jobsRemoved = 0;

        // Iterating and removing through the synchronized map's values requires holding the map's
        // own lock. Removal goes through the iterator so the loop is not broken. Jobs idle longer
        // than the idle timeout have their files deleted and are then removed.
        synchronized (webPrintJobs) {
            Iterator<WebPrintJobData> i = webPrintJobs.values().iterator();
            while (i.hasNext()) {
                WebPrintJobData jobData = i.next();
                if (jobData.getTimeSinceLastAction() > getJobIdleTimeout()) {
                    logger.debug("Clearing web print job: {}", jobData);
                    removeFiles(jobData.getWebPrintUID());
                    jobsRemoved++;
                    i.remove();
                }
            }
        }

        logger.debug("Removed {} expired Web Print jobs.", jobsRemoved);

        // Runs after expired entries are removed, so their leftover files also count as orphans.
        // If listing the folder throws, the completion time below is not recorded and the next
        // call starts a new cleanup.
        removeOrphanFiles();

        _webPrintJobsLastCleanupTime = clock.millis();
    }

    private void removeOrphanFiles() {

        // First identify the files
        FilenameFilter filter = (dir, name) -> WebPrintUtils.isWebPrintFileName(name);

        int orphanFilesRemoved = 0;

        // A null listing, as for a missing or unreadable folder, is turned into an exception
        // instead of being treated as an empty folder.
        File[] allFiles = Optional.ofNullable(getHotFolder().listFiles(filter))
                .orElseThrow(() -> new RuntimeException("Failed to list files in hot folder: " + getHotFolder()));

        Arrays.sort(allFiles, metadataFirstComparator);

        // Then delete those which are orphaned.
        for (File f: allFiles) {
            String fileName = f.getName();
            String webPrintUID = WebPrintUtils.extractWebPrintUIDFromFileName(fileName);
            // Any web print file whose UID has no entry in the job map is deleted.
            if (!webPrintJobs.containsKey(webPrintUID)) {
                orphanFilesRemoved++;
                logger.debug("Removing orphan Web Print file: {}", f.getAbsolutePath());
                if (!FileUtils.deleteQuietly(f)) {
                    // If we are having trouble deleting the file right now, don't worry, we'll
                    // try again at the next periodic cleanup.
                    logger.error("Unable to delete orphan Web Print file: {}. Will try again later.", f.getAbsolutePath());
                }
            }
        }
        String msg = "Removed " + orphanFilesRemoved + " orphan Web Print files.";
        if (orphanFilesRemoved > 0) {
            logger.info(msg);
        } else {
            logger.debug(msg);
        }
    }

    /**
     * Returns null when the source is missing or not a regular file. Otherwise copies it with a
     * single channel transfer of the source's size to the named file in the hot folder, truncating
     * any existing file of that name.
     */
    @Nullable
    private File copyUploadFileToHotFolder(File document, String destName) throws IOException
    {
        if( document.exists() && document.isFile() )
        {
            File destFile = new File(getHotFolder(), destName);
            try (
                    FileInputStream sourceStrm = new FileInputStream(document);
                    FileOutputStream destStrm = new FileOutputStream(destFile);
                    FileChannel source = sourceStrm.getChannel();
                    FileChannel dest = destStrm.getChannel()
            ) {
                logger.debug("Copying uploaded file from '{}' to '{}'", document.getCanonicalPath(), destFile.getCanonicalPath());
                dest.transferFrom(source, 0, source.size());
            }

            return destFile;
        }
        else
        {
            logger.error("Unable to find uploaded file: {}", document);
        }

        return null;
    }

    /**
     * Deletion failures and missing files are only logged, so job creation still succeeds.
     */
    private void deleteUploadFile(@Nullable File document){
        if( document != null && document.exists() && document.isFile() )
        {
            if (!FileUtils.deleteQuietly(document)) {
                logger.error("Unable to delete uploaded document: {}", document);
            }
        }
        else
        {
            logger.error("Unable to find uploaded file to delete: {}", document);
        }
    }

    /**
     * Writes one key=value line per setting, followed by "#END" with no trailing line separator.
     * Java string concatenation writes null values as "null". A conversion job therefore gets
     * server=null, printer=null and a print-as-name of "WP." + UID + "-null-" + sanitised name.
     * convert-pdf is written as 1 or 0.
     */
    private void createNewMetadataFile(String webPrintUID, String userName, String mimeType, String serverName,
                                       String printerName, String documentName, int copies, boolean convertPdf,
                                       int timeoutSecs) throws IOException
    {
        final String ls = SystemUtils.LINE_SEPARATOR;
        String fileName = webPrintUID + "." + METADATA_FILE_EXTENSION;
        String sanitisedDocumentName = WebPrintUtils.sanitiseDocumentName(documentName);
        String printAsName = "WP." + webPrintUID + "-" + userName + "-" + sanitisedDocumentName;

        logger.debug(
            "Creating Web Print metadata file, UID: {}, userName: {}, mimeType: {}, printer: {}\\\\{}, documentName: {}, printAsName: {}, copies: {}, timeoutSecs: {} convertPdf: {}",
            webPrintUID, userName, mimeType, serverName, printerName, documentName, printAsName, copies, timeoutSecs, convertPdf);

        File file = new File(getHotFolder(), fileName);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("creation-time=" + clock.millis() + ls);
            out.write("mime-type=" + mimeType + ls);
            out.write("server=" + serverName + ls);
            out.write("printer=" + printerName + ls);
            out.write("print-as-name=" + printAsName + ls);
            out.write("copies=" + copies + ls);
            out.write("convert-pdf=" + ( (convertPdf ? 1 : 0)) + ls);
            out.write("disable-macros=" + configManager.getBooleanWithDefault("web-print.disable-macros", DEFAULT_DISABLE_MACROS) + ls);
            out.write("timeout=" + timeoutSecs + ls);
            out.write("#END");
        }

        // The metadata file is recorded on the job only after the file has been fully written and
        // closed.
        WebPrintJobData jobData = webPrintJobs.get(webPrintUID);
        jobData.setMetadata(file);
    }

    /**
     * Minutes to milliseconds, with no default: a 30 minute setting gives 1800000 ms.
     */
    private long getJobIdleTimeout() {
        int timeoutMins = configManager.getInteger("web-print.job-idle-timeout-mins");

        return timeoutMins * 60000L;
    }

    /**
     * Minutes to milliseconds, with no default. performJobStatusUpdateIfRequired allows 1.2 times
     * this value before marking a job Errored.
     */
    private long getJobRenderingTimeout() {
        int timeoutMins = configManager.getInteger("web-print.job-rendering-timeout-mins");

        return timeoutMins * 60000L;
    }

    /**
     * A value of 0 disables the consecutive-error check in checkWebPrintJobsForErrors.
     */
    private long getConsecutiveErrorThreshold() {
        return configManager.getInteger("web-print.consecutive-error-threshold");
    }

    /**
     * Pairs a job file, which may be null, with a label used in deleteWebPrintJob's log messages.
     */
    private static class WebPrintFile {
        private final File file;
        private final String description;

        private WebPrintFile(File file, String description) {
            this.file = file;
            this.description = description;
        }
    }
}

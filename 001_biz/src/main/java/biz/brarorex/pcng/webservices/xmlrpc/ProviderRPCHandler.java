package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.event.DrainEventsCalled;
import biz.brarorex.pcng.domain.event.PageData;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.event.PrintJobPrinted;
import biz.brarorex.pcng.domain.event.PrinterStatusUpdated;
import biz.brarorex.pcng.domain.event.RedirectData;
import biz.brarorex.pcng.domain.printer.QueueConfidentialityMode;
import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobStatus;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.ServerUID;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.directPrinting.DelegatingPrintQueueLinker;
import biz.brarorex.pcng.service.impl.PrintProviderServerUID;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.status.ConnectionPoolHealthChecker;
import biz.brarorex.pcng.service.usertoken.UserToken;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.feature.PaperCutFeatures;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.time.Clock;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class ProviderRPCHandler implements ApplicationEventPublisherAware {

    private static final Logger logger = LoggerFactory.getLogger(ProviderRPCHandler.class);

    /**
     * Number of calls currently inside drainEvents. It is incremented and decremented only there.
     */
    private final AtomicInteger drainEventsRPCThreadCount = new AtomicInteger(0);

    /**
     * The retry budget for registration is derived from this value.
     */
    private static final int XML_RPC_TIMEOUT_MILLIS = 90000;

    /**
     * Margin kept between the end of throttled retries and the XML-RPC timeout.
     */
    private final static int THROTTLE_RETRY_MILLIS_BEFORE_TIMEOUT = 5000;

    /** Maximum thread-percentage to let RPC calls use before throttling should start */
    private final static double THROTTLE_LIMIT_FOR_ALL_PRINT_PROVIDER_THREADS = 0.95;

    /** Maximum number of printer-provider threads allowed per DB connection */
    private static final double DEFAULT_THROTTLE_LIMIT_FOR_PRINT_PROVIDER_THREADS_AGAINST_DB_CONNECTION = 3.;
    /** Maximum DB-connection-available ratio to determine if a call should be throttled */
    private static final double DEFAULT_THROTTLE_AVAILABLE_MAX_DB_CONN_RATIO = 0.5;
    /**
     * Device-type names that allow DEVICE-API hardware checks. They are matched against
     * getDeviceType().getName().
     */
    private static final String HP_OXPD_MFD_EXT_DEVICE_TYPE = "EXT_HP-OXPD";
    private static final String HP_OXPD_PRINT_ONLY_EXT_DEVICE_TYPE = "EXT_HP-OXPD-PO";
    private static final Set<String> HWCHECK_DEVICE_API_TYPES = ImmutableSet.of(HP_OXPD_MFD_EXT_DEVICE_TYPE,
            HP_OXPD_PRINT_ONLY_EXT_DEVICE_TYPE);

    // do not change these unless the RPC environment has changed
    static final String SUCCESS = "SUCCESS";
    /**
     * Returned verbatim to providers, which compare against these exact strings.
     */
    static final String FAILURE = "FAILURE";
    static final int ENVIRONMENT_VERSION = 15;
    // a version number greater than or equal to this value indicates that the site support functionality
    // is supported:
    static final int ENVIRONMENT_VERSION_SITE_SUPPORT = 12;


    private AdminNotificationManager adminNotificationManager;
    private ApplicationLogManager applicationLogManager;
    private ArchiveManager archiveManager;
    private JobEventManager jobEventManager;
    private PrintEventManager printEventManager;
    private PrinterManager printerManager;
    private DelegatingPrintQueueLinker delegatingPrintQueueLinker;
    private ConfigManager configManager;
    private JobRedirectionManager jobRedirectionManager;
    private TransactionHelper transactionHelper;
    private ConnectionPoolHealthChecker connectionPoolHealthChecker;
    private PrintProviderPushEventsManager printProviderPushEventsManager;
    private SpooledJobManager spooledJobManager;
    private ServerStateManager serverStateManager;
    private ServerConfig serverConfig;
    private PrinterStatusCache printerStatusCache;
    private Clock clock;
    private UserToken userToken;

    // 10 permits for concurrent job cancellations. The permit count can not be too high as it
    //  directly impacts thread pool usage.
    private final Semaphore CANCEL_JOB_LOCK = new Semaphore(10);

    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Calls past the thread-limit check, including those sleeping in the retry loop.
     */
    private final AtomicInteger executingThreads  = new AtomicInteger();
    /**
     * The subset of executingThreads currently sleeping in the retry loop.
     */
    private final AtomicInteger waitingThreads  = new AtomicInteger();

    private final PageDataParser pageParser = new PageDataParser();

    /** Maximum threads that can be used before processing calls are rejected */
    private Integer maxThreads;

    /** Maximum number of connections */
    private Integer maxDbConnections;

    /**
     * Read once at startup; later changes to the setting are not picked up by this instance.
     */
    @PostConstruct
    public void init() {
        maxThreads = serverConfig.getPrintProviderRPCHandlerMaxThreads();
    }

    /**
     * Immutable load snapshot. The no-argument form means not under load and is used when
     * throttling is disabled.
     */
    private static class ProviderThreadsLoadStats {
        final int availConn;
        final int executingThreads;
        final boolean isUnderLoad;

        ProviderThreadsLoadStats() {
            this(0, 0, false);
        }

        ProviderThreadsLoadStats(int availConn, int executingThreads, boolean isUnderLoad) {
            this.availConn = availConn;
            this.executingThreads = executingThreads;
            this.isUnderLoad = isUnderLoad;
        }

        public int getAvailConn() {
            return availConn;
        }

        public int getExecutingThreads() {
            return executingThreads;
        }

        public boolean isUnderLoad() {
            return isUnderLoad;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("executingThreads", executingThreads)
                    .add("availConn", availConn)
                    .toString();
        }
    }

    /**
     * Pairs the action to run with the text logged when it is chosen. Healthy actions carry an
     * empty log entry.
     */
    private static class ThrottlingActionAndLogEntry {
        final Supplier<String> action;
        final String logEntry;

        ThrottlingActionAndLogEntry(Supplier<String> action, String logEntry) {
            this.action = action;
            this.logEntry = logEntry;
        }

        Supplier<String> getAction() {
            return action;
        }

        String getLogEntry() {
            return logEntry;
        }
    }

    /**
     * Process a job event from a printer.
     * <p/>
     * The returned string indicates how PaperCut would like the event to be handled:<br/> <table border="1">
     * <tr>
     * <td>PRINT </td>
     * <td>Print it</td>
     * </tr>
     * <tr>
     * <td>HOLD </td>
     * <td>Hold the job, said event will be resent</td>
     * </tr>
     * <tr>
     * <td>CANCEL </td>
     * <td>Cancel the job</td>
     * </tr>
     * </table> <p/>The argument copyCount refers to the number of pages per set that printer is printing.
     * Therefore total sheets = pages * copyCount. For output devices, the number of copies = 1.
     * <p/>
     *
     * @param jobTime consistent time stamp from the print server.
     * @param serverName the server hosting the printer.
     * @param printerName the name of the printer the event occurred on.
     * @param clientMachine the name of the workstation that submitted the print job, or the value from
     *            GetClientMachine(), or the client IP if available.
     * @param jobID the unique ID for the print job.
     * @param printerLanguage the printer language as reported by the printer.
     * @param documentName the document name as it appears in the queue.
     * @param associatedUser the user specified in the print job.
     * @param pages the number of pages the document contains.
     * @param copyCount the number of copies (set concept, not sheet concept). A 10 page job with copyCount 1
     *            is equivalent to a 2 page job with copyCount 5. Output devices have a copyCount = 1.
     * @param isGrayscale the job is grayscale
     * @param isDuplex the job is set for duplex printing
     * @param paperSizeName The name of the paper size as specified by the printer. This name is used for
     *            printing "Papers Used" reports. Note: output devices return "output"
     * @param paperWidthMM the paper width in millimetres. Note: For output devices send 0
     * @param paperHeightMM the paper height in millimetres. Note: For output devices send 0
     * @param spoolSizeKb Size of Spooled File in Kilobytes
     * @param hasAlreadyPrinted true if the event is *after* the job has already been printed.
     * @param statusCode status code which can be used to help diagnose the problem
     * @return response to the event.
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated
    public String processPrintJob(
            Date jobTime, String serverName, String printerName, String clientMachine,
            String jobID, String printerLanguage, String documentName, String associatedUser,
            int pages, int copyCount, boolean isGrayscale, boolean isDuplex,
            String paperSizeName, int paperWidthMM, int paperHeightMM,
            int spoolSizeKb,
            boolean hasAlreadyPrinted, int statusCode) {
        // Each legacy entry point forwards to the next version and fills the newer parameters with
        // defaults. Here that is an empty client IP and -1 colour pages, which means unknown.
        return processPrintJob2(jobTime, serverName, printerName, clientMachine, jobID, printerLanguage,
                documentName, associatedUser, pages, copyCount, isGrayscale, isDuplex, paperSizeName,
                paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode, "", -1);
    }

    /**
     * Extended version: passes in X-CLIENT-IP
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated
    public String processPrintJob2(
            Date jobTime, String serverName, String printerName, String clientMachineOrIP, String jobID,
            String printerLanguage, String documentName, String associatedUser, int pages, int copyCount,
            boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM, int paperHeightMM,
            int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode, String clientIP, int colorPages) {
        String response = processPrintJob3(jobTime, serverName, printerName, clientMachineOrIP, jobID,
                printerLanguage, documentName, associatedUser, pages, copyCount, isGrayscale, isDuplex,
                paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode,
                clientIP, colorPages);

        // Reduces an enhanced action to the bare word, so callers of this version see PRINT and
        // not, for example, PRINT[Nup].
        if (StringUtils.startsWith(response, "PRINT")) {
            response = "PRINT";
        }
        return response;
    }

    /**
     * Extended version: passes back enhanced actions: PRINT, PRINT[Nup], etc.
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated
    public String processPrintJob3(
            Date jobTime, String serverName, String printerName, String clientMachineOrIP, String jobID,
            String printerLanguage, String documentName, String associatedUser, int pages, int copyCount,
            boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM, int paperHeightMM,
            int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode, String clientIP, int colorPages) {

        // Passes an empty spooler type and spooler info.
        String response = processPrintJob4(jobTime, serverName, printerName, clientMachineOrIP, jobID,
                printerLanguage, documentName, associatedUser, pages, copyCount, isGrayscale, isDuplex,
                paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode,
                clientIP, colorPages, "", "");

        // Older providers cannot apply attribute conversions, so warn when one was requested
        if (StringUtils.startsWith(response, "PRINT") && biz.brarorex.pcng.util.StringUtils.containsAny(response,
                new String[]{"convert-duplex", "convert-grayscale", "change-copies"})) {
            // Logged only when the response both allows printing and asks for an attribute
            // conversion. The job is still allowed to print.
            applicationLogManager.logWarn(ProviderRPCHandler.class,
                    "ProviderRPCHandler.old-provider-no-attr-conv", new String[]{serverName});
        }
        return response;
    }
    /**
     * Extended version: passes in spoolerType / spoolerinfo
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated

    public String processPrintJob4(
            Date jobTime, String serverName, String printerName, String clientMachineOrIP, String jobID,
            String printerLanguage, String documentName, String associatedUser, int pages, int copyCount,
            boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM, int paperHeightMM,
            int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode, String clientIP,
            int colorPages, String spoolerType, String spoolerInfo) {

        // Passes an empty jobUid and archivePath; internalProcessPrintJob needs a non-null
        // archivePath.
        return processPrintJob5(jobTime, serverName, printerName, clientMachineOrIP, jobID,
                printerLanguage, documentName, associatedUser, pages, copyCount, isGrayscale,
                isDuplex, paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb,
                hasAlreadyPrinted, statusCode, clientIP, colorPages, spoolerType, spoolerInfo, "", "");
    }

    /**
     * Extended version: passes a jobUid for checking jobs between provider and thin-client/CAW
     * as well as the file path of the pdl file in the archive
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated
    public String processPrintJob5(
            Date jobTime, String serverNameIn, String printerNameIn, String clientMachineOrIP,
            String jobID, String printerLanguage, String documentName, String associatedUser, int pages,
            int copyCount, boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM,
            int paperHeightMM, int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode,
            String clientIP, int colorPages, String spoolerType, String spoolerInfo,
            String jobUid, String archivePath) {

        // Direct printing defaults to off for providers that do not send the flag.
        return processPrintJob6(jobTime, serverNameIn, printerNameIn,
                clientMachineOrIP,
                jobID,
                printerLanguage,
                documentName,
                associatedUser,
                pages,
                copyCount,
                isGrayscale,
                isDuplex,
                paperSizeName,
                paperWidthMM,
                paperHeightMM,
                spoolSizeKb,
                hasAlreadyPrinted,
                statusCode,
                clientIP,
                colorPages,
                spoolerType,
                spoolerInfo,
                jobUid, archivePath, false);

    }

    /**
     * Extended version: passes a isDirectPrinting flag for checking jobs from a direct printing queue
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated(since = "21.1")
    public String processPrintJob6(
            Date jobTime, String serverNameIn, String printerNameIn, String clientMachineOrIP,
            String jobID, String printerLanguage, String documentName, String associatedUser, int pages,
            int copyCount, boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM,
            int paperHeightMM, int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode,
            String clientIP, int colorPages, String spoolerType, String spoolerInfo,
            String jobUid, String archivePath, boolean isDirectPrintingMode) {

        // Serverless mode defaults to off for providers that do not send the flag.
        return processPrintJob7(jobTime,
                serverNameIn,
                printerNameIn,
                clientMachineOrIP,
                jobID,
                printerLanguage,
                documentName,
                associatedUser,
                pages,
                copyCount,
                isGrayscale,
                isDuplex,
                paperSizeName,
                paperWidthMM,
                paperHeightMM,
                spoolSizeKb,
                hasAlreadyPrinted,
                statusCode,
                clientIP,
                colorPages,
                spoolerType,
                spoolerInfo,
                jobUid,
                archivePath,
                isDirectPrintingMode,
                false);
    }

    /**
     * Extended version: passes an isServerless flag for checking jobs from a direct printing queue on a serverless device
     *
     * @deprecated -- Use processPrintJob8 instead
     */
    @Deprecated(since = "22.0")
    @SuppressWarnings("java:S107")
    public String processPrintJob7(
            Date jobTime, String serverNameIn, String printerNameIn, String clientMachineOrIP,
            String jobID, String printerLanguage, String documentName, String associatedUser, int pages,
            int copyCount, boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM,
            int paperHeightMM, int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode,
            String clientIP, int colorPages, String spoolerType, String spoolerInfo,
            String jobUid, String archivePath, boolean isDirectPrintingMode, boolean isServerlessMode) {

        // A null pagesInfo leaves the event without per-page data.
        return processPrintJob8(jobTime,
                serverNameIn,
                printerNameIn,
                clientMachineOrIP,
                jobID,
                printerLanguage,
                documentName,
                associatedUser,
                pages,
                copyCount,
                isGrayscale,
                isDuplex,
                paperSizeName,
                paperWidthMM,
                paperHeightMM,
                spoolSizeKb,
                hasAlreadyPrinted,
                statusCode,
                clientIP,
                colorPages,
                spoolerType,
                spoolerInfo,
                jobUid,
                archivePath,
                isDirectPrintingMode,
                isServerlessMode,
                null);
    }

    /**
     * Current print-job entry point; all older processPrintJob versions end here. The returned
     * string is the formatted PrintEventResponse: an action such as PRINT, HOLD or CANCEL,
     * possibly with extra data.
     */
    @Timed
    public String processPrintJob8(
            Date jobTime, String serverNameIn, String printerNameIn, String clientMachineOrIP,
            String jobID, String printerLanguage, String documentName, String associatedUser, int pages,
            int copyCount, boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM,
            int paperHeightMM, int spoolSizeKb, boolean hasAlreadyPrinted, int statusCode,
            String clientIP, int colorPages, String spoolerType, String spoolerInfo,
            String jobUid, String archivePath, boolean isDirectPrintingMode, boolean isServerlessMode,
            @Nullable String pagesInfo) {
        // Extract user token if present
        Optional<String> token = UserUtils.extractUserTokenFromPrintUsername(associatedUser);

        // Resolved once, before throttling, so the healthy and DB-protecting actions use the same
        // addresses.
        final String [] clientAddresses = getClientAddress(clientMachineOrIP, clientIP, associatedUser);

        if (logger.isDebugEnabled()) {
            String serverName = StringUtils.trimToEmpty(serverNameIn);
            String printerName = StringUtils.trimToEmpty(printerNameIn);

            logger.debug("Initial print event details. jobID={},time={},user={},server={},printer={},machineOrIP={},IP={},pages={},copyCount={},paperSize={},paperWidthMM={},paperHeightMM={},statusCode={},docName={},spoolerType={},spoolerInfo={},jobUid={}. Thread count: {}",
                    jobID,
                    Formatter.formatISODateAndTime(jobTime),
                    UserUtils.extractUserNameFromPrintUserName(associatedUser),
                    serverName,
                    printerName,
                    clientMachineOrIP,
                    clientIP,
                    pages,
                    copyCount,
                    paperSizeName,
                    paperWidthMM,
                    paperHeightMM,
                    statusCode,
                    documentName,
                    spoolerType,
                    StringUtils.split(spoolerInfo, "\n"),
                    jobUid,
                    getActiveThreadCount());
        }

        // Carries the highDbLoad flag through to printEventManager.processEvent. This lets a job
        // under DB pressure still be processed instead of held. pagesInfo is parsed only when the
        // action actually runs.
        final class ProcessPrintJobWithDbLoadState implements Supplier<String> {

            private final boolean highDbLoad;

            private ProcessPrintJobWithDbLoadState(boolean highDbLoad) {
                this.highDbLoad = highDbLoad;
            }

            @Override
            public String get() {
                return internalProcessPrintJob(jobTime, serverNameIn, printerNameIn, clientAddresses, jobID, printerLanguage,
                        documentName, associatedUser, pages, copyCount, isGrayscale, isDuplex, paperSizeName, paperWidthMM, paperHeightMM,
                        spoolSizeKb, hasAlreadyPrinted, statusCode, colorPages, spoolerType, spoolerInfo, jobUid, archivePath,
                        isDirectPrintingMode, isServerlessMode, this.highDbLoad, token, pageParser.toPageData(pagesInfo, pages));
            }
        }


        ThrottlingActionAndLogEntry actionOnHealthyState = new ThrottlingActionAndLogEntry(new ProcessPrintJobWithDbLoadState(false), "");

        // Pre-notification events are not throttle-checked.
        if (PrintEvent.isPreNotification(statusCode)) {
            // This also bypasses the thread-limit check and the executing-thread count, since
            // invokeWithThrottling is never entered.
            return actionOnHealthyState.getAction().get();
        }
        
        // Under DB pressure the job is still processed, only with highDbLoad set to true.
        ThrottlingActionAndLogEntry actionOnProtectingDb = new ThrottlingActionAndLogEntry(new ProcessPrintJobWithDbLoadState(true), "");

        // The upper bound of nextInt is exclusive, so the hold is 30000 to 39999 ms. It is drawn
        // once per call so the log entry and the hold response carry the same value. Randomising
        // keeps held jobs from all resending at the same moment.
        int randomHoldPeriod = ThreadLocalRandom.current().nextInt(30000, 40000); //at least 30 seconds, randomised
        ThrottlingActionAndLogEntry actionOnSystemThreadLimitAndGenericFailure = new ThrottlingActionAndLogEntry(
                () -> PrintEventResponse.createHoldInstance(randomHoldPeriod).toFormattedString(),
                "Delaying job ID: " + jobID + " by " + randomHoldPeriod + " ms");


        // The thread limit and an interrupted wait both answer with the hold. DB load runs the job
        // with highDbLoad. No time budget is passed here, so load is checked only once.
        return invokeWithThrottling(actionOnHealthyState, actionOnSystemThreadLimitAndGenericFailure,
                actionOnProtectingDb, actionOnSystemThreadLimitAndGenericFailure);

    }

    /**
     * Builds a PrintEvent from the provider's arguments and hands it to printEventManager. Names
     * are trimmed here, so untrimmed input is accepted.
     */
    private String internalProcessPrintJob(
            final Date jobTime, final String serverNameIn, final String printerNameIn, final String[] clientAddresses,
            final String jobID, final String printerLanguage, final String documentName, final String associatedUser,
            final int pages, final int copyCount, final boolean isGrayscale, final boolean isDuplex,
            final String paperSizeName, final int paperWidthMM, final int paperHeightMM,
            final int spoolSizeKb, final boolean hasAlreadyPrinted, final int statusCode, final int colorPages,
            final String spoolerType, final String spoolerInfo,
            final String jobUid, String archivePath,
            final boolean isDirectPrintingMode, final boolean serverlessMode, final boolean highDbLoad,
            final Optional<String> token, @Nullable final List<PageData> pageData) {
        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        // Until setup is complete every job is allowed to print and nothing is recorded for it.
        if (!isServerSetupComplete()) {
            logger.debug("Not processing print job, server setup is not completed. Allowing print job to print.");
            return PrintEventActionEnum.PRINT.getName();
        }

        final PrintEvent printEvent = new PrintEvent();
        // An invalid embedded user token cancels the job before any other event field is set.
        try {
            printEvent.setAssociatedUser(extractUserToAssociateToPrintJob(associatedUser));
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
            return PrintEventActionEnum.CANCEL.getName();
        }
        printEvent.setEventTime(jobTime);
        printEvent.setServerRemoteAddress(getRemoteAddress());
        printEvent.setPrinter(serverName, printerName);
        printEvent.setJobID(jobID);
        printEvent.setPrinterLanguage(printerLanguage);
        printEvent.setDocumentName(documentName);
        printEvent.setIsDirectPrint(isDirectPrintingMode);

        printEvent.setServerlessMode(serverlessMode);

        // Set from the resolved user, which is the token's user when a valid token was embedded,
        // not the raw print username.
        printEvent.setOSUser(printEvent.getAssociatedUser());

        // Index 0 is the machine name and index 1 the IP, as returned by getClientAddress. Either
        // may be empty.
        printEvent.setClientMachine(clientAddresses[0]);
        printEvent.setClientIP(clientAddresses[1]);

        printEvent.setCopies(copyCount);
        // Pages are per copy, so the total is scaled. Example: 10 pages with copyCount 3 gives 30.
        printEvent.setTotalPages(pages * printEvent.getCopies());

        // A negative colorPages means unknown; it is stored as -1 and flagged as estimated.
        // Otherwise it is scaled by copies, so 2 colour pages times 3 copies gives 6.
        if (colorPages < 0) {
            printEvent.setTotalColorPages(-1);
            printEvent.setColorPagesEstimated(true);
        } else {
            printEvent.setTotalColorPages(colorPages * printEvent.getCopies());
            printEvent.setColorPagesEstimated(false);
        }

        printEvent.setGrayScale(isGrayscale);
        printEvent.setDuplex(isDuplex);

        printEvent.setPaperSizeName(paperSizeName);
        printEvent.setPaperWidthMM(paperWidthMM);

        printEvent.setDocumentSizeKB(spoolSizeKb);
        printEvent.setPaperHeightMM(paperHeightMM);
        printEvent.setStatusCode(statusCode);

        // The tolerance is read from config for each job, defaulting to 4.0. It and the paper
        // name, width and height must all be set before normalizePaperSizeInformation runs.
        Double hpglToleranceValue = configManager.getDoubleWithDefault(
                "print.paper-size-tolerance-percent.hpgl", 4.0);
        printEvent.setHpglTolerance(hpglToleranceValue);
        printEvent.normalizePaperSizeInformation();

        printEvent.setSpoolerInfo(spoolerInfo);
        printEvent.setSpoolerType(spoolerType);
        printEvent.setJobUid(jobUid);

        // archivePath must not be null here; the older entry points pass an empty string. Example:
        // a\b\c.pdl becomes a/b/c.pdl.
        if (archivePath.contains("\\")) {
            // Replace slashes for consistency of file URIs across server/site/provider/browser
            archivePath = archivePath.replace('\\', '/');
        }
        printEvent.setArchivePath(archivePath);

        // A null list, or one whose size differs from pages, leaves page data unset rather than
        // storing a partial set.
        if (pageData != null && pageData.size() == pages) {
            // page data must contain a page for every page
            printEvent.setPageData(pageData);
        }

        final PrintEventResponse response = (PrintEventResponse) printEventManager.processEvent(printEvent, highDbLoad);

        logger.debug("Event response after processing: {}", response);

        // Published before the response is returned, using the trimmed names.
        publishJobPrintedEvent(serverName, printerName, response);

        return response.toFormattedString();
    }

    /**
     * Only PRINT and REDIRECT publish a PrintJobPrinted event. A redirect is credited to the
     * target printer, and a redirect without redirect data publishes nothing. The event time is
     * the server's current time, not the job time.
     */
    private void publishJobPrintedEvent(String serverName, String printerName, PrintEventResponse response) {
        if (PrintEventActionEnum.PRINT.equals(response.getPrintEventAction())) {
            applicationEventPublisher.publishEvent(new PrintJobPrinted(serverName, printerName, new Date()));
        } else if (PrintEventActionEnum.REDIRECT.equals(response.getPrintEventAction())) {
            RedirectData redirectData = response.getRedirectData();
            if (redirectData != null) {
                applicationEventPublisher.publishEvent(new PrintJobPrinted(redirectData.getRedirectServerName(),
                        redirectData.getRedirectPrinterName(), new Date()));
            }
        }
    }

    /**
     * Process a past print job event from a printer.
     * <p/>
     * The returned string indicates how PaperCut would like the event to be handled:<br/> <table border="1">
     * <tr>
     * <td>OK </td>
     * <td>Ignore the event, job was actually printed.</td>
     * </tr>
     * <tr>
     * <td>RETRY </td>
     * <td>Request the event to be sent again.</td>
     * </tr>
     * </table> <p/>The argument copyCount refers to the number of pages per set that printer is printing.
     * Therefore total sheets = pages * copyCount. For output devices, the number of copies = 1.
     * <p/>
     *
     * @param jobTime consistent time stamp from the print server.
     * @param serverNameIn the server hosting the printer.
     * @param printerNameIn the name of the printer the event occurred on.
     * @param clientMachineOrIP the name of the workstation that submitted the print job, or the value from
     *            GetClientMachine(), or the client IP if available.
     * @param jobID the unique ID for the print job.
     * @param printerLanguage the printer language as reported by the printer.
     * @param documentName the document name as it appears in the queue.
     * @param associatedUser the user specified in the print job.
     * @param pages the number of pages the document contains.
     * @param copyCount the number of copies (set concept, not sheet concept). A 10 page job with copyCount 1
     *            is equivalent to a 2 page job with copyCount 5. Output devices have a copyCount = 1.
     * @param isGrayscale the job is grayscale
     * @param isDuplex the job is set for duplex printing
     * @param paperSizeName The name of the paper size as specified by the printer. This name is used for
     *            printing "Papers Used" reports. Note: output devices return "output"
     * @param paperWidthMM the paper width in millimetres. Note: For output devices send 0
     * @param paperHeightMM the paper height in millimetres. Note: For output devices send 0
     * @param spoolSizeKb Size of Spooled File in Kilobytes
     * @param statusCode status code which can be used to help diagnose the problem
     * @return response to the event.
     */
    @SuppressWarnings("java:S107")
    public String processPastPrintJob(
            Date jobTime, String serverNameIn, String printerNameIn, String clientMachineOrIP, String jobID,
            String printerLanguage, String documentName, String associatedUser, int pages, int copyCount,
            boolean isGrayscale, boolean isDuplex, String paperSizeName, int paperWidthMM, int paperHeightMM,
            int spoolSizeKb, int statusCode, String clientIP, int colorPages) {

        // Records a job that was printed while the server could not be asked. Any exception
        // returns RETRY so the provider resends the event. An invalid user token returns CANCEL.
        final long startTime = currentTimeInMillis();

        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        String result = "OK";
        try {
            // Read only for the debug log.
            final Integer activeThreadCount = (Integer) ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
            if (logger.isDebugEnabled()) {
                logger.debug("Initial print event details (PAST). " +
                                "jobID={},time={},user={},server={},printer={},machineOrIP={},IP={},paperSize={},paperWidthMM={},paperHeightMM={},statusCode={},docName={} " +
                                " Thread count: {}",
                        jobID, DateFormatUtils.ISO_DATETIME_FORMAT.format(jobTime), associatedUser, serverName, printerName,
                        clientMachineOrIP, clientIP, paperSizeName, paperWidthMM, paperHeightMM, statusCode, documentName,
                        activeThreadCount);
            }

            final PastPrintEvent pastPrintEvent = new PastPrintEvent();
            pastPrintEvent.setEventTime(jobTime);
            pastPrintEvent.setServerName(serverName);
            pastPrintEvent.setPrinterName(printerName);
            pastPrintEvent.setJobID(jobID);
            pastPrintEvent.setPrinterLanguage(printerLanguage);
            pastPrintEvent.setDocumentName(documentName);

            try {
                pastPrintEvent.setAssociatedUser(extractUserToAssociateToPrintJob(associatedUser));
            } catch (IllegalArgumentException e) {
                logger.warn(e.getMessage());
                return PrintEventActionEnum.CANCEL.getName();
            }

            final String [] clientAddr = getClientAddress(clientMachineOrIP, clientIP, associatedUser);

            pastPrintEvent.setClientMachine(clientAddr[0]);
            pastPrintEvent.setClientIP(clientAddr[1]);
            pastPrintEvent.setCopies(copyCount);
            pastPrintEvent.setTotalPages(pages * pastPrintEvent.getCopies());
            // Unlike the live path, an unknown colour count is stored as -1 without the estimated
            // flag.
            if (colorPages < 0) {
                pastPrintEvent.setTotalColorPages(-1);
            } else {
                pastPrintEvent.setTotalColorPages(colorPages * pastPrintEvent.getCopies());
            }
            pastPrintEvent.setGrayScale(isGrayscale);
            pastPrintEvent.setDuplex(isDuplex);
            pastPrintEvent.setPaperSizeName(paperSizeName);
            pastPrintEvent.setPaperWidthMM(paperWidthMM);
            pastPrintEvent.setDocumentSizeKB(spoolSizeKb);
            pastPrintEvent.setPaperHeightMM(paperHeightMM);
            pastPrintEvent.setStatusCode(statusCode);

            printEventManager.processPastPrintEvent(pastPrintEvent);
        } catch (Exception e) {
            logger.error("Error processing job: {}", e.getMessage(), e);
            // RETRY asks the provider to send the same event again later.
            result = "RETRY";
        } finally {
            logger.debug("Finished processing print event, instructed to: PAST{}, duration: {} ms," +
                            "jobID={},server={},printer={}",
                    result, currentTimeInMillis() - startTime, jobID, serverName, printerName);
        }

        return result;
    }

    /**
     * With a valid embedded token, returns the token's user. With an invalid token, throws
     * IllegalArgumentException, which both callers turn into CANCEL. Without a token, returns the
     * user name taken from the print username.
     */
    private String extractUserToAssociateToPrintJob(String associatedUser) {
        // Extract user token if present, otherwise use the user name from the print job
        Optional<String> token = UserUtils.extractUserTokenFromPrintUsername(associatedUser);
        String userToAssociateToPrintEvent;
        if (token.isPresent()) {
            UserToken.ValidateTokenResponse tokenValidationResponse = userToken.validate(token.get());
            if (tokenValidationResponse.isValid()) {
                userToAssociateToPrintEvent = tokenValidationResponse.getUsername();
                logger.debug("Associating PaperCut user [{}] embedded in token to print job", userToAssociateToPrintEvent);
            } else {
                String msg = "User token is invalid for user [" + tokenValidationResponse.getUsername() + "]. Print job will be cancelled.";
                throw new IllegalArgumentException(msg);
            }
        } else {
            userToAssociateToPrintEvent = UserUtils.extractUserNameFromPrintUserName(associatedUser);
        }
        return userToAssociateToPrintEvent;
    }

    private long currentTimeInMillis() {
        return clock.millis();
    }

    /**
     * Returns {machine, ip}; either element may be empty. An IP embedded in the print username
     * wins, and the machine name stays empty in that case.
     */
    private String [] getClientAddress(String clientMachineOrIP, String clientIP, String associatedUser) {

        String retClientMachine = "";
        String retClientIP = "";

        // IP specified in print job username takes priority over all others
        String ipInUserName = UserUtils.extractIPFromPrintUserName(associatedUser);
        if (StringUtils.isNotBlank(ipInUserName)) {
            logger.debug("Using IP address from print job username: {}", associatedUser);
            retClientIP = ipInUserName;
        } else {
            // Note: if an IP is detected in this field, its a sign that
            //   the provider is passing IP in the wrong field.
            String normalisedIP = NetworkUtils.normalizeIpAddress(StringUtils.trimToEmpty(clientMachineOrIP));
            // If the machine field holds an IP, it is moved to the IP slot and the machine name is
            // left empty.
            if (StringUtils.isNotBlank(normalisedIP)) {
                retClientIP = normalisedIP;
            } else {
                retClientMachine = clientMachineOrIP;
            }

            // clientIP is consulted only when the first field did not yield an IP.
            if (StringUtils.isBlank(retClientIP)) {
                normalisedIP = NetworkUtils.normalizeIpAddress(StringUtils.trimToEmpty(clientIP));
                if (StringUtils.isNotBlank(normalisedIP)) {
                    retClientIP = normalisedIP;
                }
            }

            // The unspecified address is treated as no address.
            if (StringUtils.equals("0.0.0.0", retClientIP)) {
                logger.warn("The Print Provider reported an invalid/empty IP address.");
                retClientIP = "";
            }
        }

        return new String[] {retClientMachine, retClientIP};
    }

    /**
     * Processes a hardware check event from the printer.
     *
     * @param serverNameIn the server hosting the printer.
     * @param printerNameIn the name of the printer the event occurred on.
     * @param jobID the unique ID for the print job.
     * @param pages the number of pages the document contains.
     * @param colorPages the number of colour pages (-1 for unknown)
     * @param duplexIn whether the job is duplex ("Y..." for yes); blank if unknown.
     * @param checkMethod provides the method of the hardware check request-response, SNMP or DOCUMENTATION-EVENT
     * @param status status code which can be used to help diagnose the problem
     * @param statusMsg status message which can be used to help diagnose problems
     * @return always true.
     */
    @Timed
    public boolean processPrintJobHardwareCheck(String serverNameIn, String printerNameIn, String jobID, int pages,
                                           int colorPages, String duplexIn, String checkMethod, String status, String statusMsg ) {

        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        logger.debug("Hardware check. jobID={},server={},printer={},pages={},color={}{},checkMethod={},status={}{}",
                jobID, serverName, printerName, pages, colorPages, StringUtils.isBlank(duplexIn) ? "" : "," + "duplex=" + duplexIn,
                checkMethod, status, StringUtils.isBlank(statusMsg) ? "" : "," + "statusMsg=" + statusMsg);

        try {
            // Any value starting with Y or y means duplex, any other non-blank value means not
            // duplex, and a blank value gives null, meaning unknown.
            Boolean duplex = Optional.ofNullable(StringUtils.trimToNull(duplexIn))
                    .map(d -> d.toUpperCase().charAt(0) == 'Y').orElse(null);
            jobEventManager.processPrintJobHardwareCheck(serverName, printerName, jobID, pages, colorPages, duplex, checkMethod, status, statusMsg);
        } catch (Throwable t) {
            logger.error("Unexpected error handling print job hardware check. {}", t.getMessage(), t);
        }
        return true;
    }

    /**
     * Register a printer with the server. This method MUST be called by the provider. The server may ignore
     * all other queries for any printer that has not been registered.
     *
     * @param serverName the name of the server hosting the printer.
     * @param printerName the name of the printer.
     * @param printerLocation the location of the printer as per the location field. Can be null or empty
     *            string.
     */
    @Deprecated
    public String registerPrinter(
            String serverName, String printerName, String printerLocation) {
        return registerPrinter(serverName, printerName, printerLocation, "", "");
    }

    /**
     * Register a printer with the server. This method MUST be called by the provider. The server may ignore
     * all other queries for any printer that has not been registered.
     *
     * @param serverName the name of the server hosting the printer.
     * @param printerName the name of the printer.
     * @param printerLocation the location of the printer as per the location field. Can be null or empty
     *            string.
     * @param physicalPrinterId The physical ID of the device associated with printer
     * @param printerType Provided for details about the type of printer.
     */
    @Deprecated
    public String registerPrinter(
            String serverName, String printerName, String printerLocation,
            String physicalPrinterId, String printerType
    ) {
        return registerPrinter3(serverName, printerName, printerLocation, physicalPrinterId, printerType, "", 0, "", "", false);
    }

    /**
     * Registers the printer with the server
     *
     * @param printerCapabilitiesIn Printer capabilities
     * @param printerDefaultsIn Printer default settings
     */
    @Deprecated
    public String registerPrinter2(
            String serverNameIn, String printerNameIn, String printerLocationIn,
            String physicalPrinterIdIn, String printerTypeIn, String spoolerTypeIn,
            final int environmentVersion,
            String printerCapabilitiesIn, String printerDefaultsIn) {
        return registerPrinter3(serverNameIn, printerNameIn, printerLocationIn, physicalPrinterIdIn,
                printerTypeIn, spoolerTypeIn, environmentVersion, printerCapabilitiesIn,
                printerDefaultsIn, false);
    }

    /**
     * Registers the printer with the server
     *
     * @param isDirectPrintingMode Registers a direct printer
     */
    @Deprecated(since = "21.1")
    public String registerPrinter3(
            String serverNameIn, String printerNameIn, String printerLocationIn,
            String physicalPrinterIdIn, String printerTypeIn, String spoolerTypeIn,
            final int environmentVersion,
            String printerCapabilitiesIn, String printerDefaultsIn, final boolean isDirectPrintingMode) {
        return registerPrinter4(serverNameIn, printerNameIn, printerLocationIn, physicalPrinterIdIn,
                printerTypeIn, spoolerTypeIn, environmentVersion, printerCapabilitiesIn,
                printerDefaultsIn, isDirectPrintingMode, false);
    }
    /**
     * Registers the printer with the server
     */
    @Timed
    @SuppressWarnings("java:S107")
    public String registerPrinter4(
            String serverNameIn, String printerNameIn, String printerLocationIn,
            String physicalPrinterIdIn, String printerTypeIn,
            String spoolerTypeIn, final int environmentVersion, String printerCapabilitiesIn,
            String printerDefaultsIn, final boolean isDirectPrintingMode, final boolean isServerlessMode) {
        // Site servers answer before any validation and record nothing. They return SUCCESS only
        // while OFFLINE.
        if (serverConfig.getServerType().isSite()) {
            // site servers only accept printers when offline
            if (serverStateManager.getServerState() == ServerStateEnum.OFFLINE) {
                return SUCCESS;
            } else {
                return FAILURE;
            }
        }

        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        String printerCapabilities = StringUtils.trimToNull(printerCapabilitiesIn);
        String printerDefaults = StringUtils.trimToNull(printerDefaultsIn);
        // The lengths, or -1 when absent, are used only in the debug log.
        long lenCapabilities = printerCapabilities != null ? printerCapabilities.length() : -1L;
        long lenDefaults = printerDefaults != null ? printerDefaults.length() : -1L;

        logger.debug(
                "Register printer: {}\\\\{}, Location: {}. PhysId: {}. Type: {}, Spooler: {}, EnvVersion: {}, capabilities: {}, defaults: {}, directPrinting: {}",
                        StringUtils.trimToEmpty(serverNameIn),
                        StringUtils.trimToEmpty(printerNameIn),
                        StringUtils.trimToEmpty(printerLocationIn),
                        StringUtils.trimToEmpty(physicalPrinterIdIn),
                        StringUtils.trimToEmpty(printerTypeIn),
                        StringUtils.trimToEmpty(spoolerTypeIn).toUpperCase(),
                        environmentVersion,
                        lenCapabilities,
                        lenDefaults,
                        isDirectPrintingMode
        );

        // A blank server or printer name fails without touching the DB.
        if (StringUtils.isBlank(serverName) || StringUtils.isBlank(printerName)) {
            logger.debug("Not registering printer, either server or printer name is not set");
            return FAILURE;
        }

        if (!isServerSetupComplete()) {
            logger.debug("Not registering printer, server setup is not completed.");
            return FAILURE;
        }

        // The untrimmed arguments are passed on; internalRegisterPrinter trims them again.
        ThrottlingActionAndLogEntry actionOnHealthyState = new ThrottlingActionAndLogEntry(
                () -> internalRegisterPrinter(serverNameIn, printerNameIn, printerLocationIn,
                        physicalPrinterIdIn, printerTypeIn, spoolerTypeIn, environmentVersion,
                        printerCapabilitiesIn, printerDefaultsIn, isDirectPrintingMode), "");
        ThrottlingActionAndLogEntry actionOnNonHealthy = new ThrottlingActionAndLogEntry(() -> FAILURE, "Rejecting registration: " + printerName);
        // Budget is 90000 − 5000 = 85000 ms, which leaves 5 s before the XML-RPC timeout. Every
        // non-healthy outcome answers FAILURE.
        return invokeWithThrottlingAndRetry(actionOnHealthyState, actionOnNonHealthy, actionOnNonHealthy, actionOnNonHealthy,
                XML_RPC_TIMEOUT_MILLIS - THROTTLE_RETRY_MILLIS_BEFORE_TIMEOUT);
    }

    /**
     * Creates the printer if needed, then applies the registration details in a new transaction.
     * Returns SUCCESS or FAILURE.
     */
    private String internalRegisterPrinter(
            String serverNameIn, String printerNameIn, String printerLocationIn,
            String physicalPrinterIdIn, String printerTypeIn, String spoolerTypeIn,
            final int environmentVersion,
            String printerCapabilitiesIn, String printerDefaultsIn, final boolean isDirectPrintingMode) {

        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        String printerLocation = StringUtils.trimToEmpty(printerLocationIn);
        String physicalPrinterId = StringUtils.trimToEmpty(physicalPrinterIdIn);
        String printerType = StringUtils.trimToEmpty(printerTypeIn);
        String printerCapabilities = StringUtils.trimToNull(printerCapabilitiesIn);
        String printerDefaults = StringUtils.trimToNull(printerDefaultsIn);
        String serverRemoteAddress = getRemoteAddress();
        String spoolerType = StringUtils.trimToEmpty(spoolerTypeIn).toUpperCase();


        long lenCapabilities = printerCapabilities != null ? printerCapabilities.length() : -1L;
        long lenDefaults = printerDefaults != null ? printerDefaults.length() : -1L;

        // Runs before the transaction below. The printer ID and the new-printer flag it returns
        // are passed in.
        Pair<Long, Boolean> result = ServiceUtils.createPrinterIfRequired(printerManager, serverName, printerName, printerLocation,
                serverRemoteAddress);
        final long printerId = result.get0();
        final boolean isNewPrinter = result.get1();

        logger.debug("printerId={}, isNewPrinter={}", printerId, isNewPrinter);

        final String status = (String) transactionHelper.runInNewTransaction(
                (TransactionHelper.InTxnRunnable) () -> registerPrinter(environmentVersion, printerLocation, physicalPrinterId, printerType,
                        printerCapabilities, printerDefaults, serverRemoteAddress, spoolerType, printerId, isNewPrinter,
                        isDirectPrintingMode));
        // The transaction must yield a string. registerPrinter always returns SUCCESS or FAILURE.
        Preconditions.checkState(status != null);
        logger.debug("Register printer {}, '{}\\\\{}' status: {}", printerId, serverName, printerName, status);
        return status;
    }


    /**
     * Copies changed registration details onto the printer and saves it only if something changed.
     * Blank inputs never clear a stored value.
     */
    private String registerPrinter(
            final int environmentVersion, final String printerLocation, final String physicalPrinterId,
            final String printerType, @Nullable final String printerCapabilities, @Nullable final String printerDefaults,
            @Nullable final String serverRemoteAddress, final String spoolerType, final long printerId,
            final boolean isNewPrinter, final boolean isDirectPrintingMode) {
        Printer p = printerManager.getPrinterById(printerId);

        // p should never be null, but guard against the printer not being found
        if (p != null) {
            boolean updated = false;
            Attributes<PrinterAttribute> attrs = p.getAttributes();

            if (StringUtils.isNotBlank(printerLocation) && !printerLocation.equals(p.getLocation())) {
                p.setLocation(printerLocation);
                updated = true;
                logger.debug("Printer location changed: {}", printerLocation);
            }

            if (!StringUtils.isBlank(physicalPrinterId) && !physicalPrinterId.equals(p.getPhysicalPrinterId())) {
                p.setPhysicalPrinterId(physicalPrinterId.trim());
                updated = true;
                logger.debug("Printer physical ID changed: {}", physicalPrinterId);
            }

            if (isDirectPrintingMode != p.isDirectPrintQueue()) {
                p.setDirectPrintQueue(isDirectPrintingMode);
                updated = true;
                logger.debug("Direct printing queue setting changed: {}", isDirectPrintingMode);
            }

            // The printer type is filled only while empty; a later registration never overwrites
            // it.
            if (StringUtils.isNotBlank(printerType) && StringUtils.isBlank(p.getPrinterType())) {
                p.setPrinterType(printerType);
                updated = true;
                logger.debug("Printer type changed: {}", printerType);
            }

            if (StringUtils.isNotBlank(serverRemoteAddress)
                    && !serverRemoteAddress.equals(attrs.getString("server.remote-address").orElse(""))) {
                attrs.setString("server.remote-address", serverRemoteAddress);
                updated = true;
                logger.debug("Printer registering remote address changed: {}", serverRemoteAddress);
            }

            if (StringUtils.isNotBlank(spoolerType)
                    && !spoolerType.equals(attrs.getString("server.spooler-type").orElse(""))) {
                attrs.setString("server.spooler-type", spoolerType);
                updated = true;
                logger.debug("Printer spooler type changed: {}", spoolerType);
            }

            // Zero or a negative number means the provider sent no version, so the stored value is
            // kept.
            if (environmentVersion > 0   // only store if version number has been provided by client
                    && environmentVersion != attrs.getInteger("server.env-version", 0)) {
                attrs.setInteger("server.env-version", environmentVersion);
                updated = true;
                logger.debug("Printer environment version changed: {}", environmentVersion);
            }

            // Queue linking happens only after a save, so a registration that changes nothing
            // never links.
            if (updated) {
                printerManager.savePrinter(p);

                if (isDirectPrintingMode && !p.isExternalDevice() && PaperCutFeatures.DIRECT_PRINTING.isActive()) {
                    delegatingPrintQueueLinker.link(p);
                }
            } else {
                logger.debug("No attributes need updating for printer registration: {}", p.getDisplayName());
            }

            // The event is published on every successful registration, changed or not.
            // Capabilities and defaults are saved afterwards in every case.
            applicationEventPublisher.publishEvent(Events.PrinterRegistration.of(p));
            // Save the printer capabilities if sent through
            p.saveCapabilitiesAndDefaults(printerCapabilities, printerDefaults, configManager);

            // Colour detection is derived from capabilities only for printers created by this
            // registration. Re-registering never changes an existing printer's colour mode.
            if (isNewPrinter && configManager.getBoolean("printer.detect.grayscale.printers")) {
                p.setColorDetectionModeFromCapabilities(printerCapabilities, printerDefaults);
            }
            return SUCCESS;
        }

        // Reached only if the printer cannot be found by the ID just returned.
        return FAILURE;
    }

    /**
     * Get the last time a configuration item has changed which affects the Print Provider.
     *
     * @return Milliseconds since the epoch, as a string.
     */
    public String getConfigLastUpdatedTime() {
        logger.debug("Get printer config update time");
        // Milliseconds since the epoch, sent as a decimal string.
        return String.valueOf(printerManager.getPrintProviderConfigLastUpdated());
    }

    /**
     * Get the printer configuration.
     *
     * @return an unordered collection of properties.
     */
    public String getConfig() {
        logger.debug("Get config");

        // One name=value pair per line, each ending in a newline. Example:
        // printer-status-notifications=1 followed by a newline.
        StringBuilder sb = new StringBuilder();
        appendConfigPair(sb, "printer-status-notifications", "1");

        return sb.toString();
    }

    private void appendConfigPair(StringBuilder sb, String name, String value) {
        sb
                .append(name)
                .append('=')
                .append(value)
                .append("\n");
    }

    /**
     * Get the configuration for this printer.
     *
     * @param serverNameIn name of Printer's Server
     * @param printerNameIn Printer Name
     *
     * @return an String with properties seperated by ;
     */
    public String getPrinterConfig(String serverNameIn, String printerNameIn) {
        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        // Every failure returns an empty string: setup incomplete, blank names, server under load
        // or unknown printer.
        if (!isServerSetupComplete()) {
            logger.debug("Cannot look up printer config as server setup is not completed.");
            return "";
        }

        logger.debug("Get printer config for {}\\\\{}", serverName, printerName);

        if (StringUtils.isBlank(serverName) || StringUtils.isBlank(printerName)) {
            return "";
        }

        // The lookup runs inside a transaction, and only when the server is not under load.
        ThrottlingActionAndLogEntry actionOnHealthyState = new ThrottlingActionAndLogEntry(() ->
                (String) transactionHelper.runInTransaction(
                        (TransactionHelper.InTxnRunnable) () -> internalGetPrinterConfig(serverNameIn, printerNameIn)), "");
        ThrottlingActionAndLogEntry actionOnNonHealthy = new ThrottlingActionAndLogEntry(() -> "", "Rejecting 'getPrinterConfig' " + printerName);

        // No retry. A loaded server answers with an empty config.
        return invokeWithThrottling(actionOnHealthyState, actionOnNonHealthy);
    }

    /**
     * Builds the provider's per-printer settings string. Pairs always come in this fixed order,
     * and each ends with a semicolon. Example:
     * color-detection=N;failure-mode=…;hardware-check-mode=SNMP;archiving=N;encryption=N;virtual=N;queue-confidentiality-mode=…;
     */
    public String internalGetPrinterConfig(String serverNameIn, String printerNameIn) {
        Printer p = printerManager.findPrinter(StringUtils.trimToEmpty(serverNameIn), StringUtils.trimToEmpty(printerNameIn));

        if (p == null) {
            return "";
        }

        final Attributes<PrinterAttribute> attrs = p.getAttributes();

        // Y only for page-level colour detection; every other mode gives N.
        String colorStr = p.getColorDetectionMode() == PrinterColorDetectionMode.COLOR_PAGE_LEVEL ? "Y" : "N";
        String failureStr = p.getActionOnFailure().toString();
        String hardwareCheckStr = getHardwareCheckMode(attrs, p.getPhysicalPrinterId());
        logger.debug("Hardware check string for printer is {} {} {}", p.getId(), p.getPrinterName(), hardwareCheckStr);
        // Y only when archiving is on globally and for this printer, and free space is not below
        // the minimum.
        String archivingStr = archiveManager.isArchivingEnabled()
                && p.isArchivingEnabled()
                && !archiveManager.isBelowMinFreeSpace() ? "Y" : "N";
        String virtualString = p.isVirtual() ? "Y" : "N";

        String encryptionStr = configManager.getBooleanWithDefault("encryption.enabled", false) ? "Y" : "N";

        // Falls back to DONT_HIDE when the printer has no setting.
        String queueConfidentialityModeString =
                attrs.getEnum("queue-confidentiality-mode", QueueConfidentialityMode.DONT_HIDE).getRPCName();

        return "color-detection=" + colorStr + ";"
                + "failure-mode=" + failureStr + ";"
                + "hardware-check-mode=" + hardwareCheckStr + ";"
                + "archiving=" + archivingStr + ";"
                + "encryption=" + encryptionStr + ";"
                + "virtual=" + virtualString + ";"
                + "queue-confidentiality-mode=" + queueConfidentialityModeString + ";";
    }

    /**
     * Returns NONE when hardware checking is off for the printer. DEVICE-API needs both the global
     * device-API setting and a matching device of one of the HWCHECK_DEVICE_API_TYPES. Every other
     * case gives SNMP.
     */
    private String getHardwareCheckMode(Attributes<PrinterAttribute> attrs, String physicalID) {
        boolean isHwCheckEnabledForPrinter = attrs.getBoolean("hw-check.enabled", false);
        if (isHwCheckEnabledForPrinter) {
            // Only check the DB to see if the device API hardware checking is enabled, if we really need to
            boolean isDeviceAPIHWCheckEnabled = configManager.getBooleanWithDefault("printers.device-api.hw-check.enabled", false);
            if (isDeviceAPIHWCheckEnabled) {
                PrinterFilter f = new PrinterFilter();
                f.setPhysicalPrinterID(physicalID);
                f.setDeviceType(DeviceType.DEVICE);

                // Fetches at most 10 devices with this physical ID and examines only the first.
                List<Printer> devices = printerManager.findDevices(f, null, true, 0, 10);
                if (!devices.isEmpty()) {
                    Printer dev = devices.getFirst();
                    if (isDeviceSupportAPIHWCheck(dev)) {
                        logger.debug("Device {} has API hardware check mode on", dev.getDisplayName());
                        return "DEVICE-API";
                    } else {
                        logger.debug("Device {} does not support API hardware check mode, type {}", dev.getDisplayName(), dev.getDeviceType());
                    }
                }
            }

            return "SNMP";
        } else {
            return "NONE";
        }
    }

    private boolean isDeviceSupportAPIHWCheck(Printer printer) {
        return HWCHECK_DEVICE_API_TYPES.contains(printer.getDeviceType().getName());
    }

    /**
     * Report a job has been cancelled on the printer.
     *
     * @param serverNameIn the name of the server hosting the printer.
     * @param printerNameIn the name of the printer
     * @param jobID the ID of the job that was cancelled
     * @param wasPrinting were pages already printed from this job?
     * @param pagesPrinted total number of pages printed. Increment over the previous total. Provide even if
     *            previous value does not exist.
     *
     * @return true
     */
    @Timed
    public boolean cancelPrintJob(
            String serverNameIn, String printerNameIn, String jobID, boolean wasPrinting, int pagesPrinted) {
        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);
        // Before setup is complete the cancellation is acknowledged and not recorded.
        if (!isServerSetupComplete()) {
            logger.debug("Not cancelling print job, server setup is not completed.");
            return true;
        }

        final Integer activeThreadCount = (Integer) ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
        logger.debug("Cancelling print job: {}\\\\{} jobID={} Thread count: {}", serverName, printerName, jobID, activeThreadCount);

        try {
            try {

                // At most 10 cancellations run at once. Further callers block here with no timeout
                // and hold their RPC threads while they wait.
                CANCEL_JOB_LOCK.acquire();
                logger.debug("Acquired cancel semaphore");
                jobEventManager.processCancelledPrintJob(serverName, printerName, jobID, wasPrinting, pagesPrinted);
            }
            finally {
                CANCEL_JOB_LOCK.release();
                logger.debug("Release cancel semaphore");
            }
        }
        catch (final InterruptedException ie) {
            // Interruption while waiting is reported to the caller as a ServiceException.
            throw new ServiceException(
                    "Cannot obtain lock to perform job cancellation. Printer: " + serverName + "/" + printerName + " JobID:" + jobID + ". " + ie.getMessage());
        }

        return true;
    }

    /**
     * Notification that the status of a printer has changed. The time from the event that triggers the call
     * to the time the call is made can be later than the time the status change actually occurred. Therefore,
     * best practice for Print Providers is to report not only when a status information changes but also when
     * idle.
     *
     * @param serverNameIn server name
     * @param printerNameIn printer name
     * @param statusCode the status code of the state that the printer is currently in.
     * @param jobsInQueue the number of jobs in the queue
     * @param fatalError is the status information dire enough that the system administrator needs to be notified, an error printer
     *
     * @return time in seconds when the next status update is due
     */
    @Timed
    public int reportPrinterStatus(
            final String serverNameIn,
            final String printerNameIn,
            final String statusCode,
            final int jobsInQueue,
            final boolean fatalError) {
        // Asks the provider to report again in 120 s.
        if (!isServerSetupComplete()) {
            logger.debug("Setup not completed, ignore printer status update. Try again in 2 minutes");
            return 120;
        }

        PrinterStatusEnum newStatus = PrinterStatusEnum.getEnum(statusCode);
        // -1 tells the provider the status code was not recognised.
        if (newStatus == null) {
            logger.error("The print provider reported an invalid printer status code: {}/{}, status: {}", serverNameIn, printerNameIn, statusCode);
            return -1;
        }

        final long statusUpdateTime = currentTimeInMillis();
        String serverName = StringUtils.trimToEmpty(serverNameIn);
        String printerName = StringUtils.trimToEmpty(printerNameIn);

        // The cache key is lower-cased with a backslash between the names. Example: SRV1 and Laser
        // give srv1\laser.
        String printerFullName = (serverName + "\\" + printerName).toLowerCase();

        logger.debug("Reported printer status: {} for printer: {} Fatal: {} Jobs: {}",
                statusCode, printerFullName, fatalError, jobsInQueue);

        // The check uses the cache; a null entry means the printer does not exist.
        PrinterStatusCache.LastPrinterStatus lastStatus = printerStatusCache.getLastPrinterStatus(serverName, printerName, printerFullName);
        if (lastStatus == null) {
            logger.error("The print provider notified the status of a printer that doesn't exist: {}, status: {}", printerFullName, statusCode);
            return -1;
        }

        PrinterStatusEnum previousStatus = lastStatus.lastStatus;
        final boolean statusChanged = previousStatus != newStatus;

        long millisSinceLastStatusChange = getMillisSinceLastStatusChange(lastStatus, statusChanged);
        long millisUntilCallback = getMillisUntilCallback(newStatus, millisSinceLastStatusChange, statusChanged);

        int secondsUntilCallback = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilCallback);

        long validUntilTime = currentTimeInMillis() + millisUntilCallback;

        // Storing runs on a single background thread. The RPC returns without waiting on the DB,
        // and updates are applied in submission order.
        statusExecutor.execute(() ->
                submitStatusUpdate(statusCode, jobsInQueue, fatalError, newStatus, serverName, printerName, statusUpdateTime, printerFullName,
                        millisUntilCallback, validUntilTime)
        );

        logger.debug("Processed printer status report for printer: {}, jobs in queue: {}, old status: {}, new status: {}, provider callback in {}s. Time since last change: {}s",
                printerFullName, jobsInQueue, previousStatus, newStatus, secondsUntilCallback, millisSinceLastStatusChange / 1000);

        // The provider is told when to report next. Example: an unchanged status stable for 30
        // minutes gives 30.
        return secondsUntilCallback; // When the next status update is due
    }

    private void submitStatusUpdate(String statusCode, int jobsInQueue, boolean fatalError, PrinterStatusEnum newStatus, String serverName,
                                    String printerName, long statusUpdateTime, String printerFullName, long millisUntilCallback, long validUntilTime) {
        try {

            // Updates queued too long are dropped. Example: with a 30 s callback, an update run
            // more than 90 s after it was received is ignored.
            if (currentTimeInMillis() > (statusUpdateTime + millisUntilCallback + 1000*60)) {
                logger.debug("Old status update for: {}. Status update time: {}. Ignoring.", printerFullName, new Date(statusUpdateTime));
                return;
            }

            transactionHelper.runInTransaction(
                    (Runnable)() -> {
                        Printer p = printerManager.findPrinter(serverName, printerName);
                        if (p == null) {
                            logger.error("The print provider notified the status of a printer that doesn't exist: {}/{}, status: {}", serverName, printerName, statusCode);
                            return;
                        }

                        // Virtual printers still have their status stored, but no
                        // PrinterStatusUpdated event is published.
                        if (!p.isVirtual()) {
                            applicationEventPublisher.publishEvent(new PrinterStatusUpdated(serverName, printerName, newStatus, validUntilTime));
                        }

                        // Taken from the DB, not the cache, and passed to admin notifications as
                        // the prior state.
                        PrinterStatusEnum previousStatus = p.getStatus();

                        p.setStatus(newStatus, statusUpdateTime, validUntilTime);

                        // The cache is refreshed with the times the printer actually stored, so
                        // the next report measures from them.
                        printerStatusCache.updatePrinterStatus(printerFullName,
                                new PrinterStatusCache.LastPrinterStatus(newStatus, p.getStatusLastChangedTime(), p.getStatusValidUntilTime()));

                        adminNotificationManager.processPrinterStatusReport(p, previousStatus, fatalError, jobsInQueue);

                        logger.debug("Processed printer status update for printer: {}, jobs in queue: {}, old status: {}, new status: {}, received at: {}",
                                printerFullName, jobsInQueue, previousStatus, newStatus, new Date(statusUpdateTime));
                    });

        } catch (Throwable t) {
            // Any failure is logged with the printer name and does not propagate out of the
            // background task.
            logger.error("Error updating status for printer: {}. Error: {}", printerFullName, t.getMessage(), t);
        }
    }


    private long getMillisSinceLastStatusChange(PrinterStatusCache.LastPrinterStatus lastStatus, boolean statusChanged) {
        // A change restarts the clock at 0.
        if (statusChanged) {
            return 0;
        } else {
            return currentTimeInMillis() - lastStatus.statusLastChangeTime;
        }
    }

    /**
     *  Returns a 10s callback time if the status is one that needs fast status updates.
     */
    private static Optional<Long> lookupMillisUntilCallbackForStatus(final PrinterStatusEnum status) {
        // Returns 10 s for statuses in the fast list, and empty otherwise.
        return fastStatusUpdatePrinterStatusCodes()
                .filter(statusCode -> statusCode.equals(status))
                .findAny()
                .map(statusCode -> {
                    logger.debug("Short circuit status code '{}' to 10s callback", status);
                    return TimeUnit.SECONDS.toMillis(10);
                });
    }

    /**
     * Statuses that keep a 10 s reporting interval for as long as they last.
     */
    static Stream<PrinterStatusEnum> fastStatusUpdatePrinterStatusCodes() {
        return Stream.of(
                PrinterStatusEnum.PAPER_JAM,
                PrinterStatusEnum.PAPER_OUT,
                PrinterStatusEnum.PAPER_PROBLEM,
                PrinterStatusEnum.OUTPUT_BIN_FULL,
                PrinterStatusEnum.NO_TONER,
                PrinterStatusEnum.DOOR_OPEN,
                PrinterStatusEnum.USER_INTERVENTION
        );
    }

    /**
     * Every status not in the fast list.
     */
    static Stream<PrinterStatusEnum> regularStatusUpdatePrinterStatusCodes() {
        return PrinterStatusEnum.getEnumList()
                .stream()
                .filter((printerStatusEnum) ->
                        fastStatusUpdatePrinterStatusCodes()
                                .noneMatch(fastStatus -> fastStatus.equals(printerStatusEnum))
                );
    }

    /**
     * Any change gives 10 s. An unchanged fast status also gives 10 s. Other unchanged statuses
     * back off with the time since their last change.
     */
    private static long getMillisUntilCallback(
            final PrinterStatusEnum newStatus,
            final long timeSinceLastStatusChange,
            final boolean statusChanged) {
        if (statusChanged) {
            // Quick callback on any status change
            return TimeUnit.SECONDS.toMillis(10);
        }
        else {
            return lookupMillisUntilCallbackForStatus(newStatus)
                    .orElseGet(() -> getMillisUntilCallbackBasedOnStatusChangeTime(newStatus, timeSinceLastStatusChange));
        }
    }

    /**
     * Example: stable for 5 minutes gives 10 s, for 30 minutes 30 s, and for 2 hours 60 s.
     */
    private static Long getMillisUntilCallbackBasedOnStatusChangeTime(final PrinterStatusEnum newStatus, final long timeSinceLastStatusChange) {
        long millis;
        if (timeSinceLastStatusChange < TimeUnit.MINUTES.toMillis(10)) { // Last 10 minutes
            millis = TimeUnit.SECONDS.toMillis(10); // Timeout soon if it doesn't report back
        } else if (timeSinceLastStatusChange < TimeUnit.MINUTES.toMillis(60)) { // Last 60 minutes
            millis = TimeUnit.SECONDS.toMillis(30); // If no change - be up to half a minute
        } else {
            millis = TimeUnit.SECONDS.toMillis(60); // otherwise (idle for a long time) be up to 1 minute.
        }

        logger.debug("Matching callback time for status code '{}' based on last status change of {}s => {}s",
                newStatus,
                TimeUnit.MILLISECONDS.toSeconds(timeSinceLastStatusChange),
                TimeUnit.MILLISECONDS.toSeconds(millis));

        return millis;
    }

    /**
     * Created at construction, so every instance owns its own status thread.
     */
    private final Executor statusExecutor = statusUpdateExecutor();

    private static final int PROVIDER_HTTP_MAX_READ = (16 * 1024);
    private static final int GCP_ID_LENGTH = 36;

    /**
     * Caps the number of job IDs returned by one poll.
     */
    private static final int MAX_JOBS_PER_READ = 415;

    ExecutorService statusUpdateExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "printer-status-updater");
            // As a daemon thread it does not keep the JVM alive, so queued updates may never run
            // at shutdown.
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Validates a redirected job.
     *
     * @return true if it is a valid UID from a redirected job.
     */
    @Timed
    public boolean validateAndRegisterRedirectedJob(String redirectionUID, String newJobId) {
        // Blank arguments throw instead of returning false.
        if (StringUtils.isBlank(redirectionUID) || StringUtils.isBlank(newJobId)) {
            throw new IllegalArgumentException("Invalid/Empty arguments");
        }
        
        logger.debug("Validating redirected job UID: {} with job ID: {}", redirectionUID, newJobId);
        return jobRedirectionManager.validateAndRegisterRedirectUID(redirectionUID, newJobId);
    }

    /**
     * Polling method to check if any held spooled jobs became ready for printing
     *
     * @param serverNameIn servername check for pending jobs
     */
    @SuppressWarnings("UnstableApiUsage")
    public String getPendingSpooledPrintJobs(String serverNameIn) {
        // Returns an empty string until setup is complete.
        if (!isServerSetupComplete()) {
            logger.debug("Setup not completed, don't check for spooled jobs.");
            return "";
        }

        logger.debug("Start: getPendingSpooledPrintJobs({})", serverNameIn);
        // Lower-cased before the job lookup, so the server name is matched without regard to case.
        String serverName = StringUtils.trimToEmpty(serverNameIn).toLowerCase();
        
        String remoteIP = getRemoteAddress();
        
        Collection<SpooledJob> readyJobs = spooledJobManager.getPendingJobsForPrintProvider(serverName, remoteIP);
        
        // Take at most MAX_JOBS_PER_READ oldest jobs ready:
        List<SpooledJob> myOldestXJobs = new Ordering<SpooledJob>() {
            @Override
            public int compare(@Nullable final SpooledJob left, @Nullable final SpooledJob right) {
                // Null entries are rejected outright.
                Preconditions.checkState(left != null && right != null);
                return Longs.compare(left.getStatusLastChanged(), right.getStatusLastChanged());
            }
        }.leastOf(readyJobs, MAX_JOBS_PER_READ);
        
        if (readyJobs.size() > myOldestXJobs.size()) {
            logger.debug("There are {} jobs ready, but sending only {}", readyJobs.size(), myOldestXJobs.size());
        }

        // Transform to a list of GCPs separated by commas
        Collection<String> myOldestXJobIds = Collections2.transform(myOldestXJobs, new Function<SpooledJob, String>() {
            @Override
            @Nullable
            public String apply(@Nullable final SpooledJob input) {
                return input == null ? null : input.getId();
            }
        });
        
        // Oldest first by last status change, joined with commas, for example a1,b2. Returns an
        // empty string when no job is ready.
        String r = Joiner.on(',').skipNulls().join(myOldestXJobIds);
        logger.debug("Spooled jobs for server: {} (IP: {}): {}", serverName, remoteIP, r);
        
        return r;
    }

    /**
     * Sent by the print provider just after it has downloaded the PDL and just before it renders and sends to the
     * target printer.
     *
     * @param serverNameIn servername of the job
     * @param spooledJobId the GCP id of the job
     * @param status       RENDERING or ERRORED
     * @param message      spooled job message
     */
    @Timed
    @SuppressWarnings("java:S131")
    public boolean updateSpooledJobStatus(final String serverNameIn,
                                          final String spooledJobId,
                                          final String status,
                                          final String message) {
        logger.debug("Start: updateSpooledJobStatus({}, {}, {}, {})", serverNameIn, spooledJobId, status, message);
        
        String serverName = StringUtils.trimToEmpty(serverNameIn).toLowerCase();
        
        SpooledJobStatus sjs;
        try {
            // An unknown status name is rethrown with a message that lists the accepted values.
            sjs = SpooledJobStatus.valueOf(status);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Illegal status value. Must be RENDERING or ERRORED.");
        }
        
        switch (sjs) {
            case RENDERING:
            case ERRORED:
                SpooledJob job = spooledJobManager.getJob(spooledJobId);
                if (job == null) {
                    logger.debug("[Spooled] Failed to update job {} to status {}. Job not found.", spooledJobId, sjs);
                } else {
                    logger.debug("[Spooled] Server {} updating spooled job {} to status {}. [message={},job={}]",
                            serverName, spooledJobId, sjs, message, job);
                    spooledJobManager.updateJobStatus(job.getId(), sjs);
                }
                // Returns true even when the job was not found.
                return true;
            // Any other valid status is rejected here.
            default:
                // Only rendering and error supported at present:
                throw new IllegalArgumentException("Illegal status value. Must be RENDERING or ERRORED.");
        }
    }


    /**
     * Returns a list of events generated for the particular server.
     *
     * @param timeoutMs timeout in ms, capped at 10 minutes
     * @return a comma separated list of type["message"] entries with the event type and message. Returns an empty
     *         string for no events.
     */
    @Timed
    @SuppressWarnings("java:S117")
    public String drainEvents(String serverNameIn, int timeoutMs) {
        // The finally block balances this counter even when a blank server name throws.
        drainEventsRPCThreadCount.incrementAndGet();
        try {
            final String serverName = StringUtils.trimToEmpty(serverNameIn);
            final int MAX_EVENTS = 100;
            final int MAX_TIMEOUT_MS = 600000; // 10min
            if (StringUtils.isBlank(serverName)) {
                throw new IllegalArgumentException("Server name is empty.");
            }
            
            final String remoteIP = getRemoteAddress();
            
            // Published on every call, before waiting for events.
            applicationEventPublisher.publishEvent(new DrainEventsCalled(serverName, remoteIP, new Date()));

            // Only the upper bound is enforced; other values are passed through unchanged.
            if (timeoutMs > MAX_TIMEOUT_MS) {
                timeoutMs = MAX_TIMEOUT_MS;
            }
            logger.debug("Requesting events on server: {} with timeout: {}ms. IP: {}", serverName, timeoutMs, remoteIP);
            ServerUID serverUID = PrintProviderServerUID.create(serverName, remoteIP);
            // Blocks for up to the timeout and returns at most 100 events per call.
            List<PrintProviderPushEventsManager.Event> events = printProviderPushEventsManager.drainEvents(serverUID, MAX_EVENTS, timeoutMs);
            final StringBuilder sb = new StringBuilder();
            for (PrintProviderPushEventsManager.Event event : events) {
                // Output format: TYPE["message"],TYPE2["message"]. It is an empty string when
                // there are no events.
                if (!sb.isEmpty()) sb.append(',');
                sb.append(event.getType());
                sb.append("[\"").append(event.getMessage()).append("\"]");
            }
            String ret = sb.toString();
            logger.debug("Returning events: {}", ret);
            return ret;
        } finally {
            drainEventsRPCThreadCount.decrementAndGet();
        }
    }

    String getRemoteAddress() {
        return (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
    }


    @Timed
    public boolean notifyPdlCopyComplete(final String server, final String archivePath, final String jobUid) {
        // Always answers true.
        archiveManager.notifyPdlCopyComplete(server, getRemoteAddress(), archivePath, jobUid);
        return true;
    }

    /**
     * Used by providers to determine if the server is ready to accept printer registrations.
     */
    public boolean isServerReadyToRegisterPrinters() {
        logger.debug("Start: isServerReadyToRegisterPrinters()");
        boolean isPrimary = serverConfig.getServerType().isPrimary(); // A primary node is ready once setup is complete
        // A primary is ready once setup is complete. Any other server must also be ONLINE.
        return isServerSetupComplete() && (isPrimary || serverStateManager.getServerState() == ServerStateEnum.ONLINE);
    }

    private boolean isServerSetupComplete() {
        return configManager.getBoolean("system.setup-completed");
    }

    /**
     * Takes a snapshot of provider load against the primary DB pool. The system counts as under
     * load if executing threads per pool connection exceed the thread-to-DB ratio, or if the free
     * share of the pool falls below the available ratio. Both ratios are read from config on every
     * call.
     */
    private ProviderThreadsLoadStats analyzeSystemLoadStats() {

        final boolean printProviderThrottle = configManager.getBooleanWithDefault("print-provider.throttle-requests-under-load", true);

        ProviderThreadsLoadStats sls;

        if (printProviderThrottle) {
            try {
                // The pool size is cached on first use. The floor of 1 keeps the divisions below
                // from dividing by zero.
                if (maxDbConnections == null) {
                    maxDbConnections = Math.max(connectionPoolHealthChecker.getMaxPrimaryConnections(), 1);
                }
                final int dbActive = connectionPoolHealthChecker.getActivePrimaryConnections();

                // Clamped so that a moment where more connections are active than the cached
                // maximum counts as none free, not as a negative number.
                int availDbConnections = Math.max(maxDbConnections - dbActive, 0);

                double rpcCallsToDbRatio = configManager.getDoubleWithDefault(
                        "print-provider.throttle-thread-db-ratio",
                        DEFAULT_THROTTLE_LIMIT_FOR_PRINT_PROVIDER_THREADS_AGAINST_DB_CONNECTION);

                double availableDBConnectionsRatio = configManager.getDoubleWithDefault(
                        "print-provider.throttle-available-max-db-ratio",
                        DEFAULT_THROTTLE_AVAILABLE_MAX_DB_CONN_RATIO);

                final int threadsExecuting = getExecutingThreadsNumber();

                // Example: 20 pool connections with the default ratio of 3. 61 executing threads
                // gives 61 / 20 = 3.05, which is over 3.
                boolean tooManyPrintProviderThreads = ((double) threadsExecuting / (double) maxDbConnections) > rpcCallsToDbRatio;

                // Example: 20 pool connections with 12 active leaves 8 free. 8 / 20 = 0.4, which
                // is below the default 0.5, so the system is under load.
                boolean lowDbConnAvailability = ((double) availDbConnections / (double) maxDbConnections) < availableDBConnectionsRatio;

                boolean underLoad = tooManyPrintProviderThreads || lowDbConnAvailability;

                sls = new ProviderThreadsLoadStats(availDbConnections, threadsExecuting, underLoad);

                logger.debug("analyzed system load stats {}. DB Active {}. tooManyPrintProviderThreads {}. lowDbConnAvailability {}", sls, dbActive, tooManyPrintProviderThreads, lowDbConnAvailability);

            } catch (Exception e) {
                // If the stats cannot be read, the call is treated as under load. Throttling then
                // errs toward protecting the server.
                logger.debug("Failed obtaining DB stats: {}", e.getMessage());

                //Allow method to trigger throttle on premise that PCng is under extreme load
                sls = new ProviderThreadsLoadStats(0, 0, true);
            }
        } else {
            // With throttling switched off, the default snapshot reports no load, so every call
            // runs its healthy action.
            sls = new ProviderThreadsLoadStats();
        }

        return sls;
    }

    /**
     * Uses one non-healthy action for thread limit, DB protection and interruption alike, and
     * never retries.
     */
    private String invokeWithThrottling(final ThrottlingActionAndLogEntry actionOnHealthyState,
                                        final ThrottlingActionAndLogEntry actionOnNonHealthyState) {

        return invokeWithThrottling(actionOnHealthyState, actionOnNonHealthyState,
                actionOnNonHealthyState, actionOnNonHealthyState);
    }

    private String invokeWithThrottling(final ThrottlingActionAndLogEntry actionOnHealthyState,
                                        final ThrottlingActionAndLogEntry actionOnSystemThreadLimit,
                                        final ThrottlingActionAndLogEntry actionOnProtectingDb,
                                        final ThrottlingActionAndLogEntry actionGenericFailure) {

        return invokeWithThrottlingAndRetry(actionOnHealthyState, actionOnSystemThreadLimit, actionOnProtectingDb,
                actionGenericFailure, 0);
    }

    /**
     * Runs one provider call under the throttle rules and returns the string of whichever action
     * applies. If the system is over its thread limit, actionOnSystemThreadLimit is returned at
     * once, without any DB check and without touching the counters. With a zero time budget, load
     * is checked once. With a positive budget, the load check repeats with random 5–10 s sleeps
     * until the server is healthy or the budget runs out; a spent budget returns
     * actionOnProtectingDb. For the 85000 ms registration budget this means roughly 8 to 17 sleeps
     * before giving up. An interrupted sleep returns actionGenericFailure.
     */
    @SuppressWarnings("UnstableApiUsage")
    private String invokeWithThrottlingAndRetry(final ThrottlingActionAndLogEntry actionOnHealthyState,
                                                final ThrottlingActionAndLogEntry actionOnSystemThreadLimit,
                                                final ThrottlingActionAndLogEntry actionOnProtectingDb,
                                                final ThrottlingActionAndLogEntry actionGenericFailure,
                                                final long timeBudgetMillis) {
        int activeThreadCount = getActiveThreadCount();
        if (isSystemAtThreadLimit(activeThreadCount)) {
            logger.warn("Throttling. provider threads: {} {}", activeThreadCount, actionOnSystemThreadLimit.getLogEntry());
            return actionOnSystemThreadLimit.getAction().get();
        }

        // Incremented only after the thread-limit check passes and always decremented in the
        // finally below. Rejected calls therefore never inflate the executing count that
        // analyzeSystemLoadStats divides by the pool size.
        executingThreads.incrementAndGet();

        try {
            boolean needToAbortCall;
            ProviderThreadsLoadStats sls;

            // A zero budget means one load check and no waiting. Only registration passes a
            // non-zero budget.
            if (timeBudgetMillis != 0) {
                needToAbortCall = true;
                Stopwatch stopwatch = Stopwatch.createStarted();
                do {
                    sls = analyzeSystemLoadStats();

                    if (!sls.isUnderLoad()) {
                        needToAbortCall = false;
                        break;
                    }

                    long randomTimeDelay = ThreadLocalRandom.current().nextLong(5000, 10000); //5 - 10 secs delay
                    // The sleep never runs past the budget. Example: 80000 ms elapsed of 85000
                    // with a 7000 ms draw gives a 5000 ms sleep.
                    long timeToSleep = Math.min(randomTimeDelay, timeBudgetMillis - stopwatch.elapsed(TimeUnit.MILLISECONDS));

                    // The loop ends with needToAbortCall still true, so a call whose budget is
                    // used up takes the protecting-DB action.
                    if (timeToSleep <= 0) {
                        break;
                    }

                    // Used to calculate accurate load stats without confusing already sleeping threads with actively
                    //   executing threads
                    waitingThreads.incrementAndGet();
                    logger.warn("Slept {}. Stats: {}. Sleeping {}ms", stopwatch.elapsed(), sls, timeToSleep);
                    // The waiting count is decremented in the finally even when the sleep is
                    // interrupted, so executing minus waiting stays balanced.
                    try {
                        if (!sleepWithInterrupt(timeToSleep)) {
                            logger.debug("Interrupted. {}", actionGenericFailure.getLogEntry());
                            return actionGenericFailure.getAction().get();
                        }
                    }
                    finally {
                        waitingThreads.decrementAndGet();
                    }

                } while (stopwatch.elapsed(TimeUnit.MILLISECONDS) < timeBudgetMillis);
            } else {
                sls = analyzeSystemLoadStats();
                needToAbortCall = sls.isUnderLoad();
            }

            // Reached with true only when the last load check still showed load.
            if (needToAbortCall) {
                logger.debug("Aborting with stats: {}. {}", sls, actionOnProtectingDb.getLogEntry());
                return actionOnProtectingDb.getAction().get();
            }

            // Processing will actually occur here in typical runs:
            return actionOnHealthyState.getAction().get();

        }
        finally {
            executingThreads.decrementAndGet();
        }
    }

    @VisibleForTesting
    int getExecutingThreadsNumber() {
        // Counts only threads doing work, not those sleeping in the retry loop. Example: 12
        // executing, 5 waiting gives 7. The two counters are read separately and can briefly
        // disagree, so the result is clamped at 0.
        int temp = executingThreads.get() - waitingThreads.get();
        if (temp < 0) {
            return 0;
        }
        return temp;
    }
    
    /**
     * Defaults to 0 when no count has been stored for the thread.
     */
    private int getActiveThreadCount() {
        return ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT", 0);
    }

    private boolean isSystemAtThreadLimit() {
        int activeThreadCount = getActiveThreadCount();
        return isSystemAtThreadLimit(activeThreadCount);
    }

    private boolean isSystemAtThreadLimit(final int activeThreadCount) {
        // Example: with maxThreads 200 the limit is 190, so 191 active RPC threads trips it.
        // maxThreads is only set in init, so this must not run before the @PostConstruct call.
        return activeThreadCount > (maxThreads * THROTTLE_LIMIT_FOR_ALL_PRINT_PROVIDER_THREADS);
    }

    /**
     * Returns false on interruption and restores the interrupt flag, so code further up the stack
     * still sees it.
     */
    private static boolean sleepWithInterrupt(final long millis) {
        try {
            Thread.sleep(millis);
            return true;
        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }

    }

    @Autowired
    public void setAdminNotificationManager(AdminNotificationManager adminNotificationManager) {
        this.adminNotificationManager = adminNotificationManager;
    }

    @Resource(name="applicationLogManager")
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    @Autowired
    public void setArchiveManager(ArchiveManager archiveManager) {
        this.archiveManager = archiveManager;
    }

    @Autowired
    public void setPrintEventManager(PrintEventManager printEventManager) {
        this.printEventManager = printEventManager;
    }

    @Autowired
    public void setPrinterManager(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setJobRedirectionManager(JobRedirectionManager jobRedirectionManager) {
        this.jobRedirectionManager = jobRedirectionManager;
    }

    @Autowired
    public void setTransactionHelper(TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setPrintProviderPushEventsManager(PrintProviderPushEventsManager printProviderPushEventsManager) {
        this.printProviderPushEventsManager = printProviderPushEventsManager;
    }

    @Autowired
    public void setSpooledJobManager(SpooledJobManager spooledJobManager) {
        this.spooledJobManager = spooledJobManager;
    }

    @Autowired
    public void setServerStateManager(ServerStateManager serverStateManager) {
        this.serverStateManager = serverStateManager;
    }

    @Autowired
    public void setJobEventManager(JobEventManager jobEventManager) {
        this.jobEventManager = jobEventManager;
    }

    @Autowired
    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Autowired
    public void setDelegatingPrintQueueLinker(DelegatingPrintQueueLinker delegatingPrintQueueLinker) {
        this.delegatingPrintQueueLinker = delegatingPrintQueueLinker;
    }

    @Autowired
    public void setConnectionPoolHealthChecker(ConnectionPoolHealthChecker connectionPoolHealthChecker) {
        this.connectionPoolHealthChecker = connectionPoolHealthChecker;
    }

    @Autowired
    public void setPrinterStatusCache(final PrinterStatusCache printerStatusCache) {
        this.printerStatusCache = printerStatusCache;
    }

    @Autowired
    public void setClock(final Clock clock) {
        this.clock = clock;
    }

    @Autowired
    public void setUserToken(UserToken userToken) {
        this.userToken = userToken;
    }
}

package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterTonerManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProviderRPCHandler {

    private static final Log logger = LogFactory.getLog(ProviderRPCHandler.class);

    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    // Version of the environment reported to print providers.
    private static final int ENVIRONMENT_VERSION = 8;

    /**
     * All managers are injected through the setters below, and each getter returns exactly what
     * was set.
     */
    @Nullable
    private AdminNotificationManager _adminNotificationManager;
    @Nullable
    private ApplicationLogManager _applicationLogManager;
    @Nullable
    private ArchiveManager _archiveManager;
    @Nullable
    private PrintEventManager _printEventManager;
    @Nullable
    private PrinterManager _printerManager;
    @Nullable
    private PrinterTonerManager _printerTonerManager;
    @Nullable
    private ConfigManager _configManager;
    @Nullable
    private JobRedirectionManager _jobRedirectionManager;
    @Nullable
    private TransactionHelper _transactionHelper;
    @Nullable
    private PrintProviderPushEventsManager _printProviderPushEventsManager;

    /**
     * This method allows Print Providers to determine which feature set the
     * application server supports.
     *
     * @return Version of the environment
     */
    public int getEnvironmentVersion() {

        logger.debug("get environment version");
        // Always 8, regardless of any setting.
        return ENVIRONMENT_VERSION;
    }

    @Deprecated
    public String processPrintJob(final Date jobTime, final String serverName, final String printerName, final String clientMachine, final String jobID,
            final String printerLanguage, final String documentName, final String associatedUser, final int pages, final int copyCount,
            final boolean isGrayscale, final boolean isDuplex, final String paperSizeName, final int paperWidthMM, final int paperHeightMM,
            final int spoolSizeKb, final boolean hasAlreadyPrinted, final int statusCode) {


        // Default the clientIP and colorPages
        return processPrintJob2(jobTime, serverName, printerName, clientMachine, jobID, printerLanguage, documentName, associatedUser, pages,
                copyCount, isGrayscale, isDuplex, paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode, "", -1);
    }

    /*
     * The clientMachineOrIP could be an IP address or a machine name, so it
     * has to be checked before passing further down.
     */
    public String processPrintJob2(final Date jobTime, final String serverName, final String printerName, final String clientMachineOrIP, final String jobID,
            final String printerLanguage, final String documentName, final String associatedUser, final int pages, final int copyCount,
            final boolean isGrayscale, final boolean isDuplex, final String paperSizeName, final int paperWidthMM, final int paperHeightMM,
            final int spoolSizeKb, final boolean hasAlreadyPrinted, final int statusCode, final String clientIP, final int colorPages) {

        // Default the rest of the fields to print as before.
        String response = processPrintJob3(jobTime, serverName, printerName, clientMachineOrIP, jobID, printerLanguage, documentName, associatedUser,
                pages, copyCount, isGrayscale, isDuplex, paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode, clientIP,
                colorPages);

        // Sanitize the response from any commands for new print providers.
        if (StringUtils.startsWith(response, "PRINT")) {
            // Any response starting with PRINT collapses to a bare "PRINT". Directives such as
            // convert-duplex, convert-grayscale or change-copies therefore never reach callers of
            // this method. All other responses pass through unchanged.
            response = "PRINT";
        }
        return response;
    }

    /*
     * Extended handler whose PRINT response may carry attribute conversion
     * and copy change directives:
     * convert-duplex - set duplex on/off
     * convert-grayscale - set grayscale on/off
     * change-copies - set copies to the supplied number
     */
    @Deprecated
    public String processPrintJob3(final Date jobTime, final String serverName, final String printerName, final String clientMachineOrIP,
            final String jobID, final String printerLanguage, final String documentName, final String associatedUser, final int pages, final int copyCount,
            final boolean isGrayscale, final boolean isDuplex, final String paperSizeName, final int paperWidthMM, final int paperHeightMM,
            final int spoolSizeKb, final boolean hasAlreadyPrinted, final int statusCode, final String clientIP, final int colorPages) {

        // Default the rest of the fields to print as before.
        final String response = processPrintJob4(jobTime, serverName, printerName, clientMachineOrIP, jobID, printerLanguage, documentName, associatedUser,
                pages, copyCount, isGrayscale, isDuplex, paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode, clientIP,
                colorPages, "", "");

        // Callers of this version can't apply attribute conversions, so warn
        // if any were requested.
        if (StringUtils.startsWith(response, "PRINT") && biz.brarorex.pcng.util.StringUtils.containsAny(response,
                new String[] {"convert-duplex", "convert-grayscale", "change-copies"})) {
            // Because processPrintJob2 delegates here, this warning is also logged for its callers
            // before it strips the directives. The response itself is returned unaltered.
            getApplicationLogManager().logWarn(ProviderRPCHandler.class, "ProviderRPCHandler.old-provider-no-attr-conv", new String[] {serverName});
        }
        return response;
    }

    /*
     * Same as processPrintJob3 plus the spooler type and spooler info.
     */
    @Deprecated
    public String processPrintJob4(final Date jobTime, final String serverName, final String printerName, final String clientMachineOrIP,
            final String jobID, final String printerLanguage, final String documentName, final String associatedUser, final int pages, final int copyCount,
            final boolean isGrayscale, final boolean isDuplex, final String paperSizeName, final int paperWidthMM, final int paperHeightMM,
            final int spoolSizeKb, final boolean hasAlreadyPrinted, final int statusCode, final String clientIP, final int colorPages,
            final String spoolerType, final String spoolerInfo) {

        // Default the rest of the fields to print as before.
        final String response = processPrintJob5(jobTime, serverName, printerName, clientMachineOrIP, jobID, printerLanguage, documentName, associatedUser,
                pages, copyCount, isGrayscale, isDuplex, paperSizeName, paperWidthMM, paperHeightMM, spoolSizeKb, hasAlreadyPrinted, statusCode, clientIP,
                colorPages, spoolerType, spoolerInfo, "", "");

        return response;
    }

    /*
     * Same as processPrintJob4 plus the job UID and archive path.
     */
    public String processPrintJob5(final Date jobTimeIn, final String serverNameIn, final String printerNameIn, final String clientMachineOrIP,
            final String jobIDIn, final String printerLanguage, final String documentName, final String associatedUser, final int pages,
            final int copyCount, final boolean isGrayscale, final boolean isDuplex, final String paperSizeName, final int paperWidthMM,
            final int paperHeightMM, final int spoolSizeKb, final boolean hasAlreadyPrinted, final int statusCode, final String clientIP,
            final int colorPages, final String spoolerType, final String spoolerInfo, final String jobUIDIn, final String archivePathIn) {

        // The count is null when no thread count was recorded for this RPC thread. In that case no
        // throttling occurs.
        final Integer activeThreadCount = (Integer) ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");

        // Server and printer names are trimmed, and null becomes "", before logging and lookups.
        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);

        if (logger.isDebugEnabled()) {
            logger.debug("Initial print event details. jobID=" + jobIDIn + //
                    ",time=" + Formatter.formatISODateAndTime(jobTimeIn) + //
                    ",user=" + associatedUser + //
                    ",server=" + serverName + //
                    ",printer=" + printerName + //
                    ",machineOrIP=" + clientMachineOrIP + //
                    ",IP=" + clientIP + //
                    ",paperSize=" + paperSizeName + //
                    ",paperWidthMM=" + paperWidthMM + //
                    ",paperHeightMM=" + paperHeightMM + //
                    ",statusCode=" + statusCode + //
                    ",docName=" + documentName + //
                    ",spoolerType=" + spoolerType + //
                    ",spoolerInfo=" + spoolerInfo + //
                    ",jobUid=" + jobUIDIn + //
                    ". Thread count: " + activeThreadCount);
        }

        /*
         * Throttle processing when the RPC thread pool is nearly exhausted so
         * that we don't overwhelm it.
         */
        if (!PrintEvent.isPreNotification(statusCode)) {
            int maxThreads = ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads();
            // Throttling applies only when a thread count was recorded and exceeds 95% of the
            // configured maximum. For example, with a maximum of 100 threads, a count of 96 holds
            // the job and 95 does not. The hold asks the provider to retry after 30000 ms.
            // Pre-notifications are never throttled.
            if (activeThreadCount != null && activeThreadCount > maxThreads * 0.95) {
                logger.warn("High server load experienced. Throttling print provider connections.");

                if (logger.isDebugEnabled()) {
                    logger.debug("High load. Thread count: " + activeThreadCount + " Delaying job ID: " + jobIDIn);
                }
                // Ask the provider to hold the job and try again later.
                return PrintEventResponse.createHoldInstance(30000).toFormattedString();
            }
        }

        /*
         * Allow the printer to print until server setup is completed.
         */
        if (!isServerSetupComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not processing pring job, server setup is not completed. Allowing print job to print.");
            }
            // Before setup completes, every job is allowed to print and no print event is created
            // or recorded.
            return PrintEventActionEnum.PRINT.getName();
        }

        final PrintEvent printEvent = new PrintEvent();
        printEvent.setEventTime(jobTimeIn);
        printEvent.setServerName(serverName);
        // The remote address is taken from the RPC thread details, not from the arguments.
        printEvent.setServerRemoteAddress((String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
        printEvent.setPrinterName(printerName);
        printEvent.setJobID(jobIDIn);
        printEvent.setPrinterLanguage(printerLanguage);
        printEvent.setDocumentName(documentName);
        // Only the extracted user name is stored. The raw associatedUser is still passed to
        // getClientAddress, which reads an IP address from it.
        printEvent.setAssociatedUser(UserUtils.extractUserNameFromPrintUserName(associatedUser));
        // The OS user is copied from the already extracted associated user, so the two always
        // match here.
        printEvent.setOSUser(printEvent.getAssociatedUser());

        String[] clientAddr = getClientAddress(clientMachineOrIP, clientIP, associatedUser);
        printEvent.setClientMachine(clientAddr[0]);
        printEvent.setClientIP(clientAddr[1]);

        printEvent.setCopies(copyCount);
        // Must follow setCopies, since it multiplies by the stored copy count. For example, 5
        // pages with 3 copies gives 15 total pages. Colour pages are scaled the same way below.
        printEvent.setTotalPages(pages * printEvent.getCopies());
        // A negative colour page count means unknown. It is stored as -1 and flagged as estimated
        // rather than multiplied by copies. processPrintJob always takes this path because it
        // passes -1.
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
        // Runs after the paper name, width and height setters, so it sees all three values.
        printEvent.normalizePaperSizeInformation();
        printEvent.setSpoolerInfo(spoolerInfo);
        printEvent.setSpoolerType(spoolerType);
        printEvent.setJobUid(jobUIDIn);

        /*
         * Standardise on forward slashes in the archive path.
         */
        String archivePath = archivePathIn;
        // Backslashes become forward slashes, e.g. "C:\a\b" becomes "C:/a/b".
        if (archivePath.contains("\\")) {
            archivePath = archivePath.replace('\\', '/');
        }

        printEvent.setArchivePath(archivePath);
        // The result is cast to PrintEventResponse, so processEvent must return that type for live
        // print events.
        PrintEventResponse response = (PrintEventResponse) getPrintEventManager().processEvent(printEvent);

        final String responseString = response.toFormattedString();

        return responseString;
    }

    public String processPastPrintJob(final Date jobTimeIn, final String serverNameIn, final String printerNameIn, final String clientMachineOrIP,
            final String jobIDIn, final String printerLanguage, final String documentName, final String associatedUser, final int pages,
            final int copyCount, final boolean isGrayscale, final boolean isDuplex, final String paperSizeName, final int paperWidthMM,
            final int paperHeightMM, final int spoolSizeKb, final int statusCode, final String clientIP, final int colorPages) {

        final long startTime = System.currentTimeMillis();
        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);
        String result = "OK";

        try {
            final Integer activeThreadCount = (Integer) ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");

            if (logger.isDebugEnabled()) {
                logger.debug("Initial print event details (PAST). jobID=" + jobIDIn + //
                        ",time=" + DateFormatUtils.ISO_DATETIME_FORMAT.format(jobTimeIn) + //
                        ",user=" + associatedUser + //
                        ",server=" + serverName + //
                        ",printer=" + printerName + //
                        ",machineOrIP=" + clientMachineOrIP + //
                        ",IP=" + clientIP + //
                        ",paperSize=" + paperSizeName + //
                        ",paperWidthMM=" + paperWidthMM + //
                        ",paperHeightMM=" + paperHeightMM + //
                        ",statusCode=" + statusCode + //
                        ",docName=" + documentName + //
                        "  Thread count: " + activeThreadCount);
            }

            /*
             * PAST print event
             */
            final PastPrintEvent pastPrintEvent = new PastPrintEvent();
            pastPrintEvent.setEventTime(jobTimeIn);
            pastPrintEvent.setServerName(serverName);
            pastPrintEvent.setPrinterName(printerName);
            pastPrintEvent.setJobID(jobIDIn);
            pastPrintEvent.setPrinterLanguage(printerLanguage);
            pastPrintEvent.setDocumentName(documentName);
            pastPrintEvent.setAssociatedUser(UserUtils.extractUserNameFromPrintUserName(associatedUser));

            String[] clientAddr = getClientAddress(clientMachineOrIP, clientIP, associatedUser);
            pastPrintEvent.setClientMachine(clientAddr[0]);
            pastPrintEvent.setClientIP(clientAddr[1]);

            pastPrintEvent.setCopies(copyCount);
            pastPrintEvent.setTotalPages(pages * pastPrintEvent.getCopies());
            // Unlike live events, past events do not set the colour-pages-estimated flag.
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

            getPrintEventManager().processPastPrintEvent(pastPrintEvent);

        } catch (Exception e) {
            final String errorMsg = ("Error processing job: " + e.getMessage());
            logger.error(errorMsg, e);
            // Any exception while building or processing the past event yields "RETRY" instead of
            // "OK", and the error is only logged.
            result = "RETRY";
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("Finished processing print event, " + "instructed to: PAST" + result + ", duration: " + (System.currentTimeMillis() - startTime)
                        + " ms" + ",jobID=" + jobIDIn + ",server=" + serverName + ",printer=" + printerName);
            }
        }

        return result;
    }

    /*
     * Sorts through the printdata and returns the machine name in arr[0] and
     * dotted quad IP in arr[1]
     */
    private String[] getClientAddress(String clientMachineOrIP, String clientIP, String associatedUser) {
        /*
         * A set of heuristics works around a machine name being reported where
         * an IP address should be.
         */
        String retClientMachine = "";
        String retClientIP = "";
        String ipInUserName = UserUtils.extractIPFromPrintUserName(associatedUser);
        // there are a few variables to check. Priority as follows.
        if (StringUtils.isNotBlank(ipInUserName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using IP address from print job username: " + associatedUser);
            }
            retClientIP = ipInUserName;
        } else {
            // check that the first param really does contain an IP address...
            String normalisedIP = NetworkUtils.normalizeIpAddress(StringUtils.trimToEmpty(clientMachineOrIP));
            if (StringUtils.isNotBlank(normalisedIP)) {
                // The argument was an IP address, so the machine name is left empty.
                retClientIP = normalisedIP;
            } else {
                // Hmmm... we are left with no choice. The clientMachine is what
                // was reported.
                retClientMachine = clientMachineOrIP;
            }

            if (StringUtils.isBlank(retClientIP)) {
                // Fall back to the separately reported client IP.
                normalisedIP = NetworkUtils.normalizeIpAddress(StringUtils.trimToEmpty(clientIP));
                if (StringUtils.isNotBlank(normalisedIP)) {
                    retClientIP = normalisedIP;
                }
            }

            // detect the special 0.0.0.0 address and report nothing instead
            if (StringUtils.equals("0.0.0.0", retClientIP)) {
                logger.warn("The Print Provider reported an invalid/empty IP address.");
                retClientIP = "";
            }
        }
        return new String[] {retClientMachine, retClientIP};
    }

    /*
     * processPrintJobHardwareCheck() allows print providers to report real
     * hardware characteristics of a job. These characteristics may differ from
     * those reported when the job was spooled.
     */
    public boolean processPrintJobHardwareCheck(final String serverNameIn, final String printerNameIn, final String jobIDIn, int pages, int colorPages,
            String duplexIn, final String checkMethod, final String status, final String statusMsg) {

        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);

        if (logger.isDebugEnabled()) {
            logger.debug("Hardware check. " + "jobID=" + jobIDIn + //
                    ",server=" + serverName + //
                    ",printer=" + printerName + //
                    ",pages=" + pages + //
                    ",color=" + colorPages //
                    + (StringUtils.isBlank(duplexIn) ? "" : ",duplex=" + duplexIn) + //
                    ",checkMethod=" + checkMethod + //
                    ",status=" + status + //
                    (StringUtils.isBlank(statusMsg) ? "" : ",statusMsg=" + statusMsg));
        }

        /*
         * Pass the check on to the PrintEventManager and always report success.
         */
        try {
            duplexIn = StringUtils.trimToNull(duplexIn);
            Boolean duplex;
            if (duplexIn == null) {
                duplex = null;
            } else {
                // Only the first character counts, case-insensitively. "yes" or "Y" gives true,
                // any other non-blank value gives false, and blank or null gives null, meaning not
                // reported.
                duplex = (duplexIn.toUpperCase().charAt(0) == 'Y');
            }

            getPrintEventManager().processPrintJobHardwareCheck(serverName, printerName, jobIDIn, pages, colorPages, duplex, checkMethod, status,
                    statusMsg);
        } catch (final Throwable t) {
            // make sure we don't choke on anything, just log it.
            logger.error("Unexpected error handling print job hardware check. " + t.getMessage(), t);
        }

        // Always returns true, even when the check threw. Failures are visible only in the log.
        return true;
    }

    /**
     * Registers a printer with PaperCut's application server.
     *
     * @param serverName
     * @param printerName
     * @param printerLocation
     * @return FAILURE if registration fails for a reason generally of concern to
     *         the server administrator. Any other result is considered OK.
     * @deprecated Superseded by the variant taking a physical printer ID and
     *             printer type.
     */
    @Deprecated
    public String registerPrinter(final String serverName, final String printerName, final String printerLocation) {
        return registerPrinter(serverName, printerName, printerLocation, "", "");
    }

    /**
     * Registers a printer along with an optional physical printer ID and
     * printer type.
     */
    public String registerPrinter(final String serverNameIn, final String printerNameIn, final String printerLocationIn, final String physicalPrinterIdIn,
            final String printerTypeIn) {

        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);
        final String printerLocation = StringUtils.trimToEmpty(printerLocationIn);
        final String physicalPrinterId = StringUtils.trimToEmpty(physicalPrinterIdIn);
        final String printerType = StringUtils.trimToEmpty(printerTypeIn);

        if (logger.isDebugEnabled()) {
            logger.debug("Register printer: " + serverName + "\\" + printerName + ", Location: " + printerLocation + ". PhysId: " + physicalPrinterId
                    + ". Type: " + printerType);
        }

        // Blank server or printer names fail before the setup check, so no printer is created.
        if (StringUtils.isBlank(serverName) || StringUtils.isBlank(printerName)) {
            return FAILURE;
        }

        /*
         * Don't register printers until server setup is completed.
         */
        if (!isServerSetupComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not registering printer, server setup is not completed.");
            }
            return FAILURE;
        }

        // The printer is created, if needed, before the new transaction starts. Inside the
        // transaction it is reloaded by id.
        final long printerId = ServiceUtils.createPrinterIfRequired(getPrinterManager(), serverName, printerName, printerLocation);
        return getTransactionHelper().runInNewTransaction(new TransactionHelper.InTxnRunnable<String>() {
            public String run() {
                final Printer p = getPrinterManager().getPrinterById(printerId);
                if (p != null) {

                    boolean updated = false;
                    // Location and physical printer ID are replaced only by non-blank values that
                    // differ from the stored ones, so a blank value never clears an existing one.
                    if (StringUtils.isNotBlank(printerLocation) && !printerLocation.equals(p.getLocation())) {
                        p.setLocation(printerLocation);
                        updated = true;
                    }

                    if (StringUtils.isNotBlank(physicalPrinterId) && !physicalPrinterId.equals(p.getPhysicalPrinterId())) {
                        p.setPhysicalPrinterId(physicalPrinterId.trim());
                        updated = true;
                    }

                    // For printer types, record the 'printer type' but only
                    // once. We do not update it after it has been set once.
                    if (StringUtils.isNotBlank(printerType) && StringUtils.isBlank(p.getPrinterType())) {
                        p.setPrinterType(printerType.trim());
                        updated = true;
                    }

                    // The printer is saved only when at least one field changed.
                    if (updated) {
                        getPrinterManager().savePrinter(p);
                    }

                    // Request toner check (if one is not already scheduled).
                    getPrinterTonerManager().requestTonerUpdateForPrinterRegistration(p);

                    return SUCCESS;
                } else {
                    // FAILURE is returned when no printer is found for the id from
                    // createPrinterIfRequired.
                    return FAILURE;
                }
            }
        });
    }

    /**
     * Returns the date and time when the print provider config was last updated
     * as the number of milliseconds since the epoch.
     *
     * @return the date and time when the print provider config was last updated.
     */
    public String getConfigLastUpdatedTime() {
        logger.debug("Get printer config update time");
        return String.valueOf(getPrinterManager().getPrintProviderConfigLastUpdated());
    }

    /**
     * Returns the generic config.
     *
     * @return the config as name=value lines
     */
    public String getConfig() {
        logger.debug("Get config");

        final StringBuilder sb = new StringBuilder();
        // The output is a single "printer-status-notifications=1" line ending in a newline.
        appendConfigPair(sb, "printer-status-notifications", "1");

        return sb.toString();
    }

    private void appendConfigPair(final StringBuilder sb, final String name, final String value) {
        sb.append(name).append('=').append(value).append("\n");
    }

    /**
     * @deprecated Superseded by getPrinterConfig.
     */
    @Deprecated
    public String getPrinterConfigString(final String serverName, final String printerName, final String configName) {

        // The names are used as given, without trimming, unlike in getPrinterConfig. Any blank
        // argument yields "".
        if (StringUtils.isBlank(serverName) || StringUtils.isBlank(printerName) || StringUtils.isBlank(configName)) {
            return "";
        }

        if (!isServerSetupComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot look up printer config as server setup is not completed.");
            }
            return "";
        }

        final Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            return "";
        }

        // "color-detection" is answered from the detection mode, with "Y" only for
        // COLOR_PAGE_LEVEL. Any other name is read from the printer attributes, defaulting to "".
        if (configName.equals("color-detection")) {
            return (p.getColorDetectionMode() == PrinterColorDetectionMode.COLOR_PAGE_LEVEL ? "Y" : "N");
        }

        final Attributes attrs = p.getAttributes();
        return attrs.getString(configName, "");
    }

    /**
     * Returns a printer configuration string for the named printer of the named
     * server.
     */
    public String getPrinterConfig(final String serverNameIn, final String printerNameIn) {

        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);

        if (logger.isDebugEnabled()) {
            logger.debug("Get printer config for " + serverName + "\\" + printerName);
        }

        if (StringUtils.isBlank(serverName) || StringUtils.isBlank(printerName)) {
            return "";
        }

        if (!isServerSetupComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot look up printer config as server setup is not completed.");
            }
            return "";
        }

        final Printer p = getPrinterManager().getPrinter(serverName, printerName);
        if (p == null) {
            return "";
        }

        final Attributes attrs = p.getAttributes();
        final String colorStr = (p.getColorDetectionMode() == PrinterColorDetectionMode.COLOR_PAGE_LEVEL ? "Y" : "N");
        final String failureStr = p.getActionOnFailure().toString();
        // Hardware checking is off unless the "hw-check.enabled" attribute is true.
        final String hardwareCheckStr = (attrs.getBoolean("hw-check.enabled", false) ? "SNMP" : "NONE");

        // Archiving reports "Y" only when archiving is enabled globally, the printer's
        // "archiving.enabled" attribute is true (which is its default), and storage is not below
        // the minimum free space.
        final String archivingStr = (getArchiveManager().isArchivingEnabled() && attrs.getBoolean("archiving.enabled", true)
                && !getArchiveManager().isBelowMinFreeSpace() ? "Y" : "N");

        final String virtualString = (p.isVirtualQueue() ? "Y" : "N");

        final StringBuffer sb = new StringBuffer();
        // Every pair, including the last, ends with ';'. For example:
        // "color-detection=N;...;virtual=Y;".
        sb.append("color-detection=").append(colorStr).append(";");
        sb.append("failure-mode=").append(failureStr).append(";");
        sb.append("hardware-check-mode=").append(hardwareCheckStr).append(";");
        sb.append("archiving=").append(archivingStr).append(";");
        sb.append("virtual=").append(virtualString).append(";");
        return sb.toString();
    }

    /**
     * Passes a cancelled print job message to the PrintEventManager.
     *
     * @param serverNameIn
     * @param printerNameIn
     * @param jobID
     * @param wasPrinting
     * @param pagesPrinted
     * @return true on success
     */
    public boolean cancelPrintJob(final String serverNameIn, final String printerNameIn, final String jobID, final boolean wasPrinting,
            final int pagesPrinted) {

        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);

        if (!isServerSetupComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not cancelling print job, server setup is not completed.");
            }
            // Before setup completes, a cancellation is acknowledged with true but nothing is
            // recorded.
            return true;
        }

        if (logger.isDebugEnabled()) {
            final Integer activeThreadCount = (Integer) ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
            logger.debug("Cancelling print job: " + serverName + "\\" + printerName + " jobID=" + jobID + " Thread count: " + activeThreadCount);
        }

        // The lock belongs to this handler instance, so only calls through the same instance are
        // serialised.
        synchronized (CANCEL_JOB_LOCK) {

            /*
             * Serialize job cancellation so that multiple messages for the same
             * job are not processed out of order.
             */
            getPrintEventManager().processCancelledPrintJob(serverName, printerName, jobID, wasPrinting, pagesPrinted);
        }
        return true;
    }

    /**
     * Its only use is guarding processCancelledPrintJob in cancelPrintJob.
     */
    private final Object CANCEL_JOB_LOCK = new Object();

    /**
     * Reports a printer status received from the print provider.
     *
     * @param serverNameIn
     * @param printerNameIn
     * @param statusCode    New printer status code.
     * @param fatalError    When printer status is permanent error, fatalError
     *                      suggests that the printer is fatally broken and may
     *                      require a dramatic intervension such as a power cycle or
     *                      servicing. A non-fatal error is the printer reporting
     *                      something like paper jam, where users or administrators
     *                      may take actions and then continue.
     * @return Period in seconds before printer status must be checked again, or
     *         -1 if the printer or status code is unknown.
     */
    public int reportPrinterStatus(final String serverNameIn, final String printerNameIn, final String statusCode, final int jobsInQueue,
            final boolean fatalError) {

        final String serverName = StringUtils.trimToEmpty(serverNameIn);
        final String printerName = StringUtils.trimToEmpty(printerNameIn);

        final Printer p = getPrinterManager().getPrinter(serverName, printerName);

        if (p == null) {
            logger.error("The print provider notified the status of a printer that doesn't exist: " + serverName + "/" + printerName + ", status: "
                    + statusCode);
            // -1 tells the provider that the printer is unknown, and no status is stored.
            return -1;
        }

        final PrinterStatusEnum newStatus = PrinterStatusEnum.getEnum(statusCode);
        if (newStatus == null) {
            logger.error(
                    "The print provider reported an invalid printer status code: " + serverName + "/" + printerName + ", status: " + statusCode);
            // An unrecognised status code also returns -1 and leaves the printer unchanged.
            return -1;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Reported printer status: " + statusCode + " for printer: " + serverName + "\\" + printerName + " Fatal: " + fatalError
                    + " Jobs: " + jobsInQueue);
        }

        /*
         * If our status hasn't changed over some time, increment the window of
         * notification. 10s -> 30s -> 1min -> 10min
         */
        long millisUntilCallback;
        // The previous status must be read before setStatus below, because the notification
        // manager compares it with the new one.
        final PrinterStatusEnum previousStatus = p.getStatus();
        // An unchanged status stretches the callback with the time since the last change. Under 60
        // s gives 10 s, under 30 min gives 30 s, under 24 h gives 60 s, and anything longer gives
        // 10 min. For example, a status unchanged for 45 minutes gets a 60 s callback. Any status
        // change resets the callback to 10 s.
        if (previousStatus == newStatus) {

            final long timeSinceLastStatusChange = DateTimeUtils.millisBetween(new Date(), new Date(p.getStatusLastChangedTime()));

            if (timeSinceLastStatusChange < 60000L) {
                millisUntilCallback = 10000L;
            } else if (timeSinceLastStatusChange < 1800000L) {
                millisUntilCallback = 30000L;
            } else if (timeSinceLastStatusChange < 86400000L) {
                millisUntilCallback = 60000L;
            } else {
                millisUntilCallback = 600000L;
            }
        } else {
            millisUntilCallback = 10000L;
        }

        // Note this also sets the time at which the printer is due to notify.
        p.setStatus(newStatus, System.currentTimeMillis() + millisUntilCallback);

        getAdminNotificationManager().processPrinterStatusReport(p, previousStatus, fatalError, jobsInQueue);

        // Return the period in seconds before we will be notified.
        int secondsUntilCallback = (int) (millisUntilCallback / 1000L);

        if (logger.isDebugEnabled()) {
            logger.debug("Processed printer status report for printer: " + p.getDisplayName() + ", jobs in queue: " + jobsInQueue + ", old status: "
                    + previousStatus + ", new status: " + newStatus + ", provider callback in " + secondsUntilCallback + "s.");
        }

        return secondsUntilCallback;
    }

    /**
     * Using the UID of a redirected job, determine if it is a valid job and
     * register the new job id.
     */
    public boolean validateAndRegisterRedirectedJob(final String redirectionUID, final String newJobId) {

        if (StringUtils.isBlank(redirectionUID) || StringUtils.isBlank(newJobId)) {
            // Blank arguments throw instead of returning false.
            throw new IllegalArgumentException("Invalid/Empty arguments");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Validating redirected job UID: " + redirectionUID + " with job ID: " + newJobId);
        }

        return getJobRedirectionManager().validateAndRegisterRedirectUID(redirectionUID, newJobId);
    }

    /*
     * Caller connects to the server and waits for up to MAX_EVENTS events or
     * until the timeout elapses.
     */
    public String drainEvents(final String serverNameIn, int timeoutMs) {

        final String serverName = StringUtils.trimToEmpty(serverNameIn);

        final int MAX_EVENTS = 100;
        // Timeouts above 600000 ms are reduced to it. Smaller values, including zero or negative
        // ones, pass through unchanged.
        final int MAX_TIMEOUT_MS = 600000; // 600s times out after 10 mins
        if (StringUtils.isBlank(serverName)) {
            // A blank server name throws rather than returning an empty event list.
            throw new IllegalArgumentException("Server name is empty.");
        }
        if (timeoutMs > MAX_TIMEOUT_MS) {
            timeoutMs = MAX_TIMEOUT_MS;
        }

        String remoteIP = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");

        if (logger.isDebugEnabled()) {
            logger.debug("Requesting events on " + "server: " + serverName + " with timeout: " + timeoutMs + "ms. IP: " + remoteIP);
        }

        // The identity combines the reported server name with the caller's remote address.
        final PrintProviderPushEventsManager.ServerUID serverUID = getPrintProviderPushEventsManager().createServerUID(serverName, remoteIP);
        // At most 100 events are returned per call.
        final List<PrintProviderPushEventsManager.Event> events = getPrintProviderPushEventsManager().drainEvents(serverUID, MAX_EVENTS, timeoutMs);

        // We plaster the messages together with a comma and let the remote
        // end decode this.
        final StringBuilder sb = new StringBuilder();
        for (PrintProviderPushEventsManager.Event event : events) {
            // Events are joined with commas, e.g. type1["msg1"],type2["msg2"]. When no events
            // arrive, the result is "".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(event.getType());
            sb.append("[\"").append(event.getMessage()).append("\"]");
        }

        String ret = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Returning events: " + ret);
        }
        return ret;
    }

    /*
     * This installs an entry for the PDL Archive path mapping
     */
    public boolean notifyPdlCopyComplete(final String server, final String archivePath, final String jobUid) {

        final String remoteIP = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
        // The caller's remote address is recorded alongside the archive path. The method always
        // returns true.
        getArchiveManager().notifyPdlCopyComplete(server, remoteIP, archivePath, jobUid);

        return true;
    }

    /**
     * @return boolean indicating is the server setup wizard has been completed.
     */
    private boolean isServerSetupComplete() {
        // Gates printer registration, job processing, config lookups and cancellation.
        return getConfigManager().getBoolean("system.setup-completed");
    }

    /**
     * @return AdminNotificationManager
     */
    public AdminNotificationManager getAdminNotificationManager() {
        return _adminNotificationManager;
    }

    public void setAdminNotificationManager(AdminNotificationManager adminNotificationManager) {
        _adminNotificationManager = adminNotificationManager;
    }

    /**
     * @return Returns the applicationLogManager.
     */
    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    /**
     * @param applicationLogManager The applicationLogManager to set.
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this._applicationLogManager = applicationLogManager;
    }

    /**
     * @return Returns the archiveManager.
     */
    public ArchiveManager getArchiveManager() {
        return _archiveManager;
    }

    /**
     * @param archiveManager The archiveManager to set.
     */
    public void setArchiveManager(ArchiveManager archiveManager) {
        this._archiveManager = archiveManager;
    }

    /**
     * @return PrintEventManager
     */
    public PrintEventManager getPrintEventManager() {
        return _printEventManager;
    }

    public void setPrintEventManager(PrintEventManager printEventManager) {
        _printEventManager = printEventManager;
    }

    /**
     * @return PrinterManager
     */
    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    /**
     * @return ConfigManager
     */
    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * @return PrinterTonerManager
     */
    public PrinterTonerManager getPrinterTonerManager() {
        return _printerTonerManager;
    }

    public void setPrinterTonerManager(PrinterTonerManager printerTonerManager) {
        this._printerTonerManager = printerTonerManager;
    }

    /**
     * @return JobRedirectionManager
     */
    public JobRedirectionManager getJobRedirectionManager() {
        return _jobRedirectionManager;
    }

    public void setJobRedirectionManager(JobRedirectionManager jobRedirectionManager) {
        _jobRedirectionManager = jobRedirectionManager;
    }

    public TransactionHelper getTransactionHelper() {
        return _transactionHelper;
    }

    public void setTransactionHelper(TransactionHelper transactionHelper) {
        _transactionHelper = transactionHelper;
    }

    public PrintProviderPushEventsManager getPrintProviderPushEventsManager() {
        return _printProviderPushEventsManager;
    }

    public void setPrintProviderPushEventsManager(PrintProviderPushEventsManager printProviderPushEventsManager) {
        _printProviderPushEventsManager = printProviderPushEventsManager;
    }

}

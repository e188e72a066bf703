/*
 * Turns device operation logs into past print events, reading one page at a time through the admin
 * client and tracking the highest log id seen. getJobLog fetches a page and collects the connector
 * entries first, so that scan entries can be matched to them by workflow id. It then wraps the
 * access, maintenance, copy, scan, fax and print entries it keeps in OrderedEvent objects. Some of
 * these carry no print event and exist only so their ids move the cursor forward. The highest id
 * across the wrapped events becomes the next cursor. findMostRecentToshibaJobId pages forward
 * until the device returns nothing, and getJobLogForBatch reads a single page for a caller that
 * keeps its own cursor.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Joiner;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.co.toshibatec.e_studio.common.AccessTypeNameType;
import jp.co.toshibatec.e_studio.common.BasicInfoType;
import jp.co.toshibatec.e_studio.common.StringListType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.AccessLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ConnectorLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ConnectorLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.CopyLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.EFilingConnectorLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.EFilingConnectorLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.FaxSentLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.GeneralConnectorLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.JobLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.LogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MailConnectorLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.MaintenanceLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OperationLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.OtherConnectorsLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintCountType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintInfoType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PrintLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.SaveAsFileConnectorLogEntryType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.SaveAsFileConnectorLogType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ScanLogEntryType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * Reads the operation logs of a Toshiba v2+ device and turns them into past print events.
 *
 */


public class ToshibaLogReader {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaLogReader.class);

    /**
     * Matched case-insensitively as a substring by isDuplex, so values such as "Duplex" or
     * "DuplexBook" both count as two-sided.
     */
    private static final String DUPLEX = "Duplex";
    private static final String DUPLEX_BOOK = "Book";
    private static final String DUPLEX_TABLET = "Tablet";
    /**
     * Scan type that marks an entry as a WS scan; compared ignoring case.
     */
    private static final String WS_SCAN_TYPE = "WS";
    /**
     * Used with find(), so the match can fall anywhere in the mode string: "FullColor" and
     * "ErasableBlue" count as colour, while "Black" does not.
     */
    private static final Pattern COLOR_MODE_PATTERN = Pattern.compile("(Color|ErasableBlue)");
    /**
     * Substring searched for in a print or fax status, so any status containing "Error" counts as
     * failed.
     */
    private static final String ERROR_STATUS_MARKER = "Error";
    /**
     * A job log status is treated as successful only when it equals this ignoring case; a null
     * status does not count as successful.
     */
    private static final String OK_STATUS = "ok";

    /**
     * A print entry is treated as cancelled only when its status contains the error marker and its
     * status code equals this value.
     */
    public static final String PRINT_JOB_CANCEL_CODE = "4011";

    /**
     * Page size for every log request; batch n starts at entry 1 + 50 * n, so batch 0 reads
     * entries 1 to 50 and batch 2 starts at entry 101.
     */
    private static final int ENTRIES_PER_READ = 50;

    private final ToshibaAdminClient adminClient;
    private final ExtDeviceAPI extDeviceAPI;

    /**
     * Keys are case-sensitive because this is a plain HashMap. Each rotated "-R" name maps to the
     * same size as its unrotated form, for example "A4-R" gives A4. Several names share one
     * target, such as "SRA3", "A3Wide" and "320x460mm".
     */
    private static final Map<String, PaperSizeEnum> TOSHIBA_PAGE_SIZE_DECODER = new HashMap<>();
    static {
        TOSHIBA_PAGE_SIZE_DECODER.put("Custom", PaperSizeEnum.CUSTOM);
        TOSHIBA_PAGE_SIZE_DECODER.put("A3", PaperSizeEnum.A3);
        TOSHIBA_PAGE_SIZE_DECODER.put("A3-R", PaperSizeEnum.A3);
        TOSHIBA_PAGE_SIZE_DECODER.put("A4", PaperSizeEnum.A4);
        TOSHIBA_PAGE_SIZE_DECODER.put("A4-R", PaperSizeEnum.A4);
        TOSHIBA_PAGE_SIZE_DECODER.put("A5", PaperSizeEnum.A5);
        TOSHIBA_PAGE_SIZE_DECODER.put("A5-R", PaperSizeEnum.A5);
        TOSHIBA_PAGE_SIZE_DECODER.put("A6", PaperSizeEnum.A6);
        TOSHIBA_PAGE_SIZE_DECODER.put("A6-R", PaperSizeEnum.A6);
        TOSHIBA_PAGE_SIZE_DECODER.put("B4", PaperSizeEnum.B4);
        TOSHIBA_PAGE_SIZE_DECODER.put("B4-R", PaperSizeEnum.B4);
        TOSHIBA_PAGE_SIZE_DECODER.put("B5", PaperSizeEnum.B5);
        TOSHIBA_PAGE_SIZE_DECODER.put("B5-R", PaperSizeEnum.B5);
        TOSHIBA_PAGE_SIZE_DECODER.put("FOLIO", PaperSizeEnum.FOLIO);
        TOSHIBA_PAGE_SIZE_DECODER.put("FOLIO-R", PaperSizeEnum.FOLIO);
        TOSHIBA_PAGE_SIZE_DECODER.put("LEDGER", PaperSizeEnum.SIZE_11X17);
        TOSHIBA_PAGE_SIZE_DECODER.put("LEDGER-R", PaperSizeEnum.SIZE_11X17);
        TOSHIBA_PAGE_SIZE_DECODER.put("LEGAL", PaperSizeEnum.LEGAL);
        TOSHIBA_PAGE_SIZE_DECODER.put("LEGAL-R", PaperSizeEnum.LEGAL);
        TOSHIBA_PAGE_SIZE_DECODER.put("13inchLEGAL-R", PaperSizeEnum.FOOLSCAP);
        TOSHIBA_PAGE_SIZE_DECODER.put("LETTER", PaperSizeEnum.LETTER);
        TOSHIBA_PAGE_SIZE_DECODER.put("LETTER-R", PaperSizeEnum.LETTER);
        TOSHIBA_PAGE_SIZE_DECODER.put("STATEMENT", PaperSizeEnum.STATEMENT);
        TOSHIBA_PAGE_SIZE_DECODER.put("STATEMENT-R", PaperSizeEnum.STATEMENT);
        TOSHIBA_PAGE_SIZE_DECODER.put("8.5SQ", PaperSizeEnum.EXECUTIVE);
        TOSHIBA_PAGE_SIZE_DECODER.put("8K", PaperSizeEnum.SIZE_8K);
        TOSHIBA_PAGE_SIZE_DECODER.put("8K-R", PaperSizeEnum.SIZE_8K);
        TOSHIBA_PAGE_SIZE_DECODER.put("16K", PaperSizeEnum.SIZE_16K);
        TOSHIBA_PAGE_SIZE_DECODER.put("16K-R", PaperSizeEnum.SIZE_16K);
        TOSHIBA_PAGE_SIZE_DECODER.put("Postcard", PaperSizeEnum.A6);
        TOSHIBA_PAGE_SIZE_DECODER.put("Postcard-R", PaperSizeEnum.A6);
        TOSHIBA_PAGE_SIZE_DECODER.put("SRA3", PaperSizeEnum.SRA3);
        TOSHIBA_PAGE_SIZE_DECODER.put("SRA3-R", PaperSizeEnum.SRA3);
        TOSHIBA_PAGE_SIZE_DECODER.put("A3Wide", PaperSizeEnum.SRA3);
        TOSHIBA_PAGE_SIZE_DECODER.put("A3Wide-R", PaperSizeEnum.SRA3);
        TOSHIBA_PAGE_SIZE_DECODER.put("LEDGERWide", PaperSizeEnum.SIZE_12X18);
        TOSHIBA_PAGE_SIZE_DECODER.put("LEDGERWide-R", PaperSizeEnum.SIZE_12X18);
        TOSHIBA_PAGE_SIZE_DECODER.put("320x460mm", PaperSizeEnum.SRA3);
        TOSHIBA_PAGE_SIZE_DECODER.put("320x460mm-R", PaperSizeEnum.SRA3);
        TOSHIBA_PAGE_SIZE_DECODER.put("13x19inch-R", PaperSizeEnum.SIZE_13X19);
    }

    /**
     * Both collaborators are kept for the reader's lifetime: the admin client serves the log
     * requests and the device API builds document names.
     */
    public ToshibaLogReader(ToshibaAdminClient adminClient, ExtDeviceAPI extDeviceAPI) {
        this.adminClient = adminClient;
        this.extDeviceAPI = extDeviceAPI;
    }


    /**
     * Wraps a past print event together with the id, time and page counts of the log entry it came from,
     * so that duplicate copy log entries for the same workflow can be recognised.
     */
    private static class OrderedEvent {
        /**
         * Null when the wrapped entry only records an id and time, for example access,
         * maintenance, skipped print entries and failed faxes.
         */
        private final ToshibaPastPrintEvent ppe;
        /**
         * Filled only from copy log print counts; getJobLog compares these lists to spot duplicate
         * copy entries within a workflow.
         */
        private final List<Integer> pageCounts;
        /**
         * Starts at -1 until updateEventWithOrder copies the log entry id; getJobLog uses this id
         * to compute the highest and lowest ids in a batch.
         */
        private int id;
        private Date registeredTime;
        /**
         * Set only when a job log status is not "ok" or a print is cancelled; it is informational
         * and does not affect which events are returned.
         */
        private String errorCode;

        /**
         * Passing false creates an id-only placeholder whose print event is null; callers then
         * must not call print event setters on it.
         */
        private OrderedEvent(boolean hasPastPrintEvent) {
            this.ppe = hasPastPrintEvent ? new ToshibaPastPrintEvent() : null;
            this.id = -1;
            this.registeredTime = null;
            this.pageCounts = new ArrayList<>();
        }

        private synchronized String getErrorCode() {
            return errorCode;
        }

        private synchronized void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        private List<Integer> getPageCounts(){
            return pageCounts;
        }
        private void addPageCount(int pageCount) {
            pageCounts.add(pageCount);
        }
        /**
         * List equality is order-sensitive, so [2, 3] and [3, 2] count as different page count
         * lists.
         */
        private boolean hasSamePageCounts(OrderedEvent event) {
            return pageCounts.equals(event.getPageCounts());
        }
        private int numberPageCounts() {
            return pageCounts.size();
        }

        private ToshibaPastPrintEvent getPastPrintEvent() {
            return ppe;
        }

        private int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }

        private Date getRegisteredTime() {
            return registeredTime;
        }

        private void setRegisteredTime(Date registeredTime) {
            this.registeredTime = registeredTime;
        }


        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("past-print-event", getPastPrintEvent())
                    .append("id", getId())
                    .append("registered-time", getRegisteredTime())
                    .append("error-code", getErrorCode())
                    .toString();
        }

    }

    /**
     * Lookup falls back to the locale's default scan paper size and logs an error when a name is
     * unknown; "A4-R" returns the A4 name, while an unmapped name returns the default instead of
     * failing. A null name also takes the fallback, because HashMap.get(null) returns null here.
     */
    private static String getPaperCutPaperSizeName(String toshibaPaperSize) {
        PaperSizeEnum paperSize = TOSHIBA_PAGE_SIZE_DECODER.get(toshibaPaperSize);
        if (paperSize == null) {
            paperSize = PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault());
            logger.error("Unknown Toshiba paper size '{}', using default: {}", toshibaPaperSize, paperSize.getName());
        }
        return paperSize.getName();
    }

    /**
     * Protected static so other code can reuse the colour test; a null mode would throw from the
     * matcher.
     */
    protected static boolean isColor(String colorMode) {
        return COLOR_MODE_PATTERN.matcher(colorMode).find();
    }

    /**
     * containsIgnoreCase returns false for null, so a missing duplex value yields simplex;
     * "Simplex" also yields false.
     */
    private static boolean isDuplex(String duplexMode) {
        return
                StringUtils.containsIgnoreCase(duplexMode, DUPLEX) ||
                        StringUtils.containsIgnoreCase(duplexMode, DUPLEX_BOOK) ||
                        StringUtils.containsIgnoreCase(duplexMode, DUPLEX_TABLET);
    }

    /**
     * Only the id and the registration time are copied here; every event type goes through this
     * method so that its id is counted towards the batch's highest id.
     */
    private static void updateEventWithOrder(OperationLogEntryType entry, OrderedEvent event) {
        event.setId(entry.getId());
        event.setRegisteredTime(ToshibaUtils.xmlGregorianCalendarToDate(entry.getRegisteredTime()));
    }

    /**
     * Fills the fields shared by copy, scan, fax and print entries; the callers run their
     * type-specific updates afterwards, so those can override pages, paper size and colour set
     * here.
     */
    private void updateEventWithJobLogEntry(JobLogEntryType entry, OrderedEvent event) {
        updateEventWithOrder(entry, event);
        ToshibaPastPrintEvent ppe = event.getPastPrintEvent();

        // Event time comes from the entry's registration time, the same value stored as the
        // event's registered time.
        ppe.setEventTimeWithCorrection(entry.getRegisteredTime().toGregorianCalendar().getTime());

        // The job id is the log id, zero padded to 10 digits
        ppe.setJobID(StringUtils.leftPad(String.valueOf(event.getId()), 10, '0'));

        AccessTypeNameType accessType  = entry.getAccessType();
        ppe.setWorkflowId(entry.getWorkflowId());

        BasicInfoType basicInfo = entry.getBasicInfo();
        if (basicInfo == null) {
            logger.debug("basicInfo == null");
        } else {
            logger.debug("user = {}", basicInfo.getUserName());
            ppe.setAssociatedUser(basicInfo.getUserName());
            // Any status other than "ok", including null, records the status code on the event;
            // the entry is still converted.
            if (!OK_STATUS.equalsIgnoreCase(basicInfo.getStatus())) {
                event.setErrorCode(basicInfo.getStatusCode());
            }
        }


        if (logger.isDebugEnabled()) {
            logger.debug("Processing log entry with accessType: {}, workflow id {}, user: {}, originalPages: {}",
                    accessType,
                    entry.getWorkflowId(),
                    ppe.getAssociatedUser(),
                    entry.getOriginalPages());
        }

        // When original pages is null, the total page count keeps whatever value the event already
        // had.
        if (entry.getOriginalPages() != null) {
            ppe.setTotalPages(entry.getOriginalPages());
        }

        if (entry.getOriginalSize() != null) {
            // getFirst throws NoSuchElementException if the item list is empty; only the first
            // listed size is used.
            logger.debug(" originalSize={}",entry.getOriginalSize().getItem().getFirst());
            ppe.setPaperSizeName(getPaperCutPaperSizeName(entry.getOriginalSize().getItem().getFirst()));
        }

        // Update color info
        if (entry.getColorMode() != null) {
            String colorMode = entry.getColorMode().getItem().getFirst();
            // Grayscale is the inverse of the colour pattern match, so "FullColor" sets grayscale
            // false.
            boolean grayScale = !isColor(colorMode);
            logger.debug(" colorMode='' => Grayscale = {}", grayScale);
            ppe.setGrayScale(grayScale);
        }
    }

    /**
     * Runs after updateEventWithJobLogEntry, so sets, printed pages, paper size and duplex here
     * replace the original size and pages set there. The print count list, when not empty,
     * overrides these once more.
     */
    private static void updateEventWithCopyLogEntry(CopyLogEntryType entry, OrderedEvent event) {
        PastPrintEvent ppe = event.getPastPrintEvent();
        ppe.setCopies(entry.getSets());
        ppe.setTotalPages(entry.getPrintedPages());

        // Update page size info
        if (entry.getPaperSize() != null) {
            logger.debug("Paper size = '{}'", entry.getPaperSize().getItem().getFirst());
            ppe.setPaperSizeName(getPaperCutPaperSizeName(entry.getPaperSize().getItem().getFirst()));
        }
        // Update duplex info
        if (entry.getDuplexMode() != null) {
            logger.debug("    Duplex = '{}'", entry.getDuplexMode().getItem().getFirst());
            ppe.setDuplex(isDuplex(entry.getDuplexMode().getItem().getFirst()));
        }

        // getPrintCountList is dereferenced without a null check, so an entry without that list
        // throws.
        List<PrintCountType> printCountList = entry.getPrintCountList().getPrintCount();
        int totalPages = 0;
        int totalColorPages = 0;
        // Only the first print count with print info supplies paper size and duplex; later print
        // counts only add to the page totals.
        boolean gotDocLevelParams = false; // Paper size and duplex are taken from the first print info

        logger.debug("printCountList size={}", printCountList.size());
        if (!printCountList.isEmpty()) {
            for (PrintCountType printCount : printCountList) {
                logger.debug("  partial pages={}", printCount.getPages());
                // Every print count's pages are recorded, including those without print info, so
                // duplicate detection sees the full list.
                event.addPageCount(printCount.getPages());
                totalPages += printCount.getPages();

                PrintInfoType printInfo = printCount.getPrintInfo();
                if (printInfo == null) {
                    logger.debug("printInfo == null");
                    // Pages without print info still count towards the total but never towards
                    // colour pages.
                    continue;
                }

                if (isColor(printInfo.getColorMode())) {
                    totalColorPages += printCount.getPages();
                }

                if (!gotDocLevelParams) {
                    ppe.setPaperSizeName(getPaperCutPaperSizeName(printInfo.getPaperSize()));
                    ppe.setDuplex(isDuplex(printInfo.getDuplex()));
                    gotDocLevelParams = true;
                }

            }

            // Example: counts of 3 colour pages then 2 mono pages give total 5, colour 3 and
            // grayscale false; all-mono counts give colour 0 and grayscale true.
            ppe.setTotalPages(totalPages);
            ppe.setTotalColorPages(totalColorPages);
            ppe.setGrayScale(totalColorPages == 0);
        }
    }

    /**
     * Appends every address of the list to the shared builder, adding ", " before each one except
     * the very first in the builder. This spans lists and calls, so To "a" then Cc "b" yields "a,
     * b". A null list adds nothing.
     */
    private static void processEmailAddressList(StringBuilder str, StringListType emailStringList) {
        if (emailStringList != null) {
            List<String> emailList = emailStringList.getItem();
            logger.debug(" to list: size={}", emailList.size());
            if (!emailList.isEmpty()) {
                for (String email : emailList) {
                    if (!str.isEmpty()) {
                        str.append(", ");
                    }
                    str.append(email);
                }
            }
        }
    }

    /**
     * Every connector entry with the same workflow id sets grayscale, so when several match, the
     * last one in the list wins; with no match the event keeps its current value.
     */
    private static void updateGrayscaleFromScanConnector(ToshibaPastPrintEvent ppe, ScanLogEntryType scanEntry, List<ConnectorLogEntryType> logEntries) {
        final String workflowId = scanEntry.getWorkflowId();

        for (ConnectorLogEntryType connectorEntry : logEntries) {
            if (StringUtils.equals(workflowId, connectorEntry.getWorkflowId())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Got scan connector log entry for workflowId={}, workflowName={}", workflowId, connectorEntry.getWorkflowName());
                }
                boolean grayScale = !isColor(connectorEntry.getColorMode());
                logger.debug("Scan Connector color mode: {} => grayscale = {}", connectorEntry.getColorMode(), grayScale?"on":"off");
                ppe.setGrayScale(grayScale);
            }
        }
    }

    /**
     * Runs after updateEventWithJobLogEntry, so the total pages from the original page count are
     * already set when colour pages are derived below.
     */
    private void updateEventWithScanLogEntry(ScanLogEntryType entry,
                                                     OrderedEvent event,
                                                     List<MailConnectorLogEntryType> mailLogEntries,
                                                     List<SaveAsFileConnectorLogEntryType> saveLogEntries,
                                                     List<EFilingConnectorLogEntryType> eFilingLogEntries,
                                                     List<GeneralConnectorLogEntryType> generalLogEntries) {
        ToshibaPastPrintEvent ppe = event.getPastPrintEvent();
        // Update duplex info
        if (entry.getDuplexMode() != null) {
            logger.debug("    Duplex = '{}'", entry.getDuplexMode().getItem().getFirst());
            ppe.setDuplex(isDuplex(entry.getDuplexMode().getItem().getFirst()));
        }

        // equalsIgnoreCase is called on the scan type, so a null scan type throws; the caller's
        // per-entry catch then drops the entry.
        if (entry.getScanType().equalsIgnoreCase(WS_SCAN_TYPE)) {
            ppe.setIsWSScan();
        }

        // Build the scan destination from the email connector entries of the same workflow
        StringBuilder str = new StringBuilder();
        // Mail entries are matched by workflow id only; with no mail connector log, or no match,
        // the destination stays empty.
        if (mailLogEntries != null) {
            final String workflowId = entry.getWorkflowId();
            for( MailConnectorLogEntryType mailEntry : mailLogEntries) {
                if (StringUtils.equals(workflowId, mailEntry.getWorkflowId())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Got email connector log entry for workflowId={}, workflowName={}", workflowId, mailEntry.getWorkflowName());
                    }
                    processEmailAddressList(str, mailEntry.getDestinationEmailAddressList());
                    processEmailAddressList(str, mailEntry.getCarbonCopyEmailAddressList());
                    processEmailAddressList(str, mailEntry.getBCCEmailAddressList());
                }

            }
        }

        // Find and apply grayscale
        if (saveLogEntries != null) {
            // The entry list is copied into a new list because a list of a connector subtype
            // cannot be passed where a list of the base type is expected.
            List<ConnectorLogEntryType> logEntries = new ArrayList<>(saveLogEntries);
            updateGrayscaleFromScanConnector(ppe, entry, logEntries);
        } else if (eFilingLogEntries != null) {
            List<ConnectorLogEntryType> logEntries = new ArrayList<>(eFilingLogEntries);
            updateGrayscaleFromScanConnector(ppe, entry, logEntries);
        } else if (generalLogEntries != null) {
            List<ConnectorLogEntryType> logEntries = new ArrayList<>(generalLogEntries);
            updateGrayscaleFromScanConnector(ppe, entry, logEntries);
        }

        // A colour scan counts all of its pages as colour, for example 4 scanned pages give 4
        // colour pages.
        if (!ppe.isGrayScale()) {
            ppe.setTotalColorPages(ppe.getTotalPages());
        }

        // The destination string, which may be empty, is passed to the device API to build the
        // document name.
        String scanDestination = str.toString();
        ppe.setDocumentName(extDeviceAPI.getScanDocumentName(scanDestination));


    } // end of updateEventWithScanLogEntry

    /**
     * Fax events are always recorded as simplex, grayscale, one copy with zero colour pages,
     * whatever the entry says; the document name is built from the entry's recipient.
     */
    private void updateEventWithFaxLogEntry(FaxSentLogEntryType entry, OrderedEvent event) {
        logger.debug("updateEventWithFaxLogEntry: entry ={}",entry);

        PastPrintEvent ppe = event.getPastPrintEvent();

        ppe.setDocumentName(extDeviceAPI.getFaxDocumentName(entry.getTo()));

        ppe.setDuplex(false);

        ppe.setGrayScale(true);
        ppe.setTotalColorPages(0);

        ppe.setCopies(1);
    }

    private OrderedEvent getEventForScanLogEntry(ScanLogEntryType entry,
                                                         List<MailConnectorLogEntryType> mailLogEntries,
                                                         List<SaveAsFileConnectorLogEntryType> saveLogEntries,
                                                         List<EFilingConnectorLogEntryType> eFilingLogEntries,
                                                         List<GeneralConnectorLogEntryType> generalLogEntries
                                                         ) {
        // The job type is set before the job log update, which then supplies pages that the scan
        // update uses to derive colour pages.
        final OrderedEvent event = new OrderedEvent(true);
        event.getPastPrintEvent().setJobType(PrintJobType.SCAN);
        updateEventWithJobLogEntry(entry, event);
        updateEventWithScanLogEntry(entry, event, mailLogEntries, saveLogEntries,eFilingLogEntries, generalLogEntries);
        logger.debug("getEventForScanLogEntry returned {}", event);
        return event;
    }

    private OrderedEvent getEventForCopyLogEntry(CopyLogEntryType entry) {
        final OrderedEvent event = new OrderedEvent(true);
        PastPrintEvent ppe = event.getPastPrintEvent();
        ppe.setJobType(PrintJobType.COPY);
        // The document name is set first; the later updates do not touch it.
        ppe.setDocumentName(extDeviceAPI.getCopyDocumentName());
        updateEventWithJobLogEntry(entry, event);
        updateEventWithCopyLogEntry(entry, event);
        logger.debug("getEventForCopyLogEntry returned {}", event);
        return event;
    }

    private OrderedEvent getEventForPrintLogEntry(PrintLogEntryType entry) {
        BasicInfoType printInfo = entry.getBasicInfo();
        // getStatus and getBasicInfo are dereferenced directly, so a missing basic info or status
        // throws and the caller's catch drops the entry. A cancelled print becomes an id-only
        // event carrying the status code, so its id still advances the cursor.
        if (printInfo.getStatus().contains(ToshibaLogReader.ERROR_STATUS_MARKER) && PRINT_JOB_CANCEL_CODE.equals(printInfo.getStatusCode())) {
            logger.debug("Ignoring printInfo : {}",printInfo.getStatusCode());
            OrderedEvent event = getUnloggedEvent(entry);
            logger.debug("PrintLogEntryType returned {}", event);
            event.setErrorCode(printInfo.getStatusCode());
            return event;
        }

        final OrderedEvent event = new OrderedEvent(true);
        PastPrintEvent ppe = event.getPastPrintEvent();
        // Print entries are recorded with the COPY job type and go through the same copy update as
        // copy entries, so print counts fill pages, size and duplex.
        ppe.setJobType(PrintJobType.COPY);
        String copySuffix = "";
        if (StringUtils.isNotEmpty(entry.getDocumentName())){
            copySuffix = " - "+entry.getDocumentName();
        }
        // The name is the device API's copy document name, followed by " - " and the entry's
        // document name when that is not empty.
        ppe.setDocumentName(extDeviceAPI.getCopyDocumentName()+copySuffix);
        updateEventWithJobLogEntry(entry, event);
        updateEventWithCopyLogEntry(entry, event);
        logger.debug("getEventForPrintLogEntry returned {}", event);
        return event;
    }

    /**
     * Creates an event that only records the entry's id and time, without a past print event.
     */
    private static OrderedEvent getEventForMiscLogEntry(JobLogEntryType entry) {
        return getUnloggedEvent(entry);
    }

    /**
     * A status containing "Error" gives an id-only event, so a failed fax still advances the
     * cursor but is not charged.
     */
    private OrderedEvent getEventForFaxLogEntry(FaxSentLogEntryType entry) {
        BasicInfoType faxInfo = entry.getBasicInfo();
        // getBasicInfo and getStatus are dereferenced without null checks; any exception is caught
        // per entry by getJobLog.
        if (faxInfo.getStatus().contains(ERROR_STATUS_MARKER)) {
            logger.debug("Ignoring failed fax send (fax status): {}", faxInfo.getStatusCode());
            OrderedEvent event = getUnloggedEvent(entry);
            logger.debug("FaxLogEntryType returned {}", event);
            return event;
        }

        final OrderedEvent event = new OrderedEvent(true);
        event.getPastPrintEvent().setJobType(PrintJobType.FAX);
        updateEventWithJobLogEntry(entry, event);
        updateEventWithFaxLogEntry(entry, event);
        logger.debug("FaxLogEntryType returned {}", event);

        return event;
    }

    private static OrderedEvent getEventForAccessLogEntry(AccessLogEntryType entry) {
        OrderedEvent event = getUnloggedEvent(entry);
        logger.debug("AccessLogEntryType returned {}", event);
        return event;
    }

    private static OrderedEvent getEventForMaintenanceLogEntry(MaintenanceLogEntryType entry) {
        OrderedEvent event = getUnloggedEvent(entry);
        logger.debug("MaintenanceLogEntryType returned {}", event);
        return event;
    }

    /**
     * Placeholder events carry only the id and registration time; getJobLog uses them to compute
     * the highest id and then drops them from the returned print events.
     */
    private static OrderedEvent getUnloggedEvent(OperationLogEntryType entry) {
        OrderedEvent event = new OrderedEvent(false);
        updateEventWithOrder(entry, event);
        return event;
    }


    /**
     * Returns null when there is no log or operation log, or when the connector, access,
     * maintenance and job sections are all absent. Returns an empty response holding
     * highestPreviousId when nothing was wrapped, so the caller's cursor does not move. Otherwise
     * returns the print events together with the highest wrapped id.
     */
    ToshibaJobLogResponse getJobLog(int highestPreviousId, int startEntry, int numEntries)
            throws EBridgeServiceException{
        final List<OrderedEvent> eventList = new ArrayList<>();

        // The start id is one past the highest id already processed; startEntry and numEntries
        // select the page within those results.
        LogType log = adminClient.getLogs(highestPreviousId + 1, startEntry, numEntries);
        if (log == null) {
            logger.debug("adminClient.getLogs() returned null - all done");
            return null;
        }
        OperationLogType operationLog = log.getOperationLog();
        if (operationLog == null) {
            logger.debug("operationLog=null - all done");
            return null;
        }

        // Connector lists stay null when their section is absent, and the scan updates treat null
        // as nothing to match.
        List<MailConnectorLogEntryType> mailLogEntries = null;
        List<SaveAsFileConnectorLogEntryType> saveLogEntries = null;
        List<EFilingConnectorLogEntryType> eFilingLogEntries = null;
        List<GeneralConnectorLogEntryType> generalConnectorLogEntries = null;
        ConnectorLogType connectorLog = operationLog.getConnectorLog();
        if (connectorLog != null) {
            MailConnectorLogType mailConnectorLog = connectorLog.getMail();
            if (mailConnectorLog != null){
                mailLogEntries = mailConnectorLog.getMailConnectorLogEntry();
            }

            SaveAsFileConnectorLogType saveConnectorLog = connectorLog.getSaveAsFile();
            if (saveConnectorLog != null) {
                saveLogEntries = saveConnectorLog.getSaveAsFileConnectorLogEntry();
            }

            EFilingConnectorLogType eFilingConnectorLog = connectorLog.getEfiling();
            if (eFilingConnectorLog != null) {
                eFilingLogEntries = eFilingConnectorLog.getEFilingConnectorLogEntry();
            }

            OtherConnectorsLogType otherConnectorLog = connectorLog.getOtherConnectors();
            if (otherConnectorLog != null) {
                otherConnectorLog.getGeneralConnectorLogEntry();
                generalConnectorLogEntries = otherConnectorLog.getGeneralConnectorLogEntry();
            }
        }

        // Access and maintenance entries never produce print events; they are wrapped only so
        // their ids count towards the highest id.
        AccessLogType accessLog = operationLog.getAccessLog();
        if (accessLog != null) {
            for (AccessLogEntryType entry : accessLog.getAccessLogEntry() ) {
                eventList.add(getEventForAccessLogEntry(entry));
            }
        }

        MaintenanceLogType maintenanceLog = operationLog.getMaintenanceLog();
        if (maintenanceLog != null) {
            for (MaintenanceLogEntryType entry : maintenanceLog.getMaintenanceLogEntry()) {
                eventList.add(getEventForMaintenanceLogEntry(entry));
            }
        }

        JobLogType jobLog = operationLog.getJobLog();
        if (jobLog == null) {
            logger.debug("jobLog=null");
        } else {

            if (jobLog.getCopyLog() != null) {
                // Maps each workflow id to the event of its first copy entry; later entries are
                // always compared with that first event, not with the most recent one.
                Map<String, OrderedEvent> workflowMap = new HashMap<>();
                for (CopyLogEntryType entry : jobLog.getCopyLog().getCopyLogEntry()) {
                    String workflow = entry.getWorkflowId();
                    // A workflow may have several copy log entries. A later entry with the same page count
                    // list as the first one for its workflow is a duplicate and is skipped.
                    if (workflowMap.containsKey(workflow)) {
                        logger.debug("Already processed an entry {} for workflow {}", entry, workflow);
                        OrderedEvent previousEvent = workflowMap.get(workflow);
                        // The stored first event takes the newer entry's id, so a skipped
                        // duplicate still raises the batch's highest id and is not read again in a
                        // later batch.
                        previousEvent.setId(entry.getId());

                        OrderedEvent newEvent = getEventForCopyLogEntry(entry);
                        // A new entry is kept when it has no page counts or its list differs from
                        // the first entry's list: first [2, 2] then [2, 2] is skipped, while first
                        // [2, 2] then [2, 3] is kept. Copy entries have no try/catch, so an
                        // exception here ends the whole call.
                        if (newEvent.numberPageCounts() < 1 || !newEvent.hasSamePageCounts(previousEvent)) {
                            logger.debug("Same workflow but different page count list: {} {}", previousEvent.getPageCounts(), newEvent.getPageCounts());
                            eventList.add(newEvent);
                        } else {
                            logger.debug("Skipping duplicate copy entry with log id {} and page count list: {}", entry.getId(), newEvent.getPageCounts());
                        }
                    } else {
                        OrderedEvent event = getEventForCopyLogEntry(entry);
                        workflowMap.put(workflow, event);
                        eventList.add(event);
                    }
                }
            }

            if (jobLog.getScanLog() != null) {
                for (ScanLogEntryType entry : jobLog.getScanLog().getScanLogEntry()) {
                    // Each scan entry is handled in its own try, so one bad entry is logged and
                    // skipped without aborting the batch; a skipped entry adds nothing to the id
                    // range.
                    try {
                        // Scans that failed or have no user name are not wrapped at all, so unlike
                        // access entries their ids do not move the cursor.
                        if (entry.getBasicInfo() == null || !OK_STATUS.equalsIgnoreCase(entry.getBasicInfo().getStatus())) {
                            logger.debug("Ignoring failed scan job with error: {}",
                                    entry.getBasicInfo() == null ? null : entry.getBasicInfo().getStatus());
                        } else if (StringUtils.isEmpty(entry.getBasicInfo().getUserName())){
                            logger.debug("Missing username for scan workflow type: {}", entry.getWorkflowName());
                        } else {
                            OrderedEvent event = getEventForScanLogEntry(entry,mailLogEntries, saveLogEntries, eFilingLogEntries, generalConnectorLogEntries);
                            eventList.add(event);
                        }
                    } catch (Exception e) {
                        logger.error("Error processing scan log: {}. {}", entry, e.getMessage(), e);
                    }
                }
            }

            if (jobLog.getFaxLog() != null) {
                FaxSentLogType faxSentLog = jobLog.getFaxLog().getFaxSentLog();
                if (faxSentLog != null) {
                    for (FaxSentLogEntryType entry : jobLog.getFaxLog().getFaxSentLog().getFaxSentLogEntry()) {
                        try {
                            // Fax entries without a user name are dropped without a placeholder;
                            // getBasicInfo is assumed present, and when it is null the catch below
                            // logs the entry.
                            if (StringUtils.isEmpty(entry.getBasicInfo().getUserName())){
                                logger.debug("Missing username for fax workflow type: {}", entry.getWorkflowName());
                            } else {
                                eventList.add(getEventForFaxLogEntry(entry));
                            }
                        } catch (Exception e) {
                            logger.error("Error processing fax log: {}. {}", entry, e.getMessage(), e);
                        }
                    }
                }
            }

            if (jobLog.getPrintLog() != null) {
                for (PrintLogEntryType entry : jobLog.getPrintLog().getPrintLogEntry()) {
                    final String jobType = entry.getJobType();
                    final String workflowName = entry.getWorkflowName();
                    try{
                        // Only DirectPrint or e-Filing job types, or the AppPrint workflow name,
                        // become print events; these comparisons ignore case and a null value
                        // simply fails to match.
                        if ("DirectPrint".equalsIgnoreCase(jobType) || "e-Filing".equalsIgnoreCase(jobType) || "AppPrint".equalsIgnoreCase(workflowName)) {
                            eventList.add(getEventForPrintLogEntry(entry));
                        }
                        else {
                            logger.debug("skipping print log entry type: {}", entry.getJobType());
                            // Other print entries become id-only placeholders so the cursor still
                            // passes them.
                            eventList.add(getEventForMiscLogEntry(entry));
                        }
                    } catch (Exception e) {
                        logger.error("Error processing print log: {}. {}", entry, e.getMessage(), e);
                    }

                }
            }

        } // main jobLog

        // A present job log with no entries does not count as absent, so the call then returns an
        // empty response instead of null.
        if (connectorLog == null && accessLog == null && maintenanceLog == null && jobLog == null ) {
            return null;
        }

        if (eventList.isEmpty()) {
            logger.debug("No Toshiba log entries of interest for this batch");
            // Returning highestPreviousId keeps the caller's cursor where it was when the page
            // held nothing of interest.
            return new ToshibaJobLogResponse(
                    Collections.emptyList(),
                    highestPreviousId);
        }
        // Events are ordered by section, not by id, so both extremes are found by scanning every
        // wrapped event.
        int highestId = -1;
        int lowestId = Integer.MAX_VALUE;

        List<ToshibaPastPrintEvent> pastPrintEvents = new ArrayList<>();

        for (OrderedEvent event : eventList) {
            logger.debug("Processing event id {}", event.getId());
            // Placeholders contribute only their ids; only events with a print event reach the
            // returned list.
            if (event.getPastPrintEvent() != null) {
                pastPrintEvents.add(event.getPastPrintEvent());
            }
            if (highestId <  event.getId()) {
                highestId = event.getId();
            }
            if (lowestId > event.getId()) {
                lowestId = event.getId();
            }
        }

        if (logger.isDebugEnabled()) {
            String sbIds = Joiner.on(",").join(eventList.stream().map(event -> String.valueOf(event.getId())).collect(Collectors.toList()));
            String sbTimes = Joiner.on(",").join(eventList.stream().map(event -> Formatter.formatISODateAndTime(event.getRegisteredTime())).collect(Collectors.toList()));
            logger.debug("Toshiba v2 fetched {} items. Relevant: {}, device: {}, firstId={}, lastId={}, highestPreviousId={}, log ids=[{}], log times=[{}]",
                    eventList.size(), pastPrintEvents.size(), adminClient.getHostname(), lowestId, highestId, highestPreviousId, sbIds, sbTimes);
        }

        // Logged only as an error; events whose ids are at or below the previous highest id are
        // still returned.
        if (lowestId <= highestPreviousId) {
            logger.error("For toshiba device: {}, got logs before start id. lowestId={}, highestPreviousId={}",
                    adminClient.getHostname(), lowestId, highestPreviousId
            );
        }

        // The highest id counts placeholders and skipped duplicate copy ids, so it can exceed the
        // id of any returned print event.
        return new ToshibaJobLogResponse(
                pastPrintEvents,
                highestId);
    }

    /**
     * Go through logs to work out what the most recent change id is
     * @param sleeper callback run between batches
     * @return the starting change id.
     * @throws EBridgeServiceException if reading the logs fails
     */
    public int findMostRecentToshibaJobId(Runnable sleeper) throws EBridgeServiceException {
        int jobsProcessed = 0;
        int mostRecentToshibaJobId = 0;
        long lastUpdateTime = 0;
        int batchNo = 0;
        logger.debug("findMostRecentToshibaJobId");

        // The loop ends only when getJobLog returns null; exceptions from getJobLog propagate to
        // the caller.
        while (true) {
            logger.debug("findMostRecentToshibaJobId: Downloading from id {}, batch {}. Jobs processed: {}", mostRecentToshibaJobId, batchNo, jobsProcessed);
            // Each request asks for ids after the current best id, using the page offset of the
            // current batch number.
            ToshibaJobLogResponse r = getJobLog(mostRecentToshibaJobId,
                    1 + ENTRIES_PER_READ * batchNo,
                    ENTRIES_PER_READ);
            // A null response ends the search. When the highest id moves on, paging restarts from the first batch.

            long now = System.currentTimeMillis();
            // Throttles this debug message to roughly once every 5 seconds, except on the final
            // null or empty-list response.
            if (now > (lastUpdateTime + 5000) || r == null || r.getPastPrintEvents() == null) {
                logger.debug("Downloading all job log: fromId={}, batchNo={}, mostRecentToshibaJobId={}, jobsProcessed={}",
                        mostRecentToshibaJobId, batchNo, mostRecentToshibaJobId, jobsProcessed);
                lastUpdateTime = now;
            }

            if (r == null) {
                // At least 1 is returned, so a device with no logs yields 1 rather than 0.
                return Math.max(1, mostRecentToshibaJobId);
            }

            jobsProcessed += r.getPastPrintEvents().size();
            // A higher id restarts paging from batch 0 at the new start id. Otherwise the next
            // batch is read: when a page returns the same highest id, the next request starts at
            // entry 51 and so on.
            if (mostRecentToshibaJobId < r.getHighestId() ) {
                mostRecentToshibaJobId = r.getHighestId();
                batchNo = 0;
            } else {
                batchNo++;
            }
            // The callback runs after every batch that did not end the search.
            sleeper.run();
        }
    }

    /**
     * Reads one 50-entry page with the same offset formula as findMostRecentToshibaJobId; the
     * result can be null when the device returns no log sections.
     */
    public ToshibaJobLogResponse getJobLogForBatch(int highestPreviousId, int batchNo)
            throws EBridgeServiceException {
        return getJobLog(highestPreviousId,
                1 + ENTRIES_PER_READ * batchNo,
                ENTRIES_PER_READ);
    }
}

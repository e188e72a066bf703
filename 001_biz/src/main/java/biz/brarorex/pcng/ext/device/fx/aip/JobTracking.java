/*
 * Turns device job-log entries, delivered as JAXB JobInfo objects, into PastPrintEvent records for
 * accounting. FujiXeroxJobList builds a FujiXeroxJob from each JobInfo and keys it by the device
 * job number. Each FujiXeroxJob constructor reads the raw fields, decides whether the job is a
 * copy, scan or fax worth tracking, and totals page counts per paper size into
 * FujiXeroxJobMediumDetail objects. FujiXeroxJobLogList then merges one or more job lists, keeps
 * only job numbers above a previously recorded one, and splits completed jobs from active job IDs.
 * Calling parse on a valid job yields one event per paper size.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.ExtDeviceUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;

import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.bind.JAXBElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import jp.co.fujixerox._2003._12.ssm.management.job.JobInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Holder for the nested job-log types; its only shared state is the logger used by every nested
 * class.
 */
public class JobTracking {
    private static final Logger logger = LoggerFactory.getLogger(JobTracking.class);

    /**
     * Page and sheet totals for one paper size within one job, kept mutable so that several device
     * details of the same size can be merged with add.
     */
    static class FujiXeroxJobMediumDetail implements Serializable {
        private static final long serialVersionUID = -8462763151389147965L;
        /**
         * Trimmed and upper-cased with Locale.US, with null becoming the empty string, so " a4"
         * and "A4" give the same map key when details are merged.
         */
        private final String _paperSize;
        private int _colorPages;
        private int _grayscalePages;
        /**
         * Zero when a print detail omits its sheet count, and -1 for every scan or fax detail,
         * since those report no sheets.
         */
        private int _sheets;

        public FujiXeroxJobMediumDetail(@Nullable String paperSize, int colorPages, int grayscalePages, int sheets) {
            _paperSize = StringUtils.trimToEmpty(paperSize).toUpperCase(Locale.US);
            _colorPages = colorPages;
            _grayscalePages = grayscalePages;
            _sheets = sheets;
        }

        /**
         * Throws IllegalArgumentException unless both details share the normalised paper size.
         * Every count is summed, sheets included, so two scan details of -1 each give -2, which
         * still fails the sheets > 0 test in isDuplex.
         */
        public void add(FujiXeroxJobMediumDetail pm) {
            Preconditions.checkArgument(_paperSize.equals(pm._paperSize), "Paper sizes don't match");
            _colorPages += pm._colorPages;
            _grayscalePages += pm._grayscalePages;
            _sheets += pm._sheets;
        }

        public String getPaperSize() {
            return _paperSize;
        }

        public int getColorPages() {
            return _colorPages;
        }

        /**
         * Impressions of both colour modes together; this is the page total that parse reports.
         */
        public int getTotalPages() {
            return _colorPages + _grayscalePages;
        }

        public int getSheets() {
            return _sheets;
        }

        /**
         * Worked cases: 4 pages on 2 sheets gives true, and 3 pages on 3 sheets gives false. A
         * single page is never duplex. A scan detail with sheets of -1 is never duplex either.
         */
        public boolean isDuplex() {
            // If there are more impressions than sheets, double-sided printing is assumed - NB, partial
            // duplexing is not detected.
            return getTotalPages() > 1 && getSheets() > 0 && getTotalPages() > getSheets();
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * Pair of device log numbers marking the newest and oldest log available. The -1 field
     * defaults are always replaced by the package-private constructor.
     */
    public static class FujiXeroxJobLogInfo {
        int _newestLogNumber = -1;
        int _oldestLogNumber = -1;

        FujiXeroxJobLogInfo(int newestLogNumber, int oldestLogNumber) {
            this._newestLogNumber = newestLogNumber;
            this._oldestLogNumber = oldestLogNumber;
        }

        public int getNewestLogNumber() {
            return _newestLogNumber;
        }

        public int getOldestLogNumber() {
            return _oldestLogNumber;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("newestLogNumber", _newestLogNumber)
                    .add("oldestLogNumber", _oldestLogNumber)
                    .omitNullValues()
                    .toString();
        }
    }

    /**
     * One job-log record. The constructor does all the parsing; isValid reports whether the job is
     * of a tracked kind and carried the detail data needed to bill it.
     */
    public static class FujiXeroxJob implements Serializable {
        private static final long serialVersionUID = -5512865241765917587L;
        /**
         * Job number reported inside DeviceJobInformation, distinct from _jobId taken from JobInfo
         * itself. It stays null when the device sends no JobID element. It serves as the map key
         * in FujiXeroxJobList and takes part in equals.
         */
        private String _jobNo;
        private final String _jobId;
        private String _userID;
        private String _documentName;
        private final Date _completeTime;
        private boolean _valid;         // Is the job a type we've set up to track?
        private boolean _completed;     // Has the job finished (successfully or not)?
        private PrintJobType _jobType;
        /**
         * Only copy jobs overwrite this, and only when their Copies text parses as an integer;
         * scans, faxes and unparsable counts keep 1.
         */
        private int _copies = 1;
        /**
         * Stays the immutable empty list until a copy, scan or fax branch of the constructor fills
         * it, so parse on an untracked job returns no events.
         */
        private List<FujiXeroxJobMediumDetail> _mediumDetails = Collections.emptyList();

        /**
         * Works in two passes. It first gathers raw strings and detail blocks from the JobInfo,
         * then classifies the job and builds the medium details. Each early return leaves _valid
         * false, though _jobType may already have been set by then.
         */
        @SuppressWarnings("OverlyComplexMethod")
        FujiXeroxJob(JobInfo jobInfo) {
            String jobTypeStr = null;
            String jobDetailTypeStr = null;
            String printCopies = null;
            String scanDocName = null;
            String stateReason = null;
            String faultCode = null;
            List<JobInfo.PrintMediumDetailInformation> printDetails = Lists.newArrayList();
            List<JobInfo.ScanImageDetailInformation> scanDetails = Lists.newArrayList();

            logger.debug("Examine job: id={}, user={}, startTime={}, endTime={}, status={}, fault={}",
                         jobInfo.getJobID(), jobInfo.getUser(), jobInfo.getStartTime(), jobInfo.getCompleteTime(),
                         jobInfo.getStatus(), jobInfo.getFaultReason());

            _jobId = jobInfo.getJobID();
            if (jobInfo.getCompleteTime() != null) {
                // An unparsable completion time yields null from parseFxJobDate, and the current
                // time is used instead.
                _completeTime = MoreObjects.firstNonNull(parseFxJobDate(jobInfo.getCompleteTime()), new Date());
            } else {
                logger.debug("JobID: '{}' has no completion time set - defaulting to now", _jobId);
                _completeTime = new Date();
            }

            if (jobInfo.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations().isEmpty()) {
                logger.debug("No job details included with the job information...");
            }
            // Only JAXBElement entries are read, and they are matched by comparing the class name
            // of their declared type. Entries of any other class or type are skipped. Inside each
            // block, elements with no child node are ignored, and a tag that appears twice leaves
            // the later value.
            for (Object object : jobInfo.getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations()) {
                if (JAXBElement.class.getName().equals(object.getClass().getName())) {
                    if (JobInfo.DeviceJobInformation.class.getName().equals(((JAXBElement) object).getDeclaredType().getName())) {
                        for (Element element : ((JobInfo.DeviceJobInformation) ((JAXBElement) object).getValue()).getAnies()) {
                            if (element.getFirstChild() != null) {
                                switch(element.getNodeName()) {
                                    case "JobID":
                                        _jobNo = element.getFirstChild().getTextContent();
                                        break;
                                    case "Status":
                                        // Any status text other than "completed" (compared
                                        // ignoring case), or no Status element at all, leaves the
                                        // job counted as active.
                                        _completed = "completed".equalsIgnoreCase(element.getFirstChild().getTextContent());
                                        break;
                                    case "JobType":
                                        jobTypeStr = element.getFirstChild().getTextContent();
                                        break;
                                    case "JobDetailType":
                                        jobDetailTypeStr = element.getFirstChild().getTextContent();
                                        break;
                                    case "StateReason":
                                        stateReason = element.getFirstChild().getTextContent();
                                        break;
                                    case "FaultCode":
                                        faultCode = element.getFirstChild().getTextContent();
                                        break;
                                }
                            }
                        }
                    } else if (JobInfo.AccountingInformation.class.getName().equals(((JAXBElement) object).getDeclaredType().getName())) {
                        for (Element element : ((JobInfo.AccountingInformation) ((JAXBElement) object).getValue()).getAnies()) {
                            if ("UserID".equals(element.getNodeName())) {
                                if (element.getFirstChild() != null) {
                                    _userID = element.getFirstChild().getTextContent();
                                }
                            }
                        }
                    } else if (JobInfo.PrintMediumInformation.class.getName().equals(((JAXBElement) object).getDeclaredType().getName())) {
                        for (Element element : ((JobInfo.PrintMediumInformation) ((JAXBElement) object).getValue()).getAnies()) {
                            if ("Copies".equals(element.getNodeName())) {
                                if (element.getFirstChild() != null) {
                                    printCopies = element.getFirstChild().getTextContent();
                                }
                            }
                        }
                    } else if (JobInfo.NetDestinationInformation.class.getName().equals(((JAXBElement) object).getDeclaredType().getName())) {
                        for (Element element : ((JobInfo.NetDestinationInformation) ((JAXBElement) object).getValue()).getAnies()) {
                            if ("Destination".equals(element.getNodeName())) {
                                if (element.getFirstChild() != null) {
                                    scanDocName = element.getFirstChild().getTextContent();
                                }
                            }
                        }
                    } else if (JobInfo.PrintMediumDetailInformation.class.getName().equals(((JAXBElement) object).getDeclaredType().getName())) {
                        // Detail blocks are kept whole and parsed only after the job type is
                        // known, because copies use print details while scans and faxes use
                        // scan-image details.
                        printDetails.add((JobInfo.PrintMediumDetailInformation) ((JAXBElement) object).getValue());
                    } else if (JobInfo.ScanImageDetailInformation.class.getName().equals(((JAXBElement) object).getDeclaredType().getName())) {
                        scanDetails.add((JobInfo.ScanImageDetailInformation) ((JAXBElement) object).getValue());
                    }
                }
            }

            // A job missing either type string keeps a null type. The cancelled check below treats
            // a null type as neither scan nor fax. The job then reaches the final else of the
            // detail selection and is rejected there.
            if (jobTypeStr == null || jobDetailTypeStr == null) {
                logger.debug("Missing job type information: jobType={}, jobDetailType={}", jobTypeStr, jobDetailTypeStr);
            } else if ("Copy".equalsIgnoreCase(jobTypeStr)) {
                _jobType = PrintJobType.COPY;
            } else if ("Print".equalsIgnoreCase(jobTypeStr)) {
                // Print jobs are tracked only when the detail type is "media document print". They
                // are then recorded as copies, so they take the copy path for details, document
                // name and copy count.
                if (!"media document print".equalsIgnoreCase(jobDetailTypeStr)) {
                    // This is a network print - do not track
                    logger.trace("Job ID {}: Network print, do not track. JobDetailType: {}", _jobId, jobDetailTypeStr);
                    return;
                }
                _jobType = PrintJobType.COPY;
            } else if ("Scan".equalsIgnoreCase(jobTypeStr)) {
                _jobType = PrintJobType.SCAN;
            } else if ("FAX".equalsIgnoreCase(jobTypeStr)) {
                _jobType = PrintJobType.FAX;
            } else if ("Internal".equalsIgnoreCase(jobTypeStr)) {
                logger.debug("Job ID {}: Internal job ignored.", _jobId);
                return;
            } else {
                logger.debug("Job ID {}: Unknown job type log type: {}, detail type: {}. Ignoring job.", _jobId, jobTypeStr, jobDetailTypeStr);
                return;
            }

            // StringUtils.startsWith returns false for a null state reason, so only reasons
            // starting with "cancelled" reach here. Cancelled copies are still processed and
            // billed.
            if (StringUtils.startsWith(stateReason, "cancelled")) {
                logger.debug("Job ID {}: '{}' did not complete successfully - state: {}, fault: {}.", _jobId, _jobType, stateReason, faultCode);
                if (_jobType == PrintJobType.SCAN || _jobType == PrintJobType.FAX) {
                    // Cancelled scans and faxes are ignored.
                    logger.debug("Ignoring cancelled {} job", _jobType);
                    return;
                }
            }

            if (_jobType == PrintJobType.COPY) {
                if (printDetails.isEmpty()) {
                    logger.debug("No PrintMediumDetailInformation in copy log, ignoring.");
                    return;
                }
                // Copy jobs need print-medium details; without them the job was already rejected
                // above.
                _mediumDetails = fetchPrintMediumDetails(printDetails);
                _documentName = ExtDeviceUtils.getCopyDocumentName();
                try {
                    // Integer.parseInt throws NumberFormatException for null or non-numeric text.
                    // The catch below swallows it, leaving the default of 1.
                    _copies = Integer.parseInt(printCopies);
                } catch (Exception e) {
                    logger.debug("Error parsing copy count: {}", e.getMessage());
                }
            } else if (_jobType == PrintJobType.SCAN) {
                if (scanDetails.isEmpty()) {
                    logger.debug("No ScanImageDetailInformation in scan log, ignoring.");
                    return;
                }
                _mediumDetails = fetchScanDetails(scanDetails);
                // Scan jobs take their document name from the Destination element; it stays null
                // if that element was absent.
                _documentName = scanDocName;
            } else if (_jobType == PrintJobType.FAX) {
                if (scanDetails.isEmpty()) {
                    logger.debug("No ScanImageDetailInformation in fax log, ignoring.");
                    return;
                }
                _mediumDetails = fetchScanDetails(scanDetails);
                // Fax jobs use the shared fax document name, built from an empty argument.
                _documentName = ExtDeviceUtils.getFaxDocumentName("");
            } else {
                logger.debug("Could not get job detail info for type: {}", _jobType);
                _mediumDetails = Collections.emptyList();
                return;
            }
            logger.debug("Process job: {} ({}) as {} {}", jobTypeStr, jobDetailTypeStr, _jobType, _mediumDetails);
            // Reached only when the job has a tracked type and at least one detail block; this is
            // the only place that sets _valid.
            _valid = true;
        }

        @Nullable
        private static Date parseFxJobDate(String dateStr) {
            try {
                return DatatypeConverter.parseDateTime(dateStr).getTime();
            } catch (Exception e) {
                logger.debug("Error parsing FX log date: {}. {}", dateStr, e.getMessage(), e);
                return null;
            }
        }

        /**
         * Uses a LinkedHashMap so that sizes come out in the order first seen. Example: A4 colour
         * with 3 impressions, A4 monochrome with 2, and A3 monochrome with 1 produce two entries:
         * A4 with 3 colour and 2 grayscale pages, then A3 with 1 grayscale page.
         */
        private static List<FujiXeroxJobMediumDetail> fetchPrintMediumDetails(List<JobInfo.PrintMediumDetailInformation> printDetails) {
            // The device may report several details for the same paper size, so these are totalled per size.
            Map<String, FujiXeroxJobMediumDetail> detailsBySize = Maps.newLinkedHashMap();
            for (JobInfo.PrintMediumDetailInformation printDetail : printDetails) {
                FujiXeroxJobMediumDetail pm = getJobMediumDetails(printDetail);
                // See if there already is a detail of the same size and add the figures
                FujiXeroxJobMediumDetail existing = detailsBySize.get(pm.getPaperSize());
                if (existing == null) {
                    detailsBySize.put(pm.getPaperSize(), pm);
                } else {
                    existing.add(pm);
                }
            }
            return Lists.newArrayList(detailsBySize.values());
        }

        /**
         * Reads one print detail block. A repeated Size, ColorMode, Impressions or Sheets tag
         * throws IllegalStateException. Non-numeric counts throw NumberFormatException. Neither is
         * caught here or in the constructor, so they abort construction of the job.
         */
        static FujiXeroxJobMediumDetail getJobMediumDetails(JobInfo.PrintMediumDetailInformation printDetail) {
            // Initialise these to null so repeated or missing values can be detected
            String paperSize = null;
            Boolean grayscale = null;
            Integer sheets = null;
            Integer impressions = null;

            for (Element printDetailNode : printDetail.getAnies()) {
                if (printDetailNode.getFirstChild() == null) {
                    // Nothing in it, so no points checking the details.
                    continue;
                }
                switch (printDetailNode.getNodeName()) {
                    case "Size":
                        Preconditions.checkState(paperSize == null, "Unexpected job state - multiple paper sizes reported");
                        paperSize = printDetailNode.getFirstChild().getTextContent();
                        break;
                    case "ColorMode":
                        // Next - is it going to be counted as colour or grayscale pages?
                        Preconditions.checkState(grayscale == null, "Unexpected job state - multiple color modes reported");
                        // Only the text "monochrome" (compared ignoring case) counts as grayscale;
                        // any other mode, or no ColorMode at all, counts the impressions as
                        // colour.
                        grayscale = "monochrome".equalsIgnoreCase(printDetailNode.getFirstChild().getTextContent());
                        break;
                    case "Impressions":
                        Preconditions.checkState(impressions == null, "Unexpected job state - multiple impression counts reported");
                        impressions = Integer.parseInt(printDetailNode.getFirstChild().getTextContent());
                        break;
                    case "Sheets":
                        Preconditions.checkState(sheets == null, "Unexpected job state - multiple sheet counts reported");
                        sheets = Integer.parseInt(printDetailNode.getFirstChild().getTextContent());
                        break;
                }
            }

            // Impressions are counted as pages, the duplex flag is not used
            grayscale = MoreObjects.firstNonNull(grayscale, false);
            // Missing counts become zero. A detail with no Impressions therefore adds no pages.
            sheets = MoreObjects.firstNonNull(sheets, 0);
            impressions = MoreObjects.firstNonNull(impressions, 0);
            // All impressions of a detail go to one bucket. Example: 5 monochrome impressions on 3
            // sheets give 0 colour pages, 5 grayscale pages and 3 sheets.
            return new FujiXeroxJobMediumDetail(paperSize, grayscale ? 0 : impressions, grayscale ? impressions :0, sheets);
        }

        /**
         * Same size-merging as fetchPrintMediumDetails, but for scan and fax details. Since each
         * detail carries sheets of -1, merged sheet counts become more negative.
         */
        private static List<FujiXeroxJobMediumDetail> fetchScanDetails(List<JobInfo.ScanImageDetailInformation> scanDetails) {
            // These will be totalled per size.
            Map<String, FujiXeroxJobMediumDetail> detailsBySize = Maps.newLinkedHashMap();
            for (JobInfo.ScanImageDetailInformation scanDetail : scanDetails) {
                FujiXeroxJobMediumDetail pm = getJobMediumDetails(scanDetail);
                // See if there already is a detail of the same size and add the figures
                FujiXeroxJobMediumDetail existing = detailsBySize.get(pm.getPaperSize());
                if (existing == null) {
                    detailsBySize.put(pm.getPaperSize(), pm);
                } else {
                    existing.add(pm);
                }
            }
            return Lists.newArrayList(detailsBySize.values());
        }

        /**
         * Reads a scan-image detail under the same rules as the print variant: repeated tags throw
         * IllegalStateException and a non-numeric count throws NumberFormatException. Any Sheets
         * element present is not read.
         */
        static FujiXeroxJobMediumDetail getJobMediumDetails(JobInfo.ScanImageDetailInformation scanDetail) {
            // Initialise these to null so repeated or missing values can be detected
            String paperSize = null;
            Boolean grayscale = null;
            Integer impressions = null;

            for (Element scanDetailNode : scanDetail.getAnies()) {
                if (scanDetailNode.getFirstChild() == null) {
                    // Nothing in it, so no points checking the details.
                    continue;
                }
                switch (scanDetailNode.getNodeName()) {
                    case "Size":
                        Preconditions.checkState(paperSize == null, "Unexpected job state - multiple paper sizes reported");
                        paperSize = scanDetailNode.getFirstChild().getTextContent();
                        break;
                    case "ColorMode":
                        // Next - is it going to be counted as colour or grayscale pages?
                        Preconditions.checkState(grayscale == null, "Unexpected job state - multiple color modes reported");
                        grayscale = "monochrome".equalsIgnoreCase(scanDetailNode.getFirstChild().getTextContent());
                        break;
                    case "Impressions":
                        Preconditions.checkState(impressions == null, "Unexpected job state - multiple impression counts reported");
                        impressions = Integer.parseInt(scanDetailNode.getFirstChild().getTextContent());
                        break;
                }
            }
            grayscale = MoreObjects.firstNonNull(grayscale, false);
            impressions = MoreObjects.firstNonNull(impressions, 0);

            // Scans report no sheet count
            return new FujiXeroxJobMediumDetail(paperSize, grayscale ? 0 : impressions, grayscale ? impressions :0, -1);
        }

        /**
         * Builds one event per medium detail, copying the job-level fields (user, copies, name,
         * time, job ID and type) into each. A two-size job therefore yields two events with the
         * same job ID. A job whose details are empty yields an empty list. The validity flag is
         * not checked here.
         */
        public List<PastPrintEvent> parse(String deviceName) {
            List<PastPrintEvent> jobs = Lists.newArrayListWithCapacity(getMediumDetails().size());
            for (FujiXeroxJobMediumDetail pmd : getMediumDetails()) {
                PastPrintEvent ppe = new PastPrintEvent();
                ppe.setAssociatedUser(getUserID());
                ppe.setClientIP("");
                ppe.setClientMachine("");
                ppe.setComment("");
                ppe.setCopies(getCopies());
                ppe.setDocumentName(getDocumentName());
                ppe.setDocumentSizeKB(0);
                ppe.setEventTime(getCompleteTime());
                ppe.setInvoice(false);
                ppe.setJobID(getJobId());
                ppe.setJobType(getJobType());
                ppe.setOverrideSharedAccountId(null);
                // The server name is the fixed text "device", and the caller's device name becomes
                // the printer name.
                ppe.setServerName("device");
                ppe.setPrinterName(deviceName);

                ppe.setDuplex(pmd.isDuplex());
                ppe.setPaperSizeName(pmd.getPaperSize());
                // An event is flagged grayscale exactly when its size bucket has no colour pages,
                // so a bucket that mixes colour and grayscale pages is flagged as colour.
                ppe.setGrayScale(pmd.getColorPages() == 0);
                ppe.setTotalColorPages(pmd.getColorPages());
                ppe.setTotalPages(pmd.getTotalPages());
                jobs.add(ppe);
            }
            logger.debug("Device: '{}' parsed {} jobs: {}", deviceName, jobs.size(), jobs);
            return jobs;
        }

        public String getJobNo() {
            return _jobNo;
        }

        public String getJobId() {
            return _jobId;
        }

        public PrintJobType getJobType() {
            return _jobType;
        }

        public boolean isValid() {
            return _valid;
        }

        public boolean isCompleted() {
            return _completed;
        }

        public String getUserID() {
            return _userID;
        }

        public String getDocumentName() {
            return _documentName;
        }

        public Date getCompleteTime() {
            // Returns a copy so callers cannot change the job's stored completion time.
            return (Date) _completeTime.clone();
        }

        public int getCopies() {
            return _copies;
        }

        public List<FujiXeroxJobMediumDetail> getMediumDetails() {
            return _mediumDetails;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("jobNo", _jobNo)
                    .add("jobId", _jobId)
                    .omitNullValues()
                    .toString();
        }

        /**
         * Identity rests only on the device job number and the JobInfo ID, both of which may be
         * null. FujiXeroxJobLogList relies on this when it skips a completed job it already holds.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            FujiXeroxJob job = (FujiXeroxJob) o;

            return (new EqualsBuilder())
                    .append(_jobNo, job._jobNo)
                    .append(_jobId, job._jobId)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return (new HashCodeBuilder())
                    .append(_jobNo)
                    .append(_jobId)
                    .toHashCode();
        }
    }

    /**
     * Wraps a batch of parsed jobs, invalid ones included, in a TreeMap keyed by job number text.
     */
    public static class FujiXeroxJobList {
        /**
         * Keys sort as strings, so "10" comes before "9". A TreeMap with natural ordering rejects
         * a null key with NullPointerException, so a job with no JobID fails the whole batch.
         */
        final TreeMap<String, FujiXeroxJob> _jobList = new TreeMap<>();

        FujiXeroxJobList(List<JobInfo> jobList) {
            for (JobInfo jobInfo : jobList) {
                FujiXeroxJob job = new FujiXeroxJob(jobInfo);
                // A repeated job number replaces the earlier job in the map.
                _jobList.put(job.getJobNo(), job);
            }
        }

        public TreeMap<String, FujiXeroxJob> getJobList() {
            return _jobList;
        }
    }


    /**
     * Immutable marker of the last job number and log file processed. The no-argument form (null
     * and -1) marks that nothing has been recorded yet.
     */
    public static class FujiXeroxJobLogStatus {
        private final String _lastJobNo;
        private final int _lastLogFileNumber;
        public FujiXeroxJobLogStatus() {
            _lastJobNo = null;
            _lastLogFileNumber = -1;
        }
        public FujiXeroxJobLogStatus(String lastJobNo, int lastLogFileNumber) {
            _lastJobNo = lastJobNo;
            _lastLogFileNumber = lastLogFileNumber;
        }
        public String getLastJobNo() {
            return _lastJobNo;
        }
        public int getLastLogFileNumber() {
            return _lastLogFileNumber;
        }

    }

    /**
     * Accumulates job batches on top of a starting log number and job number. It tracks the
     * highest job number seen and sorts new jobs into completed jobs and active job IDs.
     */
    public static class FujiXeroxJobLogList implements Serializable {
        private static final long serialVersionUID = 8626260264364440321L;
        private final int _lastLogNo;
        /**
         * Numeric form of the starting job number, and the cut-off for addJobLog. A null start
         * gives 0, so every positive job number passes. Non-numeric text throws
         * NumberFormatException from the constructor.
         */
        private final int _oldLastJobNo;
        private String _lastJobNo;          // Latest job number seen so far

        private final List<FujiXeroxJob> _completedJobList = new ArrayList<>();  // The job details processed from the raw logs
        private final List<String> _activeJobIdList = new ArrayList<>(); // Current jobs being processed, don't put them in the completed jobs list

        public FujiXeroxJobLogList(int lastLogNo, @Nullable String lastJobNo) {
            _lastLogNo = lastLogNo;
            _oldLastJobNo = lastJobNo != null ? Integer.parseInt(lastJobNo) : 0;
            _lastJobNo = lastJobNo;
        }

        /**
         * Keys are visited in text order and compared numerically. Example: with a cut-off of 100
         * and keys "101", "102" and "99", job 99 is dropped and _lastJobNo ends as "102". Every
         * key must parse as an integer, or NumberFormatException stops the batch part-way.
         * Validity is not checked, and active IDs are appended as found.
         */
        public void addJobLog(FujiXeroxJobList list) {
            list.getJobList().keySet().stream()
                    // Ignore any job numbers up to the last recorded one
                    .filter(jobNo -> Integer.parseInt(jobNo) > _oldLastJobNo)
                    .forEach(jobNo -> {
                        // Keys are ordered as text, so compare numerically to keep the highest job number
                        if (_lastJobNo == null || Integer.parseInt(jobNo) > Integer.parseInt(_lastJobNo)) {
                            _lastJobNo = jobNo;
                        }
                        FujiXeroxJob job = list.getJobList().get(jobNo);
                        if (job.isCompleted()) {
                            logger.debug("Found new completed job log: {}", job);
                            // Skips a completed job already held, judged by equals on job number
                            // and job ID, so overlapping batches do not add it twice.
                            if (!_completedJobList.contains(job)) {
                                _completedJobList.add(job);
                            }
                        } else {
                            logger.debug("Found new active job log: {}", job);
                            _activeJobIdList.add(job.getJobId());
                        }
                    });
        }

        public List<FujiXeroxJob> getCompletedJobList() {
            return _completedJobList;
        }

        public List<String> getActiveJobIdList() {
            return _activeJobIdList;
        }

        /**
         * Fixed at construction; addJobLog does not change it.
         */
        public int getLastLogNo() {
            return _lastLogNo;
        }

        /**
         * Highest job number seen across all batches, or the starting value when no newer job has
         * arrived. It may be null if it started null and every batch was empty.
         */
        public String getLastJobNo() {
            return _lastJobNo;
        }

        /**
         * Reports only the size of the completed list, not its contents, while the active IDs are
         * listed in full.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("lastLogNo", _lastLogNo)
                    .add("lastJobNo", _lastJobNo)
                    .add("oldLastJobNo", _oldLastJobNo)
                    .add("activeJobIdList", _activeJobIdList)
                    .add("completedJobsCount", _completedJobList.size())
                    .omitNullValues()
                    .toString();
        }
    }
}

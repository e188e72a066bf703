/*
 * Holds the details of one print job as a chargeable event: where it was printed, from which
 * client, its page counts, paper, copies and status, and whether it is charged to a personal or
 * shared account. Setters normalise strings as they arrive, and two values are derived lazily and
 * then cached: the event ID (from job ID, server and printer) and the paper size (from the size
 * name or the millimetre dimensions, which it may rewrite). Two comparisons are built on these
 * fields: one matches events by printed content and one matches them by IDs and time. Conversion
 * methods can change grayscale, duplex and copy count, adjusting the page totals and recording
 * that a change was made.
 */
package biz.brarorex.pcng.domain.event;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Most accessors lock on the instance, so one event can be shared across threads; the payment and
 * usage transaction accessors and isUsingOurPort are not synchronized.
 */
public class PrintEvent extends ChargeableEvent {
    private static final Log logger = LogFactory.getLog(PrintEvent.class);

    @CheckForNull
    private String _documentName;
    @CheckForNull
    private String _printerName;
    @CheckForNull
    private String _serverName;
    @CheckForNull
    private String _originalPrinterName;
    @CheckForNull
    private String _originalServerName;
    @CheckForNull
    private String _serverRemoteAddress;
    @CheckForNull
    private String _jobID;
    @CheckForNull
    private String _clientMachine;
    @CheckForNull
    private String _clientIP;

    /**
     * Counts pages across all copies, not per copy; getPagesPerCopy divides it by the copy count.
     */
    private int _totalPages;
    private int _totalColorPages;

    private boolean _colorPagesEstimated;
    /**
     * Starts at 1, and setCopies keeps it at 1 or more.
     */
    private int _copies = 1;
    /**
     * Stays null until convertToNumberOfCopies changes the count; it then holds the count from
     * just before that change.
     */
    @CheckForNull
    private Integer _originalCopies;
    private boolean _grayScale;
    private boolean _convertingToGrayscale;
    private boolean _duplex;
    private boolean _convertingToDuplex;
    @CheckForNull
    private String _paperSizeName;
    private int _paperHeightMM;
    private int _paperWidthMM;
    private int _documentSizeKB;

    @CheckForNull
    private String _printerLanguage;

    /**
     * Both spooler fields start as "" and their setters trim null to "", so they are never null;
     * isUsingOurPort and isSameJobBasedOnIDsAndTime rely on that.
     */
    private String _spoolerType = "";
    private String _spoolerInfo = "";

    @CheckForNull
    private String _jobUid;

    @CheckForNull
    private String _archivePath;

    /**
     * Defaults to personal; only the charge methods near the end of the class change it.
     */
    private PersonalOrSharedEnum _chargedTo = PersonalOrSharedEnum.PERSONAL;

    @CheckForNull
    private List<AccountTypeEnum> _personalAccountPriority;

    /**
     * Set by chargeToSharedAccount and associateWithSharedChargeToPersonal; chargeToPersonal
     * leaves it as it was.
     */
    @CheckForNull
    private Account _sharedAccount;

    private int _statusCode;
    private boolean _alreadyCompleted;

    @CheckForNull
    private String _comment;
    private boolean _invoice;

    @CheckForNull
    private List<ChargeRate> _chargeRates;

    private PrintJobType _printJobType = PrintJobType.PRINT;

    @CheckForNull
    private PrintJobProtocol _protocol;

    @CheckForNull
    private String _webPrintUID;

    @CheckForNull
    private Long _paymentTransactionId;
    @CheckForNull
    private List<Long> _usageTransactionIds;

    @CheckForNull
    private Date _printedAt;
    /**
     * Cache for getEventID, filled on first use and never cleared.
     */
    @CheckForNull
    private String _eventID;

    public PrintEvent() {

    }

    /**
     * Matches two events by what was printed, not by IDs or time: sizes, page counts, flags,
     * paper, names, client and language. Copies, job ID, event time and user are not compared.
     * Name comparisons ignore case.
     */
    public boolean isDuplicateEvent(PrintEvent printEvent) {


        if (getDocumentSizeKB() != printEvent.getDocumentSizeKB()) {
            return false;
        }

        if (getTotalPages() != printEvent.getTotalPages()) {
            return false;
        }

        if (getTotalColorPages() != printEvent.getTotalColorPages()) {
            return false;
        }

        if (isGrayScale() != printEvent.isGrayScale()) {
            return false;
        }

        if (isDuplex() != printEvent.isDuplex()) {
            return false;
        }

        if (getPaperHeightMM() != printEvent.getPaperHeightMM()) {
            return false;
        }

        if (getPaperWidthMM() != printEvent.getPaperWidthMM()) {
            return false;
        }

        if (!StringUtils.equalsIgnoreCase(getDocumentName(), printEvent.getDocumentName())) {
            return false;
        }

        // A different printer name is still a match if one side was redirected from the other's
        // printer. When this event is redirected, only its original name is checked, and the other
        // event's redirection is consulted only when this one is not; isRedirected guarantees the
        // original name is non-null here.
        if (!StringUtils.equalsIgnoreCase(getPrinterName(), printEvent.getPrinterName())) {

            if (isRedirected()) {
                if (!(getOriginalPrinterName().equalsIgnoreCase(printEvent.getPrinterName()))) {
                    return false;
                }
            } else if (printEvent.isRedirected()) {
                if (!(printEvent.getOriginalPrinterName().equalsIgnoreCase(getPrinterName()))) {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Server names follow the same redirect rule as printer names above.
        if (!StringUtils.equalsIgnoreCase(getServerName(), printEvent.getServerName())) {

            if (isRedirected()) {
                if (!(getOriginalServerName().equalsIgnoreCase(printEvent.getServerName()))) {
                    return false;
                }
            } else if (printEvent.isRedirected()) {
                if (!(printEvent.getOriginalServerName().equalsIgnoreCase(getServerName()))) {
                    return false;
                }
            } else {
                return false;
            }
        }

        if (!StringUtils.equalsIgnoreCase(getClientMachine(), printEvent.getClientMachine())) {
            return false;
        }

        if (!StringUtils.equalsIgnoreCase(getClientIP(), printEvent.getClientIP())) {
            return false;
        }

        if (!StringUtils.equalsIgnoreCase(getPrinterLanguage(), printEvent.getPrinterLanguage())) {
            return false;
        }

        // getPaperSize normalises the paper information of either event on first call, so this
        // comparison can rewrite paper name and dimensions on both events.
        if (getPaperSize() != printEvent.getPaperSize()) {
            return false;
        }

        return true;

    }

    /**
     * One minute, which is 60000 ms.
     */
    private static final long ALLOWED_EVENTS_DELTA_MILLIS = 1 * 60 * 1000;


    /**
     * Decides whether two events describe the same job. Event IDs must agree first. If both events
     * carry a job UID, the UIDs alone decide; otherwise the event times must lie within a window.
     */
    public boolean isSameJobBasedOnIDsAndTime(PrintEvent printEvent) {
        if (printEvent == null) {
            return false;
        }

        if (getEventID().equals(printEvent.getEventID()) == false) {
            logger.debug("Jobs differ with event id");
            return false;
        }

        if (StringUtils.isNotBlank(getJobUid())
                && (StringUtils.isNotBlank(printEvent.getJobUid()))) {

            boolean ret = getJobUid().equals(printEvent.getJobUid());
            if (!ret) {
                logger.debug("Jobs differ with UID.");
            }

            return ret;
        }


        long allowedDeltaMillis;
        // When both events come from a "WIN" spooler the window is zero, so the times must be
        // identical. Otherwise events up to 60000 ms apart match; for example, events 45 s apart
        // from other spoolers count as the same job.
        if (StringUtils.equals(getSpoolerType(), "WIN") && StringUtils.equals(
                printEvent.getSpoolerType(), "WIN")) {
            allowedDeltaMillis = 0;
        } else {
            allowedDeltaMillis = ALLOWED_EVENTS_DELTA_MILLIS;
        }


        long timeDiffMillis = Math.abs(getEventTime().getTime() - printEvent.getEventTime().getTime());

        boolean ret = timeDiffMillis <= allowedDeltaMillis;
        if (!ret) {
            logger.debug("Jobs differ due to time difference. Millis: " + timeDiffMillis
                    + ", allowedMillis: " + allowedDeltaMillis);
        }

        return ret;
    }

    /**
     * Builds a lowercase key "jobId|hash", where the hash is the MD5 sum of "printer|server" after
     * trimming. Null inputs become "", so the method never fails on null. For example, job "12" on
     * printer "P1" of server "srv" gives "12|" followed by the MD5 of "P1|srv".
     */
    public static String buildEventID(@Nullable String jobId, @Nullable String serverName, @Nullable String printerName) {
        jobId = StringUtils.trimToEmpty(jobId);
        serverName = StringUtils.trimToEmpty(serverName);
        printerName = StringUtils.trimToEmpty(printerName);

        final String printerHash;
        {
            // The extra 1 makes room for the '|' separator, so the builder does not need to grow.
            int initialLen = serverName.length() + printerName.length() + 1;
            StringBuilder sb = new StringBuilder(initialLen);
            sb.append(printerName);
            sb.append('|');
            sb.append(serverName);

            String printerServerHashLowerCase = Checksum.getMD5Sum(sb.toString());
            printerHash = printerServerHashLowerCase;
        }

        StringBuilder sb = new StringBuilder(jobId.length() + printerHash.length() + 1);
        sb.append(jobId);
        sb.append('|');
        sb.append(printerHash);
        // Lowercasing the whole key makes letters in the job ID compare without regard to case.
        return sb.toString().toLowerCase();
    }

    public synchronized ClientIdentity getClientIdentity() {
        return new ClientIdentity(getOSUser(), getClientMachine(), getClientIP());
    }

    /**
     * The ID is computed once from the current job ID, server and printer and then cached. Setting
     * those fields after the first call does not change it, so they must be set before anything
     * asks for the ID; toString asks for it too.
     */
    public synchronized String getEventID() {
        if (_eventID == null) {
            _eventID = buildEventID(getJobID(), getServerName(), getPrinterName());
        }

        return _eventID;
    }

    @CheckForNull
    public synchronized String getDocumentName() {
        return _documentName;
    }

    public synchronized void setDocumentName(final String documentName) {
        // Like most string setters here, trimToEmpty turns null into "", so the getter returns
        // null only before the setter has been called.
        _documentName = StringUtils.trimToEmpty(documentName);
    }

    @CheckForNull
    public synchronized String getServerName() {
        return _serverName;
    }

    public synchronized void setServerName(final String serverName) {
        _serverName = StringUtils.trimToEmpty(serverName);
    }

    @CheckForNull
    public synchronized String getServerRemoteAddress() {
        return _serverRemoteAddress;
    }

    public synchronized void setServerRemoteAddress(@Nullable final String serverRemoteAddress) {
        _serverRemoteAddress = StringUtils.trimToEmpty(serverRemoteAddress);
    }

    @CheckForNull
    public synchronized String getJobID() {
        return _jobID;
    }

    public synchronized void setJobID(final String jobID) {
        _jobID = StringUtils.trimToEmpty(jobID);
    }

    /**
     * Prefers the machine name; a blank name falls back to the IP, which may itself be null or
     * empty.
     */
    @CheckForNull
    public synchronized String getClientMachineOrIp() {
        if (StringUtils.isNotBlank(_clientMachine)) {
            return _clientMachine;
        }

        return _clientIP;
    }

    @CheckForNull
    public synchronized String getClientMachine() {
        return _clientMachine;
    }

    public synchronized void setClientMachine(final String clientMachine) {
        _clientMachine = StringUtils.trimToEmpty(clientMachine);
    }

    public synchronized boolean isDuplex() {
        return _duplex;
    }

    public synchronized void setDuplex(boolean duplex) {
        _duplex = duplex;
    }

    public synchronized boolean isConvertingToDuplex() {
        return _convertingToDuplex;
    }

    public synchronized boolean isGrayScale() {
        return _grayScale;
    }

    public synchronized void setGrayScale(boolean grayScale) {
        _grayScale = grayScale;
    }

    public synchronized boolean isConvertingToGrayscale() {
        return _convertingToGrayscale;
    }

    public synchronized int getTotalPages() {
        return _totalPages;
    }

    /**
     * Sheets come from total pages, copies and duplex through ServiceUtils.
     */
    public synchronized int getTotalSheets() {
        return ServiceUtils.calculatePrintJobSheets(_totalPages, _copies, _duplex);
    }

    /**
     * Integer division truncates: 11 total pages over 2 copies gives 5. A count of zero or below
     * returns the total unchanged instead of dividing.
     */
    public synchronized int getPagesPerCopy() {
        if (_copies <= 0) {
            return _totalPages;
        }
        return _totalPages / _copies;
    }

    public synchronized int getColorPagesPerCopy() {
        if (_copies <= 0) {
            return _totalColorPages;
        }
        return _totalColorPages / _copies;
    }

    public synchronized void setTotalPages(int totalPages) {
        _totalPages = totalPages;
    }

    public synchronized int getCopies() {
        return _copies;
    }

    /**
     * True only after convertToNumberOfCopies has recorded an original count that differs from the
     * current one; the Integer is unboxed for the comparison.
     */
    public synchronized boolean isChangingNumberOfCopies() {
        return _originalCopies != null && _copies != _originalCopies;
    }

    public synchronized void setCopies(int copies) {
        // Zero or negative input becomes 1, so the per-copy divisions above always have a positive
        // divisor after any call.
        _copies = copies > 0 ? copies : 1;
    }

    /**
     * Falls back to the current count when no conversion has happened.
     */
    public synchronized int getOriginalCopies() {
        return _originalCopies == null ? getCopies() : _originalCopies;
    }

    public synchronized int getPaperHeightMM() {
        return _paperHeightMM;
    }

    public synchronized void setPaperHeightMM(int paperHeightMM) {
        _paperHeightMM = paperHeightMM;
    }

    public synchronized int getPaperWidthMM() {
        return _paperWidthMM;
    }

    public synchronized void setPaperWidthMM(int paperWidthMM) {
        _paperWidthMM = paperWidthMM;
    }

    @CheckForNull
    public synchronized String getPaperSizeName() {
        return _paperSizeName;
    }

    public synchronized void setPaperSizeName(String paperSizeName) {
        _paperSizeName = StringUtils.trimToEmpty(paperSizeName);
    }

    @CheckForNull
    public synchronized String getPrinterName() {
        return _printerName;
    }

    public synchronized void setPrinterName(String printerName) {
        _printerName = StringUtils.trimToEmpty(printerName);
    }

    public synchronized int getDocumentSizeKB() {
        return _documentSizeKB;
    }

    public synchronized void setDocumentSizeKB(final int documentSize) {
        _documentSizeKB = documentSize;
    }

    @CheckForNull
    public synchronized String getPrinterLanguage() {
        return _printerLanguage;
    }

    public synchronized void setPrinterLanguage(String printerLanguage) {
        _printerLanguage = StringUtils.trimToEmpty(printerLanguage);
    }

    public synchronized String getSpoolerType() {
        return _spoolerType;
    }

    public synchronized void setSpoolerType(String spoolerType) {
        _spoolerType = StringUtils.trimToEmpty(spoolerType);
    }

    public synchronized String getSpoolerInfo() {
        return _spoolerInfo;
    }

    public synchronized void setSpoolerInfo(String spoolerInfo) {
        _spoolerInfo = StringUtils.trimToEmpty(spoolerInfo);
    }

    @CheckForNull
    public synchronized String getJobUid() {
        return _jobUid;
    }

    public synchronized void setJobUid(String jobUid) {
        // Unlike most string setters here, blank input is stored as null, which
        // isSameJobBasedOnIDsAndTime treats as having no UID.
        _jobUid = StringUtils.trimToNull(jobUid);
    }

    @CheckForNull
    public synchronized String getArchivePath() {
        return _archivePath;
    }

    public synchronized void setArchivePath(@Nullable String archivePath) {
        _archivePath = StringUtils.trimToNull(archivePath);
    }

    /**
     * Looks for the substring "port=y" anywhere in the spooler info, which is never null.
     */
    public boolean isUsingOurPort() {
        return getSpoolerInfo().contains("port=y");
    }

    /**
     * Null until normalizePaperSizeInformation runs, either directly or on the first getPaperSize
     * call.
     */
    @CheckForNull
    private PaperSizeEnum _paperSize;

    /**
     * The first call normalises, which can also overwrite paper name, width and height as side
     * effects.
     */
    public synchronized PaperSizeEnum getPaperSize() {
        if (_paperSize == null) {
            logger.debug("Paper size not yet set. Perform normalization.");
            normalizePaperSizeInformation();
        }

        return _paperSize;
    }

    /**
     * Zero means success, 1 marks a pre-notification, and any negative value is an error, as
     * isErrorStatus tests.
     */
    public static final int STATUS_CODE_OK = 0;
    public static final int STATUS_CODE_PRE_NOTIFICATION = 1;

    public static final int STATUS_CODE_ERROR_GENERAL = -1;
    public static final int STATUS_CODE_ERROR_UNKNOWN_LANG = -2;

    public synchronized int getStatusCode() {
        return _statusCode;
    }

    public synchronized void setStatusCode(int statusCode) {
        _statusCode = statusCode;
    }

    public synchronized boolean isErrorStatus() {
        return _statusCode < 0;
    }

    public synchronized boolean isPreNotification() {
        return isPreNotification(_statusCode);
    }

    public static boolean isPreNotification(int statusCode) {
        return statusCode == STATUS_CODE_PRE_NOTIFICATION;
    }

    public synchronized boolean isAlreadyCompleted() {
        return _alreadyCompleted;
    }

    public synchronized void setAlreadyCompleted(boolean alreadyPrinted) {
        _alreadyCompleted = alreadyPrinted;
    }

    public synchronized boolean isReplayedPrint() {
        // A replay is a completed job whose type is a plain print; other completed job types are
        // not replays.
        return _alreadyCompleted && getPrintJobType() == PrintJobType.PRINT;
    }

    /**
     * Custom sizes use the stored dimensions: 210 by 297 mm gives 62370 / 1000000 = 0.06237 m². A
     * custom size with a missing or non-positive dimension gives 0. Standard sizes use the area
     * the enum reports.
     */
    public synchronized double getPageAreaM2() {
        double area = 0;
        double mmPerMetre = 1000;

        if (getPaperSize().equals(PaperSizeEnum.CUSTOM)) {
            if (getPaperHeightMM() > 0 && getPaperWidthMM() > 0) {
                area = (getPaperHeightMM() * getPaperWidthMM())
                        / (mmPerMetre * mmPerMetre);
            }
        } else {
            area = getPaperSize().getPageAreaM2();
        }

        return area;
    }

    /**
     * Uses height only, for example 297 mm gives 0.297 m; a height of zero or below gives 0.
     */
    public synchronized double getPageLengthInMetres() {
        double length = 0;
        double mmPerMetre = 1000;

        if (getPaperHeightMM() > 0) {
            length = getPaperHeightMM() / mmPerMetre;
        }

        return length;
    }

    /**
     * Resolves _paperSize in stages: by name, then by dimensions, then by HPGL margin retries, or
     * by parsing dimensions out of the name. It finally rewrites the dimensions and name to match
     * the result. Any stage that finds a size stops the later retries, because each retry runs
     * only while the result is still CUSTOM.
     */
    public synchronized void normalizePaperSizeInformation() {
        _paperSize = PaperSizeEnum.CUSTOM;

        if (StringUtils.isNotBlank(getPaperSizeName())) {
            _paperSize = PaperSizeEnum.findMatchingSize(getPaperSizeName());
        }

        // Dimensions are tried only when the name gave no match and both are positive; otherwise
        // the name-parsing branch below may run.
        if (_paperSize.equals(PaperSizeEnum.CUSTOM) && getPaperHeightMM() > 0 && getPaperWidthMM() > 0) {

            _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());

            if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {

                String printerLang = getPrinterLanguage();
                // The language check ignores case, so "hpgl2" and "HPGL" both qualify.
                if (printerLang != null && printerLang.toUpperCase().contains("HPGL")) {

                    // The retries pass an explicit tolerance of 4.0, while the first dimension
                    // match used the default of findMatchingSize.
                    double pwgToleranceNum = 4.0;
                    _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM(), pwgToleranceNum);

                    // The stored dimensions may exclude margins, so the margins are added back and
                    // tried in both orientations. For example, 174 by 285 is tried as 210 by 297,
                    // then as 186 by 321.
                    int hpMarginX = 36, hpMarginY = 12;
                    if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
                        _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpMarginX,
                                getPaperHeightMM() + hpMarginY, pwgToleranceNum);
                    }

                    if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
                        _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpMarginY,
                                getPaperHeightMM() + hpMarginX, pwgToleranceNum);
                    }


                    // A second margin pair is tried the same way: 174 by 285 becomes 195 by 296,
                    // then 185 by 306.
                    int hpPlotMarginX = 21, hpPlotMarginY = 11;
                    if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
                        _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpPlotMarginX,
                                getPaperHeightMM() + hpPlotMarginY, pwgToleranceNum);
                    }

                    if (_paperSize.equals(PaperSizeEnum.CUSTOM)) {
                        _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM() + hpPlotMarginY,
                                getPaperHeightMM() + hpPlotMarginX, pwgToleranceNum);
                    }
                }
            }
        } else if (StringUtils.isNotBlank(getPaperSizeName())) {
            // Parses names such as "8.5 x 11 in", "21x29.7cm" or 8.5" x 11". Group 1 is the width,
            // group 2 the height and group 3 the unit. The optional part between the first number
            // and the x absorbs a unit or an inch mark written after the width.
            String sizeName = "(?:\\w+|\")?";
            String num = "(\\d+\\.*\\d*)";
            String unit = "([a-zA-Z]+|\")";
            String spaces = "\\s*";
            Pattern patt = Pattern.compile("^" + spaces + num + spaces + sizeName + spaces + "[xX]" + spaces + num + spaces + unit  + spaces + "$");

            Matcher m = patt.matcher(getPaperSizeName());

            if (m.find()) {

                logger.debug("Found parsable page size name: " + getPaperSizeName());
                String units = m.group(3).toLowerCase();

                double width = Double.parseDouble(m.group(1)), height = Double.parseDouble(m.group(2));

                double mmPerInch = 25.4;
                // Inches convert at 25.4 mm and truncate: "8.5 x 11 in" gives 215.9 and 279.4,
                // stored as 215 and 279. Centimetres multiply by 10, so "21 x 29.7 cm" gives 210
                // and 297. An unrecognised unit leaves the size CUSTOM and the dimensions
                // untouched.
                if (units.equals("in") || units.equals("\"") || units.startsWith("inch")) {
                    setPaperWidthMM((int) (width * mmPerInch));
                    setPaperHeightMM((int) (height * mmPerInch));

                    _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());

                } else if (units.equals("cm") || units.startsWith("centimet")) {
                    setPaperWidthMM((int) (width * 10));
                    setPaperHeightMM((int) (height * 10));

                    _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());

                } else if (units.equals("mm") || units.startsWith("millimet")) {
                    setPaperWidthMM((int) width);
                    setPaperHeightMM((int) height);
                    _paperSize = PaperSizeEnum.findMatchingSize(getPaperWidthMM(), getPaperHeightMM());
                }
            }
        }

        if (_paperSize.equals(PaperSizeEnum.CUSTOM) && logger.isDebugEnabled()) {
            logger.debug("normalizePaperSize was unable to match paper size from "
                    + "supplied information. Name: " + getPaperSizeName() + " Width: "
                    + getPaperWidthMM() + " Height: " + getPaperHeightMM());
        }

        // A matched standard size replaces the stored dimensions but keeps the original
        // orientation: portrait means height greater than width. If the two orientations disagree,
        // width and height are swapped. Equal dimensions, including both zero, count as not
        // portrait.
        if (!_paperSize.equals(PaperSizeEnum.CUSTOM)) {

            boolean origOrientationUp = getPaperHeightMM() > getPaperWidthMM();
            boolean standardSizeOrientationUp = _paperSize.getHeightMM() > _paperSize.getWidthMM();
            if (origOrientationUp == standardSizeOrientationUp) {
                setPaperHeightMM((int) _paperSize.getHeightMM());
                setPaperWidthMM((int) _paperSize.getWidthMM());
            } else {
                setPaperHeightMM((int) _paperSize.getWidthMM());
                setPaperWidthMM((int) _paperSize.getHeightMM());
            }
        }

        // The name is always overwritten with the resolved size's name, including CUSTOM's name
        // when nothing matched, so the original text is no longer available afterwards.
        setPaperSizeName(_paperSize.getName());
    }

    @CheckForNull
    public synchronized String getClientIP() {
        return _clientIP;
    }

    public synchronized void setClientIP(String clientIP) {
        _clientIP = StringUtils.trimToEmpty(clientIP);
    }

    public synchronized int getTotalColorPages() {
        return _totalColorPages;
    }

    public synchronized void setTotalColorPages(int totalColorPages) {
        _totalColorPages = totalColorPages;
    }

    public synchronized boolean isColorPagesEstimated() {
        return _colorPagesEstimated;
    }

    public synchronized void setColorPagesEstimated(boolean colorPagesEstimated) {
        _colorPagesEstimated = colorPagesEstimated;
    }

    @CheckForNull
    public synchronized String getComment() {
        return _comment;
    }

    public synchronized void setComment(String comment) {
        _comment = comment;
    }

    public synchronized boolean isInvoice() {
        return _invoice;
    }

    public synchronized void setInvoice(boolean invoice) {
        _invoice = invoice;
    }

    @CheckForNull
    public synchronized List<ChargeRate> getChargeRates() {
        return _chargeRates;
    }

    public synchronized void setChargeRates(List<ChargeRate> chargeRates) {
        _chargeRates = chargeRates;
    }

    @CheckForNull
    public synchronized String getOriginalPrinterName() {
        return _originalPrinterName;
    }

    public synchronized void setOriginalPrinterName(String originalPrinterName) {
        // The original printer and server names are stored as given, without trimming, and
        // isRedirected compares them exactly.
        _originalPrinterName = originalPrinterName;
    }

    @CheckForNull
    public synchronized String getOriginalServerName() {
        return _originalServerName;
    }

    public synchronized void setOriginalServerName(String originalServerName) {
        _originalServerName = originalServerName;
    }

    /**
     * A redirect needs both original names; it is true when either differs from the current server
     * or printer. Unlike isDuplicateEvent, this check is case-sensitive.
     */
    public synchronized boolean isRedirected() {
        if (getOriginalServerName() == null || getOriginalPrinterName() == null) return false;
        return !getOriginalServerName().equals(getServerName()) || !getOriginalPrinterName().equals(getPrinterName());
    }

    public synchronized PrintJobType getPrintJobType() {
        return _printJobType;
    }

    public synchronized void setPrintJobType(PrintJobType printJobType) {
        _printJobType = printJobType;
    }

    @CheckForNull
    public synchronized PrintJobProtocol getProtocol() {
        return _protocol;
    }

    public synchronized void setProtocol(PrintJobProtocol protocol) {
        _protocol = protocol;
    }

    @CheckForNull
    public synchronized String getWebPrintUID() {
        return _webPrintUID;
    }

    public synchronized void setWebPrintUID(String webPrintUID) {
        _webPrintUID = webPrintUID;
    }

    public synchronized boolean isWebPrintJob() {
        return _protocol == PrintJobProtocol.WEB_PRINT;
    }

    @CheckForNull
    public Long getPaymentTransactionId() {
        return _paymentTransactionId;
    }

    public void setPaymentTransactionId(Long paymentTransactionId) {
        this._paymentTransactionId = paymentTransactionId;
    }

    @CheckForNull
    public List<Long> getUsageTransactionIds() {
        return _usageTransactionIds;
    }

    public void setUsageTransactionIds(List<Long> usageTransactionIds) {
        this._usageTransactionIds = usageTransactionIds;
    }

    /**
     * A compact form for log lines, without counts, paper or charging details.
     */
    public synchronized String toShortString() {
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
        tsb.append("jobID", getJobID()).append("type", getPrintJobType()).append("server",
                getServerName()).append("printer", getPrinterName()).append("user", getAssociatedUser()).append("time",
                getEventTime()).append("doc-name", getDocumentName());

        return tsb.toString();
    }

    @Override
    public synchronized String toString() {
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);

        if (isPreNotification()) {
            tsb.append("pre-notification");
        }

        if (isAlreadyCompleted()) {
            tsb.append("already-completed");
        }

        tsb.append("jobID", getJobID());

        tsb.append("eventID", getEventID());

        if (getPrintJobType() != PrintJobType.PRINT) {
            tsb.append("type", getPrintJobType());
        }

        tsb.append("server", getServerName()).append("printer", getPrinterName()).append("user", getAssociatedUser());

        if (getOriginalServerName() != null) {
            tsb.append("orig-server", getOriginalServerName());
            tsb.append("orig-printer", getOriginalPrinterName());
        }

        tsb.append("client-machine", getClientMachine()).append("client-ip", getClientIP()).append("time",
                getEventTime()).append("pages", getTotalPages()).append("color-pages",
                getTotalColorPages()).append("color-pages-estimated", isColorPagesEstimated()).append("copies",
                getCopies()).append("cost", getCost()).append("duplex", isDuplex()).append("gray-scale",
                isGrayScale()).append("paper-size-name", getPaperSizeName()).append("paper-width",
                getPaperWidthMM()).append("paper-height", getPaperHeightMM()).append("lang",
                getPrinterLanguage()).append("doc-name", getDocumentName()).append("doc-size",
                getDocumentSizeKB()).append("spooler-type", getSpoolerType());

        if (StringUtils.isNotBlank(getSpoolerInfo())) {
            tsb.append("spooler-info", getSpoolerInfo());
        }

        if (isConvertingToDuplex()) {
            tsb.append("convert-duplex");
        }
        if (isConvertingToGrayscale()) {
            tsb.append("convert-grayscale");
        }
        if (isChangingNumberOfCopies()) {
            tsb.append("changing-copies");
        }

        if (StringUtils.isNotBlank(getComment())) {
            tsb.append("comment", getComment());
        }

        tsb.append("invoice", isInvoice());

        if (getChargeRates() != null) {
            tsb.append("charge-rates", _chargeRates);
        }


        if (getProtocol() != null) {
            tsb.append("protocol", getProtocol());
        }

        if (StringUtils.isNotBlank(getWebPrintUID())) {
            tsb.append("web-print-uid", getWebPrintUID());
        }

        if (getPaymentTransactionId() != null) {
            tsb.append("paymentTransactionId", getPaymentTransactionId());
        }

        if (getUsageTransactionIds() != null) {
            tsb.append("usageTransactionIds", getUsageTransactionIds());
        }

        return tsb.toString();
    }

    public synchronized PersonalOrSharedEnum getChargedTo() {
        return _chargedTo;
    }

    /**
     * The shared account already recorded, if any, is kept, so getLegacyAssociatedAccount can
     * still return it.
     */
    public synchronized void chargeToPersonal() {
        if (logger.isDebugEnabled()) {
            logger.debug("Charge to personal.");
        }
        _chargedTo = PersonalOrSharedEnum.PERSONAL;
    }

    /**
     * Rejects a null account with NullPointerException and a non-shared account with
     * IllegalArgumentException, before any state changes.
     */
    public synchronized void chargeToSharedAccount(Account sharedAccount) {
        Preconditions.checkNotNull(sharedAccount, "sharedAccount must not be null");
        Preconditions.checkArgument(sharedAccount.isSharedAccount(), "must be a shared account");
        if (logger.isDebugEnabled()) {
            logger.debug("Charge to shared account: " + sharedAccount);
        }
        _chargedTo = PersonalOrSharedEnum.SHARED;
        _sharedAccount = sharedAccount;
    }

    /**
     * Records the shared account for association while the charge stays personal. The debug
     * message is written before validation, so it appears even for a rejected account.
     */
    public synchronized void associateWithSharedChargeToPersonal(Account sharedAccount) {
        if (logger.isDebugEnabled()) {
            logger.debug("Associate with shared: " + sharedAccount + ", charge to personal.");
        }
        Preconditions.checkNotNull(sharedAccount, "sharedAccount must not be null");
        Preconditions.checkArgument(sharedAccount.isSharedAccount(), "must be a shared account");

        _chargedTo = PersonalOrSharedEnum.PERSONAL;
        _sharedAccount = sharedAccount;
    }

    @CheckForNull
    public synchronized List<AccountTypeEnum> getPersonalAccountPriority() {
        return _personalAccountPriority;
    }


    /**
     * Null is accepted and clears the priority. The list is stored by reference, so later changes
     * by the caller show through.
     */
    public synchronized void setPersonalAccountPriority(List<AccountTypeEnum> personalAccountPriority) {
        validatePersonalAccountPriority(personalAccountPriority);
        if (logger.isDebugEnabled()) {
            logger.debug("Change personal account priority: " + personalAccountPriority);
        }
        this._personalAccountPriority = personalAccountPriority;
    }

    @CheckForNull
    public synchronized Date getPrintedAt() {
        return _printedAt;
    }

    public synchronized void setPrintedAt(Date printedAt) {
        this._printedAt = printedAt;
    }

    private void validatePersonalAccountPriority(List<AccountTypeEnum> personalAccountPriority) {
        if (personalAccountPriority == null) return;

        // Every entry must be non-null and a user account; otherwise Preconditions throws
        // IllegalArgumentException and the field is left unchanged.
        Preconditions.checkArgument(Iterables.all(personalAccountPriority, new Predicate<AccountTypeEnum>() {
            @Override
            public boolean apply(AccountTypeEnum input) {
                return input != null && input.isUserAccount();
            }
        }), "Accounts must all be user accounts.");
    }

    @CheckForNull
    public synchronized Account getSharedAccount() {
        return _sharedAccount;
    }

    @Deprecated
    @CheckForNull
    public synchronized Account getLegacyAccountToCharge(User user) {
        if (getChargedTo() == PersonalOrSharedEnum.PERSONAL) {
            return user.getBuiltInUserAccount();
        }

        return getSharedAccount();

    }

    @Deprecated
    public synchronized Account getLegacyAssociatedAccount(User user) {
        if (getSharedAccount() != null) {
            return getSharedAccount();
        }

        return user.getBuiltInUserAccount();
    }

    /**
     * Does nothing when the job is already grayscale, so the converting flag is set only when a
     * real change happens. Color pages drop to 0 and are no longer estimated.
     */
    public synchronized void convertToGrayscale() {
        if (isGrayScale()) {
            logger.debug("Job already grayscale, do not convert.");
        } else {
            _convertingToGrayscale = true;
            setGrayScale(true);
            setTotalColorPages(0);
            setColorPagesEstimated(false);
        }
    }

    /**
     * Skips jobs already in duplex and jobs with exactly one page per copy, where duplex would
     * save nothing.
     */
    public synchronized void convertToDuplex() {
        if (isDuplex()) {
            logger.debug("Job already duplex, do not convert.");
            return;
        } else if (getPagesPerCopy() == 1) {
            return;
        }

        _convertingToDuplex = true;
        setDuplex(true);
    }

    /**
     * Rescales the totals by the copy change. For example, 3 copies with 12 pages and 6 color
     * pages have 4 and 2 per copy; converting to 5 copies adds 2 × 4 and 2 × 2, giving 20 and 10.
     * A count of zero or below throws IllegalArgumentException.
     */
    public synchronized void convertToNumberOfCopies(final int numCopies) {
        Preconditions.checkArgument(numCopies > 0);

        int originalCopies = getCopies();
        if (originalCopies == numCopies) {
            return;
        }

        // Overwritten on every real conversion, so after two conversions it holds the intermediate
        // count, not the first one.
        _originalCopies = originalCopies;

        int copiesDelta = numCopies - originalCopies;
        // The totals must change before setCopies, because the per-copy values divide by the
        // current copy count; changing copies first would use the new count.
        setTotalPages(getTotalPages() + (getPagesPerCopy() * copiesDelta));
        setTotalColorPages(getTotalColorPages() + (getColorPagesPerCopy() * copiesDelta));
        setCopies(numCopies);
    }
}

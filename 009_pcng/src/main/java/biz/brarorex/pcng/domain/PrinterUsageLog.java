/*
 * Records one print job as a usage-log entry on top of AbstractUsageLog. It holds the job's page
 * counts, paper, colour and duplex details, the charged and associated accounts, and the refund,
 * hardware-check and archive state. The five-argument constructor stores the printer, user and
 * accounts, then copies the job details out of a PrintEvent and resets the outcome flags. Setters
 * cut free-text fields to 255 characters and clamp paper dimensions below zero to 0. Archive state
 * is packed into one string that getArchiveInfo and setArchiveInfo decode and encode, and
 * dimensionsToString formats the paper size as inches or millimetres depending on the locale.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PrinterUsageLog
    extends AbstractUsageLog
{
    @Nullable
    private Printer _printer;

    @CheckForNull
    private String _jobID;

    @CheckForNull
    private String _documentName;

    private int _totalPages;

    private int _totalSheets;

    private int _copies;

    @CheckForNull
    private String _clientMachine;

    @Nullable
    private PaperSizeEnum _paperSize;

    private int _paperHeightMM;

    private int _paperWidthMM;

    @CheckForNull
    private String _printerLanguage;

    private int _documentSizeKB;

    @CheckForNull
    private PrintDeniedReasonEnum _deniedReason;

    private boolean _duplex;

    private boolean _grayScale;

    private boolean _producedPaper;

    private boolean _cancelled;

    private int _totalColorPages;

    private boolean _colorPagesEstimated;

    /**
     * Starts as PRINT, but setJobType accepts any value, so a caller can replace it with another
     * type or with null.
     */
    private PrintJobType _jobType = PrintJobType.PRINT;

    @CheckForNull
    private PrintJobProtocol _protocol;

    private boolean _replayed;

    @CheckForNull
    private String _signature;

    @Nullable
    private Account _chargedToAccount;

    private boolean _invoiced;

    @CheckForNull
    private String _comment;

    private double _originalUsageCost;

    /**
     * This refund status lives in this class and is separate from the superclass's fully-refunded
     * flag; setRefunded changes only that flag, not this field.
     */
    private RefundStatusEnum _refundStatus = RefundStatusEnum.NOT_REFUNDED;

    @CheckForNull
    private RefundRequest _refundRequest;

    /**
     * Remains NOT_CHECKED unless setHardwareCheckStatus changes it; populateFromPrintEvent does
     * not touch it.
     */
    private HardwareCheckStatus _hardwareCheckStatus = HardwareCheckStatus.NOT_CHECKED;

    @CheckForNull
    private HardwareCheck _hardwareCheck;

    @CheckForNull
    private String _jobUid;

    /** Only intended to be accessed via getter and setter methods */
    @CheckForNull
    private String _archiveStatusStr;

    /**
     * Standard reciprocal of 25.4 mm per inch; dimensionsToString multiplies millimetre sizes by
     * it to get inches.
     */
    private static final double INCHES_PER_MM = 0.0393700787;

    /**
     * Public limit that setDocumentName enforces by keeping only the first 255 characters.
     */
    public static final int MAX_DOCUMENT_NAME_LENGTH = 255;

    private static final int MAX_CLIENT_MACHINE_NAME_LENGTH = 255;

    private static final int MAX_COMMENT_LENGTH = 255;


    /**
     * Builds an empty log whose fields keep their declared defaults; nothing is copied from an
     * event.
     */
    public PrinterUsageLog()
    {
    }


    /**
     * Printer, user and accounts are set first; populateFromPrintEvent then fills the rest and
     * dereferences the event, so event must not be null.
     */
    public PrinterUsageLog(Printer printer, User usedByUser, PrintEvent event, Account chargedToAccount, Account associatedAccount)
    {
        setPrinter(printer);
        setUsedByUser(usedByUser);
        setChargedToAccount(chargedToAccount);
        setAssociatedWithAccount(associatedAccount);
        populateFromPrintEvent(event);
    }


    @Override
    public long getId()
    {
        return super.getId();
    }


    @Override
    public Date getUsageDate()
    {
        return super.getUsageDate();
    }


    @Override
    public Date getUsageDay()
    {
        return super.getUsageDay();
    }


    @Override
    public User getUsedByUser()
    {
        return super.getUsedByUser();
    }


    /**
     * This account is stored in this class, apart from the associated account that the superclass
     * holds.
     */
    @Deprecated
    public Account getChargedToAccount()
    {
        return _chargedToAccount;
    }


    @Deprecated
    public void setChargedToAccount(Account account)
    {
        _chargedToAccount = account;
    }


    @Override
    public double getUsageCost()
    {
        return super.getUsageCost();
    }


    @Override
    public boolean isUsageAllowed()
    {
        return super.isUsageAllowed();
    }


    public Printer getPrinter()
    {
        return _printer;
    }


    public void setPrinter(Printer printer)
    {
        _printer = printer;
    }


    @CheckForNull
    public String getJobID()
    {
        return _jobID;
    }


    public void setJobID(String jobID)
    {
        _jobID = jobID;
    }


    @CheckForNull
    public String getDocumentName()
    {
        return _documentName;
    }


    public void setDocumentName(String documentName)
    {
        // StringUtils.left returns null for null and cuts longer text, so a 300-character name
        // keeps only its first 255 characters.
        _documentName = StringUtils.left(documentName, MAX_DOCUMENT_NAME_LENGTH);
    }


    @CheckForNull
    public String getClientMachine()
    {
        return _clientMachine;
    }


    public void setClientMachine(String clientMachine)
    {
        // Same rule as the document name: null stays null, and anything over 255 characters is
        // cut.
        _clientMachine = StringUtils.left(clientMachine, MAX_CLIENT_MACHINE_NAME_LENGTH);
    }


    public int getTotalPages()
    {
        return _totalPages;
    }


    public void setTotalPages(int totalPages)
    {
        _totalPages = totalPages;
    }


    public int getTotalSheets()
    {
        return _totalSheets;
    }


    public void setTotalSheets(int totalSheets)
    {
        _totalSheets = totalSheets;
    }


    public int getCopies()
    {
        return _copies;
    }


    public void setCopies(int copies)
    {
        _copies = copies;
    }


    public PaperSizeEnum getPaperSize()
    {
        return _paperSize;
    }


    public void setPaperSize(PaperSizeEnum paperSize)
    {
        _paperSize = paperSize;
    }


    public int getPaperHeightMM()
    {
        return _paperHeightMM;
    }


    /**
     * Sets the height of the paper in millimeters.  If &lt;= 0 is given,
     * the value is set to 0.
     *
     * @param paperHeightMM the new height
     */
    public void setPaperHeightMM(int paperHeightMM)
    {
        // Zero and negatives both collapse to 0, so -5 is stored as 0; dimensionsToString treats 0
        // as an unknown size.
        if (paperHeightMM > 0)
        {
            _paperHeightMM = paperHeightMM;
        }
        else
        {
            _paperHeightMM = 0;
        }
    }


    public int getPaperWidthMM()
    {
        return _paperWidthMM;
    }


    /**
     * Sets the width of the paper in millimeters.  If &lt;= 0 is given,
     * the value is set to 0.
     *
     * @param paperWidthMM the new width
     */
    public void setPaperWidthMM(int paperWidthMM)
    {
        if (paperWidthMM > 0)
        {
            _paperWidthMM = paperWidthMM;
        }
        else
        {
            _paperWidthMM = 0;
        }
    }


    @CheckForNull
    public String getPrinterLanguage()
    {
        return _printerLanguage;
    }


    public void setPrinterLanguage(String printerLanguage)
    {
        _printerLanguage = printerLanguage;
    }


    public int getDocumentSizeKB()
    {
        return _documentSizeKB;
    }


    public void setDocumentSizeKB(int documentSizeKB)
    {
        _documentSizeKB = documentSizeKB;
    }


    @CheckForNull
    public PrintDeniedReasonEnum getDeniedReason()
    {
        return _deniedReason;
    }


    public void setDeniedReason(PrintDeniedReasonEnum deniedReason)
    {
        _deniedReason = deniedReason;
    }


    public boolean isDuplex()
    {
        return _duplex;
    }


    public void setDuplex(boolean duplex)
    {
        _duplex = duplex;
    }


    public boolean isGrayScale()
    {
        return _grayScale;
    }


    public void setGrayScale(boolean grayScale)
    {
        _grayScale = grayScale;
    }


    /**
     * Indicates whether paper was actually produced.
     *
     * @deprecated Use {@link #getProducedPaper()} instead.
     */
    @Deprecated
    public boolean isPrinted()
    {
        // Reads the same field as getProducedPaper, so both methods always agree.
        return _producedPaper;
    }


    /**
     * Updates whether paper was actually produced.
     *
     * @deprecated Use {@link #setProducedPaper(boolean)} instead.
     */
    @Deprecated
    public void setPrinted(boolean printed)
    {
        _producedPaper = printed;
    }


    /**
     * Indicates whether paper was produced for this usage log.
     */
    public boolean getProducedPaper()
    {
        return _producedPaper;
    }


    /**
     * Marks this usage log as having produced paper (or not).
     */
    public void setProducedPaper(boolean producedPaper)
    {
        _producedPaper = producedPaper;
    }


    public boolean isCancelled()
    {
        return _cancelled;
    }


    public void setCancelled(boolean cancelled)
    {
        _cancelled = cancelled;
    }


    /**
     * @return true if the job has been refunded.
     * @deprecated Use {@link AbstractUsageLog#isFullyRefunded()} instead
     */
    @Deprecated
    public boolean isRefunded()
    {
        // Delegates to the superclass flag; _refundStatus in this class is not consulted.
        return super.isFullyRefunded();
    }


    /**
     * Sets whether or not the usage log was refunded.
     *
     * @param refunded true if the refund was granted
     * @deprecated Use {@link AbstractUsageLog#setFullyRefunded(boolean)} instead
     */
    @Deprecated
    public void setRefunded(boolean refunded)
    {
        // Changes only the superclass flag and leaves _refundStatus and _refundRequest as they
        // are.
        super.setFullyRefunded(refunded);
    }


    @Override
    public Account getAssociatedWithAccount()
    {
        return super.getAssociatedWithAccount();
    }


    @Override
    public void setAssociatedWithAccount(Account associatedWithAccount)
    {
        super.setAssociatedWithAccount(associatedWithAccount);
    }


    public int getTotalColorPages()
    {
        return _totalColorPages;
    }


    public void setTotalColorPages(int totalColorPages)
    {
        _totalColorPages = totalColorPages;
    }


    public boolean isColorPagesEstimated()
    {
        return _colorPagesEstimated;
    }


    public void setColorPagesEstimated(boolean colorPagesEstimated)
    {
        _colorPagesEstimated = colorPagesEstimated;
    }


    @CheckForNull
    public PrintJobType getJobType()
    {
        // Starts as PRINT, but setJobType accepts null, so callers should be ready for a null
        // here.
        return _jobType;
    }


    public void setJobType(PrintJobType jobType)
    {
        _jobType = jobType;
    }


    /**
     * Return a standard string indicating the usage type.
     *
     * @return "PRINT"
     */
    public String getUsageType()
    {
        // Returns the fixed string whatever _jobType holds.
        return "PRINT";
    }


    public boolean isInvoiced()
    {
        return _invoiced;
    }


    public void setInvoiced(boolean invoiced)
    {
        _invoiced = invoiced;
    }


    @CheckForNull
    public String getComment()
    {
        return _comment;
    }


    public void setComment(String comment)
    {
        // Comments built by populateFromPrintEvent can run past 255 characters; anything beyond
        // that is dropped here.
        _comment = StringUtils.left(comment, MAX_COMMENT_LENGTH);
    }


    @CheckForNull
    public PrintJobProtocol getProtocol()
    {
        return _protocol;
    }


    public void setProtocol(PrintJobProtocol protocol)
    {
        _protocol = protocol;
    }


    public double getOriginalUsageCost()
    {
        // Kept apart from the superclass usage cost; the event constructor sets both to the
        // event's cost.
        return _originalUsageCost;
    }


    public void setOriginalUsageCost(double originalUsageCost)
    {
        _originalUsageCost = originalUsageCost;
    }


    public RefundStatusEnum getRefundStatus()
    {
        return _refundStatus;
    }


    public void setRefundStatus(RefundStatusEnum refundStatus)
    {
        _refundStatus = refundStatus;
    }


    @CheckForNull
    public RefundRequest getRefundRequest()
    {
        return _refundRequest;
    }


    public void setRefundRequest(RefundRequest refundRequest)
    {
        _refundRequest = refundRequest;
    }


    /**
     * Indicates if this event was the result of replaying a print job rather
     * than an actual print.
     */
    public boolean isReplayed()
    {
        return _replayed;
    }


    /**
     * Indicates if this event was the result of replaying a print job rather
     * than an actual print.
     */
    public void setReplayed(boolean replayed)
    {
        _replayed = replayed;
    }


    @CheckForNull
    public String getSignature()
    {
        return _signature;
    }


    public void setSignature(String signature)
    {
        _signature = signature;
    }


    public HardwareCheckStatus getHardwareCheckStatus()
    {
        return _hardwareCheckStatus;
    }


    public void setHardwareCheckStatus(HardwareCheckStatus hardwareCheckStatus)
    {
        _hardwareCheckStatus = hardwareCheckStatus;
    }


    @CheckForNull
    public HardwareCheck getHardwareCheck()
    {
        return _hardwareCheck;
    }


    public void setHardwareCheck(HardwareCheck hardwareCheck)
    {
        _hardwareCheck = hardwareCheck;
    }


    @CheckForNull
    public String getJobUid()
    {
        return _jobUid;
    }


    public void setJobUid(String jobUid)
    {
        _jobUid = jobUid;
    }


    public ArchiveManager.ArchiveInfo getArchiveInfo()
    {
        // Decoding: null or "" gives ARCHIVING_DISABLED. A value starting with "#" is parsed by
        // ArchiveStatus.getFromDBString, with no path. Any other value counts as an archive path
        // with status Archived, so "/store/job1" yields Archived with path "/store/job1".
        String s = _archiveStatusStr;

        if (s == null || s.length() == 0)
        {
            return ArchiveManager.ArchiveInfo.ARCHIVING_DISABLED;
        }
        else if (s.startsWith("#"))
        {
            return new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.getFromDBString(s), null);
        }
        else
        {
            return new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.Archived, s);
        }
    }


    public void setArchiveInfo(ArchiveManager.ArchiveInfo info)
    {
        // A null info throws NullPointerException here, before any field is changed.
        Preconditions.checkNotNull(info);

        // Stores the path for archived jobs and the status's DB string otherwise. For
        // getArchiveInfo to read the value back the same way, a status string must start with "#"
        // and a path must not.
        if (info.isArchived())
        {
            _archiveStatusStr = info.getArchivePath();
        }
        else
        {
            _archiveStatusStr = info.getStatus().getDBString();
        }
    }


    /**
     * Returns the unparsed archive status value as stored.
     * Normally, you should call the convinience method {@link #getArchiveInfo()} to
     * obtain proper ArchiveManager.ArchiveInfo instance.
     */
    @CheckForNull
    @Deprecated
    public String getArchiveStatusFromDB()
    {
        // Returns the raw packed string without the decoding that getArchiveInfo applies.
        return _archiveStatusStr;
    }


    /**
     * Sets the unparsed archive status value as stored.
     * Normally, you want to call the convinience method {@link #setArchiveInfo(ArchiveManager.ArchiveInfo)}.
     */
    @Deprecated
    public void setArchiveStatusFromDB(String archiveStatusStr)
    {
        // Stores the string unchecked; its form decides how getArchiveInfo later reads it.
        _archiveStatusStr = archiveStatusStr;
    }


    /**
     * Copies the job details from the event, builds the comment, chooses the paper dimensions,
     * sets all three cost fields and the dates, and then forces the outcome flags.
     */
    private void populateFromPrintEvent(PrintEvent event)
    {
        setJobID(event.getJobID());
        // Whatever the event reports as machine or IP is stored, cut to 255 characters.
        setClientMachine(event.getClientMachineOrIp());

        setDocumentName(event.getDocumentName());
        setDuplex(event.isDuplex());
        setGrayScale(event.isGrayScale());
        setTotalPages(event.getTotalPages());
        setTotalSheets(event.getTotalSheets());
        setTotalColorPages(event.getTotalColorPages());
        setColorPagesEstimated(event.isColorPagesEstimated());
        setCopies(event.getCopies());
        setJobType(event.getPrintJobType());
        setProtocol(event.getProtocol());
        // trimToNull turns blank or whitespace-only uids into null and trims others, so " abc "
        // becomes "abc".
        setJobUid(StringUtils.trimToNull(event.getJobUid()));

        // Comment lists the cost-adjusting charge rates, followed by the event's comment
        StringBuilder commentSB = new StringBuilder();
        // A null rate list is skipped. Only rates whose doesRateAdjustCost is true are listed,
        // joined by ", ". With rates A (adjusts), B (does not) and C (adjusts) and event comment
        // "note", the result is "A, C - note", using each rate's toString.
        List<ChargeRate> rates = event.getChargeRates();
        if (rates != null)
        {
            for (ChargeRate rate : rates)
            {
                if (rate.doesRateAdjustCost())
                {
                    if (commentSB.length() > 0)
                    {
                        commentSB.append(", ");
                    }

                    commentSB.append(rate.toString());
                }
            }
        }

        // isNotBlank skips null, empty and whitespace-only comments. The " - " separator is added
        // only when rate text came first.
        if (StringUtils.isNotBlank(event.getComment()))
        {
            if (commentSB.length() > 0)
            {
                commentSB.append(" - ");
            }

            commentSB.append(event.getComment());
        }
        // If no rate adjusts cost and the comment is blank, this stores an empty string, not null.
        setComment(commentSB.toString());

        setInvoiced(event.isInvoice());

        PaperSizeEnum paperSize = event.getPaperSize();
        setPaperSize(paperSize);
        // For a named size with a missing or non-positive event dimension, both dimensions come
        // from the enum. The event's paper size must then be non-null, because getHeightMM is
        // called on it.
        if (paperSize != PaperSizeEnum.CUSTOM &&
                (event.getPaperHeightMM() <= 0 || event.getPaperWidthMM() <= 0))
        {
            // The int cast drops fractions, so an enum height of 279.4 mm is stored as 279.
            setPaperHeightMM((int)paperSize.getHeightMM());
            setPaperWidthMM((int)paperSize.getWidthMM());
        }
        else
        {
            // Used for CUSTOM sizes and for events with both dimensions given. Non-positive values
            // are clamped to 0 by the setters.
            setPaperHeightMM(event.getPaperHeightMM());
            setPaperWidthMM(event.getPaperWidthMM());
        }

        setPrinterLanguage(event.getPrinterLanguage());
        setDocumentSizeKB(event.getDocumentSizeKB());

        // Usage, original and standard cost all start equal to the event's cost.
        setUsageCost(event.getCost());
        setOriginalUsageCost(event.getCost());
        setStandardUsageCost(event.getCost());

        setUsageDate(event.getEventTime());
        // The usage day comes from the same event time, passed through DateTimeUtils.truncateTime.
        setUsageDay(DateTimeUtils.truncateTime(event.getEventTime()));

        setReplayed(event.isReplayedPrint());

        // These flags are set the same way for every event, whatever it reports. _deniedReason is
        // left as it was, so it stays null after construction.
        setUsageAllowed(true);
        setProducedPaper(true);
        setCancelled(false);
        setFullyRefunded(false);
    }


    /**
     * locale must be non-null once both dimensions are positive, because its country is read.
     */
    public String dimensionsToString(Locale locale)
    {
        // If either dimension is zero or less, the CUSTOM label is shown instead of a measured size.
        if (getPaperWidthMM() <= 0 || getPaperHeightMM() <= 0)
        {
            return PaperSizeEnum.CUSTOM.toString();
        }

        StringBuilder sb = new StringBuilder();

        // Only the country code is compared, so any locale with country US or CA, in any language,
        // gets inches. A locale with no country falls through to millimetres.
        if (locale.getCountry().equals(Locale.US.getCountry()) ||
            locale.getCountry().equals(Locale.CANADA.getCountry()))
        {
            // For 216 x 279 mm, w is about 8.50 and h about 10.98 before Formatter renders each to
            // one place.
            double w = getPaperWidthMM() * INCHES_PER_MM;
            double h = getPaperHeightMM() * INCHES_PER_MM;
            sb.append(Formatter.formatNumber(w, 1, locale)).append("\" x ");
            sb.append(Formatter.formatNumber(h, 1, locale)).append("\"");
        }
        else
        {
            // Millimetres are printed as whole numbers using the locale's number format, giving
            // for example "210mm x 297mm".
            sb.append(Formatter.formatInteger(getPaperWidthMM(), locale)).append("mm x ");
            sb.append(Formatter.formatInteger(getPaperHeightMM(), locale)).append("mm");
        }

        return sb.toString();
    }


    @Override
    public String toString()
    {
        // Builds on the superclass's createToStringBuilder. The printer is appended through its
        // own toString.
        return createToStringBuilder()
            .append("id", getId())
            .append("jobID", getJobID())
            .append("date", getUsageDate())
            .append("user", getUsedByUser())
            .append("cost", getUsageCost())
            .append("totalPages", getTotalPages())
            .append("totalSheets", getTotalSheets())
            .append("deniedReason", getDeniedReason())
            .append("cancelled", isCancelled())
            .append("hwCheckStatus", getHardwareCheckStatus())
            .append("printer", getPrinter())
            .toString();
    }
}

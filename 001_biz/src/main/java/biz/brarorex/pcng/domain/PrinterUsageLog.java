/*
 * Records one device usage as a database row: a print, copy, scan or fax job, with its page and
 * sheet counts, paper size, costs, accounts charged, refund and hardware-check state, and where
 * the job was archived. A print is built by the public constructor, which sets the printer, queue,
 * user and accounts and then copies the job details from a PrintEvent. Copy, scan and fax logs
 * come from three factories that share one builder of fixed defaults. The grouped setters near the
 * end then fill the paper, page and cost fields together. Mapping annotations sit on the getters,
 * and some getters override the base class only to add column mappings. Archive state is kept in
 * one string column that holds either an archive path or a status code that begins with '#'.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.persistence.hibernate.types.HardwareCheckStatusType;
import biz.brarorex.pcng.persistence.hibernate.types.PaperSizeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrintDeniedReasonUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrintJobProtocolUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrintJobTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.RefundStatusUserType;
import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

@Entity
@Table(name = "tbl_printer_usage_log", indexes =
        {
                @Index(name = "ix_printer_usage_log_date",    columnList = "usage_date"),
                @Index(name = "ix_printer_usage_log_user",    columnList = "used_by_user_id"),
                @Index(name = "ix_printer_usage_log_account", columnList = "charged_to_account_id"),
                @Index(name = "ix_printer_usage_log_printer", columnList = "printer_id"),
                @Index(name = "ix_printer_usage_log_job_id",  columnList = "job_id"),
                @Index(name = "ix_printer_usage_log_assoc_account", columnList = "assoc_with_account_id"),
                @Index(name = "ix_printer_usage_log_ref_req", columnList = "refund_request_id"),
                @Index(name = "ix_print_hw_check_status", columnList = "hardware_check_status"),
                @Index(name = "ix_printer_usage_log_hw_check", columnList = "hardware_check_id"),
                @Index(name = "ix_printer_usage_log_job_uid", columnList = "job_uid")
        }
)
public class PrinterUsageLog extends AbstractUsageLog {

  private static final long serialVersionUID = -3450183223552080295L;

  // The device the usage is charged against; its getter maps it to a printer_id column that must
  // not be null.
  @Nullable
  private Printer _printer;

  // Optional second printer, mapped to original_printer_id; the constructor takes it as its last
  // argument.
  @Nullable
  private Printer _originalPrinter;

  // Typed as Printer and not PrintQueue: the constructor stores printQueue.unwrap() here, or null
  // when no queue is given.
  @Nullable
  private Printer printQueue;

  @Nullable
  private String    _jobID;

  @Nullable
  private String    _documentName;

  private int    _totalPages;

  private int    _totalSheets;

  private int    _copies;

  @Nullable
  private String _clientMachine;

  // Has no default and maps to a column that is not nullable. The factories leave it null, so it
  // must be set, for example through setPaperSize(PaperSizeEnum, boolean), before the row is
  // written.
  private PaperSizeEnum _paperSize;

  /**
   * Height of the paper in mm.
   */
  private int _paperHeightMM;

  /**
   * Width of the paper in mm.
   */
  private int _paperWidthMM;

  // Stored as given, with no truncation; its column holds 50 characters.
  @Nullable
  private String _printerLanguage;

  private int _documentSizeKB;

  // The factories set ALLOWED. The constructor path does not set it, so a log built from a
  // PrintEvent keeps null here.
  @Nullable
  private PrintDeniedReasonEnum _deniedReason;

  private boolean _duplex;

  private boolean _grayScale;

  // One field backs two views: the deprecated mapped isPrinted and the transient getProducedPaper.
  private boolean _producedPaper;

  private boolean _cancelled;

  private int _totalColorPages;

  private boolean _colorPagesEstimated;

  // Defaults to PRINT. Both the constructor path and the factories overwrite it.
  private PrintJobType _jobType = PrintJobType.PRINT;

  @Nullable
  private PrintJobProtocol _protocol;

  private boolean _replayed;

  @Nullable
  private String _signature;

  @Nullable
  private Account _chargedToAccount;

  private boolean _invoiced;

  @Nullable
  private String _comment;

  // The constructor and setCosts set it to the same value as the usage and standard costs.
  private double _originalUsageCost;

  private RefundStatusEnum _refundStatus = RefundStatusEnum.NOT_REFUNDED;

  @Nullable
  private RefundRequest _refundRequest;

  // New logs start as NOT_CHECKED until a caller sets another status.
  private HardwareCheckStatus _hardwareCheckStatus = HardwareCheckStatus.NOT_CHECKED;

  @Nullable
  private HardwareCheck _hardwareCheck;

  // The constructor stores it trimmed, and turns a blank uid into null.
  @Nullable
  private String _jobUid;

  // Raw value of the archive_path column. It holds either an archive path or a status string that
  // starts with '#'; getArchiveInfo decodes it.
  @Nullable
  private String _archiveStatusStr;

  private int _duplexPages;

  private boolean _offlineUsage;

  @Nullable
  private ScanAction _scanAction;

  // Millimetres times this factor gives inches, e.g. 297 mm × 0.03937 ≈ 11.69 in.
  private static final double INCHES_PER_MM = 0.0393700787;

  // setDocumentName cuts longer names to this many characters, and it is public so other code can
  // check names against the same limit.
  public static final int MAX_DOCUMENT_NAME_LENGTH = 255;

  private static final int MAX_CLIENT_MACHINE_NAME_LENGTH = 255;

  private static final int MAX_COMMENT_LENGTH = 255;

  // No-argument constructor that JPA needs to build instances; every field keeps its declared
  // default.
  public PrinterUsageLog() {}

  // Relations are set first, and populateFromPrintEvent then copies job data, costs, dates and
  // flags from the event. The event must not be null, since its getters are called straight away.
  // A null printQueue stores null and is not unwrapped.
  public PrinterUsageLog(Printer printer, @Nullable PrintQueue printQueue, User usedByUser, PrintEvent event,
          Account chargedToAccount, Account associatedAccount, Printer originalPrinter) {
    setPrinter(printer);
    setPrintQueue(printQueue == null ? null : printQueue.unwrap());
    setUsedByUser(usedByUser);
    setChargedToAccount(chargedToAccount);
    setAssociatedWithAccount(associatedAccount);
    setOriginalPrinter(originalPrinter);
    populateFromPrintEvent(event);
  }

  // Identical to forScanJob and forFaxJob except for the job type passed to createUsageLog.
  public static PrinterUsageLog forCopyJob(final Printer printer, final User user, final Account chargedAccount,
                                           final Account associatedAccount, final Date usageDate, final boolean producedPaper,
                                           @Nullable final String comment, final boolean invoiced, final int copies) {
    return createUsageLog(PrintJobType.COPY, printer, user, chargedAccount, associatedAccount, usageDate, producedPaper,
            comment, invoiced, copies);
  }

  public static PrinterUsageLog forScanJob(final Printer printer, final User user, final Account chargedAccount,
                                           final Account associatedAccount, final Date usageDate, final boolean producedPaper,
                                           @Nullable final String comment, final boolean invoiced, final int copies) {
    return createUsageLog(PrintJobType.SCAN, printer, user, chargedAccount, associatedAccount, usageDate, producedPaper,
            comment, invoiced, copies);
  }

  public static PrinterUsageLog forFaxJob(final Printer printer, final User user, final Account chargedAccount,
                                          final Account associatedAccount, final Date usageDate, final boolean producedPaper,
                                          @Nullable final String comment, final boolean invoiced, final int copies) {
    return createUsageLog(PrintJobType.FAX, printer, user, chargedAccount, associatedAccount, usageDate, producedPaper,
            comment, invoiced, copies);
  }

  // Fills a log that has no PrintEvent. Client machine, job ID and printer language become empty
  // strings, not null. Sizes and costs are zero, the log is marked allowed and not refunded, and
  // the usage day is derived from the usage date. Paper size, page counts, document name and costs
  // are left at their defaults; the grouped setters near the end of the class set them.
  private static PrinterUsageLog createUsageLog(final PrintJobType jobType, final Printer printer, final User user,
                                                final Account chargedAccount, final Account associatedAccount, final Date usageDate, final boolean producedPaper,
                                                @Nullable final String comment, final boolean invoiced, final int copies) {
    PrinterUsageLog usageLog = new PrinterUsageLog();
    usageLog.setJobType(jobType);
    usageLog.setAssociatedWithAccount(associatedAccount);
    usageLog.setCancelled(false);
    usageLog.setChargedToAccount(chargedAccount);
    usageLog.setClientMachine("");
    usageLog.setCopies(copies);
    usageLog.setDeniedReason(PrintDeniedReasonEnum.ALLOWED);
    usageLog.setDocumentSizeKB(0);
    usageLog.setJobID("");
    usageLog.setProducedPaper(producedPaper);
    usageLog.setPrinter(printer);
    usageLog.setPrinterLanguage("");
    usageLog.setFullyRefunded(false);
    usageLog.setStandardUsageCost(0);
    usageLog.setUsageCost(0);
    usageLog.setUsageAllowed(true);
    usageLog.setUsageDate(usageDate);
    // Reads the usage date back after it was set, so this line must stay below setUsageDate;
    // truncateTime reduces the date to its day.
    usageLog.setUsageDay(DateTimeUtils.truncateTime(usageLog.getUsageDate()));
    usageLog.setUsedByUser(user);
    // trimToEmpty turns a null or blank comment into "", so factory logs never store a null
    // comment.
    usageLog.setComment(StringUtils.trimToEmpty(comment));
    usageLog.setInvoiced(invoiced);
    return usageLog;
  }

  // Overridden only to carry the id mapping. The table generator keeps its counter in the
  // tbl_sequences row keyed tbl_printer_usage_log and reserves 1000 ids on each read, so ids can
  // jump between blocks.
  @Override
  @Id
  @Column(name = "printer_usage_log_id")
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
  @TableGenerator(name = "table-sequence-generator",
      table = "tbl_sequences",
      pkColumnName = "sequence_name",
      pkColumnValue = "tbl_printer_usage_log",
      valueColumnName = "sequence_next_hi_value",
      initialValue = 1000,
      allocationSize = 1000)
  public long getId() {
    return super.getId();
  }

  @Override
  @Column(nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  public Date getUsageDate() {
    return super.getUsageDate();
  }

  // The column is not updatable, so calling setUsageDay on a row that is already saved is never
  // written to the database.
  @Override
  @Column(nullable = false, updatable = false)
  @Temporal(TemporalType.TIMESTAMP)
  public Date getUsageDay() {
    return super.getUsageDay();
  }

  @Override
  @ManyToOne(optional = false, fetch = FetchType.LAZY)
  @JoinColumn(name = "used_by_user_id", foreignKey = @ForeignKey(name = "fk_printer_usage_log_user"))
  public User getUsedByUser() {
    return super.getUsedByUser();
  }

  // With PERSIST and MERGE cascading, saving or merging this log also saves or merges an account
  // that is not yet stored. A charged account is required.
  @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE }, optional = false, fetch = FetchType.LAZY)
  @JoinColumn(name = "charged_to_account_id", foreignKey = @ForeignKey(name = "fk_printer_usage_log_account"))
  @Deprecated
  public Account getChargedToAccount() {
    return _chargedToAccount;
  }

  // Not mapped. It reads the type through the lazy account, which may load it, and it needs a
  // charged account: with none the call throws NullPointerException.
  @Transient
  public AccountTypeEnum getChargedToAccountType() {
    return _chargedToAccount.getAccountType();
  }

  @Deprecated
  public void setChargedToAccount(Account account) {
    _chargedToAccount = account;
  }

  @Override
  @Column(nullable = false)
  public double getUsageCost() {
    return super.getUsageCost();
  }

  // YesNoConverter stores the boolean as a 'Y' or 'N' character, not a numeric flag; the other
  // boolean columns here use it too.
  @Override
  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isUsageAllowed() {
    return super.isUsageAllowed();
  }

  // Lazy, so the printer is loaded only when it is first used; the join column must not be null.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "printer_id", nullable = false, foreignKey = @ForeignKey(name = "fk_printer_usage_log_printer"))
  public Printer getPrinter() {
    return _printer;
  }

  public void setPrinter(Printer printer) {
    _printer = printer;
  }

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "original_printer_id", foreignKey = @ForeignKey(name = "fk_printer_usage_log_ornl_pri"))
  @Nullable
  public Printer getOriginalPrinter() {
    return _originalPrinter;
  }

  public void setOriginalPrinter(Printer printer) {
    _originalPrinter = printer;
  }

  @Column(name = "job_id")
  @Nullable
  public String getJobID() {
    return _jobID;
  }

  public void setJobID(String jobID) {
    _jobID = jobID;
  }

  @Nullable
  public String getDocumentName() {
    return _documentName;
  }

  // StringUtils.left keeps the first 255 characters and passes null through, so a null name stays
  // null.
  public void setDocumentName(String documentName) {
    _documentName = StringUtils.left(documentName, MAX_DOCUMENT_NAME_LENGTH);
  }

  @Nullable
  public String getClientMachine() {
    return _clientMachine;
  }

  // Same 255-character cut as the document name; the factories pass "" and populateFromPrintEvent
  // may pass "".
  public void setClientMachine(String clientMachine) {
    _clientMachine = StringUtils.left(clientMachine, MAX_CLIENT_MACHINE_NAME_LENGTH);
  }

  @Column(nullable = false)
  public int getTotalPages() {
    return _totalPages;
  }

  public void setTotalPages(int totalPages) {
    _totalPages = totalPages;
  }

  @Column(nullable = false)
  public int getTotalSheets() {
    return _totalSheets;
  }

  public void setTotalSheets(int totalSheets) {
    _totalSheets = totalSheets;
  }

  @Column(nullable = false)
  public int getCopies() {
    return _copies;
  }

  public void setCopies(int copies) {
    _copies = copies;
  }

  // Stored as text of up to 20 characters through PaperSizeUserType.
  @Column(nullable = false, length = 20)
  @Type(PaperSizeUserType.class)
  public PaperSizeEnum getPaperSize() {
    return _paperSize;
  }

  public void setPaperSize(PaperSizeEnum paperSize) {
    _paperSize = paperSize;
  }

  @Column(name = "paper_height_mm", nullable = false)
  public int getPaperHeightMM() {
    return _paperHeightMM;
  }

  // Inside this class, a call with an int argument picks this private overload, which stores the
  // value as is, without the rounding and clamp to zero done by the double overload.
  private void setPaperHeightMM(int paperHeightMM) {
    _paperHeightMM = paperHeightMM;
  }

  // Rounds to the nearest millimetre, e.g. 296.8 gives 297. Zero, negative and NaN values all
  // store 0, because NaN > 0 is false.
  public void setPaperHeightMM(double paperHeightMM) {
    if (paperHeightMM > 0) {
      _paperHeightMM = (int) Math.round(paperHeightMM);
    }
    else {
      _paperHeightMM = 0;
    }
  }

  @Column(name = "paper_width_mm", nullable = false)
  public int getPaperWidthMM() {
    return _paperWidthMM;
  }

  private void setPaperWidthMM(int paperWidthMM) {
    _paperWidthMM = paperWidthMM;
  }

  // Same rule as the height setter: 209.6 becomes 210, and any value that is not positive becomes
  // 0.
  public void setPaperWidthMM(double paperWidthMM) {
    if (paperWidthMM > 0) {
      _paperWidthMM = (int) Math.round(paperWidthMM);
    }
    else {
      _paperWidthMM = 0;
    }
  }

  @Column(length = 50)
  @Nullable
  public String getPrinterLanguage() {
    return _printerLanguage;
  }

  public void setPrinterLanguage(@Nullable String printerLanguage) {
    _printerLanguage = printerLanguage;
  }

  @Column(name = "document_size_kb", nullable = false)
  public int getDocumentSizeKB() {
    return _documentSizeKB;
  }

  public void setDocumentSizeKB(int documentSizeKB) {
    _documentSizeKB = documentSizeKB;
  }

  @Column(name = "denied_reason", length = 30)
  @Type(PrintDeniedReasonUserType.class)
  @Nullable
  public PrintDeniedReasonEnum getDeniedReason() {
    return _deniedReason;
  }

  public void setDeniedReason(PrintDeniedReasonEnum deniedReason) {
    _deniedReason = deniedReason;
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isDuplex() {
    return _duplex;
  }

  public void setDuplex(boolean duplex) {
    _duplex = duplex;
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isGrayScale() {
    return _grayScale;
  }

  public void setGrayScale(boolean grayScale) {
    _grayScale = grayScale;
  }

  // Deprecated mapped column for _producedPaper. getProducedPaper reads the same field without a
  // mapping.
  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  @Deprecated
  public boolean isPrinted() {
    return _producedPaper;
  }

  @Deprecated
  public void setPrinted(boolean printed) {
    _producedPaper = printed;
  }

  @Transient
  public boolean getProducedPaper() {
    return _producedPaper;
  }

  public void setProducedPaper(boolean producedPaper) {
    _producedPaper = producedPaper;
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isCancelled() {
    return _cancelled;
  }

  public void setCancelled(boolean cancelled) {
    _cancelled = cancelled;
  }

  // Mapped column that mirrors the base class's fully-refunded flag; reads and writes both go
  // through isFullyRefunded and setFullyRefunded.
  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  @Deprecated
  public boolean isRefunded() {
    return isFullyRefunded();
  }

  @Deprecated
  public void setRefunded(boolean refunded) {
    setFullyRefunded(refunded);
  }

  // Overridden to map the association: it cascades PERSIST and MERGE like the charged account, and
  // its column must not be null.
  @Override
  @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE }, fetch = FetchType.LAZY)
  @JoinColumn(name = "assoc_with_account_id", nullable = false,
      foreignKey = @ForeignKey(name = "fk_printer_usage_log_assoc_account"))
  public Account getAssociatedWithAccount() {
    return super.getAssociatedWithAccount();
  }

  @Override
  public void setAssociatedWithAccount(Account associatedWithAccount) {
    super.setAssociatedWithAccount(associatedWithAccount);
  }

  @Column(nullable = false)
  public int getTotalColorPages() {
    return _totalColorPages;
  }

  public void setTotalColorPages(int totalColorPages) {
    _totalColorPages = totalColorPages;
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isColorPagesEstimated() {
    return _colorPagesEstimated;
  }

  public void setColorPagesEstimated(boolean colorPagesEstimated) {
    _colorPagesEstimated = colorPagesEstimated;
  }

  // The column is nullable, though the field defaults to PRINT and both creation paths set a type.
  @Column(length = 10)
  @Type(PrintJobTypeUserType.class)
  @Nullable
  public PrintJobType getJobType() {
    return _jobType;
  }

  public void setJobType(PrintJobType jobType) {
    _jobType = jobType;
  }

  // Returns "PRINT" for every job type, copy, scan and fax included; getJobType is the field that
  // tells them apart.
  @Override
  @Transient
  public String getUsageType() {
    return "PRINT";
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isInvoiced() {
    return _invoiced;
  }

  public void setInvoiced(boolean invoiced) {
    _invoiced = invoiced;
  }

  @Column(name = "job_comment")
  @Nullable
  public String getComment() {
    return _comment;
  }

  // Keeps at most 255 characters, so a long comment built from charge rates is cut at that length.
  public void setComment(String comment) {
    _comment = StringUtils.left(comment, MAX_COMMENT_LENGTH);
  }

  @Column(length = 20)
  @Type(PrintJobProtocolUserType.class)
  @Nullable
  public PrintJobProtocol getProtocol() {
    return _protocol;
  }

  // Set from the event by the constructor, with MOBILITY_PRINT taking precedence; the factories
  // leave it null.
  public void setProtocol(PrintJobProtocol protocol) {
    _protocol = protocol;
  }

  @Column(nullable = false)
  public double getOriginalUsageCost() {
    return _originalUsageCost;
  }

  public void setOriginalUsageCost(double originalUsageCost) {
    _originalUsageCost = originalUsageCost;
  }

  @Column(nullable = false, length = 6)
  @Type(RefundStatusUserType.class)
  public RefundStatusEnum getRefundStatus() {
    return _refundStatus;
  }

  public void setRefundStatus(RefundStatusEnum refundStatus) {
    _refundStatus = refundStatus;
  }

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "refund_request_id", foreignKey = @ForeignKey(name = "fk_printer_usage_log_ref_req"))
  @Nullable
  public RefundRequest getRefundRequest() {
    return _refundRequest;
  }

  public void setRefundRequest(RefundRequest refundRequest) {
    _refundRequest = refundRequest;
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isReplayed() {
    return _replayed;
  }

  public void setReplayed(boolean replayed) {
    _replayed = replayed;
  }

  @Column(length = 50)
  @Nullable
  public String getSignature() {
    return _signature;
  }

  public void setSignature(String signature) {
    _signature = signature;
  }

  @Column(nullable = false, length = 6)
  @Type(HardwareCheckStatusType.class)
  public HardwareCheckStatus getHardwareCheckStatus() {
    return _hardwareCheckStatus;
  }

  public void setHardwareCheckStatus(HardwareCheckStatus hardwareCheckStatus) {
    _hardwareCheckStatus = hardwareCheckStatus;
  }

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "hardware_check_id", foreignKey = @ForeignKey(name = "fk_printer_usage_log_hw_check"))
  @Nullable
  public HardwareCheck getHardwareCheck() {
    return _hardwareCheck;
  }

  public void setHardwareCheck(HardwareCheck hardwareCheck) {
    _hardwareCheck = hardwareCheck;
  }

  @Column(name = "job_uid", length = 40)
  @Nullable
  public String getJobUid() {
    return _jobUid;
  }

  public void setJobUid(String jobUid) {
      _jobUid = jobUid;
  }

  // Decodes the stored string. Null or empty gives ARCHIVING_DISABLED. A value that starts with
  // '#' is parsed as a status with no path. Any other value is taken as a path with status
  // Archived, so "store/a1" decodes to Archived with path "store/a1".
  @Transient
  public ArchiveManager.ArchiveInfo getArchiveInfo() {
    String s = _archiveStatusStr;
    if (s != null && !s.isEmpty()) {
      if (s.startsWith("#")) {
        return new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.getFromDBString(s), null);
      }
      return new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.Archived, s);
    }
    return ArchiveManager.ArchiveInfo.ARCHIVING_DISABLED;
  }

  public void setArchiveInfo(ArchiveManager.ArchiveInfo info) {
    _archiveStatusStr = getArchiveStatusFromInfo(info);
  }

  // Encodes the info for the column, the reverse of getArchiveInfo: an archived job stores its
  // path and any other job stores its status string. A null info throws NullPointerException
  // through checkNotNull. getArchiveInfo reads the value back as a status only if that string
  // begins with '#'.
  @Transient
  public static String getArchiveStatusFromInfo(ArchiveManager.ArchiveInfo info) {
    Preconditions.checkNotNull(info);
    if (info.isArchived()) {
      return info.getArchivePath();
    }
    return info.getStatus().getDBString();
  }

  // Raw column of up to 30 characters, holding either the path or the status string;
  // getArchiveInfo and setArchiveInfo wrap it.
  @Column(name = "archive_path", length = 30)
  @Nullable
  @Deprecated
  public String getArchiveStatusFromDB() {
    return _archiveStatusStr;
  }

  @Deprecated
  public void setArchiveStatusFromDB(String archiveStatusStr) {
    _archiveStatusStr = archiveStatusStr;
  }

  public void setDuplexPages(final int duplexPages) {
    _duplexPages = duplexPages;
  }

  @Column(nullable = false)
  public int getDuplexPages() {
    return _duplexPages;
  }

  /**
   * Checks whether the usage describes an offline print.
   * @return true if the usage describes an offline print
   */
  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isOfflineUsage() {
    return _offlineUsage;
  }

  public void setOfflineUsage(final boolean offline) {
    _offlineUsage = offline;
  }

  /**
   * @return the reference to the print queue
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "print_queue_id")
  @Nullable
  public Printer getPrintQueue() {
    return printQueue;
  }

  /**
   * @param printQueue the reference to print queue
   */
  public void setPrintQueue(@Nullable final Printer printQueue) {
      this.printQueue = printQueue;
  }

    /**
     * Get the associated scan action for this usage log, if scan job.
     * @return the scan action entity
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scan_action_id")
    @Nullable
    public ScanAction getScanAction() {
        return _scanAction;
    }

    public void setScanAction(@Nullable final ScanAction scanAction) {
        _scanAction = scanAction;
    }

  // Copies the event into this log. It sets the fields that describe the job, builds the comment,
  // fixes the paper dimensions, sets all three costs to the event cost, and forces the flags of a
  // completed, allowed job. Relations are not touched, and the denied reason is left unset.
  private void populateFromPrintEvent(PrintEvent event) {
    setJobID(event.getJobID());
    // The client machine comes from the job source name only when the event has no protocol;
    // otherwise "" is stored. This test reads the event's own protocol, before the mobility
    // override below.
    setClientMachine(event.getProtocol() == null?event.getJobSourceName():"");
    setDocumentName(event.getDocumentName());
    setDuplex(event.isDuplex());
    setGrayScale(event.isGrayScale());
    setTotalPages(event.getTotalPages());
    setTotalSheets(event.getTotalSheets());
    setDuplexPages(event.getDuplexPages());
    setTotalColorPages(event.getTotalColorPages());
    setColorPagesEstimated(event.isColorPagesEstimated());
    setCopies(event.getCopies());
    setJobType(event.getPrintJobType());
    // Blank uids become null, so a stored uid is either null or non-blank.
    setJobUid(StringUtils.trimToNull(event.getJobUid()));
    if (event.isMobilityPrintJob()) {
      setProtocol(PrintJobProtocol.MOBILITY_PRINT);
    }
    else {
      setProtocol(event.getProtocol());
    }
    // Builds the comment from the charge rates that change the cost, joined by ", ", followed by "
    // - " and the event comment. Two adjusting rates A and B with comment "x" give "A, B - x"; a
    // comment alone gives "x"; no rates and no comment give "".
    StringBuilder commentSB = new StringBuilder();
    List<ChargeRate> rates = event.getChargeRates();
    if (rates != null) {
      for (ChargeRate rate : rates) {
        if (rate.doesRateAdjustCost()) {
          if (!commentSB.isEmpty()) {
            commentSB.append(", ");
          }
          commentSB.append(rate);
        }
      }
    }
    if (StringUtils.isNotBlank(event.getComment())) {
      if (!commentSB.isEmpty()) {
        commentSB.append(" - ");
      }
      commentSB.append(event.getComment());
    }
    setComment(commentSB.toString());
    setInvoiced(event.isInvoice());

    PaperSizeEnum paperSize = event.getPaperSize();
    setPaperSize(paperSize);
    // if the paper size is not custom and we don't have the dimensions, use the default
    if (paperSize != PaperSizeEnum.CUSTOM && (event.getPaperHeightMM() <= 0 || event.getPaperWidthMM() <= 0)) {
      setPaperHeightMM(paperSize.getHeightMM());
      setPaperWidthMM(paperSize.getWidthMM());
    }
    else {
      setPaperHeightMM(event.getPaperHeightMM());
      setPaperWidthMM(event.getPaperWidthMM());
    }

    setPrinterLanguage(event.getPrinterLanguage());
    setDocumentSizeKB(event.getDocumentSizeKB());

    // Usage, original and standard cost all start equal to the event cost, the same as setCosts
    // does.
    setUsageCost(event.getCost());
    setOriginalUsageCost(event.getCost());
    setStandardUsageCost(event.getCost());
    setUsageDate(event.getEventTime());
    setUsageDay(DateTimeUtils.truncateTime(event.getEventTime()));

    setReplayed(event.isReplayedPrint());
    // A log built from an event is always recorded as allowed, paper produced, not cancelled and
    // not refunded, whatever those fields held before.
    setUsageAllowed(true);
    setProducedPaper(true);
    setCancelled(false);
    setFullyRefunded(false);
  }

  // A width or height of zero or less is rendered as the CUSTOM label. Only the locale's country is checked,
  // so any US or CA locale gets inches with one decimal: 210 x 297 mm gives 8.3" x 11.7". Every
  // other locale, including one with no country, gets whole millimetres, such as "210mm x 297mm".
  public String dimensionsToString(Locale locale) {
    if ((getPaperWidthMM() <= 0 || getPaperHeightMM() <= 0)) {
        return PaperSizeEnum.CUSTOM.toString();
    }

      StringBuilder sb = new StringBuilder();
    // Only the country part of the locale is compared; its language plays no part.
    if (locale.getCountry().equals(Locale.US.getCountry())
        || locale.getCountry().equals(Locale.CANADA.getCountry())) {
      double width = getPaperWidthMM() * INCHES_PER_MM;
      double height = getPaperHeightMM() * INCHES_PER_MM;
      sb.append(Formatter.formatNumber(width, 1, locale));
      sb.append("\" x ");
      sb.append(Formatter.formatNumber(height, 1, locale));
      sb.append("\"");
    }
    else {
      sb.append(Formatter.formatInteger(getPaperWidthMM(), locale));
      sb.append("mm x ");
      sb.append(Formatter.formatInteger(getPaperHeightMM(), locale));
      sb.append("mm");
    }

    return sb.toString();
  }

  @Override
  public String toString() {
    // User, account and printer are lazy associations printed through their own toString, so
    // building this string can require loading them.
    return createToStringBuilder()
        .append("id", getId())
        .append("jobID", getJobID())
        .append("date", getUsageDate())
        .append("user", getUsedByUser())
        .append("account", getAssociatedWithAccount())
        .append("cost", getUsageCost())
        .append("totalPages", getTotalPages())
        .append("totalSheets", getTotalSheets())
        .append("deniedReason", getDeniedReason())
        .append("cancelled", isCancelled())
        .append("hwCheckStatus", getHardwareCheckStatus())
        .append("printer", getPrinter())
        .append("duplexPages", getDuplexPages())
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    // The instanceof pattern also matches subclasses. Two logs are equal when id, job ID, job uid,
    // printer, usage date, user and associated account all match, and the related entities are
    // compared with their own equals.
    if (obj instanceof PrinterUsageLog pul) {

        if (this == obj) {
        return true;
      }

      return new EqualsBuilder()
              .append(getId(), pul.getId())
              .append(getJobID(), pul.getJobID())
              .append(getJobUid(), pul.getJobUid())
              .append(getPrinter(), pul.getPrinter())
              .append(getUsageDate(), pul.getUsageDate())
              .append(getUsedByUser(), pul.getUsedByUser())
              .append(getAssociatedWithAccount(), pul.getAssociatedWithAccount())
              .isEquals();
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal logs always get equal hash codes.
    return new HashCodeBuilder()
            .append(getId())
            .append(getJobID())
            .append(getJobUid())
            .append(getPrinter())
            .append(getUsageDate())
            .append(getUsedByUser())
            .append(getAssociatedWithAccount())
            .toHashCode();
  }

  // The double overloads of the dimension setters are used here, so the values are rounded and a
  // value that is not positive stores 0. The size label is then stored as given.
  public void setPaperSize(final PaperSizeEnum paperSize, final double paperSizeHeightMM, final double paperSizeWidthMM,
          final boolean duplex) {
    setPaperHeightMM(paperSizeHeightMM);
    setPaperWidthMM(paperSizeWidthMM);
    setPaperSize(paperSize);
    setDuplex(duplex);
  }

  // Takes the size's default dimensions and widens them to double, so they go through the rounding
  // dimension setters.
  public void setPaperSize(final PaperSizeEnum paperSize, final boolean duplex) {
    setPaperSize(paperSize, paperSize.getHeightMM(), paperSize.getWidthMM(), duplex);
  }

  // Gives usage, standard and original cost the same value, for logs that were not built from an
  // event.
  public void setCosts(final double cost) {
    setUsageCost(cost);
    setStandardUsageCost(cost);
    setOriginalUsageCost(cost);
  }

  // Sheets are set equal to pages, and the log counts as grayscale only when there are no colour
  // pages: setPageCounts(0, 5) gives 5 pages, 5 sheets and grayscale true.
  public void setPageCounts(final int colorPages, final int pages) {
    setTotalColorPages(colorPages);
    setTotalPages(pages);
    setTotalSheets(pages);
    setGrayScale(this.getTotalColorPages() == 0);
  }

  public void resolveDocumentName(@Nullable final String documentNameOverride, final Supplier<String> defaultDocumentName) {
    // The supplier is called only when the override is null, empty or whitespace. Either name is
    // then cut to 255 characters by setDocumentName.
    setDocumentName(StringUtils.isBlank(documentNameOverride)? defaultDocumentName.get() : documentNameOverride);
  }

    // Not mapped. It follows the lazy printer to its device type, so it needs a printer and may
    // load it.
    @Transient
    public String getDeviceTypeName() {
        return getPrinter().getDeviceType().getName();
    }
}

/*
 * Converts printer usage logs and job-log journal entries to and from plain data objects that
 * Jackson can write and read as JSON. JobLogs groups JobLogEvent entries under a uuid and an
 * offline flag. Each event keeps a method name and a JSON payload, and parses them into a
 * JournaledEvent only when first asked. UsageLogData flattens a PrinterUsageLog: the linked
 * printer, user and accounts become ids, and enum-like values become their names. getUsageLogData
 * reads that form back out of a UsageEvent, and toUsageLog rebuilds a PrinterUsageLog by looking
 * the ids up through the printer, user and account managers.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.journaledevent.JournaledEvent;
import biz.brarorex.pcng.domain.journaledevent.UsageEvent;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts usage logs and job log journals to and from their DTO forms.
 */
public class DomainDtoMarshaller extends DomainMarshaller {
  /**
   * Used only when a referenced account cannot be found, which is logged at debug level and not
   * treated as an error.
   */
  private static final Logger logger = LoggerFactory.getLogger(DomainDtoMarshaller.class);

  /**
   * Jackson picks up non-private fields, so the three public fields are what gets written and
   * read. The no-argument constructor lets Jackson create the object before it fills those fields.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
  public static class JobLogs implements Serializable {
    private static final long serialVersionUID = -6972550551231123170L;

    public String uuid;
    public boolean offline;
    public List<JobLogEvent> events;

    /**
     * The events list is stored as given, so later changes to the caller's list show through this
     * object.
     */
    public JobLogs(String uuid, boolean offline, List<JobLogEvent> events) {
      this.uuid = uuid;
      this.offline = offline;
      this.events = events;
    }

    /** Implemented just to aid with Jackson JSON marshalling and unmarshalling. */
    public JobLogs() { }

    @Override
    public String toString() {
      // Reflection prints every field, the full events list included, so the text grows with the
      // number of events.
      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }

  /**
   * One journaled call. The method name selects how the payload is parsed, and id is the journal
   * entry's id, or 0 when the event was built from a method and payload alone.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
  public static class JobLogEvent implements Serializable {
    private static final long serialVersionUID = 8594229351606901016L;

    public long id;
    public String method;
    public String payload;

    /**
     * Transient and ignored by JSON, so the parsed event is never carried across serialization and
     * is rebuilt on demand afterwards.
     */
    @JsonIgnore
    @Nullable
    private transient JournaledEvent _event;

    public JobLogEvent(String method, String payload) {
      this.id = 0L;
      this.method = method;
      this.payload = payload;
    }

    /**
     * Copies id, method name and payload from a stored journal entry, keeping the link to that
     * entry through its id.
     */
    public JobLogEvent(JobLogJournal journal) {
      this.id = journal.getId();
      this.method = journal.getMethodName();
      this.payload = journal.getPayload();
    }

    /** Implemented just to aid with Jackson JSON marshalling and unmarshalling. */
    public JobLogEvent() { }

    /**
     * Parses method and payload on the first call and caches the result, so later calls return the
     * same object. If parsing yields null, nothing is cached and the next call parses again.
     */
    @JsonIgnore
    public JournaledEvent getJournaledEvent() {
      if (_event == null)
        _event = JournaledEvent.unmarshalFromJson(method, payload);
      return _event;
    }

    /**
     * Equality uses id, method and payload, the same fields that hashCode uses, so equal events
     * hash alike. The cached parsed event plays no part.
     */
    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JobLogEvent je = (JobLogEvent) o;

      return id == je.id && method.equals(je.method) && payload.equals(je.payload);
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(id).append(method).append(payload).toHashCode();
    }

    @Override
    public String toString() {
      // The payload is left out, so the text holds only the id and the method name.
      return MoreObjects.toStringHelper(this)
          .add("id", id)
          .add("method", method)
          .toString();
    }
  }
  
  /**
   * Jackson reads and writes every field whatever its visibility, and it skips unknown JSON
   * properties, so input with extra fields still parses. Linked entities appear only as ids and
   * enum-like values only as names, so this object holds no references to other domain objects.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class UsageLogData {
    // references to linked entities by id
    long printerId;
    /**
     * Boxed so that null can mean there is no original printer, which a primitive 0 could not
     * express.
     */
    @Nullable Long originalPrinterId;
    long userId;
    long chargedAccountId;
    long associatedAccountId;

    // other general use fields
    @Nullable private String jobID;
    @Nullable private String documentName;
    private int totalPages;
    private int totalSheets;
    private int copies;

    @Nullable private String clientMachine;
    @Nullable private String paperSize;
    private int paperHeightMM;
    private int paperWidthMM;
    @Nullable private String printerLanguage;
    private int documentSizeKB;
    @Nullable private String deniedReason;
    private boolean duplex;
    private boolean grayScale;
    private boolean producedPaper;
    private boolean cancelled;
    private int totalColorPages;
    private boolean colorPagesEstimated;
    /**
     * Only instances made by the no-argument constructor keep this default, so JSON with no
     * jobType gives PRINT. The copy constructor overwrites it with the log's job type name, which
     * is null when the log has none.
     */
    private String jobType = PrintJobType.PRINT.toString();
    @Nullable private String protocol;
    private boolean replayed;
    @Nullable private String signature;
    private boolean invoiced;
    @Nullable private String comment;
    private double originalUsageCost;

    // general use fields
    @Nullable private String jobUid;
    /**
     * Holds the raw stored archive status string, read with getArchiveStatusFromDB and written
     * back with setArchiveStatusFromDB.
     */
    @Nullable private String archiveStatusStr;

    private int duplexPages;
    private Date usageDate;
    private Date usageDay;
    private double usageCost;
    private double standardUsageCost;
    private boolean usageAllowed;
    private boolean fullyRefunded;
    private boolean offlineUsage;

    /**
     * Copies each scalar field, then reduces the printer, the user and both accounts to their ids
     * by calling getId on each directly, so the log must have all four set. Only the original
     * printer may be missing, and then originalPrinterId is null.
     */
    public UsageLogData(PrinterUsageLog usageLog) {
      this.archiveStatusStr = usageLog.getArchiveStatusFromDB();
      this.cancelled = usageLog.isCancelled();
      this.clientMachine = usageLog.getClientMachine();
      this.colorPagesEstimated = usageLog.isColorPagesEstimated();
      this.comment = usageLog.getComment();
      this.copies = usageLog.getCopies();
      this.documentName = usageLog.getDocumentName();
      this.documentSizeKB = usageLog.getDocumentSizeKB();
      this.duplex = usageLog.isDuplex();
      this.duplexPages = usageLog.getDuplexPages();
      this.fullyRefunded = usageLog.isFullyRefunded();
      this.grayScale = usageLog.isGrayScale();
      this.invoiced = usageLog.isInvoiced();
      this.jobID = usageLog.getJobID();
      this.jobUid = usageLog.getJobUid();
      this.originalUsageCost = usageLog.getOriginalUsageCost();
      this.paperHeightMM = usageLog.getPaperHeightMM();
      this.paperWidthMM = usageLog.getPaperWidthMM();
      this.printerLanguage = usageLog.getPrinterLanguage();
      this.producedPaper = usageLog.getProducedPaper();
      this.replayed = usageLog.isReplayed();
      this.signature = usageLog.getSignature();
      this.standardUsageCost = usageLog.getStandardUsageCost();
      this.totalColorPages = usageLog.getTotalColorPages();
      this.totalPages = usageLog.getTotalPages();
      this.totalSheets = usageLog.getTotalSheets();
      this.usageAllowed = usageLog.isUsageAllowed();
      this.usageCost = usageLog.getUsageCost();
      this.usageDate = usageLog.getUsageDate();
      this.usageDay = usageLog.getUsageDay();
      this.offlineUsage = usageLog.isOfflineUsage();
      this.printerId = usageLog.getPrinter().getId();
      this.userId = usageLog.getUsedByUser().getId();
      this.associatedAccountId = usageLog.getAssociatedWithAccount().getId();
      this.chargedAccountId = usageLog.getChargedToAccount().getId();
      this.originalPrinterId = usageLog.getOriginalPrinter() == null ? null : usageLog.getOriginalPrinter().getId();
      // Each enum-like value is stored by name through enumValue, and a missing value becomes
      // null.
      this.deniedReason = enumValue(usageLog.getDeniedReason());
      this.jobType = enumValue(usageLog.getJobType());
      this.paperSize = enumValue(usageLog.getPaperSize());
      this.protocol = enumValue(usageLog.getProtocol());
    }

    /** Implemented just to aid with Jackson JSON marshalling and unmarshalling. */
    public UsageLogData() { }

    /**
     * Only printer usage logs can be flattened. Any other UsageLog type, and null, fails the
     * instanceof test and throws UnsupportedOperationException.
     */
    public static UsageLogData fromUsageLog(final UsageLog usageLog) {
      if (!(usageLog instanceof PrinterUsageLog)) {
        throw new UnsupportedOperationException(
            "Proxying of usage logs is only supported for those associated with a printer/device");
      }

      return new UsageLogData((PrinterUsageLog) usageLog);
    }

    public long getChargedAccountId() {
      return chargedAccountId;
    }

    public long getUserId() {
      return userId;
    }

    public long getPrinterId() {
      return printerId;
    }
  }

  /**
   * Parses the usage-log JSON carried by the event. defaultIfEmpty treats both null and "" as
   * missing, so a jobUid of "" is also replaced by the event's uuid.
   */
  public static UsageLogData getUsageLogData(UsageEvent event) {
    UsageLogData dto = DomainMarshaller.unmarshalFromJson(UsageLogData.class, event.usageLog);
    // fall back to the event's UUID when the usage log carries no job UID
    dto.jobUid = StringUtils.defaultIfEmpty(dto.jobUid, event.uuid);
    return dto;
  }

  /**
   * Passes an empty account list to the overload below, which supplies the non-null list that
   * overload requires.
   */
  public static PrinterUsageLog toUsageLog(
      final UsageLogData dto, final PrinterManager printerManager, final UserManager userManager,
      final AccountManager accountManager) {
    return toUsageLog(dto, Collections.emptyList(), printerManager, userManager, accountManager);
  }

  /**
   * Constructs a PrinterUsageLog instance from the data present in an instance of UsageLogData, looking up the
   * referenced printers, user and accounts by id.
   *
   * @param accounts list of accounts to charge to, must not be null
   */
  public static PrinterUsageLog toUsageLog(
      final UsageLogData dto, final List<Account> accounts, final PrinterManager printerManager,
      final UserManager userManager, final AccountManager accountManager) {
    // The arguments are checked before any lookup, so a null dto or list fails without touching
    // the managers.
    Preconditions.checkArgument(accounts != null, "Accounts to charge to must be specified");
    Preconditions.checkArgument(dto != null, "Usage log data not specified");

    // The printer and the user are required: if either cannot be found, an
    // IllegalArgumentException naming the id is thrown. Accounts that cannot be found are only
    // logged and are passed on as null.
    Printer printer = printerManager.getPrinterById(dto.printerId);
    Preconditions.checkArgument(printer != null, "Unable to locate printer referenced by id: %s", dto.printerId);

    User user = userManager.getUserById(dto.userId);
    Preconditions.checkArgument(user != null, "Unable to locate user referenced by id: %s", dto.userId);

    // The original printer is looked up only when an id is present. If that lookup finds nothing,
    // null is passed on without any check.
    Printer originalPrinter = dto.originalPrinterId != null ?
        printerManager.getPrinterById(dto.originalPrinterId) : null;

    Account chargedAccount = accountManager.getAccountById(dto.chargedAccountId);
    Account associatedAccount = accountManager.getAccountById(dto.associatedAccountId);

    if (chargedAccount == null) logger.debug("Unable to locate charged account referenced by id: {}", dto.chargedAccountId);
    if (associatedAccount == null) logger.debug("Unable to locate associated account referenced by id: {}", dto.associatedAccountId);

    return toUsageLog(dto, user, chargedAccount, associatedAccount, printer, originalPrinter);
  }

  /**
   * Builds a new PrinterUsageLog field by field from the dto and then attaches the given entities.
   * The user and the printer are checked again here, while the accounts and the original printer
   * may be null.
   */
  private static PrinterUsageLog toUsageLog(
      final UsageLogData dto, final User user, final Account chargedAccount, final Account associatedAccount,
      final Printer printer, @Nullable final Printer originalPrinter) {
    Preconditions.checkArgument(dto != null, "Usage log data not specified");
    Preconditions.checkArgument(user != null, "No user to associate with usage log specified");
    Preconditions.checkArgument(printer != null, "No printer to associate with usage log specified");

    PrinterUsageLog usageLog = new PrinterUsageLog();
    usageLog.setArchiveStatusFromDB(dto.archiveStatusStr);
    usageLog.setCancelled(dto.cancelled);
    usageLog.setClientMachine(dto.clientMachine);
    usageLog.setColorPagesEstimated(dto.colorPagesEstimated);
    usageLog.setCopies(dto.copies);
    usageLog.setComment(dto.comment);
    usageLog.setDocumentName(dto.documentName);
    usageLog.setDocumentSizeKB(dto.documentSizeKB);
    usageLog.setDuplex(dto.duplex);
    usageLog.setDuplexPages(dto.duplexPages);
    usageLog.setFullyRefunded(dto.fullyRefunded);
    usageLog.setGrayScale(dto.grayScale);
    usageLog.setInvoiced(dto.invoiced);
    usageLog.setJobID(dto.jobID);
    usageLog.setJobUid(dto.jobUid);
    usageLog.setOriginalUsageCost(dto.originalUsageCost);
    usageLog.setPaperHeightMM(dto.paperHeightMM);
    usageLog.setPaperWidthMM(dto.paperWidthMM);
    usageLog.setPrinterLanguage(dto.printerLanguage);
    usageLog.setProducedPaper(dto.producedPaper);
    usageLog.setReplayed(dto.replayed);
    usageLog.setSignature(dto.signature);
    usageLog.setStandardUsageCost(dto.standardUsageCost);
    usageLog.setTotalColorPages(dto.totalColorPages);
    usageLog.setTotalPages(dto.totalPages);
    usageLog.setTotalSheets(dto.totalSheets);
    usageLog.setUsageAllowed(dto.usageAllowed);
    usageLog.setUsageCost(dto.usageCost);
    usageLog.setUsageDate(dto.usageDate);
    usageLog.setUsageDay(dto.usageDay);
    usageLog.setOfflineUsage(dto.offlineUsage);

    // Enum-like fields are converted from their names only when a name is present. A null name
    // leaves whatever value the new log already has.
    if (dto.deniedReason != null)
      usageLog.setDeniedReason(PrintDeniedReasonEnum.getEnum(dto.deniedReason));

    if (dto.jobType != null)
      usageLog.setJobType(PrintJobType.getEnum(dto.jobType));

    if (dto.protocol != null)
      usageLog.setProtocol(PrintJobProtocol.getEnum(dto.protocol));

    // Paper size is handled differently: a missing name is set to CUSTOM instead of leaving the
    // log's own value.
    usageLog.setPaperSize(dto.paperSize == null ? PaperSizeEnum.CUSTOM : PaperSizeEnum.getEnum(dto.paperSize));
    usageLog.setPrinter(printer);
    usageLog.setUsedByUser(user);
    usageLog.setOriginalPrinter(originalPrinter);
    usageLog.setChargedToAccount(chargedAccount);
    usageLog.setAssociatedWithAccount(associatedAccount);

    return usageLog;
  }

  /**
   * Returns the name of the given enum, or null if the enum is null.
   *
   * @param e enum to be unwrapped
   * @return name of the enum, or null
   */
  static String enumValue(org.apache.commons.lang.enums.Enum e) {
    // Used by the UsageLogData constructor for denied reason, job type, paper size and protocol.
    // toUsageLog turns those names back into values with each type's getEnum.
    return e == null ? null : e.getName();
  }
}

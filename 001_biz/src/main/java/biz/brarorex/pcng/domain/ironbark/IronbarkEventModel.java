/*
 * Builds a Jackson-serialisable snapshot of one printer usage log entry as a tree of nested value
 * objects: status, user, charged account, current and original queue, client, spool data, and
 * document with media size. Each nested type has a private static from method that reads values
 * off the PrinterUsageLog or its printer, user or account. Two of these methods return small
 * functional builders, so that values the log does not hold can be supplied afterwards.
 * printJobEventBuilder delays construction until the caller passes the watermark and conversion
 * flags, while createDeviceJobEvent builds at once with both flags false. The JsonView class
 * chosen when serialising decides which fields are written.
 */
package biz.brarorex.pcng.domain.ironbark;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.release.ReleaseMode;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.papercut.server.lang.PrintJobType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines what fields we want to output for Ironbark events, built from a printer usage log entry.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class IronbarkEventModel {

  /**
   * The pattern has no fraction, so the sub-second part is not written. The literal Z agrees with
   * the UTC zone set here.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final Instant time;

  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final String jobId;

  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final IronbarkEventModel.Status status;

  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final IronbarkEventModel.UserInfo user;

  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final IronbarkEventModel.ChargedAccount chargedAccount;

  /**
   * Written only under a view that includes PrintView, which among the IronbarkModelType classes
   * is only PrintJob. Scan, fax and copy output leaves out both queue objects and the spool data.
   */
  @JsonView(IronbarkModelType.PrintView.class)
  private final IronbarkEventModel.PrintQueue printQueue;

  @JsonView(IronbarkModelType.PrintView.class)
  private final IronbarkEventModel.OriginalPrintQueue originalPrintQueue;

  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final IronbarkEventModel.Client client;

  @JsonView(IronbarkModelType.PrintView.class)
  private final IronbarkEventModel.SpoolInfo spool;

  @JsonView(IronbarkModelType.ScanFaxCopyView.class)
  private final IronbarkEventModel.DocumentInfo info;

  /**
   * Available to callers through getPrintJobType, but never written to JSON.
   */
  @JsonIgnore
  private final PrintJobType printJobType;

  /**
   * Private; the only ways to create an instance are the two static factories below.
   */
  private IronbarkEventModel(Instant time, String jobId, IronbarkEventModel.Status status, IronbarkEventModel.UserInfo user,
                             IronbarkEventModel.ChargedAccount chargedAccount, IronbarkEventModel.PrintQueue printQueue,
                             IronbarkEventModel.OriginalPrintQueue originalPrintQueue, IronbarkEventModel.Client client,
                             IronbarkEventModel.SpoolInfo spool, IronbarkEventModel.DocumentInfo info, PrintJobType printJobType) {
    this.time = time;
    this.jobId = jobId;
    this.status = status;
    this.user = user;
    this.chargedAccount = chargedAccount;
    this.printQueue = printQueue;
    this.originalPrintQueue = originalPrintQueue;
    this.client = client;
    this.spool = spool;
    this.info = info;
    this.printJobType = printJobType;
  }

  /**
   * Resolves the printer, the original printer and the user now. The rest of the log is read
   * inside the lambda each time usingStatus is called, so every call builds a fresh model. The two
   * booleans reach Status as watermarked and conversionsApplied, in that order.
   */
  public static IronbarkPrintEventModelBuilder printJobEventBuilder(PrinterUsageLog printerUsageLog) {
    Printer printer = printerUsageLog.getPrinter();
    // When the log records no original printer, the current printer stands in, so the
    // original-queue data then matches the current queue.
    Printer origPrinter = printerUsageLog.getOriginalPrinter() != null ? printerUsageLog.getOriginalPrinter() : printer;
    User user = printerUsageLog.getUsedByUser();
    return (watermarked, conversionsApplied) -> new IronbarkEventModel(
        printerUsageLog.getUsageDate().toInstant(),
        printerUsageLog.getJobID(),
        Status.from(printerUsageLog).with(watermarked, conversionsApplied),
        UserInfo.from(user),
        ChargedAccount.from(printerUsageLog),
        PrintQueue.from(printer),
        OriginalPrintQueue.from(origPrinter),
        Client.from(printerUsageLog),
        SpoolInfo.from(printerUsageLog),
        DocumentInfo.from(printerUsageLog).withMediaSize(DocumentInfo.MediaSize.from(printerUsageLog)),
        printerUsageLog.getJobType()
    );
  }

  /**
   * Produces the same result as printJobEventBuilder(log).withDefaults(): watermarked and
   * conversionsApplied are both false.
   */
  public static IronbarkEventModel createDeviceJobEvent(PrinterUsageLog printerUsageLog) {
    Printer printer = printerUsageLog.getPrinter();
    Printer origPrinter = printerUsageLog.getOriginalPrinter() != null ? printerUsageLog.getOriginalPrinter() : printer;
    User user = printerUsageLog.getUsedByUser();
    return new IronbarkEventModel(printerUsageLog.getUsageDate().toInstant(),
        printerUsageLog.getJobID(),
        Status.from(printerUsageLog).withDefaults(),
        UserInfo.from(user),
        ChargedAccount.from(printerUsageLog),
        PrintQueue.from(printer),
        OriginalPrintQueue.from(origPrinter),
        Client.from(printerUsageLog),
        SpoolInfo.from(printerUsageLog),
        DocumentInfo.from(printerUsageLog).withMediaSize(DocumentInfo.MediaSize.from(printerUsageLog)),
        printerUsageLog.getJobType()
    );
  }

  /**
   * usingStatus is the single abstract method, which lets printJobEventBuilder return a lambda.
   * withDefaults passes false for both flags.
   */
  public interface IronbarkPrintEventModelBuilder {
    IronbarkEventModel usingStatus(boolean watermarked, boolean conversionsApplied);

    default IronbarkEventModel withDefaults() {
      return usingStatus(false, false);
    }
  }

  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class Status {
    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final boolean denied;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String deniedReason;

    @JsonView(IronbarkModelType.PrintView.class)
    private final boolean held;

    /**
     * Written only under DeviceSpecificView, that is for ScanJob, FaxJob and CopyJob, and not for
     * PrintJob.
     */
    @JsonView(IronbarkModelType.DeviceSpecificView.class)
    private final boolean producePaper;

    @JsonView(IronbarkModelType.PrintView.class)
    private final boolean archived;

    @JsonView(IronbarkModelType.PrintView.class)
    private final boolean watermarked;

    @JsonView(IronbarkModelType.PrintView.class)
    private final boolean conversionsApplied;

    private Status(boolean denied, String deniedReason, boolean held,
                   boolean producePaper, boolean archived, boolean watermarked,
                   boolean conversionsApplied) {
      this.denied = denied;
      this.deniedReason = deniedReason;
      this.held = held;
      this.producePaper = producePaper;
      this.archived = archived;
      this.watermarked = watermarked;
      this.conversionsApplied = conversionsApplied;
    }

    /**
     * denied is the negation of isUsageAllowed, and deniedReason becomes an empty string when the
     * log has no reason. held is true unless the original printer's release station mode is
     * DISABLED. Because the original printer is used, a job redirected from a queue with release
     * enabled reports held even if its final queue has release disabled.
     */
    private static StatusBuilder from(PrinterUsageLog printerUsageLog) {
      Printer origPrinter = printerUsageLog.getOriginalPrinter() != null ? printerUsageLog.getOriginalPrinter() : printerUsageLog.getPrinter();
      return (watermarked, conversionsApplied) -> new Status(
          !printerUsageLog.isUsageAllowed(),
          printerUsageLog.getDeniedReason() != null ? printerUsageLog.getDeniedReason().getName() : "",
          !origPrinter.getReleaseStationMode().equals(ReleaseMode.DISABLED),
          printerUsageLog.getProducedPaper(),
          printerUsageLog.getArchiveInfo().isArchived(),
          watermarked,
          conversionsApplied
      );
    }

    /**
     * Lets the caller supply the two flags the log does not carry. withDefaults is the all-false
     * case.
     */
    private interface StatusBuilder {
      Status with(boolean watermarked, boolean conversionsApplied);

      default Status withDefaults() {
        return with(false, false);
      }
    }
  }

  /**
   * emails and groupMembership are not final: from starts them as empty lists, and callers fill
   * them in afterwards through the setters. All other fields are copied from the User.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class UserInfo {
    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String name;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String fullName;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private List<String> emails;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String homeDirectory;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final boolean internal;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String department;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String office;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private List<String> groupMembership;

    private UserInfo(String name, String fullName, List<String> emails,
                     String homeDirectory,
                     boolean internal, String department,
                     String office, List<String> groupMembership) {
      this.name = name;
      this.fullName = fullName;
      this.emails = emails;
      this.homeDirectory = homeDirectory;
      this.internal = internal;
      this.department = department;
      this.office = office;
      this.groupMembership = groupMembership;
    }

    private static UserInfo from(User user) {
      return new UserInfo(user.getUserName(), user.getFullName(), new ArrayList<>(),
          user.getHomeDirectory(),
          user.isInternal(), user.getDepartment(), user.getOffice(),
          new ArrayList<>());
    }

    public String getName() {
      return name;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show up in
     * the serialised output.
     */
    public void setEmails(List<String> emails) {
      this.emails = emails;
    }

    public void setGroupMembership(List<String> groupMembership) {
      this.groupMembership = groupMembership;
    }
  }

  /**
   * The cost values come from the log, and the name, personal flag and restriction come from the
   * log's associated account. personal reflects isAnyUserPersonalAccount.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class ChargedAccount {
    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String name;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final boolean personal;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final double cost;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final double originalCost;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final boolean restricted;

    private ChargedAccount(String name, boolean personal, double cost, double originalCost,
                           boolean restricted) {
      this.name = name;
      this.personal = personal;
      this.cost = cost;
      this.originalCost = originalCost;
      this.restricted = restricted;
    }

    private static ChargedAccount from(PrinterUsageLog printerUsageLog) {
      Account account = printerUsageLog.getAssociatedWithAccount();
      return new ChargedAccount(
          account.getDisplayName(),
          account.isAnyUserPersonalAccount(),
          printerUsageLog.getUsageCost(),
          printerUsageLog.getOriginalUsageCost(),
          account.isRestricted()
      );
    }
  }

  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class PrintQueue {
    @JsonView(IronbarkModelType.PrintView.class)
    private final String server;

    @JsonView(IronbarkModelType.PrintView.class)
    private final String name;

    @JsonView(IronbarkModelType.PrintView.class)
    private final String address;

    private PrintQueue(String server, String name, String address) {
      this.server = server;
      this.name = name;
      this.address = address;
    }

    /**
     * The address field holds the printer's physical printer id.
     */
    private static PrintQueue from(Printer printer) {
      return new PrintQueue(
          printer.getServerName(),
          printer.getPrinterName(),
          printer.getPhysicalPrinterId()
      );
    }
  }

  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class OriginalPrintQueue {
    @JsonView(IronbarkModelType.PrintView.class)
    private final String server;

    @JsonView(IronbarkModelType.PrintView.class)
    private final String name;

    @JsonView(IronbarkModelType.PrintView.class)
    private final String address;

    private OriginalPrintQueue(String server, String name, String address) {
      this.server = server;
      this.name = name;
      this.address = address;
    }

    /**
     * Same shape as PrintQueue, but it is fed the original printer, or the current printer when
     * there is none.
     */
    private static OriginalPrintQueue from(Printer printer) {
      return new OriginalPrintQueue(
          printer.getServerName(),
          printer.getPrinterName(),
          printer.getPhysicalPrinterId()
      );
    }
  }

  /**
   * networkAddress is written for every job view. protocol is written only for print jobs, and
   * name and deviceType only for device jobs. Note that the constructor takes deviceType before
   * name, unlike the order in which the fields are declared.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class Client {
    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String networkAddress;

    @JsonView(IronbarkModelType.PrintView.class)
    private final String protocol;

    @JsonView(IronbarkModelType.DeviceSpecificView.class)
    private final String name;

    @JsonView(IronbarkModelType.DeviceSpecificView.class)
    private final String deviceType;

    private Client(String networkAddress, String protocol, String deviceType, String name) {
      this.networkAddress = networkAddress;
      this.protocol = protocol;
      this.deviceType = deviceType;
      this.name = name;
    }

    private static Client from(PrinterUsageLog printerUsageLog) {
      // Every client value is taken from the original printer when one is recorded, not from the
      // printer that finally handled the job.
      Printer origPrinter = printerUsageLog.getOriginalPrinter() != null ? printerUsageLog.getOriginalPrinter() : printerUsageLog.getPrinter();
      return new Client(
          origPrinter.getNetworkAddress(),
          printerUsageLog.getProtocol() != null ? printerUsageLog.getProtocol().getName() : PrintJobProtocol.STANDARD.getName(),
          origPrinter.getDeviceType().getName(),
          origPrinter.getPrinterName()
      );
    }
  }

  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class SpoolInfo {
    @JsonView(IronbarkModelType.PrintView.class)
    private final int sizeKb;

    @JsonView(IronbarkModelType.PrintView.class)
    private final String pdl;

    private SpoolInfo(int sizeKb, String pdl) {
      this.sizeKb = sizeKb;
      this.pdl = pdl;
    }

    private static SpoolInfo from(PrinterUsageLog printerUsageLog) {
      return new SpoolInfo(
          printerUsageLog.getDocumentSizeKB(),
          printerUsageLog.getPrinterLanguage()
      );
    }
  }

  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class DocumentInfo {
    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String documentName;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final boolean duplex;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final int copies;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final int totalPages;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final int totalSheets;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final int colorPages;

    @JsonView(IronbarkModelType.PrintView.class)
    private final boolean colorPagesEstimated;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final String comment;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final boolean invoiced;

    @JsonView(IronbarkModelType.ScanFaxCopyView.class)
    private final MediaSize mediaSize;

    private DocumentInfo(String documentName, boolean duplex, int copies, int totalPages,
                         int totalSheets, int colorPages, boolean colorPagesEstimated, String comment,
                         boolean invoiced, MediaSize mediaSize) {
      this.documentName = documentName;
      this.duplex = duplex;
      this.copies = copies;
      this.totalPages = totalPages;
      this.totalSheets = totalSheets;
      this.colorPages = colorPages;
      this.colorPagesEstimated = colorPagesEstimated;
      this.comment = comment;
      this.invoiced = invoiced;
      this.mediaSize = mediaSize;
    }

    /**
     * Media size is left to the caller, who passes MediaSize.from on the same log. Every other
     * document value is read from the log when withMediaSize is called.
     */
    private static DocumentInfoBuilder from(PrinterUsageLog printerUsageLog) {
      return mediaSize -> new DocumentInfo(
          printerUsageLog.getDocumentName(),
          printerUsageLog.isDuplex(),
          printerUsageLog.getCopies(),
          printerUsageLog.getTotalPages(),
          printerUsageLog.getTotalSheets(),
          printerUsageLog.getTotalColorPages(),
          printerUsageLog.isColorPagesEstimated(),
          printerUsageLog.getComment(),
          printerUsageLog.isInvoiced(),
          mediaSize
      );
    }

    private interface DocumentInfoBuilder {
      DocumentInfo withMediaSize(MediaSize mediaSize);
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class MediaSize {

      @JsonView(IronbarkModelType.ScanFaxCopyView.class)
      private final long heightMM;

      @JsonView(IronbarkModelType.ScanFaxCopyView.class)
      private final long widthMM;

      @JsonView(IronbarkModelType.ScanFaxCopyView.class)
      private final String name;

      /**
       * Takes height before width, matching the getPaperHeightMM and getPaperWidthMM order used in
       * from.
       */
      private MediaSize(long heightMM, long widthMM, String name) {
        this.heightMM = heightMM;
        this.widthMM = widthMM;
        this.name = name;
      }

      private static MediaSize from(PrinterUsageLog printerUsageLog) {
        return new MediaSize(
            printerUsageLog.getPaperHeightMM(),
            printerUsageLog.getPaperWidthMM(),
            printerUsageLog.getPaperSize().getName()
        );
      }
    }
  }

  /**
   * Returns the live UserInfo, so setEmails or setGroupMembership called on it changes what this
   * model serialises.
   */
  public UserInfo getUser() {
    return user;
  }

  public Instant getTime() {
    return time;
  }

  public String getJobId() {
    return jobId;
  }

  public PrintJobType getPrintJobType() {
    return printJobType;
  }
}

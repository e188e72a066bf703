/*
 * Exposes an internal POST endpoint that fills the database with generated printers and print-job
 * history for a given user. The request body is validated, then split into batches of up to 100
 * printers, and each batch runs through the transaction helper. For each printer, the code builds
 * a named device, copies settings from a template printer if one exists, saves it, logs its
 * creation, and attaches fixed print-schema capability and default XML. It then saves one or more
 * usage-log records built from randomised print events. The associated user is looked up once and
 * kept in an instance field that later calls reuse while the requested user name stays the same.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this as a REST controller, so it is a single shared instance and its fields,
 * including the cached user, outlive each request.
 */
@RestController
public class FakePrinterAndJobController {
  private static final Logger logger = LoggerFactory.getLogger(FakePrinterAndJobController.class);

  /**
   * Route the create method is mapped to; the other classes shown do not use it.
   */
  public static final String PATH = "/internal/create-fake-printers";

  /**
   * Wraps each printer batch so the saves in that batch are grouped by the helper's
   * new-transaction call.
   */
  private final TransactionHelper transactionHelper;
  private final ConfigManager configManager;
  private final ApplicationLogManager applicationLogManager;
  private final PrinterDAO printerDAO;
  private final UserDAO userDAO;
  private final PrinterUsageLogDAO printerUsageLogDAO;
  /**
   * Last user resolved by getAssociatedUser; it is reused while the requested user name matches
   * and replaced when it differs.
   */
  private User user;

  /**
   * Pools for selectRandomElement. The empty-string entries in the paper-size and spooler pools
   * mean some generated events carry a blank value for that field.
   */
  private static final String[] PRINT_LANGUAGES = {"Postscript", "PCL5", "PCL6", "EMF", "GDI"};
  private static final String[] PAPER_SIZES = {"LETTER", "LEGAL", "A4", "A3", "11x17", "CUSTOM", ""};
  private static final String[] SPOOLER_TYPES = {"", "WIN", "CUPS", "SAMBA"};

  /**
   * Constructor injection; every collaborator is final except the user cache, which starts null
   * and is filled on first lookup.
   */
  @Autowired
  public FakePrinterAndJobController(
      final TransactionHelper transactionHelper, final ConfigManager configManager,
      final ApplicationLogManager applicationLogManager, final PrinterDAO printerDAO,
      final UserDAO userDAO, final PrinterUsageLogDAO printerUsageLogDAO) {
    this.transactionHelper = transactionHelper;
    this.configManager = configManager;
    this.applicationLogManager = applicationLogManager;
    this.printerDAO = printerDAO;
    this.userDAO = userDAO;
    this.printerUsageLogDAO = printerUsageLogDAO;
  }

  @SuppressWarnings("unused")
  @JsonAutoDetect(
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class FakePrinterAndJobParams {
    /**
     * At least one printer must be requested, because the batching code divides this count by the
     * batch size.
     */
    @NotNull
    @DecimalMin("1")
    Integer numPrinters;

    /**
     * Base name; each printer gets a zero-padded index appended by fullPrinterName.
     */
    @NotNull
    String printerName;

    @NotNull
    String serverName;

    @NotNull
    String location;

    @NotNull
    String physicalId;

    @NotNull
    String printerType;

    /**
     * Converted through PrinterStatusEnum.getEnum when each printer is built.
     */
    @NotNull
    String printerStatus;

    /**
     * User name that every generated job is charged to; getAssociatedUser throws if the name does
     * not resolve.
     */
    @NotNull
    String associatedUser;

    // optional parameters (0 for .. means random)

    @NotNull
    @DecimalMin("0")
    Integer numPages;

    /**
     * A value of 0 is replaced by a random count from 1 to 10 for each job.
     */
    @NotNull
    @DecimalMin("0")
    Integer numCopies;

    /**
     * Jobs per printer; 0 picks a random count from 1 to 10 for each printer.
     */
    @NotNull
    @DecimalMin("0")
    Integer numJobs;

    /**
     * Either "0" for the current time or a yyyy-MM-dd date; each printer's jobs are dated this
     * many days plus the printer's index.
     */
    @NotNull
    String jobStartDate;

    /**
     * Writes every request field to the debug log before any work starts.
     */
    void logParams() {
      logger.debug(
          "Creating {} fake printers with printerName: {}, serverName: {}, location: {}, physicalPrinterId: {}, printerType: {}, printerStatus: {}, associatedUser: {}, numPages: {}, numCopies: {}, numJobs: {}, jobStartDate: {}",
          numPrinters, printerName, serverName, location, physicalId, printerType, printerStatus, associatedUser,
          numPages, numCopies, numJobs, jobStartDate
      );
    }
  }

  /**
   * JSON reply body holding a status text and the elapsed processing time in milliseconds.
   */
  @SuppressWarnings("unused")
  @JsonAutoDetect(
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class Response {
    String status;
    Long processingTimeMs;

    /**
     * Fills both fields; the time is the wall-clock span measured by the handler.
     */
    static Response success(final long processingTimeMs) {
      final Response response = new Response();
      response.status = "SUCCESS";
      response.processingTimeMs = processingTimeMs;
      return response;
    }

    /**
     * Sets only the status, so processingTimeMs stays null.
     */
    static Response failure() {
      final Response response = new Response();
      response.status = "FAILURE - invalid/incomplete parameters";
      return response;
    }
  }

  /**
   * Accepts and returns JSON only; requests whose body fails the constraints are rejected by
   * Spring validation before this method body runs.
   */
  @PostMapping(
      path = PATH,
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Response> createFakePrintersAndJobs(@Valid
  @RequestBody
  final FakePrinterAndJobParams fakePrinterAndJobParams) {
    fakePrinterAndJobParams.logParams();

    // The timing covers only the registration work, not request parsing or validation.
    final long startTime = System.currentTimeMillis();

    registerAllPrintersAndAssociatedEvents(fakePrinterAndJobParams);

    final long processingTime_ms = System.currentTimeMillis() - startTime;
    final Response response = Response.success(processingTime_ms);

    // Always answers 200 with a success status once registration returns; any exception thrown
    // during registration propagates out of this method instead.
    return new ResponseEntity<>(response, HttpStatus.OK);
  }

  /**
   * Splits the printer count into full batches of 100 plus one partial batch. For example, 250
   * printers give two full batches covering indexes 0–99 and 100–199, with remainder 50 covering
   * 200–249.
   */
  private void registerAllPrintersAndAssociatedEvents(final FakePrinterAndJobParams fakePrinterAndJobParams) {
    final int BATCH_SIZE = 100;
    final int numTransactions = fakePrinterAndJobParams.numPrinters / BATCH_SIZE;
    // Equivalent to numPrinters modulo BATCH_SIZE; it is zero when the count is an exact multiple,
    // so no empty batch is run.
    final int remainder = fakePrinterAndJobParams.numPrinters - (numTransactions * BATCH_SIZE);

    for (int i = 0; i < numTransactions; i++) {
      final int startNum = (i * BATCH_SIZE);
      final int endNum = (startNum + BATCH_SIZE);

      registerBatchPrintersAndAssociatedEvents(fakePrinterAndJobParams, startNum, endNum);
    }

    // Starts where the last full batch ended, so indexes stay contiguous and no printer name is
    // generated twice.
    if (remainder > 0) {
      registerBatchPrintersAndAssociatedEvents(fakePrinterAndJobParams, (numTransactions * BATCH_SIZE),
          (numTransactions * BATCH_SIZE) + remainder);
    }
  }

  /**
   * Registers printers with indexes from startNum inclusive to endNum exclusive, all inside one
   * runInNewTransaction callback.
   */
  private void registerBatchPrintersAndAssociatedEvents(final FakePrinterAndJobParams fakePrinterAndJobParams, int startNum, int endNum) {
    transactionHelper.runInNewTransaction(() -> {
      for (int i = startNum; i < endNum; i++) {
        registerPrinterAndAssociatedEvents(fakePrinterAndJobParams, i);
      }
    });
  }

  /**
   * Builds, saves and populates one printer. The increment is both the suffix of its name and the
   * day offset used for its jobs' dates.
   */
  private void registerPrinterAndAssociatedEvents(final FakePrinterAndJobParams fakePrinterAndJobParams, int increment) {
    final String fullPrinterName = fullPrinterName(fakePrinterAndJobParams.printerName, increment);
    // A printer whose name contains the configured keyword is created as a virtual queue;
    // otherwise it is a plain printer.
    final DeviceType deviceType = isVirtualQueueRegistration(fullPrinterName) ? DeviceType.VIRTUAL_QUEUE : DeviceType.PRINTER;
    final Printer p = new Printer(fakePrinterAndJobParams.serverName, fullPrinterName, deviceType);

    p.setLocation(fakePrinterAndJobParams.location);
    p.setPhysicalPrinterId(fakePrinterAndJobParams.physicalId);
    p.setPrinterType(fakePrinterAndJobParams.printerType);
    p.setStatus(PrinterStatusEnum.getEnum(fakePrinterAndJobParams.printerStatus), System.currentTimeMillis(), -1L);

    // The template is fetched again for every printer. If it is absent, a zero default cost with
    // simple charging is used instead of copied settings.
    final Printer template = printerDAO.getPrinter("", "!!template printer!!");
    if (template == null) {
      p.setDefaultCost(0.0);
      p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
    } else {
      p.copySettingsFrom(template);
    }
    // Counters are reset after the template copy, so the new printer starts with zero counts
    // whatever statistics the template held.
    p.getPrintStatistics().resetAllCounts("[system]");

    // The printer is saved before its creation is logged and before its capabilities are stored
    // and jobs reference it.
    printerDAO.save(p);
    applicationLogManager.logInfo(getClass(), generatePrinterCreatedMessage(fullPrinterName, fakePrinterAndJobParams.serverName));

    logger.debug("Created printer: {}", p);

    // Stores the two print-schema XML constants defined at the end of the class; as static fields
    // they are initialised before any request arrives.
    p.saveCapabilitiesAndDefaults(capabilities, defaults, configManager);
    // One job count is chosen per printer, and every job of that printer goes through
    // registerPrintEvent.
    final int numJobs = randomiseIfZero(fakePrinterAndJobParams.numJobs, 10);
    for (int j = 0; j < numJobs; j++) {
      registerPrintEvent(fakePrinterAndJobParams, p, increment);
    }
  }

  /**
   * Returns false whenever the configured keyword is blank, so no virtual queues are created
   * unless that setting has text. The match ignores case: with keyword "vq", the name
   * "Lab-VQ-000003" matches.
   */
  private boolean isVirtualQueueRegistration(String printerName) {
    final String virtualQueueNamingKeyword = configManager.getString("virtual-queue.naming.keyword");

    return StringUtils.isNotBlank(virtualQueueNamingKeyword)
        && StringUtils.containsIgnoreCase(printerName, virtualQueueNamingKeyword);
  }

  /**
   * Saves one usage-log row. Each call builds a fresh event, so pages, copies and other random
   * fields differ between jobs of the same printer.
   */
  private void registerPrintEvent(final FakePrinterAndJobParams fakePrinterAndJobParams, final Printer printer, final int increment) {
    final PrintEvent printEvent = createPrintEvent(fakePrinterAndJobParams, increment);
    final PrintQueue originalQueue = new PrintQueue(printer);
    // Served from the cached field after the first lookup, which avoids a user query for every job
    // when all jobs share one user.
    final User user = getAssociatedUser(fakePrinterAndJobParams.associatedUser);
    final Account account = user.getBuiltInUserAccount();

    // These do not follow proper rules for auto-charge etc. They attribute usage to the user's
    // built-in account.
    final PrinterUsageLog printLog =
        new PrinterUsageLog(printer, originalQueue, user, printEvent, account,
            account, null);
    // Paper is marked as produced only when the event's job type reports that it produces paper.
    printLog.setProducedPaper(printEvent.getPrintJobType().isProducesPaper());
    // Every generated row is recorded as allowed usage, with no balance or permission checks
    // performed.
    printLog.setUsageAllowed(true);

    printerUsageLogDAO.save(printLog);
  }

  /**
   * Builds a print event for the printer at the given index, filling every field either from the
   * request or from random values.
   */
  private PrintEvent createPrintEvent(final FakePrinterAndJobParams fakePrinterAndJobParams, final int increment) {
    final PrintEvent printEvent = new PrintEvent();

    // Recomputed the same way as in registerPrinterAndAssociatedEvents, so the event names the
    // same printer that was just saved.
    final String fullPrinterName = fullPrinterName(fakePrinterAndJobParams.printerName, increment);
    printEvent.setPrinter(fakePrinterAndJobParams.serverName, fullPrinterName);

    // Dates are offset by the printer index and clamped to now. For example, with a start date 30
    // days back, printer 10 gets a date 20 days back, and printer 40 would fall in the future and
    // is set to the current time.
    final Date jobDate = DateUtils.addDays(parseDateString(fakePrinterAndJobParams.jobStartDate), increment);
    final Date today = new Date();
    if (jobDate.after(today)) {
      printEvent.setEventTime(today);
    } else {
      printEvent.setEventTime(jobDate);
    }

    final int numCopies = randomiseIfZero(fakePrinterAndJobParams.numCopies, 10);
    final int numPages = randomiseIfZero(fakePrinterAndJobParams.numPages, 10);
    // Ranges from 0 to numPages minus 1, so the colour count stays below the page count.
    final int numColorPages = RandomUtils.nextInt(numPages);
    printEvent.setCopies(numCopies);
    // Totals are multiplied by copies. For example, 5 pages and 3 copies give 15 total pages, and
    // a colour count of 2 gives 6 colour pages.
    printEvent.setTotalPages(numPages * printEvent.getCopies());
    printEvent.setTotalColorPages(numColorPages * printEvent.getCopies());
    printEvent.setColorPagesEstimated(RandomUtils.nextBoolean());

    printEvent.setClientIP(generateRandomPrivateIpAddress());
    printEvent.setJobID(Integer.toString(RandomUtils.nextInt()));
    printEvent.setPrinterLanguage(selectRandomElement(PRINT_LANGUAGES));
    printEvent.setDocumentName("PaperCut MF : Options : Advanced");
    printEvent.setAssociatedUser(fakePrinterAndJobParams.associatedUser);
    printEvent.setGrayScale(RandomUtils.nextBoolean());
    printEvent.setDuplex(RandomUtils.nextBoolean());

    final String paperSize = selectRandomElement(PAPER_SIZES);
    printEvent.setPaperSizeName(paperSize);
    // Only the custom size gets explicit dimensions, each from 0 to 399 millimetres; other sizes
    // leave width and height unset.
    if (paperSize.equals("CUSTOM")) {
      printEvent.setPaperWidthMM(RandomUtils.nextInt(400));
      printEvent.setPaperHeightMM(RandomUtils.nextInt(400));
    }

    // Gives a document size from 1001 to 1500 KB.
    printEvent.setDocumentSizeKB(RandomUtils.nextInt(500) + 1001);
    printEvent.setStatusCode(0);
    printEvent.setSpoolerType(selectRandomElement(SPOOLER_TYPES));
    printEvent.setSpoolerInfo("port=n");
    // The UUID without its hyphens is a 32-character hex string, so each job gets a distinct
    // identifier.
    printEvent.setJobUid(UUID.randomUUID().toString().replaceAll("-", ""));
    printEvent.setArchivePath("2016\\03\\24\\13");
    printEvent.setIsDirectPrint(false);

    return printEvent;
  }

  /**
   * Returns the current time for "0". It returns the parsed midnight date for a valid yyyy-MM-dd
   * string. On a parse error it logs the error and also falls back to the current time, so a bad
   * date never aborts the request.
   */
  private static Date parseDateString(final String dateString) {
    Date date = new Date();
    if (!dateString.equals("0")) {
      try {
        // A new formatter is created on each call; SimpleDateFormat keeps mutable state, so
        // sharing one instance would need synchronisation.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        date = df.parse(dateString);
      } catch (final ParseException e) {
        logger.error("Date string could not be parsed", e);
      }
    }
    return date;
  }

  /**
   * Pads the index to at least six digits. For example, "lab" and 42 give "lab-000042"; an index
   * of 1000000 or more simply prints all its digits.
   */
  private static String fullPrinterName(final String printerName, int printerNumber) {
    return printerName + ("-" + String.format("%06d", printerNumber));
  }

  /**
   * Keeps positive values and maps zero or negative values to a random number from 1 to max. For
   * example, max 10 yields 1 to 10 and never 0, so loops and multiplications always get at least
   * one.
   */
  private static int randomiseIfZero(int value, int max) {
    return value > 0 ? value : (RandomUtils.nextInt(max) + 1);
  }

  /**
   * Picks each array element with equal chance. The array must not be empty, because the random
   * index comes from nextInt(length).
   */
  private static <T> T selectRandomElement(T[] t) {
    return t[RandomUtils.nextInt(t.length)];
  }

  private static String generateRandomPrivateIpAddress() {
    return "192.168." + RandomUtils.nextInt(256) + "." + RandomUtils.nextInt(256);
  }

  private static String generatePrinterCreatedMessage(final String printerName, final String serverName) {
    return "Added new printer \"" + printerName + "\" on server \"" + serverName + "\"";
  }

  /**
   * Returns the cached user when its name equals the requested one; otherwise it queries the DAO,
   * caches the result and returns it. An unknown name throws ApplicationException, which ends the
   * current batch mid-way.
   */
  private User getAssociatedUser(final String associatedUser) {
    User found = user;
    if (found == null || !found.getUserName().equals(associatedUser)) {
      found = userDAO.getUser(associatedUser);
      if (found == null) {
        throw new ApplicationException("User " + associatedUser + " could not be found.");
      }
      user = found;
    }
    return found;
  }

  /**
   * Print-schema PrintTicket of defaults stored for every printer: collated, colour, one copy,
   * one-sided, portrait and ISO A4.
   */
  private final static String defaults = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<psf:PrintTicket \n"
      + "        xmlns:psf=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework\" \n"
      + "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
      + "        xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n"
      + "        xmlns:psk=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemakeywords\" version=\"1\">\n"
      + "    <psf:Feature name=\"psk:DocumentCollate\">\n"
      + "        <psf:Option name=\"psk:Collated\"/>\n"
      + "    </psf:Feature>\n"
      + "    <psf:Feature name=\"psk:PageOutputColor\">\n"
      + "        <psf:Option name=\"psk:Color\"/>\n"
      + "    </psf:Feature>\n"
      + "    <psf:ParameterInit name=\"psk:JobCopiesAllDocuments\">\n"
      + "        <psf:Value xsi:type=\"xsd:integer\">1</psf:Value>\n"
      + "    </psf:ParameterInit>\n"
      + "    <psf:Feature name=\"psk:JobDuplexAllDocumentsContiguously\">\n"
      + "        <psf:Option name=\"psk:OneSided\"/>\n"
      + "    </psf:Feature>\n"
      + "    <psf:Feature name=\"psk:PageMediaType\">\n"
      + "        <psf:Option name=\"ns0000:User0000000257\"/>\n"
      + "    </psf:Feature>\n"
      + "    <psf:Feature name=\"psk:PageOrientation\">\n"
      + "        <psf:Option name=\"psk:Portrait\"/>\n"
      + "    </psf:Feature>\n"
      + "    <psf:Feature name=\"psk:PageMediaSize\">\n"
      + "         <psf:Option name=\"psk:ISOA4\">\n"
      + "            <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">210000</psf:Value></psf:ScoredProperty>\n"
      + "            <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">297000</psf:Value></psf:ScoredProperty>\n"
      + "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A4</psf:Value></psf:Property>"
      + "         </psf:Option>\n"
      + "    </psf:Feature>\n"
      + "</psf:PrintTicket>";

  /**
   * Print-schema capabilities stored for every printer: a monochrome or colour choice, a copy
   * count from 1 to 999 defaulting to 1, and a fixed list of paper sizes ending with ISO A4.
   */
  private final static String capabilities = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<psf:PrintCapabilities \n"
      + "        xmlns:psf=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework\" \n"
      + "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
      + "        xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1\" \n"
      + "        xmlns:psk=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemakeywords\">\n"
      + "\n"
      + "    <!-- is_color_confident=1,is_duplex_confident=1 -->\n"
      + "\n"
      + "    <psf:Feature name=\"psk:PageOutputColor\">\n"
      + "        <psf:Property name=\"psf:SelectionType\"><psf:Value xsi:type=\"xsd:QName\">psk:PickOne</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Color</psf:Value></psf:Property>\n"
      + "        <psf:Option name=\"psk:Monochrome\">\n"
      + "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Black &amp; White</psf:Value></psf:Property>\n"
      + "        </psf:Option>\n"
      + "        <psf:Option name=\"psk:Color\">\n"
      + "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Color</psf:Value></psf:Property>\n"
      + "         </psf:Option>\n"
      + "    </psf:Feature>\n"
      + "    <psf:ParameterDef name=\"psk:JobCopiesAllDocuments\">\n"
      + "        <psf:Property name=\"psf:DataType\"><psf:Value xsi:type=\"xsd:QName\">xsd:integer</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psf:UnitType\"><psf:Value xsi:type=\"xsd:string\">copies</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psf:Multiple\"><psf:Value xsi:type=\"xsd:integer\">1</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psf:MaxValue\"><psf:Value xsi:type=\"xsd:integer\">999</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psf:MinValue\"><psf:Value xsi:type=\"xsd:integer\">1</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psf:DefaultValue\"><psf:Value xsi:type=\"xsd:integer\">1</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psf:Mandatory\"><psf:Value xsi:type=\"xsd:QName\">psk:Unconditional</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Copy Count</psf:Value></psf:Property>\n"
      + "    </psf:ParameterDef>\n"
      + "    <psf:Feature name=\"psk:PageMediaSize\">\n"
      + "        <psf:Property name=\"psf:SelectionType\"><psf:Value xsi:type=\"xsd:QName\">psk:PickOne</psf:Value></psf:Property>\n"
      + "        <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Paper Size</psf:Value></psf:Property>\n"
      + "            <psf:Option name=\"psk:JapanHagakiPostcard\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">100000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">148000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Hagaki Postcard</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:JISB6\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">128000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">182000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">B6 (JIS)</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:ISODLEnvelope\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">110000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">220000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Envelope DL (ISO)</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:ISOC5\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">162000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">229000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">C5 (ISO)</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:ISOB5Envelope\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">176000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">250000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Envelope B5 (ISO)</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:ISOA6\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">105000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">148000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A6 (ISO)</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:OtherMetricFolio\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">215900</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">330200</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Foolscap</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:NorthAmericaExecutive\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">184100</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">266700</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Executive</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:NorthAmericaLegal\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">215900</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">355600</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Legal</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:NorthAmericaLetter\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">215900</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">279400</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Letter</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:JISB5\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">182000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">257000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">B5</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "            <psf:Option name=\"psk:ISOA5\">\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">148000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">210000</psf:Value></psf:ScoredProperty>\n"
      + "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A5</psf:Value></psf:Property>\n"
      + "            </psf:Option>\n"
      + "         <psf:Option name=\"psk:ISOA4\">\n"
      + "            <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">210000</psf:Value></psf:ScoredProperty>\n"
      + "            <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">297000</psf:Value></psf:ScoredProperty>\n"
      + "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A4</psf:Value></psf:Property>"
      + "         </psf:Option>\n"
      + "    </psf:Feature>\n"
      + "</psf:PrintCapabilities>";
}

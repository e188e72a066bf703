/*
 * Creates printers and print-job history records in bulk through one JSON POST endpoint, so a
 * server can be filled with data for load testing. The endpoint validates the request body and
 * splits the requested printer count into batches of 100. Each batch runs through the transaction
 * helper; each printer is saved, logged and given fixed print capabilities and defaults, then
 * given usage-log entries built from partly random print events. The request parameters pass
 * unchanged through every private method. The printer index from the batch loop drives both the
 * printer-name suffix and each job's date offset. The only mutable state is the cached associated
 * user, which all requests to this controller share.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Creates fake printers and jobs to help user load testing
 */
@RestController
public class FakePrinterAndJobController {

   private static final Logger logger = LoggerFactory.getLogger(FakePrinterAndJobController.class);

   /**
    * The POST mapping below binds to this path, so changing it moves the endpoint.
    */
   public static final String PATH = "/internal/create-fake-printers";


   private final TransactionHelper transactionHelper;
   private final ConfigManager configManager;
   private final ApplicationLogManager applicationLogManager;
   private final PrinterDAO printerDAO;
   private final UserDAO userDAO;
   private final PrinterUsageLogDAO printerUsageLogDAO;
   /**
    * Holds the last user resolved by getAssociatedUser, so repeated jobs for the same user name
    * skip the database lookup. It is only read and written inside that synchronized method,
    * because one controller instance serves every request.
    */
   private User user;

   /**
    * The three arrays below are the pools that createPrintEvent picks from uniformly.
    */
   private static final String[] PRINT_LANGUAGES = {"Postscript", "PCL5", "PCL6", "EMF", "GDI"};
   /**
    * The empty string is a deliberate choice, so some events get a blank paper size. Only "CUSTOM"
    * also gets random width and height in createPrintEvent.
    */
   private static final String[] PAPER_SIZES = {"LETTER", "LEGAL", "A4", "A3", "11x17", "CUSTOM", ""};
   /**
    * The empty entry lets some events carry no spooler type.
    */
   private static final String[] SPOOLER_TYPES = {"", "WIN", "CUPS", "SAMBA"};

   /**
    * All collaborators are injected once and kept final. The request-specific data travels only in
    * the params object, never in fields.
    */
   @Autowired
   public FakePrinterAndJobController(TransactionHelper transactionHelper,
                                      ConfigManager configManager,
                                      ApplicationLogManager applicationLogManager,
                                      PrinterDAO printerDAO,
                                      UserDAO userDAO,
                                      PrinterUsageLogDAO printerUsageLogDAO) {
      this.transactionHelper = transactionHelper;
      this.configManager = configManager;
      this.applicationLogManager = applicationLogManager;
      this.printerDAO = printerDAO;
      this.userDAO = userDAO;
      this.printerUsageLogDAO = printerUsageLogDAO;
   }

   @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
   static class FakePrinterAndJobParams {

      @NotNull
      @DecimalMin("1")
      Integer numPrinters;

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

      @NotNull
      String printerStatus;

      @NotNull
      String associatedUser;

      @NotNull
      @DecimalMin("0")
      Integer numPages;

      @NotNull
      @DecimalMin("0")
      Integer numCopies;

      @NotNull
      @DecimalMin("0")
      Integer numJobs;

      /**
       * Parsed by parseDateString; a string that does not match yyyy-MM-dd is logged and treated
       * like "0", not rejected.
       */
      @NotNull
      String jobStartDate;

      /**
       * Writes every parameter in one debug line before any work starts, so a failing run can be
       * matched to its input.
       */
      void logParams() {
         logger.debug("Creating {} fake printers with printerName: {}, serverName: {}, " +
                      "location: {}, physicalPrinterId: {}, printerType: {}, printerStatus: {}, " +
                      "associatedUser: {}, numPages: {}, numCopies: {}, numJobs: {}, " +
                      "jobStartDate: {}",
                      numPrinters, printerName, serverName,
                      location, physicalId, printerType, printerStatus,
                      associatedUser, numPages, numCopies, numJobs,
                      jobStartDate);
      }
   }

   /**
    * JSON reply body. The fields have no getters, so the ANY field visibility is what lets Jackson
    * serialize them.
    */
   @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
   static class Response {
      String status;
      Long processingTimeMs;

      /**
       * processingTimeMs is the wall-clock time the caller measured around the whole registration
       * run.
       */
      static Response success(long processingTimeMs) {
         Response response = new Response();

         response.status = "SUCCESS";
         response.processingTimeMs = processingTimeMs;

         return response;
      }

      /**
       * Leaves processingTimeMs null and sets only the failure status text.
       */
      static Response failure() {
         Response response = new Response();

         response.status = "FAILURE - invalid/incomplete parameters";

         return response;
      }
   }

   /**
    * Times only the registration work, not validation or logging. The SUCCESS reply is reached
    * only if every batch returned without throwing; an exception from a batch leaves the method
    * instead.
    */
   @PostMapping(path = PATH, consumes = "application/json", produces = "application/json")
   public ResponseEntity<Response> createFakePrintersAndJobs(@Valid @RequestBody FakePrinterAndJobParams fakePrinterAndJobParams) {
      fakePrinterAndJobParams.logParams();
      long startTime = System.currentTimeMillis();

      registerAllPrintersAndAssociatedEvents(fakePrinterAndJobParams);

      long processingTime_ms = System.currentTimeMillis() - startTime;

      Response response = Response.success(processingTime_ms);
      return new ResponseEntity<>(response, HttpStatus.OK);
   }

   /**
    * Splits numPrinters into full batches of BATCH_SIZE plus one short tail batch. Each range is
    * half-open [start, end), so indices run 0 to numPrinters-1 with no gaps or repeats. For
    * example, 250 printers give two full batches [0,100) and [100,200), then remainder 50 gives
    * [200,250).
    */
   private void registerAllPrintersAndAssociatedEvents(FakePrinterAndJobParams fakePrinterAndJobParams) {
      final int BATCH_SIZE = 100;

      int numTransactions = fakePrinterAndJobParams.numPrinters / BATCH_SIZE;
      // Equivalent to numPrinters % BATCH_SIZE. When numPrinters is below 100, numTransactions is
      // 0 and this tail batch does all the work.
      int remainder = fakePrinterAndJobParams.numPrinters - (numTransactions * BATCH_SIZE);

      for(int i  = 0; i < numTransactions; ++i) {
         int startNum = i * BATCH_SIZE;
         int endNum = startNum + BATCH_SIZE;
         registerBatchPrintersAndAssociatedEvents(fakePrinterAndJobParams, startNum, endNum);
      }

      if (remainder > 0) {
         registerBatchPrintersAndAssociatedEvents(fakePrinterAndJobParams,
                                                  numTransactions * BATCH_SIZE,
                                                  numTransactions * BATCH_SIZE + remainder);
      }
   }

   /**
    * Hands each range of indices to transactionHelper.runInNewTransaction as one unit, so work is
    * grouped per batch instead of in one call covering every printer. An exception from any
    * printer in the range propagates out of the helper call and stops the remaining batches.
    */
   private void registerBatchPrintersAndAssociatedEvents(FakePrinterAndJobParams fakePrinterAndJobParams,
                                                         int startNum,
                                                         int endNum) {

      transactionHelper.runInNewTransaction(() -> {
         for (int i = startNum; i < endNum; ++i) {
            registerPrinterAndAssociatedEvents(fakePrinterAndJobParams, i);
         }
      });
   }

   /**
    * Builds, saves and logs one printer, then records its print jobs. The increment is the
    * printer's global index; it fixes the name suffix and, in createPrintEvent, the day offset of
    * its jobs, so the same index always maps to the same name.
    */
   private void registerPrinterAndAssociatedEvents(FakePrinterAndJobParams fakePrinterAndJobParams,
                                                   int increment) {

      // Zero-pad the increment so that it's easier to sort: num 1 is 000001, not 1
      String fullPrinterName = fullPrinterName(fakePrinterAndJobParams.printerName, increment);

      // Chooses the device type from the name alone, so the naming keyword in config decides which
      // generated printers become virtual queues.
      DeviceType deviceType = isVirtualQueueRegistration(fullPrinterName) ? DeviceType.VIRTUAL_QUEUE : DeviceType.PRINTER;
      Printer p = new Printer(fakePrinterAndJobParams.serverName, fullPrinterName, deviceType);
      p.setLocation(fakePrinterAndJobParams.location);
      p.setPhysicalPrinterId(fakePrinterAndJobParams.physicalId);
      p.setPrinterType(fakePrinterAndJobParams.printerType);
      // The status string goes straight to PrinterStatusEnum.getEnum; the current time and -1L are
      // passed as the remaining arguments.
      p.setStatus(PrinterStatusEnum.getEnum(fakePrinterAndJobParams.printerStatus),
                  System.currentTimeMillis(),
                  -1L);

      // Looked up again for every printer, so a template added or changed during a run affects
      // later printers.
      final Printer template = printerDAO.getPrinter("", "!!template printer!!");
      if (template == null) {
         // No template, set defaults directly
         p.setDefaultCost(0.0);
         p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
      } else {
         // When a template exists its settings replace the hard-coded cost and charge type used in
         // the other branch.
         p.copySettingsFrom(template);
      }
      // Reset all counts to 0
      p.getPrintStatistics().resetAllCounts("[system]");

      // The printer is saved before the log entry, the capability data and the usage logs. All of
      // those refer to this printer object.
      printerDAO.save(p);

      applicationLogManager.logInfo(getClass(),
                                    generatePrinterCreatedMessage(fullPrinterName, fakePrinterAndJobParams.serverName));

      logger.debug("Created printer: {}", p);

      // Attaches the fixed capabilities and defaults XML below to the printer, the same for every
      // generated printer, together with the config manager.
      p.saveCapabilitiesAndDefaults(capabilities,
                                    defaults,
                                    configManager);

      // Generate a random number of events for each printer
      int numJobs = randomiseIfZero(fakePrinterAndJobParams.numJobs, 10);

      for (int j = 0; j < numJobs; ++j) {
         registerPrintEvent(fakePrinterAndJobParams, p, increment);
      }
   }

   /**
    * True only when the configured keyword is non-blank and appears anywhere in the name, ignoring
    * case. For example, keyword "vq" matches "Lab-VQ-000003". A missing or blank keyword makes
    * every printer a normal printer.
    */
   private boolean isVirtualQueueRegistration(String printerName) {
      String virtualQueueNamingKeyword = configManager.getString("virtual-queue.naming.keyword");
      return StringUtils.isNotBlank(virtualQueueNamingKeyword) &&
             StringUtils.containsIgnoreCase(printerName, virtualQueueNamingKeyword);
   }

   /**
    * Turns one generated print event into a saved usage-log row for the given printer. It uses a
    * new queue wrapping the same printer as the original queue, and the user's built-in account as
    * both account arguments.
    */
   private void registerPrintEvent(FakePrinterAndJobParams fakePrinterAndJobParams,
                                   Printer printer,
                                   int increment) {

      PrintEvent printEvent = createPrintEvent(fakePrinterAndJobParams, increment);

      PrintQueue originalQueue = new PrintQueue(printer);

      // Fails with ApplicationException when the user does not exist. That aborts the current
      // printer's batch and the request, but printers already saved with their log entries stay as
      // they are.
      User user = getAssociatedUser(fakePrinterAndJobParams.associatedUser);
      Account account = user.getBuiltInUserAccount();
      PrinterUsageLog printLog = new PrinterUsageLog(printer,
                                                     originalQueue,
                                                     user,

                                                     printEvent,

                                                     account,
                                                     account,
                                                     null);

      // Whether paper counts as produced comes from the event's job type, not from the page counts
      // set in createPrintEvent.
      printLog.setProducedPaper(printEvent.getPrintJobType().isProducesPaper());
      printLog.setUsageAllowed(true);

      printerUsageLogDAO.save(printLog);
   }

   /**
    * Fills a print event with the request's fixed values (server, user, copies and pages when
    * non-zero) and random values for everything else. Only the printer name and the job date
    * depend on the printer index.
    */
   private PrintEvent createPrintEvent(FakePrinterAndJobParams fakePrinterAndJobParams, int increment) {
      PrintEvent printEvent = new PrintEvent();

      String fullPrinterName = fullPrinterName(fakePrinterAndJobParams.printerName, increment);
      printEvent.setPrinter(fakePrinterAndJobParams.serverName, fullPrinterName);

      // Generate different job date for each printer
      Date jobDate = DateUtils.addDays(parseDateString(fakePrinterAndJobParams.jobStartDate), increment);
      Date today = new Date();

      // Dates that would fall after now are clamped to the current time, so large indices or a
      // recent start date produce events dated now.
      if (jobDate.after(today)) {
         printEvent.setEventTime(today);
      } else {
         printEvent.setEventTime(jobDate);
      }

      // For all values <= 0, generate random numbers from 1-10
      int numCopies = randomiseIfZero(fakePrinterAndJobParams.numCopies, 10);
      int numPages = randomiseIfZero(fakePrinterAndJobParams.numPages, 10);
      // Gives 0 to numPages-1 color pages per copy. numPages is always at least 1 here, because
      // randomiseIfZero never returns 0.
      int numColorPages = RandomUtils.nextInt(numPages);

      printEvent.setCopies(numCopies);
      // Totals are per-copy counts times copies. For example, 5 pages, 3 copies and 2 color pages
      // give 15 total and 6 color pages.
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

      String paperSize = selectRandomElement(PAPER_SIZES);
      printEvent.setPaperSizeName(paperSize);

      if (paperSize.equals("CUSTOM")) {
         // Each dimension is drawn from 0 to 399 millimetres and only set for CUSTOM; other paper
         // sizes leave width and height untouched.
         printEvent.setPaperWidthMM(RandomUtils.nextInt(400));
         printEvent.setPaperHeightMM(RandomUtils.nextInt(400));
      }

      // Gives a size from 1001 to 1500 KB, since nextInt(500) returns 0 to 499.
      printEvent.setDocumentSizeKB(RandomUtils.nextInt(500) + 1001);
      printEvent.setStatusCode(0);
      printEvent.setSpoolerType(selectRandomElement(SPOOLER_TYPES));
      printEvent.setSpoolerInfo("port=n");
      // A random UUID with dashes removed, giving 32 hex characters, so job UIDs differ across
      // events.
      printEvent.setJobUid(UUID.randomUUID().toString().replaceAll("-", ""));
      printEvent.setArchivePath("2016\\03\\24\\13");
      printEvent.setIsDirectPrint(false);

      return printEvent;
   }

   /**
    * Returns the current time for "0" and also when parsing fails. A malformed date therefore
    * shows up only as an error log, and jobs are dated from now. A null string would throw here,
    * but validation rejects null before this point.
    */
   private static Date parseDateString(String dateString) {
      Date date = new Date();
      if (!dateString.equals("0")) {
         try {
            // A new SimpleDateFormat is built on each call; the parse uses the JVM default time
            // zone, so the date means midnight local time.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            date = df.parse(dateString);
         } catch (ParseException e) {
            logger.error("Date string could not be parsed", e);
         }
      }

      return date;
   }

   /**
    * Pads the index to at least six digits so names sort in numeric order, e.g. "lab" and 42 give
    * "lab-000042". Indices over 999999 simply get more digits.
    */
   private static String fullPrinterName(String printerName,
                                         int printerNumber) {

      // Add a number to the next printer automatically
      return printerName + "-" + String.format("%06d", printerNumber);
   }

   /**
    * Returns the value when positive, otherwise a random number from 1 to max. With max 10, a 0
    * becomes 1 to 10, never 0.
    */
   private static int randomiseIfZero(int value, int max) {
      return (value > 0 ? value : RandomUtils.nextInt(max) + 1);
   }

   /**
    * Picks an index uniformly from 0 to length-1.
    */
   private static <T> T selectRandomElement(T[] t) {
      return t[RandomUtils.nextInt(t.length)];
   }

   private static String generateRandomPrivateIpAddress() {
      return "192.168." + RandomUtils.nextInt(256) + "." + RandomUtils.nextInt(256);
   }

   /**
    * For example, printer "lab-000001" on server "srv" gives: Added new printer "lab-000001" on
    * server "srv".
    */
   private static String generatePrinterCreatedMessage(String printerName, String serverName) {
      StringBuilder sb = new StringBuilder();
      sb.append("Added new printer \"");
      sb.append(printerName);
      sb.append("\"");
      sb.append(" on server \"");
      sb.append(serverName);
      sb.append("\"");
      return sb.toString();
   }

   /**
    * Reuses the cached user when its name matches exactly, and otherwise loads the user and
    * replaces the cache. Because it is synchronized, concurrent requests for different users take
    * turns and each reads a consistent cache. A missing user throws without touching the cache.
    */
   private synchronized User getAssociatedUser(String associatedUser) {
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
    * A print ticket in the Windows Print Schema format: collated, color, one copy, one-sided,
    * portrait, A4. Its copy count and A4 size fall within the options listed in the capabilities
    * document below. It is passed as the defaults argument to saveCapabilitiesAndDefaults.
    */
   private static final String defaults =
           "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
           "<psf:PrintTicket \n" +
           "        xmlns:psf=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework\" \n" +
           "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
           "        xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
           "        xmlns:psk=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemakeywords\" version=\"1\">\n" +
           "    <psf:Feature name=\"psk:DocumentCollate\">\n" +
           "        <psf:Option name=\"psk:Collated\"/>\n" +
           "    </psf:Feature>\n" +
           "    <psf:Feature name=\"psk:PageOutputColor\">\n" +
           "        <psf:Option name=\"psk:Color\"/>\n" +
           "    </psf:Feature>\n" +
           "    <psf:ParameterInit name=\"psk:JobCopiesAllDocuments\">\n" +
           "        <psf:Value xsi:type=\"xsd:integer\">1</psf:Value>\n" +
           "    </psf:ParameterInit>\n" +
           "    <psf:Feature name=\"psk:JobDuplexAllDocumentsContiguously\">\n" +
           "        <psf:Option name=\"psk:OneSided\"/>\n" +
           "    </psf:Feature>\n" +
           "    <psf:Feature name=\"psk:PageMediaType\">\n" +
           "        <psf:Option name=\"ns0000:User0000000257\"/>\n" +
           "    </psf:Feature>\n" +
           "    <psf:Feature name=\"psk:PageOrientation\">\n" +
           "        <psf:Option name=\"psk:Portrait\"/>\n" +
           "    </psf:Feature>\n" +
           "    <psf:Feature name=\"psk:PageMediaSize\">\n" +
           "         <psf:Option name=\"psk:ISOA4\">\n" +
           "            <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">210000</psf:Value></psf:ScoredProperty>\n" +
           "            <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">297000</psf:Value></psf:ScoredProperty>\n" +
           "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A4</psf:Value></psf:Property>         </psf:Option>\n" +
           "    </psf:Feature>\n" +
           "</psf:PrintTicket>";

   /**
    * The matching print-capabilities document: a color/monochrome choice, a copy count from 1 to
    * 999 with default 1, and a fixed list of paper sizes ending with A4. Media sizes use the
    * schema's micrometre units, so A4 is 210000 by 297000. Every generated printer receives this
    * same text.
    */
   private static final String capabilities =
           "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
           "<psf:PrintCapabilities \n" +
           "        xmlns:psf=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework\" \n" +
           "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
           "        xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1\" \n" +
           "        xmlns:psk=\"http://schemas.microsoft.com/windows/2003/08/printing/printschemakeywords\">\n\n" +

           "    <!-- is_color_confident=1,is_duplex_confident=1 -->\n\n" +

           "    <psf:Feature name=\"psk:PageOutputColor\">\n" +
           "        <psf:Property name=\"psf:SelectionType\"><psf:Value xsi:type=\"xsd:QName\">psk:PickOne</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Color</psf:Value></psf:Property>\n" +
           "        <psf:Option name=\"psk:Monochrome\">\n" +
           "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Black &amp; White</psf:Value></psf:Property>\n" +
           "        </psf:Option>\n" +
           "        <psf:Option name=\"psk:Color\">\n" +
           "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Color</psf:Value></psf:Property>\n" +
           "         </psf:Option>\n" +
           "    </psf:Feature>\n" +

           "    <psf:ParameterDef name=\"psk:JobCopiesAllDocuments\">\n" +
           "        <psf:Property name=\"psf:DataType\"><psf:Value xsi:type=\"xsd:QName\">xsd:integer</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psf:UnitType\"><psf:Value xsi:type=\"xsd:string\">copies</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psf:Multiple\"><psf:Value xsi:type=\"xsd:integer\">1</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psf:MaxValue\"><psf:Value xsi:type=\"xsd:integer\">999</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psf:MinValue\"><psf:Value xsi:type=\"xsd:integer\">1</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psf:DefaultValue\"><psf:Value xsi:type=\"xsd:integer\">1</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psf:Mandatory\"><psf:Value xsi:type=\"xsd:QName\">psk:Unconditional</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Copy Count</psf:Value></psf:Property>\n" +
           "    </psf:ParameterDef>\n" +

           "    <psf:Feature name=\"psk:PageMediaSize\">\n" +
           "        <psf:Property name=\"psf:SelectionType\"><psf:Value xsi:type=\"xsd:QName\">psk:PickOne</psf:Value></psf:Property>\n" +
           "        <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Paper Size</psf:Value></psf:Property>\n" +
           "            <psf:Option name=\"psk:JapanHagakiPostcard\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">100000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">148000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Hagaki Postcard</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:JISB6\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">128000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">182000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">B6 (JIS)</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:ISODLEnvelope\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">110000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">220000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Envelope DL (ISO)</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:ISOC5\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">162000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">229000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">C5 (ISO)</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:ISOB5Envelope\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">176000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">250000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Envelope B5 (ISO)</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:ISOA6\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">105000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">148000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A6 (ISO)</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:OtherMetricFolio\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">215900</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">330200</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Foolscap</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:NorthAmericaExecutive\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">184100</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">266700</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Executive</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:NorthAmericaLegal\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">215900</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">355600</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Legal</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:NorthAmericaLetter\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">215900</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">279400</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">Letter</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:JISB5\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">182000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">257000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">B5</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "            <psf:Option name=\"psk:ISOA5\">\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">148000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">210000</psf:Value></psf:ScoredProperty>\n" +
           "                <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A5</psf:Value></psf:Property>\n" +
           "            </psf:Option>\n" +
           "         <psf:Option name=\"psk:ISOA4\">\n" +
           "            <psf:ScoredProperty name=\"psk:MediaSizeWidth\"><psf:Value xsi:type=\"xsd:integer\">210000</psf:Value></psf:ScoredProperty>\n" +
           "            <psf:ScoredProperty name=\"psk:MediaSizeHeight\"><psf:Value xsi:type=\"xsd:integer\">297000</psf:Value></psf:ScoredProperty>\n" +
           "            <psf:Property name=\"psk:DisplayName\"><psf:Value xsi:type=\"xsd:string\">A4</psf:Value></psf:Property>         </psf:Option>\n" +
           "    </psf:Feature>\n" +

           "</psf:PrintCapabilities>";

}

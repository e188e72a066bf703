/*
 * Serves the JSON endpoints behind the web print page: configuration, the printers a user may
 * pick, account selection options, upload registration, job creation, active job status and
 * account lookup by PIN or code. Each endpoint finds the current user through ResourceUtils, asks
 * the service managers for domain objects and maps them into small response classes whose
 * @JsonProperty fields Jackson writes out. Uploads need calls in order: register-upload hands out
 * a UID, and create-job later reads the files FileUploadManager holds under that UID, turns each
 * into a print job and deletes them. Several response classes are inner rather than static so
 * their constructors can reach the injected managers and the current locale.
 */
package biz.brarorex.pcng.web.ui;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.FileUploadManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WebPrintResource {

  private final AccountManager accountManager;
  private final ConfigManager configManager;
  private final CreditSourceManager creditSourceManager;
  private final CreditUtilities creditUtilities;
  private final ResourceUtils resourceUtils;
  private final PrinterManager printerManager;
  private final WebPrintManager webPrintManager;
  private final FileUploadManager fileUploadManager;
  private final UserManager userManager;
  private final MessagesResource messagesResource;

  /**
   * Spring supplies every collaborator here; each is kept in a final field and none is
   * null-checked.
   */
  @Autowired
  public WebPrintResource(
      AccountManager accountManager,
      ConfigManager configManager,
      CreditSourceManager creditSourceManager,
      CreditUtilities creditUtilities,
      ResourceUtils resourceUtils,
      PrinterManager printerManager,
      WebPrintManager webPrintManager,
      FileUploadManager fileUploadManager,
      UserManager userManager,
      MessagesResource messagesResource) {
    this.accountManager = accountManager;
    this.configManager = configManager;
    this.creditSourceManager = creditSourceManager;
    this.creditUtilities = creditUtilities;
    this.resourceUtils = resourceUtils;
    this.printerManager = printerManager;
    this.webPrintManager = webPrintManager;
    this.fileUploadManager = fileUploadManager;
    this.userManager = userManager;
    this.messagesResource = messagesResource;
  }

  private static final Logger logger = LoggerFactory.getLogger(WebPrintResource.class);

  /**
   * Built anew on every call, so the upload limit and intro message are read from configuration
   * each time rather than held by this controller.
   */
  @GetMapping(path = "/web/web-print/config", produces = APPLICATION_JSON_VALUE)
  public WebPrintConfig getWebPrintConfig() {
    return new WebPrintConfig();
  }

  /**
   * Starts from all enabled, non-template, web-print-enabled printers, sorted by the caller's
   * orderOn and sortDesc, then drops those whose group ACL filters shut the current user out; the
   * list order survives the removals.
   */
  @GetMapping(path = "/web/web-print/available-printers", produces = APPLICATION_JSON_VALUE)
  public List<AvailablePrinterResponse> getAvailablePrinters(
      @RequestParam String orderOn, @RequestParam boolean sortDesc) {

    User user = resourceUtils.getUser();
    List<Printer> printers =
        printerManager.findPrinters(loadWebPrintPrintersFilter(), orderOn, sortDesc, -1, -1);
    // An explicit iterator is used because removing from the list inside a for-each loop would
    // throw ConcurrentModificationException.
    for (Iterator<Printer> accessiblePrintersIterator = printers.iterator();
        accessiblePrintersIterator.hasNext(); ) {
      Printer printer = accessiblePrintersIterator.next();
      // The condition reduces to "filters apply to restricted users only and this user is not
      // restricted"; e.g. such a printer with an unrestricted user is kept without any group
      // check, while a restricted user still gets the group check below.
      if (printer.isApplyFiltersToRestrictedOnly()
          && (!printer.isApplyFiltersToRestrictedOnly()
              || !user.getBuiltInUserAccount().isRestricted())) {
        continue;
      }
      // Only GroupACLPrintFilter entries can remove a printer here; every other filter type is
      // passed over.
      List<PrintEventFilter> filters = printer.getPrintEventFilters(true);
      for (PrintEventFilter filter : filters) {
        if (filter instanceof GroupACLPrintFilter) {
          boolean inAllowedGroup = false;
          // Group names are matched with exact, case-sensitive equals, and membership in any one
          // allowed group is enough; with no allowed groups the printer is removed.
          for (String groupName : ((GroupACLPrintFilter) filter).getAllowedGroups()) {
            for (Group group : user.getGroups()) {
              if (group.getGroupName().equals(groupName)) {
                inAllowedGroup = true;
                break;
              }
            }
          }
          if (!inAllowedGroup) {
            accessiblePrintersIterator.remove();
            // The printer is already removed; a further filter must not remove it again
            break;
          }
        }
      }
    }
    return printers.stream().map(AvailablePrinterResponse::new).collect(Collectors.toList());
  }

  @GetMapping(path = "/web/web-print/get-account-selection-options", produces = APPLICATION_JSON_VALUE)
  private AccountSelectionOptionsResponse getAccountSelectionOptions(@RequestParam long printerID)
  {
    User user = resourceUtils.getUser();
    Printer printer = printerManager.getPrinterById(printerID);
    PrintAccountSelectionMode accountSelectionMode = accountManager.resolveAccountSelectionOptions(user, printer, false);
    List<Account> sharedAccounts =
        accountManager.getSharedAccountsForUser(user, null, false, false, false, false, true);
    return new AccountSelectionOptionsResponse(
        accountSelectionMode, user.getBuiltInUserAccount(), sharedAccounts);
  }

  @PostMapping(path = "/web/web-print/register-upload", produces = APPLICATION_JSON_VALUE)
  private String registerUpload() {
    return fileUploadManager.registerNewUpload();
  }

  @PostMapping(path = "/web/web-print/create-job", produces = APPLICATION_JSON_VALUE)
  private CreateJobResponse createJob(
      @RequestBody CreateJobRequest createJobRequest, HttpServletRequest request) {

    FileUploadManager.FileUploadStatus uploadStatus =
        fileUploadManager.getFileUploadStatus(createJobRequest.uploadUID);
    List<FileUploadManager.FileMetaData> uploadedFiles = uploadStatus.getUploadedFiles();

    Printer printer = printerManager.getPrinterById(createJobRequest.printerId);

    WebPrintManager.CreateWebPrintJobError error = null;

    int jobcount = 0;
    try {
    for (FileUploadManager.FileMetaData fileMeta : uploadedFiles) {
      String documentName = fileMeta.getFileNameOrPath();
      // Keeps only the part after the last forward or back slash, e.g. "C:\docs\report.pdf"
      // becomes "report.pdf" and "a/b.txt" becomes "b.txt".
      int slash = Math.max(documentName.lastIndexOf('/'), documentName.lastIndexOf('\\'));
      if (slash > -1) {
        documentName = documentName.substring(slash + 1);
      }
      // A name ending in a slash, such as "folder/", leaves nothing after stripping, so that file
      // is skipped and no job is made for it.
      if (StringUtils.isBlank(documentName)) {
        continue;
      }
      String clientMachine = request.getRemoteHost();
      String clientIP = request.getRemoteAddr();
      String userName = resourceUtils.getUserName();
      // Without a "select-account-charge-action" attribute the user is treated as charging to the
      // shared account named in the request.
      String chargeToType =
          userManager
              .getUserAttributes(userName)
              .getString("select-account-charge-action")
              .orElse("SHARED");
      long accountToCharge = createJobRequest.accountId;
      // With "PERSONAL", e.g. a request for shared account 42 from a user whose built-in account
      // is 7, the job is charged to 7 while 42 is still passed on as the selected account below.
      if ("PERSONAL".equals(chargeToType)) {
        accountToCharge = userManager.getUser(userName).getBuiltInUserAccount().getId();
      }

      WebPrintManager.CreateWebPrintJobError jobError =
          webPrintManager.createJob(
              fileMeta.getFile(),
              documentName,
              userName,
              clientMachine,
              clientIP,
              printer.getServerName(),
              printer.getPrinterName(),
              accountToCharge,
              createJobRequest.accountId,
              createJobRequest.copies);
      // Only the last error is kept and only whether one exists reaches the response, so one
      // failing file marks the whole request as failed while the other files' jobs are still
      // created.
      if (jobError != null) {
        error = jobError;
      }
    }
    } finally {
      // Runs even when job creation throws, so uploaded files are never left behind by an
      // exception inside the loop.
      fileUploadManager.deleteUploadFiles(createJobRequest.uploadUID);
    }
    // An upload with no files, or only files with blank names, yields a successful response with
    // no jobs.
    return new CreateJobResponse(error == null);
  }

  @GetMapping(path = "/web/web-print/active-jobs", produces = APPLICATION_JSON_VALUE)
  private List<WebPrintJobDataResponse> getActiveJobs() {
    // Lists the current user's web print jobs as WebPrintJobManager reports them, each wrapped
    // with its localized status and latest message.
    List<WebPrintJobData> jobStatuses =
        webPrintManager.getJobStatusesForUser(resourceUtils.getUserName());
    return jobStatuses.stream()
        .map(webPrintJobData -> new WebPrintJobDataResponse(webPrintJobData))
        .collect(Collectors.toList());
  }

  @GetMapping(path = "/web/web-print/account-by-pin-or-code", produces = APPLICATION_JSON_VALUE)
  private AccountByPinOrCodeResponse getAccountByPinOrCode(@RequestParam String pinOrCode) {
    Account account =
        creditSourceManager.getSharedAccountByFullPin(pinOrCode, resourceUtils.getUser());
    AccountByPinOrCodeResponse accountByPinOrCodeResponse;
    if (account == null) {
      accountByPinOrCodeResponse =
          new AccountByPinOrCodeResponse(
              null,
              false,
              messagesResource.getMessage(
                  "/WEB-INF/",
                  "UserWebPrintOptionsAndAccountSelection",
                  Optional.empty(),
                  "account-by-pin-not-found"));
    } else if (account.isCurrentlyDisabled()) {
      accountByPinOrCodeResponse =
          new AccountByPinOrCodeResponse(
              null,
              false,
              messagesResource.getMessage(
                  "/WEB-INF/",
                  "UserWebPrintOptionsAndAccountSelection",
                  Optional.empty(),
                  "account-is-disabled"));
    } else {
      // On success the error message is an empty string rather than null.
      accountByPinOrCodeResponse =
          new AccountByPinOrCodeResponse(new AccountResponse(account), true, "");
    }
    return accountByPinOrCodeResponse;
  }

  /**
   * Inner, not static, because its default constructor reads configManager and calls
   * getIntroMessage on the enclosing controller.
   */
  private class WebPrintConfig {
    @JsonProperty final int maxUploadMB;
    @JsonProperty final String introMessage;

    public WebPrintConfig(int maxUploadMB, String introMessage) {
      this.maxUploadMB = maxUploadMB;
      this.introMessage = introMessage;
    }

    /**
     * The upload limit falls back to 100 MB when "user.web-print.max-upload-mb" is not set.
     */
    public WebPrintConfig() {
      this(
          configManager.getInteger("user.web-print.max-upload-mb", 100),
          getIntroMessage());
    }
  }

  /**
   * Uses the configured intro template, or the localized built-in message when the setting is
   * empty or "DEFAULT", then fills its placeholders for the current user through
   * NotificationUtils.
   */
  private String getIntroMessage() {
    String template = configManager.getString("user.web-print.intro-msg-template", "DEFAULT");
    // Trimming means " DEFAULT " also selects the built-in message, while "default" in lower case
    // does not.
    if (StringUtils.isEmpty(template)
        || StringUtils.trimToEmpty(template).equals("DEFAULT")) {
      template =
          Messages.getString(
              WebPrintManager.class,
              resourceUtils.getLocale(),
              "WebPrintManager.intro-msg",
              new String[0]);
    }
    return NotificationUtils.formatMessage(
        configManager, creditUtilities, template, resourceUtils.getUser(), null);
  }

  /**
   * Sends the printer's display name, not its internal name, with the id the client passes back as
   * printerId.
   */
  public static class AvailablePrinterResponse {
    @JsonProperty final String name;
    @JsonProperty final long id;

    public AvailablePrinterResponse(String name, long id) {
      this.name = name;
      this.id = id;
    }

    public AvailablePrinterResponse(Printer printer) {
      this(printer.getDisplayName(), printer.getId());
    }
  }

  /**
   * Inner, not static, because the converting constructor calls generateAccountResponse, which
   * needs accountManager.
   */
  public class AccountSelectionOptionsResponse {

    @JsonProperty final String mode;
    @JsonProperty final boolean selectFromList;
    @JsonProperty final boolean selectByPin;
    @JsonProperty final boolean printAsAnotherUser;
    @JsonProperty final boolean chargePersonal;
    @JsonProperty final AccountResponse autoSharedAccount;
    @JsonProperty final AccountResponse defaultSharedAccount;
    @JsonProperty final String accountChargeAction;
    @JsonProperty final boolean userConfiguredAccountNotAvailable;
    @JsonProperty final AccountResponse personalAccount;
    @JsonProperty final List<AccountResponse> sharedAccounts;

    public AccountSelectionOptionsResponse(
        String mode,
        boolean selectFromList,
        boolean selectByPin,
        boolean printAsAnotherUser,
        boolean chargePersonal,
        AccountResponse autoSharedAccount,
        AccountResponse defaultSharedAccount,
        String accountChargeAction,
        boolean userConfiguredAccountNotAvailable,
        AccountResponse personalAccount,
        List<AccountResponse> sharedAccounts) {
      this.mode = mode;
      this.selectFromList = selectFromList;
      this.selectByPin = selectByPin;
      this.printAsAnotherUser = printAsAnotherUser;
      this.chargePersonal = chargePersonal;
      this.autoSharedAccount = autoSharedAccount;
      this.defaultSharedAccount = defaultSharedAccount;
      this.accountChargeAction = accountChargeAction;
      this.userConfiguredAccountNotAvailable = userConfiguredAccountNotAvailable;
      this.personalAccount = personalAccount;
      this.sharedAccounts = sharedAccounts;
    }

    /**
     * Flattens the selection mode and charge action enums to their names and turns the auto and
     * default shared account ids into account responses, either of which is null when no account
     * has that id.
     */
    public AccountSelectionOptionsResponse(
        PrintAccountSelectionMode printAccountSelectionMode,
        Account personalAccount,
        List<Account> sharedAccounts) {

      this(
          printAccountSelectionMode.getMode().getName(),
          printAccountSelectionMode.isSelectFromList(),
          printAccountSelectionMode.isSelectByPin(),
          printAccountSelectionMode.isPrintAsUser(),
          printAccountSelectionMode.isChargePersonal(),
          generateAccountResponse(printAccountSelectionMode.getAutoSharedAccountId()),
          generateAccountResponse(printAccountSelectionMode.getDefaultSharedAccountId()),
          printAccountSelectionMode.getAccountChargeAction().getName(),
          printAccountSelectionMode.wasUserConfiguredAccountNotAvailable(),
          new AccountResponse(personalAccount),
          sharedAccounts.stream()
              .map(AccountResponse::new)
              .collect(Collectors.toList()));
    }
  }

  /**
   * Returns null instead of failing when no account exists for the id.
   */
  private AccountResponse generateAccountResponse(long accountId) {
    Account account = accountManager.getAccountById(accountId);
    return account != null ? new AccountResponse(account) : null;
  }

  /**
   * Carries the display name, id and both PIN parts so the client can show an account and send its
   * id back on job creation.
   */
  private static class AccountResponse {
    @JsonProperty final String accountName;
    @JsonProperty final long accountID;
    @JsonProperty final String parentPin;
    @JsonProperty final String subPin;

    public AccountResponse(String accountName, long accountID, String parentPin, String subPin) {
      this.accountName = accountName;
      this.accountID = accountID;
      this.parentPin = parentPin;
      this.subPin = subPin;
    }

    public AccountResponse(Account account) {
      this(
          account.getDisplayName(), account.getId(), account.getParentPin(), account.getSubPin());
    }
  }

  /**
   * A fresh filter each call, so callers may change it without affecting other requests.
   */
  private PrinterFilter loadWebPrintPrintersFilter() {
    PrinterFilter f = new PrinterFilter();
    f.setDisabled(false);
    f.setIncludeTemplate(false);
    f.setWebPrintEnabled(true);
    return f;
  }

  /**
   * Inner, not static, because building the status needs resourceUtils for the locale.
   */
  private class WebPrintJobDataResponse {
    @JsonProperty final String webPrintUID;
    @JsonProperty final Date submittedDate;
    @JsonProperty final String printer;
    @JsonProperty final String documentName;
    @JsonProperty final Integer pages;
    @JsonProperty final Double cost;
    @JsonProperty final WebPrintJobStatusResponse status;

    public WebPrintJobDataResponse(
        String webPrintUID,
        Date submittedDate,
        String printer,
        String documentName,
        Integer pages,
        Double cost,
        WebPrintJobStatusResponse status) {
      this.webPrintUID = webPrintUID;
      this.submittedDate = submittedDate;
      this.printer = printer;
      this.documentName = documentName;
      this.pages = pages;
      this.cost = cost;
      this.status = status;
    }

    public WebPrintJobDataResponse(WebPrintJobData webPrintJobData) {
      // The job's creation time is taken as epoch milliseconds when wrapped in a Date.
      this(
          webPrintJobData.getWebPrintUID(),
          new Date(webPrintJobData.getCreationTime()),
          webPrintJobData.getPrinterName(),
          webPrintJobData.getDocumentName(),
          webPrintJobData.getTotalPages(),
          webPrintJobData.getCost(),
          new WebPrintJobStatusResponse(webPrintJobData));
    }
  }

  /**
   * The complete flag is true once the job's status is final, so the client can stop polling that
   * job.
   */
  private class WebPrintJobStatusResponse {
    @JsonProperty final String code;
    @JsonProperty final boolean complete;
    @JsonProperty final StatusMessageResponse latestStatusMessage;
    @JsonProperty final String text;

    public WebPrintJobStatusResponse(
        String code, boolean complete, StatusMessageResponse latestStatusMessage, String text) {
      this.code = code;
      this.complete = complete;
      this.latestStatusMessage = latestStatusMessage;
      this.text = text;
    }

    public WebPrintJobStatusResponse(WebPrintJobData webPrintJobData) {
      this(
          webPrintJobData.getStatus().getStatusCode(),
          webPrintJobData.getStatus().isFinal(),
          getLatestStatusMessage(webPrintJobData),
          webPrintJobData.getStatus().getLocalizedName(resourceUtils.getLocale()));
    }
  }

  /**
   * Only the newest status message is sent; a job with no messages gets null.
   */
  private StatusMessageResponse getLatestStatusMessage(WebPrintJobData webPrintJobData) {
    List<WebPrintMessage> statusMessages = webPrintJobData.getStatusMessages();
    return statusMessages.isEmpty()
        ? null
        : new StatusMessageResponse(statusMessages.getLast());
  }

  /**
   * Inner, not static, because the message text is localized through resourceUtils.
   */
  private class StatusMessageResponse {
    @JsonProperty final boolean isError;
    @JsonProperty final String message;

    public StatusMessageResponse(boolean isError, String message) {
      this.isError = isError;
      this.message = message;
    }

    public StatusMessageResponse(WebPrintMessage webPrintMessage) {
      this(
          webPrintMessage.isError(),
          webPrintMessage.getMessage(resourceUtils.getLocale()));
    }
  }

  /**
   * The account is null whenever wasSuccessful is false, with the reason in errorMessage.
   */
  private static class AccountByPinOrCodeResponse {

    @JsonProperty final AccountResponse account;
    @JsonProperty final boolean wasSuccessful;
    @JsonProperty final String errorMessage;

    public AccountByPinOrCodeResponse(
        AccountResponse account, boolean wasSuccessful, String errorMessage) {
      this.account = account;
      this.wasSuccessful = wasSuccessful;
      this.errorMessage = errorMessage;
    }
  }

  /**
   * Filled by Jackson through the setters; createJob reads the fields directly, and any value
   * missing from the request body stays null or zero.
   */
  public static class CreateJobRequest {
    String uploadUID;
    long printerId;
    long accountId;
    int copies;

    public void setUploadUID(String uploadUID) {
      this.uploadUID = uploadUID;
    }

    public void setPrinterId(long printerId) {
      this.printerId = printerId;
    }

    public void setAccountId(long accountId) {
      this.accountId = accountId;
    }

    public void setCopies(int copies) {
      this.copies = copies;
    }
  }

  /**
   * True only when no file in the request produced a job creation error.
   */
  public static class CreateJobResponse {

    @JsonProperty final boolean wasSuccessful;

    public CreateJobResponse(boolean wasSuccessful) {
      this.wasSuccessful = wasSuccessful;
    }
  }
}

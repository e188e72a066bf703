/*
 * Serves the signed-in user's own print history as JSON and lets that user file refund requests
 * against those jobs. The list, count and single-job endpoints turn their query options into a
 * usage-log filter. Each returned row is rebuilt as a view object with the cost already formatted
 * for the request locale. Every endpoint that takes a log id first checks that the job belongs to
 * the current user. A refund request then runs through configuration and amount checks before the
 * refund manager records it, and approves it straight away when the user may refund their own
 * jobs.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RecentPrintJobsResource {

    /**
     * All collaborators are injected once through the constructor and never reassigned, so the
     * controller holds no per-request state.
     */
    private final ResourceUtils resourceUtils;
    private final UsageLogManager usageLogManager;
    private final CreditUtilities creditUtilities;
    private final RefundManager refundManager;
    private final ConfigManager configManager;
    private final MessagesResource messageResource;

    private static final Logger logger = LoggerFactory.getLogger(RecentPrintJobsResource.class);

    @Autowired
    public RecentPrintJobsResource(ResourceUtils resourceUtils, UsageLogManager usageLogManager, CreditUtilities creditUtilities, RefundManager refundManager, ConfigManager configManager, MessagesResource messageResource) {
        this.resourceUtils = resourceUtils;
        this.usageLogManager = usageLogManager;
        this.creditUtilities = creditUtilities;
        this.refundManager = refundManager;
        this.configManager = configManager;
        this.messageResource = messageResource;
    }

    /**
     * Request body for the refund endpoint, filled through the setters. Only an amountType of
     * exactly "PARTIAL" makes amount matter; any other value, including null, asks for the full
     * job cost. The reason may be absent.
     */
    public static class RefundRequest {
        long logId;
        double amount;
        String amountType;
        @Nullable
        String reason;

        public RefundRequest() {
        }

        public void setLogId(long logId) {
            this.logId = logId;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public void setAmountType(String amountType) {
            this.amountType = amountType;
        }

        public void setReason(@Nullable String reason) {
            this.reason = reason;
        }
    }

    /**
     * One row of the recent-jobs view, serialized field by field through the JsonProperty
     * annotations. The two service arguments are used only to format the cost and are not kept.
     */
    public static class PrintLog {
        public PrintLog(long logId, Date date, String chargedAccount, String documentName,
            String documentType, String documentStatus, String printerName,
            int numberOfPages, int numberOfColorPages, double cost,
            String paperSize, boolean isDuplex, boolean isGrayScale, int documentSizeKB, String refundStatus, boolean isRefundable,
            final ResourceUtils resourceUtils, final CreditUtilities creditUtilities) {
            this.logId = logId;
            this.date = date;
            this.chargedAccount = chargedAccount;
            this.documentName = documentName;
            this.documentType = documentType;
            this.documentStatus = documentStatus;
            this.printerName = printerName;
            this.numberOfPages = numberOfPages;
            this.numberOfColorPages = numberOfColorPages;
            // The raw cost is turned into a display string here, so clients receive text formatted
            // for the caller's locale rather than a number they could add up.
            this.cost = creditUtilities.formatBalance(cost, resourceUtils.getLocale());
            this.paperSize = paperSize;
            this.isDuplex = isDuplex;
            this.isGrayScale = isGrayScale;
            this.documentSizeKB = documentSizeKB;
            this.refundStatus = refundStatus;
            this.isRefundable = isRefundable;
        }

        @JsonProperty
        final long logId;
        @JsonProperty
        final Date date;
        @JsonProperty
        final String chargedAccount;
        @JsonProperty
        final String documentName;
        @JsonProperty
        final String documentType;
        @JsonProperty
        final String documentStatus;
        @JsonProperty
        final String printerName;
        @JsonProperty
        final int numberOfPages;
        @JsonProperty
        final int numberOfColorPages;
        @JsonProperty
        final String cost;
        @JsonProperty
        final String paperSize;
        @JsonProperty
        final boolean isDuplex;
        @JsonProperty
        final boolean isGrayScale;
        @JsonProperty
        final int documentSizeKB;
        @JsonProperty
        final String refundStatus;
        @JsonProperty
        final boolean isRefundable;
    }

    /**
     * Returns a single job only when it exists and belongs to the current user. In every other
     * case the method returns null, so a missing job and another user's job look the same to the
     * caller.
     */
    @GetMapping(
            path = "/web/print-log/{logId}",
            produces = "application/json")
    public PrintLog getRecentPrintJobs(@PathVariable long logId) {
        final PrinterUsageLog log = usageLogManager.getPrintLogById(logId);
        return log != null && isOwnedByCurrentUser(log) ? generatePrintLog(log) : null;
    }

    public static class PrintLogRefund {
        public PrintLogRefund(Date refundRequestDate, String refundReason,
                              String refundApprover, String refundApprovalComment,
                              double refundRequestAmount, double refundReturnedAmount,
                              final ResourceUtils resourceUtils, final CreditUtilities creditUtilities) {
            this.refundRequestDate = refundRequestDate;
            this.refundReason = refundReason;
            this.refundApprover = refundApprover;
            this.refundApprovalComment = refundApprovalComment;
            this.refundRequestAmount = creditUtilities.formatBalance(refundRequestAmount, resourceUtils.getLocale());
            this.refundReturnedAmount = creditUtilities.formatBalance(refundReturnedAmount, resourceUtils.getLocale());
        }

        @JsonProperty
        final Date refundRequestDate;
        @JsonProperty
        final String refundReason;
        @JsonProperty
        final String refundApprover;
        @JsonProperty
        final String refundApprovalComment;
        @JsonProperty
        final String refundRequestAmount;
        @JsonProperty
        final String refundReturnedAmount;
    }

    @GetMapping(
            path = "/web/print-log-refund/{logId}",
            produces = "application/json")
    public PrintLogRefund getRecentPrintJobsRefund(@PathVariable long logId) {
        // Same existence and ownership gate as the single-job endpoint, but the body carries the
        // refund details instead of the job row.
        final PrinterUsageLog log = usageLogManager.getPrintLogById(logId);
        return log != null && isOwnedByCurrentUser(log) ? generateRefundLog(log) : null;
    }

    /**
     * The user name comparison ignores case, so "Jane" and "jane" count as the same owner. A
     * missing current user name or a job with no user both give false.
     */
    private boolean isOwnedByCurrentUser(PrinterUsageLog log) {
        final String userName = resourceUtils.getUserName();
        return userName != null
                && log.getUsedByUser() != null
                && userName.equalsIgnoreCase(log.getUsedByUser().getUserName());
    }
    /**
     * Query options bound from request parameters on the list and count endpoints. Dates use the
     * yyyy-MM-dd form, and every string or list left out stays null so that buildQueryFilter skips
     * it.
     */
    public static class PrinterUsageLogFilterOptions {
        @Nullable @DateTimeFormat(pattern = "yyyy-MM-dd") Date fromDate;
        @Nullable @DateTimeFormat(pattern = "yyyy-MM-dd") Date toDate;
        @Nullable String server;
        @Nullable String printer;
        @Nullable String document;
        @Nullable String client;
        @Nullable List<String> statuses;
        @Nullable String refundStatus;
        @Nullable String comment;
        @Nullable List<String> printMethods;
        @Nullable String signature;
        /**
         * Page size and zero-based page number. With no parameters given, the first ten rows are
         * returned.
         */
        int maxResults = 10;
        int pageNumber = 0;

        public void setFromDate(@Nullable Date fromDate) {
            this.fromDate = fromDate;
        }
        public void setToDate(@Nullable Date toDate) {
            this.toDate = toDate;
        }

        public void setServer(@Nullable String server) {
            this.server = server;
        }

        public void setPrinter(@Nullable String printer) {
            this.printer = printer;
        }

        public void setDocument(@Nullable String document) {
            this.document = document;
        }

        public void setClient(@Nullable String client) {
            this.client = client;
        }

        public void setStatuses(@Nullable List<String> statuses) {
            this.statuses = statuses;
        }

        public void setRefundStatus(@Nullable String refundStatus) {
            this.refundStatus = refundStatus;
        }

        public void setComment(@Nullable String comment) {
            this.comment = comment;
        }

        public void setPrintMethods(@Nullable List<String> printMethods) {
            this.printMethods = printMethods;
        }

        public void setSignature(@Nullable String signature) {
            this.signature = signature;
        }

        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        /**
         * Row offset for paging. For example, pageNumber 2 with maxResults 10 gives 20, so rows 21
         * to 30 come back.
         */
        int getStartIndex() {
            return this.pageNumber * this.maxResults;
        }
    }

    /**
     * Lists the current user's print jobs for one page, newest first.
     */
    @GetMapping(
            path = "/web/recent",
            produces = "application/json")
    public List<PrintLog> getRecentPrintJobs(PrinterUsageLogFilterOptions options) {
         // Each query row is an Object array whose first element is the usage log. Only that
         // element is used, and it is converted to a PrintLog.
         return getPrintLogsForUser(
                 resourceUtils.getUser(),
                 options)
                 .stream()
                 .map(objects -> (PrinterUsageLog) objects[0])
                 .map(this::generatePrintLog)
                 .collect(Collectors.toList());
    }

    @GetMapping(
            path = "/web/recent/count",
            produces = "application/json")
    public ResponseEntity<Map<String, Integer>> countRecentPrintJobs(PrinterUsageLogFilterOptions options) {
        // With no current user the count is 0 and the query is skipped. Otherwise the count uses
        // the same filter as the list endpoint, so the two stay consistent. Paging does not affect
        // the count.
        final User user = resourceUtils.getUser();
        final Integer recordCount = user == null ? 0 : usageLogManager.countPrintLogs(buildQueryFilter(user, options));
        return new ResponseEntity<>(Map.of("recordCount", recordCount), HttpStatus.OK);
    }

    /**
     * Thin entry point; all checks and side effects happen in doRefund.
     */
    @PostMapping(value = "/web/refund-request", produces = "application/json")
    public RefundRequestResponse processRefundRequest(@RequestBody RefundRequest refundRequest) {
        return doRefund(refundRequest);
    }

    /**
     * Outcome of a refund attempt. wasSuccessful is true only when the refund manager accepted the
     * request. The two lists carry localized text for the client to show.
     */
    public static class RefundRequestResponse {
        @JsonProperty
        final boolean wasSuccessful;
        @JsonProperty
        final List<String> statusMessages;
        @JsonProperty
        final List<String> errorMessages;
        public RefundRequestResponse(boolean wasSuccessful, List<String> statusMessages, List<String> errorMessages) {
            this.wasSuccessful = wasSuccessful;
            this.statusMessages = statusMessages;
            this.errorMessages = errorMessages;
        }
    }


    /**
     * Refund form settings for the client: whether to show a reason field, whether it must be
     * filled in, and the policy text.
     */
    public static class RefundRequestConfig {
        public RefundRequestConfig(boolean showRefundReason, boolean requireRefundReason, String refundPolicy) {
            this.showRefundReason = showRefundReason;
            this.requireRefundReason = requireRefundReason;
            this.refundPolicy = refundPolicy;
        }

        /**
         * Reads the three settings fresh on each call, so configuration changes take effect on the
         * next request without a restart.
         */
        public RefundRequestConfig(ConfigManager configManager) {
            this(
                    configManager.getBoolean("user.refund-requests.enable-reason"),
                    configManager.getBoolean("user.refund-requests.reason-required"),
                    configManager.getString("user.refund-request.policy")
            );
        }

        @JsonProperty
        final boolean showRefundReason;
        @JsonProperty
        final boolean requireRefundReason;
        @JsonProperty
        final String refundPolicy;
    }

    @GetMapping(
            path = "/web/refund-config",
            produces = "application/json")
    public RefundRequestConfig getRefundRequestConfig() {
        return new RefundRequestConfig(configManager);
    }

    /**
     * Fetches one page of rows sorted by usage date in descending order. The offset and page size
     * come from the options. When the user is null an empty list is returned instead of the query
     * result.
     */
    List<Object[]> getPrintLogsForUser(User user, PrinterUsageLogFilterOptions options) {
        final List<Object[]> printLogs = usageLogManager.getPrintLogs(
                buildQueryFilter(user, options),
                "usageDate",
                true, // reversed so we get the most recent usage record first
                options.getStartIndex(),
                options.maxResults);
        return user == null
                ? Collections.emptyList()
                : printLogs;
    }

    /**
     * Builds the usage-log filter shared by the list and count queries. The filter is always
     * limited to the given user and to plain print jobs. Each option that is present narrows it
     * further.
     */
    private PrinterUsageLogFilter buildQueryFilter(User user, PrinterUsageLogFilterOptions requestOptions) {
        // A null options object falls back to defaults, which add no extra conditions.
        final PrinterUsageLogFilterOptions options = requestOptions != null ? requestOptions : new PrinterUsageLogFilterOptions();
        final PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setUser(user);
        // These three conditions start cleared and become true only when the matching status is
        // asked for below.
        filter.setRefunded(null);
        filter.setAllowed(null);
        filter.setProducedPaper(null);
        // Only actual print jobs are listed
        {
            // The block keeps the list local; the filter gets a list holding only
            // PrintJobType.PRINT.
            final List<PrintJobType> jobTypes = new ArrayList<>();
            jobTypes.add(PrintJobType.PRINT);
            filter.setJobTypes(jobTypes);
        }
        if (options.fromDate != null) {
            filter.setMinDate(options.fromDate);
        }
        if (options.toDate != null) {
            filter.setMaxDate(options.toDate);
        }
        // Server and printer are passed unchanged, so any wildcards must come from the caller.
        // Document, client and comment are wrapped in percent signs below, which makes them
        // substring matches.
        if (StringUtils.isNotBlank(options.server)) {
            filter.setLikeServerName(options.server);
        }
        if (StringUtils.isNotBlank(options.printer)) {
            filter.setLikePrinterName(options.printer);
        }
        // Example: a document value of "report" becomes "%report%" and matches "Q3 report
        // final.pdf".
        if (StringUtils.isNotBlank(options.document)) {
            filter.setLikeDocumentName("%" + options.document + "%");
        }
        if (StringUtils.isNotBlank(options.client)) {
            filter.setLikeClientMachine("%" + options.client + "%");
        }
        // The status names are the same strings that printLogUsageToStatus produces. Several may
        // be given together; for example, ["Cancelled","Printed"] sets both the cancelled and the
        // produced-paper conditions.
        if (options.statuses != null) {
            if (options.statuses.contains("Cancelled")) {
                filter.setCancelled(true);
            }
            if (options.statuses.contains("Refunded")) {
                filter.setRefunded(true);
            }
            if (options.statuses.contains("Printed")) {
                filter.setProducedPaper(true);
            }
        }
        // The check uses substring containment on a single string. When more than one keyword
        // appears, the last matching branch sets the status. For example, "FullyAuto,Pending" ends
        // as REFUND_REQUEST_PENDING.
        if (options.refundStatus != null) {
            if (options.refundStatus.contains("FullyAuto")) {
                filter.setRefundStatus(RefundStatusEnum.REFUNDED_AUTO_FULL);
            }
            if (options.refundStatus.contains("FullyManual")) {
                filter.setRefundStatus(RefundStatusEnum.REFUNDED_MANUAL_FULL);
            }
            if (options.refundStatus.contains("PartiallyAuto")) {
                filter.setRefundStatus(RefundStatusEnum.REFUNDED_AUTO_PARTIAL);
            }
            if (options.refundStatus.contains("PartiallyManual")) {
                filter.setRefundStatus(RefundStatusEnum.REFUNDED_MANUAL_PARTIAL);
            }
            if (options.refundStatus.contains("Pending")) {
                filter.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
            }
            if (options.refundStatus.contains("Rejected")) {
                filter.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_REJECTED);
            }
        }
        // Comment text is matched as a substring, the same way as document and client.
        if (StringUtils.isNotBlank(options.comment)) {
            filter.setLikeComment("%" + options.comment + "%");
        }
        if (StringUtils.isNotBlank(options.signature)) {
            filter.setSignature(options.signature);
        }
        return filter;
    }

    /**
     * Runs the refund checks in a fixed order and returns at the first one that fails: the job
     * exists, it belongs to the caller, refund requests are enabled, no refund has been made yet,
     * and the cost is positive. After that come the amount bounds and the reason rules, and only
     * then does the refund manager record anything. Validation failures return wasSuccessful false
     * and change nothing.
     */
    public RefundRequestResponse doRefund(RefundRequest refundRequest) {
        final PrinterUsageLog log = usageLogManager.getPrintLogById(refundRequest.logId);
        List<String> statusMessages = new ArrayList<>();
        List<String> errorMessages = new ArrayList<>();
        if (log == null) {
            logger.error("No print log found with id: {}", refundRequest.logId);
            errorMessages.add("No print log found with id: " + refundRequest.logId);
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }

        // An ownership failure returns no error message, so the client gets no hint that the job
        // exists.
        if (!isOwnedByCurrentUser(log)) {
            logger.debug("User tried to refund another user's job.");
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }

        if (!configManager.getBoolean("user.refund-requests.enable")) {
            logger.debug("Refund requests are not enabled.");
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }

        // Any status other than NOT_REFUNDED ends the request, whether a refund is pending,
        // rejected or already paid. This keeps a job to a single request.
        if (log.getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
            logger.error("Refund request for this job has already been submitted/processed.");
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }

        // A job that cost nothing, or a negative amount, cannot be refunded.
        if (log.getUsageCost() <= 0) {
            logger.error("Refund request for this job cannot be processed. Job cost should be greater than 0.");
            errorMessages.add("Refund request for this job cannot be processed. Job cost should be greater than 0.");
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }

        double requestAmount = 0.0d;
        // Example: for a job costing 2.50, a PARTIAL request for 1.00 asks for 1.00, while a full
        // request, or any other amountType, asks for 2.50.
        if ("PARTIAL".equals(refundRequest.amountType)) {
            requestAmount = refundRequest.amount;
        } else {
            // REFUND_TYPE_FULL
            requestAmount = log.getUsageCost();
        }
        // A partial amount above the cost is rejected, and the message shows both values
        // formatted. For example, 3.00 requested against 2.50 fails here.
        if (requestAmount > log.getUsageCost()) {
            errorMessages.add(getRefundMessage("AMOUNT_GREATER_THAN_COST", formatCost(requestAmount), formatCost(log.getUsageCost())));
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }
        // Written as a negated greater-than so that NaN is rejected along with zero and negative
        // amounts.
        if (!(requestAmount > 0)) {
            errorMessages.add(getRefundMessage("AMOUNT_GREATER_THAN_ZERO"));
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }

        // check if client has entered < or > characters in the comment and replace them
        String reason = refundRequest.reason;
        // Example: "<b>late</b>" becomes " b late /b ".
        if (StringUtils.isNotBlank(reason) && (reason.contains("<") || reason.contains(">"))) {
            reason = reason.replace('<', ' ').replace('>', ' ');
        }

        // The required-reason check runs only when the reason field is both enabled and mandatory.
        // Because it runs after the replacement above, a reason of only angle brackets such as
        // "<>" turns into spaces and is refused as blank.
        if (configManager.getBoolean("user.refund-requests.enable-reason")
            && configManager.getBoolean("user.refund-requests.reason-required")) {
            if (!StringUtils.isNotBlank(reason)) {
                errorMessages.add(getRefundMessage("USERS_MUST_ENTER_REFUND_REASON"));
                return new RefundRequestResponse(false, statusMessages, errorMessages);
            }
        }
        try {
            final String username = resourceUtils.getUserName();
            // Self-refund is allowed only when refunds are enabled globally and the refund manager
            // allows this user. In that case the request is created and then approved for the same
            // amount, so the credit is returned without a manual review. Otherwise the request is
            // only created and waits for someone to act on it.
            if (configManager.getBoolean("user.refunds.enable")
                    && refundManager.isUserAllowedToRefundTheirOwnJob(username)
            ) {
                refundManager.createRefundRequest(refundRequest.logId, username, requestAmount, reason);
                // Auto approve the job.
                refundManager.approveRefundRequest(refundRequest.logId, requestAmount, username, getRefundMessage("auto-approved"));
                statusMessages.add(getRefundMessage("auto-refunded-status"));
            } else {
                // Non-auto path: the request is created and logged with the amount, and is left
                // for approval elsewhere.
                refundManager.createRefundRequest(refundRequest.logId, username, requestAmount, reason);
                logger.info("User: '{}' request for refund. Amount requested: {}", username, requestAmount);
                statusMessages.add(getRefundMessage("send-success"));
            }
            return new RefundRequestResponse(true, statusMessages, errorMessages);
        } catch (final Exception e) {
            logger.error(e.toString(), e);
            errorMessages.add(getRefundMessage("send-unexpected-error"));
            return new RefundRequestResponse(false, statusMessages, errorMessages);
        }
    }

    /**
     * Formats a plain amount for the caller's locale. It is used only to fill in the arguments of
     * the amount-too-high message.
     */
    private String formatCost(double value) {
        return creditUtilities.formatCost(value, resourceUtils.getLocale());
    }

    /**
     * Looks up a localized text by key from the UserRefundRequest bundle under /WEB-INF/ and fills
     * in any arguments, such as the two amounts in AMOUNT_GREATER_THAN_COST.
     */
    private String getRefundMessage(String key, Object... arguments) {
        return messageResource.getMessage("/WEB-INF/", "UserRefundRequest", Optional.empty(), key, arguments);
    }


    /**
     * Maps a usage log onto the view row. The status and refundability are derived here rather
     * than stored, and the refund status uses its CSV report name.
     */
    private PrintLog generatePrintLog(PrinterUsageLog printerUsageLog) {
        return new PrintLog(
                printerUsageLog.getId(),
                printerUsageLog.getUsageDate(),
                printerUsageLog.getChargedToAccount().getDisplayName(),
                printerUsageLog.getDocumentName(),
                getDocumentType(printerUsageLog),
                printLogUsageToStatus(printerUsageLog),
                printerUsageLog.getPrinter().getDisplayName(),
                printerUsageLog.getTotalPages(),
                printerUsageLog.getTotalColorPages(),
                printerUsageLog.getUsageCost(),
                printerUsageLog.getPaperSize().getDisplayName(),
                printerUsageLog.isDuplex(),
                printerUsageLog.isGrayScale(),
                printerUsageLog.getDocumentSizeKB(),
                printerUsageLog.getRefundStatus().getCsvReportRefundStatusName(),
                isRefundable(printerUsageLog),
                resourceUtils,
                creditUtilities
        );
    }

    /**
     * Builds the refund details view. Fields that have no data fall back to placeholders: the
     * epoch date, empty strings and zero amounts.
     */
    private PrintLogRefund generateRefundLog(PrinterUsageLog printerUsageLog) {
        Date requestDate = new Date(0);
        String requestReason = "";
        String responseReason = "";
        String responseUsername = "";
        double requestedAmount = 0.0;
        double refundedAmount = 0.0;

        // Branching is on the status enum's string form, so these comparisons depend on that
        // toString output.
        final String status = printerUsageLog.getRefundStatus().toString();

        // The attached refund request is read only when the status is neither "N" nor "NC". For
        // those two codes the placeholders are returned.
        if (!status.equals("N") && !status.equals("NC")) {
            requestDate = printerUsageLog.getRefundRequest().getRequestDate();

            // For "RRP" only the request side is filled: date, reason and amount. Approver,
            // comment and returned amount keep their empty or zero placeholders.
            if (status.equals("RRP")) {
                requestReason = printerUsageLog.getRefundRequest().getRequestReason();
                requestedAmount = printerUsageLog.getRefundRequest().getRequestAmount();
            } else {
                // For every other code the approver, comment and returned amount are filled as
                // well.
                requestReason = printerUsageLog.getRefundRequest().getRequestReason();
                responseReason = printerUsageLog.getRefundRequest().getResponseReason();
                responseUsername = printerUsageLog.getRefundRequest().getResponseUsername();
                requestedAmount = printerUsageLog.getRefundRequest().getRequestAmount();
                refundedAmount = printerUsageLog.getRefundRequest().getRefundedAmount();
            }
        }

        return new PrintLogRefund(
                requestDate,
                requestReason,
                responseUsername,
                responseReason,
                requestedAmount,
                refundedAmount,
                resourceUtils,
                creditUtilities
        );
    }

    /**
     * Cancelled is checked first, so a job that is both cancelled and fully refunded reports
     * "Cancelled". A job that is neither reports "Printed". These strings match the status values
     * that buildQueryFilter accepts.
     */
    private String printLogUsageToStatus(PrinterUsageLog printerUsageLog) {
        if (printerUsageLog.isCancelled()) {
            return "Cancelled";
        }
        if (printerUsageLog.isFullyRefunded()) {
            return "Refunded";
        }
        return "Printed";
    }

    /**
     * Works out a display type in three steps: no document name gives "Unknown"; a MIME type found
     * from the name gives its common name; otherwise the printer language is used, and "Unknown"
     * when that is null.
     */
    private String getDocumentType(PrinterUsageLog printerUsageLog) {
        final String unknownMessage = "Unknown";

        if (printerUsageLog.getDocumentName() == null) {
            return unknownMessage;
        }

        final MimeType mimeType = MimeTypeUtils.getMimeTypeFromFileName(printerUsageLog.getDocumentName());
        if (mimeType != null) {
            return mimeType.getCommonName();
        }
        return printerUsageLog.getPrinterLanguage() != null
            ? printerUsageLog.getPrinterLanguage()
            : unknownMessage;
    }

    /**
     * Repeats three of the checks in doRefund: requests enabled, nothing refunded yet, and a
     * positive cost. The client can then offer a refund only where one could pass those checks.
     * Ownership and amount are still checked when the request is made.
     */
    private boolean isRefundable(PrinterUsageLog printerUsageLog) {
        return configManager.getBoolean("user.refund-requests.enable")
                && printerUsageLog.getRefundStatus() == RefundStatusEnum.NOT_REFUNDED
                && printerUsageLog.getUsageCost() > 0;
    }
}

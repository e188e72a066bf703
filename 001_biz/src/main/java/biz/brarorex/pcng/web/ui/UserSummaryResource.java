/*
 * Serves JSON for the signed-in user: a balance and usage summary, environmental-impact figures
 * and localized messages for a user summary page. Each handler gets the current user and locale
 * from ResourceUtils, reads the user's PrintStatistics and turns numbers into display strings
 * through CreditUtilities. getRecentPrintJobs maps PrinterUsageLogFilterOptions onto a
 * PrinterUsageLogFilter in getPrintLogsForUser, runs it through UsageLogManager and turns each
 * returned row into a PrintLog. The result classes are immutable and are serialized by Jackson
 * straight from their annotated fields.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserSummaryResource {

    /**
     * Supplies the current user, the request locale and message bundles to every handler here.
     */
    private final ResourceUtils resourceUtils;

    private final AccountManager accountManager;

    private final UserManager userManager;

    private final ConfigManager configManager;

    private final UsageLogManager usageLogManager;

    private final CreditUtilities creditUtilities;

    @Autowired
    public UserSummaryResource(ResourceUtils resourceUtils, AccountManager accountManager, UserManager userManager,
                               ConfigManager configManager, UsageLogManager usageLogManager,
                               CreditUtilities creditUtilities) {
        this.resourceUtils = resourceUtils;
        this.accountManager = accountManager;
        this.userManager = userManager;
        this.configManager = configManager;
        this.usageLogManager = usageLogManager;
        this.creditUtilities = creditUtilities;
    }

    /**
     * Optional search criteria for the print log query. Each field stays null until its setter is
     * called, and getPrintLogsForUser treats null (and, for strings, blank) as "no constraint".
     * Dates carry an ISO date-time format annotation, so Spring formatting can parse them from
     * request strings.
     */
    public static class PrinterUsageLogFilterOptions {
        @Nullable
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
        Date fromDate;

        @Nullable
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
        Date toDate;

        @Nullable
        String server;

        @Nullable
        String printer;

        @Nullable
        String document;

        @Nullable
        String client;

        /**
         * Only the exact strings "Cancelled", "Refunded" and "Printed" have any effect. Other
         * values, and differences in case, are ignored.
         */
        @Nullable
        List<String> statuses;

        @Nullable
        String comment;

        @Nullable
        List<String> printMethods;

        @Nullable
        String signature;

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

        public void setComment(@Nullable String comment) {
            this.comment = comment;
        }

        public void setPrintMethods(@Nullable List<String> printMethods) {
            this.printMethods = printMethods;
        }

        public void setSignature(@Nullable String signature) {
            this.signature = signature;
        }
    }

    @GetMapping(path = "/web/messages/UserSummary", produces = "application/json")
    public Map<String, String> getUserSummaryMessages(@RequestParam(required = false) List<String> keys) {

        // A missing keys parameter is wrapped as an empty Optional rather than passed as null, so
        // getMessages always receives a non-null argument.
        return resourceUtils.getMessages("/WEB-INF/", "UserSummary", Optional.empty(), Optional.ofNullable(keys));
    }

    @GetMapping(path = "/web/user", produces = "application/json")
    public UserSummary getUserSummary() {
        User user = resourceUtils.getUser();

        PrintStatistics stats = user.getPrintStatistics();

        // The total balance across the user's accounts is formatted for the request locale, so the
        // JSON carries display text, not a number the client could calculate with.
        String balance = creditUtilities.formatBalance(accountManager.getTotalUserBalance(user), resourceUtils.getLocale());
        int printJobs = stats.getTotalJobs();
        int pages = stats.getTotalPages();
        // The job and page counts above are counted from this statistics reset date, and the
        // client gets the date so it can label the period.
        Date sinceDate = stats.getResetDate();

        return new UserSummary(balance, printJobs, pages, sinceDate);

    }

    // Not mapped: GET /web/recent is served by RecentPrintJobsResource (paged, with refund status).
    public List<PrintLog> getRecentPrintJobs(PrinterUsageLogFilterOptions options) {

        // Each query row is an Object array whose first element is the PrinterUsageLog. Any
        // further elements in the row are dropped.
        return getPrintLogsForUser(resourceUtils.getUser(), options)
                .stream()
                .map(object -> (PrinterUsageLog) object[0])
                .map(PrintLog::new)
                .collect(Collectors.toList());

    }

    @GetMapping(path = "/web/environmental", produces = "application/json")
    public EnvironmentalImpact getEnvironmentalImpact() {

        final User user = resourceUtils.getUser();
        PrintStatistics stats = user.getPrintStatistics();
        // All three figures below come from the same sheet count, not the page count, so a duplex
        // job adds fewer sheets than pages.
        int totalSheetsPrinted = stats.getTotalSheets();

        String treesConsumed = creditUtilities.formatTreesConsumedShort(totalSheetsPrinted, resourceUtils.getLocale());
        String CO2Produced = creditUtilities.formatCO2ProducedMedium(totalSheetsPrinted, resourceUtils.getLocale());

        String energyHours = creditUtilities.formatEquivalentEnergyHours(totalSheetsPrinted, resourceUtils.getLocale());
        Date sinceDate = stats.getResetDate();

        return new EnvironmentalImpact(treesConsumed, CO2Produced, energyHours, sinceDate);
    }

    public static class UserSummary {

        @JsonProperty
        final String balance;

        @JsonProperty
        final int printJobs;

        @JsonProperty
        final int pages;

        @JsonProperty
        final Date sinceDate;

        public UserSummary(String balance, int printJobs, int pages, Date sinceDate) {
            this.balance = balance;
            this.printJobs = printJobs;
            this.pages = pages;
            this.sinceDate = sinceDate;
        }
    }

    /**
     * One row of a user's print history, flattened to display values so the client does not need
     * the domain objects.
     */
    public static class PrintLog {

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
        final double cost;
        @JsonProperty
        final String paperSize;
        @JsonProperty
        final boolean isDuplex;
        @JsonProperty
        final boolean isGrayScale;
        @JsonProperty
        final int documentSizeKB;

        public PrintLog(Date date, String chargedAccount, String documentName, String documentType, String documentStatus, String printerName, int numberOfPages, int numberOfColorPages, double cost, String paperSize, boolean isDuplex, boolean isGrayScale, int documentSizeKB) {
            this.date = date;
            this.chargedAccount = chargedAccount;
            this.documentName = documentName;
            this.documentType = documentType;
            this.documentStatus = documentStatus;
            this.printerName = printerName;
            this.numberOfPages = numberOfPages;
            this.numberOfColorPages = numberOfColorPages;
            this.cost = cost;
            this.paperSize = paperSize;
            this.isDuplex = isDuplex;
            this.isGrayScale = isGrayScale;
            this.documentSizeKB = documentSizeKB;
        }

        /**
         * Copies display values out of a usage log. The charged account, printer and paper size
         * must be non-null here, because each is dereferenced for its display name.
         */
        public PrintLog(PrinterUsageLog printerUsageLog) {
            this(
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
                    printerUsageLog.getDocumentSizeKB()
            );
        }

        /**
         * Order matters: cancellation is checked first, so a job that is both cancelled and fully
         * refunded reports "Cancelled". Every other job, including a partially refunded one,
         * reports "Printed".
         */
        private static String printLogUsageToStatus(PrinterUsageLog printerUsageLog) {

            if (printerUsageLog.isCancelled()) {
                return "Cancelled";
            } else if (printerUsageLog.isFullyRefunded()) {
                return "Refunded";
            } else {
                return "Printed";
            }
        }

        /**
         * Tries, in turn, the MIME type resolved from the document name, then the printer
         * language, then "Unknown". A null document name skips straight to "Unknown" without
         * calling MimeTypeUtils.
         */
        private static String getDocumentType(PrinterUsageLog printerUsageLog) {
            String unknownMessage = "Unknown";
            if (printerUsageLog.getDocumentName() == null) {
                return unknownMessage;
            }

            MimeType mimeType = MimeTypeUtils.getMimeTypeFromFileName(printerUsageLog.getDocumentName());
            if (mimeType != null) {
                return mimeType.getCommonName();
            } else {
                return printerUsageLog.getPrinterLanguage() != null ? printerUsageLog.getPrinterLanguage() : unknownMessage;
            }
        }
    }

    /**
     * Response body of /web/environmental. Every value is already a locale-formatted string, and
     * the JSON key for the CO2 field keeps its capitalized name.
     */
    public static class EnvironmentalImpact {

        @JsonProperty
        final String treesConsumed;

        @JsonProperty
        final String CO2Produced;

        @JsonProperty
        final String energyHours;

        @JsonProperty
        final Date sinceDate;

        public EnvironmentalImpact(String treesConsumed, String CO2Produced, String energyHours, Date sinceDate) {
            this.treesConsumed = treesConsumed;
            this.CO2Produced = CO2Produced;
            this.energyHours = energyHours;
            this.sinceDate = sinceDate;
        }
    }

    /**
     * Resolves the username through UserManager and delegates. If the lookup yields null, the
     * overload below returns an empty list without querying.
     */
    List<Object[]> getPrintLogsForUser(String username, PrinterUsageLogFilterOptions options) {
        return getPrintLogsForUser(userManager.getUser(username), options);
    }

    List<Object[]> getPrintLogsForUser(User user, PrinterUsageLogFilterOptions options) {
        // No user means no query at all: an empty list is returned immediately.
        if (user == null) {
            return Collections.emptyList();
        }
        // A null options object becomes an empty instance, so the field reads below need no null
        // checks and every optional constraint stays off.
        if (options == null) {
            options = new PrinterUsageLogFilterOptions();
        }

        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setUser(user);
        // These three flags are cleared before the statuses block. Only refunded and producedPaper
        // can be set to true later, so allowed always remains null.
        filter.setRefunded(null);
        filter.setAllowed(null);
        filter.setProducedPaper(null);

        // Restricts results to the PRINT job type, so other PrintJobType values never appear in
        // the history.
        List<PrintJobType> jobTypes = new ArrayList<>();
        jobTypes.add(PrintJobType.PRINT);
        filter.setJobTypes(jobTypes);

        if (options.fromDate != null) {
            filter.setMinDate(options.fromDate);
        }
        if (options.toDate != null) {
            filter.setMaxDate(options.toDate);
        }
        // The server and printer names go to the like filters unchanged, with no % wildcards
        // added. A match on part of a name therefore depends on wildcards the caller includes in
        // the value.
        if (StringUtils.isNotBlank(options.server)) {
            filter.setLikeServerName(options.server);
        }
        if (StringUtils.isNotBlank(options.printer)) {
            filter.setLikePrinterName(options.printer);
        }
        if (StringUtils.isNotBlank(options.document)) {
            // Wrapped in % on both sides for a substring match: a document value "report" becomes
            // "%report%", which matches any name containing "report".
            filter.setLikeDocumentName("%" + options.document + "%");
        }
        if (StringUtils.isNotBlank(options.client)) {
            filter.setLikeClientMachine("%" + options.client + "%");
        }
        // Each recognized status sets its own flag. For example, ["Cancelled", "Printed"] sets
        // both cancelled and producedPaper to true on the same filter, while an empty list changes
        // nothing.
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

        if (StringUtils.isNotBlank(options.comment)) {
            filter.setLikeComment("%" + options.comment + "%");
        }

        // Unlike the comment, the signature is passed as-is, without added wildcards.
        if (StringUtils.isNotBlank(options.signature)) {
            filter.setSignature(options.signature);
        }

        // Newest first, at most 10 entries
        return usageLogManager.getPrintLogs(filter, "usageDate", true, -1, 10);
    }
}

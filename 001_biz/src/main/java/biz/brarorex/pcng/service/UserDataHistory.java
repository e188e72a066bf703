package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditLogFilter;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.AuditLogDAO;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.collect.ImmutableList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides the ability to export all 'historical' (i.e. non-config) information related to a given user, and to
 * redact that information.
 */
@Service
public class UserDataHistory {

    private static final Logger logger = LoggerFactory.getLogger(UserDataHistory.class);

    static final String REDACT_VALUE = "redacted";

    /**
     * Redacted jobs keep their day, but their time of day is set to 11:00.
     */
    static final LocalTime REDACTED_TIME = LocalTime.NOON.minusHours(1); // 11am

    /**
     * Used when job.privacy.redact-timestamp.enabled is not configured.
     */
    static boolean DEFAULT_PRIVACY_TIMSTAMP_ENABLED = false;

    private final ReportManager reportManager;
    private final UserManager userManager;
    private final UsageLogManager usageLogManager;
    private final AuditLogDAO auditLogDAO;
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;

    @Autowired
    public UserDataHistory(final ReportManager reportManager,
                            final UserManager userManager,
                            final UsageLogManager usageLogManager,
                            final AuditLogDAO auditLogDAO,
                           final ApplicationLogManager applicationLogManager,
                           final ConfigManager configManager) {
        this.reportManager = reportManager;
        this.userManager = userManager;
        this.usageLogManager = usageLogManager;
        this.auditLogDAO = auditLogDAO;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
    }

    /**
     * Generate a list of CSV files containing historical data related to the specified <code>userName</code>.
     *
     * @param userName the user's username that is classed by the product as 'historical' data
     * @param saveLocation the file system location where the user's report files should be placed
     * @throws IOException if there was issue accessing the file system location
     */
    public void export(final String userName, final String saveLocation) throws IOException {

        // Writes one CSV file per report id into saveLocation.
        final List<ReportID> reportIDs = userDataHistoryReportIds();
        for (final ReportID reportID : reportIDs) {
            renderReportForUser(userName, reportID, saveLocation);
        }
    }

    /**
     * Determines what kinds of historical data related to a given user is to be exported.
     *
     * @return a list of {@link ReportID}s that fit the kinds of user data that is historical.
     */
    ImmutableList<ReportID> userDataHistoryReportIds() {
        return ImmutableList.of(ReportID.USER_LIST, ReportID.PRINT_LOGS_BY_USER, ReportID.USER_SHARED_ACCOUNT_ACCESS, ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY, ReportID.TRANSACTION_LOGS);
    }

    private void renderReportForUser(final String userName, final ReportID reportID, final String saveLocation) throws IOException {
        // Replace characters that are not safe in a file name
        final String userNameSuffix = userName.replaceAll("[^a-zA-Z0-9.-]", "_");

        // The time stamp has minute resolution. Exports for the same user and report into the same
        // location within one minute get the same name, and the later file replaces the earlier
        // one.
        final String filename = userNameSuffix + "_" +
                reportID.getName().toLowerCase() + "_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MMM-HH-mm")) +
                ".csv";
        final String reportFileName = FilenameUtils.concat(saveLocation, filename);
        logger.info("Saving report {} for user '{}' to: {}", reportID, userName, reportFileName);
        try (FileOutputStream out = new FileOutputStream(reportFileName)) {
            reportManager.renderReport(reportID, dataParamsFor(reportID, userName), ReportExportType.CSV, "", "[system]", null, out);
        }
    }

    private static DataParams dataParamsFor(final ReportID reportID, final String userName) {
        //
        // The goal of this method is to generate a set of parameters that will return just the data set related
        // to the specific user.
        //
        // The supported ReportIDs are generated in userDataHistoryReportIds(), and ideally this is a matching set of
        // logic: if you update the list of report IDs returned in userDataHistoryReportIds(), this method must be
        // updated to generate parameters that sufficiently capture the type of historical user data expected to be
        // returned in the report.
        //
        final DataParams dataParams = new DataParams();
        if (reportID.equals(ReportID.USER_LIST) || reportID.equals(ReportID.PRINT_LOGS_BY_USER) || reportID.equals(ReportID.USER_SHARED_ACCOUNT_ACCESS) || reportID.equals(ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY)) {
            dataParams.setParam("user-name", userName);
        } else if (reportID.equals(ReportID.TRANSACTION_LOGS)) {
            // Transaction logs are matched by personal account type and account name, not by user
            // name.
            dataParams.setParam("personal-account-type", AccountTypeEnum.USER);
            dataParams.setParam("any-account-name", userName);
        } else {
            throw new UnsupportedOperationException("Invalid reportID: " + reportID);
        }
        return dataParams;
    }

    /**
     * Adapts the historical data related to the specified userId to have obscured record values, such that a user's
     * name/email/etc. cannot be easily found.
     *
     * @param userId the user to redact historical data for. If a user by the specified userId cannot be found, the
     * redact will be "unsuccessful".
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean redact(final long userId) {
        // Runs in its own transaction, which commits or rolls back apart from any caller's
        // transaction. Returns false only when no user has this id; otherwise the result is true.
        return Optional.ofNullable(userManager.getUserById(userId)).map(this::redact).orElse(false);
    }

    @Transactional
    public void redactDocumentInformation(final int months) {
        logger.info("Redacting document information older than {} months", months);
        final String redactedValue = generateRedactedValue();
        redactUsageLogData(months, redactedValue);
    }

    private boolean redact(final User user) {
        logger.info("Redact user data for '{}'", user);
        applicationLogManager.logInfo(getClass(), "UserDataHistory.redact-user-data", user.getUserName());

        final String redactedValue = generateRedactedValue();
        redactUsageLogData(user, redactedValue);
        redactUserData(user, redactedValue);
        return true;
    }

    /**
     * Gives "redacted by [system] " followed by an ISO date-time. notRedacted() matches on the
     * REDACT_VALUE prefix, so this must keep starting with REDACT_VALUE or already redacted logs
     * are redacted again.
     */
    private String generateRedactedValue() {
        return String.format("%s by %s %s",
                REDACT_VALUE,
                "[system]",
                LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
    }

    /**
     * Audit logs cannot be updated, so the matching log entries are deleted.
     *
     * @param user to   filter and delete.
     */
    private void redactAuditLog(final User user) {
        logger.info("Redact audit logs for: {}...", user.getDisplayName());

        final AuditLogFilter filter = new AuditLogFilter();
        filter.setEntityName(user.getUserName());

        final List<AuditLogEntry> auditLogs = auditLogDAO.doFilteredQuery(filter, null, false, 0, 0);
        auditLogs.forEach(auditLogDAO::delete);
    }

    /**
     * Update each history usage log entry with the given redactedValue.
     *
     * @param user to query usage logs for.
     * @param redactedValue to replace usage log entries with.
     */
    private void redactUsageLogData(final User user, final String redactedValue) {
        logger.info("Redact usage logs for: {}...", user.getDisplayName());

        // The stream is lazy and forEachOrdered pulls every entry, so both redaction maps run for
        // every log. The archive filter only limits which entries have their archive info cleared.
        // Unlike the age-based variant, timestamps are left unchanged here.
        printLogsBy(user)
                .map(printerUsageLog -> redactDocument(printerUsageLog, redactedValue))
                .map(printerUsageLog -> redactJobAttributes(printerUsageLog, redactedValue))
                .filter(withArchive())
                .forEachOrdered(UserDataHistory::removeArchivePath);
    }

    /**
     * Update each history usage log entry with the given redactedValue.
     *
     * @param months Number of months to redact document information from.
     */
    private void redactUsageLogData(final int months, final String redactedValue) {
        logger.info("Redact usage logs older than {} months.", months);

        // printLogsOlderThan already drops entries whose document name starts with REDACT_VALUE.
        // Redacting the document name here marks each entry so later runs skip it.
        printLogsOlderThan(months)
                .map(printerUsageLog -> redactDocument(printerUsageLog, redactedValue))
                .map(printerUsageLog -> redactJobAttributes(printerUsageLog, redactedValue))
                .map(this::redactJobUsageDate)
                .filter(withArchive())
                .forEachOrdered(UserDataHistory::removeArchivePath);
    }

    /**
     * Replaces the keys of a user with the given redactedValue.
     *
     * @param user to redact user keys of.
     * @param redactedValue to replace user keys with.
     */
    private void redactUserData(final User user, final String redactedValue) {
        logger.info("Redact user data for: {}...", user.getDisplayName());

        // This first pass deletes audit entries whose entity name is the original user name.
        redactAuditLog(user);
        redactUserProperties(user, redactedValue);
        // By now the user name is the redacted value, so this second pass matches entity name
        // equal to that value, not the original name.
        redactAuditLog(user);
    }

    /**
     * Replaces user name, email, full name, notes, card numbers, external username, home directory, secondary
     * user name and linked account parent names with redactedValue. Clears the email addresses.
     *
     * @param user to retrieve the redacted keys from.
     * @param redactedValue to replace with.
     */
    private void redactUserProperties(final User user, final String redactedValue) {
        user.setUserName(redactedValue);
        user.setEmail(redactedValue);
        user.setFullName(redactedValue);
        // Email addresses are removed entirely, while the single email field above holds the
        // redacted value.
        user.getEmailAddresses().clear();

        user.setNotes(redactedValue);

        user.setCardNumber(redactedValue);
        user.setCardNumber2(redactedValue);

        user.setExternalUserName(redactedValue);
        user.setHomeDirectory(redactedValue);
        user.setSecondaryUserName(redactedValue);

        user.getAccountLinks().forEach(
                link -> redactAccount(link.getAccount(), redactedValue)
        );
    }

    private static void redactAccount(final Account account, final String redactedValue) {
        logger.debug("Redacting account name: {}", account.getDisplayName());
        account.setParentName(redactedValue);
    }

    private static PrinterUsageLog redactDocument(final PrinterUsageLog printerUsageLog, final String redactedValue) {
        logger.debug("Redacting document name: {}", printerUsageLog.getDocumentName());
        printerUsageLog.setDocumentName(redactedValue);
        return printerUsageLog;
    }

    /**
     * Redacts the client machine, document size, comment and signature.
     *
     * @param printerUsageLog to redact attributes of.
     * @param redactedValue to replace attributes with.
     * @return the same log entry
     */
    private static PrinterUsageLog redactJobAttributes(final PrinterUsageLog printerUsageLog, final String redactedValue) {
        logger.debug("Redacting job attribute: client {}, document size {}, comment {}, signature {}",
                printerUsageLog.getClientMachine(), printerUsageLog.getDocumentSizeKB(), printerUsageLog.getComment(), printerUsageLog.getSignature());
        printerUsageLog.setClientMachine(redactedValue);
        // Document size is zeroed rather than replaced with text.
        printerUsageLog.setDocumentSizeKB(0);

        // Blank comments and signatures are left as they are, so an empty field stays empty.
        if (StringUtils.isNotBlank(printerUsageLog.getComment())) {
            printerUsageLog.setComment(redactedValue);
        }

        if (StringUtils.isNotBlank(printerUsageLog.getSignature())) {
            printerUsageLog.setSignature(redactedValue);
        }

        return printerUsageLog;
    }

    private PrinterUsageLog redactJobUsageDate(final PrinterUsageLog printerUsageLog) {
        // The setting is read once for each log entry. When it is off, the usage date is left
        // unchanged.
        if (configManager.getBooleanWithDefault("job.privacy.redact-timestamp.enabled", DEFAULT_PRIVACY_TIMSTAMP_ENABLED)) {
            logger.debug("Redacting Job Usage date: {}", printerUsageLog.getUsageDate());
            // Keeps the usage day and sets the time to 11:00. For example, a job at 15:42 is
            // stored as 11:00 on the same day.
            printerUsageLog.setUsageDate(DateTimeUtils.asDateTime(DateTimeUtils.asLocalDate(printerUsageLog.getUsageDay()).atTime(REDACTED_TIME)));
        }
        return printerUsageLog;
    }

    private static PrinterUsageLog removeArchivePath(final PrinterUsageLog printerUsageLog) {
        // Replaces the archive info with not-archived status and a null path. The old path is
        // logged first, while it can still be read.
        final ArchiveManager.ArchiveInfo archiveInfo = new ArchiveManager.ArchiveInfo(ArchiveManager.ArchiveStatus.OtherNotArchived, null);
        logger.debug("Redacting archive path: {}", printerUsageLog.getArchiveInfo().getArchivePath());
        printerUsageLog.setArchiveInfo(archiveInfo);
        return printerUsageLog;
    }

    private Stream<PrinterUsageLog> printLogsBy(final User user) {
        final PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setUser(user);
        filter.removeFilterDefaults();

        return usageLogManager.getPrintUsageLogsByUser(filter, null, false, 0, 0).stream()
                .map(o -> o[0]) // each result row holds the PrinterUsageLog as its first element
                .map(PrinterUsageLog.class::cast);
    }

    /**
     * @param months number of months, counted backwards from present day that log data should be retrieved for
     * @return logs that have a Usage Date that is older than months and are not yet redacted.
     */
    private Stream<PrinterUsageLog> printLogsOlderThan(final int months) {
        final PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.removeFilterDefaults();
        // The cutoff is now minus the given number of months. For example, 6 selects logs older
        // than six months; 0 selects logs up to the present moment.
        filter.setMaxDate(DateTimeUtils.asDateTime(LocalDateTime.now().minusMonths(months)));

        return usageLogManager.getPrintUsageLogsByUser(filter, null, false, 0, 0).stream()
                .map(o -> o[0]) // each result row holds the PrinterUsageLog as its first element
                .map(PrinterUsageLog.class::cast)
                .filter(notRedacted());
    }

    private static Predicate<PrinterUsageLog> withArchive() {
        return printerUsageLog -> printerUsageLog.getArchiveInfo().isArchived();
    }

    private static Predicate<PrinterUsageLog> notRedacted() {
        // Entries with a null document name are also excluded, so they are never redacted by age.
        return printerUsageLog -> printerUsageLog.getDocumentName() != null && !StringUtils.startsWith(printerUsageLog.getDocumentName(), REDACT_VALUE);
    }
}

/*
 * Manages print job refunds: a user or an administrator opens a pending refund request on a print
 * usage log, and an administrator later approves it, crediting money back through the credit
 * source manager, or rejects it. Each path loads the log by id, checks its refund status, saves
 * the RefundRequest and then the log so both carry the same status, bumps a per-user approved or
 * rejected counter in the user's attributes, and may email the requester from a background thread.
 * A separate entry point counts pending requests and asks the admin notification manager to send a
 * daily or hourly digest. Collaborators are supplied through setters before any method runs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundRequest;
import biz.brarorex.pcng.domain.RefundRequestFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.notification.NotificationSettings;
import biz.brarorex.pcng.domain.notification.PendingRefundNotificationSettings;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.persistence.RefundRequestDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;

public class RefundManagerImpl implements RefundManager
{
    private static final Logger logger = LoggerFactory.getLogger(RefundManagerImpl.class);

    /**
     * Collaborators injected through the setters at the end of the class; no method checks them
     * for null, so each must be set before a method that uses it is called. _groupManager and
     * _creditUtilities have setters only and are read directly from the fields.
     */
    private AdminNotificationManager _adminNotificationManager;
    private ConfigManager _configManager;
    private CreditSourceManager _creditSourceManager;
    private MailManager _mailManager;
    private UsageLogManager _usageLogManager;
    private UserManager _userManager;
    private RefundRequestDAO _refundRequestDAO;
    private GroupManager _groupManager;
    private CreditUtilities _creditUtilities;
    private NotificationSettingsRepository notificationSettingsRepository;

    /**
     * Create a new pending refund request, to be processed later by an administrator.
     *
     * @param logId The print log id
     * @param requestUsername The username requesting the refund. If blank, an admin requested.
     * @param refundAmountRequested The amount requested to be refunded
     * @param requestReason The user provided (optional) message
     */
    @Override
    public void createRefundRequest(Long logId, String requestUsername, double refundAmountRequested, String requestReason)
    {
        // Fails with IllegalArgumentException for an unknown log id before anything is written.
        final PrinterUsageLog log = findExistingUsageLog(logId);
        // Only a job still in NOT_REFUNDED can receive a request; any other status, including
        // REFUND_REQUEST_PENDING and REFUND_REQUEST_REJECTED, blocks a second request on the same
        // job.
        if (log.getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
            logger.debug("Refund request requested on a job that already been processed: {}", logId);
            throw new ApplicationException(
                    "A request for this job has already been placed.");
        }
        // Stays null for admin-initiated requests; sendUserNotificationIfRequired returns early
        // when the request has no user, so such requests never produce a user email.
        User requestedByUser = null;
        if (StringUtils.isBlank(requestUsername)) {
            logger.debug("Creating refund request initiated by admin");
        } else {
            logger.debug("Creating refund request initiated by '{}'", requestUsername);
            // The request user is taken from the log rather than looked up by name, and the name
            // check below ignores case, so "ABC" may request a refund for a job printed by "abc".
            requestedByUser = log.getUsedByUser();

            // Check whether the user is requesting the refund for their own job
            if (!requestUsername.equalsIgnoreCase(log.getUsedByUser().getUserName())) {
                logger.error("The user requesting for refund does not match with the user who printed the job." +
                        " Request username: {} User who printed the job: {}", requestUsername, log.getUsedByUser().getUserName());
                throw new ApplicationException(
                        "The request was not made by the user that printed the job.");
            }
        }

        // Default to the full job cost and never exceed it
        if (refundAmountRequested <= 0) {
            // Worked example with a job cost of 2.50: a request of 0 or -1 becomes 2.50, a request
            // of 4.00 is capped to 2.50, and 1.00 is kept as 1.00.
            refundAmountRequested = log.getUsageCost();
        } else {
            refundAmountRequested = Math.min(log.getUsageCost(), refundAmountRequested);
        }

        if (refundAmountRequested > log.getUsageCost()) {
            logger.error("Refund amount requested is greater than the print job cost." +
                    " Refund amount requested: {} Print job cost: {}", refundAmountRequested, log.getUsageCost());
            return;
        }

        logger.debug("Creating a new refund request.");

        // Create refund request
        final RefundRequest rr = new RefundRequest();
        // The stored amount is the normalised value from above, not the raw caller value.
        rr.setRequestAmount(refundAmountRequested);
        rr.setRequestDate(new Date());
        rr.setRequestUser(requestedByUser);

        // trimToEmpty maps a null or whitespace-only reason to an empty string, so the stored
        // reason is never null.
        requestReason = StringUtils.trimToEmpty(requestReason);
        rr.setRequestReason(requestReason);
        rr.setStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
        // The request is saved before the log is linked to it, so savePrintLog below stores a log
        // that points at an already saved RefundRequest.
        getRefundRequestDAO().save(rr);

        // Set refund properties into the print log object
        log.setRefundRequest(rr);
        // Log and request now hold the same pending status; approveRefundRequest and
        // rejectRefundRequest test the log's copy, not the request's.
        log.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
        getUsageLogManager().savePrintLog(log);
    }

    /**
     * Find the number of refund requests based on the filter object.
     * @param filter The filter defining the refund request data to query for.
     * @return  The number of refund requests
     */
    @Override
    public int countRefundRequests(final RefundRequestFilter filter)
    {
        // Delegates straight to the DAO; sendRefundRequestsEmailIfRequired uses it for both the
        // total pending count and the last-hour count.
        return getRefundRequestDAO().count(filter);
    }

    /**
     * Check whether the user is allowed to refund their own jobs.
     *
     * @param username  The username to check for refunds.
     * @return True if the users are allowed to refund their own jobs. Otherwise false.
     */
    @Override
    public boolean isUserAllowedToRefundTheirOwnJob(final String username)
    {
        // When user.refunds.enable is on, permission depends only on whether the user's groups
        // contain the group named by user.refunds.limit-group.
        if (getConfigManager().getBoolean("user.refunds.enable")) {
            final String limitGroup = getConfigManager().getString("user.refunds.limit-group");
            final User user = getUserManager().getUser(username);
            return user.getGroups().contains(_groupManager.getGroup(limitGroup));
        }
        // Without the group limit enabled, every user is allowed.
        return true;
    }

    /**
     * Looks up a request by the request's own id, not by the print log id that the other methods
     * here take.
     */
    @Override
    public RefundRequest getRefundRequestById(long requestID)
    {
        return getRefundRequestDAO().findById(requestID);
    }

    /**
     * Returns rows in whatever shape the DAO builds; which requests appear is decided entirely by
     * the filter, since nothing here restricts the status.
     */
    @Override
    public List<Object[]> getPendingRefundRequests(final RefundRequestFilter filter, String sortField,
                                                   boolean sortDescending, int startIndex, int maxResults)
    {
        return getRefundRequestDAO().getRefundRequests(filter, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Create and process an immediate refund.
     * @param logId The associated log id
     * @param refundAmount The amount requested to be refunded
     * @param refundedBy The username of the admin who is issuing the refund
     * @param refundReason The reason for the refund
     */
    @Override
    public void createImmediateRefund(Long logId, double refundAmount, String refundedBy, String refundReason)
    {
        final PrinterUsageLog log = findExistingUsageLog(logId);

        // Repeats createRefundRequest's status check so an already handled job fails here, with
        // this message, before createRefundRequest runs.
        if (log.getRefundStatus() != RefundStatusEnum.NOT_REFUNDED) {
            logger.debug("Refund request requested on a job that already been processed: {}", logId);
            throw new ApplicationException(
                    "Refund request requested on a job that already been processed");
        }

        // Create and approve the refund.
        createRefundRequest(logId, null, refundAmount, null);
        // The null username makes the request admin-initiated, so no user email follows. Approval
        // succeeds only because createRefundRequest has just set the log to
        // REFUND_REQUEST_PENDING; approveRefundRequest reloads the log by id and clamps the amount
        // again.
        this.approveRefundRequest(logId, refundAmount, refundedBy, refundReason);
    }

    /**
     * Shared by every public path that takes a log id, turning a null lookup into an
     * IllegalArgumentException that names the id.
     */
    private PrinterUsageLog findExistingUsageLog(final Long logId)
    {
        // Throws if no log can be found with that log ID.
        final PrinterUsageLog log = getUsageLogManager().getPrintLogById(logId);

        if (log == null) {
            throw new IllegalArgumentException("Cannot refund the log. Log id: " + logId + " not found");
        }
        return log;
    }

    /**
     * Approve the refund request and credit back the cost of the printed job.
     * @param printLogId  The job that was printed and now the refund is approved for.
     * @param refundAmount The amount approved for refund
     * @param refundedBy The username of the admin who is approving the refund
     * @param refundReason The reason for the refund
     */
    @Override
    public void approveRefundRequest(final long printLogId, double refundAmount, final String refundedBy, final String refundReason)
    {
        logger.debug("Approving refund request for print log id: {}", printLogId);
        final PrinterUsageLog log = findExistingUsageLog(printLogId);

        final RefundRequest rr = log.getRefundRequest();
        // Approval needs the RefundRequest that createRefundRequest linked to the log; without it
        // the call fails before any change.
        if (rr == null) {
            throw new IllegalArgumentException("Cannot find any refund request for print log id: " + printLogId);
        }
        // Only a log in REFUND_REQUEST_PENDING can be approved; any other status throws before the
        // amount is credited.
        if (log.getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING) {
            logger.debug("Refund request requested on a job that already been processed: {}", printLogId);
            throw new ApplicationException(
                    "Refund request requested on a job that already been processed");
        }

        // Same clamping as in createRefundRequest, applied again because the approving admin may
        // pass a different amount than was requested; 0 or less means the full job cost.
        if (refundAmount <= 0) {
            refundAmount = log.getUsageCost();
        } else {
            refundAmount = Math.min(log.getUsageCost(), refundAmount);
        }

        // Update refund request.
        rr.setRefundedAmount(refundAmount);
        rr.setResponseDate(new Date());
        rr.setResponseUsername(refundedBy);
        rr.setResponseReason(StringUtils.trimToEmpty(refundReason));

        getRefundRequestDAO().save(rr);

        // Refund the log by crediting back the cost of the printed job to the appropriate
        // credit source
        getCreditSourceManager().refundPrintUsage(log, refundAmount, StringUtils.trimToEmpty(refundReason), false);

        logger.info("Refunded print log with id: {} Amount refunded: {} Approved by user: {}", printLogId,
                refundAmount, refundedBy);

        final User u = log.getUsedByUser();
        if (u != null) {
            // The counter lives in the user's attributes under stats.refund-requests.approved and
            // starts from 0 when the attribute is absent.
            int currentCount = u.getAttributes().getInteger("stats.refund-requests.approved", 0);
            u.getAttributes().setInteger("stats.refund-requests.approved", currentCount + 1);
            getUserManager().saveUser(u);
        } else {
            // A log without a user is only logged here; the refund above has already been issued.
            logger.error("Unable to locate user object for print log id: {}", printLogId);
        }

        // Called last, after every save, so the email is built from the stored request.
        sendUserNotificationIfRequired(log);
    }

    @Override
    public void rejectRefundRequest(final long printLogId, final String rejectedBy, final String rejectReason)
    {
        logger.debug("Rejected refund request for print log id: {}", printLogId);
        final PrinterUsageLog log = findExistingUsageLog(printLogId);

        final RefundRequest rr = log.getRefundRequest();
        if (rr == null) {
            throw new IllegalArgumentException("Cannot find the any refund request for print log id: " + printLogId);
        }
        if (log.getRefundStatus() != RefundStatusEnum.REFUND_REQUEST_PENDING) {
            logger.debug("Refund request requested on a job that already been processed: {}", printLogId);
            throw new ApplicationException(
                    "Refund request requested on a job that already been processed");
        }

        // Update refund request and status.
        rr.setResponseDate(new Date());
        rr.setResponseUsername(rejectedBy);
        rr.setResponseReason(StringUtils.trimToEmpty(rejectReason));

        // Rejection sets the status on both the request and the log; the log's rejected status is
        // what later makes createRefundRequest refuse a new request for this job.
        rr.setStatus(RefundStatusEnum.REFUND_REQUEST_REJECTED);
        getRefundRequestDAO().save(rr);

        // Update the refund status on the log
        log.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_REJECTED);
        getUsageLogManager().savePrintLog(log);

        logger.info("Refund rejected for print log id: {} Rejected by user: {}", printLogId, rejectedBy);

        final User u = log.getUsedByUser();
        if (u != null) {
            // Same counter pattern as approval, kept under stats.refund-requests.rejected with a
            // default of 0.
            int currentCount = u.getAttributes().getInteger("stats.refund-requests.rejected", 0);
            u.getAttributes().setInteger("stats.refund-requests.rejected", currentCount + 1);
            getUserManager().saveUser(u);
        } else {
            logger.error("Unable to locate user object for print log id: {}", printLogId);
        }

        sendUserNotificationIfRequired(log);
    }

    private void sendUserNotificationIfRequired(final PrinterUsageLog log)
    {
        final ConfigManager cm = getConfigManager();
        // Every user email depends on notify.refund-requests.action.user.enable; with it off,
        // approvals and rejections still complete, just without mail.
        if (cm.getBoolean("notify.refund-requests.action.user.enable")) {
            logger.debug("Sending refund request email to user.");

            final RefundRequest refundRequest = log.getRefundRequest();
             if (refundRequest == null) {
                logger.debug("Refund request not found to given log.");
                return;
            }

            // Null for requests created without a username, such as those made by
            // createImmediateRefund.
            final User requestUser = refundRequest.getRequestUser();
            if (requestUser == null) {
                logger.debug("Request user associated with refund request not found.");
                return;
            }
            final String email = NotificationUtils.getUserEmailAddress(getConfigManager(), requestUser);
            if (StringUtils.isBlank(email)) {
                logger.debug("No user email defined and no global email suffix. Cannot send refund notification.");
                return;
            }

            // The request's status, through isAnyAmountRefunded, chooses both the approved or
            // denied wording and the matching template.
            final boolean approved = refundRequest.getStatus().isAnyAmountRefunded();

            // Populate the object for notification.
            final Map<String, Object> notificationData = new HashMap<>();
            // Job fields and refund fields are merged into one map under the "job." and "refund."
            // key prefixes; the refund entries are added second, so they win on any equal key.
            notificationData.putAll(NotificationUtils.buildNotificationData(_creditUtilities, "job.", log));
            notificationData.putAll(NotificationUtils.buildNotificationData(_creditUtilities, "refund.", refundRequest));
            notificationData.put("approved-or-denied",
                    Messages.getString(RefundManager.class, approved ? "RefundManager.approved" : "RefundManager.denied"));
            // Makes sure the response-reason placeholder exists, as an empty string, even when the
            // refund data builder left it out.
            notificationData.putIfAbsent("refund.response-reason", "");

            // Format the body and subject
            final String approveOrDenyTemplate = approved
                    ? cm.getLongString("notify.refund-requests.action.user.approved", "")
                    : cm.getLongString("notify.refund-requests.action.user.denied", "");
            // The approved or denied text is formatted first and stored as
            // approved-or-denied-message so the subject and body templates can embed it;
            // formatting them first would leave that key missing.
            final String approveOrDeny = NotificationUtils.formatMessage(getConfigManager(), _creditUtilities,
                    approveOrDenyTemplate, requestUser, notificationData);
            notificationData.put("approved-or-denied-message", approveOrDeny);

            final String subjectTemplate = cm.getLongString("notify.refund-requests.action.user.subject", "");
            final String bodyTemplate = cm.getLongString("notify.refund-requests.action.user.body", "");

            final String subject = NotificationUtils.formatMessage(getConfigManager(), _creditUtilities,
                    subjectTemplate, requestUser, notificationData);
            final String body = NotificationUtils.formatMessage(getConfigManager(), _creditUtilities,
                    bodyTemplate, requestUser, notificationData);

            // Send the email notification to the user in the background.
            final Thread t = new Thread(() -> {
                // Any failure while sending is swallowed here, so an undelivered email leaves no
                // log entry and never affects the approval or rejection that has already
                // completed.
                try {
                    getMailManager().send(Collections.singletonList(email), subject, body);
                } catch (Exception e) {
                    // Ignored
                }
            }, "refund-request-action-email-" + System.currentTimeMillis());
            // Daemon, so a pending send never keeps the JVM from exiting; the thread name carries
            // the start time in milliseconds.
            t.setDaemon(true);
            t.start();
        } else {
            logger.debug("Refund request emails not enabled.");
        }
    }

    @Override
    public void sendRefundRequestsEmailIfRequired()
    {
        // Site servers do not send these emails
        if (ServerConfig.getInstance().getServerType().isSite()) {
            return;
        }
        // Settings are read from the repository on each call; a missing row surfaces as
        // EmptyResultDataAccessException and is handled like disabled notifications.
        try {
            Optional<PendingRefundNotificationSettings> notificationSettings =
                    Optional.of(notificationSettingsRepository.findPendingRefundSettings());
            // Stops unless the settings are present and enabled.
            if (!notificationSettings.map(NotificationSettings::isEnabled).orElse(false)) {
                return;
            }

            logger.debug("Checking for refund request emails to be sent.");

            final RefundRequestFilter f = new RefundRequestFilter();
            f.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
            // Total pending count across all dates; both schedules report this number, and a count
            // of 0 stops here.
            int numPendingRequests = countRefundRequests(f);
            if (numPendingRequests == 0) {
                logger.debug("There are no pending refund requests. No email will be sent.");
                return;
            }

            final Optional<String> scheduleType = notificationSettings.map(PendingRefundNotificationSettings::getScheduleType);
             if (scheduleType.map(type -> "DAILY".equals(type)).orElse(false)) {
                // Compare the current hour with the hour to run the pending refund request
                int currentHourOfDay = getCalendar().get(Calendar.HOUR_OF_DAY);
                // Example with the default hour 7: a call at 07:45 sends the digest and one at
                // 08:05 does not; every call made during the configured hour sends it again.
                int hourToRun = getConfigManager().getInteger("notify.pending-refund-requests.daily-hour-of-day", 7);
                if (currentHourOfDay == hourToRun) {
                    logger.info("Sending daily pending refund request email.");
                    getAdminNotificationManager().sendPendingRefundNotification(numPendingRequests);
                }
            } else if (scheduleType.map(type -> "HOURLY".equals(type)).orElse(false)) {
                // Only notify if new refund requests have arrived within the last hour.
                final RefundRequestFilter filterOverLastHour = new RefundRequestFilter();
                filterOverLastHour.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
                final Calendar oneHourAgo = getCalendar();
                // Calendar.HOUR with -1 moves the fresh calendar one hour back from now in its own
                // time zone.
                oneHourAgo.add(Calendar.HOUR, -1);
                // Converted to LocalDateTime in the calendar's zone, so the cutoff is one hour
                // before now in local time.
                filterOverLastHour.setMinRequestDate(LocalDateTime.ofInstant(oneHourAgo.toInstant(), oneHourAgo.getTimeZone().toZoneId()));

                // Example: 5 pending with one created 20 minutes ago sends an email reporting 5; 5
                // pending that are all older than an hour send nothing.
                long newRequestsInLastHour = countRefundRequests(filterOverLastHour);
                if (newRequestsInLastHour > 0) {
                    logger.info("Sending hourly pending refund request email.");
                    getAdminNotificationManager().sendPendingRefundNotification(numPendingRequests);
                } else {
                    logger.debug("No new refund notifications have arrived, so not sending notification");
                }
            } else {
                // Any other schedule type, or a missing one, only logs an error and sends nothing.
                logger.error("Invalid NOTIFY_PENDING_REFUND_REQUESTS_PERIOD type: {}", scheduleType.orElse(null));
            }

        } catch (EmptyResultDataAccessException e) {
            logger.debug("No pending refund settings found");
        }

    }

    /**
     * Returns a new Calendar for the current moment on each call; the hourly branch mutates the
     * result, so a shared instance would not work.
     */
    Calendar getCalendar()
    {
        return Calendar.getInstance();
    }

    /**
     * The methods above reach collaborators through these public getters, so a subclass that
     * overrides a getter changes which collaborator they use.
     */
    public AdminNotificationManager getAdminNotificationManager()
    {
        return _adminNotificationManager;
    }

    public void setAdminNotificationManager(AdminNotificationManager adminNotificationManager)
    {
        _adminNotificationManager = adminNotificationManager;
    }

    public ConfigManager getConfigManager()
    {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        _configManager = configManager;
    }

    public CreditSourceManager getCreditSourceManager()
    {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager)
    {
        _creditSourceManager = creditSourceManager;
    }

    public MailManager getMailManager()
    {
        return _mailManager;
    }

    public void setMailManager(MailManager mailManager)
    {
        _mailManager = mailManager;
    }

    public UsageLogManager getUsageLogManager()
    {
        return _usageLogManager;
    }

    public void setUsageLogManager(UsageLogManager usageLogManager)
    {
        _usageLogManager = usageLogManager;
    }

    public UserManager getUserManager()
    {
        return _userManager;
    }

    public void setUserManager(UserManager userManager)
    {
        _userManager = userManager;
    }

    public RefundRequestDAO getRefundRequestDAO()
    {
        return _refundRequestDAO;
    }

    public void setRefundRequestDAO(
            final RefundRequestDAO refundRequestDAO)
    {
        _refundRequestDAO = refundRequestDAO;
    }

    public void setGroupManager(GroupManager groupManager)
    {
        _groupManager = groupManager;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities)
    {
        _creditUtilities = creditUtilities;
    }

    public void setNotificationSettingsRepository(final NotificationSettingsRepository notificationSettingsRepository) {
        this.notificationSettingsRepository = notificationSettingsRepository;
    }
}

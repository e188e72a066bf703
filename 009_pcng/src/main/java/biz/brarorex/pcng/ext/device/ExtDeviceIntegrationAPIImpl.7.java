/*
 * Bridges external card readers and release terminals to printing and accounts: it normalises card
 * numbers, writes device-tagged application log entries, lists held print jobs a device may
 * release, and releases them singly, in batches, all at once, or after taking a cash payment.
 * Listing and release both read the device's release mode first ('release any', auto-login,
 * auto-release-only), which decides whose jobs are shown and which user is charged.
 * Pay-and-release runs in a fixed order: validate inputs, take the per-user account lock, credit
 * the payment and debit the job cost in a new transaction, link those transactions to the held
 * event, and only then release the job.
 */
package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ReentrantLockHelper;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.CheckForNull;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextAware;

/**
 * Most public methods take the device's printer id as deviceId; the private helpers resolve that
 * device's configuration, functions and associated queues.
 */
public class ExtDeviceIntegrationAPIImpl extends ServiceBase implements ExtDeviceIntegrationAPI,
        ApplicationContextAware {

    /**
     * Used for diagnostics only; administrator-facing messages go through the appLog methods
     * instead.
     */
    private static final Log logger = LogFactory
            .getLog(ExtDeviceIntegrationAPIImpl.class);

    /**
     * Pulls the card number out of raw reader input with the first capture group of the configured
     * regex, e.g. regex "^0*(\d+)$" turns "000123" into "123". A blank or uncompilable regex, a
     * regex with no group, no match, or a blank group all return the input unchanged.
     */
    private String applyCardNoRegex(long deviceId, String cardNumber) {
        String cardRegex = StringUtils.EMPTY;
        // A negative id skips the device lookup, so only the global setting applies.
        if (deviceId >= 0) {
            cardRegex = getDeviceConfigInternal(deviceId,
                    "ext-device.card-no-regex");
        }
        // The device value "GLOBAL" means the same as leaving it blank: use the server-wide regex.
        if (StringUtils.isBlank(cardRegex)
                || cardRegex
                        .equals("GLOBAL")) {
            // fall back to the global setting
            cardRegex = getConfigManager().getString(
                    "ext-device.card-no-regex");
        }

        if (StringUtils.isBlank(cardRegex)) {
            return cardNumber;
        }

        Pattern re;
        try {
            re = Pattern.compile(cardRegex);
        } catch (PatternSyntaxException pse) {
            // A bad regex is reported to both the application log and the server log, but card
            // reads keep working with the raw number.
            appLogWarn(
                    deviceId,
                    Messages.getString(getClass(),
                            "ExtDeviceIntegrationAPI.invalid-device-card-no-regex",
                            new String[]{cardRegex, pse.getMessage()}));
            logger.warn("Unable to compile ext device card no regex: "
                    + cardRegex + ". " + pse.getMessage());
            return cardNumber;
        }

        Matcher m = re.matcher(cardNumber);
        // groupCount depends only on the pattern, so this is checked before any matching; with no
        // group there is nothing to extract.
        if (m.groupCount() < 1) {
            appLogWarn(
                    deviceId,
                    Messages.getString(getClass(),
                            "ExtDeviceIntegrationAPI.no-group-in-device-card-no-regex",
                            new String[]{cardRegex}));
            logger.warn("Network ext device card no regex does not contain a group:"
                    + cardRegex);
        } else {
            // find() accepts a match anywhere in the input, so the regex must anchor itself if the
            // whole string has to match.
            if (m.find()) {
                // group(1) is null when the group took no part in the match; trimToNull also turns
                // whitespace-only text into null, and both cases fall through to the raw number.
                String match = StringUtils.trimToNull(m.group(1));
                if (match != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Regex extracted: " + match
                                + " from card number: " + cardNumber);
                    }
                    return match;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Card number regex: " + cardRegex
                        + " did not match: " + cardNumber);
            }
        }

        return cardNumber;
    }

    /**
     * Uses the server's default locale, not the locale of the person at the device.
     */
    @Override
    public String formatBalance(double balance) {
        return getCreditUtilities().formatBalance(balance, Locale.getDefault());
    }

    @Override
    public String formatCost(double cost) {
        return getCreditUtilities().formatCost(cost, Locale.getDefault());
    }

    @Override
    public void appLogError(long deviceId, String message) {
        appLogInternal(deviceId, ApplicationLogLevelEnum.ERROR, message);
    }

    @Override
    public void appLogInfo(long deviceId, String message) {
        appLogInternal(deviceId, ApplicationLogLevelEnum.INFORMATION, message);
    }

    @Override
    public void appLogWarn(long deviceId, String message) {
        appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, message);
    }

    /**
     * Writes a message to the application log, tagged with the device's display name when one can
     * be found.
     */
    private void appLogInternal(long deviceId, ApplicationLogLevelEnum level,
            String message) {
        try {
            String serverName = StringUtils.EMPTY;
            // Ids of zero or below skip the printer lookup, and a failed lookup is ignored, so the
            // entry still gets written with an empty server name.
            if (deviceId > 0) {
                // It's worth looking up the printer, to improve appLog
                // description.
                try {
                    Printer p = getPrinterForDeviceId(deviceId);
                    serverName = p.getDisplayName();
                } catch (Exception e) {
                    // we'll fall back on empty server name
                }
            }
            // Any failure while logging is caught and written to the server log, so an app log
            // problem never reaches the device caller.
            getApplicationLogManager().logRaw(serverName, level, message);
        } catch (Exception e) {
            // best effort
            logger.error("failed to perform app log for device id: " + deviceId
                    + " Message: " + message + " Level: "
                    + level.getName());
        }
    }

    /**
     * Same as the overload above, but builds the message from a message key and arguments;
     * failures here are swallowed without a server log entry.
     */
    private void appLogInternal(long deviceId, ApplicationLogLevelEnum level,
            Class<? extends Object> clazz, String key, String... args) {
        try {
            String serverName = StringUtils.EMPTY;
            if (deviceId > 0) {
                // It's worth looking up the printer, to improve appLog
                // description.
                try {
                    Printer p = getPrinterForDeviceId(deviceId);
                    serverName = p.getDisplayName();
                } catch (Exception e) {
                    // we'll fall back on empty server name
                }
            }
            String msg = Messages.getString(clazz, key, args);
            getApplicationLogManager().logRaw(serverName, level, msg);
        } catch (Exception e) {
            // best effort
        }
    }

    /**
     * Builds the list of releasable held jobs for a user at a device. Non-release devices, unknown
     * users and devices with an empty queue list get an empty list.
     */
    @Override
    public List<HeldPrintJob> getHeldPrintJobs(long deviceId,
            String userName, boolean includeDeniedJobs, int offset, int limit) {

        List<HeldPrintJob> l = new ArrayList<>();

        if (!getDeviceFunctions(deviceId).contains(
                ExtDeviceFunction.RELEASE)) {
            logger.debug("Not a release device. Device id: " + deviceId);
            return l;
        }

        User u = getUserManager().getUser(userName);
        if (u == null) {
            logger.debug("Unknown user: " + userName);
            return l;
        }

        // null means no associated queues were configured and is passed on unchanged. An empty
        // array (unknown device, or every configured queue filtered out) means nothing can be
        // released here.
        String[] printers = getAssociatedPrinters(deviceId);
        if (printers != null && printers.length == 0) {
            // no queue means no held print jobs
            logger.debug("No associated printers with device id: " + deviceId);
            return l;
        }

        // An empty user name widens the query to every user's jobs. This happens in 'release any'
        // mode, and when the caller is the device's auto-login user.
        String jobsForUserName = userName;
        if (isReleaseAnyEnabled(deviceId)) {
            logger.debug("Device in 'release any' mode, return all jobs.");
            jobsForUserName = StringUtils.EMPTY;
        } else if (StringUtils.equals(userName,
                this.getAuthenticationOptions(deviceId)
                        .getAutoLoginUserName())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Device in auto-login mode, so return all held jobs, not just for this user.");
            }
            jobsForUserName = StringUtils.EMPTY;
        }

        // Denied jobs are included only when includeDeniedJobs is set, and the printer list
        // restricts which queues are searched.
        List<HeldPrintEvent> events = getReleaseStationManager()
                .getHeldPrintEvents(false, jobsForUserName, null, null,
                        printers, includeDeniedJobs, null, false);

        for (HeldPrintEvent event : events) {
            // Jobs the release manager marks as not releasable are dropped before paging, so
            // offset and limit count only releasable jobs.
            if (event.isCanRelease()) {
                PrintEvent printEvent = event.getPrintEvent();
                l.add(new HeldPrintJob(printEvent, getCreditUtilities()
                        .formatCost(printEvent.getCost(),
                                Locale.getDefault())));
            }
        }

        // paging
        l = ListUtils.applyOffsetAndLimit(l, offset, limit);

        return l;
    }

    /**
     * Default listing, which leaves denied jobs out.
     */
    @Override
    public List<HeldPrintJob> getHeldPrintJobs(long deviceId,
            String userName, int offset, int limit) {
        return getHeldPrintJobs(deviceId, userName, false, offset, limit);
    }

    /**
     * Returns null both when the event does not exist and when it cannot be released, so callers
     * cannot tell the two apart.
     */
    @Override
    public HeldPrintJob getHeldPrintJob(long deviceId, String userName,
            String eventId) {
        HeldPrintEvent event = getReleaseStationManager().getHeldPrintEvent(
                eventId, false);

        if (event != null && event.isCanRelease()) {
            PrintEvent printEvent = event.getPrintEvent();
            return new HeldPrintJob(printEvent, getCreditUtilities()
                    .formatCost(printEvent.getCost(),
                            Locale.getDefault()));
        }
        return null;
    }

    /**
     * Auto-release-only device types never run in 'release any' mode, whatever the attribute says.
     * Otherwise only the exact, case-sensitive value "ANY" turns it on.
     */
    private boolean isReleaseAnyEnabled(long deviceId) {
        if (getRegisteredDeviceType(deviceId).isAutoReleaseOnly()) {
            return false;
        }

        String releaseModeStr =
                getDeviceAttribFromPrinter(deviceId, "ext-device.release-mode");
        return "ANY"
                .equals(releaseModeStr);
    }

    /**
     * The checks run in order: not a release device gives false; auto-release-only gives true;
     * 'release any' gives false; otherwise the attribute must be "Y", in any case.
     */
    @Override
    public boolean isReleaseAllOnLoginEnabled(long deviceId) {
        if (!getDeviceFunctions(deviceId).contains(
                ExtDeviceFunction.RELEASE)) {
            return false;
        }
        if (getRegisteredDeviceType(deviceId).isAutoReleaseOnly()) {
            return true;
        }

        if (isReleaseAnyEnabled(deviceId)) {
            return false;
        }

        String releaseModeStr = getDeviceAttribFromPrinter(deviceId,
                        "ext-device.release-all-on-login");
        return "Y"
                .equalsIgnoreCase(releaseModeStr);

    }

    /**
     * Returns the associated queues as "server\printer" names, skipping any that are missing,
     * deleted or themselves external devices.
     */
    @CheckForNull
    private String[] getAssociatedPrinters(long deviceId) {

        Printer dev = getPrinterManager().getPrinterById(deviceId);

        if (dev == null) {
            // unknown device: just return empty list.
            return new String[0];
        }

        List<Long> assocIds = dev.getExtDeviceAssociatedPrinterIds();

        // Has the admin set a list of associated printers (e.g. queues)?
        if (assocIds.size() > 0) {
            List<String> assocPrinters = new ArrayList<>(assocIds.size());
            for (Long assocId : assocIds) {
                Printer assoc = getPrinterManager().getPrinterById(assocId);
                if (assoc != null && !assoc.isDeleted()
                        && !assoc.isExternalDevice()) {
                    assocPrinters.add(assoc.getServerName() + "\\"
                            + assoc.getPrinterName());
                }
            }
            return assocPrinters.toArray(new String[assocPrinters.size()]);
        }

        // No configured associations: null rather than an empty array, which callers treat
        // differently.
        return null;
    }

    @Override
    public void cancelHeldPrintEvent(String eventId) {
        getReleaseStationManager().cancelHeldPrintEvent(eventId);
    }

    /**
     * Releases one held job after a credit check. The result is an outcome code rather than an
     * exception for the expected failures.
     */
    @Override
    public ReleaseEventStatus releaseHeldPrintEvent(long deviceId,
            String releasedByUsername, String eventId) {
        // A user other than the job owner is charged only in 'release any' mode with a non-blank
        // releasing user. In every other case null is passed, so charging is left to the release
        // manager.
        String chargeToUserName = null;
        if (isReleaseAnyEnabled(deviceId)
                && StringUtils.isNotBlank(releasedByUsername)) {
            chargeToUserName = getUserManager()
                    .normaliseNetworkUsername(
                            releasedByUsername);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Release print job for device: " + deviceId + ", user: " + releasedByUsername
                    + " charged to: " + chargeToUserName + ". Job event id: " + eventId);
        }

        // The credit check runs before target queues are worked out, so a user short of credit
        // never triggers queue resolution.
        if (!getReleaseStationManager().hasEnoughCreditToRelease(eventId,
                chargeToUserName)) {
            return ReleaseEventStatus.NotEnoughCredit;
        }

        List<String> targetPrinters = getTargetQueuesForRelease(deviceId);

        ReleaseResponse response = getReleaseStationManager()
                .releaseHeldPrintEvent(eventId, chargeToUserName,
                        targetPrinters);
        if (response.getErrorType() == null) {
            return ReleaseEventStatus.Success;
        } else {
            // Only the two known error types get their own status; any other error type is
            // reported as Success.
            switch(response.getErrorType()) {
                case NoPotentialRedirectQueues :
                    return ReleaseEventStatus.NoPotentialRedirectQueues;
                case NotEnoughCredit :
                    return ReleaseEventStatus.NotEnoughCredit;
                default :
                    return ReleaseEventStatus.Success;
            }
        }
    }

    /**
     * Batch release: returns the outcome code paired with the number of jobs actually released,
     * which can be non-zero even when an error is reported.
     */
    @Override
    public Pair<ReleaseEventStatus, Integer> releaseHeldPrintEvents(
            long deviceId, String releasedByUsername, List<String> jobEventIds) {
        String chargeToUserName = null;
        if (isReleaseAnyEnabled(deviceId)
                && StringUtils.isNotBlank(releasedByUsername)) {
            chargeToUserName = getUserManager()
                    .normaliseNetworkUsername(
                            releasedByUsername);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Release print jobs for device: " + deviceId
                    + ", user: " + releasedByUsername
                    + " charged to: " + chargeToUserName + ". Job count: "
                    + jobEventIds.size());
        }

        // An empty id list returns (Success, 0) straight away, without resolving queues or calling
        // the release manager.
        if (jobEventIds.size() == 0) {
            return Pair.from(ReleaseEventStatus.Success, 0);
        }

        List<String> targetPrinters = getTargetQueuesForRelease(deviceId);

        // Unlike the single-job path, there is no separate credit check here; credit outcomes come
        // back only through the response's error type.
        ReleaseResponse rr = getReleaseStationManager()
                .releaseHeldPrintEvents(jobEventIds, chargeToUserName, targetPrinters, true);
        if (rr.getErrorType() == null) {
            return Pair.from(ReleaseEventStatus.Success, rr.getJobsReleased());
        }

        switch (rr.getErrorType()) {
            case NoPotentialRedirectQueues:
                return Pair.from(ReleaseEventStatus.NoPotentialRedirectQueues, rr.getJobsReleased());
            case NotEnoughCredit:
                return Pair.from(ReleaseEventStatus.NotEnoughCredit, rr.getJobsReleased());
            default:
                return Pair.from(ReleaseEventStatus.Success, rr.getJobsReleased());
        }
    }

    /**
     * Collects the ids the device would list for this user, so 'release any' and auto-login
     * widening also widen what gets released. Denied jobs are left out.
     */
    @Override
    public Pair<ReleaseEventStatus, Integer> releaseAllHeldPrints(long deviceId, String releasedByUsername) {
        // -1 is passed for both offset and limit to ListUtils.applyOffsetAndLimit.
        List<HeldPrintJob> events = getHeldPrintJobs(deviceId, releasedByUsername, -1, -1);

        if (logger.isDebugEnabled()) {
            logger.debug("Release all print jobs for device: " + deviceId
                    + ", user: " + releasedByUsername
                    + ". Job count: " + events.size());
        }

        List<String> jobEventIds = new ArrayList<>(events.size());
        for (HeldPrintJob heldPrintJob : events) {
            jobEventIds.add(heldPrintJob.getJobEventId());
        }

        return releaseHeldPrintEvents(deviceId, releasedByUsername, jobEventIds);
    }

    /**
     * Takes a payment at a value-loading device and releases one held job charged to the paying
     * user. Validation failures are logged and thrown as ServiceException. A failed lock run or
     * release returns false.
     */
    @Override
    public boolean releaseHeldPrintEventWithPayment(final long deviceId, String userNameIn,
            String eventId, double jobCostIn,
            List<DenominationDetails> paymentDenominations,
            List<String> requestedTargetQueues, String commentIn) {

        // Resolve the user
        final String userName = getUserManager().normaliseNetworkUsername(userNameIn);

        // The name is checked after normalisation, so input that normalises to blank is rejected.
        if (StringUtils.isBlank(userName)) {
            String errorMessage = "Blank username";
            logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn,
                    paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
            throw new ServiceException(errorMessage);
        }

        if (!getUserManager().userExists(userName)) {
            String errorMessage = "Error releasing job with payment: user does not exist.";
            logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn,
                    paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
            throw new ServiceException(errorMessage);
        }

        // Check it's a device with the ability to 'value load'
        Printer device = getPrinterManager().getPrinterById(deviceId);
        if (device == null) {
            String errorMessage = "Device not found. Id: " + deviceId;
            logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn,
                    paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
            throw new ServiceException(errorMessage);
        }
        // Only devices whose functions include VALUE_LOADER may accept payments.
        if (!device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            String errorMessage = "Device does not support value loading: " + device.getDisplayName();
            logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn,
                    paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
            throw new ServiceException(errorMessage);
        }

        // credit
        final double paymentAmount;
        StringBuilder sb = new StringBuilder();
        // With no denominations the payment is zero, and the job is then charged from the user's
        // existing balance.
        if (paymentDenominations == null) {
            paymentAmount = 0;
        } else {
            paymentDenominations = normaliseDenominations(paymentDenominations);
            paymentAmount = calculateTotalAmount(paymentDenominations);
            String denomText = getPaymentDenominationLogText(paymentDenominations);
            if (denomText != null) {
                sb.append(denomText);
            }
        }
        // The payment comment is the denomination text and the trimmed free-text comment joined by
        // ". ", e.g. denomination text "D" and comment "  note " give "D. note". Either part may
        // be missing.
        if (StringUtils.trimToNull(commentIn) != null) {
            if (sb.length() > 0) {
                sb.append(". ");
            }
            sb.append(StringUtils.trimToNull(commentIn));
        }
        final String paymentComment = sb.toString();

        // A negative total is rejected before any account is touched.
        if (getCreditUtilities().compareBalance(paymentAmount, 0d) < 0) {
            String errorMessage = "Error releasing job: received a negative payment amount";
            logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn,
                    paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
            throw new ServiceException(errorMessage);
        }

        // Look up the held job to be released
        final HeldPrintEvent heldPrintEvent = getReleaseStationManager().getHeldPrintEvent(
                eventId, false);

        // Looked up outside the lock and transaction; only the device and user are checked again
        // inside the transaction.
        if (heldPrintEvent == null) {
            String errorMessage = "Error releasing job with payment: held print event not found";
            logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn,
                    paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
            throw new ServiceException(errorMessage);
        }
        final double jobCost;
        // A zero or negative cost from the caller means "use the cost recorded with the print
        // job".
        if (getCreditUtilities().compareBalance(jobCostIn, 0d) <= 0) {
            // Default to the cost recorded in the print event
            jobCost = heldPrintEvent.getPrintEvent().getCost();
        } else {
            jobCost = jobCostIn;
        }

        // Use the combination of the ModifyAccount lock type and userName as the key for this
        // operation.
        Pair<Long, List<Long>> result = ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyAccount, userName,
                new ReentrantLockHelper.RunnableWithResult<Pair<Long, List<Long>>>() {
                    @Override
                    public Pair<Long, List<Long>> run() {
                        return performPayAndReleaseAdjustmentsInTxn(deviceId, heldPrintEvent, userName,
                                jobCost, paymentAmount, paymentComment);
                    }
                });

        // A null result from the locked run ends the call before any transaction is linked to the
        // event or anything is released.
        if (result == null) {
            return false;
        }

        Long paymentTransactionId = result.get0();
        List<Long> usageTransactionIds = result.get1();

        // pay and release
        logger.debug("(pay & release) Associating held event '" + eventId + "' with payment transaction "
                + paymentTransactionId + " and usage transaction " + usageTransactionIds);
        // Linking the payment and usage transactions to the held event happens before the release,
        // so the link exists even if the release then fails.
        getReleaseStationManager().associatePayAndReleaseTransactions(eventId, paymentTransactionId,
                usageTransactionIds);

        // Releases to the caller's requested queues, not to the device's configured targets, and
        // charges the paying user. The account changes already committed above are not undone here
        // when the release fails.
        ReleaseResponse response = getReleaseStationManager().releaseHeldPrintEvent(eventId, userName,
                requestedTargetQueues);

        if (response.getErrorType() == null) {
            return true;
        } else {
            logger.error("(pay & release) Error releasing paid job: " + response.getErrorType());
            return false;
        }
    }

    /**
     * Credits the payment and debits the job cost in one new transaction. Returns the payment
     * transaction id, which is null when nothing was paid, and the ids of the usage transactions.
     */
    private Pair<Long, List<Long>> performPayAndReleaseAdjustmentsInTxn(
            final long deviceId, final HeldPrintEvent heldPrintEvent,
            final String userName, final double jobCost,
            final double paymentAmount, final String paymentComment) {

        return getTransactionHelper().runInNewTransaction(new TransactionHelper.InTxnRunnable<Pair<Long, List<Long>>>() {
            @Override
            public Pair<Long, List<Long>> run() {

                // Re-retrieve device and user objects to ensure they are fresh
                Printer device = getPrinterManager().getPrinterById(deviceId);
                // Device and user are fetched again inside the transaction; if either has been
                // deleted since validation, a ServiceException is thrown inside it.
                if (device == null) {
                    // Check again in the transaction in case the ext device
                    // was
                    // deleted between the earlier check and now.
                    throw new ServiceException("Device not found: " + deviceId);
                }
                User user = getUserManager().getUser(userName);
                if (user == null) {
                    // Check again in the transaction in case the user was
                    // deleted between the earlier check and now.
                    throw new ServiceException("User not found: " + userName);
                }

                Account paymentAccount = getAccountManager().getUserAccount(user,
                        getAccountManager().getUserAccountTypeForOtherPayments());
                Long paymentTransactionId = null;

                // payment
                if (getCreditUtilities().compareBalance(paymentAmount, 0d) > 0) {
                    logger.debug("(pay & release) crediting account " + paymentAccount
                            + " for payment amount: " + paymentAmount);
                    paymentTransactionId = getAccountManager()
                            .adjustBalanceForExtDevice(
                                    paymentAccount,
                                    paymentAmount,
                                    AccountTransactionType.PAYMENT_FOR_PRINT,
                                    paymentComment,
                                    device);
                }

                // printing cost
                List<Long> usageTransactionIds = Lists.newArrayList();
                List<Account> accts = getAccountManager().getUserAccounts(
                        user);
                // Calculate the adjustment value per account.
                List<Double> adjustments = getAccountManager()
                        .calculateAdjustmentsForAccounts(accts, -jobCost);

                logger.debug("(pay & release) debiting accounts: " + accts + " for usage cost: " + jobCost
                        + ". Adjustments: " + adjustments);

                String logComment = Messages
                        .getString(
                                getClass(),
                                "ExtDeviceIntegrationAPI.release-job-with-payment-log-comment",
                                new String[]{heldPrintEvent.getPrintEvent().getDocumentName()});

                // Now apply each adjustment to the appropriate account
                for (int i = 0; i < accts.size(); i++) {
                    Account acct = accts.get(i);
                    double adj = adjustments.get(i).doubleValue();
                    // Zero shares are skipped, so there may be fewer usage ids than accounts. For
                    // example, a cost of 1.50 split as [-1.00, -0.50, 0] creates two ADJUST
                    // transactions.
                    if (getCreditUtilities().compareCredit(0, adj) != 0) {
                        long id = getAccountManager().adjustBalance(acct, adj,
                                AccountTransactionType.ADJUST, logComment);
                        usageTransactionIds.add(id);
                    }
                }

                return Pair.from(paymentTransactionId, usageTransactionIds);
            }
        });
    }

    /**
     * Writes one server log line with every input to the pay-and-release call. Target queues and
     * comment are added only when present.
     */
    private void logReleaseHeldPrintEventWithPaymentError(long deviceId,
            String releasedByUsername, String eventId, double jobCostIn,
            List<DenominationDetails> paymentDenominations,
            List<String> requestedTargetQueues, String commentIn,
            String errorMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error releasing job with payment: ").append(errorMessage);
        sb.append(", Device ID: ").append(deviceId);
        // For validation failures this receives the normalised user name, not the raw input.
        sb.append(", User: ").append(releasedByUsername);
        sb.append(", Event ID: ").append(eventId);
        sb.append(", Cost: ").append(jobCostIn);
        sb.append(", Payments: ").append(paymentDenominations);
        if (requestedTargetQueues != null
                && requestedTargetQueues.size() > 0) {
            sb.append(", Requested Target Queues: ").append(
                    requestedTargetQueues);
        }
        if (StringUtils.isNotBlank(commentIn)) {
            sb.append(", Comment: ").append(commentIn);
        }
        logger.error(sb.toString());
    }

}

package biz.brarorex.pcng.domain.journaledevent;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.service.impl.ServiceUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event containing the usage details of a job that has completed.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class UsageEvent extends JournaledEvent implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(UsageEvent.class);

    /**
     * uuid is the key process() uses to spot a replayed event. For printer jobs it is the job UID;
     * for other jobs it is random.
     */
    public String uuid;
    public String eventId;
    public String userName;
    public List<ChargedAccount> chargedAccounts;
    public double cost;

    /**
     * The value is written into the JSON verbatim, so it must already be valid JSON. The usage-log
     * constructor stores it as a quoted, escaped JSON string, not as an object.
     */
    @JsonRawValue // directly inline the usageLog JSON
    public String usageLog;

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
    public static class ChargedAccount implements Serializable {
        public String type;
        public long id;

        public ChargedAccount(long id, String type) {
            this.id = id;
            this.type = type;
        }

        public ChargedAccount() {
            // needed by Jackson
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChargedAccount account = (ChargedAccount) o;

            return new EqualsBuilder()
                    .append(id, account.id)
                    .append(type, account.type)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(id)
                    .append(type)
                    .toHashCode();
        }
    }


    /**
     * Full-arg constructor.
     */
    public UsageEvent(String uuid, String eventId, String userName, List<ChargedAccount> chargedAccounts,
                      double cost, String usageLog) {
        this.uuid = uuid;
        this.eventId = eventId;
        this.userName = userName;
        this.chargedAccounts = chargedAccounts;
        this.cost = cost;
        this.usageLog = usageLog;
    }

    /**
     * Construct a UsageEvent from a list of the accounts charged for the job
     * and the {@link UsageLog} object created for the job.
     *
     * @param accounts where the usage will be charged
     * @param usage    created for the job
     */
    public UsageEvent(List<Account> accounts, UsageLog usage) {
        final DomainDtoMarshaller.UsageLogData dto = DomainDtoMarshaller.UsageLogData.fromUsageLog(usage);

        if (usage instanceof PrinterUsageLog) {
            // Printer job, build the eventId the same way as the corresponding PrintEvent
            final PrinterUsageLog pul = (PrinterUsageLog) usage;
            // User may have changed printer on print event, try to use the original printer that was selected
            // by the user at point of release first if possible, default to the actual printer if the original printer
            // is not present.
            Printer origPrinter = pul.getOriginalPrinter() != null ? pul.getOriginalPrinter() : pul.getPrinter();
            // Built the same way as the matching PrintEvent's ID, so that preProcess can pass it
            // to the print-event cleanup.
            eventId = PrintEvent.buildEventID(pul.getJobID(),
                    origPrinter.getServerName(), origPrinter.getPrinterName());
            uuid = pul.getJobUid();
        } else {
            // Non-printer job (TS, Scanner, etc), we don't have an eventId to give it so will create a dummy
            // empty string and let's also assign a random uuid so that we can track it for de-duplication purposes.
            eventId = "";
            uuid = UUID.randomUUID().toString();
            logger.debug("Usage log without job UID, using generated UUID: {}", uuid);
        }
        // The usage log must have a user; a null user throws here.
        userName = usage.getUsedByUser().getUserName();
        // Only the id is used when the accounts are looked up again; the type name is kept for
        // equality and display.
        chargedAccounts = accounts.stream()
                .map(account -> new ChargedAccount(account.getId(), account.getAccountType().getName()))
                .collect(Collectors.toList());
        cost = usage.getUsageCost();
        // For example, marshalled JSON {"a":1} is stored as "{\"a\":1}". The whole value becomes
        // one JSON string literal that can be inlined raw.
        String usageDataJson = DomainMarshaller.marshalAsJson(dto);

        // escape the output of this string into JSON format so that the entire string can be inlined
        this.usageLog = String.format("\"%s\"",
                String.valueOf(JsonStringEncoder.getInstance().quoteAsString(usageDataJson)));

        logger.debug("Created UsageEvent: {} from usage log: {}", this, usage);
    }

    public UsageEvent() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UsageEvent je = (UsageEvent) o;

        // Doubles are compared by bit pattern, so NaN equals NaN but 0.0 and -0.0 differ.
        return new EqualsBuilder()
                .append(uuid, je.uuid)
                .append(eventId, je.eventId)
                .append(userName, je.userName)
                .append(chargedAccounts, je.chargedAccounts)
                .append(cost, je.cost)
                .append(usageLog, je.usageLog)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(uuid)
                .append(eventId)
                .append(userName)
                .append(chargedAccounts)
                .append(cost)
                .append(usageLog)
                .toHashCode();
    }

    /**
     * uuid and usageLog are left out, so debug output stays short.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userName", userName)
                .add("eventID", eventId)
                .add("chargedAccounts", chargedAccounts)
                .add("cost", cost)
                .toString();
    }

    /**
     * Always returns true, online or offline. Offline events only add cleanup for printer jobs,
     * which have a non-blank eventId.
     */
    @Override
    public boolean preProcess(String method, boolean offline, JournaledEvent.ManagerPackage managers) {
        if (offline) {
            // job is offline, and should be processed. that is, jobs made offline
            // should still get recorded and charged for in the database.
            logger.debug("Received offline job log event: {}, user: {}, cost: {}", eventId, userName, cost);
            // Usage entry received for previous PrintEvent, perform some cleanup
            if (StringUtils.isNotBlank(eventId)) {
                managers.printEventOperationsManager.noTransactionLastCallCleanup(eventId);
            }
        }
        return true;
    }

    @Override
    public void process(String method, JournaledEvent.ManagerPackage managers) {
        // Check if a PrinterUsageLog with this UUID has already been created, if so we may be replaying our journal so just discard
        PrinterUsageLog existingLog = managers.printerUsageLogDAO.getByJobUid(uuid);
        // Only the printer usage log table is checked for this uuid. A match is logged and
        // dropped, so replaying the journal charges nothing twice.
        if (existingLog != null) {
            logger.warn("Duplicate job: {} another job with the same UUID already exists in the database as: {}", this, existingLog);
        } else {
            final DomainDtoMarshaller.UsageLogData dto = DomainDtoMarshaller.getUsageLogData(this);

            // The account lock wraps the new transaction, so the charge and save complete while
            // the lock is still held.
            runWithModifyAccountLock(dto, managers,
                () -> managers.transactionHelper.runInNewTransaction(() -> processUsageLogData(dto, managers)));
        }
    }

    private void processUsageLogData(DomainDtoMarshaller.UsageLogData dto, ManagerPackage managers) {
        // Throws if chargedAccounts is non-empty but none of its ids resolve to an account.
        final List<Account> accounts = getAccounts(managers.accountManager);

        PrinterUsageLog pul = DomainDtoMarshaller.toUsageLog(dto, accounts, managers.printerManager, managers.userManager, managers.accountManager);
        logger.debug("Re-created usage log: {}", pul);

        // Denied or cancelled jobs are recorded but charge nothing and add no statistics.
        if (pul.isCancelled() || (! pul.isUsageAllowed())) {
            // Don't charge accounts for cancelled print jobs
            ServiceUtils.performJobAnonymizationIfRequired(managers.configManager, managers.userManager, managers.userCoordinator, pul);
            managers.jobEventManager.recordDeniedOrCancelledJob(pul);

        } else { //  Job has not been cancelled
            managers.jobEventManager.chargeForUsage(accounts, pul);
            // Paper-producing jobs count as one job in print statistics; other job types only
            // record device activity.
            if (pul.getJobType().isProducesPaper()) {
                managers.printStatisticsUpdater.addPrintStatistics(
                        Optional.ofNullable(pul.getUsedByUser()).map(User::getUserName),
                        Optional.ofNullable(pul.getPrinter()).map(Printer::getId),
                        Optional.ofNullable(pul.getPrintQueue()).map(Printer::getId),
                        Optional.ofNullable(pul.getPrinterLanguage()),
                        Optional.empty(),
                        pul.getTotalPages(),
                        pul.getTotalSheets(),
                        pul.getUsageCost(),
                        1);
            } else {
                managers.printStatisticsUpdater.addDeviceActivity(
                        Optional.ofNullable(pul.getUsedByUser()).map(User::getUserName),
                        Optional.ofNullable(pul.getPrinter()).map(Printer::getId),
                        Optional.ofNullable(pul.getPrintQueue()).map(Printer::getId));
            }
            // Anonymizing runs after the statistics, which read the user name from the log first.
            ServiceUtils.performJobAnonymizationIfRequired(managers.configManager, managers.userManager, managers.userCoordinator, pul);
        }

        // Saved in both branches, always after anonymizing.
        managers.printerUsageLogDAO.save(pul);

        // Publish the newly created usage log for data export
        DataExportEventHandler.neverThrow(() -> {
            logger.debug("Data export: called from UsageEvent");
            managers.applicationEventPublisher.publishEvent(
                    DataExportEvents.PrinterUsageLogEvent.using(pul));
        }, logger);

    }

    /**
     * Run with a lock on the account being charged.
     */
    private void runWithModifyAccountLock(DomainDtoMarshaller.UsageLogData dto, ManagerPackage managers, Runnable runnable) {
        // The lock is taken on the DTO's single charged account, even when several accounts are
        // charged.
        Long acctId = dto.getChargedAccountId();
        Account acct  = managers.accountManager.getAccountById(acctId);
        User user = managers.userManager.getUserById(dto.getUserId());
        // Fails before any lock or transaction if the user id no longer resolves.
        Preconditions.checkNotNull(user);
        final String userName = user.getUserName();
        ServiceLocks.runWithModifyAccountLock(userName, acct, runnable);
    }


    /**
     * Retrieve the Account Objects matching the persisted chargedAccounts.
     */
    private List<Account> getAccounts(AccountManager accountManager) {

        // An empty list skips lookups and the non-empty check below. A null list throws here.
        if (chargedAccounts.isEmpty()) {
            return Collections.emptyList();
        }

        // Ids with no matching account are dropped silently. Only an all-missing result fails.
        List<Account> accounts = chargedAccounts.stream()
                .map(chargedAccount -> accountManager.getAccountById(chargedAccount.id))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        logger.debug("Looked up {} accounts from ids: {}", accounts.size(), chargedAccounts);
        Preconditions.checkArgument(!accounts.isEmpty(), "No accounts to charge were identified by ids: %s", chargedAccounts);

        return accounts;
    }

}

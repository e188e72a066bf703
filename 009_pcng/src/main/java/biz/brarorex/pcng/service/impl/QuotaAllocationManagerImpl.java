/*
 * Credits scheduled quota to user groups and shared accounts for each schedule period. The daily
 * run also handles CUSTOM items, which get credit only when today falls in the days listed in
 * their "quota-custom-periods" attribute. Groups are synced before their users are credited
 * through GroupMemberFunctions, while shared accounts are credited directly through
 * AccountManager. Each item has its own error handling, so one failure is logged and the loop
 * moves on to the next item.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.persistence.GroupDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.QuotaAllocationManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuotaAllocationManagerImpl extends ServiceBase
        implements QuotaAllocationManager {

    private static final Log logger =
            LogFactory.getLog(QuotaAllocationManagerImpl.class);

    private GroupDAO _groupDAO;
    private GroupMemberFunctions _groupMemberFunctions;
    private SynchronisationManager _synchronisationManager;
    private BackgroundTaskManager _backgroundTaskManager;
    private AccountManager _accountManager;

    /**
     * Hourly allocation does nothing.
     */
    public void allocateHourlyQuotas() {
    }

    public void allocateDailyQuotas() {
        allocateUserGroupQuotas(SchedulePeriodEnum.DAILY);
        // CUSTOM items are checked on every daily run because their day lists are tested against
        // today.
        allocateUserGroupQuotas(SchedulePeriodEnum.CUSTOM);
        allocateSharedAccountQuotas(SchedulePeriodEnum.DAILY);
        allocateSharedAccountQuotas(SchedulePeriodEnum.CUSTOM);
    }

    public void allocateWeeklyQuotas() {
        allocateUserGroupQuotas(SchedulePeriodEnum.WEEKLY);
        allocateSharedAccountQuotas(SchedulePeriodEnum.WEEKLY);
    }

    public void allocateMonthlyQuotas() {
        allocateUserGroupQuotas(SchedulePeriodEnum.MONTHLY);
        allocateSharedAccountQuotas(SchedulePeriodEnum.MONTHLY);
    }

    private void allocateUserGroupQuotas(SchedulePeriodEnum schedulePeriod) {

        List<Group> groups = getGroupDAO().filteredFind(null, schedulePeriod, null, false, -1, -1);

        if (groups.size() < 1) {
            logger.debug("No groups have a schedule period of " +
                    schedulePeriod.getName());
            return;
        }

        logger.info("Allocating quotas for period: " + schedulePeriod.getName());

        for (Group g : groups) {

            // Any parse error in the custom day list is logged to the application log and that
            // group is skipped for this run.
            try {
                if (schedulePeriod.equals(SchedulePeriodEnum.CUSTOM)) {
                    String customQuotaCSV = g.getAttributes().getString("quota-custom-periods", "");
                    if (!DateTimeUtils.includesToday(DateTimeUtils.csvToSet(customQuotaCSV))) {
                        continue;
                    }
                }
            } catch (Throwable e) {
                logger.error("Error parsing custom allocation period for group: " + g.getGroupName() + ". " + e.getMessage());
                getApplicationLogManager().logError(
                        getClass(),
                        "QuotaAllocationManager.CUSTOM_QUOTA_PARSE_FAILED",
                        g.getDisplayName());
                continue;
            }

            logger.info("Preparing group '" + g.getGroupName() + "' for " +
                    schedulePeriod.getName() + " quota allocation.");
            // A sync failure is only logged, so allocation still goes ahead with the group data
            // already stored.
            try {
                // Sync the group before allocating quota
                String taskID = TaskStatus.getUniqueTaskID();
                TaskStatus taskStatus =
                        new TaskStatus("Group sync for quota allocation", taskID);
                // The status is added to the background task holder before syncGroup receives it.
                getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
                getSynchronisationManager().syncGroup(g.getGroupName(), taskStatus);
            } catch (Throwable e) {
                logger.error("Unable to synchronize group information", e);
            }
            logger.info("Allocating " + schedulePeriod.getName() + " quota to group '" +
                    g.getGroupName() + "'");
            try {
                String allocationComment = Messages.getString(this.getClass(),
                        "QuotaAllocationManager.QUOTA_ALLOCATION_COMMENT",
                        new String[]{Group.getDisplayName(g.getGroupName(), Locale.getDefault())});

                // A fresh status object that is not added to the task holder, unlike the sync
                // status.
                TaskStatus ts = new TaskStatus();
                // Without a maximum, the schedule amount is applied as a plain balance adjustment
                // to the group's users; with a maximum, addCreditUpToLimit is used and given the
                // group's limit.
                if (!g.hasMaxAccumulationBalance()) {
                    getGroupMemberFunctions().adjustBalance(ts, g, AccountTypeEnum.USER, g.getScheduleAmount(), AccountTransactionType.QUOTA, allocationComment);
                } else {
                    double limit = g.getMaxAccumulationBalance();
                    getGroupMemberFunctions().addCreditUpToLimit(ts, g, AccountTypeEnum.USER, g.getScheduleAmount(), AccountTransactionType.QUOTA, limit, allocationComment);
                }
                logSuccess(Group.getDisplayName(g.getGroupName(), Locale.getDefault()));
            } catch (Throwable e) {
                logger.error("Failed to allocation quota for group: " + g.getGroupName() + ". " + e.getMessage(), e);
                logFailure(Group.getDisplayName(g.getGroupName(), Locale.getDefault()));
            }

        }
        logger.info("Completed user/group quota allocations for period: " + schedulePeriod.getName());
    }

    private void allocateSharedAccountQuotas(SchedulePeriodEnum period) {
        // Accounts are selected by the string form of the period stored in their
        // "quota-schedule-period" attribute.
        List<Account> accountList = getAccountManager().getAccountsWithAttribute(
                "quota-schedule-period", StringDataUtils.enumToString(period));

        if (accountList.size() < 1) {
            logger.debug("No accounts have a schedule period of " + period.getName());
            return;
        }

        logger.info("Allocating shared account quotas for period: " + period.getName());
        for (Account a : accountList) {
            try {
                if (period.equals(SchedulePeriodEnum.CUSTOM)) {
                    String customQuotaCSV = a.getAttributes().getString("quota-custom-periods", "");
                    if (!DateTimeUtils.includesToday(DateTimeUtils.csvToSet(customQuotaCSV))) {
                        continue;
                    }
                }
            } catch (Throwable e) {
                logger.error("Error parsing custom allocation period for account: " + a.getDisplayName() + ". " + e.getMessage());
                getApplicationLogManager().logError(
                        getClass(),
                        "QuotaAllocationManager.CUSTOM_QUOTA_SHARED_ACCOUNT_PARSE_FAILED",
                        a.getDisplayName());
                continue;
            }
            logger.info("Allocating " + period.getName() + " quota to shared account '" + a.getDisplayName() + "'");
            try {
                String allocationComment = Messages.getString(this.getClass(),
                        "QuotaAllocationManager.QUOTA_ALLOCATION_SHARED_ACCOUNT_COMMENT",
                        new String[]{a.getDisplayName()});

                // A missing amount attribute defaults to 0, which produces an adjustment of zero.
                double adjustment = a.getAttributes().getDouble("quota-schedule-amount", 0d);
                if (!a.hasMaxAccumulationBalance()) {
                    getAccountManager().adjustBalanceTxn(a.getId(), adjustment, AccountTransactionType.QUOTA, allocationComment);
                } else {
                    // The limit comes from the account attribute and falls back to 0 when it is
                    // missing.
                    double limit = a.getAttributes().getDouble("quota-max-accumulation-balance", 0d);
                    getAccountManager().addCreditUpToLimitTxn(a.getId(), adjustment, limit, AccountTransactionType.QUOTA, allocationComment);
                }
                // Success is logged only after the balance transaction call returns without
                // throwing.
                getApplicationLogManager().log(
                        getClass(),
                        ApplicationLogLevelEnum.INFORMATION,
                        "QuotaAllocationManager.SUCCESSFUL_SHARED_ACCOUNT_ALLOCATION",
                        a.getDisplayName());

            } catch (Throwable e) {
                logger.error("Failed to allocate quota for shared account: " + a.getDisplayName() + ". " + e.getMessage(), e);
                getApplicationLogManager().log(
                        getClass(),
                        ApplicationLogLevelEnum.WARNING,
                        "QuotaAllocationManager.FAILED_SHARED_ACCOUNT_ALLOCATION",
                        a.getDisplayName());
            }
        }

        logger.info("Completed shared account quota allocations for period: " + period.getName());

    }

    /**
     * Takes the group's localized display name, which is the name used in the application log
     * entry.
     */
    private void logSuccess(String groupName) {
        getApplicationLogManager().log(
                getClass(),
                ApplicationLogLevelEnum.INFORMATION,
                "QuotaAllocationManager.SUCCESSFUL_ALLOCATION",
                groupName);
    }

    private void logFailure(String groupName) {
        getApplicationLogManager().log(
                getClass(),
                ApplicationLogLevelEnum.WARNING,
                "QuotaAllocationManager.FAILED_ALLOCATION",
                groupName);
    }

    public GroupMemberFunctions getGroupMemberFunctions() {
        return _groupMemberFunctions;
    }

    public void setGroupMemberFunctions(GroupMemberFunctions groupMemberFunctions) {
        this._groupMemberFunctions = groupMemberFunctions;
    }

    public SynchronisationManager getSynchronisationManager() {
        return _synchronisationManager;
    }

    public void setSynchronisationManager(SynchronisationManager synchronisationManager) {
        this._synchronisationManager = synchronisationManager;
    }

    public GroupDAO getGroupDAO() {
        return _groupDAO;
    }

    public void setGroupDAO(GroupDAO groupDAO) {
        this._groupDAO = groupDAO;
    }

    public final BackgroundTaskManager getBackgroundTaskManager() {
        return _backgroundTaskManager;
    }

    public final void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        this._backgroundTaskManager = backgroundTaskManager;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        this._accountManager = accountManager;
    }
}

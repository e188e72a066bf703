/*
 * Grants scheduled credit to the members of groups and to shared accounts for a given period. Each
 * public daily, weekly and monthly entry point runs the user-group pass before the shared-account
 * pass. The daily entry also runs the CUSTOM period, whose targets are kept only when their
 * "quota-custom-periods" CSV attribute includes today. Each group is synced before its members are
 * credited, and both kinds of target either get the full amount or are topped up against a maximum
 * accumulation balance. Both passes return at once on site servers, and a failure for one group or
 * account is logged without stopping the rest of the loop.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.persistence.GroupDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.QuotaAllocationManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles scheduled quota allocation for groups and shared accounts
 */
public class QuotaAllocationManagerImpl implements QuotaAllocationManager {

    private static final Logger logger =  LoggerFactory.getLogger(QuotaAllocationManagerImpl.class);

    /**
     * These collaborators are only set through the setters below and are used without null checks,
     * so all of them must be injected before any allocation method runs.
     */
    private GroupDAO _groupDAO;
    private GroupMemberFunctions _groupMemberFunctions;
    private SynchronisationManager _synchronisationManager;
    private BackgroundTaskManager _backgroundTaskManager;
    private AccountManager _accountManager;
    private CreditSourceManager _creditSourceManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    public void allocateHourlyQuotas() {

        // -- No hourly quotas.
    }

    @Override
    public void allocateDailyQuotas() {

        // CUSTOM is handled on the daily schedule because each custom target has to be checked
        // every day against its list of dates.
        allocateUserGroupQuotas(SchedulePeriodEnum.DAILY);
        allocateUserGroupQuotas(SchedulePeriodEnum.CUSTOM);
        allocateSharedAccountQuotas(SchedulePeriodEnum.DAILY);
        allocateSharedAccountQuotas(SchedulePeriodEnum.CUSTOM);
    }

    @Override
    public void allocateWeeklyQuotas() {

        allocateUserGroupQuotas(SchedulePeriodEnum.WEEKLY);
        allocateSharedAccountQuotas(SchedulePeriodEnum.WEEKLY);
    }

    @Override
    public void allocateMonthlyQuotas() {

        allocateUserGroupQuotas(SchedulePeriodEnum.MONTHLY);
        allocateSharedAccountQuotas(SchedulePeriodEnum.MONTHLY);
    }

    /**
     * Does the quota allocations for the user and groups for the period selected.
     * @param schedulePeriod Period that is to be looked for.
     */
    private void allocateUserGroupQuotas(SchedulePeriodEnum schedulePeriod) {

        // -- We don't do auto allocation for site servers.
        if ( ServerConfig.getInstance().getServerType().isSite() ) {
            return;
        }

        List<Group> groups = getGroupDAO().filteredFind(null, schedulePeriod, null, false, -1, -1);
        // An empty result ends the pass with only a debug line, so the info-level start and
        // completion lines are written only for periods that have groups.
        if (groups.isEmpty()) {
            logger.debug("No groups have a schedule period of {}", schedulePeriod.getName());
            return;
        }

        logger.info("Allocating quotas for period: {}", schedulePeriod.getName());
        for (Group g : groups) {

            try {
                // Only CUSTOM groups are filtered by date here; for the fixed periods the caller's
                // schedule alone decides when allocation runs.
                if( schedulePeriod.equals(SchedulePeriodEnum.CUSTOM) ) {

                    String customQuotaCSV = g.getAttributes().getString( "quota-custom-periods", "" );

                    // A group whose list does not include today is skipped without any log entry,
                    // while a list that throws while parsing ends in the catch below and is
                    // skipped with an application-log error.
                    if ( ! DateTimeUtils.includesToday(DateTimeUtils.csvToSet(customQuotaCSV) ) ) {

                        continue;
                    }
                }
            }
            catch(Throwable e ) {

                logger.error("Error parsing custom allocation period for group: {}. {}", g.getGroupName(), e.getMessage());
                _applicationLogManager.logError(getClass(), "QuotaAllocationManager.CUSTOM_QUOTA_PARSE_FAILED", new String[]{g.getDisplayName()} );
                continue;
            }

            logger.info("Preparing group '{}' for {} quota allocation.", g.getGroupName(), schedulePeriod.getName());
            // The sync runs before the credit and gets its own TaskStatus, which is first added to
            // the background task holder. If the sync throws, the error is only logged and
            // allocation still goes ahead with the membership already stored.
            try {
                String taskID = TaskStatus.getUniqueTaskID();
                TaskStatus taskStatus = new TaskStatus("Group sync for quota allocation", taskID);
                getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);

                getSynchronisationManager().syncGroup(g.getGroupName(), taskStatus);
            } catch (Throwable e) {

                logger.error("Unable to synchronize group information", e);
            }
            logger.info("Allocating {} quota to group '{}'", schedulePeriod.getName(), g.getGroupName());
            try {

                String allocationComment = Messages.getString(getClass(), "QuotaAllocationManager.QUOTA_ALLOCATION_COMMENT", new String[] { Group.getDisplayName( g.getGroupName(), Locale.getDefault() ) } );
                // Unlike the sync status above, this TaskStatus is never added to the background
                // task holder.
                TaskStatus ts = new TaskStatus();                

                // Without a maximum, every user member is adjusted by the full schedule amount.
                // With a maximum, the group's limit is passed along so that the credit is bounded
                // by it.
                if ( ! g.hasMaxAccumulationBalance() ) {

                    getGroupMemberFunctions().adjustBalance(ts, g, AccountTypeEnum.USER, g.getScheduleAmount(), AccountTransactionType.QUOTA, allocationComment);

                } else {

                    double limit = g.getMaxAccumulationBalance();
                    getGroupMemberFunctions().addCreditUpToLimit(ts, g, AccountTypeEnum.USER, g.getScheduleAmount(), AccountTransactionType.QUOTA, limit, allocationComment);
                }

                logSuccess( Group.getDisplayName( g.getGroupName(), Locale.getDefault() ) );

            } catch (Throwable e) {

                // The exception is the trailing array element after the two placeholders, so SLF4J
                // fills the name and message and also prints the stack trace.
                logger.error("Failed to allocation quota for group: {}. {}", new Object[]{g.getGroupName(), e.getMessage(), e});
                logFailure( Group.getDisplayName( g.getGroupName(), Locale.getDefault() ) );
            }
        }
        logger.info("Completed user/group quota allocations for period: {}", schedulePeriod.getName());
    }

    /**
     * Allocates quotas to the shared accounts assigned to a particular period.
     * @param period The period for which accounts need to be gathered
     */
    private void allocateSharedAccountQuotas(SchedulePeriodEnum period) {

        // -- We don't do auto allocation for site servers.
        if ( ServerConfig.getInstance().getServerType().isSite() ) {
            return;
        }

        // Shared accounts keep their schedule in attributes rather than fields, so the period is
        // matched against the string form that StringDataUtils.enumToString produces.
        List<Account> accountList = getAccountManager().getAccountsWithAttribute( "quota-schedule-period", StringDataUtils.enumToString( period ) );

        if ( accountList.isEmpty() ) {

            logger.debug("No accounts have a schedule period of {}", period.getName() );
            return;
        }

        logger.info( "Allocating shared account quotas for period: {}", period.getName() );
        for( Account a: accountList ) {

            try {
                // This is the same CUSTOM date filter as in the group pass, but failures are
                // reported under the shared-account message key.
                if( period.equals(SchedulePeriodEnum.CUSTOM) ) {

                    String customQuotaCSV = a.getAttributes().getString( "quota-custom-periods", "" );

                    if ( ! DateTimeUtils.includesToday(DateTimeUtils.csvToSet(customQuotaCSV) ) ) {

                        continue;
                    }
                }
            }
            catch(Throwable e ){

                logger.error("Error parsing custom allocation period for account: {}. {}", a.getDisplayName(), e.getMessage() );
                _applicationLogManager.logError(getClass(), "QuotaAllocationManager.CUSTOM_QUOTA_SHARED_ACCOUNT_PARSE_FAILED", new String[]{a.getDisplayName()} );
                continue;
            }

            logger.info("Allocating {} quota to shared account '{}'", period.getName(), a.getDisplayName());

            try {

                String allocationComment = Messages.getString(getClass(), "QuotaAllocationManager.QUOTA_ALLOCATION_SHARED_ACCOUNT_COMMENT", new String[] { a.getDisplayName() } );

                // A missing "quota-schedule-amount" attribute defaults to 0.0, so such an account
                // is still processed with a zero adjustment.
                double adjustment = a.getAttributes().getDouble( "quota-schedule-amount", 0.0 );

                if ( ! a.hasMaxAccumulationBalance() ) {

                    getCreditSourceManager().adjustBalanceTxn( a.getId(), adjustment, AccountTransactionType.QUOTA, allocationComment);

                }
                else {

                    // The limit is read from the attribute, not from the flag just checked. If the
                    // flag is true but the attribute is absent, 0.0 is passed as the limit.
                    double limit = a.getAttributes().getDouble( "quota-max-accumulation-balance", 0.0 );
                    getCreditSourceManager().addCreditUpToLimitTxn( a.getId(), adjustment, limit, AccountTransactionType.QUOTA, allocationComment );
                }

                // Shared-account outcomes are written to the application log inline with their own
                // message keys, not through logSuccess or logFailure.
                _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "QuotaAllocationManager.SUCCESSFUL_SHARED_ACCOUNT_ALLOCATION", new String[]{a.getDisplayName()}  );

            } catch(Throwable e ) {

                logger.error("Failed to allocate quota for shared account: {}. {}", new Object[]{a.getDisplayName(), e.getMessage(), e});
                _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING, "QuotaAllocationManager.FAILED_SHARED_ACCOUNT_ALLOCATION", new String[]{a.getDisplayName()}  );
            }
        }

        logger.info( "Completed shared account quota allocations for period: {}", period.getName() );
        // The session is cleared only after a pass that found at least one account; the early
        // returns above skip it, and the group pass never clears it.
        getAccountManager().clearSession();
    }

    /**
     * The name passed in is already the locale-specific display name, and the success message is
     * recorded at INFORMATION level.
     */
    private void logSuccess(String groupName) {
        _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION, "QuotaAllocationManager.SUCCESSFUL_ALLOCATION", new String[]{groupName});
    }

    /**
     * Group failures are recorded at WARNING level, so one bad group is reported without failing
     * the whole scheduled run.
     */
    private void logFailure(String groupName) {
        _applicationLogManager.log(getClass(), ApplicationLogLevelEnum.WARNING, "QuotaAllocationManager.FAILED_ALLOCATION", new String[]{groupName});
    }

    public GroupMemberFunctions getGroupMemberFunctions() {
        return _groupMemberFunctions;
    }

    public void setGroupMemberFunctions(GroupMemberFunctions groupMemberFunctions) {
        _groupMemberFunctions = groupMemberFunctions;
    }

    public SynchronisationManager getSynchronisationManager() {
        return _synchronisationManager;
    }

    public void setSynchronisationManager(SynchronisationManager synchronisationManager) {
        _synchronisationManager = synchronisationManager;
    }

    public GroupDAO getGroupDAO() {
        return _groupDAO;
    }

    public void setGroupDAO(GroupDAO groupDAO) {
        _groupDAO = groupDAO;
    }

    public final BackgroundTaskManager getBackgroundTaskManager() {
        return _backgroundTaskManager;
    }

    public final void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        _backgroundTaskManager = backgroundTaskManager;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public CreditSourceManager getCreditSourceManager() {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        _creditSourceManager = creditSourceManager;
    }

    /**
     * There is no getter for this field, and the allocation code reads _applicationLogManager
     * directly.
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }
}

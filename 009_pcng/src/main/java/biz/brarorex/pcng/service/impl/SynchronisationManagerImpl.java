/*
 * Runs directory sync and bulk user import jobs one at a time. Each public job first claims a
 * single slot through startSync, made of the _syncRunning flag guarded by _syncLock, and releases
 * it in finishSync from a finally block; a caller that finds the slot taken waits up to
 * DEFAULT_TIMEOUT. The work itself is delegated to UserSyncOperations, UserManager and
 * GroupManager. Progress and errors go through doInfoLog and doErrorLog to the class logger, the
 * caller's TaskStatus message and the application log. The full sync imports users first, then
 * syncs groups, then applies initial settings to new users, and that order matters.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.service.UserSyncOperations;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.TaskStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p> Main class responsible for directory syncing
 */

public class SynchronisationManagerImpl extends ServiceBase implements SynchronisationManager
{
    private final static Log logger = LogFactory.getLog(SynchronisationManagerImpl.class);

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes, which is how long startSync keeps waiting for
     * a running job before it gives up.
     */
    private final static int DEFAULT_TIMEOUT = 20 * 60 * 1000;

    /**
     * While initial settings are applied, progress is reported at every multiple of this count,
     * e.g. when i reaches 1000, 2000 and so on.
     */
    private final static int REPORT_STATUS_ITERATIONS = 1000;
    
    /**
     * Collaborators are supplied through the setters at the end of the class, and the job code
     * reads them only through their getters.
     */
    private UserManager _userManager;
    private UserOperationState _userOperationState;
    private GroupManager _groupManager;
    private ConfigManager _configManager;

    private UserSyncOperations _userSyncOperations;

    // when true there is a running sync in progress.  Ensures that only one sink runs
    // at any one time.
    private volatile boolean _syncRunning = false;

    // object used to lock the sync process
    private Object _syncLock = new Object();

    // debug/stats
    private long _syncStartTime;

    /**
     * This is the TaskStatus of the job holding the sync slot, or null when idle; it is set and
     * cleared under _syncLock together with _syncRunning.
     */
    private volatile TaskStatus _runningTask;

    /**
     * This locks on this instance rather than _syncLock, so it never waits on a job waiting in
     * startSync; the volatile flag makes the latest value visible.
     */
    public synchronized boolean isSyncRunning()
    {
        return _syncRunning;
    }

    public synchronized TaskStatus getCurrentlyRunningTask()
    {
        return _runningTask;
    }
    
    /**
     * If the slot can't be claimed, this returns without syncing anything. finishSync is only ever
     * reached after a successful startSync, which matters because it clears the flag
     * unconditionally.
     */
    public void syncAllGroups(TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            return;
        }
        
        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-all-groups");

        try
        {
            syncAllGroupsInternal(taskStatus);
        }
        finally
        {
            finishSync(taskStatus);
        }
    }

    /**
     * Unlike syncGroups, an exception from this single group sync is not caught here; it reaches
     * the caller after finishSync has released the slot.
     */
    public void syncGroup(String groupName, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            return;
        }
        
        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-group", getGroupDisplayName(groupName));

        try
        {
            getUserSyncOperations().syncGroup(groupName, taskStatus);
        }
        finally
        {
            finishSync(taskStatus);
        }
    }

    public void syncGroups(List<String> groupNames, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            return;
        }
        
        // Builds the names for the start message before any work is done: each display name is
        // quoted and followed by a space.
        StringBuilder groups = new StringBuilder();
        for (String group : groupNames)
        {
            groups.append("'").append(getGroupDisplayName(group)).append("' ");
        }

        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-some-groups", groups.toString());

        try
        {
            for (String groupName : groupNames)
            {
                // The per-group try lets one failing group be logged while the loop carries on
                // with the rest.
                try
                {
                    getUserSyncOperations().syncGroup(groupName, taskStatus);
                }                
                catch (Exception e)
                {
                    logger.error("Error syncing group: " + groupName, e);
                    doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-group", getGroupDisplayName(groupName), e.getMessage());
                }
            }
        }
        finally
        {
            // This sits in the finally block, so it is logged on every exit, including when a
            // group sync threw.
            doInfoLog(taskStatus, "SynchronisationManager.no-users-added");
            finishSync(taskStatus);
        }
    }

    /**
     * Adds users without removing or updating existing ones. Groups are only synced when at least
     * one user was created, so a run that finds 0 new users skips the group pass.
     */
    public void addNewUsers(TaskStatus taskStatus)
    {
        syncUsersAndGroups(false, false, false, taskStatus);
    }

    public void syncUsersAndGroups(boolean removeUsers, boolean updateUserDetails, TaskStatus taskStatus)
    {
        // This is logged before startSync, so it appears even if the job then gives up waiting for
        // another sync.
        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-users-and-groups");
        
        syncUsersAndGroups(removeUsers, updateUserDetails, true, taskStatus);
    }

    /**
     * This is the shared worker for both public variants. alwaysSyncGroups decides whether the
     * group pass runs even when no users were added.
     */
    private void syncUsersAndGroups(boolean removeUsers, boolean updateUserDetails,
                                    boolean alwaysSyncGroups, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            return;
        }

        StopWatch stopWatch = new StopWatch("Sync users and groups");
        stopWatch.start();

        try
        {
            logger.info("Started syncing users and groups. Delete users: " + removeUsers + ", Update users: " + updateUserDetails +
                    (!alwaysSyncGroups ? ". Only sync groups if users added." : ""));

            // import all users
            List<Long> newUserIds = null;
            try
            {
                // The bulk-creation flag is set just around syncUsers and cleared in the finally
                // block, so it is reset even when syncUsers throws. A failure leaves newUserIds
                // null, and the later steps treat null as zero new users.
                getUserOperationState().setBulkUserCreationInProgess(true, "User/group sync");
                newUserIds = getUserSyncOperations().syncUsers(removeUsers, updateUserDetails, taskStatus);
            }                
            catch (Exception e)
            {
                logger.error("Error syncing users.", e);
                doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-users", e.getMessage());
            }
            finally
            {
                getUserOperationState().setBulkUserCreationInProgess(false, "User/group sync");
            }
            
            // A null newUserIds is reported as 0 new users.
            stopWatch.split("Finished user sync.  New users: " + (newUserIds == null ? 0 : newUserIds.size()));

            // sync all groups to tighten up
            if (alwaysSyncGroups || (newUserIds != null && newUserIds.size() > 0))
            {
                // This runs when alwaysSyncGroups is set or at least one user was added. Its
                // errors are caught so that initial settings are still applied afterwards.
                try
                {
                    syncAllGroupsInternal(taskStatus);
                }
                catch (Exception e)
                {
                    logger.error("Error syncing groups.", e);
                    doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-groups", e.getMessage());
                }
                
                stopWatch.split("Finished group sync");
            }

            // apply initial user settings (e.g. adding users to default group).
            // must be done AFTER groups are synced so we don't add a user to a group then
            // remove them from it in a sync
            if (newUserIds != null && newUserIds.size() > 0)
            {
                // i counts every user attempted, failures included, so the progress figure tracks
                // position in the list and not successes.
                int i = 0;
                reportSyncStatus(taskStatus, "SynchronisationManager.apply-initial-settings", String.valueOf(newUserIds.size()));
                for (Long userId : newUserIds)
                {
                    i++;
                    String newUserStr = "ID=" + String.valueOf(userId);
                    
                    try
                    {
                        getUserManager().applyInitialUserSettingsTxn(userId);
                        
                        // This check sits after a successful apply, so if the 1000th user fails,
                        // that progress report is skipped.
                        if (i % REPORT_STATUS_ITERATIONS == 0)
                        {
                            stopWatch.split("initial settings x 1000");
                            reportSyncStatus(taskStatus, "SynchronisationManager.apply-initial-settings-progress", String.valueOf(i));                            
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure for one user is logged with its ID, and the loop moves on to
                        // the next user.
                        logger.error("Error applying initial settings to user: " + newUserStr, e);
                        doErrorLog(taskStatus, "SynchronisationManager.log-error-applying-initial-settings", newUserStr, e.getMessage());
                    }
                }

                stopWatch.split("Finished applying initial user settings. Users: " + newUserIds.size());
            }

            stopWatch.split("done");

            stopWatch.stop();
            stopWatch.logResultsIfEnabled(logger);

            // This runs after the stopwatch has stopped but still inside the try, so finishSync
            // releases the slot even if this step throws.
            setupAccountSelectionTestUserIfRequired(taskStatus);
            
            logger.info("Completed syncing users and groups. Added " + (newUserIds != null ? newUserIds.size() : 0) + " new users.");
        }
        finally
        {
            finishSync(taskStatus);
        }
    }

    // ensures that the user with this user name will have advanced account
    // selection enabled.  This is a configuration setting.
    private void setupAccountSelectionTestUserIfRequired(TaskStatus taskStatus)
    {
        // Acts only when the configured name is non-blank. The setting is then cleared to an empty
        // string whether or not the user was found, so the setup is attempted once per configured
        // name.
        String userName = getConfigManager().getString("setup.account-selection.test-username");

        if (StringUtils.isNotBlank(userName))
        {
            User u = getUserManager().getUser(userName);

            if (u == null)
            {
                doErrorLog(taskStatus, "SynchronisationManager.log-error-account-sel-test-user-not-found", userName);
            }
            else
            {
                reportSyncStatus(taskStatus, "SynchronisationManager.account-sel-test-user-setup", userName);
                
                // Turns on the advanced account selection popup and charging to a list account,
                // with a PIN or to the personal account. It turns off charging to other users,
                // then saves the user through UserManager.
                Attributes attr = u.getAttributes();

                attr.setEnum("print-account-selection-mode",
                        PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
                attr.setBoolean("can-charge-printing-to-account-from-list", true);
                attr.setBoolean("can-charge-printing-to-account-with-pin", true);
                attr.setBoolean("can-charge-printing-to-personal-account", true);
                attr.setBoolean("can-charge-printing-to-other-users", false);

                getUserManager().saveUser(u);
            }

            getConfigManager().setString("setup.account-selection.test-username", "");
        }
    }

    /**
     * Resolves the message from the key and args, then sends it to the class logger, the
     * TaskStatus message (when one is given) and the application log.
     */
    private void doInfoLog(TaskStatus taskStatus, String key, String... args)
    {
        logger.info(Messages.getString(this.getClass(), key, args));
        
        reportSyncStatus(taskStatus, key, args);
        getApplicationLogManager().logInfo(this.getClass(), key, args);
    }
    
    private void doErrorLog(TaskStatus taskStatus, String key, String... args)
    {
        logger.error(Messages.getString(this.getClass(), key, args));
        
        reportSyncStatus(taskStatus, key, args);        
        getApplicationLogManager().logError(this.getClass(), key, args);
    }   
    
    /**
     * A null taskStatus is allowed: progress then goes only to the logs. This helper never touches
     * the complete flag.
     */
    private void reportSyncStatus(TaskStatus taskStatus, String messageKey, String... args)
    {
        if (taskStatus == null)
        {
            return;
        }
        
        taskStatus.setMessage(Messages.getString(this.getClass(), messageKey, args));
    }

    /**
     * Waits until no other sync is running, then marks this sync as running.
     *
     * @return false if another sync was still running when the timeout expired
     */
    private boolean startSync(TaskStatus taskStatus)
    {
        synchronized (_syncLock)
        {
            // The deadline is fixed once on entry, 20 minutes from the first attempt, and does not
            // restart after each wait.
            long timeout = System.currentTimeMillis() + DEFAULT_TIMEOUT;

            while (true)
            {
                // The flag is read and set while holding _syncLock, so two callers can't both see
                // it free and both claim the slot.
                if (!_syncRunning)
                {
                    _syncRunning = true;
                    _runningTask = taskStatus;
                    _syncStartTime = System.currentTimeMillis();
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Starting sync job id: " + taskStatus);
                    }
                    break;
                }

                // While blocked, the caller's status shows that another sync is running, and this
                // is refreshed after each wait.
                reportSyncStatus(taskStatus, "SynchronisationManager.sync-running");
                try
                {
                    // Each wait lasts at most a minute, and the deadline is only checked after a
                    // wait ends. Giving up can therefore come up to about a minute after the 20
                    // minutes. An interrupt keeps the interrupt status and startSync gives up.
                    _syncLock.wait(1000 * 60);   // wait a minute
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return false;
                }

                // Timeout is only declared if the slot is still taken. A slot freed just after the
                // deadline is still claimed on the next loop pass.
                if (_syncRunning && System.currentTimeMillis() > timeout)
                {
                    logger.debug("Sync timeout");
                    reportSyncStatus(taskStatus, "SynchronisationManager.sync-start-timeout");
                    return false;
                }
            }
        }
        
        // This is reported outside the lock, after the slot has been claimed.
        reportSyncStatus(taskStatus, "SynchronisationManager.sync-starting");

        return true;
    }

    private void finishSync(TaskStatus taskStatus)
    {
        // Elapsed time is measured from _syncStartTime, which startSync set, e.g. 125,400 ms
        // becomes "125" seconds through integer division.
        long stop = System.currentTimeMillis();
        logger.debug("Finished syncing. Took: " + (stop - _syncStartTime) + " ms");
        
        String secs = "" + (stop - _syncStartTime) / 1000;
        reportSyncStatus(taskStatus, "SynchronisationManager.sync-finished", secs);
        
        if (taskStatus != null)
        {
            // The task is marked complete before the slot is released, so it reads complete before
            // another job can start.
            taskStatus.setComplete(true);
        }
        
        synchronized (_syncLock)
        {
            _syncRunning = false;
            _runningTask = null;
            if (logger.isDebugEnabled())
            {
                logger.debug("Finished sync job id: " + taskStatus);
            }
            // Wakes every caller waiting in startSync. Each one rechecks the flag under the lock,
            // so only one claims the slot and the rest wait again.
            _syncLock.notifyAll();
        }
    }

    /**
     * This is called only from jobs that already hold the sync slot, so it does not call startSync
     * itself. An exception from setupInternalUsersGroupTxn is not caught here, and no group is
     * synced after it.
     */
    private void syncAllGroupsInternal(TaskStatus taskStatus)
    {
        reportSyncStatus(taskStatus, "SynchronisationManager.sync-group-structure");
        
        // setup things needed for other major groups, but just leave them empty
        getGroupManager().setupInternalUsersGroupTxn();

        List<Group> allGroups = getGroupManager().getAllGroups();
        for (Iterator<Group> iter = allGroups.iterator(); iter.hasNext();)
        {
            Group group = iter.next();
            try
            {
                // Each group is synced by name. A failure is logged and the loop continues with
                // the next group.
                getUserSyncOperations().syncGroup(group.getGroupName(), taskStatus);
            }                
            catch (Exception e)
            {
                logger.error("Error syncing group: " + group.getGroupName(), e);
                doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-group", getGroupDisplayName(group.getGroupName()), e.getMessage());                
            }            
        }
    }

   
    /**
     * Returns an empty list when the slot can't be claimed, so an empty result doesn't tell a busy
     * sync apart from an empty directory.
     */
    public List<BasicUserDetails> getAllUsersFromUserDirectory(TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            return Collections.emptyList();
        }
        
        try
        {
            return getUserSyncOperations().getAllUsersFromUserDirectory(taskStatus);
        }
        finally
        {
            finishSync(taskStatus);
        }
    }

    /**
     * In the finally block, the bulk flag is cleared, then the slot is released, then the finished
     * message is logged. So "finished" is reported even if the import threw, and it comes after
     * the task was marked complete.
     */
    public void processBatchUserCardIDImportFile(String importFilePath, boolean overwriteExistingPINs, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            doInfoLog(taskStatus, "SynchronisationManager.import-error-sync-in-progress");
            return;
        }

        try
        {
            getUserOperationState().setBulkUserCreationInProgess(true, "Batch user card/id import");

            doInfoLog(taskStatus, "SynchronisationManager.starting-card-id-import", importFilePath);
            
            getUserSyncOperations().processBatchUserCardIDImportFile(importFilePath, overwriteExistingPINs, taskStatus);
        }
        finally
        {
            getUserOperationState().setBulkUserCreationInProgess(false, "Batch user card/id import");
            finishSync(taskStatus);
            
            doInfoLog(taskStatus, "SynchronisationManager.finished-card-id-import", importFilePath);            
        }
    }

    /**
     * This follows the same slot, bulk flag and finally order as the card/ID import, with password
     * and PIN overwrite options passed through.
     */
    public void processBatchInternalUserImportFile(String importFilePath, 
                                                   boolean overwriteExistingPasswords, 
                                                   boolean overwriteExistingPINs,
                                                   TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            doInfoLog(taskStatus, "SynchronisationManager.import-error-sync-in-progress");
            return;
        }

        try
        {
            getUserOperationState().setBulkUserCreationInProgess(true, "Batch internal user import");

            doInfoLog(taskStatus, "SynchronisationManager.starting-internal-user-import", importFilePath);
            
            getUserSyncOperations().processBatchInternalUserImportFile(importFilePath, overwriteExistingPasswords, overwriteExistingPINs, taskStatus);
        }
        finally
        {
            getUserOperationState().setBulkUserCreationInProgess(false, "Batch internal user import");
            finishSync(taskStatus);
            
            doInfoLog(taskStatus, "SynchronisationManager.finished-internal-user-import", importFilePath);
        }
    }

    /**
     * After the import, all groups are synced, including any group names the import created. If
     * the import throws, that group pass is skipped.
     */
    public void processBatchUserDataImportFile(String importFilePath, Boolean createNewUsers, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            doInfoLog(taskStatus, "SynchronisationManager.import-error-sync-in-progress");
            return;
        }

        try
        {
            getUserOperationState().setBulkUserCreationInProgess(true, "Batch user import");

            doInfoLog(taskStatus, "SynchronisationManager.starting-batch-user-data-import", importFilePath);
            
            getUserSyncOperations().processBatchUserDataImportFile(importFilePath, createNewUsers, taskStatus);

            // sync all the group names that got created
            syncAllGroupsInternal(taskStatus);
        }
        finally
        {
            getUserOperationState().setBulkUserCreationInProgess(false, "Batch user import");
            finishSync(taskStatus);
            
            doInfoLog(taskStatus, "SynchronisationManager.finished-batch-user-data-import", importFilePath);            
        }
    }

    /**
     * This is the reader variant of the data import, and its start and finished messages carry no
     * file path.
     */
    public void processBatchUserDataImportFile(BufferedReader reader, Boolean createNewUsers, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            doInfoLog(taskStatus, "SynchronisationManager.import-error-sync-in-progress");
            return;
        }

        try
        {
            getUserOperationState().setBulkUserCreationInProgess(true, "Batch user import");

            doInfoLog(taskStatus, "SynchronisationManager.starting-batch-user-data-import");
            
            getUserSyncOperations().processBatchUserDataImportFile(reader, createNewUsers, taskStatus);

            // sync all the group names that got created
            syncAllGroupsInternal(taskStatus);          
        }
        finally
        {
            getUserOperationState().setBulkUserCreationInProgess(false, "Batch user import");
            finishSync(taskStatus);
            
            doInfoLog(taskStatus, "SynchronisationManager.finished-batch-user-data-import"); 
        }
    }

    /**
     * The MDB import uses the same pattern: bulk flag, delegated import, then a full group sync,
     * with cleanup and the finished message in finally.
     */
    public void importQuotaMdbFile(InputStream stream, Boolean createNewUsers, TaskStatus taskStatus)
    {
        if (!startSync(taskStatus))
        {
            doInfoLog(taskStatus, "SynchronisationManager.import-error-sync-in-progress");
            return;
        }

        try
        {
            getUserOperationState().setBulkUserCreationInProgess(true, "Quota MDB Import");

            doInfoLog(taskStatus, "SynchronisationManager.starting-mdb-user-data-import");
            
            getUserSyncOperations().importQuotaMdbFile(stream, createNewUsers, taskStatus);

            // sync all the group names that got created
            syncAllGroupsInternal(taskStatus);
        }
        finally
        {
            getUserOperationState().setBulkUserCreationInProgess(false, "Quota MDB Import");
            finishSync(taskStatus);
            
            doInfoLog(taskStatus, "SynchronisationManager.finished-mdb-user-data-import");
        }
    }

    public UserManager getUserManager()
    {
        return _userManager;
    }

    public void setUserManager(UserManager userManager)
    {
        _userManager = userManager;
    }

    public UserOperationState getUserOperationState()
    {
        return _userOperationState;
    }

    public void setUserOperationState(UserOperationState userOperationState)
    {
        _userOperationState = userOperationState;
    }

    public GroupManager getGroupManager()
    {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager)
    {
        _groupManager = groupManager;
    }

    public ConfigManager getConfigManager()
    {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        _configManager = configManager;
    }

    /**
     * Passes null as the second argument to Group.getDisplayName.
     */
    private String getGroupDisplayName(String groupName)
    {
        return Group.getDisplayName(groupName, null);
    }

    public UserSyncOperations getUserSyncOperations()
    {
        return _userSyncOperations;
    }

    public void setUserSyncOperations(UserSyncOperations userSyncOperations)
    {
        _userSyncOperations = userSyncOperations;
    }
}

/*
 * Coordinates every user and group synchronisation and bulk import so that only one runs at a
 * time, using a monitor-guarded running flag that callers wait on for up to a fixed timeout. Each
 * public entry point follows the same order: call startSync to claim the flag, do the work through
 * the user-sync operations, then call finishSync in a finally block to mark the task complete and
 * wake any waiting threads. Progress and errors go to three places at once: the logger, the
 * optional TaskStatus message, and the application log. A full sync runs user sync first, then
 * group sync, then applies initial settings to the users it created.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupSyncModeEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.UserSourceConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.service.UserSyncOperations;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.TaskStatus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-run data apart from the lock state, so one instance can serve concurrent callers;
 * the second caller blocks in startSync until the first releases the flag.
 */
public class SynchronisationManagerImpl implements SynchronisationManager {

    private static final Logger logger = LoggerFactory.getLogger(SynchronisationManagerImpl.class);

    /**
     * Longest time startSync keeps waiting for a running sync to finish: 1,200,000 ms, which is 20
     * minutes.
     */
    private static final int DEFAULT_TIMEOUT = 1200000;//in milliseconds
    /**
     * applyInitialUserSettings reports progress after every this many users, for example after
     * users 1000 and 2000 of a 2500-user batch.
     */
    private static final int REPORT_STATUS_ITERATIONS = 1000;

    private ApplicationLogManager _applicationLogManager;
    private UserOperationState _userOperationState;
    private UserSyncOperations _userSyncOperations;
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private GroupMigrator _groupMigrator;
    private GroupManager _groupManager;
    private UserManager _userManager;

    /**
     * Monitor guarding _syncRunning and _runningTask, and the object that waiting starters block
     * on through wait/notifyAll.
     */
    private final Object _syncLock = new Object();

    /**
     * Status object of the sync that currently holds the flag, or null when idle or when the
     * holder passed no status.
     */
    @Nullable
    private TaskStatus _runningTask;
    /**
     * True from a successful startSync until the matching finishSync; read and written only while
     * holding _syncLock.
     */
    private boolean _syncRunning;
    /**
     * Set when the flag is claimed and read by finishSync to work out the elapsed time.
     */
    private long _syncStartTime;

    /**
     * Check if synchronization is currently in progress. The implementation of
     * this method must ensure that the value returned is truly representative
     * of the current system state (i.e. if two threads call this method
     * simultaneously they must both get the correct, and same, value).
     *
     * @return True if a synchronization is in progress.
     */
    @Override
    public boolean isSyncRunning() {
        // Reads the flag under the same monitor that startSync and finishSync write it under, so
        // the caller sees the latest value.
        synchronized (_syncLock) {
            return _syncRunning;
        }
    }

    @Nullable
    @Override
    public TaskStatus getCurrentlyRunningTask() {
        // Returns whatever TaskStatus the current holder passed to startSync, which may itself be
        // null even while a sync is running.
        synchronized (_syncLock) {
            return _runningTask;
        }
    }

    /**
     * Starts a task to sync all PaperCut NG with all networks groups.
     *
     * @param taskStatus The job to report status back to.
     */
    @Override
    public void syncAllGroups(@Nullable TaskStatus taskStatus) {
        // If the flag cannot be claimed within the timeout, nothing is logged here; startSync has
        // already reported the timeout to the status.
        if (!startSync(taskStatus)) {
            return;
        }
        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-all-groups");

        try {
            // The finally block releases the flag even when group sync throws, so waiting callers
            // are not held for the full timeout.
            syncAllGroupsInternal(taskStatus);
        } finally {
            finishSync(taskStatus);
        }
    }

    /**
     * Returns false when the sync operations report that groups cannot be synced, and picks the
     * debug message from the "user-source.sync-groups" setting: NEVER means syncing is switched
     * off, and any other value means the source has no groups.
     */
    private boolean canSyncGroups() {
        if (!_userSyncOperations.canSyncGroups()) {
            boolean groupSyncEnumVal = GroupSyncModeEnum.getEnum(_configManager.getString("user-source.sync-groups"))
                    == GroupSyncModeEnum.NEVER;

            logger.debug("{}, skipping sync...", groupSyncEnumVal
                    ? "Syncing group membership is disabled"
                    : "Sync source doesn't contain any groups");
            return false;
        }

        return true;
    }

    @Override
    public void syncGroup(String groupName, @Nullable TaskStatus taskStatus) {
        // Claims the flag before checking canSyncGroups, so a skipped group sync still reports
        // starting and finished messages.
        if (!startSync(taskStatus)) {
            return;
        }
        // getGroupDisplayName is applied only to the log text; the raw group name is passed to the
        // sync.
        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-group", getGroupDisplayName(groupName));

        try {
            if (canSyncGroups()) {
                _userSyncOperations.syncGroup(groupName, taskStatus);
            }
        } finally {
            finishSync(taskStatus);
        }
    }

    @Override
    public void syncGroups(final List<String> groupNames, @Nullable TaskStatus taskStatus) {
        if (!startSync(taskStatus)) {
            return;
        }
        // Builds one log line listing every requested group, each quoted and followed by a space;
        // for display names A and B the text is "'A' 'B' ".
        StringBuilder groups = new StringBuilder();

        for (String group : groupNames) {
            groups.append("'").append(getGroupDisplayName(group)).append("' ");
        }

        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-some-groups", groups.toString());
        try {
            if (canSyncGroups()) {
                for (String groupName : groupNames) {
                    // Each group has its own try block, so one failing group is logged and the
                    // loop carries on with the rest.
                    try {
                        _userSyncOperations.syncGroup(groupName, taskStatus);
                    } catch (Exception e) {
                        logger.error("Error syncing group: {}", groupName, e);
                        //if you get here try re-naming/moving the group network side
                        doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-group", getGroupDisplayName(groupName),
                                e.getMessage());
                    }
                }
            }
        } finally {
            // Runs in the finally block, so this message is logged whether or not the group syncs
            // succeeded, before the flag is released.
            doInfoLog(taskStatus, "SynchronisationManager.no-users-added");
            finishSync(taskStatus);
        }
    }

    @Override
    public void addNewUsers(@Nullable TaskStatus taskStatus) {
        // Passes alwaysSyncGroups as false, so groups are synced only if the user sync created at
        // least one user, and no user is removed or updated.
        syncUsersAndGroups(false, false, false, taskStatus);
    }

    @Override
    public void syncUsersAndGroups(final boolean removeUsers,
                                   final boolean updateUserDetails, @Nullable TaskStatus taskStatus) {
        // Logs before the lock is taken, so this message can appear while another sync still holds
        // the flag.
        doInfoLog(taskStatus, "SynchronisationManager.log-syncing-users-and-groups");
        // Always syncs groups after users, even when no new users were created.
        syncUsersAndGroups(removeUsers, updateUserDetails, true, taskStatus);
    }

    /**
     * Applies initial settings to each newly created user in turn; a null or empty list does
     * nothing. A failure for one user is logged with that user's ID and the loop continues, so one
     * bad user does not block the others.
     */
    private void applyInitialUserSettings(@Nullable List<Long> newUserIds,
                                          @Nullable TaskStatus taskStatus, final StopWatch stopWatch) {
        if ((newUserIds != null) && !newUserIds.isEmpty()) {
            int i = 0;
            reportSyncStatus(taskStatus, "SynchronisationManager.apply-initial-settings", String.valueOf(newUserIds.size()));
            for (Long userId : newUserIds) {
                i++;
                String newUserStr = "ID=" + userId;
                try {
                    _userManager.applyInitialUserSettingsTxn(userId);
                    // The counter i starts at 1 for the first user, so progress fires at users
                    // 1000, 2000 and so on, and the stopwatch split is labelled per thousand.
                    if (i % REPORT_STATUS_ITERATIONS == 0) {
                        stopWatch.split("initial settings x 1000");
                        reportSyncStatus(taskStatus, "SynchronisationManager.apply-initial-settings-progress",
                                String.valueOf(i));
                    }
                } catch (Exception e) {
                    logger.error("Error applying initial settings to user: {}", newUserStr, e);
                    doErrorLog(taskStatus, "SynchronisationManager.log-error-applying-initial-settings", newUserStr, e.getMessage());
                }
            }
            stopWatch.split("Finished applying initial user settings. Users: " + newUserIds.size());
        }

    }

    /**
     * Shared body of the public user-sync methods. The order matters: users are synced first so
     * that group sync and initial settings can see the new users, and initial settings are applied
     * after group sync.
     */
    private void syncUsersAndGroups(final boolean removeUsers,
                                    final boolean updateUserDetails,
                                    final boolean alwaysSyncGroups, @Nullable TaskStatus taskStatus) {
        if (!startSync(taskStatus)) {
            return;
        }
        StopWatch stopWatch = new StopWatch("Sync users and groups");
        stopWatch.start();
        try {
            // The last placeholder is filled only in the add-new-users mode, so the log line shows
            // when groups are synced only if users are added.
            logger.info("Started syncing users and groups. Delete users: {}, Update users: {}{}", removeUsers,
                    updateUserDetails, !alwaysSyncGroups ? ". Only sync groups if users added." : "");

            // A null result means user sync failed with an ordinary exception; it is then treated
            // as zero new users, and no initial settings are applied.
            List<Long> newUserIds = syncUsers(removeUsers, updateUserDetails, taskStatus);
            stopWatch.split("Finished user sync.  New users: " + (newUserIds == null ? 0 : newUserIds.size()));

            // For example, addNewUsers with two new users syncs groups, but with an empty or null
            // list it skips group sync entirely.
            if (alwaysSyncGroups || ((newUserIds != null) && !newUserIds.isEmpty())) {
                // Group-sync errors are caught here so that initial settings are still applied to
                // the users that were just created.
                try {
                    syncAllGroupsInternal(taskStatus);
                } catch (Exception e) {
                    logger.error("Error syncing groups.", e);
                    doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-groups", e.getMessage());
                }

                stopWatch.split("Finished group sync");
            }

            applyInitialUserSettings(newUserIds, taskStatus, stopWatch);
            stopWatch.split("done");
            stopWatch.stop();
            stopWatch.logResultsIfEnabled(LoggerFactory.getLogger(logger.getName()));

            //setup account selection test user if required
            setupAccountSelectionTestUserIfRequired(taskStatus);
            logger.info("Completed syncing users and groups. Added {} new users.",
                    newUserIds != null ? newUserIds.size() : 0);
        } catch (UserSyncOperationsImpl.FailedUserSyncException fse) {
            logger.error("Error occurred during user sync. {}", fse.getMessage());

            final List<Long> newUserIds = fse.getUserIds();

            applyInitialUserSettings(newUserIds, taskStatus, stopWatch);
            stopWatch.split("done with errors");
            stopWatch.stop();
            stopWatch.logResultsIfEnabled(LoggerFactory.getLogger(logger.getName()));
        } finally {
            finishSync(taskStatus);
        }
    }

    @Nullable
    private List<Long> syncUsers(final boolean removeUsers, final boolean updateUserDetails,
                                 @Nullable final TaskStatus taskStatus) throws UserSyncOperationsImpl.FailedUserSyncException {
        try {
            // Sets the bulk-creation flag for the whole user sync; the finally block always clears
            // it, whether the sync returns, rethrows or fails.
            _userOperationState.setBulkUserCreationInProgess(true, "User/group sync");
            return _userSyncOperations.syncUsers(removeUsers, updateUserDetails, taskStatus);
        } catch (UserSyncOperationsImpl.FailedUserSyncException fse) {
            throw fse;
        } catch (Exception e) {
            logger.error("Error syncing users.", e);

            //since one or any number of the 'new' users, in the new-user list could have errored, do NOT
            //do an applyInitialSettings on the new list... however if say the removal of users failed, the new list could still be OK...
            //-> do nothing, allow the finally clause below and setMessage - to report back the error to the client
            doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-users", e.getMessage());
            return null;
        } finally {
            _userOperationState.setBulkUserCreationInProgess(false, "User/group sync");
        }
    }

    /**
     * Runs only when the test-username setting is non-blank. It gives that user the advanced
     * account-selection popup and sets the charging options: charging to a list account, with a
     * PIN and to the personal account are allowed, and charging to other users is not.
     */
    private void setupAccountSelectionTestUserIfRequired(@Nullable TaskStatus taskStatus) {
        final String userName = _configManager.getString("setup.account-selection.test-username");
        if (StringUtils.isNotBlank(userName)) {
            User u = _userManager.getUser(userName);
            if (u == null) {
                doErrorLog(taskStatus, "SynchronisationManager.log-error-account-sel-test-user-not-found", userName);
            } else {
                reportSyncStatus(taskStatus, "SynchronisationManager.account-sel-test-user-setup", userName);
                final Attributes<UserAttribute> attr = u.getAttributes();
                attr.setEnum("print-account-selection-mode",
                        PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
                attr.setBoolean("can-charge-printing-to-account-from-list", true);
                attr.setBoolean("can-charge-printing-to-account-with-pin", true);
                attr.setBoolean("can-charge-printing-to-personal-account", true);
                attr.setBoolean("can-charge-printing-to-other-users", false);
                // Attribute changes made through getAttributes take effect only once the user is
                // saved here.
                _userManager.saveUser(u);
            }
            //disable this flag again now.
            _configManager.setString("setup.account-selection.test-username", "");
        }
    }

    /**
     * Sends one message key and its arguments to three places: the class logger, the task status,
     * and the application log.
     */
    private void doInfoLog(@Nullable TaskStatus taskStatus, String key, String... args) {
        logger.info(Messages.getString(getClass(), key, args));
        reportSyncStatus(taskStatus, key, args);
        _applicationLogManager.logInfo(getClass(), key, args);
    }

    private void doErrorLog(@Nullable TaskStatus taskStatus, String key, String... args) {
        logger.error(Messages.getString(getClass(), key, args));
        reportSyncStatus(taskStatus, key, args);
        _applicationLogManager.logError(getClass(), key, args);
    }

    /**
     * Overwrites the task's single message, so each report replaces the previous one; a null
     * status makes this a no-op.
     */
    private void reportSyncStatus(@Nullable TaskStatus taskStatus, String messageKey, String... args) {
        if (taskStatus == null) {
            return;
        }

        taskStatus.setMessage(Messages.getString(getClass(), messageKey, args));
    }

    /**
     * Reports the starting message once the lock is taken; only the group-migration entry point
     * turns this off.
     */
    private boolean startSync(@Nullable TaskStatus taskStatus) {
        return startSync(taskStatus, true);
    }

    /**
     * This method blocks until the synchronization lock is available, if the
     * lock is not available within a reasonable amount of time then false is
     * returned.
     *
     * @param extraStartMessage whether to report the starting message once locked
     * @return True if locked, false if unable to get the lock after a timeout.
     */
    private boolean startSync(@Nullable TaskStatus taskStatus, boolean extraStartMessage) {
        synchronized (_syncLock) {
            // The deadline is fixed on entry, so each one-minute wait counts against the same
            // 20-minute limit.
            long timeout = System.currentTimeMillis() + DEFAULT_TIMEOUT;

            while (true) {
                if (!_syncRunning) {
                    _syncRunning = true;
                    _runningTask = taskStatus;
                    _syncStartTime = System.currentTimeMillis();

                    logger.debug("Starting sync job id: {}", taskStatus);

                    break;
                } else {
                    // Reported on every pass through the wait loop, so the caller's status shows
                    // the conflict roughly once a minute.
                    reportSyncStatus(taskStatus, "SynchronisationManager.sync-running");

                    try {
                        // Check the lock every minute
                        _syncLock.wait(60 * 1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so that code higher up the stack can still
                        // see the interruption, and gives up without claiming the flag.
                        Thread.currentThread().interrupt();
                        return false;
                    }

                    // If the flag was cleared during the wait, the loop goes round and claims it;
                    // if it is still set but the deadline has not passed, the loop waits again.
                    if (_syncRunning) {
                        // Exceeded the maximum timeout
                        if (System.currentTimeMillis() > timeout) {
                            logger.debug("Sync timeout");
                            reportSyncStatus(taskStatus, "SynchronisationManager.sync-start-timeout");
                            return false;
                        }
                    }
                }
            }
        }

        // Sent after the monitor is released, so updating the task message does not hold up other
        // threads that call isSyncRunning.
        if (extraStartMessage) {
            reportSyncStatus(taskStatus, "SynchronisationManager.sync-starting");
        }

        return true;
    }

    private void finishSync(@Nullable TaskStatus taskStatus) {
        finishSync(taskStatus, true);
    }

    /**
     * The elapsed time is truncated to whole seconds, so for example 59,999 ms is reported as
     * "59".
     */
    private void finishSync(@Nullable TaskStatus taskStatus, boolean extraFinishMessage) {
        final long stop = System.currentTimeMillis();
        logger.debug("Finished syncing. Took: {} ms", (stop - _syncStartTime));
        String secs = "" + ((stop - _syncStartTime) / 1000);

        if (extraFinishMessage) {
            reportSyncStatus(taskStatus, "SynchronisationManager.sync-finished", secs);
        }

        // Marks the task complete before the flag is released, so anyone polling the status sees
        // completion no later than the next sync can start.
        if (taskStatus != null) {
            // Mark job as complete
            taskStatus.setComplete(true);
        }

        // Only update the shared account modified time when the task is not read only
        if (taskStatus != null && !taskStatus.isReadOnly()) {
            // Runs only when a non-null status is present and is not read-only; a null status
            // skips this update.
            _accountManager.updateSharedAccountLastModifiedTime();
        }

        // Clears the state and calls notifyAll under the monitor, which wakes every thread waiting
        // in startSync; one of them then claims the flag on its next check.
        synchronized (_syncLock) {
            _syncRunning = false;
            _runningTask = null;
            logger.debug("Finished sync job id: {}", taskStatus);
            _syncLock.notifyAll();
        }
    }

    /**
     * Does not take the lock itself, so callers must already hold the flag. It syncs every group
     * returned by the group manager, one at a time, and logs any failure before moving on to the
     * next group.
     */
    private void syncAllGroupsInternal(@Nullable TaskStatus taskStatus) {
        reportSyncStatus(taskStatus, "SynchronisationManager.sync-group-structure");

        if (!canSyncGroups()) {
            return;
        }

        List<Group> allGroups = _groupManager.getAllGroups();

        for (Group group : allGroups) {
            try {
                _userSyncOperations.syncGroup(group.getGroupName(), taskStatus);
            } catch (Exception e) {
                logger.error("Error syncing group: {}", group.getGroupName(), e);
                //if you get here try re-naming/moving the group network side
                doErrorLog(taskStatus, "SynchronisationManager.log-error-syncing-group", getGroupDisplayName(group.getGroupName()), e.getMessage());
            }
        }
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsersFromUserDirectory(@Nullable TaskStatus taskStatus) {
        if (!startSync(taskStatus)) {
            // When the flag cannot be claimed, returns an empty list rather than null.
            return Collections.emptyList();
        }
        try {
            return _userSyncOperations.getAllUsersFromUserDirectory(taskStatus);
        } catch (UserSyncOperationsImpl.FailedUserSyncException fse) {
            logger.error("Failed to sync users from specific sources, {}", fse.getMessage());
            // On partial failure, returns the user details that were collected before the failure.
            return fse.getUserDetailsFromDir();
        } finally {
            finishSync(taskStatus);
        }
    }

    @Override
    public void processBatchUserCardIDImportFile(String importFilePath, boolean overwriteExistingPINs,
                                                 @Nullable TaskStatus taskStatus) {
        // Card and ID imports only update existing data, so syncGroups is false and group
        // membership is not refreshed afterwards.
        performBulkUserCreationTask(taskStatus, () -> _userSyncOperations.processBatchUserCardIDImportFile(importFilePath,
                overwriteExistingPINs, taskStatus), false, "Batch user card/id import",
                "SynchronisationManager.starting-card-id-import", "SynchronisationManager.finished-card-id-import",
                importFilePath);
    }

    @Override
    public void processBatchInternalUserImportFile(String importFilePath,
                                                   boolean overwriteExistingPasswords,
                                                   boolean overwriteExistingPINs, @Nullable TaskStatus taskStatus,
                                                   boolean emailUserOnCreation) {
        performBulkUserCreationTask(taskStatus, () -> _userSyncOperations.processBatchInternalUserImportFile(
                importFilePath,
                overwriteExistingPasswords,
                overwriteExistingPINs,
                taskStatus,
                emailUserOnCreation), false, "Batch internal user import",
                "SynchronisationManager.starting-internal-user-import",
                "SynchronisationManager.finished-internal-user-import",
                importFilePath);
    }

    @Override
    public void processBatchUserDataImportFile(String importFilePath, Boolean createNewUsers,
                                               @Nullable TaskStatus taskStatus, Boolean emailUsersOnCreation) {
        // syncGroups is true, so all groups are re-synced after the import, letting any newly
        // created users join their groups.
        performBulkUserCreationTask(taskStatus,
                () -> _userSyncOperations.processBatchUserDataImportFile(importFilePath, createNewUsers,
                        taskStatus, emailUsersOnCreation), true, "Batch user import",
                "SynchronisationManager.starting-batch-user-data-import",
                "SynchronisationManager.finished-batch-user-data-import", importFilePath);
    }

    @Override
    public void processBatchUserDataImportFile(BufferedReader reader, Boolean createNewUsers,
                                               @Nullable TaskStatus taskStatus) {
        performBulkUserCreationTask(taskStatus,
                () -> _userSyncOperations.processBatchUserDataImportFile(reader, createNewUsers, taskStatus),
                true, "Batch user import", "SynchronisationManager.starting-batch-user-data-import",
                "SynchronisationManager.finished-batch-user-data-import");
    }

    @Override
    public void importQuotaMdbFile(InputStream stream, Boolean createNewUsers, @Nullable TaskStatus taskStatus) {
        performBulkUserCreationTask(taskStatus,
                () -> _userSyncOperations.importQuotaMdbFile(stream, createNewUsers, taskStatus),
                true, "Quota MDB Import", "SynchronisationManager.starting-mdb-user-data-import",
                "SynchronisationManager.finished-mdb-user-data-import");
    }

    /**
     * Runs one import under the sync flag with the bulk-creation flag set. The finally block
     * clears the bulk flag, releases the sync flag and logs the finish message, in that order. Any
     * exception from the runnable therefore still releases both flags and then propagates to the
     * caller. The varargs fill the placeholders in both the start and finish messages.
     */
    private void performBulkUserCreationTask(@Nullable final TaskStatus taskStatus, final Runnable runnable,
                                             final boolean syncGroups, final String operationDescription,
                                             final String startMessageKey, String finishMessageKey, final String... args) {
        if (!startSync(taskStatus)) {
            // This is logged only after startSync has already waited up to the full timeout.
            doInfoLog(taskStatus, "SynchronisationManager.import-error-sync-in-progress");
            return;
        }
        try {
            _userOperationState.setBulkUserCreationInProgess(true, operationDescription);
            doInfoLog(taskStatus, startMessageKey, args);
            runnable.run();
            if (syncGroups) {
                syncAllGroupsInternal(taskStatus);
            }
        } finally {
            _userOperationState.setBulkUserCreationInProgess(false, operationDescription);
            finishSync(taskStatus);
            doInfoLog(taskStatus, finishMessageKey, args);
        }
    }

    @Override
    public void migrateGSuiteGroupsToQualifiedNames(TaskStatus taskStatus, GroupMigrator groupMigrator,
                                                    UserSourceConfig userSourceConfig) {
        // Both the starting and finished status messages are suppressed; the migrator passed as a
        // parameter does the work rather than the injected field.
        if (!startSync(taskStatus, false)) {
            return;
        }
        try {
            groupMigrator.migrateGroups(taskStatus, userSourceConfig);
        } finally {
            finishSync(taskStatus, false);
        }
    }

    /**
     * Passes null as the second argument to Group.getDisplayName.
     */
    private String getGroupDisplayName(String groupName) {
        return Group.getDisplayName(groupName, null);
    }

    /**
     * The collaborators are injected through these setters, and the sync methods dereference them
     * without null checks, so each one must be set before any sync is run.
     */
    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public void setUserOperationState(UserOperationState userOperationState) {
        _userOperationState = userOperationState;
    }

    public void setGroupManager(GroupManager groupManager) {
        _groupManager = groupManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    @SuppressWarnings("unused")
    public void setUserSyncOperations(UserSyncOperations userSyncOperations) {
        _userSyncOperations = userSyncOperations;
    }

    @SuppressWarnings("unused")
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    /**
     * Shares its name with the GroupManager setter, so the argument type decides which overload
     * runs; this one stores the value in _groupMigrator.
     */
    @SuppressWarnings("unused")
    public void setGroupManager(GroupMigrator groupMigrator) {
        _groupMigrator = groupMigrator;
    }

    @SuppressWarnings("unused")
    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }
}

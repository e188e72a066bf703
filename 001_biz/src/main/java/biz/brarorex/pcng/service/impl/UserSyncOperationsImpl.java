/*
 * Keeps the user and group tables in line with one or more external user directories, and imports
 * users from tab-separated batch files. A user sync fetches directory users (primary, optional
 * secondary, merged, then filtered by the ignore list), deletes non-internal database users the
 * directory no longer has, hands adding and updating to UserSyncOperationRunner, and stores the
 * new user total. A group sync works out which member names to add and remove and applies them one
 * by one. A batch import parses each line through a data provider into a UserUpdateTemplate,
 * blanks out values that are unchanged or invalid against the stored user, and then saves what is
 * left in one update. Progress goes to an optional TaskStatus, usually every 1000 items, and
 * FailedUserSyncException carries the directory users so a failed fetch can still be synced.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.BasicUserNameFromDir;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupSyncModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserSyncOperations;
import biz.brarorex.pcng.service.userSync.UserDirectoryMerger;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean built by constructor injection. All fields are final collaborators, so each sync or
 * import keeps its working state in local variables and nothing carries over from one call to the
 * next.
 */
@Service("userSyncOperations")
public class UserSyncOperationsImpl implements UserSyncOperations {

    private static final Logger logger = LoggerFactory.getLogger(UserSyncOperationsImpl.class);
    /**
     * Loops report progress whenever their counter reaches a multiple of this value, so a run over
     * 2500 items reports at 1000 and at 2000 only.
     */
    static final int REPORT_STATUS_ITERATIONS = 1000;
    /**
     * An import line whose normalised username has 51 or more characters is rejected with a
     * warning; exactly 50 is accepted.
     */
    private static final int MAX_IMPORT_USERNAME_LENGTH = 50;
    private final AccountManager _accountManager;
    private final CreditSourceManager _creditSourceManager;
    private final UserManager _userManager;
    private final InternalUserManager _internalUserManager;
    private final AuthenticationManager _authenticationManager;
    private final GroupManager _groupManager;
    private final UserDirectoryFactory _userDirectoryFactory;
    private final ConfigManager _configManager;
    private final TransactionHelper _transactionHelper;
    private final ApplicationLogManager _applicationLogManager;
    /**
     * Used only when the secondary source returned at least one user, to combine its list with the
     * primary list.
     */
    private final UserDirectoryMerger userDirectoryMerger;
    /**
     * Read only to detect the NONE source type, which triggers a "not configured" warning while
     * still returning whatever the directory gave.
     */
    private final UserSourceTypeConfig userSourceTypeConfig;
    /**
     * Both this field and creditUtilities are used only to queue the welcome email for users
     * created by a batch import.
     */
    private final NotificationManager notificationManager;
    private final CreditUtilities creditUtilities;

    @Autowired
    public UserSyncOperationsImpl(AccountManager accountManager, CreditSourceManager creditSourceManager,
                                  UserManager userManager, InternalUserManager internalUserManager,
                                  AuthenticationManager authenticationManager, GroupManager groupManager,
                                  UserDirectoryFactory userDirectoryFactory, ConfigManager configManager,
                                  TransactionHelper transactionHelper, ApplicationLogManager applicationLogManager,
                                  UserDirectoryMerger userDirectoryMerger,
                                  UserSourceTypeConfig userSourceTypeConfig,
                                  NotificationManager notificationManager,
                                  CreditUtilities creditUtilities) {
        _accountManager = accountManager;
        _creditSourceManager = creditSourceManager;
        _userManager = userManager;
        _internalUserManager = internalUserManager;
        _authenticationManager = authenticationManager;
        _groupManager = groupManager;
        _userDirectoryFactory = userDirectoryFactory;
        _configManager = configManager;
        _transactionHelper = transactionHelper;
        _applicationLogManager = applicationLogManager;
        this.userDirectoryMerger = userDirectoryMerger;
        this.userSourceTypeConfig = userSourceTypeConfig;
        this.notificationManager = notificationManager;
        this.creditUtilities = creditUtilities;
    }

    /**
     * The database snapshot is taken before the try so the catch path can reuse it. If the
     * directory fetch throws FailedUserSyncException, the sync still runs on the users the
     * exception carries, and a new exception of the same type is then thrown that also holds the
     * IDs of users created during that run.
     */
    @Override
    public List<Long> syncUsers(final boolean removeUsers,
                                final boolean updateUserDetails,
                                @Nullable final TaskStatus taskStatus) {
        logger.debug("Sync users with user directory - removeUsers: {} updateUsers: {}", removeUsers, updateUserDetails);
        StopWatch stopWatch = new StopWatch("syncUsers");
        stopWatch.start();
        // A single snapshot of database users serves both the removal pass and the add/update
        // pass, so users created during this call are not in it.
        List<BasicUserDetailsFromDB> existingUserList = _userManager.getAllUsersBasicDetails();

        try {
            List<BasicUserDetailsFromDir> dirUserList = getAllUsersFromUserDirectory(taskStatus);
            stopWatch.split("got users from dir. Count: " + dirUserList.size());
            reportSyncStatus(taskStatus, "UserSyncOperations.getting-existing-users");
            stopWatch.split("got users from DB. Count: " + existingUserList.size());

            logger.debug("Directory contains {} users, database contains: {}", dirUserList.size(), existingUserList.size());

            return syncUsers(dirUserList, existingUserList, updateUserDetails, removeUsers, taskStatus, stopWatch);

        } catch (FailedUserSyncException fse) {
            // This list is the merged and ignore-filtered directory list built by
            // getAllUsersFromUserDirectory before it decided the fetch had failed.
            List<BasicUserDetailsFromDir> dirUserList = fse.getUserDetailsFromDir();

            List<Long> userIds = syncUsers(dirUserList, existingUserList, updateUserDetails, removeUsers, taskStatus, stopWatch);

            logger.error("Something went wrong with user syncing...");
            // Rebuilt rather than rethrown so that the caller receives the new user IDs from the
            // partial sync along with the original source type, users and cause.
            throw new FailedUserSyncException(fse.getUserSourceType(), fse.getUserDetailsFromDir(), fse.getCustomCause(), userIds);
        }
    }

    /**
     * ALWAYS gives true. WHEN_AVAILABLE gives true only when the directory reports at least one
     * group name, and because of short-circuiting the directory is queried only in that mode. Any
     * other mode gives false.
     */
    @Override
    public boolean canSyncGroups() {
        GroupSyncModeEnum mode = GroupSyncModeEnum.getEnum(_configManager.getString("user-source.sync-groups"));
        return GroupSyncModeEnum.ALWAYS.equals(mode) ||
                (GroupSyncModeEnum.WHEN_AVAILABLE.equals(mode) &&
                        !_userDirectoryFactory.getInstance().getAllGroupNames().isEmpty());
    }

    /**
     * Runs the removal pass first (only when removeUsers is set), then the add/update pass, then
     * reports counts. The total is derived, not re-read: 500 existing users, 20 added and 5
     * removed give 515, which is also stored in stats.user-count.
     */
    private List<Long> syncUsers(final List<BasicUserDetailsFromDir> dirUserList,
                                 final List<BasicUserDetailsFromDB> existingUserList,
                                 final boolean updateUserDetails,
                                 final boolean removeUsers,
                                 @Nullable final TaskStatus taskStatus,
                                 final StopWatch stopWatch) {
        int numberRemoved = 0;
        // With removeUsers false, numberRemoved stays 0, so the total is just existing plus added.
        if (removeUsers) {
            reportSyncStatus(taskStatus, "UserSyncOperations.removing-users");
            final List<String> removedUsers = syncRemoveUsers(dirUserList, existingUserList, taskStatus, stopWatch);
            numberRemoved = removedUsers.size();
            reportSyncStatus(taskStatus, "UserSyncOperations.removed-users", Integer.toString(numberRemoved));
            logger.info("Removed {} users during user/group sync: {}", numberRemoved, removedUsers);
            if (numberRemoved > 0) {
                // Caps how many deleted names are listed. With 300 removed and a limit of 100, the
                // header says 100 and only the first 100 names are sent, in removal order.
                long limit = _configManager.getInteger("user-source.test-sync.max-pending-deletion-entries-displayed");
                reportSyncStatus(taskStatus, "UserSyncOperations.deleted-user-list", String.valueOf(Math.min(numberRemoved, limit)));
                // Each name goes through its own setMessage call, one message per deleted user.
                removedUsers.stream().limit(limit).forEachOrdered(removedUser -> appendUserDetails(taskStatus, removedUser));

                if (taskStatus != null) {
                    // Leaves the status message empty once the list has been sent.
                    taskStatus.setMessage("");
                }
            }
        }
        stopWatch.split("completed remove. Removed: " + numberRemoved);

        reportSyncStatus(taskStatus, "UserSyncOperations.adding-users");
        UserSyncResult userSyncResult = syncUsers(dirUserList, existingUserList, updateUserDetails, taskStatus, stopWatch);
        int numberAdded = userSyncResult.numberAdded;
        int numberErrored = userSyncResult.numberErrored;
        int numberUpdated = userSyncResult.numberUpdated;
        List<Long> newUserIds = userSyncResult.newUserIds;
        stopWatch.split("completed add/update." + "  Added: " + numberAdded + ". Updated: " + numberUpdated);
        stopWatch.logResultsIfEnabled(logger);

        // Error counts come from the runner and are reported both to the task status and to the
        // application log.
        if (numberErrored > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.error-saving-users-summary", Integer.toString(numberErrored));
            _applicationLogManager.logError(getClass(), "UserSyncOperations.error-saving-users-applog",
                    new String[]{Integer.toString(numberErrored)});
            logger.debug("Errors occurred adding {} users.", numberErrored);
        }
        if (numberAdded > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.added-users", Integer.toString(numberAdded));
        }
        logger.debug("Added {} new users.", numberAdded);
        if (numberUpdated > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.updated-users", Integer.toString(numberUpdated));
        }
        logger.debug("Updated {} users.", numberUpdated);
        int totalUsers = existingUserList.size() + numberAdded - numberRemoved;
        reportSyncStatus(taskStatus, "UserSyncOperations.total-users", Integer.toString(totalUsers));
        // Store the user count for statistics.
        _configManager.setInteger("stats.user-count", totalUsers);
        return newUserIds;
    }

    /**
     * Trims the name and sends it as the task message. A null or blank name produces an empty
     * message, and a null taskStatus makes the call a no-op.
     */
    private static void appendUserDetails(final TaskStatus taskStatus, final String user) {
        StringBuilder statusMessage = new StringBuilder();
        if (StringUtils.isNotBlank(StringUtils.trimToEmpty(user))) {
            statusMessage.append(StringUtils.trimToEmpty(user));
        }

        if (taskStatus != null) {
            taskStatus.setMessage(statusMessage.toString());
        }
    }

    /**
     * Internal users are never considered. Every other database user whose username and email are
     * both missing from the directory name set is deleted, each in its own transaction, so a
     * failed deletion is logged and left out of the returned list without undoing the others.
     */
    private List<String> syncRemoveUsers(final List<BasicUserDetailsFromDir> dirUserList,
                                         final List<BasicUserDetailsFromDB> existingUserList,
                                         @Nullable final TaskStatus taskStatus,
                                         final StopWatch stopWatch) {
        final List<String> removedUsers = new ArrayList<>();
        // A hash set makes each membership test constant time, and directory names that appear
        // twice collapse into one entry.
        final Set<String> dirUserNames = dirUserList.stream().map(BasicUserDetailsFromDir::getUserName).collect(Collectors.toSet());
        int numberRemoved = 0;
        for (BasicUserDetailsFromDB existingUser : existingUserList) {
            if (existingUser.isInternal()) { // never delete internal users via user sync
                continue;
            }

            final String removedUser = syncRemove(dirUserNames, existingUser);
            if (removedUser != null) {
                removedUsers.add(removedUser);
                numberRemoved++;
            }

            // The lower bound keeps the check from firing while the count is still 0, because 0 %
            // 1000 is also 0.
            if ((numberRemoved >= REPORT_STATUS_ITERATIONS) && (numberRemoved % REPORT_STATUS_ITERATIONS == 0)) {
                stopWatch.split("Removed: " + numberRemoved);
                reportSyncStatus(taskStatus, "UserSyncOperations.delete-user-progress", String.valueOf(numberRemoved));
            }
        }
        return removedUsers;
    }

    /**
     * A new runner is built on every call with the config, user and application log managers, so
     * no runner state is shared between syncs.
     */
    private UserSyncResult syncUsers(final List<BasicUserDetailsFromDir> dirUserList,
                                     final List<BasicUserDetailsFromDB> existingUserList,
                                     final boolean updateUserDetails,
                                     @Nullable final TaskStatus taskStatus,
                                     final StopWatch stopWatch) {
        return new UserSyncOperationRunner(_configManager, _userManager, _applicationLogManager).invoke(
                dirUserList, existingUserList, taskStatus, updateUserDetails, stopWatch);
    }

    /**
     * Returns the username when the user was deleted, and null when the user is still in the
     * directory or the deletion threw. Any exception is caught so one failing user does not stop
     * the removal pass.
     */
    @Nullable
    private String syncRemove(final Set<String> dirUserNames, final BasicUserDetailsFromDB existingUser) {
        final String existingUserName = existingUser.getUserName();
        if (!existsInUserDir(existingUser, dirUserNames)) {
            try {
                logger.debug("Deleting user with username: {}", existingUserName);
                // The cast picks the Runnable overload of runInTransaction rather than the
                // value-returning InTxnRunnable form used in the import loop.
                _transactionHelper.runInTransaction((Runnable) () -> ServiceUtils.deleteUser(_userManager,
                        _authenticationManager,
                        existingUserName));
                return existingUserName;
            } catch (Exception e) {
                logger.error("Unable to delete user: {}", existingUserName, e);
            }
        }
        return null;
    }

    /**
     * A database user is kept if either its username or its email matches a directory username.
     * For example, user u1 with email e1 survives when the directory lists a user named e1.
     */
    private static boolean existsInUserDir(final BasicUserDetailsFromDB existingUser, final Set<String> dirUserNames) {
        final String existingUserName = existingUser.getUserName();
        final String existingUserEmail = existingUser.getEmail();
        return dirUserNames.contains(existingUserName) ||
                dirUserNames.contains(existingUserEmail);
    }

    /**
     * Fails with ServiceException when the group is not in the database. Otherwise it reads the
     * current members, computes which names to add and remove, adds before it removes, and reports
     * a total derived from those counts.
     */
    @Override
    public void syncGroup(String groupName, @Nullable TaskStatus taskStatus) {
        String groupDisplayName = Group.getDisplayName(groupName, Locale.getDefault());
        logger.debug("Sync group: {}. Display Name: {}", groupName, groupDisplayName);
        reportSyncStatus(taskStatus, "UserSyncOperations.sync-group", groupDisplayName);

        Group g = _groupManager.getGroup(groupName);
        if (g == null) {
            throw new ServiceException("Group '" + groupName + "' does not exist in PaperCut database");
        }

        StopWatch stopWatch = new StopWatch("syncGroup: " + groupName);
        stopWatch.start();

        // Copied into a HashSet so the membership helper gets fast lookups and the original size
        // is kept for the final total.
        Set<String> existingMemberUserNames = new HashSet<>(_groupManager.getGroupMemberUserNames(g));
        stopWatch.split("got members from DB.  Count: " + existingMemberUserNames.size());

        // Chooses between a name-only comparison and a comparison with full directory details; see
        // createGroupMemberships.
        UserSyncGroupMemberships groupMemberships = createGroupMemberships(g, existingMemberUserNames, taskStatus, stopWatch);

        logger.debug("membership sync: {}", groupMemberships);

        reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members");

        int addedCount = addUsersToGroup(g, groupMemberships.getUserNamesToAdd(), taskStatus, stopWatch);
        stopWatch.split("finished add new members. Added: " + addedCount);

        logger.debug("Added {} users to group: {}", addedCount, groupName);
        if (addedCount > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members-added", String.valueOf(addedCount), groupDisplayName);
        }

        int removedCount = removeUsersFromGroup(g, groupMemberships.getUserNamesToRemove(), taskStatus, stopWatch);

        logger.debug("Removed {} users from group: {}", removedCount, groupName);
        stopWatch.split("finished remove members. Removed: " + removedCount);
        stopWatch.logResultsIfEnabled(logger);

        if (removedCount > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members-removed", String.valueOf(removedCount), groupDisplayName);
        }

        // Derived total, for example 40 existing members with 5 added and 3 removed reports 42.
        reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members-total", String.valueOf(existingMemberUserNames.size() + addedCount - removedCount), groupDisplayName);
    }

    /**
     * The name-only path is used for the all-users group, the internal-users group, when the
     * group-list override setting is on, or when the directory does not recognise the group.
     * Thanks to short-circuiting, the directory is asked only once the first three checks are
     * false. Otherwise the full directory member details and every database user go into the
     * three-argument form.
     */
    private UserSyncGroupMemberships createGroupMemberships(final Group group,
                                                            final Set<String> existingMemberUserNames,
                                                            @Nullable final TaskStatus taskStatus,
                                                            final StopWatch stopWatch) {
        final UserSyncGroupMemberships groupMemberships;
        if (group.isAllUsersGroup() ||
                group.isInternalUsersGroup() ||
                _configManager.getBooleanWithDefault("user-source.group-list-override-file", false) ||
                !_userDirectoryFactory.getInstance().isUserDirGroup(group.getGroupName())) {
            // Despite its name, this helper still asks the directory for member names when the
            // group is neither of the two special groups.
            Set<String> groupMembers = fetchGroupMembersFromDB(group);
            stopWatch.split("got members from DB.  Count: " + groupMembers.size());
            reportSyncStatus(taskStatus, "UserSyncOperations.get-group-members");
            logger.debug("got members from DB.  Count: {}", groupMembers.size());
            logger.debug("executing 2 arg UserSyncGroupMemberships.from");
            groupMemberships = UserSyncGroupMemberships.from(existingMemberUserNames, groupMembers);
        } else {
            Set<BasicUserDetailsFromDir> groupMembersFromDir = fetchGroupMembersFromUserDir(group);
            stopWatch.split("got members from dir.  Count: " + groupMembersFromDir.size());
            reportSyncStatus(taskStatus, "UserSyncOperations.get-group-members");
            // The full database user list is loaded on every directory-backed group sync and
            // passed alongside the directory members.
            List<BasicUserDetailsFromDB> allUsers = _userManager.getAllUsersBasicDetails();
            logger.debug("got members from dir.  Count: {}", groupMembersFromDir.size());
            logger.debug("executing 3 arg UserSyncGroupMemberships.from");
            groupMemberships = UserSyncGroupMemberships.from(existingMemberUserNames, groupMembersFromDir, allUsers);
        }
        return groupMemberships;
    }

    /**
     * The return value of removeUserFromGroupTxn is not checked, so every name in the list counts
     * toward removedCount and toward the progress reports.
     */
    private int removeUsersFromGroup(final Group group,
                                     final List<String> usernameMembers,
                                     @Nullable final TaskStatus taskStatus,
                                     final StopWatch stopWatch) {
        int removedCount = 0;
        String groupName = group.getGroupName();
        for (String usernameToRemove : usernameMembers) {
            logger.debug("Removing user '{}' from group '{}'", usernameToRemove, groupName);
            _groupManager.removeUserFromGroupTxn(group.getId(), usernameToRemove);
            removedCount++;
            if (removedCount % REPORT_STATUS_ITERATIONS == 0) {
                stopWatch.split("Removed: " + removedCount);
                reportSyncStatus(taskStatus, "UserSyncOperations.remove-group-member-progress", String.valueOf(removedCount));
            }
        }
        return removedCount;
    }

    /**
     * loopCount advances for every name, but addedCount advances only when addUserToGroupTxn
     * returns true. Progress therefore fires on every 1000th name yet reports the number actually
     * added, for example 750 at the 1000th name.
     */
    private int addUsersToGroup(final Group group, final List<String> usernameMembers,
                                @Nullable final TaskStatus taskStatus, final StopWatch stopWatch) {
        int addedCount = 0;
        int loopCount = 0;
        for (String usernameMember : usernameMembers) {
            if (_groupManager.addUserToGroupTxn(group.getId(), usernameMember)) {
                logger.debug("Added user '{}' to group '{}'", usernameMember, group.getGroupName());
                addedCount++;
            }
            loopCount++;

            if (loopCount % REPORT_STATUS_ITERATIONS == 0) {
                stopWatch.split("Added: " + addedCount);
                reportSyncStatus(taskStatus, "UserSyncOperations.add-group-member-progress", String.valueOf(addedCount));
            }
        }
        return addedCount;
    }


    /**
     * Fetch the group member user names: all users or all internal users from the database for the special groups,
     * otherwise the normalised member user names reported by the user directory.
     */
    private Set<String> fetchGroupMembersFromDB(final Group group) {
        // The two special groups are rebuilt from database user names, so every user, or every
        // internal user, ends up as a member.
        if (group.isAllUsersGroup()) {
            logger.debug("Sync all-users group");
            return new HashSet<>(_userManager.getAllUserNames());
        }
        if (group.isInternalUsersGroup()) {
            logger.debug("Sync internal users group");
            return new HashSet<>(_userManager.getAllInternalUserNames());
        }

        // Directory member names are normalised before they are compared with database usernames.
        // Collecting them into a set merges names that normalise to the same value.
        List<String> dirMemberExtUserNameList = _userDirectoryFactory.getInstance().getGroupMemberUserNames(group.getGroupName());
        return dirMemberExtUserNameList.stream().map(UserUtils::normaliseUsername).collect(Collectors.toSet());
    }

    /**
     * Fetch the group members with their details from the user directory, normalising their user names.
     *
     * @param group The group we need to fetch the users for
     * @return A set of users in the group.
     */
    private Set<BasicUserDetailsFromDir> fetchGroupMembersFromUserDir(final Group group) {
        // The directory's own objects are renamed in place before they go into the set, so any
        // hash or equality based on the name uses the normalised value.
        List<BasicUserDetailsFromDir> dirMemberExtUserNameList = _userDirectoryFactory.getInstance().getGroupMembers(group.getGroupName());
        dirMemberExtUserNameList.forEach(u -> u.setUserName(UserUtils.normaliseUsername(u.getUserName())));
        return new HashSet<>(dirMemberExtUserNameList);
    }

    /**
     * The primary fetch depends on the configured source type: G_SUITE_LDAP reads every primary
     * instance, and any other type reads the single primary instance. Secondary users are merged
     * in only when there are some, the ignore list is applied, and an empty WIN_AD result on
     * either enabled source raises FailedUserSyncException.
     */
    @Override
    public List<BasicUserDetailsFromDir> getAllUsersFromUserDirectory(@Nullable TaskStatus taskStatus) {
        reportSyncStatus(taskStatus, "UserSyncOperations.getting-all-users");
        List<BasicUserDetailsFromDir> primaryUsers;
        List<BasicUserDetailsFromDir> users;

        // Get users from primary directory
        logger.debug("Get users from primary directory");
        // user-source.type is read again after the merge for the failure check, so both reads must
        // agree for the check to match the directory that was queried.
        if (OptionsUserSourceType.G_SUITE_LDAP.equals(OptionsUserSourceType.getEnum(_configManager.getString("user-source.type")))) {
            logger.debug("get users from multi-domain GSuite user source");
            primaryUsers = getUsersFromPrimaryUserDirectories(taskStatus);
        } else {
            primaryUsers = getUsersFromPrimaryUserDirectory(taskStatus);
        }
        logger.debug("Got {} from primary directory", primaryUsers.size());

        // A copy, so that filterUsers removing entries in place never shrinks primaryUsers; the
        // failure check below needs the unfiltered primary count.
        users = new ArrayList<>(primaryUsers);

        // Get users from the secondary directory, if enabled
        List<BasicUserDetailsFromDir> secondaryUsers = getSecondaryUsers(taskStatus);

        // Merge in the secondary users, if any
        if (!CollectionUtils.isEmpty(secondaryUsers)) {
            // When there are secondary users, the merge result replaces the copy and is the list
            // that gets filtered.
            users = userDirectoryMerger.merge(primaryUsers, secondaryUsers);
        }


        // Filter out users that should be ignored
        filterUsers(users);

        // An Active Directory source that returned no users is treated as a failed sync
        boolean primaryFailed = OptionsUserSourceType.WIN_AD.equals(
                OptionsUserSourceType.getEnum(_configManager.getString("user-source.type")))
                && (primaryUsers.isEmpty());
        // The secondary source counts as failed only when it is enabled, its configured type is
        // Active Directory and it returned no users.
        boolean secondaryFailed = _configManager.getBoolean("user-source.2.enabled")
                && OptionsUserSourceType.WIN_AD.equals(
                OptionsUserSourceType.getEnum(_configManager.getString("user-source.2.type")))
                && (secondaryUsers.isEmpty());

        // The exception carries the already filtered users, which the public syncUsers catch then
        // syncs anyway.
        if (primaryFailed || secondaryFailed) {
            throw new FailedUserSyncException(OptionsUserSourceType.WIN_AD, users, "Windows Active Directory sync failed", null);
        }

        logger.debug("Directory users after filter: {}", users.size());

        return users;
    }

    /**
     * Returns an empty immutable list when the secondary source is disabled. It returns null when
     * the factory has no secondary instance for a non-G_SUITE_LDAP type; the merge check in the
     * caller treats null as empty through CollectionUtils.isEmpty.
     */
    private List<BasicUserDetailsFromDir> getSecondaryUsers(TaskStatus taskStatus) {
        if (!_configManager.getBoolean("user-source.2.enabled")) {
            return List.of();
        }

        List<BasicUserDetailsFromDir> secondaryUsers = null;
        // A G Suite secondary source fetches users from all of its configured directories,
        // any other type uses the single secondary directory instance
        if (OptionsUserSourceType.G_SUITE_LDAP.equals(OptionsUserSourceType.getEnum(_configManager.getString("user-source.2.type")))) {
            secondaryUsers = getUsersFromSecondaryUserDirectories(taskStatus);
        } else {
            // Used only for non-G_SUITE_LDAP secondary types; the group filter comes from
            // user-source.2.group.
            UserDirectory ud2 = _userDirectoryFactory.getSecondaryInstance();
            if (ud2 != null) {
                logger.debug("Get users from secondary directory");
                reportSyncStatus(taskStatus, "UserSyncOperations.getting-all-users-secondary");
                secondaryUsers = getUsersFromUserDirectories(ud2,
                        _configManager.getLongString("user-source.2.group", ""), taskStatus);
                // Set the secondary directory related attributes, before we attempt to sync
                secondaryUsers.forEach(basicUserDetailsFromDir -> {
                    // Set generated fields
                    basicUserDetailsFromDir.setAsSecondaryUserSourceUser();
                    // Copies each user's external name into the secondary external name field, as
                    // the multi-directory secondary path also does. Card settings from
                    // populateUserCardInfo are never applied to secondary users.
                    basicUserDetailsFromDir.setSecondaryExternalUserName(basicUserDetailsFromDir.getExternalUserName());
                });
            }
        }
        return secondaryUsers;
    }

    private List<BasicUserDetailsFromDir> deduplicateUsers(@Nullable final TaskStatus taskStatus,
                                                           final List<BasicUserDetailsFromDir> users,
                                                           final List<BasicUserNameFromDir> allUsers) {
        logger.debug("Starting user duplication detection check: {} users in scope, {} users total...", users.size(),
                allUsers.size());

        Map<String, List<BasicUserNameFromDir>> usersByName = allUsers.stream().collect(
                Collectors.groupingBy(BasicUserNameFromDir::getUserName, LinkedHashMap::new, Collectors.toList()));

        Map<String, List<BasicUserNameFromDir>> allDuplicateUsers
                = usersByName.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        Set<String> inScopeUserNames = users.stream().map(BasicUserDetailsFromDir::getUserName).collect(Collectors.toSet());
        Map<String, List<BasicUserNameFromDir>> duplicateUsers
                = allDuplicateUsers.entrySet().stream()
                .filter(e -> inScopeUserNames.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (duplicateUsers.isEmpty()) {
            return users;
        }

        logger.info("Duplicate users detected: {}", duplicateUsers.size());
        duplicateUsers.forEach((key, value) -> logDuplicateUsers(taskStatus, value));

        return users.stream()
                .filter(user -> !duplicateUsers.containsKey(user.getUserName()))
                .collect(Collectors.toList());
    }

    private void logDuplicateUsers(@Nullable final TaskStatus taskStatus, final List<BasicUserNameFromDir> users) {
        List<String> userNames = users.stream().map(BasicUserNameFromDir::getUserNameInDir).collect(Collectors.toList());
        String userName = users.getFirst().getUserName();
        String duplicateUserNames = Joiner.on(", ").join(userNames);

        logger.warn(
                "User '{}' is a duplicate and will be ignored, also used in: {}.",
                userName, duplicateUserNames);

        reportSyncStatus(taskStatus, "UserSyncOperations.duplicate-users",
                userName, duplicateUserNames, userName);
    }

    /**
     * Card settings are applied to a non-empty result, which also marks each user as coming from
     * the primary source. The NONE warning is raised whether or not users came back.
     */
    private List<BasicUserDetailsFromDir> getUsersFromPrimaryUserDirectory(@Nullable TaskStatus taskStatus) {
        final UserDirectory ud = _userDirectoryFactory.getPrimaryInstance();
        final List<BasicUserDetailsFromDir> users = getUsersFromUserDirectories(
                ud,
                _configManager.getLongString("user-source.group", ""),
                taskStatus);

        if (userSourceTypeConfig.get().equals(OptionsUserSourceType.NONE)) {
            reportSyncStatus(taskStatus, "UserSyncOperations.user-source-not-configured");
            _applicationLogManager.logWarn(getClass(), "UserSyncOperations.user-source-not-configured", new String[0]);
        }

        // An empty result skips populateUserCardInfo, so the caller's emptiness check in the
        // failure test sees the same list.
        if (users.isEmpty()) {
            return users;
        }

        populateUserCardInfo(users);

        return users;
    }

    /**
     * Same steps as the single-directory version, but over every primary instance; used only for
     * G_SUITE_LDAP sources.
     */
    private List<BasicUserDetailsFromDir> getUsersFromPrimaryUserDirectories(TaskStatus taskStatus) {
        final List<UserDirectory> userDirectories = _userDirectoryFactory.getPrimaryInstances();
        final List<BasicUserDetailsFromDir> users = getUsersFromUserDirectories(
                userDirectories,
                _configManager.getLongString("user-source.group", ""),
                taskStatus);

        if (userSourceTypeConfig.get().equals(OptionsUserSourceType.NONE)) {
            reportSyncStatus(taskStatus, "UserSyncOperations.user-source-not-configured");
            _applicationLogManager.logWarn(getClass(), "UserSyncOperations.user-source-not-configured", new String[0]);
        }

        if (users.isEmpty()) {
            return users;
        }

        populateUserCardInfo(users);

        return users;
    }

    /**
     * Reads every secondary instance with the secondary group filter, then flags each user as
     * secondary and copies its external name into the secondary external name field.
     */
    private List<BasicUserDetailsFromDir> getUsersFromSecondaryUserDirectories(TaskStatus taskStatus) {
        final List<UserDirectory> userDirectories = _userDirectoryFactory.getSecondaryInstances();
        final List<BasicUserDetailsFromDir> users = getUsersFromUserDirectories(
                userDirectories,
                _configManager.getLongString("user-source.2.group", ""),
                taskStatus);

        // Set the secondary directory related attributes, before we attempt to sync
        users.forEach(BasicUserDetailsFromDir::setAsSecondaryUserSourceUser);
        users.forEach(u -> u.setSecondaryExternalUserName(u.getExternalUserName()));

        return users;
    }

    /**
     * Changes the directory users in place before they are synced. The card number is cleared
     * unless card updates are enabled, auto-generation lengths are set for the first and second
     * card IDs when configured, and every user is then marked as a primary-source user.
     */
    private void populateUserCardInfo(List<BasicUserDetailsFromDir> users) {
        boolean updateCardNumber = _configManager.getBoolean("user-source.update-user-details-card-id", false);
        boolean autoGenerateCardIdOnSync = _configManager.getBoolean("user-source.auto-generate-user-details-card-id", false);

        // Cancel the CardNumber if the updateCard setting is not true
        if (!updateCardNumber) {
            // Nulling the card number here means the later sync sees no card value from the
            // directory at all.
            for (BasicUserDetails user : users) {
                user.setCardNumber(null);
            }
        }
        if (autoGenerateCardIdOnSync) {
            int cardLength = _configManager.getInteger("user-source.auto-generate-card-id-length");
            for (BasicUserDetails user : users) {
                user.setCardLength(cardLength);
            }
        }

        String updateSecondaryCardIdMethod = _configManager.getString("user-source.second-card-id-sync-method");
        // Matches the method name case-insensitively, so "autogenerate" also selects
        // auto-generation of the second card ID.
        if (updateSecondaryCardIdMethod.equalsIgnoreCase("AUTOGENERATE")) {
            int cardLength = _configManager.getInteger("user-source.auto-generate-second-card-id-length");
            for (BasicUserDetails user : users) {
                user.setCardLength2(cardLength);
            }
        }

        users.forEach(BasicUserDetailsFromDir::setAsPrimaryUserSourceUser);
    }

    /**
     * With a group filter that is not the all-users group, only members of the listed groups are
     * fetched, but duplicate detection uses name info for the whole directory. Without a filter,
     * all users are fetched and their own name info is used. Duplicates are removed only when the
     * directory reports that it removes them.
     */
    private List<BasicUserDetailsFromDir> getUsersFromUserDirectories(final UserDirectory ud,
                                                                      final String groups, @Nullable final TaskStatus taskStatus) {
        final List<BasicUserDetailsFromDir> users;
        List<BasicUserNameFromDir> basicUserNameFromDir;
        boolean removesDuplicates = ud.removesDuplicates();

        // groups is a tab-separated list; a blank value or the all-users group name means no
        // filtering.
        if (!StringUtils.isBlank(groups) && !Group.isAllUsersGroupName(groups)) {
            logger.info("Getting users from user directory in groups: {}...", groups);
            users = getUniqueUsers(groups, ud);
            // Name info for the whole directory is needed because a member of the chosen groups
            // can clash with a user outside them.
            basicUserNameFromDir = removesDuplicates ? ud.getAllUserNameInfo() : Collections.emptyList();
        } else {
            logger.info("Getting all users from user directory...");
            users = ud.getAllUsers();
            basicUserNameFromDir = removesDuplicates
                    ? users.stream()
                    .map(BasicUserDetailsFromDir::getUserNameInfo)
                    .collect(Collectors.toList())
                    : Collections.emptyList();
        }

        return removesDuplicates ? deduplicateUsers(taskStatus, users, basicUserNameFromDir) : users;
    }

    /**
     * Runs the single-directory fetch on each directory in order and concatenates the results. The
     * LinkedHashSet then drops later entries equal to earlier ones while keeping first-seen order.
     */
    private List<BasicUserDetailsFromDir> getUsersFromUserDirectories(final List<UserDirectory> userDirectories,
                                                                      final String groups,
                                                                      @Nullable final TaskStatus taskStatus) {
        List<BasicUserDetailsFromDir> userDirectoriesUsers = new ArrayList<>();
        for (final UserDirectory userDirectory : userDirectories) {
            userDirectoriesUsers.addAll(getUsersFromUserDirectories(userDirectory, groups, taskStatus));
        }
        userDirectoriesUsers = new ArrayList<>(new LinkedHashSet(userDirectoriesUsers));
        return userDirectoriesUsers;
    }

    /**
     * Splits the list on tabs and keys members by username, so a user in two groups appears once,
     * with the details from the last group read. The result order follows the HashMap and is
     * unspecified. A null list gives an empty result.
     */
    private List<BasicUserDetailsFromDir> getUniqueUsers(@Nullable String groupList, UserDirectory ud) {
        logger.debug("Getting all users from groups: {} {}", groupList, ud);
        Map<String, BasicUserDetailsFromDir> users = new HashMap<>();
        if (groupList != null) {
            for (String group : groupList.split("\t")) {
                logger.debug("getUniqueUsers: group: {}", group);
                for (BasicUserDetailsFromDir userDetails : ud.getGroupMembers(group)) {
                    users.put(userDetails.getUserName(), userDetails);
                }
                logger.debug("Unique users so far: {}", users.size());
            }
        }

        return new ArrayList<>(users.values());
    }

    /**
     * Removes matching users from the given list in place. Entries in user-source.ignored-users
     * are comma-separated, lowercased and trimmed. A username is dropped on an exact match, on a
     * match after removing one leading underscore ("_scan" when "scan" is listed), or when a
     * "/.../" regex entry matches the whole name.
     */
    private void filterUsers(final List<? extends BasicUserDetails> users) {
        final String ignoredUsersStr = _configManager.getLongString("user-source.ignored-users", "");
        if (StringUtils.isBlank(ignoredUsersStr)) {
            return;
        }

        final List<String> ignoredUsersList = Arrays.asList(StringUtils.stripAll(ignoredUsersStr.toLowerCase().split(",")));
        final Set<String> ignoredUsersSet = new HashSet<>(ignoredUsersList);
        // Also removes the "/.../" entries from ignoredUsersSet, so regex text is never matched
        // literally below.
        final Set<Pattern> ignoredUsersRegex = createIgnorePatterns(ignoredUsersSet);

        Iterator<? extends BasicUserDetails> iter = users.iterator();
        while (iter.hasNext()) {
            BasicUserDetails u = iter.next();
            String userName = u.getUserName();
            // Filter out users that are in the ignore list
            if (ignoredUsersSet.contains(userName)) {
                // Removing through the iterator is what allows deletion during the loop; the list
                // passed in must support Iterator.remove.
                logger.debug("Ignoring OS user: {}", userName);
                iter.remove();
            } else if (userName.startsWith("_") && ignoredUsersSet.contains(userName.substring(1))) {
                logger.debug("Ignoring underscore OS user: {}", userName);
                iter.remove();
            } else {
                // matches() requires the whole name to match, so the pattern "svc.*" drops "svc01"
                // but not "mysvc".
                ignoredUsersRegex.stream()
                        .filter(pattern -> pattern.matcher(userName).matches())
                        .findFirst()
                        .ifPresent(pattern -> {
                            logger.debug("Ignoring OS user: {} Regex: {}", userName, pattern);
                            iter.remove();
                        });
            }
        }
    }

    /**
     * Takes each entry wrapped in slashes out of the given set and compiles its trimmed inner
     * text. Blank inner text is skipped, and a pattern that fails to compile is logged and left
     * out, so one bad entry does not stop the others.
     */
    private static Set<Pattern> createIgnorePatterns(final Set<String> ignoredUsersSet) {
        HashSet<Pattern> ignoredUsersRegex = new HashSet<>();
        Iterator<String> iter = ignoredUsersSet.iterator();
        while (iter.hasNext()) {
            String u = iter.next();
            // Check for regular expressions in the ignored user list
            if (u.startsWith("/") && u.endsWith("/")) {
                // Removing through the iterator is the only safe way to shrink the set mid-loop;
                // the caller relies on this change to its set.
                iter.remove();
                String re = StringUtils.trimToEmpty(u.substring(1, u.length() - 1));
                if (!re.isEmpty()) {
                    try {
                        Pattern p = Pattern.compile(re);
                        ignoredUsersRegex.add(p);
                    } catch (PatternSyntaxException pse) {
                        logger.error("Error parsing ignored user regex: {} Error: {}", re, pse.getMessage(), pse);
                    }
                }
            }
        }
        return ignoredUsersRegex;
    }

    @Override
    public void processBatchInternalUserImportFile(String importFilePath,
                                                   boolean overwriteExistingPasswords,
                                                   boolean overwriteExistingPINs,
                                                   @Nullable TaskStatus taskStatus,
                                                   boolean emailUserOnCreation) {
        // Internal users must be enabled before internal users can be imported.
        if (!_configManager.getBoolean("internal-users.enable")) {
            // Thrown before the file is opened, so nothing is imported when internal users are
            // disabled.
            throw new ServiceException("The internal user batch import was not run because the 'Internal Users' feature "
                    + "is not enabled.  To import internal users first enable the 'Internal Users' option. To import "
                    + "standard users standard user import.");
        }

        // Internal imports always allow creating users, and PIN and password overwriting follow
        // the caller's flags.
        processUserImportFile(importFilePath, true, overwriteExistingPasswords, overwriteExistingPINs,
                new InternalUserBatchImportFileDataProvider(), taskStatus, emailUserOnCreation);
    }

    @Override
    public void processBatchUserCardIDImportFile(String importFilePath, boolean overwriteExistingPINs, @Nullable TaskStatus taskStatus) {
        // The card import never creates users or overwrites passwords, and it uses the overload
        // without welcome emails.
        processUserImportFile(importFilePath, false, false, overwriteExistingPINs,
                new UserCardNumbersBatchImportFileDataProvider(), taskStatus);
    }

    @Override
    public void processBatchUserDataImportFile(String importFilePath, boolean createNewUsers,
                                               @Nullable TaskStatus taskStatus, Boolean emailUsersOnCreation) {
        // Standard data imports never overwrite existing passwords but always allow PIN
        // overwrites.
        processUserImportFile(importFilePath, createNewUsers,
                false, true, new BatchUserDataImportFileDataProvider(), taskStatus, emailUsersOnCreation);
    }

    @Override
    public void processBatchUserDataImportFile(BufferedReader reader, boolean createNewUsers,
                                               @Nullable TaskStatus taskStatus) {
        // The caller owns the reader; this path does not close it and sends no welcome emails.
        processUserImportFile(reader, createNewUsers, false, true,
                new BatchUserDataImportFileDataProvider(), taskStatus, false);
    }

    /**
     * Runs only on Windows. The stream is copied to a temporary .mdb file, the bundled converter
     * executable is run on it, and the converter's standard output is imported as standard user
     * data when it exits with 0. A non-zero exit logs its error output instead.
     */
    @Override
    public void importQuotaMdbFile(InputStream inputStream, boolean createNewUsers,
                                   @Nullable TaskStatus taskStatus) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            doErrorLog(taskStatus, "UserSyncOperations.cannot-convert-mdb-non-windows");
            return;
        }
        File tempMDB = null;
        try {
            // The temp file is needed because the converter takes a file path, not a stream.
            tempMDB = File.createTempFile("pcuserdb", ".mdb");
            FileOutputStream fos = new FileOutputStream(tempMDB);
            IOUtils.copy(inputStream, fos, true);
            // The backslash path is Windows-only, which the OS check above ensures.
            File converter = new File(ServerConfig.getInstance().getServerHome(), "\\bin\\win\\PCQuotaExport.exe");
            String[] cmd = new String[]{converter.getAbsolutePath(), tempMDB.getAbsolutePath()};
            StringBufferLineHandler errorHandler = new StringBufferLineHandler();
            StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();

            // Standard output and standard error go to separate buffers so that only standard
            // output is parsed as import lines.
            int exitCode = ProcessUtils.exec(cmd,
                    new ProcessUtils.LineStreamHandler(null, stdoutHandler,
                            errorHandler, StandardCharsets.UTF_8)
            );
            // Deleted before parsing because the output is already held in memory.
            tempMDB.delete();

            if (exitCode == 0) {
                BufferedReader reader = new BufferedReader(new StringReader(stdoutHandler.getStringBuffer().toString()));
                processUserImportFile(reader, createNewUsers, false, true,
                        new BatchUserDataImportFileDataProvider(), taskStatus, false);
            } else {
                doErrorLog(taskStatus, "UserSyncOperations.error-convert-mdb", errorHandler.getStringBuffer().toString());
            }

        } catch (Exception e) {
            // Any failure while copying, running or importing ends up here, and the temp file is
            // deleted if it was created.
            logger.error("Exception importing *.mdb file: ", e);
            doErrorLog(taskStatus, "UserSyncOperations.error-convert-mdb", String.valueOf(e.getMessage()));
            if (tempMDB != null) {
                tempMDB.delete();
            }
        }
    }

    /**
     * FileReader without a charset reads with the platform default charset.
     */
    private BufferedReader getUserImportFileReader(String importFilePath) throws FileNotFoundException {
        return new BufferedReader(new FileReader(importFilePath));
    }

    /**
     * The reader is closed by try-with-resources. The inner import catches its own exceptions, so
     * IOException here comes from opening or closing the file and is reported as unreadable.
     */
    private void processUserImportFile(String importFilePath, boolean createNewUsers,
                                       boolean overwriteExistingPasswords, boolean overwriteExistingPINs,
                                       UserBatchImportFileDataProvider dataProvider,
                                       @Nullable TaskStatus taskStatus, boolean emailUsersOnCreation) {
        try (BufferedReader reader = getUserImportFileReader(importFilePath)) {
            processUserImportFile(reader, createNewUsers, overwriteExistingPasswords, overwriteExistingPINs, dataProvider,
                    taskStatus, emailUsersOnCreation);
        } catch (IOException e) {
            doErrorLog(taskStatus, "UserSyncOperations.cant-read-file", importFilePath);
        }
    }

    /**
     * Same as the overload above but never sends welcome emails; used by the card ID import.
     */
    private void processUserImportFile(String importFilePath, boolean createNewUsers,
                                       boolean overwriteExistingPasswords, boolean overwriteExistingPINs,
                                       UserBatchImportFileDataProvider dataProvider,
                                       @Nullable TaskStatus taskStatus) {
        try (BufferedReader reader = getUserImportFileReader(importFilePath);) {
            processUserImportFile(reader, createNewUsers, overwriteExistingPasswords, overwriteExistingPINs, dataProvider,
                    taskStatus, false);
        } catch (IOException e) {
            doErrorLog(taskStatus, "UserSyncOperations.cant-read-file", importFilePath);
        }
    }

    /**
     * Processes the reader line by line. Each line is trimmed and skipped when blank or starting
     * with #, split on tabs, parsed by the data provider and validated. A missing user may be
     * created, the template fields are checked against the stored user, and one settings update
     * plus an optional balance change are applied. Per-line problems count as warnings and move on
     * to the next line; any other exception aborts the rest of the file.
     */
    @VisibleForTesting
    void processUserImportFile(BufferedReader reader, boolean createNewUsers,
                               boolean overwriteExistingPasswords, boolean overwriteExistingPINs,
                               UserBatchImportFileDataProvider dataProvider,
                               @Nullable TaskStatus taskStatus, boolean emailUsersOnCreation) {
        String s;
        String[] fields;
        UserBatchImportFileDataProvider.UserImportLine line;

        // The audit name comes from the calling thread's "USER" detail and falls back to
        // "[system]"; it is passed to every settings update.
        String auditUser = (String) ThreadDetails.getValue("USER");
        if (auditUser == null) {
            auditUser = "[system]";
        }

        // linesProcessed counts every physical line, including blanks and comments, so error
        // messages cite the real 1-based line number in the file.
        int linesProcessed = 0;
        int created = 0, updated = 0, warningsCount = 0;

        StopWatch stopWatch = new StopWatch("Import using data provider: "
                + dataProvider.getClass().getSimpleName());
        stopWatch.start();
        try {
            while ((s = reader.readLine()) != null) {
                linesProcessed++;

                // Blank and comment lines
                if (((s = StringUtils.trimToNull(s)) == null)
                        || (s.startsWith("#"))) {
                    continue;
                }

                // String.split drops trailing empty fields, so "u1\t\t" yields one field, and each
                // field is stripped of surrounding whitespace.
                fields = StringUtils.stripAll(s.split("\\t"));
                try {
                    // A parse failure, such as a bad balance or too many columns, becomes a
                    // warning with the line number and the line is skipped.
                    line = dataProvider.parseLine(fields);
                } catch (RuntimeException re) {
                    String msg = Messages.getString(getClass(), "UserSyncOperations.error-at-line",
                            new String[]{String.valueOf(linesProcessed), re.getMessage()});
                    logger.error(msg);
                    if (taskStatus != null) {
                        taskStatus.setMessage(msg);
                    }
                    warningsCount++;
                    continue;
                }
                boolean userCreated = false;
                boolean userUpdated = false;

                // The validation below works on the normalised name; a line whose first field is
                // "-" or empty ends up with a blank name and is rejected.
                String normalizedUsername = UserUtils.normaliseUsername(line.getUsername());
                if (StringUtils.isBlank(normalizedUsername)) {
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                            Messages.getString(getClass(), "UserSyncOperations.missing-required-value", new String[0]));
                    warningsCount++;
                    continue;
                }

                if (normalizedUsername.length() > MAX_IMPORT_USERNAME_LENGTH) {
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                            Messages.getString(getClass(), "UserSyncOperations.user-name-too-long", new String[0]));
                    warningsCount++;
                    continue;
                }

                // Usernames containing a comma are refused, since comma-separated lists elsewhere
                // would split them.
                if (normalizedUsername.contains(",")) {
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                            Messages.getString(getClass(), "UserSyncOperations.user-name-has-comma", new String[0]));
                    warningsCount++;
                    continue;
                }

                // A missing user is skipped silently when creation is off. When creation is on,
                // the template's internal flag decides between an internal user (with a password
                // check) and a standard user with no groups or initial credit.
                if (!_userManager.userExists(normalizedUsername)) {
                    if (!createNewUsers) {
                        continue;
                    }

                    // The card ID provider leaves this flag null, so it never selects the internal
                    // branch.
                    Boolean internal = line.getUserUpdateTemplate().getInternal();
                    if (internal != null && internal) {
                        // Only a non-blank password is checked: with a minimum of 8, a 6-character
                        // password rejects the line, while an empty password still creates the
                        // user.
                        String trimmedPassword = StringUtils.trimToEmpty(line.getUserUpdateTemplate().getPassword());
                        // If we're creating a password then make sure it's long enough;
                        // no strength test is performed for batch imports
                        if (StringUtils.isNotBlank(trimmedPassword)
                                && (trimmedPassword.length() < _internalUserManager.getMinPasswordLengthForUserCreation())) {
                            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                    Messages.getString(getClass(), "UserSyncOperations.user-password-too-short",
                                            new String[]{String.valueOf(_internalUserManager.getMinPasswordLengthForUserCreation())}));
                            warningsCount++;
                            continue;
                        }

                        // A failure to create the user is counted as a warning and the line is
                        // skipped before any other field is applied.
                        try {
                            _userManager.createInternalUserForBatchImport(normalizedUsername, line.getUserUpdateTemplate().getPassword());
                        } catch (Exception e) {
                            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                    "Error creating internal user: " + e.getMessage());
                            warningsCount++;
                            continue;
                        }
                    } else {
                        BasicUserDetails bud = new BasicUserDetails(normalizedUsername);
                        _userManager.createNewUserWithoutGroupsOrInitialCredit(bud);
                    }
                    // Marks the line so it counts as created, not updated, in the totals.
                    userCreated = true;
                }

                // Loads the user in its own transaction, and the attribute read happens before
                // that transaction ends. Every later comparison in this iteration reads from this
                // User object.
                User u = (User) _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () -> {
                    // Just checking that nothing gets optimised out here..
                    User user = _userManager.getUser(normalizedUsername);
                    user.getAttributes().getString("");
                    return user;
                });

                // Drops the internal flag when it already matches the stored user, so it does not
                // count as an update. For example, a standard import on a standard user clears it.
                if ((line.getUserUpdateTemplate().getInternal() != null)
                        && line.getUserUpdateTemplate().getInternal().equals(u.isInternal())) {
                    line.getUserUpdateTemplate().setInternal(null);
                }
                // The parsers set the external name to the raw first field, and it is dropped when
                // it already equals the stored value.
                if ((line.getUserUpdateTemplate().getExternalUserName() != null)
                        && line.getUserUpdateTemplate().getExternalUserName().equals(u.getExternalUserName())) {
                    line.getUserUpdateTemplate().setExternalUserName(null);
                }

                // Without overwriting, a password in the file is ignored for any user that already
                // has a non-blank internal password.
                if ((StringUtils.isNotBlank(line.getUserUpdateTemplate().getPassword()))
                        && !overwriteExistingPasswords
                        && StringUtils.isNotBlank(u.getAttributes().getString("internal-password").orElse(null))) {
                    line.getUserUpdateTemplate().setPassword(null);
                }

                // Card ID Number
                if ((StringUtils.isNotBlank(line.getUserUpdateTemplate().getCardNumber()))) {
                    // A card number equal to the stored one is dropped. One shorter than
                    // user.card-id-min-length (for example 4 characters when the minimum is 5) or
                    // one already held by another user is warned about and dropped, while the rest
                    // of the line is still applied.
                    if (line.getUserUpdateTemplate().getCardNumber().equals(u.getCardNumber())) {
                        line.getUserUpdateTemplate().setCardNumber(null);
                    } else if (line.getUserUpdateTemplate().getCardNumber().length() < _configManager.getInteger("user.card-id-min-length")) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.card-id-num-short",
                                        new String[]{normalizedUsername,
                                        String.valueOf(_configManager.getInteger("user.card-id-min-length"))}));
                        warningsCount++;
                        line.getUserUpdateTemplate().setCardNumber(null);
                    } else if (!_userManager.isCardNumberUnique(normalizedUsername, line.getUserUpdateTemplate().getCardNumber())) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.card-id-num-not-unique", new String[0]));
                        warningsCount++;
                        line.getUserUpdateTemplate().setCardNumber(null);
                    }
                }

                // Card ID Number 2
                if ((StringUtils.isNotBlank(line.getUserUpdateTemplate().getCardNumber2()))) {
                    // Second card number, checked the same way as the first but reported with its
                    // own message keys.
                    if (line.getUserUpdateTemplate().getCardNumber2().equals(u.getCardNumber2())) {
                        line.getUserUpdateTemplate().setCardNumber2(null);
                    } else if (line.getUserUpdateTemplate().getCardNumber2().length() < _configManager.getInteger("user.card-id-min-length")) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.card-id-num2-short",
                                        new String[]{normalizedUsername,
                                        String.valueOf(_configManager.getInteger("user.card-id-min-length"))}));
                        warningsCount++;
                        line.getUserUpdateTemplate().setCardNumber2(null);
                    } else if (!_userManager.isCardNumberUnique(normalizedUsername, line.getUserUpdateTemplate().getCardNumber2())) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.card-id-num2-not-unique", new String[0]));
                        warningsCount++;
                        line.getUserUpdateTemplate().setCardNumber2(null);
                    }
                }

                // Secondary Username (a.k.a. Username Alias)
                String secondaryUsernameInLine = line.getUserUpdateTemplate().getSecondaryUserName();
                // A non-blank alias is applied only when secondary user names are enabled and it
                // differs from the stored one. If another user already holds it, a warning is
                // raised and the alias is not written.
                if (StringUtils.isNotBlank(secondaryUsernameInLine)) {
                    // Only update the alias when secondary user names are enabled and the alias has changed
                    if (_configManager.getBoolean("secondary-user-name.enabled")
                            && !secondaryUsernameInLine.equals(u.getSecondaryUserName())) {
                        // When the conflicting value is the primary username of an existing user,
                        // the conflict is logged again and the template holds an empty alias,
                        // which clears this user's alias.
                        if (!_userManager.isUserNameUnique(normalizedUsername, secondaryUsernameInLine)) {
                            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                    Messages.getString(getClass(), "UserSyncOperations.user-name-alias-not-unique",
                                            new String[]{normalizedUsername, secondaryUsernameInLine}));
                            // Nil out any secondary username to avoid issues
                            line.getUserUpdateTemplate().setSecondaryUserName(null);
                            // Warn the administrator that the alias conflicts with another existing user
                            User otherUser = _userManager.getUser(secondaryUsernameInLine);
                            if (otherUser != null) {
                                doErrorLog(taskStatus, "UserSyncOperations.alias-not-updated-due-to-conflict",
                                        normalizedUsername, secondaryUsernameInLine);
                                // An empty value clears the user's secondary username, whereas null would leave
                                // it unchanged.
                                line.getUserUpdateTemplate().setSecondaryUserName("");
                            }
                            warningsCount++;
                        }
                    } else {
                        // Secondary user names are disabled or the alias is unchanged, so don't update it
                        line.getUserUpdateTemplate().setSecondaryUserName(null);
                    }
                }

                // Email
                if ((StringUtils.isNotBlank(line.getUserUpdateTemplate().getEmail()))) {
                    // An unchanged email is dropped; an email already used by another user raises
                    // a warning and is dropped.
                    if (line.getUserUpdateTemplate().getEmail().equals(u.getEmail())) {
                        line.getUserUpdateTemplate().setEmail(null);
                    } else if (!_userManager.isEmailUnique(normalizedUsername, line.getUserUpdateTemplate().getEmail())) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.email-id-not-unique",
                                        new String[]{line.getUserUpdateTemplate().getEmail()}));
                        warningsCount++;
                        line.getUserUpdateTemplate().setEmail(null);
                    }
                }

                // Other Emails
                List<String> otherEmailsTemplate = line.getUserUpdateTemplate().getOtherEmails();
                // The list is rebuilt with only non-blank addresses that no other user holds; each
                // rejected address adds one warning. A null list is left as it is, and an empty
                // list from a "-" field stays empty.
                if (otherEmailsTemplate != null) {
                    List<String> otherEmails = new ArrayList<>(otherEmailsTemplate.size());
                    for (String email : otherEmailsTemplate) {
                        if (StringUtils.isNotBlank(email)) {
                            if (!_userManager.isEmailUnique(normalizedUsername, email)) {
                                doErrorLog(taskStatus, "UserSyncOperations.error-at-line",
                                        String.valueOf(linesProcessed),
                                        Messages.getString(getClass(), "UserSyncOperations.email-id-not-unique",
                                                new String[]{email}));
                                warningsCount++;
                                continue;
                            }

                            otherEmails.add(email);
                        }
                    }

                    line.getUserUpdateTemplate().setOtherEmails(otherEmails);
                }

                // Card ID PIN
                if ((StringUtils.isNotBlank(line.getUserUpdateTemplate().getCardPIN()))) {
                    // An unchanged PIN is dropped. When overwriting is allowed, the new PIN must
                    // pass checkPinValidity. When it is not allowed, the PIN is dropped only if
                    // the user already has one, so a user without a PIN still receives it.
                    if (u.isCardPinMatch(line.getUserUpdateTemplate().getCardPIN())) {
                        // clear the PIN as it hasn't changed
                        line.getUserUpdateTemplate().setCardPIN(null);
                    } else if (overwriteExistingPINs) {
                        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(line.getUserUpdateTemplate().getCardPIN());
                        if (!validity.isValid()) {
                            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                    Messages.getString(getClass(), "UserSyncOperations.card-id-pin-invalid",
                                            new String[]{validity.getLocalizedName(Locale.getDefault())}));
                            warningsCount++;
                            line.getUserUpdateTemplate().setCardPIN(null);
                        }
                    } else if (u.isCardPin()) {
                        // Can't overwrite PIN and a PIN already exists so nil out the update
                        line.getUserUpdateTemplate().setCardPIN(null);
                    }
                }

                // An unchanged home directory is dropped. One that normalises to null is logged
                // and dropped, without adding to warningsCount.
                if ((StringUtils.isNotBlank(line.getUserUpdateTemplate().getHomeDirectory()))) {
                    if (line.getUserUpdateTemplate().getHomeDirectory().equals(u.getHomeDirectory())) {
                        line.getUserUpdateTemplate().setHomeDirectory(null);
                    } else if (UserUtils.normaliseUserHomeDirectory(line.getUserUpdateTemplate().getHomeDirectory()) == null) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.home-invalid",
                                        new String[]{line.getUserUpdateTemplate().getHomeDirectory()}));
                        line.getUserUpdateTemplate().setHomeDirectory(null);
                    }
                }

                // The update runs only when at least one field survived the checks above. A
                // failure is a warning, and the balance below is still applied.
                if (line.getUserUpdateTemplate().containsUpdates()) {
                    try {
                        _userManager.updateSettingsTxn(line.getUsername(), auditUser, line.getUserUpdateTemplate());
                        userUpdated = true;
                    } catch (Exception e) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                                Messages.getString(getClass(), "UserSyncOperations.update-failed",
                                        new String[]{e.getMessage()}));
                        warningsCount++;
                    }
                }

                // A balance column always marks the user as updated, even when the value equals
                // the current balance. It is written through setBalanceTxn as an ADJUST
                // transaction with an empty comment.
                if (line.getBalance() != null) {
                    long userAcctId = _accountManager.getUserAccount(normalizedUsername, AccountTypeEnum.USER).getId();
                    _creditSourceManager.setBalanceTxn(userAcctId, line.getBalance(), AccountTransactionType.ADJUST, "");
                    userUpdated = true;
                }

                // A created user counts only as created, even when fields or a balance were also
                // applied.
                if (userCreated) {
                    created++;
                } else if (userUpdated) {
                    updated++;
                }

                if ((linesProcessed % REPORT_STATUS_ITERATIONS) == 0) {
                    String msg = Messages.getString(getClass(), "UserSyncOperations.import-progress",
                            new String[]{String.valueOf(linesProcessed), String.valueOf(created), String.valueOf(updated)});
                    stopWatch.split(msg);
                    logger.debug(msg);
                    if (taskStatus != null) {
                        taskStatus.setMessage(msg);
                    }
                }

                // If we've created a new user...
                if (userCreated && emailUsersOnCreation) {
                    // Check if we have an email for the user
                    if (StringUtils.isNotBlank(line.getUserUpdateTemplate().getEmail())) {

                        // These values are read after validation, so an email nulled as a
                        // duplicate skips the mail, and a password dropped earlier is absent.
                        String email = line.getUserUpdateTemplate().getEmail();
                        String fullName = line.getUserUpdateTemplate().getFullName();
                        String username = UserUtils.normaliseUsername(line.getUsername());
                        String password = line.getUserUpdateTemplate().getPassword();
                        String idNumber = line.getUserUpdateTemplate().getCardNumber();
                        String pinCode = line.getUserUpdateTemplate().getCardPIN();

                        // If we are creating an internal user, use the configured body
                        if (dataProvider instanceof InternalUserBatchImportFileDataProvider) {
                            // Internal-user imports use the configured confirmation template
                            // filled from notificationData and the stored user, and the PIN is
                            // replaced by a fixed mask whenever one is set.
                            String template = _configManager.getLongString("internal-users.confirmation-email.template", "");


                            Map<String, Object> notificationData = new HashMap<>();
                            notificationData.put("password", StringUtils.isNotBlank(password) ? password : "");
                            notificationData.put("full_name", StringUtils.isNotBlank(fullName) ? fullName : "");
                            notificationData.put("id_num", StringUtils.isNotBlank(idNumber) ? idNumber : "");
                            notificationData.put("id_pin", StringUtils.isNotBlank(pinCode) ? "****" : "");

                            // Send the email
                            notificationManager.queueEmailNotification(
                                    email,
                                    NotificationUtils.formatMessage(_configManager, creditUtilities, template, u, notificationData),
                                    null);

                        } else { // If we are creating a user via another process (any other than internal user), use generic message
                            // If custom subject is not configured, use the default
                            String subject = _configManager.getString("notify.mail.subject");
                            // Other imports use the generic creation message, and the subject
                            // falls back to the default message when notify.mail.subject is blank;
                            // each blank value in the body shows as "-".
                            if (StringUtils.isBlank(subject)) {
                                subject = Messages.getString(getClass(), "UserSyncOperations.user-creation-email-subject",
                                        new String[0]);
                            }

                            // Send the email
                            notificationManager.queueEmailNotification(
                                    email,
                                    Messages.getString(getClass(), "UserSyncOperations.user-creation-email-body",
                                            new String[]{StringUtils.isNotBlank(fullName) ? fullName : "-",
                                            StringUtils.isNotBlank(username) ? username : "-",
                                            StringUtils.isNotBlank(password) ? password : "-",
                                            StringUtils.isNotBlank(idNumber) ? idNumber : "-",
                                            StringUtils.isNotBlank(pinCode) ? pinCode : "-"}),
                                    subject
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached by reader failures or exceptions not caught per line. Lines already handled
            // stay applied, and the method returns without writing the summary.
            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed),
                    "Error processing import file: " + e.getMessage());
            logger.error("Error processing import file", e);
            return;
        }

        // The summary reports lines read, users created and users updated, and its log level is
        // WARNING when any warnings occurred, otherwise INFORMATION.
        stopWatch.split("done");
        StringBuilder msg = new StringBuilder(Messages.getString(getClass(), "UserSyncOperations.finished-import",
                new String[]{String.valueOf(linesProcessed),
                String.valueOf(created), String.valueOf(updated)}));
        if (warningsCount > 0) {
            msg.append("  ");
            msg.append(Messages.getString(getClass(), "UserSyncOperations.encountered-errors",
                    new String[]{String.valueOf(warningsCount)}));
            logger.error(msg.toString());
            _applicationLogManager.logRaw("", ApplicationLogLevelEnum.WARNING, msg.toString());
        } else {
            logger.info(msg.toString());
            _applicationLogManager.logRaw("", ApplicationLogLevelEnum.INFORMATION, msg.toString());
        }

        if (taskStatus != null) {
            taskStatus.setMessage(msg.toString());
        }
        stopWatch.stop();
        stopWatch.logResultsIfEnabled(logger);
    }

    /**
     * Sends one message key and its arguments to three places: the error log, the task status and
     * the application log.
     */
    private void doErrorLog(@Nullable TaskStatus taskStatus, String key, String... args) {
        logger.error(Messages.getString(getClass(), key, args));
        reportSyncStatus(taskStatus, key, args);
        _applicationLogManager.logError(getClass(), key, args);
    }

    /**
     * Shared by all sync and import paths. Messages are always resolved against this class's
     * message bundle and logged at debug level, and a null taskStatus only skips the status
     * update.
     */
    static void reportSyncStatus(@Nullable TaskStatus taskStatus, String messageKey, String... args) {
        String message = Messages.getString(UserSyncOperationsImpl.class, messageKey, args);
        logger.debug(message);
        if (taskStatus != null) {
            taskStatus.setMessage(message);
        }
    }

    /**
     * This class parses rows in the batch import file into normalized UserUpdateTemplate and balance values.
     */
    public abstract static class UserBatchImportFileDataProvider {

        /**
         * Implementations map one line's stripped tab fields to a username, a template and an
         * optional balance. Any RuntimeException they throw becomes a per-line warning in the
         * import loop.
         */
        public abstract UserImportLine parseLine(String[] fields) throws IllegalArgumentException;

        /*
         * RuntimeExceptions are thrown for invalid values allowing the import to proceed with warnings
         */

        /**
         * @return String representing field value or null if it should be skipped
         */
        @Nullable
        String parseStringField(String value) {
            // Three outcomes: blank becomes null, meaning leave the value unchanged; "-" becomes
            // an empty string, meaning clear it; anything else is passed through sanitiseString.
            if (StringUtils.isBlank(value)) {
                return null;
            }
            // A single dash stands for an explicitly empty value.
            if (value.equals("-")) {
                return "";
            }
            return StringDataUtils.sanitiseString(value);
        }

        /**
         * @return Double representing field value or null if it should be skipped
         */
        Double parseDoubleField(String value) throws NumberFormatException {
            // Blank gives null, meaning no balance change. "12.5" gives 12.5 and "1e3" gives
            // 1000.0. Text that is not a number is rethrown with a localised message that the
            // import loop reports for the line.
            if (StringUtils.isBlank(value)) {
                return null;
            }
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException nfe) {
                String msg = Messages.getString(getClass(), "UserSyncOperations.invalid-double", new String[]{value});
                throw new NumberFormatException(msg);
            }
        }

        /**
         * @return Boolean representing field value or null if it should be skipped
         */
        Boolean parseBooleanField(String value) throws IllegalArgumentException {
            if (StringUtils.isBlank(value)) {
                return null;
            }

            // Lowercased first, so "Y", "Yes" and "TRUE" are accepted; anything outside the eight
            // listed words, such as "1", throws.
            value = value.toLowerCase();

            if (value.equals("y") || value.equals("yes")
                    || value.equals("t") || value.equals("true")) {
                return true;
            } else if (value.equals("n") || value.equals("no")
                    || value.equals("f") || value.equals("false")) {
                return false;
            } else {
                String msg = Messages.getString(getClass(), "UserSyncOperations.invalid-boolean", new String[]{value});
                throw new IllegalArgumentException(msg);
            }
        }

        /**
         * @return String representing field value or null if it should be skipped
         */
        String parseEmailField(String value) throws IllegalArgumentException {
            // After the string rules, a value must have exactly one '@' that is neither first nor
            // last: "a@b" passes, while "@b", "a@" and "a@b@c" throw. An empty value from "-" and
            // a null from a blank field are returned unchecked.
            value = parseStringField(value);
            if (StringUtils.isNotBlank(value)) {
                int atIndex = value.indexOf('@');
                if ((atIndex <= 0) || (atIndex == (value.length() - 1)) || (atIndex != value.lastIndexOf('@'))) {
                    String msg = Messages.getString(getClass(), "UserSyncOperations.invalid-email", new String[]{value});
                    throw new IllegalArgumentException(msg);
                }
            }
            return value;
        }

        List<String> parseEmailFields(String value) {
            // Blank gives null and "-" gives an empty list. Otherwise each comma-separated piece
            // is trimmed and validated, so one bad address rejects the whole line. An empty piece,
            // as in "a@b,,c@d", adds a null entry that the import loop later skips.
            List<String> emails = null;
            value = parseStringField(value);
            if (value != null) {
                emails = new ArrayList<>();
                if (!value.isEmpty()) {
                    String[] emailStrs = value.split(",");
                    for (String emailStr : emailStrs) {
                        String parsedEmail = parseEmailField(emailStr.trim());
                        emails.add(parsedEmail);
                    }
                }
            }
            return emails;
        }

        public static class UserImportLine {
            /**
             * The username exactly as parsed from the first column; the import loop normalises it
             * itself.
             */
            private final String _username;
            private final UserUpdateTemplate _userUpdateTemplate;
            /**
             * Null means the line had no balance, so the account is not touched.
             */
            private final Double _balance;

            UserImportLine(String username, UserUpdateTemplate userUpdateTemplate,
                           @Nullable Double balance) {
                _username = username;
                _userUpdateTemplate = userUpdateTemplate;
                _balance = balance;
            }

            public String getUsername() {
                return _username;
            }

            UserUpdateTemplate getUserUpdateTemplate() {
                return _userUpdateTemplate;
            }

            @Nullable
            public Double getBalance() {
                return _balance;
            }
        }
    }

    /**
     * This class handles batch import files containing standard users.
     */
    public static class BatchUserDataImportFileDataProvider extends UserBatchImportFileDataProvider {
        private static final int MIN_FIELDS_LENGTH = 1;
        /**
         * Fourteen columns in the order of the indexes below. Shorter lines are allowed and leave
         * their missing columns unchanged, while a line with a fifteenth field is rejected.
         */
        private static final int MAX_FIELDS_LENGTH = 14;
        private static final int USER_NAME_IX = 0;
        private static final int BALANCE_IX = 1;
        private static final int RESTRICTED_IX = 2;
        private static final int FULL_NAME_IX = 3;
        private static final int EMAIL_IX = 4;
        private static final int DEPARTMENT_IX = 5;
        private static final int OFFICE_IX = 6;
        private static final int CARD_ID_NUMBER_IX = 7;
        private static final int CARD_ID_PIN_IX = 8;
        private static final int NOTES_IX = 9;
        private static final int CARD_ID_NUMBER2_IX = 10;
        private static final int OTHER_EMAILS_IX = 11;
        private static final int USERNAME_ALIAS_IX = 12;
        private static final int HOME_IX = 13;

        @Override
        public UserImportLine parseLine(String[] fields) throws IllegalArgumentException {
            // Sanity checks on fields
            if ((fields.length < MIN_FIELDS_LENGTH) || (fields.length > MAX_FIELDS_LENGTH)) {
                logger.error("Invalid number of fields in import file (found {}), skipping line", fields.length);
                String msg = Messages.getString(getClass(), "UserSyncOperations.invalid-num-fields", new String[0]);
                throw new IllegalArgumentException(msg);
            }

            String username = null;
            UserUpdateTemplate userUpdateTemplate = new UserUpdateTemplate();
            Double balance = null;

            // Every standard-import line asks for a non-internal user; the import loop drops this
            // flag when the stored user already matches.
            userUpdateTemplate.setInternal(false);
            // Fields are parsed column by column, and an exception from any column rejects the
            // whole line before anything is applied.
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case USER_NAME_IX:
                        // The first column fills both the username and the external name, so the
                        // stored external name follows the raw file value.
                        username = parseStringField(fields[i]);
                        // User name, don't save if it matches normalized username
                        userUpdateTemplate.setExternalUserName(username);
                        break;
                    case BALANCE_IX:
                        // Balance
                        balance = parseDoubleField(fields[i]);
                        break;
                    case RESTRICTED_IX:
                        // Restricted Flag
                        userUpdateTemplate.setRestriction(parseBooleanField(fields[i]));
                        break;
                    case FULL_NAME_IX:
                        // Full Name
                        userUpdateTemplate.setFullName(parseStringField(fields[i]));
                        break;
                    case EMAIL_IX:
                        // Email address
                        userUpdateTemplate.setEmail(parseEmailField(fields[i]));
                        break;
                    case DEPARTMENT_IX:
                        // Department
                        userUpdateTemplate.setDepartment(parseStringField(fields[i]));
                        break;
                    case OFFICE_IX:
                        // Office
                        userUpdateTemplate.setOffice(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER_IX:
                        // Card ID number
                        userUpdateTemplate.setCardNumber(parseStringField(fields[i]));
                        break;
                    case CARD_ID_PIN_IX:
                        // Card ID PIN
                        userUpdateTemplate.setCardPIN(parseStringField(fields[i]));
                        break;
                    case NOTES_IX:
                        // Notes
                        userUpdateTemplate.setNotes(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER2_IX:
                        // Card ID number 2
                        userUpdateTemplate.setCardNumber2(parseStringField(fields[i]));
                        break;
                    case OTHER_EMAILS_IX:
                        // Other emails (comma separated)
                        userUpdateTemplate.setOtherEmails(parseEmailFields(fields[i]));
                        break;
                    case USERNAME_ALIAS_IX:
                        // Username alias/secondary username
                        userUpdateTemplate.setSecondaryUserName(parseStringField(fields[i]));
                        break;
                    case HOME_IX:
                        // Home directory
                        userUpdateTemplate.setHomeDirectory(parseStringField(fields[i]));
                        break;
                    default:
                        break;
                }
            }

            return new UserImportLine(username, userUpdateTemplate, balance);
        }
    }

    /**
     * This class handles batch import files containing internal user account information.
     */
    public static class InternalUserBatchImportFileDataProvider extends UserBatchImportFileDataProvider {
        private static final int MIN_FIELDS_LENGTH = 1;
        /**
         * Thirteen columns: a plain-text password is inserted after the username, and there are no
         * other-email or alias columns.
         */
        private static final int MAX_FIELDS_LENGTH = 13;
        private static final int USER_NAME_IX = 0;
        private static final int PASSWORD_IX = 1;
        private static final int BALANCE_IX = 2;
        private static final int RESTRICTED_IX = 3;
        private static final int FULL_NAME_IX = 4;
        private static final int EMAIL_IX = 5;
        private static final int DEPARTMENT_IX = 6;
        private static final int OFFICE_IX = 7;
        private static final int CARD_ID_NUMBER_IX = 8;
        private static final int CARD_ID_PIN_IX = 9;
        private static final int NOTES_IX = 10;
        private static final int CARD_ID_NUMBER2_IX = 11;
        private static final int HOME_IX = 12;


        @Override
        public UserImportLine parseLine(String[] fields) throws IllegalArgumentException {
            // Sanity checks on fields
            if ((fields.length < MIN_FIELDS_LENGTH) || (fields.length > MAX_FIELDS_LENGTH)) {
                logger.error("Invalid number of fields in import file (found {}), skipping line", fields.length);
                String msg = Messages.getString(getClass(), "UserSyncOperations.invalid-num-fields", new String[0]);
                throw new IllegalArgumentException(msg);
            }

            String username = null;
            UserUpdateTemplate userUpdateTemplate = new UserUpdateTemplate();
            Double balance = null;

            // Marks every line as internal, which sends new users into the internal creation
            // branch with the password check.
            userUpdateTemplate.setInternal(true);
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case USER_NAME_IX:
                        username = parseStringField(fields[i]);
                        // User name, don't save if it matches normalized username
                        userUpdateTemplate.setExternalUserName(username);
                        break;
                    case PASSWORD_IX:
                        // PlainText Password
                        userUpdateTemplate.setPassword(parseStringField(fields[i]));
                        break;
                    case BALANCE_IX:
                        // Balance
                        balance = parseDoubleField(fields[i]);
                        break;
                    case RESTRICTED_IX:
                        // Restricted Flag
                        userUpdateTemplate.setRestriction(parseBooleanField(fields[i]));
                        break;
                    case FULL_NAME_IX:
                        // Full Name
                        userUpdateTemplate.setFullName(parseStringField(fields[i]));
                        break;
                    case EMAIL_IX:
                        // Email address
                        userUpdateTemplate.setEmail(parseEmailField(fields[i]));
                        break;
                    case DEPARTMENT_IX:
                        // Department
                        userUpdateTemplate.setDepartment(parseStringField(fields[i]));
                        break;
                    case OFFICE_IX:
                        // Office
                        userUpdateTemplate.setOffice(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER_IX:
                        // Card ID number
                        userUpdateTemplate.setCardNumber(parseStringField(fields[i]));
                        break;
                    case CARD_ID_PIN_IX:
                        // Card ID PIN
                        userUpdateTemplate.setCardPIN(parseStringField(fields[i]));
                        break;
                    case NOTES_IX:
                        // Notes
                        userUpdateTemplate.setNotes(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER2_IX:
                        // Card ID number 2
                        userUpdateTemplate.setCardNumber2(parseStringField(fields[i]));
                        break;
                    case HOME_IX:
                        // Home Directory
                        userUpdateTemplate.setHomeDirectory((parseStringField(fields[i])));
                        break;
                    default:
                        break;
                }
            }

            return new UserImportLine(username, userUpdateTemplate, balance);
        }
    }

    /**
     * This class handles batch import files containing only card information (card number, card pin and card id2).
     */
    public static class UserCardNumbersBatchImportFileDataProvider extends UserBatchImportFileDataProvider {
        private static final int MIN_FIELDS_LENGTH = 1;
        /**
         * Four columns: username, card number, PIN and second card number. The internal flag and
         * balance are never set, so lines only update card details.
         */
        private static final int MAX_FIELDS_LENGTH = 4;
        private static final int USER_NAME_IX = 0;
        private static final int CARD_ID_NUMBER_IX = 1;
        private static final int CARD_ID_PIN_IX = 2;
        private static final int CARD_ID_NUMBER2_IX = 3;

        @Override
        public UserImportLine parseLine(String[] fields) throws IllegalArgumentException {
            // Sanity checks on fields
            if ((fields.length < MIN_FIELDS_LENGTH) || (fields.length > MAX_FIELDS_LENGTH)) {
                throw new IllegalArgumentException(Messages.getString(getClass(), "UserSyncOperations.invalid-num-fields",
                        new String[0]));
            }

            String username = null;
            UserUpdateTemplate userUpdateTemplate = new UserUpdateTemplate();

            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case USER_NAME_IX:
                        username = parseStringField(fields[i]);
                        userUpdateTemplate.setExternalUserName(username);
                        break;
                    case CARD_ID_NUMBER_IX:
                        userUpdateTemplate.setCardNumber(parseStringField(fields[i]));
                        break;
                    case CARD_ID_PIN_IX:
                        userUpdateTemplate.setCardPIN(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER2_IX:
                        userUpdateTemplate.setCardNumber2(parseStringField(fields[i]));
                        break;
                    default:
                        break;
                }
            }

            return new UserImportLine(username, userUpdateTemplate, null);
        }
    }

    /**
     * This class is thrown when user sync is failed for some reason
     */
    public static class FailedUserSyncException extends RuntimeException {

        private static final long serialVersionUID = 5771028175318427175L;

        /**
         * Source type named in the message and returned to callers; syncUsers copies it into the
         * rethrown exception.
         */
        private final OptionsUserSourceType userSourceType;
        /**
         * Holds its own copy of the directory users, so later changes to the caller's list do not
         * affect it.
         */
        private final List<BasicUserDetailsFromDir> userDetailsFromDir = new ArrayList<>();
        private String customCause = "";
        private final List<Long> userIds = new ArrayList<>();

        /**
         * A null cause keeps the empty default, and null or empty IDs leave the ID list empty.
         */
        public FailedUserSyncException(OptionsUserSourceType userSourceType, List<BasicUserDetailsFromDir> userDetails,
                                       @Nullable String cause, @Nullable List<Long> userIds) {
            this.userSourceType = userSourceType;
            this.userDetailsFromDir.addAll(userDetails);
            if (cause != null) {
                this.customCause = cause;
            }
            if (userIds != null && !userIds.isEmpty()) {
                this.userIds.addAll(userIds);
            }
        }

        /**
         * Builds the message from the source type name, the number of directory users carried, and
         * the custom cause when one is set, followed by the superclass message.
         */
        @Override
        public String getMessage() {
            String superMessage = super.getMessage();
            return "User source type: " + userSourceType.getName()
                    + ". Found users number: " + userDetailsFromDir.size()
                    + (StringUtils.isEmpty(customCause) ? ". " : (customCause + ". "))
                    + superMessage;
        }

        public OptionsUserSourceType getUserSourceType() {
            return userSourceType;
        }

        /**
         * Returns the exception's own list, not a copy, so callers that modify it change what the
         * exception holds.
         */
        public List<BasicUserDetailsFromDir> getUserDetailsFromDir() {
            return userDetailsFromDir;
        }

        public String getCustomCause() {
            return customCause;
        }

        public List<Long> getUserIds() {
            return userIds;
        }

    }

}

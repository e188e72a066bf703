/*
 * Synchronises database users and groups with one or two user directories, and imports user data
 * from tab-separated text. syncUsers takes the merged, filtered list from
 * getAllUsersFromUserDirectory, deletes database users that are missing from it, creates new users
 * and patches changed details. syncGroup reconciles one group's members in the same way. The
 * import entry points open a reader and pass it, together with a data provider that turns each
 * line's fields into a UserImportLine, to the shared processUserImportFile loop;
 * importQuotaMdbFile first converts an MDB upload with an external program on Windows. Progress
 * and errors go through reportSyncStatus and doErrorLog to the server log, the optional TaskStatus
 * and the application log.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserSyncOperations;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSyncOperationsImpl extends ServiceBase implements UserSyncOperations {
    private static final Log logger = LogFactory.getLog(UserSyncOperationsImpl.class);

    /**
     * A progress message and a stopwatch split are emitted each time a running counter reaches a
     * multiple of this value, for example after the 1000th and the 2000th deletion.
     */
    private static final int REPORT_STATUS_ITERATIONS = 1000;

    /**
     * Import lines whose normalised user name is longer than this are skipped with a warning; a
     * name of exactly 50 characters is still accepted.
     */
    private static final int MAX_IMPORT_USERNAME_LENGTH = 50;

    // ------------------------------------------------------------------------

    public UserSyncOperationsImpl() {
        super();
    }

    // ------------------------------------------------------------------------

    private AccountManager _accountManager;
    /**
     * Collaborators are set through the public setters below. The methods read them through the
     * getters and do not check them for null.
     */
    private UserManager _userManager;
    private GroupManager _groupManager;
    private UserDirectoryFactory _userDirectoryFactory;
    private ConfigManager _configManager;

    // ------------------------------------------------------------------------

    public List<Long> syncUsers(boolean removeUsers, boolean updateUserDetails, TaskStatus taskStatus) {
        // Returns the database ids of the users created in this run, in directory-list order. The
        // method reads both user lists once and optionally deletes database users that are missing
        // from the directory. It then walks the directory list, creating or updating users, and
        // finally stores the resulting user count in the "stats.user-count" setting.
        List<Long> newUserIds = new ArrayList<Long>();

        logger.debug("Sync users with user directory - removeUsers: " + removeUsers + " updateUsers: "
                + updateUserDetails);

        // For diagnostics...
        StopWatch stopWatch = new StopWatch("syncUsers");
        stopWatch.start();

        // Get current user names from dir and from database...

        List<BasicUserDetails> dirUserList = getAllUsersFromUserDirectory(taskStatus);
        stopWatch.split("got users from dir. Count: " + dirUserList.size());

        // The directory list already has ignored users removed, and card numbers cleared where a
        // source does not own them, so both settings shape everything below.
        reportSyncStatus(taskStatus, "UserSyncOperations.getting-existing-users");

        List<BasicUserDetailsFromDB> existingUserList = getUserManager().getAllUsersBasicDetails();
        stopWatch.split("got users from DB. Count: " + existingUserList.size());

        logger.debug("Directory contains " + dirUserList.size() + " users, database contains: "
                + existingUserList.size());

        // ----------------------------------------------------------------------

        int numberRemoved = 0;

        // Removal compares exact user names against the directory list and keeps internal users
        // even when the directory lacks them. Example: the database holds alice, bob and the
        // internal user guest, and the directory holds only alice; the result is one deletion,
        // bob.
        if (removeUsers) {
            List<String> removedUsers = new ArrayList<String>();

            reportSyncStatus(taskStatus, "UserSyncOperations.removing-users");

            // A set of directory names makes each membership check constant-time while the
            // database list is scanned.
            Set<String> dirUserNames = new HashSet<String>(dirUserList.size());
            for (BasicUserDetails user : dirUserList) {
                dirUserNames.add(user.getUserName());
            }

            for (BasicUserDetailsFromDB existingUser : existingUserList) {
                // Skip internal... we don't touch those...
                if (existingUser.isInternal()) {
                    continue;
                }

                String existingUserName = existingUser.getUserName();
                if (!dirUserNames.contains(existingUserName)) {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Deleting user with username: " + existingUserName);
                        }

                        // Delete user...
                        getUserManager().deleteUser(existingUserName);

                        removedUsers.add(existingUserName);

                        numberRemoved++;

                        if (numberRemoved % REPORT_STATUS_ITERATIONS == 0) {
                            stopWatch.split("Removed: " + numberRemoved);
                            reportSyncStatus(taskStatus, "UserSyncOperations.delete-user-progress",
                                    String.valueOf(numberRemoved));
                        }
                    } catch (Exception e) {
                        // A failed delete is logged and skipped. That user is not counted in
                        // numberRemoved or listed in removedUsers, and the loop moves on to the
                        // next user.
                        logger.error("Unable to delete user: " + existingUserName, e);
                    }
                }
            }

            // The summary is reported only when something was deleted. The individual names go to
            // the info log, not to the task status.
            if (numberRemoved > 0) {
                reportSyncStatus(taskStatus, "UserSyncOperations.removed-users", Integer.toString(numberRemoved));

                logger.info("Removed " + numberRemoved + " users during user/group sync: " + removedUsers);
            }
        }

        stopWatch.split("completed remove. Removed: " + numberRemoved);

        // ----------------------------------------------------------------------

        reportSyncStatus(taskStatus, "UserSyncOperations.adding-users");

        // numberErrored counts failed creations only. A failure while updating an existing user
        // ends in the outer catch below and is not counted here.
        int numberAdded = 0;
        int numberErrored = 0;
        int numberUpdated = 0;

        // Create map of existing user names to user details
        Map<String, BasicUserDetails> existingUserMap = new HashMap<String, BasicUserDetails>(existingUserList.size());
        // Maps every valid card number, primary or secondary, to its holder so that new users can
        // be checked for collisions in memory. Blank cards and the "-" placeholder are left out.
        // Both maps are built from the list read before removal, so users deleted above are still
        // in them.
        Map<String, BasicUserDetails> existingCards = new HashMap<String, BasicUserDetails>(existingUserList.size());

        for (BasicUserDetailsFromDB existingUser : existingUserList) {
            existingUserMap.put(existingUser.getUserName(), existingUser);
            
            // Add to map of existing cards, so we can verify uniqueness when updating
            // cards...
            if (hasPrimaryCardNo(existingUser)) {
                existingCards.put(existingUser.getCardNumber(), existingUser);
            }
            if (hasSecondaryCardNo(existingUser)) {
                existingCards.put(existingUser.getCardNumber2(), existingUser);
            }
            
        }

        // Directory users are handled in list order. After a secondary merge, that is the
        // name-sorted order produced by getAllUsersFromUserDirectory.
        for (BasicUserDetails dirUser : dirUserList) {
            String dirUserName = dirUser.getUserName();
            try {
                // The lookup is by exact user name, the same key used for deletion above.
                BasicUserDetails existingUser = existingUserMap.get(dirUserName);

                if (existingUser == null) {
                    // User doesn't exist, create it...

                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating user with ext username: " + dirUserName);
                    }

                    // A primary card already held by any known user, including one created earlier
                    // in this loop, is blanked before the insert. The user is still created, just
                    // without that card.
                    try {
                        // Before we create the user and update all the other details, we should
                        // verify that the card number is unique...
                        if (hasPrimaryCardNo(dirUser) && existingCards.containsKey(dirUser.getCardNumber())) {
                            logNonUniqueCardWarning(taskStatus, dirUser, true);
                            // Need to remove the card number on this user obj so that it doesn't get
                            // added when we create the user in the db
                            dirUser.setCardNumber("");
                        }
                        // Creates only the user record; no group membership and no starting credit
                        // are set here.
                        long id = getUserManager().createNewUserWithoutGroupsOrInitialCredit(dirUser);

                        // Add user to the internal map so we don't try add again...
                        // Not to be confused with the existing users...  
                        // This just avoids sync'ing duplicate users from db.
                        existingUserMap.put(dirUserName, dirUser);
                        
                        // Add user to the existing cards map...
                        existingCards.put(dirUser.getCardNumber(), dirUser);

                        newUserIds.add(id);

                        numberAdded++;

                        if (numberAdded % REPORT_STATUS_ITERATIONS == 0) {
                            stopWatch.split("Added: " + numberAdded);
                            reportSyncStatus(taskStatus, "UserSyncOperations.create-user-progress",
                                    String.valueOf(numberAdded));
                        }

                    } catch (Exception e) {
                        logger.error("Error trying to create user: " + dirUserName, e);

                        // Only the first failures are reported one by one. numberErrored is 0 to 5
                        // for the first six, so each gets its own message. The seventh failure
                        // (numberErrored == 6) adds a single message saying there are more. Later
                        // failures reach only the server log and the final count.
                        if (numberErrored <= 5) {
                            reportSyncStatus(taskStatus, "UserSyncOperations.error-saving-user", dirUserName,
                                    e.getMessage());
                        } else if (numberErrored == 6) {
                            reportSyncStatus(taskStatus, "UserSyncOperations.error-saving-user-more");
                        }

                        numberErrored++;
                    }

                } else {
                    // User exists already, update it if user details are doing a direct sync...
                    // We always need to do this if the existing user needs to change from being
                    // internal to a regular user.
                    UserUpdateTemplate tmpl = new UserUpdateTemplate();
                    // updated records whether the template holds any change, so updateSettingsTxn
                    // runs only when there is something to write. The card step below runs whether
                    // or not updateUserDetails is set, but only when the directory supplies a
                    // valid card that differs from the stored one. Sources that do not own cards
                    // had the card nulled, so for them this step is skipped.
                    boolean updated = false;

                    // Check card number, we update that regardless, but if the existing 
                    // user already has the new card, we skip it cos it might confuse.
                    if (hasPrimaryCardNo(dirUser) && !StringUtils.equals(dirUser.getCardNumber(), existingUser.getCardNumber())) {

                        //Check if the new card number is unique before updating the card number...
                        if (getUserManager().isCardNumberUnique(existingUser.getUserName(), dirUser.getCardNumber())) {

                            // The old card number is no longer in use by this user...
                            existingCards.remove(existingUser.getCardNumber());
                            
                            // Add current user to the existing cards map...
                            existingCards.put(dirUser.getCardNumber(), dirUser);
                            
                            // Now we can set the card number, cos its unique... 
                            tmpl.setCardNumber(dirUser.getCardNumber());
                            updated = true;
                            
                        } else {
                            // Uniqueness here is asked of the user manager rather than of
                            // existingCards. On a clash the stored card stays as it is and only a
                            // warning is raised.
                            logNonUniqueCardWarning(taskStatus, dirUser, false);
                        }
                        
                    } 
                    
                    // With updateUserDetails the profile fields below are copied as well. Without
                    // it, only the card and the internal flag can change, as handled in the else
                    // branch.
                    if(updateUserDetails) {
                        // A field is copied only when the directory value is non-blank and
                        // differs, so a blank directory value never clears a stored one. Example:
                        // an empty directory email with a stored email set leaves the stored email
                        // untouched.
                        if (StringUtils.isNotBlank(dirUser.getFullName())
                                && !StringUtils.equals(dirUser.getFullName(), existingUser.getFullName())) {
                            tmpl.setFullName(dirUser.getFullName());
                            updated = true;
                        }
                        if (StringUtils.isNotBlank(dirUser.getEmail())
                                && !StringUtils.equals(dirUser.getEmail(), existingUser.getEmail())) {
                            tmpl.setEmail(dirUser.getEmail());
                            updated = true;
                        }
                        if (StringUtils.isNotBlank(dirUser.getOffice())
                                && !StringUtils.equals(dirUser.getOffice(), existingUser.getOffice())) {
                            tmpl.setOffice(dirUser.getOffice());
                            updated = true;
                        }
                        if (StringUtils.isNotBlank(dirUser.getDepartment())
                                && !StringUtils.equals(dirUser.getDepartment(), existingUser.getDepartment())) {
                            tmpl.setDepartment(dirUser.getDepartment());
                            updated = true;
                        }

                        // Entries added to the map during this run come from the directory list.
                        // The internal check applies only to entries of the database type.
                        if ((existingUser instanceof BasicUserDetailsFromDB)
                                && ((BasicUserDetailsFromDB) existingUser).isInternal()) {
                            // Going from internal user to regular user...
                            
                            logger.debug("Converting user '" + dirUserName + "' from internal to normal user.");
                            tmpl.setInternal(Boolean.FALSE);

                            updated = true;
                        }

                        if (updated) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Update user details for user: " + existingUser.getUserName()
                                        + " update details: " + tmpl);
                            }

                            // Writes the template in its own transaction, with "[system]" recorded
                            // as the acting user.
                            getUserManager().updateSettingsTxn(existingUser.getUserName(), "[system]",
                                    tmpl);
                            numberUpdated++;
                            
                            if (numberUpdated % REPORT_STATUS_ITERATIONS == 0) {
                                stopWatch.split("Updated: " + numberUpdated);
                                reportSyncStatus(taskStatus, "UserSyncOperations.update-user-progress",
                                        String.valueOf(numberUpdated));
                            }
                            
                        }
                    } else {
                            // Do specific internal user sync...
                            if ((existingUser instanceof BasicUserDetailsFromDB) && ((BasicUserDetailsFromDB) existingUser).isInternal()) {
                                // Without updateUserDetails, only the card change and the
                                // internal-to-regular conversion are written. Such users still
                                // count as updated, but this count never triggers a progress report.
                                logger.debug("Converting user '" + dirUserName + "' from internal to normal user.");
                                tmpl.setInternal(Boolean.FALSE);
                                updated = true;
                            }
                            if (updated) {
                                numberUpdated++;
                                getUserManager().updateSettingsTxn(existingUser.getUserName(), "[system]",
                                        tmpl);
                                
                            }
                        }
                }
            } catch (Exception e) {
                // Any exception that escapes the create or update handling for this user is logged
                // here, and the loop continues with the next directory user.
                logger.error("Unable to add new user: " + dirUserName, e);
            }
        }

        stopWatch.split("completed add/update.  Added: " + numberAdded + ". Updated: " + numberUpdated);
        // Calling debug here to make sure final stop watch stats are displayed...
        stopWatch.logResultsIfEnabled(logger);

        // Failed creations are summarised in the task status and the application log, as well as
        // in the debug log.
        if (numberErrored > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.error-saving-users-summary", Integer
                    .toString(numberErrored));
            getApplicationLogManager().logError(this.getClass(), "UserSyncOperations.error-saving-users-applog",
                    Integer.toString(numberErrored));
            logger.debug("Errors occurred adding " + numberErrored + " users.");
        }

        if (numberAdded > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.added-users", Integer.toString(numberAdded));
        }
        logger.debug("Added " + numberAdded + " new users.");

        if (numberUpdated > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.updated-users", Integer.toString(numberUpdated));
        }
        logger.debug("Updated " + numberUpdated + " users.");

        // existingUserMap holds every database user read at the start plus each user created in
        // this run, and deleted users were never taken out of it. Subtracting numberRemoved
        // therefore gives the count after the sync. Example: 100 in the database, 10 created and 5
        // deleted gives 110 - 5 = 105.
        int totalUsers = existingUserMap.size() - numberRemoved;

        // The same derived total is shown in the task status and then stored as the user-count
        // statistic; the database is not counted again.
        reportSyncStatus(taskStatus, "UserSyncOperations.total-users", Integer.toString(totalUsers));

        // Set the user config stat...
        getConfigManager().setInteger("stats.user-count", totalUsers);

        return newUserIds;
    }

    /**
     * Warns in the server log, the task status and the application log. newUser only changes the
     * prefix of the server log line.
     */
    private void logNonUniqueCardWarning(TaskStatus taskStatus, BasicUserDetails dirUser, boolean newUser) {
        logger.warn((newUser ? "New user: " : "Existing user: " ) + dirUser.getUserName() + " does not have a unique card/id number (" + dirUser.getCardNumber() + "), so the card number will not be updated.");                                
        reportSyncStatus(taskStatus, "UserSyncOperations.user-card-not-unique", dirUser.getUserName(),
                dirUser.getCardNumber());
        getApplicationLogManager().logWarn(this.getClass(), "UserSyncOperations.user-card-not-unique-app-log",
                dirUser.getUserName(),
                dirUser.getCardNumber());
    }

    /**
     * The primary and secondary checks share isCardNumberValid, so both treat the same values as
     * "no card".
     */
    private boolean hasPrimaryCardNo(BasicUserDetails user) {
        return isCardNumberValid(user.getCardNumber());
    }

    private boolean hasSecondaryCardNo(BasicUserDetails user) {
        return isCardNumberValid(user.getCardNumber2());
    }

    /**
     * A card counts as present only when it is non-blank and is not a single dash, the value the
     * import format uses to mean empty. Example: "  " and "-" give false, while "0042" gives true.
     */
    private boolean isCardNumberValid(String cardNumber) {
        return StringUtils.isNotBlank(cardNumber) && !cardNumber.equals("-");
    }

    /**
     * Sync the membership of a group.
     * 
     * @param groupName    The group name to sync.
     * @param taskStatus   Task status
     */
    public void syncGroup(String groupName, TaskStatus taskStatus) {
        // The display name is used only in status messages; database and directory calls use
        // groupName itself.
        String groupDisplayName = Group.getDisplayName(groupName, Locale.getDefault());

        logger.debug("Sync group: " + groupName + ". Display Name: " + groupDisplayName);

        reportSyncStatus(taskStatus, "UserSyncOperations.sync-group", groupDisplayName);

        Group g = getGroupManager().getGroup(groupName);
        // The group must already exist in the database. Sync does not create it and stops with a
        // ServiceException instead.
        if (g == null) {
            throw new ServiceException("Group '" + groupName + "' does not exist in PaperCut database");
        }

        // For diagnostics...
        StopWatch stopWatch = new StopWatch("syncGroup: " + groupName);
        stopWatch.start();

        Set<String> dirMemberUserNames;

        reportSyncStatus(taskStatus, "UserSyncOperations.get-group-members");

        // The source of members depends on the group. The all-users and internal-users groups are
        // filled from database user names; every other group comes from the directory returned by
        // getUserDirectory.
        if (g.isAllUsersGroup()) {
            logger.debug("Sync all-users group");
            // The all users group - get all user names for this group...
            dirMemberUserNames = new HashSet<String>(getUserManager().getAllUserNames());

        } else if (g.isInternalUsersGroup()) {
            logger.debug("Sync internal users group");
            dirMemberUserNames = new HashSet<String>(getUserManager().getAllInternalUserNames());

        } else {
            // All other groups...
            List<String> dirMemberExtUserNameList = getUserDirectory().getGroupMemberUserNames(groupName);
            // Only directory names are normalised here; the two sets built from the database are
            // used as returned.
            dirMemberUserNames = new HashSet<String>(dirMemberExtUserNameList.size());
            for (String memberExtUserName : dirMemberExtUserNameList) {
                dirMemberUserNames.add(UserUtils.normaliseUsername(memberExtUserName));
            }
        }

        stopWatch.split("got members from dir.  Count: " + dirMemberUserNames.size());

        // Copying the current members into a set gives constant-time lookups in both loops below.
        Set<String> existingMemberUserNames = new HashSet<String>(getGroupManager().getGroupMemberUserNames(g));
        stopWatch.split("got members from DB.  Count: " + existingMemberUserNames.size());

        logger.debug("Got " + dirMemberUserNames.size() + " user from directory. " + existingMemberUserNames.size()
                + " existing members in DB.");

        // ----------------------------------------------------------------------

        int addedCount = 0;
        int removedCount = 0;
        int loopCount = 0;

        // First loop the dir users and add to group as required...
        reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members");

        // Adds run first: each directory member that is not yet in the group is added.
        for (String dirMemberUserName : dirMemberUserNames) {
            if (!existingMemberUserNames.contains(dirMemberUserName)) {
                // addUserToGroupTxn reports whether the add took place. A false result is not
                // counted in addedCount, but it still counts as an attempt in loopCount.
                if (getGroupManager().addUserToGroupTxn(g.getId(), dirMemberUserName)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Added user '" + dirMemberUserName + "' to group '" + groupName + "'");
                    }

                    addedCount++;
                }

                loopCount++;

                // Progress is paced by attempts in loopCount, while the message shows the number
                // of successful adds.
                if (loopCount % REPORT_STATUS_ITERATIONS == 0) {
                    stopWatch.split("Added: " + addedCount);
                    reportSyncStatus(taskStatus, "UserSyncOperations.add-group-member-progress", String
                            .valueOf(addedCount));
                }

            }
        }

        stopWatch.split("finished add new members. Added: " + addedCount);

        logger.debug("Added " + addedCount + " users to group: " + groupName);

        if (addedCount > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members-added", String.valueOf(addedCount),
                    groupDisplayName);
        }

        // Next loop existing users in group and remove any that now don't appear in the users dir...
        for (String existingMemberUserName : existingMemberUserNames) {
            // Next, each stored member missing from the directory set is removed.
            // existingMemberUserNames was read before the adds, so users just added are not
            // revisited.
            if (!dirMemberUserNames.contains(existingMemberUserName)) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Removing user '" + existingMemberUserName + "' from group '" + groupName + "'");
                }

                // The result of the remove call is not checked, so removedCount counts removal
                // attempts.
                getGroupManager().removeUserFromGroupTxn(g.getId(), existingMemberUserName);
                removedCount++;

                if (removedCount % REPORT_STATUS_ITERATIONS == 0) {
                    stopWatch.split("Removed: " + removedCount);
                    reportSyncStatus(taskStatus, "UserSyncOperations.remove-group-member-progress", String
                            .valueOf(removedCount));
                }
            }
        }

        logger.debug("Removed " + removedCount + " users from group: " + groupName);

        stopWatch.split("finished remove members. Removed: " + removedCount);
        // Calling debug here to make sure final stop watch stats are displayed...
        stopWatch.logResultsIfEnabled(logger);

        if (removedCount > 0) {
            reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members-removed", String
                    .valueOf(removedCount), groupDisplayName);
        }

        // The total is derived rather than read again: existing + added - removed. Example: 40
        // stored members, 5 added and 3 removed reports 42.
        reportSyncStatus(taskStatus, "UserSyncOperations.sync-group-members-total", String.valueOf(existingMemberUserNames.size() + addedCount - removedCount), groupDisplayName);
    }
    
    // ----------------------------------------------------------------------

    /**
     * Gets a list of all users from the user directory.
     * 
     * @return A list of all users from the user directory.
     */
    public List<BasicUserDetails> getAllUsersFromUserDirectory(TaskStatus taskStatus) {
        reportSyncStatus(taskStatus, "UserSyncOperations.getting-all-users");

        // Now allows user source to be a user group...
        ConfigManager configManager = getConfigManager();
        
        // An optional group setting narrows the primary source to that group's members.
        String sourceGroup = configManager.getString("user-source.group");

        // Primary user directory source...
        UserDirectory primaryDirectory = getUserDirectoryFactory().getPrimaryInstance();
        List<BasicUserDetails> users;
        // A blank setting or the all-users group name means the whole directory. Example: "" calls
        // getAllUsers, while "staff" calls getGroupMembers("staff").
        if (StringUtils.isBlank(sourceGroup) || Group.isAllUsersGroupName(sourceGroup)) {
            users = primaryDirectory.getAllUsers();
        } else {
            // Get users from group
            users = primaryDirectory.getGroupMembers(sourceGroup);
        }

        boolean updateCardNumber = configManager.getBoolean("user-source.update-user-details-card-id", false);
        // Unless this source is configured to own card numbers, every card is set to null.
        // syncUsers then sees no card and leaves stored cards unchanged.
        if (!updateCardNumber) {
            // User source is not responsible for updating the card
            // number....
            for (BasicUserDetails user : users) {
                user.setCardNumber(null);
            }
        }
        
        // Secondary user directory source...
        UserDirectory secondaryDirectory = getUserDirectoryFactory().getSecondaryInstance();
        // The secondary source is optional. When it is absent, the primary list goes straight to
        // filtering.
        if (secondaryDirectory != null) {
            reportSyncStatus(taskStatus, "UserSyncOperations.getting-all-users-secondary");

            // If this instance is non null, then we need to read additional users from the secondary provider and merge them together
            // with the primary
            
            // Map to hold users from primary source...
            Map<String, BasicUserDetails> usersInPrimaryByName = Maps.newHashMap();
            // Indexes primary users by name so secondary users can be matched. The map holds the
            // same objects as the list, so setting fields on a match changes the list entry
            // itself.
            for (BasicUserDetails user : users) {
                usersInPrimaryByName.put(user.getUserName(), user);
            }

            List<BasicUserDetails> secondaryUsers;
            // The secondary source has its own group and card settings under the "user-source.2."
            // keys, applied the same way as for the primary.
            String secondarySourceGroup = configManager.getString("user-source.2.group");
            if (StringUtils.isBlank(secondarySourceGroup) || Group.isAllUsersGroupName(secondarySourceGroup)) {
                //get all users
                secondaryUsers = secondaryDirectory.getAllUsers();
            } else {
                //use a group for users.
                secondaryUsers = secondaryDirectory.getGroupMembers(secondarySourceGroup);
            }
            
            boolean updateSecondaryCardNumber = configManager
                    .getBoolean("user-source.2.update-user-details-card-id", false);
            if (!updateSecondaryCardNumber) {
                // User source is not responsible for updating the card
                // number....
                for (BasicUserDetails secondaryUser : secondaryUsers) {
                    secondaryUser.setCardNumber(null);
                }
            }

            // Users found only in the secondary are appended whole. For users found in both,
            // primary values win and only blank primary fields take the secondary value.
            for (BasicUserDetails secondaryUser : secondaryUsers) {
                BasicUserDetails user = usersInPrimaryByName.get(secondaryUser.getUserName());
                if (user == null) {
                    // The user doesn't exist in the primary, so add the entire user
                    // object to the primary list..
                    users.add(secondaryUser);
                } else {
                    // Exists in both primary and secondary, so fill any blank primary fields from the secondary.
                    if (StringUtils.isBlank(user.getCardNumber())) {
                        // Primary cards were nulled when the primary does not own them, so a
                        // secondary that does own cards supplies the card here. Example: primary
                        // card nulled and secondary card "1234" gives a merged card of "1234".
                        user.setCardNumber(secondaryUser.getCardNumber());
                    }
                    if (StringUtils.isBlank(user.getDepartment())) {
                        user.setDepartment(secondaryUser.getDepartment());
                    }
                    if (StringUtils.isBlank(user.getEmail())) {
                        user.setEmail(secondaryUser.getEmail());
                    }
                    if (StringUtils.isBlank(user.getExternalUserName())) {
                        user.setExternalUserName(secondaryUser.getExternalUserName());
                    }
                    if (StringUtils.isBlank(user.getFullName())) {
                        user.setFullName(secondaryUser.getFullName());
                    }
                    if (StringUtils.isBlank(user.getNotes())) {
                        user.setNotes(secondaryUser.getNotes());
                    }
                    if (StringUtils.isBlank(user.getOffice())) {
                        user.setOffice(secondaryUser.getOffice());
                    }
                }
            }
            // Re-sort, as secondary users were appended to the end of the list.
            Collections.sort(users, UserUtils.buildBasicDetailsUserNameComparator());
        }

        // Apply ignore user list.
        filterUsers(users);

        // Filtering runs after the merge, so ignored names are dropped whichever source supplied
        // them. The list returned is the one built above, modified in place.
        return users;
    }

    private void filterUsers(List<BasicUserDetails> users) {
        // The setting is a comma-separated list of plain names and /regex/ entries; a blank
        // setting means no filtering.
        String ignoredUsersStr = getConfigManager().getString("user-source.ignored-users", "");
        if (StringUtils.isBlank(ignoredUsersStr)) {
            // Nothing to do...
            return;
        }
        
        List<String> ignoredUsersList = Arrays.asList(StringUtils.stripAll(ignoredUsersStr.toLowerCase().split(",")));
        HashSet<String> ignoredUsersSet = new HashSet<String>(ignoredUsersList);

        // For OS users / directories that can't be disabled, 
        // we can have regular expression strings included in the ignored users
        // set, that we try match with each OS user name.
        HashSet<Pattern> ignoredUsersRegex = new HashSet<Pattern>();
        
        // Regex entries are moved out of the plain-name set, so only literal names remain there
        // for the exact-match check.
        Iterator<String> iter = ignoredUsersSet.iterator();
        while (iter.hasNext()) {
            String u = iter.next();
            // An entry counts as a regex when it both starts and ends with a slash. The slashes
            // are cut off and the rest is trimmed.
            if (u.startsWith("/") && u.endsWith("/")) {
                // We can assume its a regex..
                iter.remove();
                
                String re = StringUtils.trimToEmpty(u.substring(1, u.length() - 1));
                
                // An empty pattern such as "//" is dropped without being compiled.
                if (re.length() > 0) {
                    try {
                        Pattern p = Pattern.compile(re);
                        ignoredUsersRegex.add(p);
                    } catch (PatternSyntaxException pse) {
                        // A pattern that fails to compile is logged and skipped, and the remaining
                        // entries still apply.
                        logger.error("Error parsing ignored user regex: " + re + " Error: " + pse.getMessage(), pse);
                    }
                }
            }
        }
            
        // Removing through the iterator lets the list shrink while it is being scanned.
        Iterator<BasicUserDetails> userIterator = users.iterator();
        
        while (userIterator.hasNext()) {
            BasicUserDetails u = userIterator.next();
            String userName = u.getUserName();
            
            // Literal entries were lower-cased but user names are not, so this exact match is
            // case-sensitive against lower-case entries.
            if (ignoredUsersSet.contains(userName)) {
                logger.debug("Ignoring OS user: " + userName);
                userIterator.remove();
            } else if (userName.startsWith("_") && ignoredUsersSet.contains(userName.substring(1))) {
                // If it starts with an underscore, just try skip that first...
                logger.debug("Ignoring underscore OS user: " + userName);
                // A leading underscore gives a second form to try: "_backup" is ignored when
                // "backup" is listed.
                userIterator.remove();
            } else {
                // Check if regex matches...
                for (Pattern pattern : ignoredUsersRegex) {
                    // matches() requires the whole name to fit the pattern: "svc.*" ignores
                    // "svc-print" but not "mysvc". The first matching pattern removes the user and
                    // ends the scan for that name.
                    if (pattern.matcher(userName).matches()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Ignoring OS user: " + userName + " Regex: " + pattern);
                        }
                        userIterator.remove();
                        break;
                    }
                }
            }
        }
    }
    
    // ----------------------------------------------------------------------

    

    /**
     * Sync internal users from a tab separated file.
     * 
     * @param importFilePath File import name.
     * @param overwriteExistingPasswords True to overwrite passwords for existing users.
     * @param overwriteExistingPINs True to overwrite card id PIN numbers for existing users.
     * @param taskStatus Task status
     */
    public void processBatchInternalUserImportFile(
            String importFilePath,
            boolean overwriteExistingPasswords, boolean overwriteExistingPINs,
            TaskStatus taskStatus) {

        // Check internal users is enabled.
        if (!getConfigManager().getBoolean("internal-users.enable")) {
            throw new ServiceException("The internal user batch import was not run because the 'Internal Users' feature is not enabled.  To import internal users first enable the 'Internal Users' option. To import standard users standard user import.");
        }

        // Internal imports always allow missing users to be created. Every parsed line carries the
        // internal flag, so those users are created as internal users.
        this.processUserImportFile(
                importFilePath, true, overwriteExistingPasswords, overwriteExistingPINs,
                new InternalUserBatchImportFileDataProvider(),
                taskStatus);
    }

    /**
     * Process tab separated file with user card ID numbers.  
     * 
     * User must exist.
     * 
     * @param importFilePath            File import name.
     * @param overwriteExistingPINs     True to overwrite card id PIN numbers for existing users.
     * @param taskStatus                Task status
     */
    public void processBatchUserCardIDImportFile(String importFilePath, boolean overwriteExistingPINs, TaskStatus taskStatus) {
        
        // Card imports never create users and do not overwrite existing passwords; lines for
        // unknown users are skipped without a warning.
        this.processUserImportFile(
                importFilePath, false, false, overwriteExistingPINs,
                new UserCardNumbersBatchImportFileDataProvider(),
                taskStatus);
    }

    /**
     * Import user data from a tab separated file.
     * 
     * @param importFilePath
     *            File import name.
     * @param createNewUsers
     *            If true, new users will be created if they don't exist.
     * @param taskStatus Task status
     */
    public void processBatchUserDataImportFile(String importFilePath, boolean createNewUsers, TaskStatus taskStatus) {

        // Data imports create users only on request and do not overwrite existing passwords. They
        // always allow PIN overwrites, so a supplied PIN is validity-checked and replaces any
        // stored one.
        this.processUserImportFile(
                importFilePath, createNewUsers, false, true,
                new BatchUserDataImportFileDataProvider(),
                taskStatus);
    }

    /**
     * Import user data from a reader.
     * 
     * @param reader
     *            Reader to import the data from.
     * @param createNewUsers
     *            If true, new users will be created if they don't exist.
     * @param taskStatus Task status
     */
    public void processBatchUserDataImportFile(BufferedReader reader, boolean createNewUsers, TaskStatus taskStatus) {
        // Same as the path-based overload, except that the caller's reader is used;
        // processUserImportFile closes it when done.
        this.processUserImportFile(reader, createNewUsers, false, true, new BatchUserDataImportFileDataProvider(),
                taskStatus);
    }

    /**
     * Import user quota details from legacy PaperCut MDB files.
     * 
     * @param inputStream
     * @param createNewUsers
     * @param taskStatus
     */
    public void importQuotaMdbFile(InputStream inputStream, boolean createNewUsers, TaskStatus taskStatus) {
        
        // Need to convert the user MDB file using our PCQuotaExport utility.
        if (!SystemUtils.IS_OS_WINDOWS) {
            // Can't do non windows...
            doErrorLog(taskStatus, "UserSyncOperations.cannot-convert-mdb-non-windows");
            // On other systems the task ends after reporting the error, and nothing is read from
            // inputStream.
            return;
        }
        
        // Declared outside the try block so that the catch block can delete the temporary copy
        // after a failure.
        File tempMDB = null;
        try {
            // Write the MDB data to a temp file...
            tempMDB = File.createTempFile("pcuserdb", ".mdb");

            // The upload is copied to a temporary .mdb file because the converter takes a file
            // path as its argument.
            FileOutputStream fos = new FileOutputStream(tempMDB);
            IOUtils.copy(inputStream, fos, true);

            // Locate PCQuotaExport utility...
            File converter = new File(ServerConfig.getInstance().getServerHome(), "\\bin\\win\\PCQuotaExport.exe");

            // The command is the converter executable, which sits under the server home, followed
            // by the temporary file path.
            String[] cmd = new String[] {
                    converter.getAbsolutePath(),
                    tempMDB.getAbsolutePath()
            };

            // Standard output and standard error are collected into separate buffers, decoded as
            // UTF-8.
            StringBufferLineHandler errorHandler = new StringBufferLineHandler();
            StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();

            // exec returns the converter's exit code. The temporary file is deleted right after,
            // before the output is examined.
            int exitCode = ProcessUtils.exec(cmd,
                    new ProcessUtils.LineStreamHandler(null, stdoutHandler, errorHandler, Charset
                    .forName("UTF-8")));

            // Clear up the temp file...
            tempMDB.delete();

            // For exit code 0, standard output is read as tab-separated user data in the batch
            // user data format. Any other code reports the collected standard error instead.
            if (exitCode == 0) {
                
                // Call importer with output from processor.
                BufferedReader reader = new BufferedReader(new StringReader(stdoutHandler.getStringBuffer().toString()));
                
                // Uses the same settings as processBatchUserDataImportFile: existing passwords are
                // kept and PINs are overwritten.
                this.processUserImportFile(
                        reader, createNewUsers, false, true,
                        new UserSyncOperationsImpl.BatchUserDataImportFileDataProvider(),
                        taskStatus);

            } else {
                // Fault 
                String stderr = errorHandler.getStringBuffer().toString();
                doErrorLog(taskStatus, "UserSyncOperations.error-convert-mdb", stderr);
            }
    
        } catch (Exception e) {
            // Failures here reach the server log, the task status and the application log.
            logger.error("Exception importing *.mdb file: ", e);
            // String.valueOf turns a null exception message into the text "null" for the message
            // arguments.
            doErrorLog(taskStatus, "UserSyncOperations.error-convert-mdb", String.valueOf(e.getMessage()));
            if (tempMDB != null) {
                tempMDB.delete();
            }
        }
    }

    // ----------------------------------------------------------------------

    private void processUserImportFile(String importFilePath, boolean createNewUsers,
            boolean overwriteExistingPasswords, boolean overwriteExistingPINs,
            UserBatchImportFileDataProvider dataProvider,
            TaskStatus taskStatus) {

        BufferedReader reader;
        try {
            // Any failure to open the file, such as a missing path, reports cant-read-file with
            // the path and ends the import before any user is touched.
            reader = new BufferedReader(new FileReader(new File(importFilePath)));
        } catch (Exception e) {
            doErrorLog(taskStatus, "UserSyncOperations.cant-read-file", importFilePath);
            return;
        }

        // Ownership of the reader passes to the reader overload, which closes it in its finally
        // block.
        this.processUserImportFile(
                reader, createNewUsers, overwriteExistingPasswords, overwriteExistingPINs,
                dataProvider, taskStatus);
    }

    /**
     * @param reader
     *            Reader of the file.
     * @param createNewUsers
     *            Flag indicating if new users should be created.
     * @param overwriteExistingPasswords
     *            Flag indicating if existing internal user passwords should be overwritten.
     * @param overwriteExistingPINs
     *            Flag indicating if card ID numbers should be overwritten.
     * @param dataProvider
     *            Data provider
     * @param taskStatus
     *            Task status
     */
    private void processUserImportFile(BufferedReader reader, boolean createNewUsers, 
            boolean overwriteExistingPasswords, boolean overwriteExistingPINs,
            UserBatchImportFileDataProvider dataProvider,
            TaskStatus taskStatus) {

        // Updates are recorded against the user bound to the current thread under "USER", falling
        // back to "[system]" when no user is set.
        String auditUser = (String) ThreadDetails.getValue("USER");
        if (auditUser == null) {
            auditUser = "[system]";
        }

        String s;

        // linesProcessed counts every line read, blank and comment lines included, so reported
        // line numbers match the file. created and updated count users, and warningsCount counts
        // lines that were skipped or only partly applied.
        int linesProcessed = 0;
        int created = 0;
        int updated = 0;
        int warningsCount = 0;

        int reportStatusIterations = REPORT_STATUS_ITERATIONS;
        
        StopWatch stopWatch = new StopWatch("Import using data provider: " + dataProvider.getClass().getSimpleName());
        stopWatch.start();

        try {
            // Each line is handled on its own. A problem on one line is reported with its line
            // number and the loop continues, except where an exception escapes to the outer catch.
            while ((s = reader.readLine()) != null) {
                linesProcessed++;
                
                // Trimming happens before splitting, so tabs at either end of the line are removed
                // as well.
                s = StringUtils.trimToNull(s);
                if (s == null) {
                    // Skip blank lines...
                    continue;
                }

                if (s.startsWith("#")) {
                    // Skip comments
                    continue;
                }

                // Fields are tab separated...
                String[] fields = StringUtils.stripAll(s.split("\\t")); //$NON-NLS-1$

                // Get the user
                UserBatchImportFileDataProvider.UserImportLine line = null;
                // String.split drops trailing empty fields, so "bob\t\t" yields one field and the
                // provider treats the other columns as absent. parseLine failures, including the
                // NumberFormatException from parseDoubleField, are RuntimeExceptions and are
                // caught below.
                try {
                    line = dataProvider.parseLine(fields);
                    
                } catch(RuntimeException re) {
                    // The provider's message is shown with the line number. The line counts as one
                    // warning and is skipped entirely.
                    String msg = Messages.getString(getClass(), "UserSyncOperations.error-at-line", new String[] { String.valueOf(linesProcessed), re.getMessage() });
                    logger.error(msg);
                    taskStatus.setMessage(msg);
                    
                    warningsCount++;
                    continue;
                }

                // These flags decide which counter the line feeds. A created user is counted only
                // as created, even when details were also applied to it.
                boolean userCreated = false;
                boolean userUpdated = false;

                // All checks and lookups below use the normalised name.
                String normalizedUsername = UserUtils.normaliseUsername(line.getUsername());
                
                // Check we have a user name...
                if (StringUtils.isBlank(normalizedUsername)) {
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                            this.getClass(), "UserSyncOperations.missing-required-value", new String[0]));
                    warningsCount++;
                    continue;
                }

                // Check we have a valid user name...
                if (normalizedUsername.length() > MAX_IMPORT_USERNAME_LENGTH) {
                    // Example: a 51-character name is rejected here, while a 50-character name
                    // passes.
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                    this.getClass(), "UserSyncOperations.user-name-too-long", new String[0]));
                    warningsCount++;
                    continue;
                }

                // Check we have a valid user name...
                if (normalizedUsername.contains(",")) {
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                            this.getClass(), "UserSyncOperations.user-name-has-comma", new String[0]));
                    warningsCount++;
                    continue;
                }

                // When the user is missing and createNewUsers is false, the line is skipped
                // silently, with no warning and no change to any counter.
                if (!getUserManager().userExists(normalizedUsername)) {
                    // User does not exist, we need to create the user...
                    if (!createNewUsers) {
                        // Skip creation of new users...
                        continue;
                    }

                    Boolean internal = line.getUserUpdateTemplate().getInternal();
                    // Only an explicit true creates an internal user; null, as from the card
                    // format, or false creates a regular user. Lines from
                    // InternalUserBatchImportFileDataProvider always carry true.
                    if ((internal != null) && (internal)) {

                        // Create internal user...
                        try {
                            // The internal user is created with the line's password. That is null
                            // when the password column is blank or absent, and an empty string
                            // when it is "-".
                            getUserManager().createInternalUserForBatchImport(
                                    normalizedUsername,
                                    line.getUserUpdateTemplate().getPassword());
                        } catch (Exception e) {
                            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), "Error creating internal user: " + e.getMessage());
                            warningsCount++;
                            continue;
                        }

                    } else {
                        // Create regular user...
                        BasicUserDetails bud = new BasicUserDetails(normalizedUsername);

                        // A failure while creating a regular user is not caught per line, so it
                        // ends the whole import through the outer catch.
                        getUserManager().createNewUserWithoutGroupsOrInitialCredit(bud);
                    }

                    userCreated = true;
                }

                // We'll need this to lookup extra properties...
                Attributes userAttributes = getUserManager().getUserAttributes(normalizedUsername);

                // If the password is specified, check that the user does not already have a password which would disallow the
                // change.
                if (StringUtils.isNotBlank(line.getUserUpdateTemplate().getPassword()) && (!overwriteExistingPasswords)) {
                    // The template's password is dropped when the user already has one and
                    // overwriting is off, so the update below leaves the stored password alone.
                    if (StringUtils.isNotBlank(userAttributes.getString("internal-password", null))) {
                        // Don't set the password because it exists and the overwrite flag is false.
                        line.getUserUpdateTemplate().setPassword(null);
                    }
                }

                // Check uniqueness of primary card...
                if (StringUtils.isNotBlank(line.getUserUpdateTemplate().getCardNumber()) 
                        && !getUserManager().isCardNumberUnique(normalizedUsername, line.getUserUpdateTemplate().getCardNumber())) {
                    // On a card clash the line continues with the card cleared, so its other
                    // fields are still applied; each clash adds one warning.
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                            this.getClass(), "UserSyncOperations.card-id-num-not-unique", new String[0]));
                    warningsCount++;
                    line.getUserUpdateTemplate().setCardNumber(null);
                }
                

                // Check uniqueness of secondary card...
                if (StringUtils.isNotBlank(line.getUserUpdateTemplate().getCardNumber2()) 
                        && !getUserManager().isCardNumberUnique(normalizedUsername, line.getUserUpdateTemplate().getCardNumber2())) {
                    // The secondary card follows the same rule and is checked separately, so one
                    // line can add two card warnings.
                    doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                            this.getClass(), "UserSyncOperations.card-id-num2-not-unique", new String[0]));
                    warningsCount++;
                    line.getUserUpdateTemplate().setCardNumber2(null);
                }
                
                // Check pin...
                if (StringUtils.isNotBlank(line.getUserUpdateTemplate().getCardPIN())) {
                    // Now check to see if card ID PIN is valid or not.
                    if (overwriteExistingPINs) {
                        // Checking validity...
                        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(line.getUserUpdateTemplate().getCardPIN());
                        // With overwriting on, a PIN that fails checkPinValidity is cleared and
                        // reported with its localised reason, and a valid PIN replaces any stored
                        // one. With overwriting off, a PIN is dropped when the user already has
                        // one.
                        if (!validity.isValid()) {
                            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                                    this.getClass(), "UserSyncOperations.card-id-pin-invalid",
                                    new String[] { validity.getLocalizedName(Locale.getDefault())
                                }));
                            warningsCount++;
                            line.getUserUpdateTemplate().setCardPIN(null);
                        }

                    } else {
                        // If the pin is specified, check that the user does not already have a pin which would disallow the
                        // change.
                        if (StringUtils.isNotBlank(userAttributes.getString("card-pin", null))) {
                            // Don't set the pin.
                            line.getUserUpdateTemplate().setCardPIN(null);
                        }
                    }
                }
                
                // Now update user using the update template...
                if (line.getUserUpdateTemplate().containsUpdates()) {
                    // The update runs only when the template holds at least one change, so it is
                    // skipped, for example, for a line with just a user name. A failed update is
                    // reported and counted but does not stop the balance step below.
                    try {
                        getUserManager().updateSettingsTxn(line.getUsername(), auditUser, line.getUserUpdateTemplate());
                        userUpdated = true;
                    } catch(Exception e) {
                        doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), Messages.getString(
                                this.getClass(), "UserSyncOperations.update-failed",
                                new String[] {
                                    e.getMessage()
                                }));
                        warningsCount++;
                    }
                }

                // Set balance if specified.
                if (line.getBalance() != null) {
                    // setBalanceTxn receives the line's balance as the amount, with transaction
                    // type ADJUST and an empty comment. A failure here is not caught per line and
                    // ends the import.
                    long userAcctId = getAccountManager().getUserAccount(normalizedUsername, AccountTypeEnum.USER).getId();
                    getAccountManager().setBalanceTxn(
                            userAcctId, 
                            line.getBalance(), 
                            AccountTransactionType.ADJUST, "");
                    userUpdated = true;
                }

                // Set the user stat counters...
                if (userCreated) {
                    created++;
                } else if (userUpdated) {
                    updated++;
                }
                
                // Periodically report on status...
                if (linesProcessed % reportStatusIterations == 0) {
                    // Progress is reported every 1000 lines read, blank and comment lines
                    // included.
                    String msg = Messages.getString(this.getClass(),
                            "UserSyncOperations.import-progress",
                            new String[] {
                                    String.valueOf(linesProcessed), String.valueOf(created), String.valueOf(updated)
                            });

                    stopWatch.split(msg);
                    logger.debug(msg);
                    taskStatus.setMessage(msg);
                }
            }

        } catch (Exception e) {
            // A failure that escapes the line handling ends the import. The line number is
            // reported, the finally block closes the reader, and the return means no summary is
            // written.
            doErrorLog(taskStatus, "UserSyncOperations.error-at-line", String.valueOf(linesProcessed), "Error processing import file: " + e.getMessage());
            logger.error("Error processing import file", e);
            return;
            
        } finally {
            IOUtils.closeQuietly(reader);
        }

        stopWatch.split("done");

        // The summary gives lines read, users created and users updated; the warning count is
        // appended only when there were warnings.
        StringBuilder msg = new StringBuilder(Messages.getString(this.getClass(),
                "UserSyncOperations.finished-import",
                new String[] {
                        String.valueOf(linesProcessed), String.valueOf(created), String.valueOf(updated)
                }));

        // Any warning raises the summary to WARNING in the application log and to error in the
        // server log; otherwise it is logged as information.
        if (warningsCount > 0) {
            msg.append("  ");
            msg.append(Messages.getString(this.getClass(), "UserSyncOperations.encountered-errors",
                    new String[] {
                        String.valueOf(warningsCount)
                    }));

            logger.error(msg.toString());
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, msg.toString());
        } else {
            logger.info(msg.toString());
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.INFORMATION, msg.toString());
        }

        // The summary also becomes the final task status message.
        taskStatus.setMessage(msg.toString());

        stopWatch.stop();
        // Calling debug here to make sure final stop watch stats are displayed...
        stopWatch.logResultsIfEnabled(logger);
    }

    // ----------------------------------------------------------------------

    public static abstract class UserBatchImportFileDataProvider {

        /**
         * Turns one line's stripped, tab-separated fields into a UserImportLine. Throwing a
         * RuntimeException with a user-facing message makes the import loop skip the line as a
         * warning.
         */
        public abstract UserImportLine parseLine(String[] fields) throws IllegalArgumentException;

        /**
         * Parse a string field.
         * 
         * @param value
         * @return
         */
        protected String parseStringField(String value) {
            // Applies the shared three-way convention. Blank gives null, meaning the value was not
            // given and the template leaves it alone. "-" gives an empty string, meaning clear the
            // value. Anything else is sanitised and used.
            if (StringUtils.isBlank(value)) {
                return null;
            }

            if (value.equals("-")) {
                return "";
            } else {
                return StringDataUtils.sanitiseString(value);
            }
        }

        /**
         * Parse a double field.
         * 
         * @param value
         * @return
         * @throws NumberFormatException
         */
        protected Double parseDoubleField(String value) throws NumberFormatException {

            // Blank gives null, so no balance is set. Invalid text is rethrown with a localised
            // message naming the value. Example: "abc" fails, while "-5" gives -5.0.
            if (StringUtils.isBlank(value)) {
                return null;
            }

            try {
                return Double.valueOf(value);
            } catch (NumberFormatException nfe) {
                String msg = Messages.getString(this.getClass(), "UserSyncOperations.invalid-double", new String[] { value });
                throw new NumberFormatException(msg);
            }
        }

        /**
         * Parse a boolean field.
         * 
         * @param value
         * @return
         * @throws IllegalArgumentException
         */
        protected Boolean parseBooleanField(String value) throws IllegalArgumentException {

            if (StringUtils.isBlank(value)) {
                return null;
            }

            // Matching is case-insensitive: "Y", "Yes", "T" and "TRUE" give true, and "N", "no",
            // "f" and "False" give false. Anything else, such as "1", fails the line.
            value = value.toLowerCase();

            if (value.equals("y") || value.equals("yes") || value.equals("t") || value.equals("true")) {
                return true;
            } else if (value.equals("n") || value.equals("no") || value.equals("f") || value.equals("false")) {
                return false;
            } else {
                String msg = Messages.getString(this.getClass(), "UserSyncOperations.invalid-boolean", new String[] { value });
                throw new IllegalArgumentException(msg);
            }
        }

        /**
         * Parse email address.
         * 
         * @param value
         * @return
         * @throws IllegalArgumentException
         */
        protected String parseEmailField(String value) throws IllegalArgumentException {
            // The value goes through parseStringField first, so blank gives null and "-" gives "",
            // and neither of those is validated.
            value = parseStringField(value);
            if (StringUtils.isNotBlank(value)) {
                int atIndex = value.indexOf('@');
                // The only check concerns the '@': there must be exactly one, and it must be
                // neither first nor last. Example: "a@b" passes, while "@b", "a@" and "a@b@c"
                // fail.
                if ((atIndex > 0) && (atIndex != (value.length() - 1)) && (atIndex == value.lastIndexOf('@'))) {
                    // valid
                } else {
                    String msg = Messages.getString(this.getClass(), "UserSyncOperations.invalid-email", new String[] { value });
                    throw new IllegalArgumentException(msg);
                }
            }
            return value;
        }

        /**
         * Holds one parsed line. Its fields are final, but the template itself is mutable, and the
         * import loop clears values in it after its checks.
         */
        public static class UserImportLine {
            final private String _username;
            final private UserUpdateTemplate _userUpdateTemplate;
            /**
             * Null when no balance column was given or the column was blank.
             */
            final private Double _balance;
            
            public UserImportLine(String username, UserUpdateTemplate userUpdateTemplate, Double balance) {
                _username = username;
                _userUpdateTemplate = userUpdateTemplate;
                _balance = balance;
            }

            public String getUsername() {
                return _username;
            }

            public UserUpdateTemplate getUserUpdateTemplate() {
                return _userUpdateTemplate;
            }

            public Double getBalance() {
                return _balance;
            }
        }
        
    }
    
    // ----------------------------------------------------------------------

    /**
     * Line data format: tab separated data.
     * 
     * 1. User Name,
     * 2. [OPTIONAL] Balance, 
     * 3. [OPTIONAL] Restricted (Y, N), 
     * 4. [OPTIONAL] Full Name, 
     * 5. [OPTIONAL] Email,
     * 6. [OPTIONAL] Department, 
     * 7. [OPTIONAL] Office, 
     * 8. [OPTIONAL] Card Id Number
     * 9. [OPTIONAL] Card_pin 
     * 10. [OPTIONAL] Notes 
     * 11. [OPTIONAL] Secondary Card Id Number
     * A dash "-" indicates empty.
     */
    public static class BatchUserDataImportFileDataProvider extends UserBatchImportFileDataProvider {

        // Field indexes
        private final static int MIN_FIELDS_LENGTH = 1;
        /**
         * A line may have between 1 and 11 fields; the index constants below give each column's
         * position.
         */
        private final static int MAX_FIELDS_LENGTH = 11;
        private final static int USER_NAME_IX = 0;
        private final static int BALANCE_IX = 1;
        private final static int RESTRICTED_IX = 2;
        private final static int FULL_NAME_IX = 3;
        private final static int EMAIL_IX = 4;
        private final static int DEPARTMENT_IX = 5;
        private final static int OFFICE_IX = 6;
        private final static int CARD_ID_NUMBER_IX = 7;
        private final static int CARD_ID_PIN_IX = 8;
        private final static int NOTES_IX = 9;
        private final static int CARD_ID_NUMBER2_IX = 10;

        @Override
        public UserImportLine parseLine(String[] fields) throws IllegalArgumentException {
            // Too many or too few fields rejects the whole line. Fewer fields than the maximum is
            // normal and leaves the later columns unset.
            if ((fields.length < MIN_FIELDS_LENGTH) || (fields.length > MAX_FIELDS_LENGTH)) {
                logger.error("Invalid number of fields in import file (found " + fields.length + "), skipping line");
                String msg = Messages.getString(this.getClass(), "UserSyncOperations.invalid-num-fields", new String[0]);
                throw new IllegalArgumentException(msg);
            }

            String username = null;
            
            UserUpdateTemplate userUpdateTemplate = new UserUpdateTemplate();
            Double balance = null;
            
            // Regular user...
            userUpdateTemplate.setInternal(false);
            
            // Only the fields present are visited, so missing trailing columns never reach their
            // setters. The setInternal(false) above puts the regular-user flag into every
            // template, and the import loop uses it to choose regular creation.
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case USER_NAME_IX:
                        username = this.parseStringField(fields[i]);
                        break;
                    case BALANCE_IX:
                        balance = this.parseDoubleField(fields[i]);
                        break;
                    case RESTRICTED_IX:
                        userUpdateTemplate.setRestriction(this.parseBooleanField(fields[i]));
                        break;
                    case FULL_NAME_IX:
                        userUpdateTemplate.setFullName(this.parseStringField(fields[i]));
                        break;
                    case EMAIL_IX:
                        userUpdateTemplate.setEmail(this.parseEmailField(fields[i]));
                        break;
                    case DEPARTMENT_IX:
                        userUpdateTemplate.setDepartment(this.parseStringField(fields[i]));
                        break;
                    case OFFICE_IX:
                        userUpdateTemplate.setOffice(this.parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER_IX:
                        userUpdateTemplate.setCardNumber(parseStringField(fields[i]));
                        break;
                    case CARD_ID_PIN_IX:
                        userUpdateTemplate.setCardPIN(parseStringField(fields[i]));
                        break;
                    case NOTES_IX:
                        userUpdateTemplate.setNotes(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER2_IX:
                        userUpdateTemplate.setCardNumber2(parseStringField(fields[i]));
                        break;
                }
            }
            
            return new UserImportLine(username, userUpdateTemplate, balance);
        }
    }

    /**
     * Line data format: tab separated data.
     * 
     * Data can be in the following orders.
     * 
     * 1. User Name,
     * 2. [OPTIONAL] Password, 
     * 3. [OPTIONAL] Balance, 
     * 4. [OPTIONAL] Restricted (Y, N), 
     * 5. [OPTIONAL] Full Name, 
     * 6. [OPTIONAL] Email,
     * 7. [OPTIONAL] Department,
     * 8. [OPTIONAL] Office, 
     * 9. [OPTIONAL] Card Id Number,
     * 10.[OPTIONAL] Card PIN, 
     * 11.[OPTIONAL] Notes
     * 12.[OPTIONAL] Secondary Card Id Number
     * 
     */
    public static class InternalUserBatchImportFileDataProvider extends UserBatchImportFileDataProvider {

        // Field indexes
        private final static int MIN_FIELDS_LENGTH = 1;
        /**
         * Same layout as the data import, with a password column inserted at index 1 that shifts
         * the rest by one; a line may have 1 to 12 fields.
         */
        private final static int MAX_FIELDS_LENGTH = 12;
        private final static int USER_NAME_IX = 0;
        private final static int PASSWORD_IX = 1;
        private final static int BALANCE_IX = 2;
        private final static int RESTRICTED_IX = 3;
        private final static int FULL_NAME_IX = 4;
        private final static int EMAIL_IX = 5;
        private final static int DEPARTMENT_IX = 6;
        private final static int OFFICE_IX = 7;
        private final static int CARD_ID_NUMBER_IX = 8;
        private final static int CARD_ID_PIN_IX = 9;
        private final static int NOTES_IX = 10;
        private final static int CARD_ID_NUMBER2_IX = 11;

        @Override
        public UserImportLine parseLine(String[] fields) throws IllegalArgumentException {
            if ((fields.length < MIN_FIELDS_LENGTH) || (fields.length > MAX_FIELDS_LENGTH)) {
                logger.error("Invalid number of fields in import file (found " + fields.length + "), skipping line");
                String msg = Messages.getString(this.getClass(), "UserSyncOperations.invalid-num-fields", new String[0]);
                throw new IllegalArgumentException(msg);
            }

            String username = null;
            
            UserUpdateTemplate userUpdateTemplate = new UserUpdateTemplate();
            Double balance = null;
            
            // Internal user...
            userUpdateTemplate.setInternal(true);
            
            // The template carries the internal flag, which makes the import loop create missing
            // users as internal users with the parsed password.
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case USER_NAME_IX:
                        username = this.parseStringField(fields[i]);
                        break;
                    case PASSWORD_IX:
                        userUpdateTemplate.setPassword(parseStringField(fields[i]));
                        break;
                    case BALANCE_IX:
                        balance = this.parseDoubleField(fields[i]);
                        break;
                    case RESTRICTED_IX:
                        userUpdateTemplate.setRestriction(this.parseBooleanField(fields[i]));
                        break;
                    case FULL_NAME_IX:
                        userUpdateTemplate.setFullName(parseStringField(fields[i]));
                        break;
                    case EMAIL_IX:
                        userUpdateTemplate.setEmail(this.parseEmailField(fields[i]));
                        break;
                    case DEPARTMENT_IX:
                        userUpdateTemplate.setDepartment(parseStringField(fields[i]));
                        break;
                    case OFFICE_IX:
                        userUpdateTemplate.setOffice(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER_IX:
                        userUpdateTemplate.setCardNumber(parseStringField(fields[i]));
                        break;
                    case CARD_ID_PIN_IX:
                        userUpdateTemplate.setCardPIN(parseStringField(fields[i]));
                        break;
                    case NOTES_IX:
                        userUpdateTemplate.setNotes(parseStringField(fields[i]));
                        break;
                    case CARD_ID_NUMBER2_IX:
                        userUpdateTemplate.setCardNumber2(parseStringField(fields[i]));
                        break;
                }
            }
            
            return new UserImportLine(username, userUpdateTemplate, balance);
            
        }

    }

    // ----------------------------------------------------------------------

    /**
     * Line data format: tab separated data with up to four columns.
     * 
     * 1. User Name,
     * 2. Card Id Number,
     * 3. Card PIN
     * 4. Secondary Card Id Number
     * 
     */
    public static class UserCardNumbersBatchImportFileDataProvider extends UserBatchImportFileDataProvider {

        // Field indexes
        private final static int MIN_FIELDS_LENGTH = 1;
        /**
         * A line may have 1 to 4 fields: user name, primary card, PIN and secondary card.
         */
        private final static int MAX_FIELDS_LENGTH = 4;
        private final static int USER_NAME_IX = 0;
        private final static int CARD_ID_NUMBER_IX = 1;
        private final static int CARD_ID_PIN_IX = 2;
        private final static int CARD_ID_NUMBER2_IX = 3;
        
        @Override
        public UserImportLine parseLine(String[] fields) throws IllegalArgumentException {
            // Unlike the other providers, this one does not log the rejection itself; the import
            // loop still logs and reports it.
            if ((fields.length < MIN_FIELDS_LENGTH) || (fields.length > MAX_FIELDS_LENGTH)) {
                throw new IllegalArgumentException(Messages.getString(this.getClass(), "UserSyncOperations.invalid-num-fields", new String[0]));
            }

            String username = null;
            
            UserUpdateTemplate userUpdateTemplate = new UserUpdateTemplate();
            
            for (int i = 0; i < fields.length; i++) {
                switch (i) {
                    case USER_NAME_IX:
                        username = this.parseStringField(fields[i]);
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
                }
            }
            
            // There is no balance column, so the balance step is always skipped for this format.
            return new UserImportLine(username, userUpdateTemplate, null);
        }
    }

    // ----------------------------------------------------------------------

    private void doErrorLog(TaskStatus taskStatus, String key, String... args) {
        // Errors go to three places with the same key and arguments: the server log, the task
        // status through reportSyncStatus (which also logs at debug level) and the application
        // log.
        logger.error(Messages.getString(getClass(), key, args));
        reportSyncStatus(taskStatus, key, args);
        getApplicationLogManager().logError(this.getClass(), key, args);
    }

    private void reportSyncStatus(TaskStatus taskStatus, String messageKey, String... args) {
        // Resolves the key to a localised message. A null taskStatus is allowed here, so callers
        // without a task still get logging.
        String message = Messages.getString(this.getClass(), messageKey, args);
        logger.debug(message);
        if (taskStatus != null) {
            taskStatus.setMessage(message);
        }
    }

    // ------------------------------------------------------------------------

    private UserDirectory getUserDirectory() {
        // Group membership is read from the instance returned by getInstance(), while user lists
        // come from the primary and secondary instances.
        return getUserDirectoryFactory().getInstance();
    }

    // ------------------------------------------------------------------------

    public GroupManager getGroupManager() {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        _groupManager = groupManager;
    }

    public UserDirectoryFactory getUserDirectoryFactory() {
        return _userDirectoryFactory;
    }

    public void setUserDirectoryFactory(UserDirectoryFactory userDirectoryFactory) {
        _userDirectoryFactory = userDirectoryFactory;
    }

    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }
}

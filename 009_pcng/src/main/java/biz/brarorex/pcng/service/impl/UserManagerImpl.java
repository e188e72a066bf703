/*
 * Manages user records: creating them on demand or as internal users, seeding each new user's
 * accounts, credit and print settings from its groups, normalising network usernames, syncing with
 * an external account source, renaming, deleting, transferring credit, applying bulk setting
 * changes and keeping office/department history. Collaborating managers and DAOs are injected
 * through the setters and read back through the getters. A new user goes through
 * validateAndInitialiseUser, saveUser, group membership, createPersonalAccountsForNewUser,
 * createInitialFieldHistory and finally applyInitialUserSettings, which reads the groups just
 * added and runs the post-creation hook. The creation paths require either the caller's
 * per-username creation lock or a running bulk user creation, checked through ServiceLocks and
 * UserOperationState.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.NewUserManagementSchemeEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.util.CryptoUtils;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.account.ExtUserAccount;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.persistence.UserFieldHistoryDAO;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin4;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.ExternalUserLookupManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NameAlias;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.NullErrorRecorder;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.io.NullLineHandler;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserManagerImpl extends ServiceBase implements UserManager
{
    private static final Log logger = LogFactory.getLog(UserManagerImpl.class);
    /**
     * Injected collaborators. None of them is null-checked, so each must be set through its setter
     * before any method that uses it runs. _userDAO is also read directly in several methods
     * rather than through getUserDAO.
     */
    private UserDAO _userDAO;
    private GroupManager _groupManager;
    private ConfigManager _configManager;
    private AccountManager _accountManager;
    private UserDirectoryFactory _userDirectoryFactory;
    private ExtAccountManager _extAccountManager;
    private ExternalUserLookupManager _externalUserLookupManager;
    private UserOperationState _userOperationState;
    private UserAccountConfigManager _userAccountConfigManager;
    private UserFieldHistoryDAO _userFieldHistoryDAO;

    /**
     * Apply the initial/default settings from the user's groups.
     *
     * @param user
     */
    private void applyInitialUserSettings(User user)
    {
        if (user == null)
        {
            throw new IllegalArgumentException("Cannot pass null user to applyInitialUserSettings");
        }

        // Every applicable group is folded into these totals. Credits add up, restricted stays
        // true only while each applying group is initially restricted, and the overdraft keeps the
        // largest individual value. Example: group A with credit 5.0, restricted, and group B with
        // credit 10.0, unrestricted, individual overdraft 3.0, give credit 15.0, unrestricted,
        // overdraft 3.0 and no global overdraft.
        double initialCredit = 0d;
        boolean restricted = true;

        double initialOverdraft = 0d;
        boolean useGlobalOverdraft = true;

        // Records whether any group other than all-users contributed. Only when none did are the
        // '!!All Users!!' group's settings used as a fallback.
        boolean settingsApplied = false;
        // Copy the default print account selection mode
        Attributes userAttr = user.getAttributes();
        // The mode is reset to auto-charge-personal before the groups are merged.
        // applyAccountSelectionSettingsFromGroup then combines each group's mode with this
        // baseline through getMaxPriorityMode, not with whatever mode the user held before.
        userAttr.setEnum("print-account-selection-mode", PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        // Apply initial credits/user settings from first to last. All active groups
        // have their initial credit/user settings applied.
        List<Group> groups = getGroupManager().getUsersGroups(user);
        for (Group group : groups)
        {
            // The all-users group is skipped here even when its initial settings are enabled,
            // because its values are wanted only when no specific group applies.
            if (group.isInitialSettingsEnabled() && !group.isAllUsersGroup())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Applying initial settings from group: " + group.getDisplayName());
                }
                if (restricted && !group.getInitiallyRestricted())
                {
                    restricted = false;
                }
                // Zero or negative group credits are ignored rather than subtracted from the
                // total.
                if (group.getInitialCredit() > 0)
                {
                    initialCredit += group.getInitialCredit();
                }

                // Any single group that turns off the global overdraft switches the user to an
                // individual overdraft. Groups that still use the global overdraft neither lower
                // nor raise the chosen value.
                if (!group.getAttributes().getBoolean("initial-use-global-overdraft", true))
                {
                    useGlobalOverdraft = false;

                    double overdraft = group.getAttributes().getDouble("initial-overdraft", 0);
                    if (overdraft > initialOverdraft)
                    {
                        logger.debug("Applying initial individual overdraft of: " + overdraft);
                        initialOverdraft = overdraft;
                    }
                }

                // Both helpers mostly switch settings on, so the outcome is the union over the
                // groups. The exceptions are the shared account ids, the charge action and the
                // cost adjustment rate, where a later group in the list overwrites an earlier one.
                applyAccountSelectionSettingsFromGroup(user, group);

                applyPrinterOverrideSettingsFromGroup(user, group);

                // Set the new users authentication disabled/disabled setting
                if (group.getAttributes().getBoolean("initial-unauthenticated", false))
                {
                    // The unauthenticated flag is only ever turned on here; no group can clear it
                    // once an earlier group has set it.
                    user.getAttributes().setBoolean("unauthenticated", true);
                }

                settingsApplied = true;
            }
        }

        // If we didn't assign any settings from the group(s) that the user is in,
        // then apply the default settings from the 'all users' group.
        if (!settingsApplied)
        {
            logger.debug("Applying the default 'all users' group initial settings and credit.");
            // In the fallback, values are assigned from the all-users group rather than merged.
            // Restricted takes its flag directly, and the overdraft takes its value even when that
            // is zero. If the group is missing, the user keeps the starting values: restricted,
            // zero credit and the global overdraft.
            Group allUsers = getGroupManager().getGroup("!!All Users!!");
            if (allUsers != null)
            {
                restricted = allUsers.getInitiallyRestricted();
                if (allUsers.getInitialCredit() > 0)
                {
                    initialCredit += allUsers.getInitialCredit();
                }

                // Set initial user account selection settings
                applyAccountSelectionSettingsFromGroup(user, allUsers);

                applyPrinterOverrideSettingsFromGroup(user, allUsers);

                if (!allUsers.getAttributes().getBoolean("initial-use-global-overdraft", true))
                {
                    useGlobalOverdraft = false;
                    initialOverdraft = allUsers.getAttributes().getDouble("initial-overdraft", 0);
                }

                // Set the new users authentication disabled/disabled setting
                if (allUsers.getAttributes().getBoolean("initial-unauthenticated", false))
                {
                    user.getAttributes().setBoolean("unauthenticated", true);
                }
            }
        }

        // Set authentication for special accounts that don't ever need to login.
        if ("guest".equals(user.getUserName()) || "nobody".equals(user.getUserName()))
        {
            // The built-in names guest and nobody are made unauthenticated whatever their groups
            // say.
            logger.debug("Setting guest/nobody user to unauthenticated");
            user.getAttributes().setBoolean("unauthenticated", true);
        }

        // Runs after all groups have been applied. Only the popup flags that no group granted are
        // filled in as false.
        normaliseAccountSelectionSettings(user);

        if (logger.isDebugEnabled())
        {
            logger.debug("Assigning initial credit: " + initialCredit + " to user: " + user + ". Restricted: "
                    + restricted + ". Overdraft: " + initialOverdraft);
        }

        // Restriction and overdraft are written to the built-in user account only. Other personal
        // accounts keep the zero balance and restricted state given by
        // createPersonalAccountsForNewUser.
        Account userAccount = user.getBuiltInUserAccount();
        userAccount.setRestricted(restricted);
        userAccount.setUseGlobalOverdraft(useGlobalOverdraft);
        userAccount.setOverdraft(initialOverdraft);
        // The summed credit is written as a balance with transaction type INITIAL and an empty
        // comment. The account and then the user are saved before the hook runs.
        getAccountManager().setBalance(userAccount, initialCredit, AccountTransactionType.INITIAL, "");
        getAccountManager().saveAccount(userAccount);
        getUserDAO().saveUser(user);

        // The hook receives the summed credit and the final restriction flag, so in the earlier
        // example it gets 15.0 and false.
        callHookPostCreateNewUser(user.getUserName(), initialCredit, restricted);
    }

    /**
     * Looks the user up by id, applies the initial settings and saves the user again. An unknown
     * id raises IllegalArgumentException before anything changes.
     */
    public void applyInitialUserSettingsTxn(long userId)
    {
        User u = getUserById(userId);

        if (u == null)
        {
            throw new IllegalArgumentException("Cannot apply initial settings to user. User id not found: " + userId);
        }

        applyInitialUserSettings(u);
        saveUser(u);
    }

    /**
     * Run the configured post creat-new-user hook if defined.
     *
     * @param username       the username of the new user
     * @param initialCredit  the initial credit assigned to the new user
     * @param initialRestricted the initial restriction setting assigned to the new user
     */
    private void callHookPostCreateNewUser(String username, double initialCredit, boolean initialRestricted)
    {
        String postHookProg = getConfigManager().getString("hook.create-new-user.post");
        postHookProg = StringUtils.trimToNull(postHookProg);
        if (postHookProg != null)
        {
            // The hook process gets 30 seconds. Its standard output is discarded, and only
            // standard error is kept for the warning log.
            final int timeoutSecs = 30;
            // The array holds the program plus three quoted arguments: the username, the credit as
            // Double.toString renders it (15 becomes "15.0"), and "true" or "false" for
            // restriction.
            String[] cmd = new String[4];
            int arg = 0;
            cmd[arg++] = postHookProg;
            cmd[arg++] = ProcessUtils.quoteArgument(username);
            cmd[arg++] = ProcessUtils.quoteArgument(Double.toString(initialCredit));
            cmd[arg++] = ProcessUtils.quoteArgument(Boolean.toString(initialRestricted));
            
            StringBufferLineHandler stderr = new StringBufferLineHandler();

            try 
            {
                // A non-zero exit status or any exception is only logged as a warning, so a
                // failing hook does not stop user creation.
                int exitStatus = ProcessUtils.exec(cmd, new ProcessUtils.LineStreamHandler(null, NullLineHandler.getInstance(), stderr), null,
                                timeoutSecs);
                if (exitStatus != 0)
                {
                    logger.warn("Unable to exec post creat-new-user hook. Command exited with status: " + exitStatus
                            + ". Standard Error: " + stderr.getStringBuffer().toString());
                }
            } 
            catch (Exception e) 
            {
                logger.warn("Unable to exec post creat-new-user hook. Failed running '" 
                        + StringUtils.join(cmd, ' ') + "': " + e.getMessage() + ".", e);
            }
        }
    }

    /**
     * Set initial setting for user's account selection settings.
     *
     * @param user
     */
    public void normaliseAccountSelectionSettings(User user)
    {
        Attributes userAttr = user.getAttributes();
        // The mode is read with a null default, so a user with no stored mode is left alone. In
        // either popup mode, each charging flag absent from the attributes is written as false,
        // while flags already present, true or false, are kept.
        PrintAccountSelectionModeEnum userSelectionMode = (PrintAccountSelectionModeEnum) userAttr.getEnum(
                "print-account-selection-mode", PrintAccountSelectionModeEnum.class, null);

        if (userSelectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || userSelectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
        {
            if (!userAttr.exists("can-charge-printing-to-personal-account"))
            {
                userAttr.setBoolean("can-charge-printing-to-personal-account", false);
            }
            if (!userAttr.exists("can-charge-printing-to-other-users"))
            {
                userAttr.setBoolean("can-charge-printing-to-other-users", false);
            }
            if (!userAttr.exists("can-charge-printing-to-account-with-pin"))
            {
                userAttr.setBoolean("can-charge-printing-to-account-with-pin", false);
            }
            if (!userAttr.exists("can-charge-printing-to-account-from-list"))
            {
                userAttr.setBoolean("can-charge-printing-to-account-from-list", false);
            }
        }
    }

    public List<User> getUsersWithAdvancedClientEnabled()
    {
        // Queries by attribute value, passing the advanced popup mode converted to a string with
        // StringDataUtils.enumToString.
        return getUserDAO().getUsersWithAttribute("print-account-selection-mode", StringDataUtils
                .enumToString(PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP));
    }

    /**
     * Apply initial user account selection/charging settings from a group to a
     * user.
     *
     * @param user
     * @param group
     */
    private void applyAccountSelectionSettingsFromGroup(User user, Group group)
    {
        Attributes groupAttr = group.getAttributes();
        Attributes userAttr = user.getAttributes();

        // A group without an initial mode counts as auto-charge-personal. That value and the
        // user's current mode go to getMaxPriorityMode, and its result is stored, so across
        // several groups the user ends with the mode it picks over all of them.
        PrintAccountSelectionModeEnum groupSelectionMode = (PrintAccountSelectionModeEnum) groupAttr.getEnum(
                "initial-print-account-selection-mode", PrintAccountSelectionModeEnum.class,
                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        PrintAccountSelectionModeEnum userSelectionMode = getAcctSelectionMode(user);
        PrintAccountSelectionModeEnum mode = PrintAccountSelectionModeEnum.getMaxPriorityMode(groupSelectionMode,
                userSelectionMode);
        setAcctSelectionMode(user, mode);

        // The popup branch tests the group's own mode, not the merged one. A group in popup mode
        // therefore still grants its charging flags even when the merged mode stored above is a
        // different one.
        if (groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
        {
            // Flags are only switched on here, never off, so across several groups the user gets
            // the union of what they grant.
            if (groupAttr.getBoolean("initial-can-charge-printing-to-personal-account", false))
            {
                userAttr.setBoolean("can-charge-printing-to-personal-account", true);
            }
            if (groupAttr.getBoolean("initial-can-charge-printing-to-other-users", false))
            {
                userAttr.setBoolean("can-charge-printing-to-other-users", true);
            }
            if (groupAttr.getBoolean("initial-can-charge-printing-to-account-with-pin", false))
            {
                userAttr.setBoolean("can-charge-printing-to-account-with-pin", true);
            }
            if (groupAttr.getBoolean("initial-can-charge-printing-to-account-from-list", false))
            {
                userAttr.setBoolean("can-charge-printing-to-account-from-list", true);
            }
            // A default shared account id of -1 or 0 counts as none. It removes any default an
            // earlier group set.
            long defaultId = groupAttr.getLong("initial-default-shared-account-id", -1);
            if (defaultId > 0)
            {
                userAttr.setLong("default-shared-account-id", defaultId);
            }
            else
            {
                userAttr.remove("default-shared-account-id");
            }
        }
        else if (groupSelectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
        {
            // The id defaults to -1 when the group has none configured, and it replaces any id an
            // earlier group set.
            userAttr.setLong("auto-charge-shared-account-id", groupAttr.getLong("initial-auto-charge-shared-account-id",
                    -1));
        }

        // Select Account Charge Action
        // This needs lower priority than the settings above as it has no main toggle.

        // Only set the default account charge action for users when it has an impact on printing.
        // So not auto charge personal.
        if (groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || groupSelectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                || groupSelectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
        {
            // Auto-charge-personal groups leave the charge action untouched. The other modes write
            // it, defaulting to "SHARED", and a later group's value replaces an earlier one.
            String action = groupAttr.getString("initial-select-account-charge-action", "SHARED");
            userAttr.setString("select-account-charge-action", action);
        }
    }

    /**
     * Apply the printer overrides from the group to the user.
     *
     * @param user
     * @param group
     */
    private void applyPrinterOverrideSettingsFromGroup(User user, Group group)
    {
        // Apply printer/MFD overrides
        Attributes groupAttr = group.getAttributes();
        Attributes userAttr = user.getAttributes();

        // Nothing is copied unless the group enables the master override. Each sub-setting is then
        // only switched on, never off.
        if (groupAttr.getBoolean("initial-override-printer-level-settings", false))
        {
            userAttr.setBoolean("override-printer-level-settings", true);

            if (groupAttr.getBoolean("initial-dont-hold-jobs-in-release-station", false))
            {
                userAttr.setBoolean("dont-hold-jobs-in-release-station", true);
            }
            if (groupAttr.getBoolean("initial-dont-apply-printer-filter-rules", false))
            {
                userAttr.setBoolean("dont-apply-printer-filter-rules", true);
            }
            if (groupAttr.getBoolean("initial-apply-printer-cost-adjustment-rate", false))
            {
                userAttr.setBoolean("apply-printer-cost-adjustment-rate", true);

                // Note: No default value for init-printer-cost-adjustment-rate-percent
                // since there is no sensible default that makes sense; if the admin
                // activates it then they need to set a value themselves.  We just
                // use 100% if the attribute does not exist.

                String rate = groupAttr.getString("initial-printer-cost-adjustment-rate-percent", "100.0");
                // The rate is copied as the group's string, "100.0" when unset, whereas
                // changePrinterOverrideSettings stores the rate with setDouble.
                userAttr.setString("printer-cost-adjustment-rate-percent", rate);
            }
            if (groupAttr.getBoolean("initial-dont-archive", false))
            {
                userAttr.setBoolean("dont-archive", true);
            }
        }
    }

    /**
     * Both session methods delegate directly to the UserDAO.
     */
    public void flushAndClearSession()
    {
        getUserDAO().flushAndClearSession();
    }

    public void clearSession()
    {
        getUserDAO().clearSession();
    }

    /**
     * Copies the externally sourced fields, validates them, then creates the personal accounts and
     * field history. Unlike the other creation paths it adds no groups, applies no initial
     * settings, gives no credit, runs no hook, and checks neither the creation lock nor the sync
     * state.
     */
    public long createNewUserWithoutGroupsOrInitialCredit(BasicUserDetails userIn)
    {
        // Basic user details from external source
        User user = new User(userIn.getUserName());
        user.setExternalUserName(userIn.getExternalUserName());
        user.setFullName(userIn.getFullName());
        user.setEmail(userIn.getEmail());
        user.setCardNumber(userIn.getCardNumber());
        user.setOffice(userIn.getOffice());
        user.setDepartment(userIn.getDepartment());

        validateAndInitialiseUser(user);

        createPersonalAccountsForNewUser(user);
        createInitialFieldHistory(user);

        return user.getId();
    }

    /**
     * Validates user and sets initial data such as the statistics counts.
     *
     * @param user the user object
     */
    private void validateAndInitialiseUser(User user)
    {
        // Throws IllegalArgumentException for a null user or for a username that is null, empty or
        // only whitespace.
        if (user == null)
        {
            throw new IllegalArgumentException("The user is null");
        }

        String userName = user.getUserName();

        if (StringUtils.isBlank(userName))
        {
            throw new IllegalArgumentException("Blank or empty username");
        }

        // A user without an external name takes the username. Directory checks such as
        // isUserInGroup in createUserIfRequired then have a name to use.
        if (StringUtils.isBlank(user.getExternalUserName()))
        {
            user.setExternalUserName(userName);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Creating new user: " + user.getUserName());
        }

        // Initialise stats.
        user.getPrintStatistics().resetAllCounts("[system]");
        // Both statistics are reset with "[system]" as the identity doing the reset;
        // updateSettingsTxn passes the adjusting user instead.
        user.getNetStatistics().resetAllCounts("[system]");
    }

    /**
     * Rebuilds lightweight User objects from positional rows. Columns 0 to 15 are read in this
     * fixed order and must match the DAO query: id, username, full name, email, department,
     * office, card number, notes, pages, jobs, megabytes, hours, last activity, created date,
     * internal flag and second card number. The next four values pass through untouched, giving
     * output rows of {user, value16, value17, value18, value19}.
     */
    public List<Object[]> getUsersWithAccountInfo(UserListFilter filter, int startIndex, int maxResults,
            String sortField, boolean sortDescending)
    {
        // Number values from DB might need casting to correct number
        // type.
        List<Object[]> dbResults = _userDAO.getUsersWithAccountInfo(filter, getUserAccountConfigManager()
                .getEnabledAccountTypes(), startIndex, maxResults, sortField, sortDescending);
        List<Object[]> result = Lists.newArrayListWithCapacity(dbResults.size());
        for (Object[] row : dbResults)
        {
            int i = 0;

            long id = (Long) row[i++];
            User user = new User((String) row[i++]);
            user.setId(id);
            user.setFullName((String) row[i++]);
            user.setEmail((String) row[i++]);
            user.setDepartment((String) row[i++]);
            user.setOffice((String) row[i++]);
            user.setCardNumber((String) row[i++]);
            user.setNotes((String) row[i++]);
            // Counts are read as a generic Number and converted, so any numeric type the query
            // returns is accepted rather than a specific wrapper class.
            user.getPrintStatistics().setTotalPages(((Number) row[i++]).intValue());
            user.getPrintStatistics().setTotalJobs(((Number) row[i++]).intValue());
            user.getNetStatistics().setTotalMegabytes(((Number) row[i++]).doubleValue());
            user.getNetStatistics().setTotalTimeHours(((Number) row[i++]).doubleValue());
            user.setLastUserActivity((Date) row[i++]);
            user.setCreatedDate((Date) row[i++]);
            user.setInternal((Boolean) row[i++]);
            user.setCardNumber2((String) row[i++]);

            // Array initialisers evaluate left to right, so the four row[i++] reads take indexes
            // 16, 17, 18 and 19 in that order.
            result.add(new Object[] { user, row[i++], row[i++], row[i++], row[i++] });
        }

        return result;
    }

    public List<Object[]> getDeletedUsers(DeletedUserReportFilter filter, int startIndex, int maxResults,
            String sortField, boolean sortDescending)
    {
        // Adds the enabled personal account types from UserAccountConfigManager to the caller's
        // filter, paging and sort arguments; getUserList and countUsersWithAccount do the same.
        return _userDAO.getDeletedUsers(filter, getUserAccountConfigManager().getEnabledAccountTypes(), startIndex,
                maxResults, sortField, sortDescending);
    }

    /**
     * Unlike the neighbouring queries, the caller supplies the account types here rather than
     * taking the configured ones.
     */
    public List<Object[]> getUserBalanceReportData(UserBalanceReportFilter filter, List<AccountTypeEnum> enabledUserAccountTypes,
                    int startIndex, int maxResults, String sortField, boolean sortDescending)
    {
        return _userDAO.getUserBalanceReportData(filter, enabledUserAccountTypes,
                        startIndex, maxResults, sortField, sortDescending);
    }

    public List<User> getUserList(UserListFilter filter, int startIndex, int maxResults,
            String sortField, boolean sortDescending)
    {
        return _userDAO.getUserList(filter, getUserAccountConfigManager()
                .getEnabledAccountTypes(), startIndex, maxResults, sortField, sortDescending);
    }

    public User getUser(String username)
    {
        // A blank username returns null without touching the DAO.
        if (StringUtils.isBlank(username))
        {
            return null;
        }

        return _userDAO.getUser(username);
    }

    public List<User> getUsersWithFullName(String fullName)
    {
        // A blank name returns null, not an empty list, so callers must check for null.
        if (StringUtils.isBlank(fullName))
        {
            return null;
        }

        return _userDAO.getUsersWithFullName(fullName);
    }
    
    public User getUserByCardNumber(String cardNumber)
    {
        // The local card lookup runs first. The external lookup runs only on a local miss while
        // external lookup is enabled, and its result is returned as it is.
        User user = getUserDAO().getUserByCardNumber(cardNumber);
        if (user == null && getExternalUserLookupManager().isExternalUserLookupEnabled())
        {
            logger.debug("Cannot find user with card number '" + cardNumber + "'. Try external lookup.");
            user = getExternalUserLookupManager().lookupUserByExternalCardNumber(cardNumber);
        }
        
        return user;
    }

    public boolean isCardNumberUnique(String userName, String cardNumber)
    {
        return getUserDAO().isCardNumberUnique(userName, cardNumber);
    }

    /**
     * Same as passing forceCreation false, so the configured creation scheme alone decides whether
     * a missing user is created.
     */
    public UserCreationEnum createUserIfRequired(String username)
    {
        return createUserIfRequired(username, false);
    }

    public UserCreationEnum createUserIfRequired(String username, boolean forceCreation)
    {
        // An unset or unrecognised scheme falls back to CREATE, so users are created on demand by
        // default.
        NewUserManagementSchemeEnum creationScheme = NewUserManagementSchemeEnum.getEnum(getConfigManager()
                .getString("user.creation.scheme"));
        if (creationScheme == null)
        {
            creationScheme = NewUserManagementSchemeEnum.CREATE;
        }

        // With network username normalisation on, the caller must pass an already stripped name. A
        // backslash or @ anywhere in it causes IllegalArgumentException.
        if (getConfigManager().getBoolean("system.normalize-network-username"))
        {
            if (username.contains("\\") || username.contains("@"))
            {
                throw new IllegalArgumentException(
                        "Username is supplied in username\\domain format: " + username);
            }
        }

        // The caller must already hold the UserCreation lock for this exact username. Without it,
        // IllegalStateException is raised before any lookup.
        if (!ServiceLocks.isLockIsHeldByCurrentThread(ServiceLocks.LockType.UserCreation, username))
        {
            throw new IllegalStateException("The current thread does not hold the user creation lock for: " + username);
        }

        // Look for user record.
        if (!_userDAO.userExists(username))
        {
            // forceCreation overrides a scheme that does not create users. When neither creates,
            // the scheme's allow-usage setting picks NOT_CREATED_ALLOW or NOT_CREATED_DENY, and an
            // existing user falls through to EXISTS with no changes.
            if (forceCreation || creationScheme.isCreateUser())
            {
                logger.info("User '" + username + "' does not exist. Creating user now");
                // Checked before the slow directory calls, so a running bulk user creation aborts
                // this path early with a ServiceException.
                ensureUserSyncNotRunning(username);

                // Create user.
                User user = new User(username);
                validateAndInitialiseUser(user);

                // Group name - group to add user to.
                List<Group> groupsToAdd = new ArrayList<Group>();

                List<Group> groups = getGroupManager().getAllGroups();
                // Membership is decided from the directory only for groups with initial settings.
                // The all-users group is added without a check, the internal-users group is
                // skipped, and the remaining groups are not checked at this point.
                for (Group group : groups)
                {
                    try
                    {
                        // All users group is not checked, the user is always added.
                        if (group.isAllUsersGroup())
                        {
                            groupsToAdd.add(group);
                        }

                        // Internal users group is not checked.
                        else if (group.isInternalUsersGroup())
                        {
                            // Do nothing.
                        }

                        // Group has initial user settings enabled, so check the
                        // user's membership.
                        else if (group.isInitialSettingsEnabled())
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Checking if user: " + user.getUserName() + " is in group: "
                                        + group.getGroupName());
                            }

                            // Use the user directory to check.
                            if (getUserDirectory()
                                    .isUserInGroup(user.getExternalUserName(), group.getGroupName()))
                            {
                                // Membership was checked by external user name, which
                                // validateAndInitialiseUser set to the username.
                                groupsToAdd.add(group);
                            }
                        }

                        else
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Group: " + group.getGroupName()
                                        + " does not have initial user settings, "
                                        + "do not check user's group membership now.");
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // A failure for one group is logged to both the server log and the
                        // application log, and the loop continues; the user is just not put into
                        // that group.
                        logger.error("Error testing if user '" + user.getUserName() + "' is in group '"
                                + group.getGroupName() + "'", e);
                        getApplicationLogManager().logError(getClass(), "UserManagerImpl.error-testing-user-group",
                                user.getUserName(), group.getGroupName());
                    }
                }

                // Get details from the user directory if required.
                if (getConfigManager().getBoolean("user-source.update-user-details-during-on-demand-creation"))
                {
                    // Runs only when the on-demand detail update option is on. Blank directory
                    // values do not overwrite, and any failure is logged at debug level while
                    // creation carries on without the details.
                    try
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Fetching user details for user: " + username);
                        }
                        BasicUserDetails userDetails = getUserDirectory().getUserDetails(username);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Retrieved user details: " + userDetails);
                        }
                        if (userDetails != null)
                        {
                            // Update user details.
                            // Full name.
                            if (StringUtils.isNotBlank(userDetails.getFullName()))
                            {
                                user.setFullName(userDetails.getFullName());
                            }

                            // Email.
                            if (StringUtils.isNotBlank(userDetails.getEmail()))
                            {
                                user.setEmail(userDetails.getEmail());
                            }

                            // Card/ID number.
                            // This must be unique.
                            if (StringUtils.isNotBlank(userDetails.getCardNumber()))
                            {
                                // A card number that is not unique is dropped with a warning
                                // instead of failing the creation.
                                if (isCardNumberUnique(userDetails.getUserName(), userDetails.getCardNumber()))
                                {
                                    user.setCardNumber(userDetails.getCardNumber());
                                }
                                else
                                {
                                    logger.warn("New user on-demand: " + userDetails.getUserName()
                                            + " does not have a unique card/id number (" + userDetails.getCardNumber()
                                            + "), so the card number will not be updated.");
                                    getApplicationLogManager().logWarn(getClass(),
                                            "UserManagerImpl.user-card-not-unique-app-log", userDetails.getUserName(),
                                            userDetails.getCardNumber());
                                }
                            }

                            // Office.
                            if (StringUtils.isNotBlank(userDetails.getOffice()))
                            {
                                user.setOffice(userDetails.getOffice());
                            }

                            // Department.
                            if (StringUtils.isNotBlank(userDetails.getDepartment()))
                            {
                                user.setDepartment(userDetails.getDepartment());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.debug("Error retrieving user details: " + e.getMessage(), e);
                    }
                }

                // Save user.
                ensureUserSyncNotRunning(user.getUserName());

                // Sync state and existence are checked again just before saving, because the
                // directory calls take time. If the user now exists, EXISTS is returned and
                // nothing is saved.
                if (_userDAO.userExists(username))
                {
                    logger.info("User '" + username + "' now exists, do not create duplicate.");
                    return UserCreationEnum.EXISTS;
                }

                // The user is saved first, then group links, personal accounts and field history
                // follow. applyInitialUserSettings runs last because it reads the user's groups
                // through GroupManager, which must already include the ones added here.
                saveUser(user);

                // Persist group membership.
                if (logger.isDebugEnabled())
                {
                    logger.debug("New user + '" + username + "' is member of groups: " + groupsToAdd);
                }
                for (Group g : groupsToAdd)
                {
                    getGroupManager().addUserToGroup(g, user);
                }

                // Personal user accounts.
                createPersonalAccountsForNewUser(user);
                createInitialFieldHistory(user);

                // Initial/default settings from groups.
                applyInitialUserSettings(user);

                logger.info("Creation of user '" + username + "' completed. User Id: " + user.getId());
                return UserCreationEnum.CREATED;

            }
            else if (creationScheme.isAllowUsage())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("User '" + username + "' does not exist, and will not be created. Usage is to be allowed.");
                }
                return UserCreationEnum.NOT_CREATED_ALLOW;
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("User '" + username + "' does not exist, and will not be created. Usage is to be denied.");
                }
                return UserCreationEnum.NOT_CREATED_DENY;
            }
        }

        return UserCreationEnum.EXISTS;
    }

    /**
     * Creates one personal account per enabled account type, or a single USER account when none is
     * enabled, since applyInitialUserSettings and transfer rely on getBuiltInUserAccount.
     */
    private void createPersonalAccountsForNewUser(User user)
    {
        List<UserAccountConfigManager.UserAccountConfig> enabledAccts = getUserAccountConfigManager().getEnabledAccounts();
        List<Account> userAccounts = new ArrayList<Account>();

        // Create built-in user account. If not configured, it is
        // still required.
        if (enabledAccts.isEmpty())
        {
            userAccounts.add(new Account(user.getUserName(), AccountTypeEnum.USER));
        }

        // Create the enabled user accounts.
        else
        {
            for (UserAccountConfigManager.UserAccountConfig acctConfig : enabledAccts)
            {
                userAccounts.add(new Account(user.getUserName(), acctConfig.getAccountType()));
            }
        }

        // Link the personal accounts to the user.
        for (Account acct : userAccounts)
        {
            // Every new personal account starts at zero balance and restricted.
            // applyInitialUserSettings then sets the real credit, restriction and overdraft on the
            // built-in account only.
            acct.setBalance(0d);
            acct.setRestricted(true);
            getAccountManager().linkAccountToUser(acct, user);
        }
    }

    /**
     * Single internal-user creation needs the UserCreation lock for the name, like
     * createUserIfRequired, and refuses while a bulk user creation is running.
     */
    public UserCreationEnum createInternalUser(String username, String password)
    {
        if (!ServiceLocks.isLockIsHeldByCurrentThread(ServiceLocks.LockType.UserCreation, username))
        {
            throw new IllegalStateException("The current thread does not hold the user creation lock for: " + username);
        }

        ensureUserSyncNotRunning(username);

        // We hold the lock, proceed
        return createInternalUserNoLockChecks(username, password);
    }

    /**
     * The reverse precondition: this may run only while a bulk user creation is in progress, and
     * it checks neither the lock nor the sync state.
     */
    public UserCreationEnum createInternalUserForBatchImport(String username, String password)
    {
        if (!getUserOperationState().isBulkUserCreationInProgress())
        {
            throw new IllegalStateException("Cannot call createInternalUserForBatchImport unless within a user sync.");
        }

        // We, or others, hold the lock, proceed
        return createInternalUserNoLockChecks(username, password);
    }

    private UserCreationEnum createInternalUserNoLockChecks(String username, String password)
    {
        // The password is trimmed first, so spaces alone count as no password and are stored as an
        // empty string. Otherwise the trimmed value is hashed together with the username by
        // CryptoUtils.
        password = StringUtils.trimToEmpty(password);

        User user = new User(username);
        validateAndInitialiseUser(user);

        // Group membership
        Group allUsersGroup = getGroupManager().getGroup("!!All Users!!");
        // Both groups are fetched by fixed names. The all-users group is added unconditionally,
        // while a missing internal-users group is simply skipped.
        Group internalUsersGroup = getGroupManager().getGroup("!!Internal Users!!");

        // Set to internal user.
        user.setInternal(true);

        // Set password
        if (StringUtils.isBlank(password))
        {
            // No password
            user.getAttributes().setString("internal-password", password);
        }
        else
        {
            String passwordHash = CryptoUtils.getHashedInternalUserPassword(username, password);
            user.getAttributes().setString("internal-password", passwordHash);
        }

        // Double check user exists
        if (getUserDAO().userExists(username))
        {
            // Existence is checked only here, after the password hash has been computed, and
            // EXISTS is returned without saving anything.
            return UserCreationEnum.EXISTS;
        }

        // Save user
        saveUser(user);

        // Persist group membership.
        getGroupManager().addUserToGroup(allUsersGroup, user);

        // Apply to internal users group.
        if (internalUsersGroup != null)
        {
            // No directory lookup is made, so at creation an internal user belongs only to these
            // two groups, and applyInitialUserSettings sees only them.
            getGroupManager().addUserToGroup(internalUsersGroup, user);
        }

        // Create accounts.
        createPersonalAccountsForNewUser(user);
        createInitialFieldHistory(user);

        // Initial/default settings from groups.
        applyInitialUserSettings(user);

        logger.info("Creation of internal user '" + username + "' completed. User Id: " + user.getId());
        return UserCreationEnum.CREATED;
    }

    /**
     * Throws a localised ServiceException and writes an application-log warning naming the user
     * while a bulk user creation is in progress, which aborts the creation that called it.
     */
    private void ensureUserSyncNotRunning(String newUserName)
    {
        if (getUserOperationState().isBulkUserCreationInProgress())
        {
            getApplicationLogManager().logWarn(getClass(), "UserManagerImpl.user-not-created-sync-in-progress",
                    newUserName);
            throw new ServiceException(Messages.getString(getClass(),
                    "UserManagerImpl.user-not-created-sync-in-progress", new String[] { newUserName }));
        }
    }

    /**
     * Three steps run in order: the configured regex's first capture group, domain stripping when
     * normalisation is enabled, then full-width Latin normalisation through UserUtils. Null input
     * returns null.
     */
    public String normaliseNetworkUsername(String networkUsername)
    {
        if (networkUsername == null)
        {
            return null;
        }

        String normalizedName = networkUsername;

        /* If we have a user name filter defined, apply this */

        Matcher matcher = getNormalizeNetworkUserNameMatcher(normalizedName);
        // find() searches anywhere in the name. Example: with the regex ^([a-z]+)_ the input
        // jsmith_lab yields jsmith. A group that captures nothing or only whitespace trims to
        // null, and the name from before the regex is kept.
        if (matcher != null && matcher.find())
        {
            String normalizedNameBeforeRegex = normalizedName;
            normalizedName = StringUtils.trimToNull(matcher.group(1));

            if (logger.isDebugEnabled())
            {
                logger.debug("Username filter regex, got username: " + normalizedName + " from input: "
                        + normalizedNameBeforeRegex);
            }

            if (normalizedName == null)
            {
                normalizedName = normalizedNameBeforeRegex;
            }
        }

        if (getConfigManager().getBoolean("system.normalize-network-username"))
        {
            normalizedName = NetworkUtils.stripDomainOffUsername(normalizedName);
        }

        normalizedName = UserUtils.normalizeFullWidthLatin(normalizedName);

        return normalizedName;
    }

    /**
     * Guards the cached regex text and compiled Pattern, so the regex is compiled again only when
     * the configured text changes rather than on every lookup.
     */
    private final Object REGEX_CACHE_LOCK = new Object();
    private Pattern _cachedNormalizedNetworkUserNameRegex = null;
    private String _cachedNormalizedNetworkUserNamePattern = null;

    private Matcher getNormalizeNetworkUserNameMatcher(String networkUserName)
    {
        // Configuration is read on every call; an unset or blank regex turns the filter off.
        String userNameRegex = getConfigManager().getString("system.normalize-network-username-regex");
        userNameRegex = StringUtils.trimToNull(userNameRegex);

        if (userNameRegex == null)
        {
            // No username filter regex configured.
            return null;
        }

        /* Compile regex and cache the compiled expression if it has changed */
        synchronized (REGEX_CACHE_LOCK)
        {
            if (!userNameRegex.equals(_cachedNormalizedNetworkUserNamePattern))
            {
                logger.debug("Compiling username filter regex: " + userNameRegex);
                // The text is recorded before compiling. An invalid regex is therefore reported
                // once, and later calls return null without compiling again until the configured
                // text changes.
                _cachedNormalizedNetworkUserNamePattern = userNameRegex;
                try
                {
                    _cachedNormalizedNetworkUserNameRegex = Pattern.compile(userNameRegex);
                }
                catch (PatternSyntaxException pse)
                {
                    _cachedNormalizedNetworkUserNameRegex = null;
                    getApplicationLogManager().logWarn(getClass(),
                            "UserManagerImpl.invalid-network-username-regex", userNameRegex, pse.getMessage());
                    logger.warn("Unable to compile username regex: " + userNameRegex + ". " + pse.getMessage(), pse);
                }
            }
        }
        // Copied to a local so the null check and the matcher use the same Pattern.
        Pattern cachedRegex = _cachedNormalizedNetworkUserNameRegex;
        if (cachedRegex == null)
        {
            // Error in RE expression.
            return null;
        }

        Matcher matcher = cachedRegex.matcher(networkUserName);
        // A regex without a capture group is rejected with a warning. Nulling the cached Pattern
        // while keeping the cached text makes later calls return null without another warning
        // until the text changes.
        if (matcher.groupCount() < 1)
        {
            // Explicitly an error if a group not captured.
            getApplicationLogManager().logWarn(getClass(), "UserManagerImpl.no-group-in-network-username-regex",
                    userNameRegex);
            logger.warn("Network username regex does not contain a group:" + userNameRegex);
            _cachedNormalizedNetworkUserNameRegex = null;
            return null;
        }

        return matcher;
    }

    /**
     * Built lazily on the first alias lookup and then reused. Access goes through the synchronized
     * aliasToUsername, so only one instance is created.
     */
    private NameAlias _usernameNameAlias = null;

    /**
     * The first call loads username-aliases.txt from the server configuration directory. The
     * mapped name is returned as NameAlias gives it, and a debug line is written only when one is
     * found.
     */
    public synchronized String aliasToUsername(String alias)
    {
        if (_usernameNameAlias == null)
        {
            // First time, create the object
            String confDir = ServerConfig.getInstance().getConfPath();
            File mappingFile = new File(confDir, "username-aliases.txt");
            _usernameNameAlias = new NameAlias(mappingFile, false);
        }

        String mappedName = _usernameNameAlias.lookupNameByAlias(alias);

        if (logger.isDebugEnabled() && mappedName != null)
            logger.debug("The name " + alias + " matched an username alias of : " + mappedName);

        return mappedName;
    }

    /**
     * Synchronizes the user with an external account ext (optional
     * operation).
     *
     * @param userName     the user name used to lookup the user with the external
     *                     account source.
     * @param errorHandler the error recorder used to store any sync errors.
     * @see UserManager#syncUserWithExtAccount(String, ErrorRecorder)
     */
    public void syncUserWithExtAccount(String userName, ErrorRecorder errorHandler)
    {
        // Does nothing while no external account source is enabled, so errorHandler receives
        // nothing in that case.
        if (!getExtAccountManager().isEnabled())
        {
            return;
        }

        if (errorHandler == null)
        {
            // A NullErrorRecorder stands in when the caller passes none, so the catch block can
            // record without a null check.
            errorHandler = new NullErrorRecorder();
        }

        try
        {
            // Every failure below, including an unknown user or a failed external lookup, is
            // caught as a Throwable, logged and handed to errorHandler rather than thrown. The
            // user is changed in memory; this method does not call saveUser.
            User user = getUser(userName);

            if (logger.isDebugEnabled())
            {
                logger.debug("Syncing user (not balance) with external account. " + userName);
            }
            ExtUserAccount extUserDetails = getExtAccountManager().getExternalUserAccount(userName);

            // Update card number.
            if (StringUtils.isNotBlank(extUserDetails.getCardNumber()))
            {
                // Card number is required to be unique.
                if (!isCardNumberUnique(user.getUserName(), extUserDetails.getCardNumber()))
                {
                    // A card number already used by someone else is reported with the provider
                    // name and leaves the current card number in place.
                    getApplicationLogManager().logWarn(getClass(), "UserManager.non-unique-ext-user-card-no",
                            user.getUserName(), getExtAccountManager().safeGetProviderName(),
                            extUserDetails.getCardNumber());

                }
                else
                {
                    user.setCardNumber(extUserDetails.getCardNumber());
                }
            }

            // Full name
            if (StringUtils.isNotBlank(extUserDetails.getFullName()))
            {
                user.setFullName(extUserDetails.getFullName());
            }

            syncUserAccountSelectionSettings(user, extUserDetails);
        }
        catch (Throwable t)
        {
            logger.error("Error syncing user with external account source. " + t.getMessage(), t);
            errorHandler.recordError(Messages.getString(getClass(), "UserManager.unable-to-sync-ext-user",
                    new String[] { userName, getExtAccountManager().safeGetProviderName(), t.getMessage() }), t);
        }
    }

    /**
     * Update the shared account chargin settings in PaperCut using the advanced
     * account chargin settings from the external user details returned by the
     * external account system plug-in.
     *
     * @param user the PaperCut user
     * @param extUserDetails the external user details.
     */
    private void syncUserAccountSelectionSettings(User user, ExtUserAccount extUserDetails)
    {
        Attributes userAttr = user.getAttributes();

        // Advanced user account charging settings.
        Boolean extAcctCanChargePersonal = extUserDetails.isCanChargePersonalAcct();
        Boolean extAcctCanSelectShared = extUserDetails.isCanChargeSharedAcct();
        String extAcctAutoSharedId = extUserDetails.getAutoChargeSharedAccountId();
        String extAcctAutoSharedName = extUserDetails.getAutoChargeSharedAccountName();

        if (logger.isDebugEnabled())
        {
            logger.debug("External User Sync - Personal: " + extAcctCanChargePersonal + " Shared: "
                    + extAcctCanSelectShared + " AutoSharedId: " + extAcctAutoSharedId + "/"
                    + " AutoSharedName: " + extAcctAutoSharedName);
        }

        // When both are given, the account found by name replaces the one found by PIN. If either
        // lookup fails, the user is pushed to personal charging by forcing personal to true and
        // shared to false.
        Account autoChargeAccount = null;
        if (StringUtils.isNotBlank(extAcctAutoSharedId))
        {
            autoChargeAccount = getAccountManager().getSharedAccountByFullPin(extAcctAutoSharedId, null);
            if (autoChargeAccount == null)
            {
                logger.error("Cannot enable auto-charge to single shared account for user: " + user.getUserName()
                        + " Account pin/code: " + extAcctAutoSharedId + " Account does not exist and could"
                        + " not be created. Configuring user: " + user.getUserName()
                        + " to automatically charge to personal account");
                extAcctCanChargePersonal = true;
                extAcctCanSelectShared = false;
            }
        }
        if (StringUtils.isNotBlank(extAcctAutoSharedName))
        {
            // A name with a backslash after its first character is split at backslashes, and the
            // first two pieces go to getSharedAccountByName: "Science\Lab1" becomes ("Science",
            // "Lab1"). A name with no backslash, or only a leading one, is passed whole with null.
            autoChargeAccount =
                // Domain/group name
                (extAcctAutoSharedName.indexOf('\\') > 0) ? getAccountManager().getSharedAccountByName(
                        extAcctAutoSharedName.split("\\\\")[0], extAcctAutoSharedName.split("\\\\")[1]) :
                // No domain/group.
                        getAccountManager().getSharedAccountByName(extAcctAutoSharedName, null);

            if (autoChargeAccount == null)
            {
                logger.error("Cannot enable auto-charge to single shared account for user: " + user.getUserName()
                        + " The account named '" + extAcctAutoSharedName + "' does not exist." + " Configuring user: "
                        + user.getUserName() + " to automatically charge to personal account");
                extAcctCanChargePersonal = true;
                extAcctCanSelectShared = false;
            }
        }

        // A null flag from the external source means leave the setting as it is. The personal flag
        // is written only when it differs from the stored value, which reads as false when unset.
        if (extAcctCanChargePersonal != null)
        {
            if (extAcctCanChargePersonal != userAttr.getBoolean("can-charge-printing-to-personal-account", false))
            {
                userAttr.setBoolean("can-charge-printing-to-personal-account", extAcctCanChargePersonal);
            }
        }
        if (extAcctCanSelectShared != null)
        {
            if (extAcctCanSelectShared)
            {
                // Only set the default account charge action for users when it has an impact on printing.
                if (StringUtils.isNotBlank(extUserDetails.getSelectSharedAccountChargeAction()))
                {
                    // Any non-blank action other than exactly "SHARED" becomes "PERSONAL".
                    if (extUserDetails.getSelectSharedAccountChargeAction().equals("SHARED"))
                        userAttr.setString("select-account-charge-action", "SHARED");
                    else
                        userAttr.setString("select-account-charge-action", "PERSONAL");
                }

                // A resolved auto-charge account switches the mode to auto-charge-shared with that
                // account's id. Otherwise the user is moved to a popup mode so shared accounts can
                // be picked.
                if (autoChargeAccount != null)
                {
                    userAttr.setEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
                    userAttr.setLong("auto-charge-shared-account-id", autoChargeAccount.getId());
                }
                else
                {
                    // Enable PIN and list selection if neither is enabled.
                    if (!userAttr.getBoolean("can-charge-printing-to-account-with-pin", false)
                            && !userAttr.getBoolean("can-charge-printing-to-account-from-list", false))
                    {
                        // PIN and list selection are both turned on only when both were off; if
                        // either was already on, the existing combination is kept.
                        userAttr.setBoolean("can-charge-printing-to-account-with-pin", true);
                        userAttr.setBoolean("can-charge-printing-to-account-from-list", true);
                    }

                    PrintAccountSelectionModeEnum currentMode = getAcctSelectionMode(user);
                    if (currentMode != PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                            && currentMode != PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
                    {
                        logger.debug("External User Sync: Enable popup selection.");
                        // Only change the mode if not already in popup selection.
                        // NG and MF editions use the standard popup, other editions
                        // use the advanced popup.
                        if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.NG
                                || ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.MF)
                        {
                            // Editions NG and MF get the standard popup, and every other edition
                            // gets the advanced popup. A user already in either popup mode keeps
                            // it.
                            userAttr.setEnum("print-account-selection-mode",
                                    PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);
                        }
                        else
                        {
                            userAttr.setEnum("print-account-selection-mode",
                                    PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
                        }
                    }
                }
            }
            else
            {
                // User cannot access shared accounts.
                userAttr.setBoolean("can-charge-printing-to-account-with-pin", false);
                // With shared access revoked, PIN and list selection are switched off.
                userAttr.setBoolean("can-charge-printing-to-account-from-list", false);

                // Change the users selection settings accordingly so they make sense with least surprise
                PrintAccountSelectionModeEnum currentMode = getAcctSelectionMode(user);
                // Only auto-charge-personal, charge-personal-with-confirmation and the standard
                // popup survive; any other mode, including auto-charge-shared and the advanced
                // popup, becomes auto-charge-personal.
                if ((currentMode != PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT)
                        && (currentMode != PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION)
                        && (currentMode != PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP))
                {
                    userAttr.setEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                }
            }
        }
    }

    /**
     * Update the details of a user in external systems.
     *
     * @param user The user that is to be updated. This is the full persistent user
     *            object.
     * @param account The account of the user to update.
     */
    public void updateExtUserAccount(User user, Account account)
    {
        // Only attempts to sync balance if enabled.
        if (getExtAccountManager().isEnabled())
        {
            // Pushes the user and account to the external source only while it is enabled. Any
            // error is logged and swallowed, so the caller's own operation continues.
            try
            {
                getExtAccountManager().updateExternalUserAccount(user, account);
            }
            catch (Throwable t)
            {
                logger.error("Error updating external user account. " + t.getMessage(), t);
            }
        }
    }

    /**
     * Unlike normaliseAccountSelectionSettings, a missing mode reads as auto-charge-personal here.
     */
    private PrintAccountSelectionModeEnum getAcctSelectionMode(User user)
    {
        return (PrintAccountSelectionModeEnum) user.getAttributes().getEnum("print-account-selection-mode",
                PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    }

    private void setAcctSelectionMode(User user, PrintAccountSelectionModeEnum mode)
    {
        user.getAttributes().setEnum("print-account-selection-mode", mode);
    }

    public List<User> getAllUsers()
    {
        return getUserDAO().getAllUsers();
    }

    public List<BasicUserDetailsFromDB> getAllUsersBasicDetails()
    {
        return getUserDAO().getAllUsersBasicDetails();
    }

    /**
     * Both names must be non-blank, the current user must exist and the new name must be free;
     * each failure is logged and thrown as ServiceException. Lookups use
     * UserUtils.normaliseUsername, while newUserName is stored exactly as passed, as both user
     * name and external name.
     */
    public void renameUser(String currentUserName, String newUserName)
    {
        if (StringUtils.isBlank(currentUserName))
        {
            String msg = "Unable to rename user, the supplied current user name was blank.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        if (StringUtils.isBlank(newUserName))
        {
            String msg = "Unable to rename user, the supplied new user name was blank.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        User existingUser = getUser(UserUtils.normaliseUsername(currentUserName));
        if (existingUser == null)
        {
            String msg = "Unable to rename user, user '" + currentUserName + "' does not exist.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        if (userExists(UserUtils.normaliseUsername(newUserName)))
        {
            String msg = "Unable to rename user, a user with the new name '" + newUserName + "' already exists.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        // Set new user name
        existingUser.setUserName(newUserName);
        existingUser.setExternalUserName(newUserName);

        // Update parent name of personal accounts.
        for (Account acct : existingUser.getAccounts())
        {
            // Personal accounts store the owner's name as their parent name, so they follow the
            // rename; shared accounts keep theirs. The method does not call saveUser.
            if (acct.isAnyUserPersonalAccount())
            {
                acct.setParentName(existingUser.getUserName());
            }
        }
    }

    /**
     * Looks the user up by the exact name through the DAO, without the blank-name shortcut of
     * getUser, and throws ServiceException when no user is found.
     */
    public void deleteUser(String userName)
    {
        User user = getUserDAO().getUser(userName);
        if (user == null)
        {
            String msg = "Unable to remove user, user '" + userName + "' does not exist.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        deleteUserInternal(user);
    }

    /**
     * A null user is logged and thrown as ServiceException, matching the by-name variant.
     */
    public void deleteUser(User user)
    {
        if (user == null)
        {
            String msg = "Unable to remove user, user does not exist.";
            logger.error(msg);
            throw new ServiceException(msg);
        }

        deleteUserInternal(user);
    }

    /**
     * Deletes every non-shared account by id, then removes the user's links to shared accounts so
     * those accounts survive, and only then deletes the user record.
     */
    private void deleteUserInternal(User user)
    {
        if (user == null)
        {
            throw new IllegalArgumentException("user is null");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Delete user: " + user);
        }

        // Delete the personal accounts.
        for (Account acct : user.getAccounts())
        {
            if (!acct.isSharedAccount())
            {
                getAccountManager().deleteAccount(acct.getId());
            }
        }

        // Make sure shared account associations are removed.
        user.removeAllSharedAccountLinks();

        getUserDAO().deleteUser(user);
    }

    public void saveUser(User user)
    {
        _userDAO.saveUser(user);
    }

    /**
     * Allow users to transfer credit from one user to another user within this
     * application.
     */
    public TransferRequestResponse transfer(String fromUsername, String toUsername, double amount, String comment)
    {
        // Checks run in this order, and the first failure decides the response: null names throw,
        // then a non-positive amount, unknown recipient, unknown sender, transfer to self,
        // insufficient credit and finally the limit group. Only the built-in accounts take part.
        if (fromUsername == null || toUsername == null)
        {
            throw new IllegalArgumentException("username(s) can't be null");
        }

        if (amount <= 0)
        {
            return TransferRequestResponse.INVALID_AMOUNT;
        }

        User toUser = getUser(toUsername);
        if (toUser == null)
        {
            logger.debug("toUser " + toUsername + " can't be found");
            return TransferRequestResponse.UNKNOWN_USER;
        }

        User fromUser = getUser(fromUsername);
        if (fromUser == null)
        {
            logger.debug("fromUser " + fromUsername + " can't be found");
            return TransferRequestResponse.UNKNOWN_USER;
        }

        // Users are compared by id, so two names that resolve to the same record count as a
        // transfer to self.
        if (fromUser.getId() == toUser.getId())
        {
            logger.debug("cannot tranfer credit to yourself: " + fromUsername);
            return TransferRequestResponse.TRANSFER_TO_SELF;
        }

        // An empty or null comment is replaced by a localised message naming both users.
        if (StringUtils.isEmpty(comment))
        {
            comment = Messages.getString(getClass(), null, "UserManager.TRANSFER_COMMENT", new String[] { fromUsername,
                    toUsername });
        }

        Account fromAccount = fromUser.getBuiltInUserAccount();
        Account toAccount = toUser.getBuiltInUserAccount();

        // The sender's built-in account must allow a change of minus the amount; a transfer of 5.0
        // is checked as -5.0.
        if (!getAccountManager().allowBalanceAdjustment(Arrays.asList(fromAccount), -amount))
        {
            logger.debug("transfer not allowed due to insufficent credit in user's account");
            return TransferRequestResponse.INSUFFICIENT_CREDIT;
        }

        // Check group membership
        if (getConfigManager().getBoolean("user.transfers.enable-limit-group"))
        {
            // When the limit-group option is on, only members of the configured group may send.
            // The check uses contains on the sender's groups, and it comes after the credit check.
            Group limitGroup = getGroupManager().getGroup(getConfigManager().getString("user.transfers.limit-group"));
            if (!fromUser.getGroups().contains(limitGroup))
            {
                return TransferRequestResponse.DISALLOWED_GROUP;
            }
        }

        // The move itself, with its comment, is delegated to AccountManager.
        getAccountManager().transfer(fromAccount, toAccount, amount, comment);

        return TransferRequestResponse.SUCCESS;

    }

    /**
     * Writes the mode, then only the attributes that mode uses; attributes for other modes are
     * left as they were. Unlike group application, flags here are set to the given values, true or
     * false.
     */
    public void changePrintAccountSelectionSettings(User user, PrintAccountSelectionMode settings)
    {
        Attributes attr = user.getAttributes();
        PrintAccountSelectionModeEnum mode = settings.getMode();

        attr.setEnum("print-account-selection-mode", mode);

        if (mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                || mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
        {
            // Only set the default account charge action for users when it has an impact on printing.
            if (settings.getAccountToCharge() != null)
            {
                // The charge action follows the account to charge: a shared account gives
                // "SHARED", the built-in user account gives "PERSONAL", and any other account or
                // null leaves the action unchanged.
                if (settings.getAccountToCharge().isSharedAccount())
                    attr.setString("select-account-charge-action", "SHARED");
                else if (settings.getAccountToCharge().isBuiltInUserAccount())
                    attr.setString("select-account-charge-action", "PERSONAL");
            }

            if (mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP)
            {
                attr.setBoolean("can-charge-printing-to-personal-account", settings.isChargePersonal());
                attr.setBoolean("can-charge-printing-to-account-with-pin", settings.isSelectByPin());
                attr.setBoolean("can-charge-printing-to-account-from-list", settings.isSelectFromList());
                attr.setBoolean("can-charge-printing-to-other-users", settings.isPrintAsUser());
            }
            else if (mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
            {
                // The advanced popup stores only the personal flag; the PIN, list and other-users
                // flags keep their values.
                attr.setBoolean("can-charge-printing-to-personal-account", settings.isChargePersonal());
            }
            else if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
            {
                // The auto-charge id is stored exactly as given, with no check that the account
                // exists.
                attr.setLong("auto-charge-shared-account-id", settings.getAutoSharedAccountId());
            }
        }

        if (mode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || mode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
        {
            // Set the default shared account if specified
            // Remove the default shared if not specified
            if (settings.getDefaultSharedAccountId() > 0)
            {
                // A default shared account id of zero or below removes the default instead.
                attr.setLong("default-shared-account-id", settings.getDefaultSharedAccountId());
            }
            else
            {
                attr.remove("default-shared-account-id");
            }
        }
    }

    /**
     * Each argument is optional. Null leaves that attribute unchanged, so callers can update a
     * single setting on its own.
     */
    public void changePrinterOverrideSettings(User user, Boolean overrideEnabled, Boolean dontHoldJobsInReleaseStation,
            Boolean dontApplyPrinterFilters, Boolean applyCostAdjustmentRate, Double adjustmentRate, Boolean dontArchive)
    {
        Attributes attr = user.getAttributes();

        if (overrideEnabled != null)
        {
            attr.setBoolean("override-printer-level-settings", overrideEnabled.booleanValue());
        }
        if (dontHoldJobsInReleaseStation != null)
        {
            attr.setBoolean("dont-hold-jobs-in-release-station", dontHoldJobsInReleaseStation.booleanValue());
        }
        if (dontApplyPrinterFilters != null)
        {
            attr.setBoolean("dont-apply-printer-filter-rules", dontApplyPrinterFilters.booleanValue());
        }
        if (applyCostAdjustmentRate != null)
        {
            attr.setBoolean("apply-printer-cost-adjustment-rate", applyCostAdjustmentRate.booleanValue());
        }
        if (adjustmentRate != null)
        {
            attr.setDouble("printer-cost-adjustment-rate-percent", adjustmentRate.doubleValue());
        }
        if (dontArchive != null)
        {
            attr.setBoolean("dont-archive", dontArchive.booleanValue());
        }
    }

    /**
     * Applies only the non-null parts of the template to an existing user; an unknown user throws
     * IllegalArgumentException. Most sections run in their own try, so a failure is logged and the
     * remaining sections still apply. The name, contact, card, PIN, password and internal sections
     * are not wrapped, and their exceptions propagate.
     */
    public void updateSettingsTxn(String userName, String adjustingUser, UserUpdateTemplate userAdjustment)
    {
        User u = getUser(userName);
        if (u == null)
        {
            throw new IllegalArgumentException("User '" + userName + "' does not exist");
        }

        // Change account settings.
        if (userAdjustment.getRestriction() != null || userAdjustment.getUseGlobalOverdraft() != null
                || userAdjustment.getOverdraft() != null)
        {
            // Restriction and overdraft apply to the built-in USER account fetched by name, not to
            // other personal accounts.
            Account userAcct = getAccountManager().getUserAccount(userName, AccountTypeEnum.USER);

            // Restriction
            if (userAdjustment.getRestriction() != null)
            {
                try
                {
                    userAcct.setRestricted(userAdjustment.getRestriction());
                }
                catch (Exception e)
                {
                    logger.error("Unable to set restriction on user: " + u.getUserName(), e);
                }
            }

            if (userAdjustment.getUseGlobalOverdraft() != null)
            {
                try
                {
                    userAcct.setUseGlobalOverdraft(userAdjustment.getUseGlobalOverdraft());
                }
                catch (Exception e)
                {
                    logger.error("Unable to set use global overdraft on user: " + u.getUserName(), e);
                }
            }

            if (userAdjustment.getOverdraft() != null)
            {
                try
                {
                    userAcct.setOverdraft(userAdjustment.getOverdraft());
                }
                catch (Exception e)
                {
                    logger.error("Unable to set individual overdraft on user: " + u.getUserName(), e);
                }
            }
        }

        // Change user account selection.
        if (userAdjustment.getPrintAccountSelectionMode() != null)
        {
            try
            {
                // The whole selection change goes through changePrintAccountSelectionSettings, so
                // only the attributes of the new mode are touched.
                changePrintAccountSelectionSettings(u, userAdjustment.getPrintAccountSelectionMode());
            }
            catch (Exception e)
            {
                logger.error("Unable to set account selection mode for user: " + u.getUserName(), e);
            }
        }

        if (userAdjustment.getOverridePrinterSettings() != null
                || userAdjustment.getDontHoldJobsInReleaseStation() != null
                || userAdjustment.getDontApplyPrinterFilters() != null
                || userAdjustment.getApplyCostAdjustmentRate() != null || userAdjustment.getCostAdjustmentRate() != null
                || userAdjustment.getDontArchive() != null)
        {
            // Change printer override settings.
            try
            {
                // All six override values are passed through; the ones left null in the template
                // stay unchanged.
                changePrinterOverrideSettings(u, userAdjustment.getOverridePrinterSettings(), userAdjustment
                        .getDontHoldJobsInReleaseStation(), userAdjustment.getDontApplyPrinterFilters(), userAdjustment
                        .getApplyCostAdjustmentRate(), userAdjustment.getCostAdjustmentRate(), userAdjustment
                        .getDontArchive());
            }
            catch (Exception e)
            {
                logger.error("Unable to change printer override settings for user: " + u.getUserName(), e);
            }
        }

        // A primitive flag gates delegated release. When it is set, the user list and the group
        // list are both written together.
        if (userAdjustment.getChangeReleaseForOthers())
        {
            try
            {
                // Change jobs from others to release.
                u.getAttributes().setString("release.jobs-from-other-users",
                        userAdjustment.getReleaseForOtherUserNames());
                u.getAttributes().setString("release.jobs-from-other-groups",
                        userAdjustment.getReleaseForOtherGroupNames());
            }
            catch (Exception e)
            {
                logger.error("Unable to change delegated print release settings for user: " + u.getUserName(), e);
            }
        }

        // Set no authentication
        if (userAdjustment.getIsUnauthenticated() != null)
        {
            try
            {
                u.getAttributes().setBoolean("unauthenticated", userAdjustment.getIsUnauthenticated());
            }
            catch (Exception e)
            {
                logger.error("Unable to change authentication setting for user: " + u.getUserName(), e);
            }
        }

        // Disabling printing
        if (userAdjustment.getDisablePrintingUntil() != null)
        {
            try
            {
                // NOT_DISABLED clears both the flag and the end date. Any other period disables
                // the user and stores the date from DisableUntilPeriodEnum.toDateValue.
                if (userAdjustment.getDisablePrintingUntil() == DisableUntilPeriodEnum.NOT_DISABLED)
                {
                    u.setDisabledPrinting(false);
                    u.setDisabledPrintingUntil(null);
                }
                else
                {
                    u.setDisabledPrinting(true);
                    u.setDisabledPrintingUntil(DisableUntilPeriodEnum.toDateValue(userAdjustment
                            .getDisablePrintingUntil()));
                }

            }
            catch (Exception e)
            {
                logger.error("Unable to disable printing for user: " + u.getUserName(), e);
            }
        }

        // Disabling net use
        if (userAdjustment.getDisableNetUntil() != null)
        {
            try
            {
                if (userAdjustment.getDisableNetUntil() == DisableUntilPeriodEnum.NOT_DISABLED)
                {
                    u.setDisabledNet(false);
                    u.setDisabledNetUntil(null);
                }
                else
                {
                    u.setDisabledNet(true);
                    u.setDisabledNetUntil(DisableUntilPeriodEnum.toDateValue(userAdjustment.getDisableNetUntil()));
                }
            }
            catch (Exception e)
            {
                logger.error("Unable to disable net for user: " + u.getUserName(), e);
            }
        }

        // Reset user counts.
        if (userAdjustment.isResetCounts())
        {
            try
            {
                // Counts are reset in the adjusting user's name, where new users get "[system]".
                u.getPrintStatistics().resetAllCounts(adjustingUser);
                u.getNetStatistics().resetAllCounts(adjustingUser);
            }
            catch (Exception e)
            {
                logger.error("Unable to reset counts for user: " + u.getUserName(), e);
            }
        }

        if (userAdjustment.getFullName() != null)
        {
            u.setFullName(userAdjustment.getFullName());
        }

        if (userAdjustment.getEmail() != null)
        {
            u.setEmail(userAdjustment.getEmail());
        }

        if (userAdjustment.getOffice() != null)
        {
            // Office and department changes are also recorded in field history, with the new value
            // and the old one.
            String oldOffice = u.getOffice();
            u.setOffice(userAdjustment.getOffice());
            recordFieldValueChange(u, UserFieldType.OFFICE, u.getOffice(), oldOffice);
        }

        if (userAdjustment.getDepartment() != null)
        {
            String oldDepartment = u.getDepartment();
            u.setDepartment(userAdjustment.getDepartment());
            recordFieldValueChange(u, UserFieldType.DEPARTMENT, u.getDepartment(), oldDepartment);
        }

        if (userAdjustment.getNotes() != null)
        {
            u.setNotes(userAdjustment.getNotes());
        }

        if (userAdjustment.getCardNumber() != null)
        {
            // Card numbers are set as given here, with no uniqueness check such as the creation
            // and sync paths make.
            u.setCardNumber(userAdjustment.getCardNumber());
        }

        if (userAdjustment.getCardNumber2() != null)
        {
            u.setCardNumber2(userAdjustment.getCardNumber2());
        }

        // Card PIN.
        if (userAdjustment.getCardPIN() != null)
        {
            u.getAttributes().setString("card-pin", userAdjustment.getCardPIN());
        }

        // Set password
        if (userAdjustment.getPassword() != null)
        {
            // A blank password clears it to an empty string. Otherwise it is hashed with the
            // userName argument, as createInternalUserNoLockChecks does.
            if (StringUtils.isBlank(userAdjustment.getPassword()))
            {
                // No password
                u.getAttributes().setString("internal-password", "");
            }
            else
            {
                String hashedPwd = CryptoUtils.getHashedInternalUserPassword(userName, userAdjustment.getPassword());
                u.getAttributes().setString("internal-password", hashedPwd);
            }
        }

        // Set to internal user.
        if (userAdjustment.getInternal() != null)
        {
            // Only switches the internal flag; group membership and the stored password are left
            // as they are.
            u.setInternal(userAdjustment.getInternal());
        }
    }

    public UserDAO getUserDAO()
    {
        return _userDAO;
    }

    public void setUserDAO(UserDAO userDAO)
    {
        this._userDAO = userDAO;
    }

    /**
     * The directory is requested from the factory on each call rather than cached here.
     */
    public UserDirectory getUserDirectory()
    {
        return getUserDirectoryFactory().getInstance();
    }

    public UserDirectoryFactory getUserDirectoryFactory()
    {
        return _userDirectoryFactory;
    }

    public void setUserDirectoryFactory(UserDirectoryFactory userDirectoryFactory)
    {
        this._userDirectoryFactory = userDirectoryFactory;
    }

    public List<String> getAllUserNames()
    {
        return _userDAO.getAllUserNames();
    }

    public List<String> getAllInternalUserNames()
    {
        return _userDAO.getAllInternalUserNames();
    }

    public List<String> getUserNames(int startIndex, int maxResults)
    {
        return getUserDAO().getUserNames(startIndex, maxResults);
    }

    public List<User> getGroupMembers(Group group)
    {
        return getGroupManager().getGroupMembers(group);
    }

    /**
     * Matches by exact, case-sensitive group name over the user's groups.
     */
    public boolean isUserMemberOfGroup(User user, String groupName)
    {
        for (Group group : user.getGroups())
        {
            if (group.getGroupName().equals(groupName))
            {
                return true;
            }
        }

        return false;
    }

    public User getUserById(long id)
    {
        return _userDAO.getUserById(id);
    }

    /**
     * Returns null for an unknown or blank username.
     */
    public Attributes getUserAttributes(String username)
    {
        User user = getUser(username);
        if (user != null)
        {
            Attributes attributes = user.getAttributes();
            attributes.getString("", "");

            return attributes;
        }
        return null;
    }

    public boolean userExists(String userName)
    {
        return _userDAO.userExists(userName);
    }

    public int countUsersWithAccount(UserListFilter filter)
    {
        return _userDAO.getUsersWithAccountInfoCount(filter, getUserAccountConfigManager().getEnabledAccountTypes());
    }

    public int getTotalUsers()
    {
        return _userDAO.getTotalUsers();
    }

    public AccountManager getAccountManager()
    {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager)
    {
        this._accountManager = accountManager;
    }

    public GroupManager getGroupManager()
    {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager)
    {
        this._groupManager = groupManager;
    }

    public ConfigManager getConfigManager()
    {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        this._configManager = configManager;
    }

    public ExtAccountManager getExtAccountManager()
    {
        return _extAccountManager;
    }

    public void setExtAccountManager(ExtAccountManager extAccountManager)
    {
        this._extAccountManager = extAccountManager;
    }

    /**
     * Outcome of a creation attempt as three flags: user exists, created by this call, usage
     * allowed. CREATED sets all three; EXISTS sets exists and usage; NOT_CREATED_ALLOW sets only
     * usage; NOT_CREATED_DENY sets none.
     */
    public static class UserCreationEnum extends org.apache.commons.lang.enums.Enum
    {
        public static final UserCreationEnum CREATED = new UserCreationEnum("CREATED", true, true, true);
        public static final UserCreationEnum EXISTS = new UserCreationEnum("EXISTS", true, false, true);
        public static final UserCreationEnum NOT_CREATED_DENY = new UserCreationEnum("NOT_CREATED_DENY", false, false, false);
        public static final UserCreationEnum NOT_CREATED_ALLOW = new UserCreationEnum("NOT_CREATED_ALLOW", false, false, true);

        private boolean _userExists;
        private boolean _userCreated;
        private boolean _allowUsage;

        public UserCreationEnum(String name, boolean userExists, boolean userCreated, boolean allowUsage)
        {
            super(name);
            setUserExists(userExists);
            setUserCreated(userCreated);
            setAllowUsage(allowUsage);
        }

        public boolean isUserExists()
        {
            return _userExists;
        }

        public void setUserExists(boolean userExists)
        {
            this._userExists = userExists;
        }

        public boolean isUserCreated()
        {
            return _userCreated;
        }

        public void setUserCreated(boolean userCreated)
        {
            this._userCreated = userCreated;
        }

        public boolean isAllowUsage()
        {
            return _allowUsage;
        }

        public void setAllowUsage(boolean allowUsage)
        {
            this._allowUsage = allowUsage;
        }
    }

    public ExternalUserLookupManager getExternalUserLookupManager()
    {
        return _externalUserLookupManager;
    }

    public void setExternalUserLookupManager(ExternalUserLookupManager externalLookupManager)
    {
        this._externalUserLookupManager = externalLookupManager;
    }

    public UserOperationState getUserOperationState()
    {
        return _userOperationState;
    }

    public void setUserOperationState(UserOperationState userOperationState)
    {
        this._userOperationState = userOperationState;
    }

    /**
     * These two accessors are synchronized, unlike the others.
     */
    public synchronized UserAccountConfigManager getUserAccountConfigManager()
    {
        return _userAccountConfigManager;
    }

    public synchronized void setUserAccountConfigManager(UserAccountConfigManager userAccountConfigManager)
    {
        this._userAccountConfigManager = userAccountConfigManager;
    }

    public UserFieldHistoryDAO getUserFieldHistoryDAO()
    {
        return _userFieldHistoryDAO;
    }

    public void setUserFieldHistoryDAO(UserFieldHistoryDAO userFieldHistoryDAO)
    {
        _userFieldHistoryDAO = userFieldHistoryDAO;
    }

    /**
     * The user, type and new value must be non-null; the old value may be null.
     */
    public void recordFieldValueChange(User user, UserFieldType fieldType, String fieldValue, String oldFieldValue)
    {
        Preconditions.checkNotNull(user, "User must not be null");
        Preconditions.checkNotNull(fieldValue, "Field value must not be null");
        Preconditions.checkNotNull(fieldType, "Field type must not be null");

        _userFieldHistoryDAO.recordFieldValueChange(user, fieldType, fieldValue, oldFieldValue);
    }

    public void deleteUserFieldHistoryRecord(User user, UserFieldType fieldType, long id)
    {
        Preconditions.checkNotNull(user, "User must not be null");

        _userFieldHistoryDAO.deleteRecord(user, fieldType, id);
    }

    /**
     * Validates a complete timeline before saving. There must be at least one record; the first
     * starts at the beginning of time and the last ends at the end of time; every record is of
     * fieldType; each start equals the previous end. Example: [start to d1], [d1 to d2], [d2 to
     * end] passes, while a gap at d1 fails with IllegalArgumentException and nothing is saved.
     */
    public void saveUserFieldHistoryRecords(User user, UserFieldType fieldType, List<UserFieldHistory> records)
    {
        Preconditions.checkNotNull(user, "User must not be null");
        Preconditions.checkNotNull(records, "Records must not be null");
        Preconditions.checkArgument(records.size() > 0, "Records must not be empty");
        Preconditions.checkArgument(records.get(0).isBeginningOfTime(),
                "First field record must start at beginning of time");
        Preconditions.checkArgument(records.get(records.size() - 1).isEndOfTime(),
                "Last record must finish at end of time");

        for (UserFieldHistory ufh : records)
        {
            Preconditions.checkArgument(fieldType == ufh.getFieldType(), "History must be of specified type.");
        }

        // A single record spanning both ends passes, since the sublist after it is empty.
        UserFieldHistory previousRecord = records.get(0);
        for (UserFieldHistory ufh : records.subList(1, records.size()))
        {
            Preconditions.checkArgument(ufh.getStartDate().compareTo(previousRecord.getEndDate()) == 0,
                    "Record start date does not match previous record's end date");
            previousRecord = ufh;
        }

        _userFieldHistoryDAO.saveRecords(records);
    }

    public List<UserFieldHistory> getUserFieldHistoryRecords(User user, UserFieldType fieldType)
    {
        Preconditions.checkNotNull(user, "User must not be null");

        // Missing records are logged as an error but not thrown; the null or empty result is
        // returned to the caller.
        List<UserFieldHistory> records = _userFieldHistoryDAO.getAllRecordsForUserIdAndFieldType(user.getId(), fieldType);
        if (records == null || records.size() < 1)
        {
            logger.error("user=" + user + " has insufficient field history records. records=" + records);
        }

        return records;
    }

    private void createInitialFieldHistory(User user)
    {
        Preconditions.checkNotNull(user, "User must not be null");

        // One record each for office and department holds the current value, which may be null.
        // The two arguments between the user and the field type are passed as null.
        UserFieldHistory ufhOffice = new UserFieldHistory(user,
                null, null, UserFieldType.OFFICE, user.getOffice());
        UserFieldHistory ufhDepartment = new UserFieldHistory(user,
                null, null, UserFieldType.DEPARTMENT, user.getDepartment());

        _userFieldHistoryDAO.saveObject(ufhOffice);
        _userFieldHistoryDAO.saveObject(ufhDepartment);
    }

    /**
     * See {@link UserManager#lookUpExternalUserBalances(User)}.
     */
    public Map<String, Double> lookUpExternalUserBalances(User user)
    {
        // Returns null when no plugin is found. Callers must tell this apart from an empty map,
        // which means plugins exist but reported nothing.
        List<TopupAccountOnDemandPlugin4> plugins = getPluginManager().getPlugins(TopupAccountOnDemandPlugin4.class,
                                                                            true);
        if (plugins.size() == 0)
        {
            logger.debug("No enabled external user balance plugins.");
            return null;
        }

        Map<String, Double> externalUserBalances = Maps.newHashMap();
        Map<String, String> userDetails = constructExternalUserBalanceUserDetailsMap(user);

        for (TopupAccountOnDemandPlugin4 plugin : plugins)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Looking up external user balance using plugin " + plugin.getClass().getSimpleName());
            }

            // Balances from all plugins are merged into one map; a key reported by several plugins
            // keeps the value from the one latest in the list.
            Map<String, Double> balances = plugin.getBalance(userDetails);
            if (balances != null)
            {
                externalUserBalances.putAll(balances);
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Topup on demand- external user balances: " + externalUserBalances);
        }

        return externalUserBalances;
    }

    /**
     * Creates the map of user details passed to the {@link TopupAccountOnDemandPlugin4} plugins to look up
     * the external user balance: the user name, and the card number as both the id and the card.
     */
    private static Map<String, String> constructExternalUserBalanceUserDetailsMap(User user)
    {
        // Both "id" and "card" carry the card number, which may be null.
        Map<String, String> userDetails = Maps.newHashMap();
        userDetails.put("username", user.getUserName());
        userDetails.put("id", user.getCardNumber());
        userDetails.put("card", user.getCardNumber());

        return userDetails;
    }

    /**
     * Uses the PluginManager singleton rather than an injected collaborator.
     */
    private static PluginManager getPluginManager()
    {
        return PluginManager.getInstance();
    }

    /**
     * Sums the non-null balances and returns 0.0 when no plugin exists. Example: {a=5.0, b=null,
     * c=2.5} gives 7.5.
     */
    public double lookUpTotalExternalUserBalance(User user)
    {
        double totalBalance = 0.0;

        Map<String, Double> balances = lookUpExternalUserBalances(user);
        if (balances == null)
        {
            return totalBalance;
        }

        // Add up balances
        for (Double balance : balances.values())
        {
            if (balance != null)
            {
                totalBalance += balance;
            }
        }

        return totalBalance;
    }
}

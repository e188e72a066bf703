/*
 * Manages the personal account configuration, stored as one long config string, and creates
 * missing accounts for all users when a new configuration is saved. The read methods go through
 * getConfiguredAccounts, which parses "multi-personal-accounts.definitions", requires a built-in
 * entry and unique types, and sorts the entries by priority; getEnabledAccountConfig then keeps
 * only the enabled entries, or returns a single "Default" USER entry when the feature flag is off.
 * Any parse or validation failure goes to handleMultipleAccountConfigError, which turns the
 * feature off and clears the definitions. saveAndSetupUserAccounts validates and stores the new
 * configuration, sets _syncTaskID and the bulk-creation flag, and starts a daemon thread running
 * setupUserAccounts, whose finally block clears both again.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserOperationState;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccountConfigManagerImpl implements UserAccountConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(UserAccountConfigManagerImpl.class);

    /**
     * Holds the ID of the running setup task. It is non-null from the assignment in
     * saveAndSetupUserAccounts until the worker thread's finally block. It is volatile because the
     * worker clears it outside any lock and isUserAccountSetupInProgress reads it without one.
     */
    private volatile String _syncTaskID;

    private AccountDAO _accountDAO;
    private UserDAO _userDAO;
    private UserOperationState _userOperationState;
    private ConfigManager _configManager;
    private TransactionHelper _transactionHelper;
    private BackgroundTaskManager _backgroundTaskManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    public boolean isMultipleAccountsEnabled() {
        // With the flag off, the list has exactly one entry, so this is false. After a
        // configuration error the list is empty, so this is also false.
        return getEnabledAccountConfig().size() > 1;
    }

    /**
     * Two paths feed this method: the flag-off default list and the filtered configured list.
     * getConfiguredAccounts already catches its own errors and returns an empty list, so the catch
     * here only handles failures in the stream step.
     */
    private List<UserAccountConfig> getEnabledAccountConfig() {
        final boolean enabled = getConfigManager().getBoolean("multi-personal-accounts.enable");
        if (!enabled) {
            // When the flag is off, any stored definitions are ignored completely.
            return createListWithDefaultBuiltInAccount();
        }
        try {
            final List<UserAccountConfig> configured = getConfiguredAccounts();
            // Filtering keeps the priority order that getConfiguredAccounts set.
            return configured.stream().filter(UserAccountConfig::isEnabled).collect(Collectors.toList());
        }
        catch (Exception e) {
            handleMultipleAccountConfigError(e);
            // The handler has already tried to turn the flag off, so this call sees no enabled
            // accounts. Once that flag change is stored, later calls take the flag-off branch
            // instead.
            return Collections.emptyList();
        }
    }

    private List<UserAccountConfig> createListWithDefaultBuiltInAccount() {
        return Lists.newArrayList(
                new UserAccountConfig("Default", AccountTypeEnum.USER, 1, 0.0, true)
        );
    }

    @Override
    public List<UserAccountConfig> getEnabledAccounts() {
        return getEnabledAccountConfig();
    }

    @Override
    public List<AccountTypeEnum> getEnabledAccountTypes() {
        final List<UserAccountConfig> enabled = getEnabledAccounts();
        return enabled.stream().map(UserAccountConfig::getAccountType).collect(Collectors.toList());
    }

    @Override
    public String getUserAccountName(final AccountTypeEnum accountType) {
        // Shared accounts and a null type never get a personal account name.
        if (accountType == null || accountType.isSharedAccount()) {
            return "";
        }
        // This may itself run the error handler and return an empty list. In that case the loop
        // below finds nothing and the type's own name is returned.
        final List<UserAccountConfig> configured = getConfiguredAccounts();

        boolean mpaEnabled = getConfigManager().getBoolean("multi-personal-accounts.enable");
        // The feature counts as on only when the flag is set and at least one configured entry is
        // enabled. For example, with the flag on but every entry disabled, enabledCount stays 0
        // and the feature is treated as off.
        if (mpaEnabled) {
            int enabledCount = 0;
            for (UserAccountConfig uac : configured) {
                if (uac.isEnabled()) {
                    enabledCount++;
                }
            }
            mpaEnabled = enabledCount > 0;
        }
        // While the feature is effectively off, the built-in user account is shown without a
        // label. Other personal types still get their configured name or their type name.
        if (!mpaEnabled && accountType.isBuiltInUserAccount()) {
            return "";
        }
        // Account types are checked to be unique, so at most one entry matches here.
        for (final UserAccountConfig conf : configured) {
            if (accountType == conf.getAccountType()) {
                return conf.getName();
            }
        }
        // Fallback to the account type's own name
        return accountType.getName();
    }

    @Override
    public List<UserAccountConfig> getConfiguredAccounts() {
        try {
            // An empty or missing definition parses to an empty list, and that falls back to the
            // single default entry. A validation exception below sends control to the catch block,
            // which disables the feature.
            final String confStr = getConfigManager().getLongString("multi-personal-accounts.definitions", "");
            final List<UserAccountConfig> l = UserAccountConfig.parseMultipleFromConfigString(confStr);
            if (l.isEmpty()) {
                return createListWithDefaultBuiltInAccount();
            }
            assertHasBuiltInAccount(l);
            assertNoDuplicateAccountTypes(l);
            // Sorts the parsed list in place, so callers receive the entries in priority order.
            Collections.sort(l, UserAccountConfig.getPriorityComparator());
            return l;
        }
        catch (Exception e) {
            handleMultipleAccountConfigError(e);
            return Collections.emptyList();
        }
    }

    // Names are matched case-insensitively
    @Override
    public NameLookupResponse lookupEnabledConfigByName(final List<String> namesIn) {
        // A null or empty input gives an empty response without reading the configuration.
        if (namesIn == null || namesIn.isEmpty()) {
            return new NameLookupResponse();
        }
        // Each name is trimmed and lowercased, and the LinkedHashSet drops repeats while keeping
        // the first-seen order. For example, ["Print", " print ", "Copy"] becomes {"print",
        // "copy"}. If only "Print" is enabled, found holds that entry and missing holds "copy".
        // Missing names are reported in their trimmed, lowercased form, not as given.
        final Set<String> names = namesIn.stream()
                .map(name -> StringUtils.trimToEmpty(name).toLowerCase())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // A size difference means that two inputs collapsed into the same normalized name.
        if (namesIn.size() != names.size()) {
            logger.debug("Non-unique names provided: {}", namesIn);
        }
        final List<UserAccountConfig> found = Lists.newArrayListWithCapacity(names.size());
        final List<String> missing = Lists.newArrayListWithCapacity(names.size());
        final List<UserAccountConfig> enabled = getEnabledAccountConfig();

        // The labelled continue stops scanning after the first enabled entry with a matching name,
        // so each name adds at most one entry.
        NEXT_NAME:
        for (final String name : names) {
            for (final UserAccountConfig uac : enabled) {
                if (uac.getName().toLowerCase().equals(name)) {
                    found.add(uac);
                    continue NEXT_NAME;
                }
            }
            logger.debug("No user account matching name: {}", name);
            missing.add(name);
        }
        final NameLookupResponse r = new NameLookupResponse(found, missing);
        logger.debug("User account look of names '{}' gave: {}", StringUtils.join(namesIn, ", "), r);
        return r;
    }

    /**
     * Logs the error together with the full definition string. The bad string is then kept under
     * the ".previous" key before the flag is turned off and the definitions are cleared. Because
     * of this, the next read falls back to the default list instead of failing again.
     */
    private void handleMultipleAccountConfigError(final Exception e) {
        final String confStr = getConfigManager().getLongString("multi-personal-accounts.definitions", "");
        final String msg = "Error in multiple-account configuration, disabling multiple personal accounts: " + e.getMessage() + ". Config: " + confStr;
        logger.error(msg, e);

        getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);

        // Disable multi config
        try {
            getTransactionHelper().runInNewTransaction(() -> {
                getConfigManager().setLongString("multi-personal-accounts.definitions.previous", confStr);
                getConfigManager().setBoolean("multi-personal-accounts.enable", false);
                getConfigManager().setLongString("multi-personal-accounts.definitions", "");
                return true;
            });
        }
        catch (Exception e2) {
            logger.debug("Error disabling the invalid account config: {}", e2.getMessage(), e2);
        }
    }

    @Override
    public synchronized String getUserAccountSyncTaskID() {
        return _syncTaskID;
    }

    @Override
    public boolean isUserAccountSetupInProgress() {
        // This is true between the task ID assignment in saveAndSetupUserAccounts and the worker's
        // finally block.
        return _syncTaskID != null;
    }

    @Override
    @Nullable
    public UserAccountConfig getAccountConfig(final AccountTypeEnum accountType) {
        // Searches all configured entries, including disabled ones. It returns null when the type
        // is absent or when a configuration error gave an empty list.
        final List<UserAccountConfig> uacs = getConfiguredAccounts();
        for (final UserAccountConfig uac : uacs) {
            if (uac.getAccountType() == accountType) {
                return uac;
            }
        }
        return null;
    }

    @Override
    public synchronized void saveAndSetupUserAccounts(final List<? extends UserAccountConfig> newConfig) {
        saveAndSetupUserAccounts(null, newConfig);
    }

    @Override
    public synchronized void saveAndSetupUserAccounts(@Nullable String taskID, final List<? extends UserAccountConfig> newConfig) {
        logger.debug("New multi-account config: {}", newConfig);
        Preconditions.checkState(!isUserAccountSetupInProgress(), "Cannot start multiple account setup, sync running.");
        Preconditions.checkNotNull(newConfig, "Must provide non-null config.");
        Preconditions.checkArgument(newConfig.size() != 0, "Must provide non-empty config.");

        assertHasBuiltInAccount(newConfig);
        assertNoDuplicateAccountTypes(newConfig);

        List<String> names = Lists.newArrayList();
        Set<String> lowerNames = Sets.newHashSet();
        Set<Integer> prios = Sets.newHashSet();
        // Blank names are rejected before lowercasing. Names are compared case-insensitively, so
        // "Print" followed by "print" throws. Priorities must also be distinct.
        for (UserAccountConfig acct : newConfig) {
            if (StringUtils.isBlank(acct.getName())) {
                throw new IllegalArgumentException("Blank name for account");
            }
            if (lowerNames.contains(acct.getName().toLowerCase())) {
                throw new IllegalArgumentException("Non-unique account name: " + acct.getName() + ", Conf: " + newConfig);
            }
            if (prios.contains(acct.getPriority())) {
                throw new IllegalArgumentException("Non-unique priority: " + acct.getName() + ", Conf: " + newConfig);
            }
            names.add(acct.getName());
            lowerNames.add(acct.getName().toLowerCase());
            prios.add(acct.getPriority());
        }
        // Refuses to run while another bulk user operation holds the shared flag. That flag is set
        // just below and is released by the worker thread.
        if (getUserOperationState().isBulkUserCreationInProgress()) {
            throw new IllegalStateException("Cannot save multiple account sync because another user sync process is in progress.");
        }
        getUserOperationState().setBulkUserCreationInProgess(true, "Multiple user account setup");
        // If anything throws before the thread starts, the bulk flag is released and the exception
        // is rethrown.
        try {
            getApplicationLogManager().logInfo(getClass(), "UserAccountConfigManager.app-log-sync-starting",
                    new String[]{StringUtils.join(names, ", "), (String) ThreadDetails.getValue("USER")});

            final String newConfigStr = UserAccountConfig.toConfigString(newConfig);
            // Store previous config
            final String previousConfStr = getConfigManager().getLongString("multi-personal-accounts.definitions", "");
            // The previous string is stored only when it is non-blank and different. Re-saving the
            // same configuration therefore keeps the older backup.
            if (StringUtils.isNotBlank(previousConfStr) && !StringUtils.equals(previousConfStr, newConfigStr)) {
                getConfigManager().setLongString("multi-personal-accounts.definitions.previous", previousConfStr);
            }
            getConfigManager().setLongString("multi-personal-accounts.definitions", newConfigStr);

            // Uses the caller's task ID unless it is blank, in which case a new unique ID is
            // generated.
            _syncTaskID = StringUtils.isBlank(taskID) ? TaskStatus.getUniqueTaskID() : taskID;
            final TaskStatus status = new TaskStatus("Multiple personal account setup", _syncTaskID);

            // The status is registered before the thread starts, so callers can poll progress by
            // ID straight away.
            getBackgroundTaskManager().addTaskStatusToHolder(status);
            final Thread t = new Thread(() -> {
                try {
                    setupUserAccounts(newConfig, status);

                } catch(Throwable t1) {
                    logger.error("Error occurred setting up multiple personal accounts: " + t1.getMessage() + ", Config: " + newConfig, t1);
                    status.appendStatusMessage("Error occurred: " + t1.getMessage());
                    status.setComplete(true);
                }
                finally {
                    status.setComplete(true);
                    _syncTaskID = null;
                    getUserOperationState().setBulkUserCreationInProgess(false, "Multiple user account setup");
                }
            }, "multiple-personal-account-setup");
            // A daemon thread does not keep the JVM alive while it is running.
            t.setDaemon(true);
            t.start();
        } catch (RuntimeException | Error e) {
            getUserOperationState().setBulkUserCreationInProgess(false, "Multiple user account setup");
            throw e;
        }
    }

    /**
     * Runs on the worker thread. For each user it adds an account of every enabled non-built-in
     * type the user lacks. Existing accounts, including those of disabled types, are left
     * unchanged.
     */
    protected void setupUserAccounts(final List<? extends UserAccountConfig> newConfig, final TaskStatus status) {
        logger.debug("Startup multi-user account setup: {}", newConfig);

        Set<AccountTypeEnum> enabledExtraAccts = Sets.newHashSet();
        enabledExtraAccts.addAll(newConfig.stream().filter(ac -> ac.isEnabled() && !ac.isBuiltIn()).map(UserAccountConfig::getAccountType).collect(Collectors.toList()));
        logger.debug("Enabled extra account types: {}", enabledExtraAccts);

        appendStatus(status, "sync-starting");
        final List<String> userNames = getUserDAO().getUserNames(-1, -1);
        logger.debug("Found {} to set up.", userNames.size());
        appendStatus(status, "sync-found-users", String.valueOf(userNames.size()));

        int completed = 0;
        // The count is held in a one-element array because the transaction lambda can only capture
        // effectively final variables.
        final int[] addedAccounts = {0};
        for (final String userName : userNames) {
            // Each user gets their own transaction. An exception here leaves this loop and skips
            // the remaining users, and the thread's catch block then reports the error.
            getTransactionHelper().runInNewTransaction(() -> {
                User user = getUserDAO().getUser(userName);
                if (user == null) {
                    logger.warn("Cannot find user: {} for multi-account setup.", userName);
                    // A user who vanished since the name list was read is skipped but still
                    // counted as completed.
                    return false;
                }
                final List<Account> accts = getAccountDAO().getUserAccounts(user);
                NEXT_CHILD_TYPE: for (AccountTypeEnum at : enabledExtraAccts) {
                    // Check existing
                    for (final Account acct : accts) {
                        if (acct.getAccountType() == at) {
                            continue NEXT_CHILD_TYPE;
                        }
                    }
                    // New accounts are created restricted and set to use the global overdraft.
                    final Account acct = new Account(userName, at);

                    acct.setRestricted(true);
                    acct.setUseGlobalOverdraft(true);

                    // Create
                    getAccountDAO().save(acct);
                    // Saving comes before linking because the link uses the account's ID.
                    getAccountDAO().linkAccountToUser(acct.getId(), user.getId());
                    addedAccounts[0] += 1;
                }
                return true;
            });
            completed++;
            // Progress is reported every 1000 users. For example, with 2500 users, pct is 0.4 at
            // 1000 and 0.8 at 2000, and then 2500 is reported as the completed total.
            if (completed % 1000 == 0) {
                final double pct = ((double) completed / userNames.size());
                logger.debug("Completed {} of {}. Added accounts: {}", completed, userNames.size(), addedAccounts[0]);
                appendStatus(status, "sync-progress", String.valueOf(completed), Formatter.formatPercentage(pct, 0, Locale.getDefault()));
            }
        }
        appendStatus(status, "sync-completed", String.valueOf(completed));
        getApplicationLogManager().logInfo(getClass(), "UserAccountConfigManager.app-log-sync-completed", new String[0]);
    }

    /**
     * Throws on the first repeated type and names that type in the message.
     */
    private void assertNoDuplicateAccountTypes(final List<? extends UserAccountConfig> l) {
        final Set<AccountTypeEnum> types = Sets.newHashSet();
        for (final UserAccountConfig acctConf : l) {
            if (types.contains(acctConf.getAccountType())) {
                throw new IllegalArgumentException("Duplicate account types defined: " + acctConf.getAccountType());
            }
            types.add(acctConf.getAccountType());
        }
    }

    /**
     * At least one built-in entry is required here; more than one passes this check.
     */
    private void assertHasBuiltInAccount(final List<? extends UserAccountConfig> l) {
        boolean hasBuiltIn = false;
        for (final UserAccountConfig acctConf : l) {
            if (acctConf.isBuiltIn()) {
                hasBuiltIn = true;
                break;
            }
        }
        if (!hasBuiltIn) {
            throw new IllegalArgumentException("Invalid configuration. Missing built-in account.");
        }
    }

    /**
     * The key is prefixed, so "sync-progress" looks up "UserAccountConfigManager.sync-progress",
     * with args filling the message.
     */
    private void appendStatus(TaskStatus status, String msgKey, String... args) {
        status.appendStatusMessage(Messages.getString(getClass(), "UserAccountConfigManager." + msgKey, args));
    }

    /**
     * These accessors lock on the same object as saveAndSetupUserAccounts. While a save holds that
     * lock, the worker's getter calls wait.
     */
    public synchronized BackgroundTaskManager getBackgroundTaskManager() {
        return _backgroundTaskManager;
    }

    public synchronized void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        _backgroundTaskManager = backgroundTaskManager;
    }

    public synchronized ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public synchronized void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    public synchronized UserDAO getUserDAO() {
        return _userDAO;
    }

    public synchronized void setUserDAO(UserDAO userDAO) {
        this._userDAO = userDAO;
    }

    public synchronized ConfigManager getConfigManager() {
        return _configManager;
    }

    public synchronized void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }

    public synchronized TransactionHelper getTransactionHelper() {
        return _transactionHelper;
    }

    public synchronized void setTransactionHelper(TransactionHelper transactionHelper) {
        this._transactionHelper = transactionHelper;
    }

    public synchronized AccountDAO getAccountDAO() {
        return _accountDAO;
    }

    public synchronized void setAccountDAO(AccountDAO accountDAO) {
        this._accountDAO = accountDAO;
    }

    public synchronized UserOperationState getUserOperationState() {
        return _userOperationState;
    }

    public synchronized void setUserOperationState(UserOperationState userOperationState) {
        this._userOperationState = userOperationState;
    }

}

package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NetControlManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Standard implementation of the {@link biz.brarorex.pcng.service.NetControlManager} interface.
 *
 * @see biz.brarorex.pcng.service.NetControlManager
 */
public class NetControlManagerImpl
        implements NetControlManager, ApplicationListener {

    private static final Log logger = LogFactory.getLog(NetControlManagerImpl.class);

    private LicenseManager _licenseManager;
    private UserManager _userManager;
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private CreditSourceManager _creditSourceManager;
    private UserCoordinator _userCoordinator;

    /**
     * This starts at -1 so the first check loads the file whenever the reported modification time
     * is zero or later.
     */
    private long _ignoredUsersLastModified = -1;
    private Set<String> _ignoredUsers = new HashSet<String>();

    // Queue containing users which require group membership info to be updated
    private Queue<String> _usersRequiringGroupUpdate = new LinkedList<String>();
    // The next time we should force all users to update their group membership.
    private volatile long _nextTimeToUpdateGroupForAllUsers = 0;
    // Set to true on first request for a user that requires a group change.
    // This prevents the group controller from picking up changes until it is first enabled
    // which prevents the net provider cache from populating incorrectly.
    private volatile boolean _trackUsersRequiringGroupUpdate = false;

    /**
     * Zero arg constructor.
     */
    public NetControlManagerImpl() {
    }


    /**
     * Get the list of users whose Internet Controller group memberships need updating.
     *
     * @return The list of users whose Internet Controller group memberships need updating.
     */
    public List<UserNetStatus> getUsersThatRequireGroupChange(int fetchOnly) {
        List<UserNetStatus> l = new ArrayList<UserNetStatus>(fetchOnly);
        synchronized (_usersRequiringGroupUpdate) {
            // A due full refresh replaces the whole queue with every user name before the drain
            // starts.
            populateWithAllUserIfRequired();

            String userName;
            // Up to fetchOnly names are drained. Names of users that no longer exist are dropped
            // and do not count toward the limit. A negative fetchOnly makes the ArrayList
            // constructor throw.
            while (l.size() < fetchOnly && (userName = _usersRequiringGroupUpdate.poll()) != null) {
                User user = getUserManager().getUser(userName);
                if (user == null) {
                    // We might have deleted the user during sync.
                    continue;
                }

                l.add(new UserNetStatus(user.getUserName(), isUserAllowedNetAccess(user)));
            }

            // Once the first request is fetched, all changes will be tracked an added to
            // the request queue.
            this._trackUsersRequiringGroupUpdate = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Asking net provider to update group membership for users: " + l);
        }

        return l;
    }

    /**
     * Checks to see if its time to force an update to all users' group memberships
     * and if so, populates the dedicated user group queue will all user names.
     */
    private void populateWithAllUserIfRequired() {
        if (_nextTimeToUpdateGroupForAllUsers < System.currentTimeMillis()) {
            // This is the same monitor the caller already holds. Java monitors are reentrant, so
            // nesting here does not deadlock.
            synchronized (_usersRequiringGroupUpdate) {
                // Force deletion of all user's net group mappings and refresh with current data
                _usersRequiringGroupUpdate.clear();
                _usersRequiringGroupUpdate.addAll(getUserManager().getAllUserNames());

                resetNetFullGroupRefreshTime();
            }
        }
    }

    /**
     * Calculate the next time of which all users are updated.
     */
    private void resetNetFullGroupRefreshTime() {
        int minBetweenFullRefresh = getConfigManager().getInteger("net.full-group-refresh-mins");
        // A value of zero or less disables the periodic full refresh. For example, 30 gives now +
        // 30 * 60000 = 1,800,000 ms. The long literal keeps large minute values from overflowing
        // int.
        if (minBetweenFullRefresh <= 0) {
            // Force never
            _nextTimeToUpdateGroupForAllUsers = Long.MAX_VALUE;
        } else {
            _nextTimeToUpdateGroupForAllUsers =
                    System.currentTimeMillis() + (minBetweenFullRefresh * 60000L);
        }
    }

    /**
     * Forces an update of all user's inet group settings (silet groups).
     */
    public void forceAllUsersToHaveGroupUpdate() {
        // Force the update to all users to be calculated from now.
        _nextTimeToUpdateGroupForAllUsers = 0;
        // Same as above
        _trackUsersRequiringGroupUpdate = true;
    }

    /**
     * Forces an update of all user's inet group settings (net groups) if group updates
     * are enabled - i.e. the first group update request has been received.
     */
    public void forceAllUsersToHaveGroupUpdateIfGroupUpdatesEnabled() {
        // This only schedules a full refresh once tracking has started. It never turns tracking
        // on.
        if (_trackUsersRequiringGroupUpdate) {
            // Same as above
            _nextTimeToUpdateGroupForAllUsers = 0;
        }
    }

    /**
     * Checks whether the user is in the net ignored users list.
     */
    public boolean isIgnoredUser(String username) {
        synchronized (_ignoredUsers) {
            // Reload users if the config file has changed
            ConfigManager cm = getConfigManager();
            // The file is reloaded only when its modification time is newer. If loading fails, the
            // old list and timestamp are kept, so the next call tries again.
            if (_ignoredUsersLastModified < cm.getFileModificationDate("net-ignored-users.txt")) {
                logger.debug("Reloading the net ignored users list.");
                try {
                    String ignoredUsersStr = cm.loadStringFromFile("net-ignored-users.txt");
                    _ignoredUsers.clear();

                    BufferedReader r = new BufferedReader(new StringReader(ignoredUsersStr));
                    String s;
                    while ((s = r.readLine()) != null) {
                        // Entries are trimmed and lower-cased and blank lines are skipped. Lookups
                        // below do the same to the username, so matching ignores case and
                        // surrounding spaces.
                        s = s.trim().toLowerCase();
                        if (s.length() > 0) {
                            _ignoredUsers.add(s);
                        }
                    }
                    _ignoredUsersLastModified = cm.getFileModificationDate("net-ignored-users.txt");
                } catch (Exception e) {
                    logger.error("Error occurred loading ignored users list: " + e.getMessage(), e);
                }
            }
        }

        if (_ignoredUsers.size() == 0) {
            // Fast ignore all users
            return false;
        } else {
            // The username must be non-null whenever the list is non-empty.
            return _ignoredUsers.contains(username.trim().toLowerCase());
        }
    }

    /* (non-Javadoc)
     * @see biz.brarorex.pcng.service.NetControlManager#isUserAllowedNetAccess(java.lang.String)
     */
    public boolean isUserAllowedNetAccess(String networkUserName) {
        String userName = getUserManager().normaliseNetworkUsername(networkUserName);

        // Ignored users are always allowed, with no user creation or credit check.
        if (isIgnoredUser(userName)) {
            return true;
        }

        // User may not exist.  Check if we create.
        UserManagerImpl.UserCreationEnum userCreation =
                getUserCoordinator().createUserIfRequired(userName);

        if (userCreation.isUserExists()) {
            User user = getUserManager().getUser(userName);
            // External balances are synced before the credit check, so the decision uses the
            // latest balance.
            getCreditSourceManager().syncExternalUserAccountBalance(user, null);
            return isUserAllowedNetAccess(user);
        } else {
            // No user exists, so let net access be granted or denied
            // depending on the create-new-users option
            return userCreation.isAllowUsage();
        }
    }

    public boolean isUserAllowedNetAccess(User user) {
        List<Account> accounts = getAccountManager().getUserAccounts(user);
        // Available credit must be strictly above zero. Zero credit denies access.
        return !isNetCurrentlyDisabledForUser(user) &&
                getAccountManager().getAvailableCredit(accounts) > 0;
    }

    public boolean isNetCurrentlyDisabledForUser(User user) {
        if (!user.isDisabledNet()) {
            return false;
        }

        if (user.getDisabledNetUntil() == null) {
            // Infinitly
            return true;
        }

        // The disable period has expired
        if (user.getDisabledNetUntil().before(new Date())) {
            user.setDisabledNet(false);
            user.setDisabledNetUntil(null);
            addUserToUsersRequiringGroupUpdate(user.getUserName());
            return false;
        }
        return true;

    }

    public void disableNetForUser(User user, Date disableUntil) {
        // If the user is already disabled, nothing changes, so an existing disable-until date is
        // never overwritten.
        if (!user.isDisabledNet()) {
            // Only do if we're disabling net
            user.setDisabledNet(true);
            user.setDisabledNetUntil(disableUntil);
            addUserToUsersRequiringGroupUpdate(user.getUserName());
        }
    }

    public void enableNetForUser(User user) {
        if (user.isDisabledNet()) {
            user.setDisabledNet(false);
            user.setDisabledNetUntil(null);
            addUserToUsersRequiringGroupUpdate(user.getUserName());
        }
    }

    /**
     * @see org.springframework.context.ApplicationListener#
     * onApplicationEvent(org.springframework.context.ApplicationEvent)
     */
    public void onApplicationEvent(ApplicationEvent event) {
        // Events are ignored until tracking has started and the NET module is licensed.
        if (event instanceof AccountManager.AccountHasAvailableCreditChangedEvent &&
                _trackUsersRequiringGroupUpdate && isNetModuleEnabled()) {
            AccountManager.AccountHasAvailableCreditChangedEvent hasCreditChangeEvent =
                    (AccountManager.AccountHasAvailableCreditChangedEvent) event;
            handleHasCreditAvailableChangeEvent(hasCreditChangeEvent);
        }
    }

    private void handleHasCreditAvailableChangeEvent(
            AccountManager.AccountHasAvailableCreditChangedEvent hasCreditChangeEvent) {
        // Only user accounts map to a single user, so changes to other account types are skipped.
        if (hasCreditChangeEvent.getAccount().getAccountType().isUserAccount()) {
            // Put the user in the list of users to update.
            User user = hasCreditChangeEvent.getAccount().getUserAccountOwner();
            String userName = user.getUserName();

            if (logger.isDebugEnabled()) {
                logger.debug("User requires group membership change: " + userName);
            }
            addUserToUsersRequiringGroupUpdate(userName);
        }
    }

    private void addUserToUsersRequiringGroupUpdate(String userName) {
        if (_trackUsersRequiringGroupUpdate && isNetModuleEnabled()) {
            synchronized (_usersRequiringGroupUpdate) {
                // A name already in the queue is not added a second time.
                if (!_usersRequiringGroupUpdate.contains(userName)) {
                    _usersRequiringGroupUpdate.add(userName);
                    if (logger.isDebugEnabled()) {
                        logger.debug("User's net group membership must be updated: " + userName);
                    }
                }
            }
        }
    }

    public boolean isNetModuleEnabled() {
        return getLicenseManager().isModuleEnabled(ApplicationModuleEnum.NET);
    }

    // Accessors ===================================================================================

    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        _licenseManager = licenseManager;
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
        this._configManager = configManager;
    }

    public CreditSourceManager getCreditSourceManager() {
        return _creditSourceManager;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        _creditSourceManager = creditSourceManager;
    }

    public UserCoordinator getUserCoordinator() {
        return _userCoordinator;
    }

    public void setUserCoordinator(UserCoordinator userCoordinator) {
        _userCoordinator = userCoordinator;
    }
}

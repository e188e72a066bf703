package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.DeviceJobReleaser;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ListUtils;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.DeviceStatus;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserDetails;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.service.ServiceException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * Spring service exposed to external device integrations. Most methods delegate to the injected
 * managers, while the account and card lookups add their own normalisation, whitelisting and
 * access checks.
 */
@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);
    private PrinterManager printerManager;
    private ConfigManager configManager;
    private AccountManager accountManager;
    private GroupManager groupManager;
    private UserManager userManager;
    private AuthenticationManager authenticationManager;
    private ExtDeviceStateManager extDeviceStateManager;
    private CreditSourceManager creditSourceManager;
    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
    private DeviceJobReleaser deviceJobReleaser;

    @Override
    public void setDeviceDeploymentStatus(long deviceId, DeviceDeploymentStatus deploymentStatus) {
        extDeviceStateManager.setDeviceDeploymentStatus(deviceId, deploymentStatus);
    }

    @Override
    public void clearDeviceErrorState(long deviceId) {
        extDeviceStateManager.clearDeviceErrorState(deviceId);
    }

    @Override
    public void setDeviceErrorState(long deviceId, Throwable error) {
        extDeviceStateManager.setDeviceErrorState(deviceId, error);
    }

    @Override
    public void setDeviceErrorState(long deviceId, String error) {
        extDeviceStateManager.setDeviceErrorState(deviceId, error);
    }

    public void setDeviceWarning(long deviceId, @Nullable String warning) {
        extDeviceStateManager.setDeviceWarning(deviceId, warning);
    }

    @Override
    public void updateDeviceStatus(final long deviceId, final boolean inUse, final String statusDesc) {
        extDeviceStateManager.updateDeviceStatus(deviceId, inUse, statusDesc);
    }

    public void stopDevice(long deviceId) {
        extDeviceStateManager.stopDevice(deviceId, false);
    }

    @Override
    public DeviceStatus getDeviceStatus(final long deviceId) {
        return extDeviceStateManager.getDeviceStatus(deviceId);
    }

    @Override
    public boolean isDeviceStaged(long deviceId) {
        return extDeviceStateManager.isDeviceStaged(deviceId);
    }

    public void setDeviceStaged(final long deviceId, final boolean willBeStaged) {
        extDeviceStateManager.setDeviceStaged(deviceId, willBeStaged);
    }

    public JobReleasePrinterStatus getPrinterStatus(long deviceId) {

        // An unknown device id is reported as a ServiceException rather than returned as null.
        Printer printer = Optional.ofNullable(printerManager.getPrinterById(deviceId))
                                  .orElseThrow(() -> new ServiceException("Device does not exist: " + deviceId));

        PrinterStatusEnum internalStatus = deviceJobReleaser.getDevicePrinterStatus(printer);

        // The internal printer state is mapped to the external enum. Both are logged below so a
        // mismatch between them can be traced.
        final JobReleasePrinterStatus status = internalStatus.toExternalStatus();

        logger.debug("Printer {} has status {} / {}", deviceId, internalStatus, status);

        return status;
    }

    @Override
    public void updateDeviceStatusActivityTime(long deviceId) {
        extDeviceStateManager.updateDeviceStatusActivityTime(deviceId);
    }

    @Override
    public SharedAccount getSharedAccountByCode(@Nullable Long deviceId, String userName, String parentCode, String subCode) {
        // Look up the user
        User user = userManager.getUser(userName);
        // For an unknown user the whitelist stays null and the lookup still runs, with a null
        // user.
        List<Long> acctIds = null;
        if (user != null) {
            acctIds = getSharedAccountsWhitelist(deviceId, user.getId());
        }
        return extDeviceIntegrationAPIOperations.accountToSharedAccount(accountManager.getSharedAccountByPin(parentCode, subCode, user, acctIds), true, null);
    }

    @Override
    public SharedAccount getSharedAccountByFullCode(@Nullable Long deviceId, String userName, String code) {     
        User user = userManager.getUser(userName);
        // For an unknown user the account is returned without the scripting check, because that
        // check needs a user id.
        SharedAccount account = extDeviceIntegrationAPIOperations.accountToSharedAccount(creditSourceManager.getSharedAccountByFullPin(code, user), true, null);
        // Ensure the scripting engine allows access to this shared account
        if (account != null && user != null) {
            // A non-null result from the PIN lookup can still be withheld here if device scripting
            // rejects the parent/sub pair.
            boolean isSharedAccountAllowed = extDeviceIntegrationAPIOperations.isSharedAccountAllowedByDeviceScripting(
                deviceId,
                user.getId(),
                account.getParentAccountName(),
                account.getSubAccountName()
            );
            if (!isSharedAccountAllowed) {
                return null;    // Scripting explicitly denies access to this shared account
            }
        }
        return account;
    }

    @Override
    public SharedAccount getSharedAccountById(long accountId) {
        Account a = accountManager.getAccountById(accountId);
        // Ids that resolve to non-shared accounts give null, the same as ids that do not exist.
        if (a != null && a.isSharedAccount()) {
            return extDeviceIntegrationAPIOperations.accountToSharedAccount(a, true, null);
        }
        return null;
    }

    public int getUserCount() {
        // Counts by fetching every user name, so the cost grows with the number of users.
        return userManager.getAllUserNames().size();
    }

    public List<String> getUserNames(int offset, int limit) {
        return userManager.getUserNames(offset, limit);
    }

    public int getSharedAccountCount() {
        SharedAccountFilter filter = createSharedAccountFilter();
        return accountManager.countSharedAccounts(filter);
    }

    public List<SharedAccount> getSharedAccounts(int offset, int limit) {
        SharedAccountFilter filter = createSharedAccountFilter();
        return convertToSharedAccountList(
            accountManager.findSharedAccounts(filter, "accountName", false, offset, getAccountLimit(limit)),
            false,
            null
        );
    }

    /**
     * Parent and sub-accounts are included and the template account is excluded. The empty name
     * pattern applies no name restriction, so the count and the paged list see the same set.
     */
    private static SharedAccountFilter createSharedAccountFilter() {
        SharedAccountFilter filter = new SharedAccountFilter();
        filter.setIncludeParentAccounts(true);
        filter.setIncludeSubAccounts(true);
        filter.setIncludeTemplateAccount(false);
        filter.setNameLike("");
        return filter;
    }

    @Override
    public List<SharedAccount> getUserSharedAccounts(@Nullable Long deviceId, String userName, boolean returnParentsOnly, int offset, int limit) {
        User user = userManager.getUser(userName);

        if (user != null) {
            // The device and user whitelist narrows the query. Paging is applied by the account
            // query itself, not in memory.
            List<Long> acctIds = getSharedAccountsWhitelist(deviceId, user.getId());
            List<Account> accountList = accountManager.getSharedAccountsForUser(
                user,
                null /*accountNameWildCard*/,
                false /*startsWithCheck*/,
                returnParentsOnly /*returnOnlyParentAccounts*/,
                false,
                false,
                false,
                true,
                acctIds,
                offset,
                getAccountLimit(limit)
            );
            return convertToSharedAccountList(accountList, returnParentsOnly, user);
        }
        return Collections.emptyList();
    }

    public List<SharedAccount> getUserSharedAccounts(@Nullable Long deviceId, String userName, boolean returnParentsOnly, int offset, int limit, boolean setDefaultAccountAtTop) {
        // The fetched page always includes sub-accounts, whatever returnParentsOnly is.
        List<SharedAccount> accountList = getUserSharedAccounts(deviceId, userName, false, offset, getAccountLimit(limit));

        if (setDefaultAccountAtTop) {
            AccountSelectionOptions accountSelectionOptions = getUserAccountSelectionOptions(userName, deviceId);
            SharedAccount defaultSharedAccount = accountSelectionOptions != null ? accountSelectionOptions.getDefaultSharedAccount() : null;
            if (defaultSharedAccount != null) {
                // The fetched list may be immutable (e.g. when empty)
                accountList = new ArrayList<>(accountList);
                // remove relies on SharedAccount equality. If the default account is not on this
                // page, nothing is removed and the page grows by one.
                accountList.remove(defaultSharedAccount);
                // List.addFirst needs Java 21 or later.
                accountList.addFirst(defaultSharedAccount);
            }
        }

        return accountList;
    }

    @Override
    public List<SharedAccount> getUserSharedAccountsForParent(@Nullable Long deviceId, String userName, String parentAccountIdStr, int offset, int limit) {
        long parentId;
        try {
            // A non-numeric id becomes a ServiceException instead of propagating
            // NumberFormatException.
            parentId = Long.parseLong(parentAccountIdStr);
        } catch (NumberFormatException nfe) {
            throw new ServiceException("Invalid parent account id:" + parentAccountIdStr);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            throw new ServiceException("Unknown user: " + userName);
        }

        Account parentAccount = accountManager.getAccountById(parentId);

        // The id must name a shared parent account. Sub-accounts and personal accounts are
        // rejected with the same message.
        if (parentAccount == null || !parentAccount.isSharedAccount() || !parentAccount.isParentAccount()) {
            throw new ServiceException("Unknown parent account with id: " + parentId);
        }

        // Ensure the scripting polices allows this parent account
        boolean isParentSharedAccountAllowed = extDeviceIntegrationAPIOperations.isSharedAccountAllowedByDeviceScripting(
            deviceId,
            u.getId(),
            parentAccount.getParentName(),
            null  // Checking a parent account so can't check sub-account details
        );
        if (!isParentSharedAccountAllowed) {
            throw new ServiceException("Scripting policies have blocked parent account with id: " + parentId);
        }

        // Now fetch the child accounts
        List<Account> accounts = accountManager.getChildAccountsForUser(u, parentAccount);
        // The child query is not paged, so offset and limit are applied in memory by the overload
        // below.
        return convertToSharedAccountList(accounts, false, null, offset, limit);
    }

    @Override
    public List<SharedAccount> searchUserSharedAccountsByName(
        @Nullable Long deviceId,
        final String userName,
        final boolean searchAndReturnParentsOnly,
        @Nullable final String searchText,
        final boolean startsWith,
        final int offset,
        final int limit) {

        // A blank or null search text means no filter, and the result is the same as the
        // unfiltered listing.
        if (StringUtils.isBlank(searchText)) {
            return getUserSharedAccounts(deviceId, userName, searchAndReturnParentsOnly, offset, limit);
        }

        User user = userManager.getUser(userName);
        if (user != null) {
            List<Long> acctIds = getSharedAccountsWhitelist(deviceId, user.getId());
            // Read on every call and defaults to false when unset. It is passed straight to the
            // account query.
            boolean pinVisible = configManager.getBoolean("account.pin-is-visible", false);
            List<Account> accountList = accountManager.getSharedAccountsForUser(
                user,
                searchText,
                startsWith,
                searchAndReturnParentsOnly,
                true,
                pinVisible,
                false,
                true,
                acctIds,
                offset,
                getAccountLimit(limit)
            );
            return convertToSharedAccountList(accountList, searchAndReturnParentsOnly, user);
        }

        return Collections.emptyList();
    }

    @Nullable
    public SharedAccount getUserSharedAccountsByFullName(@Nullable Long deviceId, String userName, String fullName) {
        if (StringUtils.isBlank(fullName)) {
            return null;
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            return null;
        }
        List<Long> acctIds = getSharedAccountsWhitelist(deviceId, u.getId());
        // Indexes 0 and 1 are read, so the split must always yield at least two elements.
        String[] splitName = Account.splitSharedAccountDisplayName(fullName);
        Account acct = accountManager.getSharedAccountByName(splitName[0], splitName[1], acctIds);

        // Template accounts are never returned, even when the name matches.
        if (acct != null && acct.isSharedAccount() && !acct.isTemplateAccount()) {
            logger.debug("Check account access based on group");

            List<Group> accountGroups = acct.getGroups();

            // Access is granted by shared group membership first, then by the account's direct
            // user list. If neither matches, the result is null.
            if (!accountGroups.isEmpty()) {  // Check group first
                List<Group> userGroups = u.getGroups();

                for (Group userGroup : userGroups) {
                    if (accountGroups.contains(userGroup)) {
                        logger.debug("Has access based on group.");
                        return extDeviceIntegrationAPIOperations.accountToSharedAccount(acct, true, u);
                    }
                }
            }

            logger.debug("Check account access based on user");
            if (acct.getUsers().contains(u)) {
                logger.debug("Has access based on user.");
                return extDeviceIntegrationAPIOperations.accountToSharedAccount(acct, true, u);
            }

            logger.debug("User doesn't have permission to account: {}", acct);
            return null;
        }

        return null;
    }

    @Deprecated
    private List<SharedAccount> convertToSharedAccountList(List<Account> accountList, boolean populateHasSubAccounts, @Nullable User hasSubAccountUser, int offset, int limit) {
        // If limit is not already applied on the query apply it here.
        accountList = ListUtils.applyOffsetAndLimit(accountList, offset, limit);

        // Now convert to external classes
        return convertToSharedAccountList(accountList, populateHasSubAccounts, hasSubAccountUser);
    }

    private List<SharedAccount> convertToSharedAccountList(final List<Account> accountList, final boolean populateHasSubAccounts, @Nullable final User hasSubAccountUser) {
        // Returns an immutable empty list. Callers that modify the result must copy it first, as
        // the default-to-top overload does.
        if (accountList.isEmpty()) {
            return Collections.emptyList();
        }

        return accountList
                .stream()
                .map(account -> extDeviceIntegrationAPIOperations.accountToSharedAccount(account, populateHasSubAccounts, hasSubAccountUser))
                .collect(Collectors.toList());
    }

    @Override
    public AccountSelectionOptions getUserAccountSelectionOptions(String userName, @Nullable Long deviceId) {
        return extDeviceIntegrationAPIOperations.getUserAccountSelectionOptions(userName, deviceId);
    }

    @Override
    @Nullable
    public BasicUserDetails getBasicUserDetails(String userName) {
        User u = userManager.getUser(userName);

        if (u == null) {
            return null;
        }

        BasicUserDetails ud = new BasicUserDetails(
                u.getFullName(),
                NotificationUtils.getUserEmailAddress(configManager, u),
                homeFolderOf(u)
        );

        logger.debug("User details (basic): {}", ud);

        return ud;
    }

    @Nullable
    private String homeFolderOf(final User u) {

        String userHomeFolder = u.getHomeDirectory();

        // With no stored home directory, a path is built from the configured scan root and the
        // user name.
        if (userHomeFolder == null) {
            userHomeFolder = UserUtils.constructUserHomeDirectory(
                  configManager.getString("system.scan.root-home-folder"),
                  u.getUserName()
            );
        }
        return userHomeFolder;
    }

    @Override
    @Nullable
    public UserDetails getUserDetails(long deviceId, String userName) {
        User u = userManager.getUser(userName);

        if (u == null) {
            return null;
        }

        // Select the correct account selection scheme
        AccountSelectionOptions accSelOpts = extDeviceIntegrationAPIOperations.getUserAccountSelectionOptions(u, deviceId);

        // Check printer level cost adjustment rate amount
        // Only consider the rate if defined in personal/user account. Ignore
        // system default values.
        double rate = 1.0;
        // Both attributes must be true. Otherwise system default rates are ignored and the rate
        // stays 1.0.
        if (u.getAttributes().getBoolean("override-printer-level-settings", false) &&
            u.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false))
        {
            // The percent is converted to a multiplier, e.g. 85 gives 0.85 and an unset value
            // gives 100 / 100 = 1.0. Negative results fall back to 1.0. There is no upper bound,
            // so 250 gives 2.5.
            rate = u.getAttributes().getDouble("printer-cost-adjustment-rate-percent", 100.0) / 100.0;
            if (rate < 0.0) {
                rate = 1.0;
            }
        }

        // Get up-to-date credit and user balance
        AvailableCreditAndBalance creditAndBalance = getAvailableCreditAndBalance(deviceId, userName, null);

        // Enforce the Fullname character length limit, if defined for the type of device
        String fullName = u.getFullName();
        ExtDeviceType devType = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceId);
        int fullNameLimit = devType.getFullNameLengthLimit();
        // A limit of zero or less means no truncation. With a limit of 10, "Alexandra Smithson"
        // becomes "Alexandra ".
        if (fullNameLimit > 0) {
            fullName = StringUtils.left(fullName, fullNameLimit);
        }

        // Provide a have-integrated scan-to actions flag.
        boolean hasScanActions = hasIntegratedScanActions(deviceId, userName, true);

        UserDetails ud = new UserDetails(
                fullName,
                NotificationUtils.getUserEmailAddress(configManager, u),
                accSelOpts,
                creditAndBalance.getBalance(),
                creditAndBalance.getExternalBalance(),
                creditAndBalance.isRestricted(),
                rate,
                homeFolderOf(u),
                hasScanActions
        );

        logger.debug("User details: {}", ud);

        return ud;
    }

    @Override
    public boolean cacheUserCredentials(long deviceId, String authUserName, String password) {
        // Credentials are cached only when caching is enabled for the device, the user exists, a
        // cache key is configured and the password authenticates now. Only then is the user saved
        // and true returned.
        if (isPasswordCachingEnabled(deviceId)) {
            User user = userManager.getUser(authUserName);

            if (user != null) {
                byte[] cacheKey = ServerConfig.getInstance().getPasswordCacheKey();

                if (cacheKey != null) {
                    // Only cache password if the user can already authenticate
                    UserAuthenticationResponse result = authenticationManager.authenticateUser(authUserName, password);

                    if (result.isValid()) {
                        user.cacheCredentials(cacheKey, authUserName, password);
                        userManager.saveUser(user);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    @Nullable
    public String[] getCachedUserCredentials(long deviceId, String userName) {
        if (isPasswordCachingEnabled(deviceId)) {
            logger.debug("Retrieving cached credentials for user: {}", userName);

            User u = userManager.getUser(userName);
            if (u == null) {
                return null;
            }

            byte[] cacheKey = ServerConfig.getInstance().getPasswordCacheKey();

            if (cacheKey != null) {
                logger.debug("Got cache key, try retrieving cached credentials");
                String[] credentials = u.getCachedCredentials(cacheKey);

                if (credentials != null) {
                    // Re-validate credentials as they might have changed in backend!
                     logger.debug("Testing cached credentials");
                    // Cached credentials are checked against the backend again before use, because
                    // the password may have changed since caching.
                    UserAuthenticationResponse internalResponse = authenticationManager.authenticateUser(credentials[0], credentials[1]);

                    if (internalResponse.isValid()) {
                        return credentials;
                    } else {
                        logger.debug("Cached credentials invalid, clearing.");
                        // Invalid cached credentials are cleared on the user object, and the
                        // caller gets null.
                        u.clearCachedCredentials();
                    }
                }
            }
        }
        return null;
    }

    public long getUserId(String userName) {
        User u = userManager.getUser(userName);
        // -1 is the sentinel for an unknown user.
        return (u == null) ? -1 : u.getId();
    }

    /**
     * Result of a card or identity lookup. cardNumber holds the last form tried, which is the
     * matching form when user is set.
     */
    protected static class UserCardLookupResult {
        public String cardNumber;
        @Nullable
        public User user;
    }

    private UserCardLookupResult getUserByCardNoInternal(long deviceId, String cardNumber)
    {
        // Null becomes empty before the device-specific formatting, so later steps never see null.
        cardNumber = StringUtils.trimToEmpty(cardNumber);
        cardNumber = formatCardNumber(deviceId, cardNumber);

        // First look up the user by card number
        User u = userManager.getUserByCardNumber(cardNumber);

        // Also look *without* track (leading and trailing) markers
        if (u == null && cardNumber.length() > 2 && cardNumber.startsWith(";") && cardNumber.endsWith("?")) {
            cardNumber = cardNumber.substring(1, cardNumber.length() - 1);
            u = userManager.getUserByCardNumber(cardNumber);
            if (u != null) {
                logger.debug("Using card without track markers");
            }
        }

        // Still not found? If this (partial) card no appears to contain a
        // checksum, lets also check *this* card *without* that checksum.
        if (u == null && cardNumber.contains("=")) {
            // Everything from the last '=' onward is treated as a checksum, e.g. "12345=67" is
            // looked up as "12345".
            int eqIndex = cardNumber.lastIndexOf('=');
            if (eqIndex >= 0) {
                String cardWithoutChecksum = cardNumber.substring(0, eqIndex);
                // A value like "=67" leaves a blank prefix, which is not looked up.
                if (StringUtils.isNotBlank(cardWithoutChecksum)) {
                    u = userManager.getUserByCardNumber(cardWithoutChecksum);
                    if (u != null) {
                        logger.debug("Using card with checksum removed");
                        // cardNumber is replaced only when the stripped form actually matched.
                        cardNumber = cardWithoutChecksum;
                    }
                }
            }
        }

        UserCardLookupResult r = new UserCardLookupResult();
        r.user = u;
        r.cardNumber = cardNumber;
        return r;
    }

    /**
     * Identity numbers use the same lookup as card numbers, but without trimming, device
     * formatting or marker stripping.
     */
    private UserCardLookupResult getUserByIdentityNoInternal(String idNumber) {

        // Look up the user by identity number
        User u = userManager.getUserByCardNumber(idNumber);

        UserCardLookupResult r = new UserCardLookupResult();
        r.user = u;
        r.cardNumber = idNumber;
        return r;
    }

    public CardIDAuthResponse authenticateUserWithCard(long deviceId, String cardNo, @Nullable String pin, boolean logLogin)
    {
        // The card variants pass true as the third argument and the ID variants pass false. The
        // NoLogging variants pass false as the fifth argument.
        return authenticateCardIDInternal(deviceId, cardNo, true, pin, true, logLogin);
    }

    @Override
    public CardIDAuthResponse authenticateUserWithCard(long deviceId, String cardNo, @Nullable String pin)
    {
        return authenticateCardIDInternal(deviceId, cardNo, true, pin, true, true);
    }

    public CardIDAuthResponse authenticateUserWithCardNoLogging(long deviceId, String cardNo, @Nullable String pin)
    {
        return authenticateCardIDInternal(deviceId, cardNo, true, pin, false, true);
    }

    @Override
    public CardIDAuthResponse authenticateUserWithID(long deviceId, String idNumber, @Nullable String pin)
    {
        return authenticateCardIDInternal(deviceId, idNumber, false, pin, true, true);
    }

    public CardIDAuthResponse authenticateUserWithIDNoLogging(long deviceId, String idNumber, @Nullable String pin)
    {
        return authenticateCardIDInternal(deviceId, idNumber, false, pin, false, true);
    }

    private List<Group> getCardIdPINExemptGroups(final long deviceId, final boolean isCardNo) {

        ExtDeviceType devType = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceId);
        // Device types without PIN-exempt support for this kind of credential get no exempt
        // groups, whatever is configured.
        if ((isCardNo && !devType.isSupportsCardPINExemptGroups()) || (!isCardNo && !devType.isSupportsIdPINExemptGroups())) {
            return Collections.emptyList();
        }

        boolean useGlobal = false;
        String config = isCardNo ? "ext-device.card-pin-exempt-groups" : "ext-device.id-pin-exempt-groups";
        List<String> exemptPinGroupList = getDeviceConfigStringList(deviceId, config);
        // An empty device list, or a list holding only "GLOBAL", means the global setting with the
        // same key is used instead.
        if (exemptPinGroupList.isEmpty() ||
            (exemptPinGroupList.size() == 1 && exemptPinGroupList.getFirst().equals("GLOBAL"))) {
            // go global as not defined at device
            useGlobal = true;
            exemptPinGroupList = configManager.getStringList(config);
        }

        // Convert group names to actual group objects
        List<Group> groups = new ArrayList<>();
        for (String exemptPinGroup : exemptPinGroupList) {
            Group group = groupManager.getGroup(exemptPinGroup);
            String configSrc = useGlobal ? "global" : "device";
            // Unknown group names are logged and skipped, so one bad entry does not drop the rest
            // of the list.
            if (group == null) {
                logger.error("Ignoring invalid group specified in {} of {} from {} config", config, exemptPinGroup, configSrc);
            } else {
                logger.debug("Using PIN exempt group of {} from {} config", exemptPinGroup, configSrc);
                groups.add(group);
            }
        }

        return groups;
    }

}

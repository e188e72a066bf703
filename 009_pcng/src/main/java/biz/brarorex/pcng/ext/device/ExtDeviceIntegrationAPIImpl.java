/*
 * Exposes the accounting side of external device integration: which functions a device has, who
 * pays for a user's copying, how much credit they have, and how escrow transactions start.
 * getChargedAccountInfo is the central step: it picks the shared or personal accounts to charge,
 * syncs their external balances and asks the top-up-on-demand plugin for extra credit. The credit
 * and balance methods and beginEscrowTransaction all build on its result. Pending escrow
 * transactions live in two in-memory maps, one keyed by transaction id and one by device id, which
 * are only written while holding the lock on the id-keyed map.
 */
package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceColorCopyFilter;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin4;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.IdGenerator;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Triple;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ExtDeviceIntegrationAPIImpl extends ServiceBase implements
        ExtDeviceIntegrationAPI, ApplicationContextAware {
    /**
     * Not read anywhere in the code shown here.
     */
    private static final String CONFIG_GLOBAL_VALUE = "GLOBAL";
    private static final Log logger = LogFactory
            .getLog(ExtDeviceIntegrationAPIImpl.class);

    private ApplicationContext _applicationContext;

    /**
     * Pending escrow transactions keyed by their random five-character id; this map is also the
     * lock object for writes to both escrow maps.
     */
    private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns = new HashMap<String, EscrowTransactionDetailsImpl>();
    /**
     * Latest escrow transaction per device; a new transaction on the same device replaces the
     * earlier entry here but leaves the earlier one in the id-keyed map.
     */
    private final Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap = new HashMap<Long, EscrowTransactionDetailsImpl>();

    private final Map<String, ValueLoaderTransactionDetailsImpl> _pendingAddValueTxns = new HashMap<String, ValueLoaderTransactionDetailsImpl>();
    private final Map<Long, ValueLoaderTransactionDetailsImpl> _deviceAddValueTxnMap = new HashMap<Long, ValueLoaderTransactionDetailsImpl>();

    // cache to store last logged in user for each device Id.
    // Entries expire 30 minutes after being written.
    private final Cache<Long, String> _deviceLoggedInUserCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1800000L, TimeUnit.MILLISECONDS)
            .build();
    /**
     * A live map view of the cache, so reads and writes through it follow the same expiry rule.
     */
    private final Map<Long, String> _deviceLoggedInUserMap = _deviceLoggedInUserCache.asMap();

    private final IdGenerator _valueLoaderTxnIdGenerator = new IdGenerator("yyMMddHH", 4);

    /**
     * Shared static generator used only to draw escrow transaction ids.
     */
    private static final SecureRandom ESCROW_TXN_ID_RANDOM = new SecureRandom();

    /**
     * Device-level system configuration names, filled once by the static initialiser when the
     * class loads.
     */
    private static final Set<String> DEVICE_SYS_CONFIG_NAMES = new HashSet<String>();
    private static final String EXT_DEVICE_MSG_PREFIX = "ext-device-msg.";
    static {
        initConfigNames();
    }

    private static void initConfigNames() {
        DEVICE_SYS_CONFIG_NAMES.add("system.device-function");
        DEVICE_SYS_CONFIG_NAMES.add("system.allowed-auth-modes");
        DEVICE_SYS_CONFIG_NAMES.add("system.auto-login-user-name");
        DEVICE_SYS_CONFIG_NAMES.add("system.auth-login-requires-pin");
        DEVICE_SYS_CONFIG_NAMES.add("system.auth-id-login-requires-pin");
        DEVICE_SYS_CONFIG_NAMES.add("system.auth-mask-id-number");
        DEVICE_SYS_CONFIG_NAMES.add("system.auth-card-login-requires-pin");
        DEVICE_SYS_CONFIG_NAMES.add("system.account-confirmation");
        DEVICE_SYS_CONFIG_NAMES.add("system.copy-price-line-costs");
        DEVICE_SYS_CONFIG_NAMES.add("system.disabled-by-admin");
        DEVICE_SYS_CONFIG_NAMES.add("system.config-last-updated");
        DEVICE_SYS_CONFIG_NAMES.add("system.inactivity-timeout-secs");
        DEVICE_SYS_CONFIG_NAMES.add("system.hostname");
        DEVICE_SYS_CONFIG_NAMES.add("system.port");
        DEVICE_SYS_CONFIG_NAMES.add("system.is-release-any");
        DEVICE_SYS_CONFIG_NAMES.add("system.release-all-on-login");
        DEVICE_SYS_CONFIG_NAMES.add("system.card-self-registration.enabled");
        DEVICE_SYS_CONFIG_NAMES.add("system.card-self-registration.requires-pin");
    }

    /**
     * Treats a definition marked deleted the same as a missing one, so every caller that checks
     * for null also rejects deleted devices.
     */
    private ExtDeviceManager.ExtDeviceDefinition getExtDeviceDefinition(long deviceId) {
        ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(deviceId);
        if (def == null || def.isDeleted()) {
            return null;
        }
        return def;
    }

    public boolean isDeviceIntegrationEnabled() {
        return getExtDeviceManager().isExtDeviceIntegrationEnabled();
    }

    /**
     * Unknown or deleted devices report as disabled rather than throwing.
     */
    public boolean isDeviceEnabled(long deviceId) {
        ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
        return def != null && def.isEnabled();
    }

    /**
     * An unknown or deleted device falls back to a new mutable set holding only COPIER; known
     * devices return their definition's own set.
     */
    public Set<ExtDeviceFunction> getDeviceFunctions(long deviceId) {
        ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
        if (def == null) {
            return Sets.newHashSet(ExtDeviceFunction.COPIER);
        }
        return def.getFunctions();
    }

    // Returns -1 when the charged accounts are unrestricted.
    public double getAvailableCredit(long deviceId, String userNameIn, Long sharedAccountId) {

        ChargedAccountInfo ci = getChargedAccountInfo(deviceId, userNameIn, sharedAccountId);
        double availableCredit;
        // The -1 also covers a restricted user whose top-up credit is unlimited. Otherwise credit
        // is the accounts' available credit plus top-up credit, e.g. 8.00 + 2.00 gives 10.00.
        if (ci.restricted && !ci.topupCredit.isUnlimited()) {
            availableCredit = getAccountManager().getAvailableCredit(ci.accountsToCharge)
                    + ci.topupCredit.getAvailable();
        } else {
            availableCredit = -1D;
        }
        return availableCredit;
    }

    /**
     * Returns available credit, total balance and the charged-account info together, so
     * beginEscrowTransaction can compute everything from one account lookup and sync.
     */
    private Triple<Double, Double, ChargedAccountInfo> getAvailableCreditAndBalanceInternal(long deviceId,
            String userNameIn, Long sharedAccountId) {

        ChargedAccountInfo ci = getChargedAccountInfo(deviceId, userNameIn, sharedAccountId);
        double availableCredit;
        double balance;
        if (ci.restricted && !ci.topupCredit.isUnlimited()) {
            availableCredit = getAccountManager().getAvailableCredit(ci.accountsToCharge)
                    + ci.topupCredit.getAvailable();
            double externalBalance;
            // With no TopupAccountOnDemandPlugin4 registered, the external part of the balance
            // equals the top-up plugin's available credit. With one or more registered, the user's
            // total external balance is looked up instead.
            if (PluginManager.getInstance().getPlugins(TopupAccountOnDemandPlugin4.class, true).size() == 0) {
                externalBalance = ci.topupCredit.getAvailable();
            } else {
                // We need to fetch the user specific external balance
                User user = getUserManager().getUser(userNameIn);
                externalBalance = getUserManager().lookUpTotalExternalUserBalance(user);
            }
            balance = getAccountManager().getTotalBalance(ci.accountsToCharge) + externalBalance;
        } else {
            // Unrestricted: credit is reported as -1, but the balance is still the real total of
            // the charged accounts, with no external part added.
            availableCredit = -1D;
            balance = getAccountManager().getTotalBalance(ci.accountsToCharge);
        }
        return Triple.<Double, Double, ChargedAccountInfo>from(availableCredit, balance, ci);
    }

    public double[] getAvailableCreditAndBalance(long deviceId, String userNameIn,
            Long sharedAccountId) {

        // available credit first, then balance
        Triple<Double, Double, ChargedAccountInfo> v = getAvailableCreditAndBalanceInternal(deviceId,
                userNameIn, sharedAccountId);
        // Unboxes the first two triple elements into a plain array; the charged-account info is
        // dropped.
        return new double[] { v.get0(), v.get1() };
    }

    /**
     * Throws ServiceException for an unknown user name or a shared account id that is missing or
     * not a shared account. The returned info always holds the user, the accounts to charge, their
     * restriction state and the top-up credit.
     */
    public ChargedAccountInfo getChargedAccountInfo(long deviceId, String userName,
            Long sharedAccountId) {

        User u = getUserManager().getUser(userName);
        if (u == null) {
            throw new ServiceException("Unknown username: " + userName);
        }
        boolean isRestricted = true;

        List<Account> accountsToCharge = Lists.newArrayList();
        if (sharedAccountId != null) {
            Account sharedAccount = getAccountManager().getAccountById(sharedAccountId);
            if (sharedAccount == null || !sharedAccount.isSharedAccount()) {
                logger.warn("Unknown shared account id: " + sharedAccountId);
                throw new ServiceException("Unknown shared account id: "
                        + sharedAccountId);
            }

            // The user's attribute decides whether a selected shared account is really charged.
            // Any value other than "SHARED" leaves the list empty, so the personal accounts below
            // are used instead.
            String selectAccountAction = u.getAttributes().getString("select-account-charge-action",
                    "SHARED");
            if (selectAccountAction.equals("SHARED")) {
                accountsToCharge.add(sharedAccount);
                // With a shared account, the restriction flag comes from that single account.
                isRestricted = sharedAccount.isRestricted();
            }
        }

        // Otherwise charge the user's personal accounts for this device.
        loop:
        if (accountsToCharge.isEmpty()) {
            List<Account> userAccts = getUserAccountsForDevice(deviceId, u);
            accountsToCharge.addAll(userAccts);
            // restricted unless any of the accounts is unrestricted
            isRestricted = true;
            for (Account account : accountsToCharge) {
                if (!account.isRestricted()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found unrestricted account: " + account);
                    }
                    isRestricted = false;
                    // Leaves the labelled if block at the first unrestricted account; one
                    // unrestricted account makes the whole charge unrestricted.
                    break loop;
                }
            }
        }

        // sync all the accounts we charge to
        for (Account account : accountsToCharge) {
            // Every account to be charged has its external balance synced before credit or balance
            // is read from it.
            getAccountManager().syncExternalAccountBalance(account, null);
        }

        // Top-up credit is fetched after the account list is final, because the plugin is told
        // whether the first account is a shared account.
        TopupAccountOnDemandPlugin3.AvailableCredit topupCredit = getAvailableTopUpOnDemandCredit(u,
                accountsToCharge);

        return new ChargedAccountInfo(isRestricted, u, accountsToCharge, topupCredit);
    }

    /**
     * Picks the personal accounts to charge on a device. Disabled multi-personal accounts give
     * only the built-in account; a device id of zero or less, or no per-device priority, gives all
     * of the user's accounts.
     */
    private List<Account> getUserAccountsForDevice(long deviceId, User user) {

        if (!getConfigManager().getBoolean("multi-personal-accounts.enable")) {
            return Arrays.asList(user.getBuiltInUserAccount());
        }

        if (deviceId <= 0) {
            return getAccountManager().getUserAccounts(user);
        }

        String s = getDeviceConfig(deviceId,
                "ext-device.personal-account-charge-priority");
        // A blank value or the literal "DEFAULT" means no device-specific priority.
        if (StringUtils.isBlank(s) || "DEFAULT".equals(s)) {
            return getAccountManager().getUserAccounts(user);
        }

        // A personal account charge priority is configured for this device.

        if (logger.isDebugEnabled()) {
            logger.debug("Using user account override: " + s);
        }
        // Splits on commas with surrounding whitespace removed, e.g. "Primary , Secondary" becomes
        // ["Primary", "Secondary"].
        String[] names = s.split("\\s*,\\s*");
        UserAccountConfigManager.NameLookupResponse nlr = getUserAccountConfigManager()
                .lookupEnabledConfigByName(Arrays.asList(names));
        // Unknown account names are only reported to the device's application log; the names that
        // did resolve are still used.
        if (nlr.getMissing().size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Device using account priority for accounts that do not exists. Missing: "
                        + nlr.getMissing() + ". Device id: " + deviceId);
            }
            final String msg = Messages.getString(getClass(),
                    "ExtDeviceIntegrationAPI.missing-user-account", new String[] { StringUtils.join(
                            nlr.getMissing(), ", ") });
            appLogError(deviceId, msg);
        }

        // The configured names are turned into account types, and the user's accounts are then
        // fetched by type.
        List<AccountTypeEnum> types = Lists.newArrayListWithCapacity(nlr.getConfig().size());
        for (UserAccountConfigManager.UserAccountConfig uac : nlr.getConfig()) {
            types.add(uac.getAccountType());
        }

        // If we don't have any types to search for - fall back to standard
        // lookup. It's better to try something than return nothing at all.
        if (types.isEmpty()) {
            logger.debug("No user account types match configured accounts - use default");
            return getAccountManager().getUserAccounts(user);
        }

        List<Account> accts = getAccountManager().getUserAccounts(user,
                types);
        // No user accounts of the configured types also falls back to all of the user's accounts,
        // so this method does not return an empty list through the priority path.
        if (accts.isEmpty()) {
            logger.debug("No user accounts match the types: " + types);
            return getAccountManager().getUserAccounts(user);

        }

        return accts;
    }

    /**
     * Immutable holder for the result of getChargedAccountInfo. The list is the one built there,
     * stored by reference.
     */
    private static final class ChargedAccountInfo {
        public final boolean restricted;
        public final User user;
        public final List<Account> accountsToCharge;
        public final TopupAccountOnDemandPlugin3.AvailableCredit topupCredit;

        private ChargedAccountInfo(boolean restricted, User user, List<Account> accountsToCharge,
                TopupAccountOnDemandPlugin3.AvailableCredit topupCredit) {
            super();
            this.restricted = restricted;
            this.user = user;
            this.accountsToCharge = accountsToCharge;
            this.topupCredit = topupCredit;
        }

        @Override
        public String toString() {
            final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this)
                    .append("restricted", this.restricted)
                    .append("user", this.user)
                    .append("accountsToCharge", this.accountsToCharge)
                    .append("topupCredit", this.topupCredit);
            return tsb.toString();
        }
    }

    /**
     * A device id of zero or less always allows colour copying without any check. Otherwise the
     * device's group ACL colour-copy filter is loaded for the printer and decides for this user.
     */
    public boolean allowColorCopying(long deviceId, String userName) {
        if (deviceId <= 0) {
            return true;
        }

        GroupACLDeviceColorCopyFilter colorCopyFilter = new GroupACLDeviceColorCopyFilter();
        Printer device = getPrinterForDeviceId(deviceId);
        User user = getUserManager().getUser(userName);

        colorCopyFilter.load(device);
        return colorCopyFilter.filterDeviceEvent(device, user);
    }

    /**
     * Starts an escrow transaction. It validates the user name and device, works out credit and
     * balance, and may deduct the escrow amount at once. It then registers the transaction under a
     * new random id and returns its details.
     */
    public EscrowTransactionDetails beginEscrowTransaction(long deviceId, String userNameIn,
            Long sharedAccountId) {

        if (StringUtils.isBlank(userNameIn)) {
            throw new IllegalArgumentException("Username cannot be blank");
        }

        ExtDeviceManager.ExtDeviceDefinition deviceDef = getExtDeviceDefinition(deviceId);
        if (deviceDef == null) {
            throw new ServiceException("Unknown device id: " + deviceId);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Beginning escrow transaction for user " + userNameIn + " on device "
                    + deviceDef.getDisplayName() + ". Shared account: " + sharedAccountId);
        }

        Triple<Double, Double, ChargedAccountInfo> v = getAvailableCreditAndBalanceInternal(deviceId,
                userNameIn, sharedAccountId);
        double availableCredit = v.get0();
        double initialBalance = v.get1();
        ChargedAccountInfo ci = v.get2();

        double escrowAmount;
        // Unrestricted charging is carried as an escrow amount of -1.
        if (availableCredit < 0) {
            // unrestricted
            escrowAmount = -1;
        } else {
            // A positive maximum caps the escrow, e.g. credit 12.50 with max 10 gives 10. A
            // maximum of zero or less leaves the full 12.50.
            double maxEscrow = getConfigManager().getDouble("ext-device.max-escrow");
            escrowAmount = availableCredit;
            if (maxEscrow > 0) {
                escrowAmount = Math.min(maxEscrow, escrowAmount);
            }
        }

        // if positive credit, create a transaction to immediately deduct these funds
        Long accountTxnId = null;
        // Funds are deducted up front only when the escrow is positive, deduction is enabled, and
        // exactly one account is charged. With several accounts or unrestricted charging, nothing
        // is deducted here.
        if (getCreditUtilities().compareCredit(escrowAmount, 0) > 0
                && getConfigManager().getBoolean("ext-device.deduct-escrow")
                && ci.accountsToCharge.size() == 1) {
            String txnComment = "For use of device: " + deviceDef.getDisplayName();
            long txnId = getAccountManager().adjustBalance(ci.accountsToCharge.get(0),
                    -escrowAmount, AccountTransactionType.ESCROW, txnComment);
            // Only a positive transaction id from adjustBalance is kept; otherwise the details
            // carry a null account transaction id.
            if (txnId > 0) {
                accountTxnId = txnId;
            }
        }

        EscrowTransactionDetailsImpl details;
        // The lock keeps the uniqueness check and the inserts into both maps atomic against
        // concurrent escrow starts.
        synchronized (_pendingEscrowTxns) {
            // Random transaction ID, unique among the pending transactions.
            String txnIdStr;
            do {
                // Draws five letters and digits from the full character range using the secure
                // generator. It redraws until the id is not among pending transactions, so ids are
                // unique only among those still pending.
                txnIdStr = RandomStringUtils.random(5, 0, 0, true, true, null, ESCROW_TXN_ID_RANDOM);

            } while (_pendingEscrowTxns.containsKey(txnIdStr));

            // Only account ids go into the details, not the account objects.
            List<Long> accountIdsToCharge = Lists.newArrayListWithCapacity(ci.accountsToCharge.size());
            for (Account account : ci.accountsToCharge) {
                accountIdsToCharge.add(account.getId());
            }

            details = new EscrowTransactionDetailsImpl(txnIdStr, ci.user.getUserName(),
                    accountIdsToCharge, sharedAccountId, deviceId, initialBalance, escrowAmount, accountTxnId);
            _pendingEscrowTxns.put(details.getEscrowTransactionId(), details);
            _deviceEscrowTxnMap.put(deviceId, details);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Starting copier transaction: " + details);
        }

        return details;
    }

    /**
     * Top-up-on-demand credit for the user and accounts. It starts from a default credit built
     * with false and 0, returned when no usable plugin answer exists.
     */
    private TopupAccountOnDemandPlugin3.AvailableCredit getAvailableTopUpOnDemandCredit(User user,
            List<Account> accountsToCharge) {
        TopupAccountOnDemandPlugin3.AvailableCredit topupCredit = new TopupAccountOnDemandPlugin3.AvailableCredit(
                false, 0);
        List<TopupAccountOnDemandPlugin3> l = PluginManager.getInstance().getPlugins(
                TopupAccountOnDemandPlugin3.class);
        // The plugin is consulted only when exactly one TopupAccountOnDemandPlugin3 is registered;
        // zero or several give the default.
        if (l.size() != 1) {
            logger.debug("Top-up on demand not enabled");
            return topupCredit;
        }
        logger.debug("Fetching available top-up on demand credit.");
        TopupAccountOnDemandPlugin3 topUpPlugin = l.get(0);
        String sharedAccountName = null;
        TopupAccountOnDemandPlugin.AccountType chargedAcctType;
        // The account type is taken from the first account only. A shared first account also
        // supplies its display name; otherwise the name stays null and the type is UserAccount.
        if ((!accountsToCharge.isEmpty()) && accountsToCharge.get(0).isSharedAccount()) {
            chargedAcctType = TopupAccountOnDemandPlugin.AccountType.SharedAccount;
            sharedAccountName = accountsToCharge.get(0).getDisplayName();
        } else {
            chargedAcctType = TopupAccountOnDemandPlugin.AccountType.UserAccount;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Querying top-up on demand plugin "
                    + topUpPlugin.getClass().getSimpleName()
                    + " for available credit on user \""
                    + user.getUserName() + "\", shared account \""
                    + sharedAccountName + "\" (account type " + chargedAcctType + ")");
        }
        TopupAccountOnDemandPlugin3.AvailableCredit credit = topUpPlugin.getAvailableCreditForTopUp(
                user.getUserName(), sharedAccountName, chargedAcctType);
        if (logger.isDebugEnabled()) {
            logger.debug("Top-up on demand plugin "
                    + topUpPlugin.getClass().getSimpleName()
                    + " responded with available credit: "
                    + credit);
        }

        // A null answer from the plugin keeps the default credit instead of returning null.
        if (credit != null) {
            topupCredit = credit;
        }
        return topupCredit;
    }

    /**
     * Forwards to the internal completion method with null in its second argument and every other
     * argument passed through unchanged.
     */
    public void completeEscrowTransaction(String escrowTransactionId, double costOverride,
            String comment, Boolean invoiced, List<JobDetails> jobDetails) {
        completeEscrowTransactionInternal(escrowTransactionId, null, costOverride, comment, invoiced,
                jobDetails);
    }
}

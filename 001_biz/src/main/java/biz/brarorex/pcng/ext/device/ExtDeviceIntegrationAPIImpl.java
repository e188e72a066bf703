package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.DeviceJobReleaser;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrintEventUpdater;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.ironbark.IronbarkIntegration;
import biz.brarorex.pcng.service.printerstatus.RealTimePrinterStatusMonitor;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.TableOptionFactory;
import biz.brarorex.pcng.service.scan.configuration.ScanActionFieldFormatter;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.IdGenerator;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    /**
     * 24 * 60 = 1440 minutes, one day.
     */
    private static final int TXN_TIMEOUT_MINS = 24 * 60; // minutes
    private static final int COPIES = 1;

    private static final String STATE_NAME = "device-txns";

    private static final String CONFIG_GLOBAL_VALUE = "GLOBAL";
    private static final Pattern CSV_PATTERN = Pattern.compile("\\s*,\\s*");
    private static final Pattern EXT_DEVICE_PREFIX_PATTERN = Pattern.compile("^ext-device\\.[^.]*.");
    private static final int UNSPECIFIED_DEVICE_ID = 0;

    private static final int JOB_UID_LENGTH = 40;

    // Configurations
    // Device level configuration prefixes
    static final String CONFIG_DEVICE_SCAN_PAPER_SIZES = "ext-device.scan.paper-sizes";
    static final String CONFIG_DEVICE_SCAN_DEFAULT_PAPER_SIZE = "ext-device.scan.default-paper-size";

    /**
     * 2 hours = 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    private static final long EMAIL_EXPIRY_MILLIS = 2 * 60 * 60 * 1000;

    private ApplicationContext _applicationContext;

    private PrintStatisticsUpdater printStatisticsUpdater;

    private PrinterManager printerManager;
    private ExtDeviceManager extDeviceManager;
    private ConfigManager configManager;
    private AccountManager accountManager;
    private GroupManager groupManager;
    private UserCoordinator userCoordinator;
    private UserManager userManager;
    private ReleaseStationManager releaseStationManager;
    private CreditUtilities creditUtilities;
    private ApplicationLogManager applicationLogManager;
    private InternalUserManager internalUserManager;
    private AuthenticationManager authenticationManager;
    private ExtDeviceStateManager extDeviceStateManager;
    private ApplicationEventPublisher applicationEventPublisher;
    private TransactionHelper transactionHelper;
    private UserAccountConfigManager userAccountConfigManager;

    private DeviceCoordinator deviceCoordinator;
    private CreditSourceManager creditSourceManager;
    private JobEventManager jobEventManager;
    private ServerManager serverManager;
    private ScanJobManager scanJobManager;
    private ScanActionManager scanActionManager;
    private ScanActionFieldFormatter scanActionFieldFormatter;
    private FaxProviderManager faxProviderManager;
    private ExtDeviceReleaseAPI extDeviceReleaseAPI;
    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
    private RealTimePrinterStatusMonitor realTimePrinterStatusMonitor;
    private DeviceJobReleaser deviceJobReleaser;
    private DeviceNameCache deviceNameCache;
    private IronbarkIntegration ironbarkIntegration;
    private PrintEventUpdater printEventUpdater;
    private ExtDeviceLoginScriptManager extDeviceLoginScriptManager;
    private ExtDeviceJobScriptManager extDeviceJobScriptManager;
    private DeviceAutoSetupManager deviceAutoSetupManager;
    private GrowsManager growsManager;
    private SubscriptionsStateManager subscriptionsStateManager;
    private TableOptionFactory tableOptionFactory;
    private ScanTableOptionManager scanTableOptionManager;
    private MailManager mailManager;
    private NotificationManager notificationManager;

    /**
     * Also the lock for the three index maps below, which are plain HashMap/HashMultimap. Any
     * change to a pending escrow must update the index maps inside synchronized
     * (_pendingEscrowTxns) so they stay in step.
     */
    private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns = new ConcurrentHashMap<>();
    private final Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap = new HashMap<>();
    private final Multimap<Long, EscrowTransactionDetailsImpl> _accountIdEscrowTxnMap = HashMultimap.create();
    private final Multimap<String, EscrowTransactionDetailsImpl> _userNameEscrowTxnMap = HashMultimap.create();

    /**
     * Guarded by synchronizing on this map; _deviceAddValueTxnMap is an index over the same
     * transactions and is only updated under that lock.
     */
    private final HashMap<String, ValueLoaderTransactionDetailsImpl> _pendingAddValueTxns = new HashMap<>();
    private final HashMap<Long, ValueLoaderTransactionDetailsImpl> _deviceAddValueTxnMap = new HashMap<>();

    private final Cache<Long, String> _deviceLoggedInUserCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES).build();
    /**
     * A live view of the cache, so entries vanish 30 minutes after they were last written, whether
     * or not the user is still at the device.
     */
    private final Map<Long, String> _deviceLoggedInUserMap = _deviceLoggedInUserCache.asMap();

    private final HashMap<Long, TransactionCache> _deviceTxnHistory = Maps.newHashMap();

    private final IdGenerator _valueLoaderTxnIdGenerator = new IdGenerator("yyMMddHH", 4);

    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    @Override
    public void saveState(ObjectOutputStream ostream) throws IOException {
        // A fixed one-day cutoff, separate from the escrow timeout: older pending transactions are
        // dropped before saving.
        long now = System.currentTimeMillis();
        long timeout = TimeUnit.DAYS.toMillis(1);

        // The three objects must be written in the same order that restoreState reads them.
        ostream.writeObject(getPendingEscrowTxnState(now, timeout));
        ostream.writeObject(getPendingAddValueTxnState(now, timeout));
        ostream.writeObject(getDeviceTxnHistoryState());
    }

    private Map<Long, TransactionCache> getDeviceTxnHistoryState() {
        synchronized (_deviceTxnHistory) {
            // Empty histories are pruned from the live map, not just from the saved copy.
            _deviceTxnHistory.entrySet().removeIf((entry) -> entry.getValue().isEmpty());
            return new HashMap<>(_deviceTxnHistory);
        }
    }

    private Map<String, ValueLoaderTransactionDetailsImpl> getPendingAddValueTxnState(long now, long timeout) {
        synchronized (_pendingAddValueTxns) {
            Iterator<Map.Entry<String, ValueLoaderTransactionDetailsImpl>> txnIt = _pendingAddValueTxns.entrySet()
                    .iterator();
            while (txnIt.hasNext()) {
                Map.Entry<String, ValueLoaderTransactionDetailsImpl> entry = txnIt.next();
                if (now - entry.getValue().getStartTime() > timeout) {
                    logger.warn("Expiring old value loader transaction: {}", entry.getValue());
                    txnIt.remove();
                }
            }

            // A copy is returned so the stream is written outside the lock without seeing later
            // changes.
            return new HashMap<>(_pendingAddValueTxns);
        }
    }

    private Map<String, EscrowTransactionDetailsImpl> getPendingEscrowTxnState(long now, long timeout) {
        // Expire/Purge old transactions
        synchronized (_pendingEscrowTxns) {
            Iterator<Map.Entry<String, EscrowTransactionDetailsImpl>> txnIt = _pendingEscrowTxns.entrySet().iterator();
            while (txnIt.hasNext()) {
                Map.Entry<String, EscrowTransactionDetailsImpl> entry = txnIt.next();
                if (now - entry.getValue().getStartTime() > timeout) {
                    logger.warn("Expiring old device transaction: {}", entry.getValue());
                    txnIt.remove();
                    // The same transaction is also held in the index maps; it must be removed
                    // there too, or expired entries would keep adding to escrowed credit.
                    _deviceEscrowTxnMap.values().remove(entry.getValue());
                    _userNameEscrowTxnMap.values().remove(entry.getValue());
                    _accountIdEscrowTxnMap.values().remove(entry.getValue());
                }
            }
            return new HashMap<>(_pendingEscrowTxns);
        }
    }

    @Override
    public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        // Keep _deviceEscrowTxnMap in sync.
        @SuppressWarnings("unchecked")
        Map<String, EscrowTransactionDetailsImpl> pendingEscrowTxns = (Map<String, EscrowTransactionDetailsImpl>) istream
                .readObject();

        synchronized (_pendingEscrowTxns) {
            _pendingEscrowTxns.putAll(pendingEscrowTxns);
            logger.debug("Restored {} device escrow transaction states", pendingEscrowTxns.size());
            // The index maps are rebuilt from the restored transactions. Each escrow goes into
            // exactly one of the username or shared-account indexes, matching how
            // getAvailableCreditInternal looks them up. If two transactions share a device id, the
            // last one read wins in _deviceEscrowTxnMap.
            for (EscrowTransactionDetailsImpl escrow : pendingEscrowTxns.values()) {
                this._deviceEscrowTxnMap.put(escrow.getDeviceId(), escrow);
                if (escrow.getSharedAccountId() == null) {
                    this._userNameEscrowTxnMap.put(escrow.getUserName(), escrow);
                } else {
                    this._accountIdEscrowTxnMap.put(escrow.getSharedAccountId(), escrow);
                }
            }
        }

        // Keep _deviceAddValueTxnMap in sync.
        @SuppressWarnings("unchecked")
        Map<String, ValueLoaderTransactionDetailsImpl> pendingAddValueTxns = (Map<String, ValueLoaderTransactionDetailsImpl>) istream
                .readObject();
        synchronized (_pendingAddValueTxns) {
            _pendingAddValueTxns.putAll(pendingAddValueTxns);
            logger.debug("Restored {} value loader add value transaction states", pendingAddValueTxns.size());
            for (ValueLoaderTransactionDetailsImpl details : pendingAddValueTxns.values()) {
                this._deviceAddValueTxnMap.put(details.getDeviceId(), details);
            }
        }

        // The history is the last object in the stream and may be absent; failing to read it is
        // logged and restore carries on with the escrow and add-value state already loaded.
        try {
            @SuppressWarnings("unchecked")
            Map<Long, TransactionCache> deviceTxnHistory = (Map<Long, TransactionCache>) istream.readObject();
            synchronized (_deviceTxnHistory) {
                _deviceTxnHistory.putAll(deviceTxnHistory);
            }
            logger.debug("Restored device transaction history entries: {}", deviceTxnHistory.size());
        } catch (Exception e) {
            // possibly no objects left in the stream...
            logger.debug("Failed to restore device transaction history: {}", e.getMessage());
        }
    }

    public boolean isDeviceIntegrationEnabled() {
        return this.extDeviceManager.isExtDeviceIntegrationEnabled();
    }

    public boolean isDeviceExists(final long deviceId) {
        return this.extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId) != null;
    }

    @Override
    public boolean isDeviceEnabled(final long deviceId) {
        return this.extDeviceIntegrationAPIOperations.isDeviceEnabled(deviceId);
    }

    @Override
    public Set<ExtDeviceFunction> getDeviceFunctions(final long deviceId) {
        return this.extDeviceIntegrationAPIOperations.getDeviceFunctions(deviceId);
    }

    private Pair<Double, ChargedAccountInfo> getAvailableCreditInternal(final long deviceId,
            final String userNameIn, @Nullable final Long sharedAccountId) {

        ChargedAccountInfo ci = getChargedAccountInfo(deviceId, userNameIn, sharedAccountId);
        double availableCredit;
        if (ci.restricted && !ci.isUnrestrictedLimit()) {
            double escrowed = 0;
            // Escrow is only counted when a real device id is given and escrow is enabled.
            // Shared-account requests also need the shared-account escrow flag.
            if (deviceSpecified(deviceId)
                    && configManager.getBoolean("ext-device.escrow-enabled", false)
                    && (sharedAccountId == null || configManager.getBoolean("ext-device.escrow-enabled.shared-accounts",
                            false))) {
                final long now = System.currentTimeMillis();
                // Escrow holds older than this many minutes no longer reduce available credit,
                // though they stay pending until removed elsewhere.
                final long timeoutMins = getEscrowTimeoutMins();
                logger.debug(
                        "Escrow enabled.  Calc escrow for device id: {}, username: {}, sharedAccountId: {}, timeoutMins: {}",
                        deviceId, userNameIn, sharedAccountId, timeoutMins);
                final long timeoutMillis = TimeUnit.MINUTES.toMillis(timeoutMins);
                // Within the window, other devices' holds for the same user, or for the same
                // shared account, are added up. The hold from this device is skipped so its own
                // escrow is not taken off twice when it asks again.
                synchronized (_pendingEscrowTxns) {
                    final Collection<EscrowTransactionDetailsImpl> existingTxns = sharedAccountId == null
                            ? _userNameEscrowTxnMap.get(userNameIn)
                            : _accountIdEscrowTxnMap.get(sharedAccountId);
                    logger.debug("Candidate escrow txns: {}", existingTxns);
                    // Only valid txns (not yet timed out)
                    for (EscrowTransactionDetailsImpl existing : existingTxns) {
                        if ((now - existing.getStartTime() < timeoutMillis)
                                && existing.getDeviceId() != deviceId) {
                            logger.debug("Adding escrow: {}", existing);
                            escrowed += existing.getEscrowAmount();
                        }
                    }
                }
            }

            // Clamped at zero so a large escrow never shows as negative credit. Example: internal
            // 10 + external 5 - escrowed 12 = 3; with escrowed 20 the result is 0, not -5.
            availableCredit = Math.max(0, ci.internalCredit + ci.externalCredit - escrowed);
            logger.debug(
                    "getAvailableCreditInternal (device={}/user={}/account={}): availableCredit={} (from accounts: {}, topup={}, escrowed={})",
                    deviceId, userNameIn, sharedAccountId, availableCredit,
                    ci.internalCredit, ci.externalCredit, -escrowed);
        } else {
            // Unrestricted
            availableCredit = -1;
        }

        return Pair.from(availableCredit, ci);
    }

    @Override
    public long getEscrowTimeoutMins() {
        // Defaults to 20 minutes when not configured.
        return configManager.getIntegerWithDefault("ext-device.escrow-timeout-mins", 20);
    }

    @Override
    public double getAvailableCredit(final long deviceId, final String userNameIn,
            @Nullable final Long sharedAccountId) {
        return getAvailableCreditInternal(deviceId, userNameIn, sharedAccountId).get0();
    }

    private Pair<AvailableCreditAndBalance, ChargedAccountInfo> getAvailableCreditAndBalanceInternal(
            final long deviceId, final String userNameIn, @Nullable final Long sharedAccountId) {

        final Pair<Double, ChargedAccountInfo> creditAndAccountInfo = getAvailableCreditInternal(deviceId, userNameIn,
                sharedAccountId);

        final ChargedAccountInfo ci = creditAndAccountInfo.get1();
        // Credit is -1 when unrestricted, while balance is always the sum of the internal and
        // external balances.
        final double availableCredit = creditAndAccountInfo.get0();
        final double balance = ci.internalBalance + ci.externalBalance;

        Pair<AvailableCreditAndBalance, ChargedAccountInfo> r = Pair.from(
                new AvailableCreditAndBalance(availableCredit, balance, ci.externalBalance), ci);
        logger.debug("Credit: {}", r);
        return r;
    }

    @Override
    public AvailableCreditAndBalance getAvailableCreditAndBalance(final long deviceId, final String userNameIn,
            @Nullable final Long sharedAccountId) {
        final Pair<AvailableCreditAndBalance, ChargedAccountInfo> v = getAvailableCreditAndBalanceInternal(deviceId,
                userNameIn, sharedAccountId);
        return v.get0();
    }

    /**
     * Uses no device, so escrow is never subtracted and the per-device personal account priority
     * is not applied.
     */
    public AvailableCreditAndBalance getAvailableCreditAndBalance(String userName,
            @Nullable Long sharedAccountId) {
        return getAvailableCreditAndBalance(UNSPECIFIED_DEVICE_ID, userName, sharedAccountId);
    }

    /**
     * Throws ServiceException when the user is unknown. External credit sources are synced as part
     * of reading credit, so this call may be slow.
     */
    private ChargedAccountInfo getChargedAccountInfo(final long deviceId, final String userName,
            @Nullable final Long sharedAccountId) {

        final User u = this.userManager.getUser(userName);
        if (u == null) {
            throw new ServiceException("Unknown username: " + userName);
        }

        final List<Account> accountsToCharge = getAccountsToCharge(deviceId, u, sharedAccountId);

        final CreditSourceManager.CreditAndBalance cnb = this.creditSourceManager
                .syncExternalAccountsAndGetAvailableCreditAndBalance(u, accountsToCharge);
        return new ChargedAccountInfo(cnb.restricted, u, accountsToCharge, cnb.internalBalance,
                cnb.externalBalance, cnb.internalCredit, cnb.externalCredit);
    }

    /**
     * Never returns an empty list unless the user has no personal accounts. Throws for an id that
     * is not a shared account.
     */
    private List<Account> getAccountsToCharge(long deviceId, User user, @Nullable Long sharedAccountId) {
        List<Account> accountsToCharge = Lists.newArrayList();

        if (sharedAccountId != null) {
            Account sharedAccount = accountManager.getAccountById(sharedAccountId);
            if (sharedAccount == null || !sharedAccount.isSharedAccount()) {
                logger.warn("Unknown shared account id: {}", sharedAccountId);
                throw new ServiceException("Unknown shared account id: " + sharedAccountId);
            }

            // Get option for the actual account selected.
            if ("SHARED".equals(user.getAttributes().getString("select-account-charge-action").orElse("SHARED"))) {
                accountsToCharge.add(sharedAccount);
            }
        }

        if (accountsToCharge.isEmpty()) {
            // Use user accounts without restriction
            List<Account> userAccts = getUserAccountsForDevice(deviceId, user);
            accountsToCharge.addAll(userAccts);
        }
        return accountsToCharge;
    }

    private List<Account> getUserAccountsForDevice(long deviceId, User user) {
        // With multiple personal accounts disabled, only the built-in account is charged, whatever
        // the device configuration.
        if (!this.configManager.getBoolean("multi-personal-accounts.enable")) {
            return Collections.singletonList(user.getBuiltInUserAccount());
        }

        if (!deviceSpecified(deviceId)) {
            // No device param used - Multi account support not applicable.
            return accountManager.getUserAccounts(user);
        } else {
            // To support multi user accounts select the user accounts to constrain the
            // account set to only those configured for personal account on the
            // specific device.

            final String configValue = getDeviceConfig(deviceId, "ext-device.personal-account-charge-priority");
            // A blank value or "DEFAULT" means every personal account is used.
            if (StringUtils.isBlank(configValue) || "DEFAULT".equals(configValue)) {
                // Default behaviour. ie. Use all accounts.
                return accountManager.getUserAccounts(user);
            } else {
                logger.debug("Using user account override: {}", configValue);

                // get valid user account details.
                String[] names = CSV_PATTERN.split(configValue);
                final UserAccountConfigManager.NameLookupResponse nlr = userAccountConfigManager
                        .lookupEnabledConfigByName(Arrays.asList(names));

                // Report any configured accounts that are missing.
                if (!nlr.getMissing().isEmpty()) {
                    logger.debug(
                            "Device using account priority for accounts that do not exists. Missing: {}. Device id: {}",
                            nlr.getMissing(), deviceId);
                    final String msg = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.missing-user-account",
                            new String[]{StringUtils.join(nlr.getMissing(), ", ")});
                    appLogError(deviceId, msg);
                }

                // Map config to user account types
                final List<AccountTypeEnum> types = Lists.newArrayListWithCapacity(nlr.getConfig().size());
                // Order follows the lookup result, which may set the order in which accounts are
                // charged.
                types.addAll(nlr.getConfig().stream().map(UserAccountConfigManager.UserAccountConfig::getAccountType)
                        .toList());

                // If none of the configured names resolve, all personal accounts are used rather
                // than none.
                if (types.isEmpty()) {
                    // No types match configured accounts - use default.
                    logger.debug("No user account types match configured accounts - use default");
                    return accountManager.getUserAccounts(user);
                }

                final List<Account> accts = accountManager.getUserAccounts(user, types);
                // The user may hold none of the configured account types; falling back to all
                // accounts avoids leaving nothing to charge.
                if (accts.isEmpty()) {
                    logger.debug("No user accounts match the types: {}", types);
                    // Fail-over.
                    return accountManager.getUserAccounts(user);
                }
                return accts;
            }
        }

    }

    private boolean deviceSpecified(long deviceId) {
        // Zero (UNSPECIFIED_DEVICE_ID) and negative ids both mean "no device".
        return deviceId > 0;
    }

    public String getDeviceName(long deviceId) {
        return deviceNameCache.lookupDeviceName(deviceId);
    }

    @Autowired
    public void setPrinterManager(final PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setExtDeviceManager(final ExtDeviceManager extDeviceManager) {
        this.extDeviceManager = extDeviceManager;
    }

    @Autowired
    public void setConfigManager(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setAccountManager(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Autowired
    public void setGroupManager(final GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    @Autowired
    public void setUserCoordinator(final UserCoordinator userCoordinator) {
        this.userCoordinator = userCoordinator;
    }

    @Autowired
    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

    @Autowired
    public void setReleaseStationManager(final ReleaseStationManager releaseStationManager) {
        this.releaseStationManager = releaseStationManager;
    }

}

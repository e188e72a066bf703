package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceAdminAccessFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceColorCopyFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.DeviceJobReleaser;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrintEventUpdater;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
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
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware  {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    /**
     * Every escrow transaction id is drawn from this one shared generator.
     */
    private static final SecureRandom ESCROW_TXN_ID_RANDOM = new SecureRandom();

    // secondary/service dependencies
    private PrintStatisticsUpdater printStatisticsUpdater;
    private ConfigManager configManager;
    private AccountManager accountManager;
    private UserManager userManager;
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
     * Pending transactions keyed by escrow id. Its monitor also guards the three maps below, which
     * are a plain HashMap and HashMultimaps, so every read or write of them must happen inside
     * synchronized (_pendingEscrowTxns).
     */
    final private Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns = new ConcurrentHashMap<String, EscrowTransactionDetailsImpl>();

    /**
     * Holds at most one entry per device id. Beginning a second transaction on the same device
     * replaces the earlier entry here, while the earlier one stays in _pendingEscrowTxns.
     */
    final private Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap
            = new HashMap<Long, EscrowTransactionDetailsImpl>();
    /**
     * Each transaction sits in exactly one of these two maps: shared-account ones keyed by account
     * id, personal ones keyed by user name. One user or account may have several pending at once.
     */
    final private Multimap<Long, EscrowTransactionDetailsImpl> _accountIdEscrowTxnMap = HashMultimap.create();
    final private Multimap<String, EscrowTransactionDetailsImpl> _userNameEscrowTxnMap
            = HashMultimap.create();

    @Autowired
    public void setCreditUtilities(final CreditUtilities creditUtilities) {
        this.creditUtilities = creditUtilities;
    }

    @Autowired
    public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    @Autowired
    public void setInternalUserManager(final InternalUserManager internalUserManager) {
        this.internalUserManager = internalUserManager;
    }

    @Autowired
    public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Autowired
    public void setExtDeviceStateManager(final ExtDeviceStateManager extDeviceStateManager) {
        this.extDeviceStateManager = extDeviceStateManager;
    }

    @Autowired
    public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Autowired
    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setUserAccountConfigManager(final UserAccountConfigManager userAccountConfigManager) {
        this.userAccountConfigManager = userAccountConfigManager;
    }

    @Autowired
    public void setDeviceCoordinator(final DeviceCoordinator deviceCoordinator) {
        this.deviceCoordinator = deviceCoordinator;
    }

    @Autowired
    public void setCreditSourceManager(final CreditSourceManager creditSourceManager) {
        this.creditSourceManager = creditSourceManager;
    }

    @Autowired
    public void setJobEventManager(final JobEventManager jobEventManager) {
        this.jobEventManager = jobEventManager;
    }

    @Autowired
    public void setServerManager(final ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    @Autowired
    public void setScanJobManager(final ScanJobManager scanJobManager) {
        this.scanJobManager = scanJobManager;
    }

    @Autowired
    public void setScanActionManager(final ScanActionManager scanActionManager) {
        this.scanActionManager = scanActionManager;
    }

    @Autowired
    public void setFaxProviderManager(final FaxProviderManager faxProviderManager) {
        this.faxProviderManager = faxProviderManager;
    }

    @Autowired
    public void setScanActionFieldFormatter(final ScanActionFieldFormatter scanActionFieldFormatter) {
        this.scanActionFieldFormatter = scanActionFieldFormatter;
    }

    @Autowired
    public void setExtDeviceReleaseAPI(ExtDeviceReleaseAPIImpl extDeviceReleaseAPI) { this.extDeviceReleaseAPI = extDeviceReleaseAPI; }

    @Autowired
    public void setExtDeviceIntegrationAPIOperations(ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations) {
        this.extDeviceIntegrationAPIOperations = extDeviceIntegrationAPIOperations;
    }

    @Autowired
    public void setPrintStatisticsUpdater(final PrintStatisticsUpdater printStatisticsUpdater) {
        this.printStatisticsUpdater = printStatisticsUpdater;
    }

    @Autowired
    public void setDeviceJobReleaser(DeviceJobReleaser deviceJobReleaser) {
        this.deviceJobReleaser = deviceJobReleaser;
    }

    @Autowired
    public void setRealTimePrinterStatusMonitor(final RealTimePrinterStatusMonitor realTimePrinterStatusMonitor) {
        this.realTimePrinterStatusMonitor = realTimePrinterStatusMonitor;
    }

    @Autowired
    public void setDeviceNameCache(final DeviceNameCache deviceNameCache) {
        this.deviceNameCache = deviceNameCache;
    }

    @Autowired
    public void setIronbarkIntegration(final IronbarkIntegration ironbarkIntegration) {
        this.ironbarkIntegration = ironbarkIntegration;
    }

    @Autowired
    public void setPrintEventUpdater(PrintEventUpdater printEventUpdater) {
        this.printEventUpdater = printEventUpdater;
    }

    @Autowired
    public void setExtDeviceLoginScriptManager(ExtDeviceLoginScriptManager extDeviceLoginScriptManager) {
        this.extDeviceLoginScriptManager = extDeviceLoginScriptManager;
    }

    @Autowired
    public void setExtDeviceJobScriptManager(ExtDeviceJobScriptManager extDeviceJobScriptManager) {
        this.extDeviceJobScriptManager = extDeviceJobScriptManager;
    }

    @Autowired
    public void setDeviceAutoSetupManager(DeviceAutoSetupManager deviceAutoSetupManager) {
        this.deviceAutoSetupManager = deviceAutoSetupManager;
    }

    @Autowired
    public void setGrowsManager(GrowsManager growsManager) {
        this.growsManager = growsManager;
    }

    @Autowired
    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Autowired
    public void setMailManager(MailManager mailManager) {
        this.mailManager = mailManager;
    }

    @Autowired
    public void setSubscriptionsStateManager(SubscriptionsStateManager subscriptionsStateManager) {
        this.subscriptionsStateManager = subscriptionsStateManager;
    }

    @Autowired
    public void setTableOptionFactory(TableOptionFactory tableOptionFactory) {
        this.tableOptionFactory = tableOptionFactory;
    }

    @Autowired
    public void setScanTableOptionManager(ScanTableOptionManager scanTableOptionManager) { this.scanTableOptionManager = scanTableOptionManager; }

    /**
     * Who a device session charges and which accounts, with the balances and credit found when the
     * escrow began.
     */
    private static final class ChargedAccountInfo {
        private final boolean restricted;
        private final User user;
        private final List<Account> accountsToCharge;
        private final double internalBalance;
        private final double externalBalance;
        private final double internalCredit;
        private final double externalCredit;

        private ChargedAccountInfo(
                boolean restricted,
                User user,
                List<Account> accountsToCharge,
                double internalBalance,
                double externalBalance,
                double internalCredit,
                double externalCredit) {

            this.restricted = restricted;
            this.user = user;
            this.accountsToCharge = accountsToCharge;
            this.internalBalance = internalBalance;
            this.externalBalance = externalBalance;
            this.internalCredit = internalCredit;
            this.externalCredit = externalCredit;
        }

        /**
         * Positive infinity in internalCredit marks an unlimited user. Any finite value, including
         * zero or a negative one, counts as restricted.
         */
        public boolean isUnrestrictedLimit() {
            return internalCredit == Double.POSITIVE_INFINITY;
        }


        @Override
        public String toString() {
            ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this)
                    .append("restricted", restricted)
                    .append("user", user)
                    .append("accountsToCharge", accountsToCharge)
                    .append("internalBalance", internalBalance)
                    .append("externalBalance", externalBalance)
                    .append("internalCredit", internalCredit)
                    .append("externalCredit", externalCredit);

            return tsb.toString();
        }
    }

    @Override
    public boolean allowCopying(long deviceId, String userName) {
        if (deviceId <= 0) {     // No specific device given, so allow.
            return true;
        }

        User user = getExistingUser(userName);

        // Copying is allowed unless the login script rules for this device and user deny it.
        return !extDeviceLoginScriptManager.isDenyCopyAccess(deviceId,user.getId());
    }

    @Override
    public boolean allowColorCopying(long deviceId, String userName) {
        if (deviceId <= 0) {
            return true;
        }

        User user = getExistingUser(userName);

        // The explicit deny is checked before the bypass, so a deny wins even when the filters
        // would be bypassed.
        boolean denyColorCopy = extDeviceLoginScriptManager.isDenyColorCopyAccess(deviceId,user.getId());
        if (denyColorCopy) {
            return false;
        }

        boolean bypassColorCopyFilters = extDeviceLoginScriptManager.isBypassColorCopyFilters(deviceId,user.getId());
        if (bypassColorCopyFilters) {
            return true;
        }

        // The group ACL rules are loaded from the device's printer record on every call.
        GroupACLDeviceColorCopyFilter colorCopyFilter = new GroupACLDeviceColorCopyFilter();

        Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        colorCopyFilter.load(device);

        return colorCopyFilter.filterDeviceEvent(user);
    }

    /**
     * Unlike the copy checks, a device whose admin-access filter is inactive denies everyone. Only
     * deviceId <= 0 allows access without checking.
     */
    public boolean allowAdminAccess(long deviceId, String userName) {
        if (deviceId <= 0) {     // No specific device given, so allow.
            return true;
        }
        User user = getExistingUser(userName);
        GroupACLDeviceAdminAccessFilter adminAccessFilter = new GroupACLDeviceAdminAccessFilter();
        Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        adminAccessFilter.load(device);
        if (!adminAccessFilter.isActive()) {
            return false;
        }
        return adminAccessFilter.filterDeviceEvent(user);
    }

    @Override
    public EscrowTransactionDetails beginEscrowTransaction(
            long deviceId,
            String userNameIn,
            @Nullable Long sharedAccountId) {

        // A blank user name is rejected before any device lookup is made.
        if (StringUtils.isBlank(userNameIn)) {
            throw new IllegalArgumentException("Username cannot be blank");
        }

        final ExtDeviceDefinition deviceDef = extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId);
        if (deviceDef == null) {
            throw new ServiceException("Unknown device id: " + deviceId);
        }

        logger.debug("Beginning escrow transaction for user {} on device {}. Shared account: {}",
                userNameIn, deviceDef.getDisplayName(), sharedAccountId);

        final Pair<AvailableCreditAndBalance, ChargedAccountInfo> v =
                getAvailableCreditAndBalanceInternal(deviceId, userNameIn, sharedAccountId);
        final AvailableCreditAndBalance credit = v.get0();
        // The balance seen now is stored in the transaction as its initial balance.
        double initialBalance = credit.getBalance();
        final ChargedAccountInfo ci = v.get1();

        final double escrowAmount = calculateEscrowAmount(credit);

        final EscrowTransactionDetailsImpl details =
                createEscrowTransactionDetails(deviceId, sharedAccountId, deviceDef, initialBalance, escrowAmount, ci);

        recordBeginTransaction(details);

        logger.debug("Starting copier transaction: {}", details);

        return details;
    }

    /**
     * Returns -1.0 for unrestricted credit. Otherwise it returns the available credit, capped by
     * ext-device.max-escrow when that setting is positive.
     */
    private double calculateEscrowAmount(final AvailableCreditAndBalance credit) {
        double escrowAmount;
        if (credit.isUnrestricted()) {
            // -1 marks an unrestricted escrow
            escrowAmount = -1.0;
        }
        else {
            final double maxEscrow = configManager.getDouble("ext-device.max-escrow");
            escrowAmount = credit.getAvailableCredit();

            // A max escrow of zero or less means no cap. With 25.0 available and a max of 10.0,
            // the escrow is 10.0. With a max of 0, it is 25.0.
            if (maxEscrow > 0) {
                escrowAmount = Math.min(maxEscrow, escrowAmount);
                logger.debug("Available credit after applying max escrow: {}.  Available: {}. MaxEscrow: {}",
                        escrowAmount, credit.getAvailableCredit(), maxEscrow);
            }
        }
        return escrowAmount;
    }

    private EscrowTransactionDetailsImpl createEscrowTransactionDetails(
            final long deviceId,
            @Nullable final Long sharedAccountId,
            final ExtDeviceDefinition deviceDef,
            final double initialBalance,
            final double escrowAmount,
            final ChargedAccountInfo ci) {

        EscrowTransactionDetailsImpl details;
        // Id choice and all four map updates share one lock. This keeps the uniqueness check in
        // createEscrowTxnId and the put below atomic, and keeps the maps consistent with each
        // other.
        synchronized (_pendingEscrowTxns) {

            final List<Long> accountIdsToCharge = ci.accountsToCharge.stream()
                    .map(Account::getId)
                    .collect(Collectors.toList());

            details = new EscrowTransactionDetailsImpl(
                    createEscrowTxnId(),
                    ci.user.getUserName(),
                    accountIdsToCharge,
                    sharedAccountId,
                    deviceId,
                    deviceDef.getDisplayName(),
                    initialBalance,
                    escrowAmount);

            _pendingEscrowTxns.put(details.getEscrowTransactionId(), details);
            _deviceEscrowTxnMap.put(deviceId, details);

            // A transaction with no shared account is tracked by user name. A transaction with a
            // shared account is tracked by account id only.
            if (details.getSharedAccountId() == null) {
                _userNameEscrowTxnMap.put(details.getUserName(), details);
                logger.debug("Added escrow to user escrow map. Count: {} - {}", _userNameEscrowTxnMap.size(), details);
            }
            else {
                _accountIdEscrowTxnMap.put(details.getSharedAccountId(), details);
                logger.debug("Added escrow to shared account escrow map. Count: {} - {}",
                        _accountIdEscrowTxnMap.size(), details);
            }
        }
        return details;
    }

    /**
     * Builds five random letters or digits, giving 62^5, about 916 million, possible ids. It
     * retries until the id is unused among pending transactions. It must be called while holding
     * the _pendingEscrowTxns lock, or two callers could pick the same id.
     */
    private String createEscrowTxnId() {
        String txnIdStr;
        do {
            txnIdStr = RandomStringUtils.random(5, 0, 0, true, true, null, ESCROW_TXN_ID_RANDOM);
        } while (_pendingEscrowTxns.containsKey(txnIdStr));
        return txnIdStr;
    }

    @Override
    public void completeEscrowTransaction(
            String escrowTransactionId,
            double costOverride,
            @Nullable String comment,
            @Nullable Boolean invoiced,
            List<JobDetails> jobDetails) {

        // Completion through the public method never overrides the document name.
        completeEscrowTransactionInternal(escrowTransactionId, null, costOverride, comment, invoiced, jobDetails);
    }

    private void completeEscrowTransactionInternal(
                String escrowTransactionId,
                @Nullable String documentNameOverride,
                double costOverride,
                @Nullable String comment,
                @Nullable Boolean invoicedIn,
                List<? extends JobDetails> jobDetails) {

        logger.debug("Completing transaction. TxnId: {} JobDetails: {} Cost override: {}{}",
                escrowTransactionId, jobDetails, costOverride, StringUtils.isNotBlank(comment) ? " Comment: " + comment : "");

        EscrowTransactionDetailsImpl details;
        // The transaction is removed before anything is checked or charged. Once this block runs
        // the id is gone, so a repeat call fails as unknown. A failure further down, such as a
        // deleted user or account, also cannot be retried with the same id.
        synchronized (_pendingEscrowTxns) {
            details = _pendingEscrowTxns.get(escrowTransactionId);
            if (details == null) {
                throw new ServiceException("Unknown escrow transaction id: " + escrowTransactionId);
            }
            _pendingEscrowTxns.remove(escrowTransactionId);
            // Removes whatever transaction the device currently maps to.
            _deviceEscrowTxnMap.remove(details.getDeviceId());

            if (details.getSharedAccountId() == null) {
                // Removing by both key and value drops only this transaction and keeps any others
                // for the same user.
                _userNameEscrowTxnMap.remove(details.getUserName(), details);
            }
            else {
                _accountIdEscrowTxnMap.remove(details.getSharedAccountId(), details);
            }
        }

        logger.debug("Completing transaction. Txn: {}", details);

        final User user = userManager.getUser(details.getUserName());
        if (user == null) {
            // The user in question seems to have been deleted since we began the escrow.
            throw new ServiceException("User does not exist: " + details.getUserName());
        }

        // The device type is looked up from the escrow's device id, not from the caller.
        final ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingDeviceType(details.getDeviceId());

        // The login is cleared before the accounts are checked, so it is cleared even when
        // charging then throws.
        if (type.isClearLoginOnTxnCompletion()) {
            clearUserLogin(details.getDeviceId());
        }

        final List<Account> chargedAccounts = Lists.newArrayList();
        for (Long acctId : details.getChargedAccountIds()) {
            final Account chargedAccount = accountManager.getAccountById(acctId);
            // Every account charged at begin time must still exist. One deleted account aborts the
            // whole charge.
            if (chargedAccount == null || chargedAccount.isDeleted()) {
                // The account in question seems to have been deleted since we began the escrow.
                throw new ServiceException("Unable to charge copier usage because account charged " +
                        " escrow no longer exists.");
            }
            chargedAccounts.add(chargedAccount);
        }

        // The charge and the completion record use this same timestamp.
        final Date now = new Date();
        chargeDeviceUsage(
                now,
                details.getDeviceId(),
                details.getUserName(),
                details.getSharedAccountId(),
                chargedAccounts,
                documentNameOverride,
                costOverride,
                comment,
                invoicedIn,
                jobDetails);

        recordCompleteTransaction(details, costOverride, comment, invoicedIn, now.getTime());

        logger.debug("Completed transaction");
    }

}

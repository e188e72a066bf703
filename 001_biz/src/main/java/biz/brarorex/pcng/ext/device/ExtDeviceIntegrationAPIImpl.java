/*
 * Implements the server side of an external-device API used by copiers, scanners, fax units and
 * value loaders. It authenticates users by card, ID number, password or auto-login, tracks which
 * user is logged into each device, and charges device usage to user or shared accounts. Copier
 * usage follows an escrow cycle: beginEscrowTransaction reserves credit and indexes the
 * transaction in four in-memory maps, and complete, copier-complete or cancel removes it and
 * passes job details to chargeDeviceUsage, which builds usage logs, runs job scripts, tops up and
 * charges accounts. Value loader transactions use their own locked begin/complete maps. saveState
 * and restoreState persist pending transactions and a per-device history in a fixed three-object
 * order, while config, messages, scan actions and held jobs mostly go to
 * extDeviceIntegrationAPIOperations, extDeviceStateManager and extDeviceReleaseAPI.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.card.CardNumberConverter;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.card.CardAssociationNotificationMessageBuilder;
import biz.brarorex.pcng.domain.card.CardAssociationUrlLinkBuilder;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceAdminAccessFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceColorCopyFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceLoginFilter;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.domain.scan.ScanFieldComparatorsFactory;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.card.CardNumberConverterFactory;
import biz.brarorex.pcng.ext.device.card.CardNumberConverterNotAllowedException;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.DeviceJobReleaser;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrintEventUpdater;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.service.ironbark.IronbarkIntegration;
import biz.brarorex.pcng.service.offline.OfflineServiceException;
import biz.brarorex.pcng.service.printerstatus.RealTimePrinterStatusMonitor;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.TableOptionFactory;
import biz.brarorex.pcng.service.scan.configuration.ScanActionFieldFormatter;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.service.util.ScanEventRetrofitUtils;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.IdGenerator;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.AzureMFAUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.papercut.server.lang.CurrencyFormatSymbols;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.CurrencySettings;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.DeviceDefinition;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.DevicePriceLineWithCost;
import com.papercut.server.lang.ext.device.DeviceStatus;
import com.papercut.server.lang.ext.device.DeviceUserInfo;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOptionRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceUIThemeEnum;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.TransactionUserAccountDetails;
import com.papercut.server.lang.ext.device.UserDetails;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.ext.device.ValueLoaderTransactionDetails;
import com.papercut.server.lang.ext.device.deploy.DeploymentStatusEnum;
import com.papercut.server.lang.ext.device.deploy.DeviceDeploymentStatus;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.grows.GrowsIconInfoResponse;
import com.papercut.server.lang.scan.BasicScanAction;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.scan.ScanActionField;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.fax.FaxContact;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.CreateInternalUserResponse;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.enums.Enum;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring service behind the external device API. It covers copier escrow, value loading and credit
 * adjustment, and device creation and registration.
 *
 * Most calls delegate to extDeviceIntegrationAPIOperations. This class adds config-key filtering
 * and validation, user resolution for logged jobs, and tracking of pending transactions per
 * device.
 *
 * Spring service exposed to external device integrations. Most methods delegate to the injected
 * managers, while the account and card lookups add their own normalisation, whitelisting and
 * access checks.
 */
@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    /**
     * 24 * 60 gives 1440 minutes, which is one day. That is the same span saveState uses when it
     * expires old pending transactions, although saveState computes its timeout separately with
     * TimeUnit.DAYS.
     */
    private static final int TXN_TIMEOUT_MINS = 24 * 60; // minutes
    private static final int COPIES = 1;

    /**
     * Returned by getStateName. It names the block of state that saveState writes and restoreState
     * reads back.
     */
    private static final String STATE_NAME = "device-txns";

    private static final String CONFIG_GLOBAL_VALUE = "GLOBAL";
    /**
     * Splits comma-separated config values and absorbs any whitespace on either side of each
     * comma. For example, "A , B,C" yields A, B and C. Used when reading a device's
     * personal-account charge priority list.
     */
    private static final Pattern CSV_PATTERN = Pattern.compile("\\s*,\\s*");
    /**
     * Used by checkDeviceConfigEnumeration to strip the leading "ext-device.<namespace>." part of
     * a key before checking the registry. For example, "ext-device.foo.bar.baz" becomes "bar.baz".
     * That caller only applies the pattern to keys that already start with the device type's own
     * namespace followed by a dot.
     */
    private static final Pattern EXT_DEVICE_PREFIX_PATTERN = Pattern.compile("^ext-device\\.[^.]*.");
    /**
     * deviceSpecified treats any id of 0 or less as "no device". Passing 0 therefore selects the
     * device-independent paths: no escrow is deducted from available credit, and all of the user's
     * accounts are considered rather than one device's priority list.
     */
    private static final int UNSPECIFIED_DEVICE_ID = 0;

    /**
     * getUidFromJobName takes this many leading characters of a job name as its UID. A job name
     * shorter than 40 characters yields no UID, and the hardware check is then skipped with an
     * error log.
     */
    private static final int JOB_UID_LENGTH = 40;

    // Configurations
    // Device level configuration prefixes
    static final String CONFIG_DEVICE_SCAN_PAPER_SIZES = "ext-device.scan.paper-sizes";
    /**
     * These are the same keys that getCustomisedScanPaperSizeSettings and
     * getDefaultScanSettingOverridesForDevice read. Those methods spell the keys out as literals,
     * so renaming a constant here does not change what they read.
     */
    static final String CONFIG_DEVICE_SCAN_DEFAULT_PAPER_SIZE = "ext-device.scan.default-paper-size";

    /**
     * Two hours expressed in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
     */
    private static final long EMAIL_EXPIRY_MILLIS = 2 * 60 * 60 * 1000;

    /**
     * The single shared random source for createEscrowTxnId. Every escrow id is five letters or
     * digits drawn from it.
     */
    private static final SecureRandom ESCROW_TXN_ID_RANDOM = new SecureRandom();

    /**
     * Used by hasIntegratedScanActions. The test passes when at least one visible scan action
     * reports itself as enabled.
     */
    private static final Predicate<BasicScanAction> _enabled_scan_action =
      BasicScanAction::isEnabled;

    /**
     * Set by setApplicationContext. getService uses it to look up beans by name.
     */
    private ApplicationContext _applicationContext;

    // secondary/service dependencies
    // =======================================
    // External dependencies
    // =======================================
    // Injected dependencies
    private PrintStatisticsUpdater printStatisticsUpdater;

    private PrinterManager printerManager;
    private ExtDeviceManager extDeviceManager;
    private ConfigManager configManager; // Global Config Manager.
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
    /**
     * Most reads of device definitions, config, messages, authentication options and locales are
     * delegated here. getPrinterForDeviceId is the usual way this class turns a device id into its
     * Printer.
     */
    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
    private RealTimePrinterStatusMonitor realTimePrinterStatusMonitor;
    private DeviceJobReleaser deviceJobReleaser;
    /**
     * Backs getDeviceName. Names are looked up through the cache rather than by loading the
     * device.
     */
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
     *
     * Pending transactions keyed by escrow id. Its monitor also guards the three maps below, which
     * are a plain HashMap and HashMultimaps, so every read or write of them must happen inside
     * synchronized (_pendingEscrowTxns).
     *
     * Pending escrow transactions keyed by ID. Lookups also synchronize on this map.
     */
    private final Map<String, EscrowTransactionDetailsImpl> _pendingEscrowTxns = new ConcurrentHashMap<>();
    /**
     * Holds at most one entry per device id. Beginning a second transaction on the same device
     * replaces the earlier entry here, while the earlier one stays in _pendingEscrowTxns.
     *
     * This map is a plain HashMap. Every access must hold the _pendingEscrowTxns lock, as
     * getIncompleteCopierTransaction does, so that both escrow maps change together.
     */
    private final Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap = new HashMap<>();
    /**
     * Holds escrows begun against a shared account, keyed by that account id. Escrows without a
     * shared account go into _userNameEscrowTxnMap instead. Each escrow sits in exactly one of
     * these two multimaps, and getAvailableCreditInternal relies on that when it sums reservations
     * for one account or one user.
     */
    private final Multimap<Long, EscrowTransactionDetailsImpl> _accountIdEscrowTxnMap = HashMultimap.create();
    /**
     * Holds escrows with no shared account, keyed by user name. A multimap is used because one
     * user can have several open escrows at once, for example on different devices.
     */
    private final Multimap<String, EscrowTransactionDetailsImpl> _userNameEscrowTxnMap = HashMultimap.create();

    /**
     * Guarded by synchronizing on this map; _deviceAddValueTxnMap is an index over the same
     * transactions and is only updated under that lock.
     *
     * Plain HashMaps: every access to either map must hold the _pendingAddValueTxns monitor.
     */
    private final HashMap<String, ValueLoaderTransactionDetailsImpl> _pendingAddValueTxns = new HashMap<>();
    /**
     * Holds the latest value loader transaction for each device, read by
     * getIncompleteAddValueTransaction. Entries are removed with remove(key, value), so completing
     * an older transaction does not drop a newer one that has since replaced it for the same
     * device.
     */
    private final HashMap<Long, ValueLoaderTransactionDetailsImpl> _deviceAddValueTxnMap = new HashMap<>();

    /**
     * Records the user name logged into each device. Entries expire 30 minutes after they were
     * last written, so a device that never reports a logout loses its recorded user after that
     * time.
     */
    private final Cache<Long, String> _deviceLoggedInUserCache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES).build();
    /**
     * A live view of the cache. Puts and removes through this map go straight into the cache, and
     * the 30-minute expiry still applies.
     */
    private final Map<Long, String> _deviceLoggedInUserMap = _deviceLoggedInUserCache.asMap();

    /**
     * A per-device history of escrow begin and completion times. getTransactionUserAccountDetails
     * uses it to attribute later-reported jobs to the user who was at the device. Access is
     * guarded by synchronizing on this map, and each TransactionCache drops its records 4 hours
     * after they were written.
     */
    private final HashMap<Long, TransactionCache> _deviceTxnHistory = Maps.newHashMap();

    /**
     * Generates the ids of value loader transactions created by beginValueLoaderTransaction.
     */
    private final IdGenerator _valueLoaderTxnIdGenerator = new IdGenerator("yyMMddHH", 4);

    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    /**
     * Writes three objects in a fixed order: pending escrows, pending value loader transactions,
     * then the device transaction history. restoreState reads them back in that same order. Both
     * pending maps have entries older than one day removed from the live maps before they are
     * copied, so saving also purges memory, not just the saved copy.
     */
    @Override
    public void saveState(ObjectOutputStream ostream) throws IOException {
        long now = System.currentTimeMillis();
        long timeout = TimeUnit.DAYS.toMillis(1);

        ostream.writeObject(getPendingEscrowTxnState(now, timeout));
        ostream.writeObject(getPendingAddValueTxnState(now, timeout));
        ostream.writeObject(getDeviceTxnHistoryState());
    }

    /**
     * Drops devices whose TransactionCache has emptied after its 4-hour expiry. It then returns a
     * shallow copy taken under the lock, so the outer map can be serialized without holding the
     * lock. The TransactionCache objects themselves are still shared with the live map.
     */
    private Map<Long, TransactionCache> getDeviceTxnHistoryState() {
        synchronized (_deviceTxnHistory) {
            _deviceTxnHistory.entrySet().removeIf((entry) -> entry.getValue().isEmpty());
            return new HashMap<>(_deviceTxnHistory);
        }
    }

    /**
     * Removes value loader transactions started more than timeout milliseconds before now from
     * both value loader maps, then copies what remains. With a one-day timeout, a transaction
     * started 25 hours ago is logged and removed, while one started 23 hours ago is kept and
     * saved.
     */
    private Map<String, ValueLoaderTransactionDetailsImpl> getPendingAddValueTxnState(long now, long timeout) {
        synchronized (_pendingAddValueTxns) {
            Iterator<Map.Entry<String, ValueLoaderTransactionDetailsImpl>> txnIt = _pendingAddValueTxns.entrySet()
                    .iterator();
            while (txnIt.hasNext()) {
                Map.Entry<String, ValueLoaderTransactionDetailsImpl> entry = txnIt.next();
                if (now - entry.getValue().getStartTime() > timeout) {
                    logger.warn("Expiring old value loader transaction: {}", entry.getValue());
                    txnIt.remove();
                    // remove(key, value) removes the device entry only if it still points at this
                    // expired transaction. A newer transaction on the same device stays indexed.
                    _deviceAddValueTxnMap.remove(entry.getValue().getDeviceId(), entry.getValue());
                }
            }

            return new HashMap<>(_pendingAddValueTxns);
        }
    }

    /**
     * Applies the same expiry to escrows as the value loader purge does. It runs under the lock
     * that guards all three escrow index maps, so the maps and _pendingEscrowTxns change together.
     */
    private Map<String, EscrowTransactionDetailsImpl> getPendingEscrowTxnState(long now, long timeout) {
        // Expire/Purge old transactions
        synchronized (_pendingEscrowTxns) {
            Iterator<Map.Entry<String, EscrowTransactionDetailsImpl>> txnIt = _pendingEscrowTxns.entrySet().iterator();
            while (txnIt.hasNext()) {
                Map.Entry<String, EscrowTransactionDetailsImpl> entry = txnIt.next();
                if (now - entry.getValue().getStartTime() > timeout) {
                    logger.warn("Expiring old device transaction: {}", entry.getValue());
                    txnIt.remove();
                    // The index maps are cleared by value rather than by key. If a device's entry
                    // was already replaced by a newer escrow, that newer entry is left alone, and
                    // in the multimaps only this escrow's own entry disappears.
                    _deviceEscrowTxnMap.values().remove(entry.getValue());
                    _userNameEscrowTxnMap.values().remove(entry.getValue());
                    _accountIdEscrowTxnMap.values().remove(entry.getValue());
                }
            }
            // A copy is returned so that serialization outside this method never iterates the live
            // ConcurrentHashMap while other threads change it.
            return new HashMap<>(_pendingEscrowTxns);
        }
    }

    /**
     * Reads the three objects in the order saveState wrote them. Restored entries are merged into
     * the current maps rather than replacing them. Each escrow is indexed again by device and by
     * either shared account or user name, as createEscrowTransactionDetails does. The history
     * object is read inside a try block, so a stream without it, or a failed read, only logs at
     * debug level and keeps the transactions already restored.
     */
    @Override
    public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
        // Keep _deviceEscrowTxnMap in sync.
        @SuppressWarnings("unchecked")
        Map<String, EscrowTransactionDetailsImpl> pendingEscrowTxns = (Map<String, EscrowTransactionDetailsImpl>) istream
                .readObject();

        synchronized (_pendingEscrowTxns) {
            _pendingEscrowTxns.putAll(pendingEscrowTxns);
            logger.debug("Restored {} device escrow transaction states", pendingEscrowTxns.size());
            for (EscrowTransactionDetailsImpl escrow : pendingEscrowTxns.values()) {
                // If several restored escrows share a device id, the last one iterated ends up as
                // the device's entry. HashMap iteration order is unspecified, so which one that is
                // depends on iteration order.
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
                // The value loader device index is rebuilt the same way. Each restored transaction
                // is put under its device id, and the last one iterated per device wins.
                this._deviceAddValueTxnMap.put(details.getDeviceId(), details);
            }
        }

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

    /**
     * A device counts as existing when its external-device definition can be found. A null
     * definition means no such device.
     */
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

    /**
     * Returns the credit the user or shared account can still spend, paired with the account info
     * it was based on. An unrestricted account, or a restricted one whose internal credit is
     * infinite, yields -1. Otherwise internal and external credit are added, and escrows reserved
     * on other devices are subtracted, with the result clamped at 0.
     */
    private Pair<Double, ChargedAccountInfo> getAvailableCreditInternal(final long deviceId,
            final String userNameIn, @Nullable final Long sharedAccountId) {

        ChargedAccountInfo ci = getChargedAccountInfo(deviceId, userNameIn, sharedAccountId);
        double availableCredit;
        if (ci.restricted && !ci.isUnrestrictedLimit()) {
            double escrowed = 0;
            // Escrow deduction needs three things: a real device id, the global
            // ext-device.escrow-enabled flag, and, for shared accounts, the separate
            // shared-account escrow flag. With a shared account chosen but that second flag off,
            // no reservations are subtracted at all.
            if (deviceSpecified(deviceId)
                    && configManager.getBoolean("ext-device.escrow-enabled", false)
                    && (sharedAccountId == null || configManager.getBoolean("ext-device.escrow-enabled.shared-accounts",
                            false))) {
                final long now = System.currentTimeMillis();
                final long timeoutMins = getEscrowTimeoutMins();
                logger.debug(
                        "Escrow enabled.  Calc escrow for device id: {}, username: {}, sharedAccountId: {}, timeoutMins: {}",
                        deviceId, userNameIn, sharedAccountId, timeoutMins);
                final long timeoutMillis = TimeUnit.MINUTES.toMillis(timeoutMins);
                synchronized (_pendingEscrowTxns) {
                    // The reservations that count depend on what is being charged. For a personal
                    // charge it is the user's other escrows; for a shared account it is every
                    // escrow against that account, whichever user opened it.
                    final Collection<EscrowTransactionDetailsImpl> existingTxns = sharedAccountId == null
                            ? _userNameEscrowTxnMap.get(userNameIn)
                            : _accountIdEscrowTxnMap.get(sharedAccountId);
                    logger.debug("Candidate escrow txns: {}", existingTxns);
                    // Only valid txns (not yet timed out)
                    for (EscrowTransactionDetailsImpl existing : existingTxns) {
                        // Escrows on this same device are skipped, so a device asking again while
                        // its own escrow is open does not count that reservation against itself.
                        // Escrows older than getEscrowTimeoutMins are also ignored here, even
                        // though they stay in the maps until they are completed or purged.
                        if ((now - existing.getStartTime() < timeoutMillis)
                                && existing.getDeviceId() != deviceId) {
                            logger.debug("Adding escrow: {}", existing);
                            escrowed += existing.getEscrowAmount();
                        }
                    }
                }
            }

            // Example: internal credit 10 plus external 2, with another device escrowing 5, gives
            // 7. The same credit with escrows totalling 15 gives 0 rather than -3, because the
            // result is clamped at 0.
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
        // The number of minutes an escrow keeps reducing the available credit seen by other
        // devices. The default is 20 when the key is unset.
        return configManager.getIntegerWithDefault("ext-device.escrow-timeout-mins", 20);
    }

    @Override
    public double getAvailableCredit(final long deviceId, final String userNameIn,
            @Nullable final Long sharedAccountId) {
        return getAvailableCreditInternal(deviceId, userNameIn, sharedAccountId).get0();
    }

    /**
     * The balance is internal plus external balance and is not reduced by any escrow. Only
     * availableCredit carries the escrow deduction, or -1 when unrestricted. The external balance
     * is also returned on its own.
     */
    private Pair<AvailableCreditAndBalance, ChargedAccountInfo> getAvailableCreditAndBalanceInternal(
            final long deviceId, final String userNameIn, @Nullable final Long sharedAccountId) {

        final Pair<Double, ChargedAccountInfo> creditAndAccountInfo = getAvailableCreditInternal(deviceId, userNameIn,
                sharedAccountId);

        final ChargedAccountInfo ci = creditAndAccountInfo.get1();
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
     * Passes UNSPECIFIED_DEVICE_ID, so no escrow is deducted and the user's full account set is
     * used rather than one device's priority list.
     */
    public AvailableCreditAndBalance getAvailableCreditAndBalance(String userName,
            @Nullable Long sharedAccountId) {
        return getAvailableCreditAndBalance(UNSPECIFIED_DEVICE_ID, userName, sharedAccountId);
    }

    /**
     * Throws ServiceException for an unknown user name. Otherwise it chooses the accounts to
     * charge and lets creditSourceManager sync external accounts and total their credit and
     * balances. The restricted flag comes from that result, not from the user record.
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
     * A valid shared account is charged only when the user's select-account-charge-action
     * attribute is SHARED or unset. Any other value falls through to the user's own accounts,
     * while the shared account still stays associated with the job. An id that is unknown, or that
     * names a non-shared account, throws ServiceException.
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

        // This is reached with an empty list either when no shared account was given or when the
        // user's charge action sent the cost to personal accounts.
        if (accountsToCharge.isEmpty()) {
            // Use user accounts without restriction
            List<Account> userAccts = getUserAccountsForDevice(deviceId, user);
            accountsToCharge.addAll(userAccts);
        }
        return accountsToCharge;
    }

    /**
     * With multi-personal-accounts disabled, only the built-in user account is charged. With it
     * enabled and no device given, all of the user's accounts are charged. With a device, that
     * device's personal-account-charge-priority setting decides which accounts are used.
     */
    private List<Account> getUserAccountsForDevice(long deviceId, User user) {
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
            // A blank value or DEFAULT keeps every user account. Any other value is read as a
            // comma-separated list of account config names.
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
                types.addAll(nlr.getConfig().stream().map(UserAccountConfigManager.UserAccountConfig::getAccountType)
                        .toList());

                // If none of the configured names map to an account type, the device falls back to
                // the user's full account set instead of charging nothing.
                if (types.isEmpty()) {
                    // No types match configured accounts - use default.
                    logger.debug("No user account types match configured accounts - use default");
                    return accountManager.getUserAccounts(user);
                }

                // If the user holds no accounts of the listed types, the method again falls back
                // to all of the user's accounts.
                final List<Account> accts = accountManager.getUserAccounts(user, types);
                if (accts.isEmpty()) {
                    logger.debug("No user accounts match the types: {}", types);
                    // Fail-over.
                    return accountManager.getUserAccounts(user);
                }
                return accts;
            }
        }

    }

    /**
     * Zero and negative ids both mean no specific device. Callers use this to skip escrow
     * deduction and device-level account priorities.
     */
    private boolean deviceSpecified(long deviceId) {
        return deviceId > 0;
    }

    public String getDeviceName(long deviceId) {
        return deviceNameCache.lookupDeviceName(deviceId);
    }

    /**
     * Each setter below is Spring setter injection for one of the dependency fields declared
     * above.
     */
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

    /**
     * Takes the concrete ExtDeviceReleaseAPIImpl, so Spring wires that implementation
     * specifically, while the field keeps it typed as the ExtDeviceReleaseAPI interface.
     */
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
     * A snapshot built by getChargedAccountInfo. It records which user and accounts would be
     * charged, plus credit and balance split into internal and external parts as returned by
     * creditSourceManager. Escrow creation takes the account ids from it, so completion charges
     * the accounts chosen at begin time.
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
         * Positive infinity for internal credit means no limit. getAvailableCreditInternal then
         * returns -1 even when the restricted flag is set.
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

    /**
     * A device id of 0 or less lets anyone copy. Otherwise the user must exist, or getExistingUser
     * throws IllegalStateException, and only the device login scripts can deny copying. No group
     * ACL is consulted for plain copying.
     */
    @Override
    public boolean allowCopying(long deviceId, String userName) {
        if (deviceId <= 0) {     // No specific device given, so allow.
            return true;
        }

        User user = getExistingUser(userName);

        return !extDeviceLoginScriptManager.isDenyCopyAccess(deviceId,user.getId());
    }

    /**
     * Checks run in a fixed order. A script denial returns false first, then a script bypass
     * returns true, and only after that is the device's group ACL colour-copy filter loaded and
     * applied to the user.
     */
    @Override
    public boolean allowColorCopying(long deviceId, String userName) {
        if (deviceId <= 0) {
            return true;
        }

        User user = getExistingUser(userName);

        boolean denyColorCopy = extDeviceLoginScriptManager.isDenyColorCopyAccess(deviceId,user.getId());
        if (denyColorCopy) {
            return false;
        }

        boolean bypassColorCopyFilters = extDeviceLoginScriptManager.isBypassColorCopyFilters(deviceId,user.getId());
        if (bypassColorCopyFilters) {
            return true;
        }

        GroupACLDeviceColorCopyFilter colorCopyFilter = new GroupACLDeviceColorCopyFilter();

        Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        colorCopyFilter.load(device);

        return colorCopyFilter.filterDeviceEvent(user);
    }

    /**
     * Unlike the copy checks, an inactive admin-access filter denies access rather than allowing
     * it. Admin access on a real device therefore needs the filter configured and the user passing
     * it.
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

    /**
     * Reserves credit for a copier session. It requires a non-blank user name and a known device.
     * It computes available credit, already net of other devices' escrows, caps it with
     * ext-device.max-escrow, and indexes the escrow in memory. It also records the start in the
     * device history so later job reports can be attributed. The returned id must be passed to
     * complete or cancel.
     */
    @Override
    public EscrowTransactionDetails beginEscrowTransaction(
            long deviceId,
            String userNameIn,
            @Nullable Long sharedAccountId) {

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
        // initialBalance is the account balance and is stored as the escrow's balance. It is not
        // the available credit or the reserved amount.
        double initialBalance = credit.getBalance();
        final ChargedAccountInfo ci = v.get1();

        final double escrowAmount = calculateEscrowAmount(credit);

        final EscrowTransactionDetailsImpl details =
                createEscrowTransactionDetails(deviceId, sharedAccountId, deviceDef, initialBalance, escrowAmount, ci);

        // The history record is keyed by the escrow's start time, which was stamped when the
        // details object was constructed inside createEscrowTransactionDetails.
        recordBeginTransaction(details);

        logger.debug("Starting copier transaction: {}", details);

        return details;
    }

    /**
     * Example: available credit 12.50 with max-escrow 5 reserves 5. With max-escrow 0 or negative,
     * the full 12.50 is reserved. An unrestricted account reserves -1 whatever the maximum is.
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

            if (maxEscrow > 0) {
                escrowAmount = Math.min(maxEscrow, escrowAmount);
                logger.debug("Available credit after applying max escrow: {}.  Available: {}. MaxEscrow: {}",
                        escrowAmount, credit.getAvailableCredit(), maxEscrow);
            }
        }
        return escrowAmount;
    }

    /**
     * Builds the escrow and indexes it in all the maps under one lock. Charged account ids are
     * captured now, so completion charges these accounts and fails if any of them is deleted
     * meanwhile. A second escrow on the same device replaces the device-map entry, but both
     * escrows stay pending.
     */
    private EscrowTransactionDetailsImpl createEscrowTransactionDetails(
            final long deviceId,
            @Nullable final Long sharedAccountId,
            final ExtDeviceDefinition deviceDef,
            final double initialBalance,
            final double escrowAmount,
            final ChargedAccountInfo ci) {

        EscrowTransactionDetailsImpl details;
        synchronized (_pendingEscrowTxns) {

            final List<Long> accountIdsToCharge = ci.accountsToCharge.stream()
                    .map(Account::getId)
                    .collect(Collectors.toList());

            // The id is generated while the lock is held. That keeps createEscrowTxnId's
            // uniqueness check and the put below from interleaving with another thread creating an
            // escrow.
            details = new EscrowTransactionDetailsImpl(
                    createEscrowTxnId(),
                    ci.user.getUserName(),
                    accountIdsToCharge,
                    sharedAccountId,
                    deviceId,
                    deviceDef.getDisplayName(),
                    initialBalance,
                    escrowAmount);

            // The primary map and the indexes are written together. Readers that hold the same
            // lock never see an escrow in one map but not the others.
            _pendingEscrowTxns.put(details.getEscrowTransactionId(), details);
            _deviceEscrowTxnMap.put(deviceId, details);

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
     * Draws five letters or digits from the secure random source. It retries while the id is
     * already pending, so a collision never overwrites an open escrow. The caller must hold the
     * _pendingEscrowTxns lock for the check to stay valid until the put.
     */
    private String createEscrowTxnId() {
        String txnIdStr;
        do {
            txnIdStr = RandomStringUtils.random(5, 0, 0, true, true, null, ESCROW_TXN_ID_RANDOM);
        } while (_pendingEscrowTxns.containsKey(txnIdStr));
        return txnIdStr;
    }

    /**
     * The public entry passes no document-name override, so each usage log gets its default copy,
     * scan or fax name.
     */
    @Override
    public void completeEscrowTransaction(
            String escrowTransactionId,
            double costOverride,
            @Nullable String comment,
            @Nullable Boolean invoiced,
            List<JobDetails> jobDetails) {

        completeEscrowTransactionInternal(escrowTransactionId, null, costOverride, comment, invoiced, jobDetails);
    }

    /**
     * Removes the escrow from every map first, under the lock, so repeating the same id fails with
     * "Unknown escrow transaction id" instead of charging twice. It then checks that the user and
     * each recorded account still exist, may clear the device login, charges the job details and
     * records completion. If a check throws after removal, the escrow is gone and nothing is
     * charged.
     */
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
        synchronized (_pendingEscrowTxns) {
            details = _pendingEscrowTxns.get(escrowTransactionId);
            if (details == null) {
                throw new ServiceException("Unknown escrow transaction id: " + escrowTransactionId);
            }
            _pendingEscrowTxns.remove(escrowTransactionId);
            _deviceEscrowTxnMap.remove(details.getDeviceId());

            if (details.getSharedAccountId() == null) {
                // remove(key, value) on the multimaps drops only this escrow. The same user's or
                // account's escrows on other devices keep counting against available credit.
                _userNameEscrowTxnMap.remove(details.getUserName(), details);
            }
            else {
                _accountIdEscrowTxnMap.remove(details.getSharedAccountId(), details);
            }
        }

        logger.debug("Completing transaction. Txn: {}", details);

        // The user is looked up again at completion time, because the user may have been deleted
        // since the escrow began.
        final User user = userManager.getUser(details.getUserName());
        if (user == null) {
            // The user in question seems to have been deleted since we began the escrow.
            throw new ServiceException("User does not exist: " + details.getUserName());
        }

        // The device type decides whether finishing a copier session also ends the device's login.
        // The type must exist, because getExistingDeviceType is used.
        final ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingDeviceType(details.getDeviceId());

        if (type.isClearLoginOnTxnCompletion()) {
            clearUserLogin(details.getDeviceId());
        }

        // Accounts are loaded from the ids captured at begin time. If one is missing or marked
        // deleted, completion throws before anything is charged.
        final List<Account> chargedAccounts = Lists.newArrayList();
        for (Long acctId : details.getChargedAccountIds()) {
            final Account chargedAccount = accountManager.getAccountById(acctId);
            if (chargedAccount == null || chargedAccount.isDeleted()) {
                // The account in question seems to have been deleted since we began the escrow.
                throw new ServiceException("Unable to charge copier usage because account charged " +
                        " escrow no longer exists.");
            }
            chargedAccounts.add(chargedAccount);
        }

        // One timestamp serves both as the usage date on the logs and as the completion time in
        // the device history, so the two agree exactly.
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

        // Recorded only after charging succeeds. If chargeDeviceUsage throws, the history record
        // keeps no completion time and stays open.
        recordCompleteTransaction(details, costOverride, comment, invoicedIn, now.getTime());

        logger.debug("Completed transaction");
    }

    /**
     * A history entry for one escrow: the user and shared account, and later the cost override,
     * comment and invoiced flag, plus the completion time. The completion time stays null while
     * the escrow is open, which getTransactionUserAccountDetails treats as still running.
     */
    private static class TransactionRecord implements Serializable {
        private static final long serialVersionUID = -3646035810534654525L;

        private TransactionUserAccountDetails _details;
        @Nullable
        private Long _completionTime;

        TransactionRecord(TransactionUserAccountDetails details, @Nullable Long completionTime) {
            _details = details;
            _completionTime = completionTime;
        }

        TransactionRecord(TransactionUserAccountDetails details) {
            this(details, null);
        }

        @Override
        public String toString() {
            ToStringBuilder tsb = ObjectUtils
                    .createToStringBuilder(this)
                    .append("details", _details)
                    .append("completionTime", _completionTime);
            return tsb.toString();
        }

        public TransactionUserAccountDetails getDetails() {
            return _details;
        }

        public void setDetails(TransactionUserAccountDetails details) {
            _details = details;
        }

        @Nullable
        public Long getCompletionTime() {
            return _completionTime;
        }

        public void setCompletionTime(@Nullable Long completionTime) {
            _completionTime = completionTime;
        }
    }

	// =======================================
	// Business Methods
	// =======================================

	private void chargeDeviceUsage(final Date usageDate, final long deviceId, final String username,
	                               @Nullable final Long sharedAccountId, final List<Account> chargedAccounts,
	                               @Nullable final String documentNameOverride, final double costOverride, @Nullable final String comment,
	                               @Nullable final Boolean invoicedIn, final List<? extends JobDetails> jobDetails) {
		// The shared charging path used by escrow completion and both logDeviceTransaction
		// overloads. It builds usage logs from copy, scan and fax details according to the
		// device's functions, totals pages and paper size, applies any cost override, runs job
		// scripts, then tops up and charges. The charge sits in a finally block, so it runs even
		// if the top-up throws; that exception then propagates and skips the events below.
		User user = userManager.getUser(username);
		if (user == null) {
			throw new ServiceException("User does not exist: " + username);
		}

		Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

		// The associated account is the one the job is reported against. The charged account
		// written on the log may differ from it when the user's charge action sends shared-account
		// usage to personal accounts.
		Account associatedAccount = findAssociatedAccount(user, sharedAccountId, chargedAccounts);
		Account dbChargedAccount = findChargedAccount(user, associatedAccount, chargedAccounts);

		// The invoiced flag depends on the associated account: personal accounts are always
		// invoiced, and shared accounts follow their invoicing option.
		boolean invoiced = isAccountInvoiced(invoicedIn, associatedAccount);

		Set<ExtDeviceFunction> deviceFunctions = device.getExtDeviceFunctions();
		List<PrinterUsageLog> usageLogs = new ArrayList<>(10);

		List<String> usageType = new ArrayList<>(3);

		// Copy details are turned into logs only if the device has the COPIER function. "copy" is
		// added to usage-type only when at least one log resulted, and the list is still empty
		// before this step, so isEmpty is a valid test here.
		if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {
			usageLogs.addAll(buildPrintLogsFromCopyDetails(
					usageDate, device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails
			));
			if (!usageLogs.isEmpty()) {
				usageType.add("copy");
			}
		}

		if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
			// The list size is compared before and after, because scan logs are appended after any
			// copy logs.
			var oldSize = usageLogs.size();
			usageLogs.addAll(buildPrintLogsFromScanDetails(
					usageDate, device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails
			));
			if (oldSize < usageLogs.size()) {
				usageType.add("scan");
			}
		}

		if (deviceFunctions.contains(ExtDeviceFunction.FAX)) {
			var oldSize = usageLogs.size();
			usageLogs.addAll(buildPrintLogsFromFaxDetails(
					usageDate, device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails
			));
			if (oldSize < usageLogs.size()) {
				usageType.add("fax");
			}
		}

		// The balance before charging is captured first. That way the low-balance notice can tell
		// whether this charge crossed a threshold.
		double balBefore = accountManager.getTotalBalance(chargedAccounts);

		double totalCost = 0;
		int totalPages = 0;
		int colorPages = 0;
		boolean isDuplex = false;
		// Paper size aggregation across logs: A4 then A4 gives "A4", while A4 then Letter gives
		// "mixed", and once "mixed" is set it stays. Logs with no paper size are ignored, and with
		// no sized logs the value stays "".
		String paperSize = "";

		for (PrinterUsageLog log : usageLogs) {
			totalCost += log.getUsageCost();
			totalPages += log.getTotalPages();
			colorPages += log.getTotalColorPages();
			isDuplex |= log.isDuplex();
			var psEnum = log.getPaperSize();
			if (psEnum != null) {
				String ps = psEnum.toString();
				if (paperSize.isEmpty()) {
					paperSize = ps;
				} else if (!paperSize.equals("mixed")) {
					if (!paperSize.equals(ps)) {
						paperSize = "mixed";
					}
				}
			}
		}

		// Adjust the prices if required:
		if (costOverride >= 0 && !usageLogs.isEmpty() && creditUtilities.compareCredit(costOverride, totalCost) != 0) {
			// The override is applied only when there are logs, the override is not negative, and
			// it differs from the computed total according to compareCredit. Cancelling passes -1,
			// which means no override. The logs are rescaled before job scripts run, so scripts
			// see the overridden costs and can still replace them.
			chargeDeviceUsageWithCostOverride(costOverride, usageLogs, totalCost);
		}
		
		// For each log, the job scripts are initialised and their hooks run before the script
		// overrides are read. The overrides may replace the log's cost and append to its comment.
		long userId = user.getId();
		// Get the job cost and charge for the usage
		for (PrinterUsageLog log : usageLogs) {
			// First initialise the job scripts
			initialiseJobScriptsAndRunJobHooks(deviceId, userId, log);
			// Finally we perform overrides on the log.
			performJobScriptOverrides(deviceId, userId, log);
		}

		// re-caluclate total cost:
		totalCost = 0;
		// The total is recomputed because job scripts may have changed individual log costs after
		// the first total was taken.
		for (PrinterUsageLog log : usageLogs) {
			totalCost += log.getUsageCost();
		}

		logger.debug("Total job cost: {}", totalCost);

		try {
			// These details go to performAccountTopupIfRequired along with the total cost, user
			// and charged accounts. already-completed is always "true" on this path.
			Map<String, String> usageDetails = new HashMap<>();
			usageDetails.put("usage-type", String.join(",", usageType));
			usageDetails.put("already-completed", Boolean.toString(true));
			usageDetails.put("printer-name", device.getPrinterName());
			usageDetails.put("server-name", device.getServerName());
			usageDetails.put("pages", Integer.toString(totalPages));
			usageDetails.put("color-pages", Integer.toString(colorPages));
			usageDetails.put("duplex", Boolean.toString(isDuplex));
			usageDetails.put("paper-size", paperSize);
			// The top-up is attempted before charging, so an external credit source has the chance
			// to cover totalCost first.
			creditSourceManager.performAccountTopupIfRequired(user.getUserName(), chargedAccounts, totalCost, usageDetails);
		} finally {
			// Charge for usage
			chargeDeviceUsage(chargedAccounts, user, device, usageLogs);

			// Read after the charge, so together with balBefore the notification sees the balance
			// change this usage caused.
			double balAfter = accountManager.getTotalBalance(chargedAccounts);
			Map<String, Object> notificationData = new HashMap<>();
			notificationData.put("balance", balAfter);

			logger.debug("Notifying user {} about new balance if required (was: {}; now: {})...",
					user.getUserName(), balBefore, balAfter);
			accountManager.sendLowBalanceNotificationIfRequired(
					balBefore, balAfter, chargedAccounts, user, null, null, notificationData
			);
		}

		// The ironbarkIntegration event is published only when that integration reports itself
		// enabled.
		if (ironbarkIntegration.isEnabled()) {
			applicationEventPublisher.publishEvent(Events.IronbarkExporterExtDeviceEvent.using(usageLogs));
		}

		// neverThrow contains failures in the data-export publish, so they cannot abort the events
		// and the recent-account save that follow.
		DataExportEventHandler.neverThrow(() -> {
			logger.debug("Data Export: called from ExtDeviceIntegrationAPIImpl");
			applicationEventPublisher.publishEvent(DataExportEvents.DeviceUsageLogEvent.using(usageLogs));
		}, logger);

		// Device usage has completed, so publish a toner update for the device.
		applicationEventPublisher.publishEvent(Events.PrinterTonerUpdate.onPrinter(device, false));

		// Saves the associated account as the user's recent account, whether that account is
		// shared or personal.
		userManager.saveRecentAccount(user, associatedAccount);
	}

	/**
	 * A non-null cost override from the job scripts replaces the log's costs. A non-null comment
	 * is appended after a space to the trimmed existing comment. For example, "copy" plus "dept"
	 * gives "copy dept", and an empty existing comment gives " dept" with a leading space.
	 */
	private void performJobScriptOverrides(final long deviceId, final long userId, final PrinterUsageLog usageLog)  {
		Optional.ofNullable(extDeviceJobScriptManager.getJobCostOverride(deviceId, userId, usageLog))
				.ifPresent(usageLog::setCosts);
		Optional.ofNullable(extDeviceJobScriptManager.getJobComment(deviceId, userId, usageLog))
				.ifPresent(newComment -> usageLog.setComment(
						StringUtils.trimToEmpty(usageLog.getComment()) + " " + StringUtils.trimToEmpty(newComment)));
	}

	/**
	 * When the computed total is zero by compareCredit, the override is split evenly: an override
	 * of 3.00 over 2 logs gives 1.50 each. Otherwise each log is scaled by the same factor: costs
	 * 2 and 6, totalling 8, with override 4 give a factor of 0.5, so 1 and 3. The caller
	 * guarantees the list is not empty.
	 */
	private void chargeDeviceUsageWithCostOverride(final double costOverride, final List<PrinterUsageLog> usageLogs, final double totalCost) {
		logger.debug("Cost override differs from calculated cost.  Adjustment required. Override: {} Calculated: {}",
				costOverride, totalCost);

		if (creditUtilities.compareCredit(totalCost, 0) == 0) {
			// User wants to override a job that doesn't require any cost.
			double jobCost = costOverride / usageLogs.size();
			for (PrinterUsageLog log : usageLogs) {
				log.setCosts(jobCost);
			}
		} else {
			double adjustmentFactor = costOverride / totalCost;
			for (PrinterUsageLog log : usageLogs) {
				double newCost = log.getUsageCost() * adjustmentFactor;
				log.setCosts(newCost);
			}
		}
	}

	/**
	 * With a shared account id, the first charged account is reused when it is that shared
	 * account. Otherwise the account is loaded and must be a shared account, or ServiceException
	 * is thrown. Without a shared account id, the user's built-in account is associated.
	 */
	private Account findAssociatedAccount(final User user, @Nullable final Long sharedAccountId, final List<Account> chargedAccounts) {
		Account associatedAccount;
		if (sharedAccountId != null) {
			if (chargedAccounts.getFirst().getId() == sharedAccountId) {
				associatedAccount = chargedAccounts.getFirst();
			} else {
				Account sharedAccount = accountManager.getAccountById(sharedAccountId);
				if (sharedAccount != null && sharedAccount.isSharedAccount()) {
					associatedAccount = sharedAccount;
				} else {
					throw new ServiceException("Unable to charge copier usage.  Unknown shared account with id: " + sharedAccountId);
				}
			}
		} else {
			associatedAccount = user.getBuiltInUserAccount();
		}
		return associatedAccount;
	}

	/**
	 * Chooses the account written on the usage log as charged. A personal associated account is
	 * used as is. Otherwise the first charged account is used if it is shared. Failing both, which
	 * happens when a shared account was chosen but personal accounts pay, the built-in user
	 * account is used.
	 */
	private Account findChargedAccount(final User user, final Account associatedAccount, final List<Account> chargedAccounts) {
		Account dbChargedAccount;
		if (associatedAccount.isAnyUserPersonalAccount()) {
			dbChargedAccount = associatedAccount;
		} else if (chargedAccounts.getFirst().isSharedAccount()) {
			dbChargedAccount = chargedAccounts.getFirst();
		} else {
			dbChargedAccount = user.getBuiltInUserAccount();
		}
		return dbChargedAccount;
	}

	/**
	 * Charges each log through jobEventManager. On the primary server it also anonymizes the job
	 * if required and updates statistics. Copy totals are recorded when any log is a copy job;
	 * otherwise only a device-activity entry is added. An empty list does nothing, so a cancelled
	 * escrow adds no statistics.
	 */
	private void chargeDeviceUsage(final List<Account> chargedAccounts, final User user, final Printer device,
	                               final List<PrinterUsageLog> usageLogs) {
		if (!usageLogs.isEmpty()) {

			int copyPages = 0;
			int copySheets = 0;
			double copyCosts = 0;
			int copyJobs = 0;

			// Read once per call. Site servers skip anonymization and statistics here.
			boolean isPrimary = ServerConfig.getInstance().getServerType().isPrimary();

			for (PrinterUsageLog usageLog : usageLogs) {
				jobEventManager.chargeForUsage(chargedAccounts, usageLog);

				if (isPrimary) {
					ServiceUtils.performJobAnonymizationIfRequired(configManager, userManager, userCoordinator, usageLog);
				}

				// Only COPY logs contribute to the copy statistics. Scan and fax logs are charged
				// but not counted here.
				if (PrintJobType.COPY.equals(usageLog.getJobType())) {
					copyPages += usageLog.getTotalPages();
					copySheets += usageLog.getTotalSheets();
					copyCosts += usageLog.getUsageCost();
					copyJobs++;
				}
			}

			if (isPrimary) {
				if (copyJobs > 0) {
					printStatisticsUpdater.addPrintStatistics(Optional.of(user).map(User::getUserName),
							Optional.of(device.getId()),
							Optional.empty(),
							Optional.empty(),
							Optional.empty(),
							copyPages,
							copySheets,
							copyCosts,
							copyJobs);
				} else {
					printStatisticsUpdater.addDeviceActivity(Optional.of(user).map(User::getUserName),
							Optional.of(device.getId()),
							Optional.empty());
				}
			}
		}
	}

	/**
	 * Opens a history record keyed by the escrow's start time, with no completion time yet.
	 * getTransactionUserAccountDetails treats it as running until recordCompleteTransaction fills
	 * it in.
	 */
	private void recordBeginTransaction(EscrowTransactionDetailsImpl txn) {
		synchronized (_deviceTxnHistory) {
			TransactionCache cache = _deviceTxnHistory.computeIfAbsent(txn.getDeviceId(),
					k -> new TransactionCache());

			cache.put(txn.getStartTime(), new TransactionRecord(
					new TransactionUserAccountDetails(txn.getUserName(), txn.getSharedAccountId())
					));
		}
	}

	/**
	 * Updates the record opened at begin with the final details and completion time. If that
	 * record has expired from the 4-hour cache or was never created, a new one is made under the
	 * same start-time key, so the escrow still appears in the history.
	 */
	private void recordCompleteTransaction(final EscrowTransactionDetailsImpl txn, final double costOverride,
	                                       @Nullable final String comment, @Nullable final Boolean invoiced, final long completionTime) {
		synchronized (_deviceTxnHistory) {
			TransactionCache cache = _deviceTxnHistory.computeIfAbsent(txn.getDeviceId(),
					k -> new TransactionCache());

			TransactionUserAccountDetails details = new TransactionUserAccountDetails(
					txn.getUserName(), txn.getSharedAccountId(), costOverride, comment, invoiced);

			TransactionRecord record = cache.get(txn.getStartTime());
			if (record == null) {
				record = new TransactionRecord(details, completionTime);
				cache.put(txn.getStartTime(), record);
			} else {
				record.setDetails(details);
				record.setCompletionTime(completionTime);
			}
		}
	}

	/**
	 * Finds who was using the device at the given time. Begin times are scanned newest first,
	 * skipping those at or after the time and those that completed at or before it. Example:
	 * escrows 10:00–10:05 and 10:10–open. A job at 10:12 matches 10:10; a job at 10:07 skips both
	 * and returns null.
	 */
	@Override
	@Nullable
	public TransactionUserAccountDetails getTransactionUserAccountDetails(long deviceId, long time) {
		logger.debug("Searching for transaction on device {} at {}...",
				deviceId, new Date(time));

		synchronized (_deviceTxnHistory) {
			TransactionCache cache = _deviceTxnHistory.get(deviceId);
			if (cache != null) {
				// We need to visit the set in descending order.  So build a sorted
				// list of keys.
				List<Long> beginTimes = cache.getBeginTimes();
				// getBeginTimes returns a fresh list, so sorting it here does not affect the
				// cache.
				Collections.sort(beginTimes);
				for (int index = beginTimes.size() - 1; index >= 0; --index) {
					Long beginTime = beginTimes.get(index);
					if (beginTime != null) {
						if (beginTime < time) {
							TransactionRecord record = cache.get(beginTime);
							Preconditions.checkState(record != null,
									"Unable to find transaction record in cache started at: %s", new Date(beginTime));

							Long completionTime = record.getCompletionTime();
							// A completion time equal to the queried time counts as finished, so a
							// job reported at that exact millisecond is not attributed to this
							// escrow.
							if (completionTime != null && completionTime <= time) {
								logger.debug("Transaction {} to {} too early",
										new Date(beginTime), new Date(completionTime));
								continue;
							}

							TransactionUserAccountDetails result = record.getDetails();
							logger.debug("Found transaction {} to {} ({}/{})",
									new Date(beginTime),
									completionTime == null ? "now" : new Date(completionTime),
									result.getUserName(), result.getSharedAccountId());

							return result;
						}
						logger.debug("Transaction {} began too late", new Date(beginTime));
					}
				}
			}
		}

		return null;
	}

	/**
	 * Personal accounts are always invoiced. For a shared account, the user's choice counts only
	 * when one was given and the option is USER_CHOICE_ON or USER_CHOICE_OFF. Otherwise
	 * ALWAYS_INVOICE or USER_CHOICE_ON means invoiced. Example: USER_CHOICE_OFF with user choice
	 * true gives true, and with null gives false.
	 */
	@Override
	public boolean isAccountInvoiced(@Nullable Boolean invoicedFromUser, Account associatedAccount) {
		boolean invoiced;

		if (associatedAccount.isSharedAccount()) {
			AccountInvoiceOption invOption = associatedAccount.getInvoicing();

			if (invoicedFromUser == null ||
					!(invOption == AccountInvoiceOption.USER_CHOICE_ON || invOption == AccountInvoiceOption.USER_CHOICE_OFF)) {
				invoiced = invOption == AccountInvoiceOption.ALWAYS_INVOICE ||
						invOption == AccountInvoiceOption.USER_CHOICE_ON;
			} else {
				invoiced = invoicedFromUser;
			}
		} else {
			// A personal account is always invoiced.
			invoiced = true;
		}
		return invoiced;
	}

	/**
	 * An unknown id is treated as invoiced. An id that names a personal account also gives true,
	 * through isAccountInvoiced.
	 */
	@Override
	public boolean isSharedAccountInvoiced(@Nullable Boolean invoicedFromUser, long sharedAccountId) {
		Account sharedAccount = accountManager.getAccountById(sharedAccountId);
		if (sharedAccount == null) {
			logger.debug("Could not find shared account for invoicing: {}", sharedAccountId);
			// Assume it is invoiced.
			return true;
		}
		return isAccountInvoiced(invoicedFromUser, sharedAccount);
	}

	/**
	 * Merges copy details into one usage log per pair of paper size and duplex setting. Entries
	 * with no pages are skipped, and custom sizes are mapped to the locale's default common size.
	 * Each merged log is then costed from its combined counts. The result is sorted by paper size,
	 * then duplex.
	 */
	private List<PrinterUsageLog> buildPrintLogsFromCopyDetails(Date usageDate, Printer device, User user,
	                                                             Account chargedAccount, Account associatedAccount, @Nullable String documentNameOverride,
	                                                             @Nullable String comment, boolean invoiced, List<? extends JobDetails> jobDetails) {
		Map<Pair<PaperSizeEnum, Boolean>, PrinterUsageLog> printLogs = new HashMap<>();

		for (JobDetails jd : jobDetails) {
			if (jd instanceof CopyJobDetails cd) {
				logger.debug("Copy job details are: {}", cd);

				if (cd.getPages() <= 0) {
					continue;
				}

				// A paper size with no better match comes back as CUSTOM and is replaced just
				// below, so the logs only ever carry common sizes.
				var paperSize = PaperSizeEnum.findMatchingSize(cd.getPaperSize());

				// We only allow common paper sizes - any other size will be mapped to
				// our default value.
				if (paperSize == PaperSizeEnum.CUSTOM) {
					paperSize = PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault());
				}

				// Jobs are grouped into one usage log per paper size and duplex setting.
				var key = Pair.from(paperSize, cd.isDuplex());
				// Example: 3 colour A4 simplex pages followed by 2 grayscale A4 simplex pages give
				// one log with 5 pages, 3 of them colour, and not grayscale.
				PrinterUsageLog existing = printLogs.get(key);
				if (existing == null) {
					PrinterUsageLog usageLog = PrinterUsageLog.forCopyJob(device, user, chargedAccount,
							associatedAccount, usageDate,
							true, comment, invoiced,
							1);
					usageLog.setPaperSize(paperSize, cd.isDuplex());
					usageLog.setOriginalUsageCost(0);
					usageLog.resolveDocumentName(documentNameOverride, ExtDeviceUtils::getCopyDocumentName);
					// Now set the color pages and grayscale attribute
					usageLog.setColorPagesEstimated(false);
					// Colour pages are counted exactly from the device's grayscale flag, which is
					// why colorPagesEstimated is set to false for copy logs.
					usageLog.setTotalColorPages(cd.isGrayScale() ? 0 : cd.getPages());
					usageLog.setTotalPages(cd.getPages());
					// Sheets and duplex pages are derived from the page count with one copy and
					// the duplex flag, and are added up again for each merged entry below.
					usageLog.setTotalSheets(ServiceUtils.calculatePrintJobSheets(cd.getPages(), 1, cd.isDuplex()));
					usageLog.setDuplexPages(ServiceUtils.calculateDuplexPages(cd.getPages(), 1, cd.isDuplex()));
					usageLog.setGrayScale(usageLog.getTotalColorPages() == 0);

					logger.debug("new job usage log details are: {}", usageLog);
					printLogs.put(key, usageLog);
				} else {
					if (!cd.isGrayScale()) {
						existing.setTotalColorPages(existing.getTotalColorPages() + cd.getPages());
					}
					existing.setTotalPages(existing.getTotalPages() + cd.getPages());
					// Grayscale is recomputed after every merge. It stays true only while no
					// colour pages have been added to the log.
					existing.setGrayScale(existing.getTotalColorPages() == 0);
					existing.setTotalSheets(
							existing.getTotalSheets() +
									ServiceUtils.calculatePrintJobSheets(cd.getPages(), 1, cd.isDuplex()));
					existing.setDuplexPages(
							existing.getDuplexPages() +
									ServiceUtils.calculateDuplexPages(cd.getPages(), 1, cd.isDuplex()));
					logger.debug("updated existing usage log: {}", existing);
				}
			}
		}

		// Costing happens after all merging, so the cost model sees each group's final page counts
		// once.
		for (PrinterUsageLog log : printLogs.values()) {
			double cost = calculateCopyCostFromPrintLog(log, device, user);
			log.setCosts(cost);
		}

		// The sort order is paper size, then duplex, so the output order is the same on every
		// call.
		var r = new ArrayList<>(printLogs.values());
		r.sort((o1, o2) -> {
			CompareToBuilder ctb = new CompareToBuilder();

			ctb.append(o1.getPaperSize(), o2.getPaperSize());
			ctb.append(o1.isDuplex(), o2.isDuplex());

			return ctb.toComparison();
		});

		return r;
	}

    /**
     * Turns per-price-line page counts into copy job details, then completes the escrow. Index i
     * corresponds to the device's i-th configured price line, and counts beyond the configured
     * lines use a default line built for index i. Counts of zero or less are skipped. The escrow
     * is only looked up here; completeEscrowTransactionInternal removes it.
     */
    @Override
    public void completeCopierEscrowTransaction(String escrowTransactionId, double cost, @Nullable String comment, @Nullable Boolean invoiced, int[] priceLinePageCounts) {

        EscrowTransactionDetailsImpl details;
        synchronized (_pendingEscrowTxns) {
            details = _pendingEscrowTxns.get(escrowTransactionId);
            if (details == null) {
                throw new ServiceException("Unknown escrow transaction id: " + escrowTransactionId);
            }
        }
        Printer p = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(details.getDeviceId());
        List<DevicePriceLine> lineCosts = extDeviceManager.getExtDevicePriceLines(details.getDeviceId());
        boolean priceLineDebug = p.getAttributes().getBoolean("ext-device.price-line-debug", false);
        String documentName = null;

        if (priceLineDebug) {
            StringBuilder s = new StringBuilder(100);
            for (int i = 0; i < priceLinePageCounts.length; i++) {
                if (priceLinePageCounts[i] > 0) {
                    if (!s.isEmpty()) {
                        s.append(", ");
                    }
                    s.append("Line ").append(i + 1).append(": ").append(priceLinePageCounts[i]);
                }
            }
            documentName = "[copying] - " + s;
        }

        List<CopyJobDetails> copyJobDetails = new ArrayList<>();

        for (int i = 0; i < priceLinePageCounts.length; i++) {
            if (priceLinePageCounts[i] > 0) {
                DevicePriceLine line;

                // Happens when the device reports more price lines than are configured. The job is
                // still split by index instead of being dropped.
                if (i > lineCosts.size() - 1) {
                    logger.warn("Missing device price line configurations. Have {} need {} Using defaults.", lineCosts.size(), priceLinePageCounts.length);
                    //Set dummy configuration to split up job
                    line = new DevicePriceLine(i, Locale.getDefault());
                } else {
                    line = lineCosts.get(i);
                }
                copyJobDetails.add(
                        new CopyJobDetails(
                                line.getPaperSize().getName(),
                                line.isGrayScale(),
                                line.isDuplex(),
                                priceLinePageCounts[i]));
            }
        }

        completeEscrowTransactionInternal(escrowTransactionId, documentName, cost, comment, invoiced, copyJobDetails);
    }

    /**
     * Unknown ids are ignored with a debug log, whereas complete throws for them. Cancelling runs
     * the normal completion with no job details and cost -1. The escrow and login state are
     * cleared, no usage log is created, and the charging path still runs its balance check, toner
     * event and recent-account save.
     */
    @Override
    public void cancelEscrowTransaction(String escrowTransactionId) {
        EscrowTransactionDetailsImpl details;
        synchronized (_pendingEscrowTxns) {
            details = _pendingEscrowTxns.get(escrowTransactionId);
            if (details == null) {
                logger.debug("Unable to cancel copier transaction, unknown txnId: {}", escrowTransactionId);
                return;
            }
        }
        logger.debug("Cancelling copier transaction: {}", details);
        completeEscrowTransactionInternal(escrowTransactionId, "", -1, "", null, new ArrayList<>(0));
    }

    /**
     * A blank user name throws. The other problems are returned as status codes: OTHER for an
     * unknown device or one without the VALUE_LOADER function, and NO_USER for an unknown user. On
     * success the user's current balance is returned, computed with this device's account priority
     * and escrow view.
     */
    @Override
    public AddCreditToUserDetails beginAddCreditToUser(long deviceId, String userName) {

        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("Username cannot be blank");
        }

        ExtDeviceDefinition deviceDef = extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId);
        if (deviceDef == null) {
            return new AddCreditToUserDetails(
                    "OTHER",
                    "No device exists with ID: " + deviceId,
                    0);
        }

        if (!deviceDef.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            return new AddCreditToUserDetails(
                    "OTHER",
                    "Device does not support value loading.",
                    0);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            return new AddCreditToUserDetails(
                    "NO_USER",
                    "The user does not exist: " + userName,
                    0);
        }

        AvailableCreditAndBalance c = getAvailableCreditAndBalance(deviceId, userName, null);

        return new AddCreditToUserDetails("SUCCESS", "", c.getBalance());
    }

    @Override
    public boolean addCreditToUser(long deviceId, String userName, double valueAdded, String comment) {
        return addCreditToUserInternal(
                deviceId,
                userName,
                valueAdded,
                null,
                comment
        );
    }

    /**
     * The amount is taken from the denominations, which replace the 0 passed in.
     */
    @Override
    public boolean addCreditToUser(long deviceId, String userName, List<DenominationDetails> denominations, @Nullable String comment) {
        return addCreditToUserInternal(
                deviceId,
                userName,
                0,
                denominations,
                comment
        );
    }

    private void logAddCreditError(String userName, double valueAdded, @Nullable List<DenominationDetails> denominations, @Nullable String comment, String errorReason) {

        StringBuilder sb = new StringBuilder();

        sb.append("Problem occurred adding credit to user. Error: ").append(errorReason);

        sb.append(" User: ").append(userName);
        if (denominations != null) {
            sb.append(" Denominations: ").append(denominations);
        } else {
            sb.append(" Value: ").append(valueAdded);
        }
        if (StringUtils.isNotBlank(comment)) {
            sb.append(" Comment: ").append(comment);
        }

        if (StringUtils.isNotBlank(comment)) {
            sb.append(" Value: ").append(valueAdded);
        }

        logger.error(sb.toString());
    }

    /**
     * Returns false, after logging, for a blank user, a missing device, a device that is not a
     * value loader, a negative amount or an unknown user. Given denominations replace
     * valueAddedIn; they are merged, turned into a comment prefix and summed. The credit goes to
     * the user's account of the type configured for other payments.
     */
    private boolean addCreditToUserInternal(long deviceId, String userName, double valueAddedIn, @Nullable List<DenominationDetails> denominations, @Nullable String commentIn) {
        if (StringUtils.isBlank(userName)) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Blank username.");
            return false;
        }

        Printer device = printerManager.getPrinterById(deviceId);
        if (device == null) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "No device exists with ID: " + deviceId);
            return false;
        }
        if (!device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Device does not support value loading: " + device.getDisplayName());
            return false;
        }

        String denomText = null;
        final double valueAdded;

        if (denominations != null) {
            denominations = normaliseDenominations(denominations);
            denomText = getPaymentDenominationLogText(denominations);
            valueAdded = calculateTotalAmount(denominations);
        } else {
            valueAdded = valueAddedIn;
        }

        // The zero check comes before the negative check and before the user lookup. A zero amount
        // therefore returns true without a transaction, even for an unknown user name.
        if (creditUtilities.compareBalance(valueAdded, 0) == 0) {
            logger.debug("Attempting to add zero credit to user: {} for device: {}", userName, device.getDisplayName());
            return true;
        }

        if (valueAdded < 0) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "Value added is negative.");
            return false;
        }

        StringBuilder finalComment = new StringBuilder();

        if (denomText != null) {
            finalComment.append(denomText);
        }

        // The trimmed comment is joined after the denomination text with ". ". For example,
        // denomination text D and comment " kiosk " give "D. kiosk"; with no denominations the
        // comment alone is used.
        commentIn = StringUtils.trimToNull(commentIn);
        if (commentIn != null) {
            if (!finalComment.isEmpty()) {
                finalComment.append(". ");
            }
            finalComment.append(commentIn);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            logAddCreditError(userName, valueAddedIn, denominations, commentIn, "The user does not exist: " + userName);
            return false;
        }

        // The target is the user's account of the type set for other payments. checkState throws
        // IllegalStateException if the user has no such account.
        final Account paymentsAccount = accountManager.getUserAccount(u, accountManager.getUserAccountTypeForOtherPayments());
        Preconditions.checkState(paymentsAccount != null, "Account to charge not specified for adjustment: deviceId=%s, userName=%s", deviceId, userName);
        creditSourceManager.adjustBalanceForExtDevice(paymentsAccount, valueAdded, AccountTransactionType.VALUE_LOADER, finalComment.toString(), device);

        return true;
    }

    /**
     * Unlike addCreditToUser, this accepts any sign and does not require the VALUE_LOADER
     * function. A blank comment becomes "Adjustment from: " followed by the device display name.
     * Status codes are returned for an unknown device or user, but a blank user name throws.
     */
    @Override
    public GeneralResponse adjustUserCredit(long deviceId, String userName, double adjustment, String comment) {

        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("Username cannot be blank");
        }

        ExtDeviceDefinition deviceDef = extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId);
        if (deviceDef == null) {
            return new GeneralResponse(
                    "OTHER",
                    "No device exists with ID: " + deviceId);
        }

        User u = userManager.getUser(userName);
        if (u == null) {
            return new GeneralResponse(
                    "NO_USER",
                    "The user does not exist: " + userName);
        }

        if (StringUtils.isBlank(comment)) {
            comment = "Adjustment from: " + deviceDef.getDisplayName();
        }

        Printer d = printerManager.getPrinterById(deviceId);
        final Account paymentsAccount = accountManager.getUserAccount(u, accountManager.getUserAccountTypeForOtherPayments());
        Preconditions.checkState(paymentsAccount != null, "Account to charge not specified for adjustment: deviceId=%s, userName=%s", deviceId, userName);
        creditSourceManager.adjustBalanceForExtDevice(paymentsAccount, adjustment, AccountTransactionType.ADJUST, comment, d);

        return new GeneralResponse("SUCCESS", "");
    }

    /**
     * Lists of zero or one entries are returned as they are, even a single entry with no count.
     * Longer lists drop entries with a non-positive count, merge entries of the same type and
     * value by adding their counts, and sort with DEFAULT_COMPARATOR. Example: coin 1 ×2, note 5
     * ×1 and coin 1 ×3 give coin 1 ×5 and note 5 ×1.
     */
    private List<DenominationDetails> normaliseDenominations(@Nullable List<DenominationDetails> denominations) {
        if (denominations == null || denominations.size() <= 1) {
            return denominations;
        } else {
            Map<String, DenominationDetails> combined = new HashMap<>();

            for (DenominationDetails denom : denominations) {
                if (denom.getCount() <= 0) {
                    continue;
                }
                // The key joins type and value, so the same value under two different types stays
                // separate.
                String key = denom.getDenominationType() + "-" + denom.getDenominationValue();
                combined.merge(key, denom, (a, b) -> a.addCount(b.getCount()));
            }
            List<DenominationDetails> res = new ArrayList<>(combined.values());
            res.sort(DenominationDetails.DEFAULT_COMPARATOR);
            return res;
        }
    }

    private @Nullable String getPaymentDenominationLogText(List<DenominationDetails> denominations) {

        String logText = null;
        // A single untyped entry means a plain amount with no breakdown, so no text is added to
        // the comment.
        if (denominations.size() == 1 && denominations.getFirst().getDenominationType() == null) {
            return null;
        } else {
            List<String> denomStrings = new ArrayList<>(denominations.size());
            for (DenominationDetails denom : denominations) {
                if (denom.getCount() <= 0) {
                    continue;
                }
                if (denom.getDenominationValue() <= 0) {
                    continue;
                }
                StringBuilder denomString = new StringBuilder();
                // The "count x " prefix is left out only for an untyped single unit. For example,
                // count 2 of value 5 with a type gives "2 x <5 formatted> <localized type>". Parts
                // are joined with ", ", and the result is null when no entry has a positive count
                // and value.
                if (denom.getDenominationType() != null || denom.getCount() > 1) {
                    denomString.append(denom.getCount()).append(" x ");
                }
                denomString.append(formatBalance(denom.getDenominationValue()));
                if (denom.getDenominationType() != null) {
                    denomString.append(" ").append(Messages.getString(this.getClass(), denom.getDenominationType().name()));
                }
                denomStrings.add(denomString.toString());
            }
            if (!denomStrings.isEmpty()) {
                logText = StringUtils.join(denomStrings.iterator(), ", ");
            }
        }
        return logText;
    }

    /**
     * Adds getTotalCost for entries with a positive count and value and skips the rest. An empty
     * or all-invalid list gives 0, which addCreditToUserInternal treats as a no-op success.
     */
    private double calculateTotalAmount(List<DenominationDetails> denominations) {
        double totalAmount = 0;
        for (DenominationDetails dd : denominations) {
            if (dd.getCount() <= 0) {
                continue;
            }
            if (dd.getDenominationValue() <= 0) {
                continue;
            }
            totalAmount += dd.getTotalCost();
        }
        return totalAmount;
    }

    /**
     * Reuses beginAddCreditToUser's checks. On failure it returns an error-only details object,
     * with an empty id and device 0, which is not stored. On success it records the starting
     * balance and indexes the transaction by id and device; the device map keeps only the latest
     * per device.
     */
    @Override
    public ValueLoaderTransactionDetails beginValueLoaderTransaction(long deviceId, String userNameIn) {

        AddCreditToUserDetails acd = beginAddCreditToUser(deviceId, userNameIn);
        if (!acd.isSuccess()) {
            return new ValueLoaderTransactionDetailsImpl(acd.getStatusMessage());
        }

        String txnIdStr = _valueLoaderTxnIdGenerator.nextId();
        ValueLoaderTransactionDetailsImpl details = new ValueLoaderTransactionDetailsImpl(
                txnIdStr,
                deviceId,
                userNameIn,
                acd.getUserBalance());

        // Both value loader maps are plain HashMaps. They are written under the
        // _pendingAddValueTxns monitor so saveState and completion see them consistently.
        synchronized (_pendingAddValueTxns) {
            _pendingAddValueTxns.put(details.getTransactionId(), details);
            _deviceAddValueTxnMap.put(deviceId, details);
        }

        logger.debug("Starting add value transaction: {}", details);
        return details;
    }

    @Override
    public void completeValueLoaderTransaction(String addValueTransactionId, long deviceId, double valueAdded) {
        ValueLoaderTransactionDetailsImpl details;
        synchronized (_pendingAddValueTxns) {
            details = _pendingAddValueTxns.get(addValueTransactionId);
            if (details == null) {
                throw new ServiceException("Cannot complete add value transaction. ID: " + addValueTransactionId);
            }

            // Removed before any credit is added, so a retry with the same id throws. The credit
            // goes to the device recorded at begin time.
            _pendingAddValueTxns.remove(addValueTransactionId);
            _deviceAddValueTxnMap.remove(details.getDeviceId(), details);
        }

        // The localized comment carries the transaction id, so the account transaction can be
        // traced back to this value loader session.
        String comment = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.value-loader-txn-id", details.getTransactionId());

        // If crediting fails, for example because the user or device has gone, this throws. By
        // then the transaction has already been removed from the pending maps.
        if (!addCreditToUserInternal(details.getDeviceId(), details.getUserName(), valueAdded, null, comment)) {
            throw new ServiceException("Unable to add credit to user.");
        }
    }

    @Override
    public Printer createDeviceFromWebInterface(final String deviceName, final String hostName, final String location, final String deviceType, final Set<ExtDeviceFunction> extDeviceFunctions) {
        return createDevice(deviceName, hostName, location, deviceType, extDeviceFunctions, false);
    }

    @Override
    public Printer createStagedDevice(final String deviceName, final String hostName, final String location, final String deviceType, final Set<ExtDeviceFunction> extDeviceFunctions) {
        return createDevice(deviceName, hostName, location, deviceType, extDeviceFunctions, true);
    }

    /**
     * Rejects an existing name up front, then creates the device under a CreatePrinter lock keyed
     * by its display name, so concurrent creations of the same name run one at a time. Afterwards
     * it stores the hostname, a high-security-port flag for two device types, and the staged flag.
     * Printer or MFP types also get a physical id and a PrinterRegistration event.
     */
    private Printer createDevice(final String deviceName, final String hostName, final String location, final String deviceType, final Set<ExtDeviceFunction> extDeviceFunctions, final boolean deviceStaged) {

        // Check for dups before locking.
        Printer pTest = printerManager.findDevice(deviceName);
        if (pTest != null) {
            throw new ServiceException("Attempted to create a duplicate device with name: " + deviceName);
        }

        // The duplicate check above runs without the lock. Inside the lock the device is looked up
        // again after creation, and checkState throws if it still cannot be found.
        return ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName("device", deviceName), () -> {
            printerManager.createExtDeviceIfRequired("device", deviceName, location, deviceType, extDeviceFunctions);
            Printer p = printerManager.findDevice(deviceName);
            Preconditions.checkState(p != null, "Target printer not found: %s", deviceName);
            p.getAttributes().setString("ext-device.hostname", hostName);

            ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceType);
            // For these two device types, "Y" is stored when the server has a high-security SSL
            // port above 0, and "N" otherwise.
            if( type.getType().equals("EXT_KONICA_MINOLTA_3") || type.getType().equals("EXT_KONICA_MINOLTA_4")) {
                p.getAttributes().setString("ext-device.use-high-security-port", (ServerConfig.getInstance().getServerHighSecuritySslPort() > 0) ? "Y" : "N");
            }

            p.getAttributes().setBoolean("ext-device.staged-device.staged", deviceStaged);

            // Only types that represent a printer or MFP get a physical identifier and a
            // registration event. Other device types skip both.
            if (type.isRepresentsPrinterOrMFP()) {
                setPhysicalIdentifier(p, hostName);
                applicationEventPublisher.publishEvent(Events.PrinterRegistration.of(p));
            }
            return p;
        });
    }

    private void setPhysicalIdentifier(Printer p, String hostName) {
        if (StringUtils.isNotBlank(hostName)) {
            p.setPhysicalPrinterId("net://" + hostName);
            logger.debug("Setting physical identifier: {}", p.getPhysicalPrinterId());
        } else {
            p.setPhysicalPrinterId("");
        }
    }

    @Override
    public String getPhysicalIdentifier(long deviceId) {
        return extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId).getPhysicalPrinterId();
    }

    @Override
    public void vendorIntegrationAvailable(String vendorId) {
        deviceCoordinator.vendorIntegrationAvailable(vendorId);
    }

    /**
     * The hostname is not passed in by the device. It is the calling RPC's remote address, taken
     * from ThreadDetails.
     */
    @Override
    public ExtDeviceAPI.RegisterDeviceResponse registerDevice(final String uniqueName, final String deviceTypeIn, final Set<ExtDeviceFunction> defaultFunctions) {
        String hostname = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
        logger.debug("Registering device name: {}, Type: {}, Hostname: {}", uniqueName, deviceTypeIn, hostname);
        return deviceCoordinator.registerDevice(uniqueName, deviceTypeIn, defaultFunctions, hostname, null);
    }

    /**
     * An unknown type gives an empty list. On the primary server the uuid is null, so without
     * allServers only devices whose site-server uuid is blank match. A site server matches only
     * devices assigned to its own uuid. With allServers, every device of the type is returned.
     */
    @Override
    public List<String> getRegisteredDevicesOfType(final String deviceType, final boolean allServers) {
        List<String> devNames = new ArrayList<>();
        ExtDeviceType type = ExtDeviceTypes.getType(deviceType);
        if (type == null) {
            return devNames;
        }
        ServerConfig sc = ServerConfig.getInstance();
        final String serverUuid = sc.getServerType().isPrimary() ? null : sc.getServerUuid();

        devNames = extDeviceManager
                .getExtDeviceDefinitions(null)
                .stream()
                .filter(deviceDef -> deviceDef.getDeviceType() == type)
                .filter(deviceDef -> allServers || StringUtils.equals(serverUuid, StringUtils.trimToNull(deviceDef.getSiteServerUuid())))
                .map(DeviceDefinition::getUniqueName)
                .collect(Collectors.toList());
        return devNames;
    }

    @Override
    public ExtDeviceType getRegisteredDeviceType(String name) {
        ExtDeviceDefinition def = extDeviceManager.getExtDeviceDefinition(name);
        if (def == null) {
            return null;
        }
        return def.getDeviceType();
    }

    @Nullable
    @Override
    public ExtDeviceType getRegisteredDeviceType(long deviceId) {
        return extDeviceIntegrationAPIOperations.getRegisteredDeviceType(deviceId);
    }

    /**
     * Holder for result of a card number lookup.
     *
     * Result of a card or identity lookup. cardNumber holds the last form tried, which is the
     * matching form when user is set.
     */
    protected static class UserCardLookupResult {
        /**
         * The card number that was looked up.
         *
         * The card or identity number resulting from the lookup.
         */
        public String cardNumber;

        /**
         * The user with that card number, or null if there is none.
         *
         * The user found for the supplied cardNumber. MAY be null.
         */
        @Nullable
        public User user;
    }

    /**
     * Converts each capability list for its key with DeviceCapabilities.getEnumList and drops keys
     * that come out empty. The result is passed to jobEventManager. A null map passes an empty
     * map.
     */
    @Override
    public void setDeviceCapabilities(long deviceId, @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities = Maps.newHashMap();
        if (capabilities != null) {
            for (Map.Entry<String, List<? extends org.apache.commons.lang.enums.Enum>> e : capabilities.entrySet()) {
                String typeKey = e.getKey();
                List<? extends org.apache.commons.lang.enums.Enum> typeCapabilities = e.getValue();
                List<? extends org.apache.commons.lang.enums.Enum> capabilitiesEnum = DeviceCapabilities.getEnumList(typeKey, Optional.ofNullable(typeCapabilities));
                if (!capabilitiesEnum.isEmpty()) {
                    deviceCapabilities.put(typeKey, capabilitiesEnum);
                }
            }
        }

        jobEventManager.processDeviceCapabilitiesUpdate(deviceId, deviceCapabilities);
        logger.debug("Device capabilities set for deviceId {}: {}", deviceId, deviceCapabilities);
    }

    /**
     * A read-modify-write of the stored capabilities. The listed keys are removed first, then the
     * converted additions replace whole lists under their keys. The merged map is saved through
     * setDeviceCapabilities. Nothing happens, apart from an error log, when the device has no
     * stored capabilities.
     */
    public void updateDeviceCapabilities(long deviceId, @Nullable List<String> capabilitiesToRemove, @Nullable Map<String, List<String>> capabilitiesToAdd) {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = getDeviceCapabilities(deviceId);
        if (capabilities == null) {
            logger.error("No pre-existing device capabilities for deviceId {}. Update skipped.", deviceId);
            return;
        }

        if (capabilitiesToRemove != null) {
            capabilitiesToRemove.forEach(capabilities::remove);
        }

        if (capabilitiesToAdd != null) {
            capabilities.putAll(convertToTypedDeviceCapabilities(capabilitiesToAdd));
        }

        setDeviceCapabilities(deviceId, capabilities);
    }

    /**
     * String values are converted to enums by key. A key whose values all fail conversion is left
     * out, so it does not overwrite an existing list in updateDeviceCapabilities.
     */
    private Map<String, List<? extends org.apache.commons.lang.enums.Enum>> convertToTypedDeviceCapabilities(Map<String, List<String>> capabilities) {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> typedCapabilities = new HashMap<>();
        for (Map.Entry<String, List<String>> e : capabilities.entrySet()) {
            String typeKey = e.getKey();
            List<String> capabilityValues = e.getValue();

            List<? extends org.apache.commons.lang.enums.Enum> capabilitiesEnum = DeviceCapabilities.toEnumList(typeKey, Optional.ofNullable(capabilityValues));
            if (!capabilitiesEnum.isEmpty()) {
                typedCapabilities.put(typeKey, capabilitiesEnum);
            }
        }

        return typedCapabilities;
    }

    /**
     * Returns the latest value loader transaction begun on the device and not yet completed or
     * purged, or null. Reads are taken under the same lock as writes.
     */
    @Override
    public ValueLoaderTransactionDetails getIncompleteAddValueTransaction(long deviceId) {
        synchronized (_pendingAddValueTxns) {
            return _deviceAddValueTxnMap.get(deviceId);
        }
    }

    @Override
    public double calculatePageCost(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, PaperSizeEnum paperSize, boolean grayScale, boolean duplex) {
        return extDeviceIntegrationAPIOperations.calculatePageCost(deviceId, userName, sharedAccountId, paperSize, grayScale, duplex);
    }

    @Override
    public double calculateJobCost(long deviceId, @Nullable String userName, @Nullable Long sharedAccountId, @Nullable List<JobDetails> jobDetails) {
        return extDeviceIntegrationAPIOperations.calculateJobCost(deviceId, userName, sharedAccountId, jobDetails);
    }

    /**
     * Costs the log with the device's copy cost model, applies the user or shared account cost
     * adjustment, and clamps a negative result to 0 with a warning.
     */
    private double calculateCopyCostFromPrintLog(PrinterUsageLog log, Printer device, User user) {
        PrintEvent event = ServiceUtils.createPrintEvent(log);
        double cost = device.getCostModel().calculateCost(event, applicationLogManager, configManager);
        logger.debug("Copy cost: {}, total pages: {}, color pages: {}, paper: {}, duplex: {}, Copier: {}", cost, log.getTotalColorPages(), log.getTotalColorPages(),
                log.getPaperSize(), log.isDuplex(), device.getDisplayName());
        cost = applyCostAdjustment(log, user, cost);
        if (cost < 0) {
            logger.warn("Copy costs calculated as negative: {} for device: {}. Setting cost to 0.0", cost, device.getDisplayName());
            cost = 0.0;
        }
        return cost;
    }

    /**
     * The shared account is passed only when the log's associated account is shared. Personal
     * usage is adjusted with a null account.
     */
    private double applyCostAdjustment(final PrinterUsageLog log, final User user, double cost) {
        if (log.getAssociatedWithAccount().isSharedAccount()) {
            cost = extDeviceIntegrationAPIOperations.applyCostAdjustment(cost, user, log.getAssociatedWithAccount());
        } else {
            cost = extDeviceIntegrationAPIOperations.applyCostAdjustment(cost, user, null);
        }
        return cost;
    }

    /**
     * Returns the most recent escrow begun on the device, read under the escrow lock. An earlier
     * escrow on the same device is not returned even if it is still pending.
     */
    @Override
    @Nullable
    public EscrowTransactionDetails getIncompleteCopierTransaction(long deviceId) {
        synchronized (_pendingEscrowTxns) {
            return _deviceEscrowTxnMap.get(deviceId);
        }
    }

    /**
     * Logs usage reported with a card number. An unknown card is app-logged as a warning and
     * charged to ext-device.unknown-offline-username, which is created if needed; if that fails,
     * the job is dropped with an info log. The shared account is the user's auto-charged one, else
     * the default shared account, else none.
     */
    @Override
    public void logDeviceTransaction(long deviceId, Date usageDate, String cardNo, List<JobDetails> jobDetails, double costOverride, @Nullable String comment,
            @Nullable Boolean invoiced) {
        if (jobDetails.isEmpty()) {
            logger.debug("No job data, nothing to do");
            return;
        }

        final UserCardLookupResult r = getUserByCardNoInternal(deviceId, cardNo);
        User u = r.user;
        if (u == null) {
            // Unknown user, convert to the "guest user"
            appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.unknown-offline-user", new String[] { cardNo }));

            // The fallback user name is created as an internal user when missing. EXISTS or
            // CREATED both let charging continue against that user.
            String username = configManager.getString("ext-device.unknown-offline-username");
            UserManagerImpl.UserCreationEnum uce = userCoordinator.createInternalUser(username, null);
            if (uce == UserManagerImpl.UserCreationEnum.EXISTS || uce == UserManagerImpl.UserCreationEnum.CREATED) {
                u = userManager.getUser(username);
            } else {
                logger.info(
                        "Unable to log offline device transaction for device {} as offline username \"{}\" does not exist and can't be created.  Job details: {}",
                        deviceId, username, jobDetails);

                return;
            }
        }

        Preconditions.checkState(u != null, "No user to log device usage against");

        Long sharedAccountId = null;
        AccountSelectionOptions aso = extDeviceIntegrationAPIOperations.getUserAccountSelectionOptions(u, deviceId);
        if (aso.getAutoChargedSharedAccount() != null) {
            sharedAccountId = aso.getAutoChargedSharedAccount().getAccountId();
        } else if (aso.getDefaultSharedAccount() != null) {
            sharedAccountId = aso.getDefaultSharedAccount().getAccountId();
        }

        // Accounts are chosen with the same rules as an escrow begin, so the user's charge action
        // and the device's account priority still apply to these reported jobs.
        List<Account> accountsToCharge = getAccountsToCharge(deviceId, u, sharedAccountId);

        chargeDeviceUsage(usageDate, deviceId, u.getUserName(), sharedAccountId, accountsToCharge, null, costOverride, comment, invoiced, jobDetails);
    }

    /**
     * Logs usage reported with a user name. Empty job lists are skipped. An unknown user is
     * created as an internal user first, and the job is skipped if that fails. The chosen shared
     * account and accounts are charged directly, with no escrow involved.
     */
    @Override
    public void logDeviceTransaction(final long deviceId, final Date usageDate, final String username, @Nullable final Long sharedAccountId,
            final List<JobDetails> jobDetails, @Nullable final String documentNameOverride, final double costOverride, @Nullable final String comment,
            @Nullable final Boolean invoiced) {
        if (jobDetails.isEmpty()) {
            logger.debug("Skip logging empty job");
            return;
        }

        User user = userManager.getUser(username);
        if (user == null) {
            UserManagerImpl.UserCreationEnum result = userCoordinator.createInternalUser(username, null);
            if (!result.isUserExists() && !result.isUserCreated()) {
                logger.debug("Skip logging job, unable to create user '{}'", username);
                return;

            }
            user = getExistingUser(username);
        }

        List<Account> accountsToCharge = getAccountsToCharge(deviceId, user, sharedAccountId);
        chargeDeviceUsage(usageDate, deviceId, username, sharedAccountId, accountsToCharge, documentNameOverride, costOverride, comment, invoiced, jobDetails);
    }

    @Override
    public List<DevicePriceLineWithCost> getDevicePriceLinesWithCost(final long deviceId, @Nullable final String userName, @Nullable final SharedAccount sharedAccount) {
        return extDeviceIntegrationAPIOperations.getDevicePriceLinesWithCost(deviceId, userName, sharedAccount);
    }

    /**
     * Derives display settings from the balance NumberFormat for the default locale. A non-blank
     * positive prefix puts the sign at the start, otherwise the suffix is used. Balance decimals
     * come from the maximum fraction digits. A non-DecimalFormat keeps "", sign at start, "." and
     * the balance decimals for both counts.
     */
    @Override
    public CurrencySettings getCurrencySettings() {
        String currencySign = "";
        boolean currencySignAtStart = true;
        String decimal = ".";
        NumberFormat balFormat = creditUtilities.getBalanceNumberFormat(Locale.getDefault());
        int balanceDecimals = balFormat.getMaximumFractionDigits();
        int costSettingsDecimals = balanceDecimals;
        if (balFormat instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) balFormat;
            String formatCurrSign = StringUtils.trimToEmpty(df.getDecimalFormatSymbols().getCurrencySymbol());
            String currPrefix = StringUtils.trimToEmpty(df.getPositivePrefix());
            String currSuffix = StringUtils.trimToEmpty(df.getPositiveSuffix());

            // If the currency symbol is the generic currency sign, translate an "XXX" prefix or suffix
            // back into the generic currency sign.
            String universalCurrSign = "\u00A4";
            if (formatCurrSign.equals(universalCurrSign)) {
                if (currPrefix.equals("XXX")) {
                    currPrefix = universalCurrSign;
                }
                if (currSuffix.equals("XXX")) {
                    currSuffix = universalCurrSign;
                }
            }

            // Example: a prefix "$" gives the sign "$" at the start. A blank prefix with suffix
            // "kr" gives "kr" at the end.
            currencySignAtStart = StringUtils.isNotBlank(currPrefix);
            currencySign = currencySignAtStart ? currPrefix : currSuffix;
            decimal = String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator());

            // Counts the decimals shown when formatting a cost-setting value of zero.
            String costSettingStr = StringUtils.trimToEmpty(creditUtilities.formatCostSetting(0.00, Locale.getDefault()));
            // Cost-setting decimals are found by counting zeros after "0<separator>" in the
            // formatted zero cost. For example, "$0.0000" gives 4; if "0." is not found, the count
            // is 0.
            String zeroAndDecimal = "0" + decimal;
            int index = costSettingStr.indexOf(zeroAndDecimal);
            if (index < 0) {
                costSettingsDecimals = 0;
            } else {
                int zeros = 0;
                for (int i = index + zeroAndDecimal.length(); i < costSettingStr.length()
                        && costSettingStr.charAt(i) == '0'; i++) {
                    zeros++;
                }
                costSettingsDecimals = zeros;
            }
        }

        return new CurrencySettings(currencySign, currencySignAtStart, decimal, balanceDecimals, costSettingsDecimals);
    }

    @Override
    public AuthenticationOptions getAuthenticationOptions(long deviceId) {
        return extDeviceIntegrationAPIOperations.getAuthenticationOptions(deviceId);
    }

    @Override
    public String getDeviceConfig(long deviceId, String configName) {
        return extDeviceIntegrationAPIOperations.getDeviceConfig(deviceId, configName);
    }

    public boolean isDeviceConfigFromPrinter(long deviceId, String configName) {
        return extDeviceIntegrationAPIOperations.isDeviceAttribFromPrinter(deviceId, configName);
    }

    /**
     * Example: " a, ,b " gives [a, b], because empty parts are dropped and the rest are trimmed. A
     * blank config gives a new, empty, mutable list.
     */
    @Override
    public List<String> getDeviceConfigStringList(final long deviceId, final String configName) {
        final String config = getDeviceConfig(deviceId, configName);
        if (StringUtils.isBlank(config)) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().trimResults().split(config));
    }

    /**
     * Lower-cases the name, then returns "" for names starting with auth. or ldap., or containing
     * password or release.auth-token, so this method never returns those values. Otherwise it
     * returns the configured value, or defaultValue, with null mapped to "".
     */
    @Override
    public String getServerConfig(String configName, String defaultValue) {
        configName = configName.toLowerCase();
        if (configName.startsWith("auth.")) {
            return "";
        }
        if (configName.startsWith("ldap.")) {
            return "";
        }
        // Do not get password related items as part of getServerConfig
        if (configName.contains("password")) {
            return "";
        }
        // Do not get auth token as part of getServerConfig
        if (configName.contains("release.auth-token")) {
            return "";
        }

        return Strings.nullToEmpty(configManager.getString(configName, defaultValue));
    }

    @Override
    public Map<String, String> getAllDeviceConfig(long deviceId) {
        return extDeviceIntegrationAPIOperations.getAllDeviceConfig(deviceId);
    }

    @Override
    public String getDeviceConfigLastUpdated(long deviceId) {
        return extDeviceIntegrationAPIOperations.getDeviceConfigLastUpdated(deviceId);
    }

    @Override
    public Map<String, String> getAllDeviceMessages(long deviceId) {
        return getAllDeviceMessages(deviceId, null);
    }

    @Override
    public Map<String, String> getAllDeviceMessages(long deviceId, @Nullable String languageCode) {
        return extDeviceIntegrationAPIOperations.getAllDeviceMessages(deviceId, languageCode);
    }

    @Override
    public String getDeviceMessage(long deviceId, String messageKey, String defaultMessage) {
        return getDeviceMessage(deviceId, messageKey, null, defaultMessage);
    }

    public String getDeviceMessage(final long deviceId, final String messageKey, @Nullable final String languageCode, final String defaultMessage) {
        return extDeviceIntegrationAPIOperations.getDeviceMessage(deviceId, messageKey, languageCode, defaultMessage);
    }

    @Override
    public void setDeviceMessage(long deviceId, String messageKey, String message) {
        extDeviceIntegrationAPIOperations.setDeviceMessage(deviceId, messageKey, message);
    }

    /**
     * A blank value stores DEFAULT. The literal DEFAULT, in any case, stores nothing and keeps the
     * existing value. A valid integer is stored normalised, so "007" becomes "7". Anything else
     * logs an error and stores DEFAULT.
     */
    public void setDeviceConfigInt(long deviceId, String configName, @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(deviceId, configName, "DEFAULT");
            return;
        }
        if (value.equalsIgnoreCase("DEFAULT")) {
            // nothing to do
            return;
        }
        try {
            int v = Integer.parseInt(value);
            setDeviceConfig(deviceId, configName, String.valueOf(v));
        } catch (NumberFormatException nfe) {
            logger.error("Invalid int value '{}' of config key {} for device: {}. Use default value.", value, configName, deviceId);
            setDeviceConfig(deviceId, configName, "DEFAULT");
        }
    }

    /**
     * The same rules as setDeviceConfigInt, but with long range. For example, "9999999999" is
     * stored here but would become DEFAULT there.
     */
    public void setDeviceConfigLong(long deviceId, String configName, @Nullable String value) {
        if (StringUtils.isBlank(value)) {
            setDeviceConfig(deviceId, configName, "DEFAULT");
            return;
        }
        if (value.equalsIgnoreCase("DEFAULT")) {
            // nothing to do
            return;
        }
        try {
            long v = Long.parseLong(value);
            setDeviceConfig(deviceId, configName, String.valueOf(v));
        } catch (NumberFormatException nfe) {
            logger.error("Invalid long value '{}' of config key {} for device: {}. Use default value.", value, configName, deviceId);
            setDeviceConfig(deviceId, configName, "DEFAULT");
        }
    }

    /**
     * The name is lower-cased, system. keys are rejected, and script. keys are rejected unless
     * boot config allows remote script configuration. An old key name is rewritten, and the key is
     * checked against the device type. The value then goes to deviceCoordinator. Rejections only
     * log a warning; they do not throw.
     */
    @Override
    public void setDeviceConfig(long deviceId, String configName, @Nullable String value) {
        Printer p = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

        configName = configName.toLowerCase();
        if (configName.startsWith("system.")) {
            logger.warn("Not allowed to set 'system' device config entry: {} for device: {}", configName, p.getDisplayName());
            return;
        }

        if (!BootConfig.getInstance().getAllowDeviceScriptingRemoteConfiguration() && configName.startsWith("script.")) {
            logger.warn("Not allowed to set 'script' device config entry: {} for device: {}", configName, p.getDisplayName());
            return;
        }

        // Example: "ext-device.<ns>.limit.extra-app-button.x" becomes
        // "ext-device.<ns>.extra-app-button.x". Only the matched prefix text is replaced.
        if (configName.startsWith("ext-device.kyocera-mita.limit.extra-app-button")) {
            // Rewrite the misnamed "ext-device.kyocera-mita.limit.extra-app-button" key to the correct one
            configName = configName
                    .replace("ext-device.kyocera-mita.limit.extra-app-button", "ext-device.kyocera-mita.extra-app-button");
        }

        // Validate the config key; failures only throw in a development environment.
        checkIsSettableDeviceConfig(extDeviceIntegrationAPIOperations.getExistingDeviceType(p.getDeviceType().getName()), configName, ServerConfig.getInstance().isRunningInDevelopmentEnvironment());
        checkDeviceConfigEnumeration(extDeviceIntegrationAPIOperations.getExistingDeviceType(p.getDeviceType().getName()), configName, ServerConfig.getInstance().isRunningInDevelopmentEnvironment());
        // The boolean results of both checks are not used here. Outside a development environment,
        // a key that fails them is still stored, and the failure only shows as a debug log.
        deviceCoordinator.setDeviceConfig(deviceId, configName, value, null);
    }

    /**
     * Keys outside the device type's own namespace pass. Inside it, the remainder after
     * "ext-device.<ns>." must be registered for the type, unless the type is EXT_GENERIC. Example:
     * "ext-device.<ns>.foo" checks "foo".
     */
    @Override
    public boolean checkDeviceConfigEnumeration(ExtDeviceType devType, String configName, boolean throwErrorIfNotInEnum) {
        if (!configName.startsWith("ext-device." + devType.getConfigNamespace() + ".")) {
            return true;
        }

        logger.debug("Checking device config: {}", configName);
        String stripName = EXT_DEVICE_PREFIX_PATTERN.matcher(configName).replaceFirst("");
        String deviceType = devType.getType();
        if (!"EXT_GENERIC".equals(deviceType) && !ExtDeviceConfigOptionRegistry.checkDeviceConfigExists(deviceType, stripName)) {
            debugOrThrowMessage(throwErrorIfNotInEnum, "Config name: " + stripName + " for device type: "
                    + deviceType + " is not configured in *ConfigOption.java and/or *DeviceTypeRegistration.java");
            return false;
        }
        return true;
    }

    /**
     * Throws ApplicationException when asked to; otherwise the message is only logged at debug
     * level.
     */
    private void debugOrThrowMessage(boolean throwError, String msg) {
        if (throwError) {
            throw new ApplicationException(msg);
        }
        logger.debug(msg);
    }

    @Override
    public boolean checkIsSettableDeviceConfig(@Nullable ExtDeviceType devType, String configName, boolean throwErrorIfNotSettable) {
        // Allowed keys are snmpv3.*, the two exact keys below, ext-device.vendor.*, and
        // ext-device.<namespace>.* for the device's own type. With a null device type only the
        // fixed keys pass, and the error message then shows an empty prefix.
        configName = configName.toLowerCase();
        // SNMP config keys are always allowed
        if (configName.startsWith("snmpv3.")) {
            return true;
        }
        // Price line count can be set
        if (configName.equals("ext-device.price-line.count") ||
                // Similarly, integration enable/disable can be pushed
                configName.equals("ext-device.integration.enabled")) {
            return true;
        }
        // vendor.* namespaces can always be set
        final String PREFIX_VENDOR = "ext-device.vendor.";
        if (configName.startsWith(PREFIX_VENDOR)) {
            return true;
        }

        String prefix = "";
        if (devType != null) {
            prefix = "ext-device." + devType.getConfigNamespace() + '.';
            if (configName.startsWith(prefix)) {
                return true;
            }
        }

        debugOrThrowMessage(throwErrorIfNotSettable, "Can only set config names beginning with: " + prefix
                + ". Config: " + configName);
        return false;
    }

    /**
     * A blank serial number is ignored, so a device cannot clear its stored serial through this
     * call.
     */
    @Override
    public void setDeviceSerialNumber(long deviceId, String serialNumber) {
        if (StringUtils.isNotBlank(serialNumber)) {
            logger.debug("Setting device serial number to: {}", serialNumber);
            Printer p = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
            p.setSerialNumber(serialNumber);
        }
    }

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

    /**
     * An unknown device throws ServiceException. Otherwise the job releaser's internal printer
     * status is mapped to its external form.
     */
    public JobReleasePrinterStatus getPrinterStatus(long deviceId) {

        Printer printer = Optional.ofNullable(printerManager.getPrinterById(deviceId))
                                  .orElseThrow(() -> new ServiceException("Device does not exist: " + deviceId));

        PrinterStatusEnum internalStatus = deviceJobReleaser.getDevicePrinterStatus(printer);

        final JobReleasePrinterStatus status = internalStatus.toExternalStatus();

        logger.debug("Printer {} has status {} / {}", deviceId, internalStatus, status);

        return status;
    }

    @Override
    public void updateDeviceStatusActivityTime(long deviceId) {
        extDeviceStateManager.updateDeviceStatusActivityTime(deviceId);
    }

    /**
     * For a known user, the device's script whitelist of shared account ids limits the PIN lookup.
     * An unknown user is passed as null with no whitelist. The account found, if any, is converted
     * with sub-account flags.
     */
    @Override
    public SharedAccount getSharedAccountByCode(@Nullable Long deviceId, String userName, String parentCode, String subCode) {
        // Look up the user
        User user = userManager.getUser(userName);
        List<Long> acctIds = null;
        if (user != null) {
            acctIds = getSharedAccountsWhitelist(deviceId, user.getId());
        }
        return extDeviceIntegrationAPIOperations.accountToSharedAccount(accountManager.getSharedAccountByPin(parentCode, subCode, user, acctIds), true, null);
    }

    /**
     * The full-code lookup does not use the whitelist. Instead, when both the account and the user
     * are found, device scripting can veto the account by parent and sub name, and null is
     * returned.
     */
    @Override
    public SharedAccount getSharedAccountByFullCode(@Nullable Long deviceId, String userName, String code) {     
        User user = userManager.getUser(userName);
        SharedAccount account = extDeviceIntegrationAPIOperations.accountToSharedAccount(creditSourceManager.getSharedAccountByFullPin(code, user), true, null);
        // Ensure the scripting engine allows access to this shared account
        if (account != null && user != null) {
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

    /**
     * Returns null for an unknown id or a non-shared account, so personal account ids are never
     * exposed through this lookup.
     */
    @Override
    public SharedAccount getSharedAccountById(long accountId) {
        Account a = accountManager.getAccountById(accountId);
        if (a != null && a.isSharedAccount()) {
            return extDeviceIntegrationAPIOperations.accountToSharedAccount(a, true, null);
        }
        return null;
    }

    /**
     * Counts by loading every user name, so the cost grows with the number of users.
     */
    public int getUserCount() {
        return userManager.getAllUserNames().size();
    }

    public List<String> getUserNames(int offset, int limit) {
        return userManager.getUserNames(offset, limit);
    }

    public int getSharedAccountCount() {
        SharedAccountFilter filter = createSharedAccountFilter();
        return accountManager.countSharedAccounts(filter);
    }

    /**
     * Lists parent and sub-accounts ordered by accountName, excluding the template account. The
     * page size is capped by getAccountLimit.
     */
    public List<SharedAccount> getSharedAccounts(int offset, int limit) {
        SharedAccountFilter filter = createSharedAccountFilter();
        return convertToSharedAccountList(
            accountManager.findSharedAccounts(filter, "accountName", false, offset, getAccountLimit(limit)),
            false,
            null
        );
    }

    private static SharedAccountFilter createSharedAccountFilter() {
        SharedAccountFilter filter = new SharedAccountFilter();
        filter.setIncludeParentAccounts(true);
        filter.setIncludeSubAccounts(true);
        filter.setIncludeTemplateAccount(false);
        filter.setNameLike("");
        return filter;
    }

    /**
     * Only for known users. Accounts are limited by the device's script whitelist and the capped
     * limit, and sub-account flags are populated when only parents are returned. An unknown user
     * gives an empty list.
     */
    @Override
    public List<SharedAccount> getUserSharedAccounts(@Nullable Long deviceId, String userName, boolean returnParentsOnly, int offset, int limit) {
        User user = userManager.getUser(userName);

        if (user != null) {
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

    /**
     * When requested, the user's default shared account is moved to the front. Any equal entry is
     * removed first, and then the default is inserted at index 0. If the default was not in the
     * fetched page, it is still added, so the list grows by one.
     */
    public List<SharedAccount> getUserSharedAccounts(@Nullable Long deviceId, String userName, boolean returnParentsOnly, int offset, int limit, boolean setDefaultAccountAtTop) {
        List<SharedAccount> accountList = getUserSharedAccounts(deviceId, userName, false, offset, getAccountLimit(limit));

        if (setDefaultAccountAtTop) {
            AccountSelectionOptions accountSelectionOptions = getUserAccountSelectionOptions(userName, deviceId);
            SharedAccount defaultSharedAccount = accountSelectionOptions != null ? accountSelectionOptions.getDefaultSharedAccount() : null;
            if (defaultSharedAccount != null) {
                // The fetched list may be immutable (e.g. when empty)
                accountList = new ArrayList<>(accountList);
                accountList.remove(defaultSharedAccount);
                accountList.addFirst(defaultSharedAccount);
            }
        }

        return accountList;
    }

    @Override
    public List<SharedAccount> getUserSharedAccountsForParent(@Nullable Long deviceId, String userName, String parentAccountIdStr, int offset, int limit) {
        long parentId;
        try {
            // A non-numeric parent id is reported as ServiceException rather than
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
        // Device scripting is checked against the parent name only, with no sub-account, because
        // the whole child list hangs on this parent.
        if (!isParentSharedAccountAllowed) {
            throw new ServiceException("Scripting policies have blocked parent account with id: " + parentId);
        }

        // Now fetch the child accounts
        List<Account> accounts = accountManager.getChildAccountsForUser(u, parentAccount);
        // Children are fetched in full, and offset and limit are applied in memory by the
        // deprecated overload.
        return convertToSharedAccountList(accounts, false, null, offset, limit);
    }

    /**
     * A blank search text falls back to the plain account list. Otherwise the search is limited to
     * the user's accessible accounts and the device's whitelist, with the configured PIN
     * visibility passed through. An unknown user gives an empty list.
     */
    @Override
    public List<SharedAccount> searchUserSharedAccountsByName(
        @Nullable Long deviceId,
        final String userName,
        final boolean searchAndReturnParentsOnly,
        @Nullable final String searchText,
        final boolean startsWith,
        final int offset,
        final int limit) {

        if (StringUtils.isBlank(searchText)) {
            return getUserSharedAccounts(deviceId, userName, searchAndReturnParentsOnly, offset, limit);
        }

        User user = userManager.getUser(userName);
        if (user != null) {
            List<Long> acctIds = getSharedAccountsWhitelist(deviceId, user.getId());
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

    /**
     * Splits the display name into parent and sub names and looks it up within the whitelist.
     * Access is granted when any of the user's groups is among the account's groups, or when the
     * user is listed on the account directly. Template accounts, non-shared accounts and unknown
     * users give null.
     */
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
        String[] splitName = Account.splitSharedAccountDisplayName(fullName);
        Account acct = accountManager.getSharedAccountByName(splitName[0], splitName[1], acctIds);

        if (acct != null && acct.isSharedAccount() && !acct.isTemplateAccount()) {
            logger.debug("Check account access based on group");

            List<Group> accountGroups = acct.getGroups();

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

    /**
     * Fetches everything, then applies offset and limit in memory through ListUtils. It is kept
     * for callers whose query did not already apply them.
     */
    @Deprecated
    private List<SharedAccount> convertToSharedAccountList(List<Account> accountList, boolean populateHasSubAccounts, @Nullable User hasSubAccountUser, int offset, int limit) {
        // If limit is not already applied on the query apply it here.
        accountList = ListUtils.applyOffsetAndLimit(accountList, offset, limit);

        // Now convert to external classes
        return convertToSharedAccountList(accountList, populateHasSubAccounts, hasSubAccountUser);
    }

    /**
     * An empty input gives an immutable empty list. Callers that need to modify the result must
     * copy it first.
     */
    private List<SharedAccount> convertToSharedAccountList(final List<Account> accountList, final boolean populateHasSubAccounts, @Nullable final User hasSubAccountUser) {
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

    /**
     * Uses the user's stored home directory when set. Otherwise it builds one from
     * system.scan.root-home-folder and the user name.
     */
    @Nullable
    private String homeFolderOf(final User u) {

        String userHomeFolder = u.getHomeDirectory();

        if (userHomeFolder == null) {
            userHomeFolder = UserUtils.constructUserHomeDirectory(
                  configManager.getString("system.scan.root-home-folder"),
                  u.getUserName()
            );
        }
        return userHomeFolder;
    }

    /**
     * Returns null for an unknown user. The cost-adjustment rate is read from the user only when
     * both override attributes are set. For example, 80 percent gives 0.8, while a negative result
     * resets to 1.0. Balance and restriction come from getAvailableCreditAndBalance for this
     * device.
     */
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
        if (u.getAttributes().getBoolean("override-printer-level-settings", false) &&
            u.getAttributes().getBoolean("apply-printer-cost-adjustment-rate", false))
        {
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
        // A positive limit truncates the full name. For example, a limit of 10 turns
        // "ABCDEFGHIJKL" into "ABCDEFGHIJ". A limit of 0 or less keeps the whole name.
        int fullNameLimit = devType.getFullNameLengthLimit();
        if (fullNameLimit > 0) {
            fullName = StringUtils.left(fullName, fullNameLimit);
        }

        // Provide a have-integrated scan-to actions flag.
        boolean hasScanActions = hasIntegratedScanActions(deviceId, userName, true);

        // hasIntegratedScanActions runs the full scan-action filtering for this device, so
        // building user details costs a scan-action lookup.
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

    /**
     * Caches credentials only if the device type's password caching is enabled, the user exists,
     * the server has a cache key, and the password authenticates now. The user is saved after
     * caching. Every other case returns false.
     */
    @Override
    public boolean cacheUserCredentials(long deviceId, String authUserName, String password) {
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

    /**
     * Cached credentials are authenticated again before being returned, because the backend
     * password may have changed. Credentials that fail are cleared on the user object and null is
     * returned.
     */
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
                    UserAuthenticationResponse internalResponse = authenticationManager.authenticateUser(credentials[0], credentials[1]);

                    if (internalResponse.isValid()) {
                        return credentials;
                    } else {
                        logger.debug("Cached credentials invalid, clearing.");
                        u.clearCachedCredentials();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 for an unknown user name instead of throwing.
     */
    public long getUserId(String userName) {
        User u = userManager.getUser(userName);
        return (u == null) ? -1 : u.getId();
    }

    /**
     * Tries up to three forms in order. First the trimmed number after regex and converters, then
     * the inside of ";...?", then the part before the last "=". Example: ";1234=99?" tries
     * ";1234=99?", "1234=99", then "1234". The returned cardNumber is the matching form, or the
     * last form kept.
     */
    private UserCardLookupResult getUserByCardNoInternal(long deviceId, String cardNumber)
    {
        cardNumber = StringUtils.trimToEmpty(cardNumber);
        cardNumber = formatCardNumber(deviceId, cardNumber);

        // First look up the user by card number
        User u = userManager.getUserByCardNumber(cardNumber);

        // Also look *without* track (leading and trailing) markers
        if (u == null && cardNumber.length() > 2 && cardNumber.startsWith(";") && cardNumber.endsWith("?")) {
            // The stripped form replaces cardNumber even if no user matches. The checksum step
            // below, and the returned result, then work on the stripped form.
            cardNumber = cardNumber.substring(1, cardNumber.length() - 1);
            u = userManager.getUserByCardNumber(cardNumber);
            if (u != null) {
                logger.debug("Using card without track markers");
            }
        }

        // Still not found? If this (partial) card no appears to contain a
        // checksum, lets also check *this* card *without* that checksum.
        if (u == null && cardNumber.contains("=")) {
            // Only the last "=" is used, so "12=34=56" is retried as "12=34".
            int eqIndex = cardNumber.lastIndexOf('=');
            if (eqIndex >= 0) {
                String cardWithoutChecksum = cardNumber.substring(0, eqIndex);
                if (StringUtils.isNotBlank(cardWithoutChecksum)) {
                    u = userManager.getUserByCardNumber(cardWithoutChecksum);
                    if (u != null) {
                        logger.debug("Using card with checksum removed");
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
     * Identity numbers are looked up exactly as given, with no trimming, regex or converters. The
     * number is returned unchanged.
     */
    private UserCardLookupResult getUserByIdentityNoInternal(String idNumber) {

        // Look up the user by identity number
        User u = userManager.getUserByCardNumber(idNumber);

        UserCardLookupResult r = new UserCardLookupResult();
        r.user = u;
        r.cardNumber = idNumber;
        return r;
    }

    /**
     * The public card and ID entry points all call authenticateCardIDInternal. They differ only in
     * whether a card or an ID number is given, whether failures are app-logged, and whether a
     * successful login is app-logged.
     */
    public CardIDAuthResponse authenticateUserWithCard(long deviceId, String cardNo, @Nullable String pin, boolean logLogin)
    {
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

    /**
     * Returns no groups unless the device type supports PIN-exempt groups for the method used. An
     * empty device list, or a list of just GLOBAL, uses the global config instead. Unknown group
     * names are logged as errors and skipped.
     */
    private List<Group> getCardIdPINExemptGroups(final long deviceId, final boolean isCardNo) {

        ExtDeviceType devType = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceId);
        if ((isCardNo && !devType.isSupportsCardPINExemptGroups()) || (!isCardNo && !devType.isSupportsIdPINExemptGroups())) {
            return Collections.emptyList();
        }

        boolean useGlobal = false;
        String config = isCardNo ? "ext-device.card-pin-exempt-groups" : "ext-device.id-pin-exempt-groups";
        List<String> exemptPinGroupList = getDeviceConfigStringList(deviceId, config);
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
            if (group == null) {
                logger.error("Ignoring invalid group specified in {} of {} from {} config", config, exemptPinGroup, configSrc);
            } else {
                logger.debug("Using PIN exempt group of {} from {} config", exemptPinGroup, configSrc);
                groups.add(group);
            }
        }

        return groups;
    }

  /**
   * Always logs the device out first, so even a failed attempt ends any previous session. It then
   * checks the method is enabled, looks up the user, and applies PIN exemption by group. Unknown
   * cards branch to registration, association, a PIN prompt or failure, and known cards go through
   * the PIN rules. After that come login scripts, access, disabled-printing checks and login
   * recording.
   */
  private CardIDAuthResponse authenticateCardIDInternal(long deviceId, String idCardNumberIn, boolean isCardNo, @Nullable String enteredPIN, boolean logFailures, boolean logLogin) {
    clearUserLogin(deviceId);

    AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);
    logger.debug("Auth card/id no: {}{}", idCardNumberIn, !logFailures ? ", don't log failures" : "");
    boolean methodEnabled = isCardNo ? authOpts.isAllowLoginByCard() : authOpts.isAllowLoginById();
    if (!methodEnabled) {
      logger.debug("Failed to login. Auth method '{}' is not enabled for this device.", isCardNo ? "card" : "id");
      return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
    }
    // The PIN requirement starts from the device's authentication options and can only be switched
    // off by membership of an exempt group.
    boolean pinsEnabled = isCardNo ? authOpts.isPinRequiredForCard() : authOpts.isPinRequiredForId();
    UserCardLookupResult r = isCardNo ? getUserByCardNoInternal(deviceId, idCardNumberIn) : getUserByIdentityNoInternal(idCardNumberIn);
    User user = r.user;
    String idNumber = r.cardNumber;

    // PIN exemption is checked only for known users. The first exempt group containing the user
    // turns the PIN requirement off.
    if (pinsEnabled && user != null) {
      List<Group> exemptPinGroups = getCardIdPINExemptGroups(deviceId, isCardNo);
      if (!exemptPinGroups.isEmpty()) {
        for (Group group : exemptPinGroups) {
          if (groupManager.getGroupMembers(group).contains(user)) {
            logger.debug("PIN is NOT required for user {} due to being in group {}", user, group);
            pinsEnabled = false;
            break;
          }
        }
        if (pinsEnabled)
          logger.debug("PIN is required for user {} due to NOT being in any groups {}", user, exemptPinGroups);
      } else
        logger.debug("No PIN exempt group defined");
    }

    logger.debug("Lookup {}={} => user={}, idNumber={}", isCardNo ? "card" : "id", idCardNumberIn, user, idNumber);
    // Fails when no card number remains, for example a blank or whitespace-only card that trims to
    // "".
    if (StringUtils.isEmpty(idNumber)) {
      // didn't get card number
      return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
    }

    // Unknown cards are routed in priority order: self-registration if enabled, then
    // self-association if enabled, then the PIN rules. A card that the matching regex rejects gets
    // UNKNOWN_CARD_INVALID_TYPE.
    if (user == null) {
      // no user associated with card
      if (isCardNo && isInternalUserRegistrationEnabled(deviceId)) {
        logUnknownCardNumber(deviceId, idNumber, logFailures);

        // internal registration is enabled
        // see if card number is acceptable for registration
        if (isCardNumberAllowedForSelfRegistration(deviceId, idNumber)) {
          // card registration is enabled and card is acceptable for registration
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_REGISTRATION);
        } else {
          // card not acceptable for registration
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_INVALID_TYPE);
        }
      } else if (isCardNo && isCardSelfAssociationEnabled(deviceId)) {
        logUnknownCardNumber(deviceId, idNumber, logFailures);

        // card self association is enabled
        // see if card number is acceptable for self association
        if (isCardNumberAllowedForSelfAssociation(deviceId, idNumber)) {
          // card association is enabled and card is acceptable for association
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION);
        } else {
          // card not acceptable for association
          return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_INVALID_TYPE);
        }
      } else {
        // With PINs required and no PIN sent, an unknown card also gets PIN_REQUIRED. The reply is
        // then the same as for a known card, and the failure only comes once a PIN is sent.
        if (pinsEnabled) {
          //pin care enabled
          if (!StringUtils.isBlank(enteredPIN)) {
            // pin was sent & card is unknown => cannot verify the pin & so failure
            logUnknownCardNumber(deviceId, idNumber, logFailures);
            return new CardIDAuthResponse(GeneralAuthStatus.FAILED);

          } else {
            // pin was not sent => pin required
            return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED);
          }
        } else {
          // pin for card is not enabled => fail
          logUnknownCardNumber(deviceId, idNumber, logFailures);
          return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
        }
      }
    } else {
      // card is known
      if (pinsEnabled) {
        // For a known card, a blank PIN gets PIN_REQUIRED if the user has a PIN, or
        // NEW_PIN_REQUIRED if not. For ID numbers, the second case needs
        // ext-device.allow-new-pin-for-id-num, otherwise it fails. A PIN that does not match
        // fails.
        enteredPIN = StringUtils.trimToEmpty(enteredPIN);
        if (enteredPIN.isEmpty()) {
          // pin caring + no pin submitted:
          if (user.isCardPin()) {
            // user has an existing pin => return partial success prompting for user's pin
            return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED);
          } else {
            // pin caring + no pin submitted + no pin saved:
            if (isCardNo || configManager.getBoolean("ext-device.allow-new-pin-for-id-num", true)) {
              // prompt for new pin:
              return new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED);
            } else {
              // failed
              return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
            }
          }
        } else {
          // user-submiited PIN
          if (!user.isCardPinMatch(enteredPIN)) {
            // pin caring + pin submitted + pin saved + not a match:
            // fail the authentication
            return new CardIDAuthResponse(GeneralAuthStatus.FAILED);
          }
        }
      }
    }

    // Scripts are initialised and their login hooks run before checkDeviceLoginAccess, which asks
    // the same script manager whether to deny or bypass. Every authentication path here keeps that
    // order.
    initialiseDeviceLoginScriptsAndRunLoginHooks(deviceId, user.getId());

    // check if device access is allowed for this user
    boolean allowed = checkDeviceLoginAccess(deviceId, user);
    if (!allowed) {
      return new CardIDAuthResponse(GeneralAuthStatus.ACCESS_DENIED, user.getUserName());
    }

    // don't allow login when user printing has been disabled on device
    if (user.isDisabledPrinting()) {
      return new CardIDAuthResponse(GeneralAuthStatus.USER_DISABLED, user.getUserName());
    }

    // The login is recorded, logged and announced, and held jobs may be released. The count
    // released, or -1, goes back in the response.
    int released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, user.getUserName(), logLogin);
    // ID-number logins need the type's ID-auth caching flag on top of the usual password caching
    // checks.
    boolean cacheCredentials = isCredentialCachingEnabled(deviceId, user, !isCardNo);
    return new CardIDAuthResponse(GeneralAuthStatus.SUCCESS, user.getUserName(), released, cacheCredentials);
  }

  /**
   * True only when the device type's password caching config is enabled and the user allows
   * caching. ID-number logins also need the config's .enable-id-auth property.
   */
  private boolean isCredentialCachingEnabled(final long deviceId, final User user, final boolean isIdNumber) {
    ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId).getDeviceType();

    if (isIdNumber) {
      // consult ID No. settings
      if (!isPasswordCachingIdAuthEnabled(type)) {
        // Id auth credential caching via the device is not enabled
        logger.debug("Credential caching is not enabled for ID numbers");
        return false;
      }
    }

    return isPasswordCachingEnabled(type)
        && user.isPasswordCachingEnabled();
  }

  @Override
  @Nullable
  public String getLoggedInUsername(long deviceId) {
    // May return null after logout, or after 30 minutes without a fresh login write.
    return _deviceLoggedInUserMap.get(deviceId);
  }

  /**
   * Reads, then clears. A logout is announced to the state manager even when no one was logged in.
   */
  @Override
  @Nullable
  public String getLoggedInUsernameAndClear(long deviceId) {
    String currentUser = getLoggedInUsername(deviceId);
    clearUserLogin(deviceId);
    notifyUserLoggedOut(deviceId);
    return currentUser;
  }

  @Override
  @Nullable
  public DeviceUserInfo getLoggedInUser(final long deviceId) {
    // If the logged-in user has pending escrows on this device, the newest one supplies the escrow
    // id, shared account and charged accounts. Otherwise only the user name is set, and it is null
    // when no one is logged in.
    return Optional.ofNullable(getLoggedInUsername(deviceId))
                   .flatMap(username -> latestActiveEscrowTransaction(deviceId, username))
                   .map(txn ->
                      DeviceUserInfo.builder(txn.getUserName())
                                    .withEscrowTransactionId(txn.getEscrowTransactionId())
                                    .withSharedAccountId(txn.getSharedAccountId())
                                    .withChargedAccountIds(txn.getChargedAccountIds())
                                    .build())
                   .orElse(DeviceUserInfo.builder(getLoggedInUsername(deviceId)).build());
  }

  private Optional<EscrowTransactionDetailsImpl> latestActiveEscrowTransaction(final long deviceId,
                                                                               final String username) {
    return latestActiveEscrowTransactions(deviceId, username).findFirst();
  }

  private Stream<EscrowTransactionDetailsImpl> latestActiveEscrowTransactions(final long deviceId,
                                                                              final String username) {
    logger.debug("Looking for active escrow transactions for user '{}' on device: {}", username, deviceId);
    // Reads the concurrent map without the escrow lock. Expired escrows are not filtered out, and
    // the newest start time comes first.
    return _pendingEscrowTxns.values()
                             .stream()
                             .filter(escrowTransactionDetails -> escrowTransactionDetails.getUserName()
                                                                                         .equals(username))
                             .filter(escrowTransactionDetails -> escrowTransactionDetails.getDeviceId() == deviceId)
                             .sorted(Comparator.comparing(EscrowTransactionDetailsImpl::getStartTime).reversed());
  }

  /**
   * A device id of 0 or less returns -1 without recording anything. Otherwise the new login
   * overwrites any previous one for the device and is announced, which also starts SNMP
   * monitoring. The result is the number of jobs released on login, or -1 when release-all on
   * login is off.
   */
  public int userLoginSuccessfulReleaseJobsIfRequired(long deviceId, String userName, boolean logLogin) {
    if (deviceId <= 0)
      return -1; // standard behaviour
    
    if (logLogin)
      appLogInfo(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-logged-in", userName));
    
    logger.debug("Logging in user: {} to device: {}. Prev login: {}", userName, deviceId, _deviceLoggedInUserMap.get(deviceId));
    _deviceLoggedInUserMap.put(deviceId, userName);
    
    notifyUserLoggedIn(deviceId, userName);
    
    return releaseAllJobsOnAuthenticateIfEnabled(deviceId, userName);
  }

  /**
   * Present only when the user's selection options allow a personal account. The account is a
   * synthetic SharedAccount with id -1 and a localized name, not a real account.
   */
  public Optional<SharedAccount> getPersonalAccount(final String username, final Locale locale, final long deviceId) {
    return Optional.ofNullable(getUserAccountSelectionOptions(username, deviceId))
                   .filter(AccountSelectionOptions::isPersonalAccountAllowed)
                   .map(options -> new SharedAccount(-1L, Messages.getString(this.getClass(),
                                                                             locale,
                                                                             "ExtDeviceIntegrationAPI.personal-account"),
                                                     null, null, null, null, null, null, true, 0));
  }

  /**
   * Returns true only when a user was recorded for the device. Ids of 0 or less never hold a
   * login.
   */
  private boolean clearUserLogin(long deviceId) {
    if (deviceId <= 0)
      return false;
    
    String lastLogin = _deviceLoggedInUserMap.remove(deviceId);
    if (lastLogin != null) {
      logger.debug("Logged out user: {} from device: {}", lastLogin, deviceId);
      return true;
    } else
      return false;
  }

  private void logUnknownCardNumber(long deviceId, String cardIdNo, boolean logFailures) {
    if (logFailures) {
      String cardNumber = getCardNumberForLogging(cardIdNo);
      appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, this.getClass(), "ExtDeviceIntegrationAPI.unknown-card-number", cardNumber);
    }
  }

  /**
   * Unless card ids are configured as visible, each character is replaced by '*'. For example,
   * "12345" becomes "*****", so only the length shows in logs.
   */
  private String getCardNumberForLogging(String cardNumber) {
    if (!configManager.getBoolean("user.card-id-is-visible")) {
      return cardNumber.replaceAll(".", "*");
    } else {
      return cardNumber;
    }
  }

  public boolean checkDeviceLoginAccess(long deviceId, String userName) {
    User u = userManager.getUser(userName);
    if (u == null) {
      logger.debug("User not found. Deny access to device. User: {}, deviceId: {}", userName, deviceId);
      return false;
    }
    return checkDeviceLoginAccess(deviceId, u);
  }

  /**
   * Checks run in a fixed order. A script denial comes first and is logged as a scripting denial.
   * Then internal users are refused when internal users are disabled. Last, the device's group ACL
   * login filter applies, unless scripts bypass it.
   */
  private boolean checkDeviceLoginAccess(long deviceId, User user) {
    if (deviceId <= 0)
      return true; // standard behaviour
    
    boolean denyAccess = extDeviceLoginScriptManager.isDenyLoginAccess(deviceId, user.getId());
    if (denyAccess) {
      logDeviceAccessDenied(deviceId, user.getUserName(), true);
      return false;
    }

    if (user.isInternal() && !configManager.getBoolean("internal-users.enable")) {
      logDeviceAccessDenied(deviceId, user.getUserName(), false);
      return false;
    }
    
    boolean bypassLoginFilter = extDeviceLoginScriptManager.isBypassLoginFilters(deviceId, user.getId());
    if (!bypassLoginFilter) {
      GroupACLDeviceLoginFilter loginFilter = new GroupACLDeviceLoginFilter();
      Printer printer = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
      loginFilter.load(printer);
      boolean allowed = loginFilter.filterDeviceEvent(user);
      if (!allowed) {
        logDeviceAccessDenied(deviceId, user.getUserName(), false);
        return false;
      }
    }

    return true;
  }

  private void logDeviceAccessDenied(long deviceId, String username, boolean deniedByScripting) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, this.getClass(),
                   deniedByScripting ? "ExtDeviceIntegrationAPI.device-script-access-denied" : "ExtDeviceIntegrationAPI.device-access-denied",
                   username);
  }

  /**
   * Requires a non-blank card and self-association enabled for the device. The card is formatted
   * unless configured otherwise, must pass the association regex, and must meet
   * user.card-id-min-length. The user must then authenticate. On MFA-required failure an email
   * path is tried; otherwise the card is stored in the primary or secondary slot.
   */
  @Override
  public AuthResponse associateCardNoWithUserWithUsernamePassword(long deviceId, String userName, String password, String cardNo) {
    if (StringUtils.isBlank(cardNo)) {
      logger.debug("Do not associate card - card number is blank.");
      return AuthResponse.failed();
    }

    if (!isCardSelfAssociationEnabled(deviceId)) {
      ExtDeviceDefinition def = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId);
      logger.warn("Card association attempted for device: {}, when card association is not enabled. Please enable card-association for this device.",
                  def.getDisplayName());
      return AuthResponse.failed();
    }

    // apply the card-no-regex to the card number
    String cardNoToSave = configManager.getBoolean("ext-device.card-no-regex.applies-to-association", true) ? formatCardNumber(deviceId, cardNo) : cardNo;

    // The regex and length checks run on the formatted number, the same form that would be stored
    // and later matched at login.
    if (!isCardNumberAllowedForSelfAssociation(deviceId, cardNoToSave)) {
      logger.debug("Do not associate card - card number is not allowed for this device.");
      return AuthResponse.failed();
    }

    int length = cardNoToSave.length();
    int minLength = configManager.getInteger("user.card-id-min-length");
    // Example: with a minimum of 6, a formatted card "1234" is rejected with a warning that masks
    // the card number.
    if (length < minLength) {
      logger.debug("Do not associate card - card number length ({}) must be at least {} characters.", length, minLength);
      appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed-short",
                                              getCardNumberForLogging(cardNoToSave), userName, String.valueOf(minLength)));
      return AuthResponse.failed();
    }

    // Check for MFA configuration option to determine whether first factor authentication supports password or PIN
    UserAuthenticationResponse internalResponse;
    // When allowed, the user's PIN may stand in for the password as the first authentication
    // factor.
    if (configManager.getBoolean("ext-device.card-self-association.auth.allow-password-or-pin")) {
      internalResponse = authenticationManager.authenticateUserUsingPasswordOrPin(userName, password);
    } else {
      internalResponse = authenticationManager.authenticateUser(userName, password);
    }

    boolean useSecondary = isCardSelfAssociationUseSecondaryCardNumber(deviceId);
    // An authentication failure caused by MFA is handed to the email-confirmation path. Other
    // failures are app-logged and fail.
    if (!internalResponse.isValid()) {
      if (AzureMFAUtils.isMfaRequired(internalResponse)) {
        return handleMFARequiredFailure(deviceId, userName, cardNoToSave, internalResponse, useSecondary);
      }
      appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed2",
          getCardNumberForLogging(cardNoToSave), userName));
      return AuthResponse.failed();
    }

    // The normalised name from authentication is used, not the typed name, and the user is created
    // if required before the card is set.
    String normalisedName = internalResponse.getRealUserName();
    UserManagerImpl.UserCreationEnum cs = userCoordinator.createUserIfRequired(normalisedName);
    User user = userManager.getUser(normalisedName);
    if (cs.isUserExists() && user != null) {
      boolean result = userCoordinator.setUserCardNumber(user.getId(), cardNoToSave, useSecondary);

      // False from setUserCardNumber is logged with the card-already-taken message, and
      // association fails.
      if (!result) {
        appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed-taken",
                                                getCardNumberForLogging(cardNoToSave), userName));
        return AuthResponse.failed();
      }

      appLogInfo(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-ok2", getCardNumberForLogging(cardNoToSave),
                                              userName));
      return new AuthResponse(GeneralAuthStatus.SUCCESS, normalisedName, 0);
    }
    // else -- will not get here normally
    appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.user-card-self-association-failed2", getCardNumberForLogging(cardNoToSave),
                                            userName));

    return AuthResponse.failed();
  }

  /**
   * Always returns FAILED. The message says either that the confirmation email was queued or why
   * it was not. Sending requires notifications enabled, mail configured, and a known user with an
   * email address.
   */
  @NotNull
  private AuthResponse handleMFARequiredFailure(long deviceId, String userName, String cardNoToSave,
      UserAuthenticationResponse internalResponse, boolean useSecondary) {
    String errorMessage = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-card-association-success");
    User u = userManager.getUser(userName);
    if (configManager.getBoolean("notify.card-association.enabled")
        && mailManager.isMailConfigured()
        && u != null
        && StringUtils.isNotBlank(u.getEmail())) {
      if (!sendCardAssociationNotification(u.getEmail(), cardNoToSave, useSecondary)) {
        appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-user-card-self-association-failed-email",
            userName, getCardNumberForLogging(cardNoToSave)));
        errorMessage = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-card-association-error.email");
      }
    } else {
      appLogWarn(deviceId, Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-user-card-self-association-failed-config",
          getCardNumberForLogging(cardNoToSave), userName));
      errorMessage = Messages.getString(this.getClass(), "ExtDeviceIntegrationAPI.mfa-card-association-error.configuration");
    }
    return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, errorMessage, internalResponse.getRealUserName(), -1);
  }

  /**
   * Builds the message from the card-association template and queues it. Any exception is logged
   * and returns false, so the caller can report an email problem instead of failing outright.
   */
  private boolean sendCardAssociationNotification(String email, String cardNumber, boolean useSecondary) {
    try {
      logger.debug("Queuing card association email notification to be sent to: {}", email);
      String message = new CardAssociationNotificationMessageBuilder(configManager, creditUtilities)
          .withTemplateData(buildCardAssociationNotificationTemplateData(email, cardNumber, useSecondary))
          .build();
      String subject = configManager.getString("notify.card-association.subject");
      notificationManager.queueEmailNotification(email, message, subject);
      return true;
    } catch (Exception e) {
      logger.warn("Unable to send card association email notification for card number {} to {}", cardNumber, email, e);
      return false;
    }
  }

  private Map<String, Object> buildCardAssociationNotificationTemplateData(String email, String cardNumber, boolean useSecondary) {
    // The template places its link text between startlink and endlink, which wrap it in an anchor
    // pointing at the association URL.
    return Map.of("startlink", "<a href=\"" + buildCardAssociationUrlLink(email, cardNumber, useSecondary) + "\">", "endlink", "</a>");
  }

  private String buildCardAssociationUrlLink(String email, String cardNumber, boolean useSecondary) {
    // The link targets this server's network address and SSL port and carries the card number. Its
    // salt ends with the lower-cased email. useSecondary marks the link for the secondary card
    // slot.
    CardAssociationUrlLinkBuilder linkUrlBuilder = new CardAssociationUrlLinkBuilder(configManager)
        .withDefaultServerAddress(getServerNetworkAddress(), getServerSslPort())
        .withEncryptionKey("ENCRYPTION_KEY_PLACEHOLDER")
        .withEncryptionSalt("ENCRYPTION_KEY_PLACEHOLDER" + Optional.of(email).map(String::toLowerCase).get())
        .withEncryptionKeyLength(128)
        .withCardNumber(cardNumber);
    return useSecondary ? linkUrlBuilder.useSecondary().build() : linkUrlBuilder.build();
  }

  @Override
  @Nullable
  public String getUserWithCardNo(long deviceId, String card) {
    UserCardLookupResult r = getUserByCardNoInternal(deviceId, card);
    User u = r.user;
    return u == null ? null : u.getUserName();
  }

    public String getUserWithIdentityNo(String identityNumber) {
        UserCardLookupResult lookupResult = getUserByIdentityNoInternal(identityNumber);

        User user = lookupResult.user;
        return (user == null)? null: user.getUserName();
    }

    @Override
    public UserPasswordAuthResponse authenticateUserWithPassword(long deviceId, String userName, String password) {
        return authenticateUserPasswordInternal(deviceId, userName, password, true, false);
    }

    public UserPasswordAuthResponse authenticateUserWithPasswordNoLogging(long deviceId,
                                                                          String userName,
                                                                          String password)
    {
        return authenticateUserPasswordInternal(deviceId, userName, password, false, false);
    }

    public UserPasswordAuthResponse authenticateUserWithPasswordForDeviceAdminWebInterface(long deviceId,
                                                            String userName,
                                                            String password)
    {
        return authenticateUserPasswordInternal(deviceId, userName, password, false, true);
    }

    /**
     * The device admin web interface path keeps the current login and skips the method-enabled
     * check. It does not record a login or release jobs, and it never app-logs failures. Other
     * callers clear the login first and must have username/password enabled.
     */
    private UserPasswordAuthResponse authenticateUserPasswordInternal(long deviceId, String userName, String password,
                                                                      boolean logFailures,
                                                                      boolean isDeviceAdminWebInterface)
    {
        if (!isDeviceAdminWebInterface) {
            clearUserLogin(deviceId);
        }

        logger.debug("Auth user/pass: {}{}", userName, (!logFailures)? ", don't log failures": "");

        if (!isDeviceAdminWebInterface) {
            AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);
            if (!authOpts.isAllowLoginByUsernamePassword()) {
                logger.debug("Failed to login. Auth method 'username/password' is not enabled for this device.");
                return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                        "Username/password authentication is disabled.", "", -1);
            }
        }

        UserPasswordAuthResponse externalResponse;
        UserAuthenticationResponse internalResponse = authenticationManager.authenticateUser(userName, password, true);

        if (internalResponse.isValid()) {
            String normalisedName = internalResponse.getRealUserName();

            // Successful backend authentication may create the local user. If it still does not
            // exist, the response is FAILED with "User does not exist".
            UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(normalisedName);

            if (userCreation.isUserExists()) {
                User user = getExistingUser(normalisedName);

                initialiseDeviceLoginScriptsAndRunLoginHooks(deviceId, user.getId());

                boolean allowed = checkDeviceLoginAccess(deviceId, user);
                if (!allowed) {
                    externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.ACCESS_DENIED,
                            "Device access denied", normalisedName, -1);
                } else {
                    if (user.isDisabledPrinting()) {
                        externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.USER_DISABLED,
                                "User printing disabled", normalisedName, -1);
                    }

                    else {
                        int released = -1;
                        // Only device logins record the login and may release jobs. The admin web
                        // interface reports -1 released.
                        if (!isDeviceAdminWebInterface) {
                            released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, normalisedName, true);
                        }

                        externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.SUCCESS,
                                "", normalisedName, released);
                    }
                }
            } else {
                externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                        "User does not exist", "", -1);
            }
        } else {
            String error = internalResponse.getError();
            // An MFA-required failure is reported with a localized message in place of the
            // backend's error text.
            if (AzureMFAUtils.isMfaRequired(internalResponse)) {
                error = Messages.getString(getClass(), "ExtDeviceIntegrationAPI.mfa-user-password-error");
            }
            externalResponse = new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, error, "", -1);
        }

        if (!externalResponse.isSuccess() && !isDeviceAdminWebInterface && logFailures) {
            appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, getClass(), "ExtDeviceIntegrationAPI.user-pass-login-failed2",
                    userName);
        }

        return externalResponse;
    }

    @Override
    public UserPasswordAuthResponse authenticateAsAutoLogin(long deviceId) {
        return authenticateAsAutoLoginInternal(deviceId, true);
    }

    public UserPasswordAuthResponse authenticateAsAutoLoginNoLogging(long deviceId) {
        return authenticateAsAutoLoginInternal(deviceId, false);
    }

    @Override
    public boolean isDeviceNotLicensed(long deviceId) {
        return extDeviceIntegrationAPIOperations.isDeviceNotLicensed(deviceId);
    }

    /**
     * The auto-login user comes from the device's options and must exist, or getExistingUser
     * throws. Only the script deny check applies, with no group ACL, internal-user or
     * disabled-printing checks. logFailures only changes a debug line.
     */
    private UserPasswordAuthResponse authenticateAsAutoLoginInternal(long deviceId, boolean logFailures) {
        // Clear any last logged in user.
        clearUserLogin(deviceId);

        logger.debug("Auto-login{}", (!logFailures)? ", don't log failures": "");

        AuthenticationOptions authOpts = getAuthenticationOptions(deviceId);

        if (!authOpts.isAllowAutoLogin()) {
            logger.debug("Failed to login. Auth method 'auto-login' is not enabled for this device.");
            return new UserPasswordAuthResponse(GeneralAuthStatus.FAILED,
                    "Auto-login authentication is disabled.", "", -1);
        }

        String normalisedName = authOpts.getAutoLoginUserName();

        User user = getExistingUser(normalisedName);

        initialiseDeviceLoginScriptsAndRunLoginHooks(deviceId, user.getId());

        boolean denyLoginAccess = extDeviceLoginScriptManager.isDenyLoginAccess(deviceId, user.getId());
        if (denyLoginAccess) {
            logger.debug("Auto-login denied due to device scripting policies.");
            return new UserPasswordAuthResponse(GeneralAuthStatus.ACCESS_DENIED, "Device access denied.", "", -1);
        }

        int released = userLoginSuccessfulReleaseJobsIfRequired(deviceId, normalisedName, true);

        return new UserPasswordAuthResponse(GeneralAuthStatus.SUCCESS, "", normalisedName, released);
    }

    private void notifyUserLoggedIn(long deviceId, String userName) {
        extDeviceStateManager.notifyUserLoggedIn(deviceId, userName);
        // The SNMP monitor is started inside a transaction, because it loads the device's printer
        // and attributes.
        transactionHelper.runInTransaction(() -> startDeviceSNMPStatusMonitor(deviceId));
    }

    private void notifyUserLoggedOut(long deviceId) {
        extDeviceStateManager.notifyUserLoggedOut(deviceId);
    }

    private void startDeviceSNMPStatusMonitor(final long deviceId) {
        Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        // Fast SNMP monitoring starts only for devices with a network address whose
        // release-on-error mode is DISALLOW.
        if (device.getNetworkAddress() != null
                && device.getReleaseOnErrorMode() == PrinterInterface.ReleaseOnErrorMode.DISALLOW) {
            logger.debug("Release on error is not allowed on device '{}', enabling fast SNMP monitoring",
                    device.getDisplayName());
            realTimePrinterStatusMonitor.monitorPrinter(
                    device.getNetworkAddress(),
                    RealTimePrinterStatusMonitor.STATUS_CHECK_DURATION_ON_DEVICE_ACTIVITY,
                    device.getBlockReleaseOnErrorSnmpByteOrderMode(),
                    device.createSnmpConfig(configManager),
                    device.getBlockReleaseOnErrorPaperOutUsingTrays());
        }
    }

    /**
     * Retries, timeout and community come from global config, with defaults of 4 retries and
     * "public". The SNMPv3 settings are read per device. The version is 3 when snmpv3.enabled is
     * "Y" in any case, and 0 otherwise.
     */
    @Override
    public SNMPConfiguration getSNMPConfiguration(final long deviceId) {
        int retries = configManager.getIntegerWithDefault("printer.snmp.retries", 4);
        long timeoutMillis = configManager.getLong("printer.snmp.timeout-millis");
        String community = configManager.getString("printer.snmp.community", "public");

        boolean snmpv3Enabled = "Y".equalsIgnoreCase(getDeviceConfig(deviceId, "snmpv3.enabled"));
        String contextName = getDeviceConfig(deviceId, "snmpv3.context-name");
        String authUsername = getDeviceConfig(deviceId, "snmpv3.username");
        String authPassword = getDeviceConfig(deviceId, "snmpv3.auth-password");
        String privacyPassword = getDeviceConfig(deviceId, "snmpv3.privacy-password");
        String authProtocolStr = getDeviceConfig(deviceId, "snmpv3.auth-protocol");
        String privacyProtocolStr = getDeviceConfig(deviceId, "snmpv3.privacy-protocol");

        int version = snmpv3Enabled? 3: 0;

        return new SNMPConfiguration(retries, timeoutMillis, version, community, contextName,
                authUsername, authPassword, authProtocolStr, privacyPassword, privacyProtocolStr);
    }

    @Override
    public String deployDeviceByAutoSetup(final AutoSetupParams params, @Nullable final Runnable onComplete) {
        // Returns the auto-setup task id. The completion callback ignores the task and runs
        // onComplete only if one was given.
        return deviceAutoSetupManager.beginAutoSetupTask(params, task -> {
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    public DeviceDeploymentStatus getDeploymentStatusOfAutoSetupTask(final String taskId) {
        final Status status = deviceAutoSetupManager.getStatus(taskId);
        final DeviceDeploymentStatus deploymentStatus;
        // INITIALIZING maps to attempting, SUCCESS to deployed, and ERROR to staged-with-errors
        // with the localized error. Any other value counts as plain STAGED.
        switch (status.getValue()) {
            case INITIALIZING:
                deploymentStatus = new DeviceDeploymentStatus(DeploymentStatusEnum.ATTEMPTING_TO_DEPLOY);
                break;
            case SUCCESS:
                deploymentStatus = new DeviceDeploymentStatus(DeploymentStatusEnum.DEPLOYED_SUCCESSFULLY);
                break;
            case ERROR:
                deploymentStatus = new DeviceDeploymentStatus(
                        DeploymentStatusEnum.STAGED_WITH_ERRORS_FROM_LAST_DEPLOY_ATTEMPT,
                        status.getLocalizedError(null));
                break;
            default:
                deploymentStatus = new DeviceDeploymentStatus(DeploymentStatusEnum.STAGED);
                break;
        }
        return deploymentStatus;
    }

    @Override
    @Nullable
    public String getDeviceSiteServerUuid(long deviceId) {
        // getPrinterById throws ServiceException for an unknown device before the uuid is read.
        return getPrinterById(deviceId).getSiteServerUuid();
    }

    private int releaseAllJobsOnAuthenticateIfEnabled(long deviceId, String userName) {
        // Runs for device id 0 too, although userLoginSuccessfulReleaseJobsIfRequired returns
        // early for ids of 0 or less. It returns the number of jobs released, or -1 when not
        // enabled.
        if (deviceId >= 0
                && extDeviceIntegrationAPIOperations.isReleaseAllOnLoginEnabled(deviceId, userName)) {
            logger.debug("Auto releasing jobs for user: {}", userName);
            JobReleaseResponse response = releaseAllHeldPrints(deviceId, userName);
            logger.debug("Released jobs: {}", response.jobsReleased);
            return response.jobsReleased;
        } else {
            return -1;
        }
    }

    /**
     * All three must hold: internal users enabled globally, the device type allowing card
     * self-registration, and the device setting starting with Y after trimming and upper-casing.
     * For example, " yes" counts as enabled.
     */
    @Override
    public boolean isInternalUserRegistrationEnabled(long deviceId) {
        boolean internalUsersEnabled = configManager.getBoolean("internal-users.enable");
        if (!internalUsersEnabled) {
            return false;
        }

        ExtDeviceType deviceType = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId)
                .getDeviceType();
        if (!deviceType.isAllowSelfRegistrationWithCard()) {
            return false;
        }

        String enabledStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                "ext-device.self-registration-enabled");
        enabledStr = StringUtils.trimToEmpty(enabledStr).toUpperCase();

        return enabledStr.startsWith("Y");
    }

    private boolean isPasswordCachingEnabled(long deviceId) {
        ExtDeviceType type = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId).getDeviceType();
        return isPasswordCachingEnabled(type);
    }

    private boolean isPasswordCachingEnabled(ExtDeviceType type) {
        Optional<PasswordCachingConfig> passwordCachingConfig = getPasswordCachingConfig(type);
        passwordCachingConfig.ifPresent(config ->
                logger.debug("Password caching enabled. Device Type: {}, Vendor: {}",
                        type.getDisplayName(), config.getVendor()));
        return passwordCachingConfig.isPresent();
    }

    private boolean isPasswordCachingIdAuthEnabled(ExtDeviceType type) {
        return getPasswordCachingConfig(type)
                .map(config -> config.getConfigPropertyName(".enable-id-auth"))
                .map(configName -> configManager.getBoolean(configName, false))
                .orElse(false);
    }

    /**
     * The first enabled config whose device types include this type wins. A config is enabled when
     * its id appears in password-caching.configs.enabled.
     */
    private Optional<PasswordCachingConfig> getPasswordCachingConfig(ExtDeviceType type) {
        List<String> enabledConfigIDs = configManager.getStringList("password-caching.configs.enabled");
        for (PasswordCachingConfig config : ServerConfig.getInstance().getPasswordCachingConfigs()) {
            if (enabledConfigIDs.contains(config.getId())) {
                for( String deviceType : config.getDeviceTypes() ) {
                    if (deviceType.equals(type.getType())) {
                        return Optional.of(config);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Needs the device type to allow card self-association and the device setting to start with Y
     * after trimming and upper-casing.
     */
    private boolean isCardSelfAssociationEnabled(long deviceId) {
        ExtDeviceType deviceType = extDeviceIntegrationAPIOperations.getExistingExtDeviceDefinition(deviceId)
                .getDeviceType();
        if (!deviceType.isAllowSelfAssociationWithCard()) {
            return false;
        }

        String enabledStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                "ext-device.self-association-with-card-enabled");
        enabledStr = StringUtils.trimToEmpty(enabledStr).toUpperCase();

        return enabledStr.startsWith("Y");
    }

    /**
     * A blank or GLOBAL device value uses the global flag, which defaults to false. Any other
     * value means secondary only when it starts with Y.
     */
    private boolean isCardSelfAssociationUseSecondaryCardNumber(long deviceId) {
        String valueStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                "ext-device.card-self-association.use-secondary-card-number");
        valueStr = StringUtils.trimToEmpty(valueStr).toUpperCase();
        final boolean result;

        if (StringUtils.isBlank(valueStr) || valueStr.equals("GLOBAL")) {
            result = configManager.getBoolean("ext-device.card-self-association.use-secondary-card-number", false);
            logger.debug("Using global config to store card self association with slot: {}",
                    result ? "secondary" : "primary");
        } else {
            result = valueStr.startsWith("Y");
            logger.debug("Using device config to store card self association with slot: {}",
                    result ? "secondary" : "primary");
        }

        return result;
    }

    /**
     * Returns INTERNAL_USERS_NOT_ENABLED unless self-registration is enabled for the device. A
     * blank user name becomes the card number when the device says so, or a generated name
     * otherwise. A blank card gets a generated unique number; a given card is formatted unless
     * configured otherwise. Success is app-logged with a masked card number.
     */
    @Override
    public CreateInternalUserResponse registerInternalUser(long deviceId, String userNameIn, String password,
                                                           String fullName, String email,
                                                           String cardNumberIn, String cardPin) {
        if (!isInternalUserRegistrationEnabled(deviceId)) {
            return new CreateInternalUserResponse(
                    CreateInternalUserResponse.CreateStatus.INTERNAL_USERS_NOT_ENABLED, "", "");
        }

        String userName = userNameIn;
        if (StringUtils.isBlank(userName)) {
            boolean useCardForUsername = false;
            if (StringUtils.isNotBlank(cardNumberIn)) {
                String useCardNoStr = extDeviceIntegrationAPIOperations.getDeviceAttribFromPrinter(deviceId,
                        "ext-device.self-registration-use-card-as-username");
                useCardForUsername = StringUtils.trimToEmpty(useCardNoStr).toUpperCase().startsWith("Y");
            }

            if (useCardForUsername) {
                logger.debug("Using card number as username: {}", cardNumberIn);
                userName = cardNumberIn;
            } else {
                userName = internalUserManager.generateNewInternalUserName();
            }
        }

        String cardNumber = cardNumberIn;
        if (StringUtils.isBlank(cardNumber)) {
            cardNumber = internalUserManager.generateUniqueCardIDNumber();
        } else {
            if (configManager.getBoolean("ext-device.card-no-regex.applies-to-registration", true)) {
                cardNumber = formatCardNumber(deviceId, cardNumberIn);
            }
        }

        CreateInternalUserResponse createResponse = internalUserManager.createInternalUser(
                userName, password, cardNumber, cardPin, fullName, email, true);

        if (createResponse.getStatus() == CreateInternalUserResponse.CreateStatus.SUCCESS) {
            appLogInfo(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.registered-new-user",
                    createResponse.getUsername(), getCardNumberForLogging(createResponse.getCardIdNumber())));
        }

        return createResponse;
    }

    /**
     * A regex that fails to compile is app-logged and allows the card, so a broken pattern does
     * not block registration.
     */
    @Override
    public boolean isCardNumberAllowedForSelfRegistration(long deviceId, String cardNumber) {
        String regexStr = getDeviceConfig(deviceId, "ext-device.self-registration-allowed-card-regex");
        try {
            return checkRegex(regexStr, cardNumber);
        } catch (PatternSyntaxException pse) {
            appLogWarn(deviceId, Messages.getString(this.getClass(),
                    "ExtDeviceIntegrationAPI.invalid-self-reg-card-no-regex", regexStr, pse.getMessage()));
            logger.warn("Unable to compile self registration card regex: {}. {}", regexStr, pse.getMessage());
            return true;
        }
    }

    /**
     * A blank card is never allowed. A regex that fails to compile allows the card, as with
     * registration.
     */
    private boolean isCardNumberAllowedForSelfAssociation(long deviceId, String cardNumber) {
        if (StringUtils.isBlank(cardNumber)) {
            return false;
        }

        String regexStr = getDeviceConfig(deviceId, "ext-device.self-association-allowed-card-regex");
        try {
            return checkRegex(regexStr, cardNumber);
        } catch (PatternSyntaxException pse) {
            appLogWarn(deviceId, Messages.getString(this.getClass(),
                    "ExtDeviceIntegrationAPI.invalid-self-assoc-card-no-regex", regexStr, pse.getMessage()));
            logger.warn("Unable to compile self association card regex: {}. {}", regexStr, pse.getMessage());
            return true;
        }
    }

    /**
     * A blank regex, ".*" or DEFAULT allows every card. Otherwise find() is used, so a partial
     * match is enough. For example, "12" matches "91234", while "^9" matches "912" but not "129".
     */
    private boolean checkRegex(final String regexStr, final String cardNumber) {
        if (StringUtils.isBlank(regexStr) || ".*".equals(regexStr) || "DEFAULT".equals(regexStr)) {
            logger.debug("Match cardNumber: {} - not configured for any validation => true", cardNumber);
            return true;
        }

        boolean match = Pattern.compile(regexStr).matcher(cardNumber).find();
        logger.debug("Match cardNumber: {} to regex: {} => {}", cardNumber, regexStr, match);
        return match;
    }

    @Override
    public SetPINResponse resetUserCardPin(long deviceId, String cardNumber, String pin) {
        UserCardLookupResult lookupResult = getUserByCardNoInternal(deviceId, cardNumber);
        User user = lookupResult.user;
        if (user == null) {
            return new SetPINResponse(false, "INVALID_CREDENTIALS", "Card number not found");
        }

        return setUserPin(user, pin);
    }

    @Override
    public SetPINResponse resetUserIDPin(String idNumber, String pin) {
        UserCardLookupResult lookupResult = getUserByIdentityNoInternal(idNumber);
        User user = lookupResult.user;
        if (user == null) {
            return new SetPINResponse(false, "INVALID_CREDENTIALS", "Identity number not found");
        }

        return setUserPin(user, pin);
    }

    private SetPINResponse setUserPin(User user, String cardPIN) {
        CardPinValidity validity = userCoordinator.setUserPin(user.getId(), cardPIN);
        if (validity.isValid()) {
            return new SetPINResponse(true, "", "");
        } else {
            return new SetPINResponse(false, "INVALID_PIN",
                    validity.getLocalizedName(Locale.getDefault()));
        }
    }

    /**
     * The regex runs first, then the converters. The converters therefore see the extracted value,
     * not the raw swipe.
     */
    private String formatCardNumber(long deviceId, String cardNumber) {
        cardNumber = applyCardNoRegex(deviceId, cardNumber);
        cardNumber = applyCardNoConverters(deviceId, cardNumber);

        return cardNumber;
    }

  /**
   * The device setting is used for device ids of 0 or more; a blank or GLOBAL value falls back to
   * global. Converters separated by | or ; are applied in order. A converter script that is not
   * allowed is app-logged, and the number converted so far is kept. Any other error returns the
   * original number.
   */
  private String applyCardNoConverters(final long deviceId, final String cardNumber) {
    String convertorsString = "";
    if (deviceId >= 0) {
      convertorsString = getDeviceConfig(deviceId, "ext-device.card-no-converter");
    }
    if (StringUtils.isBlank(convertorsString) || convertorsString.equals("GLOBAL")) {
      convertorsString = configManager.getString("ext-device.card-no-converter");
    }
    if (StringUtils.isBlank(convertorsString)) {
      return cardNumber;
    }

    logger.debug("Applying card converter: {}", convertorsString);

    String newCardNumber = cardNumber;

    try {
      Splitter splitter = Splitter.onPattern("[\\|\\;]").trimResults().omitEmptyStrings(); // converters may be separated by '|' or ';'
      for (String type : splitter.split(convertorsString)) {
        logger.debug("Applying converter '{}' to number: '{}'", type, newCardNumber);
        CardNumberConverter converter = CardNumberConverterFactory.createConverter(type);
        newCardNumber = converter.convert(newCardNumber);
        logger.debug("Card number after conversion: '{}'", newCardNumber);
      }
    } catch (CardNumberConverterNotAllowedException e) {
      applicationLogManager.logWarn(getClass(), "ExtDeviceIntegrationAPI.card-number-converter-script-not-allowed", new String[] {
          e.getConverterScriptPath(),
          "security.card-no-converter-script.path-allow-list"
      });
    } catch (Exception e) {
      logger.warn("Problem applying card number converter: {}", e.getMessage());
      logger.debug("Converter exception.", e);
      return cardNumber; // on failure, return the original number
    }

    return newCardNumber;
  }

  /**
   * The first capturing group of the first match replaces the number. For example, "^;(\d+)=" on
   * ";1234=99?" gives "1234". An invalid regex, one with no group, no match, or a blank group
   * leaves the number unchanged. A blank or GLOBAL device value uses the global regex.
   */
  private String applyCardNoRegex(final long deviceId, String cardNumber) {
    String cardRegex = "";
    if (deviceId >= 0) {
      cardRegex = getDeviceConfig(deviceId, "ext-device.card-no-regex");
    }

    if (StringUtils.isBlank(cardRegex) || cardRegex.equals("GLOBAL")) {
      cardRegex = configManager.getString("ext-device.card-no-regex");
    }

    if (StringUtils.isBlank(cardRegex)) {
      return cardNumber;
    }

    Pattern re;
    try {
      re = Pattern.compile(cardRegex);
    } catch (PatternSyntaxException pse) {
      appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.invalid-device-card-no-regex", new String[] {cardRegex, pse.getMessage()}));
      logger.warn("Unable to compile ext device card no regex: {}. {}", cardRegex, pse.getMessage());
      return cardNumber;
    }

    Matcher m = re.matcher(cardNumber);
    // groupCount counts only capturing groups, so a pattern without parentheses gives 0 and is
    // reported instead of used.
    if (m.groupCount() < 1) { // .group() doesn't count
      appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.no-group-in-device-card-no-regex", new String[] {cardRegex}));
      logger.warn("Network ext device card no regex does not contain a group:{}", cardRegex);
    } else {
      if (m.find()) {
        String match = StringUtils.trimToNull(m.group(1));
        if (match != null) {
          logger.debug("Regex extracted: {} from card number: {}", match, cardNumber);
          return match;
        }
      }
      logger.debug("Card number regex: {} did not match: {}", cardRegex, cardNumber);
    }
    return cardNumber;
  }

  @Override
  public String formatBalance(final double balance) {
    return formatBalance(balance, Locale.getDefault());
  }

  @Override
  public String formatBalance(final double balance, Locale locale) {
    return creditUtilities.formatBalance(balance, locale);
  }

  @Override
  public String formatCost(final double cost) {
    return creditUtilities.formatCost(cost, Locale.getDefault());
  }

  public String formatCost(final double cost, Locale locale) {
    return creditUtilities.formatCost(cost, locale);
  }

  @Override
  public void appLogError(final long deviceId, String message) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.ERROR, message);
  }

  @Override
  public void appLogInfo(final long deviceId, String message) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.INFORMATION, message);
  }

  @Override
  public void appLogWarn(final long deviceId, String message) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, message);
  }

  /**
   * The device's display name is used as the log's server name, or "" for no device. Failures are
   * written to the server log instead of propagating to the caller.
   */
  private void appLogInternal(final long deviceId, ApplicationLogLevelEnum level, String message) {
    try {
      String serverName = getServerName(deviceId);
      applicationLogManager.logRaw(serverName, level, message);
    } catch (Exception e) {
      logger.error("failed to perform app log for device id: {} Message: {} Level: {}", deviceId, message, level.getName());
    }
  }

  /**
   * Blank for device ids of 0 or less, and when the device lookup throws.
   */
  private String getServerName(final long deviceId) {
    String serverName = "";
    if (deviceId > 0) {
      try {
        Printer p = this.extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        serverName = p.getDisplayName();
      } catch (Exception e) {
        // Just eat it
      }
    }
    return serverName;
  }

  /**
   * Looks up the message by key with the given arguments. Any exception is swallowed, so app
   * logging can never fail an authentication or association.
   */
  private void appLogInternal(final long deviceId, ApplicationLogLevelEnum level, Class<?> clazz, String key, String... args) {
    try {
      String serverName = getServerName(deviceId);
      String msg = Messages.getString(clazz, key, args);
      applicationLogManager.logRaw(serverName, level, msg);
    } catch (Exception e) {
      // just eat the exception thrown by the app log - it's only an app log
    }
  }

  /**
   * The held-job methods from here on forward to extDeviceReleaseAPI unchanged.
   */
  @Override
  public List<HeldPrintJob> getHeldPrintJobs(long deviceId, String userName, int offset, int limit) {
    return extDeviceReleaseAPI.getHeldPrintJobs(deviceId, userName, offset, limit);
  }

  @Override
  public HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId, String userName) {
    return extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, userName);
  }

  @Override
  @Nullable
  public HeldPrintJob getHeldPrintJob(long deviceId, String userName, String eventId) {
    return extDeviceReleaseAPI.getHeldPrintJob(deviceId, userName, eventId);
  }

  @Override
  @Deprecated
  public boolean isReleaseAllOnLoginEnabled(long deviceId, String userName) {
    return this.extDeviceIntegrationAPIOperations.isReleaseAllOnLoginEnabled(deviceId, userName);
  }

  /**
   * Passes a null user name, so the result reflects the device-level setting.
   */
  public boolean isReleaseAllOnLoginEnabled(long deviceId) {
    return this.extDeviceIntegrationAPIOperations.isReleaseAllOnLoginEnabled(deviceId, null);
  }

  /**
   * Throws IllegalStateException through checkState, not ServiceException, when the user is
   * missing.
   */
  private User getExistingUser(final String username) {
    User user = userManager.getUser(username);
    Preconditions.checkState(user != null, "User does not exist: %s", username);
    return user;
  }

  @Override
  public void cancelHeldPrintEvent(String eventId) {
    extDeviceReleaseAPI.cancelHeldPrintJob(eventId);
  }

  @Override
  public void cancelHeldPrintEvents(List<String> eventIds) {
    extDeviceReleaseAPI.cancelHeldPrintJobs(eventIds);
  }

  @Override
  public JobReleaseResponse releaseHeldPrintEvent(long deviceId, String releasedByUsername, String eventId) {
    return extDeviceReleaseAPI.releaseHeldPrintJob(deviceId, releasedByUsername, eventId);
  }

  @Override
  public JobReleaseResponse releaseHeldPrintEvents(final long deviceId, final String releasedByUsername, final List<String> jobEventIds) {
    return extDeviceReleaseAPI.releaseHeldPrintJobs(deviceId, releasedByUsername, jobEventIds);
  }

  /**
   * Builds one settings object carrying the charge account, comment and invoiced flag, and applies
   * it to every non-null event id inside a single transaction.
   */
  public void updateHeldPrintEvents(final long deviceId,
      final String username,
      final List<String> eventIds,
      @Nullable final Long sharedAccountIdToCharge,
      @Nullable final String comment,
      @Nullable Boolean invoiced) {
    this.extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
    PrintSettingUpdates settings = PrintSettingUpdates.builder()
        .chargeAccount(sharedAccountIdToCharge, comment, invoiced)
        .build();

    transactionHelper.runInTransaction(() ->
        eventIds.stream().filter(Objects::nonNull).forEach(eventId -> printEventUpdater.update(eventId, settings))
    );
  }

  @Override
  public JobReleaseResponse releaseAllHeldPrints(long deviceId, String releasedByUsername) {
    return extDeviceReleaseAPI.releaseAllHeldPrintJobs(deviceId, releasedByUsername);
  }

  /**
   * Checks the user and that the device is a value loader, normalises and sums the denominations,
   * and rejects a negative total. The held event must exist. Under the user's account lock, the
   * payment credit and usage debits run in a new transaction and are associated with the event
   * before release. The result is true only if release reports no error.
   */
  @Override
  public boolean releaseHeldPrintEventWithPayment(final long deviceId,
      String userNameIn,
      final String eventId,
      double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      final List<String> requestedTargetQueues,
      String commentIn) {
    String userName = checkPayReleaseUser(deviceId, userNameIn, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn);
    confirmValueLoaderDevice(deviceId, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, userName);

    StringBuilder sb = new StringBuilder();
    double paymentAmount;
    if (paymentDenominations == null) {
      paymentAmount = 0.0;
    } else {
      paymentDenominations = normaliseDenominations(paymentDenominations);
      paymentAmount = calculateTotalAmount(paymentDenominations);
      String denomText = getPaymentDenominationLogText(paymentDenominations);
      if (denomText != null) {
        sb.append(denomText);
      }
    }

    if (StringUtils.trimToNull(commentIn) != null) {
      if (!sb.isEmpty()) {
        sb.append(". ");
      }
      sb.append(StringUtils.trimToNull(commentIn));
    }
    String paymentComment = sb.toString();

    if (creditUtilities.compareBalance(paymentAmount, 0.0) < 0) {
      String errorMessage = "Error releasing job: received a negative payment amount";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    HeldPrintEvent heldPrintEvent = releaseStationManager.getHeldPrintEvent(eventId, false);
    if (heldPrintEvent == null) {
      String errorMessage = "Error releasing job with payment: held print event not found";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    double jobCost;
    // A job cost of zero or less means "use the held event's recorded cost".
    if (creditUtilities.compareBalance(jobCostIn, 0.0) <= 0) {
      // jobCost is not specified - get the actual job cost
      jobCost = heldPrintEvent.getCost();
    } else {
      jobCost = jobCostIn;
    }

    AtomicReference<Pair<Long, List<Long>>> result = new AtomicReference<>();

    ServiceLocks.runWithModifyAccountLockWithId(userName, null, () ->
        result.set(performPayAndReleaseAdjustmentsInTxn(deviceId, heldPrintEvent, userName, jobCost, paymentAmount, paymentComment))
    );

    // A null result means no adjustments were recorded, and nothing is released.
    if (result.get() == null) {
      return false;
    }

    Long paymentTransactionId = result.get().get0();
    List<Long> usageTransactionIds = result.get().get1();

    logger.debug("(pay & release) Associating held event '{}' with payment transaction {} and usage transaction {}", eventId, paymentTransactionId, usageTransactionIds);
    releaseStationManager.associatePayAndReleaseTransactions(eventId, paymentTransactionId, usageTransactionIds);

    // If release fails, false is returned. The payment and usage adjustments made above are not
    // reversed here.
    ReleaseResponse response = releaseStationManager.releaseHeldPrintEvent(eventId, userName, requestedTargetQueues, false);
    if (response.getErrorType() == null) {
      return true;
    } else {
      logger.error("(pay & release) Error releasing paid job: {}", response.getErrorType());
      return false;
    }
  }

  /**
   * The name is normalised before checks. Blank and unknown users are logged with the full request
   * details and throw ServiceException.
   */
  private String checkPayReleaseUser(final long deviceId,
      final String userNameIn,
      final String eventId,
      final double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      final List<String> requestedTargetQueues,
      final String commentIn) {
    String userName = userManager.normaliseNetworkUsername(userNameIn);
    if (StringUtils.isBlank(userName)) {
      String errorMessage = "Blank username";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    if (!userManager.userExists(userName)) {
      String errorMessage = "Error releasing job with payment: user does not exist.";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    return userName;
  }

  private void confirmValueLoaderDevice(final long deviceId,
      final String eventId,
      final double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      final List<String> requestedTargetQueues,
      final String commentIn,
      final String userName) {
    Printer device = printerManager.getPrinterById(deviceId);
    if (device == null) {
      String errorMessage = "Device not found. Id: " + deviceId;
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    if (!device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
      String errorMessage = "Device does not support value loading: " + device.getDisplayName();
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }
  }

  /**
   * In one new transaction, a positive payment is credited to the user's other-payments account.
   * The negated job cost is then spread over all of the user's accounts by
   * calculateAdjustmentsForAccounts, and each non-zero adjustment becomes an ADJUST transaction.
   * The result pairs the payment id, or null, with the usage transaction ids.
   */
  private Pair<Long, List<Long>> performPayAndReleaseAdjustmentsInTxn(final long deviceId,
      final HeldPrintEvent heldPrintEvent,
      final String userName,
      final double jobCost,
      final double paymentAmount,
      final String paymentComment) {
    // run all adjustments in a new transaction

    Pair<Long, List<Long>> result = transactionHelper.runInNewTransaction(() -> {

      Printer device = getPrinterById(deviceId);

      User user = userManager.getUser(userName);
      if (user == null) {
        throw new ServiceException("User not found: " + userName);
      }
      Account paymentAccount = accountManager.getUserAccount(user, accountManager.getUserAccountTypeForOtherPayments());

      Long paymentTransactionId = null;

      if (creditUtilities.compareBalance(paymentAmount, 0.0) > 0) {
        logger.debug("(pay & release) crediting account {} for payment amount: {}", paymentAccount, paymentAmount);
        Preconditions.checkState(paymentAccount != null, "Account to charge not specified for adjustment: deviceId=%s, userName=%s", deviceId, userName);
        paymentTransactionId = creditSourceManager.adjustBalanceForExtDevice(
            paymentAccount, paymentAmount, AccountTransactionType.PAYMENT_FOR_PRINT, paymentComment, device);
      }

      List<Long> usageTransactionIds = Lists.newArrayList();

      List<Account> accts = accountManager.getUserAccounts(user);

      // The adjustment list is positional. Entry i applies to accts.get(i), so both lists must
      // come back in the same order.
      List<Double> adjustments = accountManager.calculateAdjustmentsForAccounts(accts, -jobCost);

      logger.debug("(pay & release) debiting accounts: {} for usage cost: {}. Adjustments: {}", accts, jobCost, adjustments);

      String logComment = Messages.getString(getClass(), "ExtDeviceIntegrationAPI.release-job-with-payment-log-comment", new String[] {heldPrintEvent.getDocumentName()});

      for (int i = 0; i < accts.size(); i++) {
        Account acct = accts.get(i);
        Preconditions.checkState(!adjustments.isEmpty(), "No adjustments generated but have accounts to adjust: %s", accts);
        double adj = adjustments.get(i);

        // Adjustments that compareCredit treats as zero create no transaction and add no id.
        if (creditUtilities.compareCredit(0.0, adj) != 0) {
          // adjustment is significant:
          long id = creditSourceManager.adjustBalance(acct, adj, AccountTransactionType.ADJUST, logComment);
          usageTransactionIds.add(id);
        }
      }

      return Pair.from(paymentTransactionId, usageTransactionIds);
    });
    logger.debug("Pay and release adjustment result: {}", result);
    return result;
  }

  private Printer getPrinterById(final long deviceId) {
    Printer device = printerManager.getPrinterById(deviceId);
    if (device == null) {
      throw new ServiceException("Device not found: " + deviceId);
    }
    return device;
  }

  private void logReleaseHeldPrintEventWithPaymentError(long deviceId,
      String releasedByUsername,
      String eventId,
      double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      @Nullable List<String> requestedTargetQueues,
      @Nullable String commentIn,
      String errorMessage) {
    StringBuilder sb = new StringBuilder();
    sb.append("Error releasing job with payment: ").append(errorMessage)
        .append(", Device ID: ").append(deviceId)
        .append(", User: ").append(releasedByUsername)
        .append(", Event ID: ").append(eventId)
        .append(", Cost: ").append(jobCostIn)
        .append(", Payments: ").append(paymentDenominations);

    if ((requestedTargetQueues != null) && !requestedTargetQueues.isEmpty()) {
      sb.append(", Requested Target Queues: ").append(requestedTargetQueues);
    }

    if (StringUtils.isNotBlank(commentIn)) {
      sb.append(", Comment: ").append(commentIn);
    }
    logger.error(sb.toString());
  }

    /**
     * Serializable so that saveState can persist pending escrows. The start time is stamped at
     * construction and survives a restore, so a restored escrow keeps ageing from its real begin
     * time. An escrow amount of -1 means unrestricted.
     */
    public static class EscrowTransactionDetailsImpl implements EscrowTransactionDetails, Serializable {
        private static final long serialVersionUID = -6540426976238101728L;

        private final long _startTime;
        private final String _escrowTransactionId;
        private final String _userName;
        private final List<Long> _chargedAccountIds;
        @Nullable
        private final Long _sharedAccountId;
        private final long _deviceId;
        private final String _deviceName;
        private final double _balance;
        private final double _escrowAmount;

        EscrowTransactionDetailsImpl(final String escrowTransactionId, final String userName,
                final List<Long> accountIdsToCharge, @Nullable final Long sharedAccountId,
                final long deviceId, final String deviceName, final double balance, final double escrowAmount) {
            _startTime = System.currentTimeMillis();
            _escrowTransactionId = escrowTransactionId;
            _userName = userName;
            _chargedAccountIds = accountIdsToCharge;
            _sharedAccountId = sharedAccountId;
            _deviceId = deviceId;
            _deviceName = deviceName;
            _balance = balance;
            _escrowAmount = escrowAmount;
        }

        @Override
        public double getBalance() {
            return _balance;
        }

        @Override
        public double getEscrowAmount() {
            return _escrowAmount;
        }

        @Override
        public String getEscrowTransactionId() {
            return _escrowTransactionId;
        }

        public List<Long> getChargedAccountIds() {
            return _chargedAccountIds;
        }

        @Override
        @Nullable
        public Long getSharedAccountId() {
            return _sharedAccountId;
        }

        public String getUserName() {
            return _userName;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        public String getDeviceName() {
            return _deviceName;
        }

        public long getStartTime() {
            return _startTime;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("txnId", _escrowTransactionId).append("user",
                    _userName).append("sharedAccountId", _sharedAccountId).append("balance", _balance).append("escrowAmount",
                    _escrowAmount).append("deviceId", _deviceId).append("deviceName", _deviceName).append("startTime",
                    new Date(_startTime)).append("chargedAccountIds", _chargedAccountIds).toString();
        }
    }

    /**
     * Has two forms. A real transaction carries an id, device, user and starting balance. The
     * error form carries only a description, with an empty id, a null user and device 0, and is
     * never stored in the pending maps.
     */
    static class ValueLoaderTransactionDetailsImpl implements ValueLoaderTransactionDetails, Serializable {

        private static final long serialVersionUID = -9190151844678928237L;

        private final long _startTime;
        private final String _transactionId;
        private final String _userName;
        private final long _deviceId;
        private final double _startingBalance;
        private final String _errorDescription;

        ValueLoaderTransactionDetailsImpl(final String transactionId, final long deviceId, String userName,
                final double startingBalance) {
            _startTime = System.currentTimeMillis();
            _transactionId = transactionId;
            _userName = userName;
            _deviceId = deviceId;
            _startingBalance = startingBalance;
            _errorDescription = "";
        }

        ValueLoaderTransactionDetailsImpl(String errorDescription) {
            _startTime = System.currentTimeMillis();
            _transactionId = "";
            _startingBalance = 0.0;
            _errorDescription = errorDescription;
            _userName = null;
            _deviceId = 0L;
        }

        public final long getDeviceId() {
            return _deviceId;
        }

        @Override
        public final String getErrorDescription() {
            return _errorDescription;
        }

        @Override
        public final double getStartingBalance() {
            return _startingBalance;
        }

        public final long getStartTime() {
            return _startTime;
        }

        @Override
        public final String getTransactionId() {
            return _transactionId;
        }

        public final String getUserName() {
            return _userName;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("txnId", _transactionId).append("user",
                    _userName).append("deviceId", _deviceId).append("startingBalance", _startingBalance).toString();
        }
    }

    /**
     * Holds one device's history records in a Guava cache with 4-hour expiry after write.
     * Serialization writes a plain map snapshot of the present entries. Reading builds a fresh
     * cache, so restored records get a new 4-hour lifetime from the moment of restore.
     */
    private static class TransactionCache implements Serializable {

        private static final long serialVersionUID = 6817281189764632015L;

        private Cache<Long, TransactionRecord> _cache = newCache();

        @Override
        public String toString() {
            ToStringBuilder tsb = ObjectUtils
                    .createToStringBuilder(this)
                    .append("cache", _cache.asMap());
            return tsb.toString();
        }

        public List<Long> getBeginTimes() {
            // Returns a new list, so callers can sort it without touching the cache's key set.
            return new ArrayList<Long>(_cache.asMap().keySet());
        }

        public void put(Long beginTime, TransactionRecord transaction) {
            _cache.put(beginTime, transaction);
        }

        @Nullable
        public TransactionRecord get(Long beginTime) {
            return _cache.getIfPresent(beginTime);
        }

        public boolean isEmpty() {
            return (_cache.size() == 0);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // getAllPresent skips entries that expire between listing the keys and reading them,
            // so the snapshot holds only live records.
            ImmutableMap<Long, TransactionRecord> map = _cache.getAllPresent(_cache.asMap().keySet());
            out.writeObject(map);
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            final Map<Long, TransactionRecord> map = (Map<Long, TransactionRecord>) in.readObject();
            _cache = newCache();
            _cache.putAll(map);
        }

        private static Cache<Long, TransactionRecord> newCache() {
            return CacheBuilder.newBuilder().expireAfterWrite(4, TimeUnit.HOURS).build();
        }
    }

    @Override
    public Object getService(String serviceName) {

        // Looks up a bean by name in the Spring context. Spring throws a BeansException subtype
        // when no bean has that name.
        return _applicationContext.getBean(serviceName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext (org.springframework.context.ApplicationContext)
     */
    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        this._applicationContext = ctx;
    }

    @Override
    @Nullable
    public PerPageCostModel getJobCostModel(final long deviceId, @Nullable final String userName,
            @Nullable final Long sharedAccountId, final JobType jobType) {
        return extDeviceIntegrationAPIOperations.getJobCostModel(deviceId, userName, sharedAccountId, jobType);
    }

    /**
     * Converts the scan job details into a list of {@link PrinterUsageLog} entities, one per scan job with at least
     * one page. Jobs that are not scan jobs are skipped.
     * 
     * @param usageDate the usage date associated with the print logs (must be assigned by the caller)
     * @param device the device that originated the print logs
     * @param user the user
     * @param chargedAccount the account that will be charged
     * @param associatedAccount the account associated with the job
     * @param documentNameOverride the document name to assign to all of the logs (may be null)
     * @param comment the comment for the logs (may be null)
     * @param invoiced whether the logs are invoiced
     * @param jobDetails the list of job details
     * @return the entities ready to persist to database.
     */
    private List<PrinterUsageLog> buildPrintLogsFromScanDetails(final Date usageDate, final Printer device, final User user,
            Account chargedAccount, final Account associatedAccount, @Nullable final String documentNameOverride,
            @Nullable final String comment, final boolean invoiced, final List<? extends JobDetails> jobDetails) {
        final List<PrinterUsageLog> printLogs = new ArrayList<PrinterUsageLog>(10);

        for (JobDetails jd : jobDetails) {
            if (jd instanceof ScanJobDetails) {
                final ScanJobDetails scanJobDetails = ((ScanJobDetails) jd);

                if (scanJobDetails.getPages() > 0) {

                    final PrinterUsageLog usageLog = PrinterUsageLog
                            .forScanJob(device, user, chargedAccount, associatedAccount, usageDate, false, comment,
                                    invoiced, 1);

                    usageLog.setPaperSize(
                            scanJobDetails.getPaperSizeEnum(), scanJobDetails.getPaperSizeHeightMM(),
                            scanJobDetails.getPaperSizeWidthMM(), false);
                    usageLog.setPageCounts(scanJobDetails.getColorPages(), scanJobDetails.getPages());
                    usageLog.setColorPagesEstimated(true); // Set all scan logs to estimated since we can't always rely on color
                                                           // detection, broken devices etc.
                    usageLog.setDuplexPages(0);
                    // Do escrow-specific match for transaction
                    final JobEventStore eventStore = JobEventStore.getInstance();
                    // Each scan log is matched against the job event store for escrow transactions
                    // before costing.
                    ScanEventRetrofitUtils.matchPrinterUsageLogForEscrowTransactions(eventStore, usageLog, scanActionManager);

                    final double cost = calculateScanCostFromPrintLog(usageLog, device, user);

                    usageLog.setCosts(cost);

                    // The override name wins. Otherwise the name is derived from the scan
                    // destination.
                    usageLog.resolveDocumentName(documentNameOverride, () -> {
                        return ExtDeviceUtils.getScanDocumentName(scanJobDetails.getDestination());
                    });

                    printLogs.add(usageLog);
                }
            }
        }
        return printLogs;
    }

    /**
     * Converts the fax job details into a list of {@link PrinterUsageLog} entities, one per fax job with at least
     * one page. Jobs that are not fax jobs are skipped.
     */
    private List<PrinterUsageLog> buildPrintLogsFromFaxDetails(final Date usageDate, final Printer device, final User user,
            final Account chargedAccount, final Account associatedAccount, @Nullable final String documentNameOverride,
            @Nullable final String comment, final boolean invoiced, final List<? extends JobDetails> jobDetails) {
        final List<PrinterUsageLog> printLogs = new ArrayList<PrinterUsageLog>(10);

        for (JobDetails jd : jobDetails) {
            if (jd instanceof FaxJobDetails) {
                final FaxJobDetails faxJobDetails = ((FaxJobDetails) jd);

                if (faxJobDetails.getPages() > 0) {
                    final PrinterUsageLog usageLog = PrinterUsageLog
                            .forFaxJob(device, user, chargedAccount, associatedAccount, usageDate, false, comment, invoiced, 1);
                    usageLog.setPaperSize(
                            faxJobDetails.getPaperSizeEnum(), faxJobDetails.getPaperSizeHeightMM(),
                            faxJobDetails.getPaperSizeWidthMM(), false);
                    // Fax pages are recorded as all grayscale, with zero colour pages and no
                    // duplex.
                    usageLog.setPageCounts(0, faxJobDetails.getPages());
                    usageLog.setColorPagesEstimated(true);
                    usageLog.setDuplexPages(0);

                    final double cost = calculateFaxCostFromPrintLog(usageLog, device, user);

                    usageLog.setCosts(cost);

                    usageLog.resolveDocumentName(documentNameOverride, () -> {
                        return ExtDeviceUtils.getFaxDocumentName(faxJobDetails.getDestination());
                    });

                    printLogs.add(usageLog);
                }
            }
        }
        return printLogs;
    }

    private double calculateScanCostFromPrintLog(final PrinterUsageLog log, final Printer device, final User user) {
        final PrintEvent event = ServiceUtils.createPrintEvent(log);
        // Scan logs use the device's scan cost model. The adjustment and clamp to 0 then match the
        // copy and fax paths.
        double cost = device.getScanCostModel().calculateCost(event, applicationLogManager, configManager);

        logger.debug("Scan cost: {} Copier: {} Details: {}", cost, device.getDisplayName(), log);

        cost = applyCostAdjustment(log, user, cost);

        if (cost < 0.0) {
            logger.warn("Scan costs calculated as negative: {} for device: {}. Setting cost to 0.0", cost, device.getDisplayName());
            cost = 0.0;
        }

        return cost;
    }

    private double calculateFaxCostFromPrintLog(final PrinterUsageLog log, final Printer device, final User user) {
        final PrintEvent event = ServiceUtils.createPrintEvent(log);
        // Fax logs use the device's fax cost model, with the same adjustment and clamp to 0.
        double cost = device.getFaxCostModel().calculateCost(event, applicationLogManager, configManager);

        logger.debug("Fax cost: {} Copier: {} Details: {}", cost, device.getDisplayName(), log);

        cost = applyCostAdjustment(log, user, cost);

        if (cost < 0.0) {
            logger.warn("Fax costs calculated as negative: {} for device: {}. Setting cost to 0.0", cost, device.getDisplayName());
            cost = 0.0;
        }

        return cost;
    }

    /**
     * Gets the network address for the system server: the configured address on the primary server, or the address
     * from the server record on a site server, falling back to an auto-detected IP address.
     *
     * @return the network address, or a blank value if none could be determined.
     */
    @Override
    @Nullable
    public String getServerNetworkAddress() {
        String serverNetAddress = "";

        if (ServerConfig.getInstance().getServerType().isPrimary()) {
            // If it's the primary then check the config for the value of the system network address
            // If config value blank then auto-detect
            serverNetAddress = getServerConfig("system.network-address", "");
        } else {
            // If it's a site server get the uuid
            final String uuid = ServerConfig.getInstance().getServerUuid();
            // Look up the site server record by its UUID
            final Server server = serverManager.getServerByUuid(uuid);

            if (server == null) {
                logger.warn("Site server record not found for UUID: {}", uuid);
            } else {
                // Get the network address from the server table record
                serverNetAddress = server.getNetworkAddress();
            }
        }

        // Check if above operations have returned a value. If not try auto-detect.
        if (StringUtils.isBlank(serverNetAddress)) {
            // Reached when the configured or server-record address is blank. A blank auto-detected
            // address is logged as an error and returned blank.
            serverNetAddress = NetworkUtils.getIpAddress();
            // Error if still can't get a value
            if (StringUtils.isBlank(serverNetAddress)) {
                logger.error("Unable to retrieve system network address.");
            } else {
                logger.debug("Using auto-detected system network address: {}", serverNetAddress);
            }
        } else {
            logger.debug("Using admin configured system network address: {}", serverNetAddress);
        }

        return serverNetAddress;
    }

    /**
     * Does nothing for an empty id list. Each device job id is paired with papercutJobId and, when
     * the store knows that job, its scan action id. Each pair is stored under the user and device
     * pair.
     */
    public void registerScanJobInJobEventStore(final String username, final String deviceId, final String papercutJobId,
            final List<String> deviceJobIds) {
        if (deviceJobIds.isEmpty()) {
            logger.debug("The list of device job IDs contains no values.");
            return;
        }

        final JobEventStore.UserDevicePair udp = new JobEventStore.UserDevicePair(username, deviceId);

        // Create a List of JobIdentity - this will pair together the deviceJobId and papercut jobId
        final List<JobEventStore.ScanJobIdentity> scanJobIdentities = new ArrayList<JobEventStore.ScanJobIdentity>();
        for (final String deviceJobId : deviceJobIds) {
            final ScanJob job = JobEventStore.getInstance().getScanJob(papercutJobId);
            scanJobIdentities.add(new JobEventStore.ScanJobIdentity(deviceJobId, papercutJobId,
                    ((job != null) ? Long.valueOf(job.getScanActionId()) : null)));
        }

        final JobEventStore eventStore = JobEventStore.getInstance();
        for (final JobEventStore.ScanJobIdentity jobEntry : scanJobIdentities) {
            eventStore.putScanJobDetailsEntry(udp, jobEntry);
        }
    }

    /**
     * Gets the HTTP port number for the system server.
     * 
     * @return the HTTP port number for the system server.
     */
    public int getServerPort() {
        return ServerConfig.getInstance().getServerPort();
    }

    @Override
    public int getServerSslPort() {
        return ServerConfig.getInstance().getServerSslPort();
    }

    public void processHardwareCheck(String jobName, int totalPages, int colorPages, boolean duplex) {
        //If the hardwareCheck is enabled (from config), do the validation from the job UID
        if (configManager.getBooleanWithDefault("printers.device-api.hw-check.enabled", false)) {
            logger.debug("Processing hardware check using printer job log received (as defined in printer's SDK)");
            // Runs only when the hardware-check flag is on, which defaults to false. The UID is
            // the first 40 characters of the job name, and shorter names are logged as errors and
            // skipped.
            String uID = getUidFromJobName(jobName);
            if (uID == null) {
                logger.error("Can't perform hardware as no UID found in job {}", jobName);
            }
            else {
                logger.debug("JobUID is {}", uID);
                jobEventManager.processPrintJobHardwareCheck(uID, totalPages, colorPages, duplex, "DEVICE-API", "Completed", "");
            }
        }
    }    

    /** Returns the uID of a job (its first 40 characters) or null if the job name is too short */
    @Nullable
    private String getUidFromJobName(final String jobName) {
        if (jobName.length() < JOB_UID_LENGTH) {
            return null;
        }
        else {
            return jobName.substring(0, JOB_UID_LENGTH);
        }
    }

    /**
     * Method that can hide an action if it's deemed not to be available.
     * 
     * - No fax at all on this device
     * - Device has advanced fax and basic fax disabled (if basic fax provider) so hide basic fax actions 
     * - Device has basic fax (No) advanced fax (if advanced fax provider) so hide advanced fax actions 
     * - Device doesn't have advanced fax enabled so hide advanced fax actions (if advanced fax provider)
     * @param devType the device type
     * @param scanAction the scan action
     * @param deviceId the device ID
     * @return true if action is to be visible, false if action is not to be visible
     */
    @VisibleForTesting
    protected boolean showFaxAction(final ExtDeviceType devType, final ScanAction scanAction, final long deviceId) {
        final String provider = ScanActionUtils.getFaxProvider(scanAction);

        // No fax on this device? - not showing any fax actions
        final ExtDeviceType.FaxSupport deviceFaxSupport = devType.supportsScanToFax(configManager);
        if (deviceFaxSupport == ExtDeviceType.FaxSupport.NO_FAX) {
            logger.debug("No built-in fax support for this device: {}, for action: {}", deviceId, scanAction);
            return false;
        }

        // Get the device
        final Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

        // A basic-provider action is hidden only when the device has advanced fax enabled and
        // basic fax disabled.
        if (FaxProviderManager.isBasicProvider(provider) && device.getAttribDeviceScanToFaxAdvancedEnabled() && device
                .getAttribDeviceScanToFaxBasicDisabled()) {
            logger.debug("No basic fax support enabled for this device: {}, for action: {}", deviceId, scanAction);
            return false;
        }

        // Do not show certain actions based on device capabilities and settings
        if (FaxProviderManager.isAdvancedProvider(provider)) {
            // For an advanced provider, a basic-only device hides the action. An advanced device
            // hides it while advanced fax is switched off.
            switch (deviceFaxSupport) {
                case BASIC_FAX:
                    // No advanced fax on this device then
                    logger.debug("No advanced fax support enabled for this basic device: {}, for action: {}", deviceId, scanAction);
                    return false;
                case ADVANCED_FAX:
                    // The device supports advanced fax, but as it is disabled we should not add the advanced fax
                    if (!device.getAttribDeviceScanToFaxAdvancedEnabled()) {
                        logger.debug("No advanced fax support enabled for this advanced device: {}, for action: {}",
                                deviceId, scanAction);
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Hide basic scan actions if basic scanning is disabled on the device.
     * <p>
     * N.B. Fax actions are never hidden here.
     * @param deviceId the device ID
     * @param scanAction the scan action to be checked
     * @return true if the specified scan action is standard and should be hidden, false otherwise.
     */
    @VisibleForTesting
    protected boolean shouldHideBasicScanAction(long deviceId, final ScanAction scanAction) {
        if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
            return false;
        }
        final Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        // The device's basic-disabled flag decides whether STANDARD-mode scan actions are hidden.
        final boolean deviceShouldHide = device.getAttribDeviceScanToFaxBasicDisabled();
        if (deviceShouldHide) {
            // Return true if the mode is STANDARD so it can be filtered, otherwise false (don't filter).
            return (ScanActionModeEnum.STANDARD.equals(ScanActionUtils.getScanActionMode(scanAction)));
        } else {
            return false;
        }
    }

    @VisibleForTesting
    protected boolean showAdvancedScanning(ExtDeviceType devType, long deviceId) {
        // Advanced scanning needs a device type with advanced fax support and the advanced fax
        // attribute enabled on the device.
        final ExtDeviceType.FaxSupport deviceFaxSupport = devType.supportsScanToFax(configManager);

        // If not device with advanced scan/fax capability, no advanced scanning
        if (deviceFaxSupport != ExtDeviceType.FaxSupport.ADVANCED_FAX) {
            logger.debug("This device, {}, does not support advanced scanning", deviceId);
            return false;
        }

        final Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

        if (!device.getAttribDeviceScanToFaxAdvancedEnabled()) {
            logger.debug("Advanced scan action is not enabled for this device: {}", deviceId);
            return false;
        }

        return true;
    }

  /**
   * Lists the scan actions this user can see on this device. It returns an empty list when
   * integrated scanning is off or the user is unknown. Standard actions hidden by device settings,
   * unavailable fax actions, doc-proc actions on devices without doc proc, and advanced actions
   * without advanced support are skipped. Bin actions are reported with the CLOUD type name.
   */
  @Override
  public List<BasicScanAction> getIntegratedScanActions(final long deviceId, final String userName,
      @Nullable final Long accountId)
  {
    final ExtDeviceType devType = extDeviceIntegrationAPIOperations.getExistingDeviceType(deviceId);

    logger.debug("getIntegratedScanActions: deviceId={}, userName={}, accountId={}", deviceId, userName, accountId);

    if (!isIntegratedScanningEnabled(deviceId)) {
      logger.debug("Integrated scanning not enabled for device '{}', no scan actions available", deviceId);
      return Collections.emptyList();
    }

    final User user = userManager.getUser(userName);
    if (user == null) {
      logger.debug("User '{}' not found, no scan actions available", userName);
      return Collections.emptyList();
    }

    final SortedSet<Pair<ScanAction, Boolean>> allUserScanActions = scanActionManager.findScanActions(user);
    final Printer device = printerManager.getPrinterById(deviceId);
    // A device that cannot be found is treated as having doc proc disabled.
    final boolean isDocProcEnabledOnDevice = device != null && device.getAttribDeviceDocProcEnabled();

    ImmutableList.Builder<BasicScanAction> result = ImmutableList.builder();
    for (Pair<ScanAction, Boolean> scanActionEntry : allUserScanActions) {
      ScanAction scanAction = scanActionEntry.get0();

      // Standard (basic) mode scan actions are hidden when the device
      // is set to hide basic scan actions
      if (shouldHideBasicScanAction(deviceId, scanAction)
          && ScanActionModeEnum.STANDARD.equals(ScanActionUtils.getScanActionMode(scanAction))) {
        logger.debug("Scan action: {} hidden from this device {} due to hide basic scan action settings", scanAction, deviceId);
        continue;
      }

      if (ScanActionTypeEnum.isFaxAction(scanAction.getType()) &&
          !showFaxAction(devType, scanAction, deviceId)) {
        continue;
      }
      
      // Without doc proc on the device, actions that need it are hidden, and so is every action
      // while system-level deskew or despeckle is on.
      if (!isDocProcEnabledOnDevice && (scanAction.isDocProcRequired() || isSystemLevelDocProcSettingsOn())) {
        logger.debug(
            "Scan Action \"{}\" will not be displayed on device \"{}\", as the device does not have doc proc enabled",
            scanAction.getLabel(), device != null ? device.getDisplayName() : "NULL");
        continue;
      }
      
      if(ScanActionModeEnum.ADVANCED.equals(ScanActionUtils.getScanActionMode(scanAction))
          && !showAdvancedScanning(devType, deviceId)) {
        logger.debug("This device, {}, does not show advanced scanning, for action {}", deviceId, scanAction);
        continue;
      }
      
      Boolean isEnabled = scanActionEntry.get1();

      // Bin actions are presented to devices as CLOUD actions. Other types keep their own name.
      String scanActionType = ScanActionTypeEnum.isBinAction(scanAction.getType())
          ? ScanActionTypeEnum.CLOUD.getName() : scanAction.getType().getName();

      BasicScanAction action =
          new BasicScanAction(scanAction.getId(), isEnabled, scanAction.getLabel(), scanActionType);
      result.add(action);
    }

    // The count logged is the number of actions before filtering, not the number returned.
    logger.debug("Found '{}' scan actions for user '{}' on device: {}", allUserScanActions.size(), userName, deviceId);
        
    return result.build();
  }

  private boolean isSystemLevelDocProcSettingsOn() {
    return configManager.getBoolean("system.scan.docproc.deskew", false)
        || configManager.getBoolean("system.scan.docproc.despeckle", false);
  }

  /**
   * The device must exist, an unknown user gives null, and an unknown action throws. Capabilities
   * feed the defaults, allowed values, localized options and labels, and the device's default
   * paper size is applied on top. Configurable actions pre-process their capture template, while
   * others build a legacy one. Errors while building the capture are wrapped in ServiceException.
   */
  @Override @Nullable
  public DetailedScanAction getIntegratedScanAction(long deviceId, String userName, long scanActionId,
      @Nullable Long sharedAccountId)
  {
    logger.debug("getIntegratedScanAction: deviceId={}, userName={}, scanActionId={}, sharedAccountId={}", deviceId,
        userName, scanActionId, sharedAccountId);

    Printer device = getPrinterById(deviceId);

    User user = userManager.getUser(userName);
    if (user == null) {
      return null;
    }
    Locale locale = getUserLocale(deviceId);
    String accountName = getAccountName(sharedAccountId, locale);

    Pair<ScanAction, Boolean> p = scanActionManager.findScanAction(user, scanActionId);
    if (p == null || p.get0() == null || p.get1() == null) {
      throw new ServiceException("Unknown scan action id: " + scanActionId);
    }

    ScanAction scanAction = p.get0();
    boolean isEnabled = p.get1();
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities =
        extDeviceStateManager.getDeviceCapabilities(deviceId);
    ScanActionSettings defaultScanSettings =
        scanActionManager.getScanSettings(scanAction, deviceCapabilities);
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues =
        buildSettingsValues(scanAction, defaultScanSettings, deviceCapabilities, deviceId);
    Locale userLocale = getUserLocale(deviceId);
    Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> settingsOptions =
        buildSettingsOptions(settingsValues, userLocale);

    Map<String, String> settingFieldLabels = buildSettingFieldLabels(userLocale, deviceCapabilities);

    Map<String, Object> scanSettingsMap =
        ScanSettingsFactory.asMap(defaultScanSettings, settingsOptions, settingFieldLabels);
    // The device's default paper size override is applied on top of the action's defaults when the
    // final supported settings are created.
    ScanActionSettings supportedSettings =
        ScanSettingsFactory.createSettings(scanSettingsMap, getDefaultScanSettingOverridesForDevice(deviceId));

    Capture capture;
    try {
      if (scanAction.isConfigurableScanAction()) {
        capture = scanActionFieldFormatter.preProcessCaptureFields(
            scanActionManager.getCaptureDefinition(scanAction), scanAction, user,
            accountName, device);
      } else {
        capture = buildLegacyCaptureDefinition(scanAction, user, accountName, userLocale,
            deviceId);
      }

      String scanActionType = ScanActionTypeEnum.isBinAction(scanAction.getType())
          ? ScanActionTypeEnum.CLOUD.getName() : scanAction.getType().getName();

      return new DetailedScanAction(scanAction.getId(), isEnabled, scanAction.getLabel(),
          scanActionType, capture, supportedSettings, settingsOptions, settingFieldLabels,
          isPhonebookSupported(scanAction));
    } catch (Exception e) {
      throw new ServiceException(
          "An error occurred building the scan capture definition for scan action id: "
              + scanAction,
          e);
    }
  }

  /**
   * Only FAX_MANUAL actions can use a phonebook, because other fax types have a fixed recipient.
   * Support then depends on the fax provider.
   */
  private boolean isPhonebookSupported(ScanAction action) {
    logger.debug("Determining if phonebook is supported for scan action '{}'", action);

    if (!ScanActionTypeEnum.isFaxAction(action.getType())) {
      logger.debug("Phonebook not supported for scan action '{}' because not fax action", action);
      return false; //Not a fax action type
    }
    if (!ScanActionTypeEnum.FAX_MANUAL.equals(action.getType())) {
      logger.debug("Phonebook not supported for scan action '{}' because action has fixed recipient", action);
      return false; //Fax action type already has a fixed recipient
    }
    String provider = ScanActionUtils.getFaxProvider(action);
    boolean phonebookSupported = faxProviderManager.isPhonebookSupported(provider);
    logger.debug("Phonebook support for provider '{}': {}", provider, phonebookSupported);
    return phonebookSupported;
  }

  /**
   * True only for FAX_MANUAL actions. An unknown id logs a warning and returns false.
   */
  public boolean isManualEntrySupported(long scanActionId) {
    ScanAction action = scanActionManager.getScanActionById(scanActionId);
    if(action == null) {
      logger.warn("Scan action with ID '{}' not found", scanActionId);
      return false;
    }
    return ScanActionTypeEnum.FAX_MANUAL.equals(action.getType());
  }

  /**
   * True for every non-fax action. An unknown id logs a warning and returns false.
   */
  public boolean isNewDocSupported(long scanActionId) {
    ScanAction action = scanActionManager.getScanActionById(scanActionId);
    if(action == null) {
      logger.warn("Scan action with ID '{}' not found", scanActionId);
      return false;
    }
    return !ScanActionTypeEnum.isFaxAction(action.getType());
  }

  /**
   * Needs the action, its fax provider, and a user with an email address, which is passed to the
   * provider. Provider failures are wrapped in ServiceException with the user name.
   */
  @Override
  public List<FaxContact> getFaxPhonebook(String userName, long scanActionId, String searchFilter) {
    ScanAction scanAction = scanActionManager.getScanActionById(scanActionId);
    if(scanAction == null) {
      throw new ServiceException("could not find scan action with ID: " + scanActionId);
    }
    String provider = ScanActionUtils.getFaxProvider(scanAction);
    if(provider == null) {
      throw new ServiceException("null fax provider");
    }
    List<FaxProviderGlobalSetting> settings = ScanActionUtils.getActionFaxProviderGlobalSettings(scanAction, null);
    User user = userManager.getUser(userName);
    if(user == null) {
      throw new ServiceException("user '" + userName + "' not found");
    }
    if(StringUtils.isEmpty(user.getEmail())) {
      throw new ServiceException("user '" + user.getUserName() + "' does not have an email configured");
    }
    List<FaxContact> contactList = null;
    try {
      contactList = faxProviderManager.getContactList(provider, user.getEmail(), searchFilter, ScanActionUtils.getFaxSettingsJson(provider, settings));
    } catch (Exception e) {
      throw new ServiceException("unable to get contact list for user " + user.getUserName(), e);
    }
    return contactList;
  }

  /**
   * The order of the fields are important to the way the UI displays the fields, therefore we need
   * to reorder to make sure that we get the appropriate UI design (fax number, then recipient name and
   * appropriate validations). Sigh :(
   */
  private static List<ScanActionField> fixupFaxFields(List<ScanActionField> scanActionFields, ScanActionTypeEnum faxType) {
    // Moves the fax number field first and the recipient field second. All other fields compare
    // equal, so the stable list sort keeps their relative order.
    scanActionFields.sort((field1, field2) -> {
      if (field1.getId().equals("type-field.fax-number")) {
        return -1; // Fax Number should be before any of these guys.
      }
      if (field2.getId().equals("type-field.fax-number")) {
        return 1;
      }
      if (field1.getId().equals("type-field.fax-recipient")) {
        return -1;
      }
      if (field2.getId().equals("type-field.fax-recipient")) {
        return 1;
      }
      return 0; // Left unchanged everything else
    });

    // Manual fax fields are recreated as editable with a blank value, so the user types the number
    // and the recipient on the device.
    if (ScanActionTypeEnum.FAX_MANUAL == faxType) {
      // Manual fax fields need to be marked as editable
      scanActionFields = scanActionFields.stream()
          .map( field ->  new ScanActionField(field.getId(), true, field.getLabel(), "")).collect(Collectors.toList());
    }
    return scanActionFields;
  }

  /**
   * Build a legacy capture definition
   */
  private Capture buildLegacyCaptureDefinition(final ScanAction scanAction, final User user,
      final String accountName, final Locale userLocale, final long deviceId)
  {
    // Fax actions keep only their "type-field.fax" fields. Other actions keep blank fields, and
    // keep non-blank ones too, except that FOLDER actions drop non-blank "action.folder" fields.
    List<ScanActionField> scanActionFields =
        ScanActionUtils
            .getScanFields(configManager, userManager, creditUtilities, scanAction, user, accountName, userLocale,
                printerManager, deviceId)
            .stream().filter(field -> {
              logger.debug("Filter on this field {}", field);
              if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
                // For faxes only the fax type fields are kept
                return field.getId().startsWith("type-field.fax");
              } else if (StringUtils.isBlank(field.getValue())) {
                // keep blank fields
                return true;
              } else {
                if (ScanActionTypeEnum.FOLDER.equals(scanAction.getType())) {
                  // folder type scan actions drop their non-blank 'action.folder' fields
                  return !field.getId().startsWith("action.folder");
                }
                else {
                  return true;
                }
              }
            }).collect(Collectors.toList());

    // The fax fields are reordered so that the fax number field comes first,
    // followed by the fax recipient.
    if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
      scanActionFields = fixupFaxFields(scanActionFields, scanAction.getType());
    }

    return Capture.fromScanActionFields(scanActionFields);
  }

  /**
   * Restricts the file output types to those enabled on the scan action and supported by the device.
   */
  void populateFileOutputTypes(
      ScanAction scanAction,
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities,
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues)
  {
    List<? extends org.apache.commons.lang.enums.Enum> supportedOutputTypes =
        settingsValues.getOrDefault(FileTypeEnum.getMappingKey(), Collections.emptyList());
    ScanActionSettings settings = scanActionManager.getScanSettings(scanAction, deviceCapabilities);

    List<FileTypeEnum> possibleOutputTypes = new ArrayList<>();

    // Output types are offered only when both the action enables them and the device reports
    // support. Searchable PDF and DOCX depend on device PDF support. The resulting list replaces
    // the device's file-type list, in the order SEARCHABLE_PDF, PDF, TIFF, JPEG, DOCX.
    if (ScanActionUtils.isSearchablePdfOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.PDF))
    {
      possibleOutputTypes.add(FileTypeEnum.SEARCHABLE_PDF);
    }
    if (ScanActionUtils.isPdfOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.PDF))
    {
      possibleOutputTypes.add(FileTypeEnum.PDF);
    }
    if (ScanActionUtils.isTiffOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.TIFF))
    {
      possibleOutputTypes.add(FileTypeEnum.TIFF);
    }
    if (ScanActionUtils.isJpegOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.JPEG))
    {
      possibleOutputTypes.add(FileTypeEnum.JPEG);
    }
    if (ScanActionUtils.isDocxOutputOptionEnabled(scanAction, settings)
        && supportedOutputTypes.contains(FileTypeEnum.PDF)) {
      possibleOutputTypes.add(FileTypeEnum.DOCX);
    }

    settingsValues.put(FileTypeEnum.getMappingKey(), possibleOutputTypes);
  }

  private Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> buildSettingsOptions(
      Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues, Locale locale)
  {
    Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> settingsOptions = new HashMap<>();

    // Only settings in the common enum mapping that also have values get options. Each value's
    // label uses the message key "ExtDeviceIntegrationAPI.scan.settings.<EnumClass>.<name>".
    for (Map.Entry<String, List<? extends org.apache.commons.lang.enums.Enum>> entry : ScanSettingsFactory
        .getCommonEnumMapping().entrySet())
    {
      List<Pair<? extends org.apache.commons.lang.enums.Enum, String>> settingOptions =
          new ArrayList<>();
      List<? extends org.apache.commons.lang.enums.Enum> settingCapabilities =
          settingsValues.get(entry.getKey());
      if (settingCapabilities == null) {
        // No values for this setting
        continue;
      }
      for (org.apache.commons.lang.enums.Enum e : settingCapabilities) {
        Pair<org.apache.commons.lang.enums.Enum, String> pair = Pair.from(e,
            Messages.getString(ExtDeviceIntegrationAPI.class, locale,
                "ExtDeviceIntegrationAPI.scan.settings." + e.getEnumClass().getSimpleName() + "."
                    + e.getName(), new String[0]));
        settingOptions.add(pair);
      }
      settingsOptions.put(entry.getKey(), settingOptions);
    }
    return settingsOptions;
  }

  /**
   * Builds the settings values for the scan action based on the device capabilities and the scan action defaults.
   * <p>
   * Custom paper sizes configured for the device are used where the device supports them, otherwise the locale
   * specific paper sizes are used. Where the device reports no values for a setting, the scan action defaults are
   * used. Where the device reports more values than the scan action defaults, the device values are cut down to the
   * number of default values (see {@link #buildOverrideSettingsValues(List, List, int)}), and only supported values
   * are kept.
   * </p>
   * @param scanAction the scan action
   * @param defaultScanSettings the "default" settings associated with the scan action
   * @param deviceCapabilities the (maybe null) device capabilities already obtained from the device
   * @param deviceId the device ID
   * @return the setting values keyed by setting
   */
  private Map<String, List<? extends org.apache.commons.lang.enums.Enum>> buildSettingsValues(final ScanAction scanAction,
      final ScanActionSettings defaultScanSettings,
      @Nullable final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities,
      final long deviceId)
  {
    // Null capabilities give an empty map, and the file-type restriction is not applied.
    if (deviceCapabilities == null) {
      // No device capabilities, so no setting values
      return Collections.emptyMap();
    }
    Map<String, List<? extends org.apache.commons.lang.enums.Enum>> settingsValues = Maps.newHashMap();

    Map<String, Class<? extends org.apache.commons.lang.enums.Enum>> jobSettingsEnum = ScanSettingsFactory.getJobSettingsEnumClassMapping();
    for (Map.Entry<String, Class<? extends org.apache.commons.lang.enums.Enum>> entry : jobSettingsEnum.entrySet()) {
      String settingKey = entry.getKey();
      Class<? extends org.apache.commons.lang.enums.Enum> settingClass = entry.getValue();

      List<? extends org.apache.commons.lang.enums.Enum> deviceSettings =
          deviceCapabilities.getOrDefault(settingKey, Collections.emptyList());

      //Check if it is paper size. If custom paper sizes are defined, reset the paperSize
      if (PaperSizeEnum.getMappingKey().equals(settingKey)) {
        // Custom paper sizes configured on the device override the capability list. Only sizes the
        // device reports are kept.
        final Optional<List<PaperSizeEnum>> customPaperSizes = getCustomisedScanPaperSizeSettings(deviceId);
        if (customPaperSizes.isPresent()) {
          Set<? extends org.apache.commons.lang.enums.Enum> devicePaperSizeCapabilities = Set.copyOf(deviceSettings);

          List<PaperSizeEnum> paperSizeList = customPaperSizes.get();
          List<PaperSizeEnum> supportedPaperSizes = paperSizeList.stream()
                  .filter(devicePaperSizeCapabilities::contains)
                  .collect(Collectors.toList());

          // If the device reports no sizes, or none of the custom sizes match, the locale-specific
          // size list is used instead of an empty one.
          if (devicePaperSizeCapabilities.isEmpty() || supportedPaperSizes.isEmpty()) {
            // In cases where the device paper sizes is not available or if
            // the user-defined configuration of paper sizes and the device supported paper sizes does not match,
            // we add all the locale specific paper sizes.
            settingsValues.put(settingKey, ScanSettingsFactory.getLocaleSpecificSupportedPaperSizes());
            continue;
          }
          // Otherwise if the custom paper sizes are defined and supported by the device, we add the supported sizes.
          settingsValues.put(settingKey, supportedPaperSizes);
          continue;
        }
      }

      // A setting the device reports nothing for falls back to the scan action's defaults for that
      // setting.
      if (deviceSettings.isEmpty()) {
        // no device capabilities, means we rely on the scan action
        deviceSettings =
            ScanSettingsFactory.getCommonEnumMappingWithDefault(settingKey, settingClass, defaultScanSettings, deviceCapabilities);
        settingsValues.put(settingKey, deviceSettings);
      } else {
        // device capabilities
       List<? extends org.apache.commons.lang.enums.Enum> commonSettings;

       // When the action has defaults for this setting, those act as the anchor; otherwise the
       // device list is its own anchor. An empty anchor also falls back to the device list.
       if (defaultScanSettings.has(settingClass)) {
         // there are corresponding default scan action settings for these
         commonSettings =
             ScanSettingsFactory.getCommonEnumMappingWithDefault(settingKey, settingClass, defaultScanSettings, deviceCapabilities);
       } else {
         // no associated scan action settings
         commonSettings = deviceSettings;
       }

       if (commonSettings.isEmpty()) {
         commonSettings = deviceSettings;
       }

       int commonSize = commonSettings.size();
       // A device list longer than the anchor is cut to the anchor's size by
       // buildOverrideSettingsValues. The anchor's size is the only thing taken from it at this
       // point.
       if (deviceSettings.size() > commonSize) {
         // device supports more than what the anchor settings are
         deviceSettings = buildOverrideSettingsValues(deviceSettings, commonSettings, commonSize);
       }

       // Values that ScanSettingsFactory marks as unsupported for this key are dropped after
       // trimming.
       List<org.apache.commons.lang.enums.Enum> supportedDeviceSetting =
           deviceSettings.stream().filter(setting -> ScanSettingsFactory.isSettingSupported(settingKey, setting)).collect(Collectors.toList());
        settingsValues.put(settingKey, supportedDeviceSetting);
      }
    }

    populateFileOutputTypes(scanAction, deviceCapabilities, settingsValues);
    return settingsValues;
  }

  /**
   * Helper method that takes two lists (device settings and common settings/anchor settings) and cuts the device
   * settings down to the size of the common settings. Used by {@link #buildSettingsValues(ScanAction, ScanActionSettings, Map, long)}
   * when the device settings are larger in number than the anchor settings
   *
   * @param deviceSettings the settings that the device actually supports, as-is, in order
   * @param commonSettings the settings from the anchor to be used as "comparator" settings
   * @param commonSize the size of the "common settings", which is the effective size of the final list of settings
   * @return the device settings in device order, reduced to at most the number of anchor settings by first removing
   *         device settings not present in the anchor, then removing settings from the start of the list
   */
  private List<org.apache.commons.lang.enums.Enum> buildOverrideSettingsValues(
          final List<? extends org.apache.commons.lang.enums.Enum> deviceSettings,
          final List<? extends org.apache.commons.lang.enums.Enum> commonSettings, final int commonSize)
  {
    // start from a copy of the device capabilities
    List<org.apache.commons.lang.enums.Enum> overrideSetting = new ArrayList<>(deviceSettings);
    // Example: device [A,B,C,D] with anchor [B,D] removes A then C, giving [B,D]. With anchor
    // [X,Y], A is removed, giving [B,C]. If removing uncommon values is not enough, values are
    // removed from the front.
    List<org.apache.commons.lang.enums.Enum> uncommonDeviceCapabilities = new ArrayList<>(deviceSettings);
    uncommonDeviceCapabilities.removeAll(commonSettings);

    // extract uncommon settings values from override list
    while (overrideSetting.size() > commonSize && !uncommonDeviceCapabilities.isEmpty()) {
      overrideSetting.remove(uncommonDeviceCapabilities.removeFirst());
    }

    // any remaining settings to be removed should come from the start of the override list
    while (overrideSetting.size() > commonSize && !overrideSetting.isEmpty()) {
      overrideSetting.removeFirst();
    }

    return overrideSetting;
  }

  /**
   * Returns a list of Custom Paper Sizes from the device's paper size configuration.
   * @param deviceId the device ID
   * @return an optional list of paper sizes
   */
  Optional<List<PaperSizeEnum>> getCustomisedScanPaperSizeSettings(final long deviceId) {
    // The config is split on anything that is not a word character or hyphen, so "A4, Letter;A3"
    // gives three names. Unknown names are dropped, duplicates removed, and auto sizes moved to
    // the end while the rest keep their order. A blank config, or no known sizes, gives an empty
    // Optional.
    Optional<List<PaperSizeEnum>> paperSizeEnums = Optional.of(getDeviceConfig(deviceId, "ext-device.scan.paper-sizes"))
            .filter(StringUtils::isNotBlank)
            // Check corresponding paper sizes in the list
            .map(config -> Arrays.stream(config.split("[^\\w-]+"))
                    .map(PaperSizeEnum::getEnum)
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(this::comparePaperSizes)
                    .collect(Collectors.toList()))
            .filter(list -> !list.isEmpty());
    return paperSizeEnums;
  }

  private int comparePaperSizes(final PaperSizeEnum p1, final PaperSizeEnum p2)
  {
    // Only auto against non-auto is ordered. Auto sizes sort after the rest, and all other pairs
    // compare equal, so the stable sort keeps the configured order.
    if (p1.isAutoPaperSize() && p2.isAutoPaperSize())
    {
      return 0;
    }
    if (p1.isAutoPaperSize() && !p2.isAutoPaperSize())
    {
      return 1;
    }
    if (!p1.isAutoPaperSize() && p2.isAutoPaperSize())
    {
      return -1;
    }
    return 0;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  Map<Class<? extends Enum>, Enum> getDefaultScanSettingOverridesForDevice(final long deviceId)
  {
    var overrides = new HashMap<Class<? extends Enum>, Enum>();

    var defaultPaperSizeValue = getDeviceConfig(deviceId, "ext-device.scan.default-paper-size");

    Optional.of(defaultPaperSizeValue).map(PaperSizeEnum::getEnum);

    // The default paper size override is added only when the setting is non-blank and names a
    // known size. An unknown name maps to null and is skipped.
    Optional.of(getDeviceConfig(deviceId, "ext-device.scan.default-paper-size"))
        .filter(StringUtils::isNotBlank)
        .map(PaperSizeEnum::getEnum)
        .ifPresent(defaultPaperSize -> overrides.put(PaperSizeEnum.class, defaultPaperSize));

    return overrides;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Map<String, String> buildSettingFieldLabels(
      Locale locale,
      @Nullable Map<String, List<? extends Enum>> deviceCapabilities)
  {
    if (deviceCapabilities == null)
    {
      return Collections.emptyMap();
    }

    Map<String, String> settingFieldLabels = new HashMap<>();
    for (Map.Entry<String, Class<? extends Enum>> entry :
        ScanSettingsFactory.getJobSettingsEnumClassMapping().entrySet())
    {
      String settingKey = entry.getKey();
      Class<? extends Enum> settingClass = entry.getValue();

      List<? extends Enum> deviceKeyCapabilities = deviceCapabilities.get(settingKey);
      // Labels are produced for settings the device reports values for, and for mandatory settings
      // even when the device reports none.
      if ((deviceKeyCapabilities != null && !deviceKeyCapabilities.isEmpty())
          || ScanSettingsFactory.isMandatorySetting(settingClass))
      {
        String className = settingClass.getSimpleName();
        String label =
            Messages.getString(
                this.getClass(), locale, "ExtDeviceIntegrationAPI.scan.settings." + className);
        settingFieldLabels.put(settingKey, label);
      }
    }
    return settingFieldLabels;
  }

  @Override
  public boolean hasIntegratedScanActions(long deviceId, String userName, boolean enabledOnly)
  {
    // True when at least one scan action visible on this device for the user is enabled. The full
    // visibility filtering runs each time.
    List<BasicScanAction> result = getIntegratedScanActions(deviceId, userName, null);
    return result.stream().anyMatch(_enabled_scan_action);
  }

  public boolean isIntegratedScanningEnabled(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.isIntegratedScanningEnabled(deviceId);
  }

  public String getScanRuntimeWebDavRootDirectory(
      com.papercut.server.lang.service.ConfigManager configManager)
  {
    // The argument is cast to the internal ConfigManager type, so any other implementation of the
    // interface throws ClassCastException.
    return ScanJobUtils.getRuntimeWebDavDirectory((ConfigManager) configManager);
  }

  /**
   * Argument, scanning and file-type errors throw inside the try, so they end up in the generic
   * catch. The caller receives an ERROR response saying "Unable to create a scan job" rather than
   * an exception.
   */
  @Override
  public IntegratedScanResponse integratedScanJobStarted(
      long deviceId,
      String userName,
      long scanActionId,
      Set<ScanJobField> fields,
      ScanJobSettings<String> jobSettings,
      @Nullable Long sharedAccountId)
  {
    try
    {
      // Rejects negative ids, a blank user, and null fields or settings. The exception is caught
      // below and turned into an ERROR response.
      if (deviceId < 0
          || StringUtils.isBlank(userName)
          || scanActionId < 0
          || fields == null
          || jobSettings == null)
      {
        throw new ServiceException(
            "Handling of integratedScanJobStarted failed, illegal argument values: {deviceId="
                + deviceId
                + ", userName="
                + userName
                + ", scanActionId="
                + scanActionId
                + ", fields="
                + fields
                + ", jobSettings="
                + jobSettings
                + "}");
      }

      if (!isIntegratedScanningEnabled(deviceId))
      {
        logger.warn(
            "Handling integratedScanJobStarted failed, device doesn't support integrated scanning, deviceId: {}",
            deviceId);
        throw new ServiceException("Handling integratedScanJobStarted failed");
      }

      // The job's file type is mapped to the device-side type, and that name must resolve to a
      // MIME type.
      String mfdFileType = FileTypeEnum.getEnum(jobSettings.getFileType()).getMfdType().getName();
      MimeType mimeType = resolveMimeType(mfdFileType);
      if (mimeType == null)
      {
        throw new ServiceException("file type not supported: " + mfdFileType);
      }

      Locale locale = getUserLocale(deviceId);

      // A non-null validation message from the advanced scan action check goes back to the device
      // as an ERROR response with that text.
      String validationMessage =
          scanActionManager.validateAdvancedScanActionUserInput(scanActionId, fields, locale);
      if (validationMessage != null)
      {
        return new IntegratedScanResponse(
            null, IntegratedScanResponse.Status.ERROR, validationMessage);
      }

      var accountName = getAccountName(sharedAccountId, locale);

      // Fields are copied into a set sorted by the scan field comparator, so the job receives them
      // in a fixed order whatever order the device sent.
      Set<ScanJobField> sortedFields = Sets.newTreeSet(ScanFieldComparatorsFactory.scanJobField());
      sortedFields.addAll(fields);

      String scanJobId =
          scanJobManager.createJob(
              userName,
              locale,
              deviceId,
              scanActionId,
              sortedFields,
              jobSettings,
              accountName);

      return new IntegratedScanResponse(scanJobId, IntegratedScanResponse.Status.SUCCESS, "");
    }
    catch (OfflineServiceException e)
    {
      // A localized, non-blank offline-service message is passed back to the device. Otherwise a
      // generic message is used.
      String exceptionMessage = e.getMessage();
      String message =
          (e.isLocalized() && StringUtils.isNotBlank(exceptionMessage))
              ? exceptionMessage
              : "Unable to create a scan job";
      logger.error("Unable to create scan job", e);
      return new IntegratedScanResponse(null, IntegratedScanResponse.Status.ERROR, message);
    }
    catch (Exception e)
    {
      logger.error("Unable to create scan job", e);
      return new IntegratedScanResponse(
          null, IntegratedScanResponse.Status.ERROR, "Unable to create a scan job");
    }
  }

  @Nullable
  private static MimeType resolveMimeType(String mfdFileType)
  {
    MimeType mimeType = MimeTypeUtils.getMimeTypeFromFileExtension(mfdFileType);
    if (mimeType == null && StringUtils.lowerCase(mfdFileType).equals("t\u0131ff"))
    {
      mimeType = MimeTypeUtils.getMimeTypeFromFileExtension("tiff");
      logger.debug("The file type contained Turkish characters, default to TIFF");
    }
    return mimeType;
  }

  private String getAccountName(@Nullable Long sharedAccountId, Locale locale)
  {
    if (sharedAccountId != null)
    {
      // A shared account id must resolve to a shared account, or ServiceException is thrown.
      // Without an id, the localized personal-account label is used.
      var sharedAccount = getSharedAccountById(sharedAccountId);
      if (sharedAccount == null)
      {
        throw new ServiceException("Unknown account id: " + sharedAccountId);
      }
      return sharedAccount.getAccountFullName();
    }
    else
    {
      return Messages.getString(
          ExtDeviceIntegrationAPI.class,
          locale,
          "ExtDeviceIntegrationAPI.scan.account.personal");
    }
  }

  @Override
  public void integratedScanJobUpdated(String scanJobId, ScanJobSettings<String> jobSettings)
  {
    scanJobManager.updateJob(scanJobId, jobSettings);
  }

  @Override
  public void integratedScanJobCompleted(String scanJobId, JobCompleteRequest jobCompleteRequest)
  {
    scanJobManager.completeJob(scanJobId, jobCompleteRequest.getReason());
  }

  public IntegratedScanResponse integratedScanJobAttachFile(String scanJobId, byte[] data)
  {
    try
    {
      // Only ServiceException is turned into an ERROR response. Other exceptions propagate to the
      // caller.
      String filename = scanJobManager.addFile(scanJobId, new ByteArrayInputStream(data));
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.SUCCESS, "File attached: " + filename);
    }
    catch (ServiceException se)
    {
      logger.error("Unable to add file for scan job id: {}", scanJobId, se);
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.ERROR, se.getMessage());
    }
  }

  @Override
  public IntegratedScanResponse integratedScanJobAttachFile(
      final String scanJobId, final InputStream stream)
  {
    try
    {
      String filename = scanJobManager.addFile(scanJobId, stream);
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.SUCCESS, "File attached: " + filename);
    }
    catch (ServiceException se)
    {
      logger.error("Unable to add file for scan job id: {}", scanJobId, se);
      return new IntegratedScanResponse(
          scanJobId, IntegratedScanResponse.Status.ERROR, se.getMessage());
    }
  }

  @Override
  public String getIntegratedScanJobStatus(String scanJobId)
  {
    try
    {
      // Any failure, including an unknown job id, is logged and returned as "".
      return scanJobManager.getStatus(scanJobId).toString();
    }
    catch (Exception e)
    {
      logger.error("Unable to get integrated scan job status", e);
      return "";
    }
  }

  public ScanJobSettings<String> createScanJobSettingsFromStringMap(
      Map<String, String> settingsMap)
  {
    return ScanSettingsFactory.fromStringMap(settingsMap);
  }

  @Override
  public void setUserLocale(long deviceId, Locale locale)
  {
    extDeviceStateManager.setUserLocale(deviceId, locale);
  }

  public Locale getUserLocale(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.getUserLocale(deviceId);
  }

  public void setUserDefaultLocale(String username, Locale locale)
  {
    userManager.getUser(username).getAttributes().setString("user-default-locale", locale.toString());
  }

  @Override
  @Nullable
  public Locale getUserDefaultLocale(String username)
  {
    Optional<String> locale = userManager.getUser(username).getAttributes().getString("user-default-locale");
    return locale.map(LocaleUtils::getLocaleFromString).orElse(null);
  }

  public boolean isUseModernUi(Long deviceId)
  {
    String uiThemeStr;
    if (deviceId == null)
    {
      // A null device id reads the global theme. A blank or GLOBAL device value also uses the
      // global theme, which defaults to DEFAULT. Every value other than CLASSIC, compared
      // case-insensitively, means the modern UI.
      uiThemeStr = configManager.getString("ext-device.ui.theme", "DEFAULT");
    }
    else
    {
      String deviceUiThemeStr = getDeviceConfig(deviceId, "ext-device.ui.theme");
      if (StringUtils.isBlank(deviceUiThemeStr) || "GLOBAL".equalsIgnoreCase(deviceUiThemeStr))
      {
        uiThemeStr = configManager.getString("ext-device.ui.theme", "DEFAULT");
      }
      else
      {
        uiThemeStr = deviceUiThemeStr;
      }
    }
    return !ExtDeviceUIThemeEnum.CLASSIC.getName().equalsIgnoreCase(uiThemeStr);
  }

  public boolean isLanguageSelectionEnabled(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.isLanguageSelectionEnabled(deviceId);
  }

  public List<Locale> getLanguageSelectionLocales(long deviceId)
  {
    return extDeviceIntegrationAPIOperations.getLanguageSelectionLocales(deviceId);
  }

  private int getMaxAccountsToReturn()
  {
    return configManager.getIntegerWithDefault("ext-device.max-accounts-returned", -1);
  }

  private int getAccountLimit(final int limit)
  {
    // Example: with the configured limit at -1, a caller limit of 20 is used unchanged. With 50
    // configured, 20 stays 20, but 0 or 200 becomes 50.
    int configLimit = getMaxAccountsToReturn();
    if (configLimit <= 0)
    {
      return limit;
    }
    if (limit > 0 && limit <= configLimit)
    {
      return limit;
    }
    logger.debug(
        "Overriding provided search limit of {} with configured limit: {}", limit, configLimit);
    return configLimit;
  }

  public String getCopyDocumentName()
  {
    return ExtDeviceUtils.getCopyDocumentName();
  }

  public String getFaxDocumentName(final String faxNumber)
  {
    return ExtDeviceUtils.getFaxDocumentName(faxNumber);
  }

  public String getScanDocumentName(final String destination)
  {
    return ExtDeviceUtils.getScanDocumentName(destination);
  }

  @Override
  public boolean isPrintReleaseEnabled(final long deviceId)
  {
    return extDeviceIntegrationAPIOperations.isPrintReleaseEnabled(deviceId);
  }

  public boolean isAccountSelectionRequired(final String username, final long deviceId)
  {
    return getUserAccountSelectionOptions(username, deviceId).isAccountSelectionRequired();
  }

  @Override
  public boolean isAccountConfirmationEnabled(final long deviceId)
  {
    // Any value not starting with N after trimming and upper-casing enables confirmation. For
    // example, "no" disables it and "" enables it.
    return !getDeviceConfig(deviceId, "system.account-confirmation")
        .trim()
        .toUpperCase()
        .startsWith("N");
  }

  public boolean isReleaseAllEnabled(final long deviceId)
  {
    // Only the exact value N, in any case, disables release-all. "No" or a blank value leaves it
    // enabled.
    return !"N".equalsIgnoreCase(getDeviceConfig(deviceId, "system.allow-release-all"));
  }

  public CurrencyFormatSymbols getCurrencyFormatSymbols(final Locale locale)
  {
    return creditUtilities.getCurrencyFormatSymbols();
  }

  public boolean isDeviceRegistered(final long deviceId)
  {
    return extDeviceStateManager.isDeviceRegistered(deviceId);
  }

  @Override
  public <T extends Device> Optional<T> findDevice(final long deviceId, final Class<T> deviceClass)
  {
    return extDeviceStateManager.findDevice(deviceId, deviceClass);
  }

  public long countDevicesByType(Predicate<String> filter)
  {
    var printerFilter = new PrinterFilter();
    printerFilter.setDeleted(false);
    // Counts non-deleted devices whose device type name passes the filter. At most the first
    // 100,000 devices returned by findBasicDevices are considered.
    return printerManager.findBasicDevices(printerFilter, null, true, 0, 100_000).stream()
        .map(BasicPrinter::getDeviceType)
        .map(DeviceType::getName)
        .filter(filter)
        .count();
  }

  @Override
  @Nullable
  public Map<String, List<? extends Enum>> getDeviceCapabilities(final long deviceId)
  {
    return extDeviceStateManager.getDeviceCapabilities(deviceId);
  }

  @Nullable
  private List<Long> getSharedAccountsWhitelist(final Long deviceId, final long userId)
  {
    // May return null. Callers pass that straight on to the account queries.
    return extDeviceLoginScriptManager.getSharedAccountsWhitelist(deviceId, userId);
  }

  private void initialiseDeviceLoginScriptsAndRunLoginHooks(
      final long deviceId, final long userId)
  {
    extDeviceLoginScriptManager.initialiseDeviceScripts(deviceId, userId);
    extDeviceLoginScriptManager.runDeviceScriptLoginHooks(deviceId, userId);
  }

  private void initialiseJobScriptsAndRunJobHooks(
      final long deviceId, final long userId, final PrinterUsageLog usageLog)
  {
    extDeviceJobScriptManager.initialiseDeviceJobScripts(deviceId, userId, usageLog);
    extDeviceJobScriptManager.runDeviceJobScriptHooks(deviceId, userId, usageLog);
  }

  public GrowsIconInfoResponse getLocalizedGrowsIconInfoForLogin(Locale locale)
  {

    // Returns null when the login-page icon is disabled. Otherwise growsManager supplies the
    // localized icon info.
    if (!configManager.getBoolean("system.grows.enable-device-login-icon"))
    {
      logger.debug("The PaperCut Grows Icon is not enabled for login page.");
      return null;
    }

    return growsManager.getGrowsIconInfo(locale);
  }

  public boolean getAllowCreateNewIdPinConfig()
  {
    return configManager.getBoolean("ext-device.allow-new-pin-for-id-num", true);
  }

  @Override
  public List<TableOptionRow> getScanActionTableOptionRows(
      long scanActionId, String fieldId, String filter)
  {
    logger.debug("Getting table option rows for ScanAction ID: {}", scanActionId);

    ScanAction scanAction = scanActionManager.getScanActionById(scanActionId);
    if (scanAction == null)
    {
      throw new ServiceException(
          "Could not locate the specified scan action, scanActionId=" + scanActionId);
    }

    Capture capture = scanActionManager.getCaptureDefinition(scanAction);
    if (capture == null)
    {
      throw new ServiceException(
          "Unable to retrieve scan action template, scanActionId=" + scanActionId);
    }

    Field field =
        capture.getAllFields().stream()
            .filter(f -> f.getId().equals(fieldId))
            .findFirst()
            .orElseThrow(
                () ->
                    new ServiceException(
                        "Specified field is unknown, scanActionId="
                            + scanActionId
                            + ", fieldId="
                            + fieldId));

    // Only CSV, DROPDOWN and USERS sources are supported. Other sources throw ServiceException,
    // and so does a field that is not a table option.
    if (field instanceof TableOptionTemplate template)
    {
      if (!TableOptionSource.CSV.equals(template.getSourceEnum())
          && !TableOptionSource.DROPDOWN.equals(template.getSourceEnum())
          && !TableOptionSource.USERS.equals(template.getSourceEnum()))
      {
        throw new ServiceException("Unsupported table option source type.");
      }

      // On a site server, templates that are not site-server friendly are read
      // through the table option manager instead of the factory
      if (ServerConfig.getInstance().getServerType().isSite()
          && !ScanTableOptionManager.isTemplateSiteServerFriendly(template))
      {
        // On a site server, templates that are not site-server friendly are read through
        // scanTableOptionManager. Every other case uses the factory's wrapper, with the same
        // filter applied.
        return scanTableOptionManager.getRows(
            template.getSource(), template.getData(), filter);
      }

      var tableOptionWrapper = tableOptionFactory.get(template);
      return tableOptionWrapper.getRows(filter);
    }

    throw new ServiceException(
        "Specified field is not of type table option, scanActionId="
            + scanActionId
            + ", fieldId="
            + fieldId);
  }

}

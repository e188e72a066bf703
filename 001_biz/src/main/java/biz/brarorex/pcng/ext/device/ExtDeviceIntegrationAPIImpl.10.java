package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.util.ScanEventRetrofitUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.ext.device.TransactionUserAccountDetails;
import com.papercut.server.lang.ext.device.ValueLoaderTransactionDetails;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

    private ApplicationContext _applicationContext;

    // Injected dependencies
    private ConfigManager configManager; // Global Config Manager.
    private ApplicationLogManager applicationLogManager;
    private JobEventManager jobEventManager;
    private ServerManager serverManager;
    private ScanActionManager scanActionManager;
    private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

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

        /**
         * Balance and escrow amount are fixed here as given and cannot change afterwards.
         */
        EscrowTransactionDetailsImpl(final String escrowTransactionId, final String userName,
                final List<Long> accountIdsToCharge, @Nullable final Long sharedAccountId,
                final long deviceId, final String deviceName, final double balance, final double escrowAmount) {
            // The start time is taken when the details object is built, not when the transaction
            // is later recorded.
            _startTime = System.currentTimeMillis();
            _escrowTransactionId = escrowTransactionId;
            _userName = userName;
            // The list is kept as passed in, so later changes by the caller show through this
            // object.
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
            // The start time is shown as a Date for readability. The charged account list is
            // printed as held.
            return ObjectUtils.createToStringBuilder(this).append("txnId", _escrowTransactionId).append("user",
                    _userName).append("sharedAccountId", _sharedAccountId).append("balance", _balance).append("escrowAmount",
                    _escrowAmount).append("deviceId", _deviceId).append("deviceName", _deviceName).append("startTime",
                    new Date(_startTime)).append("chargedAccountIds", _chargedAccountIds).toString();
        }
    }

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
            // A successful transaction has an empty error description, not null.
            _errorDescription = "";
        }

        /**
         * The error form carries only the description. It has an empty transaction ID, zero
         * starting balance, a null user name and device ID 0.
         */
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

    private static class TransactionRecord implements Serializable {
        private static final long serialVersionUID = -3646035810534654525L;

        private TransactionUserAccountDetails _details;
        @Nullable
        private Long _completionTime;

        /**
         * A null completion time means no completion has been recorded. The one-argument
         * constructor starts records that way.
         */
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

    private static class TransactionCache implements Serializable {

        private static final long serialVersionUID = 6817281189764632015L;

        /**
         * Keyed by transaction begin time, so two transactions that begin in the same millisecond
         * share one slot. The later one overwrites the earlier.
         */
        private Cache<Long, TransactionRecord> _cache = newCache();

        @Override
        public String toString() {
            ToStringBuilder tsb = ObjectUtils
                    .createToStringBuilder(this)
                    .append("cache", _cache.asMap());
            return tsb.toString();
        }

        public List<Long> getBeginTimes() {
            // Returns a copy of the keys at call time. Later puts or expiries do not change the
            // returned list.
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
            // Guava caches are not serializable, so only a snapshot of the current entries is
            // written, as an immutable map. Entries that expire while the snapshot is taken are
            // left out.
            ImmutableMap<Long, TransactionRecord> map = _cache.getAllPresent(_cache.asMap().keySet());
            out.writeObject(map);
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            final Map<Long, TransactionRecord> map = (Map<Long, TransactionRecord>) in.readObject();
            // A fresh cache is built on read. Each entry's four-hour expiry restarts from this
            // putAll, not from the time it was first written.
            _cache = newCache();
            _cache.putAll(map);
        }

        private static Cache<Long, TransactionRecord> newCache() {
            // An entry expires four hours after its last write. A put with an existing begin time
            // replaces that record and restarts its expiry.
            return CacheBuilder.newBuilder().expireAfterWrite(4, TimeUnit.HOURS).build();
        }
    }

    @Override
    public Object getService(String serviceName) {

        // This works only after Spring has called setApplicationContext. Spring's getBean throws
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
        // Cost model lookup is delegated. User name and shared account may each be null.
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
        // The initial capacity is only a sizing hint. The list grows for more jobs and is empty
        // when no job qualifies.
        final List<PrinterUsageLog> printLogs = new ArrayList<PrinterUsageLog>(10);

        for (JobDetails jd : jobDetails) {
            if (jd instanceof ScanJobDetails) {
                final ScanJobDetails scanJobDetails = ((ScanJobDetails) jd);

                // Scan jobs with zero or negative pages produce no usage log and no charge.
                if (scanJobDetails.getPages() > 0) {

                    final PrinterUsageLog usageLog = PrinterUsageLog
                            .forScanJob(device, user, chargedAccount, associatedAccount, usageDate, false, comment,
                                    invoiced, 1);

                    usageLog.setPaperSize(
                            scanJobDetails.getPaperSizeEnum(), scanJobDetails.getPaperSizeHeightMM(),
                            scanJobDetails.getPaperSizeWidthMM(), false);
                    // The colour count comes from the device and is marked as an estimate on the
                    // next line.
                    usageLog.setPageCounts(scanJobDetails.getColorPages(), scanJobDetails.getPages());
                    usageLog.setColorPagesEstimated(true); // Set all scan logs to estimated since we can't always rely on color
                                                           // detection, broken devices etc.
                    usageLog.setDuplexPages(0);
                    // Do escrow-specific match for transaction
                    final JobEventStore eventStore = JobEventStore.getInstance();
                    // This runs before the cost is calculated, so the cost sees any change the
                    // match makes to the log.
                    ScanEventRetrofitUtils.matchPrinterUsageLogForEscrowTransactions(eventStore, usageLog, scanActionManager);

                    final double cost = calculateScanCostFromPrintLog(usageLog, device, user);

                    usageLog.setCosts(cost);

                    // The derived scan document name is passed as a lambda, with the override
                    // passed first.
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

                // Fax jobs with zero or negative pages produce no usage log and no charge.
                if (faxJobDetails.getPages() > 0) {
                    final PrinterUsageLog usageLog = PrinterUsageLog
                            .forFaxJob(device, user, chargedAccount, associatedAccount, usageDate, false, comment, invoiced, 1);
                    usageLog.setPaperSize(
                            faxJobDetails.getPaperSizeEnum(), faxJobDetails.getPaperSizeHeightMM(),
                            faxJobDetails.getPaperSizeWidthMM(), false);
                    // Fax pages are always recorded as grayscale, so the colour count is zero.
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
        double cost = device.getScanCostModel().calculateCost(event, applicationLogManager, configManager);

        logger.debug("Scan cost: {} Copier: {} Details: {}", cost, device.getDisplayName(), log);

        cost = applyCostAdjustment(log, user, cost);

        // The clamp runs after the adjustment, so an adjustment that drives the cost below zero is
        // also caught. For example, -0.25 becomes 0.0 and a warning is logged.
        if (cost < 0.0) {
            logger.warn("Scan costs calculated as negative: {} for device: {}. Setting cost to 0.0", cost, device.getDisplayName());
            cost = 0.0;
        }

        return cost;
    }

    private double calculateFaxCostFromPrintLog(final PrinterUsageLog log, final Printer device, final User user) {
        final PrintEvent event = ServiceUtils.createPrintEvent(log);
        double cost = device.getFaxCostModel().calculateCost(event, applicationLogManager, configManager);

        logger.debug("Fax cost: {} Copier: {} Details: {}", cost, device.getDisplayName(), log);

        cost = applyCostAdjustment(log, user, cost);

        // The clamp follows the adjustment, as for scans. A negative result is logged and charged
        // as 0.0.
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
        // This starts as empty rather than null, so a missing site server record still falls
        // through to the blank check and auto-detection.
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

            // When the record is missing, the address stays empty and auto-detection is tried
            // below.
            if (server == null) {
                logger.warn("Site server record not found for UUID: {}", uuid);
            } else {
                // Get the network address from the server table record
                serverNetAddress = server.getNetworkAddress();
            }
        }

        // Check if above operations have returned a value. If not try auto-detect.
        if (StringUtils.isBlank(serverNetAddress)) {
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

        // This can be blank when neither the configured address nor auto-detection yields one. The
        // error is only logged, not thrown.
        return serverNetAddress;
    }

    public void registerScanJobInJobEventStore(final String username, final String deviceId, final String papercutJobId,
            final List<String> deviceJobIds) {
        // An empty list registers nothing in the store.
        if (deviceJobIds.isEmpty()) {
            logger.debug("The list of device job IDs contains no values.");
            return;
        }

        // All identities for this call are stored under one user and device pair.
        final JobEventStore.UserDevicePair udp = new JobEventStore.UserDevicePair(username, deviceId);

        // Create a List of JobIdentity - this will pair together the deviceJobId and papercut jobId
        final List<JobEventStore.ScanJobIdentity> scanJobIdentities = new ArrayList<JobEventStore.ScanJobIdentity>();
        for (final String deviceJobId : deviceJobIds) {
            // The lookup depends only on papercutJobId, so every device job ID gets the same scan
            // action ID. It is null when the store holds no scan job under that ID.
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
        // The port comes from this server's own config, not from the server record used for the
        // network address.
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
            String uID = getUidFromJobName(jobName);
            // With the check enabled, a name too short to hold a UID is logged and skipped. No
            // hardware check is recorded for it.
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
        // The UID is the first 40 characters of the job name. A 45-character name yields its first
        // 40 characters, a 39-character name yields null, and a null name throws.
        if (jobName.length() < 40) {
            return null;
        }
        else {
            return jobName.substring(0, 40);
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
        // Without fax support on the device type, every fax action is hidden before the device is
        // looked up.
        if (deviceFaxSupport == ExtDeviceType.FaxSupport.NO_FAX) {
            logger.debug("No built-in fax support for this device: {}, for action: {}", deviceId, scanAction);
            return false;
        }

        // Get the device
        final Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

        // A basic-provider action is hidden only when the device has advanced fax enabled and
        // basic fax disabled. Either condition alone leaves it visible.
        if (FaxProviderManager.isBasicProvider(provider) && device.getAttribDeviceScanToFaxAdvancedEnabled() && device
                .getAttribDeviceScanToFaxBasicDisabled()) {
            logger.debug("No basic fax support enabled for this device: {}, for action: {}", deviceId, scanAction);
            return false;
        }

        // Do not show certain actions based on device capabilities and settings
        if (FaxProviderManager.isAdvancedProvider(provider)) {
            // Advanced-provider actions are hidden on basic-fax device types, and on advanced-fax
            // device types only while advanced fax is disabled on the device. Any other support
            // value leaves them visible.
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

        // This is reached when no rule above hides the action, including for providers that are
        // neither basic nor advanced.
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
        // Fax actions return before the device lookup, so they are never hidden by this check.
        if (ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
            return false;
        }
        final Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        // The same basic-disabled attribute that hides basic fax actions in showFaxAction also
        // hides standard-mode scan actions here.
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
        final ExtDeviceType.FaxSupport deviceFaxSupport = devType.supportsScanToFax(configManager);

        // If not device with advanced scan/fax capability, no advanced scanning
        if (deviceFaxSupport != ExtDeviceType.FaxSupport.ADVANCED_FAX) {
            logger.debug("This device, {}, does not support advanced scanning", deviceId);
            return false;
        }

        // The device is looked up only after the type check passes.
        final Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

        if (!device.getAttribDeviceScanToFaxAdvancedEnabled()) {
            logger.debug("Advanced scan action is not enabled for this device: {}", deviceId);
            return false;
        }

        return true;
    }
}

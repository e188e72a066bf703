/*
 * Implements the external device integration API over Spring-managed services: every service
 * getter fetches its bean by name from the stored ApplicationContext, so setApplicationContext
 * must run before any of them. getJobCostModel returns a device's scan or fax cost model with its
 * per-page rates passed through applyCostAdjustment for a user and optional shared account. The
 * two private builders turn a list of job details into PrinterUsageLog records, one per scan or
 * fax entry with pages, and price each one through the matching calculate method. That method
 * prices a PrintEvent derived from the log, adjusts the result and clamps it at zero. The two
 * nested classes only carry escrow and value loader transaction data.
 */
package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.JobCostModel;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterTonerManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ExtDeviceIntegrationAPIImpl extends ServiceBase implements ExtDeviceIntegrationAPI,
        ApplicationContextAware {

    /**
     * One logger shared by all instances; it takes the debug cost traces and the warnings when a
     * computed cost is clamped to zero.
     */
    private static final Log logger = LogFactory.getLog(ExtDeviceIntegrationAPIImpl.class);

    /**
     * Struct-like class used to store details of escrowed transactions.
     */
    public static class EscrowTransactionDetailsImpl implements EscrowTransactionDetails {

        /**
         * Taken once at construction, in milliseconds since the epoch; being final, it cannot be
         * reset, unlike the value loader variant's start time.
         */
        private final long _startTime = System.currentTimeMillis();

        private final String _escrowTransactionId;
        private final String _userName;
        /**
         * The constructor stores the caller's list reference as is, so later changes to that list
         * show through getChargedAccountIds.
         */
        private final List<Long> _chargedAccountIds;
        /**
         * Boxed so it can be null when no shared account is involved.
         */
        private final Long _sharedAccountId;
        private final long _deviceId;
        private final double _escrowAmount;
        private final double _balance;
        /**
         * Boxed Long, so it may be null if the caller passes none.
         */
        private final Long _escrowAcctTxnId;

        /**
         * The parameter order puts balance before escrowAmount, the reverse of the field order, so
         * callers passing two doubles must keep that order or the values swap silently.
         */
        public EscrowTransactionDetailsImpl(String escrowTransactionId, String userName,
                List<Long> accountIdsToCharge, Long sharedAccountId, long deviceId, double balance,
                double escrowAmount, Long escrowAcctTxnId) {

            _escrowTransactionId = escrowTransactionId;
            _userName = userName;
            _chargedAccountIds = accountIdsToCharge;
            _sharedAccountId = sharedAccountId;
            _deviceId = deviceId;
            _balance = balance;
            _escrowAmount = escrowAmount;
            _escrowAcctTxnId = escrowAcctTxnId;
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

        @Override
        public List<Long> getChargedAccountIds() {
            return _chargedAccountIds;
        }

        @Override
        public Long getSharedAccountId() {
            return _sharedAccountId;
        }

        @Override
        public String getUserName() {
            return _userName;
        }

        @Override
        public long getDeviceId() {
            return _deviceId;
        }

        @Override
        public long getStartTime() {
            return _startTime;
        }

        public Long getEscrowAcctTxnId() {
            return _escrowAcctTxnId;
        }

        @Override
        public String toString() {
            // Includes every field, including the start time, in the string built by
            // ObjectUtils.createToStringBuilder.
            return ObjectUtils.createToStringBuilder(this).append("txnId", _escrowTransactionId)
                    .append("user", _userName).append("balance", _balance).append("deviceId", _deviceId)
                    .append("startTime", _startTime).append("chargedAccountIds", _chargedAccountIds)
                    .append("escrowAmount", _escrowAmount).append("escrowAcctTxnId", _escrowAcctTxnId)
                    .append("sharedAccountId", _sharedAccountId).toString();
        }

    }

    /**
     * Struct-like class used to store details about value loader transactions.
     */
    static class ValueLoaderTransactionDetailsImpl implements ValueLoaderTransactionDetails {

        /**
         * Defaults to construction time, but unlike the escrow class it is not final and
         * setStartTime can replace it.
         */
        private long _startTime = System.currentTimeMillis();
        private String _transactionId;
        private String _userName;
        private long _deviceId;
        private double _startingBalance;
        private String _errorDescription;

        /**
         * Constructor called for a successful start of a transaction.
         */
        protected ValueLoaderTransactionDetailsImpl(String transactionId, long deviceId, String userName, double startingBalance) {

            // Success path: every field except the error description comes from the caller.
            _transactionId = transactionId;
            _userName = userName;
            _deviceId = deviceId;
            _startingBalance = startingBalance;
            // The success constructor sets an empty description, whereas the error constructor
            // below stores the supplied text.
            _errorDescription = "";
        }

        /**
         * Constructor used to create an "error" version of the transaction details, carrying only the error description.
         */
        public ValueLoaderTransactionDetailsImpl(String errorDescription) {

            // Only the transaction id, balance and description are set here; the user name stays
            // null and the device id stays 0 from the field defaults.
            _transactionId = "";
            _startingBalance = 0;
            _errorDescription = errorDescription;
        }

        @Override
        public final long getDeviceId() {
            return _deviceId;
        }

        /**
         * Setters allow every field to change after construction, so a details object is mutable
         * and its getters reflect the last set value.
         */
        public final void setDeviceId(long deviceId) {
            _deviceId = deviceId;
        }

        @Override
        public final String getErrorDescription() {
            return _errorDescription;
        }

        public final void setErrorDescription(String errorDescription) {
            _errorDescription = errorDescription;
        }

        @Override
        public final double getStartingBalance() {
            return _startingBalance;
        }

        public final void setStartingBalance(double startingBalance) {
            _startingBalance = startingBalance;
        }

        @Override
        public final long getStartTime() {
            return _startTime;
        }

        /**
         * Overrides the construction-time stamp, for example when the caller needs a different
         * start time than object creation.
         */
        public final void setStartTime(long startTime) {
            _startTime = startTime;
        }

        @Override
        public final String getTransactionId() {
            return _transactionId;
        }

        public final void setTransactionId(String transactionId) {
            _transactionId = transactionId;
        }

        @Override
        public final String getUserName() {
            return _userName;
        }

        public final void setUserName(String userName) {
            _userName = userName;
        }

        @Override
        public String toString() {
            // The summary leaves out the error description and the start time, so an error
            // instance prints mostly empty or default values.
            return ObjectUtils.createToStringBuilder(this).append("txnId", _transactionId).append("user", _userName)
                    .append("deviceId", _deviceId).append("startingBalance", _startingBalance).toString();
        }

    }

    /**
     * Assigned only by setApplicationContext; until then it is null and every service getter below
     * would fail.
     */
    private ApplicationContext _applicationContext;

    /**
     * Utility method to extract device target printer names from the configured devices
     * 
     * @return a List of devices to release on, empty List if no targets specified
     */
    private List<String> getTargetQueuesForRelease(long deviceId) {

        // Starts empty and is returned empty when the device lists no usable release targets.
        List<String> targetPrintersAsStrings = new ArrayList<String>();

        // Reads the device's configured release target IDs from its Printer record.
        Printer dev = getPrinterManager().getPrinterById(deviceId);
        List<Long> targetPrinters = dev.getExtDeviceReleasesOnIds();
        for (Long targetID : targetPrinters) {
            // Null entries in the ID list are skipped instead of being looked up.
            if (targetID == null) {
                continue;
            }

            Printer targetPrinter = getPrinterManager().getPrinterById(targetID);
            // Only existing, non-deleted printers contribute, and their display names come out in
            // the same order as the IDs; for IDs [3, null, 7] where 7 is deleted, the result holds
            // only printer 3's name.
            if (targetPrinter != null && !targetPrinter.isDeleted()) {
                targetPrintersAsStrings.add(targetPrinter.getDisplayName());
            } else {
                logger.debug("Unknown or invalid device target printer with ID: " + targetID);
                continue;
            }
        }

        return targetPrintersAsStrings;
    }

    @Override
    public Object getService(String serviceName) {
        // Returns whatever bean the context holds under that name, untyped, so the caller must
        // cast.
        return _applicationContext.getBean(serviceName);
    }

    public PrinterManager getPrinterManager() {
        // Each getter asks the context for the bean on every call instead of caching it, so the
        // result always follows the current context.
        return (PrinterManager) _applicationContext.getBean("printerManager", PrinterManager.class);
    }

    public ExtDeviceManager getExtDeviceManager() {
        return (ExtDeviceManager) _applicationContext.getBean("extDeviceManager", ExtDeviceManager.class);
    }

    public ConfigManager getConfigManager() {
        return (ConfigManager) _applicationContext.getBean("configManager", ConfigManager.class);
    }

    public AccountManager getAccountManager() {
        return (AccountManager) _applicationContext.getBean("accountManager", AccountManager.class);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) _applicationContext.getBean("notificationManager", NotificationManager.class);
    }

    public UserManager getUserManager() {
        return (UserManager) _applicationContext.getBean("userManager", UserManager.class);
    }

    public ReleaseStationManager getReleaseStationManager() {
        return (ReleaseStationManager) _applicationContext.getBean("releaseStationManager", ReleaseStationManager.class);
    }

    public CreditUtilities getCreditUtilities() {
        return (CreditUtilities) _applicationContext.getBean("creditUtilities", CreditUtilities.class);
    }

    @Override
    public ApplicationLogManager getApplicationLogManager() {
        return (ApplicationLogManager) _applicationContext.getBean("applicationLogManager", ApplicationLogManager.class);
    }

    public InternalUserManager getInternalUserManager() {
        return (InternalUserManager) _applicationContext.getBean("internalUserManager", InternalUserManager.class);
    }

    public AuthenticationManager getAuthenticationManager() {
        return (AuthenticationManager) _applicationContext.getBean("authenticationManager", AuthenticationManager.class);
    }

    public ExtDeviceStateManager getExtDeviceStateManager() {
        return (ExtDeviceStateManager) _applicationContext.getBean("extDeviceStateManager", ExtDeviceStateManager.class);
    }

    public PrinterTonerManager getPrinterTonerManager() {
        return (PrinterTonerManager) _applicationContext.getBean("printerTonerManager", PrinterTonerManager.class);
    }

    public TransactionHelper getTransactionHelper() {
        return (TransactionHelper) _applicationContext.getBean("transactionHelper", TransactionHelper.class);
    }

    public UserAccountConfigManager getUserAccountConfigManager() {
        return (UserAccountConfigManager) _applicationContext.getBean("userAccountConfigManager",
                UserAccountConfigManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        // Spring calls this while wiring the bean; it is the only place the context is set.
        _applicationContext = ctx;
    }

    /*
     * Methods to calculate scan and fax costs and to create print logs for scan and fax jobs.
     */

    @Override
    public JobCostModel getJobCostModel(long deviceId, String userName, Long sharedAccountId,
            JobType jobType) {

        // getPrinterForDeviceId resolves the device; its result is used below without a null
        // check.
        Printer extDevice = getPrinterForDeviceId(deviceId);

        User user = null;
        // A blank user name leaves user null, so the cost adjustments run without a user; a
        // non-blank name that is unknown throws instead.
        if (StringUtils.isNotBlank(userName)) {
            user = getUserManager().getUser(userName);
            if (user == null) {
                throw new IllegalArgumentException("User " + userName + " does not exist.");
            }
        }

        JobCostModel result = null;

        Account sharedAccount = null;
        // A null ID means no shared account; a non-null ID is looked up, and the returned account
        // is passed on without checking it.
        if (sharedAccountId != null) {
            sharedAccount = getAccountManager().getAccountById(sharedAccountId);

        }

        // Only SCAN and FAX are handled; any other job type throws, and a null jobType throws a
        // NullPointerException when the switch evaluates it.
        switch (jobType) {
        case SCAN:
            // If the device does not offer the scanner function, result stays null and the method
            // returns null rather than throwing.
            if (extDevice.getExtDeviceFunctions().contains(ExtDeviceFunction.SCANNER)) {
                ScanCostModel model = extDevice.getScanCostModel();
                // Both the normal and the volume per-page rates go through the same adjustment
                // with the same user and shared account, and the adjusted values are written into
                // the model object that is returned.
                model.setCostPerPage(applyCostAdjustment(model.getCostPerPage(), user, sharedAccount));
                model.setVolumeCostPerPage(applyCostAdjustment(model.getVolumeCostPerPage(), user, sharedAccount));
                result = model;
            }
            break;
        case FAX:
            // Same pattern as the scan case, guarded by the FAX function and using the fax cost
            // model.
            if (extDevice.getExtDeviceFunctions().contains(ExtDeviceFunction.FAX)) {
                FaxCostModel model = extDevice.getFaxCostModel();
                model.setCostPerPage(applyCostAdjustment(model.getCostPerPage(), user, sharedAccount));
                model.setVolumeCostPerPage(applyCostAdjustment(model.getVolumeCostPerPage(), user, sharedAccount));
                result = model;
            }
            break;
        default:
            throw new IllegalArgumentException("unsupported JobType in getJobCostModel()");

        }

        // Null when the device lacks the requested function; otherwise the adjusted model.
        return result;

    }

    /**
     * Builds scan print logs from a list of JobDetails. Can send none, one or many scanned documents/destinations to the cost
     * calculator and associates cost to each usage log.
     * 
     * @return a List of PrinterUsageLog objects to be logged to the persistent store.
     */
    private List<PrinterUsageLog> buildPrintLogsFromScanDetails(Printer device, User user,
            Account chargedAccount, Account associatedAccount, String documentNameOverride, String comment,
            boolean invoiced, List<? extends JobDetails> jobDetails) {

        // Capacity 10 is only an initial size; the list grows for larger batches.
        List<PrinterUsageLog> printLogs = new ArrayList<PrinterUsageLog>(10);

        // One timestamp for the whole batch, so every log built in this call shares the same usage
        // date and usage day.
        Date NOW = new Date();
        for (JobDetails jd : jobDetails) {

            // Entries of other detail types are ignored, so a mixed list yields logs only for its
            // scan entries.
            if (!(jd instanceof ScanJobDetails)) {
                continue;
            }
            ScanJobDetails scanJobDetails = (ScanJobDetails) jd;

            // Entries with zero or negative page counts produce no log at all; an empty input or
            // one with only such entries returns an empty list.
            if (scanJobDetails.getPages() <= 0) {
                continue;
            }

            PrinterUsageLog usageLog = new PrinterUsageLog();

            usageLog.setAssociatedWithAccount(associatedAccount);
            usageLog.setCancelled(false);
            usageLog.setChargedToAccount(chargedAccount);
            usageLog.setClientMachine("");
            usageLog.setCopies(1);
            usageLog.setDeniedReason(PrintDeniedReasonEnum.ALLOWED);
            // A non-blank override names every log in the batch; otherwise each name comes from
            // that entry's destination.
            usageLog.setDocumentName(StringUtils.isBlank(documentNameOverride)
                    ? ExtDeviceUtils.getScanDocumentName(scanJobDetails.getDestination()) : documentNameOverride);
            usageLog.setJobType(PrintJobType.SCAN);
            usageLog.setDocumentSizeKB(0);
            usageLog.setJobID("");
            usageLog.setProducedPaper(false);
            usageLog.setPrinter(device);
            usageLog.setPrinterLanguage("");
            usageLog.setFullyRefunded(false);
            // Zero placeholders; the real cost is filled in after all pricing inputs on the log
            // are set.
            usageLog.setStandardUsageCost(0.0);
            usageLog.setUsageCost(0.0);
            usageLog.setUsageAllowed(true);
            usageLog.setUsageDate(NOW);
            usageLog.setUsageDay(DateTimeUtils.truncateTime(usageLog.getUsageDate()));
            usageLog.setUsedByUser(user);
            usageLog.setComment(StringUtils.trimToEmpty(comment));
            usageLog.setInvoiced(invoiced);
            usageLog.setPaperHeightMM(0);
            usageLog.setPaperWidthMM(0);
            // Paper size CUSTOM with zero dimensions; the cost calculation reads only the size
            // name from the log.
            usageLog.setPaperSize(PaperSizeEnum.CUSTOM);
            usageLog.setDuplex(false);
            // The log marks color counts as estimated, while the PrintEvent built for pricing sets
            // that flag to false.
            usageLog.setColorPagesEstimated(true);
            usageLog.setTotalColorPages(0);
            usageLog.setTotalPages(scanJobDetails.getPages());
            usageLog.setTotalSheets(scanJobDetails.getPages());
            // Total color pages was just set to 0, so this always marks the log as grayscale.
            usageLog.setGrayScale(usageLog.getTotalColorPages() == 0);

            // Must run after the fields above are set, since the calculation reads paper size,
            // total and color pages, duplex and the associated account from this log.
            double cost = calculateScanCostFromPrintLog(usageLog, device, user);
            usageLog.setUsageCost(cost);
            // One computed value fills the usage, standard and original cost, so all three agree
            // when the log is created.
            usageLog.setStandardUsageCost(cost);
            usageLog.setOriginalUsageCost(cost);

            printLogs.add(usageLog);

        }
        return printLogs;

    }

    /**
     * Creates a list of PrinterUsageLog objects from a List of fax job details.
     */
    private List<PrinterUsageLog> buildPrintLogsFromFaxDetails(Printer device, User user,
            Account chargedAccount, Account associatedAccount, String documentNameOverride, String comment,
            boolean invoiced, List<? extends JobDetails> jobDetails) {

        // Mirrors the scan builder, differing only in the FaxJobDetails check, the fax document
        // name, the FAX job type and the fax cost calculation.
        List<PrinterUsageLog> printLogs = new ArrayList<PrinterUsageLog>(10);

        // One shared timestamp for the batch, as in the scan builder.
        Date NOW = new Date();
        for (JobDetails jd : jobDetails) {

            if (!(jd instanceof FaxJobDetails)) {
                continue;
            }
            FaxJobDetails faxJobDetails = (FaxJobDetails) jd;

            // Faxes with zero or negative pages are skipped and produce no log.
            if (faxJobDetails.getPages() <= 0) {
                continue;
            }

            PrinterUsageLog usageLog = new PrinterUsageLog();

            usageLog.setAssociatedWithAccount(associatedAccount);
            usageLog.setCancelled(false);
            usageLog.setChargedToAccount(chargedAccount);
            usageLog.setClientMachine("");
            usageLog.setCopies(1);
            usageLog.setDeniedReason(PrintDeniedReasonEnum.ALLOWED);
            // A blank override falls back to a name derived from the fax destination.
            usageLog.setDocumentName(StringUtils.isBlank(documentNameOverride)
                    ? ExtDeviceUtils.getFaxDocumentName(faxJobDetails.getDestination()) : documentNameOverride);
            usageLog.setJobType(PrintJobType.FAX);
            usageLog.setDocumentSizeKB(0);
            usageLog.setJobID("");
            usageLog.setProducedPaper(false);
            usageLog.setPrinter(device);
            usageLog.setPrinterLanguage("");
            usageLog.setFullyRefunded(false);
            usageLog.setStandardUsageCost(0.0);
            usageLog.setUsageCost(0.0);
            usageLog.setUsageAllowed(true);
            usageLog.setUsageDate(NOW);
            usageLog.setUsageDay(DateTimeUtils.truncateTime(usageLog.getUsageDate()));
            usageLog.setUsedByUser(user);
            usageLog.setComment(StringUtils.trimToEmpty(comment));
            usageLog.setInvoiced(invoiced);
            usageLog.setPaperHeightMM(0);
            usageLog.setPaperWidthMM(0);
            usageLog.setPaperSize(PaperSizeEnum.CUSTOM);
            usageLog.setDuplex(false);
            usageLog.setColorPagesEstimated(true);
            usageLog.setTotalColorPages(0);
            usageLog.setTotalPages(faxJobDetails.getPages());
            usageLog.setTotalSheets(faxJobDetails.getPages());
            // Always true here, since color pages were set to 0 just before.
            usageLog.setGrayScale(usageLog.getTotalColorPages() == 0);

            // Runs after all fields are set because the cost calculation reads them from this log.
            double cost = calculateFaxCostFromPrintLog(usageLog, device, user);
            usageLog.setUsageCost(cost);
            usageLog.setStandardUsageCost(cost);
            usageLog.setOriginalUsageCost(cost);

            printLogs.add(usageLog);

        }
        return printLogs;
    }

    /**
     * Utility method to calculate the cost of scanning.
     */
    private double calculateScanCostFromPrintLog(PrinterUsageLog log, Printer device, User user) {

        // Builds a standalone PrintEvent carrying only what the scan cost model needs from the
        // log.
        PrintEvent event = new PrintEvent();

        event.setCopies(1);
        event.setPaperSizeName(log.getPaperSize().getName());
        // Normalization runs after the paper size name is set, so it works from the CUSTOM name
        // copied from the log.
        event.normalizePaperSizeInformation();
        event.setTotalPages(log.getTotalPages());
        event.setTotalColorPages(log.getTotalColorPages());
        // The event is not treated as estimated, whatever the log says.
        event.setColorPagesEstimated(false);
        event.setDuplex(log.isDuplex());

        // Base cost comes from the device's scan cost model before any user or account adjustment.
        double cost = device.getScanCostModel().calculateCost(event, getApplicationLogManager());

        if (logger.isDebugEnabled()) {
            logger.debug("Scan cost: " + cost + " Copier: " + device.getDisplayName() + " Details: " + log);
        }

        // The associated account must be non-null, because isSharedAccount is called on it without
        // a check; only a shared account is passed into the adjustment, a personal one passes
        // null.
        if (log.getAssociatedWithAccount().isSharedAccount()) {
            cost = applyCostAdjustment(cost, user, log.getAssociatedWithAccount());
        } else {
            cost = applyCostAdjustment(cost, user, null);
        }

        // Any negative adjusted cost is clamped: a result of -0.25 is logged as a warning and
        // returned as 0.0, so a usage log never carries a negative charge.
        if (cost < 0.0) {
            logger.warn("Scan costs calculated as negative: " + cost + " for device: " + device.getDisplayName()
                    + ". Setting cost to 0.0");
            cost = 0.0;
        }

        return cost;

    }

    /**
     * Utility method to calculate the cost for faxes.
     */
    private double calculateFaxCostFromPrintLog(PrinterUsageLog log, Printer device, User user) {

        // Same steps as the scan calculation, but priced with the device's fax cost model.
        PrintEvent event = new PrintEvent();

        event.setCopies(1);
        event.setPaperSizeName(log.getPaperSize().getName());
        event.normalizePaperSizeInformation();
        event.setTotalPages(log.getTotalPages());
        event.setTotalColorPages(log.getTotalColorPages());
        event.setColorPagesEstimated(false);
        event.setDuplex(log.isDuplex());

        double cost = device.getFaxCostModel().calculateCost(event, getApplicationLogManager());

        if (logger.isDebugEnabled()) {
            logger.debug("Fax cost: " + cost + " Copier: " + device.getDisplayName() + " Details: " + log);
        }

        // As with scans, the associated account must be non-null, and only a shared one takes part
        // in the adjustment.
        if (log.getAssociatedWithAccount().isSharedAccount()) {
            cost = applyCostAdjustment(cost, user, log.getAssociatedWithAccount());
        } else {
            cost = applyCostAdjustment(cost, user, null);
        }

        // Negative fax costs are clamped to 0.0 with a warning, matching the scan rule.
        if (cost < 0.0) {
            logger.warn("Fax costs calculated as negative: " + cost + " for device: " + device.getDisplayName()
                    + ". Setting cost to 0.0");
            cost = 0.0;
        }

        return cost;

    }

}

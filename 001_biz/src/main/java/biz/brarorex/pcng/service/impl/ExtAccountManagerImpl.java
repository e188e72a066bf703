/*
 * Connects local accounts to an optional external account provider: a provider class is loaded by
 * name, and its capability flags decide how each balance change is passed on. setProviderClassName
 * must run first, because most methods use _provider without checking isEnabled. Charges, refunds
 * and adjustments go to the owner's external user account for personal accounts, or to an external
 * shared account. Pairs of matched external accounts are handed to the provider, or the code falls
 * back to a plain balance adjustment. Failed transfers are caught and written as tab-separated
 * lines to a rollover log, the slf4j log and the application log.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.ext.account.ExtAccount;
import biz.brarorex.pcng.ext.account.ExtAccountProvider;
import biz.brarorex.pcng.ext.account.ExtSharedAccount;
import biz.brarorex.pcng.ext.account.ExtUserAccount;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.RolloverFileOutputStream;

import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtAccountManagerImpl implements ExtAccountManager {
    private static final Logger logger = LoggerFactory.getLogger(ExtAccountManagerImpl.class);
    /**
     * Holds the class name that was successfully loaded; it is set and cleared together with
     * _provider, so both are null when no provider is configured or initialisation failed.
     */
    private String _providerClassName;
    /**
     * Null means the external source is disabled. isEnabled tests this, but most other methods
     * dereference it directly and expect a provider to be set.
     */
    private ExtAccountProvider _provider;
    private CreditUtilities _creditUtilities;
    private AccountDAO _accountDAO;
    private ApplicationLogManager _applicationLogManager;

    /**
     * A blank name disables the provider. Otherwise the class is created through its no-argument
     * constructor and initialised with providerConfig before it is stored, so a provider whose
     * initialise throws never becomes visible.
     */
    @Override
    public void setProviderClassName(@Nullable String externalProviderClassName, Properties providerConfig) {
        try {
            if (StringUtils.isBlank(externalProviderClassName)) {
                _provider = null;
                _providerClassName = null;
            } else {
                Class<?> clazz = Class.forName(externalProviderClassName);
                ExtAccountProvider provider = (ExtAccountProvider) clazz.newInstance();
                provider.initialize(providerConfig);
                _providerClassName = externalProviderClassName;
                _provider = provider;
            }
        } catch (Exception e) {
            // Any failure also drops the previously configured provider, leaving the manager
            // disabled before the ServiceException is thrown.
            _provider = null;
            _providerClassName = null;
            logger.error("Unable to initialize external account provider. " + e.getMessage(), e);
            throw new ServiceException("Unable to initialize external account provider. " + e.getMessage(), e);
        }
    }

    @Override
    @Nullable
    public String getProviderName() {
        if (!isEnabled())
            return null;
        return _provider.getProviderName();
    }

    @Override
    public String safeGetProviderName() {
        // Meant for error messages, so it never throws. It returns "(unknown)" when disabled
        // (getProviderName gives null), when the name is blank, or when the provider throws.
        final String UNKNOWN = "(unknown)";
        String name = UNKNOWN;
        try {
            name = getProviderName();
            if (StringUtils.isBlank(name)) {
                name = UNKNOWN;
            }
        } catch (Throwable e) {
            // Fall back to the unknown name
        }
        return name;
    }

    @Override
    public String getProviderClassName() {
        return _providerClassName;
    }

    @Override
    public boolean isEnabled() {
        return (_provider != null);
    }

    @Override
    @Nullable
    public ExtUserAccount getExternalUserAccount(String userName) {
        logger.debug("Getting external account for user: {}", userName);
        // The provider's result is returned as is, so null here means the user was not found.
        return _provider.getUserAccount(userName);
    }

    /**
     * Sends the trimmed full name and card number, plus restriction and balance only when an
     * account is given. It does nothing when the provider cannot store user details, and it logs
     * errors rather than throwing them.
     */
    @Override
    public void updateExternalUserAccount(User user, @Nullable Account account) {
        try {
            if (!_provider.getCapabilities().isSupportsSetUserDetails())
                return;
            ExtUserAccount extAcct = new ExtUserAccount();
            // trimToEmpty turns a null full name into an empty string, so the provider never
            // receives null text fields.
            extAcct.setFullName(StringUtils.trimToEmpty(user.getFullName()));
            extAcct.setCardNumber(StringUtils.trimToEmpty(user.getCardNumber()));
            if (account != null) {
                extAcct.setRestricted(account.isRestricted());
                extAcct.setBalance(account.getBalance());
            }
            _provider.setUserAccountDetails(user.getUserName(), extAcct);
        } catch (Throwable e) {
            logger.error("Error occurred sending updated user details to external account provider. {}", e.getMessage(), e);
        }
    }

    @Override
    @Nullable
    public ExtSharedAccount getExternalSharedAccount(Account account) {
        // Null is returned both when shared accounts are unsupported and when the provider finds
        // no match, so callers cannot tell the two apart.
        if (!_provider.getCapabilities().isSupportsSharedAccounts()) {
            return null;
        }
        logger.debug("Getting external shared account for: {}", account.getAccountDetailedDisplayName());
        return _provider.getSharedAccount(account);
    }

    @Override
    @Nullable
    public ExtAccount getMatchingExternalAccount(Account account) {
        // Both the type and the parent name must be set, because the type selects the lookup route
        // and the name is used by the shared lookup.
        if (account.getAccountType() == null || account.getParentName() == null) {
            throw new IllegalArgumentException("Account must have a type and a name");
        }
        ExtAccount result;
        // Personal accounts are matched by the owner's user name. All other types go through the
        // shared-account lookup, which may return null.
        if (account.isAnyUserPersonalAccount()) {
            User user = getUserAccountOwner(account);
            result = getExternalUserAccount(user.getUserName());
        } else {
            result = getExternalSharedAccount(account);
        }
        logger.debug("Found external account: {} for account: {}", result, account);
        return result;
    }

    private User getUserAccountOwner(Account userAccount) {
        if (userAccount.getAccountType() == AccountTypeEnum.SHARED)
            throw new IllegalArgumentException("Trying to find the owner of a shared account.");
        // Reloads the account by id so the owner is read from the persisted record rather than
        // from the passed-in instance.
        userAccount = _accountDAO.findById(userAccount.getId());
        return userAccount.getUserAccountOwner();
    }

    private void adjustUserBalance(Account account, double amount, String comment) {
        logger.debug("Adjusting external user account: {} by {}", account, amount);
        User user = getUserAccountOwner(account);
        ExtUserAccount extUserAccount = getExternalUserAccount(user.getUserName());
        // Confirms the external user exists before adjusting. The ServiceException is caught by
        // adjustBalance and recorded as a failed adjustment.
        if (extUserAccount == null)
            throw new ServiceException("Cannot find matching external user account.");
        _provider.adjustUserBalance(user.getUserName(), amount, comment);
    }

    private void adjustSharedAccountBalance(Account account, double amount, String comment) {
        // Unlike the user path, an unsupported shared account returns quietly and is not recorded
        // as a failure.
        if (!_provider.getCapabilities().isSupportsSharedAccounts())
            return;
        logger.debug("Adjusting external shared account: {} by {}", account, amount);
        ExtSharedAccount extSharedAccount = getExternalSharedAccount(account);
        if (extSharedAccount == null)
            throw new ServiceException("Cannot find matching external account.");
        _provider.adjustSharedAccountBalance(extSharedAccount, amount, comment);
    }

    /**
     * Account types that are neither personal nor shared are ignored. It never throws: every
     * failure is logged to the failed-transaction file as ADJUSTMENT, to slf4j, and to the
     * application log with the provider name.
     */
    @Override
    public void adjustBalance(Account account, double amount, String comment) {
        try {
            if (account.isAnyUserPersonalAccount()) {
                adjustUserBalance(account, amount, comment);
            } else if (account.getAccountType() == AccountTypeEnum.SHARED) {
                adjustSharedAccountBalance(account, amount, comment);
            }
        } catch (Throwable t) {
            // Log this failed transaction locally
            logFailedTransaction(account, null, "ADJUSTMENT", amount, comment, null);
            // The throwable is the last array element, so slf4j logs its stack trace in addition
            // to the two placeholders.
            logger.error("Error performing adjustment/transaction on external account for {}. {}", new Object[] { account.getAccountDetailedDisplayName(), t.getMessage(), t });
            _applicationLogManager.logError(getClass(), "AccountManager.error-adj-ext-account", new String[] { account.getAccountDetailedDisplayName(), safeGetProviderName(), String.valueOf(amount), t.getMessage() });
        }
    }

    /**
     * Replaces the usage cost in place with the provider's figure. If no accounts match, or if
     * anything throws, the original cost is kept.
     */
    @Override
    public void calculateAdjustedUsageCharge(Account accountToCharge, Account associatedAccount, UsageLog usage) {
        try {
            if (supportsExternalAccountType(accountToCharge) && _provider.getCapabilities().isSupportsUsageCostAdjustments()) {
                // The associated account is taken from the usage record. Index 0 is the account to
                // charge and index 1 is the associated account.
                ExtAccount[] extAccounts = getMatchingExternalAccounts(accountToCharge, usage.getAssociatedWithAccount());
                if (extAccounts == null) {
                    logger.error("No external account to use for getting adjusted usage cost. {}", accountToCharge);
                    return;
                }
                ExtAccount extAccountToCharge = extAccounts[0];
                ExtAccount associatedExtAccount = extAccounts[1];
                logger.debug("Getting adjusted usage cost from external account: {} for usage {}", accountToCharge, usage);
                double newUsageCost = _provider.calculateAdjustedUsageCharge(extAccountToCharge, associatedExtAccount, usage);
                // The credit comparison is computed only for the debug message and has no effect
                // on the stored cost.
                if (logger.isDebugEnabled()) {
                    if (_creditUtilities.compareCredit(newUsageCost, usage.getUsageCost()) != 0) {
                        logger.debug("Ext usage cost adjustment. Old: {} New: {}", usage.getUsageCost(), newUsageCost);
                    }
                }
                usage.setUsageCost(newUsageCost);
            }
        } catch (Throwable t) {
            logger.error("Unable to get adjusted usage cost from external account provider. {}", t.getMessage(), t);
        }
    }

    @Override
    public void chargeForUsage(Account accountToCharge, Account associatedAccount, double adjustment, UsageLog usage, String comment) {
        // The provider sees the charge as a positive cost: an adjustment of -1.50 sets the usage
        // cost to 1.50 for the call, and the saved cost is restored in the finally block whether
        // or not the charge succeeds.
        double savedUsageCost = usage.getUsageCost();
        usage.setUsageCost(-adjustment);
        try {
            if (supportsExternalAccountType(accountToCharge)) {
                boolean doUsageTransaction = _provider.getCapabilities().isSupportsUsageTransactions();
                // Web cashier orders need their own capability flag as well as general
                // usage-transaction support, otherwise they fall back to an adjustment.
                if (doUsageTransaction && usage instanceof WebCashierOrder) {
                    doUsageTransaction = _provider.getCapabilities().isSupportWebCashierUsageTransactions();
                }
                if (doUsageTransaction) {
                    ExtAccount[] extAccounts = getMatchingExternalAccounts(accountToCharge, usage.getAssociatedWithAccount());
                    if (extAccounts == null)
                        throw new ServiceException("Cannot find matching external account.");
                    ExtAccount extAccountToCharge = extAccounts[0];
                    ExtAccount associatedExtAccount = extAccounts[1];
                    logger.debug("Charging external account: {}", accountToCharge);
                    _provider.chargeForUsage(extAccountToCharge, associatedExtAccount, usage, comment);
                } else {
                    String prefix = (usage instanceof WebCashierOrder) ? "[web cashier] " : "[usage] ";
                    // For example, a null comment on plain usage becomes "[usage] ", and trim
                    // removes the trailing space to give "[usage]".
                    String adjComment = (prefix + StringUtils.trimToEmpty(comment)).trim();
                    // adjustBalance catches its own errors, so a failure on this fallback path is
                    // logged as ADJUSTMENT, not USAGE.
                    adjustBalance(accountToCharge, adjustment, adjComment);
                }
            }
        } catch (Throwable t) {
            // Log this failed transaction locally
            logFailedTransaction(accountToCharge, usage.getAssociatedWithAccount(), "USAGE", adjustment, comment, usage);
            logger.error("Error performing adjustment/transaction on external account for {}. {}", new Object[] { accountToCharge.getAccountDetailedDisplayName(), t.getMessage(), t });
            _applicationLogManager.logError(getClass(), "AccountManager.error-adj-ext-account", new String[] { accountToCharge.getAccountDetailedDisplayName(), safeGetProviderName(), String.valueOf(adjustment), t.getMessage() });
        } finally {
            usage.setUsageCost(savedUsageCost);
        }
    }

    @Override
    public void refundUsage(Account accountToRefund, Account associatedAccount, double adjustment, UsageLog usage, String comment) {
        try {
            if (supportsExternalAccountType(accountToRefund)) {
                if (_provider.getCapabilities().isSupportsUsageTransactions()) {
                    ExtAccount[] extAccounts = getMatchingExternalAccounts(accountToRefund, usage.getAssociatedWithAccount());
                    if (extAccounts == null) {
                        logger.error("No matching external account to refund: {}", accountToRefund);
                        return;
                    }
                    ExtAccount extAccountToRefund = extAccounts[0];
                    ExtAccount associatedExtAccount = extAccounts[1];
                    logger.debug("Refunding usage to external account: {}", accountToRefund);
                    _provider.refundUsage(extAccountToRefund, associatedExtAccount, adjustment, usage, comment);
                } else {
                    String adjComment = ("[refund] " + StringUtils.trimToEmpty(comment)).trim();
                    adjustBalance(accountToRefund, adjustment, adjComment);
                }
            }
        } catch (Throwable t) {
            // Log this failed transaction locally.
            logFailedTransaction(accountToRefund, usage.getAssociatedWithAccount(), "REFUND", adjustment, comment, usage);
            logger.error("Unable to refund usage on external account. {}", t.getMessage(), t);
        }
    }

    /**
     * Personal account types always qualify. Shared accounts qualify only when the provider
     * supports them.
     */
    private boolean supportsExternalAccountType(Account accountToCharge) {
        AccountTypeEnum acctType = accountToCharge.getAccountType();
        if (acctType == AccountTypeEnum.SHARED) {
            ExtAccountProvider.ProviderCapabilities capabilities = _provider.getCapabilities();
            return capabilities.isSupportsSharedAccounts();
        }
        return true;
    }

    @Override
    public boolean isAllowedToUseAccountsForUsage(Account accountToCharge, Account associatedAccount, UsageLog usage) {
        if (!isEnabled())
            return true;
        try {
            if (!_provider.getCapabilities().isSupportsSharedAccounts())
                return true;
            logger.debug("Check to see if user can use accounts for usage: {}", accountToCharge);
            ExtAccount[] accts = getMatchingExternalAccounts(accountToCharge, associatedAccount);
            return (accts == null) || (_provider.isAllowedToUseAccountsForUsage(accts[0], accts[1], usage));
        } catch (Throwable t) {
            // Only if there is an error when checking if allowed should we return true here instead of false.
            logger.error("Error occurred checking to see if the use of accounts is allowed. {}", t.getMessage(), t);
            return true;
        }
    }

    @Override
    public boolean supportsExternalDenial() {
        try {
            // False on error, so callers do not rely on external denial when the capability cannot
            // be read.
            return _provider.getCapabilities().isSupportsAllowForPrintUsage();
        } catch (Throwable t) {
            logger.error("Unable to check if external account provider supports external job denial.{}", t.getMessage(), t);
            return false;
        }
    }

    /**
     * The account lookup is outside the try, so missing accounts throw ServiceException to the
     * caller. Errors from the provider itself allow the job.
     */
    @Override
    public boolean isAllowedForPrintUsage(Account accountToCharge, Account associatedAccount, UsageLog usage) {
        logger.debug("Checking if external account source will allow/deny a job");
        ExtAccount[] extAccounts = getMatchingExternalAccounts(accountToCharge, usage.getAssociatedWithAccount());
        if (extAccounts == null)
            throw new ServiceException("Cannot find matching external account.");
        ExtAccount extAccountToCharge = extAccounts[0];
        ExtAccount associatedExtAccount = extAccounts[1];
        try {
            return _provider.allowForPrintUsage(extAccountToCharge, associatedExtAccount, usage);
        } catch (Throwable t) {
            logger.error("Unable to check if external account provider will accept or deny a job.{}", t.getMessage(), t);
            return true;
        }
    }

    @Nullable
    private ExtAccount[] getMatchingExternalAccounts(Account accountA, Account accountB) {
        ExtAccount extAccountA = getMatchingExternalAccount(accountA);
        if (extAccountA == null) {
            logger.error("Unable to find matching external account: {}", accountA);
            return null;
        }
        ExtAccount extAccountB;
        if (accountA.getId() == accountB.getId()) {
            extAccountB = extAccountA; // re-use extAccountA instead of calling getMatchingExternalAccount() for accountB.
        } else {
            extAccountB = getMatchingExternalAccount(accountB);
            if (extAccountB == null) {
                logger.error("Unable to find matching external associated account: {}", accountB);
                return null;
            }
        }
        return new ExtAccount[] { extAccountA, extAccountB };
    }

    @Override
    public boolean supportsSharedAccounts() {
        try {
            // True on error, so a failing capability check still lets shared accounts be treated
            // as supported.
            return _provider.getCapabilities().isSupportsSharedAccounts();
        } catch (Throwable t) {
            logger.error("Unable to check if external account provider support shared accounts.{}", t.getMessage(), t);
            return true;
        }
    }

    @Override
    public boolean requiresSharedAccountNameLookup() {
        try {
            return _provider.getCapabilities().isRequiresSharedAccountNameLookup();
        } catch (Throwable t) {
            logger.error("Unable to check if external account provider requires account lookup by name.{}", t.getMessage(), t);
            // True on error as well, so the name lookup is assumed to be needed when the provider
            // cannot be asked.
            return true;
        }
    }

    /**
     * Appends one line per failure to a rollover file under the server logs directory. The fields
     * are date, time, three fields for the charged account, three for the associated account,
     * amount, transaction type, comment and usage details. Every error is swallowed after logging.
     */
    private void logFailedTransaction(Account acctToCharge, @Nullable Account associatedAccount, String transType, double adjustment, @Nullable String comment, @Nullable UsageLog usage) {
        final String fieldSep = "\t";
        File logPath = new File(ServerConfig.getInstance().getServerLogsDir(), "ext-acct");
        if (!logPath.exists()) {
            // If the directory cannot be created, the record is dropped with only a warning.
            if (!logPath.mkdirs()) {
                logger.warn("Unable to create external account provider log directory: {}", logPath.getAbsolutePath());
                return;
            }
        }
        File f = new File(logPath, "failedtrans_yyyy_mm_dd.log");
        String logFileName = f.getAbsolutePath();
        // The tab inside the pattern makes date and time two separate columns.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd" + fieldSep + "HH:mm:ss", Locale.US);
        OutputStream out = null;
        try {
            int initialSize = 250;
            StringBuilder sb = new StringBuilder(initialSize);
            sb.append(dateFormat.format(new Date())).append(fieldSep);
            appendAccountLogFields(sb, acctToCharge, fieldSep);
            // Three empty fields keep the column count fixed when there is no distinct associated
            // account, so every line has the same layout.
            if ((associatedAccount == null) || (acctToCharge.getId() == associatedAccount.getId())) {
                sb.append(fieldSep);
                sb.append(fieldSep);
                sb.append(fieldSep);
            } else {
                appendAccountLogFields(sb, associatedAccount, fieldSep);
            }
            sb.append(adjustment).append(fieldSep);
            sb.append(transType).append(fieldSep);
            sb.append(normaliseLogValue(comment)).append(fieldSep);
            String usageStr = "";
            // Only printer usage adds details such as pages, paper size, colour mode, duplex,
            // printer and document. Other usage types leave this column empty.
            if (usage != null && usage instanceof PrinterUsageLog) {
                PrinterUsageLog printLog = (PrinterUsageLog) usage;
                usageStr = "Pages: " + printLog.getTotalPages() + " PaperSize: " + printLog.getPaperSize().getName() + " Grayscale: " + ((printLog.isGrayScale()) ? "Y" : "N") + " Duplex: " + ((printLog.isDuplex()) ? "Y" : "N") + " Printer: "
                        + printLog.getPrinter().getLocalizedDisplayName(Locale.getDefault()) + " Document: " + StringUtils.trimToEmpty(printLog.getDocumentName());
            }
            sb.append(normaliseLogValue(usageStr)).append(fieldSep);
            // Make sure we're the only one writing to the rollover file.
            synchronized (this) {
                // Open output stream to the rollover log.
                out = new RolloverFileOutputStream(logFileName, true, 0);

                try (Writer writer = new OutputStreamWriter(out)) {
                    writer.write(sb.toString());
                    writer.write(SystemUtils.LINE_SEPARATOR);
                    writer.flush();
                }
                IOUtils.closeQuietly(out);
            }
        } catch (Throwable t) {
            // Log the error and give up
            logger.error("Unable to write failed translation log. {}", logFileName, t);
        } finally {
            // Closes the stream if an exception occurred before the writer could close it.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Writes three fields: the type name, the display name, and then either the trimmed parent PIN
     * followed by the sub PIN for shared accounts, or the owner's trimmed card number.
     */
    private void appendAccountLogFields(StringBuilder buffer, Account account, String fieldSep) {
        buffer.append(account.getAccountType().getName()).append(fieldSep);
        buffer.append(account.getDisplayName()).append(fieldSep);
        if (account.isSharedAccount()) {
            String concatPin = StringUtils.trimToEmpty(account.getParentPin()) + StringUtils.trimToEmpty(account.getSubPin());
            buffer.append(concatPin).append(fieldSep);
        } else {
            User user = account.getUserAccountOwner();
            buffer.append(StringUtils.trimToEmpty(user.getCardNumber())).append(fieldSep);
        }
    }

    /**
     * Null becomes an empty string. Tabs and line breaks become spaces so a value cannot shift
     * columns or split a record, for example " a\tb\n" gives "a b".
     */
    private String normaliseLogValue(@Nullable String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * The DAO is used only to reload accounts when resolving a personal account's owner.
     */
    public void setAccountDAO(AccountDAO accountDAO) {
        _accountDAO = accountDAO;
    }

    /**
     * Used only to compare old and new usage costs for debug logging.
     */
    public void setCreditUtilities(CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }

    /**
     * Receives the error entries for failed external adjustments and usage charges.
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }
}

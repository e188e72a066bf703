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
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.RolloverFileOutputStream;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtAccountManagerImpl extends ServiceBase implements ExtAccountManager {

  /** Logger */
  private static final Log logger = LogFactory.getLog(ExtAccountManagerImpl.class);

  /**
   * Full java class name of the instantiated external account provider
   */
  private String _providerClassName;

  /**
   * Instantiated external account provider
   */
  private ExtAccountProvider _provider;

  private ConfigManager _configManager;

  private CreditUtilities _creditUtilities;

  /** Account DAO for accessing the database. */
  private AccountDAO _accountDAO;


  /**
   * Instantiates and initializes the external account provider with the given class name.
   * A blank class name disables the external account provider.
   */
  public void setProviderClassName(final String externalProviderClassName,
      final Properties providerConfig) {
    try {
      if (StringUtils.isBlank(externalProviderClassName)) {
        _provider = null;
        _providerClassName = null;
        return;
      }

      final Class<?> clazz = Class.forName(externalProviderClassName);
      final ExtAccountProvider provider = (ExtAccountProvider) clazz.newInstance();
      provider.initialize(providerConfig);
      _providerClassName = externalProviderClassName;
      _provider = provider;
    } catch (Exception e) {
      _provider = null;
      _providerClassName = null;
      logger.error(
          "Unable to initialize external account provider. " + e.getMessage(), e);
      throw new ServiceException(
          "Unable to initialize external account provider. " + e.getMessage(), e);
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#getProviderName()
   */
  public String getProviderName() {
    if (!isEnabled()) {
      return null;
    }
    return _provider.getProviderName();
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#safeGetProviderName()
   */
  public String safeGetProviderName() {
    final String UNKNOWN = "(unknown)";
    String name = UNKNOWN;
    try {
      name = getProviderName();
      if (StringUtils.isBlank(name)) {
        name = UNKNOWN;
      }
    } catch (final Throwable t) {
      // Ignore
    }
    return name;
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#getProviderClassName()
   */
  public String getProviderClassName() {
    return _providerClassName;
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#isEnabled()
   */
  public boolean isEnabled() {
    return (_provider != null);
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#getExternalUserAccount(java.lang.String)
   */
  public ExtUserAccount getExternalUserAccount(final String userName) {
    if (logger.isDebugEnabled()) {
      logger.debug("Getting external account for user: " + userName);
    }
    return _provider.getUserAccount(userName);
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#updateExternalUserAccount(biz.brarorex.pcng.domain.User, biz.brarorex.pcng.domain.Account)
   */
  public void updateExternalUserAccount(final User user, final Account account) {
    try {
      if (!_provider.getCapabilities().isSupportsSetUserDetails()) {
        return;
      }
      final ExtUserAccount extAcct = new ExtUserAccount();
      extAcct.setFullName(StringUtils.trimToEmpty(user.getFullName()));
      extAcct.setCardNumber(StringUtils.trimToEmpty(user.getCardNumber()));
      if (account != null) {
        extAcct.setRestricted(account.isRestricted());
        extAcct.setBalance(account.getBalance());
      }
      _provider.setUserAccountDetails(user.getUserName(), extAcct);
    } catch (final Throwable e) {
      logger.error("Error occurred sending updated user details to external account provider. " +
          e.getMessage(), e);
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#getExternalSharedAccount(biz.brarorex.pcng.domain.Account)
   */
  public ExtSharedAccount getExternalSharedAccount(final Account account) {
    if (!_provider.getCapabilities().isSupportsSharedAccounts()) {
      return null;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Getting external shared account for: " +
          account.getAccountDetailedDisplayName());
    }
    return _provider.getSharedAccount(account);
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#getMatchingExternalAccount(biz.brarorex.pcng.domain.Account)
   */
  public ExtAccount getMatchingExternalAccount(final Account account) {
    if ((account.getAccountType() == null) || (account.getParentName() == null)) {
      throw new IllegalArgumentException("Account must have a type and a name");
    }
    ExtAccount result;
    if (account.isAnyUserPersonalAccount()) {
      final User user = getUserAccountOwner(account);
      result = getExternalUserAccount(user.getUserName());
    } else {
      result = getExternalSharedAccount(account);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Found external account: " + result + " for account: " + account);
    }
    return result;
  }

  /**
   * Gets the account owner for a user account.
   * <p>
   * This method will throw an exception if the account is a shared account.
   *
   * @param userAccount The user account
   * @return The owner of the user account
   */
  private User getUserAccountOwner(Account userAccount) {
    if (userAccount.getAccountType() == AccountTypeEnum.SHARED) {
      throw new IllegalArgumentException("Trying to find the owner of a shared account.");
    }
    userAccount = getAccountDAO().getAccountById(userAccount.getId());
    return userAccount.getUserAccountOwner();
  }

  /**
   * Adjust the external account balance for a user
   *
   * @param account The account
   * @param amount  The amount to adjust the balance by
   */
  private void adjustUserBalance(final Account account,
      final double amount, String comment) {
    if (logger.isDebugEnabled()) {
      logger.debug("Adjusting external user account: " + account + " by " + amount);
    }

    // Get matching account
    final User user = getUserAccountOwner(account);
    final ExtUserAccount extUserAccount = getExternalUserAccount(user.getUserName());
    if (extUserAccount == null) {
      throw new ServiceException("Cannot find matching external user account.");
    }

    _provider.adjustUserBalance(user.getUserName(), amount, comment);
  }

  /**
   * Adjust the external account balance for a shared account
   * <p></p>
   * If the provider does not support shared accounts nothing will be done
   *
   * @param account The account
   * @param amount  The amount to adjust the balance by
   */
  private void adjustSharedAccountBalance(final Account account,
      final double amount, String comment) {
    if (_provider.getCapabilities().isSupportsSharedAccounts()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Adjusting external shared account: " + account + " by " +
            amount);
      }
      // Get matching shared account
      final ExtSharedAccount extSharedAccount = getExternalSharedAccount(account);
      if (extSharedAccount == null) {
        throw new ServiceException("Cannot find matching external account.");
      }

      _provider.adjustSharedAccountBalance(extSharedAccount, amount, comment);
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#adjustBalance
   */
  public void adjustBalance(final Account account, final double amount, String comment) {
    try {
      if (account.isAnyUserPersonalAccount()) {
        adjustUserBalance(account, amount, comment);
      } else if (account.getAccountType() == AccountTypeEnum.SHARED) {
        adjustSharedAccountBalance(account, amount, comment);
      }
    } catch (final Throwable t) {
      logFailedTransaction(account, null, "ADJUSTMENT", amount, comment, null);
      logger.error("Error performing adjustment/transaction on external account for " +
          account.getAccountDetailedDisplayName() + ". " + t.getMessage(), t);
      getApplicationLogManager().logError(getClass(), "AccountManager.error-adj-ext-account",
          account.getAccountDetailedDisplayName(), safeGetProviderName(),
          String.valueOf(amount), t.getMessage()
      );
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#calculateAdjustedUsageCharge(biz.brarorex.pcng.domain.Account, biz.brarorex.pcng.domain.Account, biz.brarorex.pcng.domain.UsageLog)
   */
  public void calculateAdjustedUsageCharge(
      Account accountToCharge, Account associatedAccount, UsageLog usage) {

    try {
      if (!supportsExternalAccountType(accountToCharge)) {
        return; // Nothing to do
      }

      if (!_provider.getCapabilities().isSupportsUsageCostAdjustments()) {
        return; // This provider does not support external print cost adjustments, nothing to do
      }

      // Get matching accounts
      ExtAccount[] extAccounts = getMatchingExternalAccounts(
          accountToCharge, usage.getAssociatedWithAccount());
      if (extAccounts == null) {
        logger.error("No external account to use for getting adjusted usage cost. " + accountToCharge);
        return;
      }
      ExtAccount extAccountToCharge = extAccounts[0];
      ExtAccount associatedExtAccount = extAccounts[1];

      if (logger.isDebugEnabled()) {
        logger.debug("Getting adjusted usage cost from external account: " +
            accountToCharge + " for usage " + usage);
      }

      double newUsageCost = _provider.calculateAdjustedUsageCharge(
          extAccountToCharge, associatedExtAccount, usage);

      if (logger.isDebugEnabled()) {
        if (getCreditUtilities().compareCredit(
            newUsageCost, usage.getUsageCost()) != 0) {
          logger.debug("Ext usage cost adjustment. Old: " + usage.getUsageCost() +
              " New: " + newUsageCost);
        }
      }

      usage.setUsageCost(newUsageCost);

    } catch (final Throwable t) {
      logger.error("Unable to get adjusted usage cost from external account provider. " +
          t.getMessage(), t);
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#chargeForUsage
   */
  public void chargeForUsage(Account accountToCharge, Account associatedAccount,
      double adjustment, UsageLog usage, String comment) {

    double savedUsageCost = usage.getUsageCost();
    usage.setUsageCost(-adjustment);

    try {
      if (!supportsExternalAccountType(accountToCharge)) {
        // The provider cannot handle this kind of account
        return; // Nothing to do
      }

      boolean doUsageTransaction = _provider.getCapabilities().isSupportsUsageTransactions();

      if (doUsageTransaction && (usage instanceof WebCashierOrder)) {
        // Some deployments/modules may support usage transactions BUT not
        // support this when doing an order via the web-cashier module.
        doUsageTransaction = _provider.getCapabilities().isSupportWebCashierUsageTransactions();
      }

      if (doUsageTransaction) {

        // Get matching accounts
        ExtAccount[] extAccounts = getMatchingExternalAccounts(accountToCharge, usage.getAssociatedWithAccount());
        if (extAccounts == null) {
          throw new ServiceException("Cannot find matching external account.");
        }
        ExtAccount extAccountToCharge = extAccounts[0];
        ExtAccount associatedExtAccount = extAccounts[1];

        if (logger.isDebugEnabled()) {
          logger.debug("Charging external account: " + accountToCharge);
        }

        _provider.chargeForUsage(extAccountToCharge, associatedExtAccount, usage, comment);

      } else {
        // No usage transactions here, so fall back to a balance adjustment
        // with the comment prefixed by the kind of charge.
        String prefix = ((usage instanceof WebCashierOrder) ? "[web cashier] " : "[usage] ");
        String adjComment = (prefix + StringUtils.trimToEmpty(comment)).trim();

        adjustBalance(accountToCharge, adjustment, adjComment);
      }
    } catch (final Throwable t) {
      logFailedTransaction(accountToCharge, usage.getAssociatedWithAccount(), "USAGE",
          adjustment, comment, usage);
      logger.error("Error performing adjustment/transaction on external account for " +
          accountToCharge.getAccountDetailedDisplayName() + ". " + t.getMessage(), t);
      getApplicationLogManager().logError(getClass(), "AccountManager.error-adj-ext-account",
          accountToCharge.getAccountDetailedDisplayName(), safeGetProviderName(),
          String.valueOf(adjustment), t.getMessage()
      );
    } finally {
      usage.setUsageCost(savedUsageCost);
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#refundUsage
   */
  public void refundUsage(final Account accountToRefund, Account associatedAccount,
      double adjustment, final UsageLog usage, String comment) {
    try {

      if (!supportsExternalAccountType(accountToRefund)) {
        return; // Nothing to do
      }

      if (_provider.getCapabilities().isSupportsUsageTransactions()) {

        // Get matching accounts
        ExtAccount[] extAccounts = getMatchingExternalAccounts(
            accountToRefund, usage.getAssociatedWithAccount());
        if (extAccounts == null) {
          logger.error("No matching external account to refund: " + accountToRefund);
          return;
        }
        ExtAccount extAccountToRefund = extAccounts[0];
        ExtAccount associatedExtAccount = extAccounts[1];

        if (logger.isDebugEnabled()) {
          logger.debug("Refunding usage to external account: " + accountToRefund);
        }

        _provider.refundUsage(extAccountToRefund, associatedExtAccount,
            adjustment, usage, comment);
      } else {
        // No usage transactions here, so fall back to a balance adjustment
        // with the comment marked as a refund.
        String adjComment = ("[refund] " + StringUtils.trimToEmpty(comment)).trim();

        adjustBalance(accountToRefund, adjustment, adjComment);
      }
    } catch (Throwable t) {
      logFailedTransaction(accountToRefund, usage.getAssociatedWithAccount(), "REFUND",
          adjustment, comment, usage);
      logger.error("Unable to refund usage on external account. " + t.getMessage(), t);
    }
  }

  /**
   * Implements the support account type checking.
   *
   * @param accountToCharge The account
   * @return If the external provider can support this account charging
   */
  private boolean supportsExternalAccountType(Account accountToCharge) {
    // Shared accounts are only handled if the provider supports them
    final AccountTypeEnum acctType = accountToCharge.getAccountType();
    if (acctType == AccountTypeEnum.SHARED) {
      final ExtAccountProvider.ProviderCapabilities capabilities = _provider.getCapabilities();
      return capabilities.isSupportsSharedAccounts();
    }
    return true; // Assume client code should know what it is doing.
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#isAllowedToUseAccountsForUsage
   */
  public boolean isAllowedToUseAccountsForUsage(User user, Account accountToCharge,
      Account associatedAccount, UsageLog usage) {

    if (!isEnabled()) {
      return true;
    }
    try {
      if (!_provider.getCapabilities().isSupportsSharedAccounts()) {
        return true;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Check to see if user can use accounts for usage: " +
            accountToCharge);
      }

      // Get matching accounts
      final ExtAccount[] accts = getMatchingExternalAccounts(accountToCharge, associatedAccount);
      if (accts == null) {
        return true;
      }

      return _provider.isAllowedToUseAccountsForUsage(accts[0], accts[1], usage);
    } catch (final Throwable t) {
      logger.error("Error occurred checking to see if the use of accounts is allowed. " +
          t.getMessage(), t);
      return true; // Allow on error
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#supportsExternalDenial()
   */
  public boolean supportsExternalDenial() {
    try {
      return _provider.getCapabilities().isSupportsAllowForPrintUsage();
    } catch (final Throwable t) {
      logger.error("Unable to check if external account provider supports external " +
          "job denial." + t.getMessage(), t);
      return false;
    }
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#isAllowedForPrintUsage
   */
  public boolean isAllowedForPrintUsage(Account accountToCharge, Account associatedAccount, final UsageLog usage) {
    logger.debug("Checking if external account source will allow/deny a job");

    // Get matching accounts
    ExtAccount[] extAccounts = getMatchingExternalAccounts(
        accountToCharge, usage.getAssociatedWithAccount());
    if (extAccounts == null) {
      throw new ServiceException("Cannot find matching external account.");
    }
    ExtAccount extAccountToCharge = extAccounts[0];
    ExtAccount associatedExtAccount = extAccounts[1];

    try {
      return _provider.allowForPrintUsage(extAccountToCharge, associatedExtAccount, usage);
    } catch (Throwable t) {
      logger.error("Unable to check if external account provider will accept or deny a" +
          " job." + t.getMessage(), t);
      return true;
    }
  }

  /**
   * Find and array of the matching external accounts for given accounts.
   *
   * @param accountA The first papercut account - typically for usage charging
   * @param accountB The optional papercut account - when associated with another account.
   * @return The matching external accounts, or null if either cannot be found.
   */
  private ExtAccount[] getMatchingExternalAccounts(Account accountA, Account accountB) {
    ExtAccount extAccountA = getMatchingExternalAccount(accountA);
    ExtAccount extAccountB = null;
    if (extAccountA == null) {
      logger.error("Unable to find matching external account: " + accountA);
      return null;
    }

    if (accountA.getId() == accountB.getId()) {
      extAccountB = extAccountA; // No need to re-fetch
    } else {
      extAccountB = getMatchingExternalAccount(accountB);
      if (extAccountB == null) {
        logger.error("Unable to find matching external associated account: " + accountB);
        return null;
      }
    }

    return new ExtAccount[]{extAccountA, extAccountB};
  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#supportsSharedAccounts
   */
  public boolean supportsSharedAccounts() {
    try {
      return _provider.getCapabilities().isSupportsSharedAccounts();
    } catch (final Throwable t) {
      logger.error("Unable to check if external account provider support shared accounts." +
          t.getMessage(), t);
      return true;
    }

  }

  /**
   * @see biz.brarorex.pcng.service.ExtAccountManager#requiresSharedAccountNameLookup
   */
  public boolean requiresSharedAccountNameLookup() {
    try {
      return _provider.getCapabilities().isRequiresSharedAccountNameLookup();
    } catch (final Throwable t) {
      logger.error("Unable to check if external account provider requires account loolup by name." +
          t.getMessage(), t);
      return true;
    }
  }


  /**
   * @param acctToCharge       The PaperCut account being charged.
   * @param associatedAccount  The 'associated' PaperCut Account (denoted as the 'shared account',
   *                           but not necessarily a shared account
   * @param transType          The transaction type string
   * @param adjustment         As passed into the calling method
   * @param comment            As passed into the calling method
   * @param usage              The optional usage log
   */
  private void logFailedTransaction(Account acctToCharge, Account associatedAccount,
      final String transType, final double adjustment,
      final String comment, UsageLog usage) {

    final String fieldSep = "\t";
    final File logPath = new File(getConfigManager().getServerHome(), "logs/ext-acct");
    if (!logPath.exists() && !logPath.mkdirs()) {
      logger.warn("Unable to create external account provider log directory: " +
          logPath.getAbsolutePath());
      return;
    }
    final File f = new File(logPath, "failedtrans_yyyy_mm_dd.log");
    final String logFileName = f.getAbsolutePath();
    final SimpleDateFormat dateFormat = new SimpleDateFormat(
        "yyyy-MM-dd\tHH:mm:ss", Locale.US);

    OutputStream out = null;
    try {
      final int initialSize = 250;
      final StringBuilder sb = new StringBuilder(initialSize);

      // Timestamp
      sb.append(dateFormat.format(new Date())).append("\t");

      // Account being charged
      appendAccountLogFields(sb, acctToCharge, fieldSep);

      // Associated account
      if ((associatedAccount != null) && (acctToCharge.getId() != associatedAccount.getId())) {
        appendAccountLogFields(sb, associatedAccount, fieldSep);
      } else {
        sb.append("\t");
        sb.append("\t");
        sb.append("\t");
      }
      // Amount
      sb.append(adjustment).append("\t");

      // Transaction type and comment
      sb.append(transType).append("\t");
      sb.append(normaliseLogValue(comment)).append("\t");

      String usageStr = "";
      if ((usage != null) && (usage instanceof PrinterUsageLog)) {
        PrinterUsageLog printLog = (PrinterUsageLog) usage;
        usageStr = "Pages: " + printLog.getTotalPages() +
            " PaperSize: " + printLog.getPaperSize().getName() +
            " Grayscale: " + (printLog.isGrayScale() ? "Y" : "N") +
            " Duplex: " + (printLog.isDuplex() ? "Y" : "N") +
            " Printer: " + printLog.getPrinter().getDisplayableName(Locale.getDefault()) +
            " Document: " + StringUtils.trimToEmpty(printLog.getDocumentName());
      }
      sb.append(normaliseLogValue(usageStr)).append("\t");

      // Write out
      synchronized (this) { // Make sure we serialise writes to the log
        out = new RolloverFileOutputStream(logFileName, true, 0);
        Writer writer = new OutputStreamWriter(out);
        writer.write(sb.toString());
        writer.write(SystemUtils.LINE_SEPARATOR);
        writer.flush();
        IOUtils.closeQuietly(writer);
        IOUtils.closeQuietly(out);
      }
    } catch (Throwable t) {
      logger.error("Unable to write failed translation log. " + logFileName);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  private void appendAccountLogFields(StringBuilder buffer, Account account,
      final String fieldSep) {
    buffer.append(account.getAccountType().getName()).append(fieldSep);
    buffer.append(account.getDisplayName()).append(fieldSep);

    if (account.isSharedAccount()) {
      String concatPin = StringUtils.trimToEmpty(account.getParentPin()) +
          StringUtils.trimToEmpty(account.getSubPin());
      buffer.append(concatPin).append(fieldSep);
    } else {
      buffer.append(StringUtils.trimToEmpty(
          account.getUserAccountOwner().getCardNumber())).append(fieldSep);
    }
  }

  /**
   * Normalise values (mainly for the logs)
   */
  private String normaliseLogValue(String value) {
    if (value == null) {
      return "";
    }
    return value.trim().replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
  }

  /**
   * Gets the account DAO for working with the database.
   *
   * @return The account DAO for working with the database.
   */
  public AccountDAO getAccountDAO() {
    return _accountDAO;
  }

  /**
   * Sets the account DAO for working with the database.
   *
   * @param accountDAO The account DAO for working with the database.
   */
  public void setAccountDAO(AccountDAO accountDAO) {
    _accountDAO = accountDAO;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  public void setConfigManager(final ConfigManager configManager) {
    _configManager = configManager;
  }

  public CreditUtilities getCreditUtilities() {
    return _creditUtilities;
  }

  public void setCreditUtilities(CreditUtilities creditUtilities) {
    _creditUtilities = creditUtilities;
  }

}

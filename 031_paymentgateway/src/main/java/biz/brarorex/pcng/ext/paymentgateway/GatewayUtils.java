package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.pages.AllowedAmountsPropertySelectionModel;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.IPAddressChecker;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.NetworkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

public final class GatewayUtils
{
  private static final Logger logger = LoggerFactory.getLogger(GatewayUtils.class);

  /**
   * Small discrepancies are observed between the user-provided scaled amount
   * (e.g. "3.34") and the actual equivalent value in cents when the DOUBLE is
   * scaled up by 100 and cast as a LONG (e.g. 333).
   * <p>
   * Mostly this is due to representation issues. The unscaled double: 3.34
   * cannot be represented exactly in IEEE754 as a double, as such the binary
   * representation may be slightly smaller or slightly larger than the actual
   * ideal decimal representation.
   * <p>
   * To eliminate these cents-level arithmetic inaccuracies we assume that any
   * two doubles that are within this small tolerance of one another are equal.
   * This gives a buffer for minor loss-of-precision issues when converting
   * between double and integer representations.
   */
  private static final double DOUBLE_ROUNDING_TOLERANCE = 1e-5d;

  private GatewayUtils()
  {
  }

  /**
   * Shared across concurrent callers, hence ConcurrentHashMap. Entries are only ever added in this
   * class, never removed.
   */
  private static Map<String, Boolean> _gatewayLicenseCache = new ConcurrentHashMap<String, Boolean>();

  public static boolean isAccessibleByUser(String username, String groupsConfigName, UserManager userManager)
  {
    User u = null;
    // A blank username is never looked up and returns false.
    if (StringUtils.isNotBlank(username))
    {
      u = userManager.getUser(username);
    }
    if (u == null)
    {
      logger.debug("Unable to find user: " + username);
      return false;
    }
    List<String> allowedGroups = GatewayConfig.getInstance().getStringList(groupsConfigName);
    // An empty group list in the config grants access to every existing user. The Set overload
    // below instead returns false for an empty set.
    if (allowedGroups.size() == 0)
    {
      return true;
    }

    for (Group group : u.getGroups())
    {
      for (String allowedGroup : allowedGroups)
      {
        if (allowedGroup.equalsIgnoreCase(group.getDisplayName(Locale.US)))
        // Hard code language here, as we are matching config with logged in user,
        // so they should match.
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Unlike the overload above, an empty groupNames set denies everyone, and a null user is denied.
   */
  public static boolean isAccessibleByUser(User user, Set<String> groupNames)
  {
    if (user == null)
    {
      return false;
    }

    for (Group group : user.getGroups())
    {
      for (String allowedGroup : groupNames)
      {
        if (allowedGroup.equalsIgnoreCase(group.getDisplayName(Locale.US)))
        // Hard code language here, as we are matching config with logged in user,
        // so they should match.
        {
          return true;
        }
      }
    }
    return false;
  }

  public static IPropertySelectionModel createAllowedAmountsModel(String allowedAmountsConfigName,
      BasePaperCutPage page)
  {
    GatewayConfig conf = GatewayConfig.getInstance();
    List<Double> allowedAmountsTemp = conf.getDoubleList(allowedAmountsConfigName);
    // A missing config entry yields an empty selection model rather than an error.
    if (allowedAmountsTemp == null)
    {
      allowedAmountsTemp = new ArrayList<Double>(0);
    }

    return createAllowedAmountsModel(allowedAmountsTemp, page);
  }

  public static IPropertySelectionModel createAllowedAmountsModel(List<Double> amountsList, BasePaperCutPage page)
  {
    // The two arrays are parallel: index i holds the raw amount and its text from the page's
    // balance formatting. A null element in amountsList throws on unboxing.
    String formattedAmounts[] = new String[amountsList.size()];
    double allowedAmounts[] = new double[amountsList.size()];
    for (int i = 0; i < amountsList.size(); i++)
    {
      allowedAmounts[i] = amountsList.get(i);
      formattedAmounts[i] = page.formatBalance(allowedAmounts[i]);
    }

    return new AllowedAmountsPropertySelectionModel(allowedAmounts, formattedAmounts);
  }

  public static double getUserBalance(AccountManager accountManager, User user)
  {
    // The total balance method may not exist on older versions, so look it up
    // by reflection.
    Method getPaymentAcctMethod = null;
    try
    {
      if (accountManager != null)
      {
        // With a null accountManager no lookup is attempted, and the main account balance is used.
        getPaymentAcctMethod = AccountManager.class.getMethod("getTotalUserBalance", User.class);
      }
    }
    catch (Exception e)
    {
      // we are on an older api. Fall back to the main account balance.
      logger.debug("No method 'AccountManager.getTotalUserBalance'. Probably running on old version. Just pay into the main account.");
    }

    if (getPaymentAcctMethod != null)
    {
      try
      {
        // A null result fails on unboxing inside this try, so it also falls back to the main
        // account.
        return (Double) getPaymentAcctMethod.invoke(accountManager, user);
      }
      catch (Exception e)
      {
        // we are on an older api. Just return the same as the user account.
        logger.error("Error invoking AccountManager.getTotalUserBalance: " + e.getMessage() + ". Use main account.", e);
      }
    }

    return user.getBuiltInUserAccount().getBalance();
  }

  /**
   * accountManager must be non-null, because the adjustment is made on it directly even when the
   * account fell back.
   */
  public static void addCreditToUser(AccountManager accountManager, CreditSourceManager creditSourceManager,
      User user, double amount, String comment)
  {
    Account paymentAcct = getPaymentAccount(accountManager, user);
    creditSourceManager.adjustBalance(paymentAcct, amount, AccountTransactionType.PAYMENT_GATEWAY, comment);
  }

  public static void addCreditToUserTxn(AccountManager accountManager, CreditSourceManager creditSourceManager,
      User user, double amount, String comment)
  {
    Account paymentAcct = getPaymentAccount(accountManager, user);
    // Only the account id is passed to adjustBalanceTxn, whereas addCreditToUser passes the
    // Account object.
    creditSourceManager.adjustBalanceTxn(paymentAcct.getId(), amount, AccountTransactionType.PAYMENT_GATEWAY, comment);
  }

  /**
   * Gets the account that payment gateway credit should be paid into for the
   * user, falling back to the user's main account if no dedicated payment
   * account method is available.
   *
   * @param accountManager
   * @param user
   * @return
   */
  private static Account getPaymentAccount(AccountManager accountManager, User user)
  {
    Method getPaymentAcctMethod = null;
    String methodName = null;
    try
    {
      // Lookup order: the payment-gateway account is preferred, then the general payment account,
      // then the user's main account.
      methodName = "getUserAccountForPaymentGateways";
      getPaymentAcctMethod = AccountManager.class.getMethod(methodName, User.class);
    }
    catch (Exception e)
    {
      // we are on an older api. Try the next method.
      logger.debug("No method 'AccountManager.getUserAccountForPaymentGateways'. Probably running on old version.");
    }

    if (getPaymentAcctMethod == null)
    {
      try
      {
        methodName = "getUserAccountForPayments";
        getPaymentAcctMethod = AccountManager.class.getMethod(methodName, User.class);
      }
      catch (Exception e)
      {
        // we are on an older api. Fall back to the main account.
        logger.debug("No method 'AccountManager.getUserAccountForPayments'. Probably running on old version.");
      }
    }

    Account acct = null;
    if (getPaymentAcctMethod != null)
    {
      logger.debug("Fetching payment account using: " + methodName);
      try
      {
        acct = (Account) getPaymentAcctMethod.invoke(accountManager, user);
      }
      catch (Exception e)
      {
        // we are on an older api. Just return the same as the user account.
        logger.error("Error invoking AccountManager." + methodName + ": " + e.getMessage() + ". Use main account.", e);
      }
    }

    // This also covers a method that exists but returns null.
    if (acct == null)
    {
      logger.debug("Using default built-in user account.");
      acct = user.getBuiltInUserAccount();
    }

    return acct;
  }

  public static boolean isLicensed(LicenseManager licenseManager, String licenseKeyName)
  {
    // The cache holds only positive results. Once a key is found licensed it stays licensed for
    // the life of the JVM, while a negative answer is recomputed on every call.
    Boolean b = _gatewayLicenseCache.get(licenseKeyName);
    if (b != null && b.booleanValue())
    {
      return true;
    }

    // we have to use reflection here in order to get the license that does not
    // return false by default when the user count is exceeded.

    LicenseManager.License l;
    try
    {
      // The method is looked up on the runtime class of licenseManager, so an implementation that
      // declares it publicly is found.
      Method m = licenseManager.getClass().getMethod("getLicenceWithoutUserCountCheck");
      l = (LicenseManager.License) m.invoke(licenseManager);
    }
    catch (Exception e)
    {
      // the method is not there, so just call it the standard way.
      logger.debug("Cannot call 'getLicenceWithoutUserCountCheck' using 'getLicense'. " + e.getMessage());
      // This fallback is used both when the method is missing and when invoking it throws.
      l = licenseManager.getLicence();
    }

    // Trial licenses pass but are not cached, so every call rechecks them.
    if (l.isTrialLicense())
    {
      return true;
    }

    // hasUnrestricedExtras did not always exist. If we are using it, check
    // the license for it.
    try
    {
      Method m = l.getClass().getMethod("hasUnrestrictedExtras");
      Boolean res = (Boolean) m.invoke(l);
      if (res)
      {
        logger.debug("Has unrestricted extras - allow");
        _gatewayLicenseCache.put(licenseKeyName, true);
        return true;
      }
    }
    catch (Exception e)
    {
      // the method is not there, so just do the standard check.
      logger.debug("Cannot call 'license#hasUnrestrictedExtras', not performing check. " + e.getMessage());
    }

    // main check
    int licenseCount = l.getExtraValue(licenseKeyName, 0);
    // getExtraValue defaults to 0 here, so a key absent from the license counts as unlicensed.
    if (licenseCount > 0)
    {
      _gatewayLicenseCache.put(licenseKeyName, true);
      return true;
    }

    // prior to version 9.6, if the extra key is not
    // recognized we return true.
    ApplicationInfo info = ApplicationInfo.getInstance();
    int majorVer = info.getMajorVersion();
    int minorVer = info.getMinorVersion();
    // This grant is not cached. It applies only to PaperCut-branded builds and to keys not listed
    // in ALLOWED_EXTRAS.
    if (info.isPaperCutBrand() && majorVer <= 9 && minorVer < 6
        && (!LicenseManager.License.ALLOWED_EXTRAS.contains(licenseKeyName)))
    {
      logger.debug("Prior to version 9.6, allow access.");
      return true;
    }

    return false;
  }

  public static String getNotLicensedUserMessage()
  {
    return "The payment gateway module is not licensed! Please contact your system administrator and request they purchase a license.";
  }

  public static boolean isIPAddressValid(String address, String allowedIPMask)
  {
    // A blank mask or "*" allows any address.
    if (StringUtils.isNotBlank(allowedIPMask) && !"*".equals(allowedIPMask))
    {
      // A comma means a list of entries matched by isAddressMatchInSet. Otherwise the whole mask
      // is treated as one range.
      if (allowedIPMask.contains(","))
      {
        return IPAddressChecker.isAddressMatchInSet(address, StringUtils.split(allowedIPMask, ","));
      }
      else
      {
        return IPAddressChecker.isAddressInRange(allowedIPMask, address);
      }
    }

    return true;
  }

  public static boolean jettyConnectorsContainsPort(Connector[] connectors, int port)
  {
    for (Connector connector : connectors)
    {
      if (connector instanceof NetworkConnector && ((NetworkConnector) connector).getLocalPort() == port)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Helper method which takes given arguments and formats them as a number,
   * using NumberFormat.
   * <p>
   * Helpful for formatting double values for exchange with payment gateway
   * services.
   *
   * @param value
   *          the value to be formatted as a number
   * @param fractionDigits
   *          the number of fraction digits to show after floating point value,
   *          padding with zeros as required
   * @param locale
   *          the locale by which to format numbers
   * @param groupingUsed
   *          if true, use grouping (e.g. thousands separator for US values)
   * @return
   */
  public static String formatNumber(double value, int fractionDigits, Locale locale, boolean groupingUsed)
  {
    // A new NumberFormat is built per call because NumberFormat instances are not thread-safe and
    // are altered below.
    NumberFormat nf;
    // A null locale uses the JVM default locale.
    if (locale == null)
    {
      nf = NumberFormat.getInstance();
    }
    else
    {
      nf = NumberFormat.getInstance(locale);
    }
    // A negative fractionDigits keeps the locale's default digits. Example: formatNumber(1234.5,
    // 2, Locale.US, false) gives "1234.50", and with grouping "1,234.50".
    if (fractionDigits >= 0)
    {
      nf.setMaximumFractionDigits(fractionDigits);
      nf.setMinimumFractionDigits(fractionDigits);
    }
    nf.setGroupingUsed(groupingUsed);
    return nf.format(value);
  }

  /**
   * Commas are read as dots, so a lone separator is always taken as the decimal point: "5,99"
   * gives 5.99. A null value throws NullPointerException, a blank value returns null, and anything
   * Double.parseDouble rejects throws NumberFormatException.
   */
  @Nullable
  public static Double parseDoubleExtended(String value) throws NumberFormatException
  {
    // Replace any commas with a dot. Commas are treated the same as dots
    // ... for example, if a user has entered "5,99" it is converted to
    // "5.99"
    // Note: This may be culture specific for some languages.
    String valstr = value.replace(",", ".");

    // if there is more than one dot, then a dot or comma was used as a
    // thousands separator
    // eg 10,000.99 will be parsed as 10.000.99
    // We can just remove those extraneous dots (as long as they are not
    // *after* our decimal point.
    int dotpos = valstr.lastIndexOf('.');

    // only handle those values where the decimal point comes after the fifth
    // character.
    if (dotpos > 4)
    {
      // Only separators left of the last dot are stripped, and the last dot stays as the decimal
      // point unless it repeats the separator before it. "10,000.99" becomes "10.000.99", then "10000" + ".99". A last dot at index 4 or
      // lower leaves the string untouched.
      String lhs = valstr.substring(0, dotpos);
      String rhs = valstr.substring(dotpos);
      // A separator repeating the one before it is also a thousands separator
      int prevpos = lhs.lastIndexOf('.');
      if (prevpos >= 0 && value.charAt(prevpos) == value.charAt(dotpos))
      {
        rhs = rhs.substring(1);
      }
      // strip dots from the lhs without using a regex on the whole string.
      lhs = lhs.replace(".", "");
      lhs = lhs.replace(" ", ""); // also sometimes use spaces as a thousands
                                  // separator.
      valstr = lhs + rhs;
    }

    Double val = null;
    if (StringUtils.isNotBlank(valstr))
    {
      // Double.parseDouble tolerates leading and trailing whitespace. Spaces inside the number are
      // only removed in the branch above.
      val = Double.parseDouble(valstr);
    }

    return val;
  }

  /**
   * Utility method for converting parameters from HttpServletRequest into a
   * Map.
   *
   * @param request
   *          source of request parameter map
   * @return a Map mapping parameter names to their unique parameter values
   */
  public static Map<String, String> getHttpServletRequestParamsAsMap(HttpServletRequest request)
  {
    // The map is sized from the parameter map. LinkedHashMap keeps the order in which the request
    // enumerates the names.
    Map<String, String> params = new LinkedHashMap<String, String>(request.getParameterMap().size());
    List<String> parameterNames = Collections.list(request.getParameterNames());
    for (String paramName : parameterNames)
    {
      // getParameter returns only the first value of a repeated parameter, so later values are
      // dropped.
      String paramValue = request.getParameter(paramName);
      params.put(paramName, paramValue);
    }
    return params;
  }

  /**
   * Compare floating point A and floating point B, where tolerance is allowed
   * for minor floating point rounding errors.
   * <p>
   * Returns zero if A == B within a strict tolerance, returns negative if A &lt; B.
   *
   * @see #DOUBLE_ROUNDING_TOLERANCE
   * @param a
   * @param b
   * @return zero if A == B within a strict tolerance, negative if A < B,
   *         positive if A > B
   */
  public static int compareCredit(double a, double b)
  {
    // This method performs a "fuzzy equals" on credit (floating point) values
    // to work around any small rounding discrepancies that may occur during
    // arithmetic operations.
    // For this purpose we allow for a very small margin on either side of our
    // provided value, as specified by DOUBLE_ROUNDING_TOLERANCE.
    if (a == b)
    {
      // Exact equality is checked first so that equal infinities return 0; the tolerance
      // arithmetic below would leave them unchanged and report 1.
      return 0;
    }

    double tolerance = DOUBLE_ROUNDING_TOLERANCE;

    // Values one tolerance or more apart are unequal, and anything strictly inside the band counts
    // as equal. For example compareCredit(3.34, 3.339995) is 0, while compareCredit(3.35, 3.34) is
    // 1.
    double bHigh = b + tolerance;
    if (a >= bHigh)
    {
      return 1;
    }

    double bLow = b - tolerance;
    if (a <= bLow)
    {
      return -1;
    }

    return 0;
  }

  /**
   * <p>
   * Helper method for performing a plugin top-up (topupAccountOnDemand) with
   * more comprehensive transfer functionality.
   * <p>
   * This method accepts a function for performing the actual transfer of
   * credit (see interface TopUpDebitFunction).
   * <p>
   * The behaviour of the topup is also informed by the given usageDetails and
   * other arguments.
   * <p>
   * Plugin authors which require a user to purchase credit at full price
   * (non-relative value) before that credit can be used for PaperCut purposes
   * may use this function to assist them during the topupAccountOnDemand plugin
   * call.
   *
   * @param plugin
   *          the plugin instance which we are topping up for
   * @param debitFunc
   *          the debit/transfer function to be used for topping up the required
   *          amount
   * @param topupAmount
   *          the default amount that will be transferred
   * @param amountRequired
   *          the amount (at minimum) from the amount that is required
   * @param username
   *          taken from the arguments of topupAccountOnDemand
   * @param sharedAccount
   *          taken from the arguments of topupAccountOnDemand
   * @param accountCharged
   *          taken from the arguments of topupAccountOnDemand
   * @param usageDetails
   *          taken from the arguments of topupAccountOnDemand
   * @param txnComment
   *          taken from the arguments of topupAccountOnDemand
   * @return a response holding the amount actually transferred and the
   *         transaction comment, or null if there was insufficient balance.
   */
  @CheckForNull
  public static TopupAccountOnDemandPlugin.TopupResponse performTopupDebit(TopupAccountOnDemandPlugin3 plugin,
      TopUpDebitFunction debitFunc, double topupAmount, double amountRequired, String username, String sharedAccount,
      TopupAccountOnDemandPlugin.AccountType accountCharged, Map<String, String> usageDetails, String txnComment)
  {
    logger.debug("Performing topup on demand for: " + plugin.getClass().getSimpleName());

    // A null from the debit function means the amount could not be taken. Any non-null value is
    // returned as the amount actually transferred.
    Double transactionAmount = debitFunc.performDebit(topupAmount);
    if (transactionAmount != null)
    {
      return new TopupAccountOnDemandPlugin.TopupResponse(transactionAmount, debitFunc.getTxnComment().orElse(txnComment));
    }

    // negative means no alternative amount has been chosen yet.
    double newTopUpAmount = -1d;

    // if we have suppied value but the 'job' is completed...
    boolean alreadyCompleted = Boolean.parseBoolean(usageDetails.get("already-completed"));
    // A missing "already-completed" entry parses as false, but usageDetails itself must be
    // non-null.
    if (alreadyCompleted)
    {
      logger.debug("Job already completed, check available credit.");

      // does the current user still have more credit available?
      TopupAccountOnDemandPlugin3.AvailableCredit ac = plugin.getAvailableCreditForTopUp(username, sharedAccount,
          accountCharged);
      // Null or unlimited credit leaves newTopUpAmount negative, so the required-amount fallback
      // below still applies.
      if (ac != null && !ac.isUnlimited())
      {
        // if so, just transfer this much...
        logger.debug("Job already completed, and external balance has some balance: " + ac.getAvailable());
        newTopUpAmount = ac.getAvailable();
      }
    }

    // This is skipped whenever an available-credit figure was taken. An available credit of
    // exactly 0 therefore bypasses both this branch and the retry, and the method returns null.
    if (newTopUpAmount < 0d && topupAmount > amountRequired)
    {
      logger.debug("User has insufficient balance for the default transfer amount. "
          + "Attempting to transfer the required amount only.");

      // If the user is charged the full-price of credit, the minimum amount
      // required from the top-up is the print job cost. Try topping up using
      // that amount.
      newTopUpAmount = amountRequired;
    }

    // There is at most one retry, and only with a positive amount smaller than the one that
    // failed. Example: topupAmount 10 and amountRequired 2.5 with a failed first debit gives one
    // retry of 2.5. Equal amounts give no retry.
    if (newTopUpAmount > 0d && newTopUpAmount < topupAmount)
    {
      logger.debug("User has insufficient balance for: " + topupAmount + ". Attempting to transfer: "
          + newTopUpAmount);

      // check if we can top up with the new amount...
      Double retryTransactionAmount = debitFunc.performDebit(newTopUpAmount);

      if (retryTransactionAmount != null)
      {
        return new TopupAccountOnDemandPlugin.TopupResponse(retryTransactionAmount, debitFunc.getTxnComment().orElse(txnComment));
      }

      logger.debug("Insufficient balance for: " + newTopUpAmount);
    }

    // if we get here, there is not enough money for the topup.
    logger.debug("Insufficient balance for topup");
    return null;
  }

  /**
   * Removes all characters from the given String {@code s} that do not match
   * the following regex: {@code [A-Za-z0-9]} (i.e. non alphanumeric ASCII).
   * <p>
   * This is particularly useful for setting transaction IDs.
   *
   * @param s
   *          source String
   * @return a new String instance with all non-alphanumeric ASCII
   *         characters removed, or null if {@code s} is null
   */
  @Nullable
  public static String retainAlphanumericASCII(String s)
  {
    if (s == null)
    {
      return null;
    }
    else
    {
      // Example: "AB-12_c" becomes "AB12c". Non-ASCII letters and digits are removed too.
      return s.replaceAll("[^A-Za-z0-9]", "");
    }
  }

  /**
   * Rounds the given double {@code dollars} value up to the nearest cent,
   * converting the dollar value into its equivalent whole-number value in
   * (int)-cents.
   *
   * @param dollars
   * @return cents equiv. rounded up.
   */
  public static int roundDoubleDollarsToCents(double dollars)
  {
    // Subtracting the tolerance before Math.ceil stops a product that lands a hair above a whole
    // number of cents from gaining an extra cent. For example 2.50 becomes 2.49999, and times 100
    // that is 249.999, which ceils to 250. 3.341 becomes 3.34099, then 334.099, which ceils to
    // 335.
    double dollarsToRound = dollars - DOUBLE_ROUNDING_TOLERANCE;
    dollars = Math.ceil(dollarsToRound * 100d);
    // The narrowing cast follows Java's rules, so values beyond the int range clamp to
    // Integer.MAX_VALUE or Integer.MIN_VALUE rather than wrapping.
    int cents = (int) dollars;
    return cents;
  }

  /**
   * Return the amount actually debited, or null when the amount could not be taken.
   */
  public static interface TopUpDebitFunction
  {
    @CheckForNull
    public Double performDebit(double amount);

    /**
     * The transaction comment given by the last successful debit, if any. It replaces the
     * default comment passed to performTopupDebit.
     */
    default Optional<String> getTxnComment()
    {
      return Optional.empty();
    }
  }

  /**
   * Provides utility methods for logging to either the default log, or
   * logs to both the default log and the application log.
   * <p>
   * All logging calls capture the caller's location and reference that point,
   * even if logging to the application log.
   * <p>
   * This way the logging calls do not appear to have originated from
   * GatewayUtils.LogHelper.
   *
   */
  public static final class LogHelper
  {
    /**
     * Log4j is given this class name as the boundary, so the location it records is the first
     * caller outside LogHelper.
     */
    private static final String FQCN = LogHelper.class.getName();

    /**
     * Convenience method for logging an {@code INFO} message to the given log
     * only.
     *
     * @param log
     * @param msg
     * @see #logInfo(Logger, String, ApplicationLogManager)
     */
    public static void logInfo(Logger log, String msg)
    {
      // defer to other method where applicationLog can be null.
      logInfo(log, msg, (ApplicationLogManager) null);
    }

    /**
     * Convenience method for formatting and logging an {@code INFO} message to
     * the given log only.
     *
     * @param log
     * @param template
     * @param args
     * @see #logInfo(Logger, String, ApplicationLogManager)
     */
    public static void logInfo(final Logger log, final String template, final Object... args)
    {
      final String msg = String.format(template, args);
      logInfo(log, msg);
    }

    /**
     * Logs the given message to the given log and the event log.
     *
     * @param log
     *          slf4j logging object
     * @param msg
     *          message to log
     * @param applicationLog
     *          optional application log instance; not written to for
     *          {@code INFO} messages.
     */
    public static void logInfo(Logger log, String msg, @Nullable ApplicationLogManager applicationLog)
    {
      if (log instanceof LocationAwareLogger)
      {
        ((LocationAwareLogger) log).log(null, FQCN, LocationAwareLogger.INFO_INT, msg, null, null);
      }
      else
      {
        log.info(msg);
      }
      // INFO goes to the event log without a level prefix, and applicationLog is never written for
      // INFO.
      getEventLog().logEvent(msg);
    }

    /**
     * Formats the message and delegates to
     * {@code logInfo(Logger, String, ApplicationLogManager)}.
     *
     * @param log
     *          slf4j logging object
     * @param template
     * @param applicationLog
     *          optional application log instance.
     * @param args
     */
    public static void logInfo(Logger log, String template, @Nullable ApplicationLogManager applicationLog,
        Object... args)
    {
      String msg = String.format(template, args);
      logInfo(log, msg, applicationLog);
    }

    /**
     * Logs a debug message if debug is enabled on the given log.
     *
     * @param log
     * @param msg
     * @see {@link Logger#isDebugEnabled()}
     */
    public static void logDebug(Logger log, String msg)
    {
      // The guard also keeps DEBUG lines out of the event log while debug is off.
      if (log.isDebugEnabled())
      {
        if (log instanceof LocationAwareLogger)
        {
          ((LocationAwareLogger) log).log(null, FQCN, LocationAwareLogger.DEBUG_INT, msg, null, null);
        }
        else
        {
          log.debug(msg);
        }
        getEventLog().logEvent("DEBUG: " + msg);
      }
    }

    /**
     * Formats the given message (template) and delegates to
     * {@code logDebug(Logger, String)}.
     *
     * @param log
     * @param template
     * @param args
     */
    public static void logDebug(Logger log, String template, Object... args)
    {
      // Checking first skips the String.format cost when debug is off.
      if (log.isDebugEnabled())
      {
        final String msg = String.format(template, args);
        logDebug(log, msg);
      }
    }

    /**
     * Convenience method for logging a WARN message to the given log only.
     *
     * @param log
     * @param msg
     * @see #logWarn(Logger, String, Throwable, ApplicationLogManager)
     */
    public static void logWarn(Logger log, String msg)
    {
      // defer to other method where throwable can be null.
      logWarn(log, msg, (Throwable) null, (ApplicationLogManager) null);
    }

    /**
     * Convenience method for formatting and logging a WARN message to the given
     * log only.
     *
     * @param log
     * @param template
     * @param args
     * @see #logWarn(Logger, String, Throwable, ApplicationLogManager)
     */
    public static void logWarn(Logger log, String template, Object... args)
    {
      String msg = String.format(template, args);
      logWarn(log, msg);
    }

    /**
     * Addresses small differences in logging (argument contrasts) among the
     * three different logging facilities: Log4j, Commons, and this class.
     * <p>
     * Log4j: log(Object msg) <br>
     * Commons: log(Object msg, Throwable t) <br>
     * This Class: log(String msg, Throwable t, ApplicationLogger appLog)
     *
     * @param log
     * @param msg
     * @param t
     * @param appLog
     */
    public static void logWarn(Logger log, String msg, @Nullable Throwable t, @Nullable ApplicationLogManager appLog)
    {
      if (log instanceof LocationAwareLogger)
      {
        ((LocationAwareLogger) log).log(null, FQCN, LocationAwareLogger.WARN_INT, msg, null, t);
      }
      else
      {
        log.warn(msg, t);
      }
      getEventLog().logEvent("WARN: " + msg);
      if (appLog != null)
      {
        // Application log entries carry the "Payment gateway: " prefix, while the event log entry
        // carries only the level prefix.
        appLog.logRaw(null, ApplicationLogLevelEnum.WARNING, "Payment gateway: " + msg);
      }
    }

    public static void logWarn(Logger log, String template, @Nullable Throwable t, @Nullable ApplicationLogManager appLog,
        Object... args)
    {
      String msg = String.format(template, args);
      logWarn(log, msg, t, appLog);
    }

    /**
     * Convenience method for logging an ERROR message to the given log only.
     *
     * @param log
     * @param msg
     * @see #logError(Logger, String, Throwable, ApplicationLogManager)
     */
    public static void logError(Logger log, String msg)
    {
      // defer to other method where throwable can be null.
      logError(log, msg, (Throwable) null, (ApplicationLogManager) null);
    }

    /**
     * Convenience method for formatting and logging an ERROR message to the
     * given log only.
     *
     * @param log
     * @param template
     * @param args
     * @see #logError(Logger, String, Throwable, ApplicationLogManager)
     */
    public static void logError(Logger log, String template, Object... args)
    {
      String msg = String.format(template, args);
      logError(log, msg);
    }

    /**
     * Addresses small differences in logging (argument contrasts) among the
     * three different logging facilities: Log4j, Commons, and this class.
     * <p>
     * Log4j: log(Object msg) <br>
     * Commons: log(Object msg, Throwable t) <br>
     * This Class: log(String msg, Throwable t, ApplicationLogger appLog)
     *
     * @param log
     * @param msg
     * @param t
     * @param appLog
     */
    public static void logError(Logger log, String msg, @Nullable Throwable t, @Nullable ApplicationLogManager appLog)
    {
      if (log instanceof LocationAwareLogger)
      {
        ((LocationAwareLogger) log).log(null, FQCN, LocationAwareLogger.ERROR_INT, msg, null, t);
      }
      else
      {
        log.error(msg, t);
      }
      getEventLog().logEvent("ERROR: " + msg);
      if (appLog != null)
      {
        appLog.logRaw(null, ApplicationLogLevelEnum.ERROR, "Payment gateway: " + msg);
      }
    }

    public static void logError(Logger log, String template, @Nullable Throwable t, @Nullable ApplicationLogManager appLog,
        Object... args)
    {
      String msg = String.format(template, args);
      logError(log, msg, t, appLog);
    }

    private static EventLog getEventLog()
    {
      return EventLog.getInstance();
    }

    private LogHelper()
    {
    }
  }

  /**
   * Represents a map of group-name values to one another. Given a PaperCut
   * user, and a list of PaperCut groups to which the user is subscribed, this
   * class will return ID values that are mapped to the user's groups of
   * interest.
   * <p>
   * A few rules apply:
   * <ol>
   * <li>if a user contains no PaperCut groups than no values will be returned.</li>
   * <li>if a user contains groups but none of which are of interest (as defined
   * by member id-mapping), then no Entries are returned.</li>
   * <li>if a user contains more than one group of interest, then no Entries
   * are returned.</li>
   * <li>only if a user carries but a single group of interest will an Entry for
   * that user be returned.</li>
   * </ol>
   * The result is that paired key-values are returned only if a user is attached
   * to a single group of interest.
   *
   */
  public static final class GroupIdMap
  {
    private final Map<String, String> _idmap = new HashMap<String, String>();

    /**
     * Takes a comma-separated list of Group names and their map values and
     * encodes each as {@code {group}:{value}} entries, such that a reference
     * {@code String} is formed, e.g.:
     *
     * <pre>Group Name 1:-1,Group Name 2:-2,Group Name 3:-3</pre>
     *
     * Whitespace around group names and values is ignored, and entries without
     * a value are skipped.
     *
     * @param mapConfig
     */
    public GroupIdMap(String mapConfig)
    {
      // StringUtils.split drops empty tokens from repeated commas. A null mapConfig makes it
      // return null, and the loop then throws NullPointerException.
      for (String pair : StringUtils.split(mapConfig, ','))
      {
        if (StringUtils.isBlank(pair))
        {
          continue;
        }
        // The pair is split at the first colon only, so an id may itself contain colons. A pair
        // with no colon yields an empty id and is skipped.
        String group = StringUtils.substringBefore(pair, ":").trim();
        String id = StringUtils.substringAfter(pair, ":").trim();
        if (id.length() == 0) // invalid value
        {
          continue;
        }
        // A group listed twice keeps its last id. Example: "Staff:10, Students : 20" maps Staff to
        // 10 and Students to 20.
        _idmap.put(group, id);
      }
    }

    /**
     * Given a user object, and a set of PaperCut groups defined from
     * construction, return the ID denoted by the user's group only if a user is
     * attached to a single group of interest.
     *
     * @return the ID value of the provided user only if that user is attached
     *         to a single group of interest; returns null in all other cases.
     * @param user
     *          PaperCut user of interest
     */
    @CheckForNull
    public String lookupIdForUser(User user)
    {
      String id = null;
      for (Group grp : user.getGroups())
      {
        String grpid = lookupIdForGroup(grp);
        // Groups with no mapping yield null and are skipped. Blank ids cannot be stored, because
        // the constructor drops empty values.
        if (!StringUtils.isNotBlank(grpid))
        {
          continue;
        }
        else if (id != null)
        {
          // A second group of interest cancels the result, even when both groups map to the same
          // id.
          id = null;
          break;
        }
        else
        {
          id = grpid;
        }
      }

      return id;
    }

    /**
     * Return the ID value mapped to the matching group name provided.
     *
     * @param group
     * @return
     */
    @CheckForNull
    public String lookupIdForGroup(Group group)
    {
      // This is an exact, case-sensitive lookup on getDisplayName() with no locale.
      // isAccessibleByUser, by contrast, compares Locale.US display names ignoring case.
      return _idmap.get(group.getDisplayName());
    }
  }
}

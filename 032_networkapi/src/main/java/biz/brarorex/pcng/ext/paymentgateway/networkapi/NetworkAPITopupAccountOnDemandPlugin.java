/*
 * Implements the platform's top-up-on-demand plugin: balance enquiry, available-credit enquiry and
 * top-up transactions against the network API. Each operation builds a NetworkAPIRequest, attaches
 * the Spring UserManager and sends it through a lazily created connection manager. Settings come
 * from NetworkAPIPlugin, and a successful configuration check is remembered. getTopup computes a
 * transfer amount from the min, max and default settings and rounds it up to whole cents. It then
 * gives GatewayUtils.performTopupDebit a callback, and each run of that callback sends one
 * transaction and logs it. setApplicationContext must run before any request, because the user
 * manager is fetched from that context.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin4;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class NetworkAPITopupAccountOnDemandPlugin implements TopupAccountOnDemandPlugin4,
    SpringContextPlugin {

  private static final Logger logger = LoggerFactory.getLogger(NetworkAPITopupAccountOnDemandPlugin.class);
  /**
   * Read and written only through the synchronized getter and setter.
   */
  @Nullable
  @GuardedBy("this")
  private ApplicationContext _ctx;
  /**
   * Once true it stays true. While false, every isPluginEnabled call runs the full getIsConfigured
   * again.
   */
  private boolean _configured; // saves from re-checking configuration
  /**
   * Created on first use, or injected through setConnectionManager.
   */
  private NetworkAPIConnectionManager connectionManager;

  @Override
  public boolean isPluginEnabled() {

    if (!_configured) { // performs the full configuration check until it succeeds
      _configured = NetworkAPIPlugin.getInstance().getIsConfigured();
    }

    if (!_configured) {
      return false;
    }

    // The enabled flag is re-read even after configuration is cached, so switching it off takes
    // effect at once.
    return NetworkAPIPlugin.getInstance().isPluginEnabled();
  }

  @Override
  public Map<String, Double> getBalance(Map<String, String> userDetails) {

    // Does not call isPluginEnabled. Only the balance-display setting gates this method.
    if (!NetworkAPIPlugin.getInstance().isBalanceDisplayed()) {
      return null;
    }

    NetworkAPIRequest request = new NetworkAPIRequest();
    request.setUserManager(getUserManager());
    request.setUsername(userDetails.get("username"));
    request.setRequestType(RequestType.BALANCE_ENQUIRY);

    NetworkAPIResponse response = getConnectionManager().sendRequest(request);
    if (response == null) {
      logger.debug("balance: Invalid JSON response from server.");
      EventLog.getInstance().logEvent("balance: Invalid JSON response from server.");
      return null;
    }

    // A missing or JSON-null balance is reported with the server's error text.
    if (response.get("balance") == null) {
      EventLog.getInstance().logEvent(response.getError());
      return null;
    }

    Map<String, Double> displayedBalanceMap = new HashMap<>();
    // Going through toString lets Jackson's Integer or Double both parse. For example, 10 becomes
    // "10" and then 10.0. The map's only key is the configured label.
    String stringBalance = Objects.requireNonNull(response.get("balance")).toString();
    Double doubleBalance = Double.valueOf(stringBalance);
    displayedBalanceMap.put(NetworkAPIPlugin.getInstance().getBalanceDisplayLabel(),
            doubleBalance);
    return displayedBalanceMap;
  }

  @Nullable
  @Override
  public TopupAccountOnDemandPlugin3.AvailableCredit getAvailableCreditForTopUp(
      String username,
      @Nullable String sharedAccount,
      TopupAccountOnDemandPlugin.AccountType accountCharged) {

    if (!isPluginEnabled()) {
      return null; // disabled plugin
    }

    NetworkAPIRequest request = new NetworkAPIRequest();

    // A shared account is attached only when one is charged and support is enabled. Otherwise the
    // request goes without one.
    if (accountCharged == TopupAccountOnDemandPlugin.AccountType.SharedAccount) {
      if (!NetworkAPIPlugin.getInstance().isSharedAccountsEnabled()) {
        logger.error("Unable to fetch credit. Shared accounts not enabled");
        EventLog.getInstance().logEvent("Unable to fetch credit. Shared accounts not enabled");
        return null;
      }
      request.setSharedAccount(new NetworkAPISharedAccount().parseSharedAccount(sharedAccount));
    }

    request.setUserManager(getUserManager());
    request.setRequestType(RequestType.CREDIT_ENQUIRY);
    request.setUsername(username);

    NetworkAPIResponse response = getConnectionManager().sendRequest(request);

    if (response == null) {
      logger.debug("credit: Invalid JSON response from server.");
      EventLog.getInstance().logEvent("credit: Invalid JSON response from server.");
      return null;
    }

    // A missing credit is only logged at debug level. The result below then carries a null credit.
    if (response.get("availableCredit") == null) {
      logger.debug(response.getError());
    }

    // Jackson maps a whole JSON number to Integer, so availableCredit is read as any Number.
    // Missing fields are passed through as null.
    return new TopupAccountOnDemandPlugin3.AvailableCredit(
        (Boolean) response.get("unlimited"),
        response.get("availableCredit") == null ? null
            : ((Number) response.get("availableCredit")).doubleValue());
  }

  @Override
  public TopupAccountOnDemandPlugin.TopupResponse getTopup(
      double amountRequired,
      String username,
      String sharedAccount,
      TopupAccountOnDemandPlugin.AccountType accountCharged,
      Map<String, String> usageDetails) {

    if (!isPluginEnabled()) {
      return null; // disabled plugin
    }

    NetworkAPIRequest request = new NetworkAPIRequest();

    if (accountCharged == TopupAccountOnDemandPlugin.AccountType.SharedAccount) {
      if (!NetworkAPIPlugin.getInstance().isSharedAccountsEnabled()) {
        logger.error("Unable to process transaction. Shared accounts not enabled");
        EventLog.getInstance().logEvent("Unable to process transaction. Shared accounts not enabled");
        return null;
      }
      request.setSharedAccount(new NetworkAPISharedAccount().parseSharedAccount(sharedAccount));
    }

    request.setUserManager(getUserManager());
    request.setUsername(username);
    request.setRequestType(RequestType.TRANSACTION);
    // The usage details are sent with the transaction.
    request.setJobDetails(usageDetails);

    // A negative requirement yields 0 and is rejected just below.
    double topupAmount = calcTopupAmount(amountRequired);
    if (topupAmount <= 0) {
      logger.debug(
          "topup amount requested is less than 0 (requested " + topupAmount + ")");
      return null; // can't be a zero or negative transfer
    }

    // The request object is shared with the callback. Each performDebit call overwrites its order
    // ID and amount before sending.
    final GatewayUtils.TopUpDebitFunction debitFunc = getDebitFunction(username, request);

    return GatewayUtils.performTopupDebit(
        this,
        debitFunc,
        topupAmount,
        amountRequired,
        username,
        sharedAccount,
        accountCharged,
        usageDetails,
        "Transaction successfully processed!");
  }

  /**
   * Returns a function object that sends the transaction request for the given amount.
   */
  private GatewayUtils.TopUpDebitFunction getDebitFunction(String username,
                                                           NetworkAPIRequest request) {
    GatewayUtils.TopUpDebitFunction debitFunc = new GatewayUtils.TopUpDebitFunction() {

      @Override
      public Double performDebit(double amount) {
        // Each debit attempt gets a new order ID.
        String orderId = getNextOrderId();

        request.setOrderId(orderId);
        request.setAmount(amount);
        NetworkAPIResponse response = getConnectionManager().sendRequest(request);
        if (response == null) {
          logger.debug("transaction: Invalid JSON response from server.");
          EventLog.getInstance().logEvent("transaction: Invalid JSON response from server");
          return null;
        }
        // "success" is matched case-insensitively. Any other status, or none, logs the server
        // error and returns null to signal failure.
        if ("success".equalsIgnoreCase((String) response.get("status"))) {
          String transactionId = response.get("transactionId").toString();
          String processedComment = "";
          String defaultComment = NetworkAPIPlugin.getInstance().getTransactionComment();

          if (defaultComment != null) {
            // Fills in the configured template, e.g. "Paid %transactionid%" with ID 42 gives "Paid
            // 42".
            processedComment = StringUtils.replace(defaultComment, "%transactionid%", transactionId);
          } else if (response.get("comment") != null) {
            processedComment = response.get("comment").toString();
          }

          logger.info(processedComment);
          // The order ID goes into the log entry, and returning the amount tells the caller the
          // debit succeeded.
          EventLog.getInstance().logTransaction(username, transactionId, amount, processedComment,
                  "orderId:" + orderId);
          return amount;
        } else {
          logger.debug(response.getError());
          EventLog.getInstance().logEvent(response.getError());
          return null;
        }
      }
    };
    return debitFunc;
  }

  /**
   * With min 5, max 50 and default 20: 3 is raised to 5 and then replaced by 20; 30 stays 30
   * because 20 < 30; 80 is capped at 50. The default only applies when it lies within min..max and
   * covers the requirement. The result is then rounded up to cents, so 12.341 becomes 12.35.
   */
  private double calcTopupAmount(double amountRequired) {

    if (amountRequired < 0) {
      return 0;
    }

    double topUpAmount = amountRequired;
    logger.debug("Amount Required: " + amountRequired);

    double minAmount = NetworkAPIPlugin.getInstance().getMinTransferAmount();
    double maxAmount = NetworkAPIPlugin.getInstance().getMaxTransferAmount();
    double defaultTransferAmount = NetworkAPIPlugin.getInstance().getDefaultTransferAmount();

    if (minAmount > 0 && amountRequired < minAmount) {
      logger.debug(
          "Using minimum transfer amount of " + minAmount);
      topUpAmount = minAmount;
    }

    if (maxAmount > 0 && amountRequired > maxAmount) {
      logger.debug("Transfer amount of " + amountRequired
          + " exceeds maximum of " + maxAmount);
      topUpAmount = maxAmount;
    }

    if (defaultTransferAmount > 0 && defaultTransferAmount >= minAmount
        && (maxAmount <= 0 || defaultTransferAmount <= maxAmount)
        && defaultTransferAmount >= amountRequired) {
      logger.debug("Using default transfer amount: " + defaultTransferAmount);
      topUpAmount = defaultTransferAmount;
    }

    // round up to whole cents
    return (double) currencyInLowestUnitRounded(topUpAmount) / 100.0;
  }

  private int currencyInLowestUnitRounded(double dollars) {

    // Subtracting the tolerance before the ceiling lets values just above a whole cent round down.
    double roundingTolerance = 1E-5;

    // don't round e.g. $1.00001 up to $1.01. OK to round $0.99999 to $1.00
    double dollarsToRound = dollars - roundingTolerance;

    // 0.99999 gives 99.998 and then 100 cents; 12.341 gives 1234.099 and then 1235 cents.
    return (int) Math.ceil(dollarsToRound * 100.0d);
  }

  public UserManager getUserManager() {
    // Throws if setApplicationContext has not run, because the context is null until then.
    return getApplicationContext().getBean("userManager", UserManager.class);
  }

  public AccountManager getAccountManager() {
    return getApplicationContext().getBean("accountManager", AccountManager.class);
  }

  public synchronized ApplicationContext getApplicationContext() {
    // Synchronized to match the setter, so a context set on one thread is seen on others.
    return _ctx;
  }

  @Override
  public synchronized void setApplicationContext(ApplicationContext ctx) {
    this._ctx = ctx;
  }

  /**
   * Generates a unique order identifier using CreditCardGatewayPlugin.
   *
   * @return unique orderId
   */
  private String getNextOrderId() {
    return String.valueOf(CreditCardGatewayPlugin.getUniqueOrderID());
  }

  private NetworkAPIConnectionManager getConnectionManager() {
    // Built on the first request, so it picks up NetworkAPIPlugin's host, port and timeout as they
    // are at that moment.
    if (connectionManager == null) {
      connectionManager = new NetworkAPIConnectionManager();
    }
    return connectionManager;
  }

  @VisibleForTesting
  public void setConnectionManager(NetworkAPIConnectionManager connectionManager) {
    this.connectionManager = connectionManager;
  }
}

/*
 * Connects the card account plugin to the top-up-on-demand hooks: it reports a display balance,
 * reports available credit, and debits the card to top up a user's own account. Each entry point
 * checks isPluginEnabled first, then finds the user through the Spring "userManager" bean and
 * calls the card plugin. Any failure returns null: a disabled setting, a shared account, an
 * unknown user, an unsuccessful reply or an IOException. The card plugin is fetched from
 * PluginManager on each use. setApplicationContext must run before any user lookup.
 */
package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin4;
import biz.brarorex.pcng.service.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class TouchnetOnecardTopupAccountOnDemandPlugin
  implements TopupAccountOnDemandPlugin4, SpringContextPlugin
{
  private static final Logger logger = LoggerFactory.getLogger(TouchnetOnecardTopupAccountOnDemandPlugin.class);
  /**
   * Access goes through the synchronized accessors. The field stays null until the context is set,
   * and getUserManager dereferences it without a check.
   */
  @GuardedBy("this")
  @Nullable
  private ApplicationContext _ctx;

  public Map<String, Double> getBalance(Map<String, String> userDetails)
  {
    // Expects "username" in userDetails. The result maps the configured display label to the
    // balance plus credit.
    if (!isPluginEnabled()) return null;
    TouchnetOnecardPlugin cp = getTouchnetOnecardPlugin();
    if (!cp.isBalanceDisplayEnabled()) {
      logger.debug("Touchnet Onecard balance display disabled.");
      return null;
    }
    String username = userDetails.get("username");
    User user = getUserManager().getUser(username);
    if (user == null) {
      logger.error("Unknown user: " + username);
      return null;
    }
    try {
      TouchnetOnecardResponse tr = cp.getBalance(user);
      if (!tr.isSuccess()) {
        String msg = "Unable to retrieve Touchnet Onecard balance for user " + username + ": " + tr.getMessage();
        logger.error(msg);
        // The debug entry repeats the error with the whole response appended, so the full reply is
        // logged only at debug level.
        logger.debug(msg + tr);
        return null;
      }
      Map<String, Double> balances = new HashMap<>();
      balances.put(cp.getBalanceDisplayLabel(), Double.valueOf(tr.getBalance()));
      return balances;
    } catch (IOException e) {
      // The IOException is dropped without logging, so the caller sees the same null as for a
      // disabled plugin.
      return null;
    }
  }

  @Nullable
  public TopupAccountOnDemandPlugin3.AvailableCredit getAvailableCreditForTopUp(String username, @Nullable String sharedAccount, TopupAccountOnDemandPlugin.AccountType accountCharged)
  {
    if (!isPluginEnabled()) {
      return null;
    }
    // Only personal-account charges are checked against the card, so shared accounts get no credit
    // figure here.
    if (accountCharged == TopupAccountOnDemandPlugin.AccountType.SharedAccount)
    {
      return null;
    }
    TouchnetOnecardPlugin cp = getTouchnetOnecardPlugin();
    
    if (!cp.isOnDemandTransferEnabledForUser(username)) {
      logger.debug("Touchnet Onecard top-up on demand plugin not enabled for user '" + username + "'.");
      return null;
    }
    User user = getUserManager().getUser(username);
    if (user == null) {
      logger.error("Unknown user: " + username);
      return null;
    }

    try
    {
      TouchnetOnecardResponse response = cp.getBalance(user);
      if (!response.isSuccess()) {
        logger.error("Error retrieving available credit for user '" + username + "', response: " + response);

        return null;
      }

      // The credit reported is the balance plus credit from the reply.
      return new TopupAccountOnDemandPlugin3.AvailableCredit(false, response.getBalance());
    }
    catch (IOException e) {
      return null;
    }
  }

  public TopupAccountOnDemandPlugin.TopupResponse getTopup(double amountRequired, String username, String sharedAccount, TopupAccountOnDemandPlugin.AccountType accountCharged, Map<String, String> usageDetails)
  {
    if (!isPluginEnabled()) {
      return null;
    }
    if (accountCharged == TopupAccountOnDemandPlugin.AccountType.SharedAccount) {
      logger.debug("Touchnet Onecard top-up on demand plugin not enabled for shared accounts.");
      return null;
    }
    // The amount is worked out before any user lookup, so a zero result returns null without
    // querying users or the card service.
    double topupAmount = calcTopUpAmount(amountRequired);
    if (topupAmount <= 0.0) {
      return null;
    }
    User user = getUserManager().getUser(username);
    if (user == null) {
      logger.debug("Unknown user: " + username);
      return null;
    }

    final TouchnetOnecardPlugin cp = getTouchnetOnecardPlugin();
    if (!cp.isOnDemandTransferEnabledForUser(username)) {
      logger.debug("Touchnet Onecard top-up on demand plugin not enabled for user '" + username + "'.");
      return null;
    }
    
    // The anonymous debit function captures this final reference to the user.
    final User user1 = user;

    String txnComment = cp.getOnDemandTransferTransactionComment();
    
    return GatewayUtils.performTopupDebit(this,
      new GatewayUtils.TopUpDebitFunction()
    {
      // Returns the debited amount when the card reply succeeds, and null when it fails or throws
      // an IOException.
      public Double performDebit(double amount)
      {
        try {
          TouchnetOnecardResponse r = cp.performDebit(user1, amount);
          logger.debug("Result: " + r);
          return r.isSuccess()?Double.valueOf(amount):null;
        } catch (IOException e) {
        }
        return null;
      }
    }
      , topupAmount, amountRequired, username, sharedAccount, accountCharged, usageDetails, txnComment);
  }

  /**
   * Works out the amount to transfer: the required amount rounded to cents, raised to the
   * default transfer amount if smaller, or 0 if it exceeds the maximum transfer amount.
   */
  private static double calcTopUpAmount(double amountRequired)
  {
    // A zero or negative requirement needs no transfer.
    if (amountRequired <= 0.0) return 0.0;
    TouchnetOnecardPlugin cp = getTouchnetOnecardPlugin();
    Double defaultAmount = cp.getOnDemandTransferDefaultTransferAmount();
    Double maxAmount = cp.getOnDemandTransferMaxTransferAmount();
    // Without both settings no transfer is made, and getTopup then returns null.
    if ((defaultAmount == null) || (maxAmount == null)) {
      return 0.0;
    }

    int cents = TouchnetOnecardPlugin.roundDoubleDollarsToCents(amountRequired);
    double topupAmount = cents / 100.0;

    // For example, default 20 and max 15 raise max to 20, so a default-sized transfer is not
    // rejected.
    if ((defaultAmount.doubleValue() > 0.0) && (maxAmount.doubleValue() > 0.0) && 
      (defaultAmount.doubleValue() > maxAmount.doubleValue())) {
      logger.warn("Touchnet Onecard default transfer amount is greater than the max transfer amount.  Using default transfer amount as max amount.");
      maxAmount = defaultAmount;
    }

    // Acts as a floor and compares the unrounded amount. For example, with default 10, a required
    // 3.25 becomes 10. A zero or negative default turns the floor off.
    if ((defaultAmount.doubleValue() > 0.0) && (amountRequired < defaultAmount.doubleValue())) {
      logger.debug("Using default transfer amount of " + defaultAmount);
      topupAmount = defaultAmount.doubleValue();
    }

    // A zero or negative maximum means no limit. With max 50, a required 60 exceeds it and returns
    // 0 instead of being capped at 50.
    if ((maxAmount.doubleValue() > 0.0) && (topupAmount > maxAmount.doubleValue())) {
      logger.debug("Transfer amount of " + topupAmount + " exceeds maximum of " + maxAmount);
      return 0.0;
    }

    return topupAmount;
  }

  public boolean isPluginEnabled()
  {
    TouchnetOnecardPlugin cp = getTouchnetOnecardPlugin();
    // Both the general plugin switch and the on-demand transfer switch must be on.
    return (cp.isPluginEnabled()) && (cp.isOnDemandTransferEnabled());
  }

  public synchronized ApplicationContext getApplicationContext()
  {
    return this._ctx;
  }

  public synchronized void setApplicationContext(ApplicationContext ctx) {
    this._ctx = ctx;
  }

  private static TouchnetOnecardPlugin getTouchnetOnecardPlugin()
  {
    return PluginManager.getInstance().getPluginByClass(TouchnetOnecardPlugin.class);
  }

  private UserManager getUserManager()
  {
    // Looks up the "userManager" bean each time, which requires the application context to have
    // been set.
    return getApplicationContext().getBean("userManager", UserManager.class);
  }
}

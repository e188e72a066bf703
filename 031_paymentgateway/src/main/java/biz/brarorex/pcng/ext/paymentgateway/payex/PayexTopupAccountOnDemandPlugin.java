/*
 * Lets users top up their own account on demand by debiting PayEx, and shows their PayEx balance.
 * Each of the three plugin calls first checks isPluginEnabled and then fetches the PayexPlugin
 * from the PluginManager for settings, user lookup and the PayEx requests. Both top-up paths
 * refuse shared accounts. getAvailableCreditForTopUp reports the PayEx balance capped by the
 * agreement maximum. getTopup derives an amount from the configured minimum and maximum and hands
 * GatewayUtils.performTopupDebit a callback that performs the actual debit.
 */
package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin4;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementation of the Top-up Account OnDemand plugin that allows users to
 * perform on-demand top-ups using their PayEx account.
 * <p/>
 * It also allows the user to view their PayEx balance when viewing their
 * account history.
 *
 */
public class PayexTopupAccountOnDemandPlugin implements TopupAccountOnDemandPlugin4
{
  private static final Logger logger = LoggerFactory.getLogger(PayexPlugin.class);

  /**
   * Returns a single-entry map from the configured display label to the balance in merchant
   * currency, or null when the plugin or balance display is disabled, the user is unknown or PayEx
   * reports an error.
   */
  public Map<String, Double> getBalance(Map<String, String> userDetails)
  {
    if (!isPluginEnabled())
      return null;

    PayexPlugin pp = getPayexPlugin();

    if (!pp.isBalanceDisplayEnabled())
    {
      logger.debug("PayEx balance display disabled.");
      return null;
    }

    String username = userDetails.get("username");

    User user = pp.getUserManager().getUser(username);
    if (user == null)
    {
      logger.error("Unknown user: " + username);
      return null;
    }

    PayexResponse resp = pp.getPayexClientBalance(user);

    if (!resp.isErrorCodeOK())
    {
      String errormsg = "Unable to retrieve PayEx balance for user \"" + username + "\": " + resp.getDescription();
      GatewayUtils.LogHelper.logError(logger, errormsg, null, null);
      return null;
    }

    // Keyed by the configured label, so the caller shows it under that name.
    Map<String, Double> balances = new HashMap<String, Double>();
    balances.put(pp.getBalanceDisplayLabel(), resp.getBalanceMerchantCurrency());
    return balances;
  }


  /**
   * Returns null unless the plugin is enabled, the user account (not a shared account) is charged,
   * on-demand transfer is enabled for this user and PayEx returns the balance successfully.
   */
  @Override
  @CheckForNull
  public AvailableCredit getAvailableCreditForTopUp(String username,
                                                    @Nullable String targetSharedAccountName,
                                                    AccountType accountToBeCharged)
  {
    if (!isPluginEnabled())
      return null;

    // On demand transfer can only top up the user account.
    if (accountToBeCharged == AccountType.SharedAccount)
      return null;

    // Payex plugin supports on-demand transfer
    PayexPlugin pp = getPayexPlugin();
    if (!pp.isOnDemandTransferEnabledForUser(username))
    {
      logger.debug("PayEx top-up on demand plugin not enabled for user '" + username + "'.");
      return null;
    }

    User user = pp.getUserManager().getUser(username);
    if (user == null)
    {
      logger.error("Unknown user: " + username);
      return null;
    }

    PayexResponse resp = pp.getPayexClientBalance(user);
    if (!resp.isErrorCodeOK())
    {
      String errormsg = "Unable to retrieve PayEx available credit (balance) for user \"" + username + "\": " + resp.getDescription();
      GatewayUtils.LogHelper.logError(logger, errormsg, null, null);
      return null;
    }

    Double balance = resp.getBalanceMerchantCurrency();
    Double maxAmount = resp.getAgreementMaxAmount();
    Double availableCredit = balance;

    // With both values, the smaller wins: balance 250 and agreement max 100 give 100; otherwise
    // the balance is passed on unchanged.
    if ((maxAmount != null) && (balance != null))
    {
      logger.debug("User " + username + " has balance: " + balance + " limited to agreement max of: " + maxAmount);
      availableCredit = Math.min(balance, maxAmount);
    }
    else if (balance != null)
    {
      logger.debug("User " + username + " has balance: " + balance + " with no maxAmount limit");
    }
    else
    {
      logger.debug("User " + username + " balance could not be retrieved. Using maxAmount: " + maxAmount);
    }

    return new TopupAccountOnDemandPlugin3.AvailableCredit(false, availableCredit);
  }


  /**
   * Checks run in order: plugin enabled, account type, a positive top-up amount, a known user,
   * then per-user enablement; any failure returns null before PayEx is contacted.
   */
  public TopupResponse getTopup(final double amountRequired,
                                final String username,
                                final String targetSharedAccountName,
                                final AccountType accountToBeCharged,
                                final Map<String, String> usageDetails)
  {
    if (!isPluginEnabled())
      return null;

    // On demand transfer can only top up the user account.
    if (accountToBeCharged == AccountType.SharedAccount)
    {
      logger.debug("PayEx top-up on demand plugin is not enabled for shared accounts.");
      return null;
    }

    // Calculate how much to transfer
    double topupAmount = calcTopUpAmount(amountRequired);

    // calcTopUpAmount returns 0 for a non-positive requirement, missing limits or an amount over
    // the maximum.
    if (topupAmount <= 0.0)
      return null;

    final PayexPlugin pp = getPayexPlugin();

    final User user = pp.getUserManager().getUser(username);
    if (user == null)
    {
      logger.debug("Unknown user: " + username);
      return null;
    }

    // Payex plugin supports on-demand transfer
    if (!pp.isOnDemandTransferEnabledForUser(username))
    {
      logger.debug("PayEx top-up on demand plugin not enabled for user '" + username + "'.");
      return null;
    }

    // Read here so the callback and the transaction record use one comment value.
    final String txnComment = pp.getOnDemandTransferTransactionComment();

    return GatewayUtils.performTopupDebit(this,
        new GatewayUtils.TopUpDebitFunction()
        {
          @Override
          public Double performDebit(double amount)
          {
            PayexResponse resp = pp.performDebit(user, amount);
            logger.debug("Result: " + resp.getErrorCode());
            return resp.isErrorCodeOK() && (resp.getTransactionStatus() == PayexResponse.TransactionStatus.Sale) ? amount : null;
          }
        },
        topupAmount, amountRequired, username, targetSharedAccountName,
        accountToBeCharged, usageDetails, txnComment);
  }


  /**
   * Requires both the PayEx plugin as a whole and its on-demand transfer feature to be switched
   * on.
   */
  public boolean isPluginEnabled()
  {
    PayexPlugin pp = getPayexPlugin();
    return pp.isPluginEnabled() && pp.isOnDemandTransferEnabled();
  }


  /**
   * Example with min 50 and max 500: a requirement of 12.30 becomes 50, 120.456 is rounded through
   * the lowest currency unit to 120.46, and 600 exceeds the max and yields 0. A limit of 0 or less
   * switches that bound off.
   */
  private double calcTopUpAmount(double amountRequired)
  {
    if (amountRequired <= 0.0)
      return 0.0;

    PayexPlugin pp = getPayexPlugin();

    Double minAmount = pp.getOnDemandTransferMinTransferAmount();
    Double maxAmount = pp.getOnDemandTransferMaxTransferAmount();

    if ((minAmount == null) || (maxAmount == null))
      return 0.0;

    // Assumes two decimal places: the value is rounded to an integer count of the lowest unit and
    // divided by 100.
    int cents = PayexPlugin.currencyInLowestUnitRounded(amountRequired);
    double topupAmount = cents / 100.0;

    // Check min and max seem valid
    if ((minAmount > 0.0) && (maxAmount > 0.0) && (minAmount > maxAmount))
    {
      logger.warn("PayEx min transfer amount is greater than the max transfer amount.  Using min transfer amount as max amount.");
      maxAmount = minAmount;
    }

    // Compares the unrounded requirement; the minimum replaces the amount rather than being added
    // to it.
    if ((minAmount > 0.0) && (amountRequired < minAmount))
    {
      logger.debug("Using minimum transfer amount of " + minAmount);
      topupAmount = minAmount;
    }

    if ((maxAmount > 0.0) && (topupAmount > maxAmount))
    {
      logger.debug("Transfer amount of " + topupAmount + " exceeds maximum of " + maxAmount);
      // Zero makes getTopup return null instead of transferring a partial amount.
      topupAmount = 0.0;
    }

    return topupAmount;
  }


  private static PayexPlugin getPayexPlugin()
  {
    // Looks up the plugin on every call, so settings changes made through that instance are seen
    // by the next request.
    return PluginManager.getInstance().getPluginByClass(PayexPlugin.class);
  }

}

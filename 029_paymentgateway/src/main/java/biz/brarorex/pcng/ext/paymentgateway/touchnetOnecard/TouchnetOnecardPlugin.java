/*
 * Holds the card gateway settings and performs balance inquiries and debits against a user's card
 * account. Every setting is read from the GatewayConfig singleton at the moment it is needed, so
 * configuration changes apply without reloading the plugin. Both card operations first resolve the
 * user's account with getAccount. When no account id can be found, they return a locally built
 * failure response and make no remote call; otherwise they delegate to the shared REST helper. The
 * licence check and the group check look up beans in the Spring context, so setApplicationContext
 * must be called before either is used.
 */
package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Holds the Touchnet Onecard settings (prefix {@code touchnet-onecard.}) and performs the card
 * operations: balance inquiries and debits of a user's Onecard account, through
 * {@link TouchnetOnecardRESTcalls}. {@link TouchnetOnecardTopupAccountOnDemandPlugin} uses it to
 * display the card balance and to top up PaperCut accounts on demand.
 */
public class TouchnetOnecardPlugin implements EnableablePlugin, SpringContextPlugin {

  private static final Logger logger = LoggerFactory.getLogger(TouchnetOnecardPlugin.class);

  /**
   * Every key this plugin reads starts with this prefix, so all of its settings form one block in
   * the gateway config.
   */
  private static final String CONFIG_PREFIX = "touchnet-onecard.";
  private static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";

  // Card account of a user:
  private static final String CONFIG_ACCOUNT_ID_SOURCE = CONFIG_PREFIX + "account-id-source";
  /**
   * Optional setting: getAccount trims a blank value to null, and the request classes then leave
   * AccountType out of the JSON they send.
   */
  private static final String CONFIG_ACCOUNT_TYPE = CONFIG_PREFIX + "account-type";

  // Balance display:
  private static final String CONFIG_BALANCE_DISPLAY_PREFIX = CONFIG_PREFIX + "balance-display.";
  private static final String CONFIG_BALANCE_DISPLAY_ENABLED = CONFIG_BALANCE_DISPLAY_PREFIX + "enabled";
  private static final String CONFIG_BALANCE_DISPLAY_LABEL = CONFIG_BALANCE_DISPLAY_PREFIX + "label";

  // On-demand transfer:
  private static final String CONFIG_ON_DEMAND_PREFIX = CONFIG_PREFIX + "on-demand-transfer.";
  private static final String CONFIG_ON_DEMAND_TRANSFER_ENABLED = CONFIG_ON_DEMAND_PREFIX + "enabled";
  private static final String CONFIG_ON_DEMAND_TRANSFER_DEFAULT_TRANSFER_AMOUNT = CONFIG_ON_DEMAND_PREFIX + "default-transfer-amount";
  private static final String CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT = CONFIG_ON_DEMAND_PREFIX + "max-transfer-amount";
  private static final String CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT = CONFIG_ON_DEMAND_PREFIX + "transaction-comment";
  private static final String CONFIG_ON_DEMAND_TRANSFER_ENABLED_GROUPS = CONFIG_ON_DEMAND_PREFIX + "enabled-groups";

  /**
   * Used when the label setting is missing or blank, as is the comment default below.
   */
  private static final String DEFAULT_BALANCE_DISPLAY_LABEL = "Onecard Balance";
  private static final String DEFAULT_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT = "Automatic transfer from Touchnet Onecard";

  /**
   * Recorded as the source of each successful debit in the transaction log.
   */
  private static final String SOURCE_NAME = "Touchnet Onecard";

  /**
   * Volatile, so a context set by the container on one thread is seen by calls made on other
   * threads.
   */
  @Nullable
  private volatile ApplicationContext _ctx;

  /**
   * A single helper, shared by every balance and debit call this plugin makes.
   */
  private final TouchnetOnecardRESTcalls _restCalls = new TouchnetOnecardRESTcalls();

  /**
   * The user's card balance (including credit) as reported by the Onecard system.
   *
   * @throws IOException if the reply cannot be read
   */
  public TouchnetOnecardResponse getBalance(User user) throws IOException {
    final TouchnetOnecardAccount account = getAccount(user);
    // A user with neither a user name nor a card number to use gets a failure response, and the
    // card system is never contacted.
    if (account == null) {
      return noAccountResponse(user);
    }
    return _restCalls.getBalance(account, null);
  }

  /**
   * Debits the amount (in decimal currency) from the user's card. A successful debit is written to
   * the transaction log.
   *
   * @throws IOException if the reply cannot be read
   */
  public TouchnetOnecardResponse performDebit(User user, double amount) throws IOException {
    final TouchnetOnecardAccount account = getAccount(user);
    if (account == null) {
      return noAccountResponse(user);
    }
    final TouchnetOnecardResponse response = _restCalls.vendMoneyProcess(account, null, amount);
    // Only a successful debit reaches the transaction log, keyed by the card system's own
    // transaction id; a failure is logged as an event instead.
    if (response.isSuccess()) {
      EventLog.getInstance().logTransaction(user.getUserName(), response.getOneCardTransID(), amount, SOURCE_NAME);
    } else {
      // The gateway's message is kept in the failure text, and the response is still returned so
      // the caller can decide how to report it.
      final String msg = "Touchnet Onecard debit of " + amount + " for user " + user.getUserName() + " failed: "
          + response.getMessage();
      logger.info(msg);
      EventLog.getInstance().logEvent(msg);
    }
    return response;
  }

  /**
   * The user's card account: by default the user's PaperCut card number; with
   * {@code account-id-source=USERNAME}, the user name.
   */
  @CheckForNull
  TouchnetOnecardAccount getAccount(User user) {
    // The source is trimmed and upper-cased with Locale.US so that " username " matches while case
    // mapping stays independent of the server locale. Any other value, including a missing one,
    // falls back to the card number.
    final String source = StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_ACCOUNT_ID_SOURCE)).toUpperCase(Locale.US);
    // A blank user name or card number becomes null, which means no account can be used.
    final String accountId = StringUtils.trimToNull("USERNAME".equals(source) ? user.getUserName() : user.getCardNumber());
    if (accountId == null) {
      return null;
    }
    return new TouchnetOnecardAccount(accountId, StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ACCOUNT_TYPE)));
  }

  private static TouchnetOnecardResponse noAccountResponse(User user) {
    final String msg = "Cannot determine Touchnet Onecard account for user: " + user.getUserName();
    logger.debug(msg);
    return new TouchnetOnecardResponse("ERROR", new TouchnetOnecardResponse.ResponseStatus(null, msg, null, null), "false");
  }

  public static int roundDoubleDollarsToCents(double dollars) {
    return GatewayUtils.roundDoubleDollarsToCents(dollars);
  }

  @Override
  public boolean isPluginEnabled() {
    // BooleanUtils.isTrue treats a missing setting (null) as disabled, as do the two other enabled
    // checks.
    return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_ENABLED));
  }

  public boolean isLicensed() {
    return GatewayUtils.isLicensed(getApplicationContext().getBean("licenseManager", LicenseManager.class),
        "payment-gateways-touchnet-onecard");
  }

  /*
   * Balance display
   */

  public boolean isBalanceDisplayEnabled() {
    return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_BALANCE_DISPLAY_ENABLED));
  }

  public String getBalanceDisplayLabel() {
    final String label = StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_BALANCE_DISPLAY_LABEL));
    // Example: a label setting of "   " trims to null, so "Onecard Balance" is shown.
    return label == null ? DEFAULT_BALANCE_DISPLAY_LABEL : label;
  }

  /*
   * On-demand transfer
   */

  public boolean isOnDemandTransferEnabled() {
    return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_ON_DEMAND_TRANSFER_ENABLED));
  }

  public boolean isOnDemandTransferEnabledForUser(String username) {
    // The plugin-wide switch and the transfer switch must both be on before group membership is
    // checked at all.
    if (!isPluginEnabled() || !isOnDemandTransferEnabled()) {
      return false;
    }
    // Access is decided by the groups listed under enabled-groups and needs the user manager from
    // the Spring context.
    return GatewayUtils.isAccessibleByUser(username, CONFIG_ON_DEMAND_TRANSFER_ENABLED_GROUPS, getUserManager());
  }

  @CheckForNull
  public Double getOnDemandTransferDefaultTransferAmount() {
    return getAmount(CONFIG_ON_DEMAND_TRANSFER_DEFAULT_TRANSFER_AMOUNT);
  }

  @CheckForNull
  public Double getOnDemandTransferMaxTransferAmount() {
    return getAmount(CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT);
  }

  @CheckForNull
  private Double getAmount(String key) {
    // A value that cannot be read as a number is logged and reported as null, so callers must
    // handle null for both an invalid amount and an unset one.
    try {
      return getGatewayConfig().getDouble(key);
    } catch (Exception e) {
      logger.error("Invalid amount in " + key + ".", e);
      return null;
    }
  }

  public String getOnDemandTransferTransactionComment() {
    String txnComment = StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT));
    if (txnComment == null) {
      txnComment = DEFAULT_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT;
    }
    // When unlicensed, the comment gets a note, e.g. "Automatic transfer from Touchnet Onecard
    // (<not-licensed message>)".
    if (!isLicensed()) {
      txnComment += " (" + GatewayUtils.getNotLicensedUserMessage() + ")";
    }
    return txnComment;
  }

  /**
   * For {@link SpringContextPlugin}
   */
  public ApplicationContext getApplicationContext() {
    return _ctx;
  }

  @Override
  public void setApplicationContext(ApplicationContext ctx) {
    _ctx = ctx;
  }

  private UserManager getUserManager() {
    // Looked up on each call; the context must already be set.
    return getApplicationContext().getBean("userManager", UserManager.class);
  }

  private static GatewayConfig getGatewayConfig() {
    // The config is not cached here; each getter reads the current singleton.
    return GatewayConfig.getInstance();
  }
}

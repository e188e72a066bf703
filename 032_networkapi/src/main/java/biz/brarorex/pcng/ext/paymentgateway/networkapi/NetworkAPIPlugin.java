/*
 * Acts as a process-wide access point to the "network-api.*" settings held in GatewayConfig. Each
 * getter reads the config again on every call, trimming strings to empty and returning null for
 * numbers that are not set. getIsConfigured checks the required settings in a fixed order and
 * stops at the first missing one, mostly leaving a reason in the EventLog. Only when every check
 * passes does it rebuild the list of user-identifier types. The connection manager and the top-up
 * plugin both read their settings through getInstance.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAPIPlugin {

  private static final Logger logger = LoggerFactory.getLogger(NetworkAPIPlugin.class);
  /**
   * Created on the first getInstance call and then shared.
   */
  private static NetworkAPIPlugin instance;
  /**
   * Filled only by buildUserInformationList at the end of a successful getIsConfigured. It stays
   * empty until then.
   */
  private List<UserInformationType> userInformationList = new ArrayList<>();

  /**
   * Every key starts with this prefix. For example, CONFIG_SERVER_HOST is
   * "network-api.server.host".
   */
  private static final String CONFIG_PREFIX = "network-api.";
  private static final String CONFIG_ENABLED = CONFIG_PREFIX + "on-demand-transfer.enabled";
  private static final String CONFIG_EXTERNAL_USER_IDS = CONFIG_PREFIX + "external-user-ids";
  private static final String CONFIG_USER_BALANCE_DISPLAY =
      CONFIG_PREFIX + "user-balance-display.enabled";
  private static final String CONFIG_BALANCE_DISPLAY_LABEL =
      CONFIG_PREFIX + "balance-display.label";
  private static final String CONFIG_SUPPORT_SHARED_ACCOUNT =
      CONFIG_PREFIX + "support-shared-accounts";

  private static final String CONFIG_SERVER = "server.";
  private static final String CONFIG_SERVER_HOST = CONFIG_PREFIX + CONFIG_SERVER + "host";
  private static final String CONFIG_SERVER_SECURE_PORT =
      CONFIG_PREFIX + CONFIG_SERVER + "secure-port";
  private static final String CONFIG_SERVER_SECRET = CONFIG_PREFIX + CONFIG_SERVER + "secret";
  private static final String CONFIG_SERVER_TIMEOUT = CONFIG_PREFIX + CONFIG_SERVER + "timeout";

  private static final String CONFIG_ON_DEMAND_TRANSFER = "on-demand-transfer.";
  /**
   * Expands to "network-api.on-demand-transfer.default-transfer-amount". The min, max and comment
   * keys follow the same pattern.
   */
  private static final String CONFIG_ON_DEMAND_TRANSFER_DEFAULT_TRANSFER_AMOUNT =
      CONFIG_PREFIX + CONFIG_ON_DEMAND_TRANSFER + "default-transfer-amount";
  private static final String CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT =
      CONFIG_PREFIX + CONFIG_ON_DEMAND_TRANSFER + "max-transfer-amount";
  private static final String CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT =
      CONFIG_PREFIX + CONFIG_ON_DEMAND_TRANSFER + "min-transfer-amount";
  private static final String CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT =
      CONFIG_PREFIX + CONFIG_ON_DEMAND_TRANSFER + "transaction-comment";

  public GatewayConfig getGatewayConfig() {
    return GatewayConfig.getInstance();
  }

  /**
   * Returns false at the first failed check. A disabled plugin is reported to the logger, while
   * most other failures go to the EventLog. The list rebuild at the end happens only when
   * everything passes.
   */
  public boolean getIsConfigured() {

    GatewayConfig conf = getGatewayConfig();

    if (!isPluginEnabled()) {
      logger.error("Network Payment API not enabled");
      return false;
    }

    // isBlank rejects null, empty and whitespace-only values, so "  " counts as no IDs.
    if (StringUtils.isBlank(conf.getString(CONFIG_EXTERNAL_USER_IDS))) {
      EventLog.getInstance().logEvent("User IDs not provided.");
      return false;
    }

    if (getExternalUserIds() == null) {
      return false;
    }

    if (getDefaultTransferAmount() == null) {
      EventLog.getInstance().logEvent("Default transfer amount not supplied.");
      return false;
    }

    if (getMinTransferAmount() == null) {
      EventLog.getInstance().logEvent("Min transfer amount not supplied.");
      return false;
    }

    if (getMaxTransferAmount() == null) {
      EventLog.getInstance().logEvent("Max transfer amount not supplied.");
      return false;
    }

    // The balance display option must be set; switching it off is a valid choice.
    if (conf.getBoolean(CONFIG_USER_BALANCE_DISPLAY) == null) {
      EventLog.getInstance().logEvent("User balance display option not supplied.");
      return false;
    }

    if (getBalanceDisplayLabel() == null) {
      EventLog.getInstance().logEvent("Balance label not supplied.");
      return false;
    }

    // getHost trims to empty, so this catches both a missing key and a whitespace-only host.
    if (StringUtils.isEmpty(getHost())) {
      EventLog.getInstance().logEvent("Host address not specified.");
      return false;
    }

    if (getPort() == null) {
      EventLog.getInstance().logEvent("Secure port not specified.");
      return false;
    }

    if (StringUtils.isEmpty(getSharedSecret())) {
      EventLog.getInstance().logEvent("Secret token not supplied.");
      return false;
    }

    if (getTimeout() == null) {
      EventLog.getInstance().logEvent("Timeout not specified");
      return false;
    }

    if (getExternalUserIds() == null) {
      EventLog.getInstance().logEvent("At least one user ID must be specified.");
      return false;
    }

    if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT))) {
      return false;
    }

    // Runs on every successful check. The clear inside it stops repeated calls from duplicating
    // entries.
    buildUserInformationList(); // populate list with external user ids
    return true;
  }

  public Boolean isPluginEnabled() {
    // isTrue maps a missing (null) value to false, so an absent key means disabled.
    return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_ENABLED));
  }

  public String getHost() {
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_SERVER_HOST));
  }

  public Integer getPort() {
    // Null when the key is missing. The connection manager unboxes the port and timeout, so it
    // relies on getIsConfigured having passed.
    return getGatewayConfig().getInteger(CONFIG_SERVER_SECURE_PORT);
  }

  public String getSharedSecret() {
    logger.info("SHARED SECRET: " + CONFIG_SERVER_SECRET);
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_SERVER_SECRET));
  }

  public String getTransactionComment() {
    return StringUtils.trimToEmpty(getGatewayConfig()
        .getString(CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT));
  }

  public Boolean isBalanceDisplayed() {
    return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_USER_BALANCE_DISPLAY));
  }

  public String getBalanceDisplayLabel() {
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_BALANCE_DISPLAY_LABEL));
  }

  public Double getMinTransferAmount() {
    // Null when unset. calcTopupAmount unboxes all three amounts, so it depends on getIsConfigured
    // having rejected missing values.
    return getGatewayConfig().getDouble(CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT);
  }

  public Double getMaxTransferAmount() {
    return getGatewayConfig().getDouble(CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT);
  }

  public Boolean isSharedAccountsEnabled() {
    return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_SUPPORT_SHARED_ACCOUNT));
  }

  public Integer getTimeout() {
    return getGatewayConfig().getInteger(CONFIG_SERVER_TIMEOUT);
  }

  public Double getDefaultTransferAmount() {
    return getGatewayConfig().getDouble(CONFIG_ON_DEMAND_TRANSFER_DEFAULT_TRANSFER_AMOUNT);
  }

  public String getExternalUserIds() {
    // Raw comma-separated text, neither trimmed nor split here.
    return getGatewayConfig().getString(CONFIG_EXTERNAL_USER_IDS);
  }

  // builds a list of the external user id types named in the configuration
  private void buildUserInformationList() {
    // Names are stripped and matched case-insensitively. Unknown names are skipped and duplicates
    // are kept. For example, "Email, username,foo" gives [EMAIL, USERNAME].
    userInformationList.clear();
    for (String detail : StringUtils.stripAll(getExternalUserIds().split(","))) {
      if (detail.equalsIgnoreCase("email")) {
        userInformationList.add(UserInformationType.EMAIL);
      } else if (detail.equalsIgnoreCase("primary-card-number")) {
        userInformationList.add(UserInformationType.PRIMARY_CARD);
      } else if (detail.equalsIgnoreCase("secondary-card-number")) {
        userInformationList.add(UserInformationType.SECONDARY_CARD);
      } else if (detail.equalsIgnoreCase("username")) {
        userInformationList.add(UserInformationType.USERNAME);
      } else if (detail.equalsIgnoreCase("user-alias")) {
        userInformationList.add(UserInformationType.USER_ALIAS);
      }
    }
  }

  public List<UserInformationType> getUserInformationList() {
    // Returns the live list, so a later rebuild changes what callers hold.
    return userInformationList;
  }

  public static NetworkAPIPlugin getInstance() {
    // The instance is created lazily on first use.
    if (instance == null) {
      instance = new NetworkAPIPlugin();
    }
    return instance;
  }
}

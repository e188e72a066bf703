/*
 * Reads the network-api settings of the gateway configuration and checks that they are complete.
 * Every getter asks GatewayConfig again rather than caching. Text settings are trimmed to empty,
 * and on/off flags treat a missing value as false. The only mutable state is the user-identifier
 * list: a successful getIsConfigured rebuilds it, and NetworkAPIRequest reads it to decide which
 * user fields to send, so requests built before that call find it empty. The connection manager
 * takes host, port, timeout and secret from the same singleton that getInstance returns.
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
     * Created lazily by getInstance and shared by the connection manager and the requests.
     */
    private static NetworkAPIPlugin instance;

    /**
     * Ordered identifier types parsed from the external-user-ids setting; it stays empty until
     * getIsConfigured succeeds.
     */
    private List<UserInformationType> userInformationList;

    /**
     * Each full key is this prefix plus a suffix, e.g. CONFIG_ENABLED is
     * "network-api.on-demand-transfer.enabled".
     */
    private static final String CONFIG_PREFIX = "network-api.";
    private static final String CONFIG_ENABLED = CONFIG_PREFIX + "on-demand-transfer.enabled";
    private static final String CONFIG_EXTERNAL_USER_IDS = CONFIG_PREFIX + "external-user-ids";
    private static final String CONFIG_USER_BALANCE_DISPLAY = CONFIG_PREFIX + "user-balance-display.enabled";
    private static final String CONFIG_BALANCE_DISPLAY_LABEL = CONFIG_PREFIX + "balance-display.label";
    private static final String CONFIG_SUPPORT_SHARED_ACCOUNT = CONFIG_PREFIX + "support-shared-accounts";

    private static final String CONFIG_SERVER = "server.";
    private static final String CONFIG_SERVER_HOST = CONFIG_PREFIX + "server.host";
    private static final String CONFIG_SERVER_SECURE_PORT = CONFIG_PREFIX + "server.secure-port";
    public static final String CONFIG_SERVER_SECRET = CONFIG_PREFIX + "server.secret";
    private static final String CONFIG_SERVER_TIMEOUT = CONFIG_PREFIX + "server.timeout";
    
    private static final String CONFIG_ON_DEMAND_TRANSFER = "on-demand-transfer.";
    private static final String CONFIG_ON_DEMAND_TRANSFER_DEFAULT_TRANSFER_AMOUNT = CONFIG_PREFIX + "on-demand-transfer.default-transfer-amount";
    private static final String CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT = CONFIG_PREFIX + "on-demand-transfer.max-transfer-amount";
    private static final String CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT = CONFIG_PREFIX + "on-demand-transfer.min-transfer-amount";
    private static final String CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT = CONFIG_PREFIX + "on-demand-transfer.transaction-comment";

    public NetworkAPIPlugin() {
        this.userInformationList = new ArrayList<>();
    }

    public GatewayConfig getGatewayConfig() {
        return GatewayConfig.getInstance();
    }

    /**
     * Ensures the user has supplied all required configuration values. 
     *  
     * @return false if any required configuration field is missing or invalid.
     */
    public boolean getIsConfigured() {

        // Checks run in a fixed order and stop at the first failure, each writing its own event,
        // so one call reports only one missing setting.
        GatewayConfig conf = getGatewayConfig();
        // The disabled case goes to the server log rather than the event log.
        if (!isPluginEnabled()) {
            logger.error("Network Payment API not enabled");
            return false;
        }

        // isBlank also covers a missing value, so an unset id list fails here.
        if (StringUtils.isBlank(conf.getString(CONFIG_EXTERNAL_USER_IDS))) {
            EventLog.getInstance().logEvent("User IDs not provided.");
            return false;
        } else if (getExternalUserIds() == null) {
            return false;
        } else if (getDefaultTransferAmount() == null) {
            EventLog.getInstance().logEvent("Default transfer amount not supplied.");
            return false;
        } else if (getMinTransferAmount() == null) {
            EventLog.getInstance().logEvent("Min transfer amount not supplied.");
            return false;
        } else if (getMaxTransferAmount() == null) {
            EventLog.getInstance().logEvent("Max transfer amount not supplied.");
            return false;
        } else if (conf.getBoolean(CONFIG_USER_BALANCE_DISPLAY) == null) {
            EventLog.getInstance().logEvent("User balance display option not supplied.");
            return false;
        } else if (getBalanceDisplayLabel() == null) {
            EventLog.getInstance().logEvent("Balance label not supplied.");
            return false;
        } else if (StringUtils.isEmpty(getHost())) {
            EventLog.getInstance().logEvent("Host address not specified.");
            return false;
        } else if (getPort() == null) {
            EventLog.getInstance().logEvent("Secure port not specified.");
            return false;
        } else if (StringUtils.isEmpty(getSharedSecret())) {
            EventLog.getInstance().logEvent("Secret token not supplied.");
            return false;
        } else if (getTimeout() == null) {
            EventLog.getInstance().logEvent("Timeout not specified");
            return false;
        } else if (getExternalUserIds() == null) {
            EventLog.getInstance().logEvent("At least one user ID must be specified.");
            return false;
        } else if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT))) {
            return false;
        }

        // Clearing first keeps repeated successful calls from appending duplicate entries.
        userInformationList.clear();
        buildUserInformationList();
        // Config valid
        return true;
    }

    /**
     * BooleanUtils.isTrue maps a missing value to false, so the plugin is off unless explicitly
     * enabled.
     */
    public Boolean isPluginEnabled() {
        return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_ENABLED));
    }

    public String getHost() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_SERVER_HOST));
    }

    public Integer getPort() {
        return getGatewayConfig().getInteger(CONFIG_SERVER_SECURE_PORT);
    }

    /**
     * Empty rather than null when unset; the interceptor sends whatever this returns as the token
     * header.
     */
    public String getSharedSecret() {
        logger.info("SHARED SECRET: " + CONFIG_SERVER_SECRET);
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_SERVER_SECRET));

    }

    public String getTransactionComment() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT));
    }

    public Boolean isBalanceDisplayed() {
        return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_USER_BALANCE_DISPLAY));
    }

    public String getBalanceDisplayLabel() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_BALANCE_DISPLAY_LABEL));
    }

    /**
     * Null when unset; getIsConfigured requires min, max and default amounts.
     */
    public Double getMinTransferAmount() {
        return getGatewayConfig().getDouble(CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT);
    }

    public Double getMaxTransferAmount() {
        return getGatewayConfig().getDouble(CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT);

    }

    public Boolean isSharedAccountsEnabled() {
        return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_SUPPORT_SHARED_ACCOUNT));
    }

    /**
     * Seconds, as the connection manager applies it; null when unset.
     */
    public Integer getTimeout() {
        return getGatewayConfig().getInteger(CONFIG_SERVER_TIMEOUT);
    }

    public Double getDefaultTransferAmount() {
        return getGatewayConfig().getDouble(CONFIG_ON_DEMAND_TRANSFER_DEFAULT_TRANSFER_AMOUNT);
    }

    /**
     * Raw, untrimmed comma-separated text such as "email, username"; buildUserInformationList does
     * the parsing.
     */
    public String getExternalUserIds() {
        return getGatewayConfig().getString(CONFIG_EXTERNAL_USER_IDS);
    }

    /**
     * Runs only after getIsConfigured has found the id text non-blank, since split on null would
     * throw. Example: "Email, foo ,user-alias,email" gives [EMAIL, USER_ALIAS, EMAIL], with the
     * repeat kept.
     */
    private void buildUserInformationList() {
        // Tokens are trimmed and match case-insensitively. Unknown tokens are skipped, and the list
        // keeps the configured order.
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

    /**
     * Returns the live list, so holders see it cleared and refilled by later getIsConfigured
     * calls.
     */
    public List<UserInformationType> getUserInformationList() {
        return this.userInformationList;
    }

    /**
     * Created on first call and reused after that.
     */
    public static NetworkAPIPlugin getInstance() {
        if (instance == null) {
            instance = new NetworkAPIPlugin();
        }
        return instance;
    }
}

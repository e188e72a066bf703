/*
 * Connects print-quota top-ups to a remote network API through three kinds of request: balance
 * enquiry, credit enquiry and debit transaction. Each entry point fills a NetworkAPIRequest, sends
 * it through a connection manager created on first use, and returns null when the response is
 * missing, invalid or empty. getTopup adjusts the amount using the configured minimum, maximum and
 * default, rounds it up to whole cents, and passes a debit callback to
 * GatewayUtils.performTopupDebit. Settings are read from the NetworkAPIPlugin singleton, and the
 * user manager comes from the Spring context, so setApplicationContext must run before any request
 * is built.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import biz.brarorex.pcng.ext.paymentgateway.AESProperty;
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
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class NetworkAPITopupAccountOnDemandPlugin implements TopupAccountOnDemandPlugin4, SpringContextPlugin {

    private static final Logger logger = LoggerFactory.getLogger(NetworkAPITopupAccountOnDemandPlugin.class);

    /**
     * Property key for the API server secret.
     */
    @AESProperty
    public static final String NOT_USE_CONFIG_SERVER_SECRET = "network-api.server.secret";

    /**
     * Read and written only through the synchronized accessors; it stays null until
     * setApplicationContext is called.
     */
    @Nullable
    @GuardedBy("this")
    private ApplicationContext _ctx;
    /**
     * Caches a positive configuration check only: once true it is never queried again, while false
     * is re-checked on every call.
     */
    private boolean _configured;
    /**
     * Null until first use, unless a test injects one through setConnectionManager.
     */
    private NetworkAPIConnectionManager connectionManager;

    @Override
    public boolean isPluginEnabled() {
        // The configured flag is cached, but the enabled flag below is read fresh on every call.
        if (!_configured) {
            _configured = NetworkAPIPlugin.getInstance().getIsConfigured();
        }
        if (!_configured) {
            return false;
        }
        return NetworkAPIPlugin.getInstance().isPluginEnabled();
    }

    @Override
    public Map<String, Double> getBalance(Map<String, String> userDetails) {
        // When the balance is not displayed, null is returned without contacting the server.
        if (!NetworkAPIPlugin.getInstance().isBalanceDisplayed()) {
            return null;
        }
        NetworkAPIRequest request = new NetworkAPIRequest();
        request.setUserManager(getUserManager());
        // Taken from the "username" key of the map, so a map without that key sends a null
        // username.
        request.setUsername(userDetails.get("username"));
        request.setRequestType(RequestType.BALANCE_ENQUIRY);

        NetworkAPIResponse response = getConnectionManager().sendRequest(request);
        // Each failure branch returns null; only a null response and a missing balance are written
        // to the event log.
        if (response == null) {
            logger.debug("getBalance: Invalid JSON response from server.");
            EventLog.getInstance().logEvent("getBalance: Invalid JSON response from server.");
            return null;
        } else if (!response.getValidResponse()) {
            logger.error("getBalance: Invalid response from server.");
            return null;
        } else if (response.isEmpty()) {
            logger.debug("getBalance: Empty response from server.");
            return null;
        } else if (response.get("balance") == null) {
            EventLog.getInstance().logEvent(response.getError());
            return null;
        } else {
            Map<String, Double> displayedBalanceMap = new HashMap<>();
            // The value is parsed from its text, so a JSON number or a numeric string both work;
            // for example, label "Credit" with balance 12.5 gives {Credit=12.5}.
            String stringBalance = Objects.requireNonNull(response.get("balance")).toString();
            Double doubleBalance =  Double.valueOf(stringBalance);
            displayedBalanceMap.put(NetworkAPIPlugin.getInstance().getBalanceDisplayLabel(), doubleBalance);
            return displayedBalanceMap;
        }
    }

    @Nullable
    @Override
    public TopupAccountOnDemandPlugin3.AvailableCredit getAvailableCreditForTopUp(String username, @Nullable String sharedAccount, TopupAccountOnDemandPlugin.AccountType accountCharged) {
        if (!isPluginEnabled()) {
            return null;
        }
        NetworkAPIRequest request = new NetworkAPIRequest();
        // Only shared-account charges attach a parsed shared account; personal charges leave it
        // unset.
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
            logger.debug("getAvailableCreditForTopUp: Invalid JSON response from server.");
            EventLog.getInstance().logEvent("getAvailableCreditForTopUp: Invalid JSON response from server.");
            return null;
        } else if (!response.getValidResponse()) {
            logger.error("getAvailableCreditForTopUp: Invalid response from server.");
            return null;
        } else if (response.isEmpty()) {
            logger.debug("getAvailableCreditForTopUp: Empty response from server.");
            return null;
        } else {
            // An error text is only logged here; the result still depends on the two fields below.
            if (!StringUtils.isEmpty(response.getError())) {
                logger.debug(response.getError());
            }
            // Both fields are required. The server must supply a Boolean "unlimited" and a number
            // "availableCredit"; Jackson maps a whole JSON number to Integer, so it is read as any Number.
            if (response.get("availableCredit") == null || response.get("unlimited") == null) {
                logger.debug("getAvailableCreditForTopUp: availableCredit or unlimited is null");
                return null;
            }
            // A non-Boolean "unlimited" throws ClassCastException;
            // {"unlimited":false,"availableCredit":25} yields AvailableCredit(false, 25.0).
            return new TopupAccountOnDemandPlugin3.AvailableCredit((Boolean) response.get("unlimited"), ((Number) response.get("availableCredit")).doubleValue());
        }
    }

    @Override
    public TopupAccountOnDemandPlugin.TopupResponse getTopup(double amountRequired, String username, String sharedAccount, TopupAccountOnDemandPlugin.AccountType accountCharged, Map<String, String> usageDetails) {
        if (!isPluginEnabled()) {
            return null;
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
        // Usage details are sent as the job details of the transaction.
        request.setJobDetails(usageDetails);

        // The raw amount is adjusted by the limits and rounded to cents; any result of zero or
        // less ends the call here.
        double topupAmount = calcTopupAmount(amountRequired);

        // A negative required amount is treated as 0, which is a no-op (no zero-amount transactions are sent).
        if (topupAmount <= 0.0) {
            logger.debug("topup amount requested is less than 0 (requested " + topupAmount + ")");
            return null;
        }

        // The same request object is captured by the callback, which overwrites its order id and
        // amount on each debit.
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
     * The returned callback keeps state: the comment stays empty until a debit succeeds.
     */
    private GatewayUtils.TopUpDebitFunction getDebitFunction(String username, NetworkAPIRequest request) {
        GatewayUtils.TopUpDebitFunction debitFunc = new GatewayUtils.TopUpDebitFunction() {
            private Optional<String> txnComment = Optional.empty();

            @Override
            public Optional<String> getTxnComment() {
                return txnComment;
            }

            @Override
            public Double performDebit(double amount) {
                // Each debit attempt gets a fresh order id, which is also recorded in the
                // transaction log.
                String orderId = getNextOrderId();
                request.setOrderId(orderId);
                request.setAmount(amount);
                NetworkAPIResponse response = getConnectionManager().sendRequest(request);

                if (response == null) {
                    logger.debug("getDebitFunction: Invalid JSON response from server.");
                    EventLog.getInstance().logEvent("getDebitFunction: Invalid JSON response from server.");
                    return null;
                } else if (!response.getValidResponse()) {
                    logger.error("getDebitFunction: Invalid response from server.");
                    return null;
                } else if (response.isEmpty()) {
                    logger.debug("getDebitFunction: Empty response from server.");
                    return null;
                } else {
                    // Success requires "status" to equal "success", ignoring case; a success reply
                    // without "transactionId" throws NullPointerException.
                    if ("success".equalsIgnoreCase((String) response.get("status"))) {
                        String transactionId = response.get("transactionId").toString();
                        String processedComment = "";
                        // A configured comment template wins over the server's comment, with
                        // %transactionId% substituted; when neither exists the comment is empty.
                        String defaultComment = NetworkAPIPlugin.getInstance().getTransactionComment();
                        if (defaultComment != null) {
                            processedComment = StringUtils.replace(defaultComment, "%transactionId%", transactionId);
                        } else if (response.get("comment") != null){
                            processedComment = response.get("comment").toString();
                        }
                        txnComment = Optional.of(processedComment);

                        // log the result of the action
                        logger.info(processedComment);
                        EventLog.getInstance().logTransaction(
                                username,
                                transactionId,
                                amount,
                                processedComment,
                                "orderId:" + orderId
                        );
                        // The debited amount signals success; null signals failure to
                        // performTopupDebit.
                        return amount;
                    } else {
                        logger.debug(response.getError());
                        EventLog.getInstance().logEvent(response.getError());
                        return null;
                    }
                }
            }
        };
        return debitFunc;
    }

    /**
     * Example with min 5, max 50 and default 10: a required 3 becomes 5, then 10; a required 12
     * stays 12, because the default is below it.
     */
    private double calcTopupAmount(double amountRequired) {

        if (amountRequired < 0.0) return 0.0;

        double topUpAmount = amountRequired;
        logger.debug("Amount Required: " + amountRequired);

        // determine whether we allow users to topup a differing amount. Assess min, max amount and defaultTransferAmount.
        double minAmount = NetworkAPIPlugin.getInstance().getMinTransferAmount();
        double maxAmount = NetworkAPIPlugin.getInstance().getMaxTransferAmount();
        double defaultTransferAmount = NetworkAPIPlugin.getInstance().getDefaultTransferAmount();
        //if min is defined, but the required amount is lesser than the minimum
        if (minAmount > 0.0 && amountRequired < minAmount) {
            logger.debug("Using minimum transfer amount of " + minAmount);
            topUpAmount = minAmount;
        }
        //if max is defined, but the amount is exceeding the maximum
        if (maxAmount > 0.0 && amountRequired > maxAmount) {
            logger.debug("Transfer amount of " + amountRequired + " exceeds maximum of " + maxAmount);
            topUpAmount = maxAmount;
        }
        //if the default transfer amount is in between the min and max
        if (defaultTransferAmount > 0.0 &&
                defaultTransferAmount >= minAmount &&
                (maxAmount <= 0.0 || defaultTransferAmount <= maxAmount) &&
                defaultTransferAmount >= amountRequired ) {
            logger.debug("Using default transfer amount: " + defaultTransferAmount);
            topUpAmount = defaultTransferAmount;
        }

        // Whole cents are converted back to currency units, so the result always has at most two
        // decimals and is never below the input less the tolerance.
        return currencyInLowestUnitRounded(topUpAmount) / 100.0; // need to use round up
    }


    /*
       Convert the required amount to the lowest unit of the currency. i.e. cents for USD
    */
    private int currencyInLowestUnitRounded(double dollars) {
        // 2.1 * 100 evaluates to 210.00000000000003, which ceil would turn into 211; subtracting
        // the tolerance first gives 210, so 2.10 stays 2.10 while 2.341 still rounds up to 2.35.
        double roundingTolerance = 0.00001; // prevent round up errors for insignificant parts
        double dollarsToRound = dollars - roundingTolerance;
        return (int)Math.ceil(dollarsToRound * 100.0);
    }

    // Spring lookup methods
    public UserManager getUserManager() {
        // Looks up the bean by name; this fails if the context has not been set yet.
        return getApplicationContext().getBean("userManager", UserManager.class);
    }

    public AccountManager getAccountManager() {
        return getApplicationContext().getBean("accountManager", AccountManager.class);
    }

    public synchronized ApplicationContext getApplicationContext() {
        return _ctx;
    }

    @Override
    public synchronized void setApplicationContext(final ApplicationContext ctx) {
        _ctx = ctx;
    }

    private String getNextOrderId() {
        // The order id comes from the shared unique-id source of CreditCardGatewayPlugin.
        return String.valueOf(CreditCardGatewayPlugin.getUniqueOrderID());
    }

    private NetworkAPIConnectionManager getConnectionManager() {
        // A default manager is built here only if none was injected.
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

package biz.brarorex.pcng.release.paystation.creditsource.serverpaymentgateway;

import biz.brarorex.pcng.release.ReleaseStationUtils;
import biz.brarorex.pcng.release.paystation.CreditSourceUtils;
import biz.brarorex.pcng.release.paystation.PayAndReleaseServerConnection;
import biz.brarorex.pcng.release.paystation.ServerConnection;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.NotEnoughCreditListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server payment gateway credit source implementation that relies on the release station connecting directly
 * to the PaperCut Application Server itself to perform all back-end functions.
 * <p>
 * The credit source implementation depends on the "server payment gateway" external device plugin.
 */
public class ServerPaymentGatewayCreditSource implements CreditSource, NotEnoughCreditListener {

    private static final Log logger = LogFactory.getLog(ServerPaymentGatewayCreditSource.class);

    private static final String VENDOR_ID = "papercut-server-payment-gateway";
    private static final String VENDOR_KEY = "VENDOR_KEY_PLACEHOLDER";

    private static final String CONFIG_CARD_ALWAYS_REQUESTED_ON_LOGIN = "card.always-requested-on-login";
    private static final String CONFIG_CARD_HEADER = "card.header";
    private static final String CONFIG_CARD_TRAILER = "card.trailer";
    private static final String CONFIG_CARD_REGEX = "card.regex";
    private static final String CONFIG_CARD_AUTO_SUBMIT_TIME = "card.auto-submit-time-ms";
    private static final String CONFIG_MESSAGE_PREFIX = "message.";
    private static final String CONFIG_MESSAGE_INSUFFICIENT_FUNDS_CARD_REQUEST = "message.insufficient-funds-card-reqest";
    private static final String CONFIG_MESSAGE_ON_LOGIN_CARD_REQUEST = "message.on-login-card-request";
    private static final String CONFIG_MESSAGE_ENTER_PIN = "message.enter-pin";
    private static final String CONFIG_MESSAGE_FETCHING_BALANCE = "message.fetching-balance";
    private static final String CONFIG_MESSAGE_BALANCE_FETCHED = "message.balance-fetched";
    private static final String CONFIG_MESSAGE_UNKNOWN_CARD = "message.unknown-card";
    private static final String CONFIG_MESSAGE_NO_CREDIT_ON_CARD = "message.no-credit-on-card";

    private volatile String _deviceName;
    @Nullable
    private volatile ServerConnection _serverConnection;
    @Nullable
    private volatile Callbacks _callbacks; //Populated after startup call, invalidated after shutdown call
    @Nullable
    private volatile Map<String, String> _configuration; //Populated after startup call
    @Nullable
    private volatile UserDetails _currentUser; //Populated if login is successful, should be nulled out if session should be invalidated
    private volatile Pattern _cardPattern;
    private volatile int _cardAutoSubmitTimeMS = 3000;

    protected String getExtDevicePluginId() {
        return "server-payment-gateway";
    }

    /**
     * Returns the prefix to use when looking up configuration values related to this card reader implementation.
     *
     * @return The prefix to use for looking up configuration values. An empty string if no prefix should be used.
     */
    protected String getConfigPrefix() {
        return "";
    }

    @Override
    public String getVendorId() {
        return VENDOR_ID;
    }

    @Override
    public String getVendorKey() {
        return VENDOR_KEY;
    }

    @Override
    public Map<String, String> startup(Callbacks callbacks, Map<String, String> configuration) {
        _callbacks = callbacks;
        _callbacks.addNotEnoughCreditListener(this);
        _configuration = configuration;

        String serverName = configuration.get("server-name");
        String serverIP = configuration.get("server-ip");
        // A missing or non-numeric port throws NumberFormatException, so startup fails before any
        // connection attempt.
        int serverSSLPort = Integer.parseInt(configuration.get("server-ssl-port"));
        _deviceName = configuration.get("station-name");
        ServerConnection sc = new ServerConnection(serverName, serverSSLPort);
        CreditSourceUtils.logDebug(logger, "Establishing connection to server...", null);

        try {
            startServerSession(sc, _deviceName);
        } catch (Exception e) {
            // If the session cannot be started through the server name, the stored server IP is
            // tried once with a PayAndReleaseServerConnection. A second failure propagates out of
            // startup.
            sc = new PayAndReleaseServerConnection(serverIP, serverSSLPort);
            startServerSession(sc, _deviceName);
        }

        CreditSourceUtils.logDebug(logger, "Connection established.", null);
        // The connection is stored only after a session has started and a device id has been set
        // on it.
        _serverConnection = sc;

        //Parse card regex if available.
        String cardRegex = getConfigString(CONFIG_CARD_REGEX);

        if (cardRegex != null) {
            try {
                // Matching is case-insensitive. With no configured regex the pattern stays null.
                _cardPattern = Pattern.compile(cardRegex, Pattern.CASE_INSENSITIVE);
            } catch (Exception e) {
                // Invalid regex syntax fails the whole startup, even though the server session is
                // already established.
                throw new RuntimeException("Invalid regex syntax: " + cardRegex);
            }
        }

        String s = getConfigString(CONFIG_CARD_AUTO_SUBMIT_TIME);
        if (s != null) {
            try {
                // A value that is not a number keeps the previous value (3000 ms by default) and
                // only logs a warning.
                _cardAutoSubmitTimeMS = Integer.parseInt(getConfigString(CONFIG_CARD_AUTO_SUBMIT_TIME));
            } catch (Exception e) {
                _callbacks.logMessage("Config '" + CONFIG_CARD_AUTO_SUBMIT_TIME + "' is not a number.", Callbacks.MessageType.Warning);
            }
        }

        // The returned map holds only the additional config. The configuration passed in is not
        // echoed back.
        Map<String, String> config = new HashMap<String, String>(1);
        Map<String, String> additionalConfig = getAdditionalConfig();

        if (additionalConfig != null) {
            config.putAll(additionalConfig);
        }

        return config;
    }

    /**
     * Returns additional configuration to return in the startup config map (but not necessarily use
     * ourselves) such that later calls such as {@link #beginSession(java.util.Map)} can look it up.
     */
    protected Map<String, String> getAdditionalConfig() {
        return Collections.emptyMap();
    }

    @Override
    public void shutdown() {
        CreditSourceUtils.logDebug(logger, "Shutting down.", null);
        // The configuration and current user are left in place. Only the callbacks and connection
        // are cleared.
        _callbacks = null;
        _serverConnection = null;
    }

    @Override
    public void beginSession(Map<String, String> details) {
        //details contains user info, such as anonymous and balance.

        boolean anonymous = Boolean.parseBoolean(details.get("anonymous"));
        double balance = Double.parseDouble(details.get("balance"));
        boolean balanceIsZero = ReleaseStationUtils.compareCredit(balance, 0.0) == 0;
        UserDetails userDetails = null;

        //We prompt for a card on login if configured to do so, or if the user is anonymous,
        //or if the balance is zero.
        if (getConfigBoolean(CONFIG_CARD_ALWAYS_REQUESTED_ON_LOGIN) || anonymous || balanceIsZero) {
            String cardNumber = _callbacks.displayUserCardInputDialog(null,
                    getConfigString(CONFIG_MESSAGE_ON_LOGIN_CARD_REQUEST),
                    getConfigString(CONFIG_CARD_HEADER),
                    getConfigString(CONFIG_CARD_TRAILER),
                    _cardPattern,
                    _cardAutoSubmitTimeMS);

            if (cardNumber != null) {
                userDetails = fetchUserDetailsAndUpdateAvailableCredit(cardNumber, null);
            }
        }

        // Runs on every path, so a session with no card entered, a cancelled dialog or an unknown
        // card has no current user, and debit() will throw.
        setCurrentUser(userDetails);
    }

    /**
     * Constructs the arguments to send to the server for performing a debit.
     *
     * @param currentUser the current user information (card number, card PIN).
     * @param amount      The amount to debit.
     * @return The HashTable arguments to send.
     */
    protected Hashtable<String, Object> constructArgsForDebit(UserDetails currentUser, double amount) {
        Hashtable<String, Object> args = new Hashtable<String, Object>(4); //4 = hardcoded capacity
        args.put("action", "debit");
        args.put("cardNumber", StringUtils.trimToEmpty(currentUser.getCardNumber()));
        args.put("pin", StringUtils.trimToEmpty(currentUser.getCardPIN()));
        args.put("amount", amount);
        return args;
    }

    @Override
    public DebitResponse debit(double amountIn) {
        if (getCurrentUser() == null) {
            throw new IllegalStateException("Asked to perform a debit, but there is no session active.");
        }

        CreditSourceUtils.logDebug(logger, "Calling server to perform debit...", null);
        Map<String, Object> result = doWithConnection(serverConnection -> {
            Hashtable<String, Object> args = constructArgsForDebit(getCurrentUser(), amountIn);
            // The lambda ignores its argument and reads the connection through
            // getServerConnection(), so a session restarted by doWithConnection is picked up on
            // retry.
            return getServerConnection().callPlugin(getExtDevicePluginId(), args);
        });

        CreditSourceUtils.logDebug(logger, "Result: " + result, null);

        // These unboxing casts throw NullPointerException if the server omits "success" or
        // "amount". The success flag comes from the result, not from the status.
        boolean success = (Boolean) result.get("success");
        String status = (String) result.get("status");
        String statusMessage = (String) result.get("statusMessage");
        double amount = (Double) result.get("amount");
        String comment = null;
        String enteredPIN = null;

        //Any status other than SUCCESS or PIN_REQUIRED is dealt with as an unidentified error.
        if ("SUCCESS".equals(status)) {
            CreditSourceUtils.logDebug(logger, "Debit successful: " + result, null);
        } else if ("PIN_REQUIRED".equals(status)) {
            //Prompt for PIN and try again.
            CreditSourceUtils.logDebug(logger, "A PIN is required to perform this debit. Prompting user..." + result, null);
            enteredPIN = _callbacks.displayUserPasswordInputDialog(null, getConfigString(CONFIG_MESSAGE_ENTER_PIN));

            if (StringUtils.isNotBlank(enteredPIN)) {
                CreditSourceUtils.logDebug(logger, "User entered a PIN. Attempting debit again.", null);
                // Each PIN_REQUIRED reply prompts again and recurses with the new PIN. It stops
                // only on a blank entry or a different status.
                setCurrentUser(new UserDetails(getCurrentUser().getCardNumber(), enteredPIN));
                return debit(amountIn);
            }
            // A blank or cancelled PIN ends the retries. The server's status message is returned
            // as the comment.
            comment = statusMessage;
        } else {
            CreditSourceUtils.logDebug(logger, "Debit failed: " + result, null);
            comment = statusMessage;
        }

        try {
            //Whatever happens, we need to update the balance at this point.
            fetchUserDetailsAndUpdateAvailableCredit(getCurrentUser().getCardNumber(), getCurrentUser().getCardPIN());
        } catch (Exception e) {
            // A failed balance refresh is only logged, so the debit result is still returned to
            // the caller.
            CreditSourceUtils.logError(logger, e.getMessage(), e);
        }

        return new CreditSource.DebitResponse(success, amount, comment);
    }

    @Override
    public boolean canGiveChange() {
        return true;
    }

    @Override
    public boolean endSession() {
        setCurrentUser(null);
        return true;
    }

    @Override
    public boolean notEnoughCredit(double balance, double requiredAmount) {
        //The user either put in a card with no credit, or put in no card at all.
        if (getCurrentUser() == null) {
            String cardNumber = _callbacks.displayUserCardInputDialog(null,
                                                                    getConfigString(CONFIG_MESSAGE_INSUFFICIENT_FUNDS_CARD_REQUEST),
                                                                    getConfigString(CONFIG_CARD_HEADER),
                                                                    getConfigString(CONFIG_CARD_TRAILER),
                                                                    _cardPattern,
                                                                    _cardAutoSubmitTimeMS);
            // A cancelled card dialog returns false.
            if (cardNumber == null) {
                return false;
            } else {
                try {
                    UserDetails userDetails = fetchUserDetailsAndUpdateAvailableCredit(cardNumber, null);
                    setCurrentUser(userDetails);
                    // Returns false once a known card is accepted and its credit is shown. Returns
                    // true for an unknown card.
                    return userDetails == null;
                } catch (Exception e) {
                    // Any lookup failure is shown to the user, including the exception thrown when
                    // no PIN is entered.
                    _callbacks.displayUserMessage(e.getMessage(), Callbacks.MessageType.Warning);
                    return true;
                }
            }
        }

        // With a user already set, no card is requested and true is returned.
        return true;
    }

    private void startServerSession(ServerConnection serverConnection, String deviceName) {
        serverConnection.beginSession(getVendorId(), getVendorKey());
        Map<String, Object> registerConfig = serverConnection.registerDevice(deviceName);
        String deviceId = (String) registerConfig.get("deviceId");

        // A blank device id means registration failed. The server's error code and message are
        // surfaced in the exception.
        if (StringUtils.isBlank(deviceId)) {
            String errorCode = (String) registerConfig.get("errorCode");
            String errorMessage = (String) registerConfig.get("errorMessage");
            throw new RuntimeException("Error initializing server payment gateway credit source (" + errorCode + "): " + errorMessage);
        }

        // Set only after a successful registration. doWithConnection calls this again on the same
        // connection object.
        serverConnection.setDeviceId(deviceId);
    }

    /**
     * Constructs the arguments to send to the server for gathering balance and other information.
     *
     * @param currentUser the current user information (card number, card PIN).
     * @param cardNumber  The card number to use when fetching details. Can possibly not be the current card number associated with this instance.
     * @param cardPIN     The card PIN to use when fetching details. Can possibly not be the current card PIN associated with this instance.
     * @return The HashTable arguments to send.
     */
    protected Hashtable<String, Object> constructArgsForDetailsUpdate(UserDetails currentUser, String cardNumber, @Nullable String cardPIN) {
        Hashtable<String, Object> args = new Hashtable<String, Object>(3); //3 = hardcoded capacity
        args.put("action", "balance");
        args.put("cardNumber", StringUtils.trimToEmpty(cardNumber));
        // A null PIN is sent as an empty string.
        args.put("pin", StringUtils.trimToEmpty(cardPIN));
        return args;
    }

    /**
     * Fetches card information (PIN and balance) and returns a new UserDetails object that is associated with the card.
     *
     * @param cardNumber The card number to use when fetching details.
     * @param cardPIN    The card PIN to use when fetching details. If PIN_REQUIRED status is returned and no PIN is
     *                   entered, an exception is thrown.
     * @return A new UserDetails object if the card information is valid, or null if the card was unknown.
     */
    @CheckForNull
    private UserDetails fetchUserDetailsAndUpdateAvailableCredit(String cardNumber, @Nullable String cardPIN) {
        CreditSourceUtils.logDebug(logger, "Retrieving user details...", null);
        _callbacks.displayUserMessage(getConfigString(CONFIG_MESSAGE_FETCHING_BALANCE), Callbacks.MessageType.Information);

        Map<String, Object> result = doWithConnection(serverConnection -> {
            Hashtable<String, Object> args = constructArgsForDetailsUpdate(getCurrentUser(), cardNumber, cardPIN);
            return getServerConnection().callPlugin(getExtDevicePluginId(), args);
        });

        CreditSourceUtils.logDebug(logger, "Result: " + result, null);
        String status = (String) result.get("status");
        String statusMessage = (String) result.get("statusMessage");
        Double availableCredit = (Double) result.get("availableCredit");

        //Available credit may be returned under the key "amount" instead. Check for both.
        if (availableCredit == null) {
            availableCredit = (Double) result.get("amount");
        }

        // A missing status makes the switch throw NullPointerException.
        switch (status) {
            case "SUCCESS":
                _callbacks.updateAvailableCredit(availableCredit);
                boolean availableCreditIsZero = ReleaseStationUtils.compareCredit(availableCredit, 0.0) == 0;
                if (availableCreditIsZero) {
                    _callbacks.displayUserMessage(getConfigString(CONFIG_MESSAGE_NO_CREDIT_ON_CARD), Callbacks.MessageType.Warning);
                    _callbacks.displayUserDialog(null, getConfigString(CONFIG_MESSAGE_NO_CREDIT_ON_CARD), Callbacks.MessageType.Warning);
                } else {
                    _callbacks.displayUserMessage(getConfigString(CONFIG_MESSAGE_BALANCE_FETCHED), Callbacks.MessageType.Information);
                }
                break;
            case "SUCCESS_UNLIMITED":
                //Unlimited credit is reported as an available credit of 1000.
                _callbacks.updateAvailableCredit(1000.0);
                _callbacks.displayUserMessage(getConfigString(CONFIG_MESSAGE_BALANCE_FETCHED), Callbacks.MessageType.Information);
                break;
            case "NO_USER":
                _callbacks.displayUserMessage(getConfigString(CONFIG_MESSAGE_UNKNOWN_CARD), Callbacks.MessageType.Warning);
                _callbacks.displayUserDialog(null, getConfigString(CONFIG_MESSAGE_UNKNOWN_CARD), Callbacks.MessageType.Warning);
                // An unknown card yields null rather than an exception, and the current user is
                // left for the caller to set.
                return null;
            case "PIN_REQUIRED":
                CreditSourceUtils.logDebug(logger, "PIN is required. Prompting user...", null);
                String enteredPIN = _callbacks.displayUserPasswordInputDialog(null, getConfigString(CONFIG_MESSAGE_ENTER_PIN));
                if (StringUtils.isNotBlank(enteredPIN)) {
                    CreditSourceUtils.logDebug(logger, "User entered a PIN. Looking up details again.", null);
                    // The recursion repeats the lookup with the entered PIN, so the returned
                    // details carry the PIN that succeeded.
                    return fetchUserDetailsAndUpdateAvailableCredit(cardNumber, enteredPIN);
                } else {
                    // No PIN entered ends the lookup with the server's status message.
                    throw new RuntimeException(statusMessage);
                }
            default:
                throw new RuntimeException(statusMessage);
        }

        // The returned details keep the PIN used for this lookup, which later debits send.
        return new UserDetails(cardNumber, cardPIN);
    }

    @Nullable
    protected ServerConnection getServerConnection() {
        return _serverConnection;
    }

    @Nullable
    protected UserDetails getCurrentUser() {
        return _currentUser;
    }

    protected void setCurrentUser(@Nullable UserDetails currentUser) {
        _currentUser = currentUser;
    }

    /**
     * Keys are prefixed, trimmed, and blank values become null. This must not be called before
     * startup, since the configuration map is null until then.
     */
    protected String getConfigString(String key) {
        String fullKey = getConfigPrefix() + key;
        String value = _configuration.get(fullKey);

        return StringUtils.trimToNull(value);
    }

    protected boolean getConfigBoolean(String key) {
        // Only values starting with "Y" in any case count as true. For example, "yes" or "y" give
        // true, while "true", "1" or a missing key give false.
        String valueString = StringUtils.upperCase(getConfigString(key));
        return valueString != null && valueString.startsWith("Y");
    }

    /**
     * Runs a connection operation; if it fails, re-establishes the server session and tries once more.
     */
    private <T> T doWithConnection(ConnectionRunnable<T> runnable) {
        T result;
        try {
            // The first attempt uses the stored connection. On any exception the session is
            // restarted on that same connection and the call is retried exactly once.
            result = runnable.run(_serverConnection);
        } catch (Exception e) {
            logger.debug("Call failed with error: \"" + e.getMessage() + "\". Re-establishing connection...");
            startServerSession(_serverConnection, _deviceName);
            logger.debug("Attempting call again...");
            // A failure on the retry propagates to the caller.
            result = runnable.run(_serverConnection);
        }

        return result;
    }

    private interface ConnectionRunnable<T> {
        T run(ServerConnection connection);
    }

    /**
     * Immutable card number and PIN pair. The PIN may be null when no PIN has been entered.
     */
    public static class UserDetails {
        private final String _cardNumber;
        private final String _cardPIN;

        public UserDetails(String cardNumber, String cardPIN) {
            this._cardNumber = cardNumber;
            this._cardPIN = cardPIN;
        }

        public String getCardNumber() {
            return _cardNumber;
        }

        public String getCardPIN() {
            return _cardPIN;
        }
    }
}

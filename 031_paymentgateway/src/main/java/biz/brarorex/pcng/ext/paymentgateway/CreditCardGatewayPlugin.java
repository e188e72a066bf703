package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.UserManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * Stores credit card payment provider orders in memory
 */
public class CreditCardGatewayPlugin implements SpringContextPlugin {
    // ~ Static fields/initializers
    // =============================================

    private static final Log logger = LogFactory.getLog(CreditCardGatewayPlugin.class);

    /**
     * Orders older than this are dropped on the next create or confirm. Confirming one after that
     * reports an unknown order.
     */
    private static final int DEFAULT_MAX_ORDER_LIFE_SECONDS = 2 * 60 * 60; // 2
                                                                           // hours

    @GuardedBy("this")
    private static long _currentOrderID = System.currentTimeMillis();

    private final Map<String, CreditCardOrder> _orders;

    private final int _maxOrderLifeSeconds = DEFAULT_MAX_ORDER_LIFE_SECONDS;

    /** Spring context */
    private ApplicationContext _ctx;

    public CreditCardGatewayPlugin() {
        // Single reads and writes are synchronized per call, but iteration and check-then-act
        // sequences must lock _orders explicitly.
        _orders = Collections.synchronizedMap(new HashMap<String, CreditCardOrder>());
    }

    public static synchronized long getUniqueOrderID() {
        return _currentOrderID++;
    }

    /**
     * Removal iterates the map's values, which a synchronized map only permits while holding the
     * map's own lock.
     */
    private void cleanUpOldOrders() {
        // remove any orders that have old dates.

        Calendar cal = Calendar.getInstance();
        // With the default of 7200 seconds, an order created at 09:00 is removed by any cleanup
        // after 11:00.
        cal.add(Calendar.SECOND, -_maxOrderLifeSeconds);

        Date oldestDate = cal.getTime();

        synchronized (_orders) {
            Iterator<CreditCardOrder> i = _orders.values().iterator();

            while (i.hasNext()) {
                CreditCardOrder o = i.next();

                if (o != null && o.getCreationDate().before(oldestDate)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Let gateway know about the order.
     *
     * @param username
     * @param amount
     *            may be zero to indicate unspecified
     * @return The unique orderID.
     */
    public String createNewOrder(String username, double amount) {
        return createNewOrder(username, amount, -1);
    }

    /**
     * Let gateway know about the order.
     *
     * @param username
     * @param amount
     *            may be zero to indicate unspecified
     * @param maxOrderIdLength
     *            the maximum length of the order ID. Use -1 for unlimited.
     * @return The unique orderID.
     */
    public String createNewOrder(String username, double amount, int maxOrderIdLength) {
        // Runs before adding the new order so expired entries do not pile up between calls.
        cleanUpOldOrders();

        String uniqueOrderId = String.valueOf(getUniqueOrderID());
        String safeUsername = GatewayUtils.retainAlphanumericASCII(username);
        String orderID = safeUsername + uniqueOrderId;

        // Only the username is shortened and the numeric ID is kept whole. For example, a
        // 10-character username plus a 13-digit ID is 23 characters, and with a limit of 20 the
        // username is cut to 7. If the limit is below the ID length, the username is dropped and
        // the ID alone still exceeds the limit.
        if (maxOrderIdLength > 0 && orderID.length() > maxOrderIdLength) {
            // username too long. Truncate.
            int remainingChars = maxOrderIdLength - uniqueOrderId.length();
            if (remainingChars < 0) {
                remainingChars = 0;
            }
            String trimmedUsername = StringUtils.left(safeUsername, remainingChars);
            orderID = trimmedUsername + uniqueOrderId;
        }

        // The order keeps the unfiltered username for the user lookup on confirm. Only the ID uses
        // the filtered form.
        CreditCardOrder order = new CreditCardOrder(username, amount, orderID);

        _orders.put(order.getOrderID(), order);

        String msg = "Created a new order for user " + username + ", order id: " + order.getOrderID();
        if (order.getAmount() > 0) {
            msg += ", amount: " + order.getAmount();
        }
        EventLog.getInstance().logEvent(msg);
        logger.debug(msg);

        return order.getOrderID();
    }

    /**
     * Check whether an order exists.
     *
     * @param orderId
     * @return true if the order is known
     */
    public boolean isOrderExists(String orderId) {
        // An order removed by cleanup reads as not existing.
        return _orders.get(orderId) != null;
    }

    /**
     * Get the order response.
     *
     * @param orderId
     *            the id
     * @return the response, or null if the order is unknown or not yet
     *         processed
     */
    public OrderResponse getExistingOrderReponse(String orderId) {

        CreditCardOrder order = _orders.get(orderId);

        if (order == null) {
            return null;
        } else {
            return order.getResponse();
        }
    }

    /**
     * Confirm an order. This is a once-only operation. If the order has not yet
     * been confirmed or cancelled then the user is credited and a successful
     * response is returned. Otherwise a failure response is returned.
     *
     * @param orderId
     *            the order id returned from the createNewOrder method.
     * @return the order response
     */
    public OrderResponse confirmOrder(String orderId) {
        return confirmOrder(orderId, -1);
    }

    /**
     * Confirm an order. This is a once-only operation. If the order has not yet
     * been confirmed or cancelled then the user is credited and a successful
     * response is returned. Otherwise a failure response is returned.
     *
     * @param orderId
     *            the order id returned from the createNewOrder method.
     * @param amountAdded
     * @return the order response
     */
    public OrderResponse confirmOrder(String orderId, double amountAdded) {
        return confirmOrder(orderId, null, amountAdded);
    }

    /**
     * As {@link #confirmOrder(String, double)}, recording the gateway's own transaction reference
     * (e.g. its capture id) in the transaction comment.
     *
     * @param orderId
     *            the order id returned from the createNewOrder method.
     * @param reference
     *            the gateway's transaction reference, may be null
     * @param amountAdded
     * @return the order response
     */
    public OrderResponse confirmOrder(String orderId, String reference, double amountAdded) {
        cleanUpOldOrders();

        synchronized (_orders) {
            CreditCardOrder order = _orders.get(orderId);

            if (order == null) {
                return new OrderResponse(false, "Unknown Order number: " + orderId);
            }

            // Any stored response, whether success, failure or cancel, blocks a second
            // confirmation. This is what makes confirming once-only.
            if (order.getResponse() != null) {
                return new OrderResponse(false, "Unknown Order number: " + orderId);
            }

            // The check applies only when both sides gave an amount. A difference up to 0.01
            // passes: with 10.00 expected, 10.005 returned is accepted and 10.02 is rejected, with
            // the failure stored on the order.
            if (amountAdded > 0 && order.getAmount() > 0) {
                // Check that they match.
                double difference = Math.abs(order.getAmount() - amountAdded);
                if (difference > 0.01) {
                    OrderResponse response = new OrderResponse(false,
                            "Unexpected order amount. Expected " + getCreditUtilities().formatCost(order.getAmount(), null) +
                                    " but gateway returned " + getCreditUtilities().formatCost(amountAdded, null));
                    order.setResponse(response);
                    return response;
                }
            }

            // With the default amountAdded of -1 this is the order amount. With an order amount of
            // zero it is the gateway's amount.
            double amount = Math.max(amountAdded, order.getAmount());

            // store credit in DB
            User u = getUserManager().getUser(order.getUsername());

            if (u == null) {
                OrderResponse response = new OrderResponse(false, "Unknown user " + order.getUsername());
                order.setResponse(response);
                return response;
            }

            String transactionComment = getTransactionComment(orderId);
            if (StringUtils.isNotBlank(reference)) {
                transactionComment += " (ref: " + reference + ")";
            }
            // If this throws, no response has been stored yet, so the same order can be confirmed
            // again.
            GatewayUtils.addCreditToUserTxn(getAccountManager(), getCreditSourceManager(), u, amount, transactionComment);

            EventLog.getInstance().logTransaction(order.getUsername(), order.getOrderID(), Double.valueOf(amount),
                    "Credit Card");

            // OK if no exception was thrown:
            OrderResponse response = new OrderResponse(true, StringUtils.EMPTY);
            order.setResponse(response);
            return response;
        }
    }

    private String getTransactionComment(String orderId) {
        String configComment = GatewayConfig.getInstance().getTransactionComment();
        String commentTemplate;
        if (StringUtils.isBlank(configComment)) {
            commentTemplate = "External funds added by payment gateway";
        } else {
            commentTemplate = configComment;
        }

        // Every "%id%" in the template becomes the order ID, so "Card payment %id%" with ID abc123
        // gives "Card payment abc123".
        return StringUtils.replaceEach(commentTemplate, new String[] { "%id%" }, new String[] { orderId });
    }

    /**
     * Just like the confirmOrder method but if the order has already been
     * processed it returns the existing response, marked as already processed.
     *
     * @param orderId
     *            the order id returned from the createNewOrder method.
     * @param amountAdded
     * @return the order response
     */
    public OrderResponse confirmOrderReentrant(String orderId, double amountAdded) {

        // Checking for a stored response and confirming happen under one lock, so two concurrent
        // callers cannot both credit the user.
        synchronized (_orders) {
            CreditCardOrder order = _orders.get(orderId);
            if (order == null) {
                return new OrderResponse(false, "Unknown Order number: " + orderId);
            }

            OrderResponse response;
            if (order.getResponse() != null) {
                response = order.getResponse();
                response.setAlreadyProcessed(true);
            } else {
                response = confirmOrder(orderId, amountAdded);
            }
            return response;
        }
    }

    /**
     * Cancel an order. The order's response is set to a cancelled failure
     * response.
     *
     * @param orderId
     *            the value returned from the createNewOrder() method.
     */
    public void cancelOrder(String orderId) {
        synchronized (_orders) {
            CreditCardOrder order = _orders.get(orderId);
            if (order != null) {
                // Overwrites any earlier response. An unknown ID is ignored.
                order.setResponse(new OrderResponse(false, "Order was cancelled"));
            }
        }
    }

    /**
     * Get read-only details of a CreditCardOrder
     *
     * @param orderId
     * @return The CreditCardOrder or null if it doesn't exist
     */
    public CreditCardOrder getOrderReadOnly(String orderId) {
        synchronized (_orders) {
            return _orders.get(orderId);
        }
    }

    public static class OrderResponse {
        private final boolean _success;
        // On error, a description of the error.
        private final String _message;

        /**
         * Volatile because the reentrant confirm may set this flag on a response another thread
         * already holds.
         */
        private volatile boolean _alreadyProcessed;

        public OrderResponse(boolean success, String message) {
            _success = success;
            _message = message;
        }

        public String getMessage() {
            return _message;
        }

        public boolean isSuccess() {
            return _success;
        }

        public boolean isAlreadyProcessed() {
            return _alreadyProcessed;
        }

        public void setAlreadyProcessed(boolean alreadyProcessed) {
            _alreadyProcessed = alreadyProcessed;
        }
    }

    /**
     * Class for keeping details of individual orders. Holds username,
     * transaction ID, and order completion state.
     */
    public static class CreditCardOrder {
        private final String _username;
        private final double _amount;
        private final String _orderID;
        private final Date _creationDate;

        private OrderResponse _response;

        /**
         * @param username
         *            required.
         * @param amount
         *            optional, may be zero
         * @param orderID
         *            the unique order id
         */
        public CreditCardOrder(String username, double amount, String orderID) {
            _username = username;
            _amount = amount;
            _orderID = orderID;

            // The creation time drives expiry in cleanUpOldOrders.
            _creationDate = new Date();
        }

        public double getAmount() {
            return _amount;
        }

        /**
         * @return A copy of the creation date
         */
        public Date getCreationDate() {
            // Preserve immutablity
            return new Date(_creationDate.getTime());
        }

        public String getOrderID() {
            return _orderID;
        }

        public String getUsername() {
            return _username;
        }

        /**
         * Synchronized so a response set by one thread is seen by another thread reading the
         * order.
         */
        public synchronized OrderResponse getResponse() {
            return _response;
        }

        public synchronized void setResponse(OrderResponse response) {
            _response = response;
        }
    }

    /**
     * Spring injected application context.
     */
    @Override
    public void setApplicationContext(final ApplicationContext ctx) {
        _ctx = ctx;
    }

    private CreditUtilities getCreditUtilities() {
        return _ctx.getBean("creditUtilities", CreditUtilities.class);
    }

    private UserManager getUserManager() {
        return _ctx.getBean("userManager", UserManager.class);
    }

    private AccountManager getAccountManager() {
        return _ctx.getBean("accountManager", AccountManager.class);
    }

    private CreditSourceManager getCreditSourceManager() {
        return _ctx.getBean("creditSourceManager", CreditSourceManager.class);
    }
}

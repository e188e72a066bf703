package biz.brarorex.pcng.ext.paymentgateway.officialpayments;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.ProtocolException;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.LicenseManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

/**
 * Provides payment processing services using the Official Payments gateway.
 */
public class OfficialPaymentsPlugin extends BasePaymentGatewayPlugin 
    implements EnableablePlugin, SpringContextPlugin, UserLinkPlugin, JettyContextPlugin {

    /** Logger for plugin. Also used by inner class OfficialPaymentsPOSTBackServlet */
    private static final Log logger = LogFactory.getLog(OfficialPaymentsPlugin.class);
    
    /** URL path that Official Payments posts payment results to */
    public static final String POSTBACK_URL_PATH = "/rpc/gateway/official-payments";

    /** Order Identifier max size */
    private static final int MAX_FIELD_LENGTH = 60;

    /** Config key prefix header for OfficialPaymentsConfig. */
    static final String CONFIG_PREFIX = "officialpayments.";

    private final OfficialPaymentsConfig _config = new OfficialPaymentsConfig();

    private LicenseManager _licenseManager;

    public enum OrderStatus {
        Unknown,
        Pending,
        Approved,
        Declined,
    }

    // Used if creating a new connector to receive POSTBACKs 
    private volatile Connector _connector;
    
    /**
     * Cache of the order statuses, most order statuses are known immediately, but some
     * aren't known until the POSTBACK.
     */
    private final Map<String, OrderStatus> _orderStatus = 
        Collections.synchronizedSortedMap(new TreeMap<String, OrderStatus>());

    /**
     * Creates a new order and returns its payment gateway identifier.
     */
    @CheckForNull
    public String createNewOrder(User user, double amount) {
        return getCreditCardGatewayPlugin().createNewOrder(
            user.getUserName(), amount, MAX_FIELD_LENGTH);
    }

    public OrderStatus getOrderStatus(String orderId) {
        CreditCardGatewayPlugin ccgp = getCreditCardGatewayPlugin();

        if (!ccgp.isOrderExists(orderId)) {
            return OrderStatus.Unknown;
        }
        
        // If we've already processed the payment postback and cached its results, just return them
        // Remove the item from the map once we've fetched it
        OrderStatus cachedStatus = _orderStatus.remove(orderId);
        if (cachedStatus != null) {
            return cachedStatus;
        }

        CreditCardGatewayPlugin.OrderResponse orderResponse = ccgp.getExistingOrderReponse(orderId);
        if (orderResponse == null) {
            return OrderStatus.Pending;
        }

        if (orderResponse.isSuccess()) {
            return OrderStatus.Approved;
        }

        return OrderStatus.Declined;
    }

    /**
     * Marks the specified order for cancellation.
     */
    public void cancelOrder(String orderId) {
        GatewayUtils.LogHelper.logInfo(logger, "Canceling order " + orderId);
        
        // Clear out any cached order statuses
        _orderStatus.remove(orderId);

        // Mark the order as canceled
        getCreditCardGatewayPlugin().cancelOrder(orderId);
    }

    @Override
    public List<String> additionalPages(String username) {
        if (isPluginEnabled()) {
            return Arrays.asList(ExtnOfficialPayments.class.getSimpleName());
        }
        return Collections.emptyList();
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        super.setApplicationContext(ctx);

        _licenseManager = (LicenseManager) ctx.getBean("licenseManager", LicenseManager.class);
    }

    @Override
    public boolean isLicensed() {
        return GatewayUtils.isLicensed(_licenseManager, "payment-gateways-official-payments");
    }

    @CheckForNull
    public String getIsConfigured() {
        final String errorSuffix = " Please check the payment gateway config file.";

        if (StringUtils.isEmpty(getConfig().getProductId())) {
            String error = "Product ID not provided.";
            GatewayUtils.LogHelper.logError(logger, error);
            return error + errorSuffix;
        }

        if (getConfig().getAllowAmounts() == null) {
            String error = "Must specify at least one allowed payment amount.";
            GatewayUtils.LogHelper.logError(logger, error);
            return error + errorSuffix;
        }

        try {
            // Check for existence of the 'submit-url' key.
            getGatewayConfig().getURL(CONFIG_PREFIX + "submit-url");
        } catch (Exception e) {
            GatewayUtils.LogHelper.logError(logger, 
                "Invalid hosted order page URL: " + getConfig().getSubmitUrl());
            return "Invalid hosted order page URL." + errorSuffix;
        } 

        try {
            // Check for existence of the 'postback-url' key.
            getGatewayConfig().getURL(CONFIG_PREFIX + "postback-url");
        } catch (Exception e) {
            GatewayUtils.LogHelper.logError(logger, 
                "Invalid post-back URL: " + getConfig().getPostbackUrl());
            return "Invalid hosted post-back URL." + errorSuffix;
        }
        
        return null;
    }

    protected OfficialPaymentsConfig getConfig() {
        return _config;
    }

    @Override
    public String getConfigPrefix() {
        return CONFIG_PREFIX;
    }

    @Override
    public synchronized void preStartupHook(Server server, WebAppContext context) {
        if (!isPluginEnabled()) {
            return;
        }

        // If the Server is running on Windows, make sure we're configured to listen on port 80
        // On a *nix system, the administrators can do whatever they like
        if (SystemUtils.IS_OS_WINDOWS) {
            int port = 80;

            boolean alreadyOnPort80 = 
                GatewayUtils.jettyConnectorsContainsPort(server.getConnectors(), 80);

            // Only add a connector if none is listening on port 80 yet
            if (!alreadyOnPort80) {
                logger.info("Enabling HTTP port " + port + " for Official Payments payment gateway.");
                _connector = new SocketConnector();

                // Changes the port this connector is on.
                _connector.setPort(port);

                server.addConnector(_connector);
            } else if (alreadyOnPort80) {
                logger.debug("Port 80 already set up");
            }
        }

        // Place this servlet in the JEE context
        try {
            context.addServlet(
                OfficialPaymentsPOSTBackServlet.class, POSTBACK_URL_PATH + "/*");
        } catch (Exception e) {
            logger.error("Unable to load Official Payments POSTback servlet.", e);
        }
    }

    @Override
    public synchronized void postStartupHook(Server server, WebAppContext context) {
        try {
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            context.getServletHandler().addFilterWithMapping(
                hibernateFilter, POSTBACK_URL_PATH + "/*", 1);
        } catch (Exception e) {
            logger.debug("Unable to enable Hibernate filter.", e);
        }
    }

    @Override
    public synchronized void shutdownHook(Server server) {
        try {
            if (_connector != null && _connector.isStarted()) {
                _connector.stop();
                _connector = null;
            }
        } catch (Exception e) {
            // don't care
        }
    }

    @Nullable
    private String validateResponse(HttpServletRequest req) {

        // Before we do anything, is the source IP address valid
        if (!GatewayUtils.isIPAddressValid(req.getRemoteAddr(), _config.getPostbackAllowedIp())) {
            String msg = 
                "Received transaction details from a disallowed IP address. Transaction ignored. "
                + "See payment gateway log file for details.";
            GatewayUtils.LogHelper.logWarn(logger, msg, null, getApplicationLogManager());
            return msg;
        }

        // Do we have a valid shared secret in our URL?
        String localSecret = _config.getSharedSecret();
        if (StringUtils.isBlank(localSecret)) {
            GatewayUtils.LogHelper.logDebug(
                logger, "Shared secret not configured. Skipping validation.");
        } else if (!req.getRequestURI().contains(localSecret)) {
            String msg = 
                "Mismatched shared secret in the URL for the reported transaction. "
                + "Transaction ignored. "
                + "See payment gateway log file for details.";
            GatewayUtils.LogHelper.logWarn(logger, msg, null, getApplicationLogManager());
            return msg;
        }

        // Try and read the data packet into a String so that we can parse it in as an XML document
        String payload;
        try {
            ServletInputStream inputStream = req.getInputStream();
            if (inputStream == null) {
                String msg = "Empty post back response payload from: " + req.getRemoteHost();
                GatewayUtils.LogHelper.logWarn(logger, msg, null, getApplicationLogManager());
                return msg;
            }
            payload = IOUtils.toString(inputStream, req.getCharacterEncoding());
        } catch (IOException e) {
            String msg = "Couldn't parse post-back response from: " + req.getRemoteHost();
            GatewayUtils.LogHelper.logWarn(logger, msg, e, getApplicationLogManager());
            return msg;
        }

        // Attempt to parse the response with ResponseMessageParser 
        ResponseMessageParser.PaymentPostBack response;
        try {
            // Validate that we've been sent a valid OfficialPayments payment response XML document
            response = ResponseMessageParser.valueOf(payload);
            logger.debug("Parsed XML response: " + response);
        } catch (ProtocolException e) {
            String msg = "Couldn't decode the payload as an Official Payments post back XML response.";
            GatewayUtils.LogHelper.logWarn(logger, msg, null, getApplicationLogManager());
            return msg;
        }

        String orderId = response.getPaymentIdentifier();

        // Cache an interim Pending status while the order is processed; any failure below is
        // cached as Declined, which should prevent the user from using their credit
        _orderStatus.put(orderId, OrderStatus.Pending);

        // Did the transaction succeed?
        if (!"Approved".equalsIgnoreCase(response.getResultText()) 
            || !"A".equals(response.getResultCode())) {
            _orderStatus.put(orderId, OrderStatus.Declined);
            String msg = 
                "Transaction '" + orderId + 
                "' wasn't approved by Official Payments, the status is: " 
                + response.getResultText();
            GatewayUtils.LogHelper.logInfo(
                logger, msg, null, new Object[] {getApplicationLogManager()});
            return msg;
        }

        // Commit the order if the payment amount is given
        Double amount = 0d;
        if (response.getPaymentAmounts().isEmpty() 
            || response.getPaymentAmounts().get(0) == null) {
            _orderStatus.put(orderId, OrderStatus.Declined);
            String msg = new StringBuilder().append("Transaction '").append(orderId)
                .append("' doesn't specify,").append(" the payment amount and cannot be processed")
                .toString();
            GatewayUtils.LogHelper.logWarn(logger, msg, null, getApplicationLogManager());
            return msg;
        } 
        
        amount = response.getPaymentAmounts().get(0);
        
        GatewayUtils.LogHelper.logInfo(logger, "Completing order " 
            + orderId + " for " + amount);
        CreditCardGatewayPlugin.OrderResponse result = getCreditCardGatewayPlugin().confirmOrder(
            orderId, amount);

        GatewayUtils.LogHelper.logInfo(logger, 
            "Order " + orderId + " result: " + result.isSuccess() + 
            ", previously processed? " + result.isAlreadyProcessed() + 
            ", message: " + result.getMessage());

        if (!result.isSuccess()) {
            _orderStatus.put(orderId, OrderStatus.Declined);
            return result.getMessage();
        }

        // Mark the order/transaction as Approved, we won't have to query the payment processor
        // as we've just successfully completed the transaction
        _orderStatus.put(orderId, OrderStatus.Approved);

        return null;
    }

    /**
     * Servlet that handles the POSTBACKs from OfficialPayments.
     */
    public static class OfficialPaymentsPOSTBackServlet extends HttpServlet {

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {
            debugLogRequest(req);

            // If we failed to validate the response, echo that back in the error as they
            // won't see the logs
            String error = getPlugin().validateResponse(req);
            if (error != null) {
                try {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        /**
         * @param request the request to log
         */
        private void debugLogRequest(HttpServletRequest request) {
            if (logger.isDebugEnabled()) {
                StringBuilder msg = new StringBuilder();
                msg.append(this.getClass().getSimpleName())
                    .append(" accessed via ").append(request.getMethod());
                msg.append(", URL: ").append(request.getRequestURL());
                msg.append(", from: " + request.getRemoteAddr());
                msg.append(", params: ");
                Iterator<Map.Entry<String, String[]>> iter = 
                    request.getParameterMap().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String[]> e = iter.next();
                    String value = 
                        e.getValue().length > 1 ? ArrayUtils.toString(e.getValue()) : e.getValue()[0];
                    msg.append(e.getKey()).append('=').append(value).append(',');
                }
                logger.debug(msg.toString());
            }
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
            debugLogRequest(request);

            // Not accessed correctly, just display some helpful information and abort
            response.setContentType("text/html");
            response.getWriter().write(
                new StringBuilder().append("<html><body><h1>")
                .append(this.getClass().getSimpleName())
                .append(" URL is accessible as of ")
                .append(new Date().toString())
                .append("</h1>")
                .append("<p>Remember to ensure that the URL is externally accessible ")
                .append("(i.e. that the OfficialPayments server has access)</p>")
                .append("</body></html>").toString());
        }

        protected OfficialPaymentsPlugin getPlugin() {
            return (OfficialPaymentsPlugin) PluginManager.getInstance()
                .getPluginByClass(OfficialPaymentsPlugin.class);
        }
    }
}

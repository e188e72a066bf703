/*
 * Connects the application to the Barclaycard ePDQ hosted payment page, adding a payment page for
 * permitted users and a Jetty servlet for the gateway's callbacks. createNewOrder gets an order id
 * from CreditCardGatewayPlugin and stores a BarclaycardOrder, holding the return URL and no result
 * yet, in the shared synchronized map. getEncryptedDataInputTag posts the order fields to the
 * configured encryption tool and returns its reply. The gateway then POSTs a result, which
 * processPostback checks, records in the map and confirms. Last, the user's GET with an oid
 * reaches processReturn, which removes the entry and redirects with the recorded outcome, so the
 * postback must come first.
 */
package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.IPAddressChecker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * Plugs into the host through four plugin interfaces: page links per user, Jetty startup and
 * shutdown hooks, Spring context injection and an enabled check.
 */
public class BarclaycardPlugin implements UserLinkPlugin, JettyContextPlugin, SpringContextPlugin, EnableablePlugin
{
    private static final Log logger = LogFactory.getLog(BarclaycardPlugin.class);

    /**
     * Base path of the callback servlet; POSTBACK_URL_PATH adds a wildcard so any suffix, such as
     * the security token that processPostback looks for, still reaches the servlet.
     */
    public static final String RETURN_URL_PATH = "/rpc/gateway/barclaycard/";

    private static final String POSTBACK_URL_PATH = RETURN_URL_PATH + "*";

    /**
     * Sent as chargetype to the encryption tool and required back in every postback; any other
     * charge type is rejected with a 500.
     */
    private static final String CHARGE_TYPE_IMMEDIATE = "Auth";
    /**
     * Compared case-insensitively with the posted transactionstatus; any other value, or none,
     * counts as a failed payment.
     */
    private static final String ORDER_STATUS_SUCCESS = "Success";

    private static final String CONFIG_PREFIX = "barclaycard.";

    /**
     * Every key starts with CONFIG_PREFIX, so this one reads "barclaycard.enabled" from the
     * gateway config.
     */
    public static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";
    public static final String CONFIG_CLIENT_ID = CONFIG_PREFIX + "client-id";
    public static final String CONFIG_CSC_REQUIRED = CONFIG_PREFIX + "csc-required";
    public static final String CONFIG_EPDQ_PASSPHRASE = CONFIG_PREFIX + "epdq-passphrase";
    public static final String CONFIG_SECURITY_TOKEN = CONFIG_PREFIX + "security-token";
    public static final String CONFIG_MERCHANT_NAME = CONFIG_PREFIX + "merchant-name";
    public static final String CONFIG_CURRENCY_CODE = CONFIG_PREFIX + "currency-code";
    public static final String CONFIG_PAGE_TITLE = CONFIG_PREFIX + "page-title";
    public static final String CONFIG_PAGE_HEADING = CONFIG_PREFIX + "page-heading";
    public static final String CONFIG_ALLOWED_GROUPS = CONFIG_PREFIX + "allowed-groups";
    public static final String CONFIG_ALLOWED_AMOUNTS = CONFIG_PREFIX + "allowed-amounts";
    public static final String CONFIG_POSTBACK_ENABLE_PORT_80 = CONFIG_PREFIX + "postback-enable-port-80";
    public static final String CONFIG_POSTBACK_ALLOWED_IP = CONFIG_PREFIX + "postback-allowed-ip";
    public static final String CONFIG_EPDQ_ENCRYPTION_TOOL_URL = CONFIG_PREFIX + "epdq-encryption-tool-url";
    public static final String CONFIG_EPDQ_CPI_PAYMENT_PAGE_URL = CONFIG_PREFIX + "epdq-payment-page-url";

    /**
     * Returned as the same shared list on every additionalPages call.
     */
    private static final List<String> PAGES = Arrays.asList("ExtnBarclaycard");

    @Nullable
    private ApplicationContext _applicationContext;

    /**
     * Order id to BarclaycardOrder. Entries are added by createNewOrder, replaced by
     * processPostback and removed by processReturn, and these run on different request threads,
     * hence the synchronized wrapper.
     */
    private Map<String, BarclaycardOrder> _barclaycardOrders = Collections.synchronizedMap(new HashMap<String, BarclaycardOrder>());
    /**
     * Set only when preStartupHook adds its own port 80 connector, so shutdownHook stops only a
     * connector this plugin created.
     */
    @Nullable
    private Connector _connector;
    @Nullable
    private WebAppContext _context;

    /**
     * A missing or unparseable setting comes back as null and so counts as disabled.
     */
    public boolean isPluginEnabled()
    {
        Boolean enabled = GatewayConfig.getInstance().getBoolean(CONFIG_ENABLED);
        return (enabled != null && enabled);
    }

    /**
     * Reads the licence manager bean from the Spring context, so setApplicationContext must have
     * run first.
     */
    public boolean isLicensed()
    {
        LicenseManager lm = (LicenseManager)getApplicationContext().getBean("licenseManager", LicenseManager.class);
        return GatewayUtils.isLicensed(lm, "payment-gateways-barclaycard");
    }

    /**
     * Returns null when every required setting is valid, otherwise the message for the first
     * failing check, which is also written to the event log. Checks run in order: positive integer
     * client id, passphrase, allowed amounts, encryption tool URL, payment page URL. For example,
     * client-id "abc" throws NumberFormatException, becomes null and yields "Invalid client ID."
     * plus the suffix.
     */
    @CheckForNull
    public String getIsConfigured()
    {
        GatewayConfig conf = GatewayConfig.getInstance();

        Integer clientId;
        String errorSuffix = "  Please check the payment gateway config file.";

        try
        {
            clientId = conf.getInteger(CONFIG_CLIENT_ID);
        }
        catch (NumberFormatException nfe)
        {
            clientId = null;
        }

        // Zero and negative ids fail here too, not just missing or non-numeric ones.
        if (clientId == null || clientId <= 0)
        {
            EventLog.getInstance().logEvent("Invalid client ID: " + clientId + ".");
            return "Invalid client ID." + errorSuffix;
        }

        if (StringUtils.isBlank(conf.getString(CONFIG_EPDQ_PASSPHRASE)))
        {
            EventLog.getInstance().logEvent("ePDQ passphrase not provided.");
            return "ePDQ passphrase not provided." + errorSuffix;
        }

        if (StringUtils.isBlank(conf.getString(CONFIG_ALLOWED_AMOUNTS)))
        {
            EventLog.getInstance().logEvent("Must specify at least one allowed payment amount.");
            return "Must specify at least one allowed payment amount." + errorSuffix;
        }

        URL encryptionToolURL;
        try
        {
            encryptionToolURL = conf.getURL(CONFIG_EPDQ_ENCRYPTION_TOOL_URL);
        }
        catch (MalformedURLException murle)
        {
            encryptionToolURL = null;
        }

        // A thrown MalformedURLException and a null from getURL are treated the same way.
        if (encryptionToolURL == null)
        {
            EventLog.getInstance().logEvent("Invalid ePDQ encryption tool URL: " + conf.getString(CONFIG_EPDQ_ENCRYPTION_TOOL_URL) + ".");
            return "Invalid PDQ encryption tool URL." + errorSuffix;
        }

        URL paymentPageURL;
        try
        {
            paymentPageURL = conf.getURL(CONFIG_EPDQ_CPI_PAYMENT_PAGE_URL);
        }
        catch (MalformedURLException murle)
        {
            paymentPageURL = null;
        }

        if (paymentPageURL == null)
        {
            EventLog.getInstance().logEvent("Invalid ePDQ CPI payment page URL: " + conf.getString(CONFIG_EPDQ_CPI_PAYMENT_PAGE_URL) + ".");
            return "Invalid ePDQ CPI payment page URL." + errorSuffix;
        }

        return null;
    }

    /**
     * Returns false when the plugin is disabled, the username is blank or unknown, or the user is
     * in none of the allowed groups. An empty allowed-groups list admits every existing user.
     */
    public boolean isAccessibleByUser(String username)
    {
        if (!isPluginEnabled())
            return false;

        User u = null;
        if (StringUtils.isNotBlank(username))
            u = getUserManager().getUser(username);

        if (u == null)
        {
            logger.debug("Unable to find user: " + username);
            return false;
        }

        GatewayConfig conf = GatewayConfig.getInstance();
        List<String> allowedGroups = conf.getStringList(CONFIG_ALLOWED_GROUPS);

        // if no groups specified then any user can access
        if (allowedGroups.size() == 0)
            return true;

        // check if any of the user's groups are in the allowed list (exit on first match)
        for (Group group : u.getGroups())
        {
            for (String allowedGroup : allowedGroups)
            {
                // Group names match case-insensitively, so a config entry "staff" admits a user in
                // group "Staff".
                if (allowedGroup.equalsIgnoreCase(group.getGroupName()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns null rather than an empty list when the user may not see the payment page.
     */
    public List<String> additionalPages(String username)
    {
        if (isPluginEnabled() && isAccessibleByUser(username))
            return PAGES;
        else
            return null;
    }

    /**
     * Runs before Jetty starts, so connectors and servlets added here start with the server. On
     * Windows only, a port 80 connector is added unless one already exists or the setting is
     * explicitly false; a missing setting (null) counts as enabled.
     */
    public void preStartupHook(Server server, WebAppContext context)
    {
        if (!isPluginEnabled())
            return;

        if (SystemUtils.IS_OS_WINDOWS)
        {
            // open port 80 for the postback unless it is already in use or disabled in the config
            Boolean enablePort80 = GatewayConfig.getInstance().getBoolean(CONFIG_POSTBACK_ENABLE_PORT_80);
            boolean alreadyOnPort80 = GatewayUtils.jettyConnectorsContainsPort(server.getConnectors(), 80);
            if (!alreadyOnPort80 && (enablePort80 == null || enablePort80))
            {
                logger.info("Enabling HTTP port 80 for Barclay Card payment gateway.");
                _connector = new SocketConnector();
                _connector.setPort(80);
                server.addConnector(_connector);
            }
            else
            {
                if (alreadyOnPort80)
                    logger.debug("Port 80 already set up");
            }
        }

        try
        {
            // Registered by class, so Jetty builds the servlet itself; that is why the servlet
            // finds this plugin through getBarclaycardPlugin. One mapping serves both postbacks
            // and returns.
            context.addServlet(BarclaycardCallbackServlet.class, POSTBACK_URL_PATH);
        }
        catch (Exception e)
        {
            logger.error("Unable to load Barclaycard servlet.", e);
        }
    }

    /**
     * Adds the context's existing filter named "hibernate" in front of the callback path. Any
     * failure, such as no filter by that name, is logged only at debug level and startup
     * continues.
     */
    public void postStartupHook(Server server, WebAppContext context)
    {
        try
        {
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            context.getServletHandler().addFilterWithMapping(hibernateFilter, POSTBACK_URL_PATH, 1);
        }
        catch (Exception e)
        {
            logger.debug("Unable to enable Hibernate filter.", e);
        }
    }

    /**
     * Stops only what this plugin still holds and clears the fields; exceptions are swallowed so
     * shutdown of the rest of the server goes on.
     */
    public void shutdownHook(Server server)
    {
        try
        {
            if (_context != null && _context.isStarted())
            {
                _context.stop();
                _context.destroy();
                _context = null;
            }

            if (_connector != null && _connector.isStarted())
            {
                _connector.stop();
                _connector = null;
            }
        }
        catch (Exception e)
        {
            // nothing
        }
    }

    public ApplicationContext getApplicationContext()
    {
        return _applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext)
    {
        _applicationContext = applicationContext;
    }

    /**
     * A blank setting or "*" allows every address; any other value is handed to IPAddressChecker
     * as the allowed range.
     */
    private boolean isIPAddressValid(String address)
    {
        String allowed = GatewayConfig.getInstance().getString(CONFIG_POSTBACK_ALLOWED_IP);

        if (StringUtils.isNotBlank(allowed) && !"*".equals(allowed))
            return IPAddressChecker.isAddressInRange(allowed, address);
        return true;
    }

    /**
     * Ignores null and close failures, so the finally blocks can call it even on streams that were
     * already closed.
     */
    private static void closeQuietly(@Nullable Closeable c)
    {
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException ioe)
        {
            // nothing
        }
    }

    /**
     * POSTs the order fields form-encoded to the encryption tool and returns its whole reply,
     * lines joined with no separator. Returns null after logging on a bad URL, an encoding error,
     * or a failure to connect, send or read. The amount is formatted with two decimals in the US
     * locale, so the decimal separator does not depend on the server's locale.
     */
    @CheckForNull
    public String getEncryptedDataInputTag(String orderId, double amount)
    {
        StringBuilder response = new StringBuilder();
        GatewayConfig conf = GatewayConfig.getInstance();

        URL encryptionToolURL;

        try
        {
            encryptionToolURL = conf.getURL(CONFIG_EPDQ_ENCRYPTION_TOOL_URL);
        }
        catch (Exception e)
        {
            String msg = "Invalid ePDQ encryption tool URL in config file.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            return null;
        }

        String clientId = conf.getString(CONFIG_CLIENT_ID);
        String passphrase = conf.getString(CONFIG_EPDQ_PASSPHRASE);
        String currencyCode = conf.getString(CONFIG_CURRENCY_CODE);
        String amountStr = Formatter.formatNumber(amount, 2, Locale.US);
        Boolean cscRequired = conf.getBoolean(CONFIG_CSC_REQUIRED);
        // A missing CSC setting means not required, which is sent as mandatecsc=2; required is
        // sent as 1.
        if (cscRequired == null)
            cscRequired = false;

        StringBuilder data = new StringBuilder();

        try
        {
            // Every value is URL-encoded in UTF-8, so the body is pure ASCII and its character
            // count equals its byte count.
            data.append("clientid=").append(URLEncoder.encode(clientId, "UTF-8"));
            data.append("&oid=").append(URLEncoder.encode(orderId, "UTF-8"));
            data.append("&password=").append(URLEncoder.encode(passphrase, "UTF-8"));
            data.append("&chargetype=").append(URLEncoder.encode(CHARGE_TYPE_IMMEDIATE, "UTF-8"));
            data.append("&currencycode=").append(URLEncoder.encode(currencyCode, "UTF-8"));
            data.append("&total=").append(URLEncoder.encode(amountStr, "UTF-8"));
            data.append("&mandatecsc=").append((cscRequired ? "1" : "2"));
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }

        GatewayUtils.LogHelper.logDebug(logger, "Getting order validation code for order " + orderId + " from Barclaycard Encryption Tool...");

        URLConnection urlConn;
        try
        {
            urlConn = encryptionToolURL.openConnection();
        }
        catch (Exception e)
        {
            String msg = "Error connecting to encryption tool: " + e.getMessage();
            EventLog.getInstance().logEvent(msg);
            logger.error(msg, e);
            return null;
        }

        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);

        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The length is taken from the character count, which matches the bytes sent because
        // writeBytes emits one byte per ASCII character.
        urlConn.setRequestProperty("Content-length", String.valueOf(data.length()));

        DataOutputStream printout = null;
        BufferedReader reader = null;
        try
        {
            //send the request to the encryption tool
            printout = new DataOutputStream(urlConn.getOutputStream());
            printout.writeBytes(data.toString());
            printout.flush();
            printout.close();

            //read in the result
            reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String line;
            // Lines are concatenated without newlines, so a multi-line reply from the tool is
            // returned as one line.
            while ((line = reader.readLine()) != null)
            {
                response.append(line);
            }
            reader.close();
        }
        catch (Exception e)
        {
            String msg = "Error communicating with encryption tool: " + e.getMessage();
            EventLog.getInstance().logEvent(msg);
            logger.error(msg, e);
            return null;
        }
        finally
        {
            // Runs after the explicit close calls too; closing a second time is harmless here
            // because closeQuietly ignores errors.
            closeQuietly(printout);
            closeQuietly(reader);
        }

        GatewayUtils.LogHelper.logDebug(logger, "Order validation code for order " + orderId + " successfully retrieved.");

        return response.toString();
    }

    /**
     * Handles the gateway's POST. Checks run in order: security token in the URI, remote address,
     * order id present, client id (only logged), amount parseable, charge type immediate. Each
     * failure ends the request with 403 or 500. Then the result is stored for processReturn and,
     * on success, the order is confirmed with CreditCardGatewayPlugin.
     */
    public void processPostback(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String token = GatewayConfig.getInstance().getString(CONFIG_SECURITY_TOKEN);

        // The token only has to appear somewhere in the URI: with token "abc123",
        // "/rpc/gateway/barclaycard/abc123" passes. A blank token turns the check off.
        if (StringUtils.isNotBlank(token) && !request.getRequestURI().contains(token))
        {
            String msg = "Postback URL contains an invalid or missing security token.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid request");
            return;
        }

        if (!isIPAddressValid(request.getRemoteAddr()))
        {
            String msg = "Invalid IP address (" + request.getRemoteAddr() + ") accessing Barclaycard postback URL: " + request.getRequestURI();
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid request");
            return;
        }

        String transactionStatus = request.getParameter("transactionstatus");
        String amountStr = request.getParameter("total");
        String clientId = request.getParameter("clientid");
        String orderId = request.getParameter("oid");
        String chargeType = request.getParameter("chargetype");
        String orderSubmissionTime = request.getParameter("datetime");

        // Without an order id nothing can be matched or confirmed, so the request is refused with
        // 500 before any other field is checked.
        if (StringUtils.isEmpty(orderId))
        {
            String msg = "Invalid Barclaycard post data. Missing order id.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected post data");
            return;
        }

        if (!GatewayConfig.getInstance().getString(CONFIG_CLIENT_ID).equals(clientId))
        {
            // a client id mismatch is only logged; processing continues
            String msg = "Barclaycard reported transaction for client id '" + clientId + "' which did not match the configured client id.  Check configuration.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
        }

        double amountAdded = 0.0d;
        try
        {
            // Missing or blank totals become "" and fail to parse, giving a 500. The confirmed
            // amount is the one the gateway posts, not the amount the order was created with.
            amountAdded = Double.parseDouble(StringUtils.trimToEmpty(amountStr));
        }
        catch (NumberFormatException nfe)
        {
            String msg = "Invalid Barclaycard post data. Invalid amount: " + org.apache.commons.lang.StringUtils.trimToEmpty(amountStr);
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected post data");
            return;
        }

        if (!CHARGE_TYPE_IMMEDIATE.equalsIgnoreCase(chargeType))
        {
            String msg = "Barclaycard reported a charge type of: '" + chargeType + "', indicating payment has not been finalized.  Only immediate payments " +
                    "are supported.  ePDQ must be configured to only allow payments of type " + CHARGE_TYPE_IMMEDIATE + " (immediate payment).";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Delayed shipment not supported");
            return;
        }

        // Null when the order was not created through this plugin instance or its return was
        // already handled; the outcome is then not stored, but confirmation below still runs.
        BarclaycardOrder bo = _barclaycardOrders.get(orderId);
        boolean orderSuccess = ORDER_STATUS_SUCCESS.equalsIgnoreCase(transactionStatus);

        String msg;
        if (orderSuccess)
            msg = "Barclaycard reported successful transaction for order id " + orderId + ", completing order.  Remote address: " + request.getRemoteAddr();
        else
            msg = "Barclaycard reported failed transaction for order id " + orderId + ", cancelling order.  Remote address: " + request.getRemoteAddr();

        EventLog.getInstance().logEvent(msg);
        logger.info(msg);

        // BarclaycardOrder is immutable, so the entry is replaced by a new one that keeps the
        // return URL and carries the outcome.
        if (bo != null)
            _barclaycardOrders.put(orderId, new BarclaycardOrder(bo.getReturnRedirectURL(), orderSuccess));

        if (orderSuccess)
        {
            // A confirmation failure is reported to the gateway as a 500 after the outcome has
            // already been stored for the user's return.
            CreditCardGatewayPlugin.OrderResponse orderResponse = getCreditCardGatewayPlugin().confirmOrder(orderId, amountAdded);

            if (!orderResponse.isSuccess())
            {
                String errorMsg = "Could not confirm order " + orderId + ", message: " + orderResponse.getMessage();
                EventLog.getInstance().logEvent(errorMsg);
                logger.error(errorMsg);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected post data");
                return;
            }

            EventLog.getInstance().logEvent("Order " + orderId + " confirmed.  Order was submitted at: " + orderSubmissionTime);
        }
    }

    /**
     * Handles the user's browser coming back with ?oid=. Removing the entry means each order can
     * be returned from only once; an unknown or repeated id is logged and redirected to "/".
     */
    public void processReturn(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String orderId = request.getParameter("oid");

        BarclaycardOrder bo = _barclaycardOrders.remove(orderId);

        if (bo == null)
        {
            String msg = "User accessed Barclaycard callback URL with the invalid order id " + orderId + ".  Redirecting user to the login page.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            response.sendRedirect("/");
            return;
        }

        boolean success = false;
        Boolean s = bo.getSuccessful();
        // A null result, meaning no postback has been stored yet, is treated as a failed payment.
        if (s != null && s)
            success = true;

        // The flag is appended with '&', so a return URL such as "/app?page=Pay" becomes
        // "/app?page=Pay&success=true".
        String redirectURL = bo.getReturnRedirectURL() + "&success=" + success;

        String msg = "Barclaycard server returned user after payment processing, order id: " + orderId + ", successful: " + success + ".  Redirecting user to: " + redirectURL;
        EventLog.getInstance().logEvent(msg);
        logger.debug(msg);

        response.sendRedirect(redirectURL);
    }

    /**
     * Static lookups through the PluginManager singleton let the servlet, which has no reference
     * to a plugin instance, reach the registered plugins.
     */
    static PluginManager getPluginManager()
    {
        return PluginManager.getInstance();
    }

    static CreditCardGatewayPlugin getCreditCardGatewayPlugin()
    {
        return (CreditCardGatewayPlugin)getPluginManager().getPluginByClass(CreditCardGatewayPlugin.class);
    }

    static BarclaycardPlugin getBarclaycardPlugin()
    {
        return (BarclaycardPlugin)getPluginManager().getPluginByClass(BarclaycardPlugin.class);
    }

    /**
     * The order id comes from CreditCardGatewayPlugin; the entry stored here has no result until a
     * postback for that id arrives, and it must exist by then or the outcome is not kept for
     * processReturn.
     */
    public String createNewOrder(String username, double amount, String returnURL)
    {
        String orderId = getCreditCardGatewayPlugin().createNewOrder(username, amount);
        BarclaycardOrder bo = new BarclaycardOrder(returnURL, null);
        _barclaycardOrders.put(orderId, bo);
        return orderId;
    }

    private UserManager getUserManager()
    {
        // Like isLicensed, needs the Spring context to be set.
        return (UserManager)getApplicationContext().getBean("userManager", UserManager.class);
    }

    /**
     * Servlet behind POSTBACK_URL_PATH: POST goes to processPostback, GET with an oid to
     * processReturn, and any other GET gets a status page.
     */
    public static class BarclaycardCallbackServlet extends HttpServlet
    {
        private static final Log logger = LogFactory.getLog(BarclaycardCallbackServlet.class);

        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
        {
            debugLogRequest(request);

            BarclaycardPlugin.getBarclaycardPlugin().processPostback(request, response);
        }

        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
        {
            debugLogRequest(request);

            // if there's an order id parameter on the URL, assume it's a return and process the result
            if (StringUtils.isNotBlank(request.getParameter("oid")))
            {
                BarclaycardPlugin.getBarclaycardPlugin().processReturn(request, response);
            }
            else
            {
                // Lets an administrator open the URL in a browser to check it is reachable; the
                // current server time shows the page is not cached.
                response.getWriter().write("<html><body><h1>The Barclaycard ePDQ Postback URL is accessible as of " +
                    new Date().toString() + "</h1><p>Remember to ensure that the URL is externally accessible " +
                    "(i.e. that the Barclaycard server has access)</p></body></html>");
            }
        }

        /**
         * Builds the message only when debug logging is on, so normal requests pay nothing. Each
         * parameter is written as key=value followed by a comma, and parameters with several
         * values are written in ArrayUtils array form.
         */
        private void debugLogRequest(HttpServletRequest request)
        {
            // dump the whole request to the logs
            if (logger.isDebugEnabled())
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Callback servlet accessed via ").append(request.getMethod());
                msg.append(", URL: ").append(request.getRequestURL());
                msg.append(", from: " + request.getRemoteAddr());
                msg.append(", params: ");

                for (Map.Entry<String, String[]> e : ((Map<String, String[]>)request.getParameterMap()).entrySet())
                {
                    String value = e.getValue().length > 1 ? ArrayUtils.toString(e.getValue()) : e.getValue()[0];
                    msg.append(e.getKey()).append('=').append(value).append(',');
                }

                logger.debug(msg.toString());
            }
        }
    }

    /**
     * Immutable record of one order's return URL and outcome: null successful means no postback
     * yet, then true or false once one arrives.
     */
    public static class BarclaycardOrder
    {
        private final String _returnRedirectURL;
        @CheckForNull
        private final Boolean _successful;

        public BarclaycardOrder(String returnRedirectURL, @Nullable Boolean successful)
        {
            _returnRedirectURL = returnRedirectURL;
            _successful = successful;
        }

        public String getReturnRedirectURL()
        {
            return _returnRedirectURL;
        }

        @CheckForNull
        public Boolean getSuccessful()
        {
            return _successful;
        }
    }
}

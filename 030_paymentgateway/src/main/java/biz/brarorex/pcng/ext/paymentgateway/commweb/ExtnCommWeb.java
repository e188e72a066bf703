/*
 * Runs the CommWeb add-funds page: it starts a payment when the user submits an amount and handles
 * the gateway's return request. pageBeginRender fills in the user and the amounts model, and
 * reports licence and configuration problems. formSubmit asks the plugin for a new order id and
 * then redirects in one of two ways. For the account-2 flow it first POSTs to the gateway to get a
 * checkout session and stores it in the plugin's order map under that id; for the classic flow it
 * builds a hashed vpc_ query string. activateExternalPage later passes the returned parameters to
 * the plugin and turns its answer into a status, warning or error message.
 */
package biz.brarorex.pcng.ext.paymentgateway.commweb;

import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.ParameterMapValuesStringBuilder;
import biz.brarorex.pcng.ext.paymentgateway.pages.BasePaymentGatewayPage;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is both a render listener and an external page, so one class both starts a payment and
 * receives the gateway's return request.
 */
public abstract class ExtnCommWeb extends BasePaymentGatewayPage implements PageRenderListener, IExternalPage {

    private static final Logger logger = LoggerFactory.getLogger(ExtnCommWeb.class);

    /**
     * Used in the classic return URL ("?service=external/ExtnCommWeb"), so the gateway's redirect
     * lands back in activateExternalPage.
     */
    public static final String PAGE_NAME = "ExtnCommWeb";

    @Override
    public abstract AccountManager getAccountManager();

    /**
     * Reloads the user by id before computing the balance, so the figure comes from the stored
     * user rather than the page's copy.
     */
    public double getUserBalance() {
        var user = getUserManager().getUserById(getUser().getId());
        return GatewayUtils.getUserBalance(getAccountManager(), user);
    }

    /**
     * User and amounts model are set only when missing, so values kept across a request are not
     * overwritten.
     */
    public void pageBeginRender(PageEvent event) {
        if (getUser() == null) {
            setUser(getUserManager().getUser(getPaperCutVisit().getUserName()));
        }
        if (getAmountsModel() == null) {
            setAmountsModel(createAmountsModel());
        }
        // Messages are added only on a real render, not while the form rewinds, so they are not
        // added during the rewind pass.
        if (!getRequestCycle().isRewinding()) {
            if (!getCommWebPlugin().isLicensed()) {
                addWarningMessage(GatewayUtils.getNotLicensedUserMessage());
            }

            // getIsConfigured returns null when the plugin is usable and an error text otherwise;
            // formSubmit relies on the same convention.
            var configError = getCommWebPlugin().getIsConfigured();
            if (configError != null) {
                addErrorMessage(configError);
                logger.error(configError);
            }
        }
    }

    /**
     * Prefixes the first pair with "?" and later ones with "&"; keys go in raw, values through
     * encode. For example {a=1, b=x y} gives "?a=1&b=x%20y", and an empty map gives an empty
     * buffer.
     */
    private StringBuffer convertMapToURLParams(Map<String, String> parameters) {
        var str = new StringBuffer();
        for (var entry : parameters.entrySet()) {
            if (str.isEmpty())
                str.append("?");
            else
                str.append("&");
            str.append(entry.getKey());
            str.append("=");
            str.append(encode(entry.getValue()));
        }
        return str;
    }

    public void formSubmit(IRequestCycle cycle) {
        var amount = getAmount();

        // A missing, zero or negative amount skips all gateway work and falls through to the
        // "select an amount" error.
        if (amount != null && amount > 0) {

            // Returns without adding a message of its own; the configuration error is reported by
            // pageBeginRender.
            if (getCommWebPlugin().getIsConfigured() != null)
                return;

            // The order id is created before the branch because both flows use it: as the
            // order-map key in one, and as vpc_OrderInfo in the other.
            var orderId = getCommWebPlugin().createNewOrder(getPaperCutVisit().getUserName(), getAmount());

            //commWebAccount 2
            if (getCommWebPlugin().isCommWebAccount2()) {
                // Here the amount is sent in its toString form, unlike the classic flow below,
                // which sends it in cents.
                var response = getSessionData(orderId, amount.toString(), getCommWebPlugin().getCurrency());
                //get HTTP response
                var successIndicator = response.get("successIndicator");
                var sessionID = response.get("session.id");

                // Both values must come back; getSessionData returns an empty map on any failure,
                // which ends up in the error branch below.
                if (successIndicator != null && sessionID != null) {
                    // The stored order is keyed by orderId, and the same id is passed as orderID
                    // in the redirect URL so the CommWebRedirect page can find the session.
                    var commWebOrder = new CommWebPlugin.CommWebOrder(successIndicator, sessionID, amount.toString());
                    getCommWebPlugin().getCommWebOrder().put(orderId, commWebOrder);
                    logger.debug("Setting order:{} with data-{}", orderId, commWebOrder);

                    var request = getRequest();
                    //CommWebRedirectPage - used for redirecting the user to CommWeb page with already initiated request.
                    WebUtils.redirectToURL(cycle, String.valueOf(request.getRequestURL()) + "?service=page/CommWebRedirect&orderID=" + orderId);
                    return;
                }
                else {
                    addErrorMessage("Transaction failed: Unable to fetch SessionID");
                    return;
                }
            }

            // Create request parameters to be posted to CommWeb
            var merchTransRef = getPaperCutVisit().getUserName();
            var command = "pay";
            var locale = getCommWebPlugin().getLocale();
            if (locale.isEmpty()) {
                locale = "en";
            }

            // Converts to cents with no decimals in US format, e.g. 12.5 becomes "1250", so the
            // locale cannot add grouping or a decimal comma.
            var amountStr = GatewayUtils.formatNumber(getAmount() * 100, 0, Locale.US, false);

            var request = getRequest();
            var returnURL = request.getRequestURL().append("?service=external/").append(ExtnCommWeb.PAGE_NAME);

            var version = "1";

            // TreeMap keeps the keys sorted, so the hash and the query string see the parameters
            // in the same alphabetical order.
            Map<String, String> params = new TreeMap<>();
            params.put("vpc_AccessCode", getCommWebPlugin().getAccessCode());
            params.put("vpc_Amount", amountStr);
            params.put("vpc_Command", command);
            params.put("vpc_Locale", locale);
            params.put("vpc_Merchant", getCommWebPlugin().getMerchantId());
            params.put("vpc_MerchTxnRef", merchTransRef);
            params.put("vpc_OrderInfo", orderId);
            params.put("vpc_ReturnURL", returnURL.toString());
            params.put("vpc_Version", version);
            // The hash covers only the nine vpc_ fields above; vpc_SecureHash and
            // vpc_SecureHashType are appended afterwards and are not part of the hashed input.
            var hash = getCommWebPlugin().convertMapToHashedValue(params, getCommWebPlugin().getSecretKey());

            var url = new StringBuffer();
            url.append(getCommWebPlugin().getHostedPaymentPageURL());
            url.append(convertMapToURLParams(params));
            // Starting with "&" is correct because params is never empty here, so the query
            // already began with "?".
            url.append("&").append("vpc_SecureHash").append("=").append(hash);
            url.append("&").append("vpc_SecureHashType").append("=").append("SHA256");
            logger.debug("HPP URL: {}", url);
            WebUtils.redirectToURL(cycle, url.toString());
        }
        else {
            addErrorMessage("Please select an amount to add");
        }
    }

    /**
     * Null becomes an empty value. URLEncoder writes spaces as "+", which is swapped for "%20",
     * e.g. "a b&c" becomes "a%20b%26c".
     */
    private String encode(String s) {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    //for commWeb account2
    public HashMap<String, String> getSessionData(String orderid, String amount, String currency) {
        // operations
        var API_OPERATION = "INITIATE_CHECKOUT";
        var INTERACTION_OPERATION = "PURCHASE";

        //Initialize the response map to be returned to the user
        var response = new HashMap<String, String>();
        try {
            // Writes an HTTP/1.1 request by hand over a TLS socket rather than using an HTTP
            // client. Only lines containing "session.id" are parsed into the returned map.
            var context = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source.
            context.init(null, null, null);
            var factory = context.getSocketFactory();

            try (var socket = (SSLSocket) factory.createSocket("paymentgateway.commbank.com.au", 443)) {
            var sslParameters = socket.getSSLParameters();
            // A plain SSLSocket does not check the host name by default; setting HTTPS endpoint
            // identification makes the handshake check the certificate against the host.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParameters);
            // nvp fields
            var nameValue = new HashMap<String, String>();

            nameValue.put("apiOperation", API_OPERATION);
            nameValue.put("apiPassword", getCommWebPlugin().getAPIPassword());
            // The API username is the merchant id with a "merchant." prefix, while the "merchant"
            // field carries the bare id.
            nameValue.put("apiUsername", "merchant." + getCommWebPlugin().getMerchantId());

            nameValue.put("merchant", getCommWebPlugin().getMerchantId());

            nameValue.put("order.id", orderid);
            nameValue.put("order.amount", amount);
            nameValue.put("order.currency", currency);
            nameValue.put("order.description", getCommWebPlugin().getOrderDescription());

            nameValue.put("interaction.operation", INTERACTION_OPERATION);
            nameValue.put("interaction.merchant.name", getCommWebPlugin().getMerchantName());

            // URL encode the data to be included in the POST body
            var data = new StringBuilder();
            // HashMap order is unspecified, which does not matter for a form body that is read by
            // name.
            for (var entry : nameValue.entrySet()) {
                if (!data.isEmpty()) {
                    data.append("&");
                }
                data.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }

            // Configure the POST method header
            var path = "/api/nvp/version/100";
            var wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            wr.write("POST " + path + " HTTP/1.1\r\n");
            wr.write("Host: paymentgateway.commbank.com.au" + "\r\n");
            // data.length() counts chars, and URLEncoder output is all ASCII, so it equals the
            // UTF-8 byte count the server expects.
            wr.write("Content-Length: " + data.length() + "\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            // The server closes the connection after its reply, so the readLine loop below ends at
            // end of stream instead of waiting.
            wr.write("Connection: close\r\n");
            wr.write("\r\n");

            // Send POST data
            wr.write(data.toString());
            wr.flush();

            // Get the response as string
            var rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null) {
                // Header lines are skipped because they lack "session.id"; the body line is split
                // into "&" pairs and then into name and value on "=".
                if (line.contains("session.id")) {
                    var responseMap = StringUtils.split(line, "&");
                    for (var res : responseMap) {
                        var resSplit = StringUtils.split(res, "=");
                        response.put(resSplit[0], resSplit[1]);
                    }
                }
            }
            wr.close();
            rd.close();
            }
        }
        catch (Exception e) {
            // Only the message is logged; the map returned holds whatever was parsed before the
            // failure, often nothing.
            logger.error("Error while doing API operation {}. Error {}", API_OPERATION, e.getMessage());
        }
        return response;
    }

    public void redirectToSummaryPage(IRequestCycle cycle) {
        cycle.activate("UserSummary");
    }

    @Override
    public BasePaymentGatewayPlugin getPlugin() {
        return getCommWebPlugin();
    }

    /**
     * Multi-valued parameters are joined with commas, e.g. {"a": ["1", "2"]} gives "1,2"; the
     * TreeMap sorts the keys for logging and processing.
     */
    private Map<String, String> normalizeParameterValues(Map<String, String[]> parameters) {
        Map<String, String> normalizedParameters = new TreeMap<>();
        for (var entry : parameters.entrySet()) {
            normalizedParameters.put(entry.getKey(), StringUtils.join(entry.getValue(), ","));
        }
        return normalizedParameters;
    }

    private String getResponseDescription(String vResponseCode) {
        String result;

        // Only single-character codes are looked up: "0" maps to "Transaction Successful", "10" or
        // null gives "No Value Returned", and an unlisted character such as 'Z' gives "Unable to
        // be determined".
        if (vResponseCode != null && vResponseCode.length() == 1) {
            var input = vResponseCode.charAt(0);

            result = switch (input) {
                case '0' -> // Transaction Successful
                        "Transaction Successful";
                case '1' -> // Transaction Declined - Unknown
                        "Unknown Error";
                case '2' -> // Bank Declined Transaction
                        "Bank Declined Transaction";
                case '3' -> // No Reply from Bank
                        "No Reply from Bank";
                case '4' -> // Expired Card
                        "Expired Card";
                case '5' -> // Insufficient funds
                        "Insufficient Funds";
                case '6' -> // Error Communicating with Bank
                        "Error Communicating with Bank";
                case '7' -> // Payment Server detected an error
                        "Payment Server System Error";
                case '8' -> // Transaction Type Not Supported
                        "Transaction Type Not Supported";
                case '9' -> //Bank declined transaction
                        "Bank declined transaction (Do not contact Bank)";
                case 'A' -> // Transaction Aborted
                        "Transaction Aborted";
                case 'C' -> // Transaction Cancelled
                        "Transaction Cancelled";
                case 'D' -> // Deferred transaction has been received and is awaiting processing
                        "Deferred transaction has been received and is awaiting processing";
                case 'F' -> // 3D Secure Authentication failed
                        "3D Secure Authentication failed";
                case 'I' -> // Card Security Code verification failed
                        "Card Security Code verification failed";
                case 'L' -> // Shopping Transaction Locked (Please try the transaction again later)
                        "Shopping Transaction Locked (Please try the transaction again later)";
                case 'N' -> // Cardholder is not enrolled in Authentication scheme
                        "Cardholder is not enrolled in Authentication Scheme";
                case 'P' -> // Transaction has been received by the Payment Adaptor and is being processed
                        "Transaction has been received by the Payment Adaptor and is being processed";
                case 'R' -> // Transaction was not processed - Reached limit of retry attempts allowed
                        "Transaction was not processed - Reached limit of retry attempts allowed";
                case 'S' -> // Duplicate SessionID (OrderInfo)
                        "Duplicate SessionID (OrderInfo)";
                case 'T' -> // Address Verification Failed
                        "Address Verification Failed";
                case 'U' -> // Card Security Code Failed
                        "Card Security Code Failed";
                case 'V' -> // Address Verification and Card Security Code Failed
                        "Address Verification and Card Security Code Failed";
                case '?' -> // Transaction status is unknown
                        "Transaction status is unknown";
                default -> // Unknown
                        "Unable to be determined";
            };
        }
        else {
            result = "No Value Returned";
        }

        return result;
    }

    public void activateExternalPage(Object[] arguments, IRequestCycle cycle) {
        var request = getRequest();
        var parameters = normalizeParameterValues(request.getParameterMap());
        logger.debug("Return URL params: {}", buildLogMessageFromParameters(parameters));
        var transactionErrorMsg = "";
        var responseCode = "";
        var commWebErrorMsg = "";

        // In the account-2 flow commWebErrorMsg stays empty, so any failure shows the plugin's own
        // text.
        if (getCommWebPlugin().isCommWebAccount2()) {
            transactionErrorMsg = getCommWebPlugin().processCallbackResponse(parameters);
        }
        else {
            transactionErrorMsg = getCommWebPlugin().processTransaction(parameters);

            // The classic flow also reads the gateway's response code so the user can see a
            // readable reason.
            responseCode = request.getParameter("vpc_TxnResponseCode");
            commWebErrorMsg = getResponseDescription(responseCode);
        }

        // A null result means success. A result starting with "Warning" is shown as a warning. In
        // the classic flow getResponseDescription never returns a blank string, so its
        // description, not the plugin's text, is used for failures there.
        if (transactionErrorMsg == null) {
            addStatusMessage("Funds have been added to your account");
        }
        else if (transactionErrorMsg.startsWith("Warning")) {
            addWarningMessage(transactionErrorMsg);
        }
        else if (!StringUtils.isBlank(commWebErrorMsg)) {
            addErrorMessage("Transaction failed: " + commWebErrorMsg + " (error code:" + responseCode + ")");
        }
        else {
            addErrorMessage("Transaction failed: " + transactionErrorMsg);
        }
    }

    /**
     * Generates the debug message to log the parameters.
     */
    String buildLogMessageFromParameters(Map<String, String> parameters) {
        // Only the names from getParametersToLog are added, so any other returned parameter stays
        // out of the debug log.
        var stringBuilder = new ParameterMapValuesStringBuilder(parameters);
        getParametersToLog().forEach(stringBuilder::add);
        return stringBuilder.build();
    }

    /**
     * Returns the names of the parameters that should be logged.
     *
     * @return a list containing the parameters to be logged
     */
    private List<String> getParametersToLog() {
        return List.of("STATUS", "ORDERID", "RESULTINDICATOR", "ERRORDESC", "vpc_TransactionNo", "vpc_OrderInfo",
                "vpc_Amount", "vpc_Message", "vpc_TxnResponseCode");
    }

    /**
     * Page text above and below the form comes from the plugin's settings, so it can be changed
     * without editing the page.
     */
    public String getPageContentAbove() {
        return getCommWebPlugin().getPageContentAbove();
    }

    public String getPageContentBelow() {
        return getCommWebPlugin().getPageContentBelow();
    }

    /**
     * Looks the plugin up on each call instead of holding it in a field, so every method uses
     * whatever instance PluginManager currently has.
     */
    private CommWebPlugin getCommWebPlugin() {
        return PluginManager.getInstance().getPluginByClass(CommWebPlugin.class);
    }
}

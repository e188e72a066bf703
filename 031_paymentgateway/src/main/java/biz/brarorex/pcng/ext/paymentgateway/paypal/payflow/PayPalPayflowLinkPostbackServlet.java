package biz.brarorex.pcng.ext.paymentgateway.paypal.payflow;

import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet allowing data to be posted back from the Payflow Link gateway as well as generating a redirected (GET)
 * call when the user returns from the payment confirmation page.
 */
public class PayPalPayflowLinkPostbackServlet extends HttpServlet {

    private static final Log logger = LogFactory.getLog(PayPalPayflowLinkPostbackServlet.class);

    /** {@inheritDoc} */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
    IOException {
        // Any exception, including one thrown by the plugin, becomes a 400. Error codes the plugin
        // already sent stay as they are.
        try {
            debugLogRequest(request);
            PayPalPayflowLinkPlugin payFlowLinkPlugin = getPayPalPayflowLinkPlugin();
            payFlowLinkPlugin.processPostback(request, response);
        } catch (Exception e) {
            response.sendError(400);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            debugLogRequest(request);
            // The request may have some further parameters that were set in the PaperCut MF page form.
            // If this simple GET request was received it could be an accidental attempt to access this
            // servlet, so just print a message "this page is accessible" to allow testing access.
            Map<String, String[]> m = request.getParameterMap();

            // && binds tighter than ||. This branch runs when both RESULT and RESPMSG are present,
            // or when USER3 is present on its own.
            if (m.containsKey("RESULT") && m.containsKey("RESPMSG")
                    || m.containsKey(PayPalPayflowLinkPlugin.USER_VAR_RETURN_REDIRECT_URL)) {
                // Since we can't use the order id to be certain that user records are correct (due to cookies etc missing) we
                // instead rely on a RETURN URL so we know where to send the user.
                PayPalPayflowLinkPlugin payFlowLinkPlugin = getPayPalPayflowLinkPlugin();
                payFlowLinkPlugin.handleUserReturn(request, response);
            } else {
                // Any other GET gets a test page stamped with the current time, so reachability
                // can be checked by hand.
                createPageAccessibleResponse(response);
            }
        } catch (Exception e) {
            response.sendError(400);
        }
    }

    protected void createPageAccessibleResponse(HttpServletResponse response) throws IOException {
        response.getWriter().write(new StringBuilder() //
            .append("<html><body>") //
            .append("<h1>The Payflow Link Postback URL is accessible as of ") //
            .append(new Date().toString()) //
            .append("</h1>") //
            .append("<p>Remember to ensure that the URL is externally accessible (i.e. PayPal server has access)</p>") //
            .append("</body></html>") //
            .toString());
    }

    private void debugLogRequest(HttpServletRequest request) {
        if (logger.isDebugEnabled()) {
            // Log all fields submitted to this URL in a single line so that it can be used for debugging
            // errors etc.
            StringBuilder msg = new StringBuilder();
            msg.append("[Payflow] Payflow silent post URL accessed via ").append(request.getMethod());
            msg.append(", URL: ").append(request.getRequestURL());
            msg.append(", from: " + request.getRemoteAddr());
            msg.append(", params: ");

            Map<String, String[]> params = request.getParameterMap();
            for (Map.Entry<String, String[]> e : params.entrySet()) {
                // A single value is logged as-is, and several values are logged as one array
                // string.
                String value = e.getValue().length > 1 ? ArrayUtils.toString(e.getValue()) : e.getValue()[0];
                msg.append(e.getKey()).append('=').append(value).append(',');
            }

            GatewayUtils.LogHelper.logDebug(logger, msg.toString());
        }
    }

    /**
     * @return The plugin implementation (needs to lookup each HttpServlet request).
     */
    protected PayPalPayflowLinkPlugin getPayPalPayflowLinkPlugin() {
        return (PayPalPayflowLinkPlugin) PluginManager.getInstance().getPluginByClass(PayPalPayflowLinkPlugin.class);
    }

}

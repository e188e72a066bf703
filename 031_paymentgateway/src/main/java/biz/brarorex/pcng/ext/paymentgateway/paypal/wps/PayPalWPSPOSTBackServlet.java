/*
 * Servlet endpoint for PayPal Instant Payment Notification callbacks. A POST is logged at debug
 * level, its parameters are flattened into a map, and they are handed, with the sender's address
 * and the request URI, to the registered PayPal WPS plugin, which decides whether to accept the
 * notification. A GET only returns a small HTML page so an administrator can confirm the URL is
 * reachable. The plugin is looked up on every request rather than held in a field, so the servlet
 * keeps no state of its own.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.wps;

import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayPalWPSPOSTBackServlet extends HttpServlet {
    private static final Log logger = LogFactory.getLog(PayPalWPSPOSTBackServlet.class);

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        debugLogRequest(request);
        Map<String, String> params = GatewayUtils.getHttpServletRequestParamsAsMap(request);
        // The URI is passed through because the plugin rejects the call when a shared secret is
        // configured and the URI does not contain it; it also checks the sender IP and posts the
        // data back for verification.
        boolean valid = getPayPalWPSPlugin().validateIPNAndCompleteOrder(request.getRemoteAddr(),
                                                                         request.getRequestURI(),
                                                                         params);
        // A rejected notification gets status 500, while an accepted one falls through with the
        // default status and an empty body.
        if (!valid) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        debugLogRequest(request);

        response.setContentType("text/html");
        // The current time is embedded, so each visit shows when this servlet actually answered.
        response.getWriter().write("<html><body>"
                                           + "<h1>The PayPal Instant Payment Notification URL is accessible as of "
                                           + new Date().toString() + "</h1>"
                                           + "<p>Remember to ensure that the URL is externally accessible "
                                           + "(i.e. that the PayPal server has access)</p>" + "</body></html>");
    }

    private PayPalWPSPlugin getPayPalWPSPlugin() {
        return (PayPalWPSPlugin) PluginManager.getInstance().getPluginByClass(PayPalWPSPlugin.class);
    }

    private void debugLogRequest(final HttpServletRequest request) {
        // The guard skips building the message, and walking every parameter, unless debug logging
        // is on.
        if (logger.isDebugEnabled()) {
            StringBuilder msg = new StringBuilder();
            msg.append("PayPal WPS IPN URL accessed via ").append(request.getMethod());
            msg.append(", URL: ").append(request.getRequestURL());
            msg.append(", from: " + request.getRemoteAddr());
            msg.append(", params: ");
            for (Map.Entry<String, String[]> e : (Set<Map.Entry<String, String[]>>) request.getParameterMap()
                    .entrySet()) {
                // A single value is logged as is; several values go through ArrayUtils.toString,
                // so x=["1","2"] logs as x={1,2}, and each pair ends with a comma.
                String value = e.getValue().length > 1 ? ArrayUtils.toString(e.getValue()) : e.getValue()[0];
                msg.append(e.getKey()).append('=').append(value).append(',');
            }
            logger.debug(msg.toString());
        }
    }
}

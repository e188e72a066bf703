/*
 * Base class for the servlets in this package. It wraps the standard HTTP dispatch so that a
 * ServletException thrown by a subclass handler becomes an HTML error page instead of reaching the
 * container. It also offers a helper that fetches a URL and copies a successful response body into
 * the servlet response. errorResponse builds that page, and every request-derived or message text
 * goes through escapeHtml first.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseServlet extends HttpServlet {
    private static final long serialVersionUID = -6950622002391719917L;

    private final static Logger LOG = LoggerFactory.getLogger(BaseServlet.class.getName());

    /**
     * Only ServletException is turned into an error page; IOException and unchecked exceptions
     * still propagate to the container.
     */
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        final HttpServletRequest request = (HttpServletRequest) req;
        LOG.fine("Service request: " + request.getMethod() + " " + request.getRequestURI());
        try {
            super.service(req, res);
        } catch (ServletException ex) {
            errorResponse(req, res, ex.toString());
        }
    }

    /**
     * Package-private so subclasses here can proxy a GET from their doGet. The body is copied only
     * on a 200 response. Any other status, or any exception while connecting or reading, leaves
     * the response body untouched and is only logged at INFO, so the caller gets no failure
     * signal.
     */
    static void handleGetRequest(final HttpServletResponse resp, final URL url) throws IOException {
        LOG.info("Request URL: " + url);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.connect();
            final int responseCode = conn.getResponseCode();
            final String responseMsg = conn.getResponseMessage();
            LOG.info("Response: " + responseCode + " - " + responseMsg);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                resp.getWriter().write(XCPUtils.getString(conn.getInputStream()));
            }
        } catch (Exception e) {
            LOG.log(Level.INFO, "Failed to read from URL: " + url + ": " + e, e);
        } finally {
            // Runs on both the success and failure paths, releasing the connection either way.
            conn.disconnect();
        }
    }

    /**
     * Writes through getWriter, so per the Servlet API the response's output stream must not
     * already have been obtained. The returned value is always true and carries no outcome.
     */
    protected static boolean errorResponse(ServletRequest req, ServletResponse resp, String errMsg) throws IOException {
        HttpServletRequest request = (HttpServletRequest) req;

        PrintWriter out = resp.getWriter();

        out.println("<html>");
        out.println("<head>");
        out.println("<title>Error</title>");
        out.println("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"30; ../\" >");  /* Auto refresh back to index page in 30 seconds */
        out.println("</head>");
        out.println("<body bgcolor=\"#D1D8E8\" >");
        out.println("<h2>An error has occurred.</h2>");
        // The method and URI come from the client, so escaping keeps them from being interpreted
        // as markup in the page.
        out.println("Request: " + escapeHtml(request.getMethod()) + " " + escapeHtml(request.getRequestURI()) + "<br/>");
        out.println("Error  : " + escapeHtml(errMsg) + "<br/>");
        out.println("</body>");
        out.println("</html>");

        return true;
    }

    // Escapes text for safe inclusion in HTML output; null is rendered as "null".
    private static String escapeHtml(String text) {
        if (text == null) {
            return "null";
        }
        // The capacity is only a starting size; escaping grows the text, e.g. "a<b" (3 chars)
        // becomes "a&lt;b" (6 chars).
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}

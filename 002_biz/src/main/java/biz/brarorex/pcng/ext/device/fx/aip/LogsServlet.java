/*
 * Proxies log text from an embedded service on localhost port 8080 to the client as plain text,
 * optionally marked as a file download.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogsServlet extends BaseServlet {
    private static final long serialVersionUID = 6857634738202489616L;

    private final static Logger LOG = LoggerFactory.getLogger(LogsServlet.class.getName());

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        final String filename = "papercut.log";
        resp.setContentType("text/plain");
        // Boolean.valueOf is case-insensitive: "?download=TRUE" triggers the attachment header,
        // while "?download=1" or "?download=yes" do not.
        if (req.getQueryString() != null && Boolean.valueOf(req.getParameter("download"))) {
            resp.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        }

        try {
            final URL url = new URL("http://localhost:8080/log");
            LOG.fine("Fetch embedded logs from: " + url);
            // A failed fetch writes nothing here, since handleGetRequest swallows its own errors;
            // only exceptions escaping it reach the catch below.
            handleGetRequest(resp, url);
        } catch (Exception e) {
            resp.getWriter().println("Failed to download logs: " + e);
        }
    }
}

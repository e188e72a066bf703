/*
 * Serves GET requests on a single target URL taken from the servlet's "redirect-url" init
 * parameter. init reads and checks the value once and stores it in a volatile field, which doGet
 * then reads on every request. doGet first asks the servlet context for a dispatcher so the
 * request can be served inside the same web application. If no dispatcher is returned, it sends
 * the client an HTTP redirect instead.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.web.util.WebUtils;

import java.io.IOException;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General purpose servlet to forward requests to another URL
 * 
 */
public class GeneralRedirectorServlet extends HttpServlet {

    private static final Log logger = LogFactory.getLog(GeneralRedirectorServlet.class);

    private volatile String _redirectURL;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Read once at startup, so changing the target URL needs the servlet to be re-initialised.
        _redirectURL = config.getInitParameter("redirect-url");

        // A blank or absent value fails init, so the container never puts this servlet into
        // service with no target.
        if (StringUtils.isBlank(_redirectURL)) {
            throw new ServletException("Missing 'redirect-url' init parameter for servlet: " + config.getServletName());
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // The guard skips building the header string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(getServletName() + " redirect. URL: " + _redirectURL + ", Request headers: "
                    + WebUtils.getHeadersString(request));
        }

        // try to forward internally to the new URL and fall back to redirect
        ServletContext context = getServletContext();
        RequestDispatcher dispatcher = context.getRequestDispatcher(_redirectURL);

        // A null dispatcher means the container cannot serve the URL as an internal path, so the
        // client is redirected instead.
        if (dispatcher != null) {
            dispatcher.forward(request, response);
        } else {
            response.sendRedirect(_redirectURL);
        }
    }
}

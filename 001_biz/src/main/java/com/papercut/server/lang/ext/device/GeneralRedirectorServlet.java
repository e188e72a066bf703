package com.papercut.server.lang.ext.device;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General purpose servlet to forward requests to another URL, given by the init parameter "redirect-url". Forwards
 * inside the web application where it can, else redirects the client.
 */
public class GeneralRedirectorServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(GeneralRedirectorServlet.class);

    /**
     * Written once in init and read by request threads.
     */
    private volatile String _redirectURL;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        _redirectURL = config.getInitParameter("redirect-url");

        if (StringUtils.isBlank(_redirectURL)) {
            throw new ServletException("Missing 'redirect-url' init parameter for servlet: " + config.getServletName());
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        if (logger.isDebugEnabled()) {
            final StringBuilder headers = new StringBuilder();
            for (String name : Collections.list(request.getHeaderNames())) {
                headers.append(name).append('=').append(request.getHeader(name)).append("; ");
            }
            logger.debug("{} redirect. URL: {}, Request headers: {}", getServletName(), _redirectURL, headers);
        }

        // try to forward internally to the new URL and fall back to redirect
        final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(_redirectURL);
        if (dispatcher != null) {
            dispatcher.forward(request, response);
        } else {
            response.sendRedirect(_redirectURL);
        }
    }
}

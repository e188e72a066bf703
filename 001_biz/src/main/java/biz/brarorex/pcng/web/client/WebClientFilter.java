/*
 * A servlet filter that maps legacy and device-specific web client URLs onto /client paths before
 * other handlers see them. Install URLs that name a device are forwarded inside the server to the
 * matching profile. A bare install URL is redirected to a profile chosen from the device type
 * detected in the User-Agent. Other /webclient, /ios, /ipad, /iphone and /ipod paths are forwarded
 * to /client, /jobs/verify requests go to an internal REST path, and anything else continues down
 * the chain. The FilterConfig saved in init supplies the servlet context used for forwarding.
 */
package biz.brarorex.pcng.web.client;

import biz.brarorex.pcng.web.mobile.MobileAppUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClientFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(WebClientFilter.class);

    /**
     * Context-relative targets: forward dispatches to them as they are, while redirect puts them
     * into the request URL.
     */
    private static final String PATH_CLIENT = "/client";
    private static final String PATH_CLIENT_INSTALL_IPAD = "/client/install/ipad";
    private static final String PATH_CLIENT_INSTALL_IPHONE = "/client/install/iphone";

    /**
     * Written in init and read in forward on request threads; volatile makes the stored reference
     * visible to those threads.
     */
    private volatile FilterConfig _filterConfig;

    @Override
    public void init(FilterConfig filterConfig) {
        this._filterConfig = filterConfig;
    }

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        String requestURI = req.getRequestURI();

        // Checked before the prefix rules below, which would otherwise send /webclient/install or
        // /ios/install to /client; matches /install alone or after /ios, /client or /webclient,
        // with an optional device segment, so /ios/install/ipod matches and
        // /client/install/android does not.
        if (requestURI.matches("(/ios|/client|/webclient)?/install(/ipad|/iphone|/ipod)?")) {
            if (requestURI.endsWith("/ipad")) {
                forward(req, res, PATH_CLIENT_INSTALL_IPAD);
            } else if (requestURI.endsWith("/iphone") || requestURI.endsWith("/ipod")) {
                forward(req, res, PATH_CLIENT_INSTALL_IPHONE);
            } else {
                // Only a bare install path with no device segment reaches here, and the client
                // gets a redirect, so its address shows the chosen profile URL.
                String userAgent = req.getHeader("User-Agent");

                // Pick the install profile matching the device in the User-Agent
                switch (MobileAppUtils.detectMobileDeviceType(userAgent)) {
                    case IPAD:
                        redirect(req, res, PATH_CLIENT_INSTALL_IPAD);
                        break;
                    case IPHONE:
                        redirect(req, res, PATH_CLIENT_INSTALL_IPHONE);
                        break;
                    case IPOD:
                        redirect(req, res, PATH_CLIENT_INSTALL_IPHONE);
                        break;
                    // A device that can't be identified gets the iPad profile.
                    case UNKNOWN:
                        redirect(req, res, PATH_CLIENT_INSTALL_IPAD);
                        break;
                    default:
                        throw new IllegalStateException("Unknown device type");
                }
            }
        } else if (requestURI.startsWith("/webclient") || requestURI.startsWith("/ios") || requestURI.startsWith("/ipad") || requestURI.startsWith("/iphone") || requestURI.startsWith("/ipod")) {
            forward(req, res, PATH_CLIENT);
        } else if (requestURI.startsWith("/jobs/verify")) {
            // The original URI is appended, so /jobs/verify/abc goes to
            // /rpc/api/rest/internal/webclient/jobs/verify/abc.
            forward(req, res, "/rpc/api/rest/internal/webclient" + requestURI);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Sends the client a redirect to the target path on the requested URL; a failure is logged but
     * nothing else is sent to the client.
     */
    private void redirect(HttpServletRequest request, HttpServletResponse response, String targetURI) {
        URI requestURL = URI.create(request.getRequestURL().toString());
        URI targetURL = WebUtils.replacePathInURI(requestURL, targetURI);
        if (logger.isDebugEnabled()) {
            logger.debug("Web Client filter redirecting from {} to {}", requestURL, targetURL);
        }
        try {
            response.sendRedirect(targetURL.toString());
        } catch (Exception e) {
            logger.error("Could not redirect from {} to {}", request.getRequestURL(), targetURL, e);
        }
    }

    private void forward(HttpServletRequest request, HttpServletResponse response, String targetURI) {
        // Takes the servlet context from the FilterConfig saved in init, so init must have run
        // first.
        RequestDispatcher rd = _filterConfig.getServletContext().getRequestDispatcher(targetURI);
        if (logger.isDebugEnabled()) {
            logger.debug("Web Client filter forwarding from {} to {}", request.getRequestURL(), targetURI);
        }
        try {
            rd.forward(request, response);
        } catch (Exception e) {
            logger.error("Could not forward from {} to {}", request.getRequestURL(), targetURI, e);
            // The 500 status is set only while the response is uncommitted, because the status
            // can't change once headers have been sent.
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}

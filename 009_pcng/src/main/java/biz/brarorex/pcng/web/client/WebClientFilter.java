package biz.brarorex.pcng.web.client;

import biz.brarorex.pcng.web.mobile.MobileAppUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Filter redirecting iPad/iPhone clients to the appropriate version of web client.
 */
@DefaultAnnotation(Nonnull.class)
public class WebClientFilter implements Filter {

	private static final Log logger = LogFactory.getLog(WebClientFilter.class);
	
	private static final String PATH_CLIENT_IPAD = "/webclient/ipad";
	private static final String PATH_CLIENT_IPHONE = "/webclient/iphone";
	private static final String PATH_CLIENT_INSTALL = "/webclient/install";
	private static final String PATH_CLIENT_INSTALL_IPAD = "/webclient/install/ipad";
	private static final String PATH_CLIENT_INSTALL_IPHONE = "/webclient/install/iphone";

	/**
	 * Written in init and read by request threads in forward.
	 */
	private volatile FilterConfig _filterConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		_filterConfig = filterConfig;
	}

	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest request,
			ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		String requestURI = req.getRequestURI();
		String userAgent = req.getHeader("User-Agent");
		
		// Prefix checks run in order. "/install/ipad" and "/install/iphone" must precede
		// "/install", and "/ipad/install" must precede "/ipad", or the longer paths would go to
		// the wrong target. Any URI starting with "/install", except "/install" itself, ends in this first group.
		if (requestURI.startsWith("/install/ipad")) {
			forward(req, res, PATH_CLIENT_INSTALL_IPAD);
		} else if (requestURI.startsWith("/install/iphone") || requestURI.startsWith("/install/ipod")) {
			forward(req, res, PATH_CLIENT_INSTALL_IPHONE);
		} else if (requestURI.startsWith("/install") && !requestURI.equals("/install")) {
			forward(req, res, PATH_CLIENT_INSTALL);
		
		} else if (requestURI.startsWith("/ipad/install")) {
			forward(req, res, PATH_CLIENT_INSTALL_IPAD);
		} else if (requestURI.startsWith("/ipad")) {
			forward(req, res, PATH_CLIENT_IPAD);
		} else if (requestURI.startsWith("/iphone/install") || requestURI.startsWith("/ipod/install")) {
			forward(req, res, PATH_CLIENT_INSTALL_IPHONE);
		} else if (requestURI.startsWith("/iphone") || requestURI.startsWith("/ipod")) {
			forward(req, res, PATH_CLIENT_IPHONE);
		} else if (requestURI.equals("/webclient") ||
				requestURI.equals("/ios")) {
			
			switch(MobileAppUtils.detectMobileDeviceType(userAgent)) {
			case IPAD:
			// A device that cannot be identified gets the iPad version.
			case UNKNOWN:
				redirect(req, res, PATH_CLIENT_IPAD);
				break;
			case IPHONE:
			case IPOD:
				redirect(req, res, PATH_CLIENT_IPHONE);
				break;
			default:
				// Any device type not listed above fails the request here rather than falling
				// through.
				throw new IllegalStateException("Unknown device type");
			}
			
		} else if (requestURI.equals("/install") ||
				requestURI.equals(PATH_CLIENT_INSTALL) ||
				requestURI.equals("/ios/install")) {
			
			switch(MobileAppUtils.detectMobileDeviceType(userAgent)) {
			case IPAD:
			case UNKNOWN:
				redirect(req, res, PATH_CLIENT_INSTALL_IPAD);
				break;
			case IPHONE:
			case IPOD:
				redirect(req, res, PATH_CLIENT_INSTALL_IPHONE);
				break;
			default:
				throw new IllegalStateException("Unknown device type");
			}
			
		} else {
			chain.doFilter(request, response);
		}
	}
	
	/** Redirects client to the specified target URI for the rest of the request.
	 * 
	 * The host, port and authority portion of the URI are made the same as the current request.
	 */
	private void redirect(HttpServletRequest request, HttpServletResponse response, String targetURI) {
		URI requestURL = URI.create(request.getRequestURL().toString());
		URI targetURL = WebUtils.replacePathInURI(requestURL, targetURI);
		
		if (logger.isDebugEnabled()) logger.debug("Web Client filter redirecting from " + requestURL + " to " + targetURL);

		try {
			// Unlike forward, this changes the URL in the browser. A failure is only logged, and
			// the chain is not continued.
			response.sendRedirect(targetURL.toString());
		} catch (Exception e) {
			logger.error("Could not redirect from " + request.getRequestURL() + " to " + targetURL, e);
		}
	}

	/** Forwards client to the specified target URI for the rest of the request.
	 * The real URL in the browser does not change.
	 */
	private void forward(HttpServletRequest request, HttpServletResponse response, String targetURI) {
		// The target is resolved inside this web application's context, so it is a path without a
		// context prefix.
		RequestDispatcher rd = _filterConfig.getServletContext().getRequestDispatcher(targetURI);
		
		if (logger.isDebugEnabled()) logger.debug("Web Client filter forwarding from " + request.getRequestURL() + " to " + targetURI);

		try {
			rd.forward(request, response);
		} catch (Exception e) {
			logger.error("Could not forward from " + request.getRequestURL() + " to " + targetURI, e);
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}

/*
 * Static helpers for the Tapestry web layer. The redirect helpers mark the response as uncacheable
 * and then throw a Tapestry redirect exception, so control leaves the caller by that exception.
 * The user-agent checks decide whether a browser is supported. Other helpers build page links and
 * expand placeholders in custom navigation links read from configuration. An admin-request gate
 * finds the Tapestry engine stored in the HTTP session, checks its visit's login and exposes the
 * engine locale to later handlers. No mutable state is shared: the only static fields are a logger
 * and a precompiled pattern.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.components.UserBorder;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.RedirectException;

public final class WebUtils {

	private static final Log logger = LogFactory.getLog(WebUtils.class);

    /**
     * Matches one placeholder between two percent signs; group 1 is the text between them, at
     * least one character and no percent sign. For "a%user%b" the match is "%user%" and group 1 is
     * "user"; "%%" does not match.
     */
    private static final Pattern CUSTOM_USER_NAV_LINK_REPLACEMENT_REGEX =
        Pattern.compile("%([^%]+)%");

    private WebUtils() {
        // Utility class.
    }

	/**
	 * Any exception from the response is logged and swallowed, so the callers' redirect or checks
	 * still go ahead.
	 */
	public static void setNoCacheHeaders(final HttpServletResponse response) {
		try {
			// setHeader clears any earlier Cache-Control values, so it must come before the
			// addHeader; in this order exactly no-cache and no-store are sent.
			response.setHeader("Cache-Control", "no-cache");
			// There can be many Cache-Control headers so add too
			response.addHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache");
			// Date 0 is the epoch, so the response counts as already expired.
			response.setDateHeader("Expires", 0);
		} catch (Exception e) {
			logger.error("Failed to set no-cache headers: " + e.getMessage(), e);
		}
	}

    /**
     * Redirects the user to the specified page.
     * @param page the page to redirect to.
     */
    public static void redirectToPage(final IPage page) {
		// Never returns normally, because doRedirect always throws.
		doRedirect(
			page.getRequestCycle().getRequestContext().getResponse(),
			page.getPageName()
		);
    }

    /**
     * Redirects the user to the specified page.
     * @param cycle the request cycle to use.
     * @param pageName the name of the page to redirect to.
     */
    public static void redirectToPage(final IRequestCycle cycle, final String pageName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Redirecting user to " + pageName + ". Login info: " + cycle.getEngine().getVisit());
		}

		doRedirect(
			cycle.getRequestContext().getResponse(),
			pageName
		);
    }


	/**
	 * Always ends by throwing RedirectException, which Tapestry turns into a client redirect; resp
	 * only receives the no-cache headers. For pageName "Home" the target is
	 * "/app?service=page/Home".
	 */
	private static void doRedirect(final HttpServletResponse resp, final String pageName) {
		setNoCacheHeaders(resp);

		throw new RedirectException(
				"/app?service=page/" + pageName	);
	}

	/**
	 * pageName is appended without encoding, so a null name gives "/app?service=page/null".
	 */
	public static String getPageLinkRelative(String pageName) {
		final String link = "/app?service=page/" + pageName;
		return link;
	}



    public static URL getPageLinkAbsolute(final IRequestCycle cycle, final String pageName) {

    	final String pageLinkRelative = getPageLinkRelative(pageName);

    	// The request context turns the relative link into an absolute one for the current
    	// request.
    	final String pageLinkAbsolute = cycle.getRequestContext().getAbsoluteURL(pageLinkRelative);

    	try {
    		final URL url = new URL(pageLinkAbsolute);
    		return url;

    	} catch (MalformedURLException murle) {
    		// The MalformedURLException is not chained as the cause.
    		throw new IllegalArgumentException("Couldn't get a link for page: " + pageName);
    	}
    }

    /**
     * Redirects the user to the specified URL.
     * @param cycle the request cycle to use.
     * @param url the URL to redirect to.
     */
    public static void redirectToURL(final IRequestCycle cycle, final String url) {
		if (logger.isDebugEnabled()) {
			logger.debug("Redirecting to " + url + ". Login info: " + cycle.getEngine().getVisit());
		}

		setNoCacheHeaders(cycle.getRequestContext().getResponse());

		// url is passed through as given, whether it is absolute or relative.
		throw new RedirectException(url);
    }

	@CheckForNull
	public static WebEngine getTapestryEngineFromRequest(HttpServletRequest request) {
		// false means no session is created, so a request without one yields null here.
		final HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}

		WebEngine engine = null;
		// TODO: is there a guarantee that engine holds its own key?
		// Would be better to get the engine key by parsing the request param '&engine='
		final Enumeration<Object> e = session.getAttributeNames();
		// Returns the first attribute the enumeration yields whose value is a WebEngine, or null
		// if none does.
		while (e.hasMoreElements()) {
			final String name = (String) e.nextElement();
			final Object value = session.getAttribute(name);
			if (value instanceof WebEngine) {
				engine = (WebEngine) value;
				break;
			}
		}
		return engine;
	}

	/**
	 * Determine whether the browser is ok to use for web admin
	 */

	public static boolean isCompatibleBrowserForAdmin(HttpServletRequest request) {
		final String userAgent = request.getHeader("User-Agent");
		return isCompatibleBrowserForAdmin(userAgent);

	}
	/**
	 * Returns false only for IE 5 or IE 6 tokens; a blank or null agent and any exception both
	 * give true. "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" lowercases to contain "msie
	 * 6" and is rejected; "msie 5" also covers "MSIE 5.5".
	 */
	public static boolean isCompatibleBrowserForAdmin(String userAgent) {
		try {
			if (StringUtils.isBlank(userAgent)) {
				// Ok, no user agent info, presume browser type is fine
				return true;
			}
			userAgent = StringUtils.lowerCase(userAgent).trim();
			if (StringUtils.contains(userAgent, "msie 5") || StringUtils.contains(userAgent, "msie 6")) {
				// These are no longer supported
				return false;
			}
			return true;
		} catch (Exception e) {
			// Ignore exception, just return true for compatability at the moment
			return true;
		}
	}


	public static boolean isModernBrowser(HttpServletRequest request) {
		final String userAgent = request.getHeader("User-Agent");
		return isModernBrowser(userAgent);

	}
	public static boolean isModernBrowser(String userAgentIn) {
		try {
			// trimToEmpty turns null into "", so a missing header falls through to true.
			final String userAgent = StringUtils.lowerCase(StringUtils.trimToEmpty(userAgentIn));

			if (StringUtils.contains(userAgent, "msie 6")) {
				logger.debug("Detected not modern browswer: " + userAgentIn);
				return false;
			}

            // IE 7 without a Trident token is a genuine IE 7, not a newer IE in compat mode
			if (StringUtils.contains(userAgent, "msie 7")
                && !StringUtils.contains(userAgent, "trident/")) {
				logger.debug("Detected not modern browswer: " + userAgentIn);

				return false;
			}

			return true;
		} catch (Exception e) {
			// Ignore exception, just return true for compatability at the moment
			return true;
		}
	}

	/**
	 * Only agents containing an MSIE 7 token get X-UA-Compatible set to IE=Edge, which tells
	 * Internet Explorer to render with its newest engine; a null agent sets nothing.
	 */
	public static void setIECompatabilityHeaders(HttpServletRequest request, HttpServletResponse response) {

		final String userAgent = request.getHeader("User-Agent");

		final String userAgentLower = StringUtils.lowerCase(StringUtils.trimToEmpty(userAgent));

		if (StringUtils.contains(userAgentLower, "msie 7")) {
			response.setHeader("X-UA-Compatible", "IE=Edge");
		}

	}

	/**
	 * Throws PageRedirectException naming the IncompatibleBrowser page; otherwise returns without
	 * effect.
	 */
	public static void ensureCompatibleBrowserForAdmin(HttpServletRequest request) {
		if (!isCompatibleBrowserForAdmin(request)) {
			throw new PageRedirectException("IncompatibleBrowser");
		}
	}

    /**
     * All three conditions must hold, ignoring case: "mobile", "safari", and either "iphone" or
     * "cfnetwork". An Android agent ending in "Mobile Safari/537.36" contains neither of the last
     * two tokens and returns false.
     */
    public static boolean isMobileBrowser(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }
        userAgent = userAgent.toLowerCase();
        if (userAgent.contains("mobile") && userAgent.contains("safari")
            && (userAgent.contains("iphone") || userAgent.contains("cfnetwork"))) {
            return true;
        }
        return false;
    }


    /**
     * Determines whether the user agent is Firefox 2.
     */
	public static boolean isFirefox2(String userAgent) {
		// A case-sensitive substring test; a null agent gives false.
		return StringUtils.trimToEmpty(userAgent).contains("Firefox/2");
	}


    public static String getUserAgent(final HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    /**
     * Builds one "name = value" line per header name, each ending in a newline; getHeader gives
     * only the first value of a repeated header, and a request without headers yields "".
     */
    public static String getHeadersString(final HttpServletRequest request) {
    	final StringBuilder sb = new StringBuilder();

    	final Enumeration<String> e = request.getHeaderNames();

    	while (e.hasMoreElements()) {
        	final String n = (String) e.nextElement();
        	sb.append(n).append(" = ").append(request.getHeader(n)).append("\n");
    	}
    	return sb.toString();
    }

	/**
	 * A SOAPFaultException also gets its fault code and actor appended to the message; any other
	 * throwable is logged with its message and stack trace only.
	 */
	public static void logSOAPFaultException(final String errorPrefix, final Throwable ex, final Log log) {

		if (ex instanceof SOAPFaultException) {
			final SOAPFaultException sfe = (SOAPFaultException) ex;
			final SOAPFault sf = sfe.getFault();
			log.error(
				errorPrefix + " - " + sfe.getMessage()
					+ ", Code: " + sf.getFaultCode()
					+ ", Actor: " + sf.getFaultActor(),
					sfe);
		} else {
			log.error(errorPrefix + " - " + ex.getMessage(), ex);
		}
	}

    public static URI replacePathInURI(final URI url, final String newPath) {
        URI newURI;
        try {
            newURI = new URI(
                url.getScheme(),
                url.getUserInfo(),
                url.getHost(),
                url.getPort(),
                newPath,
                url.getQuery(),
                url.getFragment()
            );
        } catch (URISyntaxException urise) {
            newURI = url;
        }
        return newURI;
    }

    /**
     * Each line of the user.web.custom-links setting becomes one NavLink, with its placeholders
     * left as written; a blank or missing setting gives an immutable empty list.
     */
    public static List<UserBorder.NavLink> getCustomNavLinkTemplates(
        final ConfigManager configManager,
        final IRequestCycle cycle) {

        final String customLinks = configManager.getString("user.web.custom-links");

        if (StringUtils.isBlank(customLinks)) {
            return Collections.emptyList();
        }

        final List<UserBorder.NavLink> links = Lists.newArrayList();

        for (String customLink : customLinks.split("\n")) {
            links.add(UserBorder.NavLink.valueOf(customLink, cycle));
        }

        return links;
    }

    /**
     * Parses the same setting, but expands each line's placeholders for this user before building
     * the NavLink.
     */
    public static List<UserBorder.NavLink> getCustomNavLinks(
        final User user,
        final ConfigManager configManager,
        final IRequestCycle cycle) {

        final String customLinks = configManager.getString("user.web.custom-links");

        if (StringUtils.isBlank(customLinks)) {
            return Collections.emptyList();
        }

        final List<UserBorder.NavLink> links = Lists.newArrayList();

        for (String customLink : customLinks.split("\n")) {
            final String link = applyLinkTemplateReplacements(
                customLink, user, cycle.getRequestContext().getRequest());
            links.add(UserBorder.NavLink.valueOf(link, cycle));
        }

        return links;
    }


    /**
     * Each %key% match is resolved by its trimmed, lowercased key, so "% User_Email %" gives the
     * email. Known keys with a non-null value are URL-encoded; the rest are put back as they were
     * written.
     */
    public static String applyLinkTemplateReplacements(final String linkTemplate,
        final User user,
        final HttpServletRequest request) {
        final Matcher m = CUSTOM_USER_NAV_LINK_REPLACEMENT_REGEX.matcher(linkTemplate);
        final StringBuffer result = new StringBuffer();
        while (m.find()) {
            String key = m.group(1).trim().toLowerCase();

            String value = null;

            if (key.equals("user") || key.equals("username")) {
                value = user.getUserName();
            } else if (key.equals("user_full_name")) {
                value = user.getFullName();
            } else if (key.equals("user_id")) {
                value = user.getCardNumber();
            } else if (key.equals("user_id2")) {
                value = user.getCardNumber2();
            } else if (key.equals("user_email")) {
                value = user.getEmail();
            } else if (key.equals("user_office")) {
                value = user.getOffice();
            } else if (key.equals("user_department")) {
                value = user.getDepartment();
            } else if (key.equals("return_url")) {
                StringBuilder sb = new StringBuilder();
                sb.append(request.getScheme());
                sb.append("://");
                sb.append(request.getServerName());
                sb.append(":");
                sb.append(request.getServerPort());
                sb.append("/app?service=page/UserSummary");
                value = sb.toString();
            }

            if (value == null) {
                // Reached for unknown keys and for known fields that are null; the untrimmed group
                // text is put back between percent signs.
                value = "%" + m.group(1) + "%";
            } else {
                try {
                    // Spaces become "+" and reserved characters become %XX, so "a b@c" turns into
                    // "a+b%40c". Java requires every runtime to support UTF-8, so the empty catch
                    // is not reached in practice.
                    value = URLEncoder.encode(value, Charsets.UTF_8.name());
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            // Escape characters that are special to Matcher.appendReplacement
            if (value.indexOf('\\') >= 0) {
                value = value.replaceAll("\\\\", "\\\\\\\\");
            }

            if (value.indexOf('$') >= 0) {
                value = value.replaceAll("\\$", "\\\\\\$");
            }

            // Copies the text between the previous match and this one, then the value.
            m.appendReplacement(result, value);
        }
        // Copies the text after the last match; a template without placeholders is returned
        // unchanged.
        m.appendTail(result);

        return result.toString();
    }

	/**
	 * Null becomes ""; carriage returns are dropped and line feeds become a literal backslash-n.
	 * The input it's, then CR LF, then ok, yields it\'s\nok.
	 */
	public static String escapeForSingleQuotedJSString(String string) {
		// First, backslash turns into a double backslash ...
		// then a single quote char must be escaped with a backslash.
		return
			StringUtils.trimToEmpty(string)
				.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\r", "")
				.replace("\n", "\\n");
	}

    public static String urlEncodeUtf8(String string) {
        try {
            // The catch falls back to the raw string, but Java requires every runtime to support
            // UTF-8, so it does not run in practice.
            return URLEncoder.encode(string, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException uee) {
            // Fall back to the unencoded string.
            return string;
        }
    }

	public static void validateAdminUISecurityAndConfigureRequest(
		final HttpServletRequest request,
		final HttpServletResponse response)	{

		// The no-cache headers are set before any check, so they are already on the response when
		// a denial is thrown.
		setNoCacheHeaders(response);

		// Each of the three denials below throws WebApplicationException with status 403: no
		// engine in the session, a visit that is missing or not logged in, or a user login.
		final WebEngine engine = getTapestryEngineFromRequest(request);
		if (engine == null) {
			logger.debug("Denying request, no valid tapestry session: " + request.getRemoteAddr());
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// The cast assumes the engine's visit object is a Visit.
		Visit visit = (Visit)engine.getVisit();
		if (visit == null || !visit.isLoggedIn()) {
			logger.debug("Denying request, not logged in: " + request.getRemoteAddr());
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// Only LoginType.User is rejected; every other login type reaches the locale step.
		if (visit.getLoginType() == LoginType.User) {
			logger.debug("Denying request for user login type: " + request.getRemoteAddr());
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		final Locale l = engine.getLocale();

		// Expose the engine locale to the request handlers
		request.setAttribute("locale", l);
	}

}

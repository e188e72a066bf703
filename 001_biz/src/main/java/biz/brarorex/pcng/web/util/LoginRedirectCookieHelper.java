package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.webservices.rest.controllers.api.AppPaths;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;
import io.atlassian.util.adapter.jakarta.servlet.http.JakartaCookieAdapter;
import io.atlassian.util.adapter.javax.servlet.http.JavaXCookieAdapter;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.request.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoginRedirectCookieHelper {
	private static final Logger logger = LoggerFactory.getLogger(LoginRedirectCookieHelper.class);
	
	/**
	 * {@value #REDIRECT_COOKIE_NAME}
	 */
	public static final String REDIRECT_COOKIE_NAME = "papercut_redirect";
	
	/**
	 * Accepted redirect targets. They are matched as substrings anywhere in the query, not as
	 * prefixes.
	 */
	private static final String PAGE_IDENTIFIER = "service=page/";
	private static final String INDIVIDUAL_PRINTER_PATTERN = "service=direct/1/PrinterList/selectPrinter&sp=l";
	private static final String INDIVIDUAL_DEVICE_PATTERN = "service=direct/1/DeviceList/selectDevice&sp=l";
	private static final String INDIVIDUAL_GROUP_PATTERN = "service=direct/1/GroupList/selectGroup&sp=l";
	private static final String INDIVIDUAL_ACCOUNT_PATTERN = "service=direct/1/AccountList/selectAccount&sp=l";
	private static final String INDIVIDUAL_USER_PATTERN = "service=direct/1/UserList/user.link&sp=l";

	@Autowired
	private ConfigManager configManager;

	/**
	 * Looks for a query string pattern to validate against
	 */
	private static boolean isValidRedirectQueryUrl(String queryUrl) {
		return queryUrl.contains(PAGE_IDENTIFIER)
			|| queryUrl.contains(INDIVIDUAL_USER_PATTERN)
			|| queryUrl.contains(INDIVIDUAL_PRINTER_PATTERN)
			|| queryUrl.contains(INDIVIDUAL_DEVICE_PATTERN)
			|| queryUrl.contains(INDIVIDUAL_GROUP_PATTERN)
			|| queryUrl.contains(INDIVIDUAL_ACCOUNT_PATTERN)
				|| queryUrl.contains("job-ticketing") // Allow the job ticketing URI to pass through
				|| AppPaths.matchesAny(queryUrl)
		;
	}

	/**
	 * Tries to create a {@link LoginRedirectCookieHelper#REDIRECT_COOKIE_NAME cookie} to redirect to the given query Url
	 * 
	 * @param scheme - the request scheme; the cookie is labelled as secure when it is "https"
	 * @param queryUrl
	 * @param enforceWhitelist - whether the query Url must match one of the known patterns
	 */
	public Optional<Cookie> createRedirectCookie(String scheme, String queryUrl, boolean enforceWhitelist) {
		// don't set queries with empty values and ensure the pattern of this query
		// matches one of the known validators
		if (!StringUtils.isEmpty(queryUrl) && (isValidRedirectQueryUrl(queryUrl) || !enforceWhitelist)) {
			// The cookie holds the raw query string.
			Cookie cookie = new Cookie(REDIRECT_COOKIE_NAME, queryUrl);

            //javascript shouldn't have any access to this data
            cookie.setHttpOnly(true);
            // Marked secure only for https, so a cookie set over http is also sent back over http.
            cookie.setSecure("https".equals(scheme));
			cookie.setPath("/"); //let browser know we're scoping this cookie on the root of the servlet(prevents duplication in other locations)
			return Optional.of(cookie);
		}

		return Optional.empty();
	}

	/**
	 * Redirect the user to the given query Url
	 */
	private void doRedirectToQueryUrl(HttpServletResponse resp, String queryUrl) {
		WebUtils.setNoCacheHeaders(resp);
		// Query targets always go under "/app?": "service=page/UserList" becomes
		// "/app?service=page/UserList". The thrown exception ends the request cycle.
		throw new RedirectException("/app?" + queryUrl);
	}

	/**
	 * Creates an invalidated version of the cookie to clear the cookie from the caller
	 */
	public Cookie createInvalidatedRedirectCookie(Cookie cookie) {
		//wipe cookie so it can't be reused
		Cookie deadCookie = (Cookie) cookie.clone();
		// Max-Age 0 tells the browser to delete the cookie. The clone keeps the same name so it
		// replaces the original.
		deadCookie.setMaxAge(0);

		return deadCookie;
	}
	
	/**
	 * Redirects to the accompanying cookie, if one exists and was generated properly.  Otherwise continue with the application
	 * 
	 * @see WebUtils#redirectToPage
	 */
	public void redirectToCookieIfExists(IRequestCycle cycle, String defaultPage) {
        final RequestContext rc = cycle.getRequestContext();

		Cookie redirectCookie = JakartaCookieAdapter.from(rc.getCookie(REDIRECT_COOKIE_NAME));
		if (redirectCookie != null) {
			String queryUrl = redirectCookie.getValue();

			// Check that we can redirect to the query string
			if (userHasRightsForRedirect(cycle, queryUrl)) {
				// The redirect throws, so nothing after this call runs.
				redirectToCookie(rc, redirectCookie);
			} else {
				//otherwise just redirect to the default page
				Cookie deadCookie = createInvalidatedRedirectCookie(redirectCookie);
                rc.addCookie(JavaXCookieAdapter.from(deadCookie));

				WebUtils.redirectToPage(cycle.getPage(defaultPage));
			}
		} else { //redirectCookie == null
			logger.debug("no redirect cookie found, activating startPage={}", defaultPage);

			WebUtils.redirectToPage(cycle.getPage(defaultPage));
		}
	}

    /**
     * Unlike redirectToCookieIfExists, this performs no access check. The default is used as a
     * plain path, not under "/app?".
     */
    public void pathRedirectToCookieIfExists(IRequestCycle cycle, String defaultPath) {
        final RequestContext rc = cycle.getRequestContext();

        Cookie redirectCookie = JakartaCookieAdapter.from(rc.getCookie(REDIRECT_COOKIE_NAME));
        if (redirectCookie != null) {
            redirectToCookie(rc, redirectCookie);
        } else {  //redirectCookie == null
            logger.debug("no redirect cookie found, activating startPage={}", defaultPath);

            doRedirectToPathUrl(JakartaAdapters.asJakarta(rc.getResponse()), defaultPath);
        }
    }

    private void redirectToCookie(RequestContext rc, Cookie redirectCookie) {
        final String queryUrl = redirectCookie.getValue();

        logger.debug("found redirect cookie to: {}", queryUrl);

        // The expiry cookie must be added before redirecting, because both redirect methods throw.
        Cookie deadCookie = createInvalidatedRedirectCookie(redirectCookie);
        rc.addCookie(JavaXCookieAdapter.from(deadCookie));

        // Only job-ticketing or AppPaths targets that are local paths are redirected to directly.
        // Everything else, including those targets with a scheme or host, goes under "/app?".
        if ((queryUrl.contains("job-ticketing") || AppPaths.matchesAny(queryUrl)) && isLocalPath(queryUrl)) {
            doRedirectToPathUrl(JakartaAdapters.asJakarta(rc.getResponse()), queryUrl);
        } else {
            doRedirectToQueryUrl(JakartaAdapters.asJakarta(rc.getResponse()), queryUrl);
        }
    }

    private void doRedirectToPathUrl(HttpServletResponse response, String queryUrl) {
        WebUtils.setNoCacheHeaders(response);
        throw new RedirectException(queryUrl);
    }

    /**
     * Rejects protocol-relative "//" values, any backslash, anything with a scheme or authority,
     * and unparseable input. "/job-ticketing/x" passes; "http:x" does not.
     */
    private static boolean isLocalPath(String url) {
        if (url.startsWith("//") || url.contains("\\")) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
	
	/**
	 * The check applies only when unified auth is enabled. A null configManager skips straight to
	 * it.
	 */
	private boolean userHasRightsForRedirect(IRequestCycle cycle, String queryUrl) {
		if(configManager != null &&
			!configManager.getBoolean("auth.unified.enabled", false)) {
			return true;
		}
		
		int index = queryUrl.indexOf(PAGE_IDENTIFIER);
		if(index != -1) {
			// The page name ends at the first "&": "service=page/UserList&sp=1" gives "UserList".
			// Targets without a page name, or a current page that is not a BasePaperCutPage, are
			// allowed.
			String parts = queryUrl.substring(index + PAGE_IDENTIFIER.length());
			int ampIndex = parts.indexOf('&');
			
			String pageName = (ampIndex != -1) ? parts.substring(0, ampIndex) : parts;
			if(!pageName.isEmpty() && cycle.getPage() instanceof BasePaperCutPage) {
				BasePaperCutPage currentPage = (BasePaperCutPage)cycle.getPage();
				return currentPage.doesUserHaveAccessRightsForPage(pageName);
			}
		}

		return true;
	}
}

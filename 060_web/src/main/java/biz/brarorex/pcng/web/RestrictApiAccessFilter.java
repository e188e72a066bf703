/*
 * Blocks unauthenticated requests to a fixed set of web API paths when API access restriction is
 * switched on in the security configuration. Each request URI is percent-decoded and normalized
 * first, so encoded characters and dot segments cannot hide a registered path. A URI that cannot
 * be parsed gets a 400 response and goes no further. A normalized URI containing a registered path
 * is refused with 401 unless the request's visit is logged in. Every other request passes down the
 * chain.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.web.services.WebVisit;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("restrictApiAccessFilter")
public class RestrictApiAccessFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(RestrictApiAccessFilter.class);
    /**
     * Entries are matched by substring containment, not equality, so a URI with text before or
     * after a registered path still matches.
     */
    private static final HashSet<String> urlRegistry = new HashSet<>();
    private static final String WEB_PREFIX = "/api/web";
    private static final String WEB_PRINT_PREFIX = WEB_PREFIX.concat("/web-print");
    /**
     * Injected through the setter and used on each request to look up the visit, which may be
     * null.
     */
    private WebVisit webVisit;

    static {
        urlRegistry.add(WEB_PREFIX.concat("/print-log"));
        urlRegistry.add(WEB_PREFIX.concat("/print-log-refund"));
        urlRegistry.add(WEB_PREFIX.concat("/footer"));
        urlRegistry.add(WEB_PREFIX.concat("/refund-config"));
        // Web print end points
        urlRegistry.add(WEB_PRINT_PREFIX.concat("/register-upload"));
        urlRegistry.add(WEB_PRINT_PREFIX.concat("/create-job"));
        urlRegistry.add(WEB_PRINT_PREFIX.concat("/account-by-pin-or-code"));
    }

    @Autowired
    public void setWebVisit(WebVisit webVisit) {
        this.webVisit = webVisit;
    }

    public boolean isApiRestrictAccessEnabled() {
        return SecurityConfig.API_RESTRICT_ACCESS_ENABLED;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        logger.debug("Restrict API access filter: {}", isApiRestrictAccessEnabled() ? "enabled." : "disabled");
        if (isApiRestrictAccessEnabled()) {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;

            String requestURL = req.getRequestURI();
            // Returns an empty string after sending 400 for a malformed URI, which the commit
            // check below detects.
            String normalizedURL = normalizeAndDecodeURL(requestURL, res);
            // A malformed URL has already been answered with an error
            if (res.isCommitted()) {
                return;
            }
            // For example, "/api/web/footer" from a visit that is null or not logged in gets 401,
            // while a blank normalized URI is never filtered.
            if (StringUtils.isNotBlank(normalizedURL) && isFiltered(normalizedURL, webVisit.getVisit(req))) {
                logger.warn("Access denied. Requested url: {}, normalized as {}", requestURL, normalizedURL);
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {}

    /**
     * For example, "/api/web/x/%2E%2E/footer" decodes to "/api/web/x/../footer" and normalizes to
     * "/api/web/footer", which matches the registry. A '+' decodes to a space, which the URI
     * constructor rejects, so such a path gets 400.
     */
    private String normalizeAndDecodeURL(String reqURL, HttpServletResponse res) throws IOException {
        try {
            // Decode and normalize to ingest the "%"-prefixed url, and "../" as well as "./"
            String decodedURL = URLDecoder.decode(reqURL, StandardCharsets.UTF_8);
            URI uri = new URI(decodedURL);
            String decodedNormalizedURL = uri.normalize().toString();
            return decodedNormalizedURL;
        } catch (URISyntaxException e) {
            logger.error("Malformed URL in request: {}", reqURL);
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
        return "";
    }

    private boolean isFiltered(String normalizedURL, @Nullable Visit visit) {
        // A logged-in visit passes even on registered paths, so only anonymous access is
        // restricted.
        return requestURLShouldBeFiltered(normalizedURL) && (visit == null || !visit.isLoggedIn());
    }

    private boolean requestURLShouldBeFiltered(String normalizedURL) {
        // HashSet order is unspecified, so when several entries match, the logged pattern is
        // whichever one is found first.
        for (Iterator<String> iterator = urlRegistry.iterator(); iterator.hasNext(); ) {
            String url = iterator.next();
            if (normalizedURL.contains(url)) {
                logger.debug("This request should be filtered, URL pattern triggered: {}", url);
                return true;
            }
        }
        return false;
    }
}

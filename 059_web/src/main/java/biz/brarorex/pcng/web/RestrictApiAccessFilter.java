/*
 * Servlet filter that, when the API access restriction flag in SecurityConfig is on, answers 401
 * to requests for a fixed set of web API paths that have no visit, and passes every other request
 * down the chain. Each request path is taken relative to the application, normalized, and
 * prefix-matched against a static registry. The visit comes from the injected WebVisit, so the
 * setter must run before the first restricted request.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.web.services.WebVisit;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UrlPathHelper;

@Component("restrictApiAccessFilter")
public class RestrictApiAccessFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(RestrictApiAccessFilter.class);

    /**
     * URI prefixes that may only be reached with an existing visit when API access restriction is enabled.
     */
    private static final HashSet<String> uriRegistry;

    private static final String WEB_PREFIX = "/api/web";

    private static final String WEB_PRINT_PREFIX = WEB_PREFIX + "/web-print";

    /**
     * Injected through the setter below and asked for the visit of each restricted-mode request.
     */
    private WebVisit webVisit;

    static {
        // Filled once at class load and only read afterwards. Entries are matched as prefixes, so
        // "/api/web/footer/x" is also covered.
        uriRegistry = new HashSet<>();
        uriRegistry.add(WEB_PREFIX + "/print-log");
        uriRegistry.add(WEB_PREFIX + "/print-log-refund");
        uriRegistry.add(WEB_PREFIX + "/footer");
        uriRegistry.add(WEB_PREFIX + "/refund-config");
        uriRegistry.add(WEB_PRINT_PREFIX + "/register-upload");
        uriRegistry.add(WEB_PRINT_PREFIX + "/create-job");
        uriRegistry.add(WEB_PRINT_PREFIX + "/account-by-pin-or-code");
    }

    @Autowired
    public void setWebVisit(final WebVisit webVisit) {
        this.webVisit = webVisit;
    }

    /**
     * Reads the static flag on every call, so doFilter consults it twice per request.
     */
    public boolean isApiRestrictAccessEnabled() {
        return SecurityConfig.API_RESTRICT_ACCESS_ENABLED;
    }

    @Override
    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {

        logger.debug("Restrict API access filter: {}", isApiRestrictAccessEnabled() ? "enabled." : "disabled");

        if (isApiRestrictAccessEnabled()) {

            final HttpServletRequest req = (HttpServletRequest) request;
            final HttpServletResponse res = (HttpServletResponse) response;

            // The context path is stripped and dot segments are resolved, so
            // "/api/x/../web/footer" becomes "/api/web/footer" and still matches the registry.
            final String requestUri = StringUtils.cleanPath(UrlPathHelper.defaultInstance.getPathWithinApplication(req));

            // The visit is looked up even when the path is not restricted, because the argument is
            // evaluated before isFiltered runs.
            if (isFiltered(requestUri, webVisit.getVisit(req))) {
                logger.warn("Access denied. Requested URI: {}, normalized as {}", req.getRequestURI(), requestUri);
                res.sendError(401);
                // Returning here skips the chain, so a denied request reaches no later filter or
                // handler.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    private boolean isFiltered(final String normalizedUri, @Nullable final Visit visit) {
        // Denial needs both a registered prefix and no visit. An unregistered path passes even
        // without a visit.
        return requestUriShouldBeFiltered(normalizedUri) && visit == null;
    }

    private boolean requestUriShouldBeFiltered(final String normalizedUri) {
        // HashSet order is unspecified. This only changes which matching prefix gets logged, not
        // the result.
        for (String uri : uriRegistry) {
            if (normalizedUri.startsWith(uri)) {
                logger.debug("This request should be filtered, URI pattern triggered: {}", uri);
                return true;
            }
        }
        return false;
    }

}

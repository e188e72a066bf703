/*
 * Lets a request through only when the Tapestry engine found on it holds a visit whose login type
 * is User or Admin; otherwise it logs a warning and redirects the browser to /user. getVisit looks
 * up the engine through WebUtils and returns null when there is none, and doFilter treats that
 * null like a login type that is not allowed.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Sets;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Servlet filter for excluding non-user/admin from the user/admin domain
 *
 */

@Component("LoginRedirectorFilter")
public class LoginRedirectorFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(LoginRedirectorFilter.class);

    /**
     * Any other login type, including a visit whose login type is null, fails the contains check
     * and is redirected.
     */
    private static final Set<LoginType> ALLOWED_LOGIN_TYPES = Sets.newHashSet(LoginType.User, LoginType.Admin);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        Visit visit = getVisit(req);
        // The visit is null-checked first because getVisit returns null when no engine is bound to
        // the request.
        if (visit != null && ALLOWED_LOGIN_TYPES.contains(visit.getLoginType())) {
            // Returning right after the chain stops the redirect below from running on a request
            // that has already been handled.
            chain.doFilter(request, response);
            return;
        }

        // Logs "N/A" instead of a login type when there is no visit at all.
        logger.warn("Access denied to URL: {}. Unauthorised login type: {}",
                req.getRequestURI(),
                visit == null ? "N/A" : visit.getLoginType());
        // The redirect replaces the chain, so a denied request never reaches the protected
        // resource.
        res.sendRedirect("/user");
    }

    public Visit getVisit(final HttpServletRequest req) {

        // The visit comes from the engine attached to this request, so a request without one has
        // no visit and gets null.
        WebEngine engine = WebUtils.getTapestryEngineFromRequest(req);
        if (engine != null) {
            return engine.getVisit();
        }
        logger.debug("No visit session found for: {}", req);
        return null;
    }
}

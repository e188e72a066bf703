package biz.brarorex.pcng.web.environment;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.services.WebVisit;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for filtering environmental dashboard requests to allow/disallow invalid access to
 * the dashboard for the user in question.
 */
@Component("environmental-dashboard-security-filter")
public class EnvironmentalDashboardFilter implements Filter {

    private static final String ENVIRONMENT_PATH = "/environment";
    private static final String DASHBOARD_PATH = "/environment/dashboard";
    private static final String ENVIRONMENTALDASHBOARD_PATH = "/environmentaldashboard";
    private static final String ORG_PAGE_NAME = "all";
    private static final String ME_PAGE_NAME = "me";

    @Autowired
    private final LoginRedirectCookieHelper loginRedirectCookieHelper;

    @Autowired
    private final WebVisit webVisit;

    public EnvironmentalDashboardFilter(LoginRedirectCookieHelper loginRedirectCookieHelper, WebVisit webVisit) {
        this.loginRedirectCookieHelper = loginRedirectCookieHelper;
        this.webVisit = webVisit;
    }

    /**
     * The username is form-encoded for the path, e.g. "a b" becomes "a+b".
     */
    private String getDashboardPath(String username) {
        return DASHBOARD_PATH + "/" + URLEncoder.encode(username, StandardCharsets.UTF_8);
    }

    @Override
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain
    ) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // A trailing "/" is removed so "/environment/" matches "/environment". userPage is "" when
        // the URL has no "dashboard/".
        String url = StringUtils.chomp(req.getRequestURI(), "/");
        // Are we trying to show the organisation's dashboard?
        String userPage = StringUtils.substringAfterLast(url, "dashboard/");

        // The organisation dashboard "all" needs no login; every other path does.
        if (!userPage.equals(ORG_PAGE_NAME)) {
            // User wants to show personal dashboards.

            // Need to be logged in!
            Visit visit = webVisit.getVisit(req);

            if (visit == null || !visit.isLoggedIn()) {
                // The cookie records the requested URI so the user can return to it after logging
                // in.
                Optional<Cookie> cookie = loginRedirectCookieHelper.createRedirectCookie(
                        req.getScheme(), req.getRequestURI(), false);

                // Set the cookie path to the root so it covers all dashboard links.
                if(cookie.isPresent()) {
                    cookie.get().setPath("/");
                    res.addCookie(cookie.get());
                }

                // A forward, not a redirect, so the browser URL stays on the dashboard link.
                RequestDispatcher rd = request.getRequestDispatcher(
                    "/app?service=external/Home&sp=Senvironment");

                rd.forward(request, response);
                return;
            }

            String loggedInUser = visit.getUserName();

            // These entry paths and "me" send the user to their own named dashboard.
            if (userPage.equals(ME_PAGE_NAME) || ENVIRONMENT_PATH.equals(url)
                || DASHBOARD_PATH.equals(url) || ENVIRONMENTALDASHBOARD_PATH.equals(url)) {
                // From /environment, /environment/dashboard, /environmentaldashboard or .../me
                // show the logged in user's dashboard.
                res.sendRedirect(getDashboardPath(loggedInUser));
                return;
            }

            // This is an exact match on the username from the path. Anyone who is not that user
            // needs the right to access the users section.
            if (!userPage.equals(loggedInUser)
                && !userPage.equals(URLEncoder.encode(loggedInUser, StandardCharsets.UTF_8))
                && !visit.getAccessRights().hasAccessRight(AccessRight.CanAccessUsersSection)) {
                // The username does not match the logged in user. Only users with access to the
                // users section may see other users' dashboards.
                res.sendRedirect(WebUtils.getPageLinkRelative("UserSummary"));
                return;
            }
        }
        chain.doFilter(request, response);
    }
}

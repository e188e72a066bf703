/*
 * Prepares web single sign-on before the login pages run. For GET requests, or for webclient or
 * mobile REST log-in calls when mobile SSO is allowed, and with auth.web-login.sso-enable on, it
 * stores the preferred login type taken from the URL as a request attribute. If SSO mode for that
 * type is not OFF and the URL does not end in "nosso", it either hands the request to Waffle's
 * NegotiateSecurityFilter for Windows authentication, or for WEBAUTH copies a configured header
 * value into a request attribute when the client IP is whitelisted. Everything else goes straight
 * down the chain. init must run first because it resolves the configManager bean that doFilter
 * reads.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import waffle.servlet.NegotiateSecurityFilter;

/**
 * Servlet filter to handle WEB SSO.
 *
 */

public class WebSsoAuthenticationFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(WebSsoAuthenticationFilter.class);

    /**
     * Set in init; the Waffle filter stays null on systems other than Windows, so WINDOWSAUTH then
     * falls through to the plain chain.
     */
    private volatile Filter _waffleFilter;
    private volatile ConfigManager _configManager;
    private volatile ServletContext _servletContext;

    /**
     * Attribute containing the raw username entered in the UI as the login.
     */
    public static final String SSO_RAW_USER_NAME = "ssoRawUsername";
    /**
     * Attribute containing the user-specified login type (.e.g /user/ vs /admin/)
     */
    public static final String SSO_PREFERRED_LOGIN_TYPE = "ssoPreferredLoginType";
    /**
     * URL selector/message to be appended to disable SSO for one request.
     */
    public static final String SSO_DISABLE_URL_PART = "nosso";

    /**
     * Wraps the container's FilterConfig for Waffle so that config can switch on guest login; the
     * parameter names still come from the base config.
     */
    public static class WebSsoFilterConfig implements FilterConfig {
        FilterConfig _baseFilter;
        ConfigManager _configManager;

        public WebSsoFilterConfig(FilterConfig baseFilter, ConfigManager cm) {
            _baseFilter = baseFilter;
            _configManager = cm;
        }

        @Override
        public String getFilterName() {
            return _baseFilter.getFilterName();
        }

        @Override
        public String getInitParameter(String paramName) {
            // Forces "true" only when the config flag is on; otherwise the base value is returned,
            // not "false".
            if ("allowGuestLogin".equals(paramName) && _configManager.getBoolean("auth.web-login.sso-allow-guest", false)) {
                return "true";
            } else {
                return _baseFilter.getInitParameter(paramName);
            }
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return _baseFilter.getInitParameterNames();
        }

        @Override
        public ServletContext getServletContext() {
            return _baseFilter.getServletContext();
        }

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        // Fields are filled only when still null, so values already present are kept.
        if (_servletContext == null) {
            _servletContext = filterConfig.getServletContext();
        }
        if (_configManager == null) {
            ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
            _configManager = (ConfigManager) ctx.getBean("configManager");
        }

        // The Waffle filter is built and initialised only on Windows, with the wrapped config so
        // its guest-login parameter follows the config.
        if (SystemUtils.IS_OS_WINDOWS) {
            // The Windows NegotiateSecurityFilter
            _waffleFilter = JakartaAdapters.asJakarta(new NegotiateSecurityFilter());
            WebSsoFilterConfig ssoFilterConfig = new WebSsoFilterConfig(filterConfig, _configManager);
            _waffleFilter.init(ssoFilterConfig);
        }

    }

    @Override
    public void destroy() {
        // Null on systems other than Windows, where init created no Waffle filter.
        if (_waffleFilter != null) {
            _waffleFilter.destroy();
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;

        // Don't process this Primary to Subordinate comunication
        if (req.getRequestURI().startsWith("/rpc/api/rest/primary")) {
            chain.doFilter(request, response);
            return;
        }

        // Leading and trailing slashes are removed: "/user/" becomes "user" and
        // "/rpc/api/rest/internal/webclient/users/user/log-in" becomes
        // "rpc/api/rest/internal/webclient/users/user/log-in".
        String suffix = StringUtils.strip(req.getRequestURI(), "/");

        // This is a special case for the mobile apps so that they do not need the extra step of first
        // hitting the /user or /admin landing pages as every other client requires..
        boolean mobileSso = isWebOrMobileClientLogin(suffix) && _configManager.getBoolean("auth.web-login.sso-enable.mobile-user", true);

        // Requests other than GET take part only as webclient or mobile log-ins with mobile SSO
        // on, which defaults to true when the key is unset.
        if ((req.getMethod().equalsIgnoreCase("GET") || mobileSso)
                && _configManager.getBoolean("auth.web-login.sso-enable")) {

            // A webclient or mobile log-in is always treated as User; other requests take the type
            // from the first URL segment, which can be null.
            LoginType preferredLoginType = mobileSso ? LoginType.User : getLoginType(suffix);

            // Tell Tapestry what they have chosen even though we may not honor it
            req.setAttribute(SSO_PREFERRED_LOGIN_TYPE, preferredLoginType);

            // SSO applies only with a recognized login type, a mode other than OFF for it, and a
            // URL that does not end in "nosso", in any case.
            if (preferredLoginType != null
                    && WebSsoLoginMode.getLoginModeFromLoginType(_configManager, preferredLoginType) != WebSsoLoginMode.OFF
                    && !StringUtils.endsWithIgnoreCase(suffix, SSO_DISABLE_URL_PART)) {

                String method = _configManager.getString("auth.web-login.sso-method");

                WebSsoMethod ssoMethod = WebSsoMethod.getEnum(method);

                // Waffle receives the chain itself and decides whether the request goes on.
                if (ssoMethod == WebSsoMethod.WINDOWSAUTH && _waffleFilter != null) {

                    logger.debug("Running NegotiateSecurityFilter for Windows Integrated Authentication");

                    _waffleFilter.doFilter(request, response, chain);
                    // Returning here keeps the chain from running a second time below.
                    return;

                } else if (ssoMethod == WebSsoMethod.WEBAUTH) {

                    // Null unless every check in getWebAuthSsoHeader passes, and a blank value
                    // sets no attribute.
                    String header = getWebAuthSsoHeader(req);

                    if (StringUtils.isNotBlank(header)) {
                        // The header value is the raw user name
                        logger.debug("Setting WebAuth SSO attribute: " + SSO_RAW_USER_NAME + " = {}", header);
                        req.setAttribute(SSO_RAW_USER_NAME, header);
                    }
                }
            }
        }

        // Reached in every case where SSO did not take over the request, with or without the
        // attributes set above.
        chain.doFilter(request, response);
    }

    /**
     * Checks run in order: header name configured, header value present, whitelist not empty,
     * remote IP in the whitelist; an empty whitelist turns WebAuth off entirely.
     */
    private String getWebAuthSsoHeader(HttpServletRequest req) {
        String ssoHeader = _configManager.getString("auth.web-login.sso-header");
        Set<String> ssoIpWhitelist = Sets.newHashSet(_configManager.getStringList("auth.web-login.sso-ip-whitelist"));
        String remoteIp = Strings.nullToEmpty(req.getRemoteAddr());
        String headerValue = StringUtils.trimToNull(req.getHeader(ssoHeader));

        if (StringUtils.isBlank(ssoHeader)) {
            logger.debug("Not using SSO because sso header not configured");
            return null;
        }

        if (StringUtils.isBlank(headerValue)) {
            logger.debug("Not using SSO because sso header value was not supplied");
            return null;
        }

        if (ssoIpWhitelist.isEmpty()) {
            logger.debug("Not using SSO because IP address whitelist isn't configured");
            return null;
        }

        // Exact string match against getRemoteAddr, so each client address must be listed as
        // written.
        if (!ssoIpWhitelist.contains(remoteIp)) {
            logger.debug("Not using SSO because remote IP is not on the whitelist");
            return null;
        }

        return headerValue;
    }

    /**
     * True for paths such as "rpc/api/rest/internal/mobilerelease/api/x/log-in", which start with
     * one of the two prefixes and end with "/log-in".
     */
    private boolean isWebOrMobileClientLogin(String suffix) {
        String start = "rpc/api/rest";
        String end = "/log-in";

        boolean clientLogin = suffix.startsWith(start + "/internal/webclient/users/") && suffix.endsWith(end);
        boolean mobileLogin = suffix.startsWith(start + "/internal/mobilerelease/api/") && suffix.endsWith(end);

        return clientLogin || mobileLogin;
    }

    /**
     * Takes the text before the first "/" or "?": "user" gives "user", "admin?x=1" gives "admin",
     * and an empty suffix gives an empty string.
     */
    private LoginType getLoginType(String suffix) {

        // Something like the following for the inital login string
        //
        //http://localhost/app/user
        //http://localhost/app/user/
        //http://localhost/app/admin

        // Something like the following when the client login portal is used
        //rpc/api/rest/internal/webclient/users/{loginType}/log-in

        String loginTypeStr = Iterables.getFirst(Splitter.on(CharMatcher.anyOf("/?")).split(suffix), null);

        // The second argument is the sso-user-verification flag, which defaults to true.
        return LoginType.getLoginTypeFromLoginURLSuffix(loginTypeStr, _configManager.getBoolean("auth.web-login.sso-user-verification", true));
    }

}

package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import waffle.servlet.NegotiateSecurityFilter;

/**
 * Intercept Web Server requests and perform Single Sign On so that users don't need to login.
 * Two methods for SSO are supported:
 * <ul>
 * <li>Web server authentication and passing a parameter that contains the username (e.g. REMOTE_USER)</li>
 * <li>Windows Integrated Authentication - which basically involves a client passing the active directory login token.</li>
 * </ul>
 */
public class WebSsoAuthenticationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(WebSsoAuthenticationFilter.class);

    /**
     * Values already set are kept by init; it only looks up the context and config manager when
     * these are null.
     */
    private volatile Filter _waffleFilter;
    private volatile ConfigManager _configManager;
    private volatile ServletContext _servletContext;

    public final static String SSO_RAW_USER_NAME = "ssoRawUsername";
    public final static String SSO_PREFERRED_LOGIN_TYPE = "ssoPreferredLoginType";
    public final static String SSO_DISABLE_URL_PART = "nosso";


    /**
     * Wraps the container's filter config so that Waffle sees allowGuestLogin as "true" whenever
     * auth.web-login.sso-allow-guest is on. Every other parameter, and allowGuestLogin when that
     * setting is off, comes unchanged from the base config.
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
            if ("allowGuestLogin".equals(paramName)) {
                // If guest logins enabled and Windows Auth is enabled then when waffle tries but fails to find domain
                // instead of giving up and putting up a login screen, if allowGuestLogin == true then the user is given
                // full access, but that isn't what we want with SSO. So we alter the configuration, to let user be given
                // guest access. This behaviour appears to be an issue only with the SSO feature in PC.
                // Setting allowGuestLogin == false means "give up" and does a SendAuthAndEndResponse.
                if (_configManager.getBoolean("auth.web-login.sso-allow-guest", false)) {
                    return "true";
                }
            }
            return _baseFilter.getInitParameter(paramName);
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

    public void init(FilterConfig filterConfig) throws ServletException {
        if (_servletContext == null) {
            _servletContext = filterConfig.getServletContext();
        }

        if (_configManager == null) {
            ApplicationContext ctx =
                    WebApplicationContextUtils.getWebApplicationContext(_servletContext);
            _configManager = (ConfigManager) ctx.getBean("configManager");
        }

        // The Negotiate filter is only created on Windows. Elsewhere _waffleFilter stays null, so
        // the WINDOWSAUTH branch below is skipped and the request continues with no SSO.
        if (SystemUtils.IS_OS_WINDOWS) {
            _waffleFilter = new NegotiateSecurityFilter();

            WebSsoFilterConfig ssoFilterConfig = new WebSsoFilterConfig(filterConfig, _configManager);
            _waffleFilter.init(ssoFilterConfig);
        }

    }

    public void destroy() {
        if (_waffleFilter != null) {
            _waffleFilter.destroy();
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        // This check runs on the raw URI, with its leading slash. Matching requests skip all SSO
        // handling, including the nosso check and the request attributes.
        if (req.getRequestURI().startsWith("/rpc/api/rest/primary")) {
            // skip for primary/satellite API
            chain.doFilter(request, response);
            return;
        }

        // Strips leading and trailing slashes, e.g. "/user/" becomes "user". The prefix checks in
        // isWebOrMobileClientLogin and getLoginType rely on this form.
        String suffix = StringUtils.strip(req.getRequestURI(), "/");

        // Client log-in endpoints qualify for SSO whatever the HTTP method; every other request
        // qualifies only on GET. The mobile-user setting defaults to true.
        boolean mobileSso = isWebOrMobileClientLogin(suffix)
                && _configManager.getBoolean("auth.web-login.sso-enable.mobile-user", true);

        if ((req.getMethod().equalsIgnoreCase("GET") || mobileSso)
                && _configManager.getBoolean("auth.web-login.sso-enable")) {

            // Mobile and web client log-ins always use LoginType.User. Otherwise the type comes
            // from the first path segment and may be null, which skips SSO. The attribute is set
            // even when the type is null.
            LoginType preferredLoginType = mobileSso ? LoginType.User : getLoginType(suffix);

            req.setAttribute(SSO_PREFERRED_LOGIN_TYPE, preferredLoginType);

            if (preferredLoginType != null
                    && WebSsoLoginMode.getLoginModeFromLoginType(_configManager, preferredLoginType) != WebSsoLoginMode.OFF
                    && !StringUtils.endsWithIgnoreCase(suffix, SSO_DISABLE_URL_PART)) {
                // Note the presence of SSO_DISABLE_URL_PART in the requested URL will switch off SSO for that request.
                // Mostly here so that graders can test SSO and non-SSO devices with the one browser.

                String method = _configManager.getString("auth.web-login.sso-method");

                WebSsoMethod ssoMethod = WebSsoMethod.getEnum(method);
                // Waffle runs the rest of the chain itself, so returning here keeps the chain from
                // being called twice.
                if (ssoMethod == WebSsoMethod.WINDOWSAUTH && _waffleFilter != null) {
                    // if Windows form login runs this will trigger a challenge
                    logger.debug("Running NegotiateSecurityFilter for Windows Integrated Authentication");
                    _waffleFilter.doFilter(request, response, chain);
                    return;

                } else if (ssoMethod == WebSsoMethod.WEBAUTH) {
                    String header = getWebAuthSsoHeader(req);
                    if (StringUtils.isNotBlank(header)) {
                        logger.debug("Setting WebAuth SSO attribute: " + SSO_RAW_USER_NAME + " = " + header);
                        req.setAttribute(SSO_RAW_USER_NAME, header);
                    }
                }
            }
        }
        chain.doFilter(request, response);
    }

    private String getWebAuthSsoHeader(HttpServletRequest req) {
        String ssoHeader = _configManager.getString("auth.web-login.sso-header");
        Set<String> ssoIpWhitelist =
          Sets.newHashSet(_configManager.getStringList("auth.web-login.sso-ip-whitelist"));

        String remoteIp = Strings.nullToEmpty(req.getRemoteAddr());
        String headerValue = StringUtils.trimToNull(req.getHeader(ssoHeader));

        if (StringUtils.isBlank(ssoHeader)) {
            logger.debug("Not using SSO because sso header not configured");

        } else if (StringUtils.isBlank(headerValue)) {
            logger.debug("Not using SSO because sso header value was not supplied");

        } else if (ssoIpWhitelist.size() == 0) {
            logger.debug("Not using SSO because IP address whitelist isn't configured");

        } else if (!ssoIpWhitelist.contains(remoteIp)) {
            logger.debug("Not using SSO because remote IP is not on the whitelist");

        } else {
            // All settings valid
            return headerValue;
        }

        // default
        return null;
    }

    /**
     * Expects the slash-stripped suffix, e.g. "rpc/api/rest/internal/webclient/users/42/log-in"
     * matches.
     */
    private boolean isWebOrMobileClientLogin(String suffix) {
        final String start = "rpc/api/rest";
        final String end = "/log-in";

        boolean clientLogin = suffix.startsWith(start + "/internal/webclient/users/") && suffix.endsWith(end);
        boolean mobileLogin = suffix.startsWith(start + "/internal/mobilerelease/api/") && suffix.endsWith(end);

        return clientLogin || mobileLogin;
    }

    private LoginType getLoginType(String suffix) {
        // Takes the text before the first "/" or "?", e.g. "user/balance" gives "user". Splitter
        // always yields at least one element, so the null default is never used.
        String loginTypeStr = Iterables.getFirst(Splitter.on(CharMatcher.anyOf("/?")).split(suffix), null);
        return LoginType.getLoginTypeFromLoginURLSuffix(
                loginTypeStr,
                _configManager.getBoolean("auth.web-login.sso-user-verification", true));
    }

}

package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.IPAddressChecker;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.components.UserBorder;
import biz.brarorex.pcng.web.pages.AccountDetails;
import biz.brarorex.pcng.web.pages.AccountOperations;
import biz.brarorex.pcng.web.pages.AdminRightsEdit;
import biz.brarorex.pcng.web.pages.AdminRightsList;
import biz.brarorex.pcng.web.pages.ConfigEditor;
import biz.brarorex.pcng.web.pages.CreateInternalUser;
import biz.brarorex.pcng.web.pages.DeviceCreate;
import biz.brarorex.pcng.web.pages.DeviceDetails;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.GroupAddRemove;
import biz.brarorex.pcng.web.pages.GroupDetails;
import biz.brarorex.pcng.web.pages.GroupMemberOperations;
import biz.brarorex.pcng.web.pages.OptionsAdvanced;
import biz.brarorex.pcng.web.pages.OptionsBackup;
import biz.brarorex.pcng.web.pages.OptionsCapture;
import biz.brarorex.pcng.web.pages.OptionsGeneral;
import biz.brarorex.pcng.web.pages.OptionsNotify;
import biz.brarorex.pcng.web.pages.OptionsUserSync;
import biz.brarorex.pcng.web.pages.PrintLogEdit;
import biz.brarorex.pcng.web.pages.PrintLogRefund;
import biz.brarorex.pcng.web.pages.PrinterCopySettings;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.pages.PrinterGlobalOptions;
import biz.brarorex.pcng.web.pages.PrinterRelease;
import biz.brarorex.pcng.web.pages.UserDetails;
import biz.brarorex.pcng.web.pages.UserPasswordChange;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.papercut.server.tapestry.TapestryWebUtils;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;
import io.atlassian.util.adapter.javax.JavaXAdapters;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.RedirectException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebUtils {
    private static final Logger logger = LoggerFactory.getLogger(WebUtils.class);
    private static final String HEADER_CSRF_TOKEN = "X-CSRF-Token";
    private static final Pattern CUSTOM_USER_NAV_LINK_REPLACEMENT_REGEX = Pattern.compile("%([^%]+)%");
    private static final int MAX_EMAIL_LENGTH = 255;
    private static final int MAX_SANITIZATION_LENGTH = 65536; // Maximum input length for sanitization
    private static final String PC_PREFIX = "_pc";
    private static final Pattern SCRIPT_TAG_PATTERN = Pattern.compile(
            "(?i)<script\\s*(src=[\"']([^\"']*)[\"'])?\\s*>|</script>",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern ESCAPED_SCRIPT_TAG_PATTERN = Pattern.compile(
            "(?i)&lt;script\\s*(src=(&quot;|')([^&]*?)(&quot;|'))?\\s*&gt;|&lt;/script&gt;",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern JS_EVENT_PATTERN = Pattern.compile(
            "(onload\\s*=|onclick\\s*=|onfocus\\s*=|onmouseover\\s*=|javascript:|addEventListener\\()",
            Pattern.CASE_INSENSITIVE
    );
    private static final int HTTP_DEFAULT_PORT = 80;
    private static final int HTTPS_DEFAULT_PORT = 443;

    // Define the list of pages that require POST form validation
    private static final List<String> PAGES_REQUIRING_SUBMIT_VALIDATION = List.of(
            OptionsAdvanced.class.getSimpleName(),
            PrinterDetails.class.getSimpleName(),
            DeviceDetails.class.getSimpleName(),
            UserDetails.class.getSimpleName(),
            ConfigEditor.class.getSimpleName(),
            AdminRightsEdit.class.getSimpleName(),
            UserPasswordChange.class.getSimpleName(),
            CreateInternalUser.class.getSimpleName(),
            GroupMemberOperations.class.getSimpleName(),
            GroupDetails.class.getSimpleName(),
            GroupAddRemove.class.getSimpleName(),
            AccountDetails.class.getSimpleName(),
            AccountOperations.class.getSimpleName(),
            PrinterCopySettings.class.getSimpleName(),
            PrinterGlobalOptions.class.getSimpleName(),
            PrinterRelease.class.getSimpleName(),
            PrintLogEdit.class.getSimpleName(),
            PrintLogRefund.class.getSimpleName(),
            DeviceCreate.class.getSimpleName(),
            AdminRightsList.class.getSimpleName(),
            OptionsGeneral.class.getSimpleName(),
            OptionsCapture.class.getSimpleName(),
            OptionsNotify.class.getSimpleName(),
            OptionsUserSync.class.getSimpleName(),
            OptionsBackup.class.getSimpleName()
    );

    private WebUtils() {}

    public static void setNoCacheHeaders(HttpServletResponse response) {
        TapestryWebUtils.setNoCacheHeaders(JavaXAdapters.asJavaX(response));
    }

    public static void setNoCacheHeaders(javax.servlet.http.HttpServletResponse response) {
        TapestryWebUtils.setNoCacheHeaders(response);
    }

    /**
     * Asks Internet Explorer 7 to render in its newest mode. A newer Internet Explorer in
     * compatibility mode also reports "msie 7", so it receives the header too.
     */
    public static void setIECompatabilityHeaders(javax.servlet.http.HttpServletRequest request,
            javax.servlet.http.HttpServletResponse response) {
        final String userAgentLower = StringUtils.lowerCase(StringUtils.trimToEmpty(request.getHeader("User-Agent")));
        if (StringUtils.contains(userAgentLower, "msie 7")) {
            response.setHeader("X-UA-Compatible", "IE=Edge");
        }
    }

    public static void redirectToPage(IPage page) {
        doRedirect(JakartaAdapters.asJakarta(page.getRequestCycle().getRequestContext().getResponse()), page.getPageName(), null);
    }

    public static void redirectToPage(IRequestCycle cycle, String pageName) {
        redirectToPage(cycle, pageName, null);
    }

    public static void redirectToPage(IRequestCycle cycle, String pageName, @Nullable String anchor) {
        logger.debug("Redirecting user to {}. Login info: {}", pageName, cycle.getEngine().getVisit());
        doRedirect(JakartaAdapters.asJakarta(cycle.getRequestContext().getResponse()), pageName, anchor);
    }

    private static void doRedirect(HttpServletResponse resp, String pageName, @Nullable String anchor) {
        setNoCacheHeaders(resp);
        throw new RedirectException("/app?service=page/" + pageName + (anchor != null ? "#" + anchor : ""));
    }

    public static String getPageLinkRelative(String pageName) {
        return "/app?service=page/" + pageName;
    }

    public static URL getPageLinkAbsolute(IRequestCycle cycle, String pageName) {
        String pageLinkRelative = getPageLinkRelative(pageName);
        String pageLinkAbsolute = cycle.getRequestContext().getAbsoluteURL(pageLinkRelative);
        URL url;
        try {
            url = new URL(pageLinkAbsolute);
        } catch (MalformedURLException murle) {
            throw new IllegalArgumentException("Couldn't get a link for page: " + pageName);
        }

        return url;
    }

    public static void redirectToURL(IRequestCycle cycle, String url) {
        logger.debug("Redirecting to {}. Login info: {}", url, cycle.getEngine().getVisit());
        setNoCacheHeaders(cycle.getRequestContext().getResponse());
        throw new RedirectException(url);
    }

    @Nullable
    public static WebEngine getTapestryEngineFromRequest(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }

        WebEngine engine = null;
        Enumeration<String> e = session.getAttributeNames();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            Object value = session.getAttribute(name);
            if (value instanceof WebEngine) {
                engine = (WebEngine) value;
                break;
            }
        }

        return engine;
    }

    /**
     * @param fileName to set as value of the Content-Disposition header
     * @return value to set in Content-Disposition header with fileName as the attachment file name
     */
    public static String contentDispositionAttachmentValue(String fileName) {
        // RFC6266 specifies that the Content-Disposition headers should be set as follows:
        //  Content-Disposition: attachment; filename="fallback.ext" ;filename*=UTF-8''%E2%82%AC%20rates.ext
        //  Use only the filename* part to set international or special character names on the client.
        return "attachment; filename*=UTF-8''" + encodeRfc5987Header(fileName);
    }

    /**
     * @param value an unescaped header value
     * @return the value URL encoded in accordance with RFC5987
     */
    public static String encodeRfc5987Header(String value) {
        // Allow a-z A-Z 0-9 ! # $ & + - . ^ _ ` | ~
        final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        final byte[] ALLOWED_BYTES = { 0x21, 0x23, 0x24, 0x26, 0x2b, 0x2d, 0x2e, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35,
                0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d,
                0x4e, 0x4f, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x5e, 0x5f, 0x60, 0x61,
                0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 0x6f, 0x70, 0x71, 0x72,
                0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x7c, 0x7e };

        // UTF-8 matches the charset declared in the encoded header value
        final byte[] bytes = value.getBytes(Charsets.UTF_8);

        final StringBuilder resSB = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            if (Arrays.binarySearch(ALLOWED_BYTES, b) >= 0) {
                resSB.append((char) b);
            } else {
                resSB.append('%').append(digits[(b >> 4) & 0x0f]).append(digits[b & 0x0f]);
            }
        }

        return resSB.toString();
    }

    public static boolean isCompatibleBrowserForAdmin(HttpServletRequest request) {
        // Check the user agent is a supported browser (not IE5 or IE6)
        String userAgent = request.getHeader("User-Agent");
        return isCompatibleBrowserForAdmin(userAgent);
    }

    public static boolean isCompatibleBrowserForAdmin(String userAgent) {
        boolean result = true;
        try {
            if (StringUtils.isBlank(userAgent)) {
                result = true;
            } else {
                userAgent = StringUtils.lowerCase(userAgent).trim();
                result = !StringUtils.contains(userAgent, "msie 5")
                        && !StringUtils.contains(userAgent, "msie 6");
            }
        } catch (Exception e) {
            result = true;
        }

        return result;
    }

    public static boolean isModernBrowser(String userAgentIn) {
        boolean result = true;
        try {
            String userAgent = StringUtils.lowerCase(StringUtils.trimToEmpty(userAgentIn));
            // Check for IE11 explicitly by its Trident browser engine, since its user agent has no "MSIE 11"
            if (StringUtils.contains(userAgent, "trident/7.0")) {
                result = true;
            } else if (StringUtils.contains(userAgent, "msie 7")
                    || StringUtils.contains(userAgent, "msie 8")
                    || StringUtils.contains(userAgent, "msie 9")
                    || StringUtils.contains(userAgent, "msie 10")) {
                logger.debug("Detected not modern browser: {}", userAgentIn);
                result = false;
            }
        } catch (Exception e) {
            result = true;
        }

        return result;
    }

    public static void setIECompatibilityHeaders(HttpServletRequest request, HttpServletResponse response) {
        String userAgent = request.getHeader("User-Agent");
        String userAgentLower = StringUtils.lowerCase(StringUtils.trimToEmpty(userAgent));
        // Only IE7 is told to render in its latest mode
        if (StringUtils.contains(userAgentLower, "msie 7")) {
            response.setHeader("X-UA-Compatible", "IE=Edge");
        }
    }

    public static void setIECompatibilityHeaders(javax.servlet.http.HttpServletRequest request,
                                                 javax.servlet.http.HttpServletResponse response) {
        setIECompatibilityHeaders(JakartaAdapters.asJakarta(request), JakartaAdapters.asJakarta(response));
    }

    public static void ensureCompatibleBrowserForAdmin(HttpServletRequest request) {
        if (!isCompatibleBrowserForAdmin(request)) {
            throw new PageRedirectException("IncompatibleBrowser");
        }
    }

    public static void ensureCompatibleBrowserForAdmin(javax.servlet.http.HttpServletRequest request) {
        ensureCompatibleBrowserForAdmin(JakartaAdapters.asJakarta(request));
    }

    public static boolean isMobileBrowser(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }

        userAgent = userAgent.toLowerCase();

        return userAgent.contains("mobile") && userAgent.contains("safari")
                && (userAgent.contains("iphone")
                || userAgent.contains("cfnetwork")
        );
    }

    public static boolean isFirefox2(String userAgent) {
        return StringUtils.trimToEmpty(userAgent).contains("Firefox/2");
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String getUserAgent(javax.servlet.http.HttpServletRequest request) {
        return getUserAgent(JakartaAdapters.asJakarta(request));
    }

    /**
     * @return the request's headers, one "name = value" line each (first value of a repeated header)
     */
    public static String getHeadersString(HttpServletRequest request) {
        final StringBuilder sb = new StringBuilder();
        final Enumeration<String> e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            final String n = e.nextElement();
            sb.append(n).append(" = ").append(request.getHeader(n)).append("\n");
        }
        return sb.toString();
    }

    public static URI replacePathInURI(URI url, String newPath) {
        //Note that this is done by building a new URI instead of mutating the given one, as URI is immutable
        URI newURI;
        try {
            newURI = new URI(
                    url.getScheme(),
                    url.getUserInfo(),
                    url.getHost(),
                    url.getPort(),
                    newPath,
                    url.getQuery(),
                    url.getFragment());
        } catch (URISyntaxException urise) {
            newURI = url;
        }
        return newURI;
    }

    public static List<UserBorder.NavLink> getCustomNavLinkTemplates(ConfigManager configManager, IRequestCycle cycle) {
        String customLinks = configManager.getLongString("user.web.custom-links", "");
        customLinks = customLinks.replace("\n", "||");
        if (StringUtils.isBlank(customLinks)) {
            return Collections.emptyList();
        }
        List<UserBorder.NavLink> links = Lists.newArrayList();
        for (String customLink : customLinks.split("\\|\\|")) {
            links.add(UserBorder.NavLink.valueOf(customLink, cycle));
        }

        return links;
    }

    public static List<UserBorder.NavLink> getCustomNavLinks(User user, ConfigManager configManager, IRequestCycle cycle) {
        String customLinks = configManager.getLongString("user.web.custom-links", "");
        customLinks = customLinks.replace("\n", "||");
        if (StringUtils.isBlank(customLinks)) {
            return Collections.emptyList();
        }

        List<UserBorder.NavLink> links = Lists.newArrayList();
        for (String customLink : customLinks.split("\\|\\|")) {
            String link = applyLinkTemplateReplacements(customLink, user, JakartaAdapters.asJakarta(cycle.getRequestContext().getRequest()));
            links.add(UserBorder.NavLink.valueOf(link, cycle));
        }

        return links;
    }

    public static String applyLinkTemplateReplacements(String linkTemplate, User user, HttpServletRequest request) {
        Matcher m = CUSTOM_USER_NAV_LINK_REPLACEMENT_REGEX.matcher(linkTemplate);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String key = m.group(1).trim().toLowerCase();
            String userName;
            switch (key) {
                case "user", "username" -> userName = user.getUserName();
                case "user_full_name" -> userName = user.getFullName();
                case "user_id" -> userName = user.getCardNumber();
                case "user_id2" -> userName = user.getCardNumber2();
                case "user_email" -> userName = user.getEmail();
                case "user_office" -> userName = user.getOffice();
                case "user_department" -> userName = user.getDepartment();
                case "return_url" ->
                        userName = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/app?service=page/UserSummary";
                default -> userName = null;
            }
            String value = userName;
            if (value == null) {
                value = "%" + m.group(1) + "%";
            } else {
                value = URLEncoder.encode(value, Charsets.UTF_8);
            }
            // Ensure any backslashes or dollar signs in the value are backslash-escaped as
            // they have special meaning in Matcher#appendReplacement.
            if (value.indexOf('\\') >= 0) {
                value = value.replaceAll("\\\\", "\\\\\\\\");
            }
            if (value.indexOf('$') >= 0) {
                value = value.replaceAll("\\$", "\\\\\\$");
            }
            m.appendReplacement(result, value);
        }
        m.appendTail(result);

        return result.toString();
    }

    public static String escapeForSingleQuotedJSString(String string) {
        return StringUtils.replace(string, "\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "\\n");
    }

    public static String urlEncodeUtf8(String string) {
        return URLEncoder.encode(string, Charsets.UTF_8);
    }

    public static void validateAdminUISecurityAndConfigureRequest(HttpServletRequest request, HttpServletResponse response, boolean performCSRFCheck) {
        validateSecurityAndConfigureRequest(request, response, performCSRFCheck, true);
    }

    /**
     * Validate the request is from a valid and logged in session.
     * if validation fails a WebApplicationException will be thrown
     *
     * @param request          incoming HTTP request
     * @param response         outgoing response (will be configured with no-cache headers)
     * @param performCSRFCheck whether to verify the CSRF token header against the session
     */
    public static void validateSecurityAndConfigureRequest(HttpServletRequest request, HttpServletResponse response,
                                                           boolean performCSRFCheck) {
        validateSecurityAndConfigureRequest(request, response, performCSRFCheck, false);
    }

    private static void validateSecurityAndConfigureRequest(HttpServletRequest request, HttpServletResponse response,
                                                            boolean performCSRFCheck, boolean verifyLoginTypeIsAdmin) {
        setNoCacheHeaders(response);
        WebEngine engine = getTapestryEngineFromRequest(request);
        if (engine == null) {
            logger.debug("Denying request, no valid tapestry session: {}", request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        Visit visit = engine.getVisit();
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request, not logged in: {}", request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } else {
            if (performCSRFCheck) {
                checkCSRFToken(request, visit);
            }

            if (verifyLoginTypeIsAdmin && visit.getLoginType() == LoginType.User) {
                logger.debug("Denying request for user login type: {}", request.getRemoteAddr());
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }

        Locale l = engine.getLocale();
        request.setAttribute("locale", l);
    }

    private static void checkCSRFToken(HttpServletRequest request, Visit visit) {
        // Every Visit, including subclasses of Visit, is subject to the CSRF token check
        String sessionTokenVal = visit.getSessionUniqueID();
        String requestTokenVal = request.getHeader(HEADER_CSRF_TOKEN);
        if (sessionTokenVal == null || !sessionTokenVal.equals(requestTokenVal)) {
            logger.debug("Denying request, CSRF token in request didn't match value in user's session. Request from: {}",
                    request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }

    public static String buildSslRedirectUrl(HttpServletRequest req) {
        //Redirect to the active SSL port
        ServerConfig serverConfig = ServerConfig.getInstance();
        String securePort = String.valueOf(ServerConfig.getInstance().getServerSslPort());
        if (serverConfig.getOfferHTTPSOnPort443())
            securePort = String.valueOf(HTTPS_DEFAULT_PORT);

        String queryStringTrimmed = StringUtils.trimToEmpty(req.getQueryString());
        return "https://" + req.getServerName() + ":" + securePort
                + req.getRequestURI() + "?" + queryStringTrimmed;
    }

    public static String buildSslRedirectUrl(javax.servlet.http.HttpServletRequest req) {
        return buildSslRedirectUrl(JakartaAdapters.asJakarta(req));
    }

    /**
     * @param visit user session - only valid logged in sessions are allowed
     * @param targetUsername user name of user which actor wants to read
     * @param authenticationManager for the actor to determine if he has access rights to the targetUsername user to read the user details
     * @throws WebApplicationException if not logged in, or the actor has no read access to the target user
     */
    public static void assertReadAccessToUser(@Nullable Visit visit, String targetUsername, AuthenticationManager authenticationManager)
            throws WebApplicationException {
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request from unauthenticated session to read user {}", targetUsername);
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } else {
            String actorUsername =  visit.getUserName();
            assertReadAccessToUser(visit.getLoginType(), actorUsername, targetUsername, authenticationManager);
        }
    }

    /**
     * @param loginType         Indicates the type of user logging in.
     * @param actorUsername         User name of user logged in
     * @param targetUsername    user name of user for which the actor wants to read details about
     * @param authenticationManager to use to determine if the actor has appropriate rights. May not be null
     * @throws WebApplicationException if the actor has no read access to the target user
     */
    public static void assertReadAccessToUser(LoginType loginType, String actorUsername, String targetUsername, AuthenticationManager authenticationManager) throws WebApplicationException {
        if (!authenticationManager.userHasReadAccessToUser(loginType, actorUsername, targetUsername)) {
            logger.debug("Denying request from user {} to read user {}", actorUsername, targetUsername);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }


    /**
     * @param visit user session
     * @param httpRequest request that is being tested against the user session. This is required for CSRF token checking
     * @param targetUsername user for which the actor should be checked against
     * @param authenticationManager manages access rights
     * @throws WebApplicationException if not logged in, or does not have update or edit permissions for this user
     */
    public static void assertWriteAccessToUser(@Nullable Visit visit, HttpServletRequest httpRequest, String targetUsername, AuthenticationManager authenticationManager)
        throws WebApplicationException {

        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request with no login session");
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } else {
            String actorUsername = visit.getUserName();
            checkCSRFToken(httpRequest, visit);
            assertWriteAccessToUser(actorUsername, targetUsername, authenticationManager);
        }
    }

    private static void assertWriteAccessToUser(String actorUsername, String targetUsername, AuthenticationManager authenticationManager)
            throws WebApplicationException {
        if (!authenticationManager.userHasWriteAccessToUser(actorUsername, targetUsername)) {
            logger.debug("Denying request from user {} to write to user {}", actorUsername, targetUsername);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }


    /**
     * @param visit                State of being logged in is tested using this
     * @param requiredAccessRights the access rights that is required.
     * @throws WebApplicationException if not logged in, or the user lacks any of the access rights
     */
    public static void assertAccessRights(@Nullable Visit visit, AccessRight... requiredAccessRights) throws WebApplicationException {
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request from unauthenticated session for access rights {}", Arrays.toString(requiredAccessRights));
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        for (AccessRight accessRight : requiredAccessRights) {
            if (!visit.getAccessRights().hasAccessRight(accessRight)) {
                logger.debug("Denying request from user \"{}\" for access right {}", visit.getUserName(), accessRight);
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
    }

    /**
     * Normalizes an email address by making it all lowercase and trimming leading and trailing whitespace.
     *
     * @param unnormalizedEmail The email to normalize
     * @return The normalized email address or null if null, empty or all whitespace is passed in
     * @throws IllegalArgumentException if email address length after normalization is going to exceed
     *        maximum supported length by database
     */
    @Nullable
    public static String normalizeEmail(@Nullable String unnormalizedEmail) throws IllegalArgumentException {
        if (unnormalizedEmail == null) {
            return null;
        }
        // Explicitly return null for empty or all whitespace input
        String normalizedEmail = Strings.emptyToNull(CharMatcher.whitespace().trimFrom(unnormalizedEmail).toLowerCase(Locale.US));
        if ((normalizedEmail != null) && (normalizedEmail.length() > MAX_EMAIL_LENGTH)) {
            throw new IllegalArgumentException(
                    "Email addresses must not be longer than " + MAX_EMAIL_LENGTH + " characters");
        }

        return normalizedEmail;
    }

    public static boolean isValidEmailAddress(String email) {
        if (email.length() > MAX_EMAIL_LENGTH) {
            return false;
        }

        try {
            new InternetAddress(email).validate();
        } catch (AddressException ae) {
            return false;
        }

        return true;
    }

    /**
     * Check if the given URL String has the right format so that it can be
     * used as a web address.  Web addresses must be HTTP or HTTPs
     *
     * @param url URL String to check
     * @return true if the given URL is good to use as a web address, otherwise false
     */
    public static boolean isValidWebAddress(String url) {
        Set<String> defaultSchemes = Set.of("http", "https");
        return isValidURI(url, defaultSchemes, false);
    }

    public static boolean isValidURI(String uriString, Set<String> allowedSchemes, boolean validateURIAuthority) {
        if (StringUtils.isBlank(uriString)) {
            return false;
        }

        try {
            URI uri = new URI(uriString);

            if (uri.getScheme() == null || !allowedSchemes.contains(uri.getScheme().toLowerCase())) {
                return false;
            }

            String host = validateURIAuthority ? uri.getAuthority() : uri.getHost();

            return !StringUtils.isBlank(host);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static String getBaseUrl(HttpServletRequest req) {
        return UriBuilder.fromPath("/").scheme(req.getScheme()).host(req.getServerName()).port(req.getServerPort()).build().toString();
    }

    @Nullable
    public static String getServerAddressUserFacing(ConfigManager cm) {
        String address = cm.getString("system.network-address.user-facing", "");
        if (StringUtils.isBlank(address)) {
            address = NetworkUtils.getIpAddress();
        }

        return address;
    }

    public static UriBuilder getServerBaseUrlUserFacing(ConfigManager cm) {
        String address = getServerAddressUserFacing(cm);
        boolean ssl = cm.getBoolean("client.config.use-ssl", false);
        int port = ServerConfig.getInstance().getRedirectPort(ssl);

        // A configured user-facing port overrides the redirect port;
        // the default ports 80 and 443 are left out of the URL
        if (ssl) {
            int userFacingPort = cm.getInteger("system.network-port-https.user-facing");
            if (userFacingPort == HTTPS_DEFAULT_PORT) {
                port = -1;
            } else if (userFacingPort > 0) {
                port = userFacingPort;
            }
        } else {
            int userFacingPort = cm.getInteger("system.network-port-http.user-facing");
            if (userFacingPort == HTTP_DEFAULT_PORT) {
                port = -1;
            } else if (userFacingPort > 0) {
                port = userFacingPort;
            }
        }

        return UriBuilder.fromPath("/").scheme(ssl ? "https" : "http").host(address).port(port);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static UriBuilder getPrimaryServerBaseUrl(boolean useSSL) {
        ServerConfig serverConfig = ServerConfig.getInstance();
        int port = serverConfig.getPrimaryServerPort();
        int sslPort = serverConfig.getPrimaryServerSslPort();
        String primaryServerAddress = serverConfig.getPrimaryServerAddress();

        return getServerBaseUrl(primaryServerAddress, port, sslPort, useSSL);
    }

    @SuppressWarnings("SameParameterValue")
    public static UriBuilder getServerBaseUrl(String serverAddress, int port, int sslPort, boolean useSSL) {
        if (useSSL) {
            if (sslPort != 0) {
                port = sslPort;
            } else {
                logger.info("Using plain HTTP connection as server SSL port is not configured");
                useSSL = false;
            }
        }

        return UriBuilder.fromPath("/").scheme(useSSL ? "https" : "http").host(serverAddress).port(port);
    }

    /**
     * Checks and returns IP address of the client, taking into account any intermediate proxys.
     * If (RemoteAddr ∈ trustedAddresses), then the X-Forwarded-For header is checked for addresses.
     * Scans right-to-left (i.e. client → intermediate proxys → server) skipping trusted IPs and
     * localhost.  Returns the first X-Forwarded-For address that:
     *      1.  Is not a loopback address: 127.0.0.0/8 and ::1/128
     *      2.  Is not itself a trusted address
     *
     * If such an IP address is found, then it will be returned.  Otherwise, RemoteAddr is returned.
     *
     * Note that the X-Forwarded-* headers are insecure and could be spoofed by unauthenticated actors when
     * trustedAddresses includes end-user subnet addresses (i.e. if an end-user could impact the X-Forwarded-*
     * headers), so trustedAddresses must only contain addresses of routers and gateways configured and managed
     * by the MFD and server administrators.
     *
     * @param req the HttpServletRequest being checked
     * @param cm ConfigManager used for `auth.trusted-proxy-addresses`
     * @return the IP address of the client or RemoteAddr if no suitable address found
     */
    public static String getRemoteIP(HttpServletRequest req, ConfigManager cm) {
        String remoteIP = req.getRemoteAddr();
        String xforwarded = StringUtils.trimToNull(req.getHeader("X-Forwarded-For"));
        if (xforwarded != null) {
            List<String> trustedAddresses = cm.getStringList("auth.trusted-proxy-addresses");
            if (!trustedAddresses.isEmpty()) {
                List<String> forwardedIps = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(xforwarded);
                if (IPAddressChecker.isAddressMatchInSet(remoteIP, trustedAddresses)) {
                    ListIterator<String> it = forwardedIps.listIterator(forwardedIps.size());
                    while (it.hasPrevious()) {
                        String ip = it.previous();
                        if (!NetworkUtils.isLoopbackAddress(ip) && !IPAddressChecker.isAddressMatchInSet(ip, trustedAddresses)) {
                            logger.debug("Using x-forwarded-for header to determine remote IP={} (request remote IP={})", ip, remoteIP);
                            remoteIP = ip;
                            break;
                        }
                    }
                }
            }
        }
        return remoteIP;
    }

    /**
     * Checks that Tapestry does not allow GET requests for form submits. This behavior
     * has a security requirement that mitigates clickjacking and CSRF attacks that
     * craft malicious links to submit actions to users.
     * <p>
     * If POST-only form submits are not enabled in the security configuration, then only
     * the pages in PAGES_REQUIRING_SUBMIT_VALIDATION are checked.
     *
     * @param page the page to check for security
     */
    public static void validatePostFormSubmit(IPage page) {
        if (!SecurityConfig.allowPostFormSubmitsOnly()
                && !PAGES_REQUIRING_SUBMIT_VALIDATION.contains(page.getPageName())) {
            return;
        }

        if (isSubmitting(page) && !isPostRequest(page)) {
            logger.debug("Only POST form submits are allowed. Calling page: {} | IP: {}", page.getPageName(),
                    page.getRequestCycle().getRequestContext().getRequest().getRemoteAddr());
            logger.error(ErrorAccessDenied.getGeneralAccessDeniedMsg(page.getRequestCycle()));
            throw new PageRedirectException("ErrorAccessDenied");
        }
    }

    private static boolean isSubmitting(IPage page) {
        return page.getRequestCycle().isRewinding();
    }

    private static boolean isPostRequest(IPage page) {
        javax.servlet.http.HttpServletRequest httpServletRequest = page.getRequestCycle().getRequestContext().getRequest();
        return httpServletRequest.getMethod().equals("POST");
    }

    /**
     * Sanitizes a list of message strings to prevent XSS attacks.
     * <p>
     * This method applies the same protection as {@link #sanitizeHtmlContent(String)} to each
     * message in the list.
     * </p>
     *
     * @param msgs the list of messages to sanitize; may be null
     * @return a new list containing the sanitized messages, or an empty list if the input is null
     */
    @NotNull
    public static List<String> sanitizeMessages(List<String> msgs) {
        if (msgs == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>(msgs.size());
        for (String msg : msgs) {
            result.add(sanitizeHtmlContent(msg));
        }

        return result;
    }

    /**
     * Sanitizes HTML content to prevent XSS attacks by checking for and removing malicious scripts.
     * <p>
     * This method performs several protective actions:
     * <ul>
     *   <li>Removes script blocks, plain or escaped, together with their content</li>
     *   <li>Removes any remaining opening or closing script tags, plain or escaped</li>
     *   <li>Prefixes JavaScript event handlers with the protective prefix "_pc"</li>
     *   <li>If no alphanumeric characters exist then a blank is returned
     * </ul>
     *
     * @param input the string to sanitize; may be null or empty; if size is over MAX_SANITIZATION_LENGTH,
     *              the result will be size limited by truncating and appending '...'
     * @return a sanitized string that is safe for display in HTML context
     */
    public static String sanitizeHtmlContent(String input) {
        if (StringUtils.isBlank(input)) {
            return "";
        }

        String sanitized = input;

        // Truncate overly long inputs
        if (sanitized.length() > MAX_SANITIZATION_LENGTH) {
            sanitized = StringUtils.abbreviate(sanitized, MAX_SANITIZATION_LENGTH);
        }

        // Remove script tags and content
        sanitized = sanitizeScripts(sanitized);

        // Prefix JavaScript event handlers as additional security layer
        sanitized = replacePatternWithPrefix(sanitized, JS_EVENT_PATTERN, PC_PREFIX);

        // Don't return values that don't have any content
        if (!containsAlphanumeric(sanitized)) {
            return "";
        }

        return sanitized;
    }

    private static String sanitizeScripts(String input) {
        input = removeTags(input, "script");
        input = SCRIPT_TAG_PATTERN.matcher(input).replaceAll("");
        input = ESCAPED_SCRIPT_TAG_PATTERN.matcher(input).replaceAll("");
        return input;
    }

    private static String removeTags(String input, String... tagNames) {
        for (String tagName : tagNames) {
            String tagNameUpper = tagName.toUpperCase();
            input = removeTag(input, "<" + tagNameUpper + ">", "</" + tagNameUpper + ">");
            input = removeTag(input, "&LT;" + tagNameUpper + "&GT;", "&LT;/" + tagNameUpper + "&GT;");
        }
        return input;
    }

    private static String removeTag(String input, String openTag, String closeTag) {
        String caseInput = input.toUpperCase();
        String[] contentBetweenTags = StringUtils.substringsBetween(caseInput, openTag, closeTag);
        if (contentBetweenTags != null) {
            for (String content : contentBetweenTags) {
                String fullTag = openTag + content + closeTag;
                int startIndex = caseInput.indexOf(fullTag);
                if (startIndex != -1) {
                    input = input.substring(0, startIndex) + input.substring(startIndex + fullTag.length());
                    caseInput = input.toUpperCase();
                }
            }
        }
        return input;
    }

    private static String replacePatternWithPrefix(String input, Pattern pattern, String replacementPrefix) {
        StringBuilder result = new StringBuilder();
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            matcher.appendReplacement(result, replacementPrefix + matcher.group(0).toUpperCase());
        }
        matcher.appendTail(result);

        return result.toString();
    }

    private static boolean containsAlphanumeric(String input) {
        boolean hasAlphanumeric = false;
        for (char c : input.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                hasAlphanumeric = true;
                break;
            }
        }
        return hasAlphanumeric;
    }
}

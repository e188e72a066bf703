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

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.RedirectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utility functions for operating in a Tapestry context using a web
 * browser.
 */
public final class WebUtils {
    private static final Logger logger = LoggerFactory.getLogger(WebUtils.class);

    /**
     * The value sent in this header must equal the visit's session unique ID.
     */
    private static final String HEADER_CSRF_TOKEN = "X-CSRF-Token";

    /**
     * "[^%]+" needs at least one non-'%' character, so "%%" is never a token. A match consumes
     * both percent signs: in "%a%b%" only "%a%" is examined.
     */
    private static final Pattern CUSTOM_USER_NAV_LINK_REPLACEMENT_REGEX = Pattern
            .compile("%([^%]+)%");
    
    private static final int MAX_EMAIL_LENGTH = 255;
    private static final int HTTP_DEFAULT_PORT = 80;
    private static final int HTTPS_DEFAULT_PORT = 443;

    /**
     * Entries are matched against IPage.getPageName(), so each page's name must equal its class
     * simple name for it to be covered.
     */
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

    /**
     * This class only holds static helpers and is never instantiated.
     */
    private WebUtils() {
    }

    /**
     * Sets the headers that instruct the browser not to cache the response.
     *
     * @param response HTTP servlet response to set the headers on.
     */
    public static void setNoCacheHeaders(HttpServletResponse response) { 
        TapestryWebUtils.setNoCacheHeaders(response);
    }

    public static void redirectToPage(IPage page) {
        // This redirects to the page's own name without an anchor.
        doRedirect(page.getRequestCycle().getRequestContext().getResponse(), page.getPageName(), null);
    }

    public static void redirectToPage(IRequestCycle cycle, String pageName) {
        redirectToPage(cycle, pageName, null);
    }

    public static void redirectToPage(IRequestCycle cycle, String pageName, @Nullable String anchor) {
        logger.debug("Redirecting user to {}. Login info: {}", pageName, cycle.getEngine().getVisit());
        doRedirect(cycle.getRequestContext().getResponse(), pageName, anchor);
    }

    private static void doRedirect(HttpServletResponse resp, String pageName, @Nullable String anchor) {
        setNoCacheHeaders(resp);
        // RedirectException unwinds the Tapestry request cycle. This method and the public
        // redirect methods never return normally.
        throw new RedirectException("/app?service=page/" + pageName + (anchor != null ? "#" + anchor : ""));
    }

    /**
     * Gets a relative URL referencing a specific page
     *
     * @param pageName The name of the page we want a link for
     * @return The relative link
     */
    public static String getPageLinkRelative(String pageName) {
        return "/app?service=page/" + pageName;
    }

    /**
     * Same as {@link #getPageLinkRelative} but builds an absolute URL so it can be used again outside of this
     * application
     *
     * @see #getPageLinkRelative(String)
     */
    public static URL getPageLinkAbsolute(IRequestCycle cycle, String pageName) {
        String pageLinkRelative = getPageLinkRelative(pageName);
        String pageLinkAbsolute = cycle.getRequestContext().getAbsoluteURL(pageLinkRelative);
        try {
            return new URL(pageLinkAbsolute);
        } catch (MalformedURLException murle) {
            // MalformedURLException is rethrown as an unchecked exception that names the page.
            throw new IllegalArgumentException("Couldn't get a link for page: " + pageName);
        }
    }

    public static void redirectToURL(IRequestCycle cycle, String url) {
        logger.debug("Redirecting to {}. Login info: {}", url, cycle.getEngine().getVisit());
        setNoCacheHeaders(cycle.getRequestContext().getResponse());
        throw new RedirectException(url);
    }

    /**
     * Fetch an instance of Tapestry's engine object from the given HTTP request.
     *
     * @param request HTTP request to use.
     * @return Tapestry if present and available in the request; null otherwise.
     */
    public static @Nullable WebEngine getTapestryEngineFromRequest(HttpServletRequest request) {
        // getSession(false) avoids creating a session for requests that have none.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        WebEngine engine = null;
        Enumeration<String> e = session.getAttributeNames();
        // The first WebEngine attribute found is returned. Session attribute order is unspecified,
        // so this assumes at most one engine per session.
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

    public static String contentDispositionAttachmentValue(String fileName) {
        // The "filename*" form carries non-ASCII names. For example, "a b.txt" gives "attachment;
        // filename*=UTF-8''a%20b.txt".
        return "attachment; filename*=UTF-8''" + encodeRfc5987Header(fileName);
    }

    //CHECKSTYLE:OFF
    public static String encodeRfc5987Header(String value) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // For details see RFC 5987, section 3.2.1:
        // attr-char = ALPHA / DIGIT / "!" / "#" / "$" / "&" / "+" / "-" / "." /
        //             "^" / "_" / "`" / "|" / "~"
        // The binary search operation depends on these bytes being in order
        byte[] ALLOWED_BYTES = {
                (byte) '!', (byte) '#', (byte) '$', (byte) '&', (byte) '+', (byte) '-', (byte) '.',
                (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
                (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
                (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K',
                (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
                (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
                (byte) 'Z', (byte) '^', (byte) '_', (byte) '`', (byte) 'a', (byte) 'b', (byte) 'c',
                (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
                (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q',
                (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
                (byte) 'y', (byte) 'z', (byte) '|', (byte) '~'
        };
        // This is only an initial capacity. Each encoded byte takes three characters, so the
        // builder may still grow.
        StringBuilder resSB = new StringBuilder(value.length() * 2);
        for (byte b : value.getBytes(Charsets.UTF_8)) {
            // Only ASCII attr-chars pass through. Non-ASCII UTF-8 bytes are negative as Java bytes
            // and sort below every entry, so they are never found and always get percent-encoded.
            // For example, "résumé.pdf" becomes "r%C3%A9sum%C3%A9.pdf".
            if (Arrays.binarySearch(ALLOWED_BYTES, b) >= 0) {
                resSB.append((char) b);
            } else {
                // Masking with 0xF after the shift keeps the sign bit of negative bytes out of the
                // index. For example, byte 0xC3 (-61) gives digits[0xC] and digits[0x3], which is
                // "C3".
                resSB
                        .append('%')
                        .append(digits[(b >> 4) & 0xF])
                        .append(digits[b & 0xF]);
            }
        }
        return resSB.toString();
    }
    //CHECKSTYLE:ON

    /**
     * Returns whether a given browser identifier string is "compatible" with the non-mobile version of the
     * admin UI. IE5 and IE6 are treated as incompatible.
     *
     * @param request incoming HTTP request.
     * @return true if the given HTTP browser provides the features we need, false otherwise.
     */
    public static boolean isCompatibleBrowserForAdmin(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return isCompatibleBrowserForAdmin(userAgent);
    }

    /**
     * Returns whether a given browser identifier string is "compatible" with the non-mobile version of the
     * admin UI. IE5 and IE6 are treated as incompatible.
     *
     * @param browser the browser identification string to check.
     * @return true if the given HTTP browser provides the features we need, false otherwise.
     */
    public static boolean isCompatibleBrowserForAdmin(String browser) {
        try {
            // Null or blank user agents count as compatible.
            if (StringUtils.isBlank(browser)) {
                return true;
            }
            browser = StringUtils.lowerCase(browser).trim();
            return !(StringUtils.contains(browser, "msie 5") || StringUtils.contains(browser, "msie 6"));

        } catch (Exception stringe) {
            /*
             * Unexpected user agent strings are treated as compatible, so this function errs on the
             * side of allowing access.
             */
            return true;
        }
    }

    /**
     * Returns whether a given browser identifier string is a modern browser that supports
     * slightly more sophisticated features (especially with JavaScript) than the other browsers
     * we support. IE7 to IE10 are treated as not modern.
     *
     * @param request incoming HTTP request.
     * @return true if the given HTTP browser provides the features we need, false otherwise.
     */
    public static boolean isModernBrowser(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return isModernBrowser(userAgent);
    }

    /**
     * Returns whether a given browser identifier string is a modern browser that supports
     * slightly more sophisticated features (especially with JavaScript) than the other browsers
     * we support. IE7 to IE10 are treated as not modern.
     *
     * @param userAgentIn the browser identification string to check.
     * @return true if the given HTTP browser provides the features we need, false otherwise.
     */
    public static boolean isModernBrowser(String userAgentIn) {
        try {
            // Null or blank input becomes "", which contains none of the markers and so counts as
            // modern.
            String userAgent = StringUtils.lowerCase(StringUtils.trimToEmpty(userAgentIn));
            // This must run before the MSIE checks because IE11 may also report an older "msie"
            // version.
            if (StringUtils.contains(userAgent, "trident/7.0")) {
                // IE11 is treated as modern even if it also reports an older MSIE version.
                return true;
            }
            if (!(StringUtils.contains(userAgent, "msie 7") ||
                    StringUtils.contains(userAgent, "msie 8") ||
                    StringUtils.contains(userAgent, "msie 9") ||
                    StringUtils.contains(userAgent, "msie 10"))) {
                return true;
            }
            logger.debug("Detected not modern browser: {}", userAgentIn);
            return false;

        } catch (Exception stringe) {
            /*
             * Unexpected user agent strings are treated as modern, so this function errs on the
             * side of allowing access.
             */
            return true;
        }
    }

    /**
     * Sets the X-UA-Compatible header for IE7 user agents so that the standards mode rendering is used.
     *
     * @param req  HTTP servlet request from the client
     * @param resp HTTP servlet response we're about to send back to the client.
     */
    public static void setIECompatibilityHeaders(HttpServletRequest req, HttpServletResponse resp) {

        final String userAgent = req.getHeader("User-Agent");
        final String userAgentLower = StringUtils.lowerCase(StringUtils.trimToEmpty(userAgent));
        // Only IE7 user agents receive the header; every other browser gets no header.
        if (StringUtils.contains(userAgentLower, "msie 7")) {
            resp.setHeader("X-UA-Compatible", "IE=Edge");
        }
    }

    public static void ensureCompatibleBrowserForAdmin(HttpServletRequest request) {
        if (!isCompatibleBrowserForAdmin(request)) {
            throw new PageRedirectException("IncompatibleBrowser");
        }
    }

    public static boolean isMobileBrowser(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }

        userAgent = userAgent.toLowerCase();
        // All three conditions are required: "mobile", "safari", and either "iphone" or
        // "cfnetwork".
        return userAgent.contains("mobile") && userAgent.contains("safari") &&
                (userAgent.contains("iphone") || userAgent.contains("cfnetwork"));
    }

    public static boolean isFirefox2(String userAgent) {
        // The match is case-sensitive, and null is treated as "".
        return StringUtils.trimToEmpty(userAgent).contains("Firefox/2");
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static URI replacePathInURI(URI url, String newPath) {
        URI newURI;
        try {
            // This constructor quotes characters that are illegal in a path. Scheme, authority,
            // query and fragment are carried over unchanged.
            newURI = new URI(url.getScheme(), url.getUserInfo(), url.getHost(), url.getPort(), newPath,
                    url.getQuery(), url.getFragment());
        } catch (URISyntaxException urise) {
            // this shouldn't ever happen actually.
            newURI = url; // There's nothing else to do, so just return original URI.
        }
        return newURI;
    }

    public static List<UserBorder.NavLink> getCustomNavLinkTemplates(ConfigManager configManager, IRequestCycle cycle) {
        String customLinks = configManager.getLongString("user.web.custom-links", "");
        // Newlines become the "||" separator, so a single split handles both formats. This happens
        // before the blank check, so a value of only newlines still counts as blank.
        customLinks = customLinks.replace("\n", "||"); // newline-separated links are also accepted.
        if (StringUtils.isBlank(customLinks)) {
            return Collections.emptyList();
        }
        List<UserBorder.NavLink> links = Lists.newArrayList();
        for (String customLink : customLinks.split("\\|\\|")) {
            links.add(UserBorder.NavLink.valueOf(customLink, cycle));
        }
        return links;
    }

    public static List<UserBorder.NavLink> getCustomNavLinks(
            User user, ConfigManager configManager, IRequestCycle cycle) {
        String customLinks = configManager.getLongString("user.web.custom-links", "");
        // This is the same separator rule as the template variant. Here each link also has its
        // %...% tokens substituted for the given user.
        customLinks = customLinks.replace("\n", "||"); // newline-separated links are also accepted.
        if (StringUtils.isBlank(customLinks)) {
            return Collections.emptyList();
        }
        List<UserBorder.NavLink> links = Lists.newArrayList();
        for (String customLink : customLinks.split("\\|\\|")) {
            String link = applyLinkTemplateReplacements(
                    customLink, user, cycle.getRequestContext().getRequest());
            links.add(UserBorder.NavLink.valueOf(link, cycle));
        }
        return links;
    }

    /**
     * We search for the following replacement templates.
     * <table>
     * <tr><td>%user%</td><td>present user's username</td></tr>
     * <tr><td>%username%</td><td>present user's username</td></tr>
     * <tr><td>%user_full_name%</td><td>present user's full name if set.</td></tr>
     * <tr><td>%user_id%</td><td>Main ID or PIN number</td></tr>
     * <tr><td>%user_id2%</td><td>Secondary ID or PIN number</td></tr>
     * <tr><td>%user_email%</td><td>User's email address</td></tr>
     * <tr><td>%user_office%</td><td>User's office location</td></tr>
     * <tr><td>%user_department%</td><td>User's department identifier</td></tr>
     * <tr><td>%return_url%</td><td>Return URL</td></tr>
     * </table>
     * <p>
     * Unknown template strings are left as-is. Recognised templates whose value is null are
     * also left as-is. Replacement values are URL encoded.
     * </p>
     *
     * @param linkTemplate the link template we're going to use substitutions in.
     * @param user         the current user we're matching against
     * @param request      current HTTP request.
     * @return a new string with any tokens we recognised replaced with values.
     * @see #getCustomNavLinks(biz.brarorex.pcng.domain.User, biz.brarorex.pcng.service.ConfigManager,
     * org.apache.tapestry.IRequestCycle)
     */
    public static String applyLinkTemplateReplacements(String linkTemplate, User user,
                                                       HttpServletRequest request) {
        Matcher m = CUSTOM_USER_NAV_LINK_REPLACEMENT_REGEX.matcher(linkTemplate);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            // Keys are trimmed and lower-cased, so "% User %" matches the "user" case.
            String key = m.group(1).trim().toLowerCase();
            String value = null;
            switch (key) {
                case "user":
                case "username":
                    value = user.getUserName();
                    break;
                case "user_full_name":
                    value = user.getFullName();
                    break;
                case "user_id":
                    value = user.getCardNumber();
                    break;
                case "user_id2":
                    value = user.getCardNumber2();
                    break;
                case "user_email":
                    value = user.getEmail();
                    break;
                case "user_office":
                    value = user.getOffice();
                    break;
                case "user_department":
                    value = user.getDepartment();
                    break;
                case "return_url":
                    // The port is always included explicitly, even 80 or 443, so the return link
                    // targets exactly the host and port this request came in on.
                    value = request.getScheme() + "://" + request.getServerName() + ":"
                            + request.getServerPort() + "/app?service=page/UserSummary";
                    break;
                default:
                    break;
            }
            if (value == null) {
                // Unknown keys are re-inserted with the untrimmed, original-case token text.
                // Because URL encoding is skipped here, this text can still hold a backslash or
                // '$' and needs the escaping below.
                value = "%" + m.group(1) + "%"; // leave as is since we don't recognise it.
            } else {
                // URL encode to ensure argument is safe to use as part of a URL.
                value = URLEncoder.encode(value, Charsets.UTF_8);
            }
            // appendReplacement treats backslash and '$' as escape and group-reference characters.
            // Both must be escaped so the value is inserted literally. Escaping the backslash has
            // to come first, or the backslashes added for '$' would be doubled.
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

    /**
     * Used to safely escape strings for use in single-quoted JavaScript. This handles
     * backslashes, single quotes and line breaks.
     *
     * @param string to be escaped into data that can be embedded in a single quoted JavaScript string
     * @return string that is Javascript safe
     */
    public static String escapeForSingleQuotedJSString(String string) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled. CR is dropped and LF becomes the two-character "\n", so CRLF ends up as a
        // single "\n".
        return StringUtils.replace(string, "\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "\\n");
    }

    /**
     * Wrapper around {@link URLEncoder#encode(String, java.nio.charset.Charset)} using UTF-8.
     *
     * @param string to be escaped into string that can be embedded in a querystring
     * @return string that is URLEncoded with UTF-8.
     */
    public static String urlEncodeUtf8(String string) {
        return URLEncoder.encode(string, Charsets.UTF_8);
    }

    /**
     * Validates that the user is authenticated and that their session hasn't timed out for admin UI API
     * calls. Also sets the locale attribute of the request to the session's locale.
     *
     * @param request          HTTP request
     * @param response         HTTP servlet response for the current request
     * @param performCSRFCheck whether the CSRF token header of the request should be checked.
     * @throws javax.ws.rs.WebApplicationException on auth failures
     */
    public static void validateAdminUISecurityAndConfigureRequest(
            HttpServletRequest request, HttpServletResponse response, boolean performCSRFCheck) {
        validateSecurityAndConfigureRequest(request, response, performCSRFCheck, true);
    }

    /**
     * Validates that the user is authenticated and that their session hasn't timed out for user or admin UI API
     * calls. Also sets the locale attribute of the request to the session's locale.
     *
     * @param request          HTTP request
     * @param response         HTTP servlet response for the current request
     * @param performCSRFCheck whether the CSRF token header of the request should be checked.
     * @throws javax.ws.rs.WebApplicationException on auth failures
     */
    public static void validateSecurityAndConfigureRequest(
            HttpServletRequest request, HttpServletResponse response, boolean performCSRFCheck) {
        validateSecurityAndConfigureRequest(request, response, performCSRFCheck, false);
    }

    /**
     * Validates that the user is authenticated and that their session hasn't timed out for user or admin UI API
     * calls. Also sets the locale attribute of the request to the session's locale.
     *
     * @param request                  HTTP request
     * @param response                 HTTP servlet response for the current request
     * @param performCSRFCheck         whether the CSRF token header of the request should be checked.
     * @param verifyLoginTypeIsAdmin   Require that can only be used within the Admin UI session.
     * @throws javax.ws.rs.WebApplicationException on auth failures
     */
    private static void validateSecurityAndConfigureRequest(
            HttpServletRequest request, HttpServletResponse response, boolean performCSRFCheck,
            boolean verifyLoginTypeIsAdmin) {
        // No-cache headers are set before any check, so 401 and 403 responses carry them too.
        setNoCacheHeaders(response);
        WebEngine engine = WebUtils.getTapestryEngineFromRequest(request);
        if (engine == null) {
            logger.debug("Denying request, no valid tapestry session: {}", request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        Visit visit = engine.getVisit();
        // A missing visit and a visit that is not logged in are both treated as unauthenticated
        // (401).
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request, not logged in: {}", request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        } else if (performCSRFCheck) {
            checkCSRFToken(request, visit);
        }
        // This is checked after CSRF, so a user-type session with a bad token gets 401 rather than
        // 403. Only LoginType.User is refused; any other login type may make admin calls.
        if (verifyLoginTypeIsAdmin && visit.getLoginType() == LoginType.User) {
            // A user login session is not allowed to make admin UI calls.
            logger.debug("Denying request for user login type: {}", request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // This is reached only after every check passes. The "locale" request attribute is
        // therefore set only for accepted requests.
        Locale l = engine.getLocale();
        request.setAttribute("locale", l);
    }

    private static void checkCSRFToken(HttpServletRequest request, Visit visit) {
        // A missing header yields null, which never equals the session ID, so the request is
        // rejected. The comparison is exact and case-sensitive.
        if (!(visit.getSessionUniqueID().equals(
                request.getHeader(HEADER_CSRF_TOKEN)))) {
            logger.debug("Denying request, CSRF token in request didn't match value in user's "
                    + "session. Request from: {}", request.getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }

    public static String buildSslRedirectUrl(HttpServletRequest req) {
        ServerConfig serverConfig = ServerConfig.getInstance();

        // The configured SSL port is used unless HTTPS is also offered on 443, in which case 443
        // wins.
        String securePort = String.valueOf(ServerConfig.getInstance().getServerSslPort());
        if (serverConfig.getOfferHTTPSOnPort443()) {
            securePort = String.valueOf(HTTPS_DEFAULT_PORT);
        }
        String queryStringTrimmed = StringUtils.trimToEmpty(req.getQueryString());
        // The host comes from the request, while the port comes from server config rather than the
        // request.
        return "https://" + req.getServerName() + ":" + securePort + req.getRequestURI() + "?"
                + queryStringTrimmed;
    }

    /**
     * Validate that we have read access to a user. The session must be logged in and the
     * authentication manager must grant the logged in user read access to the target user.
     *
     * @param visit webService visit context to validate before granting read access.
     * @throws javax.ws.rs.WebApplicationException on authentication failure or lack of permission.
     */
    public static void assertReadAccessToUser(@Nullable Visit visit, String targetUsername,
                                              AuthenticationManager authenticationManager)
            throws WebApplicationException {
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request from unauthenticated session to read user {}", targetUsername);
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        String actorUsername = visit.getUserName();
        assertReadAccessToUser(visit.getLoginType(), actorUsername, targetUsername, authenticationManager);
    }

    /**
     * Validate that we have read access to a user, as decided by the authentication manager.
     *
     * @param actorUsername username of the user attempting read access.
     * @throws javax.ws.rs.WebApplicationException on lack of permission.
     */
    public static void assertReadAccessToUser(LoginType loginType, String actorUsername,
                                              String targetUsername, AuthenticationManager authenticationManager)
            throws WebApplicationException {

        if (!authenticationManager.userHasReadAccessToUser(loginType, actorUsername, targetUsername)) {
            logger.debug("Denying request from user {} to read user {}", actorUsername, targetUsername);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Validate that we have write access to an entity.
     *
     * @param visit webService visit context to validate before granting write access.
     * @throws javax.ws.rs.WebApplicationException on authentication failure or lack of permission.
     */
    public static void assertWriteAccessToUser(@Nullable Visit visit,
                                               HttpServletRequest httpRequest, String targetUsername,
                                               AuthenticationManager authenticationManager)
            throws WebApplicationException {
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request with no login session");
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        String actorUsername = visit.getUserName();
        // Writes always require the CSRF header, unlike the read checks, which never look at it.
        // The token is checked before the permission lookup.
        checkCSRFToken(httpRequest, visit);
        assertWriteAccessToUser(actorUsername, targetUsername, authenticationManager);
    }

    /**
     * Validate that we have write access to an entity.
     *
     * @param actorUsername username of the user attempting write access.
     * @throws javax.ws.rs.WebApplicationException on lack of permission.
     */
    private static void assertWriteAccessToUser(String actorUsername, String targetUsername,
                                                AuthenticationManager authenticationManager)
            throws WebApplicationException {
        if (!authenticationManager.userHasWriteAccessToUser(actorUsername, targetUsername)) {
            logger.debug("Denying request from user {} to write to user {}", actorUsername, targetUsername);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Validate that a given visit has a particular level of access
     * permission.
     *
     * @param visit containing login identifier
     * @param accessRights array of rights being checked
     * @throws javax.ws.rs.WebApplicationException on authentication failure or lack of permission.
     */
    public static void assertAccessRights(@Nullable Visit visit, AccessRight... accessRights) throws WebApplicationException {
        // 401 means there is no authenticated session, while 403 further down means logged in but
        // lacking a right. Callers rely on this distinction.
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request from unauthenticated session for access rights {}", Arrays.toString(accessRights));
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        // Every listed right is required. With no rights passed, only a logged-in session is
        // needed.
        for (AccessRight accessRight : accessRights) {
            if (!visit.getAccessRights().hasAccessRight(accessRight)) {
                logger.debug("Denying request from user \"{}\" for access right {}", visit.getUserName(), accessRight);
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
    }

    /**
     * Normalise an a user entered email address. There are two cases, blank
     * (empty) email addresses for users and actual user entered email addresses.
     * Normalising empty strings to null means we don't end up with weird differences
     * between null and empty string.
     *
     * @param unnormalizedEmail unnormalizedEmail as entered.
     * @return new string which is null-safe and normalised or null if all of the string was whitespace
     * @throws IllegalArgumentException if the normalised address is longer than 255 characters
     */
    public static @Nullable String normalizeEmail(@Nullable String unnormalizedEmail)
            throws IllegalArgumentException {
        if (unnormalizedEmail == null) {
            return null;
        }
        // The address is trimmed of Unicode whitespace and lower-cased with Locale.US, so the
        // result does not depend on the server's default locale. An empty result becomes null.
        String normalizedEmail = Strings.emptyToNull(CharMatcher.whitespace().trimFrom(unnormalizedEmail).toLowerCase(
                Locale.US));
        // The length limit applies after trimming. For example, 250 characters padded with 20
        // spaces is accepted.
        if (normalizedEmail != null && normalizedEmail.length() > MAX_EMAIL_LENGTH) {
            throw new IllegalArgumentException("Email addresses must not be longer than " + MAX_EMAIL_LENGTH
                    + " characters");
        }
        return normalizedEmail;
    }

    /**
     * Verify validity of an email address as entered by a user.
     * This might look like a pointless wrapper method, but is useful in hiding the
     * gory details of the required library.
     */
    public static boolean isValidEmailAddress(String email) {
        // This method does not trim, so the limit applies to the raw string. The length check runs
        // before any parsing.
        if (email.length() > MAX_EMAIL_LENGTH) {
            return false;
        }
        try {
            // validate() applies the address syntax checks. Any AddressException means the address
            // is invalid rather than a failure of this method.
            new InternetAddress(email).validate();
            return true;
        } catch (AddressException ae) {
            return false;
        }
    }

    /**
     * Produces a URL leading to the root of the web application.
     */
    public static String getBaseUrl(HttpServletRequest req) {
        // The request's scheme, host and port are used as-is, so the port appears even when it is
        // the default.
        return UriBuilder.fromPath("/")
                .scheme(req.getScheme())
                .host(req.getServerName())
                .port(req.getServerPort()).build().toString();
    }

    /**
     * @return either an IP address or hostname actually configured for this server - not the
     * server name configured on a port binding. This is set to the IP or host name in which we want
     * any client embedded software to contact us on.
     * @see biz.brarorex.pcng.util.NetworkUtils#getIpAddress() for a method which guesses this.
     */
    public static @Nullable String getServerAddressUserFacing(ConfigManager cm) {
        // A blank setting falls back to NetworkUtils' guess. The result may then be null.
        String address = cm.getString("system.network-address.user-facing", "");
        if (StringUtils.isBlank(address)) {
            address = NetworkUtils.getIpAddress();
        }
        return address;
    }


    /**
     * Return the best guess of our user facing network address and URI information so that
     * we can embed this in links for the benefit of client software that we deploy onto user's
     * computers.
     *
     * This doesn't return an absolute (a fully formed URI complete with hostname etc), but rather
     * a {@link javax.ws.rs.core.UriBuilder} instance that can then be used with relative URLs properly.
     *
     * @param cm provide config manager so we can look up the appropriate address
     * @return UriBuilder which can be appended to with e.g.,
     * {@link javax.ws.rs.core.UriBuilder#path}
     */
    public static UriBuilder getServerBaseUrlUserFacing(ConfigManager cm) {
        String address = getServerAddressUserFacing(cm);
        boolean ssl = cm.getBoolean("client.config.use-ssl", false);
        // The redirect port is the default. A positive user-facing port overrides it, and zero or
        // negative values keep the default.
        int port = ServerConfig.getInstance().getRedirectPort(ssl);
        if (ssl) {
            int userFacingPort = cm.getInteger("system.network-port-https.user-facing");
            if (userFacingPort == HTTPS_DEFAULT_PORT) {
                // -1 leaves the default port out of the URI.
                port = -1;
            }  else if (userFacingPort > 0) {
                port = userFacingPort;
            }
        }  else {
            int userFacingPort = cm.getInteger("system.network-port-http.user-facing");
            if (userFacingPort == HTTP_DEFAULT_PORT) {
                // -1 leaves the default port out of the URI.
                port = -1;
            }  else if (userFacingPort > 0) {
                port = userFacingPort;
            }
        }
        return UriBuilder.fromPath("/")
                .scheme(ssl ? "https" : "http")
                .host(address)
                .port(port);
    }

    /**
     * Return a URI for the configured primary server.
     *
     * @param useSSL whether we want an SSL or non-SSL based URI
     * @return UriBuilder for the primary server installation.
     */
    public static UriBuilder getPrimaryServerBaseUrl(boolean useSSL) {
        ServerConfig serverConfig = ServerConfig.getInstance();
        int port = serverConfig.getPrimaryServerPort();
        int sslPort = serverConfig.getPrimaryServerSslPort();
        String primaryServerAddress = serverConfig.getPrimaryServerAddress();
        return getServerBaseUrl(primaryServerAddress, port, sslPort, useSSL);
    }

    /**
     * Builds the base URL of a server. Falls back to plain HTTP if SSL is requested but no
     * SSL port is configured.
     *
     * @param serverAddress IP or hostname identifying the server we want to contact
     * @param port          port number of the standard non-SSL Service API
     * @param sslPort       port number of the SSL Service API
     * @param useSSL        true if we should attempt to use SSL port and protocol.
     * @return a UriBuilder instance leading to the web application root of the server entity
     * we wish to contact.
     */
    public static UriBuilder getServerBaseUrl(String serverAddress, int port, int sslPort,
                                              boolean useSSL) {
        if (useSSL) {
            // An SSL port of 0 means none is configured. The result then falls back to http on the
            // plain port instead of failing.
            if (sslPort != 0) {
                port = sslPort;
            } else {
                logger.info("Using plain HTTP connection as server SSL port is not configured");
                useSSL = false;
            }
        }
        return UriBuilder.fromPath("/")
                .scheme(useSSL ? "https" : "http")
                .host(serverAddress)
                .port(port);
    }

    /**
     * @param req the current servlet request.
     * @param cm  {@link biz.brarorex.pcng.service.ConfigManager} instance to consult for given property.
     * @return IP address of the remote "user" as a string. This method will take into account the
     * x-forwarded-for header when checking trusted addresses.
     */
    public static String getRemoteIP(HttpServletRequest req, ConfigManager cm) {
        String remoteIP = req.getRemoteAddr();
        String xforwarded = StringUtils.trimToNull(req.getHeader("X-Forwarded-For"));
        if (xforwarded != null) {
            List<String> trustedAddresses = cm.getStringList("auth.trusted-proxy-addresses");
            // With no trusted proxies configured, X-Forwarded-For is ignored entirely.
            if (!trustedAddresses.isEmpty()) {
                List<String> forwardedIps = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(
                        xforwarded);
                // The header is only honoured when the direct peer is itself a trusted proxy.
                // Otherwise the request's own remote address is returned whatever the header says.
                if (IPAddressChecker.isAddressMatchInSet(remoteIP, trustedAddresses)) {
                    ListIterator<String> it = forwardedIps.listIterator(forwardedIps.size());
                    // If every forwarded entry is loopback or trusted, nothing is chosen and the
                    // direct peer's address is kept.
                    while (it.hasPrevious()) {
                        String ip = it.previous();
                        if ((!NetworkUtils.isLoopbackAddress(ip)) && (!IPAddressChecker.isAddressMatchInSet(ip, trustedAddresses))) {
                            logger.debug(
                                    "Using x-forwarded-for header to determine remote IP={} (request remote IP={})",
                                    ip, remoteIP);
                            remoteIP = ip;
                            break;
                        }
                    }
                }
            }
        }
        return remoteIP;
    }

    public static void validatePostFormSubmit(IPage page) {
        // POST-only is enforced when the global setting is on, or when the page is listed here.
        // Listed pages are protected even with the setting off.
        if (!SecurityConfig.allowPostFormSubmitsOnly() && !PAGES_REQUIRING_SUBMIT_VALIDATION.contains(page.getPageName())) {
            return;
        }
        // Render requests are not rewinding and pass through. Only a form submit (rewind) that is
        // not a POST is refused.
        if (!isSubmitting(page) || isPostRequest(page)) {
            return;
        }
        logger.debug("Only POST form submits are allowed. Calling page: {} | IP: {}",
                page.getPageName(), page.getRequestCycle().getRequestContext().getRequest().getRemoteAddr());
        logger.error(ErrorAccessDenied.getGeneralAccessDeniedMsg(page.getRequestCycle()));
        throw new PageRedirectException("ErrorAccessDenied");
    }

    private static boolean isSubmitting(IPage page) {
        return page.getRequestCycle().isRewinding();
    }

    private static boolean isPostRequest(IPage page) {
        // The method name is compared case-sensitively to "POST".
        return page.getRequestCycle().getRequestContext()
                .getRequest().getMethod().equals("POST");
    }

}

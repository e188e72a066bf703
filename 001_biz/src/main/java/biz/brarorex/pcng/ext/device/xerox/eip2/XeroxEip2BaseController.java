/*
 * Shared base for the EIP2 device controllers. JAX-RS injects the servlet context and current
 * request, and from these it reaches Spring beans (the device API plus config and locale managers)
 * and reads request headers. It resolves the user's locale, the device's login session and
 * username, the logo path, whether the screen is small and which icon size to serve. It also
 * offers helpers that start an XML document and write escaped elements, which subclasses use to
 * build responses after checking isUserLoggedIn.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class XeroxEip2BaseController {

    private static final Logger logger = LoggerFactory.getLogger(XeroxEip2BaseController.class);
    /**
     * Matches "WIDTHxHEIGHT" in either letter case anywhere in a header, e.g. "800X480", capturing
     * width and height.
     */
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("(\\d+)X(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Must stay in descending order: getIconSize takes the first size not larger than the request,
     * and the last entry is the fallback.
     */
    private static final List<Integer> ICON_SIZES = ImmutableList.of(128, 96, 48, 32);

    protected static final String ICON_SIZE_REQUEST_HEADER = "uistyle-servicehome-iconsize";
    protected static final String APPLICATION_CANVAS_REQUEST_HEADER = "application-canvas";

    /**
     * Injected per request by JAX-RS; setHttpRequest can supply the request instead.
     */
    @Context
    protected ServletContext _servletContext;
    @Context
    protected HttpServletRequest _httpRequest;
    protected static final String ROOT_PATH = "/device/xerox/eip2";
    private static final String CUSTOM_LOGO = "device/xerox/eip2/logo.png";

    protected WebApplicationContext getContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    protected ApplicationInfo getApplicationInfo() {
        return ApplicationInfo.getInstance();
    }

    /**
     * Looked up from the Spring web context on every call rather than cached.
     */
    protected ExtDeviceAPI getExtDeviceIntegrationAPI() {
        return getContext().getBean(ExtDeviceAPI.class);
    }

    /**
     * Resolution order: the device's locale-override config, then the request locale, then the
     * system default locale manager, then the JVM default.
     */
    protected Locale getUserLocale(long deviceId) {
        Locale userLocale = null;

        String lang = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.locale-override");
        if (StringUtils.isNotBlank(lang)) {
            // An override such as "fr" yields a language-only locale with no country.
            userLocale = new Locale(lang);
            logger.debug("Using configured locale: " + userLocale);
        } else {
            userLocale = _httpRequest.getLocale();

            if (userLocale == null) {
                userLocale = getSystemDefaultLocaleManager().getDefaultLocale();

                if (userLocale == null) {
                    userLocale = Locale.getDefault();
                    logger.debug("Using default locale: " + userLocale);
                } else {
                    logger.debug("Using system default locale: " + userLocale);
                }
            } else {
                logger.debug("Using http request locale: " + userLocale);
            }
        }
        return userLocale;
    }

    /**
     * Returns null when the xeroxConvAuthManager service is not available or has no session;
     * callers treat null as nobody logged in.
     */
    protected ConvAuthSession getSession(long deviceId) {
        XeroxConvAuthManager convAuthMgr = (XeroxConvAuthManager) getExtDeviceIntegrationAPI().getService("xeroxConvAuthManager");
        if (convAuthMgr != null) {
            return convAuthMgr.getSession(deviceId);
        }
        return null;
    }

    protected void setUserAccountSelectionFromCurrentSession(long deviceId) {
        XeroxConvAuthManager convAuthMgr = (XeroxConvAuthManager) getExtDeviceIntegrationAPI().getService("xeroxConvAuthManager");
        if (convAuthMgr != null) {
            convAuthMgr.setJobAccountInfoForUserFromCurrentSession(deviceId);
        }
    }

    /**
     * Returns an empty string, not null, when there is no session.
     */
    protected String getUsername(long deviceId) {
        String username = "";
        ConvAuthSession session = getSession(deviceId);
        if (session != null) {
            username = session.getUserName();
        }
        return username;
    }

    protected boolean isUserLoggedIn(long deviceId, String userName) {
        ConvAuthSession session = getSession(deviceId);
        // The login must be Completed and the names must match exactly; StringUtils.equals treats
        // two nulls as equal.
        if (session != null && session.getLoginState() == ConvAuthSession.LoginState.Completed) {
            return StringUtils.equals(userName, session.getUserName());
        }
        return false;
    }

    protected String getLogoPath() {
        // A logo.png placed in the custom web directory replaces the bundled logo.
        return (CustomContent.fileExistsInWebDir(CUSTOM_LOGO)) ? "/custom/" + CUSTOM_LOGO : ROOT_PATH + "/img/logo.png";
    }

    protected boolean getIsSmallScreen() {
        String achdr = _httpRequest.getHeader(APPLICATION_CANVAS_REQUEST_HEADER);
        if (StringUtils.isNotBlank(achdr)) {
            final Matcher m = DIMENSION_PATTERN.matcher(achdr);
            if (m.find()) {
                // Only the width is checked: "640x480" counts as small and "800x480" does not; a
                // missing or unmatched header counts as not small.
                return Integer.parseInt(m.group(1)) < 700;
            }
        }
        return false;
    }

    protected String getIconSize() {
        int iconSize = Optional.ofNullable(_httpRequest.getHeader(ICON_SIZE_REQUEST_HEADER))
                .map(DIMENSION_PATTERN::matcher)
                .filter(Matcher::find)
                .map(m -> {
                    // The smaller side picks the size: "100x120" gives 100, and the first entry
                    // not above it is 96. For "24x24" no entry fits, so the null empties the
                    // Optional and the fallback 32 applies, as it does for a missing or unmatched
                    // header.
                    int requestSize = Math.min(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                    return ICON_SIZES.stream()
                            .filter(size -> requestSize >= size)
                            .findFirst()
                            .orElse(null);
                })
                .orElse(ICON_SIZES.get(ICON_SIZES.size() - 1));
        return Integer.toString(iconSize);
    }

    protected StringBuilder createXmlStringBuilder() {
        // Starts every XML response with the UTF-8 declaration; callers append the root element.
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    }

    protected void writeElementString(StringBuilder sb, String tagname, String value) {
        sb.append("<" + tagname + ">");
        // Escaping the value keeps characters such as & and < in document names or usernames from
        // breaking the XML.
        sb.append(StringEscapeUtils.escapeXml(value));
        sb.append("</" + tagname + ">");
    }

    protected ConfigManager getConfigManager() {
        return (ConfigManager) getContext().getBean("configManager");
    }

    protected SystemDefaultLocaleManager getSystemDefaultLocaleManager() {
        return (SystemDefaultLocaleManager) getContext().getBean("systemDefaultLocaleManager");
    }

    /**
     * Lets code in this package set the request that locale, header and screen-size lookups read.
     */
    void setHttpRequest(HttpServletRequest httpRequest) {
        this._httpRequest = httpRequest;
    }
}

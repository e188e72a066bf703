/*
 * Base class for JAX-RS controllers that serve a device's embedded web UI. The container injects
 * the servlet context and the current request. Helpers use them to fetch Spring beans, resolve the
 * user's locale and login session for a device id, read the device headers that give screen width
 * and icon size, and build small XML responses. Helpers that use the injected fields work only
 * while a request is being handled.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class XeroxEip2BaseController {

    @Context
    protected ServletContext _servletContext;

    @Context
    protected HttpServletRequest _httpRequest;

    /**
     * Base path of this integration's web resources.
     */
    protected static final String ROOT_PATH = "/device/xerox/eip2";

    /**
     * Path of an optional custom logo, relative to the custom content area.
     */
    private static final String CUSTOM_LOGO = "device/xerox/eip2/logo.png";

    protected WebApplicationContext getContext() {

        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);

    }

    protected ApplicationInfo getApplicationInfo() {

        return ApplicationInfo.getInstance();
    }

    protected ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {

        return (ExtDeviceIntegrationAPI) getContext().getBean("extDeviceIntegrationAPI");
    }

    /**
     * Tries four sources in order: the device's locale-override setting, then the request locale,
     * then the system default, then the JVM default. The override is read as a language code, so
     * "fr" gives French with no country.
     */
    protected Locale getUserLocale(long deviceId) {

        Locale userLocale = null;

        // Getting locale for xerox-eip2
        final String lang = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId,
                "ext-device.xerox.locale-override");

        if (StringUtils.isNotBlank(lang)) {
            userLocale = new Locale(lang);
        } else {
            userLocale = _httpRequest.getLocale();
            if (userLocale == null) {
                userLocale = getSystemManager().getDefaultLocale();
                if (userLocale == null) {
                    userLocale = Locale.getDefault();
                }
            }
        }

        return userLocale;
    }

    /**
     * Returns null when the conversation-auth manager service is not available; otherwise it
     * returns whatever the manager holds for that device.
     */
    protected ConvAuthSession getSession(long deviceId) {

        final XeroxConvAuthManager convAuthMgr = (XeroxConvAuthManager) getExtDeviceIntegrationAPI()
                .getService(
                        "xeroxConvAuthManager");

        if (convAuthMgr != null) {
            return convAuthMgr.getSession(deviceId);
        }

        return null;
    }

    /**
     * Returns an empty string, not null, when the device has no session.
     */
    protected String getUsername(long deviceId) {

        String username = "";
        final ConvAuthSession session = getSession(deviceId);

        if (session != null) {
            username = session.getUserName();
        }

        return username;
    }

    /**
     * True only when the session has completed login and its user name equals the given one
     * exactly; case matters, and two nulls count as equal.
     */
    protected boolean isUserLoggedIn(long deviceId, String userName) {
        final ConvAuthSession session = getSession(deviceId);

        if (session != null && session.getLoginState() == ConvAuthSession.LoginState.Completed) {
            return StringUtils.equals(userName, session.getUserName());
        }

        return false;
    }

    /**
     * A custom logo, when present, replaces the built-in one.
     */
    protected String getLogoPath() {
        if (CustomContent.fileExists(CUSTOM_LOGO)) {
            return "/custom/" + CUSTOM_LOGO;
        } else {
            return "/device/xerox/eip2/img/logo.png";
        }
    }

    /**
     * The header looks like "640X480", and the first number is read as the width. "640X480" gives
     * true and "800X480" gives false. A missing header, text with no such pattern, or a width too
     * large for an int also gives false.
     */
    protected boolean getIsSmallScreen() {
        final String achdr = _httpRequest.getHeader("application-canvas");
        if (StringUtils.isNotBlank(achdr)) {
            final Pattern p = Pattern.compile("(\\d+)X(\\d+)");
            final Matcher m = p.matcher(achdr);
            if (m.find()) {
                try {
                    return Integer.parseInt(m.group(1)) < 700;
                } catch (final NumberFormatException nfe) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Only exact header values select a larger size; anything else, including a missing header,
     * keeps the default of 32.
     */
    protected String getIconSize() {
        String size = "32";
        final String hdr = _httpRequest.getHeader("uistyle-servicehome-iconsize");
        if (StringUtils.equals("48X48", hdr)) {
            size = "48";
        } else if (StringUtils.equals("96X96", hdr)) {
            size = "96";
        } else if (StringUtils.equals("128X128", hdr)) {
            size = "128";
        }

        return size;
    }

    /**
     * Starts the document with a UTF-8 XML declaration and a newline, ready for writeElementString
     * calls.
     */
    protected StringBuilder createXmlStringBuilder() {

        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    }

    /**
     * The value is XML-escaped but the tag name is not, so callers must pass a valid element name.
     * A null value is appended as the text "null".
     */
    protected void writeElementString(StringBuilder sb, String tagname, String value) {

        sb.append("<" + tagname + ">");

        sb.append(StringEscapeUtils.escapeXml(value));

        sb.append("</" + tagname + ">");

    }

    protected ConfigManager getConfigManager() {
        return (ConfigManager) getContext().getBean("configManager");
    }

    protected SystemManager getSystemManager() {
        return (SystemManager) getContext().getBean("systemManager");
    }

}

/*
 * Wraps pages shown on a Toshiba device's panel browser in a shared frame. Before each render it
 * finds the login session for the client IP address, may switch the locale and redirect, and reads
 * the screen size from the User-Agent header. The template getters then work out the header
 * colours, font, logo path, content height and login messages from that session and that
 * resolution. Status, error and warning messages come from the enclosing page and are cleared once
 * the frame has rendered.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager.ToshibaLoginSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.pages.ToshibaHome;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.components.Block;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class ToshibaBorder extends BaseComponent implements
        PageRenderListener {
    private static final Log logger = LogFactory.getLog(ToshibaBorder.class);

    /**
     * Starts at 800x480 and is replaced on each pageBeginRender that does not redirect;
     * getContentHeight reads it through getScreenResolution.
     */
    private int[] _resolution = {800, 480};

    /**
     * Relative path used both to check for a custom file and to build the "/custom/" URL in
     * getLogoPath.
     */
    static final String CUSTOM_LOGO_PATH = "device/toshiba/header-logo.png";

    public abstract String getButtonBlockName();

    public abstract ToshibaLoginSession getSession();

    public abstract void setSession(ToshibaLoginSession asession);

    public abstract Locale getLocaleOverride();

    public abstract void setLocaleOverride(Locale aLocale);

    public abstract ToshibaDeviceManager getToshibaDeviceManager();

    public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

    /**
     * Sets no-cache headers, then looks up the session by remote address and stores it with
     * setSession, so the later getters reuse it without another lookup.
     */
    public void pageBeginRender(PageEvent event) {
        final HttpServletRequest request = event.getRequestCycle()
                .getRequestContext().getRequest();
        final HttpServletResponse response = event.getRequestCycle()
                .getRequestContext().getResponse();
        WebUtils.setNoCacheHeaders(response);

        ToshibaLoginSession session = getToshibaDeviceManager()
                .getToshibaLoginSession(request.getRemoteAddr());

        if (session == null) {
            logger.debug("Viewing Toshiba page with no current login session. IP: "
                    + request.getRemoteAddr());
        } else {
            logger.debug("Toshiba session: " + session);
        }

        setSession(session);

        // The locale is changed only on ToshibaHome, only with a session, and never while the
        // cycle is rewinding.
        if (!event.getRequestCycle().isRewinding() && session != null
                && getPage() instanceof ToshibaHome) {
            final Locale old = getPage().getLocale();
            final String v = getToshibaDeviceManager().getDeviceConfig(
                    session.getDeviceId(), "locale-override");
            final Locale newLocale;
            // A blank value or "DEFAULT" falls back to the JVM default locale.
            if (StringUtils.isBlank(v) || "DEFAULT".equals(v)) {
                newLocale = Locale.getDefault();
            } else {
                // "fr_CA" gives Locale("fr","CA") and "de" gives Locale("de"); "en_US_POSIX" has
                // three parts, so only language and country are kept.
                String[] parts = v.split("_");
                if (parts.length >= 2) {
                    newLocale = new Locale(parts[0], parts[1]);
                } else {
                    newLocale = new Locale(v);
                }
            }
            if (!old.equals(newLocale)) {
                logger
                        .debug("Need to change locale, so force page to reload. Old: "
                                + old + " New: " + newLocale);
                // The engine locale is set even when no redirect follows because the override
                // already matches.
                getPage().getEngine().setLocale(newLocale);
                // Redirect only once per new locale so the page reloads with it
                if (!newLocale.equals(getLocaleOverride())) {
                    setLocaleOverride(newLocale);
                    // The time parameter makes each redirect URL unique. Throwing ends this
                    // render, so _resolution is not updated on this pass.
                    throw new RedirectException("/device/toshiba/?time="
                            + System.currentTimeMillis());
                }
            }
        }
        _resolution = getScreenResolution(request);
    }

    public String getContentHeight() {
        final int[] res = getScreenResolution();
        // Only the height counts here: 480 gives "365px", and 600 or more gives "490px".
        if (res[1] < 600) {
            return "365px";
        } else {
            return "490px";
        }
    }

    public String getCssFont() {
        final String lang = StringUtils.trimToEmpty(getPage().getLocale()
                .getLanguage()).toLowerCase();
        // Compares the trimmed, lowercased language, so "JA" and "ja" both select unifont.
        if (lang.equals("ja") || lang.equals("zh")) {
            return "unifont";
        }
        return "helvetica";
    }

    public boolean isOlderDevice() {
        final String userAgent = getPage().getRequestCycle().getRequestContext().getRequest().getHeader("User-Agent");
        // A missing User-Agent header counts as a newer device.
        return userAgent != null && userAgent.contains("Konqueror");
    }

    public boolean isUseCustomLogo() {
        return CustomContent.fileExists(CUSTOM_LOGO_PATH);
    }

    /**
     * Order of choice: the custom uploaded logo, then the older-device image, then the default
     * image.
     */
    public String getLogoPath() {
        if (CustomContent.fileExists(CUSTOM_LOGO_PATH)) {
            return "/custom/" + CUSTOM_LOGO_PATH;
        }
        if (isOlderDevice()) {
            return "/images/device/toshiba/header-logo-eb3.png";
        }
        return "/images/device/toshiba/header-logo.png";
    }

    public Block getButtonBlock() {
        final String name = getButtonBlockName();
        // A blank name returns null. Any other name must belong to a page component that is a
        // Block, or the cast throws.
        if (StringUtils.isBlank(name)) {
            return null;
        }
        return (Block) getPage().getComponent(name);
    }

    public String getHeaderFontColor() {
        final String DEFAULT = "white";
        // Without a session, or when the device's "header-font-color" value is blank or "DEFAULT",
        // the colour is white; any other value is returned unchanged.
        if (getSession() == null) {
            return DEFAULT;
        }
        final String v = getToshibaDeviceManager().getDeviceConfig(
                getSession().getDeviceId(), "header-font-color");
        if (StringUtils.isBlank(v) || "DEFAULT".equals(v)) {
            return DEFAULT;
        }
        return v;
    }

    public String getHeaderBackgroundColor() {
        // Follows the same rules as getHeaderFontColor, but reads "header-background-color" with a
        // green hex default.
        final String DEFAULT = "#006634";
        if (getSession() == null) {
            return DEFAULT;
        }
        final String v = getToshibaDeviceManager().getDeviceConfig(
                getSession().getDeviceId(), "header-background-color");
        if (StringUtils.isBlank(v) || "DEFAULT".equals(v)) {
            return DEFAULT;
        }
        return v;
    }

    public boolean isLoggedIn() {
        return getSession() != null;
    }

    public String getNotLoggedInMessage() {
        final HttpServletRequest request = getPage().getRequestCycle()
                .getRequestContext().getRequest();
        // The last SNMP login is keyed by the client IP address. "guest" maps to nouser-guest and
        // "admin" to nouser2, ignoring case; anything else, null included, maps to nouser.
        final String lastSNMPLogin = getToshibaDeviceManager()
                .getLastSNMPLoginForDevice(request.getRemoteAddr());
        logger.debug("Determine not logged in message for user: " + lastSNMPLogin);
        if ("guest".equalsIgnoreCase(lastSNMPLogin)) {
            return getMessage("nouser-guest");
        } else if ("admin".equalsIgnoreCase(lastSNMPLogin)) {
            return getMessage("nouser2");
        }
        return getMessage("nouser");
    }

    public String getUserInfo() {
        final ToshibaLoginSession s = getSession();
        // Returns an empty string when there is no session or when the session is the special
        // card-association user.
        if (s != null && !s.isSpecialUserForCardAssociation()) {
            final String userName = s.getUserName();
            return format("logged-in-user", userName);
        }
        return "";
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the component's state.
     */
    public int[] getScreenResolution() {
        return _resolution;
    }

    public String getFooterInfo() {
        return ApplicationInfo.getInstance().getApplicationName() + " "
                        + ApplicationInfo.getInstance().getShortVersion();
    }

    /**
     * Defaults to 800x480 when the header is missing or nothing matches. For "Mozilla (1024x600,
     * 16bpp)" it returns {1024, 600}.
     */
    private static int[] getScreenResolution(HttpServletRequest request) {
        int width = 800;
        int height = 480;
        try {
            final String userAgent = StringUtils.trimToNull(request.getHeader("User-Agent"));
            if (userAgent != null) {
                // The user agent carries the screen size, e.g. "(800x480, 16bpp)"
                final Pattern regex = Pattern.compile(
                        "\\(([\\d]+)\\s*x\\s*([\\d]+),\\s*[\\d]+bpp\\)", Pattern.CASE_INSENSITIVE);
                final Matcher m = regex.matcher(userAgent);
                // find takes the first match anywhere in the header. If the width parses but the
                // height overflows int, the caught exception leaves the parsed width with the
                // default height.
                if (m.find()) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
            }
        } catch (Exception e) {
            logger.debug("Error parsing Toshiba UI resolution: " + e.getMessage(), e);
        }
        return new int[]{width, height};
    }

    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        // The page is fetched before rendering. Once super has written the body, the three message
        // lists are cleared so the same messages do not appear on the next render.
        final BasePaperCutPage page = getPaperCutPage();
        super.renderComponent(writer, cycle);
        page.clearErrorMessages();
        page.clearStatusMessages();
        page.clearWarningMessages();
    }

    public String getPageTitle() {
        return getPaperCutPage().getPageTitle();
    }

    /**
     * The border shows the enclosing page's message lists rather than keeping its own.
     */
    @Override
    public List<String> getStatusMessages() {
        return getPaperCutPage().getStatusMessages();
    }

    @Override
    public List<String> getErrorMessages() {
        return getPaperCutPage().getErrorMessages();
    }

    @Override
    public List<String> getWarningMessages() {
        return getPaperCutPage().getWarningMessages();
    }
}

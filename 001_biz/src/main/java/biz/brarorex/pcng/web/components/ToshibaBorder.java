/*
 * Renders the shared frame around pages shown on a device's touch panel. It finds the login
 * session by the request's remote address, picks the page locale from that device's config, and
 * sizes the layout from the screen resolution in the User-Agent header. pageBeginRender stores the
 * parsed resolution in a field, so getScreenResolution and getContentHeight report the 800x480
 * default until it has run. Header colours fall back to fixed defaults when there is no session,
 * or when the config value is blank or "DEFAULT". After its body renders, the component clears the
 * page's error, status and warning messages.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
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
	 * Starts at 800x480 and is replaced on each pageBeginRender call.
	 */
	private int[] _resolution = { 800, 480 };

	public abstract String getButtonBlockName();

	public abstract ToshibaLoginSession getSession();

	public abstract void setSession(ToshibaLoginSession session);

	public abstract Locale getLocaleOverride();

	public abstract void setLocaleOverride(Locale locale);

	public abstract ToshibaDeviceManager getToshibaDeviceManager();

	public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

	public void pageBeginRender(PageEvent event) {
		HttpServletRequest request = event.getRequestCycle().getRequestContext().getRequest();
		HttpServletResponse response = event.getRequestCycle()
				.getRequestContext().getResponse();
		WebUtils.setNoCacheHeaders(response);

		// Sessions are looked up by client IP address, so null means nobody is logged in at that
		// device. The result is stored so that isLoggedIn, getUserInfo and the header colours all
		// read the same session.
		ToshibaLoginSession session = getToshibaDeviceManager()
				.getToshibaLoginSession(request.getRemoteAddr());

		setSession(session);

		// The locale is switched only on a non-rewind render of the home page while a session
		// exists.
		if (!event.getRequestCycle().isRewinding() && session != null
				&& getPage() instanceof ToshibaHome) {

			Locale currentLocale = getPage().getLocale();
			String v = getExtDeviceIntegrationAPI().getDeviceConfig(session.getDeviceId(), "ext-device.toshiba.locale-override");

			Locale newLocale = null;
			if (StringUtils.isBlank(v) || "DEFAULT".equals(v)) {
				// if no locale is set up, just use the system locale
				newLocale = Locale.getDefault();
			} else {
				// value will be something like: en_NZ or zh_TW
				String[] parts = v.split("_");
				// For example, "en_NZ" gives language en and country NZ, while "fr" gives a
				// language-only locale; any parts after the second are ignored.
				if (parts.length >= 2) {
					newLocale = new Locale(parts[0], parts[1]);
				} else {
					newLocale = new Locale(v);
				}
			}

			if (!currentLocale.equals(newLocale)) {
				logger.debug("Need to change locale, so force page to reload. Old: " + currentLocale + " New: " + newLocale);

				// The engine locale is set even when no redirect follows.
				getPage().getEngine().setLocale(newLocale);

				// redirect only once per new locale, remembered in the locale override
				if (!newLocale.equals(getLocaleOverride())) {
					setLocaleOverride(newLocale);
					throw new RedirectException("/device/toshiba/?time=" + System.currentTimeMillis());
				}
			}
		}

		// This runs on every render, rewinds included.
		_resolution = getScreenResolution(request);
	}

	public String getContentHeight() {
		int[] res = getScreenResolution();
		// For example, 800x480 gives 365px and 1024x600 gives 490px.
		if(res[1] < 600) {
			return "365px";
		} else {
			return "490px";
		}
	}

	public String getCssFont() {
		String lang = StringUtils.trimToEmpty(getPage().getLocale().getLanguage()).toLowerCase();
		// The language is trimmed and lower-cased first, so "ZH" also selects unifont.
		if(lang.equals("ja") || lang.equals("zh")) {
			return "unifont";
		} else {
			return "helvetica";
		}
	}

	public String getLogoPath() {
		String LOGO_PATH = "device/toshiba/header-logo.png";

		// A logo placed in the custom web directory takes precedence over the bundled image.
		if(CustomContent.fileExistsInWebDir(LOGO_PATH)) {
			return "/custom/" + LOGO_PATH;
		} else {
			return "/images/" + LOGO_PATH;
		}
	}

	public Block getButtonBlock() {
		String name = getButtonBlockName();
		// When no block name is configured there is no button block. A component that is not a
		// Block fails the cast below with ClassCastException.
		if (StringUtils.isBlank(name)) {
			return null;
		}
		return (Block) getPage().getComponent(name);
	}

	public String getHeaderFontColor() {
		final String DEFAULT = "white";
		if(getSession() == null) { return DEFAULT; }

		String v = getExtDeviceIntegrationAPI().getDeviceConfig(getSession().getDeviceId(), "ext-device.toshiba.header-font-color");

		// A blank or "DEFAULT" setting keeps white.
		if (StringUtils.isBlank(v) || "DEFAULT".equals(v)) {
			return DEFAULT;
		} else {
			return v;
		}
	}

	public String getHeaderBackgroundColor() {
		final String DEFAULT = "#006634";
		if(getSession() == null) { return DEFAULT; }

		String v = getExtDeviceIntegrationAPI().getDeviceConfig(getSession().getDeviceId(), "ext-device.toshiba.header-background-color");

		// A blank or "DEFAULT" setting keeps the default green.
		if (StringUtils.isBlank(v) || "DEFAULT".equals(v)) {
			return DEFAULT;
		} else {
			return v;
		}
	}

	public boolean isLoggedIn() {
		return getSession() != null;
	}

	public String getUserInfo() {
		ToshibaLoginSession session = getSession();

		// The special card-association user gets an empty header string rather than a name.
		if (session != null && (!session.isSpecialUserForCardAssociation())) {
			String userName = session.getUserName();
				    return format("logged-in-user", userName);
		}

		return "";
	}

	public int[] getScreenResolution() {
		return _resolution;
	}

	public String getFooterInfo() {
		return ApplicationInfo.getInstance().getApplicationName() + " "
				+ ApplicationInfo.getInstance().getShortVersion();
	}

	/**
	 * Work out appropriate screen resolution from Toshiba device. If we can't
	 * determine it, provide default of 800x480. Resolution is read from the
	 * User-Agent header, in a form like "(800x480, 16bpp)".
	 * 
	 * @param request
	 *            the current request
	 * 
	 * @return width and height, 800x480 by default
	 */
	private static int[] getScreenResolution(HttpServletRequest request) {
		int width = 800;
		int height = 480;
		
		try {
			String userAgent = StringUtils.trimToNull(request
					.getHeader("User-Agent"));
			if (userAgent != null) {
				// This matches text such as "(1024 x 600, 32bpp)", capturing 1024 and 600. The
				// match is case-insensitive, so "X" also works.
				Pattern regex = Pattern.compile(
						"\\(([\\d]+)\\s*x\\s*([\\d]+),\\s*[\\d]+bpp\\)",
						Pattern.CASE_INSENSITIVE);
				
				Matcher matcher = regex.matcher(userAgent);
				if (matcher.find()) {
					// A number too large for int throws NumberFormatException, which is logged
					// below. If the width parses and the height fails, the new width is kept with
					// height 480.
					width = Integer.parseInt(matcher.group(1));
					height = Integer.parseInt(matcher.group(2));

				}
			}
		} catch (Exception e) {
			logger.debug("Error parsing Toshiba UI resolution: " + e.getMessage(), e);
		}
		
		return new int[]{width, height};
	}
	
	/**
	 * This is the location where we should clear any messages.
	 */
	@Override
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		BasePaperCutPage page = getPaperCutPage();

		// The body renders first so it can display the messages before they are cleared.
		super.renderComponent(writer, cycle);
		
		page.clearErrorMessages();
		page.clearStatusMessages();
		page.clearWarningMessages();
	}

	public String getPageTitle() {
		return getPaperCutPage().getPageTitle();
	}

	public List<String> getStatusMessages() {
		return getPaperCutPage().getStatusMessages();
	}

	public List<String> getErrorMessages() {
		return getPaperCutPage().getErrorMessages();
	}

	public List<String> getWarningMessages() {
		return getPaperCutPage().getWarningMessages();
	}

}

/*
 * Drives the device home page through its render flow. The flow reads the session from the border
 * component, then calls the external device API and the Toshiba device manager, and stores the
 * results in abstract page properties for the template. pageBeginRender does its work in a fixed
 * order: it records the browser version, redirects card-association users, optionally sends the
 * user once to the release page, and then loads credit, balance and app-button settings from
 * per-device config. submitForm sends the user on according to the button the template reports.
 * The getters for welcome text, account name and printer errors are called from the template and
 * read config fresh on each call.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import com.papercut.device.web.pages.BaseDevicePage;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.tapestry.TapestryWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ToshibaHome extends BaseDevicePage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaHome.class);

	public abstract void setSelectAccountEnabled(boolean b);

	public abstract boolean isSelectAccountEnabled();

	public abstract void setReleaseEnabled(boolean b);

	public abstract boolean isReleaseEnabled();

	public abstract void setAppButtonsEnabled(boolean b);

	public abstract boolean isAppButtonsEnabled();

	public abstract void setAppButton1Enabled(boolean b);

	public abstract boolean isAppButton1Enabled();

	public abstract void setAppButton2Enabled(boolean b);

	public abstract boolean isAppButton2Enabled();

	public abstract void setButton1Title(String s);

	public abstract String getButton1Title();

	public abstract void setButton2Title(String s);

	public abstract String getButton2Title();

	public abstract void setNoAccessOnError(boolean b);

	public abstract boolean isNoAccessOnError();

	public abstract void setAvailableCredit(double d);

	public abstract double getAvailableCredit();

	public abstract void setBalance(double d);

	public abstract String getSelectedButton();

	/**
	 * A config value counts as unset when it is null, empty or exactly "NONE". The match is
	 * case-sensitive, so "none" is treated as a real label.
	 */
	private static boolean isConfigNone(String configValue) {
		return StringUtils.isEmpty(configValue) || "NONE".equals(configValue);
	}

	@Override
	public void pageBeginRender(PageEvent event) {
		if (!event.getRequestCycle().isRewinding()) {
			ToshibaLoginSession session = getSession();
			// Without a session, only release and account selection are switched off, and every
			// other property keeps its default.
			if (session == null) {
				setReleaseEnabled(false);
				setSelectAccountEnabled(false);

				return;
			}

			// The browser version is parsed only while the session has none stored. Later renders
			// reuse the stored value without reading the header again.
			if (StringUtils.isEmpty(session.getEwbVersion())) {
				// Grab the user-agent for future determining the EWB version in use.
				HttpServletRequest request = event.getRequestCycle().getRequestContext().getRequest();
				String userAgent = request.getHeader("User-Agent");

				session.setEwbVersion(getToshibaDeviceManager().extractEwbVersion(userAgent));
			}

			logger.debug("Toshiba home render with session: {}", session);

			// Special card-association users are redirected before any account or credit lookups,
			// so they never see the home page.
			if (session.isSpecialUserForCardAssociation()) {
				logger.debug("Requires card association.");
				throw new PageRedirectException("ToshibaAssociateCard");
			}

			AccountSelectionOptions acctSelOpts = getExtDeviceAPI()
					.getUserAccountSelectionOptions(session.getUserName(), session.getDeviceId());

			getToshibaDeviceManager().lockScreenIfNecessary(session, acctSelOpts);

			boolean directToReleaseConf = getToshibaDeviceManager().getDeviceConfigBoolean(session.getDeviceId(),
					ToshibaConfig.DIRECT_TO_RELEASE_PAGE);
			boolean releaseEnabled = getExtDeviceAPI().isPrintReleaseEnabled(session.getDeviceId());

			// The jump to the release page happens only on the first visit, and only when printing
			// release and the direct-to-release setting are both on. The visited flag is set
			// before the redirect, so returning to home from the release page does not loop back.
			if (!session.isHomePageVisited() && releaseEnabled && directToReleaseConf) {
				logger.debug("Need to go straight to release page");

				session.setHomePageVisited(true);

				// Redirect to the release page.
				throw new PageRedirectException("ToshibaRelease");
			}
			// The flag is also set on the normal path, so turning direct-to-release on later in
			// the same session has no effect.
			session.setHomePageVisited(true);

			// Missing copy credit only adds a warning. The page still renders with all of its
			// options.
			if (!getToshibaDeviceManager().checkIfUserHasCreditToCopy(session.getDeviceId(), session.getUserName(),
					false)) {
				addWarningMessage(getMessage("no-available-credit"));
			}

			setSelectAccountEnabled(acctSelOpts.isAccountSelectionRequired());
			setReleaseEnabled(releaseEnabled);

			AvailableCreditAndBalance available = getExtDeviceAPI().getAvailableCreditAndBalance(session.getDeviceId(),
					session.getUserName(), session.getSelectedSharedAccountId());

			setAvailableCredit(available.getAvailableCredit());
			setBalance(available.getBalance());
			logger.debug("Toshiba home render with credit: {} balance: {}", available.getAvailableCredit(),
					available.getBalance());

			String appsEnabledStr = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(),
					ToshibaConfig.APP_BUTTONS_ENABLED);
			// Only "Y", in either case, turns the app buttons on. A null value or any other value
			// turns them off.
			boolean appsEnabled = "Y".equalsIgnoreCase(appsEnabledStr);
			logger.debug("Toshiba home render with apps buttons enabled: {}", appsEnabled);
			setAppButtonsEnabled(appsEnabled);

			String app1LabelStr = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(),
					ToshibaConfig.APP_BUTTON1_LABEL);
			// The label setting also acts as the on/off switch. For example, "NONE" hides button 1
			// and leaves its title unset.
			boolean button1Enabled = !isConfigNone(app1LabelStr);
			setAppButton1Enabled(button1Enabled);
			logger.debug("Toshiba home render with app button 1 enabled: {}", button1Enabled);
			if (button1Enabled) {
				logger.debug("App1 label set to {}", app1LabelStr);
				setButton1Title(app1LabelStr);
			}

			String app2LabelStr = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(),
					ToshibaConfig.APP_BUTTON2_LABEL);
			boolean button2Enabled = !isConfigNone(app2LabelStr);
			setAppButton2Enabled(button2Enabled);
			logger.debug("Toshiba home render with app button 2 enabled: {}", button2Enabled);
			if (button2Enabled) {
				logger.debug("App2 label set to {}", app2LabelStr);
				setButton2Title(app2LabelStr);
			}

			// The flag is true only when no-access-on-errors is on and the device currently
			// reports a continuous printer error.
			setNoAccessOnError(StringUtils.isNotEmpty(getNoAccessOnErrorString(session.getDeviceId())));
		}
	}

	public void submitForm(IRequestCycle cycle) {
		ToshibaLoginSession session = getSession();

		String selectedButton = getSelectedButton();
		if (selectedButton != null) {
			// The button values must match the strings the template submits. An unrecognised or
			// null value is logged and the page stays where it is.
			switch (selectedButton) {
			case "RELEASE":
				ToshibaRelease page = (ToshibaRelease) getRequestCycle().getPage("ToshibaRelease");
				page.showHeldJobs();
				break;
			case "CHANGE-ACCOUNT":
				ToshibaAccountSelect acctSelPage = (ToshibaAccountSelect) getRequestCycle().getPage("ToshibaAccountSelect");
				acctSelPage.displaySelectAccountPage();
				break;
			case "APP-BUTTON-1":
				String app1URL = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(),
						ToshibaConfig.APP_BUTTON1_URL);
				logger.debug("Go to application 1 page: {}", app1URL);
				TapestryWebUtils.redirectToURL(cycle, app1URL);
				break;
			case "APP-BUTTON-2":
				String app2URL = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(),
						ToshibaConfig.APP_BUTTON2_URL);
				logger.debug("Go to application 2 page: {}", app2URL);
				TapestryWebUtils.redirectToURL(cycle, app2URL);
				break;
			default:
				logger.warn("selectedButton unknown: {}", selectedButton);
				break;
			}
		} else {
			logger.warn("selectedButton is null");
		}
	}

	public String getSelectedAccountName() {
		ToshibaLoginSession session = getSession();
		if (session == null) {
			return getMessage("personal-account");
		}
		String acctName;
		// A shared account chosen earlier wins. Otherwise the text is "personal account" when
		// personal charging is allowed or the device version supports only personal accounts, and
		// "no account selected" in any other case.
		if (StringUtils.isNotBlank(session.getSelectedSharedAccountName())) {
			acctName = session.getSelectedSharedAccountName();
		} else {
			AccountSelectionOptions acctSelOpts = getExtDeviceAPI()
					.getUserAccountSelectionOptions(session.getUserName(), session.getDeviceId());
			ToshibaDeviceVersion version = getToshibaDeviceManager().getDeviceVersion(session.getDeviceId());

			if (acctSelOpts.isPersonalAccountAllowed() || version.isOnlyPersonalAccountSupported()) {
				acctName = getMessage("personal-account");
			} else {
				acctName = getMessage("no-account-selected");
			}
		}
		logger.debug("Displaying selected account '{}' for session: {}", acctName, session);
		return acctName;
	}

	public String getWelcomeText() {
		ToshibaLoginSession session = getSession();

		// Returns an empty string without a session. A blank configured message falls back to the
		// localized default that contains the user name.
		String s = "";
		if (session != null) {
			s = getToshibaDeviceManager().getWelcomeMessage(session.getDeviceId());
			if (StringUtils.isBlank(s)) {
				return format("welcome-text", session.getUserName());
			}
		}

		return s;
	}

	public boolean isNoAccessOnErrorOptionalTextEnabled() {
		return StringUtils.isNotEmpty(getNoAccessOnErrorOptionalText());
	}

	/**
	 * Returns the device's continuous printer error in the page locale, but only when
	 * no-access-on-printer-errors is enabled. Otherwise it returns an empty string, which callers
	 * treat as "no error".
	 */
	private String getNoAccessOnErrorString(long deviceId) {
		if (getToshibaDeviceManager().noAccessOnPrinterErrors(deviceId)) {
			return getToshibaDeviceManager().getContinuousPrinterError(getSession().getDeviceId(),
					getPage().getLocale());
		}
		return "";
	}

	private String getNoAccessOnErrorText(String msgStringId, boolean appendError) {
		ToshibaLoginSession session = getSession();
		if (session != null) {
			String errorStr = getNoAccessOnErrorString(getSession().getDeviceId());
			if (StringUtils.isNotEmpty(errorStr)) {
				return getMessage(msgStringId) + (appendError ? (" " + errorStr) : "");
			}
		}
		return "";
	}

	public String getNoAccessOnErrorTextLine1() {
		return getNoAccessOnErrorText("no-access-on-error-message1", true);
	}

	public String getNoAccessOnErrorTextLine2() {
		return getNoAccessOnErrorText("no-access-on-error-message2", false);
	}

	public String getNoAccessOnErrorOptionalText() {
		ToshibaLoginSession session = getSession();

		if (session != null) {
			String str = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(),
					ToshibaConfig.NO_ACCESS_ON_PRINTER_ERRORS_TEXT);
			// The exact value "NONE" becomes empty. Any other value, including null, is returned
			// as it is, and a null value also leaves the optional text disabled.
			if ("NONE".equals(str)) {
				return "";
			}
			return str;
		}
		return "";
	}

	public String getAppButtonsHeading() {
		ToshibaLoginSession session = getSession();

		String s = "";
		if (session != null) {
			s = getToshibaDeviceManager().getDeviceConfig(session.getDeviceId(), ToshibaConfig.APP_BUTTONS_HEADING);
			// A blank value or "DEFAULT", in any case, selects the localized heading containing
			// the user name.
			if (StringUtils.isBlank(s) || "DEFAULT".equalsIgnoreCase(s)) {
				return format("app-buttons-heading", session.getUserName());
			}
		}

		return s;
	}

	public String getJobsPendingRelease() {
		ToshibaLoginSession s = getSession();

		if (s == null) {
			logger.debug("No session, returning 0 jobs.");
			// The count is returned as text for display, so a missing session shows "0" rather
			// than failing.
			return "0";
		}

		int jobs = getExtDeviceReleaseAPI().getHeldPrintJobsSummary(s.getDeviceId(), s.getUserName())
				.getJobCount();
		return String.valueOf(jobs);
	}

	@Override
	public abstract ExtDeviceAPI getExtDeviceAPI();

	public abstract ExtDeviceReleaseAPI getExtDeviceReleaseAPI();

	public ToshibaBorder getBorder() {
		return (ToshibaBorder) getComponents().get("border");
	}

	public ToshibaLoginSession getSession() {
		return getBorder().getSession();
	}

	private ToshibaDeviceManager getToshibaDeviceManager() {
		return getBorder().getToshibaDeviceManager();
	}
}

/*
 * Backs the forgot-login-details page: when the page is attached it autowires its Spring
 * dependencies from the Global application context and caches the current license, which the
 * template getters then read for license text, expiry state and the page title. The custom logo,
 * custom background and custom fields come from the web directory and the UI customizer. Header
 * rendering is handed to Home's static helper through a render delegate. attach must run before
 * any license getter, because it is the only place the license field is assigned.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ForgotLoginDetailsUICustomizer;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import javax.annotation.Nullable;

import org.apache.tapestry.IEngine;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.html.BasePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ForgotLoginDetails extends BasePage implements IExternalPage, PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(ForgotLoginDetails.class);
	public static final String PAGE_NAME = "ForgotLoginDetails";

	private LicenseManager licenseManager;
	private UIStyle uiStyle;
	private ForgotLoginDetailsUICustomizer forgotLoginDetailsUICustomizer;
	private ScriptSets scriptSets;
	/**
	 * Cached license, assigned only in attach; until then it is null and every license getter
	 * would throw NullPointerException.
	 */
	private LicenseManager.License license;

	@Autowired
	public void setScriptSets(final ScriptSets value) {
		scriptSets = value;
	}

	@Autowired
	public void setLicenseManager(final LicenseManager lm) {
		licenseManager = lm;
	}

	@Autowired
	public void setUiStyle(final UIStyle value) {
		uiStyle = value;
	}

	@Autowired
	public void setForgotLoginDetailsUICustomizer(ForgotLoginDetailsUICustomizer forgotLoginDetailsUICustomizer) {
		this.forgotLoginDetailsUICustomizer = forgotLoginDetailsUICustomizer;
	}

	public void attach(final IEngine value) {
		super.attach(value);

		Global global = (Global)getGlobal();
		// Autowiring fills the four @Autowired setters, so it must come before the next line,
		// which needs licenseManager.
		global.getApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
		license = licenseManager.getLicence();
	}

	public boolean hasCustomLogo() {
		return CustomContent.fileExistsInWebDir("login-logo.png");
	}

	public boolean hasCustomBackground() {
		return forgotLoginDetailsUICustomizer.hasCustomizedBackground();
	}

	public String getLicenseInfo() {
		// A trial license shows the days remaining; any other license shows the organization name.
		if (license.isTrialLicense()) {
			int daysLeft = license.getDaysRemaining();
			return format("licensed-to-trial", daysLeft);
		} else {
			return format("licensed-to", license.getOrganizationName());
		}
	}

	public String getAppName() {
		return ApplicationInfo.getInstance().getApplicationName();
	}

	public boolean isLicenseExpired() {
		// Expiry alone does not count. An expired license that is still within the free user limit
		// returns false.
		return license.isExpired() && LicenseUtils.isOverFreeUserLimit(license);
	}

	public String getAppURL() {
		String url = ApplicationInfo.getInstance().getApplicationURL();

		// The marker is appended with the right separator, e.g. "/app" becomes
		// "/app?clicked=login" and "/app?x=1" becomes "/app?x=1&clicked=login".
		if (url.indexOf('?') >= 0) {
			return url + "&clicked=login";
		} else {
			return url + "?clicked=login";
		}
	}

	public boolean isTrialLicense() {
		return license.isTrialLicense();
	}

	public String getLicenseExpiryInfo() {
		// Subscription mode shows a fixed message with no date. Otherwise the expiry date is
		// formatted in the standard date format for the page locale.
		return license.isSubscriptionMode() ? getMessage("subscription-expired") : format("license-expired", Formatter.formatStandardDate(license.getExpiryDate(), getLocale()));
	}

	public void pageBeginRender(PageEvent pageEvent) {
		WebUtils.validatePostFormSubmit(pageEvent.getPage());
		pageEvent.getRequestCycle().getRequestContext();
		Visit visit = (Visit)getVisit();
	}

	public ForgotLoginDetailsUICustomizer.CustomForgotLoginDetailsFields getCustomization() {
		return forgotLoginDetailsUICustomizer.getForgotLoginDetailsCustomization();
	}

	public void activateExternalPage(@Nullable Object[] object, IRequestCycle iRequestCycle) {

	}

	private ConfigManager getConfigManager() {
		return (ConfigManager)((Global)getGlobal()).getBean("configManager");
	}

	public String getPageTitle() {
		String organizationName = license.getOrganizationName();
		// The title message is formatted with the licensed organization name.
		return format("title", organizationName);
	}

	public IRender getHeaderDelegate() {
		// A lambda is returned so the header is written at render time, using the writer and cycle
		// of that render.
		return (IMarkupWriter writer, IRequestCycle cycle) -> Home.SetHomePageHeaderAndStyle(writer, uiStyle, cycle, scriptSets, getAppName());
	}

}

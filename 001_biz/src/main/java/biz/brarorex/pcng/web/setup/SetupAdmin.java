/*
 * First wizard step. It applies the chosen default locale and checks the admin password held in
 * the shared SetupData. It moves on only when that password is present, at least
 * MIN_PASSWORD_CHARS long and confirmed. The page also gives the template a warning for a small
 * JVM heap, a warning for an old build, and the locale choices.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.util.SystemLocalePropertySelectionModel;

import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class SetupAdmin extends BaseSetupPage implements IExternalPage {

	public static final int MIN_PASSWORD_CHARS = 8;

	public static final String NAME = "SetupAdmin";

	/**
	 * Captured once when the class is initialized, so later changes to the JVM default locale do
	 * not affect getInitialLocale.
	 */
	private static final Locale INITIAL_LOCALE;

	static {
		INITIAL_LOCALE = Locale.getDefault();
	}

	public abstract SystemDefaultLocaleManager getSystemDefaultLocaleManager();

	public abstract AnalyticsConfigurationService getAnalyticsConfigurationService();

	public abstract String getPasswordVerify();

	public abstract void setPasswordVerify(String password);

	public abstract String getValidatedPassword();

	public abstract void setValidatedPassword(String password);

	public abstract Locale getDefaultLocale();

	public void formSubmit(IRequestCycle cycle) {

		// The locale is saved before validation, so it takes effect even when the password check
		// fails.
		getSystemDefaultLocaleManager().setDefaultLocale(getDefaultLocale());

		setErrorMessage("");

		String adminPassword = getSetupData().getAdminPassword();

		boolean valid = true;
		if (StringUtils.isBlank(adminPassword)) {
			setErrorMessage(getMessages().format("password-required", MIN_PASSWORD_CHARS));
			valid = false;
		}

		if (valid) {
			// Length counts chars: a seven-character password fails and an eight-character one
			// passes.
			if (adminPassword.length() < MIN_PASSWORD_CHARS) {
				setErrorMessage(getMessages().format("password-complexity", MIN_PASSWORD_CHARS));
				valid = false;
			}
		}

		if (valid) {
			// previously validated must be kept too (due to multiple previous/next clicks)
			if (!adminPassword.equals(getPasswordVerify()) && !adminPassword.equals(getValidatedPassword())) {
				setErrorMessage(getMessages().getMessage("passwords-dont-match"));
				valid = false;
			}
		}

		// The confirmation field is cleared on every submit, pass or fail, so after a failure it
		// must be typed again. A password that passed is still accepted later through
		// getValidatedPassword.
		setPasswordVerify("");

		if (!valid) {
			return;
		}

		setValidatedPassword(adminPassword);
		// gotoNextPage runs first; if it throws, analytics initialization is never called.
		gotoNextPage(NAME, cycle);
		getAnalyticsConfigurationService().initialize(true);
	}

	public boolean hasLowMemory() {
		// maxMemory is in bytes. For example, a 256 MiB heap gives 256.0, which is below 512, so
		// the warning shows. The message cites the same 512.
		double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
		return maxMemoryMB < 512;
	}

	public String getLowMemoryMsg() {
		return format("low-memory", String.valueOf(512));
	}

	public boolean isOldVersion() {
		if (getApplicationInfo().isPaperCutBrand()) {
			Date buildDate = getApplicationInfo().getBuildDate();
			Date todayDate = new Date();
			// The build counts as old only when the brand check passes and daysBetween reports 180
			// or more.
			int daysBetween = DateTimeUtils.daysBetween(todayDate, buildDate);
			if (daysBetween >= 180) { // Approx 6 months
				return true;
			}
		}
		return false;
	}

	public String getOldVersionMsg() {
		return format("old-version-msg", getAppName());
	}

	public String getApplicationURL() {
		return getApplicationInfo().getApplicationURL();
	}

	public String getAppName() {
		return getApplicationInfo().getApplicationName();
	}

	/**
	 * Empty body: opening the page through an external link handles no parameters.
	 */
	public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
	}

	public IPropertySelectionModel getLocaleModel() {
		return new SystemLocalePropertySelectionModel(getLocale());
	}

	public String getInitialLocale() {
		return INITIAL_LOCALE.getDisplayName();
	}

}

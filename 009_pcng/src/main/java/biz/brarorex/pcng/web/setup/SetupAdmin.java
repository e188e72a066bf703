/*
 * First wizard page. On submit it applies the chosen default locale, then checks the admin
 * password held in SetupData before moving on. The password must be non-blank, at least six
 * characters long, and equal either the verify field or a password validated on an earlier submit;
 * the verify field is cleared whether or not the checks pass. Its other methods feed the page's
 * warnings, namely low JVM heap and a build older than 120 days for the main brand, and the locale
 * choices.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.util.SystemLocalePropertySelectionModel;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class SetupAdmin extends BaseSetupPage implements IExternalPage {

	private static final int MIN_PASSWORD_CHARS = 6;
	
	public static final String NAME = "SetupAdmin";

	/**
	 * Captured once when the class is loaded; later calls return this same value.
	 */
	private static final Locale INITIAL_LOCALE = Locale.getDefault();

	public abstract String getPasswordVerify();
	public abstract void setPasswordVerify(String password);
	
	/**
	 * Holds a password that already passed validation, so a later submit with an empty verify box
	 * still matches.
	 */
	public abstract String getValidatedPassword();
	public abstract void setValidatedPassword(String password);

	public abstract SystemManager getSystemManager();
	
	public abstract Locale getDefaultLocale();

	public void formSubmit(IRequestCycle cycle) {

		// set the default locale before proceeding with the UI
		getSystemManager().setDefaultLocale(getDefaultLocale());
		
		setErrorMessage("");

		SetupData setupData = getSetupData();
		String adminPassword = setupData.getAdminPassword();

		boolean valid = true;

		if (StringUtils.isBlank(adminPassword)) {
			setErrorMessage(getMessages().format("password-required", MIN_PASSWORD_CHARS));
			valid = false;
		}

		// The valid flag guards each later check, so only the first failing rule's message is
		// shown, and length() is never called on a null or blank password.
		if (valid && adminPassword.length() < MIN_PASSWORD_CHARS) {
			setErrorMessage(getMessages().format("password-complexity", MIN_PASSWORD_CHARS));
			valid = false;
		}

		// Example: after a valid submit stores "secret1" as the validated password, a later submit
		// of "secret1" with an empty verify box passes on the second comparison.
		if (valid && !adminPassword.equals(getPasswordVerify()) && !adminPassword.equals(getValidatedPassword())) {
			setErrorMessage(getMessages().getMessage("passwords-dont-match"));
			valid = false;
		}

		// Clear password verify box, even if passwords don't match.
		setPasswordVerify("");

		if (!valid) {
			return;
		}

		// Save the validated password.
		setValidatedPassword(adminPassword);
		
		// Moves to the first page after SetupAdmin in PAGE_ORDER whose displayPage returns true.
		gotoNextPage(SetupAdmin.NAME, cycle);
	}

	/**
	 * Whether the JVM's maximum heap is below 512MB.
	 */
	public boolean hasLowMemory() {
		// For example, a 256 MB heap gives 256.0, which counts as low.
		double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
		return maxMemoryMB < 512;
	}

	public String getLowMemoryMsg() {
		// The 512 here repeats the literal threshold in hasLowMemory; change both together.
		return format("low-memory", String.valueOf(512));
	}
	
	public boolean isOldVersion() {
		if (!getApplicationInfo().isPaperCutBrand()) {
			return false;// Don't display this message for OEM edition
		}

		Date buildDate = getApplicationInfo().getBuildDate();
		Date todayDate = new Date();

		// if build date is 120 or more days away then assume it's an older
		// version
		int daysBetween = DateTimeUtils.daysBetween(todayDate, buildDate);
		// A gap of exactly 120 days already counts as old.
		if (daysBetween >= 120) {
			return true;
		}

		return false;
	}

	public String getOldVersionMsg() {
		return format("old-version-msg", getAppName());
	}
	
	public String getApplicationURL() {
		String url = getApplicationInfo().getApplicationURL();
		return url;
	}
	
	public String getAppName() {
		return getApplicationInfo().getApplicationName();
	}
	
    public void activateExternalPage(Object[] parameters, IRequestCycle cycle) 
    {
    	
    }

	public IPropertySelectionModel getLocaleModel() {
		// Builds a new model on each call, for the page's current locale.
		return new SystemLocalePropertySelectionModel(getLocale());
	}

	public String getInitialLocale() {
		return INITIAL_LOCALE.getDisplayName();
	}

}

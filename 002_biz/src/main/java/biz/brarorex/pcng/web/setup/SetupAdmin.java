/*
 * Setup wizard page that collects the administrator password and the system default locale, and
 * shows warnings about low JVM memory or an old build. formSubmit stores the locale, then checks
 * the password held in the setup data for presence, length and confirmation. On success it
 * remembers the password as validated, advances to the next page and initialises the analytics
 * configuration.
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

    public abstract SystemDefaultLocaleManager getSystemDefaultLocaleManager();
    public abstract AnalyticsConfigurationService getAnalyticsConfigurationService();

    public abstract String getPasswordVerify();

    public abstract void setPasswordVerify(String passwordVerify);

    public abstract String getValidatedPassword();

    public abstract void setValidatedPassword(String validatedPassword);

    public abstract Locale getDefaultLocale();

    public void formSubmit(IRequestCycle cycle) {
        // The locale is saved before any password check, so it is applied even when the submit
        // fails validation.
        getSystemDefaultLocaleManager().setDefaultLocale(getDefaultLocale());
        setErrorMessage("");
        String adminPassword = getSetupData().getAdminPassword();

        boolean valid = true;
        if (StringUtils.isBlank(adminPassword)) {
            setErrorMessage(getMessages().format("password-required", MIN_PASSWORD_CHARS));
            valid = false;
        }
        // Guarded by valid, so a null password caught by the blank check is never dereferenced;
        // for example abc1234 has 7 characters and fails against the minimum of 8.
        if (valid && adminPassword.length() < MIN_PASSWORD_CHARS) {
            setErrorMessage(getMessages().format("password-complexity", MIN_PASSWORD_CHARS));
            valid = false;
        }

        // A password already validated on an earlier submit passes without retyping, since the
        // verify field is cleared after each submit.
        if (valid && !adminPassword.equals(getPasswordVerify()) && !adminPassword.equals(getValidatedPassword())) {
            setErrorMessage(getMessages().getMessage("passwords-dont-match"));
            valid = false;
        }

        // The field is cleared on every submit, valid or not, so the confirmation must be
        // re-entered unless the password matches the validated one.
        setPasswordVerify("");

        if (!valid) {
            return;
        }

        // Recording the password here lets a later return to this page pass the match check
        // without the verify field.
        setValidatedPassword(adminPassword);
        gotoNextPage(NAME, cycle);
        getAnalyticsConfigurationService().initialize(true);
    }

    private static final int MIN_MEMORY_MB = 512;
    public boolean hasLowMemory() {
        // Maximum heap in MiB; for example a 256 MiB heap gives 256.0, which is below 512, so the
        // warning shows.
        double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
        return maxMemoryMB < MIN_MEMORY_MB;
    }

    public String getLowMemoryMsg() {
        return format("low-memory", String.valueOf(MIN_MEMORY_MB));
    }

    public boolean isOldVersion() {
        // When the application info does not report the checked brand, this always returns false.
        if (!getApplicationInfo().isPaperCutBrand()) {
            return false;
        }

        Date buildDate = getApplicationInfo().getBuildDate();
        Date todayDate = new Date();
        int daysBetween = DateTimeUtils.daysBetween(todayDate, buildDate);
        // The threshold is 180 days, as counted by DateTimeUtils.daysBetween with today first and
        // the build date second.
        if (daysBetween >= 180) {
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

    public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
    }

    public IPropertySelectionModel getLocaleModel() {
        return new SystemLocalePropertySelectionModel(getLocale());
    }

    /**
     * Captured once when the class loads, so it reflects the JVM default locale at that moment and
     * not later changes.
     */
    private static final Locale INITIAL_LOCALE = Locale.getDefault();
    public String getInitialLocale() {
        return INITIAL_LOCALE.getDisplayName();
    }
}

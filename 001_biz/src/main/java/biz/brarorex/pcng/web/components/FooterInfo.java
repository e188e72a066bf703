package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.util.Calendar;

import javax.annotation.Nullable;

public abstract class FooterInfo extends BaseComponent {

    /**
     * The license shown in the footer, read once and shared by every footer until it is dropped.
     */
    @Nullable
    private static volatile LicenseManager.License cachedLicense;

    public abstract String getFooterLocation();

    /**
     * Drops the license cached for the footer, so the next render reads it again. Called after a
     * login and after the license changes.
     */
    public static void clearLicenseCache() {
        cachedLicense = null;
    }

    public boolean isTrialLicense() {
        return getLicense().isTrialLicense();
    }

    /**
     * Trial licenses show no licensed-to text.
     */
    public String getLicensedTo() {
        final LicenseManager.License license = getLicense();
        if (license.isTrialLicense()) {
            return "";
        }
        return getMessages().getMessage("licensed-to") + " " + license.getOrganizationName();
    }

    private LicenseManager.License getLicense() {
        LicenseManager.License license = cachedLicense;
        if (license == null) {
            final LicenseManager licenseManager =
                    (LicenseManager) getPaperCutPage().getPaperCutGlobal().getBean("licenseManager");
            license = licenseManager.getLicenceWithoutChecks();
            cachedLicense = license;
        }
        return license;
    }

    public String getAppName() {
        return ApplicationInfo.getInstance().getApplicationName();
    }

    public String getVersionInfo() {
        return ApplicationInfo.getInstance().getDisplayVersionWithBuildDate();
    }

    public String getApplicationURL() {
        String url = ApplicationInfo.getInstance().getApplicationURL();
        // Uses "&" when the URL already has a query string, so "x?a=1" becomes
        // "x?a=1&clicked=<location>".
        if (url.indexOf('?') >= 0) {
            url += "&clicked=" + getFooterLocation();
        } else {
            url += "?clicked=" + getFooterLocation();
        }
        return url;
    }

    public String getCopyright() {
        ApplicationInfo info = ApplicationInfo.getInstance();
        // The year is read at render time from the default calendar, so it follows the server
        // clock.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        return getMessages().format("copyright", year, info.getCopyrightOwner());
    }
}

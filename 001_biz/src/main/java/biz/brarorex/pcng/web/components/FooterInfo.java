package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.util.Calendar;

public abstract class FooterInfo extends BaseComponent {

    public abstract String getFooterLocation();

    /**
     * Drops license state cached for the footer, so the next render reads it again. This footer
     * keeps no license state, so there is nothing to drop.
     */
    public static void clearLicenseCache() {
    }

    public String getAppName() {
        return ApplicationInfo.getInstance().getApplicationName();
    }

    public String getVersionInfo() {
        return ApplicationInfo.getInstance().getFullVersionWithBuildDate();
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

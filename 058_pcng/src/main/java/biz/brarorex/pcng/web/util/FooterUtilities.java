package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.ui.ResourceUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FooterUtilities {

    private final HttpServletRequest req;
    private final ResourceUtils resourceUtils;

    @Autowired
    public FooterUtilities(HttpServletRequest req, ResourceUtils resourceUtils) {
        this.req = req;
        this.resourceUtils = resourceUtils;
    }

    public String getAppName() {
        return StringUtils.trim(ApplicationInfo.getInstance().getApplicationName());
    }

    public String getApplicationEdition() {
        return StringUtils.trim(ApplicationInfo.getInstance().getApplicationEdition().toString());
    }

    public String getVersion() {
        return ApplicationInfo.getInstance().getVersion();
    }

    public String getBuildNumber() {
        return ApplicationInfo.getInstance().getBuildID();
    }

    public Date getBuildDate() {
        return ApplicationInfo.getInstance().getBuildDate();
    }

    public String getBuildDateString() {
        return ApplicationInfo.getInstance().getBuildDateString();
    }

    @Nullable
    public String getApplicationURL(String footerLocation) {
        String url = ApplicationInfo.getInstance().getApplicationURL();
        if (StringUtils.isBlank(url)) return null;

        if (url.indexOf('?') >= 0) {
            url = url + "&clicked=" + footerLocation;
        } else {
            url = url + "?clicked=" + footerLocation;
        }
        return url;
    }

    public boolean isTrialLicense(LicenseManager.License license) {
        return license.isTrialLicense();
    }

    /**
     * A trial license uses the licensed-to-trial message, with the application name as {0} and the
     * days remaining as {1}. The days are passed as a String, so MessageFormat applies no number
     * grouping. Any other license gives the licensed-to message, a space and the organization
     * name.
     */
    public String getLicensedTo(LicenseManager.License license, Locale locale) {
        if (license.isTrialLicense()) {
            int daysLeft = license.getDaysRemaining();
            String appName = ApplicationInfo.getInstance().getApplicationName();
            return getMessage("licensed-to-trial", locale, appName, String.valueOf(daysLeft));
        } else {
            return getMessage("licensed-to", locale) + " " + license.getOrganizationName();
        }
    }

    public String getCopyright(Locale locale) {
        ApplicationInfo info = ApplicationInfo.getInstance();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        return getMessage("copyright", locale, year, info.getCopyrightOwner());
    }

    /**
     * Args fill the {n} placeholders of the bundle entry. A missing key lets getString's
     * MissingResourceException propagate. A MalformedURLException returns a fixed placeholder
     * string instead of throwing.
     */
    public String getMessage(String key, Locale locale, @Nullable Object... args) {
        try {
            URL url[] = { req.getServletContext().getResource("/WEB-INF/") };
            ClassLoader loader = new URLClassLoader(url);
            ResourceBundle bundle = ResourceBundle.getBundle("FooterInfo", resourceUtils.getLocale(locale), loader);
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MalformedURLException e) {
            return "MalformedURLException Thrown";
        }
    }
}

package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.ui.ResourceUtils;

import jakarta.servlet.ServletContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

@Service
public class FooterUtilities  implements ServletContextAware {
    private ServletContext servletContext;
    private final ResourceUtils resourceUtils;

    @Autowired
    public FooterUtilities(ResourceUtils resourceUtils) {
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
        // A blank URL gives null. Otherwise the footer location is appended as a clicked
        // parameter, joined with & when a query already exists: /info becomes
        // /info?clicked=header, and /info?a=1 becomes /info?a=1&clicked=header.
        String url = ApplicationInfo.getInstance().getApplicationURL();
        if (StringUtils.isBlank(url)) {
            return null;
        }
        if (url.indexOf('?') >= 0) {
            url += "&clicked=" + footerLocation;
        } else {
            url += "?clicked=" + footerLocation;
        }
        return url;
    }

    public boolean isTrialLicense(LicenseManager.License license) {
        return license.isTrialLicense();
    }

    public String getLicensedTo(LicenseManager.License license, Locale locale) {
        // Trial licences show no attribution, so an empty string is returned rather than a
        // licensed-to line.
        if (license.isTrialLicense()) {
            return "";
        }

        return getMessage("licensed-to", locale) + " " + license.getOrganizationName();
    }

    public String getCopyright(Locale locale) {
        ApplicationInfo info = ApplicationInfo.getInstance();

        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        return getMessage("copyright", locale, year, info.getCopyrightOwner());
    }

    public String getMessage(String key, Locale locale, @Nullable Object... args) {
        try {
            // A new class loader over /WEB-INF/ is built on every call, so the bundle is found
            // there rather than on the application classpath. The locale is first mapped through
            // ResourceUtils, and MessageFormat fills the pattern that is found.
            URL[] urls = {servletContext.getResource("/WEB-INF/")};
            ClassLoader loader = new URLClassLoader(urls);
            ResourceBundle bundle = ResourceBundle.getBundle("FooterInfo", resourceUtils.getLocale(locale), loader);
            return MessageFormat.format(bundle.getString(key), args);
        } catch (MalformedURLException e) {
            // A bad resource URL yields this fixed text in place of the message instead of an
            // exception.
            return "MalformedURLException Thrown";
        }
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}

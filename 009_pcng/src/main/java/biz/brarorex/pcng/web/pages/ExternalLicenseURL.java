package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.io.Files;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.html.BasePage;

/**
 * This page redirects to external licensing URLs, passing the application
 * server information and, where required, the current license.
 */
public abstract class ExternalLicenseURL extends BasePage implements IExternalPage, PageRenderListener {

    /**
     * The internal logger.
     */
    private static final Log logger = LogFactory.getLog(ExternalLicenseURL.class);

    /**
     * Each type maps to a destination in getBaseDestinationURL. Only ObtainPremiumSupport requires
     * POST. For that type, activation loads the license file and pageBeginRender does not
     * redirect.
     */
    public enum URLType {
        /**
         * The user is asking for a new license.
         */
        ObtainNewLicense(false),
        /**
         * An update check.
         */
        UpdateCheck(false),
        /**
         * A user likes to upgrade its license.
         */
        ObtainUpgradedLicense(false),
        /**
         * The number of users have exceeded the license.
         */
        UsersExceeded(false),
        /**
         * More users are required by the user.
         */
        AddMoreUsers(false),
        /**
         * A user wants to buy premium support
         */
        ObtainPremiumSupport(true),
        /**
         * Get latest news
         */
        News(false),
        /**
         * Get latest dashboard news
         */
        DashboardNews(false);

        private final boolean _requiresPOST;

        URLType(boolean requiresPOST) {
            this._requiresPOST = requiresPOST;
        }

        public boolean isRequiresPOST() {
            return this._requiresPOST;
        }
    }

    /**
     * Used to access the license.
     */
    public abstract LicenseManager getLicenseManager();

    /**
     * Used to retrieve the user information.
     */
    public abstract UserManager getUserManager();

    /**
     * Used to retrieve config entries.
     */
    public abstract ConfigManager getConfigManager();

    /**
     * Get the url to go to.
     * 
     * @return the external URL to go to.
     */
    public abstract String getRedirectURL();

    /**
     * Sets the url to go to.
     * 
     * @param url
     *            the url to go to.
     */
    public abstract void setRedirectURL(String url);

    /**
     * This is set during activation from the requested type and read at render time.
     */
    public abstract boolean getUsePOST();

    public abstract void setUsePOST(boolean usePOST);

    /**
     * Returns the base 64 encoded licence.
     * 
     * @return the base 64 encoded licence.
     */
    public abstract String getBase64License();

    /**
     * Sets the base 64 encoded licence.
     * 
     * @param encodedLicense
     *            the base 64 encoded license
     */
    public abstract void setBase64License(String encodedLicense);

    /**
     * This method will be called when the page is activated. For external pages
     * the page name
     * and the contents of the service element of the URL is mapped to the
     * activationContext.
     * So here the first element in the activation context tells us the URL
     * type to go to.
     * 
     * @param parameters
     *            the activation contexts.
     */
    public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
        // parameters[0] must be the exact name of a URLType constant, as produced by getURL. Any
        // other value makes valueOf throw IllegalArgumentException.
        if (logger.isDebugEnabled()) {
            logger.debug("Activating external app url page. Params: " + StringUtils.join(parameters, ", "));
        }

        /* parameters = { URLType} */
        URLType type = URLType.valueOf((String) parameters[0]);
        // Passing null makes the parameters describe the currently installed license.
        String destURL = this.buildDestinationURL(type, null);
        if (logger.isDebugEnabled()) {
            logger.debug("Setting up destination URL: " + destURL);
        }
        this.setRedirectURL(destURL);
        // This is stored so that pageBeginRender knows whether to redirect.
        this.setUsePOST(type.isRequiresPOST());

        if (type.isRequiresPOST()) {
            // load the license
            try {
                // The license file is read from the server home directory. Any failure is logged
                // and rethrown, so a POST type never renders without the encoded license.
                File f = new File(this.getConfigManager().getServerHome(), "application.license");
                byte[] bytes = Files.toByteArray(f);
                // Base64 output is plain ASCII
                String encodedLicense = new String(Base64.encodeBase64(bytes), "US-ASCII");
                this.setBase64License(encodedLicense);
            } catch (Exception e) {
                logger.error("Unable to load license file for license redirect", e);
                throw new ApplicationRuntimeException("Unable to load license file for license redirect", e);
            }
        }

    }

    /**
     * Do redirect when the page begins to render.
     * 
     * @param event
     *            the page event that was fired.
     */
    public void pageBeginRender(PageEvent event) {

        String url = this.getRedirectURL();
        if (logger.isDebugEnabled()) {
            logger.debug("Preparing to redirect to: " + url);
        }

        // Don't allow redirects to external URLs unless the person is logged in.
        Visit visit = (Visit) this.getVisit();
        // A blank URL or a visitor who is not logged in is sent to the landing page instead.
        // External destinations that carry license details are reached only after login.
        if (StringUtils.isBlank(url) || !visit.isLoggedIn()) {
            // send back to the landing page
            url = "/app";
        }

        // POST types are not redirected here, and the page renders normally instead.
        if (!this.getUsePOST()) {
            WebUtils.redirectToURL(event.getRequestCycle(), url);
        }

    }

    /**
     * Return the app service relative URL to this page,
     *
     * @param type
     *            the URL type to retrieve.
     * @return the URL to this page.
     */
    public static String getURL(URLType type) {
        // remember that this points to my own URL, not the external URL.
        return "/app?service=external/ExternalLicenseURL&sp=S" + type.name();
    }

    /**
     * Returns if the specific URL type has been configured for the URL type.
     * 
     * @param type
     *            the URL type to check
     * @return if the URL Type exists.
     */
    public static boolean hasURL(URLType type) {
        // Only the configured base is checked; the version parameters play no part in this test.
        return StringUtils.isNotBlank(getBaseDestinationURL(type));
    }

    /**
     * Returns the Base Destination which we are re-directing to.
     *
     * @param type
     *            the URL Type we want to retrieve the URL for.
     * @return the base destination URL, this is the URL to redirect to without
     *         any extra information
     *         appended.
     */
    private static String getBaseDestinationURL(URLType type) {
        String url = null;

        // The licensing types share one base URL and differ only in the action parameter. That
        // parameter is appended only when the base is configured, so a blank setting stays blank.
        // A type with no case here yields an empty URL.
        switch (type) {
            case UsersExceeded:
                url = getAppInfo().getLicensingURL();
                if (StringUtils.isNotBlank(url)) {
                    url = appendParamToURL(url, "action=USER_LIMIT_EXCEEDED");
                }
                break;
            case AddMoreUsers:
                url = getAppInfo().getLicensingURL();
                if (StringUtils.isNotBlank(url)) {
                    url = appendParamToURL(url, "action=ADD_USERS");
                }
                break;
            case ObtainPremiumSupport:
                url = getAppInfo().getLicensingURL();
                if (StringUtils.isNotBlank(url)) {
                    url = appendParamToURL(url, "action=OBTAIN_SUPPORT");
                }
                break;
            case ObtainNewLicense:
                url = getAppInfo().getLicensingURL();
                if (StringUtils.isNotBlank(url)) {
                    url = appendParamToURL(url, "action=OBTAIN_NEW_LICENSE");
                }
                break;
            case UpdateCheck:
                url = getAppInfo().getUpdateCheckURL();
                break;
            case ObtainUpgradedLicense:
                url = getAppInfo().getLicensingURL();
                if (StringUtils.isNotBlank(url)) {
                    url = appendParamToURL(url, "action=OBTAIN_UPGRADED_LICENSE");
                }
                break;
            case News:
                url = getAppInfo().getSupportNewsURL();
                break;
            case DashboardNews:
                if (getAppInfo().getApplicationEdition() == ApplicationEdition.MF) {
                    url = "http://www.vendor-mf.example/dashboard-news/";
                } else {
                    url = "http://www.vendor.example/products/ng/dashboard-news/";
                }
                break;
        }

        // This never returns null: an unset setting becomes an empty string, and surrounding
        // whitespace is removed.
        return StringUtils.trimToEmpty(url);
    }

    /**
     * Returns the destination URL that we are re-directing to, with the
     * version and license parameters appended.
     *
     * @param type
     *            the main URL type
     * @param license
     *            the Organization which we are linking to. If this is null, we
     *            will use the
     *            current license.
     * @return the destination URL that we are re-directing to.
     */
    public String buildDestinationURL(URLType type, LicenseManager.License license) {
        // The base may be empty when nothing is configured; the version parameters are still
        // appended to it.
        String url = getBaseDestinationURL(type);
        return appendVersionParamsToURL(url, license);
    }

    private static String appendParamToURL(String url, String param) {
        // Example: "x/lic" with "action=ADD_USERS" gives "x/lic?action=ADD_USERS", while
        // "x/lic?a=1" gives "x/lic?a=1&action=ADD_USERS". The parameter is appended as given,
        // without encoding.
        if (url.contains("?")) {
            return url + "&" + param;
        } else {
            return url + "?" + param;
        }
    }

    /**
     * Append the version URL parameters.
     *
     * @param url
     *            the base url to append the parameters to.
     * @param license
     *            the current license
     * @return the URL with parameters.
     */
    private String appendVersionParamsToURL(String url, LicenseManager.License license) {
        return appendParamToURL(url, this.buildVersionURLParams(license));
    }

    /**
     * Build the version related URL parameters
     * 
     * @param license
     *            the current license
     * @return the parameters
     */
    private String buildVersionURLParams(LicenseManager.License license) {

        // Callers pass null to describe the installed license.
        if (license == null) {
            license = this.getLicenseManager().getLicence();
        }

        // yyyy-mm-dd is the required format for the recipient.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // Locale.US on the formatter keeps the yyyy-MM-dd output in ASCII digits whatever the
        // server locale is.
        String installDate = dateFormat.format(this.getConfigManager().getInstallDate());
        // Missing dates are sent as empty values rather than left out, so every key is always
        // present.
        String expiryDate = "";
        if (license.getExpiryDate() != null) {
            expiryDate = dateFormat.format(license.getExpiryDate());
        }
        String supportExpiryDate = "";
        // support current is Y or N
        String supportCurrent = "N";
        if (license.getSupportExpiryDate() != null) {
            supportExpiryDate = dateFormat.format(license.getSupportExpiryDate());
            // This is Y only while the support expiry is strictly later than now. With no support
            // date it stays N.
            supportCurrent = (license.getSupportExpiryDate().after(new Date())) ? "Y" : "N";
        }
        String orgType = "";
        if (license.getOrganizationType() != null) {
            // The enum name is lowercased, the same way as the edition below.
            orgType = license.getOrganizationType().name().toLowerCase();
        }

        ApplicationInfo appInfo = ApplicationInfo.getInstance();

        StringBuilder params = new StringBuilder();
        // add app details
        params.append("ver-major=").append(appInfo.getMajorVersion());
        params.append("&ver-minor=").append(appInfo.getMinorVersion());
        params.append("&ver-suffix=").append(appInfo.getVersionSuffix());
        params.append("&ver-build=").append(appInfo.getBuildID());
        params.append("&install-date=").append(installDate);
        params.append("&edition=").append(appInfo.getApplicationEdition().name().toLowerCase());

        // add license details
        params.append("&org=").append(this.encode(license.getOrganizationName()));
        params.append("&org-type=").append(orgType);
        params.append("&exp-date=").append(expiryDate);
        params.append("&modules=").append(license.getLicensedModulesString().toLowerCase());
        params.append("&licensed-users=").append(license.getNumberOfLicensedUsers());
        params.append("&purchased-users=").append(license.getNumberOfPurchasedUsers());
        params.append("&licensed-release-stations=").append(license.getLicensedReleaseStations());
        params.append("&license-id=").append(this.encode(license.getUniqueID()));
        params.append("&support-exp-date=").append(supportExpiryDate);
        params.append("&support-current=").append(supportCurrent);
        params.append("&central-reports-servers=").append(
            ExternalLicenseURL.getServerConfig().getAllCentralReportsDatabaseConfig().size());

        // Extra keys are sent only when there are 20 or fewer; with more, none are sent. Within
        // the limit, keys whose count is zero or less are skipped, including missing keys, which
        // default to 0.
        if (license.getExtraKeys().size() <= 20) {
            // add any extra details
            for (String extraName : license.getExtraKeys()) {
                int count = license.getExtraValue(extraName, 0);
                if (count <= 0) {
                    continue;
                }
                // Shorten extra name
                String shortName;
                // A known prefix is replaced once at the start, e.g. "ext-devices-abc" becomes
                // "dev-abc" and "payment-gateways-abc" becomes "pg-abc". Key names are appended
                // without encoding.
                if (extraName.startsWith("ext-devices-")) {
                    shortName = StringUtils.replace(extraName, "ext-devices-", "dev-", 1);
                } else if (extraName.startsWith("payment-gateways-")) {
                    shortName = StringUtils.replace(extraName, "payment-gateways-", "pg-", 1);
                } else {
                    shortName = extraName;
                }
                params.append("&" + shortName + "=").append(count);
            }
        }

        // add system information.
        params.append("&db-type=").append(ServerConfig.getInstance().getDatabaseType());

        PlatformInfo pi = PlatformInfo.getPlatformInfo();
        params.append("&os=").append(this.encode(pi.getOSName()));
        params.append("&os-version=").append(this.encode(pi.getOSVersion()));
        params.append("&os-arch=").append(this.encode(pi.getOSArch()));
        params.append("&os-host=").append(this.encode(NetworkUtils.getComputerName()));
        params.append("&runtime-version=").append(this.encode(pi.getJVMVersion()));
        params.append("&runtime-arch=").append(this.encode(pi.getJVMArch()));

        // add locale information.
        params.append("&locale=").append(this.encode(this.getLocale().toString()));
        // The page locale and the JVM default locale can differ, so both are sent.
        params.append("&syslocale=").append(this.encode(Locale.getDefault().toString()));

        // extra details
        params.append("&user-count=").append(license.getNumberOfUsersInDatabase());
        params.append("&print-logs=").append(this.getConfigManager().getInteger("db-stats.print-log-count"));
        // let's give some more detailed status details
        params.append("&status=").append(this.encode(license.getStatus().getName()));

        return params.toString();
    }

    /**
     * A null value becomes an empty parameter. URLEncoder writes spaces as "+" and a literal "+"
     * as %2B, so the replace only changes spaces, e.g. "Main Campus" becomes "Main%20Campus".
     */
    private String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static final ApplicationInfo getAppInfo() {
        return ApplicationInfo.getInstance();
    }

    protected static ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

}

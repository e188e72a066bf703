/*
 * Serves as a Tapestry external page that turns a request parameter naming a URL type into an
 * outbound address for licensing, update checks or news, and then sends the browser there.
 * activateExternalPage runs first: it builds the address, appends version, license, platform and
 * locale details, and stores the result in page properties. For the premium-support type it also
 * stores a Base64 copy of the server's license file. pageBeginRender then reads those properties
 * and redirects, unless the type needs a POST. The static getURL and hasURL let other pages link
 * here and check whether a type has a configured address.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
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

public abstract class ExternalLicenseURL extends BasePage implements IExternalPage, PageRenderListener {
	
	private static final Log logger = LogFactory.getLog(ExternalLicenseURL.class);

	/**
	 * Pairs each link type with a flag saying whether the destination must be reached by POST
	 * instead of a redirect; only ObtainPremiumSupport is set to true.
	 */
	public static enum URLType { 
		ObtainNewLicense(false),
		UpdateCheck(false), 
		ObtainUpgradedLicense(false),
		UsersExceeded(false),
		AddMoreUsers(false),
		ObtainPremiumSupport(true), 
		News(false);

		private final boolean _requiresPOST;
		
		private URLType(boolean requiresPOST) { _requiresPOST = requiresPOST; }
		
		public boolean isRequiresPOST() { return _requiresPOST; }
	};
	
	/**
	 * Tapestry supplies the implementations of these abstract accessors. RedirectURL, UsePOST and
	 * Base64License are written during activation and read while the page renders.
	 */
	public abstract LicenseManager getLicenseManager();
	public abstract UserManager getUserManager();
	public abstract ConfigManager getConfigManager();
	
	public abstract String getRedirectURL();
	public abstract void setRedirectURL(String redirectURL);

	public abstract boolean getUsePOST();
	public abstract void setUsePOST(boolean usePOST);

	public abstract String getBase64License();
	public abstract void setBase64License(String base64License);
	
	public void activateExternalPage(Object[] params, IRequestCycle cycle) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Activating external app url page. Params: "+StringUtils.join(params, ", "));
		}
		
		// params[0] is the name of a type constant, which getURL sends with Tapestry's "S" string
		// prefix. For example, "sp=SNews" arrives here as "News". An unknown name makes valueOf
		// throw IllegalArgumentException.
		ExternalUrlManager.URLType type = ExternalUrlManager.URLType.valueOf((String)params[0]);
		
		// Passing a null license makes buildVersionURLParams fetch the current licence from
		// LicenseManager.
		String destURL = buildDestinationURL(type, null);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Setting up destination URL: " + destURL);
		}
		
		setRedirectURL(destURL);
		setUsePOST(type.isRequiresPOST());
		
		// Only this type reads "application.license" from the server config home and keeps a
		// Base64 copy of its raw bytes.
		if (type == ExternalUrlManager.URLType.ObtainPremiumSupport) {
			try {
				File f = new File(ServerConfig.getInstance().getServerConfigHome(), "application.license");
				
				InputStream streamReader = new FileInputStream(f);
				
				
				// A Java array is indexed by int, so a file longer than Integer.MAX_VALUE cannot
				// be held in one byte array.
				if (f.length() > Integer.MAX_VALUE) {
					;	// can't convert - if it's too big this must be a mistake
				} else {
				    // Create the byte array to hold the data
				    byte[] bytes = new byte[(int)f.length()];
	
				    // Read in the bytes
				    int offset = 0;
				    // read may return fewer bytes than asked for, so the loop keeps going until
				    // the array is full or read returns -1 at end of stream.
				    int numRead = 0;
				    while (offset < bytes.length
				           && (numRead=streamReader.read(bytes, offset, bytes.length-offset)) >= 0) {
				        offset += numRead;
				    }
	
				    // Close the input stream
				    streamReader.close();
				    
				    // encodeBase64(byte[]) gives unchunked ASCII output, so the platform default
				    // charset turns it into the same string on any platform.
				    String encodedLicense = new String(Base64.encodeBase64(bytes));
				    setBase64License(encodedLicense);
				}
			} catch (Exception e) {
				// Any failure, such as a missing file or a read error, is logged with its cause
				// and then rethrown as ApplicationRuntimeException with a message only.
				logger.error("Unable to load license file for license redirect", e);
				throw new ApplicationRuntimeException("Unable to load license file for license redirect");
			}
		}
	}
	
	public void pageBeginRender(PageEvent pageevent) {
		String url = getRedirectURL();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Preparing to redirect to: " + url);
		}
		
		Visit visit = (Visit) getVisit();
		
		// A blank address, or a visitor who is not logged in, is sent to the application root
		// instead. This fallback only changes the local variable; the stored RedirectURL stays as
		// it was.
		if (StringUtils.isBlank(url) || !visit.isLoggedIn()) {
			url = "/app";
		}
		
		// For POST types no redirect is issued, and the page renders normally.
		if (!getUsePOST()) {
			WebUtils.redirectToURL(pageevent.getRequestCycle(), url);
		}
	}
	
	/**
	 * For example, News gives "/app?service=external/ExternalLicenseURL&sp=SNews".
	 */
	public static String getURL(ExternalUrlManager.URLType type) {
		return "/app?service=external/ExternalLicenseURL&sp=S" + type.name();
	}
	
	public static boolean hasURL(ExternalUrlManager.URLType type) {
		return StringUtils.isNotBlank(getBaseDestinationURL(type));
	}
	
	/**
	 * Every licensing type shares the licensing URL and adds its own action value. UpdateCheck and
	 * News use their own URLs and add no action. For example, if the licensing URL is "L?a=1",
	 * AddMoreUsers gives "L?a=1&action=ADD_USERS".
	 */
	private static String getBaseDestinationURL(ExternalUrlManager.URLType type) {
		String url = null;
		
		switch (type) {
			case UsersExceeded :
				url = getAppInfo().getLicensingURL();
				
				// The action is added only when a URL is configured, so an unset URL stays blank
				// and hasURL returns false for it.
				if (StringUtils.isNotBlank(url)) {
					url = appendParamToURL(url, "action=USER_LIMIT_EXCEEDED");
				}
				break;		
		
			case AddMoreUsers :
				url = getAppInfo().getLicensingURL();
				
				if (StringUtils.isNotBlank(url)) {
					url = appendParamToURL(url, "action=ADD_USERS");
				}
				break;
				
			case ObtainPremiumSupport :
				url = getAppInfo().getLicensingURL();
				
				if (StringUtils.isNotBlank(url)) {
					url = appendParamToURL(url, "action=OBTAIN_SUPPORT");
				}
				break;
				
			case ObtainNewLicense :
				url = getAppInfo().getLicensingURL();
				
				if (StringUtils.isNotBlank(url)) {
					url = appendParamToURL(url, "action=OBTAIN_NEW_LICENSE");
				}
				break;
			
			case UpdateCheck :
				url = getAppInfo().getUpdateCheckURL();
				break;

			case ObtainUpgradedLicense :
				url = getAppInfo().getLicensingURL();
				
				if (StringUtils.isNotBlank(url)) {
					url = appendParamToURL(url, "action=OBTAIN_UPGRADED_LICENSE");
				}
				break;

			case News :
				url = getAppInfo().getSupportNewsURL();
				break;
		}
		
		// trimToEmpty turns null into "", so callers such as hasURL and buildDestinationURL always
		// get a non-null string.
		return StringUtils.trimToEmpty(url);
	}
	
	public String buildDestinationURL(ExternalUrlManager.URLType type, LicenseManager.License license) {
		String url = getBaseDestinationURL(type);
		
		// No address for this type: stays blank, so pageBeginRender sends the browser to /app.
		return url.isEmpty() ? url : appendVersionParamsToURL(url, license);
	}
	
	private static String appendParamToURL(String url, String param) {
		// if already have a parameter then append param
		if (url.contains("?")) {
			return url+"&"+param;
		} else {
			return url+"?"+param;
		}
	}
	
	
	private String appendVersionParamsToURL(String url, LicenseManager.License license) {
		
		return appendParamToURL(url, buildVersionURLParams(license));
	}
	
	/**
	 * Builds the query string that is appended to every non-blank destination. Values passed
	 * through encode are URL-encoded. Version numbers, dates, module names, counts and the
	 * database type are appended as they are.
	 */
	private String buildVersionURLParams(LicenseManager.License license) {
		
		if (license == null) {
			license = getLicenseManager().getLicence();
		}
		
		// Creating the formatter inside the method avoids sharing a SimpleDateFormat between
		// threads. Locale.US keeps the yyyy-MM-dd digits fixed whatever the server locale is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String installDate = dateFormat.format(getConfigManager().getInstallDate());
		
		// A license with no expiry date sends an empty value, as in "exp-date=&...".
		String expiryDate = "";
		if (license.getExpiryDate() != null) {
			expiryDate = dateFormat.format(license.getExpiryDate());
		}
		
		String supportExpiryDate = "";
		if (license.getSupportExpiryDate() != null) {
			supportExpiryDate = dateFormat.format(license.getSupportExpiryDate());
		}
		
		String orgType = "";
		if (license.getOrganizationType() != null) {
			// Sends the enum constant name in lower case, and an empty value when no organization
			// type is set.
			orgType = license.getOrganizationType().name().toLowerCase();
		}
		
		ApplicationInfo appInfo = ApplicationInfo.getInstance();

		StringBuilder params = new StringBuilder();
		
		params.append("ver-major=").append(appInfo.getMajorVersion());
		params.append("&ver-minor=").append(appInfo.getMinorVersion());
		params.append("&ver-suffix=").append(appInfo.getPreReleaseVersion());
		params.append("&ver-build=").append(appInfo.getBuildID());
		
		params.append("&install-date=").append(installDate);
		params.append("&edition=").append(appInfo.getApplicationEdition().name().toLowerCase());
		
		params.append("&org=").append(encode(license.getOrganizationName()));
		params.append("&org-type=").append(orgType);
		
		params.append("&exp-date=").append(expiryDate);
		
		params.append("&modules=").append(license.getLicensedModulesString().toLowerCase());
		
		params.append("&licensed-users=").append(license.getNumberOfLicensedUsers());
		params.append("&purchased-users=").append(license.getNumberOfPurchasedUsers());
		params.append("&licensed-release-stations=").append(license.getLicensedReleaseStations());
		
		params.append("&license-id=").append(encode(license.getUniqueID()));
		
		params.append("&support-exp-date=").append(supportExpiryDate);

		params.append("&db-type=").append(ServerConfig.getInstance().getDatabaseType());
		
		PlatformInfo pi = PlatformInfo.getPlatformInfo();
		
		params.append("&os=").append(encode(pi.getOSName()));
		params.append("&os-version=").append(encode(pi.getOSVersion()));
		params.append("&os-arch=").append(encode(pi.getOSArch()));
		
		params.append("&os-host=").append(encode(NetworkUtils.getComputerName()));
		
		params.append("&runtime-version=").append(encode(pi.getJVMVersion()));
		params.append("&runtime-arch=").append(encode(pi.getJVMArch()));
		
		// locale is the page's locale, while syslocale below is the JVM default locale of the
		// server.
		params.append("&locale=").append(encode(getLocale().toString()));
		
		params.append("&syslocale=").append(encode(Locale.getDefault().toString()));
		
		params.append("&user-count=").append(license.getCurrentNumberOfUsers());
		
		// Sends the configured value of "db-stats.print-log-count" as it is.
		params.append("&print-logs=").append(getConfigManager().getInteger("db-stats.print-log-count"));
		
		params.append("&status=").append(encode(license.getStatus().getName()));

		return params.toString();
	}
	
	/**
	 * A null value becomes "", so its parameter still appears with an empty value. For example, "A
	 * B&C" becomes "A%20B%26C".
	 */
	private String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); // encode spaces as %20 rather than '+'
		} catch (UnsupportedEncodingException e) {
			return s;
	  }
	}

	/**
	 * Short helper for the ApplicationInfo singleton, used by the static URL lookups.
	 */
	private final static ApplicationInfo getAppInfo() {
		return ApplicationInfo.getInstance();
	}
}

/*
 * Backs the help page: it loads the current license once per page and uses it to decide which
 * reseller, support and banner sections appear, and to build a support link. pageBeginRender fills
 * the license property before rendering, and getCachedLicense repeats that lazy load so a getter
 * called without a prior render still finds a license. getSupportURL starts from the application's
 * support URL and adds query parameters through appendParam, which picks '?' or '&' and
 * percent-encodes each value through encode.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.common.base.Strings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Help extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(Help.class);

  public static final String PAGE_NAME = "Help";

  public abstract LicenseManager getLicenseManager();

  @Nullable
  public abstract LicenseManager.License getLicense();

  public abstract void setLicense(LicenseManager.License value);

  @Override
  public void pageBeginRender(PageEvent event) {
    logger.debug("pageBeginRender: " + PAGE_NAME);
    // Loads only when the property is empty, so a license already set on the page is kept for this
    // render.
    if (getLicense() == null) {
      setLicense(getLicenseManager().getLicence());
    }
  }

  public boolean isDisplayOfflineResellerInfoBanner() {
    return getSubscriptionsStateManager().isOperationModeOfflineActivated();
  }

  public boolean isDisplayResellerInfoBanner() {
    // Never true together with isDisplayOfflineResellerInfoBanner: offline mode shows the offline
    // banner, and otherwise this banner appears only for a subscription license.
    return !getSubscriptionsStateManager().isOperationModeOfflineActivated() && getCachedLicense().isSubscriptionMode();
  }

  public String getSupportID() {
    return getCachedLicense().getSupportId(getConfigManager().getInstallDate());
  }

  private LicenseManager.License getCachedLicense() {
    LicenseManager.License license = getLicense();
    if (license == null) {
      license = getLicenseManager().getLicence();
      setLicense(license);
    }
    return license;
  }

  @Nullable
  public String getCustomerReferenceNo() {
    // trimToNull turns a blank or whitespace-only reference into null, so callers can test for
    // absence with a null check.
    return StringUtils.trimToNull(getCachedLicense().getCustomerReferenceNo());
  }

  public String getSupportURL() {
    ApplicationInfo ai = getApplicationInfo();

    String s = ai.getSupportURL();
    LicenseManager.License l = getCachedLicense();

    String supportId = l.getSupportId(getConfigManager().getInstallDate());

    // Edition and version are always added; the customer reference and support ID follow only when
    // non-empty, so with neither the result is the support URL plus ?ed=...&version=....
    s = appendParam(s, "ed", ai.getApplicationEdition().name());
    s = appendParam(s, "version", ai.getVersion());

    String crn = l.getCustomerReferenceNo();
    if (!Strings.isNullOrEmpty(crn)) {
      s = appendParam(s, "crn", crn);
    }
    if (!Strings.isNullOrEmpty(supportId)) {
      s = appendParam(s, "support-id", supportId);
    }

    return s;
  }

  private String appendParam(final String url, String name, String rawValue) {
    // A '?' already in the URL means a query exists, so the first call adds '?ed=X' and each later
    // call adds '&name=value'.
    if (url.contains("?")) {
      return url + "&" + name + "=" + encode(rawValue);
    } else {
      return url + "?" + name + "=" + encode(rawValue);
    }
  }

  private String encode(@Nullable String s) {
    if (s == null) {
      return "";
    }

    // URLEncoder uses form encoding, which writes a space as '+' and a literal plus as '%2B', so
    // replacing '+' only rewrites spaces: 'Acme Ltd' becomes 'Acme%20Ltd'.
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public boolean isDisplayResellerSection() {
    LicenseManager.License license = getCachedLicense();
    // The reseller section needs both a non-subscription license and the brand check to pass.
    return !license.isSubscriptionMode() && getApplicationInfo().isPaperCutBrand();
  }

  public boolean isDisplayTechnicalSupportSection() {
    return !getCachedLicense().isSubscriptionMode();
  }
}

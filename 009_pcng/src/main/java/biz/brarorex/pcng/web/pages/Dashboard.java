/*
 * Backs the dashboard page by deciding which gadgets appear and supplying their content. The
 * license is fetched once and kept in the page's license property: pageBeginRender fills it, and
 * getCachedLicense also fills it lazily if a check runs first. The license gadget's checks all
 * read that one cached license. The other gadgets depend on configuration flags, the brand check,
 * the request's scheme and user agent, or a custom HTML file. The page also builds the jQuery
 * dialog script that asks before a gadget is removed.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.util.CustomContent;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * This page represents the dashboard gadget of PaperCut.
 */
public abstract class Dashboard extends BasePaperCutPage implements PageRenderListener {

  public static final String PAGE_NAME = "Dashboard";

  public static final int DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING = 30;
  public static final int DAYS_BEFORE_DISPLAYING_LICENSE_EXPIRY_WARNING = 10;
  private static final Log logger = LogFactory.getLog(Dashboard.class);

  public abstract ConfigManager getConfigManager();

  public abstract LicenseManager getLicenseManager();

  public abstract LicenseManager.License getLicense();

  public abstract void setLicense(LicenseManager.License license);

  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessDashboardSection);
  }

  public void pageBeginRender(PageEvent event) {
    logger.debug("pageBeginRender: Dashboard");
    if (getLicense() == null) {
      setLicense(getLicenseManager().getLicence());
    }
  }

  /**
   * Returns the license held in the page property, loading and storing it on first use so that
   * repeated checks within one render share a single fetch.
   */
  private LicenseManager.License getCachedLicense() {
    LicenseManager.License license = getLicense();
    if (license == null) {
      license = getLicenseManager().getLicence();
      setLicense(license);
    }
    return license;
  }

  public boolean isShowWhatsNextGadget() {
    return getConfigManager().getBoolean("dashboard.gadget.whats-next.show");
  }

  /**
   * The confirm text comes from the "confirm-remove" message filled with the gadget's
   * "<gadgetId>.title" message. All three strings go inside single-quoted JavaScript literals, so
   * the JS-safe variants are used. href is saved first because inside the button callbacks "this"
   * is the dialog, not the link. The final "return false" stops the link from navigating until the
   * remove button sets window.location.
   */
  public String getConfirmRemoveGadgetJS(String gadgetId) {
    String message = formatJSSafe("confirm-remove", getMessage(gadgetId + ".title"));
    String remove = getMessageJSSafe("remove");
    String cancel = getMessageJSSafe("cancel");

    return new StringBuilder().append("var href = this.href;").append("var $dialog = $('<div></div>')")
        .append("  .html('").append(message).append("')").append("  .dialog({").append(
            "    bgiframe: true,").append("    modal: true,").append("    buttons: {").append("      '").append(remove)
        .append("': function() {").append("        window.location.href = href;").append("        $(this).dialog('close');")
        .append("      },").append("      '").append(cancel).append("': function() {").append(
            "        $(this).dialog('close');").append("      }").append("    }").append("  });").append(
        "return false;").toString();
  }

  public void removeWhatsNextGadget(IRequestCycle cycle) {
    getConfigManager().setBoolean("dashboard.gadget.whats-next.show", false);
  }

  /**
   * Hidden when the request uses https and the user agent contains "MSIE", even for the brand that
   * would otherwise show it. The StringUtils calls return false on a null scheme or a missing
   * header instead of throwing.
   */
  public boolean isShowNewsGadget() {
    boolean show = getApplicationInfo().isPaperCutBrand();

    String scheme = getPage().getRequestCycle().getRequestContext().getScheme();
    String userAgent =
        getPage().getRequestCycle().getRequestContext().getRequest().getHeader("User-Agent");

    if (StringUtils.equalsIgnoreCase("https", scheme) && StringUtils.contains(userAgent, "MSIE")) {
      logger.debug("Not showing News Gadget on IE HTTPS");
      show = false;
    }

    return show;
  }

  public boolean hasUsersExceededLicenseLimit() {
    LicenseManager.License l = getCachedLicense();

    // A negative licensed-user count means no limit, so it is never exceeded. For example, 101
    // users against 100 licensed gives true, while a count of -1 gives false.
    if (l.getNumberOfLicensedUsers() < 0) {
      return false;
    }

    return l.getNumberOfUsersInDatabase() > l.getNumberOfLicensedUsers();
  }

  /**
   * True only when an updates expiry date exists and it has not yet passed.
   */
  public boolean displayDaysRemaining() {
    Date supportExpiryDate = getCachedLicense().getUpdatesExpiryDate();
    if (supportExpiryDate == null || getCachedLicense().haveUpdatesExpired()) {
      return false;
    }
    return true;
  }

  public boolean isShowLicenseGadget() {
    // The gadget shows if any one of three conditions holds: support expiring soon, license
    // expiring soon, or too many users.
    if (!displaySupportExpiryDate() && !displayExpiryDate() && !hasUsersExceededLicenseLimit()) {
      return false;
    }
    return true;
  }

  public String getCustomWidgetTitle() {

    String customTitle = getConfigManager().getString(
        "dashboard.gadget.custom.title", "");
    // A blank or whitespace-only configured title falls back to the localized default title.
    if (StringUtils.isBlank(customTitle)) {
      customTitle = getMessage("custom.default-title");
    }
    return customTitle;
  }

  public String getNewsIframeURL() {
    ExternalLicenseURL appURLPage =
        (ExternalLicenseURL) getRequestCycle().getPage("ExternalLicenseURL");

    return appURLPage.buildDestinationURL(ExternalLicenseURL.URLType.DashboardNews,
        getLicenseManager().getLicenceWithoutUserCountCheck());
  }

  public boolean displaySupportExpiryDate() {
    Date currentDate = new Date();
    Date supportExpiryDate = getCachedLicense().getSupportExpiryDate();
    // Shown when the day count from DateTimeUtils.daysBetween is at most 30. For example, a count
    // of 12 shows the warning and 45 does not. It is never shown without a support expiry date.
    return supportExpiryDate != null
        && DateTimeUtils.daysBetween(supportExpiryDate, currentDate) <= DAYS_BEFORE_DISPLAYING_SUPPORT_EXPIRY_WARNING;
  }

  public boolean displayExpiryDate() {
    Date expiryDate = getCachedLicense().getExpiryDate();
    // Uses the license's own remaining-day count, so a count of 10 or fewer shows the warning.
    return expiryDate != null
        && getCachedLicense().getDaysRemaining() <= DAYS_BEFORE_DISPLAYING_LICENSE_EXPIRY_WARNING;
  }

  public void toAboutPage(IRequestCycle cycle) {
    About aboutPage = (About) cycle.getPage("About");
    aboutPage.showAboutPage();
  }

  public boolean isShowCustomDashboardGadget() {
    return CustomContent.hasDashboardCustomHtml();
  }

  public String getCustomDashboardWidgetContent() {
    File customHtmlFile = CustomContent.getDashboardCustomHtml();
    try {
      // The file is decoded with the platform default charset. A read failure is logged and yields
      // an empty string, so the gadget renders blank instead of failing the page.
      return Files.toString(customHtmlFile, Charset.defaultCharset());
    } catch (IOException ioe) {
      logger.error("Error reading custom dashboard file content: " + ioe.getMessage(), ioe);
      return "";
    }
  }


}
